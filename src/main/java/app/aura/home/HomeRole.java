package app.aura.home;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

/** Whether Aura is the TV's home, and asking the system to make it so. */
final class HomeRole {

    private HomeRole() {}

    /**
     * Whether Aura is home: it holds the home role from Android 10, and before roles existed it is
     * the activity a plain Home intent resolves to.
     */
    static boolean held(Context c) {
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roles = c.getSystemService(RoleManager.class);
            return roles != null && roles.isRoleHeld(RoleManager.ROLE_HOME);
        }
        ResolveInfo home = c.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && home.activityInfo != null
                && c.getPackageName().equals(home.activityInfo.packageName);
    }

    /**
     * Starts the system's home request with request code 41, which HomeActivity.onActivityResult
     * reads. False when it cannot be shown: before Android 10, or where the TV offers no home role;
     * the caller then explains the Home button way instead.
     */
    static boolean ask(Activity a) {
        if (Build.VERSION.SDK_INT < 29) return false;
        RoleManager roles = a.getSystemService(RoleManager.class);
        if (roles == null || !roles.isRoleAvailable(RoleManager.ROLE_HOME)) return false;
        try {
            a.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME), 41);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
