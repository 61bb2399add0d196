/*
 * Checked exception holding only a message, thrown when an image file's format is not supported.
 */
package com.melrelia.causetree.element.factory.provider.utils;

public class ImageFormatNotSupportedException extends Exception {
	private static final long serialVersionUID = 428519288932170052L;

	public ImageFormatNotSupportedException(String msg) {
		super(msg);
	}

}
