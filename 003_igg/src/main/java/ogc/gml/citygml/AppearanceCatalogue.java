package ogc.gml.citygml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;
import solbelor.portrayal.j3d.Portrayal;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Node;
import javax.media.j3d.TextureAttributes;

import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlProperty;
import ogc.gml.GmlRing;
import ogc.gml.GmlSurface;
import ogc.gml.NodeElement;

import com.sun.j3d.utils.image.TextureLoader;

/**
 * The CityGML appearances of one scene: its themes and the surface data (X3DMaterial,
 * ParameterizedTexture) that target the document's geometries.
 */
public class AppearanceCatalogue {

	private GmlScene3d scene;
	private Document document;
	/** the surface data of each theme, themes in document order */
	private LinkedHashMap<String, List<GmlFeature>> themes = new LinkedHashMap<String, List<GmlFeature>>();
	/** the surface data by the key URI of the geometry they target */
	private HashMap<URI, List<GmlFeature>> targets = new HashMap<URI, List<GmlFeature>>();

	public AppearanceCatalogue(GmlScene3d scene) {
		this.scene = scene;
	}

	/**
	 * Collects the appearance elements of the document.
	 */
	public void processDocument(Document gml) {
		document = gml;
		collect((NodeElement) gml.getRoot());
	}

	/**
	 * Collects the Appearance features below the element; geometries and data hold none.
	 */
	private void collect(NodeElement element) {
		if (element instanceof GmlFeature && "Appearance".equals(element.getLocalName())) {
			String theme = element.getChildValueByLocalName("theme");
			if (!themes.containsKey(theme))
				themes.put(theme, new LinkedList<GmlFeature>());
			for (Iterator<Element> members = element.getChildren(); members.hasNext();) {
				Element member = members.next();
				if (!(member instanceof GmlProperty) || !"surfaceDataMember".equals(((GmlProperty) member).getLocalName()))
					continue;
				((GmlProperty) member).realizeLink();
				for (Iterator<Element> data = ((GmlProperty) member).getChildren(); data.hasNext();) {
					Element surfaceData = data.next();
					if (!(surfaceData instanceof GmlFeature))
						continue;
					themes.get(theme).add((GmlFeature) surfaceData);
					for (NodeElement target : targets((GmlFeature) surfaceData)) {
						URI key = key(target);
						if (!targets.containsKey(key))
							targets.put(key, new LinkedList<GmlFeature>());
						targets.get(key).add((GmlFeature) surfaceData);
					}
				}
			}
			return;
		}
		for (Iterator<Element> children = element.getChildren(); children.hasNext();) {
			Element child = children.next();
			if ((child instanceof GmlFeature || child instanceof GmlProperty) && ((NodeElement) child).getParentElement() == element)
				collect((NodeElement) child);
		}
	}

	/**
	 * @return the target elements of the surface data
	 */
	private static List<NodeElement> targets(GmlFeature surfaceData) {
		List<NodeElement> targets = new LinkedList<NodeElement>();
		for (Iterator<Element> children = surfaceData.getChildren(); children.hasNext();) {
			Element child = children.next();
			if (child instanceof NodeElement && "target".equals(((NodeElement) child).getLocalName()))
				targets.add((NodeElement) child);
		}
		return targets;
	}

	/**
	 * @return the key URI of the geometry a target names: by its uri attribute (textures) or its
	 *         text (materials), relative to the document
	 */
	private URI key(NodeElement target) {
		Object uri = target.getTypedAttributeValue("uri");
		if (uri == null && target instanceof Data)
			uri = ((Data) target).getTypedValue();
		return document.getBaseURI().resolve(String.valueOf(uri).trim());
	}

	/**
	 * @return the surface data that target the geometry with the key URI, or <code>null</code>
	 *         if none does
	 */
	public Object getReferingSurfaceDatas(URI keyURI) {
		return targets.get(keyURI);
	}

	/**
	 * Applies the first theme to the shapes that its surface data target.
	 */
	public void activateFirstTheme() {
		if (themes.isEmpty())
			return;
		for (GmlFeature surfaceData : themes.values().iterator().next()) {
			boolean texture = "ParameterizedTexture".equals(surfaceData.getLocalName());
			if (!texture && !"X3DMaterial".equals(surfaceData.getLocalName()))
				continue;
			Portrayal portrayal = texture ? new TexturePortrayal() : new Portrayal();
			org.jdom.Element xml = new org.jdom.Element("Portrayal");
			if (texture)
				xml.setAttribute("diffuseColor", "1 1 1");
			for (String name : new String[] { "diffuseColor", "transparency" })
				if (surfaceData.getChildValueByLocalName(name) != null)
					xml.setAttribute(name, surfaceData.getChildValueByLocalName(name));
			portrayal.setFromXML(xml);
			for (NodeElement target : targets(surfaceData)) {
				Gml geometry = document.getElement(key(target).getFragment());
				Node node = geometry instanceof GmlGeometry ? ((GmlGeometry) geometry).getJ3DNode() : null;
				if (!(node instanceof GmlShape3d))
					continue;
				// the shape of the polygon alone gets its texture coordinates
				if (texture && geometry instanceof GmlSurface && node.getUserData() == geometry)
					((GmlShape3d) node).setPolygonGeometry(((GmlSurface) geometry).getGeometry(), textureCoordinates((GmlSurface) geometry, target));
				((GmlShape3d) node).setAppearance(portrayal);
			}
			if (texture) {
				String image = surfaceData.getChildValueByLocalName("imageURI");
				if (image != null)
					scene.getWorld().getOwner().getSolbelor().getTextureCatalogue().bind(document.getBaseURI().resolve(image.trim().replace(" ", "%20")),
							(TexturePortrayal) portrayal);
			}
		}
	}

	/**
	 * @return the texture coordinates the target gives the rings of the polygon, in the order of
	 *         {@link GmlSurface#getGeometry()}; null for a ring it gives none
	 */
	private ArrayList<ArrayList<float[]>> textureCoordinates(GmlSurface polygon, NodeElement target) {
		HashMap<URI, float[]> byRing = new HashMap<URI, float[]>();
		for (Iterator<Element> lists = target.getChildren(); lists.hasNext();) {
			Element list = lists.next();
			if (list instanceof NodeElement)
				for (Iterator<Element> children = ((NodeElement) list).getChildren(); children.hasNext();) {
					NodeElement coordinates = (NodeElement) children.next();
					Object ring = coordinates.getTypedAttributeValue("ring");
					Object values = coordinates instanceof Data ? ((Data) coordinates).getTypedValue() : null;
					if (ring == null || values == null)
						continue;
					String[] st = values.toString().trim().split("\\s+");
					float[] pairs = new float[st.length];
					for (int i = 0; i < st.length; i++)
						pairs[i] = Float.parseFloat(st[i]);
					byRing.put(document.getBaseURI().resolve(ring.toString().trim()), pairs);
				}
		}
		ArrayList<float[]> rings = new ArrayList<float[]>();
		for (Iterator<Element> properties = polygon.getChildren(); properties.hasNext();) {
			Element property = properties.next();
			if (property instanceof GmlProperty && !((GmlProperty) property).isLink())
				for (Iterator<Element> children = ((GmlProperty) property).getChildren(); children.hasNext();) {
					Element ring = children.next();
					if (ring instanceof GmlRing)
						rings.add(byRing.get(((GmlRing) ring).getKeyURI()));
				}
		}
		ArrayList<ArrayList<float[]>> polygons = new ArrayList<ArrayList<float[]>>();
		polygons.add(rings);
		return polygons;
	}

	/**
	 * The appearance of the surfaces one texture targets; the texture catalogue delivers its
	 * image, which the white material modulates.
	 */
	private static class TexturePortrayal extends Portrayal implements ImageUser {

		TexturePortrayal() {
			setCapability(ALLOW_TEXTURE_WRITE);
			TextureAttributes attributes = new TextureAttributes();
			attributes.setTextureMode(TextureAttributes.MODULATE);
			setTextureAttributes(attributes);
		}

		public void deliverImage(BufferedImage image) {
			setTexture(new TextureLoader(image).getTexture());
		}
	}
}
