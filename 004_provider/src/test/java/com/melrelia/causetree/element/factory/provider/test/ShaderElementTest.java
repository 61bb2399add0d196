package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.shader.ShaderElement;
import com.melrelia.causetree.element.tree.api.Tree;

import java.net.URI;

import org.j3d.aviatrix3d.Shader;
import org.junit.Assert;
import org.junit.Test;

/**
 * A shader is built from its configured GLSL files; the shader-file-command replaces the vertex
 * shader files, records them as the shader's configuration and builds a new shader from them.
 */
public class ShaderElementTest {

	@Test
	public void shaderFromGlslFilesAndShaderFileCommand() throws Exception {
		Tree tree = build("scene2", "shader.ctr");
		try {
			ShaderElement shaderElement = element(tree, "s2-shader/shape/appearance/shader");
			Shader shader = shaderElement.getShader();
			Assert.assertNotNull("shader", shader);

			URI[] files = { new URI("shaders/wave.vert") };
			deliver(shaderElement, "shader-file-command", "vertex-shader-file", files);
			Assert.assertNotSame("new shader", shader, shaderElement.getShader());
			Assert.assertArrayEquals(files, (URI[]) shaderElement.getConfigHandler().getValue(ShaderElement.SHADER, ShaderElement.VERTEX_SHADER_FILE));
		} finally {
			delete("s2-shader");
		}
	}
}
