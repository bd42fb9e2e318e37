package jipa;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Scrollbar;

//--------------------------------------------------------------------------
// STRUCTURE:
//--------------------------------------------------------------------------
                                                                                
/**
 * A ScrollLayout class for containers that have a Panel with a canvas and
 * two scrollbars included.
 *
 */
                                                                                
public class ScrollLayout implements LayoutManager {
    public static final String CLASSNAME = "ScrollLayout";
                                                                                
                                                                                
    /** Enable/Disable debugging information printing for class.
     *  @serial  */
    public static boolean DEBUG           = false;
                                                                                
    private ScrollCanvas        canvas;
    private Scrollbar           hScroll;
    private Scrollbar           vScroll;
                                                                                
//--------------------------------------------------------------------------
// METHODS:
//--------------------------------------------------------------------------
                                                                                
/**
 * Stored references to ScrollCanvas and Scrollbars GUI objects.
 */
    public ScrollLayout(ScrollCanvas canvas,
                        Scrollbar hScroll, Scrollbar vScroll) {
        this.canvas  = canvas;
        this.hScroll = hScroll;
        this.vScroll = vScroll;
    }
                                                                                
/**
 * Override default AddLayoutComponent
 */
    public void addLayoutComponent(String name, Component comp) {
    }
                                                                                
/**
 * Override default removeLayoutComponent
 */
    public void removeLayoutComponent(Component comp) {
    }
                                                                                
/**
 * Override default preferredLayoutSize.
 */
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }
                                                                                
/**
 * Override default minimumLayoutSize.
 */
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }
                                                                                
/**
 * Check for the minimum size. If the min flag is set this
 * defaults to 0x0 size.
 */
    private Dimension layoutSize(Container parent, boolean min) {
        // Minimum size ignores the canvas and is only as big as the two scrollbars need.
        Dimension target  = (min==true ? new Dimension(0,0) : canvas.preferredSize());
        Dimension minxbar = hScroll.minimumSize();
        Dimension minybar = vScroll.minimumSize();
        // At least room for both scrollbars' minimum sizes side by side, e.g. bars of 100 and 16
        // wide need at least 116.
        int width  = Math.max(target.width, minxbar.width + minybar.width);
        int height = Math.max(target.height, minxbar.height + minybar.height);
                                                                                
        Insets insets      = parent.insets();
        return new Dimension(insets.left + insets.right + width,
                             insets.top  + insets.bottom+ height);
    }
                                                                                
/**
 * Layout the container. The available space is allocated to the canvas,
 * less the space taken by any scrollbars that are needed to view the
 * canvas' virtual area.
 */
    public void layoutContainer(Container parent) {
        Dimension area      = parent.size();
        Insets insets       = parent.insets();
        int parentWidth     = area.width   - (insets.left+insets.right);
        int parentHeight    = area.height  - (insets.top +insets.bottom);
        Dimension image     = canvas.virtualSize();
        Dimension minyBar   = vScroll.minimumSize();
        Dimension minxBar   = hScroll.minimumSize();
        boolean showHScroll = false;
        boolean showVScroll = false;
                                                                                
        if (DEBUG) System.out.println(CLASSNAME + ".layoutContainer:");
        // allocate available space for the canvas.
        if (image.width  > parentWidth )  {
            parentHeight -= minxBar.height;
            showHScroll = true;
        }
        if (image.height > parentHeight)  {
            parentWidth -= minyBar.width;
            showVScroll = true;
            // re-adjust for horizontal scrollbar if needed
            if (image.width  > parentWidth && showHScroll==false) {
                parentHeight -= minxBar.height;
                showHScroll = true;
            }
        }

        // check for valid area
        if (parentWidth < 0 || parentHeight < 0) return;
                                                                                
        // Position the horizontal scrollbar (if needed) and dimension canvas.
        if (showHScroll) {
            hScroll.show();
            hScroll.reshape(insets.left,            insets.top + parentHeight,
                            parentWidth,            minxBar.height);
        }
        else {
            hScroll.hide();
        }
                                                                                
        // Position the vertical scrollbar (if needed) and dimension canvas.
        if (showVScroll==true) {
            vScroll.show();
            vScroll.reshape(insets.left + parentWidth,insets.top,
                            minyBar.width,           parentHeight);
        }
        else {
            vScroll.hide();
        }
                                                                                
        // The canvas gets what is left after the scrollbars; its reshape then clamps its offsets
        // and updates the scrollbars.
        canvas.reshape(insets.left,             insets.top,
                       parentWidth,             parentHeight);
    }
}
