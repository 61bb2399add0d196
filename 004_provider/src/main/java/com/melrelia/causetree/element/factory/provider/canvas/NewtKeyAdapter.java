/*
 * Forwards NEWT key presses and releases to the canvas element's generateKeyEvent while the
 * element is active, tagged with NewtCanvas.SOURCE and the matching event name; events arriving
 * while it is inactive are dropped.
 */
package com.melrelia.causetree.element.factory.provider.canvas;

import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;

class NewtKeyAdapter implements KeyListener {
	private final NewtCanvas newtCanvas;

	NewtKeyAdapter(NewtCanvas canvasImpl) {
		this.newtCanvas = canvasImpl;
	}

	/**
	 * Invoked when a key has been pressed.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (newtCanvas.canvasElement.isActive()) {
			// The char is widened to its UTF-16 code unit value.
			Integer character = (int) e.getKeyChar();
			Integer keyCode = (int) e.getKeyCode();
			Integer stateMask = e.getModifiers();
			// The long millisecond timestamp is narrowed to int, keeping only its low 32 bits.
			Integer time = (int) e.getWhen();
			newtCanvas.canvasElement.generateKeyEvent(character, keyCode, stateMask, NewtCanvas.KEY_PRESSED, time, NewtCanvas.SOURCE);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (newtCanvas.canvasElement.isActive()) {
			Integer character = (int) e.getKeyChar();
			Integer keyCode = (int) e.getKeyCode();
			Integer stateMask = e.getModifiers();
			Integer time = (int) e.getWhen();
			newtCanvas.canvasElement.generateKeyEvent(character, keyCode, stateMask, NewtCanvas.KEY_RELEASED, time, NewtCanvas.SOURCE);
		}
	}
}
