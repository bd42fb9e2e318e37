/*
 * Builds FITS byte images in memory, then writes them to temporary files. It makes 80-character
 * header cards padded to 2880-byte blocks, big-endian pixel data for each BITPIX, ramps of known
 * values, and gzip and H-compressed versions. Callers join the pieces with concat in FITS order:
 * header, data, then any further header and data. load and start then open such a file as a
 * FITSImage and wait on its loader thread, so callers see a finished or failed load.
 */
package jipa;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import ca.selmetor.cadc.streams.hcompress.HCompressOutputStream;

/**
 * Writes small FITS files for the tests, and loads them as JIPACore does.
 */
final class FitsFiles {

    /** A header card; value is a Boolean, a String, a Number or null (a card without value). */
    static String card(String key, Object value) {
        String v;
        if (value == null) return pad(key, 80);
        // Booleans become T or F right-aligned in 20 columns; strings are quoted and padded to at
        // least 8 characters inside the quotes, as in 'M31     '; numbers are right-aligned in 20
        // columns.
        if (value instanceof Boolean) v = String.format("%20s", ((Boolean) value) ? "T" : "F");
        else if (value instanceof String) v = pad("'" + pad((String) value, 8) + "'", 20);
        else v = String.format("%20s", value);
        // The key is padded to 8 columns and followed by "= ", so the value starts at column 11.
        return pad(pad(key, 8) + "= " + v, 80);
    }

    static String pad(String s, int n) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) b.append(' ');
        return b.toString();
    }

    /** Header of key/value pairs, END, blank padding to 2880 bytes. */
    static byte[] header(Object... kv) {
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) h.append(card((String) kv[i], kv[i + 1]));
        h.append(pad("END", 80));
        while (h.length() % 2880 != 0) h.append(' ');
        return h.toString().getBytes();
    }

    /** Big-endian pixel data of the given BITPIX, zero-padded to 2880 bytes. */
    static byte[] data(int bitpix, double... pix) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (double p : pix) {
            switch (bitpix) {
                // The (int) cast drops fractions, and the byte and short writes keep only the low
                // 8 or 16 bits.
                case 8: d.writeByte((int) p); break;
                case 16: d.writeShort((int) p); break;
                case 32: d.writeInt((int) p); break;
                case -32: d.writeFloat((float) p); break;
                // Any BITPIX not listed, such as -64, writes 8-byte doubles.
                default: d.writeDouble(p);
            }
        }
        while (b.size() % 2880 != 0) b.write(0);
        return b.toByteArray();
    }

    /** A ramp image: pixel (x, y) = base + x + 10 y. */
    static double[] ramp(int w, int h, int base) {
        double[] p = new double[w * h];
        // i % w is x and i / w is y in row-major order; with w 5, i 7 is (2, 1), which holds base
        // + 12.
        for (int i = 0; i < p.length; i++) p[i] = base + i % w + 10 * (i / w);
        return p;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(b);
        z.write(raw);
        z.close();
        return b.toByteArray();
    }

    /** Header cards up to END, then the H-compressed pixels. */
    static byte[] hcompressed(byte[] header, int w, int h, double... pix) throws IOException {
        String head = new String(header);
        // The cut comes right after the 80-character END card and drops the blank padding, so the
        // compressed stream follows END directly.
        int end = head.indexOf(pad("END", 80)) + 80;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(header, 0, end);
        int[] ints = new int[pix.length];
        for (int i = 0; i < ints.length; i++) ints[i] = (int) pix[i];
        HCompressOutputStream out = new HCompressOutputStream(new DataOutputStream(b));
        // Dimensions go in as (h, w): the row count first, matching the row-major ints from ramp.
        out.setDimensions(h, w, 0);
        out.writeInt(ints);
        out.close();
        return b.toByteArray();
    }

    static File write(byte[] bytes, String suffix) throws IOException {
        File f = File.createTempFile("jipa", suffix);
        // The file is removed when the JVM exits, not after each test.
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    /** Loads as JIPACore.loadImage2 does: start(), then wait until loaded or failed. */
    static FITSImage load(Status status, File f) throws Exception {
        URL url = f.toURI().toURL();
        return start(new FITSImage(status, ColorGenerator.makeColorModel(0, 0, 255, false), url, f.getName(), false, false, false));
    }

    static FITSImage start(FITSImage img) throws Exception {
        img.start();
        // The loader thread is read once; the wait ends when the image reports loaded, or when the
        // thread is null or no longer alive, which also covers a failed load.
        Thread loader = img.loadThread;
        // wait(100) releases the image's monitor and wakes at least every 100 ms to check again,
        // so the loop ends whether or not the loader calls notify.
        synchronized (img) {
            while (!img.isLoaded() && loader != null && loader.isAlive()) img.wait(100);
        }
        return img;
    }
}
