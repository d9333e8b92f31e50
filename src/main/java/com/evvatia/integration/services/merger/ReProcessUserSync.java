/*
 * Re-sends the queued user-sync records of one received file and then refreshes that file's
 * summary. Each record still in queue is decoded and turned into a create/update or status-change
 * JSON request by SMUtility. The request is sent through a publisher looked up by JNDI, and the
 * record's interface summary row is marked completed or failed. A failure in one record is logged
 * against that record and the loop moves on to the next. After the loop, per-status counts for the
 * file are read over a direct JDBC connection and the file summary is marked processed. The file's
 * rejected-file detail is removed when the success count equals the total count.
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
 * Stateless session bean exposed through the local CSVMerger view; with REQUIRED and
 * container-managed transactions, processRequest joins a caller's transaction or gets a new one
 * from the container.
 */
@Stateless
@TransactionAttribute (TransactionAttributeType.REQUIRED)
@TransactionManagement (TransactionManagementType.CONTAINER)
@Local (CSVMerger.class)
public class ReProcessUserSync implements CSVMerger {
    // Used here only to load Status entities by id when setting record and file states.
    @PersistenceContext (unitName = "com.evvatia.dev")
    EntityManager entityManager;

    // Source of interface, attribute and summary reads and of the summary updates made per record
    // and per file.
    @EJB
    IntegrationManagementLocal integrationManagement;

    // Records a record's failure from a ResponseBean carrying its transaction id, error code,
    // message and ERROR_STATUS.
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;

    // Passed to SMUtility so request preparation can map incoming field values.
    @EJB
    LookupMappingLocal lookupMapping;

    // One SMUtility per bean instance; it builds the JSON requests and converts parsed error codes
    // in the per-record catch.
    private SMUtility smUtility = new SMUtility();

    /**
     * Re-sends the queued user records of a file to the publisher interface
     * and refreshes the counts and status of the file summary.
     * 
     * @param interfaceId
     * @param fileId
     * @throws ApplicationException
     */
    public void processRequest(Long interfaceId, Long fileId)
            throws ApplicationException {

        // The log line carries the time, interface and file ids so one reprocessing run can be
        // told apart from another.
        TLogger.debug("Reprocess Org Sync initiated : "
                + new Date() + ", interfaceId : "
                + interfaceId + " file Id : " + fileId);

        // All working variables are declared before the try so the finally block can clear them
        // whatever path the method leaves by.
        Interfaces orgInterface = null;
        InterfaceFileSummary fileSummary = null;
        List<InterfaceFileSummaryDetails> fileSummaryDetailsList = null;
        String sendInterface = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;
        Context ctx = null;
        String jsonMessage = null;
        BasicDBObject wsResponse = null;
        String restUrl = null;
        String errorMessage = null;
        String errorCode = null;
        String response = null;
        InterfaceSummary localSummary = null;
        Interfaces sendInterfaceObj = null;
        String ruleCriteria = null;
        Connection connection = null;
        ResultSet localResultSet = null;
        PreparedStatement localStatement = null;
        Map<String, BasicDBObject> territoryMap = null;
        Map<String, Object> edPicklistsMap = null;
        Long fileDetailId = null;
        Boolean additionalFieldFile = false;

        try {
            // Validate parameters
            // Get interface and file summary details ...
            if (interfaceId == null) {
                // Both ids are required: the interface id drives attribute lookups and the file id
                // selects the records and the file summary.
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }
            if (fileId == null) {
                TLogger.error("File ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
            }

            // An unknown interface stops the run before any record is touched.
            orgInterface = integrationManagement.getInterfaceById(interfaceId);
            if (orgInterface == null) {
                TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
            }

            // The summary loaded here is updated with counts at the end, so a missing summary
            // fails the whole run before any record is sent.
            fileSummary = integrationManagement.getInterfaceFileSummary(fileId);

            fileSummaryDetailsList = new ArrayList<>();
            // The file's details are copied into a separate list, which is not used again later in
            // the method.
            fileSummaryDetailsList.addAll(fileSummary.getFileSummaryDetails());

            //Get the Send Interface configuration
            sendInterface = integrationManagement
                    .getInterfaceAttributeValue(interfaceId,
                            IntegrationConstants.PUBLISHER_INTERFACE_ATTR);

            // Boolean.valueOf yields true only for the text "true" in any case; a missing
            // attribute gives false.
            additionalFieldFile = Boolean.valueOf(integrationManagement
                    .getInterfaceAttributeValue(interfaceId,
                            IntegrationConstants.ADDITIONAL_FIELDS_FILE));

            // One JNDI context is created for the run and reused for every publisher lookup in the
            // loop.
            ctx = new InitialContext();

            // Set when preparing a request fails; cleared after the failure is recorded and again
            // at the end of each pass.
            boolean isError = false;

            // An explicit publisher attribute holds the send interface id as text; otherwise the
            // module's interfaces are scanned.
            if (sendInterface != null && !sendInterface.isEmpty()) {
                sendInterfaceObj = integrationManagement.getInterfaceById(Long.valueOf(sendInterface));
            }
            else {
                // The loop has no break, so when several interfaces have the send type the last
                // one in iteration order wins. If none matches, the send interface stays null and
                // each record that reaches publishing fails in the per-record catch.
                for (final Interfaces intface : orgInterface.getModule().getInterfaces()) {

                    if (intface.getInterfaceType().equals(IntegrationConstants.SEND_TRANS_TYPE)) {
                        sendInterfaceObj = intface;
                    }
                }

            }

            // Caches shared across the request preparation of all records
            territoryMap = new HashMap<>();
            // The same map instances go to every create/update call, so whatever SMUtility stores
            // in them during one record is visible to the later records.
            edPicklistsMap = new HashMap<>();

            final List<Long> statusList = new ArrayList<>();
            // Only records still in queue are reprocessed; completed or already failed records of
            // the file are left alone.
            statusList.add(IntegrationConstants.IN_QUEUE_STATUS);

            final List<InterfaceSummary> interfaceSumryList = integrationManagement.getInterfaceSummariesByFileIdAndStatus(fileId, statusList);

            for (final InterfaceSummary summary : interfaceSumryList) {

                // This try isolates each record, so an exception records a failure for that
                // transaction only and the loop continues.
                try {
                    //Prepare the Request Data as per our standard
                    TLogger.debug("transactionId :: " + summary.getTransactionId());

                    // The stored raw line is decoded with the file encoding before being split
                    // into fields.
                    final String data = new String(summary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT);

                    // String.split takes a regular expression and drops trailing empty strings, so
                    // a line whose last fields are blank yields a shorter list.
                    final List<String> requestData = Arrays.asList(data.split(IntegrationConstants.FIELD_SPLIT_DELIMITER));
                    
                    // The rule criteria is the 62nd field (index 61). A shorter list throws
                    // IndexOutOfBoundsException, which the per-record catch records as a failure.
                    ruleCriteria = requestData.get(61);
                    
                    // Values "1" and "3" build a create/update request and "2" builds a
                    // status-change request. Any other value prepares nothing, so jsonMessage
                    // stays null and the record is neither sent nor marked.
                    if (ruleCriteria.equalsIgnoreCase("1") || ruleCriteria.equalsIgnoreCase("3")) {
                        try {
                            TLogger.debug("User Creation/Updation ");
                            responseBean = smUtility.prepareCreateUserRqst(requestData, lookupMapping, interfaceId, territoryMap, edPicklistsMap,
                                    additionalFieldFile);

                            // A non-null error code in the returned bean means preparation failed;
                            // otherwise its response data holds the JSON to send.
                            if (responseBean.getErrorCode() != null) {
                                isError = true;
                                errorCode = responseBean.getErrorCode().toString();
                                errorMessage = responseBean.getErrorMessage();
                            }
                            else {
                                jsonMessage = responseBean.getResponseData();
                            }
                        }
                        catch (final Exception ex) {
                            isError = true;

                            // Messages of the form "code,text" are split at the first comma. For
                            // example, "45,Missing field" gives code "45" and message "Missing
                            // field". A message without a comma is kept whole with no code.
                            if (ex.getMessage() != null && ex.getMessage().contains(",")) {
                                errorCode = ex.getMessage().substring(0, ex.getMessage().indexOf(","));
                                errorMessage = ex.getMessage().substring(ex.getMessage().indexOf(",") + 1);
                            }
                            else {
                                errorMessage = ex.getMessage();
                            }
                        }

                    }
                    else if (ruleCriteria.equalsIgnoreCase("2")) {
                        try {
                            TLogger.debug("User Status Change ");
                            // The status-change request gets no caches or additional-field flag,
                            // unlike the create/update request.
                            responseBean = smUtility.prepareUserStatusRqst(requestData, lookupMapping);

                            if (responseBean.getErrorCode() != null) {
                                isError = true;
                                errorCode = responseBean.getErrorCode().toString();
                                errorMessage = responseBean.getErrorMessage();
                            }
                            else {
                                jsonMessage = responseBean.getResponseData();
                            }
                        }
                        catch (final Exception ex) {
                            isError = true;

                            // The exception message is split at the first comma in the same way as
                            // in the create/update branch.
                            if (ex.getMessage() != null && ex.getMessage().contains(",")) {
                                errorCode = ex.getMessage().substring(0, ex.getMessage().indexOf(","));
                                errorMessage = ex.getMessage().substring(ex.getMessage().indexOf(",") + 1);
                            }
                            else {
                                errorMessage = ex.getMessage();
                            }
                        }

                    }

                    //1. Error in formatting JsonMessage..
                    if (isError) {
                        final ResponseBean errBean = new ResponseBean();
                        errBean.setTransactionId(summary.getTransactionId());

                        // The parsed code must be numeric. Text such as "ABC" makes Long.valueOf
                        // throw, and the per-record catch then records the failure instead.
                        // Without a code, 212 is used.
                        errBean.setErrorCode(errorCode != null ? Long.valueOf(errorCode) : 212);
                        errBean.setErrorMessage(errorMessage != null ? errorMessage : "Internal Server Error...");
                        errBean.setStatusId(IntegrationConstants.ERROR_STATUS);

                        // jsonMessage is still null after a preparation failure, so the publishing
                        // block below is skipped for this record.
                        integrationUtilManagementLocal.updateInterfaceFailerStatus(errBean);

                        isError = false;
                    }

                    // Only records whose request was built are sent.
                    if (jsonMessage != null && !jsonMessage.trim().isEmpty()) {

                        // The row is reloaded by transaction id, and the JSON is saved as its
                        // request data before sending, so the stored request matches what goes out
                        // even if the call fails.
                        localSummary = integrationManagement.getInterfaceSummary(summary.getTransactionId());

                        localSummary.setRequestData(jsonMessage
                                .getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));

                        integrationManagement.updateSummaryRequestData(localSummary);

                        // The URL attribute key is prefixed with the rule criteria, so criteria
                        // "1" reads "1_" plus the remote URL attribute name; each operation can
                        // point at its own endpoint.
                        restUrl = integrationManagement.getInterfaceAttributeValue(sendInterfaceObj.getInterfaceId(), ruleCriteria + "_" + IntegrationConstants.REMOTE_WS_URL_ATTR);

                        TLogger.debug("Invoking webservice..");
                        // The publisher bean is looked up by the JNDI name configured on the send
                        // interface, once per record.
                        dataPublisher = (DataPublisher) ctx.lookup(sendInterfaceObj.getPublisher());

                        // The original interface id is unboxed to a long for the publisher call,
                        // alongside the send interface's id.
                        responseBean = dataPublisher.processRequest((long) interfaceId, jsonMessage, restUrl, sendInterfaceObj.getInterfaceId());

                        //2. WS Invocation failed
                        if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                            TLogger.debug("responseBean : " + "ErrorCode" + " : " + responseBean.getErrorCode());
                            TLogger.debug("responseBean : " + "ErrorMessage" + " : " + responseBean.getErrorMessage());

                            // The error message becomes the stored response text. When it is null,
                            // the response-data update below is skipped.
                            response = responseBean.getErrorMessage();

                            final ResponseBean errBean = new ResponseBean();
                            errBean.setTransactionId(summary.getTransactionId());

                            errBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode() : 212);
                            errBean.setErrorMessage(responseBean.getErrorMessage() != null ? responseBean.getErrorMessage() : "Internal Server Error..");
                            errBean.setStatusId(IntegrationConstants.ERROR_STATUS);

                            integrationUtilManagementLocal.updateInterfaceFailerStatus(errBean);
                            // localSummary was loaded before the failure was recorded, so its
                            // status is set to error here; the row saved at the end then carries
                            // the error status rather than the one it was loaded with.
                            localSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));

                        }

                        //3. WS Invocation was successful
                        else {

                            // The response data must parse to a JSON object; anything else fails
                            // the cast and the per-record catch records the failure.
                            wsResponse = (BasicDBObject) JSON.parse(responseBean.getResponseData());

                            TLogger
                                    .debug("Response Code : " + wsResponse.get("res_code"));
                            TLogger
                                    .debug("Response Message : " + wsResponse.get("res_msg"));

                            response = wsResponse.get("res_msg") != null ? wsResponse
                                    .getString("res_msg") : "Response Not Available..";

                            // res_code is compared through toString, so the number 100 and the
                            // string "100" both count as success; any other or missing code goes
                            // to the failure branch.
                            if (wsResponse.get("res_code") != null && wsResponse.get("res_code").toString().equals("100")) {
                                final BasicDBObject payload = (BasicDBObject) wsResponse.get("payload");
                                // The user_id from the payload is stored as reference data. A
                                // missing payload or a non-numeric id throws before the status is
                                // set, and the per-record catch records the failure.
                                localSummary.setReferenceData4(Long.valueOf(payload
                                        .getString("user_id")));
                                localSummary.setStatus(entityManager.find(Status.class,
                                        IntegrationConstants.COMPLETED_STATUS));
                            }
                            else {
                                final ResponseBean errBean = new ResponseBean();
                                errBean.setTransactionId(summary.getTransactionId());

                                errBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode() : 212);
                                errBean.setErrorMessage(responseBean.getErrorMessage() != null ? responseBean.getErrorMessage() : "Internal Server Error..");
                                errBean.setStatusId(IntegrationConstants.ERROR_STATUS);

                                integrationUtilManagementLocal.updateInterfaceFailerStatus(errBean);
                                localSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));

                            }
                        }

                        //Update Response data..
                        if (response != null) {
                            // The raw response data is preferred as the original response; the
                            // extracted message is used only when no raw data came back.
                            if (responseBean.getResponseData() != null) {
                                localSummary.setOriginalResponseData(responseBean
                                        .getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            }
                            else {
                                localSummary
                                        .setOriginalResponseData(response
                                                .getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            }

                            localSummary.setResponseData(response
                                    .getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));

                            // The response time is stamped only when there is response text to
                            // store.
                            localSummary.setResponseTime(new Date());

                        }

                        //Persist the updated Interface Summary Row..
                        integrationManagement.updateInterfaceSummary(localSummary);

                        // Cleared so a later record's error message is not preceded by this
                        // record's response.
                        response = null;
                    }

                }
                catch (final Exception e) {

                    // Messages of the form "code,message" carry an error code
                    if (e.getMessage() != null && e.getMessage().contains(",")) {
                        // The same first-comma split is used here: the part before the comma is
                        // converted by SMUtility, and the rest becomes the message.
                        errorCode = e.getMessage().substring(0, e.getMessage().indexOf(","));
                        errorMessage = e.getMessage().substring(e.getMessage().indexOf(",") + 1);
                    }
                    else {
                        errorMessage = e.getMessage();
                    }

                    final ResponseBean errBean = new ResponseBean();
                    errBean.setTransactionId(summary.getTransactionId());

                    errBean.setErrorCode(smUtility.toErrorCode(errorCode));
                    errBean.setErrorMessage(errorMessage != null ? errorMessage : "Internal Server Error..");
                    errBean.setStatusId(IntegrationConstants.ERROR_STATUS);

                    // The catch records the failure but does not save localSummary, so request
                    // data saved earlier in this pass stays while the response fields are not
                    // written.
                    integrationUtilManagementLocal.updateInterfaceFailerStatus(errBean);
                }

                // Reset at the end of every pass so a message or error from one record cannot be
                // sent or recorded for the next.
                jsonMessage = null;
                isError = false;
                errorCode = null;
                errorMessage = null;
            }

            //Update the status and counts of file summary..
            Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
            // The counts come from a separate DriverManager connection with fixed interface
            // credentials, not from the entity manager.
            connection = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL, IntegrationConstants.INTERFACE_JDBC_USER,
                    IntegrationConstants.INTERFACE_JDBC_PASS);
            // status_n is cast to text so its rows can be unioned with the literal 'total' row.
            // For a file with 8 completed and 2 failed records, the rows are those two status
            // counts plus ("total", 10).
            localStatement = connection
                    .prepareStatement("select status_n::character varying, count(*) from interface.tr_interface_summary where ref_data3_n = ? group by status_n union select 'total', count(*) from interface.tr_interface_summary where ref_data3_n = ?");

            localStatement.setLong(1, fileId);
            localStatement.setLong(2, fileId);

            localResultSet = localStatement.executeQuery();

            // The error count is zeroed first because the query returns no row for a status that
            // has no records.
            fileSummary.setErrorCount(0L);

            while (localResultSet.next()) {
                TLogger.debug(localResultSet.getString(1) + " : " + localResultSet.getLong(2));

                // Status rows are matched by the text form of the status id constants; rows of any
                // other status, such as records still in queue, only feed the total.
                if (localResultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString())) {
                    fileSummary.setSuccessCount(localResultSet.getLong(2));
                }

                if (localResultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString())) {
                    fileSummary.setErrorCount(localResultSet.getLong(2));
                }

                if (localResultSet.getString(1).equalsIgnoreCase("total")) {
                    fileSummary.setTotalCount(localResultSet.getLong(2));
                }
            }

            // The file is marked processed even when some records failed; the outcome shows only
            // in the counts.
            fileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
            fileSummary.setProcessedOn(new Date());
            // The message is the configured description for the files-converted code.
            fileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
            fileSummary = integrationManagement.updateInterfaceFileSummary(fileSummary);

            // The summary is reloaded after the update so the detail list checked below is the
            // current one.
            fileSummary = integrationManagement.getInterfaceFileSummary(fileSummary.getFileId());

            // When every record succeeded, the rejected file entry is no longer needed
            if (fileSummary.getTotalCount().longValue() == fileSummary
                    .getSuccessCount().longValue()) {
                // Only the first detail whose type matches the rejected-file marker is taken.
                for (final InterfaceFileSummaryDetails fileSummDetail : fileSummary
                        .getFileSummaryDetails()) {
                    if (fileSummDetail
                            .getFileType()
                            .equalsIgnoreCase(
                                    IntegrationConstants.REJECTED_FILE_TYPE_CHAR)) {
                        fileDetailId = fileSummDetail.getFileDetailsId();
                        break;
                    }
                }
            }

            // fileDetailId is set only when every record counted as completed and a rejected
            // detail exists.
            if (null != fileDetailId) {
                integrationManagement
                        .removeInterfaceFileSummaryDetails(fileDetailId);
            }

            // These are closed here on the normal path; the finally block also closes any still
            // open after an exception.
            localResultSet.close();
            localStatement.close();
            connection.close();

        }
        catch (final NullPointerException npe) {
            // Any NullPointerException from this method, such as one caused by a missing file
            // summary, is reported with this message and wrapped.
            TLogger.error("Error in initialising entity manager", npe);
            throw new IntegrationManagement.ReProcessOrgSyncException("Error in initialising entity manager", npe);
        }
        catch (final PersistenceException pe) {
            TLogger.error("Persistence Exception " + pe.getMessage(), pe);
            throw new IntegrationManagement.ReProcessOrgSyncException("Persistence Exception " + pe.getMessage(), pe);
        }
        catch (final ApplicationException ae) {
            TLogger.error(ae.getMessage(), ae);
            // Application exceptions are logged and rethrown unchanged; other exceptions are
            // wrapped in ReProcessOrgSyncException.
            throw ae;
        }
        catch (final Exception e) {
            TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
            throw new IntegrationManagement.ReProcessOrgSyncException("Unhandled Exception :: " + e.getMessage(), e);
        }
        finally {
            // Clean up code...
            try {
                // Each close is guarded by a null check, because an earlier failure may have left
                // any of the three unopened.
                if (null != localResultSet) {
                    localResultSet.close();
                }
                if (null != localStatement) {
                    localStatement.close();
                }
                if (null != connection) {
                    connection.close();
                }
            }
            catch (final Exception ex) {
                // A failure while closing is only logged, so it never hides the exception already
                // being thrown.
                TLogger.error("Unhandled Exception :: " + ex.getMessage(), ex);
            }

            // garbage collection - objects, caches etc.
            orgInterface = null;
            sendInterfaceObj = null;
            fileSummary = null;
            dataPublisher = null;
            responseBean = null;
            fileSummaryDetailsList = null;
            sendInterface = null;
            ctx = null;
            localStatement = null;
            restUrl = null;
            ruleCriteria = null;
            jsonMessage = null;
            errorMessage = null;
            errorCode = null;
            wsResponse = null;
            localSummary = null;
            response = null;
            connection = null;
            localStatement = null;
            localResultSet = null;
            fileDetailId = null;
            territoryMap = null;
            edPicklistsMap = null;
            additionalFieldFile = null;
        }
        // end try-catch-finally block

    }

}
