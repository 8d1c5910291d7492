/*
 * Measures ping, download rate and upload rate over HTTP, and reports progress through a Listener
 * on the thread that calls run. run blocks: first ping, then a download phase, then an upload
 * phase unless cancelled. Each phase starts STREAMS worker threads that add to a shared byte
 * counter for PHASE_MS while the caller samples the counter every 250 ms. cancel sets a flag that
 * ping, the workers and the sampling loop all check, and a cancelled run still ends with a final
 * done update.
 */
package app.aura.home;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

// Speed test against Cloudflare's speed endpoints: median ping, then download and upload
// throughput over parallel streams, with the warm-up excluded from the rate.
final class SpeedTest {
    /**
     * receive and ping append the requested byte count to this prefix.
     */
    private static final String DOWN = "https://speed.cloudflare.com/__down?bytes=";
    private static final String UP = "https://speed.cloudflare.com/__up";
    private static final int STREAMS = 3;           // several parallel connections
    private static final long PHASE_MS = 7000;
    private static final long WARM_MS = 1200;       // excluded from the average: connections ramp from cold

    interface Listener {
        void onUpdate(String phase, long ping, double down, double up, boolean done);
    }

    /**
     * Read by the worker threads as well as the caller, hence atomic.
     */
    private final AtomicBoolean stop = new AtomicBoolean();

    void cancel() { stop.set(true); }

    void run(Listener out) {
        long ping = ping();
        out.onUpdate("ping", ping, 0, 0, false);
        // The download rate is handed to the upload phase so its updates keep showing it.
        double down = transfer(false, ping, 0, out);
        double up = stop.get() ? 0 : transfer(true, ping, down, out);
        out.onUpdate("done", ping, down, up, true);
    }

    private long ping() {
        long[] samples = new long[6];
        for (int i = 0; i < samples.length && !stop.get(); i++) {
            long t = SystemClock.elapsedRealtime();
            // A zero-byte download, so each sample is mostly request round-trip time.
            try (InputStream in = open(DOWN + "0").getInputStream()) {
                while (in.read() >= 0) { /* drain */ }
            } catch (IOException e) {
                // Any failure gives up on ping with -1; run still goes on to the transfer phases.
                return -1;
            }
            samples[i] = SystemClock.elapsedRealtime() - t;
        }
        // The first sample is dropped; the median of the rest is returned.
        Arrays.sort(samples, 1, samples.length);
        return samples[1 + (samples.length - 1) / 2];
    }

    // Returns the steady-state rate in Mbps. Reported live as it climbs.
    private double transfer(boolean upload, long ping, double down, Listener out) {
        AtomicLong bytes = new AtomicLong();
        long start = SystemClock.elapsedRealtime();
        long end = start + PHASE_MS;
        Thread[] streams = new Thread[STREAMS];

        for (int i = 0; i < streams.length; i++) {
            // Each worker opens one request after another until the phase ends or stop is set.
            streams[i] = new Thread(() -> {
                byte[] buf = new byte[1 << 15];
                while (!stop.get() && SystemClock.elapsedRealtime() < end) {
                    try {
                        if (upload) send(buf, bytes, end);
                        else receive(buf, bytes, end);
                    } catch (IOException dropped) {
                        break; // a stream lost mid-phase only shrinks the rate
                    }
                }
            }, "speed");
            streams[i].start();
        }

        double rate = 0;
        long base = -1, baseAt = 0;
        while (SystemClock.elapsedRealtime() < end && !stop.get()) {
            SystemClock.sleep(250);
            long now = SystemClock.elapsedRealtime();
            // The baseline is taken at the first sample at least WARM_MS in, about 1250 ms given
            // the 250 ms sleep.
            if (base < 0 && now - start >= WARM_MS) { base = bytes.get(); baseAt = now; }
            if (base >= 0 && now > baseAt) {
                // Bytes × 8 / 1000 / ms gives Mbps; for example 12,500,000 bytes over 2000 ms is
                // 50 Mbps.
                rate = (bytes.get() - base) * 8 / 1000d / (now - baseAt);
            } else {
                // Before the baseline exists, the rate shown covers the whole phase so far.
                rate = bytes.get() * 8 / 1000d / Math.max(1, now - start);
            }
            out.onUpdate(upload ? "up" : "down", ping, upload ? down : rate, upload ? rate : 0, false);
        }
        // Each join waits at most 2 s; the value returned is the last sample and is not recomputed
        // after the joins.
        for (Thread t : streams) try { t.join(2000); } catch (InterruptedException ignored) {}
        return rate;
    }

    private static void receive(byte[] buf, AtomicLong bytes, long end) throws IOException {
        HttpURLConnection c = open(DOWN + 50000000); // 50 MB per request: enough not to run dry within the phase
        try (InputStream in = c.getInputStream()) {
            // Reading stops at the phase end even with data left, and disconnect drops the rest.
            while (SystemClock.elapsedRealtime() < end) {
                int n = in.read(buf);
                if (n <= 0) break;
                bytes.addAndGet(n);
            }
        } finally {
            c.disconnect();
        }
    }

    private static void send(byte[] buf, AtomicLong bytes, long end) throws IOException {
        HttpURLConnection c = open(UP);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // The body is declared as 8 MiB; when the phase ends early it is left short of that
        // length, and the catch below absorbs what follows.
        c.setFixedLengthStreamingMode(8 << 20);
        try (OutputStream out = c.getOutputStream()) {
            for (int sent = 0; sent < (8 << 20) && SystemClock.elapsedRealtime() < end; sent += buf.length) {
                int n = Math.min(buf.length, (8 << 20) - sent);
                out.write(buf, 0, n);
                bytes.addAndGet(n);
            }
        } catch (IOException uploadCutShort) {
            // a failed upload just ends this request; the bytes sent so far still count
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "AuraTV-speedtest");
        return c;
    }
}
