/*
 * Shows a conversation's messages in a RecyclerView, one row per message. onBindViewHolder places
 * each bubble left or right depending on whether the message has a sender, sets a relative
 * timestamp, and adds one square thumbnail per attachment. Thumbnails load through Glide from the
 * URI that Local holds for the attachment name first; if that load fails, the Firebase Storage
 * download URL is fetched, saved into Local and loaded instead. Tapping a thumbnail opens
 * ViewAttachActivity with the contact, the message and that attachment's index. The message list
 * comes in through setAll and is held by reference.
 */
package pririzo.rawmessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

import pririzo.rawmessenger.data.Msg;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {


    /**
     * Messages in display order; null until setAll is called, and while null getItemCount reports
     * zero rows.
     */
    private List<Msg> all;

    private LayoutInflater mInflater;
    private Contact contact;
    private BaseActivity activity;

    public ChatAdapter(BaseActivity context, Contact contact) {
        this.contact = contact;
        this.mInflater = LayoutInflater.from(context);
        this.activity = context;
    }

    /**
     * Stores the list by reference and does not notify the RecyclerView, so callers need to
     * trigger a refresh after replacing it.
     */
    public void setAll(List<Msg> all) {
        this.all = all;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.message_line, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each cell
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Msg msg = all.get(position);
        holder.text.setText(msg.getText());

        // PrettyTime renders the message time relative to now; getTime is read as epoch
        // milliseconds by the Date constructor.
        PrettyTime time = new PrettyTime();
        holder.date.setText(time.format(new Date(msg.getTime())));

        // A fresh LayoutParams on each bind replaces whatever the recycled row had, so an
        // alignment rule from an inbound message never carries over to an outbound one.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A non-null sender marks an inbound message: left-aligned with a 50 px gap on the right.
        // Outbound messages mirror this on the right side with their own colour.
        if (msg.getFrom() != null) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(0, 0, 50, 0);
            holder.root.setBackgroundColor(ContextCompat.getColor(activity, R.color.message_inboud));
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(50, 0, 0, 0);
            holder.root.setBackgroundColor(ContextCompat.getColor(activity, R.color.message_outbound));
        }
        holder.root.setLayoutParams(params);

        if (msg.getAttachments() != null && msg.getAttachments().size() > 0) {
            System.out.println("attach "+msg.getAttachments().size());
            holder.attach_scroll.setVisibility(View.VISIBLE);
            // Recycled rows still hold the thumbnails of their previous message, so the strip is
            // emptied before this message's attachments are added.
            holder.attach_linear_layout.removeAllViews();

            // index is each attachment's position in the message's list; it is later passed to
            // ViewAttachActivity when that thumbnail is tapped.
            int index = 0;
            for (String attachName : msg.getAttachments()) {
                showImage(msg, attachName, holder, index++);
            }
        } else {
            holder.attach_scroll.setVisibility(View.GONE);
        }

    }


    /**
     * Adds one thumbnail for attachName to the row's attachment strip and wires its click to open
     * the attachment viewer.
     */
    private void showImage(final Msg msg, final String attachName, final ViewHolder holder, int pos) {
        final ImageView imageView = createImageView();
        // The tag carries the attachment index so the click listener can read it back when the
        // thumbnail is tapped.
        imageView.setTag(pos);

        final Local local = new Local(activity);
        activity.loadMetadata(attachName);
        activity.loadUri(attachName);
        Uri uri = Uri.parse(local.getUri(attachName));
        Glide.with(activity).load(uri).placeholder(activity.placeholder()).override(Global.IMAGE_SIZE_UI).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // No fallback fetch is started once the activity is finishing.
                if (activity.isFinishing()) {
                    return false;
                }
                // local copy failed, fall back to the remote download url
                StorageReference dirRef = activity.getStorage().child(attachName);
                dirRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        // getResult throws when the URL lookup failed; that exception is printed
                        // and the view is left as it is.
                        try {
                            Uri uri = task.getResult();
                            // Saving the download URL means the next bind tries this URL first
                            // instead of asking Storage again.
                            local.setUri(attachName, uri.toString());
                            Glide.with(activity).load(uri).placeholder(activity.placeholder()).override(Global.IMAGE_SIZE_UI).into(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Returning false lets Glide finish handling the failure on the target itself.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAttachActivity.go(activity, contact, msg,(Integer)imageView.getTag());
            }
        });


        holder.attach_linear_layout.addView(imageView);


    }


    private ImageView createImageView() {
        final ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        // Thumbnails are 280 dp square, converted to pixels for this screen's density, with 2 px
        // margins and centre cropping.
        int size = (int) convertDpToPixel(280f, activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(2, 2, 2, 2);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * Scales dp by densityDpi / 160, the baseline density; for example, 280 dp on a 480 dpi screen
     * gives 280 × 3 = 840 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    // total number of cells
    @Override
    public int getItemCount() {
        if (all == null) {
            return 0;
        }
        return all.size();
    }




    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView text;
        TextView date;
        View root;
        View attach_scroll ;
        LinearLayout attach_linear_layout;

        /**
         * Looks each child view up once per inflated row so every later bind can reuse the
         * references.
         */
        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            date = itemView.findViewById(R.id.date);
            root = itemView.findViewById(R.id.root);
            attach_scroll = itemView.findViewById(R.id.attach_scroll);
            attach_linear_layout = itemView.findViewById(R.id.attach_linear_layout);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }

    }




}
