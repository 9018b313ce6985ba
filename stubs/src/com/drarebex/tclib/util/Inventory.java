// Stand-in for the in-app billing helper's Inventory: the purchases the store holds.
package com.drarebex.tclib.util;

import java.util.HashMap;

public class Inventory {
	private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
