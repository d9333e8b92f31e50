package com.evvatia.integration.services.springCamel.util;

import com.evvatia.integration.services.interfaces.IntegrationConstants;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * @filename GenericProcessorException.java
 * @Description : Failure of a Spring/Camel processor. Its error code is the leading number of a message in the
 *                module's "code,message" form, otherwise INTERNAL_SERVER_ERR_CODE (ExceptionHandler reports it).
 */
public class GenericProcessorException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public GenericProcessorException(String message, Throwable cause) {
		super(message, cause);
		int index = message == null ? -1 : message.indexOf(',');
		errorCode = (index > 0 && message.substring(0, index).trim().matches("\\d+")) ? message.substring(0, index).trim()
				: IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString();
	}

	public String getErrorCode() {
		return errorCode;
	}
}
