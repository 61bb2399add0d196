// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.util.Arrays;

/**
 * Setters skip the InvalidWriteTimingException that Aviatrix3D throws when a live texture is
 * written outside its data-change callback.
 */
public abstract class Texture extends NodeComponent {
	private int boundaryS, boundaryT, minFilter, magFilter, mipMapMode, format;
	private float anisotropy = 1;
	private boolean generateMipMap;
	private TextureSource[] sources = new TextureSource[0];

	/** Uses the first num sources (one per mipmap level or cube face). */
	public void setSources(int mipMapMode, int format, TextureSource[] texSources, int num) {
		this.mipMapMode = mipMapMode;
		this.format = format;
		sources = swap(sources, Arrays.copyOf(texSources, num));
	}

	public void setBoundaryModeS(int mode) {
		boundaryS = mode;
	}

	public int getBoundaryModeS() {
		return boundaryS;
	}

	public void setBoundaryModeT(int mode) {
		boundaryT = mode;
	}

	public int getBoundaryModeT() {
		return boundaryT;
	}

	public void setMinFilter(int f) {
		minFilter = f;
	}

	public int getMinFilter() {
		return minFilter;
	}

	public void setMagFilter(int f) {
		magFilter = f;
	}

	public int getMagFilter() {
		return magFilter;
	}

	public void setAnisotropicFilterDegree(float degree) {
		anisotropy = degree;
	}

	public void setGenerateMipMap(boolean state) {
		generateMipMap = state;
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, (Object[]) sources);
	}
}
