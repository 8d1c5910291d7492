package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the web services the app calls over HTTPS: Open-Meteo (forecast and
 * geocoding), GeoJS (place from the connection), the Art Institute of Chicago (search and
 * IIIF images), Wikimedia Commons (file info, picture of the day, the files), Cloudflare's
 * speed test and GitHub releases. One server on 127.0.0.1:443 answers for all of those
 * names (stubs/hosts sends them here, stubs/stubs.p12 holds the certificate), tells them
 * apart by the Host header, and computes each answer from the request and the small data
 * files beside it: places.txt, works.txt, commons.txt, release.txt.
 */
public final class Web {

    private Web() {}

    /** Data files, the key store and hosts live here; Maven runs tests in the project root. */
    static final Path DIR = Path.of("stubs");
    private static final char[] PASS = "stubs".toCharArray();
    private static boolean started;

    /** Starts the server once; a copy from another class loader already holding the port counts as running. */
    public static synchronized void start() {
        if (started) return;
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls()));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-web");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", Web::handle);
            s.start();
        } catch (BindException running) {
            // another class loader's copy already answers on 443
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    /** TLS with the one certificate that names every host; JDK's own provider, whatever the sandbox installs. Dot shares it. */
    static SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("stubs.p12"))) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS);
        SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    /** Routes by host and path; a bad parameter is a 400, an unknown path or file a 404. */
    private static void handle(HttpExchange x) throws IOException {
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getRawPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            Matcher m;
            switch (host + path) {
                case "api.open-meteo.com/v1/forecast": json(x, forecast(q)); return;
                case "geocoding-api.open-meteo.com/v1/search": json(x, geocode(q)); return;
                case "get.geojs.io/v1/ip/geo.json": json(x, geo(x.getRemoteAddress().getAddress().getHostAddress())); return;
                case "api.artic.edu/api/v1/artworks/search": json(x, artworks(q)); return;
                case "commons.wikimedia.org/w/api.php": json(x, commons(q)); return;
                case "speed.cloudflare.com/__down": down(x, Long.parseLong(q.getOrDefault("bytes", "0"))); return;
                case "speed.cloudflare.com/__up": up(x); return;
                default:
            }
            if (host.equals("www.artic.edu") && (m = Pattern.compile("/iiif/2/([^/]+)/full/([^/]+)/0/default\\.jpg").matcher(path)).matches())
                iiif(x, m.group(1), m.group(2));
            else if (host.equals("commons.wikimedia.org") && path.startsWith("/wiki/Special:FilePath/"))
                file(x, dec(path.substring(23)).replace('_', ' '), q.get("width"));
            else if (host.equals("api.github.com") && (m = Pattern.compile("/repos/([^/]+)/([^/]+)/releases/latest").matcher(path)).matches())
                json(x, release(m.group(1), m.group(2)));
            else if (host.equals("github.com") && (m = Pattern.compile("/[^/]+/[^/]+/releases/download/([^/]+)/([^/]+)").matcher(path)).matches())
                asset(x, m.group(1), m.group(2));
            else send(x, 404, "text/plain", ("Not found: " + host + path).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(x, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    // ---------------------------------------------------------------- Open-Meteo and GeoJS

    private static final Map<String, String> UNITS = Map.of("temperature_2m", "°C", "weather_code", "wmo code",
            "is_day", "", "wind_speed_10m", "km/h", "wind_direction_10m", "°");
    private static final int[] CODES = {0, 0, 1, 2, 3, 3, 45, 51, 61, 63, 80, 95};

    /** Current conditions at each comma-separated coordinate: one object for one place, an array for several, as the real API. */
    private static Object forecast(Map<String, String> q) {
        String[] lats = q.get("latitude").split(","), lons = q.get("longitude").split(",");
        if (lats.length != lons.length) throw new IllegalArgumentException("Parameter 'latitude' and 'longitude' must have the same number of elements");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < lats.length; i++) {
            double lat = Double.parseDouble(lats[i]), lon = Double.parseDouble(lons[i]);
            // timezone=auto takes the zone of the nearest known place; otherwise GMT.
            ZoneId zone = "auto".equals(q.get("timezone")) ? ZoneId.of(nearest(lat, lon)[7]) : ZoneOffset.UTC;
            ZonedDateTime now = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES);
            now = now.minusMinutes(now.getMinute() % 15);
            Map<String, Object> units = obj("time", "iso8601", "interval", "seconds");
            Map<String, Object> cur = obj("time", now.toLocalDateTime().toString(), "interval", 900);
            for (String v : q.getOrDefault("current", "").split(",")) {
                if (!UNITS.containsKey(v)) throw new IllegalArgumentException("Cannot initialize SurfaceVariable from invalid String value " + v);
                units.put(v, UNITS.get(v));
                cur.put(v, current(v, lat, lon, now));
            }
            out.add(obj("latitude", lat, "longitude", lon, "generationtime_ms", 0.1,
                    "utc_offset_seconds", now.getOffset().getTotalSeconds(),
                    "timezone", zone == ZoneOffset.UTC ? "GMT" : zone.getId(), "timezone_abbreviation",
                    zone == ZoneOffset.UTC ? "GMT" : DateTimeFormatter.ofPattern("zzz", Locale.ROOT).format(now),
                    "current_units", units, "current", cur));
        }
        return out.size() == 1 ? out.get(0) : out;
    }

    /** One variable from a simple climate: warm toward the equator and in the afternoon, seasons by hemisphere, winds by latitude band. */
    private static Object current(String v, double lat, double lon, ZonedDateTime t) {
        ZonedDateTime utc = t.withZoneSameInstant(ZoneOffset.UTC);
        long hour = utc.toEpochSecond() / 3600;
        double solar = utc.getHour() + utc.getMinute() / 60.0 + lon / 15, phi = Math.toRadians(lat);
        int day = utc.getDayOfYear();
        double temp = 28 * Math.pow(Math.cos(phi), 2)
                - 0.18 * lat * Math.cos(2 * Math.PI * (day - 15) / 365.25)
                + 4 * Math.cos(2 * Math.PI * (solar - 15) / 24);
        double band = Math.abs(lat) < 30 ? (lat >= 0 ? 45 : 135) : Math.abs(lat) < 60 ? 270 : 90;
        switch (v) {
            case "temperature_2m":
                return Math.round(temp * 10) / 10.0;
            case "is_day": {
                double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (day + 10) / 365.25));
                double sinEl = Math.sin(phi) * Math.sin(decl)
                        + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solar - 12)));
                return sinEl > 0 ? 1 : 0;
            }
            case "weather_code": {
                // The same for a degree square over three hours; rain turns to snow below freezing.
                int c = CODES[new Random(Objects.hash(Math.round(lat), Math.round(lon), hour / 3)).nextInt(CODES.length)];
                return temp < 0 && c >= 51 && c <= 82 ? 73 : c;
            }
            case "wind_speed_10m":
                return Math.round((6 + 12 * (1 + Math.sin(Math.toRadians(lat * 6 - lon * 2 + hour * 10)))
                        + (band == 270 ? 8 : 0)) * 10) / 10.0;
            default: // wind_direction_10m: where it blows from, swinging along a wave that moves with the hour
                return (int) Math.round((band + 50 * Math.sin(Math.toRadians(lon * 4 + lat * 3 + hour * 15)) + 360) % 360);
        }
    }

    /** Places whose name starts with the one asked (case and accents aside), most populous first. */
    private static Map<String, Object> geocode(Map<String, String> q) {
        String name = fold(q.getOrDefault("name", "").trim());
        List<String[]> hits = new ArrayList<>();
        for (String[] p : rows("places.txt")) if (name.length() >= 2 && fold(p[0]).startsWith(name)) hits.add(p);
        hits.sort((a, b) -> Long.compare(Long.parseLong(b[8]), Long.parseLong(a[8])));
        List<Object> results = new ArrayList<>();
        for (String[] p : hits.subList(0, Math.min(hits.size(), Integer.parseInt(q.getOrDefault("count", "10")))))
            results.add(obj("id", Math.abs(Objects.hash(p[0], p[4])), "name", p[0],
                    "latitude", Double.parseDouble(p[4]), "longitude", Double.parseDouble(p[5]),
                    "elevation", Double.parseDouble(p[6]), "country_code", p[3], "timezone", p[7],
                    "population", Long.parseLong(p[8]), "country", p[2], "admin1", p[1]));
        Map<String, Object> out = obj("generationtime_ms", 0.2);
        // Like the real API, no match means no "results" key at all.
        if (!results.isEmpty()) out.put("results", results);
        return out;
    }

    /** The place of a connection: the client's address picks one of the known places. */
    private static Map<String, Object> geo(String ip) {
        List<String[]> places = rows("places.txt");
        String[] p = places.get(Math.floorMod(ip.hashCode(), places.size()));
        return obj("ip", ip, "city", p[0], "region", p[1], "country", p[2], "country_code", p[3],
                "latitude", p[4], "longitude", p[5], "timezone", p[7], "accuracy", 20);
    }

    /** The known place closest to a coordinate. */
    private static String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestD = Double.MAX_VALUE;
        for (String[] p : rows("places.txt")) {
            double dLat = Double.parseDouble(p[4]) - lat;
            double dLon = (Double.parseDouble(p[5]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < bestD) { bestD = dLat * dLat + dLon * dLon; best = p; }
        }
        return best;
    }

    // ---------------------------------------------------------------- Art Institute

    /** Works whose title, artist or origin hold every word of q, public domain only when asked, cut to limit and to the fields named. */
    private static Map<String, Object> artworks(Map<String, String> q) {
        String[] words = fold(q.getOrDefault("q", "")).split("\\s+");
        boolean pd = "true".equals(q.get("query[term][is_public_domain]"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        List<Object> data = new ArrayList<>();
        int total = 0;
        for (String[] w : rows("works.txt")) {
            String text = fold(w[2] + " " + w[3] + " " + w[4] + " " + w[7]);
            if (!Arrays.stream(words).allMatch(text::contains) || pd && !w[9].equals("true")) continue;
            total++;
            if (data.size() >= limit) continue;
            Map<String, Object> rec = obj("_score", 100.0 - total, "id", Integer.parseInt(w[0]), "title", w[2],
                    "image_id", w[1], "artist_title", w[3].isEmpty() ? null : w[3],
                    "artist_display", w[4].replace("\\n", "\n"), "date_display", w[5], "medium_display", w[6],
                    "place_of_origin", w[7], "artwork_type_title", w[8], "is_public_domain", w[9].equals("true"));
            if (q.containsKey("fields")) rec.keySet().retainAll(List.of(("_score," + q.get("fields")).split(",")));
            data.add(rec);
        }
        return obj("preference", null,
                "pagination", obj("total", total, "limit", limit, "offset", 0,
                        "total_pages", (total + limit - 1) / limit, "current_page", 1),
                "data", data,
                "config", obj("iiif_url", "https://www.artic.edu/iiif/2", "website_url", "http://www.artic.edu"));
    }

    /** A work's image at the IIIF size asked ("843," is 843 wide, height kept in proportion; "full" is its own size). */
    private static void iiif(HttpExchange x, String id, String size) throws IOException {
        for (String[] w : rows("works.txt")) {
            if (!w[1].equals(id)) continue;
            int fw = Integer.parseInt(w[10]), fh = Integer.parseInt(w[11]);
            int width = size.matches("\\d+,") ? Integer.parseInt(size.substring(0, size.length() - 1)) : fw;
            send(x, 200, "image/jpeg", picture(id, width, Math.max(1, width * fh / fw), "jpg"));
            return;
        }
        send(x, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- Wikimedia Commons

    /**
     * action=query over titles: File:… pages from commons.txt, or with generator=images the file
     * on Template:Potd/YYYY-MM-DD, that day's picture; imageinfo by iiprop (url with a thumbnail
     * for iiurlwidth, size, extmetadata).
     */
    private static Map<String, Object> commons(Map<String, String> q) {
        if (!"query".equals(q.get("action"))) throw new IllegalArgumentException("Unrecognized value for parameter \"action\"");
        List<String> props = List.of(q.getOrDefault("prop", "").split("\\|"));
        // Pages are keyed by id, missing ones by -1, -2, …
        Map<String, Object> pages = new LinkedHashMap<>();
        for (String t : q.getOrDefault("titles", "").split("\\|")) {
            String title = t.replace('_', ' ');
            if (title.startsWith("Template:Potd/") && "images".equals(q.get("generator")))
                title = "File:" + potd(LocalDate.parse(title.substring(14)));
            Map<String, Object> p = page(title, q, props);
            pages.put(String.valueOf(p.getOrDefault("pageid", -1 - pages.size())), p);
        }
        return obj("batchcomplete", "", "query", obj("pages", pages));
    }

    /** One File: page with its imageinfo, or a missing page when commons.txt has no such file. */
    private static Map<String, Object> page(String title, Map<String, String> q, List<String> props) {
        String[] f = find(title.replaceFirst("^File:", ""));
        if (f == null) return obj("ns", 6, "title", title, "missing", "");
        Map<String, Object> p = obj("pageid", Math.abs(f[0].hashCode() % 1_000_000), "ns", 6, "title", title, "imagerepository", "local");
        if (!props.contains("imageinfo")) return p;
        List<String> ii = List.of(q.getOrDefault("iiprop", "timestamp|user").split("\\|"));
        int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
        String enc = URLEncoder.encode(f[0].replace(' ', '_'), StandardCharsets.UTF_8);
        Map<String, Object> info = new LinkedHashMap<>();
        if (ii.contains("size")) {
            info.put("size", f[3].equals("-") ? (long) bytes(f, w).length : Long.parseLong(f[3]));
            info.put("width", w);
            info.put("height", h);
        }
        if (ii.contains("url")) {
            if (q.containsKey("iiurlwidth")) {
                // Like MediaWiki, a thumbnail is never wider than the file.
                int tw = Math.min(w, Integer.parseInt(q.get("iiurlwidth")));
                info.put("thumburl", "https://commons.wikimedia.org/wiki/Special:FilePath/" + enc + "?width=" + tw);
                info.put("thumbwidth", tw);
                info.put("thumbheight", Math.round((float) h * tw / w));
            }
            info.put("url", "https://commons.wikimedia.org/wiki/Special:FilePath/" + enc);
            info.put("descriptionurl", "https://commons.wikimedia.org/wiki/File:" + enc);
        }
        if (ii.contains("extmetadata"))
            info.put("extmetadata", obj("ObjectName", meta(f[0].replaceFirst("\\.[^.]+$", "")),
                    "ImageDescription", meta(f[6]), "Artist", meta(f[5]), "LicenseShortName", meta(f[4])));
        p.put("imageinfo", List.of(info));
        return p;
    }

    /** An extmetadata entry as the API nests it. */
    private static Map<String, Object> meta(String value) {
        return obj("value", value, "source", "commons-desc-page");
    }

    /** The picture of a day: the pictures of commons.txt taken in turn, one per day. */
    private static String potd(LocalDate day) {
        List<String> pics = new ArrayList<>();
        for (String[] f : rows("commons.txt")) if (!f[0].endsWith(".webm")) pics.add(f[0]);
        return pics.get((int) Math.floorMod(day.toEpochDay(), (long) pics.size()));
    }

    /** A file's bytes, a picture scaled down to ?width= when given. */
    private static void file(HttpExchange x, String name, String width) throws IOException {
        String[] f = find(name);
        if (f == null) { send(x, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8)); return; }
        int w = Integer.parseInt(f[1]);
        send(x, 200, mime(f[0]), bytes(f, width == null ? w : Math.min(w, Integer.parseInt(width))));
    }

    /** A clip's WebM padded to its stated size, or a picture drawn at the width asked. */
    private static byte[] bytes(String[] f, int width) {
        int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
        if (f[0].endsWith(".webm")) return webm(f[0], w, h, Integer.parseInt(f[3]));
        return picture(f[0], width, Math.max(1, width * h / w), f[0].endsWith(".png") ? "png" : "jpg");
    }

    private static String[] find(String name) {
        for (String[] f : rows("commons.txt")) if (f[0].equals(name)) return f;
        return null;
    }

    private static String mime(String name) {
        return name.endsWith(".webm") ? "video/webm" : name.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    /**
     * A WebM of exactly {@code size} bytes: EBML header, segment info and one VP9 track of the
     * clip's size, the rest a Void element. A real container, though with no frames to play.
     */
    private static byte[] webm(String title, int w, int h, int size) {
        byte[] head = ebml(0x1A45DFA3, ebml(0x4282, "webm".getBytes(StandardCharsets.US_ASCII)),
                ebml(0x4287, new byte[]{4}), ebml(0x4285, new byte[]{2}));
        byte[] info = ebml(0x1549A966, ebml(0x2AD7B1, new byte[]{0x0F, 0x42, 0x40}), ebml(0x7BA9, title.getBytes(StandardCharsets.UTF_8)));
        byte[] tracks = ebml(0x1654AE6B, ebml(0xAE, ebml(0xD7, new byte[]{1}), ebml(0x83, new byte[]{1}),
                ebml(0x86, "V_VP9".getBytes(StandardCharsets.US_ASCII)),
                ebml(0xE0, ebml(0xB0, new byte[]{(byte) (w >> 8), (byte) w}), ebml(0xBA, new byte[]{(byte) (h >> 8), (byte) h}))));
        // Segment id and size take 12 bytes, the Void element's own id and size 9.
        byte[] pad = ebml(0xEC, new byte[size - head.length - 12 - info.length - tracks.length - 9]);
        return cat(head, ebml(0x18538067, info, tracks, pad));
    }

    /** One EBML element: its id, an 8-byte size, then the children laid end to end. */
    private static byte[] ebml(int id, byte[]... children) {
        byte[] body = cat(children);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int s = 24; s >= 0; s -= 8) if ((id >>> s) != 0) b.write(id >>> s);
        b.write(1);
        for (int s = 48; s >= 0; s -= 8) b.write((int) ((long) body.length >>> s));
        b.writeBytes(body);
        return b.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    /** A landscape drawn from a seed (sky, sun, three hills), so every name gives its own decodable image. */
    static byte[] picture(String seed, int w, int h, String format) {
        Random r = new Random(seed.hashCode());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = r.nextFloat();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.5f, 0.9f), 0, h, Color.getHSBColor(hue + 0.1f, 0.3f, 1f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(0.12f, 0.4f, 1f));
        int sun = h / 5;
        g.fillOval((int) (r.nextFloat() * (w - sun)), h / 6, sun, sun);
        for (int i = 0; i < 3; i++) {
            g.setColor(Color.getHSBColor(hue + 0.3f + 0.1f * i, 0.5f, 0.6f - 0.15f * i));
            int top = h / 2 + i * h / 8;
            g.fillOval((int) (r.nextFloat() * w) - w, top, 2 * w, h);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- Cloudflare speed test

    /** Exactly the number of bytes asked for; a client that hangs up early just ends it. */
    private static void down(HttpExchange x, long n) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, n == 0 ? -1 : n);
        byte[] buf = new byte[1 << 16];
        Arrays.fill(buf, (byte) 0x5A);
        try (OutputStream o = x.getResponseBody()) {
            for (long left = n; left > 0; left -= buf.length) o.write(buf, 0, (int) Math.min(buf.length, left));
        } catch (IOException gone) {
            // the phase ended mid-body
        }
    }

    /** Counts the bytes uploaded and answers with the count. */
    private static void up(HttpExchange x) throws IOException {
        long n = 0;
        byte[] buf = new byte[1 << 16];
        try (InputStream in = x.getRequestBody()) {
            for (int k; (k = in.read(buf)) > 0; ) n += k;
        } catch (IOException cut) {
            return; // the client stopped at its deadline: nobody to answer
        }
        json(x, obj("received", n));
    }

    // ---------------------------------------------------------------- GitHub releases

    /** The latest release of release.txt (line 1 version, line 2 APK name, then the notes), its APK served by asset. */
    private static Map<String, Object> release(String owner, String repo) {
        List<String> r = lines("release.txt");
        String tag = "v" + r.get(0), base = "https://github.com/" + owner + "/" + repo;
        return obj("html_url", base + "/releases/tag/" + tag, "tag_name", tag, "name", r.get(0),
                "draft", false, "prerelease", false, "body", String.join("\n", r.subList(2, r.size())),
                "assets", List.of(obj("name", r.get(1), "content_type", "application/vnd.android.package-archive",
                        "size", apk(r).length, "browser_download_url", base + "/releases/download/" + tag + "/" + r.get(1))));
    }

    /** The release's APK, only under its own tag and name. */
    private static void asset(HttpExchange x, String tag, String name) throws IOException {
        List<String> r = lines("release.txt");
        if (tag.equals("v" + r.get(0)) && name.equals(r.get(1))) send(x, 200, "application/vnd.android.package-archive", apk(r));
        else send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    /** A zip (an APK's container) holding the release's version and notes; fixed times keep its size and bytes stable. */
    private static byte[] apk(List<String> r) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            ZipEntry e = new ZipEntry("assets/release.txt");
            e.setTime(LocalDate.of(2020, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            z.putNextEntry(e);
            z.write(String.join("\n", r).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    /** A data file's lines, with no change. */
    private static List<String> lines(String file) {
        try {
            return Files.readAllLines(DIR.resolve(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A data file's rows split on '|', blank and '#' lines skipped; read on every request so an edit shows at once. */
    static List<String[]> rows(String file) {
        List<String[]> out = new ArrayList<>();
        for (String l : lines(file)) if (!l.isBlank() && !l.startsWith("#")) out.add(l.split("\\|", -1));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            m.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Lower case without accents, so "Cezanne" finds "Cézanne". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON of maps, lists, strings, numbers, booleans and null. */
    private static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(json(e));
            return b.append(']').toString();
        }
        if (o instanceof String)
            return '"' + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
        return String.valueOf(o);
    }

    private static void json(HttpExchange x, Object o) throws IOException {
        send(x, 200, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
