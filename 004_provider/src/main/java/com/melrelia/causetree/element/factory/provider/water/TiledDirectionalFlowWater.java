/*
 * Builds a shaded water shape from a WaterElement and keeps its shader uniforms moving each frame.
 * The constructor assembles a material, four texture units (normal map, cube-map background, flow
 * and water colour), a GLSL program loaded from the element's shader files, and the shape, then
 * adds the shape to the element's group. On each frame, updateSceneGraph asks the live
 * ShaderArguments for a data callback, and updateNodeDataChanges then advances the clock and
 * writes frameTime and the inverse view matrix. The latest camera matrix arrives through update
 * and is shared with that callback under the object's lock.
 */
package com.melrelia.causetree.element.factory.provider.water;

import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.causetree.element.factory.provider.texture.ImageDescription;
import com.melrelia.causetree.element.factory.provider.utils.BufferedImageManager;
import com.melrelia.causetree.element.factory.provider.utils.TextureComponentManager;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.GLSLangShader;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.PolygonAttributes;
import org.j3d.aviatrix3d.ShaderArguments;
import org.j3d.aviatrix3d.ShaderObject;
import org.j3d.aviatrix3d.ShaderProgram;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureAttributes;
import org.j3d.aviatrix3d.TextureComponent;
import org.j3d.aviatrix3d.TextureCubicEnvironmentMap;
import org.j3d.aviatrix3d.TextureSource;
import org.j3d.aviatrix3d.TextureUnit;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.util.MatrixUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiledDirectionalFlowWater implements Water {
	private static final Logger LOGGER = LoggerFactory.getLogger(TiledDirectionalFlowWater.class);

	private ShaderObject vertexShader;
	private ShaderObject fragmentShader;
	private ShaderProgram shaderProgram;
	private GLSLangShader shader;
	private Material material;
	private ShaderArguments shaderArguments;
	private Geometry geometry;
	private Shape3D shape;
	private Appearance appearance;
	private TextureUnit[] textureUnits;
	private WaterElement waterElement;
	/**
	 * logFetched alternates: one updateSceneGraph call requests the shader info logs, the next
	 * prints any non-empty ones and clears the flag. needToFetchLog is never cleared here, so the
	 * cycle repeats for the object's whole life.
	 */
	private boolean needToFetchLog = true;
	private boolean logFetched;
	/**
	 * Starts at 0, so on the first tick the gap since the epoch is far over one second, and
	 * calculateFrameTime counts it as 0.
	 */
	private long lastTime;
	private float time;
	/**
	 * Identity until the first update call; its inverse feeds the viewMatrixInverse uniform.
	 */
	private Matrix4d viewMatrix = new Matrix4d();

	private TextureUnit textureUnit3;

	private TextureUnit textureUnit0;
	private TextureUnit textureUnit1;
	private TextureUnit textureUnit2;

	public TiledDirectionalFlowWater(WaterElement waterElement) {
		this.waterElement = waterElement;
		geometry = waterElement.waterGeometry;
		material = buildMaterial();

		// The texture units are built before the shader because the shader arguments bind samplers
		// by unit index.
		textureUnit0 = buildNormalTextureUnit();
		textureUnit1 = buildBackgroundTextureUnit();
		textureUnit2 = buildFlowTextureUnit();
		textureUnit3 = buildWaterTextureUnit();
		// The order of this array sets the unit indices, which must match the sampler numbers 0 to
		// 3 in buildShaderArguments.
		textureUnits = new TextureUnit[] { textureUnit0, textureUnit1, textureUnit2, textureUnit3 };

		shader = buildShader();
		shaderArguments = buildShaderArguments();
		viewMatrix.setIdentity();
		shader.setShaderArguments(shaderArguments);

		// Requires shaderArguments to be set already. The first uniforms use time 0 and the
		// identity matrix, whose inverse is again the identity.
		setDynamicShaderArguments(0.0f, viewMatrix);

		appearance = buildAppearance();
		appearance.setMaterial(material);
		appearance.setTextureUnits(textureUnits, textureUnits.length);
		appearance.setShader(shader);

		shape = new Shape3D();
		shape.setAppearance(appearance);
		shape.setGeometry(geometry);

		this.waterElement.waterGroup.addChild(shape);
	}

	@Override
	public synchronized void update(Matrix4d viewMatrix) {
		// Keeps the caller's matrix object itself, so later changes the caller makes to it show in
		// the next uniform update.
		this.viewMatrix = viewMatrix;
	}

	@Override
	public synchronized void updateNodeBoundsChanges(Object data) {
	}

	@Override
	public synchronized void updateNodeDataChanges(Object data) {
		// Only the ShaderArguments callback moves the clock; other node data is ignored.
		if (!(data instanceof ShaderArguments)) {
			return;
		}
		if (shaderArguments != null) {
			calculateFrameTime();
			setDynamicShaderArguments(time, viewMatrix);
		}
	}

	/**
	 * Converts the millisecond gap to seconds and adds it to time. For example, 16 ms adds 0.016,
	 * while a 1500 ms gap adds 0, so pauses and the first tick don't make the flow jump.
	 */
	private void calculateFrameTime() {
		long currentTime = System.currentTimeMillis();
		float frameTime = Long.valueOf(currentTime - lastTime).floatValue() * 0.001f;
        if (frameTime > 1.0f) {
            frameTime = 0.0f;
        }
        time += frameTime;
        lastTime = currentTime;
	}

	@Override
	public synchronized void updateSceneGraph() {
		try {
			// dataChanged is called only while the arguments are live, and it leads to the
			// updateNodeDataChanges callback.
			if (shaderArguments != null && shaderArguments.isLive()) {
				shaderArguments.dataChanged(this);
			}

			// Logs requested now can be read only on a later frame, so the next call prints them.
			if (needToFetchLog && !logFetched) {
				vertexShader.requestInfoLog();
				fragmentShader.requestInfoLog();
				shaderProgram.requestInfoLog();
				logFetched = true;
			} else if (logFetched) {
				String vertexLog = vertexShader.getLastInfoLog();
				if (vertexLog != null && !vertexLog.isEmpty()) {
					System.out.println(new StringBuilder("Last vertex shader message:\n").append(vertexLog).toString());
				}

				String fragmentLog = fragmentShader.getLastInfoLog();
				if (fragmentLog != null && !fragmentLog.isEmpty()) {
					System.out
							.println(new StringBuilder("Last fragment shader message:\n").append(fragmentLog).toString());
				}
				String programLog = shaderProgram.getLastInfoLog();
				if (programLog != null && !programLog.isEmpty()) {
					System.out.println(new StringBuilder("Last program shader message:\n").append(programLog).toString());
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
	}

	private Appearance buildAppearance() {
		Appearance appearance = new Appearance();

		PolygonAttributes pa = new PolygonAttributes();
		pa.setCulledFace(0);
		pa.setAntiAliased(false);
		// Polygon offset factor and units of 1.0 shift the surface's depth values to reduce
		// fighting with coplanar geometry.
		pa.setPolygonOffset(1.0f, 1.0f);
		pa.setDrawMode(true, 6914);
		pa.setDrawMode(false, 6914);
		appearance.setPolygonAttributes(pa);
		return appearance;
	}

	/**
	 * Ambient, diffuse and emissive colours share alpha 0.38, while specular stays at full alpha
	 * with black colour and zero shininess.
	 */
	private Material buildMaterial() {
		material = new Material();
		material.setAmbientColor(new float[] { 0.588235f, 0.588235f, 0.588235f, 0.38f });
		material.setDiffuseColor(new float[] { 1.000000f, 1.000000f, 1.000000f, 0.38f });
		material.setEmissiveColor(new float[] { 0.000000f, 0.000000f, 0.000000f, 0.38f });
		material.setSpecularColor(new float[] { 0.0f, 0.0f, 0.0f, 1.0f });

		material.setLightingEnabled(true);
		material.setColorMaterialEnabled(true);
		material.setShininess(0.0f);
		return material;
	}

	private TextureUnit buildNormalTextureUnit() {
		// The key is the plain description of normalFilePath, so any other user of the same path
		// with no flags shares this cached component.
		TextureComponent textureComponent0 = TextureComponentManager.getInstance()
				.getTextureComponent(BufferedImageManager
						.buildImageDescription(waterElement.normalFilePath, false, false));

		Texture2D texture0 = new Texture2D();
		texture0.setSources(0, // level
				6408, // internal format
				new TextureSource[] { textureComponent0 }, // sources
				1); // number of sources

		texture0.setMinFilter(3);
		texture0.setMagFilter(3);
		texture0.setBoundaryModeS(10497);
		texture0.setBoundaryModeT(10497);
		texture0.setAnisotropicFilterDegree(1.0f);
		texture0.setGenerateMipMap(false);

		TextureAttributes textureAttribute0 = new TextureAttributes();
		textureAttribute0.setTextureMode(3042);
		textureAttribute0.setCombineMode(false, 8448);
		textureAttribute0.setCombineOperand(false, 2, 771);
		textureAttribute0.setCombineSource(false, 2, 34167);

		TextureUnit textureUnit0 = new TextureUnit();
		textureUnit0.setTexture(texture0);
		return textureUnit0;
	}

	/**
	 * A cube map needs six faces. In colour mode a 1x1 image of backgroundColor, named by the
	 * element name plus "/backgroundColor" (element "lake" gives "lake/backgroundColor"), fills
	 * all six slots. Otherwise each of backgroundFilePaths becomes a description with both flags
	 * false, and setSources reads six entries.
	 */
	private TextureUnit buildBackgroundTextureUnit() {
		TextureComponent[] textureComponent1 = null;
		if (waterElement.backgroundColorEnabled) {
			textureComponent1 = new TextureComponent[6];
			String name = new StringBuilder(waterElement.getName().toString()).append("/backgroundColor").toString();
			BufferedImage image = BufferedImageManager.getInstance().getBufferedImage(name, 1, 1,
					waterElement.backgroundColor);
			TextureComponent textureComponentFromColor = TextureComponentManager.getInstance()
					.buildTextureComponentFromImage(name, image);
			Arrays.fill(textureComponent1, textureComponentFromColor);
		} else {
			ImageDescription[] buildImageDescriptionArray = BufferedImageManager.buildImageDescriptionArray(
					waterElement.backgroundFilePaths, new boolean[waterElement.backgroundFilePaths.length],
					new boolean[waterElement.backgroundFilePaths.length]);
			textureComponent1 = TextureComponentManager.getInstance().getTextureComponents(buildImageDescriptionArray);
		}
		TextureCubicEnvironmentMap texture1 = new TextureCubicEnvironmentMap();
		texture1.setSources(0, // level
				6407,
				textureComponent1, 6);

		texture1.setMinFilter(3);
		texture1.setMagFilter(3);
		texture1.setBoundaryModeS(33071);
		texture1.setBoundaryModeT(33071);
		texture1.setAnisotropicFilterDegree(1.0f);

		TextureUnit textureUnit1 = new TextureUnit();
		textureUnit1.setTexture(texture1);
		return textureUnit1;
	}

	/**
	 * In colour mode a 1x1 image of flowColor, named by the element name plus "/flowColor", is
	 * built and registered in the cache. Otherwise the component comes from flowFilePath with both
	 * flags false.
	 */
	private TextureUnit buildFlowTextureUnit() {
		TextureComponent textureComponent2 = null;
		if (waterElement.flowColorEnabled) {
			String name = new StringBuilder(waterElement.getName().toString()).append("/flowColor").toString();
			BufferedImage image = BufferedImageManager.getInstance().getBufferedImage(name, 1, 1,
					waterElement.flowColor);
			textureComponent2 = TextureComponentManager.getInstance().buildTextureComponentFromImage(name, image);
		} else {
			ImageDescription buildImageDescription = BufferedImageManager.buildImageDescription(waterElement.flowFilePath,
					false, false);
			textureComponent2 = TextureComponentManager.getInstance()
					.getTextureComponent(buildImageDescription);
		}

		Texture2D texture2 = new Texture2D();
		texture2.setSources(0, 6408, new TextureSource[] { textureComponent2 }, 1);

		texture2.setMinFilter(3);
		texture2.setMagFilter(3);
		texture2.setBoundaryModeS(33071);
		texture2.setBoundaryModeT(33071);

		TextureUnit textureUnit2 = new TextureUnit();
		textureUnit2.setTexture(texture2);
		return textureUnit2;
	}

	/**
	 * Same choice as the flow unit: a 1x1 image of waterColor named by the element name plus
	 * "/waterColor", or the cached component for waterColorPath.
	 */
	private TextureUnit buildWaterTextureUnit() {
		TextureComponent textureComponent3 = null;
		if (waterElement.waterColorEnabled) {
			String name = new StringBuilder(waterElement.getName().toString()).append("/waterColor").toString();
			BufferedImage image = BufferedImageManager.getInstance().getBufferedImage(name, 1, 1,
					waterElement.waterColor);
			textureComponent3 = TextureComponentManager.getInstance().buildTextureComponentFromImage(name, image);
		} else {
			ImageDescription buildImageDescription = BufferedImageManager
					.buildImageDescription(waterElement.waterColorPath, false, false);
			textureComponent3 = TextureComponentManager.getInstance()
					.getTextureComponent(buildImageDescription);
		}

		Texture2D texture3 = new Texture2D();
		texture3.setSources(0, 6408, new TextureSource[] { textureComponent3 }, 1);

		texture3.setMinFilter(3);
		texture3.setMagFilter(3);
		texture3.setBoundaryModeS(33071);
		texture3.setBoundaryModeT(33071);

		TextureUnit textureUnit3 = new TextureUnit();
		textureUnit3.setTexture(texture3);
		return textureUnit3;
	}

	/**
	 * Only the first source of each stage is used. Info logs are requested before compile and link
	 * so updateSceneGraph can print their results.
	 */
	private GLSLangShader buildShader() {
		Path[] vertexShaderPaths = new Path[] { waterElement.vertexShaderFile };
		Path[] fragmentShaderPaths = new Path[] { waterElement.fragmentShaderFile };
		String[] vertexShaderStrings = loadShaderFile(vertexShaderPaths);
		String[] fragmentShaderStrings = loadShaderFile(fragmentShaderPaths);

		vertexShader = new ShaderObject(true);
		vertexShader.setSourceStrings(new String[] { vertexShaderStrings[0] }, 1);
		vertexShader.requestInfoLog();
		vertexShader.compile();

		fragmentShader = new ShaderObject(false);
		fragmentShader.setSourceStrings(new String[] { fragmentShaderStrings[0] }, 1);
		fragmentShader.requestInfoLog();
		fragmentShader.compile();

		shaderProgram = new ShaderProgram();
		shaderProgram.addShaderObject(vertexShader);
		shaderProgram.addShaderObject(fragmentShader);
		shaderProgram.requestInfoLog();
		shaderProgram.link();

		GLSLangShader shader = new GLSLangShader();
		shader.setShaderProgram(shaderProgram);

		return shader;
	}

	private ShaderArguments buildShaderArguments() {
		ShaderArguments shaderArguments = new ShaderArguments();
		shaderArguments.setUniformSampler("normalTexture", 0);
		shaderArguments.setUniformSampler("backgroundTexture", 1);
		shaderArguments.setUniformSampler("flowTexture", 2);
		shaderArguments.setUniformSampler("waterTexture", 3);
		return shaderArguments;
	}

	/**
	 * Takes the inverse of the given matrix into a fresh identity matrix and sends it as one 4x4
	 * uniform with no transpose. New helper objects are made on every call.
	 */
	private void setDynamicShaderArguments(float frameTime, Matrix4d viewMatrix) {
		shaderArguments.setUniform("frameTime", 1, new float[] { frameTime }, 1);

		Matrix4d viewMatrixInverse = new Matrix4d();
		viewMatrixInverse.setIdentity();
		MatrixUtils utils = new MatrixUtils();
		utils.inverse(viewMatrix, viewMatrixInverse);
		float[] viewMatrixInverseFloat = PrimitivObjectArrayConverter
				.convertToFloatArray(MatrixElement.getArrayFromMatrix(viewMatrixInverse));
		shaderArguments.setUniformMatrix("viewMatrixInverse", 4, viewMatrixInverseFloat, 1, false);
	}

	/**
	 * A file that can't be read is logged and becomes an empty string, so buildShader goes on and
	 * compiles empty source instead of throwing.
	 */
	private String[] loadShaderFile(Path[] pathes) {
		String[] strings = new String[pathes.length];
		for (int c = 0; c < pathes.length; c++) {
			try {
				strings[c] = waterElement.factory.systemService.readString(pathes[c]);
			} catch (SystemServiceException ex) {
				LOGGER.error(new StringBuilder("SystemServiceException by load path: ").append(pathes[c]).toString(),
						ex);
				strings[c] = "";
			}
		}
		return strings;
	}
}
