// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.pipeline.graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL2ES3;
import com.jogamp.opengl.GLContext;

/** GL version, vendor and limits of a surface's context, read when the context exists. */
public class SurfaceInfo {
	private final int glMajor, glMinor, shaderMajor, shaderMinor, lights, clipPlanes, textures, mrt, colorAttachments;
	private final String vendor, driver;

	/** Reads the values from gl; its context must be current. */
	public SurfaceInfo(GL gl) {
		GLContext ctx = gl.getContext();
		glMajor = ctx.getGLVersionNumber().getMajor();
		glMinor = ctx.getGLVersionNumber().getMinor();
		shaderMajor = ctx.getGLSLVersionNumber().getMajor();
		shaderMinor = ctx.getGLSLVersionNumber().getMinor();
		vendor = gl.glGetString(GL.GL_VENDOR);
		driver = gl.glGetString(GL.GL_RENDERER) + " " + gl.glGetString(GL.GL_VERSION);
		boolean fixed = gl.isGL2();
		lights = fixed ? get(gl, GL2.GL_MAX_LIGHTS) : 0;
		clipPlanes = fixed ? get(gl, GL2.GL_MAX_CLIP_PLANES) : 0;
		textures = get(gl, gl.isGL2ES2() ? GL2ES2.GL_MAX_TEXTURE_IMAGE_UNITS : GL2.GL_MAX_TEXTURE_UNITS);
		mrt = gl.isGL2ES3() ? get(gl, GL2ES3.GL_MAX_DRAW_BUFFERS) : 1;
		colorAttachments = gl.isGL2ES3() ? get(gl, GL2ES3.GL_MAX_COLOR_ATTACHMENTS) : 1;
	}

	private static int get(GL gl, int name) {
		int[] v = new int[1];
		gl.glGetIntegerv(name, v, 0);
		return v[0];
	}

	public int getGLMajorVersion() { return glMajor; }
	public int getGLMinorVersion() { return glMinor; }
	public int getShaderMajorVersion() { return shaderMajor; }
	public int getShaderMinorVersion() { return shaderMinor; }
	public int getMaxLightCount() { return lights; }
	public int getMaxClipPlanesCount() { return clipPlanes; }
	public int getMaxTextureCount() { return textures; }
	public int getMaxMRTCount() { return mrt; }
	public int getMaxColorAttachmentsCount() { return colorAttachments; }
	public String getVendorString() { return vendor; }
	public String getDriverInfo() { return driver; }
}
