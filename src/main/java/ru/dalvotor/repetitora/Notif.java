/*
 * Shows lesson reminders that open MainActivity when tapped. show() first makes sure the "lessons"
 * channel exists, then builds with a channel-bound builder on API 26+ or a high-priority builder
 * below that, and posts under the caller's id. The channel and the channel builder are both
 * reached through reflection.
 */
package ru.dalvotor.repetitora;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Напоминания об уроках.
 * Канал "lessons" создаётся рефлексией (NotificationChannel — API 26+); на <26 канал не нужен.
 */
class Notif {
    /**
     * Shared by the channel creation and the builder, so both must use the same id.
     */
    static final String CH = "lessons";

    static void channel(Context ctx) {
        // Below API 26 importance comes from the builder's priority, so no channel is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            Class<?> channelClass = Class.forName("android.app.NotificationChannel");
            Object ch = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CH, "Напоминания об уроках", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager.class.getMethod("createNotificationChannel", channelClass).invoke(nm, ch);
        } catch (Exception e) { Log.w(ctx, "Канал уведомлений: " + e); }
    }

    /**
     * A second call with the same id replaces the notification already shown.
     */
    static void show(Context ctx, int id, String title, String body) {
        channel(ctx);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If reflection fails, the builder has no channel.
            try { b = Notification.Builder.class
                    .getConstructor(Context.class, String.class).newInstance(ctx, CH); }
            catch (Exception e) { b = new Notification.Builder(ctx); }
        } else {
            b = new Notification.Builder(ctx).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent;
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.drawable.ic_notify)
         .setContentTitle(title).setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setCategory(Notification.CATEGORY_REMINDER)
         .setColor(0xFF2341A8);   // #2341a8
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
    }
}
