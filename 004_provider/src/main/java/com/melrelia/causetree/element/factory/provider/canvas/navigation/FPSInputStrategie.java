package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FPS strategy, like a first person shooter.
 */
public class FPSInputStrategie extends InputStrategy {

	private static final Logger LOGGER = LoggerFactory.getLogger(FPSInputStrategie.class);
	
	/**
	 * Set on enter, so the next move or drag is consumed without calling look.
	 */
	private boolean repressed;
	/**
	 * The first move ever seen is handled as an enter and returns its status. It also sets
	 * repressed, so the following move is consumed too.
	 */
	private boolean first = true;
	
	@Override
	public MouseStatus init() {
		return new MouseStatus(
				false, // pressed state
				false, // hovering state
				true, // cursor hidden
				false, // shift pressed
				false, // control pressed
				null // no hovering item
				);
	}
	
	@Override
	public MouseStatus mousePressed(MouseHandler handler, short button, Integer[] p, int modifiers) {
		
		LOGGER.debug("mousePressed");
		
		// Only button 1 starts a look with pressed true, and other buttons do nothing.
		if (button == 1) {
			handler.look(p, true);
		}
		
		// Pressed, clicked, moved, dragged, released and wheel all return null. Only init, entered
		// and exited build a status, and each of those has the cursor hidden.
		return null;
	}
	
	@Override
	public MouseStatus mouseEntered(MouseHandler handler, short button, Integer[] p, int modifiers) {
		LOGGER.debug("mouseEntered");
		repressed = true;
		return new MouseStatus(
				false, // pressed state
				true, // hovering state
				true, // cursor hidden
				false, // shift pressed
				false, // control pressed
				null // no hovering item
				);
	}

	@Override
	public MouseStatus mouseClicked(MouseHandler handler, short button, Integer[] p, int modifiers) {
		LOGGER.debug("mouseClicked");
		return null;
	}

	@Override
	public MouseStatus mouseMoved(MouseHandler handler, short button, Integer[] p, int modifiers) {
		
		LOGGER.debug("mouseMoved: " + first);
		
		// at first time the mouse entered
		if (first) {
			first = false;
			return mouseEntered(handler, button, p, modifiers);
		}
		
		if (!repressed) {
			handler.look(p, false);
		} else {
			repressed = false;
		}
		
		return null;
	}

	@Override
	public MouseStatus mouseDragged(MouseHandler handler, short button, Integer[] p, int modifiers) {
		
		LOGGER.debug("mouseDragged");
		
		if (!repressed) {
			handler.look(p, false);
		} else {
			repressed = false;
		}
		
		return null;
	}

	@Override
	public MouseStatus mouseReleased(MouseHandler handler, short button, Integer[] p, int modifiers) {
		LOGGER.debug("mouseReleased");
		return null;
	}

	@Override
	public MouseStatus mouseExited(MouseHandler handler, short button, Integer[] p, int modifiers) {
		LOGGER.debug("mouseExited");
		// Leaving the canvas reports the pressed state as true.
		return new MouseStatus(
				true, // pressed state
				false, // hovering state
				true, // cursor hidden
				false, // shift pressed
				false, // control pressed
				null // no hovering item
				);
	}

	@Override
	public MouseStatus mouseWheelMoved(MouseHandler handler, short button, Integer[] p, int modifiers) {
		LOGGER.debug("mouseWheelMoved");
		return null;
	}

	/**
	 * The type of the strategy.
	 * 
	 * @return The correct type
	 */
	@Override
	public Type getType() {
		return Type.FPS;
	}

	
}
