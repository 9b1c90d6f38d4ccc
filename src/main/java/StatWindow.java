/*
 * Shows a statistics window for the songs held by the owning SongTch frame. It draws a bar chart
 * of songs grouped by remaining seconds and colored by progress, with color counts and two
 * progress bars. loadStats reads the song list, rescales the chart fields (maxLen, width, nCount,
 * maxWidth), rebuilds the per-column color strings in count and updates the labels, and
 * StatPanel.paintComponent draws from those shared fields. Callers use updateStats to raise a
 * flag, which a background CheckUpdate thread polls every half second, reloading on the event
 * thread while the window is visible. setVisible(true) resets the scale before reloading, and
 * resetSOS makes the next load record new starting totals for the tooltips.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class StatWindow extends JFrame {

    /**
     * Chart width budget in pixels; nCount is derived as MAX_LENGTH / width, so nCount * width
     * never exceeds it.
     */
    static final int MAX_LENGTH = 650;
    static final int TEXT_HEIGHT = 12;
    static final int MIN_WIDTH = 5;
    /**
     * Chart height in pixels above the time axis, which is drawn at this y; every column's stack
     * of song boxes is scaled to fit it.
     */
    static final int MAX_SONGS = 255;

    SongTch stwin;

    /**
     * Longest secsToDo seen, with a floor of 19; loadStats only enlarges it and setVisible(true)
     * resets it. With 19, width = 650/20 = 32, nCount = 20 and maxWidth = 640.
     */
    int maxLen = 19;
    /**
     * Tallest column stack used for vertical scaling, with a floor of 10.
     */
    int maxSongs = 10;
    int width = MAX_LENGTH / (maxLen + 1);
    int nCount =  MAX_LENGTH / width;
    int maxWidth = width * nCount;
    // One string of color codes per column, one character per song; empty columns before any songs
    String[] count = Collections.nCopies(nCount, "").toArray(new String[0]);
    /**
     * Totals from the first load after a reset; -1 means not yet recorded.
     */
    int unfSOS = -1;
    int playSOS = -1;
    /**
     * Set by updateStats on any thread and cleared by the polling thread; volatile so the poller
     * sees the write.
     */
    volatile boolean updateFlag = false;

    StatPanel statPanel = new StatPanel();
    JLabel redLabel = makeLabel(Color.red);
    JLabel orgLabel = makeLabel(Color.orange);
    JLabel yelLabel = makeLabel(Color.yellow);
    JLabel grnLabel = makeLabel(Color.green);
    JLabel unfLabel = new JLabel();
    JProgressBar unfBar = new JProgressBar();
    JLabel playLabel = new JLabel();
    JProgressBar playBar = new JProgressBar();
    EmptyBorder eb = new EmptyBorder(2,2,2,2);

    public StatWindow(Frame frame) {
        super("Statistics");
        stwin = (SongTch)frame;

        loadStats();

        statPanel.setPreferredSize(new Dimension(maxWidth, MAX_SONGS + TEXT_HEIGHT));
        Dimension d = new Dimension(maxWidth / 4, 20);
        redLabel.setPreferredSize(d);
        orgLabel.setPreferredSize(d);
        yelLabel.setPreferredSize(d);
        grnLabel.setPreferredSize(d);
        unfLabel.setForeground(Color.blue);
        playLabel.setForeground(Color.blue);
        unfBar.setStringPainted(true);
        playBar.setStringPainted(true);

        getContentPane().setLayout(new BorderLayout(5, 5));
        JPanel topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        topPanel.add(statPanel);
        getContentPane().add(topPanel, BorderLayout.CENTER);
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipadx = 2;
        c.ipady = 2;

        c.gridwidth = 1;

        c.gridx = 0;
        c.gridy = 0;
        bottomPanel.add(redLabel, c);
        c.gridx++;
        bottomPanel.add(orgLabel, c);
        c.gridx++;
        bottomPanel.add(yelLabel, c);
        c.gridx++;
        bottomPanel.add(grnLabel, c);
        c.gridx = 0;
        c.gridy = 1;
        bottomPanel.add(newLabel("Total of unfinished sections:"), c);
        c.gridy = 2;
        bottomPanel.add(newLabel("Total of unfinished songs:"), c);
        c.gridx = 1;
        c.gridy = 1;
        bottomPanel.add(unfLabel, c);
        c.gridy = 2;
        bottomPanel.add(playLabel, c);
        c.gridwidth = 2;
        c.gridx = 2;
        c.gridy = 1;
        bottomPanel.add(unfBar, c);
        c.gridy = 2;
        bottomPanel.add(playBar, c);

        // The thread loops for as long as the program runs, one per window.
        CheckUpdate checkUpdate = new CheckUpdate(this);
        checkUpdate.start();
    }

    public class CheckUpdate extends Thread {
        StatWindow win;

        public CheckUpdate(StatWindow win) {
            this.win = win;
        }

        /**
         * Many updateStats calls within one half-second sleep collapse into a single reload. A
         * hidden window skips the reload but still clears the flag, so setVisible(true) reloads on
         * its own.
         */
        public void run() {
            while (true) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                }
                if (updateFlag) {
                    updateFlag = false;
                    if (win.isVisible()) {
                        // On the event thread, so that painting never sees a half-made count array.
                        SwingUtilities.invokeLater(() -> loadStats());
                    }
                }
            }
        }
    }

    JLabel makeLabel(Color color) {
        JLabel label = new JLabel("", SwingConstants.CENTER);
        label.setBackground(color);
        label.setOpaque(true);
        return label;
    }

    JLabel newLabel(String str) {
        JLabel label = new JLabel(str);
        label.setBorder(eb);
        return label;
    }

    /**
     * Showing resets the scale so it can shrink to fit the current songs, since loadStats only
     * enlarges maxLen and maxSongs.
     */
    public void setVisible(boolean b) {
        if (b) {
            maxLen = 19;
            maxSongs = 10;
            loadStats();
        }
        super.setVisible(b);
    }

    class StatPanel extends JPanel {
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (maxSongs < 10) maxSongs = 10;
            // Pixel height of one song box; with maxSongs 10 each box is 255/10 = 25 pixels.
            int heightY = MAX_SONGS / maxSongs;

            g.setColor(Color.black);
            g.drawLine(0, MAX_SONGS, maxWidth, MAX_SONGS);
            int sInc;   // seconds between ticks
            // Tick spacing widens once maxLen passes maxWidth seconds: maxLen 1500 and maxWidth
            // 650 give 1501/650 = 2, so ticks every 30 seconds.
            switch ((maxLen + 1) / maxWidth) {
                case (0): sInc = 10; break;
                case (1): sInc = 20; break;
                case (2): sInc = 30; break;
                default: sInc = 60; break;
            }

            double x1 = 0;
            int nTic = 0;
            int t =  0;
            // Pixels per sInc seconds, with ticks running leftward from the right edge at 0
            // seconds. For maxLen 19 and maxWidth 640 this is 320, giving ticks at x 640, 320 and
            // 0, labelled nothing, 10 and 20.
            double incTic = (double)(maxWidth * sInc) / (maxLen + 1);
            while ((t = maxWidth - (int)(x1 + 0.5)) >= 0) {
                // Each minute tick extends 3 pixels below the axis.
                g.drawLine(t, 0, t, MAX_SONGS + ((nTic % (60 / sInc)) == 0 ? 3 : 0));
                x1 += incTic;
                // Above 90 seconds the labels count whole minutes; otherwise they show seconds at
                // each 10-second tick.
                if (nTic > 0 && nTic % (60 / sInc) == 0 && maxLen > 90) {
                    g.drawString((nTic / (60 / sInc)) + "", t + 2, MAX_SONGS + TEXT_HEIGHT);
                } else if (nTic > 0 && maxLen <= 90 && nTic % (10 / sInc) == 0) {
                    g.drawString((nTic * sInc) + "", t + 2, MAX_SONGS + TEXT_HEIGHT);
                }
                nTic++;
            }
            // Column i is drawn at x (nCount - i - 1) * width, so the lowest-seconds bucket sits
            // at the right edge, matching the axis.
            for (int i = nCount - 1; i >= 0; i--) {
                for (int j = 0; j < count[i].length(); j++) {
                    // At most maxSongs + 1 boxes are stacked per column; taller stacks are cut
                    // off.
                    if (j > maxSongs) break;
                    // A character other than these five keeps the previous color.
                    if (count[i].charAt(j) == 'R') {
                        g.setColor(Color.red.darker());
                    } else if (count[i].charAt(j) == 'r') {
                        g.setColor(Color.red);
                    } else if (count[i].charAt(j) == 'o') {
                        g.setColor(Color.orange);
                    } else if (count[i].charAt(j) == 'y') {
                        g.setColor(Color.yellow);
                    } else if (count[i].charAt(j) == 'g') {
                        g.setColor(Color.green);
                    }
                    g.fill3DRect((nCount - i - 1) * width, MAX_SONGS - (heightY * (j + 1)), width, heightY, true);
                }
            }
        }
    }

    public void clearStats() {
        setLabels(0,0,0,0);
        unfLabel.setText("0:00");
        unfBar.setValue(0);
        playLabel.setText("0:00");
        playBar.setValue(0);
    }

    public void resetSOS() {
        playSOS = -1;
        unfSOS = -1;
    }

    public void updateStats() {
        updateFlag = true;
    }

    /**
     * synchronized so calls from the constructor, setVisible and the event thread do not
     * interleave their rebuild of the shared chart fields.
     */
    public synchronized void loadStats() {
        // With no songs the labels and bars are zeroed but the chart fields keep their previous
        // contents.
        if (stwin.songs == null || stwin.songs.size() == 0) {
            clearStats();
            return;
        }
        for (SongFile sf : stwin.songs) {
            if (sf.secsToDo > maxLen) {
                maxLen = sf.secsToDo;
            }
        }
        if (maxLen < 19) maxLen = 19;
        width = MAX_LENGTH / (maxLen + 1);
        // Long songs hit the clamp: maxLen 300 gives 650/301 = 2, raised to 5, so nCount = 130 and
        // maxWidth = 650.
        if (width < MIN_WIDTH) width = MIN_WIDTH;
        nCount = MAX_LENGTH / width;
        count = new String[nCount];
        for (int i = 0; i < nCount; i++) {
            count[i] = "";
        }
        maxWidth = width * nCount;
        int redCount = 0;
        int orgCount = 0;
        int yelCount = 0;
        int grnCount = 0;
        int total = 0;
        int totalUnfinished = 0;
        int unfinished = 0;
        int startTotal = 0;
        int requiredSuccesses = stwin.reqSuc;
        synchronized (stwin.songs) {
            for (SongFile sf : stwin.songs) {
                // total counts reqSuc plays of length + 1 seconds for every song, while unfinished
                // counts only the plays still needed to bring min up to reqSuc.
                total += (sf.getLength() + 1) * requiredSuccesses;
                totalUnfinished += sf.secsToDo;
                int needed = (sf.min < requiredSuccesses) ? (requiredSuccesses - sf.min) : 0;
                unfinished += (sf.getLength() + 1) * needed;
                // A positive startToDo is used as the starting amount. Otherwise the song's
                // current need, in seconds, stands in for it.
                if (sf.startToDo > 0) {
                    startTotal += sf.startToDo;
                } else {
                    startTotal += (sf.getLength() + 1) * needed;
                }
                // Buckets by remaining seconds; as maxLen is at least every secsToDo, idx stays at
                // most nCount - 1. For secsToDo 150, nCount 130 and maxLen 300: 150 * 129 / 300 =
                // 64.
                int idx = sf.secsToDo * (nCount - 1) / maxLen;
                // Checked in order: max 0 gives dark red R, then min 0 red, min 1 orange, min
                // below SongFile.reqSuc yellow, otherwise green; R and r both add to the red
                // count.
                if (sf.max == 0) {
                    count[idx] += "R";
                    redCount++;
                } else if (sf.min == 0) {
                    count[idx] += "r";
                    redCount++;
                } else if (sf.min == 1) {
                    count[idx] += "o";
                    orgCount++;
                } else if (sf.min < SongFile.reqSuc) {
                    count[idx] += "y";
                    yelCount++;
                } else {
                    count[idx] += "g";
                    grnCount++;
                }
                // Column 0 never raises maxSongs, so a pile of songs in the lowest bucket does not
                // shrink the other boxes; the paint loop clips it instead.
                if (count[idx].length() > maxSongs && idx > 0) {
                    maxSongs = count[idx].length();
                }
            }
        }
        statPanel.repaint();
        setLabels(redCount, orgCount, yelCount, grnCount);

        unfLabel.setText(stwin.secToTime(totalUnfinished));
        // The first load after resetSOS records the starting value that the tooltip compares
        // against.
        if (unfSOS < 0) {
            unfSOS = totalUnfinished;
        }
        unfLabel.setToolTipText(stwin.formatStats(unfSOS, startTotal));
        unfBar.setMaximum(startTotal);
        // The bar shows how much of startTotal has been worked off.
        unfBar.setValue(startTotal - totalUnfinished);

        playLabel.setText(stwin.secToTime(unfinished));
        if (playSOS < 0) {
            playSOS = unfinished;
        }
        playLabel.setToolTipText(stwin.formatStats(playSOS, total));
        playBar.setMaximum(total);
        int currValue = total - unfinished;
        // Negative progress is shown as an empty bar.
        playBar.setValue((currValue < 0) ? 0 : currValue);
    }

    void setLabels(int r, int o, int y, int g) {
        redLabel.setText("Reds: " + r);
        orgLabel.setText("Oranges: " + o);
        yelLabel.setText("Yellows: " + y);
        grnLabel.setText("Greens: " + g);
    }
}
