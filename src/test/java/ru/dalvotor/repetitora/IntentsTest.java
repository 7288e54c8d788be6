package ru.dalvotor.repetitora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 4, 5, 7, 8, 16 and 19: what the app hands to Android. */
public class IntentsTest extends BridgeTest {
    private static final byte[] PDF = "%PDF-1.4 отчёт".getBytes(Bridge.UTF8);

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Checks the chooser around ACTION_SEND and reads the shared URI as the receiving app would. */
    private void assertShared(String name, byte[] data) throws Exception {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ru.dalvotor.repetitora.share/" + Uri.encode(name), uri.toString());
        ContentResolver cr = activity.getContentResolver();
        try (InputStream in = cr.openInputStream(uri)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(data.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void shareAndOpenMaterialGoThroughTheProvider() throws Exception {
        String b64 = b64(PDF);
        assertEquals("отчёт.pdf", zr.share("отчёт.pdf", b64, "application/pdf"));
        assertShared("отчёт.pdf", PDF);
        String path = zr.saveMaterial("Физика", "схема.png", b64);
        assertEquals("схема.png", zr.openMaterial(path));
        assertShared("схема.png", PDF);
        assertEquals("ERR:файл не найден", zr.openMaterial("Материалы/Физика/нет.png"));
    }

    @Test
    public void openUrlViewsAllowedSchemesOnly() throws Exception {
        assertEquals("", zr.openUrl("https://example.org/урок"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/урок", view.getDataString());
        for (String bad : new String[]{"javascript:alert(1)", "file:///data/x", "intent://x", null})
            assertTrue(zr.openUrl(bad).startsWith("ERR:"));
        // No app for the link: the page's toast() says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("", zr.openUrl("zoommtg://zoom.us/join?confno=1"));
        assertTrue(awaitJs("toast(").contains("Нет приложения"));
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return all.get(all.size() - 1);
    }

    /** A lesson notification: channel, icon, texts, and a tap that opens MainActivity. */
    private void assertLesson(Notification n, String title, String text) {
        assertEquals("lessons", n.getChannelId());
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notifyShowsALessonNotification() {
        assertEquals("", zr.notify("Урок", "Через час — Маша"));
        assertLesson(lastNotification(), "Урок", "Через час — Маша");
    }

    @Test
    public void scheduleSetsAlarmsThatShowReminders() throws Exception {
        long now = System.currentTimeMillis();
        String json = "[{\"at\":" + (now + 3600000) + ",\"title\":\"Урок\",\"text\":\"Маша в 15:00\",\"nid\":7},"
                + "{\"at\":" + (now + 7200000) + ",\"title\":\"Урок\",\"text\":\"Петя\"},"
                + "{\"at\":" + (now - 60000) + ",\"title\":\"Прошёл\",\"text\":\"-\"}]";
        assertEquals("", zr.schedule(json));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The first alarm fires: AlarmReceiver gets its broadcast and shows the reminder under its nid.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertEquals(now + 3600000, first.getTriggerAtMs());
        first.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertLesson(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7), "Урок", "Маша в 15:00");
        // A new schedule replaces the old one.
        assertEquals("", zr.schedule("[{\"at\":" + (now + 600000) + ",\"title\":\"Урок\",\"text\":\"Оля\"}]"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(zr.schedule("nope").startsWith("ERR:"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    private String text(View w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheTextsAndOpensTheJournal() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int placed = widgets.createWidget(ZRWidget.class, R.layout.widget);
        zr.widget("{\"head\":\"Сегодня\",\"main\":\"3 урока\",\"sub\":\"с 14:00\",\"next\":\"Маша 15:00\"}");
        View w = widgets.getViewFor(placed);
        assertEquals("Сегодня", text(w, R.id.w_head));
        assertEquals("3 урока", text(w, R.id.w_main));
        assertEquals("с 14:00", text(w, R.id.w_sub));
        assertEquals("Маша 15:00", text(w, R.id.w_next));
        assertEquals("", text(w, R.id.w_debt));
        // A widget placed afterwards shows the same.
        View later = widgets.getViewFor(widgets.createWidget(ZRWidget.class, R.layout.widget));
        assertEquals("3 урока", text(later, R.id.w_main));
        later.findViewById(R.id.w_root).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aboutTellsVersionAndStore() throws Exception {
        org.json.JSONObject info = new org.json.JSONObject(zr.info());
        assertEquals("1.0", info.getString("version"));
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("android"));
        assertEquals("", zr.store());
    }
}
