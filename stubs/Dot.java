package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Stands in for the DNS-over-TLS filters of Block ads (Shield.FILTERS, and dns.google as a
 * host typed in by hand): one TLS server on 127.0.0.1:853 with the certificate of
 * stubs/stubs.p12. It tells the filters apart by the name the client asked for in TLS, and
 * answers each A query with 0.0.0.0 when dns.txt says that filter blocks the name's kind,
 * otherwise with an address derived from the name.
 */
public final class Dot {

    private Dot() {}

    private static boolean started;

    /** Starts the server once; a copy from another class loader already holding the port counts as running. */
    public static synchronized void start() {
        if (started) return;
        try {
            SSLServerSocket s = (SSLServerSocket) Web.tls().getServerSocketFactory()
                    .createServerSocket(853, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    try {
                        SSLSocket c = (SSLSocket) s.accept();
                        daemon(() -> serve(c));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        } catch (BindException running) {
            // another class loader's copy already answers on 853
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-dot");
        t.setDaemon(true);
        t.start();
    }

    /** One connection: length-prefixed queries in, length-prefixed answers out, until the client hangs up. */
    private static void serve(SSLSocket c) {
        try (c) {
            c.setTcpNoDelay(true);
            c.startHandshake();
            List<SNIServerName> sni = ((ExtendedSSLSession) c.getSession()).getRequestedServerNames();
            List<String> kinds = blocks(sni.isEmpty() ? "" : ((SNIHostName) sni.get(0)).getAsciiName());
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                byte[] a = answer(q, kinds);
                // Length and reply go out in one write, so no small segment waits on a delayed ack.
                out.write(Web.cat(new byte[]{(byte) (a.length >> 8), (byte) a.length}, a));
                out.flush();
            }
        } catch (IOException done) {
            // the client closed the connection
        }
    }

    /** The kinds of names a server blocks, from its "server" line in dns.txt; none for a server not listed. */
    private static List<String> blocks(String server) {
        for (String[] l : lines())
            if (l[0].equals("server") && l[1].equalsIgnoreCase(server)) return List.of(l).subList(2, l.length);
        return List.of();
    }

    /** The reply to one query: its id and question echoed, RD copied, RA set, and one A record when type A was asked. */
    private static byte[] answer(byte[] q, List<String> kinds) {
        StringBuilder name = new StringBuilder();
        int at = 12;
        for (int n; (n = q[at] & 0xFF) != 0; at += n + 1)
            name.append(name.length() > 0 ? "." : "").append(new String(q, at + 1, n, StandardCharsets.US_ASCII));
        boolean a = ((q[at + 1] & 0xFF) << 8 | (q[at + 2] & 0xFF)) == 1;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(q, 0, 2);
        r.writeBytes(new byte[]{(byte) (0x80 | q[2] & 0x01), (byte) 0x80, 0, 1, 0, (byte) (a ? 1 : 0), 0, 0, 0, 0});
        r.write(q, 12, at + 5 - 12);
        if (a) {
            // A pointer to the question's name, type A, class IN, five minutes to live, four bytes.
            r.writeBytes(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 1, 44, 0, 4});
            r.writeBytes(address(name.toString().toLowerCase(Locale.ROOT), kinds));
        }
        return r.toByteArray();
    }

    /** 0.0.0.0 for a name (or one under it) of a kind this server blocks; else 198.18.x.y from the name's hash. */
    private static byte[] address(String name, List<String> kinds) {
        for (String[] l : lines())
            if (l[0].equals("name") && kinds.contains(l[2]) && (name.equals(l[1]) || name.endsWith("." + l[1])))
                return new byte[4];
        int h = name.hashCode();
        return new byte[]{(byte) 198, (byte) (18 + (h >>> 16 & 1)), (byte) (h >>> 8), (byte) (h | 1)};
    }

    /** dns.txt split into words, comments and blank lines left out. */
    private static List<String[]> lines() {
        List<String[]> out = new ArrayList<>();
        for (String[] row : Web.rows("dns.txt")) out.add(row[0].trim().split("\\s+"));
        return out;
    }
}
