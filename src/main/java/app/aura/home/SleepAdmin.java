package app.aura.home;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver with no callbacks of its own.
 */
public class SleepAdmin extends DeviceAdminReceiver {
}
