/*
 * Holds the settings of one overlay as plain fields: image files and which one is shown,
 * placement, colors, text layout, font, cursor behaviour and text lines. Every getter and setter
 * is synchronized on the instance, so each single read or write sees the latest value from any
 * thread. A sequence of calls is atomic only if the caller holds the same lock. Arrays are stored
 * and returned as the same references, so later changes to such an array also change what this
 * object holds.
 */
package com.melrelia.causetree.element.factory.provider.overlay;

import java.nio.file.Path;

public class OverlayData {

	private String type;
	private Path[] imageFileArray;
	/**
	 * Stored as given; nothing here checks it against the length of imageFileArray.
	 */
	private int visibleImage;
	/**
	 * Kept apart from visibleImage; nothing in this class updates it when visibleImage changes.
	 */
	private int lastVisibleImage;
	private int[] position;
	private int[] size;
	private float[] passiveColor;
	private float[] activeColor;
	private double flatness;
	/**
	 * isHorizontal, isLeftToRight and isTopToBottom start true; the other booleans start false and
	 * all numbers start at zero.
	 */
	private boolean isHorizontal = true;
	private String verticalJustification;
	private String horizontalJustification;
	private boolean isLeftToRight = true;
	private boolean isTopToBottom = true;
	private float spacing;
	private String fontName;
	private String fontStyle;
	private float fontSize;
	private boolean isCursorActive = false;
	private float cursorFrequenz;
	private String[] text;
	private int maxLines;
	private boolean isCursorActivable;
	private String[] activeVisualization;

	/**
	 * Like every accessor below, this locks on this instance, so a reader never interleaves with a
	 * writer on the same object.
	 */
	public synchronized String getType() {
		return type;

	}

	public synchronized void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the Path array held in imageFileArray.
	 */
	public synchronized Path[] getImageFileUriArray() {
		return imageFileArray;
	}

	public synchronized void setImageFileUriArray(Path[] imageFileUriArray) {
		this.imageFileArray = imageFileUriArray;
	}

	public synchronized int getVisibleImage() {
		return visibleImage;
	}

	public synchronized void setVisibleImage(int visibleImage) {
		this.visibleImage = visibleImage;
	}

	public synchronized int getLastVisibleImage() {
		return lastVisibleImage;
	}

	public synchronized void setLastVisibleImage(int lastVisibleImage) {
		this.lastVisibleImage = lastVisibleImage;
	}

	/**
	 * Returns the stored array itself; the same holds for size, the colors, text and
	 * activeVisualization.
	 */
	public synchronized int[] getPosition() {
		return position;
	}

	public synchronized void setPosition(int[] position) {
		this.position = position;
	}

	public synchronized int[] getSize() {
		return size;
	}

	public synchronized void setSize(int[] size) {
		this.size = size;
	}

	public synchronized float[] getPassiveColor() {
		return passiveColor;
	}

	public synchronized void setPassiveColor(float[] passiveColor) {
		this.passiveColor = passiveColor;
	}

	public synchronized float[] getActiveColor() {
		return activeColor;
	}

	public synchronized void setActiveColor(float[] activeColor) {
		this.activeColor = activeColor;
	}

	public synchronized double getFlatness() {
		return flatness;
	}

	public synchronized void setFlatness(double flatness) {
		this.flatness = flatness;
	}

	public synchronized boolean isHorizontal() {
		return isHorizontal;
	}

	public synchronized void setHorizontal(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}

	public synchronized String getVerticalJustification() {
		return verticalJustification;
	}

	public synchronized void setVerticalJustification(String verticalJustification) {
		this.verticalJustification = verticalJustification;
	}

	public synchronized String getHorizontalJustification() {
		return horizontalJustification;
	}

	public synchronized void setHorizontalJustification(String horizontalJustification) {
		this.horizontalJustification = horizontalJustification;
	}

	public synchronized boolean isLeftToRight() {
		return isLeftToRight;
	}

	public synchronized void setLeftToRight(boolean isLeftToRight) {
		this.isLeftToRight = isLeftToRight;
	}

	public synchronized boolean isTopToBottom() {
		return isTopToBottom;
	}

	public synchronized void setTopToBottom(boolean isTopToBottom) {
		this.isTopToBottom = isTopToBottom;
	}

	public synchronized float getSpacing() {
		return spacing;
	}

	public synchronized void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public synchronized String getFontName() {
		return fontName;
	}

	public synchronized void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public synchronized String getFontStyle() {
		return fontStyle;
	}

	public synchronized void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public synchronized float getFontSize() {
		return fontSize;
	}

	public synchronized void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public synchronized boolean isCursorActive() {
		return isCursorActive;
	}

	public synchronized void setCursorActive(boolean isCursorActive) {
		this.isCursorActive = isCursorActive;
	}

	public synchronized float getCursorFrequenz() {
		return cursorFrequenz;
	}

	public synchronized void setCursorFrequenz(float cursorFrequenz) {
		this.cursorFrequenz = cursorFrequenz;
	}

	public synchronized String[] getText() {
		return text;
	}

	/**
	 * Keeps the caller's array, so later edits to it change what getText returns.
	 */
	public synchronized void setText(String[] text) {
		this.text = text;
	}

	public synchronized boolean isCursorActivable() {
		return isCursorActivable;
	}

	public synchronized void setCursorActivable(boolean isCursorActivable) {
		this.isCursorActivable = isCursorActivable;
	}

	/**
	 * Stays 0 until set; no bounds are applied here.
	 */
	public synchronized int getMaxLines() {
		return maxLines;
	}

	public synchronized void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public synchronized String[] getActiveVisualization() {
		return activeVisualization;
	}

	public synchronized void setActiveVisualization(String[] activeVisualization) {
		this.activeVisualization = activeVisualization;
	}

}
