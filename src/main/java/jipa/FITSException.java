package jipa;

/**
 * Checked exception for FITS reading, decompression and URL errors; the message is shown on the
 * status line.
 */
public class FITSException extends Exception {

    public static final String CLASSNAME = "FITSException";

    public FITSException(String msg) {
        // Only a message is kept; no cause.
        super(msg);
    }
}
