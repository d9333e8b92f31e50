package com.evvatia.integration.services.interfaces.converter;

/**
 * Business interface of the converter beans: converts request data with a template.
 */
public interface DataConverter {

	String processRequest(Long interfaceId, String data, String templateName) throws Exception;
}
