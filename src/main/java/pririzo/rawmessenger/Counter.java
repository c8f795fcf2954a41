/*
 * Stores integer counters in a private SharedPreferences file, either under a plain key or under a
 * per-day key built by prefixing the day of the year. Each increment reads, adds and writes back
 * with commit.
 */
package pririzo.rawmessenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class Counter {

    private static final String NAME = "qregeqrg";

    public static final String TOTAL_MESSAGES_SENT = "total_messages_sent";
    public static final String VALUE_ATTACHMENTS_DAILY = "attachments_daily";


    private Context context;

    public Counter(Context context) {
        this.context = context;
    }


    /**
     * Returns 0 for keys never written.
     */
    public int getValue(String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * Returns the new value, so the first call on a fresh key returns 1.
     */
    public int incValue(String key) {
        int next = getValue(key)+1;
        setValue(key, next);
        return next;
    }


    private void setValue(String key, int next) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, next);
        editor.commit();
    }



    /**
     * Day of the year in the default time zone, from 1 to 366.
     */
    private int dayOfYear() {
        Date myDate = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(myDate);
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public int getTodayValue(String key) {
        // Prefixes the day number, so on day 45 attachments_daily becomes 45attachments_daily and
        // each new day starts from 0; the year is not part of the key.
        key = dayOfYear()+key;
        return getValue(key);
    }


    public void setTodayValue(String key, int value) {
        key = dayOfYear()+ key;
        setValue(key,value);
    }


    public int incTodayValue(String key) {
        return incTodayValue(key, 1);
    }

    /**
     * Adds value to today's count and returns the new total.
     */
    public int incTodayValue(String key, int value) {
        int next = getTodayValue(key) + value;
        setTodayValue(key, next);
        return next;
    }

}
