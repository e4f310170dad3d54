/*
 * Stand-in for the web3d loader's parsed scene: only the root node, as ImplicitGeometry reads it.
 */
package org.web3d.vrml.nodes;

public interface VRMLScene {

	/** The root node; a J3DVRMLNode for scenes built by the Java 3D loaders. */
	Object getRootNode();
}
