package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

    private MongoUtil mongoUtil = new MongoUtil();
    private static final Long ACTIVE_STATUS = 174L;
    private static String STATUS = "status";
    private static String S_S_NOC = "snoc";

    public ResponseBean prepareStockEntryRequestForSpStockDump(String requestString, String validationString, Long orderType, Interfaces interfaces, Connection con, String fileId, Long interfaceId, Set<String> failedSoIdSet, List<DBObject> serialInfoDtlDBObjectList, Long totalStockForPurchase) throws Exception {

        BasicDBList orders = null;
        BasicDBList orderItems = null;
        BasicDBObject envelopeObj = null;
        BasicDBObject envelope = null;
        BasicDBObject payload = null;
        BasicDBObject header = null;
        BasicDBObject orderObj = null;
        BasicDBObject order = null;

        BasicDBObject sourceBasicDbObj = null;
        BasicDBObject sourceOrg = null;
        BasicDBObject sourceNode = null;
        BasicDBObject sourceAccoutn = null;

        BasicDBObject destBasicDbObj = null;
        BasicDBObject destOrg = null;
        BasicDBObject destNode = null;
        BasicDBObject destAccoutn = null;

        BasicDBObject addnl = null;
        BasicDBObject orgLinkQry = null;
        DBObject orgLinkObj = null;
        SimpleDateFormat format1 = null;
        SimpleDateFormat format = null;
        SimpleDateFormat transactionDateFormat = null;
        String[] highLevelStrArr = null;
        String[] insideStrArr = null;
        String payloadDate = null;
        HashMap<String, List<BasicDBObject>> map = null;
        ResponseBean responseBean = null;
        try {
            responseBean = new ResponseBean();
            envelopeObj = new BasicDBObject();
            envelope = new BasicDBObject();
            payload = new BasicDBObject();
            header = new BasicDBObject();
            orders = new BasicDBList();
            format = new SimpleDateFormat("yyyyMMdd");
            format1 = new SimpleDateFormat("yyyy-MM-dd");
            transactionDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

            if (requestString == null) {
                TLogger.error("Input String should not be empty..");
            }
            highLevelStrArr = requestString.split(IntegrationConstants.CSV_SPLITTER_1);
            
            // Split the first record into its fields
            insideStrArr = highLevelStrArr[0].split(IntegrationConstants.FIELD_SPLIT_DELIMITER);
            if (insideStrArr == null) {
                TLogger.error(IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG);
                throw new Exception(IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG);
            }
            if (mongoUtil == null) {
                mongoUtil = new MongoUtil();
            }
            
            responseBean = mongoUtil.getOrganizationDetails(insideStrArr[2], IntegrationConstants.FOSS_SYSTEM);
            if (responseBean.getErrorCode() != null) {
                return responseBean;
            }
            sourceBasicDbObj = (BasicDBObject) responseBean.getDataObject();
            sourceOrg = (BasicDBObject) sourceBasicDbObj.get("org");
            sourceNode = (BasicDBObject) sourceBasicDbObj.get("node");
            sourceAccoutn = (BasicDBObject) sourceBasicDbObj.get("account");
            responseBean = mongoUtil.getOrganizationDetails(insideStrArr[3], IntegrationConstants.FOSS_SYSTEM);
            if (responseBean.getErrorCode() != null) {
                return responseBean;
            }
            destBasicDbObj = (BasicDBObject) responseBean.getDataObject();
            destOrg = (BasicDBObject) destBasicDbObj.get("org");
            destNode = (BasicDBObject) destBasicDbObj.get("node");
            destAccoutn = (BasicDBObject) destBasicDbObj.get("account");

            if (orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {

                orgLinkQry = new BasicDBObject();
                List<Long> orgIds = new ArrayList<Long>();
                orgIds.add(sourceOrg.getLong("org_id"));
                orgIds.add(destOrg.getLong("org_id"));
                orgLinkQry.append("src_org_id", new BasicDBObject().append("$in", orgIds));
                orgLinkQry.append("dest_org_id", new BasicDBObject().append("$in", orgIds));
                orgLinkQry.append("link_types", 690);
                orgLinkQry.append(STATUS, ACTIVE_STATUS);
                orgLinkObj = mongoUtil.findOne(S_S_NOC, "org_links", orgLinkQry);

                if (orgLinkObj == null) {
                    responseBean.setErrorCode(IntegrationConstants.NOT_IN_RELATION_ORGS);
                    responseBean.setErrorMessage(IntegrationConstants.NOT_IN_RELATION_ORGS_ERR_MSG);
                    return responseBean;
                }
            }

            addnl = new BasicDBObject();
            addnl.append("branch_code", insideStrArr[4]);
            addnl.append("do_id", insideStrArr[0]);

            orderObj = new BasicDBObject();
            order = new BasicDBObject();
            order.append("src_system", IntegrationConstants.FOSS_SYSTEM);
            order.append("fm_acc_id", sourceAccoutn.get("_id"));
            order.append("reason", "");
            order.append("created_node_id", sourceNode.get("node_id"));
            order.append("supplr_ac_no", 0);
            order.append("ord_tax_v", 0);
            order.append("ord_name", validationString);
            order.append("to_acc_id", destAccoutn.get("_id"));
            order.append("ord_discount_v", 0);
            order.append("ord_type", orderType);
            order.append("to_org_id", destOrg.get("org_id"));
            order.append("ord_value", 0);
            order.append("ord_trans_ref", insideStrArr[1]);
            order.append("ord_delivery_dt", "");
            order.append("to_node", destNode.get("node_id"));
            order.append("addnl_param", addnl);
            order.append("ord_total_v", 0);
            order.append("ord_creatd_dt", format1.format(format.parse(insideStrArr[5])) + "T00:00:00.000Z");
            payloadDate = transactionDateFormat.format(format.parse(insideStrArr[5]));
            order.append("src_channel", "Interface");
            order.append("fm_node", sourceNode.get("node_id"));
            order.append("ord_comment", "");
            // Build the order items from the remaining part of the request
            responseBean = prepareOrderItemRequestForSpStockDump(highLevelStrArr[1], orderType, sourceOrg, sourceNode, sourceAccoutn, destOrg, destNode, destAccoutn, interfaces, con, fileId, interfaceId, insideStrArr[1], failedSoIdSet, payloadDate);
            if (responseBean.getErrorCode() != null) {
                return responseBean;
            }
            orderItems = (BasicDBList) responseBean.getDataList();
            if (!orderItems.isEmpty()) {
                map = mongoUtil.prepareSerialsWithSupplierGroup(orderItems);
                List<DBObject> list = mongoUtil.prepareCollectionData(map, insideStrArr[1], true,totalStockForPurchase);
                serialInfoDtlDBObjectList.addAll(list);
            } else {
                return responseBean;
            }
            order.append("ord_items", orderItems);
            orderObj.append("order", order);
            orders.add(orderObj);
            payload.append("action", 1);
            payload.append("orders", orders);
            header = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.INTERFACE_CHANNEL);
            envelope.append("header", header);
            envelope.append("payload", payload);
            envelopeObj.append("envelope", envelope);
            responseBean.setResponseData(JSON.serialize(envelopeObj));

            return responseBean;
        } catch (Exception e) {
            TLogger.error(e.getMessage(), e);
            throw new Exception(e.getMessage(), e);
        } finally {
            orders = null;
            orderItems = null;
            envelopeObj = null;
            envelope = null;
            payload = null;
            header = null;
            orderObj = null;
            order = null;
            sourceBasicDbObj = null;
            sourceOrg = null;
            sourceNode = null;
            sourceAccoutn = null;
            destBasicDbObj = null;
            destOrg = null;
            destNode = null;
            destAccoutn = null;
            addnl = null;
            orgLinkQry = null;
            orgLinkObj = null;
            format1 = null;
            format = null;
            highLevelStrArr = null;
            insideStrArr = null;
            map = null;
            responseBean = null;
        }
    }

}
