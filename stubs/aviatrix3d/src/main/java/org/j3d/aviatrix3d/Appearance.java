// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.util.Arrays;

/**
 * Keeps the parts and passes liveness on to them. Its setters never check write timing in this
 * stub, unlike Aviatrix3D, which throws InvalidWriteTimingException when a live appearance is
 * changed outside a data-change callback.
 */
public class Appearance extends NodeComponent {
	private Material material;
	private PolygonAttributes polygon;
	private AlphaAttributes alpha;
	private DepthAttributes depth;
	private LineAttributes line;
	private PointAttributes point;
	private Shader shader;
	private TextureUnit[] units = new TextureUnit[0];
	private boolean visible = true;

	public void setMaterial(Material m) {
		material = swap(material, m);
	}

	public Material getMaterial() {
		return material;
	}

	public void setPolygonAttributes(PolygonAttributes a) {
		polygon = swap(polygon, a);
	}

	public void setAlphaAttributes(AlphaAttributes a) {
		alpha = swap(alpha, a);
	}

	public void setDepthAttributes(DepthAttributes a) {
		depth = swap(depth, a);
	}

	public void setLineAttributes(LineAttributes a) {
		line = swap(line, a);
	}

	public void setPointAttributes(PointAttributes a) {
		point = swap(point, a);
	}

	public void setShader(Shader s) {
		shader = swap(shader, s);
	}

	/** Uses the first num units of the array (null clears them). */
	public void setTextureUnits(TextureUnit[] u, int num) {
		units = swap(units, u == null ? new TextureUnit[0] : Arrays.copyOf(u, num));
	}

	public void setVisible(boolean state) {
		visible = state;
	}

	/** Same parts (the same objects) and the same visibility. */
	public boolean equals(Appearance a) {
		return a == this || a != null && material == a.material && polygon == a.polygon && alpha == a.alpha
				&& depth == a.depth && line == a.line && point == a.point && shader == a.shader
				&& visible == a.visible && Arrays.equals(units, a.units);
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state)) {
			live(state, material, polygon, alpha, depth, line, point, shader);
			live(state, (Object[]) units);
		}
	}
}
