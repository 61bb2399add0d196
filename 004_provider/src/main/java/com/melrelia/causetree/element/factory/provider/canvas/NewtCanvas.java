/*
 * Owns a NEWT GLWindow that serves as the drawing canvas of a CanvasElement. initiateCanvas must
 * run first: it creates the double-buffered, multisampled GL2 window and hooks this object and the
 * mouse and key adapters to it. initCanvasSurface then wraps that window in a NewtCanvasSurface
 * and hides it again. activating shows the window, starts the element's render element and
 * subscribes to surface resizes, which feed the element's dimension; deactivating reverses this.
 * The lifecycle and sizing methods are synchronized on this object and share the window, surface
 * and dimension fields, and a destroyed window deactivates the element.
 */
package com.melrelia.causetree.element.factory.provider.canvas;

import com.jogamp.newt.MonitorDevice;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.event.WindowListener;
import com.jogamp.newt.event.WindowUpdateEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.MouseStatus;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.utils.Pair;
import com.melrelia.valuebundle.core.VName;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.j3d.aviatrix3d.pipeline.graphics.GraphicsOutputDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewtCanvas implements CausetreeCanvas, WindowListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(NewtCanvas.class);

	/**
	 * Poll interval in milliseconds used by getSurface while it waits for initCanvasSurface to set
	 * the surface.
	 */
	public static final int SLEEP_TIME = 100;
	/**
	 * Wait budget in milliseconds for getSurface.
	 */
	public static final int MAX_SLEEP_TIME = 60000;
	/**
	 * Relative directory that getIconImage joins with an icon name before asking the system
	 * service for the stream.
	 */
	public static final String IMAGE_ICON_PATH = "resources/images/";
	/**
	 * Passed as the source name, and the constants below as the event name, when the adapters
	 * forward input to the element.
	 */
	public static final VName SOURCE = AElement.buildValueName("newt");
	public static final VName MOUSE_ENTERED = AElement.buildValueName("mouse-entered");
	public static final VName MOUSE_MOVED = AElement.buildValueName("mouse-moved");
	public static final VName MOUSE_DRAGGED = AElement.buildValueName("mouse-dragged");
	public static final VName MOUSE_WHEEL_MOVED = AElement.buildValueName("mouse-wheel-moved");

	public static final VName MOUSE_PRESSED = AElement.buildValueName("mouse-pressed");
	public static final VName MOUSE_RELEASED = AElement.buildValueName("mouse-released");
	public static final VName MOUSE_CLICKED = AElement.buildValueName("mouse-clicked");
	public static final VName MOUSE_EXITED = AElement.buildValueName("mouse-exited");

	public static final VName KEY_PRESSED = AElement.buildValueName("key-pressed");
	public static final VName KEY_RELEASED = AElement.buildValueName("key-released");
	public static final VName KEY_TYPED = AElement.buildValueName("key-typed");

	private Canvas canvas;
	private NewtMouseAdapter mouseAdapter;
	private NewtKeyAdapter keyAdapter;
	private NewtCanvasSurface surface;
	/**
	 * Package-private so NewtMouseAdapter and NewtKeyAdapter can read it directly.
	 */
	CanvasElement canvasElement;
	private boolean fullScreen;
	private GLWindow window;
	/**
	 * Last placement stored by setWindowSizeAndLocation; the private size helpers also overwrite
	 * it with the arrays they return.
	 */
	private Integer[] dimension;
	private GraphicsCardInfo graphicsCardInfo;

	public NewtCanvas(CanvasElement canvasElement) {
		this.canvasElement = canvasElement;
	}

	@Override
	public synchronized void destroy() {
		// Needs the window created by initiateCanvas, which is null if that failed.
		if (window != null)
			window.destroy();
	}

	@Override
	public void initiateCanvas() {
		// Initialises JOGL's profile registry before a profile is requested below.
		GLProfile.initSingleton();
		try {
			// If creation fails, the exception is logged and rethrown.
			// initCanvasSurface and every method below that touches window need it set.
			final GLProfile glp = GLProfile.get("GL2");
			GLCapabilities caps = new GLCapabilities(glp);
			caps.setBackgroundOpaque(true);
			caps.setHardwareAccelerated(true);
			caps.setDoubleBuffered(true);
			// Multisampling must be enabled for the sample count below to have any effect.
			caps.setSampleBuffers(true);
			caps.setAlphaBits(4);
			caps.setNumSamples(4); // 4x antialiasing
			window = GLWindow.create(caps);
			// Registering this object lets windowDestroyed deactivate the element when the window
			// goes away.
			window.addWindowListener(this);
			window.setTitle(canvasElement.getTitle());
			// Both adapters read canvasElement through this object and forward input only while
			// the element is active.
			mouseAdapter = new NewtMouseAdapter(this);
			window.addMouseListener(mouseAdapter);
			keyAdapter = new NewtKeyAdapter(this);
			window.addKeyListener(keyAdapter);

			LOGGER.info("screen index: " + window.getScreenIndex());

		} catch (GLException ex) {
			LOGGER.error("GLException by init Canvas!", ex);
			// GLException is unchecked, so the rethrow needs no throws clause and reaches the
			// caller unchanged.
			throw ex;
		}

	}

	@Override
	public void initCanvasSurface() {
		// The surface constructor makes the window visible and registers the surface for its GL
		// callbacks, so window must already exist.
		surface = new NewtCanvasSurface(window);
		// Make sure we get data out of our surface when it is ready
		surface.addSurfaceInfoListener(new GraphicsCardInfo(canvasElement));
		// getSurfaceObject returns the NewtCanvasAWT wrapper, which extends java.awt.Canvas, so
		// the cast holds.
		canvas = (Canvas) surface.getSurfaceObject();
		canvas.repaint();

		// Hides the window the surface constructor just showed; it stays hidden until activating.
		deactivateShell();
	}

	@Override
	public synchronized boolean activating() {
		// If the element has no render element, activateShell returns early and the window stays
		// hidden, though the resize registration and the dimension message below still happen.
		activateShell();
		surface.addGraphicsResizeListener(this);
		// Reports the current dimension at once instead of waiting for the first resize.
		canvasElement.sendDimensionMessage();
		return true;
	}

	@Override
	public synchronized boolean deactivating() {
		surface.removeGraphicsResizeListener(this);
		deactivateShell();
		return false;
	}

	public synchronized void activateShell() {
		// Without a render element the window is neither rendered nor shown.
		if (canvasElement.getRenderElement() == null) {
			return;
		}
		canvasElement.getRenderElement().activateRender();
		// Runs one GL display pass on the window before it becomes visible.
		window.display();
		MonitorDevice mainMonitor = window.getMainMonitor();
		LOGGER.debug("main monitor is primary: " + mainMonitor.isPrimary());
		window.setVisible(true);
	}

	public synchronized void deactivateShell() {
		// The window is hidden even when there is no render element.
		window.setVisible(false);
		RenderElement renderElement = canvasElement.getRenderElement();
		if (renderElement == null) {
			return;
		}
		// The isActive check keeps repeated deactivations from calling deactivateRender on a
		// render that is already stopped.
		if (renderElement.isActive()) {
			renderElement.deactivateRender();
		}
	}

	@Override
	public synchronized GraphicsOutputDevice getSurface() {
		// Polls every 100 ms while holding this object's lock, so other synchronized methods wait
		// too. The budget is checked before it is decremented, so null comes back after about 602
		// sleeps, roughly 60 s. An interrupt keeps the interrupt status and returns null.
		int sleepTime = SLEEP_TIME;
		int maxSleepTime = MAX_SLEEP_TIME;
		while (surface == null) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			if (maxSleepTime < 0) {
				LOGGER.error("waiting for a not null surface for " + maxSleepTime + " msecs without success");
				return null;
			}
			maxSleepTime -= sleepTime;
		}
		return surface;
	}

	@Override
	public synchronized Pair<Boolean, Integer[]> setWindowSizeAndLocation(boolean fullScreen, Integer[] dimension) {
		// Full screen ignores the dimension argument and uses the toolkit screen size, e.g. [0, 0,
		// 1920, 1080] on a 1920 x 1080 screen.
		if (fullScreen) {
			dimension = getScreenSize();
			window.setFullscreen(true);
			window.setUndecorated(true);
		} else {
			window.setUndecorated(false);
			window.setFullscreen(false);
			// Without a dimension the window is 800 x 600, centred in the usable desktop area:
			// with maximum bounds 1920 x 1040, x = 960 - 400 = 560 and y = 520 - 300 = 220. The x
			// and y of those bounds are not used.
			if (dimension == null) {
				Integer[] maximumWindowBounds = getMaximumWindowBounds();
				dimension = new Integer[4];
				dimension[0] = maximumWindowBounds[2] / 2 - 400;
				dimension[1] = maximumWindowBounds[3] / 2 - 300;
				dimension[2] = 800;
				dimension[3] = 600;

			}
			// A y below 30 is raised to 30 and the height reduced by 30, so [100, 10, 800, 600] is
			// placed at (100, 30) with size 800 x 570. The change goes into a clone, so the stored
			// and returned dimension keep the requested values.
			if (dimension[1] < 30) {
				Integer[] yOffsetDimension = dimension.clone();
				yOffsetDimension[1] = 30;
				yOffsetDimension[3] = dimension[3] - 30;
				window.setPosition(yOffsetDimension[0], yOffsetDimension[1]);
				window.setSize(yOffsetDimension[2], yOffsetDimension[3]);
			} else {
				window.setPosition(dimension[0], dimension[1]);
				window.setSize(dimension[2], dimension[3]);
			}
			window.setResizable(true);
		}
		window.requestFocus();
		// In full screen this is the array getScreenSize already stored in the field.
		this.dimension = dimension;
		this.fullScreen = fullScreen;

		// The pair holds the applied full screen flag and the requested or derived dimension,
		// without the 30 pixel adjustment.
		return new Pair<Boolean, Integer[]>(fullScreen, dimension);
	}

	@Override
	public synchronized boolean isEnabled() {
		return true;
	}

	/**
	 * Only called between activating and deactivating, while this object is registered as a resize
	 * listener on the surface. Not synchronized: NEWT calls it on its event thread, which
	 * setWindowSizeAndLocation waits for while it holds this object's lock.
	 */
	public void graphicsDeviceResized(int x, int y, int width, int height) {
		// Each resize stores the new bounds on the element and reports them, just as activating
		// reports once on start.
		if (canvasElement != null) {
			canvasElement.setDimension(new Integer[] { x, y, width, height });
			canvasElement.sendDimensionMessage();
		}

	}

	@Override
	public GLWindow getWindowObject() {
		return window;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	@Override
	public void windowDestroyNotify(WindowEvent arg0) {
	}

	@Override
	public void windowDestroyed(WindowEvent arg0) {
		// Reached when NEWT reports the window destroyed; an ActivationException from deactivating
		// the element is dropped.
		if (canvasElement.isActive()) {
			try {
				canvasElement.setActive(false);
			} catch (ActivationException e) {
			}
		}

	}

	@Override
	public void windowGainedFocus(WindowEvent arg0) {
	}

	@Override
	public void windowLostFocus(WindowEvent arg0) {
	}

	@Override
	public void windowMoved(WindowEvent arg0) {
	}

	@Override
	public void windowRepaint(WindowUpdateEvent arg0) {
	}

	@Override
	public void windowResized(WindowEvent arg0) {
	}

	@Override
	public void setMouseStatus(MouseStatus mouseStatus) {
		// Every MouseStatus flag is applied on each call, so a status object must carry all of
		// them, not just the changed ones.
		window.requestFocus(mouseStatus.isRequestFocus());
		window.setAlwaysOnTop(mouseStatus.isAlwaysOnTop());
		window.setUndecorated(mouseStatus.isUndecorated());
		window.setPointerVisible(mouseStatus.isVisible());
		window.confinePointer(mouseStatus.isConfine());

		Integer[] position = mouseStatus.getPosition();
		// The pointer is warped only when a position is given, to x = position[0] and y =
		// position[1].
		if (position != null) {
			window.warpPointer(position[0], position[1]);
		}
	}

	// ##################Canvas Utilities ###################
	@SuppressWarnings("unused")
	private int getTaskBarHeight() {
		// Screen height minus usable desktop height, e.g. 1080 - 1040 = 40 pixels.
		return getScreenSize()[3] - getMaximumWindowBounds()[3];
	}

	private Integer[] getMaximumWindowBounds() {
		// Returns [x, y, width, height] of the desktop area left free by task bars, and stores the
		// same array in the dimension field.
		Rectangle maximumWindowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		dimension = new Integer[4];
		dimension[0] = maximumWindowBounds.x;
		dimension[1] = maximumWindowBounds.y;
		dimension[2] = maximumWindowBounds.width;
		dimension[3] = maximumWindowBounds.height;
		return dimension;
	}

	private Integer[] getScreenSize() {
		// Returns [0, 0, width, height] of the default toolkit screen, and stores the same array
		// in the dimension field.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		dimension = new Integer[4];
		dimension[0] = 0;
		dimension[1] = 0;
		dimension[2] = screenSize.width;
		dimension[3] = screenSize.height;
		return dimension;
	}

	@SuppressWarnings("unused")
	private Integer[] getCurrentWindowSize() {
		dimension = new Integer[4];
		// Reads the window's bounds into [x, y, width, height], again replacing the dimension
		// field.
		dimension[0] = window.getBounds().getX();
		dimension[1] = window.getBounds().getY();
		dimension[2] = window.getBounds().getWidth();
		dimension[3] = window.getBounds().getHeight();
		return dimension;
	}

	@SuppressWarnings("unused")
	private Image getIconImage(String iconName) {
		// A null or empty name yields null without touching the system service.
		if (iconName == null || iconName.equals("")) {
			return null;
		}
		BufferedImage image = null;
		InputStream input = null;
		// For example, "logo.png" resolves to resources/images/logo.png.
		Path fileName = Paths.get(IMAGE_ICON_PATH, iconName);
		try {
			// A missing stream, a service failure or an unreadable image all end in a log entry
			// and a null result; ImageIO.read itself returns null when no reader accepts the data.
			input = canvasElement.factory.systemService.readStream(fileName);
			if (input != null) {
				image = ImageIO.read(input);
			} else {
				LOGGER.error("input stream is null");
			}
		} catch (IOException ex) {
			LOGGER.error("IOException: " + ex.getMessage());
		} catch (SystemServiceException ex) {
			LOGGER.error("IOException: " + ex.getMessage());
		} finally {
			// The stream is closed in every case, and a failure to close is only logged.
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ex) {
				LOGGER.error("IOException by closing stream: " + ex.getMessage());
			}
		}
		return image;
	}
}
