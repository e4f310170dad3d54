/*
 * Parses a GML source with the given reader into a Document, placed relative to the viewer's
 * current origin and using its registry. If the viewer has no origin yet, the parsed document's
 * origin becomes the viewer's, and later parses then use it. convert returns the document, or null
 * after showing a file, SAX or I/O error.
 */
package igg.solbelor.extension.gml.task;

import solbelor.SolbelorViewer;

import igg.solbelor.geometry.conversion.ConversionTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.util.sax.reader.Reader;

import org.xml.sax.SAXException;

public class GmlParsingTask implements ConversionTask<Object, Object, Object> {
	private File file;

	private Reader reader;

	private SolbelorViewer viewer;

	/**
	 * new File(URI) requires an absolute file URI; any other form throws IllegalArgumentException.
	 */
	public GmlParsingTask( URI uri, Reader r, SolbelorViewer viewer) {
		this.reader = r;
		this.file = new File(uri);
		this.viewer = viewer;
	}
	
	public GmlParsingTask( File file, Reader reader, SolbelorViewer viewer) {
		this.reader = reader;
		this.file = file;
		this.viewer = viewer;
	}
	
	public Object convert() {
		Document result;
		try {
			result = reader.parse(viewer.getOrigin(), viewer.getRegistry(), viewer);
			result.setViewer(viewer);
			System.out.println("parsing done!");
			if( viewer.getOrigin() == null ){ 
				System.out.println("parsing sets origin ");
				// The bounding cube is computed only when the document lacks an origin and its
				// root is a feature; the origin passed to the viewer may still be null.
				if( result.getOrigin() == null){
					if( result.getRoot() != null ){
						if( result.getRoot() instanceof GmlFeature ){
							// bounding cube is computed before the origin is read
							((GmlFeature) result.getRoot()).getBCube();
						}
					}
				}
				viewer.setOrigin(result.getOrigin());
			}	
			System.out.println("origin pre set done!");
			return result;
		} catch (FileNotFoundException e) {
			this.viewer.showErrorMessage(e);
			e.printStackTrace();
		} catch (SAXException e) {
			this.viewer.showErrorMessage(e);
			e.printStackTrace();
		} catch (IOException e) {
			this.viewer.showErrorMessage(e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The reader is the source, while the file URI serves as the key.
	 */
	public Object getConversionSource() {
		return reader;
	}

	public Object getSourceKey() {
		return file.toURI();
	}

	public boolean isReadyForConversion() {
		if (reader != null) {
			return true;
		}
		return false;
	}

	public void setReadyForConversion(boolean ready) {
	}
}
