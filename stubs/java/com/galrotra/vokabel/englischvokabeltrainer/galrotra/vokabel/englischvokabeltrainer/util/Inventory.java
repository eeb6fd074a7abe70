// Stand-in for the in-app billing helper's inventory: owned purchases and SKU details by SKU.
package com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    public final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
