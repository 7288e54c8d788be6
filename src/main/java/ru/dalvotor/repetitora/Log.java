package ru.dalvotor.repetitora;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Журнал работы приложения: files/log.txt и logcat. */
class Log {
    private static final String TAG = "ZR";

    static void w(Context ctx, String text) {
        write(ctx, "W", text);
    }

    static synchronized void write(Context ctx, String level, String text) {
        String lv = String.valueOf(level), msg = String.valueOf(text);
        char c = lv.isEmpty() ? 'i' : Character.toLowerCase(lv.charAt(0));
        android.util.Log.println(c == 'e' ? android.util.Log.ERROR : c == 'w' ? android.util.Log.WARN
                : android.util.Log.INFO, TAG, msg);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " " + lv + " " + msg + "\n";
        try {
            FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "log.txt"), true);
            try { out.write(line.getBytes(Bridge.UTF8)); } finally { out.close(); }
        } catch (IOException e) {
            android.util.Log.e(TAG, "Запись журнала работы: " + e);
        }
    }
}
