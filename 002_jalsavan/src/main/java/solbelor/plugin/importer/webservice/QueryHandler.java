package solbelor.plugin.importer.webservice;

import java.io.File;

import org.jdom.Document;

/**
 * Interface für die Anbindung von ClientInputs und FileOutputs
 */
public interface QueryHandler {
	/**
	 * Used by Importers to tell their result to the SolbelorSceneImporter
	 * 
	 * @param result where the results are stored
	 * @param destination in which file should the result be temporary stored?
	 */
	public void consume(String result, int useWith, File destination);

	/**
	 * Used by Importers to tell their result to the SolbelorSceneImporter
	 * 
	 * @param result where the results are stored
	 * @param destination in which file should the result be temporary stored?
	 */
	public void consumeXML(String url, org.jdom.Document result, int useWith, File destination);

}
