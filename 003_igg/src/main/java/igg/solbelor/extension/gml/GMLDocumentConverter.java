/*
 * Imports a GML document into the 3D viewer through a conversion chain and reports progress to a
 * tracking dialog. showDocument builds a fresh chain with three receivers and submits a feature
 * search task. Each receiver checks the result type. A collection of tasks is queued back into the
 * chain, followed by one LightBoundTask. Each Group that is not a scene is attached to its scene,
 * and the returned scene itself triggers the final viewer setup. Every receiver calls
 * updateTracking, which refreshes the counters and title that the dialog reads through the
 * Watchable getters, and closes the dialog once nothing is waiting.
 */
package igg.solbelor.extension.gml;

import solbelor.Solbelor;
import solbelor.gui.tracking.TrackingDialog;
import solbelor.logging.Watchable;
import solbelor.portrayal.GmlScene3d;

import igg.solbelor.extension.gml.task.GmlFeatureSearchTask;
import igg.solbelor.geometry.conversion.ConversionChain;
import igg.solbelor.geometry.conversion.ConversionReceiver;
import igg.solbelor.geometry.conversion.ConversionTask;
import igg.ogc.gml.citygml.lod.LevelOfDetailControl;

import java.util.Collection;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;

import ogc.gml.Document;

public class GMLDocumentConverter implements Watchable{
	private static final Logger logging = Logger.getLogger(GMLDocumentConverter.class.getCanonicalName());
	private TrackingDialog td;
	private String title;
	/**
	 * Highest waiting-task count seen since the last reset, used as the total size of the job.
	 */
	private int length;
	private int tasksDone;
	private int tasksWaiting;
	private long timePerTask;
	private long estimatedWaitingTime;
	private Solbelor solbelor;
	private ConversionChain<Object, Object, Object> processor;
	
	public GMLDocumentConverter (Solbelor solbelor){
		super();
		this.solbelor = solbelor;
	}
	
	public void showDocument(ogc.gml.Document gml) {
		if (gml != null){
			// A new chain is built for every document, so receivers from an earlier import are not
			// reused, and the progress counts start again.
			this.processor = new ConversionChain<Object, Object, Object>();
			this.length = 0;
			this.processor.addReceiver(new FeatureConversionTaskReceiver());
			this.processor.addReceiver(new NodeReceiver());
			this.processor.addReceiver(new BoundCorrectionReceiver());
			
			
			
			// The dialog is given this object as its process, so its display comes from getTitle,
			// getMessage, getCurrent and getLengthOfTask.
			this.td = new TrackingDialog(solbelor);
			this.td.applyProcess(this);
			this.td.startTimer();
			this.td.setVisible(true);
			
			try {
				this.title = "searching features";
				
				System.out.println("DocumentReceiver -> "+gml.getFilename());
				processor.process(new GmlFeatureSearchTask(gml, solbelor.getViewer()));
				
				
				logging.finer("showDocument->process document");
			} catch (Exception e) {
				e.printStackTrace();
				logging.severe(e.getMessage());
			}
		}else{
			logging.fine("showDocument->noFileToOpen");
		}
	}
	
	private class FeatureConversionTaskReceiver implements ConversionReceiver<Object, Object>{
		public void receive(Object result, Object key) {
			if (result != null){
				if (result instanceof Collection<?>){
					title = "creating scene objects";
					System.out.println("FeatureConversionTask("+((Collection<?>)result).size()+")Receiver -> "+key);
					processor.processAll((Collection)result);
					System.out.println("FeatureConversionTask("+((Collection<?>)result).size()+")Receiver -> "+key+":WT:"+processor.getWaitingTaskCount());
					// Queued after the whole collection. Its result is the scene key itself, which
					// NodeReceiver skips because it excludes GmlScene3d, and which
					// BoundCorrectionReceiver handles.
					processor.process(new LightBoundTask((GmlScene3d)key));
					updateTracking();
					
				}
			}
		}
	}
	
	private class NodeReceiver implements ConversionReceiver<Object, Object>{
		public void receive(Object result, Object key) {
			if (result != null){
				if (result instanceof Group && !(result instanceof GmlScene3d)){
					title = "visualising scene objects";
					// Every nested BranchGroup gets ALLOW_DETACH before the group is attached to
					// the scene.
					ensureDetach((Group)result);
					((GmlScene3d)key).attachGroup((Group)result);
					updateTracking();
				}
			}
		}
		
		// marks every nested branch group as detachable
		private void ensureDetach(Group group){
			if (group instanceof BranchGroup){
				group.setCapability(BranchGroup.ALLOW_DETACH);
			}
			
			// Recurses only into children that are Groups, so leaf nodes are left unchanged.
			if (group.numChildren() > 0){
				Enumeration<Node> children = group.getAllChildren();
				while (children != null && children.hasMoreElements()){
					Node child = children.nextElement();
					if (child != null){
						if (child instanceof Group){
							ensureDetach((Group)child);
						}
					}
				}
			}
		}
	}
	
	private class BoundCorrectionReceiver implements ConversionReceiver<Object, Object>{
		public void receive(Object result, Object key) {
			if (result != null){
				if (result instanceof GmlScene3d){
					title = "updating viewer";
					System.out.println("Fit Light Bounds");
					
					((GmlScene3d)result).getAppCatalogue().activateFirstTheme();
					
					// The world's light bounds are refitted once the scene result arrives, after
					// its first theme is activated.
					solbelor.getViewer().getWorld().fitLightBounds();
					((GmlScene3d)result).getWorld().getLodControl().setLoDWeights(
            	            	new double[] {180,160,80, 40, 20,2},
            	            	LevelOfDetailControl.MEAN_OBJECT_SIZE);
					((GmlScene3d)result).getWorld().getLodControl().enableDynamicLoDSelection(true);
					
					
					updateTracking();
				}
			}
		}
	}
	
	/**
	 * Trivial task that is always ready. It uses the scene as source, key and result, so finishing
	 * it routes the scene through the chain's receivers.
	 */
	private class LightBoundTask implements ConversionTask<Object, Object, Object>{
		private GmlScene3d scene;
		
		public LightBoundTask(GmlScene3d scene){
			this.scene = scene;
		}
		
		public Object convert() {
			return this.scene;
		}

		public Object getConversionSource() {
			return this.scene;
		}

		public Object getSourceKey() {
			return this.scene;
		}

		public boolean isReadyForConversion() {
			return true;
		}

		public void setReadyForConversion(boolean isReady) {
		}	
	}
	
	/**
	 * Example: waiting peaks at 10 and is now 4, so length is 10 and tasksDone is 6. timePerTask
	 * is the time used divided by 6, and the estimate is that value times 4. tasksDone is clamped
	 * to at least 1 so the division never divides by zero.
	 */
	private void updateTracking(){
		if (this.length < this.processor.getWaitingTaskCount()){
			this.length = this.processor.getWaitingTaskCount();
		}
		
		this.tasksDone = this.length - this.processor.getWaitingTaskCount();
		if (this.tasksDone < 1){
			this.tasksDone = 1;
		}
		this.timePerTask = this.processor.getTimeUsed() / this.tasksDone;
		this.tasksWaiting = this.processor.getWaitingTaskCount();
		this.estimatedWaitingTime = this.timePerTask * this.processor.getWaitingTaskCount();
		
		// The dialog is closed only once, because td is nulled afterwards. Closing it also
		// unblocks the texture catalogue.
		if (this.td != null && this.processor.getWaitingTaskCount() == 0){
			this.td.setVisible(false);
			this.td.stopTimer();
			this.td = null;
			this.solbelor.getTextureCatalogue().setBlocked(false);
		}
	}
	
	public int getCurrent() {
		return this.tasksDone;
	}

	public int getLengthOfTask() {
		return this.length;
	}

	public String getMessage() {
		return "("+this.tasksDone+"<-"+this.tasksWaiting+") conversion tasks done :: ("+dynamicFormatTime(this.timePerTask)+") ";
	}
	
	/**
	 * Splits milliseconds into fields and drops leading zero hours and minutes. Example: 3723456
	 * gives hour 1, min 2, sec 3 and msec 456, formatted as "01:02:03.456". 5250 gives "05.250".
	 */
	private String dynamicFormatTime(long time){
		long hour = time / 60 / 60 / 1000;
		long min = time / 60 / 1000 - (hour*60);
		long sec = time / 1000 - ((60*hour + min)* 60);
		long msec = time - (((60*hour + min)* 60 + sec) * 1000);
		if (hour > 0){
			return String.format("%1$02d:%2$02d:%3$02d.%4$03d", hour, min, sec, msec);
		}else{
			if (min > 0){
				return String.format("%1$02d:%2$02d.%3$03d", min, sec, msec);
			}else{
				return String.format("%1$02d.%2$03d", sec, msec);
			}
		}
	}

	public String getTitle() {
		return this.title;
	}

	public void cancle() {
		this.processor.clearReceiver();
		this.processor.cancle();
	}

	public String getGroupId() {
		return null;
	}

	public String getId() {
		return "viewer.import.multi-scene:multi-scene-importer";
	}

	public String getDescription() {
		// While the chain is working, the description shows the remaining-time estimate from the
		// last updateTracking call. Otherwise it shows a fixed text.
		if (this.processor != null && this.processor.isWorking()){
			return "preparing gml for j3d :: "+" est.: ("+dynamicFormatTime(this.estimatedWaitingTime)+")";
		}else{
			return "import one or more gml files at a time as scene";
		}
	}
}
