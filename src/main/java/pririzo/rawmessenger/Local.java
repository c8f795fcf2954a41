package pririzo.rawmessenger;

import android.content.Context;

/**
 * Per-message values kept in three separate SharedPreferences files, each keyed by message id.
 */
public class Local {

    public static final String TOKEN = "token";
    public static final String NAME = "local";
    public static final String NAME_CONTENT_TYPE = "content_type";
    public static final String NAME_SIZE = "size";

    private Context context;

    public Local(Context context) {
        this.context = context;
    }

    public String getUri(final String messageId) {
        // A missing entry yields a fixed non-null fallback string rather than null.
        return context.getSharedPreferences(NAME, 0).getString(messageId, "http://invalidurl");
    }

    public void setUri(String messageId, String uri) {
        // Empty URIs are skipped, so an earlier stored value is kept.
        if (!StringUtils.isEmpty(uri)) {
            context.getSharedPreferences(NAME, 0).edit().putString(messageId, uri).commit();
        }
    }

    public void setContentType(String messageId, String contentType) {
        if (!StringUtils.isEmpty(contentType)) {
            context.getSharedPreferences(NAME_CONTENT_TYPE, 0).edit().putString(messageId, contentType).commit();
        }
    }

    public String getContentType(final String messageId) {
        return context.getSharedPreferences(NAME_CONTENT_TYPE, 0).getString(messageId, null);
    }

    public void setSize(String messageId, long size) {
        context.getSharedPreferences(NAME_SIZE, 0).edit().putLong(messageId, size).commit();
    }

    public long getSize(final String messageId) {
        // Returns 0 when no size was stored for the message.
        return context.getSharedPreferences(NAME_SIZE, 0).getLong(messageId, 0);
    }
}
