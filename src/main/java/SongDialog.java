import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class SongDialog extends NTIDialog {
	SongTch stwin;
	File file = null;
	SongFile sf = null;
	JTextField startField = new JTextField();
	JTextField stopField = new JTextField();
	JButton fileButton = new JButton();
	// Get rid of the karaoke intro file
	JButton clearButton = new JButton("Clear");
	JFileChooser fChooser;

	public SongDialog(Frame frame) {
		stwin = (SongTch) frame;
		sf = stwin.fSong;
		// kFile may be null, meaning the song has no intro file yet.
		file = sf.kFile;

		setTitle("Options for " + sf.getTitle());
		setDescWidth(120);
		setItemWidth(140);
		addField("Start time (secs)", startField);
		addField("Stop time (secs)", stopField);
		addField(null, fileButton, getFieldWidth());
		addField(null, clearButton, getFieldWidth());

		// Time fields are enabled only when a file is chosen
		startField.setText("" + sf.kFileStart);
		stopField.setText("" + sf.kFileStop);
		setButtonText();
		addFinishingTouches();

		// Create a JFileChooser
		if (file != null) 
			fChooser = new JFileChooser(file);
		else
			fChooser = new JFileChooser(stwin.dir);
		// Directories can also be selected, and the result is stored as the intro file.
		fChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	}

	// Put filename on button
	void setButtonText() {
		if (file == null) {
			fileButton.setText("Choose karaoke intro file");
			enableButtons(false);
		}
		else {
			fileButton.setText(file.getName());
			fileButton.setToolTipText(file.getPath());
			enableButtons(true);
		}
	}

	void enableButtons(boolean enable) {
		startField.setEnabled(enable);
		stopField.setEnabled(enable);
	}

	// Handle other buttons (not ok)
	public void otherAction(JComponent component) {
		if (component == fileButton) {
			// Choose karaoke file
			if (fChooser.showDialog(this, "Select") !=

					JFileChooser.APPROVE_OPTION)
				return;

			File file = fChooser.getSelectedFile();
			if (file == null)
				return;
			this.file = file;
		}
		else if (component == clearButton)
			file = null;

		setButtonText();
	}

	// Write the karaoke file info to the song file object
	public boolean okAction() {
		// Scan the fields for valid numbers
		int starts, stops;
		try {
			// Both fields are parsed even when disabled, so they must still hold integers for OK
			// to succeed.
			starts = Integer.parseInt(startField.getText());
		} catch (java.lang.NumberFormatException e) {
			ErrorPopup.show(this, "Invalid Start number");
			return false;
		}

		try {
			stops = Integer.parseInt(stopField.getText());
		} catch (java.lang.NumberFormatException e) {
			ErrorPopup.show(this, "Invalid Stop number");
			return false;
		}

		// With an intro file, equal times are rejected as well; disabled fields are not checked.
		if (file != null && stops <= starts) {
			ErrorPopup.show(this, "Stop time must be larger than Start time");
			return false;
		}

		// Clear stores a null file but keeps the entered times.
		sf.kFile = file;
		sf.kFileStart = starts;
		sf.kFileStop = stops;

		// Note potential change
		sf.fileChanged = true;

		sf.writeGoodSecs();

		return true;
	}
}
