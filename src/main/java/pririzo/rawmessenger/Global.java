/*
 * Process-wide singleton holding a cached thread pool for background work, the last non-null
 * billing product details, and a list of URIs set through setInitialUri. ContactsLoader and Client
 * submit their background Runnables through execute.
 */
package pririzo.rawmessenger;

import android.content.Context;
import android.net.Uri;

import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Global {

    /**
     * Pixel size passed to Glide's override for chat thumbnails.
     */
    public static final int IMAGE_SIZE_UI = 400;
    public static final String FORMAT = "mp4";

    private static Global instance = null;

    private Executor executor;

    private SkuDetails purchase;
    private List<Uri> initialUri;

    private Global() {
        // A cached pool creates threads as needed and reuses idle ones, so submitted tasks run
        // concurrently with no fixed thread limit.
        executor = Executors.newCachedThreadPool();
    }

    public static synchronized Global getInstance() {
        if (instance == null) {
            instance = new Global();
        }

        return instance;
    }

    /**
     * Null is ignored, so once set, the stored details cannot be cleared through this method.
     */
    public void setPurchase(SkuDetails skuDetails) {
        if (skuDetails != null) {
            purchase = skuDetails;
        }
    }

    public SkuDetails getPurchase() {
        return purchase;
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }


    /**
     * Returns the cache folder under the app's files directory, creating it if missing on each
     * call.
     */
    public final static File DIR(Context context) {
        File dir = new File(context.getFilesDir(), "cache");
        dir.mkdir();
        return dir;
    }


    public void setInitialUri(List<Uri> initialUri) {
        this.initialUri = initialUri;
    }

    public List<Uri> getInitialUri() {
        return initialUri;
    }
}
