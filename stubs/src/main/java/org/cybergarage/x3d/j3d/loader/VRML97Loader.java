/*
 * Stand-in for the cybergarage VRML97 loader for Java 3D, the fallback loader of ImplicitGeometry;
 * it reads with the web3d VRML97 stand-in.
 */
package org.cybergarage.x3d.j3d.loader;

import javax.media.j3d.BranchGroup;

public class VRML97Loader extends org.web3d.j3d.loaders.VRML97Loader {

	/** The group built by the last load. */
	public BranchGroup getBranchGroup() {
		return root;
	}
}
