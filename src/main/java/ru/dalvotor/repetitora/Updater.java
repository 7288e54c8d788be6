package ru.dalvotor.repetitora;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Обновление приложения: скачать, сверить SHA-256, установить через PackageInstaller. */
class Updater {
    /** Страница ставит true на время синхронизации: тогда установка не начинается. */
    static volatile boolean busy;

    private static String state = "idle", error = "";
    private static volatile long done, total;
    private static File file;

    static void download(final Context ctx, final Net net, final String url, final String name, final String sha256) {
        if (url == null || !url.startsWith("https://")) { failed("только https"); return; }
        synchronized (Updater.class) { state = "loading"; done = 0; total = -1; file = null; }
        new Thread(new Runnable() { public void run() {
            File dir = new File(ctx.getFilesDir(), "update");
            File f = new File(dir, Bridge.clean(name, "update.apk"));
            HttpsURLConnection conn = null;
            try {
                dir.mkdirs();
                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setSSLSocketFactory(net.ssl().getSocketFactory());
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(60000);
                int status = conn.getResponseCode();
                if (status != HttpsURLConnection.HTTP_OK) throw new IOException("сервер ответил " + status);
                total = conn.getContentLengthLong();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(f);
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); md.update(buf, 0, n); done += n; }
                } finally { out.close(); in.close(); }
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equalsIgnoreCase(sha256))
                    throw new IOException("контрольная сумма не совпала, файл повреждён");
                synchronized (Updater.class) { file = f; state = "ready"; }
            } catch (Exception e) {
                f.delete();
                Log.w(ctx, "Обновление не скачано: " + e);
                failed("не удалось скачать обновление: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }}).start();
    }

    static synchronized String json(Context ctx) {
        try {
            JSONObject o = new JSONObject().put("state", state);
            if ("loading".equals(state)) o.put("done", done).put("total", total);
            if ("error".equals(state)) o.put("error", error);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    static synchronized String install(Context ctx) {
        if (busy) return "ERR:идёт синхронизация, установите обновление чуть позже";
        if (!"ready".equals(state) || !file.exists()) return "ERR:обновление ещё не скачано";
        try {
            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session s = pi.openSession(id);
            try {
                OutputStream out = s.openWrite("update.apk", 0, file.length());
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    s.fsync(out);
                } finally { in.close(); out.close(); }
                // Mutable: PackageInstaller fills in the status extras.
                PendingIntent result = PendingIntent.getBroadcast(ctx, id, new Intent(ctx, InstallReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                s.commit(result.getIntentSender());
            } finally { s.close(); }
            state = "installing";
            return "";
        } catch (Exception e) {
            Log.w(ctx, "Установка обновления: " + e);
            return "ERR:не удалось начать установку: " + e.getMessage();
        }
    }

    static synchronized void failed(String msg) {
        state = "error";
        error = msg;
    }
}
