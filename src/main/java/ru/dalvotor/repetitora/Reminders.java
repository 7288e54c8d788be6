package ru.dalvotor.repetitora;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Будильники напоминаний: каждый новый список заменяет прежний. */
class Reminders {
    static void schedule(Context ctx, String json) throws Exception {
        // Parsed first: bad json throws before the old alarms are touched.
        JSONArray items = new JSONArray(json);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE);
        // The previous call's alarms used request codes 0 .. count-1.
        for (int i = p.getInt("count", 0) - 1; i >= 0; i--) {
            PendingIntent old = pending(ctx, i, new Intent(ctx, AlarmReceiver.class));
            am.cancel(old);
            old.cancel();
        }
        long now = System.currentTimeMillis();
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            long at = o.getLong("at");
            if (at <= now) continue;
            Intent in = new Intent(ctx, AlarmReceiver.class)
                    .putExtra("title", o.optString("title"))
                    .putExtra("text", o.optString("text"));
            if (o.has("nid")) in.putExtra("nid", o.getInt("nid"));
            am.set(AlarmManager.RTC_WAKEUP, at, pending(ctx, n++, in));
        }
        p.edit().putInt("count", n).commit();
    }

    private static PendingIntent pending(Context ctx, int code, Intent in) {
        return PendingIntent.getBroadcast(ctx, code, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
