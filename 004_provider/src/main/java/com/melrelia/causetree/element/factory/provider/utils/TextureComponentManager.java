package com.melrelia.causetree.element.factory.provider.utils;

import com.melrelia.causetree.element.factory.provider.texture.ImageDescription;
import com.melrelia.causetree.element.factory.provider.texture.TextureDataUtils;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.j3d.aviatrix3d.ImageTextureComponent2D;
import org.j3d.aviatrix3d.TextureComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide cache of texture components keyed by image description. Every public method is
 * synchronized on the single instance, so a lookup and the build that follows it never interleave
 * with another caller.
 */
public class TextureComponentManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(TextureComponentManager.class);
	private Map<ImageDescription, TextureComponent> textureComponentMap;
	private static TextureComponentManager instance;

	private TextureComponentManager() {
		textureComponentMap = new ConcurrentHashMap<>();
	}

	/**
	 * Creates the instance on first use. It is synchronized so that two first callers cannot
	 * create two caches.
	 */
	public static synchronized TextureComponentManager getInstance() {
		if (instance == null) {
			instance = new TextureComponentManager();
		}
		return instance;
	}
	
	/**
	 * Each description goes through the cache in order, so the result has the same length and
	 * order as the input. Returns null when the array itself or its first entry is null.
	 */
	public synchronized TextureComponent[] getTextureComponents(ImageDescription[] textureComponentDescriptions) {
		if(textureComponentDescriptions == null || textureComponentDescriptions[0] == null) {
			LOGGER.error("image description array is null");
			return null;
		}
		// The element type is ImageTextureComponent2D. Storing a cached component of any other
		// TextureComponent subtype here throws ArrayStoreException.
		TextureComponent[] textureComponents = new ImageTextureComponent2D[textureComponentDescriptions.length];
		for(int c = 0; c < textureComponentDescriptions.length; c++) { 
			textureComponents[c] = getTextureComponent(textureComponentDescriptions[c]);
		}
		return textureComponents;
	}
	

	/**
	 * The key is the description, so a path with other settings gets a component of its own.
	 */
	public synchronized TextureComponent getTextureComponent(ImageDescription imageDescription) {
		if(imageDescription == null) {
			LOGGER.error("image description is null");
			return null;
		}
		Path name = imageDescription.getPath();
		TextureComponent textureComponent = null;
		if (textureComponentMap.containsKey(imageDescription)) {
			LOGGER.debug(new StringBuilder("image texture component with name '").append(name)
					.append("' found in map").toString());
			textureComponent = textureComponentMap.get(imageDescription);
		} else { // build and add to map
			LOGGER.debug(new StringBuilder("image texture component with file name '").append(name)
					.append("' will build").toString());
			textureComponent = buildTextureComponent(imageDescription);
			if (textureComponent != null) {
				textureComponentMap.put(imageDescription, textureComponent);
			}
		}
		return textureComponent;
	}

	/**
	 * Replaces any entry for the path and returns the previous component, or null if there was
	 * none.
	 */
	public synchronized TextureComponent setTextureComponent(Path name, TextureComponent textureComponent) {
		LOGGER.debug(new StringBuilder("image texture component with file name '").append(name).append("' will build")
				.toString());
		return textureComponentMap.put(BufferedImageManager.buildImageDescription(name, false, false), textureComponent);
	}

	public synchronized TextureComponent removeTextureComponent(Path name) {
		LOGGER.debug(new StringBuilder("remove image texture component with name '").append(name)
				.append("' from map").toString());
		return textureComponentMap.remove(BufferedImageManager.buildImageDescription(name, false, false));
	}

	public synchronized void removeAllTextureComponents() {
		LOGGER.debug("remove all image texture components from map");
		textureComponentMap.clear();
	}

	public synchronized boolean hasTextureComponent(Path name) {
		return textureComponentMap.containsKey(BufferedImageManager.buildImageDescription(name, false, false));
	}

	private synchronized TextureComponent buildTextureComponent(ImageDescription imageDescription) {
		BufferedImage image = BufferedImageManager.getInstance().getBufferedImage(imageDescription);
		if (image == null) {
			LOGGER.error("image  is null");
			return null;
		}

		// Get the image size
		int tex_width = image.getWidth();
		int tex_height = image.getHeight();
		// Need to work out the pixel component width and OpenGL format that each
		// type maps to as well.
		int format = TextureDataUtils.getTextureFormat(image);
		// Now we can complete the texture setup.
		TextureComponent textureComponent = new ImageTextureComponent2D(format, tex_width, tex_height, image);
		// The user data carries the description's string form so the component can be traced back
		// to its source.
		textureComponent.setUserData(imageDescription.toString());
		return textureComponent;
	}
	
	/**
	 * Accepts only TYPE_INT_ARGB and TYPE_INT_RGB, each mapped to its own fixed format code. Any
	 * other type is logged and returns null, and nothing is cached.
	 */
	public synchronized TextureComponent buildTextureComponentFromImage(String name, BufferedImage image) {
		int textureFormat;
		if(image.getType() == BufferedImage.TYPE_INT_ARGB) {
			textureFormat = 1;
		} else if(image.getType() == BufferedImage.TYPE_INT_RGB) {
			textureFormat = 2;
		} else {
			LOGGER.error(new StringBuilder("Not supported image type: ").append(image.getType()).toString());
			return null;
		}
		TextureComponent textureComponent = new ImageTextureComponent2D(textureFormat, image.getWidth(),
				image.getHeight(), image);
		// The key is the plain description of Paths.get(name), so a later getTextureComponent with
		// an equal path and no flags returns this component. An existing entry is replaced.
		textureComponentMap.put(BufferedImageManager.buildImageDescription(Paths.get(name), false, false), textureComponent);
		textureComponent.setUserData(name);
		return textureComponent;
	}
}
