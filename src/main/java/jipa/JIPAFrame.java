/*
 * Top-level window that installs a JIPAMenuBar built for the parent core and passes menu-item
 * lookups, HST FOV item and label changes to it, and key presses to the parent. Its event handler
 * also flags the parent's newImage as aborted and stops it when the abort button fires, and hides
 * the window when it is closed.
 */
package jipa;

import java.awt.Event;
import java.awt.Frame;
import java.awt.MenuItem;

/**
 * JIPA Frame Window.
 *
 */
public class JIPAFrame extends Frame {
    
    public static final String CLASSNAME = "JIPAFrame";
    public static boolean DEBUG = false;
    
    private JIPACore parent;
    private JIPAMenuBar mb;
    
    JIPAFrame(String title, JIPACore parent) {
        super(title);
        this.parent = parent;
        mb = new JIPAMenuBar(parent);
        setMenuBar(mb);
    }
    
    public boolean enableMenuItem(int index, boolean flag) {
        return mb.enableMenuItem(index, flag);
    }
    
    public void addHstFovItem(String item) {
        mb.addHstFovItem(item);
    }
    
    public void removeHstFovItem() {
        mb.removeHstFovItem();
    }
    
    /**
     * Returns true only when the menu bar recognises and handles the clicked item; otherwise
     * false, so the event is passed on.
     */
    public boolean action(Event event, Object what) {
        if(event.target instanceof MenuItem) {
            boolean retval = mb.lookupMenuItem((MenuItem)event.target);
            if(retval) {
                if(DEBUG) System.out.println("JIPAFrame.action: Done.");
                return(true);
            }
        }
        return(false);
    }
    
    public boolean handleEvent(Event event) {
        switch(event.id) {
            case Event.ACTION_EVENT:
                // The abort button belongs to the parent core. If a newImage exists, it is marked
                // aborted before being stopped.
                if(event.target == parent.abortBt) {
                    if(DEBUG) System.out.println("JIPAFrame.handleEvent: Button '" + parent.abortBt.getLabel() + "' was pressed." );
                    if(parent.newImage != null) {
                        if(DEBUG) System.out.println("JIPAFrame.handleEvent: Stopping thread." );
                        parent.newImage.setAborted(true);
                        parent.newImage.stop();
                    }
                }
                break;
            // Closing only hides the frame; the event still goes to the superclass.
            case Event.WINDOW_DESTROY:
                hide();
                break;
        }
        return super.handleEvent(event);
    }
    
    /**
     * All key handling is left to the parent core.
     */
    public boolean keyDown(Event e, int key) {
        if(DEBUG) System.out.println("JIPAFrame.keyDown: key="+ key);
        return parent.keyDown(e, key);
    }
    
    public void toggleHstFovLabel() {
        mb.toggleHstFovLabel();
    }
    
    public void setHstFovLabel(boolean onOff) {
        mb.setHstFovLabel(onOff);
    }
}
