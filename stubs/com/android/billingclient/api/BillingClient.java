/*
 * Stand-in for Google Play Billing 2.x, which no registry here serves. The store it talks to keeps
 * the owned purchases in the app's own preferences and answers unpaid: a purchase flow is
 * cancelled, unless a test has called setPaysForTest(true). Answers reach the listeners later, on
 * the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            listener = purchasesUpdatedListener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks; the real 2.x builder throws when no listener is set or
         * enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static boolean paysForTest = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences store;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = context.getSharedPreferences("billing_stand_in_store", 0);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Only tests call this: makes the next purchase flows pay. */
    public static void setPaysForTest(boolean pays) {
        paysForTest = pays;
    }

    /**
     * Always reports setup as OK on the next looper turn, whereas the real client can fail to
     * connect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Returns details for every requested sku, unlike the real service, which answers only for
        // products set up in the store.
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (String entry : owned()) {
            String[] skuAndToken = entry.split(" ", 2);
            owned.add(new Purchase(skuAndToken[0], skuAndToken[1]));
        }
        return new Purchase.PurchasesResult(owned);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Set<String> owned = owned();
        owned.removeIf(entry -> entry.endsWith(" " + params.purchaseToken));
        store.edit().putStringSet("owned", owned).commit();
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paysForTest) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        Purchase purchase = new Purchase(params.skuDetails.getSku(), UUID.randomUUID().toString());
        Set<String> owned = owned();
        owned.add(purchase.getSku() + " " + purchase.getPurchaseToken());
        store.edit().putStringSet("owned", owned).commit();
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    private Set<String> owned() {
        return new HashSet<>(store.getStringSet("owned", new HashSet<>()));
    }
}
