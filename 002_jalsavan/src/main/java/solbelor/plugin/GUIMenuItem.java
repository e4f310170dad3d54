package solbelor.plugin;

/**
 * A plug-in that config/menu/menu.xml places in the menu bar by its id.
 */
public interface GUIMenuItem {

	/**
	 * @return the id under which menu.xml places this item
	 */
	String getId();

	/**
	 * @return the group of items of which only one is switched on at a time, or null
	 */
	String getGroupId();

	/**
	 * @return the text shown as tool tip of the menu item
	 */
	String getDescription();

	/**
	 * Runs the plug-in; called when its menu item is chosen.
	 */
	void start() throws Exception;
}
