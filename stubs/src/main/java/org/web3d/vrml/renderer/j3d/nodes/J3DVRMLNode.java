/*
 * Stand-in for the web3d node of the Java 3D renderer: the Java 3D object built for it.
 */
package org.web3d.vrml.renderer.j3d.nodes;

import javax.media.j3d.SceneGraphObject;

public interface J3DVRMLNode {

	SceneGraphObject getSceneGraphObject();
}
