package app.aura.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

    // London, 2025-02-12 22:00 UTC: the night of a full moon, with Jupiter and Sirius up.
    private static final long AT = 1739397600000L;

    @Test public void drawsMoonPlanetsAndStarsWhereAstroPutsThem() {
        Context c = RuntimeEnvironment.getApplication();
        Sun.place(51.5, -0.1);
        List<String> up = new ArrayList<>();
        Bitmap b = Sky.chart(c, 960, 540, AT, up);
        assertEquals("The Moon", up.get(0));
        assertTrue(up.contains("Jupiter"));

        double jd = Astro.jd(AT), lst = Astro.lst(jd, -0.1);
        double[] eq = new double[4], hz = new double[2], m = Astro.precession(jd);
        Astro.moon(jd, eq);
        Astro.horizontal(eq[0], eq[1], lst, 51.5, hz);
        assertEquals(0xFFF4EEDC, pixel(b, Astro.moonFromGround(hz[0]), hz[1]));   // lit, full
        Astro.planet(Astro.JUPITER, jd, eq);
        Astro.toDate(eq[0], eq[1], m, eq);
        Astro.horizontal(eq[0], eq[1], lst, 51.5, hz);
        assertEquals(0xFFF2DCB4, pixel(b, hz[0], hz[1]));
        Astro.toDate(101.287, -16.716, m, eq);                                   // Sirius
        Astro.horizontal(eq[0], eq[1], lst, 51.5, hz);
        assertEquals(0xFFE8F0FF, pixel(b, hz[0], hz[1]));
    }

    @Test public void notAvailableWithoutAKnownPlace() {
        assertFalse(Sky.available(RuntimeEnvironment.getApplication()));
    }

    private static int pixel(Bitmap b, double alt, double az) {
        float[] xy = new float[2];
        Sky.place(alt, az, b.getWidth(), b.getHeight(), xy);
        return b.getPixel(Math.round(xy[0]), Math.round(xy[1]));
    }
}
