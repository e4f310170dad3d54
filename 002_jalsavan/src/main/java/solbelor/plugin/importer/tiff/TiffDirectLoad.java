/*
 * Reads the first image of a TIFF file and shows it as one textured quad in the viewer. buildScene
 * takes the file from getFile, reads the image and two GeoTIFF tags, works out the rectangle's
 * extent in model units and places it relative to the viewer's origin, then adds it as a new scene
 * and widens the light bounds around it. A cancelled file dialog leaves the viewer unchanged.
 */
package solbelor.plugin.importer.tiff;

import solbelor.SolbelorViewer;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.VisualScene3d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Point3d;

import tool.fileFilter.GenericFileFilter;

import com.sun.j3d.utils.image.TextureLoader;

/**
 * Shows a (Geo)TIFF as a textured rectangle in the ground plane of the viewer. With the GeoTIFF
 * tags ModelPixelScale and ModelTiepoint it lies at its place in the model coordinates, else
 * its pixels are units from the origin.
 */
public class TiffDirectLoad extends AbstractSceneImporter {

	private static final int MODEL_PIXEL_SCALE = 33550, MODEL_TIEPOINT = 33922;

	protected void buildScene() throws IOException, URISyntaxException {
		File file = getFile();
		if (file == null)
			return;
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null)
			throw new IOException("Can't read " + file);
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		BufferedImage image;
		TIFFField scale, tiepoint;
		try {
			reader.setInput(in);
			image = reader.read(0);
			TIFFDirectory tags = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
			scale = tags.getTIFFField(MODEL_PIXEL_SCALE);
			tiepoint = tags.getTIFFField(MODEL_TIEPOINT);
		} finally {
			in.close();
		}
		// Without both tags the image spans 0..width by 0..height, so a 200x100 image covers x
		// 0..200 and y 0..100.
		double sx = 1, sy = 1, left = 0, top = image.getHeight();
		if (scale != null && tiepoint != null) {
			sx = scale.getAsDouble(0);
			sy = scale.getAsDouble(1);
			// Tiepoint values 0 and 1 are a raster column and row, 3 and 4 the model x and y of
			// that pixel; rows grow downward, so the row offset is added to reach the top. With
			// tiepoint (0,0,0,500000,4000000,0) and scale (2,2), left is 500000 and top 4000000,
			// and a 100x50 image gives right 500200 and bottom 3999900.
			left = tiepoint.getAsDouble(3) - tiepoint.getAsDouble(0) * sx;
			top = tiepoint.getAsDouble(4) + tiepoint.getAsDouble(1) * sy;
		}
		double right = left + image.getWidth() * sx, bottom = top - image.getHeight() * sy;

		SolbelorViewer viewer = getSolbelor().getViewer();
		// The first scene sets the origin to its lower-left corner; all vertices are stored minus
		// the origin, so later scenes share the same offset.
		if (viewer.getOrigin() == null)
			viewer.setOrigin(new Point3d(left, bottom, 0));
		Point3d o = viewer.getOrigin();
		QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		quad.setCoordinates(0, new double[] { left - o.x, bottom - o.y, -o.z, right - o.x, bottom - o.y, -o.z, right - o.x, top - o.y, -o.z,
				left - o.x, top - o.y, -o.z });
		// Texture corners follow the same counter-clockwise order as the four vertices.
		quad.setTextureCoordinates(0, 0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
		Appearance appearance = new Appearance();
		appearance.setTexture(new TextureLoader(image).getTexture());
		appearance.setTextureAttributes(new TextureAttributes());
		// CULL_NONE keeps the rectangle visible from below as well.
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));

		VisualScene3d scene = new VisualScene3d(viewer.getWorld());
		scene.setName(file.toURI().toString());
		scene.addChild(new Shape3D(quad, appearance));
		viewer.addScene(scene);
		Point3d center = new Point3d((left + right) / 2 - o.x, (top + bottom) / 2 - o.y, -o.z);
		// The light bounds cover the larger side of the rectangle around its center.
		viewer.refreshLightBounds(center, Math.max(right - left, top - bottom));
	}

	public GenericFileFilter getImportFilter() {
		return new GenericFileFilter(new String[] { "tif", "tiff" });
	}

	public String getSimpleName() {
		return "GeoTIFF";
	}

	public String getDescription() {
		return "shows a (Geo)TIFF image in the viewer";
	}

	public String getId() {
		return "file.import.tiff";
	}

	public String getGroupId() {
		return null;
	}
}
