/*
 * Gathers everything needed to process one already recorded file and hands it to a new
 * FileProcessor. The first file property bean configured for the interface is read first. Then the
 * file summary and its detail rows are read by fileId. All three go into one FileDataBean, which
 * is passed to FileProcessor along with both ids. The bean runs as a stateless EJB in a
 * container-managed REQUIRED transaction. Any exception is logged and rethrown wrapped in a
 * GenericProcessorException, and the finally block logs the duration.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.springCamel.FileProcessor;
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

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(value = { CSVMerger.class })
public class GenericFileProcessor implements CSVMerger  {
	// Injected by the container; it supplies the property, summary and summary detail lookups.
	@EJB
	IntegrationManagementLocal integrationManagementLocal;
	
	// The interfaceId should have file properties, and fileId should identify a stored file
	// summary with its details.
	public void processRequest(Long interfaceId,Long fileId) throws Exception {
		TLogger.debug("GenericFileProcessor initiated at "+ new Date() +", interfaceId : "+ interfaceId+" file Id : "+fileId);
		//Variable declarations
		Long startTime = System.currentTimeMillis();	
		List<FilePropertiesBean> filePropertiesBeans = null;
		FileDataBean fileDataBean = null;
		InterfaceFileSummary interfaceFileSummary = null;
		List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsList = null;
		FileProcessor fileProcessor = null;		
		// There is no empty check before get(0), so a missing configuration surfaces as an index
		// or null error, which the catch wraps like any other failure.
		try {			
			//Initialize objects			
			fileDataBean = new FileDataBean();  
			
			//The following will get the file properties associated with this interface
			filePropertiesBeans = integrationManagementLocal.readFilePropertyBeans(interfaceId); 
				
			//Set the 1st found file properties to the data bean
			fileDataBean.setFilePropertiesBean(filePropertiesBeans.get(0));	
			
			//Initialize interface file summary
			interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(fileId);
			// The summary and the detail list are both read by the same fileId, so they describe
			// one file; both must be set before initiateProcess reads the bean.
			fileDataBean.setInterfaceFileSummary(interfaceFileSummary);
			interfaceFileSummaryDetailsList = integrationManagementLocal.getInterfaceFileSummaryDetails(fileId);
			fileDataBean.setInterfaceFileSummaryDetailsList(interfaceFileSummaryDetailsList);						
			fileProcessor = new FileProcessor();
			// FileProcessor receives the ids separately as well as the populated bean.
			fileProcessor.initiateProcess(interfaceId, fileId, fileDataBean);				
		} catch (Exception exception) {	
			TLogger.error("Unhandled Exception : "+exception.getMessage(),exception); 
			// The original exception is kept as the cause, and the message copies its text after a
			// fixed prefix.
			throw new GenericProcessorException("Unhandled Exception : "+exception.getMessage(),exception); 
		}
		finally{
			filePropertiesBeans = null;
			fileDataBean = null;
			interfaceFileSummary = null;
			interfaceFileSummaryDetailsList = null;
			fileProcessor = null;
			// Runs on success and on failure, so every request logs its ids and elapsed
			// milliseconds.
			TLogger.debug("GenericFileProcessor completed at " + new Date()+", interfaceId : "+interfaceId+" file Id : "+fileId+" and took "+(System.currentTimeMillis() - startTime)+" milli seconds");
		}
	}
}
