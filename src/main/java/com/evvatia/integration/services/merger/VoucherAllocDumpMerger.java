/*
 * Loads a pipe-delimited voucher allocation file into interface.alloc_dump_voucher, then turns
 * each so_id~alloc_no group of its rows into an order request sent through a publisher bean found
 * by JNDI. processRequest drives the run: it backs up the data and control files, copies and sorts
 * the backup, and calls insertFileDataToDB, which stores each line as processed or
 * validation-failed. The status column of the table is the state shared between stages: the
 * duplicate check, validation, order and payment steps move rows out of PROCESSED_STATUS, and most
 * later queries select only rows still in it. The run ends by tallying row statuses into the file
 * summary and deleting rows left pending for a response update.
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
import java.sql.Types;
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
 * Stateless EJB exposed through the local CSVMerger view; with container-managed REQUIRED
 * transactions each business call joins the caller's transaction or starts one, while most
 * database work below runs on a JDBC connection from InterfaceDatabaseManager rather than on the
 * entity manager.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class VoucherAllocDumpMerger implements CSVMerger {
    /**
     * Used here only to load Module and Status entities by id; the Status entities are attached to
     * the file and transaction summaries.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;
    /**
     * Source of interface attribute values and of the file and transaction summary records, which
     * this class both reads and saves through it.
     */
    @EJB
    IntegrationManagementLocal integrationManagement;
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    @EJB
    LookupMappingLocal lookupMapping;

    /**
     * This is the core method for the Voucher Alloc Dump Process, This method does the following
     * - Back up the received file, sort it and insert its records into the alloc dump table
     * - Validate duplicate serials and Org-Node-Product Data
     * - Prepare order requests per SO-ID~ALLOC-NO and invoke the Publisher
     * - Update transaction and file summary status and counts
     * @param interfaceId
     * @param fileId
     * @throws Exception 
     */
    public void processRequest(Long interfaceId, Long fileId) throws Exception {
        TLogger.debug("Sales Allocation (Vouchers - Alloc Dump) initiated at " + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId);
        // Start time is taken before the try so the finally block can log the elapsed time even
        // when a step fails.
        Long startTime = System.currentTimeMillis();
        // All working variables are declared before the try so the finally block can reach and
        // close the JDBC statements and result sets whatever step fails.
        InterfaceSummary interfaceSummary = null, summary = null;
        String fileValidationConf = null, validationConfDelimiter = null, allocDumpFile = null, allocDumpCtlFile = null;
        File fileCopy = null, srcFile = null, destFile = null;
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
        Map<String, com.mongodb.BasicDBObject> orgMap = null;
        Set<String> orgIdSet = null, prdCodeSet = null;
        Set<Long> prdCatSet = null;
        Map<String, com.mongodb.BasicDBObject> prdCodeMap = null;
        Map<Long, com.mongodb.BasicDBObject> prdCatMap = null;
        PreparedStatement queryStatement = null, statement = null, statement1 = null, statement2 = null, updateStatement = null;
        Module module = null;
        Interfaces interfaces = null;
        ResultSet rs = null, resultSet = null, resultSet1 = null, resultSet2 = null;
        String convertedRequestData = null;
        ObjectMapper objectMapper = null;
        List<Long> transactionIdList = null;
        Map<String, Object> responseMap = null, payLoadMap = null;
        Map<String, Map<String, Set<String>>> soIdMap = null;
        Map<String, Set<String>> prdCodeExpDateMap = null;
        Set<String> expDateSet = null;
        String remoteWsUrl = null, serviceResponse = null, serviceErrCode = null, orderMasterId = null;
        Boolean duplicateTransactionFlag = null;
        boolean paymentDateFlag = false;
        // Holds so_id~alloc_no keys of groups to reject; it is replaced with a new set after each
        // hand-off to fossUtility.updateAllocDump, so each call receives only the keys gathered
        // since the previous one.
        Set<String> rejectedSoIdAllocIdSet = null;
        List<DBObject> serialInfoList = null;
        com.mongodb.BasicDBObject paymentDateFlagObj = null;
        String updatePaymentDtUrl = null;
        Long checkPaymentStatus = null;

        Set<String> validSoidSet = null, invalidSoidSet = null, validAllocSet = null, invalidAllocIdSet = null, serialKeySet = null;
        ResultSet filterResultSet = null;
        // Running totals summed from the per-status counts near the end of the run.
        Long successCount = 0L, errorCount = 0L;
        String headers = null;
        Boolean additionalFieldsFile = false;
        try {
            mongoUtil = new MongoUtil();
            rejectedSoIdAllocIdSet = new HashSet<String>();
            // Opened once and closed only in the finally block; every statement in this method and
            // in insertFileDataToDB, and every fossUtility call given the connection, runs on it.
            connection = InterfaceDatabaseManager.getConnection();
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
            interfaceFileSummaryDetailsSet = integrationManagement.getInterfaceFileSummaryDetails(fileId);

            // Delimiter that splits the validation configuration into the rule list built in
            // insertFileDataToDB; String.split treats it as a regular expression.
            validationConfDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
            // additional fields file uses its own validation conf and headers
            additionalFieldsFile = Boolean.valueOf(integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.ADDITIONAL_FIELDS_FILE));
            // Boolean.valueOf yields false for a missing or non-true attribute, so the regular
            // field conf and file header are the default.
            if (additionalFieldsFile) {
                fileValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SECOND_FILE_VALIDATION_CONF_ATTR);
                headers = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SECOND_FILE_HEADER_VALIDATION_ATTR);
            } else {
                fileValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
                headers = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FILE_HEADER_ATTR);
            }

            // JNDI context used later to look up the publisher bean named by the send interface.
            context = new InitialContext();
            module = entityManager.find(Module.class, (interfaceFileSummary.getInterfaces().getModule().getModuleId()));
            // Picks the module's interface whose transaction type is SEND_TRANS_TYPE; it supplies
            // the remote URL, the publisher name and the id under which transaction summaries are
            // searched. If several match, the last in iteration order is kept; if none does,
            // interfaces stays null and the next line throws, which the outer catch logs and
            // rethrows.
            for (Interfaces interfacesSet : module.getInterfaces()) {
                if (IntegrationConstants.SEND_TRANS_TYPE.equals(interfacesSet.getTransactionType())) {
                    interfaces = interfacesSet;
                }
            }
            remoteWsUrl = integrationManagement.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.REMOTE_WS_URL_ATTR);

            jsonParser = new JSONParser();
            // Local server details are stored as JSON text; the directory keys Dir, BkpDir, CtlDir
            // and CtlBkpDir are read from it below.
            localServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
            // Only the first file detail entry is used, and Dir is joined directly to the file
            // name, so its value must already end with a path separator.
            allocDumpFile = localServerjsonObject.get("Dir") + interfaceFileSummaryDetailsSet.get(0).getFileName();

            TLogger.debug("Moving Actual File to Backup Directory...");
            // The source file is deleted only when Utility.backupFile reports success, so a failed
            // backup leaves the original in place.
            if (localServerjsonObject.get("BkpDir") != null) {
                srcFile = new File(allocDumpFile);
                destFile = new File((String) localServerjsonObject.get("BkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            TLogger.debug("Moving Ctl file to backup dir...");
            // The control file is moved only when CtlBkpDir is set; its source path is CtlDir
            // joined directly to the control file name.
            if (localServerjsonObject.get("CtlBkpDir") != null) {
                allocDumpCtlFile = localServerjsonObject.get("CtlDir") + interfaceFileSummaryDetailsSet.get(0).getControlFileName();

                srcFile = new File(allocDumpCtlFile);
                destFile = new File((String) localServerjsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            // Processing continues from the backup location; here BkpDir is joined to the file
            // name without a separator, so this path reaches the file written by the backup step
            // only when BkpDir ends with one.
            allocDumpFile = localServerjsonObject.get("BkpDir") + interfaceFileSummaryDetailsSet.get(0).getFileName();
            // Works on a .cp copy so the sort script can rewrite it while the backup stays as
            // received; the copy is deleted once the run completes.
            fileCopy = new File((allocDumpFile) + ".cp");
            FileUtils.copyFile(new File(allocDumpFile), fileCopy);
            TLogger.debug("Sort file script is initiated for file :: " + fileCopy.getPath());
            // The sort script gets the copy as both input and output path; waitFor blocks until it
            // exits, and its exit code is only logged, so the run continues whatever the script
            // returns.
            process = Runtime.getRuntime().exec(IntegrationConstants.SORT_ALLOC_DUMP_VOUCHER_SCRIPT + " " + fileCopy.getPath() + " " + fileCopy.getPath());
            TLogger.debug("Process : waitFor() :: " + process.waitFor());
            //insert data in db
            TLogger.debug("Alloc Dump file insertion started. . . ");

            Long fileInsertStartTime = System.currentTimeMillis();
            // Stores every non-blank, non-header line of the sorted copy and adds to
            // rejectedSoIdAllocIdSet the keys of lines that failed validation.
            insertFileDataToDB(connection, fileCopy, fileValidationConf, validationConfDelimiter, String.valueOf(fileId), rejectedSoIdAllocIdSet, headers);
            TLogger.debug("Alloc Dump file insertion completed in :" + (System.currentTimeMillis() - fileInsertStartTime));
            //Update Status, ErrCode and ErrMsg Bulk if rejectedSo-aloc exist
            fossUtility.updateAllocDump(rejectedSoIdAllocIdSet, fileId, connection);
            //Check for duplicate record
            statement = connection.prepareStatement("select serial_number, so_id,alloc_no from interface.alloc_dump_voucher where serial_number in (select serial_number from interface.alloc_dump_voucher where file_id_n = ? group by serial_number having count(serial_number) > 1) and file_id_n = ? order by (serial_number, so_id,alloc_no) desc");
            // The query returns every row of this file whose serial_number occurs more than once
            // in it, ordered descending by (serial_number, so_id, alloc_no); both placeholders
            // take the file id.
            statement.setLong(1, fileId);
            statement.setLong(2, fileId);
            filterResultSet = statement.executeQuery();
            validSoidSet = new HashSet<String>();
            invalidSoidSet = new HashSet<String>();
            validAllocSet = new HashSet<String>();
            invalidAllocIdSet = new HashSet<String>();
            serialKeySet = new HashSet<String>();
            // Rows arrive grouped by serial, so the first row seen keeps the serial and each later
            // row with it marks its so_id and alloc_no invalid. Example: serial S on (so B, alloc
            // 2) and (so A, alloc 1) sorts B first, so A and 1 go to the invalid sets.
            while (filterResultSet.next()) {
                if (serialKeySet.contains(filterResultSet.getString(1))) { // invalid
                    invalidSoidSet.add(filterResultSet.getString(2));
                    invalidAllocIdSet.add(filterResultSet.getString(3));
                } else { //valid
                    validSoidSet.add(filterResultSet.getString(2));
                    validAllocSet.add(filterResultSet.getString(3));
                    serialKeySet.add(filterResultSet.getString(1));
                }
            }
            statement.close(); // Closed Invalid Check Statement
            // The update runs only when a duplicate was found, since an empty IN () list is not
            // valid SQL.
            if (!invalidSoidSet.isEmpty()) {
                TLogger.debug("Entry in invalid update");
                TLogger.debug("invalid set.." + invalidSoidSet + ":::::" + invalidAllocIdSet);
                // one bind placeholder per so id and per alloc id
                StringBuilder soIdString = new StringBuilder();
                // One placeholder per set element, so three ids give ?,?,?; the alloc list is
                // built the same way, and both lists replace the soIds and allocIds tokens in the
                // SQL text.
                for (int index = 0; index < invalidSoidSet.size(); index++) {
                    soIdString.append(index == 0 ? "?" : ",?");
                }
                StringBuilder allocIdString = new StringBuilder();
                for (int index = 0; index < invalidAllocIdSet.size(); index++) {
                    allocIdString.append(index == 0 ? "?" : ",?");
                }
                // Matches rows of this file whose so_id is in the invalid so set and whose
                // alloc_no is in the invalid alloc set, whatever their current status.
                statement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id in (soIds) and alloc_no in (allocIds) and file_id_n = ?".replace("soIds", soIdString.toString()).replace("allocIds", allocIdString.toString()));
                statement.setLong(1, IntegrationConstants.ERROR_STATUS);
                statement.setString(2, IntegrationConstants.DUPLICATE_RECORD_ERR_CODE.toString());
                statement.setString(3, IntegrationConstants.DUPLICATE_RECORD_ERR_MSG);
                // Parameters 1 to 3 hold the status and error fields, so ids start at 4: two so
                // ids and three alloc ids bind 4-5 and 6-8, and the file id takes 9. Each set is
                // iterated once, matching the size used for its placeholder list.
                int parameterIndex = 4;
                for (String invalidSoid : invalidSoidSet) {
                    statement.setString(parameterIndex++, invalidSoid);
                }
                for (String invalidAllocId : invalidAllocIdSet) {
                    statement.setString(parameterIndex++, invalidAllocId);
                }
                statement.setLong(parameterIndex, fileId);
                int updatedRows;
                updatedRows = statement.executeUpdate();
                TLogger.debug(updatedRows + " Rows updated Sucessfully..");
                statement.close();
            }
            //validate Org-Node-Product Data
            rejectedSoIdAllocIdSet = new HashSet<String>();
            // Seeded with DWH_USER_CODE so its org node details are fetched along with the dealers
            // found in the file.
            orgIdSet = new HashSet<String>();
            orgIdSet.add(IntegrationConstants.DWH_USER_CODE);
            prdCodeSet = new HashSet<String>();
            // Only rows still in PROCESSED_STATUS contribute dealer ids and program codes, so rows
            // moved to another status by the steps above are not looked up.
            queryStatement = connection.prepareStatement("select distinct dealer_id, program_code, so_id from interface.alloc_dump_voucher where file_id_n = ?  and status = ?");
            queryStatement.setLong(1, fileId);
            queryStatement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
            rs = queryStatement.executeQuery();
            while (rs.next()) {
                orgIdSet.add(rs.getString("dealer_id"));
                prdCodeSet.add(rs.getString("program_code"));
            }
            rs.close();
            // Mongo lookups build maps keyed by org ref code, by SKU code and by category id;
            // category ids are taken from the prd_ctgr field of the fetched products, so
            // prdCodeMap must be loaded before prdCatMap.
            orgMap = mongoUtil.getOrgNodeAccDetailsByRefCode(orgIdSet);
            prdCodeMap = mongoUtil.getProductBySkuCode(prdCodeSet);
            prdCatSet = fossUtility.getIdSet(prdCodeMap, "prd_ctgr");
            prdCatMap = mongoUtil.getProductCatDataByID(prdCatSet);
            // Validation adds the keys of failing groups to the fresh rejected set; the next line
            // applies them, and the set is then replaced so order-phase rejections are gathered
            // separately.
            fossUtility.validateOrgNodeProductDataForVoucherAllocDump(connection, fileId, orgMap, prdCodeMap, prdCatMap, rejectedSoIdAllocIdSet);
            fossUtility.updateAllocDump(rejectedSoIdAllocIdSet, fileId, connection);
            rejectedSoIdAllocIdSet = new HashSet<String>();

            // Parses successful webservice responses into maps below.
            objectMapper = new ObjectMapper();

            //group product expiry dates by program code for each so-id~alloc-no
            expDateSet = new HashSet<String>();
            // soIdMap maps each so_id~alloc_no key to a map from program code to the set of
            // product expiry dates seen for it.
            prdCodeExpDateMap = new HashMap<String, Set<String>>();
            soIdMap = new HashMap<String, Map<String, Set<String>>>();
            // Grouping by all four columns returns each distinct combination once, taken only from
            // processed rows of this file.
            statement = connection.prepareStatement("select so_id, alloc_no, program_code, product_expired_date from interface.alloc_dump_voucher where file_id_n = ? and status = ? group by so_id, alloc_no, program_code, product_expired_date");
            statement.setLong(1, fileId);
            statement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
            resultSet = statement.executeQuery();
            // Example: rows (S1,A1,P1,D1), (S1,A1,P1,D2) and (S1,A1,P2,D1) yield {S1~A1: {P1: {D1,
            // D2}, P2: {D1}}}.
            while (resultSet.next()) {
                if (soIdMap.containsKey(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no"))) {
                    if (soIdMap.get(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no")).containsKey(resultSet.getString("program_code"))) {
                        soIdMap.get(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no")).get(resultSet.getString("program_code")).add(resultSet.getString("product_expired_date"));
                    } else {
                        // A new program code under an existing key is added through a one-entry
                        // map; the set and map are then replaced because soIdMap now holds them,
                        // and reusing them would mix later dates and codes into this entry.
                        expDateSet.add(resultSet.getString("product_expired_date"));
                        prdCodeExpDateMap.put(resultSet.getString("program_code"), expDateSet);
                        soIdMap.get(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no")).putAll(prdCodeExpDateMap);
                        expDateSet = new HashSet<String>();
                        prdCodeExpDateMap = new HashMap<String, Set<String>>();
                    }
                } else {
                    // The first row for a key creates its inner map the same way, then fresh
                    // holders are made for the next row.
                    expDateSet.add(resultSet.getString("product_expired_date"));
                    prdCodeExpDateMap.put(resultSet.getString("program_code"), expDateSet);
                    soIdMap.put(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no"), prdCodeExpDateMap);
                    expDateSet = new HashSet<String>();
                    prdCodeExpDateMap = new HashMap<String, Set<String>>();
                }
            }
            resultSet.close();
            statement.close();
            expDateSet = new HashSet<String>();
            prdCodeExpDateMap = new HashMap<String, Set<String>>();
            // Each group is handled in its own try block, so a failure rejects only that key and
            // the loop moves on to the next.
            for (Map.Entry<String, Map<String, Set<String>>> entry : soIdMap.entrySet()) {
                try {
                    // refData1 is the ref_data1_v value used both to find earlier transactions for
                    // this group and to tag the new summary.
                    String refData1 = entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1];
                    duplicateTransactionFlag = false;
                    //Check interface transaction summary for duplicate entry
                    statement = connection.prepareStatement("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)".replace("statusIds", IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS + "," + IntegrationConstants.INTERMEDIATE_STATUS + "," + IntegrationConstants.COMPLETED_STATUS));
                    // Any existing summary of the send interface for this key in
                    // pending-for-response, intermediate or completed status makes this group a
                    // duplicate; the three ids are inlined into the IN list, and the first found
                    // row's status is kept to choose the duplicate handling further down.
                    statement.setLong(1, interfaces.getInterfaceId());
                    statement.setString(2, refData1);
                    resultSet2 = statement.executeQuery();
                    if (resultSet2.next()) { // duplicate transaction
                        duplicateTransactionFlag = true;
                        checkPaymentStatus = resultSet2.getLong("status_n");
                    }
                    resultSet2.close();
                    statement.close();
                    if (!duplicateTransactionFlag) {
                        transactionIdList = new ArrayList<Long>();
                        // The group's program code to expiry dates map feeds the order request.
                        prdCodeExpDateMap = entry.getValue();

                        // Prepare Order request
                        serialInfoList = new ArrayList<DBObject>();
                        // serialInfoList, transactionIdList and paymentDateFlagObj start empty and
                        // are passed to prepareOrderRequestForVoucherAllocDump; their contents are
                        // used afterwards for the Mongo serial insert, the summary's original
                        // request data and the intermediate status choice.
                        paymentDateFlagObj = new com.mongodb.BasicDBObject();
                        //Order request creation
                        responseBean = fossUtility.prepareOrderRequestForVoucherAllocDump(entry.getKey().split("~")[0], entry.getKey().split("~")[1], fileId, interfaceId, connection, prdCodeExpDateMap, prdCodeMap, prdCatMap, orgMap, serialInfoList, transactionIdList, interfaces, paymentDateFlagObj, additionalFieldsFile);
                        // A non-null error code rejects the group and leaves convertedRequestData
                        // null, so no summary is created and nothing is published for it.
                        if (responseBean.getErrorCode() != null) {
                            if ("Error".equalsIgnoreCase(responseBean.getErrorMessage())) {
                                TLogger.debug("Validate Serial Failed..");
                            }
                            TLogger.debug("Error message:: " + responseBean.getErrorMessage());
                            TLogger.debug("Rejection Case : SO_ID~ALLOC_NO :: " + entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1]);
                            rejectedSoIdAllocIdSet.add(entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1]);
                        } else {
                            convertedRequestData = responseBean.getResponseData();
                        }
                        if (convertedRequestData != null) {
                            interfaceSummary = new InterfaceSummary();
                            interfaceSummary.setInterfaces((interfaces));
                            // Original request data is the transaction id list without brackets,
                            // so [11, 12] is stored as the bytes of "11, 12".
                            interfaceSummary.setOriginalRequestData(transactionIdList.toString().replace("[", "").replace("]", "").getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            interfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            interfaceSummary.setRequestTime((new Date()));
                            // The summary starts IN_QUEUE with zero retries; reference data 3
                            // holds the file id and reference data 5 the stock-entry order type.
                            interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
                            interfaceSummary.setRetryCount(0L);
                            interfaceSummary.setReferenceData1(refData1);
                            interfaceSummary.setReferenceData3(fileId);
                            interfaceSummary.setReferenceData5(IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.toString());
                            // The created summary is reloaded by its transaction id, and this
                            // reloaded object is the one updated after the call and checked by the
                            // catch block.
                            summary = integrationManagement.createInterfaceSummary(interfaceSummary);
                            summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());
                            TLogger.debug("Invoking webservice..");
                            // The publisher bean is resolved by the JNDI name stored on the send
                            // interface.
                            dataPublisher = (DataPublisher) context.lookup((interfaces.getPublisher()));

                            //insert into interface serial info
                            TLogger.debug("Inserting into interface_prd_sl data..");
                            // Serial info is written to Mongo under refData1 before the webservice
                            // call, so it exists even when the call then fails.
                            mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, refData1);
                            //invoke webservice
                            responseBean = dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, (interfaces.getInterfaceId()));

                            // An Error status from the publisher marks the group's still-processed
                            // rows ERROR and sets serviceErrCode so the summary ends in ERROR too;
                            // a missing code is stored as null on the rows but becomes
                            // SERVICE_ERROR_CODE for serviceErrCode, and a missing message is
                            // stored as Internal Server Error....
                            if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                                TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
                                TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
                                serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                serviceResponse = responseBean.getErrorMessage();
                                //update status alloc dump error, error code & error message
                                statement2 = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
                                statement2.setLong(1, IntegrationConstants.ERROR_STATUS);
                                statement2.setString(2, responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : null);
                                statement2.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error...");
                                statement2.setString(4, entry.getKey().split("~")[0]);
                                statement2.setString(5, entry.getKey().split("~")[1]);
                                statement2.setLong(6, fileId);
                                statement2.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                                int rowsUpdated = statement2.executeUpdate();
                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                statement2.close();
                            } else {
                                // Otherwise the response body is read as JSON with res_code,
                                // res_msg and payload keys.
                                responseMap = objectMapper.readValue(responseBean.getResponseData(), Map.class);
                                TLogger.debug("Response Code : " + responseMap.get("res_code"));
                                TLogger.debug("Response Message : " + responseMap.get("res_msg"));
                                payLoadMap = (Map<String, Object>) responseMap.get("payload");
                                serviceResponse = responseMap.get("res_msg").toString();

                                // Parameters 2 to 7 are bound first and the status at index 1 only
                                // once the response is classified; every parameter just has to be
                                // set before executeUpdate.
                                statement2 = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
                                statement2.setString(2, responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : "212");
                                statement2.setString(3, responseMap.get("res_msg").toString() != null ? Utility.getMessage(responseMap.get("res_msg").toString()) : "Internal Server Error...");
                                statement2.setString(4, entry.getKey().split("~")[0]);
                                statement2.setString(5, entry.getKey().split("~")[1]);
                                statement2.setLong(6, fileId);
                                statement2.setLong(7, IntegrationConstants.PROCESSED_STATUS);

                                // Only res_code 100 with a non-null ord_master_id in the payload
                                // counts as success: rows move to PENDING_FOR_RES_UPDATE_STATUS
                                // and the order master id is kept for the summary. Any other code
                                // marks the rows ERROR and sets serviceErrCode.
                                if (responseMap.get("res_code").toString().equals("100") && payLoadMap.get("ord_master_id") != null) {
                                    statement2.setLong(1, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS);
                                    orderMasterId = payLoadMap.get("ord_master_id").toString();
                                } else {
                                    statement2.setLong(1, IntegrationConstants.ERROR_STATUS);
                                    serviceErrCode = responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                }

                                int rowsUpdated = statement2.executeUpdate();
                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                statement2.close();
                            }
                            //logic to update order request summary
                            if (serviceResponse != null) {
                                // Ack data stores the raw response body when there is one,
                                // otherwise the message text.
                                if (responseBean.getResponseData() != null) {
                                    summary.setAckData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                } else {
                                    summary.setAckData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                }
                                summary.setAckTime((new Date()));
                                // Reference data 4 takes the order master id as a Long, and stays
                                // null when the call did not succeed.
                                summary.setReferenceData4(orderMasterId != null ? Long.parseLong(orderMasterId) : null);
                                // The status is assigned in rising precedence: pending by default,
                                // intermediate when the request builder flagged a payment date,
                                // and ERROR below whenever serviceErrCode is set, so the last
                                // assignment wins.
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS));
                                //if payment date exist update status to intermediate status
                                if (paymentDateFlagObj.containsField("paymentDateFlag")) {
                                    // The flag is read only when the request builder put the
                                    // paymentDateFlag field into the object.
                                    paymentDateFlag = paymentDateFlagObj.getBoolean("paymentDateFlag");
                                }
                                if (paymentDateFlag) {
                                    summary.setStatus(entityManager.find(Status.class, IntegrationConstants.INTERMEDIATE_STATUS));
                                }

                            }
                            if (serviceErrCode != null) {
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                            }
                            // Per-group response values are cleared after saving so the next group
                            // starts without them.
                            integrationManagement.updateInterfaceSummary(summary);
                            serviceResponse = null;
                            serviceErrCode = null;
                            orderMasterId = null;
                        }

                    } //end of duplicate transaction check flag check
                    else {
                        // Existing transaction in INTERMEDIATE_STATUS: the payment date is taken
                        // from the first row of a descending distinct list for this group in the
                        // file and, if non-blank, sent through updatePaymentDetailsForVoucher; a
                        // blank or missing date marks the group's processed rows ERROR with the
                        // invalid-payment-date code.
                        if (checkPaymentStatus.longValue() == IntegrationConstants.INTERMEDIATE_STATUS.longValue()) {
                            //Fetch latest payment date for similar so id in file
                            statement = connection.prepareStatement("select distinct payment_date from interface.alloc_dump_voucher where so_id = ? and alloc_no = ? and file_id_n = ? order by payment_date desc");
                            statement.setString(1, entry.getKey().split("~")[0]);
                            statement.setString(2, entry.getKey().split("~")[1]);
                            statement.setLong(3, fileId);
                            resultSet1 = statement.executeQuery();
                            // The short-circuit checks ensure getString is trimmed only when a row
                            // exists and its value is non-null.
                            if (resultSet1.next() && resultSet1.getString(1) != null && !(resultSet1.getString(1).trim().isEmpty())) {
                                updatePaymentDtUrl = integrationManagement.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.UPDATE_PAYMENT_DATE_URL);
                                dataPublisher = (DataPublisher) context.lookup((interfaces.getPublisher()));
                                TLogger.debug("Update Payment Details..");
                                fossUtility.updatePaymentDetailsForVoucher(entry.getKey().split("~")[0], entry.getKey().split("~")[1], resultSet1.getString(1), fileId, interfaces, connection, dataPublisher, updatePaymentDtUrl, additionalFieldsFile);
                            } else {
                                // update invalid payment date, error code and error message
                                statement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
                                statement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                statement.setString(2, IntegrationConstants.INVALID_PAYMENT_DT_ERR_CODE.toString());
                                statement.setString(3, IntegrationConstants.INVALID_PAYMENT_DT_ERR_MSG);
                                statement.setString(4, entry.getKey().split("~")[0]);
                                statement.setString(5, entry.getKey().split("~")[1]);
                                statement.setLong(6, fileId);
                                statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                                statement.executeUpdate();
                            }
                        } else {
                            // Existing transaction in pending or completed status: the group's
                            // processed rows are marked ERROR as duplicates; the message appends
                            // so_id and alloc_no with no separator, so S1 and A1 give S1A1.
                            statement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
                            statement.setLong(1, IntegrationConstants.ERROR_STATUS);
                            statement.setString(2, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE.toString());
                            statement.setString(3, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_MSG + "SO_ID~ALLOC_NO = " + entry.getKey().split("~")[0] + entry.getKey().split("~")[1]);
                            statement.setString(4, entry.getKey().split("~")[0]);
                            statement.setString(5, entry.getKey().split("~")[1]);
                            statement.setLong(6, fileId);
                            statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                            statement.executeUpdate();
                        }
                        if (statement != null) {
                            statement.close();
                        }

                    }
                    if (resultSet2 != null) {
                        resultSet2.close();
                    }
                } catch (Exception exception) {
                    //Adding to rejected SO list
                    TLogger.error("Error message:: " + exception.getMessage(), exception);
                    // The failing group's key is added to the rejected set for the bulk update
                    // after the loop.
                    TLogger.debug("Rejection Case : SO_ID~ALLOC_NO :: " + entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1]);
                    rejectedSoIdAllocIdSet.add(entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1]);
                    // If a summary is held and its stored status is still IN_QUEUE, it was created
                    // but never updated by the success path, so it is moved to ERROR.
                    if (summary != null && summary.getTransactionId() != null) {
                        TLogger.debug("Failed Trans ID :: " + summary.getTransactionId());
                        summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());
                        if (summary.getStatus().getStatusId().equals(IntegrationConstants.IN_QUEUE_STATUS)) {
                            summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                            integrationManagement.updateInterfaceSummary(summary);
                        }

                    }
                    serviceResponse = null;
                    serviceErrCode = null;
                    orderMasterId = null;
                }
                // Cleared for every group, including failed ones, so a later group whose request
                // preparation fails is never published with this group's request.
                convertedRequestData = null;
            }
            //Update Status, ErrCode and ErrMsg Bulk if rejectedSo-aloc exist
            fossUtility.updateAllocDump(rejectedSoIdAllocIdSet, fileId, connection);
            //updating total count, success count and error count :
            statement = connection.prepareStatement("select status::character varying, count(*) from interface.alloc_dump_voucher "
                    + "where file_id_n = ? group by status "
                    + "union select 'total', count(*) from interface.alloc_dump_voucher where file_id_n = ?");
            // The query returns one row per status, cast to text, plus a 'total' row; the union
            // never merges the total row with a status row because their first columns differ.
            statement.setLong(1, fileId);
            statement.setLong(2, fileId);
            resultSet = statement.executeQuery();
            // Pending and completed rows count as success and ERROR rows as errors; rows in any
            // other status count only toward the total. Example: 8 pending, 2 error and 1 other
            // give success 8, error 2, total 11.
            while(resultSet.next()) {
                TLogger.debug(resultSet.getString(1) + " : " + resultSet.getLong(2));
                if(resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString()) || 
                    resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString())) {
                    successCount = successCount+resultSet.getLong(2);
                }
                if(resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString())) {
                    errorCount = errorCount+resultSet.getLong(2);
                }
                if(resultSet.getString(1).equalsIgnoreCase("total")) {
                    interfaceFileSummary.setTotalCount(resultSet.getLong(2));
                }
            }
            resultSet.close();
            statement.close();
            interfaceFileSummary.setSuccessCount(successCount);
            interfaceFileSummary.setErrorCount(errorCount);
            // The file summary is marked FILE_PROCESSED with the message text loaded for
            // FILES_CONVERTED.
            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
            interfaceFileSummary.setProcessedOn(new Date());
            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
            integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
            //deleting success so-alloc records
            statement = connection.prepareStatement("delete from interface.alloc_dump_voucher where file_id_n = ? and status = ?");                        
            // Only rows left in PENDING_FOR_RES_UPDATE_STATUS are deleted, and only after the
            // counts are saved, so the file summary still includes them; error rows stay in the
            // table.
            statement.setLong(1, fileId);
            statement.setLong(2, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS);
            int successRecordsDeleted;
            successRecordsDeleted = statement.executeUpdate();
            TLogger.debug(successRecordsDeleted + " Rows Deleted..");
            resultSet.close();
            statement.close();
            if (fileCopy.exists()) {
                fileCopy.delete();
            }
        } catch (Exception e) {
            // Any failure in the steps above is logged and rethrown to the caller after the
            // finally block runs.
            TLogger.error("Unhandled Exception -->", e);
            throw e;
        } finally {
            // The connection is closed first, then any statement and result set references still
            // held are closed or cleared.
            if (connection != null) {
                connection.close();

            }
            interfaceSummary = null;
            summary = null;
            fileValidationConf = null;
            validationConfDelimiter = null;
            allocDumpFile = null;
            allocDumpCtlFile = null;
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
            rejectedSoIdAllocIdSet = null;
            serialInfoList = null;
            checkPaymentStatus = null;
            validSoidSet = null;
            invalidSoidSet = null;
            validAllocSet = null;
            invalidAllocIdSet = null;
            serialKeySet = null;
            filterResultSet = null;
            successCount = null;
            errorCount = null;
            headers = null;
            TLogger.debug("Sales Allocation (Vouchers - Alloc Dump) completed at " + (new Date()) + ", interfaceId : " + interfaceId + " file Id : " + fileId + " and took " + (System.currentTimeMillis() - startTime) + " milli seconds");
        }
    }

    /**
     * FossUtility instance created with each bean instance; processRequest uses it for the
     * updateAllocDump, validation, order-request and payment-update calls, each given the
     * connection explicitly.
     */
    private FossUtility fossUtility = new FossUtility();

    /**
     * This Method takes all the parameter and processes the file further one by one and inserts into db
     * @param connection
     * @param fileCopy
     * @param fileValidationConf
     * @param validationConfDelimiter
     * @param fileId
     * @param rejectedSoIdAllocIdSet
     * @param headers
     * @throws Exception 
     */
    public void insertFileDataToDB(Connection connection, File fileCopy, String fileValidationConf, String validationConfDelimiter, String fileId, Set<String> rejectedSoIdAllocIdSet, String headers) throws Exception {
        BufferedReader bufferedReader = null;
        PreparedStatement preparedStatement = null;
        // Rows are sent to the database in batches of this size.
        int batch = 1000;
        String line = null;
        JSONObject validationJson = null;
        List<String> record = null;
        // Splits the conf string on the delimiter, read as a regex; the resulting list is passed
        // with every record to Utility.basicValidation.
        List<String> confList = Arrays.asList(fileValidationConf.split(validationConfDelimiter));
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileCopy.getPath()))));
            // One insert statement is reused for every line, with all twenty parameters rebound
            // per row before it is added to the batch.
            preparedStatement = connection.prepareStatement("INSERT INTO interface.alloc_dump_voucher( "
                    + "serial_number, do_id, so_id, dealer_id, artwork_code, branch_code, brand, product_expired_date, "
                    + "nominal_value, so_creation_date, alloc_no, program_code, program_name, resource_type, alloc_date, "
                    + "payment_date, file_id_n, status, error_code, error_message) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            int count = 0;
            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines are skipped and not counted; a line equal to the header after
                // trimming, ignoring case, is skipped too, so headers must not be null.
                if (!line.trim().isEmpty()) {
                    //skip the header line
                    if (line.trim().equalsIgnoreCase(headers.trim())) {
                        continue;
                    }
                    // String.split drops trailing empty fields, so a space is appended when the
                    // line ends with the delimiter: a|b| splits into two fields, while a|b| with
                    // the added space splits into three, keeping the last column present.
                    if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) {
                        line += " ";
                    }
                    record = Arrays.asList(line.split("\\|"));
                    validationJson = Utility.basicValidation(confList, record, line);
                    //inserting data where validation has succeeded
                    if (((String) validationJson.get("STATUS")).equalsIgnoreCase("SUCCESS")) {
                        preparedStatement.setString(1, record.get(0));
                        preparedStatement.setString(2, record.get(1));
                        preparedStatement.setString(3, record.get(1).split("/")[2]);
                        preparedStatement.setString(4, record.get(2));
                        preparedStatement.setString(5, record.get(3));
                        preparedStatement.setString(6, record.get(4)); // Branch Code
                        preparedStatement.setString(7, record.get(5));
                        preparedStatement.setString(8, record.get(6)); //Prd expiry date
                        preparedStatement.setString(9, record.get(7)); //Nominal Value
                        preparedStatement.setString(10, record.get(8)); //SO Date
                        preparedStatement.setString(11, record.get(9)); // Allocation ID
                        preparedStatement.setString(12, record.get(10)); // Program Code
                        preparedStatement.setString(13, record.get(11)); // Program Name
                        preparedStatement.setString(14, record.get(12)); // ResourceType
                        preparedStatement.setString(15, record.get(13)); // Alloc Date
                        preparedStatement.setString(16, record.get(14)); // Payment Date
                        // fileId is parsed with Integer.valueOf, so it must be a decimal number
                        // within int range.
                        preparedStatement.setLong(17, Integer.valueOf(fileId));
                        preparedStatement.setLong(18, Integer.valueOf("1301")); // Processed 1301
                        preparedStatement.setNull(19, Types.NULL);
                        preparedStatement.setNull(20, Types.NULL);
                    } else {
                        // Failed lines are still inserted and later count toward the file total;
                        // missing columns become empty strings, and so_id is set only when the DO
                        // id has exactly three parts with a non-empty last part.
                        int size = record.size();

                        preparedStatement.setString(1, size > 0 ? record.get(0) : "");
                        preparedStatement.setString(2, size > 1 ? record.get(1) : "");
                        if (size > 1 && record.get(1).split("/").length == 3 && !record.get(1).split("/")[2].isEmpty()) {
                            preparedStatement.setString(3, size > 1 ? record.get(1).split("/")[2] : "");
                            // Setting Rejected SO-Allocation set if columns do not mismatch
                            if (size > 9 && !validationJson.get("errorCode").toString().equalsIgnoreCase(IntegrationConstants.COLUMNS_MISMATCH_ERR_CODE.toString())) {
                                preparedStatement.setString(11, size > 9 ? record.get(9) : "");
                                // The rejected key needs both so_id and alloc_no, so it is added
                                // only when there are at least ten columns; DO id A/B/C with alloc
                                // 77 gives C~77.
                                rejectedSoIdAllocIdSet.add(record.get(1).split("/")[2] + "~" + record.get(9));
                            } else {
                                preparedStatement.setString(11, "");
                            }
                        } else {
                            preparedStatement.setString(3, "");
                            preparedStatement.setString(11, "");
                        }
                        preparedStatement.setString(4, size > 2 ? record.get(2) : "");
                        preparedStatement.setString(5, size > 3 ? record.get(3) : "");
                        preparedStatement.setString(6, size > 4 ? record.get(4) : ""); // Branch Code 
                        preparedStatement.setString(7, size > 5 ? record.get(5) : "");
                        preparedStatement.setString(8, size > 6 ? record.get(6) : ""); //Prd expiry date
                        preparedStatement.setString(9, size > 7 ? record.get(7) : ""); //Nominal Value
                        preparedStatement.setString(10, size > 8 ? record.get(8) : ""); //SO Date
                        preparedStatement.setString(12, size > 10 ? record.get(10) : ""); // Program Code
                        preparedStatement.setString(13, size > 11 ? record.get(11) : ""); // Program Name
                        preparedStatement.setString(14, size > 12 ? record.get(12) : ""); // ResourceType
                        preparedStatement.setString(15, size > 13 ? record.get(13) : ""); // Alloc Date
                        preparedStatement.setString(16, size > 14 ? record.get(14) : ""); // Payment Date
                        preparedStatement.setLong(17, Integer.valueOf(fileId));
                        preparedStatement.setLong(18, Integer.valueOf("1302")); //Validation Failed 1302
                        preparedStatement.setString(19, validationJson.get("errorCode").toString());
                        preparedStatement.setString(20, (String) validationJson.get("errorMessage"));
                    }
                    // count tracks rows in the pending batch and is reset after each flush, so
                    // 2500 rows run as batches of 1000, 1000 and a final 500.
                    count++;
                    preparedStatement.addBatch();

                    if (count % batch == 0) {
                        preparedStatement.executeBatch();
                        preparedStatement.clearBatch();
                        count = 0;
                    }

                }

            }
            // Flushes the last partial batch; when count is zero the last full batch was already
            // sent.
            if (count > 0) {
                preparedStatement.executeBatch();
            }

        } catch (SQLException sqlException) {
            // For batch failures the driver chains the underlying cause, so getNextException is
            // logged as well before the original exception is rethrown.
            TLogger.error("Sql Error Occured in Alloc Dump File Insertion : ", sqlException);
            TLogger.error("Sql Error Occured in Alloc Dump File Insertion : ", sqlException.getNextException());
            sqlException.printStackTrace();
            throw sqlException;
        } catch (Exception exception) {
            TLogger.error("Error Occured in Alloc Dump File Insertion : ", exception);
            exception.printStackTrace();
            throw exception;
        } finally {
            // The reader and statement are closed whether the load succeeded or not; the
            // connection belongs to the caller and stays open.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }
}
