/*
 * Checks that GmlModelCheck chooses, from the model files in a schema folder, the one fitting a
 * given GML document best.
 */
package ogc.gml.util;

import static ogc.gml.CityGmlSample.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import ogc.gml.CityGmlSample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GmlModelCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void picksModelKnowingMostNames() throws Exception {
		// Relative path, resolved against the working directory.
		GmlModelCheck check = new GmlModelCheck(new File("config/schema/"));
		File city = write(folder.newFile("city.gml"), CityGmlSample.CITYGML);
		// The bldg, gen and core names of the sample are known only to the CityGML model.
		assertEquals(new File("config/schema/CityGML-V1-0-0.xml"), check.getFittingModel(city));
		// both know all names of plain GML; the smaller one fits closer
		File plain = write(folder.newFile("plain.gml"), "<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\">"
				+ "<gml:featureMember><gml:Point><gml:pos>1 2</gml:pos></gml:Point></gml:featureMember></gml:FeatureCollection>");
		assertEquals(new File("config/schema/BaseGML.xml"), check.getFittingModel(plain));
	}
}
