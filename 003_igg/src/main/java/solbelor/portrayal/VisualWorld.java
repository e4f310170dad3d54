package solbelor.portrayal;

import solbelor.SolbelorViewer;

import igg.ogc.gml.citygml.lod.LevelOfDetailControl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * The content of one viewer: its scenes, keyed by name, the lights that shine on them, the
 * portrayal catalogue and the level of detail control. Coordinates are those of the documents,
 * shifted by the viewer's origin, with z pointing up.
 */
public class VisualWorld {
	private SolbelorViewer owner;
	private BranchGroup root;
	private LinkedHashMap<String, VisualScene3d> scenes;
	private Light[] lights;
	private PortrayalCatalogue portrayalCatalogue;
	private LevelOfDetailControl lodControl;

	public VisualWorld(SolbelorViewer owner) {
		this.owner = owner;
		this.scenes = new LinkedHashMap<String, VisualScene3d>();
		this.root = new BranchGroup();
		root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		// ambient light and two suns from above, so that walls facing different ways differ
		lights = new Light[] {
				new AmbientLight(new Color3f(0.4f, 0.4f, 0.4f)),
				new DirectionalLight(new Color3f(0.7f, 0.7f, 0.7f), new Vector3f(-0.5f, 1f, -1.5f)),
				new DirectionalLight(new Color3f(0.3f, 0.3f, 0.3f), new Vector3f(1f, -0.5f, -1f)) };
		for (Light light : lights) {
			light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
			light.setInfluencingBounds(new BoundingSphere(new Point3d(), 100));
			root.addChild(light);
		}
		this.portrayalCatalogue = new PortrayalCatalogue();
		this.lodControl = new LevelOfDetailControl(this);
	}

	/**
	 * @return the group holding lights and scenes, for the viewer to attach
	 */
	public BranchGroup getRoot() {
		return root;
	}

	/**
	 * Adds the scene under its name; a scene already kept under that name is removed first.
	 */
	public synchronized void addScene(VisualScene3d scene) {
		removeScene(scene.getName());
		scenes.put(scene.getName(), scene);
		root.addChild(scene);
	}

	public synchronized VisualScene3d getScene(String name) {
		return scenes.get(name);
	}

	public synchronized void removeScene(String name) {
		VisualScene3d scene = scenes.remove(name);
		if (scene != null)
			scene.detach();
	}

	/**
	 * @return the scenes in the order they were added; a copy, so scenes may come and go meanwhile
	 */
	public synchronized Iterator<VisualScene3d> getScenes() {
		return new LinkedList<VisualScene3d>(scenes.values()).iterator();
	}

	/**
	 * Lets the lights reach everything within the bounds.
	 */
	public void setLightBounds(Bounds bounds) {
		for (Light light : lights)
			light.setInfluencingBounds(bounds);
	}

	/**
	 * Fits the light bounds to the bounds of all scenes that hold anything yet; while none does,
	 * the lights keep their bounds.
	 */
	public void fitLightBounds() {
		BoundingSphere bounds = null;
		for (Iterator<VisualScene3d> it = getScenes(); it.hasNext();) {
			Bounds sceneBounds = it.next().getBounds();
			if (sceneBounds.isEmpty())
				continue;
			if (bounds == null)
				bounds = new BoundingSphere(sceneBounds);
			else
				bounds.combine(sceneBounds);
		}
		if (bounds != null)
			setLightBounds(bounds);
	}

	public SolbelorViewer getOwner() {
		return owner;
	}

	public PortrayalCatalogue getPortrayalCatalogue() {
		return portrayalCatalogue;
	}

	public LevelOfDetailControl getLodControl() {
		return lodControl;
	}
}
