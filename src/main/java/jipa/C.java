package jipa;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Constants shared by the dialogs and the colour bar.
 */
public final class C {

    public static final String CLASSNAME = "C";

    /**
     * The dialogs use the status line's colours.
     */
    public static final Color DEFAULT_BGRD = Status.DEFAULT_BGRD;
    public static final Color DEFAULT_FGRD = Status.DEFAULT_FGRD;
    public static final Dimension DIALOGINSETSZ = new Dimension(5, 3);
    public static final Dimension LOADURLDIALOGSZ = new Dimension(560, 130);
    /** One column per colour index. */
    public static final Dimension COLORBARSZ = new Dimension(256, 20);

    /** Blank 16x16 GIF: a placeholder for the icon art. */
    public static final int[] ICON16INTDUMP = {
        71,73,70,56,57,97,16,0,16,0,240,0,0,255,255,255,0,0,0,44,
        0,0,0,0,16,0,16,0,64,2,14,132,143,169,203,237,15,163,156,180,
        218,139,179,62,5,0,59 };

    /** Blank 32x32 GIF: a placeholder for the icon art. */
    public static final int[] ICON32INTDUMP = {
        71,73,70,56,57,97,32,0,32,0,240,0,0,255,255,255,0,0,0,44,
        0,0,0,0,32,0,32,0,64,2,30,132,143,169,203,237,15,163,156,180,
        218,139,179,222,188,251,15,134,226,72,150,230,137,166,234,202,182,238,11,155,
        5,0,59 };

    /**
     * Constants only; no instances.
     */
    private C() {
    }
}
