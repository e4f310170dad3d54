/*
 * Checks that GenericFileFilter accepts a file only when the text after its last dot is a listed
 * extension, in any case, and accepts directories whatever their names. It also checks that
 * getExtension returns that text, or null for a name without a dot.
 */
package tool.fileFilter;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericFileFilterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void acceptsDirectoriesAndListedExtensionsInAnyCase() throws Exception {
		GenericFileFilter filter = new GenericFileFilter(new String[] { "gml", "xml" });
		assertTrue(filter.accept(new File("city.GML")));
		assertTrue(filter.accept(new File("a.b.xml")));
		assertFalse(filter.accept(new File("city.gml.log")));
		assertFalse(filter.accept(new File("gml")));
		assertTrue(filter.accept(folder.newFolder("scenes.zip")));
		assertNull(GenericFileFilter.getExtension(new File("noext")));
		assertEquals("gz", GenericFileFilter.getExtension(new File("a.tar.gz")));
	}
}
