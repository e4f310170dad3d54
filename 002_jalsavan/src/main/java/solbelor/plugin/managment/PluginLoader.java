package solbelor.plugin.managment;

import solbelor.Solbelor;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.GUIMenuItem;
import solbelor.plugin.NavigationUnitInterface;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Creates the plug-ins named by the class attributes of the plugin elements of the plug-in file,
 * hands each its Solbelor and sorts it by type. A plug-in of several types is in each of their
 * collections.
 */
public class PluginLoader {

	private static final Logger log = Logger.getLogger(PluginLoader.class.getCanonicalName());

	private Solbelor owner;

	private Collection<AbstractSceneImporter> importer = new LinkedList<AbstractSceneImporter>();
	private Collection<AbstractSceneExporter> writers = new LinkedList<AbstractSceneExporter>();
	private Collection<AbstractSceneOperator> operator = new LinkedList<AbstractSceneOperator>();
	private Collection<AbstractPickingOperator> picking = new LinkedList<AbstractPickingOperator>();
	private Collection<NavigationUnitInterface> navigationUnits = new LinkedList<NavigationUnitInterface>();
	private Collection<GUIMenuItem> guiMenuItems = new LinkedList<GUIMenuItem>();

	/**
	 * A plug-in class that cannot be created is left out.
	 *
	 * @throws IOException if the file cannot be read or parsed
	 * @throws ClassNotFoundException if a named class does not exist
	 */
	public PluginLoader(String config, Solbelor owner) throws IOException, ClassNotFoundException {
		this.owner = owner;
		Element root;
		try {
			root = new SAXBuilder().build(new File(config)).getRootElement();
		} catch (JDOMException e) {
			throw new IOException(config + ": " + e.getMessage(), e);
		}
		for (Object o : root.getChildren("plugin")) {
			String className = ((Element) o).getAttributeValue("class");
			Class<?> pluginClass = Class.forName(className);
			try {
				add(pluginClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				log.warning("Can't create plug-in " + className + ": " + e);
			}
		}
	}

	private void add(Object plugin) {
		if (plugin instanceof AbstractSceneImporter) {
			((AbstractSceneImporter) plugin).setSolbelor(owner);
			importer.add((AbstractSceneImporter) plugin);
		}
		if (plugin instanceof AbstractSceneExporter)
			writers.add((AbstractSceneExporter) plugin);
		if (plugin instanceof AbstractSceneOperator) {
			((AbstractSceneOperator) plugin).setSolbelor(owner);
			operator.add((AbstractSceneOperator) plugin);
		}
		if (plugin instanceof AbstractPickingOperator)
			picking.add((AbstractPickingOperator) plugin);
		if (plugin instanceof NavigationUnitInterface) {
			((NavigationUnitInterface) plugin).setSolbelor(owner);
			navigationUnits.add((NavigationUnitInterface) plugin);
		}
		if (plugin instanceof GUIMenuItem)
			guiMenuItems.add((GUIMenuItem) plugin);
	}

	/**
	 * @return the plug-ins that are menu items, and the owner's preferences dialog once it exists
	 */
	public Collection<GUIMenuItem> getGUIMenuItems() {
		Collection<GUIMenuItem> items = new LinkedList<GUIMenuItem>(guiMenuItems);
		if (owner != null && owner.getPreferencesDialog() != null)
			items.add(owner.getPreferencesDialog());
		return items;
	}

	public Collection<AbstractSceneImporter> getImporter() {
		return importer;
	}

	public Collection<AbstractSceneExporter> getWriters() {
		return writers;
	}

	public Collection<AbstractSceneOperator> getOperator() {
		return operator;
	}

	public Collection<AbstractPickingOperator> getPicking() {
		return picking;
	}

	public Collection<NavigationUnitInterface> getNavigationUnits() {
		return navigationUnits;
	}
}
