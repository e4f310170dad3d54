/*
 * Wraps a GML implicit geometry so that a library model can be placed in the Java 3D scene. The
 * constructor copies a parsed node's attributes and children, builds a placement transform from
 * the optional transformationMatrix and referencePoint, and puts itself into the parent in place
 * of that node. The first visualize call loads the VRML or X3D library object once per resolved
 * URL. It strips node types that cannot sit under a shared group, wraps the result in a
 * SharedGroup stored in the registry, and reaches it through a Link under a TransformGroup
 * carrying the transform. Later instances with the same URL reuse the registered SharedGroup, and
 * setJ3DNode can swap the linked content while keeping the transform.
 */
package igg.ogc.gml;

import solbelor.portrayal.GmlScene3d;

import igg.solbelor.registry.Registry;

import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.AlternateAppearance;
import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingLeaf;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Clip;
import javax.media.j3d.Fog;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.ModelClip;
import javax.media.j3d.Node;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Soundscape;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.ViewPlatform;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ogc.gml.Attribute;
import ogc.gml.Element;
import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.Location;
import ogc.gml.NodeElement;
import ogc.gml.Visualizable;

import org.cybergarage.x3d.j3d.loader.VRML97Loader;
import org.web3d.j3d.loaders.BaseLoader;
import org.web3d.j3d.loaders.X3DLoader;
import org.web3d.vrml.nodes.VRMLScene;
import org.web3d.vrml.renderer.j3d.nodes.J3DVRMLNode;

public class ImplicitGeometry extends GmlAbstractGeometry implements
		Visualizable {
	private static final long serialVersionUID = -5704580864178780279L;

	/**
	 * Stays null until createJ3DObject finds a SharedGroup; isVisible and the rebuild check in
	 * visualize both test it.
	 */
	private TransformGroup transformGroup;

	private Registry<String, SharedGroup> implicitGeometries;

	/**
	 * Placement matrix followed by the y/z swap; it is applied again whenever setJ3DNode relinks
	 * content.
	 */
	private Transform3D transform;

	/**
	 * Set by visualize and only read back through getScene.
	 */
	private GmlScene3d scene;

	/**
	 * The node's parent must be a NodeElement, because the constructor ends by swapping this
	 * object in for the node there.
	 */
	public ImplicitGeometry(final NodeElement node, final Registry<String, SharedGroup> implicitGeometries) throws Exception {
		super(node.getNamespace(), node.getLocalName(),node.getDocument());
		final Object[] attr = node.getAttributes();
		if (attr != null) {
			for (final Object o : attr) {
				addAttribute((Attribute) o);
			}
		}
		final Iterator<Element> children = node.getChildren();
		if (children != null) {
			Element child;
			while (children.hasNext()) {
				child = children.next();
				child.setParent(this);
				addChild(child);
			}
		}

		// read transformation matrix and translation
		double[] transformationMatrix = new double[] { 1, 0, 0, 0, 0, 1, 0, 0,
				0, 0, 1, 0, 0, 0, 0, 1 };
		// Without a referencePoint the matrix stays the identity, since transformationMatrix is
		// parsed only inside this branch.
		Element refPoint = getFirstChild("referencePoint");
		if (refPoint != null) {
			// Links are realized first so that the property really has a GmlPoint child, whose
			// first child in turn must be a Location.
			if (((GmlProperty) refPoint).isLink()) {
				((GmlProperty) refPoint).realizeLink();
			}
			GmlPoint reference = (GmlPoint) ((GmlProperty) refPoint)
					.getChildren().next();
			Point3d origin = getDocument().getOrigin();
			Location location = (Location) reference.getChildren().next();
			// The first geometry that reaches this point with no document origin makes its own
			// reference point the origin. Its translation below is therefore taken relative to
			// that same point.
			if (origin == null) {
				Point3d[] points = location.getPoints3d();
				origin = points[0];
				getDocument().setOrigin(origin);
			}
			if (node.getChildValueByLocalName("transformationMatrix") != null) {
				String[] matrix = node.getChildValueByLocalName(
						"transformationMatrix").split("[ |\t|\n|\r|,]+");
				int index = 0;
				for (String element : matrix) {
					if (element != null && element.length() > 0) {
						transformationMatrix[index] = Double
								.parseDouble(element);
						index++;
					}
				}
			}
			// Gives the reference point as float coordinates relative to the document origin, so
			// that large world coordinates stay small in the scene graph.
			Point3f[] points = location.getPoints3f(origin);
			Point3f translation = points[0];

			// The reference point, relative to the origin, is added to the matrix's local
			// translation (indices 3, 7, 11 of the row-major 4x4 matrix).
			transformationMatrix[3] += translation.x;
			// Example: a matrix translation of 5 in x and a reference point 100 east of the origin
			// give 105 in x.
			transformationMatrix[7] += translation.y;
			transformationMatrix[11] += translation.z;
		}

		// repair y and z illformedness
		Transform3D ztransform = new Transform3D();
		// In row-major form this maps (x, y, z) to (x, z, y): a model point (1, 2, 3) becomes (1,
		// 3, 2).
		ztransform.set(new double[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0,
				0, 1 });

		System.out.println(transformationMatrix);

		this.transform = new Transform3D();
		transform.set(transformationMatrix);
		// The product is transform times ztransform, so the swap acts on model coordinates before
		// the placement matrix does.
		transform.mul(transform, ztransform);// change sequence of y(now z!) and
												// z(now y!) values

		System.out.println(transform);
		// Left null so that the first visualize call builds the scene graph.
		this.transformGroup = null;
		this.implicitGeometries = implicitGeometries;

		NodeElement parent = (NodeElement) node.getParentElement();
		parent.removeChild(node);
		setParent(parent);
		parent.addChild(this);// replace old imp. geom node by this one
	}

	/**
	 * Compares the local name with surrounding whitespace removed and case ignored.
	 */
	public static boolean isImplicitGeometry(final NodeElement candidate) {
		String ln = candidate.getLocalName();
		if (ln != null)
			ln = ln.trim();
		return (ln.equalsIgnoreCase("ImplicitGeometry"));
	}

	/**
	 * Loads or reuses the shared library model and builds the TransformGroup and Link for this
	 * instance.
	 */
	private void createJ3DObject() {
		String mimeType = getChildValueByLocalName("mimeType");
		String uri = null;
		String url = null;
		BranchGroup bg = null;
		// The mime type is optional; without it the library object's extension decides below.
		if (mimeType == null || mimeType.equalsIgnoreCase("x-world/x-vrml") || mimeType.equalsIgnoreCase("model/vrml") || mimeType.startsWith("model/x3d")) {
			// Inside this branch libraryObject must be present, because its value is trimmed at
			// once.
			uri = getChildValueByLocalName("libraryObject").trim();
			url = uri.trim().replaceAll("\\\\", "/");
			// Relative paths, and bare file names with no slash, are resolved against the
			// document's directory path cut after its last slash.
			if (url.startsWith("../") || url.startsWith("./") || !url.contains("/")) {
				String dir = "";
				try {
					dir = getDocument().getDirectoryURI().getPath();
					dir = dir.substring(0, dir.lastIndexOf("/") + 1);
					url = dir + url;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			if (!url.startsWith("http:/") && !url.startsWith("ftp:/") && !url.startsWith("file:/")) {
				url = "file:/" + url;
			}
			url = url.replaceFirst("file:/+", "file:///");
			// For an already registered URL nothing is loaded and bg stays null, so the lookup
			// further down returns the stored group.
			if (!implicitGeometries.containsKey(url)) {
				final String[] exts = {"wrl", "x3d" };
				try {
					// The extension comes from the trimmed libraryObject value, not from the
					// resolved URL.
					if (uri.lastIndexOf(".") > 0) {
						String ext = uri.substring(uri.lastIndexOf(".") + 1);
						URL file = new URL(url);
						BaseLoader loader = null;
						VRML97Loader cyberLoader = null;
						// For .wrl files, once the web3d loader has failed, loader is set back to
						// null so that the cybergarage result is taken below.
						if (ext.equalsIgnoreCase(exts[0])) {
							// fall back to the cybergarage loader where the web3d loader fails
							try {
								loader = new org.web3d.j3d.loaders.VRML97Loader();
								loader.setFlags(BaseLoader.LOAD_ALL);
								loader.load(new InputStreamReader(file.openStream()));
							} catch (Exception e) {
								cyberLoader = new org.cybergarage.x3d.j3d.loader.VRML97Loader();
								cyberLoader.setFlags(BaseLoader.LOAD_ALL);
								cyberLoader.load(new InputStreamReader(file.openStream()));
								loader = null;
							}
						}
						if (ext.equalsIgnoreCase(exts[1])) {
							loader = new X3DLoader();
							loader.setFlags(BaseLoader.LOAD_ALL);
							loader.load(new InputStreamReader(file.openStream()));
						}

						if (loader != null) {
							VRMLScene s = loader.getVRMLScene();
							J3DVRMLNode n = (J3DVRMLNode) s.getRootNode();

							if (n.getSceneGraphObject() instanceof BranchGroup) {
								bg = (BranchGroup) n.getSceneGraphObject();
							}
						} else {
							if (cyberLoader != null) {
								bg = cyberLoader.getBranchGroup();
							}
						}
					}
				} catch (Exception e) {
					// Load errors only produce a dialog; bg stays null and the code goes on to the
					// registry lookup.
					JOptionPane.showMessageDialog(getDocument().getOwner(), e.getStackTrace(), uri + " " + e.getClass().getSimpleName(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		SharedGroup sg = null;

		if (bg != null) {
			// The group is detached from the loader's own tree so that it can become the child of
			// the new SharedGroup. Its capabilities are set while it is not yet live, since Java
			// 3D rejects capability changes on live nodes.
			bg.detach();
			bg.setCapability(Group.ALLOW_CHILDREN_READ);
			bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
			bg.setCapability(BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			bg.setBoundsAutoCompute(true);
			cleanToEnableGroupSharing(bg);

			sg = new SharedGroup();
			sg.setCapability(SharedGroup.ALLOW_CHILDREN_READ);
			sg.setCapability(SharedGroup.ALLOW_CHILDREN_EXTEND);
			sg.setCapability(SharedGroup.ALLOW_CHILDREN_WRITE);
			sg.setCapability(SharedGroup.ALLOW_LINK_READ);
			sg.setCapability(SharedGroup.ALLOW_BOUNDS_READ);
			sg.setCapability(SharedGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			sg.addChild(bg);

			// Registered under the resolved URL, so later instances with the same URL take the
			// lookup path.
			if (url != null)
				implicitGeometries.bind(url, sg);

		} else {
			sg = implicitGeometries.lookup(url);
		}

		if (sg != null) {

			// Each instance gets its own Link and TransformGroup, so one loaded model can appear
			// many times at different placements.
			Link link = new Link();
			link.setCapability(Link.ALLOW_SHARED_GROUP_READ);
			link.setCapability(Link.ALLOW_SHARED_GROUP_WRITE);
			link.setCapability(Link.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			link.setCapability(Link.ALLOW_BOUNDS_READ);
			link.setCapability(Link.ALLOW_COLLIDABLE_READ);
			link.setCapability(Link.ALLOW_PICKABLE_READ);
			link.setBoundsAutoCompute(true);

			link.setSharedGroup(sg);

			transformGroup = new TransformGroup(transform);
			transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			transformGroup.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
			transformGroup.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);

			transformGroup.addChild(link);// to use in j3dtree
		} else {
			// With no group found, transformGroup stays null: isVisible reports false and a later
			// visualize call tries again.
			JOptionPane.showMessageDialog(getDocument().getOwner(), url,
					"No implicit geometry", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Walks a group recursively, sets capabilities and automatic bounds on nodes that are not
	 * live, and removes node types that Java 3D forbids below a SharedGroup. Links are followed
	 * into their own SharedGroup.
	 */
	private void cleanToEnableGroupSharing(final Group toClean) {
		if (toClean == null)
			return;

		// Capabilities can only be set before a node is live, so live groups are walked without
		// being changed.
		if (toClean.isLive() == false) {
			toClean.setCapability(Group.ALLOW_CHILDREN_READ);
			toClean.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			toClean.setCapability(Group.ALLOW_CHILDREN_WRITE);
			toClean.setCapability(Group.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			toClean.setCapability(Group.ALLOW_BOUNDS_READ);

			if (toClean instanceof BranchGroup) {
				toClean.setCapability(BranchGroup.ALLOW_DETACH);
			}

			if (toClean instanceof SharedGroup) {
				toClean.setCapability(SharedGroup.ALLOW_LINK_READ);
			}

			toClean.setBoundsAutoCompute(true);
		}
		// getChildren
		Enumeration<Node> children = toClean.getAllChildren();

		Node child;
		LinkedList<Node> detach = new LinkedList<Node>();
		boolean forbidden = false;

		// node types that must not appear below a shared group are removed
		while (children.hasMoreElements()) {
			forbidden = false;
			child = children.nextElement();
			if (child instanceof AlternateAppearance)
				forbidden = true;
			if (child instanceof Background)
				forbidden = true;
			if (child instanceof Behavior)
				forbidden = true;
			if (child instanceof BoundingLeaf)
				forbidden = true;
			if (child instanceof Clip)
				forbidden = true;
			if (child instanceof Fog)
				forbidden = true;
			if (child instanceof ModelClip)
				forbidden = true;
			if (child instanceof Soundscape)
				forbidden = true;
			if (child instanceof ViewPlatform)
				forbidden = true;

			if (forbidden) {
				detach.add(child);
			} else {
				if (child instanceof Group) {
					cleanToEnableGroupSharing((Group) child);
				} else {
					if (child instanceof Link) {
						cleanToEnableGroupSharing(((Link) child)
								.getSharedGroup());
						child.setCapability(Node.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
						child.setCapability(Node.ALLOW_BOUNDS_READ);
						child.setBoundsAutoCompute(true);
					} else {
						child.setCapability(Node.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
						child.setCapability(Node.ALLOW_BOUNDS_READ);
						child.setBoundsAutoCompute(true);
					}
				}
			}
		}

		// Removal waits until the enumeration has finished, so the child list is not changed while
		// it is being walked.
		for (Node n : detach) {
			toClean.removeChild(n);
		}
	}

	/**
	 * Does nothing; the library model keeps the point order it was loaded with.
	 */
	public void reversePointOrder() {
	}

	@Override
	public String toString() {
		return "ImplicitGeometry";
	}

	/**
	 * Needs a built transformGroup whose bounds are a BoundingSphere. It returns {minX, minY,
	 * minZ, maxX, maxY, maxZ} of the box around that sphere; for example, centre (0,0,0) with
	 * radius 2 gives {-2,-2,-2,2,2,2}.
	 */
	public float[] getBCube() {

		BoundingSphere sphere = (BoundingSphere) transformGroup.getBounds();
		BoundingBox box = new BoundingBox(sphere);
		Point3d[] res = new Point3d[2];
		res[0] = new Point3d();
		res[1] = new Point3d();
		box.getLower(res[0]);
		box.getUpper(res[1]);
		float[] cube = { (float) res[0].x, (float) res[0].y, (float) res[0].z,
				(float) res[1].x, (float) res[1].y, (float) res[1].z };
		return cube;
	}

	@Override
	public Node getJ3DNode() throws Exception {
		return transformGroup;
	}

	/**
	 * True only once createJ3DObject has linked a shared group.
	 */
	public boolean isVisible() {
		if (transformGroup != null)
			return true;
		return false;
	}

	@Override
	public void setJ3DNode(Node replaceBy) throws Exception {
		// The node visualize returned is this geometry's own group and is kept as it is.
		if (replaceBy != transformGroup) {

			if (replaceBy == null)
				return;

			// A replacement that is not a SharedGroup is cleaned and wrapped in a new one. Only a
			// BranchGroup is actually added as a child; any other node type leaves the new
			// SharedGroup empty.
			if (replaceBy instanceof SharedGroup == false) {
				SharedGroup sg = new SharedGroup();
				sg.setCapability(SharedGroup.ALLOW_CHILDREN_READ);
				sg.setCapability(SharedGroup.ALLOW_CHILDREN_EXTEND);
				sg.setCapability(SharedGroup.ALLOW_CHILDREN_WRITE);
				sg.setCapability(SharedGroup.ALLOW_LINK_READ);
				sg.setCapability(SharedGroup.ALLOW_BOUNDS_READ);
				sg.setCapability(SharedGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);

				if (replaceBy instanceof Group) {
					cleanToEnableGroupSharing((Group) replaceBy);
				}

				if (replaceBy instanceof BranchGroup) {
					((BranchGroup) replaceBy).detach();
					sg.addChild(replaceBy);
				}

				replaceBy = sg;
			}

			// Nothing is relinked before createJ3DObject has built the group.
			if (transformGroup == null)
				return;

			transformGroup.removeAllChildren();// removes old one

			// The stored transform is set again, so the new content keeps this geometry's
			// placement.
			transformGroup.setTransform(transform);

			Link link = new Link();
			link.setCapability(Link.ALLOW_SHARED_GROUP_READ);
			link.setCapability(Link.ALLOW_SHARED_GROUP_WRITE);
			link.setCapability(Link.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			link.setCapability(Link.ALLOW_BOUNDS_READ);
			link.setCapability(Link.ALLOW_COLLIDABLE_READ);
			link.setCapability(Link.ALLOW_PICKABLE_READ);
			link.setBoundsAutoCompute(true);

			link.setSharedGroup((SharedGroup) replaceBy);

			transformGroup.addChild(link);// to use in j3dtree
		}
	}

	@Override
	public Node visualize(GmlScene3d scene) throws Exception {
		this.scene = scene;
		if (transformGroup == null) {
			this.createJ3DObject();
		}
		return getJ3DNode();
	}

	/**
	 * Returns the scene from the last visualize call, or null before the first one.
	 */
	public GmlScene3d getScene() {
		return scene;
	}

	/**
	 * Does nothing, the same as reversePointOrder.
	 */
	public void reverseShapesPointOrder() {
	}
}
