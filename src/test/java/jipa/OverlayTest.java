/*
 * Tests that the viewer draws and removes field-of-view overlays, one from a menu item that
 * fetches an archive file over HTTP and one from vectors passed to setUserObject. Each test starts
 * JIPA through Gui.start, checks the labels and item count of the menu at index 1, and samples
 * painted canvas pixels relative to the image centre. The first test also starts a separate HTTP
 * server process and routes HTTP to it through the proxy system properties. close() destroys both
 * and clears those properties after each test.
 */
package jipa;

import static jipa.FitsFiles.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class OverlayTest {

    private JIPA jipa;
    private Process server;

    @After
    public void close() {
        if (jipa != null) jipa.destroy();
        if (server != null) server.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The canvas as it paints itself; (dx, dy) about the image centre. */
    private static int pixel(JIPACore core, int dx, int dy) {
        // Paints the whole canvas offscreen, then maps (dx, dy) to a screen point as half the
        // virtual size minus getRelPos. Masking with 0xffffff drops alpha so results compare with
        // Color values masked the same way.
        Dimension size = core.canvas.size();
        BufferedImage shot = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = shot.getGraphics();
        core.canvas.doPaint(g, size.width, size.height);
        Dimension v = core.canvas.virtualSize();
        return shot.getRGB(v.width / 2 - core.canvas.getRelPos().x + dx, v.height / 2 - core.canvas.getRelPos().y + dy) & 0xffffff;
    }

    @Test
    public void hstItemShowsAndHidesTheArchiveOverlayRotatedByThePositionAngle() throws Exception {
        int port;
        // Port 0 picks a free port; the socket is closed before the child process binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/ArchiveServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its startup line, so no request is sent before it is
        // listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        // xi = x + y, eta = y (arcsec per mm) at Dec 0: the image's up points 45 deg east of
        // north, so the overlay turns by 360 - 45 = 315 deg and its square (+-40 pixels) becomes
        // a diamond with corners 56 pixels out on the axes.
        jipa = Gui.start("-hstfov", Gui.path(concat(header(FITSImageTest.dss(200, 200, "+", 0, 0, 100000, 1.0)),
            data(16, new double[200 * 200]))));
        JIPACore core = jipa.core;
        assertEquals(45.0, new TrueNorthCalculation(core.fimg).getPositionAngle(), 0.01);
        assertTrue(Gui.item(core, 1, 3).isEnabled());
        assertEquals(JIPAMenuBar.HSTFOV_SHOW, Gui.item(core, 1, 3).getLabel());

        Gui.choose(core, Gui.item(core, 1, 3));
        assertEquals(JIPAMenuBar.HSTFOV_HIDE, Gui.item(core, 1, 3).getLabel());
        int yellow = Color.yellow.getRGB() & 0xffffff;
        // The diamond's edges satisfy |x| + |y| = 56, and 28 + 28 = 56.
        assertEquals(yellow, pixel(core, 28, 28));   // on the diamond's edge
        assertEquals(yellow, pixel(core, -28, -28));
        // (40, 0) lies inside the diamond, since 40 is less than 56, so no edge is drawn there.
        assertNotEquals(yellow, pixel(core, 40, 0)); // where the unrotated square's edge would be

        Gui.choose(core, Gui.item(core, 1, 3));
        assertEquals(JIPAMenuBar.HSTFOV_SHOW, Gui.item(core, 1, 3).getLabel());
        assertNotEquals(yellow, pixel(core, 28, 28));
    }

    @Test
    public void userObjectAddsAndRemovesOverlays() throws Exception {
        jipa = Gui.start(Gui.path(concat(header(FITSImageTest.image(16, 100, 100)), data(16, new double[10000]))));
        JIPACore core = jipa.core;
        File file = new File(Gui.path(" POLYGON(-30,-20,30,-20,30,20,-30,20)\n".getBytes()));
        String url = file.toURI().toString();
        java.awt.Menu tools = core.frame.getMenuBar().getMenu(1);

        // An unrecognised action such as MOVE leaves the menu at two items and sets no overlay.
        Vector<Object> unknown = new Vector<Object>();
        unknown.add(url);
        unknown.add("MOVE");
        jipa.setUserObject(unknown);
        assertEquals(2, tools.getItemCount());
        assertNull(core.overlay);

        Vector<Object> add = new Vector<Object>();
        add.add(url);
        add.add("ADD");
        add.add("COLOR");
        add.add(Color.green);
        jipa.setUserObject(add);
        // Adding appends a separator and a hide item, taking the count from 2 to 4.
        assertEquals(4, tools.getItemCount());
        assertEquals(JIPAMenuBar.HSTFOV_HIDE, tools.getItem(3).getLabel());
        int green = Color.green.getRGB() & 0xffffff;
        // The polygon spans x from -30 to 30 and y from -20 to 20, so (30, 0) and (0, -20) lie on
        // its edges.
        assertEquals(green, pixel(core, 30, 0));
        assertEquals(green, pixel(core, 0, -20));
        for (File fd : new File("/proc/self/fd").listFiles()) // the overlay file is read and closed
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());

        Vector<Object> remove = new Vector<Object>(add.subList(0, 2));
        // The lowercase "remove" is still expected to drop the overlay.
        remove.set(1, "remove");
        jipa.setUserObject(remove);
        assertEquals(2, tools.getItemCount());
        assertNotEquals(green, pixel(core, 30, 0));

        jipa.setUserObject(add); // the item comes back after its separator
        assertEquals(4, tools.getItemCount());
        assertEquals("-", tools.getItem(2).getLabel());
    }
}
