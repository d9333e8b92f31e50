package com.evvatia.integration.services.interfaces.processor;

/**
 * Business interface of the beans that pull the data of an interface (daily dumps, generic data processor).
 */
public interface PullFromMongo {

	void processRequest(Long interfaceId) throws Exception;
}
