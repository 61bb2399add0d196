package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.factory.provider.utils.CameraPositionUpdatable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.GLSLangShader;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.PolygonAttributes;
import org.j3d.aviatrix3d.ShaderArguments;
import org.j3d.aviatrix3d.ShaderObject;
import org.j3d.aviatrix3d.ShaderProgram;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureSource;
import org.j3d.aviatrix3d.TextureUnit;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.renderer.aviatrix3d.nodes.IndexedTriangleArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class combines all information to interact with the terrain (mesh).
 *
 * It uses always the same Shape3D instance within the terrain group of the
 * scenegraph. This approach ensures that this class needs only one scenegraph
 * item for rendering.
 */
public class BufferedNodeTerrain implements Terrain, CameraPositionUpdatable {

    /**
     * The logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BufferedNodeTerrain.class);

    /**
     * Elevation data to build the mesh
     */
    Elevation elevation;

    /**
     * Altitude scale data
     */
    ElevationScale elevationScale;

    /**
     * The triangle array that represents the displayed geometry
     */
    private IndexedTriangleArray triangleArray;

    /**
     * The array of texture units that have the texture to display;
     */
    private TextureUnit[] textureUnitArray;
    /**
     * Passed to generateWorldTiledTexCoords in the constructor. Field initializers run before the
     * constructor body, so the value is already 100 there. On a 1025-point grid that gives just
     * under 100 texture repeats per axis.
     */
    private float textureTileFactor = 100;

    /**
     * the vertex shader object
     */
    private ShaderObject vertexShader;
    /**
     * the fragment shader object
     */
    private ShaderObject fragmentShader;
    /**
     * the shader program
     */
    private ShaderProgram shaderProgram;
    /**
     * the shader arguments
     */
    private ShaderArguments shaderArguments;
    /**
     * log requested flag
     */
    private boolean logFetched;
    /**
     * need to fetch log flag
     */
    private boolean needToFetchLog = true;

    /**
     * the shader
     */
    private GLSLangShader shader;
    /**
     * shader appearance
     */
    private Appearance appearance;

    /**
     * shape3D with geometry and appearance
     */
    private Shape3D shape;

    /**
     * view position (the camera position in cartesian coordinates)
     */
    double[] viewPosition = {0, 0, 0};

    /**
     * The root of this level of detail tree
     */
    BufferedNode rootNode;
    /**
     * Dynamic vertices buffer
     */
    FloatBuffer dynamicV;
    /**
     * dynamic vertices array index
     */
    int dynamicVCount;
    /**
     * Dynamic indices array
     */
    int[] dynamicI;
    /**
     * dynamic index array index
     */
    int dynamicICount;
    /**
     * Dynamic index list
     */
    List<Integer> indexList;

    /**
     * Static texture coordinates
     */
    float[] staticT;

    /**
     * Dynamic texture array
     */
    FloatBuffer dynamicT;

    /**
     * dynamic texture array index
     */
    int dynamicTCount;

    /**
     * Static color coordinates
     */
    float[] staticC;

    /**
     * Dynamic color array
     */
    FloatBuffer dynamicC;
    /**
     * Helper array for content calculations
     */
    float[] pointHeight = new float[3];
    /**
     * Helper array for content calculations
     */
    int[] pointIndex = new int[3];

    /**
     * lod factor for smoothing level of detail
     */
    float lodFactor = 1.0f;

    /**
     * max level of subdivision
     */
    int maxLevel;

    /**
     * boundsChanged flag
     */
    private boolean isNodeBoundsDirty;
    /**
     * dataChanged flag
     */
    private boolean isNodeDataDirty;

    /**
     * Create a new terrain that has the given elevation at the
     * points. The points represent a square grid using the horizontal
     * resolution to determine the width and depth, measured in points.
     * 
     * @param elevation the elevation data
     * @param altitudes the altitude values of the points on the terrain
     * @param terrainGroup the terrain group
     * @param textureSources the texture sources array
     * @param megaTextureSource the mega texture source
     */
    public BufferedNodeTerrain(Elevation elevation,
                         ElevationScale altitudes, 
                         Group terrainGroup,
                         TextureSource[] textureSources,
                         TextureSource megaTextureSource) {

        this.elevation = elevation;
        elevationScale = altitudes;

        // This is the integer part of log2(resolution - 1), minus one. 1025 points span 1024 =
        // 2^10 cells, which gives 9.
        maxLevel = (int)(Math.log(elevation.getHorizontalResolution()-1)/Math.log(2))-1;

        // If this returns null, allocateMemory replaces it with an opaque all-white color array.
        staticC = elevation.getRandomColors();

        // world tiled texture, for megatexturing
        staticT = elevation.generateWorldTiledTexCoords(textureTileFactor);

        // Allocate the memory for all the elements of the model.
        allocateMemory();

        // need the Texture unit, to only create ones instance
        textureUnitArray = new TextureUnit[textureSources.length + 1];
        // Slots 0..N-1 hold the given sources in order. The mega texture takes the extra last slot
        // N, so its sampler uniform is named "texture" + N.
        buildTextureUnits(textureSources);
        textureUnitArray[textureSources.length] = buildMegaTextureUnits(megaTextureSource);
        // Must run after textureUnitArray is allocated, because it creates one sampler uniform per
        // slot, including the mega texture slot.
        buildShaderArguments();
        buildShader();
        // shader stays null until buildShader has run, so this call has to come after it.
        shader.setShaderArguments(shaderArguments);
        
        // initialize the appearance
        createAppearance();
        appearance.setShader(shader);

        // one shape3D and triangleArray are reused - the renderer needs to
        // update the indices
        shape = new Shape3D();
        // This single triangle array is the only geometry ever attached. Updates rewrite its
        // buffers through the boundsChanged/dataChanged callbacks instead of replacing it.
        triangleArray = new IndexedTriangleArray();
        shape.setGeometry(triangleArray);
        shape.setAppearance(appearance);
        // The shape is added only once. The callbacks only run after the group is part of a live
        // scene graph (see updateSceneGraph).
        terrainGroup.addChild(shape);
    }

    /**
     * Update the status with the given camera view matrix. This method will
     * update the data structure.
     *
     * @param viewMatrix the new view matrix of the camera
     */
    @Override
    public synchronized void update(Matrix4d viewMatrix) {
        // Retrieve the new position for this update from the camera view matrix
        viewPosition = new double[3];
        // Reads the translation column (m03, m13, m23) of the given matrix.
        viewPosition[0] = viewMatrix.m03;
        viewPosition[1] = viewMatrix.m13;
        viewPosition[2] = viewMatrix.m23;
        viewPosition = viewPosition.clone();

        long startUpdateTime = System.nanoTime();
        // The counters and indexList restart at zero so the rebuild writes from the start of the
        // preallocated buffers.
        dynamicVCount = 0;
        dynamicTCount = 0;
        dynamicICount = 0;

        indexList.clear();
        // A new root is built on every call, so the whole tree is regenerated rather than patched.
        rootNode = new BufferedNode(this, elevation.getHorizontalResolution(), 0, elevation.getHorizontalResolution() / 2, elevation.getHorizontalResolution() / 2);
        rootNode.buildGeometry();

        long durationUpdateTime = System.nanoTime() - startUpdateTime;
        // Integer division truncates to whole milliseconds, so an update shorter than 1 ms logs 0.
        LOGGER.debug("terrain update time ms: " + durationUpdateTime / (1000 * 1000));

        // This only marks the data as changed; updateSceneGraph applies it later. All of these
        // methods synchronize on this object, so a rebuild never overlaps the hand-over of the
        // buffers.
        isNodeBoundsDirty = true;
        isNodeDataDirty = true;
    }


    ///////////////////////////////////////////////////////////////////////////////////
    // Area to handle allocating of memory
    ///////////////////////////////////////////////////////////////////////////////////
    /**
     * Allocate the memory that will be used for the triangle array: texture
     * coordinates, colors, vertices and indices sized by the elevation grid.
     */
    private void allocateMemory() {
        // 1025 * 1025 = 1,050,625 grid points. Each buffer below is sized per point.
        int indexesCount = elevation.getHorizontalResolution() * elevation.getHorizontalResolution();

        // only initialize texture coordinates, colors and index
        if (staticT == null) {
            // These fallbacks only apply when the generators called in the constructor returned
            // null.
            staticT = new float[indexesCount * 2];
        }

        if (staticC == null) {
            staticC = new float[indexesCount * 4];
            Arrays.fill(staticC, 1);
        }

        // need to length 3 times indexesCount, because there could be all
        // coordinates within one BufferedNode
        dynamicV = allocateFloatBufferArray(indexesCount * 3);

        // dynamicV, dynamicT and dynamicC take 3, 2 and 4 floats per point. For 1025 points that
        // is about 12.6, 8.4 and 16.8 MB of direct memory.
        dynamicT = allocateFloatBufferArray(indexesCount * 2);
        dynamicC = allocateFloatBufferArray(indexesCount * 4);
        // Five ints per grid point, 5,253,125 entries in total. Only the first dynamicICount
        // entries are handed to the triangle array.
        dynamicI = new int[indexesCount * 5];

        // This is only the initial capacity. On each update the list is cleared, not reallocated.
        indexList = new ArrayList<>(indexesCount);

    }

    /**
     * Allocates a direct float buffer in native byte order.
     * 
     * @param bufferSize size of the buffer to allocate
     * @return allocated FloatBuffer
     */
    private static FloatBuffer allocateFloatBufferArray(int bufferSize) {
        // Four bytes per float. Native byte order makes the float view read and write in the
        // platform's order. The view starts at position 0 with a capacity of bufferSize floats.
        ByteBuffer buf = ByteBuffer.allocateDirect(4 * bufferSize);
        buf.order(ByteOrder.nativeOrder());
        return buf.asFloatBuffer();
    }


    /***********************************************/
    /** Area to handle creation of the environment */
    /***********************************************/

    /**
     * Create the appearance of the terrain with its polygon attributes and
     * texture units.
     */
    private void createAppearance() {

        appearance = new Appearance();
        PolygonAttributes pa = new PolygonAttributes();
        pa.setCulledFace(0);
        pa.setAntiAliased(false);

        // bias of "1" in order to not see artifacts of line pixels
        pa.setPolygonOffset(1, 1);
        // The constructor builds textureUnitArray before calling this method, so the texture
        // branch is taken there. The draw-mode branch only runs when there are no texture units.
        if (textureUnitArray != null) {
            appearance.setTextureUnits(textureUnitArray, textureUnitArray.length);
        } else {
            // Set the draw mode of normal and reverse-facing polygons
            pa.setDrawMode(true, 6914);
            pa.setDrawMode(false, 6914);
        }

        appearance.setPolygonAttributes(pa);
    }

    /**
     * Builds texture units for the given texture sources.
     * 
     * @param textureSources the texture sources array
     */
    private void buildTextureUnits(TextureSource[] textureSources) {
        // Unit c gets textureSources[c], which keeps the order that the samplers
        // texture0..textureN-1 refer to.
        for (int c = 0; c < textureSources.length; c++) {
            textureUnitArray[c] = new TextureUnit();
            Texture2D texture = new Texture2D();
            texture.setSources(0, 6407, new TextureSource[] {textureSources[c]}, 1);

            texture.setMinFilter(1);
            texture.setMagFilter(1);

            // Repeat the texture in t and s
            texture.setBoundaryModeS(10497);
            texture.setBoundaryModeT(10497);

            textureUnitArray[c].setTexture(texture);
        }
    }

    /**
     * Builds the mega texture unit for the giving TextureSource
     *
     * @param textureSource the texture source
     * @return the mega texture unit
     */
    private TextureUnit buildMegaTextureUnits(TextureSource textureSource) {
        TextureUnit textureUnit = new TextureUnit();
        Texture2D texture = new Texture2D();
        texture.setSources(0, 6408, new TextureSource[] {textureSource}, 1);

        texture.setMinFilter(1);
        texture.setMagFilter(1);

        // Clamp the edges in t and s
        texture.setBoundaryModeS(33071);
        texture.setBoundaryModeT(33071);

        textureUnit.setTexture(texture);
        return textureUnit;
    }

    /**
     * Create the shader used by the terrain patches. The vertex and fragment shader are read from glsl files in the resources.
     */
    private void buildShader() {

        // Relative resource names resolve against the package of this class.
        String terrainVertex = readFile("terrain-vertex.glsl");
        String terrainFragment = readFile("terrain-fragment.glsl");

        // create the vertex shader and program:
        vertexShader = new ShaderObject(true);
        vertexShader.setSourceStrings(new String[] { terrainVertex }, 1);
        vertexShader.requestInfoLog();
        vertexShader.compile();

        // create the fragment shader and program:
        fragmentShader = new ShaderObject(false);
        fragmentShader.setSourceStrings(new String[] { terrainFragment }, 1);
        fragmentShader.requestInfoLog();
        fragmentShader.compile();

        shaderProgram = new ShaderProgram();

        shaderProgram.addShaderObject(vertexShader);
        shaderProgram.addShaderObject(fragmentShader);
        shaderProgram.requestInfoLog();
        shaderProgram.link();

        shader = new GLSLangShader();
        shader.setShaderProgram(shaderProgram);
    }

    /**
     * Create the shader argument. The shader needs to know which texture is
     * which, therefore a sampler uniform is set for every texture unit.
     */
    private void buildShaderArguments(){

        // The arguments object is created once. A repeated call reuses it and sets the same
        // sampler names again.
        if(shaderArguments==null){
            shaderArguments = new ShaderArguments();
        }

        // adding textue units
        for(int c = 0; c < textureUnitArray.length; c++){
            // Sampler "texture" + c points at texture unit c, so the names and the unit order must
            // match the shader sources.
            shaderArguments.setUniformSampler("texture"+c, c);
        }
    }

    /**
     * Reads a class-path resource as UTF-8 and ends every line with "\n". On IOException the error
     * is logged and the text read so far is returned.
     */
    private String readFile(String filePath) {
        String fileName = filePath;
        String val = "";
        try {
            try (InputStream stream =
                     BufferedNodeTerrain.class.getResourceAsStream(fileName)) {
                InputStreamReader inputStreamReader =
                    new InputStreamReader(stream, "UTF-8");
                BufferedReader r = new BufferedReader(inputStreamReader);
                String l;
                while ((l = r.readLine()) != null) {
                    val += l + "\n";
                }
                stream.close();
            }
        } catch (IOException ex) {
            LOGGER.error("IOException: ", ex);
        }
        return val;
    }


    /**
     * Update the scene graph with the updated vertices and indices.
     * @param changed object the geometry data has changed
     *
     */
    public synchronized void updateNodeBoundsChanges(final Object changed) {
        // Aviatrix3D calls this in response to triangleArray.boundsChanged(this), within the
        // window in which the geometry may be written.
        LOGGER.debug("updateNodeBoundsChanges:" + changed.toString());
        if (changed instanceof IndexedTriangleArray) {
            LOGGER.debug("set new vertices to triangle array");
            try {
                // With no indices, the previous geometry stays in place instead of being replaced
                // by an empty mesh.
                if (dynamicICount != 0) {
                    // Last position value specifies how many elements of the array to use, not how many floats in total
                    triangleArray.setValidVertexCount(dynamicVCount);

                    // coordinates and indicesCount are correct
                    triangleArray.setVertices(3, dynamicV);
                    triangleArray.setIndices(dynamicI, dynamicICount);
                    return;
                }
                LOGGER.debug("dynamicICount is 0");
            } catch (IllegalArgumentException ex) {
                // Failures are only logged. The array keeps whatever was set before the failing
                // call.
                LOGGER.error("IllegalArgumentException: ", ex);
            } catch (InvalidWriteTimingException ex){
                LOGGER.error("InvalidWriteTimingException: ", ex);
            } catch(Exception ex) {
                LOGGER.error("Exception: ",ex);
            }
        }
    }


    /**
     * Update the scene graph with the updated colors and texture coordinates.
     * @param changed object the geometry data has changed
     *
     */
    public synchronized void updateNodeDataChanges(final Object changed) {
        if (changed instanceof IndexedTriangleArray) {
            LOGGER.debug("set new textures to triangle array");

            // Colors are set before the texture check, so they apply even when no texture units
            // exist.
            triangleArray.setColors(true, dynamicC);

            // Takes the easy assumption that if the Arrays aren't populated, then the textures aren't desired in the first place.
            if (textureUnitArray == null || textureUnitArray == null) {
                return;
            }
            try {
                // All entries are 0, so every texture unit reads coordinate set 0, which is the
                // single dynamicT buffer.
                int[] tex_maps = new int[textureUnitArray.length];
                triangleArray.setTextureSetMap(tex_maps, tex_maps.length);

                int[] tex_type = new int[textureUnitArray.length];
                Arrays.fill(tex_type, 2);
                triangleArray.setTextureCoordinates(tex_type, new FloatBuffer[] {dynamicT}, 1);
            } catch (IllegalArgumentException ex) {
                LOGGER.error("IllegalArgumentException: ", ex);
            } catch (InvalidWriteTimingException ex){
                LOGGER.error("InvalidWriteTimingException: ", ex);
            } catch(Exception ex) {
                LOGGER.error("Exception: ",ex);
            }
        }  else if (changed instanceof Shape3D) {
            // A Shape3D source only reattaches the same triangle array.
            shape.setGeometry(triangleArray);
        }
    }

    /**
     * Update the scene graph after the updates have been made by one of the update methods. This should be called from the rendering loop.
     *
     */
    @Override
    public synchronized void updateSceneGraph() {

        try {
            // Callbacks are only requested on live nodes. While the array is not live, both flags
            // stay set, so the pending changes are sent on the first live pass.
            if (triangleArray!=null && triangleArray.isLive()) {
                if (isNodeBoundsDirty) {
                    LOGGER.debug("call terrain '" + triangleArray + "' boundsChanged method");
                    triangleArray.boundsChanged(this);
                    // The flag is cleared only after the request returns. If boundsChanged throws,
                    // the flag stays set and the next call retries.
                    isNodeBoundsDirty = false;
                }
                if (isNodeDataDirty){
                    LOGGER.debug("call terrain '" + triangleArray + "' dataChanged method");
                    triangleArray.dataChanged(this);
                    isNodeDataDirty = false;
                }
            } else {
                LOGGER.debug("no updateSceneGraph of terrain '" + triangleArray + "', bacause it is not live");
            }

            // the shader logs are requested in one pass and printed in the next one
            if (needToFetchLog && !logFetched) {
                // request the log to be returned
                vertexShader.requestInfoLog();
                fragmentShader.requestInfoLog();
                shaderProgram.requestInfoLog();
                logFetched = true;
            }
            else if (logFetched) {
                String log;

                // print out the info log from the vertex shader
                log = vertexShader.getLastInfoLog();
                if (log != null && !log.isEmpty()) {
                    System.out.println("Last vertex shader message:\n" + log);
                }

                // print out the info log from the fragment shader
                log = fragmentShader.getLastInfoLog();
                if (log != null && !log.isEmpty()) {
                    System.out.println("Last fragment shader message:\n" + log);
                }

                // print out the info log from the shader program
                log = shaderProgram.getLastInfoLog();
                if (log != null && !log.isEmpty()) {
                    System.out.println("Last program shader message:\n" + log);
                }

                // needToFetchLog is never cleared, so successive calls alternate between
                // requesting and printing the shader logs.
                logFetched = false;
            }
        }
        catch (InvalidWriteTimingException ex){
            // This only logs a warning. Any dirty flag not yet cleared is retried on the next
            // call.
            LOGGER.warn("InvalidWriteTimingException");
        }
        catch(Exception ex) {
            LOGGER.error("Exception:",ex);
        }
    }

    /**
     * The application is shutting down. Releases the references to the terrain data.
     *
     */
    @Override
    public synchronized void appShutdown() {
        LOGGER.debug("appShutdown");
        // Releases the elevation and buffer data. triangleArray, the shader objects and the scene
        // graph entry are kept.
        elevation = null;
        staticT = null;
        dynamicT = null;
        dynamicV = null;
        staticC = null;
        dynamicC = null;
    }

    @Override
    public float getLevelOfDetail() {
        return lodFactor;
    }


    @Override
    public void setLevelOfDetail(float levelOfDetail) {
        // Stored without any range check.
        this.lodFactor = levelOfDetail;
    }

    /**
     * Get triangle array to build hull
     * 
     * @return the Geometry
     */
    @Override
    public Geometry getGeometry() {
        // The same instance for the whole lifetime of this object.
        return triangleArray;
    }

    @Override
    public String toString() {
        return "NodeTerrain; SubElement of TerrainElement";
    }

    @Override
    public double[] getViewPosition() {
        // Returns the stored array itself. update assigns a new array instead of writing into the
        // old one, so an array returned earlier keeps its old values.
        return viewPosition;
    }
}
