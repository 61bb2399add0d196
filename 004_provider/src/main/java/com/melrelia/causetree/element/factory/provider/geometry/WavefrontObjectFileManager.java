package com.melrelia.causetree.element.factory.provider.geometry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of loaded Wavefront object files, keyed by their path.
 */
public class WavefrontObjectFileManager {

	/** logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(WavefrontObjectFileManager.class);

	/**
	 * Shared by every caller; the concurrent map lets lookups and removals come from several
	 * threads. Keys match by Path.equals, so one file reached through two differently written
	 * paths is cached twice.
	 */
	static Map<Path, WavefrontObjectFile> objectFileSet = new ConcurrentHashMap<Path, WavefrontObjectFile>();

	/**
	 * Get an object file from the cache; load and cache it if not present.
	 * 
	 * @param absolutGeometryFilePath
	 * @return the object file, or null if loading failed
	 */
	public static WavefrontObjectFile getObjectFile(Path absolutGeometryFilePath) {
		WavefrontObjectFile objectFile = objectFileSet.get(absolutGeometryFilePath);
		if (objectFile != null) {
			LOGGER.debug("object file with file name '" + absolutGeometryFilePath + "' found in cache");
		} else {
			LOGGER.debug("object file with file name '" + absolutGeometryFilePath + "' NOT found in cache; will build");
			try {
				objectFile = new WavefrontObjectFile(absolutGeometryFilePath);
				// The entry is stored only after loadFile returns, so a failed load leaves nothing
				// cached and the next call tries again.
				objectFile.loadFile();
				objectFileSet.put(absolutGeometryFilePath, objectFile);
			} catch (IOException ex) {
				// Failure is logged, not rethrown, so callers must handle the returned value
				// themselves.
				LOGGER.error("IOException", ex);
				objectFile = null;
			}
		}
		return objectFile;
	}

	/**
	 * Remove object file from cache.
	 * 
	 * @param fileName
	 * @return the removed object file, or null if none was cached
	 */
	public static WavefrontObjectFile removeObjectFile(Path fileName) {
		LOGGER.debug("remove object file with file name '" + fileName + "' from cache");
		return objectFileSet.remove(fileName);
	}

	/**
	 * Remove all object files from cache.
	 */
	public static void removeAllObjectFile() {
		LOGGER.debug("remove all object files from cache");
		objectFileSet.clear();
	}
}
