/*
 * Routes an inbound callback to the publisher bean configured for the interface that owns the
 * matching integration record. It resolves refData1 first as a numeric summary id, then as a
 * reference value among summaries in the available status. It then reads the interface's callback
 * JNDI attribute, looks that bean up and passes it the summary's transaction id with the raw
 * response data. Failures are returned as an error ResponseBean rather than thrown.
 */
package com.evvatia.integration.services.processor;

import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.callback.CallbackProcessor;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;

import java.util.List;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.Context;
import javax.naming.InitialContext;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CallbackProcessor.class)
@RunAs("default")
public class IntegrationCallbackProcessor implements CallbackProcessor {
	
	/**
	 * Container-injected; every summary and attribute lookup goes through it.
	 */
	@EJB
	IntegrationManagementLocal integrationManagement;
	
	public ResponseBean processRequest(String refData1, String responseData) throws ApplicationException {
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry processRequest.. refData1:" + refData1);
		}
		
		List<InterfaceSummary> summaries=null;
		InterfaceSummary summary=null;
		DataPublisher dataPublisher=null;
		Context context=null;
		ResponseBean responseBean=null;
		String jndiName = null;
		boolean taskIdNotInteger = false;
		try {
			// Created before validation so that both catch blocks have a bean to fill.
			responseBean = new ResponseBean();
			
			// Null or blank input is rejected before any lookup; the exception is caught below and
			// becomes an error response.
			if(refData1==null || refData1.trim().isEmpty()) {
				TLogger.error("RefData1 should not be empty.. ");
				throw new Exception("RefData1 should not be empty.. ", null);
			}
			// A non-numeric value such as "ABC-1" makes Long.valueOf throw; that is swallowed so
			// resolution falls through to the reference match below.
			try {
				summary = integrationManagement.getInterfaceSummary(Long.valueOf(refData1.trim()));
			}catch (Exception e) {
				taskIdNotInteger = true;
			}
			// Reached both for non-numeric input and for a numeric id with no summary.
			if(summary==null) {
				summaries = integrationManagement.getInterfaceSummaryByRefData1(refData1.trim(), null, null, IntegrationConstants.RES_AVAILABLE_STATUS, null);
				if(summaries.isEmpty()) {   
					TLogger.error("InterfaceSummary does not exist for the refData1 :: "+ refData1);
					throw new Exception("InterfaceSummary does not exist for the refData1 :: "+ refData1, null);
				}
				// When several summaries match, the first in the returned list wins.
				summary = summaries.get(0);
			}
			TLogger.debug("Summary trans ID : " +summary.getTransactionId());
			jndiName = integrationManagement.getInterfaceAttributeValue(summary.getInterfaces().getInterfaceId(), IntegrationConstants.CALL_BACK_JNDI_NAME);
			
			// Without this attribute there is no bean name to look up.
			if(jndiName==null) {
				TLogger.error("Pls configure the callback jndi attribute for the interface :: "+summary.getInterfaces().getInterfaceId());
				throw new Exception("Pls configure the callback jndi attribute for the interface :: "+summary.getInterfaces().getInterfaceId(), null);
			}
			
			context = new InitialContext();
			// The bound object must implement DataPublisher, otherwise the cast fails and the
			// generic catch builds the error response.
			dataPublisher = (DataPublisher)context.lookup(jndiName);
			// The publisher is keyed by the summary's transaction id, not by the caller's
			// refData1.
			responseBean = dataPublisher.processRequest(summary.getTransactionId(), responseData, null, null);
			TLogger.debug("ResponseBean : " +responseBean.getStatus());
			return responseBean;
		} catch (ApplicationException e) {
			TLogger.error(e.getMessage(), e);
			responseBean.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);
			responseBean.setErrorMessage("Unhandled Exception : " +e.getMessage());
			responseBean.setStatus("Error");
			return responseBean;
		} catch (Exception e) {
			TLogger.error("Callback Error :: " + responseBean.getErrorMessage());
			responseBean.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);
			responseBean.setErrorMessage("Unhandled Exception : " +e.getMessage());
			responseBean.setStatus("Error");
			return responseBean;
		} finally {
			// Clearing these locals does not affect the bean already chosen for return.
			summaries=null;
			summary=null;
			dataPublisher=null;
			context=null;
			jndiName=null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit processRequest..");
			}
		}
	}
	

}
