package com.privera.android.horque.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store knows about the app's products: their details by SKU, the SKUs the user owns,
 * and the purchases held for them. An owned SKU whose purchase failed signature verification has
 * no purchase here.
 */
public class Inventory {

	/**
	 * A SKU the store sent no details for has no entry, so get returns null.
	 */
	public Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
	/**
	 * Keeps the order in which SKUs were first added, without duplicates.
	 */
	private List<String> ownedSkus = new ArrayList<String>();

	public Inventory() {
	}

	void addOwnedSku(String sku) {
		if (!ownedSkus.contains(sku)) {
			ownedSkus.add(sku);
		}
	}

	public List<String> getAllOwnedSkus() {
		// Returns a copy, so changing it doesn't change the inventory.
		return new ArrayList<String>(ownedSkus);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public void addPurchase(Purchase purchase) {
		addOwnedSku(purchase.getSku());
		// A second purchase of the same SKU replaces the first.
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku) {
		purchaseMap.remove(sku);
		// The SKU leaves both the purchases and the owned list.
		ownedSkus.remove(sku);
	}
}
