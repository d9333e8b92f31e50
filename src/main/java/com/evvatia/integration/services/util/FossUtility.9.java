package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

	private MongoUtil mongoUtil = new MongoUtil();

	public ResponseBean prepareOrderRequestForStockEntryUpload(final String billNo, final Long fileId,
			final Long interfaceId, final Connection connection, final Set<String> prdIdMapSet,
			final Map<String, BasicDBObject> prdIdMap, final Map<String, BasicDBObject> nodeIdMap,
			final List<DBObject> serialInfoList, final List<Long> transactionIdList, final Interfaces interfaces)
			throws Exception {
		PreparedStatement statement = null;
		PreparedStatement updateStatement = null;
		ResultSet resultSet = null;
		Map<String, BasicDBObject> validateSerialsresponseMap = null;
		String convertedRequestData = null;
		try {
			ResponseBean responseBean = new ResponseBean();
			final BasicDBObject orderRequestObj = new BasicDBObject();
			final BasicDBObject envelopeObj = new BasicDBObject();
			BasicDBObject headerObj = new BasicDBObject();
			final BasicDBObject payloadObj = new BasicDBObject();
			final BasicDBList ordersList = new BasicDBList();
			BasicDBObject ordersObj = new BasicDBObject();
			final BasicDBObject orderObj = new BasicDBObject();
			BasicDBObject orderItemObj = null;
			BasicDBList orderItemsList = new BasicDBList();
			Long ordersCheck = 0l;
			Long orderItemsAccCheck = null;
			String fromNodeId = null;
			String toNodeId = null;
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
			final SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MMM-yyyy");
			final SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			Long quantity = null;
			BasicDBObject prdSlObj = null;
			BasicDBList prdSlList = null;
			BasicDBList prdTaxDtlsList = null;
			BasicDBObject prdTaxDtlsObj = null;
			BasicDBObject batchDtlsObj = null;
			BasicDBList batchDtlsList = null;
			final Date serialCrtdDt = new Date();
			HashMap<String, List<BasicDBObject>> prdSlMap = null;
			String billDate = null;
			final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
			final SimpleDateFormat validateSerialFormat = new SimpleDateFormat("dd-MMM-yyyy");
			String transactionDate = null;
			Long orderType = null;
			Long serialType = null;
			Long prdSl = null;

			orderObj.put("supplr_ac_no", 0);
			orderObj.put("ord_tax_v", 0);
			orderObj.put("ord_discount_v", 0);
			orderObj.put("ord_value", 0);
			orderObj.put("ord_delivery_dt", "");
			orderObj.put("ord_total_v", 0);
			orderObj.put("src_channel", "Interface");
			orderObj.put("ord_comment", "");
			orderObj.put("ord_ship_v", 0);
			orderObj.put("to_node_addr", new BasicDBObject());
			orderObj.put("ord_addnl_disc_v", 0);
			orderObj.put("ord_ship_tax_v", 0);
			orderObj.put("reason", "");
			orderType = IntegrationConstants.STOCK_ENTRY_ORDER_TYPE;
			orderObj.put("ord_name", IntegrationConstants.STOCK_ENTRY_ORDER_NAME);
			orderObj.put("ord_type", orderType);

			TLogger.debug("prdIdMapSet :: " + prdIdMapSet);

			for (String prdIDStr : prdIdMapSet) {
				prdSl = prdIdMap.get(prdIDStr).getLong("prd_sl");
				TLogger.debug("prdIDStr :: " + prdIDStr);
				orderItemObj = new BasicDBObject();
				batchDtlsList = new BasicDBList();
				batchDtlsObj = new BasicDBObject();
				prdSlList = new BasicDBList();
				prdTaxDtlsList = new BasicDBList();
				prdTaxDtlsObj = new BasicDBObject();
				orderItemsAccCheck = 0l;
				quantity = 0l;

				Long prdId = Long.parseLong(prdIDStr);

				orderItemObj.put("prd_id", prdId);
				orderItemObj.put("prd_ctgr_nm", prdIdMap.get(prdIDStr).getString("prd_ctgr_nm"));
				orderItemObj.put("isBundle", prdIdMap.get(prdIDStr).getLong("isBundle"));
				orderItemObj.put("isChildProduct", false);
				orderItemObj.put("prd_nm", prdIdMap.get(prdIDStr).getString("description"));
				orderItemObj.put("uom", prdIdMap.get(prdIDStr).getLong("uom"));

				if (prdSl == 1l) {
					serialType = prdIdMap.get(prdIDStr).getLong("prd_sl_type");
					orderItemObj.put("prd_serial_type", serialType);
					orderItemObj.put("serial_length", prdIdMap.get(prdIDStr).getLong("serial_length"));
					if (prdIdMap.get(prdIDStr).get("addnl_serial_qty") != null) {
						orderItemObj.put("addnl_serial_count", prdIdMap.get(prdIDStr).getLong("addnl_serial_qty"));
					}
				}

				orderItemObj.put("prd_ctgr", prdIdMap.get(prdIDStr).getLong("prd_ctgr"));

				orderItemObj.put("prd_prc_asgd",
						(prdIdMap.get(prdIDStr).getLong("prd_prc_asgd") != 0)
								? prdIdMap.get(prdIDStr).getLong("prd_prc_asgd") / 100
								: 0);

				orderItemObj.put("prd_actual_prc_asgd",
						(prdIdMap.get(prdIDStr).getLong("prd_prc_asgd") != 0)
								? prdIdMap.get(prdIDStr).getLong("prd_prc_asgd") / 100
								: 0);

				orderItemObj.put("prd_mrp_prc",
						(prdIdMap.get(prdIDStr).getLong("prd_prc_allc") != 0)
								? prdIdMap.get(prdIDStr).getLong("prd_prc_allc") / 100
								: 0);

				orderItemObj.put("prd_sl", prdSl);
				orderItemObj.put("skuCode", prdIdMap.get(prdIDStr).getString("skuCode"));
				orderItemObj.put("prd_global", prdIdMap.get(prdIDStr).getLong("prd_global"));
				orderItemObj.put("apply_tax", prdIdMap.get(prdIDStr).getLong("apply_tax"));
				orderItemObj.append("manage_inventory", true);
				orderItemObj.put("prd_gr_total",0);

				prdTaxDtlsObj.put("desc", "NIL");
				prdTaxDtlsObj.put("value", 0l);
				prdTaxDtlsObj.put("type", "VAT");
				prdTaxDtlsObj.put("tax_id", "VAT_NIL");
				prdTaxDtlsObj.put("policy", 104);
				prdTaxDtlsList.add(prdTaxDtlsObj);

				orderItemObj.put("prd_tax_dtls", prdTaxDtlsList);
				orderItemObj.put("prd_sale_prc", 0);
				orderItemObj.put("prd_discount_v", 0);
				orderItemObj.put("prd_total", 0);
				orderItemObj.put("prd_tax_v", 0);
				orderItemObj.put("prd_cost_prc", 0);
				batchDtlsObj.put("prd_id", prdId);

				statement = connection.prepareStatement(
						"select stock_id_n, from_node, to_node, bill_no, bill_date, product_id, quantity, start_serial, end_serial,"
								+ " expiry_date, iccid_adnl_sn_1, msisdn_adnl_sn_2, imsi_adnl_sn_3, adnl_sn_4 from interface.stock_entry_upload"
								+ " where bill_no = ? and product_id = ? and file_id_n = ? and status_n = ?");
				statement.setString(1, billNo);
				statement.setString(2, prdIDStr);
				statement.setLong(3, fileId);
				statement.setLong(4, IntegrationConstants.PROCESSED_STATUS);

				resultSet = statement.executeQuery();
				while (resultSet.next()) {
					BasicDBObject addnlSerial = null;
					BasicDBList addnlSerials = new BasicDBList();
					fromNodeId = resultSet.getString("from_node").trim().isEmpty()
							? IntegrationConstants.DEFAULT_PRIMARY_NODE_ID.toString() : resultSet.getString("from_node");
					toNodeId = resultSet.getString("to_node");
					billDate = resultSet.getString("bill_date");

					if (ordersCheck == 0) {
						orderObj.put("fm_node", nodeIdMap.get(fromNodeId).getLong("node_id"));
						orderObj.put("fm_acc_id", nodeIdMap.get(fromNodeId).getLong("acc_id"));
						orderObj.put("to_node", nodeIdMap.get(toNodeId).getLong("node_id"));
						orderObj.put("to_acc_id", nodeIdMap.get(toNodeId).getLong("acc_id"));
						orderObj.put("created_node_id", nodeIdMap.get(fromNodeId).getLong("node_id"));
						orderObj.put("to_org_id", nodeIdMap.get(toNodeId).getLong("org_id"));

						orderObj.put("ord_trans_ref", billNo);
						orderObj.put("ord_creatd_dt",
								(dateFormat2.format(format.parse(billDate)) + "T00:00:00.000Z"));
						transactionDate = validateSerialFormat.format(format.parse(billDate));
					}

					if (orderItemsAccCheck == 0) {
						orderItemObj.put("fm_org_id", nodeIdMap.get(fromNodeId).getLong("org_id"));
						orderItemObj.put("fm_node", nodeIdMap.get(fromNodeId).getLong("node_id"));
						orderItemObj.put("fm_acc_id", nodeIdMap.get(fromNodeId).getLong("acc_id"));
						orderItemObj.put("to_org_id", nodeIdMap.get(toNodeId).getLong("org_id"));
						orderItemObj.put("to_node", nodeIdMap.get(toNodeId).getLong("node_id"));
						orderItemObj.put("to_acc_id", nodeIdMap.get(toNodeId).getLong("acc_id"));
						orderItemObj.append("supplr_ac_no", nodeIdMap.get(fromNodeId).getLong("acc_id"));
						batchDtlsObj.put("ac_no", nodeIdMap.get(fromNodeId).getLong("acc_id"));
						batchDtlsObj.put("supplr_ac_no", nodeIdMap.get(fromNodeId).getLong("acc_id"));
						batchDtlsObj.put("prd_sl", prdSl);
						batchDtlsObj.append("batch", nodeIdMap.get(toNodeId).get("org_id").toString());
					}

					prdSlObj = new BasicDBObject();
					prdSlObj.put("prd_id", prdId);
					prdSlObj.put("crtd_dttm", dateFormat4.format(serialCrtdDt));
					if (prdSl == 1l) {
						if (serialType == 2l) {
							final String startStr = resultSet.getString("start_serial");
							final String endStr = resultSet.getString("end_serial");

							final Long startSrl = Long.parseLong(startStr.substring(4, 19));
							final Long endSrl = Long.parseLong(endStr.substring(4, 19));

							final Long diff = endSrl - startSrl + 1;

							quantity += diff;

							prdSlObj.put("prd_sl_type", serialType);
							prdSlObj.put("start", resultSet.getString("start_serial"));
							prdSlObj.put("end", resultSet.getString("end_serial"));
							prdSlObj.put("sl_exp_date",
									dateFormat3.format(format.parse(resultSet.getString("expiry_date"))));

							prdSlObj.put("sl_exp_dt_no", Long.parseLong(
									dateFormat.format(format.parse(resultSet.getString("expiry_date")))));
						} else if (serialType == 1l) {
							final Long startSrl = Long.parseLong(resultSet.getString("start_serial"));
							final Long endSrl = Long.parseLong(resultSet.getString("end_serial"));

							final Long diff = endSrl - startSrl + 1;

							quantity += diff;

							prdSlObj.put("prd_sl_type", serialType);
							prdSlObj.put("start", Long.parseLong(resultSet.getString("start_serial")));
							prdSlObj.put("end", Long.parseLong(resultSet.getString("end_serial")));
							prdSlObj.put("sl_exp_date",
									dateFormat3.format(format.parse(resultSet.getString("expiry_date"))));
							prdSlObj.put("sl_exp_dt_no", Long.parseLong(
									dateFormat.format(format.parse(resultSet.getString("expiry_date")))));
						} else if (serialType == 0l) {
							prdSlObj.put("prd_sl_type", serialType);
							prdSlObj.put("prd_slno", resultSet.getString("start_serial"));
							prdSlObj.put("serial_no", resultSet.getString("start_serial"));
							prdSlObj.put("sl_exp_date",
									dateFormat3.format(format.parse(resultSet.getString("expiry_date"))));
							prdSlObj.put("sl_exp_dt_no", Long.parseLong(
									dateFormat.format(format.parse(resultSet.getString("expiry_date")))));

							prdSlObj.put("addnl_serials", new BasicDBList());

							quantity++;
						}

						if ((prdIdMap.get(prdIDStr).get("addnl_sls") != null)) {
							final BasicDBList addnlSerialList = (BasicDBList) prdIdMap.get(prdIDStr).get("addnl_sls");

							for (Object addnlObj : addnlSerialList) {
								final BasicDBObject addnlDBObj = (BasicDBObject) addnlObj;

								if (addnlDBObj.getString("description").equalsIgnoreCase("ICCID")
										&& !resultSet.getString("iccid_adnl_sn_1").trim().isEmpty()) {
									addnlSerial = new BasicDBObject();
									addnlSerial.append("id", addnlDBObj.get("id"));
									addnlSerial.append("desc", "ICCID");
									addnlSerial.append("serial_no", resultSet.getString("iccid_adnl_sn_1"));
									addnlSerials.add(addnlSerial);
								} else if (addnlDBObj.getString("description").equalsIgnoreCase("MSISDN")
										&& !resultSet.getString("msisdn_adnl_sn_2").trim().isEmpty()) {
									addnlSerial = new BasicDBObject();
									addnlSerial.append("id", addnlDBObj.get("id"));
									addnlSerial.append("desc", "MSISDN");
									addnlSerial.append("serial_no", resultSet.getString("msisdn_adnl_sn_2"));
									addnlSerials.add(addnlSerial);
								} else if (addnlDBObj.getString("description").equalsIgnoreCase("IMSI")
										&& !resultSet.getString("imsi_adnl_sn_3").trim().isEmpty()) {
									addnlSerial = new BasicDBObject();
									addnlSerial.append("id", addnlDBObj.get("id"));
									addnlSerial.append("desc", "IMSI");
									addnlSerial.append("serial_no", resultSet.getString("imsi_adnl_sn_3"));
									addnlSerials.add(addnlSerial);
								} else if (!resultSet.getString("adnl_sn_4").trim().isEmpty()) {
									addnlSerial = new BasicDBObject();
									addnlSerial.append("id", addnlDBObj.get("id"));
									addnlSerial.append("desc", addnlDBObj.get("description"));
									addnlSerial.append("serial_no", resultSet.getString("adnl_sn_4"));
									addnlSerials.add(addnlSerial);
								}
							}
						}

						prdSlObj.put("addnl_serials", addnlSerials);
						prdSlList.add(prdSlObj);
					}

					else {
						quantity += Long.parseLong(resultSet.getString("quantity"));
					}
					ordersCheck++;
					orderItemsAccCheck++;
					transactionIdList.add(resultSet.getLong("stock_id_n"));

				}

				resultSet.close();
				statement.close();

				batchDtlsObj.put("lead_no", 0);
				batchDtlsObj.put("storage_location", "");
				batchDtlsObj.put("exp_date", "31-Dec-2099");
				batchDtlsObj.put("qty", quantity);
				batchDtlsObj.put("prd_slnos", prdSlList);

				batchDtlsList.add(batchDtlsObj);

				orderItemObj.put("prd_qty", quantity);
				orderItemObj.put("batch_dtls", batchDtlsList);

				if (prdSl == 1l) {
					try {
						responseBean = mongoUtil.validateSerialNumbers(batchDtlsList, interfaces, interfaceId, billNo,
								transactionDate);

						if (responseBean.getErrorCode() != null) {
							return responseBean;
						}

						validateSerialsresponseMap = responseBean.getBaiscDBMap();
					} catch (Exception validateSerialException) {
						// the message carries "<error code>,<error message>"
						final String errorCode = validateSerialException.getMessage().substring(0,
								validateSerialException.getMessage().indexOf(","));
						final String errorMessage = validateSerialException.getMessage()
								.substring(validateSerialException.getMessage().indexOf(",") + 1);

						updateStatement = connection
								.prepareStatement("update interface.stock_entry_upload set status_n = ?, error_code_v = ?"
										+ ", error_message_v = ? where bill_no = ? and product_id = ? and file_id_n = ? and status_n = ?");

						updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
						updateStatement.setString(2, errorCode);
						updateStatement.setString(3, errorMessage);
						updateStatement.setString(4, billNo);
						updateStatement.setString(5, prdIDStr);
						updateStatement.setLong(6, fileId);
						updateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

						updateStatement.executeUpdate();

						updateStatement.close();

						responseBean.setErrorCode((errorCode != null && !errorCode.trim().isEmpty())
								? Long.valueOf(errorCode.trim()) : 212L);
						responseBean.setErrorMessage(errorMessage);

						return responseBean;
					}

					boolean exceptionFlag = false;

					long updateCount = 0;

					updateStatement = connection
							.prepareStatement("update interface.stock_entry_upload set status_n = ?, error_code_v = ?"
									+ ", error_message_v = ? where bill_no = ? and product_id = ? and start_serial = ? and end_serial = ?"
									+ " and file_id_n = ? and status_n = ?");
					for (Map.Entry<String, BasicDBObject> validateSerialentry : validateSerialsresponseMap.entrySet()) {

						BasicDBObject validateObj = validateSerialentry.getValue();

						if (!validateObj.getBoolean("isValid")) {
							updateCount += 1;
							updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
							updateStatement.setString(2, IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString());
							updateStatement.setString(3,
									IntegrationConstants.INTERNAL_SERVER_ERR_MSG + validateObj.getString("err_msg"));
							updateStatement.setString(4, billNo);
							updateStatement.setString(5, prdIDStr);
							updateStatement.setString(6,
									(serialType == 0l) ? validateObj.get("prd_slno").toString()
											: validateObj.get("start").toString());
							updateStatement.setString(7,
									(serialType == 0l) ? validateObj.get("prd_slno").toString()
											: validateObj.get("end").toString());
							updateStatement.setLong(8, fileId);
							updateStatement.setLong(9, IntegrationConstants.PROCESSED_STATUS);

							updateStatement.addBatch();

							if ((updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL) == 0) {
								updateStatement.executeBatch();
							}

							exceptionFlag = true;
						}
					}

					if ((updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL) > 0) {
						updateStatement.executeBatch();
					}

					if (updateStatement != null) {
						updateStatement.close();
					}

					if (exceptionFlag) {
						responseBean.setErrorCode(212L);
						responseBean.setErrorMessage("Error");
						return responseBean;
					}
				}

				orderItemsList.add(orderItemObj);
			}

			if (!orderItemsList.isEmpty()) {
				prdSlMap = mongoUtil.prepareSerialsWithSupplierGroup(orderItemsList);

				serialInfoList.addAll(mongoUtil.prepareCollectionData(prdSlMap, billNo, false, null));

				orderObj.put("ord_items", orderItemsList);
				orderObj.put("src_system", IntegrationConstants.FOSS_SYSTEM);
				ordersObj.put("order", orderObj);

				ordersList.add(ordersObj);

				payloadObj.put("action", 1);
				payloadObj.put("orders", ordersList);
				envelopeObj.put("payload", payloadObj);
				headerObj = mongoUtil.createHeaderObject(IntegrationConstants.DEFAULT_USER_ID,
						IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.UPLOAD_CHANNEL);

				envelopeObj.put("header", headerObj);

				orderRequestObj.put("envelope", envelopeObj);

				convertedRequestData = JSON.serialize(orderRequestObj);
			}

			responseBean.setResponseData(convertedRequestData);

			return responseBean;
		} catch (final Exception exception) {
			TLogger.error("Exception in prepareOrderRequestForVoucherAllocDump :: " + exception.getMessage(),
					exception);
			throw new Exception(exception.getMessage(), exception);
		} finally {
			if (statement != null) {
				statement.close();
			}

			if (updateStatement != null) {
				updateStatement.close();
			}
		}
	}
}
