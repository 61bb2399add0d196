/*
 * Reads a mouse or key event from a ValueBundle and forwards it to the matching handler in the
 * collection given at construction. Each field (event type, button or character and key code,
 * position, state mask, source type) is read the same way, and the type string picks which handler
 * method runs. Only events whose source type matches the name of NewtCanvas.SOURCE are forwarded.
 * An unknown event type is dropped without logging.
 */
package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.canvas.NewtCanvas;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Navigation.
 */
public class Navigation
{

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(Navigation.class);

	/** The input handlers. */
	private Collection<AInputHandler> inputHandlers;

	/**
	 * Instantiates a new navigation.
	 */
	public Navigation(final Collection<AInputHandler> inputHandlers)
	{
		// The collection is stored by reference, so handlers added to it after construction are
		// still found by getInputHandler.
		this.inputHandlers = inputHandlers;
	}

	/**
	 * Process mouse event.
	 *
	 * @param valueBundle
	 *            the value bundle
	 */
	public void processMouseEvent(final ValueBundle valueBundle)
	{
		// Each value is read in two steps: the definition is looked up by its key in the bundle's
		// definition bundle, then the bundle is asked for the value of that definition; each cast
		// throws ClassCastException if the stored value has another type.
		final ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();

		ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.TYPE);
		final String type = (String) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.BUTTON);
		final Short button = (Short) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.POSITION);
		final Integer[] position = (Integer[]) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.STATEMASK);
		final Integer state = (Integer) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.SOURCE_TYPE);
		final String sourceType = (String) valueBundle.getValue(valueDefinition);

		// A null source type is logged and the event dropped before sourceType.equals is called,
		// which would otherwise throw a NullPointerException.
		if (sourceType == null)
		{
			LOGGER.error("source type is null");
			return;
		}
		// Events from any other source are ignored silently.
		if (sourceType.equals(NewtCanvas.SOURCE.getNameAsString()))
		{
			// The first handler whose type is mouse is taken, so that handler must be a
			// MouseHandler for this cast to succeed.
			final MouseHandler inputHandler = (MouseHandler) getInputHandler(AInputHandler.Type.mouse);
			// Type names are compared in order and only the first match runs; for example a
			// mouse-moved type string calls mouseMoved and nothing else.
			if (type.equals(NewtCanvas.MOUSE_ENTERED.getNameAsString()))
			{
				// The button and state are unboxed to short and int here, so both must be present
				// in the bundle.
				inputHandler.mouseEntered(button, position, state);
			}
			else if (type.equals(NewtCanvas.MOUSE_MOVED.getNameAsString()))
			{
				inputHandler.mouseMoved(button, position, state);
			}
			else if (type.equals(NewtCanvas.MOUSE_WHEEL_MOVED.getNameAsString()))
			{
				inputHandler.mouseWheelMoved(button, position, state);
			}
			else if (type.equals(NewtCanvas.MOUSE_CLICKED.getNameAsString()))
			{
				inputHandler.mouseClicked(button, position, state);
			}
			else if (type.equals(NewtCanvas.MOUSE_PRESSED.getNameAsString()))
			{
				inputHandler.mousePressed(button, position, state);
			}
			else if (type.equals(NewtCanvas.MOUSE_DRAGGED.getNameAsString()))
			{
				inputHandler.mouseDragged(button, position, state);
			}
			else if (type.equals(NewtCanvas.MOUSE_RELEASED.getNameAsString()))
			{
				inputHandler.mouseReleased(button, position, state);
			}
			else if (type.equals(NewtCanvas.MOUSE_EXITED.getNameAsString()))
			{
				inputHandler.mouseExited(button, position, state);
			}
		}
	}

	/**
	 * Gets the input handler.
	 *
	 * @param type
	 *            the type
	 * @return the input handler
	 */
	public AInputHandler getInputHandler(final AInputHandler.Type type)
	{
		// Handlers are scanned in iteration order and the first whose getType() equals the
		// requested type wins, so a later duplicate is never returned; null is returned when none
		// match.
		for (final AInputHandler inputHandler : this.inputHandlers)
		{
			if (inputHandler.getType().equals(type))
			{
				return inputHandler;
			}
		}
		return null;
	}

	/**
	 * Process key event.
	 *
	 * @param valueBundle
	 *            the value bundle
	 */
	public void processKeyEvent(final ValueBundle valueBundle)
	{
		final ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();

		ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.TYPE);
		final String type = (String) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.CHAR);
		final Integer character = (Integer) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.KEYCODE);
		final Integer keyCode = (Integer) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.STATEMASK);
		final Integer state = (Integer) valueBundle.getValue(valueDefinition);

		valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.SOURCE_TYPE);
		final String sourceType = (String) valueBundle.getValue(valueDefinition);

		if (sourceType == null)
		{
			LOGGER.error("source type is null");
			return;
		}
		// The key handler is looked up before the source check, so the scan also runs for events
		// from other sources.
		final KeyHandler inputHandler = (KeyHandler) getInputHandler(AInputHandler.Type.key);
		if (sourceType.equals(NewtCanvas.SOURCE.getNameAsString()))
		{
			// Only the pressed and released key types are forwarded; any other key type is
			// ignored.
			if (type.equals(NewtCanvas.KEY_PRESSED.getNameAsString()))
			{
				inputHandler.keyPressed(character, keyCode, state);
			}
			else if (type.equals(NewtCanvas.KEY_RELEASED.getNameAsString()))
			{
				inputHandler.keyReleased(character, keyCode, state);
			}
		}
	}

	/**
	 * Sets the view enviroment bundle.
	 *
	 * @param event
	 *            the new view enviroment bundle
	 */
	public void setViewEnviromentBundle(final ValueBundle event)
	{
	}
}
