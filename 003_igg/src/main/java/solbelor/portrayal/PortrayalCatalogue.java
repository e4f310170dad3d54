package solbelor.portrayal;

import igg.solbelor.registry.Registry;

import solbelor.portrayal.j3d.Portrayal;

/**
 * The portrayals of a world, bound to the local names of the features they are meant for.
 */
public class PortrayalCatalogue extends Registry<String, Portrayal> {

	public PortrayalCatalogue() {
		super(false);
	}

	/**
	 * @return the portrayal bound to the feature name, or <code>null</code> if there is none
	 */
	public Portrayal getPortrayal(String featureName) {
		return lookup(featureName);
	}
}
