package jipa;

import java.io.Serializable;

/**
 * Right ascension and declination in radians, as FITSImage.xy2RADec returns them.
 */
public class FITSRADec implements Serializable {

    public static final String CLASSNAME = "FITSRADec";

    public final double ra;
    public final double dec;

    public FITSRADec(double ra, double dec) {
        this.ra = ra;
        this.dec = dec;
    }

    /**
     * Sexagesimal form, e.g. "RA=12:30:00.00 Dec=-45:15:30.0".
     */
    public String toString() {
        // Radians to hours (/15) to hundredths of a second of time; % 24 h turns a rounding to
        // 24:00:00.00 into 00. Example: 187.5 degrees gives 12:30:00.00.
        long cs = Math.round(Math.toDegrees(ra) / 15. * 360000.) % 8640000; // 1/100 s of time
        // The sign is printed separately. Example: -45.258333 degrees gives 1629300, which prints
        // as 45:15:30.0.
        long ds = Math.round(Math.abs(Math.toDegrees(dec)) * 36000.);        // 1/10 s of arc
        return "RA=" + two(cs / 360000) + ":" + two(cs / 6000 % 60) + ":" + two(cs / 100 % 60) + "." + two(cs % 100)
            + " Dec=" + (dec < 0 ? "-" : "+") + two(ds / 36000) + ":" + two(ds / 600 % 60) + ":" + two(ds / 10 % 60) + "." + ds % 10;
    }

    private static String two(long v) {
        return (v < 10 ? "0" : "") + v;
    }
}
