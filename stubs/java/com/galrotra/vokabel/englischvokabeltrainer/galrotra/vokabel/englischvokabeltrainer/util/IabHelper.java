// Stand-in for the in-app billing helper: no billing service is reached. Set-up succeeds, the
// inventory owns only what is in ownedPurchases (empty unless a test fills it), SKU details exist
// for every SKU asked for, and every purchase flow ends in a failed result, so nothing is bought.
package com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Purchases the stand-in store holds for this user, by SKU. */
    public static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();

    private boolean setupDone;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Empty in this stub, whereas the helper's checkNotDisposed throws once dispose has run.
     */
    public void checkNotDisposed() {
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        inventory.mPurchaseMap.putAll(ownedPurchases);
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>(moreItemSkus);
            skus.addAll(moreSubsSkus);
            for (String sku : skus) {
                inventory.mSkuMap.put(sku, new SkuDetails(sku));
            }
        }
        return inventory;
    }

    /**
     * Runs and calls the listener on the calling thread, whereas the helper's consumeAsync works
     * on a background thread and posts the result back.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) {
            ownedPurchases.remove(purchase.getSku());
            results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable, " + sku + " not bought"), null);
    }

    /**
     * Always false here, whereas the helper returns true for a result carrying its own purchase
     * request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
