/*
 * Shows a donation request as a read-only wrapped message with an extra button. otherAction
 * handles that button: it swaps the message for payment instructions, relabels the dialog's single
 * button and opens a payment page in the system browser. The static openWebpage helpers go from
 * URL to URI to Desktop.browse, and they return quietly where browsing is unsupported.
 */
import java.awt.Desktop;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;

public class DonateDialog extends NTIDialog
{  static SongTch stwin = null;

   JTextArea jt;

   JButton donateButton
             = new JButton( "Sure, I can donate a few bucks" );

   public DonateDialog( SongTch stwin )
   {  DonateDialog.stwin = stwin;
      setTitle( "Support free software" );
      jt = new JTextArea(
   "Hi!  I am glad you are enjoying Song Teacher.  I am Alex Morgan, "
   + "the developer, debugger, and documenter, working on several pieces "
   + "of free software for download in my spare time.  If you would like "
   + "to support these projects, you could donate a few bucks to the cause.  "
   + "Even a dollar or two is appreciated.\n\nViva la karaoke!"
                       );
      jt.setEditable( false );
      jt.setWrapStyleWord( true );
      jt.setLineWrap( true );
      // Transparent and using the dialog's font, so the message reads like a label rather than an
      // input box.
      jt.setOpaque( false );
      jt.setFont( getFont() );

      addField( null, jt, 330, 130 );
      addField( null, donateButton, 330 );
      setButtonWidth( 330 );
      useOneButton( "Maybe later" );
      addFinishingTouches();
   }


   public void otherAction( JComponent source )
   { if ( source == donateButton )
     { try
       { jt.setText(
  "After logging into PayPal, either type in this email address or "
  +"press the Donate button again.\n\n"
  +"Donation email: donor-contact@mail.example\n\n"
  +"Thanks for supporting this project!  "
  +"Enjoy learning the lyrics to your favorite songs with Song Teacher."
                   );
         okButton.setText( "Close" );
         openWebpage( new URL(
  "https://www.paypal.com/us/cgi-bin/webscr?cmd=_send-money&nav=1&email=donor-contact@mail.example" ) );
         // Skipped only if the URL literal fails to parse, because that exception jumps past this
         // line; browser failures are caught inside openWebpage.
         stwin.donatePressed = true;
       }
       catch( MalformedURLException e ) { }
     }
   }


   public boolean okAction() { return true; }

   public static void openWebpage( URI uri )
   {  final Desktop desktop;

      // Headless or unsupported platforms return without opening anything.
      if ( !Desktop.isDesktopSupported() ) return;
      desktop = Desktop.getDesktop();

      if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
      {  try { desktop.browse(uri); }
         catch (Exception e) { e.printStackTrace(); }
      }
   }

   public static void openWebpage( URL url )
   {  try { openWebpage( url.toURI() ); }
      catch (URISyntaxException e) { e.printStackTrace(); }
   }

}
