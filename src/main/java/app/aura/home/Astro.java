/*
 * Computes low-precision sky positions from a timestamp alone. Callers turn epoch milliseconds
 * into a Julian date with jd, then get equatorial RA and Dec in degrees from sun, moon or planet.
 * They can move J2000 coordinates to the date equinox with precession and toDate, and convert to
 * altitude and azimuth with lst and horizontal. Results go into caller-supplied arrays, which need
 * at least 2 slots for sun, horizontal and toDate, 4 for moon and 3 for planet. The class holds no
 * state.
 */
package app.aura.home;

/**
 * Offline sky maths: positions of the sun, moon and planets computed from the
 * wall clock alone.
 */
final class Astro {

    // ── bodies ──────────────────────────────────────────────────────────────
    static final int MERCURY = 0, VENUS = 1, EARTH = 2, MARS = 3, JUPITER = 4, SATURN = 5;
    static final String[] PLANET_NAMES = {
            "Mercury", "Venus", "Earth", "Mars", "Jupiter", "Saturn" };

    // ── time ────────────────────────────────────────────────────────────────
    static double jd(long epochMs) { return epochMs / 86400000.0 + 2440587.5; }

    /** Local sidereal time in degrees for a JD and east-positive longitude. */
    static double lst(double jd, double eastLon) {
        // d is days and t is Julian centuries since J2000; GMST grows about 360.9856 degrees a
        // day. Example: d 0 with eastLon 0 gives 280.46.
        double d = jd - 2451545.0, t = d / 36525.0;
        double gmst = 280.46061837 + 360.98564736629 * d + 0.000387933 * t * t
                - t * t * t / 38710000.0;
        return norm(gmst + eastLon);
    }

    /** Equatorial → horizontal for an observer at the given latitude. */
    static void horizontal(double ra, double dec, double lst, double lat, double[] out) {
        // Hour angle: how far the body lies west of the local meridian.
        double ha = (lst - ra) * D2R;
        double la = lat * D2R, de = dec * D2R;
        double sinAlt = Math.sin(de) * Math.sin(la) + Math.cos(de) * Math.cos(la) * Math.cos(ha);
        // Clamping stops a rounding result just past ±1 from making asin return NaN.
        double alt = Math.asin(Math.max(-1, Math.min(1, sinAlt)));
        // Azimuth counts from north through east. Example: dec 0 at latitude 45 on the meridian
        // (ha 0) gives atan2(0, −0.707) = 180, due south, with altitude 45.
        double az = Math.atan2(-Math.cos(de) * Math.sin(ha),
                Math.sin(de) * Math.cos(la) - Math.cos(de) * Math.sin(la) * Math.cos(ha));
        out[0] = alt / D2R;          // degrees above horizon
        out[1] = norm(az / D2R);     // azimuth from north, east
    }

    // ── precession (J2000 → date) ───────────────────────────────────────────
    /** Rotation matrix taking J2000 equatorial unit vectors to the date equinox. */
    static double[] precession(double jd) {
        double t = (jd - 2451545.0) / 36525.0;
        // The three precession angles are cubic polynomials in centuries, in arcseconds, which
        // AS2R turns into radians.
        double zeta  = (2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) * AS2R;
        double z     = (2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) * AS2R;
        double theta = (2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) * AS2R;
        double cz = Math.cos(z), sz = Math.sin(z);
        double ct = Math.cos(theta), st = Math.sin(theta);
        // The result is a row-major 3×3, the layout toDate reads; at t 0 all three angles are zero
        // and the matrix is the identity.
        double cze = Math.cos(zeta), sze = Math.sin(zeta);
        // m = Rz(-z) · Ry(theta) · Rz(-zeta)
        return new double[] {
                cz * ct * cze - sz * sze, -cz * ct * sze - sz * cze, -cz * st,
                sz * ct * cze + cz * sze, -sz * ct * sze + cz * cze, -sz * st,
                st * cze,                 -st * sze,                  ct };
    }

    /** Apply a precession matrix to an equatorial (ra, dec) in degrees. */
    static void toDate(double ra, double dec, double[] m, double[] out) {
        double ra0 = ra * D2R, de0 = dec * D2R;
        // Builds the unit vector of the direction; the matrix product rotates it, and atan2 and
        // asin read the new angles back.
        double x = Math.cos(de0) * Math.cos(ra0);
        double y = Math.cos(de0) * Math.sin(ra0);
        double z = Math.sin(de0);
        double x2 = m[0] * x + m[1] * y + m[2] * z;
        double y2 = m[3] * x + m[4] * y + m[5] * z;
        double z2 = m[6] * x + m[7] * y + m[8] * z;
        out[0] = norm(Math.atan2(y2, x2) / D2R);
        out[1] = Math.asin(Math.max(-1, Math.min(1, z2))) / D2R;
    }

    // ── sun ─────────────────────────────────────────────────────────────────
    /** Apparent solar longitude, degrees. */
    static double sunLongitude(double jd) {
        double d = jd - 2451545.0;
        // M is the mean anomaly and L the mean longitude; the two sine terms add the equation of
        // centre. Example: at d 0, M 357.528 and L 280.460 give about 280.38.
        double M = norm(357.528 + 0.9856003 * d) * D2R;
        double L = norm(280.460 + 0.9856474 * d);
        return norm(L + 1.915 * Math.sin(M) + 0.020 * Math.sin(2 * M));
    }

    static void sun(double jd, double[] eq) {
        // The sun lies on the ecliptic, so its latitude is 0.
        equatorial(sunLongitude(jd), 0, jd, eq);
    }

    // ── moon ────────────────────────────────────────────────────────────────
    /** Low-precision lunar series: RA/Dec in eq[0..1], ecliptic longitude and latitude in eq[2..3]. */
    static void moon(double jd, double[] eq) {
        double t = (jd - 2451545.0) / 36525.0;
        // Mean longitude plus periodic terms. The local sin takes degrees, so each argument is a
        // degree expression in t.
        double L = norm(218.32 + 481267.881 * t
                + 6.29 * sin(477198.87 * t + 135.0)
                - 1.27 * sin(259.3 - 413335.36 * t)
                + 0.66 * sin(890534.22 * t + 235.7)
                + 0.21 * sin(954397.74 * t + 269.9)
                - 0.19 * sin(35999.05 * t + 357.5)
                - 0.11 * sin(966404.03 * t + 186.5));
        // Ecliptic latitude is never larger in size than 5.86, the sum of the four amplitudes.
        double B = 5.13 * sin(483202.02 * t + 93.3)
                + 0.28 * sin(960400.89 * t + 228.2)
                - 0.28 * sin(6003.15 * t + 318.3)
                - 0.17 * sin(217.6 - 407332.21 * t);
        equatorial(L, B, jd, eq);
        eq[2] = L;     // remember ecliptic longitude — phase is longitude difference
        eq[3] = B;
    }

    /** Illuminated fraction of the moon's disc, 0‥1. */
    static double moonLit(double jd) {
        double[] m = new double[4];
        moon(jd, m);
        // Elongation from the sun, from the longitude gap and the moon's latitude. Example: gap
        // 180 and latitude 0 give 180 and a lit fraction of 1; gap 90 gives 0.5; gap 0 gives 0.
        double elong = Math.acos(Math.cos((m[2] - sunLongitude(jd)) * D2R)
                * Math.cos(m[3] * D2R));
        return (1 - Math.cos(elong)) / 2;
    }

    static boolean moonWaxing(double jd) {
        double[] m = new double[4];
        moon(jd, m);
        // A moon less than 180 degrees east of the sun in longitude counts as waxing; norm puts
        // negative gaps on the 0..360 scale first.
        return norm(m[2] - sunLongitude(jd)) < 180;
    }

    /** Lowers the moon's altitude for parallax, which is largest near the horizon. */
    static double moonFromGround(double altitude) {
        // Subtracts 0.95 degree times cos(altitude): the full 0.95 at the horizon and nothing at
        // the zenith.
        return altitude - 0.95 * Math.cos(altitude * D2R);
    }

    // ── planets (keplerian elements) ────────────────────────────────────────
    // [ a AU,  e,  I deg, L deg, lonPeri deg, node deg,  rates per Julian century ×6 ]
    private static final double[][] ELEMENTS = {
        // a        e          I        L          lp        node    da    de         dI        dL        dlp       dnode
        { 0.38709927, 0.20563593,  7.00497902, 252.25032350, 77.45779628,  48.33076593,
                      0.00000037,  0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081},   // Mercury
        { 0.72333566, 0.00677672,  3.39467605, 181.97909950, 131.60246718, 76.67984255,
                      0.00000390, -0.00004107, -0.00078890,  58517.81538729, 0.00268329, -0.27769418},   // Venus
        { 1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193,  0.0,
                      0.00000562, -0.00004392, -0.01294668,  35999.37244981, 0.32327364,  0.0          },  // Earth
        { 1.52371034, 0.09339410,  1.84969142,  -4.55343205,  -23.94362959, 49.55953891,
                      0.00001847,  0.00007882, -0.00813131,  19140.30268499, 0.44441088, -0.29257343},   // Mars
        { 5.20288700, 0.04838624,  1.30439695,  34.39644051,  14.72847983, 100.47390909,
                     -0.00011607, -0.00013253, -0.00183714,   3034.74612775, 0.21252668,  0.20469106},   // Jupiter
        { 9.53667594, 0.05386179,  2.48599187,  49.95424423,  92.59887831, 113.66242448,
                     -0.00125060, -0.00050991,  0.00193609,   1222.49362201,-0.41897216, -0.28867794},   // Saturn
    };

    private static void helio(int b, double jd, double[] out) {
        // Each element is its base value plus rate × centuries, taken from columns k and k+6.
        double t = (jd - 2451545.0) / 36525.0;
        double[] e = ELEMENTS[b];
        double a  = e[0] + e[6] * t;
        double ec = e[1] + e[7] * t;
        double I  = (e[2] + e[8] * t) * D2R;
        double L  = e[3] + e[9] * t;
        double lp = e[4] + e[10] * t;
        double nd = e[5] + e[11] * t;
        // w is the argument of perihelion; the mean anomaly M is wrapped to −180..180 before it
        // becomes radians.
        double w  = (lp - nd) * D2R;
        double M  = norm(L - lp);
        M = (M > 180 ? M - 360 : M) * D2R;
        double E = M + ec * Math.sin(M);
        // Newton's method on Kepler's equation E − e·sin E = M, starting from M + e·sin M, with
        // eight fixed steps and no convergence test; with e 0, E equals M.
        for (int i = 0; i < 8; i++) E -= (E - ec * Math.sin(E) - M) / (1 - ec * Math.cos(E));
        // Position in the orbital plane in AU, with x pointing toward perihelion.
        double xo = a * (Math.cos(E) - ec);
        double yo = a * Math.sqrt(1 - ec * ec) * Math.sin(E);
        // orbital plane → ecliptic
        double cw = Math.cos(w), sw = Math.sin(w), cn = Math.cos(nd * D2R), sn = Math.sin(nd * D2R);
        double ci = Math.cos(I), si = Math.sin(I);
        // Rotations by the argument of perihelion, the inclination and the node give heliocentric
        // ecliptic x, y and z.
        out[0] = (cw * cn - sw * sn * ci) * xo + (-sw * cn - cw * sn * ci) * yo;
        out[1] = (cw * sn + sw * cn * ci) * xo + (-sw * sn + cw * cn * ci) * yo;
        out[2] = (sw * si) * xo + (cw * si) * yo;
    }

    /** Geocentric body position → RA/Dec (deg) and distance from earth (AU). */
    static void planet(int body, double jd, double[] out) {
        double[] h = new double[3], earth = new double[3];
        helio(body, jd, h);
        helio(EARTH, jd, earth);
        // The geocentric vector is the body's heliocentric position minus the Earth row's.
        double x = h[0] - earth[0], y = h[1] - earth[1], z = h[2] - earth[2];
        double eps = 0.4090926102968565;   // J2000 obliquity, radians
        // Rotates ecliptic to equatorial about x with the fixed J2000 obliquity, so results stay
        // on the J2000 frame, whereas sun and moon use the obliquity of date.
        double xe = x, ye = y * Math.cos(eps) - z * Math.sin(eps),
               ze = y * Math.sin(eps) + z * Math.cos(eps);
        out[0] = norm(Math.atan2(ye, xe) / D2R);
        out[1] = Math.atan2(ze, Math.sqrt(xe * xe + ye * ye)) / D2R;
        // Distance comes from the unrotated vector, since the rotation keeps length.
        out[2] = Math.sqrt(x * x + y * y + z * z);
    }

    // ── shared helpers ──────────────────────────────────────────────────────
    private static void equatorial(double lon, double lat, double jd, double[] out) {
        // Rotates about x by the obliquity of date, in radians.
        double eps = obliquity(jd) * D2R;
        double lo = lon * D2R, la = lat * D2R;
        double x = Math.cos(la) * Math.cos(lo);
        double y = Math.cos(eps) * Math.cos(la) * Math.sin(lo) - Math.sin(eps) * Math.sin(la);
        double z = Math.sin(eps) * Math.cos(la) * Math.sin(lo) + Math.cos(eps) * Math.sin(la);
        out[0] = norm(Math.atan2(y, x) / D2R);
        out[1] = Math.asin(z) / D2R;
    }

    private static double obliquity(double jd) {
        // Returns degrees, falling by about 0.013 per Julian century.
        return 23.439291 - 0.0130042 * (jd - 2451545.0) / 36525.0;
    }

    /**
     * D2R is π/180, and AS2R is π/(180·3600), arcseconds to radians.
     */
    private static final double D2R = 0.017453292519943295;
    private static final double AS2R = 4.84813681109536e-6;

    private static double sin(double d) { return Math.sin(d * D2R); }
    /**
     * Java's % keeps the sign of the dividend, so −30 stays −30 and then becomes 330; 725 becomes
     * 5.
     */
    static double norm(double d) { d %= 360; return d < 0 ? d + 360 : d; }

    private Astro() {}
}
