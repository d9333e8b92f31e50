/*
 * Reprocesses the records of one file that are still in queue for an organization sync interface,
 * then recomputes the file's counts. Each queued summary row's original delimited line is
 * converted by SMUtility into a create/update or status-change request, depending on the change
 * flag in field 57. The converted request is saved and published through a DataPublisher found by
 * JNDI, and the JSON reply marks the row completed or error. A failing row is marked as an error
 * and the loop moves on to the next row. After the loop, a direct JDBC query recounts rows per
 * status, updates the file summary, and deletes the rejected-file detail entry once every row has
 * succeeded.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.SMUtility;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

/**
 * Stateless bean exposed locally as a CSVMerger; with container-managed REQUIRED transactions,
 * processRequest joins the caller's transaction or starts a new one.
 */
@Stateless
@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local({CSVMerger.class})
public class ReProcessOrgSync implements CSVMerger {

    // Used here only to load Status entities by id, so they can be attached to interface and file
    // summaries.
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;
    // Supplies every interface, attribute, summary and file-summary read and write in
    // processRequest.
    @EJB
    IntegrationManagementLocal integrationManagement;
    // Used only to record failures, by passing it a ResponseBean with a transaction id, error
    // code, message and error status.
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    // Passed unchanged to both SMUtility request builders.
    @EJB
    LookupMappingLocal lookupMapping;
    // Built once per bean instance and used for both request conversion and error-code mapping.
    private SMUtility smUtility = new SMUtility();

    /**
     * Reprocesses the in-queue organization sync records of the given file and updates the file summary counts.
     */
    public void processRequest(Long interfaceId, Long fileId) throws ApplicationException {

        // Everything after this runs inside one try, so any problem before the record loop aborts
        // the whole call with a wrapped exception.
        TLogger.debug("Reprocess Org Sync initiated : " + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId);

        Interfaces interfaces = null;
        InterfaceFileSummary interfaceFileSummary = null;
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
        String publisherInterface = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;
        Context context = null;
        String convertedRequestData = null;
        com.mongodb.BasicDBObject responseObj = null;
        String remoteWsUrl = null;
        String exceptionMessage = null;
        String errorCode = null;
        String serviceResponse = null;
        InterfaceSummary newInterfaceSummary = null;
        Interfaces publisherInterfaces = null;
        String changeFlag = null;

        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        
        Map<String, BasicDBObject> territoryInfoMap = null;
        Map<String, Object> transitionValMap = null;
        Long fileDetailsId = null;

        /* Support for additional fields provided in the SM file */
        Boolean additionalFieldsFile = false;
        // Locals are declared outside the try so the finally block can close the JDBC resources
        // whatever path is taken.
        try {

            // Both ids are required before any lookup, because fileId is later bound twice into
            // the count query.
            if (interfaceId == null) {
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }
            if (fileId == null) {
                TLogger.error("File ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
            }

            interfaces = integrationManagement.getInterfaceById(interfaceId);
            if (interfaces == null) {
                TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
            }

            // A null summary here causes a NullPointerException on the next lines, which the outer
            // catch reports as an entity manager initialisation error.
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);

            interfaceFileSummaryDetails = new ArrayList<>();
            // Copies the detail entries into a separate list before any record is processed.
            interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());
            publisherInterface = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.PUBLISHER_INTERFACE_ATTR);

            // Boolean.valueOf returns false for a missing (null) attribute, so files without the
            // attribute are treated as having no additional fields.
            additionalFieldsFile = Boolean.valueOf(integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.ADDITIONAL_FIELDS_FILE));

            // JNDI context used inside the loop to look up the publisher bean by name.
            context = new InitialContext();

            // Shared by both conversion branches and the failure block below; it is reset after
            // each failure report and again at the end of every record.
            boolean isException = false;
            // Created once per call and passed to every create/update conversion, so whatever
            // SMUtility stores in them carries over from one record to the next within this run.
            territoryInfoMap = new HashMap<>();
            transitionValMap = new HashMap<>();
            // An explicit publisher interface attribute takes precedence. Otherwise the module's
            // interfaces are scanned for the send type.
            if (publisherInterface != null && !publisherInterface.isEmpty()) {
                publisherInterfaces = integrationManagement.getInterfaceById(Long.valueOf(publisherInterface));
            } else {
                // The loop has no break, so if several interfaces of the module have the send
                // type, the last one in iteration order is used.
                for (Interfaces interFace : interfaces.getModule().getInterfaces()) {
                    if (interFace.getInterfaceType().equals(IntegrationConstants.SEND_TRANS_TYPE)) {
                        publisherInterfaces = interFace;
                    }
                }
            }

            // Fetch the in-queue interface summary records of the file
            List<Long> statusIdList = new ArrayList<>();

            // Only rows still in the in-queue status are picked up, so rows already completed or
            // failed are not published again.
            statusIdList.add(IntegrationConstants.IN_QUEUE_STATUS);

            List<InterfaceSummary> summaryList = integrationManagement.getInterfaceSummariesByFileIdAndStatus(fileId, statusIdList);
            
            // Each record has its own try, so a bad record is marked as an error without stopping
            // the rest of the file.
            for (InterfaceSummary intfSummary : summaryList) {

                try {
                    TLogger.debug("transactionId :: " + intfSummary.getTransactionId());

                    // The raw line is decoded with the file encoding and split on the field
                    // delimiter. String.split treats that delimiter as a regex and drops trailing
                    // empty fields.
                    String originalReqData = new String(intfSummary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT);

                    List<String> requestList = Arrays.asList(originalReqData.split(IntegrationConstants.FIELD_SPLIT_DELIMITER));

                    // A line with fewer than 58 fields throws IndexOutOfBoundsException here,
                    // which the record's catch turns into an error status.
                    changeFlag = requestList.get(57);

                    // Flags 1 and 3 build a create/update request, and flag 2 builds a
                    // status-change request. Any other flag leaves convertedRequestData null, so
                    // the row is neither published nor updated.
                    if (changeFlag.equalsIgnoreCase("1") || changeFlag.equalsIgnoreCase("3")) {

                        //create or update      
                    	try{
	                        TLogger.debug("Organization Creation/Updation ");
	
	                        //convert sm pattern data into mongo db based json data format as  string.
	                        responseBean = smUtility.prepareCreateOrganizationRequest(requestList, lookupMapping, interfaceId, territoryInfoMap, transitionValMap, additionalFieldsFile);
	                        // The builder can report failure in two ways: through an error code in
	                        // the returned bean, or by throwing.
	                        if (responseBean.getErrorCode() != null) {
	                            isException = true;
	                            errorCode = responseBean.getErrorCode().toString();
	                            exceptionMessage = responseBean.getErrorMessage();
	                        } else {
	                            convertedRequestData = responseBean.getResponseData();
	                        }
                    	} catch (Exception exception) {
                            // Exception messages use the form "code,text". For example,
                            // "205,Invalid zip" gives errorCode "205" and message "Invalid zip". A
                            // message without a comma is kept whole and errorCode stays null.
                            isException = true;
                            if (exception.getMessage() != null && exception.getMessage().contains(",")) {
                                errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
                                exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
                            } else {
                                exceptionMessage = exception.getMessage();
                            }
                        }

                    } else if (changeFlag.equalsIgnoreCase("2")) {

                        try {
                            TLogger.debug("Organization Status Change ");
                            // The status-change builder takes only the fields and the lookup
                            // mapping, without the shared maps or the additional-fields switch.
                            responseBean = smUtility.prepareChangeOrgStatusRequest(requestList, lookupMapping);
                            if (responseBean.getErrorCode() != null) {
                                isException = true;
                                errorCode = responseBean.getErrorCode().toString();
                                exceptionMessage = responseBean.getErrorMessage();
                            } else {
                                convertedRequestData = responseBean.getResponseData();
                            }
                        } catch (Exception exception) {
                            isException = true;
                            if (exception.getMessage() != null && exception.getMessage().contains(",")) {
                                errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
                                exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
                            } else {
                                exceptionMessage = exception.getMessage();
                            }
                        }
                    }

                    // A conversion failure is recorded on the row, and convertedRequestData stays
                    // null, so the publish block below is skipped.
                    if (isException) {
                        ResponseBean failureBean = new ResponseBean();
                        failureBean.setTransactionId(intfSummary.getTransactionId());
                        failureBean.setErrorCode(smUtility.toErrorCode(errorCode));
                        failureBean.setErrorMessage(exceptionMessage != null ? exceptionMessage : "Internal Server Error...");
                        failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
                        integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
                        isException = false;
                    }

                    // Blank converted output is treated like no output, so nothing is sent.
                    if (convertedRequestData != null && !convertedRequestData.trim().isEmpty()) {

                        // The summary is fetched again and the converted payload is stored before
                        // publishing, so the sent request stays recorded even when the call fails.
                        newInterfaceSummary = integrationManagement.getInterfaceSummary(intfSummary.getTransactionId());
                        newInterfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                        integrationManagement.updateSummaryRequestData(newInterfaceSummary);

                        // The URL attribute name is prefixed with the change flag. Flag "3", for
                        // example, reads "3_" followed by the constant's value, so each operation
                        // can use its own endpoint.
                        remoteWsUrl = integrationManagement.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(), changeFlag + "_" + IntegrationConstants.REMOTE_WS_URL_ATTR);

                        TLogger.debug("Invoking webservice..");

                        // The publisher bean is looked up by the name stored on the publisher
                        // interface, once per published record.
                        dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());

                        responseBean = dataPublisher.processRequest(interfaceId, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());

                        // A publisher status of "Error" means the call itself failed. Its error
                        // message becomes the stored response, and the row is set to error status.
                        if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                            TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
                            TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
                            serviceResponse = responseBean.getErrorMessage();
                            ResponseBean failureBean = new ResponseBean();
                            failureBean.setTransactionId(intfSummary.getTransactionId());
                            // When the publisher gives no error code, 212 is recorded instead.
                            failureBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode() : 212L);
                            failureBean.setErrorMessage(responseBean.getErrorMessage() != null ? responseBean.getErrorMessage() : "Internal Server Error..");
                            failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
                            integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
                            newInterfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                        } else {
                        	
                        	// Any other status means the response data is JSON. A res_code of
                        	// "100" counts as success, and anything else is recorded as an error.
                        	responseObj = (com.mongodb.BasicDBObject) JSON.parse(responseBean.getResponseData());
                        	
                            TLogger.debug("Response Code : " + responseObj.get("res_code"));
                            TLogger.debug("Response Message : " + responseObj.get("res_msg"));

                            serviceResponse = responseObj.get("res_msg") != null ? responseObj.getString("res_msg") : "Response Not Available..";
                            // res_code is compared as a string, so a numeric 100 also passes once
                            // converted by toString.
                            if (responseObj.get("res_code") != null && responseObj.get("res_code").toString().equals("100")) {

                                com.mongodb.BasicDBObject payloadObj = (com.mongodb.BasicDBObject) responseObj.get("payload");

                                // For a status update, the resulting id is read from
                                // payload.query._id. For create/update, it is parsed from
                                // payload.org_id. Either way it is stored in reference data 4.
                                if (changeFlag.equalsIgnoreCase(IntegrationConstants.CHANGE_FLAG_STATUS_UPDATE)) {
                                    com.mongodb.BasicDBObject queryObj = (com.mongodb.BasicDBObject) payloadObj.get("query");
                                    newInterfaceSummary.setReferenceData4(queryObj.getLong("_id"));
                                } else {
                                    // Long.valueOf throws NumberFormatException if org_id is
                                    // absent or not numeric. The record's catch then marks the row
                                    // as an error.
                                    newInterfaceSummary.setReferenceData4(Long.valueOf(payloadObj.getString("org_id")));
                                }
                                newInterfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.COMPLETED_STATUS));
                            } else {
                                ResponseBean failureBean = new ResponseBean();
                                failureBean.setTransactionId(intfSummary.getTransactionId());
                                failureBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode() : 212L);
                                failureBean.setErrorMessage(responseBean.getErrorMessage() != null ? responseBean.getErrorMessage() : "Internal Server Error..");
                                failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
                                integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
                                newInterfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                            }
                        }

                        // When a response message exists, the raw response data is kept as the
                        // original response if present, otherwise the message itself. The message
                        // is also stored as the response, with the current time.
                        if (serviceResponse != null) {
	                        if (responseBean.getResponseData() != null) {
	                            newInterfaceSummary.setOriginalResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
	                        } else {
	                            newInterfaceSummary.setOriginalResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
	                        }
	                        newInterfaceSummary.setResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
	                        newInterfaceSummary.setResponseTime(new Date());
                        }
                        // The row is persisted on every publish path. serviceResponse is then
                        // cleared so the next record starts without a stale message.
                        integrationManagement.updateInterfaceSummary(newInterfaceSummary);
                        serviceResponse = null;
                    }

                } catch (Exception exception) {
                    if (exception.getMessage() != null && exception.getMessage().contains(",")) {
                        errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
                        exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
                    } else {
                        exceptionMessage = exception.getMessage();
                    }
                    ResponseBean failureBean = new ResponseBean();
                    failureBean.setTransactionId(intfSummary.getTransactionId());
                    failureBean.setErrorCode(smUtility.toErrorCode(errorCode));
                    failureBean.setErrorMessage(exceptionMessage != null ? exceptionMessage : "Internal Server Error..");
                    failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
                    integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
                }

                // Per-record state is cleared so a failed or skipped record cannot reuse the
                // previous record's payload or error details.
                convertedRequestData = null;
                isException = false;
                errorCode = null;
                exceptionMessage = null;
            }

            // The counts are read over a plain JDBC connection built from constants, not through
            // the entity manager.
            Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
            connection = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL, IntegrationConstants.INTERFACE_JDBC_USER, IntegrationConstants.INTERFACE_JDBC_PASS);
            // Groups this file's rows by status, cast to text, and unions a 'total' row. A file
            // with 7 completed and 2 error rows returns (completed id, 7), (error id, 2) and
            // ('total', 9).
            statement = connection.prepareStatement("select status_n::character varying, count(*) from interface.tr_interface_summary where ref_data3_n = ? group by status_n union select 'total', count(*) from interface.tr_interface_summary where ref_data3_n = ?");
            statement.setLong(1, fileId);
            statement.setLong(2, fileId);
            
            resultSet = statement.executeQuery();
            // The error count is zeroed first, so a file with no error rows ends with 0 instead of
            // an older value.
            interfaceFileSummary.setErrorCount(0L);
            
            while (resultSet.next()) {
                TLogger.debug(resultSet.getString(1) + " : " + resultSet.getLong(2));
                // Status ids are matched through their string form because the query returns them
                // as text.
                if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString())) {
                    interfaceFileSummary.setSuccessCount(resultSet.getLong(2));
                }
                if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString())) {
                    interfaceFileSummary.setErrorCount(resultSet.getLong(2));
                }
                if (resultSet.getString(1).equalsIgnoreCase("total")) {
                    interfaceFileSummary.setTotalCount(resultSet.getLong(2));
                }
            }

            // Marks the file as processed, stamps the time, and sets the message text looked up
            // for the files-converted code.
            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
            interfaceFileSummary.setProcessedOn(new Date());
            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
            interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);

            // Read back after the update, so the comparison below uses the persisted counts and
            // current detail entries.
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(interfaceFileSummary.getFileId());
        
            // When every record succeeded, the rejected file entry is no longer needed
            if (interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary.getSuccessCount().longValue()) {
                // Only the first detail entry with the rejected file type is selected for removal.
                for (InterfaceFileSummaryDetails details : interfaceFileSummary.getFileSummaryDetails()) {
                    if (details.getFileType().equalsIgnoreCase(IntegrationConstants.REJECTED_FILE_TYPE_CHAR)) {
                        fileDetailsId = details.getFileDetailsId();
                        break;
                    }
                }
            }
            
            // Nothing is removed unless every row succeeded and a rejected entry was found.
            if(fileDetailsId != null)
            	integrationManagement.removeInterfaceFileSummaryDetails(fileDetailsId);
            
            // Closed here on success. Closing them again in finally has no effect, since JDBC
            // close on an already closed object does nothing.
            resultSet.close();
            statement.close();
            connection.close();

        } catch (NullPointerException exception) {
            TLogger.error("Error in initialising entity manager", exception);
            throw new IntegrationManagement.ReProcessOrgSyncException("Error in initialising entity manager", exception);
        } catch (PersistenceException exception) {
            TLogger.error("Persistence Exception " + exception.getMessage(), exception);
            throw new IntegrationManagement.ReProcessOrgSyncException("Persistence Exception " + exception.getMessage(), exception);
        } catch (ApplicationException exception) {
            TLogger.error(exception.getMessage(), exception);
            throw exception;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
            throw new IntegrationManagement.ReProcessOrgSyncException("Unhandled Exception :: " + exception.getMessage(), exception);
        } finally {
            // Close failures are only logged, so they cannot hide the exception that ended the try
            // block.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            }
            interfaceFileSummary = null;
            dataPublisher = null;
            responseBean = null;
            context = null;
            interfaces = null;
            convertedRequestData = null;
            responseObj = null;
            remoteWsUrl = null;
            exceptionMessage = null;
            errorCode = null;
            serviceResponse = null;
            newInterfaceSummary = null;
            publisherInterface = null;
            publisherInterfaces = null;
            changeFlag = null;
            connection = null;
            statement = null;
            resultSet = null;
            fileDetailsId = null;
            territoryInfoMap = null;
            transitionValMap = null;
            additionalFieldsFile = null;
        }
    }

}
