package com.evvatia.integration.services.interfaces.callback;

import com.evvatia.integration.services.interfaces.ResponseBean;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Business interface of the callback bean: hands a target system's response on to the callback publisher.
 */
public interface CallbackProcessor {

	ResponseBean processRequest(String refData1, String responseData) throws ApplicationException;
}
