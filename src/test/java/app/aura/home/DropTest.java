package app.aura.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Files sent to Drop's address the way the phone's page sends them. */
@RunWith(RobolectricTestRunner.class)
public class DropTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private Drop drop;
    private String url;

    @Before public void start() {
        // Like a device, an undecodable file decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        drop = new Drop(c, new Drop.Listener() {
            @Override public void onProgress(String name, long got, long total, int i, int of) {
                heard.add("progress " + got + "/" + total);
            }
            @Override public void onAdded(JSONObject photo, int i, int of) { heard.add("added " + photo.optString("place")); }
            @Override public void onFailed(String name, String reason) { heard.add("failed " + reason); }
            @Override public void onChanged() { heard.add("changed"); }
            @Override public void onApk(String name) { heard.add("apk " + name); }
        });
        url = drop.start();
    }

    @After public void stop() {
        drop.stop();
    }

    @Test public void photoBecomesWallpaperAndCanBeRemoved() throws IOException {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        assertEquals(200, send("POST", "Lake at dawn.jpg", jpg.toByteArray()).getResponseCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("progress " + jpg.size() + "/" + jpg.size()));
        assertTrue(heard.contains("added Lake at dawn"));
        assertEquals("Lake at dawn", Mine.walls(c).get(0).place);

        // The phone's list shows it, and removing it there takes it off the TV.
        HttpURLConnection list = (HttpURLConnection) new URL(url + "/photos").openConnection();
        JSONArray photos;
        try (InputStream in = list.getInputStream()) {
            photos = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) { throw new IOException(e); }
        assertEquals(200, send("DELETE", "photos/" + photos.optJSONObject(0).optString("id"), null).getResponseCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("changed"));
        assertEquals(0, Mine.count(c));
    }

    @Test public void apkRaisesTheInstallQuestion() throws IOException {
        assertEquals(200, send("POST", "Game.apk", new byte[]{'P', 'K', 3, 4, 0, 0}).getResponseCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("apk Game.apk"));
    }

    @Test public void unsupportedFileIsRefusedWithItsReason() throws IOException {
        HttpURLConnection r = send("POST", "notes.txt", "shopping list".getBytes(StandardCharsets.UTF_8));
        assertEquals(415, r.getResponseCode());
        assertEquals("Not a photo the TV can read", new String(r.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("failed Not a photo the TV can read"));
        assertEquals(0, Mine.count(c));
    }

    @Test public void qrEncodesTheAddress() {
        Qr qr = Qr.encode(url);
        // A version's side is 17 + 4 per version; the finder's corner is dark, its ring light.
        assertEquals(0, (qr.size - 17) % 4);
        assertTrue(qr.at(0, 0) && !qr.at(1, 1) && qr.at(2, 2) && qr.at(qr.size - 1, 0));
    }

    private HttpURLConnection send(String method, String path, byte[] body) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url + "/"
                + URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/")).openConnection();
        h.setRequestMethod(method);
        if (body != null) {
            h.setDoOutput(true);
            h.setFixedLengthStreamingMode(body.length);
            try (OutputStream o = h.getOutputStream()) { o.write(body); }
        }
        return h;
    }
}
