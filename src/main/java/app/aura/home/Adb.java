package app.aura.home;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Minimal ADB client over TCP port 5555 -- a hand-written implementation of the ADB wire
 * protocol and its RSA key authentication, talking to the local adbd.
 *
 * Flow: open the socket -> load or create the RSA key, sign the token -> if the key is not
 * accepted, send the public key so the device shows its confirmation window; we wait for it ->
 * send "shell:CMD".
 */
final class Adb {

    private Adb() {
    }

    // ---- key -------------------------------------------------------------------------

    // Standard ASN.1 AlgorithmIdentifier prefix for SHA-1 in a PKCS#1 v1.5 signature.
    // Cipher("RSA/ECB/PKCS1Padding") with the private key pads and signs the prefixed token.
    private static final byte[] SHA1_INFO = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    /**
     * The token is signed as if it were already a SHA-1 digest: it is prefixed with the DigestInfo
     * header and run through raw PKCS#1 v1.5 private-key encryption, with no hashing here.
     */
    static byte[] sign(PrivateKey key, byte[] token) throws IOException {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] di = new byte[SHA1_INFO.length + token.length];
            System.arraycopy(SHA1_INFO, 0, di, 0, SHA1_INFO.length);
            System.arraycopy(token, 0, di, SHA1_INFO.length, token.length);
            return c.doFinal(di);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The on-device ADB public-key format (RSAPublicKey struct from mincrypt), little-endian. */
    static byte[] publicKey(RSAPublicKey k) {
        BigInteger n = k.getModulus();
        // Byte length of the modulus: 2048 bits gives 256, so the struct below is 12 + 512 = 524
        // bytes.
        int bytes = (n.bitLength() + 7) / 8;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        // Montgomery constant for the 32-bit word size: -1/n mod 2^32, i.e. 2^32 minus the inverse
        // of n's low word. modInverse succeeds because an RSA modulus is odd.
        BigInteger n0inv = r32.subtract(n.mod(r32).modInverse(r32));
        // R^2 mod n with R = 2^(8*bytes); for a 2048-bit key bytes = 256, so this is 2^4096 mod n.
        BigInteger rr = BigInteger.ONE.shiftLeft(bytes * 16).mod(n);
        ByteBuffer b = ByteBuffer.allocate(12 + bytes * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header word count is in 32-bit units (256 bytes -> 64), followed by n0inv truncated to
        // its low 32 bits.
        b.putInt(bytes / 4).putInt(n0inv.intValue());
        b.put(little(n, bytes)).put(little(rr, bytes)).putInt(k.getPublicExponent().intValue());
        return b.array();
    }

    private static byte[] little(BigInteger v, int size) {
        byte[] be = v.toByteArray(), le = new byte[size];
        // Reverses the big-endian bytes; a leading sign byte from toByteArray falls past size and
        // is dropped, and shorter values are zero-padded at the top.
        for (int i = 0; i < size && i < be.length; i++) le[i] = be[be.length - 1 - i];
        return le;
    }

    private static final char[] B64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** Standard Base64 in RFC 4648 format -- adb wants exactly this for the public key. */
    static String base64(byte[] in) {
        StringBuilder s = new StringBuilder(((in.length + 2) / 3) * 4);
        for (int i = 0; i < in.length; i += 3) {
            // Packs up to three bytes into a 24-bit group; missing bytes count as zero and become
            // '=' padding below, e.g. 4 input bytes give 8 chars ending in "==".
            int v = (in[i] & 0xff) << 16 | (i + 1 < in.length ? (in[i + 1] & 0xff) << 8 : 0)
                | (i + 2 < in.length ? in[i + 2] & 0xff : 0);
            s.append(B64[v >> 18 & 63]).append(B64[v >> 12 & 63])
                .append(i + 1 < in.length ? B64[v >> 6 & 63] : '=')
                .append(i + 2 < in.length ? B64[v & 63] : '=');
        }
        return s.toString();
    }

    /** The RSA keypair is created once in the app-private directory and then always reused. */
    static synchronized KeyPair key(File dir) throws IOException {
        File priv = new File(dir, "key"), pub = new File(dir, "key.pub");
        try {
            KeyFactory f = KeyFactory.getInstance("RSA");
            // Both files must exist; if only one does, a fresh pair is generated and overwrites
            // it.
            if (priv.isFile() && pub.isFile()) {
                return new KeyPair(
                    f.generatePublic(new X509EncodedKeySpec(readAll(pub))),
                    f.generatePrivate(new PKCS8EncodedKeySpec(readAll(priv))));
            }
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
            KeyPair kp = g.generateKeyPair();
            // The directory is created only after generation, so a failure here leaves no partial
            // key files behind.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no key folder");
            writeAll(priv, kp.getPrivate().getEncoded());
            writeAll(pub, kp.getPublic().getEncoded());
            return kp;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (byte[] buf = new byte[4096]; ; ) {
                int n = in.read(buf);
                // FileInputStream returns -1 at end of file; 0 cannot occur for a non-empty
                // buffer, so <= 0 only stops at the end.
                if (n <= 0) break;
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        }
    }

    private static void writeAll(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    // ---- connection ------------------------------------------------------------------

    /**
     * Outcome of a connection attempt:
     * OFF = port closed, nothing is listening.
     * DENIED = the key was not accepted or the device did not answer.
     * FAILED = something else went wrong.
     */
    static final String OK = "ok";             // authorized with our key
    static final String OPEN_DOOR = "open";     // authorized WITHOUT a key
    static final String OFF = "off";
    static final String DENIED = "denied";
    static final String FAILED = "failed";

    /** Local adbd port. */
    static final int PORT = 5555;
    private static final int ASK_MS = 3 * 60_000; // time the user has to tap "Allow" on the device
    private static final int REPLY_MS = 8_000;
    private static final int RUN_MS = 10 * 60_000;

    private static File dir(Context c) {
        return new File(c.getFilesDir(), "adb");
    }

    /** Whether the last connect() was authorized. */
    static boolean on(Context ctx) {
        return Prefs.device(ctx).getBoolean("adb_ok", false);
    }

    /** Whether the last connect() was accepted without adbd asking for a key. */
    static boolean unguarded(Context ctx) {
        return Prefs.device(ctx).getBoolean("adb_open", false);
    }

    /** ask=true wakes the confirmation popup if needed; without it it only checks in silently. */
    private static Link link(Context ctx, boolean ask) throws IOException {
        // Spaces in the model name are replaced because the banner follows the key after a single
        // space.
        String who = "Aura@" + android.os.Build.MODEL.replace(' ', '_');
        return Link.open("127.0.0.1", PORT, key(dir(ctx)), who, ask);
    }

    static String connect(Context ctx) {
        String r;
        try (Link l = link(ctx, true)) {
            r = l.unguarded ? OPEN_DOOR : OK;
        } catch (ConnectException e) {
            r = OFF;
        } catch (Denied e) {
            r = DENIED;
        } catch (IOException | RuntimeException e) {
            r = FAILED;
        }
        // Both outcomes count as authorized; adb_open additionally records that no key was
        // required.
        boolean trusted = r.equals(OK) || r.equals(OPEN_DOOR);
        Prefs.device(ctx).edit().putBoolean("adb_ok", trusted)
            .putBoolean("adb_open", r.equals(OPEN_DOOR)).apply();
        return r;
    }

    /** Every call: one connection, several commands in a row. null when not authorized/not reachable. */
    static List<String> run(Context ctx, String... commands) {
        // Without a stored successful connect() no socket is opened, so run() never triggers the
        // confirmation prompt.
        if (!on(ctx)) return null;
        // ask=false: if the key is no longer accepted this fails with Denied instead of showing a
        // prompt.
        try (Link l = link(ctx, false)) {
            List<String> out = new ArrayList<>();
            for (String c : commands) out.add(l.run(c));
            return out;
        } catch (Denied e) {
            // A refused key clears adb_ok, so later calls return null at once until connect()
            // succeeds again.
            Prefs.device(ctx).edit().putBoolean("adb_ok", false).apply();
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Setup steps that can be done over adb: a label and the shell command for each. */
    static String[][] setup(Context ctx) {
        String p = ctx.getPackageName();
        List<String[]> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 24)
            list.add(new String[]{"Home", "cmd package set-home-activity " + p + "/" + HomeActivity.class.getName()});
        list.add(new String[]{"Block ads, animations", "pm grant " + p + " android.permission.WRITE_SECURE_SETTINGS"});
        list.add(new String[]{"Wi-Fi name", "pm grant " + p + " android.permission.DUMP"});
        list.add(new String[]{"Memory", "pm grant " + p + " android.permission.PACKAGE_USAGE_STATS"});
        list.add(new String[]{"Smart Stack, Today", "appops set " + p + " GET_USAGE_STATS allow"});
        if (Build.VERSION.SDK_INT >= 23)
            list.add(new String[]{"Wi-Fi sheet", "pm grant " + p + " android.permission.ACCESS_FINE_LOCATION"});
        if (Build.VERSION.SDK_INT >= 23)
            list.add(new String[]{"Continue watching", "pm grant " + p + " android.permission.READ_TV_LISTINGS"});
        if (Build.VERSION.SDK_INT >= 24)
            list.add(new String[]{"Now playing", "cmd notification allow_listener "
                + p + "/" + MediaWatch.class.getName()});
        list.add(new String[]{"Standby", "dpm set-active-admin --user 0 " + p + "/" + SleepAdmin.class.getName()});
        list.add(new String[]{"Screensaver", "settings put secure screensaver_components "
            + p + "/" + Ambient.class.getName()});
        if (Build.VERSION.SDK_INT >= 24)
            list.add(new String[]{"Speed", "cmd package compile -m speed -f " + p});
        // Install permission is granted through the appop, only when not already allowed.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls())
            list.add(new String[]{"Updates", "appops set " + p + " REQUEST_INSTALL_PACKAGES allow"});
        return list.toArray(new String[0][]);
    }

    /** Force-stops a package over adb. */
    static boolean forceStop(Context ctx, String pkg) {
        // Only package-name characters: the value lands in the adb shell command.
        if (!pkg.matches("[A-Za-z0-9_.]+")) return false;
        // Success means the command was sent and the stream closed; the shell output itself is not
        // checked.
        return run(ctx, "am force-stop " + pkg) != null;
    }

    /** Thrown when the device refused the key or did not answer. */
    static final class Denied extends IOException {
        Denied(String m) {
            super(m);
        }
    }

    // ---- ADB wire protocol -----------------------------------------------------------
    // Frames: cmd, arg0, arg1, length, checksum(sum of payload bytes), magic(~cmd),
    // then the payload -- 24 byte header, all little-endian.

    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int VERSION = 0x01000001, MAX_DATA = 256 * 1024;
    private static final int TOKEN = 1, SIGNATURE = 2, PUBLIC_KEY = 3;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One authorized connection to adbd. */
    static final class Link implements Closeable {
        private final Socket s;
        private final DataInputStream in;
        private final OutputStream out;
        private int nextId = 1;
        boolean unguarded; // adbd accepted the connection without asking for a key

        private Link(Socket s) throws IOException {
            this.s = s;
            this.in = new DataInputStream(s.getInputStream());
            this.out = s.getOutputStream();
        }

        static Link open(String host, int port, KeyPair k, String banner, boolean ask) throws IOException {
            Socket s = new Socket();
            // 3 s connect timeout; a closed port surfaces as ConnectException, which connect()
            // reports as OFF.
            s.connect(new InetSocketAddress(host, port), 3000);
            Link l = new Link(s);
            try {
                s.setSoTimeout(REPLY_MS);
                // The banner "host::" must be NUL-terminated; MAX_DATA tells adbd the largest
                // payload we accept.
                l.send(CNXN, VERSION, MAX_DATA, ("host::\0").getBytes(UTF8));
                int seen = 0;
                boolean promptShown = false;
                for (; ; ) {
                    Msg m = l.read();
                    if (m.cmd == CNXN) {
                        // seen counts AUTH TOKEN challenges; CNXN arriving before any challenge
                        // means adbd asked for no key.
                        l.unguarded = seen == 0;
                        return l; // authorized (key or an adbd that demands nothing)
                    }
                    // Other frames, and AUTH frames that are not token challenges, are skipped
                    // while waiting.
                    if (m.cmd != AUTH || m.arg0 != TOKEN) continue;
                    // The first challenge is answered with a signature; any further challenge
                    // means that signature was rejected.
                    if (seen++ == 0) {
                        l.send(AUTH, SIGNATURE, 0, sign(k.getPrivate(), m.data));
                    } else {
                        // Signature not accepted: offer the public key once, and only when asked to.
                        if (!ask || promptShown) throw new Denied("key not accepted");
                        promptShown = true;
                        l.send(AUTH, PUBLIC_KEY, 0, (base64(publicKey((RSAPublicKey) k.getPublic()))
                            + " " + banner + "\0").getBytes(UTF8));
                        // The device now shows its confirmation window; wait for the user's answer.
                        s.setSoTimeout(ASK_MS);
                    }
                }
            } catch (SocketTimeoutException | EOFException timedOut) {
                l.close();
                throw new Denied("no answer");
            } catch (IOException | RuntimeException fail) {
                l.close();
                throw fail;
            }
        }

        /** "shell:CMD" over a stream -- returns the collected output. */
        String run(String command) throws IOException {
            int id = nextId++;
            s.setSoTimeout(RUN_MS);
            send(OPEN, id, 0, ("shell:" + command + "\0").getBytes(UTF8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int remoteId = 0;
            for (; ; ) {
                Msg m = read();
                // Frames for other streams are ignored; arg1 of the device's replies carries our
                // local id.
                if (m.arg1 != id) continue;
                if (m.cmd == OKAY) {
                    // The device's OKAY carries its own stream id in arg0; it is kept to address
                    // the acknowledgements and the final CLSE.
                    remoteId = m.arg0; // the device's id for this stream
                } else if (m.cmd == WRTE) {
                    out.write(m.data);
                    // Every WRTE must be acknowledged with OKAY, or adbd stops sending further
                    // data on this stream.
                    send(OKAY, id, m.arg0, null);
                } else if (m.cmd == CLSE) {
                    // Answer the device's close when the stream was accepted.
                    if (remoteId != 0) send(CLSE, id, remoteId, null);
                    return out.toString("UTF-8");
                }
            }
        }

        private void send(int cmd, int a0, int a1, byte[] data) throws IOException {
            int len = data == null ? 0 : data.length, sum = 0;
            // The checksum is the unsigned sum of the payload bytes; int overflow cannot occur
            // under the sizes used here.
            for (int i = 0; i < len; i++) sum += data[i] & 0xff;
            ByteBuffer h = ByteBuffer.allocate(len + 24).order(ByteOrder.LITTLE_ENDIAN);
            // Magic is the bitwise complement of the command, as the frame format requires.
            h.putInt(cmd).putInt(a0).putInt(a1).putInt(len).putInt(sum).putInt(~cmd);
            if (len > 0) h.put(data);
            out.write(h.array());
            out.flush();
        }

        private Msg read() throws IOException {
            byte[] h = new byte[24];
            in.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            Msg m = new Msg();
            m.cmd = b.getInt();
            m.arg0 = b.getInt();
            m.arg1 = b.getInt();
            int len = b.getInt();
            // The declared length is capped at 1 MiB before allocating, so a corrupt header cannot
            // trigger a huge or negative array.
            if (len < 0 || len > (1 << 20)) throw new IOException("bad length " + len);
            m.data = new byte[len];
            in.readFully(m.data);
            return m;
        }

        @Override
        public void close() {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private static final class Msg {
        int cmd, arg0, arg1;
        byte[] data;
    }
}
