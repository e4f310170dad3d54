/*
 * Builds a menu bar from an XML description whose item ids refer to GUIMenuItem plugins. It checks
 * nesting, labels, separators, the dropping of ids with no plugin, starting an item on click, and
 * radio behavior for items that share a group id, including the preselected one.
 */
package solbelor.gui.menu.management;

import static org.junit.Assert.*;

import solbelor.plugin.GUIMenuItem;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MenuManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Counts calls to start so the test can tell which plugin a click or a preselection started.
	 */
	static class Item implements GUIMenuItem {
		String id, group;
		int started;
		Item(String id, String group) { this.id = id; this.group = group; }
		public String getId() { return id; }
		public String getGroupId() { return group; }
		public String getDescription() { return id; }
		public void start() { started++; }
	}

	@Test
	public void buildsMenuByIdsAndStartsPreselected() throws Exception {
		File config = folder.newFile("menu.xml");
		FileWriter out = new FileWriter(config);
		out.write("<menubar><menu name=\"File\"><menu name=\"Import\"><item id=\"imp\" name=\"Import it\"/>"
				+ "<item id=\"missing\"/></menu><separator/><item id=\"pref\"/></menu>"
				+ "<menu name=\"View\"><item id=\"nav1\"/><item id=\"nav2\" preselected=\"true\"/></menu></menubar>");
		out.close();
		Item imp = new Item("imp", null), pref = new Item("pref", null);
		Item nav1 = new Item("nav1", "navigation"), nav2 = new Item("nav2", "navigation");
		MenuManager manager = new MenuManager(config, Arrays.<GUIMenuItem>asList(imp, pref, nav1, nav2));
		JMenuBar bar = manager.getMenuBar();

		// File holds the Import submenu, the separator and pref; the id missing has no plugin,
		// which leaves Import with a single entry.
		assertEquals(2, bar.getMenuCount());
		JMenu file = bar.getMenu(0);
		assertEquals("File", file.getText());
		assertEquals(3, file.getItemCount());
		JMenu importMenu = (JMenu) file.getItem(0);
		assertEquals(1, importMenu.getItemCount());
		assertEquals("Import it", importMenu.getItem(0).getText());
		// JMenu.getItem yields null for a separator.
		assertNull(file.getItem(1));
		assertEquals("pref", file.getItem(2).getText());

		importMenu.getItem(0).doClick(0);
		assertEquals(1, imp.started);

		JMenu view = bar.getMenu(1);
		JRadioButtonMenuItem first = (JRadioButtonMenuItem) view.getItem(0);
		JRadioButtonMenuItem second = (JRadioButtonMenuItem) view.getItem(1);
		// nav1 and nav2 share the group navigation and so become radio items; only nav2 is marked
		// preselected.
		manager.activatePreselected();
		assertTrue(second.isSelected());
		assertEquals(1, nav2.started);
		assertEquals(0, nav1.started);
		first.doClick(0);
		assertFalse(second.isSelected());
		assertEquals(1, nav1.started);
	}
}
