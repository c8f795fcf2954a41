/*
 * Upsell screen that shows the daily attachment limit, a countdown to local midnight refreshed
 * every second, and the subscription price with any free trial, built from the SkuDetails held in
 * Global. Both buttons log analytics events; one closes the screen and the other starts the
 * purchase through pay. A successful acknowledgement closes the screen. If the price cannot be
 * built, the error is sent to Crashlytics and the screen finishes.
 */
package pririzo.rawmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PremiumActivity extends BaseActivity {

    private TextView message;
    private TextView time;

    public static void go(Activity a) {
        Intent intent = new Intent(a, PremiumActivity.class);
        a.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("premium_activity_show", null);

        message = findViewById(R.id.message);
        message.setText(getString(R.string.max_daily_attachments) + " " + getMaxDailyAttachments());

        time = findViewById(R.id.time);
        //set timer
        final Handler timerHandler = new Handler();
        // Each run sets a calendar to today's local midnight, adds one day and subtracts now. For
        // example, at 22:30:15 the result is 5385000 ms, which formats as "01:29:45". The result
        // is always under 24 hours, so HH never overflows.
        Runnable timerRunnable = new Runnable() {

            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                GregorianCalendar startDate = new GregorianCalendar();
                startDate.set(Calendar.HOUR_OF_DAY, 00);
                startDate.set(Calendar.MINUTE, 00);
                startDate.set(Calendar.SECOND, 00);
                startDate.set(Calendar.MILLISECOND, 00);
                startDate.add(Calendar.DAY_OF_MONTH, 1);
                long startTime = startDate.getTimeInMillis();
                long result = startTime - nowTime;

                // the remaining time is a duration, so it is formatted in UTC with a 24-hour clock
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                DateFormat timeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);
                time.setText(sdf.format(new Date(result)));
                // The runnable posts itself again, so the countdown updates about once a second
                // while it keeps running.
                timerHandler.postDelayed(this, 1000);
            }
        };

        timerHandler.post(timerRunnable);
            //end timer

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.logEvent("premium_activity_close", null);
                finish();
            }
        });

        findViewById(R.id.get_unlimited).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.logEvent("premium_activity_get_unlimited", null);
                pay();
            }
        });

        TextView price = findViewById(R.id.price);
        price.setText(buildPrice());
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // The screen closes only when the acknowledgement came back OK; other codes leave it open.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            finish();
    }

    /**
     * Builds the free trial part first when present, then the period and price. For example, a
     * trial "P7D", a period "P1M" and a price "1.99" give "<free> 7 <days> , 1 <month>  1.99",
     * using the string resources. When Global holds no details, the null dereference lands in the
     * catch, which reports it, finishes the screen and returns null to setText.
     */
    private String buildPrice()
    {
        SkuDetails purchase = Global.getInstance().getPurchase();
        try {
            StringBuilder builder = new StringBuilder();
            if (!StringUtils.isEmpty(purchase.getFreeTrialPeriod()))
            {
                builder.append(getString(R.string.free));
                builder.append(" ");
                builder.append(formatPeriod(purchase.getFreeTrialPeriod()));
                builder.append(", ");
            }
            builder.append(formatPeriod(purchase.getSubscriptionPeriod() + " " + purchase.getPrice()));
            return builder.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Exception(String.valueOf(purchase), e));
            finish();
            return null;
        }
    }

    /**
     * Turns an ISO 8601 period into words: it drops the P and replaces each unit letter with the
     * localized word padded by spaces. For example, "P1Y2M" becomes "1Y2 <month> " and then "1
     * <year> 2 <month> ". Every letter in the string is replaced, including any in text appended
     * after the period.
     */
    private String formatPeriod(String period)
    {
        String result = period.replace("P", "");
        result = result.replace("D", " " + getString(R.string.days) + " ");
        result = result.replace("M", " " + getString(R.string.month) + " ");
        result = result.replace("Y", " " + getString(R.string.year) + " ");
        result = result.replace("W", " " + getString(R.string.week) + " ");
        return result;
    }

}
