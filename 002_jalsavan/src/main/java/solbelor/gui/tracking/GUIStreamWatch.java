package solbelor.gui.tracking;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Reads a stream line by line until it ends, copies each line, led by the prefix, to an output
 * stream and into a text area that showLog shows.
 */
public class GUIStreamWatch extends Thread {
	private InputStream stream;
	private String prefix;
	private OutputStream copyTo;
	private JTextArea log;

	public GUIStreamWatch(InputStream stream, String prefix, OutputStream copyTo) {
		this.stream = stream;
		this.prefix = prefix;
		this.copyTo = copyTo;
		this.log = new JTextArea(20, 60);
		log.setEditable(false);
	}

	/**
	 * Shows the lines read so far and those still to come in a window of the owner's frame.
	 */
	public void showLog(Component owner, String title, boolean modal) {
		JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(owner), title, modal);
		dialog.add(new JScrollPane(log));
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	public void run() {
		PrintStream out = new PrintStream(copyTo);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = reader.readLine()) != null) {
				final String text = prefix + line;
				out.println(text);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						log.append(text + "\n");
					}
				});
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			out.close();
		}
	}
}
