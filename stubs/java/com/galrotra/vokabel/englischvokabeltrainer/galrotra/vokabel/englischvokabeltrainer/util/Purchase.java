// Stand-in for the in-app billing helper's purchase record.
package com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final long purchaseTime;

    /**
     * Takes the fields directly, whereas the helper's Purchase parses them from the store's JSON.
     */
    public Purchase(String sku, String orderId, long purchaseTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
