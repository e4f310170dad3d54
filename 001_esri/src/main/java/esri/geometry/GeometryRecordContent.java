/*
 * Decodes the content of one geometry record from a stream, starting at its shape type.
 * createGeometryRecord reads the little-endian shape type and passes the stream to the matching
 * subclass, whose constructor reads the rest of the record. The subclasses that hold many points
 * store them one array per axis. They compare their computed getLength with the given
 * contentLength to detect a missing measure block, or for patches also a missing Z block, and
 * raise the shared dimensionReduction that getDimension subtracts. getGeometry and getCoordinates
 * then interleave the per-axis arrays into flat point arrays grouped by part, ring or triangle.
 */
package esri.geometry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The subclasses are private, so outside code obtains instances only through createGeometryRecord.
 */
public abstract class GeometryRecordContent {

	private int shapeType;
	/**
	 * Number of trailing axes, measure first and then Z, that getDimension leaves out. It stays 0
	 * until a subclass raises it while reading or from its constructor.
	 */
	private int dimensionReduction = 0;
	
	/**
	 * Only ever raises the reduction, because the larger of the stored and given values wins. A
	 * negative value from the factory therefore leaves a reduction found while reading in place.
	 * Example: stored 1 and given -1 keeps 1.
	 */
	protected void setNoMeasureValue(int dimRedu){
		
		dimensionReduction = dimensionReduction > dimRedu ? dimensionReduction : dimRedu;
	}
	
	public GeometryRecordContent(int shapeType) {
		this.shapeType = shapeType;
	}

	/**
	 * Expects the stream to sit just after the record header. Points and null shapes ignore the
	 * requested reduction and MultiPatch receives it unchanged. An unrecognised type returns null
	 * without reading anything past the shape type.
	 */
	public static GeometryRecordContent createGeometryRecord(InputStream is, int contentLength, int dimensionReduction) throws IOException {
		int shapeType = readShapeType(is);

		switch (shapeType) {
		case Geometry.NULL_SHAPE:
			return new NullShape(shapeType);
		case Geometry.POINT:
		case Geometry.POINT_Z:
		case Geometry.POINT_M:
			return new Point(shapeType, is);
		case Geometry.POLYLINE:
			// The fallthrough subtracts one for each step from the Z form: POLYLINE subtracts 2,
			// POLYLINE_M subtracts 1 and POLYLINE_Z subtracts nothing. A request of 1 therefore
			// reaches the constructor as -1, 0 or 1. Polygons and multipoints follow the same
			// pattern.
			dimensionReduction --;
		case Geometry.POLYLINE_M:
			dimensionReduction --;
		case Geometry.POLYLINE_Z:
			return new Polyline(shapeType, is, contentLength, dimensionReduction);
		case Geometry.POLYGON:
			dimensionReduction --;
		case Geometry.POLYGON_M:
			dimensionReduction --;
		case Geometry.POLYGON_Z:
			return new Polygon(shapeType, is, contentLength, dimensionReduction);
		case Geometry.MULTI_POINT:
			dimensionReduction --;
		case Geometry.MULTI_POINT_M:
			dimensionReduction --;
		case Geometry.MULTI_POINT_Z:
			return new MultiPoint(shapeType, is, contentLength, dimensionReduction);
		case Geometry.MULTI_PATCH:
			return new MultiPatch(shapeType, is, contentLength, dimensionReduction);
		}
		return null;
	}

	/**
	 * The shape type is a 4-byte little-endian int, unlike the big-endian record header.
	 */
	private static int readShapeType(InputStream is) throws IOException {
		byte[] array = new byte[4];
		is.readNBytes(array, 0, array.length);
		ByteBuffer buffer = ByteBuffer.wrap(array);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer.getInt();
	}

	/**
	 * Rejects negative counts, and counts whose minimum payload exceeds contentLength. That
	 * payload is 4 bytes per part in each of partArrays index arrays, plus 16 bytes of X and Y per
	 * point. Long arithmetic stops huge counts from overflowing int before the comparison. The
	 * check runs before any array sized by these counts is allocated. Example: 2 parts, 1 array
	 * and 10 points need 8 + 160 = 168 bytes.
	 */
	private static void checkCounts(int numberOfParts, int partArrays, int numberOfPoints, int contentLength) throws IOException {
		if (numberOfParts < 0 || numberOfPoints < 0
				|| 4L * partArrays * numberOfParts + 16L * numberOfPoints > contentLength)
			throw new IOException("Invalid number of parts or points");
	}

	public int getShapeType() {
		return shapeType;
	}

	/**
	 * Counts the axes per point. A null shape has 0, and types below 11 always have 2. Types from
	 * 11 to 20 start at 4 and types from 21 to 30 start at 3, minus the reduction. MultiPatch is
	 * tested before the ranges and also starts at 4. Example: a type in 11–20 with reduction 1
	 * gives 3. Any other type gives -1.
	 */
	public int getDimension() {
		if (shapeType == Geometry.NULL_SHAPE)
			return 0;
		else if (shapeType == Geometry.MULTI_PATCH)
			return 4 - dimensionReduction;
		else if (shapeType < 11)
			return 2;
		else if (shapeType < 21)
			return 4 - dimensionReduction;
		else if (shapeType < 31)
			return 3 - dimensionReduction;
		return -1;
	}

	/**
	 * The outer list has one entry per part, polygon or triangle. Each inner list holds flat
	 * arrays with getDimension values per point.
	 */
	public abstract ArrayList<ArrayList<double[]>> getGeometry();

	/**
	 * All points in stored order, getDimension values each, with part boundaries ignored.
	 */
	public abstract double[] getCoordinates();

	/**
	 * Byte size of the content at the current dimension, including the 4-byte shape type. This
	 * makes it directly comparable with GeometryRecordHeader.getContentLength.
	 */
	public abstract int getLength();

	private static class NullShape extends GeometryRecordContent {

		public NullShape(int shapeType) {
			super(shapeType);
		}

		@Override
		public ArrayList<ArrayList<double[]>> getGeometry() {
			// A null shape still yields one empty set, so callers get a non-empty outer list.
			ArrayList<ArrayList<double[]>> geometry = new ArrayList<ArrayList<double[]>>();
			ArrayList<double[]> set = new ArrayList<double[]>();
			geometry.add(set);
			return geometry;
		}

		@Override
		public double[] getCoordinates() {
			return new double[0];
		}

		@Override
		public int getLength() {
			// Only the 4-byte shape type is present.
			return 4;
		}
	}

	private static class Point extends GeometryRecordContent {
		private double[] coordiantes;

		public Point(int shapeType, InputStream is) throws IOException {
			super(shapeType);
			read(is);
		}

		@Override
		public ArrayList<ArrayList<double[]>> getGeometry() {
			ArrayList<ArrayList<double[]>> geometry = new ArrayList<ArrayList<double[]>>();
			ArrayList<double[]> set = new ArrayList<double[]>();
			geometry.add(set);
			set.add(coordiantes);
			return geometry;
		}

		@Override
		public double[] getCoordinates() {
			return coordiantes;
		}

		/**
		 * Array width comes from the type alone: 4 for POINT_Z, 3 for POINT_M and 2 otherwise, at
		 * 8 bytes each. The switch falls through, so POINT_Z reads two extra doubles and POINT_M
		 * reads one.
		 */
		private int read(InputStream is) throws IOException {
			if (getShapeType() == Geometry.POINT_Z)
				coordiantes = new double[4];
			else if (getShapeType() == Geometry.POINT_M)
				coordiantes = new double[3];
			else
				coordiantes = new double[2];
			byte[] array = new byte[8 * coordiantes.length];
			int bytesRead = is.readNBytes(array, 0, array.length);
			ByteBuffer buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int index = 0;
			coordiantes[index ++] = buffer.getDouble(); // X
			coordiantes[index ++] = buffer.getDouble(); // Y
			switch (getShapeType()) {
			case Geometry.POINT_Z:
				coordiantes[index ++] = buffer.getDouble();
			case Geometry.POINT_M:
				coordiantes[index ++] = buffer.getDouble();
			}
			return bytesRead;
		}

		@Override
		public int getLength() {
			// Example: POINT_M has dimension 3, giving 4 + 3 * 8 = 28 bytes.
			return 4 + (getDimension() * 8);
		}
	}

	private static class MultiPoint extends GeometryRecordContent {
		private double[] bbox;
		private int numberOfPoints;
		/**
		 * Per-axis storage, coordinates[axis][point]: X, Y, then any extra axes in the order they
		 * were read.
		 */
		private double[][] coordinates;

		public MultiPoint(int shapeType, InputStream is, int contentLength, int dimensionReduction) throws IOException {
			super(shapeType);
			read(is, contentLength);
			// Runs after read, so the caller's request only trims what getDimension reports. The
			// stream is read at the width found in read, and any extra axis stays in coordinates
			// but is skipped by the getters.
			setNoMeasureValue(dimensionReduction);
		}

		public double[] getBbox() {
			return bbox;
		}

		/**
		 * Every point goes into one set as a single interleaved array.
		 */
		public ArrayList<ArrayList<double[]>> getGeometry() {
			ArrayList<ArrayList<double[]>> geometry = new ArrayList<ArrayList<double[]>>();
			ArrayList<double[]> set = new ArrayList<double[]>();
			geometry.add(set);

			int dim = getDimension();
			double[] coordinates = new double[dim * numberOfPoints];

			for (int i = 0; i < numberOfPoints; i++) {
				for (int j = 0; j < dim; j++) {
					// Transposes the per-axis storage. Axis j of point i lands at i * dim + j; for
					// example dim 3, point 2, axis 1 gives index 7.
					coordinates[i * dim + j] = this.coordinates[j][i];
				}
			}
			set.add(coordinates);
			return geometry;
		}

		@Override
		public double[] getCoordinates() {
			double[] coordinates = new double[getDimension() * numberOfPoints];

			int dim = getDimension();
			for (int i = 0; i < numberOfPoints; i++) {
				for (int j = 0; j < dim; j++) {
					coordinates[i * dim + j] = this.coordinates[j][i];
				}
			}
			return coordinates;
		}

		/**
		 * The fixed block is 36 bytes: four bounding doubles and then the point count. The stored
		 * width is settled before any coordinate array is allocated.
		 */
		public void read(InputStream is, int contentLength) throws IOException {
			int dim = getDimension();

			byte[] array = new byte[36];
			is.readNBytes(array, 0, array.length);
			ByteBuffer buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			bbox = new double[2 * dim];
			// Only the four X/Y bounds come from the fixed block. The ranges of the other axes
			// arrive later with their values.
			for (int i = 0; i < 4; i++)
				bbox[i] = buffer.getDouble();
			numberOfPoints = buffer.getInt();
			checkCounts(0, 0, numberOfPoints, contentLength);
			
			// getLength still uses the type's full dimension here. If that length is too long for
			// the record, the trailing measure block is taken as absent. Example: MULTI_POINT_Z
			// with 10 points needs 4 + 64 + 4 + 320 = 392 bytes. A 296-byte record fails this
			// test, and at dim 3 getLength gives 4 + 48 + 4 + 240 = 296.
			if (getLength() > contentLength) {
				setNoMeasureValue(1);
				dim --;
				// Drops the last min/max pair so that bbox keeps 2 * dim entries.
				double[] box = new double[2*dim];
				System.arraycopy(bbox, 0, box, 0, 2*dim);
				bbox = box;
			}

			coordinates = new double[dim][];
			for (int di = 0; di < dim; di++)
				coordinates[di] = new double[numberOfPoints];

			// X and Y of every point come first, interleaved, at 16 bytes per point.
			array = new byte[16];
			for (int i = 0; i < numberOfPoints; i++) {
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				coordinates[0][i] = buffer.getDouble();
				coordinates[1][i] = buffer.getDouble();
			}

			// Each further axis is a separate block: a 16-byte min/max range appended to bbox from
			// index 4, then one double per point.
			int index = 4;
			for (int di = 2; di < dim; di++) {
				array = new byte[16];
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				bbox[index++] = buffer.getDouble();
				bbox[index++] = buffer.getDouble();

				array = new byte[8];
				for (int i = 0; i < numberOfPoints; i++) {
					is.readNBytes(array, 0, array.length);
					buffer = ByteBuffer.wrap(array);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					coordinates[di][i] = buffer.getDouble();
				}
			}
		}

		@Override
		public int getLength() {
			int dim = getDimension();
			// The bounds term dim * 16 covers the four X/Y doubles plus one 16-byte range per
			// extra axis.
			return
			// bbox
			4 + dim * 8 * 2
					// numPoints
					+ 4
					// points
					+ (dim * numberOfPoints * 8);
		}
	}

	private static class Polyline extends GeometryRecordContent {
		private double[] bbox;
		private int numberOfParts;
		private int numberOfPoints;
		/**
		 * Index of the first point of each part, as read.
		 */
		private int[] parts;
		private double[][] coordinates;

		public Polyline(int shapeType, InputStream is, int contentLength, int dimensionReduction) throws IOException {
			super(shapeType);
			read(is, contentLength);
			setNoMeasureValue(dimensionReduction);
		}

		public double[] getBbox() {
			return bbox;
		}

		/**
		 * Each part becomes its own set with one flat array. A part runs from its start index up
		 * to the next part's start, and the last part runs to numberOfPoints. Example: parts {0,
		 * 3} with 5 points and dim 2 give arrays of 6 and 4 doubles.
		 */
		public ArrayList<ArrayList<double[]>> getGeometry() {
			ArrayList<ArrayList<double[]>> geometry = new ArrayList<ArrayList<double[]>>();

			int dim = getDimension();
			for (int part = 0; part < parts.length; part++) {
				int from = parts[part];
				int to = (part + 1 < parts.length) ? parts[part + 1] : numberOfPoints;
				double[] coordinates = new double[(to - from) * dim];
				for (int i = from; i < to; i++) {
					for (int j = 0; j < dim; j++) {
						coordinates[(i - from) * dim + j] = this.coordinates[j][i];
					}
				}
				ArrayList<double[]> set = new ArrayList<double[]>();
				geometry.add(set);
				set.add(coordinates);
			}
			return geometry;
		}

		@Override
		public double[] getCoordinates() {
			double[] coordinates = new double[getDimension() * numberOfPoints];

			int dim = getDimension();
			for (int i = 0; i < numberOfPoints; i++) {
				for (int j = 0; j < dim; j++) {
					coordinates[i * dim + j] = this.coordinates[j][i];
				}
			}
			return coordinates;
		}

		/**
		 * The fixed block is 40 bytes: four bounding doubles, the part count and the point count.
		 * Counts are checked before getLength uses them in the width test.
		 */
		public void read(InputStream is, int contentLength) throws IOException {
			int dim = getDimension();
			byte[] array = new byte[40];
			is.readNBytes(array, 0, array.length);
			ByteBuffer buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			bbox = new double[2 * dim];
			for (int i = 0; i < 4; i++)
				bbox[i] = buffer.getDouble();
			numberOfParts = buffer.getInt();
			numberOfPoints = buffer.getInt();
			checkCounts(numberOfParts, 1, numberOfPoints, contentLength);

			if (getLength() > contentLength) {
				setNoMeasureValue(1);
				dim --;
				double[] box = new double[2*dim];
				System.arraycopy(bbox, 0, box, 0, 2*dim);
				bbox = box;
			}

			// Part start indexes, 4 bytes each, come before any coordinate.
			array = new byte[4 * numberOfParts];
			is.readNBytes(array, 0, array.length);
			buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			parts = new int[numberOfParts];
			for (int i = 0; i < numberOfParts; i++) {
				parts[i] = buffer.getInt();
			}

			coordinates = new double[dim][];
			for (int di = 0; di < getDimension(); di++)
				coordinates[di] = new double[numberOfPoints];

			array = new byte[16];
			for (int i = 0; i < numberOfPoints; i++) {
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				coordinates[0][i] = buffer.getDouble();
				coordinates[1][i] = buffer.getDouble();
			}

			// Extra axes use the same range-then-values block layout as MultiPoint.
			int index = 4;
			for (int di = 2; di < dim; di++) {
				array = new byte[16];
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				bbox[index++] = buffer.getDouble();
				bbox[index++] = buffer.getDouble();

				array = new byte[8];
				for (int i = 0; i < numberOfPoints; i++) {
					is.readNBytes(array, 0, array.length);
					buffer = ByteBuffer.wrap(array);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					coordinates[di][i] = buffer.getDouble();
				}
			}
		}

		@Override
		public int getLength() {
			int dim = getDimension();
			// Same as MultiPoint, plus a 4-byte part count and 4 bytes per part index.
			return
			// bbox
			4 + dim * 8 * 2
					// num parts
					+ 4
					// num points
					+ 4
					// parts
					+ (4 * numberOfParts)
					// points
					+ (dim * numberOfPoints * 8);
		}
	}

	private static class MultiPatch extends GeometryRecordContent {
		private double[] bbox;
		private int numberOfParts;
		private int numberOfPoints;
		private int[] parts;
		/**
		 * One type code per part, aligned with parts, that decides how the part's points become
		 * faces.
		 */
		private int[] partTypes;
		private double[][] coordinates;
		private final static int TRIANGLE_STRIP = 0;
		private final static int TRIANGLE_FAN = 1;
		private final static int OUTER_RING = 2;
		private final static int INNER_RING = 3;
		private final static int FIRST_RING = 4;
		private final static int RING = 5;

		public MultiPatch(int shapeType, InputStream is, int contentLength, int dimensionReduction) throws IOException {
			super(shapeType);
			read(is, contentLength);
			setNoMeasureValue(dimensionReduction);
		}

		public double[] getBbox() {
			return bbox;
		}

		/**
		 * Strips and fans give one polygon per triangle, and rings give polygons with one array
		 * per ring. A part type outside the six codes matches no case and adds nothing.
		 */
		public ArrayList<ArrayList<double[]>> getGeometry() {
			ArrayList<ArrayList<double[]>> geometry = new ArrayList<ArrayList<double[]>>();

			int dim = getDimension();
			ArrayList<double[]> polygon = null;
			// set by a First Ring and kept over the Rings that follow it, which join its polygon
			boolean firstRing = false;
			
			// Any part other than RING ends a First Ring group. A RING after an OUTER_RING or
			// INNER_RING therefore starts its own polygon.
			for (int part = 0; part < parts.length; part++) {
				if (partTypes[part] != RING)
					firstRing = false;
				int from = parts[part];
				int to = (part + 1 < parts.length) ? parts[part + 1] : numberOfPoints;

				switch(partTypes[part]) {
					case TRIANGLE_STRIP:
						// A strip of n points yields n - 2 triangles from consecutive triples, and
						// none when n < 3.
						for (int pointIndex = from; pointIndex < to-2; pointIndex++){
							double[] triangle = new double[3*dim];
							
							// Every second triangle is emitted with its vertices reversed, so that
							// all triangles keep the same winding. Example: points p0 to p4 give
							// (p0,p1,p2), (p3,p2,p1) and (p2,p3,p4).
							if ((pointIndex - from) % 2 == 0)
								for(int edge = 0; edge < 3; edge++) {
									for(int di = 0; di < dim; di++) {
										triangle[edge*dim+di] = coordinates[di][pointIndex+edge];
									}
								}
							else
								for(int edge = 2; edge >= 0; edge--) {
									for(int di = 0; di < dim; di++) {
										triangle[(2-edge)*dim+di] = coordinates[di][pointIndex+ edge];
									}
								}
							polygon = new ArrayList<double[]>();
							polygon.add(triangle);
							geometry.add(polygon);
						}
						break;

					case TRIANGLE_FAN:
						// Each triangle pairs the first point with the next two from pointIndex +
						// 1. Example: points p0 to p4 give (p0,p1,p2), (p0,p2,p3) and (p0,p3,p4).
						for (int pointIndex = from; pointIndex < to-2; pointIndex++){
							double[] triangle = new double[3*dim];
							
							// the first vertex of the part is shared by all triangles of the fan
							for(int di = 0; di < dim; di++) {
								triangle[di] = coordinates[di][from];
							}
								
							for(int edge = 1; edge < 3; edge++) {
								for(int di = 0; di < dim; di++) {
									triangle[edge*dim+di] = coordinates[di][pointIndex+ edge];
								}
							}
							polygon = new ArrayList<double[]>();
							polygon.add(triangle);
							geometry.add(polygon);
						}
						break;

					// FIRST_RING, OUTER_RING and any RING outside a First Ring group each open a
					// new polygon. A RING inside such a group falls through and is added to the
					// current polygon.
					case FIRST_RING:
						firstRing = true;
					case OUTER_RING:
					case RING:
						if(!firstRing || partTypes[part] != RING){
							polygon = new ArrayList<double[]>();
							geometry.add(polygon);
						}
					// An INNER_RING opens nothing and joins the polygon added most recently.
					case INNER_RING:
						double[] coordinates = new double[(to - from) * dim];
						for (int i = from; i < to; i++) {
							for (int j = 0; j < dim; j++) {
								coordinates[(i - from) * dim + j] = this.coordinates[j][i];
							}
						}
						polygon.add(coordinates);

						break;
					}
				}
			return geometry;
		}

		@Override
		public double[] getCoordinates() {
			double[] coordinates = new double[getDimension() * numberOfPoints];

			int dim = getDimension();
			for (int i = 0; i < numberOfPoints; i++) {
				for (int j = 0; j < dim; j++) {
					coordinates[i * dim + j] = this.coordinates[j][i];
				}
			}
			return coordinates;
		}

		/**
		 * Up to two axes may be missing here. Each width test that still overshoots drops one more
		 * trailing axis: first the measure (reduction 1), then Z (reduction 2). Example with 4
		 * parts and 10 points: dim 4 needs 428 bytes, dim 3 needs 332 and dim 2 needs 236. A
		 * 236-byte record therefore fails both tests and ends at dim 2.
		 */
		public void read(InputStream is, int contentLength) throws IOException {
			int dim = getDimension();
			byte[] array = new byte[40];
			is.readNBytes(array, 0, array.length);
			ByteBuffer buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			bbox = new double[2 * dim];
			for (int i = 0; i < 4; i++)
				bbox[i] = buffer.getDouble();
			numberOfParts = buffer.getInt();
			numberOfPoints = buffer.getInt();

			if (getLength() > contentLength) {
				setNoMeasureValue(1);
				dim --;
				double[] box = new double[2*dim];
				System.arraycopy(bbox, 0, box, 0, 2*dim);
				bbox = box;
			}

			if (getLength() > contentLength) {
				setNoMeasureValue(2);
				dim --;
				double[] box = new double[2*dim];
				System.arraycopy(bbox, 0, box, 0, 2*dim);
				bbox = box;
			}

			// Uses two arrays per part, because part starts and part types each take 4 bytes per
			// part.
			checkCounts(numberOfParts, 2, numberOfPoints, contentLength);

			array = new byte[4 * numberOfParts];
			is.readNBytes(array, 0, array.length);
			buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			parts = new int[numberOfParts];
			for (int i = 0; i < numberOfParts; i++) {
				parts[i] = buffer.getInt();
			}

			// Part types follow the part starts, one int for each part.
			array = new byte[4 * numberOfParts];
			is.readNBytes(array, 0, array.length);
			buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			partTypes = new int[numberOfParts];
			for (int i = 0; i < numberOfParts; i++) {
				partTypes[i] = buffer.getInt();
			}

			coordinates = new double[dim][];
			for (int di = 0; di < getDimension(); di++)
				coordinates[di] = new double[numberOfPoints];

			array = new byte[16];
			for (int i = 0; i < numberOfPoints; i++) {
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				coordinates[0][i] = buffer.getDouble();
				coordinates[1][i] = buffer.getDouble();
			}

			int index = 4;
			for (int di = 2; di < dim; di++) {
				array = new byte[16];
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				bbox[index++] = buffer.getDouble();
				bbox[index++] = buffer.getDouble();

				array = new byte[8];
				for (int i = 0; i < numberOfPoints; i++) {
					is.readNBytes(array, 0, array.length);
					buffer = ByteBuffer.wrap(array);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					coordinates[di][i] = buffer.getDouble();
				}
			}
		}

		@Override
		public int getLength() {
			int dim = getDimension();
			// The part term counts both the start index array and the part type array.
			return
			// bbox
			4 + dim * 8 * 2
					// num parts
					+ 4
					// num points
					+ 4
					// parts
					+ (2 * (4 * numberOfParts))
					// points
					+ (dim * numberOfPoints * 8);
		}
	}

	private static class Polygon extends GeometryRecordContent {
		private double[] bbox;
		private int numberOfParts;
		private int numberOfPoints;
		private int[] parts;
		private double[][] coordinates;

		public Polygon(int shapeType, InputStream is, int contentLength, int dimensionReduction) throws IOException {
			super(shapeType);
			read(is, contentLength);
			setNoMeasureValue(dimensionReduction);
		}

		public double[] getBbox() {
			return bbox;
		}

		/**
		 * Builds one Polygon2d per part, merges them pairwise, and then emits the rings of each
		 * remaining one as a set.
		 */
		public ArrayList<ArrayList<double[]>> getGeometry() {

			int dim = getDimension();

			ArrayList<Polygon2d> polygons = new ArrayList<Polygon2d>();

			for (int part = 0; part < parts.length; part++) {
				int from = parts[part];
				int to = (part + 1 < parts.length) ? parts[part + 1] : numberOfPoints;
				double[] coordinates = new double[(to - from) * dim];
				for (int i = from; i < to; i++) {
					for (int j = 0; j < dim; j++) {
						coordinates[(i - from) * dim + j] = this.coordinates[j][i];
					}
				}
				ArrayList<double[]> set = new ArrayList<double[]>();
				set.add(coordinates);
				polygons.add(new Polygon2d(set, getShapeType(), getDimension()));
			}

			// For each i, the first other j whose merge returns true causes polygon i to be
			// removed. i is then decremented so that the element shifted into slot i is examined
			// next. A single part skips this step.
			if (polygons.size() > 1) {
				for (int i = 0; i < polygons.size(); i++) {
					for (int j = 0; j < polygons.size(); j++) {
						if (i != j && polygons.get(j).merge(polygons.get(i))) {
							polygons.remove(i);
							i--;
							break;
						}
					}
				}
			}

			ArrayList<ArrayList<double[]>> geometry = new ArrayList<ArrayList<double[]>>();
			for (Polygon2d p2d : polygons) {
				// Each polygon is validated before its rings are taken.
				p2d.validate();
				geometry.add(p2d.getRings());
			}
			return geometry;
		}

		@Override
		public double[] getCoordinates() {
			double[] coordinates = new double[getDimension() * numberOfPoints];

			int dim = getDimension();
			for (int i = 0; i < numberOfPoints; i++) {
				for (int j = 0; j < dim; j++) {
					coordinates[i * dim + j] = this.coordinates[j][i];
				}
			}
			return coordinates;
		}

		/**
		 * Same layout and width test as Polyline's read.
		 */
		public void read(InputStream is, int contentLength) throws IOException {
			int dim = getDimension();
			byte[] array = new byte[40];
			is.readNBytes(array, 0, array.length);
			ByteBuffer buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			bbox = new double[2 * dim];
			for (int i = 0; i < 4; i++)
				bbox[i] = buffer.getDouble();
			numberOfParts = buffer.getInt();
			numberOfPoints = buffer.getInt();
			checkCounts(numberOfParts, 1, numberOfPoints, contentLength);

			if (getLength() > contentLength) {
				setNoMeasureValue(1);
				dim --;
				double[] box = new double[2*dim];
				System.arraycopy(bbox, 0, box, 0, 2*dim);
				bbox = box;
			}

			array = new byte[4 * numberOfParts];
			is.readNBytes(array, 0, array.length);
			buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			parts = new int[numberOfParts];
			for (int i = 0; i < numberOfParts; i++) {
				parts[i] = buffer.getInt();
			}

			coordinates = new double[dim][];
			for (int di = 0; di < getDimension(); di++)
				coordinates[di] = new double[numberOfPoints];

			array = new byte[16];
			for (int i = 0; i < numberOfPoints; i++) {
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				coordinates[0][i] = buffer.getDouble();
				coordinates[1][i] = buffer.getDouble();
			}

			int index = 4;
			for (int di = 2; di < dim; di++) {
				array = new byte[16];
				is.readNBytes(array, 0, array.length);
				buffer = ByteBuffer.wrap(array);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				bbox[index++] = buffer.getDouble();
				bbox[index++] = buffer.getDouble();

				array = new byte[8];
				for (int i = 0; i < numberOfPoints; i++) {
					is.readNBytes(array, 0, array.length);
					buffer = ByteBuffer.wrap(array);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					coordinates[di][i] = buffer.getDouble();
				}
			}
		}

		@Override
		public int getLength() {
			int dim = getDimension();
			return
			// bbox
			4 + dim * 8 * 2
					// num parts
					+ 4
					// num points
					+ 4
					// parts
					+ (4 * numberOfParts)
					// points
					+ (dim * numberOfPoints * 8);
		}
	}
}
