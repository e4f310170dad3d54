package solbelor;

import java.util.LinkedList;

import ogc.gml.GmlFeature;

/**
 * Shows a selection of features in place of the scene content.
 */
public interface SelectionManagement {

	/**
	 * Shows only the given features; scene objects of all other features are taken out of the
	 * scenes, and those of selected features that were taken out before come back.
	 */
	void replaceSceneObjectsBy(LinkedList<GmlFeature> selection);
}
