package solbelor.gui.tracking;

import solbelor.logging.Watchable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Shows the progress of a Watchable. While the timer runs, the dialog asks the process for its
 * state twice a second; the cancel button stops the process and closes the dialog.
 */
public class TrackingDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private Watchable process;
	private Timer timer;
	private JLabel description;
	private JProgressBar progress;
	private JLabel message;
	private JButton cancel;

	public TrackingDialog(Frame owner) {
		super(owner, false);
		description = new JLabel(" ");
		progress = new JProgressBar();
		progress.setStringPainted(true);
		message = new JLabel(" ");
		cancel = new JButton("cancel");
		cancel.addActionListener(this);
		add(description, BorderLayout.NORTH);
		add(progress, BorderLayout.CENTER);
		add(message, BorderLayout.SOUTH);
		add(cancel, BorderLayout.EAST);
		setSize(450, 110);
		setLocationRelativeTo(owner);
		timer = new Timer(500, this);
	}

	/**
	 * Watches the process from now on and shows its state.
	 */
	public void applyProcess(Watchable process) {
		this.process = process;
		update();
	}

	public void startTimer() {
		timer.start();
	}

	public void stopTimer() {
		timer.stop();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cancel) {
			stopTimer();
			process.cancle();
			setVisible(false);
		} else {
			update();
		}
	}

	private void update() {
		setTitle(process.getTitle());
		description.setText(process.getDescription());
		message.setText(process.getMessage());
		int length = process.getLengthOfTask();
		// an unknown length shows a bar that only tells that something happens
		progress.setIndeterminate(length < 0);
		if (length >= 0) {
			progress.setMaximum(length);
			progress.setValue(process.getCurrent());
		}
	}
}
