/*
 * Turns the exception Camel recorded on a failed exchange into a GenericProcessorException. It
 * reads the caught exception and the failing endpoint from exchange properties, logs them with a
 * response code, and always ends by throwing; entry time and elapsed milliseconds go to the metric
 * log.
 */
package com.evvatia.integration.services.springCamel.util;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.MetricLog;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;

public class ExceptionHandler {

	public void handleException(Exchange exchange) throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		MetricLog.debug("Entry : Initiated at : "+startTime);
		Long endTime = null;
		Exception excepObj = null;
		String endPoint = null;
		String resCode = null;
		try {
			
			excepObj = (Exception)exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
			endPoint = (String)exchange.getProperty(Exchange.FAILURE_ENDPOINT, String.class);
			// A specific error code is used only when the caught exception is a
			// GenericProcessorException; any other type is reported as "1".
			resCode = excepObj instanceof GenericProcessorException ?  ((GenericProcessorException)excepObj).getErrorCode() : "1"; //Integration error Unhandled Exception
			TLogger.debug("End Point : "+endPoint+ " : ResCode : "+resCode+" : ErrMsg : "+excepObj.getMessage());
			MetricLog.debug("End Point : "+endPoint+ " : ResCode : "+resCode+" : ErrMsg : "+excepObj.getMessage());
		
			// This throw lands in one of the catch blocks below, which log and rethrow, and a null
			// caught exception fails on getMessage and surfaces wrapped as "Unhandled Exception :
			// null".
			throw new GenericProcessorException(excepObj.getMessage(),excepObj);
		} catch (ApplicationException applicationException) {
			TLogger.error("Unhandled Exception : "+applicationException.getMessage(),applicationException);
			throw applicationException;
		}catch (Exception exception) {
			TLogger.error("Unhandled Exception : "+exception.getMessage(),exception);
			throw new GenericProcessorException("Unhandled Exception : "+exception.getMessage(),exception);
		} finally {
			endTime = System.currentTimeMillis();
			MetricLog.debug("Exit : Completed at : "+(endTime-startTime));
			startTime = null;
			endTime = null;
		}
	}
	
}
