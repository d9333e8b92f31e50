/*
 * Serializable value holder for one party: its own and external identifiers, role, name, account
 * and login data, plus the ids of a parent party and of a supplier party. Every field is a String
 * and starts null. Values go in only through the setters, while getters exist just for the party
 * id, external party id, role type id and name.
 */
package com.evvatia.integration.services.interfaces.converter;

import java.io.Serializable;

/**
 * The party details LookupMapping reads.
 */
public class PartyDetailsBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a String, as every field here, so no numeric parsing happens in this class.
	 */
	private String partyId;
	private String extPartyId;
	private String extPartyRoleValue;
	private String roleTypeId;
	private String name;
	private String accountId;
	private String logInId;
	private String userId;
	private String partnerRole;
	/**
	 * The parent and supplier fields describe two further parties by id and role type, flattened
	 * into this bean rather than held as nested beans.
	 */
	private String parentPartyId;
	private String parentPartyRoleTypeId;
	private String supplierPartyId;
	private String supplierRoleTypeId;
	private String supplierAccountId;

	public String getPartyId() { return partyId; }
	public void setPartyId(String partyId) { this.partyId = partyId; }
	public String getExtPartyId() { return extPartyId; }
	public void setExtPartyId(String extPartyId) { this.extPartyId = extPartyId; }
	public void setExtPartyRoleValue(String extPartyRoleValue) { this.extPartyRoleValue = extPartyRoleValue; }
	public String getRoleTypeId() { return roleTypeId; }
	public void setRoleTypeId(String roleTypeId) { this.roleTypeId = roleTypeId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public void setLogInId(String logInId) { this.logInId = logInId; }
	public void setUserId(String userId) { this.userId = userId; }
	public void setPartnerRole(String partnerRole) { this.partnerRole = partnerRole; }
	public void setParentPartyId(String parentPartyId) { this.parentPartyId = parentPartyId; }
	public void setParentPartyRoleTypeId(String parentPartyRoleTypeId) { this.parentPartyRoleTypeId = parentPartyRoleTypeId; }
	public void setSupplierPartyId(String supplierPartyId) { this.supplierPartyId = supplierPartyId; }
	public void setSupplierRoleTypeId(String supplierRoleTypeId) { this.supplierRoleTypeId = supplierRoleTypeId; }
	public void setSupplierAccountId(String supplierAccountId) { this.supplierAccountId = supplierAccountId; }
}
