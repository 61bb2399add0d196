// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.loader;

import java.util.Map;

import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.SceneGraphObject;

/** A loaded model: its scene graph, named parts, external files and (optionally) the raw data. */
public class AVModel {
	private final Group root;
	private final Map<String, SceneGraphObject> named;
	private final Map<SceneGraphObject, Object> externals;
	private final Object raw;

	public AVModel(Group root, Map<String, SceneGraphObject> named, Map<SceneGraphObject, Object> externals, Object raw) {
		this.root = root;
		this.named = named;
		this.externals = externals;
		this.raw = raw;
	}

	public Group getModelRoot() {
		return root;
	}

	public Map<String, SceneGraphObject> getNamedObjects() {
		return named;
	}

	/** Objects needing an external file (e.g. a Texture2D) mapped to the file name. */
	public Map<SceneGraphObject, Object> getExternallyDefinedFiles() {
		return externals;
	}

	/** The loader's internal model if it was asked to keep it, else null. */
	public Object getRawModel() {
		return raw;
	}
}
