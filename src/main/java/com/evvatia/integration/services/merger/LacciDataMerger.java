/*
 * Loads one received LACCI cell file into the interface.lacci_data table and pushes its contents
 * to a remote service in two rounds. processRequest first moves the data and control files to
 * their backup folders and sorts a copy of the data file with an external script. It then
 * validates each line and batch-inserts it with a PROCESSED or ERROR status. Rows still PROCESSED
 * are grouped into BTS and site masters and sent in one master-create call, whose reply writes the
 * remote BTS and site ids back onto the rows. Rows that remain PROCESSED are then sent as cell
 * details in batches of the configured size, each batch logged as an InterfaceSummary and its rows
 * set to COMPLETED or ERROR, before the status counts are written to the file summary;
 * prepareRequest wraps every payload for both rounds.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.interfaces.util.InterfaceDatabaseManager;
import com.evvatia.integration.services.util.MongoUtil;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.commons.io.FileUtils;
import org.bson.BSONObject;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless EJB exposed through the local CSVMerger view, with container-managed transactions so
 * each call to processRequest runs inside a required transaction. Row work goes through a JDBC
 * connection from InterfaceDatabaseManager, while the entity manager is used only to load Status
 * entities by id.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class LacciDataMerger implements CSVMerger {
	
	/**
	 * Used only for entityManager.find on Status when setting summary and file-summary statuses.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;
	/**
	 * Source of interface records, interface attribute values and file summaries, and the create,
	 * read and update calls for InterfaceSummary rows.
	 */
	@EJB
	IntegrationManagement integrationManagement;
	/**
	 * Called only when a cell batch gets an Error reply, to record the failure against that
	 * batch's transaction id.
	 */
	@EJB
	IntegrationUtilManagementLocal integrationUtilManagementLocal;
	@EJB
	LookupMappingLocal lookupMapping;
	/**
	 * Created with the bean instance rather than injected; it serves the micro cluster lookups
	 * during insert and the envelope building in prepareRequest.
	 */
	private MongoUtil mongoUtil = new MongoUtil();
	/**
	 * Loads the LACCI file of the given file summary into interface.lacci_data,
	 * creates the BTS/site masters and publishes the cell details in batches.
	 * @param interfaceId
	 * @param fileId
	 * @throws ApplicationException 
	 */
	public void processRequest(Long interfaceId, Long fileId) throws ApplicationException {
		// Kept so the exit log can report the elapsed milliseconds.
		Long startTime = System.currentTimeMillis();
		TLogger.debug("Entry LacciDataMerger :: InterfaceId : " + interfaceId + " :: File ID : " + fileId + ":: Start Time : " + startTime);
		Interfaces interfaces = null;
		Interfaces publisherInterfaces = null;
		InterfaceFileSummary interfaceFileSummary = null;
		DataPublisher dataPublisher = null;
		ResponseBean responseBean = null;
		InterfaceSummary interfaceSummary = null;
		List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
		JSONObject localServerJsonObject = null;
		JSONParser jsonParser = null;
		String fileName = null;
		String publisherInterface = null;
		String csvDelimiter = null;
		String fieldValidationConf = null;
		String validationConfDelimiter = null;
		Context context = null;
		Connection connection = null;
		PreparedStatement statement = null;
		File fileCopy = null;
		Process process = null;
		String remoteWsUrl = null;
		String masterInsertWsUrl = null;
		ResultSet resultSet = null; 
		String changeFlag = null;
		String convertedRequestData = null;
		// exceptionMessage and errorCode hold the two halves of a prepareRequest failure message,
		// used when failing rows whose request could not be built.
		String exceptionMessage = null;
		String errorCode = null;
		// Set when prepareRequest fails; each send step resets it to false after writing the error
		// rows, so the next batch starts clean.
		Boolean isException = false;
		Map<String, Object> responseMap = null;
		PreparedStatement statement1 = null;
		PreparedStatement statement2 = null;
		PreparedStatement statement3 = null;
		List<Long> idList = null;
		Map<String, Object> payLoadMap = null;
		File srcFile = null;
		File destFile = null;
		BufferedReader reader = null;
		String line = null;
		List<String> dataList = null;
		JSONObject validatedJsonObject = null;
		List<String> validationConfList = null;
		Map<String, String> microClusterMap = null;
		BasicDBObject queryObject = null;
		String key = null;
		// Holds the lac~cell key of the last row accepted as processed; the insert loop compares
		// each new key against it to flag duplicates.
		String validateKey = null;
		String headers = null;
		Long batchSize = null;
		// Number of rows collected in the current cell batch, compared against batchSize.
		Long counter = null;
		InterfaceSummary summary = null;
		String serviceResponse = null;
		String serviceErrCode = null;
		SimpleDateFormat format = null;
		BasicDBList masterList = null;
		BasicDBObject masterObj = null;
		BasicDBList detailsList = null;
		BasicDBObject idNameDtsObj = null;
		// Keyed by bts_type; each value lists 'id~name~lacciDataIds' strings from the grouped
		// query. siteTypeMap below has the same shape keyed by site_type.
		Map<String, List<String>> btsTypeMap = null;
		Map<String, List<String>> siteTypeMap = null;
		List<String> idNameDtls = null;
		// Comma list of every lacci_data_id returned by the grouped query, used to fail all master
		// rows at once.
		String lacciIds = null;
		BasicDBObject requestObject = null;
		List<BasicDBObject> lacciDataList = null;
		BasicDBObject basicDBObject = null;
		BasicDBObject responseObj = null;
		BasicDBList payloadObj = null;
		try {
			// Both ids are required; a null id stops processing before any file is touched.
			if (interfaceId == null) {
				TLogger.error("Interface ID should not be empty..");
				throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
			}
			if (fileId == null) {
				TLogger.error("File ID should not be empty..");
				throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
			}
			//get interface details
			interfaces = integrationManagement.getInterfaceById(interfaceId);
			if (interfaces == null) {
				TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
				throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: "
						+ interfaceId, null);
			}
			//get file details
			interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
			// Copies the summary's details into a list. Only the first entry's file and control
			// file names are used below, so an empty details list fails at get(0) and ends up in
			// the generic catch.
			interfaceFileSummaryDetails = new ArrayList<InterfaceFileSummaryDetails>();
			interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());
			jsonParser = new JSONParser();
			// LocalServerDetails is a JSON object holding the folders: Dir and CtlDir for incoming
			// files, BkpDir and CtlBkpDir for backups.
			localServerJsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
			// Dir is joined to the file name with no separator, so it must already end in one; for
			// example, Dir '/in/' plus 'cells.csv' gives '/in/cells.csv'.
			fileName = localServerJsonObject.get("Dir") + interfaceFileSummaryDetails.get(0).getFileName();
			// When a backup folder is set, the data file is copied there through
			// Utility.backupFile, and the original is deleted only if that copy reports success.
			if (localServerJsonObject.get("BkpDir") != null) {
				srcFile = new File(fileName);
				// Unlike the incoming path, the backup path is built with File.separator, so
				// BkpDir needs no trailing separator here.
				destFile = new File((String) localServerJsonObject.get("BkpDir") + File.separator + srcFile.getName());
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}
			// Same move for the control file, gated on CtlBkpDir and read from CtlDir.
			if (localServerJsonObject.get("CtlBkpDir") != null) {
				srcFile = new File(localServerJsonObject.get("CtlDir") + interfaceFileSummaryDetails.get(0).getControlFileName());
				destFile = new File((String) localServerJsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}
			// From here on the data is read from the backup folder, because the original may have
			// been deleted above. As with Dir, the name is appended to BkpDir without a separator.
			if (localServerJsonObject.get("BkpDir") != null)
				fileName = localServerJsonObject.get("BkpDir")
						+ interfaceFileSummaryDetails.get(0).getFileName();
			// Work is done on a '.cp' copy so the sort script can rewrite it without altering the
			// backed-up file. The copy is deleted only at the end of a successful run.
			fileCopy = new File(fileName + ".cp");
			//create duplicate file
			FileUtils.copyFile(new File(fileName), fileCopy);
			TLogger.debug("Sort file script is initiated for file :: " + fileCopy.getPath());
			//Sort the file before processing
			List<String> sortCommand = new ArrayList<String>(Arrays.asList(
					String.valueOf(IntegrationConstants.SORT_LACCI_DATA_SCRIPT).trim().split("\\s+")));
			sortCommand.add(fileCopy.getPath());
			sortCommand.add(fileCopy.getPath());
			// exec with an array runs the program without shell parsing. waitFor blocks until the
			// script ends so the reader below sees its output; the exit value is only logged, not
			// checked.
			process = Runtime.getRuntime().exec(sortCommand.toArray(new String[sortCommand.size()]));
			TLogger.debug("Process : waitFor() :: " + process.waitFor());
			// Reads the sorted copy with the platform default charset.
			reader =  new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileCopy.getPath()))));
			// All interface attributes are read before the loop. csvDelimiter and
			// validationConfDelimiter are used as regular expressions by String.split.
			publisherInterface = integrationManagement.getInterfaceAttributeValue(interfaceId, 
					IntegrationConstants.PUBLISHER_INTERFACE_ATTR);
			csvDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, 
					IntegrationConstants.CSV_DELIMETER_ATTR);
			headers = integrationManagement.getInterfaceAttributeValue(interfaceId, 
					IntegrationConstants.FILE_HEADER_ATTR);
			fieldValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, 
					IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
			validationConfDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, 
					IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
			 // A missing or non-numeric batch size makes Long.valueOf throw, which the generic
			 // catch wraps as an unhandled exception.
			 batchSize = Long.valueOf(integrationManagement.getInterfaceAttributeValue(interfaceId, 
					 IntegrationConstants.SERVICE_BATCH_SIZE_ATTR)); 
			// The validation config is split into one rule string per field, then handed to
			// Utility.basicValidation with each line.
			validationConfList = Arrays.asList(fieldValidationConf.split(validationConfDelimiter));
			// JNDI context later used to look up the publisher bean named on the publisher
			// interface.
			context = new InitialContext();
			// One connection serves the inserts, the grouped query, every status update and the
			// final counts; it is closed on success and again in finally.
			connection = InterfaceDatabaseManager.getConnection();
			// Eighteen parameters: the first fourteen take the line's fields in file order,
			// followed by the file id, status, error code and error message.
			statement = connection.prepareStatement("INSERT INTO interface.lacci_data(date_active, lac_id, "
					+ "cell_id, description, bts_id, bts_name, bts_type,"
					+ "site_id,site_name,site_type,territory_id,updated_date,latitude,"
					+ "longitude,file_id,status, error_code, error_message) "
					+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			TLogger.info("Started inserting records into DB ");
			// Cache from a trimmed territory value to the ref_code found in MongoDB. It is filled
			// during the insert loop and read again when building cell details.
			microClusterMap = new HashMap<String, String>();
			int recordCount = 0;
			int dataLen = 0;
			// Each non-blank line that is not the configured header becomes exactly one inserted
			// row, either processed or in error. The header comparison trims both sides and
			// ignores case.
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.trim().equalsIgnoreCase(headers.trim())) {
					// String.split drops trailing empty strings, so a line ending in the delimiter
					// would lose its last, empty field. Appending a space keeps that field so the
					// column count stays right.
					if (line.endsWith(IntegrationConstants.FIELD_DELIMITER))
						line = line + " ";
					dataList = Arrays.asList(line.split(csvDelimiter));
					//call basic validation
					validatedJsonObject = Utility.basicValidation(validationConfList,
							dataList, line);
					// The success branch reads indexes 0 to 13 without bounds checks, so it relies
					// on the line having at least fourteen fields. The error branch below guards
					// each index instead.
					if ("SUCCESS".equalsIgnoreCase((String) validatedJsonObject.get("STATUS"))) {
						statement.setString(1, dataList.get(0));
						statement.setString(2, dataList.get(1));
						statement.setString(3, dataList.get(2));
						statement.setString(4, dataList.get(3));
						statement.setString(5, dataList.get(4));
						statement.setString(6, dataList.get(5));
						statement.setString(7, dataList.get(6));
						statement.setString(8, dataList.get(7));
						statement.setString(9, dataList.get(8));
						statement.setString(10, dataList.get(9));
						statement.setString(11, dataList.get(10));
						statement.setString(12, dataList.get(11));
						statement.setString(13, dataList.get(12));
						statement.setString(14, dataList.get(13));
						statement.setString(15, fileId.toString());
						// For example, lac '1021' and cell '3345' give the key '1021 ~ 3345'.
						key = dataList.get(1) + " ~ " + dataList.get(2);//lac id + cell id
						// Only the last accepted key is remembered, so a repeat is caught only
						// when it directly follows the processed row with the same key, which
						// depends on the order the sort step leaves. The repeat is still inserted,
						// but as an ERROR row with the duplicate code and the key in its message.
						if (validateKey != null && validateKey.equalsIgnoreCase(key)) {
							statement.setString(16, IntegrationConstants.ERROR_STATUS.toString());
							statement.setString(17,
								IntegrationConstants.DUPLICATE_RECORD_ERR_CODE.toString());
							statement.setString(18,
									IntegrationConstants.DUPLICATE_RECORD_ERR_MSG + "LAC ID ~ CELL ID = " + key);
						} else {
							// Each new territory value (field 11, trimmed) costs one MongoDB
							// lookup. A hit caches its ref_code; a miss caches nothing, so the
							// same value is looked up again on its next row.
							if (!microClusterMap.containsKey(dataList.get(10).trim())) {
								queryObject = new BasicDBObject().append("description", dataList.get(10).trim()).append("transitionTypeId", "89");
								responseBean = mongoUtil.getIdByDescFromMongoDB(queryObject, dataList
										.get(10).trim(), "Micro Cluster",
										"snoc",
										"transitionValueCollection");
								if (responseBean.getDataObject() != null) {
									microClusterMap.put(dataList.get(10).trim(), responseBean.getDataObject().getString("ref_code"));
								}
							}
							// responseBean is non-null here only when this row made a fresh
							// lookup, because it is cleared after every row. A row whose territory
							// is already cached therefore always goes to the processed branch.
							if (responseBean != null && responseBean.getErrorCode()
									!= null) {
								statement.setString(16, IntegrationConstants.ERROR_STATUS.toString());
								statement.setString(17,
									responseBean.getErrorCode()
											.toString());
								statement.setString(18,
									responseBean.getErrorMessage());
							} else {
								// Only rows marked processed update validateKey, so a row failed
								// by the lookup does not count as the first of a duplicate pair.
								validateKey = key;
								statement.setString(16, IntegrationConstants.PROCESSED_STATUS.toString());
								statement.setString(17, null);
								statement.setString(18, null);
							}
							responseBean = null;
						}
						statement.addBatch();
					} else {
						// Validation failed: fields are bound only as far as the line has them,
						// with empty strings for the rest. For example, a 5-field line fills
						// parameters 1 to 5 and leaves 6 to 14 empty; the error code and message
						// come from the validation result.
						dataLen = dataList.size();
						statement.setString(1, dataLen > 0 ? dataList.get(0) : "");
						statement.setString(2, dataLen > 1 ? dataList.get(1) : "");
						statement.setString(3, dataLen > 2 ? dataList.get(2) : "");
						statement.setString(4, dataLen > 3 ? dataList.get(3) : "");
						statement.setString(5, dataLen > 4 ? dataList.get(4) : "");
						statement.setString(6, dataLen > 5 ? dataList.get(5) : "");
						statement.setString(7, dataLen > 6 ? dataList.get(6) : "");
						statement.setString(8, dataLen > 7 ? dataList.get(7) : "");
						statement.setString(9, dataLen > 8 ? dataList.get(8) : "");
						statement.setString(10, dataLen > 9 ? dataList.get(9) : "");
						statement.setString(11, dataLen > 10 ? dataList.get(10) : "");
						statement.setString(12, dataLen > 11 ? dataList.get(11) : "");
						statement.setString(13, dataLen > 12 ? dataList.get(12) : "");
						statement.setString(14, dataLen > 13 ? dataList.get(13) : "");
						statement.setString(15, fileId.toString());
						statement.setString(16, IntegrationConstants.ERROR_STATUS.toString());
						statement.setString(17, validatedJsonObject.get("errorCode").toString());
						statement.setString(18, (String) validatedJsonObject.get("errorMessage"));
						statement.addBatch();
					}
					// Batches are flushed every 1000 rows counted here, whatever their status. For
					// example, 2500 rows run batches at 1000 and 2000, and the last 500 run after
					// the loop.
					recordCount++;
					if (recordCount % 1000 == 0) {
						statement.executeBatch();
					}
				}
			}
			reader.close();
			// When the count is an exact multiple of 1000, nothing is pending and the final flush
			// is skipped.
			if (recordCount % 1000 > 0) {
				statement.executeBatch();
			}
			// The insert statement is closed before the variable is reused for the grouped SELECT.
			statement.close();
			TLogger.info("Finished inserting records into DB ");
			// Both send rounds target the interface whose id is stored in the publisher attribute.
			// Without that attribute, the module's interfaces are scanned, and the last one of
			// SEND_TRANS_TYPE wins because the loop does not stop at the first match. If none
			// matches, publisherInterfaces stays null and the next call throws
			// NullPointerException, reported by the first catch.
			if (publisherInterface != null && !publisherInterface.isEmpty()) {
				publisherInterfaces = integrationManagement.getInterfaceById(Long.valueOf(publisherInterface));
			} else {
				for (Interfaces interFace : interfaces.getModule().getInterfaces()) {
					if (interFace.getInterfaceType().equals(IntegrationConstants.SEND_TRANS_TYPE)) {
						publisherInterfaces = interFace;
					}
				}
			}
			// Master creation uses its own URL attribute on the publisher interface, separate from
			// the cell URL read later.
			masterInsertWsUrl = integrationManagement.getInterfaceAttributeValue(
					publisherInterfaces.getInterfaceId(),
					"Remote ws Master Create Url");
			masterList = new BasicDBList();
			btsTypeMap = new HashMap<String, List<String>>();
			siteTypeMap = new HashMap<String, List<String>>();
			idNameDtls = new ArrayList<String>();
			// Groups the file's processed rows by their BTS and site columns. PostgreSQL's
			// array_agg and array_to_string join each group's lacci_data_id values into one comma
			// list, such as '11,12,15'. The alias is read back as 'laccidataids' because unquoted
			// identifiers are folded to lower case.
			statement = connection.prepareStatement("SELECT bts_id,bts_type,bts_name,site_id,"
					+ "site_type,site_name,array_to_string(array_agg(lacci_data_id),',') lacciDataIds FROM "
					+ "interface.lacci_data WHERE file_id = ? and "
					+ "status = ? group by bts_id, bts_type, bts_name, site_id, site_type, site_name");
			statement.setString(1, fileId.toString());
			statement.setString(2, IntegrationConstants.PROCESSED_STATUS.toString());
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Each group row adds 'id~name~ids' under its bts_type and again under its
				// site_type. When a type is first seen, the prepared list idNameDtls becomes its
				// value and a fresh list is created for the next new type.
				if (btsTypeMap.containsKey(resultSet.getString("bts_type"))) {
					btsTypeMap.get(resultSet.getString("bts_type")).add(resultSet.getString("bts_id") + "~" + resultSet.getString("bts_name") + "~" + resultSet.getString("laccidataids"));
				} else {
					idNameDtls.add(resultSet.getString("bts_id")  + "~" + resultSet.getString("bts_name")+ "~" + resultSet.getString("laccidataids"));
					btsTypeMap.put(resultSet.getString("bts_type"), idNameDtls);
					idNameDtls = new ArrayList<String>();
				}
				if (siteTypeMap.containsKey(resultSet.getString("site_type"))) {
					siteTypeMap.get(resultSet.getString("site_type")).add(resultSet.getString("site_id") + "~" + resultSet.getString("site_name") + "~" + resultSet.getString("laccidataids"));
				} else {
					idNameDtls.add(resultSet.getString("site_id")  + "~" + resultSet.getString("site_name")+ "~" + resultSet.getString("laccidataids"));
					siteTypeMap.put(resultSet.getString("site_type"), idNameDtls);
					idNameDtls = new ArrayList<String>();
				}
				// lacciIds gathers the ids of every group, so a failure to build the master
				// request can mark all grouped rows at once.
				if (lacciIds == null) lacciIds = resultSet.getString("laccidataids");
				else lacciIds = lacciIds + "," + resultSet.getString("laccidataids");
			}
			resultSet.close();
			statement.close();
			String lacciDataIds = null;
			// One master object per BTS type, with type 'bts', typeCode set to the bts_type, one
			// details entry per BTS, and lacciDataIds joining the row ids across the type.
			// Splitting on '~' takes index 0 as id, 1 as name and 2 as the id list; for example,
			// 'B7~North~11,12' gives id 'B7', name 'North' and lacciDataIds '11,12'.
			for(Map.Entry<String, List<String>> idNameDetails : btsTypeMap.entrySet()) {
				lacciDataIds = null;
				masterObj = new BasicDBObject();
				detailsList = new BasicDBList();
				masterObj.put("type", "bts");
				masterObj.put("typeCode", idNameDetails.getKey());
				for(String idNameStr : idNameDetails.getValue()) {
					idNameDtsObj = new BasicDBObject();
					idNameDtsObj.put("id", idNameStr.split("~")[0]);
					idNameDtsObj.put("name", idNameStr.split("~")[1]);
					idNameDtsObj.put("lacciDataIds", idNameStr.split("~")[2]);
					if (lacciDataIds == null) lacciDataIds = idNameStr.split("~")[2];
					else lacciDataIds = lacciDataIds + "," + idNameStr.split("~")[2];
					detailsList.add(idNameDtsObj);
				}
				masterObj.put("lacciDataIds", lacciDataIds);
				masterObj.append("details", detailsList);
				masterList.add(masterObj);
			}
			// Same shape for sites, with type 'site' and the site_type as typeCode. Both kinds go
			// into the single masterList.
			for(Map.Entry<String, List<String>> idNameDetails : siteTypeMap.entrySet()) {
				lacciDataIds = null;
				masterObj = new BasicDBObject();
				detailsList = new BasicDBList();
				masterObj.put("type", "site");
				masterObj.put("typeCode", idNameDetails.getKey());
				for(String idNameStr : idNameDetails.getValue()) {
					idNameDtsObj = new BasicDBObject();
					idNameDtsObj.put("id", idNameStr.split("~")[0]);
					idNameDtsObj.put("name", idNameStr.split("~")[1]);
					idNameDtsObj.put("lacciDataIds", idNameStr.split("~")[2]);
					if (lacciDataIds == null) lacciDataIds = idNameStr.split("~")[2];
					else lacciDataIds = lacciDataIds + "," + idNameStr.split("~")[2];
					detailsList.add(idNameDtsObj);
				}
				masterObj.put("lacciDataIds", lacciDataIds);
				masterObj.append("details", detailsList);
				masterList.add(masterObj);
			}
			// An empty masterList means no processed rows, so the master call is skipped and
			// lacciIds is still null.
			if (!masterList.isEmpty()) {
				try {
					// The request is {master_dtls: [...]} merged with the default organisation
					// fields parsed from LACCI_DATA_MASTER_CREATE_DEFAULT_ORG_DTLS, then wrapped
					// by prepareRequest.
					requestObject = new BasicDBObject("master_dtls", masterList);
					basicDBObject = (BasicDBObject) com.mongodb.util.JSON.parse(IntegrationConstants.LACCI_DATA_MASTER_CREATE_DEFAULT_ORG_DTLS);
					requestObject.putAll((BSONObject) basicDBObject);
					convertedRequestData = prepareRequest(requestObject);
				} catch(Exception exception) {
					isException = true;
					// A message of the form 'code,text' is split at the first comma into error
					// code and message; for example, '305,Bad envelope' gives code '305' and
					// message 'Bad envelope'. Otherwise the whole message is kept, and the code
					// defaults to '212' below.
					if (exception.getMessage() != null && exception.getMessage().contains(",")) {
						errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
						exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
					} else {
						exceptionMessage = exception.getMessage();
					}
				}
				TLogger.debug("isException : " + isException);
				// When the request could not be built, every grouped row is set to ERROR and
				// convertedRequestData stays null, so no call is made.
				if (isException) {
					TLogger.debug("Exception occured..");
					statement2 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?, error_code = ?, error_message = ?"
							+ " WHERE lacci_data_id in (lacciDataId)".replace("lacciDataId", lacciIds));
					statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
					statement2.setString(2, errorCode != null ? errorCode : "212");

					statement2.setString(3, exceptionMessage != null ? Utility.getMessage(exceptionMessage) : "Internal Server Error...");
					int rowsUpdated = statement2.executeUpdate();
					TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
					statement2.close();
					isException = false;
				}
				if (convertedRequestData != null) {
					TLogger.debug("Invoking webservice..");
					// The publisher is a bean found by the JNDI name stored on the publisher
					// interface. It posts the request to the master URL and returns a
					// ResponseBean.
					dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
					responseBean = dataPublisher.processRequest(interfaceId, convertedRequestData, masterInsertWsUrl, publisherInterfaces.getInterfaceId());
					// An Error status fails every grouped row with the returned code and message,
					// or with '212' and a fixed text when they are absent. No InterfaceSummary is
					// written for the master call.
					if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
						TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
						TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
						serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
						serviceResponse = responseBean.getErrorMessage();
						statement1 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?, error_code = ?, error_message = ?"
								+ " WHERE lacci_data_id in (lacciDataId)".replace("lacciDataId", lacciIds));
						statement1.setString(1, IntegrationConstants.ERROR_STATUS.toString());
						statement1.setString(2, responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212");
						statement1.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error...");
						int rowsUpdated =  statement1.executeUpdate();
						TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
						statement1.close();
					} else {
						// On success, the reply's payload holds one object per master sent, each
						// read for type, type_id, isValid, details, lacciDataIds and error_msg.
						responseObj = (BasicDBObject) com.mongodb.util.JSON.parse(responseBean.getResponseData());
						TLogger.debug("Response Code : " + responseObj.get("res_code"));
						TLogger.debug("Response Message : " + responseObj.get("res_msg"));
						serviceResponse = responseObj.get("res_msg") != null ? responseObj.get("res_msg").toString() : "Response Not Available..";
						payloadObj = (BasicDBList) responseObj.get("payload");
						for(Object obj : payloadObj) {
							BasicDBObject respObj = (BasicDBObject)obj;
							// For a valid master, each detail updates the rows in its own id list.
							// The status filter on PROCESSED means a row already failed by its BTS
							// entry is not reset by its site entry, or the other way round.
							if (respObj.get("isValid") != null && respObj.getBoolean("isValid")) {
								detailsList = (BasicDBList) respObj.get("details");
								for(Object detailsObj : detailsList) {
									idNameDtsObj = (BasicDBObject)detailsObj;
									boolean btsType = respObj.getString("type").equals("bts");
									// ids come from the service response, keep only digits and separators
									if(btsType) {
										// The type field picks whether the remote id and type land
										// in the snoc_bts or the snoc_site columns.
										statement3 = connection.prepareStatement(("UPDATE interface.lacci_data SET status = ?,"
												+ " error_code = ?, error_message = ?,"
												+ " snoc_bts_id = ?, snoc_bts_type = ?"
												+ " WHERE lacci_data_id in (lacciDataId) and"
												+ " file_id = ? and status = ?").replace("lacciDataId", idNameDtsObj.getString("lacciDataIds").replaceAll("[^0-9,]", "")));
									} else {
										statement3 = connection.prepareStatement(("UPDATE interface.lacci_data SET status = ?,"
												+ " error_code = ?, error_message = ?,"
												+ " snoc_site_id = ?,snoc_site_type = ?"
												+ " WHERE lacci_data_id in (lacciDataId) and"
												+ " file_id = ? and status = ?").replace("lacciDataId", idNameDtsObj.getString("lacciDataIds").replaceAll("[^0-9,]", "")));
									}
									// A valid detail keeps its rows PROCESSED and stores the
									// remote ref_id and the master's type_id, plus the reply's
									// code and message.
									if (idNameDtsObj.get("isValid") != null && idNameDtsObj.getBoolean("isValid")) {
										statement3.setString(1, IntegrationConstants.PROCESSED_STATUS.toString());
										statement3.setString(2, responseObj.get("res_code") != null ? responseObj.get("res_code").toString() : "212");
										statement3.setString(3, responseObj.get("res_msg") != null ? Utility.getMessage(responseObj.get("res_msg").toString()) : "Internal Server Error...");
										statement3.setString(4, idNameDtsObj.getString("ref_id"));
										statement3.setString(5, respObj.getString("type_id"));
										statement3.setString(6, String.valueOf(fileId));
										statement3.setString(7, String.valueOf(IntegrationConstants.PROCESSED_STATUS));
										int rowsUpdated =  statement3.executeUpdate();
										TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
										statement3.close();
									} else {
										// An invalid detail fails its rows with SERVICE_ERR_CODE
										// and the detail's error text, and blanks the remote id
										// and type.
										statement3.setString(1, IntegrationConstants.ERROR_STATUS.toString());
										statement3.setString(2, IntegrationConstants.SERVICE_ERR_CODE.toString());
										statement3.setString(3, idNameDtsObj.get("error_msg") != null ?
												Utility.getMessage(IntegrationConstants.SERVICE_ERR_MSG + idNameDtsObj.get("error_msg").toString()) : "Internal Server Error...");
										statement3.setString(4, "");
										statement3.setString(5, "");
										statement3.setString(6, String.valueOf(fileId));
										statement3.setString(7, String.valueOf(IntegrationConstants.PROCESSED_STATUS));
										int rowsUpdated =  statement3.executeUpdate();
										TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
										statement3.close();
									}
								}
							} else {
								// An invalid master fails all rows in its lacciDataIds and blanks
								// all four remote columns.
								statement3 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?, error_code = ?, error_message = ?,"
										+ "snoc_bts_id = ?,snoc_bts_type = ?,snoc_site_id = ?,snoc_site_type = ?"
										+ " WHERE lacci_data_id in (lacciDataId) and file_id = ? and status = ?".replace("lacciDataId", respObj.getString("lacciDataIds").replaceAll("[^0-9,]", "")));
								statement3.setString(1, IntegrationConstants.ERROR_STATUS.toString());
								statement3.setString(2, IntegrationConstants.SERVICE_ERR_CODE.toString());
								statement3.setString(3, respObj.get("error_msg") != null ? 
										Utility.getMessage(IntegrationConstants.SERVICE_ERR_MSG + respObj.get("error_msg").toString()) : "Internal Server Error...");
								statement3.setString(4, "");
								statement3.setString(5, "");
								statement3.setString(6, "");
								statement3.setString(7, "");
								statement3.setString(8, String.valueOf(fileId));
								statement3.setString(9, String.valueOf(IntegrationConstants.PROCESSED_STATUS));
								int rowsUpdated =  statement3.executeUpdate();
								TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
								statement3.close();
							}
						}
					}
				}
				// Cleared so the cell round below starts without the master request.
				convertedRequestData = null;
			}
			idList = new ArrayList<Long>();
			// Cell details go to the REMOTE_WS_URL_ATTR URL of the same publisher interface.
			remoteWsUrl = integrationManagement
					.getInterfaceAttributeValue(
							publisherInterfaces.getInterfaceId(),
							IntegrationConstants.REMOTE_WS_URL_ATTR);
			lacciDataList = new ArrayList<BasicDBObject>();
			idList = new ArrayList<Long>();
			// counter counts rows in the current batch, while lacciDataList and idList hold that
			// batch's cell objects and row ids in matching order.
			counter = 0L;
			// Used only to fill a blank date_active or updated_date with the current time in this
			// pattern.
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Only rows still PROCESSED after the master round are sent, so rows failed by
			// validation, duplication, lookup or master creation are left out.
			statement = connection.prepareStatement("SELECT *  FROM "
					+ "interface.lacci_data WHERE file_id = ? and "
					+ "status = ?");
			statement.setString(1, fileId.toString());
			statement.setString(2, IntegrationConstants.PROCESSED_STATUS.toString());
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Each cell object maps row columns to the remote field names, taking BTS and site
				// ids from the snoc columns filled by the master reply.
				BasicDBObject lacciObj = new BasicDBObject();
				lacciObj.put("cell_crtd_dt", resultSet.getString("date_active") != null && 
						!resultSet.getString("date_active").trim().isEmpty() ? resultSet.getString("date_active") : format.format(new Date()));
				lacciObj.put("lac_id", resultSet.getString("lac_id"));
				lacciObj.put("cell_id", resultSet.getString("cell_id"));
				lacciObj.put("lacci_desc", resultSet.getString("description"));
				lacciObj.put("bts_id", resultSet.getString("snoc_bts_id"));
				lacciObj.put("bts_type_id", resultSet.getString("snoc_bts_type"));
				lacciObj.put("site_id", resultSet.getString("snoc_site_id"));
				lacciObj.put("site_type_id", resultSet.getString("snoc_site_type"));
				// The territory code comes from the cache built while inserting, so a territory
				// whose lookup found nothing yields null here.
				lacciObj.put("territory_ref_code", microClusterMap.get(resultSet.getString("territory_id").trim()));
				lacciObj.put("cell_updtd_dt", resultSet.getString("updated_date") != null && 
						!resultSet.getString("updated_date").trim().isEmpty() ?  resultSet.getString("updated_date") : format.format(new Date()));
				lacciObj.put("latitude", resultSet.getString("latitude"));
				lacciObj.put("longitude", resultSet.getString("longitude"));
				// Row ids are kept so a failed batch can be marked by id with an IN list.
				idList.add(resultSet.getLong("lacci_data_id"));
				lacciDataList.add(lacciObj);
				counter ++;
				//take records based on the batch size
				if (counter % batchSize == 0) {
					try {
						requestObject = new BasicDBObject("cell_dtls", lacciDataList);
						convertedRequestData = prepareRequest(requestObject);
					} catch(Exception exception) {
						isException = true;
						if (exception.getMessage() != null && exception.getMessage().contains(",")) {
							errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
							exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
						} else {
							exceptionMessage = exception.getMessage();
						}
					}
					TLogger.debug("isException : " + isException);
					if (isException) {
						TLogger.debug("Exception occured..");
						statement2 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?, error_code = ?, error_message = ?"
								+ " WHERE lacci_data_id in (lacciDataId)".replace("lacciDataId", idList.toString().replace("[", "").replace("]", "").replace(" ", "")));
						statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
						statement2.setString(2, errorCode != null ? errorCode : "212");

						statement2.setString(3, exceptionMessage != null ? Utility.getMessage(exceptionMessage) : "Internal Server Error...");
						int rowsUpdated = statement2.executeUpdate();
						TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
						statement2.close();
						isException = false;
					}
					if (convertedRequestData != null) {
						//operate request
						interfaceSummary = new InterfaceSummary();
						// Each batch gets its own InterfaceSummary, created IN_QUEUE with retry
						// count 0 and the file id as reference data 3. It is then read back by
						// transaction id so later updates work on the stored record.
						interfaceSummary.setInterfaces(publisherInterfaces);
						interfaceSummary.setOriginalRequestData(convertedRequestData.toString().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						interfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						interfaceSummary.setRequestTime(new Date());
						interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
						interfaceSummary.setRetryCount(0L);
						interfaceSummary.setReferenceData3(fileId);
						summary = integrationManagement.createInterfaceSummary(interfaceSummary);
						summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());
						TLogger.debug("Invoking webservice..");
						dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
						// An Error reply fails the batch's rows by id and records the failure on
						// the batch's transaction through integrationUtilManagementLocal, using
						// code 212 when none is returned.
						responseBean = dataPublisher.processRequest(interfaceId, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());
						if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
							TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
							TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
							serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
							serviceResponse = responseBean.getErrorMessage();
							statement1 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?, error_code = ?, error_message = ?"
									+ " WHERE lacci_data_id in (lacciDataId)".replace("lacciDataId", idList.toString().replace("[", "").replace("]", "").replace(" ", "")));
							statement1.setString(1, IntegrationConstants.ERROR_STATUS.toString());
							statement1.setString(2, responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212");
							statement1.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error...");
							int rowsUpdated =  statement1.executeUpdate();
							TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
							statement1.close();
							//mark the transaction as failed
							ResponseBean failureBean = new ResponseBean();
							failureBean.setTransactionId(summary.getTransactionId());
							failureBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode().longValue() : 212L);
							failureBean.setErrorMessage(responseBean.getErrorMessage() != null ? responseBean.getErrorMessage() : "Internal Server Error..");
							failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
							integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);	
						} else {
							// The success reply is parsed as JSON; its res_code and res_msg go
							// onto every completed row, and its payload lists cell groups.
							responseObj = (BasicDBObject) com.mongodb.util.JSON.parse(responseBean.getResponseData());
							TLogger.debug("Response Code : " + responseObj.get("res_code"));
							TLogger.debug("Response Message : " + responseObj.get("res_msg"));
							serviceResponse = responseObj.get("res_msg") != null ? responseObj.get("res_msg").toString() : "Response Not Available..";
							payloadObj = (BasicDBList) responseObj.get("payload");
							
							// Rows are matched by file, PROCESSED status, cell id and lac id
							// rather than by row id, and all updates for the reply run as one JDBC
							// batch.
							List<String> lacciIdCellIdDtlsList = new ArrayList<String>();
							statement3 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?,"
									+ " error_code = ?, error_message = ?"
									+ " WHERE file_id = ? AND status = ? AND"
									+ " cell_id = ? AND lac_id = ?");
							for(Object obj : payloadObj) {
								BasicDBObject respObj = (BasicDBObject)obj;
								if (respObj.get("isValid") != null && respObj.getBoolean("isValid")) {
									
									// Each cell_ids entry is 'lac~cell', so index 1 binds cell_id
									// and index 0 binds lac_id; for example, '1021~3345' updates
									// the row with lac 1021 and cell 3345. Valid items set
									// COMPLETED.
									lacciIdCellIdDtlsList = (List<String>) respObj.get("cell_ids");
									for(String lacciCellIds : lacciIdCellIdDtlsList) {
										statement3.setString(1, IntegrationConstants.COMPLETED_STATUS.toString());
										statement3.setString(2, responseObj.get("res_code") != null ? responseObj.get("res_code").toString() : "212");
										statement3.setString(3, responseObj.get("res_msg") != null ? Utility.getMessage(responseObj.get("res_msg").toString()) : "Internal Server Error...");
										statement3.setString(4, String.valueOf(fileId));
										statement3.setString(5, String.valueOf(IntegrationConstants.PROCESSED_STATUS));
										statement3.setString(6, lacciCellIds.split("~")[1]);
										statement3.setString(7, lacciCellIds.split("~")[0]);
										statement3.addBatch();
									}
								} else {
									// Invalid items set ERROR with SERVICE_ERR_CODE and the item's
									// error text.
									lacciIdCellIdDtlsList = (List<String>) respObj.get("cell_ids");
									for(String lacciCellIds : lacciIdCellIdDtlsList) {
										statement3.setString(1, IntegrationConstants.ERROR_STATUS.toString());
										statement3.setString(2, IntegrationConstants.SERVICE_ERR_CODE.toString());
										statement3.setString(3, respObj.get("error_msg") != null ? 
												Utility.getMessage(IntegrationConstants.SERVICE_ERR_MSG + respObj.get("error_msg").toString()) : "Internal Server Error...");
										statement3.setString(4, String.valueOf(fileId));
										statement3.setString(5, String.valueOf(IntegrationConstants.PROCESSED_STATUS));
										statement3.setString(6, lacciCellIds.split("~")[1]);
										statement3.setString(7, lacciCellIds.split("~")[0]);
										statement3.addBatch();
									}
								}
							}
							statement3.executeBatch();
							statement3.close();
						}
						// Any response text marks the summary COMPLETED with the raw reply, or
						// with the text itself when no raw reply exists. A non-null error code
						// then overrides the status to ERROR, so an Error reply with no message
						// stores only the ERROR status.
						if (serviceResponse != null) {
							if (responseBean.getResponseData() != null) {
								summary.setOriginalResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							} else {
								summary.setOriginalResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							}
							summary.setResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							summary.setResponseTime(new Date());
							summary.setStatus(entityManager.find(Status.class, IntegrationConstants.COMPLETED_STATUS));
						}
						if (serviceErrCode != null) {
							summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
						}
						// The summary is saved on both reply paths.
						integrationManagement.updateInterfaceSummary(summary);
						// Both are cleared so the next batch's summary is not marked from this
						// one.
						serviceResponse = null;
						serviceErrCode = null;
					}
					// Batch state is reset whether or not the send happened, so a batch that
					// failed to build is not resent.
					convertedRequestData = null;
					counter = 0L;
					lacciDataList = new ArrayList<BasicDBObject>();
					idList = new ArrayList<Long>();
				}
			}
			resultSet.close();
			// Sends the rows left over when the total is not a multiple of batchSize, with the
			// same steps as an in-loop batch, including its own InterfaceSummary.
			if (!lacciDataList.isEmpty()) {
				try {
					requestObject = new BasicDBObject("cell_dtls", lacciDataList);
					convertedRequestData = prepareRequest(requestObject);
				} catch(Exception exception) {
					isException = true;
					if (exception.getMessage() != null && exception.getMessage().contains(",")) {
						errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
						exceptionMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
					} else {
						exceptionMessage = exception.getMessage();
					}
				}
				TLogger.debug("isException : " + isException);
				if (isException) {
					TLogger.debug("Exception occured..");
					statement2 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?, error_code = ?, error_message = ?"
							+ " WHERE lacci_data_id in (lacciDataId)".replace("lacciDataId", idList.toString().replace("[", "").replace("]", "").replace(" ", "")));
					statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
					statement2.setString(2, errorCode != null ? errorCode : "212");

					statement2.setString(3, exceptionMessage != null ? Utility.getMessage(exceptionMessage) : "Internal Server Error...");
					int rowsUpdated = statement2.executeUpdate();
					TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
					statement2.close();
					isException = false;
				}
				if (convertedRequestData != null) {
					//operate request
					interfaceSummary = new InterfaceSummary();
					interfaceSummary.setInterfaces(publisherInterfaces);
					interfaceSummary.setOriginalRequestData(convertedRequestData.toString().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
					interfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
					interfaceSummary.setRequestTime(new Date());
					interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
					interfaceSummary.setRetryCount(0L);
					interfaceSummary.setReferenceData3(fileId);
					summary = integrationManagement.createInterfaceSummary(interfaceSummary);
					summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());
					TLogger.debug("Invoking webservice..");
					dataPublisher = (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
					responseBean = dataPublisher.processRequest(interfaceId, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());
					// As in the loop, an Error reply fails the leftover rows by id and the
					// transaction through integrationUtilManagementLocal.
					if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
						TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
						TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
						serviceErrCode = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
						serviceResponse = responseBean.getErrorMessage();
						statement1 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?, error_code = ?, error_message = ?"
								+ " WHERE lacci_data_id in (lacciDataId)".replace("lacciDataId", idList.toString().replace("[", "").replace("]", "").replace(" ", "")));
						statement1.setString(1, IntegrationConstants.ERROR_STATUS.toString());
						statement1.setString(2, responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212");
						statement1.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error...");
						int rowsUpdated =  statement1.executeUpdate();
						TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
						statement1.close();
						//mark the transaction as failed
						ResponseBean failureBean = new ResponseBean();
						failureBean.setTransactionId(summary.getTransactionId());
						failureBean.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode().longValue() : 212L);
						failureBean.setErrorMessage(responseBean.getErrorMessage() != null ? responseBean.getErrorMessage() : "Internal Server Error..");
						failureBean.setStatusId(IntegrationConstants.ERROR_STATUS);
						integrationUtilManagementLocal.updateInterfaceFailerStatus(failureBean);	
					} else {
						responseObj = (BasicDBObject) com.mongodb.util.JSON.parse(responseBean.getResponseData());
						TLogger.debug("Response Code : " + responseObj.get("res_code"));
						TLogger.debug("Response Message : " + responseObj.get("res_msg"));
						serviceResponse = responseObj.get("res_msg") != null ? responseObj.get("res_msg").toString() : "Response Not Available..";
						payloadObj = (BasicDBList) responseObj.get("payload");
						
						List<String> lacciIdCellIdDtlsList = new ArrayList<String>();
						statement3 = connection.prepareStatement("UPDATE interface.lacci_data SET status = ?,"
								+ " error_code = ?, error_message = ?"
								+ " WHERE file_id = ? AND status = ? AND"
								+ " cell_id = ? AND lac_id = ?");
						for(Object obj : payloadObj) {
							BasicDBObject respObj = (BasicDBObject)obj;
							if (respObj.get("isValid") != null && respObj.getBoolean("isValid")) {
								
								lacciIdCellIdDtlsList = (List<String>) respObj.get("cell_ids");
								for(String lacciCellIds : lacciIdCellIdDtlsList) {
									statement3.setString(1, IntegrationConstants.COMPLETED_STATUS.toString());
									statement3.setString(2, responseObj.get("res_code") != null ? responseObj.get("res_code").toString() : "212");
									statement3.setString(3, responseObj.get("res_msg") != null ? Utility.getMessage(responseObj.get("res_msg").toString()) : "Internal Server Error...");
									statement3.setString(4, String.valueOf(fileId));
									statement3.setString(5, String.valueOf(IntegrationConstants.PROCESSED_STATUS));
									statement3.setString(6, lacciCellIds.split("~")[1]);
									statement3.setString(7, lacciCellIds.split("~")[0]);
									statement3.addBatch();
								}
							} else {
								lacciIdCellIdDtlsList = (List<String>) respObj.get("cell_ids");
								for(String lacciCellIds : lacciIdCellIdDtlsList) {
									statement3.setString(1, IntegrationConstants.ERROR_STATUS.toString());
									statement3.setString(2, IntegrationConstants.SERVICE_ERR_CODE.toString());
									statement3.setString(3, respObj.get("error_msg") != null ? 
											Utility.getMessage(IntegrationConstants.SERVICE_ERR_MSG + respObj.get("error_msg").toString()) : "Internal Server Error...");
									statement3.setString(4, String.valueOf(fileId));
									statement3.setString(5, String.valueOf(IntegrationConstants.PROCESSED_STATUS));
									statement3.setString(6, lacciCellIds.split("~")[1]);
									statement3.setString(7, lacciCellIds.split("~")[0]);
									statement3.addBatch();
								}
							}
						}
						// All cell updates from this reply are applied in one executeBatch.
						statement3.executeBatch();
						statement3.close();
					}
					if (serviceResponse != null) {
						if (responseBean.getResponseData() != null) {
							summary.setOriginalResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						} else {
							summary.setOriginalResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						}
						summary.setResponseData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
						summary.setResponseTime(new Date());
						summary.setStatus(entityManager.find(Status.class, IntegrationConstants.COMPLETED_STATUS));
					}
					if (serviceErrCode != null) {
						summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
					}
					integrationManagement.updateInterfaceSummary(summary);
					serviceResponse = null;
					serviceErrCode = null;
				}
				convertedRequestData = null;
			}
			//Updating file summary
			statement = connection.prepareStatement("SELECT status, count(*) FROM interface.lacci_data"
					+ " where file_id = ? group by status union select 'total', count(*)"
					+ " from interface.lacci_data where file_id = ?");
			// The query returns one count per status plus a 'total' row from the union. For
			// example, 7 COMPLETED, 2 ERROR and 1 PROCESSED give success 7, error 2 and total 10,
			// with the PROCESSED row counted only in the total.
			statement.setString(1, fileId.toString());
			statement.setString(2, fileId.toString());
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				TLogger.debug(resultSet.getString(1) + " : " + resultSet.getLong(2));
				if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString()))
						interfaceFileSummary.setSuccessCount(resultSet.getLong(2));
				if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString()))
						interfaceFileSummary.setErrorCount(resultSet.getLong(2));
				if (resultSet.getString(1).equalsIgnoreCase("total")) interfaceFileSummary.setTotalCount(resultSet.getLong(2));
			}
			// The file summary is marked FILE_PROCESSED with the FILES_CONVERTED message whatever
			// the counts, once execution reaches this point.
			interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
			interfaceFileSummary.setProcessedOn(new Date());
			interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
			integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
			resultSet.close();
			statement.close();
			connection.close();
			// The sorted copy is removed only on this success path; the finally block does not
			// delete it.
			if (fileCopy.exists()) fileCopy.delete();
			TLogger.debug("Exit LacciDataMerger :: InterfaceId : " + interfaceId + " :: File ID : " + fileId + " :: Time Taken : " +
					(System.currentTimeMillis() - startTime));
		} catch (NullPointerException nullPointerException) {
			// Every NullPointerException, wherever it arises in the try block, is reported with
			// this entity manager message.
			TLogger.error("Error in initialising entity manager", nullPointerException);
			throw new IntegrationManagement.UserSyncMergerException("Error in initialising entity manager", nullPointerException);
		} catch (PersistenceException persistenceException) {
			TLogger.error("Persistence Exception " + persistenceException.getMessage(), persistenceException);
			throw new IntegrationManagement.UserSyncMergerException("Persistence Exception " + persistenceException.getMessage(), persistenceException);
		} catch (ApplicationException applicationException) {
			// Application exceptions pass through unchanged; other failures are wrapped in
			// UserSyncMergerException with the cause attached.
			TLogger.error(applicationException.getMessage(), applicationException);
			throw applicationException;
		} catch (Exception exception) {
			TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
			throw new IntegrationManagement.UserSyncMergerException("Unhandled Exception :: " + exception.getMessage(), exception);
		} finally {
			// Closes whatever is still open. A failure while closing is logged and not rethrown,
			// so it does not replace the exception already in flight.
			try {
				if (reader != null) reader.close();
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
				if (statement2 != null) statement2.close();
				if (statement3 != null) statement3.close();
				if (connection != null) connection.close();
			} catch(Exception exception) {
				TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			}
			interfaces = null;
			publisherInterfaces = null;
			interfaceFileSummary = null;
			dataPublisher = null;
			responseBean = null;
			interfaceSummary = null;
			interfaceFileSummaryDetails = null;
			localServerJsonObject = null;
			jsonParser = null;
			fileName = null;
			publisherInterface = null;
			csvDelimiter = null;
			fieldValidationConf = null;
			validationConfDelimiter = null;
			context = null;
			connection = null;
			statement = null;
			fileCopy = null;
			process = null;
			remoteWsUrl = null;
			resultSet = null;
			changeFlag = null;
			convertedRequestData = null;
			exceptionMessage = null;
			errorCode = null;
			isException = false;
			responseMap = null;
			statement2 = null;
			idList = null;
			payLoadMap = null;
			srcFile = null;
			destFile = null;
			reader = null;
			line = null;
			dataList = null;
			validatedJsonObject = null;
			validationConfList = null;
			key = null;
			validateKey = null;
			batchSize = null;
			counter = null;
			summary = null;
			serviceResponse = null;
			serviceErrCode = null;
			format = null;
			microClusterMap = null;
			queryObject = null;
			masterList = null;
			masterObj = null;
			detailsList = null;
			idNameDtsObj = null;
			btsTypeMap = null;
			siteTypeMap = null;
			idNameDtls = null;
			lacciIds = null;
			requestObject = null;
			lacciDataList = null;
			responseObj = null;
			payloadObj = null;
			basicDBObject = null;
			headers = null;
		}
	}
	/**
	 * Wraps the request object as "custom" into an envelope object
	 * @param requestObj
	 * @return the envelope as string
	 */
	private String prepareRequest(BasicDBObject requestObj) throws Exception{
		// Nests requestObj under 'custom' and passes it to createEnvelopObject with NDB_USER_ID
		// and NDB_SYSTEM. Failures are rethrown as a plain Exception carrying the same message,
		// which callers split at the first comma into code and text.
		try {
			requestObj = mongoUtil.createEnvelopObject(new BasicDBObject().
					append("custom", requestObj), IntegrationConstants.NDB_USER_ID,
					IntegrationConstants.NDB_SYSTEM);
		} catch (Exception exception) {
			TLogger.error(exception.getMessage(),exception);
			throw new Exception(exception.getMessage(), exception);
		}
		// toString on the envelope gives the JSON text that the publisher sends.
		return requestObj.toString();
	}
}
