/*
 * One shapefile record, made of a record header and a geometry content, both read in turn from a
 * shared stream. The header must be read first because its content length and the stream position
 * drive GeometryRecordContent.createGeometryRecord. A null content makes the constructor throw,
 * while a length mismatch is only printed. getRecordLength lets Geometry move its read position
 * forward.
 */
package esri.geometry;

import esri.ShapeException;

import java.io.IOException;
import java.io.InputStream;

public class GeometryRecord {
	private GeometryRecordHeader header;
	private GeometryRecordContent content;
	
	/**
	 * dimensionReduction is received here, but the content factory is called with 0.
	 */
	public GeometryRecord(InputStream stream, int dimensionReduction) throws IOException {
		header = new GeometryRecordHeader(stream);
		content = GeometryRecordContent.createGeometryRecord(stream, header.getContentLength(), 0);
		// A null content means the factory did not recognise the shape type, so the record is
		// rejected with its number.
		if (content == null) { 
			System.out.println("no content detected!"); 
			System.out.println(header);
			throw new ShapeException("unknown shape type in record " + header.getRecordNumber());
		}
		else if (header.getContentLength() != content.getLength()) {
			System.out.println("Wrong content length detected!");
			System.out.println(header);
			System.out.println("SOLL(Header):" + header.getContentLength() + "<> (IST)" + content.getLength());
			System.out.println(content);
			System.out.println();
		}
	}

	public GeometryRecordContent getContent() {
		return content;
	}

	public GeometryRecordHeader getHeader() {
		return header;
	}

	public int getRecordLength() {
		// Header plus content length, which Geometry adds to its running position to decide when
		// to stop reading.
		return content.getLength() + header.getHeaderLength(); 
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("### Header ### \n");
		sb.append(header);
		sb.append("\n");
		sb.append("### GeometryRecord ### \n");
		sb.append(content);
		sb.append("<-------------------->\n");
		return sb.toString().trim();
	}
}
