/*
 * Holds one order line for CreateOrUpdateSOBean.items as three text fields; quantity and unit
 * price are not parsed, so their numeric format is left to the reader.
 */
package com.evvatia.integration.services.interfaces;

import java.io.Serializable;

/**
 * An item of a sales order (CreateOrUpdateSOBean).
 */
public class ItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String materialCode;
	private String quantity;
	private String unitPrice;

	public String getMaterialCode() { return materialCode; }
	public void setMaterialCode(String materialCode) { this.materialCode = materialCode; }
	public String getQuantity() { return quantity; }
	public void setQuantity(String quantity) { this.quantity = quantity; }
	public String getUnitPrice() { return unitPrice; }
	public void setUnitPrice(String unitPrice) { this.unitPrice = unitPrice; }
}
