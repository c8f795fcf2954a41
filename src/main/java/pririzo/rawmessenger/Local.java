/*
 * Stores three values for each attachment, a URI, a content type and a size, each in its own
 * private SharedPreferences file keyed by the attachment name. Every write uses commit, which
 * writes synchronously on the calling thread.
 */
package pririzo.rawmessenger;

import android.content.Context;

/**
 * Per-attachment values kept in three separate SharedPreferences files, each keyed by attachment name.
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

    /**
     * When no URI was stored this returns a placeholder URL string, so this getter does not return
     * null for a missing key.
     */
    public String getUri(final String attachName) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(attachName, "http://invalidurl");
    }

    public void setUri(String attachName, String uri) {
        // When StringUtils.isEmpty reports the URI as empty, nothing is written and any earlier
        // value for that attachment stays.
        if (!StringUtils.isEmpty(uri)) {
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(attachName, uri).commit();
        }
    }

    public void setContentType(String attachName, String contentType) {
        if (!StringUtils.isEmpty(contentType)) {
            context.getSharedPreferences(NAME_CONTENT_TYPE, Context.MODE_PRIVATE).edit().putString(attachName, contentType).commit();
        }
    }

    /**
     * Unlike getUri, this returns null when no content type was stored.
     */
    public String getContentType(final String attachName) {
        return context.getSharedPreferences(NAME_CONTENT_TYPE, Context.MODE_PRIVATE).getString(attachName, null);
    }

    public void setSize(String attachName, long size) {
        // The size is written unconditionally; a stored 0 cannot be told apart from a missing
        // entry when read back.
        context.getSharedPreferences(NAME_SIZE, Context.MODE_PRIVATE).edit().putLong(attachName, size).commit();
    }

    public long getSize(final String attachName) {
        // Returns 0 when no size was stored for the attachment.
        return context.getSharedPreferences(NAME_SIZE, Context.MODE_PRIVATE).getLong(attachName, 0);
    }
}
