/*
 * Reprocesses one uploaded voucher allocation dump file: rows staged in
 * interface.alloc_dump_voucher for the file are checked against organisation, product and category
 * data fetched from MongoDB, then grouped per sales order and allocation number and sent as one
 * order request each. The method leaves each group in one of three states: rejected, marked as a
 * duplicate, or recorded as an InterfaceSummary with its web service response. Row status codes in
 * the staging table carry the state between steps: PROCESSED rows are the work queue, and each
 * step moves them to ERROR or PENDING_FOR_RES_UPDATE. At the end the file summary counts are
 * adjusted, finished rows are purged, and the backup copy of the file is deleted.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.entities.integration.Module;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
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

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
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

import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless container-managed bean exposed through the CSVMerger local interface; with REQUIRED,
 * processRequest joins the caller's transaction or starts one, which covers the JPA reads and
 * writes made through entityManager.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class ReProcessPendingVoucherAllocDump implements CSVMerger {

    /* DEPENDENCY INJECTION STARTS */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;

    /**
     * Used for file summary, interface summary and interface attribute lookups and updates.
     */
    @EJB
    IntegrationManagementLocal integrationManagement;

    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;

    @EJB
    LookupMappingLocal lookupMapping;

    /* DEPENDENCY INJECTION ENDS */
    private FossUtility fossUtility = new FossUtility();

    /**
     *
     * @param interfaceId
     * @param fileId
     * @throws Exception
     */
    public void processRequest(Long interfaceId, Long fileId) throws Exception {
        // Runs the whole reprocess for one file in a fixed order: purge completed rows, gather
        // reference data, validate, group, send per group, then update counts and clean up. Any
        // exception that escapes the per-group loop is logged and rethrown. The connection is
        // closed in the finally block.
        TLogger.debug("Sales Allocation (Vouchers - Alloc Dump) initiated at " + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId);
        // Captured so the closing log line in the finally block can report the elapsed
        // milliseconds.
        Long startTime = System.currentTimeMillis();
        InterfaceSummary interfaceSummary = null;
        InterfaceSummary summary = null;
        String allocDumpFile = null;
        File fileCopy = null;
        JSONParser jsonParser = null;
        JSONObject localServerjsonObject = null;
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsSet = null;
        InterfaceFileSummary interfaceFileSummary = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;
        MongoUtil mongoUtil = null;
        Connection connection = null;
        Context context = null;

        Map<String, BasicDBObject> orgMap = null;
        Set<String> orgIdSet = null;
        Set<String> prdCodeSet = null;
        Set<Long> prdCatSet = null;
        Map<String, BasicDBObject> prdCodeMap = null;
        Map<Long, BasicDBObject> prdCatMap = null;
        PreparedStatement queryStatement = null;
        PreparedStatement statement = null;
        PreparedStatement spareStatement = null;
        PreparedStatement statusUpdateStatement = null;
        PreparedStatement updateStatement = null;

        Module module = null;
        Interfaces interfaces = null;
        ResultSet queryResultSet = null;
        ResultSet resultSet = null;
        ResultSet paymentDateResultSet = null;
        ResultSet duplicateResultSet = null;

        String convertedRequestData = null;

        ObjectMapper objectMapper = null;

        List<Long> transactionIdList = null;
        Map<String, Object> responseMap = null;
        Map<String, Object> payLoadMap = null;
        String remoteWsUrl = null;

        // Keyed by "soId~allocNo", then by program code, holding the set of product expiry dates;
        // each key becomes one order request.
        Map<String, Map<String, Set<String>>> soIdMap = null;
        Map<String, Set<String>> prdCodeExpDateMap = null;
        Set<String> expDateSet = null;

        String serviceResponse = null;
        String serviceErrCode = null;
        String orderMasterId = null;

        // Set per group; when true, checkPaymentStatus holds the status of the earlier matching
        // summary.
        Boolean duplicateTransactionFlag = null;
        boolean paymentDateFlag = false;
        // Collects "soId~allocNo" keys to reject; it is filled and applied twice, once after
        // validation and once after the send loop.
        Set<String> rejectedSoIdAllocIdSet = null;

        List<DBObject> serialInfoList = null;

        BasicDBObject paymentDateFlagObj = null;

        String updatePaymentDtUrl = null;
        Long checkPaymentStatus = null;

        Long fileDetailsId = null;
        Boolean additionalFieldsFile = false;

        try {
            mongoUtil = new MongoUtil();
            rejectedSoIdAllocIdSet = new HashSet<String>();

            // All staging table reads and writes below use this JDBC connection. Summary entities
            // go through integrationManagement and entityManager instead.
            connection = InterfaceDatabaseManager.getConnection();
            /* fetch summary */
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
            // Without a file summary nothing can be located, so the method stops here; the outer
            // catch logs and rethrows the exception.
            if (interfaceFileSummary == null) {
                TLogger.error("Interface Summary does not exist for the given fileId :: " + fileId, null);
                throw new IntegrationManagement.reProcessFileOrdersException("Interface Summary does not exist for the given fileId :: " + fileId, null);
            }
            interfaceFileSummaryDetailsSet = integrationManagement.getInterfaceFileSummaryDetails(fileId);

            /* fetch interface details */
            context = new InitialContext();

            // The module is reached through the file summary's own interface. Requests are sent
            // through the module's interface whose transaction type is SEND_TRANS_TYPE; if several
            // match, the last one in iteration order is kept.
            module = entityManager.find(Module.class, interfaceFileSummary.getInterfaces().getModule().getModuleId());

            for (Interfaces interfacesSet : module.getInterfaces()) {
                if (IntegrationConstants.SEND_TRANS_TYPE.equals(interfacesSet.getTransactionType())) {
                    interfaces = interfacesSet;
                }
            }
            // The remote URL comes from the sending interface's attributes, while the
            // additional-fields flag is read from the interfaceId passed in. Boolean.valueOf
            // yields false for null or any text other than "true".
            remoteWsUrl = integrationManagement.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.REMOTE_WS_URL_ATTR);
            additionalFieldsFile = Boolean.valueOf(integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.ADDITIONAL_FIELDS_FILE));

            /* Remove from Diff Folder if processed */
            jsonParser = new JSONParser();
            // The local server details are stored as JSON. Their "BkpDir" entry is joined directly
            // to the first detail's file name, so the directory value must end with a separator.
            localServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());

            allocDumpFile = localServerjsonObject.get("BkpDir") + interfaceFileSummaryDetailsSet.get(0).getFileName();
            // Only this ".cp" copy is touched, and it is deleted at the end once the file has been
            // reprocessed.
            fileCopy = new File(allocDumpFile + ".cp");

            rejectedSoIdAllocIdSet = new HashSet<String>();
            orgIdSet = new HashSet<String>();
            // The DWH user code is seeded so its organisation record is fetched together with the
            // dealers, in the same Mongo call.
            orgIdSet.add(IntegrationConstants.DWH_USER_CODE);
            prdCodeSet = new HashSet<String>();

            // delete completed records
            statement = connection.prepareStatement("delete from interface.alloc_dump_voucher where file_id_n = ? and status = ?");
            statement.setLong(1, fileId);
            statement.setLong(2, IntegrationConstants.COMPLETED_STATUS);
            int rowsDeleted = statement.executeUpdate();
            TLogger.debug(rowsDeleted + " Rows Deleted..");
            statement.close();

            // fetch all orgId, prdCode
            queryStatement = connection.prepareStatement("select distinct dealer_id, program_code, so_id from interface.alloc_dump_voucher where file_id_n = ?  and status = ?");
            queryStatement.setLong(1, fileId);
            queryStatement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
            queryResultSet = queryStatement.executeQuery();
            while (queryResultSet.next()) {
                orgIdSet.add(queryResultSet.getString("dealer_id"));
                prdCodeSet.add(queryResultSet.getString("program_code"));
            }
            queryResultSet.close();

            // Mongo Data Fetch
            orgMap = mongoUtil.getOrgNodeAccDetailsByRefCode(orgIdSet);
            prdCodeMap = mongoUtil.getProductBySkuCode(prdCodeSet);
            prdCatSet = fossUtility.getIdSet(prdCodeMap, "prd_ctgr");
            prdCatMap = mongoUtil.getProductCatDataByID(prdCatSet);

            // validations
            fossUtility.validateOrgNodeProductDataForVoucherAllocDump(connection, fileId, orgMap, prdCodeMap, prdCatMap, rejectedSoIdAllocIdSet);
            fossUtility.updateAllocDump(rejectedSoIdAllocIdSet, fileId, connection);
            rejectedSoIdAllocIdSet = new HashSet<String>();

            objectMapper = new ObjectMapper();
            transactionIdList = new ArrayList<Long>();
            expDateSet = new HashSet<String>();
            prdCodeExpDateMap = new HashMap<String, Set<String>>();
            soIdMap = new HashMap<String, Map<String, Set<String>>>();
            // The grouping query returns one row per distinct so_id, alloc_no, program_code and
            // expiry date among PROCESSED rows. For example, rows (S1,A1,P1,D1), (S1,A1,P1,D2) and
            // (S1,A1,P2,D1) build {"S1~A1": {P1: [D1, D2], P2: [D1]}}.
            statement = connection.prepareStatement("select so_id, alloc_no, program_code, product_expired_date from interface.alloc_dump_voucher where file_id_n = ? and status = ? group by so_id, alloc_no, program_code, product_expired_date");
            statement.setLong(1, fileId);
            statement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                if (soIdMap.containsKey(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no"))) {
                    if (soIdMap.get(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no")).containsKey(resultSet.getString("program_code"))) {
                        soIdMap.get(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no")).get(resultSet.getString("program_code")).add(resultSet.getString("product_expired_date"));
                    } else {
                        // For a new program code under an existing key, a fresh set and map are
                        // filled and merged in with putAll. Both holders are then replaced, so
                        // later rows never write into a set that is already stored.
                        expDateSet.add(resultSet.getString("product_expired_date"));
                        prdCodeExpDateMap.put(resultSet.getString("program_code"), expDateSet);
                        soIdMap.get(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no")).putAll(prdCodeExpDateMap);
                        expDateSet = new HashSet<String>();
                        prdCodeExpDateMap = new HashMap<String, Set<String>>();
                    }
                } else {
                    // First row for a key: the holder map itself is stored under the key, and new
                    // holders are made so the next key gets its own map.
                    expDateSet.add(resultSet.getString("product_expired_date"));
                    prdCodeExpDateMap.put(resultSet.getString("program_code"), expDateSet);
                    soIdMap.put(resultSet.getString("so_id") + "~" + resultSet.getString("alloc_no"), prdCodeExpDateMap);
                    expDateSet = new HashSet<String>();
                    prdCodeExpDateMap = new HashMap<String, Set<String>>();
                }
            }
            resultSet.close();
            statement.close();
            // The holders are reset, so leftovers from grouping cannot leak into the send loop.
            prdCodeExpDateMap = new HashMap<String, Set<String>>();
            expDateSet = new HashSet<String>();

            // Each group is handled inside its own try, so a failure rejects only that
            // so_id~alloc_no and the loop goes on.
            for (Map.Entry<String, Map<String, Set<String>>> entry : soIdMap.entrySet()) {
                try {
                    // Rebuilt from the first two "~" parts; this is the reference stored on the
                    // interface summary and used to find duplicates.
                    String refData1 = entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1];
                    // check for duplicates
                    duplicateTransactionFlag = false;
                    // A group counts as a duplicate if the sending interface already has a summary
                    // with the same reference in pending-for-response-update, intermediate or
                    // completed status. Only the first matching row's status is kept.
                    statement = connection.prepareStatement("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)".
                            replace("statusIds", IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS + "," + IntegrationConstants.INTERMEDIATE_STATUS + "," + IntegrationConstants.COMPLETED_STATUS));
                    statement.setLong(1, interfaces.getInterfaceId());
                    statement.setString(2, refData1);
                    duplicateResultSet = statement.executeQuery();
                    if (duplicateResultSet.next()) {
                        duplicateTransactionFlag = true;
                        checkPaymentStatus = duplicateResultSet.getLong("status_n");
                    }
                    duplicateResultSet.close();
                    statement.close();

                    if (!duplicateTransactionFlag) {
                        // Fresh lists and flag holder are passed in for each group so the prepare
                        // call can fill them; they are read after it returns.
                        transactionIdList = new ArrayList<Long>();
                        prdCodeExpDateMap = entry.getValue();
                        serialInfoList = new ArrayList<DBObject>();
                        paymentDateFlagObj = new BasicDBObject();
                        responseBean = fossUtility.prepareOrderRequestForVoucherAllocDump(entry.getKey().split("~")[0], entry.getKey().split("~")[1], fileId, interfaceId, connection, prdCodeExpDateMap, prdCodeMap, prdCatMap, orgMap, serialInfoList, transactionIdList, interfaces, paymentDateFlagObj, additionalFieldsFile);
                        // A non-null error code means the request could not be built. The key is
                        // queued for rejection, and convertedRequestData stays null, so nothing is
                        // sent.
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
                            interfaceSummary.setInterfaces(interfaces);

                            // Transaction id list to comma-separated String
                            interfaceSummary.setOriginalRequestData(transactionIdList.toString().replace("[", "").replace("]", "").getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            interfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                            interfaceSummary.setRequestTime(new Date());
                            interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
                            interfaceSummary.setRetryCount(0l);
                            interfaceSummary.setReferenceData1(refData1);
                            interfaceSummary.setReferenceData3(fileId);
                            interfaceSummary.setReferenceData5(IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.toString());
                            // The summary is created IN_QUEUE before the call and then reloaded by
                            // its new transaction id. The catch block relies on that id to flag a
                            // failed send.
                            summary = integrationManagement.createInterfaceSummary(interfaceSummary);
                            summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());

                            TLogger.debug("Invoking webservice..");
                            // The publisher bean is found by the JNDI name stored on the
                            // interface.
                            dataPublisher = (DataPublisher) context.lookup(interfaces.getPublisher());
                            TLogger.debug("Inserting into interface_prd_sl data..");
                            // Serial numbers from the prepare step are written to Mongo under the
                            // group reference before the web service call.
                            mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, refData1);

                            responseBean = dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, interfaces.getInterfaceId());

                            // A publisher status of "Error" moves every PROCESSED row of this
                            // group to ERROR. Its code falls back to SERVICE_ERROR_CODE, and
                            // serviceErrCode is always set here, so the summary ends in ERROR
                            // below.
                            if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                                TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
                                TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
                                serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                serviceResponse = responseBean.getErrorMessage();
                                statusUpdateStatement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
                                statusUpdateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                statusUpdateStatement.setString(2, serviceErrCode);
                                statusUpdateStatement.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error...");
                                statusUpdateStatement.setString(4, entry.getKey().split("~")[0]);
                                statusUpdateStatement.setString(5, entry.getKey().split("~")[1]);
                                statusUpdateStatement.setLong(6, fileId);
                                statusUpdateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                                int rowsUpdated = statusUpdateStatement.executeUpdate();
                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                statusUpdateStatement.close();
                            } else {
                                // Otherwise the response body is parsed as JSON into a map with
                                // res_code, res_msg and payload entries.
                                responseMap = objectMapper.readValue(responseBean.getResponseData(), Map.class);

                                TLogger.debug("Response Code : " + responseMap.get("res_code"));
                                TLogger.debug("Response Message : " + responseMap.get("res_msg"));

                                payLoadMap = (Map<String, Object>) responseMap.get("payload");

                                serviceResponse = responseMap.get("res_msg").toString();

                                statusUpdateStatement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
                                // Parameter 1, the new status, is bound last because it depends on
                                // the result check below; all seven parameters are bound before
                                // executeUpdate.
                                statusUpdateStatement.setString(2, responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : "212");
                                statusUpdateStatement.setString(3, responseMap.get("res_msg").toString() != null ? Utility.getMessage(responseMap.get("res_msg").toString()) : "Internal Server Error...");
                                statusUpdateStatement.setString(4, entry.getKey().split("~")[0]);
                                statusUpdateStatement.setString(5, entry.getKey().split("~")[1]);
                                statusUpdateStatement.setLong(6, fileId);
                                statusUpdateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                                // Success requires res_code "100" and an ord_master_id in the
                                // payload; the rows then await a response update. Any other
                                // outcome marks the rows ERROR and sets serviceErrCode.
                                if (responseMap.get("res_code").toString().equals("100") && payLoadMap.get("ord_master_id") != null) {
                                    statusUpdateStatement.setLong(1, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS);
                                    orderMasterId = payLoadMap.get("ord_master_id").toString();
                                } else {
                                    statusUpdateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                    serviceErrCode = responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                                }
                                int rowsUpdated = statusUpdateStatement.executeUpdate();
                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                statusUpdateStatement.close();
                            }

                            // Summary status is decided in order: PENDING_FOR_RES_UPDATE by
                            // default, INTERMEDIATE if the prepare step set paymentDateFlag, and
                            // ERROR whenever serviceErrCode is set. The last rule to apply wins.
                            if (serviceResponse != null) {
                                if (responseBean.getResponseData() != null) {
                                    // The raw response body is kept as acknowledgement when
                                    // present; otherwise the error message is used.
                                    summary.setAckData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                } else {
                                    summary.setAckData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                                }
                                summary.setAckTime(new Date());
                                // The order master id is stored as a Long, so a non-numeric id
                                // would throw and send this group to the catch block.
                                summary.setReferenceData4(orderMasterId != null ? Long.parseLong(orderMasterId) : null);
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS));
                                paymentDateFlag = false;
                                if (paymentDateFlagObj.containsField("paymentDateFlag")) {
                                    paymentDateFlag = paymentDateFlagObj.getBoolean("paymentDateFlag");
                                }
                                if (paymentDateFlag) {
                                    summary.setStatus(entityManager.find(Status.class, IntegrationConstants.INTERMEDIATE_STATUS));
                                }
                            }

                            if (serviceErrCode != null) {
                                summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                            }
                            integrationManagement.updateInterfaceSummary(summary);
                            // These values live at method scope, so they are cleared here to keep
                            // one group's result from carrying over to the next.
                            serviceResponse = null;
                            serviceErrCode = null;
                            orderMasterId = null;
                        }
                    } else {
                        // A duplicate still in INTERMEDIATE status is not an error; instead, its
                        // payment details are sent as an update.
                        if (checkPaymentStatus.longValue() == IntegrationConstants.INTERMEDIATE_STATUS.longValue()) {
                            // Sorted descending so the first row is the latest payment date; a
                            // null or blank value counts as missing.
                            statement = connection.prepareStatement("select distinct payment_date from interface.alloc_dump_voucher where so_id = ? and alloc_no = ? and file_id_n = ? order by payment_date desc");
                            statement.setString(1, entry.getKey().split("~")[0]);
                            statement.setString(2, entry.getKey().split("~")[1]);
                            statement.setLong(3, fileId);
                            paymentDateResultSet = statement.executeQuery();
                            if (paymentDateResultSet.next() && paymentDateResultSet.getString(1) != null && !paymentDateResultSet.getString(1).trim().isEmpty()) {
                                updatePaymentDtUrl = integrationManagement.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.UPDATE_PAYMENT_DATE_URL);
                                dataPublisher = (DataPublisher) context.lookup(interfaces.getPublisher());
                                TLogger.debug("Update Payment Details..");
                                fossUtility.updatePaymentDetailsForVoucher(entry.getKey().split("~")[0], entry.getKey().split("~")[1], paymentDateResultSet.getString(1), fileId, interfaces, connection, dataPublisher, updatePaymentDtUrl, additionalFieldsFile);
                            } else {
                                // An intermediate duplicate without a payment date has its
                                // PROCESSED rows marked with the invalid payment date error.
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
                            // Any other duplicate is marked ERROR. The message appends so_id and
                            // alloc_no with no separator, so S1 and A1 read as "S1A1".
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
                    if (duplicateResultSet != null) {
                        duplicateResultSet.close();
                    }
                } catch (Exception exception) {
                    TLogger.error("Error message:: " + exception.getMessage(), exception);
                    TLogger.debug("Rejection Case : SO_ID~ALLOC_NO :: " + entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1]);
                    rejectedSoIdAllocIdSet.add(entry.getKey().split("~")[0] + "~" + entry.getKey().split("~")[1]);
                    // Set error status for unhandled exception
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
                // Cleared after every group, so a group whose prepare step fails is not sent with
                // the previous group's request.
                convertedRequestData = null;
            }
            // Applies the rejections gathered during the send loop, the same way as after
            // validation.
            fossUtility.updateAllocDump(rejectedSoIdAllocIdSet, fileId, connection);

            // The count query returns one row. Its count is moved from error to success; for
            // example, success 40, error 10 and a count of 6 become 46 and 4.
            statement = connection.prepareStatement("select count(1) from interface.alloc_dump_voucher where file_id_n = ? and status in (statusIds)".replace("statusIds", IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS + "," + IntegrationConstants.COMPLETED_STATUS));
            statement.setLong(1, fileId);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                interfaceFileSummary.setSuccessCount(interfaceFileSummary.getSuccessCount() + resultSet.getLong(1));
                interfaceFileSummary.setErrorCount(interfaceFileSummary.getErrorCount() - resultSet.getLong(1));
            }
            resultSet.close();
            statement.close();

            /* set file summary status */
            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
            interfaceFileSummary.setProcessedOn(new Date());
            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
            interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
            // Reloaded after the update so the counts and detail list below reflect the stored
            // record.
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(interfaceFileSummary.getFileId());

            // all records succeeded: drop the rejected file entry
            if (interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary.getSuccessCount().longValue()) {
                for (Object detailsItem : interfaceFileSummary.getFileSummaryDetails()) {
                    InterfaceFileSummaryDetails details = (InterfaceFileSummaryDetails) detailsItem;
                    if (details.getFileType().equalsIgnoreCase(IntegrationConstants.REJECTED_FILE_TYPE_CHAR)) {
                        fileDetailsId = details.getFileDetailsId();
                        break;
                    }
                }
            }
            if (fileDetailsId != null) {
                integrationManagement.removeInterfaceFileSummaryDetails(fileDetailsId);
            }

            // Rows awaiting a response update have already been counted and recorded in summaries,
            // so they are purged from staging. ERROR rows stay in the table.
            statement = connection.prepareStatement("delete from interface.alloc_dump_voucher where file_id_n = ? and status = ?");
            statement.setLong(1, fileId);
            statement.setLong(2, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS);
            int successRecordsDeleted = statement.executeUpdate();
            TLogger.debug(successRecordsDeleted + " Rows Deleted..");

            resultSet.close();
            statement.close();

            // The backup copy is removed only after the whole run has succeeded; a failure leaves
            // it in place.
            if (fileCopy.exists()) {
                fileCopy.delete();
            }
        } catch (Exception e) {
            TLogger.error("Unhandled Exception -->", e);
            throw e;
        } finally {
            // The connection is closed whether or not the run succeeded; the locals cleared below
            // hold only references.
            if (connection != null) {
                connection.close();
            }
            interfaceSummary = null;;
            summary = null;
            allocDumpFile = null;
            fileCopy = null;
            jsonParser = null;
            localServerjsonObject = null;
            interfaceFileSummaryDetailsSet = null;
            interfaceFileSummary = null;
            dataPublisher = null;
            responseBean = null;
            mongoUtil = null;
            context = null;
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
            if (spareStatement != null) {
                spareStatement.close();
            }

            if (statusUpdateStatement != null) {
                statusUpdateStatement = null;
            }

            if (updateStatement != null) {
                updateStatement.close();
            }

            module = null;
            interfaces = null;
            if (queryResultSet != null) {
                queryResultSet.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
            if (paymentDateResultSet != null) {
                paymentDateResultSet.close();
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
            fileDetailsId = null;
            // Reports the total run time measured from startTime in milliseconds, on success and
            // failure alike.
            TLogger.debug("Sales Allocation (Vouchers - Alloc Dump) completed at " + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId + " and took " + (System.currentTimeMillis() - startTime) + " milli seconds");
        }
    }
}
