package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

/**
 * @filename MongoUtil.java
 * @Description : Access to the SNOC master and inventory data in MongoDB (R1, through TokuUser) and the
 *                envelope/header of the requests the mergers send to the target system.
 *                Collections (a document is active when status = ACTIVE_STATUS):
 *                snoc.organization {org_id, ref_code, status}, snoc.node {node_id, org_id, parent_node_id, status},
 *                snoc.account {_id, node_id, org_id, status}, product.product_properties {prd_id, skuCode, prd_ctgr,
 *                status, ...}, product.product_category {_id, description, status}, inventory.nml_serial_ledger
 *                {_id: prd_id~serial, prd_ptsl_no, prd_sl_status, org_id, supplr_ac_no}, interface.interface_prd_sl.
 */
public class MongoUtil {

	private static final Long ACTIVE_STATUS = 174L;
	private static final String S_S_NOC = "snoc";
	private static final String PRODUCT = "product";
	private static final String INVENTORY = "inventory";
	private static final String SERIAL_LEDGER = "nml_serial_ledger";
	private static final String STATUS = "status";
	/** serial statuses of stock that exists (as FossUtility.validateSerialsExistOrNot reads the ledger) */
	private static final List<Long> IN_STOCK_STATUSES = Arrays.asList(773L, 775L, ACTIVE_STATUS, 983L);

	/**
	 * @return the database of the given schema on the R1 replica set
	 */
	private DB getDB(String schemaName) {
		if (TokuUser.adminMongoClient == null) {
			new TokuUser();
		}
		return TokuUser.adminMongoClient.getDB(schemaName);
	}

	/**
	 * @return the header of a request: user, source system and channel
	 */
	public BasicDBObject createHeaderObject(Long userId, String srcSystem, String channel) {
		return new BasicDBObject("user_id", userId).append("src_system", srcSystem).append("src_channel", channel);
	}

	/**
	 * @return {"envelope": {"header": header(userId, srcSystem, INTERFACE_CHANNEL), "payload": payload}}
	 */
	public BasicDBObject createEnvelopObject(BasicDBObject payload, Long userId, String srcSystem) {
		TLogger.debug("Entry createEnvelopObject..");
		BasicDBObject envelope = null;
		try {
			envelope = new BasicDBObject("header", createHeaderObject(userId, srcSystem, IntegrationConstants.INTERFACE_CHANNEL));
			envelope.append("payload", payload);
			return new BasicDBObject("envelope", envelope);
		} finally {
			envelope = null;
			TLogger.debug("Exit createEnvelopObject..");
		}
	}

	/**
	 * @return the first document of schemaName.collectionName matching the query, or null
	 */
	public BasicDBObject findOne(String schemaName, String collectionName, DBObject query) {
		TLogger.debug("Entry findOne : " + schemaName + "." + collectionName + " : " + query);
		try {
			return (BasicDBObject) getDB(schemaName).getCollection(collectionName).findOne(query);
		} finally {
			TLogger.debug("Exit findOne..");
		}
	}

	private List<DBObject> find(String schemaName, String collectionName, DBObject query, String sortField) {
		DBCursor cursor = getDB(schemaName).getCollection(collectionName).find(query);
		try {
			if (sortField != null) {
				cursor = cursor.sort(new BasicDBObject(sortField, 1));
			}
			return cursor.toArray();
		} finally {
			cursor.close();
		}
	}

	private BasicDBObject first(String schemaName, String collectionName, DBObject query, String sortField) {
		List<DBObject> list = find(schemaName, collectionName, query, sortField);
		return list.isEmpty() ? null : (BasicDBObject) list.get(0);
	}

	private BasicDBObject active(String field, Object value) {
		return new BasicDBObject(field, value).append(STATUS, ACTIVE_STATUS);
	}

	private BasicDBObject activeIn(String field, Collection<?> values) {
		return new BasicDBObject(field, new BasicDBObject("$in", new ArrayList<Object>(values))).append(STATUS, ACTIVE_STATUS);
	}

	private ResponseBean error(ResponseBean responseBean, Long errorCode, String errorMessage) {
		TLogger.error(errorCode + "," + errorMessage);
		responseBean.setErrorCode(errorCode);
		responseBean.setErrorMessage(errorMessage);
		return responseBean;
	}

	private Exception failure(String method, Exception e) {
		TLogger.error("Exception in MongoUtil." + method + " :: " + e.getMessage(), e);
		return new Exception(IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG + e.getMessage(), e);
	}

	/** the active node of an org (lowest node_id) and that node's active account, added to details as node_id/acc_id */
	private void addNodeAndAccount(BasicDBObject details, Object orgId, BasicDBObject node) {
		BasicDBObject account = null;
		if (node == null) {
			node = first(S_S_NOC, "node", active("org_id", orgId), "node_id");
		}
		if (node != null) {
			details.append("node_id", node.get("node_id"));
			account = first(S_S_NOC, "account", active("node_id", node.get("node_id")), "_id");
			if (account != null) {
				details.append("acc_id", account.get("_id"));
			}
		}
	}

	/**
	 * @return dataObject {"org", "node", "account"} of the active organization with the given code of the given source
	 *         system, its active node and the node's active account; or errorCode/errorMessage
	 */
	public ResponseBean getOrganizationDetails(String refCode, String srcSystem) throws Exception {
		TLogger.debug("Entry getOrganizationDetails : " + srcSystem + " code " + refCode);
		ResponseBean responseBean = null;
		BasicDBObject org = null;
		BasicDBObject node = null;
		BasicDBObject account = null;
		try {
			responseBean = new ResponseBean();
			org = findOne(S_S_NOC, "organization", active("ref_code", refCode));
			if (org == null) {
				return error(responseBean, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + srcSystem + " Code = " + refCode);
			}
			node = first(S_S_NOC, "node", active("org_id", org.get("org_id")), "node_id");
			if (node == null) {
				return error(responseBean, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + srcSystem + " Code = " + refCode);
			}
			account = first(S_S_NOC, "account", active("node_id", node.get("node_id")), "_id");
			if (account == null) {
				return error(responseBean, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + srcSystem + " Code = " + refCode);
			}
			responseBean.setDataObject(new BasicDBObject("org", org).append("node", node).append("account", account));
			return responseBean;
		} catch (Exception e) {
			throw failure("getOrganizationDetails", e);
		} finally {
			org = null;
			node = null;
			account = null;
			TLogger.debug("Exit getOrganizationDetails..");
		}
	}

	/**
	 * @return ref_code -> {org_id, node_id, acc_id} of the active organizations with these codes (node_id / acc_id only
	 *         when the org has an active node / the node an active account)
	 */
	public Map<String, BasicDBObject> getOrgNodeAccDetailsByRefCode(Set<String> refCodes) throws Exception {
		TLogger.debug("Entry getOrgNodeAccDetailsByRefCode : " + refCodes);
		Map<String, BasicDBObject> orgMap = new HashMap<String, BasicDBObject>();
		BasicDBObject details = null;
		try {
			for (DBObject org : find(S_S_NOC, "organization", activeIn("ref_code", refCodes), null)) {
				details = new BasicDBObject("org_id", org.get("org_id"));
				addNodeAndAccount(details, org.get("org_id"), null);
				orgMap.put(org.get("ref_code").toString(), details);
			}
			return orgMap;
		} catch (Exception e) {
			throw failure("getOrgNodeAccDetailsByRefCode", e);
		} finally {
			details = null;
			TLogger.debug("Exit getOrgNodeAccDetailsByRefCode..");
		}
	}

	/**
	 * @return node_id (as text) -> {org_id, node_id, acc_id} of the active nodes with these ids (acc_id only when the
	 *         node has an active account)
	 */
	public Map<String, BasicDBObject> getOrgNodeAccDetailsByNodeId(Set<Long> nodeIds) throws Exception {
		TLogger.debug("Entry getOrgNodeAccDetailsByNodeId : " + nodeIds);
		Map<String, BasicDBObject> nodeMap = new HashMap<String, BasicDBObject>();
		BasicDBObject details = null;
		try {
			for (DBObject node : find(S_S_NOC, "node", activeIn("node_id", nodeIds), null)) {
				details = new BasicDBObject("org_id", node.get("org_id"));
				addNodeAndAccount(details, node.get("org_id"), (BasicDBObject) node);
				nodeMap.put(String.valueOf(((BasicDBObject) node).getLong("node_id")), details);
			}
			return nodeMap;
		} catch (Exception e) {
			throw failure("getOrgNodeAccDetailsByNodeId", e);
		} finally {
			details = null;
			TLogger.debug("Exit getOrgNodeAccDetailsByNodeId..");
		}
	}

	/**
	 * @return true when toNode is an active node whose parent_node_id is fromNode
	 */
	public boolean verifyNodeRelationship(Long fromNode, Long toNode) throws Exception {
		TLogger.debug("Entry verifyNodeRelationship : " + fromNode + " -> " + toNode);
		try {
			return findOne(S_S_NOC, "node", active("node_id", toNode).append("parent_node_id", fromNode)) != null;
		} catch (Exception e) {
			throw failure("verifyNodeRelationship", e);
		} finally {
			TLogger.debug("Exit verifyNodeRelationship..");
		}
	}

	/**
	 * @return dataObject {"product", "category"} of the active product with this SKU code and its active category;
	 *         or errorCode/errorMessage
	 */
	public ResponseBean getProduct(String skuCode) throws Exception {
		TLogger.debug("Entry getProduct : " + skuCode);
		ResponseBean responseBean = null;
		BasicDBObject product = null;
		BasicDBObject category = null;
		try {
			responseBean = new ResponseBean();
			product = findOne(PRODUCT, "product_properties", active("skuCode", skuCode));
			if (product == null) {
				return error(responseBean, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_CODE, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_MSG + "SKU Code = " + skuCode);
			}
			category = findOne(PRODUCT, "product_category", active("_id", product.get("prd_ctgr")));
			if (category == null) {
				return error(responseBean, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_CODE, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_MSG + "SKU Code = " + skuCode);
			}
			responseBean.setDataObject(new BasicDBObject("product", product).append("category", category));
			return responseBean;
		} catch (Exception e) {
			throw failure("getProduct", e);
		} finally {
			product = null;
			category = null;
			TLogger.debug("Exit getProduct..");
		}
	}

	/**
	 * @return skuCode -> product of the active products with these SKU codes
	 */
	public Map<String, BasicDBObject> getProductBySkuCode(Set<String> skuCodes) throws Exception {
		TLogger.debug("Entry getProductBySkuCode : " + skuCodes);
		Map<String, BasicDBObject> productMap = new HashMap<String, BasicDBObject>();
		try {
			for (DBObject product : find(PRODUCT, "product_properties", activeIn("skuCode", skuCodes), null)) {
				productMap.put(product.get("skuCode").toString(), (BasicDBObject) product);
			}
			return productMap;
		} catch (Exception e) {
			throw failure("getProductBySkuCode", e);
		} finally {
			TLogger.debug("Exit getProductBySkuCode..");
		}
	}

	/**
	 * @return category id -> category of the active product categories with these ids
	 */
	public Map<Long, BasicDBObject> getProductCatDataByID(Set<Long> categoryIds) throws Exception {
		TLogger.debug("Entry getProductCatDataByID : " + categoryIds);
		Map<Long, BasicDBObject> categoryMap = new HashMap<Long, BasicDBObject>();
		try {
			for (DBObject category : find(PRODUCT, "product_category", activeIn("_id", categoryIds), null)) {
				categoryMap.put(((BasicDBObject) category).getLong("_id"), (BasicDBObject) category);
			}
			return categoryMap;
		} catch (Exception e) {
			throw failure("getProductCatDataByID", e);
		} finally {
			TLogger.debug("Exit getProductCatDataByID..");
		}
	}

	/**
	 * @return prd_id (as text) -> active product with its additional serial definitions (addnl_sls) and prd_ctgr_nm,
	 *         the name of its category; prd_ctgr is left out when the category is not active
	 */
	public Map<String, BasicDBObject> getProductAddnlSlsDeatils(Set<Long> productIds) throws Exception {
		TLogger.debug("Entry getProductAddnlSlsDeatils : " + productIds);
		Map<String, BasicDBObject> productMap = new HashMap<String, BasicDBObject>();
		BasicDBObject product = null;
		BasicDBObject category = null;
		try {
			for (DBObject dbObject : find(PRODUCT, "product_properties", activeIn("prd_id", productIds), null)) {
				product = (BasicDBObject) dbObject;
				category = findOne(PRODUCT, "product_category", active("_id", product.get("prd_ctgr")));
				if (category == null) {
					product.removeField("prd_ctgr");
				} else {
					product.append("prd_ctgr_nm", category.get("description"));
				}
				productMap.put(String.valueOf(product.getLong("prd_id")), product);
			}
			return productMap;
		} catch (Exception e) {
			throw failure("getProductAddnlSlsDeatils", e);
		} finally {
			product = null;
			category = null;
			TLogger.debug("Exit getProductAddnlSlsDeatils..");
		}
	}

	/**
	 * @return dataObject = the document of schemaName.collectionName matching query (e.g. its ref_code), or
	 *         errorCode/errorMessage "label = description" when there is none
	 */
	public ResponseBean getIdByDescFromMongoDB(BasicDBObject query, String description, String label, String schemaName, String collectionName) throws Exception {
		TLogger.debug("Entry getIdByDescFromMongoDB : " + label + " = " + description);
		ResponseBean responseBean = null;
		BasicDBObject dataObject = null;
		try {
			responseBean = new ResponseBean();
			dataObject = findOne(schemaName, collectionName, query);
			if (dataObject == null) {
				return error(responseBean, IntegrationConstants.INVALID_DATA_ERR_CODE, IntegrationConstants.INVALID_DATA_ERR_MSG + label + " = " + description);
			}
			responseBean.setDataObject(dataObject);
			return responseBean;
		} catch (Exception e) {
			throw failure("getIdByDescFromMongoDB", e);
		} finally {
			dataObject = null;
			TLogger.debug("Exit getIdByDescFromMongoDB..");
		}
	}

	/** the serial of a prd_slnos entry as its key: serial_no/prd_slno, start, or start~end for a range */
	private static List<String> serialKeys(BasicDBObject serial) {
		List<String> keys = new ArrayList<String>();
		if (serial.get("start") == null) {
			keys.add(String.valueOf(serial.get("serial_no") != null ? serial.get("serial_no") : serial.get("prd_slno")));
			return keys;
		}
		keys.add(serial.get("start") + "~" + serial.get("end"));
		if (serial.get("start").toString().equals(serial.get("end").toString())) {
			keys.add(serial.get("start").toString());
		}
		return keys;
	}

	/**
	 * @return the ledger ids (prd_id~serial) of every serial of a prd_slnos entry: prd_id~serial_no for a character
	 *         serial; for a range prd_id~number for each number from start to end, the number being the numeric middle
	 *         of a long (20-character) serial, the serial itself when it is numeric, else the range is one serial
	 */
	private static List<String> ledgerIds(Object prdId, BasicDBObject serial) {
		List<String> ids = new ArrayList<String>();
		String start = serial.get("start") == null ? null : serial.get("start").toString().trim();
		String end = serial.get("end") == null ? start : serial.get("end").toString().trim();
		int numericEnd = 4 + IntegrationConstants.LONG_SERIAL_NUMERIC_LENGTH;
		if (start == null) {
			ids.add(prdId + "~" + serialKeys(serial).get(0));
		} else if (start.length() == numericEnd + 1 && start.substring(4, numericEnd).matches("[0-9]+")) {
			for (long number = Long.parseLong(start.substring(4, numericEnd)); number <= Long.parseLong(end.substring(4, numericEnd)); number++) {
				ids.add(prdId + "~" + number);
			}
		} else if (start.matches("[0-9]{1,18}") && end.matches("[0-9]{1,18}")) {
			for (long number = Long.parseLong(start); number <= Long.parseLong(end); number++) {
				ids.add(prdId + "~" + number);
			}
		} else {
			ids.add(prdId + "~" + start);
		}
		return ids;
	}

	/**
	 * Validates the serials of a stock entry: a serial is valid when no serial of it is in stock already (in
	 * inventory.nml_serial_ledger with one of IN_STOCK_STATUSES).
	 * @return baiscDBMap: serial key (serial_no, start~end, and start when start = end) -> the prd_slnos entry with
	 *         isValid and err_msg
	 */
	public ResponseBean validateSerialNumbers(BasicDBList batchDetails, Interfaces interfaces, Long interfaceId, String refId, String transactionDate) throws Exception {
		TLogger.debug("Entry validateSerialNumbers : interface " + interfaceId + ", ref " + refId + ", transaction date " + transactionDate);
		ResponseBean responseBean = null;
		Map<String, BasicDBObject> validationMap = null;
		DBCollection ledger = null;
		BasicDBObject batch = null;
		BasicDBObject serial = null;
		BasicDBObject result = null;
		DBObject existing = null;
		try {
			responseBean = new ResponseBean();
			validationMap = new LinkedHashMap<String, BasicDBObject>();
			ledger = getDB(INVENTORY).getCollection(SERIAL_LEDGER);
			for (Object batchObject : batchDetails) {
				batch = (BasicDBObject) batchObject;
				for (Object serialObject : (BasicDBList) batch.get("prd_slnos")) {
					serial = (BasicDBObject) serialObject;
					existing = ledger.findOne(new BasicDBObject("_id", new BasicDBObject("$in", ledgerIds(batch.get("prd_id"), serial)))
							.append("prd_sl_status", new BasicDBObject("$in", IN_STOCK_STATUSES)));
					result = new BasicDBObject(serial.toMap());
					if (result.get("start") == null && result.get("prd_slno") == null) {
						result.append("prd_slno", result.get("serial_no"));
					}
					result.append("isValid", existing == null);
					result.append("err_msg", existing == null ? "" : "Serial Number already exists : " + existing.get("prd_ptsl_no"));
					for (String key : serialKeys(serial)) {
						validationMap.put(key, result);
					}
				}
			}
			responseBean.setBaiscDBMap(validationMap);
			return responseBean;
		} catch (Exception e) {
			throw failure("validateSerialNumbers", e);
		} finally {
			validationMap = null;
			ledger = null;
			batch = null;
			serial = null;
			result = null;
			existing = null;
			TLogger.debug("Exit validateSerialNumbers..");
		}
	}

	/**
	 * Splits an order item of a transfer (sell-in, sales return) by the supplier account of its serials: each serial
	 * must be in the ledger with the given status and owned by the item's fm_org_id; its supplr_ac_no (else the item's)
	 * becomes the supplr_ac_no of the item and batch that carry it. With serialized or updateSupplier false the item
	 * stays as it is.
	 * @return baiscDBList of order items, or errorCode/errorMessage for a serial not in the source's stock
	 */
	public ResponseBean updateSupplierAccountForInterface(BasicDBObject orderItem, boolean serialized, Long serialStatus, Boolean updateSupplier) throws Exception {
		TLogger.debug("Entry updateSupplierAccountForInterface..");
		ResponseBean responseBean = null;
		BasicDBList orderItems = null;
		Map<Object, BasicDBObject> batchMap = null;
		DBCollection ledger = null;
		BasicDBObject batch = null;
		BasicDBObject serial = null;
		BasicDBObject entry = null;
		BasicDBObject item = null;
		List<String> ids = null;
		Object supplier = null;
		try {
			responseBean = new ResponseBean();
			orderItems = new BasicDBList();
			if (!serialized || !Boolean.TRUE.equals(updateSupplier)) {
				orderItems.add(orderItem);
				responseBean.setBaiscDBList(orderItems);
				return responseBean;
			}
			batchMap = new LinkedHashMap<Object, BasicDBObject>();
			ledger = getDB(INVENTORY).getCollection(SERIAL_LEDGER);
			for (Object batchObject : (BasicDBList) orderItem.get("batch_dtls")) {
				batch = (BasicDBObject) batchObject;
				for (Object serialObject : (BasicDBList) batch.get("prd_slnos")) {
					serial = (BasicDBObject) serialObject;
					ids = ledgerIds(batch.get("prd_id"), serial);
					entry = (BasicDBObject) ledger.findOne(new BasicDBObject("_id", ids.get(0)).append("prd_sl_status", serialStatus));
					if (entry == null || !String.valueOf(entry.get("org_id")).equals(String.valueOf(orderItem.get("fm_org_id")))) {
						return error(responseBean, IntegrationConstants.INVALID_DATA_ERR_CODE, IntegrationConstants.INVALID_DATA_ERR_MSG + "Serial not in stock of the source = " + serialKeys(serial).get(0));
					}
					supplier = entry.get("supplr_ac_no") != null ? entry.get("supplr_ac_no") : orderItem.get("supplr_ac_no");
					if (!batchMap.containsKey(supplier)) {
						batchMap.put(supplier, new BasicDBObject(batch.toMap()).append("supplr_ac_no", supplier).append("qty", 0L).append("prd_slnos", new BasicDBList()));
					}
					((BasicDBList) batchMap.get(supplier).get("prd_slnos")).add(serial);
					batchMap.get(supplier).put("qty", batchMap.get(supplier).getLong("qty") + ids.size());
				}
			}
			for (Map.Entry<Object, BasicDBObject> batchEntry : batchMap.entrySet()) {
				item = new BasicDBObject(orderItem.toMap());
				item.append("supplr_ac_no", batchEntry.getKey());
				item.append("prd_qty", batchEntry.getValue().get("qty"));
				item.append("batch_dtls", new BasicDBList());
				((BasicDBList) item.get("batch_dtls")).add(batchEntry.getValue());
				orderItems.add(item);
			}
			responseBean.setBaiscDBList(orderItems);
			return responseBean;
		} catch (Exception e) {
			throw failure("updateSupplierAccountForInterface", e);
		} finally {
			orderItems = null;
			batchMap = null;
			ledger = null;
			batch = null;
			serial = null;
			entry = null;
			item = null;
			ids = null;
			supplier = null;
			TLogger.debug("Exit updateSupplierAccountForInterface..");
		}
	}

	/**
	 * @return "prd_id~supplr_ac_no" -> the prd_slnos entries of the order items with that product and supplier account
	 */
	public HashMap<String, List<BasicDBObject>> prepareSerialsWithSupplierGroup(BasicDBList orderItems) {
		TLogger.debug("Entry prepareSerialsWithSupplierGroup..");
		HashMap<String, List<BasicDBObject>> serialsMap = new LinkedHashMap<String, List<BasicDBObject>>();
		BasicDBObject batch = null;
		String key = null;
		try {
			for (Object itemObject : orderItems) {
				for (Object batchObject : (BasicDBList) ((BasicDBObject) itemObject).get("batch_dtls")) {
					batch = (BasicDBObject) batchObject;
					key = batch.get("prd_id") + "~" + (batch.get("supplr_ac_no") != null ? batch.get("supplr_ac_no") : ((BasicDBObject) itemObject).get("supplr_ac_no"));
					if (!serialsMap.containsKey(key)) {
						serialsMap.put(key, new ArrayList<BasicDBObject>());
					}
					for (Object serialObject : (BasicDBList) batch.get("prd_slnos")) {
						serialsMap.get(key).add((BasicDBObject) serialObject);
					}
				}
			}
			return serialsMap;
		} finally {
			batch = null;
			key = null;
			TLogger.debug("Exit prepareSerialsWithSupplierGroup..");
		}
	}

	/**
	 * @return the documents of interface.interface_prd_sl for the order refId: one per "prd_id~supplr_ac_no" group
	 *         {ord_trans_ref, prd_id, supplr_ac_no, qty (serials), prd_slnos}, or, with splitInBlocks, one per block of at most
	 *         blockSize prd_slnos entries
	 */
	public List<DBObject> prepareCollectionData(HashMap<String, List<BasicDBObject>> serialsMap, String refId, boolean splitInBlocks, Long blockSize) {
		TLogger.debug("Entry prepareCollectionData : " + refId);
		List<DBObject> documents = new ArrayList<DBObject>();
		String[] keys = null;
		List<BasicDBObject> serials = null;
		int size = 0;
		try {
			for (Map.Entry<String, List<BasicDBObject>> entry : serialsMap.entrySet()) {
				keys = entry.getKey().split("~");
				serials = entry.getValue();
				size = (splitInBlocks && blockSize != null && blockSize.longValue() > 0) ? blockSize.intValue() : Math.max(serials.size(), 1);
				for (int from = 0; from < serials.size(); from += size) {
					BasicDBList block = new BasicDBList();
					long quantity = 0;
					for (BasicDBObject serial : serials.subList(from, Math.min(from + size, serials.size()))) {
						block.add(serial);
						quantity += ledgerIds(keys[0], serial).size();
					}
					documents.add(new BasicDBObject("ord_trans_ref", refId).append("prd_id", Long.valueOf(keys[0]))
							.append("supplr_ac_no", "null".equals(keys[1]) ? null : Long.valueOf(keys[1])).append("qty", quantity).append("prd_slnos", block));
				}
			}
			return documents;
		} finally {
			keys = null;
			serials = null;
			TLogger.debug("Exit prepareCollectionData..");
		}
	}

	/**
	 * Stores the serial documents of the order refId in interface.interface_prd_sl (replacing those of an earlier run).
	 */
	public void insertInterfaceOrderSerialNo(List<DBObject> serialInfoList, String refId) throws Exception {
		TLogger.debug("Entry insertInterfaceOrderSerialNo : " + refId);
		DBCollection collection = null;
		Date createdDate = new Date();
		try {
			collection = getDB("interface").getCollection("interface_prd_sl");
			collection.remove(new BasicDBObject("ord_trans_ref", refId));
			for (DBObject document : serialInfoList) {
				document.put("ord_trans_ref", refId);
				document.put("crtd_dt", createdDate);
			}
			if (!serialInfoList.isEmpty()) {
				collection.insert(serialInfoList);
			}
		} catch (Exception e) {
			throw failure("insertInterfaceOrderSerialNo", e);
		} finally {
			collection = null;
			createdDate = null;
			TLogger.debug("Exit insertInterfaceOrderSerialNo..");
		}
	}
}
