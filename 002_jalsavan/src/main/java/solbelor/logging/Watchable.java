package solbelor.logging;

/**
 * A long running process that a TrackingDialog can watch and cancel.
 */
public interface Watchable {

	/**
	 * @return the part of the task done so far
	 */
	int getCurrent();

	/**
	 * @return the size of the whole task, or -1 if it is not known
	 */
	int getLengthOfTask();

	String getTitle();

	String getDescription();

	/**
	 * @return the current state, or null
	 */
	String getMessage();

	/**
	 * Stops the process.
	 */
	void cancle();
}
