package tool.thread;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own and then finished() on the Swing event thread.
 */
public abstract class SwingWorker {
	private Thread thread;

	public SwingWorker() {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					construct();
				} finally {
					SwingUtilities.invokeLater(doFinished);
				}
			}
		});
	}

	/**
	 * The work, done off the event thread.
	 */
	public abstract Object construct();

	/**
	 * Called on the event thread after construct() has returned; does nothing unless overridden.
	 */
	public void finished() {
	}

	public void start() {
		thread.start();
	}

	public void interrupt() {
		thread.interrupt();
	}

	public void setPriority(int priority) {
		thread.setPriority(priority);
	}
}
