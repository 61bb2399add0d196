package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.utils.ElementPath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for key and mouse handlers. The navigation map, the level fields and maxLevel are all
 * filled while the constructor runs.
 */
public abstract class AInputHandler {

	public enum Type {
		mouse, key
	}

	private static final Logger LOGGER = LoggerFactory
	.getLogger(AInputHandler.class);

	/**
	 * One gon, pi/200 radians. With spinFactor 1.0 each spin step turns about 0.9 degrees.
	 */
	public final static float GON = 0.015707964F;
	
	/**
	 * KeyHandler acts on these action names itself. Any other name in the key config is passed on
	 * as external navigation.
	 */
	public static final String
	// move
	FORWARD = "forward",
	BACKWARD = "backward",
	STEP_LEFT = "step-left",
	STEP_RIGHT = "step-right",
	// look
	SPIN_PLUS_X = "spin-plus-x",
	SPIN_MINUS_X = "spin-minus-x",
	SPIN_PLUS_Y = "spin-plus-y",
	SPIN_MINUS_Y = "spin-minus-y",
	SPIN_PLUS_Z = "spin-plus-z",
	SPIN_MINUS_Z = "spin-minus-z",
	// fly
	UP = "up",
	DOWN = "down",
	// special
	QUIT = "quit",
	LEVEL_UP = "level-up",
	LEVEL_DOWN = "level-down", // change level

	// properties names
	MAX_LEVEL_PROPERTY_NAME = "max-levels",
	LEVEL_KEYS_PROPERTY_NAME = "level-keys",
	DEFAULT_LEVEL_PROPERTY_NAME = "default-level";

	// move and spin factors
	protected float moveFactor = 0.1f, spinFactor = 1.0f;

	// level by navigation
	protected int maxLevel, level;
	/**
	 * The index of a key code in this array is the level that key selects.
	 */
	protected int[] levelKeys;

	// move state
	protected boolean forward, backwards, left, right, up, down, quit,
	// rotation
	plusXSpin, minusXSpin, plusYSpin, minusYSpin, plusZSpin, minusZSpin;

	protected Timer timer;
	protected TimerTask task;
	protected boolean isRunning = true;

	/**
	 * Maps a key code to one action name per level, with index 0 for level 0. An entry is null
	 * where the config left that level blank.
	 */
	protected Map<Integer, String[]> navigationMap;

	// Camera parameters
	protected CameraPosition cameraPosition;
	protected String lookingMode = CanvasElement.FPS.toString();

	// the canvas element for translation
	protected CanvasElement canvasElement;

	public AInputHandler(CanvasElement canvasElement,
			CameraPosition cameraPosition) {

		this.canvasElement = canvasElement;
		this.cameraPosition = cameraPosition;

		// This overridable method is called from the constructor, so subclass fields are still
		// unset while it runs. A failed load is only logged, and the handler is built anyway.
		if (!loadNavigationMap()) {// load the map
			LOGGER.error("No navigation map loaded!");
		}

	}

	protected boolean loadNavigationMap() {

		Path navigationMapPath = canvasElement.getKeyConfigPath();
		
		// no config uri, set to default
		if (navigationMapPath == null) {
			LOGGER.warn("key config uri is null; will set to default file");
			// Used only when the canvas element gives no key config path.
			navigationMapPath = Paths.get("/navigation/default-key-config.properties");
		}
		
		// reference the element which loads the properties
		ElementPath elementPath = canvasElement.getTreeElement().getElementPath();
		// Loading stops here when the tree element has no path, and navigationMap stays unset.
		if (elementPath == null) {
			LOGGER.error("element path is null");
			return false;
		}
		
		// load the map or return null
		navigationMap = loadProperties(navigationMapPath);

		// when map is empty return false
		if (navigationMap == null || navigationMap.isEmpty())
			return false;

		return true;
	}

	/**
	 * Reads the key config and sets maxLevel, levelKeys and level along the way. Returns null on a
	 * read failure, and those fields may already be partly set by then.
	 */
	private Map<Integer, String[]> loadProperties(Path configPathURI) {

		// check argument
		if (configPathURI == null) {
			LOGGER.error("key config uri is null");
			return null;
		}

		// keep hash map for navigation
		Map<Integer, String[]> navigationMap = null;
		InputStream propertiesStream = null;

		// A relative path is resolved against the project before it is read.
		try {
			// it is a relative path, so get absolute path
			if (!configPathURI.isAbsolute())
				configPathURI = canvasElement.factory
				.systemService.getAbsoluteToProjectPath(configPathURI);

			LOGGER.debug("key config properties file path  '" + configPathURI + "'");
			propertiesStream = canvasElement.factory.systemService
			.readStream(configPathURI);

			// create property loader
			// and load the properties as stream
			Properties properties = new Properties();
			properties.load(propertiesStream);

			// keep a hash map for easier translation
			navigationMap = new HashMap<Integer, String[]>(
					properties.size());

			Enumeration<?> pEnumeration = properties.propertyNames();
			String pRawKey = null;
			Integer keyCode = -1; // translate character code to a integer
			String pRawValue = null;
			String[] navigationType = null;

			// load all properties
			while (pEnumeration.hasMoreElements()) {

				// Properties gives its names in no fixed order, so max-levels may be read before
				// or after level-keys and the key lines that raise maxLevel.
				pRawKey = (String) pEnumeration.nextElement();
				pRawValue = properties.getProperty(pRawKey);

				// check which property it is
				if (pRawKey.equals(MAX_LEVEL_PROPERTY_NAME)) {
					try {
						this.maxLevel = Integer.parseInt(pRawValue);
					} catch (NumberFormatException e) {
						LOGGER.warn("max level is not a number");
					}
				} else if (pRawKey.equals(LEVEL_KEYS_PROPERTY_NAME)) {
					// raw value is a string with numbers separated by comma
					if (pRawValue.contains(",")) {
						// Only a value that contains a comma is parsed, so a single level key with
						// no comma is ignored.
						String[] splitLevelKeys = pRawValue.split(",");
						// from splitted strings to numbers
						this.levelKeys = new int[splitLevelKeys.length];
						for (int c = 0; c < splitLevelKeys.length; c++) {
							// remove white spaces
							splitLevelKeys[c] = splitLevelKeys[c].replace(" ",
							"");

							// skip empty entries
							if (splitLevelKeys[c].equals("")) {
								continue;
							}
							try {
								this.levelKeys[c] = Integer
									.parseInt(splitLevelKeys[c]);
								// Each parsed level key adds one to maxLevel. A key that fails to
								// parse leaves 0 in its slot.
								this.maxLevel++;
							} catch (NumberFormatException e) {
								LOGGER.error("key code is not a number");
							}
						}
					}
				} else if (pRawKey.equals(DEFAULT_LEVEL_PROPERTY_NAME)) {
					// read the default level
					try {
						this.level = Integer.parseInt(pRawValue);
					} catch (NumberFormatException e) {
						LOGGER.error("default level is not a number");
					}
				} else if (!pRawKey.equals("56535")) {
					// check the key code
					try {
						// Any other name must be an integer key code, or the line is skipped.
						keyCode = Integer.parseInt(pRawKey);
					} catch (NumberFormatException e) {
						LOGGER.error("key character code is not a number '"
								+ pRawKey + "'");
						continue;
					}

					// raw value have several movement types
					// lets split it
					if (pRawValue.contains(",")) {
						// separate string to level related key
						navigationType = pRawValue.split(",");

						// remove white spaces
						for (int c = 0; c < navigationType.length; c++) {
							// Example: "forward, up" becomes {"forward", "up"} and raises maxLevel
							// to at least 1. A blank part becomes null.
							navigationType[c] = navigationType[c].replace(
									" ", "");
							// remove empty entries
							if (navigationType[c].equals(""))
								navigationType[c] = null;
						}

						// got all levels of navigation
						// inequality by missing levels!
						if (maxLevel < navigationType.length - 1)
							maxLevel = navigationType.length - 1;
					} else {
						// no level navigation provided
						navigationType = new String[] { pRawValue };
					}

					// create the navigation object
					navigationMap.put(keyCode, navigationType);

				} else
					LOGGER.debug("character code is to high");
			}

			return navigationMap;

		} catch (SystemServiceException e) {
			LOGGER.error("SystemServiceException:", e);
		} catch (IOException e) {
			LOGGER.error("IOException:", e);
		} finally {
			// The stream is closed on every path, errors included.
			try {
				if (propertiesStream != null)
					propertiesStream.close();
			} catch (IOException e) {
				LOGGER.error("IOException by closing stream", e);
			}
		}

		return null;
	}

	protected abstract Type getType();
}
