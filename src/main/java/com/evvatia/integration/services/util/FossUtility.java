/*
 * Turns FOSS_SYSTEM stock and allocation data into serialized JSON order envelopes (envelope, then
 * header and payload, then one order with its ord_items) and writes rejections back into interface
 * staging tables through JDBC. Starter-pack requests arrive as delimited strings and are parsed
 * here. Voucher and stock-entry-upload orders are rebuilt from staging rows that the
 * validateOrgNodeProductData methods have first screened and marked. Every builder resolves
 * products and organisations through the shared mongoUtil field, validates serials or splits items
 * by supplier through it, appends serial records to a caller-owned list, and returns a
 * ResponseBean holding either an error code or the JSON in responseData.
 */
package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

import org.bson.BasicBSONObject;

/**
 * @filename FossUtility.java
 * @Description : This class will process Foss data
 */
public class FossUtility {

    // DATA OBJECTS AND VARIABLES
    private MongoUtil mongoUtil = new MongoUtil();
    /**
     * Status value treated as active by the org-link query and the serial-ledger status filter;
     * the voucher stock-dump builder and its supplier-update call pass 174 as a literal instead,
     * so changing this constant alone does not change those paths.
     */
    private static final Long ACTIVE_STATUS = 174L;
    /**
     * Field name of the status filter in the org-link query built by the starter-pack stock-dump
     * builder.
     */
    private static String STATUS = "status";
    /**
     * Database name handed to mongoUtil.findOne for the org_links lookup; the voucher stock-dump
     * builder passes the same "snoc" as a literal.
     */
    private static String S_S_NOC = "snoc";

    /**
     * Builds the order envelope for one starter-pack stock-dump record. requestString splits on
     * CSV_SPLITTER_1 into a header part and an items part, and header fields
     * (FIELD_SPLIT_DELIMITER) are read by position: 0 do_id, 1 transaction reference, 2 source org
     * code, 3 destination org code, 4 branch code, 5 a yyyyMMdd date. Any lookup error is returned
     * at once in its bean; on success responseData holds the JSON and serialInfoDtlDBObjectList
     * has gained the serial records of the accepted items.
     */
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
            // One input date feeds three formats: format reads the yyyyMMdd header field, format1
            // writes yyyy-MM-dd for ord_creatd_dt, and transactionDateFormat gives the dd-MMM-yyyy
            // form that serial validation receives. New instances per call keep the
            // non-thread-safe SimpleDateFormat confined to this call.
            format = new SimpleDateFormat("yyyyMMdd");
            format1 = new SimpleDateFormat("yyyy-MM-dd");
            transactionDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

            if (requestString == null) {
                TLogger.error("Input String should not be empty..");
            }
            // Only parts 0 and 1 of the split are used; a request without a second part makes
            // highLevelStrArr[1] throw further down, and the catch block rethrows that exception
            // wrapped.
            highLevelStrArr = requestString.split(IntegrationConstants.CSV_SPLITTER_1);
            
            // Split the first record into its fields
            insideStrArr = highLevelStrArr[0].split(IntegrationConstants.FIELD_SPLIT_DELIMITER);
            if (insideStrArr == null) {
                TLogger.error(IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG);
                throw new Exception(IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG);
            }
            // mongoUtil is the instance field shared by every method here; it is recreated only if
            // it was set to null, so the lookups below always have a helper to call.
            if (mongoUtil == null) {
                mongoUtil = new MongoUtil();
            }
            
            // The source org code (field 2) is resolved against FOSS_SYSTEM; a non-null error code
            // means the lookup failed and that same bean is handed back unchanged. On success the
            // data object holds org, node and account sub-documents, which supply org_id, node_id
            // and _id for the order.
            responseBean = mongoUtil.getOrganizationDetails(insideStrArr[2], IntegrationConstants.FOSS_SYSTEM);
            if (responseBean.getErrorCode() != null) {
                return responseBean;
            }
            sourceBasicDbObj = (BasicDBObject) responseBean.getDataObject();
            sourceOrg = (BasicDBObject) sourceBasicDbObj.get("org");
            sourceNode = (BasicDBObject) sourceBasicDbObj.get("node");
            sourceAccoutn = (BasicDBObject) sourceBasicDbObj.get("account");
            // The destination org (field 3) is resolved the same way, and its bean replaces the
            // source bean in responseBean, so an error set in the link check below lands on this
            // destination bean.
            responseBean = mongoUtil.getOrganizationDetails(insideStrArr[3], IntegrationConstants.FOSS_SYSTEM);
            if (responseBean.getErrorCode() != null) {
                return responseBean;
            }
            destBasicDbObj = (BasicDBObject) responseBean.getDataObject();
            destOrg = (BasicDBObject) destBasicDbObj.get("org");
            destNode = (BasicDBObject) destBasicDbObj.get("node");
            destAccoutn = (BasicDBObject) destBasicDbObj.get("account");

            // Only sell-in orders need the two orgs to be linked. Both src_org_id and dest_org_id
            // are matched with $in over the pair, so a link stored in either direction satisfies
            // the query, narrowed by link_types and ACTIVE_STATUS. Example: source org 11 and
            // destination org 22 match a stored link 11 to 22 as well as 22 to 11.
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

                // No matching link rejects the whole record with NOT_IN_RELATION_ORGS before any
                // order item or serial is built.
                if (orgLinkObj == null) {
                    responseBean.setErrorCode(IntegrationConstants.NOT_IN_RELATION_ORGS);
                    responseBean.setErrorMessage(IntegrationConstants.NOT_IN_RELATION_ORGS_ERR_MSG);
                    return responseBean;
                }
            }

            // addnl_param keeps the branch code (field 4) and the do_id (field 0) with the order.
            addnl = new BasicDBObject();
            addnl.append("branch_code", insideStrArr[4]);
            addnl.append("do_id", insideStrArr[0]);

            // Monetary fields start at zero and the account _id values fill fm_acc_id and
            // to_acc_id; field 1 becomes ord_trans_ref and is also the key passed down for
            // serial-failure updates and for the collection data.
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
            // The header date is parsed once as yyyyMMdd and written with a fixed midnight UTC
            // suffix, so ord_creatd_dt carries no time of day from the input; the same parse
            // yields payloadDate in dd-MMM-yyyy for serial validation.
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
            // When no item survives, for example every serial was rejected, the child's bean is
            // returned without responseData, so the caller sees neither an error code nor a
            // request to send.
            orderItems = (BasicDBList) responseBean.getDataList();
            if (!orderItems.isEmpty()) {
                // Serials are grouped per supplier by mongoUtil and turned into collection
                // documents keyed by the transaction reference; the caller's list grows before the
                // envelope is finished, so an exception after this point leaves those entries in
                // it.
                map = mongoUtil.prepareSerialsWithSupplierGroup(orderItems);
                List<DBObject> list = mongoUtil.prepareCollectionData(map, insideStrArr[1], true,totalStockForPurchase);
                serialInfoDtlDBObjectList.addAll(list);
            } else {
                return responseBean;
            }
            order.append("ord_items", orderItems);
            orderObj.append("order", order);
            orders.add(orderObj);
            // Every builder in this class puts action 1 in the payload, and the orders list holds
            // exactly this one order.
            payload.append("action", 1);
            payload.append("orders", orders);
            // The header uses FOSS_USER_ID, FOSS_SYSTEM and INTERFACE_CHANNEL; the stock-entry
            // upload builder uses a different user and channel.
            header = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.INTERFACE_CHANNEL);
            envelope.append("header", header);
            envelope.append("payload", payload);
            envelopeObj.append("envelope", envelope);
            // JSON.serialize from the MongoDB driver writes the nested BasicDBObjects into the
            // string that becomes the request body.
            responseBean.setResponseData(JSON.serialize(envelopeObj));

            return responseBean;
        } catch (Exception e) {
            // Every exception, including parse and index errors from the input, is logged and
            // rethrown with its message, so callers only ever see Exception.
            TLogger.error(e.getMessage(), e);
            throw new Exception(e.getMessage(), e);
        } finally {
            // Nulling locals in finally has no effect on the bean already chosen for return.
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


	/**
	 * Builds the order items for one starter-pack stock-dump record. requestString splits on
	 * CSV_SPLITTER_2 into product entries; each entry splits on CSV_SPLITTER_3 into a SKU and a
	 * serial block, the block on CSV_SPLITTER_5 into serial records, and each record on
	 * FIELD_SPLIT_DELIMITER into fields used as ICCID, MSISDN, IMSI and a yyyyMMdd expiry.
	 * Sales-return and sell-in items pass through updateSupplierAccountForInterface; stock-entry
	 * items are validated in chunks, with rejected serials written to sp_stock_dump. The first
	 * lookup or service error returns its bean.
	 */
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
		 // One timestamp is taken per call, so every serial built here carries the same crtd_dttm.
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

				// The SKU is resolved through mongoUtil; its data object carries a product
				// sub-document and a category sub-document, both read below.
				responseBean = mongoUtil.getProduct(productArr[0]);
				if (responseBean.getErrorCode() != null) {
					return responseBean;
				} else {// if product present then product Obj will not be null so no null check required for product and product
						// cat
					product = responseBean.getDataObject();
					productObj = (BasicDBObject) product.get("product");
					prodCatObj = (BasicDBObject) product.get("category");
					// Only the starter-pack category is accepted. The first product outside it
					// returns INVALID_PRD_CAT_ERR_CODE, and items already built for earlier
					// products are discarded with it.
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
				// Prices are stored in hundredths and divided by 100.0, giving a double: a
				// prd_prc_allc of 2550 becomes 25.5. prd_prc_asgd below is converted the same way.
				orderItem.append("prd_mrp_prc", productObj.getLong("prd_prc_allc") / 100.0);

				// Each item carries one fixed NIL VAT tax entry with value 0, matching the zero
				// tax and total fields set on the item.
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
				// The batch id is an org id as text: the destination org for stock entry, the
				// source org for every other order type.
				if(orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()){
					batchDetail.append("batch", destOrg.get("org_id").toString());
				}else{
					batchDetail.append("batch", sourceOrg.get("org_id").toString());
				}
				// Batch expiry is a fixed far-future string; the real per-serial expiry is stored
				// on each serial object below.
				batchDetail.append("exp_date", "31-Dec-2099");
				// prd_qty and qty start as the number of serial records; the stock-entry path
				// later replaces both with the number of serials that passed validation.
				serialsArr = productArr[1].split(IntegrationConstants.CSV_SPLITTER_5);
				orderItem.append("prd_qty", serialsArr.length);
				batchDetail.append("qty", serialsArr.length);
				serials = new BasicDBList();
				// count drives chunking: splitList gathers serials until
				// MAX_COUNT_FOR_SERIAL_VALIDATATION of them are collected, then is stored in
				// validateSerials and restarted.
				long count=0;
				splitList = new BasicDBList();
				validateSerials = new ArrayList<BasicDBList>();
				for (String serialInfo : serialsArr) {
					serialArr = serialInfo.split(IntegrationConstants.FIELD_SPLIT_DELIMITER);
					serial = new BasicDBObject();
					addnlSerials = new BasicDBList();
					// Stock-entry serials carry ICCID, MSISDN and IMSI as addnl_serials and are
					// keyed by the ICCID: as serial_no and prd_slno for character serial types,
					// otherwise as a one-item range whose start equals its end.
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
						// Expiry field 3 is parsed as yyyyMMdd and stored twice: as dd-MMM-yyyy
						// text and as the same eight digits in a long. A non-numeric or wrongly
						// shaped expiry throws, and the outer catch rethrows it, aborting the
						// whole record.
						serial.append("sl_exp_date", dateFormat2.format(dateFormat.parse(serialArr[3])));
						serial.append("sl_exp_dt_no", Long.parseLong(serialArr[3]));
						serial.append("crtd_dttm", dateFormat1.format(serialCrtdDt));
					} else {
						// Other order types keep an empty addnl_serial_nos list and branch on
						// serial type: numeric serials become Long start and end, character
						// serials a serial_no, anything else a String start and end. Fields 1 and
						// 2 of the record are not used on this path.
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
					// Each serial goes into the full list and into the current chunk. Example: if
					// the chunk limit were 500, 1200 serials would close chunks of 500 and 500
					// inside the loop, and the remaining 200 are added after it.
					serials.add(serial);
					splitList.add(serial);//to accumulate temporary serials
					count++;
					if(count%IntegrationConstants.MAX_COUNT_FOR_SERIAL_VALIDATATION==0){
						validateSerials.add(splitList);
						splitList = new BasicDBList();
					}
				}
				// The partial last chunk is kept; when the serial count is an exact multiple of
				// the limit, splitList is empty here and nothing more is added.
				if(splitList!=null && !splitList.isEmpty()){
					validateSerials.add(splitList);
				}
				// Until stock-entry validation replaces it, the batch holds every serial of the
				// product.
				batchDetail.append("prd_slnos", serials);
				// Sales-return and sell-in items are sent whole to
				// updateSupplierAccountForInterface, which returns the items to keep; all of them
				// are appended, so one input item can yield several. These paths skip chunked
				// serial validation.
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
					// Stock-entry items are validated chunk by chunk; the list of accepted serials
					// and the rejection counter restart for each product.
					validPrdSlnoList = new BasicDBList();
					updateCount = 0;
					// One statement per product gathers the error updates for rejected serials as
					// JDBC batches; rows are matched on so_id, SKU, file id, the PROCESSED status
					// and the ICCID.
					updateStatement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and program_code = ? and file_id = ? and status = ? and iccid = ?");// creating one prepare statement for batch update build for validate serial numbers
					// The same batchDetail object is reused for every chunk: qty and prd_slnos are
					// overwritten before each call and a new one-element list wraps it, so the
					// service only sees the current chunk.
					for(BasicDBList serialSplitList: validateSerials){ //because to limit the amount of data sent in a single call 
						batchDetail.append("qty",  serialSplitList.size());
						batchDetail.append("prd_slnos",  serialSplitList);
						batchDetails = new BasicDBList();
						batchDetails.add(batchDetail);
						BasicDBList prdSlnoList = (BasicDBList) batchDetail.get("prd_slnos");
						// Each chunk goes to the validation service with the SO id and the
						// dd-MMM-yyyy transaction date; an error code in the reply returns that
						// bean at once.
						responseBean = mongoUtil.validateSerialNumbers(batchDetails, publisherInterfaces, interfaceId, soId, transactionDate);

						if (responseBean.getErrorCode() != null) {
							return responseBean;
						} else {
							responseMap = responseBean.getBaiscDBMap(); // key: serial number, value: validation result with isValid and err_msg
							// Each response key is compared, ignoring case, with the start value
							// of every serial in the chunk, so matching costs response size times
							// chunk size; a serial with no matching key is neither kept nor
							// rejected.
							for (Map.Entry<String, BasicDBObject> entry : responseMap.entrySet()) {
								for (Object obj : prdSlnoList) {
									BasicDBObject slObj = (BasicDBObject) obj;
									if (entry.getKey().equalsIgnoreCase(slObj.getString("start"))) {
										BasicDBObject validateObj = entry.getValue();
										if (validateObj.getBoolean("isValid")) {
											validPrdSlnoList.add(slObj);
										} else {
											// A rejected serial becomes one batched update marking
											// its staging row ERROR_STATUS with SERVICE_ERR_CODE
											// and the service's err_msg appended to
											// SERVICE_ERR_MSG; the batch is executed each time
											// updateCount reaches a multiple of
											// BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL.
											updateCount++;
											updateStatement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
											updateStatement.setString(2, IntegrationConstants.SERVICE_ERR_CODE.toString());
											updateStatement.setString(3, IntegrationConstants.SERVICE_ERR_MSG + validateObj.getString("err_msg"));
											updateStatement.setString(4, soId);
											updateStatement.setString(5, productArr[0]);
											updateStatement.setString(6, fileId.toString());
											updateStatement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());
											// The response key, which matched the serial's start
											// value (its ICCID), identifies the row through the
											// iccid column.
											updateStatement.setString(8, entry.getKey());
											updateStatement.addBatch();
											if(updateCount%IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL==0){
												updateStatement.executeBatch();
											}
											// The SO id is trimmed before being recorded, and the
											// set keeps one entry per SO however many of its
											// serials fail.
											failedSoIdSet.add(soId.trim());
										}
									}
								}
							}
						}
					}
					// Flushes what the in-loop check left pending: with a batch size of 100 and
					// 250 rejections, batches ran at 100 and 200 and the last 50 run here; a zero
					// remainder means nothing is pending.
					if(updateCount%IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL>0){
						updateStatement.executeBatch();
					}
					// Closed here on the normal path and again in finally; JDBC treats closing an
					// already closed statement as a no-op.
					if(updateStatement!= null){
						updateStatement.close();
					}
					// Only validated serials stay: quantity and batch are rewritten from
					// validPrdSlnoList, and a product with no accepted serial is left out of the
					// result.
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
			// The bean returned is the last one from a service call or product lookup, now
			// carrying the accumulated items as its data list.
			responseBean.setDataList(orderItems);
			return responseBean;
		} catch (Exception e) {
			// Failures are logged with the method name and rethrown wrapped; the finally block
			// still closes the update statement.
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

	/**
	 * Builds the order envelope for one starter-pack allocation record. The source is the org
	 * behind DWH_USER_CODE rather than a record field; header fields are read by position: 0
	 * do_id, 1 SO id, 2 allocation id, 3 destination org code, 4 branch code, 5 order date, 6
	 * type, 7 optional payment date. isAfeterNewChange selects how both dates are parsed: yyyyMMdd
	 * when true, dd-MMM-yy when false. Rejected serials end up in failedSoIdSet and
	 * failedAllocIdSet through the item builder.
	 */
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
			// format reads dd-MMM-yy dates and newFormat yyyyMMdd ones; dateFormat,
			// serialDateFormat and paymntFormat write the order date, the validation date and the
			// payment timestamp.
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
			// The fixed DWH_USER_CODE is looked up as the source, so every allocation is issued
			// from that org.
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
			// The payment date is optional; when present it is reparsed with the format chosen by
			// isAfeterNewChange and written as yyyy-MM-dd HH:mm:ss, with time 00:00:00 because the
			// inputs carry no time.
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
			// The transaction reference joins SO id and allocation id with a tilde; the same
			// SO~alloc form keys the collection data below and the serial validation in the item
			// builder.
			order.append("ord_trans_ref", fields[1] + "~" + fields[2]);
			order.append("ord_delivery_dt", "");
			order.append("to_node", destNode.get("node_id"));
			order.append("addnl_param", additionalParam);
			order.append("ord_total_v", 0);
			// Both date paths end in yyyy-MM-dd plus a fixed midnight suffix; paymentDate here
			// holds the order date in dd-MMM-yyyy and is passed on as the transaction date for
			// serial validation.
			order.append("ord_creatd_dt", isAfeterNewChange?dateFormat.format(newFormat.parse(fields[5])) + "T00:00:00.000Z":dateFormat.format(format.parse(fields[5])) + "T00:00:00.000Z");
			paymentDate=isAfeterNewChange?serialDateFormat.format(newFormat.parse(fields[5])):serialDateFormat.format(format.parse(fields[5]));
			order.append("src_channel", "Interface");
			order.append("fm_node", sourceNode.get("node_id"));
			order.append("ord_comment", "");

			// Items come from the second part of FileData; the SO and allocation ids are passed so
			// the child can key rejected rows and fill the two failure sets.
			responseBean = prepareOrderItemRequestForSpAllocDump(sources[1], orderType, sourceOrg, sourceNode, sourceAcc, destOrg, destNode,
					destAcc, interfaces,con,fullFileName,interfaceId,fields[1],failedSoIdSet,failedAllocIdSet,fields[2],paymentDate);
			if (responseBean.getErrorCode() != null) {
				return responseBean;
			}
			orderItems = responseBean.getDataList();
			// No surviving item returns the child's bean without responseData and without adding
			// serial records.
			if (orderItems.isEmpty()) {
				return responseBean;
			}
			groupedProdAndSlno = mongoUtil.prepareSerialsWithSupplierGroup(orderItems);
			// Serial records are keyed by SO~alloc; blockSerialCnt is passed to
			// prepareCollectionData unchanged.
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

	/**
	 * Builds order items for one starter-pack allocation record with the same string layout as the
	 * stock-dump item builder: product entries on CSV_SPLITTER_2, SKU and serial block on
	 * CSV_SPLITTER_3, serial records on CSV_SPLITTER_5, then ICCID, MSISDN, IMSI and yyyyMMdd
	 * expiry per record. It has no order-type branches: every item goes into the destination org's
	 * batch, every serial is validated in chunks, and rejected serials are marked in
	 * sp_alloc_dump.
	 */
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
		// cnt is reused: first it numbers serials for chunking, then it is reset to count
		// rejections for batch flushing.
		int cnt = 0;															// Count
		boolean isValid = true;													// Is Valid
		BasicDBList prdSerList = null;											// Product Serial List
		BasicDBList validPrdSerList = null;										// Valid Product Serial List
		BasicDBList prdTaxDtlsList = null;										// Product Tax Details List
		BasicDBObject prdTaxDtlsObj = null;										// Product Tax Details Obj		
		// One creation timestamp shared by every serial of the call.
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
				// A failed SKU lookup ends the whole record; items built for earlier products are
				// dropped with it.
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
				// Stored prices are in hundredths; dividing by 100.0 turns 2550 into 25.5.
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
				// The batch is always the destination org id as text; there is no source-org case
				// in this builder.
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
					
					// Character serial types key each serial by the ICCID as serial_no and
					// prd_slno; other types use it as a range whose start equals its end.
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
					
					// A chunk closes every MAX_COUNT_FOR_SERIAL_VALIDATATION serials; with a limit
					// of 500, 1200 serials give chunks of 500 and 500 here and 200 after the loop.
					if(cnt % IntegrationConstants.MAX_COUNT_FOR_SERIAL_VALIDATATION == 0) { 
						splittedSerialList.add(prodSlnoTempList);
						
						prodSlnoTempList = new BasicDBList(); 
					}
				}
				
				// A non-empty remainder becomes the last chunk; when the count is an exact
				// multiple of the limit the temporary list is empty and nothing is added.
				if(prodSlnoTempList != null && !prodSlnoTempList.isEmpty())
					splittedSerialList.add(prodSlnoTempList);
				batchDtlsObj.append("prd_slnos", prodSerList);
				
				cnt = 0;
				validPrdSerList = new BasicDBList();
				// A new statement per product gathers error updates; rows are matched on SO id,
				// allocation id, SKU, file id, PROCESSED status and ICCID.
				stmt =  connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_id = ? and program_code = ? and file_id = ? and status = ? and iccid = ?");
				
				// VALIDATE PRODUCT SERIAL INFORMATION CHUNK BY CHUNK
				for(BasicDBList listSpPrdSerSplit : splittedSerialList) {
					// PREPARE PRODUCT OBJ WITH SPLITTED LIST
					batchDtlsObj.append("qty", listSpPrdSerSplit.size());
					// batchDtlsObj is overwritten per chunk and wrapped in a new one-element list,
					// so each validation call sees only that chunk.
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
							// Response keys are matched, ignoring case, against each serial's
							// start value; serials without a matching key are neither kept nor
							// rejected.
							if(prdSerValidationObjEntry.getKey().equalsIgnoreCase(indvPrdSerObj.getString("start"))) {
								BasicDBObject prdSerValidationObj = prdSerValidationObjEntry.getValue();
								isValid = prdSerValidationObj.getBoolean("isValid");
								// IF VALID, ADD IN SUCCESSFUL LIST
								if(isValid) {
									validPrdSerList.add(indvPrdSerObj);
								}
								// ELSE ADD IN ERROR LIST
								else {	
									// Each rejection adds one batched update setting ERROR_STATUS,
									// SERVICE_ERR_CODE and the service err_msg; the batch runs
									// whenever cnt reaches a multiple of
									// BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL.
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
									// SO and allocation ids go into separate caller sets; the SO
									// id is added here without trimming.
									failedAllocIdSet.add(allocId);
								}
							}
						}
					}
					
				}
				// FLUSH REMAINING REJECTED SERIAL UPDATES
				if((cnt % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL) > 0) { 
					// Example: with a batch size of 100 and 230 rejections, batches ran at 100 and
					// 200, leaving 30 for this call.
					stmt.executeBatch();
				}
				if(stmt != null) {
					stmt.close();
				}
				// UPDATE PRD ORDER ITEM SERIAL LENGTH AND PRODUCT QUANTITY SERIALS
				if(!validPrdSerList.isEmpty()) {
					orderItemObj.append("prd_qty", validPrdSerList.size()); 				// Put Count for Serialized Product
					batchDtlsObj.append("qty", validPrdSerList.size());				// Put Count for Serialized Product
					// Only the serials the service accepted replace the full list; a product with
					// no accepted serial adds no item.
					batchDtlsObj.append("prd_slnos", validPrdSerList);

					batchDtlsList = new BasicDBList();
					batchDtlsList.add(batchDtlsObj);
					
					orderItemObj.append("batch_dtls", batchDtlsList);
					
					// Finally Append the Order Item
					orderItemsList.add(orderItemObj);
				}
			}
			
			
			// The returned bean is the last validation or lookup bean, carrying the accumulated
			// items.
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
		// Collects the Long stored under key in every map value; the map keys are ignored and
		// equal ids collapse, so values holding 5, 5 and 7 give a set of two.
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
		// Collects node_id from each value of nodeMap, ignoring its Long keys; duplicates collapse
		// in the HashSet, whose iteration order is unspecified.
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
			// An empty set issues no statement. Otherwise the IN list gets one placeholder per id:
			// three ids give "so_id in (?,?,?)", bound as status at parameter 1, ids at 2 to 4 and
			// the file id at 5.
			if(!rejectedSoIdSet.isEmpty()) {
				stmt =  connection.prepareStatement("update interface.stock_dump_voucher set status = ? where so_id in (soIdset) and file_id_n = ?".replace("soIdset", String.join(",", Collections.nCopies(rejectedSoIdSet.size(), "?"))));
				int index = 1;
				stmt.setLong(index++,  IntegrationConstants.ERROR_STATUS);
				// Ids are bound in the set's iteration order; only their count has to match the
				// placeholders.
				for (String rejectedSoId : rejectedSoIdSet) {
					stmt.setString(index++, rejectedSoId);
				}
				stmt.setLong(index,  fileId);
				int rows = stmt.executeUpdate();
				TLogger.debug("Rows Updated - Rejected SoId :: " + rows);
			}				
		} catch(Exception e) {
			// Failures are logged at debug level with the statement text and not rethrown, so the
			// caller cannot tell whether any row was marked.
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
			// Each entry must be "so~alloc", and its two halves go into independent sets. Example:
			// {S1~A1, S1~A2} gives SO set {S1} and allocation set {A1, A2}, so the SQL reads
			// "so_id in (?) and alloc_no in (?,?)" with parameters status, S1, A1, A2, file id. An
			// entry without a tilde throws, and the catch below swallows it.
			for (String str : rejectedSoIdAllocIdSet) {
				rejectedSoIdSet.add(str.split("~")[0]);
				rejectedAllocIdSet.add(str.split("~")[1]);
			}
			if(!rejectedSoIdSet.isEmpty() && !rejectedAllocIdSet.isEmpty()) {
				tempSoIdSet = String.join(",", Collections.nCopies(rejectedSoIdSet.size(), "?"));
				tempAllocIdSet = String.join(",", Collections.nCopies(rejectedAllocIdSet.size(), "?"));
				// Because the two IN lists are independent, a row matches when its so_id is in the
				// SO set and its alloc_no is in the allocation set, whichever pair each value came
				// from.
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
			// Errors are logged at debug level and swallowed; nothing reports back to the caller.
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
			// Bill numbers are bound after the status, one placeholder each, with the file id
			// last: two bills give parameters status, first bill, second bill, file id.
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
			// Any failure is logged at debug level and swallowed, leaving the staging rows
			// unchanged.
			TLogger.debug("Exception occured while updating status in Voucher Alloc Dump with Rejected SoId~AllocId");
			TLogger.debug("SQL Query :: " + stmt);
			e.printStackTrace();
		} finally {
			stmt = null;
			tempBillNoSet = null;
		}
	}

	/**
	 * Check if a transaction with the given reference data is already pending, intermediate or completed
	 * @param conn database connection
	 * @param interfaces interface the transaction belongs to
	 * @param refData reference data of the transaction
	 * @return true if such a transaction exists, false otherwise or on error
	 */
	public Boolean checkDuplicateTransaction(Connection conn, Interfaces interfaces, String refData){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Boolean isDup = Boolean.FALSE;
		try{
			// The three status constants are written into the SQL text by string replace, so only
			// the interface id and the reference are bound; any matching row counts as a
			// duplicate.
			pstmt = conn.prepareStatement("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)".replace("statusIds", IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS 
					+ "," + IntegrationConstants.INTERMEDIATE_STATUS + "," + IntegrationConstants.COMPLETED_STATUS));
			pstmt.setLong(1, interfaces.getInterfaceId());
			pstmt.setString(2, refData);
			rs = pstmt.executeQuery();
			if(rs.next()){
				isDup = Boolean.TRUE;
			}
			// Statement and result set are closed only when the query succeeds; on an exception
			// the method prints it and returns FALSE, so a failed lookup reads as not a duplicate.
			pstmt.close();
			rs.close();
		}catch(Exception ex){
			TLogger.debug("Exception occured while verifying the transaction");
			ex.printStackTrace();
		}
		return isDup;
	}
	
	/**
	 * Validate org, node, account and product data of the voucher stock dump lines of a file.
	 * Invalid lines are marked as errored and their SO ids are added to the given set.
	 * @param conn database connection
	 * @param fileMstrId id of the file
	 */
	public void validateOrgNodeProductDataForVoucherStockDump(Connection conn, Long fileMstrId, Map<String, BasicDBObject> orgDetailsMap,
			Map<String, BasicDBObject> prdCdMap, Map<Long, BasicDBObject> prdCtgryMap, Set<String> existingProcessedPoIdForFileSet){
		// The maps come from the caller, keyed by dealer code, program code and category id, and
		// rows passing every check keep their PROCESSED status. Checks run in a fixed order and
		// stop at the first failure: source org, destination org, source node, destination node,
		// source account, destination account, product, category present, category equal to
		// VOUCHER_CATEGORY_ID, serial type not 2, then serial length for types 0 and 1. Exceptions
		// are logged and swallowed, leaving the set partly filled.
		PreparedStatement updatePrepStmt = null;
		PreparedStatement selectPrepStmt = null;
		ResultSet rs = null;
		String toCode = null;
		String fmCode = null;
		String prdCd = null;
		Long fmNodeId = null;
		Long toNodeId = null;
		Long fmAccId = null;
		Long toAccId = null;
		Long prdCtgry = null;
		Long prdSlLength = null;
		Long prdSlType = null;
		try{
			// Only rows still PROCESSED for this file are read, so rows marked by an earlier step
			// are skipped.
			selectPrepStmt = conn.prepareStatement("select stock_dump_id,dealer_id,source_dealer_id,program_code,so_id,serial_number from interface.stock_dump_voucher where file_id_n = ? and status = ?");
			selectPrepStmt.setLong(1, fileMstrId);
			selectPrepStmt.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			rs = selectPrepStmt.executeQuery();
			while(rs.next()){
				// check for each line item in the file, if the product IDs, product category, SKU for each line item is valid, then this line is processed, otherwise it's errored out.
				toCode = rs.getString("dealer_id");
				fmCode = rs.getString("source_dealer_id");
				prdCd = rs.getString("program_code");
				// Node and account ids are reset per row so a value from the previous row cannot
				// satisfy this row's checks.
				fmNodeId = null;
				toNodeId = null;
				fmAccId = null;
				toAccId = null;
				// Parameters 1 (ERROR_STATUS) and 4 (this row's stock_dump_id) are set up front;
				// each failing check only fills code and message, executes, clears parameters and
				// records the row's so_id.
				updatePrepStmt = conn.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where stock_dump_id = ?");
				updatePrepStmt.setLong(1, IntegrationConstants.ERROR_STATUS);
				updatePrepStmt.setLong(4, rs.getLong("stock_dump_id"));
				// A missing org entry covers both unknown and inactive dealers; the source is
				// checked first, so a row with two bad dealers reports only the source.
				if(null == orgDetailsMap.get(fmCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}else if(null == orgDetailsMap.get(toCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}else{
					// An id is taken only when the field exists and is non-null; otherwise it
					// stays null and one of the checks below rejects the row.
					if(orgDetailsMap.get(fmCode).containsField("node_id") && null != orgDetailsMap.get(fmCode).get("node_id"))
						fmNodeId = orgDetailsMap.get(fmCode).getLong("node_id");
					if(orgDetailsMap.get(toCode).containsField("node_id") && null != orgDetailsMap.get(toCode).get("node_id"))
						toNodeId = orgDetailsMap.get(toCode).getLong("node_id");
					if(orgDetailsMap.get(fmCode).containsField("acc_id") && null != orgDetailsMap.get(fmCode).get("acc_id"))
						fmAccId = orgDetailsMap.get(fmCode).getLong("acc_id");
					if(orgDetailsMap.get(toCode).containsField("acc_id") && null != orgDetailsMap.get(toCode).get("acc_id"))
						toAccId = orgDetailsMap.get(toCode).getLong("acc_id");
				}
				if(null == fmNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == toNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == fmAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == toAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == prdCdMap.get(prdCd)){
					updatePrepStmt.setString(2, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else
					prdCtgry = prdCdMap.get(prdCd).getLong("prd_ctgr");
				
				// Serial length and type are read only for rows whose product exists, since the
				// missing-product case has already continued.
				prdSlLength = prdCdMap.get(prdCd).getLong("serial_length");
				prdSlType = prdCdMap.get(prdCd).getLong("prd_sl_type");
				// The category must exist in prdCtgryMap and also equal VOUCHER_CATEGORY_ID; the
				// two failures carry different error codes.
				if(null == prdCtgryMap.get(prdCtgry)){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(prdCtgry.longValue() != IntegrationConstants.VOUCHER_CATEGORY_ID.longValue()){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CAT_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(prdSlType == 2){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CODE_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(prdSlType == 1 || prdSlType == 0){
					if(prdSlLength < rs.getString("serial_number").length()){
						updatePrepStmt.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
						updatePrepStmt.setString(3, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_MSG + prdSlLength);
						updatePrepStmt.executeUpdate();
						updatePrepStmt.clearParameters();
						existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
						continue;
					}
				}
			}
			if(null != updatePrepStmt)
				updatePrepStmt.close();
			if(null != rs)
				rs.close();
		}catch(SQLException e){
			// SQL and other exceptions are logged and printed but not rethrown, so the caller
			// continues with whatever rows were marked before the failure.
			TLogger.error("SQL Exception in validateOrgNodeProductDataForVoucherStockDump :: " + e);
			e.printStackTrace();
		}catch(Exception e){
			TLogger.error("Exception in validateOrgNodeProductDataForVoucherStockDump :: " + e);
			e.printStackTrace();
		}finally{
			updatePrepStmt = null;
			selectPrepStmt = null;
			rs = null;
			toCode = null;
			fmCode = null;
			prdCd = null;
			fmNodeId = null;
			toNodeId = null;
			fmAccId = null;
			toAccId = null;
			prdCtgry = null;
			prdSlLength = null;
			prdSlType = null;
		}
	}
	
	/**
	 * Validate org, node, account and product data of the voucher allocation dump lines of a file.
	 * Invalid lines are marked as errored and their "soId~allocNo" keys are added to the given set.
	 * @param conn database connection
	 * @param fileMstrId id of the file
	 */
	public void validateOrgNodeProductDataForVoucherAllocDump(Connection conn, Long fileMstrId, Map<String, BasicDBObject> orgDetailsMap,
			Map<String, BasicDBObject> prdCdMap, Map<Long, BasicDBObject> prdCtgryMap, Set<String> existingProcessedAllocIdForFileSet){
		// Same check sequence as the stock-dump validator, applied to alloc_dump_voucher. The
		// source code is DWH_USER_CODE for every row rather than a column, so if that code is
		// missing from orgDetailsMap every row fails the first check. Rejected rows are recorded
		// as "so_id~alloc_no", the form updateAllocDump splits.
		PreparedStatement updatePrepStmt = null;
		PreparedStatement selectPrepStmt = null;
		ResultSet rs = null;
		String toCode = null;
		String fmCode = null;
		String prdCd = null;
		Long fmNodeId = null;
		Long toNodeId = null;
		Long fmAccId = null;
		Long toAccId = null;
		Long prdCtgry = null;
		Long prdSlLength = null;
		Long prdSlType = null;
		try{
			// Only PROCESSED rows of this file are read; alloc_dump_id identifies each row for its
			// error update.
			selectPrepStmt = conn.prepareStatement("select alloc_dump_id,dealer_id,program_code,so_id,alloc_no,serial_number from interface.alloc_dump_voucher where file_id_n = ? and status = ?");
			selectPrepStmt.setLong(1, fileMstrId);
			selectPrepStmt.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			rs = selectPrepStmt.executeQuery();
			while(rs.next()){
				// check for each line item in the file, if the product IDs, product category, SKU for each line item is valid, then this line is processed, otherwise it's errored out.
				toCode = rs.getString("dealer_id");
				// The source code is the same for every row, so the source org, node and account
				// checks give the same result on each row.
				fmCode = IntegrationConstants.DWH_USER_CODE;
				prdCd = rs.getString("program_code");
				fmNodeId = null;
				toNodeId = null;
				fmAccId = null;
				toAccId = null;
				updatePrepStmt = conn.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?,error_message = ? where alloc_dump_id = ?");
				updatePrepStmt.setLong(1, IntegrationConstants.ERROR_STATUS);
				updatePrepStmt.setLong(4, rs.getLong("alloc_dump_id"));
				if(null == orgDetailsMap.get(fmCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					// The rejected key joins so_id and alloc_no with a tilde, matching the split
					// in updateAllocDump.
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}else if(null == orgDetailsMap.get(toCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}else{
					if(orgDetailsMap.get(fmCode).containsField("node_id") && null != orgDetailsMap.get(fmCode).get("node_id"))
						fmNodeId = orgDetailsMap.get(fmCode).getLong("node_id");
					if(orgDetailsMap.get(toCode).containsField("node_id") && null != orgDetailsMap.get(toCode).get("node_id"))
						toNodeId = orgDetailsMap.get(toCode).getLong("node_id");
					if(orgDetailsMap.get(fmCode).containsField("acc_id") && null != orgDetailsMap.get(fmCode).get("acc_id"))
						fmAccId = orgDetailsMap.get(fmCode).getLong("acc_id");
					if(orgDetailsMap.get(toCode).containsField("acc_id") && null != orgDetailsMap.get(toCode).get("acc_id"))
						toAccId = orgDetailsMap.get(toCode).getLong("acc_id");
				}
				if(null == fmNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == toNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == fmAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == toAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == prdCdMap.get(prdCd)){
					updatePrepStmt.setString(2, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else
					prdCtgry = prdCdMap.get(prdCd).getLong("prd_ctgr");
				
				prdSlLength = prdCdMap.get(prdCd).getLong("serial_length");
				prdSlType = prdCdMap.get(prdCd).getLong("prd_sl_type");
				if(null == prdCtgryMap.get(prdCtgry)){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(prdCtgry.longValue() != IntegrationConstants.VOUCHER_CATEGORY_ID.longValue()){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CAT_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(prdSlType == 2){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CODE_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(prdSlType == 1 || prdSlType == 0){
					if(prdSlLength < rs.getString("serial_number").length()){
						updatePrepStmt.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
						updatePrepStmt.setString(3, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_MSG + prdSlLength);
						updatePrepStmt.executeUpdate();
						updatePrepStmt.clearParameters();
						existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
						continue;
					}
				}
			}
			if(null != updatePrepStmt)
				updatePrepStmt.close();
			if(null != rs)
				rs.close();
		}catch(SQLException e){
			// Exceptions are logged and swallowed; rows checked before the failure keep their
			// updates.
			TLogger.error("SQL Exception in validateOrgNodeProductDataForVoucherAllocDump :: " + e);
			e.printStackTrace();
		}catch(Exception e){
			TLogger.error("Exception in validateOrgNodeProductDataForVoucherAllocDump :: " + e);
			e.printStackTrace();
		}finally{
			updatePrepStmt = null;
			selectPrepStmt = null;
			rs = null;
			toCode = null;
			fmCode = null;
			prdCd = null;
			fmNodeId = null;
			toNodeId = null;
			fmAccId = null;
			toAccId = null;
			prdCtgry = null;
			prdSlLength = null;
			prdSlType = null;
		}
	}

  /**
   * Screens PROCESSED stock_entry_upload rows of one file, marking the first problem found on a
   * row as ERROR_STATUS with a code and message and adding its bill_no to rejectedBillNoSet.
   * Checks run in order: from and to node, their accounts, product, category, then for serialised
   * products (prd_sl 1) the expiry date, serial presence, length, type-specific shape and range,
   * and the additional serial columns. Unlike the voucher validators, exceptions are rethrown, so
   * one bad row stops the scan for the rest of the file.
   */
  public void validateOrgNodeProductDataForStockEntryUpload(Connection connection, Long fileId, Map<String, BasicDBObject> nodeIdMap, Map<String, BasicDBObject> prdIdMap, Set<String> rejectedBillNoSet) throws Exception {
    TLogger.debug("Entry validateOrgNodeProductDataForStockEntryUpload...");

    PreparedStatement queryPS  = null;
    PreparedStatement updatePS = null;
    ResultSet SE_ServiceResultsSet = null;

    String toNode = null;
    String fromNode = null;
    String programId = null;

    BasicDBObject prdObj = null;
    Long prdSerialLength = null;
    Long prdSerialType = null;

    SimpleDateFormat sdf = null;
    Long startSerial = null;
    Long endSerial = null;
    Long rangeQty = null;
    Long quantity = null;

    BasicDBList addnlSerialList = null;
    BasicDBObject addnlSrlObj = null;
    Integer addnlSrlLength = null;

    try {

      // One query reads every column the checks need; stock_id_n identifies the row for its error
      // update.
      queryPS = connection.prepareStatement("select stock_id_n, from_node, to_node, bill_no, product_id, quantity, expiry_date, start_serial, end_serial, iccid_adnl_sn_1, msisdn_adnl_sn_2, imsi_adnl_sn_3, adnl_sn_4  from interface.stock_entry_upload where file_id_n = ? and status_n = ?");
      queryPS.setLong(1, fileId);
      queryPS.setLong(2, IntegrationConstants.PROCESSED_STATUS);
      SE_ServiceResultsSet = queryPS.executeQuery();

      while(SE_ServiceResultsSet.next()) {

        toNode = SE_ServiceResultsSet.getString("to_node");
        // A blank from_node falls back to DEFAULT_PRIMARY_NODE_ID, and nodeIdMap is keyed by the
        // node as text; the order builder applies the same fallback, so both see the same node.
        fromNode = ((SE_ServiceResultsSet.getString("from_node").trim().isEmpty()) ? IntegrationConstants.DEFAULT_PRIMARY_NODE_ID.toString() : SE_ServiceResultsSet.getString("from_node"));
        programId = SE_ServiceResultsSet.getString("product_id");

        // Status and row id are bound once per row; each failing check sets code and message,
        // executes, clears parameters, records the bill_no and moves to the next row.
        updatePS = connection.prepareStatement("update interface.stock_entry_upload set status_n = ?, error_code_v = ?, error_message_v = ? where stock_id_n = ?");
        updatePS.setLong(1, IntegrationConstants.ERROR_STATUS);
        // A missing map entry stands for an unknown or inactive node and is checked for the from
        // node first; a node entry without acc_id is rejected next, since get returns null both
        // for an absent key and a null value.
        updatePS.setLong(4, SE_ServiceResultsSet.getLong("stock_id_n"));

        //If fromNode/toNode is missing/inactive
        if(nodeIdMap.get(fromNode) == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "FROM_NODE = " + fromNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        } else if(nodeIdMap.get(toNode) == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "TO_NODE = " + toNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }

        //If fromNode/toNode's account id is inactive/null
        if(nodeIdMap.get(fromNode).get("acc_id") == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "FROM_NODE = " + fromNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        } else if(nodeIdMap.get(toNode).get("acc_id") == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "TO_NODE = " + toNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }

        //If program Id is missing/inactive
        if(prdIdMap.get(programId) == null) {
          updatePS.setString(2,  IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_MSG + "PROGRAM_ID = " + programId);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }
        // prdIdMap is keyed by the product_id column as text; a product with no category is
        // rejected before any serial checks.
        prdObj = prdIdMap.get(programId);

        //If program's product category is null
        if(prdObj.get("prd_ctgr") == null) {
          updatePS.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_MSG + "PROGRAM_ID = " + programId);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }

        // Only products with prd_sl 1 get expiry and serial checks; other products pass after the
        // node, account, product and category checks.
        if(prdObj.getLong("prd_sl") == 1) {

          // A blank expiry is reported as a missing mandatory field, before its shape is checked.
          if(SE_ServiceResultsSet.getString("expiry_date").trim().isEmpty()) {
            updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
            updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "EXPIRY_DATE");
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else if(!SE_ServiceResultsSet.getString("expiry_date").matches("[0-9]{2}-[0-9]{2}-[0-9]{4}")) {
            updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
            updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "EXPIRY_DATE = " + SE_ServiceResultsSet.getString("expiry_date"));
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else {
            sdf = new SimpleDateFormat("dd-MM-yyyy");
            // Lenient parsing is off, so an impossible day or month throws instead of rolling over
            // into the next month.
            sdf.setLenient(false);
            try {
              sdf.parse(SE_ServiceResultsSet.getString("expiry_date"));
            } catch (Exception e) {
              updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
              updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "EXPIRY_DATE = " + SE_ServiceResultsSet.getString("expiry_date"));
              updatePS.executeUpdate();
              //Clear old parameters
              updatePS.clearParameters();

              rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
              continue;
            }
          }

          prdSerialLength = prdObj.getLong("serial_length");
          prdSerialType = prdObj.getLong("prd_sl_type");

          // Both start and end serials are required for serialised products, even for type 0 where
          // they must be the same.
          if ((SE_ServiceResultsSet.getString("start_serial") == null || SE_ServiceResultsSet.getString("start_serial").trim().isEmpty())
            || (SE_ServiceResultsSet.getString("end_serial") == null || SE_ServiceResultsSet.getString("end_serial").trim().isEmpty())
          ) {

            updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
            updatePS.setString(3, "START_SERIAL and END_SERIAL are mandatory for "  + "PRODUCT_ID : " + programId);
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else if(SE_ServiceResultsSet.getString("start_serial").length() > prdSerialLength || SE_ServiceResultsSet.getString("end_serial").length() > prdSerialLength) {

            updatePS.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
            updatePS.setString(3, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_MSG + prdSerialLength);
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else if((prdSerialType == 2) && (SE_ServiceResultsSet.getString("start_serial").length() != prdSerialLength || SE_ServiceResultsSet.getString("end_serial").length() != prdSerialLength)) {
            updatePS.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
            updatePS.setString(3, "START_SERIAL and END_SERIAl length should be equal to " + prdSerialLength);
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else {

            // Serial type 0 takes one serial per row, so start and end must be identical text.
            if (prdSerialType == 0) {
    
              if(!SE_ServiceResultsSet.getString("start_serial").equals(SE_ServiceResultsSet.getString("end_serial"))) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, "START_SERIAL and END_SERIAL should be equal for character serialized PRODUCT_ID : " + programId);
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              }
            } else if (prdSerialType == 1) {
    
              // Type 1 serials must be all digits, and the inclusive range must equal the quantity
              // column: start 1001 and end 1010 give 1010 - 1001 + 1 = 10, so quantity must be 10.
              if(!SE_ServiceResultsSet.getString("start_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "START_SERIAL = " + SE_ServiceResultsSet.getString("start_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else if(!SE_ServiceResultsSet.getString("end_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "END_SERIAL = " + SE_ServiceResultsSet.getString("end_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else {

                // The quantity column is parsed as a long; a non-numeric value throws, and the
                // outer catch rethrows it.
                startSerial = Long.parseLong(SE_ServiceResultsSet.getString("start_serial"));
                endSerial = Long.parseLong(SE_ServiceResultsSet.getString("end_serial"));
                rangeQty = (endSerial - startSerial) + 1;
                quantity = Long.parseLong(SE_ServiceResultsSet.getString("quantity"));

                if(rangeQty.longValue() != quantity.longValue()) {
                  updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                  updatePS.setString(3, "START_SERIAL-END_SERIAL range and QUANTITY doesn't match");
                  updatePS.executeUpdate();
                  //Clear old parameters
                  updatePS.clearParameters();

                  rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                  continue;
                }

              }
            } else if (prdSerialType == 2) {
    
              // Type 2 serials must be all digits before their middle slice is compared with the
              // quantity.
              if(!SE_ServiceResultsSet.getString("start_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "START_SERIAL = " + SE_ServiceResultsSet.getString("start_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else if(!SE_ServiceResultsSet.getString("end_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "END_SERIAL = " + SE_ServiceResultsSet.getString("end_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else {
                /*
                 * Comparing the part of the serial from the 5th to the 19th character (15 characters)
                 */

                startSerial = Long.parseLong(SE_ServiceResultsSet.getString("start_serial").substring(4, 19));
                // Example: if the slices of start and end are 100 and 149, the range holds 50
                // serials and quantity must be 50. Serials shorter than 19 characters make
                // substring throw, which propagates out of the scan.
                endSerial = Long.parseLong(SE_ServiceResultsSet.getString("end_serial").substring(4, 19));
                rangeQty = (endSerial - startSerial) + 1;
                quantity = Long.parseLong(SE_ServiceResultsSet.getString("quantity"));

                if(rangeQty.longValue() != quantity.longValue()) {
                  updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                  updatePS.setString(3, "START_SERIAL-END_SERIAL range and QUANTITY doesn't match");
                  updatePS.executeUpdate();
                  //Clear old parameters
                  updatePS.clearParameters();

                  rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                  continue;
                }

              }
            }

            // addnl_sls holds the product's additional serial definitions; the row has four
            // additional serial columns, so more than four definitions reject it.
            if(prdObj.get("addnl_sls") != null) {
              addnlSerialList = (BasicDBList) prdObj.get("addnl_sls");
              if(addnlSerialList.size() > 4) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, "Invalid Product Definition for the PRODUCT_ID : " + programId);
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else {

                for(Object addnlSrl: addnlSerialList) {
                  addnlSrlObj = (BasicDBObject)addnlSrl;
                  // is_mandatory 1 makes the column required, and addnl_sl_length bounds its
                  // length.
                  boolean isMandatory = (addnlSrlObj.getLong("is_mandatory") == 1) ? true: false;
                  addnlSrlLength = (int) addnlSrlObj.getLong("addnl_sl_length");

                  // Definitions map to columns by description, ignoring case: ICCID to
                  // iccid_adnl_sn_1, MSISDN to msisdn_adnl_sn_2, IMSI to imsi_adnl_sn_3, anything
                  // else to adnl_sn_4. A value is rejected only when it is both longer than
                  // addnl_sl_length and not all digits; break ends the definition loop, which is
                  // the row's last check.
                  if(addnlSrlObj.getString("description").equalsIgnoreCase("ICCID")) {
                    if(isMandatory && SE_ServiceResultsSet.getString("iccid_adnl_sn_1").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "ICCID_ADNL_SN_1");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("iccid_adnl_sn_1").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("iccid_adnl_sn_1").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "ICCID_ADNL_SN_1 = " + SE_ServiceResultsSet.getString("iccid_adnl_sn_1"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  } else if(addnlSrlObj.getString("description").equalsIgnoreCase("MSISDN")) {
                    if(isMandatory && SE_ServiceResultsSet.getString("msisdn_adnl_sn_2").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "MSISDN_ADNL_SN_2");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("msisdn_adnl_sn_2").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("msisdn_adnl_sn_2").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "msisdn_adnl_sn_2 = " + SE_ServiceResultsSet.getString("msisdn_adnl_sn_2"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  } else if(addnlSrlObj.getString("description").equalsIgnoreCase("IMSI")) {
                    if(isMandatory && SE_ServiceResultsSet.getString("imsi_adnl_sn_3").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "IMSI_ADNL_SN_3");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("imsi_adnl_sn_3").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("imsi_adnl_sn_3").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "imsi_adnl_sn_3 = " + SE_ServiceResultsSet.getString("imsi_adnl_sn_3"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  } else {
                    if(isMandatory && SE_ServiceResultsSet.getString("adnl_sn_4").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "ADNL_SN_4");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("adnl_sn_4").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("adnl_sn_4").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "adnl_sn_4 = " + SE_ServiceResultsSet.getString("adnl_sn_4"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  }

                }
              }
            }

          }
        }
      }

      // Closes the last row's update statement and the result set once the scan finishes.
      if(updatePS != null) {
        updatePS.close();
      }
      if(SE_ServiceResultsSet != null) {
        SE_ServiceResultsSet.close();
      }

    } catch (SQLException sqle) {
      // Exceptions are logged and rethrown unchanged, so the caller sees the original SQLException
      // or other type.
      TLogger.error("SQL Exception in validateOrgNodeProductDataForStockEntryUpload :: "+ sqle);
      sqle.printStackTrace();
      throw sqle;
    } catch (Exception e) {
      TLogger.error("Exception in validateOrgNodeProductDataForStockEntryUpload :: "+ e);
      e.printStackTrace();
      throw e;
    } finally {
      queryPS  = null;
      updatePS = null;
      SE_ServiceResultsSet = null;

      toNode = null;
      fromNode = null;
      programId = null;

      prdObj = null;
      prdSerialLength = null;
      prdSerialType = null;

      sdf = null;
      startSerial = null;
      endSerial = null;
      rangeQty = null;
      quantity = null;

      addnlSerialList = null;
      addnlSrlObj = null;
      addnlSrlLength = null;
      TLogger.debug("Exit validateOrgNodeProductDataForStockEntryUpload...");
    }
  }

    /**
     * Builds the order envelope for one voucher SO from stock_dump_voucher rows of a file.
     * prdCodeMapSet maps each program code to its expiry dates; rows are read per code and date,
     * and the first row sets the parties and picks the order type (from DWH_USER_CODE: stock
     * entry; to it: sales return; otherwise sell-in), also written to ordTypeObj. Serials are
     * compressed into ranges; stock-entry items are validated and any rejection fails the SO,
     * while sales-return and sell-in items go through updateSupplierAccountForInterface.
     */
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
            // ordersCheck counts rows across all products, so only the SO's very first row fills
            // the order header and chooses the order type.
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
            // compactDateFormat reads the yyyyMMdd inputs; the others write the ISO order date,
            // the dd-MMM-yyyy serial and transaction dates, and the creation timestamp.
            SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat monthNameDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            SimpleDateFormat transactionDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            Date serialCreatedDate = new Date();

            // Header fields that no row can change are set before the product loop; parties, type
            // and dates come from the first row.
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

                // orderItemsAccCheck restarts per product, so each item takes its parties, batch
                // and MRP from its own first row.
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
                // prd_prc_asgd is integer-divided by 100 here, dropping the hundredths: 2550
                // becomes 25, where the starter-pack builders produce 25.5.
                orderItemObj.put("prd_prc_asgd", (prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") != 0) ? prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") / 100 : 0);
                orderItemObj.put("prd_actual_prc_asgd", (prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") != 0) ? prdCodeMap.get(setPrdCode).getLong("prd_prc_asgd") / 100 : 0);
                orderItemObj.put("prd_sl", prdCodeMap.get(setPrdCode).getLong("prd_sl"));
                orderItemObj.put("skuCode", setPrdCode);
                orderItemObj.put("prd_global", prdCodeMap.get(setPrdCode).getLong("prd_global"));
                // addnl_serial_count is written only when the product defines addnl_serial_qty.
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


                    // One query per program code and expiry date, so serials are grouped by expiry
                    // before being compressed into ranges; rows are limited to this SO, program
                    // code, file and the literal status 1301.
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
                        // A null branch_code becomes an empty string in addnl_param.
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

                            // The order type follows the first row's parties: source DWH_USER_CODE
                            // means stock entry, destination DWH_USER_CODE means sales return, any
                            // other pair means sell-in. Example: rows from DWH_USER_CODE to dealer
                            // D become a stock entry into D.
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
                            // The chosen type is written as text into the caller's ordTypeObj, so
                            // the caller learns it even when an error bean is returned later.
                            ordTypeObj.append("ord_type", orderType.toString());

                            //verifying that the orgs of toRefCode and fromRefCode are linked
                            if (orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {
                                // Sell-in needs an active link between the two orgs in either
                                // direction, built the same way as in the starter-pack stock-dump
                                // builder.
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
                                // Without a link only the current row is marked
                                // NOT_IN_RELATION_ORGS and the SO is returned as an error; the
                                // other rows of the SO keep their status.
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
                            // stock_transfer_date is read as yyyyMMdd; the order date gets a fixed
                            // midnight suffix, and the dd-MMM-yyyy form becomes the transaction
                            // date for validation.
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
                            // Batch account and supplier are the source account; the batch id is
                            // the destination org for stock entry and the source org otherwise.
                            batchDtlsObj.put("ac_no", orgMap.get(fromRefCode).getLong("acc_id"));
                            batchDtlsObj.put("supplr_ac_no", orgMap.get(fromRefCode).getLong("acc_id"));
                            batchDtlsObj.put("prd_sl", prdCodeMap.get(setPrdCode).getLong("prd_sl"));
                            orderItemObj.append("supplr_ac_no", orgMap.get(fromRefCode).getLong("acc_id"));

                            if (orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()) {
                                batchDtlsObj.append("batch", orgMap.get(toRefCode).get("org_id").toString());
                            } else {
                                batchDtlsObj.append("batch", orgMap.get(fromRefCode).get("org_id").toString());
                            }
                            // nominal_value of the item's first row becomes prd_mrp_prc as a
                            // double; a null or non-numeric value throws.
                            orderItemObj.put("prd_mrp_prc", Double.parseDouble(nominalValue));
                        }

                        // Serials are gathered by type: type 2 as text for long-serial grouping,
                        // type 1 as longs for short-serial grouping, and type 0 as one serial
                        // object per row.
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

                        // Every row read advances the order, item and quantity counters and adds
                        // its stock_dump_id to the caller's transactionIdList, before any
                        // validation.
                        ordersCheck++;
                        orderItemsAccCheck++;
                        quantity++;
                        transactionIdList.add(resultSet.getLong("stock_dump_id"));
                    }
                    statement.close();
                    resultSet.close();

                    // Type 2 serials are grouped by Utility.groupNumericLongSerials into a map
                    // whose key holds two parts joined by a tilde and whose values are [start,
                    // end] number pairs; Utility.actualSerial combines the key's parts with each
                    // number to give the range's first and last serial texts.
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
                        // Type 1 serials are grouped by Utility.groupNumericShortSerials; each
                        // returned list is read as start at index 0 and end at index 1 and stored
                        // as Long values.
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
                // quantity is the number of rows read for the product across all its expiry dates.
                batchDtlsObj.put("lead_no", 0);
                batchDtlsObj.put("storage_location", "");
                batchDtlsObj.put("exp_date", "31-Dec-2099");
                batchDtlsObj.put("qty", quantity);
                batchDtlsObj.put("prd_slnos", prdSlList);
                batchDtlsList.add(batchDtlsObj);

                orderItemObj.put("prd_qty", quantity);
                orderItemObj.put("batch_dtls", batchDtlsList);
                orderItemObj.put("batch_dtls", batchDtlsList);

                // Only stock-entry orders validate serials; the product's whole batch goes in one
                // call, with the last row's SO id as reference.
                if (orderType.longValue() == IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.longValue()) {
                    Map<String, BasicDBObject> validateSerialsresponseMap;
                    try {
                        responseBean = mongoUtil.validateSerialNumbers(batchDtlsList, interfaces, interfaceId, soId, transactionDate);
                        if (responseBean.getErrorCode() != null) {
                            return responseBean;
                        }
                        validateSerialsresponseMap = responseBean.getBaiscDBMap();
                    } catch (Exception e) {
                        // A thrown validation error is expected to carry "code,message"; every
                        // still-PROCESSED row of this SO and program code is marked with them, and
                        // the code, or 212 when blank, is returned as the SO's error.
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
                    // Rejected serials are marked one row at a time, matched by serial_number
                    // within this SO, program code, file and PROCESSED status.
                    updateStatement = connection.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and program_code = ? and file_id_n = ? and status = ? and serial_number = ?");
                    boolean exceptionFlag = false;
                    long updateCount = 0;
                    // Response keys have the form start~end and are compared, ignoring case, with
                    // each range built above.
                    for (Map.Entry<String, BasicDBObject> validateSerialEntry : validateSerialsresponseMap.entrySet()) {
                        for (Object obj : prdSlList) {
                            BasicDBObject slObj = (BasicDBObject) obj;
                            if (validateSerialEntry.getKey().equalsIgnoreCase(slObj.get("start").toString() + "~" + slObj.get("end").toString())) {
                                BasicDBObject validateObj = validateSerialEntry.getValue();
                                if (validateObj.getBoolean("isValid")) {
                                    validPrdSlnoList.add(slObj);
                                    // Accepted ranges add their inclusive size to validQuantity: a
                                    // type 1 range 1001 to 1010 adds 10, and type 2 ranges are
                                    // measured on characters 5 to 19 of each serial.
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
                                    // A rejected range is expanded back into single serials so
                                    // each staging row gets its own update: range 1001 to 1003
                                    // yields updates for 1001, 1002 and 1003, each marked
                                    // INTERNAL_SERVER_ERR_CODE with the service's err_msg.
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
                                            // Type 2 serial texts are rebuilt from the start
                                            // serial's first four characters, the middle number
                                            // and its twentieth character.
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
                    // Any rejected serial fails the whole SO with code 212 after the row updates,
                    // so no order is sent even for its accepted ranges.
                    if (exceptionFlag) {
                        responseBean.setErrorCode(212L);
                        responseBean.setErrorMessage("Error");
                        return responseBean;
                    }
                    // Quantity and batch are rewritten from the accepted ranges; an item is added
                    // only when at least one range passed.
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
                // Sales return and sell-in both set the update flag to true; stock entry leaves it
                // null and does not use it.
                if (orderType.longValue() == IntegrationConstants.SALES_RETURN_ORDER_TYPE.longValue()) {
                    updateSupplierFlag = true;
                } else if (orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {
                    updateSupplierFlag = true;
                }

                // Sales-return and sell-in items go to updateSupplierAccountForInterface with
                // status 174, and every item it returns is appended.
                if (orderType.longValue() == IntegrationConstants.SALES_RETURN_ORDER_TYPE.longValue() || orderType.longValue() == IntegrationConstants.SELL_IN_ORDER_TYPE.longValue()) {
                    try {
                        responseBean = mongoUtil.updateSupplierAccountForInterface(orderItemObj, true, 174L, updateSupplierFlag);
                        if (responseBean.getErrorCode() != null) {
                            return responseBean;
                        }
                        orderItemsList.addAll(responseBean.getBaiscDBList());
                    } catch (Exception e) {
                        // A thrown error is split at its first comma into code and message, and
                        // every PROCESSED row of this SO and program code is marked with them
                        // before the error returns.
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
            // The envelope is built only when at least one item survived; otherwise responseData
            // is set to null without an error code from this path.
            if (!orderItemsList.isEmpty()) {
                HashMap<String, List<BasicDBObject>> prdSlMap = mongoUtil.prepareSerialsWithSupplierGroup(orderItemsList);
                // Serial records are keyed by the last row's so_id and added to the caller's list.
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
            // Statements left open by an early return or an exception are closed here.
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

    /**
     * Builds the order request for a voucher allocation dump from the database
     * rows and their serial data, validating the serials along the way.
     */
    public ResponseBean prepareOrderRequestForVoucherAllocDump(String soIdKey, String allocIdKey, Long fileId, Long interfaceId, Connection connection, Map<String, Set<String>> prdCodeExpDateMap, Map<String, BasicDBObject> prdCodeMap, Map<Long, BasicDBObject> prdCatMap, Map<String, BasicDBObject> orgMap, List<DBObject> serialInfoList, List<Long> transactionIdList, Interfaces interfaces, BasicDBObject paymentDateFlagObj, Boolean additionalFieldsFile) throws Exception {
        // The order is always a stock entry from the DWH_USER_CODE org to the row's dealer, read
        // from rows of one SO and allocation pair. Dates are parsed as yyyyMMdd when
        // additionalFieldsFile is true and as dd-MMM-yy otherwise; paymentDateFlagObj receives
        // whether any row lacked a payment date, and every row id read is added to
        // transactionIdList.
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
            // Allocations are always stock entries, so type and name are set before any row is
            // read.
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
                    // Rows are narrowed to this SO, allocation, program code, file, PROCESSED
                    // status and expiry date.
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
                        // The flag turns true at the first row with a null or blank payment_date
                        // and stays true for the rest of the call.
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
                            // payment_date goes into addnl_param only when the first row has one,
                            // reformatted as yyyy-MM-dd HH:mm:ss; payment_dtls is an empty object.
                            if (paymentDate != null && !paymentDate.trim().isEmpty()) {
                                addnlParamsObj.put("payment_date", additionalFieldsFile ? paymentDateFormat.format(format.parse(paymentDate)) : paymentDateFormat.format(fossFormat.parse(paymentDate)));
                            }
                            addnlParamsObj.put("branch_code", branchCode);
                            addnlParamsObj.put("do_id", doId);
                            addnlParamsObj.put("alloc_id", allocNo);
                            // ord_trans_ref joins SO id and allocation number with a tilde, the
                            // same key used for validation and collection data.
                            orderObj.put("ord_trans_ref", soId + "~" + allocNo);
                            orderObj.put("addnl_param", addnlParamsObj);
                            orderObj.put("payment_dtls", paymentDtlsObj);
                            // alloc_date supplies both the order date, with a fixed midnight
                            // suffix, and the dd-MMM-yyyy transaction date for validation.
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
                            // The batch is always the destination org, matching the fixed
                            // stock-entry type.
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
                    // append replaces the same key after each expiry query, so the caller reads
                    // the flag as it stands after the last one.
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
                        // Validation uses the SO~alloc reference and the transaction date taken
                        // from the first row.
                        responseBean = mongoUtil.validateSerialNumbers(batchDtlsList, interfaces, interfaceId, soId + "~" + allocNo, transactionDate);
                        if (responseBean.getErrorCode() != null) {
                            return responseBean;
                        }
                        validateSerialsresponseMap = responseBean.getBaiscDBMap();
                    } catch (Exception exception) {
                        // A thrown error is split at its first comma into code and message,
                        // written to every PROCESSED row of this SO, allocation and program code,
                        // and returned with 212 as the code when the part before the comma is
                        // blank.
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
                                        // updateCount grows with each rejected serial, so the
                                        // batch runs at each multiple of
                                        // BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL: with 100 and a
                                        // rejected range of 250 serials, batches run at 100 and
                                        // 200 and the last 50 after the loops.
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
                    // Flushes the rejections the in-loop check left pending.
                    if (updateCount % IntegrationConstants.BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL > 0) {
                        updateStatement.executeBatch();
                    }
                    if (updateStatement != null) {
                        updateStatement.close();
                    }
                    // Any rejection fails the whole allocation with code 212, so its accepted
                    // ranges are not ordered.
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
                // Serial records are keyed by soIdKey~allocIdKey.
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

	/**
	 * Builds a stock-entry order for one bill from stock_entry_upload rows. prdIdMapSet lists the
	 * product ids on the bill; for each, the PROCESSED rows are either summed by their quantity
	 * column (non-serialised products) or turned into one serial object per row (prd_sl 1).
	 * Serialised products are validated per product, and any rejected entry marks its rows and
	 * fails the bill with 212. Items keep all their serials, and the header uses DEFAULT_USER_ID
	 * and UPLOAD_CHANNEL.
	 */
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
				// prd_sl decides the whole item: 1 means serialised, with serial type, length and
				// additional serial count; any other value gives a plain quantity item.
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

				// The product id is the key text parsed as a long, so a non-numeric key throws.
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

				// MRP comes from prd_prc_allc with integer division by 100, so 1999 becomes 19;
				// the voucher builders take MRP from nominal_value instead.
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

				// One query per product on the bill, restricted to PROCESSED rows of this file.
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
					// A blank from_node falls back to DEFAULT_PRIMARY_NODE_ID, as in the upload
					// validator, so both use the same node map key.
					fromNodeId = resultSet.getString("from_node").trim().isEmpty()
							? IntegrationConstants.DEFAULT_PRIMARY_NODE_ID.toString() : resultSet.getString("from_node");
					toNodeId = resultSet.getString("to_node");
					billDate = resultSet.getString("bill_date");

					// The bill's first row sets the order parties; bill_date is read as dd-MM-yyyy
					// for the order date and the dd-MMM-yyyy transaction date.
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

					// Each product's first row sets the item parties and batch; the batch id is
					// the to-node's org id.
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
						// Type 2 rows are ranges sized on characters 5 to 19 of each serial:
						// slices 100 and 149 add 50 to quantity, while start and end keep the full
						// serial texts.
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

							// Expiry is read as dd-MM-yyyy and stored both as dd-MMM-yyyy text and
							// as a yyyyMMdd long.
							prdSlObj.put("sl_exp_dt_no", Long.parseLong(
									dateFormat.format(format.parse(resultSet.getString("expiry_date")))));
						} else if (serialType == 1l) {
							// Type 1 rows are numeric ranges stored as Long start and end; 1001 to
							// 1010 adds 10 to quantity.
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
							// Type 0 rows hold one serial in start_serial, stored as both prd_slno
							// and serial_no, and add one to quantity.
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

						// For each additional serial definition of the product, a non-blank
						// matching column is added with the definition's id; ICCID, MSISDN and
						// IMSI are matched by description, and other definitions read adnl_sn_4.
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
						// Non-serialised rows add their quantity column; no serial objects are
						// built.
						quantity += Long.parseLong(resultSet.getString("quantity"));
					}
					ordersCheck++;
					orderItemsAccCheck++;
					// Every row read adds its stock_id_n to the caller's list, before validation.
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

				// Only serialised products are validated, with the bill number as reference.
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

					// Rows are matched by bill, product, file, PROCESSED status and exact start
					// and end serial text.
					updateStatement = connection
							.prepareStatement("update interface.stock_entry_upload set status_n = ?, error_code_v = ?"
									+ ", error_message_v = ? where bill_no = ? and product_id = ? and start_serial = ? and end_serial = ?"
									+ " and file_id_n = ? and status_n = ?");
					// Each response entry is judged on its own isValid flag, and the rejected
					// serial comes from the entry's value (prd_slno for type 0, start and end
					// otherwise) rather than from the list built above.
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

							// The batch runs at each multiple of
							// BATCH_SIZE_FOR_UPDATE_VALIDATE_SERIAL, and the remainder is flushed
							// after the loop.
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

					// Any rejection fails the whole bill with code 212 after its rows are marked.
					if (exceptionFlag) {
						responseBean.setErrorCode(212L);
						responseBean.setErrorMessage("Error");
						return responseBean;
					}
				}

				// Items are added with all their serials; validation does not trim them.
				orderItemsList.add(orderItemObj);
			}

			if (!orderItemsList.isEmpty()) {
				prdSlMap = mongoUtil.prepareSerialsWithSupplierGroup(orderItemsList);

				// Serial records are keyed by the bill number.
				serialInfoList.addAll(mongoUtil.prepareCollectionData(prdSlMap, billNo, false, null));

				orderObj.put("ord_items", orderItemsList);
				orderObj.put("src_system", IntegrationConstants.FOSS_SYSTEM);
				ordersObj.put("order", orderObj);

				ordersList.add(ordersObj);

				payloadObj.put("action", 1);
				payloadObj.put("orders", ordersList);
				envelopeObj.put("payload", payloadObj);
				// Uploads use DEFAULT_USER_ID and UPLOAD_CHANNEL in the header, where the other
				// builders use FOSS_USER_ID and INTERFACE_CHANNEL.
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
			// Statements are closed here as well; the result set is closed only on the normal
			// path.
			if (statement != null) {
				statement.close();
			}

			if (updateStatement != null) {
				updateStatement.close();
			}
		}
	}

	/**
	 * ORG_ID, _ID and PRD_ID are the field names read by validateSerialsExistOrNot.
	 */
	private static final String ORG_ID = "org_id";

	private static final String _ID = "_id";

	private static final String NODE_ID = "node_id";
	private static final String PRD_ID = "prd_id";

	//for Voucher
	public void updatePaymentDetailsForVoucher (String soId, String allocId, String paymentDate, Long fileId, Interfaces interfaces, Connection connection, DataPublisher dataPublisher, String updatePaymentDtUrl, Boolean additionalFieldsFile) throws Exception{

		// Sends one voucher allocation's payment date to the payment-update service and records
		// the result in alloc_dump_voucher. A payment date not before now marks the PROCESSED rows
		// INVALID_PAYMENT_DT without calling the service. After the call, a publisher status of
		// Error or a res_code other than "100" marks the rows ERROR_STATUS; "100" marks them
		// COMPLETED_STATUS and moves the tr_interface_summary entry from INTERMEDIATE to COMPLETED
		// with the file id in ref_data3_n. Exceptions are logged and rethrown.
		ResponseBean responseBean = null;
		PreparedStatement statement = null;
		BasicDBObject orderObj = null;
		BasicDBObject payloadObj = null;
		BasicDBObject headerObj = null;
		BasicDBObject envelopeObj = null;
		SimpleDateFormat fossFormat = null;
		SimpleDateFormat tnmFormat = null;
		SimpleDateFormat paymentDateFormat = null;
		BasicDBObject updatePaymentReqObj = null;
		String paymentDtUpdateRequest = null;
		BasicDBObject responseObj = null;
		
		try{
			TLogger.debug("Entry updatePaymentDetailsForVoucher..");

			updatePaymentReqObj = new BasicDBObject();
			envelopeObj = new BasicDBObject();
			headerObj = new BasicDBObject();
			payloadObj = new BasicDBObject();
			orderObj = new BasicDBObject();
			fossFormat = new SimpleDateFormat("dd-MMM-yy");
			tnmFormat =  new SimpleDateFormat("yyyyMMdd");
			paymentDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// The before-now check reads paymentDate as dd-MMM-yy; the value sent is reformatted
			// with the format chosen by additionalFieldsFile.
			if(fossFormat.parse(paymentDate).before(new Date())){

				orderObj.put("trans_ref_id", soId + "~" + allocId);
				orderObj.put("payment_date", ((additionalFieldsFile)?paymentDateFormat.format(tnmFormat.parse(paymentDate)) : paymentDateFormat.format(fossFormat.parse(paymentDate))));

				payloadObj.put("order", orderObj);
				envelopeObj.put("payload", payloadObj);

				headerObj = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.INTERFACE_CHANNEL);

				envelopeObj.put("header", headerObj);
				updatePaymentReqObj.put("envelope", envelopeObj);

				paymentDtUpdateRequest = JSON.serialize(updatePaymentReqObj);

				TLogger.debug("Invoking Update Payment date webservice..");

				// processRequest gets null as its first argument, then the JSON body, the target
				// URL and the interface id; the returned bean's status and responseData decide the
				// row update below.
				responseBean = dataPublisher.processRequest(null, paymentDtUpdateRequest, updatePaymentDtUrl, interfaces.getInterfaceId());

				statement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");

				// Publisher failures store the bean's error code, or "212", and a message passed
				// through Utility.getMessage, or a default text.
				if("Error".equalsIgnoreCase(responseBean.getStatus())){

					TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
					TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
					statement.setString(2, (responseBean.getErrorCode() != null)?responseBean.getErrorCode().toString():"212");
					statement.setString(3, (responseBean.getErrorMessage() != null)?Utility.getMessage(responseBean.getErrorMessage().toString()):"Internal Server Error...");	
					statement.setLong(1, IntegrationConstants.ERROR_STATUS);
					statement.setString(4, soId);
					statement.setString(5, allocId);
					statement.setLong(6, fileId);
					statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

					statement.executeUpdate();

				}else{
					responseObj = (BasicDBObject) JSON.parse(responseBean.getResponseData());

					// res_code and res_msg come from the service's JSON reply; res_msg goes
					// through Utility.getMessage.
					statement.setString(2, (responseObj.get("res_code").toString() != null)?responseObj.get("res_code").toString():"212");
					statement.setString(3, (responseObj.get("res_msg") != null)?Utility.getMessage(responseObj.get("res_msg").toString()):"Internal Server Error...");	

					// Only res_code "100" completes the allocation; any other code marks it
					// ERROR_STATUS with that code and message.
					if(responseObj.get("res_code").toString().equalsIgnoreCase("100")){
						statement.setLong(1, IntegrationConstants.COMPLETED_STATUS);
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setLong(6, fileId);
						statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

						statement.executeUpdate();
						// The summary entry keyed by SO~alloc moves from INTERMEDIATE_STATUS to
						// COMPLETED_STATUS and records the file id.
						statement = connection.prepareStatement("update interface.tr_interface_summary set status_n = ?, ref_data3_n = ?  where interface_id_n = ? and ref_data1_v = ? and status_n = ? ");
						statement.setLong(1, IntegrationConstants.COMPLETED_STATUS);
						statement.setLong(2, fileId);
						statement.setLong(3, interfaces.getInterfaceId());
						statement.setString(4, soId + "~" + allocId);
						statement.setLong(5, IntegrationConstants.INTERMEDIATE_STATUS);
						statement.executeUpdate();
						statement.close();

					}else{
						statement.setLong(1, IntegrationConstants.ERROR_STATUS);
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setLong(6, fileId);
						statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

						statement.executeUpdate();
					}
				}
			}else{
				// A payment date not before now is rejected without calling the service.
				statement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
				statement.setLong(1, IntegrationConstants.ERROR_STATUS);
				statement.setString(2, IntegrationConstants.INVALID_PAYMENT_DT_ERR_CODE.toString());
				statement.setString(3, IntegrationConstants.INVALID_PAYMENT_DT_ERR_MSG);
				statement.setString(4, soId);
				statement.setString(5, allocId);
				statement.setLong(6, fileId);
				statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

				statement.executeUpdate();
				statement.close();
			}
		}catch(Exception e){
			TLogger.error("Error Occured in updatePaymentDetailsForVoucher : ", e);
			throw e;
		}finally{
			TLogger.debug("Exit updatePaymentDetailsForVoucher..");
			dataPublisher = null;
			responseBean = null;
			statement = null;
			orderObj = null;
			payloadObj = null;
			headerObj = null;
			envelopeObj = null;
			fossFormat = null;
			tnmFormat = null;
			paymentDateFormat = null;
			updatePaymentReqObj = null;
			paymentDtUpdateRequest = null;
			responseObj = null;
		}
	}

	//for starter pack
	public void updatePaymentDetailsForStarterPack (String soId, String allocId, String paymentDate, Long fileId, Interfaces interfaces, Connection connection, DataPublisher dataPublisher, String updatePaymentDtUrl, Boolean additionalFieldsFile) throws Exception{

		// Starter-pack counterpart of the voucher payment update, writing to sp_alloc_dump, which
		// keys rows by so_id, alloc_id and file_id with status values bound as text. Here the
		// before-now check parses paymentDate with the same format as the value sent: yyyyMMdd
		// when additionalFieldsFile is true, dd-MMM-yy otherwise. The service reply decides the
		// update exactly as in the voucher version, and exceptions are logged and rethrown.
		ResponseBean responseBean = null;
		PreparedStatement statement = null;
		BasicDBObject orderObj = null;
		BasicDBObject payloadObj = null;
		BasicDBObject headerObj = null;
		BasicDBObject envelopeObj = null;
		SimpleDateFormat fossFormat = null;
		SimpleDateFormat tnmFormat = null;
		SimpleDateFormat paymentDateFormat = null;
		BasicDBObject updatePaymentReqObj = null;
		String paymentDtUpdateRequest = null;
		BasicDBObject responseObj = null;
		
		try{
			TLogger.debug("Entry updatePaymentDetailsForStarterPack..");

			updatePaymentReqObj = new BasicDBObject();
			envelopeObj = new BasicDBObject();
			headerObj = new BasicDBObject();
			payloadObj = new BasicDBObject();
			orderObj = new BasicDBObject();
			fossFormat = new SimpleDateFormat("dd-MMM-yy");
			tnmFormat =  new SimpleDateFormat("yyyyMMdd");
			paymentDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if((additionalFieldsFile) ? tnmFormat.parse(paymentDate).before(new Date()) :fossFormat.parse(paymentDate).before(new Date())){

				orderObj.put("trans_ref_id", soId + "~" + allocId);
				orderObj.put("payment_date", ((additionalFieldsFile)?paymentDateFormat.format(tnmFormat.parse(paymentDate)) : paymentDateFormat.format(fossFormat.parse(paymentDate))));

				payloadObj.put("order", orderObj);
				envelopeObj.put("payload", payloadObj);

				headerObj = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.INTERFACE_CHANNEL);

				envelopeObj.put("header", headerObj);
				updatePaymentReqObj.put("envelope", envelopeObj);

				paymentDtUpdateRequest = JSON.serialize(updatePaymentReqObj);

				TLogger.debug("updatePaymentDtUrl :: " + updatePaymentDtUrl);
				TLogger.debug("dataPublisher :: " + dataPublisher);
				TLogger.debug("Invoking Update Payment date webservice..");

				// Publisher status Error, or a res_code other than "100", marks the PROCESSED rows
				// ERROR_STATUS; "100" marks them COMPLETED_STATUS and completes the
				// tr_interface_summary entry for SO~alloc.
				responseBean = dataPublisher.processRequest(null, paymentDtUpdateRequest, updatePaymentDtUrl, interfaces.getInterfaceId());

				TLogger.debug("responseBean :: " + responseBean);
				TLogger.debug("responseBean.getStatus() :: " + responseBean.getStatus());

				statement = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_id = ? and file_id = ? and status = ?");

				if("Error".equalsIgnoreCase(responseBean.getStatus())){

					TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
					TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
					statement.setString(2, (responseBean.getErrorCode() != null)?responseBean.getErrorCode().toString():"212");
					statement.setString(3, (responseBean.getErrorMessage() != null)?Utility.getMessage(responseBean.getErrorMessage().toString()):"Internal Server Error...");	
					statement.setLong(1, IntegrationConstants.ERROR_STATUS);
					statement.setString(4, soId);
					statement.setString(5, allocId);
					statement.setString(6, fileId.toString());
					statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

					statement.executeUpdate();

				}else{
					responseObj = (BasicDBObject) JSON.parse(responseBean.getResponseData());

					TLogger.debug("responseObj :: " + responseObj);
					statement.setString(2, (responseObj.get("res_code").toString() != null)?responseObj.get("res_code").toString():"212");
					statement.setString(3, (responseObj.get("res_msg") != null)?Utility.getMessage(responseObj.get("res_msg").toString()):"Internal Server Error...");	

					if(responseObj.get("res_code").toString().equalsIgnoreCase("100")){
						statement.setString(1, IntegrationConstants.COMPLETED_STATUS.toString());
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setString(6, fileId.toString());
						statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

						statement.executeUpdate();
						// The summary entry keyed by SO~alloc moves from INTERMEDIATE_STATUS to
						// COMPLETED_STATUS with the file id in ref_data3_n.
						statement = connection.prepareStatement("update interface.tr_interface_summary set status_n = ?, ref_data3_n = ? where interface_id_n = ? and ref_data1_v = ? and status_n = ? ");
						statement.setLong(1, IntegrationConstants.COMPLETED_STATUS);
						statement.setLong(2, fileId);
						statement.setLong(3, interfaces.getInterfaceId());
						statement.setString(4, soId + "~" + allocId);
						statement.setLong(5, IntegrationConstants.INTERMEDIATE_STATUS);
						statement.executeUpdate();


					}else{
						statement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setString(6, fileId.toString());
						statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

						statement.executeUpdate();
					}
				}
			}else{
				// A payment date not before now marks the allocation INVALID_PAYMENT_DT without
				// calling the service.
				statement = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
				statement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
				statement.setString(2, IntegrationConstants.INVALID_PAYMENT_DT_ERR_CODE.toString());
				statement.setString(3, IntegrationConstants.INVALID_PAYMENT_DT_ERR_MSG);
				statement.setString(4, soId);
				statement.setString(5, allocId);
				statement.setString(6, fileId.toString());
				statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

				statement.executeUpdate();
			}
		}catch(Exception e){
			// Errors are logged and rethrown to the caller.
			TLogger.error("Error Occured in updatePaymentDetailsForStarterPack : ", e);
			throw e;
		}finally{
			TLogger.debug("Exit updatePaymentDetailsForStarterPack..");
			dataPublisher = null;
			responseBean = null;
			statement = null;
			orderObj = null;
			payloadObj = null;
			headerObj = null;
			envelopeObj = null;
			fossFormat = null;
			tnmFormat = null;
			paymentDateFormat = null;
			updatePaymentReqObj = null;
			paymentDtUpdateRequest = null;
			responseObj = null;
		}
	}

	/**
	 * Looks up each serial of the given records in the inventory serial ledger and logs any found
	 * with one of the listed statuses; nothing is returned or changed. Each prd_slnos entry's
	 * start and end are cut to characters 5 to 19, and every number in the inclusive range is
	 * queried as "prd_id~number". Example: slices 100 to 104 under product 7 query 7~100 through
	 * 7~104, five lookups. Exceptions are printed and swallowed.
	 */
	public void validateSerialsExistOrNot(List<DBObject> serialInfoList, Long orgId) {
		
		TLogger.debug("Entering validateSerialsExistOrNot method ...");
		
		BasicDBList statusList = null;
		String prdSerialNo = null;
		
		BasicDBObject queryObj = null;
		BasicDBObject serialInfoObj = null;
		BasicDBList prdSlnosList = null;
		BasicDBObject prdSlNoObj = null;
		
		BasicDBObject numericSerialDBObj = null;
		
		Long start = null;
		Long end = null;
	
		try {
			statusList = new BasicDBList();
			
			// Ledger statuses that count as existing: three literals plus ACTIVE_STATUS.
			statusList.add(773L);
			statusList.add(775L);
			statusList.add(ACTIVE_STATUS);
			statusList.add(983L);
			
			//STARTED Validation
			for(Object serialInfoObject : serialInfoList){
				serialInfoObj = (BasicDBObject) serialInfoObject;
				prdSlnosList = (BasicDBList) serialInfoObj.get("prd_slnos");

				for(Object prdSlNoObject : prdSlnosList){

					prdSlNoObj = (BasicDBObject) prdSlNoObject;
					start = Long.valueOf(((BasicBSONObject)prdSlNoObj).getString("start").substring(4, 19));
					end = Long.valueOf(((BasicBSONObject)prdSlNoObj).getString("end").substring(4, 19));

					// One findOne per serial number, so a range of 10,000 serials means 10,000
					// queries; start is post-incremented inside the key, which also advances the
					// loop.
					while(start <= end){
						prdSerialNo = serialInfoObj.get(PRD_ID).toString() + "~" + start++;

						queryObj = new BasicDBObject();
						queryObj.append(_ID, prdSerialNo).append("prd_sl_status", new BasicDBObject("$in", statusList));
						numericSerialDBObj = mongoUtil.findOne("inventory", "nml_serial_ledger", queryObj);
						
						// A hit is only logged, with its existing org and the org passed in from
						// the file.
						if (numericSerialDBObj != null) {
							TLogger.debug("Serial Number :: " + numericSerialDBObj.get("prd_ptsl_no") + ", Existing Org Id :: " + numericSerialDBObj.get(ORG_ID) + ", New Org Id in File :: " + orgId);
						}
					}
				}
			}
			//ENDED Validation
			TLogger.debug("Exiting from the validateSerialsExistOrNot method...");
		} catch (Exception e) {
			// Any failure, such as a serial shorter than 19 characters, stops the scan and is
			// printed without reaching the caller.
			e.printStackTrace();
		} finally {
			statusList = null;
			queryObj = null;
			serialInfoObj = null;
			prdSlnosList = null;
			prdSlNoObj = null;
			
			numericSerialDBObj = null;
			
			start = null;
			end = null;
		}
	}
	/**
	 * Collection name for org links; the link queries in this class pass the literal "org_links"
	 * rather than this constant.
	 */
	public static final String C_ORG_LINKS = "org_links";
}
