/*
 * Opens a help frame that renders the SongTch.html resource, looked up beside the class, in a
 * scrolling read-only editor pane.
 */
import java.awt.Frame;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class HelpWindow extends JFrame
{

   public HelpWindow( Frame parentWindow )
   {  setTitle( "Help" );
      setDefaultCloseOperation( DISPOSE_ON_CLOSE );
      setSize( 500, 400 );
      URL url = getClass().getResource( "SongTch.html" );
      JEditorPane editorPane = null;
      // If the resource is missing or cannot be loaded, the exception is printed and the frame
      // stays empty.
      try
      { editorPane = new JEditorPane( url );
        editorPane.setEditable( false );
        getContentPane().add( "Center", new JScrollPane( editorPane ) );
      }
      catch( Exception e )
      { System.out.println( "HelpWindow caught " + e );
      }

   }

}
