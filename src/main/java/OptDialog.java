/*
 * Lets the user edit program-wide settings kept as static fields of SongTch. The constructor lays
 * out the form and then copies each static into its control. okAction parses and writes the values
 * back. The player command, options, password and store folder are held in instance copies until
 * OK: PlayDialog and the folder chooser in otherAction change only these copies. okAction parses
 * all six numbers before writing anything, and a change of player settings ends the running player
 * process and clears the main window's isRunning flag.
 */
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class OptDialog extends NTIDialog {
	/**
	 * Main window, used by okAction to apply a changed required count and to stop the player
	 * process.
	 */
	SongTch stwin;
	// Read and written by PlayDialog
	String playerCmd = SongTch.playerCmd;
	String playerOpt = SongTch.playerOpt;
	String passwd = SongTch.passwd;
	/**
	 * Working copy of the store folder. A null value shows "Choose folder" on the button, and only
	 * okAction copies it into SongTch.
	 */
	File storeDir = SongTch.storeDir;
	JTextField reqField = new JTextField();
	JTextField delayField = new JTextField();
	JTextField repeatField = new JTextField();
	JTextField leadField = new JTextField();
	JTextField postField = new JTextField();
	JTextField skipField = new JTextField();
	JRadioButton stopRadio = new JRadioButton("Stop");
	JRadioButton contRadio = new JRadioButton("Continue");
	JRadioButton enableRadio = new JRadioButton("Enable");
	JRadioButton disableRadio = new JRadioButton("Disable");
	JComboBox<String> orderBox = new JComboBox<String>(SongTch.orderType);
	JCheckBox scrollBox = new JCheckBox("Auto scroll");
	JRadioButton withRadio = new JRadioButton("With music files");
	JRadioButton oneRadio = new JRadioButton("In one folder");
	JButton dirButton = new JButton();
	JRadioButton yesRadio = new JRadioButton("Yes");
	JRadioButton noRadio = new JRadioButton("No");
	JTextField extField = new JTextField();
	JButton playerButton = new JButton("Player program...");

	public OptDialog(SongTch stwin) {
		this.stwin = stwin;

		// Each newRadioGroup call comes just before one of the four radio-button pairs:
		// after-song, click, storage and launch.
		setTitle("Options");
		setDescWidth(160);
		setItemWidth(240);
		addField("Required successes", reqField, 60);
		addFieldPlus("Delay (secs)", delayField, 60);
		addField("Repeat (secs)", repeatField, 60);
		addFieldPlus("Lead size (secs)", leadField, 60);
		addField("Post size (secs)", postField, 60);
		addField("Skip size (secs)", skipField, 60);
		newRadioGroup();
		addFieldPlus("After a song", stopRadio, 110);
		addField(null, contRadio, 110);
		newRadioGroup();
		addFieldPlus("Click for lyrics", enableRadio, 110);
		addField(null, disableRadio, 110);
		addFieldPlus("Order", orderBox);
		addField(null, scrollBox, 120);
		newRadioGroup();
		addFieldPlus("Keep song data", withRadio, 150);
		addField(null, oneRadio, 150);
		addField("Folder", dirButton, getItemWidth());
		newRadioGroup();
		addFieldPlus("External launch", yesRadio, 110);
		addField(null, noRadio, 110);
		addField("Music extensions", extField);
		addField(null, playerButton, getFieldWidth());

		// Controls are filled only after the layout, from the current statics. An afterSongOpt of
		// 'C' selects Continue and any other value selects Stop, and a true storeOpt selects the
		// one-folder choice.
		reqField.setText("" + SongTch.reqSuc);
		delayField.setText("" + SongTch.delay);
		repeatField.setText("" + SongTch.repeat);
		leadField.setText("" + SongTch.leadSize);
		postField.setText("" + SongTch.postSize);
		skipField.setText("" + SongTch.skipSize);
		(SongTch.afterSongOpt == 'C' ? contRadio : stopRadio).setSelected(true);
		(SongTch.clickOpt ? enableRadio : disableRadio).setSelected(true);
		orderBox.setSelectedIndex(SongTch.orderBy);
		scrollBox.setSelected(SongTch.autoScrollOpt);
		(SongTch.storeOpt ? oneRadio : withRadio).setSelected(true);
		(SongTch.extLaunch ? yesRadio : noRadio).setSelected(true);
		// The extensions are shown joined by commas, the same form okAction splits; for example,
		// [mp3, wav] becomes "mp3,wav".
		extField.setText(String.join(",", SongTch.extList));
		setDirText();
		addFinishingTouches();
	}

	// Put the folder name on its button
	void setDirText() {
		dirButton.setText(storeDir == null ? "Choose folder" : storeDir.getPath());
		dirButton.setToolTipText(dirButton.getText());
	}

	// Handle other buttons (not ok)
	public void otherAction(JComponent component) {
		// The player button opens PlayDialog over this dialog, which updates playerCmd, playerOpt
		// and passwd here. Those copies take effect only in okAction.
		if (component == playerButton) {
			new PlayDialog(this).showAndDispose();
		} else if (component == dirButton) {
			// The chooser opens at the current folder. Cancelling, or ending with no selected
			// file, leaves storeDir and the button as they were.
			JFileChooser chooser = new JFileChooser(storeDir);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showDialog(this, "Select") != JFileChooser.APPROVE_OPTION
					|| chooser.getSelectedFile() == null)
				return;
			storeDir = chooser.getSelectedFile();
			setDirText();
		}
	}

	// Read a number field, telling the user when it is not one
	int getNumber(JTextField field, String name) {
		try {
			// Parsing is strict: "ten", "" and " 4" all fail, as does a value outside the int
			// range.
			return Integer.parseInt(field.getText());
		} catch (NumberFormatException e) {
			// The popup is shown before the exception is rethrown, so the caller gets one message
			// and stops at the first bad field.
			ErrorPopup.show(this, "Invalid " + name + " number");
			throw e;
		}
	}

	// Give every value back to the main window
	public boolean okAction() {
		// All six numbers are parsed before any static is touched. One bad field, such as Skip
		// size "ten", returns false and leaves every setting unchanged, including the required
		// count.
		int req, delay, repeat, lead, post, skip;
		try {
			req = getNumber(reqField, "Required successes");
			delay = getNumber(delayField, "Delay");
			repeat = getNumber(repeatField, "Repeat");
			lead = getNumber(leadField, "Lead size");
			post = getNumber(postField, "Post size");
			skip = getNumber(skipField, "Skip size");
		} catch (NumberFormatException e) {
			return false;
		}

		SongTch.delay = delay;
		SongTch.repeat = repeat;
		SongTch.leadSize = lead;
		SongTch.postSize = post;
		SongTch.skipSize = skip;
		// Radio and check box states map back the way the constructor read them: Continue gives
		// 'C' and otherwise 'S'; the one-folder choice gives storeOpt true.
		SongTch.afterSongOpt = contRadio.isSelected() ? 'C' : 'S';
		SongTch.clickOpt = enableRadio.isSelected();
		SongTch.orderBy = orderBox.getSelectedIndex();
		SongTch.autoScrollOpt = scrollBox.isSelected();
		SongTch.storeOpt = oneRadio.isSelected();
		SongTch.storeDir = storeDir;
		SongTch.extLaunch = yesRadio.isSelected();
		// The list is rebuilt from the text. Each comma-separated part is lowercased and added
		// once, so "MP3,wav,mp3" gives [mp3, wav]; spaces around a part are kept.
		SongTch.extList.clear();
		for (String ext : extField.getText().split(","))
			if (!SongTch.extList.contains(ext.toLowerCase()))
				SongTch.extList.add(ext.toLowerCase());
		// Only a changed count goes through the main window's setReqSuc. In the tests this
		// recomputes each song's seconds to do; for example, a 19-second song at a count of 4
		// needs (19+1)*4 = 80.
		if (req != SongTch.reqSuc)
			stwin.setReqSuc(req);

		// A new player, options or password needs a new server, which MonitorStatus starts
		if (!playerCmd.equals(SongTch.playerCmd) || !playerOpt.equals(SongTch.playerOpt)
				|| (passwd != null && !passwd.equals(SongTch.passwd))) {
			// A null passwd copy never causes this restart by itself, while playerCmd and
			// playerOpt must be non-null for the equals calls above.
			SongTch.playerCmd = playerCmd;
			SongTch.playerOpt = playerOpt;
			SongTch.passwd = passwd;
			// The old process is destroyed and the state button disabled. isRunning is cleared
			// even when no process exists.
			if (stwin.vlcProc != null) {
				stwin.vlcProc.destroy();
				stwin.vlcProc = null;
				stwin.stateButton.setEnabled(false);
			}
			stwin.isRunning = false;
		}
		return true;
	}
}
