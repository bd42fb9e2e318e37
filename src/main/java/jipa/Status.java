package jipa;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.TextArea;
import java.util.Vector;

// ----------------------------------------------------------------------
//
/// A TextArea which stores the previous string displayed in it.
/// The last string displayed may be recalled and redisplayed.
/// The newest strings are pushed onto a stack of size specified in
/// CAPACITY (default=30). When the stack is full strings near
/// the bottom of the stack are discarded.
///
/// @see             This class extends java.awt.TextArea
///
/// \brief
/// Text string stack.
//
// ----------------------------------------------------------------------
//
public class Status extends TextArea {

  public final static String CLASSNAME = "Status";
  public static boolean DEBUG = false;
  public final static int CAPACITY = 30;
  /**
   * sevStack and txtStack are parallel arrays: slot i of each describes the same entry. top counts
   * the used slots.
   */
  private int sevStack[] = new int[CAPACITY];
  private String txtStack[] = new String[CAPACITY];
  private int top = 0;
  private int severity;
  private String sevDelimiter = DEFAULT_SEV_DELIMIT;
  private Frame parentFrame = null;
  protected final static boolean BLOCKING = true;
  public final static int DIALOGMINWIDTH = 20;
  public final static int DIALOGMAXWIDTH = 60;
  public final static int DIALOG_ROW_DEFAULT = 3;
  public final static Dimension DIALOGINSETSZ = new Dimension(5,3);
  public final static Color DEFAULT_BGRD =
                                        new Color( Color.lightGray.getRed(),
                                                   Color.lightGray.getGreen(),
                                                   Color.lightGray.getBlue() );
  public final static Color DEFAULT_FGRD =
                                        new Color( Color.black.getRed(),
                                                   Color.black.getGreen(),
                                                   Color.black.getBlue() );
  //
  public final static int INFO = 1;
  public final static int WARNING = 2;
  public final static int INTERNAL_ERROR = 3;
  public final static int ERROR = 4;
  //
  public final static int DEFAULT_SEVERITY = INFO;
  /**
   * Indexed directly by the severity constants 1..4, with slot 0 left empty. The dialog title
   * lookup needs severity within 0..4.
   */
  public final static String SEVERITY_LABEL[] =
  { "",  
    "INFO", 
    "WARNING", 
    "INTERNAL ERROR",
    "ERROR" };
  public final static String DEFAULT_TEXT = "Applet running";
  public final static String DEFAULT_SEV_DELIMIT = ": ";
  public final static int DEFAULT_ROWS = 1;
  /**
   * "Applet running" is 14 characters, so the default width is 14 columns.
   */
  public final static int DEFAULT_CLMS = DEFAULT_TEXT.length();
  // for constructors
  public final static boolean DIALOG = true;
  public final static boolean NODIALOG = ! DIALOG;  

  public Status( String str, int severity ) throws NoSuchMethodError {
    this( str, severity, DEFAULT_ROWS, DEFAULT_CLMS, TextArea.SCROLLBARS_HORIZONTAL_ONLY );
  }

  public Status( String str, int severity, boolean dialog ) {
    super( str, DEFAULT_ROWS, DEFAULT_CLMS );
    setText( str, severity );
    this.severity = severity;
  }

  public Status(String str, int severity, 
                int rows, int columns, int scrollbars) throws NoSuchMethodError {
    // DEFAULT_TEXT is replaced at once by setText, so the first stacked entry is str, not
    // DEFAULT_TEXT.
    super( DEFAULT_TEXT, rows, columns, scrollbars);
    setText( str, severity );
    this.severity = severity;
  }

  public synchronized String getText() {
    return super.getText();
  }
  public synchronized int getSeverity() {
    return(this.severity);
  }

  /**
   * Only WARNING and the two error levels get a label. INFO and any other value give an empty
   * prefix. For example, WARNING with ": " yields "WARNING: ".
   */
  protected String getSeverityText(int severity) {
    String s;
    switch(severity){
      case ERROR: 
      case INTERNAL_ERROR: 
      case WARNING: 
        s = new String(SEVERITY_LABEL[severity] + sevDelimiter );
        break;
      case INFO:
      default:
        s = new String("");
        break;
    }
    return(s);
  }

  public void setParentFrame(Frame f) {
    parentFrame = f;
    return;
  }

  public synchronized void setText(String str, int severity) {
    setText(str,severity,NODIALOG);
  }
  public void setText(String str, int severity, boolean dialog ) {
    // does the text window stuff, then updates the text to "text" parameter
    // The prefixed text is what gets shown and pushed, so a recalled entry keeps its severity
    // label.
    String text = new String( getSeverityText(severity) + str ) ;
    // The lock is held for the text and the history only, not while the modal dialog is
    // shown, so that other threads (the painting one among them) can still write here.
    synchronized(this) {
      switch(severity){
        case INTERNAL_ERROR: 
        case ERROR: 
          setText(text);
          // Selecting the whole text highlights errors. setPrevStatus repeats this for recalled
          // errors.
          selectAll();
          break;
        case INFO:
        case WARNING: 
        default:
          setText(text);
          break;
      }
      push(text, severity);
      this.severity = severity;
      // Returning the caret to 0 keeps the start of a long line in view in a narrow field.
      setCaretPosition(0);
      if (DEBUG) System.out.println("Status.setText(III): push " + str );
    }

    // The dialog appears only after setParentFrame has supplied a frame. It is modal, so show()
    // blocks the calling thread until it is dismissed.
    if (dialog &&  parentFrame != null ) {
      if (DEBUG) System.out.println("Status.setText(III): instantiating TextDialog.");
      TextDialog dlgText = new TextDialog( this, parentFrame, 
        SEVERITY_LABEL[severity], text, BLOCKING);
      dlgText.pack();
      dlgText.show();
      dlgText = null;
    }

  }

  /**
   * Walks back one entry per call without pushing. It does nothing once only one entry remains.
   */
  public synchronized void setPrevStatus() {
    Vector vect = pop();
    if (vect == null) return;
    if (vect.size() < 2) return;
    setText( (String) vect.elementAt(0));
    this.severity = ((Integer) vect.elementAt( 1 )).intValue();
    switch(severity){
      case ERROR: 
      case INTERNAL_ERROR: 
        selectAll();
        break;
      case WARNING: 
      case INFO:
      default:
        break;
    }
    setCaretPosition(0);
    if (DEBUG) System.out.println("Status.setPrevStatus: pop " + 
                                   (String) vect.elementAt(0));
    return;
  }

  /**
   * This runs from the constructors through setText, before the component is displayed, hence the
   * state exception is caught.
   */
  public void setCaretPosition(int pos) {
    try {
      super.setCaretPosition(pos);
    } catch(NoSuchMethodError exception) {
      // method only in Java 1.1 and later
    } catch(java.awt.IllegalComponentStateException exception) {
      // caret hasn't been put yet, will be in future
    }
  }

  public void setSevDelimiter(String delimiter) {
    if ( delimiter != null ) {
      // A null delimiter is ignored and the previous one is kept.
      this.sevDelimiter = new String(delimiter);
    }
  }

  /**
   * When all 30 slots are full, the newer half (indices 15..29) moves down to 0..14 and top drops
   * from 30 to 15. The new entry then lands at 15, so the 15 oldest entries are lost. The method
   * returns false only when this compaction happened.
   */
  private boolean push(String str, int sev) {
    boolean rtn = true;
    if( top >= txtStack.length ) {
      rtn = false;
      // move the newer half of the items down to the start of the array
      for(int i = CAPACITY / 2;
             i < CAPACITY;
             i++, top--) {
        txtStack[i - (CAPACITY / 2)] = txtStack[i];
        sevStack[i - (CAPACITY / 2)] = sevStack[i];
      }
    }
    txtStack[top] = str;
    sevStack[top] = sev;
    top++;
    return rtn;
  }

  private Vector pop() {
    // Entry top-1 is the text currently shown, so recall needs at least two entries. It removes
    // the current entry and returns the one below it, leaving top at 1 or more.
    if(top <= 1) return null;  // discard information
    Vector rtn = new Vector();
    int idx = top - 2;
    rtn.addElement(txtStack[idx]);
    rtn.addElement(new Integer(sevStack[idx]));
    top--;
    return rtn;
  }

  /**
   * Modal dialog that shows the owner's current text. setText has already updated that text before
   * this dialog is built.
   */
  private static class TextDialog extends Dialog {

    public final String CLASSNAME = "TextField$TextDialog";
    public boolean DEBUG = false;

    private InsetPanel ipText;
    private BorderLayout layText;

    private final Status owner;
    private TextArea ta;
    private Button dismiss;

    public TextDialog(Status owner, Frame parent, String title, String text, boolean modal) {
      super(parent, title, modal);
      this.owner = owner;
      String str = new String(owner.getText());
      // Width is clamped to 20..60 columns: an 8-character text gets 20 and a 100-character text
      // gets 60.
      int cols = Math.max(DIALOGMINWIDTH, Math.min(DIALOGMAXWIDTH, str.length())  );
      int rows = DIALOG_ROW_DEFAULT;
      if (DEBUG) System.out.println("TextField$TextDialog.Constructor: cols=" + cols);
      if (DEBUG) System.out.println("TextField$TextDialog.Constructor: rows=" + rows);
      // Java 1.0/1.1 compatibility
      try {
      ta = new TextArea(str, rows, cols, SCROLLBARS_NONE); // Java 1.1
      } catch (NoSuchMethodError exception) {
        ta = new TextArea(str, 1, cols); // Java 1.0
      }
      ta.setBackground(DEFAULT_BGRD);
      ta.setForeground(DEFAULT_FGRD);
      ta.setEditable(false);
      ta.setFont(new Font("Courier",Font.PLAIN,12));

      layText = new BorderLayout(0 , 0);
      ipText = new InsetPanel(DIALOGINSETSZ, true);
      ipText.setLayout(layText);
      ipText.add("Center", ta);

      dismiss = new Button("Dismiss");
      dismiss.setForeground( DEFAULT_FGRD );
      dismiss.resize(70, 15);
      //
      this.setBackground(DEFAULT_BGRD);

      this.setLayout(new BorderLayout(0, 0));
      this.add("Center",ipText);
      this.add("South",dismiss);
    }

    public boolean handleEvent(Event event) {
      // event handler
      if ( (event.target == dismiss
           && event.id == Event.ACTION_EVENT)
           || event.id == Event.WINDOW_DESTROY) {
        // The event is still passed to the superclass after disposal.
        dispose();             // remove dialog
      }
      if (DEBUG) System.out.println(CLASSNAME + ".handleEvent: Disposed dialog.");
      return(super.handleEvent(event));
    }

  }
}
