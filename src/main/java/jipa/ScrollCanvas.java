package jipa;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;

//---------------------------------------------------------------------------
// STRUCTURE:
//---------------------------------------------------------------------------

/**
 * A <b>ScrollCanvas</b> is a special "Canvas" object designed to support 
 * display areas larger than the displayable area using a further inserted 
 * "Scrollbar" pair and a user created child class. This works by associating 
 * with a suitably prepared Panel supporting with "ScrollPanel" class for 
 * displaying and a ScrollLayout class.
 *
 */
                                                                                
public class ScrollCanvas extends Canvas {
    public static final String CLASSNAME = "ScrollCanvas";
                                                                                
    /** Enable/Disable debugging information printing for class.
     *  @serial  */
    public static boolean DEBUG = false;
                                                                                
    protected ScrollPanel   scrollParent;
    protected Scrollbar     hScroll;
    protected Scrollbar     vScroll;
                                                                                
    private   Dimension     preferred = new Dimension(400,300);
    protected Dimension     virtual = new Dimension(0,0);
                                                                                
    protected int   relX = 0;
    protected int   relY = 0;
                                                                                
    private   boolean       centres;
    protected boolean       hasSubComponents;
    private   Rectangle     clipRect;
                                                                                
                                                                                
/**
 * <b>ScrollCanvas</b>, the constructor for this class.
 */
    public  ScrollCanvas() {
        // Defaults: the image is centred when smaller than the window and the canvas has no child
        // components.
        this(true, false);
    }
                                                                                
/**
 * Set the optional "centres" creation flag.
 */
    public  ScrollCanvas(boolean isCentred) {
        this(isCentred, false);
    }
                                                                                
/**
 * Set the optional "centres" creation flag and/or the optional
 * "hasSubComponents" flag. The centres flag is true if the image is centred
 * when smaller than the current window and false if it is left justified.
 * This flag is used in the routine that reshapes the canvas and attached
 * components (see the reshapeCanvas() routine). The hasSubComponents
 * determines whether the ScrollCanvas or the Panel containing the
 * ScrollCanvas component needs to be validated before repainting it. The
 * ScrollCanvas by default does not need this so call the constructor with a
 * true argument if the canvas has other components.
 */
    public  ScrollCanvas(boolean isCentred, boolean hasComponents) {
        centres           = isCentred;
        hasSubComponents  = hasComponents;
    }
                                                                                
/**
 * Set the initial reference for the scroll panel by adding the 
 * scroll panel reference. This is non public method.
 */
    void install(ScrollPanel scrollParent,
                 Scrollbar   hScroll, Scrollbar vScroll) {
        this.scrollParent   = scrollParent;
        this.hScroll        = hScroll;
        this.vScroll        = vScroll;
    }
                                                                                
//---------------------------------------------------------------------------
// METHODS:
//---------------------------------------------------------------------------
                                                                                
    /** Virtual size accessor, override for specific image sizes.
        @return Dimension of virtual area */
    public Dimension virtualSize() {
        // Returns a copy so callers cannot alter the stored virtual size.
        return new Dimension(virtual.width, virtual.height);
    }
                                                                                
    /** Preferred size accessor override for specific images.
        @return Dimension of minimum scrollable area */
    public synchronized Dimension preferredSize() {
        return new Dimension(preferred);
    }
                                                                                
    /** Return Scrollpanel's current relative point.
        @return Point in current relative window coordinates. */
    public synchronized Point getRelPos() {
        return new Point(relX, relY);
    }
                                                                                
    /** Set Scrollpanel's current relative position in current relative 
        window coordinates. */
    protected synchronized void setRelPos(Point position) {
        relX = position.x;
        relY = position.y;
    }
                                                                                
    /** Invalidate the canvas and also the ScrollPanel it is installed in. */
    public void invalidate() {
        if (DEBUG) System.out.println(CLASSNAME + ".invalidate:");
                                                                                
        // The parent panel is invalidated too so the next validate relays out the scrollbars
        // around the canvas.
        super.invalidate();
        if (scrollParent  != null) scrollParent.invalidate();
    }
                                                                                
    /**
     * If the canvas was resized invalidate the remainder of
     * previous image using clipping.
     */
    public synchronized void reshape(int x, int y, int width, int height) {
        Dimension actual = size();
                                                                                
        if (DEBUG) System.out.println(CLASSNAME + ".reshape:");
                                                                                
        // If the canvas was resized invalidate the remainder of
        // previous image using clipping.
        if (actual.width != width || actual.height != height) {
            // explicity set Rectangle clip for redrawing
            clipRect = new Rectangle(0,0, width,height);
        }
        // Calculate X and Y scrollbars depending on the new size.
        reshapeCanvas(width, height);
        // reshape the GUI objects
        super.reshape(x, y, width, height);
    }
                                                                                
    /**
     * Scroll the canvas horizontally with new ScrollLayout.
     */
    synchronized void scrollHorizontal(int scroll, int newPos) {
        Dimension actual  = size();
        Dimension virtual = virtualSize();
        switch (scroll) {
        case Event.SCROLL_LINE_UP:
            // For SCROLL_ABSOLUTE and any other id the passed newPos, the scrollbar's own value,
            // is used unchanged; line and page events are computed from the stored relX instead.
            newPos = relX-hScroll.getLineIncrement();     
            break;
        case Event.SCROLL_LINE_DOWN:
            newPos = relX+hScroll.getLineIncrement();     
            break;
        case Event.SCROLL_PAGE_UP:
            newPos = relX-hScroll.getPageIncrement();     
            break;
        case Event.SCROLL_PAGE_DOWN:
            newPos = relX+hScroll.getPageIncrement();     
            break;
        default:
            break;
        }
        // Make sure the new position is not out of range
        if (newPos > (virtual.width-actual.width))
            newPos = (virtual.width-actual.width);
        if (newPos < 0)
            newPos = 0;
        // Move the viewport to the new position
        relX = newPos;
                                                                                
        if (DEBUG) {
            System.out.println(CLASSNAME + ".scrollHorizontal: value  =" + newPos);
            System.out.println(CLASSNAME + ".scrollHorizontal: visible=" + actual.width);
            System.out.println(CLASSNAME + ".scrollHorizontal: min    =0");
            System.out.println(CLASSNAME + ".scrollHorizontal: max    =" + virtual.width);
        }
        // The scrollbar maximum is the full virtual width and the visible amount is the window
        // width, so the thumb spans actual.width of virtual.width; the clamped value keeps it at
        // most virtual.width minus actual.width.
        hScroll.setValues(newPos, actual.width, 0, virtual.width);
    }
                                                                                
    /**
     * Scroll the canvas vertically with new ScrollLayout.
     */
    synchronized void scrollVertical(int scroll, int newPos) {
        Dimension actual  = size();
        Dimension virtual = virtualSize();
        switch (scroll) {
        case Event.SCROLL_LINE_UP:
            // Line and page steps are applied to the stored relY; SCROLL_ABSOLUTE keeps the newPos
            // passed in from the scrollbar event.
            newPos = relY-vScroll.getLineIncrement();      
            break;
        case Event.SCROLL_LINE_DOWN:
            newPos = relY+vScroll.getLineIncrement();      
            break;
        case Event.SCROLL_PAGE_UP:
            newPos = relY-vScroll.getPageIncrement();      
            break;
        case Event.SCROLL_PAGE_DOWN:
            newPos = relY+vScroll.getPageIncrement();      
            break;
        default:
            break;
        }
                                                                                
        // Make sure the new position is not out of range
        if (newPos > (virtual.height-actual.height))
            newPos = (virtual.height-actual.height);
        if (newPos < 0)
            newPos = 0;
        // Move the viewport to the new position
        relY = newPos;
                                                                                
        if (DEBUG) {
            System.out.println(CLASSNAME + ".scrollVertical: value  =" + newPos);
            System.out.println(CLASSNAME + ".scrollVertical: visible=" + actual.height);
            System.out.println(CLASSNAME + ".scrollVertical: min    =0");
            System.out.println(CLASSNAME + ".scrollVertical: max    =" + virtual.height);
        }
                                                                                
        // Same rule as the horizontal case: the value stays within 0 to virtual.height minus
        // actual.height, e.g. 0 to 300 for a height of 800 shown in 500.
        vScroll.setValues(newPos, actual.height, 0, virtual.height);
    }
                                                                                
    /**
     * Update the canvas by painting it directly, without clearing the
     * background first.
     */
    public void update(Graphics g) {
        if (DEBUG) System.out.println(CLASSNAME + ".update(I):");
        // initial clear upon first paint is not done.
        paint(g);
    }
                                                                                
    /**
     * Clear the empty margins around the canvases image when relX or relY is
     * less than 0. The only serious problem is that the text will flicker
     * because it is empty white at first and later gets painted over.
     */
    protected void clearCanvasMargins(Graphics g) {
        Dimension actual  = size();
        Dimension virtual = virtualSize();
                                                                                
        // remember foreground color, use background
        Color fg = g.getColor();
        g.setColor(getBackground());
                                                                                
        // draw the margins
        if (relX < 0) {
            // the left side margin
            g.fillRect(0, 0, -relX, actual.height);
                                                                                
            // the right side margin
            g.fillRect(virtual.width-relX, 0,
                       actual.width-virtual.width+relX,
                       actual.height);
                                                                                
            if (DEBUG) {
                System.out.println(CLASSNAME+".clearCanvasMargins: 1 (x0,y0,w,h)=(0,0," +
                                   -relX +  "," + actual.height+")");
                System.out.println(CLASSNAME+".clearCanvasMargins: 2 (x0,y0,w,h)=(" +
                                   (virtual.width-relX) + ",0," +
                                   (actual.width-virtual.width+relX) + "," +
                                   actual.height+")");
            }
        }
                                                                                
        // draw the margins
        if (relY < 0) {
            // the top side margin
            g.fillRect(-relX, 0, virtual.width, -relY);
                                                                                
            // the bottom side margin
            g.fillRect(-relX, virtual.height-relY,
                       virtual.width,
                       actual.height-virtual.height+relY);
                                                                                
            if (DEBUG) {
                System.out.println(CLASSNAME+".clearCanvasMargins: 3 (x0,y0,w,h)=(" +
                                   (-relX) + ",0," +
                                   virtual.width + "," +
                                   (-relY)  + ")");
                System.out.println(CLASSNAME+".clearCanvasMargins: 4 (x0,y0,w,h)=(" +
                                   (-relX) + "," +       (virtual.height-relY) + "," +
                                   virtual.width + "," + (actual.height-virtual.height+relY) + ")");
            }
        }
                                                                                
        g.setColor(fg);
    }
                                                                                
//---------------------------------------------------------------------------
// UTILITIES:
//---------------------------------------------------------------------------
                                                                                
    /** Paint the canvas by passing the visible size to doPaint(). */
    public void paint(Graphics g) {
        if (DEBUG) System.out.println(CLASSNAME + ".paint(g):");
        // always get a new graphics context if the image was resized.
        if (clipRect != null) {
            // After a resize the passed context may carry the old clip, so it is replaced by a
            // fresh one covering the new size; a null result means the canvas is not shown and
            // nothing is painted.
            g.dispose();
            g = getGraphics();
            // check if canvas is shown
            if (g == null) return;
        }
                                                                                
        // Set up all the various params and call the doPaint() method
        Dimension actual = size();
        Dimension virtual = virtualSize();
                                                                                
        if (DEBUG) {
            System.out.println(CLASSNAME + ".paint: actual.width  =" + actual.width);
            System.out.println(CLASSNAME + ".paint: actual.height =" + actual.height);
            System.out.println(CLASSNAME + ".paint: virtual.width =" + virtual.width);
            System.out.println(CLASSNAME + ".paint: virtual.height=" + virtual.height);
            System.out.println(CLASSNAME + ".paint: relX          =" + relX);
            System.out.println(CLASSNAME + ".paint: relY          =" + relY);
        }
                                                                                
        doPaint(g, actual.width, actual.height);
        // the context obtained above is released here
        if (clipRect != null) g.dispose();
                                                                                
        // Reset so later paints use the passed context until the next size change.
        clipRect = null;
    }
                                                                                
    /** Scroll Panel paint override for images.
        @param  g                   Currently active graphics. */
    public void doPaint(Graphics g, int width, int height) {
        if (DEBUG) System.out.println(CLASSNAME + ".doPaint(III):");
    }
                                                                                
                                                                                
    /**
     * Reset the scroll bars and return x and y relative coordinates
     */
    protected void reshapeCanvas(int width, int height) {
        Dimension virtual = virtualSize();
                                                                                
        if (DEBUG) System.out.println(CLASSNAME + ".reshapeCanvas:");
                                                                                
        // No adjustment to coordinates if image can be completely rendered.
        if (width >= virtual.width) {
            // Center the image when it is smaller than the current area
            if (centres)
                // Move the image to the middle of the window.
                relX   = (virtual.width - width)  / 2;
            else
                // Don't move image left hand side.
                relX   = 0;
        }
        // the width is too wide. Keep the x coordinate inside the
        // scrollable range.
        else {
            // When the window shrinks or grows while scrolled, keep relX inside 0 to virtual.width
            // minus width so no blank strip shows at the right.
            if (relX > (virtual.width-width))
                relX = (virtual.width-width);
            if (relX < 0)
                relX = 0;
        }
                                                                                
        // No adjustment to coordinates if image can be completely rendered.
        if (height >= virtual.height) {
            // Center the image when it is smaller than the current area
            if (centres)
                relY   = (virtual.height - height) / 2;
            else
                relY   = 0;
        }
        // adjust vertical coordinates
        else {
            // the height is too high. Keep the y coordinate inside the
            // scrollable range.
            if (relY > (virtual.height-height))
                relY = (virtual.height-height);
            if (relY < 0)
                relY = 0;
        }
        // Now reset the scrollbars with new values
        setHorizontalScroll(width);
        setVerticalScroll(height);
    }
                                                                                
    /**
     * Calculate the horizontal scrollbar dimensions with respect to
     * the current values. Blank space a the right is automatic.
     */
    void setHorizontalScroll(int visible) {
        Dimension virtual = virtualSize();
        int max=0, page=0;
                                                                                
        // the width is too wide, so the scrollbar is needed.
        if (virtual.width > visible) {
            max  = virtual.width - visible;
            if (DEBUG) System.out.println(CLASSNAME + ".setHorizontalScroll: value  =" + relX);
            if (DEBUG) System.out.println(CLASSNAME + ".setHorizontalScroll: visible=" + visible);
            if (DEBUG) System.out.println(CLASSNAME + ".setHorizontalScroll: min    =0");
            if (DEBUG) System.out.println(CLASSNAME + ".setHorizontalScroll: max    =" + virtual.width);
            // The thumb value is relX, which reshapeCanvas has already clamped to the valid range.
            hScroll.setValues(relX, visible, 0, virtual.width);
                                                                                
            // Page step is half the window or the whole scroll range, whichever is smaller, and
            // never below 1; e.g. visible 400 and virtual 1000 give max 600 and page 200.
            page = ((max<visible/2) ? max : visible/2);
            page = Math.max(page,1);
            hScroll.setPageIncrement(page);
            hScroll.setLineIncrement(1);
        }
        else {
            // avoid having to clear over all the erasure should be
            // made more generic with virtualCopyArea()
            Graphics g = getGraphics();
            if (g != null) {
                g.setColor(getBackground());
                g.fillRect(0,0, size().width, size().height);
                g.dispose();
            }
        }
    }
                                                                                
    /**
     * Calculate the vertical scrollbar dimensions with respect to
     * the current values. Blank space a the bottom is automatic.
     */
    void setVerticalScroll(int visible) {
        Dimension virtual = virtualSize();
        int max=0, page=0;
                                                                                
        // the height is too high, so the scrollbar is needed.
        if (virtual.height > visible) {
            max  = virtual.height - visible;
            if (DEBUG) System.out.println(CLASSNAME + ".setVerticalScroll: value  =" + relY);
            if (DEBUG) System.out.println(CLASSNAME + ".setVerticalScroll: visible=" + visible);
            if (DEBUG) System.out.println(CLASSNAME + ".setVerticalScroll: min    =0");
            if (DEBUG) System.out.println(CLASSNAME + ".setVerticalScroll: max    =" + virtual.height);
            vScroll.setValues(relY, visible,  0, virtual.height);
                                                                                
            // Page step is half the visible height, capped at the scroll range and at least 1;
            // e.g. visible 300, virtual 350 gives max 50, so page 50.
            page = ((max<visible/2) ? max : visible/2);
            page = Math.max(page,1);
            vScroll.setPageIncrement(page);
            vScroll.setLineIncrement(1);
        }
        else {
            // avoid having to clear over all the erasure should be
            // made more generic with virtualCopyArea()
            Graphics g = getGraphics();
            if (g != null) {
                g.setColor(getBackground());
                g.fillRect(0,0, size().width, size().height);
                g.dispose();
            }
        }
    }
}
