/*
 * Keeps a camera-dependent terrain mesh inside an Aviatrix3D scene graph. The constructor takes
 * fixed per-vertex colours and tiled texture coordinates from the Elevation, sizes the working
 * buffers, sets up one repeating texture unit per source plus a final clamped mega texture,
 * compiles the GLSL program and adds a Shape3D with an empty IndexedTriangleArray to the given
 * group. Each update(viewMatrix) records the camera translation, rebuilds the mesh from a new root
 * Node and marks it dirty. updateSceneGraph then asks the live array for bounds and data
 * callbacks, which copy the shared dynamic buffers into it. Being synchronized, rebuild and copy
 * never overlap.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.factory.provider.utils.CameraPositionUpdatable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.GLSLangShader;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.IndexedTriangleArray;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeTerrain implements Terrain, CameraPositionUpdatable {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeTerrain.class);

    Elevation elevation;
    ElevationScale elevationScale;
    private IndexedTriangleArray triangleArray;
    private TextureUnit[] textureUnitArray;
    private float textureTileFactor = 100f;
    private ShaderObject vertexShader;
    private ShaderObject fragmentShader;
    private ShaderProgram shaderProgram;
    private ShaderArguments shaderArguments;
    private boolean logFetched, needToFetchLog = true;
    private GLSLangShader shader;

    private Appearance appearance;
    private Shape3D shape;
    /**
     * Camera translation from the last update; replaced by a new array on every update.
     */
    double[] viewPosition = new double[] { 0, 0, 0 };

    Node rootNode;

    /**
     * Buffers handed to the triangle array in the callbacks; each Count field marks the used
     * prefix and is zeroed at the start of every update.
     */
    float[] dynamicV;
    int dynamicVCount;
    int[] dynamicI;
    int dynamicICount;
    List<Integer> indexList;

    /**
     * The static arrays come from the Elevation at construction; the dynamic ones are sized in
     * allocateMemory for every grid point.
     */
    float[] staticT, dynamicT;
    int     dynamicTCount;
    float[] staticC, dynamicC;

    float[] pointHeight = new float[3];
    int[]   pointIndex = new int[3];
    /**
     * Only stored and returned by this class.
     */
    float lodFactor = 1;
    int maxLevel;

    /**
     * Set by update and cleared by updateSceneGraph once the matching callback is requested, so a
     * frame without a rebuild requests nothing.
     */
    private boolean isNodeBoundsDirty;
    private boolean isNodeDataDirty;

    public NodeTerrain(Elevation elevation,
                       ElevationScale altitudes,
                       Group terrainGroup,
                       TextureSource[] textureSources,
                       TextureSource megaTextureSource) {

        this.elevation = elevation;
        this.elevationScale = altitudes;
        // Integer part of log2(resolution - 1), less one; for a 1025 grid this is log2(1024) - 1.
        maxLevel = (int) (Math.log(elevation.getHorizontalResolution() - 1) / Math.log(2)) - 1;

        staticC = elevation.getRandomColors();
        staticT = elevation.generateWorldTiledTexCoords(textureTileFactor);

        // Must follow the two assignments above, because it only supplies defaults where the
        // Elevation returned null.
        allocateMemory();

        // One slot per tiled source plus a last slot for the mega texture; three sources give
        // units 0 to 2 tiled and unit 3 mega.
        textureUnitArray = new TextureUnit[textureSources.length+1];
        buildTextureUnits(textureSources);
        textureUnitArray[textureSources.length] = buildMegaTextureUnits(megaTextureSource);

        // Needs textureUnitArray already sized, since it names one sampler per unit, and must run
        // before setShaderArguments below.
        buildShaderArguments();
        buildShader();

        shader.setShaderArguments(shaderArguments);

        // Runs after the texture units exist, so the appearance receives all of them.
        createAppearance();
        appearance.setShader(shader);

        shape = new Shape3D();
        // Starts empty; update fills the buffers and updateSceneGraph pushes them in once the
        // shape is live.
        triangleArray = new IndexedTriangleArray();
        shape.setGeometry(triangleArray);
        shape.setAppearance(appearance);
        terrainGroup.addChild(shape);
    }

    @Override
    public synchronized void update(Matrix4d viewMatrix) {
        // The translation column m03, m13, m23 of the matrix gives the position; a fresh array
        // means arrays returned earlier by getViewPosition keep the older value.
        viewPosition = new double[3];
        viewPosition[0] = viewMatrix.m03;
        viewPosition[1] = viewMatrix.m13;
        viewPosition[2] = viewMatrix.m23;
        viewPosition = viewPosition.clone();

        long t0 = System.nanoTime();

        // Counters and index list start from zero so each rebuild begins with empty buffers rather
        // than appending to the last one.
        dynamicVCount = 0;
        dynamicTCount = 0;
        dynamicICount = 0;
        indexList.clear();

        // The last two arguments are resolution / 2 by integer division, e.g. 512 for a 1025 grid.
        rootNode = new Node(
                this,
                elevation.getHorizontalResolution(),
                0,
                elevation.getHorizontalResolution() / 2,
                elevation.getHorizontalResolution() / 2);
        rootNode.buildGeometry();

        long t1 = System.nanoTime();
        // Integer division, so a rebuild under one millisecond logs 0.
        LOGGER.debug("terrain update time ms: "+(t1 - t0) / (1000 * 1000));

        // Set only after the rebuild has finished; updateSceneGraph, also synchronized, cannot see
        // them mid-rebuild.
        this.isNodeBoundsDirty = true;
        this.isNodeDataDirty = true;
    }

    private void allocateMemory() {
        // One slot per grid point: a 257 grid gives 66,049 points, so 198,147 vertex floats and
        // 330,245 index slots.
        int indexesCount = elevation.getHorizontalResolution() * elevation.getHorizontalResolution();

        // Fallback leaves every texture coordinate at zero.
        if (staticT == null) {
            staticT = new float[indexesCount * 2];
        }
        if (staticC == null) {
            // Four floats (RGBA) per point, all 1, so the fallback colour is opaque white.
            staticC = new float[indexesCount * 4];
            Arrays.fill(staticC, 1);
        }

        dynamicV = new float[indexesCount * 3];
        dynamicT = new float[indexesCount * 2];
        dynamicC = new float[indexesCount * 4];
        dynamicI = new int[indexesCount * 5];

        indexList = new ArrayList<>(indexesCount);
    }

    private void createAppearance() {
        appearance = new Appearance();
        PolygonAttributes polygonAttributes = new PolygonAttributes();
        // no face culling
        polygonAttributes.setCulledFace(0);
        polygonAttributes.setAntiAliased(false);
        polygonAttributes.setPolygonOffset(1.0f, 1.0f);

        if (textureUnitArray != null) {
            appearance.setTextureUnits(textureUnitArray, textureUnitArray.length);
        } else {
            // GL_FILL
            polygonAttributes.setDrawMode(true, 6914);
            polygonAttributes.setDrawMode(false, 6914);
        }
        appearance.setPolygonAttributes(polygonAttributes);
    }

    private void buildTextureUnits(TextureSource[] textureSources) {
        for (int i = 0; i < textureSources.length; i++) {
            // Unit index i matches the sampler named texture i in buildShaderArguments.
            textureUnitArray[i] = new TextureUnit();
            Texture2D texture = new Texture2D();
            // GL_RGB source, repeating in both directions (GL_REPEAT)
            texture.setSources(0, 6407, new TextureSource[] { textureSources[i] }, 1);
            texture.setMinFilter(1);
            texture.setMagFilter(1);
            texture.setBoundaryModeS(10497);
            texture.setBoundaryModeT(10497);
            textureUnitArray[i].setTexture(texture);
        }
    }

    private TextureUnit buildMegaTextureUnits(TextureSource textureSource) {
        TextureUnit megaTextureUnit = new TextureUnit();
        Texture2D megaTexture = new Texture2D();
        // GL_RGBA source, clamped to the edge (GL_CLAMP_TO_EDGE)
        megaTexture.setSources(0, 6408, new TextureSource[] { textureSource }, 1);
        megaTexture.setMinFilter(1);
        megaTexture.setMagFilter(1);
        megaTexture.setBoundaryModeS(33071);
        megaTexture.setBoundaryModeT(33071);
        megaTextureUnit.setTexture(megaTexture);
        return megaTextureUnit;
    }

    private void buildShader() {

        // Names without a leading slash are resolved against this class's package.
        String vertSource = readFile("terrain-vertex.glsl");
        String fragSource = readFile("terrain-fragment.glsl");

        vertexShader = new ShaderObject(true);
        vertexShader.setSourceStrings(new String[] { vertSource }, 1);
        // Requested before compile so the compile output can be read later in updateSceneGraph.
        vertexShader.requestInfoLog();
        vertexShader.compile();

        fragmentShader = new ShaderObject(false);
        fragmentShader.setSourceStrings(new String[] { fragSource }, 1);
        fragmentShader.requestInfoLog();
        fragmentShader.compile();

        shaderProgram = new ShaderProgram();

        shaderProgram.addShaderObject(vertexShader);
        shaderProgram.addShaderObject(fragmentShader);
        shaderProgram.requestInfoLog();
        // Linked only after both shader objects have been added.
        shaderProgram.link();

        shader = new GLSLangShader();
        shader.setShaderProgram(shaderProgram);
    }

    private void buildShaderArguments() {
        if (shaderArguments == null) {
            shaderArguments = new ShaderArguments();
        }
        // Sampler texture<i> reads unit i: two tiled sources give texture0 and texture1, and
        // texture2 for the mega texture.
        for (int i = 0; i < textureUnitArray.length; i++) {
            shaderArguments.setUniformSampler("texture" + i, i);
        }
    }

    private String readFile(String file) {

        // Stays empty if reading fails, so the shader gets an empty source and the error appears
        // only in the log.
        String source = "";

        try (InputStream in = NodeTerrain.class.getResourceAsStream(file)) {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            BufferedReader buffer = new BufferedReader(reader);

            String tempStr;

            while ((tempStr = buffer.readLine()) != null) {
                // readLine strips line terminators; re-adding one keeps each GLSL line, including
                // preprocessor lines, on its own line.
                source += tempStr + "\n";
            }
            in.close();
        } catch (IOException ex) {
            LOGGER.error("IOException: ", ex);
        }
        return source;
    }

    /**
     * Runs as the callback requested by boundsChanged(this) in updateSceneGraph, where Aviatrix3D
     * permits geometry writes; writes at other times raise InvalidWriteTimingException.
     */
    public synchronized void updateNodeBoundsChanges(Object node) {
        LOGGER.debug("updateNodeBoundsChanges:" + node.toString());

        if (node instanceof IndexedTriangleArray) {
            LOGGER.debug("set new vertices to triangle array");
            try {
                // With no indices the array is left untouched, so the previous mesh stays on
                // screen.
                if (dynamicICount != 0) {
                    // Only the first dynamicVCount vertices of the shared buffer count as valid,
                    // and only the first dynamicICount indices are used.
                    triangleArray.setValidVertexCount(dynamicVCount);
                    // three coordinates per vertex
                    triangleArray.setVertices(3, dynamicV);
                    triangleArray.setIndices(dynamicI, dynamicICount);
                } else {
                    LOGGER.debug("dynamicICount is 0");
                }
            } catch (IllegalArgumentException ex) {
                LOGGER.error("IllegalArgumentException: ", ex);
            } catch (InvalidWriteTimingException ex) {
                LOGGER.error("InvalidWriteTimingException: ", ex);
            } catch (Exception ex) {
                LOGGER.error("Exception: ", ex);
            }

        }
    }

    @Override
    public synchronized void updateNodeDataChanges(Object node) {

        if (node instanceof IndexedTriangleArray) {
            LOGGER.debug("set new textures to triangle array");

            // The true flag means colours carry alpha, four floats per vertex, matching the
            // dynamicC layout.
            triangleArray.setColors(true, dynamicC);

            if (textureUnitArray != null && textureUnitArray != null) {
                try {
                    int count = textureUnitArray.length;
                    // Left zero-filled, so every texture unit maps to coordinate set 0, the single
                    // dynamicT set passed below.
                    int[] textureMaps = new int[count];
                    triangleArray.setTextureSetMap(textureMaps, count);
                    int[] textureTypes = new int[count];

                    Arrays.fill(textureTypes, 2);

                    triangleArray.setTextureCoordinates(textureTypes, new float[][] { dynamicT }, 1);
                } catch (IllegalArgumentException ex) {
                    LOGGER.error("IllegalArgumentException: ", ex);
                } catch (InvalidWriteTimingException ex) {
                    LOGGER.error("InvalidWriteTimingException: ", ex);
                } catch (Exception ex) {
                    LOGGER.error("Exception: ", ex);
                }
            }
        } else if (node instanceof Shape3D) {
            shape.setGeometry(triangleArray);
        }
    }

    @Override
    public synchronized void updateSceneGraph() {
        try {
            // A non-live array gets no requests, but the dirty flags stay set, so the next frame
            // tries again.
            if (triangleArray != null && triangleArray.isLive()) {
                if (isNodeBoundsDirty) {
                    LOGGER.debug("call terrain '" + triangleArray + "' boundsChanged method");
                    triangleArray.boundsChanged(this);
                    isNodeBoundsDirty = false;
                }

                if (isNodeDataDirty) {
                    LOGGER.debug("call terrain '" + triangleArray + "' dataChanged method");
                    triangleArray.dataChanged(this);
                    isNodeDataDirty = false;
                }
            } else {
                LOGGER.debug("no updateSceneGraph of terrain '" + triangleArray + "', bacause it is not live");
            }

            // check error or info log of shader compile
            if (needToFetchLog && !logFetched) {
                vertexShader.requestInfoLog();
                fragmentShader.requestInfoLog();
                shaderProgram.requestInfoLog();
                logFetched = true;
            } else if (logFetched) {
                String msg;

                msg = vertexShader.getLastInfoLog();
                if (msg != null && !msg.isEmpty()) {
                    System.out.println("Last vertex shader message:\n" + msg);
                }

                msg = fragmentShader.getLastInfoLog();
                if (msg != null && !msg.isEmpty()) {
                    System.out.println("Last fragment shader message:\n" + msg);
                }

                msg = shaderProgram.getLastInfoLog();
                if (msg != null && !msg.isEmpty()) {
                    System.out.println("Last program shader message:\n" + msg);
                }

                logFetched = false;
            }

        } catch (InvalidWriteTimingException ex) {
            LOGGER.warn("InvalidWriteTimingException");
        } catch (Exception ex) {
            LOGGER.error("Exception:", ex);
        }
    }

    @Override
    public synchronized void appShutdown() {
        LOGGER.debug("appShutdown");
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
        this.lodFactor = levelOfDetail;
    }

    @Override
    public Geometry getGeometry() {
        return triangleArray;
    }

    @Override
    public double[] getViewPosition() {
        return viewPosition;
    }

    @Override
    public String toString() {
        return "NodeTerrain; SubElement of TerrainElement";
    }
}
