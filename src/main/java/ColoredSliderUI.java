/*
 * Replaces the Metal slider's track with a colored bar showing the success value of each time slot
 * of the current song. paintTrack reads the song and the main window from static fields of
 * SongTch. It walks the slots from 0 up to the end time and merges runs of equal value into one
 * filled rectangle. Each rectangle's color comes from its value compared with the threshold set
 * through setReqSuc.
 */
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.metal.MetalSliderUI;

public class ColoredSliderUI extends MetalSliderUI
{
  /**
   * Fill for values above SongFile.MAX_SECS, so they stand apart from the plain green used at or
   * above reqSuc.
   */
  static Color darkGreen = new Color( 0, 0xf3, 0 );
    /**
     * Threshold for green, which stays 0 until setReqSuc is called; while it is 0, every nonzero
     * value not above MAX_SECS paints green.
     */
    int  reqSuc;
    /**
     * Only its nullness is read: it shows that a real paint has happened, which a null-argument
     * repaint needs.
     */
    Graphics lastGraphics = null;

   void setReqSuc( int reqSuc ) { this.reqSuc = reqSuc; }

   /**
    * Maps a time to a track pixel offset, rounding to nearest; e.g. num 3, durLen 7, trackLen 100
    * gives (300+3)/7 = 43.
    */
   int scaleNum( int num, int durLen, int trackLen )
   { return (num * trackLen + durLen/2) / durLen;  // rounds
   }

   /**
    * A null Graphics repaints with the slider's own, so callers can redraw the track without a
    * paint event; does nothing before the first real paint.
    */
   public void paintTrack( Graphics g )
   { if ( g == null  )
      { if ( lastGraphics == null ) return;
        g = slider.getGraphics();
      }
      else lastGraphics = g;

      SongTch stwin = SongTch.stwin;
      SongFile fSong = SongTch.fSong;

      int endTime = 0;
      char curSuccess;

      // maxTime wins when set; otherwise getLength()+1 slots are used, so index getLength() is
      // walked too.
      if ( stwin.maxTime > 0 ) endTime = stwin.maxTime;
      else if ( fSong != null ) endTime = fSong.getLength() + 1;


      g.setColor( Color.GRAY );
      g.drawRect( trackRect.x - 1, trackRect.y+3,
                  trackRect.width+1, trackRect.height-7 );

      // Needs a song, a laid-out track and at least three slots; otherwise only the gray outline
      // is drawn.
      if ( fSong != null && trackRect.width > 0 && endTime > 2 )
      { int segCount = 1;
        int startTime = 0;
        int startColX = trackRect.x;
        char successes = 0;
        curSuccess = fSong.getSuccesses( startTime );
        while ( true )
        { // extend the current segment while the success count stays the same
          // Once segCount reaches endTime, the last run is drawn without reading any further
          // slots.
          if ( segCount < endTime )
          { successes = fSong.getSuccesses( segCount );
            if ( successes == curSuccess )
            { segCount++;
              continue;
            }
          }

          int endColX, colWidth;
          // With endTime 10, width 100 and x 0, a run over slots 0 to 2 ends at segCount 3:
          // endColX = (300+5)/10 - 1 = 29 and colWidth = 30 + 1 = 31, so the next run starts at
          // 29; the width is clamped at the track's right edge.
          if ( segCount < endTime )
          { endColX = scaleNum( segCount, endTime, trackRect.width )
                    + trackRect.x - 1;
            colWidth = scaleNum( segCount-startTime,
                                 endTime, trackRect.width ) + 1;
            if ( colWidth < 1 ) colWidth = 1;
            else if ( startColX + colWidth >= trackRect.x+trackRect.width )
               colWidth = trackRect.x+trackRect.width - startColX;
          }
          else
          { endColX = trackRect.x+trackRect.width;
            colWidth = endColX - startColX;
          }

          // The checks run in order, so 0 is always red and values above MAX_SECS are dark green
          // even below reqSuc; 1 is orange only when it is below reqSuc.
          if ( curSuccess == 0 )
             g.setColor( Color.RED );
          else if ( curSuccess > SongFile.MAX_SECS )
             g.setColor( darkGreen );
          else if ( curSuccess >= reqSuc )
             g.setColor( Color.GREEN );
          else if ( curSuccess == 1 )
             g.setColor( Color.ORANGE );
          else
             g.setColor( Color.YELLOW );
          g.fillRect( startColX, trackRect.y + 4, colWidth, trackRect.height-8 );

          startColX = endColX;
          // successes already holds the value that ended the run, so it seeds the next segment.
          curSuccess = successes;
          startTime = segCount;
          if ( segCount >= endTime ) return;
        }
      }
   }
}
