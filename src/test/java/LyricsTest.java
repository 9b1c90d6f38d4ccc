/*
 * Checks lyrics handling through the main window and SongFile. A .lrc file is shown without its
 * tags and time stamps, underlined text is saved with underscores and shown again as underline,
 * and an edit can be undone. Lyrics missing locally are fetched over HTTP from a local server
 * process and cached as .lrc. Both tests share one window and a five-second song.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

// Lyrics from the .lrc file or the lyrics site, edited and underlined
public class LyricsTest {
	static SongTch stwin;

	@BeforeClass
	public static void setUp() throws Exception {
		stwin = TestEnv.start();
		TestEnv.loaded("lyrics", "words", TestEnv.wav("words", 5));
	}

	/**
	 * Whole text of the lyrics pane as the user sees it.
	 */
	static String shown() throws Exception {
		return stwin.lyricsPane.getDocument().getText(0, stwin.lyricsPane.getDocument().getLength());
	}

	@Test
	public void lrcShowsEditsAndUnderlines() throws Exception {
		SongFile song = TestEnv.select("words");
		File lrc = song.getDataFile("lrc");
		// The [ar:...] line is expected to vanish and the time stamps to be stripped, while the
		// line with no stamp stays as written.
		TestEnv.write(lrc, "[ar:Nobody]\n[00:01.00]First line\n[00:04.50]Second line here\nplain line\n");
		stwin.hideLyrics();
		// A mouse release on the pane after hiding is what brings the lyrics back here.
		stwin.mouseReleased(TestEnv.mouse(stwin.lyricsPane, MouseEvent.MOUSE_RELEASED, 20, 20));
		assertEquals("First line\nSecond line here\nplain line\n", shown());

		// Underlining the six letters of "Second" must save them with underscores around them in
		// the .lrc file.
		int at = shown().indexOf("Second");
		stwin.lyricsPane.select(at, at + 6);
		stwin.gotAction(stwin.lyricsUlineItem);
		stwin.saveLyrics();
		assertEquals("First line\n_Second_ line here\nplain line\n", TestEnv.read(lrc));

		stwin.hideLyrics();
		// After a reload the underscores are gone from the text. at+1 lies inside "Second" and is
		// underlined, while at+8 is the i of "line" and is not.
		stwin.showLyrics();
		assertEquals("First line\nSecond line here\nplain line\n", shown());
		assertTrue(StyleConstants.isUnderline(stwin.lyricsPane.getStyledDocument().getCharacterElement(at + 1).getAttributes()));
		assertFalse(StyleConstants.isUnderline(stwin.lyricsPane.getStyledDocument().getCharacterElement(at + 8).getAttributes()));

		// An insert made straight into the document is undone by a single Undo, back to the loaded
		// text.
		stwin.lyricsPane.getDocument().insertString(0, "changed ", null);
		stwin.gotAction(stwin.lyricsUndoItem);
		assertEquals("First line\nSecond line here\nplain line\n", shown());

		// Text with no trailing newline is saved as it stands, wrapped in underscores.
		stwin.lyricsPane.setText("my own words");
		stwin.lyricsPane.selectAll();
		stwin.gotAction(stwin.lyricsUlineItem);
		stwin.saveLyrics();
		assertEquals("_my own words_", TestEnv.read(lrc));
		// Clearing the changed flag lets hideLyrics run with nothing left to save.
		stwin.isLyricChanged = false;
		stwin.hideLyrics();
	}

	@Test
	public void lyricsFromTheSiteStandIn() throws Exception {
		// Each folder and file under site is named by the lowercased artist and title with spaces
		// and symbols removed.
		File site = new File(TestEnv.dir, "site");
		new File(site, "alphaband").mkdirs();
		new File(site, "saltpepper").mkdirs();
		TestEnv.write(new File(site, "alphaband/firstsong.txt"), "Hello there\nSecond line\n");
		TestEnv.write(new File(site, "saltpepper/nextsong.txt"), "Found by search\n");
		// Opening a socket on port 0 and closing it gives a free port for the server process.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The lyrics server runs as a separate Java process on that port and serves files from
		// site.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"stubs/lyrics/LyricsSite.java", "" + port, site.getPath()).inheritIO().start();
		try {
			// Waits until a connection succeeds, so the lookups below do not race the server's
			// start.
			assertTrue(TestEnv.waitFor(() -> {
				try (Socket s = new Socket("localhost", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 30));
			// Java's HTTP proxy properties send the lookups to the local server, whatever host
			// they name.
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", "" + port);

			// A plain "Artist - Title" name is found and cached as .lrc. The name with a track
			// number and an ampersand is still matched, through a search. An unknown song gives
			// null and writes no file.
			SongFile direct = new SongFile(new File(TestEnv.dir, "Alpha Band - First Song.wav"));
			assertEquals("Hello there\nSecond line\n", direct.readLyrics());
			assertTrue(direct.getDataFile("lrc").exists());
			SongFile searched = new SongFile(new File(TestEnv.dir, "01 - Salt & Pepper - Next Song.wav"));
			assertEquals("Found by search\n", searched.readLyrics());
			SongFile missing = new SongFile(new File(TestEnv.dir, "Gamma - Nowhere.wav"));
			assertNull(missing.readLyrics());
			assertFalse(missing.getDataFile("lrc").exists());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.destroy();
		}
	}
}
