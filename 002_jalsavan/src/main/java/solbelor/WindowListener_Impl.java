package solbelor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Ends the program when the main window is closed.
 */
public class WindowListener_Impl extends WindowAdapter {

	public void windowClosing(WindowEvent e) {
		System.exit(0);
	}
}
