/*
 * Builds a Spring application context from the configured XML path, wraps it in a Camel context,
 * and sends one request to a direct endpoint with the caller's inputs in a header map. The Camel
 * context is started before sending and stopped after, while the Spring context is closed in the
 * finally block. Any exception is logged and rethrown as a GenericProcessorException.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.spring.SpringCamelContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * DataInitProcessor invokes sync process. depending upon the Interface ID, different beans
 * will be initiated In order to initiate the sync process, It needs
 * <code>interfaceId, dataBean, requiredDate</code> input parameters. It is built based on
 * the Apache Camel Framework. Dynamic <code>producerTemplate</code> is used to execute
 * the different beans.
 */
public class DataInitProcessor {

	/**
	 * Each call creates and discards its own Spring and Camel contexts, so nothing carries over
	 * between calls. dataBean and its file properties bean must be non-null, or the failure is
	 * rethrown as GenericProcessorException.
	 */
	public void initiateProcess(Long interfaceId, FileDataBean dataBean, Date requiredDate)
			throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Entry initiateProcess.." + " Initiated at : " + startTime);

		ApplicationContext appContext = null;
		CamelContext camelContext = null;
		ProducerTemplate template = null;
		Map<String, Object> paramMap = null;
		Endpoint endPoint = null;
		Long endTime = null;
		try {
			appContext = new FileSystemXmlApplicationContext("file:"
					+ IntegrationConstants.SPRING_APP_CONFIG_PATH);
			TLogger.debug("Spring App Context : " + appContext);
			// Passing false leaves the context unstarted here; it is started below, after the
			// producer template is created.
			camelContext = SpringCamelContext.springCamelContext(appContext, false);
			TLogger.debug("Camel Context : " + camelContext);
			template = camelContext.createProducerTemplate();
			camelContext.start();

			paramMap = new HashMap<String, Object>();
			// Setting Parameter Map
			paramMap.put("interfaceId", interfaceId);
			paramMap.put("processName", dataBean.getFilePropertiesBean().getProcessName());
			paramMap.put("dataBean", dataBean);
			// The Spring context goes into the map so the route's handlers can look up beans from
			// it.
			paramMap.put("appContext", appContext);
			paramMap.put("requiredDate", requiredDate);

			// hasEndpoint returns null when no such endpoint is registered; then nothing is sent
			// and the method returns normally.
			endPoint = camelContext.hasEndpoint("direct:generic_data_processor");
			if (endPoint != null) {
				TLogger.debug("End Point : " + endPoint.getEndpointUri());
				// InOut makes the call wait for the route's reply, which is discarded; the map
				// travels in the "methodParams" header.
				template.sendBodyAndHeader("direct:generic_data_processor",
						ExchangePattern.InOut, "generic_data_processor", "methodParams", paramMap);
			} else {
				TLogger.debug("End Point 'direct:generic_data_processor' doesn't exist..");
			}

			camelContext.stop();

		} catch (final Exception exception) {
			TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
					exception);
		} finally {
			// The instanceof test is also false when construction failed and appContext is still
			// null, so close is skipped.
			if (appContext instanceof FileSystemXmlApplicationContext)
				((FileSystemXmlApplicationContext) appContext).close();
			appContext = null;
			camelContext = null;
			template = null;
			paramMap = null;
			endPoint = null;
			// The logged value is elapsed milliseconds, not a timestamp: start 1000 and end 1250
			// log 250.
			endTime = System.currentTimeMillis();
			if (TLogger.debugIsEnabled())
				TLogger.debug("Exit initiateProcess.." + " Completed at : "
						+ (endTime - startTime));
			startTime = null;
			endTime = null;
		}
	}
}
