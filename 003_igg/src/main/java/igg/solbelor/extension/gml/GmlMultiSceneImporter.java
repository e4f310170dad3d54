/*
 * Lets the user pick one or more GML, XML or ZIP files and turns each into a 3D scene by pushing
 * tasks through one ConversionChain. Each file enters as a GmlLearningTask, and five receivers
 * pick out the results each stage yields and queue the next stage: readers become parsing tasks,
 * documents become feature searches, task collections are run and followed by a LightBoundTask,
 * groups are attached to their scene, and finished scenes get light bounds and level-of-detail
 * settings. Every receiver also sets the shared title and calls updateTracking, which recomputes
 * the progress fields that the Watchable getters report to the TrackingDialog. The texture
 * catalogue is blocked in buildScene and released only once the chain's waiting queue is empty, or
 * at once when there is nothing to import.
 */
package igg.solbelor.extension.gml;

import solbelor.gui.tracking.GUIStreamWatch;
import solbelor.gui.tracking.TrackingDialog;
import solbelor.i18n.CustomClassLoader;
import solbelor.logging.Watchable;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.importer.gml.GMLAccessoryPanel;
import solbelor.plugin.importer.gml.GMLValidation;
import solbelor.portrayal.GmlScene3d;

import igg.solbelor.extension.gml.task.GmlFeatureSearchTask;
import igg.solbelor.extension.gml.task.GmlLearningTask;
import igg.solbelor.extension.gml.task.GmlParsingTask;
import igg.solbelor.geometry.conversion.ConversionChain;
import igg.solbelor.geometry.conversion.ConversionReceiver;
import igg.solbelor.geometry.conversion.ConversionTask;
import igg.ogc.gml.ReferenceSystemUnifier;
import igg.ogc.gml.citygml.lod.LevelOfDetailControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import ogc.gml.Document;
import ogc.gml.Location;
import ogc.gml.util.sax.reader.Reader;

import tool.fileFilter.GenericFileFilter;

/**
 * Imports one or more gml files at a time as scene.
 * **/
public class GmlMultiSceneImporter extends AbstractSceneImporter implements Watchable {
	
	/**
	 * Package-visible; set in the constructor and recreated in configureJFileChooser if it has
	 * been cleared.
	 */
	FileFilter filter;
	
	private GMLAccessoryPanel accessory;
	/**
	 * Static, so it is shared by all instances; it is copied into Location.unifier only while that
	 * field is still null.
	 */
	private static ReferenceSystemUnifier referenceSystemUnifier = null;
	private static final Logger logging = Logger.getLogger(GmlMultiSceneImporter.class.getCanonicalName());
	
	private static final String RessourceLocation ="config.i18n.GmlMultiSceneImporter.labels";
	private ResourceBundle localizedLabels;
	
	private TrackingDialog td;
	private String title;
	/**
	 * Highest waiting-task count seen since executeImport reset it to zero; updateTracking treats
	 * it as the total amount of work.
	 */
	private int length;
	private int tasksDone;
	private int tasksWaiting;
	private long timePerTask;
	private long estimatedWaitingTime;
	private String processingText = "gml processor";
	private String updatingSchemaText = "updating data schemata";
	private String parsingDocumentsText  = "parsing documents";
	private String searchingFeaturesText = "searching features";
	private String creatingText = "creating scene objects";
	private String visualizingSceneText  = "visualising scene objects";
	private String updatingViewerText = "updating viewer";
	
	private Locale currentLocale = Locale.getDefault();
	
	/**
	 * Rebuilt with fresh receivers on every non-empty import.
	 */
	private ConversionChain<Object,Object,Object> processor;
	
	public GmlMultiSceneImporter() {
		filter = new GenericFileFilter(new String[] {"gml", "xml", "zip"});
	}
	
	/**
	 * Configure the file chooser 
	 * - add accessory
	 * **/
	private void configureJFileChooser(){
		JFileChooser chooser = getJFileChooser();		
		// The accessory panel is built once and then rebound to the chooser with reapply on later
		// calls, so its selections survive between imports.
		if(accessory==null) {
			accessory = new GMLAccessoryPanel(chooser);
			accessory.setLocale(currentLocale);
		} else {
			accessory.reapply(chooser);
		}
		accessory.setHomeDirectory(getHome());
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		// Multi-selection is turned on here; buildScene turns it off again after reading the
		// selection.
		chooser.resetChoosableFileFilters();
		chooser.setMultiSelectionEnabled(true);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setDialogTitle("Import GML");
		if (filter == null)
		    filter = new GenericFileFilter(new String[] {"gml", "xml", "zip"});
		chooser.setFileFilter(filter);
	  }

	/**
	 * The texture catalogue stays blocked from here until updateTracking sees an empty task queue;
	 * an import with no files releases it at once.
	 */
	protected void buildScene() throws IOException, URISyntaxException{	
		System.out.flush();
		// The unifier is installed before the dialog opens and again in executeImport, which can
		// be called directly without buildScene.
		if(Location.unifier==null && referenceSystemUnifier!=null)
			Location.unifier = referenceSystemUnifier;
		
		configureJFileChooser();
		
		logging.entering("GmlSceneImporter", "buildScene");
		
		title = processingText;
		
		// Blocked before knowing whether any file was chosen; executeImport's empty branch or
		// updateTracking undoes it.
		getSolbelor().getTextureCatalogue().setBlocked(true);
		
		JFileChooser openChooser = getJFileChooser();
		
		accessory.setHomeDirectory(getHome());
		
		// With an automatic file the chooser keeps its directory; otherwise it starts in the last
		// directory from the preferences.
		if(getAutomaticOpenFile()==null) {
			logging.fine("buildScene->automaticOpenSelected");
			openChooser.setCurrentDirectory(getSolbelor().getPreferencesDialog().getLastDirectory());
		}
		
		File gmlfile = getFile();
			
		File[] files = getJFileChooser().getSelectedFiles();
		// Single file dialog 
		if ((files == null || files.length < 1) && gmlfile != null)
			files = new File[] { gmlfile }; 
		// Once the selection has been read, the shared chooser loses the accessory and goes back
		// to single selection; configureJFileChooser restores both on the next call.
		openChooser.setAccessory(null);
		openChooser.setMultiSelectionEnabled(false);
		
		
		// The flags are taken from the accessory in the order validation, schema detection,
		// learning, and learning with an explicit save file.
		executeImport(files, accessory.isVaildationSelected(),accessory.isAutomaticModelDetectionSelected(),accessory.isLearnSelected(),accessory.isLearnAndSaveSelected());
		
		
		logging.exiting("GmlSceneImporter", "buildScene");
	}
	
	public void executeImport(File[] files, boolean validation,boolean detectBestSchema,boolean updateSchema,boolean writeUpdatedSchema) {
		
		
		if (files != null && files.length > 0) {		
				if(Location.unifier==null && referenceSystemUnifier!=null) 
					Location.unifier = referenceSystemUnifier;
				// Receiver order is the order of pipeline stages, but each receiver tests the
				// result type itself and ignores results meant for other stages.
				processor = new ConversionChain<Object,Object,Object>();
				length = 0;
				processor.addReceiver(new ModelReceiver());
				processor.addReceiver(new DocumentReceiver());
				processor.addReceiver(new FeatureConversionTaskReceiver());
				processor.addReceiver(new NodeReceiver());
				processor.addReceiver(new BoundCorrectionReceiver());
				
				
				// The dialog is given this importer as its process, so it shows the title, counts
				// and message computed by updateTracking.
				td = new TrackingDialog(getSolbelor());
				td.applyProcess(this);
				td.startTimer();
				td.setVisible(true);
				try {					
					title = updatingSchemaText;												
					for (File gml: files) {						
						
						// Sidecar schema next to the input, e.g. "city.gml" gives "city.gml.xsa".
						File schemafile = new File(gml.toString() + ".xsa");						
						if (validation) {
							File loggingFile = new File(gml.getAbsolutePath()+".log");
							loggingFile.createNewFile();
							logging.info("buildScene->isVaildationSelected():true");
							GMLValidation gmlValidator = new GMLValidation(gml.getAbsolutePath());
							GUIStreamWatch guiStreamWatch = new GUIStreamWatch(gmlValidator.getValidationMessageStream(), "", new FileOutputStream(loggingFile));
							gmlValidator.start();
							guiStreamWatch.showLog(getSolbelor(), "Validation result", false);
							guiStreamWatch.start();
						}					
						File save = null;
						File model = null;
		
						// Unless the best schema is detected, the model is the accessory's model
						// or the default base schema, and it is dropped again if that file does
						// not exist.
						if (!detectBestSchema) {
							if (accessory != null && accessory.getGmlModel() != null)
								model = new File(accessory.getGmlModel());
							else
								model = new File("config/schema/BaseGML.xml");
							if (model != null && !model.exists())
								model = null;
						}
						
						// Example: with detection on, model stays null and the sidecar is used
						// only if it is newer than the GML file; a sidecar older than the data is
						// ignored.
						if (model == null && schemafile.exists() && 
							schemafile.lastModified() > gml.lastModified()) {
								model = schemafile;
						}
						// An explicit save file wins; otherwise the learned schema goes to the
						// sidecar, but only if its directory is writable, else save stays null.
						if (updateSchema && writeUpdatedSchema) {							
							save = new File(accessory.getGmlSaveModel());
						}
						if (updateSchema && !writeUpdatedSchema && schemafile.getParentFile().canWrite()) {							
								save = schemafile;
						}
						logging.fine(schemafile.toString());
						
						File appearance = null;
						if (accessory != null && accessory.getAppearanceModel() != null)	
							appearance = new File(accessory.getAppearanceModel());						
						else
							appearance = new File("config/appearance.xml");
						// Learning is skipped when the model already is the sidecar: with
						// updateSchema true, model equal to schemafile gives false, and model null
						// gives true.
						boolean learn = updateSchema && (model == null || !model.equals(schemafile));
						// The task runs in the chain; what it yields reaches the receivers,
						// starting with ModelReceiver.
						processor.process( new GmlLearningTask(getSolbelor(), gml,appearance, model, learn, save));
						
						getSolbelor().getPreferencesDialog().setLastFile(gml,getClass().getName(),getSolbelor());
					}
					logging.finer("buildScene->updatePreferences");
				} catch (Exception e) {
					e.printStackTrace();
					logging.severe(e.getMessage());
				}			

		} else {
			logging.fine("buildScene->noFileToOpen");
			// No task is queued, so updateTracking will not release the catalogue buildScene blocked.
			getSolbelor().getTextureCatalogue().setBlocked(false);
		}
	}
	public FileFilter getImportFilter(){
		return filter;
	}
	public String getSimpleName(){
		return "gml (multi)";
	}
	public String getDescription() {
		// While the chain works, the text carries the current remaining-time estimate from
		// updateTracking.
		if(processor!=null && processor.isWorking()){
			return new StringBuilder("preparing gml for j3d :: ").append(" est.: (").append(dynamicFormatTime(estimatedWaitingTime)).append(")").toString();
		} else {
			return "import one or more gml files at a time as scene";
		}		
	}
	
	/**
	 * The copy shares only the Solbelor reference; accessory, filter state and tracking start
	 * fresh.
	 */
	public Object clone() {
		AbstractSceneImporter asi = new GmlMultiSceneImporter();
		asi.setSolbelor(getSolbelor());
		return asi;
	}
	
	private void updateTracking() {			
		// length only grows, so it keeps the peak queue size as tasks are added stage by stage.
		if(length < processor.getWaitingTaskCount())
			length = processor.getWaitingTaskCount();
		
		tasksDone = length - processor.getWaitingTaskCount();
		
		// Clamped to 1 so the division below never divides by zero. Example: length 10, 4 waiting
		// gives 6 done; 3000 ms used gives 500 ms per task and an estimate of 2000 ms.
		if(tasksDone<1)
			tasksDone = 1;
		
		timePerTask = processor.getTimeUsed() / tasksDone;
		tasksWaiting = processor.getWaitingTaskCount();
		estimatedWaitingTime = timePerTask * processor.getWaitingTaskCount();
		
		// An empty queue ends tracking: the dialog is hidden and dropped and the texture catalogue
		// is released.
		if(td!=null && processor.getWaitingTaskCount()==0){
			td.setVisible(false);
			td.stopTimer();
			td = null;
			getSolbelor().getTextureCatalogue().setBlocked(false);
		}		
	}
	
	private class ModelReceiver implements ConversionReceiver<Object,Object> {
		@SuppressWarnings("rawtypes")
		public void receive(Object result, Object key) {
			// A learning result can be one reader or an array of them; each gets its own parsing
			// task under the same URI key.
			if (result != null && (result instanceof Reader || result instanceof Reader[])) {
				
				title = parsingDocumentsText;
				
				if(!(result instanceof Reader)){ //more reader
					for(Reader r:(Reader[])result){
						processor.process(new GmlParsingTask((URI)key, r, getSolbelor().getViewer()));
					}
				} else {
					processor.process(new GmlParsingTask((URI)key, (Reader)result, getSolbelor().getViewer()));
				}
				updateTracking();
			}
			// A null result cancels the whole chain; every receiver repeats this check.
			if(result==null){
				System.out.println(new StringBuilder().append(getClass().getCanonicalName()).append(" :: processor.cancle()").toString());
				processor.cancle();
			}
		}
	}
	private class DocumentReceiver implements ConversionReceiver<Object,Object> {
		@SuppressWarnings("rawtypes")
		
		public void receive(Object result, Object key) {
			// A parsed document moves on to a feature search task.
			if(result!=null && result instanceof Document) {
				
				title = searchingFeaturesText;
				
				System.out.println(new StringBuilder().append("DocumentReceiver -> ").append(key).toString());
				processor.process(new GmlFeatureSearchTask((Document)result, getSolbelor().getViewer()));
				updateTracking();
			}
			if(result==null){
				System.out.println(new StringBuilder().append(getClass().getCanonicalName()).append(" :: processor.cancle()").toString());
				processor.cancle();
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	private class FeatureConversionTaskReceiver implements ConversionReceiver<Object, Object>{
		public void receive(Object result, Object key) {
			// A collection of conversion tasks is queued as a whole, and the LightBoundTask is
			// queued after it with the same scene key.
			if(result!=null && result instanceof Collection<?>) {
				
				title = creatingText;
				
				System.out.println(new StringBuilder().append("FeatureConversionTask(").append(((Collection)result).size()).append(")Receiver -> ").append(key).toString());
				
				processor.processAll((Collection)result);
				
				System.out.println(new StringBuilder().append("FeatureConversionTask(").append(((Collection)result).size()).append(")Receiver -> ").append(key).append(":WT:").append(processor.getWaitingTaskCount()).toString());
				processor.process(new LightBoundTask((GmlScene3d)key));
				
				updateTracking();				
			}
			if(result==null){
				System.out.println(new StringBuilder().append(getClass().getCanonicalName()).append(" :: processor.cancle()").toString());
				processor.cancle();
			}
		}
	}
	private class NodeReceiver implements ConversionReceiver<Object, Object>{
		public void receive(Object result, Object key) {
			// Scenes are excluded so that the scene returned by LightBoundTask reaches only
			// BoundCorrectionReceiver.
			if(result!=null && result instanceof Group && !(result instanceof GmlScene3d)) {
				
				title = visualizingSceneText;
				
				// Java 3D rejects capability changes on live nodes, so detach rights are set
				// before the group is attached to the scene.
				ensureDetach((Group)result);
				try{
					((GmlScene3d)key).attachGroup((Group)result);
				}catch(Exception e){
					e.printStackTrace();
				}
				updateTracking();
			}
			if(result==null){
				System.out.println(new StringBuilder().append(getClass().getCanonicalName()).append(" :: processor.cancle()").toString());
				processor.cancle();
			}
		}
		// Recursively allows detaching for all branch groups below the given group
		private void ensureDetach(Group group) {
			// Walks the tree depth first; every BranchGroup at any depth gets ALLOW_DETACH, and
			// other group types are only descended into.
			if(group instanceof BranchGroup)
				group.setCapability(BranchGroup.ALLOW_DETACH);
			if(group.numChildren()>0) {
				Enumeration<Node> children= group.getAllChildren();
				while(children!=null && children.hasMoreElements()) {
					Node child = children.nextElement();
					if(child!=null && child instanceof Group) {
						ensureDetach((Group)child);
					}
				}
			}
		}
	}
	private class BoundCorrectionReceiver implements ConversionReceiver<Object, Object>{
		public void receive(Object result, Object key) {
			// Final stage for one scene: first appearance theme on, light bounds fitted,
			// level-of-detail weights set and dynamic selection enabled.
			if(result!=null && result instanceof GmlScene3d) {
				title = updatingViewerText;
				System.out.println("Fit Light Bounds");
				((GmlScene3d)result).getAppCatalogue().activateFirstTheme();
				
				GmlScene3d scene = (GmlScene3d)result;
				
				scene.getWorld().fitLightBounds();
				
				
				// Six weights, evaluated with the mean-object-size measure.
				scene.getWorld().getLodControl().setLoDWeights(new double[]{180.0,160.0,80.0,40.0,20.0,2.0},LevelOfDetailControl.MEAN_OBJECT_SIZE);
				
				scene.getWorld().getLodControl().enableDynamicLoDSelection(true);
				
				updateTracking();
			}
			if(result==null){
				System.out.println(new StringBuilder().append(getClass().getCanonicalName()).append(" :: processor.cancle()").toString());
				processor.cancle();
			}
		}
	}
	/**
	 * Returns its scene unchanged; it exists so the scene comes back through the chain as a result
	 * after the tasks queued before it, where BoundCorrectionReceiver picks it up.
	 */
	private class LightBoundTask implements ConversionTask<Object,Object,Object>{
		
		private GmlScene3d scene;
		public LightBoundTask(GmlScene3d scene) {
			this.scene=scene;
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

		/**
		 * Always ready, and setReadyForConversion ignores its argument, so the chain can run it at
		 * any time.
		 */
		public boolean isReadyForConversion() {
			return true;
		}

		public void setReadyForConversion(boolean b) {
			
		}
		
	}
	
	public int getCurrent() {
		return tasksDone;
	}

	public int getLengthOfTask() {		
		return length;
	}

	public String getMessage() {
		// Reads "(done<-waiting)" followed by the time per task.
		return new StringBuilder().append("(").append(tasksDone).append("<-").append(tasksWaiting).append(") conversion tasks done :: (").append(dynamicFormatTime(timePerTask)).append(") ").toString();
	}
	
	/**
	 * Example: 3723456 ms gives h=1, m=2, s=3, msec=456, "01:02:03.456"; 65000 ms has h=0 and
	 * gives "01:05.000"; leading zero fields are left out.
	 */
	private String dynamicFormatTime(long time)
	{
	    long h = time / 60L / 60L / 1000L;
	    long m = time / 60L / 1000L - h * 60L;
	    long s = time / 1000L - (h * 60L + m) * 60L;
	    long msec = time - ((h * 60L + m) * 60L + s) * 1000L;
	     
	    if(h > 0)
	    	return String.format("%1$02d:%2$02d:%3$02d.%4$03d", h, m, s, msec);
	    else if(m > 0)
	    	return String.format("%1$02d:%2$02d.%3$03d", m, s, msec);
	    return String.format("%1$02d.%2$03d", s, msec);
	}

	public String getTitle() {		
		return title;
	}

	public void cancle() {
		// Receivers are cleared before cancelling, so results still arriving do not queue
		// follow-up tasks.
		processor.clearReceiver();
		processor.cancle();
	}

	public String getGroupId() {
		return null;
	}
	
	/**
	 * Called whenever the actual Locale for the plugin is set
	 * */
	private void updateLabels(){
		// A missing key stops at that label: labels before it take the new text, labels after it
		// keep their old text.
		if(localizedLabels != null){
			try {
				processingText = localizedLabels.getString("processing");
				updatingSchemaText = localizedLabels.getString("updating_schema");
				parsingDocumentsText  = localizedLabels.getString("parsing_documents");
				searchingFeaturesText = localizedLabels.getString("searching_features");
				creatingText = localizedLabels.getString("creating_scene");
				visualizingSceneText = localizedLabels.getString("visualizing_scene");
				updatingViewerText  = localizedLabels.getString("updating_viewer");
			} catch (MissingResourceException e) {
				logging.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sets the Locale to one of the supported <locale>.
	 * */
	public void setLocale(Locale locale){
		super.setLocale(locale);
		currentLocale = locale;
		try {
			// If no bundle is found, localizedLabels keeps its previous value, possibly null, and
			// updateLabels reapplies that.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			logging.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
		// The accessory exists only after the first configureJFileChooser; until then the locale
		// is held in currentLocale and passed on when the panel is created.
		if(accessory != null)
			accessory.setLocale(locale);
	}

	public String getId() {		
		return "viewer.import.multi-scene:multi-scene-importer";
	}
}
