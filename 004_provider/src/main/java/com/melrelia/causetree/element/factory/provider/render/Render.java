/*
 * Builds an Aviatrix3D render pipeline on the canvas element's output surface and keeps the
 * displayed layers in step with the 3D branch and overlay children. The canvas element must be set
 * before initRender runs. initRender then creates the pipeline, the display collection, a
 * LayerHandler registered on the shared multiplexer, and a single-thread render manager that uses
 * that multiplexer as its application observer. Each child add or remove runs updateLayer, which
 * rebuilds the layer lists and passes them to the LayerHandler. The handler writes them to the
 * display collection only inside its synchronized updateSceneGraph, and only after a change marks
 * them dirty. activating refreshes the layers and starts rendering; deactivating stops the manager
 * and empties the layers.
 */
package com.melrelia.causetree.element.factory.provider.render;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.overlay.OverlayElement;

import java.util.ArrayList;
import java.util.List;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Layer;
import org.j3d.aviatrix3d.SimpleLayer;
import org.j3d.aviatrix3d.management.SingleDisplayCollection;
import org.j3d.aviatrix3d.management.SingleThreadRenderManager;
import org.j3d.aviatrix3d.pipeline.graphics.DefaultGraphicsPipeline;
import org.j3d.aviatrix3d.pipeline.graphics.GraphicsCullStage;
import org.j3d.aviatrix3d.pipeline.graphics.GraphicsOutputDevice;
import org.j3d.aviatrix3d.pipeline.graphics.GraphicsSortStage;
import org.j3d.aviatrix3d.pipeline.graphics.NullCullStage;
import org.j3d.aviatrix3d.pipeline.graphics.StateAndTransparencyDepthSortStage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Render {
    private static final Logger LOGGER = LoggerFactory.getLogger(Render.class);
    /**
     * Passed to setMinimumFrameInterval; set by the render element from render/minimum-frame.
     * Zero sets no lower bound on the time between frames.
     */
    int minimumFrameInterval = 0;  // in millisec per frame

    private RenderElement renderElement;
    /**
     * Created in initRender and shared with the LayerHandler, which is the only code that writes
     * layers into it.
     */
    private SingleDisplayCollection displayCollection;
    private GraphicsOutputDevice surface;
    /**
     * Built lazily in fillLayerList while reference axes are on, and dropped when they are off.
     */
    private ReferenceLayer referenceLayer;

    private LayerHandler layerHandler;
    /**
     * Owned by the RenderElement; it receives the layer handler here and any other observers
     * registered through the element.
     */
    private ApplicationUpdateObserverMultiplexer multiplexer;
    private CanvasElement canvasElement;
    /**
     * Both lists are cleared and refilled on each updateLayer; LayerHandler copies them into its
     * own array, so the next clear does not change what it holds.
     */
    private List<Layer> layerList = new ArrayList<>();
    private List<Layer> overlayLayerList = new ArrayList<>();

    /**
     * List order decides array order: branch layers come first, in this list's order, then the
     * reference layer, then overlays.
     */
    public List<Branch3DElement> branch3dList = new ArrayList<>();
    public List<OverlayElement> overlayList = new ArrayList<>();
    /**
     * Stays null until initRender completes, so activateRender logs an error and isRendererEnabled
     * returns false before then.
     */
    private SingleThreadRenderManager singleThreadRenderManager;
    boolean showReferenceLayer = false;  // set by the render element from render/reference-axes
    private ElementFactoryImpl factory;

    public Render( ElementFactoryImpl i_factory, RenderElement i_renderElement, ApplicationUpdateObserverMultiplexer multiplexer ) {
        factory = i_factory;
        renderElement = i_renderElement;
        this.multiplexer = multiplexer;
    }

    /**
     * Returns early without a canvas element or surface, leaving the manager null; later
     * activation then cannot start rendering until initRender runs again.
     */
    public void initRender() {
        if ( canvasElement == null ) {
            LOGGER.error( "canvas element is null" );
            return;
        }
        LOGGER.debug( "init render" );
        GraphicsCullStage culler;
        GraphicsSortStage sorter;
        // The null culler passes the whole scene through, so every node reaches the sorter.
        culler = new NullCullStage();
        sorter = new StateAndTransparencyDepthSortStage();
        culler.setOffscreenCheckEnabled( false );
        DefaultGraphicsPipeline pipeline;
        pipeline = new DefaultGraphicsPipeline();
        pipeline.setCuller( culler );
        pipeline.setSorter( sorter );
        LOGGER.debug( "get surface from canvas element" );
        surface = canvasElement.getSurface();
        if ( surface == null ) {
            LOGGER.error( "surface is null" );
            return;
        }
        LOGGER.debug( "set surface as graphics output device" );
        surface.addSurfaceInfoListener( new GraphicsCardInfo() );
        pipeline.setGraphicsOutputDevice( surface );
        LOGGER.debug( "new Single display collection" );
        displayCollection = new SingleDisplayCollection();
        layerHandler = new LayerHandler( displayCollection );
        multiplexer.addApplicationUpdateObserver( renderElement.getTreeElement().getElementPath().toString() + "/_layers", layerHandler );
        displayCollection.addPipeline( pipeline );
        LOGGER.debug( "new single thread render manager" );
        singleThreadRenderManager = new SingleThreadRenderManager();
        // minimumFrameInterval is read only here, so a render/minimum-frame value set after
        // initRender has no effect until initRender runs again.
        singleThreadRenderManager.setMinimumFrameInterval( minimumFrameInterval );
        singleThreadRenderManager.requestFullSceneRender();
        singleThreadRenderManager.addDisplay( displayCollection );
        singleThreadRenderManager.setApplicationObserver( multiplexer );
        LOGGER.debug( "init render - done" );
    }

    /**
     * Returns false when the canvas is missing or disabled; otherwise returns true even if no
     * layers exist and rendering therefore stays off.
     */
    public boolean activating() {
        LOGGER.debug( "activating" );
        if ( canvasElement == null  ||  ! canvasElement.isEnabled() ) {
            return false;
        }
        updateLayer();
        multiplexer.setActive( true );
        return true;
    }

    /**
     * Clears every observer the multiplexer holds, including the layer handler; a later initRender
     * registers a fresh one.
     */
    public void finalizeRender() {
        multiplexer.clear();
    }

    /**
     * The multiplexer is switched off first, then the canvas, then the manager, and then the
     * layers are emptied. It returns false on every path.
     */
    public boolean deactivating() {
        LOGGER.debug( "deactivating" );
        multiplexer.setActive( false );
        if ( canvasElement != null  &&  canvasElement.isActive() ) {
            try {
                canvasElement.setActive( false );
            } catch ( ActivationException ex ) {
                // A failing canvas deactivation is only logged, so the render manager and layers
                // are still shut down below.
                LOGGER.error( "ActivationException: ", ex );
            }
        }
        deactivateRender();
        // Only the handler's array is emptied; the branch and overlay lists are kept, so the next
        // activating rebuilds the same layers.
        deleteLayers();

        return false;
    }



    /**
     * Enabling is idempotent: a second call on an enabled manager only logs.
     */
    public void activateRender() {
        if ( singleThreadRenderManager == null ) {
            LOGGER.error( "single thread render manager is null" );
            return;
        }
        if ( ! singleThreadRenderManager.isEnabled() ) {
            LOGGER.debug( "activateRender" );
            singleThreadRenderManager.setEnabled(true );
        } else {
            LOGGER.debug( "render already active" );
        }
    }

    public void deactivateRender() {
        LOGGER.debug( "deactivateRender" );
        if ( singleThreadRenderManager != null  &&  singleThreadRenderManager.isEnabled() ) {
            singleThreadRenderManager.setEnabled(false );
        }
    }

    /**
     * Rebuilds both layer lists on every call and hands them to the handler, so a removed layer
     * goes with them. Rendering starts only when at least one layer exists.
     */
    public void updateLayer() {
        fillLayerList();
        if ( layerHandler != null )  layerHandler.setLayers( layerList, overlayLayerList );
        // With no branches or overlays and reference axes off, both lists are empty, so the
        // warning is logged and rendering is not started. Before initRender the lists are still
        // filled but nothing is handed over.
        if ( layerHandler != null  &&  ( layerList.size() > 0  ||  overlayLayerList.size() > 0) ) {
            activateRender();
        } else LOGGER.warn("no layerList registered" );
    }

    /**
     * Layers are collected in the order the children were added, which RenderElement keeps as
     * the tree order. Children with a null layer are skipped. The
     * reference layer goes last in the main list; turning it off drops the cached ReferenceBitmap,
     * so a new one is built next time.
     */
    private void fillLayerList() {
        LOGGER.debug( "fill layer list" );
        layerList.clear();
        for ( Branch3DElement branch3dElement : branch3dList) {
            SimpleLayer simpleLayer = branch3dElement.getSimpleLayer();
            if ( simpleLayer != null )  layerList.add( simpleLayer );
            else LOGGER.error( "branch3d layer is null" );
        }
        overlayLayerList.clear();
        for ( OverlayElement overlayElement : overlayList ) {
            SimpleLayer layer = overlayElement.getLayer();
            if ( layer != null )  overlayLayerList.add( layer );
            else LOGGER.error( "overlay layer is null" );
        }
        // The reference layer is appended after the branch layers, so it sits between branches and
        // overlays in the final array.
        if ( showReferenceLayer ) {
            if ( referenceLayer == null )  referenceLayer = new ReferenceBitmap( factory );
            SimpleLayer layer = referenceLayer.getLayer();
            if ( layer != null )  layerList.add( layer );
            else LOGGER.error( "reference layer is null" );
        } else {
            referenceLayer = null;
        }
    }

    private void deleteLayers() {
        LOGGER.debug( "delete layers" );
        if ( layerHandler != null )  layerHandler.deleteLayers();
        else LOGGER.error( "layer handler is null" );
    }

    /**
     * Buffers a layer array between the element tree and the display collection, and applies it
     * only when the scene graph update callback runs. Every method that reads or writes the array
     * is synchronized.
     */
    public static class LayerHandler implements ApplicationUpdateObserver {
        private SingleDisplayCollection displayCollection;
        private Layer[] layers;
        /**
         * Set by setLayers and deleteLayers and cleared after the push, so the display collection
         * is updated once per change rather than every frame.
         */
        private boolean isNodeDataDirty;

        public synchronized void setLayers( List<Layer> layerList, List<Layer> overlayLayerList ) {
            LOGGER.debug( "set " + layerList.size() + " layers" );
            // Example: two branch layers and one overlay layer give [b0, b1, o0], with the overlay
            // at index layerCount = 2.
            layers = new Layer[layerList.size() + overlayLayerList.size()];
            int layerCount = layerList.size();
            for ( int c = 0; c < layerCount; c++ ) {
                layers[c] = layerList.get(c);
            }
            for ( int c = 0; c < overlayLayerList.size(); c++ ) {
                layers[c+layerCount] =  overlayLayerList.get(c);
            }
            isNodeDataDirty = true;
        }

        public LayerHandler( SingleDisplayCollection i_displayCollection )  {
            displayCollection = i_displayCollection;
        }

        @Override
        public void appShutdown() {
            LOGGER.debug( "appShutdown layer handler" );
        }

        @Override
        public synchronized void updateSceneGraph() {
            // An empty array still gets pushed with length zero, which is how deleteLayers takes
            // effect.
            if ( displayCollection != null && isNodeDataDirty ) {
                LOGGER.debug( "set layers to display collection" );
                displayCollection.setLayers( layers, layers.length );
                isNodeDataDirty = false;
            }
        }

        public synchronized void deleteLayers() {
            LOGGER.debug( "delete layers at layer handler" );
            // A new empty array replaces the old one instead of clearing it, so the lists passed
            // earlier are untouched.
            layers = new Layer[0];
            isNodeDataDirty = true;
        }

        @Override
        public String toString() {
            return "LayerHandler; SubElement of renderElement/Render";
        }
    }

    public boolean isRendererEnabled() {
        if ( singleThreadRenderManager == null )  return false;
        else  return singleThreadRenderManager.isEnabled();
    }



    /**
     * Only stores the reference; the pipeline is built from it later by initRender.
     */
    public void setCanvasElement( CanvasElement i_canvasElement ) {
        this.canvasElement = i_canvasElement;
    }

    public void addBranch3DElement( Branch3DElement child ) {
        branch3dList.add( child );
        updateLayer();
    }

    /**
     * ArrayList rejects an index below zero or above the current size with
     * IndexOutOfBoundsException, and in that case updateLayer is not reached.
     */
    public void addBranch3DElement( int index, Branch3DElement child ) {
        branch3dList.add( index, child );
        updateLayer();
    }

    /**
     * Removes the first equal entry; an absent child leaves the list unchanged, but the layers are
     * still rebuilt.
     */
    public void removeBranch3DElement( Branch3DElement child ) {
        branch3dList.remove( child );
        updateLayer();
    }

    public int getBranchListSize() {
        return branch3dList.size();
    }



    public void addOverlayElement( OverlayElement child ) {
        overlayList.add( child );
        updateLayer();
    }

    public void addOverlayElement( int index, OverlayElement child ) {
        overlayList.add( index, child );
        updateLayer();
    }

    public void removeOverlayElement( OverlayElement child ) {
        overlayList.remove( child );
        updateLayer();
    }

    public int getOverlayListSize() {
        return overlayList.size();
    }
}
