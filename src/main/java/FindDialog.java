/*
 * Offers three ways to move within the song list of the SongTch parent: a text search, a jump to a
 * song number, or a jump to a time given as seconds or m:ss. otherAction sorts each event by its
 * source and validates the number or time. Bad input is reported with ErrorPopup, and valid values
 * go to goToSong, findTime or findText.
 */
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FindDialog extends NTIDialog
{
   SongTch stwin;
   JTextField txtField = new JTextField();
   JButton nextButton = new JButton( "Next" );
   JTextField goField = new JTextField();
   JButton goButton = new JButton( "Go" );
   JTextField timeField = new JTextField();
   JButton timeButton = new JButton( "Go" );

   public FindDialog( Frame parent )
   { stwin = (SongTch) parent;
     setTitle( "Find or Go to Song" );
     useOneButton( "Close" );
     setDescWidth( 40 );
     addFieldPlus( "Find", txtField, 180 );
     addField( null, nextButton, 60 );
     addFieldPlus( "Go to", goField, 110 );
     // The range label is built once, so it shows the song count at the time the dialog was
     // constructed.
     addFieldPlus( null, new JLabel( "(1-" + SongTch.songs.size() + ")"), 60 );
     addField( null, goButton, 60 );
     addFieldPlus( "Left", timeField, 110 );
     addFieldPlus( null, new JLabel( "(m:ss)" ), 60 );
     addField( null, timeButton, 60 );
     addFinishingTouches();
     goField.setText( "1" );
   }

   public void otherAction( JComponent source )
   { if ( source == goField || source == goButton )
     { int goSong;
       // Users type 1-based numbers while goToSong takes a 0-based index, so "1" becomes 0.
       try { goSong = Integer.parseInt( goField.getText() ) - 1; }
       catch( NumberFormatException e )
       { ErrorPopup.show( this, "Invalid song number" );
         return;
       }
       if ( goSong < 0 || goSong >= SongTch.songs.size() )
       { ErrorPopup.show( this, "Invalid song number" );
         return;
       }
       stwin.goToSong( goSong );
     }
     else if ( source == timeField || source == timeButton )
     { int goTime, colon;
       String sec;

       try
       { sec = timeField.getText();
         colon = sec.indexOf( ':' );
         // "2:05" gives 60*2+5 = 125, and plain "125" gives the same; the parts are not
         // range-checked, so "1:75" gives 135.
         if ( colon < 0 ) goTime =  Integer.parseInt( sec );
         else goTime =  60 * Integer.parseInt( sec.substring( 0, colon ) )
                       + Integer.parseInt( sec.substring( colon+1 ) );
       }
       catch( NumberFormatException e )
       { ErrorPopup.show( this, "Invalid time" );
         return;
       }
       stwin.findTime( goTime );
     }
     else stwin.findText( txtField.getText() );
   }

   public boolean okAction() { return true; }
}
