package solbelor;

import solbelor.gui.background.BackgroundManagement;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;

import igg.solbelor.registry.Registry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import ogc.gml.GmlFeature;

import com.sun.j3d.utils.universe.SimpleUniverse;

/**
 * The 3D view of a Solbelor: a canvas that renders the visual world. The world's coordinates
 * have z pointing up; the viewer turns them so that z points up on the screen. One navigation
 * unit moves the view.
 */
public class SolbelorViewer extends JPanel implements SelectionManagement {

	private static final long serialVersionUID = 1L;

	private Solbelor owner;
	private Canvas3D canvas;
	private SimpleUniverse universe;
	/** turns the world's z axis into the view's y axis */
	private Transform3D zUp;
	private VisualWorld world;
	private BackgroundManagement backgroundManagement;
	private Registry<String, Object> registry;
	private Point3d origin;

	/** the viewer's own copies of the importers */
	private LinkedList<AbstractSceneImporter> importer;
	private NavigationUnitInterface navigationUnit;

	/**
	 * Exporters, operators, picking operators and navigation units work through the Solbelor; a
	 * navigation unit makes itself the viewer's one by setNavigationUnit. Of the importers the
	 * viewer keeps copies of its own (getImporterByClassPath).
	 */
	public SolbelorViewer(Solbelor owner, Collection<AbstractSceneImporter> importer,
			Collection<AbstractSceneExporter> exporter, Collection<AbstractSceneOperator> operator,
			Collection<AbstractPickingOperator> picking, Collection<NavigationUnitInterface> navigationUnits) {
		super(new BorderLayout());
		this.owner = owner;
		this.importer = new LinkedList<AbstractSceneImporter>();
		copyImporters(importer);
		this.registry = new Registry<String, Object>(false);

		canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		add(canvas, BorderLayout.CENTER);
		universe = new SimpleUniverse(canvas);
		View view = universe.getViewer().getView();
		// clip distances are given in world units, see refreshLightBounds
		view.setFrontClipPolicy(View.VIRTUAL_EYE);
		view.setBackClipPolicy(View.VIRTUAL_EYE);

		world = new VisualWorld(this);
		backgroundManagement = new BackgroundManagement(new Color(200, 220, 255));

		zUp = new Transform3D();
		zUp.rotX(-Math.PI / 2);
		TransformGroup turn = new TransformGroup(zUp);
		turn.addChild(world.getRoot());
		BranchGroup top = new BranchGroup();
		top.addChild(turn);
		top.addChild(backgroundManagement.getBackground());
		universe.addBranchGraph(top);
	}

	private void copyImporters(Collection<AbstractSceneImporter> importer) {
		this.importer.clear();
		for (AbstractSceneImporter asi : importer)
			this.importer.add((AbstractSceneImporter) asi.clone());
	}

	/**
	 * @return the viewer's copy of the importer of the given class, or null if there is none
	 */
	public AbstractSceneImporter getImporterByClassPath(String canonicalName) {
		for (AbstractSceneImporter asi : importer)
			if (canonicalName.equals(asi.getClass().getCanonicalName()))
				return asi;
		return null;
	}

	/**
	 * Replaces the viewer's copies of the importers by fresh ones of the plug-in loader's
	 * importers.
	 */
	public void refreshLSImporters() {
		copyImporters(owner.getPluginLoader().getImporter());
	}

	/**
	 * Adds the scene to the world, which keeps it under its name.
	 */
	public void addScene(VisualScene3d scene) {
		world.addScene(scene);
	}

	/**
	 * Has every GML scene show only the groups of the selected features.
	 */
	public void replaceSceneObjectsBy(LinkedList<GmlFeature> selection) {
		HashSet<GmlFeature> features = new HashSet<GmlFeature>(selection);
		for (Iterator<VisualScene3d> scenes = world.getScenes(); scenes.hasNext();) {
			VisualScene3d scene = scenes.next();
			if (scene instanceof GmlScene3d)
				((GmlScene3d) scene).showOnly(features);
		}
	}

	/**
	 * Makes the unit the one navigation of this viewer, in place of the one before.
	 */
	public void setNavigationUnit(NavigationUnitInterface unit) {
		if (unit == navigationUnit)
			return;
		if (navigationUnit != null)
			navigationUnit.detach();
		navigationUnit = unit;
		unit.attach(this);
	}

	/**
	 * Lets the lights reach the sphere and has the navigation unit turn the view to it. The unit
	 * gets the sphere in the coordinates of the view platform, where y points up.
	 */
	public void refreshLightBounds(Point3d center, double radius) {
		// a document of one point has no extent; it is viewed as if it were one unit wide
		radius = Math.max(radius, 1);
		world.setLightBounds(new BoundingSphere(center, radius));

		// the sphere stays in sight and active while the view moves well away from it
		View view = universe.getViewer().getView();
		view.setBackClipDistance(50 * radius);
		view.setFrontClipDistance(50 * radius / 3000);
		universe.getViewingPlatform().getViewPlatform().setActivationRadius((float) (50 * radius));

		if (navigationUnit != null) {
			Point3d target = new Point3d(center);
			zUp.transform(target);
			navigationUnit.focus(target, radius);
		}
	}

	/**
	 * Fits the lights to the world's scenes again.
	 */
	public void refreshLights() {
		world.fitLightBounds();
	}

	/**
	 * Shows the exception in a message dialog on the event thread, from whatever thread it is
	 * reported.
	 */
	public void showErrorMessage(final Exception e) {
		Runnable show = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(owner, e.getMessage(), e.getClass().getSimpleName(),
						JOptionPane.ERROR_MESSAGE, new ImageIcon("icon/error.png"));
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}

	/**
	 * @return the point all documents are shifted by, or null while no document has set it
	 */
	public Point3d getOrigin() {
		return origin;
	}

	public void setOrigin(Point3d origin) {
		this.origin = origin;
	}

	/**
	 * @return the registry shared by the readers of all documents of this viewer
	 */
	public Registry<String, Object> getRegistry() {
		return registry;
	}

	public Solbelor getSolbelor() {
		return owner;
	}

	public VisualWorld getWorld() {
		return world;
	}

	public Canvas3D getCanvas() {
		return canvas;
	}

	/**
	 * @return the universe, whose viewing platform takes the navigation unit's behaviour
	 */
	public SimpleUniverse getUniverse() {
		return universe;
	}

	public BackgroundManagement getBackgroundManagement() {
		return backgroundManagement;
	}
}
