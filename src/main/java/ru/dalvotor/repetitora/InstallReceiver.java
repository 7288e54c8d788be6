/*
 * Handles PackageInstaller status broadcasts for an update. When user confirmation is needed it
 * opens the supplied confirmation screen in a new task. If that launch throws, it reports the
 * failure to Updater and posts notification 9001. Every other status except success is logged and
 * passed to Updater.failed, with a separate message for an aborted install.
 */
package ru.dalvotor.repetitora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Сюда приходит ход установки от PackageInstaller. */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {
        // -999 is only a fallback for a missing extra; it equals no status tested here, so it is
        // handled by the failure branch.
        int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = in.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent nothing is done.
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    c.startActivity(confirm);
                } catch (Exception e) {
                    // Окно подтверждения не открылось — просим установить из журнала.
                    Updater.failed("Android не дал показать окно установки — откройте журнал и нажмите «Установить»");
                    Notif.show(c, 9001, "Обновление журнала скачано",
                        "Откройте журнал и нажмите «Установить».");
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.w(c, "Обновление не установлено: " + status + " " + msg);
            Updater.failed(status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "установку отменили"
                : "Android не установил обновление" + (msg != null ? ": " + msg : ""));
        }
    }
}
