package jipa;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;

//--------------------------------------------------------------------------
// STRUCTURE:
//--------------------------------------------------------------------------
                                                                                
/**
 * A Panel holding a ScrollCanvas and a pair of scrollbars arranged by a
 * ScrollLayout. Scrollbar events scroll the attached ScrollCanvas and mouse
 * events inside the canvas are passed on to JIPACore.
 *
 */
                                                                                
public class ScrollPanel extends Panel {
    public final String CLASSNAME = getClass().getName();
                                                                                
    /** Global debug flag @serial */
    public static boolean       DEBUG   = false;
                                                                                
    private         JIPACore    core;
    private         ScrollCanvas canvas;
    private         Dimension   canvasSz;
    private         Scrollbar   hScroll;
    private         Scrollbar   vScroll;
                                                                                
//--------------------------------------------------------------------------
// METHODS:
//--------------------------------------------------------------------------
                                                                                
/**
 * Constructor sets references to JIPACore and ScrollCanvas GUI objects.
 */
    public ScrollPanel(JIPACore core, ScrollCanvas canvas) {
        if (core ==null) {
            System.err.println(CLASSNAME + ".constructor: INTERNAL ERROR - " +
                               "JIPACore undefined");
        }
        if (canvas==null) {
            System.err.println(CLASSNAME + ".constructor: INTERNAL ERROR - " +
                               "ScrollCanvas undefined");
        }
                                                                                
        // global store references to other GUI objects
        this.core   = core;
        this.canvas = canvas;
        this.canvasSz = canvas.size();
                                                                                
        // Create the scrollbars and set the layout manager
        hScroll   = new Scrollbar(Scrollbar.HORIZONTAL);
        vScroll   = new Scrollbar(Scrollbar.VERTICAL);
        canvas.install(this, hScroll, vScroll);
        setLayout(new ScrollLayout(canvas, hScroll, vScroll));
                                                                                
        // prepare the actual Panel display
        add(canvas);
        add(hScroll);
        add(vScroll);
    }
                                                                                
/**
 * Override validate and determine if canvas needs validating. This avoids
 * repeated repainting of canvas private images.
 */
    public synchronized void validate() {
        // True when the canvas was invalid before validation, meaning it needs a repaint
        // afterwards.
        boolean canvasInvalid = !canvas.isValid();
                                                                                
        if (DEBUG) System.out.println(CLASSNAME + ".validate:");
        // Only canvases built with hasComponents true are validated themselves; others are
        // repainted without it.
        if (canvas.hasSubComponents) canvas.validate();
        super.validate();
        if (canvasInvalid) canvas.repaint();
    }
                                                                                
/**
 * Event handler for Scrollbars and Mouse detection inside canvas.
 * Information tracking: mouseTrack(Point mousePosition, boolean next).
 */
    public boolean handleEvent(Event e) {
        switch (e.id) {
        case Event.SCROLL_LINE_DOWN:
        case Event.SCROLL_LINE_UP:
        case Event.SCROLL_PAGE_DOWN:
        case Event.SCROLL_PAGE_UP:
        case Event.SCROLL_ABSOLUTE:
            if (e.target == vScroll) {
                if (DEBUG) System.out.println(CLASSNAME + ".handleEvent: shift=" + canvas.getRelPos().toString());
                canvas.scrollVertical(e.id, ((Integer)e.arg).intValue());
                canvas.repaint();
                return true;
            }
            else if (e.target == hScroll) {
                if (DEBUG) System.out.println(CLASSNAME + ".handleEvent: shift=" + canvas.getRelPos().toString());
                canvas.scrollHorizontal(e.id, ((Integer)e.arg).intValue());
                canvas.repaint();
                return true;
            }
        // Scroll events from other targets fall through into the mouse handling below.
        case Event.MOUSE_MOVE:
            // Only consider events inside the canvas area
            if (e.x < 0 || e.x >= (canvas.size()).width ||
                e.y < 0 || e.y >= (canvas.size()).height) return true;
        case Event.MOUSE_DOWN:
            // Forward this event to the corresponding canvas coordinate.
            // Translate to the Image coord by accounting for the relative
            // position of the window. Warning: this hack only
            // works for ImageCanvas objects.
            Point relPos = canvas.getRelPos();
            // Window position plus scroll offset, divided by the zoom factor, gives the image
            // pixel, e.g. offset 100, x 50 and zoom 2 give 75. This cast fails unless the canvas
            // is an ImageCanvas.
            relPos.x = (int)((relPos.x + e.x)/((ImageCanvas)canvas).getZoom());
            relPos.y = (int)((relPos.y + e.y)/((ImageCanvas)canvas).getZoom());
            if (DEBUG) {
                System.out.println(CLASSNAME + ".handleEvent: (x,y)=(" + e.x + "," + e.y + ")");
                System.out.println(CLASSNAME + ".handleEvent: imxy=(" + relPos.x + "," + relPos.y + ")");
            }
            // avoid invalid mouse position in error message.
            try {
                if (relPos.x < 0 || relPos.x >= ((ImageCanvas)canvas).getImageSize().width ||
                    relPos.y < 0 || relPos.y >= ((ImageCanvas)canvas).getImageSize().height) return true;
            }
            // just catch the error, don't fix it.
            catch (Exception error) {
                return true;
            }
            // The flag is true only for MOUSE_DOWN, false for moves.
            core.mouseTrack(relPos, e.id == Event.MOUSE_DOWN);
            return true;
        default:
            return super.handleEvent(e);
        }
    }
}
