package ru.dalvotor.repetitora;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

/** Виджет на главном экране: пять строк, которые присылает страница. */
public class ZRWidget extends AppWidgetProvider {
    private static final String[] KEYS = {"head", "main", "sub", "next", "debt"};
    private static final int[] VIEWS = {R.id.w_head, R.id.w_main, R.id.w_sub, R.id.w_next, R.id.w_debt};

    /** Запомнить тексты и перерисовать все виджеты. */
    static void save(Context ctx, String json) {
        ctx.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putString("json", json).commit();
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        draw(ctx, m, m.getAppWidgetIds(new ComponentName(ctx, ZRWidget.class)));
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        draw(ctx, m, ids);
    }

    private static void draw(Context ctx, AppWidgetManager m, int[] ids) {
        JSONObject o;
        try { o = new JSONObject(ctx.getSharedPreferences("widget", Context.MODE_PRIVATE).getString("json", "{}")); }
        catch (JSONException e) { o = new JSONObject(); }
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        for (int i = 0; i < KEYS.length; i++) v.setTextViewText(VIEWS[i], o.optString(KEYS[i]));
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        m.updateAppWidget(ids, v);
    }
}
