/*
 * Checks that PreferencesDialog writes its last files and last directory to the XML file it is
 * given as a URL, so that a new instance reads the directory back.
 */
package solbelor.gui.preferences;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keepsLastFilesAndDirectoryInFile() throws Exception {
		File config = folder.newFile("solbelor.xml");
		FileWriter out = new FileWriter(config);
		out.write("<preferences/>");
		out.close();
		File data = folder.newFolder("data");
		PreferencesDialog preferences = new PreferencesDialog(null, config.toURI().toURL());
		assertNull(preferences.getLastDirectory());

		// Eleven files, then 5.gml again: the list keeps ten, newest first, so 5.gml moves to the
		// front with its new importer, 10.gml follows, 1.gml ends the list and 0.gml is gone.
		for (int i = 0; i < 11; i++)
			preferences.setLastFile(new File(data, i + ".gml"), "imp" + i, null);
		preferences.setLastFile(new File(data, "5.gml"), "again", null);

		// A fresh instance reading the same file shows that the directory was saved.
		assertEquals(data, new PreferencesDialog(null, config.toURI().toURL()).getLastDirectory());
		@SuppressWarnings("unchecked")
		List<Element> files = new SAXBuilder().build(config).getRootElement().getChild("lastFiles").getChildren("file");
		assertEquals(10, files.size());
		assertEquals(new File(data, "5.gml").getPath(), files.get(0).getText());
		assertEquals("again", files.get(0).getAttributeValue("importer"));
		assertEquals(new File(data, "10.gml").getPath(), files.get(1).getText());
		assertEquals(new File(data, "1.gml").getPath(), files.get(9).getText());
	}
}
