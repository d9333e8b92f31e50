/*
 * Turns processed interface file summaries into final outcomes. For each summary whose counts
 * balance, it sets a completed, fully rejected or partially rejected status. For a rejection it
 * writes a rejection file from database rows, registers it with a control file, and moves both to
 * gzipped backups. processRequest drives the work: it reads per-interface settings from interface
 * attributes, opens one JDBC connection reused for every summary, and hands persistence,
 * control-file creation and notifications to the injected beans. createFileSummaryDetails is
 * called only when a rejected summary has no rejected-type detail row yet.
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
 * Stateless bean with container-managed transactions; REQUIRED makes each call join the caller's
 * transaction or start a new one. The JDBC connection opened in processRequest comes from
 * DriverManager, not the persistence unit, so its commits are separate from that transaction.
 */
@Stateless
@TransactionAttribute (TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(RejectionFilePreparation.class)

public class DWHRejectionFilePreparation implements RejectionFilePreparation {

	// Used here only to look up Status entities by id when a summary's outcome is set.
	@PersistenceContext(unitName="com.evvatia.dev")
	EntityManager entityManager;

	// Supplies interface and file summary lookups, saves summaries and detail rows, and builds
	// control files.
	@EJB	
	IntegrationManagementLocal integrationManagement;

	// Builds the notification payload for each summary's outcome.
	@EJB
	IntegrationUtilManagementLocal integrationUtilManagementLocal;

	// Handles every summary of the interface that is in the file-processed state. A failure inside
	// the per-summary block is logged and the loop moves on. Errors before or outside that block
	// end the call with PrepareRejectionFileException, or with the original ApplicationException.
	// The partnerId argument is not read.
	public void processRequest(Long interfaceId, Long partnerId) throws ApplicationException  {

		Long startTime=System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry DWH prepareRejectionFile.. Start time :: "+ new Date() );
		}

		Interfaces interfaces=null;
		List<InterfaceFileSummary> interfaceFileSummaryList = null;
		JSONObject receiveServerjsonObject = null;

		List<Long> statusIds = null;
		File rejectedFileName = null;
		File srcFile = null;
		File destFile = null;
		FileOutputStream fileOutputStream = null;
		JSONParser jsonParser = null;
		JSONObject localServerJson = null;
		Connection connection=null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String fileName = null;
		String controlFileFormat = null;
		String rejectionFileHeaders = null;
		String remoteFileName = null;
		String fieldDelimiter = null;
		Map<String, Object> inputMap  = null;
		String rejectionFileQuery=null;
		Long filterCount = null;

		try {

			// A null id is rejected before any lookup, so the error names the missing input.
			if(interfaceId==null) {
				TLogger.error("Interface ID should not be empty.. "  +interfaceId, null);
				throw new IntegrationManagement.PrepareRejectionFileException("Interface ID should not be empty.. "  +interfaceId, null);
			}
			interfaces = integrationManagement.getInterfaceById(interfaceId);
			if(interfaces==null) {
				TLogger.error("Interface object does not exist for the given interfaceId :: "+interfaceId, null);
				throw new IntegrationManagement.PrepareRejectionFileException("Interface object does not exist for the given interfaceId :: "+interfaceId, null);
			} 
			TLogger.debug("interfaces : "+interfaces.getInterfaceId());

			// Attributes are matched by name suffix, so a prefixed name still matches. When
			// several names share a suffix, the last one in iteration order wins, and a setting
			// with no matching attribute stays null.
			for (InterfaceAttribute attr : interfaces.getAttributes()) {
				if(attr.getName().endsWith(IntegrationConstants.CONTROL_FILE_FORMAT)) {
					controlFileFormat = attr.getValue();
				} else if(attr.getName().endsWith(IntegrationConstants.REJECTION_FILE_HEADERS_ATTR)) {
					rejectionFileHeaders = attr.getValue();
				} else if(attr.getName().endsWith(IntegrationConstants.REMOTE_FILE_ATTR)) {
					remoteFileName = attr.getValue();
				}else if(attr.getName().endsWith(IntegrationConstants.REJECTION_FILE_QUERY_ATTR)) {
					rejectionFileQuery = attr.getValue();
				} 
			}

			fieldDelimiter = IntegrationConstants.FIELD_DELIMITER;		

			// Loads the driver class and opens a connection from the constants; it stays open for
			// the whole loop and is closed only in the finally block.
			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
			connection=DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,IntegrationConstants.INTERFACE_JDBC_USER,IntegrationConstants.INTERFACE_JDBC_PASS);
			statusIds = new ArrayList<Long>();
			statusIds.add(IntegrationConstants.ERROR_STATUS);


			boolean rejectionFlag = false;
			// Only summaries in the processed state are fetched; the third argument is passed as
			// null.
			interfaceFileSummaryList = integrationManagement.getInterfaceFileSummaryByInterfaceIdAndStatus(interfaces.getInterfaceId(), IntegrationConstants.FILE_PROCESSED, null);
			TLogger.debug("interfaceFileSummaryList size : "+interfaceFileSummaryList.size());
			for (InterfaceFileSummary interfaceFileSummary : interfaceFileSummaryList) {

				try {            
					rejectionFlag = false;
					// A missing filter count is treated as zero so the balance checks below still
					// work.
					filterCount = (interfaceFileSummary.getFilterCount() != null) ? interfaceFileSummary.getFilterCount().longValue() : 0L;
					jsonParser = new JSONParser();
					localServerJson = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());

					// A summary with a missing count, or whose total differs from success plus
					// error plus filtered, is skipped and keeps its current state. For example,
					// total 10, success 6, error 2, filter 1 sums to 9, so it is skipped.
					if(interfaceFileSummary.getTotalCount() == null || interfaceFileSummary.getSuccessCount() == null || interfaceFileSummary.getErrorCount() == null 
					|| (interfaceFileSummary.getTotalCount() != (interfaceFileSummary.getSuccessCount() + interfaceFileSummary.getErrorCount() + filterCount))) {
						continue;
					}

					// The order of the tests matters, and filtered rows count toward both full
					// success and full rejection. With total 10 and filter 1, success 9 completes
					// the file, error 9 rejects it fully, and success 7 with error 2 is partial.
					// If success and error are both zero, the first branch marks the file
					// completed.
					if(interfaceFileSummary.getTotalCount() == (interfaceFileSummary.getSuccessCount() + filterCount)) {
						interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_COMPLETED_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_SUCCESSFULLY_LOADED));
					}else if(interfaceFileSummary.getTotalCount() == (interfaceFileSummary.getErrorCount() + filterCount)) {
						interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_REJECTED_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_FULLY));
						rejectionFlag = true;
					}else if(interfaceFileSummary.getSuccessCount() > 0 && interfaceFileSummary.getErrorCount() > 0) {
						interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PARTIAL_REJECT_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_PARTIALLY));
						rejectionFlag = true;
					}

					// Only a full or partial rejection builds a rejection file.
					if(rejectionFlag == true) {
						fileName = null;
						// Takes the name of the last detail row whose file name contains the
						// remote file attribute and whose type is not the filter type.
						for (InterfaceFileSummaryDetails fileSummaryDetails: interfaceFileSummary.getFileSummaryDetails()) {
							if(fileSummaryDetails.getFileName().contains((remoteFileName)) && !(fileSummaryDetails.getFileType().equals(IntegrationConstants.FILTER_FILE_TYPE_CHAR))) {
								fileName = fileSummaryDetails.getFileName();
							}
						}
						// The file goes into the local server's RejectedDir and keeps only the
						// part of the chosen name after the last path separator. For example, a
						// name ending in "/in/feed_01.csv" gives RejectedDir + "/feed_01.csv".
						rejectedFileName = new File(localServerJson.get("RejectedDir") + "/" +fileName.substring(fileName.lastIndexOf(File.separator)+1));
						fileOutputStream = new FileOutputStream(rejectedFileName);
						// The configured header line is written first, followed by the platform
						// line separator.
						fileOutputStream.write((rejectionFileHeaders+System.getProperty("line.separator")).getBytes());

						// Without a configured query, the file holds only the header line.
						if(rejectionFileQuery != null) {
							connection.setAutoCommit(false);
							statement = connection.prepareStatement(rejectionFileQuery);
							// The query's single parameter is the summary's file id.
							statement.setLong(1,interfaceFileSummary.getFileId());
							resultSet = statement.executeQuery();

							while(resultSet.next()) {
								String resultString = "";
								// Each row becomes the data string, the numeric error code and the
								// error message joined by the field delimiter, one row per line.
								resultString = (resultSet.getString("data_string_v")+fieldDelimiter+resultSet.getLong("error_code")+fieldDelimiter+resultSet.getString("error_message")+System.getProperty("line.separator"));
								fileOutputStream.write(resultString.getBytes());
							}
							resultSet.close();
							statement.close();
						}
						fileOutputStream.close();
						InterfaceFileSummaryDetails fileSummaryDetails = null;
						// Reuses an existing rejected-type detail row for this summary, so
						// repeated runs do not add another; a new one is created only when none
						// exists.
						for (InterfaceFileSummaryDetails fileDetails: interfaceFileSummary.getFileSummaryDetails()) {
							if(fileDetails.getFileType().equalsIgnoreCase(IntegrationConstants.REJECTED_FILE_TYPE_CHAR)){
								fileSummaryDetails = fileDetails;
								break;
							}
						}
						if(fileSummaryDetails == null) {
							fileSummaryDetails = createFileSummaryDetails(rejectedFileName, interfaceFileSummary);
						}

						// The control file receives the rejection file path, the error count, the
						// rejection file name without its last extension, the summary file name
						// after its first dot, the detail id, the format and the RejectedCtlDir
						// value.
						if(fileSummaryDetails.getFileDetailsId() != null){
							integrationManagement.createControlFile(rejectedFileName.getPath(), interfaceFileSummary.getErrorCount(), rejectedFileName.getName().substring(0, rejectedFileName.getName().lastIndexOf(".")),interfaceFileSummary.getFileName().substring(interfaceFileSummary.getFileName().indexOf('.') + 1), fileSummaryDetails.getFileDetailsId(), controlFileFormat, 
									String.valueOf(localServerJson.get("RejectedCtlDir")));
						}

						// Reloaded by id; the control file name read from this copy locates the
						// control file in the backup step below.
						fileSummaryDetails = integrationManagement.getInterfaceFileSummaryDetailsById(fileSummaryDetails.getFileDetailsId());

						TLogger.debug("fileSummaryDetailsList : "+fileSummaryDetails.getControlFileName());

						// Runs only when a backup directory is configured and there were errors.
						// The source is deleted only when Utility.backupFile reports success. The
						// backup copy is deleted only when gzip compression reports success.
						if(localServerJson.get("RejectedBkpDir") != null && interfaceFileSummary.getErrorCount() > 0) {
							srcFile = new File (localServerJson.get("RejectedDir") + rejectedFileName.getName());
							destFile = new File ((String) localServerJson.get("RejectedBkpDir") + File.separator + srcFile.getName());
							if (Utility.backupFile(srcFile, destFile))
								srcFile.delete();
							if (Utility.compressGzipFile(destFile.getAbsolutePath(),destFile.getAbsolutePath() + "." + IntegrationConstants.ZIP_FILE_FORMAT))
								destFile.delete();
						}

						// The same backup and compress sequence applied to the control file, found
						// by the name on the reloaded detail row.
						if(localServerJson.get("RejectedCtlBkpDir") != null && interfaceFileSummary.getErrorCount() > 0) {
							srcFile = new File (localServerJson.get("RejectedCtlDir") + fileSummaryDetails.getControlFileName());
							destFile = new File ((String) localServerJson.get("RejectedCtlBkpDir") + File.separator + srcFile.getName());
							if (Utility.backupFile(srcFile, destFile))
								srcFile.delete();
							if (Utility.compressGzipFile(destFile.getAbsolutePath(),destFile.getAbsolutePath() + "." + IntegrationConstants.ZIP_FILE_FORMAT))
								destFile.delete();
						}
					}

					// Every balanced summary is saved here, rejected or not, and the returned
					// instance is used from here on.
					interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);

					// The notification's clientId comes from the received-server JSON.
					receiveServerjsonObject= (JSONObject) jsonParser.parse(interfaceFileSummary.getReceivedServerDetails());	

					// An insertion-ordered map, so the notification data keeps the order in which
					// keys are added here.
					inputMap = new LinkedHashMap<String, Object>();
					inputMap.put("interfaceName", interfaces.getName());
					inputMap.put("fileNames", interfaceFileSummary.getFileName());
					inputMap.put("reason", interfaceFileSummary.getMessage());
					inputMap.put("clientId", receiveServerjsonObject.get("clientId"));			

					// The scenario tests repeat the outcome tests above. Each scenario key is the
					// scenario constant plus "_" plus getUploadedBy(), and both rejection
					// scenarios also add an error code.
					if(interfaceFileSummary.getTotalCount().longValue() == (interfaceFileSummary.getSuccessCount() + filterCount)) {
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_PROCESS_SUCCESS_SCENARIO+"_"+interfaceFileSummary.getUploadedBy(), inputMap);
					}else if(interfaceFileSummary.getTotalCount().longValue() == (interfaceFileSummary.getErrorCount() + filterCount)) {
						inputMap.put("errorCode", IntegrationConstants.FULL_FILE_REJECTION_ERROR);
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_REJECTION_FULL_SCENARIO+"_"+interfaceFileSummary.getUploadedBy(), inputMap);
					}else if(interfaceFileSummary.getSuccessCount() > 0 && interfaceFileSummary.getErrorCount() > 0) {
						inputMap.put("errorCode", IntegrationConstants.PARTIAL_FILE_REJECTION_ERROR);
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_REJECTION_PARTIAL_SCENARIO+"_"+interfaceFileSummary.getUploadedBy(), inputMap);
					}

					// For the voucher redemption feed interface, this file's staging rows are
					// deleted and committed on the JDBC connection, with the file id bound as a
					// string.
					if(IntegrationConstants.VOUCHER_REDEMPTION_FEED_INTERFACE_ID.longValue() == interfaceId.longValue()) {                         
						connection.setAutoCommit(false);
						statement = connection.prepareStatement("delete from interface.voucher_redemption_feed where file_id = ?");                       
						statement.setString(1, interfaceFileSummary.getFileId().toString());                            
						int rowsUpdated = statement.executeUpdate();
						TLogger.debug(rowsUpdated +" Rows Deleted..");
						connection.commit(); 
					}

				} catch (Exception e) {
					// A failure on one summary is logged here and the loop continues with the next
					// summary.
					TLogger.error("Exception on FOSS Rejection File Prepration - File Summary loop : ", e);
				}

				// Activation and deactivation cleanup sits outside the per-summary try. It runs
				// after a failed summary but not after one skipped by continue. A failure here
				// reaches the outer handlers and ends the loop.
				if(IntegrationConstants.ACTIVATION_FEED_INTERFACE_ID.longValue() == interfaceId.longValue()) {                         
					connection.setAutoCommit(false);
					// Only this file's rows that carry the completed status are removed.
					statement = connection.prepareStatement("delete from interface.dwh_activation_feed where file_id = ? and status = ?");                       
					statement.setString(1, interfaceFileSummary.getFileId().toString());                            
					statement.setString(2, IntegrationConstants.COMPLETED_STATUS.toString());     
					int rowsUpdated = statement.executeUpdate();
					TLogger.debug(rowsUpdated +" Rows Deleted..");
					connection.commit(); 
				}

				// The same cleanup for the deactivation feed table.
				if(IntegrationConstants.DEACTIVATION_FEED_INTERFACE_ID.longValue() == interfaceId.longValue()) {                         
					connection.setAutoCommit(false);
					statement = connection.prepareStatement("delete from interface.dwh_deactivation_feed where file_id = ? and status = ?");                       
					statement.setString(1, interfaceFileSummary.getFileId().toString());                            
					statement.setString(2, IntegrationConstants.COMPLETED_STATUS.toString());     
					int rowsUpdated = statement.executeUpdate();
					TLogger.debug(rowsUpdated +" Rows Deleted..");
					connection.commit(); 
				}
			}
			// End of File Summary Loop	  
		} catch (NullPointerException e) {
			// A NullPointerException raised anywhere in the outer block is reported with this
			// message and wrapped.
			TLogger.error("Error in initialising entity manager",e);
			throw new IntegrationManagement.PrepareRejectionFileException("Error in initialising entity manager", e);
		} catch (PersistenceException e) {
			TLogger.error("Persistence Exception "+ e.getMessage(),e);
			throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception "+ e.getMessage(),e);
		} catch (ApplicationException e) {
			// Application exceptions are logged and rethrown as they are, not wrapped.
			TLogger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			// Any other exception is wrapped, keeping its message.
			TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
			throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: " + e.getMessage(), e);
		}	finally{
			// Close failures are swallowed, so cleanup cannot replace an exception that is already
			// propagating.
			try{
				if(resultSet!=null)
					resultSet.close();
				if(statement!=null)
					statement.close();
				if(connection!=null)
					connection.close();
			}catch (Exception e) {
			}
			interfaces=null;
			interfaceFileSummaryList=null;
			statusIds=null;
			rejectedFileName=null;
			srcFile=null;
			destFile=null;
			fileOutputStream=null;
			jsonParser=null;
			localServerJson=null;
			connection=null;
			statement=null;
			resultSet=null;
			fileName=null;
			controlFileFormat=null;
			rejectionFileHeaders=null;
			remoteFileName=null;
			fieldDelimiter=null;
			inputMap=null;
			rejectionFileQuery=null;
			filterCount=null;

			if (TLogger.debugIsEnabled()) {
				// Elapsed time is measured from the timestamp taken on entry.
				TLogger.debug("Exit prepareRejectionFile.. ::"+ new Date()+" --- and took "+(System.currentTimeMillis() -startTime)+" milliseconds");
			}
		}
	}

	// Builds a rejected-type detail row for the given rejection file and summary, with an empty
	// control file name and a total count of zero. It persists the row through
	// createInterfaceFileSummaryDetails and returns the instance that call gives back;
	// processRequest checks that instance's detail id before building the control file. Errors are
	// mapped to exceptions in the same way as in processRequest.
	private InterfaceFileSummaryDetails createFileSummaryDetails(File firstFileName, InterfaceFileSummary interfaceFileSummary) throws ApplicationException {
		Long startTime=System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry createFileSummaryDetails.. " + new Date());			
		}
		InterfaceFileSummaryDetails fileSummaryDetails=null;
		try {
			InterfaceFileSummaryDetails ifsd = new InterfaceFileSummaryDetails();
			ifsd.setControlFileName("");
			ifsd.setFileName(firstFileName.getPath());
			ifsd.setFileType(IntegrationConstants.REJECTED_FILE_TYPE_CHAR);
			ifsd.setInterfaceFileSummary(interfaceFileSummary);
			ifsd.setTotalCount(0l);
			ifsd = integrationManagement.createInterfaceFileSummaryDetails(ifsd);

			return ifsd;

		}  catch (NullPointerException e) {
			TLogger.error("Error in initialising entity manager",e);
			throw new IntegrationManagement.PrepareRejectionFileException("Error in initialising entity manager", e);
		} catch (PersistenceException e) {
			TLogger.error("Persistence Exception "+ e.getMessage(),e);
			throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception "+ e.getMessage(),e);
		} catch (ApplicationException e) {
			TLogger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception :: " +e.getMessage(),e);
			throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: " +e.getMessage(), e);
		}	finally{
			fileSummaryDetails=null;

			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit createFileSummaryDetails.. " + new Date()+" --- and took "+(System.currentTimeMillis()-startTime)+" milliseconds");
			}
		}
	}

}
