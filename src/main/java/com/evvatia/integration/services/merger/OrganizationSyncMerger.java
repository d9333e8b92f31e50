/*
 * Validates the records of one organization sync file and publishes the accepted ones to a remote
 * service, keeping a summary row per record and a count per file. It first copies the file, moves
 * the original and its control file to backup folders, and sorts the copy with an external script.
 * Each data line of the copy becomes an InterfaceSummary, and is then either queued or recorded as
 * a failure through createFailure. Queued records are built into requests by SMUtility and sent
 * through a DataPublisher found by JNDI lookup. Last, the per-status counts for the file are read
 * over a direct JDBC connection and written to the file summary.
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
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.SMUtility;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(value=CSVMerger.class)
public class OrganizationSyncMerger implements CSVMerger {

	/**
	 * Used for Module and Status lookups and for the file's final status; summaries themselves are
	 * created and updated through integrationManagement.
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
	 * One instance per bean instance; it builds the create and status-change payloads and turns
	 * text error codes into numeric ones.
	 */
	private SMUtility smUtility = new SMUtility();
	
	
	/**
	 * Reads the organization sync file, validates each record and publishes the accepted ones.
	 * @param interfaceId
	 * @param fileId
	 * @throws Exception 
	 */
	public void processRequest(Long interfaceId, Long fileId) throws Exception{
		// Only used for the elapsed-time figure in the closing debug log.
		Long startTime = System.currentTimeMillis();
		String validationConfDelimiter = null;
		String orgSyncFile = null;
		String orgSyncCtlFile = null;
		File fileCopy = null, srcFile = null, destFile = null;
		JSONParser jsonParser = null;
		JSONObject localServerjsonObject = null;
		List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsSet = null;
		InterfaceFileSummary interfaceFileSummary = null;
		DataPublisher dataPublisher = null;
		ResponseBean responseBean = null;
		Context context = null;
		Process process = null;
		Module module = null;
		Interfaces interfaces = null;
		String convertedRequestData = null;
		BasicDBObject responseObj = null;
		String remoteWsUrl = null, exceptionMessage = null, errorCode = null;
		InterfaceSummary interfaceSummary = null, summary = null;
		String serviceResponse = null;
		InterfaceSummary newInterfaceSummary = null;
		String line = null;
		List<String> dataList = null;
		BufferedReader reader = null;
		Boolean invalidDataFlag = null, rowMismatchFlag = null;
		String publisherInterface = null, csvDelimiter = null;
		Interfaces publisherInterfaces = null;
		String changeFlag = null, fieldValidationConf = null;
		List<String> validationConfList = null;
		JSONObject validatedJsonObject = null;
		String key = null, validateKey = null;
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		Map<Long, String> successRequestMap = null;
		Map<Long, InterfaceSummary> modificationMap = null;
		Map<String, Long> validationMap = null;
		List<InterfaceSummary> oldSummaries = null;
		List<Long> oldTransIds = null;
		InputStream fileInputStream = null;
		InputStreamReader inputStreamReader = null;
		InterfaceSummary iSummary = null;
		Status intermediateStatus = null, inQueueStatus = null, completedStatus = null;
		Map<String, String> fieldValidationConfMap = null;
		Map<String, String> wsUrlMap = null;
		Map<String, BasicDBObject> territoryInfoMap = null;
		Map<String, Object> transitionValMap = null;
		String headers = null;
		String[] fileHeaders = null;
		String validationStr = null;
		// Starts as false; Boolean.valueOf gives true only for the attribute text "true" in any
		// case, so a missing attribute keeps the main-file header and validation names.
		Boolean additionalFieldsFile = false;
		
		TLogger.debug("Organization Sync SM initiated at "+new Date()+", interfaceId : "+interfaceId+" file Id : "+fileId);
		
		try{
			// Only the first detail row (index 0) is used, for both the data file name and the
			// control file name.
			interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
			interfaceFileSummaryDetailsSet = integrationManagement.getInterfaceFileSummaryDetails(fileId);
			context = new InitialContext();
			module = entityManager.find(Module.class, interfaceFileSummary.getInterfaces().getModule().getModuleId());
			// When several interfaces of the module match SEND_TRANS_TYPE, the last one iterated
			// wins; it is only needed below when no publisher interface id is configured.
			for(Interfaces interfacesSet : module.getInterfaces()){
				if(IntegrationConstants.SEND_TRANS_TYPE.equals(interfacesSet.getTransactionType())){
					interfaces = interfacesSet;
				}
			}
			publisherInterface = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.PUBLISHER_INTERFACE_ATTR);
			csvDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.CSV_DELIMETER_ATTR);
			validationConfDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
			/*Read additional fields file related interface attributes into memory*/
			additionalFieldsFile = Boolean.valueOf(integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.ADDITIONAL_FIELDS_FILE));
			// The choice sets the expected header line and the prefix of the per-record validation
			// attribute names, so both files are validated with their own column layout.
			if(additionalFieldsFile){
				headers = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SECOND_FILE_HEADER_VALIDATION_ATTR);
				validationStr = IntegrationConstants.SECOND_FILE_VALIDATION_CONF_ATTR;
			} else{
				headers = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FILE_HEADER_ATTR);
				validationStr = IntegrationConstants.FIELD_VALIDATION_CONF_ATTR;
			}
			// String.split treats csvDelimiter as a regular expression and drops trailing empty
			// strings, so the header column count here is what row lengths are checked against at
			// 242.
			fileHeaders = headers.split(csvDelimiter);
			// A numeric publisher interface id in the attributes takes priority; otherwise the
			// last module interface whose interface type equals SEND_TRANS_TYPE is used.
			if(publisherInterface != null && !publisherInterface.isEmpty()){
				publisherInterfaces = integrationManagement.getInterfaceById(Long.valueOf(publisherInterface));
			} else{
				for(Interfaces interFace : interfaces.getModule().getInterfaces()){
					if(interFace.getInterfaceType().equals(IntegrationConstants.SEND_TRANS_TYPE)){
						publisherInterfaces = interFace;
					}
				}
			}
			/*Create a copy of actual file*/
			jsonParser = new JSONParser();
			// The local server details are JSON holding Dir, BkpDir, CtlDir and CtlBkpDir; Dir and
			// CtlDir are joined to the file names with no separator, while a separator is added
			// after the backup folders.
			localServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
			orgSyncFile = localServerjsonObject.get("Dir") + interfaceFileSummaryDetailsSet.get(0).getFileName();
			// All reading happens on this ".cp" copy because the original may be deleted just
			// below once it has been backed up.
			fileCopy = new File(orgSyncFile+".cp");
			FileUtils.copyFile(new File(orgSyncFile), fileCopy);
			
			/*Moving Actual Files to Backup Directory*/
			if(localServerjsonObject.get("BkpDir") != null){
				srcFile = new File(orgSyncFile);
				destFile = new File((String)localServerjsonObject.get("BkpDir") + File.separator + srcFile.getName());
				// The original is removed only when the backup copy reports success, so a failed
				// backup leaves the source file in place.
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}
			/*Moving Control Files to Backup Directory*/
			TLogger.debug("Moving Ctl file to backup dir...");
			if(localServerjsonObject.get("CtlBkpDir") != null){
				// The control file is moved only when a control backup folder is configured; with
				// no CtlBkpDir it stays in CtlDir.
				orgSyncCtlFile = localServerjsonObject.get("CtlDir") + interfaceFileSummaryDetailsSet.get(0).getControlFileName();
				srcFile = new File(orgSyncCtlFile);
				destFile = new File((String)localServerjsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}
			/*Sort the file copy*/
			TLogger.debug("Sort file script is initiated for file :: "+fileCopy.getPath());
			// The script gets the copy's path as both of its arguments and waitFor blocks until it
			// exits, so the reader opened at 210 sees the script's output. The duplicate check at
			// 274 compares each row only with the previous accepted row, so it catches repeated
			// rows only when they are adjacent in this file.
			process = java.lang.Runtime.getRuntime().exec(IntegrationConstants.SORT_ORG_SYNC_SCRIPT +" "+ fileCopy.getPath() + " "+ fileCopy.getPath());
			TLogger.debug("Process : waitFor() :: "+process.waitFor());
			// Per-call caches: validation configs by column-13 value or change flag, service URLs
			// by change flag, and two maps passed to every create request so that data found for
			// one record is reused for later ones.
			fieldValidationConfMap = new HashMap<String, String>();
			wsUrlMap = new HashMap<String, String>();
			territoryInfoMap = new HashMap<String, BasicDBObject>();
			transitionValMap = new HashMap<String, Object>();
			// The three statuses are fetched once and reused for every record instead of one
			// lookup per line.
			intermediateStatus = entityManager.find(Status.class, IntegrationConstants.INTERMEDIATE_STATUS);
			inQueueStatus = entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS);
			completedStatus = entityManager.find(Status.class, IntegrationConstants.COMPLETED_STATUS);
			
			// Set when building a request fails; it is cleared after each record is handled so one
			// failure does not spill into the next.
			boolean isException = false;
			// Insertion order is publishing order: rows with change flag other than "3" come in
			// file order, then the deferred "3" rows are appended at 358.
			successRequestMap = new LinkedHashMap<Long, String>();
			modificationMap = new HashMap<Long, InterfaceSummary>();
			// Maps "orgId~changeFlag" to the transaction id of the latest accepted change-flag-3
			// row with that key.
			validationMap = new HashMap<String, Long>();
			oldSummaries = new ArrayList<InterfaceSummary>();
			oldTransIds = new ArrayList<Long>();
			fileInputStream = new FileInputStream(new File(fileCopy.getPath()));
			inputStreamReader = new InputStreamReader(fileInputStream);
			reader = new BufferedReader(inputStreamReader);
			
			/*Read records one by one from the file*/
			while((line = reader.readLine()) != null){
				// Blank lines and any line equal to the header (trimmed, case-insensitive) are
				// skipped wherever they appear in the sorted copy.
				if(!line.trim().isEmpty() && !line.trim().equalsIgnoreCase(headers.trim())){
					// split drops trailing empty fields, so a row ending in a delimiter gets a
					// space to keep its last empty column and its column count equal to the
					// header's.
					if(line.endsWith(IntegrationConstants.FIELD_DELIMITER)){
						line = line +" ";
					}
					dataList = Arrays.asList(line.split(csvDelimiter));
					// Both flags start true; rowMismatchFlag false means a wrong column count, and
					// invalidDataFlag false means a missing or unknown change flag.
					invalidDataFlag = true;
					rowMismatchFlag = true;
					// A summary is persisted in intermediate status for every data line, valid or
					// not, so the per-file counts at 516 include rejected rows too.
					interfaceSummary = new InterfaceSummary();
					interfaceSummary.setInterfaces(publisherInterfaces);
					interfaceSummary.setRetryCount(0l);
					interfaceSummary.setOriginalRequestData(line.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
					interfaceSummary.setRequestData(line.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
					interfaceSummary.setReferenceData3(fileId);
					interfaceSummary.setRequestTime(new Date());
					interfaceSummary.setStatus(intermediateStatus);
					// Column 11 holds the organization id and column 57 the change flag, and only
					// rows long enough to reach them set these reference fields.
					if(dataList.size() > 11){
						if(dataList.get(11) != null && !dataList.get(11).trim().isEmpty()){
							interfaceSummary.setReferenceData1(dataList.get(11));	//Org Id // do not save any other data except org_id to RefData1
						} else{
							interfaceSummary.setReferenceData1("Reference Data not available");	//In order to avoid data mismatch
						}
					}
					if((dataList.size() > 57) && dataList.get(57) != null && !dataList.get(57).trim().isEmpty()){
						interfaceSummary.setReferenceData5(dataList.get(57));	//Change Flag
					}
					// The returned summary carries the transaction id that keys every map below
					// and every failure record.
					summary = integrationManagement.createInterfaceSummary(interfaceSummary);
					// For example, a 60-column header and a 59-column row give a column mismatch
					// error, and the change flag is never read for that row.
					if(dataList.size() != fileHeaders.length){
						rowMismatchFlag = false;
					}
					if(rowMismatchFlag){
						// Only the create, update and status-update flag constants pass; the empty
						// if-branch means accept, and any other value or a blank flag clears
						// invalidDataFlag.
						changeFlag = dataList.get(57).toString();
						if(changeFlag != null && !changeFlag.trim().isEmpty()){
							if(changeFlag.equalsIgnoreCase(IntegrationConstants.CHANGE_FLAG_CREATE) || changeFlag.equalsIgnoreCase(IntegrationConstants.CHANGE_FLAG_UPDATE) || changeFlag.equalsIgnoreCase(IntegrationConstants.CHANGE_FLAG_STATUS_UPDATE)){
							} else{
								invalidDataFlag = false;
							}
						} else{
							invalidDataFlag = false;
						}
					}					
					if(rowMismatchFlag && invalidDataFlag){
						// The config is first looked up by the value in column 13, read as the
						// attribute validationStr + "_" + value, and only if that is missing or
						// empty by the change flag in the same way. A cached empty value is looked
						// up again each time.
						fieldValidationConf = fieldValidationConfMap.get(dataList.get(13));
						if(fieldValidationConf == null || fieldValidationConf.trim().isEmpty()){
							fieldValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, validationStr+"_"+dataList.get(13));
							fieldValidationConfMap.put(dataList.get(13), fieldValidationConf);
						}
						if(fieldValidationConf == null || fieldValidationConf.trim().isEmpty()){
							fieldValidationConf = fieldValidationConfMap.get(changeFlag);
							if(fieldValidationConf == null || fieldValidationConf.trim().isEmpty()){
								fieldValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId,  validationStr+"_"+changeFlag);
								fieldValidationConfMap.put(changeFlag, fieldValidationConf);	//Change Flag map.
							}
						}
						// With no config found under either name, the row fails below as an
						// invalid change flag.
						if(fieldValidationConf != null && !fieldValidationConf.trim().isEmpty()){
							validationConfList = Arrays.asList(fieldValidationConf.split(validationConfDelimiter));
							// The result is a JSON object whose STATUS, lineUpdate, errorCode and
							// errorMessage entries decide the outcome.
							validatedJsonObject = Utility.basicValidation(validationConfList, dataList, line);
							if("SUCCESS".equalsIgnoreCase((String)validatedJsonObject.get("STATUS"))){
								// For example, organization 1001 with change flag 1 gives the key
								// "1001~1".
								key = dataList.get(11)+"~"+dataList.get(57);
								// A row is rejected as a duplicate only when its key equals the
								// previous accepted row's key and its flag is "1"; two adjacent
								// "1001~1" rows reject the second, while repeated "1001~2" rows
								// both pass.
								if(validateKey == null || !validateKey.equalsIgnoreCase(key) || !dataList.get(57).equalsIgnoreCase("1")){
									// When validation reports that it changed fields, the line is
									// rebuilt from dataList with FIELD_DELIMITER, and a trailing
									// delimiter again gets a space.
									if(validatedJsonObject.get("lineUpdate") != null && validatedJsonObject.get("lineUpdate").toString().trim().equalsIgnoreCase("YES")){
										line = Utility.prepareLine(dataList, IntegrationConstants.FIELD_DELIMITER);
										if(line.endsWith(IntegrationConstants.FIELD_DELIMITER)){
											line = line +" ";
										}
									}
									// The accepted (possibly rebuilt) line becomes the original
									// request data; the request data keeps the raw line set at
									// 227.
									summary.setOriginalRequestData(line.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
									summary.setStatus(inQueueStatus);
									// Only accepted rows update the previous key, so rejected rows
									// don't affect the duplicate check.
									validateKey = key;
									// Flag "3" rows are held back until the whole file is read,
									// and an earlier row with the same key is moved to
									// oldSummaries. For example, keyed rows with ids 50 then 57
									// leave 50 as a multiple-entries error and publish only 57.
									if(dataList.get(57).equalsIgnoreCase("3")){
										if(validationMap.containsKey(key)){
											Long oldTransactionId = validationMap.get(key);
											oldSummaries.add(modificationMap.remove(oldTransactionId));
											oldTransIds.add(oldTransactionId);
										}
										validationMap.put(key, summary.getTransactionId());
										modificationMap.put(summary.getTransactionId(), summary);
									} else{
										// Other accepted flags are persisted now and queued for
										// publishing in file order.
										summary = integrationManagement.updateSummaryRequestData(summary);
										successRequestMap.put(summary.getTransactionId(), new String(summary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT));
									}
								} else{
									integrationManagement.updateInterfaceSummaryStatus(summary.getTransactionId(), IntegrationConstants.ERROR_STATUS);
									ResponseBean failureBean = new ResponseBean();
									failureBean.setTransactionId(summary.getTransactionId());
									failureBean.setErrorCode(IntegrationConstants.DUPLICATE_RECORD_ERR_CODE);
									failureBean.setErrorMessage(IntegrationConstants.DUPLICATE_RECORD_ERR_MSG + "Organization ID ~ Change Flag = "+ key);
									failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
									createFailure(summary,failureBean);
								}
							} else{
								// Validation failure: the summary goes to error status, with the
								// code parsed as a Long from the validator's errorCode text.
								integrationManagement.updateInterfaceSummaryStatus(summary.getTransactionId(), IntegrationConstants.ERROR_STATUS);
								ResponseBean failureBean = new ResponseBean();
								failureBean.setTransactionId(summary.getTransactionId());
								failureBean.setErrorCode(Long.valueOf(validatedJsonObject.get("errorCode").toString()));
								failureBean.setErrorMessage(validatedJsonObject.get("errorMessage").toString());
								failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
								createFailure(summary,failureBean);
							}
						} else{
							TLogger.debug("Invalid Change Flag : "+changeFlag);
							integrationManagement.updateInterfaceSummaryStatus(summary.getTransactionId(), IntegrationConstants.ERROR_STATUS);
							ResponseBean failureBean = new ResponseBean();
							failureBean.setTransactionId(summary.getTransactionId());
							failureBean.setErrorCode(IntegrationConstants.INVALID_DATA_ERR_CODE);
							failureBean.setErrorMessage(IntegrationConstants.INVALID_DATA_ERR_MSG + "Change Flag = "+ changeFlag);
							failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
							createFailure(summary,failureBean);
						}
					} else{
						// Exactly one of the flags is false here: a column mismatch skips the
						// change flag check, so invalidDataFlag is still true in that case.
						integrationManagement.updateInterfaceSummaryStatus(summary.getTransactionId(), IntegrationConstants.ERROR_STATUS);
						ResponseBean failureBean = new ResponseBean();
						failureBean.setTransactionId(summary.getTransactionId());
						if(!rowMismatchFlag){
							failureBean.setErrorCode(IntegrationConstants.COLUMNS_MISMATCH_ERR_CODE);
							failureBean.setErrorMessage(IntegrationConstants.COLUMNS_MISMATCH_ERR_MSG + line);
						}
						if(!invalidDataFlag){
							failureBean.setErrorCode(IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE);
							failureBean.setErrorMessage(IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "Change Flag");
						}
						failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
						createFailure(summary,failureBean);
					}
				}
			}
			// Closed here once the file is read; the finally block closes them again if an
			// exception comes first.
			reader.close();
			inputStreamReader.close();
			fileInputStream.close();
			
			/* Records superseded by a later entry with the same key are marked as errors*/
			if(!oldSummaries.isEmpty()){
				for(InterfaceSummary oldSummary : oldSummaries){
					integrationManagement.updateInterfaceSummaryStatus(oldSummary.getTransactionId(), IntegrationConstants.ERROR_STATUS);
					ResponseBean failureBean = new ResponseBean();
					failureBean.setTransactionId(oldSummary.getTransactionId());
					failureBean.setErrorCode(IntegrationConstants.MULTIPLE_ENTRIES_ERR_CODE);
					failureBean.setErrorMessage(IntegrationConstants.MULTIPLE_ENTRIES_ERR_MSG);
					failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
					createFailure(oldSummary, failureBean);
				}
			}
			/* For modification records only add at the last(Don't commit in intermediate state)*/
			for(Long transId : modificationMap.keySet()){
				iSummary = modificationMap.get(transId);
				integrationManagement.updateSummaryRequestData(iSummary);
				successRequestMap.put(iSummary.getTransactionId(), new String(iSummary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT));
			}
			/*Convert each accepted record and publish it*/
			List<String> requestList = null;
			// The JNDI name comes from the publisher interface's publisher value.
			dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
			
			// Each record has its own try block, so a failure records an error for that
			// transaction and publishing goes on with the next.
			for(Long transactionId : successRequestMap.keySet()){
				String originalReqData = null;
				try{
					TLogger.debug("transactionId :: "+transactionId);
					originalReqData = successRequestMap.get(transactionId);
					// Column 57 of the stored line is read again to choose between the
					// create/update request ("1", "3") and the status-change request ("2").
					requestList = Arrays.asList(originalReqData.split(IntegrationConstants.FIELD_SPLIT_DELIMITER));
					changeFlag = requestList.get(57);
					if("1".equals(changeFlag) || "3".equals(changeFlag)){
						try{
							TLogger.debug("Organization Creation/Updation ");
							responseBean = smUtility.prepareCreateOrganizationRequest(requestList, lookupMapping, interfaceId, territoryInfoMap, transitionValMap, additionalFieldsFile);
							// An error code in the returned bean is treated like a thrown
							// exception; only an error-free result sets convertedRequestData.
							if(responseBean.getErrorCode() != null){
								isException = true;
								errorCode = responseBean.getErrorCode().toString();
								exceptionMessage = responseBean.getErrorMessage();
							} else{
								convertedRequestData = responseBean.getResponseData();
							}
						} catch(Exception exception){
							isException = true;
							// Exception messages may use the form "code,message": for example
							// "305,Invalid territory" gives code "305" and message "Invalid
							// territory"; without a comma the code stays null.
							if(exception.getMessage() != null && exception.getMessage().contains(",")){
								errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
								exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",")+1);
							} else{
								exceptionMessage = exception.getMessage();
							}
						}
					} else if("2".equals(changeFlag)){
						try{
							TLogger.debug("Organization Status Change ");
							responseBean = smUtility.prepareChangeOrgStatusRequest(requestList, lookupMapping);
							if(responseBean.getErrorCode() != null){
								isException = true;
								errorCode = responseBean.getErrorCode().toString();
								exceptionMessage = responseBean.getErrorMessage();
							} else{
								convertedRequestData = responseBean.getResponseData();
							}
						} catch(Exception exception){
							isException = true;
							if(exception.getMessage() != null && exception.getMessage().contains(",")){
								errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
								exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",")+1);
							} else{
								exceptionMessage = exception.getMessage();
							}
							// Status-change failure messages are cut to ERROR_MESSAGE_CHAR_LIMIT -
							// 1 characters.
							if(exceptionMessage != null && exceptionMessage.trim().length() > IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()){
								exceptionMessage = exceptionMessage.substring(0, IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()-1);
							}
						}
					}
					// The failure text is the original line, the numeric code and the message
					// joined by FIELD_DELIMITER, with a fixed fallback text when no message
					// exists.
					if(isException){
						ResponseBean failureBean = new ResponseBean();
						failureBean.setTransactionId(transactionId);
						failureBean.setErrorCode(smUtility.toErrorCode(errorCode));
						failureBean.setErrorMessage(originalReqData + IntegrationConstants.FIELD_DELIMITER + smUtility.toErrorCode(errorCode) + IntegrationConstants.FIELD_DELIMITER + (exceptionMessage != null ? exceptionMessage : "Internal Server Error..."));
						failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
						integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
						isException = false;
					}
					// Only records whose build step succeeded reach the service; a failed build
					// leaves convertedRequestData null, since it is cleared after each record.
					if(convertedRequestData != null && !convertedRequestData.trim().isEmpty()){
						// The summary is reloaded and its request data replaced with the converted
						// payload before sending.
						newInterfaceSummary = integrationManagement.getInterfaceSummary(transactionId);
						newInterfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						integrationManagement.updateSummaryRequestData(newInterfaceSummary);
						// URLs are cached under changeFlag + "_" + REMOTE_WS_URL_ATTR and read
						// from the publisher interface's attributes, so flag "2" uses its own URL
						// attribute.
						remoteWsUrl = wsUrlMap.get(changeFlag+"_"+IntegrationConstants.REMOTE_WS_URL_ATTR);
						if(remoteWsUrl == null || remoteWsUrl.trim().isEmpty()){
							remoteWsUrl = integrationManagement.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(), changeFlag+"_"+IntegrationConstants.REMOTE_WS_URL_ATTR);
							wsUrlMap.put(changeFlag+"_"+IntegrationConstants.REMOTE_WS_URL_ATTR, remoteWsUrl);
						}
						TLogger.debug("Invoking webservice..");
						responseBean = dataPublisher.processRequest(interfaceId, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());
						// A publisher status of "Error" records a failure, with code 212 when the
						// bean has none, and puts the summary in error status.
						if("Error".equalsIgnoreCase(responseBean.getStatus())){
							TLogger.debug("responseBean : ErrorCode : "+responseBean.getErrorCode()+" :: responseBean : ErrorMessage : "+responseBean.getErrorMessage());
							serviceResponse = responseBean.getErrorMessage();
							if(serviceResponse != null && serviceResponse.trim().length() > IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()){
								serviceResponse = serviceResponse.substring(0, IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()-1);
							}
							ResponseBean failureBean = new ResponseBean();
							failureBean.setTransactionId(transactionId);
							failureBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode().longValue(): 212);
							failureBean.setErrorMessage(new String(newInterfaceSummary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT) + IntegrationConstants.FIELD_DELIMITER + (responseBean.getErrorCode() != null ? responseBean.getErrorCode().longValue(): 212) + IntegrationConstants.FIELD_DELIMITER + (serviceResponse != null ? serviceResponse : "Internal Server Error.."));
							failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
							integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
							newInterfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
						} else{
							// Otherwise the response data is parsed as JSON, and res_code "100"
							// marks success.
							responseObj = (BasicDBObject)JSON.parse(responseBean.getResponseData());
							TLogger.debug("Response Code : "+responseObj.get("res_code")+" :: Response Message : "+responseObj.get("res_msg"));
							serviceResponse = responseObj.get("res_msg") != null ? responseObj.getString("res_msg") : "Response Not Available..";
							if(responseObj.get("res_code") != null && responseObj.get("res_code").toString().equals("100")){
								BasicDBObject payloadObj = (BasicDBObject)responseObj.get("payload");
								// On success reference data 4 gets the remote id:
								// payload.query._id for status updates, otherwise payload.org_id
								// parsed as a Long.
								if(changeFlag.equalsIgnoreCase(IntegrationConstants.CHANGE_FLAG_STATUS_UPDATE)){
									newInterfaceSummary.setReferenceData4(((BasicDBObject)payloadObj.get("query")).getLong("_id"));
								} else{
									newInterfaceSummary.setReferenceData4(Long.valueOf(payloadObj.getString("org_id")));
								}
								newInterfaceSummary.setStatus(completedStatus);
							} else{
								// A non-100 code still becomes a failure, using the publisher
								// bean's error message and code rather than res_msg.
								String errorResponse = responseBean.getErrorMessage();
								if(errorResponse != null && errorResponse.trim().length() > IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()){
									errorResponse = errorResponse.substring(0, IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()-1);
								}
								ResponseBean failureBean = new ResponseBean();
								failureBean.setTransactionId(transactionId);
								failureBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode().longValue(): 212);
								failureBean.setErrorMessage(new String(newInterfaceSummary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT) + IntegrationConstants.FIELD_DELIMITER + (responseBean.getErrorCode() != null ? responseBean.getErrorCode().longValue(): 212) + IntegrationConstants.FIELD_DELIMITER + (errorResponse != null ? errorResponse : "Internal Server Error.."));
								failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
								integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
								newInterfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
							}
						}
						// The raw response data is stored when present, else the message text;
						// serviceResponse is never null on the JSON path because of the fallback
						// text at 454.
						if(serviceResponse != null){
							if(responseBean.getResponseData() != null){
								newInterfaceSummary.setOriginalResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							} else{
								newInterfaceSummary.setOriginalResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							}
							newInterfaceSummary.setResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							newInterfaceSummary.setResponseTime(new Date());
						}
						integrationManagement.updateInterfaceSummary(newInterfaceSummary);
						// Cleared so the next record's null check at 477 does not see this
						// record's response.
						serviceResponse = null;
					}
				} catch(Exception exception){
					if(exception.getMessage() != null && exception.getMessage().contains(",")){
						errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
						exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",")+1);
					} else{
						exceptionMessage = exception.getMessage();
					}
					if(exceptionMessage != null && exceptionMessage.trim().length() > IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()){
						exceptionMessage = exceptionMessage.substring(0, IntegrationConstants.ERROR_MESSAGE_CHAR_LIMIT.intValue()-1);
					}
					ResponseBean failureBean = new ResponseBean();
					failureBean.setTransactionId(transactionId);
					failureBean.setErrorCode(smUtility.toErrorCode(errorCode));
					failureBean.setErrorMessage(originalReqData + IntegrationConstants.FIELD_DELIMITER + smUtility.toErrorCode(errorCode) + IntegrationConstants.FIELD_DELIMITER + (exceptionMessage != null ? exceptionMessage : "Internal Server Error.."));
					failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
					integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);
				}
				// Per-record state is reset whatever the outcome, so every record starts with no
				// payload, error code or message.
				convertedRequestData = null;
				isException = false;
				errorCode = null;
				exceptionMessage = null;
			}
			requestList = null;
			
			/*Count records per status for this file*/
			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
			connection = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL, IntegrationConstants.INTERFACE_JDBC_USER, IntegrationConstants.INTERFACE_JDBC_PASS);
			statement = connection.prepareStatement("select status_n::character varying, count(*) from interface.tr_interface_summary where ref_data3_n = ? group by status_n union select 'total', count(*) from interface.tr_interface_summary where ref_data3_n = ?");
			statement.setLong(1, fileId);
			statement.setLong(2, fileId);
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				TLogger.debug(resultSet.getString(1)+ " : "+resultSet.getLong(2));
				// Status rows are matched by comparing the cast status text with the constants'
				// toString; statuses other than completed and error count only toward the total.
				if(resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString())){
					interfaceFileSummary.setSuccessCount(resultSet.getLong(2));
				} 
				if(resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString())){
					interfaceFileSummary.setErrorCount(resultSet.getLong(2));
				} 
				if(resultSet.getString(1).equalsIgnoreCase("total")){
					interfaceFileSummary.setTotalCount(resultSet.getLong(2));
				}
			}
			
			// The file summary is marked processed with a message looked up from the properties
			// and saved with the three counts.
			interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
			interfaceFileSummary.setProcessedOn(new Date());
			interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
			integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
			resultSet.close();
			statement.close();
			connection.close();
			/*Delete the file copy of the file*/
			if(fileCopy.exists()){
				fileCopy.delete();
			}
			TLogger.debug("Moving Actual Files to Backup Directory...");
			TLogger.debug("Organization Sync SM completed at "+new Date()+", interfaceId : "+interfaceId+" file Id : "+fileId+" and took "+(System.currentTimeMillis()-startTime)+" milli seconds");
		} catch(Exception e){
			// Logged and rethrown, so the caller sees the failure and the steps after the failing
			// one are skipped.
			TLogger.error("Unhandled Exception -->", e);
			throw e;
		} finally{
			// Every resource is closed only if it was opened; a close error is logged and does not
			// replace an exception already being thrown.
			try{
				if(reader != null){
					reader.close();
				}
				if(inputStreamReader != null){
					inputStreamReader.close();
				}
				if(fileInputStream != null){
					fileInputStream.close();
				}
				if(resultSet != null){
					resultSet.close();
				}
				if(statement != null){
					statement.close();
				}
				if(connection != null){
					connection.close();
				}
			} catch(Exception exception){
				TLogger.error("Unhandled Exception : "+exception.getMessage(), exception);
			}
			// The locals are cleared after each call; nothing is kept on the bean between calls
			// except the injected services and smUtility.
			validationConfDelimiter = null;
			orgSyncFile = null;
			orgSyncCtlFile = null;
			fileCopy = null; 
			srcFile = null;
			destFile = null;
			jsonParser = null;
			localServerjsonObject = null;
			interfaceFileSummaryDetailsSet = null;
			interfaceFileSummary = null;
			dataPublisher = null;
			responseBean = null;
			context = null;
			process = null;
			module = null;
			interfaces = null;
			convertedRequestData = null;
			responseObj = null;
			remoteWsUrl = null;
			exceptionMessage = null; 
			errorCode = null; 
			interfaceSummary = null; 
			summary = null; 
			serviceResponse = null;
			newInterfaceSummary = null;
			line = null;
			dataList = null;
			reader = null;
			invalidDataFlag = null; 
			rowMismatchFlag = null;
			publisherInterface = null; 
			csvDelimiter = null; 
			publisherInterfaces = null;
			changeFlag = null; 
			fieldValidationConf = null;
			validationConfList = null;
			validatedJsonObject = null;
			key = null;
			validateKey = null;
			connection = null;
			resultSet = null;
			statement = null;
			successRequestMap = null;
			oldSummaries = null;
			iSummary = null;
			modificationMap = null;
			validationMap = null;
			oldTransIds = null;
			fileHeaders = null;
			additionalFieldsFile = null;
			validationStr = null;
			intermediateStatus = null;
			inQueueStatus = null;
			completedStatus = null;
			fieldValidationConfMap = null;
			wsUrlMap = null;
			territoryInfoMap = null;
			headers = null;
		}
	}
	

	/**
	 * Stores a failure record for the given summary.
	 * @param summary
	 * @param responseBean
	 * @throws Exception 
	 */
	private void createFailure(InterfaceSummary summary, ResponseBean responseBean) throws Exception {
		// Builds and saves a failure row tied to the summary, carrying its file id, error code and
		// a message that starts with the record's original line.
		InterfaceFailure interfaceFailure = null;
		String dataString = null;
		try{
			interfaceFailure = new InterfaceFailure();
			interfaceFailure.setInterfaceSummary(summary);
			// The original request data is decoded with FILE_ENCODE_FORMAT, the same encoding used
			// when it was stored.
			dataString = new String(summary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT);
			// Ack and response data are copied only when present; their bytes use the platform
			// default charset.
			if(responseBean.getAckData() != null){
				interfaceFailure.setAckData(responseBean.getAckData().getBytes());
				interfaceFailure.setAckTime(responseBean.getAckTime());
			}
			if(responseBean.getResponseData() != null){
				interfaceFailure.setResponseData(responseBean.getResponseData().getBytes());
				interfaceFailure.setResponseTime(responseBean.getResponseTime());
			}
			// Reference data 3 holds the file id set when the summary was built, which links
			// failures to their file.
			interfaceFailure.setFileId(summary.getReferenceData3());
			interfaceFailure.setErrorCode(responseBean.getErrorCode());
			// For example, with delimiter "|", line "A|B", code 101 and message "X" the stored
			// text is "A|B|101|X".
			interfaceFailure.setErrorMessage(dataString + IntegrationConstants.FIELD_DELIMITER+ responseBean.getErrorCode() + IntegrationConstants.FIELD_DELIMITER + responseBean.getErrorMessage());
			integrationManagement.createInterfaceFailure(interfaceFailure);
		} catch(Exception e){
			TLogger.error("Unhandled Exception -->",e);
			// Logged and rethrown so the calling record handling sees the failure.
			throw e;
		} finally{
			interfaceFailure = null;
			dataString = null;
		}
	}
}
