package com.evvatia.integration.services.interfaces.publisher;

import com.evvatia.integration.services.interfaces.ResponseBean;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Business interface of the publishers: sends request data to a target system and answers its response.
 */
public interface DataPublisher {

	ResponseBean processRequest(Long id, String requestData, String remoteUrl, Long interfaceId)
			throws ApplicationException;
}
