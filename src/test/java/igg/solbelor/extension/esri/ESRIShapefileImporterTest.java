/*
 * Checks the shapefile importer by writing shapefiles, with or without dBASE attribute files, into
 * a temporary folder, opening them through a test program instance and inspecting each scene once
 * every record shows geometry. One test triangulates a tilted polygon with a hole as one surface,
 * and another loads points without a .dbf and expects no metadata. A third turns attributes into
 * typed metadata of each record element and shows coordinates relative to the first point read;
 * importing again replaces the old scene under the same name.
 */
package igg.solbelor.extension.esri;

import static esri.ShapeBytes.le;
import static esri.ShapeBytes.write;
import static org.junit.Assert.*;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;

import esri.geometry.Geometry;

import igg.solbelor.extension.importer.OBJImporterTest.TestSolbelor;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import ogc.gml.Data;
import ogc.gml.Element;
import ogc.gml.NodeElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

/**
 * Needs a display (xvfb) and the repository root as working directory (config/).
 */
public class ESRIShapefileImporterTest {

	/**
	 * X and Y shift every test coordinate far from the origin so that the relative display can be
	 * checked; BOX is the header bounding box, xmin, ymin, xmax, ymax, then the z and m ranges,
	 * here set to zero.
	 */
	private static final double X = 3500000, Y = 5800000;
	private static final double[] BOX = { X, Y, X + 100, Y + 100, 0, 0, 0, 0 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** the x, y pairs moved by X, Y */
	private static double[] at(double... xy) {
		// Even indices are x and odd ones are y, so at(0, 0, 40, 20) gives X, Y, X + 40, Y + 20;
		// the given array is changed in place and returned.
		for (int i = 0; i < xy.length; i++)
			xy[i] += i % 2 == 0 ? X : Y;
		return xy;
	}

	/**
	 * Writes name.dbf with a 10-character NAME field and a 4-digit numeric FLOORS field, then
	 * returns the .shp file of the same name. Each record lists its values in that field order,
	 * and a null value reads back as null, as the block record shows.
	 */
	private File dbf(String name, Object[]... records) throws Exception {
		DBFWriter dbf = new DBFWriter(new FileOutputStream(new File(folder.getRoot(), name + ".dbf")));
		dbf.setFields(new DBFField[] { new DBFField("NAME", DBFDataType.CHARACTER, 10), new DBFField("FLOORS", DBFDataType.NUMERIC, 4) });
		for (Object[] record : records)
			dbf.addRecord(record);
		dbf.close();
		return new File(folder.getRoot(), name + ".shp");
	}

	/** the geometry of the one shape that scene child i shows */
	private static GeometryArray geometry(VisualScene3d scene, int i) {
		// Each scene child is a group whose first child is another group; the loop below follows
		// first children down to the shape.
		Node node = ((Group) ((Group) scene.getChild(i)).getChild(0)).getChild(0);
		while (node instanceof Group)
			node = ((Group) node).getChild(0);
		assertNotNull(((Shape3D) node).getAppearance());
		return (GeometryArray) ((Shape3D) node).getGeometry();
	}

	/** @return the scene kept under the file's name once it is not old and shows all records */
	private static VisualScene3d await(VisualWorld world, File shp, VisualScene3d old, int records) throws InterruptedException {
		// Polls every 200 ms with no limit of its own, so only the test's timeout ends a wait that
		// never succeeds.
		while (true) {
			Thread.sleep(200);
			// The scene is kept under the shapefile's URI with .gml appended.
			VisualScene3d scene = world.getScene(shp.toURI() + ".gml");
			// Passing the previous scene as old skips it until the new import has replaced it.
			if (scene == null || scene == old || scene.numChildren() < records)
				continue;
			boolean shown = true;
			for (int i = 0; i < records; i++)
				shown &= ((Group) ((Group) scene.getChild(i)).getChild(0)).numChildren() > 0;
			if (shown)
				return scene;
		}
	}

	/** the program opens a file given at start with every importer whose filter takes it */
	private TestSolbelor open(File shp) throws Exception {
		TestSolbelor solbelor = new TestSolbelor(folder);
		solbelor.addViewer(shp);
		return solbelor;
	}

	@Test(timeout = 60000)
	public void polygonZKeepsItsHoleOpenOnATiltedRoof() throws Exception {
		// a roof 40 x 20 rising from 10 to 20 m with a 10 x 10 light-well as its second ring
		double[] xy = at(0, 0, 0, 20, 40, 20, 40, 0, 0, 0, 5, 5, 15, 5, 15, 15, 5, 15, 5, 5);
		double[] z = { 10, 20, 20, 10, 10, 12.5, 12.5, 17.5, 17.5, 12.5 };
		// Part starts 0 and 5 split the 10 points into a 5-point outer ring and a 5-point hole,
		// and the z range 10 to 20 comes before the z values.
		File roof = write(folder.getRoot(), "roof", Geometry.POLYGON_Z, BOX, le(Geometry.POLYGON_Z, at(0, 0, 40, 20), 2, 10, new int[] { 0, 5 }, xy, 10.0, 20.0, z));
		dbf("roof", new Object[] { "roof", 1 });
		TestSolbelor solbelor = open(roof);
		VisualScene3d scene = await(solbelor.getViewer().getWorld(), roof, null, 1);
		// one surface with its hole in 8 triangles, not the roof and a second, solid polygon
		assertEquals(8 * 3, ((TriangleArray) geometry(scene, 0)).getVertexCount());
		solbelor.dispose();
	}

	@Test(timeout = 60000)
	public void shapesWithoutDbfComeInWithoutAttributes() throws Exception {
		File trees = write(folder.getRoot(), "trees", Geometry.POINT, BOX, le(Geometry.POINT, X + 50, Y + 80), le(Geometry.POINT, X + 70, Y + 90));
		TestSolbelor solbelor = open(trees);
		VisualScene3d scene = await(solbelor.getViewer().getWorld(), trees, null, 2);
		// Without trees.dbf, the record element, two levels below the GML root, has no metadata
		// child.
		NodeElement tree = (NodeElement) ((NodeElement) ((NodeElement) ((GmlScene3d) scene).getGml().getRoot()).getChildren().next()).getChildren().next();
		assertNull(tree.getFirstChild("metadata"));
		solbelor.dispose();
	}

	@Test(timeout = 60000)
	public void importShowsEachRecordWithItsAttributesAndReplacesTheSceneWhenImportedAgain() throws Exception {
		double[] outer = at(0, 0, 0, 40, 40, 40, 40, 0, 0, 0), hole = at(10, 10, 20, 10, 20, 20, 10, 20, 10, 10);
		double[] rings = new double[20];
		System.arraycopy(outer, 0, rings, 0, 10);
		System.arraycopy(hole, 0, rings, 10, 10);
		write(folder.getRoot(), "blocks", Geometry.POLYGON, BOX, le(Geometry.POLYGON, at(0, 0, 40, 40), 2, 10, new int[] { 0, 5 }, rings),
				le(Geometry.POLYGON, at(60, 0, 100, 40), 1, 5, new int[] { 0 }, at(60, 0, 60, 40, 100, 40, 100, 0, 60, 0)));
		// dbf returns blocks.shp, which was written just before.
		File blocks = dbf("blocks", new Object[] { "courtyard", 3 }, new Object[] { "block", null });
		write(folder.getRoot(), "trees", Geometry.POINT, BOX, le(Geometry.POINT, X + 50, Y + 80), le(Geometry.POINT, X + 70, Y + 90));
		File trees = dbf("trees", new Object[] { "oak", 0 }, new Object[] { "lime", 0 });

		final TestSolbelor solbelor = open(blocks);
		VisualWorld world = solbelor.getViewer().getWorld();
		VisualScene3d scene = await(world, blocks, null, 2);
		// the tracking dialog closes once the scene is complete
		for (Window window : Window.getWindows())
			while (window instanceof TrackingDialog && window.isShowing())
				Thread.sleep(100);

		Iterator<Element> members = ((NodeElement) ((GmlScene3d) scene).getGml().getRoot()).getChildren();
		NodeElement courtyard = (NodeElement) ((NodeElement) members.next()).getChildren().next();
		assertEquals("ESRI-Shapefile-Record", courtyard.getLocalName());
		Data metadata = (Data) courtyard.getFirstChild("metadata");
		assertEquals("courtyard", ((Data) metadata.getFirstChild("NAME")).getTypedValue());
		// FLOORS is numeric with width 4, and its value 3 is read back as a short.
		assertEquals((short) 3, ((Data) metadata.getFirstChild("FLOORS")).getTypedValue());
		NodeElement block = (NodeElement) ((NodeElement) members.next()).getChildren().next();
		assertNull(((Data) ((NodeElement) block.getFirstChild("metadata")).getFirstChild("FLOORS")).getTypedValue());
		assertFalse(members.hasNext());

		// the square with its hole in 8 triangles; all files are shown relative to the first point read
		assertEquals(8 * 3, ((TriangleArray) geometry(scene, 0)).getVertexCount());
		GeometryArray plain = geometry(scene, 1);
		assertEquals(2 * 3, plain.getVertexCount());
		Point3f corner = new Point3f();
		plain.getCoordinate(0, corner);
		// The second block's first corner, at X + 60, Y, shows as 60, 0, 0 because the first point
		// read, X, Y, is the origin.
		assertEquals(new Point3f(60, 0, 0), corner);

		// The import runs on the event thread, as from the menu, with both files at once.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((ESRIShapefileImporter) solbelor.getViewer().getImporterByClassPath(ESRIShapefileImporter.class.getCanonicalName()))
						.executeImport(new File[] { blocks, trees });
			}
		});
		VisualScene3d again = await(world, blocks, scene, 2);
		PointArray tree = (PointArray) geometry(await(world, trees, null, 2), 0);
		tree.getCoordinate(0, corner);
		// The tree at X + 50, Y + 80 shows as 50, 80, so the trees file uses the blocks' origin
		// and not its own first point, which would give 0, 0.
		assertEquals(new Point3f(50, 80, 0), corner);
		// The replaced scene is detached, and the world then holds only the new blocks scene
		// followed by the trees scene.
		assertNull(scene.getParent());
		Iterator<VisualScene3d> scenes = world.getScenes();
		assertSame(again, scenes.next());
		scenes.next();
		assertFalse(scenes.hasNext());
		solbelor.dispose();
	}
}
