package app.aura.home;

import java.util.TimeZone;

/**
 * The sun's position, computed from the time and the current coordinates alone.
 *
 * No network, nor any service to consult.
 */
final class Sun {

    enum Phase { NIGHT, DAWN, DAY, GOLDEN }

    /**
     * Defaults from the time zone: longitude from its raw offset, or a fixed point for the
     * Asia/Kolkata zones. Replaced by {@link #place(double, double)}.
     */
    private static volatile double LAT, LON;
    static {
        TimeZone tz = TimeZone.getDefault();
        // Each hour of raw offset is 15 degrees of longitude; for example UTC+2 gives 30 degrees
        // east. Daylight saving is not included in the raw offset.
        double lon = tz.getRawOffset() / 3_600_000.0 * 15;
        String id = tz.getID();
        if (id.equals("Asia/Kolkata") || id.equals("Asia/Calcutta")) {
            LAT = 22.6;
            LON = 79.0;
        } else {
            LAT = 25;
            LON = lon;
        }
    }

    /** A real location fix replaces the time-zone guess; (0, 0) is ignored. */
    static void place(double lat, double lon) {
        // (0, 0) is treated as no fix, so an empty location keeps the previous estimate.
        if (lat == 0 && lon == 0) return;
        LAT = lat;
        LON = lon;
    }

    static double lat() { return LAT; }
    static double lon() { return LON; }

    /** The sun's altitude in degrees at the given epoch milliseconds. */
    static double elevation(long ms) {
        // Days since the J2000 epoch: epoch milliseconds to a Julian date, minus the Julian date
        // of J2000.
        double d = ms / 86_400_000.0 + 2440587.5 - 2451545.0;
        double g = Math.toRadians(norm(357.528 + 0.9856003 * d));
        double q = norm(280.460 + 0.9856474 * d);
        double L = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.0000004 * d);

        double ra = Math.atan2(Math.cos(e) * Math.sin(L), Math.cos(L));
        double dec = Math.asin(Math.sin(e) * Math.sin(L));
        // Sidereal time in hours; for negative d the remainder can be negative, but the cosine of
        // the hour angle is unaffected.
        double gmst = (18.697374558 + 24.06570982441908 * d) % 24;
        double hour = Math.toRadians(gmst * 15 + LON) - ra;

        double phi = Math.toRadians(LAT);
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(dec)
                + Math.cos(phi) * Math.cos(dec) * Math.cos(hour)));
    }

    /** Night below -6°, day above 8°; in between, dawn if the sun is climbing, else golden hour. */
    static Phase phase(long ms) {
        double h = elevation(ms);
        if (h < -6) return Phase.NIGHT;
        if (h > 8) return Phase.DAY;
        // Between -6 and 8 degrees, compares with the elevation ten minutes later to tell a rising
        // sun from a setting one.
        return elevation(ms + 600_000) > h ? Phase.DAWN : Phase.GOLDEN;
    }

    static boolean isUp(long ms) { return elevation(ms) >= -SUN_HALF; }

    /** Refraction plus half of the sun's disc: the horizon is at -0.833 rather than 0. */
    private static final double SUN_HALF = 0.833;

    /**
     * When does the sun next cross the horizon? Scans forward in two-minute steps for up to
     * 26 hours; -1 if no crossing is found.
     *
     * @param rising true: the next sunrise; false: the next sunset.
     */
    static long next(long after, boolean rising) {
        long step = 120_000, end = after + 26 * 3_600_000;
        double prev = elevation(after);
        // A 26 hour window covers a full day plus slack. Near the poles there may be no crossing,
        // and then the result is -1.
        for (long t = after + step; t < end; t += step) {
            double h = elevation(t);
            // Returns the first two-minute step past the crossing, so the result can be up to two
            // minutes late.
            if (rising ? prev < -SUN_HALF && h >= -SUN_HALF
                    : prev >= -SUN_HALF && h < -SUN_HALF) return t;
            prev = h;
        }
        return -1;
    }

    /** Does this photograph belong in the light we are actually in? */
    static boolean suits(String tod, Phase p) {
        return switch (p) {
            case NIGHT  -> "night".equals(tod);
            case DAWN, GOLDEN -> "dawn".equals(tod) || "golden".equals(tod);
            case DAY    -> "day".equals(tod);
        };
    }

    static String label(Phase p) {
        return switch (p) {
            case NIGHT  -> "NIGHT SKY";
            case DAWN   -> "FIRST LIGHT";
            case DAY    -> "DAYLIGHT";
            case GOLDEN -> "GOLDEN HOUR";
        };
    }

    private static double norm(double d) {
        d %= 360;
        return d < 0 ? d + 360 : d;
    }

    private Sun() {}
}
