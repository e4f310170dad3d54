/*
 * Runs GUIStreamWatch on in-memory input and checks that each line is copied with the prefix and
 * the platform line separator; join bounds the wait to ten seconds.
 */
package solbelor.gui.tracking;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class GUIStreamWatchTest {

	@Test
	public void copiesEveryLineWithItsPrefix() throws Exception {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		GUIStreamWatch watch = new GUIStreamWatch(new ByteArrayInputStream("first\nsecond\n".getBytes()), "> ", copy);
		watch.start();
		watch.join(10000);
		String nl = System.getProperty("line.separator");
		assertEquals("> first" + nl + "> second" + nl, copy.toString());
	}
}
