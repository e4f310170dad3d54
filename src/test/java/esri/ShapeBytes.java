package esri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Test helper writing shapefile bytes: record contents, and a .shp with its .shx. */
public class ShapeBytes {

	/** Little-endian bytes of Integers, Doubles, int[] and double[] in the given order. */
	public static byte[] le(Object... values) {
		ByteBuffer bb = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
		for (Object v : values) {
			if (v instanceof Integer)
				bb.putInt((Integer) v);
			else if (v instanceof Double)
				bb.putDouble((Double) v);
			else if (v instanceof int[])
				for (int i : (int[]) v)
					bb.putInt(i);
			else
				for (double d : (double[]) v)
					bb.putDouble(d);
		}
		return Arrays.copyOf(bb.array(), bb.position());
	}

	/**
	 * Writes name.shp and name.shx into dir. bounds holds xmin, ymin, xmax, ymax, zmin, zmax, mmin,
	 * mmax; each content starts with its shape type.
	 */
	public static File write(File dir, String name, int type, double[] bounds, byte[]... contents) throws IOException {
		int length = 100;
		for (byte[] c : contents)
			length += 8 + c.length;
		ByteBuffer shp = header(length, type, bounds);
		ByteBuffer shx = header(100 + 8 * contents.length, type, bounds);
		int number = 1;
		for (byte[] c : contents) {
			shx.putInt(shp.position() / 2).putInt(c.length / 2);
			shp.putInt(number++).putInt(c.length / 2).put(c);
		}
		File file = new File(dir, name + ".shp");
		Files.write(file.toPath(), shp.array());
		Files.write(new File(dir, name + ".shx").toPath(), shx.array());
		return file;
	}

	private static ByteBuffer header(int length, int type, double[] bounds) {
		ByteBuffer bb = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
		bb.putInt(9994).put(new byte[20]).putInt(length / 2);
		bb.put(le(1000, type, bounds));
		return bb;
	}
}
