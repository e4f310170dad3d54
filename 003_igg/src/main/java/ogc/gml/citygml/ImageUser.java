package ogc.gml.citygml;

import java.awt.image.BufferedImage;

/**
 * Waits for an image that the texture catalogue loads for it.
 */
public interface ImageUser {

	void deliverImage(BufferedImage image);
}
