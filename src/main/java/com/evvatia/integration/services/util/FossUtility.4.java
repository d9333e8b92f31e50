package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

	// DATA OBJECTS AND VARIABLES
	private MongoUtil mongoUtil = new MongoUtil();

	public ResponseBean prepareOrderItemRequestForSpAllocDump(String requestString, Long orderType, BasicDBObject sourceOrg, BasicDBObject sourceNode, BasicDBObject sourceAcc, BasicDBObject destOrg, BasicDBObject destNode, BasicDBObject destAcc, Interfaces publisherInterfaces, Connection connection, String fileId, Long interfaceId, String soId, Set<String> failedSoIdSet, Set<String> failedAllocIdSet, String allocId, String transactionDate) throws Exception {
		BasicDBList orderItemsList = null;										// List of Order Items
		BasicDBList prodSerList = null;											// List of Product Serials
		BasicDBList additionalSerialList = null;								// List of Additional serials for Serialized Product
		BasicDBList batchDtlsList = null;										// List of Batch Details
		List<BasicDBList> splittedSerialList = null;								// Splitted List of Product Serials
		BasicDBList prodSlnoTempList = null;									// Product Serial Temp List
		BasicDBObject orderItemObj = null;										// Order item JSON Object
		BasicDBObject prodSerialObj = null;										// Product Serial JSON Object
		BasicDBObject addnlSlnoObj = null;										// Additional Serial JSON Object
		BasicDBObject prdObjTopLevel = null;									// Top level Product JSON Object
		BasicDBObject prdObj = null;											// Product JSON Object
		BasicDBObject prdCtgyObj = null;										// Product Category JSON Object
		BasicDBObject batchDtlsObj = null;										// Batch Details JSON Object
		SimpleDateFormat sdf = null;											// SIMPLE DATE FORMAT
		SimpleDateFormat sdf1_1 = null;											// SIMPLE DATE FORMAT
		SimpleDateFormat sdf1_2 = null;											// SIMPLE DATE FORMAT
		String[] prodAndQtyArr = null;											// Product ANd Quantity Array (Tokenizing String: XYZ~2200011;2200012)
		String[] prodSerialListArr = null;										// Product Serial List Array (Tokenizing String: 2200011;2200012)
		String[] prodSerialArr = null;											// Product Serial Array (ICCID, MSISDN, IMSI, expiry date)
		Map<String, BasicDBObject> validationResponseMap = null;				// Response Map From Validation Service
		PreparedStatement stmt = null;											// Prepared Statement
		int cnt = 0;															// Count
		boolean isValid = true;													// Is Valid
		BasicDBList prdSerList = null;											// Product Serial List
		BasicDBList validPrdSerList = null;										// Valid Product Serial List
		BasicDBList prdTaxDtlsList = null;										// Product Tax Details List
		BasicDBObject prdTaxDtlsObj = null;										// Product Tax Details Obj		
		Date currentDate = new Date();											// Current Date
		ResponseBean respBean = null;											// Response Bean
		try {
			respBean = new ResponseBean();
			sdf = new SimpleDateFormat("yyyyMMdd");
			sdf1_1 = new SimpleDateFormat("dd-MMM-yyyy");
			sdf1_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			
			// Generate Order Items (Product And Serial Wise)
			orderItemsList = new BasicDBList();
			for(String prodAndSerialList : requestString.split(IntegrationConstants.CSV_SPLITTER_2)) {
				prdTaxDtlsList = new BasicDBList();
				prdTaxDtlsObj = new BasicDBObject();
				
				// Tokenizing String: XYZ~2200011;2200012
				prodAndQtyArr = prodAndSerialList.split(IntegrationConstants.CSV_SPLITTER_3);
				
				// Fetch Product Information from MongoDB based on Skucode
				respBean = mongoUtil.getProduct(prodAndQtyArr[0]);
				if(respBean.getErrorCode() != null)
					return respBean;
				prdObjTopLevel = respBean.getDataObject();
				prdObj = (BasicDBObject) prdObjTopLevel.get("product");
				prdCtgyObj = (BasicDBObject) prdObjTopLevel.get("category");
				
				// If Product Category is not Starter Pack
				if(prdCtgyObj.getLong("_id") != IntegrationConstants.STARTER_PACK_CATEGORY_ID) {
					respBean.setErrorCode(IntegrationConstants.INVALID_PRD_CAT_ERR_CODE);
					respBean.setErrorMessage(IntegrationConstants.INVALID_PRD_CAT_ERR_MSG);
					return respBean;
				}
				
				orderItemObj = new BasicDBObject();
				
				orderItemObj.append("prd_gr_total", 0); 
				orderItemObj.append("fm_acc_id", sourceAcc.get("_id")); 
				orderItemObj.append("fm_org_id", sourceOrg.get("org_id")); 
				orderItemObj.append("prd_id", prdObj.get("prd_id")); 
				orderItemObj.append("prd_mrp_prc", prdObj.getLong("prd_prc_allc") / 100.0);  
				
				// Default Tax Details (VAT NIL)
				prdTaxDtlsObj.put("desc", "NIL");
				prdTaxDtlsObj.put("value", Long.valueOf(0L));
				prdTaxDtlsObj.put("type" , "VAT");
				prdTaxDtlsObj.put("tax_id", "VAT_NIL");
				prdTaxDtlsObj.put("policy", 104);
				prdTaxDtlsList.add(prdTaxDtlsObj); 
				orderItemObj.append("prd_tax_dtls", prdTaxDtlsList); 
				
				orderItemObj.append("prd_sale_prc", 0); 
				orderItemObj.append("supplr_ac_no", sourceAcc.get("_id")); 
				orderItemObj.append("manage_inventory", true); 
				orderItemObj.append("prd_ctgr_nm", prdCtgyObj.get("description")); 
				orderItemObj.append("prd_discount_v", 0); 
				orderItemObj.append("isBundle", prdObj.get("isBundle")); 
				orderItemObj.append("isChildProduct", false); 
				orderItemObj.append("prd_nm", prdObj.get("description")); 
				orderItemObj.append("prd_total", 0); 
				orderItemObj.append("uom", prdObj.get("uom")); 
				orderItemObj.append("to_acc_id", destAcc.get("_id")); 
				orderItemObj.append("to_org_id", destOrg.get("org_id")); 
				orderItemObj.append("prd_serial_type", prdObj.get("prd_sl_type")); 
				orderItemObj.append("prd_tax_v", 0); 
				orderItemObj.append("prd_ctgr", prdObj.get("prd_ctgr")); 
				orderItemObj.append("serial_length", prdObj.get("serial_length")); 
				orderItemObj.append("to_node", destNode.get("node_id")); 
				orderItemObj.append("prd_prc_asgd", prdObj.getLong("prd_prc_asgd") / 100.0);
				orderItemObj.append("prd_sl", prdObj.get("prd_sl"));
				orderItemObj.append("prd_cost_prc", 0); 
				orderItemObj.append("prd_actual_prc_asgd", prdObj.getLong("prd_prc_asgd") / 100.0); 
				orderItemObj.append("skuCode", prodAndQtyArr[0]); 
				orderItemObj.append("prd_global", prdObj.get("prd_global")); 
				orderItemObj.append("addnl_serial_count", 2); 
				orderItemObj.append("fm_node", sourceNode.get("node_id")); 
				orderItemObj.append("apply_tax", 0); 
				
				// Prepare Batch Details
				batchDtlsList = new BasicDBList();
				batchDtlsObj = new BasicDBObject();
				batchDtlsObj.append("lead_no", 0);
				batchDtlsObj.append("storage_location", "");
				batchDtlsObj.append("prd_id", prdObj.get("prd_id"));
				batchDtlsObj.append("ac_no", sourceAcc.get("_id"));
				batchDtlsObj.append("supplr_ac_no", sourceAcc.get("_id"));
				batchDtlsObj.append("prd_sl", prdObj.get("prd_sl"));
				batchDtlsObj.append("batch", destOrg.get("org_id").toString());
				batchDtlsObj.append("exp_date", "31-Dec-2099");
				
				// Tokenizing String: 2200011;2200012
				prodSerialListArr = prodAndQtyArr[1].split(IntegrationConstants.CSV_SPLITTER_5);
				
				orderItemObj.append("prd_qty", prodSerialListArr.length); 				// Put Count for Serialized Product
				batchDtlsObj.append("qty", prodSerialListArr.length);				// Put Count for Serialized Product
				prodSerList = new BasicDBList();
				cnt = 0;
				prodSlnoTempList = new BasicDBList();
				splittedSerialList = new ArrayList<>();
				for(String prodSlNo : prodSerialListArr) {
					// Tokenizing String: ICCID, MSISDN, IMSI, expiry date
					prodSerialArr = prodSlNo.split(IntegrationConstants.FIELD_SPLIT_DELIMITER);
					
					prodSerialObj = new BasicDBObject();
					
					// Additional Serial Numbers
					additionalSerialList = new BasicDBList();
					addnlSlnoObj = new BasicDBObject();
					addnlSlnoObj.append("id", IntegrationConstants.ICCID_ID);
					addnlSlnoObj.append("desc", "ICCID");
					addnlSlnoObj.append("serial_no", prodSerialArr[0]);
					additionalSerialList.add(addnlSlnoObj);
					addnlSlnoObj = new BasicDBObject();
					addnlSlnoObj.append("id", IntegrationConstants.MSISDN_ID);
					addnlSlnoObj.append("desc", "MSISDN");
					addnlSlnoObj.append("serial_no", prodSerialArr[1]);
					additionalSerialList.add(addnlSlnoObj);
					addnlSlnoObj = new BasicDBObject();
					addnlSlnoObj.append("id", IntegrationConstants.IMSI_ID);
					addnlSlnoObj.append("desc", "IMSI");
					addnlSlnoObj.append("serial_no", prodSerialArr[2]);
					additionalSerialList.add(addnlSlnoObj);
					prodSerialObj.append("addnl_serials", additionalSerialList);
					
					if(prdObj.getLong("prd_sl_type") == IntegrationConstants.CHAR_PRD_SL_TYPE) {
						prodSerialObj.append("serial_no", prodSerialArr[0]);
						prodSerialObj.append("prd_slno", prodSerialArr[0]);
					} else {
						prodSerialObj.append("start", prodSerialArr[0]);
						prodSerialObj.append("end", prodSerialArr[0]);
					}
					
					prodSerialObj.append("prd_sl_type", prdObj.get("prd_sl_type"));
					prodSerialObj.append("prd_id", prdObj.get("prd_id"));
					prodSerialObj.append("sl_exp_date", sdf1_1.format(sdf.parse(prodSerialArr[3])));	// Day-Month-Yr
					prodSerialObj.append("sl_exp_dt_no", Long.parseLong(prodSerialArr[3]));	// Yr-Month-Day
					prodSerialObj.append("crtd_dttm", sdf1_2.format(currentDate));	// ISO-8601 style timestamp
					
					prodSerList.add(prodSerialObj);
					prodSlnoTempList.add(prodSerialObj);
					
					cnt++;
					
					if(cnt % IntegrationConstants.MAX_COUNT_FOR_SERIAL_VALIDATATION == 0) { 
						splittedSerialList.add(prodSlnoTempList);
						
						prodSlnoTempList = new BasicDBList(); 
					}
				}
				
				if(prodSlnoTempList != null && !prodSlnoTempList.isEmpty())
					splittedSerialList.add(prodSlnoTempList);
				batchDtlsObj.append("prd_slnos", prodSerList);
				
				cnt = 0;
				validPrdSerList = new BasicDBList();
				stmt =  connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_id = ? and program_code = ? and file_id = ? and status = ? and iccid = ?");
				
				// VALIDATE PRODUCT SERIAL INFORMATION CHUNK BY CHUNK
				for(BasicDBList listSpPrdSerSplit : splittedSerialList) {
					// PREPARE PRODUCT OBJ WITH SPLITTED LIST
					batchDtlsObj.append("qty", listSpPrdSerSplit.size());
					batchDtlsObj.append("prd_slnos", listSpPrdSerSplit);
					batchDtlsList = new BasicDBList();
					batchDtlsList.add(batchDtlsObj);
					
					prdSerList = (BasicDBList) batchDtlsObj.get("prd_slnos");
					
					// Validate input product serials
					respBean = mongoUtil.validateSerialNumbers(batchDtlsList, publisherInterfaces, interfaceId, soId+"~"+allocId , transactionDate);
					if(respBean.getErrorCode() != null) {
						return respBean;
					}
					
					validationResponseMap = respBean.getBaiscDBMap();
					for (Map.Entry<String, BasicDBObject> prdSerValidationObjEntry : validationResponseMap.entrySet()) {
						// CHECK IF A PARTICULAR PRODUCT SERIAL IS VALID OR NOT
						for(Object spIndvPrdSerObj : prdSerList) {
							BasicDBObject indvPrdSerObj = (BasicDBObject) spIndvPrdSerObj;
							if(prdSerValidationObjEntry.getKey().equalsIgnoreCase(indvPrdSerObj.getString("start"))) {
								BasicDBObject prdSerValidationObj = prdSerValidationObjEntry.getValue();
								isValid = prdSerValidationObj.getBoolean("isValid");
								// IF VALID, ADD IN SUCCESSFUL LIST
								if(isValid) {
									validPrdSerList.add(indvPrdSerObj);
								}
								// ELSE ADD IN ERROR LIST
								else {	
									cnt++;
									stmt.setString(1,IntegrationConstants.ERROR_STATUS.toString());
									stmt.setString(2,IntegrationConstants.SERVICE_ERR_CODE.toString());
									stmt.setString(3,IntegrationConstants.SERVICE_ERR_MSG + prdSerValidationObj.getString("err_msg"));
									stmt.setString(4, soId);
									stmt.setString(5, allocId);
									stmt.setString(6, prodAndQtyArr[0]);
									stmt.setString(7, fileId.toString());
									stmt.setString(8, IntegrationConstants.PROCESSED_STATUS.toString());
									stmt.setString(9, prdSerValidationObjEntry.getKey());
									stmt.addBatch();
									if((cnt % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL) == 0) 
										stmt.executeBatch();

									// ADD SO ID and ALLOC ID IN REJECTED SET LIST
									failedSoIdSet.add(soId);
									failedAllocIdSet.add(allocId);
								}
							}
						}
					}
					
				}
				// FLUSH REMAINING REJECTED SERIAL UPDATES
				if((cnt % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL) > 0) { 
					stmt.executeBatch();
				}
				if(stmt != null) {
					stmt.close();
				}
				// UPDATE PRD ORDER ITEM SERIAL LENGTH AND PRODUCT QUANTITY SERIALS
				if(!validPrdSerList.isEmpty()) {
					orderItemObj.append("prd_qty", validPrdSerList.size()); 				// Put Count for Serialized Product
					batchDtlsObj.append("qty", validPrdSerList.size());				// Put Count for Serialized Product
					batchDtlsObj.append("prd_slnos", validPrdSerList);

					batchDtlsList = new BasicDBList();
					batchDtlsList.add(batchDtlsObj);
					
					orderItemObj.append("batch_dtls", batchDtlsList);
					
					// Finally Append the Order Item
					orderItemsList.add(orderItemObj);
				}
			}
			
			
			respBean.setDataList(orderItemsList);
			return respBean;
		} catch(Exception e) {
			TLogger.error("Exception in prepareOrderItemRequestForSpAllocDump :: " + e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
		} finally {
			validationResponseMap = null; splittedSerialList = null;
			orderItemsList = null; prodSerList = null; additionalSerialList = null; batchDtlsList = null;
			orderItemObj = null; prodSerialObj = null; addnlSlnoObj = null; prdObjTopLevel = null;
			prdObj = null; batchDtlsObj = null; prodAndQtyArr = null; prodSerialListArr = null;
			prodSerialArr = null; stmt = null; prodSlnoTempList = null; validPrdSerList = null;
			sdf1_2 = null; currentDate = null; respBean = null;
		}
	}
	
	/**
	 * METHOD: getIdSet<br>
	 * DESCRIPTION: This method returns Set of ids from the input map<br>
	 * 
	 * @param map
	 * @param key  
	 * @return Set<Long>
	 * 
	 */
	public Set<Long> getIdSet(Map<String, BasicDBObject> map, String key) {
		BasicDBObject obj = null;
		Set<Long> idSet = new HashSet<>();
		for (Map.Entry<String, BasicDBObject> entry : map.entrySet()) {
			obj = new BasicDBObject();
			obj = entry.getValue();
			idSet.add(obj.getLong(key));
		}
		return idSet;
	}
	
	/**
	 * METHOD: getNodeIdSet<br>
	 * DESCRIPTION: This method returns Set of node ids from the input node map<br>
	 *
	 * @param nodeMap
	 * @return Set<Long>
	 * 
	 */
	public Set<Long> getNodeIdSet(Map<Long, BasicDBObject> nodeMap) {
		BasicDBObject obj = null;
		Set<Long> nodeIdSet = new HashSet<>();
		for (Map.Entry<Long, BasicDBObject> entry : nodeMap.entrySet()) {
			obj = new BasicDBObject();
			obj = entry.getValue();
			nodeIdSet.add(obj.getLong("node_id"));
		}
		return nodeIdSet;
	}
	
	/** 
	 * METHOD: updateStockDump <br>
	 * DESCRIPTION: This method updates status of rejected SoIds in Stock Dump<br>
	 *
	 * @param rejectedSoIdSet
	 * @param fileId
	 * @param connection
	 */
	public void updateStockDump(Set<String> rejectedSoIdSet, Long fileId, Connection connection) {
		PreparedStatement stmt = null;
		try {
			if(!rejectedSoIdSet.isEmpty()) {
				stmt =  connection.prepareStatement("update interface.stock_dump_voucher set status = ? where so_id in (soIdset) and file_id_n = ?".replace("soIdset", String.join(",", Collections.nCopies(rejectedSoIdSet.size(), "?"))));
				int index = 1;
				stmt.setLong(index++,  IntegrationConstants.ERROR_STATUS);
				for (String rejectedSoId : rejectedSoIdSet) {
					stmt.setString(index++, rejectedSoId);
				}
				stmt.setLong(index,  fileId);
				int rows = stmt.executeUpdate();
				TLogger.debug("Rows Updated - Rejected SoId :: " + rows);
			}				
		} catch(Exception e) {
			TLogger.debug("Exception occured while updating status in Voucher Stock Dump with Rejected SoIds");
			TLogger.debug("SQL Query :: " + stmt);
			e.printStackTrace();
		} finally {
			stmt = null;
		}
	}
	
	/** 
	 * METHOD: updateAllocDump <br>
	 * DESCRIPTION: This method updates status of rejected <SoId, AllocId> in Alloc Dump<br>
	 *
	 * @param rejectedSoIdAllocIdSet
	 * @param fileId
	 * @param connection
	 */
	public void updateAllocDump(Set<String> rejectedSoIdAllocIdSet, Long fileId, Connection connection) {
		PreparedStatement stmt = null;
		Set<String> rejectedSoIdSet = null;
		Set<String> rejectedAllocIdSet = null;
		String tempSoIdSet = null;
		String tempAllocIdSet = null;
		try {
			rejectedSoIdSet = new HashSet<>();
			rejectedAllocIdSet = new HashSet<>();
			for (String str : rejectedSoIdAllocIdSet) {
				rejectedSoIdSet.add(str.split("~")[0]);
				rejectedAllocIdSet.add(str.split("~")[1]);
			}
			if(!rejectedSoIdSet.isEmpty() && !rejectedAllocIdSet.isEmpty()) {
				tempSoIdSet = String.join(",", Collections.nCopies(rejectedSoIdSet.size(), "?"));
				tempAllocIdSet = String.join(",", Collections.nCopies(rejectedAllocIdSet.size(), "?"));
				stmt =  connection.prepareStatement("update interface.alloc_dump_voucher set status = ? where so_id in (soIdset) and alloc_no in (allocIdSet) and file_id_n = ?".replace("soIdset", tempSoIdSet).replace("allocIdSet", tempAllocIdSet));
				int index = 1;
				stmt.setLong(index++, IntegrationConstants.ERROR_STATUS);
				for (String rejectedSoId : rejectedSoIdSet) {
					stmt.setString(index++, rejectedSoId);
				}
				for (String rejectedAllocId : rejectedAllocIdSet) {
					stmt.setString(index++, rejectedAllocId);
				}
				stmt.setLong(index,  fileId);
				int rows = stmt.executeUpdate();
				TLogger.debug("Rows Updated - Rejected SoId~AllocId:: " + rows);
			}				
		} catch(Exception e) {
			TLogger.debug("Exception occured while updating status in Voucher Alloc Dump with Rejected SoId~AllocId");
			TLogger.debug("SQL Query :: " + stmt);
			e.printStackTrace();
		} finally {
			stmt = null; rejectedSoIdSet = null; rejectedAllocIdSet = null;
			tempSoIdSet = null; tempAllocIdSet = null;
		}
	}
	
	/** 
	 * METHOD: updateStockEntryUploadStatus <br>
	 * DESCRIPTION: This method updates status of Purchase Bill No in Stock Entry Upload<br>
	 *
	 * @param rejectedBillNoSet
	 * @param fileId
	 * @param connection
	 */
	public void updateStockEntryUploadStatus(Set<String> rejectedBillNoSet, Long fileId, Connection connection) {
		PreparedStatement stmt = null;
		String tempBillNoSet = null;
		try {
			if(!rejectedBillNoSet.isEmpty()) {
				tempBillNoSet = String.join(",", Collections.nCopies(rejectedBillNoSet.size(), "?"));
				stmt =  connection.prepareStatement("update interface.stock_entry_upload set status_n = ? where bill_no in (billNoSet) and file_id_n = ?".replace("billNoSet", tempBillNoSet));
				int index = 1;
				stmt.setLong(index++, IntegrationConstants.ERROR_STATUS);
				for (String rejectedBillNo : rejectedBillNoSet) {
					stmt.setString(index++, rejectedBillNo);
				}
				stmt.setLong(index, fileId);
				int rows = stmt.executeUpdate();
				TLogger.debug("Rows Updated - Rejected BILL_NO :: " + rows);
			}
		} catch(Exception e) {
			TLogger.debug("Exception occured while updating status in Voucher Alloc Dump with Rejected SoId~AllocId");
			TLogger.debug("SQL Query :: " + stmt);
			e.printStackTrace();
		} finally {
			stmt = null;
			tempBillNoSet = null;
		}
	}
}
