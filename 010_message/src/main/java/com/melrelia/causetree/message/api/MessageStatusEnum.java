/*
 * Lists each message outcome with a numeric category code and a readable description. The is*
 * predicates test only the code, so many constants share one category: -10 new, 2 response, 1
 * delivered, 0 neutral, -1 failed.
 */
package com.melrelia.causetree.message.api;

public enum MessageStatusEnum {
	
	INITIATED(-10, "message is initiated"),
	/**
	 * RESPONSE_MESSAGE is the only constant with code 2, so isResponse is true for it alone.
	 */
	RESPONSE_MESSAGE(2, "response message"),
	/**
	 * The five delivery constants all share code 1 and so all pass isOk; telling them apart needs
	 * a comparison of the constant itself.
	 */
	DELIVERED_AT_ALL_LINKED_ELEMENTS(1, "delivered at all linked elements"),
	DELIVERED_AT_SCRIPTELEMENT(1, "delivered at script element"),
	DELIVERED_AT_ELEMENT(1, "delivered at element"),
	DELIVERED_TO_QUEUE(1, "delivered to queue"),
	DELIVERED_AT_WORKFLOW(1, "delivered at workflow"),
	
	//neutral
	PROBLEM_BY_DELIVERING_TO_LINKED_ELEMENTS(0, "problem(s) by delivering to linked elements"),
	EXECUTION_PAUSED(0, "execution paused"),
	CYCLIC_MESSAGING_DETECTED(0, "cyclic messaging was prevented"),
	//negative
	NO_MESSAGE_REGISTRED(-1, "no command at receiver element"),
	NO_VALUE_BUNDLE(-1, "no value bundle"),
	RECEIVER_NOT_ACTIVE(-1, "receiver element is not active"),
	VALUE_VALUE_ERROR(-1, "the value of a value is unvalid"),
	VALUE_EXCEPTION(-1, "value exception"),
	MESSAGE_NOT_REGISTRED(-1, "receiver element has not this message registered"),
	COMMAND_NOT_REGISTRED(-1, "receiver element has not this command registered"),
	BUFFER_OVERRUN(-1, "buffer overrun"),
	NO_REQUIRED_PARAM(-1, "no required value"),
	MESSAGE_IS_NOT_ACTIVATED(-1, "message is not activated at connection"),
	ELEMENT_NOT_EXISTS(-1, "receiver not found"),
	NAME_EXCEPTION(-1, "name exception"),
	MESSAGE_IS_NULL(-1, "message is null"),
	PERSISTENCE_EXCEPTION(-1, "persistence exception"),
	NO_RESPONSE_POSSIBLE(-1, "no response possible"),
	CONSTRAINT_DID_NOT_MATCH(-1, "constraint did not match"),
	VALUE_VALUE_TYPE_ERROR(-1, "value type error"),
	NO_IDENTIFIER(-1, "no identifier"),
	CONTENT_ERROR(-1, "content error"),
	/**
	 * The lone semicolon ends the constant list so that fields and methods can follow.
	 */
	;
	
	private final int code;
	private final String description;
	
	
	private MessageStatusEnum(int code, String description) {
		this.code = code;
		this.description = description;
	}


	public int getCode() {
		return code;
	}


	public String getDescription() {
		return description;
	}

	/**
	 * Exactly one predicate is true per constant, since each code is one of -10, 2, 1, 0 or -1 and
	 * each predicate checks exactly one of them.
	 */
	public boolean isOk() {
		if (code == 1) {
			return true;
		}
		return false;
	}
	
	public boolean isFailed() {
		if (code == -1) {
			return true;
		}
		return false;
	}
	
	public boolean isResponse() {
		if (code == 2) {
			return true;
		}
		return false;
	}
	
	public boolean isNeutral() {
		if (code == 0) {
			return true;
		}
		return false;
	}
	
	public boolean isNew() {
		if (code == -10) {
			return true;
		}
		return false;
	}
	
}
