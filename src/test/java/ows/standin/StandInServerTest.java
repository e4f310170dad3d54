package ows.standin;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter rules of the stand-in that the client's filter editor and queries rely on.
 */
public class StandInServerTest {

	private static StandInServer server;
	private static String wfs;

	@BeforeClass
	public static void start() throws Exception {
		String data = "stubs/src/main/java/ows/standin/";
		server = new StandInServer(new File(data + "buildings.gml"), new File(data + "dem.asc"));
		wfs = "http://127.0.0.1:" + server.start(0) + "/wfs";
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void comparisonsCompareNumbersAsNumbers() throws Exception {
		assertEquals("B1 B4", ids(filter("<ogc:PropertyIsGreaterThan><ogc:PropertyName>bldg:measuredHeight</ogc:PropertyName>"
				+ "<ogc:Literal>10</ogc:Literal></ogc:PropertyIsGreaterThan>")));
		assertEquals("B1 B3", ids(filter("<ogc:PropertyIsLessThan><ogc:PropertyName>gml:name</ogc:PropertyName>"
				+ "<ogc:Literal>Schule</ogc:Literal></ogc:PropertyIsLessThan>")));
		assertEquals("B1", ids(filter("<ogc:PropertyIsGreaterThan><ogc:Add><ogc:PropertyName>measuredHeight</ogc:PropertyName>"
				+ "<ogc:Literal>5</ogc:Literal></ogc:Add><ogc:Literal>20</ogc:Literal></ogc:PropertyIsGreaterThan>")));
	}

	@Test
	public void likeBetweenNullAndLogic() throws Exception {
		assertEquals("B2 B3", ids(filter("<ogc:Or><ogc:PropertyIsLike wildCard=\"*\" singleChar=\"?\" escape=\"!\"><ogc:PropertyName>gml:name</ogc:PropertyName>"
				+ "<ogc:Literal>L?g*</ogc:Literal></ogc:PropertyIsLike><ogc:PropertyIsBetween><ogc:PropertyName>measuredHeight</ogc:PropertyName>"
				+ "<ogc:LowerBoundary><ogc:Literal>8</ogc:Literal></ogc:LowerBoundary><ogc:UpperBoundary><ogc:Literal>10</ogc:Literal></ogc:UpperBoundary>"
				+ "</ogc:PropertyIsBetween></ogc:Or>")));
		assertEquals("B1", ids(filter("<ogc:And><ogc:PropertyIsEqualTo><ogc:PropertyName>function</ogc:PropertyName><ogc:Literal>public</ogc:Literal>"
				+ "</ogc:PropertyIsEqualTo><ogc:Not><ogc:PropertyIsNull><ogc:PropertyName>gml:name</ogc:PropertyName></ogc:PropertyIsNull></ogc:Not>"
				+ "<ogc:Not><ogc:PropertyIsEqualTo><ogc:PropertyName>gml:name</ogc:PropertyName><ogc:Literal>Schule</ogc:Literal></ogc:PropertyIsEqualTo>"
				+ "</ogc:Not></ogc:And>")));
	}

	@Test
	public void bboxOfTheEditorAndOfKvp() throws Exception {
		assertEquals("B3", ids(filter("<ogc:BBOX><ogc:PropertyName>lod1Solid</ogc:PropertyName><gml:Envelope><gml:pos>2560290 5650690</gml:pos>"
				+ "<gml:pos>2560310 5650710</gml:pos></gml:Envelope></ogc:BBOX>")));
		assertEquals("B2", ids(new Scanner(new URL(wfs + "?REQUEST=GetFeature&typeName=bldg:Building&BBOX=2560500,5650250,2560900,5650900&maxFeatures=1")
				.openStream()).useDelimiter("\\A").next()));
	}

	private static String filter(String operator) throws Exception {
		String post = "<wfs:GetFeature xmlns:wfs=\"http://www.opengis.net/wfs\"><wfs:Query typeName=\"bldg:Building\">"
				+ "<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\">" + operator
				+ "</ogc:Filter></wfs:Query></wfs:GetFeature>";
		HttpURLConnection c = (HttpURLConnection) new URL(wfs).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(post.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		return new Scanner(in).useDelimiter("\\A").next();
	}

	private static String ids(String response) {
		assertFalse(response, response.contains("ExceptionReport"));
		StringBuilder ids = new StringBuilder();
		Matcher m = Pattern.compile("gml:id=\"([^\"]+)\"").matcher(response);
		while (m.find())
			ids.append(ids.length() > 0 ? " " : "").append(m.group(1));
		return ids.toString();
	}
}
