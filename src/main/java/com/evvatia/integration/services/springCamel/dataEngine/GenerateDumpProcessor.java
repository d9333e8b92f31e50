/*
 * Reads settings from the Camel exchange and, unless a "stop-process" property is set, looks up a
 * PullDataToFile handler through JNDI and passes it the interface id and the requested date. The
 * JNDI name is the processor URL taken from the exchange's FileDataBean. An ApplicationException
 * is logged and rethrown unchanged, and any other exception is wrapped in
 * GenericProcessorException. Entry and exit are logged at debug level.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.processor.PullDataToFile;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;

import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;

public class GenerateDumpProcessor {
	
	public void processRequest(Exchange exchange) throws Exception {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry processRequest.. " + exchange.getProperty("interfaceId") + " Initiated at : " + startTime);
		}
		
		PullDataToFile pullDataToFile = null;
		Context context = null;
		Long interfaceId = null;
		FileDataBean dataBean = null;
		String stopProcess = null;
		Date requiredDate = null;
		try {
			stopProcess = exchange.getProperty("stop-process", String.class);
			requiredDate = exchange.getProperty("requiredDate", Date.class);
			// A null or blank flag means the export should run; any non-blank value skips the
			// lookup and the handler call, and the method returns normally.
			if (stopProcess == null || stopProcess.trim().isEmpty()) {
				interfaceId = exchange.getProperty("interfaceId", Long.class);
				dataBean = exchange.getProperty("dataBean", FileDataBean.class);
				context = new InitialContext();
				/*Get Data Converter Handler*/
				pullDataToFile = (PullDataToFile)context.lookup(dataBean.getFilePropertiesBean().getProcessorUrl());
				if (pullDataToFile == null) {
					TLogger.error("Pls configure the converter for the inteface id :: " + interfaceId);
					throw new GenericProcessorException("Pls configure the converter for the inteface id :: " + interfaceId, null);
				}
				TLogger.debug("Data Processor : " + pullDataToFile.getClass());
				
				pullDataToFile.processRequest(interfaceId, requiredDate);
			}
		} catch (ApplicationException applicationException) {
			TLogger.error(applicationException.getMessage(), applicationException);
			throw applicationException;
		} catch (Exception exception) {
			TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
		} finally {
			pullDataToFile = null;
			context = null;
			interfaceId = null;
			dataBean = null;
			stopProcess = null;
			requiredDate = null;
			if (TLogger.debugIsEnabled()) {
				// The logged value is the elapsed time in milliseconds, not a clock time, and
				// interfaceId is read again from the exchange because the local was already
				// cleared.
				TLogger.debug("Exit processRequest.. " + exchange.getProperty("interfaceId") + " Completed at : " + (System.currentTimeMillis() - startTime));
			}
			startTime = null;
		}
	}
}
