/*
 * Tests SongFile's title and artist reading and SongTch's name encoders on files built in
 * TestEnv.dir: an ID3v2.3 MP3, an ID3v2.2 MP3 with an ID3v1 tag appended, an M4A atom tree, and an
 * untagged name. A .gsx side file is parsed into length, volume step, start point, per-second
 * counts and an activity log. It is then written back and compared with the input character for
 * character. Growing a song's length is also checked.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

// Titles and artists from tags and file names; the .gsx format and the name encodings
public class SongFileTest {
	@BeforeClass
	public static void setUp() throws Exception {
		// TestEnv.start returns at once after its first call, so every test class shares one
		// window and one temporary folder.
		TestEnv.start();
	}

	// An ID3v2 text frame: v2.2 has 3-letter ids and 3-byte sizes, v2.3 4-letter ids, 4-byte sizes and flags
	static void frame(DataOutputStream out, int version, String id, byte[] text) throws Exception {
		out.writeBytes(id);
		// The size fits in one byte, so text must stay under 255 bytes; the added 1 counts the
		// encoding byte.
		if (version == 2) out.write(new byte[] { 0, 0, (byte) (text.length + 1) });
		else out.write(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0 });
		// Encoding byte 1 (UTF-16 with byte order mark) when the text starts with 0xFF, otherwise
		// 0 (ISO-8859-1); text must not be empty.
		out.write(text[0] == (byte) 0xFF ? 1 : 0);
		out.write(text);
	}

	static File mp3(String name, int version, Object... frames) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("ID3");
		// Version, revision 0, flags 0, then the syncsafe tag size 0,0,1,0, which is 1 shifted by
		// 7 bits, or 128.
		out.write(new byte[] { (byte) version, 0, 0, 0, 0, 1, 0 });
		// Frames alternate id and value; a String value is encoded as ISO-8859-1 and a byte[] is
		// written as given.
		for (int i = 0; i < frames.length; i += 2)
			frame(out, version, (String) frames[i], frames[i + 1] instanceof String
				? ((String) frames[i + 1]).getBytes("ISO-8859-1") : (byte[]) frames[i + 1]);
		out.write(new byte[300]);
		File f = new File(TestEnv.dir, name);
		Files.write(f.toPath(), bytes.toByteArray());
		return f;
	}

	static byte[] v1Tag(String title, String artist) {
		byte[] tag = new byte[128];
		System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
		// Title goes at offset 3 and artist at offset 33, so each must fit in 30 bytes.
		System.arraycopy(title.getBytes(), 0, tag, 3, title.length());
		System.arraycopy(artist.getBytes(), 0, tag, 33, artist.length());
		return tag;
	}

	@Test
	public void titlesAndArtistsFromTagsAndNames() throws Exception {
		SongFile v23 = new SongFile(mp3("v23.mp3", 3, "TIT2", "Blue Sky", "TPE1", "Sun Band", "TALB", "Days"));
		assertEquals("Blue Sky", v23.getTitle());
		assertEquals("Sun Band", v23.getArtist());

		// Byte order mark FF FE, then "Grey" in little-endian UTF-16.
		byte[] utf16 = "\u00FF\u00FEG\0r\0e\0y\0".getBytes("ISO-8859-1");
		File f = mp3("v22.mp3", 2, "TT2", utf16, "TAL", "Days");
		// The v2.2 tag has no artist frame, so the expected artist comes from the appended v1 tag
		// while the title still comes from TT2.
		Files.write(f.toPath(), v1Tag("Old Title", "Old Band"), java.nio.file.StandardOpenOption.APPEND);
		SongFile v22 = new SongFile(f);
		assertEquals("Grey", v22.getTitle());
		assertEquals("Old Band", v22.getArtist());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		atom(out, "ftyp", "M4A ".getBytes());
		byte[] nam = data("\u00A9nam", "Night Song"), art = data("\u00A9ART", "Moon Band");
		byte[] ilst = box("ilst", nam, art);
		// The meta box starts with 4 zero bytes before hdlr and ilst, giving moov > udta > meta >
		// ilst > ©nam, ©ART.
		byte[] meta = box("meta", new byte[4], box("hdlr", new byte[25]), ilst);
		out.write(box("moov", box("mvhd", new byte[100]), box("trak", new byte[8]), box("udta", meta)));
		f = new File(TestEnv.dir, "night.m4a");
		Files.write(f.toPath(), bytes.toByteArray());
		SongFile m4a = new SongFile(f);
		assertEquals("Night Song", m4a.getTitle());
		assertEquals("Moon Band", m4a.getArtist());
		// No descriptor in /proc/self/fd may resolve to the M4A, so reading it must close the file
		// (Linux only).
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals("left open", f.getCanonicalPath(), fd.getCanonicalPath());

		// The file need not exist; the name "07 - Star Band - Far Away" yields artist then title.
		SongFile named = new SongFile(new File(TestEnv.dir, "07 - Star Band - Far Away.flac"));
		assertEquals("Far Away", named.getTitle());
		assertEquals("Star Band", named.getArtist());
	}

	static void atom(DataOutputStream out, String type, byte[] body) throws Exception {
		out.write(box(type, body));
	}

	static byte[] box(String type, byte[]... parts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The size counts the 8-byte header plus every part.
		int size = 8;
		for (byte[] p : parts) size += p.length;
		out.writeInt(size);
		out.write(type.getBytes("ISO-8859-1"));
		for (byte[] p : parts) out.write(p);
		return bytes.toByteArray();
	}

	// An M4A text item: the item box holding a data box of type 1
	static byte[] data(String type, String text) throws Exception {
		byte[] value = text.getBytes("ISO-8859-1");
		byte[] body = new byte[8 + value.length];
		// Bytes 0 to 3 hold type 1; bytes 4 to 7 stay zero before the text.
		body[3] = 1;
		System.arraycopy(value, 0, body, 8, value.length);
		return box(type, box("data", body));
	}

	@Test
	public void gsxReadAndWrittenBackUnchanged() throws Exception {
		String gsx = "VOLUME INCR=5\nSTART LEFT=40\nLENGTH=12/15\n2 1\n5 3\n8 I\n10 2\n"
			+ "ACTIVITY LOG\n2026/01/02 1:00 PM Start 0:40, End 0:30\n";
		TestEnv.write(new File(TestEnv.dir, "format.gsx"), gsx);
		SongFile song = new SongFile(new File(TestEnv.dir, "format.wav"));
		assertEquals(12, song.getLength());
		assertEquals(5, song.volIncr);
		assertEquals(40, song.startToDo);
		// A line's value holds from its second until the next line: second 1 gets 0, second 4 gets
		// 1 from "2 1", second 9 falls under "8 I" and second 14 under "10 2".
		assertEquals(0, song.getSuccesses(1));
		assertEquals(1, song.getSuccesses(4));
		assertTrue(song.isInst(9));
		assertEquals(2, song.getSuccesses(14));
		assertEquals(15, song.secsToDo);
		assertEquals(1, song.actLog.size());
		song.fileChanged = true;
		song.writeGoodSecs();
		assertEquals(gsx, TestEnv.read(new File(TestEnv.dir, "format.gsx")));
	}

	@Test
	public void lengthGrowingByThreeOrLessPadsWithLastCount() throws Exception {
		SongFile song = new SongFile(new File(TestEnv.dir, "grow.wav"), 10);
		song.setToReqSuc(10);
		// Growing 10 to 12 expects second 12 to repeat the last count, 3. Growing 12 to 20 expects
		// the new second 13 to be 0.
		song.setLength(12);
		assertEquals(3, song.getSuccesses(12));
		song.setLength(20);
		assertEquals(0, song.getSuccesses(13));
	}

	@Test
	public void namesEncodedAndDecoded() throws Exception {
		String path = "/music/Rock & Roll/It's \"Caf\u00e9\".mp3";
		// Space, &, ' and " become %XX, but é is left as it is.
		assertEquals("/music/Rock%20%26%20Roll/It%27s%20%22Caf\u00e9%22.mp3", SongTch.asc2hex(path, true, false));
		assertEquals(path, SongTch.hex2asc(SongTch.asc2hex(path, true, false)));
		// ' and & become decimal entities, and é comes out as Â followed by é.
		assertEquals("It&#39;s &#38; Caf\u00c2\u00e9", SongTch.asc2dec("It's & Caf\u00e9"));
		assertEquals("It's & Caf\u00e9", SongTch.hex2asc(SongTch.asc2dec("It's & Caf\u00e9")));
		// hex2asc also decodes the named entities &quot; and &amp;.
		assertEquals("\"Rock\" & Roll", SongTch.hex2asc("&quot;Rock&quot; &amp; Roll"));
	}
}
