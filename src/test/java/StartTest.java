/*
 * Checks startup through TestEnv.start: the window shows, and once VLC runs the playlist holds
 * long.wav (6 seconds) first, then the 3-second song.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	// The window opens, VLC starts, both songs get their lengths from VLC, longest first
	@Test
	public void startsWithPlaylistFromVLC() throws Exception {
		SongTch stwin = TestEnv.start();
		assertTrue(stwin.isShowing());
		TestEnv.waitRunning();
		assertEquals(2, TestEnv.startSongs.size());
		assertEquals("long.wav", TestEnv.startSongs.elementAt(0).getName());
		assertEquals(6, TestEnv.startSongs.elementAt(0).getLength());
		assertEquals(3, TestEnv.startSongs.elementAt(1).getLength());
		// Both secsToDo and startToDo are expected at 21, and the log line shows Start 0:21.
		assertEquals(21, TestEnv.startSongs.elementAt(0).secsToDo);
		assertEquals(21, TestEnv.startSongs.elementAt(0).startToDo);
		assertTrue(TestEnv.startSongs.elementAt(0).getLogLine().contains(" Start 0:21,"));
	}
}
