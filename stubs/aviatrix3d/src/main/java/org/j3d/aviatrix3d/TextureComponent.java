// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public abstract class TextureComponent extends NodeComponent implements TextureSource {
	private final int format;

	TextureComponent(int format) {
		this.format = format;
	}

	/** The format given at construction (all levels share it). */
	@Override
	public int getFormat(int level) {
		return format;
	}
}
