/*
 * Builds the rejection file for one processed feed file and records the outcome on its file
 * summary. It checks that the summary belongs to the interface and reads interface attributes for
 * the header line, the file-name match and the MongoDB settings. It then streams the file's
 * status-770 records from MongoDB into a delimited file under RejectedDir. When no status-169
 * record is found for the file, it creates the rejected-file details row and control file, moves
 * both files to gzip backups when backup directories are set, sets the summary's status, counts
 * and message, and sends a success, full-rejection or partial-rejection notification. The MongoDB
 * client is a shared static client chosen by the configuration's replica key.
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
import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.TokuStandAloneUser;
import com.evvatia.integration.services.util.TokuUser;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.util.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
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
 * Stateless local bean with container-managed REQUIRED transactions, so processRequest joins the
 * caller's transaction or starts one, and entity changes such as the status update commit with it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(RejectionFilePreparation.class)
public class DWHFeedsRejectionFilePreparation implements RejectionFilePreparation {

	/**
	 * Used to re-read and refresh the file summary and to load Status entities by id.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;
	/**
	 * Supplies the interface and summary lookups, details creation and removal, control file
	 * creation and the summary update.
	 */
	@EJB
	IntegrationManagementLocal integrationManagement;
	/**
	 * Only used to queue the final notification.
	 */
	@EJB
	IntegrationUtilManagementLocal integrationUtilManagementLocal;

	/**
	 * Every failure is logged and leaves as an ApplicationException or a
	 * PrepareRejectionFileException wrapping the cause. When any of the summary's total, success
	 * or error counts is null, nothing is written and the method returns normally.
	 */
	public void processRequest(Long interfaceId, Long fileId) throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry DWHFeedsRejectionFilePreparation -- >  Interface ID :: "+ interfaceId+ " File ID :: " + fileId);
		}
		Interfaces interfaces = null;
		InterfaceFileSummary interfaceFileSummary = null;
		InterfaceFileSummaryDetails fileSummaryDetails = null;
		JSONObject receiveServerjsonObject = null;
		File rejectedFileName = null;
		File srcFile = null;
		File destFile = null;
		FileOutputStream fileOutputStream = null;
		JSONParser jsonParser = null;
		JSONObject jsonObject = null;
		String fileName = null;
		String controlFileFormat = null;
		String rejectionFileHeaders = null;
		String remoteFileName = null;
		String fieldDelimiter = null;
		Map<String, Object> inputMap = null;
		String mongoConfigStr = null;
		BasicDBObject mongoConfig = null;
		MongoClient mongoClient = null;
		DBCursor mongoCursor = null;
		BasicDBObject basicDBObject = null;
		DB db = null;
		DBCollection collection = null;
		BasicDBObject andQuery = null;
		BasicDBObject projectFields = null;
		String resultString = null;
		Long errorCount = 0L;
		try {
			if (interfaceId == null) {
				TLogger.error("Interface ID should not be empty.. "+ interfaceId);
				throw new IntegrationManagement.PrepareRejectionFileException("Interface ID should not be empty.. "	+ interfaceId, null);
			}
			if (fileId == null) {
				TLogger.error("File ID should not be empty.. " + fileId);
				throw new IntegrationManagement.PrepareRejectionFileException("File ID should not be empty.. " + fileId,	null);
			}
			interfaces = integrationManagement.getInterfaceById(interfaceId);
			if (interfaces == null) {
				TLogger.error("Interface object does not exist for the given interfaceId :: "	+ interfaceId);
				throw new IntegrationManagement.PrepareRejectionFileException("Interface object does not exist for the given interfaceId :: "+ interfaceId,null);
			}
			interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
			if (interfaceFileSummary == null) {
				TLogger.error("InterfaceFileSummary does not exist for the given fileId :: "	+ fileId);
				throw new IntegrationManagement.PrepareRejectionFileException("InterfaceFileSummary does not exist for the given fileId :: "	+ fileId, null);
			}
			// The summary must point at the requested interface; for example, a fileId whose
			// summary belongs to interface 7 is refused when interfaceId is 8.
			if (interfaceId.longValue() != interfaceFileSummary.getInterfaces().getInterfaceId().longValue()) {
				TLogger.error("InterfaceFileSummary does not exist for the given interfaceId :: "+ interfaceId + " and fileId :: " + fileId);

				throw new IntegrationManagement.PrepareRejectionFileException("InterfaceFileSummary does not exist for the given interfaceId :: "+ interfaceId+ " and fileId :: " + fileId, null);
			}
			TLogger.debug("interfaces : " + interfaces.getInterfaceId());
			// Attributes are matched by name suffix, so if two names share a suffix the later one
			// in the list wins.
			for (InterfaceAttribute attr : interfaces.getAttributes()) {
				if (attr.getName().endsWith(IntegrationConstants.CONTROL_FILE_FORMAT)) {
					controlFileFormat = attr.getValue();
				} else if (attr.getName().endsWith(IntegrationConstants.REJECTION_FILE_HEADERS_ATTR)) {
					rejectionFileHeaders = attr.getValue();
				} else if (attr.getName().endsWith(IntegrationConstants.REMOTE_FILE_ATTR)) {
					remoteFileName = attr.getValue();
				} else if (attr.getName().endsWith(IntegrationConstants.MONGO_CONFIG_ATTR)) {
					mongoConfigStr = attr.getValue();
				}
			}
			if (mongoConfigStr == null || mongoConfigStr.trim().isEmpty()) {
				TLogger.error("Mongo Config Attribute is not configured for the InterfaceId :: "+ interfaceId);
				throw new IntegrationManagement.PrepareRejectionFileException("Mongo Config Attribute is not configured for the InterfaceId :: "	+ interfaceId, null);
			}
			// The parsed config supplies the replica, schema, collection, batch_size and
			// projection_obj keys read below.
			mongoConfig = (BasicDBObject) JSON.parse(mongoConfigStr);
			fieldDelimiter = IntegrationConstants.FIELD_DELIMITER;
			try {
				jsonParser = new JSONParser();
				// localServerDetails is JSON holding the RejectedDir, RejectedCtlDir,
				// RejectedBkpDir and RejectedCtlBkpDir paths.
				jsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
				if (interfaceFileSummary.getTotalCount() != null && interfaceFileSummary.getSuccessCount() != null && interfaceFileSummary.getErrorCount() != null) {
					// The last details entry whose name contains the remote file name wins, and
					// only its base name is kept; for example, "/in/feed_01.txt" becomes
					// RejectedDir + "/feed_01.txt".
					for (InterfaceFileSummaryDetails interfaceFileSummaryDetails : interfaceFileSummary.getFileSummaryDetails()) {
						if (interfaceFileSummaryDetails.getFileName().contains(remoteFileName)) {
							fileName = interfaceFileSummaryDetails.getFileName();
						}
					}
					rejectedFileName = new File(jsonObject.get("RejectedDir") + "/"	+ fileName.substring(fileName.lastIndexOf(File.separator) + 1));
					fileOutputStream = new FileOutputStream(rejectedFileName);
					// The header is written before any query, so the rejection file exists even
					// when no errors follow; the zero-error branch below deletes it.
					fileOutputStream.write((rejectionFileHeaders + System.getProperty("line.separator")).getBytes());
					mongoClient = getMongoClient(mongoConfig);
					db = mongoClient.getDB((String) mongoConfig.get("schema"));
					collection = db.getCollection((String) mongoConfig.get("collection"));
					andQuery = new BasicDBObject();
					andQuery.put("file_id", fileId);
					andQuery.put("status", 169L);
					// If any record for this file still has status 169, control goes to the else
					// branch at the end, and the file keeps only its header.
					mongoCursor = collection.find(andQuery).batchSize(Integer.valueOf(mongoConfig.get("batch_size").toString()));
					if (!mongoCursor.hasNext()) {
						mongoCursor.close();
						// Write out the records of status 770 with their error code and message
						andQuery = new BasicDBObject();
						andQuery.put("file_id", fileId);
						andQuery.put("status", 770L);
						// The projection limits the fetched fields; each output line is
						// data_string, err_code and err_msg joined by FIELD_DELIMITER, and
						// errorCount counts the lines.
						projectFields = (BasicDBObject) JSON.parse(mongoConfig.get("projection_obj").toString());
						mongoCursor = collection.find(andQuery,projectFields).batchSize(Integer.valueOf(mongoConfig.get("batch_size").toString()));
						while (mongoCursor.hasNext()) {
							basicDBObject = (BasicDBObject) mongoCursor.next();
							resultString = basicDBObject.getString("data_string")+ fieldDelimiter + basicDBObject.get("err_code")+ fieldDelimiter+ basicDBObject.getString("err_msg")+ System.lineSeparator();
							fileOutputStream.write(resultString.getBytes());
							errorCount = errorCount + 1L;

						}
						mongoCursor.close();
						// The stream is closed before the control file is created and before the
						// file is backed up and deleted.
						fileOutputStream.close();
						// An existing rejected-type details row is reused, so a rerun does not add
						// a second one.
						for (InterfaceFileSummaryDetails details : interfaceFileSummary.getFileSummaryDetails()) {
							if (details.getFileType().equalsIgnoreCase(IntegrationConstants.REJECTED_FILE_TYPE_CHAR)) {
								fileSummaryDetails = details;
								break;
							}
						}
						// Reloading through the entity manager gives a managed instance, which the
						// refresh and status setters below need.
						interfaceFileSummary = (InterfaceFileSummary) entityManager.find(InterfaceFileSummary.class, fileId);
						if(errorCount > 0){
						if (fileSummaryDetails == null) {
							fileSummaryDetails = createFileSummaryDetails(	rejectedFileName, interfaceFileSummary);
						}
						if (fileSummaryDetails.getFileDetailsId() != null) {
							// Control file inputs: the path, the record count, the rejected file
							// name without its extension, the summary file name after its first
							// dot (for example, "feed.20.csv" gives "20.csv"), the details id, the
							// format and RejectedCtlDir.
							integrationManagement.createControlFile(rejectedFileName.getPath(),	errorCount, rejectedFileName.getName().substring(0, rejectedFileName.getName().lastIndexOf(".")),	interfaceFileSummary.getFileName().substring(interfaceFileSummary.getFileName().indexOf('.')+ 1),	fileSummaryDetails.getFileDetailsId() ,controlFileFormat,String.valueOf(jsonObject.get("RejectedCtlDir")));
						}
					    // Reloaded so the control file name used for the control-file backup below
					    // is read from the stored row.
					    fileSummaryDetails = integrationManagement.getInterfaceFileSummaryDetailsById(fileSummaryDetails.getFileDetailsId());
						if(jsonObject.get("RejectedBkpDir") != null && errorCount > 0){
						// The source path joins RejectedDir and the name directly. The original is
						// deleted only if backupFile reports success, and the uncompressed copy
						// only if gzip succeeds, which leaves name + "." + ZIP_FILE_FORMAT in the
						// backup directory.
						srcFile = new File(jsonObject.get("RejectedDir")+ rejectedFileName.getName());
						destFile = new File((String) jsonObject.get("RejectedBkpDir")	+ File.separator + srcFile.getName());
						if (Utility.backupFile(srcFile, destFile))
							srcFile.delete();
						if (Utility.compressGzipFile(destFile.getAbsolutePath(),destFile.getAbsolutePath()+"."+IntegrationConstants.ZIP_FILE_FORMAT))
							destFile.delete();
						}
						if(jsonObject.get("RejectedCtlBkpDir") != null && errorCount > 0){
							// Same backup-then-gzip sequence for the control file, using
							// RejectedCtlDir and RejectedCtlBkpDir.
							srcFile = new File(jsonObject.get("RejectedCtlDir")+ fileSummaryDetails.getControlFileName());
							destFile = new File((String) jsonObject.get("RejectedCtlBkpDir")	+ File.separator + srcFile.getName());
							if (Utility.backupFile(srcFile, destFile))
								srcFile.delete();
							if (Utility.compressGzipFile(destFile.getAbsolutePath(),destFile.getAbsolutePath()+"."+IntegrationConstants.ZIP_FILE_FORMAT))
								destFile.delete();
							}
						}
						// Refresh reloads the summary from the database, so any in-memory changes
						// are dropped before status and counts are set.
						entityManager.refresh(interfaceFileSummary);
					// For example, with totalCount 100: 0 errors gives completed, removes the
					// details row and deletes the header-only file; 100 errors gives fully
					// rejected; 3 errors gives partial with successCount 97.
					if (errorCount.longValue() == 0L) {
						interfaceFileSummary.setStatus((Status) entityManager.find(Status.class,IntegrationConstants.FILE_COMPLETED_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_SUCCESSFULLY_LOADED));
						if(fileSummaryDetails != null)
							integrationManagement.removeInterfaceFileSummaryDetails(fileSummaryDetails.getFileDetailsId());
						if(rejectedFileName.exists())
							rejectedFileName.delete();
					} else if (interfaceFileSummary.getTotalCount()	.longValue() == errorCount.longValue()) {
						interfaceFileSummary.setStatus((Status) entityManager.find(Status.class,IntegrationConstants.FILE_REJECTED_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_FULLY));
					} else {
						interfaceFileSummary.setStatus((Status) entityManager.find(Status.class,IntegrationConstants.FILE_PARTIAL_REJECT_STATUS));
						interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_PARTIALLY));
					}
					interfaceFileSummary.setSuccessCount(interfaceFileSummary.getTotalCount() - errorCount);
					interfaceFileSummary.setErrorCount(errorCount);
					// The summary is fetched again after the update, so the notification uses the
					// stored message and counts and the clientId from receivedServerDetails.
					interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
					TLogger.debug("File Summary updated to Status : "+ interfaceFileSummary.getStatus().getStatusId());
					interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
					receiveServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getReceivedServerDetails());
					inputMap = new LinkedHashMap<String, Object>();
					inputMap.put("interfaceName", interfaces.getName());
					inputMap.put("fileNames", interfaceFileSummary.getFileName());
					inputMap.put("reason",	interfaceFileSummary.getMessage());
					inputMap.put("clientId", receiveServerjsonObject.get("clientId"));
					// The scenario key is the scenario constant + "_" + uploadedBy. When none of
					// the three count patterns match, no notification is queued.
					if (interfaceFileSummary.getTotalCount().equals(interfaceFileSummary.getSuccessCount())) {
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId,	IntegrationConstants.FILE_PROCESS_SUCCESS_SCENARIO + "_"+ interfaceFileSummary.getUploadedBy(), inputMap);
					} else if ((interfaceFileSummary.getTotalCount().equals(interfaceFileSummary.getErrorCount()))) {
						inputMap.put("errorCode",IntegrationConstants.FULL_FILE_REJECTION_ERROR);
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId,IntegrationConstants.FILE_REJECTION_FULL_SCENARIO + "_"+ interfaceFileSummary.getUploadedBy(), inputMap);
					} else if (interfaceFileSummary.getSuccessCount()> 0 && interfaceFileSummary.getErrorCount() > 0) {
						inputMap.put("errorCode",IntegrationConstants.PARTIAL_FILE_REJECTION_ERROR);
						integrationUtilManagementLocal.prepareNotificationJsonData(interfaceId,IntegrationConstants.FILE_REJECTION_PARTIAL_SCENARIO + "_"+ interfaceFileSummary.getUploadedBy(), inputMap);
					}
				} else {
					// Records are still at status 169, so the summary is left untouched and the
					// header-only rejection file stays on disk.
					TLogger.debug("File processing not completed yet..");
					mongoCursor.close();
					interfaces = null;
					fileSummaryDetails = null;
					interfaceFileSummary = null;
					receiveServerjsonObject = null;
					rejectedFileName = null;
					srcFile = null;
					destFile = null;
				}
			}
		} catch (Exception e) {
			TLogger.error("Exception on DWH Feeds Rejection File Prepration - File Summary loop : ",e);
			throw new IntegrationManagement.PrepareRejectionFileException("Exception on DWH Feeds Rejection File Prepration :: " + e.getMessage(), e);
		}
	}catch (NullPointerException ne) {
			TLogger.error("Error in initialising entity manager", ne);
			throw new IntegrationManagement.PrepareRejectionFileException("Error in initialising entity manager", ne);
		} catch (PersistenceException pe) {
			TLogger.error("Persistence Exception " + pe.getMessage(), pe);
			throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception "+ pe.getMessage(), pe);
		} catch (ApplicationException ae) {
			TLogger.error(ae.getMessage(), ae);
			throw ae;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
			throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: " + e.getMessage(), e);
		} finally {
			interfaces = null;
			fileSummaryDetails = null;
			interfaceFileSummary = null;
			receiveServerjsonObject = null;
			rejectedFileName = null;
			srcFile = null;
			destFile = null;
			// This closes the stream on paths that fail between opening and the normal close;
			// closing an already closed FileOutputStream does nothing.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			fileOutputStream = null;
			jsonParser = null;
			jsonObject = null;
			fileName = null;
			controlFileFormat = null;
			rejectionFileHeaders = null;
			remoteFileName = null;
			fieldDelimiter = null;
			inputMap = null;
			mongoConfigStr = null;
			mongoConfig = null;
			mongoCursor = null;
			basicDBObject = null;
			db = null;
			collection = null;
			andQuery = null;
			projectFields = null;
			mongoClient = null;
			resultString = null;
			errorCount = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit DWHFeedsRejectionFilePreparation -- >  Interface ID :: "+ interfaceId+ " File ID :: " + fileId+" Time Taken :: "+(System.currentTimeMillis()-startTime)+" milliseconds");
			}
	}
	}	
	/**
	 * Builds a rejected-type details row for the given file path, with an empty control file name
	 * and a total count of 0, linked to the summary. It is persisted through
	 * integrationManagement, and the returned instance (with its id) is what the caller uses for
	 * control file creation.
	 */
	private InterfaceFileSummaryDetails createFileSummaryDetails(
			File firstFileName, InterfaceFileSummary interfaceFileSummary)
			throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry createFileSummaryDetails.. " + new Date());
		}
		InterfaceFileSummaryDetails fileSummaryDetails = null;
		InterfaceFileSummaryDetails interfaceFileSummaryDetails1;
		try {
			InterfaceFileSummaryDetails interfaceFileSummaryDetails = new InterfaceFileSummaryDetails();
			interfaceFileSummaryDetails.setControlFileName("");
			interfaceFileSummaryDetails.setFileName(firstFileName.getPath());
			interfaceFileSummaryDetails.setFileType(IntegrationConstants.REJECTED_FILE_TYPE_CHAR);
			interfaceFileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);
			interfaceFileSummaryDetails.setTotalCount(0L);
			interfaceFileSummaryDetails1 =  integrationManagement.createInterfaceFileSummaryDetails(interfaceFileSummaryDetails);
		} catch (NullPointerException ne) {
			TLogger.error("Error in initialising entity manager", ne);
			throw new IntegrationManagement.PrepareRejectionFileException("Error in initialising entity manager",ne);
		} catch (PersistenceException pe) {
			TLogger.error("Persistence Exception " + pe.getMessage(), pe);
			throw new IntegrationManagement.PrepareRejectionFileException("Persistence Exception "+ pe.getMessage(), pe);
		} catch (ApplicationException ae) {
			TLogger.error(ae.getMessage(), ae);
			throw ae;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
			throw new IntegrationManagement.PrepareRejectionFileException("Unhandled Exception :: " + e.getMessage(), e);
		} finally {
			fileSummaryDetails = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit createFileSummaryDetails.. " + new Date()+ " --- and took "+(System.currentTimeMillis()-startTime)+" milliseconds");
			}
	}
		return interfaceFileSummaryDetails1;
	}
	/**
	 * Returns a shared static client rather than a new connection, so callers must not close it.
	 * The config must contain a replica entry, and a value other than R1, R4 or R5 selects no
	 * client.
	 */
	public  MongoClient getMongoClient(BasicDBObject mongoConfig) throws Exception{
		MongoClient mongoClient = null;
		try {
			// Each branch creates a new holder instance when its static adminMongoClient field is
			// null, then reads that field.
			if(mongoConfig.get("replica").toString().equalsIgnoreCase("R1")){
				if (TokuUser.adminMongoClient == null) {
					new TokuUser();
					}
				mongoClient = TokuUser.adminMongoClient;
			}else if(mongoConfig.get("replica").toString().equalsIgnoreCase("R4")){
				if (TokuR4User.adminMongoClient == null) {
					new TokuR4User();
					}
				mongoClient = TokuR4User.adminMongoClient;
			}else if(mongoConfig.get("replica").toString().equalsIgnoreCase("R5")){
				if (TokuStandAloneUser.adminMongoClient == null) {
					new TokuStandAloneUser();
					}
				mongoClient = TokuStandAloneUser.adminMongoClient;
			}
			// The read preference is set on the shared client, so it applies to every user of that
			// static instance, not only this query.
			ReadPreference rp = ReadPreference.primaryPreferred();
			mongoClient.setReadPreference(rp);
			return mongoClient;
		} catch (Exception e) {
			TLogger.error("Exception in getMongoCursor :: "+e.getMessage(), e);
			throw e;
		} finally{
			// Nulling the local here does not change the result, because the return value is taken
			// before the finally block runs.
			mongoClient = null;
		}
		}
	}
