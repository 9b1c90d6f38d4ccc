/*
 * Runs a Swing window for learning songs: it plays tracks through VLC, which it starts as a
 * separate process with an HTTP interface and drives by polling a status page that can also carry
 * commands. Every second of the selected song has a success count, and the time slider paints that
 * count as a color. While a song plays, each new time the player reports raises or zeroes those
 * counts, depending on which of the instrumental, yes and no panes holds the mouse or which key is
 * held. A monitor thread starts the player, saves edited lyrics and stops or advances at a song's
 * end, and a play thread sends play commands off the event thread. Settings and recent playlists
 * live in a text file in the home folder, and the playlist itself in XSPF.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The frame is the listener for every widget, menu item and key, so actionPerformed, the mouse
 * methods and the key methods dispatch by comparing the event source with fields. Settings loaded
 * from the config file are static fields. Flags such as isPlaying, isPlayInProgress and
 * songPlaying are read and written by the event thread, MonitorStatus and PlayThread.
 */
public class SongTch extends JFrame implements ActionListener, MouseInputListener,
							MouseWheelListener, DocumentListener, ChangeListener, KeyListener {
	static final int LABEL_XSPACE = 10;
	static final int LABEL_YSPACE = 5;
	/**
	 * Top of the volume slider range. setVolume shows the slider value as a percent of it, so 200
	 * reads 50% and 400 or more reads 100%.
	 */
	static final int MAX_VOLUME = 400;
	/**
	 * The full name is written as the ORDERBY value, but only its first letter is matched when
	 * read back, so orderBy holds the index 0 or 1.
	 */
	static final String orderType[] = { "Length only", "Started then length" };
	static String cfgName;
	/**
	 * Position and size of a window, filled from POSITION-style config lines and written back on
	 * exit.
	 */
	static class PosSize {
		int posX, posY, sizX, sizY;
		public PosSize() { posX = posY = sizX = sizY = 0; }
		public PosSize(int x, int y, int w, int h) { posX = x; posY = y; sizX = w; sizY = h; }
	}
	static PosSize pos = new PosSize(0, 0, 606, 485);
	static PosSize logPos = new PosSize(300, 200, 400, 300);
	static PosSize statPos = new PosSize(0, 200, 700, 400);
	/**
	 * Whether the log and stats windows were visible when the config was written; a fifth field
	 * starting with O sets them.
	 */
	static boolean logOpen = false;
	static boolean statOpen = false;
	static boolean showOldLog = false;
	static File dir = null;
	static File storeDir = null;
	static boolean storeOpt = false;
	/**
	 * Fallback player locations that readConfigFile tries in order when the configured playerCmd
	 * is not found. The Windows ones keep their quotes, and runVLC takes the path out of a quoted
	 * command by splitting on the quote character.
	 */
	static String pCmdWin = "\"C:\\Program Files\\VideoLAN\\VLC\\vlc.exe\"";
	static String pCmdWin64 = "\"C:\\Program Files (x86)\\VideoLAN\\VLC\\vlc.exe\"";
	static String pCmdUnx = "/usr/bin/vlc";
	static String playerCmd = pCmdWin;
	/**
	 * Extra arguments appended to the player command line in runVLC.
	 */
	static String playerOpt = "";
	/**
	 * Created once per run by runVLC for the player's HTTP interface, then supplied to every
	 * request through the default Authenticator.
	 */
	static String passwd = null;
	/**
	 * Successes a second needs before it counts as finished (green). Change it only through
	 * setReqSuc, so the slider UI and SongFile stay in step with it.
	 */
	static int reqSuc = 3;
	/**
	 * Seconds passed to SongFile.zeroDelay together with the current time when the space key or
	 * entry into the No pane marks trouble.
	 */
	static int delay = 3;
	/**
	 * Seconds the space key jumps back in lyrics-only mode; comma and period jump half of it.
	 */
	static int repeat = 6;
	/**
	 * In skip mode a jump happens only when the next skipSize + leadSize seconds are all green,
	 * and it lands leadSize seconds before the next non-green second. With 15 and 15, at least 30
	 * green seconds must lie ahead.
	 */
	static int skipSize = 15;
	static int leadSize = 15;
	static int postSize = 5;	// secs after a bad section before skipping again
	/**
	 * Any config value other than C becomes S when read.
	 */
	static char afterSongOpt = 'S';	// Stop or Continue
	static boolean clickOpt = true;
	/**
	 * Index into orderType. With 1 the playlist is sorted by getCmpNum first and then by secsToDo;
	 * with 0 only by secsToDo.
	 */
	static int orderBy = 1;
	static boolean autoScrollOpt = true;
	/**
	 * When set, a track change made outside this program hands that track to a newly spawned
	 * player process through stopAndSpawnNew.
	 */
	static boolean extLaunch = true;
	/**
	 * Lower-case file extensions. The constructor adds defaults before reading the config, and the
	 * MUSICEXT line then appends only the ones not already present.
	 */
	static Vector<String> extList = new Vector<String>();
	/**
	 * Current playlist. setPlaylist replaces it whole, and the event thread and MonitorStatus
	 * iterate it under its own lock.
	 */
	static Vector<SongFile> songs = null;
	static SongFile fSong = null;	// file selected (by user)
	/**
	 * Song the last play command was sent for; stopSong sets it to null. processValues applies the
	 * title, artist, time and length the player reports to this song.
	 */
	static SongFile songPlaying = null;
	/**
	 * Player version as major*10000 + minor*100 + patch, read from NEWS.txt in runVLC. Above 20001
	 * the HTTP interface is started with a password.
	 */
	static int version = 20103;
	static boolean isPaused = false;
	static boolean isPlaying = false;
	/**
	 * Index of fSong in songs, kept in step by getNextSong, goToSong, findTime and findText.
	 */
	static int fNum = 0;		// ordinal file number
	/**
	 * Path of the XSPF playlist in use. A command-line argument naming an existing file is set
	 * before the config is read and wins over the PLAYLIST line, because processLine sets this
	 * only while it is null.
	 */
	static String plName = null;
	/**
	 * Stored in the config's last line as an optional leading tab (donatePressed) followed by one
	 * space per count (donateN). The constructor uses them to decide when to open the donate
	 * dialog.
	 */
	boolean donatePressed = false;
	int donateN = 0;
	Process vlcProc = null;
	/**
	 * Slider value waiting to be sent as a seek; -1 means none. Set on mouse release, by
	 * skipToSection or by sendPlay, and consumed by seekTime.
	 */
	int sliderVal = -1;
	boolean sliderDragged = false;
	/**
	 * Second picked by the right-click color popup. fillCmd uses it once and resets it to -1.
	 */
	int fillPos = -1;
	/**
	 * Lyrics as read when they were shown, put back by the Lyrics menu's Undo all changes item.
	 */
	String lyricsInit = null;
	/**
	 * Player state from the status reply: 0 stopped, 1 paused, 2 playing.
	 */
	int playState = 0;
	/**
	 * Song length in seconds as shown by the slider; set only through setMaxTime.
	 */
	int maxTime = 0;
	/**
	 * Last time handled by setNewTime. A step of 1 to 3 seconds from it counts as played; larger
	 * or backward jumps count as seeks.
	 */
	int lastTime = 0;
	/**
	 * Latest non-green second heard in skip mode. Automatic skipping waits postSize seconds after
	 * it; -1 means none.
	 */
	int lastBadSec = -1;
	/**
	 * Base volume saved before a per-song volume change, put back when the song changes; -1 while
	 * no change is active.
	 */
	int origVolume = -1;
	boolean isRunning = false;
	/**
	 * While set, MonitorStatus stops polling; runVLC and sendPlay clear it.
	 */
	boolean isExtChange = false;	// external program changed or stopped song
	/**
	 * When set, sendCmd does not pass the status reply to processValues, and MonitorStatus skips
	 * its checks.
	 */
	boolean ignoreChanges = false;
	/**
	 * Set by PlayThread. Cleared when processValues sees the new filename, when sendPlay fails, or
	 * when setPlayState records a stop.
	 */
	boolean isPlayInProgress = false;	// setting song playing (in another thread)
	/**
	 * True while sendPlay runs; waitForPlayInProgress holds pause, resume and stop until it
	 * clears.
	 */
	boolean sendPlayInProgress = false;
	/**
	 * Limits the popup about a failed player start to one, until a start succeeds.
	 */
	boolean sentStopMsg = false;
	String   curFilename = null;		// name of current track
	boolean  storeTitleFlag = false;	// true when playing song has null title
	PlayThread playThread = new PlayThread();

	/**
	 * True when the lyrics pane holds editable lyrics rather than the placeholder text.
	 */
	boolean isShowingLyrics = false;
	/**
	 * Mouse is over the row of panes. Entering the row resumes a paused song, and leaving it
	 * pauses the song.
	 */
	boolean inYesNoPane = false;
	boolean inNoPane = false;	// mouse within No pane
	boolean inInstPane = false;
	/**
	 * Lets setNewTime still credit the second in which the mouse left the row; it is cleared after
	 * that second.
	 */
	int     wasInYesPane = 0;	// 0=false, 1=yes, 2=instr
	/**
	 * Lyrics check box mode: play and pause like a plain player and record no progress, except for
	 * seconds forced up by holding I.
	 */
	boolean isLyricsOnly = false;
	boolean isSkipMode = false;
	boolean isRepeatCalled = false;
	/**
	 * Set by document edits and by underlining; saveLyrics writes only while it is set.
	 */
	boolean isLyricChanged = false;
	/**
	 * The time-left tooltip is set once per song; setSongFile clears this flag.
	 */
	boolean isRemainSet = false;
	/**
	 * Set when space or entry into the No pane calls zeroDelay. The next counted second is zeroed
	 * instead of counted up, and the flag is cleared.
	 */
	boolean isZeroed = false;
	/**
	 * Finish > Along with knob: played seconds jump straight to reqSuc instead of counting up by
	 * one.
	 */
	boolean clearAtKnob = false;
	/**
	 * A second was zeroed in this song. MonitorStatus then stops at the song's end even when the
	 * after-song setting is Continue.
	 */
	boolean gotRed = false;
	boolean isSpacePressed = false;
	boolean isIPressed = false;
	/**
	 * The user scrolled the lyrics by hand. Automatic scrolling halts until the next seek, play,
	 * stop or song change clears this.
	 */
	boolean isScrollMoved = false;
	static SongTch stwin = null;

	// Menu objects
	JMenuBar menuBar = new JMenuBar();
	/**
	 * Items are playlist paths, newest first. gotAction finds a clicked playlist by searching this
	 * menu for the source item.
	 */
	JMenu recentMenu = new JMenu("Recent");
	JMenuItem openItem = new JMenuItem("Edit...");
	JMenuItem orderItem = new JMenuItem("Order");
	JMenuItem exitItem = new JMenuItem("Exit");
	JMenuItem optItem = new JMenuItem("Player...");
	JMenuItem songItem = new JMenuItem("Song...");
	JMenuItem findItem = new JMenuItem("Find...");
	JMenuItem clearBeginItem = new JMenuItem("Instrumental back to start");
	JMenuItem clearEndItem = new JMenuItem("Instrumental forward to end");
	JMenuItem clearAllItem = new JMenuItem("Song");
	JCheckBoxMenuItem clearKnobItem = new JCheckBoxMenuItem("Along with knob");
	JMenuItem resetYelItem = new JMenuItem("To yellow");
	JMenuItem resetRedItem = new JMenuItem("To red");
	JMenuItem resetAllItem = new JMenuItem("All songs...");
	JMenuItem undoItem = new JMenuItem("Undo");
	JMenuItem redoItem = new JMenuItem("Redo");
	JMenuItem undoAllItem = new JMenuItem("Undo all changes");
	JMenuItem lyricsUlineItem = new JMenuItem("Underline");
	JMenuItem lyricsClearItem = new JMenuItem("Clear underline");
	JMenuItem lyricsUndoItem = new JMenuItem("Undo all changes");
	JMenuItem ulineClearItem = new JMenuItem("Clear");
	JMenuItem logItem = new JMenuItem("Show log...");
	JMenuItem statItem = new JMenuItem("Stats...");
	JMenuItem helpItem = new JMenuItem("Help...");
	JMenuItem donateItem = new JMenuItem("Donate...");

	// Basic label, text field, and button objects
	EmptyBorder eb = new EmptyBorder(4, 4, 4, 4);
	JLabel timeLabel = newLabel("0:00");
	JLabel lengthLabel = newLabel("0:00");
	JLabel volLabel = newLabel("50%");
	JLabel titleLabel = newLabel("");
	JLabel artistLabel = newLabel("");
	JLabel numLabel = newLabel("");
	JLabel posLabel = newLabel("");
	JLabel leftLabel = newLabel("");
	JCheckBox lyricsBox = new JCheckBox("Lyrics");
	JCheckBox skipBox = new JCheckBox("Skip");
	JButton prevButton = new JButton(getIcon("prev.gif"));
	JButton revButton = new JButton(getIcon("rev.gif"));
	JButton stateButton = new JButton(getIcon("play.gif"));
	JButton ffButton = new JButton(getIcon("ff.gif"));
	JButton nextButton = new JButton(getIcon("next.gif"));
	/**
	 * Time in seconds; setMaxTime replaces this initial maximum.
	 */
	JSlider timeSlider = new JSlider(0, 60*4, 0);
	/**
	 * Paints the slider track with each second's color; setReqSuc keeps its threshold in step with
	 * reqSuc.
	 */
	ColoredSliderUI csui = new ColoredSliderUI();
	JSlider volSlider = new JSlider(0, MAX_VOLUME);
	/**
	 * Hover targets, never used for text input: over yesPane played seconds count as known, over
	 * yesInstPane as instrumental, and over noPane as not known.
	 */
	JTextPane yesInstPane = new JTextPane();
	JTextPane yesPane = new JTextPane();
	JTextPane noPane = new JTextPane();
   	JSplitPane yesSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, yesInstPane, yesPane);
   	JSplitPane allSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, yesSplit, noPane);
	JTextPane lyricsPane = new JTextPane();
	JScrollPane lyricsScroll = new JScrollPane(lyricsPane);
	JScrollBar lyricsBar;
	/**
	 * The lyrics scroll bar's first two child components; clicks on them also count as scrolling
	 * by hand.
	 */
	Component arrow[] = {null, null};
	/**
	 * Default panel background, which hideLyrics gives to the placeholder lyrics pane.
	 */
	Color panelColor;

	/**
	 * Loads an image from the class path through the system class loader.
	 */
	ImageIcon getIcon(String fileName) {
		return new ImageIcon(ClassLoader.getSystemResource(fileName));
	}

	/**
	 * Passes a new success threshold to the slider UI and SongFile, then recomputes every song's
	 * secsToDo under the songs lock before refreshing the time-left labels, the slider and the
	 * stats window. During startup songs is still null, so only the threshold updates run.
	 */
	void setReqSuc(int newReqSuc) {
		reqSuc = newReqSuc;
		csui.setReqSuc(reqSuc);
		SongFile.setReqSuc(newReqSuc);
		if (songs == null) return;
		synchronized (songs) {
			for (SongFile song : songs) {
				song.calcSecsToDo();
			}
		}
		calcRemain();
		refreshTimeSlider();
		if (statWin != null) {
			statWin.resetSOS();
			System.out.println("setReqSuc: loadStats");
			statWin.loadStats();
		}
	}

	LogWindow logWin = null;
	StatWindow statWin = null;

	/**
	 * An item with the same text is moved to the top, or left alone if it is already there;
	 * otherwise a new item that reports to stwin is inserted at the top. No duplicate path is ever
	 * added.
	 */
	void addRecent(String fileName) {
		for (int ix=0; ix < recentMenu.getItemCount(); ix++) {
			JMenuItem item = recentMenu.getItem(ix);
			if (!fileName.equals(item.getText())) {
				continue;
			} else if (ix == 0) {
				return;		// already at top
			}
			recentMenu.remove(item);
			recentMenu.insert(item, 0);
			return;
		}
		JMenuItem item = new JMenuItem(fileName);
		item.addActionListener(stwin);
		recentMenu.insert(item, 0);
	}

	/**
	 * Applies one NAME=value line from the config file. ix is the index just past the first '=',
	 * and a line without '=' is ignored, as are unknown names. A malformed number throws
	 * NumberFormatException out to the caller.
	 */
	void processLine(String line) {
		int ix = line.indexOf('=') + 1;
		if (ix <= 0) return;

		// Up to four comma fields: x, y, width, height. Missing fields keep their defaults, and
		// negative coordinates become 0.
		if (line.startsWith("POSITION=")) {
			String valStr[] = line.substring(ix).split(",");
			if (valStr.length >= 1) pos.posX = Integer.parseInt(valStr[0]);
			if (pos.posX < 0) pos.posX = 0;
			if (valStr.length >= 2) pos.posY = Integer.parseInt(valStr[1]);
			if (pos.posY < 0) pos.posY = 0;
			if (valStr.length >= 3) pos.sizX = Integer.parseInt(valStr[2]);
			if (valStr.length >= 4) pos.sizY = Integer.parseInt(valStr[3]);
		} else if (line.startsWith("LOGPOSITION=")) {
			String valStr[] = line.substring(ix).split(",");
			if (valStr.length >= 1) logPos.posX = Integer.parseInt(valStr[0]);
			if (logPos.posX < 0) logPos.posX = 0;
			if (valStr.length >= 2) logPos.posY = Integer.parseInt(valStr[1]);
			if (logPos.posY < 0) logPos.posY = 0;
			if (valStr.length >= 3) logPos.sizX = Integer.parseInt(valStr[2]);
			if (valStr.length >= 4) logPos.sizY = Integer.parseInt(valStr[3]);
			// The fifth field marks the window as open at startup; only its first letter is
			// checked.
			if (valStr.length >= 5)
				logOpen = (Character.toUpperCase(valStr[4].charAt(0))=='O');
		} else if (line.startsWith("STATPOSITION=")) {
			String valStr[] = line.substring(ix).split(",");
			if (valStr.length >= 1) statPos.posX = Integer.parseInt(valStr[0]);
			if (statPos.posX < 0) statPos.posX = 0;
			if (valStr.length >= 2) statPos.posY = Integer.parseInt(valStr[1]);
			if (statPos.posY < 0) statPos.posY = 0;
			if (valStr.length >= 3) statPos.sizX = Integer.parseInt(valStr[2]);
			if (valStr.length >= 4) statPos.sizY = Integer.parseInt(valStr[3]);
			if (valStr.length >= 5)
				statOpen = (Character.toUpperCase(valStr[4].charAt(0))=='O');
		} else if (line.startsWith("DIRECTORY=")) {
			dir = new File(line.substring(ix));
		} else if (line.startsWith("STOREOPT=")) {
			storeOpt = Character.toUpperCase(line.charAt(ix)) == 'I';
		} else if (line.startsWith("STOREDIR=")) {
			storeDir = new File(line.substring(ix));
			// The folder is created if it is missing; mkdir makes only the last level.
			if (!storeDir.exists()) storeDir.mkdir();
		} else if (line.startsWith("EXTLAUNCH=")) {
			extLaunch = Character.toUpperCase(line.charAt(ix)) != 'N';
		} else if (line.startsWith("PLAYERCMD=")) {
			playerCmd = line.substring(ix);
		} else if (line.startsWith("PLAYEROPT=")) {
			playerOpt = line.substring(ix);
		} else if (line.startsWith("PLAYLIST=")) {
			// Only the first PLAYLIST line is used, or none if an argument set plName earlier; the
			// path still goes into Recent.
			if (plName == null) plName = line.substring(ix);
			addRecent(line.substring(ix));
		} else if (line.startsWith("PLRECENT=")) {
			addRecent(line.substring(ix));
			// The lines are in the menu's order, top first, so each goes to the bottom
			recentMenu.add(recentMenu.getItem(0));
		} else if (line.startsWith("YESDIVLOC=")) {
			yesSplit.setDividerLocation(Integer.parseInt(line.substring(ix)));
		} else if (line.startsWith("NODIVLOC=")) {
			allSplit.setDividerLocation(Integer.parseInt(line.substring(ix)));
		} else if (line.startsWith("OLDLOGS=")) {
			showOldLog = Character.toUpperCase(line.charAt(ix)) == 'S';
		} else if (line.startsWith("REQSUCCESS=")) {
			// Goes through setReqSuc so that SongFile and the slider UI pick up the value.
			setReqSuc(Integer.parseInt(line.substring(ix)));
		} else if (line.startsWith("DELAY=")) {
			delay = Integer.parseInt(line.substring(ix));
		} else if (line.startsWith("REPEAT=")) {
			repeat = Integer.parseInt(line.substring(ix));
		} else if (line.startsWith("LEADSIZE=")) {
			leadSize = Integer.parseInt(line.substring(ix));
		} else if (line.startsWith("POSTSIZE=")) {
			postSize = Integer.parseInt(line.substring(ix));
		} else if (line.startsWith("SKIPSIZE=")) {
			skipSize = Integer.parseInt(line.substring(ix));
		} else if (line.startsWith("AFTERSONG=")) {
			afterSongOpt = Character.toUpperCase(line.charAt(ix));
			if (afterSongOpt != 'C') afterSongOpt = 'S';
		} else if (line.startsWith("CLICKLYRICS=")) {
			clickOpt = (Character.toUpperCase(line.charAt(ix)) != 'D');
		} else if (line.startsWith("ORDERBY=")) {
			// Matches the first letter of the value against the first letters of orderType, L or
			// S; anything else falls back to 1. For example, ORDERBY=Started then length reads
			// back as 1.
			char ch = Character.toUpperCase(line.charAt(ix));
			int iz;
			for (iz=0; iz < orderType.length && ch != orderType[iz].charAt(0); iz++);
			orderBy = (iz < orderType.length) ? iz : 1;
		} else if (line.startsWith("AUTOSCROLL=")) {
			autoScrollOpt = (Character.toUpperCase(line.charAt(ix)) != 'F');
		} else if (line.startsWith("VOLUME=")) {
			setVolume(Integer.parseInt(line.substring(ix)));
		} else if (line.startsWith("MUSICEXT=")) {
			// A comma list merged into extList in lower case without duplicates. With the
			// defaults, MP3,ogg adds only ogg.
			String[] valStr = line.substring(ix).split(",");
			if (valStr == null || valStr.length < 1) return;
			for (ix=0; ix < valStr.length; ix++) {
				String str = valStr[ix].toLowerCase();
				boolean got = false;
				for (String ext : extList) {
					if (ext.equals(str)) {
						got = true;
						break;
					}
				}
				if (!got) extList.add(str);
			}
		}
	}

	/**
	 * Reads SongTch.txt in the home folder through processLine; a missing file leaves the
	 * defaults. The final line holds no NAME=, only the donate state. Afterwards the player path
	 * is checked, and if it is missing the known install paths are tried in turn before the user
	 * is asked to pick the program.
	 */
	void readConfigFile() {
		String homeDir = System.getProperties().getProperty("user.home");
		String line, lastLine = null;
		try {
			cfgName = homeDir + File.separator + "SongTch.txt";
			BufferedReader in = new BufferedReader(new FileReader(cfgName));
			while ((line = in.readLine()) != null) {
				processLine(line);
				lastLine = line;
			}
			in.close();			// don't care if file not found
		} catch (IOException e) {}
		// Default music folder when the config named none.
		if (dir == null) {
			dir = new File(homeDir + File.separator + "Music");
		}
		// The last line has the form written by writeConfigFile: an optional tab, then one space
		// per count. For example, a tab followed by four spaces gives donatePressed true and
		// donateN 4.
		if (lastLine != null) {
			int ix = 0;
			line = lastLine;
			if (line.startsWith("\t")) {
				donatePressed = true;
				ix++;
			}
			donateN = 0;
			while (ix < line.length() && line.charAt(ix) == ' ') {
				donateN++;
				ix++;
			}
		}
		// The first candidate that exists wins. Quoted Windows paths go through PlayDialog.getExe
		// before the file test; the Unix path is tested as it is.
		if (new File(PlayDialog.getExe(playerCmd)).exists()) {
			return;
		} else if (!playerCmd.equals(pCmdWin) &&
				   new File(PlayDialog.getExe(pCmdWin)).exists()) {
			playerCmd = pCmdWin;
		} else if (!playerCmd.equals(pCmdWin64) &&
				   new File(PlayDialog.getExe(pCmdWin64)).exists()) {
			playerCmd = pCmdWin64;
		} else if (!playerCmd.equals(pCmdUnx) &&
				   new File(pCmdUnx).exists()) {
			playerCmd = pCmdUnx;
		} else {
			// None of the candidates exists, so the user picks the program; cancelling returns
			// null and keeps the old value.
			String str = PlayDialog.chooseExe(PlayDialog.getExe(playerCmd),
											  "Select VLC program file",
											  SongTch.this);
			if (str != null) playerCmd = str;
		}
	}

	/**
	 * Rewrites the whole config file in the NAME=value form that processLine reads, taking
	 * positions from the live windows where they exist. Recent playlists are written in menu
	 * order, checking at most the first ten items and skipping the current playlist, which has its
	 * own PLAYLIST line. The donate line comes last because readConfigFile looks for it only on
	 * the final line.
	 */
	void writeConfigFile() {
		int ix;
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(cfgName));
			out.write("POSITION=" + getX() + "," + getY() + "," +
					getWidth() + "," + getHeight());
			out.newLine();
			// The window's current geometry and visibility replace the loaded values.
			if (logWin != null) {
				logPos.posX = logWin.getX();
				logPos.posY = logWin.getY();
				logPos.sizX = logWin.getWidth();
				logPos.sizY = logWin.getHeight();
				logOpen = logWin.isVisible();
			}
			out.write("LOGPOSITION=" + logPos.posX + "," + logPos.posY + "," +
					logPos.sizX + "," + logPos.sizY + (logOpen ? ",OPEN" : ""));
			out.newLine();
			if (statWin != null) {
				statPos.posX = statWin.getX();
				statPos.posY = statWin.getY();
				statPos.sizX = statWin.getWidth();
				statPos.sizY = statWin.getHeight();
				statOpen = statWin.isVisible();
			}
			out.write("STATPOSITION=" + statPos.posX + "," + statPos.posY + "," +
					statPos.sizX + "," + statPos.sizY + (statOpen ? ",OPEN" : ""));
			out.newLine();
			out.write("YESDIVLOC=" + yesSplit.getDividerLocation());
			out.newLine();
			out.write("NODIVLOC=" + allSplit.getDividerLocation());
			out.newLine();
			out.write("OLDLOGS=" + (showOldLog ? "Show" : "Hide"));
			out.newLine();
			out.write("REQSUCCESS=" + reqSuc);
			out.newLine();
			out.write("DELAY=" + delay);
			out.newLine();
			out.write("REPEAT=" + repeat);
			out.newLine();
			out.write("LEADSIZE=" + leadSize);
			out.newLine();
			out.write("POSTSIZE=" + postSize);
			out.newLine();
			out.write("SKIPSIZE=" + skipSize);
			out.newLine();
			out.write("AFTERSONG=" + (afterSongOpt == 'C' ? "Continue" : "Stop"));
			out.newLine();
			out.write("CLICKLYRICS=" + (clickOpt ? "Enable" : "Disable"));
			out.newLine();
			out.write("ORDERBY=" + orderType[orderBy]);
			out.newLine();
			out.write("AUTOSCROLL=" + autoScrollOpt);
			out.newLine();
			out.write("DIRECTORY=" + dir.getPath());
			out.newLine();
			out.write("STOREOPT=" + (storeOpt ? "In one folder" : "With music files"));
			out.newLine();
			if (storeDir != null) {
				out.write("STOREDIR=" + storeDir.getPath());
				out.newLine();
			}
			out.write("EXTLAUNCH=" + (extLaunch ? "Yes" : "No"));
			out.newLine();
			out.write("PLAYERCMD=" + playerCmd);
			out.newLine();
			out.write("PLAYEROPT=" + playerOpt);
			out.newLine();
			if (plName != null) {
				out.write("PLAYLIST=" + plName);
				out.newLine();
			}
			for (ix=0; ix < recentMenu.getItemCount() && ix < 10; ix++) {
				String str = recentMenu.getItem(ix).getText();
				if (!str.equals(plName)) {
					out.write("PLRECENT=" + str);
					out.newLine();
				}
			}
			// The base volume, not a song's own change of it
			out.write("VOLUME=" + ((origVolume >= 0) ? origVolume : volSlider.getValue()));
			out.newLine();
			out.write("MUSICEXT=");
			for (ix=0; ix < extList.size(); ix++) {
				out.write((ix > 0 ? "," : "") + extList.elementAt(ix));
			}
			out.newLine();
			if (donatePressed) out.write("\t");
			for (ix=0; ix < donateN; ix++) {
				out.write(" ");
			}
			out.newLine();
			out.close();
		} catch (IOException e) {
			System.err.println("Failed to write to " + cfgName);
		}
	}

	/**
	 * Writes songs as an XSPF playlist in their current order. The path is percent-encoded with
	 * non-ASCII characters in asc2hex's two-escape form, and title and artist go through asc2dec.
	 * Duration is in milliseconds, written as the seconds followed by three zeros, so 215 becomes
	 * 215000; readPlaylist rounds it back.
	 */
	void writeSongs(String xspfName) {
		if (songs == null) return;
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(xspfName));
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.newLine();
			out.write("<playlist xmlns=\"http://xspf.org/ns/0/\" " +
					"xmlns:vlc=\"http://www.videolan.org/vlc/playlist/ns/0\" version=\"1\">");
			out.newLine();
			out.write("\t<title>SongTch Playlist</title>");
			out.newLine();
			out.write("\t<trackList>");
			out.newLine();
			for (SongFile song : songs) {
				out.write("\t\t<track>");
				out.newLine();
				out.write("\t\t\t<location>file:///" + asc2hex(song.getPath(), true, false) + "</location>");
				out.newLine();
				if (song.title != null) {
					out.write("\t\t\t<title>" + asc2dec(song.title) + "</title>");
					out.newLine();
				}
				if (song.artist != null) {
					out.write("\t\t\t<creator>" + asc2dec(song.artist) + "</creator>");
					out.newLine();
				}
				if (song.getLength() > 0) {
					out.write("\t\t\t<duration>" + song.getLength() + "000</duration>");
					out.newLine();
				}
				out.write("\t\t</track>");
				out.newLine();
			}
			out.write("\t</trackList>");
			out.newLine();
			out.write("</playlist>");
			out.newLine();
			out.close();
		} catch (IOException e) {
			System.err.println("Failed to write to " + xspfName);
		}
	}

	JLabel newLabel(String label) {
		JLabel lab = new JLabel(label);
		lab.setBorder(eb);
		return lab;
	}

	// Set the text of a pane, optionally centered
	boolean setPaneText(JTextPane pane, String text, boolean center) {
		// Replaces all the text, then sets the alignment over the new text. Returns false if the
		// document rejects an edit, in which case the old text may already be gone.
		SimpleAttributeSet s = new SimpleAttributeSet();
		StyleConstants.setAlignment(s, (center) ? StyleConstants.ALIGN_CENTER
							: StyleConstants.ALIGN_LEFT);
		StyledDocument doc = pane.getStyledDocument();
		try {
			doc.remove(0, doc.getLength());
			doc.insertString(0, text, null);
		} catch (Exception e) {
			System.out.println("setPaneText: caught " + e);
			return false;
		}
		doc.setParagraphAttributes(0, doc.getLength(), s, false);
		return true;
	}

	// Constructor for the surrounding frame
	public SongTch() {
		// Builds the window and menus, loads the config, probes for or starts the player, starts
		// both worker threads and loads the playlist. Only then are the slider, pane and button
		// listeners attached. setReqSuc and the extList defaults run before readConfigFile so the
		// file can override them.
		final int LABEL_INIT_HEIGHT = 16;
		final int TIME_LABEL_WIDTH = 40;
		final int SLIDER_INIT_WIDTH = 200;
		final int SLIDER_INIT_HEIGHT = 20;
		final int INST_WIDTH = 100;
		final int YES_WIDTH = 320;
		final int NO_WIDTH = 140;
		final int YESNO_HEIGHT = 60;
		// Set first because addRecent, called while the config is read, registers stwin as the
		// listener of each new Recent item.
		stwin = this;

		// Set the window title and icon
		setTitle("Song Teacher");
		try {
			setIconImage(new ImageIcon(ClassLoader.getSystemResource("music.gif")).getImage());
		} catch (Exception ee) {}

		Container content = getContentPane();
		content.setLayout(new BorderLayout());

		setReqSuc(3);		// default, get overridden by config file
		extList.add("mp3");
		extList.add("m4a");
		extList.add("flac");
		extList.add("wav");
		readConfigFile();
		// Puts the current playlist at the top of Recent, including one given on the command line.
		if (plName != null) addRecent(plName);

		// Create the menu and menu items
		JMenu playMenu;
		menuBar.add(playMenu = new JMenu("Playlist"));
		playMenu.add(recentMenu);
		playMenu.add(openItem);
		playMenu.add(orderItem);
		playMenu.addSeparator();
		playMenu.add(exitItem);
		JMenu optMenu;
		menuBar.add(optMenu = new JMenu("Options"));
		optMenu.add(optItem);
		optMenu.add(songItem);
		optMenu.add(findItem);
		JMenu clearMenu;
		menuBar.add(clearMenu = new JMenu("Finish"));
		clearMenu.add(clearBeginItem);
		clearMenu.add(clearEndItem);
		clearMenu.add(clearAllItem);
		clearMenu.add(clearKnobItem);
		JMenu resetMenu;
		menuBar.add(resetMenu = new JMenu("Reset"));
		resetMenu.add(resetYelItem);
		resetMenu.add(resetRedItem);
		resetMenu.addSeparator();
		resetMenu.add(resetAllItem);
		JMenu undoMenu;
		menuBar.add(undoMenu = new JMenu("Undo"));
		undoMenu.add(undoItem);
		undoItem.setEnabled(false);
		undoMenu.add(redoItem);
		redoItem.setEnabled(false);
		undoMenu.addSeparator();
		undoMenu.add(undoAllItem);
		JMenu lyricsMenu;
		menuBar.add(lyricsMenu = new JMenu("Lyrics"));
		lyricsMenu.add(lyricsUlineItem);
		lyricsMenu.add(lyricsClearItem);
		lyricsMenu.addSeparator();
		lyricsMenu.add(lyricsUndoItem);
		JMenu infoMenu;
		menuBar.add(infoMenu = new JMenu("Info"));
		infoMenu.add(logItem);
		infoMenu.add(statItem);
		infoMenu.add(helpItem);
		infoMenu.add(donateItem);
		setJMenuBar(menuBar);
		// Add action listeners to the menu items
		openItem.addActionListener(this);
		optItem.addActionListener(this);
		songItem.addActionListener(this);
		orderItem.addActionListener(this);
		findItem.addActionListener(this);
		exitItem.addActionListener(this);
		clearBeginItem.addActionListener(this);
		clearEndItem.addActionListener(this);
		clearAllItem.addActionListener(this);
		clearKnobItem.addActionListener(this);
		resetYelItem.addActionListener(this);
		resetRedItem.addActionListener(this);
		resetAllItem.addActionListener(this);
		undoItem.addActionListener(this);
		undoAllItem.addActionListener(this);
		redoItem.addActionListener(this);
		lyricsUlineItem.addActionListener(this);
		lyricsClearItem.addActionListener(this);
		lyricsUndoItem.addActionListener(this);
		logItem.addActionListener(this);
		statItem.addActionListener(this);
		helpItem.addActionListener(this);
		donateItem.addActionListener(this);

		// Set up NORTH panel with labels, slider, and buttons
		JPanel labelPanel = new JPanel();
		panelColor = labelPanel.getBackground();
		labelPanel.setLayout(new GridBagLayout());
		// Three grid rows. gridx advances by the previous cell's gridwidth, so the spanning title
		// and artist labels keep the later columns aligned.
		GridBagConstraints lc = new GridBagConstraints();
		lc.fill = GridBagConstraints.HORIZONTAL;
		lc.gridy = 0;
		lc.gridx = 0;
		lc.gridwidth = 1;
		labelPanel.add(newLabel("Title:"), lc);
		lc.gridx += lc.gridwidth;
		lc.gridwidth = 3;
		labelPanel.add(titleLabel, lc);
		titleLabel.setForeground(Color.BLUE);
		titleLabel.setPreferredSize(new Dimension(3*SLIDER_INIT_WIDTH/2, LABEL_INIT_HEIGHT));
		lc.gridx += lc.gridwidth;
		lc.gridwidth = 1;
		labelPanel.add(numLabel, lc);
		numLabel.setForeground(Color.BLUE);
		numLabel.setPreferredSize(new Dimension(2*SLIDER_INIT_WIDTH/5, LABEL_INIT_HEIGHT));
		lc.gridx += lc.gridwidth;
		labelPanel.add(newLabel("Left:"), lc);
		lc.gridx += lc.gridwidth;
		labelPanel.add(leftLabel, lc);
		leftLabel.setForeground(Color.BLUE);
		leftLabel.setPreferredSize(new Dimension(2*SLIDER_INIT_WIDTH/5, LABEL_INIT_HEIGHT));
		lc.gridx += lc.gridwidth;
		labelPanel.add(skipBox, lc);
		skipBox.setToolTipText("Skip mode for skipping finished parts");

		lc.gridy = 1;
		lc.gridx = 0;
		lc.gridwidth = 1;
		labelPanel.add(newLabel("Artist:"), lc);
		lc.gridx += lc.gridwidth;
		lc.gridwidth = 4;
		labelPanel.add(artistLabel, lc);
		artistLabel.setForeground(Color.BLUE);
		artistLabel.setPreferredSize(new Dimension(3*SLIDER_INIT_WIDTH/2, LABEL_INIT_HEIGHT));
		lc.gridx += lc.gridwidth;
		lc.gridwidth = 1;
		labelPanel.add(newLabel("Left rank:"), lc);
		lc.gridx += lc.gridwidth;
		labelPanel.add(posLabel, lc);
		posLabel.setForeground(Color.BLUE);
		posLabel.setPreferredSize(new Dimension(2*SLIDER_INIT_WIDTH/5, LABEL_INIT_HEIGHT));
		lc.gridx += lc.gridwidth;
		lc.gridwidth = 1;
		labelPanel.add(lyricsBox, lc);
		lyricsBox.setToolTipText("Show lyrics without recording progress");

		lc.gridy = 2;
		lc.gridx = 0;
		labelPanel.add(newLabel("Volume:"), lc);
		lc.gridx += lc.gridwidth;
		// Top inset of 3 pixels for the volume slider alone; the saved insets are restored for the
		// following cells.
		Insets insets = lc.insets;
		lc.insets = new Insets(3, 0, 0, 0);
		labelPanel.add(volSlider, lc);
		lc.insets = insets;
		volSlider.setMinimumSize(new Dimension(SLIDER_INIT_WIDTH, SLIDER_INIT_HEIGHT));
		volSlider.setPreferredSize(new Dimension(SLIDER_INIT_WIDTH, SLIDER_INIT_HEIGHT));
		lc.gridx += lc.gridwidth;
		labelPanel.add(volLabel, lc);
		volLabel.setPreferredSize(new Dimension(TIME_LABEL_WIDTH, LABEL_INIT_HEIGHT));
		lc.gridx += lc.gridwidth;
		labelPanel.add(prevButton,lc);
		lc.gridx += lc.gridwidth;
		labelPanel.add(revButton,lc);
		lc.gridx += lc.gridwidth;
		labelPanel.add(stateButton, lc);
		lc.gridx += lc.gridwidth;
		labelPanel.add(ffButton, lc);
		lc.gridx += lc.gridwidth;
		labelPanel.add(nextButton, lc);

		JPanel northPanel = new JPanel();
		content.add(northPanel, BorderLayout.NORTH);
		northPanel.setLayout(new BorderLayout());
		northPanel.add(labelPanel, BorderLayout.NORTH);
		northPanel.add(timeLabel, BorderLayout.WEST);
		timeLabel.setPreferredSize(new Dimension(TIME_LABEL_WIDTH, LABEL_INIT_HEIGHT));
		northPanel.add(timeSlider, BorderLayout.CENTER);
		northPanel.add(lengthLabel, BorderLayout.EAST);
		lengthLabel.setPreferredSize(new Dimension(TIME_LABEL_WIDTH, LABEL_INIT_HEIGHT));
		timeSlider.setUI(csui);

		// Set up the CENTER panel with the yes/no panes and the lyrics pane
		JPanel centerPanel = new JPanel();
		content.add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout());
		centerPanel.add(allSplit, BorderLayout.NORTH);
		centerPanel.add(lyricsScroll, BorderLayout.CENTER);
		yesInstPane.setEditable(false);
		yesInstPane.setBackground(ColoredSliderUI.darkGreen);
		yesInstPane.setPreferredSize(new Dimension(INST_WIDTH, YESNO_HEIGHT));
		setPaneText(yesInstPane, "\nInstrumental", true);
		yesPane.setEditable(false);
		yesPane.setBackground(Color.GREEN);
		yesPane.setPreferredSize(new Dimension(YES_WIDTH, YESNO_HEIGHT));
		setPaneText(yesPane, "\nI know this part", true);
		noPane.setEditable(false);
		noPane.setBackground(Color.RED);
		noPane.setPreferredSize(new Dimension(NO_WIDTH, YESNO_HEIGHT));
		setPaneText(noPane, "\nWhat's this part again?", true);
		// hideLyrics does nothing unless isShowingLyrics is true; the call puts the placeholder
		// text into the pane.
		isShowingLyrics = true;			// force hideLyrics to run
		hideLyrics();

		// Set the window size and location
		setSize(pos.sizX, pos.sizY);
		setLocation(pos.posX, pos.posY);

		// Set the minimum size of the window
		setMinimumSize(new Dimension(550, 300));

		// Add a window listener
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, closing goes only through exitApplication, which saves
		// progress, the config and the playlist and destroys the player process.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitApplication();
			}
		});

		// Disable the play button until VLC is running
		stateButton.setEnabled(false);

		isRunning = true;	// lets sendCmd ask the port
		// A server that already answers is reused. Otherwise isRunning goes back to false, and
		// MonitorStatus launches the player on its first pass.
		if (sendCmd("pl_stop") != null) {
			System.out.println("runVLC: VLC server already running");
		} else {
			isRunning = false;
		}
		new MonitorStatus().start();
		// Waits up to 50 × 20 ms = 1 second for MonitorStatus to bring the player up before the
		// playlist loads, because setPlaylist asks the player for titles and lengths.
		for (int ix=0; ix < 50 && !isRunning; ix++) {
			try {
				Thread.sleep(20);
			} catch(InterruptedException e) {}
		}

		playThread.start();
		getPlaylist();

		// Add listeners for checkbox, buttons, sliders, clear marks
		lyricsBox.addActionListener(this);
		skipBox.addActionListener(this);
		prevButton.addActionListener(this);
		revButton.addActionListener(this);
		stateButton.addActionListener(this);
		ffButton.addActionListener(this);
		nextButton.addActionListener(this);
		timeSlider.addMouseListener(this);
		timeSlider.addMouseMotionListener(this);
		timeSlider.addChangeListener(this);
		volSlider.addMouseListener(this);
		volSlider.addMouseMotionListener(this);
		yesInstPane.addMouseListener(this);
		yesPane.addMouseListener(this);
		yesPane.addKeyListener(this);
		noPane.addMouseListener(this);
		yesSplit.addMouseListener(this);
		allSplit.addMouseListener(this);
		lyricsPane.addMouseListener(this);
		lyricsBar = lyricsScroll.getVerticalScrollBar();
		lyricsBar.addMouseListener(this);
		lyricsScroll.addMouseWheelListener(this);
		// The scroll bar's child components, of which the first two get the mouse listener.
		Component comp[] = lyricsBar.getComponents();
		for (int ix=0; ix < 2 && ix < comp.length; ix++) {
			arrow[ix] = comp[ix];
			arrow[ix].addMouseListener(this);
		}

		statWin = new StatWindow(this);
		statWin.setLocation(statPos.posX, statPos.posY);
		statWin.setSize(statPos.sizX, statPos.sizY);
		if (statOpen) statWin.setVisible(true);

		logWin = new LogWindow(this);
		logWin.setLocation(logPos.posX, logPos.posY);
		logWin.setSize(logPos.sizX, logPos.sizY);
		if (logOpen) logWin.setVisible(true);

		// donateN counts program starts. The dialog opens once the count reaches 30, or 3 if the
		// donate item was never used, and the count then restarts at 0. With donatePressed false,
		// stored counts 0, 1 and 2 are raised, and a stored 3 opens the dialog.
		if (donateN < 30 && (donatePressed || donateN < 3)) {
			donateN++;
		} else {
			donateN = 0;
			// The dialog is opened through the event queue rather than from inside the
			// constructor.
			SwingUtilities.invokeLater(new Runnable() {
				// Show donate dialog
				public void run() {
					gotAction(donateItem);
				}
			});
		}
	}

	/**
	 * Value 0-15 of one hex digit, returned as a char; any other character gives 0.
	 */
	static char getHexDigit(char ch) {
		return
			Character.isDigit(ch) ? (char)(ch - '0') :
			(ch >= 'A' && ch <= 'F') ? (char)(ch - 'A' + 10) :
			(ch >= 'a' && ch <= 'f') ? (char)(ch - 'a' + 10) : '\0';
	}

	// Convert percent-hex (URL) encoded string to ASCII string
	static String hex2asc(String str) {
		// Decodes percent escapes that give printable ASCII, the %C2%XX and %C3%XX pairs into one
		// character each, and the entities &amp;, &quot; and &#N;. The index bounds keep every
		// look-ahead inside the string; for example, %41 is decoded only if two characters follow
		// the '%'. A null input gives null.
		StringBuffer sb;
		char ch;
		if (str == null) return null;
		sb = new StringBuffer();
		for (int ix=0; ix < str.length(); ix++) {
			ch = str.charAt(ix);
			// A pair of escapes whose first starts with C: the second escape's hex value becomes
			// one character. %C3%A9 gives 0xA9 | 0x40 = 0xE9, and %C2%A9 keeps 0xA9; any other
			// second digit leaves the '%' as plain text.
			if (ix < str.length()-5 && ch == '%' && str.charAt(ix+3) == '%' &&
				Character.toUpperCase(str.charAt(ix+1)) == 'C') {
				ch = getHexDigit(str.charAt(ix+4));
				ch = (char)(getHexDigit(str.charAt(ix+5)) + 16*ch);
				if (str.charAt(ix+2) == '3') {
					sb.append((char)(0x40 | ch));	// %C3%xx two-byte sequence
					ix += 5;	// skip the rest of both escapes
				} else if (str.charAt(ix+2) == '2') {
					sb.append(ch);		// %C2%xx two-byte sequence
					ix += 5;
				} else {
					sb.append(str.charAt(ix));
				}
			} else if (ix < str.length()-2 && ch == '%') {
				ch = getHexDigit(str.charAt(ix+1));
				ch = (char)(getHexDigit(str.charAt(ix+2)) + 16*ch);
				if (ch >= ' ' && ch <= '~') {
					sb.append(ch);
					ix += 2;	// next 2 chars are hex digits
				} else {
					sb.append(str.charAt(ix));
				}
			} else if (ix < str.length()-4 && str.substring(ix, ix+5).equals("&amp;")) {
				sb.append('&');
				ix += 4;
			} else if (ix < str.length()-5 && str.substring(ix, ix+6).equals("&quot;")) {
				sb.append('"');
				ix += 5;
			} else if (ix < str.length()-4 && ch == '&' && str.charAt(ix+1) == '#') {
				int iz = str.indexOf(';', ix+2);
				if (iz < 0) {
					sb.append(str.charAt(ix));
				} else {
					ch = (char) Integer.parseInt(str.substring(ix+2, iz));
					if (ch >= ' ' && ch <= '~') {
						sb.append(ch);
						ix = iz;	// has to be &#123;
					} else {
						sb.append(str.charAt(ix));
					}
				}
			} else if ((ch & 0xF0) != 0xC0) {
				sb.append(str.charAt(ix));
			}
		}
		return sb.toString();
	}

	// Convert ASCII string to percent-hex (URL) encoded string
	static String asc2hex(String str) {
		return asc2hex(str, false, false);
	}
	/**
	 * Keeps letters, digits and - . / : _, turns backslashes into '/', and writes every other
	 * character as '%' plus its upper-case hex code, padded to two digits. With convNonAscii a
	 * character above 127 is written as %C2% plus its hex code. With intoXml the '%' in front of
	 * the codes for '%', '#' and non-ASCII characters is itself written as %25. For example, a
	 * space gives %20, and '©' (0xA9) with both flags gives %25C2%25A9.
	 */
	static String asc2hex(String str, boolean convNonAscii, boolean intoXml) {
		StringBuffer sb;
		String hex;
		char ch;
		if (str == null) return null;
		sb = new StringBuffer();
		for (int ix=0; ix < str.length(); ix++) {
			ch = str.charAt(ix);
			if (Character.isLetterOrDigit(ch)) {
				sb.append(ch);
			} else if (ch == '-' || ch == '.' || ch == '/' || ch == ':' || ch == '_') {
				sb.append(ch);
			} else if (ch == '\\') {
				sb.append('/');
			} else {
				if (convNonAscii && (ch < 0 || ch > 127)) {
					sb.append(intoXml ? "%25C2%25" : "%C2%");
				} else {
					sb.append((intoXml && (ch == '%' || ch == '#')) ? "%25" : "%");
				}
				hex = Integer.toHexString(ch).toUpperCase();
				if (hex.length() == 1) sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes ' and & as decimal entities for XML; for example, & becomes &#38;, which hex2asc
	 * turns back into & when the playlist is read. Characters above 127 get the character 0xC2 in
	 * front.
	 */
	static String asc2dec(String str) {
		StringBuffer sb;
		char ch;
		if (str == null) return null;
		sb = new StringBuffer();
		for (int ix=0; ix < str.length(); ix++) {
			ch = str.charAt(ix);
			if (ch == '\'' || ch == '&') {
				sb.append("&#" + (int)ch + ";");
			} else {
				if (ch < 0 || ch > 127) {
					sb.append('\u00C2');
				}
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	Vector<SongFile> readPlaylist(String playlist) {
		String line, str;
		boolean inTrack = false;
		File file = null;
		int len = 0;
		SongFile song;
		String title = null, artist = null;
		String xml;
		Vector<SongFile> songList = new Vector<SongFile>();
		// The current song's progress is written first, so that a new object for it reads it
		if (fSong != null) fSong.writeGoodSecs();
		// Read the playlist file in XSPF format
		try {
			BufferedReader in = new BufferedReader(new FileReader(playlist));
			// The wait cursor is set only after the file opens; finally restores the default
			// cursor on every way out.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			while ((line = in.readLine()) != null) {
				// Each <track> resets the fields so that values from the previous track never
				// carry over.
				if (line.indexOf("<track>") >= 0) {
					inTrack = true;
					title = artist = null;
					len = 0;
					file = null;
				} else if (inTrack && line.indexOf("</track>") >= 0) {
					if (file != null) {
						songList.addElement(song = new SongFile(file, len));
						if (song.title == null) song.title = title;
						if (song.artist == null) song.artist = artist;
					}
					inTrack = false;
				} else if ((xml = getXMLValue("duration", line)) != null) {
					try {
						// Milliseconds rounded to the nearest second: 215499 gives 215 and 215500
						// gives 216. A bad number leaves len at 0.
						len = (Integer.parseInt(xml) + 500)/1000;
					} catch (NumberFormatException e) {}
				} else if ((xml = getXMLValue("title", line)) != null) {
					title = hex2asc(xml);
				} else if ((xml = getXMLValue("creator", line)) != null) {
					artist = hex2asc(xml);
				} else if ((xml = getXMLValue("location", line)) != null) {
					final String type = "file:///";
					// Only local file URLs are accepted; continue moves to the next line of the
					// file, so this track stays without a file unless another location line
					// follows.
					if (!xml.startsWith(type)) continue;
					str = hex2asc(xml.substring(type.length()));
					file = new File(str);
					// A missing file is dropped at </track> because file is reset to null here.
					if (!file.exists()) {
						System.out.println("file does not exist, ignore " + str);
						file = null;
						continue;
					}
				}
			}
			in.close();
		} catch (IOException e) {
			System.err.println("XSPF read failed: " + e);
			return null;
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		return songList;
	}

	/**
	 * Called after any change to second colors, to reqSuc or to the slider maximum.
	 */
	void refreshTimeSlider() {
		// Make sure the time slider is of the correct size
		timeSlider.revalidate();
		// Repaint the time slider so it is painted with the correct numbers of colors
		csui.paintTrack(null);
		timeSlider.repaint();
	}

	// Clear the current song file
	void clearSongFile() {
		setSongFile(-1);
	}

	// Set the selected (but not yet playing) song
	void setSongFile(int ix) {
		// An index outside songs selects no song, and songs must not be null. Before switching,
		// edited lyrics and the old song's progress are saved and any per-song volume change is
		// undone. Then the new song's labels, lyrics display, log and own volume change are
		// applied.
		SongFile newFile = (ix >= 0 && ix < songs.size()) ? songs.elementAt(ix) : null;
		// Reselecting the same song keeps every flag and the volume as they are.
		if (newFile == fSong) return;		// no change

		saveLyrics();
		gotRed = false;
		isZeroed = false;
		isRemainSet = false;
		isRepeatCalled = false;
		isScrollMoved = false;
		isSpacePressed = false;
		isIPressed = false;
		if (origVolume >= 0) {
			sendCmd("volume&val=" + origVolume);
			origVolume = -1;
		}
		if (fSong != null) {
			fSong.writeGoodSecs();
		}
		fSong = newFile;
		// Set the slider to 0
		timeSlider.setValue(0);
		if (newFile != null) newFile.checkChangeReset();
		// Set the maximum slider value and update the times
		maxTime = 0;
		lastBadSec = -1;
		setLabels();
		// In lyrics-only mode the new song's lyrics show at once; isShowingLyrics is cleared first
		// because showLyrics returns early while it is set.
		if (newFile != null && isLyricsOnly) {
			isShowingLyrics = false;
			showLyrics();
		} else {
			hideLyrics();
		}
		if (logWin != null && newFile != null) logWin.loadLog(newFile);
		if (newFile != null && newFile.volIncr != 0) {
			incrVolume(newFile.volIncr);
		}
	}

	/**
	 * Applies a percent change to the base volume, saving the base the first time. With base 200
	 * and volIncr -10: 200 + (int)(-20 + 0.5) = 200 - 19 = 181. The slider follows later, from the
	 * volume the player reports in processValues.
	 */
	void incrVolume(int volIncr) {
		int volume;
		if (origVolume < 0) origVolume = volSlider.getValue();
		volume = origVolume + (int)(volIncr/100.0*origVolume + 0.5);
		sendCmd("volume&val=" + volume);
	}

	// Set new maximum time for song
	void setMaxTime(int newTime) {
		// Repeated calls with the same length, as from setLabels and processValues, change
		// nothing.
		if (maxTime == newTime) return;
		maxTime = newTime;
		timeSlider.setMaximum(maxTime);
		refreshTimeSlider();
		lengthLabel.setText(secToTime(maxTime));
		calcRemain();
	}

	/**
	 * Empties the player's playlist and adds only the songs that lack a title or length. It then
	 * reads the player's playlist page to fill those from each leaf's name and duration. Songs
	 * still without a length are measured by readLength, and then all are sorted and installed as
	 * songs with the first one selected. A failed page read is logged, and the remaining steps
	 * still run.
	 */
	public void setPlaylist(Vector<SongFile> newSongs) {
		int ix;
		fNum = 0;
		sendCmd("pl_empty");
		for (final SongFile song : newSongs) {
			if (song.title == null || song.length == 0) {
				sendCmd(song.getAddCmd());
			}
		}
		try {
			// Read in the lengths from XML
			URL url = new URL("http://localhost:8080/requests/playlist.xml");
			System.out.println("setPlaylist: " + url);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String line, uri, str;
			while ((line = in.readLine()) != null) {
				if (!line.contains("<leaf ")) continue;
				uri = getXMLField("uri", line);
				System.out.println("setPlaylist: read uri=" + uri);
				if (uri == null) continue;
				uri = hex2asc(uri);
				SongFile sptr = null;
				// Keeps the first song whose file name appears anywhere in the decoded URI.
				for (ix=0; sptr == null && ix < newSongs.size(); ix++) {
					sptr = newSongs.elementAt(ix);
					if (uri.contains(sptr.getName())) continue;
					sptr = null;
				}
				if (sptr == null) {
					System.out.println("Failed to find uri=" + uri);
					continue;
				}
				if (sptr.title == null) {
					sptr.title = str = getXMLField("name", line);
					System.out.println("setPlaylist: read title=" + str);
				}
				if (sptr.length == 0) {
					str = getXMLField("duration", line);
					System.out.println("setPlaylist: read duration=" + str);
					// A leaf without a duration is passed over; readLength covers that song below.
					if (str == null) continue;
					try {
						sptr.setLength(Integer.parseInt(str));
					} catch (NumberFormatException e) {}
				}
			}
			in.close();
		} catch (IOException e) {
			System.err.println("sendCmd: " + e);
		}
		for (final SongFile song : newSongs) {
			if (song.getLength() > 0) continue;
			song.readLength();
		}

		Collections.sort(newSongs, new Comparator<SongFile>() {
			public int compare(SongFile s0, SongFile s1)
			{
				// Primary sort by getCmpNum() if orderBy=1
			 	int iz;
				// Only orderBy 1 compares getCmpNum first; ties, and every pair when orderBy is 0,
				// fall to secsToDo.
				if (orderBy == 1) {
					iz = s0.getCmpNum() - s1.getCmpNum();
					if (iz != 0) return iz;
				}
				// s1 minus s0 gives descending order: a song with 300 seconds to do sorts before
				// one with 120.
				return s1.secsToDo - s0.secsToDo;	// secondary sort
			 }
		});

		if (songs == null) {
			songs = newSongs;
		} else {
			// Taking the old list's lock means a thread already iterating the old list under that
			// lock finishes before the reference changes.
			synchronized (songs) {
				songs = newSongs;	// old thread might exist, use new array
			}
		}
		if (songs.size() > 0) {
			setSongFile(0);
		} else {
			clearSongFile();
		}
		setLabels();

		if (statWin != null) {
			statWin.resetSOS();
			statWin.loadStats();
		}
	}

	/**
	 * Loads plName at startup. With no name, or a file that can't be read, songs stays as it was.
	 */
	public void getPlaylist() {
		Vector<SongFile> newSongs;
		if (plName == null) {
			return;
		}
		newSongs = readPlaylist(plName);
		if (newSongs != null) setPlaylist(newSongs);
	}

	/**
	 * Writes the stack trace to songtch.log in the working folder and to stderr, and shows a popup
	 * once the window exists.
	 */
	static void showThrowable(Throwable ee) {
		try {
			ee.printStackTrace(new PrintStream(new FileOutputStream("songtch.log")));
		} catch (FileNotFoundException ee2) {}
		ee.printStackTrace();
		if (stwin != null) {
			ErrorPopup.show(stwin, ee + ", see songtch.log");
		}
	}

	// A static method for the application class
	public static void main(String[] args)
	{
		// Any failure during startup reaches showThrowable, including a malformed number in the
		// config file.
		try {
			if (args.length >= 1 && new File(args[0]).exists()) {
				plName = args[0];
			}
			final SongTch st = new SongTch();
			// Swing lays out the window on the event thread only
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					st.setVisible(true);
				}
			});
		} catch (Throwable ee) {
			showThrowable(ee);
		}
	}

	/**
	 * Sets the check box and runs its handler as if it had been clicked, since setSelected alone
	 * fires no action event.
	 */
	void setLyricsOnly(boolean doOn) {
		lyricsBox.setSelected(doOn);
		gotAction(lyricsBox);
	}

	// Map a document offset to a text position, counting '\r' characters
	int caretToTextPos(int ix, String text) {
		// Turns a document offset into an index in the getText string just after that character.
		// Each '\r' before it in text has no place in the document, so the index grows by one for
		// each, and the loop bound grows with it. With text "ab\r\ncdef", offset 5 ('e') gives 7.
		int iz;
		for (iz=0; iz < ix && iz < text.length(); iz++) {
			if (text.charAt(iz)=='\r') ix++;
		}
		return ix + 1;
	}

	/**
	 * Rebuilds the lyrics text with a '_' at each start and end of an underlined run, the reverse
	 * of formatDoc. Character runs are walked from the end backward so that each insertion lands
	 * after any text still to be mapped. With "ab" and b underlined: at b the state turns on and
	 * '_' goes after b; at a it turns off and '_' goes after a, giving "a_b_".
	 */
	String fmtText(String caret) {
		StyledDocument doc;
		Element el, prev = null;
		int ix;
		int start;
		Object attr;
		boolean under = false;
		StringBuffer newLyrics = new StringBuffer(caret);
		doc = lyricsPane.getStyledDocument();
		for (start=doc.getLength()-1; start >= 0; start--) {
			el = doc.getCharacterElement(start);
			if (prev != null && el == prev) continue;
			prev = el;
			attr = el.getAttributes().getAttribute(StyleConstants.Underline);
			if (Boolean.TRUE.equals(attr)) {
				if (under) continue;
				under = true;
			} else {
				if (!under) continue;
				under = false;
			}
			ix = caretToTextPos(start, caret);
			// A marker that would land on a newline goes after it instead, so the run is closed at
			// the start of the next line.
			if (ix < newLyrics.length() && newLyrics.charAt(ix)=='\n') ix++;
			newLyrics.insert(ix, '_');
		}
		// A run that reaches the first character gets its opening marker here.
		if (under) newLyrics.insert(0, '_');
		return newLyrics.toString();
	}

	void saveLyrics() {
		// The flag is cleared before writing, so an edit made during the write sets it again and
		// is saved next time.
		if (!isLyricChanged) return;
		isLyricChanged = false;
		String newLyrics = fmtText(lyricsPane.getText());
		fSong.saveLyrics(newLyrics);
	}

	// Thread for monitoring VLC player
	class MonitorStatus extends Thread  {
		// Poll the VLC status once a second
		public void run() {
			// Each pass starts the player if it isn't running, waits a second and saves edited
			// lyrics. It then polls the status, and when a song should be playing but the player
			// has stopped it either stops and switches to lyrics-only, or moves to the next song
			// and plays it.
			for (;;) {
				if (!isRunning) {
					runVLC();
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {}
				if (isLyricChanged && isShowingLyrics && fSong != null) saveLyrics();
				if (isExtChange || ignoreChanges) continue;
				// Polling also runs processValues, which moves the slider and counts played
				// seconds; a null reply means the player did not answer.
				if (sendCmd(null) == null) continue;
				// Only act when we think a song is playing but the player reports stopped
				// (playState 0), and not while it is still starting the song.
				if (!isPlaying || playState > 0 || isPlayInProgress) continue;
				System.out.println("MonitorStatus: playState=stopped, do something");
				// Stopping wins over continuing when the setting is Stop or a second of this song
				// was zeroed.
				if (!isPlaying || afterSongOpt != 'C' || gotRed) {
					stopSong();
					if (fSong != null && afterSongOpt != 'C')
						setLyricsOnly(true);
					if (fSong != null && logWin != null)
						logWin.loadLog(fSong);
					continue;
				}
				// getNextSong false means no other song qualified, so nothing new is played.
				if (getNextSong()) {	// player stopped or ended
					playSong();
				}
			}
		}
	}

	/**
	 * Formats seconds as m:ss, or as h:mm:ss from one hour up. 3725 is one hour with 125 seconds
	 * left, giving 1:02:05; 65 gives 1:05.
	 */
	static String secToTime(int secs) {
		String ret = "";
		int min = 0, sec = 0, hour = 0;
		if (secs >= 3600) {		// if more than one hour
			hour = secs/3600;
			secs -= hour*3600;
			ret = hour + ":";
			if (secs < 600) ret += "0";
		}
		min = secs/60;
		sec = secs%60;
		ret += min + ":";
		if (sec < 10) ret += "0";
		ret += sec;
		return ret;
	}

	// Wait (up to 4 seconds) while a play command is being sent
	void waitForPlayInProgress() {
		// Polls every 2 ms, at most 2000 times, so pause, resume and stop are not sent while
		// PlayThread is between its play command and its seek.
		int count;
		for (count=0; count < 2000 && sendPlayInProgress; count++) {
			try {
				Thread.sleep(2);
			} catch(InterruptedException e) {}
		}
		if (count > 0) System.out.println("waitForPlayInProgress: waited " + count*2 + " ms");
	}

	// Pause the playing song
	void pauseSong() {
		waitForPlayInProgress();
		// Does nothing unless a song is playing and not already paused.
		if (!isPlaying || isPaused) return;
		sendCmd("pl_forcepause");
		setPlayState(true, true);
	}

	void resumeSong() {
		waitForPlayInProgress();
		if (!isPlaying || !isPaused) return;
		// In skip mode a song resumed at time 0 first seeks past its green opening.
		if (isSkipMode && lastTime==0) skipBeginning();
		sendCmd("pl_forceresume");
		setPlayState(true, false);
	}

	// Set the slider time label when it changes
	public void stateChanged(ChangeEvent event)
	{
		// The time label follows every slider change, whether it comes from the player or from the
		// user.
		if (event.getSource() == timeSlider) {
			timeLabel.setText(secToTime(timeSlider.getValue()));
		}
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Keys reach this frame only from yesPane, the one component with this key listener. Comma and
	 * period jump back or forward half of repeat, only in lyrics-only mode while playing; with
	 * repeat 6 that is 3 seconds.
	 */
	public void keyPressed(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.VK_SPACE) {
			spacePressed();
		} else if (keyCode == KeyEvent.VK_I) {
			iPressed();
		} else if (keyCode == KeyEvent.VK_COMMA || keyCode == KeyEvent.VK_PERIOD) {
			if (!isPlaying || isPaused) return;
			if (fSong == null) return;
			if (isSpacePressed || !isLyricsOnly) return;
			smallSkip((keyCode==KeyEvent.VK_COMMA) ? -repeat/2 : repeat/2);
		}
	}

	// Skip back or forward by inc seconds
	public void smallSkip(int inc) {
		// The target is clamped to 0..maxTime and stored as lastTime, so setNewTime does not count
		// the jump as played seconds. The local sliderVal hides the field of the same name.
		int sliderVal = timeSlider.getValue();
		sliderVal += inc;
		if (sliderVal < 0) {
			sliderVal = 0;
		} else if (sliderVal > maxTime) {
			sliderVal = maxTime;
		}
		sendCmd("seek&val=" + sliderVal);
		lastTime = sliderVal;
	}

	public void spacePressed() {
		// isSpacePressed ignores key repeat until keyReleased clears it. While the key is held,
		// setNewTime zeroes every counted second.
		if (isSpacePressed || !isPlaying || isPaused) return;
		if (fSong == null) return;
		System.out.println("keyPressed: got space key");
		// In lyrics-only mode space jumps back repeat seconds. Otherwise it passes the current
		// time and delay to zeroDelay and zeroes the next counted second.
		if (isLyricsOnly)
			smallSkip(-repeat);
		else {
			fSong.zeroDelay(timeSlider.getValue(), delay);
			isZeroed = true;
			isSpacePressed = true;
		}
	}

	public void iPressed() {
		isIPressed = true;
	}

	public void keyReleased(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_SPACE) {
			isSpacePressed = false;
		} else if (event.getKeyCode() == KeyEvent.VK_I) {
			isIPressed = false;
		}
	}

	// Method of MouseListener interface
	public void mouseEntered(MouseEvent event)
	{
		// Hover logic is off in lyrics-only mode. Entering a slider or the lyrics only ends a stay
		// in the No pane.
		if (isLyricsOnly) return;
		Object obj = event.getSource();
		if (obj == timeSlider || obj == volSlider ||
			obj == lyricsBar || obj == lyricsPane) {
			if (inNoPane) leaveNoPane();
			inInstPane = false;
			return;
		}
		// If the event was in the text area, change source
		// to yesInstPane, yesPane, or noPane
		int xx = event.getX();		// relative to event source
		// Events on the split panes themselves, such as the dividers, are mapped to the pane at
		// that x position when it lies in the instrumental or No area.
		if (obj == allSplit) {
			if (xx < yesInstPane.getWidth()) obj = yesInstPane;
			else if (xx >= allSplit.getWidth() - noPane.getWidth()) obj = noPane;
		} else if (obj == yesSplit) {
			if (xx < yesInstPane.getWidth()) obj = yesInstPane;
		}

		inInstPane = (obj == yesInstPane);
		wasInYesPane = 0;
		if (obj == noPane) {
			// First entry into No from the yes panes while playing: zeroDelay runs at the current
			// time, the next counted second is zeroed, and the song is marked red.
			if (!inNoPane && inYesNoPane && isPlaying && !isPaused && (fSong != null)) {
				fSong.zeroDelay(timeSlider.getValue(), delay);
				gotRed = true;
				isZeroed = true;
			}
			inNoPane = true;
			// With click-for-lyrics off, merely entering No shows the lyrics.
			if (!clickOpt && isPlaying) {
				showLyrics();
			}
		} else {
			if (inNoPane) leaveNoPane();
			if (obj == yesInstPane) {
				inInstPane = true;
			} else if (isPlaying || isPlayInProgress) {
				hideLyrics();
				yesPane.grabFocus();	// for key presses
			}
		}
		// Only the first entry into the row resumes a paused song; moving between panes inside the
		// row does not.
		if (inYesNoPane) return;
		inYesNoPane = true;
		resumeSong();
	}

	public void mouseExited(MouseEvent event)
	{
		// Converts the exit point to the row's coordinates and pauses only when it lies outside
		// the whole row; moving from one pane to a neighbor keeps the song playing.
		if (isLyricsOnly) return;
		Object obj = event.getSource();
		int xx, yy;
		if (obj == timeSlider || obj == volSlider ||
			 obj == lyricsPane || obj == lyricsBar) {
			return;
		}
		// Position is relative to the event source
		xx = event.getX();
		yy = event.getY();

		if (obj == noPane) {
			if (!inNoPane) return;
			// xx becomes an allSplit x, measured from the No pane's left edge within the row.
			xx += (allSplit.getWidth() - noPane.getWidth()) + 1;
			inNoPane = false;
			// Pause unless the mouse moved into the yes panes
			if (xx < 0 || xx >= allSplit.getWidth() - noPane.getWidth() ||
				yy < 0 || yy >= allSplit.getHeight()) {
				inYesNoPane = false;
				pauseSong();
			}
			return;
		}

		if (obj == yesInstPane) inInstPane = false;
		if (!inYesNoPane) return;
		if (obj == yesInstPane) {
			xx += 1;
		} else if (obj == yesPane) {
			xx += yesInstPane.getWidth() + yesSplit.getDividerSize() + 1;
		} else if (obj == yesSplit) {
			// no change in X offset
		} else if (obj == allSplit) {
			// no change in X offset
		}
		if (xx >= 0 && xx < yesSplit.getWidth() &&
			yy >= 0 && yy < yesSplit.getHeight()) {
			return;
		}
		if (xx < 0 || xx >= allSplit.getWidth() ||
			yy < 0 || yy >= allSplit.getHeight()-2) {
			// if Y more than 2 pixels from pane edge
			inYesNoPane = false;
			// Remembers which yes pane was left, so setNewTime still credits the second in
			// progress: 2 for instrumental, 1 for yes.
			wasInYesPane = (obj == yesInstPane) ? 2 : 1;
			pauseSong();
		}
	}

	void leaveNoPane() {
		if (!inNoPane) return;
		inNoPane = false;
		// Leaving No while playing hides lyrics that the No pane may have shown.
		if (isPlaying) hideLyrics();
	}

	public void mouseMoved(MouseEvent event)
	{
		// The tooltip shows the time under the mouse on the time slider once a song length is
		// known.
		if (maxTime == 0) return;
		if (event.getSource() != timeSlider) return;
		timeSlider.setToolTipText(secToTime(getSliderPos(timeSlider, event)));
	}

	private JMenuItem newMenuItem (String label) {
		// The label doubles as the action command that fillCmd matches against TO_RED and the
		// other fill labels.
		JMenuItem item = new JMenuItem( label );
		item.setActionCommand( label );
		item.addActionListener( this );
		return item;
	}

	void popupColorMenu(MouseEvent event) {
		// Offers fill colors for the section at the clicked second according to its success count,
		// leaving out the color it already has. With reqSuc 3, a count of 1 offers red, yellow and
		// green but not orange.
		if (fSong == null) return;
		JPopupMenu popup = new JPopupMenu();
		fillPos = getSliderPos(timeSlider, event);
		int state = fSong.getSuccesses(fillPos);
		if (state > 0) popup.add (newMenuItem(TO_RED));
		if (state != 1) popup.add (newMenuItem(TO_ORANGE));
		// Popup entries list only colors the second is not already at. MAX_SECS separates green
		// from dark green.
		if (state <= 1 || state >= reqSuc) popup.add (newMenuItem(TO_YELLOW));
		if (state >= reqSuc) {
			if (state > SongFile.MAX_SECS) popup.add (newMenuItem(TO_GREEN));
		} else popup.add (newMenuItem(TO_GREEN));
		if (state <= SongFile.MAX_SECS) popup.add (newMenuItem(TO_DARKGRN));
		// The popup is shown above the click point, raised by its own height.
		popup.show(timeSlider, event.getX(), event.getY() - popup.getPreferredSize().height);
	}

	/**
	 * Fill labels, which double as action commands for fillCmd.
	 */
	static final String TO_RED = "Fill red";
	static final String TO_ORANGE = "Fill orange";
	static final String TO_YELLOW = "Fill yellow";
	static final String TO_GREEN = "Fill green";
	static final String TO_DARKGRN = "Fill dark green";
	/**
	 * Action commands for the volume popup; newVolItem builds the visible text.
	 */
	static final String VOL_INCR = "VOL_INCR";
	static final String VOL_DECR = "VOL_DECR";

	void popupVolumeMenu(MouseEvent event) {
		if (fSong == null) return;
		JPopupMenu popup = new JPopupMenu();
		popup.add (newVolItem(VOL_INCR));
		popup.add (newVolItem(VOL_DECR));
		popup.show(volSlider, event.getX(), event.getY() - popup.getPreferredSize().height);
	}

	JMenuItem newVolItem(String cmd) {
		// The text shows the next step. While volIncr is 0 or above, increase offers 5 more (at
		// +10 it reads increase by 15%). An item pointing the other way from a nonzero setting
		// offers a reset to normal volume.
		JMenuItem item = new JMenuItem();
		item.setActionCommand(cmd);
		item.addActionListener(this);
		String text = "Keep normal volume for this song";
		if (cmd.equals(VOL_DECR) && fSong.volIncr <= 0) {
			text = "Always decrease by " + (5-fSong.volIncr) + "% for this song";
		} else if (cmd.equals(VOL_INCR) && fSong.volIncr >= 0) {
			text = "Always increase by " + (5+fSong.volIncr) + "% for this song";
		}
		item.setText(text);
		return item;
	}

	public void mouseWheelMoved(MouseWheelEvent event) {
		// Any wheel motion over the lyrics counts as scrolling by hand and halts automatic
		// scrolling.
		isScrollMoved = true;
	}
	public void mousePressed(MouseEvent event) {
		// Press, drag, release and click all go to one handler, with clickType 0 to 3.
		mouseClicked(event, 0);
	}
	public void mouseDragged(MouseEvent event) {
		mouseClicked(event, 1);
	}
	public void mouseReleased(MouseEvent event) {
		mouseClicked(event, 2);
	}
	public void mouseClicked(MouseEvent event) {
		mouseClicked(event, 3);
	}
	public void mouseClicked(MouseEvent event, int clickType)
	{
		// The popup trigger is checked on every event type because platforms differ on whether
		// press or release triggers it. Plain left-button events go to slideTime or slideVolume.
		Object obj = event.getSource();
		if (obj == lyricsPane) {
			// A click on the placeholder lyrics pane shows the lyrics when the button is released.
			if (clickType == 2) showLyrics();
		} else if (obj == lyricsBar || obj == arrow[0] || obj == arrow[1]) {
			isScrollMoved = true;
		} else if (obj == timeSlider) {
			if (event.isPopupTrigger()) {
				popupColorMenu(event);
			} else if (event.getModifiers() == InputEvent.BUTTON1_MASK) {
				slideTime(event, clickType);
				if (isLyricsOnly) yesPane.grabFocus();	// for key presses
			}
		} else if (obj == volSlider) {
			if (event.isPopupTrigger()) {
				popupVolumeMenu(event);
			} else if (event.getModifiers() == InputEvent.BUTTON1_MASK) {
				slideVolume(event, clickType);
			}
		}
	}

	public void changedUpdate(DocumentEvent event) {}
	/**
	 * Inserts and removals both mark the lyrics as changed. The listener is registered only
	 * between showLyrics and hideLyrics.
	 */
	public void insertUpdate(DocumentEvent event) { removeUpdate(event); }

	public void removeUpdate(DocumentEvent event) {
		if (!isShowingLyrics) return;
		isLyricChanged = true;
	}

	/**
	 * Each '*' or '_' pair marks an underlined span and the markers are removed. After a removal,
	 * ix is stepped back so the loop looks next at the character that took the marker's place. An
	 * unpaired final marker is simply dropped.
	 */
	void formatDoc(StyledDocument doc) throws BadLocationException {
		SimpleAttributeSet as = new SimpleAttributeSet();
		StyleConstants.setUnderline(as, true);
		int start = -1;
		for (int ix=0; ix < doc.getLength(); ix++) {
			String ch = doc.getText(ix, 1);
			if (!ch.equals("*") && !ch.equals("_")) continue;
			doc.remove(ix, 1);
			if (start < 0) {
				start = ix;
			} else {
				// The underline covers start up to ix, which after both removals is the text
				// between the markers: "a*bc*d" becomes "abcd" with bc underlined.
				doc.setCharacterAttributes(start, ix - start, as, false);
				start = -1;
			}
			ix--;
		}
	}

	void setLyrics(final String lyrics) {
		// Replaces the text and turns markers into underline while holding the lyricsPane lock.
		// The scroll runs on a later event-thread turn, once the new text has a height. On failure
		// the placeholder text is put back.
		synchronized (lyricsPane) {
			try {
				isScrollMoved = false;
				StyledDocument doc = lyricsPane.getStyledDocument();
				doc.remove(0, doc.getLength());
				if (lyrics != null) {
					doc.insertString(0, lyrics, null);
				}
				formatDoc(doc);
			} catch (Exception ee) {
				System.out.println("setLyrics: caught " + ee);
				setLyricsPaneText();
				return;
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			// Scroll after text pane repainted
			public void run() {
				scrollRelative(timeSlider.getValue());
			}
		});
	}

	void scrollRelative(int time) {
		scrollRelative(time, false);
	}

	void scrollRelative(int time, boolean incrOnly) {
		// The lyricsBar lock keeps automatic scrolling, which runs on MonitorStatus through
		// setNewTime, from interleaving with scrolls on the event thread.
		synchronized (lyricsBar) {
			scrollRelative_ex(time, incrOnly);
		}
	}

	void scrollRelative_ex(int time, boolean incrOnly) {
		if (fSong == null) return;
		if (!lyricsBar.isVisible()) return;

		// Worked case: pane 1000, view 200, relPos 50 of total 100: (50*1100 + 50)/100 = 550,
		// minus 50, minus 50*200*3/400 = 75, gives 425. A time at or past maxTime leaves relPos at
		// 0 and scrolls to the top.
		int ix, total, relPos, scrollPos;
		total = relPos = 0;
		for (ix=0; ix < maxTime; ix++) {
			if (ix == time) relPos = total;
			if (fSong.getSuccesses(ix) < SongFile.INST_SECS) total++;
		}
		if (total == 0) {
			lyricsBar.setValue(0);
			return;
		}

		int panelHeight = lyricsScroll.getHeight();	// visible text
		// Map the time to a scroll offset using only seconds that are not instrumental (below
		// INST_SECS), since dark-green seconds take no lyric space. Offset ranges from
		// -panelHeight/4 at the start to about paneHeight - panelHeight/2 at the end, keeping the
		// current line near the upper-middle of the view.
		scrollPos = (relPos*(lyricsPane.getHeight() + (panelHeight/2)) +
					total/2)/total - (panelHeight/4) - relPos*panelHeight*3/(total*4);

		// Don't do anything if already there
		if (scrollPos == lyricsBar.getValue()) return;
		// incrOnly, used by automatic scrolling, never moves the view back up.
		if (incrOnly && scrollPos < lyricsBar.getValue()) return;
		if (scrollPos <= 0) {
			lyricsBar.setValue(0);
		} else {
			lyricsBar.setValue(scrollPos);
		}
	}

	void showLyrics() {
		// isZeroed is cleared even when lyrics already show, so a pending zero from entering the
		// No pane is dropped once the lyrics are opened.
		if (fSong == null) return;
		isZeroed = false;
		if (isShowingLyrics) return;
		lyricsInit = fSong.readLyrics();
		synchronized (lyricsPane) {
			setLyrics(lyricsInit);
			lyricsPane.setBackground(Color.WHITE);
			lyricsPane.setEditable(true);
		}
		// The listener is added after the text is loaded, so loading does not mark the lyrics
		// changed.
		lyricsPane.getStyledDocument().addDocumentListener(this);
		isShowingLyrics = true;
	}

	void setLyricsPaneText() {
		String msg = clickOpt ? "Click for lyrics" : "Lyrics";
		setPaneText(lyricsPane, "\n\n\n\n\n" + msg, true);
	}

	void hideLyrics() {
		if (!isShowingLyrics) return;
		isShowingLyrics = false;
		// The listener is removed before the placeholder text is written.
		lyricsPane.getStyledDocument().removeDocumentListener(this);
		synchronized (lyricsPane) {
			lyricsPane.setBackground(panelColor);
			setLyricsPaneText();
			lyricsPane.setEditable(false);
		}
	}

	// Get the slider position corresponding to the MouseEvent
	int getSliderPos(JSlider slider, MouseEvent event) {
		// Returns -1 when the slider UI is not a BasicSliderUI, which callers treat as no
		// position.
		SliderUI ui = timeSlider.getUI();
		if (!(ui instanceof BasicSliderUI)) return -1;
		return ((BasicSliderUI)ui).valueForXPosition(event.getX());
	}

	void slideTime(MouseEvent event, int clickType) {
		// Left-button events on the time slider. A press does nothing, and a drag only notes the
		// dragging. A release records the drop point but seeks only after a drag, and a click
		// seeks to the slider's current value. While stopped, the value only moves the slider, and
		// the next play starts there.
		isScrollMoved = false;
		switch (clickType) {
		case 0:		return;
		case 1:		sliderDragged = true;
					return;		// wait for mouseReleased
		case 2:		sliderVal = getSliderPos(timeSlider, event);
					if (!sliderDragged) return;
					break;
		case 3:		// if mouse not dragged, slider didn't move
					if (sliderVal < 0) sliderVal = timeSlider.getValue();
					break;
		default:	break;
		}
		if (isPlaying) {
			seekTime();
		} else if (sliderVal >= 0) {
			timeSlider.setValue(sliderVal);
		}
	}

	// Change player time position
	void seekTime()
	{
		// Sends a pending seek, if there is one, and scrolls the lyrics to it; both pending fields
		// are cleared either way.
		if (sliderVal >= 0) {
			sendCmd("seek&val=" + sliderVal);
			scrollRelative(sliderVal);
		}
		sliderVal = -1;
		sliderDragged = false;
	}

	// Handle mouse click for volume slider
	void slideVolume(MouseEvent event, int clickType)
	{
		// A click sets the slider from its x position. The slider's value is then always sent,
		// which is also how runVLC applies the stored volume, passing a null event.
		if (clickType == 3) {
			SliderUI ui = volSlider.getUI();
			if (ui instanceof BasicSliderUI) {
				setVolume(((BasicSliderUI)ui).valueForXPosition(event.getX()));
			}
		}
		sendCmd("volume&val=" + volSlider.getValue());
	}

	void setPlayButton() {
		String fileName;
		// In lyrics-only mode the button toggles play and pause; otherwise it is play or stop.
		if (isLyricsOnly) {
			fileName = (isPlaying && !isPaused) ? "pause.gif" : "play.gif";
		} else {
			fileName = (isPlaying) ? "stop.gif" : "play.gif";
		}
		stateButton.setIcon(getIcon(fileName));
	}

	// Set play state (playing and paused vars)
	void setPlayState(boolean isPlaying, boolean isPaused) {
		// The parameters hide the static fields, hence the class-qualified names. Called from the
		// event thread, MonitorStatus and PlayThread. A stop also clears isPlayInProgress and
		// lastBadSec.
		if (SongTch.isPlaying == isPlaying && SongTch.isPaused == isPaused)
			return;
		System.out.println("setPlayState: playing=" + isPlaying + " paused=" + isPaused);
		if (SongTch.isPlaying != isPlaying) isScrollMoved = false;
		SongTch.isPlaying = isPlaying;
		SongTch.isPaused = isPaused;
		if (!SongTch.isPlaying && isPlayInProgress) {
			System.out.println("setPlayState: not playing, clear isPlayInProgress");
			isPlayInProgress = false;
		}
		setPlayButton();
		if (!SongTch.isPlaying && !SongTch.isPaused) lastBadSec = -1;
	}

	public void resetAllYellow() {
		// Resets every song and writes its progress while holding the songs lock, then refreshes
		// the selected song's display.
		if (songs == null) return;
		synchronized (songs) {
			for (SongFile song : songs) {
				song.resetYellow();
				song.writeGoodSecs();
			}
		}
		System.out.println("resetAllYellow: songs reset, refresh status");
		refreshTimeSlider();
		calcRemain();
	}

	public void resetAllRed() {
		if (songs == null) return;
		synchronized (songs) {
			for (SongFile song : songs) {
				song.resetRed();
				song.writeGoodSecs();
			}
		}
		refreshTimeSlider();
		calcRemain();
	}

	void markText(boolean add) {
		// Sets or clears underline on the selection. dot and mark are put in order because a
		// selection can be made in either direction, and an empty selection does nothing.
		if (!isShowingLyrics) return;
		Caret caret = lyricsPane.getCaret();
		int dot = caret.getDot();
		int mark = caret.getMark();
		if (dot < 0 || mark < 0 || dot == mark) return;
		if (dot > mark) {
			int ix = dot;
			dot = mark;
			mark = ix;
		}
		SimpleAttributeSet as = new SimpleAttributeSet();
		StyleConstants.setUnderline(as, add);
		lyricsPane.getStyledDocument().setCharacterAttributes(dot, mark-dot, as, false);
		isLyricChanged = true;
	}

	private boolean fillCmd(String cmd) {
		// Maps a fill label to a success count (red 0, orange 1, yellow 2, green reqSuc, dark
		// green INST_SECS) and fills the section at fillPos. Returns false for any other command,
		// so actionPerformed goes on to the next handler.
		if (fillPos < 0) return false;
		if (fSong == null) return false;
		int state = 0;
		if (cmd.equals(TO_RED)) state = 0;
		else if (cmd.equals(TO_ORANGE)) state = 1;
		else if (cmd.equals(TO_YELLOW)) state = 2;
		else if (cmd.equals(TO_GREEN)) state = reqSuc;
		else if (cmd.equals(TO_DARKGRN)) state = SongFile.INST_SECS;
		else return false;

		fSong.fill(fillPos, (char)state);
		refreshTimeSlider();
		calcRemain();
		fillPos = -1;
		return true;
	}

	private boolean volCmd(String cmd) {
		// Steps the song's volume change by 5 in the chosen direction, or back to 0 when it points
		// the other way. At -5, VOL_INCR gives 0; at 0 it gives +5.
		if (fSong == null) return false;
		if (cmd.equals(VOL_INCR)) {
			if (fSong.volIncr >= 0) fSong.volIncr += 5;
			else fSong.volIncr = 0;
		} else if (cmd.equals(VOL_DECR)) {
			if (fSong.volIncr <= 0) fSong.volIncr -= 5;
			else fSong.volIncr = 0;
		} else return false;
		incrVolume(fSong.volIncr);
		return true;
	}

	// Handle button events
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Fill and volume popup commands are tried first; everything else is dispatched by source
		// in gotAction.
		if (fillCmd(event.getActionCommand())) return;
		if (volCmd(event.getActionCommand())) return;
		gotAction(event.getSource());
	}

	// Handle buttons and popup menus
	public void gotAction(Object eventSrc) {
		// One dispatcher for menus, buttons and check boxes, also called directly by
		// setLyricsOnly, getNextSong and the deferred donate dialog. Sources are tested in order
		// and the first match is handled; a JMenuItem matched by none of them is looked up among
		// the Recent playlists.
		int ix;

		if (eventSrc == clearKnobItem) {
			clearAtKnob = clearKnobItem.isSelected();
		} else if (eventSrc == clearBeginItem || eventSrc == clearEndItem ||
			eventSrc == clearAllItem || eventSrc == resetRedItem ||
			eventSrc == resetYelItem || eventSrc == resetAllItem ||
			eventSrc == undoItem || eventSrc == undoAllItem ||
			eventSrc == redoItem) {
			// Progress edits need a selected song, and each ends by repainting the slider and
			// recounting the time left.
			if (fSong == null || songs == null) return;
			if (eventSrc == undoAllItem) {
				// Undo all rereads the saved progress and forgets that the song went red.
				gotRed = false;
				fSong.readGoodSecs(true);
			} else if (eventSrc == undoItem) {
				fSong.undo();
			} else if (eventSrc == redoItem) {
				fSong.redo();
			} else if (eventSrc == clearBeginItem) {
				fSong.instBegin(timeSlider.getValue());
			} else if (eventSrc == clearEndItem) {
				fSong.instEnd(timeSlider.getValue());
			} else if (eventSrc == clearAllItem) {
				fSong.clearAll();
			} else if (eventSrc == resetRedItem) {
				fSong.resetRed();
			} else if (eventSrc == resetYelItem) {
				fSong.resetYellow();
			} else if (eventSrc == resetAllItem) {
				new ResetAllDialog(this).showAndDispose();
			}
			refreshTimeSlider();
			calcRemain();
		} else if (eventSrc == lyricsUlineItem || eventSrc == lyricsClearItem) {
			markText(eventSrc == lyricsUlineItem);
		} else if (eventSrc == lyricsUndoItem) {
			if (!isShowingLyrics) return;
			setLyrics(lyricsInit);
		} else if (eventSrc == openItem) {
			new PlaylistDialog(this).showAndDispose();
		} else if (eventSrc == optItem) {
			ix = orderBy;
			new OptDialog(this).showAndDispose();
			// A change of order in the dialog re-sorts the playlist at once.
			if (ix != orderBy) reorderPlaylist();
		} else if (eventSrc == songItem) {
			if (fSong == null) return;
			new SongDialog(this).showAndDispose();
		} else if (eventSrc == orderItem) {
			reorderPlaylist();
		} else if (eventSrc == logItem) {
			if (fSong == null) return;
			logWin.setVisible(true);
		} else if (eventSrc == statItem) {
			if (songs == null) return;
			statWin.setVisible(true);
		} else if (eventSrc == findItem) {
			if (songs == null) return;
			new FindDialog(this).showAndDispose();
		} else if (eventSrc == helpItem) {
			new HelpWindow(this).setVisible(true);
		} else if (eventSrc == donateItem) {
			new DonateDialog(this).setVisible(true);
		} else if (eventSrc == exitItem) {
			exitApplication();
		} else if (eventSrc == skipBox) {
			isSkipMode = skipBox.isSelected();
			lastBadSec = -1;
		} else if (eventSrc == lyricsBox) {
			// Turning lyrics-only on shows the lyrics and resumes play, and resets the hover state
			// because hover is ignored in this mode. Turning it off pauses a playing song, or
			// stops one that is already paused.
			if (lyricsBox.isSelected()) {
				isLyricsOnly = true;
				showLyrics();
				resumeSong();
				inInstPane = inNoPane = inYesNoPane = false;
				wasInYesPane = 0;
				if (isPlaying) yesPane.grabFocus();	// for key presses
			} else {
				isLyricsOnly = false;
				hideLyrics();
				if (isPaused) stopSong();
				else pauseSong();
			}
		} else if (eventSrc == nextButton || eventSrc == prevButton) {
			if (plName == null) return;
			// false with no song selected means the playlist is empty; otherwise no other song
			// qualified, and nothing changes.
			if (!getNextSong(eventSrc == prevButton)) {
				if (fSong == null) {
					ErrorPopup.show(this, "No song files in " + plName);
				}
				return;
			} else if (isPlaying) {
				playSong();
			}
		} else if (eventSrc == revButton || eventSrc == ffButton) {
			isScrollMoved = false;
			skipToSection(eventSrc == revButton);
		} else if (eventSrc == stateButton) {		// player button
			isSpacePressed = false;
			// Outside lyrics-only mode play starts paused, since isPaused is set before playSong;
			// sendPlay leaves it unpaused if the mouse is already in the row.
			if (!isPlaying) {
				isScrollMoved = false;
				if (fSong == null) return;
				System.out.println("gotAction: play song");
				if (isLyricsOnly) {
					scrollRelative(timeSlider.getValue());
				} else {
					hideLyrics();
					isPaused = true;
				}
				playSong();
				if (isLyricsOnly) yesPane.grabFocus();	// for key presses
			} else if (isLyricsOnly) {
				if (isPaused) {
					System.out.println("gotAction: resume song");
					resumeSong();
					yesPane.grabFocus();	// for key presses
				} else {
					System.out.println("gotAction: pause song");
					pauseSong();
				}
			} else {
				System.out.println("gotAction: stop song");
				stopSong();
			}
		} else if (eventSrc instanceof JMenuItem) {
			for (ix=0; ix < recentMenu.getItemCount(); ix++) {
				JMenuItem item = recentMenu.getItem(ix);
				if (eventSrc != item) continue;
				// A playlist that can't be read leaves the current one as it is
				Vector<SongFile> newSongs = readPlaylist(item.getText());
				if (newSongs != null) choosePlaylist(item.getText(), newSongs);
				break;
			}
			return;
		}
	}

	void choosePlaylist(String newList, Vector<SongFile> newSongs) {
		// Stops play before switching and sets plName before loading, so exitApplication's
		// writeSongs writes to the new file; the path then moves to the top of Recent.
		stopSong();
		plName = newList;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setPlaylist(newSongs);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		setLabels();
		addRecent(plName);
	}

	void reorderPlaylist() {
		// Re-sorts the current songs by passing them back to setPlaylist, which also queries the
		// player again and selects the first song.
		if (songs == null) return;
		synchronized (songs) {
			stopSong();
			System.out.println("reorderPlaylist: doing my thing");
			setPlaylist(songs);
		}
	}

	static String getXMLField(String fieldType, String field) {
		// Returns the value of an attribute written as name="..." with a space before the name;
		// field uri in <leaf uri="a"> gives a. No unescaping is done, and null means not found.
		String tag = " " + fieldType + "=\"";
		int ix = field.indexOf(tag);
		if (ix < 0) return null;
		ix += tag.length();
		int ix2 = field.indexOf('\"', ix);
		if (ix2 < 0) return null;
		return field.substring(ix, ix2);
	}

	static String getXMLValue(String fieldType, String field) {
		// Returns the text after <name> up to the next '<', or to the end of the line when there
		// is none; duration in <duration>215000</duration> gives 215000. null when the tag is not
		// on this line.
		String tag = "<" + fieldType + ">";
		int ix = field.indexOf(tag);
		if (ix < 0) return null;
		ix += tag.length();
		int ix2 = field.indexOf('<', ix);
		if (ix2 < 0) return field.substring(ix);
		return field.substring(ix, ix2);
	}

	// Set volume and volume label
	void setVolume(int vol)
	{
		// Sets the slider but sends nothing; callers send the volume when needed. 200 shows 50%.
		volSlider.setValue(vol);
		volLabel.setText(pctText(vol, MAX_VOLUME));
	}

	void advanceScrollBar(int secTime) {
		// Automatic scrolling stops once the user has scrolled by hand, while the bar is being
		// dragged, or when it is at its maximum.
		if (isScrollMoved || !lyricsBar.isVisible()) return;
		if (lyricsBar.getValueIsAdjusting()) return;
		if (lyricsBar.getValue() >= lyricsBar.getMaximum()) return;
		scrollRelative(secTime, true);
	}

	void setNewTime(int newTime) {
		setNewTime(newTime, false);
	}

	// Called with each new time reported by the player
	void setNewTime(int newTime, boolean internal)
	{
		int secTime, diff, iz;
		diff = newTime - lastTime;
		if (diff >= 1 && diff <= 3 && autoScrollOpt) {
			for (iz=lastTime; iz < newTime; iz++) {
				advanceScrollBar(iz);
			}
		}

		if (diff >= 1 && diff <= 3 && fSong != null &&
			(inYesNoPane || wasInYesPane > 0 || isIPressed)) {
			for (iz=lastTime; iz < newTime; iz++) {
				// In skip mode any non-green second heard is remembered, which delays the next
				// automatic skip by postSize.
				if (isSkipMode && !fSong.isGreen(iz)) lastBadSec = iz;
				if (isIPressed) {
					fSong.incrSuccesses(iz, true);	// force increment by one
				} else if (isLyricsOnly) {
					continue;
				} else if (inNoPane) {
					if (!isShowingLyrics || !clickOpt) {
						gotRed = true;
						fSong.zero(iz);
					}
				} else if (!isZeroed && !isSpacePressed) {
					if (clearAtKnob && !inInstPane) {
						fSong.setToReqSuc(iz);
					} else {
						fSong.incrSuccesses(iz,
								inInstPane || wasInYesPane == 2);
					}
				} else {
					fSong.zero(iz);
					gotRed = true;
					isZeroed = false;
				}
				// Credit for a pane just left applies to one second only.
				wasInYesPane = 0;
			}
			calcRemain();
		}
		// The slider is capped at maxTime; the stop handling in processValues passes maxTime + 1
		// to count the last second.
		timeSlider.setValue((newTime > maxTime) ? maxTime : newTime);

		lastTime = newTime;
		secTime = fSong.getLength();
		// With Stop after the song, once everything from here to the end is instrumental,
		// lyrics-only mode is switched on and the log is reloaded.
		if (!isLyricsOnly && afterSongOpt == 'S') {
			for (iz=newTime; iz < secTime && fSong.isInst(iz); iz++);
			if (iz >= secTime) setLyricsOnly(true);
			if (iz >= secTime && logWin != null) {
				logWin.loadLog(fSong);
			}
		}
		// Automatic skips happen only while really playing in skip mode, and never in the internal
		// recursive call.
		if (internal || !isSkipMode || fSong == null ||
			isPaused || playState < 2) return;
		// A bad second ahead of newTime, left over from seeking back, is forgotten.
		if (lastBadSec > newTime) {
			lastBadSec = -1;
		}
		if (lastBadSec >= 0 && newTime - lastBadSec < postSize) {
			return;
		}
		if (newTime >= secTime) return;
		// if next skipSize+leadSize good, check rest of song for good
		for (iz=newTime; iz < secTime && iz < newTime+skipSize+leadSize; iz++) {
			if (!fSong.isGreen(iz)) return;
		}
		System.out.println("setNewTime: skip good section...");
		for ( ; iz < secTime && fSong.isGreen(iz); iz++);
		if (iz < secTime) iz -= leadSize;
		System.out.println("setNewTime: move ahead to " + iz);
		// The internal call moves the slider and lastTime to the target first, so the jump is not
		// counted as played seconds.
		setNewTime(iz, true);
		sendCmd("seek&val=" + iz);
	}

	// Stop current track and spawn new VLC process
	void stopAndSpawnNew() {
		// Finds the track the player marks as current in its playlist page and destroys our player
		// process. It then starts the player program on that file alone, a process this code keeps
		// no handle to, and clears isRunning so MonitorStatus launches a fresh server.
		int iz2;
		String curPath = null;
		try {
			// Read the result from the VLC web server
			URL url = new URL("http://localhost:8080/requests/playlist.xml");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			while ((line = in.readLine()) != null) {
				int ix = line.indexOf("current=\"current\"");
				if (ix < 0) continue;
				ix = line.lastIndexOf("uri=\"");
				if (ix < 0) continue;
				ix += 5;
				iz2 = line.indexOf("\"", ix);
				if (iz2 < 0) continue;
				curPath = line.substring(ix, iz2);
				curPath = hex2asc(curPath);
				// Stop this track and spawn new process for current song on external player
				if (vlcProc != null) {
					vlcProc.destroy();
					vlcProc = null;
					// Play stays disabled until runVLC brings a new server up.
					stateButton.setEnabled(false);
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {}
				}

				Process p = Runtime.getRuntime().exec(new String[] { PlayDialog.getExe(playerCmd), curPath }, null, null);
				StreamGobbler gob1 = new StreamGobbler(p.getInputStream(), "OUT");
				StreamGobbler gob2 = new StreamGobbler(p.getErrorStream(), "ERR");
				gob1.start();
				gob2.start();
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e) {}
				isRunning = false;
				break;
			}
			in.close();
		} catch(IOException e) {
			System.err.println("stopAndSpawnNew: " + e);
		}
	}

	void parseXML(String str, Hashtable<String, String> h) {
		// Collects <name>text</name> pairs from one line into h, keyed by everything between '<'
		// and '>', attributes included: <info name='title'>Song</info> stores Song under info
		// name='title'. Empty elements, and tags with no closing tag later on the line, are
		// skipped.
		int ix = 0, iz = 0;
		for (;;) {
			ix = str.indexOf("<", ix);	// start of <name>
			if (ix < 0) return;
			iz = str.indexOf(">", ix);		// end of <name>
			if (iz < ix+2) return;
			final String name = str.substring(ix+1, iz);
			ix = iz;
			iz = str.indexOf("</", ix);	// start of </name>
			if (iz < ix) return;
			if (iz >= ix+2) {
				h.put(name, str.substring(ix+1, iz));
			}
			ix = str.indexOf(">", iz+1);
			if (ix < 0) return;		// done
		}
	}
	// Read status from VLC server and interpret the resulting XML string
	synchronized Hashtable<String, String> sendCmd(String cmd) {
		// Requests the status page, adding ?command= when cmd is given, so every command also
		// returns fresh status for processValues. Synchronized on the frame, so requests from the
		// event thread, MonitorStatus and PlayThread go one at a time. Returns null when the
		// player isn't running or the page can't be opened, and a partly filled table if reading
		// fails midway. cmd is sent unencoded, as ready query text such as volume&val=200.
		if (!isRunning) return null;
		if (cmd != null) System.out.println("sendCmd: " + cmd);
		Hashtable<String, String> ht = null;
		try {
			// Read the result from the VLC web server
			String fullUrl = "http://localhost:8080/requests/status.xml" +
				 ((cmd != null) ? "?command=" + cmd : "");
			URL url = new URL(fullUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			ht = new Hashtable<String, String>();
			while ((line = in.readLine()) != null) {
				parseXML(line, ht);
			}
			if (!ignoreChanges) processValues(ht);
			in.close();
		} catch(IOException e) {
			System.err.println("sendCmd: " + e);
		}
		return ht;
	}

	void storeTitle(String title) {
		// The label changes only when the playing song is also the one selected.
		if (songPlaying == null || title == null) return;
		if (title.equals(songPlaying.title)) return;
		System.out.println("storeTitle: title=" + title);
		songPlaying.title = title;
		if (songPlaying == fSong) titleLabel.setText(songPlaying.getTitle());
	}

	boolean equalsWithHex(String str1, String str2) {
		// Compares after decoding both. A null curFilename passes through hex2asc unchanged, so
		// equals reports false.
		return hex2asc(str1).equals(hex2asc(str2));
	}

	// Process playback state info from VLC server side
	void processValues(Hashtable<String, String> ht)
	{
		// Applies one status reply: volume, any pending title, detection of a track change, and
		// play state. Unless a play is still starting, it then applies title, artist, time and
		// length to songPlaying. The time reaches setNewTime only when the playing song is also
		// the selected one.
		String val, title, artist, filename;
		int newTime, iz;

		val = ht.get("volume");
		if (val != null) {
			try {
				setVolume(Integer.parseInt(val));
			} catch (NumberFormatException ee) {}
		}

		// A title is stored once, from the poll after our own track change found none.
		if (storeTitleFlag) {
			storeTitle(ht.get("info name='title'"));
			storeTitleFlag = false;
		}

		filename = ht.get("info name='filename'");
		// A filename different from the one last seen means the player switched tracks. It was
		// ours if a play was in progress or the name matches the file we sent; otherwise it came
		// from outside.
		if (filename != null && !equalsWithHex(filename, curFilename)) {
			System.out.println("FILENAME CHANGED: val=" + filename + " curFilename=" + curFilename);
			System.out.println("  isPlayInProgress=" + isPlayInProgress);
			if (songPlaying != null) System.out.println("  title=" + songPlaying.title);
			if (isPlayInProgress ||
				(songPlaying != null && equalsWithHex(filename, songPlaying.getName()))) {
				// Track change caused by our own play command
				curFilename = filename;
				if (songPlaying.title == null && ht.get("info name='title'") == null)
					storeTitleFlag = true;
				isPlayInProgress = false;
			} else {
				// An outside change suspends monitoring through isExtChange and stops counting.
				isExtChange = true;
				System.out.println("STOP! current track changed externally!  STOP!");
				setPlayState(false, false);
				wasInYesPane = 0;
				if (extLaunch) {
					stopAndSpawnNew();
				}
				return;
			}
		}

		val = ht.get("state");
		if (val != null) {
			if (val.equals("playing")) {
				playState = 2;
			} else if (val.equals("paused")) {
				playState = 1;
			} else if (val.equals("stopped")) {
				// A stop within 3 seconds of the end counts the final seconds by passing maxTime +
				// 1. lastTime is then reset to 0 when the previous state was playing or paused.
				if (isPlaying && !isPaused && (maxTime-lastTime <= 3)) {
					setNewTime(maxTime + 1, true);	// update good seconds
					if (playState > 0) {	// If new song already playing
						setNewTime(0, true);
					}
				}
				playState = 0;
				curFilename = null;
			}
		}

		// Title, artist, time and length are not applied while a play is still starting.
		if (isPlayInProgress) return;

		title = ht.get("info name='title'");
		if (title != null) storeTitle(title);

		artist = ht.get("info name='artist'");
		if (artist != null && songPlaying != null &&
			!artist.equals(songPlaying.artist)) {
			System.out.println("processValues: artist=" + artist);
			songPlaying.artist = artist;
			if (songPlaying == fSong) artistLabel.setText(songPlaying.getArtist());
		}

		newTime = lastTime;
		val = ht.get("time");

		if (val != null) {
			try {
				newTime = Integer.parseInt(val);
				if (songPlaying == fSong && newTime >= 0 && playState > 0) {
					setNewTime(newTime);
				}
			} catch (NumberFormatException ee) {}
		}

		val = ht.get("length");

		if (val != null) {
			try {
				iz = Integer.parseInt(val);
				if (songPlaying != null && iz > 0) {
					// The slider length follows the player when the song had no original length,
					// none is shown yet, or fewer than 10 seconds remain. The song's stored length
					// is updated unless it is already known and the time is under 10 seconds.
					if (songPlaying == fSong && (fSong.origLength == 0 ||
												 maxTime==0 ||
												 (maxTime - newTime) < 10)) {
						setMaxTime(iz);
					}
					if (songPlaying.getLength() == 0 || newTime >= 10)
						songPlaying.setLength(iz);
				}
			} catch (NumberFormatException ee) {}
		}
	}

	// Get the next file in the playlist (after current or before)
	boolean getNextSong() {
		return getNextSong(false);
	}
	/**
	 * Steps fNum by one with wrap-around. In skip mode it keeps stepping past songs with nothing
	 * left to do until it finds one or returns to the start. Returns false when no other song was
	 * reached; an empty playlist also clears the selection and play state. With 5 songs and fNum
	 * 4, a forward step gives 0.
	 */
	boolean getNextSong(boolean doPrev) {
		int startNum;

		if (songs == null || songs.size() == 0) {
			clearSongFile();
			setPlayState(false, false);
			return false;
		}
		synchronized (songs) {
			startNum = fNum;
			for (int size = songs.size(); ; ) {
				if (doPrev) fNum--; else fNum++;
				if (fNum < 0) fNum = size-1;
				else if (fNum >= size) fNum = 0;
				if (!isSkipMode || fNum == startNum) break;
				if (songs.elementAt(fNum).secsToDo != 0) break;
			}
			if (fNum != startNum) setSongFile(fNum);
			// If the selected song has nothing left, skip mode is turned off through the check box
			// handler.
			if (isSkipMode && fSong.secsToDo == 0) {
				// We'll turn skip off for completely finished song
				skipBox.setSelected(false);
				gotAction(skipBox);
			}
			if (fNum == startNum) return false;
		}
		return (fSong != null);
	}

	void goToSong(int ix) {
		// Selects song ix and restarts play with it if playing; an index out of range, or the
		// current one, changes nothing.
		if (songs == null) return;
		if (ix < 0 || ix >= songs.size()) return;
		if (ix == fNum) return;
		synchronized (songs) {
			fNum = ix;
			setSongFile(fNum);
		}
		if (isPlaying) playSong();
	}

	void findTime(int findTime) {
		// Moves to the nearest song around the current one whose secsToDo lies on the far side of
		// findTime. If findTime exceeds the current song's value it searches backward, with wrap,
		// for one at least findTime; otherwise forward for one at most findTime. When the search
		// ends on the current song nothing changes.
		if (songs == null) return;
		int ix, iz;
		boolean down = (fSong != null && findTime > fSong.secsToDo);
		synchronized (songs) {
			for (ix=0; ix < songs.size(); ix++) {
				if (down) {
					iz = fNum - ix - 1;
					if (iz < 0) iz += songs.size();
					if (songs.elementAt(iz).secsToDo < findTime) continue;
				} else {
					iz = ix + fNum + 1;
					if (iz >= songs.size()) iz -= songs.size();
					if (songs.elementAt(iz).secsToDo > findTime) continue;
				}
				if (iz != fNum) {
					stopSong();
					fNum = iz;
					setSongFile(fNum);
				}
				break;
			}
		}
	}

	void findText(String findText) {
		// Case-insensitive search of title, artist and file name, starting after the current song
		// and wrapping around; the current song is checked last, and matching it changes nothing.
		if (songs == null) return;
		synchronized (songs) {
			findText = findText.toLowerCase();
			System.out.println("findText: fNum=" + fNum + ", looking for " + findText);
			for (int ix=0; ix < songs.size(); ix++) {
				int iz = ix + fNum + 1;
				if (iz >= songs.size()) iz -= songs.size();
				final SongFile file = songs.elementAt(iz);
				if (file.getTitle().toLowerCase().contains(findText) ||
					file.getArtist().toLowerCase().contains(findText) ||
					file.getName().toLowerCase().contains(findText)) {
					if (iz != fNum) {
						stopSong();
						fNum = iz;
						setSongFile(fNum);
					}
					break;
				}
			}
		}
	}

	// Collapse runs of spaces into one
	String removeSpaces(String str) {
		// Runs of spaces become one: "a   b" gives "a b".
		int ix;
		char prev = 0, ch;
		String str2 = "";
		for (ix=0; ix < str.length(); ix++) {
			ch = str.charAt(ix);
			if (ch != ' ' || prev != ' ')
				str2 += ch;
			prev = ch;
		}
		return str2;
	}

	// Start VLC media server
	// First read the VLC version from NEWS.txt
	void runVLC() {
		// Reads the version from the first "Changes between" line of NEWS.txt next to the player
		// program: the fifth word, cut at any colon, becomes major*10000 + minor*100 + patch. Then
		// it launches the player with its HTTP interface. Startup counts as done only when the
		// error stream shows the listening line within 40 × 250 ms = 10 seconds.
		String line, str[];
		int ix;
		File testFile;
		String cmdLine;

		try {
			// A quoted command splits into an empty piece, the path and the rest, so the path is
			// the second piece; an unquoted command is used whole.
			str = playerCmd.split("\"");
			testFile = new File((str.length > 1) ? str[1] : str[0]);
			testFile = new File(testFile.getParent() + File.separator + "NEWS.txt");
			BufferedReader inFile = new BufferedReader(new FileReader(testFile));
			while ((line = inFile.readLine()) != null) {
				System.out.println("runVLC: line=" + line);
				str = line.split(" ");
				if (str.length < 5 ||
					!str[0].equals("Changes") || !str[1].equals("between")) {
					continue;
				}
				if ((ix = str[4].indexOf(':')) > 0) {
					str[4] = str[4].substring(0, ix);
				}
				System.out.println("runVLC: version=" + str[4]);
				String[] str2 = str[4].split("\\.");
				if (str2.length >= 3) {
					version = 10000*Integer.parseInt(str2[0]) +
											 100*Integer.parseInt(str2[1]) +
											 Integer.parseInt(str2[2]);
					System.out.println("runVLC: version=" + version);
				}
				break;
			}
			inFile.close();
		} catch (Exception e) {
			// Without a readable NEWS.txt the server still starts, with the version known so far.
			System.err.println("Read file failed: " + e);
		}

		// Start server process
		if (passwd == null) {
			// An 8-character password, made once per run.
			passwd = UUID.randomUUID().toString().substring(0, 8);
		}
		if (version > 20001) {
			cmdLine = playerCmd +
					" --no-loop --no-repeat --no-random " + "-I http --http-password " +
					passwd + " " + playerOpt;
		} else {
		 	cmdLine = playerCmd +
					" --no-loop --no-repeat --no-random " + "-I http " + playerOpt;
		}
		// The password is masked in the logged command line.
		System.out.println("runVLC: cmd=" + cmdLine.replace(passwd, "********"));

		if (version > 20001) {
			// Every later request, from sendCmd, setPlaylist and stopAndSpawnNew, gets the
			// password this way with an empty user name.
			Authenticator.setDefault(new Authenticator() {
			  protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("", passwd.toCharArray());
		   	  }
			});
		}
		try {
			vlcProc = Runtime.getRuntime().exec(cmdLine, null, null);
			StreamGobbler gob1 = new StreamGobbler(vlcProc.getInputStream(), "OUT");
			StreamGobbler gob2 = new StreamGobbler(vlcProc.getErrorStream(), "ERR");
			gob1.start();
			gob2.start();
			for (ix=0; ix < 40 && !gob2.gotListening && !gob2.done; ix++) {
				Thread.sleep(250);
			}
			// No listening line within the wait, or the stream ended: the process is destroyed and
			// a popup is shown once. Later failures only sleep a second before MonitorStatus tries
			// again.
			if (!gob2.gotListening) {
				vlcProc.destroy();
				vlcProc = null;
				// VLC player not available, show message (once)
				if (!sentStopMsg) {
					ErrorPopup.show(this, "Cannot start VLC Media Server.\n" +
								  "Please stop VLC Media Player if it is running.");
					sentStopMsg = true;
				} else {
					Thread.sleep(1000);
				}
				return;
			}
		} catch (Exception e) {
			System.err.println("Exec failed: " + e);
			stateButton.setEnabled(false);
			return;
		}
		// After a successful start polling resumes, the stored volume is sent, and Play is
		// enabled.
		isExtChange = false;
		isRunning = true;
		slideVolume(null, 0);
		stateButton.setEnabled(true);
		sentStopMsg = false;
	}

	// Stop the current song, set to play state stopped
	void stopSong()
	{
		// Sends stop only when the player last reported playing or paused, then forgets the
		// playing song and the filename last seen.
		waitForPlayInProgress();
		if (playState > 0) {
			sendCmd("pl_stop");
		}
		songPlaying = null;
		if (curFilename != null) System.out.println("ZZZ: stopSong, null curFilename");
		curFilename = null;
		setPlayState(false, false);	// Player is always stopped here
	}

	void skipBeginning() {
		// Finds the first non-green second from the slider time and seeks leadSize before it.
		// Nothing happens when that point is within the first leadSize seconds or the whole rest
		// is green. With leadSize 15 and the first non-green second at 60, it seeks to 45.
		int newTime;
		for (newTime=timeSlider.getValue(); newTime < fSong.getLength() &&
			 fSong.isGreen(newTime); newTime++);
		System.out.println("skipBeginning: skip good section of beginning...");
		if (newTime < leadSize || newTime >= fSong.getLength()) return;
		newTime -= leadSize;
		System.out.println("skipBeginning: move ahead to " + newTime);
		sendCmd("seek&val=" + newTime);
		lastTime = newTime;
	}

	// Hand the current song to the play thread
	boolean playSong()
	{
		// Only hands the song to PlayThread and returns at once; sendPlay sends the command on
		// that thread. false when no song is selected or the player isn't running.
		if (fSong == null || !isRunning) return false;
		fSong.checkChangeReset();
		fSong.playKIntro();
		System.out.println("playSong: " + fSong.getName());

		playThread.setSong(fSong);

		return true;
	}

	/**
	 * Keeps only the latest song handed in: setSong overwrites a song not yet taken, and run takes
	 * one only when no play is in progress. Clearing isPlayInProgress is left to processValues,
	 * sendPlay and setPlayState.
	 */
	class PlayThread extends Thread  {
		/**
		 * Pending song, guarded by this thread object's lock.
		 */
		SongFile song = null;

		public void setSong(SongFile song) {
			synchronized(this) {
				System.out.println("PlayThread.setSong: " + song.getName());
				this.song = song;
			}
		}

		public void run() {
			while (true) {
				SongFile songLoc = null;	// local variable
				synchronized(this) {
					// A new song waits while the previous play is still unconfirmed; during that
					// wait the poll below uses 10 ms.
					if (song != null && !isPlayInProgress) {
						isPlayInProgress = true;
						songLoc = song;
						System.out.println("PlayThread.run: set isPlayInProgress, play " + songLoc.getName());
						song = null;	// wait for next song
					}
				}
				if (songLoc == null) {
					try {
						sleep((song == null) ? 100 : 10);	// faster poll when song set
					} catch(InterruptedException e) {}
					continue;
				}
				// Bracketing sendPlay lets waitForPlayInProgress hold off pause, resume and stop
				// until the seek is done.
				sendPlayInProgress = true;
				sendPlay(songLoc);
				sendPlayInProgress = false;
			}
		}
	}

	boolean sendPlay(SongFile songLoc) {
		// Start the selected song, pausing first if isPaused is set
		sliderVal = timeSlider.getValue();
		// A slider at 0 means start from the top, so no seek is sent.
		if (sliderVal == 0) sliderVal = -1;
		SongFile backup = songPlaying;
		storeTitleFlag = false;
		songPlaying = songLoc;
		if (sendCmd(songLoc.getPlayCmd()) == null) {
			songPlaying = backup;
			isPlayInProgress = false;
			return false;
		}
		setPlayState(true, isPaused);
		isExtChange = false;
		lastTime = 0;
		// Pause if isPaused set
		if (isPaused) {
			try {
				Thread.sleep(50);
			} catch(InterruptedException e) {}
			if (!inYesNoPane) {
				sendCmd("pl_forcepause");
			} else {
				setPlayState(true, false);
			}
		}
		// Seek to where the user put the slider before starting, once the player has opened it.
		if (sliderVal >= 0) songLoc.waitForLength();
		seekTime();		// seek to the slider position
		if (isSkipMode && !isPaused) skipBeginning();
		return true;
	}

	// Skip back or forward to the next section of the highest color in the song
	void skipToSection(boolean back) {
		// Forward: from just past the lead point, skip seconds below maxColor, then seconds at or
		// above it, and land leadSize before the first lower second after that run. Back scans the
		// other way. With the slider at 100, leadSize 15, 116-139 below and 140-199 at maxColor,
		// and 200 below, forward lands on 185.
		int ix, iz;
		int maxColor = 0;
		if (fSong == null) return;
		// Find the highest color in the song, ignoring dark green, and stop early at green. The later
		// scans look for sections of this color.
		for (ix=0 ; ix <= fSong.getLength(); ix++) {
			if (maxColor == SongFile.COLOR_GREEN) break;
			iz = fSong.getColor(ix);
			if (iz > maxColor && iz != SongFile.COLOR_DARKGRN) maxColor = iz;
		}
		int newTime = timeSlider.getValue() + leadSize;
		if (newTime >= maxTime) newTime = maxTime;
		if (back) {
			for (ix=newTime; ix > 0 && fSong.getColor(ix) >= maxColor; ix--);
			for ( ; ix > 0 && fSong.getColor(ix) < maxColor; ix--);
		} else {
			for (ix=newTime+1; ix < maxTime && fSong.getColor(ix) < maxColor; ix++);
			for ( ; ix < maxTime && fSong.getColor(ix) >= maxColor; ix++);
		}
		newTime = ix;
		if (newTime < maxTime-1) newTime -= leadSize;
		if (newTime < 0) newTime = 0;
		else if (newTime >= maxTime) newTime = maxTime;
		System.out.println("skipToSection: val=" + newTime);
		timeSlider.setValue(newTime);
		if (isPlaying) {
			sendCmd("seek&val=" + newTime);
		} else {
			// When stopped, the target is also kept in sliderVal.
			sliderVal = newTime;
		}
		if (isShowingLyrics) scrollRelative(newTime);
	}

	// Set the title, artist, song number, and time left labels
	void setLabels() {
		// numLabel counts only up to the last song with time left, so finished songs at the end
		// are left out. With 10 songs whose last 3 are done, the fifth shows 5 of 7, and its
		// tooltip shows the full total.
		int songSize;
		if (songs == null || songs.size() == 0 || fSong == null) {
			titleLabel.setText("");
			artistLabel.setText("");
			numLabel.setText("");
			timeSlider.setValue(0);
			setMaxTime(0);
			clearRemain();
			return;
		}
		titleLabel.setText(fSong.getTitle());
		artistLabel.setText(fSong.getArtist());
		setMaxTime(fSong.length);
		synchronized (songs) {
			// calculate songSize (all songs with remain)
			songSize = songs.size();
			for (int ix=songs.size()-1; ix >= 0; ix--) {
				if (songs.elementAt(ix).secsToDo > 0) break;
				songSize--;
			}
		}
		if (fNum < songSize) {
			numLabel.setText((fNum+1) + " of " + songSize);
			numLabel.setToolTipText("Total: " + (fNum+1) + " of " + songs.size());
		} else {
			numLabel.setText((fNum+1) + " of " + songs.size());
			numLabel.setToolTipText(null);
		}
		refreshTimeSlider();
	}

	void clearRemain() {
		posLabel.setText("");
		leftLabel.setText("");
		leftLabel.setToolTipText(null);
	}

	String pctText(int numer, int denom) {
		// Rounded percent, capped at 100: 133 of 400 gives (13300 + 200)/400 = 33%.
		if (numer >= denom) return "100%";
		if (denom == 0) return "";
		return ((numer*100 + denom/2) / denom) + "%";
	}

	String formatStats(int startTime, int endTime) {
		return "Start of session: " + secToTime(startTime) +
				", Total: " + secToTime(endTime);
	}

	void calcRemain()
	{
		if (songs == null) return;
		int total, posTime;
		total = 1;

		synchronized (songs) {
			for (SongFile song : songs) {
				if (song.secsToDo > fSong.secsToDo) {
					++total;
				}
			}
		}
		if (fSong == null || fSong.getLength() == 0) {
			leftLabel.setText("");
		} else if (fSong.secsToDo == 0) {
			posLabel.setText("DONE");
			leftLabel.setText("DONE");
		} else {
			posLabel.setText("" + total);
			leftLabel.setText(secToTime(fSong.secsToDo));
		}

		if (!isRemainSet && fSong != null) {
			isRemainSet = true;
			// The tooltip's total is the seconds needed from nothing: length 179 with reqSuc 3
			// gives 180*3 = 540, shown as 9:00.
			posTime = (fSong.getLength()+1)*reqSuc;
			// tooltip format: Start of session: 30:00, Total: 5:00
			leftLabel.setToolTipText(formatStats(fSong.secsToDo, posTime));
		}
	}

	// Called from Menu exit item
	void exitApplication() {
		// Destroys the player process and saves the song's progress, the config and the playlist
		// in its current sorted order before the JVM exits.
		if (vlcProc != null) vlcProc.destroy();
		if (fSong != null) fSong.writeGoodSecs();
		writeConfigFile();
		if (plName != null) writeSongs(plName);
		System.exit(0);
	}

	// Inner class for gobbling up input and error streams from VLC server
	class StreamGobbler extends Thread
	{
		/**
		 * Drains one output stream of a player process line by line, which keeps the process from
		 * blocking on a full pipe. gotListening is raised when a line shows the HTTP interface has
		 * started, and done is set when the stream ends.
		 */
		InputStream is;
		String tag;
		boolean gotListening = false;
		boolean done = false;

		StreamGobbler(InputStream is, String tag) {
			this.is = is;
			this.tag = tag;
		}

		public void run() {
			try	{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (!line.contains("listening to * port 8080") &&
						!line.contains("Lua HTTP interface")) {
						continue;
					}
					gotListening = true;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			done = true;
		}
	}
}
