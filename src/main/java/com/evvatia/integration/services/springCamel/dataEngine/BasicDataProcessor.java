/*
 * Runs the configured chain of sibling processors for one data interface on worker threads.
 * initiateProcess makes this object the child processor, so each thread the base class starts
 * calls run, which in turn calls processRequest. processRequest checks the Primary and
 * Configuration sections of the data configuration and publishes them on the exchange. It then
 * calls each sibling in list order until one of them sets stop-process. A failure inside a worker
 * is logged and handed to DataUtil to clean up and stop the queues, not rethrown.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.integration.services.springCamel.dataEngine.interfaces.DataProcessor;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.evvatia.integration.services.util.InterfaceServiceUtil;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * BasicDataProcessor is for Creating Mongo DBCursors and Collections which are required
 * for Data Processing. It is built based on the Apache Camel Framework
 */

public class BasicDataProcessor extends AbstractDataProcessor implements Runnable {

	@Autowired
	InterfaceServiceUtil interfaceServiceUtil;

	/**
	 * This field hides the parent field of the same name, so run uses this one while getConnection
	 * uses the parent's. Spring injects both.
	 */
	@Autowired
	DataUtil dataUtil;

	@Override
	public void initiateProcess(Exchange exchange) throws ApplicationException {
		// This must come before super.initiateProcess, which casts childProcessor to Runnable when
		// it creates the threads.
		super.setChildProcessor(this);
		super.initiateProcess(exchange);
	}

	public void processRequest() throws ApplicationException {

		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Entry processRequest.. " + exchange.getProperty("interfaceId")
					+ "  inititate at : " + startTime);

		JSONObject primaryConfig = null;
		JSONObject fieldConfig = null;
		String stopProcess = null;
		try {

			// dataConfigObject comes from the exchange property of that name. If it is null, this
			// line throws and the catch wraps the error.
			primaryConfig = (JSONObject) dataConfigObject.get("Primary");
			fieldConfig = (JSONObject) dataConfigObject.get("Configuration");

			if (primaryConfig == null) {
				TLogger.error("Please provide the Primary configuration for Process : "
						+ processName);
				throw new GenericProcessorException(
						"Please provide the Primary configuration for Process : " + processName,
						null);
			}

			if (fieldConfig == null) {
				TLogger.error("Please provide the Field Configuration for Interface ID : "
						+ processName);
				throw new GenericProcessorException(
						"Please provide the Field Configuration for Interface ID : " + processName,
						null);
			}

			// Siblings read these two properties; BasicDataCursor, for example, throws without
			// primaryConfig.
			exchange.setProperty("primaryConfig", primaryConfig);
			exchange.setProperty("configurationConfig", fieldConfig);

			// stop-process is checked before each sibling, and once it holds any non-blank text
			// every later sibling is skipped. With more than one thread, all threads run this loop
			// against the same exchange.
			for (DataProcessor processor : this.getSiblingProcessors()) {
				stopProcess = (String) exchange.getProperty("stop-process", String.class);
				if (stopProcess == null || stopProcess.trim().isEmpty()) {
					TLogger.debug("Initiating Processor : "
							+ processor.getClass().getCanonicalName());
					processor.processRequest(exchange);
				} else {
					continue;
				}
			}
		} catch (final Exception exception) {
			TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
					exception);
		} finally {
			primaryConfig = null;
			fieldConfig = null;
			stopProcess = null;
			if (TLogger.debugIsEnabled())
				TLogger.debug("Exit processRequest.. " + exchange.getProperty("interfaceId")
						+ " completed at : " + (System.currentTimeMillis() - startTime));
			startTime = null;
		}
	}

	@Override
	public void run() {
		try {
			processRequest();
		} catch (final Exception exception) {
			TLogger.error(exception.getMessage(), exception);
			// cleanUp runs only when an output queue was supplied, while stopProcess runs on every
			// caught failure. The exception is not rethrown, so initiateProcess never sees it.
			if (outputQueue != null) {
				dataUtil.cleanUp(failureQueue, outputQueue, this.childProcessor);
			}
			dataUtil.stopProcess(failureQueue, outputQueue, this.childProcessor);
		}

	}
}
