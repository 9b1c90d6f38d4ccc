import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// The one SongTch of the test run, started as main starts it on a playlist of two WAV files, with
// user.home in a temporary folder and the real VLC through stubs/vlc/vlc
class TestEnv {
	static File dir;
	static SongTch stwin;
	static Vector<SongFile> startSongs;

	/**
	 * Every test class shares this one window and VLC. Later calls return it, and synchronized
	 * keeps two classes from starting two.
	 */
	static synchronized SongTch start() throws Exception {
		if (stwin != null) return stwin;
		dir = Files.createTempDirectory("songtch").toFile();
		open(dir);	// VLC runs as another user when the tests run as root
		// This is set before main runs, and SongTch.txt below is written into this home.
		System.setProperty("user.home", dir.getPath());
		File vlc = new File("stubs/vlc/vlc").getAbsoluteFile();
		// VLC plays to ALSA's null device, so the tests need no sound hardware.
		write(new File(dir, "SongTch.txt"), "PLAYERCMD=" + vlc + "\nPLAYEROPT=--aout=alsa --alsa-audio-device=null\n");
		new ProcessBuilder(vlc.getPath(), "--version").redirectErrorStream(true).start().waitFor();
		String xspf = playlist("start", wav("short", 3), wav("long", 6));
		// VLC and every child process are killed when the JVM ends, so none outlive the test run.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (stwin != null && stwin.vlcProc != null) stwin.vlcProc.destroy();
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		}));
		SongTch.main(new String[] { xspf });
		stwin = SongTch.stwin;
		// This is a copy, so later playlist loads do not change the start songs.
		startSongs = new Vector<SongFile>(SongTch.songs);
		return stwin;
	}

	static void open(File f) {
		// false makes the folder readable and searchable by every user, not only the owner.
		f.setReadable(true, false);
		f.setExecutable(true, false);
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	// A WAV file of a quiet tone, secs seconds long
	static File wav(String name, int secs) throws Exception {
		return wav(new File(dir, name + ".wav"), secs);
	}

	static File wav(File f, int secs) throws Exception {
		// 8000 Hz, 16-bit mono, signed little-endian is 16000 bytes a second. For example, 3
		// seconds is 48000 bytes, or 24000 frames.
		AudioFormat fmt = new AudioFormat(8000, 16, 1, true, false);
		byte[] data = new byte[secs * 16000];
		// Only the low byte of each sample is set, to 0..38, so the tone is very quiet. It repeats
		// every 40 bytes, which is 20 samples or 400 Hz.
		for (int i = 0; i < data.length; i += 2) data[i] = (byte) (i % 40);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, secs * 8000),
			AudioFileFormat.Type.WAVE, f);
		open(f);
		return f;
	}

	// An XSPF playlist in the form writeSongs writes
	static String playlist(String name, File... files) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<playlist xmlns=\"http://xspf.org/ns/0/\" version=\"1\">\n\t<trackList>\n");
		for (File f : files)
			sb.append("\t\t<track>\n\t\t\t<location>file:///" + SongTch.asc2hex(f.getPath(), true, false)
				+ "</location>\n\t\t</track>\n");
		File f = new File(dir, name + ".xspf");
		write(f, sb.append("\t</trackList>\n</playlist>\n").toString());
		return f.getPath();
	}

	// Write a playlist of the files and load it once VLC runs, selecting its song named first
	static String loaded(String name, String first, File... files) throws Exception {
		String xspf = playlist(name, files);
		waitRunning();
		load(xspf, first);
		return xspf;
	}

	// Load a playlist as Playlist > Recent does, and select its song named name
	static SongFile load(String xspf, String name) throws Exception {
		stwin.choosePlaylist(xspf, stwin.readPlaylist(xspf));
		return select(name);
	}

	static SongFile select(String name) {
		for (int i = 0; i < SongTch.songs.size(); i++)
			if (SongTch.songs.elementAt(i).getName().equals(name + ".wav")) {
				stwin.goToSong(i);
				return SongTch.fSong;
			}
		throw new AssertionError(name + " not in the playlist");
	}

	static boolean waitFor(BooleanSupplier cond, int secs) throws InterruptedException {
		// This polls every 50 ms, 20 times a second. The last check after the loop lets a
		// condition met at the deadline count.
		for (int i = 0; i < secs * 20 && !cond.getAsBoolean(); i++) Thread.sleep(50);
		return cond.getAsBoolean();
	}

	static void waitRunning() throws InterruptedException {
		// VLC must also answer sendCmd(null), not only be marked running.
		if (!waitFor(() -> stwin.isRunning && stwin.sendCmd(null) != null, 20))
			throw new AssertionError("VLC is not running");
	}

	static MouseEvent mouse(Component c, int id, int x, int y) {
		return new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 0, false);
	}

	// The first showing component of a type in all windows, popups included
	static <T> T find(Class<T> type, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			T t = find(w, type, test);
			if (t != null) return t;
		}
		return null;
	}

	static <T> T find(Component c, Class<T> type, Predicate<T> test) {
		// Components that are not showing are skipped, so hidden or disposed windows never match.
		// The search is depth first.
		if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type, test);
				if (t != null) return t;
			}
		return null;
	}

	// Runs on the event thread, as the window's own clicks do, and waits until it has run
	static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	// Starts an action that opens a modal window on the event thread, and waits for the window
	static <T extends Window> T openModal(Runnable action, Class<T> type) throws InterruptedException {
		SwingUtilities.invokeLater(action);
		// waitFor's result is not used here. The null check below reports the failure.
		waitFor(() -> find(type, w -> true) != null, 10);
		T w = find(type, t -> true);
		if (w == null) throw new AssertionError("no " + type.getName() + " opened");
		return w;
	}

	// Starts an action that opens a file chooser, chooses the files and waits for the action to end
	static void choose(Runnable action, File... files) throws Exception {
		SwingUtilities.invokeLater(action);
		waitFor(() -> find(JFileChooser.class, c -> true) != null, 10);
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		edt(() -> {
			if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
			else chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
		// An empty task on the event thread returns only after the events the action queued before
		// it have run.
		edt(() -> {});
	}

	// Starts an action that shows an error box, closes the box and returns its message
	static String closeError(Runnable action) throws Exception {
		SwingUtilities.invokeLater(action);
		waitFor(() -> find(JOptionPane.class, p -> true) != null, 10);
		JOptionPane pane = find(JOptionPane.class, p -> true);
		// This is null when no box opens within 10 seconds.
		if (pane == null) return null;
		edt(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		edt(() -> {});
		// "" + turns a null message into "null" and any other object into its string.
		return "" + pane.getMessage();
	}
}
