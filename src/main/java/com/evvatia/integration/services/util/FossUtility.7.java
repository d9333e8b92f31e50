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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

    private MongoUtil mongoUtil = new MongoUtil();

    public ResponseBean prepareOrderRequestForVoucherStockDump(String soIdKey, Long fileId, Long interfaceId,
                                                               Connection connection, Map<String, Set<String>> prdCodeMapSet, Map<String, BasicDBObject> prdCodeMap,
                                                               Map<Long, BasicDBObject> prdCatMap, Map<String, BasicDBObject> orgMap, List<DBObject> serialInfoList,
                                                               List<Long> transactionIdList, Interfaces interfaces, BasicDBObject ordTypeObj) throws Exception {
        PreparedStatement statement = null;
        PreparedStatement updateStatement = null;
        String soId = null;
        String transactionDate = null;
        String convertedRequestData = null;
        Boolean updateSupplierFlag = null;
        try {

            ResponseBean responseBean = new ResponseBean();
            ResultSet resultSet;
            Long orderType = null;
            BasicDBObject orderRequestObj = new BasicDBObject();
            BasicDBObject envelopeObj = new BasicDBObject();
            BasicDBObject headerObj;
            BasicDBObject payloadObj = new BasicDBObject();
            BasicDBList ordersList = new BasicDBList();
            BasicDBObject ordersObj = new BasicDBObject();
            BasicDBObject orderObj = new BasicDBObject();
            BasicDBList orderItemsList = new BasicDBList();
            BasicDBObject orderItemObj;
            Long ordersCheck = 0L;
            Long prdId;
            Long prdCtgrId;
            BasicDBList batchDtlsList;
            BasicDBObject batchDtlsObj;
            Long quantity;
            BasicDBList prdSlList;
            BasicDBObject prdSlObj;
            List<Long> numericShortSerialsList;
            List<String> numericLongSerialsList;
            SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat monthNameDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            SimpleDateFormat transactionDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            Date serialCreatedDate = new Date();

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

            for (Map.Entry<String, Set<String>> entry : prdCodeMapSet.entrySet()) {

                orderItemObj = new BasicDBObject();
                batchDtlsList = new BasicDBList();
                batchDtlsObj = new BasicDBObject();
                prdSlList = new BasicDBList();
                BasicDBList prdTaxDtlsList = new BasicDBList();
                BasicDBObject prdTaxDtlsObj = new BasicDBObject();

                Long orderItemsAccCheck = 0L;

                quantity = 0L;
                String setPrdCode = entry.getKey();
                prdId = prdCodeMap.get(setPrdCode).getLong("prd_id");
                prdCtgrId = prdCodeMap.get(setPrdCode).getLong("prd_ctgr");
                orderItemObj.put("prd_id", prdId);
                orderItemObj.put("prd_ctgr_nm", prdCatMap.get(prdCtgrId).getString("description"));
                orderItemObj.put("isBundle", prdCodeMap.get(setPrdCode).getLong("isBundle"));
                orderItemObj.put("isChildProduct", false);
                orderItemObj.put("prd_nm", prdCodeMap.get(setPrdCode).getString("description"));
                orderItemObj.put("uom", prdCodeMap.get(setPrdCode).getLong("uom"));
                orderItemObj.put("prd_serial_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                orderItemObj.put("prd_ctgr", prdCtgrId);
                orderItemObj.put("serial_length", prdCodeMap.get(setPrdCode).getLong("serial_length"));
                orderItemObj.put("prd_prc_asgd", (prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") != 0) ? prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") / 100 : 0);
                orderItemObj.put("prd_actual_prc_asgd", (prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") != 0) ? prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") / 100 : 0);
                orderItemObj.put("prd_sl", prdCodeMap.get(setPrdCode).getLong("prd_sl"));
                orderItemObj.put("skuCode", setPrdCode);
                orderItemObj.put("prd_global", prdCodeMap.get(setPrdCode).getLong("prd_global"));
                if (prdCodeMap.get(setPrdCode).get("addnl_serial_qty") != null) {
                    orderItemObj.put("addnl_serial_count", prdCodeMap.get(setPrdCode).getLong("addnl_serial_qty"));
                }
                orderItemObj.put("apply_tax", prdCodeMap.get(setPrdCode).getLong("apply_tax"));
                orderItemObj.append("manage_inventory", true);
                //Totals start at 0
                orderItemObj.put("prd_gr_total", 0);

                prdTaxDtlsObj.put("desc", "NIL");
                prdTaxDtlsObj.put("value", 0L);
                prdTaxDtlsObj.put("type", "VAT");
                prdTaxDtlsObj.put("tax_id", "VAT_NIL");
                prdTaxDtlsObj.put("policy", 104);
                prdTaxDtlsList.add(prdTaxDtlsObj);
                orderItemObj.put("prd_tax_dtls", prdTaxDtlsList);

                //prices and totals start at 0
                orderItemObj.put("prd_sale_prc", 0);
                orderItemObj.put("prd_discount_v", 0);
                orderItemObj.put("prd_total", 0);
                orderItemObj.put("prd_tax_v", 0);
                orderItemObj.put("prd_cost_prc", 0);

                batchDtlsObj.put("prd_id", prdId);

                Set<String> expDateSet = entry.getValue();

                for (String expDt : expDateSet) {
                    numericLongSerialsList = new ArrayList<>();
                    numericShortSerialsList = new ArrayList<>();


                    statement = connection.prepareStatement("select * from interface.stock_dump_voucher where so_id = ? and program_code = ? and file_id_n = ? and status = ? and product_expired_date = ?");
                    statement.setString(1, soIdKey);
                    statement.setString(2, setPrdCode);
                    statement.setLong(3, fileId);
                    statement.setLong(4, Long.parseLong("1301"));
                    statement.setString(5, expDt);
                    resultSet = statement.executeQuery();

                    String fromRefCode;
                    String toRefCode;
                    String doId;
                    String branchCode;
                    String nominalValue;
                    String stockTransferDate;
                    while (resultSet.next()) {

                        fromRefCode = resultSet.getString("source_dealer_id");
                        toRefCode = resultSet.getString("dealer_id");
                        doId = resultSet.getString("do_id");
                        soId = resultSet.getString("so_id");
                        branchCode = resultSet.getString("branch_code") != null ? resultSet.getString("branch_code") : "";
                        nominalValue = resultSet.getString("nominal_value");
                        stockTransferDate = resultSet.getString("stock_transfer_date");

                        if (ordersCheck == 0) {
                            orderObj.put("fm_node", orgMap.get(fromRefCode).getLong("node_id"));
                            orderObj.put("fm_acc_id", orgMap.get(fromRefCode).getLong("acc_id"));
                            orderObj.put("to_node", orgMap.get(toRefCode).getLong("node_id"));
                            orderObj.put("to_acc_id", orgMap.get(toRefCode).getLong("acc_id"));
                            orderObj.put("created_node_id", orgMap.get(fromRefCode).getLong("node_id"));
                            orderObj.put("to_org_id", orgMap.get(toRefCode).getLong("org_id"));

                            if (fromRefCode.equalsIgnoreCase(IntegrationConstants.DWH_USER_CODE)) {
                                orderType = IntegrationConstants.STOCK_ENTRY_ORDER_TYPE;
                                orderObj.put("ord_name", IntegrationConstants.STOCK_ENTRY_ORDER_NAME);
                                orderObj.put("ord_type", orderType);
                            } else if (toRefCode.equalsIgnoreCase(IntegrationConstants.DWH_USER_CODE)) {
                                orderType = IntegrationConstants.SALES_RETURN_ORDER_TYPE;
                                orderObj.put("ord_name", IntegrationConstants.SALES_RETURN_ORDER_NAME);
                                orderObj.put("ord_type", orderType);
                            } else {
                                //sellIn transaction
                                orderType = IntegrationConstants.SELL_IN_ORDER_TYPE;
                                orderObj.put("ord_name", IntegrationConstants.SELL_IN_ORDER_NAME);
                                orderObj.put("ord_type", orderType);
                            }
                            ordTypeObj.append("ord_type", orderType.toString());

                            //verifying that the orgs of toRefCode and fromRefCode are linked
                            if (orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {
                                BasicDBObject orgLinkQry = new BasicDBObject();
                                List<Long> orgIds = new ArrayList<>();
                                orgIds.add(orgMap.get(fromRefCode).getLong("org_id"));
                                orgIds.add(orgMap.get(toRefCode).getLong("org_id"));
                                orgLinkQry.append("src_org_id", new BasicDBObject().append("$in", orgIds));
                                orgLinkQry.append("dest_org_id", new BasicDBObject().append("$in", orgIds));
                                orgLinkQry.append("link_types", 690);
                                orgLinkQry.append("status", 174L);

                                //perform DB call
                                DBObject orgLinkObj = mongoUtil.findOne("snoc", "org_links", orgLinkQry);
                                if (orgLinkObj == null) {
                                    TLogger.error(IntegrationConstants.NOT_IN_RELATION_ORGS + "," + IntegrationConstants.NOT_IN_RELATION_ORGS_ERR_MSG);
                                    updateStatement = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where stock_dump_id = ?");
                                    updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                    updateStatement.setString(2, IntegrationConstants.NOT_IN_RELATION_ORGS.toString());
                                    updateStatement.setString(3, IntegrationConstants.NOT_IN_RELATION_ORGS_ERR_MSG);
                                    updateStatement.setLong(4, resultSet.getLong("stock_dump_id"));
                                    updateStatement.executeUpdate();
                                    updateStatement.clearParameters();
                                    updateStatement.close();
                                    responseBean.setErrorCode(IntegrationConstants.NOT_IN_RELATION_ORGS);
                                    responseBean.setErrorMessage(IntegrationConstants.NOT_IN_RELATION_ORGS_ERR_MSG);
                                    return responseBean;
                                }
                            }
                            orderObj.put("ord_trans_ref", soId);
                            BasicDBObject addnlParamsObj = new BasicDBObject();
                            addnlParamsObj.put("branch_code", branchCode);
                            addnlParamsObj.put("do_id", doId);
                            orderObj.put("addnl_param", addnlParamsObj);
                            orderObj.put("ord_creatd_dt", isoDateFormat.format(compactDateFormat.parse(stockTransferDate)) + "T00:00:00.000Z");
                            transactionDate = transactionDateFormat.format(compactDateFormat.parse(stockTransferDate));
                        }
                        if (orderItemsAccCheck == 0) {
                            orderItemObj.put("fm_org_id", orgMap.get(fromRefCode).getLong("org_id"));
                            orderItemObj.put("fm_node", orgMap.get(fromRefCode).getLong("node_id"));
                            orderItemObj.put("fm_acc_id", orgMap.get(fromRefCode).getLong("acc_id"));
                            orderItemObj.put("to_org_id", orgMap.get(toRefCode).getLong("org_id"));
                            orderItemObj.put("to_node", orgMap.get(toRefCode).getLong("node_id"));
                            orderItemObj.put("to_acc_id", orgMap.get(toRefCode).getLong("acc_id"));
                            batchDtlsObj.put("ac_no", orgMap.get(fromRefCode).getLong("acc_id"));
                            batchDtlsObj.put("supplr_ac_no", orgMap.get(fromRefCode).getLong("acc_id"));
                            batchDtlsObj.put("prd_sl", prdCodeMap.get(setPrdCode).getLong("prd_sl"));
                            orderItemObj.append("supplr_ac_no", orgMap.get(fromRefCode).getLong("acc_id"));

                            if (orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()) {
                                batchDtlsObj.append("batch", orgMap.get(toRefCode).get("org_id").toString());
                            } else {
                                batchDtlsObj.append("batch", orgMap.get(fromRefCode).get("org_id").toString());
                            }
                            orderItemObj.put("prd_mrp_prc", Double.parseDouble(nominalValue));
                        }

                        if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 2L) {
                            numericLongSerialsList.add(resultSet.getString("serial_number"));
                        } else if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 1L) {
                            numericShortSerialsList.add(Long.parseLong(resultSet.getString("serial_number")));
                        } else if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 0L) {
                            prdSlObj = new BasicDBObject();
                            prdSlObj.put("prd_id", prdId);
                            prdSlObj.put("prd_sl_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                            prdSlObj.put("serial_no", resultSet.getString("serial_number"));
                            prdSlObj.put("sl_exp_date", monthNameDateFormat.format(compactDateFormat.parse(expDt)));
                            prdSlObj.put("sl_exp_dt_no", Long.parseLong(expDt));
                            prdSlObj.put("crtd_dttm", timestampFormat.format(serialCreatedDate));
                            prdSlObj.put("addnl_serials", new BasicDBList());
                            prdSlList.add(prdSlObj);
                        }

                        ordersCheck++;
                        orderItemsAccCheck++;
                        quantity++;
                        transactionIdList.add(resultSet.getLong("stock_dump_id"));
                    }
                    statement.close();
                    resultSet.close();

                    if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 2) {
                        if (!numericLongSerialsList.isEmpty()) {
                            Map<String, List<List<Long>>> serialsMap = Utility.groupNumericLongSerials(numericLongSerialsList);
                            for (Map.Entry<String, List<List<Long>>> serialEntry : serialsMap.entrySet()) {
                                if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 2) {
                                    for (List<Long> serialRange : serialEntry.getValue()) {
                                        prdSlObj = new BasicDBObject();
                                        String stSrl = Utility.actualSerial(serialEntry.getKey().split("~")[0], String.valueOf(serialRange.get(0)), serialEntry.getKey().split("~")[1]);
                                        String endSrl = Utility.actualSerial(serialEntry.getKey().split("~")[0], String.valueOf(serialRange.get(1)), serialEntry.getKey().split("~")[1]);
                                        prdSlObj.put("prd_id", prdId);
                                        prdSlObj.put("prd_sl_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                                        prdSlObj.put("start", stSrl);
                                        prdSlObj.put("end", endSrl);
                                        prdSlObj.put("sl_exp_date", monthNameDateFormat.format(compactDateFormat.parse(expDt)));
                                        prdSlObj.put("sl_exp_dt_no", Long.parseLong(expDt));
                                        prdSlObj.put("crtd_dttm", timestampFormat.format(serialCreatedDate));
                                        prdSlObj.put("addnl_serials", new BasicDBList());
                                        prdSlList.add(prdSlObj);
                                    }
                                }
                            }
                        }
                    } else if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 1) {
                        if (!numericShortSerialsList.isEmpty()) {
                            List<List<Long>> groupedSerialsList = Utility.groupNumericShortSerials(numericShortSerialsList);
                            for (List<Long> serialRange : groupedSerialsList) {
                                prdSlObj = new BasicDBObject();
                                prdSlObj.put("prd_id", prdId);
                                prdSlObj.put("prd_sl_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                                prdSlObj.put("start", serialRange.get(0));
                                prdSlObj.put("end", serialRange.get(1));
                                prdSlObj.put("sl_exp_date", monthNameDateFormat.format(compactDateFormat.parse(expDt)));
                                prdSlObj.put("sl_exp_dt_no", Long.parseLong(expDt));
                                prdSlObj.put("crtd_dttm", timestampFormat.format(serialCreatedDate));
                                prdSlObj.put("addnl_serials", new BasicDBList());
                                prdSlList.add(prdSlObj);
                            }
                        }
                    }

                }
                batchDtlsObj.put("lead_no", 0);
                batchDtlsObj.put("storage_location", "");
                batchDtlsObj.put("exp_date", "31-Dec-2099");
                batchDtlsObj.put("qty", quantity);
                batchDtlsObj.put("prd_slnos", prdSlList);
                batchDtlsList.add(batchDtlsObj);

                orderItemObj.put("prd_qty", quantity);
                orderItemObj.put("batch_dtls", batchDtlsList);
                orderItemObj.put("batch_dtls", batchDtlsList);

                if (orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()) {
                    Map<String, BasicDBObject> validateSerialsresponseMap;
                    try {
                        responseBean = mongoUtil.validateSerialNumbers(batchDtlsList, interfaces, interfaceId, soId, transactionDate);
                        if (responseBean.getErrorCode() != null) {
                            return responseBean;
                        }
                        validateSerialsresponseMap = responseBean.getBaiscDBMap();
                    } catch (Exception e) {
                        String errorCode = e.getMessage().substring(0, e.getMessage().indexOf(","));
                        String errorMessage = e.getMessage().substring(e.getMessage().indexOf(",") + 1);
                        updateStatement = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and program_code = ? and file_id_n = ? and status = ?");
                        updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                        updateStatement.setString(2, errorCode);
                        updateStatement.setString(3, errorMessage);
                        updateStatement.setString(4, soIdKey);
                        updateStatement.setString(5, setPrdCode);
                        updateStatement.setLong(6, fileId);
                        updateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                        updateStatement.executeUpdate();
                        updateStatement.close();

                        responseBean.setErrorCode((errorCode != null && !errorCode.trim().isEmpty()) ? Long.valueOf(errorCode.trim()) : 212L);
                        responseBean.setErrorMessage(errorMessage);
                        return responseBean;
                    }
                    BasicDBList validPrdSlnoList = new BasicDBList();
                    Long validQuantity = 0L;
                    updateStatement = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and program_code = ? and file_id_n = ? and status = ? and serial_number = ?");
                    boolean exceptionFlag = false;
                    long updateCount = 0;
                    for (Map.Entry<String, BasicDBObject> validateSerialEntry : validateSerialsresponseMap.entrySet()) {
                        for (Object obj : prdSlList) {
                            BasicDBObject slObj = (BasicDBObject) obj;
                            if (validateSerialEntry.getKey().equalsIgnoreCase(slObj.get("start").toString() + "~" + slObj.get("end").toString())) {
                                BasicDBObject validateObj = validateSerialEntry.getValue();
                                if (validateObj.getBoolean("isValid")) {
                                    validPrdSlnoList.add(slObj);
                                    if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("1")) {
                                        Long startSrl = slObj.getLong("start");
                                        Long endSrl = slObj.getLong("end");
                                        Long diff = (endSrl - startSrl) + 1;
                                        validQuantity = validQuantity + diff;
                                    } else if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("2")) {
                                        String startStr = slObj.getString("start");
                                        String endStr = slObj.getString("end");
                                        Long startSrl = Long.parseLong(startStr.substring(4, 19));
                                        Long endSrl = Long.parseLong(endStr.substring(4, 19));
                                        Long diff = (endSrl - startSrl) + 1;
                                        validQuantity = validQuantity + diff;
                                    }
                                } else {
                                    if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("1")) {
                                        Long startSrl = slObj.getLong("start");
                                        Long endSrl = slObj.getLong("end");
                                        Long diff = endSrl - startSrl;
                                        for (Long ct = 0L; ct <= diff; ct++) {
                                            Long updtSrl = startSrl + ct;
                                            updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                            updateStatement.setString(2, IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString());
                                            updateStatement.setString(3, IntegrationConstants.INTERNAL_SERVER_ERR_MSG + validateObj.getString("err_msg"));
                                            updateStatement.setString(4, soIdKey);
                                            updateStatement.setString(5, setPrdCode);
                                            updateStatement.setLong(6, fileId);
                                            updateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                                            updateStatement.setString(8, updtSrl.toString());
                                            updateStatement.addBatch();
                                            if (updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL == 0) {
                                                updateStatement.executeBatch();
                                            }
                                            exceptionFlag = true;
                                        }
                                    } else if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("2")) {
                                        String startStr = slObj.getString("start");
                                        String endStr = slObj.getString("end");
                                        Long startSrl = Long.parseLong(startStr.substring(4, 19));
                                        Long endSrl = Long.parseLong(endStr.substring(4, 19));
                                        Long diff = endSrl - startSrl;
                                        for (Long ct = 0L; ct <= diff; ct++) {
                                            Long updtSrl = startSrl + ct;
                                            String actualSerial = Utility.actualSerial(startStr.substring(0, 4), updtSrl.toString(), startStr.substring(19, 20));
                                            updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                            updateStatement.setString(2, IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString());
                                            updateStatement.setString(3, IntegrationConstants.INTERNAL_SERVER_ERR_MSG + validateObj.getString("err_msg"));
                                            updateStatement.setString(4, soIdKey);
                                            updateStatement.setString(5, setPrdCode);
                                            updateStatement.setLong(6, fileId);
                                            updateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                                            updateStatement.setString(8, actualSerial);
                                            updateStatement.addBatch();
                                            if (updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL == 0) {
                                                updateStatement.executeBatch();
                                            }
                                            exceptionFlag = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL > 0) {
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
                    if (!validPrdSlnoList.isEmpty()) {
                        orderItemObj.append("prd_qty", validQuantity);
                        batchDtlsObj.append("qty", validQuantity);
                        batchDtlsObj.append("prd_slnos", validPrdSlnoList);
                        BasicDBList batchDtlsList2 = new BasicDBList();
                        batchDtlsList2.add(batchDtlsObj);
                        orderItemObj.append("batch_dtls", batchDtlsList2);
                        orderItemsList.add(orderItemObj);
                    }
                }
                if (orderType.longValue() == IntegrationConstants.SALES_RETURN_ORDER_TYPE.longValue()) {
                    updateSupplierFlag = true;
                } else if (orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {
                    updateSupplierFlag = true;
                }

                if (orderType.longValue() == IntegrationConstants.SALES_RETURN_ORDER_TYPE.longValue() || orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {
                    try {
                        responseBean = mongoUtil.updateSupplierAccountForInterface(orderItemObj, true, 174L, updateSupplierFlag);
                        if (responseBean.getErrorCode() != null) {
                            return responseBean;
                        }
                        orderItemsList.addAll(responseBean.getBaiscDBList());
                    } catch (Exception e) {
                        String errorCode = e.getMessage().substring(0, e.getMessage().indexOf(","));
                        String errorMessage = e.getMessage().substring(e.getMessage().indexOf(",") + 1);
                        updateStatement = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ? ,error_message = ? where so_id = ? and program_code = ? and file_id_n = ? and status = ?");
                        updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                        updateStatement.setString(2, errorCode);
                        updateStatement.setString(3, errorMessage);
                        updateStatement.setString(4, soIdKey);
                        updateStatement.setString(5, setPrdCode);
                        updateStatement.setLong(6, fileId);
                        updateStatement.setLong(7, IntegrationConstants.PROCESSED_STATUS);
                        updateStatement.executeUpdate();
                        updateStatement.close();

                        responseBean.setErrorCode((errorCode != null && !errorCode.trim().isEmpty()) ? Long.valueOf(errorCode) : 212L);
                        responseBean.setErrorMessage(errorMessage);
                        return responseBean;
                    }
                }
            }
            if (!orderItemsList.isEmpty()) {
                HashMap<String, List<BasicDBObject>> prdSlMap = mongoUtil.prepareSerialsWithSupplierGroup(orderItemsList);
                serialInfoList.addAll(mongoUtil.prepareCollectionData(prdSlMap, soId, false, null));

                orderObj.put("ord_items", orderItemsList);
                orderObj.put("src_system", IntegrationConstants.FOSS_SYSTEM);
                ordersObj.put("order", orderObj);
                ordersList.add(ordersObj);
                payloadObj.put("action", 1);
                payloadObj.put("orders", ordersList);
                envelopeObj.put("payload", payloadObj);
                headerObj = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.INTERFACE_CHANNEL);
                envelopeObj.put("header", headerObj);
                orderRequestObj.put("envelope", envelopeObj);
                convertedRequestData = JSON.serialize(orderRequestObj);
            }
            responseBean.setResponseData(convertedRequestData);
            return responseBean;
        } catch (Exception exception) {
            TLogger.error("Exception in prepareOrderRequestForVoucherStockDump :: " + exception.getMessage(), exception);
            throw new Exception(exception.getMessage(), exception);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (updateStatement != null) {
                updateStatement.close();
            }
            ResultSet resultSet = null;
            Map<String, BasicDBObject> validateSerialsresponseMap = null;
            Map<String, List<List<Long>>> serialsMap = null;
            List<List<Long>> groupedSerialsList = null;
            Set<String> expDateSet = null;
            List<String> numericLongSerialsList = null;
            List<Long> numericShortSerialsList = null;
            Long quantity = null;
            BasicDBObject orgLinkQry = null;
            DBObject orgLinkObj = null;
            BasicDBObject addnlParamsObj = null;
            BasicDBObject prdSlObj = null;
            BasicDBList prdSlList = null;
            BasicDBList prdTaxDtlsList = null;
            BasicDBObject prdTaxDtlsObj = null;
            BasicDBObject batchDtlsObj = null;
            BasicDBList batchDtlsList = null;
            BasicDBObject orderItemObj = null;
            BasicDBList orderItemsList = null;
            BasicDBObject orderObj = null;
            BasicDBObject ordersObj = null;
            BasicDBList ordersList = null;
            BasicDBObject payloadObj = null;
            BasicDBObject headerObj = null;
            BasicDBObject envelopeObj = null;
            BasicDBObject orderRequestObj = null;
            Long ordersCheck = null;
            Long orderItemsAccCheck = null;
            String fromRefCode = null;
            String toRefCode = null;
            String doId = null;
            String branchCode = null;
            String nominalValue = null;
            String stockTransferDate = null;
            SimpleDateFormat compactDateFormat = null;
            SimpleDateFormat isoDateFormat = null;
            SimpleDateFormat monthNameDateFormat = null;
            SimpleDateFormat timestampFormat = null;
            Date serialCreatedDate = null;
            HashMap<String, List<BasicDBObject>> prdSlMap = null;
            ResponseBean responseBean = null;
        }
    }
}
