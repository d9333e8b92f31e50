/*
 * Loads one received starter-pack allocation dump into the staging table interface.sp_alloc_dump
 * and publishes it one order at a time. processRequest moves the data and control files to backup
 * folders and sorts a working copy with an external script. It then validates each line and
 * batch-inserts it as a processed or an error row, and marks rows of failed orders and rows whose
 * ICCID repeats. Each remaining so_id/alloc_id pair is either rejected as an existing transaction,
 * sent as a payment-date update, or turned into one stock-entry request. That request is logged as
 * an InterfaceSummary, handed with its serial list to mongoUtil and sent through a DataPublisher
 * looked up by JNDI. All steps share one JDBC connection and the failed so_id and alloc_id sets,
 * which grow while publishing; at the end the file summary gets the status counts and rows left in
 * pending status are deleted.
 */
package com.evvatia.integration.services.merger;

import static com.evvatia.integration.services.interfaces.IntegrationConstants.*;
import static com.evvatia.integration.services.util.Utility.getMessage;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Session Bean implementation class SPAllocDumpMerger
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class SPAllocDumpMerger implements CSVMerger {

    /**
     * Container-injected entity manager; in this class it is used only to look up Status entities
     * by id when setting summary and file statuses.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;
    /**
     * Supplies the interface definition, its configuration attributes and the file summary, and
     * creates, reloads and updates the InterfaceSummary records written per published order.
     */
    @EJB
    IntegrationManagementLocal integrationManagementLocal;
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    @EJB
    LookupMappingLocal lookupMapping;

    /**
     * Runs the whole load-and-publish flow for one file of one interface. Both ids must be
     * non-null; a null id raises processReceivedFilesException from inside the outer try, so it
     * passes through the outer catch blocks. ApplicationException is rethrown unchanged, while
     * NullPointerException, PersistenceException and any other exception are logged and wrapped in
     * StockDumpMergerException. Errors on a single so_id/alloc_id pair during publishing are
     * recorded on that pair's rows and do not stop the loop.
     */
    public void processRequest(Long interfaceId, Long fileId) throws ApplicationException {
        // Kept as a Long so the finally block can log the elapsed milliseconds and then null it
        // like every other local.
        Long startTime = System.currentTimeMillis();
        TLogger.debug("Starter Packs - Alloc Dump Started >> Interface ID ::" + interfaceId
                + " , File ID :: " + fileId);

        // Every local is declared before the try so that the finally block can reach it to close
        // JDBC objects and clear references.
        Interfaces interfaces = null;
        Interfaces publisherInterfaces = null;
        InterfaceSummary interfaceSummary = null,
                summary = null;
        InterfaceFileSummary interfaceFileSummary = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;

        JSONObject localServerJsonObject = null,
                validatedJsonObject = null;
        JSONParser jsonParser = null;

        // srcFile and destFile are reused for both the data file and the control file moves;
        // fileCopy is the sorted working copy that the reader consumes.
        File fileCopy = null,
                srcFile = null,
                destFile = null;
        BufferedReader reader = null;
        Process process = null;
        Context context = null;
        Connection connection = null;
        // statement is reused in sequence for the insert batch, the bulk status updates, the
        // duplicate-ICCID query, the pair loop, the count query and the final delete; statement1
        // and statement2 serve per-pair queries and updates inside the loop.
        PreparedStatement statement = null,
                statement1 = null,
                statement2 = null;
        ResultSet resultSet = null,
                resultSet1 = null,
                resultSet2 = null;

        ObjectMapper objectMapper = null;
        List<String> validationConfList = null,
                dataList = null;
        List<Long> transactionIdList = null;

        // responseMap holds the publisher's JSON response and payLoadMap its "payload" object,
        // from which ord_master_id is read.
        Map<String, Object> responseMap = null,
                payLoadMap = null;

        // orgBuffer holds the order header taken from the first row of a pair and prodBuffer the
        // product groups and row details; together they form the request text for one pair.
        StringBuffer orgBuffer = null,
                prodBuffer = null;

        String publisherInterface = null,
                csvDelimiter = null,
                fieldValidationConf = null,
                validationConfDelimiter = null,
                fileName = null,
                line = null,
                resultString = null,
                tempStr = null,
                convertedRequestData = null,
                previousProd = null,
                remoteWsUrl = null,
                exceptionMessage = null,
                errorCode = null,
                serviceResponse = null,
                serviceErrCode = null,
                orderMasterId = null;

        // Per pair, true when a summary for the same so_id~alloc_id already exists in pending,
        // intermediate or completed status; that pair is then not republished.
        Boolean duplicateTransactionFlag = null;
        // Becomes true when any row of the current pair has a blank payment date, which makes the
        // pair's summary INTERMEDIATE instead of pending.
        boolean paymentDateFlag = false;

        // Filled while reading lines and again on each publish failure; they drive the bulk error
        // updates and are also passed to fossUtility for every request it prepares.
        Set<String> failedSoIdSet = null;
        Set<String> failedAllocIdSet = null;
        List<DBObject> serialInfoList = null;
        // Read from the interface attributes and passed unchanged to fossUtility with each
        // stock-entry request.
        Long maxSerialCount = null;

        String updatePaymentDtUrl = null;
        // Status of the existing summary found for a duplicate pair; only INTERMEDIATE leads to a
        // payment-date update, any other status to a duplicate-transaction error.
        Long checkPaymentStatus = null;
        // Set by the per-pair catch and cleared at the end of every iteration, so the error update
        // runs only for the pair that failed.
        boolean exceptionFlag = false;
        String exceptionMessage1 = null;

        // serialKeySet holds ICCIDs already seen in the duplicate query; the invalid so_id and
        // alloc_id sets drive the duplicate-record update.
        Set<String> validSoidSet = null;
        Set<String> invalidSoidSet = null;
        Set<String> validAllocSet = null;
        Set<String> invalidAllocIdSet = null;
        Set<String> serialKeySet = null;
        ResultSet filterResultSet = null;
        // Summed from the per-status counts at the end and written to the file summary.
        Long successCount = 0L,
                errorCount = 0L;
        // Header text that is skipped when a line matches it, ignoring case and surrounding
        // spaces.
        String headers = null;
        // Chooses between the second-file and the standard validation and header attributes.
        Boolean additionalFieldsFile = false;
        try {
            if (interfaceId == null) {
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }
            if (fileId == null) {
                TLogger.error("File ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
            }
            // The interface must exist; otherwise processing stops before any file is touched.
            interfaces = integrationManagementLocal.getInterfaceById(interfaceId);

            if (interfaces == null) {
                TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
            }
            // Only the first entry of the file summary details is used for file names; an empty
            // detail list makes get(0) throw, which the outer catch wraps.
            interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(fileId);

            interfaceFileSummaryDetails = new ArrayList<InterfaceFileSummaryDetails>();
            interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());

            jsonParser = new JSONParser();
            // The local server details are a JSON object; the keys read are Dir, BkpDir, CtlDir
            // and CtlBkpDir.
            localServerJsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());

            // Dir is joined directly to the file name, so it must end with a path separator,
            // whereas the backup paths get File.separator inserted.
            fileName = localServerJsonObject.get("Dir") + interfaceFileSummaryDetails.get(0).getFileName();
            // The source is deleted only when Utility.backupFile reports success, so a failed
            // backup leaves the received file where it was.
            if (localServerJsonObject.get("BkpDir") != null) {
                srcFile = new File(fileName);
                destFile = new File((String) localServerJsonObject.get("BkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            // The control file is moved only when CtlBkpDir is set, and its source path is built
            // from CtlDir and the control file name.
            if (localServerJsonObject.get("CtlBkpDir") != null) {
                srcFile = new File(localServerJsonObject.get("CtlDir") + interfaceFileSummaryDetails.get(0).getControlFileName());
                destFile = new File((String) localServerJsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }
            // All further reading is from the backed-up file; BkpDir is joined here without a
            // separator, so it must end with one for this path to name the file moved above.
            fileName = localServerJsonObject.get("BkpDir") + interfaceFileSummaryDetails.get(0).getFileName(); // this is for Backup file

            // The sort runs on a ".cp" copy so the backup itself stays as received; the copy is
            // deleted only after publishing and counting succeed.
            fileCopy = new File(fileName + ".cp");
            FileUtils.copyFile(new File(fileName), fileCopy);

            TLogger.debug("Sort file script is initiated for file :: " + fileCopy.getPath());
            // The script gets the copy's path as both input and output, so it sorts the copy in
            // place.
            process = Runtime.getRuntime().exec(SORT_ALLOC_DUMP_SCRIPT + " " + fileCopy.getPath() + " " + fileCopy.getPath());
            // waitFor blocks until the script ends, so the reader opened next sees the sorted
            // content; the exit code is only logged.
            TLogger.debug("Process : waitFor() :: " + process.waitFor());
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileCopy.getPath()))));

            // Long.valueOf throws NumberFormatException for a missing or non-numeric attribute,
            // which the outer catch wraps.
            maxSerialCount = Long.valueOf(integrationManagementLocal.getInterfaceAttributeValue(interfaceId, MAX_SERIAL_COUNT_ATTR));
            publisherInterface = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, PUBLISHER_INTERFACE_ATTR);
            csvDelimiter = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, CSV_DELIMETER_ATTR);

            // Boolean.valueOf yields true only for "true" in any letter case; any other value,
            // null included, selects the standard configuration.
            additionalFieldsFile = Boolean.valueOf(integrationManagementLocal.getInterfaceAttributeValue(interfaceId, ADDITIONAL_FIELDS_FILE));
            validationConfDelimiter = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, VALIDATION_CONF_DELIMITER_ATTR);

            if (additionalFieldsFile) {
                fieldValidationConf = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, SECOND_FILE_VALIDATION_CONF_ATTR);
                headers = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, SECOND_FILE_HEADER_VALIDATION_ATTR);
            } else {
                fieldValidationConf = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, FIELD_VALIDATION_CONF_ATTR);
                headers = integrationManagementLocal.getInterfaceAttributeValue(interfaceId, FILE_HEADER_ATTR);
            }

            // String.split treats the configured delimiter as a regular expression, so regex
            // metacharacters in it must be escaped in the attribute.
            validationConfList = Arrays.asList(fieldValidationConf.split(validationConfDelimiter));

            //Inserting file data into the "sp_alloc_dump" DB
            context = new InitialContext();
            // A plain JDBC connection is opened with the configured driver, URL and credentials;
            // all staging-table SQL in this method uses this single connection.
            Class.forName(INTERFACE_JDBC_DRIVER);
            connection = DriverManager.getConnection(INTERFACE_JDBC_URL, INTERFACE_JDBC_USER, INTERFACE_JDBC_PASS);
            // Twenty parameters: the fifteen file columns plus the so_id derived from do_id, the
            // file id, status, error code and error message.
            statement = connection.prepareStatement("INSERT INTO interface.sp_alloc_dump"
                    + "(iccid, msisdn, imsi, do_id, so_id, dealer_id, branch_code, brand, product_expired_date, so_creation_date, "
                    + "alloc_id, program_code, program_name, type, alloc_date, payment_date, file_id, status, error_code, error_message)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            failedSoIdSet = new HashSet<String>();
            failedAllocIdSet = new HashSet<String>();

            // recordCount counts every inserted line, valid or not, and decides when the batch is
            // flushed; dataLen is the field count of the current line.
            int recordCount = 0,
                    dataLen = 0;

            while ((line = reader.readLine()) != null) {
                // Blank lines and the header line are skipped and not counted.
                if (line.trim().isEmpty() || line.trim().equalsIgnoreCase(headers.trim())) {
                    continue;
                }
                try {
                    // String.split drops trailing empty fields; with a comma delimiter "a,b,"
                    // gives two fields but "a,b, " gives three, so the appended space keeps an
                    // empty last column.
                    if (line.endsWith(FIELD_DELIMITER)) {
                        line += " ";
                    }
                    dataList = Arrays.asList(line.split(csvDelimiter));
                    // basicValidation returns a JSON object whose STATUS, errorCode and
                    // errorMessage entries decide how the line is stored.
                    validatedJsonObject = Utility.basicValidation(validationConfList, dataList, line);

                    // A valid line maps fields 0 to 14 straight to the columns, and the row is
                    // stored as PROCESSED with no error code or message.
                    if ("SUCCESS".equalsIgnoreCase((String) validatedJsonObject.get("STATUS"))) {
                        statement.setString(1, dataList.get(0));//iccid
                        statement.setString(2, dataList.get(1));//msisdn
                        statement.setString(3, dataList.get(2));//imsi
                        statement.setString(4, dataList.get(3));//do_id
                        tempStr = dataList.get(3);
                        // so_id is the part of do_id after its last slash: "D1/S22" gives "S22";
                        // with no slash lastIndexOf returns -1, so the whole do_id is used.
                        statement.setString(5, tempStr.substring(tempStr.lastIndexOf("/") + 1));//so_id
                        statement.setString(6, dataList.get(4));//dealer_id
                        statement.setString(7, dataList.get(5));//branch_code
                        statement.setString(8, dataList.get(6));//brand
                        statement.setString(9, dataList.get(7));//product_expired_date
                        statement.setString(10, dataList.get(8));//so_creation_date
                        statement.setString(11, dataList.get(9));//alloc_id
                        statement.setString(12, dataList.get(10));//program_code
                        statement.setString(13, dataList.get(11));//program_name
                        statement.setString(14, dataList.get(12));//type
                        statement.setString(15, dataList.get(13));//alloc_date
                        statement.setString(16, dataList.get(14));//payment_date
                        statement.setString(17, fileId.toString());
                        statement.setString(18, PROCESSED_STATUS.toString());
                        statement.setString(19, null);
                        statement.setString(20, null);
                        statement.addBatch();

                    } else {
                        // An invalid line is still stored, as an ERROR row; each column is guarded
                        // by the field count so a short line gets empty strings for missing
                        // columns instead of throwing.
                        dataLen = dataList.size();
                        statement.setString(1, dataLen > 0 ? dataList.get(0) : "");//iccid
                        statement.setString(2, dataLen > 1 ? dataList.get(1) : "");//msisdn
                        statement.setString(3, dataLen > 2 ? dataList.get(2) : "");//imsi
                        statement.setString(4, dataLen > 3 ? dataList.get(3) : "");//do_id
                        if (dataLen > 3) {
                            tempStr = dataList.get(3);
                            statement.setString(5, tempStr.substring(tempStr.lastIndexOf("/") + 1));//so_id
                            // A non-blank so_id from a failed line is remembered so valid rows of
                            // the same order can be failed later.
                            if (!tempStr.substring(tempStr.lastIndexOf("/") + 1).trim().isEmpty()) {
                                failedSoIdSet.add(tempStr.substring(tempStr.lastIndexOf("/") + 1));
                                // The alloc_id at field 9 is collected only when the error is not
                                // the column-mismatch code and the value is non-blank.
                                if (!validatedJsonObject.get("errorCode").toString().equalsIgnoreCase(COLUMNS_MISMATCH_ERR_CODE.toString()) && !dataList.get(9).trim().isEmpty()) {
                                    failedAllocIdSet.add(dataList.get(9));
                                }
                            }
                        } else {
                            // With fewer than four fields there is no do_id, so so_id is stored as
                            // null.
                            statement.setString(5, null);
                        }

                        statement.setString(6, dataLen > 4 ? dataList.get(4) : "");//dealer_id
                        statement.setString(7, dataLen > 5 ? dataList.get(5) : "");//branch_code
                        statement.setString(8, dataLen > 6 ? dataList.get(6) : "");//brand
                        statement.setString(9, dataLen > 7 ? dataList.get(7) : "");//product_expired_date
                        statement.setString(10, dataLen > 8 ? dataList.get(8) : "");//so_creation_date
                        statement.setString(11, dataLen > 9 ? dataList.get(9) : "");//alloc_id
                        statement.setString(12, dataLen > 10 ? dataList.get(10) : "");//program_code
                        statement.setString(13, dataLen > 11 ? dataList.get(11) : "");//program_name
                        statement.setString(14, dataLen > 12 ? dataList.get(12) : "");//type
                        statement.setString(15, dataLen > 13 ? dataList.get(13) : "");//alloc_date
                        statement.setString(16, dataLen > 14 ? dataList.get(14) : "");//payment_date

                        statement.setString(17, fileId.toString());
                        statement.setString(18, ERROR_STATUS.toString());
                        statement.setString(19, validatedJsonObject.get("errorCode").toString());
                        statement.setString(20, (String) validatedJsonObject.get("errorMessage"));

                        statement.addBatch();
                    }
                    // The batch is sent every 1000 lines; for 2500 lines it runs at 1000 and 2000,
                    // and the last 500 are sent after the loop.
                    recordCount++;
                    if (recordCount % 1000 == 0) {
                        statement.executeBatch();
                    }
                } catch (Exception exception) {
                    TLogger.error("Unhandled Exception : " + exception.getMessage());
                    throw exception;
                }
            }
            reader.close();
            TLogger.debug("Remaining Record Count : " + recordCount);
            // Sends the remainder; when the count is an exact multiple of 1000 nothing is pending
            // and the call is skipped.
            if (recordCount % 1000 > 0) {
                statement.executeBatch();
            }

            statement.close();
            TLogger.debug("File data inserted into the DB Successfully..");

            // Runs only when both sets are non-empty. The two IN lists are matched independently,
            // so any row of this file pairing a listed so_id with a listed alloc_id becomes ERROR.
            // Valid rows sharing an order with a failed line thus leave PROCESSED status, which
            // keeps them out of the publishing query below; their error code stays null.
            if (!failedAllocIdSet.isEmpty() && !failedSoIdSet.isEmpty()) {
                statement = connection.prepareStatement("update interface.sp_alloc_dump set status = ? where so_id in (soIds) and alloc_id in (allocIds) and file_id = ?"
                        .replace("soIds", placeholders(failedSoIdSet.size())).replace("allocIds", placeholders(failedAllocIdSet.size())));
                statement.setString(1, ERROR_STATUS.toString());
                int parameterIndex = bindValues(statement, 2, failedSoIdSet);
                parameterIndex = bindValues(statement, parameterIndex, failedAllocIdSet);
                statement.setString(parameterIndex, fileId.toString());
                int rowsUpdated = statement.executeUpdate();
                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                statement.close();
            }

            //Only the first so_id/alloc_id of an ICCID that occurs more than once in the file is kept, the others are duplicates
            statement = connection.prepareStatement("select iccid, so_id,alloc_id from interface.sp_alloc_dump where iccid in (select iccid "
                    + "from interface.sp_alloc_dump where file_id = ? group by iccid having count(iccid) > 1) and file_id = ? order by (iccid, so_id,alloc_id) desc");
            // The subquery picks ICCIDs that occur more than once in this file; the outer rows are
            // sorted descending on the (iccid, so_id, alloc_id) row value.
            statement.setString(1, fileId.toString());
            statement.setString(2, fileId.toString());
            filterResultSet = statement.executeQuery();

            validSoidSet = new HashSet<String>();
            invalidSoidSet = new HashSet<String>();
            validAllocSet = new HashSet<String>();
            invalidAllocIdSet = new HashSet<String>();
            serialKeySet = new HashSet<String>();

            // The first row seen for an ICCID is kept and every later one is marked invalid; with
            // the descending sort, rows (S2, A2) and (S1, A1) for one ICCID keep S2/A2 and mark
            // S1/A1.
            while (filterResultSet.next()) {
                if (serialKeySet.contains(filterResultSet.getString(1))) {
                    invalidSoidSet.add(filterResultSet.getString(2));
                    invalidAllocIdSet.add(filterResultSet.getString(3));
                } else {
                    validSoidSet.add(filterResultSet.getString(2));
                    validAllocSet.add(filterResultSet.getString(3));
                    serialKeySet.add(filterResultSet.getString(1));
                }
            }
            statement.close();
            // Every row of this file whose so_id and alloc_id are both in the invalid sets gets
            // the duplicate-record code and message, not only the rows with the repeated ICCID.
            if (!invalidSoidSet.isEmpty()) {
                TLogger.debug("Entry in invalid update");
                TLogger.debug("invalid set.." + invalidSoidSet + ":::::" + invalidAllocIdSet);
                statement = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? "
                        + "where so_id in (soIds) and alloc_id in (allocIds) and file_id = ?"
                        .replace("soIds", placeholders(invalidSoidSet.size())).replace("allocIds", placeholders(invalidAllocIdSet.size())));
                statement.setString(1, ERROR_STATUS.toString());
                statement.setString(2, DUPLICATE_RECORD_ERR_CODE.toString());
                statement.setString(3, DUPLICATE_RECORD_ERR_MSG);
                int parameterIndex = bindValues(statement, 4, invalidSoidSet);
                parameterIndex = bindValues(statement, parameterIndex, invalidAllocIdSet);
                statement.setString(parameterIndex, fileId.toString());
                int updatedRows = statement.executeUpdate();
                TLogger.debug(updatedRows + " Rows updated Sucessfully..");

                statement.close();
            }

            // The publisher comes from the PUBLISHER_INTERFACE_ATTR id when set; otherwise the
            // module's interfaces are scanned and the last one of SEND_TRANS_TYPE wins, as the
            // loop does not stop at the first match.
            if (publisherInterface != null && !publisherInterface.isEmpty()) {
                publisherInterfaces = integrationManagementLocal.getInterfaceById(Long.valueOf(publisherInterface));
            } else {
                for (Interfaces interFace : interfaces.getModule().getInterfaces()) {
                    if (interFace.getInterfaceType().equals(SEND_TRANS_TYPE)) {
                        publisherInterfaces = interFace;
                    }
                }
            }

            // Covers publishing, counting and the cleanup delete; any exception from here is
            // wrapped as StockDumpMergerException, and the sorted working copy then stays on disk.
            try {
                // If no publisher interface was found this dereference throws and the whole
                // publishing stage is wrapped as an unhandled exception.
                remoteWsUrl = integrationManagementLocal.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(), REMOTE_WS_URL_ATTR);
                resultString = "";

                // Marks a failure while preparing the stock-entry request for the current pair; it
                // is cleared after the pair's rows are set to ERROR.
                boolean isException = false;

                objectMapper = new ObjectMapper();
                orgBuffer = new StringBuffer();
                prodBuffer = new StringBuffer();
                // Collects the alloc_dump_id of each row sent in the current request; cleared
                // after each pair.
                transactionIdList = new ArrayList<Long>();

                // Each distinct so_id/alloc_id pair still in PROCESSED status is one order and
                // becomes at most one request; failed and duplicate rows were already moved out of
                // that status.
                statement = connection.prepareStatement("select distinct so_id, alloc_id from interface.sp_alloc_dump"
                        + " where file_id = ? and status = ? order by so_id, alloc_id");
                statement.setString(1, fileId.toString());
                statement.setString(2, PROCESSED_STATUS.toString());
                resultSet = statement.executeQuery();

                // Each pair runs in its own try, so one pair's failure marks only that pair and
                // the loop continues with the next one.
                while (resultSet.next()) {
                    try {
                        // Both flags are reset per pair so values from the previous pair do not
                        // leak into this one.
                        duplicateTransactionFlag = false;
                        paymentDateFlag = false;

                        // The status list is built from constants into the SQL text; the reference
                        // key is "so_id~alloc_id", for example "S22~A7", the same form written
                        // into new summaries.
                        statement1 = connection.prepareStatement("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)"
                                .replace("statusIds", PENDING_FOR_RES_UPDATE_STATUS + "," + INTERMEDIATE_STATUS + "," + COMPLETED_STATUS));
                        statement1.setLong(1, publisherInterfaces.getInterfaceId());
                        statement1.setString(2, resultSet.getString(1) + "~" + resultSet.getString(2));
                        resultSet2 = statement1.executeQuery();

                        // Only the first matching summary is read; its status later chooses
                        // between the payment update and the duplicate error.
                        if (resultSet2.next()) {
                            duplicateTransactionFlag = true;
                            checkPaymentStatus = resultSet2.getLong("status_n");
                        }
                        resultSet2.close();
                        statement1.close();

                        if (!duplicateTransactionFlag) {
                            // Rows are ordered by program_code first so that rows of one product
                            // are adjacent, which the grouping below relies on; iccid is cast to
                            // numeric so it sorts by value.
                            statement1 = connection.prepareStatement("select iccid, msisdn, imsi, do_id, so_id, dealer_id, branch_code, "
                                    + "brand, product_expired_date, so_creation_date, alloc_id, program_code, program_name, "
                                    + "type, alloc_date, payment_date, file_id, status, error_code, error_message, "
                                    + "alloc_dump_id from interface.sp_alloc_dump where so_id = ? and alloc_id = ? and file_id = ? and status = ? order by program_code, "
                                    + "product_expired_date, iccid::numeric");

                            statement1.setString(1, resultSet.getString(1));
                            statement1.setString(2, resultSet.getString(2));
                            statement1.setString(3, fileId.toString());
                            statement1.setString(4, PROCESSED_STATUS.toString());
                            resultSet1 = statement1.executeQuery();

                            while (resultSet1.next()) {
                                // The header is taken only from the first row of the pair: do_id,
                                // so_id, alloc_id, dealer_id, branch_code, alloc_date, type and
                                // payment_date, closed by CSV_SPLITTER_1.
                                if (orgBuffer.toString().isEmpty()) {
                                    orgBuffer.append(resultSet1.getString(4)).append(FIELD_DELIMITER) //do_id
                                            .append(resultSet1.getString(5)).append(FIELD_DELIMITER)//so_id
                                            .append(resultSet1.getString(11)).append(FIELD_DELIMITER)//alloc_id
                                            .append(resultSet1.getString(6)).append(FIELD_DELIMITER)//dealer_id
                                            .append(resultSet1.getString(7)).append(FIELD_DELIMITER)//branch_code
                                            .append(resultSet1.getString(15)).append(FIELD_DELIMITER)//alloc_date
                                            .append(resultSet1.getString(14)).append(FIELD_DELIMITER)//type
                                            .append(resultSet1.getString(16)).append(CSV_SPLITTER_1);//payment_date
                                }
                                // The first row opens the first product group as its program_code
                                // followed by CSV_SPLITTER_3.
                                if (previousProd == null) {
                                    previousProd = resultSet1.getString(12);
                                    prodBuffer.append(resultSet1.getString(12)).append(CSV_SPLITTER_3);

                                }

                                // A change of program_code closes the group with CSV_SPLITTER_2
                                // and opens a new one; for codes P1, P1, P2 the text is P1,
                                // SPLITTER_3, row1, row2, SPLITTER_2, P2, SPLITTER_3, row3.
                                if (!prodBuffer.toString().isEmpty() && !previousProd.equals(resultSet1.getString(12))) {
                                    prodBuffer.append(CSV_SPLITTER_2);
                                    previousProd = resultSet1.getString(12);

                                    prodBuffer.append(resultSet1.getString(12)).append(CSV_SPLITTER_3);
                                }
                                // Each row adds iccid, msisdn, imsi, product expiry date and
                                // payment date, ended by CSV_CAP_DELIMITER.
                                prodBuffer.append(resultSet1.getString(1)).append(FIELD_DELIMITER) //iccid
                                        .append(resultSet1.getString(2)).append(FIELD_DELIMITER)//msisdn
                                        .append(resultSet1.getString(3)).append(FIELD_DELIMITER)//imsi
                                        .append(resultSet1.getString(9)).append(FIELD_DELIMITER)//product_expiry_date
                                        .append(resultSet1.getString(16)).append(CSV_CAP_DELIMITER);//payment_date

                                // One blank or null payment date in the pair is enough to set the
                                // flag.
                                if ((resultSet1.getString(16) == null || resultSet1.getString(16).trim().isEmpty())
                                        && !paymentDateFlag) {
                                    paymentDateFlag = true;
                                }
                                // Column 21 is alloc_dump_id, kept so the summary can list the
                                // rows sent in the request.
                                transactionIdList.add(resultSet1.getLong(21));
                            }
                            resultSet1.close();
                            statement1.close();

                            // A pair whose rows could not be read leaves both buffers empty and
                            // sends nothing.
                            if (!orgBuffer.toString().isEmpty() && !prodBuffer.toString().isEmpty()) {
                                resultString = orgBuffer.toString() + prodBuffer.toString();

                                if (!resultString.isEmpty()) {
                                    // A fresh list per pair is passed to fossUtility and later to
                                    // mongoUtil with this pair's key.
                                    serialInfoList = new ArrayList<DBObject>();
                                    //call method to create request and pass the above mandatory info
                                    try {
                                        TLogger.debug("Stock Entry..");
                                        // fossUtility builds the request from the header and
                                        // product text; it also receives the connection, the file
                                        // and interface ids and the shared failed sets.
                                        responseBean = fossUtility.prepareStockEntryRequestForSpAllocDump(resultString, STOCK_ENTRY_ORDER_NAME,
                                                STOCK_ENTRY_ORDER_TYPE, publisherInterfaces, connection, fileId.toString(), interfaceId, failedSoIdSet, failedAllocIdSet, serialInfoList, maxSerialCount, additionalFieldsFile);
                                        if (responseBean.getErrorCode() != null) {
                                            isException = true;
                                            errorCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
                                            exceptionMessage = responseBean.getErrorMessage();
                                        } else {
                                            convertedRequestData = responseBean.getResponseData();
                                        }
                                    } catch (Exception exception) {
                                        // A message of the form "code,text" is split at the first
                                        // comma: "305,Bad ICCID" gives code "305" and message "Bad
                                        // ICCID"; without a comma the whole message becomes the
                                        // error text.
                                        isException = true;
                                        if (exception.getMessage() != null && exception.getMessage().contains(",")) {
                                            errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
                                            exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);

                                        } else {
                                            exceptionMessage = exception.getMessage();
                                        }
                                    }

                                    TLogger.debug("isException : " + isException);

                                    if (isException) {
                                        TLogger.debug("Exception occured..");
                                        statement2 = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? "
                                                + "where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
                                        // JDBC binds parameters by index, so setting them out of
                                        // order is harmless; a default code and message are used
                                        // when none were captured.
                                        statement2.setString(2, errorCode != null ? errorCode : "212");
                                        statement2.setString(3, exceptionMessage != null ? getMessage(exceptionMessage) : "Internal Server Error..");
                                        statement2.setString(1, ERROR_STATUS.toString());
                                        statement2.setString(4, resultSet.getString(1));
                                        statement2.setString(5, resultSet.getString(2));
                                        statement2.setString(6, fileId.toString());
                                        statement2.setString(7, PROCESSED_STATUS.toString());

                                        int rowsUpdated = statement2.executeUpdate();
                                        TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");

                                        statement2.close();
                                        isException = false;
                                    }

                                    // A blank request means preparation failed, so nothing is
                                    // published for this pair.
                                    if (convertedRequestData != null && !convertedRequestData.trim().isEmpty()) {
                                        // If both parts of the pair are already in the failed
                                        // sets, the pair is not published and every row matching
                                        // the failed sets is moved to ERROR instead.
                                        if (failedSoIdSet.contains(resultSet.getString(1)) && failedAllocIdSet.contains(resultSet.getString(2))) {
                                            statement1 = connection.prepareStatement("update interface.sp_alloc_dump set status = ? where so_id in (soIds) and alloc_id in (allocIds) and file_id = ?"
                                                    .replace("soIds", placeholders(failedSoIdSet.size())).replace("allocIds", placeholders(failedAllocIdSet.size())));
                                            statement1.setString(1, ERROR_STATUS.toString());
                                            int parameterIndex = bindValues(statement1, 2, failedSoIdSet);
                                            parameterIndex = bindValues(statement1, parameterIndex, failedAllocIdSet);
                                            statement1.setString(parameterIndex, fileId.toString());
                                            int rowsUpdated = statement1.executeUpdate();
                                            TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");

                                            statement1.close();
                                        } else {

                                            interfaceSummary = new InterfaceSummary();
                                            interfaceSummary.setInterfaces(publisherInterfaces);
                                            // The row ids are saved as text without brackets: a
                                            // list [5, 6] becomes "5, 6", encoded with
                                            // FILE_ENCODE_FORMAT.
                                            interfaceSummary.setOriginalRequestData(transactionIdList.toString().replace("[", "").replace("]", "").getBytes(FILE_ENCODE_FORMAT));
                                            interfaceSummary.setRequestData(convertedRequestData.getBytes(FILE_ENCODE_FORMAT));
                                            interfaceSummary.setRequestTime(new Date());
                                            // New summaries start IN_QUEUE with no retries; the
                                            // per-pair catch moves one that stays IN_QUEUE to
                                            // ERROR.
                                            interfaceSummary.setStatus(entityManager.find(Status.class, IN_QUEUE_STATUS));
                                            interfaceSummary.setRetryCount(0L);
                                            interfaceSummary.setReferenceData1(resultSet.getString(1) + "~" + resultSet.getString(2));//so_id~alloc_id
                                            interfaceSummary.setReferenceData3(fileId);
                                            interfaceSummary.setReferenceData5(STOCK_ENTRY_ORDER_TYPE.toString());
                                            // The created summary is reloaded by its transaction
                                            // id, and later status and ack updates are applied to
                                            // that reloaded entity.
                                            summary = integrationManagementLocal.createInterfaceSummary(interfaceSummary);
                                            summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());
                                            TLogger.debug("Invoking webservice..");

                                            // The publisher is found by the JNDI name stored on
                                            // the publisher interface.
                                            dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());

                                            TLogger.debug("Inserting into interface_prd_sl data..");
                                            // The serial list is stored under the "so_id~alloc_id"
                                            // key before the request is sent, so it is in place
                                            // whether or not publishing succeeds.
                                            mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, resultSet.getString(1) + "~" + resultSet.getString(2));
                                            responseBean = dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());

                                            // A publisher status of "Error" marks the pair's rows
                                            // ERROR and adds the pair to the failed sets, so later
                                            // pairs with both values in those sets are not
                                            // published.
                                            if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                                                TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
                                                TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());

                                                serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : SERVICE_ERROR_CODE.toString();
                                                serviceResponse = responseBean.getErrorMessage();

                                                statement2 = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? "
                                                        + "where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
                                                statement2.setString(1, ERROR_STATUS.toString());
                                                statement2.setString(2, responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212");
                                                statement2.setString(3, responseBean.getErrorMessage() != null ? getMessage(responseBean.getErrorMessage()) : "Internal Server Error..");
                                                statement2.setString(4, resultSet.getString(1));
                                                statement2.setString(5, resultSet.getString(2));
                                                statement2.setString(6, fileId.toString());
                                                statement2.setString(7, PROCESSED_STATUS.toString());

                                                int rowsUpdated = statement2.executeUpdate();
                                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
                                                failedSoIdSet.add(resultSet.getString(1));
                                                failedAllocIdSet.add(resultSet.getString(2));

                                                statement2.close();
                                            } else {
                                                // Otherwise the response data is parsed as JSON;
                                                // res_code, res_msg and payload are read from it.
                                                responseMap = objectMapper.readValue(responseBean.getResponseData(), Map.class);
                                                TLogger.debug("Response Code : " + responseMap.get("res_code"));
                                                TLogger.debug("Response Message : " + responseMap.get("res_msg"));

                                                payLoadMap = (Map<String, Object>) responseMap.get("payload");

                                                serviceResponse = responseMap.get("res_msg").toString();

                                                statement2 = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? "
                                                        + "where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
                                                statement2.setString(2, responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : "212");
                                                statement2.setString(3, responseMap.get("res_msg").toString() != null ? getMessage(responseMap.get("res_msg").toString()) : "Internal Server Error..");
                                                statement2.setString(4, resultSet.getString(1));
                                                statement2.setString(5, resultSet.getString(2));
                                                statement2.setString(6, fileId.toString());
                                                statement2.setString(7, PROCESSED_STATUS.toString());

                                                // Only res_code "100" with an ord_master_id moves
                                                // the rows to PENDING_FOR_RES_UPDATE; any other
                                                // answer marks them ERROR and adds the pair to the
                                                // failed sets.
                                                if (responseMap.get("res_code").toString().equals("100") && payLoadMap.get("ord_master_id") != null) {
                                                    statement2.setString(1, PENDING_FOR_RES_UPDATE_STATUS.toString());
                                                    orderMasterId = payLoadMap.get("ord_master_id").toString();
                                                } else {
                                                    statement2.setString(1, ERROR_STATUS.toString());
                                                    serviceErrCode = responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : SERVICE_ERROR_CODE.toString();
                                                    failedSoIdSet.add(resultSet.getString(1));
                                                    failedAllocIdSet.add(resultSet.getString(2));
                                                }

                                                int rowsUpdated = statement2.executeUpdate();
                                                TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");

                                                statement2.close();
                                            }

                                            // The ack data is the raw response when present,
                                            // otherwise the response message.
                                            if (serviceResponse != null) {
                                                TLogger.debug("Creating entry in Interface Summary with ref_data1_v : " + resultSet.getString(1));

                                                if (responseBean.getResponseData() != null) {
                                                    summary.setAckData(responseBean.getResponseData().getBytes(FILE_ENCODE_FORMAT));//setting the response received from the webservice
                                                } else {
                                                    summary.setAckData(serviceResponse.getBytes(FILE_ENCODE_FORMAT));//setting the response received from the webservice
                                                }
                                                summary.setAckTime(new Date());
                                                // parseLong throws on a non-numeric ord_master_id;
                                                // the per-pair catch then marks the pair as an
                                                // internal error.
                                                summary.setReferenceData4(orderMasterId != null ? Long.parseLong(orderMasterId) : null);
                                                // The three status settings run in order and the
                                                // last one wins: pending by default, INTERMEDIATE
                                                // when a payment date is missing, and ERROR whenever
                                                // a service error code was captured.
                                                summary.setStatus(entityManager.find(Status.class, PENDING_FOR_RES_UPDATE_STATUS));
                                                if (paymentDateFlag) {
                                                    summary.setStatus(entityManager.find(Status.class, INTERMEDIATE_STATUS));
                                                }
                                            }
                                            if (serviceErrCode != null) {
                                                summary.setStatus(entityManager.find(Status.class, ERROR_STATUS));
                                            }
                                            integrationManagementLocal.updateInterfaceSummary(summary);
                                            // Per-pair response state is cleared so the next pair
                                            // starts without a stale order id or error code.
                                            serviceResponse = null;
                                            serviceErrCode = null;
                                            orderMasterId = null;
                                            paymentDateFlag = false;
                                        }
                                    }
                                    // Cleared after every pair so a later pair whose preparation
                                    // fails cannot resend this request.
                                    convertedRequestData = null;

                                }
                                // Buffers, id list and product tracker are reset once a pair's
                                // request has been handled.
                                orgBuffer = new StringBuffer();
                                prodBuffer = new StringBuffer();
                                transactionIdList.clear();
                                previousProd = null;
                                resultString = null;
                            }

                        } else {
                            // An existing INTERMEDIATE summary means the order was sent without a
                            // payment date; the highest distinct payment date of the pair in this
                            // file is looked up.
                            if (checkPaymentStatus.longValue() == INTERMEDIATE_STATUS.longValue()) {
                                statement1 = connection.prepareStatement("select distinct payment_date from interface.sp_alloc_dump "
                                        + "where so_id = ? and alloc_id = ? and file_id = ? order by payment_date desc");
                                statement1.setString(1, resultSet.getString(1));
                                statement1.setString(2, resultSet.getString(2));
                                statement1.setString(3, fileId.toString());

                                resultSet2 = statement1.executeQuery();
                                // With a non-blank date fossUtility sends the payment update
                                // through the publisher at the UPDATE_PAYMENT_DATE_URL address;
                                // with none the pair is marked with the invalid payment date
                                // error.
                                if (resultSet2.next() && resultSet2.getString(1) != null && !resultSet2.getString(1).trim().isEmpty()) {

                                    TLogger.debug("Update Payment Details..");
                                    updatePaymentDtUrl = integrationManagementLocal.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(), UPDATE_PAYMENT_DATE_URL);
                                    dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
                                    fossUtility.updatePaymentDetailsForStarterPack(resultSet.getString(1), resultSet.getString(2), resultSet2.getString(1), fileId, publisherInterfaces, connection, dataPublisher, updatePaymentDtUrl, additionalFieldsFile);
                                } else {
                                    statement1 = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? "
                                            + "where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
                                    statement1.setString(1, ERROR_STATUS.toString());
                                    statement1.setString(2, INVALID_PAYMENT_DT_ERR_CODE.toString());
                                    statement1.setString(3, INVALID_PAYMENT_DT_ERR_MSG);
                                    statement1.setString(4, resultSet.getString(1));
                                    statement1.setString(5, resultSet.getString(2));
                                    statement1.setString(6, fileId.toString());
                                    statement1.setString(7, PROCESSED_STATUS.toString());

                                    statement1.executeUpdate();
                                }
                            } else {
                                // Any other existing status makes this a repeated transaction; the
                                // message carries the "so_id~alloc_id" key.
                                statement1 = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? "
                                        + "where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
                                statement1.setString(1, ERROR_STATUS.toString());
                                statement1.setString(2, DUPLICATE_TRANSACTION_ERR_CODE.toString());
                                statement1.setString(3, DUPLICATE_TRANSACTION_ERR_MSG + "SO_ID~ALLOC_ID = " + resultSet.getString(1) + "~" + resultSet.getString(2));
                                statement1.setString(4, resultSet.getString(1));
                                statement1.setString(5, resultSet.getString(2));
                                statement1.setString(6, fileId.toString());
                                statement1.setString(7, PROCESSED_STATUS.toString());

                                statement1.executeUpdate();
                            }
                            if (statement1 != null) {
                                statement1.close();
                            }
                        }
                        if (resultSet2 != null) {
                            resultSet2.close();
                        }
                    } catch (Exception exception) {
                        // Only the message is kept; the flag makes the error update below run
                        // outside this try.
                        exceptionFlag = true;
                        exceptionMessage1 = exception.getMessage();
                    }
                    if (exceptionFlag) {
                        TLogger.debug("Exception Occured... Message :: " + exceptionMessage1);
                        // The pair's rows still in PROCESSED status are set to ERROR with the
                        // internal server error code, and the exception message is appended to the
                        // standard message.
                        statement1 = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? "
                                + "where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
                        statement1.setString(1, ERROR_STATUS.toString());
                        statement1.setString(2, INTERNAL_SERVER_ERR_CODE.toString());
                        statement1.setString(3, exceptionMessage1 != null
                                ? getMessage(INTERNAL_SERVER_ERR_MSG + exceptionMessage1) : "Internal Server Error..");
                        statement1.setString(4, resultSet.getString(1));
                        statement1.setString(5, resultSet.getString(2));
                        statement1.setString(6, fileId.toString());
                        statement1.setString(7, PROCESSED_STATUS.toString());

                        statement1.executeUpdate();

                        if (summary != null && summary.getTransactionId() != null) { // if summary points to some previous record and it has something in it, i.e trans ID > 0
                            TLogger.debug("Failed Trans ID :: " + summary.getTransactionId());
                            // The summary is reloaded, and only one still IN_QUEUE, never
                            // acknowledged, is moved to ERROR; acknowledged summaries keep their
                            // status.
                            summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());
                            if (summary.getStatus().getStatusId().equals(IN_QUEUE_STATUS)) {
                                summary.setStatus(entityManager.find(Status.class, ERROR_STATUS));
                                integrationManagementLocal.updateInterfaceSummary(summary);
                            }
                        }
                        serviceResponse = null;
                        serviceErrCode = null;
                        orderMasterId = null;
                        paymentDateFlag = false;
                        previousProd = null;
                        resultString = null;
                        // All per-pair state, the summary reference included, is cleared so the
                        // next pair cannot act on this pair's leftovers.
                        summary = null;

                        convertedRequestData = null;

                        orgBuffer = new StringBuffer();
                        prodBuffer = new StringBuffer();
                        transactionIdList.clear();
                    }
                    if (statement1 != null) {
                        statement1.close();
                    }
                    // Reset for the next pair.
                    exceptionFlag = false;
                }

                if (statement != null) {
                    statement.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }

                // The union adds a 'total' row to the per-status counts of this file.
                statement = connection.prepareStatement("select status, count(*) from interface.sp_alloc_dump where file_id = ? "
                        + "group by status union select 'total', count(*) from interface.sp_alloc_dump where file_id = ?");
                statement.setString(1, fileId.toString());
                statement.setString(2, fileId.toString());
                resultSet = statement.executeQuery();
                // Success counts PENDING_FOR_RES_UPDATE and COMPLETED rows, error counts ERROR
                // rows, and statuses are compared as text; other statuses, such as rows still
                // PROCESSED, appear only in the total. For 7 pending and 3 error rows: success 7,
                // error 3, total 10.
                while (resultSet.next()) {
                    TLogger.debug(resultSet.getString(1) + " : " + resultSet.getLong(2));
                    if (resultSet.getString(1).equalsIgnoreCase(PENDING_FOR_RES_UPDATE_STATUS.toString())
                            || resultSet.getString(1).equalsIgnoreCase(COMPLETED_STATUS.toString())) {
                        successCount += resultSet.getLong(2);
                    }

                    if (resultSet.getString(1).equalsIgnoreCase(ERROR_STATUS.toString())) {
                        errorCount += resultSet.getLong(2);
                    }

                    if (resultSet.getString(1).equalsIgnoreCase("total")) {
                        interfaceFileSummary.setTotalCount(resultSet.getLong(2));
                    }
                }
                resultSet.close();
                statement.close();

                interfaceFileSummary.setSuccessCount(successCount);
                interfaceFileSummary.setErrorCount(errorCount);
                // The file summary is marked processed only after the counts are read, since the
                // delete below removes the pending rows.
                interfaceFileSummary.setStatus(entityManager.find(Status.class, FILE_PROCESSED));
                interfaceFileSummary.setProcessedOn(new Date());
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(FILES_CONVERTED));
                integrationManagementLocal.updateInterfaceFileSummary(interfaceFileSummary);

                // Rows accepted by the service (PENDING_FOR_RES_UPDATE) are removed from staging;
                // error rows and rows in any other status stay for this file id.
                statement = connection.prepareStatement("delete from interface.sp_alloc_dump where file_id = ? and status = ?");
                statement.setString(1, fileId.toString());
                statement.setString(2, PENDING_FOR_RES_UPDATE_STATUS.toString());

                int successRecordsDeleted = statement.executeUpdate();
                TLogger.debug(successRecordsDeleted + " Rows Deleted..");

                resultSet.close();
                statement.close();
                // The sorted working copy is removed only on this success path.
                if (fileCopy.exists()) {
                    fileCopy.delete();
                }

            } catch (Exception exception) {
                TLogger.error("Unhandled Exception : " + exception.getMessage());
                throw new IntegrationManagement.StockDumpMergerException("Unhandled Exception : " + exception.getMessage(), exception);
            }
        } catch (NullPointerException nullPointerException) {
            // Any NullPointerException from the outer try, whatever its source, is logged and
            // wrapped with this message.
            TLogger.error("Error in initialising entity manager", nullPointerException);
            throw new IntegrationManagement.StockDumpMergerException("Error in initialising entity manager", nullPointerException);
        } catch (PersistenceException persistenceException) {
            TLogger.error("Persistence Exception " + persistenceException.getMessage(), persistenceException);
            throw new IntegrationManagement.StockDumpMergerException("Persistence Exception " + persistenceException.getMessage(), persistenceException);
        } catch (ApplicationException applicationException) {
            // ApplicationException instances are rethrown as they are, without wrapping.
            TLogger.error(applicationException.getMessage(), applicationException);
            throw applicationException;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
            throw new IntegrationManagement.StockDumpMergerException("Unhandled Exception :: " + exception.getMessage(), exception);
        } finally {
            // The finally block clears every local reference and closes the JDBC objects still
            // referenced.
            interfaces = null;
            publisherInterfaces = null;
            interfaceSummary = null;
            summary = null;
            interfaceFileSummary = null;
            dataPublisher = null;
            responseBean = null;
            interfaceFileSummaryDetails = null;

            localServerJsonObject = null;
            validatedJsonObject = null;
            jsonParser = null;

            fileCopy = null;
            srcFile = null;
            destFile = null;
            reader = null;
            process = null;
            context = null;
            exceptionMessage1 = null;
            successCount = null;
            errorCount = null;
            // All closes share one try, so an SQLException from one close skips the closes after
            // it and is only printed.
            try {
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
                e.printStackTrace();
            }
            objectMapper = null;
            validationConfList = null;
            dataList = null;
            transactionIdList = null;

            responseMap = null;
            payLoadMap = null;

            orgBuffer = null;
            prodBuffer = null;

            publisherInterface = null;
            csvDelimiter = null;
            fieldValidationConf = null;
            validationConfDelimiter = null;
            fileName = null;
            line = null;
            resultString = null;
            tempStr = null;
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

            validSoidSet = null;
            invalidSoidSet = null;
            validAllocSet = null;
            invalidAllocIdSet = null;
            serialKeySet = null;
            filterResultSet = null;

            headers = null;
            // Logs the elapsed time in milliseconds, whether the run succeeded or failed.
            TLogger.debug("Starter Packs - Alloc Dump Ended.. Total time taken is :" + (System.currentTimeMillis() - startTime));
            startTime = null;
        }
    }

    /** Builds the bind markers of an IN clause for the given number of values. */
    private static String placeholders(int count) {
        // Returns one "?" per value separated by ", ": count 3 gives "?, ?, ?"; count 0 gives an
        // empty string, so callers check that their sets are non-empty first.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.toString();
    }

    /** Binds the values from the given parameter index on and returns the next free index. */
    private static int bindValues(PreparedStatement statement, int startIndex, Set<String> values) throws SQLException {
        // Binds the values in the set's iteration order starting at startIndex; start 2 with three
        // values fills 2, 3 and 4 and returns 5. The number of values matches the placeholders
        // built from the same set's size, so the indexes line up.
        int index = startIndex;
        for (String value : values) {
            statement.setString(index++, value);
        }
        return index;
    }

    /**
     * Created per bean instance; used to store each pair's serial list under its "so_id~alloc_id"
     * key.
     */
    private MongoUtil mongoUtil = new MongoUtil();
    /**
     * Builds the stock-entry request for each pair and sends payment-date updates for pairs
     * already in INTERMEDIATE status.
     */
    private FossUtility fossUtility = new FossUtility();
    public static final String C_ORG_LINKS = "org_links";
}
