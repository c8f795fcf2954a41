/*
 * Stand-in for the Play Billing library (a billing service, not rebuilt): it connects at once, gives
 * SKU details from its own catalog (billing_catalog.json), has no purchases (unpaid) unless a test's
 * own call sets them, and its billing flow buys nothing.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BillingClient {

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static List<Purchase> purchases = new ArrayList<>();

    /** For tests only: the purchases that the store holds for this user. */
    public static void setTestPurchases(List<Purchase> list) {
        purchases = list;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, unlike the library, which binds through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the library turns on pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always ready at once with OK, where the library's connection can fail.
        ready = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing_catalog.json")) {
            JSONArray catalog = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < catalog.length(); i++) {
                SkuDetails details = new SkuDetails(catalog.getJSONObject(i).toString());
                if (params.skus.contains(details.getSku()) && params.type.equals(details.getType()))
                    found.add(details);
            }
        } catch (Exception e) {
            throw new IllegalStateException("The billing catalog cannot be read", e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * The type is ignored, unlike the library, which filters by it.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    /** The flow ends as a user who buys nothing. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Always reports a cancel with no purchases, where the library shows the purchase screen.
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken))
                purchase.acknowledged = true;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }
}
