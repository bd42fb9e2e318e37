/*
 * Drives the image processing dialog with AWT events on a 16 x 8 image loaded at startup. The
 * tests check palette choice and inversion, histogram equalization, flipping with magnification,
 * and refusal of bad colour index bounds. open starts a fresh viewer for each test and chooses the
 * first item of the second menu to show the dialog; close destroys the viewer. Settings are
 * changed on the event thread and then applied with the apply button, which is when the image is
 * expected to change.
 */
package jipa;

import static jipa.FitsFiles.*;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ImgProcTest {

    private JIPA jipa;
    private JIPACore core;
    private ImgProcDialog dialog;

    @Before
    public void open() throws Exception {
        // 16 x 8, values (x + 10 y)^2: not uniform, so equalization changes the map
        double[] pix = ramp(16, 8, 0);
        // Squaring x + 10 y gives values from 0 to 85^2 = 7225 that bunch toward the low end, so
        // equalization gives a map unlike the linear one.
        for (int i = 0; i < pix.length; i++) pix[i] = pix[i] * pix[i];
        jipa = Gui.start(Gui.path(concat(header(FITSImageTest.image(16, 16, 8)), data(16, pix))));
        core = jipa.core;
        Gui.choose(core, Gui.item(core, 1, 0));
        dialog = Gui.window(ImgProcDialog.class);
    }

    @After
    public void close() {
        jipa.destroy();
    }

    /**
     * A pixel's displayed colour is its colour index looked up in the image's current colour
     * model.
     */
    private int rgb(Point p) {
        return core.fimg.getColorModel().getRGB(core.fimg.getColIdx(p));
    }

    @Test
    public void paletteAndInvertChangeThePixelColour() throws Exception {
        Point p = new Point(3, 1);
        int idx = core.fimg.getColIdx(p);
        // A grey scale puts the index in all three channels, so index 100 gives 0x646464; the mask
        // drops alpha.
        assertEquals(0x010101 * idx, rgb(p) & 0xffffff); // grey scale
        Gui.onEdt(() -> dialog.palette.select("Heat"));
        // After only clicking the palette choice, the assertion below still expects the old
        // colours; they change at apply.
        Gui.click(dialog.palette);
        assertEquals(0x010101 * idx, rgb(p) & 0xffffff); // only previewed in the colour bar
        Gui.click(dialog.apply);
        int heat = rgb(p);
        // The applied palette must match what makeColorModel builds with first argument 1, which
        // the test pairs with Heat.
        assertEquals(ColorGenerator.makeColorModel(1, 0, 255, false).getRGB(idx), heat);
        assertNotEquals(0x010101 * idx, heat & 0xffffff);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(core.fimg.getColorModel());
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(heat, ((SerIndexColorModel) copy).getRGB(idx)); // the palette is serialized

        Gui.onEdt(() -> dialog.invert.setState(true));
        Gui.click(dialog.apply);
        // Invert reverses the index, so the pixel now shows the Heat colour of 255 - idx.
        assertEquals(ColorGenerator.makeColorModel(1, 0, 255, false).getRGB(255 - idx), rgb(p));
    }

    @Test
    public void histogramEqualizationChangesAndRestoresTheMap() throws Exception {
        // A copy is kept for comparison, because getImageMap may return the array the image goes
        // on changing.
        byte[] linear = core.fimg.getImageMap().clone();
        Gui.onEdt(() -> dialog.histEq.setState(true));
        Gui.click(dialog.apply);
        assertFalse(Arrays.equals(linear, core.fimg.getImageMap()));
        Gui.onEdt(() -> dialog.histEq.setState(false));
        Gui.click(dialog.apply);
        // Turning equalization off and applying again must restore the exact linear map.
        assertArrayEquals(linear, core.fimg.getImageMap());
    }

    @Test
    public void flipAndMagnification() throws Exception {
        String value = core.fimg.physPix(new Point(2, 5));
        Gui.onEdt(() -> dialog.flipX.setState(true));
        Gui.onEdt(() -> dialog.zoom.select("2"));
        Gui.click(dialog.apply);
        assertTrue(core.getFlipX());
        assertFalse(core.getFlipY());
        // After flipX, physPix at x 13 = 16 - 1 - 2 returns what x 2 held before the flip.
        assertEquals(value, core.fimg.physPix(new Point(13, 5)));
        // Zoom 2 doubles the virtual canvas, so 16 x 8 becomes 32 x 16.
        assertEquals(new Dimension(32, 16), core.canvas.virtualSize());
    }

    @Test
    public void badLoIdxOrHiIdxIsRefused() throws Exception {
        SerIndexColorModel before = core.fimg.getColorModel();
        // 300 is out of range and abc is not a number; in both cases flipY, set in the same apply,
        // must stay off and the colour model must be the same object, so one bad field rejects the
        // whole apply.
        for (String bad : new String[] {"300", "abc"}) {
            Gui.onEdt(() -> dialog.loIdx.setText(bad));
            Gui.onEdt(() -> dialog.flipY.setState(true));
            Gui.click(dialog.apply);
            assertEquals("ERROR: LoIdx and HiIdx must be whole numbers from 0 to 255.", core.status.getText());
            assertSame(before, core.fimg.getColorModel());
            assertFalse(core.getFlipY());
        }
    }
}
