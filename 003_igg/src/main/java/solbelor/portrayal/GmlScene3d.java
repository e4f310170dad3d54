package solbelor.portrayal;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;

import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.NodeElement;
import ogc.gml.citygml.AppearanceCatalogue;

/**
 * The scene of one GML document. The world keeps it under the document's base URI, and the
 * groups converted from the document's features are attached to it.
 */
public class GmlScene3d extends VisualScene3d {
	private Document gml;
	private AppearanceCatalogue appCatalogue;
	/** the groups attached, also while detached by showOnly */
	private LinkedList<BranchGroup> groups = new LinkedList<BranchGroup>();

	public GmlScene3d(VisualWorld world) {
		super(world);
		this.appCatalogue = new AppearanceCatalogue(this);
	}

	/**
	 * Sets the document shown by this scene and names the scene after the document's base URI.
	 */
	public void setGml2(Document gml) {
		this.gml = gml;
		setName(gml.getBaseURI().toASCIIString());
	}

	public Document getGml() {
		return gml;
	}

	/**
	 * Adds the group to the scene, which may be live already; a group that is not a branch group
	 * gets one around it, as only branch groups can be added to a live scene. The conversion merges
	 * further level-of-detail groups into it meanwhile, so it goes live under the lock of the
	 * world's level-of-detail control.
	 */
	public void attachGroup(Group group) {
		if (!(group instanceof BranchGroup)) {
			BranchGroup branch = new BranchGroup();
			branch.setCapability(BranchGroup.ALLOW_DETACH);
			branch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			branch.addChild(group);
			group = branch;
		}
		groups.add((BranchGroup) group);
		synchronized (getWorld().getLodControl()) {
			addChild(group);
		}
	}

	/**
	 * Keeps attached the groups that show one of the features or an object within one; the others
	 * are detached until a later selection holds their features. Groups whose nodes name no object
	 * of the document stay as they are.
	 */
	public void showOnly(Collection<GmlFeature> features) {
		for (BranchGroup group : groups) {
			Boolean show = shows(group, features);
			boolean shown = indexOfChild(group) >= 0;
			if (Boolean.TRUE.equals(show) && !shown)
				addChild(group);
			else if (Boolean.FALSE.equals(show) && shown)
				group.detach();
		}
	}

	/**
	 * @return whether an object of the document that the node or a node below it has as user data
	 *         (alone or in a list) lies within one of the features; null if they name none
	 */
	private static Boolean shows(Node node, Collection<GmlFeature> features) {
		Boolean shows = null;
		Object data = node.getUserData();
		for (Object object : data instanceof List ? (List<?>) data : Collections.singletonList(data))
			for (Object element = object; element instanceof NodeElement; element = ((NodeElement) element).getParentElement()) {
				if (features.contains(element))
					return true;
				shows = false;
			}
		if (node instanceof Group)
			for (Enumeration<?> children = ((Group) node).getAllChildren(); children.hasMoreElements();) {
				Boolean child = shows((Node) children.nextElement(), features);
				if (Boolean.TRUE.equals(child))
					return true;
				if (child != null)
					shows = false;
			}
		return shows;
	}

	public AppearanceCatalogue getAppCatalogue() {
		return appCatalogue;
	}
}
