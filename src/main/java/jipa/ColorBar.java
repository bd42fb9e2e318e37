package jipa;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.util.Observable;
import java.util.Observer;

/**
 * Canvas showing the bar color model as a ramp of pixel indices, repainted when its ColorGenerator
 * reports a change meant for it.
 */
public class ColorBar extends Canvas implements Observer {

public static final String CLASSNAME = "ColorBar";
public static boolean DEBUG = false;

ColorGenerator cg = null;
SerIndexColorModel cm = null;
Image cbImage;
byte[] colorBarData = new byte[C.COLORBARSZ.width * C.COLORBARSZ.height];

public ColorBar (ColorGenerator cg) {
	super ();
	this.cg = cg;
	cg.addObserver (this);
	if (DEBUG) System.out.print (CLASSNAME + ".ColorBar: colorBarData=[");
	for (int row = 0; row < C.COLORBARSZ.height; row++)
		for (int i = 0; i < C.COLORBARSZ.width; i++) {
			// Each pixel holds its column number, so all rows share one ramp; the byte cast wraps,
			// so column 256 maps back to index 0.
			colorBarData[row * C.COLORBARSZ.width + i] = (byte)i;
			if (DEBUG) System.out.print (colorBarData[row * C.COLORBARSZ.width + i] + ",");
			}
	if (DEBUG) System.out.println ("]");
	}

public void update (Observable o, Object arg) { // use paramter-less repaint() to trigger calling of paint()
	// The generator is taken from the notification argument, not from the Observable; any other
	// argument type throws ClassCastException.
	cg = (ColorGenerator)arg;
	int addressee = cg.getAddressee ();
	// Only addressees 1 and -1 refresh the bar; other values leave the color model unchanged.
	if (addressee == 1 || addressee == -1) {
		cm = cg.getBarColorModel ();
		if (DEBUG) System.out.println (CLASSNAME + ".update: received notification");
		repaint (); // trigger update() for painting the color bar
		if (DEBUG) System.out.println (CLASSNAME + ".update: Done with repainting");
		}
	} // end of update

/**
 * Specialized fast update method. Replace original update method of class Component. paint(g) is invoked immediately without clearing the canvas.
 * Invoced by the AWT implementation to force a window update in response to a repaint request.
 */
public void update (Graphics g) {
	if (DEBUG) System.out.println (CLASSNAME + ".update: Component.update");
	paint (g);
	}

/**
 * Repaints the window when the user deiconifies it.
 * Executed upon update() of canvas by event handler rather than by explicit paint() within handleEvent() of main window.
 */
public void paint (Graphics g) {
	// The image is rebuilt on every paint so it always uses the color model that arrived last.
	cbImage = createImage (new MemoryImageSource (C.COLORBARSZ.width, C.COLORBARSZ.height, cm, colorBarData, 0, C.COLORBARSZ.width));
	if (cbImage == null) System.err.println (CLASSNAME + ".paint: INTERNAL ERROR - image of color bar is undefined.");
	// With no observer, nothing redraws if the image is still incomplete; the flag only reports
	// that state.
	boolean flag = g.drawImage (cbImage, 0, 0, null);
	if (DEBUG) System.out.println (CLASSNAME + ".paint: flag for completeness of current output representation=" + flag);
	}

} // end of ColorBar class
