/*
 * Callback used by the editor and reader to send queries and deliver parsed responses or errors.
 */
package solbelor.plugin.importer.wfs2;

import java.io.File;

import org.w3c.dom.Document;

public interface WFSConnector{
	
	public void consume(String query,int showAs, File file);
	
	public void showResponse(Document doc);

	public void showException(String reason, Object stack);

}
