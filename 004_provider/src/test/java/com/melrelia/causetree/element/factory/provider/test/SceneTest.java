/*
 * Builds the scene1 tree "scene.ctr" once for the class and deletes it after all tests have run,
 * so both tests share one live scene. The helpers reach elements under the render group by path
 * and read back shape geometry, bounds and colours. Because rendering updates arrive
 * asynchronously, every check that depends on a command polls with await. The first test covers
 * box, sphere and OBJ geometry, along with saving and loading geometry files. The second covers
 * material, lights, camera, background and a proxy that shares the box's appearance.
 */
package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.background.BackgroundElement;
import com.melrelia.causetree.element.factory.provider.camera.CameraElement;
import com.melrelia.causetree.element.factory.provider.geometry.WavefrontObjectFileManager;
import com.melrelia.causetree.element.factory.provider.light.LightElement;
import com.melrelia.causetree.element.factory.provider.shape3d.Shape3DElement;
import com.melrelia.causetree.element.factory.provider.transform.TransformElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.valuebundle.core.VName;

import java.io.File;
import java.nio.file.Paths;

import org.j3d.aviatrix3d.AmbientLight;
import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.BoxBackground;
import org.j3d.aviatrix3d.ColorBackground;
import org.j3d.aviatrix3d.DirectionalLight;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.PointLight;
import org.j3d.aviatrix3d.SpotLight;
import org.j3d.aviatrix3d.SphereBackground;
import org.j3d.aviatrix3d.Viewpoint;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.renderer.aviatrix3d.nodes.BufferGeometry;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scene tree's elements build their parts from values and answer their commands while it renders. */
public class SceneTest {

	/**
	 * Prefix for shape paths inside the render group; the helpers append a relative path to it.
	 */
	static final String GROUP = "scenetest/render/branch/group/";
	/**
	 * Shared by both tests and set once in buildScene.
	 */
	static Tree tree;

	@BeforeClass
	public static void buildScene() throws Exception {
		tree = build("scene.ctr");
		// The class waits until the box shape is live, that is, attached to the rendered scene,
		// before any test runs.
		await("scene renders", () -> ((Shape3DElement) uncheckedElement(GROUP + "box-transform/box")).getShape().isLive());
	}

	@AfterClass
	public static void deleteScene() throws Exception {
		delete("scenetest");
	}

	/**
	 * Turns the checked exception into an unchecked one, so the lookup can run inside
	 * BooleanSupplier lambdas, which cannot throw checked exceptions.
	 */
	static Object uncheckedElement(String path) {
		try {
			return element(tree, path);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The vertex count of the shape's live geometry, -1 while it has none. */
	static int vertexCount(String shape) {
		BufferGeometry geometry = (BufferGeometry) ((Shape3DElement) uncheckedElement(GROUP + shape)).getShape().getGeometry();
		// Returns -1 while the geometry is null or not yet live, so an await keeps polling instead
		// of failing on null.
		return geometry == null || !geometry.isLive() ? -1 : geometry.getValidVertexCount();
	}

	/** The largest z of the shape's geometry, NaN while it has none. */
	static float top(String shape) {
		org.j3d.aviatrix3d.Geometry geometry = ((Shape3DElement) uncheckedElement(GROUP + shape)).getShape().getGeometry();
		if (geometry == null || geometry.getBounds() == null)
			return Float.NaN;
		float[] min = new float[3], max = new float[3];
		// Fills min and max with the bounding box corners; index 2 is z.
		geometry.getBounds().getExtents(min, max);
		return max[2];
	}

	/**
	 * Adapts getters that fill a caller's float array, so a colour or vector can be compared
	 * inline; only three components are allocated.
	 */
	static float[] color(java.util.function.Consumer<float[]> getter) {
		float[] color = new float[3];
		getter.accept(color);
		return color;
	}

	@Test
	public void geometryFromBoxSphereAndObjFileAndItsFileCommands() throws Exception {
		// A box has 6 faces of 2 triangles each, so 12 triangles × 3 = 36 vertices.
		await("box of 12 triangles", () -> vertexCount("box-transform/box") == 36);
		Assert.assertEquals(1.5f, top("box-transform/box"), 1e-6f);
		Matrix4d transform = new Matrix4d();
		((TransformElement) element(tree, GROUP + "box-transform")).getTransformGroup().getTransform(transform);
		// The box transform moves the box to x = 2.
		Assert.assertEquals(2, transform.m03, 1e-9);
		// Each of the 8 × 4 slice-stack cells yields 2 triangles of 3 vertices: 32 × 6 = 192.
		await("sphere of 8 slices and 4 stacks", () -> vertexCount("sphere") == 8 * 4 * 6);
		await("obj model of two triangles", () -> vertexCount("model") == 6);
		// Reads the wedge's material straight from its OBJ file, independent of the scene: "red"
		// has diffuse (1, 0, 0).
		Assert.assertArrayEquals(new float[] { 1, 0, 0 },
				WavefrontObjectFileManager.getObjectFile(Paths.get(System.getProperty("user.dir"), "src/test/projects/scene1/models/wedge.obj").toAbsolutePath())
						.getMaterialDataMap().get("red").getDiffuse(), 0f);

		// the wedge is saved, the model shows a loaded quad (one four-cornered face, no texture
		// coordinates, no normals, no line break after it), which is saved too, then the saved wedge
		// and the saved quad
		Object geometry = element(tree, GROUP + "model/geometry");
		// Two temporary targets, one for the wedge and one for the quad, both removed when the JVM
		// exits.
		File saved = File.createTempFile("scene1-", ".obj"), savedQuad = File.createTempFile("scene1-", ".obj");
		saved.deleteOnExit();
		savedQuad.deleteOnExit();
		// Saves the wedge before the load below replaces it.
		send(geometry, "save-geometry-file-command", "geometry-file", saved.toURI());
		send(geometry, "load-geometry-file-command", "geometry-file", new File("src/test/projects/scene1/models/quad.obj").getAbsoluteFile().toURI(), "alias-name", "quad");
		// The quad's single four-cornered face becomes two triangles (6 vertices) lying flat at z
		// = 0.
		await("model shows the loaded quad as two triangles", () -> top("model") == 0f && vertexCount("model") == 6);
		send(geometry, "save-geometry-file-command", "geometry-file", savedQuad.toURI());
		// Each load uses a different alias name.
		send(geometry, "load-geometry-file-command", "geometry-file", saved.toURI(), "alias-name", "saved");
		// A top of 2 tells the reloaded wedge apart from the flat quad.
		await("model shows the saved wedge", () -> top("model") == 2f);
		Assert.assertEquals(6, vertexCount("model"));
		send(geometry, "load-geometry-file-command", "geometry-file", savedQuad.toURI(), "alias-name", "saved-quad");
		await("model shows the saved quad", () -> top("model") == 0f && vertexCount("model") == 6);
	}

	@Test
	public void materialLightsCameraBackgroundAndProxyFollowValuesAndCommands() throws Exception {
		// The same Material instance is polled after the command, so the command must update this
		// object rather than replace it.
		Material material = ((Shape3DElement) element(tree, GROUP + "box-transform/box")).getShape().getAppearance().getMaterial();
		await("material from values", () -> color(material::getAmbientColor)[0] == 0.5f && color(material::getDiffuseColor)[1] == 0.5f);
		// another tree's render element going away leaves this scene's updates running
		build("canvas.ctr");
		// Builds and removes another tree with a render element, then checks that commands to this
		// scene still take effect.
		delete("canvastest");
		send(element(tree, GROUP + "box-transform/box/appearance/material"), "material-command", "color-target", 0, "ambient-color", new Float[] { 0f, 0f, 1f },
				"diffuse-color", new Float[] { 1f, 1f, 0f }, "specular-color", new Float[] { 1f, 1f, 1f }, "emissive-color", new Float[] { 0f, 0f, 0f },
				"shininess", 0.5f, "transparency", 0.25f, "lighting", true, "color-material", false);
		await("material by command", () -> color(material::getAmbientColor)[2] == 1f && material.getTransparency() == 0.25f);
		Appearance appearance = ((Shape3DElement) element(tree, GROUP + "copy")).getShape().getAppearance();
		// The proxy "copy" must hold the very material instance of the box.
		Assert.assertSame("proxy shares the box's appearance", material, appearance == null ? null : appearance.getMaterial());

		// One light hangs directly under the branch, the other inside the group.
		LightElement lamp = element(tree, "scenetest/render/branch/lamp"), light = element(tree, GROUP + "light");
		await("point light under the branch", () -> lamp.getLight() instanceof PointLight && lamp.getLight().isLive()
				&& color(((PointLight) lamp.getLight())::getPosition)[2] == 3f);
		await("directional light in the group", () -> light.getLight() instanceof DirectionalLight && light.getLight().isLive() && light.getLight().isEnabled());
		send(light, "light-state-command", "light-switch", false);
		await("switched off", () -> !light.getLight().isEnabled());
		// Sending spot-light as light-type replaces the light object, which is why the await
		// checks instanceof and liveness again.
		send(light, "light-command", "light-switch", true, "light-type", "spot-light", "ambient-color", new Float[] { 0.1f, 0.1f, 0.1f },
				"diffuse-color", new Float[] { 0.9f, 0.8f, 0.7f }, "specular-color", new Float[] { 1f, 1f, 1f }, "position", new Float[] { 0f, 4f, 0f },
				"direction", new Float[] { 0f, -1f, 0f }, "attenuation", new Float[] { 1f, 0f, 0f }, "cut-off-angle", 0.3f,
				"drop-off-rate-exponent", 0.5f, "global-only", false);
		await("spot light by command", () -> light.getLight() instanceof SpotLight && light.getLight().isLive() && light.getLight().isEnabled()
				&& color(((SpotLight) light.getLight())::getPosition)[1] == 4f && color(((SpotLight) light.getLight())::getDirection)[1] == -1f
				&& ((SpotLight) light.getLight()).getCutOffAngle() == 0.3f);
		// color-command changes only the colours; the light stays a spot light.
		send(light, "color-command", "ambient-color", new Float[] { 0.2f, 0.2f, 0.2f }, "diffuse-color", new Float[] { 0.5f, 0.5f, 0.5f },
				"specular-color", new Float[] { 0f, 0f, 0f });
		await("light colours by command", () -> color(light.getLight()::getDiffuseColor)[0] == 0.5f);
		send(light, "light-command", "light-switch", true, "light-type", "ambient-light", "ambient-color", new Float[] { 0.3f, 0.3f, 0.3f },
				"diffuse-color", new Float[] { 0f, 0f, 0f }, "specular-color", new Float[] { 0f, 0f, 0f }, "position", new Float[] { 0f, 0f, 0f },
				"direction", new Float[] { 0f, 0f, -1f }, "attenuation", new Float[] { 1f, 0f, 0f }, "cut-off-angle", 0f,
				"drop-off-rate-exponent", 0f, "global-only", false);
		await("ambient light by command", () -> light.getLight() instanceof AmbientLight && light.getLight().isLive()
				&& color(light.getLight()::getAmbientColor)[0] == 0.3f);

		CameraElement camera = element(tree, "scenetest/render/branch/camera-transform/camera");
		Viewpoint viewpoint = camera.getViewpoint();
		await("camera values", () -> viewpoint.isHeadlightEnabled() && viewpoint.isGlobalAmbientLightEnabled()
				&& color(viewpoint::getGlobalAmbientColor)[2] == 0.3f);
		// Changes one value in the camera's config, then applies the whole value bundle collection
		// again.
		camera.getConfigHandler().addValue(new VName("camera"), new VName("global-ambient-color"), new Float[] { 0.4f, 0.5f, 0.6f });
		camera.setConfigValues(camera.getConfigHandler().getValueBundleCollection());
		await("new ambient colour while the lighting stays on", () -> color(viewpoint::getGlobalAmbientColor)[2] == 0.6f);

		BackgroundElement background = element(tree, "scenetest/render/branch/background");
		await("colour background", () -> background.getBackground() instanceof ColorBackground && background.getBackground().isLive());
		String image = new File("src/test/projects/scene1/images/sky.png").getAbsoluteFile().toURI().toString();
		// A sphere background takes one image URI.
		send(background, "background-command", "background-type", "sphere", "background-color", new Float[] { 0f, 0f, 0f, 1f },
				"background-file", new java.net.URI[] { new java.net.URI(image) });
		await("sphere background", () -> background.getBackground() instanceof SphereBackground && background.getBackground().isLive());
		// A box background takes six images, one per side; here all six are the same sky.
		java.net.URI[] six = new java.net.URI[6];
		java.util.Arrays.fill(six, new java.net.URI(image));
		send(background, "background-command", "background-type", "box", "background-color", new Float[] { 0f, 0f, 0f, 1f }, "background-file", six);
		await("box background", () -> background.getBackground() instanceof BoxBackground && background.getBackground().isLive());
	}
}
