package solbelor.plugin.importer.webservice;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.jdom.JDOMException;
import org.jdom.adapters.XercesDOMAdapter;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;

/**
 * Sends a request to a web service in the background, by GET or, with a query document, by POST,
 * and writes the response to the target file. XML responses (also gzip or zip compressed) are
 * handed to the ResponseHandler as a namespace-aware DOM, other data such as a GeoTIFF with a
 * null document. The watchable part is that of the older wfs2 reader.
 */
public class ServiceStreamReader extends solbelor.plugin.importer.wfs2.ServiceStreamReader {

	private ResponseHandler handler;
	private URL service;
	private org.jdom.Document query;
	private String targetFile;
	private Document doc;
	private Throwable stack;

	/**
	 * @param owner the dialog the request comes from
	 */
	public ServiceStreamReader(Component owner, ResponseHandler handler, URL service, String targetFile) {
		this(owner, handler, service, null, targetFile);
	}

	public ServiceStreamReader(Component owner, ResponseHandler handler, URL service, org.jdom.Document query, String targetFile) {
		super(null, service);
		this.handler = handler;
		this.service = service;
		this.query = query;
		this.targetFile = targetFile;
	}

	public Object construct() {
		try {
			URLConnection connection = service.openConnection();
			if (query != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml");
				OutputStream out = connection.getOutputStream();
				new XMLOutputter().output(query, out);
				out.close();
			}
			InputStream in = connection.getInputStream();
			String mimeType = connection.getContentType();
			if (mimeType != null && mimeType.indexOf(";") > mimeType.indexOf("/"))
				mimeType = mimeType.substring(0, mimeType.indexOf(";"));
			mimeType = mimeType == null ? "" : mimeType.trim().toLowerCase();
			if (mimeType.equals("application/gzip"))
				in = new GZIPInputStream(in);
			if (mimeType.equals("application/zip")) {
				in = new ZipInputStream(in);
				((ZipInputStream) in).getNextEntry();
			}
			File target = new File(targetFile);
			try {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			// compressed data is taken for XML, as the types application/xml, text/xml,
			// application/vnd.ogc.se_xml or application/gml+xml
			if (mimeType.endsWith("xml") || mimeType.endsWith("zip")) {
				InputStream saved = new FileInputStream(target);
				try {
					doc = new XercesDOMAdapter().getDocument(saved, false);
				} finally {
					saved.close();
				}
			} else if (!mimeType.startsWith("image/"))
				throw new IOException("Unexpected content type \"" + connection.getContentType() + "\", response written to " + target);
		} catch (IOException e) {
			stack = e;
		} catch (JDOMException e) {
			stack = e;
		} catch (RuntimeException e) {
			// such as a POST document without root
			stack = e;
		}
		return null;
	}

	public void finished() {
		if (stack == null)
			handler.showResponse(doc);
		else
			handler.showException(service.toString(), stack);
	}
}
