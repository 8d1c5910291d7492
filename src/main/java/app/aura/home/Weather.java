package app.aura.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather from Open-Meteo, cached in preferences. The card is simply
 * omitted whenever there's no value.
 *
 * The place comes from an IP geolocation unless it was set manually. Either
 * way, the cached coordinates also feed Sun.
 */
final class Weather {

    private Weather() {}

    private static final long PLACE_MS = 24 * 60 * 60_000L;      // city → daily
    private static final long WEATHER_MS = 50 * 60_000L;         // current → every 50 minutes
    private static final String UA = "AuraTV/6 (open-source Android TV home screen)";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("aura", Context.MODE_PRIVATE);
    }

    /** Cached conditions the card draws from — null until a fetch has succeeded. */
    static Now now(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.contains("wx_temp")) return null;
        return new Now(p.getInt("wx_temp", 0), p.getInt("wx_code", 0),
                p.getBoolean("wx_day", true), p.getString("wx_city", ""));
    }

    /** Feed cached coordinates to Sun. */
    static void placeSun(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (p.contains("geo_lat"))
            Sun.place(p.getFloat("geo_lat", 0), p.getFloat("geo_lon", 0));
    }

    /** Blocking — run off the main thread. True when the cache actually moved. */
    static boolean refresh(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long t = System.currentTimeMillis();
        boolean changed = false;
        try {
            // Coordinates: a manual pin wins and never expires; else refresh daily.
            if (!p.getBoolean("geo_manual", false) && t - p.getLong("geo_at", 0) > PLACE_MS) {
                // If this throws, the weather fetch goes on with the cached coordinates.
                JSONObject geo = new JSONObject(get("https://get.geojs.io/v1/ip/geo.json"));
                p.edit().putFloat("geo_lat", (float) geo.optDouble("latitude"))
                        .putFloat("geo_lon", (float) geo.optDouble("longitude"))
                        .putString("wx_city", geo.optString("city"))
                        .putLong("geo_at", t).apply();
                changed = true;
                // New coordinates are pushed to Sun right away instead of waiting for the next
                // placeSun call.
                placeSun(ctx);
            }
        } catch (IOException | JSONException | RuntimeException ignored) {
            // A failed place lookup keeps the cached place; without one the fetch below is skipped.
        }
        try {
            // With no coordinates there is nothing to query. A fetch within 50 minutes of the last
            // one is also skipped, though the place may still have changed.
            if (!p.contains("geo_lat") || t - p.getLong("wx_at", 0) <= WEATHER_MS)
                return changed;
            double lat = p.getFloat("geo_lat", 0), lon = p.getFloat("geo_lon", 0);
            // Locale.ROOT keeps the decimal point a dot, so the URL stays valid in comma locales.
            // 52.52 is formatted as "52.5200".
            String q = String.format(Locale.ROOT,
                    "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                    + "&current=temperature_2m,weather_code,is_day&timezone=auto", lat, lon);
            JSONObject cur = new JSONObject(get(q)).getJSONObject("current");
            // Rounded to whole degrees; 21.5 becomes 22 and -0.4 becomes 0.
            p.edit().putInt("wx_temp", (int) Math.round(cur.getDouble("temperature_2m")))
                    .putInt("wx_code", cur.getInt("weather_code"))
                    .putBoolean("wx_day", cur.optInt("is_day", 1) == 1)
                    .putLong("wx_at", t).apply();
            // wx_at is written only on success, so a failed fetch is retried on the next call.
            return true;
        } catch (IOException | JSONException | RuntimeException ignored) {
            // A failed weather fetch still reports a place change made earlier in this call.
            return changed;
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        try {
            // Any non-200 status becomes an IOException, which refresh treats like a network
            // failure.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads until read() returns -1, then decodes the whole body at once so multi-byte
                // characters aren't split across buffers.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs even on error, so the connection is released on every path.
            c.disconnect();
        }
    }

    static final class Now {
        final int temp, code;
        final boolean day;
        final String city;

        Now(int temp, int code, boolean day, String city) {
            this.temp = temp; this.code = code; this.day = day; this.city = city;
        }

        /** WMO weather code → a word the card shows. */
        String condition() {
            // The checks run in order, so each "<=" bound only covers codes left over by earlier
            // checks. For example, 61 gives "Light rain" and 63 gives "Rain".
            if (code == 0) return day ? "Sunny" : "Clear";
            if (code <= 2) return "Partly cloudy";
            if (code == 3) return "Cloudy";
            if (code == 45 || code == 48) return "Fog";
            if (code <= 57) return "Drizzle";
            if (code <= 67) return code <= 61 ? "Light rain" : "Rain";
            if (code <= 77) return "Snow";
            if (code <= 82) return "Showers";
            if (code <= 86) return "Snow showers";
            return "Thunderstorm";
        }

        /** Drawable for the condition glyph. */
        int icon() {
            if (code == 0) return day ? R.drawable.ic_w_sun : R.drawable.ic_moon;
            if (code <= 2) return day ? R.drawable.ic_w_partly : R.drawable.ic_w_cloud;
            if (code == 3) return R.drawable.ic_w_cloud;
            if (code == 45 || code == 48) return R.drawable.ic_w_fog;
            if (code <= 67 || (code >= 80 && code <= 82)) return R.drawable.ic_w_rain;
            if (code <= 77 || code <= 86) return R.drawable.ic_w_snow;
            return R.drawable.ic_w_storm;
        }
    }
}
