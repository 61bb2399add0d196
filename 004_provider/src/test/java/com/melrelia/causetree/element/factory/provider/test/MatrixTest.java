/*
 * Builds the scene1 tree "matrix.ctr" and sends its matrix element a run of commands, each acting
 * on the matrix the previous one left, checking the result as 16 row-major values after each step.
 * It then checks the status codes of the load and save requests. Last, it checks how
 * element-active-command reaches from the root through the transform to the matrix. The tree is
 * deleted in the finally block, so a failed assertion does not leave it behind.
 */
package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.message.api.MessageStatusEnum;

import org.junit.Assert;
import org.junit.Test;

/** The matrix element answers its commands and requests; element-active-command switches root, branch and leaf. */
public class MatrixTest {

	/**
	 * Row-major: index i is row i / 4, column i % 4, so the translation lies at indices 3, 7 and
	 * 11 (m03, m13, m23).
	 */
	static final Double[] IDENTITY = { 1d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 1d };

	/**
	 * Compares all 16 entries within 1e-9 and names a failing entry "m" plus its index.
	 */
	static void assertMatrix(Double[] expected, MatrixElement matrix) {
		Double[] actual = MatrixElement.getArrayFromMatrix(matrix.getMatrix());
		for (int i = 0; i < 16; i++)
			Assert.assertEquals("m" + i, expected[i], actual[i], 1e-9);
	}

	@Test
	public void commandsAndRequestsSetTheMatrix() throws Exception {
		try {
			Tree tree = build("matrix.ctr");
			MatrixElement matrix = element(tree, "matrixtest/transform/matrix");
			send(matrix, "translate-command", "amount", new Double[] { 1d, 2d, 3d });
			assertMatrix(new Double[] { 1d, 0d, 0d, 1d, 0d, 1d, 0d, 2d, 0d, 0d, 1d, 3d, 0d, 0d, 0d, 1d }, matrix);
			// The uniform scale of 2 also doubles the translation column, so (1, 2, 3) becomes (2,
			// 4, 6).
			send(matrix, "scale-command", "scale", 2f);
			assertMatrix(new Double[] { 2d, 0d, 0d, 2d, 0d, 2d, 0d, 4d, 0d, 0d, 2d, 6d, 0d, 0d, 0d, 1d }, matrix);
			// Resets to identity so that the rotation below starts from a clean matrix.
			send(matrix, "matrix-command", "matrix", IDENTITY);
			send(matrix, "rotate-command", "rotation", new Double[] { 0d, Math.PI / 2, 0d });
			// A rotation of pi/2 about y has cos 0 and sin 1, giving m02 = 1 and m20 = -1.
			assertMatrix(new Double[] { 0d, 0d, 1d, 0d, 0d, 1d, 0d, 0d, -1d, 0d, 0d, 0d, 0d, 0d, 0d, 1d }, matrix);
			send(matrix, "look-at-command", "eye", new Double[] { 0d, 0d, 5d }, "center", new Double[] { 0d, 0d, 0d }, "up", new Float[] { 0f, 1f, 0f }, "invert", true);
			// With invert set, the result is the camera's own placement: identity rotation and
			// translation (0, 0, 5).
			assertMatrix(new Double[] { 1d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 1d, 5d, 0d, 0d, 0d, 1d }, matrix);
			send(matrix, "relative-matrix-command", "matrix", new Double[] { 1d, 0d, 0d, 5d, 0d, 1d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 1d });
			// Both rotations are identity, so the translations add: (5, 0, 0) + (0, 0, 5) = (5, 0,
			// 5).
			assertMatrix(new Double[] { 1d, 0d, 0d, 5d, 0d, 1d, 0d, 0d, 0d, 0d, 1d, 5d, 0d, 0d, 0d, 1d }, matrix);
			// from (5, 0, 5) the camera turns to look at the origin: its -z axis points along (-1, 0, -1)
			send(matrix, "center-rotation-command", "center", new Float[] { 0f, 0f, 0f });
			// The third column is the camera's z axis, the opposite of its view direction: (1, 0,
			// 1) normalised has x = sqrt(0.5) ≈ 0.7071, and the position m03 stays 5.
			Assert.assertEquals(Math.sqrt(0.5), matrix.getMatrix().m02, 1e-9);
			Assert.assertEquals(5d, matrix.getMatrix().m03, 1e-9);

			Assert.assertEquals(MessageStatusEnum.RESPONSE_MESSAGE, send(matrix, "load-matrix-request", "topic", "start", "index", 1L));
			// Without a topic, the save request reports a missing required parameter.
			Assert.assertEquals(MessageStatusEnum.NO_REQUIRED_PARAM, send(matrix, "save-matrix-request", "response-saved", true));
			Assert.assertEquals(MessageStatusEnum.RESPONSE_MESSAGE, send(matrix, "save-matrix-request", "topic", "start", "response-saved", true));

			Element root = element(tree, "matrixtest"), transform = element(tree, "matrixtest/transform");
			send(matrix, "element-active-command", "active", false);
			// Switching an element off leaves its parent active.
			Assert.assertTrue(transform.isActive() && !matrix.isActive());
			send(transform, "element-active-command", "active", true);
			Assert.assertTrue(matrix.isActive());
			send(transform, "element-active-command", "active", false);
			Assert.assertTrue(root.isActive() && !transform.isActive() && !matrix.isActive());
			send(root, "element-active-command", "active", true);
			// Activating the root switches its whole subtree on again.
			Assert.assertTrue(root.isActive() && transform.isActive() && matrix.isActive());
			send(root, "element-active-command", "active", false);
			Assert.assertFalse(root.isActive() || transform.isActive() || matrix.isActive());
		} finally {
			delete("matrixtest");
		}
	}
}
