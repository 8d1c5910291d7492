package app.aura.home;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Resets the sleep setting and gives up the device-admin rights if they are held. */
public class Release extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        // Runs before the admin rights are dropped, while the sleep setting can still be reset.
        Power.setSleep(c, 0);
        DevicePolicyManager dpm = Compat.svc(c, DevicePolicyManager.class);
        ComponentName admin = new ComponentName(c, SleepAdmin.class);
        // Skipped when the service is unavailable or the admin was never active.
        if (dpm != null && dpm.isAdminActive(admin)) {
            dpm.removeActiveAdmin(admin);
        }
    }
}
