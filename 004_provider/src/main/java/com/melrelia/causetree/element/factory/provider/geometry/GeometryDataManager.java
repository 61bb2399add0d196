package com.melrelia.causetree.element.factory.provider.geometry;

import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.utils.BufferUtils;
import com.melrelia.valuebundle.core.VName;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handle the geometry data
 */
public class GeometryDataManager
{
	/**
	 * All state in this class is static, so every caller shares one cache of geometry data keyed
	 * by name.
	 */
	private final static Logger LOGGER = LoggerFactory
			.getLogger(GeometryDataManager.class);

	/**
	 * The geometry map
	 */
	private static Map<String, GeometryData> geometryMap = new ConcurrentHashMap<String, GeometryData>();
	
	/** Get the existed geometry data from cache map or build new one
	 * @param name the name of geometry data
	 * @return the geometry data
	 */
	public static GeometryData getGeometryData(String name) {
		// Null names are rejected up front with a clear message, since the ConcurrentHashMap
		// cannot hold null keys anyway.
		if (name == null) {
			throw new NullPointerException("name is null");
		}

		GeometryData geometry = null;
		if (geometryMap.containsKey(name)) {
			LOGGER.debug("geometry data with name '" + name + "' found in map");
			geometry = geometryMap.get(name);
		} else {
			LOGGER.debug("geometry data with file name '" + name + "' will build");
			// Data created here is cached but keeps saved == false. Only setGeometryData marks
			// data as saved.
			geometry = new GeometryData();
			geometryMap.put(name, geometry);
		}

		return geometry;
	}

	/** Set the geometry data to geometry cache
	 * @param name the name of the geometry data
	 * @param geometry the geometry which should saved to cache
	 * @return the last saved geometry data if exist
	 */
	public static GeometryData setGeometryData(String name, GeometryData geometry) {
		if (name == null) {
			throw new NullPointerException("name is null");
		}

		if (geometry == null) {
			throw new NullPointerException("geometry data is null");
		}

		LOGGER.debug("geometry data with file name '" + name + "' will build");

		// The new data is flagged before it is stored. The replaced entry is returned with its own
		// saved flag still true.
		geometry.setSaved(true);
		
		return geometryMap.put(name, geometry);
	}

	/** Remove the geometry data from cache
	 * @param name the name of geometry
	 * @return the removed geometry data
	 */
	public static GeometryData removeGeometryData(String name) {
		if (name == null) {
			throw new NullPointerException("name is null");
		}

		LOGGER.debug("remove geometry data with name '" + name + "' from map");
		GeometryData data = geometryMap.remove(name);
		if (data != null) {
			// The flag is only cleared when an entry was actually removed. An unknown name returns
			// null.
			data.setSaved(false);
		}
		
		return data;
	}

	/** Remove all geometry data from cache.
	 */
	public static void removeAllGeometryDatas() {
		LOGGER.debug("remove all geometries from map");
		// Flags are cleared before the map is emptied, so the cached objects end up unsaved.
		for (GeometryData data : geometryMap.values()) {
			data.setSaved(false);
		}
		
		geometryMap.clear();
	}

	/** Check if geometry data existed in cache
	 * @param name the name of geometry data
	 * @return true if existed, false if not
	 */
	public static boolean hasGeometryData(String name) {
		return geometryMap.containsKey(name);
	}

	/**
	 * Class to transfer the geometry data to the shapes
	 */
	public static class GeometryData
	{
		public static final VName VERTICES = AElement.buildValueName("vertices");
		public static final VName NORMALS = AElement.buildValueName("normals");
		public static final VName COLORS = AElement.buildValueName("color");
		public static final VName INDICES = AElement.buildValueName("indices");
		public static final VName TEX_COORDS = AElement.buildValueName("tex-coords");

		private FloatBuffer vertices;
		private FloatBuffer normals;
		private FloatBuffer color;
		private IntBuffer indices;
		private FloatBuffer[] texCoords;
		private boolean alphaColor;
		// there should be one texture type for each texture coordinate set
		private int[] texTypes;
		private int[] texMaps;
		/**
		 * True while stored through setGeometryData, false after removal through this manager.
		 */
		private boolean saved;

		/** Check if geometry data existed already at cache
		 * @return true or false
		 */
		public boolean isSaved() {
			return saved;
		}

		/** Set saved state
		 * @param saved is features already saved
		 */
		public void setSaved(boolean saved) {
			this.saved = saved;
		}

		/** Get vertices data
		 * @return vertices data
		 */
		public FloatBuffer getVertices() {
			return vertices;
		}

		/** Set vertices data as float array
		 * @param vertices the vertices data as float array
		 */
		public void setVertices(float[] vertices) {
			this.vertices = BufferUtils.createFloatBuffer(vertices);
		}

		/** Set vertices data as float buffer
		 * @param vertices the vertices data as float buffer
		 */
		public void setVertices(FloatBuffer vertices) {
			// The buffer is kept by reference, so later changes by the caller show up here.
			this.vertices = vertices;
		}

		/** Get normals data
		 * @return normals data
		 */
		public FloatBuffer getNormals() {
			return normals;
		}

		/** Set normals data as float array
		 * @param normals the normals data as float array
		 */
		public void setNormals(float[] normals) {
			this.normals = BufferUtils.createFloatBuffer(normals);
		}

		/** Set normals data as float buffer
		 * @param normals the normals data as float buffer
		 */
		public void setNormals(FloatBuffer normals) {
			this.normals = normals;
		}

		/** Get color data
		 * @return color data
		 */
		public FloatBuffer getColor() {
			return color;
		}

		/** Set color data as float array
		 * @param color the color data as float array
		 */
		public void setColor(float[] color) {
			// The multiple-of-4 test runs first, so 12 floats count as RGBA and 6 floats as RGB.
			// For a length like 5, the error is logged, alphaColor keeps its previous value, and
			// the array is still stored.
			if ((color.length % 4) == 0) {
				alphaColor = true;
			} else if ((color.length % 3) == 0) {
				alphaColor = false;
			} else {
				LOGGER.error("Color array length ist wrong: " + color.length);
			}

			this.color = BufferUtils.createFloatBuffer(color);
		}

		/** Set color data as float buffer
		 * @param color the color data as float buffer
		 */
		public void setColor(FloatBuffer color) {
			// The buffer variant tests limit rather than capacity, so only the readable part
			// decides RGB or RGBA.
			if ((color.limit() % 4) == 0) {
				alphaColor = true;
			} else if ((color.limit() % 3) == 0) {
				alphaColor = false;
			} else {
				LOGGER.error("Color buffer limit ist wrong: " + color.limit());
			}

			this.color = color;
		}

		/** Get indices data
		 * @return indices data
		 */
		public IntBuffer getIndices() {
			return indices;
		}

		/** Set indices data as int array
		 * @param indices the indices data as int array
		 */
		public void setIndices(int[] indices) {
			this.indices = BufferUtils.createIntBuffer(indices);
		}

		/** Set indices data as int buffer
		 * @param indices the indices data as int buffer
		 */
		public void setIndices(IntBuffer indices) {
			this.indices = indices;
		}

		/** Get texCoords data
		 * @return texCoords data
		 */
		public FloatBuffer[] getTexCoords() {
			return texCoords;
		}

		/** Set texture coords data as float array
		 * @param texCoords the texCoords data as float array
		 */
		public void setTexCoords(float[][] texCoords) {
			// One buffer is created per coordinate set. A null outer array throws
			// NullPointerException.
			this.texCoords = new FloatBuffer[texCoords.length];
			for (int i = 0; i < texCoords.length; i++) {
				this.texCoords[i] = BufferUtils.createFloatBuffer(texCoords[i]);
			}
		}

		/** Set texCoords data as float buffer
		 * @param texCoords the texCoords data as float buffer
		 */
		public void setTexCoords(FloatBuffer[] texCoords) {
			this.texCoords = texCoords;
		}

		/** Set tex type
		 * @param texTypes the tex type
		 */
		public void setTexTypes(int[] texTypes) {
			this.texTypes = texTypes;
		}

		/** Get tex type
		 * @return texTypes the tex type
		 */
		public int[] getTexTypes() {
			return texTypes;
		}

		/** Get tex maps
		 * @return tex maps
		 */
		public int[] getTexMaps() {
			return texMaps;
		}

		/** Set tex maps
		 * @param texMaps tex maps
		 */
		public void setTexMaps(int[] texMaps) {
			this.texMaps = texMaps;
		}

		/** Boolean that shows if geometry data is indexed
		 * @return true if indices exist else false
		 */
		public boolean isIndexed() {
			// Indexed means only that indices is non-null. An empty index buffer still counts as
			// indexed.
			if (indices != null) {
				return true;
			}
			return false;
		}

		/** If colors has alpha values
		 * @return alphaColor true or false
		 */
		public boolean isAlphaColor() {
			return alphaColor;
		}

	}
}
