package com.evvatia.integration.services.interfaces.converter;

import java.io.Serializable;

/**
 * The product (item) details LookupMapping reads.
 */
public class ProductDetailsBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String itemId;
	private String itemName;
	private String itemCategoryId;
	private String itemLatestVersionId;
	private String itemLocationId;
	private String itemLocationPrice;
	private String serialized;

	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }
	public String getItemCategoryId() { return itemCategoryId; }
	public void setItemCategoryId(String itemCategoryId) { this.itemCategoryId = itemCategoryId; }
	public String getItemLatestVersionId() { return itemLatestVersionId; }
	public void setItemLatestVersionId(String itemLatestVersionId) { this.itemLatestVersionId = itemLatestVersionId; }
	public String getItemLocationId() { return itemLocationId; }
	public void setItemLocationId(String itemLocationId) { this.itemLocationId = itemLocationId; }
	public String getItemLocationPrice() { return itemLocationPrice; }
	public void setItemLocationPrice(String itemLocationPrice) { this.itemLocationPrice = itemLocationPrice; }
	public String getSerialized() { return serialized; }
	public void setSerialized(String serialized) { this.serialized = serialized; }
}
