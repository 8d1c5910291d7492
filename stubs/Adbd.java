package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Stands for the TV's own adb daemon (adbd) on 127.0.0.1:5555, reached by the app's Adb class.
 *
 * It speaks the adb transport: CNXN, then AUTH with a token the host signs; a key it does not
 * know gets a second token, and a public key offered after that is trusted, as if the user chose
 * Always allow. With the system property ro.adb.secure set to 0, as on a TV whose adb security
 * is off, a connection goes online at once, without AUTH. Then each OPEN "shell:CMD" answers
 * with what the device's shell prints for CMD (grants, app-ops, home activity, device admin,
 * notification listener, compiling, force-stops, settings), its complaint included when the
 * arguments are wrong; commands() keeps them all.
 */
public final class Adbd {

    private Adbd() {
    }

    /** adbd's network port. */
    private static final int PORT = 5555;

    // Frame commands, AUTH kinds and limits as adbd has them.
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int VERSION = 0x01000001, MAX_DATA = 1 << 20;
    private static final int TOKEN = 1, SIGNATURE = 2, PUBLIC_KEY = 3;
    private static final byte[] BANNER = "device::features=cmd\0".getBytes(StandardCharsets.UTF_8);

    // DigestInfo prefix of a SHA-1 PKCS#1 v1.5 signature: the token stands in for the digest.
    private static final byte[] SHA1_INFO = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    // Permissions pm grant can change: runtime or development ones among those the app asks for.
    private static final List<String> CHANGEABLE = List.of(
        "android.permission.WRITE_SECURE_SETTINGS", "android.permission.DUMP",
        "android.permission.PACKAGE_USAGE_STATS", "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.READ_TV_LISTINGS");

    // The modes appops set takes.
    private static final List<String> MODES = List.of("allow", "ignore", "deny", "default", "foreground");

    // The listening socket; the keys the user allowed; every shell command.
    private static ServerSocket server;
    private static final List<PublicKey> TRUSTED = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<>());

    /** Listens on the port once; a port already taken by another class loader's copy counts as running. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (BindException taken) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        daemon(() -> {
            try {
                for (; ; ) {
                    Socket s = server.accept();
                    daemon(() -> serve(s), "adbd-link");
                }
            } catch (IOException ignored) {
            }
        }, "adbd");
    }

    /** The shell commands run so far, in order. */
    public static List<String> commands() {
        synchronized (COMMANDS) {
            return new ArrayList<>(COMMANDS);
        }
    }

    /** Runs r on a daemon thread, so the stand-in never keeps a test JVM alive. */
    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- transport ---------------------------------------------------------------------

    /** One host connection: the handshake, then shell streams until the host hangs up. */
    private static void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            SecureRandom random = new SecureRandom();
            byte[] token = null;
            boolean online = false;
            int nextId = 1;
            for (; ; ) {
                int[] h = new int[3];
                byte[] data = read(in, h);
                if (h[0] == CNXN && "0".equals(System.getProperty("ro.adb.secure"))) {
                    // A TV whose adb security is off lets every host in without asking.
                    online = true;
                    send(out, CNXN, VERSION, MAX_DATA, BANNER);
                } else if (h[0] == CNXN || h[0] == AUTH && h[1] == SIGNATURE && !online) {
                    // A fresh token for a new connection or for a signature that no trusted key makes.
                    if (h[0] == AUTH && verified(token, data)) {
                        online = true;
                        send(out, CNXN, VERSION, MAX_DATA, BANNER);
                        continue;
                    }
                    random.nextBytes(token = new byte[20]);
                    send(out, AUTH, TOKEN, 0, token);
                } else if (h[0] == AUTH && h[1] == PUBLIC_KEY && !online) {
                    // The user allows the key: it is kept, and this connection goes online.
                    TRUSTED.add(key(data));
                    online = true;
                    send(out, CNXN, VERSION, MAX_DATA, BANNER);
                } else if (h[0] == OPEN && online) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    if (!service.startsWith("shell:")) {
                        send(out, CLSE, 0, h[1], null);
                        continue;
                    }
                    // Accept the stream, write the shell's output, then close as the shell exits.
                    int id = nextId++;
                    send(out, OKAY, id, h[1], null);
                    byte[] text = shell(service.substring(6)).getBytes(StandardCharsets.UTF_8);
                    if (text.length > 0) send(out, WRTE, id, h[1], text);
                    send(out, CLSE, id, h[1], null);
                }
                // The host's OKAY and CLSE for finished streams need no answer.
            }
        } catch (IOException | RuntimeException gone) {
            // The host hung up or sent a broken frame: adbd drops the connection.
        }
    }

    /** Reads one frame into h (cmd, arg0, arg1); a wrong magic or checksum ends the connection. */
    private static byte[] read(DataInputStream in, int[] h) throws IOException {
        byte[] head = new byte[24];
        in.readFully(head);
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        h[0] = b.getInt();
        h[1] = b.getInt();
        h[2] = b.getInt();
        int len = b.getInt(), sum = b.getInt(), magic = b.getInt();
        if (magic != ~h[0] || len < 0 || len > MAX_DATA) throw new IOException("bad header");
        byte[] data = new byte[len];
        in.readFully(data);
        for (byte x : data) sum -= x & 0xff;
        if (sum != 0) throw new IOException("bad checksum");
        return data;
    }

    /** Writes one frame: the 24-byte little-endian header with checksum and magic, then the payload. */
    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws IOException {
        int len = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < len; i++) sum += data[i] & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(len).putInt(sum).putInt(~cmd);
        if (len > 0) b.put(data);
        out.write(b.array());
        out.flush();
    }

    /** Whether a trusted key's public operation turns the signature back into DigestInfo + token. */
    private static boolean verified(byte[] token, byte[] signature) {
        if (token == null) return false;
        byte[] want = new byte[SHA1_INFO.length + token.length];
        System.arraycopy(SHA1_INFO, 0, want, 0, SHA1_INFO.length);
        System.arraycopy(token, 0, want, SHA1_INFO.length, token.length);
        synchronized (TRUSTED) {
            for (PublicKey k : TRUSTED) {
                try {
                    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(Cipher.DECRYPT_MODE, k);
                    if (Arrays.equals(c.doFinal(signature), want)) return true;
                } catch (Exception notThisKey) {
                    // Another key's signature does not unpad: try the next key.
                }
            }
        }
        return false;
    }

    /** Decodes "BASE64 banner\0": the 524-byte mincrypt struct of a 2048-bit key, little-endian. */
    private static PublicKey key(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.UTF_8).replace("\0", "");
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.split(" ", 2)[0]))
            .order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() != 524 || b.getInt() != 64) throw new IOException("bad key");
        b.getInt(); // n0inv: adbd does not use it
        byte[] n = new byte[256];
        for (int i = 255; i >= 0; i--) n[i] = b.get();
        b.position(b.position() + 256); // rr: not used either
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(b.getInt())));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- shell -------------------------------------------------------------------------

    /** Runs one command line against the model and returns what the device's shell prints. */
    private static String shell(String line) {
        COMMANDS.add(line);
        List<String> a = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        // cmd reaches a service by name; pm is the script for cmd package.
        if (a.get(0).equals("cmd")) {
            a.remove(0);
            if (a.isEmpty() || !List.of("package", "notification", "appops", "settings").contains(a.get(0))) {
                return "cmd: Can't find service: " + (a.isEmpty() ? "" : a.get(0)) + "\n";
            }
        } else if (a.get(0).equals("pm")) {
            a.set(0, "package");
        } else if (!List.of("am", "dpm", "appops", "settings").contains(a.get(0))) {
            return "/system/bin/sh: " + a.get(0) + ": inaccessible or not found\n";
        }
        // --user N picks the one user there is.
        for (int i = a.indexOf("--user"); i >= 0; i = a.indexOf("--user")) a.subList(i, Math.min(i + 2, a.size())).clear();
        String sub = a.size() > 1 ? a.get(1) : "";
        try {
            return run(a.get(0) + " " + sub, a);
        } catch (IllegalArgumentException | SecurityException e) {
            // The device's shell-command runner prints a thrown exception this way.
            return "Exception occurred while executing '" + sub + "':\n" + e + "\n";
        }
    }

    /** One tool's subcommand; a is the tool, the subcommand, then its arguments. */
    private static String run(String what, List<String> a) {
        switch (what) {
            case "am force-stop":
                arg(a, 2);
                return "";
            case "package grant": {
                String pkg = arg(a, 2), perm = arg(a, 3);
                if (!CHANGEABLE.contains(perm)) {
                    throw new SecurityException("Permission " + perm + " requested by " + pkg
                        + " is not a changeable permission type");
                }
                return "";
            }
            case "package set-home-activity":
                // A component, or a package whose home activity is meant.
                arg(a, 2);
                return "Success\n";
            case "package compile": {
                // Options (-m FILTER, -f) come before the package.
                int i = 2;
                for (; arg(a, i).startsWith("-"); i++) if (a.get(i).equals("-m")) arg(a, ++i);
                return "Success\n";
            }
            case "notification allow_listener":
                if (!arg(a, 2).contains("/")) return "Invalid listener - must be a ComponentName\n";
                return "";
            case "appops set": {
                String mode = arg(a, 4);
                if (!MODES.contains(mode)) return "Error: Mode " + mode + " is not valid\n";
                return "";
            }
            case "dpm set-active-admin": {
                String c = arg(a, 2);
                if (!c.contains("/")) throw new IllegalArgumentException("Invalid component " + c);
                // The device prints the short form: the package is left out of the class name.
                String pkg = c.substring(0, c.indexOf('/')), cls = c.substring(c.indexOf('/') + 1);
                return "Success: Active admin set to component " + pkg + "/"
                    + (cls.startsWith(pkg + ".") ? cls.substring(pkg.length()) : cls) + "\n";
            }
            case "settings put":
                arg(a, 4);
                return "";
            default:
                return "Unknown command: " + (a.size() > 1 ? a.get(1) : "") + "\n";
        }
    }

    /** The i-th word, or the device's complaint that it is missing. */
    private static String arg(List<String> a, int i) {
        if (i < a.size()) return a.get(i);
        throw new IllegalArgumentException("Argument expected after \"" + a.get(i - 1) + "\"");
    }
}
