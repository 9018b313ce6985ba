// Stand-in for the in-app billing helper's Purchase: a product and when it was bought.
package com.drarebex.tclib.util;

public class Purchase {
	private final String sku;
	private final long purchaseTime;

	public Purchase(String sku, long purchaseTime) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
