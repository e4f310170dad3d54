package igg.solbelor.extension.selection;

import static org.junit.Assert.*;
import static solbelor.plugin.importer.WebServiceImporterTest.find;

import solbelor.SelectionManagement;
import solbelor.SolbelorViewer;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.portrayal.j3d.Portrayal;

import igg.solbelor.extension.selection.filter.ComplexFilter;
import igg.solbelor.extension.selection.filter.Filter;
import igg.solbelor.extension.selection.filter.HouseNumber;
import igg.solbelor.extension.selection.filter.Key;
import igg.solbelor.extension.selection.filter.SimpleFilter;
import igg.solbelor.extension.selection.filter.gui.FilterConfigurationPanel;
import igg.solbelor.extension.selection.filter.gui.dnd.TreeTransferHandler;
import igg.solbelor.extension.gml.task.GmlFeatureSearchTask;
import igg.solbelor.geometry.conversion.ConversionTask;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import ogc.gml.CityGmlSample;
import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.NodeElement;
import ogc.gml.util.sax.core.DocumentReader;

import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display (xvfb): the index shows a tracking dialog.
 */
public class SelectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final URI CITYGML = new File("config/schema/CityGML-V1-0-0.xml").toURI();

	private Document gml;
	private QueryIndex index;
	private LinkedList<GmlFeature> shown;
	private SelectionDialog dialog;
	private CountDownLatch done;

	/**
	 * A building with a lod1 polygon, optionally holding the given part.
	 */
	static String building(String id, String height, int roofType, int x, String part) {
		return "<bldg:Building gml:id=\"" + id + "\"><bldg:roofType>" + roofType + "</bldg:roofType>"
				+ "<bldg:measuredHeight uom=\"m\">" + height + "</bldg:measuredHeight><bldg:lod1MultiSurface><gml:MultiSurface><gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>"
				+ "<gml:posList srsDimension=\"3\">" + x + " 0 0 " + (x + 5) + " 0 0 " + (x + 5) + " 5 9 " + x + " 0 0</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>"
				+ "</gml:surfaceMember></gml:MultiSurface></bldg:lod1MultiSurface>" + (part == null ? "" : "<bldg:consistsOfBuildingPart>" + part + "</bldg:consistsOfBuildingPart>")
				+ "</bldg:Building>";
	}

	/**
	 * B1 (8.5 m, roof 1000, with part P1 of 20 m), B2 (12.0 m, roof 2000), B3 (15.25 m, roof 1000).
	 */
	static File city(File file) throws Exception {
		String part = building("P1", "20", 3000, 0, null).replace("Building", "BuildingPart");
		return CityGmlSample.write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\""
				+ " xmlns:bldg=\"http://www.opengis.net/citygml/building/1.0\" xmlns:gml=\"http://www.opengis.net/gml\">\n"
				+ "<gml:boundedBy><gml:Envelope><gml:lowerCorner>0 0 0</gml:lowerCorner><gml:upperCorner>30 5 9</gml:upperCorner></gml:Envelope></gml:boundedBy>\n"
				+ "<core:cityObjectMember>" + building("B1", "8.5", 1000, 0, part) + "</core:cityObjectMember>\n"
				+ "<core:cityObjectMember>" + building("B2", "12.0", 2000, 10, null) + "</core:cityObjectMember>\n"
				+ "<core:cityObjectMember>" + building("B3", "15.25", 1000, 20, null) + "</core:cityObjectMember>\n</core:CityModel>\n");
	}

	static String ids(List<GmlFeature> features) {
		StringBuilder ids = new StringBuilder();
		for (GmlFeature feature : features)
			ids.append(feature.getGmlID()).append(' ');
		return ids.toString().trim();
	}

	/**
	 * Indexes the city as the viewer's operator does, on the event thread: the dialog is shown
	 * once the index is done.
	 */
	@Before
	public void index() throws Exception {
		gml = DocumentReader.createReader(city(folder.newFile("city.gml")), CITYGML, false, null, null).parse();
		done = new CountDownLatch(1);
		final ArrayList<QueryIndex> indices = new ArrayList<QueryIndex>();
		SelectionManagement viewer = new SelectionManagement() {
			public void replaceSceneObjectsBy(LinkedList<GmlFeature> selection) {
				shown = selection;
			}
		};
		dialog = new SelectionDialog(null, new ArrayList<String>(Arrays.asList("city.gml")), indices, viewer) {
			public void showMe(boolean visible) {
				super.showMe(visible);
				done.countDown();
			}
		};
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				index = new QueryIndex(gml, new Frame(), dialog);
				indices.add(index);
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static SimpleFilter simple(ComplexFilter parent, String feature, String attribute, Comparable<?> value, int option) {
		SimpleFilter filter = new SimpleFilter(parent);
		filter.setFeatureName(feature);
		filter.setAttributeName(attribute);
		filter.setComparator(value);
		filter.setCompareOption(option);
		if (parent != null)
			parent.addMemberFilter(filter);
		return filter;
	}

	/**
	 * Buildings over 10 m, or of roof type 1000 to be coloured.
	 */
	private static ComplexFilter tallOrColouredRoof1000() {
		ComplexFilter root = new ComplexFilter(null);
		root.setLogicAnd(false);
		simple(root, "Building", "measuredHeight", 10, 4);
		ComplexFilter colour = new ComplexFilter(root);
		colour.setColor(new Portrayal());
		simple(colour, "Building", "roofType", 1000, 2);
		root.addMemberFilter(colour);
		return root;
	}

	@Test
	public void userBuildsAndExecutesAFilterInTheDialog() throws Exception {
		FilterConfigurationPanel panel = find(dialog.getContentPane(), FilterConfigurationPanel.class, null);
		find(panel, AbstractButton.class, "add simple filter").doClick();
		find(panel, JComboBox.class, "feature typ").setSelectedItem("Building");
		// switching to the feature type alone and back keeps an attribute
		find(panel, AbstractButton.class, "select by feature type only").doClick();
		find(panel, AbstractButton.class, "select by feature type only").doClick();
		JComboBox attributes = find(panel, JComboBox.class, "attribute id");
		for (int i = 0; i < attributes.getItemCount(); i++)
			if (attributes.getItemAt(i).toString().equals("measuredHeight"))
				attributes.setSelectedIndex(i);
		find(panel, JComboBox.class, "<").setSelectedItem(">");
		// a typed value compares as number: "8.5" > "10" as text
		find(panel, JComboBox.class, "available attribute values").setSelectedItem("10");
		assertEquals("[A&B&...]", panel.getFilter().toString());
		assertEquals("Building::measuredHeight > 10", panel.getFilter().getChildAt(0).toString());
		find(dialog.getContentPane(), AbstractButton.class, "execute").doClick();
		assertEquals("B2 B3", ids(shown));
	}

	@Test
	public void complexFiltersCombineInvertAndColour() {
		ComplexFilter or = new ComplexFilter(null);
		or.setLogicAnd(false);
		simple(or, "Building", "roofType", 2000, 2);
		simple(or, "BuildingPart", null, 0, 2);
		// in document order: the part within B1 before B2
		assertEquals("P1 B2", ids(index.executeQuery(or)));

		ComplexFilter notAnd = new ComplexFilter(null);
		notAnd.setInvert(true);
		simple(notAnd, "Building", "roofType", 1000, 2);
		SimpleFilter regex = simple(notAnd, "Building", "measuredHeight", null, -1);
		regex.setRegularExpression(Pattern.compile("1.*"));
		// every feature (the city model has no id) but the buildings of roof 1000 and a height from 10 to 19
		assertEquals("null B1 P1 B2", ids(index.executeQuery(notAnd)));

		// the colouring group colours B1 and B3 and selects nothing itself
		ComplexFilter root = tallOrColouredRoof1000();
		ComplexFilter colour = (ComplexFilter) root.getChildAt(1);
		LinkedList<GmlFeature> selection = index.executeQuery(root);
		assertEquals("B2 B3", ids(selection));
		assertSame(colour.getColor(), selection.get(1).getPortrayal());
		assertNull(selection.get(0).getPortrayal());
		assertEquals(0, index.executeQuery(colour).size());
	}

	@Test
	public void filterSavedAsFxmlLoadsAgain() throws Exception {
		ComplexFilter root = new ComplexFilter(null);
		root.setLogicAnd(false);
		// a value offered by the index
		Comparable<?> height = index.getFeatureAttributeValues("Building", "measuredHeight")[0];
		assertEquals(8.5f, height);
		simple(root, "Building", "measuredHeight", height, 4);
		ComplexFilter colour = new ComplexFilter(root);
		colour.setColor(new Portrayal());
		colour.setInvert(true);
		simple(colour, "BuildingPart", "roofType", 3000, 2);
		SimpleFilter regex = simple(colour, "BuildingPart", "measuredHeight", null, -1);
		regex.setRegularExpression(Pattern.compile("2.*"));
		root.addMemberFilter(colour);

		FilterConfigurationPanel panel = find(dialog.getContentPane(), FilterConfigurationPanel.class, null);
		File fxml = folder.newFile("filter.fxml");
		// as the dialog saves and loads it
		new XMLOutputter(Format.getPrettyFormat()).output(new org.jdom.Document(root.getXMLFilterElement()), new FileWriter(fxml));
		panel.setFilter(new SAXBuilder().build(fxml).getRootElement());
		Filter loaded = panel.getFilter();
		XMLOutputter out = new XMLOutputter();
		assertEquals(out.outputString(root.getXMLFilterElement()), out.outputString(loaded.getXMLFilterElement()));
		assertEquals("B2 B3", ids(panel.executeFilter()));
		// its editor shows the loaded attribute
		find(panel, JTree.class, null).setSelectionRow(1);
		assertEquals("measuredHeight", find(panel, JComboBox.class, "attribute id").getSelectedItem().toString());

		// a saved simple filter becomes the member of the root
		panel.setFilter(((SimpleFilter) root.getChildAt(0)).getXMLFilterElement());
		assertEquals("B2 B3", ids(panel.executeFilter()));
		// so does one of the feature type alone, with no value to compare
		panel.setFilter(simple(null, "BuildingPart", null, null, -1).getXMLFilterElement());
		assertEquals("P1", ids(panel.executeFilter()));
	}

	@Test
	public void filtersDraggedInTheTree() throws Exception {
		FilterConfigurationPanel panel = find(dialog.getContentPane(), FilterConfigurationPanel.class, null);
		JTree tree = find(panel, JTree.class, null);
		panel.setFilter(tallOrColouredRoof1000().getXMLFilterElement());
		Filter root = panel.getFilter(), group = (Filter) root.getChildAt(1);
		// as a drag and drop: the original is removed after a move that took place
		class Drop extends TreeTransferHandler {
			boolean drop(Filter dragged, Filter onto, int action) {
				tree.setSelectionPath(new TreePath(onto == root ? new Object[] { root } : new Object[] { root, onto }));
				boolean done = importData(tree, dragged);
				exportDone(tree, dragged, done ? action : NONE);
				return done;
			}
		}
		// a group moved onto itself stays as it is
		assertFalse(new Drop().drop(group, group, TransferHandler.MOVE));
		assertEquals(2, root.getChildCount());
		assertEquals(1, group.getChildCount());

		// a copy of the group, whose member is then removed from the copy alone
		assertTrue(new Drop().drop(group, root, TransferHandler.COPY));
		Filter copy = (Filter) root.getChildAt(0);
		tree.setSelectionPath(new TreePath(new Object[] { root, copy, copy.getChildAt(0) }));
		find(panel, AbstractButton.class, "remove filter").doClick();
		assertEquals(0, copy.getChildCount());
		assertEquals(1, group.getChildCount());
	}

	/**
	 * X1 with the generic attributes storeys 3 and owner Smith, X2 storeys 5, X3 houseNumber 12a,
	 * X4 owner Miller and X5 with one of no name.
	 */
	static File mixed(File file) throws Exception {
		String[][] attributes = { { "storeys", "3", "owner", "Smith" }, { "storeys", "5" }, { "houseNumber", "12a" }, { "owner", "Miller" }, { "", "7" } };
		StringBuilder gml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\""
				+ " xmlns:bldg=\"http://www.opengis.net/citygml/building/1.0\" xmlns:gen=\"http://www.opengis.net/citygml/generics/1.0\" xmlns:gml=\"http://www.opengis.net/gml\">\n");
		for (int i = 0; i < attributes.length; i++) {
			gml.append("<core:cityObjectMember><bldg:Building gml:id=\"X").append(i + 1).append("\">");
			for (int a = 0; a < attributes[i].length; a += 2)
				gml.append("<gen:stringAttribute name=\"").append(attributes[i][a]).append("\"><gen:value>").append(attributes[i][a + 1]).append("</gen:value></gen:stringAttribute>");
			gml.append("</bldg:Building></core:cityObjectMember>\n");
		}
		return CityGmlSample.write(file, gml.append("</core:CityModel>\n").toString());
	}

	@Test
	public void indexOfAnotherDocumentWithMixedValues() throws Exception {
		final Document other = DocumentReader.createReader(mixed(folder.newFile("mixed.gml")), CITYGML, false, null, null).parse();
		done = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				index.setDocument(other, new Frame());
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// nothing of the city is left
		assertEquals(new HashSet<String>(Arrays.asList("CityModel", "Building")), index.getFeatureTypes());
		assertNull(index.getFeatureAttributeValues("Building", "roofType"));
		// numbers, a house number and text of one attribute all become text
		assertEquals(Arrays.asList("12a", "3", "5", "7", "Miller", "Smith"), Arrays.asList(index.getFeatureAttributeValues("Building", "stringAttribute.value")));

		// a house number matches no text, and an empty name reads as house number -1 (below 1a)
		assertEquals("X3", ids(index.executeQuery(simple(null, "Building", "stringAttribute.value", new HouseNumber("12a"), 2))));
		assertEquals("X5", ids(index.executeQuery(simple(null, "Building", "stringAttribute.name", new HouseNumber("1a"), 0))));
		// an attribute name that ends on an element holding others has no value
		assertEquals("", ids(index.executeQuery(simple(null, "Building", "stringAttribute", 3, 2))));

		// a key takes the wider type of another key of the same name
		Key key = new Key(new String("storeys"));
		Key text = new Key("storeys");
		text.check("Smith");
		key.update(text);
		assertEquals(text.getDatatypeId(), key.getDatatypeId());
	}

	@Test
	public void writesTheSelectionAsGmlThatReadsAgain() throws Exception {
		ComplexFilter root = new ComplexFilter(null);
		root.setLogicAnd(false);
		simple(root, "Building", "roofType", 2000, 2);
		simple(root, "BuildingPart", null, 0, 2);
		FilterConfigurationPanel panel = find(dialog.getContentPane(), FilterConfigurationPanel.class, null);
		panel.setFilter(root.getXMLFilterElement());
		File result = folder.newFile("result.gml");
		assertEquals("P1 B2", ids(panel.executeFilter(result)));

		Document written = DocumentReader.createReader(result, CITYGML, false, null, null).parse();
		GmlFeature model = (GmlFeature) written.getRoot();
		assertEquals("CityModel", model.getLocalName());
		// the envelope and B3 are left out; B1 holds only its part
		Iterator<ogc.gml.Element> members = model.getChildren();
		GmlFeature b1 = (GmlFeature) ((NodeElement) members.next()).getChildren().next();
		GmlFeature b2 = (GmlFeature) ((NodeElement) members.next()).getChildren().next();
		assertFalse(members.hasNext());
		assertEquals("B1", b1.getGmlID());
		assertEquals(1, b1.countChildren());
		assertEquals("P1", ((GmlFeature) ((NodeElement) b1.getChildren().next()).getChildren().next()).getGmlID());
		assertEquals("B2", b2.getGmlID());
		assertEquals("12.0", b2.getChildValueByLocalName("measuredHeight"));
		assertArrayEquals(new float[] { 10, 0, 0, 15, 5, 9 }, b2.getBCube(), 0);
	}

	private static NodeElement polygon(GmlFeature building) {
		NodeElement element = building;
		for (String name : new String[] { "lod1MultiSurface", "MultiSurface", "surfaceMember", "Polygon" })
			element = (NodeElement) element.getFirstChild(name);
		return element;
	}

	@Test
	public void viewerShowsOnlyTheSelectedFeaturesInTheirColour() throws Exception {
		SolbelorViewer viewer = new SolbelorViewer(null, Collections.<AbstractSceneImporter>emptyList(),
				Collections.<AbstractSceneExporter>emptyList(), Collections.<AbstractSceneOperator>emptyList(),
				Collections.<AbstractPickingOperator>emptyList(), Collections.<NavigationUnitInterface>emptyList());
		// as the GML importer builds the scene: the groups are attached on the event thread, after
		// the scene has gone into the viewer's world there
		final GmlFeatureSearchTask search = new GmlFeatureSearchTask(gml, viewer);
		final List<Group> groups = new ArrayList<Group>();
		for (Object task : (Collection<?>) search.convert()) {
			Object group = ((ConversionTask<?, ?, ?>) task).convert();
			if (group != null)
				groups.add((Group) group);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Group group : groups)
					search.getScene().attachGroup(group);
			}
		});
		// the part is shown with B1
		assertEquals(3, search.getScene().numChildren());

		ComplexFilter root = tallOrColouredRoof1000();
		viewer.replaceSceneObjectsBy(index.executeQuery(root));
		Shape3D[] shapes = new Shape3D[3];
		for (int i = 0; i < 3; i++)
			shapes[i] = (Shape3D) ((GmlGeometry) polygon((GmlFeature) gml.getElement("B" + (i + 1)))).getJ3DNode();
		assertFalse(shapes[0].isLive());
		assertTrue(shapes[1].isLive());
		assertTrue(shapes[2].isLive());
		// B1 is coloured though not shown
		assertSame(((ComplexFilter) root.getChildAt(1)).getColor(), shapes[0].getAppearance());

		viewer.replaceSceneObjectsBy(index.executeQuery(simple(null, "BuildingPart", null, 0, 2)));
		assertTrue(shapes[0].isLive());
		assertFalse(shapes[1].isLive());
		assertEquals(1, search.getScene().numChildren());
	}
}
