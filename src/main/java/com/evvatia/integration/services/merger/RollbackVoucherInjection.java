/*
 * Rolls back one loaded voucher injection file so it is back in its received state. It loads the
 * file summary, removes the file's records from a MongoDB collection and checks none remain, then
 * deletes any rejection outputs. It moves the CSV and control files from their backup directories
 * back to their input directories. Only when both files are in place does it drop the rejection
 * detail and reset the summary's counts, status and message; every failure surfaces as
 * RollbackKPIFeedInterfacesException.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.io.File;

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
import org.json.simple.parser.JSONParser;

/**
* The class <code>RollbackVoucherInjection.java</code> handles the business logic and transaction for Rollback Voucher Injection Interface data
* @see RollbackVoucherInjection.java
* @see IntegrationManagementLocal
* 
*/

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class RollbackVoucherInjection implements CSVMerger {
	
	/**
	 * Container-injected; used only to look up the Status entity assigned during the reset.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;
	
	/**
	 * Supplies the summary lookup, the rejection detail removal and the summary update.
	 */
	@EJB
	IntegrationManagementLocal integrationManagementLocal;
	
	/**
	 * To rollback Voucher Injection Interface data
	 * @param interfaceId
	 * @param fileId
	 */
	public void processRequest(Long interfaceId,Long fileId) throws ApplicationException{
		TLogger.debug("Entry processRequest.."+interfaceId+" File Id : "+fileId);
		Long startTime = System.currentTimeMillis();
		DB db = null;
		DBCollection collection = null;
		BasicDBObject queryObject = null;
		DBObject object = null;
		InterfaceFileSummary interfaceFileSummary = null;
		InterfaceFileSummaryDetails rejectionFileSummaryDetails = null, actualFileSummaryDetails = null;
		File file = null, actualFile = null, backupFile = null;
		JSONObject localServerjsonObject = null;
		try{
			interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(fileId);
			if(interfaceFileSummary == null){
				TLogger.error("File Summary doesn't exists for the given File Id.." + fileId);
				throw new IntegrationManagement.RollbackKPIFeedInterfacesException("File Summary doesn't exists for the given File Id.." + fileId, null);
			}
			// Details whose type equals the rejected marker are the rejection file; any other type
			// counts as the actual file. If several share a kind, the last one iterated wins.
			for (InterfaceFileSummaryDetails details : interfaceFileSummary.getFileSummaryDetails()) {
				if(details.getFileType().equalsIgnoreCase(IntegrationConstants.REJECTED_FILE_TYPE_CHAR))
					rejectionFileSummaryDetails = details;
				else
					actualFileSummaryDetails = details;
			}
			// Without an actual file there is nothing to restore, so the method returns quietly
			// and the summary is left unchanged.
			if(actualFileSummaryDetails == null){
				TLogger.debug("Interface File Summary details not exists for Actual File.." + fileId);
				return;
			}
			queryObject = new BasicDBObject();
			queryObject.append("ref_id", fileId);
			db = TokuR4User.adminMongoClient.getDB("snoc_report");
			collection = db.getCollection("voucher_injection");
			// Removes every voucher_injection document whose ref_id equals the file id, then
			// re-queries so a surviving document stops the rollback before any file is touched.
			WriteResult result = collection.remove(queryObject);
			TLogger.debug("Result : "+result.getN());
			object=collection.findOne(queryObject);
			if(object!=null){
				TLogger.error("Unable to rollback feed data for the given ref id : " + fileId);
				throw new IntegrationManagement.RollbackKPIFeedInterfacesException("Unable to rollback feed data for the given ref id : " + fileId, null);
			}
			// The summary stores its directories as a JSON string. Each value is concatenated
			// directly with a file name, so it must carry its own trailing separator.
			localServerjsonObject = ((JSONObject)(new JSONParser().parse(interfaceFileSummary.getLocalServerDetails())));
			if(rejectionFileSummaryDetails != null){ //Remove Rejection Files
				// Where the rejection file lives depends on the summary status. For a processed
				// file it is deleted at its stored path. For a rejected or partially rejected
				// file, the zipped control and CSV copies are deleted from the rejected backup
				// directories.
				if(interfaceFileSummary.getStatus().getStatusId().longValue() == IntegrationConstants.FILE_PROCESSED.longValue()){ //Remove from Rejected Directory
					file = new File(rejectionFileSummaryDetails.getFileName()); //Removing CSV File
					if(file.exists())
						file.delete();
				} else if(interfaceFileSummary.getStatus().getStatusId().longValue() == IntegrationConstants.FILE_REJECTED_STATUS.longValue() || interfaceFileSummary.getStatus().getStatusId().longValue() == IntegrationConstants.FILE_PARTIAL_REJECT_STATUS.longValue()){
					//Remove from Rejected Backup Directory
					file = new File(localServerjsonObject.get("RejectedCtlBkpDir")+rejectionFileSummaryDetails.getControlFileName()+"."+IntegrationConstants.ZIP_FILE_FORMAT);//Control File
					if(file.exists())
						file.delete();
					// getName() strips the stored directory. For example, a stored "/in/x.csv"
					// becomes RejectedBkpDir + "x.csv" + "." + the zip format.
					file = new File(localServerjsonObject.get("RejectedBkpDir")+new File(rejectionFileSummaryDetails.getFileName()).getName()+"."+IntegrationConstants.ZIP_FILE_FORMAT);//CSV File
					if(file.exists())
						file.delete();
				}
			}
			// Becomes true only once the CSV is in the input directory, either by a successful
			// copy from backup or because it is already there. If neither file exists, it stays
			// false.
			boolean flag = false;
			//Move CSV File from Backup Directory to Original Directory
			backupFile = new File(localServerjsonObject.get("BkpDir")+actualFileSummaryDetails.getFileName());
			actualFile = new File(localServerjsonObject.get("Dir")+actualFileSummaryDetails.getFileName());
			TLogger.debug("backupFile : "+backupFile.getPath());
			if(backupFile.exists()){
				// The backup copy is deleted only after the copy reports success, so a failed copy
				// leaves it for a later attempt.
				flag = Utility.backupFile(backupFile,actualFile);
				if(flag)
					backupFile.delete();
			} else if(actualFile.exists())
				flag = true;
			TLogger.debug("CSV Flag : "+flag);
			// The control file is restored the same way, but only after the CSV succeeded. A CSV
			// failure therefore skips this step and keeps flag false.
			if(flag){
				//Move Control File from Backup Directory to Original Directory
				backupFile = new File(localServerjsonObject.get("CtlBkpDir")+actualFileSummaryDetails.getControlFileName());
				actualFile = new File(localServerjsonObject.get("CtlDir")+actualFileSummaryDetails.getControlFileName());
				TLogger.debug("backupCtlFile : "+backupFile.getPath());
				if(backupFile.exists()){
					flag = Utility.backupFile(backupFile,actualFile);
					if(flag)
						backupFile.delete();
				} else if(actualFile.exists())
					flag=true;
			}
			TLogger.debug("CTL Flag : "+flag);
			// The database reset happens only when both files are restored. Otherwise the method
			// throws, leaving the summary as it was even though the Mongo records are already
			// removed.
			if(flag){
				if(rejectionFileSummaryDetails != null)
					integrationManagementLocal.removeInterfaceFileSummaryDetails(rejectionFileSummaryDetails.getFileDetailsId());
				// The counts return to zero and the status to received, with the configured
				// rollback message.
				interfaceFileSummary.setSuccessCount(0L);
				interfaceFileSummary.setErrorCount(0L);
				interfaceFileSummary.setTotalCount(0L);
				interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_RECEIVED_STATUS));
				interfaceFileSummary.setErrorMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_ROLLBACKED));
				integrationManagementLocal.updateInterfaceFileSummary(interfaceFileSummary);
			} else
				throw new IntegrationManagement.RollbackKPIFeedInterfacesException("Unable to restore the feed files for the given ref id : " + fileId, null);
		}catch(Exception exception){
			// This block also catches the exceptions thrown above, so each failure is logged and
			// rethrown wrapped, with its message prefixed.
			TLogger.error("Unhandled Exception :: "+exception.getMessage(), exception);
			throw new IntegrationManagement.RollbackKPIFeedInterfacesException("Unhandled Exception :: "+exception.getMessage(), exception);
		}finally {
			db = null;
			collection = null;
			queryObject = null;
			object = null;
			interfaceFileSummary = null;
			rejectionFileSummaryDetails = null;
			actualFileSummaryDetails = null;
			file = null;
			actualFile = null;
			backupFile = null;
			localServerjsonObject = null;
			// The elapsed time is logged in milliseconds whether the method returned, succeeded or
			// failed.
			TLogger.debug("Exit processRequest.."+interfaceId+" File Id : "+fileId+" : Completed at : "+(System.currentTimeMillis()-startTime));
			startTime = null;
		}
	}
}
