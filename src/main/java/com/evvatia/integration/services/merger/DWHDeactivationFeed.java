/*
 * Loads one received deactivation file into a MongoDB collection and then asks a publisher
 * interface to process the loaded records. processRequest finds the interface and its file
 * summary, moves the data and control files into backup directories, copies the data file and
 * sorts the copy with an external script. Each non-blank, non-header line is validated and stored
 * as a document tagged with the file id, and repeated keys on consecutive sorted lines are marked
 * as duplicates. It then updates the summary counts, calls the publisher with an envelope naming
 * the file id, and writes the service's reply back into the summary.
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
import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.TokuStandAloneUser;
import com.evvatia.integration.services.util.TokuUser;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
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
 * Stateless local CSVMerger bean whose calls each run in a container-managed transaction, joining
 * one if the caller already has it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class DWHDeactivationFeed implements CSVMerger {
	
	
	/**
	 * Used to load Status entities for the summary and to reload the file summary before its final
	 * update.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;
	
	@EJB
    IntegrationManagementLocal integrationManagementLocal;
	
	@EJB
	IntegrationUtilManagementLocal integrationUtilManagementLocal;
	
	@EJB
	LookupMappingLocal lookupMapping;
	
	/**
	 * Builds the request envelope that wraps the file id sent to the publisher.
	 */
	private MongoUtil mongoUtil = new MongoUtil();
	
	/**
	 * Needs a non-null interfaceId and fileId and a file summary with at least one detail entry,
	 * because only the first detail's data and control file names are used. On a blank file it
	 * returns early after marking the summary; otherwise it finishes by storing the service reply.
	 * Failures are rethrown as processReceivedFilesException, except ApplicationException, which
	 * is rethrown unchanged.
	 */
	public void processRequest(Long interfaceId, Long fileId) throws Exception {
		Long startTime = System.currentTimeMillis();
		
		TLogger.debug("Entry DeactivationFeed :: InterfaceId : "+interfaceId +" :: File ID : "+fileId +":: Start Time : "+startTime);
		
		
		Interfaces interfaces = null ,publisherInterfaces = null;
		InterfaceFileSummary interfaceFileSummary = null;
		DataPublisher dataPublisher = null;
		ResponseBean responseBean = null;
		List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
		JSONObject localServerJsonObject = null;
		JSONParser jsonParser = null;
		String fileName = null ,headers = null, publisherInterface = null,
				csvDelimiter = null,fieldValidationConf = null,validationConfDelimiter = null;
		Context context = null;
		File fileCopy = null,srcFile = null,destFile = null;
		Process process = null;
		String remoteWsUrl = null;
		ResultSet resultSet = null;
		String convertedRequestData = null;
		BufferedReader reader = null;
		String line = null;
		List<String> dataList = null;
		JSONObject validatedJsonObject = null;
		List<String> validationConfList = null;
		String key = null ,validateKey= null;
		Long batchSize = null;
		String serviceResponse = null,serviceErrCode = null,batchAttr = null;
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
		long errorCount = 0l;
		
		BasicDBObject mongoConfig = null;
        MongoClient mongoClient = null;
		
		try{
			// Default number of documents per insert, used unless the batch-size attribute gives
			// another value.
			batchSize = 1000l;
			
			
			
			if(interfaceId == null){
				TLogger.error("Interface ID should not be empty..");
				throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..",null);
			}
			if(fileId == null){
				TLogger.error("File ID should not be empty..");
				throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..",null);
			}
			
			// Only a missing interface is checked here; a missing file summary surfaces as a
			// NullPointerException on the next use.
			interfaces = integrationManagementLocal
					.getInterfaceById(interfaceId);
			
			if (interfaces == null) {
				TLogger.error(
						"Interface object does not exist for the given interfaceId :: "
								+ interfaceId, null);
				throw new IntegrationManagement.processReceivedFilesException(
						"Interface object does not exist for the given interfaceId :: "
								+ interfaceId, null);
			}
			
			interfaceFileSummary = integrationManagementLocal
					.getInterfaceFileSummary(fileId);
			
			interfaceFileSummaryDetails = new ArrayList<InterfaceFileSummaryDetails>();
			
			interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());
			
			jsonParser = new JSONParser();

			// The summary's local server details are JSON holding the keys Dir, BkpDir, CtlDir and
			// CtlBkpDir that are read below.
			localServerJsonObject = (JSONObject) jsonParser
					.parse(interfaceFileSummary.getLocalServerDetails());
			
			// Dir is joined to the file name with no separator added, so its stored value must
			// already end with one.
			fileName = localServerJsonObject.get("Dir")
					+ interfaceFileSummaryDetails.get(0).getFileName();
			
			
			// The source file is deleted only when Utility.backupFile reports success, so a failed
			// backup leaves the file in place.
			if (localServerJsonObject.get("BkpDir") != null) {

				srcFile = new File(fileName);

				destFile = new File(
						localServerJsonObject.get("BkpDir")
								+ File.separator + srcFile.getName());

				/* Creating backUp File */
				if (Utility.backupFile(srcFile, destFile)) {

					/* Deleting file from source directory */
					srcFile.delete();
				}
			}

			// The control file is moved the same way, but only when a control backup directory is
			// configured.
			if (localServerJsonObject.get("CtlBkpDir") != null) {

				srcFile = new File(localServerJsonObject.get("CtlDir")
						+ interfaceFileSummaryDetails.get(0)
								.getControlFileName());

				destFile = new File(
						localServerJsonObject.get("CtlBkpDir")
								+ File.separator + srcFile.getName());

				if (Utility.backupFile(srcFile, destFile)) {

					srcFile.delete();
				}
			}
			
			
			// After the move the data file lives in the backup directory, so the path is rebuilt
			// to read it from there.
			if (localServerJsonObject.get("BkpDir") != null) {
				fileName = localServerJsonObject.get("BkpDir")
						+ interfaceFileSummaryDetails.get(0).getFileName();
			}
			
			/*Copying from backup directory*/
			fileCopy = new File(fileName+".cp");
			
			// Working on a copy keeps the backed-up file untouched by the in-place sort that
			// follows.
			FileUtils.copyFile(new File(fileName), fileCopy);
			
			/*Sort script execution*/
			TLogger.debug("Sort file script is initiated for file :: "+fileCopy.getPath());
			
			// The script gets the copy's path as both input and output, so it rewrites the copy in
			// place. waitFor blocks until the script exits, so reading starts only after sorting
			// ends; the exit code is only logged.
			process = Runtime
					.getRuntime()
					.exec(IntegrationConstants.SORT_DEACTIVATION_FEED_SCRIPT
							+ " " + fileCopy.getPath()+ " "+fileCopy.getPath());
			
			TLogger.debug("Process : waitFor() :: "+process.waitFor());
			
			headers = integrationManagementLocal.getInterfaceAttributeValue(
					interfaceId, IntegrationConstants.FILE_HEADERS_ATTR);
			
			/*Getting Publisher Interface*/
			publisherInterface = integrationManagementLocal.getInterfaceAttributeValue(
					interfaceId, IntegrationConstants.PUBLISHER_INTERFACE_ATTR);
			
			/*Getting CSV Delimiter*/
			csvDelimiter = integrationManagementLocal.getInterfaceAttributeValue(interfaceId,
					IntegrationConstants.CSV_DELIMETER_ATTR);
			
			/*Getting Field Validation Conf*/
			fieldValidationConf = integrationManagementLocal.getInterfaceAttributeValue(interfaceId,
					IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
			
			/*Getting Validation Conf Delimiter*/
			validationConfDelimiter = integrationManagementLocal.getInterfaceAttributeValue(interfaceId,
					IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
			
			
			/*Getting Mongo Configuration*/
			mongoConfig = (BasicDBObject) JSON
                    .parse(integrationManagementLocal.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.MONGO_CONFIG_ATTR));
			
			/*Getting Batch Size*/
			batchAttr = integrationManagementLocal.getInterfaceAttributeValue(
					interfaces.getInterfaceId(), IntegrationConstants.SERVICE_BATCH_SIZE_ATTR);
			
			// A blank or missing attribute keeps 1000; a non-numeric value throws
			// NumberFormatException, which the generic handler reports.
			if(batchAttr !=null && !batchAttr.trim().isEmpty()){
				
				batchSize = Long.valueOf(batchAttr);
				
			}
			
			// String.split treats the delimiter as a regular expression, so delimiters with regex
			// meaning must be stored escaped.
			validationConfList = Arrays.asList(fieldValidationConf.split(validationConfDelimiter));
			
			context = new InitialContext();
			
			// Mongo Connection
            
        	if(mongoConfig.get("replica").toString().equalsIgnoreCase("R1")){
        		// R1, R4 and R5 each select a different shared static client; when it is still
        		// null, a new instance of its class is built before the client is read, and later
        		// calls reuse it.
        		if (TokuUser.adminMongoClient == null) {
            		new TokuUser();
        		}
        		mongoClient =  TokuUser.adminMongoClient;
        	
        	}else if(mongoConfig.get("replica").toString().equalsIgnoreCase("R4")){
        		if (TokuR4User.adminMongoClient == null) {
            		new TokuR4User();
        		}
        		mongoClient =  TokuR4User.adminMongoClient;
        		
        	}else if(mongoConfig.get("replica").toString().equalsIgnoreCase("R5")){
        		if (TokuStandAloneUser.adminMongoClient == null) {
            		new TokuStandAloneUser();
        		}
        		mongoClient =  TokuStandAloneUser.adminMongoClient;
        	}

			// Reads go to the primary when it is available and fall back to a secondary otherwise.
			mongoClient.setReadPreference(ReadPreference.primaryPreferred());
			db = mongoClient.getDB(mongoConfig.getString("schema"));
			collection =  db.getCollection(mongoConfig.getString("collection"));
			
			/*Removing records left from an earlier run of the same file*/
			queryObj = new BasicDBObject();
			// Documents left from an earlier run of the same file id are removed, so a rerun does
			// not count rows twice. The cursor only checks whether any exist, using the configured
			// batch_size, and remove runs only when one is found.
			queryObj.put("file_id", fileId);
			cursor = collection.find(queryObj).batchSize(Integer.valueOf(mongoConfig.getString("batch_size")));
			
			if(cursor.hasNext()){
				WriteResult result = collection.remove(queryObj);
				TLogger.debug("Result : "+result.getN());
			}
			
			TLogger.info("Inserting records into DB ");
			
			long recordCount = 0;
			int dataLen = 0;
			
			insertDBList = new ArrayList<DBObject>();
			insertDBObject = new BasicDBObject();
			dateToService = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// Reads the sorted copy, not the backup, because the duplicate check below depends on
			// the sort order.
			inputStream =new FileInputStream(new File(fileCopy.getPath()));
			
			inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader);
			while ((line = reader.readLine()) != null) {

				// Blank lines and lines equal to the configured header, compared trimmed and
				// ignoring case, are skipped and not counted.
				if (!line.trim().isEmpty() && !line.trim().equalsIgnoreCase(headers.trim())) {


					// String.split drops trailing empty strings. With a comma delimiter, "a,b,"
					// would give two fields; after the added space it gives three, so column-count
					// validation sees the empty last field.
					if ((line.endsWith(IntegrationConstants.FIELD_DELIMITER))) {
						line += " ";
					}
					/*Converting line into List*/
					dataList = Arrays.asList(line.split(csvDelimiter));

					/*Basic Validations - Field Numbers , No of Columns ..etc */
					validatedJsonObject = Utility.basicValidation(
							validationConfList, dataList, line);
					
					// Every document, valid or not, keeps the raw trimmed line.
					insertDBObject = new BasicDBObject().append("data_string", line.trim());

					// On success field 0 becomes msisdn and field 1 is parsed as yyyy-MM-dd
					// HH:mm:ss. A ParseException here aborts the whole file through the generic
					// handler.
					if ("SUCCESS"
							.equalsIgnoreCase((String) validatedJsonObject
									.get("STATUS"))) {
						
						insertDBObject.append("msisdn", dataList.get(0));
						insertDBObject.append("file_id",fileId);
						insertDBObject.append("prc_dt",dateToService.parse(dataList.get(1)));
						insertDBObject.append("updt_dt", new Date());
						
						
						//Duplicate check against the previous record of the sorted file
						
						key =  dataList.get(0);
						
							// Because the file is sorted, equal keys sit next to each other, so
							// each key is compared only with the last accepted one, ignoring case.
							// For keys A, A, B, the second A gets the duplicate code, status 770
							// and an error count increment. validateKey changes only on accepted
							// rows; failed lines never change it.
							if(validateKey !=null && validateKey.equalsIgnoreCase(key)){
								
								insertDBObject.append("err_code", IntegrationConstants.DUPLICATE_RECORD_ERR_CODE);
								insertDBObject.append("err_msg", IntegrationConstants.DUPLICATE_RECORD_ERR_MSG+"MSISDN = "+key);
								insertDBObject.append("status", 770L);
								
								errorCount++;
								
								
							}else{
								
								validateKey = key;
								insertDBObject.append("status", 169L);
								
							}
							
							insertDBList.add(insertDBObject);
						
					} else {
						// Fields are read only when present, so a short or empty split still
						// produces a document with blank values.
						dataLen = dataList.size();
						
						insertDBObject.append("msisdn", (dataLen >0) ?dataList.get(0): "");
						insertDBObject.append("file_id",fileId);
						insertDBObject.append("prc_dt", (dataLen >1) ?dataList.get(1): "");
						insertDBObject.append("updt_dt", new Date());
						insertDBObject.append("err_code", validatedJsonObject.get("errorCode"));
						insertDBObject.append("err_msg", validatedJsonObject.get("errorMessage"));
						insertDBObject.append("status", 770L);
						
						insertDBList.add(insertDBObject);
						
						errorCount++;
					}
					
					 
					// Counts every stored line, valid, duplicate or failed, and this becomes the
					// summary's total.
					recordCount++;
					
					// Flushes every batchSize lines. With 1000 and 2500 lines, inserts run at 1000
					// and 2000, and the last 500 are inserted after the loop.
					if(recordCount % batchSize == 0 ){
						/*Inserting Into DB*/
						collection.insert(insertDBList);
						
						insertDBList.clear();
						insertDBList = new ArrayList<DBObject>();
					}

				}

			}
			
			// Closed on the normal path; the finally block closes the reader again whenever an
			// exception stops the loop.
			reader.close();
			inputStreamReader.close();
			inputStream.close();
			
			TLogger.debug("Remaining Record Count : "+insertDBList.size());
			
			// Inserts the last partial batch, which is empty when the line count is an exact
			// multiple of the batch size.
			if(!insertDBList.isEmpty()){

				/*Inserting Into DB*/
				collection.insert(insertDBList);
				
			}
			
			insertDBList = null;
			
			TLogger.info("Finished inserting records into DB ");
			
			
			// A file with no data lines is marked completed with zero counts and the FILES_EMPTY
			// message, and the method returns without calling the publisher.
			if(recordCount ==0){
				
				interfaceFileSummary.setSuccessCount(0l);
				interfaceFileSummary.setErrorCount(0l);
				interfaceFileSummary.setTotalCount(0l);
				interfaceFileSummary.setStatus((Status) entityManager
						.find(Status.class, IntegrationConstants.FILE_COMPLETED_STATUS));
				interfaceFileSummary.setProcessedOn(new Date());
				interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_EMPTY));
				
				interfaceFileSummary = integrationManagementLocal
						.updateInterfaceFileSummary(interfaceFileSummary);
				
				TLogger.debug("File Summary updated to Status : "+interfaceFileSummary.getStatus().getStatusId());
				
				return ;
			}
			
			queryObj = new BasicDBObject();
			queryObj.put("file_id", fileId);
			cursor = collection.find(queryObj);
			
			// Logs the stored document count next to the line count so they can be compared.
			TLogger.debug("Total records inserted :: "+recordCount +" Total records in DB ::"+cursor.size());
			
			// The publisher interface is the id in the attribute when set. Otherwise the module's
			// interfaces are scanned, and the last one of SEND_TRANS_TYPE wins.
			if(publisherInterface != null  && !publisherInterface.isEmpty() ){
				
				publisherInterfaces = integrationManagementLocal.
						getInterfaceById(Long.valueOf(publisherInterface));
				
			}else{
				for (Interfaces interFace : interfaces.getModule().getInterfaces()) {

					if (interFace.getInterfaceType().equals(
							IntegrationConstants.SEND_TRANS_TYPE)) {

						publisherInterfaces = interFace;
					}
				}
			}
			
			// The success count stays 0 at this stage; the error count covers validation failures
			// and duplicates.
			interfaceFileSummary.setSuccessCount(0l);
			interfaceFileSummary.setErrorCount(errorCount);
			interfaceFileSummary.setTotalCount(recordCount);
			
			interfaceFileSummary.setStatus((Status) entityManager
					.find(Status.class, IntegrationConstants.FILE_PROCESSED));
			
			interfaceFileSummary.setProcessedOn(new Date());
			
			interfaceFileSummary.setMessage(PropertiesLoader
					.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
			
			interfaceFileSummary = integrationManagementLocal
					.updateInterfaceFileSummary(interfaceFileSummary);
			
			TLogger.debug("File Summary updated to Status : "+interfaceFileSummary.getStatus().getStatusId());
			
			remoteWsUrl = integrationManagementLocal.getInterfaceAttributeValue(
					publisherInterfaces.getInterfaceId(), IntegrationConstants.REMOTE_WS_URL_ATTR);
			
			// The publisher bean is found through JNDI under the name stored on the publisher
			// interface.
			dataPublisher = (DataPublisher) context
					.lookup(publisherInterfaces.getPublisher());
			
			// The request body names only the file id, inside an envelope carrying the DWH user id
			// and system.
			requestObj = new BasicDBObject("order",new BasicDBObject("file_id", fileId));
			convertedRequestData = mongoUtil.createEnvelopObject(requestObj,
					IntegrationConstants.DWH_USER_ID, IntegrationConstants.DWH_SYSTEM).toString();
			
			TLogger.debug("Invoking webservice..");
			
			responseBean = dataPublisher.processRequest(interfaceId,
					convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());
			
			// On an error status, the code falls back to SERVICE_ERROR_CODE when the bean has
			// none. Otherwise res_code and res_msg are read from the JSON reply, and the message
			// defaults to "Response Not Available..".
			if("Error".equalsIgnoreCase(responseBean.getStatus())){
				
				TLogger.debug("responseBean : ErrorCode : "+responseBean.getErrorCode());
				TLogger.debug("responseBean : ErrorMessage : "+responseBean.getErrorMessage());
				
				serviceErrCode = responseBean.getErrorCode() !=null ?responseBean.getErrorCode().toString():
					IntegrationConstants.SERVICE_ERROR_CODE.toString();
				
				serviceResponse =  responseBean.getErrorMessage();
				
			}else{
				
				BasicDBObject responseObj = (BasicDBObject) JSON.parse(responseBean.getResponseData());
				TLogger.debug("Response Code : "+responseObj.get("res_code"));
				TLogger.debug("Response Message : "+responseObj.get("res_msg"));
				
				
				serviceErrCode =  (responseObj.get("res_code")!= null) ?  responseObj.get("res_code").toString() : null;
				serviceResponse= (responseObj.get("res_msg")!= null) ?  responseObj.get("res_msg").toString() : "Response Not Available..";
			}
			
			
			
			// The summary is fetched again and refreshed so the error message is set on the entity
			// as the database now holds it.
			interfaceFileSummary = entityManager.find(InterfaceFileSummary.class, fileId);
			entityManager.refresh(interfaceFileSummary);
			
			// A non-blank code is put before the message, so code E1 with message Timeout becomes
			// "E1~Timeout".
			if(serviceErrCode!=null && !serviceErrCode.trim().isEmpty()){
				serviceResponse=serviceErrCode +"~"+serviceResponse;
			}
			
			
			
			// substring stops one before the limit, so an over-long message keeps limit minus one
			// characters; with a limit of 10, it keeps 9.
			if(serviceResponse!=null && serviceResponse.trim().length() >IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT.intValue()){
				
				serviceResponse = serviceResponse.substring(0, IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT.intValue()-1);
				
			}
			
			interfaceFileSummary.setErrorMessage(serviceResponse);
			
			integrationManagementLocal.updateInterfaceFileSummary(interfaceFileSummary);
			
			TLogger.debug("Message Updated..");
			
			// The sorted copy is removed only when the whole run succeeds.
			if(fileCopy.exists()){
				fileCopy.delete();
			}
			
		}catch(NullPointerException nullPointerException){
			
			// Any NullPointerException from the try block lands here and is reported under this
			// fixed message, whatever its cause.
			TLogger.error("Error in initialising entity manager",nullPointerException);
			
			throw new IntegrationManagement.processReceivedFilesException(
					"Error in initialising entity manager",nullPointerException);
			
		}catch(PersistenceException persistenceException){
			
			TLogger.error("Persistence Exception "+persistenceException.getMessage(),
					persistenceException);
			
			throw new IntegrationManagement.processReceivedFilesException(
					"Persistence Exception "+persistenceException.getMessage(),persistenceException);
			
		}catch(ApplicationException applicationException){
			
			TLogger.error(applicationException.getMessage(), applicationException);
			
			throw applicationException;
			
		}catch(Exception exception){
			
			// Any other checked or runtime failure, such as I/O, parse or number errors, is
			// wrapped with its message.
			TLogger.error("Unhandled Exception :: "+exception.getMessage(),exception);
			
			throw new IntegrationManagement.processReceivedFilesException(
					"Unhandled Exception :: "+exception.getMessage(),exception);
			
		}finally{
			
			// Close failures are logged and not rethrown, so they never replace an exception
			// already in flight.
			try{
				
				if(reader !=null){
					reader.close();
					
				}
				
				if(resultSet !=null){
					resultSet.close();
				}
				
			}catch(Exception exception){
				
				TLogger.error("Unhandled Exception : "+exception.getMessage(),exception);
				
			}
			
			interfaces = null;
			publisherInterfaces = null;
			interfaceFileSummary = null;
			dataPublisher = null;
			responseBean = null;
			interfaceFileSummaryDetails = null;
			localServerJsonObject = null;
			jsonParser = null;
			fileName = null ;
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
			srcFile = null;destFile = null;
			reader = null;
			line = null;
			dataList = null;
			validatedJsonObject = null;
			validationConfList = null;
			key = null ;validateKey= null;
			batchSize = null;
			serviceResponse = null;serviceErrCode = null;
			batchAttr = null;
			
			db = null;
			collection =null;
			
			inputStream = null;
			inputStreamReader = null;
			queryObj=null;
			cursor=null;
			headers = null;
			requestObj = null;
			mongoClient = null;
			mongoConfig = null;
			
			// Runs on every path, including the early return and thrown exceptions, and logs the
			// elapsed milliseconds.
			TLogger.debug("Exit DeactivationFeed :: InterfaceId : "+interfaceId +" :: File ID : "+fileId 
					+" :: Time Taken : "+(System.currentTimeMillis()-startTime));
			
			startTime = null;
			
		}
		
		
	}
	
	
}
