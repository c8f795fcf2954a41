/*
 * Stand-in for the Play Billing library (a billing service): a purchase, made only by a test's own call.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String purchaseToken;
    private final boolean autoRenewing;
    boolean acknowledged;

    public Purchase(String purchaseToken, boolean autoRenewing) {
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public int getPurchaseState() {
        // Always PURCHASED here, where the library can also report pending or unspecified states.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
