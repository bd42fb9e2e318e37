/*
 * Builds a non-modal help window that lists the image-processing and keyword-listing tools with
 * their hotkeys in a read-only monospaced text area. A Dismiss button at the bottom hides the
 * window. Closing it from the window frame hides it too.
 */
package jipa;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;

public final class ToolHDialog extends Dialog {

  public final static String CLASSNAME = "ToolHDialog";
  public static boolean DEBUG = false;

  private TextArea ta;
  private Button dismiss;

  public ToolHDialog(Frame parent) {
    // Passing false makes the dialog non-modal, so showing it does not block the caller.
    super(parent, "Tools Help", false);

    setBackground( C.DEFAULT_BGRD );
    setLayout(new BorderLayout(10, 10));
    // 17 rows by 81 columns matches the fixed help text appended below, so the lines fit without
    // wrapping.
    ta = new TextArea( 17, 81 );
    ta.setBackground(C.DEFAULT_BGRD);
    ta.setForeground(C.DEFAULT_FGRD);
    // Read-only, so the help text cannot be edited by the user.
    ta.setEditable(false);
    ta.setFont(new Font("Courier",Font.PLAIN,12));
    ta.appendText("\n");
    ta.appendText("    Image Processing Dialog: Hotkey - p\n");
    ta.appendText("        Image size\n");
    ta.appendText("            Select image magnification factor\n");
    ta.appendText("        Select color mapping\n");
    ta.appendText("            Color Model -- Choose color palette\n");
    ta.appendText("            LoIdx -- Lower bound of used palette subset\n");
    ta.appendText("            HiIdx -- Upper bound of used palette subset\n");
    ta.appendText("            Histogram Eq. -- Evenly distributes pixels to each color\n");
    ta.appendText("            Invert Colors -- Invert color lookup table\n");
    ta.appendText("            Flip Horizontal -- Mirror image in horizontal direction\n");
    ta.appendText("            Flip Vertical -- Mirror image in vertical direction\n");
    ta.appendText("        Press button APPLY to make changes take effect\n");
    ta.appendText("\n");
    ta.appendText("    FITS Keywords Listing: Hotkey - k\n");
    ta.appendText("        Displays all FITS header keywords and values\n"); 
    ta.appendText("\n");
    add("Center", ta);

    dismiss = new Button("Dismiss");
    dismiss.setForeground( C.DEFAULT_FGRD );
    add("South", dismiss);
  }

  public boolean handleEvent(Event event) {
    // The Dismiss button's action and closing from the window frame are handled the same way.
    if ((event.target == dismiss
         && event.id == Event.ACTION_EVENT) || event.id == Event.WINDOW_DESTROY) {
      // Hiding keeps the dialog and its contents, so the same instance can be shown again. The
      // event is still passed to the superclass.
      this.hide();                 // dismiss dialog
    }
    return super.handleEvent(event);
  }
}
