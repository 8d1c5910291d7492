/*
 * Turns the system Private DNS setting on and off for a chosen filtering host, and can test such
 * hosts directly. host picks the host from the saved choice, then an existing system host that is
 * in FILTERS, then the first entry; set, on and choose all compare against it. Turning on saves
 * the prior mode and host unless they are already this app's, and turning off restores them.
 * verify polls the active network until it reports the host in use. probe times raw DNS queries
 * sent over TLS on port 853.
 */
package app.aura.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Filtering through the system's Private DNS setting (Android 9 onwards),
 * which this app may only change once WRITE_SECURE_SETTINGS is granted.
 */
final class Shield {

    /**
     * These are the Settings.Global keys for the Private DNS mode and its host name. In this code
     * the mode value "hostname" pairs with a fixed host.
     */
    private static final String MODE = "private_dns_mode";
    private static final String SPECIFIER = "private_dns_specifier";

    /** host, name, one-line description. */
    static final String[][] FILTERS = {
            {"x-hagezi-proplus.freedns.controld.com", "Hagezi Pro++", "Strongest, and fast"},
            {"dns.adguard-dns.com", "AdGuard", "Ads and trackers"},
            {"x-hagezi-pro.freedns.controld.com", "Hagezi Pro", "Strong, fewer surprises"},
            {"p2.freedns.controld.com", "Control D", "Ads, trackers, malware"},
            {"adblock.dns.mullvad.net", "Mullvad", "Private, no logs"},
            {"family.adguard-dns.com", "AdGuard Family", "Also hides adult sites"},
    };

    private Shield() {}

    /**
     * Needs API 28 or later and the WRITE_SECURE_SETTINGS grant, without which the Settings.Global
     * writes in set and choose cannot succeed.
     */
    static boolean allowed(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && Compat.granted(context, WRITE_SECURE);
    }

    /** The filter this device should use, from the person's choice. */
    static String host(Context context) {
        String chosen = Prefs.device(context).getString("shield_host", null);
        if (chosen != null) return chosen;
        // Inherit an existing choice if there is one.
        String existing = Settings.Global.getString(context.getContentResolver(), SPECIFIER);
        // Only an existing system host that is listed in FILTERS is inherited. Any other host is
        // ignored, and the first entry becomes the default.
        for (String[] f : FILTERS) if (f[0].equals(existing)) return existing;
        return FILTERS[0][0];
    }

    static String name(Context context) {
        String host = host(context);
        for (String[] f : FILTERS) if (f[0].equals(host)) return f[1];
        // A host not in FILTERS, such as one typed in, is shown by its own name.
        return host;
    }

    static boolean on(Context context) {
        ContentResolver r = context.getContentResolver();
        // On only when the mode is hostname and the system host equals the current host, so a
        // different host left from earlier reads as off.
        return "hostname".equals(Settings.Global.getString(r, MODE))
                && host(context).equals(Settings.Global.getString(r, SPECIFIER));
    }

    static void set(Context context, boolean on) {
        ContentResolver r = context.getContentResolver();
        if (on) {
            String specifier = Settings.Global.getString(r, SPECIFIER);
            // Saves the current setting only when it is not already this app's; otherwise turning
            // on twice would record this app's own host as the one to restore. String.valueOf
            // turns a missing value into the text "null", which the off branch reads as missing.
            if (!ours(specifier, context)
                    || !"hostname".equals(Settings.Global.getString(r, MODE))) {
                Prefs.device(context).edit()
                        .putString("shield_prev_mode", String.valueOf(Settings.Global.getString(r, MODE)))
                        .putString("shield_prev_host", String.valueOf(specifier))
                        .apply();
            }
            Settings.Global.putString(r, SPECIFIER, host(context));
            Settings.Global.putString(r, MODE, "hostname");
        } else {
            SharedPreferences d = Prefs.device(context);
            String mode = d.getString("shield_prev_mode", "null");
            String specifier = d.getString("shield_prev_host", "null");
            // When the saved host is missing or one of ours, fall back to automatic mode.
            boolean weHostSpecifier = "null".equals(specifier) || ours(specifier, context);
            Settings.Global.putString(r, MODE,
                    "null".equals(mode) || ("hostname".equals(mode) && weHostSpecifier)
                            ? "opportunistic" : mode);
            Settings.Global.putString(r, SPECIFIER, weHostSpecifier ? null : specifier);
        }
    }

    static void choose(Context context, String host) {
        // Read before the choice is stored, because on compares against host, which changes once
        // the new choice is saved.
        boolean on = on(context);
        // Stored trimmed and lower-cased, so later equality checks against FILTERS and the system
        // setting match however the host was typed.
        Prefs.device(context).edit().putString("shield_host", host.trim().toLowerCase(Locale.ROOT)).apply();
        // Already on: only the host changes, and the setting saved from before stays.
        if (on) Settings.Global.putString(context.getContentResolver(), SPECIFIER, host(context));
    }

    private static boolean ours(String specifier, Context context) {
        if (specifier == null) return false;
        // The saved choice or any listed filter counts as this app's, so an earlier filter still
        // counts after the person switches.
        if (specifier.equals(Prefs.device(context).getString("shield_host", ""))) return true;
        for (String[] f : FILTERS) if (f[0].equals(specifier)) return true;
        return false;
    }

    /**
     * Waits up to 15 seconds for the active network to use our host for
     * Private DNS and be validated.
     */
    static boolean verify(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        ConnectivityManager cm = Compat.svc(context, ConnectivityManager.class);
        String host = host(context);
        // Blocks the calling thread for up to 15 seconds, checking once a second. The Private DNS
        // host and the network's validation must both hold on the same pass.
        long deadline = SystemClock.uptimeMillis() + 15_000;
        while (SystemClock.uptimeMillis() < deadline) {
            Network net = cm.getActiveNetwork();
            LinkProperties p = net == null ? null : cm.getLinkProperties(net);
            NetworkCapabilities c = net == null ? null : cm.getNetworkCapabilities(net);
            boolean privateDns = p != null && p.isPrivateDnsActive()
                    && host.equals(p.getPrivateDnsServerName());
            boolean ok = c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if (privateDns && ok) return true;
            SystemClock.sleep(1_000);
        }
        return false;
    }

    // ---------------------------------------------------------------- probing
    //
    // Measures a filter over DNS-over-TLS: its typical round trip and whether
    // it blocks a known ad host.

    static final class Probe {
        final long ms;
        final boolean blocks;
        Probe(long ms, boolean blocks) { this.ms = ms; this.blocks = blocks; }
    }

    static Probe probe(String host) {
        // Port 853 is the DNS-over-TLS port. The socket factory does not check the host name, so
        // it is verified against the session here, and a mismatch returns null.
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, 853)) {
            // Each read waits at most 5 seconds; a timeout throws and probe returns null.
            socket.setSoTimeout(5000);
            socket.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                return null;
            }
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Take the middle of three round trips.
            long[] samples = new long[3];
            String[] warm = {"example.com", "wikipedia.org", "debian.org"};
            for (int i = 0; i < warm.length; i++) {
                long t = SystemClock.elapsedRealtime();
                ask(out, in, warm[i]);
                samples[i] = SystemClock.elapsedRealtime() - t;
            }
            // After sorting, samples[1] is the median of the three timings, so one slow or fast
            // outlier, such as the first query, does not skew it.
            Arrays.sort(samples);
            // Sent last on the same connection, and empty decides whether the filter blocked it.
            byte[] reply = ask(out, in, "pubads.g.doubleclick.net");
            return new Probe(samples[1], empty(reply));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static byte[] ask(OutputStream out, DataInputStream in, String host) throws IOException {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        int id = new Random().nextInt(0x10000);
        // Header: a random 16-bit id, flags with only recursion desired set, one question and no
        // other records.
        q.write(new byte[]{(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as its length byte followed by its ASCII bytes, so "example.com"
        // becomes 7 example 3 com, closed by the zero below.
        for (String label : host.split("\\.")) {
            q.write(label.length());
            q.write(label.getBytes(StandardCharsets.US_ASCII));
        }
        // The root terminator, then type A and class IN as two bytes each.
        q.write(new byte[]{0, 0, 1, 0, 1});
        byte[] query = q.toByteArray();
        // DNS over TCP and TLS frames each message with a two-byte big-endian length. The reply is
        // read the same way, exactly n bytes.
        out.write(new byte[]{(byte) (query.length >> 8), (byte) query.length});
        out.write(query);
        out.flush();
        int n = in.readUnsignedShort();
        byte[] reply = new byte[n];
        in.readFully(reply);
        return reply;
    }

    /** True when the reply is NXDOMAIN, has no answers, or only 0.0.0.0 addresses. */
    private static boolean empty(byte[] reply) {
        if (reply.length < 12) return true;
        // The low four bits of byte 3 are the response code, and 3 is NXDOMAIN.
        if ((reply[3] & 0x0F) == 3) return true;
        int answers = ((reply[6] & 0xFF) << 8) | (reply[7] & 0xFF);
        if (answers == 0) return true;
        int at = 12;
        while (at < reply.length && reply[at] != 0) at += (reply[at] & 0xFF) + 1;
        at += 5;
        for (int i = 0; i < answers && at + 10 <= reply.length; i++) {
            at += skipName(reply, at);
            int type = ((reply[at] & 0xFF) << 8) | (reply[at + 1] & 0xFF);
            int length = ((reply[at + 8] & 0xFF) << 8) | (reply[at + 9] & 0xFF);
            at += 10;
            if (type == 1 && length == 4 && at + 4 <= reply.length
                    && (reply[at] | reply[at + 1] | reply[at + 2] | reply[at + 3]) != 0) {
                return false;
            }
            at += length;
        }
        return true;
    }

    /**
     * Returns how many bytes a name takes: each label's length byte plus its bytes, plus the final
     * zero. A byte with the top two bits set starts a two-byte pointer that ends the name.
     * Example: 3 www followed by a pointer takes 4 + 2 = 6 bytes.
     */
    private static int skipName(byte[] b, int start) {
        int at = start;
        while (at < b.length) {
            int len = b[at] & 0xFF;
            if (len == 0) break;
            if ((len & 0xC0) == 0xC0) return at + 2 - start;
            at += len + 1;
        }
        return at + 1 - start;
    }

    /**
     * The permission that allowed checks for.
     */
    private static final String WRITE_SECURE = "android.permission.WRITE_SECURE_SETTINGS";
}
