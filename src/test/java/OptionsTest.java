/*
 * Tests the Options dialog and its player sub-dialog, the NTIDialog panel layout, the Find and
 * Song dialogs, karaoke intro playback and the log window. One shared main window runs songs of
 * 19, 14, 9 and 4 seconds. Modal dialogs are driven through TestEnv, mostly on the event thread,
 * and the results are checked in SongTch statics, files written beside the songs or the player's
 * HTTP status. Changed shared settings are put back in finally blocks.
 */
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

// Options > Player..., Find..., Song..., and Info > Show log
public class OptionsTest {
	static SongTch stwin;
	static String xspf;

	@BeforeClass
	public static void setUp() throws Exception {
		stwin = TestEnv.start();
		xspf = TestEnv.loaded("options", "alpha", TestEnv.wav("alpha", 19), TestEnv.wav("beta", 14),
			TestEnv.wav("gamma", 9), TestEnv.wav("delta", 4));
	}

	/**
	 * Finds a menu item by exact text. Separators come back as null from getItem and are skipped,
	 * and a missing item fails the test.
	 */
	static JMenuItem menuItem(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && menu.getItem(i).getText().equals(text)) return menu.getItem(i);
		throw new AssertionError(text + " is not in the " + menu.getText() + " menu");
	}

	@Test
	public void playerOptionsApplyOnOk() throws Exception {
		TestEnv.load(xspf, "alpha");
		try {
			OptDialog dlg = TestEnv.openModal(() -> stwin.gotAction(stwin.optItem), OptDialog.class);
			// The dialog must show the required count of 3 that the other tests rely on.
			assertEquals("3", dlg.reqField.getText());
			Process server = stwin.vlcProc;
			PlayDialog play = TestEnv.openModal(() -> dlg.playerButton.doClick(), PlayDialog.class);
			// The same wrapper in a folder with no NEWS.txt beside it
			File bin = new File(TestEnv.dir, "bin");
			bin.mkdir();
			File vlc = new File(bin, "vlc");
			Files.copy(new File("stubs/vlc/vlc").toPath(), vlc.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			TestEnv.choose(() -> play.fileButton.doClick(), vlc);
			TestEnv.edt(() -> {
				// A password made unique with the clock always differs from the current one, which
				// forces the player restart in okAction.
				play.pwdField.setText("changed" + System.nanoTime());
				play.okButton.doClick();
			});
			TestEnv.edt(() -> {
				// Options OK sets the required count to 4 and the order to index 0, the Length
				// only entry.
				dlg.reqField.setText("4");
				dlg.orderBox.setSelectedIndex(0);
				dlg.okButton.doClick();
			});
			// An empty event-thread task lets events queued by OK finish before the checks.
			TestEnv.edt(() -> {});
			// A restarted server is a different process. Every song's seconds to do follow the new
			// count; for example, alpha has (19+1)*4 = 80.
			TestEnv.waitRunning();
			assertNotSame(server, stwin.vlcProc);
			assertEquals(vlc.getPath(), SongTch.playerCmd);
			assertEquals(4, SongTch.reqSuc);
			assertEquals(0, SongTch.orderBy);
			for (SongFile song : SongTch.songs) assertEquals((song.getLength() + 1) * 4, song.secsToDo);
			assertEquals("alpha.wav", SongTch.songs.elementAt(0).getName());
			stwin.writeConfigFile();
			String cfg = TestEnv.read(new File(SongTch.cfgName));
			// The written settings file holds the count and names the order by its text.
			assertTrue(cfg.contains("REQSUCCESS=4\n") && cfg.contains("ORDERBY=Length only\n"));

			// A non-number in Skip size shows the error and makes okAction return false. Since
			// parsing comes before all writes, the 5 in Required successes never reaches reqSuc.
			OptDialog bad = new OptDialog(stwin);
			bad.reqField.setText("5");
			bad.skipField.setText("ten");
			boolean[] ok = { true };
			assertEquals("Invalid Skip size number", TestEnv.closeError(() -> ok[0] = bad.okAction()));
			assertFalse(ok[0]);
			assertEquals(4, SongTch.reqSuc);
			bad.dispose();
		} finally {
			// Restores count 3 and order 1 for the other tests.
			stwin.setReqSuc(3);
			SongTch.orderBy = 1;
		}
	}

	// The panels of a dialog hold their button rows and are stretched to fill the dialog
	@Test
	public void dialogPanelsHoldButtonsAndFillTheDialog() throws Exception {
		// An anonymous NTIDialog with no-op actions is enough to run the layout code.
		JButton button = new JButton("Button");
		JTextField wide = new JTextField(), one = new JTextField(), two = new JTextField(),
			three = new JTextField(), four = new JTextField();
		TestEnv.edt(() -> {
			NTIDialog dlg = new NTIDialog() {
				public boolean okAction() { return true; }
				public void otherAction(JComponent field) { }
			};
			dlg.initPanel("Wide");
			dlg.addField("Wide", wide, 931);
			dlg.addButton(button, null);
			dlg.splitPanel(0);	// the next panel below
			dlg.nextPanel();
			dlg.addField("One", one, 0, 101);
			dlg.splitPanel(1);	// the next panel beside
			dlg.nextPanel();
			dlg.addField("Two", two);
			dlg.splitPanel(0);	// Three below Two and Four
			dlg.splitPanel(1);	// Four beside Two
			dlg.nextPanel();
			dlg.addField("Four", four);
			dlg.nextPanel();
			dlg.addField("Three", three);
			dlg.addFinishingTouches();
			dlg.dispose();
		});
		// Each field's parent is its panel. One sits left, with Two and then Four to its right at
		// 10-pixel gaps and with equal bottoms. Three lies 10 pixels under Two and ends at One's
		// bottom. Four and Three end at the wide panel's right edge.
		Rectangle w = wide.getParent().getBounds(), a = one.getParent().getBounds(),
			b1 = two.getParent().getBounds(), b2 = four.getParent().getBounds(), c = three.getParent().getBounds();
		// The button row must fit inside the wide panel's height.
		assertTrue(button.getY() + button.getHeight() <= w.height);
		assertEquals(a.x + a.width + 10, b1.x);
		assertEquals(b1.x + b1.width + 10, b2.x);
		assertEquals(b1.x, c.x);
		assertEquals(w.x + w.width, b2.x + b2.width);
		assertEquals(w.x + w.width, c.x + c.width);
		assertEquals(b1.y + b1.height, b2.y + b2.height);
		assertEquals(b1.y + b1.height + 10, c.y);
		assertEquals(a.y + a.height, c.y + c.height);
	}

	@Test
	public void findsByTextNumberAndTimeLeft() throws Exception {
		TestEnv.select("alpha");
		FindDialog dlg = TestEnv.openModal(() -> stwin.gotAction(stwin.findItem), FindDialog.class);
		TestEnv.edt(() -> {
			// The text search ignores case, so GAM finds gamma.
			dlg.txtField.setText("GAM");
			dlg.nextButton.doClick();
		});
		assertEquals("gamma.wav", SongTch.fSong.getName());
		TestEnv.edt(() -> {
			// Going to number 1 picks the first song, index 0.
			dlg.goField.setText("1");
			dlg.goButton.doClick();
		});
		assertEquals(0, SongTch.fNum);
		// The time field must be visible for the time-left search, and 0:30 is expected to land on
		// gamma.
		assertTrue(dlg.timeField.isShowing());
		TestEnv.edt(() -> {
			dlg.timeField.setText("0:30");
			dlg.timeButton.doClick();
		});
		assertEquals("gamma.wav", SongTch.fSong.getName());
		TestEnv.edt(() -> dlg.okButton.doClick());
	}

	@Test
	public void songDialogKeepsKaraokeIntroInGsx() throws Exception {
		// gamma is the current song when the Song dialog opens from the second menu.
		SongFile song = TestEnv.select("gamma");
		File intro = TestEnv.wav("intro", 8);
		JMenuItem item = menuItem(stwin.getJMenuBar().getMenu(1), "Song...");
		SongDialog dlg = TestEnv.openModal(() -> item.doClick(), SongDialog.class);
		TestEnv.choose(() -> dlg.fileButton.doClick(), intro);
		TestEnv.edt(() -> {
			// Start 2, stop 5 and the intro file are kept in gamma's .gsx, and a fresh SongFile on
			// the same file reads them back.
			dlg.startField.setText("2");
			dlg.stopField.setText("5");
			dlg.okButton.doClick();
		});
		SongFile again = new SongFile(song.getFile());
		assertEquals(intro, again.kFile);
		assertEquals(2, again.kFileStart);
		assertEquals(5, again.kFileStop);
		// Dropping the intro and rewriting the .gsx keep later tests from playing it.
		song.kFile = null;
		song.writeGoodSecs();
	}

	@Test
	public void karaokeIntroPlaysUntilItsStopTime() throws Exception {
		// The player must be running, because its HTTP status is polled below.
		TestEnv.waitRunning();
		SongFile song = TestEnv.select("delta");
		song.kFile = TestEnv.wav("intro2", 10);
		song.kFileStart = 2;
		song.kFileStop = 5;
		// latest[0] holds the last playing time seen and latest[1] stops the watcher; an array
		// lets the lambda change them.
		int[] latest = { 0, 0 };
		Thread watch = new Thread(() -> {
			while (latest[1] == 0) {
				try {
					// Failed polls, such as those before anything plays, are ignored and retried.
					String status = new String(new URL("http://localhost:8080/requests/status.xml").openStream().readAllBytes());
					if (status.contains("<state>playing</state>"))
						latest[0] = Integer.parseInt(SongTch.getXMLValue("time", status));
				} catch (Exception e) { }
			}
		});
		long start = System.currentTimeMillis();
		watch.start();
		try {
			// playKIntro must not return before the intro reaches its stop. The 3 seconds from 2
			// to 5 give more than 2.5 s elapsed and a last seen time of at least 4.
			song.playKIntro();
		} finally {
			latest[1] = 1;
			song.kFile = null;
		}
		watch.join(5000);
		assertTrue(System.currentTimeMillis() - start > 2500);
		assertTrue("time " + latest[0], latest[0] >= 4);
	}

	@Test
	public void logWindowHidesOrClearsOldLogs() throws Exception {
		TestEnv.select("alpha");
		// The .gsx starts with two old log lines. Loading beta and writing adds this session's
		// line, so actLog has three entries.
		File gsx = new File(TestEnv.dir, "beta.gsx");
		TestEnv.write(gsx, "LENGTH=14\nACTIVITY LOG\n2026/01/02 1:00 PM Start 0:30, End 0:00\n"
			+ "2026/01/03 1:00 PM Start 0:45, End 0:40\n");
		SongFile song = TestEnv.load(xspf, "beta");
		song.incrSuccesses(3, false);
		song.writeGoodSecs();	// the session's line, as going to another song writes it
		stwin.gotAction(stwin.logItem);
		LogWindow log = stwin.logWin;
		JMenu menu = log.getJMenuBar().getMenu(0);
		menuItem(menu, "Refresh").doClick();
		// Refresh shows only entries 1 and 2, the newer two, and the old-log item toggles all
		// three in and back out.
		assertEquals(song.actLog.elementAt(1) + "\n" + song.actLog.elementAt(2) + "\n", log.textArea.getText());
		log.oldItem.doClick();
		assertEquals(3, log.textArea.getText().split("\n").length);
		log.oldItem.doClick();
		// Clear old drops the first entry, and writing removes its "End 0:00" line from the file.
		menuItem(menu, "Clear old").doClick();
		assertEquals(2, song.actLog.size());
		assertEquals("2026/01/03 1:00 PM Start 0:45, End 0:40", song.actLog.elementAt(0));
		song.writeGoodSecs();
		assertFalse(TestEnv.read(gsx).contains("End 0:00"));
		// beta is set back to red and saved for the other tests.
		song.resetRed();
		song.writeGoodSecs();
		log.setVisible(false);
	}
}
