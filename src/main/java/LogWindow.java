/*
 * Shows the current song file's activity log in a frame whose Log menu refreshes the view, toggles
 * old entries, clears old entries and hides the window. loadLog rebuilds the text from actLog.
 * Unless SongTch.showOldLog is set, it starts after the newest "Start 0:00," or "End 0:00" entry
 * found by findOld, and it appends the getLogLine line when chgDate is set. clearOld removes that
 * same old prefix from actLog, marks the file changed and reloads. The checkbox writes the shared
 * static showOldLog.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class LogWindow extends JFrame
        implements ActionListener, ItemListener
{
   SongTch stwin;
   /**
    * File whose log is shown; the menu actions work on it, and it may be null.
    */
   SongFile fSong = null;
   JMenuBar menuBar = new JMenuBar();
   JMenuItem refreshItem = new JMenuItem( "Refresh" );
   JMenuItem clearItem = new JMenuItem( "Clear old" );
   JMenuItem closeItem = new JMenuItem( "Close" );
   JCheckBoxMenuItem oldItem = new JCheckBoxMenuItem( "Show old logs" );
   JLabel label = new JLabel( "", SwingConstants.CENTER );
   JTextArea textArea = new JTextArea();


   public LogWindow( Frame parentWindow )
   { setTitle( "Activity Log" );
     stwin = (SongTch) parentWindow;

     JMenu mLog = new JMenu( "Log" );
     menuBar.add( mLog );


     mLog.add( refreshItem );
     mLog.add( oldItem );
     mLog.add( clearItem );
     mLog.addSeparator();
     mLog.add( closeItem );
     setJMenuBar( menuBar );

     // The checkbox starts from the shared static flag.
     oldItem.setSelected( SongTch.showOldLog );
     textArea.setEditable( false );
     loadLog( SongTch.fSong );

     // Hidden rather than disposed, so the same window can be shown again.
     setDefaultCloseOperation( HIDE_ON_CLOSE );

     getContentPane().setLayout( new BorderLayout() );
     getContentPane().add( label, BorderLayout.NORTH );
     getContentPane().add( new JScrollPane( textArea ), BorderLayout.CENTER );

     refreshItem.addActionListener( this );
     clearItem.addActionListener( this );
     oldItem.addItemListener( this );
     closeItem.addActionListener( this );
   }

   public void loadLog( SongFile newFile )
   { int i, n;
     fSong = newFile;
     // fSong is cleared before this return, so with a null file the old text stays while later
     // refreshes and clears do nothing.
     if ( newFile == null ) return;
     textArea.setText( "" );

     n = 0;
     // With 5 entries and a marker at index 2, hidden mode lists indices 3 and 4; with no marker
     // findOld returns -1 and all 5 appear.
     int logLen = newFile.actLog.size();
     // if old stuff is hidden, start after the last start 0:00 or end 0:00
     for ( i = SongTch.showOldLog ? 0 : findOld() + 1;
           i < logLen;
           i++
         )
     { textArea.append( newFile.actLog.elementAt( i ) + "\n" );
       n++;
     }

     // If file has been changed, it has an extra line
     if ( newFile.chgDate != null )
     { textArea.append( newFile.getLogLine() + "\n" );
       n++;
     }



     // n counts the listed entries plus any change line, so a count of 1 gives "1 log for" and the
     // title.
     label.setText( n + " log" + ( n==1 ? "" : "s" )
                      + " for " + newFile.getTitle() );
   }

   int findOld()
   { int i;
     int logLen = fSong.actLog.size();
     // A log of one entry or none never has an old part.
     if ( logLen <= 1 ) return -1;
     // The search skips the newest entry, so a marker there never empties the view; with no
     // marker, i falls to -1.
     for ( i = logLen - 2; i >= 0; i-- )
     { String oneLog = fSong.actLog.elementAt( i );
       if ( oneLog.contains( "Start 0:00," )
            || oneLog.contains( "End 0:00" ) )
         break;
     }
     // Returns the marker's index, or -1 when no marker is found.
     return i;
   }

   void clearOld()
   { if ( fSong == null ) return;
     if ( fSong.actLog.size() <= 0 ) return;
     int firstNew = findOld();
     // With no marker, the user must confirm before the whole log is cleared; otherwise entries up
     // to and including the marker go, so a marker at index 2 removes three entries.
     if ( firstNew < 0 )
     { if ( JOptionPane.showConfirmDialog
                   ( this, "Clear entire log?",
                     "Clear confirmation", JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.QUESTION_MESSAGE )
            != JOptionPane.OK_OPTION
          )
          return;
       fSong.actLog.clear();
     }
     else
        for ( int i = 0; i < firstNew + 1; i++ )
        { fSong.actLog.removeElementAt( 0 );// remove up to start|end 0:00
        }
     fSong.fileChanged = true;   // the log is written even when as many lines were added

     loadLog( fSong );
   }

   public void actionPerformed( ActionEvent e )
   { Object source = e.getSource();
     if ( source == closeItem )
     { setVisible( false );
     }
     else if ( source == refreshItem )
     { loadLog( fSong );
     }
     else if ( source == clearItem )
     { clearOld();
     }
   }

   // oldItem checkbox changed
   public void itemStateChanged( ItemEvent e )
   { SongTch.showOldLog = oldItem.isSelected();
     // showOldLog is static, so the new choice also reaches other readers of it; reloading applies
     // it here.
     loadLog( fSong );
   }


}
