package app.aura.home;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Names of HDMI-CEC devices by input port, read from the hdmi_control report. Refresh runs at
 *  most once per 30s on a background thread; lookups read the cache and never block. */
final class Cec {
    // A device record: its logical address (0, the TV itself, is skipped), display name and
    // the first digit of its physical address, which is the input port.
    private static final Pattern DEVICE = Pattern.compile(
            "logical_address: 0x([0-9A-Fa-f]+).*?display_name: (.+?) power_status: \\S+ physical_address: 0x([0-9A-Fa-f])");

    // HDMI port → the name of the device on it.
    private static volatile Map<Integer, String> names = new HashMap<>();
    /**
     * Starts 60s in the past so the first lookup triggers a read at once.
     */
    private static volatile long readAt = -60_000L;
    /**
     * Guards against starting a second read thread while one is still running.
     */
    private static volatile boolean reading;

    private Cec() {}

    /** The device name for an "HDMI n" label, or the label itself when none is known. */
    static String name(Context context, String label) {
        refresh(context);
        Matcher matcher = Pattern
                .compile("^HDMI (\\d)$").matcher(label);
        // Only labels of the exact form "HDMI n" with one digit are mapped; anything else is
        // returned unchanged.
        if (matcher.find()) {
            String known = names.get(Integer.parseInt(matcher.group(1)));
            if (known != null) return known;
        }
        return label;
    }

    private static void refresh(Context context) {
        if (reading || SystemClock.elapsedRealtime() - readAt < 30_000
                || !Reports.allowed(context)) return;
        reading = true;
        new Thread(() -> {
            // A fresh map is built and published in one volatile write, so readers never see a
            // half-filled map.
            Map<Integer, String> fresh = new HashMap<>();
            Reports.read("hdmi_control", new String[0], line -> {
                Matcher record = DEVICE.matcher(line);
                if (record.find() && Integer.parseInt(record.group(1), 16) != 0) {
                    int port = Integer.parseInt(record.group(3), 16);
                    String label = record.group(2).trim();
                    // Port 0 and empty names are skipped; a later record for the same port
                    // replaces the earlier one.
                    if (port > 0 && !label.isEmpty()) fresh.put(port, label);
                }
                return true;
            });
            names = fresh;
            // readAt is set after the read, so the 30s interval counts from its end.
            readAt = SystemClock.elapsedRealtime();
            reading = false;
        }, "cec").start();
    }
}
