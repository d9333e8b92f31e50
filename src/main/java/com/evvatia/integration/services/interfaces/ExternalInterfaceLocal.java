/*
 * Declares the in-process form of the sales order status update: the request bean goes in and the
 * response bean comes out.
 */
package com.evvatia.integration.services.interfaces;

import javax.ejb.Local;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Local business interface of ExternalInterfaceImpl.
 */
@Local
public interface ExternalInterfaceLocal {

	UpdateSOResponseBean updateSOStatus(CreateOrUpdateSOBean updateSOStatus) throws ApplicationException;
}
