/*
 * Parses and holds the fixed 100-byte main header of an ESRI shapefile (.shp). read consumes
 * exactly 100 bytes from the stream, so a caller can go on reading records from the same stream
 * straight after it. The header mixes byte orders: file code, the five reserved ints and the file
 * length are big-endian, while version, shape type and the bounding box are little-endian. The
 * shape type is checked against Geometry.isValidShapeType, and toString labels it with the
 * Geometry constants.
 */
package esri.geometry;

import esri.ShapeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EsriHeader {
	private int fileCode;


	/**
	 * Five reserved ints, which put fileLength at byte offset 24 (4 for the file code plus 5 × 4).
	 */
	private int[] unused;

	/**
	 * Stored as read, in 16-bit words, not bytes.
	 */
	private int fileLength;

	private int version;

	private int shapeType;

	/**
	 * Xmin, Ymin, Xmax, Ymax, Zmin, Zmax, Mmin, Mmax, eight doubles taking the last 64 bytes of
	 * the header.
	 */
	private double[] bounding = new double[8];

	/**
	 * Public, non-final counterparts of the Geometry constants; toString and the validity check
	 * use Geometry's values, not these.
	 */
	public static int NullShape_Type = 0;

	public static int POINT_Type = 1;

	public static int PolyLine_Type = 3;

	public static int Polygon_Type = 5;

	public static int MultiPoint_Type = 8;

	public static int PointZ_Type = 11;

	public static int PolyLineZ_Type = 13;

	public static int PolygonZ_Type = 15;

	public static int MultiPointZ_Type = 18;

	public static int PointM_Type = 21;

	public static int PolyLineM_Type = 23;

	public static int PolygonM_Type = 25;

	public static int MultiPointM_Type = 28;

	public static int MultiPatch_Type = 31;

	public EsriHeader() {
		fileCode = 0;
		// read fills as many ints as this array holds, so its length of 5 fixes where the later
		// fields are read.
		unused = new int[5];
		fileLength = 0;
		version = 0;
		shapeType = 0;
		this.bounding = new double[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	public void read(InputStream in) throws IOException {
		final int length = 100; // fixed size of the shp file header in bytes
		byte[] buffer = new byte[length];
		// Offsets add up to 4 + 20 + 4 + 4 + 4 + 64 = 100 bytes, so the buffer covers every field
		// read below.
		in.readNBytes(buffer, 0, buffer.length);
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.BIG_ENDIAN);
		fileCode = bb.getInt();

		/* iterate over unused bytes -> currently we just keep them _unused__ :) */
		for (int i = 0; i < unused.length; i++) {
			/* note: unused.length = 5 ints = 20 Bytes */
			unused[i] = bb.getInt();
		}
		fileLength = bb.getInt();
		// fileLength is the last big-endian field, so the byte order must switch here, before
		// version is read.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		version = bb.getInt();

		shapeType = bb.getInt();
		// An unknown type code stops parsing with a ShapeException before the bounding box is
		// read.
		if (!Geometry.isValidShapeType(shapeType)) {
			throw new ShapeException("invalid shape typ (" + shapeType + ") within shp file header!");
		}
		for (int i = 0; i < bounding.length; i++) {
			bounding[i] = bb.getDouble();
		}
	}

	/**
	 * @return the bounding
	 */
	public double[] getBounding() {
		return bounding;
	}

	/**
	 * @param bounding
	 *            the bounding to set
	 */
	public void setBounding(double[] bounding) {
		this.bounding = bounding;
	}

	/**
	 * @return the fileCode
	 */
	public int getFileCode() {
		return fileCode;
	}

	/**
	 * @param fileCode
	 *            the fileCode to set
	 */
	public void setFileCode(int fileCode) {
		this.fileCode = fileCode;
	}

	/**
	 * In number of bytes
	 * 
	 * @return the fileLength
	 */
	public int getFileLength() {
		// Converts words to bytes, for example a stored 50 gives 100. setFileLength takes words,
		// so a set and then a get returns twice the value that was set.
		return fileLength * 2;
	}
	
	public int getHeaderLength() {
		// Equals the fixed buffer size that read consumes.
		return 100;
	}

	/**
	 * In number of words
	 * 
	 * @param fileLength
	 *            the fileLength to set
	 */
	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	/**
	 * @return the shapeType
	 */
	public int getShapeType() {
		return shapeType;
	}

	/**
	 * @param shapeType
	 *            the shapeType to set
	 */
	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}

	/**
	 * @return the unused
	 */
	public int[] getUnused() {
		return unused;
	}

	/**
	 * @param unused
	 *            the unused to set
	 */
	public void setUnused(int[] unused) {
		this.unused = unused;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("fileCode=" + Integer.toString(fileCode));
		sb.append("\n");
		for (int v : unused) {
			sb.append(v + " ");
		}
		sb.append("\n");
		sb.append("fileLength=" + Integer.toString(getFileLength()));
		sb.append("\n");
		sb.append("version=" + Integer.toString(version));
		sb.append("\n");
		sb.append("shapeType=" + Integer.toString(shapeType));
		// NULL_SHAPE and unknown codes get no label suffix.
		switch (shapeType) {
		case Geometry.POINT: {
			sb.append(":POINT");
			break;
		}
		case Geometry.POLYLINE: {
			sb.append(":POLYLINE");
			break;
		}
		case Geometry.POLYGON: {
			sb.append(":POLYGON");
			break;
		}
		case Geometry.MULTI_POINT: {
			sb.append(":MULTI_POINT");
			break;
		}
		case Geometry.POINT_Z: {
			sb.append(":POINT_Z");
			break;
		}
		case Geometry.POLYLINE_Z: {
			sb.append(":POLYLINE_Z");
			break;
		}
		case Geometry.POLYGON_Z: {
			sb.append(":POLYGON_Z");
			break;
		}
		case Geometry.MULTI_POINT_Z: {
			sb.append(":MULTI_POINT_Z");
			break;
		}
		case Geometry.POINT_M: {
			sb.append(":POINT_M");
			break;
		}
		case Geometry.POLYLINE_M: {
			sb.append(":POLYLINE_M");
			break;
		}
		case Geometry.POLYGON_M: {
			sb.append(":POLYGON_M");
			break;
		}
		case Geometry.MULTI_POINT_M: {
			sb.append(":MULTI_POINT_M");
			break;
		}
		case Geometry.MULTI_PATCH: {
			sb.append(":MULTI_PATCH");
			break;
		}
		}
		sb.append("\n");
		for (double g : bounding) {
			sb.append(g + " ");
		}
		sb.append("\n");
		// trim drops the trailing newline.
		return sb.toString().trim();
	}
}
