/*
 * Builds an HTML-style text from the OpenGL details the rendering surface reports and from the AWT
 * screen devices, then posts it as a "graphicinfo" event on the system event bus reached through
 * the canvas element's factory. NewtCanvas.initCanvasSurface registers an instance on its surface,
 * so surfaceInfoChanged runs when that surface reports its info, and sendEvent wraps the text in
 * Properties before posting.
 */
package com.melrelia.causetree.element.factory.provider.canvas;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Properties;

import org.j3d.aviatrix3d.pipeline.OutputDevice;
import org.j3d.aviatrix3d.pipeline.graphics.SurfaceInfo;
import org.j3d.aviatrix3d.pipeline.graphics.SurfaceInfoListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphicsCardInfo implements SurfaceInfoListener {

	private static final Logger logger = LoggerFactory.getLogger(GraphicsCardInfo.class);

	/**
	 * Used only to reach the factory's event bus when posting.
	 */
	private CanvasElement canvasElement;

	public GraphicsCardInfo(CanvasElement canvasElement) {
		this.canvasElement = canvasElement;
	}

	public void surfaceInfoChanged(OutputDevice surface, SurfaceInfo info) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<p>Graphics card info:");
		buffer.append("GL Version: " + info.getGLMajorVersion() + "." + info.getGLMinorVersion() + "<br/>");
		buffer.append("Vendor: " + info.getVendorString() + "<br/>");
		buffer.append("Driver: " + info.getDriverInfo() + "<br/>");
		buffer.append("Shader Version: " + info.getShaderMajorVersion() + "." + info.getShaderMinorVersion() + "<br/>");
		buffer.append("Max lights:      " + info.getMaxLightCount() + "<br/>");
		buffer.append("Max clip planes: " + info.getMaxClipPlanesCount() + "<br/>");
		buffer.append("Max textures:    " + info.getMaxTextureCount() + "<br/>");
		buffer.append("Max RTs:         " + info.getMaxMRTCount() + "<br/>");
		buffer.append("Max Color Atch:  " + info.getMaxColorAttachmentsCount() + "<br/>");

		// getScreenDevices throws HeadlessException in a headless environment, and then no event
		// is sent.
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		for (int i = 0; i < gs.length; i++) {
			GraphicsDevice gd = gs[i];
			buffer.append("Device: " + gd.toString() + "<br/>");
			buffer.append("Available accelerated memory: " + gd.getAvailableAcceleratedMemory() + "<br/>");
			if (gd.isFullScreenSupported()) {
				buffer.append("Full screen mode is supported<br/>");
			} else {
				buffer.append("Full screen mode is NOT supported<br/>");
			}
			// The closing tags sit inside the loop, so they are appended once per screen device;
			// with two devices they appear twice.
			buffer.append("<br/></p>");
		}
		sendEvent(buffer.toString());
	}

	private void sendEvent(String infos) {
		Properties properties = new Properties();
		// The same string serves as the property key here and as the event name in postEvent
		// below.
		properties.put("graphicinfo", infos);
		logger.info("Sending event");
		canvasElement.factory.systemEventbusService.postEvent(0L, null, "graphicinfo", properties);
	}
}
