package igg.ogc.gml;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Needs the repository root as working directory (config/adv/).
 */
public class ReferenceSystemUnifierTest {

	/** UTM zones 32 and 33 mirror each other at 12°E: a point there keeps its northing, and its eastings add up to 1000000. */
	@Test
	public void transformsBetweenUtmZones() throws Exception {
		double[] utm33 = new ReferenceSystemUnifier("EPSG:25833").getUnifiedCoordinates("EPSG:25832", new double[] { 714984.24, 5542944.02 });
		assertArrayEquals(new double[] { 285015.76, 5542944.02 }, utm33, 0.01);
	}

	/**
	 * Gauss-Krüger zone 3 (DHDN, northing first), joined with DHHN92 heights, to UTM zone 32 (ETRS89)
	 * with DHHN92 heights as the adv urn names it, and without heights (two values a point). Both
	 * zones have 9°E as central meridian; the northing shrinks by about 1.7 km. The EPSG database's
	 * own DHDN operation needs a grid SIS cannot apply.
	 */
	@Test
	public void transformsGaussKruegerWithHeights() throws Exception {
		double[] gk = { 5400000, 3500000, 100 };
		assertArrayEquals(new double[] { 499924.33, 5398279.93, 100 },
				new ReferenceSystemUnifier("urn:adv:crs:ETRS89_UTM32*DE_DHHN92_NH").getUnifiedCoordinates("EPSG:31467", gk), 0.01);
		assertArrayEquals(new double[] { 499924.33, 5398279.93 }, new ReferenceSystemUnifier("EPSG:25832").getUnifiedCoordinates("EPSG:31467", gk), 0.01);
	}

	/** A urn whose code is not a number names no reference system: coordinates pass unchanged. */
	@Test
	public void urnWithoutNumericCodeGivesNoTarget() throws Exception {
		ReferenceSystemUnifier unifier = new ReferenceSystemUnifier("urn:ogc:def:crs:OGC:1.3:CRS84");
		assertEquals(-1, unifier.getDimension());
		double[] gk = { 5400000, 3500000, 100 };
		assertSame(gk, unifier.getUnifiedCoordinates("EPSG:31467", gk));
	}
}
