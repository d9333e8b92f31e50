package com.evvatia.integration.services.interfaces.rejection;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Business interface of the rejection file beans: writes the rejection file of an interface
 * (id is a file id for DWHFeedsRejectionFilePreparation, a partner id for the others).
 */
public interface RejectionFilePreparation {

	void processRequest(Long interfaceId, Long id) throws ApplicationException;
}
