/*
 * Shows a confirmation dialog with two bulk reset buttons and a single Cancel button. Each reset
 * button calls the matching reset on the main window for all songs and then hides the dialog.
 */
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ResetAllDialog extends NTIDialog {
	SongTch stwin;
	JButton yelButton = new JButton("To yellow");
	JButton redButton = new JButton("To red");

	public ResetAllDialog(Frame frame) {
		// The cast requires the owner frame to be the SongTch main window; any other frame throws
		// ClassCastException.
		stwin = (SongTch) frame;

		setTitle("Reset all songs");
		useOneButton("Cancel");
		addField(null, new JLabel(
 "Are you sure?  All songs are affected and the changes cannot be undone."), 430);
		addFieldPlus(null, yelButton, 100);
		addText(
 "Changes finished (green) parts to yellow, leaving instrumental and unfinished parts as is",
				320, 30);
		addFieldPlus(null, redButton, 100);
		addText(
 "Changes the entirety of each song to red",
				320, 30);
		addFinishingTouches();
	}

	// Handle other buttons (not ok)
	public void otherAction(JComponent component) {
		if (component == yelButton) {
			stwin.resetAllYellow();
			setVisible(false);
		} else if (component == redButton) {
			stwin.resetAllRed();
			setVisible(false);
		}
	}

	// Nothing to do when OK clicked
	public boolean okAction() {
		return true;
	}
}
