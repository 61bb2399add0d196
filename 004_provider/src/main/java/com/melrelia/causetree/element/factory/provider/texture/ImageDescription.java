/*
 * Holds how one image file is to be loaded: its path, whether it is a bump map, and whether it
 * should be scaled to a power of two. Every getter and setter is synchronized on the instance.
 * equals and hashCode both read all three values, so two descriptions with the same path and flags
 * act as the same hash key.
 */
package com.melrelia.causetree.element.factory.provider.texture;

import java.nio.file.Path;
import java.util.Objects;

public class ImageDescription {
	private Path path;
	private boolean isBumpMap;
	private boolean scaleToPowerOf2;

	public ImageDescription(Path path, boolean isBumpMap, boolean scaleToPowerOf2) {
		this.path = path;
		this.isBumpMap = isBumpMap;
		this.scaleToPowerOf2 = scaleToPowerOf2;
	}

	public synchronized Path getPath() {
		return path;
	}

	public synchronized void setPath(Path path) {
		this.path = path;
	}

	public synchronized boolean isBumpMap() {
		return isBumpMap;
	}

	public synchronized void setBumpMap(boolean isBumpMap) {
		this.isBumpMap = isBumpMap;
	}

	public synchronized boolean isScaleToPowerOf2() {
		return scaleToPowerOf2;
	}

	public synchronized void setScaleToPowerOf2(boolean scaleToPowerOf2) {
		this.scaleToPowerOf2 = scaleToPowerOf2;
	}

	/**
	 * Equal for the same path and flags, so the image caches keep one entry per way of loading a
	 * file.
	 */
	@Override
	public boolean equals(Object object) {
		// A null argument fails the instanceof test and gives false. A null path on either side is
		// compared through Objects.equals without throwing.
		if (!(object instanceof ImageDescription))
			return false;
		ImageDescription other = (ImageDescription) object;
		return Objects.equals(getPath(), other.getPath()) && isBumpMap() == other.isBumpMap()
				&& isScaleToPowerOf2() == other.isScaleToPowerOf2();
	}

	@Override
	public int hashCode() {
		// Hashes the same three values that equals compares, so equal descriptions get equal
		// hashes. Calling a setter on an instance held in a hash-based collection changes this
		// hash, and the entry can then no longer be found.
		return Objects.hash(getPath(), isBumpMap(), isScaleToPowerOf2());
	}

	@Override
	public String toString() {
		return new StringBuilder("ImageDescription [path=").append(path).append(", isBumpMap=")
				.append(isBumpMap).append(", scaleToPowerOf2=").append(scaleToPowerOf2).append("]").toString();
	}

}
