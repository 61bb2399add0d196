package com.melrelia.causetree.element.factory.provider.geometry;

import com.melrelia.causetree.element.factory.provider.geometry.GeometryDataManager.GeometryData;
import com.melrelia.causetree.element.factory.provider.utils.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.renderer.aviatrix3d.nodes.BufferGeometry;
import org.j3d.renderer.aviatrix3d.nodes.IndexedBufferGeometry;
import org.j3d.renderer.aviatrix3d.nodes.IndexedTriangleArray;
import org.j3d.renderer.aviatrix3d.nodes.TriangleArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class that organize the aviatrix buffer geometry
 * @category Aviatrix
 */
public class BufferGeometryManager
{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(BufferGeometryManager.class);

	/**
	 * The map where all geometry are saved.
	 */
	private Map<String, BufferGeometry> bufferGeometryMap = new ConcurrentHashMap<String, BufferGeometry>();
	/**
	 * Lazily created single shared instance; only getInstance assigns it.
	 */
	private static BufferGeometryManager instance = null;

	/**
	 * Private constructor => Singleton pattern
	 *
	 */
	private BufferGeometryManager() {
	}

	/** Returns the Instance of the class
	 * @return the instance of the class
	 */
	public static synchronized BufferGeometryManager getInstance() {
		// getInstance is synchronized, so concurrent first calls still create only one manager.
		if (instance == null) {
			instance = new BufferGeometryManager();
		}
		return instance;
	}

	/**
	 * Read or create the new buffer geometry
	 * @param name the name of the buffer geometry
	 * @param geometryData the geometry data
	 * @return BufferGeometry the buffer geometry
	 */
	public BufferGeometry getBufferGeometry(String name, GeometryData geometryData) {
		if (geometryData == null) {
			throw new NullPointerException("geometry data is null");
		}

		BufferGeometry bufferGeometry = null;
		// A cached geometry is returned as it is. The indexed flag of geometryData only matters
		// when a new geometry is built under this name.
		if (bufferGeometryMap.containsKey(name)) {
			bufferGeometry = bufferGeometryMap.get(name);
		} else {
			LOGGER.debug("geometry data with file name '" + name + "' will build");
			// The geometry type follows GeometryData.isIndexed, which is true whenever indices are
			// non-null.
			bufferGeometry = buildBufferGeometry(name, geometryData.isIndexed());
			bufferGeometryMap.put(name, bufferGeometry);
		}

		return bufferGeometry;
	}

	/**
	 * Set the buffer geometry to manager
	 * @param name the name of the buffer geometry
	 * @param bufferGeometry the buffer geometry itself
	 * @return the before set buffer geometry if exist
	 */
	public BufferGeometry setBufferGeometry(String name, BufferGeometry bufferGeometry) {
		LOGGER.debug("geometry data with file name '" + name + "' will build");

		// Replaces any entry under the name and returns the previous one, or null if there was
		// none.
		return bufferGeometryMap.put(name, bufferGeometry);
	}

	/**
	 * Remove a buffer geometry from manager
	 * @param name the name of the buffer geometry
	 * @return the saved buffer geometry if exist
	 */
	public BufferGeometry removeBufferGeometry(String name) {
		LOGGER.debug("remove geometry with name '" + name + "' from map");
		return bufferGeometryMap.remove(name);
	}

	/**
	 * Remove all saved buffer geometry from manager
	 */
	public void removeAllBufferGeometries() {
		LOGGER.debug("remove all geometry from map");
		// Only the map references are dropped. Geometries handed out earlier stay usable by their
		// holders.
		bufferGeometryMap.clear();
	}

	/**
	 * Build a buffer geometry
	 * @param name the name of the buffer geometry
	 * @param indexed if the buffer geometry should indexed
	 * @return BufferGeometry the buffer geometry
	 */
	private BufferGeometry buildBufferGeometry(String name, boolean indexed) {
		BufferGeometry bufferGeometry = null;
		if (indexed) {
			LOGGER.debug("build indexed triangle array:" + name);
			bufferGeometry = new IndexedTriangleArray();
		} else {
			LOGGER.debug("build triangle array:" + name);
			bufferGeometry = new TriangleArray();
		}
		return bufferGeometry;
	}

	/**
	 * Gives the existed geometry data from saved manager data
	 * @param name the name of the buffer geometry
	 * @return GeometryData data of buffer geometry
	 */
	public GeometryData getGeometryData(String name) {
		// Throws when no geometry is stored under the name. A null name also throws, because
		// ConcurrentHashMap rejects null keys.
		if (bufferGeometryMap.get(name) == null) {
			throw new NullPointerException("no bufferGeometry found at map");
		}
		return buildGeometryData(name, bufferGeometryMap.get(name));
	}

	/**
	 * Build the geometry data from existed buffer geometry
	 * @param name the name of the buffer geometry
	 * @param bufferGeometry the buffer geometry which should converted into geometry data
	 * @return the equivalent geometry data from existed buffer geometry
	 */
	public GeometryData buildGeometryData(String name, BufferGeometry bufferGeometry) {
		GeometryData geometryData = null;
		try {
			// This is the cached GeometryData for the same name, created if absent. Its fields are
			// overwritten below, so every holder of that object sees the new values.
			geometryData = GeometryDataManager.getGeometryData(name);

			// number of vertex values (three per vertex)
			int cnt = bufferGeometry.getValidVertexCount() * 3;
			LOGGER.debug("valid vertex count:" + bufferGeometry.getValidVertexCount());
			// For example, 10 valid vertices give a 30-float vertex array.
			geometryData.setVertices(new float[cnt]);
			bufferGeometry.getVertices(geometryData.getVertices());

			// Four floats per vertex make setColor mark the data as RGBA, because the length is a
			// multiple of 4.
			geometryData.setColor(new float[bufferGeometry.getValidVertexCount() * 4]);
			bufferGeometry.getColors(geometryData.getColor());

			if (bufferGeometry instanceof IndexedBufferGeometry) {
				// The index array is sized to the valid index count of the geometry.
				geometryData
						.setIndices(new int[((IndexedBufferGeometry) bufferGeometry).getValidIndexCount()]);
				((IndexedBufferGeometry) bufferGeometry).getIndices(geometryData
						.getIndices()
						.array());
				FloatBuffer normal = BufferUtils.createFloatBuffer(cnt * 6);
				bufferGeometry.getNormals(normal);

				geometryData.setNormals(normal);
			} else {
				geometryData.setNormals(new float[cnt * 3]);
				bufferGeometry.getNormals(geometryData.getNormals());
			}

		} catch (Exception ex) {
			// Failures are logged, not rethrown. The caller gets the partly filled cached data, or
			// null when the lookup itself failed.
			LOGGER.error("Exception:", ex);
		}

		return geometryData;
	}

	/**
	 * Set the vertices and indices of the geometry data to the saved buffer geometry
	 * @param geometryName the name of the buffer geometry
	 * @param geometryData the geometry data which should set to buffer geometry
	 */
	public void setGeometryBounds(String geometryName, GeometryData geometryData) {
		LOGGER.debug("the geometry bounds '" + geometryName + "' will set to the geometry");
		// Both null checks run before anything is written, so a failed call leaves the geometry
		// untouched.
		if (geometryData == null) {
			throw new NullPointerException("geometry data '" + geometryName + "' is null");
		}

		BufferGeometry geo = bufferGeometryMap.get(geometryName);
		if (geo == null) {
			throw new NullPointerException("buffer geometry '" + geometryName + "' is null");
		}

		// Without vertices nothing is written, not even indices.
		if (geometryData.getVertices() != null) {
			// The count comes from capacity, not limit: a 30-float buffer gives 10 vertices.
			geo.setValidVertexCount(geometryData.getVertices().capacity() / 3);
			// 3 is the number of coordinates per vertex.
			geo.setVertices(3, geometryData.getVertices());
			
			if (geometryData.isIndexed()) {
				IntBuffer buffer = geometryData.getIndices();
				int size = buffer.capacity();
				int[] indices = new int[size];

				// The buffer is rewound so the read starts at 0 whatever earlier reads left
				// behind. The get needs limit == capacity, or it throws BufferUnderflowException.
				buffer.position(0);
				buffer.get(indices);

				// The count passed is the full index count, so 36 indices pass 36.
				if (geo instanceof IndexedBufferGeometry) {
					((IndexedBufferGeometry) geo).setIndices(indices, size);
				} else {
					// At this point the vertices are already set; the indices are dropped with
					// only this log entry.
					LOGGER.error("BufferGeometry is not an indexed type!");
				}
			}
		}
	}

	/**
	 * Set the geometry data to buffer geometry
	 * @param geometryName the name of the buffer geometry
	 * @param geometryData the geometry data which should set to buffer geometry
	 */
	public void setGeometryData(String geometryName, GeometryData geometryData) {
		LOGGER.debug("the geometry data '" + geometryName + "' will set to the geometry");
		if (geometryData == null) {
			throw new NullPointerException("geometry data '" + geometryName + "' is null");
		}
		BufferGeometry geo = bufferGeometryMap.get(geometryName);
		if (geo == null) {
			throw new NullPointerException("buffer geometry '" + geometryName + "' is null");
		}
		// Every exception is logged and swallowed. Steps done before the failure stay applied.
		try {
			if (geometryData.getNormals() != null) {
				geo.setNormals(geometryData.getNormals());			
			}
			
			// The alpha flag was fixed by GeometryData.setColor from the color length.
			if (geometryData.getColor() != null) {
				boolean alphafield = geometryData.isAlphaColor();
				geo.setColors(alphafield, geometryData.getColor());
			}

			int[] texTypes = geometryData.getTexTypes();
			FloatBuffer[] buffers = geometryData.getTexCoords();
			int[] texMap = geometryData.getTexMaps();
			if (buffers != null && buffers.length > 0) {
				// A missing or mismatched type array is replaced by type 2 for every set, so 3
				// coordinate buffers get {2, 2, 2}.
				if (texTypes == null || texTypes.length != buffers.length) {
					// default to 2D texture coordinates for every set
					texTypes = new int[buffers.length];
					Arrays.fill(texTypes, 2);

					LOGGER.warn("Inappropriate number of txture types; Set with "
							+ "TEXTURE_COORDINATE_2 type!");
				}

				// Set Data
				geo.setTextureCoordinates(texTypes, buffers);

				// The map is only replaced when it is shorter than the buffer array. The default
				// maps set i to unit i, so 3 sets give {0, 1, 2}.
				if (texMap == null || (texMap.length < buffers.length)) {
					texMap = new int[buffers.length];
					for (int i = 0; i < buffers.length; i++) {
						texMap[i] = i;
					}

					LOGGER.warn("Not enought texture maps; Set Texture coords to map "
							+ "from '0' to '" + (texMap.length - 1) + "'!");
				}

				// The whole map length is passed as the count, so a longer texMap is passed in
				// full.
				geo.setTextureSetMap(texMap, texMap.length);
			}
		} catch (IllegalArgumentException ex) {
			LOGGER.error("IllegalArgumentException:", ex);
		} catch (InvalidWriteTimingException ex) {
			LOGGER.error("InvalidWriteTimingException: ", ex);
		} catch (Exception ex) {
			LOGGER.error("Exception: ", ex);
		}
	}

	/** Check if geometry existed in Geometry map of geometry manager
	 * @param name the name of geometry
	 * @return result true or false
	 */
	public boolean hasGeometry(String name) {
		// A null name throws NullPointerException from ConcurrentHashMap.
		return bufferGeometryMap.containsKey(name);
	}
}
