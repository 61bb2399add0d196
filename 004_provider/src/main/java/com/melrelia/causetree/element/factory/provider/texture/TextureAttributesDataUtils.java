/*
 * Translates texture attribute settings between three forms: the lowercase hyphenated strings
 * stored under the VName keys, small index numbers, and OpenGL enum values. The index is the
 * common pivot. String getters and getSelectionFrom methods produce indexes, which the AsString
 * and getGL methods turn back into strings or GL values. The GL*AsString methods for operands and
 * sources go straight from GL values to strings, while the mode ones pass through getSelectionFrom
 * first. Unrecognized input is logged at error level and becomes -1 or null instead of an
 * exception. Array methods convert element by element into a new array of the same length.
 */
package com.melrelia.causetree.element.factory.provider.texture;

import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.valuebundle.core.VName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureAttributesDataUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(TextureAttributesDataUtils.class);

	/**
	 * Key under which the texture mode string is stored. Its accepted values are the MODE_ strings
	 * below.
	 */
	public static final VName TEXTURE_MODE = AElement.buildValueName("texture-mode");

	private static final String MODE_ADD = "add";
	private static final String MODE_BLEND = "blend";
	private static final String MODE_DECAL = "decal";
	private static final String MODE_MODULATE = "modulate";
	private static final String MODE_REPLACE = "replace";
	private static final String MODE_COMBINE = "combine";

	/**
	 * Position in this array equals the index getTextureMode returns, e.g. "decal" sits at 2.
	 */
	public static final String[] textureModeStringArray = { MODE_ADD, MODE_BLEND, MODE_DECAL, MODE_MODULATE,
			MODE_REPLACE, MODE_COMBINE };

	public static final VName COMBINE_OPERAND = AElement.buildValueName("combine-operand");

	private static final String SRC_COLOR = "color";
	private static final String SRC_ALPHA = "alpha";
	private static final String ONE_MINUS_SRC_ALPHA = "one-minus-alpha";
	private static final String ONE_MINUS_SRC_COLOR = "one-minus-color";

	/**
	 * Positions match the indexes of getCombineOperand. Entries 2 and 3 are spelled with spaces,
	 * so they are not the hyphenated strings that method accepts.
	 */
	public static final String[] operandColorStringArray = { SRC_COLOR, SRC_ALPHA, "one minus color", "one minus alpha" };
	/**
	 * Holds only the two alpha-based operands, so its positions 0 and 1 do not line up with
	 * operand indexes 1 and 3.
	 */
	public static final String[] operandAlphaStringArray = { SRC_ALPHA, "one minus alpha" };

	public static final VName COMBINE_SOURCE = AElement.buildValueName("combine-source");
	private static final String SOURCE_PREVIOUS_UNIT = "previous-unit";
	private static final String SOURCE_CURRENT_TEXTURE = "current-texture";
	private static final String SOURCE_BASE_COLOR = "base-color";
	private static final String SOURCE_CONSTANT_COLOR = "constant-color";
	/**
	 * Joined with a unit number 0 to 7 to form "texture-0" through "texture-7", which are source
	 * indexes 4 to 11.
	 */
	private static final String SOURCE_TEXTURE_ = "texture-";

	/**
	 * Positions 0 to 11 follow the source indexes. Entries 4 to 11 use a space where the parsed
	 * strings use a hyphen.
	 */
	public static final String[] sourceStringArray = { SOURCE_PREVIOUS_UNIT, SOURCE_CURRENT_TEXTURE, SOURCE_BASE_COLOR,
			SOURCE_CONSTANT_COLOR, "texture 0", "texture 1", "texture 2", "texture 3",
			"texture 4", "texture 5", "texture 6", "texture 7" };

	public static final VName COMBINE_MODE = AElement.buildValueName("combine-mode");
	/**
	 * "replace", "add" and "modulate" are also texture mode strings, so the result depends on
	 * which getter parses them. For example, "replace" is 4 as a texture mode but 0 as a combine
	 * mode.
	 */
	private static final String COMBINE_REPLACE = "replace";
	private static final String COMBINE_ADD = "add";
	private static final String COMBINE_ADD_SIGNED = "add-signed";
	private static final String COMBINE_DOT3_RGB = "dot3-rgb";
	private static final String COMBINE_DOT3_RGBA = "dot3-rgba";
	private static final String COMBINE_MODULATE = "modulate";
	private static final String COMBINE_SUBTRACT = "subtract";
	private static final String COMBINE_INTERPOLATE = "interpolate";

	public static final String[] combineModeStringArray = { COMBINE_REPLACE, COMBINE_ADD, "add signed", "dot3 RGB",
			"dot3 RGBA", COMBINE_MODULATE, COMBINE_SUBTRACT, COMBINE_INTERPOLATE };

	/**
	 * No conversion method in this class handles the value stored under this key.
	 */
	public static final VName COMBINE_SCALE = AElement.buildValueName("combine-scale");

	// getter

	public static int getTextureMode(String value) {
		// Exact, case-sensitive match. For example, "combine" gives 5, while "Combine" is logged
		// and gives -1. A null value throws NullPointerException because equals is called on it.
		if (value.equals(MODE_ADD)) {
			return 0;
		}

		if (value.equals(MODE_BLEND)) {
			return 1;
		}

		if (value.equals(MODE_DECAL)) {
			return 2;
		}

		if (value.equals(MODE_MODULATE)) {
			return 3;
		}

		if (value.equals(MODE_REPLACE)) {
			return 4;
		}

		if (value.equals(MODE_COMBINE)) {
			return 5;
		}

		LOGGER.error(new StringBuilder("unknown texture mode '").append(value).append("'").toString());
		return -1;
	}

	/**
	 * Same exact matching as getTextureMode, over the eight combine mode strings in index order 0
	 * to 7.
	 */
	public static int getCombineMode(String value) {
		if (value.equals(COMBINE_REPLACE)) {
			return 0;
		}

		if (value.equals(COMBINE_ADD)) {
			return 1;
		}

		if (value.equals(COMBINE_ADD_SIGNED)) {
			return 2;
		}

		if (value.equals(COMBINE_DOT3_RGB)) {
			return 3;
		}

		if (value.equals(COMBINE_DOT3_RGBA)) {
			return 4;
		}

		if (value.equals(COMBINE_MODULATE)) {
			return 5;
		}

		if (value.equals(COMBINE_SUBTRACT)) {
			return 6;
		}

		if (value.equals(COMBINE_INTERPOLATE)) {
			return 7;
		}

		LOGGER.error(new StringBuilder("unknown combine mode '").append(value).append("'").toString());
		return -1;
	}

	public static int[] getCombineOperand(String[] value) {
		// Each element is converted on its own. An unknown string puts -1 at that position while
		// the others are still converted. A null array or a null element throws. For example,
		// {"alpha", "one-minus-color"} gives {1, 2}.
		int[] combineOperand = new int[value.length];
		for (int num = 0; num < value.length; num++) {
			if (value[num].equals(SRC_COLOR)) {
				combineOperand[num] = 0;
			} else if (value[num].equals(SRC_ALPHA)) {
				combineOperand[num] = 1;
			} else if (value[num].equals(ONE_MINUS_SRC_COLOR)) {
				combineOperand[num] = 2;
			} else if (value[num].equals(ONE_MINUS_SRC_ALPHA)) {
				combineOperand[num] = 3;
			} else {
				LOGGER.error(new StringBuilder("unknown combine operand '").append(value[num]).append("'").toString());
				combineOperand[num] = -1;
			}
		}
		return combineOperand;
	}

	public static int[] getCombineSource(String[] value) {
		// The unit sources texture-N map to N + 4. For example, {"previous-unit", "texture-3"}
		// gives {0, 7}, and an unknown entry gives -1 at its position.
		int[] combineSource = new int[value.length];
		for (int num = 0; num < value.length; num++) {
			if (value[num].equals(SOURCE_PREVIOUS_UNIT)) {
				combineSource[num] = 0;
			} else if (value[num].equals(SOURCE_CURRENT_TEXTURE)) {
				combineSource[num] = 1;
			} else if (value[num].equals(SOURCE_BASE_COLOR)) {
				combineSource[num] = 2;
			} else if (value[num].equals(SOURCE_CONSTANT_COLOR)) {
				combineSource[num] = 3;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 0)) {
				combineSource[num] = 4;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 1)) {
				combineSource[num] = 5;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 2)) {
				combineSource[num] = 6;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 3)) {
				combineSource[num] = 7;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 4)) {
				combineSource[num] = 8;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 5)) {
				combineSource[num] = 9;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 6)) {
				combineSource[num] = 10;
			} else if (value[num].equals(SOURCE_TEXTURE_ + 7)) {
				combineSource[num] = 11;
			} else {
				LOGGER.error(new StringBuilder("unknown combine source '").append(value[num]).append("'").toString());
				combineSource[num] = -1;
			}
		}
		return combineSource;
	}

	// converter

	/**
	 * Converts the mode ID to the String format.
	 */
	public static String getTextureModeAsString(int textureMode) {
		// Inverse of getTextureMode. Any index outside 0 to 5, including the -1 sentinel, is
		// logged and returns null, so callers must handle null.
		switch (textureMode) {
		case 0:
			return MODE_ADD;
		case 1:
			return MODE_BLEND;
		case 2:
			return MODE_DECAL;
		case 3:
			return MODE_MODULATE;
		case 4:
			return MODE_REPLACE;
		case 5:
			return MODE_COMBINE;
		default:
			LOGGER.error("unknown texture mode");
			return null;
		}
	}

	/**
	 * Converts the GL mode ID to the String format.
	 */
	public static String getGLTextureModeAsString(int textureMode) {
		// The GL value is first turned into an index. For example, 3042 gives 1 and then "blend".
		// An unknown GL value becomes -1 there and lands in the default branch, so it is logged
		// twice and returns null.
		switch (getSelectionFromGLTextureMode(textureMode)) {
		case 0:
			return MODE_ADD;
		case 1:
			return MODE_BLEND;
		case 2:
			return MODE_DECAL;
		case 3:
			return MODE_MODULATE;
		case 4:
			return MODE_REPLACE;
		case 5:
			return MODE_COMBINE;
		default:
			LOGGER.error("unknown texture mode");
			return null;
		}
	}

	/**
	 * Converts the mode ID to the String format.
	 */
	public static String getCombineModeAsString(int combineMode) {
		// Inverse of getCombineMode. Indexes outside 0 to 7 are logged and return null.
		switch (combineMode) {
		case 0:
			return COMBINE_REPLACE;
		case 1:
			return COMBINE_ADD;
		case 2:
			return COMBINE_ADD_SIGNED;
		case 3:
			return COMBINE_DOT3_RGB;
		case 4:
			return COMBINE_DOT3_RGBA;
		case 5:
			return COMBINE_MODULATE;
		case 6:
			return COMBINE_SUBTRACT;
		case 7:
			return COMBINE_INTERPOLATE;
		default:
			LOGGER.error("unknown combine mode");
			return null;
		}
	}

	/**
	 * Converts the GL mode ID to the String format.
	 */
	public static String getGLCombineModeAsString(int combineMode) {
		// Same two-step path as getGLTextureModeAsString. For example, 34165 gives index 7 and
		// then "interpolate", while an unknown value is logged twice and returns null.
		switch (getSelectionFromGLCombineMode(combineMode)) {
		case 0:
			return COMBINE_REPLACE;
		case 1:
			return COMBINE_ADD;
		case 2:
			return COMBINE_ADD_SIGNED;
		case 3:
			return COMBINE_DOT3_RGB;
		case 4:
			return COMBINE_DOT3_RGBA;
		case 5:
			return COMBINE_MODULATE;
		case 6:
			return COMBINE_SUBTRACT;
		case 7:
			return COMBINE_INTERPOLATE;
		default:
			LOGGER.error("unknown combine mode");
			return null;
		}
	}

	/**
	 * Converts the operand ID to the String format.
	 */
	public static String[] getCombineOperandAsString(int[] combineOperand) {
		// Unknown indexes leave null at their position, and the remaining elements are still
		// converted.
		String[] value = new String[combineOperand.length];
		for (int num = 0; num < combineOperand.length; num++) {
			switch (combineOperand[num]) {
			case 0:
				value[num] = SRC_COLOR;
				break;
			case 1:
				value[num] = SRC_ALPHA;
				break;
			case 2:
				value[num] = ONE_MINUS_SRC_COLOR;
				break;
			case 3:
				value[num] = ONE_MINUS_SRC_ALPHA;
				break;
			default:
				LOGGER.error("unknown combine operand");
				value[num] = null;
			}
		}
		return value;
	}

	/**
	 * Converts the GL operand IDs to the String format.
	 */
	public static String[] getGLCombineOperandAsString(int[] combineOperand) {
		// Maps GL values directly, without the index step. The GL order differs from the index
		// order: 769 is one-minus-color while its index is 2. For example, {770, 771} gives
		// {"alpha", "one-minus-alpha"}.
		String[] value = new String[combineOperand.length];
		for (int num = 0; num < combineOperand.length; num++) {
			switch (combineOperand[num]) {
			case 768: // GL_SRC_COLOR
				value[num] = SRC_COLOR;
				break;
			case 769: // GL_ONE_MINUS_SRC_COLOR
				value[num] = ONE_MINUS_SRC_COLOR;
				break;
			case 770: // GL_SRC_ALPHA
				value[num] = SRC_ALPHA;
				break;
			case 771: // GL_ONE_MINUS_SRC_ALPHA
				value[num] = ONE_MINUS_SRC_ALPHA;
				break;
			default:
				LOGGER.error("unknown combine operand");
				value[num] = null;
			}
		}
		return value;
	}

	/**
	 * Converts the source ID to the String format.
	 */
	public static String[] getCombineSourceAsString(int[] combineSource) {
		// Index N from 4 to 11 becomes "texture-" followed by N - 4. For example, 9 gives
		// "texture-5".
		String[] value = new String[combineSource.length];
		for (int num = 0; num < combineSource.length; num++) {
			switch (combineSource[num]) {
			case 0:
				value[num] = SOURCE_PREVIOUS_UNIT;
				break;
			case 1:
				value[num] = SOURCE_CURRENT_TEXTURE;
				break;
			case 2:
				value[num] = SOURCE_BASE_COLOR;
				break;
			case 3:
				value[num] = SOURCE_CONSTANT_COLOR;
				break;
			case 4:
				value[num] = SOURCE_TEXTURE_ + 0;
				break;
			case 5:
				value[num] = SOURCE_TEXTURE_ + 1;
				break;
			case 6:
				value[num] = SOURCE_TEXTURE_ + 2;
				break;
			case 7:
				value[num] = SOURCE_TEXTURE_ + 3;
				break;
			case 8:
				value[num] = SOURCE_TEXTURE_ + 4;
				break;
			case 9:
				value[num] = SOURCE_TEXTURE_ + 5;
				break;
			case 10:
				value[num] = SOURCE_TEXTURE_ + 6;
				break;
			case 11:
				value[num] = SOURCE_TEXTURE_ + 7;
				break;
			default:
				LOGGER.error("unknown combine source");
				value[num] = null;
			}
		}
		return value;
	}

	/**
	 * Converts the GL source IDs to the String format.
	 */
	public static String[] getGLCombineSourceAsString(int[] combineSource) {
		// The texture unit values are consecutive, so subtracting 33984 gives the unit number. For
		// example, 33986 gives "texture-2", and any unlisted value leaves null at that position.
		String[] value = new String[combineSource.length];
		for (int num = 0; num < combineSource.length; num++) {
			switch (combineSource[num]) {
			case 34168: // GL_PREVIOUS
				value[num] = SOURCE_PREVIOUS_UNIT;
				break;
			case 5890: // GL_TEXTURE
				value[num] = SOURCE_CURRENT_TEXTURE;
				break;
			case 34167: // GL_PRIMARY_COLOR
				value[num] = SOURCE_BASE_COLOR;
				break;
			case 34166: // GL_CONSTANT
				value[num] = SOURCE_CONSTANT_COLOR;
				break;
			case 33984: // GL_TEXTURE0
				value[num] = SOURCE_TEXTURE_ + 0;
				break;
			case 33985: // GL_TEXTURE1
				value[num] = SOURCE_TEXTURE_ + 1;
				break;
			case 33986: // GL_TEXTURE2
				value[num] = SOURCE_TEXTURE_ + 2;
				break;
			case 33987: // GL_TEXTURE3
				value[num] = SOURCE_TEXTURE_ + 3;
				break;
			case 33988: // GL_TEXTURE4
				value[num] = SOURCE_TEXTURE_ + 4;
				break;
			case 33989: // GL_TEXTURE5
				value[num] = SOURCE_TEXTURE_ + 5;
				break;
			case 33990: // GL_TEXTURE6
				value[num] = SOURCE_TEXTURE_ + 6;
				break;
			case 33991: // GL_TEXTURE7
				value[num] = SOURCE_TEXTURE_ + 7;
				break;
			default:
				LOGGER.error("unknown combine source");
				value[num] = null;
			}
		}
		return value;
	}

	/**
	 * Converts the mode ID to the GL format.
	 */
	public static int getGLTextureMode(int textureMode) {
		// Inverse of getSelectionFromGLTextureMode. An input of -1 is logged and returns -1, so
		// the sentinel passes unchanged through a chain of conversions but is logged at each step.
		int glTextureMode;

		switch (textureMode) {
		case 0:
			glTextureMode = 260; // GL_ADD
			break;
		case 1:
			glTextureMode = 3042; // GL_BLEND
			break;
		case 2:
			glTextureMode = 8449; // GL_DECAL
			break;
		case 3:
			glTextureMode = 8448; // GL_MODULATE
			break;
		case 4:
			glTextureMode = 7681; // GL_REPLACE
			break;
		case 5:
			glTextureMode = 34160; // GL_COMBINE
			break;
		default:
			LOGGER.error("unknown texture mode");
			glTextureMode = -1;
		}
		return glTextureMode;
	}

	/**
	 * Converts the mode ID to the GL format.
	 */
	public static int getGLCombineMode(int combineMode) {
		int glCombineMode;

		// 7681, 260 and 8448 are also texture mode GL values, but here they map from different
		// indexes. For example, 7681 is combine mode 0 but texture mode 4.
		switch (combineMode) {
		case 0:
			glCombineMode = 7681; // GL_REPLACE
			break;
		case 1:
			glCombineMode = 260; // GL_ADD
			break;
		case 2:
			glCombineMode = 34164; // GL_ADD_SIGNED
			break;
		case 3:
			glCombineMode = 34478; // GL_DOT3_RGB
			break;
		case 4:
			glCombineMode = 34479; // GL_DOT3_RGBA
			break;
		case 5:
			glCombineMode = 8448; // GL_MODULATE
			break;
		case 6:
			glCombineMode = 34023; // GL_SUBTRACT
			break;
		case 7:
			glCombineMode = 34165; // GL_INTERPOLATE
			break;
		default:
			LOGGER.error("unknown combine mode");
			glCombineMode = -1;
		}
		return glCombineMode;
	}

	/**
	 * Converts the operand ID to the GL format.
	 */
	public static int[] getGLCombineOperand(int[] combineOperand) {
		// The index order is color, alpha, one-minus-color, one-minus-alpha, so the GL values come
		// out as 768, 770, 769, 771 rather than ascending. Unknown indexes are logged with their
		// value and give -1.
		int[] combineOperandGL = new int[combineOperand.length];
		for (int num = 0; num < combineOperand.length; num++) {
			switch (combineOperand[num]) {
			case 0:
				combineOperandGL[num] = 768; // GL_SRC_COLOR
				break;
			case 1:
				combineOperandGL[num] = 770; // GL_SRC_ALPHA
				break;
			case 2:
				combineOperandGL[num] = 769; // GL_ONE_MINUS_SRC_COLOR
				break;
			case 3:
				combineOperandGL[num] = 771; // GL_ONE_MINUS_SRC_ALPHA
				break;
			default:
				LOGGER.error(new StringBuilder("unknown combine operand '").append(combineOperand[num]).append("'").toString());
				combineOperandGL[num] = -1;
			}
		}
		return combineOperandGL;
	}

	/**
	 * Converts the source ID to the GL format.
	 */
	public static int[] getGLCombineSource(int[] combineSource) {
		// Indexes 4 to 11 map to 33984 + (index - 4). For example, 6 gives 33986. Unknown indexes
		// are logged and give -1.
		int[] combineSourceGL = new int[combineSource.length];
		for (int num = 0; num < combineSource.length; num++) {
			switch (combineSource[num]) {
			case 0:
				combineSourceGL[num] = 34168; // GL_PREVIOUS
				break;
			case 1:
				combineSourceGL[num] = 5890; // GL_TEXTURE
				break;
			case 2:
				combineSourceGL[num] = 34167; // GL_PRIMARY_COLOR
				break;
			case 3:
				combineSourceGL[num] = 34166; // GL_CONSTANT
				break;
			case 4:
				combineSourceGL[num] = 33984; // GL_TEXTURE0
				break;
			case 5:
				combineSourceGL[num] = 33985; // GL_TEXTURE1
				break;
			case 6:
				combineSourceGL[num] = 33986; // GL_TEXTURE2
				break;
			case 7:
				combineSourceGL[num] = 33987; // GL_TEXTURE3
				break;
			case 8:
				combineSourceGL[num] = 33988; // GL_TEXTURE4
				break;
			case 9:
				combineSourceGL[num] = 33989; // GL_TEXTURE5
				break;
			case 10:
				combineSourceGL[num] = 33990; // GL_TEXTURE6
				break;
			case 11:
				combineSourceGL[num] = 33991; // GL_TEXTURE7
				break;
			default:
				LOGGER.error(new StringBuilder("unknown combine source '").append(combineSource[num]).append("'").toString());
				combineSourceGL[num] = -1;
			}
		}
		return combineSourceGL;
	}

	/**
	 * Converts the GL mode ID to the mode ID.
	 */
	public static int getSelectionFromGLTextureMode(int value) {
		// The GL values checked are all distinct, so the order of these tests does not change the
		// result.
		if (value == 260) { // GL_ADD
			return 0;
		}

		if (value == 3042) { // GL_BLEND
			return 1;
		}

		if (value == 8449) { // GL_DECAL
			return 2;
		}

		if (value == 8448) { // GL_MODULATE
			return 3;
		}

		if (value == 7681) { // GL_REPLACE
			return 4;
		}

		if (value == 34160) { // GL_COMBINE
			return 5;
		}

		LOGGER.error(new StringBuilder("unknown texture mode '").append(value).append("'").toString());
		return -1;
	}

	/**
	 * Converts the GL mode ID to the mode ID.
	 */
	public static int getSelectionFromGLCombineMode(int value) {
		// Inverse of getGLCombineMode. 260, 7681 and 8448 resolve to combine indexes here even
		// though getSelectionFromGLTextureMode resolves the same values to texture mode indexes.
		if (value == 7681) { // GL_REPLACE
			return 0;
		}

		if (value == 260) { // GL_ADD
			return 1;
		}

		if (value == 34164) { // GL_ADD_SIGNED
			return 2;
		}

		if (value == 34478) { // GL_DOT3_RGB
			return 3;
		}

		if (value == 34479) { // GL_DOT3_RGBA
			return 4;
		}

		if (value == 8448) { // GL_MODULATE
			return 5;
		}

		if (value == 34023) { // GL_SUBTRACT
			return 6;
		}

		if (value == 34165) { // GL_INTERPOLATE
			return 7;
		}

		LOGGER.error(new StringBuilder("unknown combine mode '").append(value).append("'").toString());
		return -1;
	}

	/**
	 * Converts the GL operand IDs to the operand IDs.
	 */
	public static int[] getSelectionFromGLCombineOperand(int[] value) {
		// Inverse of getGLCombineOperand. For example, {769} gives {2}, and an unknown value gives
		// -1 at its position.
		int[] combineOperand = new int[value.length];
		for (int num = 0; num < value.length; num++) {
			if (value[num] == 768) { // GL_SRC_COLOR
				combineOperand[num] = 0;
			} else if (value[num] == 770) { // GL_SRC_ALPHA
				combineOperand[num] = 1;
			} else if (value[num] == 769) { // GL_ONE_MINUS_SRC_COLOR
				combineOperand[num] = 2;
			} else if (value[num] == 771) { // GL_ONE_MINUS_SRC_ALPHA
				combineOperand[num] = 3;
			} else {
				LOGGER.error(new StringBuilder("unknown combine operand '").append(value[num]).append("'").toString());
				combineOperand[num] = -1;
			}
		}
		return combineOperand;
	}

	/**
	 * Converts the GL source IDs to the source IDs.
	 */
	public static int[] getSelectionFromGLCombineSource(int[] value) {
		// Inverse of getGLCombineSource. For example, {34168, 33991} gives {0, 11}. A null array
		// throws, and unknown values are logged and give -1.
		int[] combineSource = new int[value.length];
		for (int num = 0; num < value.length; num++) {
			if (value[num] == 34168) { // GL_PREVIOUS
				combineSource[num] = 0;
			} else if (value[num] == 5890) { // GL_TEXTURE
				combineSource[num] = 1;
			} else if (value[num] == 34167) { // GL_PRIMARY_COLOR
				combineSource[num] = 2;
			} else if (value[num] == 34166) { // GL_CONSTANT
				combineSource[num] = 3;
			} else if (value[num] == 33984) { // GL_TEXTURE0
				combineSource[num] = 4;
			} else if (value[num] == 33985) { // GL_TEXTURE1
				combineSource[num] = 5;
			} else if (value[num] == 33986) { // GL_TEXTURE2
				combineSource[num] = 6;
			} else if (value[num] == 33987) { // GL_TEXTURE3
				combineSource[num] = 7;
			} else if (value[num] == 33988) { // GL_TEXTURE4
				combineSource[num] = 8;
			} else if (value[num] == 33989) { // GL_TEXTURE5
				combineSource[num] = 9;
			} else if (value[num] == 33990) { // GL_TEXTURE6
				combineSource[num] = 10;
			} else if (value[num] == 33991) { // GL_TEXTURE7
				combineSource[num] = 11;
			} else {
				LOGGER.error(new StringBuilder("unknown combine source '").append(value[num]).append("'").toString());
				combineSource[num] = -1;
			}
		}
		return combineSource;
	}
}
