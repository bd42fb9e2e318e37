package jipa;

import java.awt.image.IndexColorModel;
import java.io.Serializable;

/**
 * An IndexColorModel that also declares Serializable; every constructor passes its arguments
 * straight to the superclass. The superclass state is not serializable, so the palette is written
 * in its place and read back as a new model.
 */
public class SerIndexColorModel extends IndexColorModel implements Serializable {
    public static final String CLASSNAME="SerIndexColorModel";
    public static boolean DEBUG = false;

    public SerIndexColorModel(int bits, int size, byte[] r, byte[] g, byte[] b) {
        super(bits, size, r, g, b);
    }
    public SerIndexColorModel(int bits, int size, byte[] r, byte[] g, byte[] b, byte[] a) {
        super(bits, size, r, g, b, a);
    }
    public SerIndexColorModel(int bits, int size, byte[] r, byte[] g, byte[] b, int trans) {
        super(bits, size, r, g, b, trans);
    }
    public SerIndexColorModel(int bits, int size, byte[] cmap, int start,
                            boolean hasalpha) {
        super(bits, size, cmap, start, hasalpha);
    }
    public SerIndexColorModel(int bits, int size, byte[] cmap, int start,
                            boolean hasalpha, int trans) {
        super(bits, size, cmap, start, hasalpha, trans);
    }

    private Object writeReplace() {
        Palette p = new Palette();
        int n = getMapSize();
        p.bits = getPixelSize();
        getReds(p.r = new byte[n]);
        getGreens(p.g = new byte[n]);
        getBlues(p.b = new byte[n]);
        getAlphas(p.a = new byte[n]);
        return p;
    }

    private static class Palette implements Serializable {
        int bits;
        byte[] r, g, b, a;

        private Object readResolve() {
            return new SerIndexColorModel(bits, r.length, r, g, b, a);
        }
    }

}
