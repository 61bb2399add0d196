package com.melrelia.causetree.element.factory.provider.render;

import org.j3d.aviatrix3d.SimpleLayer;

/**
 * {@link ReferenceLayer} Interface for generating a group containing a reference viewport and viewpoint. 
 */
public interface ReferenceLayer {

    /**
     * Create a layer containing a reference viewport and viewpoint
     * @return layer the viewport layer
     */
    SimpleLayer getLayer();
}
