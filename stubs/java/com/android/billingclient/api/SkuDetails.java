/*
 * Stand-in for the Play Billing library (a billing service): one entry of the stand-in's catalog.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject json;

    /**
     * Package-private here, unlike the library, where this constructor is public.
     */
    SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
