/*
 * Reads a whole .shp file into a header and a list of records. read checks the extension, parses
 * the 100-byte EsriHeader from the stream, and then reads GeometryRecords one after another from
 * that same stream. A running byte position starts at the header length and stops the loop once it
 * reaches the file length given in the header. isValidShapeType is the shared check that
 * EsriHeader uses for type codes.
 */
package esri.geometry;

import esri.ShapeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Geometry {
	/**
	 * Shapefile shape type codes, used by EsriHeader for validation and labelling.
	 */
	public static final int NULL_SHAPE = 0;
	public static final int POINT = 1;
	public static final int POLYLINE = 3;
	public static final int POLYGON = 5;
	public static final int MULTI_POINT = 8;
	public static final int POINT_Z = 11;
	public static final int POLYLINE_Z = 13;
	public static final int POLYGON_Z = 15;
	public static final int MULTI_POINT_Z = 18;
	public static final int POINT_M = 21;
	public static final int POLYLINE_M = 23;
	public static final int POLYGON_M = 25;
	public static final int MULTI_POINT_M = 28;
	public static final int MULTI_PATCH = 31;

	private EsriHeader header = null;
	private ArrayList<GeometryRecord> content = new ArrayList<GeometryRecord>();
	private File file;

	public Geometry() {
	}

	public Geometry(String file) throws IOException {
		this();
		read(file);
	}

	public void read(String file) throws IOException {
		header = new EsriHeader();
		// Clears earlier records so that calling read again does not mix two files.
		content.clear();
		FileInputStream fis = null;
		int position = 0;

		if (!file.endsWith(".shp"))
			throw new ShapeException("wrong file extension! (!= .shp");

		fis = new FileInputStream(this.file = new File(file));
		header.read(fis);
		position += header.getHeaderLength();
		GeometryRecord record;
		int dimensionReduction = 0;
		double[] bbox = header.getBounding();
		
		/* check if ..Z & or ..M is zero! otherwise doesn't exist in values */
		if (bbox[6] == 0 && bbox[7] == 0)
			dimensionReduction++;
		
		if (bbox[4] == 0 && bbox[5] == 0)
			dimensionReduction++;
		
		// Ends on whichever comes first, the end of the stream or the header's byte length. For
		// example, with a file length of 1000 bytes, reading stops once 100 plus the record
		// lengths reaches 1000.
		while (fis.available() > 0 && position < header.getFileLength()) {
			content.add(record = new GeometryRecord(fis, dimensionReduction));
			position += record.getRecordLength();
		}
		fis.close();
	}

	public static final boolean isValidShapeType(int shapeType) {
		switch (shapeType) {
		case NULL_SHAPE:
		case POINT:
		case POLYLINE:
		case POLYGON:
		case MULTI_POINT:
		case POINT_Z:
		case POLYLINE_Z:
		case POLYGON_Z:
		case MULTI_POINT_Z:
		case POINT_M:
		case POLYLINE_M:
		case POLYGON_M:
		case MULTI_POINT_M:
		case MULTI_PATCH:
			return true;
		default:
			return false;
		}
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public GeometryRecord getRecord(int index) {
		return content.get(index);
	}

	public int getRecordCount() {
		return content.size();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<-------------------->\n");
		// Throws NullPointerException if read has not been called, since file is only set there.
		sb.append(file.toString());
		sb.append("\n");
		for (GeometryRecord gr : content) {
			sb.append(gr.toString());
			sb.append("\n");
		}
		sb.append("<-------------------->\n");
		return sb.toString().trim();
	}

	public EsriHeader getHeader() {
		return header;
	}
}
