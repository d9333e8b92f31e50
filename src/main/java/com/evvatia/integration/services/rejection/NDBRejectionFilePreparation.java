/*
 * Finalizes file summaries that an interface has already processed. For each summary it uses the
 * total, success and error counts to set a completed, fully rejected or partially rejected status.
 * A rejected summary gets a rejection file, which holds the error rows for the LACCI interface.
 * That file is registered as a summary detail with a control file, and both files are backed up
 * and gzipped. Each summary is then saved, a notification goes out, and completed staging rows are
 * deleted. processRequest drives every step over one JDBC connection and calls
 * createFileSummaryDetails to persist the detail record.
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

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(value= TransactionManagementType.CONTAINER)
@Local (RejectionFilePreparation.class)
public class NDBRejectionFilePreparation implements RejectionFilePreparation {

	// Used only to look up Status rows by id when a summary's new status is set.
	@PersistenceContext(unitName ="com.evvatia.dev")
	EntityManager em;
	
	@EJB
	IntegrationManagementLocal integrationManagement;
	
	@EJB
	IntegrationUtilManagementLocal integrationUtilManagementLocal;
		
	// Rejects a null or unknown interfaceId with PrepareRejectionFileException before any work
	// starts. After that, each summary runs in its own try block, so a failure logs and moves on
	// to the next summary instead of aborting the run.
	@SuppressWarnings("unchecked")
	public void processRequest(Long interfaceId, Long partnerId) 
			throws ApplicationException {
		
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Entry NDB prepareRejectionFile.. Start time :: " + new Date());
		
		Interfaces interfaces = null;
		InterfaceFileSummaryDetails interfaceFileSummaryDetails = null;
		List<InterfaceFileSummary> interfaceFileSummaryList = null;
		JSONObject receiveServerjsonObject =  null;
		
		List<Long> statusIds = null;
		File rejectedFileName = null;
		FileOutputStream out = null;
		
		File srcFile = null;
		File destFile = null;
		
		JSONParser parser = null;		
		JSONObject importServerJsonObject = null;
		
		Connection fileTrackerConn = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;		
		String query = null;
		
		String line = null;
		String fileName = null;
		String controlFileFormat = null;
		String rejectionFileHeaders = null;		
		String fieldDelimiter = null;
		
		Map<String,Object> inputMap = null;
		
		try {
			
			if (interfaceId == null) {
				TLogger.error("Interface ID should not be empty.. " + interfaceId, null);
				throw new IntegrationManagement.PrepareRejectionFileException("Interface ID should not be empty.. " + interfaceId, null);
			} else {
				interfaces = integrationManagement.getInterfaceById(interfaceId);
				if(interfaces == null) {
					TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
					throw new IntegrationManagement.PrepareRejectionFileException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
				}
				TLogger.debug("interfaces : "+interfaces.getInterfaceId());
			}
			
			
			// Attributes are matched by name suffix, and a later match overwrites an earlier one.
			// The REMOTE_FILE_ATTR value is not SQL: it is a substring used below to pick the
			// summary detail whose file name contains it.
			for(InterfaceAttribute interfaceAttribute: interfaces.getAttributes()) {				
				if(interfaceAttribute.getName().endsWith(IntegrationConstants.CONTROL_FILE_FORMAT)) {
					controlFileFormat = interfaceAttribute.getValue();
				} else if(interfaceAttribute.getName().endsWith(IntegrationConstants.REJECTION_FILE_HEADERS_ATTR)) {
					rejectionFileHeaders = interfaceAttribute.getValue();
				} else if(interfaceAttribute.getName().endsWith(IntegrationConstants.REMOTE_FILE_ATTR)) {
					query = interfaceAttribute.getValue();
				}
			}
						
			fieldDelimiter = IntegrationConstants.FIELD_DELIMITER;
			
			// A connection from DriverManager sits outside the container-managed transaction. It
			// is opened once per call, shared by every loop iteration and closed only in the
			// finally block.
			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
        	fileTrackerConn = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,IntegrationConstants.INTERFACE_JDBC_USER,IntegrationConstants.INTERFACE_JDBC_PASS);
			
					
			statusIds = new ArrayList<Long>();
			statusIds.add(IntegrationConstants.ERROR_STATUS);
			
			boolean rejection = false;
			// Only summaries in the FILE_PROCESSED state are finalized. The unused status list
			// built just above plays no part in this query.
			interfaceFileSummaryList = integrationManagement.getInterfaceFileSummaryByInterfaceIdAndStatus(interfaces.getInterfaceId(),IntegrationConstants.FILE_PROCESSED,null);
			TLogger.debug("interfaceFileSummaryList size : "+interfaceFileSummaryList.size());
				
			for(InterfaceFileSummary interfaceFileSummary : interfaceFileSummaryList){
				
				try{
				// rejection state applies to the current file summary only
				rejection = false;
				parser = new JSONParser();				
				// Supplies the RejectedDir, RejectedCtlDir, RejectedBkpDir and RejectedCtlBkpDir
				// paths used for this summary.
				importServerJsonObject = (JSONObject) parser.parse(interfaceFileSummary.getLocalServerDetails());

				// A summary is handled only when all three counts are present and total equals
				// success plus error. Otherwise it is left untouched: no status change, no save,
				// no notification. For example, total 10, success 7, error 2 is skipped.
				if(interfaceFileSummary.getTotalCount()!= null && interfaceFileSummary.getSuccessCount()!= null &&interfaceFileSummary.getErrorCount()!= null && interfaceFileSummary.getTotalCount() == (interfaceFileSummary.getSuccessCount() + interfaceFileSummary.getErrorCount())) {
					
					// longValue() compares numbers, not Long references. With balanced counts
					// exactly one branch fires: error 0 means completed, success 0 means fully
					// rejected, and both above zero means partial. Total 0 with both counts 0
					// counts as completed.
					if(interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary.getSuccessCount().longValue()){
						interfaceFileSummary.setStatus(em.find(Status.class, IntegrationConstants.FILE_COMPLETED_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_SUCCESSFULLY_LOADED));
					}else if(interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary.getErrorCount().longValue()){
						interfaceFileSummary.setStatus(em.find(Status.class, IntegrationConstants.FILE_REJECTED_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_FULLY));
						rejection = true;
					}else if(interfaceFileSummary.getSuccessCount() > 0 && interfaceFileSummary.getErrorCount() > 0){
						interfaceFileSummary.setStatus(em.find(Status.class, IntegrationConstants.FILE_PARTIAL_REJECT_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_PARTIALLY));
						rejection = true;
					}
					
					if (rejection) {
						
						fileName = null;
						// If several details match, the last one wins. If none matches, fileName
						// stays null and the substring below throws, which the per-summary catch
						// logs.
						for(InterfaceFileSummaryDetails fileDetail : interfaceFileSummary.getFileSummaryDetails()) {
							if(fileDetail.getFileName().contains(query)) {
								fileName = fileDetail.getFileName();
							}
						}
						
						// Only the last path segment is kept. For example, "/in/abc_lacci.csv"
						// becomes "abc_lacci.csv" inside RejectedDir.
						rejectedFileName = new File(importServerJsonObject.get("RejectedDir") + "/" + fileName.substring(fileName.lastIndexOf(File.separator) + 1));
						
						out = new FileOutputStream(rejectedFileName);
						// The header line is written for every rejected summary, so interfaces
						// other than LACCI get a file containing only the header.
						out.write((rejectionFileHeaders + System.getProperty("line.separator")).getBytes());
						
						if(IntegrationConstants.LACCI_DATA_INTERFACE_ID.longValue() == interfaceId.longValue()) {
							
							// Selects this file's rows left in error status, with their error code
							// and message in the last two columns. Both parameters are bound as
							// strings.
							preparedStatement = fileTrackerConn.prepareStatement("SELECT date_active, lac_id, cell_id, description, bts_id, bts_name, bts_type,site_id,site_name,site_type,territory_id,updated_date,latitude,longitude,error_code, error_message from interface.lacci_data where file_id = ? and status = ?");
				    									
							preparedStatement.setString(1, interfaceFileSummary.getFileId().toString());
							preparedStatement.setString(2, IntegrationConstants.ERROR_STATUS.toString());
							resultSet = preparedStatement.executeQuery();
							while(resultSet.next()){
								// Joins the 16 columns with the field delimiter. A SQL NULL column
								// is written as the text "null" by string concatenation.
								line = resultSet.getString(1) + fieldDelimiter
										+ resultSet.getString(2) + fieldDelimiter 
										+ resultSet.getString(3) + fieldDelimiter 
										+ resultSet.getString(4) + fieldDelimiter 
										+ resultSet.getString(5) + fieldDelimiter 
										+ resultSet.getString(6) + fieldDelimiter 
										+ resultSet.getString(7) + fieldDelimiter 
										+ resultSet.getString(8) + fieldDelimiter 
										+ resultSet.getString(9) + fieldDelimiter 
										+ resultSet.getString(10) + fieldDelimiter 
										+ resultSet.getString(11) + fieldDelimiter 
										+ resultSet.getString(12) + fieldDelimiter 
										+ resultSet.getString(13) + fieldDelimiter
										+ resultSet.getString(14) + fieldDelimiter 
										+ resultSet.getString(15) + fieldDelimiter 
										+ resultSet.getString(16) 
										+ System.getProperty("line.separator");
								 
								out.write(line.getBytes());
							}
							resultSet.close();
							preparedStatement.close();
						}
						
						// The stream must be closed before the file is registered and backed up,
						// so the content is flushed to disk.
						out.close();
						
						// The control file is created only if persisting the detail produced an
						// id.
						interfaceFileSummaryDetails = createFileSummaryDetails(rejectedFileName, interfaceFileSummary);
						
						if(interfaceFileSummaryDetails.getFileDetailsId() != null){
							// Passes the error count as the record count, the rejected file name
							// without its extension, and the summary file name after its first dot
							// as the suffix. For example, "abc.csv" gives "abc", and a summary
							// file "feed.csv.gz" gives "csv.gz".
							integrationManagement.createControlFile(rejectedFileName.getPath(),interfaceFileSummary.getErrorCount(),rejectedFileName.getName().substring(0, rejectedFileName.getName().lastIndexOf(".")),interfaceFileSummary.getFileName().substring(interfaceFileSummary.getFileName().indexOf('.') + 1) , interfaceFileSummaryDetails.getFileDetailsId(), controlFileFormat,String.valueOf(importServerJsonObject.get("RejectedCtlDir")));
						}
						
						// Re-reads the persisted detail by id. The control file name read from it
						// locates the control file for the backup step below.
						interfaceFileSummaryDetails=integrationManagement.getInterfaceFileSummaryDetailsById(interfaceFileSummaryDetails.getFileDetailsId());
						TLogger.debug("fileSummaryDetailsList : "+interfaceFileSummaryDetails.getControlFileName());
						
						if(importServerJsonObject.get("RejectedBkpDir") != null && interfaceFileSummary.getErrorCount() > 0) {
							// Builds the source by appending the file name directly to
							// RejectedDir, with no separator added. The backup lives in
							// RejectedBkpDir under the same name.
							srcFile = new File(importServerJsonObject.get("RejectedDir") + rejectedFileName.getName());
							destFile = new File((String) importServerJsonObject.get("RejectedBkpDir") + File.separator + srcFile.getName());
							// The original is deleted only when the backup succeeds, and the
							// uncompressed backup only when gzip succeeds. A failure therefore
							// leaves a copy in place, and the kept file ends with "." plus
							// ZIP_FILE_FORMAT.
							if (Utility.backupFile(srcFile, destFile))
								srcFile.delete();
							if (Utility.compressGzipFile(destFile.getAbsolutePath(), destFile.getAbsolutePath()+ "." + IntegrationConstants.ZIP_FILE_FORMAT))
								destFile.delete();
						}
						
						// Same backup-then-gzip sequence, applied to the control file in
						// RejectedCtlDir and RejectedCtlBkpDir.
						if(((importServerJsonObject.get("RejectedCtlBkpDir") != null) && (interfaceFileSummary.getErrorCount() > 0))) {
							srcFile = new File(importServerJsonObject.get("RejectedCtlDir") + interfaceFileSummaryDetails.getControlFileName());
							destFile = new File((String) importServerJsonObject.get("RejectedCtlBkpDir") + File.separator + srcFile.getName());
							if (Utility.backupFile(srcFile, destFile))
								srcFile.delete();
							if (Utility.compressGzipFile(destFile.getAbsolutePath(), destFile.getAbsolutePath() + "." + IntegrationConstants.ZIP_FILE_FORMAT ))
								destFile.delete();
						}
											
					}	
					// Every balanced summary is saved, rejected or not. The returned entity is
					// used from here on.
					interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
					// Reuses this iteration's parser on the received-server JSON to get the
					// clientId for the notification.
					receiveServerjsonObject =  (JSONObject) parser.parse(interfaceFileSummary.getReceivedServerDetails());
					
					//send notification
					inputMap = new LinkedHashMap<String, Object>();
					inputMap.put("interfaceName", interfaces.getName());
					inputMap.put("fileNames", interfaceFileSummary.getFileName());
					inputMap.put("reason", interfaceFileSummary.getMessage());
					inputMap.put("clientId", receiveServerjsonObject.get("clientId"));
					
					// Long.equals compares values. The scenario key is the base scenario plus "_"
					// and the uploader, and only rejection scenarios add an errorCode.
					if(interfaceFileSummary.getTotalCount().equals(interfaceFileSummary.getSuccessCount())){						
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_PROCESS_SUCCESS_SCENARIO+"_"+interfaceFileSummary.getUploadedBy(),inputMap);
					}else if(interfaceFileSummary.getTotalCount().equals(interfaceFileSummary.getErrorCount())){
						inputMap.put("errorCode", IntegrationConstants.FULL_FILE_REJECTION_ERROR);
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_REJECTION_FULL_SCENARIO+"_"+interfaceFileSummary.getUploadedBy(),inputMap);
					}else if(interfaceFileSummary.getSuccessCount() > 0 && interfaceFileSummary.getErrorCount() > 0){
						inputMap.put("errorCode", IntegrationConstants.PARTIAL_FILE_REJECTION_ERROR);
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId, IntegrationConstants.FILE_REJECTION_PARTIAL_SCENARIO+"_"+interfaceFileSummary.getUploadedBy(),inputMap);
					}
					
					// Error rows are kept (they fed the rejection file), and only COMPLETED_STATUS
					// rows for this file are deleted. Because the connection is not
					// container-managed, the delete does not roll back with the entity changes.
					if(IntegrationConstants.LACCI_DATA_INTERFACE_ID.longValue() == interfaceId.longValue()) {
						
						preparedStatement = fileTrackerConn.prepareStatement("delete from interface.lacci_data where file_id = ? and status = ?");
			    									
						preparedStatement.setString(1, interfaceFileSummary.getFileId().toString());
						preparedStatement.setString(2, IntegrationConstants.COMPLETED_STATUS.toString());
						// Reports how many staging rows the delete removed.
						int i = preparedStatement.executeUpdate();
						TLogger.debug(i+" Rows Deleted..");
					}
				}
				} catch (Exception e) {
					// Logs the failure and lets the loop continue with the next summary.
					TLogger.error("Exception on FOSS Rejection File Prepration - File Summary loop : ",e);
				}
			
			}			
				
		} catch (NullPointerException ne) {
			TLogger.error("Error in initialising entity manager", ne);
			throw new IntegrationManagement.PrepareRejectionFileException("Error in initialising entity manager", ne);
		} catch (PersistenceException pe) {
			TLogger.error("Persistence Exception " + pe.getMessage(), pe);
			throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception " + pe.getMessage(), pe);
		} catch (ApplicationException be) {
			TLogger.error(be.getMessage(), be);
			throw be;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
			throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: " + e.getMessage(), e);
		} finally {
			
			// Only the most recently assigned result set and statement are closed here. Close
			// errors are swallowed so they cannot replace an exception already propagating.
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
				if (fileTrackerConn != null) {
					fileTrackerConn.close();
				}
			} catch (Exception e) {}
				
			// Clears the locals before the timing log, so nothing outlives the call through these
			// references.
			interfaces = null;
			interfaceFileSummaryDetails = null;
			interfaceFileSummaryList = null;
			statusIds = null;
			rejectedFileName = null;
			out = null;
			srcFile = null;
			destFile = null;
			parser = null;
			importServerJsonObject = null;
			fileTrackerConn = null;
			preparedStatement = null;
			resultSet = null;
			query = null;
			line = null;
			fileName = null;
			controlFileFormat = null;
			rejectionFileHeaders = null;
			fieldDelimiter = null;
			
			// Logs the elapsed milliseconds since the start time recorded on entry.
			if (TLogger.debugIsEnabled())
				TLogger.debug("Exit prepareRejectionFile.. ::" + new Date() + " --- and took " + (System.currentTimeMillis() - startTime) + " milliseconds");
		}
	}
	
	// Builds a new rejected-file detail with an empty control file name, the rejected file's path,
	// REJECTED_FILE_TYPE_CHAR and a total count of 0, linked to the parent summary. It persists
	// the detail through integrationManagement and returns the stored instance, whose id the
	// caller checks before creating a control file.
	private InterfaceFileSummaryDetails createFileSummaryDetails(File fileName, InterfaceFileSummary interfaceFileSummary) 
			throws ApplicationException {
		
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Entry createFileSummaryDetails.. " + new Date() );
		
		InterfaceFileSummaryDetails tmpFileSummaryDetails = null;
		InterfaceFileSummaryDetails fileSummaryDetails = null;
		try {
			tmpFileSummaryDetails = new InterfaceFileSummaryDetails();
			tmpFileSummaryDetails.setControlFileName("");
			tmpFileSummaryDetails.setFileName(fileName.getPath());
			tmpFileSummaryDetails.setFileType(IntegrationConstants.REJECTED_FILE_TYPE_CHAR);
			tmpFileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);
			tmpFileSummaryDetails.setTotalCount(0L);
			// The returned object, not the temporary one, carries whatever the persistence call
			// assigned, including the detail id.
			fileSummaryDetails = integrationManagement.createInterfaceFileSummaryDetails(tmpFileSummaryDetails);
			
		} catch (NullPointerException ne) {
			TLogger.error("Error in initialising entity manager", ne);
			throw new IntegrationManagement.PrepareRejectionFileException("Error in initialising entity manager", ne);
		} catch (PersistenceException pe) {
			TLogger.error("Persistence Exception " + pe.getMessage(), pe);
			throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception " + pe.getMessage(), pe);
		} catch (ApplicationException be) {
			TLogger.error(be.getMessage(), be);
			throw be;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
			throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: " + e.getMessage(), e);
		} finally {
			tmpFileSummaryDetails = null;
			
			if (TLogger.debugIsEnabled())
				TLogger.debug("Exit createFileSummaryDetails.. " + new Date() + " --- and took " + (System.currentTimeMillis() - startTime) + " milliseconds");
		}
		// Returned only when the persistence call completes without throwing.
		return fileSummaryDetails;
	}
	
}
