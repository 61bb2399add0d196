package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement.UserData;
import com.melrelia.causetree.element.factory.provider.material.MaterialElement;
import com.melrelia.causetree.element.factory.provider.model.ModelElement;
import com.melrelia.causetree.element.factory.provider.shape3d.Shape3DElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.common.utils.ElementPath;

import java.net.URI;

import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Node;
import org.j3d.renderer.aviatrix3d.nodes.BufferGeometry;
import org.junit.Assert;
import org.junit.Test;

/**
 * A model shows the parts of its 3DS file in the rendered scene, each shape tagged with its element
 * path; the model-file-command replaces the model, also after another scene's render element has
 * been decomposed; the import-model-command on a group builds an element for each part of the
 * model, with the model's geometry and material.
 */
public class ModelElementTest {

	@Test
	public void modelFrom3dsFileAndModelFileCommand() throws Exception {
		Tree tree = build("scene2", "model.ctr");
		try {
			ModelElement model = element(tree, "s2-model/render/branch/group/model");
			Group group = model.getModelGroup();
			await("model shown", () -> group.numChildren() == 1 && group.isLive());
			Assert.assertEquals("s2-model/render/branch/group/model/tri", shapePath(group));

			// another scene with a render element comes and goes meanwhile
			build("scene2", "terrain.ctr");
			delete("s2-terrain");
			deliver(model, "model-file-command", "model-file", new URI("models/quad.3ds"), "model-parts", new String[] { "geometry" });
			await("new model shown", () -> shapePath(group).endsWith("/quad"));
		} finally {
			delete("s2-model");
		}
	}

	/** The element path tagged on the first shape of the model shown, "" while it is replaced. */
	private static String shapePath(Group group) {
		try {
			Node shape = ((Group) ((Group) group.getChild(0)).getChild(0)).getChild(0);
			return String.valueOf(((UserData) shape.getUserData()).elementPath);
		} catch (RuntimeException ex) {
			return "";
		}
	}

	@Test
	public void importModelCommandBuildsElementsOfTheModelParts() throws Exception {
		Tree tree = build("scene2", "import.ctr");
		try {
			deliver(element(tree, "s2-import/group"), "import-model-command", "model-file", new URI("models/tri.3ds"));
			String part = "s2-import/group/group_0/tri_0/";
			Assert.assertEquals("matrix", type(tree, part + "tri_0.matrix"));
			Assert.assertEquals("geometry", type(tree, part + "tri_0.shape3d/tri_0.geometry"));
			Assert.assertEquals("transformer", tree.getTreeElement(new ElementPath(part + "tri_0.shape3d")).getParent().getElement().getElementType().getName());
			Shape3DElement shape = element(tree, part + "tri_0.shape3d");
			Assert.assertEquals("the model's triangle", 3, ((BufferGeometry) shape.getShape().getGeometry()).getValidVertexCount());
			MaterialElement material = element(tree, part + "tri_0.shape3d/tri_0.appearance/tri_0.material");
			float[] diffuse = new float[3];
			material.getMaterial().getDiffuseColor(diffuse);
			Assert.assertArrayEquals("the model's red", new float[] { 1, 0, 0 }, diffuse, 0f);
			// the texture file named in the model, beside it in the project
			Assert.assertEquals("texture", type(tree, part + "tri_0.shape3d/tri_0.appearance/tri_0.texture_0"));
		} finally {
			delete("s2-import");
		}
	}

	private static String type(Tree tree, String path) throws Exception {
		return tree.getTreeElement(new ElementPath(path)).getElement().getElementType().getName();
	}
}
