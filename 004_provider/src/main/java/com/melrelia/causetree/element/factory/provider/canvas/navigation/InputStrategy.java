package com.melrelia.causetree.element.factory.provider.canvas.navigation;

/**
 * Strategy pattern for input from user to 3d canvas. 
 */
public abstract class InputStrategy {

	/**
	 * Initialize the specific state of the input strategy implementation.
	 */
	public abstract MouseStatus init();
	
	/**
	 * Method implementation for mouse entered
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mouseEntered(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * Method implementation for mouse pressed
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mousePressed(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * Method implementation for mouse clicked
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mouseClicked(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * Method implementation for mouse moved
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mouseMoved(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * Method implementation for mouse dragged
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mouseDragged(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * Method implementation for mouse released
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mouseReleased(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * Method implementation for mouse exited
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mouseExited(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * Method implementation for mouse wheel moved
	 * @param handler
	 * @param button
	 * @param p
	 * @param modifiers
	 * @return 
	 */
	public abstract MouseStatus mouseWheelMoved(MouseHandler handler, short button, Integer[] p, int modifiers);
	
	/**
	 * The type of the strategy.
	 * 
	 * @return The correct type
	 */
	public abstract Type getType();
	
	/**
	 * The list of strategy types
	 */
	public static enum Type {
		/**
		 * FPS is the only strategy type, and FPSInputStrategie returns it.
		 */
		FPS
	}
}
