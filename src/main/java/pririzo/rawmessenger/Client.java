/*
 * Keeps the session token, push token and phone number in a private SharedPreferences file, and
 * sends the two tokens to the server. Each setter writes synchronously with commit.
 * updateTokensAsynch reads both tokens on the calling thread, then hands the HTTP post to the
 * shared executor in Global, and the returned status code is logged as an analytics event.
 */
package pririzo.rawmessenger;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class Client {

    public static final String NAME = "client";
    /**
     * Endpoint paths are appended directly to this base, so a value set through the
     * rawmessenger.server system property needs a trailing slash; without the property the
     * built-in default is used.
     */
    public static final String SERVER = System.getProperty("rawmessenger.server", "https://203.0.113.10/");

    private Context context;

    public Client(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no token has been stored yet.
     */
    public String getToken() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        return sharedPreferences.getString("token",null);
    }

    public void setToken(String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        // commit writes synchronously, so the value is on disk by the time the setter returns.
        sharedPreferences.edit().putString("token",token).commit();
    }

    public String getFcmToken() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        return sharedPreferences.getString("fcmToken",null);
    }

    public void setFcmToken(String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        sharedPreferences.edit().putString("fcmToken",token).commit();
    }

    public String getPhone() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        return sharedPreferences.getString("phone",null);
    }

    public void setPhone(String phone) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, context.MODE_PRIVATE);
        sharedPreferences.edit().putString("phone",phone).commit();
    }

    /**
     * Does nothing unless both tokens are present. Both are read before the task is queued, so
     * setter calls made afterwards do not change what this call sends.
     */
    public void updateTokensAsynch() {
        final String token = getToken();
        final String fcmToken = getFcmToken();
        if (token == null || fcmToken == null){
            return;
        }

        Global.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A new client is built for each call, and its connection manager is shut down in
                // finally whether or not the post succeeds.
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost post = new HttpPost(Client.SERVER+"updateTokens");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("token", token));
                    nameValuePairs.add(new BasicNameValuePair("fcmToken", fcmToken));
                    // UTF-8 form-encoded body with the fields token and fcmToken.
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                    int statusCode = httpclient.execute(post).getStatusLine().getStatusCode();
                    // The event name embeds the HTTP status, so a 200 response logs
                    // update_tokens_200; an exception is only printed and logs no event.
                    FirebaseAnalytics.getInstance(context).logEvent("update_tokens_"+statusCode,null);
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
    }


}
