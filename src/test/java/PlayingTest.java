/*
 * Exercises playback against a running VLC player over its HTTP interface. It covers learning by
 * pointer position and the space key, moving between and within songs, skip mode, per-song volume,
 * colour fills, the Finish menu, and hand-over to a separate player. It also tests SongFile's
 * rules for sessions, undo and the end of a song. Tests share one window and nine songs of 4 to 30
 * seconds, and pointer and key events are sent straight to the window's listener methods.
 */
import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Date;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicSliderUI;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Learning while playing, moving about, volume, fill colours, the Finish menu and the hand-over
// to a separate player, with the real VLC, and the rules under them
public class PlayingTest {
	static SongTch stwin;
	/**
	 * A song outside the playlist, handed to VLC in the hand-over test.
	 */
	static File other;

	@BeforeClass
	public static void setUp() throws Exception {
		stwin = TestEnv.start();
		other = TestEnv.wav("other", 5);
		TestEnv.loaded("play", "learn", TestEnv.wav("learn", 12), TestEnv.wav("move", 20),
			TestEnv.wav("skip", 30), TestEnv.wav("volume", 5), TestEnv.wav("fill", 15),
			TestEnv.wav("finish", 10), TestEnv.wav("knob", 8), TestEnv.wav("end", 4),
			TestEnv.wav("extern", 9));
	}

	@After
	public void tearDown() throws Exception {
		// Any test may leave a song playing, a pane flag set, lyrics-only mode or skip mode on.
		// All are undone here before waiting for the player.
		if (SongTch.isPlaying) stwin.stopSong();
		stwin.inYesNoPane = stwin.inNoPane = false;
		stwin.wasInYesPane = 0;
		if (stwin.isLyricsOnly) stwin.setLyricsOnly(false);
		stwin.skipBox.setSelected(false);
		stwin.gotAction(stwin.skipBox);
		// Lead and skip go back to 15 and post to 5 after tests that shrink them.
		SongTch.leadSize = SongTch.skipSize = 15;
		SongTch.postSize = 5;
		TestEnv.waitRunning();
	}

	// Play the song with the mouse on "I know this part"
	static SongFile play(String name) throws Exception {
		SongFile song = TestEnv.select(name);
		// The state button starts the song and the pointer entering the yes pane makes it play.
		// The wait requires playing, not paused, and playState 2.
		stwin.gotAction(stwin.stateButton);
		stwin.mouseEntered(TestEnv.mouse(stwin.yesPane, MOUSE_ENTERED, 5, 5));
		assertTrue(TestEnv.waitFor(() -> SongTch.isPlaying && !SongTch.isPaused && stwin.playState == 2, 10));
		return song;
	}

	static void waitTime(int secs) throws Exception {
		assertTrue(TestEnv.waitFor(() -> stwin.lastTime >= secs, 15));
	}

	@Test
	public void learnsWhilePlaying() throws Exception {
		SongFile song = play("learn");
		// Seconds played with the pointer in the yes pane gain one success each.
		waitTime(4);
		assertEquals(1, song.getSuccesses(0));
		assertEquals(1, song.getSuccesses(1));

		// In the no pane gotRed is set, and the seconds played there stay at 0.
		stwin.mouseEntered(TestEnv.mouse(stwin.noPane, MOUSE_ENTERED, 5, 5));
		int noTime = stwin.timeSlider.getValue();
		waitTime(noTime + 2);
		assertTrue(stwin.gotRed);
		assertEquals(0, song.getSuccesses(noTime));
		assertEquals(0, song.getSuccesses(noTime + 1));

		stwin.mouseEntered(TestEnv.mouse(stwin.yesPane, MOUSE_ENTERED, 5, 5));
		waitTime(noTime + 5);
		int spaceTime = stwin.timeSlider.getValue();
		assertEquals(1, song.getSuccesses(spaceTime - 1));
		// Space takes back the success of the second just played, from 1 to 0.
		stwin.keyPressed(new KeyEvent(stwin.yesPane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		stwin.keyReleased(new KeyEvent(stwin.yesPane, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
		assertEquals(0, song.getSuccesses(spaceTime - 1));

		// Leaving the yes pane upward pauses playback.
		stwin.mouseExited(TestEnv.mouse(stwin.yesPane, MOUSE_EXITED, 10, -10));
		assertTrue(SongTch.isPaused);
		assertTrue(TestEnv.waitFor(() -> stwin.playState == 1, 5));

		// Moving to another song saves the .gsx, so a fresh SongFile reads second 0's success.
		stwin.gotAction(stwin.stateButton);
		TestEnv.select("move");
		assertEquals(1, new SongFile(song.getFile()).getSuccesses(0));
	}

	@Test
	public void movesAbout() throws Exception {
		int size = SongTch.songs.size();
		// Previous from the first song wraps to the last, and next from the last wraps back to the
		// first.
		stwin.goToSong(0);
		stwin.gotAction(stwin.prevButton);
		assertEquals(size - 1, SongTch.fNum);
		stwin.gotAction(stwin.nextButton);
		assertEquals(0, SongTch.fNum);

		// With song 1 fully done and skip mode on, next from song 0 goes to song 2. The undo
		// afterwards restores song 1.
		SongTch.songs.elementAt(1).clearAll();
		stwin.skipBox.setSelected(true);
		stwin.gotAction(stwin.skipBox);
		stwin.gotAction(stwin.nextButton);
		assertEquals(2, SongTch.fNum);
		SongTch.songs.elementAt(1).undo();
		stwin.skipBox.setSelected(false);
		stwin.gotAction(stwin.skipBox);

		SongFile song = TestEnv.select("move");
		// With lead size 2 and seconds 5 to 9 done, forward from 0 is expected at 8 and back from
		// 15 at 7.
		SongTch.leadSize = 2;
		for (int i = 5; i < 10; i++) song.setToReqSuc(i);
		stwin.timeSlider.setValue(0);
		stwin.gotAction(stwin.ffButton);
		assertEquals(8, stwin.timeSlider.getValue());
		stwin.timeSlider.setValue(15);
		stwin.gotAction(stwin.revButton);
		assertEquals(7, stwin.timeSlider.getValue());
	}

	@Test
	public void skipModeJumpsOverFinishedRun() throws Exception {
		SongFile song = TestEnv.select("skip");
		// Seconds 4 to 25 of the 30-second song are done. Reaching 24 in under 12 s of wall time
		// shows the run was jumped rather than played.
		for (int i = 4; i < 26; i++) song.setToReqSuc(i);
		SongTch.skipSize = 3;
		SongTch.leadSize = 2;
		SongTch.postSize = 1;
		stwin.skipBox.setSelected(true);
		stwin.gotAction(stwin.skipBox);
		long start = System.currentTimeMillis();
		play("skip");
		waitTime(24);
		assertTrue(System.currentTimeMillis() - start < 12000);
	}

	static JMenuItem popupItem(String text) throws Exception {
		// Waits for a popup item whose text starts with the given text, and the assert fails the
		// test if none appears.
		TestEnv.waitFor(() -> TestEnv.find(JMenuItem.class, m -> m.getText().startsWith(text)) != null, 5);
		JMenuItem item = TestEnv.find(JMenuItem.class, m -> m.getText().startsWith(text));
		assertNotNull(text, item);
		return item;
	}

	static void rightClick(Component c, int x) throws Exception {
		// A right-button press at x and y 5 is sent on the event thread to open the window's
		// popup.
		TestEnv.edt(() -> stwin.mousePressed(new MouseEvent(c, MOUSE_PRESSED,
			System.currentTimeMillis(), BUTTON3_DOWN_MASK, x, 5, 1, true, BUTTON3)));
	}

	static void click(JMenuItem item) throws Exception {
		TestEnv.edt(() -> {
			item.doClick();
			((JPopupMenu) item.getParent()).setVisible(false);
		});
	}

	@Test
	public void keepsVolumeChangePerSong() throws Exception {
		SongFile song = TestEnv.select("volume");
		int base = stwin.volSlider.getValue();
		// Always increase by 5% raises this song's VLC volume by round(base*0.05); for example,
		// 256 gives 269. The settings file keeps the base volume, another song returns to base,
		// and the song's .gsx starts with VOLUME INCR=5.
		rightClick(stwin.volSlider, 10);
		click(popupItem("Always increase by 5%"));
		assertEquals("" + (base + Math.round(base * 0.05f)), stwin.sendCmd(null).get("volume"));
		stwin.writeConfigFile();
		assertTrue(TestEnv.read(new File(SongTch.cfgName)).contains("\nVOLUME=" + base + "\n"));
		TestEnv.select("learn");
		assertEquals(base, stwin.volSlider.getValue());
		String gsx = TestEnv.read(song.getDataFile("gsx"));
		assertTrue(gsx, gsx.startsWith("VOLUME INCR=5"));
	}

	@Test
	public void fillsOneRunOfAColour() throws Exception {
		SongFile song = TestEnv.select("fill");
		// Seconds 5 to 9 get one success each, and the loop finds the first x the slider maps to
		// second 7, inside that run.
		for (int i = 5; i < 10; i++) song.incrSuccesses(i, false);
		int x = 0;
		while (((BasicSliderUI) stwin.timeSlider.getUI()).valueForXPosition(x) < 7) x++;
		rightClick(stwin.timeSlider, x);
		// The green fill covers only that run, up to the required count, and seconds 4 and 10 stay
		// at 0.
		click(popupItem(SongTch.TO_GREEN));
		assertEquals(0, song.getSuccesses(4));
		for (int i = 5; i < 10; i++) assertEquals(SongTch.reqSuc, song.getSuccesses(i));
		assertEquals(0, song.getSuccesses(10));
		// A second's colour starts where the slider puts the second
		assertEquals(50, stwin.csui.scaleNum(5, 10, 100));
	}

	@Test
	public void finishMenu() throws Exception {
		SongFile song = TestEnv.select("finish");
		// Clearing from the beginning at 2 and to the end at 8 make isInst true at 2, 8 and 10 and
		// false at 3 and 7.
		stwin.timeSlider.setValue(2);
		stwin.gotAction(stwin.clearBeginItem);
		stwin.timeSlider.setValue(8);
		stwin.gotAction(stwin.clearEndItem);
		assertTrue(song.isInst(2) && song.isInst(8) && song.isInst(10));
		assertFalse(song.isInst(3) || song.isInst(7));
		// Clear all leaves nothing to do, with each second at the required count.
		stwin.gotAction(stwin.clearAllItem);
		assertEquals(0, song.secsToDo);
		assertEquals(SongTch.reqSuc, song.getSuccesses(5));

		// With the knob option on, second 1 is already at the required count after three seconds
		// of playing.
		stwin.clearKnobItem.setSelected(true);
		stwin.gotAction(stwin.clearKnobItem);
		try {
			song = play("knob");
			waitTime(3);
			assertEquals(SongTch.reqSuc, song.getSuccesses(1));
		} finally {
			stwin.clearKnobItem.setSelected(false);
			stwin.gotAction(stwin.clearKnobItem);
		}
	}

	@Test
	public void trackChangedInVLCGoesToOwnPlayer() throws Exception {
		// An in_play command to VLC's HTTP interface switches it to another file, whose path is
		// hex-encoded by asc2hex.
		play("extern");
		Process server = stwin.vlcProc;
		new URL("http://localhost:8080/requests/status.xml?command=in_play&input=file:///"
			+ SongTch.asc2hex(other.getPath(), true, true)).openStream().close();
		// The window must hand that file to a separate player, stop its own playback and restart
		// the server.
		assertTrue(TestEnv.waitFor(() -> player() != null, 10));
		assertFalse(SongTch.isPlaying);
		TestEnv.waitRunning();
		assertNotSame(server, stwin.vlcProc);
		player().destroy();
	}

	// The separate player process that was handed the other track
	static ProcessHandle player() {
		// Searches every descendant process of this JVM for one whose joined arguments end with
		// the other file's path, giving null if there is none.
		return ProcessHandle.current().descendants().filter(p -> p.info().arguments()
			.map(a -> String.join(" ", a).endsWith(other.getPath())).orElse(false)).findFirst().orElse(null);
	}

	// One success a second in a session, one undo step a run, the last seconds at the end
	@Test
	public void oneSuccessPerSecondUntilTenMinutesPass() throws Exception {
		// A 10-second SongFile made directly, without the window.
		SongFile song = new SongFile(new File(TestEnv.dir, "session.wav"), 10);
		// Two successes for second 3 in one session count once.
		song.incrSuccesses(3, false);
		song.incrSuccesses(3, false);
		assertEquals(1, song.getSuccesses(3));
		song.writeGoodSecs();
		// Saving and checking straight away does not start a new session, so the second still
		// counts 1.
		song.checkChangeReset();
		song.incrSuccesses(3, false);
		assertEquals(1, song.getSuccesses(3));
		// Dating the last change MIN_CHANGE_MS plus one second back lets checkChangeReset start a
		// new session, so the next success makes 2.
		song.lastDate = new Date(System.currentTimeMillis() - SongFile.MIN_CHANGE_MS - 1000);
		song.checkChangeReset();
		song.incrSuccesses(3, false);
		assertEquals(2, song.getSuccesses(3));
	}

	@Test
	public void undoTakesARunOfSecondsAsOneStep() throws Exception {
		SongFile song = new SongFile(new File(TestEnv.dir, "undo.wav"), 10);
		// Seconds 1 to 4 form one run and second 7 another, so two undo steps empty the stack.
		for (int i = 1; i <= 4; i++) song.incrSuccesses(i, false);
		song.incrSuccesses(7, false);
		song.undo();
		assertEquals(0, song.getSuccesses(7));
		assertEquals(1, song.getSuccesses(4));
		song.undo();
		assertEquals(0, song.getSuccesses(1));
		assertTrue(song.undoStack.empty());
	}

	// VLC reports stopped for a moment after a play command, which is not the end of the song
	@Test
	public void stopWhileStartingASongIsNotTheEnd() throws Exception {
		TestEnv.select("learn");
		// With a play in progress, a stopped report must not end the song, and the two-second
		// sleep covers two polls.
		stwin.isPlayInProgress = true;
		stwin.setPlayState(true, false);
		Thread.sleep(2000);	// MonitorStatus polls once a second
		assertTrue(SongTch.isPlaying);
	}

	@Test
	public void stopAtTheEndScoresTheLastSeconds() throws Exception {
		SongFile song = play("end");
		// Playing the 4-second song to its end must credit every second from 0 to 4, the last ones
		// included.
		assertTrue(TestEnv.waitFor(() -> !SongTch.isPlaying, 15));
		for (int i = 0; i <= song.getLength(); i++) assertEquals("second " + i, 1, song.getSuccesses(i));
	}
}
