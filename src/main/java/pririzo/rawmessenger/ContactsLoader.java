/*
 * Builds, caches and orders the device contacts that have a usable international phone number.
 * load queries the contacts provider once. It keeps each name and number whose fixed form starts
 * with "+" and is longer than six characters, records phone-to-name pairs in SharedPreferences for
 * getName, and caches the result. loadAsynch runs load and then a sort on Global's executor,
 * ordering by the last-use times that setLastTime stores, and passes the list to the callback on
 * that worker thread.
 */
package pririzo.rawmessenger;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsLoader {

    private static final String NAME = "phone_map";

    /**
     * Created with the first caller's context and reused for every later getInstance call.
     */
    private static ContactsLoader instance;

    private Context context;

    /**
     * Cached result of load; null until the first load, then returned unchanged by every later
     * call.
     */
    private List<Contact> list;

    private ContactsLoader(Context context) {
        this.context = context;
    }

    public static synchronized ContactsLoader getInstance(Context context) {
        if (instance ==null) {
            instance = new ContactsLoader(context);
        }
        return instance;
    }


    /**
     * Synchronized so concurrent callers wait for one query; only the first call touches the
     * contacts provider.
     */
    public synchronized List<Contact> load() {
        if (list == null) {

            // The HashSet drops repeated name-and-number pairs through Contact's equals and
            // hashCode, for example the same number stored twice on one contact.
            Set<Contact> set = new HashSet<Contact>();

            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));

                    // HAS_PHONE_NUMBER is read as a string and parsed; only contacts with a number
                    // get the second, per-contact phone query.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            int phoneType = pCur.getInt(
                                    pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String phoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phoneNo = Format.fixPhone(phoneNo);
                            // Keeps only numbers that Format.fixPhone returns non-null, longer
                            // than six characters and starting with "+"; "+12345" has six
                            // characters and is dropped.
                            if (phoneNo != null && phoneNo.length() > 6 && phoneNo.startsWith("+")) {
                                set.add(new Contact(name, phoneNo));
                            }
                        }
                        pCur.close();
                    }
                }
            }
            cur.close();

            // Each kept number's display name is written to the phone_map preferences so getName
            // can resolve it later.
            for(Contact contact : set) {
                setName(contact.getPhone(),contact.getName());
            }

            // If several names share one number, phone_map keeps whichever the set iterated last,
            // and that iteration order is unspecified.
            list = new ArrayList<Contact>(set);
        }

        return list;
    }


    /**
     * Falls back to the phone string itself when no name was ever stored for it.
     */
    public String getName(String phone) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        String name = sharedPreferences.getString(phone, null);
        if (name == null) {
            name = phone;
        }
        return name;
    }


    private void setName(String phone, String name) {
        context.getSharedPreferences(NAME, context.MODE_PRIVATE).edit().putString(phone,name).commit();
    }

    public void setLastTime(String phone) {
        context.getSharedPreferences("last_time", context.MODE_PRIVATE).edit().putLong(phone, System.currentTimeMillis()).commit();
    }

    /**
     * Returns 0 for numbers never marked, which sorts them after every marked number.
     */
    public Long getLastTime(String phone) {
        return context.getSharedPreferences("last_time", context.MODE_PRIVATE).getLong(phone,0L);
    }

    public void loadAsynch(final ContactsLoaderListener callback) {
        Global.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<Contact> all = load();
                // Sorts the cached list in place, so later load calls return it in this order.
                sort(all);
                if (callback != null) {
                    // The callback runs on the executor's worker thread, not on the main thread.
                    callback.onLoad(all);
                }
            }
        });
    }

    // most recently used first, then by name
    private synchronized void sort(List<Contact> all) {
        // Orders by last-use time, newest first, then by name A to Z. If A was last used at 200
        // and B at 100, 100.compareTo(200) is negative, so A comes first.
        Collections.sort(all, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                Long aTime = getLastTime(a.getPhone());
                int result = getLastTime(b.getPhone()).compareTo(aTime);
                if (result == 0) {
                    result = a.getName().compareTo(b.getName());
                }
                return result;
            }
        });
    }

}
