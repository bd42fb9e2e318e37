/*
 * Shows an AWT dialog with a URL text field and Load, Reset and Cancel buttons, filled in from the
 * owner's current fitsurl. Load passes the typed text to the owner's string2URL. Only if that does
 * not throw FITSException does Load record the text as both result and reset value, set changeUrl
 * and hide the dialog. Reset puts the last accepted or initial URL back in the field, and Cancel
 * or closing the window just hides the dialog. Once hidden, the caller reads getUrlString, which
 * yields the accepted text only while changeUrl is set.
 */
package jipa;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;

/*****************************************************************
**
** dialog to request a URL from the user
**
*****************************************************************/
public class UrlDialog extends Dialog {
   /**
    ** JIPA is responsible for displaying this dialog
    **/
   private JIPACore parent;
   /**
    ** new url
    **/
   private InsetPanel ipUrl;
   private TextField urlField;
   private Label  urlLbl;
   private GridBagLayout layUrl;
   private GridBagConstraints conUrl;

   /**
    ** action buttons
    **/
   private Button load;
   private Button reset;
   private Button cancel;
   private GridBagLayout layAction;
   private GridBagConstraints conAction;
   private InsetPanel ipAction;


   /**
    ** URL string
    **/
   private String resetUrl = null;
   /**
    * resetUrl is the value Reset restores, and oldUrl is the accepted URL that getUrlString
    * returns.
    */
   private String oldUrl = null;

   /**
    ** true if url is a new url
    **/
   private boolean changeUrl;

   /**
    ** constructor
    **/
   public UrlDialog (JIPACore p, String title, boolean modal) {
      // create the dialog
      super (p.frame, title, modal);
      parent = p;
      // A null fitsurl leaves both strings null, so the text field below starts empty.
      if (parent.fitsurl != null) {
         resetUrl = new String (parent.fitsurl);
         oldUrl = new String (parent.fitsurl);
      }
      changeUrl = false;

      // sub panel 1 for label and text field
      urlLbl = new Label ("URL:");
      urlLbl.setForeground (C.DEFAULT_FGRD);
      urlField = new TextField(60);
      urlField.setBackground (Color.white);
      urlField.setForeground (C.DEFAULT_FGRD);
      urlField.setEditable(true);

      // insert fields into a panel
      layUrl = new GridBagLayout();
      conUrl = new GridBagConstraints();
      ipUrl = new InsetPanel(C.DIALOGINSETSZ, true);
      ipUrl.setLayout(layUrl);
      conUrl.insets = new Insets (4, 4, 4, 4);
      conUrl.gridwidth = 1;
      conUrl.gridheight = 1;
      conUrl.gridx = 0;
      conUrl.gridy = 0;
      conUrl.fill = GridBagConstraints.BOTH;
      conUrl.anchor = GridBagConstraints.EAST;
      layUrl.setConstraints(urlLbl, conUrl);
      ipUrl.add(urlLbl);
      // The label sits in column 0, and REMAINDER lets the field take column 1 and the rest of the
      // row.
      conUrl.gridx += conUrl.gridwidth;
      conUrl.gridwidth = GridBagConstraints.REMAINDER;
      conUrl.anchor = GridBagConstraints.WEST;
      layUrl.setConstraints (urlField, conUrl);
      ipUrl.add(urlField);
      if (oldUrl == null) {
         urlField.setText ("");
      } else {
         urlField.setText (oldUrl);
      }

      // sub panel 2 for action buttons
      load = new Button ("Load");
      load.setForeground (C.DEFAULT_FGRD);
      reset = new Button ("Reset");
      reset.setForeground (C.DEFAULT_FGRD);
      cancel = new Button ("Cancel");
      cancel.setForeground (C.DEFAULT_FGRD);
      layAction = new GridBagLayout();
      conAction = new GridBagConstraints();
      ipAction = new InsetPanel (C.DIALOGINSETSZ, true);
      ipAction.setLayout (layAction);
      // One constraints object is reused for all three buttons, with only gridx and anchor
      // changed, so they land in columns 0, 1 and 2 and weightx 1.0 shares extra width evenly.
      conAction.insets = new Insets (4, 25, 4, 25);
      conAction.weightx = 1.0;
      conAction.gridwidth = 1;
      conAction.gridheight = 1;
      conAction.gridx = 0;
      conAction.gridy = 0;
      conAction.fill = GridBagConstraints.BOTH;
      conAction.anchor = GridBagConstraints.WEST;
      layAction.setConstraints(load, conAction);
      ipAction.add(load);
      conAction.gridx += conAction.gridwidth;
      conAction.anchor = GridBagConstraints.CENTER;
      layAction.setConstraints (reset, conAction);
      ipAction.add(reset);
      conAction.gridx += conAction.gridwidth;
      conAction.anchor = GridBagConstraints.EAST;
      layAction.setConstraints (cancel, conAction);
      ipAction.add(cancel);

      // put into place in the window
      this.setLayout(new BorderLayout(0, 0));
      this.add("Center", ipUrl);
      this.add("South", ipAction);

      // finished
      this.resize (C.LOADURLDIALOGSZ);
   }


   /******************************************************************************
   ** return the newly loaded URL string, or null if the URL was not changed
   ******************************************************************************/
   public String getUrlString() {
      if (changeUrl) {
         // Returns oldUrl rather than the live field text, so edits typed after the last
         // successful Load are not reported.
         return oldUrl;
      } else {
         return null;
      }
   }
   /**
    * Reads the field's current text directly, whether or not Load accepted it.
    */
   public String getText () {
      if (urlField != null) {
         return (urlField.getText ());
      } else {
         return (null);
      }
   }


   /******************************************************************************
   ** handle GUI event
   ******************************************************************************/
   public boolean handleEvent(Event evt) {
      // handle Load click
      if (evt.target == load) {
         if (evt.id == Event.ACTION_EVENT) {
            String toUrl = urlField.getText ();
            try {
               // The result is discarded, so this call serves only as a check; a FITSException
               // keeps the dialog open with the text selected for correction.
               parent.string2URL (toUrl);
            } catch (FITSException fe) {
               if (DEBUG) {
                  fe.printStackTrace ();
               }
               urlField.selectAll ();
               // Returning here leaves oldUrl, resetUrl and changeUrl as they were.
               return (super.handleEvent (evt));
            }
            if (toUrl == null) {
               oldUrl = null;
               resetUrl = null;
            } else {
               // Both copies are updated, so a later Reset restores this newly accepted URL.
               oldUrl = new String (toUrl);
               resetUrl = new String (toUrl);
            }
            changeUrl = true;
            if (DEBUG) {System.out.println (CLASSNAME + ".handleEvent: new URL=" + oldUrl);}
            hide ();
         }

      // handle Reset click
      } else if (evt.target == reset) {
         if (evt.id == Event.ACTION_EVENT) {
            String toUrl = urlField.getText ();
            if (DEBUG) {System.out.println (CLASSNAME + ".handleEvent: pressed reset button");}
            // With no reset value, Reset empties the field and the result.
            if (resetUrl == null) {
               oldUrl = null;
               urlField.setText ("");
               changeUrl = false;
            } else {
               // Acts only when the field differs from resetUrl; for example, resetUrl "a" with
               // field text "a" leaves everything, including changeUrl, unchanged.
               if (resetUrl.compareTo(toUrl) != 0) {
                  oldUrl = new String (resetUrl);
                  urlField.setText (resetUrl);
                  // With changeUrl false, getUrlString returns null until another successful Load.
                  changeUrl = false;
               }
            }
         }

      // handle Cancel click
      } else if ((evt.target == cancel) && (evt.id == Event.ACTION_EVENT)) {
         // Cancel hides the dialog without touching oldUrl or changeUrl, so a URL accepted earlier
         // is still reported.
         hide();

      // handle close dialog event
      } else if (evt.id == Event.WINDOW_DESTROY) {
         // Closing the window behaves like Cancel.
         hide();
      }


      // Every event is also handed to Dialog's default handling, and its result is returned.
      return (super.handleEvent(evt));
   }  // end of handleEvent


   public static final String CLASSNAME = "UrlDialog";
   /**
    * A mutable static flag shared by all instances; when true, Load failures print stack traces
    * and Load and Reset print trace lines.
    */
   public static boolean DEBUG = false;
}
