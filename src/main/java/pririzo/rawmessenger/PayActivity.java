/*
 * Base activity for subclasses that sell one subscription through Google Play Billing, with its
 * parameters taken from Firebase Remote Config. onCreate sets up Remote Config and then connects
 * the BillingClient. Once setup finishes, it tells the subclass, queries the subscription's
 * details, which Global holds for pay and needToPay, and queries existing purchases through
 * Global.execute. Purchase updates are acknowledged and then passed to the subclass, which also
 * receives each acknowledge result. The connection ends in onDestroy.
 */
package pririzo.rawmessenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

public abstract class PayActivity extends AppCompatActivity {

    protected FirebaseRemoteConfig mFirebaseRemoteConfig;

    private BillingClient billingClient;

    /**
     * Requests subscription details for the one SKU named by the "purchase_name" remote value.
     * Only a returned item whose SKU equals that name is stored in Global, so a null list or a
     * mismatch leaves the earlier value in place.
     */
    private void updatePrices()
    {
        List<String> skuList = new ArrayList<>();
        final String purchaseName = getPurchaseName();
        skuList.add(purchaseName);

        SkuDetailsParams.Builder skuDetailsParams =
                SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null)
                            for (SkuDetails item : skuDetailsList) {
                                if (purchaseName.equals(item.getSku()))
                                    Global.getInstance().setPurchase(item);
                            }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched values are reused for at least 3600 seconds before another fetch. Until
        // fetchAndActivate completes, the remote_config_defaults values apply, so reads right
        // after onCreate may return defaults.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

// Set default Remote Config parameter values. An app uses the in-app default values, and
// when you need to adjust those defaults, you set an updated value for only the values you
// want to change in the Firebase console.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetchAndActivate();

        billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                                @Override
                                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                                    // Acknowledgement requests are sent before the subclass
                                    // callback, but they complete asynchronously, so the subclass
                                    // may see purchases that are not yet acknowledged.
                                    acknowledgePurchases(list);
                                    billingResult.getResponseCode();
                                    PayActivity.this.onPurchasesUpdated(billingResult.getResponseCode(), list);
                                }
                            })
                    .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The price query and the purchase query both need the connection that has just
                // been set up, so they run from this callback rather than from onCreate.
                PayActivity.this.onBillingSetupFinished();
                updatePrices();
                Global.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    }
                });
            }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
    }

    public abstract void onBillingSetupFinished();

    public abstract void onPurchasesUpdated(int responseCode, List<Purchase> list);

    public abstract void onAcknowledgePurchaseResponse(BillingResult billingResult);

    /**
     * Opens the Play Store subscription management page for this package. Any exception, such as
     * no app being able to handle the link, is swallowed.
     */
    public void openSubscription()
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=" + getPackageName())));
        } catch (Exception e) {}
    }

    private void acknowledgePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgePurchase(purchase);
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Only completed purchases that are not yet acknowledged are acknowledged. Pending
        // purchases are skipped here and handled when a later update reports them as purchased.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                PayActivity.this.onAcknowledgePurchaseResponse(billingResult);
                            }
                        });
            }
        }
    }

    /**
     * A missing config or a zero "pay_interval" both become Integer.MAX_VALUE. For example, 0
     * becomes 2147483647, so callers never get 0.
     */
    public int getPayInterval()
    {
        int payInterval = 0;
        if (mFirebaseRemoteConfig != null)
            payInterval = (int) mFirebaseRemoteConfig.getLong("pay_interval");

        if (payInterval == 0)
            payInterval = Integer.MAX_VALUE;

        return payInterval;
    }

    public int getMaxDailyAttachments()
    {
        // The long remote value is cast to int, so values outside the int range wrap.
        int max = (int) mFirebaseRemoteConfig.getLong("max_daily_attachments");
        return max;
    }

    /**
     * Returns true only when the client exists and is ready, the subscription details are loaded,
     * and no returned purchase is auto-renewing. Any earlier gap returns false, so a state that is
     * not yet ready never asks for payment.
     */
    public boolean needToPay()
    {
        if (billingClient == null)
            return false;

        if (!billingClient.isReady())
            return false;

        if (Global.getInstance().getPurchase() == null)
            return false;

        return !isAutoRenewingEnabled(billingClient.queryPurchases(BillingClient.SkuType.SUBS));
    }

    private boolean isHighResolution() {
        return getResources().getDisplayMetrics().density >= 2.0f;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null)
            billingClient.endConnection();
    }

    /**
     * Returns true as soon as any purchase in the result is auto-renewing. A null result, a null
     * list or an empty list all give false.
     */
    public boolean isAutoRenewingEnabled(Purchase.PurchasesResult result)
    {
        if (result != null)
            if (result.getPurchasesList() != null)
                if (!result.getPurchasesList().isEmpty())
                {
                    for (final Purchase purchase: result.getPurchasesList())
                    {
                        if (purchase.isAutoRenewing())
                            return true;
                    }
                }
        return false;
    }

    private String getPurchaseName() {
        String payName = mFirebaseRemoteConfig.getString("purchase_name");

        return payName;
    }

    /**
     * Does nothing until Global holds the subscription details, which updatePrices stores only
     * after a matching SKU comes back.
     */
    protected void pay()
    {
        if (Global.getInstance().getPurchase() != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(Global.getInstance().getPurchase())
                    .build();
            billingClient.launchBillingFlow(PayActivity.this, billingFlowParams);
        }
    }

}
