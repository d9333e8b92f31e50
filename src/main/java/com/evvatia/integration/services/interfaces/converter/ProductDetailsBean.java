/*
 * Serializable holder of one item's id, name, category, latest version, location, location price
 * and serialized flag, all stored as Strings that start null and can only be set, since the class
 * has no getters.
 */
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
	/**
	 * The price is kept as text; no number format is checked or applied here.
	 */
	private String itemLocationPrice;
	private String serialized;

	public void setItemId(String itemId) { this.itemId = itemId; }
	public void setItemName(String itemName) { this.itemName = itemName; }
	public void setItemCategoryId(String itemCategoryId) { this.itemCategoryId = itemCategoryId; }
	public void setItemLatestVersionId(String itemLatestVersionId) { this.itemLatestVersionId = itemLatestVersionId; }
	public void setItemLocationId(String itemLocationId) { this.itemLocationId = itemLocationId; }
	public void setItemLocationPrice(String itemLocationPrice) { this.itemLocationPrice = itemLocationPrice; }
	public void setSerialized(String serialized) { this.serialized = serialized; }
}
