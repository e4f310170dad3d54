/*
 * Imports one or more ESRI shapefiles into the viewer's scene through a ConversionChain. Each file
 * becomes a ShapefileParsingTask whose GML Document feeds a feature search, and the returned
 * collection of conversion tasks is queued, followed by a LightBoundTask for the scene. The
 * resulting Java 3D groups are attached to the scene, and the scene returned by LightBoundTask
 * triggers light-bound and level-of-detail setup. Each receiver updates the title and progress
 * figures that a TrackingDialog reads through the Watchable methods, and the dialog closes when no
 * tasks are waiting.
 */
package igg.solbelor.extension.esri;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.logging.Watchable;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.GmlScene3d;

import igg.solbelor.extension.gml.task.GmlFeatureSearchTask;
import igg.solbelor.geometry.conversion.ConversionChain;
import igg.solbelor.geometry.conversion.ConversionReceiver;
import igg.solbelor.geometry.conversion.ConversionTask;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Logger;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import ogc.gml.Document;

import tool.fileFilter.GenericFileFilter;

public class ESRIShapefileImporter extends AbstractSceneImporter implements Watchable {

	/**
	 * Accepts .shp files; used by the file chooser and returned by getImportFilter.
	 */
	FileFilter filter = new GenericFileFilter( new String[]{"shp"} );
	private static final Logger logging = Logger.getLogger( ESRIShapefileImporter.class.getCanonicalName() );
	private TrackingDialog td;
	private String title;
	/**
	 * Progress figures refreshed by updateTracking and read through the Watchable getters.
	 */
	private int length, tasksDone, tasksWaiting;
	private long timePerTask, estimatedWaitingTime;
	/**
	 * Created anew by each executeImport; it is null until the first import, so getDescription
	 * falls back to its idle text.
	 */
	private ConversionChain<Object, Object, Object> processor;
	
	public ESRIShapefileImporter() {}

	/**
	 * Resets the shared chooser for opening several shapefiles each time buildScene runs, because
	 * buildScene turns multi-selection off again afterwards.
	 */
	private void configureJFileChooser() {

		JFileChooser jfc = getJFileChooser();
		
		jfc.setDialogType( JFileChooser.OPEN_DIALOG );
		jfc.resetChoosableFileFilters();
		jfc.setMultiSelectionEnabled(true);
		jfc.setAcceptAllFileFilterUsed( false );
		jfc.setDialogTitle("Import Shapefile");

        if( filter == null )
        	filter = new GenericFileFilter(new String[]{"shp"});
        
        jfc.setFileFilter( filter );
		
	}

	@Override
	protected void buildScene() throws IOException, URISyntaxException {

		System.out.flush();

		configureJFileChooser();
		logging.entering( "ESRIShapefileImporter", "buildScene" );
		title = "ESRI Shapefile processor";
		JFileChooser openChooser = getJFileChooser();
		// Without an automatic file, the chooser starts in the last directory stored in
		// preferences.
		if( getAutomaticOpenFile() == null ) {
			
			logging.fine("buildScene->automaticOpenSelected");
			openChooser.setCurrentDirectory( getSolbelor().getPreferencesDialog().getLastDirectory() );
		}
		
		
		File shapefile = getFile();
		File[] files = getJFileChooser().getSelectedFiles();
		
		// Falls back to the file from getFile when the chooser has no selection.
		if( ( files == null || files.length < 1 ) && shapefile != null)
			files = new File[]{ shapefile };
		
		openChooser.setAccessory( null );
		openChooser.setMultiSelectionEnabled(false);
		
		executeImport(files);
		
		logging.exiting( "ESRIShapefileImporter", "buildScene" );
		
	}
	
	
	//processes the selected shapefiles
	public void executeImport(File[] files) {
		
		if( files != null && files.length > 0 ) {

			processor = new ConversionChain<Object, Object, Object>();
			
			processor.addReceiver( new DocumentReceiver() );
			processor.addReceiver( new FeatureConversionTaskReceiver() );
			processor.addReceiver( new NodeReceiver() );
			processor.addReceiver( new BoundCorrectionReceiver() );
			
			// The dialog is shown before processing starts; updateTracking hides it once the chain
			// has no waiting tasks.
			td = new TrackingDialog( getSolbelor() );
			td.applyProcess(this);
			td.startTimer();
			td.setVisible(true);
			
			try {
				title = "reading shapefile";
				for( File shapefile : files )
				{
					processor.process( new ShapefileParsingTask(shapefile, getSolbelor().getViewer()) );
					// Each file is stored as this importer's last file in preferences right after
					// its task is submitted.
					getSolbelor().getPreferencesDialog().setLastFile(shapefile, getClass().getName(), getSolbelor());
				}
				
				logging.finer("buildScene->updatePreferences");
				
			}
			catch(Exception saxe) {
				saxe.printStackTrace();
				logging.severe( saxe.getMessage() );
			}
		}
		else logging.fine("buildScene->noFileToOpen");
	}

	
	public FileFilter getImportFilter() {
		return filter;
	}

	public String getSimpleName() {
		return "ESRI Shapefile";
	}

	public String getDescription() {
		if( processor != null && processor.isWorking() )
			return "preparing gml for j3d ::  est.: ("+dynamicFormatTime(estimatedWaitingTime)+")";
		else return "import one or more gml files at a time as scene";
	}

	@Override
	public Object clone() {
		
		// The copy shares only the Solbelor reference; chooser settings, progress and chain all
		// start empty.
		AbstractSceneImporter asi = new ESRIShapefileImporter();
		asi.setSolbelor( getSolbelor() );
		return asi;
	}
	
	
	/**
	 * length keeps the largest waiting count seen, and tasksDone is clamped to at least 1 so the
	 * division cannot be by zero. Example: length 10, 4 waiting and 3000 ms used give 6 done, 500
	 * ms per task and an estimate of 2000 ms.
	 */
	private void updateTracking() {
		
		if( length < processor.getWaitingTaskCount() )
			length = processor.getWaitingTaskCount();
		tasksDone = length - processor.getWaitingTaskCount();
		if( tasksDone < 1 )
			tasksDone = 1;
		timePerTask = processor.getTimeUsed() / tasksDone;
		tasksWaiting = processor.getWaitingTaskCount();
		estimatedWaitingTime = timePerTask * processor.getWaitingTaskCount();
		
		// When the queue is empty the dialog is closed and dropped and the texture catalogue is
		// unblocked; setting td to null keeps this from running twice.
		if( td != null && processor.getWaitingTaskCount() == 0 ) {
			td.setVisible(false);
			td.stopTimer();
			td = null;
			getSolbelor().getTextureCatalogue().setBlocked(false);
		}
	}

	@Override
	public int getCurrent() {
		return tasksDone;
	}

	@Override
	public int getLengthOfTask() {
		return length;
	}

	@Override
	public String getMessage() {
		return "("+tasksDone+"<-"+tasksWaiting+") conversion tasks done :: ("+dynamicFormatTime(timePerTask)+") ";
	}

	/**
	 * Splits milliseconds into fields: 3723004 gives 1 h, 2 min, 3 s and 4 ms, formatted as
	 * "01:02:03.004", while 65000 gives "01:05.000".
	 */
	private String dynamicFormatTime(long time) {
		long	hour = ( time / 60 / 60 / 1000 ),
				min  = ( time / 60 / 1000 ) - (hour*60 ),
				sec  = ( time / 1000 ) - ((hour*60+min)*60),
				msec = time - ( ((((hour*60)+min)*60)+sec)*1000 );
		
		if( hour > 0 )//going for hh:mm:ss.ms
			return String.format("%1$02d:%2$02d:%3$02d.%4$03d", hour, min, sec, msec);
		else if( min > 0 )//going for mm:ss.ms
			return  String.format("%1$02d:%2$02d.%3$03d", min, sec, msec);
		else //going for ss.ms
			return  String.format("%1$02d.%2$03d", sec, msec);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setLocale(Locale locale) {
		// nothing to do, [getMessage] does not use Locale formatting
	}
	

	@Override
	public void cancle() {
		
		processor.clearReceiver();
		processor.cancle();
	}

	public String getGroupId() {
		return null;
	}

	public String getId() {
		return "file.import.esri";
	}
	
	/**
	 * Turns a parsed GML Document into a feature search task on the same chain.
	 */
	private class DocumentReceiver implements ConversionReceiver<Object,Object> {
		
		public void receive(Object result, Object key) {
			
			if( result != null && result instanceof Document ) {
				title = "searching features";
				System.out.println("DocumentReceiver -> "+key);
				GmlFeatureSearchTask gfst = new GmlFeatureSearchTask((Document)result, getSolbelor().getViewer());
				processor.process(gfst);
				updateTracking();
			}
		}
	}
	
	/**
	 * Queues every conversion task in the collection, then a LightBoundTask for the scene given as
	 * key, so the bound step is queued after all of them; the key must be a GmlScene3d.
	 */
	private class FeatureConversionTaskReceiver implements ConversionReceiver<Object,Object> {

		@SuppressWarnings("unchecked")
		public void receive(Object object, Object key) {
			
			if( object != null && object instanceof Collection ) {
				
				title = "creating scene objects";
				System.out.println("FeatureConversionTask("+((Collection<?>)object).size()+")Receiver -> "+key);
				processor.processAll((Collection<ConversionTask<Object, Object, Object>>)object);
				System.out.println("FeatureConversionTask("+((Collection<?>)object).size()+")Receiver -> "+key+":WT:"+processor.getWaitingTaskCount());
				processor.process(new LightBoundTask((GmlScene3d)key));
				updateTracking();
				
			}
		}
	}
	
	/**
	 * Reacts to the scene returned by LightBoundTask by activating its first theme, fitting light
	 * bounds and enabling dynamic level-of-detail selection with the weights below.
	 */
	private class BoundCorrectionReceiver implements ConversionReceiver<Object,Object> {

		public void receive(Object object, Object key) {
			
			if( object != null && object instanceof GmlScene3d ) {
				
				title = "updating viewer";
				System.out.println("Fit Light Bounds");
				((GmlScene3d)object).getAppCatalogue().activateFirstTheme();
				getSolbelor().getViewer().getWorld().fitLightBounds();
				
				GmlScene3d scene = (GmlScene3d)object;
				scene.getWorld().getLodControl().setLoDWeights(new double[]{180, 160, 80, 40, 20, 2}, 2);
				scene.getWorld().getLodControl().enableDynamicLoDSelection(true);
				updateTracking();
			}
		}
	}
	
	/**
	 * Attaches each produced Group to the scene given as key; the scene itself is excluded because
	 * BoundCorrectionReceiver handles it.
	 */
	private class NodeReceiver implements ConversionReceiver<Object,Object> {

		public void receive(Object object, Object key) {
			
			if( object != null && object instanceof Group && !(object instanceof GmlScene3d) ) {
				
				title = "visualising scene objects";
				ensureDetach( (Group)object );
				((GmlScene3d)key).attachGroup( (Group)object );
				updateTracking();
			}
		}
		
		/**
		 * Sets ALLOW_DETACH on every BranchGroup in the subtree, recursing through child groups,
		 * before the group is attached.
		 */
		private void ensureDetach(Group group) {
			if( group instanceof BranchGroup ) group.setCapability( BranchGroup.ALLOW_DETACH );
			if( group.numChildren() > 0 ) {
				
				Enumeration<Node> childrenEnum = group.getAllChildren();
				while( childrenEnum != null && childrenEnum.hasMoreElements() ) {
					Node child = childrenEnum.nextElement();
					if( child != null && child instanceof Group )
						ensureDetach((Group) child);
				}
			}
		}
	}
	
	
	/**
	 * Conversion step that returns its scene unchanged, used only to pass the scene to
	 * BoundCorrectionReceiver after the queued feature tasks.
	 */
	private class LightBoundTask implements ConversionTask<Object, Object, Object> {
		
		private GmlScene3d scene;
		
		public LightBoundTask(GmlScene3d gmls3d) {
			scene = gmls3d;
		}
		
		public Object convert() {
			return scene;
		}
		
		public Object getConversionSource() {
			return scene;
		}
		
		public Object getSourceKey() {
			return scene;
		}
		
		public boolean isReadyForConversion() {
			return true;
		}
		
		public void  setReadyForConversion(boolean val) {
		}
		
	}
	
}
