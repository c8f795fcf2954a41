/*
 * Shows one attachment, named by a fragment argument, at full size, and uses Local to look up its
 * URI, content type and size. GIF attachments are loaded by Glide into a plain ImageView. Any
 * other type is downloaded by Glide to a file and shown in a SubsamplingScaleImageView, which
 * allows zooming up to 20x and follows EXIF orientation. When either path succeeds it hides the
 * loading view and shows a caption with the type and the readable size.
 */
package pririzo.rawmessenger.ui.main;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.concurrent.ExecutionException;

import pririzo.rawmessenger.BaseActivity;
import pririzo.rawmessenger.Local;
import pririzo.rawmessenger.R;

public class AttachViewFragment extends Fragment {

    /**
     * Despite the key's name, it holds the attachment name.
     */
    private static final String ARG_ATTACH_NAME = "section_number";
    private String attachName;
    private View root;

    public static AttachViewFragment newInstance(String attachName) {
        AttachViewFragment fragment = new AttachViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ATTACH_NAME, attachName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This expects the arguments that newInstance sets, and a fragment created without them
        // fails here.
        attachName = getArguments().getString(ARG_ATTACH_NAME);
    }

    /**
     * A new Local is built on every call, so each lookup goes through the current activity.
     */
    public Local getLocal() {
        return new Local(getActivity());
    }

    public BaseActivity getBaseActivity() {
        return ((BaseActivity)getActivity());
    }

    /**
     * Blocks on get until Glide's disk-cache lookup finishes, so it belongs off the main thread.
     * It returns null when the image is not cached or the wait fails.
     */
    private String getImgCachePath(Uri path) {
        try {
            FutureTarget<File> cache = Glide.with(getActivity())
                    .asFile()
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .onlyRetrieveFromCache(true)
                    .submit();
            return cache.get().getAbsolutePath();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_view_attach, container, false);
        final ImageView imageView = root.findViewById(R.id.image);
        final SubsamplingScaleImageView scaledImageView = root.findViewById(R.id.scaled_image);
        scaledImageView.setMaxScale(20f);
        scaledImageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);

        // Asks the hosting activity to load metadata for this attachment before its URI and type
        // are read.
        getBaseActivity().loadMetadata(attachName);

        Uri uri = Uri.parse(getLocal().getUri(attachName));

        String mime = getLocal().getContentType(attachName);
        // A missing content type is treated as JPEG, which sends it down the zoomable-image path.
        if (mime == null) mime = "image/jpg";
        if (mime.toLowerCase().endsWith("gif")) {
            Glide.with(getActivity()).load(uri).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself, and the
                            // loading view stays visible.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            hideLoading();
                            showSize();
                            return false;
                        }
                    }).into(imageView);
        } else {
            // download fetches the original bytes into a file, and submit has no view target, so
            // the listener runs off the main thread, which is why the work moves onto the UI
            // thread.
            Glide.with(this).download(uri).addListener(new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    e.printStackTrace();
                    return false;
                }

                @Override
                public boolean onResourceReady(final File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        // getActivity() is null once the fragment is detached, and the exception
                        // that follows is caught and printed.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scaledImageView.setImage(ImageSource.uri(Uri.fromFile(resource)));
                                hideLoading();
                                showSize();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }).submit();
        }
        return root;
    }

    /**
     * Reads the type and size from Local again when the caption is drawn, and posts the update to
     * the UI thread because callers may be on a background thread.
     */
    private void showSize() {
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txt = root.findViewById(R.id.size);
                txt.setText(getString(R.string.no_compression) + " " + getLocal().getContentType(attachName) + " " + readableFileSize(getLocal().getSize(attachName)));
            }
        });
    }

    private void hideLoading() {
        // The isAdded check stops a load that finishes after detaching from reaching a missing
        // activity.
        if (isAdded()) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    root.findViewById(R.id.loading).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The unit is chosen by the base-1024 logarithm and the value is truncated. For example, 1536
     * gives log ratio 1.06, so group 1, and 1536/1024 = 1.5 becomes "1 kB". Zero or negative sizes
     * give "0".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.valueOf((int) ((size / Math.pow(1024, digitGroups)))) + " " + units[digitGroups];
    }

    /**
     * Builds a spinning progress drawable with a 5-pixel stroke and a 30-pixel radius, already
     * started.
     */
    private CircularProgressDrawable placeholder() {
        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        return circularProgressDrawable;
    }
}
