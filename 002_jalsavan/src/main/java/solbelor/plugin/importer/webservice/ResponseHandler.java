/*
 * Receives either a W3C DOM response document or a request URL with its error.
 */
package solbelor.plugin.importer.webservice;

import org.w3c.dom.Document;

public interface ResponseHandler {

	public void showResponse(Document xmlDocument);

	public void showException(String resultURL, Throwable e);

}
