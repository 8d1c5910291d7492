package app.aura.home;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Reads reports from system services through their dump. */
final class Reports {

    private Reports() {
    }

    static boolean allowed(Context c) {
        return Compat.granted(c, "android.permission.DUMP");
    }

    /**
     * Runs a dump and calls back line by line. false if the service is missing
     * or the dump fails.
     */
    static boolean read(String service, String[] args, Line line) {
        try {
            // ServiceManager is hidden API, reached by reflection; any failure falls to the catch
            // and yields false.
            Class<?> sm = Class.forName("android.os.ServiceManager");
            Object binder = sm.getMethod("getService", String.class).invoke(null, service);
            if (!(binder instanceof IBinder)) {
                return false;
            }
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            ((IBinder) binder).dumpAsync(pipe[1].getFileDescriptor(), args);
            // The write end is closed here so readLine() reaches end of stream once the service
            // finishes writing.
            pipe[1].close();
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    new ParcelFileDescriptor.AutoCloseInputStream(pipe[0])));
            try {
                String s;
                // Stops early when the callback returns false; true is still returned in that
                // case.
                while ((s = r.readLine()) != null && line.take(s)) {
                }
                return true;
            } finally {
                r.close();
            }
        } catch (Throwable t) {
            // Catches Throwable so reflection, security and IO errors all just report false.
            return false;
        }
    }

    interface Line {
        /** false to stop. */
        boolean take(String line);
    }
}
