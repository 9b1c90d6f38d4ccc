/*
 * Builds a histogram of song lengths with one column per length bucket, where each song is a
 * colored box stacked by its progress. The constructor fixes the scale, sorts the songs into
 * color-letter strings and counts the color totals. StatPanel later reads this shared state to
 * draw the axis and the stacks.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatDialog extends NTIDialog {
	SongTch stwin;
	static final int TEXT_HEIGHT = 12;
	static final int MAX_LENGTH = 650;
	static final int MAX_SONGS = 255;
	static final int MIN_WIDTH = 5;
	// Longest song (secs) and most songs in one count
	int maxLen = 0;
	int maxSongs = 0;
	// Width of each count being represented
	int width, maxWidth;
	int nCount;
	String[] count;

	class StatPanel extends JPanel {
		// Draw the time axis and the stacked song counts
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (maxSongs < 10)
				maxSongs = 10;
			// With maxSongs floored at 10, each box is 25 px high; with 20 songs it is 12 px.
			int height = MAX_SONGS / maxSongs;
			System.out.println("StatDialog: height = " + height);
			g.setColor(Color.black);
			g.drawLine(0, MAX_SONGS, maxWidth, MAX_SONGS);
			// Mark off time along x axis
			int sInc;
			// Figure out how many seconds (base of song size) per block
			switch ((maxLen + 1) / maxWidth) {
			case 0: // 10 second blocks
				sInc = 10;
				break;
			case 1: // 20 second blocks
				sInc = 20;
				break;
			case 2: // 30 second blocks
				sInc = 30;
				break;
			default: // Minute blocks
				sInc = 60;
				break;
			}
			// And the number of pixels per block
			double incTic = (double) (maxWidth * sInc) / (maxLen + 1);
			double pos = 0.0;
			System.out.println("StatDialog: seg = " + sInc);
			System.out.println("StatDialog: yPerSeg = " + incTic);
			int i = 0;
			int j;
			// Ticks run leftward from the right edge, where bucket 0 is drawn, and each minute
			// tick reaches 3 px below the baseline. For example, maxLen 19 gives 320 px per tick.
			while ((j = maxWidth - (int) (pos + .5)) >= 0) {
				g.drawLine(j, 0, j, MAX_SONGS + (i % (60 / sInc) == 0 ? 3 : 0));
				pos += incTic;
				// Label every minute if > 1:30
				if (i > 0 && i % (60 / sInc) == 0 && maxLen > 90)
					g.drawString("" + (i / (60 / sInc)), j + 2, MAX_SONGS + TEXT_HEIGHT);
				// otherwise every 10 seconds
				else if (i > 0 && maxLen <= 90 && (i % (10 / sInc) == 0))
					g.drawString("" + (i * sInc), j + 2, MAX_SONGS + TEXT_HEIGHT);
				i++;
			}
			// Stack the colors in song count boxes
			for (int col = nCount - 1; col >= 0; col--) {
				// Boxes stack upward from the baseline, with at most maxSongs + 1 rows.
				for (int row = 0; row < count[col].length() && row <= maxSongs; row++) {
					switch (count[col].charAt(row)) {
					case 'g':
						g.setColor(Color.green);
						break;
					case 'y':
						g.setColor(Color.yellow);
						break;
					case 'o':
						g.setColor(Color.orange);
						break;
					case 'r':
						g.setColor(Color.red);
						break;
					case 'R':
						g.setColor(Color.red.darker());
						break;
					}
					g.fill3DRect((nCount - col - 1) * width, MAX_SONGS - height * (row + 1), width, height, true);
				}
			}
		}
	}

	public StatDialog(Frame frame) {
		stwin = (SongTch) frame;

		setTitle("Statistics");
		useOneButton("Close");

		int reds = 0;
		int oranges = 0;
		int yellows = 0;
		int greens = 0;

		for (SongFile sf : stwin.songs)
			if (sf.secsToDo > maxLen)
				maxLen = sf.secsToDo;

		// Flooring maxLen at 19 caps width at 32 px. For example, maxLen 19 gives width 650/20 =
		// 32, nCount 20 and maxWidth 640, while maxLen 300 gives 2, which is raised to 5.
		if (maxLen < 19)
			maxLen = 19;
		width = MAX_LENGTH / (maxLen + 1);
		if (width < MIN_WIDTH)
			width = MIN_WIDTH;
		nCount = MAX_LENGTH / width;
		count = new String[nCount];
		for (int i = 0; i < nCount; i++)
			count[i] = "";
		maxWidth = width * nCount;
		System.out.println("StatDialog: MAX_LENGTH = " + MAX_LENGTH);
		System.out.println("StatDialog: maxLen = " + maxLen);
		System.out.println("StatDialog: width = " + width);
		System.out.println("StatDialog: nCount = " + nCount);
		System.out.println("StatDialog: maxWidth = " + maxWidth);

		for (SongFile sf : stwin.songs) {
			// Scales each length to a bucket from 0 to nCount-1. For example, with nCount 20 and
			// maxLen 19, a 10-second song lands in bucket 10.
			int i = sf.secsToDo * (nCount - 1) / maxLen;
			// The letter is R when max is 0, r when min is 0, o when min is 1, y when min is below
			// reqSuc, and g otherwise; R and r both count as reds.
			if (sf.max == 0) {
				count[i] += "R";
				reds++;
			}
			else if (sf.min == 0) {
				count[i] += "r";
				reds++;
				}
			else if (sf.min == 1) {
				count[i] += "o";
				oranges++;
			}
			else if (sf.min < sf.reqSuc) {
				count[i] += "y";
				yellows++;
			}
			else {
				count[i] += "g";
				greens++;
			}
			// Bucket 0 never raises maxSongs.
			if (count[i].length() > maxSongs && i > 0)
				maxSongs = count[i].length();
		}
		System.out.println("StatDialog: maxSongs = " + maxSongs);

		addField(null, new StatPanel(), maxWidth + 1, MAX_SONGS + TEXT_HEIGHT + 1);
		// For example, maxWidth 650 gives 156 px per label.
		int n = (maxWidth + 2) / 4 - 7;
		addFieldPlus(null, makeLabel("Reds", reds, Color.red), n);
		addFieldPlus(null, makeLabel("Oranges", oranges, Color.orange), n);
		addFieldPlus(null, makeLabel("Yellows", yellows, Color.yellow), n);
		addField(null, makeLabel("Greens", greens, Color.green), n);
		addFinishingTouches();
	}

	JLabel makeLabel(String desc, int n, Color color) {
		JLabel label = new JLabel(desc + ": " + n, JLabel.CENTER);
		label.setBackground(color);
		label.setOpaque(true);
		return label;
	}

	// Handle other buttons (not ok)
	public void otherAction(JComponent component) {
	}

	// Doesn't do anything
	public boolean okAction() {
		return true;
	}
}
