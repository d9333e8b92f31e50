package com.evvatia.integration.services.interfaces.converter;

import java.util.List;

/**
 * Local business interface of LookupMapping: the lookups its callers use.
 */
public interface LookupMappingLocal {

	String getLookupEntity(Long entityType, Long entityId, Long applicationId) throws Exception;

	Long getLookupEntityId(Long entityType, String id1, Long applicationId) throws Exception;

	void getLookupPartyDetails(List<PartyDetailsBean> partyBeans, Long applicationId) throws Exception;
}
