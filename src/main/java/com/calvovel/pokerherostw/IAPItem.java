/*
 * A plain mutable holder for one product's store id, formatted price text, title, description and
 * numeric price. It is filled through setters and read through getters, with no checks, so a field
 * never set stays null, or 0 for price.
 */
package com.calvovel.pokerherostw;

/**
 * A product as the native game receives it from InAppBillingManager.
 */
public class IAPItem {
	private String storeItemID;
	private String priceString;
	private String title;
	private String description;
	/**
	 * The price in whole currency units, such as 4.99 for a product the store lists at 4990000
	 * micros.
	 */
	private double price;

	public String getStoreItemID() {
		return storeItemID;
	}

	public void setStoreItemID(String storeItemID) {
		this.storeItemID = storeItemID;
	}

	public String getPriceString() {
		return priceString;
	}

	public void setPriceString(String priceString) {
		this.priceString = priceString;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
