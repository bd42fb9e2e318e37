package jipa;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 *  Creates an empty inset panel with or without sculpturing (3D effects).
 *
 */
public class InsetPanel extends Panel {
    
    public static final String CLASSNAME = "InsetPanel";
    public static boolean DEBUG = false; 
    
    private boolean sculpture;          
    private int insetWidth;             
    private int insetHeight;            
    
    /**
	 * Creates a default 5x5 inset panel without sculpturing.
	 */
    public InsetPanel() {
        this(new Dimension(5, 5), false);
    }
    
    /**
	 * Creates a (w, h) inset panel without sculpturing.
	 */
     public InsetPanel(Dimension dim) {
        this(dim, false);
    }
    
    /**
	 * Creates a (w, h) inset panel with or without sculpturing.
	 *
	 * @param dim inset size (w, h) in pixels.
     * @param sculpture if <code>true</code>, sculpturing is enabled.
	 */
    public InsetPanel(Dimension dim, boolean sculpture) {
        this.insetWidth = dim.width;
        this.insetHeight = dim.height;
        this.sculpture = sculpture;
    }
    
    /**
	 * Updates inset panel.
	 *
     * @see #paint
	 */
    public void update(Graphics g) {
        // Skips the default clear; paint fills the background itself.
        paint(g);
    }
    
    /**
	 * Repaints inset panel.
	 *
     * @see #update
	 */
    public void paint(Graphics g) {
        Dimension actual = size();
        
        g.setColor(getBackground());
        g.fillRect(0, 0, actual.width, actual.height); // Clear
        
        // Lines are drawn up to 2 pixels outside the insets, so smaller insets get only the
        // background.
        if(!sculpture || insetWidth < 2 || insetHeight < 2) return;
        
        // Light gray and white lines on the right and bottom, with black double lines on the top
        // and left, give a sunken look.
        g.setColor(Color.lightGray);
        g.drawLine(actual.width - insetWidth, insetHeight - 2, 
                actual.width - insetWidth, actual.height - insetHeight);    
        g.drawLine(insetWidth - 2, actual.height - insetHeight, 
                actual.width - insetWidth, actual.height - insetHeight);     
        
        g.setColor(Color.white);
        g.drawLine(actual.width - insetWidth + 1, insetHeight - 2, 
                actual.width - insetWidth + 1, actual.height - insetHeight + 1);  
        g.drawLine(insetWidth - 2, actual.height - insetHeight + 1, 
                actual.width - insetWidth + 1, actual.height - insetHeight + 1); 
        
        g.setColor(Color.black);            
        g.drawLine(insetWidth - 2, insetHeight - 2, 
                actual.width - insetWidth - 1, insetHeight - 2);  
        
        g.drawLine(insetWidth - 1, insetHeight - 1, 
                actual.width - insetWidth - 1, insetHeight - 1);  
        
        g.drawLine(insetWidth - 2, insetHeight - 2, 
                insetWidth - 2, actual.height - insetHeight - 1);  
        
        g.drawLine(insetWidth - 1, insetHeight - 1, 
                insetWidth - 1, actual.height - insetHeight - 1);  
    }
    
    /**
	 * Returns inner margins: <code>Insets(insetHeight, insetWidth, insetHeight, insetWidth)</code>.
     *
	 * @see java.awt.Container#insets
	 */
    public Insets insets() {
        // The layout keeps children inside these margins, so they do not cover the lines.
        return new Insets(insetHeight, insetWidth, insetHeight, insetWidth);
    }
    
    public boolean handleEvent(Event event) {
        if(DEBUG) System.out.println("InsetPanel.handleEvent: event="+ event.toString());
        return(super.handleEvent(event));
    }
}
