/*
 * Tests Registry and SymmetricRegistry binding rules, and ExtendedImageCatalogue handing one image
 * load to two users. bind never replaces the entry of an existing key, while rebind does. The
 * symmetric registry must keep its value-to-key lookups in step with every bind, rebind and
 * unbind.
 */
package igg.solbelor.registry;

import static org.junit.Assert.*;

import igg.solbelor.registry.image.ExtendedImageCatalogue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import ogc.gml.citygml.ImageUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a Registrable with a fixed key and value, so that the bind(Registrable) overload can
	 * be tested.
	 */
	private static Registrable<String, Integer> pair(final String key, final Integer value) {
		return new Registrable<String, Integer>() {
			public String getKey() {
				return key;
			}

			public Integer getValue() {
				return value;
			}
		};
	}

	@Test
	public void bindKeepsFirstAndRebindReplaces() {
		Registry<String, Integer> registry = new Registry<String, Integer>();
		assertTrue(registry.bind("a", 1));
		// A second bind of "a" is refused and 1 is kept; rebind then replaces it with 3, after
		// which 1 is no longer found as a value.
		assertFalse(registry.bind("a", 2));
		assertEquals(Integer.valueOf(1), registry.lookup("a"));
		registry.rebind("a", 3);
		assertEquals(Integer.valueOf(3), registry.lookup("a"));
		assertFalse(registry.containsValue(1));
		assertEquals(Integer.valueOf(3), registry.unbind("a"));
		assertFalse(registry.containsKey("a"));
		assertEquals(0, registry.size());
	}

	@Test
	public void bindRegistrableRefusesMissingKeyButStoresNullValue() {
		Registry<String, Integer> registry = new Registry<String, Integer>(false);
		// A null registrable and a null key are both refused, but a null value is stored, and its
		// key then blocks later binds.
		assertFalse(registry.bind((Registrable<String, Integer>) null));
		assertFalse(registry.bind(pair(null, 1)));
		assertTrue(registry.bind(pair("n", null)));
		assertTrue(registry.containsKey("n"));
		assertFalse(registry.bind(pair("n", 2)));
		assertNull(registry.lookup("n"));
		assertTrue(registry.bind(pair("b", 2)));
		assertEquals(2, registry.size());
	}

	@Test
	public void symmetricRegistryKeepsBothDirectionsInStep() {
		SymmetricRegistry<String, Integer> registry = new SymmetricRegistry<String, Integer>();
		Integer one = 1001, two = 1002, three = 1003;
		assertTrue(registry.bind("a", one));
		assertFalse(registry.bind("a", two));
		assertEquals("a", registry.lookupSym(one));
		assertFalse(registry.containsValue(two));

		// rebind moves the reverse lookup as well: two now maps back to "a", and one maps to
		// nothing.
		registry.rebind("a", two);
		assertEquals(two, registry.lookup("a"));
		assertEquals("a", registry.lookupSym(two));
		assertFalse(registry.containsValue(one));
		assertNull(registry.lookupSym(one));

		registry.bind("b", three);
		// unbindSym removes an entry by its value, returns the key and drops the forward entry
		// too.
		assertEquals("b", registry.unbindSym(three));
		assertFalse(registry.containsKey("b"));
		assertEquals(two, registry.unbind("a"));
		assertFalse(registry.containsValue(two));
		assertEquals(0, registry.size());
	}

	/**
	 * A user rebound while the image is loading for another gets it from the same load. Needs a
	 * display (xvfb).
	 */
	@Test(timeout = 20000)
	public void imageRequestedAgainWhileLoadingReachesBothUsers() throws Exception {
		File png = folder.newFile("wall.png");
		// The image is 2 pixels wide, so each user records its name followed by 2.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		final URI key = png.toURI();
		final ExtendedImageCatalogue catalogue = new ExtendedImageCatalogue(null);
		final List<String> delivered = new Vector<String>();
		// The bind for "first" and the rebind for "second" are made in the same event-thread run;
		// the test expects each user to get the image once, "first" before "second".
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (final String name : new String[] { "first", "second" }) {
					ImageUser user = new ImageUser() {
						public void deliverImage(BufferedImage image) {
							delivered.add(name + image.getWidth());
						}
					};
					if (name.equals("first"))
						catalogue.bind(key, user);
					else
						catalogue.rebind(key, user);
				}
			}
		});
		// delivered is a Vector, whose methods are synchronized, because the deliverImage
		// callbacks fill it while this loop reads it; the 20 s timeout ends the test if the
		// deliveries never come.
		while (delivered.size() < 2)
			Thread.sleep(50);
		assertEquals("[first2, second2]", delivered.toString());
		// After delivery, the catalogue still holds an entry for the key.
		assertNotNull(catalogue.lookup(key));
	}
}
