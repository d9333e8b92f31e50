/*
 * Re-processes the rows of one received file that are staged in interface.sp_alloc_dump and sends
 * each sales-order/allocation group to a publisher interface. It first deletes the file's
 * COMPLETED rows, then walks the distinct so_id/alloc_id pairs still in PROCESSED status. For each
 * pair it either flags a duplicate, retries a payment-date update for an intermediate transaction,
 * or builds a delimited payload, converts it through FossUtility, records an InterfaceSummary,
 * stores serial numbers in Mongo and calls the DataPublisher, writing the outcome back onto the
 * rows. Buffers, failed-id sets and the current summary are shared across groups and reset after
 * each one. Finally it moves successful counts into the file summary, deletes the rows it sent,
 * and moves the data and control files to their backup folders.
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
import com.evvatia.integration.services.util.FossUtility;
import com.evvatia.integration.services.util.MongoUtil;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.DBObject;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless bean with container-managed transactions exposed locally as CSVMerger; REQUIRED means
 * EntityManager and EJB work joins the caller's transaction or starts one. The JDBC connection
 * opened below comes from DriverManager, not from a container DataSource, so the container
 * transaction does not cover its updates.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class ReProcessPendingSPAllocDump implements CSVMerger {
    /**
     * Used here only to load Status entities by id with find, for summary and file-summary status
     * changes.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;

    /**
     * Supplies interface definitions, interface attribute values, and create, read and update of
     * interface summaries and file summaries.
     */
    @EJB
    IntegrationManagementLocal integrationManagementLocal;

    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    
    @EJB
    LookupMappingLocal lookupMapping;
    
    /**
     * One instance per bean instance; used once per sent group to store that group's serial number
     * list under the "so_id~alloc_id" key.
     */
    private MongoUtil  mongoUtil = new MongoUtil();
    
    /**
     * Builds the stock-entry request from the delimited payload and performs payment-date updates;
     * both calls are handed the same JDBC connection this method uses.
     */
    private FossUtility fossUtility = new FossUtility();

    public static final String C_ORG_LINKS = "org_links";
    
    /**
     * Needs both ids; a null id, an unknown interface or an unknown file summary ends the call
     * before any database connection is opened. Failures inside one group are written onto that
     * group's rows and the loop carries on; anything that escapes the group loop is logged and
     * rethrown, wrapped as StockDumpMergerException unless it is already an ApplicationException.
     */
    public void processRequest(Long interfaceId, Long fileId) throws ApplicationException {
        /* General Objects. */
        Long startTime = System.currentTimeMillis();
        TLogger.debug("ReProcessPendingSPAllocDump Started >> " + "Interface ID ::" + interfaceId + " , File ID :: " + fileId );
        Interfaces interfaces = null;
        Interfaces publisherInterfaces = null;
        InterfaceSummary interfaceSummary = null;
        InterfaceSummary summary = null;
        InterfaceFileSummary interfaceFileSummary = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
        JSONObject localServerJsonObject = null;
        JSONParser jsonParser = null;
        File srcFile = null;
        File destFile = null;
        Context context = null;
        /* DB Objects. */
        Connection connection = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        PreparedStatement statement2 = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;
        /* Utility Objects. */
        ObjectMapper objectMapper = null;
        List<Long> transactionIdList = null;
        Map<String, Object> responseMap = null;
        Map<String, Object> payLoadMap = null;
        // Header part of the current group's payload, built from the first row of the group only.
        StringBuffer orgBuffer = null;
        // Program sections of the current group's payload, one section per program code, each
        // followed by its serial rows.
        StringBuffer prodBuffer = null;
        /* Primitive Data Types & Strings. */
        String publisherInterface = null;
        String fileName = null;
        String resultString = null;
        String convertedRequestData = null;
        // Program code of the previous row in the group; a change starts a new section in
        // prodBuffer.
        String previousProd = null;
        String remoteWsUrl = null;
        String exceptionMessage = null;
        String errorCode = null;
        String serviceResponse = null;
        String serviceErrCode = null;
        String orderMasterId = null;
        // True when a transaction for the same "so_id~alloc_id" already exists on the publisher
        // interface in a pending, intermediate or completed status.
        Boolean duplicateTransactionFlag = null;
        // Set when any row of the group has no payment date; the summary then gets INTERMEDIATE
        // instead of PENDING_FOR_RES_UPDATE status.
        boolean paymentDateFlag = false;
        // Together with failedAllocIdSet, collects ids of groups that failed during this call;
        // both sets live for the whole file and are also handed to the conversion call.
        Set<String> failedSoIdSet = null;
        Set<String> failedAllocIdSet = null;
        List<DBObject> serialInfoList = null;
        // Read from the interface attributes and passed unchanged to the conversion call.
        Long maxSerialCount = null;
        String updatePaymentDtUrl = null;
        // Status id of the existing summary found by the duplicate check; only read when
        // duplicateTransactionFlag is true.
        Long checkPaymentStatus = null;
        // Per-group flag raised by the group's catch block and cleared at the end of every
        // iteration.
        boolean exceptionFlag = false;
        String exceptionMessage1 = null;
        // Id of the rejected-file detail record, found only when every row of the file has
        // succeeded.
        Long fileDetailsId = null;
        
        /*
         * Additional Field Serial No Check Flag.
         */
        Boolean additionalFieldsFile = Boolean.FALSE;
        // The outer handlers sort failures by type; the inner try further down only logs and
        // rethrows, so each exception reaches exactly one of these handlers.
        try {
            // Validation happens before any lookup, so the finally block has nothing open to close
            // on these paths.
            if (interfaceId == null) {
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }
            
            if (fileId == null) {
                TLogger.error("File ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
            }
            
            // The consumer interface; its attributes give the serial count, publisher id and
            // additional-fields switch, and its module is searched when no publisher id is
            // configured.
            interfaces = integrationManagementLocal.getInterfaceById(interfaceId);
            
            if (interfaces == null) {
                TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: "
                            + interfaceId , null);
            }
            
            interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(fileId);
            
            if (interfaceFileSummary == null) {
                TLogger.error("Interface Summary does not exist for the given fileId :: " + fileId, null);
                throw new IntegrationManagement.reProcessFileOrdersException("Interface Summary does not exist for the given fileId :: " + fileId, null);
            }
            
            // Copies the details so the first entry can supply both the data file name and the
            // control file name; an empty list makes get(0) throw, which the last catch wraps as
            // an unhandled exception.
            interfaceFileSummaryDetails = new ArrayList<InterfaceFileSummaryDetails>();
            interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());
            jsonParser = new JSONParser();
            // The local server details are stored as JSON text; the keys Dir, BkpDir, CtlDir and
            // CtlBkpDir are read from it. Text that does not parse throws a ParseException, which
            // ends up in the generic handler.
            localServerJsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
            // Directory and name are joined with no separator, so Dir must end with one, e.g.
            // "/data/in/" + "alloc.csv". A missing Dir key yields the text "null" in front of the
            // name.
            fileName = localServerJsonObject.get("Dir") + interfaceFileSummaryDetails.get(0).getFileName();
            
            // The attribute must hold a whole number; a missing or non-numeric value makes
            // Long.valueOf throw NumberFormatException, which is wrapped by the generic handler.
            maxSerialCount = Long.valueOf(integrationManagementLocal.getInterfaceAttributeValue(interfaceId, 
                                                                                                            IntegrationConstants.MAX_SERIAL_COUNT_ATTR));
            
            publisherInterface = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.PUBLISHER_INTERFACE_ATTR);
            // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute
            // or any other text gives false.
            additionalFieldsFile = Boolean.valueOf(integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.ADDITIONAL_FIELDS_FILE));
            // JNDI context used to find the DataPublisher bean named on the publisher interface.
            context = new InitialContext();
            // Loads the driver class and opens a plain JDBC connection with fixed settings; this
            // single connection serves every query and update below and is closed in the finally
            // block.
            Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
            connection = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,
                                                              IntegrationConstants.INTERFACE_JDBC_USER,
                                                              IntegrationConstants.INTERFACE_JDBC_PASS);
            
            failedSoIdSet = new HashSet<String>();
            failedAllocIdSet = new HashSet<String>();
            
            // An explicit publisher interface id in the attributes wins; otherwise the module's
            // interfaces are scanned for the send-transaction type, and when several match the
            // last one scanned is kept.
            if (publisherInterface != null && !publisherInterface.isEmpty()) {
                publisherInterfaces = integrationManagementLocal.getInterfaceById(Long.valueOf(publisherInterface));
            } else {
                for (Interfaces interFace : interfaces.getModule().getInterfaces()) {
                    if (interFace.getInterfaceType().equals(IntegrationConstants.SEND_TRANS_TYPE)) {
                        publisherInterfaces = interFace;
                    }
                }
            }
            
            try {
                // If no publisher interface was found, this dereference throws
                // NullPointerException, which passes through the inner catch and reaches the
                // NullPointerException handler.
                remoteWsUrl = integrationManagementLocal.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(),
                                                                                                  IntegrationConstants.REMOTE_WS_URL_ATTR);
                
                resultString = "";
                // Marks a failed conversion for the current group; it is cleared right after the
                // error rows are written so the next group starts clean.
                boolean isException = false;
                objectMapper = new ObjectMapper();
                orgBuffer = new StringBuffer();
                prodBuffer = new StringBuffer();
                transactionIdList = new ArrayList<Long>();
                
                /*
                 * DELETE COMPLETED DATA.
                 */
                
                statement = connection.prepareStatement("delete from interface.sp_alloc_dump"
                                                                      + " where file_id = ? and status = ?");
                // Rows already COMPLETED for this file are removed first so only unfinished rows
                // are reprocessed; file_id and status are bound as text, matching how this table
                // is queried throughout.
                statement.setString(1, fileId.toString());
                statement.setString(2, IntegrationConstants.COMPLETED_STATUS.toString());
                int rowsDeleted = statement.executeUpdate();
                TLogger.debug(rowsDeleted + " Rows Deleted..");
                statement.close();
                
                /*
                 * Get SO_ID & ALLOC_ID Info.
                 */
                
                statement = connection.prepareStatement("select distinct so_id, alloc_id from interface.sp_alloc_dump"
                                                                      + " where file_id = ? and status = ? order by so_id, alloc_id");
                // Each distinct PROCESSED so_id/alloc_id pair is one transaction; ordering by both
                // keys makes groups go out in a stable order. This result set stays open while the
                // loop runs further statements on the same connection.
                statement.setString(1, fileId.toString());
                statement.setString(2, IntegrationConstants.PROCESSED_STATUS.toString());
                resultSet = statement.executeQuery();
                
                // One iteration per group. The per-group try keeps a failure in one group from
                // stopping the others; the failure is written onto that group's rows after the
                // catch.
                while (resultSet.next()) {
                    try {
                        // Both flags are reset here because a previous group may have set them.
                        duplicateTransactionFlag = Boolean.FALSE;
                        paymentDateFlag = false;
                        
                        // Looks for an earlier transaction with the same reference key on the
                        // publisher interface. The "statusIds" placeholder is replaced by the
                        // three status constants joined with commas, inlined as numbers rather
                        // than bound.
                        statement1 = connection.prepareStatement(("select status_n from interface.tr_interface_summary"
                                                                              + " where interface_id_n = ?" + " and ref_data1_v"
                                                                              + " = ? and status_n in (statusIds)").replace("statusIds",
                                                                                                                                                             IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS
                                                                                                                                                             + "," + IntegrationConstants.INTERMEDIATE_STATUS
                                                                                                                                                             + "," + IntegrationConstants.COMPLETED_STATUS));
                        statement1.setLong(1, publisherInterfaces.getInterfaceId());
                        // The reference key joins the ids with "~", e.g. so_id "S100" and alloc_id
                        // "A7" give "S100~A7"; the same key is written to new summaries so later
                        // runs find them.
                        statement1.setString(2, resultSet.getString(1) + "~" + resultSet.getString(2));
                        resultSet2 = statement1.executeQuery();
                        
                        // Only the first matching row is read, and its status decides which
                        // duplicate branch runs; the query has no ordering, so with several
                        // matches the database chooses which one.
                        if (resultSet2.next()) {
                            duplicateTransactionFlag = Boolean.TRUE;
                            checkPaymentStatus = resultSet2.getLong("status_n");
                        }
                        
                        resultSet2.close();
                        statement1.close();
                        
                        /*
                         * PROCEED WITH TRANSACTION.
                         */
                        
                        if (!duplicateTransactionFlag) {
                            // Loads the group's rows in program-code order, then by expiry date,
                            // then by ICCID compared as a number, so each program code's rows are
                            // contiguous and sections can be built in one pass. Columns are read
                            // by position below: 1 iccid, 2 msisdn, 3 imsi, 4 do_id, 5 so_id, 6
                            // dealer_id, 7 branch_code, 9 product_expired_date, 11 alloc_id, 12
                            // program_code, 14 type, 15 alloc_date, 16 payment_date, 21
                            // alloc_dump_id.
                            statement1 = connection.prepareStatement("select iccid, msisdn, imsi, do_id, so_id, dealer_id, branch_code, brand,"
                                                                                  + " product_expired_date, so_creation_date, alloc_id, program_code,"
                                                                                  + " program_name, type, alloc_date, payment_date, file_id, status,"
                                                                                  + " error_code, error_message, alloc_dump_id from interface.sp_alloc_dump"
                                                                                  + " where so_id = ? and alloc_id = ? and file_id = ?"
                                                                                  + " and status = ? order by program_code, product_expired_date, iccid::numeric");
                            statement1.setString(1, resultSet.getString(1));
                            statement1.setString(2, resultSet.getString(2));
                            statement1.setString(3, fileId.toString());
                            statement1.setString(4, IntegrationConstants.PROCESSED_STATUS.toString());
                            resultSet1 = statement1.executeQuery();
                            
                            while (resultSet1.next()) {
                                // The header is taken from the first row only: do_id, so_id,
                                // alloc_id, dealer_id, branch_code, alloc_date, type and
                                // payment_date joined by FIELD_DELIMITER and closed with
                                // CSV_SPLITTER_1.
                                if (orgBuffer.toString().isEmpty()) {
                                    orgBuffer.append(resultSet1.getString(4)).append(IntegrationConstants.FIELD_DELIMITER)
                                                     .append(resultSet1.getString(5)).append(IntegrationConstants.FIELD_DELIMITER)
                                                     .append(resultSet1.getString(11)).append(IntegrationConstants.FIELD_DELIMITER)
                                                     .append(resultSet1.getString(6)).append(IntegrationConstants.FIELD_DELIMITER)
                                                     .append(resultSet1.getString(7)).append(IntegrationConstants.FIELD_DELIMITER)
                                                     .append(resultSet1.getString(15)).append(IntegrationConstants.FIELD_DELIMITER)
                                                     .append(resultSet1.getString(14)).append(IntegrationConstants.FIELD_DELIMITER)
                                                     .append(resultSet1.getString(16)).append(IntegrationConstants.CSV_SPLITTER_1);
                                }
                                
                                // The first row opens the first section with its program code
                                // followed by CSV_SPLITTER_3.
                                if (previousProd == null) {
                                    previousProd = resultSet1.getString(12);
                                    prodBuffer.append(resultSet1.getString(12)).append(IntegrationConstants.CSV_SPLITTER_3);
                                }
                                
                                // A new program code closes the current section with
                                // CSV_SPLITTER_2 and opens another. For rows with codes P1, P1, P2
                                // the sections read P1, splitter 3, row, row, splitter 2, P2,
                                // splitter 3, row.
                                if (!prodBuffer.toString().isEmpty() && !previousProd.equals(resultSet1.getString(12))) {
                                    prodBuffer.append(IntegrationConstants.CSV_SPLITTER_2);
                                    previousProd = resultSet1.getString(12);
                                    prodBuffer.append(resultSet1.getString(12)).append(IntegrationConstants.CSV_SPLITTER_3);
                                }
                                
                                // Every row adds iccid, msisdn, imsi, product expiry date and
                                // payment date, each record ending with CSV_CAP_DELIMITER, so the
                                // last record also carries a trailing delimiter.
                                prodBuffer.append(resultSet1.getString(1)).append(IntegrationConstants.FIELD_DELIMITER)
                                                  .append(resultSet1.getString(2)).append(IntegrationConstants.FIELD_DELIMITER)
                                                  .append(resultSet1.getString(3)).append(IntegrationConstants.FIELD_DELIMITER)
                                                  .append(resultSet1.getString(9)).append(IntegrationConstants.FIELD_DELIMITER)
                                                  .append(resultSet1.getString(16)).append(IntegrationConstants.CSV_CAP_DELIMITER);
                                
                                // A single row with a null or blank payment date is enough to
                                // raise the flag for the whole group.
                                if ((resultSet1.getString(16) == null || resultSet1.getString(16).trim().isEmpty()) && 
                                      paymentDateFlag == Boolean.FALSE) {
                                    paymentDateFlag = Boolean.TRUE;
                                }
                                
                                // Collects the staging row ids of the group; they are saved on the
                                // summary as a comma-separated list.
                                transactionIdList.add(Long.valueOf(resultSet1.getLong(21)));
                            }
                            
                            resultSet1.close();
                            statement1.close();
                            
                            // Both buffers are non-empty only if the group query returned rows;
                            // with no rows nothing is converted or sent, and the buffers are
                            // already empty for the next group.
                            if (!orgBuffer.toString().isEmpty() && !prodBuffer.toString().isEmpty()) {
                                resultString = orgBuffer.toString() + prodBuffer.toString();
                                
                                if (!resultString.isEmpty()) {
                                    // A fresh list per group; it is passed to the conversion call
                                    // and later written to Mongo under the group's key.
                                    serialInfoList = new ArrayList<DBObject>();
                                    
                                    try {
                                        TLogger.debug("Stock Entry..");
                                        // Converts the delimited payload into the publisher
                                        // request. A non-null error code on the returned bean
                                        // means failure; otherwise the bean's response data is the
                                        // request to send.
                                        responseBean = fossUtility.prepareStockEntryRequestForSpAllocDump(resultString,
                                                                                                                            IntegrationConstants.STOCK_ENTRY_ORDER_NAME, 
                                                                                                                            IntegrationConstants.STOCK_ENTRY_ORDER_TYPE, 
                                                                                                                            publisherInterfaces, 
                                                                                                                            connection, 
                                                                                                                            fileId.toString(),
                                                                                                                            interfaceId,
                                                                                                                            failedSoIdSet,
                                                                                                                            failedAllocIdSet,
                                                                                                                            serialInfoList,
                                                                                                                            maxSerialCount,
                                                                                                                            additionalFieldsFile);
                                        
                                        if (responseBean.getErrorCode() != null) {
                                            isException = true;
                                            errorCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
                                            exceptionMessage = responseBean.getErrorMessage();
                                        } else {
                                            convertedRequestData = responseBean.getResponseData();
                                        }
                                    } catch (Exception exception) {
                                        isException = true;
                                        
                                        // Exception text in the form "code,message" is split at
                                        // the first comma, e.g. "301,Invalid ICCID" gives code
                                        // "301" and message "Invalid ICCID". Without a comma the
                                        // whole text becomes the message and errorCode is not
                                        // assigned here.
                                        if (exception.getMessage() != null && exception.getMessage().contains(",")) {
                                            errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
                                            exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
                                        } else {
                                            exceptionMessage = exception.getMessage();
                                        }
                                    }
                                    
                                    TLogger.debug("isException : " + isException);
                                    
                                    // A failed conversion moves the group's PROCESSED rows to
                                    // ERROR with the code, defaulting to "212", and the message
                                    // passed through Utility.getMessage. convertedRequestData is
                                    // still null here, so the send step below is skipped for this
                                    // group.
                                    if (isException) {
                                        TLogger.debug("Exception occured..");
                                        statement2 = connection.prepareStatement("update interface.sp_alloc_dump"
                                                                                                   + " set status = ?, error_code = ?, error_message = ?"
                                                                                                   + " where so_id = ? and alloc_id = ? and file_id = ?"
                                                                                                   + " and status = ?");
                                        // Parameters are bound by index, so setting them out of
                                        // order does not change which placeholder each value
                                        // fills.
                                        statement2.setString(2, errorCode != null ? errorCode : "212");
                                        statement2.setString(3, exceptionMessage != null ? Utility.getMessage(exceptionMessage) : "Internal Server Error..");
                                        statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
                                        statement2.setString(4, resultSet.getString(1));
                                        statement2.setString(5, resultSet.getString(2));
                                        statement2.setString(6, fileId.toString());
                                        statement2.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
                                        
                                        int rowsUpdated = statement2.executeUpdate();
                                        TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                        statement2.close();
                                        isException = false;
                                    }
                                    
                                    // Only a non-blank converted request is sent.
                                    if (convertedRequestData != null && !convertedRequestData.trim().isEmpty()) {
                                        // A group whose so_id and alloc_id are both in the failed
                                        // sets is not sent; all its rows for this file are set to
                                        // ERROR regardless of their current status.
                                        if (failedSoIdSet.contains(resultSet.getString(1)) &&
                                            failedAllocIdSet.contains(resultSet.getString(2))) {
                                            statement1 = connection.prepareStatement("update interface.sp_alloc_dump"
                                                                                                    + " set status = ?"
                                                                                                    + " where so_id = ? and alloc_id = ? and file_id = ?");
                                            int parameterIndex = 1;
                                            statement1.setString(parameterIndex++, IntegrationConstants.ERROR_STATUS.toString());
                                            statement1.setString(parameterIndex++, resultSet.getString(1));
                                            statement1.setString(parameterIndex++, resultSet.getString(2));
                                            statement1.setString(parameterIndex, fileId.toString());
                                            
                                            int rowsUpdated = statement1.executeUpdate();
                                            TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                            statement1.close();
                                        } else {
                                            // Each sent group gets a new summary in IN_QUEUE
                                            // status on the publisher interface; ref 3 holds the
                                            // file id and ref 5 the stock-entry order type.
                                            interfaceSummary = new InterfaceSummary();
                                            interfaceSummary.setInterfaces(publisherInterfaces);
                                            // The id list is stored without brackets, e.g. [12,
                                            // 13] becomes "12, 13", encoded with
                                            // FILE_ENCODE_FORMAT.
                                            interfaceSummary.setOriginalRequestData(transactionIdList.toString()
                                                                                                         .replace("[", "")
                                                                                                         .replace("]", "")
                                                                                                         .getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                            interfaceSummary.setRequestData(convertedRequestData
                                                                                               .getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                            interfaceSummary.setRequestTime(new Date());
                                            interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
                                            interfaceSummary.setRetryCount(0L);
                                            // Same key the duplicate check searches, which is what
                                            // lets a later run recognise this group.
                                            interfaceSummary.setReferenceData1(resultSet.getString(1) + "~" + resultSet.getString(2));
                                            interfaceSummary.setReferenceData3(fileId);
                                            interfaceSummary.setReferenceData5(IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.toString());
                                            // The created summary is reloaded by its transaction
                                            // id so the acknowledgement and status below update
                                            // the stored row.
                                            summary = integrationManagementLocal.createInterfaceSummary(interfaceSummary);
                                            summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());
                                            TLogger.debug("Invoking webservice..");
                                            // The publisher bean is looked up by the JNDI name
                                            // held on the publisher interface.
                                            dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
                                            /*
                                             * INSERT PRODUCT SERIAL NUMBERS.
                                             */
                                            TLogger.debug("Inserting into interface_prd_sl data..");
                                            // Serial numbers go to Mongo before the publish call,
                                            // so they are stored whether or not the call succeeds.
                                            mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, resultSet.getString(1) + "~" + resultSet.getString(2));
                                            // Sends the converted request to the remote URL read
                                            // from the publisher interface attributes.
                                            responseBean = dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());
                                            
                                            // A status of "Error" in any letter case marks the
                                            // group's PROCESSED rows as ERROR with the service
                                            // code or SERVICE_ERROR_CODE, and adds the ids to the
                                            // failed sets so later groups with both ids are not
                                            // sent. serviceErrCode is now set, which sends the
                                            // summary to ERROR below.
                                            if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                                                TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
                                                TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
                                                serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                                serviceResponse = responseBean.getErrorMessage();
                                                statement2 = connection.prepareStatement("update interface.sp_alloc_dump"
                                                                                                           + " set status = ?,"
                                                                                                           + " error_code = ?,"
                                                                                                           + " error_message = ?"
                                                                                                           + " where so_id = ? and alloc_id = ?"
                                                                                                           + " and file_id = ? and status = ?");
                                                statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
                                                statement2.setString(2, serviceErrCode != null ? serviceErrCode : "212");
                                                statement2.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error..");
                                                statement2.setString(4, resultSet.getString(1));
                                                statement2.setString(5, resultSet.getString(2));
                                                statement2.setString(6, fileId.toString());
                                                statement2.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
                                                int rowsUpdated = statement2.executeUpdate();
                                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                                failedSoIdSet.add(resultSet.getString(1));
                                                failedAllocIdSet.add(resultSet.getString(2));
                                                statement2.close();
                                            } else {
                                                // Otherwise the response data is read as a JSON
                                                // object with res_code, res_msg and payload; a
                                                // missing res_msg or res_code throws, and the
                                                // per-group catch records the failure.
                                                responseMap = objectMapper.readValue(responseBean.getResponseData(), Map.class);
                                                TLogger.debug("Response Code : " + responseMap.get("res_code"));
                                                TLogger.debug("Response Message : "+ responseMap.get("res_msg"));
                                                payLoadMap = (Map<String, Object>) responseMap.get("payload");
                                                serviceResponse = responseMap.get("res_msg").toString();
                                                statement2 = connection.prepareStatement("update interface.sp_alloc_dump"
                                                                                                           + " set status = ?,"
                                                                                                           + " error_code = ?,"
                                                                                                           + " error_message = ?"
                                                                                                           + " where so_id = ? and alloc_id = ?"
                                                                                                           + " and file_id = ? and status = ?");
                                                statement2.setString(2, responseMap.get("res_code")
                                                                                          .toString() != null ? responseMap.get("res_code").toString() : "212");
                                                statement2.setString(3, responseMap.get("res_msg")
                                                                                          .toString() != null ? Utility.getMessage(responseMap.get("res_msg").toString()) : "Internal Server Error..");
                                                statement2.setString(4, resultSet.getString(1));
                                                statement2.setString(5, resultSet.getString(2));
                                                statement2.setString(6, fileId.toString());
                                                statement2.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
                                                
                                                // Only res_code "100" together with an ord_master_id
                                                // counts as accepted: rows move to
                                                // PENDING_FOR_RES_UPDATE and the order master id is
                                                // kept. Any other code moves rows to ERROR, records
                                                // the code and adds the ids to the failed sets.
                                                if (responseMap.get("res_code").toString().equals("100") &&
                                                        payLoadMap.get("ord_master_id") != null) {
                                                    statement2.setString(1, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString());
                                                    orderMasterId = payLoadMap.get("ord_master_id").toString();
                                                } else {
                                                    statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
                                                    serviceErrCode = responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                                    failedSoIdSet.add(resultSet.getString(1));
                                                    failedAllocIdSet.add(resultSet.getString(2));
                                                }
                                                
                                                int rowsUpdated = statement2.executeUpdate();
                                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                                statement2.close();
                                            }
                                            
                                            // With a response message, the summary stores the raw
                                            // response, or the message when there is no response
                                            // data, as acknowledgement, plus the time and the
                                            // order master id as a number, e.g. "5501" gives 5501.
                                            if (serviceResponse != null) {
                                                TLogger.debug("Creating entry in Interface Summary with ref_data1_v : " + resultSet.getString(1));
                                                
                                                if (responseBean.getResponseData() != null) {
                                                    summary.setAckData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                                } else {
                                                    summary.setAckData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                                }
                                                
                                                summary.setAckTime(new Date());
                                                summary.setReferenceData4(orderMasterId!= null ? Long.valueOf(Long.parseLong(orderMasterId)) : null);
                                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS));
                                                
                                                // A group with a missing payment date is left
                                                // INTERMEDIATE so a later run can take the
                                                // payment-date branch for it.
                                                if (paymentDateFlag) {
                                                    summary.setStatus(entityManager.find(Status.class, IntegrationConstants.INTERMEDIATE_STATUS));
                                                }
                                            }
                                            
                                            // Any service error code overrides the status chosen
                                            // above, so the summary ends in ERROR.
                                            if (serviceErrCode != null) {
                                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                                            }
                                            
                                            // The per-group response values are cleared after the
                                            // update because they are declared outside the loop
                                            // and would otherwise carry into the next group.
                                            integrationManagementLocal.updateInterfaceSummary(summary);
                                            serviceResponse = null;
                                            serviceErrCode = null;
                                            orderMasterId = null;
                                            paymentDateFlag = false;
                                        }
                                    }
                                    
                                    convertedRequestData = null;
                                }
                                
                                // Clears the payload state for the next group; the id list is
                                // cleared rather than replaced because the same list object is
                                // reused.
                                orgBuffer = new StringBuffer();
                                prodBuffer = new StringBuffer();
                                transactionIdList.clear();
                                previousProd = null;
                                resultString = null;
                            }
                        } else {
                            // An existing INTERMEDIATE transaction was sent without a payment
                            // date. If this file now has a non-blank payment date for the pair,
                            // FossUtility updates the payment details; otherwise the rows are
                            // marked ERROR with the invalid payment date code.
                            if (checkPaymentStatus.longValue() == IntegrationConstants.INTERMEDIATE_STATUS.longValue()) {
                                // Reads payment dates of the pair in every status for this file;
                                // only the first row of the descending order is checked.
                                statement1 = connection.prepareStatement("select distinct payment_date from interface.sp_alloc_dump"
                                                                                      + " where so_id = ? and alloc_id = ? and file_id = ?"
                                                                                      + " order by payment_date desc");
                                statement1.setString(1, resultSet.getString(1));
                                statement1.setString(2, resultSet.getString(2));
                                statement1.setString(3, fileId.toString());
                                resultSet2 = statement1.executeQuery();
                                
                                if (resultSet2.next() && resultSet2.getString(1) != null && !resultSet2.getString(1).trim().isEmpty()) {
                                    TLogger.debug("Update Payment Details..");
                                    
                                    updatePaymentDtUrl = integrationManagementLocal.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(),
                                                                                                                                        IntegrationConstants.UPDATE_PAYMENT_DATE_URL);
                                    
                                    // The publisher bean is handed to the payment update along
                                    // with the connection and the update URL.
                                    dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
                                    
                                    fossUtility.updatePaymentDetailsForStarterPack(resultSet.getString(1),
                                                                                              resultSet.getString(2),
                                                                                              resultSet2.getString(1),
                                                                                              fileId,
                                                                                              publisherInterfaces,
                                                                                              connection,
                                                                                              dataPublisher,
                                                                                              updatePaymentDtUrl,
                                                                                              additionalFieldsFile);
                                } else {
                                    // The pair has no usable payment date, so its PROCESSED rows
                                    // are set to ERROR with INVALID_PAYMENT_DT_ERR_CODE and its
                                    // message.
                                    statement1 = connection.prepareStatement("update interface.sp_alloc_dump"
                                                                                            + " set status = ?,"
                                                                                            + " error_code = ?,"
                                                                                            + " error_message = ?"
                                                                                            + " where so_id = ? and alloc_id = ?"
                                                                                            + " and file_id = ? and status = ?");
                                    statement1.setString(1, IntegrationConstants.ERROR_STATUS.toString());
                                    statement1.setString(2, IntegrationConstants.INVALID_PAYMENT_DT_ERR_CODE.toString());
                                    statement1.setString(3, IntegrationConstants.INVALID_PAYMENT_DT_ERR_MSG);
                                    statement1.setString(4, resultSet.getString(1));
                                    statement1.setString(5, resultSet.getString(2));
                                    statement1.setString(6, fileId.toString());
                                    statement1.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
                                    statement1.executeUpdate();
                                }
                            } else {
                                /*
                                 * Update The Record With Duplicate Error Code.
                                 */
                                statement1 = connection.prepareStatement("update interface.sp_alloc_dump"
                                                                                        + " set status = ?,"
                                                                                        + " error_code = ?,"
                                                                                        + " error_message = ?"
                                                                                        + " where so_id = ? and alloc_id = ?"
                                                                                        + " and file_id = ? and status = ?");
                                // An existing pending or completed transaction means the group was
                                // already sent, so its rows are set to ERROR with the duplicate
                                // code.
                                statement1.setString(1, IntegrationConstants.ERROR_STATUS.toString());
                                statement1.setString(2, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE.toString());
                                // The message names the pair, e.g. DUPLICATE_TRANSACTION_ERR_MSG
                                // followed by "SO_ID~ALLOC_ID = S100~A7".
                                statement1.setString(3, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_MSG + "SO_ID~ALLOC_ID = "
                                                                       + resultSet.getString(1) + "~" + resultSet.getString(2));
                                statement1.setString(4, resultSet.getString(1));
                                statement1.setString(5, resultSet.getString(2));
                                statement1.setString(6, fileId.toString());
                                statement1.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
                                statement1.executeUpdate();
                            }
                            
                            if (statement1 != null)
                                statement1.close();
                        }
                        
                        if (resultSet2 != null) {
                            resultSet2.close();
                        }
                    } catch (Exception exception) {
                        // Only the message is kept; the rows are updated after the catch so the
                        // group's status is still written when any step inside it throws.
                        exceptionFlag = true;
                        exceptionMessage1 = exception.getMessage();
                    }
                    
                    if (exceptionFlag) {
                        TLogger.debug("Exception Occured... Message :: " + exceptionMessage1);
                        
                        // Moves the group's PROCESSED rows to ERROR with INTERNAL_SERVER_ERR_CODE;
                        // rows already moved by an earlier step no longer match the status filter.
                        statement1 = connection.prepareStatement("update interface.sp_alloc_dump"
                                                                                       + " set status = ?,"
                                                                                       + " error_code = ?,"
                                                                                       + " error_message = ?"
                                                                                       + " where so_id = ? and alloc_id = ?"
                                                                                       + " and file_id = ? and status = ?");
                        statement1.setString(1, IntegrationConstants.ERROR_STATUS.toString());
                        statement1.setString(2, IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString());
                        statement1.setString(3, exceptionMessage1 != null ? Utility.getMessage(IntegrationConstants.INTERNAL_SERVER_ERR_MSG
                                                                          + exceptionMessage1) : "Internal Server Error..");
                        statement1.setString(4, resultSet.getString(1));
                        statement1.setString(5, resultSet.getString(2));
                        statement1.setString(6, fileId.toString());
                        statement1.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
                        statement1.executeUpdate();
                        
                        // A summary still IN_QUEUE after a failure is set to ERROR so it does not
                        // stay queued; the summary is reloaded first to read its stored status.
                        if (summary != null && summary.getTransactionId() != null) {
                            TLogger.debug("Failed Trans ID :: " + summary.getTransactionId());
                            summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());
                            
                            if (summary.getStatus().getStatusId().equals(IntegrationConstants.IN_QUEUE_STATUS)) {
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                                integrationManagementLocal.updateInterfaceSummary(summary);
                            }
                        }
                        
                        /*
                         * Reset All Object State.
                         */
                        
                        serviceResponse = null;
                        // Resets everything a failed group may have partly built, so the next
                        // group starts from empty buffers and cleared response values.
                        serviceErrCode = null;
                        orderMasterId = null;
                        paymentDateFlag = false;
                        previousProd = null;
                        resultString = null;
                        summary = null;
                        convertedRequestData = null;
                        orgBuffer = new StringBuffer();
                        prodBuffer = new StringBuffer();
                        transactionIdList.clear();
                    }
                    
                    // Closes the last statement used in this iteration before the next group
                    // prepares new ones.
                    if (statement1 != null) {
                        statement1.close();
                    }
                    
                    // Cleared every iteration so a failure only marks its own group.
                    exceptionFlag = false;
                }
                
                // The group loop is over, so its query statement and result set are closed before
                // the variables are reused for the count.
                if (statement != null) {
                    statement.close();
                }
                
                if (resultSet != null) {
                    resultSet.close();
                }
                
                // Counts rows of this file that reached PENDING_FOR_RES_UPDATE or COMPLETED; here
                // the status ids are inlined as quoted text because this table stores status as
                // text. COMPLETED rows of this file were deleted at the start of this call.
                statement = connection.prepareStatement(("select count(1) from interface.sp_alloc_dump"
                                                                       + " where file_id = ? and status in (statusIds)")
                                                                       .replace("statusIds","\'" + IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS + "','"
                                                                                               + IntegrationConstants.COMPLETED_STATUS + "'"));
                statement.setString(1, fileId.toString());
                resultSet = statement.executeQuery();
                
                while (resultSet.next()) {
                    // The count moves from errors to successes, e.g. success 40, error 10 and
                    // count 7 give 47 and 3.
                    interfaceFileSummary.setSuccessCount(interfaceFileSummary.getSuccessCount() + resultSet.getLong(1));
                    interfaceFileSummary.setErrorCount(interfaceFileSummary.getErrorCount() - resultSet.getLong(1));
                }
                
                // The file summary is marked processed with the FILES_CONVERTED description,
                // whatever the per-group outcomes were.
                interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
                interfaceFileSummary.setProcessedOn(new Date());
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
                
                // Saved and then reloaded by file id, so the counts compared next are the stored
                // ones.
                interfaceFileSummary = integrationManagementLocal.updateInterfaceFileSummary(interfaceFileSummary);
                interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(interfaceFileSummary.getFileId());
                
                // When every row of the file has now succeeded, the first detail of the rejected
                // file type is found and removed.
                if (interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary.getSuccessCount().longValue()) {
                    for (InterfaceFileSummaryDetails details : interfaceFileSummary.getFileSummaryDetails()) {
                        if (details.getFileType().equalsIgnoreCase(IntegrationConstants.REJECTED_FILE_TYPE_CHAR)) {
                            fileDetailsId = details.getFileDetailsId();
                            break;
                        }
                    }
                }
                
                if (fileDetailsId != null) {
                    integrationManagementLocal.removeInterfaceFileSummaryDetails(fileDetailsId);
                }
                
                // Rows just counted as successes are deleted so a later call on the same file does
                // not add them to the success count again; ERROR rows stay for another run.
                statement = connection.prepareStatement("delete from interface.sp_alloc_dump"
                                                                      + " where file_id = ? and status = ?");
                statement.setString(1, fileId.toString());
                statement.setString(2, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString());
                int successRecordsDeleted = statement.executeUpdate();
                TLogger.debug(successRecordsDeleted + " Rows Deleted..");
                // The count result set is closed here as the statement is replaced.
                resultSet.close();
                statement.close();
                
                /*
                 * BACKUP THE FILE.
                 */
                
                if (localServerJsonObject.get("BkpDir") != null) {
                    // With a backup folder configured, the data file is copied there and the
                    // original deleted only when Utility.backupFile returns true; a missing source
                    // file is skipped.
                    srcFile = new File(fileName);
                    
                    if (srcFile.exists()) {
                        // The backup path joins the folder, the platform separator and the file
                        // name, e.g. "/bkp" + "/" + "alloc.csv".
                        destFile = new File((String) localServerJsonObject.get("BkpDir") + File.separator + srcFile.getName());
                        if (Utility.backupFile(srcFile, destFile))
                            srcFile.delete();
                    }
                }
                
                /*
                 * BACKUP THE CONTROL FILE.
                 */
                
                if (localServerJsonObject.get("CtlBkpDir") != null) {
                    // The control file path is CtlDir joined directly with the first detail's
                    // control file name, so CtlDir must end with a separator; the backup runs only
                    // when CtlBkpDir is set.
                    srcFile = new File(localServerJsonObject.get("CtlDir")
                                                  + interfaceFileSummaryDetails.get(0).getControlFileName());
                    
                    if (srcFile.exists()) {
                        destFile = new File((String) localServerJsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
                        if (Utility.backupFile(srcFile, destFile))
                            srcFile.delete();
                    }
                }
            } catch (Exception exception) {
                // Logs and rethrows so the typed handlers below decide how the exception is
                // reported.
                TLogger.error("Unhandled Exception : " + exception.getMessage());
                throw exception;
            }
        } catch (NullPointerException nullPointerException) {
            // Any NullPointerException, including one caused by a missing publisher interface or a
            // missing JSON key, is reported with this message and wrapped.
            TLogger.error("Error in initialising entity manager", nullPointerException);
            throw new IntegrationManagement.StockDumpMergerException("Error in initialising entity manager", nullPointerException);
        } catch (PersistenceException persistenceException) {
            // JPA failures from status lookups or summary updates are wrapped with their message.
            TLogger.error("Persistence Exception " + persistenceException.getMessage(), persistenceException);
            throw new IntegrationManagement.StockDumpMergerException("Persistence Exception " + persistenceException.getMessage(), persistenceException);
        } catch (ApplicationException applicationException) {
            // Application exceptions pass through unchanged after logging.
            TLogger.error(applicationException.getMessage(), applicationException);
            throw applicationException;
        } catch (Exception exception) {
            // Everything else, such as SQL, JSON, JNDI or number-format failures, is wrapped with
            // its message.
            TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
            throw new IntegrationManagement.StockDumpMergerException("Unhandled Exception :: " + exception.getMessage(), exception);
        } finally {
            /* Clear General Objects. */
            interfaces = null;
            publisherInterfaces = null;
            interfaceSummary = null;
            summary = null;
            interfaceFileSummary = null;
            dataPublisher = null;
            responseBean = null;
            interfaceFileSummaryDetails = null;
            localServerJsonObject = null;
            jsonParser = null;
            srcFile = null;
            destFile = null;
            context = null;
            exceptionMessage1 = null;
            
            /* Clear DB Objects. */
            try {
                // The connection is closed first; under JDBC, closing a connection also closes its
                // statements and result sets, and closing an already closed statement or result
                // set does nothing, so the closes that follow do not fail on objects closed
                // earlier.
                if (connection != null) {
                    connection.close();
                }
                
                if (statement != null) {
                    statement.close();
                }
                
                if (statement1 != null) {
                    statement1.close();
                }
                
                if (statement2 != null) {
                    statement2.close();
                }
                
                if (resultSet != null) {
                    resultSet.close();
                }
                
                if (resultSet1 != null) {
                    resultSet1.close();
                }
                
                if (resultSet2 != null) {
                    resultSet2.close();
                }
            } catch (SQLException e) {
                // A failure while closing is only printed, so it never replaces the outcome of the
                // method.
                e.printStackTrace();
            }
            
            /* Clear Utility Objects. */
            objectMapper = null;
            transactionIdList = null;
            responseMap = null;
            payLoadMap = null;
            orgBuffer = null;
            prodBuffer = null;
            
            /* Clear Strings & Primitive Data Types. */
            publisherInterface = null;
            fileName = null;
            resultString = null;
            convertedRequestData = null;
            previousProd = null;
            remoteWsUrl = null;
            exceptionMessage = null;
            errorCode = null;
            serviceResponse = null;
            serviceErrCode = null;
            maxSerialCount = null;
            serialInfoList = null;
            updatePaymentDtUrl = null;
            checkPaymentStatus = null;
            fileDetailsId = null;
            
            // Elapsed time in milliseconds, measured from the start of the call and logged on
            // every path.
            TLogger.debug("ReProcessPendingSPAllocDump Ended.. Total time taken is :" + (System.currentTimeMillis() - startTime));
            
            startTime = null;
        }
    }
}
