/*
 * Ties the viewer together: the constructor builds the frame, status line, Abort button and
 * canvas, and starts a load when a FITS name was given. loadImage hands the name to an Invoker
 * thread. loadImage2 turns the name into a URL, lets a FITSImage load itself and waits for it, and
 * swaps it in as fimg only on success. While a load runs, enableLoad turns off the load menu items
 * and sets loading, which keyDown checks so hotkeys start no second load. Menus, hotkeys, the
 * mouse and the bean's userObject all end in methods here.
 */
package jipa;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Panel;
import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * The viewer behind JIPA: the main window, loading, menus, dialogs, keys and mouse tracking.
 */
public class JIPACore {

    public static final String CLASSNAME = "JIPACore";
    public static boolean DEBUG = false;

    JIPA applet;
    JIPAFrame frame;
    Status status;
    ImageCanvas canvas;
    Button abortBt;
    ColorGenerator cg;
    /** The image on show. */
    FITSImage fimg = null;
    /** The image being loaded; null when no load runs. */
    FITSImage newImage = null;
    Overlay overlay = null;
    boolean nodestroy;
    boolean hstFov;
    String fitsurl;
    private boolean flipX = false;
    private boolean flipY = false;
    /**
     * True between enableLoad(false) and enableLoad(true); only enableLoad sets it.
     */
    private boolean loading = false;
    private HeaderDialog hdrDialog;
    private ImgProcDialog imgDialog;

    public JIPACore(JIPA applet, String fitsurl, boolean hstFov, boolean nodestroy) {
        this.applet = applet;
        this.fitsurl = fitsurl;
        this.hstFov = hstFov;
        this.nodestroy = nodestroy;
        status = new Status(Status.DEFAULT_TEXT, Status.INFO);
        status.setEditable(false);
        cg = new ColorGenerator();
        frame = new JIPAFrame("JIPA", this);
        canvas = new ImageCanvas(this, cg, 1.0);
        canvas.addColorObserver(cg);
        abortBt = new Button("Abort");
        Panel bottom = new Panel();
        bottom.setLayout(new BorderLayout(0, 0));
        bottom.add("Center", status);
        bottom.add("East", abortBt);
        frame.setLayout(new BorderLayout(0, 0));
        frame.add("Center", new ScrollPanel(this, canvas));
        frame.add("South", bottom);
        frame.setBackground(C.DEFAULT_BGRD);
        status.setParentFrame(frame);
        hdrDialog = new HeaderDialog(frame);
        hdrDialog.pack();
        // The HST apertures item stays off until an image is on show; loadImage2 turns it on.
        frame.enableMenuItem(JIPAMenuBar.HSTFOV, false);
        enableLoad(true);
        frame.resize(640, 600);
        frame.show();
        if (fitsurl != null) loadImage(fitsurl);
    }

    private void enableLoad(boolean on) {
        loading = !on;
        frame.enableMenuItem(JIPAMenuBar.LOADFILE, on);
        frame.enableMenuItem(JIPAMenuBar.LOADURL, on);
    }

    public boolean getFlipX() { return flipX; }
    public boolean getFlipY() { return flipY; }

    /**
     * Flips the image on show (FITSImage.setFlipXY); the image is rebuilt by the next colour
     * notification.
     */
    void setFlip(boolean x, boolean y) {
        // With no image, the new flags are dropped, not stored. The stored flags are passed to
        // each image loaded later, so flips carry over between images.
        if (fimg == null || (x == flipX && y == flipY)) return;
        fimg.setFlipXY(x, y);
        flipX = x;
        flipY = y;
    }

    /**
     * Starts loading on an Invoker thread.
     */
    public void loadImage(String name) {
        new Invoker(this, name).start();
    }

    /**
     * Loads a FITS image from the class path (JAR) or a URL and shows it; on failure or abort the
     * previous image stays.
     */
    public void loadImage2(String name) {
        URL url;
        boolean isInJar = false;
        enableLoad(false);
        try {
            // Class.getResource resolves a name without a leading slash against the jipa package.
            // A blank name skips the lookup, and string2URL then refuses it.
            URL res = (name == null || name.trim().length() == 0) ? null : FITSImage.class.getResource(name);
            if (res != null) {
                url = res;
                isInJar = true;
            } else {
                url = string2URL(name);
            }
        } catch (FITSException fe) {
            status.setText(fe.getMessage(), Status.ERROR, true);
            enableLoad(true);
            return;
        }
        // The overlay and HST item stay off during the load, even if the load later fails.
        if (overlay != null) overlay.setVisible(false);
        frame.enableMenuItem(JIPAMenuBar.HSTFOV, false);
        FITSImage img = new FITSImage(status, cg.getImgColorModel(), url, name, isInJar, flipX, flipY);
        newImage = img;
        img.start();
        // Read once before waiting: a null thread means the load is already over, and the loop
        // below does not wait at all.
        Thread loader = img.loadThread; // null if the load has already ended
        synchronized (img) {
            // Polls every 200 ms while holding img's monitor, as wait needs. The loop ends when
            // the image is loaded or aborted, the loader thread has ended, or this thread is
            // interrupted.
            while (!img.isLoaded() && !img.isAborted() && loader != null && loader.isAlive()) {
                try {
                    img.wait(200);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // After an interrupted wait the image may be neither loaded nor aborted; then, as on any
        // other failure, the previous image stays on show.
        newImage = null;
        if (img.isAborted()) {
            try {
                // Waits at most 5 s for the loader to end.
                if (loader != null) loader.join(5000); // its last progress report comes before this message
            } catch (InterruptedException e) {
            }
            status.setText("Loading aborted.", Status.WARNING);
        } else if (img.isLoaded()) {
            fimg = img;
            // An overlay made for the old image is dropped; choosing the HST item makes a new one
            // for fimg.
            overlay = null;
            canvas.setOverlay(null);
            canvas.setImage(fimg, canvas.getZoom());
            status.setPrevStatus();
            hdrDialog.newHeader(fimg.dumpAllFields());
            frame.enableMenuItem(JIPAMenuBar.IMGPROC, true);
            frame.enableMenuItem(JIPAMenuBar.HDR, true);
            canvas.repaint();
        }
        // Turned back on whenever some image, new or old, is on show.
        if (fimg != null) frame.enableMenuItem(JIPAMenuBar.HSTFOV, true);
        enableLoad(true);
    }

    /**
     * Blank text is refused; text with a protocol is that URL; other text is a file path in the
     * application and relative to the document base in a host.
     */
    public URL string2URL(String text) throws FITSException {
        if (text == null || text.trim().length() == 0) {
            throw new FITSException("No FITS file or URL given.");
        }
        String s = text.trim();
        try {
            if (s.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) return new URL(s);
            // Relative text in a host resolves against getBase.
            if (applet.isHosted() && !JIPA.isApplication) return new URL(applet.getBase(), s);
            return new File(s).getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new FITSException("Malformed URL: " + s);
        }
    }

    public void menuSelection(int item) {
        if (DEBUG) System.out.println(CLASSNAME + ".menuSelection: item=" + item);
        switch (item) {
            case JIPAMenuBar.LOADFILE:
                FileDialog fd = new FileDialog(frame, "Load FITS from File", FileDialog.LOAD);
                fd.show();
                // getFile is null when the dialog is cancelled; fitsurl is updated only for URL
                // loads, not for file loads.
                if (fd.getFile() != null) loadImage(new File(fd.getDirectory(), fd.getFile()).getPath());
                break;
            case JIPAMenuBar.LOADURL:
                UrlDialog ud = new UrlDialog(this, "Load FITS from URL", true);
                ud.show();
                String u = ud.getUrlString();
                if (u != null) {
                    fitsurl = u;
                    loadImage(u);
                }
                break;
            case JIPAMenuBar.IMGPROC:
                // The dialog is built once and reused, so its settings survive hiding.
                if (imgDialog == null) {
                    imgDialog = new ImgProcDialog(this, cg);
                    imgDialog.pack();
                }
                imgDialog.show();
                break;
            case JIPAMenuBar.HDR:
                hdrDialog.show();
                break;
            case JIPAMenuBar.TOOLH:
                ToolHDialog th = new ToolHDialog(frame);
                th.pack();
                th.show();
                break;
            case JIPAMenuBar.ABOUT:
                AboutDialog ad = new AboutDialog(frame);
                ad.pack();
                ad.show();
                break;
            case JIPAMenuBar.HSTFOV:
                if (fimg == null) break;
                // The overlay is made lazily for the image on show; each later choice toggles its
                // visibility and the item's label.
                if (overlay == null) {
                    overlay = new Overlay(fimg);
                    canvas.setOverlay(overlay);
                }
                overlay.setVisible(!overlay.isVisible());
                frame.setHstFovLabel(!overlay.isVisible());
                canvas.repaint();
                break;
            case JIPAMenuBar.QUIT:
                // In the application this ends the JVM; in a host only the frame is disposed.
                if (JIPA.isApplication) System.exit(0);
                frame.dispose();
                break;
        }
    }

    /**
     * The hotkeys do what their menu item does, while that item is enabled.
     */
    public boolean keyDown(Event e, int key) {
        if (DEBUG) System.out.println(CLASSNAME + ".keyDown: key=" + key);
        // The file hotkey works only in the application, and no load hotkey works while a load
        // runs.
        if (key == JIPAMenuBar.LOADFILEKEY && JIPA.isApplication && !loading) {
            menuSelection(JIPAMenuBar.LOADFILE);
        } else if (key == JIPAMenuBar.LOADURLKEY && !loading) {
            menuSelection(JIPAMenuBar.LOADURL);
        } else if (key == JIPAMenuBar.IMGPROCKEY && fimg != null) {
            menuSelection(JIPAMenuBar.IMGPROC);
        } else if (key == JIPAMenuBar.HDRKEY && fimg != null) {
            menuSelection(JIPAMenuBar.HDR);
        } else {
            // Other keys return false, reporting them as not handled.
            return false;
        }
        return true;
    }

    /**
     * Shows the pixel under the mouse: position, value, colour index and, with a WCS, RA and Dec.
     */
    public void mouseTrack(Point p, boolean down) {
        // With no image, or an image without a pixel map yet, the status line is left as it is.
        if (fimg == null || fimg.getImageMap() == null) return;
        String s = "(" + p.x + "," + p.y + ") value=" + fimg.physPix(p).trim() + " index=" + fimg.getColIdx(p);
        if (fimg.isWcsOk()) {
            try {
                s += " " + fimg.xy2RADec(p.x, p.y);
            } catch (FITSException fe) {
                // A failed conversion shows its message in place of the coordinates.
                s += " " + fe.getMessage();
            }
        }
        status.setText(s, Status.INFO);
    }

    /**
     * userObject's Vector [overlay URL, "ADD" or "REMOVE", tag/value pairs]: ADD shows that
     * overlay on the image and adds the HST item; REMOVE hides it and removes the item.
     */
    void overlayCommand(Vector v) {
        // Vectors shorter than two elements or without a String action are ignored; the action
        // matches in any letter case.
        if (v.size() < 2 || !(v.elementAt(1) instanceof String)) return;
        String action = ((String) v.elementAt(1)).toUpperCase();
        if (action.equals("ADD")) {
            // ADD replaces any earlier overlay; the overlay is tied to fimg only if an image is on
            // show.
            overlay = new Overlay(v);
            if (fimg != null) overlay.setImage(fimg);
            overlay.setVisible(true);
            frame.addHstFovItem(JIPAMenuBar.HSTFOV_HIDE);
            frame.setHstFovLabel(false);
            canvas.setOverlay(overlay);
        } else if (action.equals("REMOVE")) {
            // REMOVE hides the overlay but keeps the object.
            if (overlay != null) overlay.setVisible(false);
            frame.removeHstFovItem();
        } else {
            // An unknown action changes nothing and skips the repaint.
            return;
        }
        canvas.repaint();
    }
}
