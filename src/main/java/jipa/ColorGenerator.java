package jipa;

import java.awt.Color;
import java.util.Observable;

/**
 * Builds the colour models of the colour bar and the image from a palette, the used palette
 * subset LoIdx..HiIdx and the invert switch, and tells its observers (ColorBar, ImageCanvas)
 * with itself as the argument. The addressee says who should act: 1 the colour bar, 2 the image,
 * -1 both.
 */
public class ColorGenerator extends Observable {

    public static final String CLASSNAME = "ColorGenerator";
    public static boolean DEBUG = false;

    public static final String[] PALETTES = {"Grey Scale", "Heat", "Rainbow", "Cool"};
    public static final int NCOLORS = 256;

    private SerIndexColorModel barCm;
    private SerIndexColorModel imgCm;
    private boolean eqFlag = false;
    private int addressee = -1;

    public ColorGenerator() {
        // Starts with full-range grey; the bar and the image share one model.
        barCm = imgCm = makeColorModel(0, 0, NCOLORS - 1, false);
    }

    public SerIndexColorModel getBarColorModel() { return barCm; }
    public SerIndexColorModel getImgColorModel() { return imgCm; }
    public boolean getEqFlag() { return eqFlag; }
    public int getAddressee() { return addressee; }

    /**
     * Makes the colour model and notifies the observers. The image's model and equalization
     * flag change only for addressee 2 or -1.
     */
    public void setColors(int palette, int loIdx, int hiIdx, boolean invert, boolean eq, int addressee) {
        SerIndexColorModel cm = makeColorModel(palette, loIdx, hiIdx, invert);
        // Any addressee but 2 updates the bar and any but 1 updates the image, so -1 updates both.
        if (addressee != 2) barCm = cm;
        if (addressee != 1) {
            imgCm = cm;
            eqFlag = eq;
        }
        // Observers read this through getAddressee to decide whether to act.
        this.addressee = addressee;
        if (DEBUG) System.out.println(CLASSNAME + ".setColors: palette=" + palette + " lo=" + loIdx + " hi=" + hiIdx + " addressee=" + addressee);
        // Without setChanged, Observable.notifyObservers does nothing.
        setChanged();
        notifyObservers(this);
    }

    /**
     * Spreads the 256 colour indices over the palette entries loIdx..hiIdx; invert reverses them.
     */
    static SerIndexColorModel makeColorModel(int palette, int loIdx, int hiIdx, boolean invert) {
        byte[] r = new byte[NCOLORS], g = new byte[NCOLORS], b = new byte[NCOLORS];
        for (int c = 0; c < NCOLORS; c++) {
            // Maps colour index c linearly onto loIdx..hiIdx. Example: lo=100, hi=200 gives c=128
            // -> 150 and c=255 -> 200. If hiIdx < loIdx, the entries run downward.
            int entry = loIdx + Math.round((float) (c * (hiIdx - loIdx)) / (NCOLORS - 1));
            // entry is 0..255 when both indices are, so t is 0..1.
            Color col = paletteColor(palette, entry / (float) (NCOLORS - 1));
            // Inverting stores colour c in the mirrored slot.
            int i = invert ? NCOLORS - 1 - c : c;
            r[i] = (byte) col.getRed();
            g[i] = (byte) col.getGreen();
            b[i] = (byte) col.getBlue();
        }
        return new SerIndexColorModel(8, NCOLORS, r, g, b);
    }

    private static Color paletteColor(int palette, float t) {
        switch (palette) {
            case 1: // Heat: black, red, yellow, white
                // Example: t=0.5 gives red 1, green 0.5, blue 0. clip keeps each channel in the
                // 0..1 range Color accepts.
                return new Color(clip(3 * t), clip(3 * t - 1), clip(3 * t - 2));
            case 2: // Rainbow: blue to red
                // Hue runs from 0.7 (blue) at t=0 down to 0 (red) at t=1.
                return Color.getHSBColor(0.7f * (1 - t), 1f, 1f);
            case 3: // Cool: black, blue, cyan, white
                return new Color(clip(3 * t - 2), clip(3 * t - 1), clip(3 * t));
            default: // Grey Scale
                return new Color(t, t, t);
        }
    }

    private static float clip(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
