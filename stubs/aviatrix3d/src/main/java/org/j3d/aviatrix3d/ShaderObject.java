// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/** Keeps its source; there is no GL, so compile() does nothing and no info log is produced. */
public class ShaderObject extends SceneGraphObject {
	private final boolean vertex;
	private String[] sources;

	public ShaderObject(boolean vertexShader) {
		vertex = vertexShader;
	}

	public void setSourceStrings(String[] src, int num) {
		sources = java.util.Arrays.copyOf(src, num);
	}

	public void compile() {
	}

	public void requestInfoLog() {
	}

	/** Always null: nothing is compiled. */
	public String getLastInfoLog() {
		return null;
	}
}
