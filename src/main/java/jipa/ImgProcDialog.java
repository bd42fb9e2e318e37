/*
 * Reads the dialog's controls and passes them on. Palette, LoIdx, HiIdx, invert and equalization
 * go to the ColorGenerator, which notifies its observers; flips go to JIPACore and the
 * magnification goes to the canvas. Edits to the palette, invert, LoIdx or HiIdx preview at once
 * on the colour bar alone (addressee 1). Apply sets flips and zoom, then sends the colours to both
 * bar and image (-1).
 */
package jipa;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 * Non-modal Image Processing dialog: magnification, colour palette, LoIdx/HiIdx, histogram
 * equalization, invert, flips and a colour bar that previews the palette. Apply makes the changes
 * take effect on the image on show.
 */
public final class ImgProcDialog extends Dialog {

    public static final String CLASSNAME = "ImgProcDialog";
    public static boolean DEBUG = false;

    /**
     * ZOOM_LABELS and ZOOMS are parallel: the zoom Choice's selected index picks the factor, so
     * both arrays must keep the same order and length.
     */
    public static final String[] ZOOM_LABELS = {"1/4", "1/2", "1", "2", "3", "4"};
    public static final double[] ZOOMS = {0.25, 0.5, 1.0, 2.0, 3.0, 4.0};

    private JIPACore core;
    private ColorGenerator cg;
    Choice zoom = new Choice();
    Choice palette = new Choice();
    TextField loIdx = new TextField("0", 4);
    TextField hiIdx = new TextField("255", 4);
    Checkbox histEq = new Checkbox("Histogram Eq.");
    Checkbox invert = new Checkbox("Invert Colors");
    Checkbox flipX = new Checkbox("Flip Horizontal");
    Checkbox flipY = new Checkbox("Flip Vertical");
    Button apply = new Button("Apply");
    Button dismiss = new Button("Dismiss");
    private ColorBar colorBar;

    public ImgProcDialog(JIPACore core, ColorGenerator cg) {
        super(core.frame, "Image Processing", false);
        this.core = core;
        this.cg = cg;
        setBackground(C.DEFAULT_BGRD);
        for (int i = 0; i < ZOOM_LABELS.length; i++) zoom.addItem(ZOOM_LABELS[i]);
        // Label "1" is index 2, factor 1.0, the zoom the canvas starts with.
        zoom.select("1");
        for (int i = 0; i < ColorGenerator.PALETTES.length; i++) palette.addItem(ColorGenerator.PALETTES[i]);

        Panel controls = new InsetPanel(C.DIALOGINSETSZ, true);
        controls.setLayout(new GridLayout(0, 2, 4, 4));
        controls.add(new Label("Image size")); controls.add(zoom);
        controls.add(new Label("Color Model")); controls.add(palette);
        controls.add(new Label("LoIdx")); controls.add(loIdx);
        controls.add(new Label("HiIdx")); controls.add(hiIdx);
        controls.add(histEq); controls.add(invert);
        controls.add(flipX); controls.add(flipY);

        colorBar = new ColorBar(cg);
        colorBar.resize(C.COLORBARSZ);
        Panel bar = new Panel();
        bar.add(colorBar);
        Panel buttons = new Panel();
        buttons.add(apply);
        buttons.add(dismiss);

        setLayout(new BorderLayout(0, 0));
        add("North", controls);
        add("Center", bar);
        add("South", buttons);
        // Shows the initial palette on the colour bar only; the image's colour model is not
        // touched.
        sendColors(1);
    }

    /**
     * The LoIdx or HiIdx value, or -1 if it is not a whole number from 0 to 255.
     */
    private static int index(TextField f) {
        try {
            int i = Integer.parseInt(f.getText().trim());
            return (i >= 0 && i < ColorGenerator.NCOLORS) ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sends the chosen colours to the colour bar (addressee 1) or to both (-1); false if LoIdx or
     * HiIdx is not valid.
     */
    private boolean sendColors(int addressee) {
        int lo = index(loIdx), hi = index(hiIdx);
        if (lo < 0 || hi < 0) {
            core.status.setText("LoIdx and HiIdx must be whole numbers from 0 to 255.", Status.ERROR);
            return false;
        }
        // The palette Choice items were added in PALETTES order, so the selected index is the
        // palette number that makeColorModel takes.
        cg.setColors(palette.getSelectedIndex(), lo, hi, invert.getState(), histEq.getState(), addressee);
        return true;
    }

    public boolean handleEvent(Event event) {
        if (event.id == Event.ACTION_EVENT) {
            if (event.target == apply) {
                if (DEBUG) System.out.println(CLASSNAME + ".handleEvent: Apply");
                // Flips and zoom change only when both indices are valid; otherwise sendColors
                // reports the error below. setFlip runs before the colours are sent, because the
                // flipped image is rebuilt by that colour notification.
                if (index(loIdx) >= 0 && index(hiIdx) >= 0) {
                    core.setFlip(flipX.getState(), flipY.getState());
                    core.canvas.setZoom(ZOOMS[zoom.getSelectedIndex()]);
                }
                if (sendColors(-1)) core.canvas.repaint();
                // Apply is consumed here; every other event falls through to the superclass.
                return true;
            } else if (event.target == palette || event.target == invert || event.target == loIdx || event.target == hiIdx) {
                sendColors(1);
            } else if (event.target == dismiss) {
                // Hiding rather than disposing lets JIPACore show the same dialog again with its
                // settings kept.
                hide();
            }
        } else if (event.id == Event.WINDOW_DESTROY) {
            hide();
        }
        return super.handleEvent(event);
    }
}
