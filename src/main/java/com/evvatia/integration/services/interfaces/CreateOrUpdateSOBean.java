/*
 * Carries one sales order request as plain text fields plus a list of ItemBean lines, and does no
 * checks or conversions of its own. With @XmlRootElement and JAXB's default public-member access,
 * each getter/setter pair becomes an XML element named after its property, so renaming an accessor
 * changes the wire format. JAXB needs the implicit no-argument constructor, so adding a
 * constructor with parameters means also keeping one without any.
 */
package com.evvatia.integration.services.interfaces;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A sales order status update received through ExternalInterface (SOAP; marshalled to XML with JAXB).
 */
@XmlRootElement
public class CreateOrUpdateSOBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String soNumber;
	private String sourceChannel;
	private String soStatus;
	/**
	 * The amount is kept as text, so no number format is enforced here; whoever adds or compares
	 * amounts must parse it and handle blank or malformed values.
	 */
	private String soAmount;
	private String orderType;
	private String distributionChannel;
	private String division;
	private String shipToParty;
	private String soldToParty;
	/**
	 * Both dates stay as strings with no pattern applied, so the sender's format passes through
	 * unchanged.
	 */
	private String poDate;
	private String requestDeliveryDate;
	private String referenceNumber;
	/**
	 * The setter stores the caller's list itself and the getter returns that same list, so changes
	 * made on either side show up in the bean; JAXB writes each entry as a repeated items element.
	 */
	private List<ItemBean> items;

	public String getSoNumber() { return soNumber; }
	public void setSoNumber(String soNumber) { this.soNumber = soNumber; }
	public String getSourceChannel() { return sourceChannel; }
	public void setSourceChannel(String sourceChannel) { this.sourceChannel = sourceChannel; }
	public String getSoStatus() { return soStatus; }
	public void setSoStatus(String soStatus) { this.soStatus = soStatus; }
	public String getSoAmount() { return soAmount; }
	public void setSoAmount(String soAmount) { this.soAmount = soAmount; }
	public String getOrderType() { return orderType; }
	public void setOrderType(String orderType) { this.orderType = orderType; }
	public String getDistributionChannel() { return distributionChannel; }
	public void setDistributionChannel(String distributionChannel) { this.distributionChannel = distributionChannel; }
	public String getDivision() { return division; }
	public void setDivision(String division) { this.division = division; }
	public String getShipToParty() { return shipToParty; }
	public void setShipToParty(String shipToParty) { this.shipToParty = shipToParty; }
	public String getSoldToParty() { return soldToParty; }
	public void setSoldToParty(String soldToParty) { this.soldToParty = soldToParty; }
	public String getPoDate() { return poDate; }
	public void setPoDate(String poDate) { this.poDate = poDate; }
	public String getRequestDeliveryDate() { return requestDeliveryDate; }
	public void setRequestDeliveryDate(String requestDeliveryDate) { this.requestDeliveryDate = requestDeliveryDate; }
	public String getReferenceNumber() { return referenceNumber; }
	public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
	public List<ItemBean> getItems() { return items; }
	public void setItems(List<ItemBean> items) { this.items = items; }
}
