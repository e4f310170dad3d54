/*
 * Checks that start() of an AbstractSceneImporter uses a file set with setAutomaticOpenFile
 * instead of the chooser's earlier selection. buildScene sees new.gml from getFile and an empty
 * selection, and the automatic file is cleared afterwards.
 */
package solbelor.plugin;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.junit.Test;

public class AbstractSceneImporterTest {

	/**
	 * Records what buildScene sees of the file and of the chooser's selection at the moment it
	 * runs.
	 */
	static class Importer extends AbstractSceneImporter {
		File file;
		File[] selected;
		protected void buildScene() {
			file = getFile();
			selected = getJFileChooser().getSelectedFiles();
		}
		public FileFilter getImportFilter() { return null; }
		public String getSimpleName() { return "test"; }
		public String getDescription() { return "test"; }
		public String getId() { return "test"; }
		public String getGroupId() { return null; }
	}

	@Test
	public void startOpensAutomaticFileInsteadOfStaleSelection() throws Exception {
		Importer importer = new Importer();
		importer.getJFileChooser().setSelectedFiles(new File[] { new File("old.gml") });
		File open = new File("new.gml");
		importer.setAutomaticOpenFile(open);
		importer.start();
		assertEquals(open, importer.file);
		assertEquals(0, importer.selected.length);
		assertNull(importer.getAutomaticOpenFile());
	}
}
