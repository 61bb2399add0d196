// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.output.graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.j3d.aviatrix3d.pipeline.graphics.GraphicsOutputDevice;
import org.j3d.aviatrix3d.pipeline.graphics.GraphicsResizeListener;
import org.j3d.aviatrix3d.pipeline.graphics.SurfaceInfo;
import org.j3d.aviatrix3d.pipeline.graphics.SurfaceInfoListener;

/**
 * Surface on a JOGL drawable that subclasses set in {@link #canvas} and register this listener on.
 * A frame only clears the drawable; resizes go to the GraphicsResizeListeners, and once the GL
 * context exists the SurfaceInfoListeners get its real version, vendor and limits.
 */
public abstract class BaseSurface implements GraphicsOutputDevice, GLEventListener {
	protected GLAutoDrawable canvas;
	protected RenderingProcessor canvasRenderer;
	protected MainCanvasDescriptor canvasDescriptor = new MainCanvasDescriptor();

	private final List<SurfaceInfoListener> infoListeners = new CopyOnWriteArrayList<>();
	private final List<GraphicsResizeListener> resizeListeners = new CopyOnWriteArrayList<>();
	private volatile SurfaceInfo info;

	/** sharedWith is ignored: the stand-in shares no GL context. */
	protected BaseSurface(BaseSurface sharedWith) {
	}

	protected void initBasicDataStructures() {
	}

	/** A listener added after the context exists is told at once. */
	public void addSurfaceInfoListener(SurfaceInfoListener l) {
		infoListeners.add(l);
		SurfaceInfo i = info;
		if (i != null)
			l.surfaceInfoChanged(this, i);
	}

	public void addGraphicsResizeListener(GraphicsResizeListener l) {
		resizeListeners.add(l);
	}

	public void removeGraphicsResizeListener(GraphicsResizeListener l) {
		resizeListeners.remove(l);
	}

	public void draw() {
		if (canvas != null)
			canvas.display();
	}

	public void init(GLAutoDrawable drawable) {
		info = new SurfaceInfo(drawable.getGL());
		for (SurfaceInfoListener l : infoListeners)
			l.surfaceInfoChanged(this, info);
	}

	public void display(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		for (GraphicsResizeListener l : resizeListeners)
			l.graphicsDeviceResized(x, y, width, height);
	}

	public void dispose(GLAutoDrawable drawable) {
	}
}
