/*
 * Loads one received serial/expiry file into the interface.serial_expiry table, sends the rows
 * that pass the checks to a publisher service in batches, and records the result for each row and
 * for the whole file. processRequest moves the data and control files into backup directories,
 * copies the data file, runs an external script on the copy and reads it line by line. Each line
 * is validated, matched against a product record in MongoDB and inserted with a processed or error
 * status through a direct JDBC connection. Processed rows are then read back, wrapped into
 * envelopes and handed to a publisher found through JNDI. The service's success and failure lists
 * update row statuses and one InterfaceSummary per batch, and status counts are finally written to
 * the InterfaceFileSummary.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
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
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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
 * Session Bean implementation class SerialExpiryMerger
 */
@Stateless 
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(value = CSVMerger.class)
public class SerialExpiryMerger implements CSVMerger {

	/**
	 * Used here only to load Status entities by id for the interface summary and file summary
	 * records.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager; // JPA Entity Manager

	/**
	 * Supplies interface lookups, interface attribute values, and the create/read/update calls for
	 * interface summaries and file summaries.
	 */
	@EJB
	IntegrationManagementLocal integrationManagement;

	@EJB
	IntegrationUtilManagementLocal integrationUtilManagementLocal;

	@EJB
	LookupMappingLocal lookupMapping;

	/**
	 * Loads the received serial/expiry file into interface.serial_expiry,
	 * publishes the valid records in batches and updates the file summary
	 * counts.
	 */
	public void processRequest(Long interfaceId, Long fileId) throws Exception {

		// Read again in the finally block to log the total run time, whether the method ends
		// normally or by an exception.
		Long startTime = System.currentTimeMillis();
		TLogger.debug("Entry SerialExpiry... InterfaceId : " + interfaceId
				+ " File ID : " + fileId);
		Interfaces interfaces = null;
		Interfaces publisherInterfaces = null;
		InterfaceSummary interfaceSummary = null;
		InterfaceSummary summary = null;
		InterfaceFileSummary interfaceFileSummary = null;
		DataPublisher dataPublisher = null;
		ResponseBean responseBean = null;
		MongoUtil mongoUtil = null;
		List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
		JSONObject localServerJsonObject = null;
		JSONObject validatedJsonObject = null;
		JSONParser jsonParser = null;
		File srcFile = null;
		File destFile = null;
		BufferedReader reader = null;

		Context context = null;
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement statement1 = null;
		ResultSet resultSet = null;
		BasicDBList validEntries = null;
		BasicDBObject validObj = null;

		BasicDBObject requestObject = null;
		BasicDBObject finalRequest = null;

		List<String> validationConfList = null;
		List<String> dataList = null;
		String publisherInterface = null;
		String csvDelimiter = null;
		String fieldValidationConf = null;
		String fileName = null;
		String line = null;
		String convertedRequestData = null;

		List<Long> srlExpryIds = null;
		BasicDBList successList = null;
		BasicDBList failureList = null;
		BasicDBObject productObj = null;
		String serviceResponse = null;
		String serviceErrCode = null;

		Long batchSize = 0L;
		Long counter = 0L;
		Boolean isException = false;
		String errorCode = null;
		String exceptionMessage = null;

		PreparedStatement statement2 = null;
		File fileCopy = null;
		Process process = null;
		String key = null;
		String validateKey = null;
		
		String headers = null;
		
		Boolean additionalFieldsFile = false;
		SimpleDateFormat fossDateFormat = null;
		SimpleDateFormat tnmDateFormat = null;

		try {

			/**
			 * Checking for mandatory parameters..
			 */
			if (interfaceId == null) {
				// Both IDs are required; a missing one throws before any file, database or service
				// work starts.
				TLogger.error("Interface ID should not be empty..");
				throw new IntegrationManagement.processReceivedFilesException(
						"Interface ID should not be empty..", null);
			}
			if (fileId == null) {
				TLogger.error("File ID should not be empty..");
				throw new IntegrationManagement.processReceivedFilesException(
						"File ID should not be empty..", null);
			}

			/**
			 * Getting Interface based on the received interfaceId..
			 */
			interfaces = integrationManagement.getInterfaceById(interfaceId);
			if (interfaces == null) {
				TLogger.error(
						"Interface object does not exist for the given interfaceId :: "
								+ interfaceId, null);
				throw new IntegrationManagement.processReceivedFilesException(
						"Interface object does not exist for the given interfaceId :: "
								+ interfaceId, null);
			}

			jsonParser = new JSONParser();
			mongoUtil = new MongoUtil();
			// If no file summary exists for fileId, the next line throws NullPointerException,
			// which the catch at the end wraps into SerialExpiryMergerException.
			interfaceFileSummary = integrationManagement
					.getInterfaceFileSummary(fileId);

			interfaceFileSummaryDetails = new ArrayList<InterfaceFileSummaryDetails>();
			// Only the first detail entry is used below, for both the data file name and the
			// control file name.
			interfaceFileSummaryDetails.addAll(interfaceFileSummary
					.getFileSummaryDetails());

			/**
			 * Local Server Directories.
			 */
			localServerJsonObject = (JSONObject) jsonParser
					.parse(interfaceFileSummary.getLocalServerDetails());
			// The directory and the name are joined as plain strings, so "Dir" must already end
			// with a separator. The backup path below adds File.separator itself.
			fileName = localServerJsonObject.get("Dir")
					+ interfaceFileSummaryDetails.get(0).getFileName();
			// The source file is deleted only when Utility.backupFile reports success, so a failed
			// backup leaves the original in place.
			if (localServerJsonObject
					.get("BkpDir") != null) {
				srcFile = new File(fileName);
				destFile = new File(
						(String) localServerJsonObject
								.get("BkpDir")
								+ File.separator + srcFile.getName());
				// Backup File..
				if (Utility.backupFile(srcFile, destFile)) {
					// Delete file from the source location..
					srcFile.delete();
				}
			}
			// The condition tests "CtlBkpDir", but the source path is built from "CtlDir". Both
			// keys are needed for the control file to be moved.
			if (localServerJsonObject
					.get("CtlBkpDir") != null) {

				srcFile = new File(
						localServerJsonObject
								.get("CtlDir")
								+ interfaceFileSummaryDetails.get(0)
										.getControlFileName());
				destFile = new File(
						(String) localServerJsonObject
								.get("CtlBkpDir")
								+ File.separator + srcFile.getName());
				// Backup File..
				if (Utility.backupFile(srcFile, destFile)) {
					// Delete file from the source location..
					srcFile.delete();
				}
			}

			// From here on, the data file is read from the backup directory. This depends on the
			// backup step above having placed it there.
			fileName = localServerJsonObject.get("BkpDir")
					+ interfaceFileSummaryDetails.get(0).getFileName();
			// The work is done on a ".cp" copy, so the backed-up file is never changed. The copy
			// is deleted once the run succeeds.
			fileCopy = new File(fileName + ".cp");
			FileUtils.copyFile(new File(fileName), fileCopy);
			// Invoking script to sort the copied file in place..

			TLogger.debug("Sort file script is initiated for file :: "
					+ fileCopy.getPath());
			// The script gets the copy's path as both of its arguments. waitFor blocks until the
			// script exits, and its exit value is only logged, so reading starts only after the
			// script has finished.
			process = Runtime
					.getRuntime()
					.exec(IntegrationConstants.SORT_SERIAL_EXPIRY_SCRIPT + " "
							+ fileCopy.getPath() + " " + fileCopy.getPath());
			TLogger.debug("Process : waitFor() :: " + process.waitFor());

			/**
			 * Getting Pubisher interface details..
			 */
			publisherInterface = integrationManagement
					.getInterfaceAttributeValue(interfaceId,
							IntegrationConstants.PUBLISHER_INTERFACE_ATTR);

			// Setting default publisher if the publisherInterface attribute is not configured..
			if (publisherInterface == null || publisherInterface.isEmpty())
			{
				// With no publisher attribute set, the module's interfaces are scanned. The last
				// one of SEND_TRANS_TYPE wins, and publisherInterfaces stays null if none matches.
				for (Interfaces interFace : interfaces.getModule()
						.getInterfaces()) {
					if (interFace.getInterfaceType().equals(
							IntegrationConstants.SEND_TRANS_TYPE)) {
						publisherInterfaces = interFace;
					}
				}
			} else {
				publisherInterfaces = integrationManagement
						.getInterfaceById(Long.valueOf(publisherInterface));
			}

			// Boolean.valueOf returns false for a missing (null) attribute or any text other than
			// "true", so the standard four-column layout is the default.
			additionalFieldsFile = Boolean.valueOf(
					integrationManagement.getInterfaceAttributeValue(interfaceId,
							IntegrationConstants.ADDITIONAL_FIELDS_FILE));
			
			csvDelimiter = integrationManagement.getInterfaceAttributeValue(
					interfaceId, IntegrationConstants.CSV_DELIMETER_ATTR);
			
			// The additional-fields layout takes its header and field rules from the second-file
			// attributes. It also needs the two date formats to turn a yyyyMMdd expiry into
			// yyyy-MM-dd when publishing.
			if(additionalFieldsFile){
				headers = integrationManagement.getInterfaceAttributeValue(
						interfaceId, IntegrationConstants.SECOND_FILE_HEADER_VALIDATION_ATTR);
				fieldValidationConf = integrationManagement
						.getInterfaceAttributeValue(interfaceId,
								IntegrationConstants.SECOND_FILE_VALIDATION_CONF_ATTR);
				fossDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				tnmDateFormat = new SimpleDateFormat("yyyyMMdd");
			}
			else{
				fieldValidationConf = integrationManagement
						.getInterfaceAttributeValue(interfaceId,
								IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
				headers = integrationManagement.getInterfaceAttributeValue(
						interfaceId, IntegrationConstants.FILE_HEADER_ATTR);
			}

			// String.split treats csvDelimiter as a regular expression. The same delimiter splits
			// both this rule list and each data line, so their positions line up field by field.
			validationConfList = Arrays.asList(
					fieldValidationConf.split(csvDelimiter));
			// Created once and reused by every batch to look up the publisher bean by name.
			context = new InitialContext();

			// Get DB Connection and prepared statement

			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
			// This connection is opened directly through DriverManager and is separate from the
			// container-managed EntityManager. Under JDBC's default auto-commit, each batch
			// execute and each update below commits on its own.
			connection = DriverManager
					.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,
							IntegrationConstants.INTERFACE_JDBC_USER,
							IntegrationConstants.INTERFACE_JDBC_PASS);

			// The parameters are serial, old product code, new product code, expiry, file id,
			// status, error code and error message. Each branch below sets all eight before
			// calling addBatch.
			statement = connection
					.prepareStatement("INSERT INTO interface.serial_expiry( sl_no, old_prd_code, new_prd_code, expiry_dt, file_id, status, error_code, error_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			// No charset is given, so the copy is decoded with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(fileCopy.getPath()))));
			// srlExpryIds and validEntries are filled in step, one entry each per processed row,
			// so that a whole batch can be marked by its table ids.
			srlExpryIds = new ArrayList<Long>();
			validEntries = new BasicDBList();
			int recordCount = 0;
			int dataLen = 0;
			while ((line = reader.readLine()) != null) {
				// A line is skipped when it is blank or when, after trimming, it equals the
				// configured header ignoring case. The header attribute therefore has to be set.
				if (!line.trim().isEmpty()
						&& !line.trim().equalsIgnoreCase(headers.trim())) // Header will be
															// automatically
															// skipped..
				{

					// String.split drops trailing empty fields. With a comma delimiter,
					// "S1,P1,P2," splits into 3 parts, but "S1,P1,P2, " splits into 4, so the last
					// column still exists.
					if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) {
						line += " "; // added to avoid an issue about loosing
										// data when end with delimiter..
					}

					dataList = Arrays.asList(
							line.split(csvDelimiter));
					// The STATUS value of the result chooses the branch. On failure, the result's
					// errorCode and errorMessage are stored with the row.
					validatedJsonObject = Utility.basicValidation(
							validationConfList, dataList, line);				

					if ("SUCCESS"
							.equalsIgnoreCase(validatedJsonObject.get("STATUS")
									.toString())) {
						// Serial and second field joined by "~", for example "S100~P7". It is
						// compared only with validateKey, the key of the last accepted row.
						key = dataList.get(0) + "~" + dataList.get(1);

						statement.setString(1, dataList.get(0));
						statement.setLong(5, fileId);

						// Field 1 is the product code in both layouts: the new code in the
						// additional-fields layout and the old code otherwise. It is the code
						// looked up as skuCode.
						productObj = new BasicDBObject().append(
								"skuCode",
								dataList.get(1));
						// Column mapping: in the additional-fields layout, fields 0..2 become
						// serial, new code and expiry, with old code blank. Otherwise fields 0..3
						// become serial, old code, new code and expiry.
						if(additionalFieldsFile) // old_prd_code is empty in case of additional fields file..
						{
							
							statement.setString(2, ""); 
							statement.setString(3, dataList.get(1));
							statement.setString(4, dataList.get(2));
							
						}					
						else{
							
							statement.setString(2, dataList.get(1));
							statement.setString(3, dataList.get(2));
							statement.setString(4, dataList.get(3));
							
						}						

						// Replaces the query object with the matching product document, or with
						// null when there is no match.
						productObj = mongoUtil.findOne(
								"product",
								"product_properties",
								productObj);
						if (productObj == null) {
							TLogger.debug("Invalid Product code...");
							statement.setLong(6, IntegrationConstants.ERROR_STATUS);
							statement.setLong(7,
									IntegrationConstants.INVALID_PRD_CODE_ERR_CODE);
							statement.setString(
									8,
									IntegrationConstants.INVALID_PRD_CODE_ERR_MSG
											+ dataList.get(1));

						} else if (!(productObj
								.getLong("prd_ctgr") == IntegrationConstants.STARTER_PACK_CATEGORY_ID)
								&& !(productObj
										.getLong("prd_ctgr") == IntegrationConstants.VOUCHER_CATEGORY_ID)) {

							statement.setLong(6, IntegrationConstants.ERROR_STATUS);
							statement.setLong(7,
									IntegrationConstants.INVALID_PRD_CAT_ERR_CODE);
							statement.setString(8,
									IntegrationConstants.INVALID_PRD_CAT_ERR_MSG);

						} else if (validateKey != null && validateKey.equalsIgnoreCase(key)) {
							
							statement.setLong(6, IntegrationConstants.ERROR_STATUS);
							statement.setLong(7,
									IntegrationConstants.DUPLICATE_RECORD_ERR_CODE);
							statement.setString(8,
									IntegrationConstants.DUPLICATE_RECORD_ERR_MSG
									+"Serial Number ~ Product Code = "+key);

						} else {
							
							// Only accepted rows update validateKey and get PROCESSED_STATUS,
							// which is the status the publishing query selects later.
							validateKey = key;
							statement.setLong(6, IntegrationConstants.PROCESSED_STATUS);
							// java.sql.Types.NULL is 0. Accepted rows carry no error code or
							// message.
							statement.setNull(7, 0);
							statement.setNull(8, 0);
							
						}

						statement.addBatch();
					} else {

						// Rows that fail validation are still stored. Missing trailing fields
						// become empty strings, so a two-field line fills serial and one code, and
						// the expiry is left blank.
						dataLen = dataList.size();
						statement.setString(1, (dataLen>0) ? dataList.get(0):"");
						if(additionalFieldsFile) // old prd field will be empty in case of additional field...
						{
							
							statement.setString(2, ""); 
							statement.setString(3, (dataLen>1) ? dataList.get(1):"");
							statement.setString(4, (dataLen>2) ? dataList.get(2):"");
							
						}	
						else{
							
							statement.setString(2, (dataLen>1) ? dataList.get(1):"");
							statement.setString(3, (dataLen>2) ? dataList.get(2):"");
							statement.setString(4, (dataLen>3) ? dataList.get(3):"");
							
						}						
						
						statement.setLong(5, fileId);
						statement.setLong(6, IntegrationConstants.ERROR_STATUS);
						// The validation error code must be numeric text. Otherwise parseLong
						// throws, and the run ends through the generic catch.
						statement.setLong(7, Long.parseLong(validatedJsonObject
								.get("errorCode").toString()));
						statement.setString(8, validatedJsonObject.get(
								"errorMessage").toString());

						statement.addBatch();
					}

					// recordCount counts only the non-blank, non-header lines that were queued.
					// Every 1000th one flushes the batch to the table.
					recordCount++;
					if (recordCount % 1000 == 0) {
						statement.executeBatch();

					}
				}
			}

			reader.close();
			TLogger.debug("Remaining Record Count : " + recordCount);
			// Flushes the rows left over. For 2,500 lines the batch runs at 1000 and 2000, and
			// here for the last 500. For exactly 2000 lines nothing is pending and this step is
			// skipped.
			if (recordCount % 1000 > 0) {
				statement.executeBatch();
			}

			// Closed before the variable is reused for the select below. Otherwise this statement
			// would never be closed.
			statement.close();
			TLogger.debug("File data inserted into the DB Successfully..");

			batchSize = IntegrationConstants.ACTIVATION_FEED_BATCH_SIZE;
			// Reads back only the accepted rows of this file, ordered by serial. serial_expiry_id
			// is the table id that error updates use to mark a whole batch.
			statement = connection
					.prepareStatement("select * from interface.serial_expiry pd where pd.file_id=? and pd.status=?  order by pd.sl_no");
			statement.setLong(1, Long.valueOf(fileId));
			statement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {

				validObj = new BasicDBObject();
				validObj.put("prd_slno",
						resultSet.getString("sl_no"));
				
				// The prd_code sent matches the column that the later status updates filter on:
				// new_prd_code for the additional-fields layout and old_prd_code otherwise.
				if(additionalFieldsFile)
				{
					validObj.put("prd_code",
							resultSet.getString("new_prd_code"));
					// The stored yyyyMMdd text is parsed and reformatted with dashes. A value in
					// any other form throws ParseException and ends the run.
					validObj.put("expiry_date",fossDateFormat.format(tnmDateFormat.parse(resultSet.getString("expiry_dt"))));
				}
				else{
					validObj.put("prd_code",
							resultSet.getString("old_prd_code"));
					validObj.put(
							"expiry_date",
							resultSet.getString("expiry_dt"));
				}
				
				srlExpryIds.add(Long.valueOf(resultSet
						.getLong("serial_expiry_id")));
				validEntries.add(validObj);

				// counter counts rows since the last send. With 250 rows and a batch size of 100,
				// sends happen at rows 100 and 200 here, and the remaining 50 go out after the
				// loop.
				if (++counter % batchSize == 0) {

					// Builds {"inventory": {"serials": [...]}} and wraps it in an envelope for the
					// publisher.
					try {
						requestObject = new BasicDBObject();
						requestObject.put(
								"serials",
								validEntries);
						finalRequest = mongoUtil.createEnvelopObject(
								new BasicDBObject().append(
										"inventory", requestObject),
								IntegrationConstants.FOSS_USER_ID,
								IntegrationConstants.FOSS_SYSTEM);
					} catch (Exception exception) {
						// A message such as "4001,Bad input" is split at the first comma into
						// errorCode "4001" and exceptionMessage "Bad input". Without a comma, the
						// whole message is kept and the code stays null.
						isException = true;
						if (exception.getMessage() != null
								&& exception.getMessage().contains(",")) {
							errorCode = exception
									.getMessage()
									.substring(
											0,
											exception.getMessage().indexOf(
													","));
							exceptionMessage = exception
									.getMessage()
									.substring(
											exception.getMessage().indexOf(",") + 1);
						} else {
							exceptionMessage = exception.getMessage();
						}

					}

					TLogger.debug("isException : " + isException);
					if (isException) {
						TLogger.debug("Exception occured..");
						// ArrayList.toString gives "[11, 12, 13]". Removing the brackets leaves
						// "11, 12, 13", which fills the IN list, so every row of this batch is
						// marked as an error.
						statement2 = connection
								.prepareStatement(
										"UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where serial_expiry_id in (serialExpryIds)"
												.replace(
														"serialExpryIds",
														srlExpryIds
																.toString()
																.replace("[", "")
																.replace("]",
																		"")));
						// The error code prefix is parsed as a number. A non-numeric prefix throws
						// NumberFormatException, which ends the run through the generic catch.
						statement2.setLong(
								2,
								errorCode != null ? Integer
										.valueOf(errorCode)
										: IntegrationConstants.INTERNAL_SERVER_ERROR);
						statement2.setString(
								3,
								exceptionMessage != null ? Utility
										.getMessage(exceptionMessage)
										: "Internal Server Error...");
						statement2.setString(1,
								IntegrationConstants.ERROR_STATUS.toString());
						int rowsUpdated = statement2.executeUpdate();
						TLogger.debug(rowsUpdated
								+ " Rows updated Sucessfully..");
						statement2.close();
						// Reset so that the next batch starts without an error flag.
						isException = false;

					}

					// The batch is sent only when an envelope is held. The summary is created with
					// IN_QUEUE status before the call, so a request record exists even if sending
					// fails.
					if (finalRequest != null) {

						convertedRequestData = JSON.serialize(finalRequest);

						interfaceSummary = new InterfaceSummary();
						interfaceSummary.setInterfaces(publisherInterfaces);
						interfaceSummary.setOriginalRequestData(finalRequest
								.toString().getBytes(
										IntegrationConstants.FILE_ENCODE_FORMAT));
						interfaceSummary.setRequestData(convertedRequestData
								.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						interfaceSummary.setRequestTime(new Date());
						interfaceSummary.setStatus(entityManager.find(Status.class,
								IntegrationConstants.IN_QUEUE_STATUS));
						interfaceSummary.setRetryCount(0L);
						interfaceSummary.setReferenceData3(fileId);
						summary = integrationManagement
								.createInterfaceSummary(interfaceSummary);
						// Re-read by transaction id, so the response fields set below go on the
						// stored summary.
						summary = integrationManagement
								.getInterfaceSummary(summary.getTransactionId());

						TLogger.debug("Invoking webservice..");
						// The publisher bean is resolved by the JNDI name configured on the
						// publisher interface. It is called with the serialized envelope.
						dataPublisher = (DataPublisher) context
								.lookup(publisherInterfaces.getPublisher());
						responseBean = dataPublisher.processRequest(
								interfaceId, convertedRequestData, null,
								publisherInterfaces.getInterfaceId());
						// A status of "Error", ignoring case, or any error code treats the whole
						// batch as failed, and every row id in srlExpryIds is marked with
						// ERROR_STATUS.
						if ("Error"
								.equalsIgnoreCase(responseBean.getStatus()) || responseBean.getErrorCode() != null) {
							TLogger.debug("responseBean : ErrorCode : "
									+ responseBean.getErrorCode());
							TLogger.debug("responseBean : ErrorMessage : "
									+ responseBean.getErrorMessage());

							// serviceErrCode is set only on this path. Further down it forces the
							// summary status to ERROR.
							serviceErrCode = responseBean.getErrorCode() != null ? responseBean
									.getErrorCode().toString()
									: IntegrationConstants.SERVICE_ERROR_CODE
											.toString();
							serviceResponse = responseBean.getErrorMessage();
							statement1 = connection
									.prepareStatement(
											"UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where serial_expiry_id in (serialExpryIds)"
													.replace(
															"serialExpryIds",
															srlExpryIds
																	.toString()
																	.replace("[",
																			"")
																	.replace(
																			"]",
																			"")));
							statement1.setLong(1,
									IntegrationConstants.ERROR_STATUS);
							statement1
									.setLong(
											2,
											responseBean.getErrorCode() != null ? responseBean
													.getErrorCode()
													: IntegrationConstants.INTERNAL_SERVER_ERROR);
							statement1
									.setString(
											3,
											responseBean.getErrorMessage() != null ? Utility
													.getMessage(responseBean
															.getErrorMessage())
													: "Internal server error...");

							int rowsUpdated = statement1.executeUpdate();
							TLogger.debug(rowsUpdated
									+ " Rows updated Sucessfully..");
							statement1.close();

						} else {
							// On success the response is parsed as JSON. A missing payload,
							// success list or failure list is treated as empty, so the loops below
							// simply do nothing.
							BasicDBObject responseObj = (BasicDBObject) JSON
									.parse(responseBean.getResponseData());
							TLogger.debug("Response Code : "
									+ responseObj
											.get("res_code"));
							TLogger.debug("Response Message : "
									+ responseObj
											.get("res_msg"));

							BasicDBObject payloadObj = (BasicDBObject) responseObj
									.get("payload");
							TLogger.debug("payloadObj  :: " + payloadObj);
							successList = payloadObj != null && payloadObj.get("success") != null ? (BasicDBList) payloadObj
									.get("success") : new BasicDBList();
							failureList = payloadObj != null && payloadObj.get("failure") != null ? (BasicDBList) payloadObj
									.get("failure") : new BasicDBList();

							// Stored as the summary's response data. When there is no payload, a
							// fixed text is stored instead.
							serviceResponse = payloadObj != null ? payloadObj
									.toString() : "Payload Not Available..";

							BasicDBObject failureObj = null;
							PreparedStatement statement3 = null;

							// Each failure entry is matched to its row by serial, the layout's
							// product code column and PROCESSED_STATUS. A new statement is
							// prepared and closed for every entry.
							for (int i = 0; i < failureList.size(); i++) {
								failureObj = (BasicDBObject) failureList.get(i);
								statement3 = null;
								if(additionalFieldsFile)
								{
									statement3 = connection
											.prepareStatement("UPDATE interface.serial_expiry set status = ?, error_code = ?, error_message = ? where sl_no = ? and new_prd_code = ? and status = ?");
								}
								else{
									statement3 = connection
											.prepareStatement("UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where sl_no=? and old_prd_code=? and status=?");
								}																								

								statement3.setLong(1,
										IntegrationConstants.ERROR_STATUS);
								statement3.setLong(2,
										IntegrationConstants.SERVICE_ERR_CODE);
								statement3
										.setString(
												3,
												failureObj
														.getString("reason") != null ? Utility
														.getMessage(IntegrationConstants.SERVICE_ERR_MSG
																+ failureObj
																		.getString("reason"))
														: "Internal Server Error...");
								statement3.setString(4, failureObj
										.getString("prd_slno"));
								statement3.setString(5, failureObj
										.getString("prd_code"));
								// The status filter updates only rows still in PROCESSED_STATUS. A
								// row already moved to another status is left as it is.
								statement3
										.setLong(6,
												IntegrationConstants.PROCESSED_STATUS);
								statement3.executeUpdate();
								statement3.close();
							}

							BasicDBObject successObj = null;
							// Success entries are matched the same way as failures. They get
							// COMPLETED_STATUS plus the response's res_code and res_msg, with
							// fallbacks when these are absent.
							for (int j = 0; j < successList.size(); j++) {

								successObj = (BasicDBObject) successList.get(j);

								statement3 = null;
								if(additionalFieldsFile)
								{
									statement3 = connection
											.prepareStatement("UPDATE interface.serial_expiry set status = ?, error_code = ?, error_message = ? where sl_no = ? and new_prd_code = ? and status = ?");
								}
								else{
									statement3 = connection
											.prepareStatement("UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where sl_no=? and old_prd_code=? and status=?");
								}	
								
								statement3.setLong(1,
										IntegrationConstants.COMPLETED_STATUS);
								statement3
										.setLong(
												2,
												responseObj
														.get("res_code") != null ? responseObj
														.getLong("res_code")
														: IntegrationConstants.INTERNAL_SERVER_ERROR);
								statement3
										.setString(
												3,
												responseObj
														.get("res_msg") != null ? Utility
														.getMessage(responseObj
																.get(
																		"res_msg")
																.toString())
														: "Internal Server Error...");
								statement3.setString(4, successObj
										.getString("prd_slno"));
								statement3.setString(5, successObj
										.getString("prd_code"));
								statement3
										.setLong(6,
												IntegrationConstants.PROCESSED_STATUS);
								statement3.executeUpdate();
								statement3.close();

							}

						}

						// The raw response data is kept as the original response when present.
						// Otherwise serviceResponse is used for both response fields.
						if (serviceResponse != null) {
							if (responseBean.getResponseData() != null) {
								summary.setOriginalResponseData(responseBean
										.getResponseData()
										.getBytes(
												IntegrationConstants.FILE_ENCODE_FORMAT));
							} else {
								summary.setOriginalResponseData(serviceResponse
										.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							}
							summary.setResponseData(serviceResponse
									.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							summary.setResponseTime(new Date());
							summary.setStatus(entityManager.find(Status.class,
									IntegrationConstants.COMPLETED_STATUS));
						}
						// Any failure entry or service error code overrides the COMPLETED status
						// set just above with ERROR.
						if ((failureList != null && !failureList.isEmpty())
								|| serviceErrCode != null) {
							summary.setStatus(entityManager.find(Status.class,
									IntegrationConstants.ERROR_STATUS));
						}

						integrationManagement
								.updateInterfaceSummary(summary);
						// Cleared so that the next batch's summary does not pick up this batch's
						// response or error code.
						serviceResponse = null;
						serviceErrCode = null;
					}
					// Starts a new batch. The counter and the parallel id/entry lists must be
					// reset together, or the next batch would resend or mis-mark rows.
					convertedRequestData = null;
					counter = 0L;
					validEntries = new BasicDBList();
					srlExpryIds = new ArrayList<Long>();
				}
			}

			// Sends the rows left after the last full batch, using the same build, send and update
			// steps as inside the loop.
			if (!validEntries.isEmpty()) {

				try {
					requestObject = new BasicDBObject();
					requestObject.put("serials",
							validEntries);
					// This tail envelope uses DEFAULT_USER_ID, where the batches in the loop use
					// FOSS_USER_ID.
					finalRequest = mongoUtil.createEnvelopObject(
							new BasicDBObject().append(
									"inventory", requestObject),
							IntegrationConstants.DEFAULT_USER_ID,
							IntegrationConstants.FOSS_SYSTEM);
				} catch (Exception exception) {
					isException = true;
					if (exception.getMessage() != null
							&& exception.getMessage().contains(",")) {
						errorCode = exception.getMessage().substring(0,
								exception.getMessage().indexOf(","));
						exceptionMessage = exception
								.getMessage()
								.substring(
										exception.getMessage().indexOf(",") + 1);
					} else {
						exceptionMessage = exception.getMessage();
					}

				}

				TLogger.debug("isException : " + isException);
				// As in the loop, a failed envelope build marks every id of this tail batch as an
				// error, using the comma-split code and message.
				if (isException) {
					TLogger.debug("Exception occured..");
					statement2 = connection
							.prepareStatement(
									"UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where serial_expiry_id in (serialExpryIds)"
											.replace(
													"serialExpryIds",
													srlExpryIds.toString()
															.replace("[", "")
															.replace("]", "")));
					// Long.valueOf parses the code prefix here. Non-numeric text still throws
					// NumberFormatException and ends the run.
					statement2
							.setLong(
									2,
									errorCode != null ? Long.valueOf(errorCode)
											: IntegrationConstants.INTERNAL_SERVER_ERROR);
					statement2
							.setString(
									3,
									exceptionMessage != null ? Utility
											.getMessage(exceptionMessage)
											: "Intrenal Server Error...");
					statement2.setString(1,
							IntegrationConstants.ERROR_STATUS.toString());
					int rowsUpdated = statement2.executeUpdate();
					TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
					statement2.close();
					isException = false;

				}

				// Sends the tail batch. The response data is also logged here before the status
				// check.
				if (finalRequest != null) {

					convertedRequestData = JSON.serialize(finalRequest);

					interfaceSummary = new InterfaceSummary();
					interfaceSummary.setInterfaces(publisherInterfaces);
					interfaceSummary.setOriginalRequestData(finalRequest
							.toString().getBytes(
									IntegrationConstants.FILE_ENCODE_FORMAT));
					interfaceSummary.setRequestData(convertedRequestData
							.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
					interfaceSummary.setRequestTime(new Date());
					interfaceSummary.setStatus(entityManager.find(Status.class,
							IntegrationConstants.IN_QUEUE_STATUS));
					interfaceSummary.setRetryCount(0L);
					interfaceSummary.setReferenceData3(fileId);
					summary = integrationManagement
							.createInterfaceSummary(interfaceSummary);
					summary = integrationManagement
							.getInterfaceSummary(summary.getTransactionId());

					TLogger.debug("Invoking webservice..");
					dataPublisher = (DataPublisher) context
							.lookup(publisherInterfaces.getPublisher());
					responseBean = dataPublisher.processRequest(interfaceId,
							convertedRequestData, null,
							publisherInterfaces.getInterfaceId());
					TLogger.debug("Response Data :: "
							+ responseBean.getResponseData());

					// The same error rule as in the loop: "Error" status or any error code marks
					// all ids of the tail batch.
					if ("Error"
							.equalsIgnoreCase(responseBean.getStatus()) || responseBean.getErrorCode() != null) {
						TLogger.debug("responseBean : ErrorCode : "
								+ responseBean.getErrorCode());
						TLogger.debug("responseBean : ErrorMessage : "
								+ responseBean.getErrorMessage());

						serviceErrCode = responseBean.getErrorCode() != null ? responseBean
								.getErrorCode().toString()
								: IntegrationConstants.SERVICE_ERROR_CODE
										.toString();
						serviceResponse = responseBean.getErrorMessage();
						statement1 = connection
								.prepareStatement(
										"UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where serial_expiry_id in (serialExpryIds)"
												.replace(
														"serialExpryIds",
														srlExpryIds
																.toString()
																.replace("[", "")
																.replace("]", "")));
						statement1.setLong(1,
								IntegrationConstants.ERROR_STATUS);
						statement1
								.setLong(
										2,
										responseBean.getErrorCode() != null ? responseBean
												.getErrorCode()
												: IntegrationConstants.INTERNAL_SERVER_ERROR);
						statement1
								.setString(
										3,
										responseBean.getErrorMessage() != null ? Utility
												.getMessage(responseBean
														.getErrorMessage())
												: "Internal Server Error...");

						int rowsUpdated = statement1.executeUpdate();
						TLogger.debug(rowsUpdated
								+ " Rows updated Sucessfully..");
						statement1.close();

					} else {
						// The success path mirrors the loop: the payload's failure and success
						// lists update the matching rows that are still processed.
						BasicDBObject responseObj = (BasicDBObject) JSON
								.parse(responseBean.getResponseData());
						TLogger.debug("Response Code : "
								+ responseObj
										.get("res_code"));
						TLogger.debug("Response Message : "
								+ responseObj
										.get("res_msg"));

						BasicDBObject payloadObj = (BasicDBObject) responseObj
								.get("payload");

						successList = payloadObj != null && payloadObj.get("success") != null ? (BasicDBList) payloadObj
								.get("success") : new BasicDBList();
						failureList = payloadObj != null && payloadObj.get("failure") != null ? (BasicDBList) payloadObj
								.get("failure") : new BasicDBList();

						serviceResponse = payloadObj != null ? payloadObj
								.toString() : "Payload Not Available..";

						BasicDBObject failureObj = null;
						PreparedStatement statement3 = null;

						// Failure entries get ERROR_STATUS with SERVICE_ERR_CODE and a message
						// built from the entry's reason.
						for (int i = 0; i < failureList.size(); i++) {
							failureObj = (BasicDBObject) failureList.get(i);
							statement3 = null;
							if(additionalFieldsFile)
							{
								statement3 = connection
										.prepareStatement("UPDATE interface.serial_expiry set status = ?, error_code = ?, error_message = ? where sl_no = ? and new_prd_code = ? and status = ?");
							}
							else{
								statement3 = connection
										.prepareStatement("UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where sl_no=? and old_prd_code=? and status=?");
							}	
							statement3.setLong(1,
									IntegrationConstants.ERROR_STATUS);
							statement3.setLong(2,
									IntegrationConstants.SERVICE_ERR_CODE);
							statement3
									.setString(
											3,
											failureObj
													.getString("reason") != null ? Utility
													.getMessage(IntegrationConstants.SERVICE_ERR_MSG
															+ failureObj
																	.getString("reason"))
													: "Internal Server Error...");
							statement3.setString(4, failureObj
									.getString("prd_slno"));
							statement3.setString(5, failureObj
									.getString("prd_code"));
							statement3.setLong(6,
									IntegrationConstants.PROCESSED_STATUS);
							statement3.executeUpdate();
							statement3.close();

						}

						BasicDBObject successObj = null;
						// Success entries get COMPLETED_STATUS. A row that appears in neither list
						// keeps PROCESSED_STATUS.
						for (int j = 0; j < successList.size(); j++) {
							successObj = (BasicDBObject) successList.get(j);

							statement3 = null;
							if(additionalFieldsFile)
							{
								statement3 = connection
										.prepareStatement("UPDATE interface.serial_expiry set status = ?, error_code = ?, error_message = ? where sl_no = ? and new_prd_code = ? and status = ?");
							}
							else{
								statement3 = connection
										.prepareStatement("UPDATE interface.serial_expiry set status = ?,error_code=?,error_message=? where sl_no=? and old_prd_code=? and status=?");
							}	
							
							statement3.setLong(1,
									IntegrationConstants.COMPLETED_STATUS);
							statement3
									.setLong(
											2,
											responseObj
													.get("res_code") != null ? responseObj
													.getLong("res_code")
													: IntegrationConstants.INTERNAL_SERVER_ERROR);
							statement3
									.setString(
											3,
											responseObj
													.get("res_msg") != null ? Utility
													.getMessage(responseObj
															.get("res_msg")
															.toString())
													: "Internal Server Error...");
							statement3.setString(4, successObj
									.getString("prd_slno"));
							statement3.setString(5, successObj
									.getString("prd_code"));
							statement3.setLong(6,
									IntegrationConstants.PROCESSED_STATUS);
							statement3.executeUpdate();
							statement3.close();

						}

					}

					// Fills the tail summary's response fields and marks it COMPLETED before the
					// error check below.
					if (serviceResponse != null) {
						if (responseBean.getResponseData() != null) {
							summary.setOriginalResponseData(responseBean
									.getResponseData()
									.getBytes(
											IntegrationConstants.FILE_ENCODE_FORMAT));
						} else {
							summary.setOriginalResponseData(serviceResponse
									.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						}
						summary.setResponseData(serviceResponse
								.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						summary.setResponseTime(new Date());
						summary.setStatus(entityManager.find(Status.class,
								IntegrationConstants.COMPLETED_STATUS));
					}
					// As in the loop, any failure entry or service error code turns the tail
					// summary's status into ERROR.
					if ((failureList != null && !failureList.isEmpty())
							|| serviceErrCode != null) {
						summary.setStatus(entityManager.find(Status.class,
								IntegrationConstants.ERROR_STATUS));
					}

					integrationManagement
							.updateInterfaceSummary(summary);
					serviceResponse = null;
					serviceErrCode = null;
				}

				convertedRequestData = null;
			}

			// Counts rows per status, cast to text, plus one 'total' row. For example, 900
			// completed and 100 errors give a total of 1000. Rows still in PROCESSED_STATUS count
			// only toward the total.
			statement = connection
					.prepareStatement("select status::character varying, count(*) from interface.serial_expiry where file_id = ? group by status union select 'total', count(*) from interface.serial_expiry where file_id = ?");
			statement.setLong(1, fileId);
			statement.setLong(2, fileId);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// The status text is compared with each constant's toString, which is why the
				// query casts status to character varying.
				if (resultSet.getString(1).equalsIgnoreCase(
						IntegrationConstants.COMPLETED_STATUS.toString())) {
					interfaceFileSummary.setSuccessCount(resultSet.getLong(2));
				}
				if (resultSet.getString(1).equalsIgnoreCase(
						IntegrationConstants.ERROR_STATUS.toString())) {
					interfaceFileSummary.setErrorCount(resultSet.getLong(2));
				}
				if (resultSet.getString(1).equalsIgnoreCase("total")) {
					interfaceFileSummary.setTotalCount(resultSet.getLong(2));
				}
			}

			// The file is marked processed even when some rows ended in error. The counts above
			// carry that detail.
			interfaceFileSummary.setStatus(entityManager.find(Status.class,
					IntegrationConstants.FILE_PROCESSED));
			interfaceFileSummary.setProcessedOn(new Date());
			interfaceFileSummary.setMessage(PropertiesLoader
					.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
			integrationManagement
					.updateInterfaceFileSummary(interfaceFileSummary);
			// The happy-path close. The finally block closes these again, and any failure there is
			// only logged.
			resultSet.close();
			statement.close();
			connection.close();

			// Delete the sorted copy of the file..
			if (fileCopy.exists()) {
				fileCopy.delete();
			}
		} catch (NullPointerException nullPointerException) {
			// Wrapped so that callers receive SerialExpiryMergerException. ApplicationException,
			// handled further down, is rethrown as it is.
			TLogger.error("Null Pointer Exception :: ", nullPointerException);
			throw new IntegrationManagement.SerialExpiryMergerException(
					"Null Pointer Exception :: ", nullPointerException);
		} catch (javax.persistence.PersistenceException persistenceException) {
			TLogger.error("Persistence Exception :: "
					+ persistenceException.getMessage(), persistenceException);
			throw new IntegrationManagement.SerialExpiryMergerException(
					"Persistence Exception "
							+ persistenceException.getMessage(),
					persistenceException);
		} catch (ApplicationException applicationException) {
			TLogger.error(applicationException.getMessage(),
					applicationException);
			throw applicationException;
		} catch (Exception exception) {
			// Any other failure, such as JDBC, I/O, script, parse or JNDI errors, is logged and
			// wrapped with its message.
			TLogger.error("Unhandled Exception :: " + exception.getMessage(),
					exception);
			throw new IntegrationManagement.SerialExpiryMergerException(
					"Unhandled Exception :: " + exception.getMessage(),
					exception);
		} finally
        { // Set local variables to null so garbage collector initialize...
			// All close calls share one try, so an exception from one close skips the ones after
			// it. It is logged and not rethrown, so the original exception still propagates.
			try {
				if (reader != null) {
					reader.close();
				}
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (statement1 != null) {
					statement1.close();
				}
				if (statement2 != null) {
					statement2.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception closeException) {
				TLogger.error("Unable to close resources :: ", closeException);
			}
			interfaces = null;
			publisherInterfaces = null;
			interfaceSummary = null;
			summary = null;
			interfaceFileSummary = null;
			dataPublisher = null;
			responseBean = null;
			mongoUtil = null;
			interfaceFileSummaryDetails = null;
			localServerJsonObject = null;
			validatedJsonObject = null;
			jsonParser = null;
			srcFile = null;
			destFile = null;
			reader = null;

			context = null;
			connection = null;
			statement = null;
			statement1 = null;
			resultSet = null;
			validEntries = null;
			validObj = null;

			requestObject = null;
			finalRequest = null;

			validationConfList = null;
			dataList = null;
			publisherInterface = null;
			csvDelimiter = null;
			fieldValidationConf = null;
			fileName = null;
			line = null;
			convertedRequestData = null;

			srlExpryIds = null;
			serviceResponse = null;
			serviceErrCode = null;
			headers = null;
			additionalFieldsFile = null;
			// The elapsed time covers the whole call, including failed runs, because this runs in
			// finally.
			TLogger.debug("Exit Serial Expiry.. : Time taken to execute service : "
					+ (System.currentTimeMillis() - startTime)
					+ " milli seconds..");
			startTime = null;

		}

	}

}
