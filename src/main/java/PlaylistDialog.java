import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public class PlaylistDialog extends NTIDialog
	implements KeyListener {
	SongTch stwin;
	JMenuItem newItem = new JMenuItem("New...");
	JMenuItem openItem = new JMenuItem("Open...");
	String plName;
	File file = null;
	Vector<SongFile> songs = new Vector<SongFile>();
	boolean songsChanged = false;
	boolean playlistChanged = false;
	JButton fileButton = new JButton("Playlist file");
	JList songList = new JList();
	JButton addButton = new JButton("Add");
	JButton delButton = new JButton("Delete");
	JFileChooser pChooser, fChooser;

	public PlaylistDialog(Frame frame) {
		// The frame passed in must be a SongTch, or this cast throws.
		stwin = (SongTch) frame;

		plName = stwin.plName;

		if (plName != null)
			file = new File(plName);

		setTitle("Playlist");

		menuBar = new JMenuBar();
		JMenu menu;

		menuBar.add(menu = new JMenu("Playlist"));
		menu.add(newItem);
		menu.add(openItem);
		newItem.addActionListener(this);
		openItem.addActionListener(this);

		setJMenuBar(menuBar);

		setItemWidth(240);

		addField(null, fileButton, getFieldWidth());
		// List needs to be in a scroller
		JScrollPane sPane;
		addField(null, sPane = new JScrollPane(songList),
			getFieldWidth(), 320);
		songList.addKeyListener(this);
		sPane.addKeyListener(this);
		addButton(addButton, "Add");
		addButton(delButton, "Delete");
		addButtonRow(getFieldWidth());

		if (file != null) {
			fileButton.setText(file.getName());
			fileButton.setToolTipText(file.getPath());
		}

		if (stwin.songs != null && stwin.songs.size() > 0) {
			// The vector is copied so adds and deletes stay local until OK, but the SongFile
			// objects are shared with the main window.
			for (int i = 0; i < stwin.songs.size(); i++)
				songs.addElement(stwin.songs.elementAt(i));
			setListData();
		}

		addFinishingTouches();

		// Create file choosers
		if (file != null)
			pChooser = new JFileChooser(file.getParentFile());
		else
			pChooser = new JFileChooser(stwin.dir);
		pChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		pChooser.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory())
					return true;
				// The match is case-sensitive, so names ending in ".XSPF" are not listed here,
				// though choosePlaylist accepts them.
				return file.getName().endsWith(".xspf");
			}
			public String getDescription() {
				return "Playlists";
			}
		});

		fChooser = new JFileChooser(stwin.dir);
		fChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fChooser.setMultiSelectionEnabled(true);
		fChooser.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory())
					return true;
				String name = file.getName().toLowerCase();
				// The name is lowercased before comparing, so only lowercase entries in extList
				// can ever match.
				for (String s : stwin.extList)
					if (name.endsWith("." + s))
						return true;
				return false;
			}
			public String getDescription() {
				return "Music files";
			}
		});
	}

	public void keyTyped(KeyEvent event) {}

	public void keyPressed(KeyEvent event) {}

	// Read a selection of keys
	public void keyReleased(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.VK_DELETE:
			// The Delete key takes the same path as the Delete button.
			otherAction(delButton);
			break;
		default:
			break;
		}
	}

	// Write the data from the songs vector to the list of songs
	private void setListData() {
		String[] fileList = new String[songs.size()];
		for (int i = 0; i < fileList.length; i++)
			fileList[i] = songs.elementAt(i).getName();
		songList.setListData(fileList);
		songList.updateUI();
	}

	// Called after a playlist file has been picked via the file button
	// or new/open
	void choosePlaylist(File file) {
		playlistChanged = true;
		boolean writeIt = false;
		// A name without the suffix stands for the playlist file with it, when that one exists
		if (!file.exists() && new File(file.getPath() + ".xspf").exists())
			file = new File(file.getPath() + ".xspf");

		// Asks only when the list has unsaved edits and the file exists. An existing file is
		// otherwise loaded, and a new name keeps the current songs.
		if (songsChanged && file.exists()) {
			Object[] poss = new Object[2];
			poss[0] = "Overwrite the existing file with the current playlist";
			poss[1] = "Load the file and discard changes to the current playlist";
			Object choice = JOptionPane.showInputDialog(this, "Do you want to overwrite the file or discard the changes you have made?",
				"Overwrite or discard changes",
				JOptionPane.QUESTION_MESSAGE, null, poss, poss[0]);

			if (choice == null)
				return;
			// An identity comparison works because the option dialog returns one of the objects in
			// poss.
			writeIt = (choice == poss[0]);
		}

		this.file = file;
		plName = this.file.getPath();			

		if (!writeIt) {
			if (this.file.exists()) {
				// Read in existing playlist
				songs = stwin.readPlaylist(plName);
				// A null result from readPlaylist is treated as an empty playlist.
				if (songs == null)
					songs = new Vector<SongFile>();
				songsChanged = false;
				setListData();
			}
			else if (!plName.endsWith(".xspf") &&
				!plName.endsWith(".XSPF")) {
				// If adding suffix, create a new file object to wipe out
				// what had just previously been picked
				plName += ".xspf";
				// The name stored and shown always ends in the playlist suffix for a new file.
				this.file = new File(plName);
			}
		}
		// Show file name on button
		fileButton.setText(this.file.getName());
		fileButton.setToolTipText(plName);
	}

	// Handle file choosing and dialog menu selections
	public void otherAction(JComponent component) {
		if (component == fileButton || component == newItem
				|| component == openItem) {
			// Select file

			if (file != null) {
				pChooser.setCurrentDirectory(file.getParentFile());
				// New proposes a blank name rather than the current file.
				pChooser.setSelectedFile(component == newItem ?
					new File("") : file);
			}

			String prompt = (component == newItem ? "Enter file name" : "Select");

			if (pChooser.showDialog(this, prompt) !=
					JFileChooser.APPROVE_OPTION)
				return;

			File file = pChooser.getSelectedFile();
			// Picking the current file again changes nothing.
			if (file != null && !file.equals(this.file)) {
				if (component == newItem) {
					// Check that it doesn't already exist, also with the suffix that choosePlaylist adds
					if (file.exists() || new File(file.getPath() + ".xspf").exists()) {
						ErrorPopup.show(this, file.getName() +
							" already exists");
						return;
					}
					// Wipe out the current songs vector
					songs.removeAllElements();
					setListData();
					// The list is cleared and marked unchanged first, so choosePlaylist loads
					// nothing and does not ask about overwriting.
					songsChanged = false;
				}
				choosePlaylist(file);
			}
		}
		else if (component == addButton) {
			// Add songs, or all music files in chosen directories
			fChooser.setCurrentDirectory(stwin.dir);
			if (fChooser.showDialog(this, "Select") !=
					JFileChooser.APPROVE_OPTION)
				return;

			File[] files = fChooser.getSelectedFiles();
			if (files == null || files.length == 0)
				return;
			// The next Add starts in the folder of the first selected item.
			stwin.dir = files[0].getParentFile();

			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						// Only a directory's direct entries are taken; its subdirectories are not
						// searched.
						File[] dirFiles = files[i].listFiles(musicFilter);
						if (dirFiles != null && dirFiles.length != 0) {
							for (int j = 0; j < dirFiles.length; j++)
								addSong(dirFiles[j]);
						}
						else
							ErrorPopup.show(this, "Found no music files in " + files[i].getName());
					}
					else
						addSong(files[i]);
				}
			} finally {
				// The cursor is restored even if adding a song throws.
				setCursor(Cursor.getDefaultCursor());
			}
			setListData();
		}
		else if (component == delButton) {
			// Delete selected songs from list
			int[] indices = songList.getSelectedIndices();
			// Check if there is anything to do
			if (indices == null || indices.length == 0)
				return;
			// Remove them from the songs vector
			for (int i = indices.length - 1; i >= 0; i--)
				songs.removeElementAt(indices[i]);
			// Indices are removed highest first, so each removal leaves the lower indices still
			// valid.
			songsChanged = true;
			setListData();
		}
	}

	// Add a song unless it's already in the list
	void addSong(File file) {
		// Check to see if it's there first
		int i;
		// Duplicates are judged by path string, so one file reached through two different paths is
		// added twice.
		for (i = 0; i < songs.size(); i++)
			if (file.getPath().equals(songs.elementAt(i).getPath()))
				break;
		if (i < songs.size())
			return;

		songs.add(new SongFile(file));
		songsChanged = true;
	}

	// File filter to recognize extensions in extList (see SongTch)
	FilenameFilter musicFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			name = name.toLowerCase();
			for (String s : stwin.extList)
				if (name.endsWith("." + s))
					return true;
			return false;
		}
	};

	// Save new/modified/opened list
	public boolean okAction() {
		if (plName == null) {
			ErrorPopup.show(this, "No playlist name has been chosen");
			// Returning false refuses OK until a file has been picked.
			return false;
		}

		// Writes only when a file was picked or the songs were edited.
		if (playlistChanged || songsChanged) {
			stwin.choosePlaylist(plName, songs);
			stwin.writeSongs(plName);
		}

		return true;
	}
}
