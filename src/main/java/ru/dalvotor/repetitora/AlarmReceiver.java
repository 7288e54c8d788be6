/*
 * Shows a notification built from the broadcast's extras, passing nid (1 when absent), title and
 * text to Notif.show.
 */
package ru.dalvotor.repetitora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {
        Notif.show(c, in.getIntExtra("nid", 1),
                in.getStringExtra("title"), in.getStringExtra("text"));
    }
}
