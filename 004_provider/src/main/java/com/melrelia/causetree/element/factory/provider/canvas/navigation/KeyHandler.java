package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;

import java.util.Arrays;

import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeyHandler receives key events from an input device and calculates a new
 * camera position. Navigation types without an internal meaning are sent as
 * external navigation.
 */
public class KeyHandler extends AInputHandler {

	private static final Logger LOGGER = LoggerFactory
	.getLogger(KeyHandler.class);
	
	private InputStrategy inputStrategy;
	

	public KeyHandler(CanvasElement canvasElement, InputStrategy inputStrategy, CameraPosition cameraPosition) {

		super(canvasElement, cameraPosition);

		this.inputStrategy = inputStrategy;
	}
	
	/**
	 * Returns null for a key code that has no entry.
	 */
	public String[] getNavigationType(int keyCode) {
		return navigationMap.get(keyCode);
	}

	/**
	 * Handle every character
	 * 
	 * @param character
	 *            The character code that came during a key press.
	 */
	public void keyPressed(int character, int keyCode, int state) {

		// Handle individual key press
		identifyKeyCode(character, true);

		// check if the user wants to move or spin
		calculateMoving();

	}

	/**
	 * Handle for a change by key code.
	 * 
	 * @param character
	 *            The character code that came during a key release.
	 */
	public void keyReleased(int character, int keyCode, int state) {

		// Handle individual key released
		identifyKeyCode(character, false);

		// Both press and release look up the character, not keyCode, and state is never read. The
		// matrix is sent after every event, even when nothing moved.
		calculateMoving();
	}

	/**
	 * Set move factor and spin factor for moving and rotating the camera
	 * entity.
	 * 
	 * @param move
	 *            The factor for moving
	 * @param spin
	 *            The factor for rotating
	 */
	public void setMoveAndSpinFactor(float move, float spin) {
		this.moveFactor = move;
		this.spinFactor = spin;
	}

	/**
	 * Check for every navigation move.
	 * 
	 * @param keyCode
	 *            The key value as from character
	 * @param pressed
	 *            Is this key pressed or released
	 */
	private void identifyKeyCode(int keyCode, boolean pressed) {

		// for change of character level
		if (levelKeys != null && levelKeys.length > 0) {
			// Level keys take priority over the navigation map. On both press and release they set
			// the level to their index and skip the map.
			for (int c = 0; c < levelKeys.length; c++) {
				if (levelKeys[c] == keyCode) {
					this.level = c;
					// & immediately back!
					return;
				}
			}
		}

		String[] navigationTypes = getNavigationType(keyCode);
		// check for navigation
		if (navigationTypes == null || navigationTypes.length < this.level + 1) {
			// Also reached when the key's entry has fewer levels than the current level.
			LOGGER.warn("navigation type for level '" + this.level + "' is not exists");
			return;
		}

		if (navigationTypes[this.level].equals(FORWARD)) {
			forward = pressed;
		} else if (navigationTypes[this.level].equals(BACKWARD)) {
			backwards = pressed;
		} else if (navigationTypes[this.level].equals(STEP_LEFT)) {
			left = pressed;
		} else if (navigationTypes[this.level].equals(STEP_RIGHT)) {
			right = pressed;
		}
		// rotation processing
		else if (navigationTypes[this.level].equals(SPIN_PLUS_Z)) {
			plusZSpin = pressed;
		} else if (navigationTypes[this.level].equals(SPIN_MINUS_Z)) {
			minusZSpin = pressed;
		} else if (navigationTypes[this.level].equals(SPIN_PLUS_Y)) {
			plusYSpin = pressed;
		} else if (navigationTypes[this.level].equals(SPIN_MINUS_Y)) {
			minusYSpin = pressed;
		} else if (navigationTypes[this.level].equals(SPIN_PLUS_X)) {
			plusXSpin = pressed;
		} else if (navigationTypes[this.level].equals(SPIN_MINUS_X)) {
			minusXSpin = pressed;
		}
		// fly processing
		else if (navigationTypes[this.level].equals(UP)) {
			up = pressed;
		} else if (navigationTypes[this.level].equals(DOWN)) {
			down = pressed;
		} else if (navigationTypes[this.level].equals(QUIT)) {
			quit = pressed;
		} else if (navigationTypes[this.level].equals(LEVEL_UP)) {
			// Level changes fire on press only; the release is then looked up at the new level.
			if (pressed) {
				this.level++;
			}
		} else if (navigationTypes[this.level].equals(LEVEL_DOWN)) {
			if (pressed && this.level > 0) {
				this.level--;
			}

		} else {
			// Unknown names go out on press and on release alike, without the pressed flag.
			canvasElement.sendExternNavigation(navigationTypes[this.level]);
		}
	}

	/**
	 * Calculate values by using flags from key board.
	 */
	private void calculateMoving() {

		Matrix4d matrix = getMatrix();

		canvasElement.sendMatrixCommand(matrix);

	}

	/**
	 * @return The current camera matrix
	 */
	private Matrix4d getMatrix() {

		// translation
		Double[] amount = { 0.0, 0.0, 0.0 };
		// Each call moves one step per held key, so speed depends on how often key events arrive.
		// Forward is negative z, which matches the back argument of move.
		Double[] amountZero = amount.clone();
		// rotation
		Double[] rotation = { 0.0, 0.0, 0.0 };
		Double[] rotationZero = rotation.clone();

		// action by direction

		if (forward) {
			amount[2] = amount[2] - moveFactor;
		}
		if (backwards) {
			amount[2] = amount[2] + moveFactor;
		}

		if (left) {
			amount[0] = amount[0] - moveFactor;
		}
		if (right) {
			amount[0] = amount[0] + moveFactor;
		}

		if (up) {
			amount[1] = amount[1] + moveFactor;
		}
		if (down) {
			amount[1] = amount[1] - moveFactor;
		}

		if (quit) {
			// Runs on every key event while the quit key is held.
			quitApplication();
		}

		// action by rotation

		if (plusXSpin) {
			rotation[0] = rotation[0] + spinFactor * GON;
		}
		if (minusXSpin) {
			rotation[0] = rotation[0] - spinFactor * GON;
		}

		if (plusYSpin) {
			rotation[1] = rotation[1] + spinFactor * GON;
		}
		if (minusYSpin) {
			rotation[1] = rotation[1] - spinFactor * GON;
		}

		if (plusZSpin) {
			rotation[2] = rotation[2] + spinFactor * GON;
		}
		if (minusZSpin) {
			rotation[2] = rotation[2] - spinFactor * GON;
		}

		boolean move = false, yaw = false;

		// recognize translation change
		if (!Arrays.equals(amount, amountZero)) {
			// Opposite keys cancel to exactly 0.0, so no move is made.
			move = true;
		}
		// recognize rotation change
		if (!Arrays.equals(rotation, rotationZero)) {
			yaw = true;
		}

		// movement
		if (move) {

			cameraPosition.move(amount[0], amount[1], amount[2]);
		}

		// rotation
		if (yaw) {

			// Y spin pans and X spin tilts. Each step is spinFactor * GON, about 0.0157 radians at
			// factor 1.
			cameraPosition.pan(rotation[1]);
			cameraPosition.tilt(rotation[0]);
		}

		// get the values from camera position
		return cameraPosition.getMatrix();
	}

	/**
	 * Shutdown failures are only printed, and the handler carries on.
	 */
	private void quitApplication() {
		try {
			canvasElement.getTree().shutdownTree();
		} catch (ActivationException e) {
			e.printStackTrace();
		} catch (ElementTableException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Type getType() {
		return Type.key;
	}

}
