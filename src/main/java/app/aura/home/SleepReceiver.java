/*
 * Routes each broadcast by its action: a fade action runs one volume step from the "step" extra (0
 * when absent), a restore action resets the volume, and any other action, null included, puts the
 * device to sleep.
 */
package app.aura.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sleep-timer broadcasts: a volume fade step, a volume restore, or sleep.
 */
public class SleepReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("app.aura.home.action.FADE".equals(action)) {
            Power.fadeStep(context, intent.getIntExtra("step", 0));
        } else if ("app.aura.home.action.RESTORE".equals(action)) {
            Power.restoreVolume(context);
        } else {
            Power.sleepNow(context);
        }
    }
}
