// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps its shader objects and attribute bindings; there is no GL, so nothing is linked or logged. */
public class ShaderProgram extends NodeComponent {
	private final List<ShaderObject> objects = new ArrayList<>();
	private final Map<String, Integer> attributes = new HashMap<>();

	public void addShaderObject(ShaderObject o) {
		objects.add(o);
		if (isLive())
			live(true, o);
	}

	public void bindAttributeName(String name, int index) {
		attributes.put(name, index);
	}

	public void link() {
	}

	public void requestInfoLog() {
	}

	/** Always null: nothing is linked. */
	public String getLastInfoLog() {
		return null;
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, objects.toArray());
	}
}
