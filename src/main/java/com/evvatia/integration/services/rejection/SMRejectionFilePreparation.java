/*
 * Turns processed interface file summaries into final outcomes. For one interface it loads the
 * summaries in the processed state, classifies each by comparing its total count with its success,
 * error and filter counts, and stores the resulting status and message. For fully or partly
 * rejected files it writes a rejection file from a direct JDBC query, registers it as a summary
 * detail, asks the integration service to build a control file, and moves both files to
 * gzip-compressed backups. Each classified summary then gets notification data chosen by the same
 * classification and keyed by its uploader. The private helper persists the rejected-file detail
 * record when a summary has none yet.
 */
package com.evvatia.integration.services.rejection;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceAttribute;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.rejection.RejectionFilePreparation;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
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
import javax.persistence.PersistenceException;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Container-managed REQUIRED transaction, so the entity work of one processRequest call runs
 * inside the caller's transaction, or a new one the container starts for the call.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(RejectionFilePreparation.class)
public class SMRejectionFilePreparation implements RejectionFilePreparation {
    /**
     * Used only to look up the Status entities assigned to each summary; the other entity reads
     * and writes go through integrationManagement.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;

    /**
     * Service that loads the interface, its processed summaries and their details, saves summary
     * changes and builds the control file.
     */
    @EJB
    IntegrationManagementLocal integrationManagement;

    /**
     * Used only to hand over the per-summary notification data built at the end of the loop.
     */
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;

    /**
     * Prepares the rejection and control files for the processed file
     * summaries of the given interface and sends the notifications.
     */
    public void processRequest(Long interfaceId, Long partnerId) throws ApplicationException {

        // The start time is kept only for the elapsed-time debug line in the finally block.
        Long startTime = System.currentTimeMillis();
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry SMRejectionFilePreparation.. Start time :: "
                    + new Date());
        }

        // Working variables are declared before the try so the finally block can close the JDBC
        // resources however the method exits.
        Interfaces interfaces = null;
        InterfaceFileSummaryDetails  fileSummaryDetails = null;
        List<InterfaceFileSummary> interfaceFileSummaryList = null;
        JSONObject receiveServerjsonObject = null;
        List<Long> statusIds = null;
        File rejectedFileName = null;
        File srcFile = null;
        File destFile = null;
        FileOutputStream fileOutputStream = null;
        JSONParser jsonParser = null;
        JSONObject localServerJson = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String fileName = null;
        String controlFileFormat = null;
        String rejectionFileHeaders = null;
        String secondFileHeaders = null;
        Boolean additionalFieldsFile = null;
        String remoteFileName = null;
        String fieldDelimiter = null;
        Map<String, Object> inputMap = null;
        String rejectionFileQuery = null;
        String resultString = null;
        Long filterCount = null;
        try {

            // A null id is rejected before any lookup; like every failure outside the per-summary
            // try, the thrown exception is caught and logged again by the outer handlers.
            if (interfaceId == null) {
                TLogger.error("Interface ID should not be empty.. "
                        + interfaceId, null);
                throw new IntegrationManagement.PrepareRejectionFileException(
                        "Interface ID should not be empty.. "
                                + interfaceId, null);
            }

            interfaces = integrationManagement.getInterfaceById(interfaceId);
            if (interfaces == null) {
                TLogger.error(
                        "Interface object does not exist for the given interfaceId :: "
                                + interfaceId, null);

                throw new IntegrationManagement.PrepareRejectionFileException(
                        "Interface object does not exist for the given interfaceId :: "
                                + interfaceId, null);
            }
            TLogger.debug("interfaces : " + interfaces.getInterfaceId());
            // From interface Attributes
            for (InterfaceAttribute attribute : interfaces.getAttributes()) {
                // Attributes are matched by name suffix, so any prefix is accepted; when several
                // names end with the same suffix, the last one in the collection wins, and names
                // matching none of the six suffixes are ignored.
                if (attribute.getName().endsWith(
                        IntegrationConstants.CONTROL_FILE_FORMAT)) {
                    controlFileFormat = attribute.getValue();
                } else if (attribute.getName().endsWith(
                        IntegrationConstants.REJECTION_FILE_HEADERS_ATTR)) {
                    rejectionFileHeaders = attribute.getValue();
                } else if (attribute.getName().endsWith(
                        IntegrationConstants.SECOND_FILE_REJECTION_HEADERS_ATTR)) {
                    secondFileHeaders = attribute.getValue();
                } else if (attribute.getName().endsWith(
                        IntegrationConstants.REMOTE_FILE_ATTR)) {
                    remoteFileName = attribute.getValue();
                } else if (attribute.getName().endsWith(
                        IntegrationConstants.REJECTION_FILE_QUERY_ATTR)) {
                    rejectionFileQuery = attribute.getValue();
                } else if (attribute.getName().endsWith(
                        IntegrationConstants.ADDITIONAL_FIELDS_FILE)) {
                    // Boolean.valueOf gives true only for the text "true" in any letter case; any
                    // other value, including null, gives false.
                    additionalFieldsFile = Boolean.valueOf(attribute.getValue());
                }
            }
            // With the additional-fields flag set, the second header line replaces the rejection
            // header, even when no second-header attribute was configured and it is still null.
            if (additionalFieldsFile != null && additionalFieldsFile) {
                rejectionFileHeaders = secondFileHeaders;
            }
            fieldDelimiter = IntegrationConstants.FIELD_DELIMITER;

            // Loads the driver class, then opens a plain JDBC connection from constant settings;
            // it is separate from the persistence unit, is used only for the rejection file
            // queries, and is closed in the finally block.
            Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
            connection = DriverManager.getConnection(
                    IntegrationConstants.INTERFACE_JDBC_URL,
                    IntegrationConstants.INTERFACE_JDBC_USER,
                    IntegrationConstants.INTERFACE_JDBC_PASS);

            statusIds = new ArrayList<Long>();
            statusIds.add(IntegrationConstants.ERROR_STATUS);
            boolean rejectionFlag = false;
            // Each summary in the FILE_PROCESSED state for this interface is handled independently
            // in the loop below.
            interfaceFileSummaryList = integrationManagement.getInterfaceFileSummaryByInterfaceIdAndStatus(interfaces.getInterfaceId(), IntegrationConstants.FILE_PROCESSED, null);
            TLogger.debug("interfaceFileSummaryList size : " + interfaceFileSummaryList.size());
            for (InterfaceFileSummary interfaceFileSummary : interfaceFileSummaryList) {
                // Per-summary try: any failure, such as bad JSON, a missing file name or a failed
                // query, is logged at the end of the loop body and the next summary is still
                // processed.
                try {
                    rejectionFlag = false;
                    // A missing filter count is treated as zero, so the consistency check below
                    // still works for summaries with no filtered records.
                    filterCount = interfaceFileSummary.getFilterCount() != null ? interfaceFileSummary.getFilterCount().longValue() : 0L;
                    jsonParser = new JSONParser();
                    // The local server details JSON supplies RejectedDir, RejectedCtlDir and their
                    // backup directories used below; a parse failure skips this summary through
                    // the per-summary catch.
                    localServerJson = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
                    // Only summaries whose counts add up, total = success + error + filter with
                    // none of the first three null, are classified, saved and notified; others are
                    // left as they are. The sum is a primitive, so == compares values, not
                    // references.
                    if (interfaceFileSummary.getTotalCount() != null && interfaceFileSummary.getSuccessCount() != null
                            && interfaceFileSummary.getErrorCount() != null &&
                            interfaceFileSummary.getTotalCount() == (
                                    interfaceFileSummary.getSuccessCount() + interfaceFileSummary.getErrorCount() + filterCount)
                            ) {
                        // With non-negative counts at least one branch matches and the first match
                        // is taken: no errors means completed, no successes means fully rejected,
                        // both means partial. Example: total 10, success 0, error 0, filter 10
                        // matches the first two and is marked completed.
                        if (interfaceFileSummary.getTotalCount() == (interfaceFileSummary.getSuccessCount() + filterCount)) {
                            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_COMPLETED_STATUS));
                            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_SUCCESSFULLY_LOADED));
                        } else if (interfaceFileSummary.getTotalCount() == (interfaceFileSummary.getErrorCount() + filterCount)) {
                            // A full rejection, e.g. total 8, success 0, error 6, filter 2, and
                            // the partial case below both set rejectionFlag so the rejection files
                            // are produced.
                            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_REJECTED_STATUS));
                            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_FULLY));
                            rejectionFlag = true;
                        } else if (interfaceFileSummary.getSuccessCount() > 0 && interfaceFileSummary.getErrorCount() > 0) {
                            interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PARTIAL_REJECT_STATUS));
                            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_PARTIALLY));
                            rejectionFlag = true;
                        }
                        // Rejection path: write the file (except for the voucher injection
                        // interface, which instead uses the file named in its stored rejected
                        // detail), register it, build its control file and back both files up.
                        if (rejectionFlag) {
                            // Write the rejection file (not for the voucher injection interface)
                            if (IntegrationConstants.VOUCHER_INJECTION_INTERFACE_ID.longValue() != interfaceId.longValue()) {

                                // find the name of the received file
                                fileName = null;
                                // Picks the received file whose name contains the remote file
                                // attribute and is not a filter file; if several match, the last
                                // one wins. If none match, fileName stays null and the substring
                                // below throws, ending this summary in the per-summary catch.
                                for (InterfaceFileSummaryDetails interfaceFileSummaryDetails : interfaceFileSummary.getFileSummaryDetails()) {
                                    if (interfaceFileSummaryDetails.getFileName().contains(remoteFileName)
                                            && !interfaceFileSummaryDetails.getFileType().equals(IntegrationConstants.FILTER_FILE_TYPE_CHAR)
                                            ) {
                                        fileName = interfaceFileSummaryDetails.getFileName();
                                    }
                                }
                                // prepare the source(actual rejection file )file for first file
                                rejectedFileName = new File(String.valueOf(localServerJson.get(
                                        "RejectedDir"))
                                        + "/"
                                        + fileName
                                        .substring(fileName
                                                .lastIndexOf(File.separator) + 1));
                                // The rejection file goes into RejectedDir under the received
                                // file's base name, e.g. /in/SUB_01.csv becomes
                                // RejectedDir/SUB_01.csv; an existing file with that name is
                                // overwritten.
                                fileOutputStream = new FileOutputStream(
                                        rejectedFileName);

                                // The header line is written first, so the file has a header even
                                // when the query returns no rows; bytes use the platform default
                                // charset and line separator.
                                fileOutputStream
                                        .write((rejectionFileHeaders + System
                                                .getProperty("line.separator"))
                                                .getBytes());

                                // Without a configured query the rejection file holds only the
                                // header line.
                                if (rejectionFileQuery != null) {
                                    connection.setAutoCommit(false);
                                    statement = connection.prepareStatement(rejectionFileQuery);
                                    // Interfaces whose id appears in
                                    // SM_UPLOAD_ORG_USER_SYNC_INTERFACES bind the file id and the
                                    // error status, and each row yields one line taken from
                                    // error_message_v; null or blank messages are skipped.
                                    if (IntegrationConstants.SM_UPLOAD_ORG_USER_SYNC_INTERFACES.contains(interfaceId.toString())) {
                                        statement.setLong(1, interfaceFileSummary.getFileId());
                                        statement.setLong(2, IntegrationConstants.ERROR_STATUS);
                                        resultSet = statement.executeQuery();
                                        while (resultSet.next()) {
                                            resultString = resultSet.getString("error_message_v");
                                            if (resultString != null && !resultString.trim().isEmpty()) {
                                                fileOutputStream.write((resultString + System.getProperty("line.separator")).getBytes());
                                            }
                                        }
                                        resultSet.close();
                                        statement.close();
                                    } else {
                                        // Other interfaces bind only the file id, and each row
                                        // becomes data_string_v, error_code and error_message
                                        // joined by the field delimiter, e.g. with "|" a row (R1,
                                        // 101, Bad date) gives "R1|101|Bad date". A null string
                                        // column is written as the text null, and a null error
                                        // code as 0.
                                        statement.setLong(1, interfaceFileSummary.getFileId());
                                        resultSet = statement.executeQuery();
                                        while (resultSet.next()) {
                                            resultString = "";
                                            resultString = (new StringBuilder(
                                                    String.valueOf(resultSet
                                                            .getString("data_string_v"))))
                                                    .append(fieldDelimiter)
                                                    .append(resultSet
                                                            .getLong("error_code"))
                                                    .append(fieldDelimiter)
                                                    .append(resultSet
                                                            .getString("error_message"))
                                                    .append(System
                                                            .getProperty("line.separator"))
                                                    .toString();
                                            fileOutputStream.write(resultString.getBytes());
                                        }
                                        resultSet.close();
                                        statement.close();
                                    }

                                    // The stream is closed after either query branch, so the file
                                    // is complete before its existence is checked and it is copied
                                    // below.
                                    fileOutputStream.close();

                                }
                            }
                            // find the existing rejected file details..
                            fileSummaryDetails = null;
                            // Looks for the first detail of the rejected type (case-insensitive);
                            // finding one means no new detail record is created below.
                            for (InterfaceFileSummaryDetails interfaceFileSummaryDetails : interfaceFileSummary.getFileSummaryDetails()) {
                                if (interfaceFileSummaryDetails
                                        .getFileType()
                                        .equalsIgnoreCase(
                                                IntegrationConstants.REJECTED_FILE_TYPE_CHAR)) {
                                    fileSummaryDetails = interfaceFileSummaryDetails;
                                    // For the voucher injection interface no file was written
                                    // above, so the rejection file is the path stored in that
                                    // detail.
                                    if (IntegrationConstants.VOUCHER_INJECTION_INTERFACE_ID.longValue() == interfaceId.longValue()) {
                                        rejectedFileName = new File(interfaceFileSummaryDetails.getFileName());
                                    }
                                    break;
                                }
                            }

                            // A missing rejection file records an error message on the summary,
                            // saves it together with the status set above, and skips the control
                            // file, the backups and the notification for this summary.
                            if (!rejectedFileName.exists()) {
                                TLogger.debug(
                                        "Rejection file not exist at the specified path : " + rejectedFileName.getPath());
                                interfaceFileSummary.setErrorMessage(
                                        "Rejection file not exists at the " +
                                                "specified path : " + rejectedFileName.getPath());
                                interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(
                                        interfaceFileSummary);
                                continue;
                            }
                            // A new rejected detail is persisted only when the summary has none
                            // yet.
                            if (fileSummaryDetails == null) {
                                fileSummaryDetails = createFileSummaryDetails(
                                        rejectedFileName, interfaceFileSummary);
                            }

                            // Create the control file ..
                            if (fileSummaryDetails.getFileDetailsId() != null) {
                                // Builds the control file only for a detail with a stored id. The
                                // name argument is the rejection file name without its last
                                // extension, e.g. SUB_01.csv gives SUB_01, and a name with no dot
                                // makes substring throw; the next argument is the summary file
                                // name after its first dot, e.g. a.b.csv gives b.csv, or the whole
                                // name when it has no dot.
                                integrationManagement.createControlFile(
                                        rejectedFileName.getPath(),
                                        interfaceFileSummary.getErrorCount(),
                                        rejectedFileName
                                                .getName()
                                                .substring(
                                                        0,
                                                        rejectedFileName
                                                                .getName()
                                                                .lastIndexOf(
                                                                        ".")),
                                        interfaceFileSummary
                                                .getFileName().substring(
                                                        interfaceFileSummary
                                                                .getFileName()
                                                                .indexOf('.') + 1), fileSummaryDetails
                                                .getFileDetailsId(), controlFileFormat, String.valueOf(localServerJson.get("RejectedCtlDir")));
                            }

                            // The detail is read back by id so the control file name used below
                            // comes from the stored record, not from the local object.
                            fileSummaryDetails = integrationManagement.getInterfaceFileSummaryDetailsById(fileSummaryDetails.getFileDetailsId());
                            TLogger.debug("fileSummaryDetailsList : " + fileSummaryDetails.getControlFileName());
                            // Backup the rejection file
                            if (localServerJson.get("RejectedBkpDir") != null && interfaceFileSummary.getErrorCount() > 0) {
                                // The rejection file backup runs only when a backup directory is
                                // configured and the summary has errors. This path joins
                                // RejectedDir and the file name with no separator, so it names the
                                // file written above only when RejectedDir ends with one.
                                srcFile = new File(localServerJson.get("RejectedDir") + rejectedFileName.getName());
                                destFile = new File((String) localServerJson.get("RejectedBkpDir") + File.separator + srcFile.getName());
                                // The original is deleted only when the backup copy reports
                                // success, so a failed copy leaves the file in place.
                                if (Utility.backupFile(srcFile, destFile))
                                    srcFile.delete();

                                // The backup is compressed to its own path plus "." and
                                // ZIP_FILE_FORMAT, e.g. x.csv becomes x.csv.F where F is that
                                // constant, and the uncompressed copy is removed only when
                                // compression reports success.
                                if (Utility.compressGzipFile(destFile.getAbsolutePath(), destFile.getAbsolutePath() + "." + IntegrationConstants.ZIP_FILE_FORMAT))
                                    destFile.delete();
                            }
                            // Backup the control file
                            if (localServerJson.get("RejectedCtlBkpDir") != null && interfaceFileSummary.getErrorCount() > 0) {
                                TLogger.debug("Rejection Control File : " +
                                        localServerJson.get("RejectedCtlDir") + fileSummaryDetails.getControlFileName());
                                // The control file path joins RejectedCtlDir and the stored
                                // control file name directly; it is then copied, compressed and
                                // deleted in the same order as the rejection file.
                                srcFile = new File(localServerJson.get("RejectedCtlDir") + fileSummaryDetails.getControlFileName());
                                destFile = new File((String) localServerJson.get("RejectedCtlBkpDir") + File.separator + srcFile.getName());
                                if (Utility.backupFile(srcFile, destFile))
                                    srcFile.delete();
                                if (Utility.compressGzipFile(destFile.getAbsolutePath(), destFile.getAbsolutePath() + "." + IntegrationConstants.ZIP_FILE_FORMAT))
                                    destFile.delete();
                            }
                        }
                        // update summary
                        interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);

                        // prepare the notification data

                        receiveServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getReceivedServerDetails());

                        // Every classified summary is saved just above, whatever its outcome; its
                        // received server details supply clientId. The map keeps insertion order:
                        // interfaceName, fileNames, reason, clientId and, for rejections,
                        // errorCode.
                        inputMap = new LinkedHashMap<String, Object>();
                        inputMap.put("interfaceName", interfaces.getName());
                        inputMap.put("fileNames", interfaceFileSummary.getFileName());
                        inputMap.put("reason", interfaceFileSummary.getMessage());
                        inputMap.put("clientId", receiveServerjsonObject
                                .get("clientId"));
                        // 1. All records succeeded
                        if (interfaceFileSummary.getTotalCount().equals(interfaceFileSummary.getSuccessCount() + filterCount)) {
                            // The scenario repeats the status classification and appends an
                            // underscore and the uploader, e.g. scenario FOO and uploader 7 give
                            // FOO_7.
                            integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_PROCESS_SUCCESS_SCENARIO + "_" + interfaceFileSummary.getUploadedBy(), inputMap);
                        } else if (interfaceFileSummary.getTotalCount().equals(interfaceFileSummary.getErrorCount() + filterCount)) {
                            // 2. Full file rejected
                            inputMap.put("errorCode", IntegrationConstants.FULL_FILE_REJECTION_ERROR);
                            // Full and partial rejections add an errorCode entry before the
                            // notification data is prepared; the success case has none.
                            integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_REJECTION_FULL_SCENARIO + "_" + interfaceFileSummary.getUploadedBy(), inputMap);
                        } else if (interfaceFileSummary.getSuccessCount() > 0 && interfaceFileSummary.getErrorCount() > 0) {
                            // 3. Partial rejection
                            inputMap.put("errorCode", IntegrationConstants.PARTIAL_FILE_REJECTION_ERROR);
                            integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_REJECTION_PARTIAL_SCENARIO + "_" + interfaceFileSummary.getUploadedBy(), inputMap);
                        }

                    }
                } catch (Exception ex) {
                    // Failures are only logged here, so the remaining summaries still run and the
                    // method does not throw for them.
                    TLogger.error("Exception on SM Rejection File Prepration - File Summary loop : ", ex);
                }
            }

        } catch (NullPointerException ne) {
            // Only failures outside the per-summary try reach these handlers, such as the
            // interface lookup, the attribute loop or opening the connection. Any
            // NullPointerException there is wrapped with this message.
            TLogger.error("Error in initialising entity manager", ne);
            throw new IntegrationManagement.PrepareRejectionFileException(
                    "Error in initialising entity manager", ne);
        } catch (PersistenceException pe) {
            // Persistence errors are wrapped in PrepareRejectionFileException, keeping the
            // original as the cause.
            TLogger.error("Persistence Exception " + pe.getMessage(), pe);
            throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception "
                    + pe.getMessage(), pe);
        } catch (ApplicationException ae) {
            TLogger.error(ae.getMessage(), ae);
            // Application exceptions keep their type and are rethrown after logging.
            throw ae;
        } catch (Exception e) {
            // Any other exception, such as a missing JDBC driver class or a failed connection, is
            // wrapped with its message and cause.
            TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
            throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: "
                    + e.getMessage(), e);
        }

        finally {

            // Closes the last result set, statement and connection still referenced, swallowing
            // close errors so they never replace an exception already thrown; closing a JDBC
            // object that the loop already closed has no effect.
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
            } catch (Exception ex) {
            }

            interfaces = null;
            fileSummaryDetails = null;
            interfaceFileSummaryList = null;
            statusIds = null;
            rejectedFileName = null;
            srcFile = null;
            destFile = null;
            fileOutputStream = null;
            jsonParser = null;
            localServerJson = null;
            connection = null;
            statement = null;
            resultSet = null;
            fileName = null;
            controlFileFormat = null;
            rejectionFileHeaders = null;
            remoteFileName = null;
            fieldDelimiter = null;
            rejectionFileQuery = null;
            resultString = null;
            secondFileHeaders = null;
            additionalFieldsFile = null;
            filterCount = null;
            // The exit log reports the elapsed milliseconds whether the call returned or threw.
            if (TLogger.debugIsEnabled()) {
                TLogger.debug("Exit SMRejectionFilePreparation.. ::" + new Date()
                        + " --- and took "
                        + (System.currentTimeMillis() - startTime)
                        + " milliseconds");
            }
        }
    }

    /**
     * Creates the rejected file summary details for the given rejection file.
     */
    private InterfaceFileSummaryDetails createFileSummaryDetails(
            File firstFileName, InterfaceFileSummary interfaceFileSummary)
            throws ApplicationException {

        // The start time feeds only the exit debug log.
        Long startTime = System.currentTimeMillis();
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry createFileSummaryDetails.. " + new Date());
        }
        InterfaceFileSummaryDetails  fileSummaryDetails = null;
        try {
            // The new detail starts with an empty control file name and a zero total; its file
            // name is the full rejection file path, and its type marks it as the rejected file
            // that the lookup in processRequest searches for.
            fileSummaryDetails = new InterfaceFileSummaryDetails();
            fileSummaryDetails.setControlFileName("");
            fileSummaryDetails.setFileName(firstFileName.getPath());
            fileSummaryDetails
                    .setFileType(IntegrationConstants.REJECTED_FILE_TYPE_CHAR);
            fileSummaryDetails
                    .setInterfaceFileSummary(interfaceFileSummary);
            fileSummaryDetails.setTotalCount(0l);
            // The record returned by the service replaces the local one, and the caller checks its
            // getFileDetailsId() before building the control file.
            fileSummaryDetails = integrationManagement
                    .createInterfaceFileSummaryDetails(fileSummaryDetails);
            return fileSummaryDetails;
            
        } catch (NullPointerException ne) {
            // Exceptions are wrapped the same way as in processRequest; inside that method's
            // per-summary try any of them is logged and that summary is skipped.
            TLogger.error("Error in initialising entity manager", ne);
            throw new IntegrationManagement.PrepareRejectionFileException(
                    "Error in initialising entity manager", ne);
        } catch (PersistenceException pe) {
            TLogger.error("Persistence Exception " + pe.getMessage(), pe);
            throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception "
                    + pe.getMessage(), pe);
        } catch (ApplicationException ae) {
            TLogger.error(ae.getMessage(), ae);
            throw ae;
        } catch (Exception e) {
            TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
            throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: "
                    + e.getMessage(), e);
        } finally {
            // Setting the local to null here does not change the result, because the return value
            // is evaluated before the finally block runs.
            fileSummaryDetails = null;
            if (TLogger.debugIsEnabled()) {
                TLogger.debug("Exit createFileSummaryDetails.. " + new Date() + " --- and took "
                        + (System.currentTimeMillis() - startTime) + " milliseconds");
            }
        }
    }

}
