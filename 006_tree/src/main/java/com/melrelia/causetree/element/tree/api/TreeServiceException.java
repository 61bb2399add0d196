package com.melrelia.causetree.element.tree.api;

/**
 * Checked exception for TreeService save and delete; the two-argument form keeps the underlying
 * cause for the stack trace.
 */
public class TreeServiceException extends Exception{

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -5771644772408764952L;

	/**
	 * Constructor for an TreeServiceException with human readable string coded
	 * for information about the failure.
	 * @param msg - The message of the exception.
	 */
	public TreeServiceException(String msg) {
		super(msg);
	}

	/**
	 * For technical causes the TreeServiceException may have two messages.  
	 * First is human readable. Second is machine relational.   
	 * 
	 * @param msg The human readable string of the exception.
	 * @param throwable The Throwable object of the exception.
	 */
	public TreeServiceException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

}
