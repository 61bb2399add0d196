/*
 * Connects an element-tree node to a Render instance. It forwards two settings from the "render"
 * config bundle, routes added and removed children by type (3D branch, canvas or overlay), and
 * maps the tree lifecycle callbacks onto Render. It owns the ApplicationUpdateObserverMultiplexer
 * it shares with Render and lets other code register observers on it by map. The settings and the
 * canvas child need to arrive before branchComposing, because initRender reads them once.
 */
package com.melrelia.causetree.element.factory.provider.render;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.overlay.OverlayElement;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;

import java.io.Serializable;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderElement extends AElement {
    private static final Logger LOGGER = LoggerFactory.getLogger( RenderElement.class );

    private static final VName RENDER = buildValueName( "render" );
    private static final VName REFERENCE_AXES = buildValueName("reference-axes");
    private static final VName MINIMUM_FRAME = buildValueName("minimum-frame");

    private Render render;
    private ApplicationUpdateObserverMultiplexer multiplexer;

    public RenderElement( ElementFactoryImpl i_factory, ElementPath i_elementPath, ElementType i_type ) {
        super( i_factory, i_elementPath, i_type );

        // A failure here is logged and leaves render null, in which case the lifecycle callbacks
        // below do nothing or return false.
        try {
            multiplexer = new ApplicationUpdateObserverMultiplexer();
            render = new Render( i_factory, this, multiplexer );
        } catch ( Exception ex ) {
            LOGGER.error( "Exception:", ex );
        }
    }

    @Override
    protected boolean setConfigValue( VName i_bundleName, VName i_name, Serializable i_value ) {
        if ( i_bundleName.equals( RENDER ) ) {
            if ( i_name.equals( REFERENCE_AXES ) ) {
                // The new flag is used at the next updateLayer, which runs on any child change or
                // activation.
                if ( i_value != null  &&  i_value instanceof Boolean )  render.showReferenceLayer = (Boolean) i_value;
                else LOGGER.warn( REFERENCE_AXES + "has a wrong format" );
                return true;
            } else if ( i_name.equals( MINIMUM_FRAME ) ) {
                if ( i_value != null  &&  i_value instanceof Integer )  render.minimumFrameInterval = (Integer) i_value;
                else LOGGER.warn( MINIMUM_FRAME + "has a wrong format" );
                return true;
            }
        }
        return false;
    }

    @Override
    public void childAdded( Element child ) {
        if ( LOGGER.isDebugEnabled() ) {
            TreeElement childTreeElement = child.getTreeElement();
            LOGGER.debug( "childAdded '" + childTreeElement.getElementPath() + "' to render element(" + this + ")" );
        }
        if ( child instanceof Branch3DElement ) {
            // Appended, so branches keep the order in which they are added.
            render.addBranch3DElement( (Branch3DElement) child );
        } else if ( child instanceof CanvasElement ) {
            LOGGER.debug( "set canvas element: " + child.getName() );
            // A later canvas replaces the earlier one but does not rebuild the pipeline;
            // initRender does that.
            render.setCanvasElement( (CanvasElement)child );
        } else if ( child instanceof OverlayElement ) {
            render.addOverlayElement( (OverlayElement)child );
        }
    }

    @Override
    public void childRemoved( Element child ) {
        if ( LOGGER.isDebugEnabled() ) {
            TreeElement childTreeElement = child.getTreeElement();
            LOGGER.debug("childRemoved '" + childTreeElement.getElementPath() + "' to render element(" + this + ")");
        }
        if ( child instanceof Branch3DElement ) {
            render.removeBranch3DElement( (Branch3DElement) child );
        } else if ( child instanceof CanvasElement ) {
            LOGGER.debug( "remove canvas element: " + child.getName() );
            // Clearing the canvas does not stop a running manager; it only makes the next
            // activating return false.
            render.setCanvasElement( null );
        }  else if ( child instanceof OverlayElement ) {
            LOGGER.debug( "set overlay element: " + child.getName() );
            render.removeOverlayElement( (OverlayElement)child );
        }
    }

    public boolean isRendererEnabled() {
        return render.isRendererEnabled();
    }

    public void activateRender() {
        render.activateRender();
    }

    public void deactivateRender() {
        render.deactivateRender();
    }


    @Override
    public void branchComposing() {
        LOGGER.debug( "branch composing element: " + getTreeElement().getElementPath() );
        // Builds the pipeline when the branch is composed, so the canvas child and minimum-frame
        // value must already be set.
        if ( render != null )  render.initRender();
    }

    @Override
    public void branchDecomposing() {
        LOGGER.debug( "branch decomposing" );
        if ( render != null ) render.finalizeRender();
    }

    @Override
    protected boolean activating() {
        LOGGER.debug( "activating" );
        if ( render != null ) return render.activating();
        return false;
    }

    @Override
    protected boolean deactivating() {
        LOGGER.debug( "deactivating" );
        if ( render != null ) return render.deactivating();
        return false;
    }


    /**
     * Each map entry is passed to the shared multiplexer, the same object the render manager uses
     * as its application observer.
     */
    public void addApplicationUpdateObserver( Map<String, ApplicationUpdateObserver> observerMap ) {
        LOGGER.debug( "addApplicationUpdateObserver:" + observerMap.toString() );
        multiplexer.addApplicationUpdateObserver( observerMap );
    }

    public void removeApplicationUpdateObserver( Map<String, ApplicationUpdateObserver> observerMap ) {
        LOGGER.debug( "removeApplicationUpdateObserver:" + observerMap.toString() );
        multiplexer.removeApplicationUpdateObserver( observerMap );
    }
}
