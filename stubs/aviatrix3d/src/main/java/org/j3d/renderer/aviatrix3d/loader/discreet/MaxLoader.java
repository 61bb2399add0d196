// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.loader.discreet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureUnit;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.aviatrix3d.VertexGeometry;
import org.j3d.loaders.discreet.MaterialBlock;
import org.j3d.loaders.discreet.MaterialData;
import org.j3d.loaders.discreet.ObjectBlock;
import org.j3d.loaders.discreet.ObjectMesh;
import org.j3d.loaders.discreet.TriangleMesh;
import org.j3d.renderer.aviatrix3d.loader.AVModel;
import org.j3d.renderer.aviatrix3d.nodes.IndexedTriangleArray;

/**
 * A small 3DS reader: objects, their triangle meshes (vertices, faces, texture coordinates, face
 * material names) and materials (colours, shininess, texture/opacity/bump map file names).
 * <p>
 * The model root holds one TransformGroup per mesh, named "object_N" (N = mesh index in the
 * object) in the named objects, with one Shape3D (a buffer IndexedTriangleArray of
 * org.j3d.renderer.aviatrix3d.nodes, the geometry GeometryElement takes; appearance of the mesh's
 * first material). Materials are named by their Appearance. Each map becomes a Texture2D (user
 * data "TEXTURE_MAP", "OPACITY_MAP" or "BUMP_MAP") in a TextureUnit of the appearance, listed in
 * the externally defined files with its file name; its image is left to the caller.
 */
public class MaxLoader {
	private boolean keepInternal;

	/** The stand-in always loads geometry, materials and texture references. */
	public void setLoadFlags(int flags) {
	}

	/** Whether AVModel.getRawModel returns the parsed ObjectMesh. */
	public void keepInternalModel(boolean keep) {
		keepInternal = keep;
	}

	public AVModel load(InputStream in) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		if (b.limit() < 6 || (b.getShort(0) & 0xffff) != 0x4D4D)
			throw new IOException("not a 3DS file");
		ObjectMesh mesh = new ObjectMesh();
		mesh.materials = new MaterialBlock[0];
		mesh.blocks = new ObjectBlock[0];
		try {
			new Parser(b, mesh).chunks(b.limit());
		} catch (RuntimeException e) {
			throw new IOException("bad 3DS data", e);
		}
		return build(mesh);
	}

	private AVModel build(ObjectMesh mesh) {
		Group root = new Group();
		Map<String, SceneGraphObject> named = new LinkedHashMap<>();
		Map<SceneGraphObject, Object> files = new LinkedHashMap<>();
		Map<String, Appearance> apps = new HashMap<>();
		for (MaterialBlock m : mesh.materials) {
			Material mat = new Material();
			mat.setAmbientColor(m.ambientColor);
			mat.setDiffuseColor(m.diffuseColor);
			mat.setSpecularColor(m.specularColor);
			mat.setShininess(m.shininessRatio * 128);
			Appearance app = new Appearance();
			app.setMaterial(mat);
			List<TextureUnit> units = new ArrayList<>();
			texture(units, files, m.textureMap, "TEXTURE_MAP");
			texture(units, files, m.opacityMap, "OPACITY_MAP");
			texture(units, files, m.bumpMap, "BUMP_MAP");
			if (!units.isEmpty())
				app.setTextureUnits(units.toArray(new TextureUnit[0]), units.size());
			if (m.name != null) {
				apps.put(m.name, app);
				named.put(m.name, app);
			}
		}
		for (ObjectBlock block : mesh.blocks)
			for (int i = 0; i < block.meshes.length; i++) {
				TriangleMesh tm = block.meshes[i];
				if (tm.vertices == null || tm.faces == null)
					continue;
				IndexedTriangleArray geom = new IndexedTriangleArray();
				geom.setVertices(VertexGeometry.COORDINATE_3, FloatBuffer.wrap(tm.vertices));
				geom.setValidVertexCount(tm.numVertices);
				geom.setIndices(tm.faces, tm.numFaces * 3);
				if (tm.texCoords != null)
					geom.setTextureCoordinates(new int[] { VertexGeometry.TEXTURE_COORDINATE_2 }, new FloatBuffer[] { FloatBuffer.wrap(tm.texCoords) });
				Shape3D shape = new Shape3D();
				shape.setGeometry(geom);
				if (tm.materials.length > 0 && apps.containsKey(tm.materials[0].materialName))
					shape.setAppearance(apps.get(tm.materials[0].materialName));
				TransformGroup tg = new TransformGroup();
				tg.addChild(shape);
				root.addChild(tg);
				named.put(block.name + "_" + i, tg);
			}
		return new AVModel(root, named, files, keepInternal ? mesh : null);
	}

	private static void texture(List<TextureUnit> units, Map<SceneGraphObject, Object> files, String file, String kind) {
		if (file == null)
			return;
		Texture2D tex = new Texture2D();
		tex.setUserData(kind);
		TextureUnit unit = new TextureUnit();
		unit.setTexture(tex);
		units.add(unit);
		files.put(tex, file);
	}

	private static <T> T[] add(T[] a, T v) {
		a = Arrays.copyOf(a, a.length + 1);
		a[a.length - 1] = v;
		return a;
	}

	/** Walks the chunk tree (2-byte id, 4-byte length including the 6-byte header). */
	private static final class Parser {
		private final ByteBuffer b;
		private final ObjectMesh mesh;
		private ObjectBlock block;
		private TriangleMesh tm;
		private MaterialBlock mat;

		Parser(ByteBuffer b, ObjectMesh mesh) {
			this.b = b;
			this.mesh = mesh;
		}

		void chunks(int end) {
			while (b.position() + 6 <= end) {
				int start = b.position(), id = b.getShort() & 0xffff, stop = start + b.getInt();
				if (stop < start + 6 || stop > end)
					throw new IllegalStateException("bad chunk length at " + start);
				switch (id) {
				case 0x4D4D:
				case 0x3D3D:
					chunks(stop);
					break;
				case 0x4000: // object
					block = new ObjectBlock();
					block.name = string();
					block.meshes = new TriangleMesh[0];
					mesh.blocks = add(mesh.blocks, block);
					chunks(stop);
					break;
				case 0x4100: // triangle mesh
					tm = new TriangleMesh();
					tm.materials = new MaterialData[0];
					block.meshes = add(block.meshes, tm);
					chunks(stop);
					break;
				case 0x4110:
					tm.numVertices = ushort();
					tm.vertices = floats(tm.numVertices * 3);
					break;
				case 0x4140:
					tm.texCoords = floats(ushort() * 2);
					break;
				case 0x4120: // faces: a, b, c, flags
					tm.numFaces = ushort();
					tm.faces = new int[tm.numFaces * 3];
					for (int i = 0; i < tm.faces.length; i += 3) {
						tm.faces[i] = ushort();
						tm.faces[i + 1] = ushort();
						tm.faces[i + 2] = ushort();
						ushort();
					}
					chunks(stop);
					break;
				case 0x4130: // faces using a material
					MaterialData md = new MaterialData();
					md.materialName = string();
					md.faceList = new int[ushort()];
					for (int i = 0; i < md.faceList.length; i++)
						md.faceList[i] = ushort();
					tm.materials = add(tm.materials, md);
					break;
				case 0xAFFF:
					mat = new MaterialBlock();
					mesh.materials = add(mesh.materials, mat);
					chunks(stop);
					break;
				case 0xA000:
					mat.name = string();
					break;
				case 0xA010:
					color(mat.ambientColor, stop);
					break;
				case 0xA020:
					color(mat.diffuseColor, stop);
					break;
				case 0xA030:
					color(mat.specularColor, stop);
					break;
				case 0xA040:
					int p = sub(stop, 0x0030);
					if (p >= 0)
						mat.shininessRatio = (b.getShort(p) & 0xffff) / 100f;
					else if ((p = sub(stop, 0x0031)) >= 0)
						mat.shininessRatio = b.getFloat(p) / 100f;
					break;
				case 0xA200:
					mat.textureMap = mapFile(stop);
					break;
				case 0xA210:
					mat.opacityMap = mapFile(stop);
					break;
				case 0xA230:
					mat.bumpMap = mapFile(stop);
					break;
				default:
				}
				b.position(stop);
			}
		}

		private int ushort() {
			return b.getShort() & 0xffff;
		}

		private float[] floats(int n) {
			float[] f = new float[n];
			b.asFloatBuffer().get(f);
			b.position(b.position() + n * 4);
			return f;
		}

		private String string() {
			int start = b.position();
			while (b.get() != 0)
				;
			return new String(b.array(), start, b.position() - start - 1, StandardCharsets.ISO_8859_1);
		}

		/** Data position of the first sub-chunk with the given id before stop, or -1. */
		private int sub(int stop, int want) {
			for (int p = b.position(); p + 6 <= stop; p += Math.max(6, b.getInt(p + 2)))
				if ((b.getShort(p) & 0xffff) == want)
					return p + 6;
			return -1;
		}

		private void color(float[] rgb, int stop) {
			int p = sub(stop, 0x0010), q = sub(stop, 0x0011);
			for (int i = 0; i < 3; i++)
				if (p >= 0)
					rgb[i] = b.getFloat(p + 4 * i);
				else if (q >= 0)
					rgb[i] = (b.get(q + i) & 0xff) / 255f;
		}

		private String mapFile(int stop) {
			int p = sub(stop, 0xA300);
			if (p < 0)
				return null;
			b.position(p);
			return string();
		}
	}
}
