/*
 * Loads one uploaded stock-entry file into the interface.stock_entry_upload table and sends each
 * bill in it to a remote web service as an order. processRequest moves the data and control files
 * to their backup folders and sorts a copy of the data file with an external script. It then hands
 * the copy to insertFileDataToDB to load the rows, and marks rows as errors through several
 * checks: node pairs, node and product data held in MongoDB, and duplicate bills. Each bill still
 * valid is then published, and its rows and transaction record are updated from the reply. Last,
 * it counts rows by status into the file summary. Table rows move between status values, and each
 * later query reads only rows still in the processed status.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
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
import com.evvatia.integration.services.interfaces.util.InterfaceDatabaseManager;
import com.evvatia.integration.services.util.FossUtility;
import com.evvatia.integration.services.util.MongoUtil;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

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
import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless local bean registered as a CSVMerger. Each call runs in a container-managed
 * transaction, and the data work itself is done through a separate JDBC connection.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class StockEntryUploadMerger implements CSVMerger {
	/**
	 * Used only to load Module and Status entities by primary key.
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
	 * Handles one file of one interface. The order of steps matters: file moves, sort, insert,
	 * bill-level node check, node relationship check, master-data check, per-bill publishing, then
	 * counting. Each step reads only rows left in processed status by the steps before it. An
	 * exception in any step outside the per-bill loop is logged and rethrown, and the file summary
	 * is then left without counts.
	 */
	public void processRequest(Long interfaceId, Long fileId) throws Exception {

		TLogger.debug("StockEntryUploadMerger initiated at " + new Date() + ", InterfaceId : " + interfaceId + " File Id : " + fileId);
		Long startTime = System.currentTimeMillis();
		InterfaceSummary interfaceSummary = null;
		InterfaceSummary summary = null;
		String fileValidationConf = null;
		String validationConfDelimiter = null;
		String uploadFile = null;
		String uploadCtlFile = null;
		File fileCopy = null;
		File srcFile = null;
		File destFile = null;
		JSONParser jsonParser = null;
		JSONObject localServerjsonObject = null;
		List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsSet = null;
		InterfaceFileSummary interfaceFileSummary = null;
		DataPublisher dataPublisher = null;
		ResponseBean responseBean = null;
		MongoUtil mongoUtil = null;
		Connection connection = null;
		Context context = null;
		Process process = null;
		Map<String, BasicDBObject> nodeIdMap = null;
		Set<Long> nodeIdSet = null;
		Set<Long> prdIdSet = null;
		Map<String, BasicDBObject> prdIdMap = null;
		PreparedStatement queryStatement = null;
		PreparedStatement statement = null;
		PreparedStatement statement1 = null;
		PreparedStatement statement2 = null;
		PreparedStatement updateStatement = null;
		Module module = null;
		Interfaces interfaces = null;
		ResultSet rs = null;
		ResultSet resultSet = null;
		ResultSet resultSet1 = null;
		ResultSet resultSet2 = null;
		String convertedRequestData = null;
		ObjectMapper objectMapper = null;
		List<Long> transactionIdList = null;
		Map<String, Object> responseMap = null;
		Map<String, Object> payLoadMap = null;
		Map<String, Set<String>> billNoPrdIdMap = null;
		Set<String> prdIdMapSet = null;
		String remoteWsUrl = null;
		String serviceResponse = null;
		String serviceErrCode = null;
		String orderMasterId = null;
		Boolean duplicateTransactionFlag = null;
		Set<String> rejectedBillNoSet = null;
		List<DBObject> serialInfoList = null;
		// Counters start at zero because the status-count loop at the end adds to them.
		Long successCount = 0l;
		Long errorCount = 0l;
		String headers = null;
		String billNo = null;
		
		try {
			mongoUtil = new MongoUtil();
			rejectedBillNoSet = new HashSet<String>();
			// Plain JDBC connection, separate from the entity manager, that carries all
			// stock_entry_upload reads and writes. The finally block closes it.
			connection = InterfaceDatabaseManager.getConnection();
			interfaceFileSummary = integrationManagement.getInterfaceFileSummary(fileId);
			interfaceFileSummaryDetailsSet = integrationManagement.getInterfaceFileSummaryDetails(fileId);
			fileValidationConf = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
			validationConfDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
			headers=integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FILE_HEADER_ATTR);
			context = new InitialContext();
			module = entityManager.find(Module.class, interfaceFileSummary.getInterfaces().getModule().getModuleId());

			// Picks the module's interface whose transaction type is SEND_TRANS_TYPE. If several
			// match, the last one in iteration order wins. Its id, publisher name and remote URL
			// are used when publishing and in the duplicate check.
			for (Interfaces interfacesSet : module.getInterfaces()) {
				if (IntegrationConstants.SEND_TRANS_TYPE.equals(interfacesSet.getTransactionType())) {
					interfaces=interfacesSet;
				}
			}
			remoteWsUrl = integrationManagement.getInterfaceAttributeValue(interfaces.getInterfaceId(),
					IntegrationConstants.REMOTE_WS_URL_ATTR);
			jsonParser = new JSONParser();
			// Server details are stored as JSON; the keys read here are Dir, BkpDir, CtlDir and
			// CtlBkpDir. Only the first file details entry is used for the data and control file
			// names.
			localServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
			uploadFile = localServerjsonObject.get("Dir")
					+ interfaceFileSummaryDetailsSet.get(0).getFileName();

			// Back Up File Directory
			TLogger.debug("Moving Actual File to Backup Directory...");
			// The source is deleted only when Utility.backupFile reports success, so a failed
			// backup leaves the original in place.
			if (localServerjsonObject.get("BkpDir") != null) {
				srcFile = new File(uploadFile);
				destFile = new File((String) localServerjsonObject.get("BkpDir") + File.separator
						+ srcFile.getName());
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}

			// Control File Directory
			TLogger.debug("Moving Ctl File to Backup Directory...");
			if (localServerjsonObject.get("CtlBkpDir") != null) {
				uploadCtlFile = localServerjsonObject.get("CtlDir")
						+ interfaceFileSummaryDetailsSet.get(0).getControlFileName();
				srcFile = new File(uploadCtlFile);
				destFile = new File((String) localServerjsonObject.get("CtlBkpDir")
						+ File.separator + srcFile.getName());
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}

			// From here on the data is read from the backup folder, since the original was moved
			// there above.
			uploadFile = localServerjsonObject.get("BkpDir")
					+ interfaceFileSummaryDetailsSet.get(0).getFileName();

			// Works on a ".cp" copy so the sort script never changes the backed-up file. The copy
			// is deleted near the end of the try block, so it stays on disk when a run fails.
			fileCopy = new File(uploadFile+".cp");
			FileUtils.copyFile(new File(uploadFile), fileCopy);

			TLogger.debug("Sort file script is initiated for file :: " + fileCopy.getPath());

			List<String> sortCommand = new ArrayList<String>();
			// The script constant is split on whitespace into program and arguments. The copy's
			// path is then added twice as the last two arguments. exec takes the array directly,
			// so no shell parses it.
			StringTokenizer scriptTokenizer = new StringTokenizer(String.valueOf(IntegrationConstants.SORT_STOCK_ENTRY_UPLOAD_SCRIPT));
			while (scriptTokenizer.hasMoreTokens()) {
				sortCommand.add(scriptTokenizer.nextToken());
			}
			sortCommand.add(fileCopy.getPath());
			sortCommand.add(fileCopy.getPath());
			process = Runtime.getRuntime().exec(sortCommand.toArray(new String[sortCommand.size()]));

			// waitFor blocks until the script exits, so the insert reads the sorted file. Its exit
			// value is only written to the log.
			TLogger.debug("Process : waitFor() :: " + process.waitFor());

			//Insert the file data
			TLogger.debug("StockEntryUpload file insertion started...");
			
			Long fileInsertStartTime = System.currentTimeMillis();
			
			insertFileDataToDB(connection, fileCopy, fileValidationConf, validationConfDelimiter, String.valueOf(fileId),headers);
			
			TLogger.debug("StockEntryUpload file insertion completed in :: "+ (System.currentTimeMillis() - fileInsertStartTime)+" milliseconds");

			//Updates the Quantites which are having different FROM_NODE & TO_NODE combination
			updateStatement = connection.prepareStatement(
					"update interface.stock_entry_upload set status_n = ?, error_code_v = ?, error_message_v = ? where bill_no in (select bill_no from interface.stock_entry_upload where file_id_n = ?  and status_n = ? group by bill_no having count(distinct (from_node,to_node)) > 1 ) and file_id_n = ? and status_n = ?");
			updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
			updateStatement.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
			updateStatement.setString(3, "Multiple FROM_NODE and TO_NODE combination is not allowed for a single BILL_NO");
			updateStatement.setLong(4, fileId);
			updateStatement.setLong(5, IntegrationConstants.PROCESSED_STATUS);
			updateStatement.setLong(6, fileId);
			updateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
			updateStatement.execute();

			queryStatement = connection.prepareStatement("select distinct from_node, to_node from interface.stock_entry_upload where file_id_n = ? and status_n = ?");
			queryStatement.setLong(1, fileId);
			queryStatement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			rs = queryStatement.executeQuery();

			//Update the error messages
			while (rs.next()) {

				// A blank from_node is checked as DEFAULT_PRIMARY_NODE_ID, while to_node must
				// parse as a long. A value that does not parse throws NumberFormatException, and
				// the outer catch ends the whole run.
				if (!mongoUtil.verifyNodeRelationship(rs.getString("from_node").trim().isEmpty() ? IntegrationConstants.DEFAULT_PRIMARY_NODE_ID : Long.parseLong(rs.getString("from_node")), Long.parseLong(rs.getString("to_node")))) {

					TLogger.debug("Invalid Node Relationship :: " + rs.getString("from_node") + "~" + rs.getString("to_node"));

					// The update matches on the raw from_node and to_node strings read from the
					// result set, so it hits exactly the rows of that pair.
					updateStatement = connection.prepareStatement(
							"update interface.stock_entry_upload set status_n = ?, error_code_v = ?, error_message_v = ? where from_node = ? and to_node = ?  and file_id_n = ? and status_n = ?");
					updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
					updateStatement.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
					updateStatement.setString(3, "FROM_NODE and TO_NODE relationship does not exist or invalid");
					updateStatement.setString(4, rs.getString("from_node"));
					updateStatement.setString(5, rs.getString("to_node"));
					updateStatement.setLong(6, fileId);
					updateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
					updateStatement.execute();
				}

			}
			rs.close();
			queryStatement.close();

			//Validate Data with Nodes & Products
			rejectedBillNoSet = new HashSet<String>();
			nodeIdSet = new HashSet<Long>();
			nodeIdSet.add(IntegrationConstants.DEFAULT_PRIMARY_NODE_ID);
			prdIdSet = new HashSet<Long>();
			queryStatement = connection.prepareStatement("select distinct from_node, to_node, product_id from interface.stock_entry_upload where file_id_n = ? and status_n = ?");
			queryStatement.setLong(1, fileId);
			queryStatement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			rs = queryStatement.executeQuery();
			while (rs.next()) {
				if (!rs.getString("from_node").trim().isEmpty()) {
					nodeIdSet.add(Long.parseLong(rs.getString("from_node")));
				}
				nodeIdSet.add(Long.parseLong(rs.getString("to_node")));
				prdIdSet.add(Long.parseLong(rs.getString("product_id")));
			}
			rs.close();
			queryStatement.close();
			// Node and product details are fetched from MongoDB in one call per set. The resulting
			// maps are passed both to the validation and, later, to request building.
			nodeIdMap = mongoUtil.getOrgNodeAccDetailsByNodeId(nodeIdSet);
			prdIdMap = mongoUtil.getProductAddnlSlsDeatils(prdIdSet);

			TLogger.debug("Product Map :: " + prdIdMap);
			// The validation adds failing bills to rejectedBillNoSet, and
			// updateStockEntryUploadStatus then marks their rows.
			fossUtility.validateOrgNodeProductDataForStockEntryUpload(connection, fileId, nodeIdMap, prdIdMap, rejectedBillNoSet);
			fossUtility.updateStockEntryUploadStatus(rejectedBillNoSet, fileId, connection);

			// A fresh set collects the bills rejected during publishing; they are flagged in one
			// go after the loop.
			rejectedBillNoSet = new HashSet<String>();
			//need to identifying each bill_no with product
			objectMapper = new ObjectMapper();
			prdIdMapSet = new HashSet<String>();
			billNoPrdIdMap = new HashMap<String, Set<String>>();
			// Builds bill_no to a set of product_ids from the rows still valid. For example, rows
			// (B1,P1), (B1,P2), (B2,P1) give B1 to {P1,P2} and B2 to {P1}. Because the values are
			// sets, a repeated product never appears twice.
			statement = connection.prepareStatement("select distinct bill_no, product_id from interface.stock_entry_upload where file_id_n = ? and status_n = ?");
			statement.setLong(1, fileId);
			statement.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				if (billNoPrdIdMap.containsKey(resultSet.getString("bill_no"))) {
					if (!billNoPrdIdMap.get(resultSet.getString("bill_no")).contains(resultSet.getString("product_id"))) {
						billNoPrdIdMap.get(resultSet.getString("bill_no")).add(resultSet.getString("product_id"));;
					}
				} else {
					prdIdMapSet = new HashSet<String>();
					prdIdMapSet.add(resultSet.getString("product_id"));
					billNoPrdIdMap.put(resultSet.getString("bill_no"), prdIdMapSet);
				}
			}
			resultSet.close();
			statement.close();
			prdIdMapSet = new HashSet<String>();
			// bill_no -> set of product_id
			for (Map.Entry<String, Set<String>> entry : billNoPrdIdMap.entrySet()) {
				try {
					//reset initial values					
					billNo = entry.getKey();
					duplicateTransactionFlag = Boolean.valueOf(false);
					//Check if the Bill_no already inserted in tr_interface_summary with same interface Id, If present then update error messages to all corresponding Bill_Nos
					statement = connection.prepareStatement(
							"select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)"
									.replace("statusIds", IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS +","+IntegrationConstants.INTERMEDIATE_STATUS+","+IntegrationConstants.COMPLETED_STATUS));
					statement.setLong(1, interfaces.getInterfaceId());
					statement.setString(2, billNo);
					resultSet2 = statement.executeQuery();

					if (resultSet2.next()) {
						duplicateTransactionFlag = Boolean.valueOf(true);
					}
					resultSet2.close();
					statement.close();
					//Duplicate Transaction
					if (!duplicateTransactionFlag) {
						transactionIdList = new ArrayList<Long>();
						prdIdMapSet = entry.getValue();
						serialInfoList = new ArrayList<DBObject>();
						 responseBean = fossUtility.prepareOrderRequestForStockEntryUpload(
								billNo, fileId, interfaceId, connection, prdIdMapSet, prdIdMap, nodeIdMap, serialInfoList, transactionIdList, interfaces);
						// A non-null error code rejects the bill. convertedRequestData then stays
						// null because it is reset after every bill, so no transaction record is
						// created.
						if (responseBean.getErrorCode() != null) {
							if("Error".equalsIgnoreCase(responseBean.getErrorMessage())) {
								TLogger.debug("Validate Serial Failed..");
							}
							TLogger.debug("Error message :: " + responseBean.getErrorMessage());
							TLogger.debug("Rejected BillNo :: " + entry.getKey());
							rejectedBillNoSet.add(entry.getKey());
						} else {
							convertedRequestData = responseBean.getResponseData();
						}
						if (convertedRequestData != null) {
							//Push to Transaction Table
							interfaceSummary = new InterfaceSummary();
							interfaceSummary.setInterfaces(interfaces);
							// The transaction ids are stored as a comma-separated list. For
							// example, [5, 7] becomes "5, 7" once the brackets are stripped.
							interfaceSummary.setOriginalRequestData(transactionIdList.toString().replace("[", "").replace("]", "").getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							interfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
							interfaceSummary.setRequestTime(new Date());
							interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
							interfaceSummary.setRetryCount(0L);
							interfaceSummary.setReferenceData1(billNo);
							interfaceSummary.setReferenceData3(fileId);
							interfaceSummary.setReferenceData5(IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.toString());
							// The record is reloaded by its generated transaction id, and that
							// reloaded instance is updated with the acknowledgement below.
							summary = integrationManagement.createInterfaceSummary(interfaceSummary);
							summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());
							// The publisher bean is found in JNDI under the name stored on the
							// interface.
							dataPublisher = (DataPublisher) context.lookup(interfaces.getPublisher());
							TLogger.debug("Inserting into interface_prd_sl data..");
							// Serial numbers are written to MongoDB before the web service call,
							// so they are stored even when the call fails.
							mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, billNo);
							TLogger.debug("Invoking webservice..");
							responseBean = dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, interfaces.getInterfaceId());
							// A publisher status of "Error" sets all processed rows of the bill to
							// error. The message is run through Utility.getMessage, with a fixed
							// text when no message is present.
							if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
								TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
								TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
								serviceErrCode = responseBean.getErrorCode() != null
										? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
								serviceResponse = responseBean.getErrorMessage();
								statement2 = connection.prepareStatement(
										"update interface.stock_entry_upload set status_n = ?, error_code_v = ?, error_message_v = ? where bill_no = ? and file_id_n = ? and status_n = ?");
								statement2.setLong(1, IntegrationConstants.ERROR_STATUS);
								statement2.setString(2, (responseBean.getErrorCode() != null
										? responseBean.getErrorCode().toString() : null));
								statement2.setString(3, (responseBean.getErrorMessage() != null
										? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error..."));
								statement2.setString(4, billNo);
								statement2.setLong(5, fileId);
								statement2.setLong(6, IntegrationConstants.PROCESSED_STATUS);
								int rowsUpdated = statement2.executeUpdate();
								TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
								statement2.close();
							} else {
								// The reply is parsed as JSON. A res_code of "100" with an
								// ord_master_id in the payload completes the rows; anything else
								// marks them as errors. For example,
								// {"res_code":"100","payload":{"ord_master_id":55}} sets completed
								// status, and 55 is later stored as reference data 4.
								responseMap = objectMapper.readValue(responseBean.getResponseData(), Map.class);
								
								TLogger.debug("Response Code : " + responseMap.get("res_code"));
								TLogger.debug("Response Message : " + responseMap.get("res_msg"));
								payLoadMap = (Map) responseMap.get("payload");
								serviceResponse = responseMap.get("res_msg").toString();
								statement2 = connection.prepareStatement(
										"update interface.stock_entry_upload set status_n = ?, error_code_v = ?, error_message_v = ? where bill_no = ? and file_id_n = ? and status_n = ?");
								// Parameter 1, the new status, is set further down once the
								// outcome is known. All six parameters are set before
								// executeUpdate.
								statement2.setString(2, (responseMap.get("res_code").toString() != null
										? responseMap.get("res_code").toString() : "212"));
								statement2.setString(3, (responseMap.get("res_msg").toString() != null
										? Utility.getMessage(responseMap.get("res_msg").toString())
										: "Internal Server Error..."));
								statement2.setString(4, billNo);
								statement2.setLong(5, fileId);
								statement2.setLong(6, IntegrationConstants.PROCESSED_STATUS);
								if (responseMap.get("res_code").toString().equals("100") && payLoadMap.get("ord_master_id")!=null) {
									statement2.setLong(1, IntegrationConstants.COMPLETED_STATUS);
									orderMasterId = payLoadMap.get("ord_master_id").toString();
								} else {
									statement2.setLong(1, IntegrationConstants.ERROR_STATUS);
									serviceErrCode = (responseMap.get("res_code").toString() != null
										? responseMap.get("res_code").toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString());
								}															
								int rowsUpdated = statement2.executeUpdate();
								TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
								statement2.close();
							}

							// The order matters here. Any recorded response first marks the
							// transaction completed, then a set serviceErrCode overrides that to
							// error.
							if (serviceResponse != null) {
								if (responseBean.getResponseData() != null) {
									summary.setAckData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
								} else {
									summary.setAckData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
								}

								summary.setAckTime(new Date());
								summary.setReferenceData4(orderMasterId != null ? Long.parseLong(orderMasterId) : null);
								summary.setStatus(entityManager.find(Status.class, IntegrationConstants.COMPLETED_STATUS));
							}
							if (serviceErrCode != null) {
								summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
							}
							integrationManagement.updateInterfaceSummary(summary);							
							// These are declared outside the loop, so they must be cleared here or
							// the next bill would inherit this bill's outcome.
							serviceResponse=null;
							serviceErrCode=null;
							orderMasterId=null;
						}
					} else {
						// For a duplicate bill, all its processed rows are set to error with the
						// duplicate code, and the message names the bill.
						statement = connection.prepareStatement(
								"update interface.stock_entry_upload set status_n = ?, error_code_v = ?, error_message_v = ? where bill_no = ? and file_id_n = ? and status_n = ?");
						statement.setLong(1, IntegrationConstants.ERROR_STATUS);
						statement.setString(2, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE.toString());
						statement.setString(3, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_MSG+" BILL_NO = "+billNo);
						statement.setString(4, billNo);
						statement.setLong(5, fileId);
						statement.setLong(6, IntegrationConstants.PROCESSED_STATUS);
						statement.executeUpdate();
						if (statement != null) {
							statement.close();
						}
					}
					if (resultSet2 != null) {
						resultSet2.close();
					}
				} catch (Exception e) {
					TLogger.error("Error message :: " + e.getMessage(), e);
					TLogger.debug("Rejected BILL_NO :: " + entry.getKey());
					rejectedBillNoSet.add(entry.getKey());
					if (summary != null && summary.getTransactionId() != null) {
						TLogger.debug("Failed Trans ID :: " + summary.getTransactionId());
						summary = integrationManagement.getInterfaceSummary(summary.getTransactionId());
						if (summary.getStatus().getStatusId().equals(IntegrationConstants.IN_QUEUE_STATUS)) {
							summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
							integrationManagement.updateInterfaceSummary(summary);
						}
					}
					serviceResponse=null;
					serviceErrCode=null;
					orderMasterId=null;
				}
				// Cleared for every bill, including failed and duplicate ones, so the next bill
				// never publishes a stale request.
				convertedRequestData = null;
			}
			fossUtility.updateStockEntryUploadStatus(rejectedBillNoSet, fileId, connection);
			// Counts rows of this file per status, as text, plus a 'total' row from the union. For
			// example, groups of completed 8 and error 2 give success 8, error 2 and total 10.
			// Pending-for-response and completed rows both count as success.
			statement = connection.prepareStatement(
					"select status_n::character varying, count(*) from interface.stock_entry_upload where file_id_n = ? group by status_n union select 'total', count(*) from interface.stock_entry_upload where file_id_n = ?");
			statement.setLong(1, fileId);
			statement.setLong(2, fileId);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				TLogger.debug(resultSet.getString(1) + " : " + resultSet.getLong(2));
				if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString()) || resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString())) {
					successCount = successCount + resultSet.getLong(2);
				}
				if (resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString())) {
					errorCount = errorCount + resultSet.getLong(2);
				}
				if (resultSet.getString(1).equalsIgnoreCase("total")) {
					interfaceFileSummary.setTotalCount(resultSet.getLong(2));
				}
			}
			resultSet.close();
			statement.close();
			interfaceFileSummary.setSuccessCount(successCount);
			interfaceFileSummary.setErrorCount(errorCount);
			interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
			interfaceFileSummary.setProcessedOn(new Date());
			interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
			integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
			if (fileCopy.exists())
				fileCopy.delete();
		} catch (Exception e) {
			// The exception is logged and rethrown, so the caller sees the failure and the
			// container's rollback rules apply.
			TLogger.error("Unhandled Exception --> ", e);
			throw e;
		} finally {
			// Runs on success and failure alike. It closes the connection and any statements and
			// result sets still referenced, then clears the locals.
			if (connection != null) {
				connection.close();
			}
			interfaceSummary = null;
			summary = null;
			fileValidationConf = null;
			validationConfDelimiter = null;
			uploadFile = null;
			uploadCtlFile = null;
			fileCopy = null;
			srcFile = null;
			destFile = null;
			jsonParser = null;
			localServerjsonObject = null;
			interfaceFileSummaryDetailsSet = null;
			interfaceFileSummary = null;
			dataPublisher = null;
			responseBean = null;
			mongoUtil = null;
			context = null;
			process = null;
			prdIdSet = null;
			prdIdMap = null;
			if (queryStatement != null) {
				queryStatement = null;
			}
			if (statement != null) {
				statement.close();
			}
			if (statement1 != null) {
				statement1.close();
			}
			if (statement2 != null) {
				statement2 = null;
			}
			if (updateStatement != null) {
				updateStatement.close();
			}
			module = null;
			interfaces = null;
			if (rs != null) {
				rs.close();
			}

			if (resultSet != null) {
				resultSet.close();
			}

			if (resultSet1 != null) {
				resultSet1.close();
			}
			convertedRequestData = null;
			objectMapper = null;
			transactionIdList = null;
			responseMap = null;
			payLoadMap = null;
			remoteWsUrl = null;
			billNoPrdIdMap = null;
			prdIdMapSet = null;
			serviceResponse = null;
			serviceErrCode = null;
			rejectedBillNoSet = null;
			serialInfoList = null;
			successCount = null;
			errorCount = null;
			headers=null;
			TLogger.debug("StockEntryUpload completed at " + new Date() + ", InterfaceId : " + interfaceId + " File Id : " + fileId 
					+ " and took "+ (System.currentTimeMillis() - startTime) + " milli seconds");
		}
	}

	/**
	 * Streams the sorted copy line by line into stock_entry_upload in JDBC batches. Blank lines
	 * and the header line are skipped. Each other line is checked by Utility.basicValidation: a
	 * passing line is stored with status 1301 and no error, and a failing line with status 1302
	 * plus the validation's error code and message. Any exception is logged and rethrown after the
	 * reader and statement are closed.
	 */
	public void insertFileDataToDB(Connection connection, File fileCopy, String fileValidationConf, String validationConfDelimiter, String fileId, String headers) throws Exception{
		BufferedReader bufferedReader = null;
		PreparedStatement preparedStatement = null;
		String line = null;
		JSONObject validationJson = null;
		List<String> record = null;
		// String.split treats the delimiter as a regular expression, so special characters in the
		// configured delimiter must be escaped in the configuration.
		List<String> confList = Arrays.asList(fileValidationConf.split(validationConfDelimiter));
		try {
			int batch = 1000;
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileCopy.getPath()))));
			preparedStatement = connection.prepareStatement("INSERT INTO interface.stock_entry_upload(from_node, to_node, bill_no, bill_date, product_id, quantity, start_serial, end_serial, expiry_date, iccid_adnl_sn_1, msisdn_adnl_sn_2, imsi_adnl_sn_3, adnl_sn_4, file_id_n, status_n, error_code_v, error_message_v) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			int count = 0;

			while ((line = bufferedReader.readLine()) != null) {
				// The header is matched case-insensitively after trimming both sides, so it is
				// skipped wherever it lands after sorting.
				if (!line.trim().isEmpty() && !line.trim().equalsIgnoreCase(headers.trim())) {
					// String.split drops trailing empty strings. Adding a space keeps the last
					// empty field, so "A|B|" gives three fields rather than two.
					if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) {
						line = line + " ";
					}
					record = Arrays.asList(line.split("\\|"));
					validationJson = Utility.basicValidation(confList, record, line);

					if (((String) validationJson.get("STATUS")).equalsIgnoreCase("SUCCESS")) {

						preparedStatement.setString(1, record.get(0));
						preparedStatement.setString(2, record.get(1));
						preparedStatement.setString(3, record.get(2));
						preparedStatement.setString(4, record.get(3));
						preparedStatement.setString(5, record.get(4));
						preparedStatement.setString(6, record.get(5));
						preparedStatement.setString(7, record.get(6));
						preparedStatement.setString(8, record.get(7));
						preparedStatement.setString(9, record.get(8));
						preparedStatement.setString(10, record.get(9));
						preparedStatement.setString(11, record.get(10));
						preparedStatement.setString(12, record.get(11));
						preparedStatement.setString(13, record.get(12));
						// fileId is parsed as an int before being widened to long, so an id beyond
						// the int range throws NumberFormatException.
						preparedStatement.setLong(14, Integer.valueOf(fileId));
						preparedStatement.setLong(15, Integer.valueOf("1301"));
						// Type code 0 is java.sql.Types.NULL; error columns stay empty for rows
						// that pass validation.
						preparedStatement.setNull(16, 0);
						preparedStatement.setNull(17, 0);
					} else {
						// A failing line may have fewer than thirteen fields, so missing columns
						// are stored as empty strings instead of throwing an index error.
						int size = record.size();
						preparedStatement.setString(1, size > 0 ? record.get(0) : "");
						preparedStatement.setString(2, size > 1 ? record.get(1) : "");
						preparedStatement.setString(3, size > 2 ? record.get(2) : "");
						preparedStatement.setString(4, size > 3 ? record.get(3) : "");
						preparedStatement.setString(5, size > 4 ? record.get(4) : "");
						preparedStatement.setString(6, size > 5 ? record.get(5) : "");
						preparedStatement.setString(7, size > 6 ? record.get(6) : "");
						preparedStatement.setString(8, size > 7 ? record.get(7) : "");
						preparedStatement.setString(9, size > 8 ? record.get(8) : "");
						preparedStatement.setString(10, size > 9 ? record.get(9) : "");
						preparedStatement.setString(11, size > 10 ? record.get(10) : "");
						preparedStatement.setString(12, size > 11 ? record.get(11) : "");
						preparedStatement.setString(13, size > 12 ? record.get(12) : "");
						preparedStatement.setLong(14, Integer.valueOf(fileId));
						preparedStatement.setLong(15, Integer.valueOf("1302"));
						preparedStatement.setString(16, validationJson.get("errorCode").toString());
						preparedStatement.setString(17, validationJson.get("errorMessage").toString());
					}

					count++;
					preparedStatement.addBatch();
					// Sends every 1000 rows and resets the counter. With 2500 rows, batches go at
					// rows 1000 and 2000, and the final 500 are sent after the loop.
					if (count % batch == 0) {
						preparedStatement.executeBatch();
						preparedStatement.clearBatch();
						count = 0;
					}
				}
			}

			if (count > 0) {
				preparedStatement.executeBatch();
			}
		} catch (SQLException sqlException) {
			// Logs the driver's chained exception, which often holds the real cause of a failed
			// batch, and then rethrows the original.
			TLogger.error("Sql Error Occured in StockEntryUpload File Insertion :: ", sqlException.getNextException());
			sqlException.printStackTrace();
			throw sqlException;
		} catch (Exception exception) {
			TLogger.error("Error Occured in StockEntryUpload File Insertion :: ", exception);
			exception.printStackTrace();
			throw exception;
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
	}

	/**
	 * A plain instance created with each bean instance, not injected. It validates, updates
	 * rejected bills and builds order requests on the connection passed to it.
	 */
	private FossUtility fossUtility = new FossUtility();
}
