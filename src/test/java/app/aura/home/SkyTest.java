package app.aura.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyTest {

    // London, 2025-02-12 22:00 UTC: the night of a full moon, with Jupiter up.
    private static final long AT = 1739397600000L;

    @Test public void drawsTheMoonPlanetsAndStarsWhereTheyStand() {
        Sun.place(51.5, -0.1);
        List<String> up = new ArrayList<>();
        Bitmap b = Sky.chart(RuntimeEnvironment.getApplication(), 960, 540, AT, up);
        assertEquals("The Moon", up.get(0));
        assertTrue(up.contains("Jupiter"));
        // Altitude and azimuth as the almanac gives them for that place and time: Sirius low in
        // the south-southwest, Betelgeuse higher and further west.
        assertEquals(0xFFE8F0FF, pixel(b, 21.0, 191.8));
        assertEquals(0xFFE8F0FF, pixel(b, 41.7, 212.6));
    }

    /** The chart's pixel at an altitude and azimuth: zenith in the middle, horizon 0.45 of the height out, north up, east left. */
    private static int pixel(Bitmap b, double alt, double az) {
        double r = (90 - alt) / 90 * b.getHeight() * 0.45, a = Math.toRadians(az);
        return b.getPixel((int) Math.round(b.getWidth() / 2.0 - r * Math.sin(a)),
                (int) Math.round(b.getHeight() / 2.0 - r * Math.cos(a)));
    }
}
