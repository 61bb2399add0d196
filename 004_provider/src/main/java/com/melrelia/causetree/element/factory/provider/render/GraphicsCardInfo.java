/*
 * Logs the OpenGL and shader versions, vendor, driver and capability limits at info level each
 * time the render pipeline reports surface information. The surface argument is unused and nothing
 * is stored.
 */
package com.melrelia.causetree.element.factory.provider.render;

import org.j3d.aviatrix3d.pipeline.OutputDevice;
import org.j3d.aviatrix3d.pipeline.graphics.SurfaceInfo;
import org.j3d.aviatrix3d.pipeline.graphics.SurfaceInfoListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphicsCardInfo implements SurfaceInfoListener {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphicsCardInfo.class);

    @Override
    public void surfaceInfoChanged(OutputDevice surface, SurfaceInfo info) {
        
        LOGGER.info("Graphics card info:");
        // Each version is joined from its major and minor parts, so major 3 and minor 3 log as
        // "3.3".
        LOGGER.info("GL Version: " + info.getGLMajorVersion() + "." + info.getGLMinorVersion());
        LOGGER.info("Vendor: " + info.getVendorString());
        LOGGER.info("Driver: " + info.getDriverInfo());
        LOGGER.info("Shader Version: " + info.getShaderMajorVersion() + "." +
                info.getShaderMinorVersion());
        LOGGER.info("Max lights:      " + info.getMaxLightCount());
        LOGGER.info("Max clip planes: " + info.getMaxClipPlanesCount());
        LOGGER.info("Max textures:    " + info.getMaxTextureCount());
        LOGGER.info("Max RTs:         " + info.getMaxMRTCount());
        LOGGER.info("Max Color Atch:  " + info.getMaxColorAttachmentsCount());
        
    }
}
