/*
 * Reads the 8-byte header in front of each geometry record: the record number and the content
 * length as big-endian ints. The length is stored in 16-bit words and reported in bytes.
 */
package esri.geometry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GeometryRecordHeader {
	/** Number of the record */
	private int recordNumber = 0;
	/** Length of the record in 2-bytes words */
	private int contentLength = 0;

	public GeometryRecordHeader() {
	}

	public GeometryRecordHeader(InputStream input) throws IOException {
		this();
		read(input);
	}

	private void read(InputStream input) throws IOException {
		byte[] buffer = new byte[8];
		input.readNBytes(buffer, 0, buffer.length);

		ByteBuffer bb = ByteBuffer.wrap(buffer);
		// Big-endian, unlike the little-endian record content.
		bb.order(ByteOrder.BIG_ENDIAN);
		recordNumber = bb.getInt();
		contentLength = bb.getInt();
	}

	public int getContentLength() {
		// Example: a stored 20 words gives 40 bytes.
		return contentLength * 2;
	}

	/**
	 * Takes 16-bit words, the same unit as read from the stream, not the bytes that
	 * getContentLength returns.
	 */
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getHeaderLength() {
		return 8;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("contentLength=" + getContentLength() + " [byte]");
		sb.append("\n");
		sb.append("recordNumber=" + getRecordNumber());
		sb.append("\n");
		return sb.toString().trim();
	}

}
