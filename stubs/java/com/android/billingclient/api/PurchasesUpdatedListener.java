/*
 * Stand-in for the Play Billing library (a billing service): a callback of BillingClient's stand-in.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
