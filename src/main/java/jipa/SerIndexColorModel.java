package jipa;

import java.awt.image.IndexColorModel;
import java.io.Serializable;

/**
 * An IndexColorModel that also declares Serializable; every constructor passes its arguments
 * straight to the superclass.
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

}
