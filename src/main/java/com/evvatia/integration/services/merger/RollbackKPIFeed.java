/*
 * Builds a rollback CSV for a processed file by reading the original request data of its completed
 * records over a direct JDBC connection. Each pipe-delimited record has its configured revert
 * columns sign-flipped, and the result is written under the configured header into the local
 * directory. When at least one record is written, processRequest calls the other three methods in
 * order: it registers a new file summary, adds a details row, then writes a control file from the
 * new summary's file id. When no record is written, the header-only output file is deleted and
 * nothing is registered.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.json.simple.JSONObject;



/**
 * Runs under container-managed REQUIRED transactions and is exposed locally as a CSVMerger; the
 * JDBC connection opened in processRequest comes from DriverManager rather than the persistence
 * context.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class RollbackKPIFeed implements CSVMerger {

	/**
	 * Used here only to load the Status entity for a new file summary.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;

	/**
	 * Supplies interface configuration, file properties and attributes, and persists the summary
	 * and details entities.
	 */
	@EJB
	IntegrationManagementLocal integrationManagementLocal;
	

	/**
	 * fileId names the source file and is also the ref_data3_n value the query matches; every
	 * failure reaches the caller as a RollbackKPIFeedInterfacesException.
	 */
	public void processRequest(Long interfaceId,Long fileId ) throws ApplicationException {
		
		Long startTime = System.currentTimeMillis();
		TLogger.debug("Entry RollbackKPIFeed...InterfaceId :: " + interfaceId + " FileId :: "
		        + fileId);

		Interfaces interfaces = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		Date date = null;
		DateFormat dateFormat = null;
		FileOutputStream fileOutputStream = null;
		String actualFileName = null;
		String fileHeaders = null;
		String fileName = null;
		File file = null;
		String columnsStr = null;
		List<String> columnsList = null;
		String[] splitRecord = null;
		String rollbackData = null;
		long lineCount = 0;
		InterfaceFileSummary interfaceFileSummary = null;
		List<FilePropertiesBean> propertiesBeans = null;
		FilePropertiesBean filePropertiesBean = null;

		try {

			// The exceptions thrown in this block are caught by the outer catch and rewrapped with
			// the "Unhandled Exception ::" prefix.
			interfaces = integrationManagementLocal.getInterfaceById(interfaceId);
			if (interfaces == null) {
				TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
				throw new IntegrationManagement.RollbackKPIFeedInterfacesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
			}
			// The source file's summary supplies only its file name; the variable is later
			// replaced by the newly created summary.
			interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(fileId);
			propertiesBeans = integrationManagementLocal.readFilePropertyBeans(interfaces.getInterfaceId());
			// Only the first properties bean is used, so an empty list fails with an index error
			// that the outer catch wraps.
			filePropertiesBean = propertiesBeans.get(0);
			actualFileName = interfaceFileSummary.getFileName();
			columnsStr = integrationManagementLocal.getInterfaceAttributeValue(interfaceId,
			        IntegrationConstants.REVERT_COLUMNS_ATTR);
			if (columnsStr == null || columnsStr.isEmpty()) {
				TLogger.error("Revert Columns attribute is not configured for the given interfaceId :: " + interfaceId, null);
				throw new IntegrationManagement.RollbackKPIFeedInterfacesException("Revert Columns attribute is not configured for the given interfaceId :: " + interfaceId, null);
			}
			// Entries are matched as text against 1-based positions, so "2,5" flips fields 2 and
			// 5, while an entry such as " 5" with a space matches nothing.
			columnsList = Arrays.asList(columnsStr.split(","));

			date = new Date();
			dateFormat = new SimpleDateFormat("HHmmss");
			fileHeaders = filePropertiesBean.getFileHeaders();
			// The extension is dropped and a time stamp is added, e.g. "kpi.csv" at 14:30:05
			// becomes "kpi_143005_rollback.csv"; a name without a dot makes substring throw.
			fileName = actualFileName.substring(0, actualFileName.lastIndexOf(".")) + "_" + dateFormat.format(date) + "_rollback.csv";
			file = new File(filePropertiesBean.getLocalDir() + "/" +fileName);
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write((fileHeaders + System.lineSeparator()).getBytes());

			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
			connection = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL, IntegrationConstants.INTERFACE_JDBC_USER,
			        IntegrationConstants.INTERFACE_JDBC_PASS);
			connection.setAutoCommit(false);
			// Only rows for this file whose status is the completed status are reversed.
			statement = connection.prepareStatement("select orgnl_request_data_b "
			        + "from interface.tr_interface_summary where ref_data3_n = ? and status_n = ?");
			statement.setLong(1, fileId);
			statement.setLong(2, IntegrationConstants.COMPLETED_STATUS);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				Blob blobData = resultSet.getBlob("orgnl_request_data_b");
				// Blob offsets are 1-based; the content is decoded with the default charset and
				// split on the platform line separator, so each line becomes one record.
				String[] originalReqData = new String(blobData.getBytes(1, (int) blobData.length()))
						.split(System.lineSeparator());

				for (String record : originalReqData) {
					rollbackData = "";
					// The pipe is escaped because split takes a regex; String.split also drops
					// trailing empty fields, so "a|b||" yields two fields.
					splitRecord = record.split("\\|");
					// Columns are 1-based; configured revert columns get their sign flipped
					for (int i = 1; i < splitRecord.length + 1; i++) {
						// Example with columns "2": "A|10|-3" becomes "A|-10|-3", and a field "-5"
						// in column 2 becomes "5" because replace strips every hyphen in that
						// field.
						if (columnsList.contains(String.valueOf(i))) {
							if(splitRecord[i-1].startsWith("-"))
								splitRecord[i-1] = splitRecord[i-1].replace("-", "");
							else
							splitRecord[i-1] = "-" + splitRecord[i-1];
						}
						// The fields are rejoined with pipes, and no pipe follows the last field.
						if (i == splitRecord.length)
							rollbackData += splitRecord[i - 1];
						else
							rollbackData += splitRecord[i - 1] + "|";
					}
					fileOutputStream.write(rollbackData.getBytes());
					fileOutputStream.write(System.lineSeparator().getBytes());
					// lineCount counts data records only; the header is added below.
					lineCount++;
				}
			}
			if (lineCount > 0) {
				// The header line is counted too, so three rollback records give a total of 4 in
				// the details row and the control file.
				lineCount++;
				// The new summary's generated file id is needed by the control file step, so this
				// call must come first.
				interfaceFileSummary = createInterfaceFileSummaryByReceiveFile(filePropertiesBean, interfaces,
						fileName,interfaceFileSummary);
				// The control name keeps the dot and swaps the extension, e.g.
				// "kpi_143005_rollback.csv" becomes "kpi_143005_rollback.ctl".
				createInterfaceFileSummaryDetails(fileName,
						fileName.substring(0, fileName.lastIndexOf(".") + 1) + "ctl", lineCount, interfaceFileSummary);
				// The stream is still open here, but FileOutputStream writes go straight to the
				// file, so the size and MD5 are read from the complete content.
				createControlFile(filePropertiesBean.getLocalDir() + "/" + fileName, lineCount,
						fileName.substring(0, fileName.lastIndexOf(".")), filePropertiesBean.getRemoteFileFormat(),
						interfaceFileSummary.getFileId(), filePropertiesBean.getControlFileFormat(),
						filePropertiesBean.getLocalControlDir());
			}else if(file.exists()){
				// Only the header was written, so the file is removed and no summary, details or
				// control file is created.
				file.delete();
			}

		} catch (Exception exception) {
			// This also catches the method's own configuration exceptions and rewraps them.
			TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
			throw new IntegrationManagement.RollbackKPIFeedInterfacesException("Unhandled Exception :: " + exception.getMessage(), exception);
		} finally {
			try {
				if (statement != null)
					statement.close();
				if (resultSet != null)
					resultSet.close();
				if (connection != null)
					connection.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (Exception e) {
				TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			}
			interfaces = null;
			date = null;
			dateFormat = null;
			fileOutputStream = null;
			fileHeaders = null;
			fileName = null;
			file = null;
			interfaceFileSummary = null;
			actualFileName = null;
			columnsStr = null;
			columnsList = null;
			splitRecord = null;
			rollbackData = null;
			propertiesBeans = null;
			filePropertiesBean = null;
			TLogger.debug("Exit RollbackKPIFeed... InterfaceId :: " + interfaceId + " FileId :: " + fileId
					+ " Took :: " + (System.currentTimeMillis() - startTime) + " milliseconds");
			startTime = null;
		}

	}

	/**
	 * The interfaceFileSummary argument is ignored and a fresh entity is built with zero counts
	 * and the received status. The entity returned by createInterfaceFileSummary is handed back,
	 * and its id is later used by the caller.
	 */
	public InterfaceFileSummary createInterfaceFileSummaryByReceiveFile(FilePropertiesBean bean, Interfaces interfaces,
	        String fileName, InterfaceFileSummary interfaceFileSummary) throws ApplicationException {
		Long statusId = IntegrationConstants.FILE_RECEIVED_STATUS;
		interfaceFileSummary = new InterfaceFileSummary();
		interfaceFileSummary.setFileName(fileName);
		interfaceFileSummary.setInterfaces(interfaces);
		// clientId must be numeric text, or parseLong throws a NumberFormatException.
		interfaceFileSummary.setUploadedBy(Long.parseLong(bean.getClientId()));
		JSONObject remoteServerjsonObject = new JSONObject();
		remoteServerjsonObject.put("Host", bean.getRemoteHost());
		remoteServerjsonObject.put("Port", bean.getRemotePort());
		remoteServerjsonObject.put("User", bean.getSecurityPrincipal());

		// The password path and the password are added only when they are set, so absent keys mean
		// that no value was configured.
		if (bean.getSecurityCredentialsPath() != null)
			remoteServerjsonObject.put("PassPath", bean.getSecurityCredentialsPath());

		if (bean.getSecurityCredentials() != null)
			remoteServerjsonObject.put("Pass", bean.getSecurityCredentials());
		remoteServerjsonObject.put("RejectedDir", bean.getRemoteRejectedDir());
		remoteServerjsonObject.put("RejectedCtlDir", bean.getRemoteRejectedControlDir());
		remoteServerjsonObject.put("RejectedBkpDir", bean.getRemoteRejectedBackupDir());
		remoteServerjsonObject.put("RejectedCtlBkpDir", bean.getRemoteRejectedControlBackupDir());
		remoteServerjsonObject.put("clientId", bean.getClientId());
		// The client name attribute key is the client id with "_NAME" appended, e.g. "42_NAME".
		remoteServerjsonObject
		        .put("clientName",
		                integrationManagementLocal.getInterfaceAttributeValue(interfaces.getInterfaceId(),
		                        bean.getClientId() + "_NAME"));
		interfaceFileSummary.setReceivedServerDetails(remoteServerjsonObject.toJSONString());

		// Send-server details are stored only when a destination host is configured; otherwise
		// they are left unset.
		if (bean.getDestHost() != null) {
			JSONObject sendServerjsonObject = new JSONObject();
			sendServerjsonObject.put("Host", bean.getDestHost());
			sendServerjsonObject.put("Port", bean.getDestPort());
			sendServerjsonObject.put("User", bean.getDestSecurityPrincipal());
			if (bean.getDestSecurityCredentialsPath() != null)
				sendServerjsonObject.put("PassPath", bean.getDestSecurityCredentialsPath());
			if (bean.getDestSecurityCredentials() != null)
				sendServerjsonObject.put("Pass", bean.getDestSecurityCredentials());
			sendServerjsonObject.put("DestDir", bean.getDestDir());
			interfaceFileSummary.setSendServerDetails(sendServerjsonObject.toJSONString());
		}

		JSONObject localServerjsonObject = new JSONObject();
		localServerjsonObject.put("Dir", bean.getLocalDir());
		localServerjsonObject.put("BkpDir", bean.getLocalBackupDir());
		localServerjsonObject.put("CtlDir", bean.getLocalControlDir());
		localServerjsonObject.put("CtlBkpDir", bean.getLocalControlBackupDir());
		localServerjsonObject.put("RejectedDir", bean.getLocalRejectedDir());
		localServerjsonObject.put("RejectedCtlDir", bean.getLocalRejectedControlDir());
		localServerjsonObject.put("RejectedBkpDir", bean.getLocalRejectedBackupDir());
		localServerjsonObject.put("RejectedCtlBkpDir", bean.getLocalRejectedControlBackupDir());
		interfaceFileSummary.setLocalServerDetails(localServerjsonObject.toJSONString());
		interfaceFileSummary.setTotalCount(0L);
		interfaceFileSummary.setSuccessCount(0L);
		interfaceFileSummary.setErrorCount(0L);
		interfaceFileSummary.setUploadedOn(new Date());
		interfaceFileSummary.setMessage("File Transferred from SFTP to interface");
		interfaceFileSummary.setProcessedOn(new Date());
		// EntityManager.find returns null when no Status row has this id, and that null is then
		// stored on the summary.
		Status status = entityManager.find(Status.class, statusId);
		interfaceFileSummary.setStatus(status);
		interfaceFileSummary = integrationManagementLocal.createInterfaceFileSummary(interfaceFileSummary);
		return interfaceFileSummary;
	}
	
	
	
	/**
	 * totalCount arrives already including the header line. An ApplicationException is rethrown,
	 * but any other failure is only logged, so the caller still goes on to write the control file.
	 */
	public void createInterfaceFileSummaryDetails(String remoteFile, String controlFile, Long totalCount,
	        InterfaceFileSummary interfaceFileSummary) throws ApplicationException {
		try {
			InterfaceFileSummaryDetails interfaceFileSummaryDetails = new InterfaceFileSummaryDetails();
			interfaceFileSummaryDetails.setFileName(remoteFile);
			interfaceFileSummaryDetails.setControlFileName(controlFile);
			interfaceFileSummaryDetails.setFileType(IntegrationConstants.ACTUAL_FILE_TYPE_CHAR);
			interfaceFileSummaryDetails.setTotalCount(totalCount);
			interfaceFileSummaryDetails.setSuccessCount(0L);
			interfaceFileSummaryDetails.setErrorCount(0L);
			interfaceFileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);
			integrationManagementLocal.createInterfaceFileSummaryDetails(interfaceFileSummaryDetails);
		} catch (ApplicationException applicationException) {
			throw applicationException;
		} catch (Exception e) {
			TLogger.error("[unhandled exception] " + e.getMessage(), e);
		}
	}
	
	
	
	/**
	 * fileName has no extension; fileFormat supplies the data file extension named inside the
	 * record, and contolFileFormat supplies the control file's own extension.
	 */
	public void createControlFile(String filePath, Long totalCount, String fileName, String fileFormat,
	        Long currentFileId, String contolFileFormat, String contolFilePath) throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		TLogger.debug("Entry createControlFile.. Started at --> " + new Date());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		File controlFile = null;
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		String ctrlFileFinalName = null;
		MessageDigest md = null;
		FileInputStream fis = null;
		String data = null;
		File file = null;

		try {
			TLogger.debug("createControlFile service received filePath --> " + filePath + " TotalCount --> "
			        + totalCount + " FileName --> " + fileName + " FileFormat --> " + fileFormat + " CurrentFileId --> "
			        + currentFileId + " ContolFileFormat --> " + contolFileFormat + " ContolFilePath --> "
			        + contolFilePath);
			file = new File(filePath);
			// The MD5 is computed over the whole data file, read in 1024-byte chunks.
			md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			byte[] dataBytes = new byte[1024];
			int nread = 0;
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}
			byte[] mdbytes = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 and dropping the first hex digit zero-pads each byte, e.g. 0x0A
				// gives 266, then "10a", then "0a".
				sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			ctrlFileFinalName = contolFilePath + File.separator + fileName + "." + contolFileFormat;
			controlFile = new File(ctrlFileFinalName);
			// An existing control file with the same name is overwritten.
			fileOutputStream = new FileOutputStream(controlFile, false);
			outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);
			// The record is timestamp, line count, byte size, hex MD5 and the data file name with
			// fileFormat, joined by the control delimiter.
			data = format.format(new Date()) + IntegrationConstants.CONTROL_FILE_DELIMETER + totalCount
			        + IntegrationConstants.CONTROL_FILE_DELIMETER + file.length()
			        + IntegrationConstants.CONTROL_FILE_DELIMETER + sb.toString()
			        + IntegrationConstants.CONTROL_FILE_DELIMETER + fileName + "." + fileFormat;
			outputStreamWriter.write(data);
			// Closing the writer also closes the underlying stream; the repeated closes in finally
			// have no further effect.
			outputStreamWriter.close();
			controlFile = null;
			ctrlFileFinalName = null;
			md = null;
			data = null;
			file = null;
		} catch (Exception e) {
			TLogger.error("[unhandled exception] " + e.getMessage(), e);
			// Any failure while hashing or writing is rethrown as a PrepareFileException.
			throw new IntegrationManagement.PrepareFileException(e.getMessage(), e);
		} finally {
			controlFile = null;
			ctrlFileFinalName = null;
			md = null;
			data = null;
			file = null;
			try {
				if (outputStreamWriter != null)
					outputStreamWriter.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
				if (fis != null)
					fis.close();
			} catch (IOException ioException) {
				TLogger.error("[ioException] " + ioException.getMessage(), ioException);
				// A close failure throws from finally and replaces any exception already in
				// flight.
				throw new IntegrationManagement.PrepareFileException(ioException.getMessage(), ioException);
			}
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit control file creation service at -->" + new Date() + " --- and took "
				        + (System.currentTimeMillis() - startTime) + " milliseconds");
			}
			startTime = null;
		}
	}

}
