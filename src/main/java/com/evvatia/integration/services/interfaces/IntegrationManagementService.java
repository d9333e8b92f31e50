/*
 * Lists the persistence and file operations of the integration layer: interfaces and their
 * attributes, transaction summaries, failures, file summaries and their detail rows, control
 * files, notifications and data publishing. Every method declares ApplicationException, and
 * because the @Remote IntegrationManagement extends this interface, each argument and result also
 * travels over remote calls.
 */
package com.evvatia.integration.services.interfaces;

import java.util.List;

import com.evvatia.entities.integration.InterfaceFailure;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceNotification;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * The operations of the integration management bean, shared by its remote view (IntegrationManagement) and its
 * local view (IntegrationManagementLocal). Not a business interface by itself.
 * A null filter argument means "not filtered".
 */
public interface IntegrationManagementService {

	Interfaces getInterfaceById(Long interfaceId) throws ApplicationException;

	/**
	 * Attributes are looked up by name and returned as a single String, whereas
	 * readFilePropertyBeans returns a list, so one interface can yield several FilePropertiesBean
	 * records.
	 */
	String getInterfaceAttributeValue(Long interfaceId, String attributeName) throws ApplicationException;

	List<FilePropertiesBean> readFilePropertyBeans(Long interfaceId) throws ApplicationException;

	InterfaceSummary createInterfaceSummary(InterfaceSummary interfaceSummary) throws ApplicationException;

	InterfaceSummary getInterfaceSummary(Long transactionId) throws ApplicationException;

	InterfaceSummary updateInterfaceSummary(InterfaceSummary interfaceSummary) throws ApplicationException;

	void updateInterfaceSummaryStatus(Long transactionId, Long statusId) throws ApplicationException;

	InterfaceSummary updateSummaryRequestData(InterfaceSummary interfaceSummary) throws ApplicationException;

	/**
	 * Status filters are given here as a list of ids, but as a single statusId in
	 * getInterfaceSummaryByRefData1.
	 */
	List<InterfaceSummary> getInterfaceSummariesByFileIdAndStatus(Long fileId, List<Long> statusIds)
			throws ApplicationException;

	/**
	 * The three reference strings come first, in a fixed order; all three are Strings, so swapping
	 * two of them still compiles.
	 */
	List<InterfaceSummary> getInterfaceSummaryByRefData1(String refData1, String refData2, String refData3,
			Long statusId, Long interfaceId) throws ApplicationException;

	InterfaceFailure createInterfaceFailure(InterfaceFailure interfaceFailure) throws ApplicationException;

	InterfaceFileSummary getInterfaceFileSummary(Long fileId) throws ApplicationException;

	InterfaceFileSummary createInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary)
			throws ApplicationException;

	InterfaceFileSummary updateInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary)
			throws ApplicationException;

	/**
	 * Takes a single file status and a list of summary status ids as two separate filters.
	 */
	List<InterfaceFileSummary> getInterfaceFileSummaryByInterfaceIdAndStatus(Long interfaceId, Long statusId,
			List<Long> summaryStatusIds) throws ApplicationException;

	List<InterfaceFileSummaryDetails> getInterfaceFileSummaryDetails(Long fileId) throws ApplicationException;

	InterfaceFileSummaryDetails getInterfaceFileSummaryDetailsById(Long fileDetailsId) throws ApplicationException;

	InterfaceFileSummaryDetails createInterfaceFileSummaryDetails(InterfaceFileSummaryDetails fileSummaryDetails)
			throws ApplicationException;

	InterfaceFileSummaryDetails updateInterfaceFileSummaryDetails(InterfaceFileSummaryDetails fileSummaryDetails)
			throws ApplicationException;

	void removeInterfaceFileSummaryDetails(Long fileDetailsId) throws ApplicationException;

	/**
	 * The adjacent String parameters (fileName and fileFormat, then contolFileFormat and
	 * contolFilePath) make the call order-sensitive with no help from the compiler; totalCount and
	 * fileDetailsId are both Long and just as easy to swap.
	 */
	void createControlFile(String filePath, Long totalCount, String fileName, String fileFormat, Long fileDetailsId,
			String contolFileFormat, String contolFilePath) throws ApplicationException;

	List<InterfaceNotification> getInterfaceNotificationByInterfaceIdAndScenario(Long interfaceId, String scenario)
			throws ApplicationException;

	/**
	 * The file id is a String here while the other methods take fileId as a Long, so callers must
	 * convert it.
	 */
	void publishInterfaceData(Long moduleId, Long interfaceId, String fileId, String data, Long uploadedBy)
			throws ApplicationException;
}
