/*
 * Forwards each NEWT mouse callback to the canvas element's generateMouseEvent while the element
 * is active, passing the pointer position, button, modifier mask, click count and timestamp
 * together with NewtCanvas.SOURCE and the event name matching the callback. Every handler builds
 * the same arguments; only the event name differs, and events arriving while the element is
 * inactive are dropped.
 */
package com.melrelia.causetree.element.factory.provider.canvas;

import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

class NewtMouseAdapter implements MouseListener {
	private final NewtCanvas newtCanvas;

	NewtMouseAdapter(NewtCanvas canvasImpl) {
		newtCanvas = canvasImpl;
	}

	/**
	 * Invoked when the mouse has been clicked.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// The active check is repeated in each handler, so the element's state is read per event,
		// not at registration.
		if (newtCanvas.canvasElement.isActive()) {
			// Position is passed as a two-element array, x first.
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			// getButton returns the button number as a short, boxed here without conversion.
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			// Casting to int first keeps only the low 32 bits of the timestamp before widening
			// back to long, so a value of 2147483648 ms arrives as -2147483648.
			Long time = (long) (int) e.getWhen();
			// The leading 0 is passed by every handler in this class.
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_CLICKED, count, time, NewtCanvas.SOURCE);
		}
	}

	/**
	 * Invoked when the mouse enters a component.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		if (newtCanvas.canvasElement.isActive()) {
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			Long time = (long) (int) e.getWhen();
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_ENTERED, count, time, NewtCanvas.SOURCE);
		}
	}

	/**
	 * Invoked when the mouse exits a component.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		// Exit events are dropped like all others once the element is inactive, so an element
		// deactivated while the pointer is inside never sees it leave.
		if (newtCanvas.canvasElement.isActive()) {
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			Long time = (long) (int) e.getWhen();
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_EXITED, count, time, NewtCanvas.SOURCE);
		}

	}

	/**
	 * Invoked when a mouse button has been pressed on a component.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (newtCanvas.canvasElement.isActive()) {
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			Long time = (long) (int) e.getWhen();
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_PRESSED, count, time, NewtCanvas.SOURCE);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (newtCanvas.canvasElement.isActive()) {
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			Long time = (long) (int) e.getWhen();
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_RELEASED, count, time, NewtCanvas.SOURCE);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (newtCanvas.canvasElement.isActive()) {
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			Long time = (long) (int) e.getWhen();
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_MOVED, count, time, NewtCanvas.SOURCE);
		}

	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (newtCanvas.canvasElement.isActive()) {
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			Long time = (long) (int) e.getWhen();
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_DRAGGED, count, time, NewtCanvas.SOURCE);
		}

	}

	@Override
	public void mouseWheelMoved(MouseEvent e) {
		// The wheel rotation of the event is not read, so receivers get only position, button,
		// modifiers and count under MOUSE_WHEEL_MOVED.
		if (newtCanvas.canvasElement.isActive()) {
			Integer[] position = new Integer[] { e.getX(), e.getY() };
			Short button = e.getButton();
			Integer stateMask = e.getModifiers();
			Short count = e.getClickCount();
			Long time = (long) (int) e.getWhen();
			newtCanvas.canvasElement.generateMouseEvent(0, position, button, stateMask, NewtCanvas.MOUSE_WHEEL_MOVED, count, time, NewtCanvas.SOURCE);
		}
	}
}
