/*
 * Imports a Wavefront OBJ file by converting it to a GML file beside it and handing that file to
 * the GML multi-scene importer registered with the viewer. buildScene looks that importer up once
 * and caches it, then prepares the shared file chooser with an OBJ filter. While the user picks
 * the OBJ file, the chooser also shows a list of XML definition files. The chosen definition and
 * the loaded OBJFile produce the GML output, which is imported and recorded as the last file.
 * Failures during conversion or import are shown in an error dialog instead of being thrown.
 */
package igg.solbelor.extension.importer;

import solbelor.plugin.AbstractSceneImporter;

import igg.solbelor.extension.gml.GmlMultiSceneImporter;
import igg.tool.obj.OBJFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import tool.fileFilter.GenericFileFilter;
import tool.thread.Notifiable;

public class OBJImporter extends AbstractSceneImporter implements Notifiable{
	/**
	 * Created lazily by configureJFileChooser or getImportFilter, whichever runs first, so the
	 * chooser and the importer framework share one filter instance.
	 */
	private GenericFileFilter filter;
	private GmlMultiSceneImporter loader;
	private void configureJFileChooser(){
		// The setup time in milliseconds is printed to standard output at the end.
		long time = System.currentTimeMillis();
		
		JFileChooser jfc = getJFileChooser();
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle("Import Wavefront OBJ");
		if (filter == null){
			filter = new GenericFileFilter(new String[] {"obj"});
		}
		jfc.setFileFilter(filter);
		
		System.out.println(new StringBuilder("OBJImporter.configureJFileChooser():[").append((System.currentTimeMillis() - time)).append("]"));
	}

	@Override
	protected void buildScene() throws IOException, URISyntaxException{
		if (loader == null){
			// If no GML multi-scene importer is registered, the import returns without doing
			// anything; once found, the importer is cached for later calls.
			Object found = getSolbelor().getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
			if (found == null) return;
			loader = (GmlMultiSceneImporter) found;
		}
		configureJFileChooser();
		JFileChooser openChooser = getJFileChooser();
		File rootDirectory = new File("./config/obj/open/");
		File[] files = rootDirectory.listFiles();
		DefaultListModel listModel = new DefaultListModel();
		// listFiles() returns null if the definition directory does not exist
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Only regular files ending in .xml, in any letter case, are offered as
				// definitions; e.g. FOO.XML is listed, but a directory named a.xml is not.
				if (files[i].isFile() && files[i].getAbsolutePath().toLowerCase().endsWith(".xml")) {
					listModel.addElement(files[i]);
				}
			}
		}
		JList list = new JList(listModel);
		// Preselects the first definition; with no definitions in the list, nothing is selected.
		list.setSelectedIndex(0);
		openChooser.setAccessory(list);
		// The last-used directory is applied only when no file is opened automatically.
		if (getAutomaticOpenFile() == null){
			File dir = getSolbelor().getPreferencesDialog().getLastDirectory();
			openChooser.setCurrentDirectory(dir);
		}
		
		File file = getFile();
		
		// The definition list is attached before getFile and detached right after it, so the
		// shared chooser does not keep it for later uses.
		openChooser.setAccessory(null);
		
		if (file != null){
			try{
				// Output is written next to the input with .gml appended, e.g. house.obj becomes
				// house.obj.gml.
				File out = new File(new StringBuilder(file.toString()).append(".gml").toString());
				File definition = (File) list.getSelectedValue();
				OBJFile obj = new OBJFile();
				obj.load(file.toURI().toURL());
				obj.writeGML(definition, out);
				
				loader.executeImport(new File[] {out}, false, true, true, false);
				
				// Remembered only after the import call has returned without an exception.
				getSolbelor().getPreferencesDialog().setLastFile(file, getClass().getName(), getSolbelor());
			} catch (FileNotFoundException fnfe){
				JOptionPane.showMessageDialog(getSolbelor(), fnfe.fillInStackTrace(), "FileNotFoundException", JOptionPane.ERROR_MESSAGE, new ImageIcon("icon/error.png"));
			} catch (IOException ioe){
				JOptionPane.showMessageDialog(getSolbelor(), ioe.fillInStackTrace(), "IOException", JOptionPane.ERROR_MESSAGE, new ImageIcon("icon/error.png"));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(getSolbelor(), e.fillInStackTrace(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE, new ImageIcon("icon/error.png"));
				e.printStackTrace();
			}
		}
	}
	@Override
	public Object clone() {
		// Only the Solbelor reference is carried over. The filter and loader are built again
		// lazily.
		AbstractSceneImporter asi = new OBJImporter();
		asi.setSolbelor(getSolbelor());
		return asi;
	}
	@Override
	public String getDescription() {
		return "Importer to create a new gml-file with the content defined within the obj file";
	}
	@Override
	public String getGroupId() {
		return null;
	}
	@Override
	public String getId() {
		return "file.import.obj";
	}
	@Override
	public FileFilter getImportFilter() {
		if (filter == null) filter = new GenericFileFilter(new String[] {"obj"});
		return filter;
	}
	@Override
	public String getSimpleName() {
		return "Wavefront OBJ";
	}
	public void notify(Object created) {
		
	}
	public void setLocale(Locale locale) {
	}
	
}
