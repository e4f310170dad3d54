/*
 * Background task that opens the service URL, picks a decoder from the response content type
 * (plain XML, gzip, or the first entry of a zip), and parses the stream into a W3C DOM document.
 * construct() leaves either the document or a failure reason and exception in fields, and
 * finished() reads them to call the WFSConnector's showResponse or showException.
 */
package solbelor.plugin.importer.wfs2;

import solbelor.logging.Watchable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.jdom.JDOMException;
import org.jdom.adapters.XercesDOMAdapter;
import org.w3c.dom.Document;

import tool.thread.SwingWorker;

public class ServiceStreamReader extends SwingWorker implements Watchable{
	
	private WFSConnector operator;
	private URL service;
	private Document doc;
	private Object stack;
	
	private String reason;
	private String mimeType;
	
	public ServiceStreamReader(WFSConnector operator, URL service){
		this.operator=operator;
		this.service=service;
		
		setPriority(3);
		doc=null;
		
	}
	
	public Object construct() {
			try {
				URLConnection connection=service.openConnection();
				mimeType=connection.getContentType();
					
				InputStream in=null; 
				
				// The raw header value is kept as the reason, so an unsupported content type
				// reaches showException with its full text.
				reason=mimeType;
				
				
				System.out.println(mimeType);
				
				if(mimeType!=null){
					// Drops parameters only when a ';' follows the '/': "text/xml; charset=UTF-8"
					// has ';' at 8 and '/' at 4, so it becomes "text/xml"; with no ';' the index
					// is -1 and the value is kept.
					if(mimeType.indexOf(";")>mimeType.indexOf("/"))
						mimeType=mimeType.substring(0,mimeType.indexOf(";"));
						
					if(mimeType.equalsIgnoreCase("application/xml") || mimeType.equalsIgnoreCase("text/xml"))
						in=connection.getInputStream();
					if(mimeType.equalsIgnoreCase("application/gzip"))
						in=new GZIPInputStream(connection.getInputStream());
					// getNextEntry positions the stream at the first entry, so only that entry is
					// parsed.
					if(mimeType.equalsIgnoreCase("application/zip")){
						in=new ZipInputStream(connection.getInputStream());
						((ZipInputStream)in).getNextEntry();
					}
					// in stays null for any other content type, which leaves doc null and reports
					// the type as the reason.
					if(in!=null)
						try {
							doc=new XercesDOMAdapter().getDocument(in,false);
						} finally {
							in.close();
						}
					else
						doc=null;
				}
				else
					doc=null;
				
			} catch (IOException e) {
				doc=null;
				// fillInStackTrace returns the exception itself, so stack holds the caught
				// exception for showException.
				stack=e.fillInStackTrace();
				reason="StreamReader::IOException ";
			} catch (JDOMException e) {
				doc=null;
				stack=e.fillInStackTrace();
				reason="StreamReader::JDOMException ";
			}
		return null;
	}

	public void finished(){
		if(doc!=null)
			operator.showResponse(doc);
		else	
			operator.showException(reason,stack);
	}

	public int getCurrent() {
		return 0;
	}
	public String getDescription() {
		return "reading service response";
	}
	public int getLengthOfTask() {
		return -1;
	}
	public String getMessage() {
		return null;
	}
	public String getTitle() {
		
		return "ServiceStreamReader";
	}
	
	public void cancle() {
		super.interrupt();
	}
	
	
}
