package app.aura.home;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Checks the project's latest release and installs its APK. */
final class Updater {

    private static final String LATEST =
        "https://api.github.com/repos/example-dev/aura-tv/releases/latest";
    private static final String UA = "AuraTV-updater (https://github.com/example-dev/aura-tv)";

    static final class Release {
        final String version, notes, apk;
        final long size;
        Release(String v, String n, String a, long s) { version = v; notes = n; apk = a; size = s; }
    }

    private Updater() {}

    static Release latest() throws IOException, JSONException {
        HttpURLConnection c = open(LATEST);
        c.setRequestProperty("Accept", "application/vnd.github+json");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns 0 only for a zero-length buffer, so > 0 is enough to stop at end of
            // stream.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            JSONObject rel = new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
            JSONArray assets = rel.optJSONArray("assets");
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                String name = a.optString("name");
                // The first asset ending in .apk is taken; a release without one yields null, as
                // does one without assets.
                if (name.endsWith(".apk"))
                    return new Release(
                        rel.optString("tag_name").replaceFirst("^[vV]", ""),
                        plain(rel.optString("body")),
                        a.optString("browser_download_url"),
                        a.optLong("size"));
            }
            return null;
        } finally { c.disconnect(); }
    }

    /** True when {@code version} is higher than {@code base}, compared part by part. */
    static boolean newer(String version, String base) {
        String[] a = version.split("\\."), b = base.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as zero, so 1.2 and 1.2.0 are equal; num keeps only leading
            // digits, so 3-beta is 3.
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** Fetches the latest release and stores its version, so later checks are a
     *  local read. Failures are ignored. */
    static void notice(Context c) {
        try {
            Release r = latest();
            // Only the version is stored; notes and the download URL need another call to latest.
            if (r != null) Prefs.device(c).edit().putString("update_ver", r.version).apply();
        } catch (Exception e) { /* no notice */ }
    }

    /** The stored version, and only if it is still newer than the build running. */
    static String pending(Context c) {
        String version = Prefs.device(c).getString("update_ver", null);
        return version != null && newer(version, installed(c)) ? version : null;
    }

    /** Whether a pending version has not yet been marked seen. */
    static boolean unseen(Context c) {
        String version = pending(c);
        // "" as default means any pending version counts as unseen until seen stores it.
        return version != null && !version.equals(Prefs.device(c).getString("update_seen", ""));
    }

    static void seen(Context c) {
        String version = pending(c);
        if (version != null) Prefs.device(c).edit().putString("update_seen", version).apply();
    }

    /** True once per pending version: the first call stamps it as told. */
    static boolean tellOnce(Context c) {
        String version = pending(c);
        if (version == null || version.equals(Prefs.device(c).getString("update_told", "")))
            return false;
        // Stamped before returning true, so a second call for the same version returns false.
        Prefs.device(c).edit().putString("update_told", version).apply();
        return true;
    }

    static String installed(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "0"; }
    }

    interface Progress { void onProgress(long done, long of); }

    static boolean allowed(Context c) {
        // Before API 26 the install permission is not checked here; from 26 the user must grant it
        // per app.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || c.getPackageManager().canRequestPackageInstalls();
    }

    /** Downloads and hands the file to the system, which asks before it replaces us. */
    static void install(Context c, Release r, Progress p) throws IOException {
        HttpURLConnection conn = open(r.apk);
        try (InputStream in = conn.getInputStream()) {
            long expected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? conn.getContentLengthLong() : conn.getContentLength();
            // without a length from the server, use the size the release states
            if (expected <= 0) expected = r.size;
            stream(c, in, expected, c.getPackageName(), p);
        } finally { conn.disconnect(); }
    }

    /** Writes a download straight into a PackageInstaller session and commits it.
     *  With a known length, a transfer that ends early fails as cut short; a failure
     *  abandons the session. */
    static void stream(Context c, InputStream in, long expected,
                       String pkg, Progress p) throws IOException {
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (pkg != null) sp.setAppPackageName(pkg);
        int id = installer.createSession(sp);
        try (PackageInstaller.Session ses = installer.openSession(id)) {
            // -1 tells the session the length is unknown.
            try (OutputStream out = ses.openWrite("app.apk", 0, expected > 0 ? expected : -1)) {
                byte[] buf = new byte[64 * 1024];
                long off = 0;
                while (true) {
                    // With a known length, reads never ask for more than remains, so extra bytes
                    // from the server are not written.
                    int want = expected > 0 ? (int) Math.min(buf.length, expected - off) : buf.length;
                    // Checked after want is computed; at the exact end want would be zero, so the
                    // loop stops here before reading.
                    if (expected > 0 && off >= expected) break;
                    int n = in.read(buf, 0, want);
                    if (n < 0) {
                        if (expected > 0) throw new IOException("cut short");
                        break;
                    }
                    out.write(buf, 0, n);
                    off += n;
                    p.onProgress(off, expected);
                }
                // Data must be flushed to disk before commit, or the installer may see an
                // incomplete file.
                ses.fsync(out);
            }
            // The session id as request code keeps each session's PendingIntent separate. It is
            // mutable, so the installer can add the result.
            PendingIntent pi = PendingIntent.getBroadcast(c, id,
                new Intent(c, Done.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            ses.commit(pi.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // Any failure leaves no half-written session behind; the original exception is
            // rethrown.
            installer.abandonSession(id);
            throw e;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        return c;
    }

    private static String plain(String md) {
        return md.replaceAll("(?m)^#+\\s*", "")
                 .replaceAll("\\*\\*|__|`", "")
                 .replaceAll("(?m)^\\s*[-*]\\s+", "·  ")
                 .replaceAll("\\[([^]]+)]\\([^)]+\\)", "$1")
                 .replaceAll("\\r", "")
                 .replaceAll("\\n{3,}", "\n\n")
                 .trim();
    }

    private static int num(String s) {
        // Everything from the first non-digit on is dropped; a part starting with a non-digit
        // becomes "" and then 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9].*$", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Where the install verdict lands. Opens the confirmation prompt when the system
        asks for one, and toasts any failure other than an abort. */
    public static final class Done extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent in) {
            int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = in.getParcelableExtra(Intent.EXTRA_INTENT);
                // A receiver has no activity task, so the confirmation screen needs NEW_TASK to
                // start.
                if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            if (status == PackageInstaller.STATUS_SUCCESS) return;
            String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            boolean signature = msg != null && msg.toUpperCase(Locale.ROOT).contains("SIGNATURE");
            // An abort means the user declined; no toast is shown.
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) return;
            Toast.makeText(c, signature
                ? "Signed with a different key than the installed app: uninstall that first"
                : "It didn't install" + (msg != null ? ": " + msg : ""), Toast.LENGTH_LONG).show();
        }
    }
}
