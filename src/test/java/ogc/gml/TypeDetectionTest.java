/*
 * Checks that TypeDetection.getTyped gives the narrowest fitting type: "12" a Short, "70000" an
 * Integer since it exceeds 32767, "12.5" a Float, "3500000.125" a Double since a float cannot hold
 * it, and "3000000000" a Double rather than a Long. Text with trailing characters stays a String,
 * and Data and Attribute values come back only as numbers or text.
 */
package ogc.gml;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

public class TypeDetectionTest {

	@Test
	public void typesTextAsKeyExpects() {
		assertEquals(Boolean.TRUE, TypeDetection.getTyped(" true "));
		assertEquals((short) 12, TypeDetection.getTyped("12"));
		assertEquals(70000, TypeDetection.getTyped("70000"));
		assertEquals(12.5f, TypeDetection.getTyped("12.5"));
		assertEquals(3500000.125, TypeDetection.getTyped("3500000.125"));
		assertEquals(3000000000.0, TypeDetection.getTyped("3000000000"));
		assertTrue(TypeDetection.getTyped("2008-05-12") instanceof Date);
		assertEquals("12a", TypeDetection.getTyped("12a"));
		assertEquals("2008-05-12x", TypeDetection.getTyped("2008-05-12x"));
	}

	/** Callers cast any typed value that is no Number to String. */
	@Test
	public void valuesOfDataAndAttributesAreNumbersOrText() {
		Data data = new Data("flag");
		data.setValue("true");
		// Unlike getTyped, Data returns boolean and date text unchanged as Strings.
		assertEquals("true", data.getTypedValue());
		data.setValue("2008-05-12");
		assertEquals("2008-05-12", data.getTypedValue());
		assertEquals(7.25f, new Attribute(null, "a", "7.25").getTypedValue());
		data.addAttribute(new Attribute(null, "storeys", "3"));
		assertEquals((short) 3, data.getTypedAttributeValue("storeys"));
		// An absent attribute gives null rather than an exception.
		assertNull(data.getTypedAttributeValue("missing"));
	}
}
