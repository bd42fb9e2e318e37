package jipa;

import java.applet.Applet;
import java.net.URL;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The JIPA viewer as an applet, an application (main) and a bean (argv, formInterface,
 * userObject). Settings: the FITS image to show at start, HSTFOV (the HST apertures menu item)
 * and NODESTROY (no Quit item). They come from argv <code>[-hstfov] [-nodestroy] [FITS file or
 * URL]</code>, from formInterface as a form query string (FITSURL=...&amp;HSTFOV=true), or from
 * the applet parameters FITSURL, HSTFOV and NODESTROY in a host.
 */
public class JIPA extends Applet {

    public static final String CLASSNAME = "JIPA";
    public static boolean DEBUG = false;

    /** True when started through main. */
    public static boolean isApplication = false;

    private String[] argv = null;
    private String formInterface = null;
    private Object userObject = null;
    JIPACore core = null;

    public static void main(String[] args) {
        isApplication = true;
        JIPA jipa = new JIPA();
        jipa.setArgv(args);
        // With no host, main makes the lifecycle calls itself.
        jipa.init();
        jipa.start();
    }

    /** Whether a host (applet viewer, browser plug-in, javaws) runs this applet: only a host gives it a stub. */
    public boolean isHosted() {
        try {
            // Without a stub this call throws NullPointerException, which is taken to mean not
            // hosted.
            getCodeBase();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** The document base in a host; javaws gives none for an applet-desc, then the code base. */
    URL getBase() {
        return getDocumentBase() != null ? getDocumentBase() : getCodeBase();
    }

    public void init() {
        String fitsurl = null;
        boolean hstFov = false;
        boolean nodestroy = false;
        // Only one source is used: formInterface first, then argv, then applet parameters.
        if (formInterface != null) {
            StringTokenizer pairs = new StringTokenizer(formInterface, "&");
            while (pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                int eq = pair.indexOf('=');
                // Pairs without '=' are skipped; names are case-insensitive, and a later duplicate
                // wins.
                if (eq < 0) continue;
                String name = pair.substring(0, eq).toUpperCase();
                // Values are URL-decoded, so '+' becomes a space and %xx escapes are undone.
                String value = URLDecoder.decode(pair.substring(eq + 1));
                if (name.equals("FITSURL")) fitsurl = value;
                else if (name.equals("HSTFOV")) hstFov = value.equalsIgnoreCase("true");
                else if (name.equals("NODESTROY")) nodestroy = value.equalsIgnoreCase("true");
            }
        } else if (argv != null) {
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].equalsIgnoreCase("-hstfov")) hstFov = true;
                else if (argv[i].equalsIgnoreCase("-nodestroy")) nodestroy = true;
                else fitsurl = argv[i];
            }
        } else if (isHosted()) {
            fitsurl = getParameter("FITSURL");
            // A missing parameter gives null, which compares as false.
            hstFov = "true".equalsIgnoreCase(getParameter("HSTFOV"));
            nodestroy = "true".equalsIgnoreCase(getParameter("NODESTROY"));
        }
        if (DEBUG) System.out.println(CLASSNAME + ".init: fitsurl=" + fitsurl + " hstfov=" + hstFov + " nodestroy=" + nodestroy);
        // Overlay commands set before this point are only stored, because core is still null.
        core = new JIPACore(this, fitsurl, hstFov, nodestroy);
    }

    public void destroy() {
        // core is null if init never ran.
        if (core != null) core.frame.dispose();
    }

    public String[] getArgv() { return argv; }
    public void setArgv(String[] argv) { this.argv = argv; }

    public String getFormInterface() { return formInterface; }
    public void setFormInterface(String formInterface) { this.formInterface = formInterface; }

    public Object getUserObject() { return userObject; }

    /**
     * Fires a PropertyChangeEvent for "userObject". A Vector [overlay URL, "ADD" or "REMOVE", tag/value
     * pairs] adds or removes an overlay.
     */
    public void setUserObject(Object userObject) {
        Object old = this.userObject;
        this.userObject = userObject;
        // Component.firePropertyChange skips the event when old and new values are equal and
        // non-null.
        firePropertyChange("userObject", old, userObject);
        // Values other than a Vector are only stored.
        if (core != null && userObject instanceof Vector) core.overlayCommand((Vector) userObject);
    }
}
