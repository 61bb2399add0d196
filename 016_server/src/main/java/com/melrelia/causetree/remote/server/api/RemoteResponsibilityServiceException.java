/*
 * Reports a failed remote bundle operation together with the responsibility, destination and
 * element path it concerned, which can be read back through the three getters. The two
 * constructors differ only in whether a cause is chained.
 */
package com.melrelia.causetree.remote.server.api;

import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.ResponsibilityType;
import com.melrelia.common.utils.ServiceException;

public class RemoteResponsibilityServiceException extends ServiceException {

	private static final long serialVersionUID = -3441421454842178883L;
	private ResponsibilityType responsibility;
	private DestinationType destination;
	private ElementPath elementPath;

	/**
	 * The three keys are stored as given, without any null check.
	 */
	public RemoteResponsibilityServiceException(
		String message, 
		ResponsibilityType responsibility,
		DestinationType destination, 
		ElementPath elementPath,
		Throwable cause) 
	{
		super(message, cause);
		this.responsibility = responsibility;
		this.destination = destination;
		this.elementPath = elementPath;
	}
	
	public RemoteResponsibilityServiceException(
			String message, 
			ResponsibilityType responsibility,
			DestinationType destination, 
			ElementPath elementPath) 
		{
			super(message);
			this.responsibility = responsibility;
			this.destination = destination;
			this.elementPath = elementPath;
		}
	
	public ResponsibilityType getResponsibility() {
		return responsibility;
	}
	
	public DestinationType getDestination() {
		return destination;
	}
	
	public ElementPath getElementPath() {
		return elementPath;
	}
	
}
