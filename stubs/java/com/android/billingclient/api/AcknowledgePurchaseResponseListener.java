/*
 * Stand-in for the Play Billing library (a billing service): a callback of BillingClient's stand-in.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
