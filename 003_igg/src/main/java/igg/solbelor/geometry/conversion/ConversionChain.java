package igg.solbelor.geometry.conversion;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Runs queued conversion tasks one worker at a time and hands each non-null result, with its
 * task's source key, to every registered receiver. The queue and the flags are shared by the event
 * thread, the worker and the timer, so they are changed only while holding this chain's lock.
 */
public class ConversionChain<KEY,SOURCE,RESULT> {
	private LinkedList<ConversionReceiver<RESULT,KEY>> receiver;
	private LinkedList<ConversionTask<SOURCE, KEY, RESULT>> workload;
	private volatile boolean active;
	private volatile boolean blocked = false;
	private Timer timer = new Timer();
	private long timeUsed;
	private int taskCount;
	private ConversionWorker worker;

	public ConversionChain(ConversionReceiver<RESULT,KEY> receiver) {
		this();
		this.receiver.add(receiver);
	}

	public ConversionChain() {
		this.workload = new LinkedList<ConversionTask<SOURCE, KEY, RESULT>>();
		this.active = false;
		this.receiver = new LinkedList<ConversionReceiver<RESULT, KEY>>();
		// -1 means no progress update has been posted yet.
		this.timeUsed = -1;
	}

	public boolean addReceiver(ConversionReceiver<RESULT,KEY> receiver) {
		return this.receiver.add(receiver);
	}

	public boolean removeReceiver(ConversionReceiver<RESULT,KEY> receiver) {
		return this.receiver.remove(receiver);
	}

	public void clearReceiver() {
		this.receiver.clear();
	}

	public synchronized void process(ConversionTask<SOURCE, KEY, RESULT> convert) {
		this.workload.add(convert);
		this.taskCount += 1;
		if (!this.active && !this.blocked) {
			this.timer.cancel();
			processNext();
		}
	}

	public synchronized void processAll(
			Collection<ConversionTask<SOURCE, KEY, RESULT>> convert) {
		this.workload.addAll(convert);
		this.taskCount += convert.size();
		if (!this.active && !this.blocked) {
			this.timer.cancel();
			processNext();
		}
	}

	/**
	 * Returns the first ready task and moves unready ones to the back of the queue. If a full pass
	 * finds none, the chain goes inactive and a retry is scheduled.
	 */
	private synchronized ConversionTask<SOURCE, KEY, RESULT> getNextConvertable() {
		if (this.workload != null && !this.workload.isEmpty()) {
			ConversionTask<SOURCE, KEY, RESULT> task = this.workload
					.removeFirst();
			ConversionTask<SOURCE, KEY, RESULT> primary = null;
			// Stops when the first unready task comes round again, so one pass visits each queued
			// task once.
			while (!task.isReadyForConversion() && task != primary) {
				if (primary == null) {
					primary = task;
				}
				this.workload.add(task);
				task = this.workload.removeFirst();
			}

			if (task == null) {
				this.active = false;
				return null;
			}

			if (task == primary) {
				// Es wurde erhelblich lange kein Task gefunden der ausführbar
				// ist.
				executeTimer();
			}

			if (task.isReadyForConversion()) {
				return task;
			} else {
				// The loop took the first unready task out again when it came round, so it goes
				// back to the front.
				this.workload.addFirst(task);
				this.active = false;
				return null;
			}
		}
		this.active = false;
		return null;
	}

	private void publishConversionResult(
			ConversionTask<SOURCE, KEY, RESULT> task, RESULT result) {
		if (result == null || this.receiver == null) {
			return;
		}

		for (ConversionReceiver<RESULT,KEY> receiver : this.receiver) {
			receiver.receive(result, task.getSourceKey());
		}

	}

	private synchronized void processNext() {
		this.worker = null;
		if (!this.workload.isEmpty()) {
			this.active = true;
			this.worker = new ConversionWorker();
			this.worker.execute();
		} else {
			this.active = false;
		}
	}

	private void executeTimer() {
		this.active = false;

		System.out
				.println("ConversonChain.executeTimer() -> TaskCount"
						+ this.taskCount);

		// Retries the queue after 10000 ms unless a worker is active by then. A cancelled timer
		// takes no new task, so the retry gets a fresh one.
		this.timer.cancel();
		this.timer = new Timer();
		this.timer.schedule(new ContinueConversionTimerTask(), 10000);
	}

	public synchronized void cancle() {
		if (!this.workload.isEmpty()) {
			this.timer.cancel();
			this.workload.clear();
			if (this.worker != null) {
				this.worker.cancel(true);
			}
		}
	}

	public int getWaitingTaskCount() {
		return this.taskCount;
	}

	/**
	 * True while counted tasks remain or a worker is active.
	 */
	public boolean isWorking() {
		if (this.taskCount == 0 && !this.active) {
			return false;
		}
		return true;
	}

	public boolean isWaiting() {
		if (this.timer != null) {
			return true;
		} else {
			return false;
		}
	}

	public long getTimeUsed() {
		return this.timeUsed;
	}

	private class ContinueConversionTimerTask extends TimerTask {

		public void run() {
			synchronized (ConversionChain.this) {
				if (!ConversionChain.this.active) {
					processNext();
				} else {
					// Alles in Arbeit, Unterbrechung ist unnötig.
					return;
				}
			}
		}

	}

	private class ConversionWorker extends
			SwingWorker<RESULT, ConversionTask<SOURCE, KEY, RESULT>> {
		@Override
		protected RESULT doInBackground() throws Exception {
			ConversionTask<SOURCE, KEY, RESULT> task;
			long startTime = System.currentTimeMillis();
			// Runs off the event thread. The loop ends when no task is ready or a task has a null
			// source.
			while ((task = getNextConvertable()) != null) {
				if (task.getConversionSource() == null) {
					break;
				}

				final long duration = System.currentTimeMillis() - startTime;

				// Counts the tasks still queued. updateStatus stores this as taskCount, replacing
				// the running total of tasks added.
				final int waitingTaskCount = ConversionChain.this.workload
						.size();

				updateStatus(duration, waitingTaskCount);
				promptResult(task, task.convert());
			}
			return null;
		}

	}

	/**
	 * Status and results go through invokeLater, so these fields and the receivers are updated on
	 * the Swing event thread.
	 */
	private void updateStatus(final long duration, final int waitingTaskCount) {
		Runnable doSetProgressBarValue = new Runnable() {
			public void run() {
				ConversionChain.this.timeUsed = duration;
				ConversionChain.this.taskCount = waitingTaskCount;
			}
		};
		SwingUtilities.invokeLater(doSetProgressBarValue);
	}

	private void promptResult(final ConversionTask<SOURCE, KEY, RESULT> task,
			final RESULT result) {
		Runnable doPromptResult = new Runnable() {
			public void run() {
				publishConversionResult(task, result);
			}
		};
		SwingUtilities.invokeLater(doPromptResult);
	}

	public boolean isBlocked() {
		return this.blocked;
	}

	public synchronized void setBlocked(boolean blocked) {
		// Only unblocking starts processing, and queued work resumes at once; a worker still
		// running goes on with the queue itself.
		if (this.blocked != blocked && !blocked && !this.active) {
			processNext();
		}
		this.blocked = blocked;
	}
}
