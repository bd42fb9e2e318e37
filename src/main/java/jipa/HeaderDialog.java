/*
 * Non-modal dialog that shows a FITS header as read-only fixed-width text above a Dismiss button.
 * newHeader replaces what is shown. The Dismiss button, closing the window, or the header hotkey
 * hides the dialog without disposing it, so it can be shown again with new text.
 */
package jipa;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;

public final class HeaderDialog extends Dialog {
    
    public static final String CLASSNAME = "HeaderDialog";
    public static boolean DEBUG = false;
    
    private TextArea ta = new TextArea(25, 81);
    private Button dismiss;
    
    public HeaderDialog(Frame parent) {
        super(parent, "FITS Header", false);
        ta.setBackground(C.DEFAULT_BGRD);
        ta.setForeground(C.DEFAULT_FGRD);
        ta.setEditable(false);
        ta.setFont(new Font("Courier", Font.PLAIN, 12));
        dismiss = new Button("Dismiss");
        dismiss.setForeground(C.DEFAULT_FGRD);
        setBackground(C.DEFAULT_BGRD);
        setLayout(new BorderLayout(0, 0));
        add("Center", ta);
        add("South", dismiss);
    }
    
    /**
     * Replaces the whole text rather than appending to it.
     */
    public void newHeader(String s) {
        ta.setText(s);
    }
    
    public boolean handleEvent(Event event) {
        // && binds tighter than ||, so a WINDOW_DESTROY hides the dialog whatever its target. A
        // Dismiss press also hides it. Either way the event still reaches the superclass.
        if (event.target == dismiss && event.id == (Event.ACTION_EVENT) || event.id == Event.WINDOW_DESTROY) {
            hide();
        }
        
        return super.handleEvent(event);
    }
    
    public boolean keyDown(Event event, int i) {
        if (DEBUG) System.out.println("HeaderDialog.keyDown: key=" + i);
        // The header hotkey, in either case, acts as a Dismiss press; any other key returns false.
        return((i == JIPAMenuBar.HDRKEY || i == 'K') ?
               handleEvent(new Event(dismiss, Event.ACTION_EVENT, null)) :
               false );
    }
}
