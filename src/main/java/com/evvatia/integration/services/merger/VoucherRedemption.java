/*
 * Loads a voucher-redemption delimited file, validates each line and stores one MongoDB document
 * per line in the "interface.redeem_data" collection, then asks a publisher service to act on that
 * file's records. The file summary entity supplies the file name and a JSON block of local
 * directories; the file and its control file are moved to backup directories, and a ".cp" copy is
 * sorted by an external script before being read. Interface attributes configure the header line,
 * delimiters, validation rules, batch size and publisher. After loading, the summary gets counts
 * and a status, and the publisher's response code and message become the summary's error message.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.MongoUtil;
import com.evvatia.integration.services.util.TokuUser;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.mongodb.util.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless EJB with container-managed transactions (REQUIRED), exposed only through the local
 * CSVMerger view.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class VoucherRedemption implements CSVMerger {

    /**
     * Used to look up Status rows and to reload the file summary before the publisher's response
     * is stored.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;
    @EJB
    IntegrationManagementLocal integrationManagement;
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    @EJB
    LookupMappingLocal lookupMapping;
    /**
     * Each bean instance has its own helper; it is used only to wrap the publisher request in an
     * envelope.
     */
    private MongoUtil mongoUtil = new MongoUtil();

    /**
     * Runs the whole pipeline for one file: checks ids, moves and copies the file, sorts the copy,
     * replaces any stored documents for fileId, inserts new ones in batches, updates the summary,
     * calls the publisher and stores its reply. Null ids fail at once with
     * processReceivedFilesException, and most other failures are logged and rethrown wrapped in
     * that exception.
     */
    public void processRequest(Long interfaceId, Long fileId) throws ApplicationException {
        Long startTime = System.currentTimeMillis();
        TLogger.debug("Entry VoucherRedemption :: InterfaceId : " + interfaceId + " :: File ID : " + fileId + ":: Start Time : " + startTime);
        Interfaces interfaces = null;
        Interfaces publisherInterfaces = null;
        InterfaceFileSummary interfaceFileSummary = null;
        DataPublisher dataPublisher = null;
        ResponseBean responseBean = null;

        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
        JSONObject localServerJsonObject = null;
        JSONParser jsonParser = null;
        String fileName = null;
        String headers = null;

        String publisherInterface = null;
        String csvDelimiter = null;
        String fieldValidationConf = null;
        String validationConfDelimiter = null;
        Context context = null;
        File fileCopy = null;
        Process process = null;
        String remoteWsUrl = null;
        ResultSet resultSet = null;
        String convertedRequestData = null;
        File srcFile = null;
        File destFile = null;
        BufferedReader reader = null;
        String line = null;
        List<String> dataList = null;
        JSONObject validatedJsonObject = null;
        List<String> validationConfList = null;
        String key = null;
        String validateKey = null;
        Long batchSize = null;
        String serviceResponse = null;
        String serviceErrCode = null;
        String batchAttr = null;
        BasicDBObject insertDBObject = null;
        List<DBObject> insertDBList = null;
        SimpleDateFormat dateToService = null;
        BasicDBObject requestObj = null;

        DB db = null;
        DBCollection collection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        DBObject queryObj = null;
        DBCursor cursor = null;

        long errorCount = 0;
        try {

            // Default batch size; a non-blank SERVICE_BATCH_SIZE_ATTR value replaces it below, and
            // a non-numeric value makes Long.valueOf throw, which the generic handler reports as
            // an unhandled exception.
            batchSize = 1000l;

            if (interfaceId == null) {
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }
            if (fileId == null) {
                TLogger.error("File ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
            }
            //get Interface
            interfaces = integrationManagement.getInterfaceById(interfaceId);

            if (interfaces == null) {
                TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
            }
            //get interface file summary for the given file id
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
            // Only the first detail entry's file and control file names are used; an empty detail
            // list makes get(0) throw IndexOutOfBoundsException.
            interfaceFileSummaryDetails = new ArrayList<>();
            interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());
            jsonParser = new JSONParser();
            // The local server details are JSON whose "Dir", "BkpDir", "CtlDir" and "CtlBkpDir"
            // values are joined straight onto file names, so "Dir" and "CtlDir" must already end
            // with a path separator.
            localServerJsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());

            fileName = localServerJsonObject.get("Dir") + interfaceFileSummaryDetails.get(0).getFileName();
            // The data file is moved to the backup directory: the source is deleted only when
            // Utility.backupFile reports success, so a failed backup leaves it in place.
            if (localServerJsonObject.get("BkpDir") != null) {
                srcFile = new File(fileName);
                destFile = new File((String) localServerJsonObject.get("BkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            // The control file is handled the same way, but only when "CtlBkpDir" is set; its
            // source path comes from "CtlDir".
            if (localServerJsonObject.get("CtlBkpDir") != null) {
                srcFile = new File(localServerJsonObject.get("CtlDir") + interfaceFileSummaryDetails.get(0).getControlFileName());
                destFile = new File((String) localServerJsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();

            }

            // Once a backup directory is configured, the file is read from there, since the
            // original may already have been deleted above.
            if (localServerJsonObject.get("BkpDir") != null) {
                fileName = localServerJsonObject.get("BkpDir") + interfaceFileSummaryDetails.get(0).getFileName();
            }
            // The sort script and the reader work on a ".cp" copy, leaving the backed-up file
            // unchanged; the copy is deleted only after the publisher reply is stored, so the
            // empty-file return and exception paths leave it on disk.
            fileCopy = new File(fileName + ".cp");
            FileUtils.copyFile(new File(fileName), fileCopy);
            TLogger.debug("Sort file script is initiated for file :: " + fileCopy.getPath());

            // The copy's path is passed as both arguments, so the script writes its output over
            // the copy; waitFor blocks until the script ends, and its exit value is only logged,
            // never checked.
            process = Runtime.getRuntime().exec(IntegrationConstants.SORT_VOUCHER_REDEMPTION_SCRIPT + " " + fileCopy.getPath() + " " + fileCopy.getPath());
            TLogger.debug("Process : waitFor() :: " + process.waitFor());

            // The header value is later compared, trimmed and case-insensitively, with each
            // trimmed line so that header lines are skipped wherever they appear.
            headers = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FILE_HEADERS_ATTR);
            publisherInterface = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.PUBLISHER_INTERFACE_ATTR);
            csvDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.CSV_DELIMETER_ATTR);

            fieldValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
            validationConfDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
            batchAttr = integrationManagement.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.SERVICE_BATCH_SIZE_ATTR);
            if (null != batchAttr && !batchAttr.trim().isEmpty()) {
                batchSize = Long.valueOf(batchAttr);
            }
            // String.split treats the delimiter as a regular expression, so metacharacters such as
            // "|" in the configured delimiter must be escaped; the same applies to csvDelimiter
            // below.
            validationConfList = Arrays.asList(fieldValidationConf.split(validationConfDelimiter));

            // The JNDI context is created here and used only for the publisher lookup after
            // loading.
            context = new InitialContext();


            // The Mongo client is a shared static on TokuUser, so no connection is opened or
            // closed by this method.
            db = TokuUser.adminMongoClient.getDB("interface");
            collection = db.getCollection("redeem_data");

            // Earlier documents for this file id are removed before loading, so reprocessing the
            // same file does not leave two sets of rows; the cursor check skips the remove when
            // nothing is stored yet.
            queryObj = new BasicDBObject();
            queryObj.put("file_id", fileId);
            cursor = collection.find(queryObj).batchSize(100);
            if (cursor.hasNext()) {
                WriteResult result = collection.remove(queryObj);
                TLogger.debug("Result : " + result.getN());
            }

            long recordCount = 0;
            int dataLen;
            //Inserting DATABASE
            TLogger.info("Inserting records into DB ");
            // Documents are buffered here and flushed to Mongo every batchSize records, plus once
            // more after the loop.
            insertDBList = new ArrayList<>();
            insertDBObject = new BasicDBObject();
            dateToService = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            inputStream = new FileInputStream(new File(fileCopy.getPath()));
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            while ((line = reader.readLine()) != null) {
                // Blank lines and header lines are not counted as records and produce no document.
                if (line.trim().isEmpty() || line.trim().equalsIgnoreCase(headers.trim())) {
                    continue;
                }

                // String.split drops trailing empty fields, so with delimiter "," the line
                // "d,1,2,3,4," splits into 5 items; padded to "d,1,2,3,4, " it splits into 6, and
                // index 5 exists with the value " ".
                if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) {
                    line = line + " ";
                }

                dataList = Arrays.asList(line.split(csvDelimiter));

                // The result carries "STATUS" and, on failure, "errorCode" and "errorMessage",
                // which the failure branch below copies into the document.
                validatedJsonObject = Utility.basicValidation(validationConfList, dataList, line);

                // Every document keeps the trimmed raw line, whether the line passed validation or
                // not.
                insertDBObject = new BasicDBObject().append("data_string", line.trim());

                // Field positions are fixed: 0 date, 1 lac id, 2 cell id, 3 voucher serial, 4
                // amount, 5 msisdn. A date not in "yyyy-MM-dd HH:mm:ss" form throws
                // ParseException, which aborts the file after earlier batches have already been
                // inserted.
                if ("SUCCESS".equalsIgnoreCase((String) validatedJsonObject.get("STATUS"))) {
                    insertDBObject.append("msisdn", dataList.get(5));
                    insertDBObject.append("lac_id", dataList.get(1));
                    insertDBObject.append("cel_id", dataList.get(2));
                    insertDBObject.append("srl_no", dataList.get(3));
                    insertDBObject.append("redeem_amt", dataList.get(4));
                    insertDBObject.append("file_id", fileId);
                    insertDBObject.append("prc_dt", dateToService.parse(dataList.get(0)));
                    insertDBObject.append("updt_dt", new Date());
                    // a serial number equal to the previous record's is flagged as a duplicate
                    key = dataList.get(3);
                    // validateKey holds the serial of the last accepted line, and failed or
                    // duplicate lines do not change it, so serials A, A, A give one accepted line
                    // (status 169) and two duplicates (status 770). Only neighbouring lines are
                    // compared, which relies on the sorted copy placing equal serials next to each
                    // other.
                    if (null != validateKey && validateKey.equalsIgnoreCase(key)) {
                        insertDBObject.append("err_code", IntegrationConstants.DUPLICATE_RECORD_ERR_CODE);
                        insertDBObject.append("err_msg", IntegrationConstants.DUPLICATE_RECORD_ERR_MSG + "VC Serial Number = " + key);
                        insertDBObject.append("status", 770L);
                        errorCount++;
                    } else {
                        validateKey = key;
                        insertDBObject.append("status", 169L);
                    }
                    insertDBList.add(insertDBObject);
                } else {
                    // Failed lines may be short, so each field is read only if its index exists
                    // and is otherwise stored as ""; prc_dt stays an unparsed string here, unlike
                    // the Date stored for accepted lines.
                    dataLen = dataList.size();
                    insertDBObject.append("msisdn", dataLen > 5 ? dataList.get(5) : "");
                    insertDBObject.append("lac_id", dataLen > 1 ? dataList.get(1) : "");
                    insertDBObject.append("cel_id", dataLen > 2 ? dataList.get(2) : "");
                    insertDBObject.append("srl_no", dataLen > 3 ? dataList.get(3) : "");
                    insertDBObject.append("redeem_amt", dataLen > 4 ? dataList.get(4) : "");
                    insertDBObject.append("file_id", fileId);
                    insertDBObject.append("prc_dt", dataLen > 0 ? dataList.get(0) : "");
                    insertDBObject.append("updt_dt", new Date());
                    insertDBObject.append("err_code", validatedJsonObject.get("errorCode"));
                    insertDBObject.append("err_msg", validatedJsonObject.get("errorMessage"));
                    insertDBObject.append("status", 770L);
                    insertDBList.add(insertDBObject);
                    errorCount++;
                }
                // Counts every non-skipped line, accepted, duplicate or failed, and becomes the
                // summary's total count.
                recordCount++;

                // With batchSize 1000, flushes happen after records 1000, 2000 and so on; a
                // configured size of 0 makes the modulo throw ArithmeticException.
                if (recordCount % batchSize == 0L) {
                    collection.insert(insertDBList);
                    insertDBList.clear();
                    insertDBList = new ArrayList<>();

                }

            }
            // Closed here on the normal path; the finally block closes the reader again, which
            // also covers exceptions raised mid-loop.
            reader.close();
            inputStreamReader.close();
            inputStream.close();
            TLogger.debug("Remaining Record Count : " + insertDBList.size());
            // Flushes the last partial batch; for 2500 records with batchSize 1000 this inserts
            // the final 500.
            if (!(insertDBList.isEmpty())) {
                collection.insert(insertDBList);
            }
            insertDBList = null;
            TLogger.info("Finished inserting records into DB");

            // A file with only blank or header lines is marked completed with zero counts and the
            // FILES_EMPTY message, and the method returns without calling the publisher.
            if (recordCount == 0) {
                interfaceFileSummary.setSuccessCount(0L);
                interfaceFileSummary.setErrorCount(0L);
                interfaceFileSummary.setTotalCount(0L);
                interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_COMPLETED_STATUS));
                interfaceFileSummary.setProcessedOn(new Date());
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_EMPTY));
                interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
                TLogger.debug("File Summary updated to Status : " + interfaceFileSummary.getStatus().getStatusId());
                return;
            }

            // This query feeds only the debug log that compares the inserted count with the count
            // stored in Mongo.
            queryObj = new BasicDBObject();
            queryObj.put("file_id", fileId);
            cursor = collection.find(queryObj);
            TLogger.debug("Total records inserted :: " + recordCount + " Total records in DB ::" + cursor.size());

            if (publisherInterface != null && !publisherInterface.isEmpty()) {
                publisherInterfaces = integrationManagement.getInterfaceById(Long.valueOf(publisherInterface));
            } else {
                for (Interfaces interFace : interfaces.getModule().getInterfaces()) {
                    if (interFace.getInterfaceType().equals(IntegrationConstants.SEND_TRANS_TYPE)) {
                        publisherInterfaces = interFace;
                    }
                }
            }

            //update interfaceFileSummary
            interfaceFileSummary.setSuccessCount(0L);
            // The success count stays 0, and the error count includes both validation failures and
            // duplicates.
            interfaceFileSummary.setErrorCount(errorCount);
            interfaceFileSummary.setTotalCount(recordCount);
            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
            interfaceFileSummary.setProcessedOn(new Date());
            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
            interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
            TLogger.debug("File Summary updated to Status : " + interfaceFileSummary.getStatus().getStatusId());

            //call publisher
            remoteWsUrl = integrationManagement.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(), IntegrationConstants.REMOTE_WS_URL_ATTR);
            // The interface record stores the JNDI name of its DataPublisher implementation.
            dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
            // The request carries only the file id, {"order":{"file_id":fileId}}, not the records
            // themselves.
            requestObj = new BasicDBObject("order", new BasicDBObject("file_id", fileId));

            convertedRequestData = mongoUtil.createEnvelopObject(requestObj, IntegrationConstants.DWH_USER_ID, IntegrationConstants.DWH_SYSTEM).toString();
            TLogger.debug("Invoking webservice..");
            responseBean = dataPublisher.processRequest(interfaceId, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());

            // On an "Error" status the code falls back to SERVICE_ERROR_CODE when none is given;
            // otherwise the response data is parsed as JSON and "res_code" and "res_msg" are read,
            // with a default message when "res_msg" is missing.
            if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
                TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
                serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
                serviceResponse = responseBean.getErrorMessage();
            } else {
                BasicDBObject responseObj = (BasicDBObject) JSON.parse(responseBean.getResponseData());
                TLogger.debug("Response Code : " + responseObj.get("res_code"));
                TLogger.debug("Response Message : " + responseObj.get("res_msg"));
                serviceErrCode = responseObj.get("res_code") != null ? responseObj.get("res_code").toString() : null;
                serviceResponse = responseObj.get("res_msg") != null ? responseObj.get("res_msg").toString() : "Response Not Available..";
            }

            // The summary is re-read and refreshed from the database, discarding any cached state,
            // so only the error message is changed on its current values.
            interfaceFileSummary = entityManager.find(InterfaceFileSummary.class, fileId);
            entityManager.refresh(interfaceFileSummary);
            // A non-blank code is prefixed as "code~message", for example "E01~Timeout".
            if (serviceErrCode != null && !serviceErrCode.trim().isEmpty()) {
                serviceResponse = serviceErrCode + "~" + serviceResponse;
            }

            // The trimmed length is tested, but the untrimmed text is cut to LIMIT - 1 characters;
            // with a limit of 250, 249 characters are kept.
            if (serviceResponse != null && serviceResponse.trim().length() > IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT) {
                serviceResponse = serviceResponse.substring(0, IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT - 1);
            }
            interfaceFileSummary.setErrorMessage(serviceResponse);
            integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
            TLogger.debug("Message Updated..");
            // Removes the sorted working copy once the reply has been stored.
            if (fileCopy.exists()) {
                fileCopy.delete();
            }

        } catch (NullPointerException nullPointerException) {
            // Catches a NullPointerException from any step, such as a missing publisher or missing
            // interface attributes, not only from the entity manager, and reports it under this
            // message.
            TLogger.error("Error in initialising entity manager", nullPointerException);
            throw new IntegrationManagement.processReceivedFilesException("Error in initialising entity manager", nullPointerException);
        } catch (PersistenceException persistenceException) {
            TLogger.error("Persistence Exception " + persistenceException.getMessage(), persistenceException);
            throw new IntegrationManagement.processReceivedFilesException("Persistence Exception " + persistenceException.getMessage(), persistenceException);
        } catch (ApplicationException applicationException) {
            // Application exceptions, including the ones thrown above for missing ids or
            // interface, are rethrown unchanged.
            TLogger.error(applicationException.getMessage(), applicationException);
            throw applicationException;
        } catch (Exception exception) {
            // Any other exception (I/O, parsing, JNDI, Mongo, script) is logged and wrapped in
            // processReceivedFilesException.
            TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
            throw new IntegrationManagement.processReceivedFilesException("Unhandled Exception :: " + exception.getMessage(), exception);
        } finally {
            // Closing the reader again after a normal close has no further effect; resultSet is
            // never assigned, so its close is skipped.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception exception) {
                TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            }

            interfaces = null;
            publisherInterfaces = null;
            interfaceFileSummary = null;
            dataPublisher = null;
            responseBean = null;

            interfaceFileSummaryDetails = null;
            localServerJsonObject = null;
            jsonParser = null;
            fileName = null;

            publisherInterface = null;
            csvDelimiter = null;
            fieldValidationConf = null;
            validationConfDelimiter = null;
            context = null;
            fileCopy = null;
            process = null;
            remoteWsUrl = null;
            resultSet = null;
            convertedRequestData = null;
            srcFile = null;
            destFile = null;
            reader = null;
            line = null;
            dataList = null;
            validatedJsonObject = null;
            validationConfList = null;
            key = null;

            validateKey = null;
            batchSize = null;
            serviceResponse = null;
            serviceErrCode = null;
            batchAttr = null;
            db = null;
            collection = null;
            inputStream = null;
            inputStreamReader = null;
            queryObj = null;
            cursor = null;
            requestObj = null;
            headers = null;

            // The exit line and elapsed milliseconds are logged on every path, including the
            // empty-file return and thrown exceptions.
            TLogger.debug("Exit VoucherRedemption :: InterfaceId : " + interfaceId + " :: File ID : " + fileId + " :: Time Taken : " + (System.currentTimeMillis() - startTime));
            startTime = null;

        }
    }
}
