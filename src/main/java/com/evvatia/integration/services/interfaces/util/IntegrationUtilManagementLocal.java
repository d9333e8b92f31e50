/*
 * Declares two operations for local callers: one records a failure status taken from a
 * ResponseBean, the other prepares notification data for an interface and scenario from an input
 * map.
 */
package com.evvatia.integration.services.interfaces.util;

import java.util.Map;

import com.evvatia.integration.services.interfaces.ResponseBean;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Local business interface of IntegrationUtilManagementImpl: failure status updates and notifications.
 */
public interface IntegrationUtilManagementLocal {

	void updateInterfaceFailerStatus(ResponseBean responseBean) throws Exception;

	void prepareNotificationJsonData(Long interfaceId, String scenario, Map<String, Object> inputMap)
			throws ApplicationException;
}
