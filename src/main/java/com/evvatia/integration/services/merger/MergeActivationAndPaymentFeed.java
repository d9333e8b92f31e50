/*
 * Processes one received delimited file for an interface. It moves the data and control files into
 * their backup directories, then reads the backed-up data file line by line and validates each row
 * against a per-column configuration. Rows that fail are stored as error summaries and failures
 * through interfaceSummaryEntry, and the rest are published in batches through
 * integrationManagement. For the AF_SORT interface, rows are read from a copy sorted by an
 * external script, and rows that repeat a first-column key are held back and reported as one
 * failure. For the order-status interface, only rows flagged "1" in a configured column are
 * published. Finally the file summary is reloaded, so the error counts written by
 * interfaceSummaryEntry are kept, and it is marked processed.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFailure;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.entities.integration.Module;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Local CSVMerger bean with container-managed REQUIRED transactions, so the failure rows, summary
 * updates and publish calls of one processRequest run share the caller's transaction or one the
 * container starts.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class MergeActivationAndPaymentFeed implements CSVMerger {

    /**
     * Reloads the module, interface, status and file summary rows by id.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;

    @EJB
    IntegrationManagement integrationManagement;

    /**
     * Preconditions: the summary details list has at least one entry, whose first entry names both
     * the data and the control file. The delimiter and validation attributes must also be
     * non-null, since they are split at once.
     */
    public void processRequest(Long interfaceId, Long fileId) throws Exception {
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsSet = null;
        InterfaceFileSummary interfaceFileSummary = null;
        Interfaces interfaces = null;
        JSONObject localServerjsonObject = null;
        JSONParser jsonParser = null;
        BufferedReader brCSV1 = null;
        String line1 = null;
        File srcFile = null;
        File backupFile = null;
        // Counts rows that passed validation, the duplicate check and the order-status filter, and
        // drives batching. Rows that fail any of these are not counted here.
        Integer i = 0;
        String firstFileMergeDelimeter = null;
        String fileDelimeter = null;
        String firstFileField = null;
        JSONObject validationJson = null;
        String firstFileValidationConf = null;
        String[] split = null;
        String[] check = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStreamForDupRec = null;
        Map<String, String> sucessMap = null;
        // Counts every non-blank, non-header line, failed ones included, and becomes the file's
        // final total count.
        Integer lineCount = 0;
        InterfaceFileSummaryDetails interfaceFileSummaryDetails = null;
        File firstFileCopy = null;
        String firstFile = null;
        Process p1 = null;
        // Maps a first-column key to its second and later occurrences, joined by the merge
        // delimiter. Unlike sucessMap, it is never cleared between batches.
        Map<String, String> duplicateRecMap = null;
        String duplicateRec = null;
        try {
            jsonParser = new JSONParser();
            interfaces = integrationManagement.getInterfaceById(interfaceId);
            interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
            // The local server details JSON supplies the Dir, BkpDir, CtlDir and CtlBkpDir paths.
            localServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
            interfaceFileSummaryDetailsSet = integrationManagement.getInterfaceFileSummaryDetails(fileId);
            firstFileMergeDelimeter = integrationManagement.getInterfaceAttributeValue(interfaceId,
                    IntegrationConstants.FIRST_CSV_FILE_MERGE_DELIMETER_ATTR);
            fileDelimeter = integrationManagement.getInterfaceAttributeValue(interfaceId,
                    IntegrationConstants.CSV_DELIMETER_ATTR);
            firstFileField = integrationManagement.getInterfaceAttributeValue(interfaceId,
                    IntegrationConstants.MERGE_FIRST_FILE_FIELDS_ATTR);
            firstFileValidationConf = integrationManagement.getInterfaceAttributeValue(
                    interfaceId, IntegrationConstants.FIRST_FILE_VALIDATION_CONF_ATTR);
            // The validation config uses the same delimiter as the data, one spec per column.
            // fileDelimeter is a regex for String.split, so a character such as "|" splits only
            // when given escaped.
            check = firstFileValidationConf.split(fileDelimeter);
            // Dir and the file name are joined with no separator, so Dir must end with one. For
            // example, Dir "/in/", BkpDir "/bkp/" and file "a.csv" copy "/in/a.csv" to
            // "/bkp//a.csv", which File resolves to "/bkp/a.csv". The source is deleted only when
            // the copy reports success.
            if (localServerjsonObject.get("BkpDir") != null) {
                srcFile = new File(localServerjsonObject.get("Dir")
                        + interfaceFileSummaryDetailsSet.get(0).getFileName());
                backupFile = new File((String) localServerjsonObject.get("BkpDir")
                        + File.separator + srcFile.getName());
                if (backupFile(srcFile, backupFile))
                    srcFile.delete();
            }
            // The control file is moved the same way, using CtlDir and CtlBkpDir, independently of
            // the data file move.
            if (localServerjsonObject.get("CtlBkpDir") != null) {
                srcFile = new File(localServerjsonObject.get("CtlDir")
                        + interfaceFileSummaryDetailsSet.get(0).getControlFileName());
                backupFile = new File((String) localServerjsonObject.get("CtlBkpDir")
                        + File.separator + srcFile.getName());
                if (backupFile(srcFile, backupFile))
                    srcFile.delete();
            }

            // Opens BkpDir plus the file name with no separator; with BkpDir "/bkp/" this is
            // "/bkp/a.csv", the copy written above.
            brCSV1 = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(localServerjsonObject.get("BkpDir")
                            + interfaceFileSummaryDetailsSet.get(0).getFileName())), "UTF-8"));
            // For AF_SORT, reading switches to a sorted copy: the backed-up file is copied to its
            // name plus ".cp", and the script is given that path as both its input and its output.
            if (IntegrationConstants.AF_SORT.equals(interfaceId + "")) {
                TLogger.debug("ACTIVATION FEED storting block is entered");
                interfaceFileSummaryDetails = interfaceFileSummaryDetailsSet.iterator().next();
                firstFile = localServerjsonObject.get("BkpDir")
                        + interfaceFileSummaryDetails.getFileName();
                firstFileCopy = new File(firstFile + ".cp");
                FileUtils.copyFile(new File(firstFile), firstFileCopy);
                p1 = Runtime.getRuntime().exec(
                        IntegrationConstants.SORT_FILE_SCRIPT_AF + " " + firstFileCopy.getPath() + " "
                                + firstFileCopy.getPath());
                // waitFor blocks until the script exits, so the copy is fully rewritten before it
                // is opened. The exit code is only logged.
                TLogger.debug("p1.waitFor()-->" + p1.waitFor());
                brCSV1 = new BufferedReader(new InputStreamReader(new FileInputStream(
                        new File(firstFileCopy.getPath())), "UTF-8"));
            }
            byteArrayOutputStream = new ByteArrayOutputStream();
            sucessMap = new HashMap<String, String>();
            duplicateRecMap = new HashMap<String, String>();
            byteArrayOutputStreamForDupRec = new ByteArrayOutputStream();
            while ((line1 = brCSV1.readLine()) != null) {
                // A header is recognised by "serialno" or "transactionid" anywhere in the line,
                // ignoring case. Any line containing either word is skipped without being counted
                // or validated.
                if (line1.toLowerCase().contains("SerialNo".toLowerCase())
                        || line1.toLowerCase().contains("transactionid".toLowerCase()))
                    continue;
                if (line1.trim() != null && !line1.trim().isEmpty()) {
                    lineCount++;
                    // String.split drops trailing empty strings, so "1001,X," with delimiter ","
                    // gives two columns, not three, and fails the column-count check.
                    split = line1.split(fileDelimeter);
                    validationJson = basicValidation(check, split);
                    // A failed row is stored with its first column as partner id and then skipped,
                    // so it never reaches i, a batch or the duplicate check.
                    if ("FAIL".equalsIgnoreCase((String) validationJson.get("STATUS"))) {
                        // errorCode goes through toString and parseLong, so any numeric type of
                        // the error constants is accepted.
                        interfaceSummaryEntry(split[0], fileId, interfaces.getModule()
                                .getModuleId(), line1,
                                (String) validationJson.get("errorMessage"), Long
                                        .parseLong(validationJson.get("errorCode").toString())
                                , interfaceId);
                        continue;
                    }
                    // The first occurrence of a key stays in sucessMap to be published, and each
                    // later one goes to duplicateRecMap. For key K on lines L1, L2 and L3,
                    // sucessMap holds K=L1 and duplicateRecMap holds K=L2+delimiter+L3. Because
                    // sucessMap is cleared after each publish, a key first seen in an earlier
                    // batch with no duplicates yet is accepted again.
                    if (IntegrationConstants.AF_SORT.equals(interfaceId + "")) {
                        if (sucessMap.keySet().contains(split[0])
                                || duplicateRecMap.keySet().contains(split[0])) {
                            // When the key already has duplicates, the earlier joined text plus a
                            // delimiter comes first, so the new line is appended at the end.
                            if (duplicateRecMap.keySet().contains(split[0])) {
                                if (duplicateRec == null)
                                    duplicateRec = duplicateRecMap.get(split[0])
                                            + firstFileMergeDelimeter;
                                else
                                    duplicateRec += duplicateRecMap.get(split[0])
                                            + firstFileMergeDelimeter;
                            }
                            if (duplicateRec == null)
                                duplicateRec = line1;
                            else
                                duplicateRec += line1;
                            duplicateRecMap.put(split[0], duplicateRec);
                            // duplicateRec is scratch space and must be reset, or the next key's
                            // duplicates would start with this text.
                            duplicateRec = null;
                            continue;
                        } else
                            sucessMap.put(split[0], line1);
                    }
                    // Long.equals matches only when the constant is a Long equal to interfaceId.
                    if (IntegrationConstants.ORDER_STATUS_INTERFACE_ID.equals(interfaceId)) {
                        TLogger.debug("after orderStatus_interface_id byteArrayOutputStream is :::" + byteArrayOutputStream.toString());
                        TLogger.debug("if contition is :::" + ("1".equals(Arrays.asList(line1.split(fileDelimeter)).get(
                                Integer.parseInt(firstFileField))) ? false : true));
                        // Keeps only rows whose column at zero-based index firstFileField equals
                        // "1", writing them straight to the buffer. With firstFileField "2",
                        // "A,B,1" is kept and "A,B,0" is dropped without counting in i.
                        if ("1".equals(Arrays.asList(line1.split(fileDelimeter)).get(
                                Integer.parseInt(firstFileField)))) {
                            byteArrayOutputStream.write(line1.getBytes());
                            byteArrayOutputStream.write(firstFileMergeDelimeter.getBytes());
                        } else
                            continue;
                    }
                    // Runs before i++, after the current row is already in the buffer or
                    // sucessMap. With a limit of 1000, it fires on the 1001st accepted row, so the
                    // first batch carries 1001 rows and each later batch 1000.
                    if (i % IntegrationConstants.AF_MAX_SN_LIMIT == 0 && i != 0) {
                        TLogger.debug("Entered for publishing 1000 records data");
                        if (IntegrationConstants.ORDER_STATUS_INTERFACE_ID.equals(interfaceId)) {
                            TLogger.debug(byteArrayOutputStream.toString());
                        }
                        if (IntegrationConstants.AF_SORT.equals(interfaceId + "")) {
                            // Held AF_SORT rows are written in HashMap iteration order, not in
                            // sorted file order, each followed by the merge delimiter.
                            for (String key : sucessMap.keySet()) {
                                if (byteArrayOutputStream == null) {
                                    byteArrayOutputStream.write(sucessMap.get(key).getBytes());
                                    byteArrayOutputStream.write(firstFileMergeDelimeter.getBytes());
                                } else {
                                    byteArrayOutputStream.write(sucessMap.get(key).getBytes());
                                    byteArrayOutputStream.write(firstFileMergeDelimeter.getBytes());
                                }
                            }
                        }
                        // One publish per batch, carrying the module id, the file id as text, the
                        // joined rows and the uploader. Interfaces other than the two above write
                        // nothing to the buffer, so they never publish.
                        if (byteArrayOutputStream != null && !byteArrayOutputStream.toString().isEmpty()) {
                            TLogger.debug("entered publish data of i%1000==0 is <--->");
                            integrationManagement.publishInterfaceData(interfaces.getModule().getModuleId()
                                    , null, String.valueOf(interfaceFileSummary.getFileId()), byteArrayOutputStream.toString()
                                    , interfaceFileSummary.getUploadedBy());
                        }
                        // A fresh buffer and an empty sucessMap start the next batch;
                        // duplicateRecMap carries over.
                        byteArrayOutputStream = null;
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        sucessMap.clear();
                    }
                    i++;
                } else
                    TLogger.debug("line is empty ?" + line1.trim().isEmpty() + " "
                            + (line1.trim() == null));
            }

            //Taking final remainings and publishing them at last
            if (i % IntegrationConstants.AF_MAX_SN_LIMIT >= 0) {
                // i is never negative, so the condition above always holds and this block runs
                // once after the loop to flush the last partial batch.
                TLogger.debug("Entered for publishing 1000 records data");
                if (IntegrationConstants.ORDER_STATUS_INTERFACE_ID.equals(interfaceId)) {
                    TLogger.debug(byteArrayOutputStream.toString());
                }
                if (IntegrationConstants.AF_SORT.equals(interfaceId + "")) {
                    for (String key : sucessMap.keySet()) {
                        if (byteArrayOutputStream == null) {
                            byteArrayOutputStream.write(sucessMap.get(key).getBytes());
                            byteArrayOutputStream.write(firstFileMergeDelimeter.getBytes());
                        } else {
                            byteArrayOutputStream.write(sucessMap.get(key).getBytes());
                            byteArrayOutputStream.write(firstFileMergeDelimeter.getBytes());
                        }
                    }
                }
                // Skips the call when nothing is left, such as when the file had no accepted rows.
                if (!byteArrayOutputStream.toString().isEmpty()) {
                    TLogger.debug("entered publish data of i%1000>0 is <--->");
                    integrationManagement.publishInterfaceData(interfaces.getModule().getModuleId()
                            , null, String.valueOf(interfaceFileSummary.getFileId()), byteArrayOutputStream.toString()
                            , interfaceFileSummary.getUploadedBy());
                }
                byteArrayOutputStream = null;
                byteArrayOutputStream = new ByteArrayOutputStream();
                sucessMap.clear();
            }
            if (brCSV1 != null)
                brCSV1.close();
            // All duplicate groups become a single failure entry, joined by the merge delimiter.
            // Its partner id is the first column of the last line read, not of any duplicate.
            if (!duplicateRecMap.isEmpty() && IntegrationConstants.AF_SORT.equals(interfaceId + "")) {
                TLogger.debug("!@# creating a interface summary Entry for all duplicate records--->");
                for (String key : duplicateRecMap.keySet()) {
                    byteArrayOutputStreamForDupRec.write(duplicateRecMap.get(key).getBytes());
                    byteArrayOutputStreamForDupRec.write(firstFileMergeDelimeter.getBytes());
                }
                interfaceSummaryEntry(split[0], fileId, interfaces.getModule()
                        .getModuleId(), byteArrayOutputStreamForDupRec.toString(),
                        "Duplicate records in shared file", IntegrationConstants.DUPLICATE_RECORD_ERROR, interfaceId);
            }
            // the sorted copy only exists for the activation feed
            if (firstFileCopy != null && firstFileCopy.exists()) {
                firstFileCopy.delete();
            }
            interfaceFileSummary = entityManager.find(InterfaceFileSummary.class, fileId); // sync: the counts kept by interfaceSummaryEntry, not the copy read first
            // Reads status and message from the reloaded row, so the error counts added by each
            // failure entry are kept.
            interfaceFileSummary.setStatus(entityManager.find(Status.class,
                    IntegrationConstants.FILE_PROCESSED));
            interfaceFileSummary.setMessage(PropertiesLoader
                    .getErrorDescriptionFor(IntegrationConstants.FILES_LOADED));
            interfaceFileSummary.setProcessedOn(new Date());
            TLogger.debug("Total count ---->" + lineCount + " value in i is ----->" + i);
            // Overwrites the total that interfaceSummaryEntry raised by one per failure with
            // lineCount, which already includes failed rows.
            interfaceFileSummary.setTotalCount((long) lineCount.intValue());
            integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
        } catch (Exception e) {
            // Any failure, including a failed failure-entry insert or publish, leaves the summary
            // unmarked and is rethrown wrapped with the original cause.
            e.printStackTrace();
            throw new IntegrationManagement.processReceivedFilesException("Unhandled Exception :: " + e.getMessage(), e);
        } finally {
            interfaceFileSummaryDetailsSet = null;
            interfaceFileSummary = null;
            interfaces = null;
            localServerjsonObject = null;
            jsonParser = null;
            // Covers the exception path; on success the reader is already closed, and a second
            // BufferedReader.close does nothing.
            if (brCSV1 != null)
                brCSV1.close();
            line1 = null;
            srcFile = null;
            backupFile = null;
            i = null;
            firstFileMergeDelimeter = null;
            fileDelimeter = null;
            firstFileField = null;
            validationJson = null;
            firstFileValidationConf = null;
            split = null;
            check = null;
            byteArrayOutputStream = null;
            byteArrayOutputStreamForDupRec = null;
            sucessMap = null;
            lineCount = 0;
            interfaceFileSummaryDetails = null;
            firstFileCopy = null;
            firstFile = null;
            p1 = null;
            duplicateRecMap = null;
            duplicateRec = null;
        }
    }

    /**
     * This method is used to perform the basic validations on retrieved data.
     */
    private JSONObject basicValidation(String[] check, String[] split) {
        JSONObject jsonObject = null;
        String[] confs = null;
        try {
            jsonObject = new JSONObject();
            // Uses the split behaviour above: a row with trailing empty fields has fewer columns
            // than there are specs.
            if (check.length != split.length) { // check count of columns
                jsonObject.put("STATUS", "FAIL");
                jsonObject.put("errorCode", IntegrationConstants.INVALID_RECORD_STRUCTURE_ERROR);
                jsonObject.put("errorMessage", "No of columns not exist correctly");
                return jsonObject;
            }

            for (int i = 0; i < check.length; i++) { // check mandatory fileds
                // Each spec reads "name;flag;type;regex", where flag M means mandatory and type R
                // means regex-checked. For spec "msisdn;M;R;[0-9]{10}", an empty value fails as
                // missing and "98765" fails as invalid data. The first failing column decides the
                // result.
                confs = check[i].split(";");
                if (confs[1].equalsIgnoreCase("M") && (split[i] == null || split[i].isEmpty())) {
                    jsonObject.put("STATUS", "FAIL");
                    jsonObject.put("errorCode", IntegrationConstants.MANDATORY_FIELD_MISSING_ERROR);
                    jsonObject.put("errorMessage", "Mandatory Field " + confs[0] + " is missing");
                    return jsonObject;
                }
                // String.matches must match the whole value, and empty values skip the regex
                // check.
                if (split[i] != null && !"".equals(split[i]) && confs[2].equalsIgnoreCase("R") && !split[i].matches(confs[3])) {  //regex
                    jsonObject.put("STATUS", "FAIL");
                    jsonObject.put("errorCode", IntegrationConstants.INVALID_DATA_ERROR);
                    jsonObject.put("errorMessage", confs[0] + " contains invalid data " + split[i]);
                    return jsonObject;
                }
            }
            jsonObject.put("STATUS", "SUCCESS");
            return jsonObject;
        } catch (Exception e) {
            // A spec with too few parts or a malformed regex lands here as a FAIL, so the caller
            // records the row instead of aborting the file.
            TLogger.error("unknown error---->" + e.getMessage(), e);
            jsonObject.put("STATUS", "FAIL");
            jsonObject.put("errorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
            jsonObject.put("errorMessage", "unkonown error on validation");
            return jsonObject;
        }
    }

    /**
     * This method is used to create new entry in interfaceSummary table
     */
    private void interfaceSummaryEntry(String PartnerId, Long fileId, Long moduleId, String line,
                                       String errorMessage, long errorCode, long interfaceId) throws Exception {
        Interfaces interfaces = null;
        Module module = null;
        InterfaceFileSummary interfaceFileSummary = null;
        InterfaceSummary interfaceSummary = null;
        try {
            module = entityManager.find(Module.class, moduleId);
            // Keeps the last SEND_TRANS_TYPE interface in the module's collection order. The
            // module needs at least one, because its id is read below.
            for (Interfaces interfacesSet : module.getInterfaces()) {
                if (IntegrationConstants.SEND_TRANS_TYPE.equals(interfacesSet.getTransactionType())) {
                    interfaces = interfacesSet;
                }
            }
            // Reloaded on every call, so the count increments below build on those of earlier
            // calls.
            interfaceFileSummary = entityManager.find(InterfaceFileSummary.class, fileId);
            interfaceSummary = new InterfaceSummary();
            // getBytes uses the platform default charset, while the file was read as UTF-8.
            interfaceSummary.setOriginalRequestData(line.getBytes());
            interfaceSummary.setRequestData(line.getBytes());
            // Order-status rows carry no partner id.
            if (!IntegrationConstants.ORDER_STATUS_INTERFACE_ID.equals(interfaceId))
                interfaceSummary.setReferenceData1(PartnerId);
            interfaceSummary.setReferenceData2(interfaceFileSummary.getUploadedBy());
            interfaceSummary.setReferenceData3(fileId);
            interfaceSummary.setInterfaces(entityManager.find(Interfaces.class,
                    interfaces.getInterfaceId()));
            interfaceSummary.setRequestTime(new Date());
            interfaceSummary.setRetryCount(0l);
            interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
            // The failure row links to the stored summary and takes its file id from that
            // summary's referenceData3.
            InterfaceSummary newInterfaceSummary = integrationManagement
                    .createInterfaceSummary(interfaceSummary);
            InterfaceFailure interfaceFailure = new InterfaceFailure();
            interfaceFailure.setInterfaceSummary(newInterfaceSummary);
            interfaceFailure.setErrorMessage(errorMessage);
            interfaceFailure.setErrorCode(errorCode);
            interfaceFailure.setFileId(newInterfaceSummary.getReferenceData3());
            integrationManagement.createInterfaceFailure(interfaceFailure);

            // Each call adds one to both counts; processRequest later replaces the total but keeps
            // the error count.
            interfaceFileSummary.setTotalCount(interfaceFileSummary.getTotalCount() + 1L);
            interfaceFileSummary.setErrorCount(interfaceFileSummary.getErrorCount() + 1L);
            TLogger.debug("total count-->" + interfaceFileSummary.getTotalCount());
            integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);

        } catch (Exception e) {
            throw e;
        } finally {
            interfaces = null;
            module = null;
            interfaceFileSummary = null;
            interfaceSummary = null;
        }
    }

    /**
     * Copies srcFile to destFile and reports success; the caller deletes the source only on true,
     * making this a move.
     */
    private boolean backupFile(File srcFile, File destFile) {
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry backupFile..");
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buffer = null;
        int length = 0;

        try {
            inputStream = new FileInputStream(srcFile);
            // FileOutputStream truncates any existing file at destFile.
            outputStream = new FileOutputStream(destFile);
            buffer = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            // Returns true only after both streams close, and any IOException returns false so the
            // caller keeps the source.
            return true;
        } catch (IOException ex) {
            TLogger.error("Unhandled exception :: " + ex.getMessage(), ex);
            return false;
        } finally {
            inputStream = null;
            outputStream = null;
            buffer = null;
            if (TLogger.debugIsEnabled()) {
                TLogger.debug("Exit backupFile..");
            }
        }
    }
}
