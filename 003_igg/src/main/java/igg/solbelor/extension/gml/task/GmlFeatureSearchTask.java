/*
 * Turns a parsed GML document into a set of per-feature conversion tasks plus a fresh 3D scene to
 * receive them. The constructor replaces any scene registered under the document's base URI and
 * schedules that scene's publication on the Swing event thread. convert walks the whole tree
 * twice. The first walk collects link fragments. The second visits the features and creates a
 * GmlFeatureConversionTask for each feature that carries geometry. Every created task receives the
 * same scene, link set, level-of-detail control and implicit-geometry registry held by this task.
 */
package igg.solbelor.extension.gml.task;

import solbelor.SolbelorViewer;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;
import solbelor.portrayal.j3d.Portrayal;

import igg.solbelor.geometry.conversion.ConversionTask;
import igg.solbelor.registry.Registry;
import igg.ogc.gml.citygml.lod.LevelOfDetailControl;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.media.j3d.SharedGroup;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;

public class GmlFeatureSearchTask implements ConversionTask<Object, Object, Object> {
	private Document gml;

	private SolbelorViewer viewer;

	/**
	 * Tasks created by the feature walk, kept in visiting order; rebuilt on each convert call and
	 * returned as its result.
	 */
	private LinkedHashSet<ConversionTask<Object, Object, Object>> result;

	/**
	 * Sorted, de-duplicated fragments taken after the last '#' of every link in the document; the
	 * same set instance is handed to each feature conversion task.
	 */
	private TreeSet<String> links;

	private GmlScene3d scene;
	
	/**
	 * A single registry created here and passed to every feature task built by this instance.
	 */
	private Registry<String, SharedGroup> impliciteGeometries;

	private LevelOfDetailControl lodm;

	public GmlFeatureSearchTask(Document gml, SolbelorViewer viewer) {
		this.gml = gml;
		this.viewer = viewer;
		this.scene = null;
		this.impliciteGeometries = new Registry<String, SharedGroup>();
		this.lodm = viewer.getWorld().getLodControl();
		try {
			// An older scene under the same base URI is removed so that the new scene takes its
			// place in the world.
			VisualScene3d scene = viewer.getWorld().getScene(gml.getBaseURI().toASCIIString());
			if (scene != null) {
				viewer.getWorld().removeScene(gml.getBaseURI().toASCIIString());
			}
			this.scene = new GmlScene3d(viewer.getWorld());
			this.scene.setGml2(gml);
			promptScene(this.scene, viewer);
		} catch (Exception e) {
			// If the failure comes before the scene is built, scene stays null, and
			// createConversionTask then declines every feature.
			e.printStackTrace();
		}
	}

	@Override
	public Object convert() {
		try {
			System.out.println("search links (GFST) ...");
			// The link set must be filled before process runs, because each feature task is
			// constructed with it.
			this.links = new TreeSet<String>();
			this.searchLinks();
			System.out.println("search links (GFST) done!");
			this.result = new LinkedHashSet<ConversionTask<Object, Object, Object>>();
			// process returns false when the root is not a feature; null is then returned instead
			// of an empty set.
			if (process()) {
				System.out.println("search features done!");
				return result;
			}
			System.out.println("no feature conversion required");
		} catch (Exception e) {
			// Any failure from either walk is shown in the viewer, and convert returns null.
			this.viewer.showErrorMessage(e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Relies on result and links having been created, which convert does before calling it. The
	 * appearance catalogue processes the document before any feature is visited. The root starts
	 * with no parent id and no inherited portrayal.
	 */
	@SuppressWarnings("unchecked")
	public boolean process() throws Exception {
		boolean success = true;
		this.scene.getAppCatalogue().processDocument(gml);
		if (gml.getRoot() instanceof GmlFeature) {
			try {
				success &= process((GmlFeature) gml.getRoot(), null, null);
			} catch (Exception e) {
				// The document is printed for diagnosis and the exception is rethrown to convert.
				System.out.println("GmlFeatureSearchTask<SOURCE, KEY, RESULT>.process( )");
				System.out.println(gml.toString());
				throw e;
			}
			// An origin the viewer already holds is kept; only a viewer without one takes this
			// document's origin.
			if( viewer.getOrigin() == null ){ 
				System.out.println("parsing sets origin ");
				// bounding cube is computed before the origin is read
				((GmlFeature) gml.getRoot()).getBCube();
				viewer.setOrigin( gml.getOrigin() );
			}
			return success;
		}
		System.out.println("no node element as root");
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean process(GmlProperty property, Integer featureGeometryParentId, Portrayal pa) throws Exception {
		if (property.hasChildren() && !property.isLink()) {
			boolean success = true;
			for (Iterator<Element> children = property.getChildren(); children.hasNext();) {
				Element child = children.next();
				if (child instanceof GmlFeature) {
					success &= process((GmlFeature) child, featureGeometryParentId, pa);
				}
			}
			return success;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean process(GmlFeature feature, Integer featureGeometryParentId, Portrayal pa) throws Exception {
		Portrayal portrayal = null;
		portrayal = feature.getPortrayal();
		if (portrayal == null) {
			VisualWorld world = this.viewer.getWorld();
			PortrayalCatalogue pc = world.getPortrayalCatalogue();
			portrayal = pc.getPortrayal(feature.getLocalName());
		}
		if (portrayal != null) {
			pa = portrayal;
		}
		if (feature.hasChildren()) {
			boolean success = true;
			boolean carryGeometry = carryGeometry(feature);
			if (carryGeometry) {
				createConversionTask(feature, featureGeometryParentId, pa);
			}
			for (Iterator<Element> children = feature.getChildren(); children.hasNext();) {
				Element child = children.next();
				if (child instanceof GmlProperty) {
					if (carryGeometry) {
						success &= process((GmlProperty) child, feature.hashCode(), pa);
					} else {
						success &= process((GmlProperty) child, featureGeometryParentId, pa);
					}
				}
			}
			return success;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean carryGeometry(GmlFeature feature) {
		if (feature.hasChildren()) {
			for (Iterator<Element> children = feature.getChildren(); children.hasNext();) {
				Element child = children.next();
				if (child instanceof GmlProperty) {
					if (((GmlProperty) child).hasChildren()) {
						if (((GmlProperty) child).getChildren().next() instanceof GmlAbstractGeometry) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean createConversionTask(GmlFeature feature, Integer geometryParent, Portrayal pa) throws Exception {
		// The key is the base URI, then '#', then the gml id, e.g. "file:/a.gml#B1". Without an id
		// a random UUID is used, so such a feature gets a different key on every run.
		URI key = null;
		if (feature.getGmlID() != null) {
			key = new URI(feature.getDocument().getBaseURI().toASCIIString() + "#" + feature.getGmlID());
		} else {
			key = new URI(feature.getDocument().getBaseURI().toASCIIString() + "#" + UUID.randomUUID());
		}
		if( scene == null){
			System.out.println("no scene : "+feature.getLocalName());
			return false;
		}else{
			GmlFeatureConversionTask<Object, Object, Object> fct = new GmlFeatureConversionTask<Object, Object, Object>(key, feature, geometryParent, lodm, this.scene,
					this.links, impliciteGeometries, true);
			// setAppearance is called only when some portrayal was found on this feature or an
			// ancestor.
			if (pa != null)
				fct.setAppearance(pa);
			result.add(fct);
			return true;
		}
	}

	/**
	 * Adding the scene touches the viewer, so it is deferred to the Swing event thread rather than
	 * done inside the constructor.
	 */
	private void promptScene(final GmlScene3d scene, final SolbelorViewer viewer) {
		Runnable doPromptResult = new Runnable() {
			public void run() {
				publishScene(scene, viewer);
			}
		};
		SwingUtilities.invokeLater(doPromptResult);
	}

	// add scene into viewer
	private void publishScene(GmlScene3d scene, SolbelorViewer viewer) {
		try {
			viewer.addScene(scene);
			// The cube pairs indices 0-2 with 3-5. For example, {0,0,0,10,20,30} gives center
			// (5,10,15) and radius (10+20+30)/3 = 20, the mean edge length used for the light
			// bounds.
			float bc[] = ((Gml) this.scene.getGml().getRoot()).getBCube();
			Point3d center = new Point3d(( bc[0]+ bc[3])/2f, ( bc[1]+ bc[4])/2f, ( bc[2]+ bc[5])/2f);
			double radius =  ((bc[3]-bc[0]) + (bc[4]-bc[1]) + (bc[5]-bc[2]) )/3f;
			this.viewer.refreshLightBounds( center,radius );
			this.viewer.getWorld().fitLightBounds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object getConversionSource() {
		return gml;
	}

	/**
	 * The scene, not the document, serves as this task's key.
	 */
	public Object getSourceKey() {
		return this.scene;
	}

	/**
	 * Readiness depends only on gml being non-null; setReadyForConversion below does nothing.
	 */
	public boolean isReadyForConversion() {
		if (gml != null) {
			return true;
		}
		return false;
	}

	public void setReadyForConversion(boolean ready) {
	}

	public GmlScene3d getScene() {
		return this.scene;
	}

	/**
	 * Needs links to exist. It collects nothing and returns false when the root is not a feature.
	 */
	public boolean searchLinks() throws Exception{
		boolean success = true;
		if (gml.getRoot() instanceof GmlFeature) {
			success &= searchLinks( (Gml) gml.getRoot());
			return success;
		}
		System.out.println("no node element as root");
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean searchLinks( GmlProperty property ) throws Exception{
		if( property.isLink()){
			String link = property.getLink();
			if (link.contains("#")) {
				links.add(link.substring(link.lastIndexOf("#")+1) );
			}
		}else{
			if (property.hasChildren()) {
				boolean success = true;
				for( Iterator<Element> children = property.getChildren(); children.hasNext(); ){
					Element child = children.next();
					if (child instanceof Gml) {
						success &= searchLinks( (Gml) child);
					}
				}
				return success;
			}
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private boolean searchLinks( Gml object ) throws Exception{
		if (object.hasChildren()) {
			boolean success = true;
			for( Iterator<Element> children = object.getChildren(); children.hasNext(); ){
				Element child = children.next();
				if (child instanceof GmlProperty) {
					success &= searchLinks( (GmlProperty) child );
				}
			}
			return success;
			}
		return true;
	}
	
}
