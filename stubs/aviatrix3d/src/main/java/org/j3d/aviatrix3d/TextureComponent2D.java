// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public abstract class TextureComponent2D extends TextureComponent {
	final int width, height;

	TextureComponent2D(int format, int width, int height) {
		super(format);
		this.width = width;
		this.height = height;
	}
}
