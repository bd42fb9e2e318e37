/*
 * Both static decompression entry points throw a FITSException at once with a message naming the
 * method, so a caller always receives that exception and the int array is never written.
 */
package jipa;

import java.io.DataInputStream;
import java.io.Serializable;

public class HDecomp implements Serializable {
    
    public static final String CLASSNAME = "HDecomp";
    public static boolean DEBUG = false;
    
    static final void decompress(DataInputStream stream, int nx, int ny, int[] array) throws FITSException {
        throw new FITSException("HDecomp.decompress: not implemented");
    }
    
    static final void dodecode(DataInputStream stream, int[] array, int nx, int ny, byte[] bytes) throws FITSException {
        throw new FITSException("HDecomp.dodecode: not supported");
    }
}
