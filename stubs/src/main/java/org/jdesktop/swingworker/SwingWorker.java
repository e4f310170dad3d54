/*
 * Stand-in for SwingWorker of the SwingLabs swing-worker library: the JDK's javax.swing.SwingWorker
 * plus the package-visible doSubmit queue that SwingWorkerPropertyChangeSupport posts to.
 */
package org.jdesktop.swingworker;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class SwingWorker<T, V> extends javax.swing.SwingWorker<T, V> {

	/** Runnables handed in from any thread run in order on the event dispatch thread. */
	static final Submitter doSubmit = new Submitter();

	static final class Submitter implements Runnable {
		private List<Runnable> pending = new ArrayList<Runnable>();

		synchronized void add(Runnable runnable) {
			this.pending.add(runnable);
			if (this.pending.size() == 1) {
				SwingUtilities.invokeLater(this);
			}
		}

		public void run() {
			List<Runnable> runnables;
			synchronized (this) {
				runnables = this.pending;
				this.pending = new ArrayList<Runnable>();
			}
			for (Runnable runnable : runnables) {
				runnable.run();
			}
		}
	}
}
