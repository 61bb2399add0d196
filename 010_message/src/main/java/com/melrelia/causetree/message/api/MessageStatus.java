/*
 * Holds a status code that can change plus a System.nanoTime timestamp, with getters and setters
 * synchronized on the instance, and forwards the category checks to MessageStatusEnum.
 */
package com.melrelia.causetree.message.api;

public class MessageStatus {

	private MessageStatusEnum statusCode = MessageStatusEnum.INITIATED;
	
	/**
	 * Field initialisers run before the constructor body, which then overwrites both fields;
	 * nanoTime values only make sense as differences within one JVM, not as clock time.
	 */
	private long time = System.nanoTime();
	
	public synchronized long getTime() {
		return time;
	}
	
	public synchronized void setTime(long deliveryTime) {
		this.time = deliveryTime;
	}

	/**
	 * Starts in INITIATED, whose code -10 makes isNew true and every other check false.
	 */
	public static MessageStatus build() {
		return new MessageStatus(MessageStatusEnum.INITIATED);
	}
	
	public MessageStatus(MessageStatusEnum statusCode) {
		super();
		this.statusCode = statusCode;
		this.time = System.nanoTime();
	}

	public synchronized MessageStatusEnum getStatusCode() {
		return statusCode;
	}

	public synchronized void setStatusCode(MessageStatusEnum statusCode) {
		this.statusCode = statusCode;
	}
	
	@Override
	public synchronized String toString() {
		// Returns the readable text, for example "message is initiated" for a fresh status.
		return statusCode.getDescription();
	}

	public boolean isNew() {
		return statusCode.isNew();
	}
	
	public boolean isFailed() {
		return statusCode.isFailed();
	}
	
	public boolean isNeutral() {
		return statusCode.isNeutral();
	}

	public boolean isResponse() {
		return statusCode.isResponse();
	}

	public boolean isOk() {
		return statusCode.isOk();
	}
}
