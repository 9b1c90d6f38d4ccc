/*
 * Tracks, for one song file, how many times each second of the song has been sung successfully,
 * and keeps those counts in a per-song "gsx" data file together with a start total, a volume
 * offset, a karaoke intro range and an activity log. The constructor takes title, artist and
 * length from ID3 or MP4 tags, falling back on the file name, and then readGoodSecs loads the
 * counts. Single-second edits go through setGS, which keeps secsToDo, max/min and the change
 * markers current; bulk edits write the array directly and recompute, and many edits push an undo
 * snapshot first. writeGoodSecs saves only when something differs from what was loaded.
 * readLength, playKIntro and the lyrics methods reach the media player through the shared SongTch
 * window, or reach the web.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class SongFile {

	/**
	 * Formats the time stamp at the start of each activity log line built by getLogLine.
	 */
	static SimpleDateFormat tfmt = new SimpleDateFormat("yyyy/MM/dd h:mm aa");

	/**
	 * Line prefixes that readGoodSecs recognises and writeGoodSecs writes; the reader checks for
	 * them before length and data lines, so they are accepted anywhere in the file.
	 */
	static final String KINTROTAG = "KARAOKE INTRO FILE=";
	static final String KINLENTAG = "KARAOKE INTRO LEN=";
	static final String VOLINCTAG = "VOLUME INCR=";
	static final String STARTTAG = "START LEFT=";
	static final String LENGTHTAG = "LENGTH=";
	/**
	 * Every line after this one in the data file is an activity log entry.
	 */
	static final String ACTLOGTAG = "ACTIVITY LOG";

	/**
	 * Only INST_SECS, set directly, goes above this value; incrGS stops here and readGoodSecs
	 * clamps larger stored numbers down to it.
	 */
	static final char MAX_SECS = 9;	// max number recorded
	static final char INST_SECS = 10;	// number counted as instant success

	/**
	 * Static, so it applies to every SongFile; a song's secsToDo reflects a new value only after
	 * its next calcSecsToDo.
	 */
	static int reqSuc = 3;		// number of successes required
	static public void setReqSuc(int n) { reqSuc = n; }

	/**
	 * Shared window that supplies the player connection, the storage options, the undo and redo
	 * menu items and the stats window.
	 */
	SongTch stwin = SongTch.stwin;

	/**
	 * Song path without its extension; getDataFile appends a data extension to it when data files
	 * sit beside the song.
	 */
	private String path;
	File file;
	/**
	 * Optional intro recording played by playKIntro, with kFileStart and kFileStop giving the
	 * seconds of it to play; all three come from the KARAOKE INTRO lines.
	 */
	File kFile = null;
	int kFileStop = 0;
	int kFileStart = 0;

	/**
	 * One entry per second from index 0 to length inclusive, with possibly more entries kept past
	 * length after a shrink. The low six bits hold the count and GSFLAG marks a second set in this
	 * session; null until a length is known.
	 */
	private char goodSecs[] = null;	
	/**
	 * Successes still missing: over seconds 0..length, reqSuc minus the count wherever the count
	 * is below reqSuc. With reqSuc 3 and counts 0, 1, 3, 10 this is 3+2 = 5.
	 */
	int secsToDo = 0;
	int length = 0;
	/**
	 * Values as loaded; writeGoodSecs compares the current ones against them to decide whether a
	 * write is needed.
	 */
	int origLength = 0;
	int origGSLength = 0;
	int origLogLen = 0;
	int max = 0;
	int min = INST_SECS - 1;
	/**
	 * secsToDo at the last load or write, used as the Start figure of the next log line.
	 */
	int songStartSecs = 0;
	int songLyricSecs = 0;
	int volIncr = 0;
	int origVolIncr = 0;
	/**
	 * Written as START LEFT; -1 means not yet settled by readGoodSecs or setLength.
	 */
	int startToDo = -1;
	int origStartToDo = -1;

	/**
	 * title and artist come from tags or from the player; titleFile and artistFile are parsed from
	 * the file name and are used only when the tag values are null.
	 */
	String title = null;
	String artist = null;
	String titleFile = null;
	String artistFile = null;

	Vector<String> actLog = new Vector<String>();
	/**
	 * fileChanged marks any edit. chgDate is the time of the latest edit that moved a second
	 * across the reqSuc line, and it makes the next write add a log line. lastDate holds the
	 * chgDate of the last such write, for checkChangeReset.
	 */
	boolean fileChanged = false;
	Date chgDate = null;
	Date lastDate = null;

	/**
	 * Last second raised while below reqSuc; -999 ensures no real second can count as the one
	 * right after it.
	 */
	int lastNewSuccess = -999;
	/**
	 * Snapshots hold masked counts for seconds 0..length, so restoring one drops every GSFLAG
	 * mark.
	 */
	Stack<char[]> undoStack = new Stack<char[]>();
	Stack<char[]> redoStack = new Stack<char[]>();

	/**
	 * Values returned by getColor, in order of increasing count.
	 */
	public static final int COLOR_RED = 0;
	public static final int COLOR_ORANGE = 1;
	public static final int COLOR_YELLOW = 2;
	public static final int COLOR_GREEN = 3;
	public static final int COLOR_DARKGRN = 4;

	public SongFile(File f) { this(f,0); }

	/**
	 * A positive len wins; otherwise TLEN is taken as milliseconds and rounded, e.g. 215400 gives
	 * (215400+500)/1000 = 215 s. path must be set before readGoodSecs because getDataFile reads
	 * it, and a null from readInfo leaves only the file-name title.
	 */
	public SongFile(File f, int len)
	{
		file = f;
		if(len > 0) setLength(len);
		Hashtable<String, String> info = readInfo(f);
		if(info != null)
		{
			title = stwin.asc2dec(info.get("TT2"));
System.out.println("SongFile: TT2 title = " + title);

			artist = info.get("TP1");
			String tlen = info.get("TLEN");
			if(len == 0 && tlen != null) {
				try {
int secs = (Integer.parseInt(tlen)+500)/1000;
System.out.println("SongFile: setLength " + secs + " from TLEN");
					setLength(secs); // convert ms to sec and round
				} catch(NumberFormatException e) { }
			}
		}
		getTitleFromFileName();
		path = f.getPath();
		int i = path.lastIndexOf('.');
		if(i > 0) path = path.substring(0,i);
		readGoodSecs();
	}

	/**
	 * Splits an optional leading number part and an artist from the name. For "03 - Artist -
	 * Song", j skips past the first separator to 5, k is 11, and the result is artistFile "Artist"
	 * and titleFile "Song".
	 */
	void getTitleFromFileName()
	{
		String basename = file.getName();
		int i = basename.lastIndexOf('.');
		if(i > 0) basename = basename.substring(0,i);
		int j = 0;
		if(Character.isDigit(basename.charAt(0))) {
			j = basename.indexOf(" - ");
			// With no separator after the leading digits, or one with nothing after it, the search
			// restarts from 0, so "1999" becomes the whole title.
			if(j < 0 || j >= basename.length() - 2) {
				j = 0;
			} else {
				j += 3;
			}
		}
		int k = basename.indexOf(" - ",j);
		if(k < 0 || k >= basename.length() - 2) {
System.out.println("getTitleFromFile: (no artist) title = "
    + basename.substring(j));
			titleFile = basename.substring(j);
		} else {
			artistFile = basename.substring(j,k);
System.out.println("getTitleFromFile: (artist) title = "
    + basename.substring(k+3));
			titleFile = basename.substring(k+3);
		}
	}

	/**
	 * Ranks the song for sorting: 4 when nothing is left, 3 when not started or max is 0, 2 when
	 * started but secsToDo still equals the start total, and 1 when started with progress made.
	 */
	int getCmpNum()
	{
		if(secsToDo == 0) return 4;
		if(max != 0 && isStarted()) {
			if(secsToDo == origStartToDo) return 2;
			return 1;
		}
		return 3;
	}

	/**
	 * Returns the data file with the given extension, either in the store directory (by default a
	 * SongTchFiles folder in the user's home) or beside the song. storeOpt picks which one is
	 * primary, and a file found only at the other place is renamed into the primary place first.
	 */
	File getDataFile(String ext)
	{
		String base;
		String stdFile;

		if(stwin.storeDir != null) base = stwin.storeDir.getPath();
		else {
			base = System.getProperties().getProperty("user.home")
				+ File.separator + "SongTchFiles";
			File f = new File(base);
			if(!f.exists()) {
				if(f.mkdir()) stwin.storeDir = f;
			}
		}
		stdFile = base + File.separator + file.getName();
		int i = stdFile.lastIndexOf('.');
		if(i > 0) stdFile = stdFile.substring(0,i);

		String fName1 = stwin.storeOpt ? stdFile : path;
		String fName2 = stwin.storeOpt ? path : stdFile;
		File f1 = new File(fName1 + "." + ext);
		if(!f1.exists()) {	// move file to new location if needed
			File f2 = new File(fName2 + "." + ext);
			if(f2.exists()) {
				f2.renameTo(f1);
			}
		}

		return f1;
	}
	
	// only counts length
	public void calcSecsToDo()
	{
		// Only entries up to length are counted; entries past length are kept but add nothing.
		if(goodSecs == null) {
			secsToDo = 0;
			return;
		}
		secsToDo = 0;
		int i;
		for(i = 0; i <= length; i++) {
			if(getGS(i) < reqSuc) secsToDo += reqSuc - getGS(i);
		}
		fireSecsChange();
	}

	void fireSecsChange()
	{
		// Returns quietly when no stats window exists yet.
		if(stwin == null || stwin.statWin == null) return;
		stwin.statWin.updateStats();
	}

	public SongFile(String fn) { this(new File(fn)); }
	/**
	 * Keeps the part after the last " - " and before a later '['. "Artist - Song [Live]" gives i =
	 * 9 and j = 14, so "Song " is passed to hex2asc.
	 */
	public String getTitle() {
		if(title == null) return (titleFile != null) ? titleFile : "";
		int i = title.lastIndexOf(" - ");
		if(i < 0) i = 0;
		else i += 3;
		int j = title.lastIndexOf('[');
		if(j < i) j = title.length();
		return stwin.hex2asc(title.substring(i,j));
	}
	public String getArtist() {
		if(artist == null) {
			return (artistFile != null) ? artistFile : "";
		} else {
			return stwin.hex2asc(artist);
		}
	}
	public String getName() { return file.getName(); }
	public String getPath() { return file.getPath(); }
	public File getFile() { return file; }
	public int getLength() { return length; }
	/**
	 * When the array already has n+1 entries or more, only length moves, so a shrink followed by a
	 * regrow keeps the old counts. Otherwise a new array of n+1 entries is filled from the old
	 * one, and new entries are padded as chosen below.
	 */
	public void setLength(int n)
	{
		if(goodSecs != null && length == n) return;
System.out.println("SongFile.setLength: " + getName() + " len=" + n);
		if(goodSecs != null) {
System.out.println("SongFile.setLength: " + getName()
    + " length changing from " + length + " to " + n);
			// just update length if total is OK
			if(goodSecs.length >= n+1) {
				length = n;
				calcSecsToDo();
				return;
			}
		}
System.out.println("SongFile.setLength: " + getName() + " store new info");
		// Example: length 180 with 181 entries and n = 182 is a growth of 2, so entries 181 and
		// 182 copy entry 180; n = 200 fills instant when the last old entry was instant, and zero
		// otherwise.
		char secs[] = new char[n + 1];
		boolean unknown = (goodSecs == null);
		// The last stored entry being instant means a larger growth is treated as more instant
		// seconds.
		boolean extendInst = (goodSecs != null && goodSecs.length > 0
			&& getGS(goodSecs.length-1) > MAX_SECS);
		// copy and extend if necessary
		for(int i = 0; i < secs.length; i++) {
			if(goodSecs == null) {
				secs[i] = 0;
			} else if(i < goodSecs.length) {
				secs[i] = goodSecs[i];
			} else if(n - length <= 3) {	// loading is done late!
				secs[i] = secs[i-1];	// just pad with last
			} else if(extendInst) {
				secs[i] = INST_SECS;
			} else {
				secs[i] = 0;
			}
		}
		goodSecs = secs;
		length = n;
		calcSecsToDo();
		// A song with no .gsx gets the start values that readGoodSecs gives it once its length is
		// known
		if(unknown && startToDo < 0) songStartSecs = startToDo = origStartToDo = secsToDo;
	}

	/**
	 * Zeros and instant seconds alone do not count as a start, because instant values exceed
	 * MAX_SECS.
	 */
	public boolean isStarted()
	{
		for(int i = 0; i <= length; i++) {
			char c = getGS(i);
			if(c > 0 && c <= MAX_SECS) return true;
		}
		return false;
	}

	public boolean isGreen(int secs)
	{
		return getGS(secs) >= reqSuc;
	}

	public boolean isInst(int secs)
	{
		return getGS(secs) >= INST_SECS;
	}

	public boolean isColor(int secs, int color)
	{
		return(getColor(secs) == color);
	}

	/**
	 * With reqSuc 3: count 0 is red, 1 orange, 2 yellow, 3 to 9 green, and 10 (instant) dark
	 * green.
	 */
	public int getColor(int secs)
	{
		char s = getGS(secs);
		if(s < 1) return COLOR_RED;
		if(s == 1) return COLOR_ORANGE;
		if(s < reqSuc) return COLOR_YELLOW;
		if(s <= MAX_SECS) return COLOR_GREEN;
		return COLOR_DARKGRN;
	}

	/**
	 * Tests whether the second's count lies in the same color band as n; fill uses this to find
	 * the neighbours it spreads to.
	 */
	public boolean isPosN(int secs, char n)
	{
		char s = getGS(secs);
		if(n < 1) return(s < 1);
		if(n == 1) return(s == 1);
		if(n < reqSuc) return(s > 1 && s < reqSuc);
		if(n <= MAX_SECS) return(s >= reqSuc && s <= MAX_SECS);
		return(s > MAX_SECS);
	}

	/**
	 * Bounds-guarded form of getGS, giving 0 when there is no array or the second lies past its
	 * end.
	 */
	public char getSuccesses(int secs)
	{
		if(goodSecs == null) return 0;
		if(secs >= goodSecs.length) return 0;
		return getGS(secs);
	}

	/**
	 * '@' is the 0x40 bit and '?' is 0x3F, so masking keeps counts up to 63 and drops the flag.
	 */
	private static char GSFLAG = '@';
	private static char GSMASK = '?';
	static final long MIN_CHANGE_MS = 600000;	// 10 min

	private char getGS(int secs)
	{
		return (char)(goodSecs[secs] & GSMASK);
	}

	/**
	 * A second that is flagged or already at MAX_SECS (instant included) is left alone, so each
	 * second rises at most once until checkChangeReset clears the flags.
	 */
	private void incrGS(int secs)
	{
		if(secs >= goodSecs.length) return;
		char s = getGS(secs);
		if(s >= MAX_SECS) return;
		if((goodSecs[secs] & GSFLAG) != 0) return;
		setGS(secs, s + 1);
	}

	private void setGS(int secs, int n)
	{
		setGS(secs, (char)n);
	}

	/**
	 * Stores the count flagged and rescans max/min. secsToDo changes only when a side is below
	 * reqSuc, with both capped at reqSuc: going from old 1 to n 10 caps n to 3, so secsToDo drops
	 * by 2.
	 */
	private void setGS(int secs, char n)
	{
		char old = getGS(secs);
		if(old == n) return;
		if(secs >= goodSecs.length) return;
		goodSecs[secs] = (char)(GSFLAG | n);
		setMaxMin();
		if(n < reqSuc || old < reqSuc) {
			chgDate = new Date();
			if(n > reqSuc) n = (char)reqSuc;
			if(old > reqSuc) old = (char)reqSuc;
			secsToDo += (old - n);
			fireSecsChange();
		}
		fileChanged = true;
	}

	// removes flags on items older than our limit
	// must be called exactly before changes are written
	// keep lastDate and chDate distinct so counts from older files don't
	// get reset, (chgDate prevents writing)
	public void checkChangeReset()
	{
		if(lastDate == null) return;
		// Flags stay until lastDate is MIN_CHANGE_MS old, so passes over a song within that time
		// after a save cannot raise the same second twice.
		if(new Date().getTime() - lastDate.getTime() < MIN_CHANGE_MS) return;
System.out.println("checkChangeReset: removing all GSFLAGs");
		for(int i = 0; i <= length; i++) {
			goodSecs[i] &= GSMASK;
		}
		lastDate = null;
	}

	public boolean hasRed()
	{
		if(goodSecs == null) return false;
		for(int i = 0; i <= length; i++) {
			if(getGS(i) == 0) return true;
		}
		return false;
	}

	void updateUndo()
	{
		// Keeps the menu items enabled exactly when their stack has something to apply.
		stwin.undoItem.setEnabled(!undoStack.empty());
		stwin.redoItem.setEnabled(!redoStack.empty());
	}

	// instant indicates that whole word was successful, match anyway
	public void incrSuccesses(int secs, boolean instant)
	{
		if(goodSecs == null) return;
		if(secs > length) return;
		if(getGS(secs) < reqSuc) {
			// don't save undo for every consecutive second
			if(secs != lastNewSuccess + 1) saveUndo();
			lastNewSuccess = secs;
		} else {
			lastNewSuccess = -999;
		}
		if(instant) {
			setGS(secs, INST_SECS);
		} else {
			incrGS(secs);
		}
	}

	// sets a second to the required success count unless it already has it
        public void setToReqSuc(int secs)
	{
		if(goodSecs == null) return;
		// An instant second is brought down to reqSuc, since only counts between reqSuc and
		// MAX_SECS are skipped.
		if(getGS(secs) >= reqSuc && getGS(secs) <= MAX_SECS) return;
		setGS(secs, reqSuc);
	}

	// sets 1 block or count blocks to 0 (so delay can be fixed)
	public void zeroDelay(int secs, int count)
	{
		if(goodSecs == null) return;
		if(secs > length) return;
		saveUndo();
		if(count <= 0) count = 1;
		boolean allInst = (getGS(secs) > MAX_SECS);
		for(int i = secs; i>secs-count && i>=0 && (allInst||getGS(i)<=MAX_SECS);
				i--)
		{
			setGS(i,0);
		}
	}

	/**
	 * Unlike most edits this takes no undo snapshot.
	 */
	public void zero(int secs)
	{
		if(goodSecs == null) return;
		setGS(secs,0);
	}

	public void undo()
	{
		if(undoStack.empty()) return;
		redoStack.push(copySecs());
		char secs[] = undoStack.pop();
		updateUndo();
		// Undoing every edit returns the song to its unchanged state, so no write or log line
		// follows.
		if(undoStack.empty()) {
			fileChanged = false;
			chgDate = null;
		}
		int i;
		// Copies only as many entries as both the snapshot and the current length allow.
		for(i = 0; i <= length && i < secs.length; i++) goodSecs[i] = secs[i];
		setMaxMin();
		calcSecsToDo();
	}

	public void redo()
	{
		if(redoStack.empty()) return;
		undoStack.push(copySecs());
		// Reapplying an edit counts as a change that needs saving and logging.
		fileChanged = true;
		chgDate = new Date();
		char secs[] = redoStack.pop();
		updateUndo();
		int i;
		for(i = 0; i <= length && i < secs.length; i++) goodSecs[i] = secs[i];
		setMaxMin();
		calcSecsToDo();
	}

	private char[] copySecs()
	{
		char secs[] = new char[length + 1];
		for(int i = 0; i <= length; i++) secs[i] = getGS(i);
		return secs;
	}

	private void saveUndo()
	{
		undoStack.push(copySecs());
		// A new edit discards anything that could have been redone.
		redoStack.clear();
		updateUndo();
	}

	public void clearAll()
	{
		// Skipped when there is nothing to clear, so no empty undo step is made.
		if(goodSecs == null || secsToDo == 0) return;
		saveUndo();
		for(int i = 0; i <= length; i++) {
			if(getGS(i) < reqSuc) {
				// Raised seconds are flagged like setGS values; secsToDo becomes 0 directly
				// instead of being recounted.
				goodSecs[i] = (char)(GSFLAG | reqSuc);
			}
		}
		if(max < reqSuc) max = reqSuc;
		if(min < reqSuc) min = reqSuc;
		secsToDo = 0;
		fireSecsChange();
		fileChanged = true;
	}	

	public void resetRed()
	{
		if(goodSecs == null) return;
		saveUndo();
		int i;
		for(i = 0; i <= length; i++) {
			goodSecs[i] = 0;
		}
		min = max = 0;
		// The whole range becomes red, so each of the length+1 seconds needs reqSuc successes.
		secsToDo = (length + 1) * reqSuc;
		// The full total also becomes the start total, so the next save records the restart.
		startToDo = secsToDo;
		stwin.statWin.resetSOS();
		fireSecsChange();
		fileChanged = true;
	}	

	/**
	 * Makes seconds 0..lastSec (capped at length) instant, unflagged. No snapshot is taken when
	 * all are already instant, and chgDate is set only if some second was below reqSuc, since only
	 * then does secsToDo change.
	 */
	public void instBegin(int lastSec)
	{
		if(goodSecs == null) return;
		boolean need = false;
		for(int i = 0; i <= lastSec && i <= length; i++) {
			if(getGS(i) < INST_SECS) need = true;
		}
		if(!need) return;	// don't do anything if not needed
		saveUndo();
		boolean fix = false;
		for(int i = 0; i <= lastSec && i <= length; i++) {
			if(getGS(i) < reqSuc) fix = true;
			goodSecs[i] = INST_SECS;
		}
		if(fix) chgDate = new Date();
		setMaxMin();
		calcSecsToDo();
		fileChanged = true;
	}	

	/**
	 * Like instBegin, but runs from firstSec through the end of the array, including entries kept
	 * past length.
	 */
	public void instEnd(int firstSec)
	{
		if(goodSecs == null) return;
		boolean need = false;
		for(int i = firstSec; i < goodSecs.length; i++) {
			if(getGS(i) < INST_SECS) need = true;
		}
		if(!need) return;	// don't do anything if not needed
		saveUndo();
		boolean fix = false;
		for(int i = firstSec; i < goodSecs.length; i++) {
			if(getGS(i) < reqSuc) fix = true;
			goodSecs[i] = INST_SECS;
		}
		if(fix) chgDate = new Date();
		setMaxMin();
		calcSecsToDo();
		fileChanged = true;
	}	

	public void resetYellow()
	{
		if(goodSecs == null) return;
System.out.println("resetYellow: length=" + length);
		saveUndo();
		for(int i = 0; i <= length; i++) {
			// Green but not instant seconds drop to one below reqSuc (2 when reqSuc is 3), and the
			// start total is reset to the new secsToDo.
			if(getGS(i) >= reqSuc && getGS(i) <= MAX_SECS) {
				goodSecs[i] = (char)(reqSuc-1);
			}
		}
		setMaxMin();
		stwin.statWin.resetSOS();
		calcSecsToDo();
		startToDo = secsToDo;
		fileChanged = true;
	}	

	/**
	 * Plays the intro file while player changes are ignored, waits for its length so the seek is
	 * not lost, seeks to kFileStart, then stops once the reported time reaches kFileStop.
	 */
	void playKIntro()
	{
		if(kFile == null) return;
		stwin.ignoreChanges = true;
		stwin.sendCmd(getVLCCmd("in_play",kFile));
		waitForLength();
		stwin.sendCmd("seek&val=" + kFileStart);
		// Polls every 250 ms, so a range of 5 to 25 allows 80 polls, about 20 s.
		for(int secs = 0; secs < (kFileStop-kFileStart)*4; secs++) {
			try { Thread.sleep(250); } catch(InterruptedException e) { }
			if(processLength(stwin.sendCmd(null), "time") >= kFileStop) break;
		}
		stwin.sendCmd("pl_stop");
		stwin.ignoreChanges = false;
	}

	// A seek is lost until the player reports the length of the item it was sent (up to 2 seconds)
	void waitForLength()
	{
		for(int i = 0; i < 40 && processLength(stwin.sendCmd(null)) == 0; i++) {
			try { Thread.sleep(50); } catch(InterruptedException e) { }
		}
	}

	void saveLyrics(String s)
	{
		try {
			// Lyrics are written to the song's "lrc" data file; write errors are only printed.
			BufferedWriter wr = new BufferedWriter(new FileWriter(getDataFile("lrc")));
			wr.write(s);
			wr.close();
		} catch(IOException e) {
			System.out.println("saveLyrics: caught " + e);
		}
	}

	/**
	 * Lower-cases, keeps letters and digits, turns '&' into "and" and stops at '(': "Rock & Roll
	 * (Remix)" gives "rockandroll".
	 */
	public String toAllLower(String s)
	{
		StringBuilder sb = new StringBuilder();
		String ss = s.toLowerCase();
		char c;
		for(int i = 0; i < ss.length(); i++) {
			c = ss.charAt(i);
			if(Character.isLetterOrDigit(c)) sb.append(c);
			else if(c == '&') sb.append("and");
			else if(c == '(') break;	// ignore stuff in parens
		}
		return sb.toString();
	}

	// tries the direct azlyrics page first, then searches yahoo for it
	public String readLyricsFromWeb()
	{
		String art = getArtist();
		String tit = getTitle();

		if(art == null || tit == null || art.equals("")
				|| tit.equals("")) return null;
		// A leading "the " is dropped from artists longer than five characters.
		if(art.length() > 5 && art.substring(0,4).toLowerCase().equals("the "))
			art = art.substring(4);
		String s = readLyricsFromWeb("http://www.azlyrics.com/lyrics/"
			+ toAllLower(art) + "/" + toAllLower(tit) + ".html");
		if(s != null) return s;

		// Each run of other characters becomes one '+', and leading ones are removed: "Queen Don't
		// Stop" gives "Queen+Don+t+Stop".
		boolean spc = true;
		StringBuilder sb = new StringBuilder(art + " " + tit);
		for(int i = 0; i < sb.length(); i++) {
			if(Character.isLetterOrDigit(sb.charAt(i))) spc = true;
			else if(i == 0) { sb.delete(0,1); i--; }
			else if(spc) { sb.replace(i,i+1,"+"); spc = false; }
			else { sb.delete(i,i+1); i--; }
		}
		String lyricsUrl = null;
		String str = "http://search.yahoo.com/search?p=azlyrics+" + sb;
System.out.println("readLyricsFromWeb: " + str);
		try {
			URL url = new URL(str);
			BufferedReader in = new BufferedReader(
				new InputStreamReader(url.openStream()));
			String html;
			int n,m;
			while((html = in.readLine()) != null) {
				// Takes the first lyrics-page link found in the search results.
				n = html.indexOf("//www.azlyrics.com/lyrics/");
				if(n >= 0) {
					// Takes the link up to the next double quote. A line with no quote after the
					// match is passed over.
					m = html.indexOf('"',n);
					if(m < 0) continue;
					lyricsUrl = "http:" + html.substring(n,m);
					break;
				}
			}
			in.close();
		} catch(IOException e) {
			System.out.println("readLyricsFromWeb: caught " + e);
		}
		if(lyricsUrl == null) return null;
		return readLyricsFromWeb(lyricsUrl);
	}

	static final String START_LYRICS = "<!-- Usage of azlyrics.com";
	static final String END_LYRICS = "</div>";
	static final String BR_TAG = "<br>";

	/**
	 * Collects page text from the start marker up to the first closing div, turns each line break
	 * tag into a newline, strips the remaining tags, then saves and returns the text. If the
	 * marker never appears the result is an empty string; an I/O error gives null.
	 */
	public String readLyricsFromWeb(String url)
	{
System.out.println("readLyricsFromWeb: " + url);
		StringBuilder sb = new StringBuilder();
		try {
			URL page = new URL(url);
			URLConnection conn = page.openConnection();
			conn.setRequestProperty("User-Agent",
  			    "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			BufferedReader in = new BufferedReader(
				new InputStreamReader(conn.getInputStream()));
			String html;
			boolean started = false;
			boolean complete = false;
			int n,m;
			while(!complete && (html = in.readLine()) != null) {
System.out.println("LLL: " + html);
				if(!started) {
					n = html.indexOf(START_LYRICS);
					if(n < 0) continue;
					started = true;
					// Text starts after the marker's comment end when one follows it on the line,
					// otherwise right after the marker.
					m = html.indexOf("-->",n);
					html = html.substring(m>n ? m+3
						: n+START_LYRICS.length());
				}
				n = html.indexOf(END_LYRICS);
				if(n >= 0) {
					complete = true;
					html = html.substring(0,n);
				}
				sb.append(html);
			}
			// The rest of the page is read only so that it is logged.
			while((html = in.readLine()) != null) {
System.out.println("LLL: " + html);
			}
			in.close();
		} catch(IOException e) {
			System.err.println("readLyricsFromWeb: caught " + e);
			return null;
		}
		int n;
		while((n = sb.indexOf(BR_TAG)) >= 0) {
			sb.replace(n,n+BR_TAG.length(),"\n");
		}
		while((n = sb.indexOf("<")) >= 0) {
			int m = sb.indexOf(">",n+1);
			// An unclosed '<' ends the stripping, leaving it in place.
			if(m < 0) break;
			sb.delete(n,m+1);
		}
		String str = sb.toString();
		saveLyrics(str);
		return str;
	}

	/**
	 * Reads the saved lyrics, going to the web only when no file exists. Time-tagged lines keep
	 * the text after the first ']' ("[01:23.45]Hello" gives "Hello"); other bracket lines and tags
	 * with no text are dropped.
	 */
	public String readLyrics()
	{
		File f = getDataFile("lrc");
		if(!f.exists()) return readLyricsFromWeb();
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader in=new BufferedReader(new FileReader(f));
			String s;
			while ((s = in.readLine()) != null) {
				if(s.length() == 0 || s.charAt(0) != '[') {
					sb.append(s + "\n");
				} else if(s.length() < 3
						|| !Character.isDigit(s.charAt(1))) {
					continue;
				} else {
					int i = s.indexOf(']');
					if(i < 0 || i >= s.length() - 1) {
						continue;
					}
					sb.append(s.substring(i+1) + "\n");
				}
			}
			in.close();
		} catch(IOException e) {
			System.err.println("readLyrics: caught " + e);
		}
		return sb.toString();
	}

	String getAddCmd()
	{
		return getVLCCmd("in_enqueue");
	}

	String getPlayCmd()
	{
		return getVLCCmd("in_play");
	}

	String getVLCCmd(String cmd)
	{
		return getVLCCmd(cmd,file);
	}

	String getVLCCmd(String cmd, File f)
	{
		// Builds a player command whose input is the file path encoded by asc2hex.
		return cmd + "&input=file:///" + stwin.asc2hex(f.getPath(),true,true);
	}

	// fill with specified number of successes
	void fill(int secs, char n)
	{
		if(secs < 0 || secs > length) return;
		char s = getGS(secs);
System.out.println("SongFile.fill: sec=" + secs + " n=" + (int)n + " init=" + (int)s);
		saveUndo();
		int i;
		for(i = secs; i > 0 && isPosN(i-1, s); i--) setGS((i-1), n);
		setGS(secs, n);
		for(i = secs + 1; i <= length && isPosN(i, s); i++) setGS(i, n);
	}

	int processLength(Hashtable<String, String> inf) { return processLength(inf, "length"); }

	/**
	 * Returns 0 for a missing or non-numeric value, so 0 means the value is unknown.
	 */
	int processLength(Hashtable<String, String> inf, String key)
	{
		String s = inf.get(key);
		if(s == null) return 0;
		try {
			return Integer.parseInt(s);
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Takes title and artist from the player's report when present and returns the reported
	 * length.
	 */
	int processValues(Hashtable<String, String> inf)
	{
		String s = inf.get("title");
		if(s != null) {
			title = s;
System.out.println("SongFile.processValues: title=" + title);
		}

		s = inf.get("artist");
		if(s != null) artist = s;
		return processLength(inf);
	}

	void readLength()
	{
// something else must be playing so we don't interrupt it
System.out.println("SongFile.readLength: " + file.getName());
		// Probing is skipped unless the player runs idle, so nothing playing is cut off.
		if(!stwin.isRunning) return;
		if(stwin.isPlaying) return;
		int oldVol = stwin.volSlider.getValue();
		stwin.ignoreChanges = true;
		stwin.sendCmd("volume&val=0");	// mute while probing the length
		// Plays the song muted and polls up to ten times, 50 ms apart, until a nonzero length
		// appears.
		int i = processValues(stwin.sendCmd(getPlayCmd()));
		for(int j = 0; j < 10 && i == 0; j++) {
			try { Thread.sleep(50); } catch(InterruptedException e) { }
			i = processValues(stwin.sendCmd(null));
		}
System.out.println("SongFile.readLength: " + file.getName() + " got " + i);
		// make sure the length is stable since naive players
		// return it before correct
		int j;
		// Ten more polls follow; any reading smaller than the first marks the length as unknown
		// and ends the loop, so setLength is not called.
		for(j = 0; j < 10 && i > 0; j++) {
			try { Thread.sleep(50); } catch(InterruptedException e) { }
			int k = processValues(stwin.sendCmd(null));
			if(k < i) {
System.out.println("SongFile.readLength: unknown length on "
    + file.getName());
				i = 0;
			}
		}
		stwin.sendCmd("pl_stop");
		stwin.sendCmd("volume&val=" + oldVol);
		if(i > 0) {
System.out.println("SongFile.readLength: setLength " + i);
			setLength(i);
		}
		stwin.ignoreChanges = false;
	}

    public void readGoodSecs() { readGoodSecs(false); }

	/**
	 * Resets change and undo state and then loads the data file. With first set, lines are treated
	 * as data from the start, so a LENGTH line is skipped and the current length is kept.
	 */
	public void readGoodSecs(boolean first)
	{
		File f = getDataFile("gsx");

System.out.println("readGoodSecs: " + f.getName());
		fileChanged = false;
		chgDate = null;
		undoStack.clear();
		redoStack.clear();
		updateUndo();
		// Without a data file every count is zero; the start totals are set here only when a
		// length is known, and setLength sets them later otherwise.
		if(!f.exists()) {
System.out.println("readGoodSecs: doesn't exist, length=" +
  length);
			max = 0;
			min = 0;
			if(goodSecs != null) Arrays.fill(goodSecs, (char)0);
			calcSecsToDo();
			songStartSecs = secsToDo;
			if(secsToDo > 0) startToDo = origStartToDo = secsToDo;
			return;
		}
		actLog.clear();
		int gsPos = 0;
		char lastSuc = 0;
		max = 0;
		min = MAX_SECS;
		startToDo = -1;	// not set yet
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			String s;
			boolean doingData = first;
			boolean doingActLog = false;
			int i, n;
			char mark;
			while ((s = in.readLine()) != null) {
				if(s.startsWith(VOLINCTAG)) {
					try {
						volIncr= origVolIncr= Integer.parseInt(
						    s.substring(VOLINCTAG.length()));
					} catch(NumberFormatException e) { }
				} else if(s.startsWith(STARTTAG)) {
					try {
						startToDo= origStartToDo= Integer.parseInt(
						     s.substring(STARTTAG.length()));
					} catch(NumberFormatException e) { }
				} else if(s.startsWith(KINTROTAG)) {
					kFile = new File(s.substring(KINTROTAG.length()));
					if(!kFile.isFile()) kFile = null;
				} else if(s.startsWith(KINLENTAG)) {
					try {
						i = KINLENTAG.length();
						n = s.indexOf('/',i);
						if(n < 0) {
							kFileStop = Integer.parseInt(s.substring(i));
						} else {
							kFileStart = Integer.parseInt(s.substring(i,n));
							kFileStop = Integer.parseInt(s.substring(n+1));
						}
					} catch(NumberFormatException e) {
System.out.println("readGoodSecs: " + e);
						kFileStop = 0;
					}
				} else if(doingData) {
					if(doingActLog) {
						actLog.add(s);
					} else if(s.startsWith(ACTLOGTAG)) {
						doingActLog = true;
					} else {
					i = s.indexOf(' ');
					if(i < 0) continue;
					try {
						n = Integer.parseInt(s.substring(0,i));
						if(s.charAt(i+1) == 'I') {
							mark = INST_SECS;
						} else {
							mark = (char)Integer.parseInt(s.substring(i+1));
							if(mark > MAX_SECS) mark = MAX_SECS;
						}
					} catch(NumberFormatException e) {
System.out.println("readGoodSecs: bad number in " + s);
						continue;
					}
					if(n > 0) {
						// max/min see a run's value only when the run starts within length.
						if(gsPos < n && gsPos <= length) setMaxMin(lastSuc);
						for(i=gsPos;i<n && i<goodSecs.length;i++) goodSecs[i] = lastSuc;
					}
					lastSuc = mark;
					gsPos = n;
					}
				} else {
					try{
						// "LENGTH=180/200" first allocates 200 entries through setLength(199),
						// recording 200 as origGSLength, and then setLength(180) moves only
						// length. A line that is neither a tag nor a number stops the reading.
						if(s.startsWith(LENGTHTAG)) s = s.substring(LENGTHTAG.length());
						i = s.indexOf('/');
System.out.println("readGoodSecs: setLength " + s);
						if(i < 0) {
							setLength(Integer.parseInt(s));
							origGSLength = length + 1;
						} else {
							setLength(Integer.parseInt(s.substring(i+1)) - 1);
							origGSLength = length + 1;
							setLength(Integer.parseInt(s.substring(0,i)));
						}
						origLength = length;
						doingData = true;
						continue;
					} catch(NumberFormatException e) { }
					break;
				}
			}
			if(goodSecs != null) {
				// The last value runs to the end of the array.
				if(gsPos <= length) setMaxMin(lastSuc);
				for(i=gsPos;i<goodSecs.length;i++) goodSecs[i] = lastSuc;
				gsPos = goodSecs.length;
			}
			in.close();
		} catch(IOException e) {
			System.err.println("readGoodSecs: caught " + e);
		}
		if(goodSecs != null) {
			// Reached with gsPos short of the end only when an I/O error cut the reading off; the
			// unread seconds become 0.
			if(gsPos <= length) setMaxMin((char)0);
			for(int i = gsPos; i < goodSecs.length; i++) goodSecs[i] = 0;
			calcSecsToDo();
		}
		songStartSecs = secsToDo;
		// Without a START LEFT line the start total is the full (length+1)*reqSuc.
		if(startToDo < 0) startToDo = (length + 1) * reqSuc;
		origStartToDo = startToDo;
		origLogLen = actLog.size();
System.out.println("readGoodSecs: " + file.getName() + " max=" + max
   + " min=" + min);
	}

	/**
	 * Full rescan with flags masked off, starting from min = INST_SECS-1 so that instant seconds
	 * do not lower it.
	 */
	void setMaxMin()
	{
		max = 0;
		min = INST_SECS - 1;
		for(int i = 0; i <= length; i++) {
			setMaxMin((char)(goodSecs[i] & GSMASK));
		}
	}

	void setMaxMin(char n) { if(n < min) min = n; if(n > max) max = n; }

	public String getLogLine()
	{
		// Gives "date Start x, End y", where x is secsToDo at the last save and y is the current
		// value, both formatted by secToTime.
		Date d = (chgDate != null) ? chgDate : new Date();
		return tfmt.format(d) + " Start "
		    + stwin.secToTime(songStartSecs)
		    + ", End " + stwin.secToTime(secsToDo);
	}

	/**
	 * Writes tag lines, then the LENGTH line, then counts run-length coded, then the log. It
	 * returns early when nothing differs from what was loaded; undo history is cleared either way.
	 */
	public void writeGoodSecs()
	{
		if(goodSecs == null) return;
		undoStack.clear();
		redoStack.clear();
		updateUndo();
		if(!fileChanged && chgDate == null && volIncr == origVolIncr && length == origLength
		    && goodSecs.length == origGSLength && startToDo == origStartToDo
		    && origLogLen == actLog.size()) return;
		if(fileChanged) System.out.println("writeGoodSecs: file changed");
		if(chgDate != null) System.out.println("writeGoodSecs: good secs changed");
		if(length != origLength) System.out.println(
		  "writeGoodSecs: length(" + origLength + ") changed to " + length);
		if(goodSecs.length != origGSLength) System.out.println(
		  "writeGoodSecs: GS length(" + origGSLength + ") changed to "
		  + goodSecs.length);
		if(volIncr != origVolIncr) System.out.println(
		  "writeGoodSecs: volIncr(" + origVolIncr + ") changed to " + volIncr);
		if(startToDo != origStartToDo) System.out.println(
		  "writeGoodSecs: startToDo(" + origStartToDo + ") changed to " + startToDo);
		fileChanged = false;
		// A log line is added only for changes that moved secsToDo. Setting lastDate starts the
		// MIN_CHANGE_MS wait before checkChangeReset clears flags.
		if(chgDate != null) {
			String s = getLogLine();
System.out.println("SongFile.writeGoodSecs: log=" + s);
			actLog.add(s);
			songStartSecs = secsToDo;
			lastDate = chgDate;
			chgDate = null;
		}
		File f = getDataFile("gsx");
System.out.println("SongFile.writeGoodSecs: writing to " + f.getName());
		try {
			BufferedWriter wr = new BufferedWriter(new FileWriter(f));
			int i;
			char lastSec;
			if(volIncr != 0) {
				wr.write(VOLINCTAG + volIncr);
				wr.newLine();
			}
			if(startToDo >= 0) {
				wr.write(STARTTAG + startToDo);
				wr.newLine();
			}
			if(kFile != null) {
				wr.write(KINTROTAG + kFile.getPath());
				wr.newLine();
				wr.write(KINLENTAG + kFileStart
				    + "/" + kFileStop);
				wr.newLine();
			}
			wr.write(LENGTHTAG + length);
			// "/size" is added when the array holds entries past length, so readGoodSecs can
			// restore them.
			if(goodSecs.length > length + 1) {
				wr.write("/" + goodSecs.length);
			}
			wr.newLine();
			// Leading zeros are skipped because the reader treats seconds before the first entry
			// as 0, and a line is written only where the value changes: counts 0,0,3,3,10,10 give
			// "2 3" and "4 I". Flags are not written.
			for(i = 0; i<goodSecs.length && getGS(i) == 0; i++) { }
			while(i<goodSecs.length) {
				lastSec = getGS(i);
				if(lastSec > MAX_SECS) {
					wr.write(i + " I");
				} else {
					wr.write(i + " " + (int)lastSec);
				}
				wr.newLine();
				i++;
				while(i < goodSecs.length && getGS(i) == lastSec) i++;
			}
			wr.write(ACTLOGTAG);
			wr.newLine();
System.out.println("SongFile.writeGoodSecs: write " + actLog.size() + " items");
			for(i = 0; i < actLog.size(); i++) {
				wr.write(actLog.elementAt(i));
				wr.newLine();
			}
			wr.close();
		} catch(IOException e) {
			System.err.println("writeGoodSecs: caught " + e);
			fileChanged = true;	// so that the next write tries again
		}
	}

	/**
	 * True only for printable ASCII, space through '~'.
	 */
	boolean isAscii(byte c) { return(c >= 32 && c <= 126); }

	/**
	 * Size of an ID3v1 tag, which sits at the very end of an MP3 file.
	 */
	final int TAGSIZE = 128;

	/**
	 * Starts with TT2 set to the bare file name. MP4/M4A files go to readM4A, MP3 files are read
	 * for ID3v2 frames, and the ID3v1 tag is used for whichever of title, artist and album is
	 * still missing. Other extensions return only the name, and an I/O error returns null.
	 */
	private Hashtable<String, String> readInfo(File f)
	{
		Hashtable<String, String> inf = new Hashtable<String, String>();
		String basename = f.getName();
		int i = basename.lastIndexOf('.');
		if(i > 0) basename = basename.substring(0,i);
		inf.put("TT2", basename);

		String ext = (i >= 0) ? f.getName().substring(i).toLowerCase() : "";
		if(ext.equals(".m4a") || ext.equals(".mp4")) {
			return readM4A(f,inf);
		}
		if(!ext.equals(".mp3")) return inf;
		try (RandomAccessFile raf = new RandomAccessFile(f,"r")) {
			boolean gotTT2, gotTP1, gotTAL;
			gotTT2 = gotTP1 = gotTAL = false;

			byte buf[] = new byte[256];
			raf.read(buf,0,3);
			String tag = new String(buf,0,3);
			int version = raf.read();
System.out.println("readInfo: " + f.getName() + " tag=" + tag
  + " version=" + version);
			if(!tag.equals("ID3")) {
System.out.println("readInfo: tag " + tag + " is not ID3");
			} else if(version < 2 || version > 4) {
System.out.println("readInfo: unknown ID3 version " + version);
			} else {
				// Skips the revision byte, the flags byte and the 4-byte tag size that follow the
				// version.
				raf.skipBytes(1 + 1 + 4);	// flags and size
				int len;
				while(true) {
					raf.read(buf,0,(version==2) ? 5 : 7);
// first byte rarely set, so I can check 3 byte tags with 4 byte
					tag = new String(buf,0,(version==2||buf[3]==0)?3:4);
					// Frame reading stops at the first id that is not upper-case letters (or a
					// digit third), such as padding.
					if(!Character.isUpperCase(buf[0])
					    || !Character.isUpperCase(buf[1])
					    || (!Character.isUpperCase(buf[2])
					    && !Character.isDigit(buf[2]))) break;
					// The size is big-endian over the bytes after the id, 7 bits a byte in v2.4,
					// and the encoding byte is dropped from the count. At most 255 bytes are read
					// and the rest of the frame is skipped.
					int shift = (version == 4) ? 7 : 8;
					len = 0;
					for(int b = (version==2) ? 3 : 4; b < ((version==2) ? 5 : 7); b++)
						len = (len << shift) | (buf[b] & 0xff);
					len = (len << shift) + raf.read() - 1;
System.out.println("read TAG=" + tag + " len=" + len);
					int rest = 0;
					if(len < 0) len = 0;
					else if(len > 255) { rest = len - 255; len = 255; }
					// Skips the rest of the frame header (none in v2.2, two flag bytes otherwise)
					// plus the text encoding byte.
					raf.skipBytes((version == 2) ? 1 : 3);
					raf.read(buf,0,len);
					raf.skipBytes(rest);
					// A UTF-16 little-endian byte order mark means only every other byte is kept:
					// FF FE 41 00 42 00 with len 6 becomes "AB" with len 2.
					if(buf[0] == -1 && buf[1] == -2) {
						int j;
						System.out.println("removing NULs");
						for(j = 2; j<len; j += 2) {
							buf[j/2-1] = buf[j];
						}
						len = j/2-1;
					} else {
						int j;
						for(j=0; j<len && isAscii(buf[j]); j++) { }
// non-Ascii, "name" tags may just indicate unicode, rest mean something else!
						if(j<len) {
							if(buf[j] == 0) {
							    System.out.println("NONASCII: truncating at " + j + ", byte=NUL");
							    len = j;
							} else if(!tag.equals("TT2")
									&& !tag.equals("TP1")
									&& !tag.equals("TAL")
									&& !tag.equals("TIT2")
									&& !tag.equals("TPE1")
									&& !tag.equals("TALB")) {
							    System.out.println("NONASCII: truncating at " + j
							  	+ ", byte=" + buf[j]);
							    len = j;
							} else {
							    System.out.println("NONASCII: not truncating at " + j
							  	+ ", byte=" + buf[j]);
							}
						}
					}
					String sval = new String(buf,0,len);
					System.out.println("readInfo: " + tag + " " + sval);
					inf.put(tag,sval);
					// v2.3 and v2.4 ids are also stored under the v2.2 keys that the constructor
					// reads.
					if(tag.equals("TT2")) {
						gotTT2 = true;
					} else if(tag.equals("TP1")) {
						gotTP1 = true;
					} else if(tag.equals("TAL")) {
						gotTAL = true;
					} else if(tag.equals("TIT2")) {
						inf.put("TT2",sval);
						gotTT2 = true;
					} else if(tag.equals("TPE1")) {
						inf.put("TP1",sval);
						gotTP1 = true;
					} else if(tag.equals("TALB")) {
						inf.put("TAL",sval);
						gotTAL = true;
					}
				}
				System.out.println("c[0]=" + buf[0] + " c[1]=" + buf[1]
				  + " c[2]=" + buf[2]);
				System.out.println("quit, last read was not a tag");
			}
			// The end of the file is read only when one of the three values is still missing.
			if(gotTT2 && gotTP1 && gotTAL) {
				raf.close();
				return inf;
			}
			// check if v1 tag is present
			byte c[] = new byte[TAGSIZE];
			raf.seek(raf.length() - TAGSIZE);
			raf.read(c);
			raf.close();
			ByteBuffer  b = ByteBuffer.allocate(TAGSIZE);
			b.put(c);
			b.rewind();
			byte v1tag[] = new byte[3];
			byte tit[] = new byte[30];
			byte art[] = new byte[30];
			byte alb[] = new byte[30];
			b.get(v1tag).get(tit).get(art).get(alb);
			if(!(new String(v1tag)).equals("TAG")) {
				System.out.println("readInfo: failed to find TAG");
				return inf;
			}
			if(!gotTT2) inf.put("TT2", new String(tit).trim());
			if(!gotTP1) inf.put("TP1", new String(art).trim());
			if(!gotTAL) inf.put("TAL", new String(alb).trim());

			return inf;

		} catch(IOException e) {
			System.out.println("readInfo caught " + e);
			return null;
		}
	}

	/**
	 * Follows a fixed path of atoms, ftyp, moov, mvhd, trak, udta, meta, hdlr, ilst, skipping or
	 * descending into each; an atom out of that order gives null. The 4 bytes skipped after meta
	 * are its version and flags.
	 */
	private Hashtable<String, String> readM4A(File f, Hashtable<String, String> inf)
	{
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			int k;
			if(findAtom(raf, "ftyp", true) < 0) return null;
			if(findAtom(raf, "moov", false) < 0) return null;
			if(findAtom(raf, "mvhd", true) < 0) return null;
			if(findAtom(raf, "trak", true) < 0) return null;
			if(findAtom(raf, "udta", false) < 0) return null;
			if(findAtom(raf, "meta", false) < 0) return null;
			raf.skipBytes(4);
			if(findAtom(raf, "hdlr", true) < 0) return null;
			// The children of ilst take its size less its 8-byte header
			k = findAtom(raf, "ilst", false) - 8;
			while(k > 0) k = parseAtom(raf, k, inf);
			return inf;
		} catch(IOException e) {
			System.out.println("readM4A caught " + e);
			return null;
		}
	}

	// atoms look like this:
	// 4 byte size (inc header)
	// 4 byte type (like "meta")
	// "classic" (0x1: text, 0xd: png, 0xe: jpeg, 0x15: atom)
	// 8 bytes -- always 0
	// data

	// The tag values are ascii, but the sub-tags are 4 bytes
	// with the first byte set high.  I get lucky and ignore it.

	int parseAtom(RandomAccessFile raf, int k, Hashtable<String, String> inf) throws IOException
	{
		int n = raf.readInt(); // size including header
		if(n <= 4) return k - 4;
		if(n <= 24) {
			raf.skipBytes(n - 4);
			return k - n;
		}
		byte t[] = new byte[4];
		raf.readFully(t); // first chars are hex fe and ff!?
		// A first byte with the high bit set is dropped, so the three-letter tag such as "nam" or
		// "ART" remains.
		int m = (t[0] < 0) ? 1 : 0;
// hack alert: the first byte should be masked!
		String tag = new String(t,m,4-m);

		raf.skipBytes(8); // 4 bytes of zeros then 1-4 for bytes, else [jp]eg
		int tp = raf.readInt();	// type
		raf.skipBytes(4); // zero
		// An item claiming more data than the file has left throws, which readM4A turns into null.
		if(n - 24 > raf.length() - raf.getFilePointer()) {
			throw new EOFException("atom " + tag + " size " + n
			    + " exceeds file length");
		}
		// 24 header bytes are taken off the size: item size and tag (8), data atom size and type
		// (8), type value (4) and the zero field (4).
		byte dat[] = new byte[n-24]; // rest is data with space/tab padding
		raf.readFully(dat);	// first one can be 169 (0xa9)!
		if(tp == 1) {	// ascii
			String val = new String(dat);
System.out.println("parseAtom: atom tag=" + tag + " val=" + val);
			inf.put(tag,val);
			if(tag.equals("ART")) inf.put("TP1",val);
			else if(tag.equals("nam")) inf.put("TT2",val);
			else if(tag.equals("alb")) inf.put("TAL",val);
		}
		return k - n;
	}

	/**
	 * Reads an 8-byte atom header at the current position and returns its size, or -1 when the
	 * type differs. With skipIt the body is skipped; otherwise the position stays at the body's
	 * start so its children can be read.
	 */
	int findAtom(RandomAccessFile raf, String name, boolean skipIt)
	    throws IOException
	{
		int n = raf.readInt(); // includes header
		byte t[] = new byte[4];
		raf.readFully(t); // first chars are hex fe and ff!?
		if(!(new String(t)).equals(name)) return -1;
		if(skipIt && n > 8) raf.skipBytes(n - 8);
		return n;
	}
}
