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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

	private MongoUtil mongoUtil = new MongoUtil();
	private static final Long ACTIVE_STATUS = 174L;

	public ResponseBean prepareOrderItemRequestForSpStockDump(String requestString, Long orderType, BasicDBObject sourceOrg, BasicDBObject sourceNode,
			BasicDBObject sourceAcc, BasicDBObject destOrg, BasicDBObject destNode, BasicDBObject destAcc, Interfaces publisherInterfaces,
			Connection connection, String fileId, Long interfaceId, String soId, Set<String> failedSoIdSet, String transactionDate)
			throws Exception {
		ResponseBean responseBean = null;
		BasicDBList orderItems = null;
		BasicDBObject orderItem = null;
		BasicDBList prdTaxDtls = null;
		BasicDBObject prdTaxDtl = null;
		BasicDBObject product = null;
		BasicDBObject productObj = null;
		BasicDBObject prodCatObj = null;
		String[] arr = null;
		String[] productArr = null;
		BasicDBList batchDetails = null;
		BasicDBObject batchDetail = null;
		String[] serialsArr = null;
		String[] serialArr = null;
		BasicDBList serials = null;
		BasicDBObject serial = null;
		BasicDBList addnlSerials = null;
		BasicDBObject addnlSerial = null;
		SimpleDateFormat dateFormat = null;
		SimpleDateFormat dateFormat1 = null;
		SimpleDateFormat dateFormat2 = null;
		BasicDBList splitList = null;
		Map<String, BasicDBObject> responseMap = null;
		BasicDBList validPrdSlnoList = null;
		long updateCount = 0;
		PreparedStatement updateStatement = null;
		 Date serialCrtdDt = new Date();
		 List<BasicDBList> validateSerials = null;
		try {
			responseBean = new ResponseBean();
			dateFormat = new SimpleDateFormat("yyyyMMdd");
			dateFormat2 = new SimpleDateFormat("dd-MMM-yyyy");
			dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			orderItems = new BasicDBList();

			arr = requestString.split(IntegrationConstants.CSV_SPLITTER_2);
			for (String prodcutInfo : arr) { // each entry: sku code followed by its serial records (iccid, msisdn, imsi, expiry date)
				prdTaxDtls = new BasicDBList();
				prdTaxDtl = new BasicDBObject();
				productArr = prodcutInfo.split(IntegrationConstants.CSV_SPLITTER_3);

				responseBean = mongoUtil.getProduct(productArr[0]);
				if (responseBean.getErrorCode() != null) {
					return responseBean;
				} else {// if product present then product Obj will not be null so no null check required for product and product
						// cat
					product = responseBean.getDataObject();
					productObj = (BasicDBObject) product.get("product");
					prodCatObj = (BasicDBObject) product.get("category");
					if (prodCatObj.getLong("_id") != IntegrationConstants.STARTER_PACK_CATEGORY_ID) {
						responseBean.setErrorCode(IntegrationConstants.INVALID_PRD_CAT_ERR_CODE);
						responseBean.setErrorMessage(IntegrationConstants.INVALID_PRD_CAT_ERR_MSG);
						return responseBean;
					}
				}
				orderItem = new BasicDBObject();
				orderItem.append("prd_gr_total", 0);
				orderItem.append("fm_acc_id", sourceAcc.get("_id"));
				orderItem.append("fm_org_id", sourceOrg.get("org_id"));
				orderItem.append("prd_id", productObj.get("prd_id"));
				orderItem.append("prd_mrp_prc", productObj.getLong("prd_prc_allc") / 100.0);

				prdTaxDtl.put("desc", "NIL");
				prdTaxDtl.put("value", 0L);
				prdTaxDtl.put("type", "VAT");
				prdTaxDtl.put("tax_id", "VAT_NIL");
				prdTaxDtl.put("policy", 104);

				prdTaxDtls.add(prdTaxDtl);

				orderItem.append("prd_tax_dtls", prdTaxDtls);
				orderItem.append("prd_sale_prc", 0);
				orderItem.append("supplr_ac_no", sourceAcc.get("_id"));
				orderItem.append("manage_inventory", true);
				orderItem.append("prd_ctgr_nm", prodCatObj.get("description"));
				orderItem.append("prd_discount_v", 0);
				orderItem.append("isBundle", productObj.get("isBundle"));
				orderItem.append("isChildProduct", false);
				orderItem.append("prd_nm", productObj.get("description"));
				orderItem.append("prd_total", 0);
				orderItem.append("uom", productObj.get("uom"));
				orderItem.append("to_acc_id", destAcc.get("_id"));
				orderItem.append("to_org_id", destOrg.get("org_id"));
				orderItem.append("prd_serial_type", productObj.get("prd_sl_type"));
				orderItem.append("prd_tax_v", 0);
				orderItem.append("prd_ctgr", productObj.get("prd_ctgr"));
				orderItem.append("serial_length", productObj.get("serial_length"));
				orderItem.append("to_node", destNode.get("node_id"));
				orderItem.append("prd_prc_asgd", productObj.getLong("prd_prc_asgd") / 100.0);
				orderItem.append("prd_sl", productObj.get("prd_sl"));
				orderItem.append("prd_cost_prc", 0);
				orderItem.append("prd_actual_prc_asgd", productObj.getLong("prd_prc_asgd") / 100.0);
				orderItem.append("skuCode", productArr[0]);
				orderItem.append("prd_global", productObj.get("prd_global"));
				orderItem.append("addnl_serial_count", 2);
				orderItem.append("fm_node", sourceNode.get("node_id"));
				orderItem.append("apply_tax", 0);

				batchDetails = new BasicDBList();
				batchDetail = new BasicDBObject();
				batchDetail.append("lead_no", 0);
				batchDetail.append("storage_location", "");
				batchDetail.append("prd_id", productObj.get("prd_id"));
				batchDetail.append("ac_no", sourceAcc.get("_id"));
				batchDetail.append("supplr_ac_no", sourceAcc.get("_id"));
				batchDetail.append("prd_sl", productObj.get("prd_sl"));
				if(orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()){
					batchDetail.append("batch", destOrg.get("org_id").toString());
				}else{
					batchDetail.append("batch", sourceOrg.get("org_id").toString());
				}
				batchDetail.append("exp_date", "31-Dec-2099");
				serialsArr = productArr[1].split(IntegrationConstants.CSV_SPLITTER_5);
				orderItem.append("prd_qty", serialsArr.length);
				batchDetail.append("qty", serialsArr.length);
				serials = new BasicDBList();
				long count=0;
				splitList = new BasicDBList();
				validateSerials = new ArrayList<BasicDBList>();
				for (String serialInfo : serialsArr) {
					serialArr = serialInfo.split(IntegrationConstants.FIELD_SPLIT_DELIMITER);
					serial = new BasicDBObject();
					addnlSerials = new BasicDBList();
					if (orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()) {
						addnlSerial = new BasicDBObject();
						addnlSerial.append("id", IntegrationConstants.ICCID_ID);
						addnlSerial.append("desc", "ICCID");
						addnlSerial.append("serial_no", serialArr[0]);
						addnlSerials.add(addnlSerial);
						addnlSerial = new BasicDBObject();
						addnlSerial.append("id", IntegrationConstants.MSISDN_ID);
						addnlSerial.append("desc", "MSISDN");
						addnlSerial.append("serial_no", serialArr[1]);
						addnlSerials.add(addnlSerial);
						addnlSerial = new BasicDBObject();
						addnlSerial.append("id", IntegrationConstants.IMSI_ID);
						addnlSerial.append("desc", "IMSI");
						addnlSerial.append("serial_no", serialArr[2]);
						addnlSerials.add(addnlSerial);
						serial.append("addnl_serials", addnlSerials);
						if (productObj.getLong("prd_sl_type") == IntegrationConstants.CHAR_PRD_SL_TYPE) {
							serial.append("serial_no", serialArr[0]);
							serial.append("prd_slno", serialArr[0]);
						} else {
							serial.append("start", serialArr[0]);
							serial.append("end", serialArr[0]);
						}
						serial.append("prd_sl_type", productObj.get("prd_sl_type"));
						serial.append("prd_id", productObj.get("prd_id"));
						serial.append("sl_exp_date", dateFormat2.format(dateFormat.parse(serialArr[3])));
						serial.append("sl_exp_dt_no", Long.parseLong(serialArr[3]));
						serial.append("crtd_dttm", dateFormat1.format(serialCrtdDt));
					} else {
						if (productObj.getLong("prd_sl_type") == IntegrationConstants.NUM_PRD_SL_TYPE) {
							// for multiple serial nos
							serial.append("addnl_serial_nos", addnlSerials);
							serial.append("start", Long.valueOf(serialArr[0]));
							serial.append("end", Long.valueOf(serialArr[0]));
							serial.append("sl_exp_date", dateFormat2.format(dateFormat.parse(serialArr[3])));
							serial.append("sl_exp_dt_no", Long.parseLong(serialArr[3]));
							serial.append("crtd_dttm", dateFormat1.format(serialCrtdDt));
						} else if (productObj.getLong("prd_sl_type") == IntegrationConstants.CHAR_PRD_SL_TYPE) {
							serial.append("addnl_serial_nos", addnlSerials);
							serial.append("serial_no", serialArr[0]);
							serial.append("sl_exp_date", dateFormat2.format(dateFormat.parse(serialArr[3])));
							serial.append("sl_exp_dt_no", Long.parseLong(serialArr[3]));
							serial.append("crtd_dttm", dateFormat1.format(serialCrtdDt));
						}else {
							serial.append("addnl_serial_nos", addnlSerials);
							serial.append("start", serialArr[0]);
							serial.append("end", serialArr[0]);
							serial.append("sl_exp_date", dateFormat2.format(dateFormat.parse(serialArr[3])));
							serial.append("sl_exp_dt_no", Long.parseLong(serialArr[3]));
							serial.append("crtd_dttm", dateFormat1.format(serialCrtdDt));
						}
					}
					serials.add(serial);
					splitList.add(serial);//to accumulate temporary serials
					count++;
					if(count%IntegrationConstants.MAX_COUNT_FOR_SERIAL_VALIDATATION==0){
						validateSerials.add(splitList);
						splitList = new BasicDBList();
					}
				}
				if(splitList!=null && !splitList.isEmpty()){
					validateSerials.add(splitList);
				}
				batchDetail.append("prd_slnos", serials);
				if (orderType.longValue() == IntegrationConstants.SALES_RETURN_ORDER_TYPE.longValue()) {
					batchDetails.add(batchDetail);
					orderItem.append("batch_dtls", batchDetails);
					responseBean = mongoUtil.updateSupplierAccountForInterface(orderItem, true, ACTIVE_STATUS,true);
					if (responseBean.getErrorCode() != null) {
						return responseBean;
					} else {
						orderItems.addAll(responseBean.getBaiscDBList());
					}
				} else if (orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {
					batchDetails.add(batchDetail);
					orderItem.append("batch_dtls", batchDetails);
					responseBean = mongoUtil.updateSupplierAccountForInterface(orderItem, true, ACTIVE_STATUS,true);
					if (responseBean.getErrorCode() != null) {
						return responseBean;
					} else {
						orderItems.addAll(responseBean.getBaiscDBList());
					}
				} else if (orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()) {
					validPrdSlnoList = new BasicDBList();
					updateCount = 0;
					updateStatement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and program_code = ? and file_id = ? and status = ? and iccid = ?");// creating one prepare statement for batch update build for validate serial numbers
					for(BasicDBList serialSplitList: validateSerials){ //because to limit the amount of data sent in a single call 
						batchDetail.append("qty",  serialSplitList.size());
						batchDetail.append("prd_slnos",  serialSplitList);
						batchDetails = new BasicDBList();
						batchDetails.add(batchDetail);
						BasicDBList prdSlnoList = (BasicDBList) batchDetail.get("prd_slnos");
						responseBean = mongoUtil.validateSerialNumbers(batchDetails, publisherInterfaces, interfaceId, soId, transactionDate);

						if (responseBean.getErrorCode() != null) {
							return responseBean;
						} else {
							responseMap = responseBean.getBaiscDBMap(); // key: serial number, value: validation result with isValid and err_msg
							for (Map.Entry<String, BasicDBObject> entry : responseMap.entrySet()) {
								for (Object obj : prdSlnoList) {
									BasicDBObject slObj = (BasicDBObject) obj;
									if (entry.getKey().equalsIgnoreCase(slObj.getString("start"))) {
										BasicDBObject validateObj = entry.getValue();
										if (validateObj.getBoolean("isValid")) {
											validPrdSlnoList.add(slObj);
										} else {
											updateCount++;
											updateStatement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
											updateStatement.setString(2, IntegrationConstants.SERVICE_ERR_CODE.toString());
											updateStatement.setString(3, IntegrationConstants.SERVICE_ERR_MSG + validateObj.getString("err_msg"));
											updateStatement.setString(4, soId);
											updateStatement.setString(5, productArr[0]);
											updateStatement.setString(6, fileId.toString());
											updateStatement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
											updateStatement.setString(8, entry.getKey());
											updateStatement.addBatch();
											if(updateCount%IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL==0){
												updateStatement.executeBatch();
											}
											failedSoIdSet.add(soId.trim());
										}
									}
								}
							}
						}
					}
					if(updateCount%IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL>0){
						updateStatement.executeBatch();
					}
					if(updateStatement!= null){
						updateStatement.close();
					}
					if (!validPrdSlnoList.isEmpty()) {
						orderItem.append("prd_qty", validPrdSlnoList.size());
						batchDetail.append("qty", validPrdSlnoList.size());
						batchDetail.append("prd_slnos", validPrdSlnoList);
						batchDetails = new BasicDBList();
						batchDetails.add(batchDetail);
						orderItem.append("batch_dtls", batchDetails);
						orderItems.add(orderItem);
					}
				}
			}
			responseBean.setDataList(orderItems);
			return responseBean;
		} catch (Exception e) {
			TLogger.error("Exception in prepareOrderItemRequestForSpStockDump :: " + e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
		} finally{
			prdTaxDtls = null;
			prdTaxDtl = null;
			splitList = null;
			validateSerials = null;
			orderItems = null;
			serials = null;
			addnlSerials = null;
			batchDetails = null;
			responseMap = null;
			validPrdSlnoList = null;
			if(updateStatement != null){
				updateStatement.close();
			}
			orderItem = null;
			serial = null;
			addnlSerial = null;
			product  = null;
			productObj  = null;
			prodCatObj  = null;
			batchDetail  = null;
			dateFormat  = null;
			dateFormat2  = null;
			dateFormat1  = null;
			serialCrtdDt = null;
			arr  = null;
			productArr  = null;
			serialsArr  = null;
			serialArr  = null;
			responseBean  = null;
		}
	}

}
