/*
 * Runs one pull for an interface id as a stateless local EJB. It loads the interface's file
 * property configuration through the injected management bean, puts the first entry into a new
 * FileDataBean and hands that to a new DataInitProcessor. Any failure is logged and rethrown as a
 * GenericProcessorException, and the elapsed time is logged whether the run succeeds or not.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.processor.PullFromMongo;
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
 * With container-managed REQUIRED transactions, each call joins the caller's transaction or starts
 * one if none is active.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(PullFromMongo.class)
public class GenericDataProcessor implements PullFromMongo {

	@EJB
	IntegrationManagementLocal integrationManagementLocal;

	public void processRequest(Long interfaceId) throws Exception {
		TLogger.debug("GenericDataProcessor initiated at "+new Date()+", interfaceId : "+interfaceId);
		Long startTime = System.currentTimeMillis();
		List<FilePropertiesBean> propertiesBeans = null;
		FileDataBean dataBean = null;
		DataInitProcessor dataInitProcessor = null;
		try {
			dataBean = new FileDataBean();
			propertiesBeans = integrationManagementLocal.readFilePropertyBeans(interfaceId);
			// An interface with no configured properties stops here, before any processing. This
			// exception is caught below and wrapped again, so callers see it behind the "Unhandled
			// Exception : " prefix.
			if (propertiesBeans == null
					|| propertiesBeans.isEmpty()) {
				TLogger.debug("Please configure the attributes for the given Interface ID : "
						+ interfaceId);
				throw new GenericProcessorException(
						"Please configure the attributes for the given Interface ID : "
								+ interfaceId, null);
			}
			// Only the first property bean is used; any further entries are ignored.
			dataBean.setFilePropertiesBean(propertiesBeans.get(0));
			dataInitProcessor = new DataInitProcessor();
			dataInitProcessor.initiateProcess(interfaceId, dataBean,null);
		} catch (Exception exception) {
			
			TLogger.error(
					"Unhandled Exception : " + exception.getMessage(),exception);
			
			throw new GenericProcessorException(
					"Unhandled Exception : " + exception.getMessage(),exception);
			
		} finally {
			
			propertiesBeans = null;
			dataBean = null;
			dataInitProcessor = null;
			
			// This sits in finally, so the duration is logged for both successful and failed runs.
			TLogger.debug("GenericDataProcessor completed at "+new Date()+", interfaceId : "+interfaceId+" and took "+
					(System.currentTimeMillis() - startTime) + " milli seconds");
			
		}
	}

}
