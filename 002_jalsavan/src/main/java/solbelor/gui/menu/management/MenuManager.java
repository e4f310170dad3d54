package solbelor.gui.menu.management;

import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ToolTipManager;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Builds the menu bar from the menu file: a menu element becomes a menu named by its name
 * attribute, a separator element a separator, and an item element the menu item of the plug-in
 * whose getId() equals its id attribute, labelled by its name attribute. Items of plug-ins that are
 * not loaded are left out. Plug-ins with the same group id are radio items of which one is
 * selected. Choosing an item starts its plug-in.
 */
public class MenuManager {

	private JMenuBar menuBar = new JMenuBar();

	private Map<String, GUIMenuItem> items = new HashMap<String, GUIMenuItem>();

	private Map<String, ButtonGroup> groups = new HashMap<String, ButtonGroup>();

	/**
	 * The menu items marked preselected="true", with their plug-ins.
	 */
	private Map<JMenuItem, GUIMenuItem> preselected = new LinkedHashMap<JMenuItem, GUIMenuItem>();

	public MenuManager(File config, Collection<GUIMenuItem> guiMenuItems) throws JDOMException, IOException {
		// The viewer's Canvas3D is heavyweight and would hide lightweight menus and tool tips.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		for (GUIMenuItem item : guiMenuItems)
			items.put(item.getId(), item);
		for (Element menu : children(new SAXBuilder().build(config).getRootElement()))
			menuBar.add(createMenu(menu));
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent) {
		return parent.getChildren();
	}

	private JMenu createMenu(Element menu) {
		JMenu jMenu = new JMenu(menu.getAttributeValue("name"));
		for (Element child : children(menu)) {
			if (child.getName().equals("menu"))
				jMenu.add(createMenu(child));
			else if (child.getName().equals("separator"))
				jMenu.addSeparator();
			else if (child.getName().equals("item")) {
				final GUIMenuItem item = items.get(child.getAttributeValue("id"));
				if (item == null)
					continue;
				String name = child.getAttributeValue("name", item.getId());
				JMenuItem jItem;
				if (item.getGroupId() == null)
					jItem = new JMenuItem(name);
				else {
					jItem = new JRadioButtonMenuItem(name);
					ButtonGroup group = groups.get(item.getGroupId());
					if (group == null)
						groups.put(item.getGroupId(), group = new ButtonGroup());
					group.add(jItem);
				}
				jItem.setToolTipText(item.getDescription());
				jItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						start(item);
					}
				});
				if ("true".equals(child.getAttributeValue("preselected")))
					preselected.put(jItem, item);
				jMenu.add(jItem);
			}
		}
		return jMenu;
	}

	private void start(GUIMenuItem item) {
		try {
			item.start();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(menuBar, e, item.getId(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Selects and starts the items marked preselected.
	 */
	public void activatePreselected() {
		for (Map.Entry<JMenuItem, GUIMenuItem> entry : preselected.entrySet()) {
			entry.getKey().setSelected(true);
			start(entry.getValue());
		}
	}

	public JMenuBar getMenuBar() {
		return menuBar;
	}
}
