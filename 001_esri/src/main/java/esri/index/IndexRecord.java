/*
 * Holds one shapefile index entry: a record's offset and content length, read as two big-endian
 * ints counted in 16-bit words and returned by the getters in bytes.
 */
package esri.index;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IndexRecord {

	private int offset, contentLength;
	
	public IndexRecord() {
		offset = 0;
		contentLength = 0;
	}
	
	public IndexRecord(InputStream is) throws IOException {
		read(is);
	}
	
	public void read(InputStream is) throws IOException {
		
		// Reads exactly the 8 bytes of one entry, so the next entry starts right after them.
		byte[] buffer = new byte[ 8 ];
		is.readNBytes( buffer, 0, buffer.length );
		ByteBuffer bb = ByteBuffer.wrap( buffer );
		bb.order( ByteOrder.BIG_ENDIAN );
		// Stored in words and doubled by getOffset: a stored 50 becomes byte 100, the first record
		// after the 100-byte file header.
		offset = bb.getInt();
		
		contentLength = bb.getInt();
	}

	/**
	 * @return the offset
	 */
	public int getOffset() { return offset*2; }

	/**
	 * @return the contentLength
	 */
	public int getContentLength() { return contentLength*2; }
	
	public String toString() {
		return "IndexRecord( "+getOffset()+" ; "+getContentLength()+")";
	}

}
