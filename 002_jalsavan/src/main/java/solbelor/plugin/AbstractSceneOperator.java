package solbelor.plugin;

import solbelor.SelectionManagement;
import solbelor.Solbelor;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;

import java.awt.Frame;

/**
 * Base of the plug-ins that work on the scenes of the viewer. start() runs execute().
 */
public abstract class AbstractSceneOperator {

	/**
	 * The active scene, or null if none is active.
	 */
	protected VisualScene3d scene;

	private Solbelor solbelor;

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	public void start() {
		execute();
	}

	/**
	 * @return false if there was nothing to work on
	 */
	protected abstract boolean execute();

	protected Frame getFrame() {
		return solbelor;
	}

	protected VisualWorld getViewerWorld() {
		return solbelor.getViewer().getWorld();
	}

	/**
	 * @return the viewer, which shows selections of features
	 */
	protected SelectionManagement getSelectionManagement() {
		return solbelor.getViewer();
	}
}
