/*
 * Turns ImageIO decoding events into progress data that a TrackingDialog reads through the
 * Watchable methods. Each callback posts a Runnable to the Swing event thread, so fields are
 * written there, in callback order. imageStarted shows the dialog once and imageProgress stores
 * the percentage. Each update recomputes task counts and a remaining-time estimate from the
 * ConversionChain, and hides the dialog when no tasks wait.
 */
package igg.solbelor.registry.image;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.logging.Watchable;

import igg.solbelor.geometry.conversion.ConversionChain;

import javax.imageio.ImageReader;
import javax.swing.SwingUtilities;

public class IIOReadProgressListener 
	implements javax.imageio.event.IIOReadProgressListener, Watchable {

	/**
	 * Percentage decoded, 0 to 100 as ImageIO reports it, matching getLengthOfTask's fixed 100.
	 */
	private float progress = 0;
	private boolean reading = false;
	private String filename = null;
	private ConversionChain<?,?,?> chain;
	private TrackingDialog td;
	/**
	 * Largest waiting-task count seen; never lowered, so it acts as the run's total.
	 */
	private int length;
	private int tasksDone;
	private int tasksWaiting;
	private float timePerTask;
	private float estimatedWaitingTime;
	
	public IIOReadProgressListener(ConversionChain<?,?,?> chain,
			TrackingDialog td){
		this.chain = chain;
		this.td = td;
	}
	
	@Override
	public void imageComplete(ImageReader imageReader) {
		Runnable doPromptResult = new Runnable(){
			public void run(){
				reading = false;
				updateTracking();
			}
		};
		SwingUtilities.invokeLater(doPromptResult);
	}

	@Override
	public void imageProgress(ImageReader imageReader, final float progress) {
		Runnable doPromptResult = new Runnable(){
			public void run(){
				IIOReadProgressListener.this.progress = progress;
				updateTracking();
			}
		} ;
		SwingUtilities.invokeLater(doPromptResult);
	}

	@Override
	public void imageStarted(ImageReader imageReader, int imageIndex) { 
		Runnable doPromptResult = new Runnable(){
			public void run(){
				// Only a start while the dialog is hidden attaches this listener and starts the
				// timer.
				if(td!=null && !td.isVisible()){
					td.applyProcess(IIOReadProgressListener.this);
					td.startTimer();
					td.setVisible(true);
				}
				reading = true;
				updateTracking();
			}
		};
		SwingUtilities.invokeLater(doPromptResult);
	}

	@Override
	public void readAborted(ImageReader source) {
	}

	@Override
	public void sequenceComplete(ImageReader source) {
	}

	@Override
	public void sequenceStarted(ImageReader source, int minIndex) {
	}

	@Override
	public void thumbnailComplete(ImageReader source) {
	}

	@Override
	public void thumbnailProgress(ImageReader source, float percentageDone) {
	}

	@Override
	public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
	}
	
	protected float getProgress() {
		return progress;
	}

	protected boolean isReading() {
		return reading;
	}

	protected String getFilename() {
		return filename;
	}

	/**
	 * Posted like the callbacks, so the name is set before this read's progress events are
	 * handled.
	 */
	protected void setFilename(final String filename) {
		Runnable doPromptResult = new Runnable(){
			public void run(){
				IIOReadProgressListener.this.filename = filename;
			}
		} ;
		SwingUtilities.invokeLater(doPromptResult);
	}

	/**
	 * Cancels the whole chain; ImageIOLoadingTask calls this on decoding errors.
	 */
	public void cancle() {
		chain.cancle();
	}

	public int getCurrent() {
		return (int) progress;
	}

	public String getDescription() {
		return "total:"+length+" done:"+tasksDone+
				" waiting:"+tasksWaiting+
				" est. time: "+dynamicFormatTime((long) estimatedWaitingTime);
	}

	public int getLengthOfTask() {
		return 100;
	}

	public String getMessage() {
		return filename;
	}

	public String getTitle() {
		return "loading image files";
	}
	
	/**
	 * With length 10 and 4 tasks waiting, tasksDone is 6, and a getTimeUsed of 3000 gives 500 per
	 * task and an estimate of 2000. tasksDone is kept at 1 or more, so nothing is divided by zero
	 * before a task finishes.
	 */
	private void updateTracking(){
		if(length < chain.getWaitingTaskCount())
			length = chain.getWaitingTaskCount();
		
		tasksDone = length - chain.getWaitingTaskCount();
		
		if(tasksDone<1) tasksDone = 1;	
		
		timePerTask = (float)chain.getTimeUsed()/tasksDone;

		
		tasksWaiting = chain.getWaitingTaskCount();
		
		estimatedWaitingTime = timePerTask*tasksWaiting;
		
		if(td!=null && (chain.getWaitingTaskCount()==0)){
			td.setVisible(false);
			td.stopTimer();
		}
		
	}
	
	/**
	 * Treats time as milliseconds and subtracts larger units step by step. For example, 3723456
	 * gives hour 1, min 62-60=2, sec 3723-3720=3 and msec 456, printed as 01:02:03.456; leading
	 * zero fields are dropped.
	 */
	private String dynamicFormatTime(long time){
		long hour = (time/60/60)/1000;
		long corr = hour*60;
		long min = ((time/60)/1000)-corr;
		corr = (corr+min)*60;
		long sec = (time/1000) - corr;
		corr = (corr+sec)*1000;
		long msec = time - corr;
		if(hour>0){
			return String.format("%1$02d:%2$02d:%3$02d.%4$03d", 
					hour, min, sec, msec);
		} else if(min>0){
			return String.format("%1$02d:%2$02d.%3$03d", 
					min, sec, msec);
		} else {
			return String.format("%1$02d.%2$03d", 
					sec, msec);
		}
	}

}
