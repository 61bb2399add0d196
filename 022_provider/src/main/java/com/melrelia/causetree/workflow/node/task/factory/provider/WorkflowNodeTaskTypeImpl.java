/*
 * Mutable bean for one task type. Its setters fill the fields, and the WorkflowNodeTaskType
 * getters return each field as last set.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider;

import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.common.utils.Version;

/**
 * Task type built from the factory's configuration. The factory sets no priority, so it stays 0.
 */
public class WorkflowNodeTaskTypeImpl implements WorkflowNodeTaskType {

	/**
	 * Every field starts as null or false until its setter is called.
	 */
	private String name;
	private String description;
	private Version version;
	private String className;
	private boolean messageType;
	private boolean eventType;
	private boolean commandType;
	private boolean requestType;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Version getVersion() {
		return version;
	}

	/**
	 * The string is parsed into a Version when it is set, so getVersion returns that parsed
	 * object. Before this setter is called, getVersion returns null.
	 */
	public void setVersionAsString(String version) {
		this.version = new Version(version);
	}

	@Override
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isEventType() {
		return eventType;
	}

	public void setEventType(boolean eventType) {
		this.eventType = eventType;
	}

	@Override
	public boolean isCommandType() {
		return commandType;
	}

	public void setCommandType(boolean commandType) {
		this.commandType = commandType;
	}

	@Override
	public boolean isRequestType() {
		return requestType;
	}

	public void setRequestType(boolean requestType) {
		this.requestType = requestType;
	}

	@Override
	public boolean isMessageType() {
		return messageType;
	}

	public void setMessageType(boolean messageType) {
		this.messageType = messageType;
	}

}
