/*
 * Loads the file properties configured for an interface, puts the first one into a new
 * FileDataBean, and passes the interface id, that bean and the required date to a new
 * DataInitProcessor. The bean runs as a stateless EJB in a container-managed transaction: REQUIRED
 * joins the caller's transaction or starts one. Every failure, including missing configuration, is
 * logged and rethrown wrapped in a GenericProcessorException. The finally block logs the elapsed
 * time whether the call succeeded or failed.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.processor.PullDataToFile;
import com.evvatia.integration.services.springCamel.dataEngine.DataInitProcessor;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;

import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import net.treetechnologies.common.logger.TLogger;

/**
 * Generic Processor that reads the file properties of the specified interface
 * and hands the processing for the required date over to DataInitProcessor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(PullDataToFile.class)
public class GenericDataProcessorWithDate implements PullDataToFile {
	/**
	 * Injected by the container; the only source of the file property configuration used here.
	 */
	@EJB
	IntegrationManagementLocal integrationManagementLocal;
	
	/**
	 * The interfaceId must have at least one file property configured, and requiredDate is passed
	 * on unchanged.
	 */
	public void processRequest(Long interfaceId,Date requiredDate) throws Exception {	
		TLogger.debug("GenericDataProcessorWithDate initiated at "+ new Date() +", interfaceId : "+ interfaceId+" Required Date : "+requiredDate);
		//Variable declarations
		Long startTime = System.currentTimeMillis();	
		List<FilePropertiesBean> propertiesBeans = null;
		FileDataBean dataBean = null;
		DataInitProcessor dataInitProcessor = null;
		
		try {
			//Initialize objects
			dataBean = new FileDataBean();  
			
			//The following will get the file properties associated with this interface
			propertiesBeans = integrationManagementLocal.readFilePropertyBeans(interfaceId); 			
			// Rejecting both null and an empty list here keeps the later get(0) from failing with
			// an index or null error.
			if (propertiesBeans == null || propertiesBeans.isEmpty() ){				
				TLogger.debug("Please configure the attributes for the given Interface ID : "+interfaceId);
				// This is thrown inside the try, so the catch below wraps it again under an
				// "Unhandled Exception : " message.
				throw new GenericProcessorException("Please configure the attributes for the given Interface ID : "+interfaceId, null);					
			}
		
			//Set the 1st found file properties to the data bean
			dataBean.setFilePropertiesBean(propertiesBeans.get(0));	
			
			// A fresh processor is built on each call, so nothing is held on this stateless bean
			// between requests.
			dataInitProcessor = new DataInitProcessor(); 
			dataInitProcessor.initiateProcess(interfaceId, dataBean,requiredDate);
				
		} catch (Exception exception) {	
			// The original exception is kept as the cause so its stack trace reaches both the log
			// and the caller.
			TLogger.error("Unhandled Exception : "+exception.getMessage(),exception); 
			throw new GenericProcessorException("Unhandled Exception : "+exception.getMessage(),exception); 
		}
		finally{
			propertiesBeans = null;
			dataBean = null;			
			dataInitProcessor = null;
			// startTime is taken before the try, so the duration covers the lookup, the processing
			// and any failure path.
			TLogger.debug("GenericDataProcessorWithDate completed at " + new Date()+", interfaceId : "+interfaceId+" and took "+(System.currentTimeMillis() - startTime)+" milli seconds");
		}
	}
}
