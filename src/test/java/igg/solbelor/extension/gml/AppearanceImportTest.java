/*
 * Checks that a CityGML import applies the first appearance theme: wall P1 gets the texture image
 * with its texture coordinates, and P2 gets the diffuse colour of that theme. Both cases are
 * tested for a file lying beside tex/wall.png and for the same two files packed into a zip. The
 * test writes the document and a small PNG and zips them. It then imports each through the GML
 * importer on the event thread and polls the scene until the textured wall appears.
 */
package igg.solbelor.extension.gml;

import static org.junit.Assert.*;

import igg.solbelor.extension.importer.OBJImporterTest.TestSolbelor;
import solbelor.portrayal.GmlScene3d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import ogc.gml.CityGmlSample;
import ogc.gml.Document;
import ogc.gml.GmlGeometry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display (xvfb) and the repository root as working directory (config/).
 */
public class AppearanceImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds one surface member with a 3D posList; ring is an optional attribute string, such as
	 * an id, that lets a texture target that ring.
	 */
	private static String polygon(String id, String ring, String posList) {
		return "<gml:surfaceMember><gml:Polygon gml:id=\"" + id + "\"><gml:exterior><gml:LinearRing" + ring + "><gml:posList srsDimension=\"3\">"
				+ posList + "</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>";
	}

	/**
	 * Builds an appearance member whose X3D material gives the target polygon the colour under the
	 * theme.
	 */
	private static String material(String theme, String colour, String target) {
		return "<app:appearanceMember><app:Appearance><app:theme>" + theme + "</app:theme><app:surfaceDataMember><app:X3DMaterial><app:diffuseColor>"
				+ colour + "</app:diffuseColor><app:target>" + target + "</app:target></app:X3DMaterial></app:surfaceDataMember></app:Appearance></app:appearanceMember>";
	}

	/** wall P1 textured by tex/wall.png, wall P2 red in the first theme and green in the second */
	private static final String CITYGML = "<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\" xmlns:bldg=\"http://www.opengis.net/citygml/building/1.0\""
			+ " xmlns:app=\"http://www.opengis.net/citygml/appearance/1.0\" xmlns:gml=\"http://www.opengis.net/gml\">"
			+ "<core:cityObjectMember><bldg:Building><bldg:boundedBy><bldg:WallSurface><bldg:lod2MultiSurface><gml:MultiSurface>"
			+ polygon("P1", " gml:id=\"R1\"", "0 0 0 10 0 0 10 0 10 0 0 10 0 0 0") + polygon("P2", "", "10 0 0 10 10 0 10 10 10 10 0 10 10 0 0")
			+ "</gml:MultiSurface></bldg:lod2MultiSurface></bldg:WallSurface></bldg:boundedBy></bldg:Building></core:cityObjectMember>"
			+ "<app:appearanceMember><app:Appearance><app:theme>photo</app:theme><app:surfaceDataMember><app:ParameterizedTexture>"
			+ "<app:imageURI>tex/wall.png</app:imageURI><app:target uri=\"#P1\"><app:TexCoordList><app:textureCoordinates ring=\"#R1\">"
			+ "0 0 2 0 2 2 0 2 0 0</app:textureCoordinates></app:TexCoordList></app:target></app:ParameterizedTexture></app:surfaceDataMember>"
			+ "</app:Appearance></app:appearanceMember>" + material("photo", "1 0 0", "#P2") + material("other", "0 1 0", "#P2") + "</core:CityModel>";

	@Test(timeout = 60000)
	public void firstThemeColoursAndTexturesItsTargetsWithTheImageBesideTheFileOrInTheZip() throws Exception {
		File gml = CityGmlSample.write(new File(folder.newFolder("city"), "city.gml"), CITYGML);
		new File(gml.getParentFile(), "tex").mkdir();
		File image = new File(gml.getParentFile(), "tex/wall.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
		File zip = folder.newFile("city.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The zip entries keep the relative path tex/wall.png, so the image is found inside the
		// zip just as it is found beside the file.
		for (String entry : new String[] { "city.gml", "tex/wall.png" }) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(Files.readAllBytes(new File(gml.getParentFile(), entry).toPath()));
		}
		out.close();

		TestSolbelor solbelor = new TestSolbelor(folder);
		solbelor.addViewer();
		final GmlMultiSceneImporter importer = (GmlMultiSceneImporter) solbelor.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
		for (final File file : new File[] { gml, zip }) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					importer.executeImport(new File[] { file }, false, true, false, false);
				}
			});
			// A file inside the zip is named as if the zip were a folder: the zip's URI followed
			// by city.gml.
			String name = (file == zip ? new File(zip, "city.gml") : gml).toURI().toString();
			Document document = null;
			Shape3D wall = null;
			// Waits until the scene exists, holds P1's shape and that shape carries a texture.
			while (wall == null || wall.getAppearance().getTexture() == null) {
				Thread.sleep(200);
				GmlScene3d scene = (GmlScene3d) solbelor.getViewer().getWorld().getScene(name);
				if (scene != null)
					wall = (Shape3D) ((GmlGeometry) (document = scene.getGml()).getElement("P1")).getJ3DNode();
			}
			// the texture coordinates given at the ring's points, through the triangulation
			GeometryArray triangles = (GeometryArray) wall.getGeometry();
			Point3f point = new Point3f();
			TexCoord2f st = new TexCoord2f();
			for (int i = 0; i < triangles.getVertexCount(); i++) {
				triangles.getCoordinate(i, point);
				triangles.getTextureCoordinate(0, i, st);
				// Ring R1 lies in y = 0 and spans 0 to 10 in x and z, and its texture coordinates
				// span 0 to 2, so each vertex gets x / 5, z / 5; for example (10, 0, 10) maps to
				// (2, 2).
				assertEquals(new TexCoord2f(point.x / 5, point.z / 5), st);
			}
			Color3f colour = new Color3f();
			((Shape3D) ((GmlGeometry) document.getElement("P2")).getJ3DNode()).getAppearance().getMaterial().getDiffuseColor(colour);
			// P2 takes red from the first theme, photo, and not green from the theme other.
			assertEquals(new Color3f(1, 0, 0), colour);
		}
		solbelor.dispose();
	}
}
