/*
 * Expects PluginLoader to create one instance per class named in a plugin XML file and to return
 * each through the getter for its plugin kind, and expects an unknown class name to make the
 * constructor throw ClassNotFoundException. The nested classes do nothing and return constants,
 * because only their types are checked. Each test writes its config into a fresh JUnit temporary
 * folder.
 */
package solbelor.plugin.managment;

import static org.junit.Assert.*;

import solbelor.Solbelor;
import solbelor.SolbelorViewer;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;
import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public static class Importer extends AbstractSceneImporter {
		protected void buildScene() {}
		public FileFilter getImportFilter() { return null; }
		public String getSimpleName() { return "test"; }
		public String getDescription() { return "test"; }
		public String getId() { return "file.import.test"; }
		public String getGroupId() { return null; }
	}

	public static class Operator extends AbstractSceneOperator {
		protected boolean execute() { return true; }
	}

	public static class Navigation implements NavigationUnitInterface {
		public void setSolbelor(Solbelor solbelor) {}
		public void attach(SolbelorViewer viewer) {}
		public void detach() {}
		public void focus(Point3d center, double radius) {}
		public String getId() { return "nav"; }
		public String getGroupId() { return "navigation"; }
		public String getDescription() { return "nav"; }
		public void start() {}
	}

	/**
	 * Class names go into the attribute unescaped, so they must hold no quote or ampersand.
	 * Because the file name is fixed, a second call in one test would fail, as
	 * TemporaryFolder.newFile throws when the file already exists.
	 */
	private String config(String... classes) throws IOException {
		File file = folder.newFile("plugin.xml");
		FileWriter out = new FileWriter(file);
		out.write("<plugins>");
		for (String c : classes)
			out.write("<plugin class=\"" + c + "\"/>");
		out.write("</plugins>");
		out.close();
		return file.getPath();
	}

	@Test
	public void sortsPluginsByType() throws Exception {
		// Class.getName() gives the binary names of the nested classes, with a '$' before the
		// simple name, and that is the form written into the config.
		PluginLoader loader = new PluginLoader(config(Importer.class.getName(), Operator.class.getName(),
				Navigation.class.getName()), null);
		assertEquals(1, loader.getImporter().size());
		assertTrue(loader.getImporter().iterator().next() instanceof Importer);
		assertTrue(loader.getOperator().iterator().next() instanceof Operator);
		assertTrue(loader.getNavigationUnits().iterator().next() instanceof Navigation);
		assertTrue(loader.getWriters().isEmpty());
		assertTrue(loader.getPicking().isEmpty());
		// the operator is no menu item
		assertEquals(2, loader.getGUIMenuItems().size());
	}

	@Test(expected = ClassNotFoundException.class)
	public void unknownPluginClassFails() throws Exception {
		new PluginLoader(config("solbelor.plugin.NoSuchPlugin"), null);
	}
}
