package com.evvatia.integration.services.interfaces.merger;

/**
 * Business interface of the merger beans: processes one received file of an interface.
 */
public interface CSVMerger {

	void processRequest(Long interfaceId, Long fileId) throws Exception;
}
