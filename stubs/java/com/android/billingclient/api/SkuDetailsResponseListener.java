/*
 * Stand-in for the Play Billing library (a billing service): a callback of BillingClient's stand-in.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
