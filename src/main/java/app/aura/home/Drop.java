package app.aura.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * A small web server on the TV's own address, for sending photos, GIFs and apps from a phone on
 * the same network: its browser opens the page, no app needed.
 *
 * GET / is the upload page. A file arrives as the whole body of a POST or PUT to "/<its name>",
 * so {@code curl -T photo.jpg http://<tv>:<port>/} works too; the page adds "X-Batch: i/of".
 * GET /photos lists Mine's photos and DELETE /photos/<id> removes one. One request per
 * connection.
 */
final class Drop {

    /** What the page on the TV hears, always on the main thread. */
    interface Listener {
        void onProgress(String name, long got, long total, int i, int of);
        void onAdded(JSONObject photo, int i, int of);
        void onFailed(String name, String reason);
        void onChanged();
        void onApk(String name);
    }

    /** Tried first, so the address stays the same from one visit to the next. */
    private static final int PORT = 7345;
    private static final byte[] PAGE = String.format(Locale.ROOT, """
            <!doctype html><meta charset=utf-8>
            <meta name=viewport content="width=device-width,initial-scale=1">
            <title>Send to your TV</title>
            <style>body{font:17px system-ui,sans-serif;margin:24px;background:#0b0e16;color:#fff}
            label{display:block;padding:18px;border-radius:14px;background:#2a3a5c;text-align:center}
            input{display:none}li{margin:10px 0}button{margin-left:10px}</style>
            <h2>Send to your TV</h2>
            <label>Choose photos, GIFs or apps<input type=file id=f multiple accept="image/*,.apk"></label>
            <p id=s>Up to %d MB each.</p><h3>Your photos</h3><ul id=l></ul>
            <script>
            f.onchange=async()=>{const a=[...f.files];for(let i=0;i<a.length;i++){
            s.textContent='Sending '+a[i].name+'…';
            try{const r=await fetch('/'+encodeURIComponent(a[i].name),
            {method:'POST',body:a[i],headers:{'X-Batch':i+'/'+a.length}});s.textContent=await r.text()}
            catch(e){s.textContent='The TV stopped answering'}}f.value='';list()};
            async function list(){l.textContent='';for(const p of await(await fetch('/photos')).json()){
            const li=document.createElement('li'),b=document.createElement('button');b.textContent='Remove';
            b.onclick=async()=>{await fetch('/photos/'+p.id,{method:'DELETE'});list()};
            li.append(p.title+(p.gif?' · GIF':''),b);l.append(li)}}
            list()
            </script>
            """, Mine.MAX_BYTES >> 20).getBytes(StandardCharsets.UTF_8);

    private final Context ctx;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** A few connections at once, so a stalled one doesn't block the page. */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private volatile ServerSocket server;

    Drop(Context c, Listener l) {
        ctx = c.getApplicationContext();
        listener = l;
    }

    /** Opens the server: "http://host:port", or null with no network or no port. */
    String start() {
        InetAddress host = address();
        if (host == null) return null;
        ServerSocket s;
        try {
            try {
                s = new ServerSocket(PORT, 8, host);
            } catch (IOException busy) {
                s = new ServerSocket(0, 8, host);
            }
        } catch (IOException e) {
            return null;
        }
        server = s;
        ServerSocket listening = s;
        new Thread(() -> {
            // Ends when stop() closes the socket.
            while (true) {
                try {
                    Socket sock = listening.accept();
                    pool.execute(() -> serve(sock));
                } catch (IOException | RejectedExecutionException closed) {
                    return;
                }
            }
        }, "drop").start();
        return "http://" + host.getHostAddress() + ":" + s.getLocalPort();
    }

    /** Closes the server; callbacks still queued are dropped. */
    void stop() {
        ServerSocket s = server;
        server = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    /** The first IPv4 address of an interface that is up, not loopback or link-local. */
    private static InetAddress address() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) return null;
            for (NetworkInterface n : Collections.list(all)) {
                if (!n.isUp() || n.isLoopback()) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLinkLocalAddress()) return a;
            }
        } catch (IOException ignored) { }
        return null;
    }

    private void serve(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(20_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] req = line(in).split(" ");
            Map<String, String> head = new HashMap<>();
            for (String h; !(h = line(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) head.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        h.substring(colon + 1).trim());
            }
            if (req.length < 2) return;
            String method = req[0], path = URLDecoder.decode(req[1].replaceFirst("\\?.*", ""), "UTF-8");
            if (method.equals("GET") && path.equals("/")) {
                reply(out, 200, "text/html; charset=utf-8", PAGE);
            } else if (method.equals("GET") && path.equals("/photos")) {
                reply(out, 200, "application/json",
                        Mine.list(ctx).toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("DELETE") && path.startsWith("/photos/")) {
                boolean gone = Mine.remove(ctx, path.substring(8));
                if (gone) tell(listener::onChanged);
                say(out, gone ? 200 : 404, gone ? "Removed" : "Not on the TV");
            } else if (method.equals("POST") || method.equals("PUT")) {
                receive(path.substring(path.lastIndexOf('/') + 1), head, in, out);
            } else {
                say(out, 404, "Not here");
            }
        } catch (IOException | RuntimeException ignored) {
            // A dropped or garbled connection ends quietly; the phone shows its own error.
        }
    }

    /**
     * Takes one file into Mine.part: an APK goes to the installer, anything else to Mine.add.
     * Too large, empty or unreadable files are refused with the reason, here and on the phone.
     */
    private void receive(String name, Map<String, String> head, InputStream in, OutputStream out)
            throws IOException {
        long total;
        try {
            total = Long.parseLong(String.valueOf(head.get("content-length")));
        } catch (NumberFormatException e) {
            total = 0;
        }
        String batch = head.get("x-batch");
        boolean counted = batch != null && batch.matches("\\d{1,4}/\\d{1,4}");
        int i = counted ? Integer.parseInt(batch.split("/")[0]) : 0;
        int of = counted ? Integer.parseInt(batch.split("/")[1]) : 1;
        if (total <= 0 || total > Mine.MAX_BYTES) {
            String why = total <= 0 ? "Nothing arrived" : "Larger than " + (Mine.MAX_BYTES >> 20) + " MB";
            tell(() -> listener.onFailed(name, why));
            say(out, total <= 0 ? 411 : 413, why);
            return;
        }
        long size = total;
        File part = Mine.part(ctx);
        try {
            try (OutputStream o = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                long got = 0, shown = 0;
                while (got < size) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, size - got));
                    if (n < 0) throw new IOException("cut short");
                    o.write(buf, 0, n);
                    got += n;
                    // A few updates a second are enough for the meter.
                    if (SystemClock.uptimeMillis() - shown >= 150 || got == size) {
                        shown = SystemClock.uptimeMillis();
                        long sofar = got;
                        tell(() -> listener.onProgress(name, sofar, size, i, of));
                    }
                }
            }
            if (name.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                tell(() -> listener.onApk(name));
                // The system asks on the TV before it installs (Updater.Done).
                try (InputStream apk = new FileInputStream(part)) {
                    Updater.stream(ctx, apk, size, null, (done, all) -> { });
                }
                say(out, 200, "Sent. Confirm on the TV to install it.");
            } else {
                JSONObject photo = Mine.add(ctx, part, name, null);
                tell(() -> listener.onAdded(photo, i, of));
                say(out, 200, "On your wall: " + photo.optString("place"));
            }
        } catch (IOException e) {
            // Mine.Unsupported carries the reason to show; anything else failed on the way.
            String why = e instanceof Mine.Unsupported ? e.getMessage() : "Couldn't receive it, try again";
            tell(() -> listener.onFailed(name, why));
            say(out, e instanceof Mine.Unsupported ? 415 : 500, why);
        } finally {
            part.delete();
        }
    }

    /** Runs a callback on the main thread, unless the server has been stopped by then. */
    private void tell(Runnable r) {
        main.post(() -> {
            if (server != null) r.run();
        });
    }

    /** One header line without its line break; a line past 8 KB ends the connection. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0 || b.size() > 8192) throw new IOException("bad request");
            if (c != '\r') b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void say(OutputStream out, int code, String text) throws IOException {
        reply(out, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code < 300 ? " OK" : " Refused") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
