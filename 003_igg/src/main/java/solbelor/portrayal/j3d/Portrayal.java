package solbelor.portrayal.j3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import org.jdom.Element;

/**
 * An appearance given by one colour and a transparency. Its XML form is
 * <code>&lt;Portrayal diffuseColor="r g b" transparency="t"/&gt;</code> with values from 0 to 1.
 */
public class Portrayal extends Appearance {

	private Color3f color = new Color3f(0.8f, 0.8f, 0.8f);
	private float transparency = 0f;

	public Portrayal() {
		setCapability(ALLOW_MATERIAL_WRITE);
		setCapability(ALLOW_COLORING_ATTRIBUTES_WRITE);
		setCapability(ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		// both sides are shown, as GML does not fix the orientation of surfaces
		PolygonAttributes polygons = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f);
		polygons.setBackFaceNormalFlip(true);
		setPolygonAttributes(polygons);
		update();
	}

	public Portrayal(Portrayal other) {
		this();
		color.set(other.color);
		transparency = other.transparency;
		update();
	}

	private void update() {
		Color3f ambient = new Color3f(color);
		ambient.scale(0.3f);
		setMaterial(new Material(ambient, new Color3f(), color, new Color3f(0.2f, 0.2f, 0.2f), 16f));
		setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.SHADE_GOURAUD));
		if (transparency > 0f)
			setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, transparency));
		else
			setTransparencyAttributes(null);
	}

	public Element toXML() {
		Element portrayal = new Element("Portrayal");
		portrayal.setAttribute("diffuseColor", color.x + " " + color.y + " " + color.z);
		portrayal.setAttribute("transparency", String.valueOf(transparency));
		return portrayal;
	}

	/**
	 * Takes the colour and transparency of the XML form; missing values keep the present ones.
	 */
	public void setFromXML(Element portrayal) {
		String value = portrayal.getAttributeValue("diffuseColor");
		if (value != null) {
			String[] rgb = value.trim().split("\\s+");
			color.set(Float.parseFloat(rgb[0]), Float.parseFloat(rgb[1]), Float.parseFloat(rgb[2]));
		}
		value = portrayal.getAttributeValue("transparency");
		if (value != null)
			transparency = Float.parseFloat(value.trim());
		update();
	}
}
