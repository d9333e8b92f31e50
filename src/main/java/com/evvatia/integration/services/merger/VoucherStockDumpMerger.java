/*
 * Loads one uploaded voucher stock-dump file into interface.stock_dump_voucher, sends its valid
 * rows as orders to a remote service, and records the outcome per row and per file. processRequest
 * first backs up the data and control files and runs an external sort script on a copy. It then
 * bulk-loads the copy through insertFileDataToDB and rejects duplicates and rows whose org nodes
 * or products fail lookup. Surviving rows are grouped by so_id; each group becomes one request,
 * one InterfaceSummary and one DataPublisher call, and the reply sets the status of its rows. One
 * JDBC connection is shared by every step and closed at the end.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.entities.integration.Module;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.interfaces.util.InterfaceDatabaseManager;
import com.evvatia.integration.services.util.FossUtility;
import com.evvatia.integration.services.util.MongoUtil;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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

import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stock Dump (Vouchers) - File Demerger & Sending to FOSS
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(value = CSVMerger.class)
public class VoucherStockDumpMerger implements CSVMerger {

    /**
     * Used to load the Module of the file's interface and the Status entities assigned to
     * summaries.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;

    /**
     * Supplies the file summary and its details, the interface attribute values, and creates,
     * reads and updates InterfaceSummary records.
     */
    @EJB
    IntegrationManagementLocal integrationManagement;

    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;

    @EJB
    LookupMappingLocal lookupMapping;

    /**
     * Runs the whole pipeline for one file; fileId is stored in file_id_n on every inserted row
     * and scopes every later query. A failure outside the per-so_id loop is logged and rethrown. A
     * failure inside the loop only rejects that so_id and the loop moves on.
     */
    public void processRequest(Long interfaceId, Long fileId) throws Exception {

        TLogger.debug("Sales Allocation (Vouchers - Stock Dump) initiated at " + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId);
        Long startTime = System.currentTimeMillis();

        // Common Declaration
        InterfaceSummary interfaceSummary = null;
        // Holds the persisted InterfaceSummary of the so_id being sent; the per-so_id catch block
        // re-reads it to move a still-queued summary to error.
        InterfaceSummary summary = null;
        String fileValidationConf = null;
        String validationConfDelimiter = null;
        String stockDumpFile = null;
        String stockDumpCtlFile = null;
        File fileCopy = null;
        File srcFile = null;
        File destFile = null;
        JSONParser jsonParser = null;
        JSONObject localServerjsonObject = null;
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsSet = null;
        InterfaceFileSummary interfaceFileSummary = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;
        MongoUtil mongoUtil = null;
        Connection connection = null;
        Context context = null;
        Process process = null;

        // Voucher stock Dump specific
        Map<String, BasicDBObject> orgMap = null;
        Set<String> orgIdSet = null;

        Set<String> prdCodeSet = null;
        Set<Long> prdCatSet = null;
        Map<String, BasicDBObject> prdCodeMap = null;
        Map<Long, BasicDBObject> prdCatMap = null;

        PreparedStatement queryStatement = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        PreparedStatement statement2 = null;
        PreparedStatement updateStatement = null;
        Module module = null;
        Interfaces interfaces = null;
        ResultSet rs = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        String convertedRequestData = null;
        ObjectMapper objectMapper = null;
        List<Long> transactionIdList = null;
        Map<String, Object> responseMap = null;
        Map<String, Object> payLoadMap = null;
        String remoteWsUrl = null;
        // so_id mapped to program_code, and each program_code to its set of product_expired_date
        // values, built from the accepted rows; one entry becomes one order request.
        Map<String, Map<String, Set<String>>> soIdMap = null;
        Map<String, Set<String>> prdCodeExpDateMap = null;
        Set<String> expDateSet = null;
        String serviceResponse = null;
        String serviceErrCode = null;
        String orderMasterId = null;
        // so_ids whose rows must be rejected. It is passed to fossUtility.updateStockDump after
        // each phase and replaced with an empty set before the next phase.
        Set<String> rejectedSoIdSet = null;

        List<DBObject> serialInfoList = null;
        BasicDBObject ordTypeObj = null;

        Set<String> validSet = null;
        Set<String> inValidSet = null;
        Set<String> serialKeySet = null;
        ResultSet filterResultSet = null;

        // Filled from the per-status row counts at the end; successCount adds
        // PENDING_FOR_RES_UPDATE_STATUS and COMPLETED_STATUS rows, errorCount adds ERROR_STATUS
        // rows.
        Long successCount = 0L;
        Long errorCount = 0L;
        String headers = null;
        Boolean additionalFieldsFile = false;

        try {
            mongoUtil = new MongoUtil();
            rejectedSoIdSet = new HashSet<String>();
            // This single connection is used by every query, by insertFileDataToDB and by the
            // fossUtility calls, and is closed only in the finally block.
            connection = InterfaceDatabaseManager.getConnection();
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
            interfaceFileSummaryDetailsSet = integrationManagement.getInterfaceFileSummaryDetails(fileId);

            // For getting validation csv and line delimiter
            validationConfDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
            
            // Boolean.valueOf yields true only for the text "true" in any case, so a missing or
            // other value selects the primary validation config and header instead of the
            // second-file pair.
            additionalFieldsFile = Boolean.valueOf(integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.ADDITIONAL_FIELDS_FILE));
            if (additionalFieldsFile) {
                fileValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SECOND_FILE_VALIDATION_CONF_ATTR);
                headers = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SECOND_FILE_HEADER_VALIDATION_ATTR);
            } else {
                fileValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
                headers = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FILE_HEADER_ATTR);
            }
            
            context = new InitialContext();
            // Picks the sending interface from the same module. If several interfaces have
            // SEND_TRANS_TYPE, the last one wins. If none does, interfaces stays null and reading
            // its REMOTE_WS_URL_ATTR throws, which aborts the file.
            module = entityManager.find(Module.class, interfaceFileSummary.getInterfaces().getModule().getModuleId());
            for (Interfaces interfacesSet : module.getInterfaces()) {
                if (IntegrationConstants.SEND_TRANS_TYPE.equals(interfacesSet.getTransactionType())) {
                    interfaces = interfacesSet;
                }
            }

            remoteWsUrl = integrationManagement.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.REMOTE_WS_URL_ATTR);

            jsonParser = new JSONParser();
            // The local server details are JSON with keys Dir, BkpDir, CtlDir and CtlBkpDir. Only
            // the first file-details entry is used for the data and control file names.
            localServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
            // Dir is joined directly to the file name, so the stored value must already end with a
            // path separator.
            stockDumpFile = localServerjsonObject.get("Dir") + interfaceFileSummaryDetailsSet.get(0).getFileName();

            // Moving Actual file to backup directory
            TLogger.debug("Moving Actual File to Backup Directory...");
            // The source file is deleted only when Utility.backupFile reports success; otherwise
            // the original stays in Dir and processing continues from the backup path.
            if (localServerjsonObject.get("BkpDir") != null) {
                srcFile = new File(stockDumpFile);
                destFile = new File((String) localServerjsonObject.get("BkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            // Moving Control file to backup directory
            TLogger.debug("Moving Ctl file to backup dir...");
            if (localServerjsonObject.get("CtlBkpDir") != null) {
                // The control file path is built and moved only when CtlBkpDir is configured;
                // nothing else in the method reads the control file.
                stockDumpCtlFile = localServerjsonObject.get("CtlDir") + interfaceFileSummaryDetailsSet.get(0).getControlFileName();
                srcFile = new File(stockDumpCtlFile);
                destFile = new File((String) localServerjsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            // Creating copy of backup file into Backup location for Sending stock dump file
            stockDumpFile = localServerjsonObject.get("BkpDir") + interfaceFileSummaryDetailsSet.get(0).getFileName();
            // All later work uses a ".cp" copy of the backed-up file, so sorting and loading never
            // alter the backup. The copy is deleted at the end only when the whole run succeeds.
            fileCopy = new File(stockDumpFile + ".cp");
            FileUtils.copyFile(new File(stockDumpFile), fileCopy);

            TLogger.debug("Sort file script is initiated for file :: " + fileCopy.getPath());
            // The script receives the copy's path as both its input and its output. waitFor blocks
            // until the script exits; its exit code is only logged, so a failed sort does not stop
            // the load.
            process = Runtime.getRuntime().exec(IntegrationConstants.SORT_STOCK_DUMP_VOUCHER_SCRIPT + " " + fileCopy.getPath() + " " + fileCopy.getPath());
            TLogger.debug("Process : waitFor() :: " + process.waitFor());

            // Bulk insert the temp file data into temp table stock dump voucher table
            TLogger.debug("Stock Dump file insertion started. . . ");

            Long fileInsertStartTime = System.currentTimeMillis();
            // insertFileDataToDB writes every non-blank, non-header line and adds to
            // rejectedSoIdSet the so_ids of lines that failed validation or repeated the previous
            // accepted key.
            insertFileDataToDB(connection, fileCopy, fileValidationConf, validationConfDelimiter, String.valueOf(fileId), rejectedSoIdSet, headers);
            TLogger.debug("Stock Dump file insertion completed in :" + (System.currentTimeMillis() - fileInsertStartTime));
            fossUtility.updateStockDump(rejectedSoIdSet, fileId, connection);

            // Filter the duplicate records based on Key: serial_number, so_id and reject the duplicate records
            statement = connection.prepareStatement("select serial_number, so_id from interface.stock_dump_voucher where serial_number "
                    + "in (select serial_number from interface.stock_dump_voucher where file_id_n = ? and source_dealer_id = ? group by serial_number having count(serial_number) > 1) "
                    + "and file_id_n = ? and source_dealer_id = ? order by serial_number, so_id desc");
            // Selects the rows of this file whose source_dealer_id is DWH_USER_CODE and whose
            // serial_number occurs more than once among them. These are ordered by serial_number
            // and then so_id descending, so the first row of each serial has the highest so_id.
            statement.setLong(1, fileId);
            statement.setString(2, IntegrationConstants.DWH_USER_CODE);
            statement.setLong(3, fileId);
            statement.setString(4, IntegrationConstants.DWH_USER_CODE);
            filterResultSet = statement.executeQuery();

            validSet = new HashSet<String>();
            inValidSet = new HashSet<String>();
            serialKeySet = new HashSet<String>();

            // The first row seen for a serial keeps its so_id; every later row of the same serial
            // puts its so_id in inValidSet. Example: serial S with so_ids 30, 20 and 10 keeps 30
            // and rejects 20 and 10.
            while (filterResultSet.next()) {
                if (serialKeySet.contains(filterResultSet.getString(1))) {
                    inValidSet.add(filterResultSet.getString(2));
                } else {
                    validSet.add(filterResultSet.getString(2));
                    serialKeySet.add(filterResultSet.getString(1));
                }
            }
            statement.close();

            if (!inValidSet.isEmpty()) {
                TLogger.debug("Entry in invalid update");
                TLogger.debug("invalid set.." + inValidSet);
                // One bind parameter per rejected so_id
                StringBuilder soIdPlaceholders = new StringBuilder();
                for (int i = 0; i < inValidSet.size(); i++) {
                    soIdPlaceholders.append(i == 0 ? "?" : ", ?");
                }
                // The update matches on so_id and file only, so every row of a rejected so_id in
                // this file is marked, including rows for other serials or dealers.
                statement = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id in ("
                        + soIdPlaceholders + ")"
                        + " and file_id_n = ?");
                statement.setLong(1, IntegrationConstants.ERROR_STATUS);
                statement.setString(2, IntegrationConstants.DUPLICATE_RECORD_ERR_CODE.toString());
                statement.setString(3, IntegrationConstants.DUPLICATE_RECORD_ERR_MSG);
                int parameterIndex = 4;
                for (String invalidSoId : inValidSet) {
                    statement.setString(parameterIndex++, invalidSoId);
                }
                statement.setLong(parameterIndex, fileId);
                int updatedRows = statement.executeUpdate();

                TLogger.debug(updatedRows + " Rows updated Sucessfully..");
                statement.close();
            }
            // Starts an empty rejection set for the entity-validation phase, since the insertion
            // rejects were already handed to updateStockDump.
            rejectedSoIdSet = new HashSet<String>();

            //Preparing Entity Id Sets
            prdCodeSet = new HashSet<String>();
            orgIdSet = new HashSet<String>();
            // Reads only rows still in PROCESSED_STATUS. Dealer and source dealer ids go into one
            // set because both are resolved by the same org-node lookup.
            queryStatement = connection.prepareStatement("select distinct dealer_id, source_dealer_id, program_code, so_id "
                    + "from interface.stock_dump_voucher where file_id_n = ?  and status = ?");
            queryStatement.setLong(1, fileId);
            queryStatement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
            rs = queryStatement.executeQuery();

            while (rs.next()) {
                orgIdSet.add(rs.getString("source_dealer_id"));
                orgIdSet.add(rs.getString("dealer_id"));
                prdCodeSet.add(rs.getString("program_code"));
            }

            queryStatement.close();
            rs.close();

            // The lookups are chained: org nodes by reference code, products by SKU code, then
            // product categories by the prd_ctgr ids taken from the fetched products.
            orgMap = mongoUtil.getOrgNodeAccDetailsByRefCode(orgIdSet);

            prdCodeMap = mongoUtil.getProductBySkuCode(prdCodeSet);
            prdCatSet = fossUtility.getIdSet(prdCodeMap, "prd_ctgr");
            prdCatMap = mongoUtil.getProductCatDataByID(prdCatSet);

            // Entity Id Validations and updating corresponding error code and message and reject validation error records
            fossUtility.validateOrgNodeProductDataForVoucherStockDump(connection, fileId, orgMap, prdCodeMap, prdCatMap, rejectedSoIdSet);
            // validateOrgNodeProductDataForVoucherStockDump has just added so_ids that failed the
            // org-node, product or category checks; they are handed on with the file id.
            fossUtility.updateStockDump(rejectedSoIdSet, fileId, connection);

            objectMapper = new ObjectMapper();
            expDateSet = new HashSet<String>();
            prdCodeExpDateMap = new HashMap<String, Set<String>>();
            soIdMap = new HashMap<String, Map<String, Set<String>>>();

            // Collects the distinct so_id, program_code and expiry-date combinations of rows whose
            // status is still 1301, the status insertFileDataToDB gives to accepted lines.
            statement = connection.prepareStatement("select so_id, program_code, product_expired_date from interface.stock_dump_voucher where "
                    + "file_id_n = ? and status = ? group by so_id, program_code, product_expired_date");
            statement.setLong(1, Long.valueOf(fileId));
            statement.setLong(2, Long.parseLong("1301"));

            resultSet = statement.executeQuery();
            // Builds soIdMap. A fresh date set and map are allocated after every insert, so no two
            // program codes or so_ids share a collection. Example: rows (A,P1,d1), (A,P1,d2) and
            // (A,P2,d1) give {A={P1=[d1,d2], P2=[d1]}}.
            while (resultSet.next()) {
                if (soIdMap.containsKey(resultSet.getString("so_id"))) {
                    if (soIdMap.get(resultSet.getString("so_id")).containsKey(resultSet.getString("program_code"))) {
                        soIdMap.get(resultSet.getString("so_id")).get(resultSet.getString("program_code")).add(resultSet.getString("product_expired_date"));
                    } else {
                        expDateSet.add(resultSet.getString("product_expired_date"));
                        prdCodeExpDateMap.put(resultSet.getString("program_code"), expDateSet);
                        soIdMap.get(resultSet.getString("so_id")).putAll(prdCodeExpDateMap);
                        expDateSet = new HashSet<String>();
                        prdCodeExpDateMap = new HashMap<String, Set<String>>();
                    }
                } else {
                    expDateSet.add(resultSet.getString("product_expired_date"));
                    prdCodeExpDateMap.put(resultSet.getString("program_code"), expDateSet);
                    soIdMap.put(resultSet.getString("so_id"), prdCodeExpDateMap);
                    expDateSet = new HashSet<String>();
                    prdCodeExpDateMap = new HashMap<String, Set<String>>();
                }
            }
            resultSet.close();
            statement.close();
            // Clears the builders and starts a new rejection set for so_ids that fail while their
            // order is prepared or sent.
            expDateSet = new HashSet<String>();
            prdCodeExpDateMap = new HashMap<String, Set<String>>();
            rejectedSoIdSet = new HashSet<String>();

            // Each so_id is handled in its own try block, so an exception for one order rejects
            // only that so_id.
            for (Map.Entry<String, Map<String, Set<String>>> entry : soIdMap.entrySet()) {
                try {
                    // When a transaction for this so_id already exists for the sending interface,
                    // the else branch marks its rows with the duplicate-transaction error instead
                    // of sending.
                    if (!fossUtility.checkDuplicateTransaction(connection, interfaces, entry.getKey())) {
                        transactionIdList = new ArrayList<Long>();
                        serialInfoList = new ArrayList<DBObject>();
                        ordTypeObj = new BasicDBObject();

                        prdCodeExpDateMap = entry.getValue();
                        // Besides returning the request, this call fills serialInfoList,
                        // transactionIdList and ordTypeObj, which are read below to store serials,
                        // build the summary and set its order type.
                        responseBean = fossUtility.prepareOrderRequestForVoucherStockDump(entry.getKey(), fileId, interfaceId, connection, prdCodeExpDateMap,
                                prdCodeMap, prdCatMap, orgMap, serialInfoList, transactionIdList, interfaces, ordTypeObj);
                        // A non-null error code rejects the so_id. convertedRequestData then stays
                        // null, because it is reset at the end of each iteration and in the catch,
                        // so nothing is sent for this so_id.
                        if (responseBean.getErrorCode() != null) {
                            if (("Error").equalsIgnoreCase(responseBean.getErrorMessage())) {
                                TLogger.debug("Validate Serial Failed..");
                            }
                            TLogger.debug("Error message:: " + responseBean.getErrorMessage());
                            TLogger.debug("Rejection Case : SO_ID :: " + entry.getKey());
                            rejectedSoIdSet.add(entry.getKey());
                        } else {
                            convertedRequestData = responseBean.getResponseData();
                        }
                        if (convertedRequestData != null) {

                            interfaceSummary = new InterfaceSummary();
                            interfaceSummary.setInterfaces(interfaces);
                            // Stores the transaction ids as a comma list without brackets; [5, 7]
                            // becomes "5, 7".
                            interfaceSummary.setOriginalRequestData(String.valueOf(transactionIdList.toString().replace("[", "").replace("]", "")).
                                    getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            interfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            interfaceSummary.setRequestTime(new Date());
                            // The summary starts IN_QUEUE_STATUS, with referenceData1 set to the
                            // so_id, referenceData3 to the file id and referenceData5 to the order
                            // type when one was returned.
                            interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
                            interfaceSummary.setRetryCount(0L);
                            interfaceSummary.setReferenceData1(entry.getKey());
                            interfaceSummary.setReferenceData3(fileId);
                            if (ordTypeObj.containsField("ord_type")) {
                                interfaceSummary.setReferenceData5(ordTypeObj.getString("ord_type"));
                            }
                            summary = integrationManagement.createInterfaceSummary(interfaceSummary);
                            // Re-reads the created summary by its transaction id, so the later ack
                            // and status changes are applied to the stored record.
                            summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());

                            // Invoking the publisher web service
                            TLogger.debug("Invoking webservice..");
                            // The publisher bean is found by the JNDI name stored on the sending
                            // interface.
                            dataPublisher = (DataPublisher) context.lookup(interfaces.getPublisher());

                            // Inserting order serial numbers
                            TLogger.debug("Inserting into interface_prd_sl data..");
                            // Serial numbers for this so_id are written to Mongo before the remote
                            // call, so they are stored even when the call later fails.
                            mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, entry.getKey());

                            responseBean = dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, interfaces.getInterfaceId());

                            // An "Error" status moves this so_id's rows that are still in
                            // PROCESSED_STATUS to ERROR_STATUS. It uses the returned code and
                            // message, or "212" and a generic message when they are missing.
                            // Setting serviceErrCode makes the summary end in error too.
                            if (("Error").equalsIgnoreCase(responseBean.getStatus())) {
                                TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
                                TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
                                serviceErrCode = (responseBean.getErrorCode() != null) ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                serviceResponse = responseBean.getErrorMessage();

                                statement2 = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id_n = ? and status = ?");
                                statement2.setLong(1, Long.valueOf(IntegrationConstants.ERROR_STATUS));
                                statement2.setString(2, (responseBean.getErrorCode() != null) ? responseBean.getErrorCode().toString() : "212");
                                statement2.setString(3, (responseBean.getErrorMessage() != null) ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error...");
                                statement2.setString(4, entry.getKey());
                                statement2.setLong(5, fileId);
                                statement2.setLong(6, Long.valueOf(IntegrationConstants.PROCESSED_STATUS));
                                int rowsUpdated = statement2.executeUpdate();
                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                statement2.close();

                            } else {
                                // A non-error reply is parsed as JSON with res_code, res_msg and
                                // payload. If res_code or res_msg is absent, toString throws, and
                                // the catch below rejects the so_id.
                                responseMap = objectMapper.readValue(responseBean.getResponseData(), Map.class);
                                TLogger.debug("Response Code : " + responseMap.get("res_code"));
                                TLogger.debug("Response Message : " + responseMap.get("res_msg"));

                                payLoadMap = (Map<String, Object>) responseMap.get("payload");

                                serviceResponse = responseMap.get("res_msg").toString();
                                statement2 = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id_n = ? and status = ?");
                                statement2.setString(2, (responseMap.get("res_code").toString() != null) ? responseMap.get("res_code").toString() : "212");
                                statement2.setString(3, (responseMap.get("res_msg").toString() != null) ? Utility.getMessage(responseMap.get("res_msg").toString()) : "Internal Server Error...");
                                statement2.setString(4, entry.getKey());
                                statement2.setLong(5, fileId);
                                statement2.setLong(6, Long.valueOf(IntegrationConstants.PROCESSED_STATUS));

                                // Only res_code "100" with an ord_master_id in the payload moves
                                // the rows to PENDING_FOR_RES_UPDATE_STATUS and keeps the order
                                // master id. Any other reply sets ERROR_STATUS and records
                                // serviceErrCode.
                                if (responseMap.get("res_code").toString().equals("100") && payLoadMap.get("ord_master_id") != null) {
                                    statement2.setLong(1, Long.valueOf(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS));
                                    orderMasterId = payLoadMap.get("ord_master_id").toString();

                                } else {
                                    statement2.setLong(1, Long.valueOf(IntegrationConstants.ERROR_STATUS));
                                    serviceErrCode = (responseMap.get("res_code").toString() != null) ? responseMap.get("res_code").toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                }
                                int rowsUpdated = statement2.executeUpdate();
                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                statement2.close();
                            }

                            // When a reply message exists, the summary stores the raw response, or
                            // the message if there is none, then its ack time and order master id,
                            // and moves to PENDING_FOR_RES_UPDATE_STATUS. The check below must
                            // come after this so an error can override that status.
                            if (serviceResponse != null) {
                                if (responseBean.getResponseData() != null) {
                                    summary.setAckData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                } else {
                                    summary.setAckData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                }
                                summary.setAckTime(new Date());
                                summary.setReferenceData4((orderMasterId != null) ? Long.valueOf(Long.parseLong(orderMasterId)) : null);
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS));
                            }

                            if (serviceErrCode != null) {
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                            }
                            integrationManagement.updateInterfaceSummary(summary);
                            // These three outcome variables are cleared so the next so_id does not
                            // inherit this order's reply, error code or master id.
                            serviceResponse = null;
                            serviceErrCode = null;
                            orderMasterId = null;
                        }
                    } else {
                        // Rows of an already-sent so_id are marked with the duplicate-transaction
                        // code. The message is the constant text followed by "SO_ID" and the id.
                        statement = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? "
                                + "where so_id = ? and file_id_n = ? and status = ?");
                        statement.setLong(1, IntegrationConstants.ERROR_STATUS);
                        statement.setString(2, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE.toString());
                        statement.setString(3, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_MSG + "SO_ID" + entry.getKey());
                        statement.setString(4, entry.getKey());
                        statement.setLong(5, fileId);
                        statement.setLong(6, IntegrationConstants.PROCESSED_STATUS);
                        statement.executeUpdate();
                    }
                    convertedRequestData = null;
                } catch (Exception exception) {
                    // The so_id is rejected. If a summary exists and is still IN_QUEUE_STATUS
                    // after re-reading it, it is moved to ERROR_STATUS so it does not remain
                    // queued.
                    TLogger.error("Error message:: " + exception.getMessage(), exception);
                    TLogger.debug("Rejection Case : SO_ID :: " + entry.getKey());
                    rejectedSoIdSet.add(entry.getKey());

                    if (summary != null) {
                        if (summary.getTransactionId() != null) {
                            TLogger.debug("Failed Trans ID :: " + summary.getTransactionId());
                            summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());
                            if (summary.getStatus().getStatusId().equals(IntegrationConstants.IN_QUEUE_STATUS)) {
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                                integrationManagement.updateInterfaceSummary(summary);
                            }
                        }
                    }
                    serviceResponse = null;
                    serviceErrCode = null;
                    orderMasterId = null;
                    convertedRequestData = null;
                }
            }
            // Applies the rejections gathered while preparing and sending orders.
            fossUtility.updateStockDump(rejectedSoIdSet, fileId, connection);

            // Counts this file's rows per status and adds a 'total' row through the union. status
            // is cast to text so each row can be compared with the constants' string form.
            // Example: 40 pending, 2 completed and 5 error rows give success 42, error 5 and total
            // 47.
            statement = connection.prepareStatement("select status::character varying, count(*) from interface.stock_dump_voucher where file_id_n = ? group by status union select 'total', count(*) from interface.stock_dump_voucher where file_id_n = ?");
            statement.setLong(1, Long.valueOf(fileId));
            statement.setLong(2, Long.valueOf(fileId));

            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                TLogger.debug(resultSet.getString(1) + " : " + resultSet.getLong(2));
                // Rows in any other status are counted only in the total.
                if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString())
                        || resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString())) {
                    successCount = successCount + resultSet.getLong(2);
                }
                if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString())) {
                    errorCount = errorCount + resultSet.getLong(2);
                }
                if (resultSet.getString(1).equalsIgnoreCase("total")) {
                    interfaceFileSummary.setTotalCount(resultSet.getLong(2));
                }

            }
            resultSet.close();
            statement.close();

            // Update Interface Summary for success and error count and Processed 
            interfaceFileSummary.setSuccessCount(successCount);
            interfaceFileSummary.setErrorCount(errorCount);
            // The file summary is marked FILE_PROCESSED, with the counts and the FILES_CONVERTED
            // message.
            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
            interfaceFileSummary.setProcessedOn(new Date());
            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
            integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);

            // Deletes the rows the remote service accepted, so error rows stay in the table for
            // this file. This must follow the count query, or accepted rows would be missing from
            // successCount and the total.
            statement = connection.prepareStatement("delete from interface.stock_dump_voucher where file_id_n = ? and status = ?");
            statement.setLong(1, fileId);
            statement.setLong(2, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS);
            int successRecordsDeleted = statement.executeUpdate();

            TLogger.debug(successRecordsDeleted + " Rows Deleted..");

            resultSet.close();
            statement.close();

            // Runs only when nothing above threw, so after a failure the ".cp" copy remains in the
            // backup directory.
            if (fileCopy.exists()) {
                fileCopy.delete();
            }
        
        }  catch (Exception e) {
            TLogger.error("Unhandled Exception -->", e);
            throw e;
        } finally {
            // Runs on success and failure alike. It closes the shared connection, then clears the
            // locals and closes the statements and result sets that are still open.
            if (connection != null) {
                connection.close();
            }

            interfaceSummary = null;
            summary = null;
            fileValidationConf = null;
            validationConfDelimiter = null;
            stockDumpFile = null;
            stockDumpCtlFile = null;
            fileCopy = null;
            srcFile = null;
            destFile = null;
            jsonParser = null;
            localServerjsonObject = null;
            interfaceFileSummaryDetailsSet = null;
            interfaceFileSummary = null;
            dataPublisher = null;
            responseBean = null;
            mongoUtil = null;
            context = null;
            process = null;

            prdCodeSet = null;
            prdCatSet = null;
            prdCodeMap = null;
            prdCatMap = null;

            if (queryStatement != null) {
                queryStatement = null;
            }
            if (statement != null) {
                statement.close();
            }
            if (statement1 != null) {
                statement1.close();
            }
            if (statement2 != null) {
                statement2 = null;
            }
            if (updateStatement != null) {
                updateStatement.close();
            }
            module = null;
            interfaces = null;
            if (rs != null) {
                rs.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
            if (resultSet1 != null) {
                resultSet1.close();
            }
            convertedRequestData = null;
            objectMapper = null;
            transactionIdList = null;
            responseMap = null;
            payLoadMap = null;
            remoteWsUrl = null;
            soIdMap = null;
            prdCodeExpDateMap = null;
            expDateSet = null;
            serviceResponse = null;
            serviceErrCode = null;
            serialInfoList = null;
            ordTypeObj = null;

            validSet = null;
            inValidSet = null;
            serialKeySet = null;
            filterResultSet = null;
            successCount = null;
            errorCount = null;
            headers = null;

            TLogger.debug("Sales Allocation (Vouchers - Stock Dump) completed at " + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId + " and took " + (System.currentTimeMillis() - startTime) + " milli seconds");
        }
    }

    /**
     * Reads the sorted copy line by line and inserts each data line into stock_dump_voucher with
     * fileId, using batches of 1000. Lines that pass Utility.basicValidation get status 1301
     * unless they repeat the previous accepted key. Failing lines are still stored with status
     * 1302 and the validator's code and message. The so_ids of rejected lines are added to
     * rejectedSoIdSet. Any exception is logged and rethrown, which aborts processRequest.
     */
    public void insertFileDataToDB(Connection connection, File fileCopy, String fileValidationConf, String validationConfDelimiter, String fileId, Set<String> rejectedSoIdSet, String headers) throws Exception {
        BufferedReader bufferedReader = null;
        PreparedStatement preparedStatement = null;
        // Pending inserts are sent to the database every 1000 lines; smaller remainders are sent
        // after the loop.
        int batch = 1000;
        String line = null;
        JSONObject validationJson = null;
        List<String> record = null;
        String validateKey = null;
        String key = null;
        
        // String.split treats validationConfDelimiter as a regular expression, so regex
        // metacharacters in it must be escaped in the stored attribute.
        List<String> confList = Arrays.asList(fileValidationConf.split(validationConfDelimiter));

        try {
            // The reader uses the platform default charset, because no charset is passed to
            // InputStreamReader.
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileCopy.getPath()))));
            preparedStatement = connection.prepareStatement("INSERT INTO interface.stock_dump_voucher( serial_number, do_id, "
                    + "so_id, dealer_id, artwork_code, branch_code, brand, product_expired_date, nominal_value, stock_transfer_date, "
                    + "program_code, program_name, source_dealer_id," + "file_id_n, status, error_code, error_message) VALUES (?, ?, ?, ?, ?,"
                    + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            int count = 0;
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    // A line equal to the header, ignoring case and surrounding spaces, is
                    // skipped, so a header row is never stored.
                    if (!line.trim().equalsIgnoreCase(headers.trim())) {
                        // String.split drops trailing empty fields, so a space is appended to keep
                        // the last field. Example: "a|b|" splits into [a, b], while "a|b| " splits
                        // into [a, b, " "].
                        if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) {
                            line = line + " ";
                        }
                        record = Arrays.asList(line.split("\\|"));
                        validationJson = Utility.basicValidation(confList, record, line);
                        if (((String) validationJson.get("STATUS")).equalsIgnoreCase("SUCCESS")) {
                            
                            preparedStatement.setString(1, record.get(0));
                            preparedStatement.setString(2, record.get(1));
                            // The so_id is the third '/'-separated part of the second column;
                            // "X/Y/Z" gives "Z". A value with fewer than three parts throws here,
                            // which aborts the whole load.
                            preparedStatement.setString(3, record.get(1).split("/")[2]);
                            preparedStatement.setString(4, record.get(2));
    
                            preparedStatement.setString(5, record.get(3));
                            preparedStatement.setString(6, record.get(4));
                            preparedStatement.setString(7, record.get(5));
                            
                            preparedStatement.setString(8, record.get(6));
    
                            preparedStatement.setString(9, record.get(7));
                            preparedStatement.setString(10, record.get(8));
                            preparedStatement.setString(11, record.get(9));
    
                            preparedStatement.setString(12, record.get(10));
    
                            preparedStatement.setString(13, record.get(11));
                            // Integer.valueOf parses the file id, so an id outside the int range
                            // throws NumberFormatException.
                            preparedStatement.setLong(14, Integer.valueOf(fileId));
                            // The duplicate key joins serial, dealer, program code and source
                            // dealer with "~". Only the previous accepted row's key is compared,
                            // so a repeat is caught only when it directly follows its first
                            // occurrence.
                            key = record.get(0) + "~" + record.get(2)+ "~" + record.get(9) + "~" + record.get(11);
                            // Rows from DWH_USER_CODE are never marked here; processRequest
                            // handles their duplicates by serial number after the load.
                            if (!record.get(11).equalsIgnoreCase(IntegrationConstants.DWH_USER_CODE) && (validateKey != null) && validateKey.equalsIgnoreCase(key)) {
                                preparedStatement.setLong(15, Integer.valueOf("1302"));
                                preparedStatement.setString(16, IntegrationConstants.DUPLICATE_RECORD_ERR_CODE.toString());
                                preparedStatement.setString(17, IntegrationConstants.DUPLICATE_RECORD_ERR_MSG + "SERIAL_NUMBER~DEALER_ID~PROGRAM_CODE~SOURCE DEALER ID = " + key);
                                rejectedSoIdSet.add(record.get(1).split("/")[2]);
                            } else {
                                // Only accepted rows update validateKey, so a repeated row does
                                // not become the comparison key for the next line.
                                validateKey = key;
                                preparedStatement.setLong(15, Integer.valueOf("1301"));
                                // SQL type 0 is java.sql.Types.NULL, giving accepted rows a null
                                // error code and message.
                                preparedStatement.setNull(16, 0);
                                preparedStatement.setNull(17, 0);
                            }
                            
                        } else {
                            // Missing columns of a failing line are stored as empty strings. Only
                            // a second column that splits into exactly three parts with a
                            // non-blank third part yields a so_id, which is also rejected.
                            // Otherwise the raw second column is stored as the so_id and nothing
                            // is added to the rejection set.
                            int size = record.size();
                            preparedStatement.setString(1, (size > 0) ? record.get(0) : "");
                            preparedStatement.setString(2, (size > 1) ? record.get(1) : "");
                            if (size > 1 && record.get(1).split("/").length == 3 && !record.get(1).split("/")[2].trim().isEmpty()) {
                                preparedStatement.setString(3, record.get(1).split("/")[2]);
                                rejectedSoIdSet.add(record.get(1).split("/")[2]);
                            } else {
                                preparedStatement.setString(3, (size > 1) ? record.get(1) : "");
                            }
    
                            preparedStatement.setString(4, (size > 2) ? record.get(2) : "");
    
                            preparedStatement.setString(5, (size > 3) ? record.get(3) : "");
                            preparedStatement.setString(6, (size > 4) ? record.get(4) : "");
                            preparedStatement.setString(7, (size > 5) ? record.get(5) : "");
    
                            preparedStatement.setString(8, (size > 6) ? record.get(6) : "");
    
                            preparedStatement.setString(9, (size > 7) ? record.get(7) : "");
                            preparedStatement.setString(10, (size > 8) ? record.get(8) : "");
                            preparedStatement.setString(11, (size > 9) ? record.get(9) : "");
    
                            preparedStatement.setString(12, (size > 10) ? record.get(10) : "");
    
                            preparedStatement.setString(13, (size > 11) ? record.get(11) : "");
                            preparedStatement.setLong(14, Integer.valueOf(fileId));
                            preparedStatement.setLong(15, Integer.valueOf("1302"));
                            preparedStatement.setString(16, validationJson.get("errorCode").toString());
                            preparedStatement.setString(17, (String) validationJson.get("errorMessage"));
                        }
                        // count is the number of rows in the current batch; it is reset after each
                        // flush, so the final check sends only the unsent remainder.
                        count++;
                        preparedStatement.addBatch();
                        if (count % batch == 0) {
                            preparedStatement.executeBatch();
                            preparedStatement.clearBatch();
                            count = 0;
                        }
    
                    } 
                }
            }
            if (count > 0) {
                preparedStatement.executeBatch();
            }
        } catch (SQLException sqlException) {
            TLogger.error("Sql Error Occured in Stock Dump File Insertion : ", sqlException);
            // For batch failures the root database error is usually in the chained next exception,
            // so it is logged as well.
            TLogger.error("Sql Error Occured in Stock Dump File Insertion : ", sqlException.getNextException());
            sqlException.printStackTrace();

            throw sqlException;
        } catch (Exception exception) {
            TLogger.error("Error Occured in Stock Dump File Insertion : ", exception);
            exception.printStackTrace();
            throw exception;
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            preparedStatement.close();
            validateKey = null;
            key = null;
        }
    }
    /**
     * One FossUtility per bean instance, used for entity validation, order preparation,
     * duplicate-transaction checks and the updateStockDump rejections.
     */
    private FossUtility fossUtility = new FossUtility();
}
