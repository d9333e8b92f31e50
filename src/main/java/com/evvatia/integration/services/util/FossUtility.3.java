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
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

/**
 * @filename FossUtility.java
 * @Description : This class will process Foss data
 */

public class FossUtility {

	private MongoUtil mongoUtil = new MongoUtil();

	public ResponseBean prepareStockEntryRequestForSpAllocDump(String FileData
			, String orderName, Long orderType, Interfaces interfaces,
			Connection con,String fullFileName,Long interfaceId,Set<String> failedSoIdSet,Set<String> failedAllocIdSet,List<DBObject> serialInfoList,Long blockSerialCnt,Boolean isAfeterNewChange) throws Exception {

		ResponseBean responseBean = null;
		BasicDBObject envelope = null;
		BasicDBObject envelopeWrapper = null;
		BasicDBObject payload = null;
		BasicDBObject header = null;
		BasicDBList orders = null;
		BasicDBObject orderObj = null;
		BasicDBObject order = null;

		BasicDBObject source = null;
		BasicDBObject sourceOrg = null;
		BasicDBObject sourceNode = null;
		BasicDBObject sourceAcc = null;
		BasicDBObject dest = null;
		BasicDBObject destOrg = null;
		BasicDBObject destNode = null;
		BasicDBObject destAcc = null;
		BasicDBList orderItems = null;
		BasicDBObject additionalParam = null;
		SimpleDateFormat format = null;
        SimpleDateFormat newFormat = null;
        SimpleDateFormat dateFormat = null;
        SimpleDateFormat paymntFormat = null;
        String[] sources = null;
        String[] fields = null;
        HashMap<String, List<BasicDBObject>> groupedProdAndSlno = null;
        SimpleDateFormat serialDateFormat = null;
        String paymentDate = null;

		try {
			responseBean = new ResponseBean();
			envelopeWrapper = new BasicDBObject();
			envelope = new BasicDBObject();
			payload = new BasicDBObject();
			header = new BasicDBObject();
			orders = new BasicDBList();
			format = new SimpleDateFormat("dd-MMM-yy");
			newFormat = new SimpleDateFormat("yyyyMMdd");
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			serialDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
			paymntFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (FileData == null) {
				TLogger.error("Input String should not be empty..");
			}
			sources = FileData.split(IntegrationConstants.CSV_SPLITTER_1);
			fields = sources[0].split(IntegrationConstants.FIELD_SPLIT_DELIMITER);
			if (fields == null) {
				TLogger.error(
						IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG);
				throw new Exception(
						IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG);
			}
			if (mongoUtil == null) {
				mongoUtil = new MongoUtil();
			}
			responseBean = mongoUtil.getOrganizationDetails(IntegrationConstants.DWH_USER_CODE,
					IntegrationConstants.FOSS_SYSTEM);
			if (responseBean.getErrorCode() != null) {
				return responseBean;
			}
			source = responseBean.getDataObject();
			sourceOrg = (BasicDBObject) source.get("org");
			sourceNode = (BasicDBObject) source.get("node");
			sourceAcc = (BasicDBObject) source.get("account");

			responseBean = mongoUtil.getOrganizationDetails(fields[3], IntegrationConstants.FOSS_SYSTEM);
			if (responseBean.getErrorCode() != null) {
				return responseBean;
			}
			dest = responseBean.getDataObject();
			destOrg = (BasicDBObject) dest.get("org");
			destNode = (BasicDBObject) dest.get("node");
			destAcc = (BasicDBObject) dest.get("account");

			additionalParam = new BasicDBObject();

			additionalParam.append("branch_code", fields[4]);
			additionalParam.append("do_id", fields[0]);
			additionalParam.append("type", fields[6]);
			if (fields[7] != null && !fields[7].trim().isEmpty())
				additionalParam.append("payment_date",isAfeterNewChange?paymntFormat.format(newFormat.parse(fields[7])):paymntFormat.format(format.parse(fields[7])));
			
			orderObj = new BasicDBObject();
			order = new BasicDBObject();
			order.append("src_system", IntegrationConstants.FOSS_SYSTEM);
			order.append("fm_acc_id", sourceAcc.get("_id"));
			order.append("reason", "");
			order.append("created_node_id", sourceNode.get("node_id"));
			order.append("supplr_ac_no", 0);
			order.append("ord_tax_v", 0);

			order.append("ord_name", orderName);
			order.append("to_acc_id", destAcc.get("_id"));
			order.append("ord_discount_v", 0);
			order.append("ord_type", orderType);
			order.append("to_org_id", destOrg.get("org_id"));
			order.append("ord_value", 0);
			order.append("ord_trans_ref", fields[1] + "~" + fields[2]);
			order.append("ord_delivery_dt", "");
			order.append("to_node", destNode.get("node_id"));
			order.append("addnl_param", additionalParam);
			order.append("ord_total_v", 0);
			order.append("ord_creatd_dt", isAfeterNewChange?dateFormat.format(newFormat.parse(fields[5])) + "T00:00:00.000Z":dateFormat.format(format.parse(fields[5])) + "T00:00:00.000Z");
			paymentDate=isAfeterNewChange?serialDateFormat.format(newFormat.parse(fields[5])):serialDateFormat.format(format.parse(fields[5]));
			order.append("src_channel", "Interface");
			order.append("fm_node", sourceNode.get("node_id"));
			order.append("ord_comment", "");

			responseBean = prepareOrderItemRequestForSpAllocDump(sources[1], orderType, sourceOrg, sourceNode, sourceAcc, destOrg, destNode,
					destAcc, interfaces,con,fullFileName,interfaceId,fields[1],failedSoIdSet,failedAllocIdSet,fields[2],paymentDate);
			if (responseBean.getErrorCode() != null) {
				return responseBean;
			}
			orderItems = responseBean.getDataList();
			if (orderItems.isEmpty()) {
				return responseBean;
			}
			groupedProdAndSlno = mongoUtil.prepareSerialsWithSupplierGroup(orderItems);
			serialInfoList.addAll(mongoUtil.prepareCollectionData(groupedProdAndSlno, fields[1]+"~"+fields[2], true, blockSerialCnt));
			
			order.append("ord_items", orderItems);
			orderObj.append("order", order);
			orders.add(orderObj);
			payload.append("action", 1);

			payload.append("orders", orders);

			header = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM,
					IntegrationConstants.INTERFACE_CHANNEL);
			envelope.append("header", header);
			envelope.append("payload", payload);
			envelopeWrapper.append("envelope", envelope);
			responseBean.setResponseData(JSON.serialize(envelopeWrapper));
			return responseBean;

		} catch (Exception e) {
			TLogger.error("Exception in prepareStockEntryRequestForSpAllocDump :: " + e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
		} finally {
			orders = null;
			orderItems = null;
			envelope = null;
			envelopeWrapper = null;
			payload = null;
			header = null;
			order = null;
			source = null;
			sourceOrg = null;
			sourceNode = null;
			sourceAcc = null;
			dest = null;
			destOrg = null;
			destNode = null;
			destAcc = null;
			additionalParam = null;
			sources = null;
			fields = null;
			groupedProdAndSlno = null;
			responseBean = null;
		}
	}
}
