/*
 * Builds a non-modal About dialog with a read-only scrolling credits text area in the centre and a
 * Dismiss button below it. Clicking the button or closing the window hides the dialog through
 * handleEvent. The nested canvas loads an icon image, either from byte tables for two fixed names
 * or from a class-path resource. It then waits until the image's size is known and paints the icon
 * centred in its bounds.
 */
package jipa;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;

/**
 * Program about box for JIPA
 */
public final class AboutDialog extends Dialog {
	public static final String CLASSNAME = "AboutDialog";
	public static boolean DEBUG = false;
	private URL url = null;
	private IconCanvas ic = null;
	private TextArea ta = null;
	private Button dismiss = null;

public AboutDialog (Frame parent) {
	// Passing false makes the dialog non-modal, so the parent frame stays usable while it is
	// shown.
	super (parent, "About JIPA", false);
	if (DEBUG) System.out.println (CLASSNAME + ".Constructor:");
	setBackground (C.DEFAULT_BGRD);
	setLayout (new BorderLayout ());

	try {                     // fall back to the three-argument constructor where the four-argument one is missing
		ta = new TextArea ("", 10, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
	} catch (NoSuchMethodError e) {
		ta = new TextArea ("", 10, 40);
	}
	ta.setBackground (C.DEFAULT_BGRD);
	ta.setForeground (C.DEFAULT_FGRD);
	ta.setEditable (false);
	// A fixed-width font keeps the leading spaces lining up each credit line as a centred column.
	ta.setFont (new Font ("Courier", Font.PLAIN, 12));
	ta.appendText ("\n");
	ta.appendText ("    Java Image Preview Application\n");
	ta.appendText ("          Version 1.42, 09/2002\n");
	ta.appendText ("\n");
	ta.appendText ("           Space Telescope\n");
	ta.appendText ("    European Coordinating Facility\n");
	ta.appendText ("\n");
	ta.appendText ("             Alex Sample\n");
	ta.appendText ("           Jordan Example\n");
	ta.appendText ("\n");
	add ("Center", ta);

	dismiss = new Button ("Dismiss");
	dismiss.setForeground (C.DEFAULT_FGRD);
	add ("South", dismiss);
	}

public boolean handleEvent (Event evt) {
	// Hiding rather than disposing lets the same instance be shown again; the event still goes on
	// to the superclass.
	if ((evt.target == dismiss && evt.id == evt.ACTION_EVENT) || (evt.id == evt.WINDOW_DESTROY)) hide ();
	return super.handleEvent (evt);
	}

public static class IconCanvas extends Canvas {

private Image theIcon;
private final AboutDialog owner; // outer class reference

/**
 * Any failure while loading the icon propagates out of the constructor, so no canvas exists
 * without an icon.
 */
public IconCanvas (AboutDialog owner, String iconfn) throws Exception {
	super ();
	this.owner = owner; // make ref to outer class
	theIcon = null;
	if (DEBUG) System.out.println (CLASSNAME + "$IconCanvas.Constructor:");
	theIcon = loadImageViaGetResourceAsStream (this, iconfn);
	if (DEBUG) System.out.println (CLASSNAME + "$IconCanvas.Constructor: end");
	}

public Image loadImageViaGetResourceAsStream (Component comp, String iconfn) throws Exception {
	InputStream is = null;
	byte[] buffer = null;
	byte[] ib = null;
	// Names are matched exactly; any name other than the two built-in ones is read as a resource
	// relative to this class.
	if (iconfn.compareTo ("JIPAIcon16.gif") == 0) {
		ib = new byte[C.ICON16INTDUMP.length];
		// The cast keeps only the low eight bits of each table entry.
		for (int i = 0; i < C.ICON16INTDUMP.length; i ++) ib[i] = (byte)C.ICON16INTDUMP[i];
		}
	else
	if (iconfn.compareTo ("JIPAIcon32.gif") == 0) {
		ib = new byte[C.ICON32INTDUMP.length];
		for (int i = 0; i < C.ICON32INTDUMP.length; i ++) ib[i] = (byte)C.ICON32INTDUMP[i];
		}
	else {
		is = getClass().getResourceAsStream (iconfn);
		if (is == null)
			if (DEBUG) throw new Exception ("IconCanvas.loadImageViaGetResourceAsStream: WARNING - Icon NOT found, " + iconfn);
			else                          throw new Exception ("");
		try {                 // retrieve GIF image from input stream as byte array
			buffer = is.readAllBytes ();
		} catch (Exception e) {
			throw new Exception ("IconCanvas.loadImageViaGetResourceAsStream: " + e + " " + iconfn);
		} finally {
			// Closing in finally releases the stream whether reading succeeded or threw.
			is.close ();
			}
		ib = buffer;
		}
	// Decoding is asynchronous, so getWidth and getHeight return -1 until the size is known, which
	// the loops below wait for.
	Image image = Toolkit.getDefaultToolkit().createImage (ib);
	int w, h;
	// busy-wait until the image dimensions are known
	while ((w = image.getWidth (comp)) < 0) ;
	while ((h = image.getHeight (comp)) < 0) ;
	return image;
	}

public void paint (Graphics g) {
	if (theIcon == null) return;
	if (DEBUG) System.out.println (CLASSNAME + "$IconCanvas.paint:");
	Dimension us = size ();
	Dimension ps = preferredSize ();
	// Shifting the spare space right by one halves it; a 40-pixel canvas and a 32-pixel icon give
	// x = 4.
	g.drawImage (theIcon, (us.width - ps.width) >> 1, (us.height - ps.height) >> 1, this);
	if (DEBUG) System.out.println (CLASSNAME + "$IconCanvas.paint: end");
	}

public Dimension preferredSize () {
	int w = theIcon.getWidth (this);
	int h = theIcon.getHeight (this);
	// Clamping to at least 1 keeps the preferred size positive while the dimensions still read -1.
	int W = Math.max (w, 1);
	int H = Math.max (h, 1);
	return new Dimension (W, H);
	}
} // end of class IconCanvas nested in outer class
} // end of class AboutDialog
