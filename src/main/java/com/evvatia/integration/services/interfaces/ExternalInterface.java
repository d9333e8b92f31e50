package com.evvatia.integration.services.interfaces;

import javax.ejb.Remote;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.WebFault;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Remote and web-service (SOAP) interface through which an outside system updates the status of a sales order.
 */
@Remote
@WebService(name = "ExternalInterface")
public interface ExternalInterface {

	UpdateSOResponseBean updateSOStatus(@WebParam(name = "updateSOStatus") CreateOrUpdateSOBean updateSOStatus)
			throws UpdateSOStatusException, ApplicationException;

	/** Answered to SOAP callers as the UpdateSOStatusException fault (OpenEJB maps only @WebFault exceptions to faults). */
	@WebFault(name = "UpdateSOStatusException")
	class UpdateSOStatusException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		/** For JAX-WS clients rebuilding the fault. */
		public UpdateSOStatusException(String message) {
			super(message, null);
		}

		public UpdateSOStatusException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
