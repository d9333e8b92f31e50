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
import java.util.Map.Entry;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

    private MongoUtil mongoUtil = new MongoUtil();

    /**
     * Builds the order request for a voucher allocation dump from the database
     * rows and their serial data, validating the serials along the way.
     */
    public ResponseBean prepareOrderRequestForVoucherAllocDump(String soIdKey, String allocIdKey, Long fileId, Long interfaceId, Connection connection, Map<String, Set<String>> prdCodeExpDateMap, Map<String, BasicDBObject> prdCodeMap, Map<Long, BasicDBObject> prdCatMap, Map<String, BasicDBObject> orgMap, List<DBObject> serialInfoList, List<Long> transactionIdList, Interfaces interfaces, BasicDBObject paymentDateFlagObj, Boolean additionalFieldsFile) throws Exception {
        PreparedStatement statement = null, updateStatement = null;
        ResultSet resultSet = null;
        Map<String, BasicDBObject> validateSerialsresponseMap = null;
        Map<String, List<List<Long>>> serialsMap = null;
        List<List<Long>> groupedSerialsList = null;
        Set<String> expDateSet = null;
        List<String> numericLongSerialsList = null;
        List<Long> numericShortSerialsList = null;
        Long quantity = null;
        BasicDBObject addnlParamsObj = null, prdSlObj = null;
        BasicDBList prdSlList = null, prdTaxDtlsList = null;
        BasicDBObject prdTaxDtlsObj = null, batchDtlsObj = null;
        BasicDBList batchDtlsList = null;
        BasicDBObject orderItemObj = null;
        BasicDBList orderItemsList = null;
        BasicDBObject orderObj = null, ordersObj = null;
        BasicDBList ordersList = null;
        BasicDBObject payloadObj = null, headerObj = null, envelopeObj = null, orderRequestObj = null;
        ResponseBean responseBean = null;
        Long ordersCheck = null, orderItemsAccCheck = null;
        String fromRefCode = null, toRefCode = null, doId = null, soId = null, branchCode = null, nominalValue = null;
        SimpleDateFormat format = null, dateFormat = null, dateFormat1 = null, dateFormat2 = null;
        Date serialCrtdDt = null;
        String convertedRequestData = null;
        HashMap<String, List<BasicDBObject>> prdSlMap = null;
        String allocNo = null, allocDate = null;
        BasicDBObject paymentDtlsObj = null;
        String paymentDate = null;
        boolean paymentDateFlag = false;
        SimpleDateFormat paymentDateFormat = null, fossFormat = null;
        SimpleDateFormat validateSerialFormat = null;
        String transactionDate = null;
        Long orderType = null;
        try {
            responseBean = new ResponseBean();
            orderRequestObj = new BasicDBObject();
            envelopeObj = new BasicDBObject();
            headerObj = new BasicDBObject();
            payloadObj = new BasicDBObject();
            ordersList = new BasicDBList();
            ordersObj = new BasicDBObject();
            orderObj = new BasicDBObject();
            orderItemsList = new BasicDBList();
            ordersCheck = 0L;
            serialCrtdDt = new Date();
            paymentDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format = new SimpleDateFormat("yyyyMMdd");
            fossFormat = new SimpleDateFormat("dd-MMM-yy");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat1 = new SimpleDateFormat("dd-MMM-yyyy");
            dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            validateSerialFormat = new SimpleDateFormat("dd-MMM-yyyy");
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
            for (Entry<String, Set<String>> entry : prdCodeExpDateMap.entrySet()) {
                String setPrdCode = entry.getKey();
                orderItemObj = new BasicDBObject();
                batchDtlsList = new BasicDBList();
                batchDtlsObj = new BasicDBObject();
                prdSlList = new BasicDBList();
                prdTaxDtlsList = new BasicDBList();
                prdTaxDtlsObj = new BasicDBObject();
                orderItemsAccCheck = 0L;
                quantity = 0L;
                Long prdId = prdCodeMap.get(setPrdCode).getLong("prd_id");
                Long prdCtgrId = prdCodeMap.get(setPrdCode).getLong("prd_ctgr");
                orderItemObj.put("prd_id", prdId);
                orderItemObj.put("prd_ctgr_nm", prdCatMap.get(prdCtgrId).getString("description"));
                orderItemObj.put("isBundle", prdCodeMap.get(setPrdCode).getLong("isBundle"));
                orderItemObj.put("isChildProduct", false);
                orderItemObj.put("prd_nm", prdCodeMap.get(setPrdCode).getString("description"));
                orderItemObj.put("uom", prdCodeMap.get(setPrdCode).getLong("uom"));
                orderItemObj.put("prd_serial_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                orderItemObj.put("prd_ctgr", prdCtgrId);
                orderItemObj.put("serial_length", prdCodeMap.get(setPrdCode).getLong("serial_length"));
                orderItemObj.put("prd_prc_asgd", prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") != 0L ? prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") / 100 : 0L);
                orderItemObj.put("prd_actual_prc_asgd", prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") != 0L ? prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") / 100 : 0L);
                orderItemObj.put("prd_sl", prdCodeMap.get(setPrdCode).getLong("prd_sl"));
                orderItemObj.put("skuCode", setPrdCode);
                orderItemObj.put("prd_global", prdCodeMap.get(setPrdCode).getLong("prd_global"));
                if (prdCodeMap.get(setPrdCode).get("addnl_serial_qty") != null) {
                    orderItemObj.put("addnl_serial_count", prdCodeMap.get(setPrdCode).getLong("addnl_serial_qty"));
                }
                orderItemObj.put("apply_tax", prdCodeMap.get(setPrdCode).getLong("apply_tax"));
                orderItemObj.append("manage_inventory", true);
                orderItemObj.put("prd_gr_total", 0);
                prdTaxDtlsObj.put("desc", "NIL");
                prdTaxDtlsObj.put("value", 0L);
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
                Set<String> expDateSet1 = entry.getValue();
                for (String expDt : expDateSet1) {
                    numericLongSerialsList = new ArrayList<String>();
                    numericShortSerialsList = new ArrayList<Long>();
                    statement = connection.prepareStatement("select * from interface.alloc_dump_voucher where so_id = ? and alloc_no = ? and program_code = ? and file_id_n = ? and status = ? and product_expired_date = ?");
                    statement.setString(1, soIdKey);
                    statement.setString(2, allocIdKey);
                    statement.setString(3, setPrdCode);
                    statement.setLong(4, fileId);
                    statement.setLong(5, IntegrationConstants.PROCESSED_STATUS);
                    statement.setString(6, expDt);
                    resultSet = statement.executeQuery();
                    while (resultSet.next()) {
                        fromRefCode = IntegrationConstants.DWH_USER_CODE;
                        toRefCode = resultSet.getString("dealer_id");
                        doId = resultSet.getString("do_id");
                        soId = resultSet.getString("so_id");
                        branchCode = resultSet.getString("branch_code") != null ? resultSet.getString("branch_code") : "";
                        nominalValue = resultSet.getString("nominal_value");
                        allocNo = resultSet.getString("alloc_no");
                        allocDate = resultSet.getString("alloc_date");
                        paymentDate = resultSet.getString("payment_date") != null ? resultSet.getString("payment_date") : "";
                        if ((resultSet.getString("payment_date") == null || resultSet.getString("payment_date").trim().isEmpty()) && !paymentDateFlag) {
                            paymentDateFlag = true;
                        }
                        if (ordersCheck == 0) {
                            TLogger.debug("fromRefCode  :: " + fromRefCode);
                            orderObj.put("fm_node", orgMap.get(fromRefCode).getLong("node_id"));
                            orderObj.put("fm_acc_id", orgMap.get(fromRefCode).getLong("acc_id"));
                            orderObj.put("to_node", orgMap.get(toRefCode).getLong("node_id"));
                            orderObj.put("to_acc_id", orgMap.get(toRefCode).getLong("acc_id"));
                            orderObj.put("created_node_id", orgMap.get(fromRefCode).getLong("node_id"));
                            orderObj.put("to_org_id", orgMap.get(toRefCode).getLong("org_id"));
                            addnlParamsObj = new BasicDBObject();
                            paymentDtlsObj = new BasicDBObject();
                            if (paymentDate != null && !paymentDate.trim().isEmpty()) {
                                addnlParamsObj.put("payment_date", additionalFieldsFile ? paymentDateFormat.format(format.parse(paymentDate)) : paymentDateFormat.format(fossFormat.parse(paymentDate)));
                            }
                            addnlParamsObj.put("branch_code", branchCode);
                            addnlParamsObj.put("do_id", doId);
                            addnlParamsObj.put("alloc_id", allocNo);
                            orderObj.put("ord_trans_ref", soId + "~" + allocNo);
                            orderObj.put("addnl_param", addnlParamsObj);
                            orderObj.put("payment_dtls", paymentDtlsObj);
                            orderObj.put("ord_creatd_dt", (additionalFieldsFile ? dateFormat.format(format.parse(allocDate)) : dateFormat.format(fossFormat.parse(allocDate))) + "T00:00:00.000Z");
                            transactionDate = additionalFieldsFile ? validateSerialFormat.format(format.parse(allocDate)) : validateSerialFormat.format(fossFormat.parse(allocDate));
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
                            batchDtlsObj.append("batch", orgMap.get(toRefCode).get("org_id").toString());
                            orderItemObj.put("prd_mrp_prc", Double.parseDouble(nominalValue));
                        }
                        if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 2) {
                            numericLongSerialsList.add(resultSet.getString("serial_number"));
                        } else if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 1) {
                            numericShortSerialsList.add(Long.parseLong(resultSet.getString("serial_number")));
                        } else if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 0) {
                            prdSlObj = new BasicDBObject();
                            prdSlObj.put("prd_id", prdId);
                            prdSlObj.put("prd_sl_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                            prdSlObj.put("serial_no", resultSet.getString("serial_number"));
                            prdSlObj.put("sl_exp_date", dateFormat1.format(format.parse(expDt)));
                            prdSlObj.put("sl_exp_dt_no", Long.parseLong(expDt));
                            prdSlObj.put("crtd_dttm", dateFormat2.format(serialCrtdDt));
                            prdSlObj.put("addnl_serials", new BasicDBList());
                            prdSlList.add(prdSlObj);
                        }
                        ordersCheck++;
                        orderItemsAccCheck++;
                        quantity++;
                        transactionIdList.add(resultSet.getLong("alloc_dump_id"));
                    }
                    paymentDateFlagObj.append("paymentDateFlag", paymentDateFlag);
                    resultSet.close();
                    statement.close();
                    if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 2) {
                        if (!numericLongSerialsList.isEmpty()) {
                            serialsMap = Utility.groupNumericLongSerials(numericLongSerialsList);
                            for (Entry<String, List<List<Long>>> serialEntry : serialsMap.entrySet()) {
                                if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 2) {
                                    for (List<Long> serialRange : serialEntry.getValue()) {
                                        prdSlObj = new BasicDBObject();
                                        String stSrl = Utility.actualSerial(serialEntry.getKey().split("~")[0], String.valueOf(serialRange.get(0)), serialEntry.getKey().split("~")[1]);
                                        String endSrl = Utility.actualSerial(serialEntry.getKey().split("~")[0], String.valueOf(serialRange.get(1)), serialEntry.getKey().split("~")[1]);
                                        prdSlObj.put("prd_id", prdId);
                                        prdSlObj.put("prd_sl_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                                        prdSlObj.put("start", stSrl);
                                        prdSlObj.put("end", endSrl);
                                        prdSlObj.put("sl_exp_date", dateFormat1.format(format.parse(expDt)));
                                        prdSlObj.put("sl_exp_dt_no", Long.parseLong(expDt));
                                        prdSlObj.put("crtd_dttm", dateFormat2.format(serialCrtdDt));
                                        prdSlObj.put("addnl_serials", new BasicDBList());
                                        prdSlList.add(prdSlObj);
                                    }
                                }
                            }
                        }
                    } else if (prdCodeMap.get(setPrdCode).getLong("prd_sl_type") == 1) {
                        if (!numericShortSerialsList.isEmpty()) {
                            groupedSerialsList = Utility.groupNumericShortSerials(numericShortSerialsList);
                            for (List<Long> serialRange : groupedSerialsList) {
                                prdSlObj = new BasicDBObject();
                                prdSlObj.put("prd_id", prdId);
                                prdSlObj.put("prd_sl_type", prdCodeMap.get(setPrdCode).getLong("prd_sl_type"));
                                prdSlObj.put("start", serialRange.get(0));
                                prdSlObj.put("end", serialRange.get(1));
                                prdSlObj.put("sl_exp_date", dateFormat1.format(format.parse(expDt)));
                                prdSlObj.put("sl_exp_dt_no", Long.parseLong(expDt));
                                prdSlObj.put("crtd_dttm", dateFormat2.format(serialCrtdDt));
                                prdSlObj.put("addnl_serials", new BasicDBList());
                                prdSlList.add(prdSlObj);
                            }
                        }
                    }
                }
                batchDtlsObj.put("lead_no", 0);
                batchDtlsObj.put("storage_location", "");
                String expDate = "31-Dec-2099";
                batchDtlsObj.put("exp_date", expDate);
                batchDtlsObj.put("qty", quantity);
                batchDtlsObj.put("prd_slnos", prdSlList);
                batchDtlsList.add(batchDtlsObj);
                orderItemObj.put("prd_qty", quantity);
                orderItemObj.put("batch_dtls", batchDtlsList);
                orderItemObj.put("batch_dtls", batchDtlsList);
                if (orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()) {
                    try {
                        responseBean = mongoUtil.validateSerialNumbers(batchDtlsList, interfaces, interfaceId, soId + "~" + allocNo, transactionDate);
                        if (responseBean.getErrorCode() != null) {
                            return responseBean;
                        }
                        validateSerialsresponseMap = responseBean.getBaiscDBMap();
                    } catch (Exception exception) {
                        String errorCode = exception.getMessage().substring(0, exception.getMessage().indexOf(","));
                        String errorMessage = exception.getMessage().substring(exception.getMessage().indexOf(",") + 1);
                        updateStatement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and program_code = ? and file_id_n = ? and status = ?");
                        updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                        updateStatement.setString(2, errorCode);
                        updateStatement.setString(3, errorMessage);
                        updateStatement.setString(4, soIdKey);
                        updateStatement.setString(5, allocIdKey);
                        updateStatement.setString(6, setPrdCode);
                        updateStatement.setLong(7, fileId);
                        updateStatement.setLong(8, IntegrationConstants.PROCESSED_STATUS);
                        updateStatement.executeUpdate();
                        updateStatement.close();
                        responseBean.setErrorCode(errorCode != null && !errorCode.trim().isEmpty() ? Long.valueOf(errorCode.trim()) : 212L);
                        responseBean.setErrorMessage(errorMessage);
                        return responseBean;
                    }
                    BasicDBList validPrdSlnoList = new BasicDBList();
                    Long validQuantity = 0L;
                    boolean exceptionFlag = false;
                    updateStatement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and program_code = ? and file_id_n = ? and status = ? and serial_number = ?");
                    long updateCount = 0;
                    for (Entry<String, BasicDBObject> validateSerialentry : validateSerialsresponseMap.entrySet()) {
                        for (Object obj1 : prdSlList) {
                            BasicDBObject slObj = (BasicDBObject) obj1;
                            if (validateSerialentry.getKey().equalsIgnoreCase(slObj.get("start").toString() + "~" + slObj.get("end").toString())) {
                                BasicDBObject validateObj = validateSerialentry.getValue();
                                if (validateObj.getBoolean("isValid")) {
                                    validPrdSlnoList.add(slObj);
                                    if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("1")) {
                                        Long startSrl = slObj.getLong("start");
                                        Long endSrl = slObj.getLong("end");
                                        Long diff = endSrl - startSrl + 1;
                                        validQuantity += diff;
                                    } else if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("2")) {
                                        String startStr = slObj.getString("start");
                                        String endStr = slObj.getString("end");
                                        Long startSrl = Long.parseLong(startStr.substring(4, 19));
                                        Long endSrl = Long.parseLong(endStr.substring(4, 19));
                                        Long diff = endSrl - startSrl + 1;
                                        validQuantity += diff;
                                    }
                                } else {
                                    // Every serial of an invalid range is marked as failed
                                    if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("1")) {
                                        Long startSrl = slObj.getLong("start");
                                        Long endSrl = slObj.getLong("end");
                                        Long diff = endSrl - startSrl, ct = 0L;
                                        while (ct <= diff) {
                                            updateCount++;
                                            Long updtSrl = startSrl + ct;
                                            updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                            updateStatement.setString(2, IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString());
                                            updateStatement.setString(3, IntegrationConstants.INTERNAL_SERVER_ERR_MSG + validateObj.getString("err_msg"));
                                            updateStatement.setString(4, soIdKey);
                                            updateStatement.setString(5, allocIdKey);
                                            updateStatement.setString(6, setPrdCode);
                                            updateStatement.setLong(7, fileId);
                                            updateStatement.setLong(8, IntegrationConstants.PROCESSED_STATUS);
                                            updateStatement.setString(9, updtSrl.toString());
                                            updateStatement.addBatch();
                                            if (updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL == 0) {
                                                updateStatement.executeBatch();
                                            }
                                            exceptionFlag = true;
                                            ct++;
                                        }
                                    } else if (slObj.get("prd_sl_type").toString().equalsIgnoreCase("2")) {
                                        String startStr = slObj.getString("start");
                                        String endStr = slObj.getString("end");
                                        Long startSrl = Long.parseLong(startStr.substring(4, 19));
                                        Long endSrl = Long.parseLong(endStr.substring(4, 19));
                                        Long diff = endSrl - startSrl, ct = 0L;
                                        while (ct <= diff) {
                                            updateCount++;
                                            Long updtSrl = startSrl + ct;
                                            String actualSerial = Utility.actualSerial(startStr.substring(0, 4), updtSrl.toString(), startStr.substring(19, 20));
                                            updateStatement.setLong(1, IntegrationConstants.ERROR_STATUS);
                                            updateStatement.setString(2, IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString());
                                            updateStatement.setString(3, IntegrationConstants.INTERNAL_SERVER_ERR_MSG + validateObj.getString("err_msg"));
                                            updateStatement.setString(4, soIdKey);
                                            updateStatement.setString(5, allocIdKey);
                                            updateStatement.setString(6, setPrdCode);
                                            updateStatement.setLong(7, fileId);
                                            updateStatement.setLong(8, IntegrationConstants.PROCESSED_STATUS);
                                            updateStatement.setString(9, actualSerial);
                                            updateStatement.addBatch();
                                            if (updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL == 0) {
                                                updateStatement.executeBatch();
                                            }
                                            exceptionFlag = true;
                                            ct++;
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
                        BasicDBList batchDtlsList1 = new BasicDBList();
                        batchDtlsList1.add(batchDtlsObj);
                        orderItemObj.append("batch_dtls", batchDtlsList1);
                        orderItemsList.add(orderItemObj);
                    }
                }
            }

            if (!orderItemsList.isEmpty()) {
                prdSlMap = mongoUtil.prepareSerialsWithSupplierGroup(orderItemsList);
                serialInfoList.addAll(mongoUtil.prepareCollectionData(prdSlMap, soIdKey + "~" + allocIdKey, false, null));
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
            TLogger.error("Exception in prepareOrderRequestForVoucherAllocDump :: " + exception.getMessage(), exception);
            throw new Exception(exception.getMessage(), exception);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (updateStatement != null) {
                updateStatement.close();
            }
            resultSet = null;
            validateSerialsresponseMap = null;
            serialsMap = null;
            groupedSerialsList = null;
            expDateSet = null;
            numericLongSerialsList = null;
            numericShortSerialsList = null;
            quantity = null;
            addnlParamsObj = null;
            prdSlObj = null;
            prdSlList = null;
            prdTaxDtlsList = null;
            prdTaxDtlsObj = null;
            batchDtlsObj = null;
            batchDtlsList = null;
            orderItemObj = null;
            orderItemsList = null;
            orderObj = null;
            ordersObj = null;
            ordersList = null;
            payloadObj = null;
            headerObj = null;
            envelopeObj = null;
            orderRequestObj = null;
            ordersCheck = null;
            orderItemsAccCheck = null;
            fromRefCode = null;
            toRefCode = null;
            doId = null;
            soId = null;
            branchCode = null;
            nominalValue = null;
            format = null;
            dateFormat = null;
            dateFormat1 = null;
            dateFormat2 = null;
            serialCrtdDt = null;
            convertedRequestData = null;
            prdSlMap = null;
            responseBean = null;
        }
    }

}
