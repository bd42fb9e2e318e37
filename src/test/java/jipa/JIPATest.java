/*
 * End-to-end tests start JIPA with arguments or a form string, drive menus, keys, dialogs and the
 * mouse through Gui, and check status text, loaded images and windows. They cover the keyboard and
 * menu paths, loading from a file dialog in application mode, and the URL dialog. They also check
 * that failed and aborted loads leave the previous image in place, that mouse tracking shows value
 * and RA/Dec, and that the JavaBean properties are as expected. Each test that starts a viewer
 * keeps it in jipa so that close can destroy it.
 */
package jipa;

import static jipa.FitsFiles.*;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.TextField;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;

public class JIPATest {

    private JIPA jipa;

    static byte[] image16(int w, int h, Object... more) throws Exception {
        // The ramp has base 0, so pixel (x, y) holds x + 10 y.
        return concat(header(FITSImageTest.image(16, w, h, more)), data(16, ramp(w, h, 0)));
    }

    @After
    public void close() {
        // jipa stays null if a test fails before starting a viewer.
        if (jipa != null) jipa.destroy();
    }

    @Test
    public void startWithFileShowsImageAndKeywords() throws Exception {
        jipa = Gui.start(Gui.path(image16(30, 20, "OBJECT", "NGC1")));
        JIPACore core = jipa.core;
        assertEquals(new Dimension(30, 20), core.canvas.getImageSize());
        Gui.waitFor("status", () -> core.status.getText().equals("FITS Image loaded.")); // after paints
        assertTrue(Gui.item(core, 1, 0).isEnabled()); // Image Processing
        assertTrue(Gui.item(core, 1, 1).isEnabled()); // FITS Keywords
        assertEquals("Quit", Gui.item(core, 0, 2).getLabel());

        Gui.choose(core, Gui.item(core, 1, 1));
        HeaderDialog hdr = Gui.window(HeaderDialog.class);
        assertTrue(Gui.find(hdr, TextArea.class, null).getText().contains("OBJECT  = 'NGC1    '"));
        // A key press in the keywords dialog, here 'k', is expected to close it.
        hdr.keyDown(new Event(hdr, Event.KEY_PRESS, null), 'k');
        assertFalse(hdr.isShowing());

        // An unbound key returns false, while the IMGPROCKEY shortcut returns true and opens the
        // processing dialog.
        assertFalse(core.frame.keyDown(new Event(core.frame, Event.KEY_PRESS, null), 'z'));
        assertTrue(core.frame.keyDown(new Event(core.frame, Event.KEY_PRESS, null), JIPAMenuBar.IMGPROCKEY));
        assertTrue(Gui.window(ImgProcDialog.class).isShowing());

        Gui.choose(core, Gui.item(core, 2, 0));
        assertTrue(Gui.window(ToolHDialog.class).isShowing());
        Gui.choose(core, Gui.item(core, 2, 1));
        assertTrue(Gui.window(AboutDialog.class).isShowing());
        Gui.choose(core, Gui.item(core, 0, 2)); // Quit closes the window outside the application
        assertFalse(core.frame.isDisplayable());
    }

    @Test
    public void applicationLoadsFromFileDialog() throws Exception {
        // isApplication is static, so it is reset in finally, so that later tests do not start in
        // application mode.
        JIPA.isApplication = true;
        try {
            jipa = Gui.start();
            JIPACore core = jipa.core;
            // In application mode the first File item loads from a file, with its shortcut key
            // shown at the end of the label.
            assertEquals("Load FITS from File ...   " + (char) JIPAMenuBar.LOADFILEKEY, Gui.item(core, 0, 0).getLabel());
            final File file = new File(Gui.path(image16(7, 9)));
            // The key press is queued with invokeLater, because the file dialog it opens is modal
            // and would block a waiting call until it closes.
            EventQueue.invokeLater(() -> core.keyDown(new Event(core.frame, Event.KEY_PRESS, null), JIPAMenuBar.LOADFILEKEY));
            final FileDialog fd = Gui.window(FileDialog.class);
            Gui.onEdt(() -> {
                fd.setDirectory(file.getParent());
                fd.setFile(file.getName());
                // The dialog is hidden with directory and file set, as if the user had chosen
                // them, so the viewer's code can go on and load that file.
                fd.setVisible(false);
            });
            Gui.waitFor("image", () -> core.fimg != null);
            assertEquals(9, core.fimg.h);
        } finally {
            JIPA.isApplication = false;
        }
    }

    @Test
    public void loadFromUrlDialogRefusesBlankText() throws Exception {
        // With -nodestroy the first menu has no Quit, and without an image the processing item is
        // disabled.
        jipa = Gui.start("-nodestroy");
        final JIPACore core = jipa.core;
        assertEquals(1, core.frame.getMenuBar().getMenu(0).getItemCount()); // no Quit
        assertFalse(Gui.item(core, 1, 0).isEnabled());
        // The key press is queued, so this thread can go on to find and fill in the URL dialog.
        EventQueue.invokeLater(() -> core.keyDown(new Event(core.frame, Event.KEY_PRESS, null), JIPAMenuBar.LOADURLKEY));
        UrlDialog dialog = Gui.window(UrlDialog.class);
        TextField field = Gui.find(dialog, TextField.class, null);
        Button load = Gui.find(dialog, Button.class, "Load");

        // Blank text must leave the dialog open and load nothing.
        Gui.onEdt(() -> field.setText("   "));
        Gui.click(load);
        assertTrue(dialog.isShowing());
        assertNull(core.fimg);

        String url = new File(Gui.path(image16(12, 8))).toURI().toString();
        Gui.onEdt(() -> field.setText(url));
        Gui.click(load);
        Gui.waitFor("dialog closed", () -> !dialog.isShowing());
        Gui.waitFor("image", () -> core.fimg != null);
        Gui.waitUntilIdle();
        assertEquals(12, core.fimg.w);
        // The viewer keeps the URL text exactly as it was entered.
        assertEquals(url, core.fitsurl);
    }

    @Test
    public void failedAndAbortedLoadsKeepThePreviousImage() throws Exception {
        jipa = Gui.start(Gui.path(image16(10, 10)));
        JIPACore core = jipa.core;
        FITSImage first = core.fimg;

        // The file starts like a header but is not valid FITS; its error dialog holds the loading
        // thread until it is dismissed.
        core.loadImage(Gui.path("SIMPLE  = not a FITS file".getBytes()));
        Gui.dismissErrorDialog();
        Gui.waitUntilIdle();
        // a repaint shows "Updating image ..." for a moment, then the previous status again
        Gui.waitFor("error status", () -> core.status.getText().startsWith("ERROR"));
        // The failed load must not replace the image shown before.
        assertSame(first, core.fimg);

        // a slow server: the header, then the data a little at a time
        final byte[] head = header(FITSImageTest.image(16, 500, 500));
        // Port 0 lets the system choose a free port; the handler sends the 500 x 500 header at
        // once, then 100 bytes every 100 ms, only 15000 of the 500000 data bytes announced, so the
        // load is still running when it is aborted.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the sleeping handler off the server's own dispatch thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, head.length + 500000);
            OutputStream out = ex.getResponseBody();
            out.write(head);
            try {
                for (int i = 0; i < 150; i++) {
                    Thread.sleep(100);
                    out.write(new byte[100]);
                    out.flush();
                }
            } catch (Exception e) {
            }
            ex.close();
        });
        server.start();
        try {
            core.loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.fits");
            // A newImage with w 500 shows the header has been read and the data are still
            // arriving, which is when the abort is sent.
            Gui.waitFor("slow load", () -> core.newImage != null && core.newImage.w == 500);
            // The abort button's action event goes to the frame in the AWT 1.0 form the program
            // handles.
            core.frame.handleEvent(new Event(core.abortBt, Event.ACTION_EVENT, "Abort"));
            Gui.waitUntilIdle();
            Gui.waitFor("abort status", () -> "WARNING: Loading aborted.".equals(core.status.getText()));
            assertSame(first, core.fimg);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mouseTrackingShowsValueAndRADec() throws Exception {
        jipa = Gui.start(Gui.path(image16(40, 30, "BSCALE", 0.5, "CRVAL1", 150.0, "CRVAL2", 30.0,
            "CRPIX1", 5.5, "CRPIX2", 3.5, "CDELT1", -0.001, "CDELT2", 0.001, "CROTA2", 0.0,
            "CTYPE1", "RA---TAN", "CTYPE2", "DEC--TAN")));
        JIPACore core = jipa.core;
        Gui.waitFor("window", () -> core.canvas.isShowing());
        // The pause lets the window settle before on-screen positions are read.
        Thread.sleep(500);
        Point rel = core.canvas.getRelPos();
        Point screen = core.canvas.getLocationOnScreen();
        // pixel (5, 3): value (5 + 30) * 0.5, at the reference point
        Robot robot = new Robot();
        // Pixel (5, 3) on screen is the canvas corner, minus getRelPos, plus 5 and 3; moving off
        // and back makes a fresh motion event at that pixel.
        robot.mouseMove(screen.x - rel.x + 5, screen.y - rel.y + 3);
        robot.mouseMove(screen.x - rel.x + 5, screen.y - rel.y + 4);
        robot.mouseMove(screen.x - rel.x + 5, screen.y - rel.y + 3);
        Gui.waitFor("tracking", () -> core.status.getText().startsWith("(5,3)"));
        // CRPIX (5.5, 3.5) is the centre of pixel (5, 3), so RA and Dec equal CRVAL: 150 degrees
        // is 10h00m, and Dec is +30; BSCALE 0.5 turns 35 into 17.50.
        assertEquals("(5,3) value=17.50 index=" + core.fimg.getColIdx(new Point(5, 3))
            + " RA=10:00:00.00 Dec=+30:00:00.0", core.status.getText());
        robot.mouseMove(630, 5); // off the image: later windows open under the pointer
    }

    @Test
    public void beanPropertiesAndFormInterface() throws Exception {
        BeanInfo info = Introspector.getBeanInfo(JIPA.class);
        List<String> names = new ArrayList<String>();
        for (PropertyDescriptor d : info.getPropertyDescriptors()) {
            names.add(d.getName());
            if (d.getName().equals("userObject")) assertTrue(d.isBound());
        }
        // The bean must expose exactly these three properties in this order, and userObject must
        // be bound.
        assertEquals(List.of("argv", "formInterface", "userObject"), names);
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));

        jipa = new JIPA();
        String file = Gui.path(image16(8, 8));
        // The form string is URL-encoded key=value pairs joined by &; FITSURL names the file and
        // HSTFOV=true is expected to set hstFov.
        jipa.setFormInterface("FITSURL=" + URLEncoder.encode(file, "UTF-8") + "&HSTFOV=true");
        jipa.init();
        Gui.waitUntilIdle();
        assertTrue(jipa.core.hstFov);
        assertEquals(8, jipa.core.fimg.w);

        final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        jipa.addPropertyChangeListener(events::add);
        // One set must give exactly one event, named userObject and carrying the new value.
        jipa.setUserObject(Color.red);
        assertEquals(1, events.size());
        assertEquals("userObject", events.get(0).getPropertyName());
        assertEquals(Color.red, events.get(0).getNewValue());
    }
}
