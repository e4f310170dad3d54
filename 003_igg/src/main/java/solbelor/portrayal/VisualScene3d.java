package solbelor.portrayal;

import javax.media.j3d.BranchGroup;

/**
 * One scene of a VisualWorld: a branch that can be attached to and detached from the live world.
 * The world keeps each scene under its name (setName), for documents their base URI.
 */
public class VisualScene3d extends BranchGroup {
	private VisualWorld world;

	public VisualScene3d(VisualWorld world) {
		this.world = world;
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		// the LoD control and the light fitting read the bounds while the scene is live
		setCapability(BranchGroup.ALLOW_BOUNDS_READ);
	}

	public VisualWorld getWorld() {
		return world;
	}
}
