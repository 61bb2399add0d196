package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.causetree.element.factory.provider.canvas.CursorStatus;

/**
 * The Class MouseStatus.
 */
public class MouseStatus
{

	/** The visible. */
	private boolean visible;

	/** The confine. */
	private boolean confine;

	/** The request focus. */
	private boolean requestFocus;

	/** The always on top. */
	private boolean alwaysOnTop;

	/** The undecorated. */
	private boolean undecorated;

	/** The position. */
	private Integer[] position;

	/** The cursor status. */
	private CursorStatus cursor;

	/**
	 * Gets a new instance.
	 */
	public MouseStatus()
	{
		this.visible = false;
		this.confine = false;
		// By default focus is requested and every other flag is false. Position and cursor stay
		// null.
		this.requestFocus = true;
		this.alwaysOnTop = false;
		this.undecorated = false;
	}

	/**
	 * Gets a new instance.
	 *
	 * @param visible
	 *            is the mouse visible
	 * @param confine
	 *            is the mouse confine
	 * @param requestFocus
	 *            should focus be requested
	 * @param alwaysOnTop
	 *            is the always on top
	 * @param undecorated
	 *            is the window undecorated
	 * @param position
	 *            the position
	 */
	public MouseStatus(final boolean visible, final boolean confine, final boolean requestFocus, final boolean alwaysOnTop, final boolean undecorated,
			final Integer[] position)
	{
		this.visible = visible;
		this.confine = confine;
		this.requestFocus = requestFocus;
		this.alwaysOnTop = alwaysOnTop;
		this.undecorated = undecorated;
		this.position = position;
	}

	/**
	 * Checks if is visible.
	 *
	 * @return true, if is visible
	 */
	public boolean isVisible()
	{
		return this.visible;
	}

	/**
	 * Checks if is confine.
	 *
	 * @return true, if is confine
	 */
	public boolean isConfine()
	{
		return this.confine;
	}

	/**
	 * Checks if is should request focus.
	 *
	 * @return true, if is should request focus
	 */
	public boolean isRequestFocus()
	{
		return this.requestFocus;
	}

	/**
	 * Checks if is always on top.
	 *
	 * @return true, if is always on top
	 */
	public boolean isAlwaysOnTop()
	{
		return this.alwaysOnTop;
	}

	/**
	 * Checks if is undecorated.
	 *
	 * @return true, if is undecorated
	 */
	public boolean isUndecorated()
	{
		return this.undecorated;
	}

	/**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public Integer[] getPosition()
	{
		return this.position;
	}

	/**
	 * Sets the position.
	 *
	 * @param position
	 *            the position to set
	 */
	public void setPosition(final Integer[] position)
	{
		this.position = position;
	}

	/**
	 * Gets the cursor status.
	 *
	 * @return the cursorStatus
	 */
	public CursorStatus getCursorStatus()
	{
		return this.cursor;
	}

	/**
	 * Sets the cursor status.
	 *
	 * @param cursorStatus
	 *            the cursorStatus to set
	 */
	public void setCursorStatus(final CursorStatus cursorStatus)
	{
		this.cursor = cursorStatus;
	}

	/**
	 * Hash code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode()
	{
		// The hash uses the same two fields as equals. The values 1231 and 1237 are what
		// Boolean.hashCode returns for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.confine ? 1231 : 1237);
		result = prime * result + (this.visible ? 1231 : 1237);
		return result;
	}

	/**
	 * Equals.
	 *
	 * @param obj
	 *            the obj
	 * @return true, if successful
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Comparing classes instead of using instanceof means a subclass instance never equals a
		// MouseStatus.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final MouseStatus other = (MouseStatus) obj;
		// Equality covers only confine and visible. MouseHandler relies on this to decide whether
		// a status must be sent.
		if (this.confine != other.confine)
		{
			return false;
		}
		if (this.visible != other.visible)
		{
			return false;
		}
		return true;
	}
}
