/*
 * Reprocesses the sp_stock_dump staging rows of one loaded file. Rows still in the processed
 * status are grouped by sales order (so_id), merged into one request per order, published to a
 * remote web service, and marked pending or error from the reply. The single method reads
 * interface and file data through IntegrationManagementLocal and works on the staging table over
 * its own JDBC connection. Each published order is recorded as an InterfaceSummary, and its serial
 * details are stored through MongoUtil. After the loop it moves counts from errors to successes,
 * deletes accepted staging rows, drops the rejected-file record when every row succeeded, and
 * moves the data and control files to backup directories.
 */
package com.evvatia.integration.services.merger;

import static com.evvatia.integration.services.interfaces.IntegrationConstants.*;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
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
 * Stateless local bean exposed through CSVMerger. Each call runs in a container-managed
 * transaction that covers the EntityManager and the injected bean calls. The JDBC connection
 * opened inside processRequest comes straight from DriverManager and is not taken from the
 * container.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(value = CSVMerger.class)
public class ReProcessPendingSPStockDump implements CSVMerger {

    /**
     * Used here only to load Status entities by id, when setting the status of interface summaries
     * and of the file summary.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
     EntityManager entityManager;
    /**
     * Supplies interface definitions, attribute values and file summaries, and persists and
     * reloads the per-order InterfaceSummary records created during publishing.
     */
    @EJB
    IntegrationManagementLocal integrationManagementLocal;
    /**
     * Created with the bean instance rather than injected; it receives each order's serial
     * details, keyed by so_id, just before that order is published.
     */
    private MongoUtil mongoUtil = new MongoUtil();
    /**
     * Builds each order's outgoing request. It gets the merged text along with the JDBC
     * connection, the failed so_id set and the order's serial list, and its ResponseBean carries
     * either the converted request or an error code and message.
     */
    private FossUtility fossUtility = new FossUtility();
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    @EJB
    LookupMappingLocal lookupMapping;
    public static final String C_ORG_LINKS = "org_links";

    /**
     * Both ids must be non-null and must resolve to an interface and a file summary, otherwise a
     * specific exception is thrown from the matching else branch at the end. Orders are handled
     * one so_id at a time in ascending order. Each order's outcome is written back to its staging
     * rows before the next so_id is read. An exception while handling one order is caught and
     * recorded against that order, and the loop moves on. Only rows in the processed status are
     * picked up, so rows already in error, pending or completed are not sent again.
     */
    public void processRequest(Long interfaceId,Long fileId)  throws ApplicationException {

        // Kept so the finally block can log the elapsed milliseconds whether the run succeeds or
        // throws.
        Long startTime = System.currentTimeMillis(); 

        TLogger.debug("ReProcessPendingSPStockDump Started >> Interface ID ::" + interfaceId +" , File ID :: "+fileId);

        Interfaces interfaces = null, publisherInterfaces = null;
        InterfaceSummary interfaceSummary = null, summary = null;
        InterfaceFileSummary interfaceFileSummary = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
        JSONObject localServerJsonObject = null;
        JSONParser jsonParser = null;
        File srcFile = null, destFile = null;
        Context context = null;
        Connection connection = null;
        PreparedStatement statement = null, itemStatement = null, updateStatement = null;
        ResultSet resultSet = null, itemResultSet = null, duplicateResultSet = null;
        ObjectMapper objectMapper = null;
        List<Long> transactionIdList = null;
        Map<String, Object> responseMap = null, payLoadMap = null;
        // orgBuffer holds the order header and prodBuffer the grouped item text for the so_id
        // being built. Both are replaced with empty buffers after each order.
        StringBuffer orgBuffer = null, prodBuffer = null;

        String  publisherInterface = null, fileName = null, resultString = null, convertedRequestData = null,
                previousProd = null, soId = null, remoteWsUrl = null, sourceUser = null, destUser = null, 
                exceptionMessage = null, errorCode = null, serviceResponse = null, serviceErrCode = null, 
                orderMasterId = null;

        Long    maxSerialCount = null;

        // Reset for every so_id; true when the publisher interface already has a summary for that
        // so_id in a pending, intermediate or completed status.
        Boolean duplicateTransactionFlag = null;
        // Holds the so_ids whose conversion or publishing failed during this run and is shared
        // with FossUtility. When the current order's so_id is in it at publish time, the order is
        // not sent and every so_id in the set has its rows in this file set to error.
        Set<String> failedSoIdSet = null;
        // A fresh list for each order; the request builder fills it and it is written to MongoDB
        // under the order's so_id before the web service call.
        List<DBObject> serialInfoList = null;
        String orderType = null;
        // exceptionFlag and exceptionMessage1 carry a failure out of one order's try block to the
        // cleanup right after it; the flag is cleared at the end of every iteration.
        boolean exceptionFlag = false;
        String exceptionMessage1 = null;

        // Set only when every counted row succeeded and a detail of the rejected file type exists;
        // a non-null value triggers removal of that detail.
        Long fileDetailsId =  null;

        try {

            // The checks run in the order interface id, file id, interface, file summary, and each
            // failure throws from its paired else branch at the bottom of the method.
            if (interfaceId != null) {

                if (fileId != null) {

                    //To get Interface Object
                    interfaces = integrationManagementLocal.getInterfaceById(interfaceId);

                    if (interfaces != null) {

                        // A null result means no file summary exists for this id and ends the run
                        // with reProcessFileOrdersException.
                        interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(fileId);
                        if (interfaceFileSummary != null) {

                            interfaceFileSummaryDetails = new ArrayList<>();
                            // The details are copied into a list so the first one can be read by
                            // index; its file name and control file name locate the files moved to
                            // backup at the end. With no details, get(0) throws
                            // IndexOutOfBoundsException, which the outer catch wraps in
                            // StockDumpMergerException.
                            interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());
                            jsonParser = new JSONParser();
                            // The local server details are stored as a JSON object; this method
                            // reads its Dir, BkpDir, CtlDir and CtlBkpDir keys.
                            localServerJsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
                            // Dir is joined to the file name with no separator added, e.g. Dir
                            // "/data/in/" and file "sp.csv" give "/data/in/sp.csv".
                            fileName = localServerJsonObject.get("Dir") + interfaceFileSummaryDetails.get(0).getFileName();

                            // The attribute text is parsed as a long and handed to every request
                            // build. A null or non-numeric value throws NumberFormatException,
                            // which the outer catch wraps in StockDumpMergerException.
                            maxSerialCount = new Long(integrationManagementLocal.getInterfaceAttributeValue(interfaceId, MAX_SERIAL_COUNT_ATTR));
                            publisherInterface = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, PUBLISHER_INTERFACE_ATTR);
                            integrationManagementLocal.getInterfaceAttributeValue(interfaceId, CSV_DELIMETER_ATTR);
                            // Used later to look up each order's publisher bean by the JNDI name
                            // held on the publisher interface.
                            context = new InitialContext();

                            // Loads the driver and opens a dedicated connection from the interface
                            // connection constants. Every sp_stock_dump and tr_interface_summary
                            // statement in this method runs on it, and the finally block closes
                            // it.
                            Class.forName(INTERFACE_JDBC_DRIVER);
                            connection = DriverManager.getConnection(INTERFACE_JDBC_URL, INTERFACE_JDBC_USER, INTERFACE_JDBC_PASS);
                            failedSoIdSet = new HashSet<>();

                            // An explicit publisher interface id in the attributes takes
                            // precedence. Otherwise the module's interfaces are scanned for the
                            // send transaction type, and because the loop does not stop, the last
                            // match in iteration order is used. If neither yields an interface,
                            // the next statement throws NullPointerException, reported as
                            // StockDumpMergerException.
                            if (publisherInterface != null && !publisherInterface.isEmpty()) {
                                publisherInterfaces = integrationManagementLocal.getInterfaceById(Long.valueOf(publisherInterface));
                            } else {
                                for (Interfaces interFace : interfaces.getModule().getInterfaces()) {
                                    if (interFace.getInterfaceType().equals(SEND_TRANS_TYPE)) {
                                        publisherInterfaces = interFace;
                                    }
                                }
                            }

                            // Any exception in this block is logged and rethrown unchanged, so the
                            // outer catches decide how it is reported.
                            try {

                                // The same endpoint is passed to the publisher for every order in
                                // this run.
                                remoteWsUrl = integrationManagementLocal.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(), REMOTE_WS_URL_ATTR);
                                resultString = "";
                                boolean isException = false;
                                objectMapper = new ObjectMapper();
                                orgBuffer = new StringBuffer();
                                prodBuffer = new StringBuffer();
                                transactionIdList = new ArrayList<>();
                                int rowsDeleted;

                                //Deleting all records that are completed in earlier processing..if any records found
                                statement = connection.prepareStatement("delete from interface.sp_stock_dump where file_id = ? and status = ?");
                                statement.setString(1, fileId.toString());
                                statement.setString(2, COMPLETED_STATUS.toString());
                                // Only the deleted row count is logged; the statement is closed
                                // before the so_id query reuses the variable.
                                rowsDeleted = statement.executeUpdate();
                                TLogger.debug(rowsDeleted +" Rows Deleted..");
                                statement.close();

                                //To get the records that in Processed State from DB
                                statement = connection.prepareStatement("select distinct(so_id) from interface.sp_stock_dump where file_id = ? and status = ? order by so_id");
                                statement.setString(1, fileId.toString());
                                statement.setString(2, PROCESSED_STATUS.toString());

                                // Each distinct so_id is one order. This result set stays open for
                                // the whole loop while other statements run on the same
                                // connection, and its current so_id is reread with getString(1)
                                // wherever a statement is bound to the order.
                                resultSet = statement.executeQuery();

                                while (resultSet.next()) {
                                    try {

                                        // Reset per order so a duplicate found for one so_id does
                                        // not carry over to the next.
                                        duplicateTransactionFlag = false;

                                        //To check PENDING_FOR_RES_UPDATE_STATUS/COMPLETED_STATUS/INTERMEDIATE_STATUS already exists in the DB for a ref_data1_v
                                        statement = connection.prepareStatement("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)"
                                                .replace("statusIds", PENDING_FOR_RES_UPDATE_STATUS+","+INTERMEDIATE_STATUS+","+COMPLETED_STATUS));
                                        // The check is against summaries of the publisher
                                        // interface, matched by reference data 1, which is where
                                        // each published order stores its so_id.
                                        statement.setLong(1, publisherInterfaces.getInterfaceId());
                                        statement.setString(2, resultSet.getString(1));
                                        duplicateResultSet = statement.executeQuery();

                                        // One matching summary row is enough to treat the order as
                                        // a duplicate; the returned status value is not inspected.
                                        if (duplicateResultSet.next()) {
                                            duplicateTransactionFlag = true;
                                        }
                                        statement.close();
                                        duplicateResultSet.close();

                                        if (!duplicateTransactionFlag) {                                       

                                            //To get the Records in Processed State from DB for a Particular Sales Order Number
                                            itemStatement = connection.prepareStatement("SELECT iccid, msisdn, imsi, do_id, so_id, destination_dealer_id, branch_code, brand, product_expired_date, stock_transfer_date, program_code, program_name, source_dealer_id, file_id, status, error_code, error_message, stock_dump_id "
                                                    + "FROM interface.sp_stock_dump where so_id = ? and file_id = ? and status = ? order by program_code, product_expired_date, iccid::numeric");

                                            // Rows come sorted by program_code, then expiry date,
                                            // then iccid compared as a number, so all items of one
                                            // program are adjacent and the grouping below opens
                                            // each program group only once.
                                            itemStatement.setString(1, resultSet.getString(1));
                                            itemStatement.setString(2, fileId.toString());
                                            itemStatement.setString(3, PROCESSED_STATUS.toString());

                                            itemResultSet = itemStatement.executeQuery();

                                            while (itemResultSet.next()) {

                                                // The header is written from the order's first row
                                                // only; the same columns on later rows are not read.
                                                // The so_id, source dealer and destination dealer
                                                // kept here decide the order type and the failed-set
                                                // checks.
                                                if (orgBuffer.toString().isEmpty()) {
                                                    orgBuffer.append(itemResultSet.getString(4)).append(FIELD_DELIMITER)//do_id
                                                            .append(itemResultSet.getString(5)).append(FIELD_DELIMITER)//so_id
                                                            .append(itemResultSet.getString(13)).append(FIELD_DELIMITER)//source_dealer_id
                                                            .append(itemResultSet.getString(6)).append(FIELD_DELIMITER)//destination_dealer_id
                                                            .append(itemResultSet.getString(7)).append(FIELD_DELIMITER)//branch_code
                                                            .append(itemResultSet.getString(10)).append(CSV_SPLITTER_1);//stock_transfer_date
                                                    soId = itemResultSet.getString(5);
                                                    sourceUser = itemResultSet.getString(13);
                                                    destUser = itemResultSet.getString(6);
                                                }

                                                // previousProd is null at the start of each order,
                                                // so the first row opens the first program group.
                                                if (previousProd == null) {
                                                    previousProd = itemResultSet.getString(11);//program_code
                                                    prodBuffer.append(itemResultSet.getString(11)).append(CSV_SPLITTER_3);//program_code
                                                }

                                                // A change of program_code closes the current group
                                                // with CSV_SPLITTER_2 and opens the next. E.g. rows
                                                // with codes P1, P1, P2 give P1 S3 item CAP item CAP
                                                // S2 P2 S3 item CAP, writing S3 for CSV_SPLITTER_3,
                                                // CAP for CSV_CAP_DELIMITER and S2 for
                                                // CSV_SPLITTER_2.
                                                if (!prodBuffer.toString().isEmpty() && !previousProd.equals(itemResultSet.getString(11))) {
                                                    prodBuffer.append(CSV_SPLITTER_2);
                                                    previousProd = itemResultSet.getString(11);//program_code
                                                    prodBuffer.append(itemResultSet.getString(11)).append(CSV_SPLITTER_3);//program_code
                                                }
                                                // Every row adds one item of four fields ending in
                                                // CSV_CAP_DELIMITER, the last item included.
                                                prodBuffer.append(itemResultSet.getString(1)).append(FIELD_DELIMITER)//iccid
                                                        .append(itemResultSet.getString(2)).append(FIELD_DELIMITER)//msisdn
                                                        .append(itemResultSet.getString(3)).append(FIELD_DELIMITER)//imsi
                                                        .append(itemResultSet.getString(9)).append(CSV_CAP_DELIMITER);//product_expired_date                                           

                                                // The order's stock_dump_ids are collected to become
                                                // the summary's original request data.
                                                transactionIdList.add(itemResultSet.getLong(18));//stock_dump_id
                                            }

                                            itemResultSet.close();
                                            itemStatement.close();

                                            // Both buffers are non-empty exactly when the item
                                            // query returned at least one row. With no rows the
                                            // order is skipped and its staging rows are left
                                            // untouched.
                                            if (!orgBuffer.toString().isEmpty() && !prodBuffer.toString().isEmpty()) {
                                                resultString = orgBuffer.toString() + prodBuffer.toString();

                                                if (!resultString.isEmpty()) {
                                                    // A fresh list per order, so one order's serial
                                                    // details are never written to MongoDB under another
                                                    // so_id.
                                                    serialInfoList = new ArrayList<>();
                                                    // A DWH user code as source dealer makes a stock
                                                    // entry, as destination dealer a sales return, and
                                                    // otherwise a sell-in. The source check wins if both
                                                    // match, and case is ignored. A null dealer id that
                                                    // reaches a comparison throws NullPointerException,
                                                    // handled by the per-order catch.
                                                    if (sourceUser.equalsIgnoreCase(DWH_USER_CODE)) {
                                                        try {
                                                            TLogger.debug("Stock Entry..");
                                                            orderType = STOCK_ENTRY_ORDER_TYPE.toString();
                                                            responseBean = fossUtility.prepareStockEntryRequestForSpStockDump(resultString, STOCK_ENTRY_ORDER_NAME, STOCK_ENTRY_ORDER_TYPE, publisherInterfaces, connection,fileId.toString(),interfaceId,failedSoIdSet,serialInfoList,maxSerialCount);

                                                            // An error code in the ResponseBean means the
                                                            // request could not be built. The code and message
                                                            // are kept for the error update below, and
                                                            // convertedRequestData stays null, so nothing is
                                                            // published for this order.
                                                            if (responseBean.getErrorCode() != null) {
                                                                isException = true;
                                                                errorCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
                                                                exceptionMessage = responseBean.getErrorMessage();
                                                            } else {
                                                                convertedRequestData = responseBean.getResponseData();
                                                            }
                                                        } catch (Exception exception) {
                                                            isException = true;
                                                            // A thrown message of the form code,text is split at
                                                            // its first comma, e.g. "305,Serial not found" gives
                                                            // error code "305" and message "Serial not found".
                                                            // Without a comma only the message is taken.
                                                            if (exception.getMessage() != null && exception.getMessage().contains(",")) {
                                                                errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
                                                                exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
                                                            } else {
                                                                exceptionMessage = exception.getMessage();
                                                            }
                                                        }
                                                    } else if (destUser.equalsIgnoreCase(DWH_USER_CODE)) {
                                                        try {
                                                            TLogger.debug("Sales Return..");
                                                            orderType = SALES_RETURN_ORDER_TYPE.toString();
                                                            responseBean = fossUtility.prepareStockEntryRequestForSpStockDump(resultString, SALES_RETURN_ORDER_NAME, SALES_RETURN_ORDER_TYPE, publisherInterfaces, connection,fileId.toString(),interfaceId,failedSoIdSet,serialInfoList,maxSerialCount);

                                                            if (responseBean.getErrorCode() != null) {
                                                                isException = true;
                                                                errorCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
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
                                                    } else {
                                                        // Same build and error handling again, with the
                                                        // sell-in order name and type.
                                                        try {
                                                            TLogger.debug("Secondary Sale..");
                                                            orderType = SELL_IN_ORDER_TYPE.toString();
                                                            responseBean = fossUtility.prepareStockEntryRequestForSpStockDump(resultString, SELL_IN_ORDER_NAME, SELL_IN_ORDER_TYPE, publisherInterfaces, connection,fileId.toString(),interfaceId,failedSoIdSet,serialInfoList,maxSerialCount);

                                                            if (responseBean.getErrorCode() != null) {
                                                                isException = true;
                                                                errorCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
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
                                                    TLogger.debug("isException : "+isException);
                                                    // A conversion failure sets all of this order's rows
                                                    // still in the processed status to error. The code
                                                    // defaults to 212 and the message to a generic text
                                                    // when none was captured, and a captured message is
                                                    // passed through Utility.getMessage first.
                                                    if (isException) {//if any exception occured during conversion logic
                                                        TLogger.debug("Exception occured..");
                                                        updateStatement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
                                                        updateStatement.setString(2, errorCode != null ? errorCode : "212");
                                                        updateStatement.setString(3, exceptionMessage != null ? Utility.getMessage(exceptionMessage) : "Internal Server Error..");
                                                        updateStatement.setString(1, ERROR_STATUS.toString());
                                                        updateStatement.setString(4, resultSet.getString(1));//so_id
                                                        updateStatement.setString(5, fileId.toString());//file_id
                                                        updateStatement.setString(6, PROCESSED_STATUS.toString());//status
                                                        int rowsUpdated = updateStatement.executeUpdate();
                                                        TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                                        updateStatement.close();
                                                        // Cleared so the next order is not reported as a
                                                        // conversion failure.
                                                        isException = false;
                                                    }

                                                    // Publishing happens only when a request was built
                                                    // and the order's so_id is not already in the failed
                                                    // set.
                                                    if (convertedRequestData != null && !convertedRequestData.trim().isEmpty()) {
                                                        if (!failedSoIdSet.contains(soId)) {
                                                            interfaceSummary = new InterfaceSummary();
                                                            interfaceSummary.setInterfaces(publisherInterfaces);
                                                            // The id list is stored as plain text: ids 11, 12
                                                            // and 13 become "11, 12, 13" once the brackets of
                                                            // List.toString are removed.
                                                            interfaceSummary.setOriginalRequestData(transactionIdList.toString().replace("[","").replace("]", "").getBytes(FILE_ENCODE_FORMAT));//stock_dump_ids
                                                            interfaceSummary.setRequestData(convertedRequestData.getBytes(FILE_ENCODE_FORMAT));
                                                            interfaceSummary.setRequestTime(new Date());
                                                            // A new summary starts in the in-queue status with
                                                            // zero retries. Reference data 1, 3 and 5 hold
                                                            // so_id, file id and order type, and reference data
                                                            // 4 later receives the order master id.
                                                            interfaceSummary.setStatus(entityManager.find(Status.class, IN_QUEUE_STATUS));
                                                            interfaceSummary.setRetryCount(0L);
                                                            interfaceSummary.setReferenceData1(resultSet.getString(1));//so_id
                                                            interfaceSummary.setReferenceData3(fileId);//file_id
                                                            interfaceSummary.setReferenceData5(orderType);//order_type
                                                            // The summary is persisted before the service call
                                                            // and reloaded by its transaction id, so the failure
                                                            // path can find it and move it to error.
                                                            summary = integrationManagementLocal.createInterfaceSummary(interfaceSummary);//create interface summary one request at a time
                                                            summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());

                                                            TLogger.debug("Invoking webservice..");
                                                            // The publisher's JNDI name comes from the publisher
                                                            // interface definition, and the lookup is repeated
                                                            // for every order.
                                                            dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());//get publisher
                                                            TLogger.debug("Inserting into interface_prd_sl data..");
                                                            // Serial details go to MongoDB before the web
                                                            // service is invoked, so they are stored even when
                                                            // the call then fails.
                                                            mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, soId);//Invoke Mongo DB insertion
                                                            // The request is sent with a null first argument,
                                                            // the converted data, the remote URL and the
                                                            // publisher interface id.
                                                            responseBean = dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());//invoke webservice
                                                            // An Error status, in any case, sets the order's
                                                            // processed rows to error, keeps the service error
                                                            // code for the summary, and adds the so_id to the
                                                            // failed set.
                                                            if("Error".equalsIgnoreCase(responseBean.getStatus())){
                                                                TLogger.debug("responseBean : ErrorCode : "+responseBean.getErrorCode());
                                                                TLogger.debug("responseBean : ErrorMessage : "+responseBean.getErrorMessage());
                                                                serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : SERVICE_ERROR_CODE.toString();
                                                                serviceResponse = responseBean.getErrorMessage();

                                                                updateStatement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
                                                                updateStatement.setString(1, ERROR_STATUS.toString());//status
                                                                updateStatement.setString(2, responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212");//error_code
                                                                updateStatement.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error..");//error_message
                                                                updateStatement.setString(4, resultSet.getString(1));//so_id
                                                                updateStatement.setString(5, fileId.toString());//file_id
                                                                updateStatement.setString(6, PROCESSED_STATUS.toString());//status
                                                                int rowsUpdated = updateStatement.executeUpdate();
                                                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");

                                                                // The so_id is trimmed before it is added, and the
                                                                // bulk update below also strips spaces before
                                                                // binding.
                                                                failedSoIdSet.add(soId.trim());
                                                                updateStatement.close();
                                                            }else{
                                                                // Otherwise the response data is JSON with res_code,
                                                                // res_msg and payload; res_msg is kept as
                                                                // serviceResponse for the summary. A missing key
                                                                // throws NullPointerException, handled by the
                                                                // per-order catch.
                                                                responseMap = objectMapper.readValue(responseBean.getResponseData(), Map.class);
                                                                TLogger.debug("Response Code : "+responseMap.get("res_code"));
                                                                TLogger.debug("Response Message : "+responseMap.get("res_msg"));

                                                                payLoadMap = (Map<String, Object>) responseMap.get("payload");
                                                                serviceResponse = responseMap.get("res_msg").toString();//for ack data in interface summary
                                                                updateStatement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
                                                                updateStatement.setString(2, responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : "212");//error_code
                                                                updateStatement.setString(3, responseMap.get("res_msg").toString() != null ? Utility.getMessage(responseMap.get("res_msg").toString()) : "Internal Server Error..");//error_message
                                                                updateStatement.setString(4, resultSet.getString(1));//so_id
                                                                updateStatement.setString(5, fileId.toString());//file_id
                                                                updateStatement.setString(6, PROCESSED_STATUS.toString());//status

                                                                // Only res_code 100 with an ord_master_id in the
                                                                // payload counts as accepted: the rows move to
                                                                // pending for response update and the id is kept for
                                                                // the summary. Any other code sets the rows to
                                                                // error, records that code as the service error and
                                                                // adds the so_id to the failed set.
                                                                if (responseMap.get("res_code").toString().equals("100") && payLoadMap.get("ord_master_id") != null) {// if response code is 100 store order master id and change the status to PENDING_FOR_RES_UPDATE_STATUS for further processing
                                                                    updateStatement.setString(1, PENDING_FOR_RES_UPDATE_STATUS.toString());//status
                                                                    orderMasterId = payLoadMap.get("ord_master_id").toString();//ord_master_id
                                                                } else {//else push so_id in failedSoIdSet set Error Status
                                                                    updateStatement.setString(1, ERROR_STATUS.toString());//status
                                                                    serviceErrCode = responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : SERVICE_ERROR_CODE.toString();//store service_errorCode
                                                                    failedSoIdSet.add(soId.trim());//add soId
                                                                }
                                                                int rowsUpdated = updateStatement.executeUpdate();
                                                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                                                updateStatement.close();
                                                            }
                                                            //updating interface summary
                                                            if (serviceResponse != null) {
                                                                // The raw response data is stored as ack data when
                                                                // present; otherwise the service message is used.
                                                                if(responseBean.getResponseData() != null){
                                                                    summary.setAckData(responseBean.getResponseData().getBytes(FILE_ENCODE_FORMAT));//Ack Data
                                                                }else{
                                                                    summary.setAckData(serviceResponse.getBytes(FILE_ENCODE_FORMAT));//Ack Data
                                                                }
                                                                // The ack time, the parsed order master id and the
                                                                // pending status are set together; the order master
                                                                // id must be numeric or Long.parseLong throws.
                                                                summary.setAckTime(new Date());
                                                                summary.setReferenceData4(orderMasterId != null ? Long.parseLong(orderMasterId) : null);//order_master_id
                                                                summary.setStatus(entityManager.find(Status.class, PENDING_FOR_RES_UPDATE_STATUS));
                                                            }
                                                            // A recorded service error replaces the pending
                                                            // status set above, so the summary ends in error
                                                            // whenever the order's rows were set to error.
                                                            if (serviceErrCode != null) {//for failed service responses
                                                                summary.setStatus(entityManager.find(Status.class, ERROR_STATUS));
                                                            }
                                                            integrationManagementLocal.updateInterfaceSummary(summary);

                                                            // These three are cleared so the next order's
                                                            // summary does not take this order's reply or error.
                                                            serviceResponse = null;//flushed for next iteration
                                                            serviceErrCode = null;//flushed for next iteration
                                                            orderMasterId = null;//flushed for next iteration
                                                        } else {//If SO_ID exist in failedSoIdSet, update status to ERROR and move to next record.
                                                            // one bind parameter per failed so_id
                                                            StringBuilder soIdPlaceholders = new StringBuilder();
                                                            // Builds one placeholder per failed so_id; the set
                                                            // holds at least the current so_id here. E.g. three
                                                            // so_ids give ?,?,?, and the statement binds status
                                                            // at 1, the so_ids at 2 to 4, and file_id at 5.
                                                            for (int index = 0; index < failedSoIdSet.size(); index++) {
                                                                soIdPlaceholders.append(index == 0 ? "?" : ",?");
                                                            }
                                                            // This update has no status filter, so every row of
                                                            // each failed so_id in this file is set to error,
                                                            // whatever status it had.
                                                            statement = connection.prepareStatement("update interface.sp_stock_dump set status = ? where so_id in (soidset) and file_id = ?"
                                                                    .replace("soidset", soIdPlaceholders.toString()));

                                                            statement.setString(1, ERROR_STATUS.toString());
                                                            int parameterIndex = 2;
                                                            for (String failedSoId : failedSoIdSet) {
                                                                // Spaces are removed from each so_id before binding.
                                                                statement.setString(parameterIndex++, failedSoId.replace(" ", ""));
                                                            }
                                                            statement.setString(parameterIndex, fileId.toString());
                                                            int updatedRows = statement.executeUpdate();
                                                            TLogger.debug(updatedRows + " Rows updated Sucessfully..");
                                                            statement.close();
                                                        }
                                                    }
                                                    convertedRequestData = null;//flushed for next iteration
                                                }
                                                // Per-order state is reset whether or not the order
                                                // was published, so the next so_id starts with empty
                                                // buffers, no previous program code and no collected
                                                // ids.
                                                orgBuffer = new StringBuffer();
                                                prodBuffer = new StringBuffer();
                                                transactionIdList.clear();
                                                previousProd = null;
                                                resultString = null;
                                            }
                                        }else {//if duplicateTransactionFlag set is active.
                                            // A duplicate so_id's processed rows get the duplicate
                                            // error code and a message that names the so_id;
                                            // nothing is built or sent for it.
                                            statement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
                                            statement.setString(1, ERROR_STATUS.toString());//status
                                            statement.setString(2,DUPLICATE_TRANSACTION_ERR_CODE.toString());//error_code
                                            statement.setString(3,DUPLICATE_TRANSACTION_ERR_MSG + "SO_ID = " + resultSet.getString(1));//error_message 
                                            statement.setString(4, resultSet.getString(1));//so_id
                                            statement.setString(5, fileId.toString());//file_id
                                            statement.setString(6, PROCESSED_STATUS.toString());//status
                                            statement.executeUpdate();
                                        }
                                    } catch (Exception exception) {
                                        // Any exception from this order, such as a SQL, JSON or
                                        // null pointer error, is caught here so the loop can go on
                                        // with the next so_id.
                                        exceptionFlag = true;
                                        exceptionMessage1 = exception.getMessage();
                                    }
                                    // The order's processed rows are set to error with the
                                    // internal server error code, and the exception message is
                                    // prefixed with INTERNAL_SERVER_ERR_MSG before formatting.
                                    if (exceptionFlag) {
                                        TLogger.debug("Exception Occured... Message :: "+exceptionMessage1);
                                        itemStatement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
                                        itemStatement.setString(1, ERROR_STATUS.toString());
                                        itemStatement.setString(2, INTERNAL_SERVER_ERR_CODE.toString());
                                        itemStatement.setString(3, exceptionMessage1 != null ? Utility.getMessage(INTERNAL_SERVER_ERR_MSG + exceptionMessage1) : "Internal Server Error..");
                                        itemStatement.setString(4, resultSet.getString(1));//so_id
                                        itemStatement.setString(5, fileId.toString());//file_id
                                        itemStatement.setString(6, PROCESSED_STATUS.toString());
                                        itemStatement.executeUpdate();

                                        //update interface summary to ERROR State if interface summary is not null.
                                        if (summary != null && summary.getTransactionId() != null) {
                                            TLogger.debug("Failed Trans ID :: "+summary.getTransactionId());
                                            // The latest summary is reloaded and moved to error
                                            // only while still in the in-queue status, so a
                                            // summary that has already moved on keeps its status.
                                            summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());
                                            if (summary.getStatus().getStatusId().equals(IN_QUEUE_STATUS)) {
                                                summary.setStatus(entityManager.find(Status.class, ERROR_STATUS));
                                                integrationManagementLocal.updateInterfaceSummary(summary);
                                            }

                                        }
                                        //flushing the values for next iteration
                                        serviceResponse = null;
                                        serviceErrCode = null;
                                        orderMasterId = null;
                                        previousProd = null;
                                        resultString = null;
                                        // summary is cleared only on this failure path; on the
                                        // normal path it keeps the last created summary until the
                                        // next one replaces it.
                                        summary = null;
                                        convertedRequestData = null;
                                        orgBuffer = new StringBuffer();
                                        prodBuffer = new StringBuffer();
                                        transactionIdList.clear();
                                    }
                                    // At this point itemStatement may hold either the item query
                                    // or the failure update, and it is closed after every order.
                                    if(itemStatement != null){
                                         itemStatement.close();
                                    }                                   
                                    exceptionFlag = false;
                                }
                                if (resultSet != null) {
                                    resultSet.close();
                                }

                                // After the loop, this file's rows now pending for response update
                                // or completed are counted; here the status values are inlined as
                                // quoted literals.
                                statement = connection.prepareStatement("select count(1) from interface.sp_stock_dump where file_id = ? and status in (statusIds)"
                                        .replace("statusIds", "'" + PENDING_FOR_RES_UPDATE_STATUS + "'" + "," + "'" + COMPLETED_STATUS + "'"));
                                statement.setString(1, fileId.toString());

                                resultSet = statement.executeQuery();
                                while (resultSet.next()) {
                                    // The count moves from errors to successes, e.g. success 40,
                                    // error 10 and a count of 6 give success 46 and error 4. The
                                    // count query returns a single row, so this runs once.
                                    interfaceFileSummary.setSuccessCount(interfaceFileSummary.getSuccessCount() + resultSet.getLong(1));
                                    interfaceFileSummary.setErrorCount(interfaceFileSummary.getErrorCount() - resultSet.getLong(1));
                                }
                                resultSet.close();
                                statement.close();

                                // The file summary is marked processed with the files-converted
                                // message and saved, then reloaded so the comparison below uses
                                // the stored counts.
                                interfaceFileSummary.setStatus((Status) entityManager.find(Status.class, FILE_PROCESSED));
                                interfaceFileSummary.setProcessedOn(new Date());
                                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(FILES_CONVERTED));
                                interfaceFileSummary = integrationManagementLocal.updateInterfaceFileSummary(interfaceFileSummary);

                                //get Interface File Summary and verify if totalCount = successCounts
                                interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(interfaceFileSummary.getFileId());

                                // Only when every row of the file counts as a success is the first
                                // detail of the rejected file type found and its record removed.
                                if (interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary.getSuccessCount().longValue()) {
                                    for (InterfaceFileSummaryDetails details : interfaceFileSummary.getFileSummaryDetails()) {//Get File details id  
                                            if (details.getFileType().equalsIgnoreCase(REJECTED_FILE_TYPE_CHAR)) {
                                                fileDetailsId = details.getFileDetailsId();
                                                break;
                                            }
                                        }
                                }                             

                                if (fileDetailsId != null) {//if file details id is not null---> Delete rejected file record.
                                    integrationManagementLocal.removeInterfaceFileSummaryDetails(fileDetailsId);
                                }

                                //To delete the interface_spstock records that are in PENDING_FOR_RES_UPDATE_STATUS state
                                statement = connection.prepareStatement("delete from interface.sp_stock_dump where file_id = ? and status = ?");
                                statement.setString(1, fileId.toString());
                                statement.setString(2, PENDING_FOR_RES_UPDATE_STATUS.toString());
                                // Rows accepted in this run are deleted from staging only after
                                // they have been counted; rows in error remain in the table.
                                int successRecordsDeleted = statement.executeUpdate();
                                TLogger.debug(successRecordsDeleted +" Rows Deleted..");
                                resultSet.close();
                                statement.close();

                                //Moving the Merged File from Directory To BackUp Directory [BkpDir]
                                if (localServerJsonObject.get("BkpDir") != null) {
                                    // Each file is moved only when its backup directory key is set
                                    // and the source exists. The source is deleted only if
                                    // Utility.backupFile reports success, so a failed copy leaves
                                    // it in place.
                                    srcFile = new File(fileName);
                                    if (srcFile.exists()) {
                                        destFile = new File((String) localServerJsonObject.get("BkpDir") + File.separator + srcFile.getName());
                                        if (Utility.backupFile(srcFile, destFile))
                                            srcFile.delete();
                                    }
                                }

                                //Moving the Control File from Control Folder Directory To Control Folder BackUp Directory [CtlBkpDir]
                                if (localServerJsonObject.get("CtlBkpDir") != null) {
                                    // The control file path is CtlDir joined directly to the first
                                    // detail's control file name, while the backup path inserts
                                    // File.separator.
                                    srcFile = new File(localServerJsonObject.get("CtlDir") + interfaceFileSummaryDetails.get(0).getControlFileName());
                                    if (srcFile.exists()) {
                                        destFile = new File((String) localServerJsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
                                        if (Utility.backupFile(srcFile, destFile))
                                            srcFile.delete();
                                    }
                                }
                            } catch (Exception exception) {
                                // Logged here and rethrown as is; the outer catches below then
                                // wrap or pass it on by type.
                                TLogger.error("Unhandled Exception : "+exception.getMessage());
                                throw exception;
                            }                  
                        } else {
                            // A missing file summary ends the run before any connection is opened
                            // or any staging row is touched.
                            TLogger.error("Interface Summary does not exist for the given fileId :: " + fileId, null);
                            throw new IntegrationManagement.reProcessFileOrdersException("Interface Summary does not exist for the given fileId :: " + fileId, null);
                        }
                    } else {
                        TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                        throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                    }
                } else {
                    TLogger.error("File ID should not be empty..");
                    throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
                }
            } else {
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }            
        }catch(NullPointerException nullPointerException){
            // Any NullPointerException not caught per order, e.g. from a missing publisher
            // interface or a null attribute, is wrapped in StockDumpMergerException with this
            // message.
            TLogger.error("Error in initialising entity manager", nullPointerException);
            throw new IntegrationManagement.StockDumpMergerException("Error in initialising entity manager", nullPointerException);
        } 
        catch (PersistenceException persistenceException) {
            TLogger.error("Persistence Exception "+persistenceException.getMessage(), persistenceException);
            throw new IntegrationManagement.StockDumpMergerException("Persistence Exception "+persistenceException.getMessage(), persistenceException);
        } catch(ApplicationException applicationException){
            // ApplicationException and its subclasses are logged and passed on unchanged.
            TLogger.error(applicationException.getMessage(), applicationException);
            throw applicationException;            
        }        
        catch (Exception exception) {
            // Anything else raised outside the per-order loop, such as a SQL, JSON parse or I/O
            // error, becomes StockDumpMergerException with the original exception as cause.
            TLogger.error("Unhandled Exception :: "+exception.getMessage(), exception);
            throw new IntegrationManagement.StockDumpMergerException("Unhandled Exception :: "+exception.getMessage(), exception);
        }finally{
            interfaces              = null;    
            publisherInterfaces     = null;               
            interfaceSummary        = null;       
            summary                 = null;       
            interfaceFileSummary    = null;      
            dataPublisher           = null;         
            responseBean            = null;       
            interfaceFileSummaryDetails = null;    
            localServerJsonObject   = null;        
            jsonParser              = null;           
            srcFile                 = null;         
            destFile                = null;         
            context                 = null;      
            exceptionMessage1       = null;
            // The connection is closed first, then any leftover statements and result sets. An
            // SQLException from a close is only printed, so it does not replace the method's
            // outcome, and the closes after it are skipped.
            try {
                if (connection != null) {
                    connection.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (itemStatement != null) {
                    itemStatement.close();
                }
                if (updateStatement != null) {
                    updateStatement.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (itemResultSet != null) {
                    itemResultSet.close();
                }
                if (duplicateResultSet != null) {
                    duplicateResultSet.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            objectMapper            = null;
            transactionIdList       = null;
            responseMap             = null;
            payLoadMap              = null;
            orgBuffer               = null;
            prodBuffer              = null;
            publisherInterface      = null;
            fileName                = null;
            resultString            = null;
            convertedRequestData    = null;
            previousProd            = null;
            soId                    = null;
            remoteWsUrl             = null;
            sourceUser              = null;
            destUser                = null;
            exceptionMessage        = null;
            errorCode               = null;
            serviceResponse         = null;
            serviceErrCode          = null;
            maxSerialCount          = null;
            serialInfoList          = null;
            orderType               = null;
            fileDetailsId               = null;
            // Logged on every exit, including when an exception is propagating.
            TLogger.debug("ReProcessPendingSPStockDump Ended.. Total time taken is : "+(System.currentTimeMillis()-startTime));
            startTime = null;
        }
    }    
}
