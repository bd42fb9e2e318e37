/*
 * Tests FITSImage by writing small FITS files with FitsFiles and loading them through the
 * start-and-wait path in FitsFiles.load. The tests cover header keyword access, physical values
 * after BSCALE and BZERO, the five BITPIX kinds, gzip and H-compressed input, image extensions,
 * mapping values to colour indices, load errors shown on the shared Status, and RA/Dec from TAN,
 * CD-matrix and DSS plate headers. Expected values are worked by hand from ramp images, whose
 * pixel (x, y) is base + x + 10 y.
 */
package jipa;

import static jipa.FitsFiles.*;
import static org.junit.Assert.*;

import java.awt.Point;

import org.junit.Test;

public class FITSImageTest {

    /**
     * One Status serves every load in a test and keeps the last message, which
     * errorsReachTheStatusLine reads.
     */
    private final Status status = new Status("", Status.INFO);

    private FITSImage load(byte[] bytes) throws Exception {
        return FitsFiles.load(status, write(bytes, ".fits"));
    }

    /**
     * physPix text may be padded, so it is trimmed before comparing.
     */
    private static String pix(FITSImage img, int x, int y) {
        return img.physPix(new Point(x, y)).trim();
    }

    /**
     * Keys and values alternate, starting with the mandatory primary-image cards and then any
     * extra pairs, ready for FitsFiles.header.
     */
    static Object[] image(int bitpix, int w, int h, Object... more) {
        Object[] kv = {"SIMPLE", true, "BITPIX", bitpix, "NAXIS", 2, "NAXIS1", w, "NAXIS2", h};
        Object[] all = new Object[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return all;
    }

    @Test
    public void loads16BitImageRawGzipAndHCompressed() throws Exception {
        // BSCALE 2 and BZERO 100 make the physical value 100 + 2 * stored; a ramp with base -7
        // stores -7 + x + 10 y.
        byte[] head = header(image(16, 5, 3, "BSCALE", 2.0, "BZERO", 100.0, "OBJECT", "M31"));
        double[] ramp = ramp(5, 3, -7);
        FITSImage img = load(concat(head, data(16, ramp)));
        assertTrue(img.isLoaded());
        assertEquals("FITS Image loaded.", status.getText());
        assertEquals(5, img.w);
        assertEquals(3, img.h);
        assertEquals(3, img.getIntField("NAXIS2"));
        assertEquals(2.0, img.getRealField("BSCALE"), 0);
        assertEquals("M31", img.getStringField("OBJECT"));
        assertTrue(img.getLogicalField("SIMPLE"));
        assertTrue(img.dumpAllFields().contains("OBJECT  = 'M31     '"));
        assertEquals("86", pix(img, 0, 0));   // 100 + 2 * -7
        assertEquals("134", pix(img, 4, 2));  // 100 + 2 * (-7 + 4 + 20)

        FITSImage gz = load(gzip(concat(head, data(16, ramp))));
        // The H-compressed file keeps the header cards but replaces the padded data with
        // compressed bytes; all three loads must give the same pixel strings.
        FITSImage hc = load(hcompressed(head, 5, 3, ramp));
        assertTrue(gz.isLoaded() && hc.isLoaded());
        assertTrue(FitsFiles.start(img).isLoaded()); // a finished load clears its thread for the next start
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++) {
                assertEquals(pix(img, x, y), pix(gz, x, y));
                assertEquals(pix(img, x, y), pix(hc, x, y));
            }
    }

    @Test
    public void pixelTypes() throws Exception {
        // BITPIX 8 bytes are read as unsigned, so 200 and 255 come back as they are rather than as
        // negative values.
        FITSImage b = load(concat(header(image(8, 3, 1)), data(8, 0, 200, 255)));
        assertEquals("0", pix(b, 0, 0));
        assertEquals("200", pix(b, 1, 0));
        assertEquals("255", pix(b, 2, 0));

        FITSImage i = load(concat(header(image(32, 3, 1)), data(32, -99999, 5, 2000000)));
        assertEquals("-99999", pix(i, 0, 0));
        assertEquals("5", pix(i, 1, 0));
        // 2000000 is expected as 2.0e+6, so large integers switch to exponent form.
        assertEquals("2.0e+6", pix(i, 2, 0));

        // counts on one side of zero: 0..100686 in steps of 194, and 1e9 + 1..131072, which needs a
        // shift of 2 as the shifted minimum rounds down
        double[] counts = ramp(10, 52, 0);
        // Multiplying by 194 gives 194 * (x + 10 y); pixel (8, 25) is 194 * 258 = 50052, as
        // asserted below, and the maximum is 194 * 519 = 100686.
        for (int k = 0; k < counts.length; k++) counts[k] *= 194;
        FITSImage c = load(concat(header(image(32, 10, 52)), data(32, counts)));
        FITSImage wide = load(concat(header(image(32, 2, 1)), data(32, 1000000001, 1000131072)));
        assertTrue(c.isLoaded() && wide.isLoaded());
        assertEquals("50052", pix(c, 8, 25));
        // Every pixel holds a different value, so equalization spreads them evenly; (8, 25) is
        // value 258 of the ramp's 0..519, just under half way, and index 126 is just under half of
        // 255.
        c.create8BitArray(true); // histogram equalization reads the same bins: a ramp stays even
        assertEquals(0, c.getColIdx(new Point(0, 0)));
        assertEquals(126, c.getColIdx(new Point(8, 25)));
        assertEquals(255, c.getColIdx(new Point(9, 51)));

        // With BITPIX -32, the NaN pixel shows as NaN and the other floats show two decimals.
        FITSImage f = load(concat(header(image(-32, 3, 1)), data(-32, 1.5, Double.NaN, -2.25)));
        assertEquals("1.50", pix(f, 0, 0));
        assertEquals("NaN", pix(f, 1, 0));
        assertEquals("-2.25", pix(f, 2, 0));

        FITSImage d = load(concat(header(image(-64, 2, 1)), data(-64, 12345.5, -3.75)));
        assertEquals("12345.50", pix(d, 0, 0));
        assertEquals("-3.75", pix(d, 1, 0));

        // the linear map spreads minimum to maximum over the colour indices 0..255
        FITSImage s = load(concat(header(image(16, 3, 1)), data(16, 5, 3, 1)));
        FITSImage small = load(concat(header(image(32, 2, 1)), data(32, -300, 200)));
        FITSImage[] imgs = {b, s, i, f, d, wide, small};
        // Each pair is the x of the minimum and the x of the maximum in that one-row image; for
        // example, s holds 5, 3, 1, so the minimum is at x 2 and the maximum at x 0.
        int[][] minMax = {{0, 2}, {2, 0}, {0, 2}, {2, 0}, {1, 0}, {0, 1}, {0, 1}};
        for (int k = 0; k < imgs.length; k++) {
            imgs[k].create8BitArray(false);
            assertEquals(0, imgs[k].getColIdx(new Point(minMax[k][0], 0)));
            assertEquals(255, imgs[k].getColIdx(new Point(minMax[k][1], 0)));
        }
        // all below zero: the range ends at the maximum, -1, so -3 is in the middle
        FITSImage neg = load(concat(header(image(-32, 3, 1)), data(-32, -5, -3, -1)));
        neg.create8BitArray(false);
        // (-3 - -5) / (-1 - -5) = 0.5, and 0.5 of 255 gives index 127.
        assertEquals(127, neg.getColIdx(new Point(1, 0)));
    }

    @Test
    public void imageExtensionWhenPrimaryHasNoImage() throws Exception {
        // EXTNAME is the last pair, so the clone below renames the extension by replacing the last
        // element.
        Object[] ext = {"XTENSION", "IMAGE", "BITPIX", 16, "NAXIS", 2, "NAXIS1", 4, "NAXIS2", 2,
            "PCOUNT", 0, "GCOUNT", 1, "EXTNAME", "SCI"};
        // NAXIS 0 gives the primary header no data, so the image must come from the extension that
        // follows.
        byte[] primary = header("SIMPLE", true, "BITPIX", 16, "NAXIS", 0, "EXTEND", true, "NEXTEND", 1);
        FITSImage img = load(concat(primary, header(ext), data(16, ramp(4, 2, 1))));
        assertTrue(img.isLoaded());
        assertEquals(4, img.w);
        assertEquals("IMAGE", img.getStringField("XTENSION"));
        // ramp(4, 2, 1) at (3, 1) is 1 + 3 + 10 = 14.
        assertEquals("14", pix(img, 3, 1));

        Object[] err = ext.clone();
        err[err.length - 1] = "ERR";
        byte[] nicmos = header("SIMPLE", true, "BITPIX", 16, "NAXIS", 0, "EXTEND", true, "NEXTEND", 2,
            "INSTRUME", "NICMOS");
        // With INSTRUME NICMOS and the ERR extension first, the test expects the SCI extension's
        // pixels rather than the 9s.
        img = load(concat(nicmos, header(err), data(16, 9, 9, 9, 9, 9, 9, 9, 9), header(ext), data(16, ramp(4, 2, 1))));
        assertTrue(img.isLoaded());
        assertEquals("SCI", img.getStringField("EXTNAME"));
        assertEquals("1", pix(img, 0, 0));
        assertEquals("14", pix(img, 3, 1));
    }

    @Test
    public void errorsReachTheStatusLine() throws Exception {
        // Plain text has no header cards; the expected message starts with unexpected EOF, and
        // isLoaded stays false.
        FITSImage img = load("this is not a FITS file".getBytes());
        assertFalse(img.isLoaded());
        assertTrue(status.getText(), status.getText().startsWith("ERROR: unexpected EOF"));

        // With BITPIX 64 the load is expected to fail, with a message that quotes BITPIX=64.
        img = load(concat(header(image(64, 2, 2)), data(32, 1, 2, 3, 4, 5, 6, 7, 8)));
        assertFalse(img.isLoaded());
        assertTrue(status.getText(), status.getText().contains("BITPIX=64"));
    }

    private static void assertRADec(FITSImage img, int x, int y, double raDeg, double decDeg) throws FITSException {
        // ra and dec are in radians; they are turned into degrees and compared within 1e-7
        // degrees.
        FITSRADec rd = img.xy2RADec(x, y);
        assertEquals(raDeg, Math.toDegrees(rd.ra), 1e-7);
        assertEquals(decDeg, Math.toDegrees(rd.dec), 1e-7);
    }

    @Test
    public void worldCoordinates() throws Exception {
        // reference pixel (10, 10) has centre 10.5; CROTA2 90 turns an x offset into a Dec offset
        FITSImage img = load(concat(header(image(16, 20, 20, "CRVAL1", 150.0, "CRVAL2", 0.0,
            "CRPIX1", 10.5, "CRPIX2", 10.5, "CDELT1", -0.001, "CDELT2", 0.001, "CROTA2", 90.0,
            "CTYPE1", "RA---TAN", "CTYPE2", "DEC--TAN")), data(16, new double[400])));
        assertTrue(img.isWcsOk());
        assertRADec(img, 10, 10, 150.0, 0.0);
        assertRADec(img, 20, 10, 150.0, -0.01); // xi = 10 * -0.001, rotated onto eta; atan(eta) = eta to 1e-12

        // CD matrix: x offsets go to Dec with 0.002 deg per pixel
        img = load(concat(header(image(16, 20, 20, "CRVAL1", 150.0, "CRVAL2", 0.0,
            "CRPIX1", 10.5, "CRPIX2", 10.5, "CD1_1", 0.0, "CD1_2", 0.001, "CD2_1", 0.002, "CD2_2", 0.0,
            "CTYPE1", "RA---TAN", "CTYPE2", "DEC--TAN")), data(16, new double[400])));
        // CD2_1 of 0.002 maps the x offset onto Dec: pixel 20 has centre 20.5, so it is 10 pixels
        // from CRPIX, and 10 * 0.002 = 0.02 degrees.
        assertRADec(img, 20, 10, 150.0, 0.02);

        // DSS plate solution: pixel (10, 10) is the plate centre PPO3/PPO6 (1 mm pixels)
        img = load(concat(header(dss(20, 20, "-", 20, 15, 10000, 0)), data(16, new double[400])));
        assertRADec(img, 10, 10, 157.5, -20.25); // 10h30m, -20d15m

        img = load(concat(header(image(16, 2, 2)), data(16, 1, 2, 3, 4)));
        // Without WCS cards, isWcsOk is false and xy2RADec throws FITSException instead of
        // returning a position.
        assertFalse(img.isWcsOk());
        try {
            img.xy2RADec(0, 0);
            fail();
        } catch (FITSException expected) {
        }
    }

    /**
     * DSS-like header: plate centre at 10h30m and the given Dec, at pixel (ppo/1000, ppo/1000)
     * (1 mm pixels); xi = x + amdx2 * y and eta = y in arcsec per mm.
     */
    static Object[] dss(int w, int h, String sign, int decd, int decm, double ppo, double amdx2) {
        Object[] kv = image(16, w, h, "PLTRAH", 10, "PLTRAM", 30, "PLTRAS", 0.0, "PLTDECSN", sign,
            "PLTDECD", decd, "PLTDECM", decm, "PLTDECS", 0.0, "EPOCH", 2000.0, "XPIXELSZ", 1000.0,
            "YPIXELSZ", 1000.0, "CNPIX1", 0, "CNPIX2", 0, "PPO1", 0.0, "PPO2", 0.0, "PPO3", ppo,
            "PPO4", 0.0, "PPO5", 0.0, "PPO6", ppo);
        // 80 more slots hold the 20 AMDX and 20 AMDY key/value pairs.
        Object[] all = new Object[kv.length + 80];
        System.arraycopy(kv, 0, all, 0, kv.length);
        for (int i = 1; i <= 20; i++) {
            // The four slots for i start at kv.length + 4(i - 1) and hold AMDXi, its value, AMDYi
            // and its value; i = 2 fills offsets 4 to 7 past kv.
            all[kv.length + 4 * i - 4] = "AMDX" + i;
            all[kv.length + 4 * i - 3] = i == 1 ? 1.0 : i == 2 ? amdx2 : 0.0;
            all[kv.length + 4 * i - 2] = "AMDY" + i;
            all[kv.length + 4 * i - 1] = i == 1 ? 1.0 : 0.0;
        }
        return all;
    }
}
