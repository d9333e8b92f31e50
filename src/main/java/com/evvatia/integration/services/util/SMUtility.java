/*
 * Turns one split line of an SM organization or user file into the JSON request for a create,
 * update or status change, or into an error set on the returned ResponseBean. Create and update
 * requests start from preparePayload, which names each column by the interface's header list, and
 * then add ids resolved by lookup, territory and transitionValue. These helpers run in a fixed
 * order and stop at the first value that cannot be resolved. The caller's territoryInfoMap and
 * transitionValMap act as caches shared across lines and are filled as values resolve. Any
 * exception leaves through failure as a "code,message" message, whose code toErrorCode reads back.
 */
package com.evvatia.integration.services.util;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.mongodb.BasicDBObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import net.treetechnologies.common.logger.TLogger;

/**
 * @filename SMUtility.java
 * @Description : Builds the organization and user sync requests of the SM files (one file line = one request).
 * Organization file columns used: 11 ORG ID (ref code), 13 ORG TYPE, 14 TERRITORY, 15 CHANNEL, 56 STATUS, 57 CHANGE FLAG.
 * User file columns used: 11 ORG ID (ref code), 16 USER ID, 17 USER NAME, 18 ROLE, 19 TERRITORY, 60 STATUS, 61 CHANGE FLAG.
 * Create/update payload: every column under its header name (attribute FILE_HEADER, or SECOND_FILE_HEADER_VALIDATION
 * for the additional fields file), in lower case, plus the ids looked up. Requests go in the envelope of MongoUtil.
 * Data errors come back as errorCode/errorMessage; other failures are thrown as "code,message".
 */
public class SMUtility {

	/**
	 * One MongoUtil per instance; every envelope, organization query and transition-value query of
	 * the request builders goes through it.
	 */
	private MongoUtil mongoUtil = new MongoUtil();

	/**
	 * Organization create (1) / update (3) request.
	 */
	public ResponseBean prepareCreateOrganizationRequest(List<String> requestList, LookupMappingLocal lookupMapping, Long interfaceId, Map<String, BasicDBObject> territoryInfoMap, Map<String, Object> transitionValMap, Boolean additionalFieldsFile) throws Exception {
		// This runs before the try, so a line with fewer than 12 columns throws
		// IndexOutOfBoundsException directly instead of through failure.
		TLogger.debug("Entry prepareCreateOrganizationRequest.." + requestList.get(11));
		ResponseBean responseBean = null;
		BasicDBObject payload = null;
		try {
			responseBean = new ResponseBean();
			payload = preparePayload(requestList, interfaceId, additionalFieldsFile, transitionValMap);
			// The short-circuit order is org type, then territory, then channel. If the org type
			// is unmapped, the territory and channel are never queried, and responseData stays
			// unset with only errorCode and errorMessage filled.
			if (!lookup(responseBean, payload, "org_type_id", lookupMapping, IntegrationConstants.SM_ORG_TYPE_ENTITY_TYPE, requestList.get(13), "Org Type")
					|| !territory(responseBean, payload, requestList.get(14), territoryInfoMap)
					|| !transitionValue(responseBean, payload, "channel_id", IntegrationConstants.SM_CHANNEL_TRANSITION_TYPE_ID, requestList.get(15), "Channel", transitionValMap)) {
				return responseBean;
			}
			responseBean.setResponseData(mongoUtil.createEnvelopObject(payload, IntegrationConstants.DEFAULT_USER_ID, IntegrationConstants.SM_SYSTEM).toString());
			return responseBean;
		} catch (Exception e) {
			throw failure("prepareCreateOrganizationRequest", e);
		} finally {
			payload = null;
			TLogger.debug("Exit prepareCreateOrganizationRequest..");
		}
	}

	/**
	 * Organization status change (2) request.
	 */
	public ResponseBean prepareChangeOrgStatusRequest(List<String> requestList, LookupMappingLocal lookupMapping) throws Exception {
		TLogger.debug("Entry prepareChangeOrgStatusRequest.." + requestList.get(11));
		ResponseBean responseBean = null;
		BasicDBObject payload = null;
		try {
			responseBean = new ResponseBean();
			// A status change sends only the trimmed ref code and the status id, not the
			// header-named columns.
			payload = new BasicDBObject("ref_code", requestList.get(11).trim());
			if (lookup(responseBean, payload, "status_id", lookupMapping, IntegrationConstants.SM_STATUS_ENTITY_TYPE, requestList.get(56), "Status")) {
				responseBean.setResponseData(mongoUtil.createEnvelopObject(payload, IntegrationConstants.DEFAULT_USER_ID, IntegrationConstants.SM_SYSTEM).toString());
			}
			return responseBean;
		} catch (Exception e) {
			throw failure("prepareChangeOrgStatusRequest", e);
		} finally {
			payload = null;
			TLogger.debug("Exit prepareChangeOrgStatusRequest..");
		}
	}

	/**
	 * User create (1) / update (3) request: the user's organization must be an active one.
	 */
	public ResponseBean prepareCreateUserRqst(List<String> requestList, LookupMappingLocal lookupMapping, Long interfaceId, Map<String, BasicDBObject> territoryInfoMap, Map<String, Object> transitionValMap, Boolean additionalFieldsFile) throws Exception {
		TLogger.debug("Entry prepareCreateUserRqst.." + requestList.get(16));
		ResponseBean responseBean = null;
		BasicDBObject payload = null;
		BasicDBObject org = null;
		try {
			responseBean = new ResponseBean();
			payload = preparePayload(requestList, interfaceId, additionalFieldsFile, transitionValMap);
			// The lookup takes a set of ref codes and is read back by the same trimmed code, so an
			// organization it does not return gives null.
			org = mongoUtil.getOrgNodeAccDetailsByRefCode(Collections.singleton(requestList.get(11).trim())).get(requestList.get(11).trim());
			if (org == null) {
				responseBean.setErrorCode(IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE);
				// The message shows the code as read, untrimmed, unlike the trimmed code used for
				// the lookup.
				responseBean.setErrorMessage(IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + IntegrationConstants.SM_SYSTEM + " Code = " + requestList.get(11));
				return responseBean;
			}
			// Organization fields are merged after the header columns, so an organization key that
			// matches a lower-cased header replaces that column's value.
			payload.putAll(org.toMap());
			// Role is checked before territory; an unmapped role skips the territory query
			// entirely.
			if (lookup(responseBean, payload, "role_id", lookupMapping, IntegrationConstants.SM_USER_ROLE_ENTITY_TYPE, requestList.get(18), "Role")
					&& territory(responseBean, payload, requestList.get(19), territoryInfoMap)) {
				responseBean.setResponseData(mongoUtil.createEnvelopObject(payload, IntegrationConstants.DEFAULT_USER_ID, IntegrationConstants.SM_SYSTEM).toString());
			}
			return responseBean;
		} catch (Exception e) {
			throw failure("prepareCreateUserRqst", e);
		} finally {
			payload = null;
			org = null;
			TLogger.debug("Exit prepareCreateUserRqst..");
		}
	}

	/**
	 * User status change (2) request.
	 */
	public ResponseBean prepareUserStatusRqst(List<String> requestList, LookupMappingLocal lookupMapping) throws Exception {
		TLogger.debug("Entry prepareUserStatusRqst.." + requestList.get(16));
		ResponseBean responseBean = null;
		BasicDBObject payload = null;
		try {
			responseBean = new ResponseBean();
			payload = new BasicDBObject("org_ref_code", requestList.get(11).trim()).append("user_ref", requestList.get(16).trim()).append("user_name", requestList.get(17).trim());
			if (lookup(responseBean, payload, "status_id", lookupMapping, IntegrationConstants.SM_STATUS_ENTITY_TYPE, requestList.get(60), "Status")) {
				responseBean.setResponseData(mongoUtil.createEnvelopObject(payload, IntegrationConstants.DEFAULT_USER_ID, IntegrationConstants.SM_SYSTEM).toString());
			}
			return responseBean;
		} catch (Exception e) {
			throw failure("prepareUserStatusRqst", e);
		} finally {
			payload = null;
			TLogger.debug("Exit prepareUserStatusRqst..");
		}
	}

	/** every column under its header name (headers of the interface cached in transitionValMap under "headers~id") */
	private BasicDBObject preparePayload(List<String> requestList, Long interfaceId, Boolean additionalFieldsFile, Map<String, Object> transitionValMap) throws Exception {
		// The key is made from both arguments: interface 7 without the flag gives
		// "headers~7~false". A null flag gives "headers~7~null", a separate cache entry, although
		// both select FILE_HEADER_ATTR.
		String cacheKey = "headers~" + interfaceId + "~" + additionalFieldsFile;
		String[] headers = (String[]) transitionValMap.get(cacheKey);
		BasicDBObject payload = new BasicDBObject();
		if (headers == null) {
			// The JNDI lookup and attribute read happen only on a cache miss, once per interface
			// and flag for the life of transitionValMap.
			IntegrationManagementLocal integrationManagement = (IntegrationManagementLocal) new InitialContext().lookup(IntegrationConstants.JNDI_MODULE_PREFIX + "IntegrationManagementBean!" + IntegrationManagementLocal.class.getName());
			// String.split treats FIELD_SPLIT_DELIMITER as a regular expression.
			headers = integrationManagement.getInterfaceAttributeValue(interfaceId, Boolean.TRUE.equals(additionalFieldsFile) ? IntegrationConstants.SECOND_FILE_HEADER_VALIDATION_ATTR : IntegrationConstants.FILE_HEADER_ATTR).split(IntegrationConstants.FIELD_SPLIT_DELIMITER);
			transitionValMap.put(cacheKey, headers);
		}
		// Pairing stops at the shorter list: with 62 columns and 60 headers, the last two columns
		// are left out. When two headers lower-case to the same name, the later column's value is
		// kept.
		for (int i = 0; i < requestList.size() && i < headers.length; i++) {
			payload.append(headers[i].trim().toLowerCase(), requestList.get(i).trim());
		}
		return payload;
	}

	/** the internal id of an SM value (tr_entity_mapping) put under key; false with the error set when not mapped */
	private boolean lookup(ResponseBean responseBean, BasicDBObject payload, String key, LookupMappingLocal lookupMapping, Long entityType, String value, String label) throws Exception {
		// The value is trimmed for the mapping query, but the error message quotes it untrimmed.
		Long entityId = lookupMapping.getLookupEntityId(entityType, value.trim(), IntegrationConstants.INTERFACE_APPLICATION_ID);
		if (entityId == null) {
			responseBean.setErrorCode(IntegrationConstants.INVALID_DATA_ERR_CODE);
			responseBean.setErrorMessage(IntegrationConstants.INVALID_DATA_ERR_MSG + label + " = " + value);
			return false;
		}
		payload.append(key, entityId);
		return true;
	}

	/** territory_id / territory_ref_code of a (non-empty) territory description; false with the error set when unknown */
	private boolean territory(ResponseBean responseBean, BasicDBObject payload, String territory, Map<String, BasicDBObject> territoryInfoMap) throws Exception {
		// The cache is read before the emptiness check. A blank territory then adds no territory
		// fields and still counts as success.
		BasicDBObject territoryObj = territoryInfoMap.get(territory.trim());
		ResponseBean mongoResponse = null;
		if (territory.trim().isEmpty()) {
			return true;
		}
		if (territoryObj == null) {
			// Unknown territories are looked up in the transition-value collection by description
			// and the territory transition type. A found document is cached under the trimmed
			// description, so later lines skip the query.
			mongoResponse = mongoUtil.getIdByDescFromMongoDB(new BasicDBObject("description", territory.trim()).append("transitionTypeId", IntegrationConstants.TERRITORY_TRANSITION_TYPE_ID), territory.trim(), "Territory", "snoc", IntegrationConstants.TRANSITION_VALUE_COLLECTION);
			if (mongoResponse.getErrorCode() != null) {
				responseBean.setErrorCode(mongoResponse.getErrorCode());
				responseBean.setErrorMessage(mongoResponse.getErrorMessage());
				return false;
			}
			territoryObj = mongoResponse.getDataObject();
			territoryInfoMap.put(territory.trim(), territoryObj);
		}
		// Both the document's _id and its ref_code are copied, under territory_id and
		// territory_ref_code.
		payload.append("territory_id", territoryObj.get("_id")).append("territory_ref_code", territoryObj.get("ref_code"));
		return true;
	}

	/** the id of a (non-empty) picklist value of the given transition type, cached in transitionValMap */
	private boolean transitionValue(ResponseBean responseBean, BasicDBObject payload, String key, String transitionTypeId, String description, String label, Map<String, Object> transitionValMap) throws Exception {
		// For a channel described as "Retail", the key is the channel transition type id followed
		// by "~Retail". This keeps equal descriptions of different picklists apart in the one
		// shared map.
		String cacheKey = transitionTypeId + "~" + description.trim();
		ResponseBean mongoResponse = null;
		if (description.trim().isEmpty()) {
			return true;
		}
		// Only found ids are cached. An unknown description is queried again on every line that
		// carries it.
		if (!transitionValMap.containsKey(cacheKey)) {
			mongoResponse = mongoUtil.getIdByDescFromMongoDB(new BasicDBObject("description", description.trim()).append("transitionTypeId", transitionTypeId), description.trim(), label, "snoc", IntegrationConstants.TRANSITION_VALUE_COLLECTION);
			if (mongoResponse.getErrorCode() != null) {
				responseBean.setErrorCode(mongoResponse.getErrorCode());
				responseBean.setErrorMessage(mongoResponse.getErrorMessage());
				return false;
			}
			transitionValMap.put(cacheKey, mongoResponse.getDataObject().get("_id"));
		}
		payload.append(key, transitionValMap.get(cacheKey));
		return true;
	}

	/**
	 * The code of a failure thrown as "code,message", or 212 when it is missing or not a number.
	 * @param errorCode
	 * @return error code
	 */
	public long toErrorCode(String errorCode) {
		if(errorCode != null){
			try{
				// For example, " 305 " parses to 305, while "E12" throws NumberFormatException and
				// falls through to the internal server code.
				return Long.parseLong(errorCode.trim());
			} catch(NumberFormatException e){
				TLogger.debug("Non numeric error code : "+errorCode);
			}
		}
		return IntegrationConstants.INTERNAL_SERVER_ERR_CODE;
	}

	private Exception failure(String method, Exception e) {
		TLogger.error("Exception in SMUtility." + method + " :: " + e.getMessage(), e);
		// A message such as "404,Not found" already has the "code,message" shape and is rethrown
		// as is, so errors passed up through nested calls are not wrapped twice. Any other
		// message, including a null one, is wrapped under the internal server code, with the
		// original exception kept as the cause.
		if (e.getMessage() != null && e.getMessage().matches("[0-9]+,[\\s\\S]*")) {
			return e;
		}
		return new Exception(IntegrationConstants.INTERNAL_SERVER_ERR_CODE + "," + IntegrationConstants.INTERNAL_SERVER_ERR_MSG + e.getMessage(), e);
	}
}
