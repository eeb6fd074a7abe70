/*
 * Works out the app's licence state from the in-app billing inventory and keeps the shared static
 * flags on SLVokabelTrainer in step with it. checkBillingComponentsState creates, replaces and
 * sets up the shared IabHelper, and getInventory asks that helper for owned products and
 * subscriptions. When in-app licences have run out, consumeInappPurchases consumes them
 * asynchronously and reports the outcome through insertSubscription on a background thread. Expiry
 * is the oldest purchase time plus the day counts encoded in the owned SKUs. setSubscriptionStatus
 * turns the inventory into isSubscriber and purchaseType, with mHelper, serviceBound, isSubscriber
 * and licenseExpired shared across all of these steps.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import android.content.Context;

import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabException;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabHelper;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabResult;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Inventory;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Purchase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SLPurchases {

    /**
     * In-app SKUs queried with the inventory: for each "liz."/"uliz." SKU the part after the dot,
     * minus the 't', is the number of valid days, which calculateValidityDays relies on, while the
     * two "lizenz" SKUs count as 366 days.
     */
    public static final ArrayList<String> products = new ArrayList<String>(Arrays.asList(
            new String[]{"liz.030t",
                    "liz.183t", "liz.366t", "uliz.153t", "uliz.336t", "lizenz1217", "lizenz299"}));

    /**
     * Subscription SKUs queried with the inventory; isPurchaseSub tests these same two literals,
     * so a new subscription SKU needs adding there too.
     */
    public static final ArrayList<String> subs = new ArrayList<String>(Arrays.asList(
            new String[]{"halbjahresabo3", "jahresabo3"}));

    DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    SLPurchases() {
    }

    /**
     * Makes sure the shared helper exists, is not disposed and has been set up; setup runs
     * asynchronously, so serviceBound stays false until the listener reports success, and
     * getInventory returns null in the meantime. Does nothing when billing is disabled or
     * DetroitCity is empty.
     */
    public static void checkBillingComponentsState(final Context context, final String txSource) {

        // Für den Fall, dass der helper gelöscht wurde,
        // holen wir es noch einmal.

        if ((SLVokabelTrainer.includeBilling) && (!SLVokabelTrainer.DetroitCity.isEmpty())) {

            // Wenn der Helper überhaupt nicht genutzt wurde oder bereits irgendwo disposed wurde
            if (SLVokabelTrainer.mHelper == null) {
                // Cleared before replacing the helper so no caller treats a helper that has not
                // finished setup as bound.
                SLVokabelTrainer.serviceBound = false;
                SLVokabelTrainer.mHelper = new IabHelper(context, SLVokabelTrainer.DetroitCity);
            }

            try {

                // A helper disposed elsewhere throws here and is swapped for a fresh one.
                SLVokabelTrainer.mHelper.checkNotDisposed();
            } catch (IllegalStateException ise) {

                SLVokabelTrainer.serviceBound = false;
                SLVokabelTrainer.mHelper = new IabHelper(context, SLVokabelTrainer.DetroitCity);
            }

            try {
                // Throws while setup has not completed, which holds for every newly created
                // helper, so setup is started only in that case.
                SLVokabelTrainer.mHelper.checkSetupDone("ChapterActivity");
            } catch (IllegalStateException ise) {

                SLVokabelTrainer.serviceBound = false;

                // Start setup
                SLVokabelTrainer.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {

                        // Runs after this method has returned; only this callback can set
                        // serviceBound to true.
                        if (!result.isSuccess()) {
                            SLVokabelTrainer.serviceBound = false;
                        } else {
                            SLVokabelTrainer.serviceBound = true;
                        }
                    }
                });

            }
        }
    }

    /**
     * Returns null whenever billing is not ready or the query fails, after triggering a new setup
     * check so a later call can succeed. Otherwise it returns the inventory and, as a side effect,
     * sets isSubscriber to true for a subscription or an unexpired licence, or starts consuming
     * expired licences.
     */
    public Inventory getInventory(final Context context) {

        Inventory inv = null;

        if (SLVokabelTrainer.mHelper == null) {

            checkBillingComponentsState(context, "getInventory");
            return null;
        }

        if (!SLVokabelTrainer.serviceBound) {
            checkBillingComponentsState(context, "getInventory");
            return null;
        }

        try {
            // One call queries both the in-app product list and the subscription list; each
            // failure path below starts a new setup check and returns null.
            inv = SLVokabelTrainer.mHelper.queryInventory(true, products, subs);
        } catch (IabException ione) {

            checkBillingComponentsState(context, "getInventory");
            return null;
        } catch (IllegalStateException ex) {

            checkBillingComponentsState(context, "getInventory");
            return null;
        } catch (NullPointerException ex) {
            checkBillingComponentsState(context, "getInventory");
            return null;
        }

        if (inv == null) {
            checkBillingComponentsState(context, "getInventory");
            return null;
        }

        // there are no purchases
        if (inv.mPurchaseMap.size() == 0) return inv;

        // there is a purchase - check wether this is a subscription or whether this already is beyond expiration date

        if (isPurchaseSub(inv)) {
            // A subscription takes precedence, so in-app licences are not checked for expiry.
            SLVokabelTrainer.isSubscriber = true;
            return inv;
        } else {
            if (!haveExpired(inv)) {
                SLVokabelTrainer.isSubscriber = true;
                return inv;
            } else {
                // isSubscriber becomes false only when consumption actually started; the returned
                // inventory still lists the purchases, because they are erased later in the
                // asynchronous callback.
                if (consumeInappPurchases(inv, context)) {
                    SLVokabelTrainer.isSubscriber = false;
                }
                return inv;
            }
        }
    }

    /**
     * Only an owned 30-day licence qualifies, and only while haveExpired is false; that check sums
     * the days of every owned in-app SKU, not just liz.030t.
     */
    public boolean checkUpgrade(Inventory inv) {

        // Upgrade is only allowed from the 30-day licence

        boolean success = false;

        if (inv.hasPurchase("liz.030t")) {
            success = !haveExpired(inv);
        }

        return success;
    }

    public boolean consumeInappPurchases(final Inventory inv, final Context context) {

        List<Purchase> oldPurchases = new ArrayList<Purchase>();

        // Reset so the flag reflects this attempt only; it is set to true only in the callback
        // below.
        SLVokabelTrainer.licenseExpired = false;

        for (String nextSku : inv.mPurchaseMap.keySet()) {
            oldPurchases.add(inv.getPurchase(nextSku));
        }


        IabHelper.OnConsumeMultiFinishedListener onConsumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

                String consumedLicences = "";
                Purchase purchase = null;

                // Assumed to be true until a failed result or a size mismatch proves otherwise.
                SLVokabelTrainer.licenseExpired = true;

                // Problem: Wir wissen nicht, welche wie konsumiert wurde.
                // Da wir aber OnConsumeMultiFinishedListener benutzen müssen für
                // Inappkäufe zunächst eine Lösung, die greift, wenn alles bereits konsumiert wurde.

                if (purchases.size() == results.size()) {

                    // Stops at the first failed result; purchases before it have already been
                    // erased from inv. SKUs are concatenated with no separator, for example
                    // "liz.030tliz.183t".
                    for (int xl = 0; xl < results.size(); xl++) {

                        if (!results.get(xl).isSuccess()) {
                            // hier ein Problem vermerken mit den gekauften Lizenzen

                            SLVokabelTrainer.licenseExpired = false;

                            // hier wird zumindest das aktuelle angezeigt
                            consumedLicences = consumedLicences + purchases.get(xl).getSku();

                            break;
                        }

                        purchase = purchases.get(xl);

                        consumedLicences = consumedLicences + purchase.getSku();

                        inv.erasePurchase(purchase.getSku());

                    }   // Ende Schleife
                } else {
                    SLVokabelTrainer.licenseExpired = false;

                }

                if (SLVokabelTrainer.licenseExpired) {

                    // Copied into a final local so the anonymous Runnable can capture it.
                    final String finalConsumedLicences = consumedLicences;

                    Runnable postThread = new Runnable() {

                        @Override
                        public void run() {

                            // Locking on the context keeps reports from concurrent threads that
                            // use the same context from overlapping.
                            synchronized (context) {
                                // SLPreferences.SourceID must hold a decimal integer, or parseInt
                                // throws NumberFormatException inside this thread.
                                insertSubscription("LicenseExpired", finalConsumedLicences, Integer.parseInt(SLPreferences.SourceID), SLPreferences.sharedSourceText);
                            }

                        }
                    };
                    // The network report runs on its own thread instead of the billing callback.
                    Thread thread = new Thread(postThread);
                    thread.start();
                } else {
                    final String finalConsumedLicences = consumedLicences;
                    Runnable postThread = new Runnable() {

                        @Override
                        public void run() {

                            synchronized (context) {
                                insertSubscription("ConsumeLicenceFailed", finalConsumedLicences, Integer.parseInt(SLPreferences.SourceID), SLPreferences.sharedSourceText);
                            }

                        }
                    };
                    Thread thread = new Thread(postThread);
                    thread.start();
                }
            }

        };   // Ende Consume Multi

        // Returns true only when consumption started; with no purchases, or while another
        // asynchronous operation is running, it returns false and licenseExpired stays false.
        if (oldPurchases.size() > 0) {
            try {
                SLVokabelTrainer.mHelper.consumeAsync(oldPurchases, onConsumeMultiListener);
                return true;
            } catch (IabHelper.IabAsyncInProgressException er) {
                SLVokabelTrainer.licenseExpired = false;
                return false;
            }
        }

        SLVokabelTrainer.licenseExpired = false;
        return false;
    }

    /**
     * Checks the inventory for a subscription previously bought.
     */
    public boolean isPurchaseSub(Inventory inv) {

        // Only these two SKU literals count as a subscription.
        return ((inv.hasPurchase("halbjahresabo3")) || (inv.hasPurchase("jahresabo3")));
    }

    /**
     * Checks the inventory whether bought in-app products are already expired.
     */
    public boolean haveExpired(Inventory inv) {

        Date currentDate = new Date(System.currentTimeMillis());

        int validityDays = calculateValidityDays(inv);
        // Zero means no owned in-app SKU added any days, so nothing can have expired.
        if (validityDays == 0) return false; // no inapp purchases

        // Example: oldest purchase on 1 March with liz.030t and liz.183t owned gives 30 + 183 =
        // 213 days added to that time.
        Date expiryDate = calculateExpiryDate(inv, validityDays);

        // Expired only strictly after the expiry instant; also sets the shared licenseExpired
        // flag.
        if (currentDate.after(expiryDate)) {
            SLVokabelTrainer.licenseExpired = true;
            return true;
        }

        return false;
    }


    /**
     * Uses the oldest purchase time across all owned SKUs; 0 marks "not yet set", so the result is
     * null for an empty inventory or when every purchase time is 0.
     */
    public Date calculateExpiryDate(Inventory inv, int validityDays) {

        long oldestPurchase = 0;
        for (String nextSku : inv.mPurchaseMap.keySet()) {
            long purchTime = inv.getPurchase(nextSku).getPurchaseTime();

            if ((oldestPurchase == 0) || (oldestPurchase > purchTime)) {
                oldestPurchase = purchTime;
            }
        }

        if (oldestPurchase > 0) {
            Date expiryDate = addDaysToTimestamp(oldestPurchase, validityDays);
            return expiryDate;
        }

        return null;
    }


    /**
     * A "lizenz" SKU short-circuits to 366 regardless of other SKUs; otherwise the day counts of
     * all owned SKUs are summed. Every owned SKU must then contain a dot followed by digits and
     * 't', or the tokenizer or parseInt throws.
     */
    public int calculateValidityDays(Inventory inv) {

        int validityDays = 0;

        if ((inv.hasPurchase("lizenz1217")) || (inv.hasPurchase("lizenz299"))) {
            validityDays = 366;
            return validityDays;
        }

        // SKUs look like "liz.183t": the number of days follows the dot
        for (String nextSku : inv.mPurchaseMap.keySet()) {
            StringTokenizer st = new StringTokenizer(nextSku, ".");
            st.nextToken().trim();
            // "liz.183t" splits into "liz" and "183t"; removing every 't' leaves "183", which
            // gives 183.
            int posdays = Integer.parseInt(st.nextToken().trim().replace("t", ""));
            validityDays = validityDays + posdays;
        }

        return validityDays;
    }


    /**
     * Calendar.DATE addition rolls over months and years in the default time zone; for example, 31
     * January plus 30 days is 2 March in a non-leap year.
     */
    public Date addDaysToTimestamp(long myDate, int validDays) {

        Date testDate = null;

        try {
            testDate = new Date(myDate);
        } catch (Exception e) {
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(testDate);

        cal.add(Calendar.DATE, validDays);

        long lastValidDate_milliseconds = cal.getTimeInMillis();

        Date expiredDate = new Date(lastValidDate_milliseconds);

        return expiredDate;
    }

    /**
     * Fraud and disabled billing force isSubscriber to false before billing is touched; a null
     * inventory leaves the current status unchanged.
     */
    public void setSubscriptionStatus(Context context) {

        if (SLPreferences.PurchaseFraud) {
            SLVokabelTrainer.isSubscriber = false;
            return;
        }

        if (!SLVokabelTrainer.includeBilling) {
            SLVokabelTrainer.isSubscriber = false;
            return;
        }

        Inventory history = getInventory(context);

        if (history == null) return;

        // there are no owned subscriptions
        if (history.mPurchaseMap.size() == 0) {
            SLVokabelTrainer.isSubscriber = false;
            return;
        }

        boolean inapp = true, sub = false;

        if (history.mPurchaseMap.size() > 0) {

            if (isPurchaseSub(history)) {
                inapp = false;
                sub = true;
                // purchaseType records which kind of purchase was found; getInventory may already
                // have updated isSubscriber.
                SLVokabelTrainer.purchaseType = SLVokabelTrainer.Purchase_Type_Sub;
            } else {
                SLVokabelTrainer.purchaseType = SLVokabelTrainer.Purchase_Type_Inapp;
            }
        }

        if ((!inapp) && (!sub)) {
            // neither in-app nor subscription: leave the existent status untouched
            // but check for offline in this case
            if (SLVokabelTrainer.offline) {
                SLPreferences.putOffline(context.getSharedPreferences(SLPreferences.FILENAME, 0), false);
                SLVokabelTrainer.offline = false;
            }
        } else {
            SLVokabelTrainer.isSubscriber = true;
        }
    }


    /**
     * The String parameter named Context is sent as the "Context" form field. It posts eight
     * fields, with AppLevel fixed at 42, to subscription.php through BaseNetworking.
     */
    public void insertSubscription(String Context, String Descr, int glSourceID, String sourceTxt) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);

        nameValuePairs.add(new BasicNameValuePair("AppID", String.valueOf(SLVokabelTrainer.AppID)));
        nameValuePairs.add(new BasicNameValuePair("AppLevel", String.valueOf(42)));
        nameValuePairs.add(new BasicNameValuePair("IMEI", SLVokabelTrainer.IMEI));
        nameValuePairs.add(new BasicNameValuePair("IMSI", SLVokabelTrainer.IMSI));
        nameValuePairs.add(new BasicNameValuePair("Context", Context));
        nameValuePairs.add(new BasicNameValuePair("Descr", Descr));
        nameValuePairs.add(new BasicNameValuePair("SourceID", String.valueOf(glSourceID)));
        nameValuePairs.add(new BasicNameValuePair("SourceTxt", sourceTxt));

        BaseNetworking http = new BaseNetworking(nameValuePairs, "subscription.php");
        Boolean success = http.run(null, true); // Do not use progress dialog here!

        if (!success) return;

    }

}
