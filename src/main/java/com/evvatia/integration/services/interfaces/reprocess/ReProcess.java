package com.evvatia.integration.services.interfaces.reprocess;

/**
 * Business interface of the reprocessing beans: reprocesses the records of a file with the given error code.
 */
public interface ReProcess {

	void processRequest(Long interfaceId, Long fileId, Long errorCode) throws Exception;
}
