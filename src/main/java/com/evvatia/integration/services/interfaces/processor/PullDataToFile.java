package com.evvatia.integration.services.interfaces.processor;

import java.util.Date;

/**
 * Business interface of the beans that write the data of an interface for a given date to a file.
 */
public interface PullDataToFile {

	void processRequest(Long interfaceId, Date requiredDate) throws Exception;
}
