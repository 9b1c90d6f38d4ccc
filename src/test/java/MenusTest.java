/*
 * Drives the Reset, Undo, Finish, Playlist, recent-playlist, Stats, Help and Donate actions of one
 * shared main window on a playlist of four songs of 5 to 8 seconds. It checks successes per
 * second, seconds to do and what the settings file keeps. The required count is 3 throughout, so
 * an all-red song of length n has (n+1)*3 seconds to do. Tests change shared statics and reload
 * the playlist, so several restore state in finally blocks.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JEditorPane;

import org.junit.BeforeClass;
import org.junit.Test;

// Reset, Undo, Playlist and Info menus, and the settings file
public class MenusTest {
	static SongTch stwin;
	/**
	 * Path of the menus playlist, reloaded by tests that need a known state.
	 */
	static String xspf;

	@BeforeClass
	public static void setUp() throws Exception {
		stwin = TestEnv.start();
		xspf = TestEnv.loaded("menus", "red", TestEnv.wav("red", 5), TestEnv.wav("orange", 6),
			TestEnv.wav("yellow", 7), TestEnv.wav("green", 8));
	}

	@Test
	public void resetMenuToYellowAndToRed() throws Exception {
		TestEnv.load(xspf, "red");
		SongFile song = TestEnv.select("green");
		// After Reset to yellow, green (length 8, seconds 0 to 8) has 2 successes at second 4 and
		// still needs 9 seconds, one for each second. Reset to red then needs 9*3 = 27.
		song.fill(0, (char) 3);
		stwin.gotAction(stwin.resetYelItem);
		assertEquals(2, song.getSuccesses(4));
		assertEquals(9, song.secsToDo);
		stwin.gotAction(stwin.resetRedItem);
		assertEquals(27, song.secsToDo);
		assertEquals(27, song.startToDo);
		// Filling with 3 again and recalculating leaves no seconds to do, which the left label
		// shows as DONE.
		song.fill(0, (char) 3);
		stwin.calcRemain();
		assertEquals(0, song.secsToDo);
		assertEquals("DONE", stwin.leftLabel.getText());

		// The reset-all dialog does the same for every song: yellow gives 2 successes, and red
		// gives (length+1)*3 to do.
		ResetAllDialog dlg = new ResetAllDialog(stwin);
		dlg.yelButton.doClick();
		assertEquals(2, song.getSuccesses(0));
		dlg.redButton.doClick();
		for (SongFile each : SongTch.songs) assertEquals((each.getLength() + 1) * 3, each.secsToDo);
		dlg.dispose();
	}

	@Test
	public void undoRedoAndUndoAll() throws Exception {
		SongFile song = TestEnv.select("yellow");
		// Second 6 is saved at 3 successes. Seconds 1 and 4 then gain one each, and the separate
		// undo below removes only second 4's success.
		song.resetRed();
		song.setToReqSuc(6);
		song.writeGoodSecs();
		song.incrSuccesses(1, false);
		song.incrSuccesses(4, false);
		// Undo removes only the last step and Redo puts it back. Undo all returns to the saved
		// .gsx: second 1 is back to 0 and second 6 is still 3.
		stwin.gotAction(stwin.undoItem);
		assertEquals(0, song.getSuccesses(4));
		stwin.gotAction(stwin.redoItem);
		assertEquals(1, song.getSuccesses(4));
		stwin.gotAction(stwin.undoAllItem);
		assertEquals(0, song.getSuccesses(1));
		assertEquals(3, song.getSuccesses(6));

		// A song with no .gsx goes back to all red
		song.getDataFile("gsx").delete();
		// With no .gsx to return to, Undo all after Clear all gives all red, (7+1)*3 = 24, and
		// leaves nothing to undo.
		stwin.gotAction(stwin.clearAllItem);
		stwin.gotAction(stwin.undoAllItem);
		assertEquals(24, song.secsToDo);
		assertFalse(stwin.undoItem.isEnabled());
	}

	@Test
	public void playlistDialogMakesANewPlaylist() throws Exception {
		// The ampersands in the folder, file and artist names must come back unchanged from the
		// written playlist.
		File folder = new File(TestEnv.dir, "Folder & Friends");
		folder.mkdir();
		TestEnv.open(folder);
		TestEnv.wav(new File(folder, "One Song.wav"), 3);
		TestEnv.wav(new File(folder, "Band & Co - Two.wav"), 4);
		TestEnv.wav(new File(folder, "Four.wav"), 5);
		// The text file must be left out when the folder is added, giving three songs.
		TestEnv.write(new File(folder, "notes.txt"), "not music");
		SongTch.dir = TestEnv.dir;

		PlaylistDialog dlg = TestEnv.openModal(() -> stwin.gotAction(stwin.openItem), PlaylistDialog.class);
		// Asking for a new playlist under an existing name without its suffix is refused with an
		// error naming it.
		TestEnv.choose(() -> dlg.newItem.doClick(), new File(xspf.replace(".xspf", "")));
		assertEquals("menus already exists", TestEnv.closeError(() -> {}));
		// A name picked without the suffix opens the playlist that has it
		TestEnv.playlist("picked", new File(TestEnv.dir, "red.wav"));
		TestEnv.choose(() -> dlg.fileButton.doClick(), new File(TestEnv.dir, "picked"));
		assertEquals(1, dlg.songs.size());
		File made = new File(TestEnv.dir, "made");
		TestEnv.choose(() -> dlg.newItem.doClick(), made);
		// A new name gets .xspf appended.
		assertEquals(made.getPath() + ".xspf", dlg.plName);
		TestEnv.choose(() -> dlg.addButton.doClick(), folder);
		assertEquals(3, dlg.songs.size());
		// Selection and delete run on the event thread, and the loop finds Four.wav wherever the
		// add put it.
		TestEnv.edt(() -> {
			for (int i = 0; i < 3; i++)
				if (dlg.songs.elementAt(i).getName().equals("Four.wav")) dlg.songList.setSelectedIndex(i);
			dlg.delButton.doClick();
		});
		assertEquals(2, dlg.songs.size());
		dlg.songs.elementAt(0).artist = "Me & You";
		// OK writes the playlist and makes it current. Reading it back must give the same path,
		// title, artist and length for each song, matched by file name.
		TestEnv.edt(() -> dlg.okButton.doClick());

		assertEquals(made.getPath() + ".xspf", SongTch.plName);
		Vector<SongFile> back = stwin.readPlaylist(SongTch.plName);
		assertEquals(2, back.size());
		for (SongFile song : back) {
			SongFile before = dlg.songs.elementAt(dlg.songs.elementAt(0).getName().equals(song.getName()) ? 0 : 1);
			assertEquals(before.getPath(), song.getPath());
			assertEquals(before.getTitle(), song.getTitle());
			assertEquals(before.getArtist(), song.getArtist());
			assertEquals(before.getLength(), song.getLength());
			assertTrue(song.getLength() > 0);
		}
	}

	@Test
	public void recentOrderAndSettingsKeptToNextStart() throws Exception {
		// A recent entry whose file is missing leaves the current playlist in place.
		String current = SongTch.plName;
		stwin.addRecent(TestEnv.dir + "/missing.xspf");
		stwin.recentMenu.getItem(0).doClick();
		assertEquals(current, SongTch.plName);
		String other = TestEnv.playlist("recent", TestEnv.wav("recent", 3));
		stwin.addRecent(other);
		stwin.recentMenu.getItem(0).doClick();
		assertEquals(other, SongTch.plName);
		// Loading a playlist puts it first in the recent menu, with the previous one second.
		SongFile song = TestEnv.load(xspf, "red");
		assertEquals(xspf, stwin.recentMenu.getItem(0).getText());
		assertEquals(other, stwin.recentMenu.getItem(1).getText());

		// Loading the current playlist again keeps the current song's progress
		song.resetRed();
		// The saved .gsx is all red while the in-memory song is cleared. Reopening from the recent
		// menu must still show 0 seconds left.
		song.writeGoodSecs();
		stwin.gotAction(stwin.clearAllItem);
		stwin.recentMenu.getItem(0).doClick();
		assertEquals(0, TestEnv.select("red").secsToDo);

		// Order is expected to move the finished first song to the end.
		SongTch.songs.elementAt(0).fill(0, (char) 3);
		stwin.gotAction(stwin.orderItem);
		assertEquals(0, SongTch.songs.lastElement().secsToDo);

		// Twelve more entries push the list past the ten the settings file keeps, so list0 and
		// list1 are dropped from it.
		for (int i = 0; i < 12; i++) stwin.addRecent(TestEnv.dir + "/list" + i + ".xspf");
		SongTch.delay = 4;
		SongTch.afterSongOpt = 'C';
		SongTch.extList.add("ogg");
		stwin.writeConfigFile();
		String cfg = TestEnv.read(new File(SongTch.cfgName));
		// The number of split pieces minus one is the number of PLRECENT= entries.
		assertEquals(10, cfg.split("PLRECENT=").length - 1);
		assertFalse(cfg.contains("list0.xspf"));
		// The statics are set back so that readConfigFile must restore 4, 'C' and ogg from the
		// file.
		SongTch.delay = 3;
		SongTch.afterSongOpt = 'S';
		SongTch.extList.remove("ogg");
		// A start on another playlist given on the command line
		stwin.recentMenu.removeAll();
		SongTch.plName = other;
		// The playlist set before reading stays current. The menu then holds it first, the
		// playlist current when the file was written second, and the ten kept entries from list11
		// down to list2.
		stwin.readConfigFile();
		stwin.addRecent(SongTch.plName);
		try {
			assertEquals(4, SongTch.delay);
			assertEquals('C', SongTch.afterSongOpt);
			assertTrue(SongTch.extList.contains("ogg"));
			assertEquals(other, SongTch.plName);
			assertEquals(xspf, stwin.recentMenu.getItem(1).getText());
			assertTrue(stwin.recentMenu.getItem(2).getText().endsWith("/list11.xspf"));
			assertTrue(stwin.recentMenu.getItem(11).getText().endsWith("/list2.xspf"));
		} finally {
			SongTch.plName = xspf;
			SongTch.delay = 3;
			SongTch.afterSongOpt = 'S';
			SongTch.extList.remove("ogg");
			for (int i = stwin.recentMenu.getItemCount() - 1; i >= 0; i--)
				if (stwin.recentMenu.getItem(i).getText().contains("/list")) stwin.recentMenu.remove(i);
		}
	}

	@Test
	public void statsCountColoursOfAllSongs() throws Exception {
		TestEnv.load(xspf, "red");
		// One song per colour: orange, yellow and green get 1, 2 and 3 successes, and red stays
		// all red.
		for (SongFile song : SongTch.songs) song.resetRed();
		TestEnv.select("orange").fill(0, (char) 1);
		TestEnv.select("yellow").fill(0, (char) 2);
		TestEnv.select("green").fill(0, (char) 3);
		stwin.gotAction(stwin.statItem);
		assertEquals("Reds: 1", stwin.statWin.redLabel.getText());
		assertEquals("Oranges: 1", stwin.statWin.orgLabel.getText());
		assertEquals("Yellows: 1", stwin.statWin.yelLabel.getText());
		assertEquals("Greens: 1", stwin.statWin.grnLabel.getText());
		stwin.statWin.setVisible(false);

		// A start on an empty playlist shows zeros
		String empty = TestEnv.playlist("empty");
		// Choosing an empty playlist and painting the stats panel on an offscreen image must still
		// give zero counts.
		stwin.choosePlaylist(empty, stwin.readPlaylist(empty));
		try {
			StatWindow win = new StatWindow(stwin);
			win.statPanel.paintComponent(new BufferedImage(700, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
			assertEquals("Reds: 0", win.redLabel.getText());
			win.dispose();
		} finally {
			// The menus playlist is reloaded for the other tests.
			TestEnv.load(xspf, "red");
		}
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		// The test waits for an editor pane holding the help page text, then closes its window.
		stwin.gotAction(stwin.helpItem);
		assertTrue(TestEnv.waitFor(() -> TestEnv.find(JEditorPane.class,
			p -> p.getText().contains("I know this part")) != null, 10));
		TestEnv.find(HelpWindow.class, w -> true).dispose();
	}

	@Test
	public void donateStateKeptInLastLine() throws Exception {
		// The donate flag and count are written to the settings file and read back unchanged.
		DonateDialog dlg = new DonateDialog(stwin);
		stwin.donatePressed = false;
		dlg.donateButton.doClick();
		dlg.dispose();
		assertTrue(stwin.donatePressed);
		stwin.donateN = 2;
		stwin.writeConfigFile();
		stwin.donatePressed = false;
		stwin.readConfigFile();
		assertTrue(stwin.donatePressed);
		assertEquals(2, stwin.donateN);

		// The start that opens the donate box writes the count as an empty last line
		stwin.donatePressed = false;
		// With the count at 0 and the flag clear, reading sets the count from 3 back to 0 and
		// leaves the flag clear.
		stwin.donateN = 0;
		stwin.writeConfigFile();
		stwin.donateN = 3;
		stwin.readConfigFile();
		assertEquals(0, stwin.donateN);
		assertFalse(stwin.donatePressed);
	}
}
