package jipa;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;

/**
 * AWT menu bar for the JIPA window. Each selectable item maps to an int id that is passed to
 * JIPACore.menuSelection, and enableMenuItem takes the same ids.
 */
public class JIPAMenuBar extends MenuBar {

// ...Class constants.
    public static final String CLASSNAME = "JIPAMenuBar";
    public static boolean DEBUG = false;
    public static String HSTFOV_SHOW = "Show HST Apertures"; 
    public static String HSTFOV_HIDE = "Hide HST Apertures"; 

// ...Object variables and structures.
    private JIPACore core;

// ...File menu.
    private Menu file;

// ......Quit.
    private MenuItem quit;
    /**
     * The menu ids 1 to 8 must stay distinct, because both lookupMenuItem and enableMenuItem
     * dispatch on them.
     */
    public static final int QUIT = 1;
    
// ......Load FITS file.
    private MenuItem loadFile;
    public static final int LOADFILE = 2;
    public static final int LOADFILEKEY = 'l';

// ......Load FITS file from a URL.
    private MenuItem loadUrl;
    public static final int LOADURL = 3;
    public static final int LOADURLKEY = 'u';

// ...Tools menu
    private Menu tools;

// ......Image processing.
    private MenuItem imgproc;
    public static final int IMGPROC = 7;
    public static final int IMGPROCKEY = 'p';

// ......FITS keywords.
    private static final int HSTFOV_MENUIDX = 3;
    private MenuItem header;
    public static final int HDR = 4;
    public static final int HDRKEY = 'k';

// ......HST Field of View.
    private MenuItem hstfov;
    public static final int HSTFOV = 8;

// ...Help menu.
    private Menu help;

// ......Tool help.
    private MenuItem toolh;
    public static final int TOOLH = 5;

// ......About.
    private MenuItem about;
    public static final int ABOUT = 6;


// PUBLIC METHODS

/**
 * JIPAMenuBar constructor.
 */
    public JIPAMenuBar(JIPACore mcore) {

// ...Remember the main part.
        core = mcore;

// ...Print menu bar
        file = new Menu("File");
        add(file);
            loadFile = new MenuItem("Load FITS from File ...   l");
// The load-from-file item is always created, but it is only put in the File menu when running as
// an application. Otherwise it still exists and can be enabled, but it is never shown.
if (JIPA.isApplication) {
    loadFile.disable();
    file.add(loadFile);
}
            loadUrl = new MenuItem("Load FITS from URL ...  u");
            loadUrl.disable(); 
            file.add(loadUrl);
        // When nodestroy is set, no Quit item or separator is built and quit stays null.
        if (core.nodestroy) {
// ...When running embedded in a browser window, there is no need to quit
// ...from the applet.
            if (DEBUG) System.out.println("JIPAMenuBar.constructor: menu item " +
                                          "quit is disabled");
        } else {
            file.addSeparator();
            quit = new MenuItem("Quit");
            file.add(quit);
        }

// ...The Tools menu. The image processing and FITS keyword items start
// ...disabled.
        tools = new Menu("Tools");
        add(tools);
            imgproc = new MenuItem("Image Processing ...  p");
            imgproc.disable();
            tools.add(imgproc);
            header = new MenuItem("FITS Keywords ...      k");
            header.disable();
            tools.add(header);
        // The HST item and its separator exist only when the hstFov switch is set. If it is not
        // set, hstfov stays null until addHstFovItem creates it.
        if (core.hstFov) {
// ...The HST FOV has been enabled as a command line switch.
            tools.addSeparator();
            hstfov = new MenuItem(HSTFOV_SHOW);
            tools.add(hstfov);
        } else {
// ...The HST FOV switch has NOT been set; no MenuItem is created.
            if (DEBUG) System.out.println("JIPAMenuBar.constructor: menu item " +
                                          "hstfov is disabled");
        }

// ...The Help menu.
        help = new Menu("Help");
        // The Help menu is registered as the help menu and also added, so it appears after File
        // and Tools.
        setHelpMenu(help);
        add(help);
            toolh = new MenuItem("Tools");
            help.add(toolh);
            about = new MenuItem("About");
            help.add(about);

    }


/**
 * What to do(JIPACore) when selecting a MenuItem.
 */
    public boolean lookupMenuItem(MenuItem p) {

        // Items are matched by reference, not by label. The first match sends its id to the core
        // and returns true.
        if (p == quit) {
           core.menuSelection(JIPAMenuBar.QUIT);
           return true;
        } else

// ...Image processing menu item.
        if (p == imgproc) {
            core.menuSelection(JIPAMenuBar.IMGPROC);
            return true;
        } else

// ...Load FITS file.
        if (p == loadFile) {
           core.menuSelection(JIPAMenuBar.LOADFILE);
           return true;
        } else

// ...Load FITS file from URL.
        if (p == loadUrl) {
           core.menuSelection(JIPAMenuBar.LOADURL);
           return true;
        } else

// ...FITS header.
           if (p == header) { 
           core.menuSelection(JIPAMenuBar.HDR);
           return true;
        } else

// ...HST FOV.
        if (p == hstfov) { 
           core.menuSelection(JIPAMenuBar.HSTFOV);
           return true;
        } else

// ...Tool help
        if (p == toolh) { 
           core.menuSelection(JIPAMenuBar.TOOLH);
           return true;
        } else

// ...About
        if (p == about) { 
           core.menuSelection(JIPAMenuBar.ABOUT);
           return true;
        }


// ...Evidently didn't select a menu item -- return false.
        return false;
    }


/**
 * Enable/disable a menu item.
 */
    public boolean enableMenuItem(int menuId, boolean state) {

        // Unknown ids return false without touching any item.
        switch (menuId) {

          case QUIT:
            if (state) { quit.enable();
            } else { quit.disable(); }
            return true;

          case LOADFILE:
            if (state) { loadFile.enable();
            } else { loadFile.disable(); }
            return true;

          case LOADURL:
            if (state) { loadUrl.enable();
            } else { loadUrl.disable(); }
            return true;

          case HDR:
            if (state) { header.enable();
            } else { header.disable(); }
            return true;

          case TOOLH:
            if (state) { toolh.enable();
            } else { toolh.disable(); }
            return true;

          case ABOUT:
            if (state) { about.enable();
            } else { about.disable(); }
            return true;

          case IMGPROC:
            if (state) { imgproc.enable();
            } else { imgproc.disable(); }
            return true;

          case HSTFOV:
            // The HST item may not exist, so this case is a no-op when it is null but still
            // reports the id as handled.
            if (hstfov != null) {

            if (state) {
                hstfov.enable();
            } else {
                hstfov.disable();
                // Disabling the HST item also resets its label to "Show", so it starts from the
                // show state when enabled again.
                setHstFovLabel(true);
            }
            }
            return true;
                      

// ...Don't recognize requested menu item -- return false.
          default:
            return false;
        }
    }


/**
 * Toggle the label of the HST FOV menu item.
 */
    public void toggleHstFovLabel() {

        // The toggle does nothing unless the hstFov switch was set at startup.
        if (!core.hstFov) { return; }

        // The label text doubles as the state: if it currently reads "Show", it flips to "Hide",
        // and any other label flips back to "Show".
        if (hstfov.getLabel().compareTo(JIPAMenuBar.HSTFOV_SHOW) == 0) {
            setHstFovLabel(false);
        } else {
            setHstFovLabel(true);
        }
    }


/**
 * Add the HST menu item at index 3 in the Tools menu, after a separator.
 * If an HST FOV item already exists, then reuse that item but do just change
 * it's string.
 */
    public void addHstFovItem(String hstapstr) {

        if (tools == null) { return; }

        // The item is added only when Tools holds just its two fixed items. With 3 or more items,
        // for example separator and HST item already present, it returns without change.
        if (tools.getItemCount() > HSTFOV_MENUIDX-1) { return; }

        // The separator is created only together with a new item, so an existing item is
        // relabelled and re-added without a second separator.
        if (hstfov == null) {
            tools.addSeparator();
            hstfov = new MenuItem(hstapstr);
            tools.add(hstfov);
        }

        hstfov.setLabel(hstapstr);

        tools.add(hstfov);
    }


/**
 * Remove the HST menu item and its separator from the Tools menu.
 */
    public void removeHstFovItem() {

        if (hstfov != null) {
            // The item at index 3 is removed before the separator at index 2. Removing in the
            // other order would shift the HST item down onto index 2.
            tools.remove(HSTFOV_MENUIDX);
            tools.remove(HSTFOV_MENUIDX-1);
            hstfov = null;
        }
    }


/**
 * Set the label of the HST FOV menu item.
 */
    public void setHstFovLabel(boolean showFovs) {

        if (showFovs) {
            hstfov.setLabel(JIPAMenuBar.HSTFOV_SHOW);
        } else {
            hstfov.setLabel(JIPAMenuBar.HSTFOV_HIDE);
        }
    }

}
