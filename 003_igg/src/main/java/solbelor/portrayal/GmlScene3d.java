package solbelor.portrayal;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;

import ogc.gml.Document;
import ogc.gml.citygml.AppearanceCatalogue;

/**
 * The scene of one GML document. The world keeps it under the document's base URI, and the
 * groups converted from the document's features are attached to it.
 */
public class GmlScene3d extends VisualScene3d {
	private Document gml;
	private AppearanceCatalogue appCatalogue;

	public GmlScene3d(VisualWorld world) {
		super(world);
		this.appCatalogue = new AppearanceCatalogue();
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
	 * gets one around it, as only branch groups can be added to a live scene.
	 */
	public void attachGroup(Group group) {
		if (!(group instanceof BranchGroup)) {
			BranchGroup branch = new BranchGroup();
			branch.setCapability(BranchGroup.ALLOW_DETACH);
			branch.addChild(group);
			group = branch;
		}
		addChild(group);
	}

	public AppearanceCatalogue getAppCatalogue() {
		return appCatalogue;
	}
}
