// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.util.HashMap;
import java.util.Map;

/** Keeps the uniform values by name (no GL). */
public class ShaderArguments extends NodeComponent {
	private final Map<String, Object> uniforms = new HashMap<>();

	public void setUniform(String name, int size, float[] values, int count) {
		uniforms.put(name, values);
	}

	public void setUniformMatrix(String name, int size, float[] values, int count, boolean transpose) {
		uniforms.put(name, values);
	}

	public void setUniformSampler(String name, int unit) {
		uniforms.put(name, unit);
	}
}
