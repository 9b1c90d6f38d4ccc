import java.awt.Component;

import javax.swing.JOptionPane;

public class ErrorPopup {
	// Show the message in a modal error box over its parent
	static void show(Component parent, String message) {
		// The box is modal, so the caller only continues after the user closes it.
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
