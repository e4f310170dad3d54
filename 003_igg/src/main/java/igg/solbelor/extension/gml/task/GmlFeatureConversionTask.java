/*
 * Converts one GML feature into a Java 3D scene graph and files its geometry by level of detail.
 * convert runs analyseFeature, which reads each direct geometry property of the feature and hands
 * nested geometry to handleVisualizable, analyseGAG and merge. These three methods recurse into
 * one another and share two accumulator lists: one of polygon rings, and one of the Visualizable
 * objects those rings came from. Whoever owns the lists turns the collected polygons into a
 * GmlShape3d and points every contributing Visualizable at it through setJ3DNode. Geometries that
 * isReferencedGeometry flags get their own shape instead of being merged. Tasks compare, hash and
 * test equal by their source feature.
 */
package igg.solbelor.extension.gml.task;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;
import solbelor.portrayal.j3d.Portrayal;

import igg.solbelor.geometry.conversion.ConversionTask;
import igg.solbelor.registry.Registry;
import igg.ogc.gml.ImplicitGeometry;
import igg.ogc.gml.citygml.lod.LevelOfDetailControl;
import igg.ogc.gml.citygml.lod.LoDGroup;

import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.vecmath.Point3f;

import ogc.gml.Gml;
import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.GmlSurface;
import ogc.gml.Visualizable;

/**
 * The type parameters are met only through unchecked casts: the result is a Group, the source is
 * the GmlFeature, and the key is the target scene.
 */
public class GmlFeatureConversionTask<SOURCE,KEY,RESULT> implements ConversionTask<SOURCE,KEY,RESULT>, Comparable<ConversionTask<SOURCE,KEY,RESULT>>{
	
	/**
	 * GML ids checked by isReferencedGeometry; a geometry whose id is in this set keeps a shape of
	 * its own instead of being merged.
	 */
	private TreeSet<String> links;
	private GmlScene3d toShowIn;
	private GmlFeature source;
	/**
	 * Passed unchanged to the level-of-detail control when the finished LoD group is integrated.
	 */
	private Integer geometryOwnerId;
	private LevelOfDetailControl lodm;
	/**
	 * Default Portrayal for any shape whose geometry has no portrayal of its own; it can be
	 * replaced through setAppearance.
	 */
	private Portrayal appearance;
	private URI key;
	/**
	 * Ready flag; isReadyForConversion stays false until it is true.
	 */
	private boolean complete;
	/**
	 * Shared groups handed to every ImplicitGeometry wrapper that this task creates.
	 */
	private Registry<String, SharedGroup> implicitGeometries;
	
	public GmlFeatureConversionTask(URI key, GmlFeature source,
			Integer geometryOwnerId, LevelOfDetailControl lodm,GmlScene3d toShowIn,TreeSet<String> links,Registry<String, SharedGroup> implicitGeometries) {
		// Tasks built with this constructor start not ready, so setReadyForConversion(true) must
		// be called before they count as ready.
		this(key, source, geometryOwnerId, lodm,toShowIn,links,implicitGeometries,false);
	}
	
	public GmlFeatureConversionTask(URI key, GmlFeature source,
			Integer geometryOwnerId, LevelOfDetailControl lodm,GmlScene3d toShowIn,TreeSet<String> links,Registry<String, SharedGroup> implicitGeometries, boolean complete) {
		super();
		this.key = key;
		this.source = source;
		this.geometryOwnerId = geometryOwnerId;
		this.lodm = lodm;
		this.toShowIn = toShowIn;
		this.complete = complete;
		this.links = links;
		this.implicitGeometries = implicitGeometries;
		appearance = new Portrayal();
	}

	@SuppressWarnings("unchecked")
	@Override
	public RESULT convert() {
		// Any exception is shown through the scene's owner and printed, and the task then yields
		// null rather than throwing.
		try{
		// RESULT must accept a Group; null also comes back when the level-of-detail control
		// integrates the group itself.
		RESULT result = (RESULT)analyseFeature(source);
		System.out.println("Feature conversion done " + source);
		return result;
		}catch(Exception e){
			toShowIn.getWorld().getOwner().showErrorMessage(e);
			e.printStackTrace();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private Group analyseFeature(GmlFeature parent) throws Exception {
		Iterator<?> children = parent.getChildren();
		// One LoD group gathers the nodes of every geometry property of the feature, keyed by
		// level.
		LoDGroup lodGroup = new LoDGroup(parent);
		Object child;
		while(children.hasNext()){
			child = children.next();
			// the lod level is taken from the name of a direct descendant GmlProperty (containing lod0 .. lod4)
			int lod = -1;
			if(child instanceof GmlProperty && !((GmlProperty)child).isLink()){
				String name = ((GmlProperty)child).getLocalName();
				
				// The checks run from lod0 to lod4 and later matches override earlier ones, so a
				// name containing both lod1 and lod3 gets level 3.
				if(name.contains("lod0"))
					lod = 0;
				if(name.contains("lod1"))
					lod = 1;
				if(name.contains("lod2"))
					lod = 2;
				if(name.contains("lod3"))
					lod = 3;
				if(name.contains("lod4"))
					lod = 4;
				// Only the first child of the property is converted, and properties with no
				// children are skipped entirely.
				if(((GmlProperty)child).countChildren() < 1)
					continue;
				child = ((GmlProperty)child).getChildren().next();
			}
			
			// Children that are not geometries add nothing to the LoD group.
			if(child instanceof GmlAbstractGeometry){
				//test of implicit geometry
				if(ImplicitGeometry.isImplicitGeometry((GmlAbstractGeometry)child))
					child = new ImplicitGeometry((GmlAbstractGeometry)child,implicitGeometries);
				ArrayList<ArrayList<Point3f[]>> foundGeometry = null;
				if(child instanceof Visualizable){
					Node node = null;
					LinkedList<Visualizable> visualizables = new LinkedList<Visualizable>();
					foundGeometry = new ArrayList<ArrayList<Point3f[]>>();
					// A surface with ready polygon data only fills foundGeometry and
					// visualizables; any other geometry comes back as a node or null.
					node = handleVisualizable((Visualizable)child,foundGeometry,visualizables);
					if(foundGeometry == null || foundGeometry.isEmpty());
					else{
						// The collected polygons become a single shape whose user data is the
						// child itself, and every contributing surface is then pointed at that
						// shape.
						GmlShape3d gs3d = new GmlShape3d(toShowIn,(Visualizable)child);
						gs3d.setPolygonGeometry(foundGeometry);
						Portrayal p;
						if((p = ((GmlGeometry)child).getPortrayal()) != null){
							gs3d.setAppearance(p);
						}else
							gs3d.setAppearance(appearance);
						((Visualizable)child).setJ3DNode(gs3d);
						if(!visualizables.isEmpty()){
							for (Visualizable visualizable : visualizables) {
								visualizable.setJ3DNode(gs3d);
							}
						}
						visualizables.clear();
						lodGroup.addLodJ3DNode(lod, gs3d);
					}
					// A node from visualize or merge is added beside the polygon shape, under the
					// same level.
					if(node != null){
						lodGroup.addLodJ3DNode(lod, node);
					}
				}else{
					foundGeometry = new ArrayList<ArrayList<Point3f[]>>();
					LinkedList<Visualizable> visualizables = new LinkedList<Visualizable>();
					// analyseGAG merges unreferenced descendant polygons into foundGeometry and
					// returns a group of separately built shapes, or null.
					Node n = analyseGAG((GmlAbstractGeometry)child,foundGeometry,visualizables);
					if(!foundGeometry.isEmpty()){
						System.out.println("GmlFeatureConversionTask<SOURCE, KEY, RESULT> :: geometry found");
						Visualizable userData = null;
						if(!visualizables.isEmpty()){
							userData = visualizables.getFirst();
						}
						// With no contributing Visualizable, the shape gets null user data.
						GmlShape3d gs3d = new GmlShape3d(toShowIn,userData);
						gs3d.setPolygonGeometry(foundGeometry);
						Portrayal p;
						if((p = ((GmlGeometry)child).getPortrayal()) != null){
							gs3d.setAppearance(p);
						}else
							gs3d.setAppearance(appearance);
						if(!visualizables.isEmpty()){
							for (Visualizable visualizable : visualizables) {
								visualizable.setJ3DNode(gs3d);
							}
						}
						
						// The polygon shape joins n in one of three ways: alone when n is null, as
						// an extra child when n is a group, or beside n under a new branch group
						// when n is a single shape.
						if(n == null)
							lodGroup.addLodJ3DNode(lod, gs3d);
						else if(n != null && n instanceof Group){
							((Group)n).addChild(gs3d);
							lodGroup.addLodJ3DNode(lod, n);
						}else if(n != null && n instanceof Shape3D){
							// These capabilities let the group be detached, and let its children
							// and bounds be read or changed after it is live.
							Group g = new BranchGroup();
							g.setCapability(BranchGroup.ALLOW_DETACH);
							g.setCapability(Group.ALLOW_CHILDREN_EXTEND);
							g.setCapability(Group.ALLOW_CHILDREN_READ);
							g.setCapability(Group.ALLOW_CHILDREN_WRITE);
							g.setCapability(Node.ALLOW_PARENT_READ);
							g.setCapability(Node.ALLOW_BOUNDS_READ);
							g.setCapability(Node.ALLOW_BOUNDS_WRITE);
							g.setCapability(Node.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
							if(!visualizables.isEmpty()){
								// The user data joins the new visualizables with any list already
								// on n, and each new visualizable is repointed at the wrapper
								// group, replacing the shape set just above.
								List v = new LinkedList<Visualizable>();
								v.addAll(visualizables);
								if(n.getUserData() != null && n.getUserData() instanceof List)
									v.addAll((List)n.getUserData());
								g.setUserData(v);
								for (Visualizable vi : visualizables) {
									vi.setJ3DNode(g);
								}
							}
							g.addChild(n);
							g.addChild(gs3d);
							lodGroup.addLodJ3DNode(lod, g);
						}
						foundGeometry.clear();
						visualizables.clear();
					}else if(n != null){
						System.out.println("GmlFeatureConversionTask<SOURCE, KEY, RESULT> :: geometry found (old mode!)");
						//update the userData
						if(n.getUserData() != null && n.getUserData() instanceof List)
							for(Object o: (List<?>)n.getUserData())
								((Visualizable)o).setJ3DNode(n);
						else if(n.getUserData() != null && n.getUserData() instanceof Visualizable)
							((Visualizable)n.getUserData()).setJ3DNode(n);
						lodGroup.addLodJ3DNode(lod, n);
					}
					
				}
			}
		}
		// When the level-of-detail control takes the group over, the task returns null instead of
		// the root.
		if(lodm.integrate(parent,lodGroup,geometryOwnerId))
			return null;
		return lodGroup.getRoot();
	}
	
	/** 
	 * Sets the appearance to all shapes contained in the node including deep structures. 
	 * @param appearance
	 * @param node
	 */
	private void setDeepAppearance(Appearance appearance, Node node) {
		// Nodes that are neither shapes nor groups are left unchanged.
		if(node instanceof Shape3D){
			((Shape3D)node).setAppearance(appearance);
		}else if(node instanceof Group){
			@SuppressWarnings("unchecked")
			Enumeration<Node> childs = ((Group)node).getAllChildren();
			while(childs.hasMoreElements())
				setDeepAppearance(appearance, childs.nextElement());
			return;
		}
	}

	/**
	 * Collects the polygons of a surface child into geometry; otherwise visualizes the child
	 * or merges its children.
	 * @param child
	 * @param geometry
	 * @param visualizables
	 * @throws Exception
	 */
	private Node handleVisualizable(Visualizable child, ArrayList<ArrayList<Point3f[]>> geometry, LinkedList<Visualizable> visualizables) throws Exception{
		// A surface with available polygon data returns null and leaves shape building to the
		// caller, which owns geometry and visualizables.
		if(child instanceof GmlSurface){
			ArrayList<ArrayList<Point3f[]>> g = ((GmlSurface)child).getGeometry();
			if(g != null){
				geometry.addAll(g);
				visualizables.add(child);
				return null;
			}
		}
		Node node = child.visualize(toShowIn);
		// The node from visualize becomes the child's node; when visualize yields nothing, merge
		// builds one from the child's own children.
		if(node != null){
			child.setJ3DNode(node);
			// A single shape is cast to GmlShape3d, while a group gets the appearance on every
			// shape nested inside it.
			if(node instanceof Shape3D){
				Portrayal p;
				if((p = ((GmlGeometry)child).getPortrayal()) != null)
					((GmlShape3d)node).setAppearance(p);
				else
					((GmlShape3d)node).setAppearance(appearance);
			}else{
				Portrayal p;
				if((p = ((GmlAbstractGeometry)child).getPortrayal()) != null)
					setDeepAppearance(p,node);
				else
					setDeepAppearance(appearance,node);
			}
		}else
			node = merge(child,geometry,visualizables);
		return node;
	}
	
	/**
	 * Walks the children of a geometry and returns a flattened branch group of the separately
	 * built shapes, or null when none were built.
	 */
	private Node analyseGAG(GmlAbstractGeometry parent,ArrayList<ArrayList<Point3f[]>> polygons,LinkedList<Visualizable> visualizables) throws Exception {
		Node root = null;
		Iterator<?> children = parent.getChildren();
		Object child;
		LinkedList<Node> created = new LinkedList<Node>();
		// Referenced children fill these local lists, so each gets its own shape right after it is
		// visited; all other children feed the caller's lists.
		ArrayList<ArrayList<Point3f[]>> localPolygons = new ArrayList<ArrayList<Point3f[]>>(); 
		LinkedList<Visualizable> vlist = new LinkedList<Visualizable>();
		while(children.hasNext()){
			child = children.next();
			if(child instanceof GmlProperty && !((GmlProperty)child).isLink()){
				// Properties without children are skipped, as in analyseFeature.
				if(((GmlProperty)child).countChildren() < 1)
					continue;
				child = ((GmlProperty)child).getChildren().next();
			}
			//test of implicit geometry
			if(child instanceof GmlAbstractGeometry && ImplicitGeometry.isImplicitGeometry((GmlAbstractGeometry)child)){
				child = new ImplicitGeometry((GmlAbstractGeometry)child,implicitGeometries);
			}
			ArrayList<ArrayList<Point3f[]>> switchPolygons;
			LinkedList<Visualizable> switchVList;
			if(child instanceof Gml && isReferencedGeometry((Gml)child)){
				switchPolygons = localPolygons;
				switchVList = vlist;
			}else{
				switchPolygons = polygons;
				switchVList = visualizables;
			}
			Node j3d = null;
			// Points are never visualized here, and abstract geometries that are not visualizable
			// are searched recursively.
			if(child instanceof Visualizable && child instanceof GmlGeometry)
				j3d = handleVisualizable((Visualizable)child, switchPolygons, switchVList);
			else if(child instanceof GmlAbstractGeometry && !(child instanceof GmlPoint))
				j3d = analyseGAG((GmlAbstractGeometry)child, switchPolygons, switchVList);
			if(j3d != null)
				created.add(j3d);
			// localPolygons is emptied after each child, so one shape never mixes the polygons of
			// two referenced children.
			if(!localPolygons.isEmpty()){
				GmlShape3d shape = new GmlShape3d(toShowIn, (Visualizable)child);
				shape.setPolygonGeometry(localPolygons);
				Portrayal p;
				if((p=((GmlGeometry)child).getPortrayal()) != null)
					shape.setAppearance(p);
				else
					shape.setAppearance(appearance);
				created.add(shape);
				if(child instanceof Visualizable)
					((Visualizable)child).setJ3DNode(shape);
				for(Visualizable v:vlist)
					v.setJ3DNode(shape);
				if(!vlist.isEmpty())
					vlist.clear();
				localPolygons.clear();
			}
		}
		if(created.isEmpty())
			return null;
		
		// vlist is reused here to gather the user data of the groups being flattened.
		vlist.clear();
		BranchGroup group = new BranchGroup();
		group.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		// Created nodes that are neither shapes nor groups are not added.
		for(Node n:created){
			if(n instanceof Shape3D){
				group.addChild(n);
			}else if(n instanceof Group){
				// Each child is removed before it is re-added because Java 3D allows a node only
				// one parent; the emptied group is then dropped.
				while(((Group)n).numChildren() > 0){
					Node nn = ((Group)n).getChild(0);
					((Group)n).removeChild(nn);
					group.addChild(nn);
				}
				if(n.getUserData() != null){
					if(n.getUserData() instanceof Visualizable)
						vlist.add((Visualizable)n.getUserData());
					if(n.getUserData() instanceof List){
						vlist.addAll((List)n.getUserData());
					}
				}
			}
		}
		// The user data is the collected visualizables or, when the flattened groups held none,
		// the geometry itself.
		if(group.numChildren() > 0){
			if(!vlist.isEmpty()){
				group.setUserData(vlist);
			}
			else
				group.setUserData(parent);
			root = group;
		}
		return root;
	}

	/**
	 * Builds a node for a Visualizable that produced none itself, by combining what its children
	 * yield.
	 */
	private Node merge(Visualizable parent, ArrayList<ArrayList<Point3f[]>> polygons,LinkedList<Visualizable> visualizables) throws Exception {
		LinkedList<Node> childNodes = new LinkedList<Node>();
		GmlShape3d gs3d = null;
		// merged means a referenced child's shape geometry went into gs3d; polyMerged means a
		// child surface's polygons went into the caller's list.
		boolean merged = false;
		boolean polyMerged = false;
		ArrayList<ArrayList<Point3f[]>> localPolygons = new ArrayList<ArrayList<Point3f[]>>();
		LinkedList<Visualizable> localvlist = new LinkedList<Visualizable>();
		if(parent.hasChildren()){
			Object o = null, child;
			Iterator<?> children = parent.getChildren();
			while(children.hasNext()){
				child = children.next();
				if(child instanceof GmlProperty && !((GmlProperty)child).isLink()){
					// Properties without children are skipped, as in analyseFeature.
					if(((GmlProperty)child).countChildren() < 1)
						continue;
					child = ((GmlProperty)child).getChildren().next();
				}
				//test of implicit geometry
				if(child instanceof GmlAbstractGeometry && ImplicitGeometry.isImplicitGeometry((GmlAbstractGeometry)child)){
					child = new ImplicitGeometry((GmlAbstractGeometry)child,implicitGeometries);
				}
				boolean referencedChild = false;
				ArrayList<ArrayList<Point3f[]>> switchPolygon;
				LinkedList<Visualizable> switchVList;
				// referencedChild also picks the merge path further down: referenced shapes are
				// copied into gs3d, and all others are kept as separate nodes.
				if(child instanceof Gml && (referencedChild = isReferencedGeometry((Gml)child))){
						switchPolygon = localPolygons;
						switchVList = localvlist;
				}else{
					switchPolygon = polygons;
					switchVList = visualizables;
				}
				if(child instanceof Visualizable){
					ArrayList<ArrayList<Point3f[]>> childGeometry = null;
					if(child instanceof GmlSurface){
						childGeometry = ((GmlSurface)child).getGeometry();
					}
					Node created;
					// The order of attempts is an existing node, then visualize, then a recursive
					// merge; surfaces with polygon data skip all three.
					if(childGeometry == null && ((created = ((Visualizable)child).getJ3DNode()) != null
							|| (created = ((Visualizable)child).visualize(toShowIn)) != null
							|| (created = merge((Visualizable)child,switchPolygon,switchVList)) != null)){
						// Only shapes whose user data is a GmlGeometry are merged or restyled;
						// anything else is kept as a child node.
						if(created instanceof GmlShape3d && ((o = created.getUserData()) != null) && (o instanceof GmlGeometry )){
							// Geometry merging; note that shape are created individually for that
							if(referencedChild){
								// gs3d is created once per call, styled by the parent's portrayal,
								// and receives the Geometry components of every referenced child
								// shape.
								if(gs3d == null){
									gs3d = new GmlShape3d(toShowIn, parent);
									Portrayal pa;
									if((pa = ((GmlGeometry)parent).getPortrayal()) != null)
										gs3d.setAppearance(pa);
									else
										gs3d.setAppearance(appearance);
								}
								for(Enumeration<Geometry> geometries = ((Shape3D)created).getAllGeometries();geometries.hasMoreElements();)
									gs3d.addGeometry(geometries.nextElement());
								if(created instanceof GmlShape3d)
									((Visualizable)child).setJ3DNode(gs3d);
								merged = true;
							}else
								childNodes.add(created);
							// The created shape is restyled from its user-data geometry's
							// portrayal, even when its geometry was also copied into gs3d.
							Portrayal p;
							if((p=((GmlGeometry)o).getPortrayal()) != null)
									((GmlShape3d)created).setAppearance(p);
							else
								((GmlShape3d)created).setAppearance(appearance);
						}else
							childNodes.add(created);
					}
					else if(childGeometry != null){
						// A referenced surface's polygons land in localPolygons and become a shape
						// below; all others are left for the caller to build.
						switchVList.add((Visualizable)child);
						switchPolygon.addAll(childGeometry);
						if(switchPolygon == polygons)
							polyMerged = true;
					}
					//register gml objects without id so they can be referenced or linked
					if(child instanceof Gml && ((Gml)child).getGmlID() == null)
						((Gml)child).getDocument().registerElement((Gml)child);
			 	}
				if(!localPolygons.isEmpty()){
					GmlShape3d localShape = new GmlShape3d(toShowIn, (Visualizable)child);
					localShape.setPolygonGeometry(localPolygons);
					Portrayal p;
					if((p = ((GmlGeometry)child).getPortrayal()) != null)
						localShape.setAppearance(p);
					else
						localShape.setAppearance(appearance);
					if(child instanceof Visualizable)
						((Visualizable)child).setJ3DNode(localShape);
					localPolygons.clear();
					if(!localvlist.isEmpty()){
						for(Visualizable v:localvlist)
							v.setJ3DNode(localShape);
					}
					localvlist.clear();
					childNodes.add(localShape);
				}
								
			}
		}
		// The parent joins the caller's contributors because polygons of its children went into
		// the caller's list.
		if(polyMerged)
			visualizables.add(parent);
		// Return cases: when nothing was built, the XML position is logged and null is returned;
		// when only caller polygons were built, null; when only merged geometry was built, gs3d;
		// otherwise a group holding gs3d and the unparented child nodes.
		if(childNodes.isEmpty() && !merged && !polyMerged){
			System.err.println("no child shape :L: " + ((Gml)parent).getXMLLine() + " :C: " + ((Gml)parent).getXMLColumn() + " -> " + ((Gml)parent).getLocalName());
			return null;
		}else if(childNodes.isEmpty() && !merged && polyMerged)
			return null;
		else if(childNodes.isEmpty() && !polyMerged){
			if(gs3d != null)
				parent.setJ3DNode(gs3d);
			return gs3d;
		}else{
			BranchGroup group = new BranchGroup();
			group.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			group.setUserData(parent);
			if(merged && gs3d != null)
				group.addChild(gs3d);
			for (Node n:childNodes) {
				// Nodes that already have a parent are skipped, since Java 3D allows only one
				// parent per node.
				if(n.getParent() == null)
					group.addChild(n);
			}
			if(group.numChildren() < 1)
				return null;
			parent.setJ3DNode(group);
			return group;
		}
	}
	
	/**
	 * Tests whether this geometry is linked, referenced by an href, referenced by
	 * the appearance catalogue or has its own portrayal.
	 * @param gml
	 * @return
	 * @throws Exception
	 */
	private boolean isReferencedGeometry(Gml gml) throws Exception{
		// A geometry counts as referenced when the appearance catalogue has surface data for its
		// key URI, its id is in links, it is linked, or it has a portrayal of its own; for
		// example, a geometry without an id but with a portrayal is referenced.
		boolean r = toShowIn.getAppCatalogue().getReferingSurfaceDatas(gml.getKeyURI()) != null;
		boolean l = (gml.getGmlID() != null)?links.contains(gml.getGmlID()):false;
		boolean linked = gml.isLinked();
		r |= gml.getPortrayal() != null;
		if(r || l || linked);
		else
			return false;
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SOURCE getConversionSource() {
		return (SOURCE)source;
	}

	@SuppressWarnings("unchecked")
	@Override
	public KEY getSourceKey() {
		// The key handed out is the target scene, not the URI field.
		return (KEY)toShowIn;
	}

	@Override
	public boolean isReadyForConversion() {
		// Readiness needs a source, a key and the ready flag all at once.
		if(source == null || key == null || !complete)
			return false;
		return true;
	}

	@Override
	public void setReadyForConversion(boolean ready) {
		this.complete = ready;
	}

	/**
	 * The Portrayal is returned as its Appearance supertype.
	 */
	public Appearance getAppearance() {
		return appearance;
	}

	public void setAppearance(Portrayal appearance) {
		this.appearance = appearance;
	}

	@Override
	public boolean equals(Object other){
		// Equality follows compareTo, so two tasks whose sources share a hash code are equal.
		if(compareTo((ConversionTask<SOURCE, KEY, RESULT>) other) == 0)
			return true;
		return false;
	}
	
	@Override
	public int compareTo(ConversionTask<SOURCE, KEY, RESULT> o) {
		// The ordering is the difference of the source hash codes, so two tasks for the same
		// source compare as 0.
		return source.hashCode() - o.getConversionSource().hashCode();
	}
	
	@Override
	public int hashCode() {
		return source.hashCode();
	}
}
