/*
 * Loads a shapefile index (.shx): the file header, then fixed-size IndexRecords read until the
 * stream reports no bytes available, exposed in file order for iteration or by position.
 */
package esri.index;

import esri.ShapeException;
import esri.geometry.EsriHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class Index implements Iterable<IndexRecord> {

	private EsriHeader header;
	private ArrayList<IndexRecord> content;
	
	private File file;
	
	/**
	 * Empty index with a fresh header; file stays null until setFile is called.
	 */
	public Index() {
		header = new EsriHeader();
		content = new ArrayList<IndexRecord>();
	}
	
	public Index(String path) throws IOException {
		read(path);
	}
	
	/**
	 * Replaces any earlier header and records; the extension check is case-sensitive and runs
	 * before the file is opened.
	 */
	public void read(String path) throws IOException {
		header = new EsriHeader();
		content = new ArrayList<IndexRecord>();
		
		if( !path.endsWith(".shx") ) throw new ShapeException("wrong file extension! (!= .shx");
		
		// Remembers the File so getFile returns the source of the last read.
		InputStream stream = (file = new File(path)).toURI().toURL().openStream();
		
		header.read(stream);
		while(stream.available() > 0)
			content.add(new IndexRecord(stream));
		
		stream.close();
	}
	
	public File getFile() {
		return file;
	}
	
	public void setFile(File shxFile) {
		file = shxFile;
	}
	
	public Iterator<IndexRecord> iterator() {
		return content.iterator();
	}
	
	public IndexRecord getRecord(int i) {
		return content.get(i);
	}
	
	public EsriHeader getHeader() {return header;}
}
