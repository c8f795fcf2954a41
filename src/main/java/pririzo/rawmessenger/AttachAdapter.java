/*
 * Holds the URIs of the images chosen for one message and shows each as a Glide thumbnail in a
 * RecyclerView row. AttachActivity calls add for each processed image and notifies the adapter
 * itself, then reads the same live list through getAll when sending.
 */
package pririzo.rawmessenger;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AttachAdapter extends RecyclerView.Adapter<AttachAdapter.ViewHolder> {

    /**
     * Once this many URIs are held, add refuses further ones and shows a toast naming the limit.
     */
    private static final int MAX_ATTACHMENTS_IN_ONE_MESSAGE = 10;

    private LayoutInflater mInflater;
    private List<Uri> all= new ArrayList<Uri>();
    private BaseActivity activity;

    public AttachAdapter(BaseActivity activity) {
        this.mInflater = LayoutInflater.from(activity);
        this.activity=activity;
    }

    /**
     * Returns the backing list itself, not a copy, so callers see and can change the adapter's
     * contents.
     */
    public List<Uri> getAll() {
        return all;
    }

    /**
     * Does not notify the RecyclerView, so the caller must call notifyDataSetChanged. A null list,
     * possible after setAll(null), is replaced by an empty one first.
     */
    public void add(Uri uri){
        if(all==null){
            all=new ArrayList<Uri>();
        }

        int currentCount=all.size();
        // With 10 held, an 11th call only shows the toast, and that URI is dropped rather than
        // queued.
        if(currentCount>=MAX_ATTACHMENTS_IN_ONE_MESSAGE){
            Toast.makeText(activity, activity.getString(R.string.max_attachments_in_one_message)+": "+MAX_ATTACHMENTS_IN_ONE_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        // Duplicates are found through Uri equality, so an image already in the list is not added
        // twice.
        if(!all.contains(uri)) {
            all.add(uri);
        }
    }

    public void setAll(List<Uri> all){
        this.all=all;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.attach_row, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Uri uri=all.get(i);
        // Requests the image at Global.IMAGE_SIZE_UI rather than at full size.
        Glide.with(activity).load(uri).override(Global.IMAGE_SIZE_UI).into(viewHolder.image);
    }

    @Override
    public int getItemCount() {
        // Checks for null because setAll can store null.
        return all==null ? 0 : all.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            // Attach a click listener to the entire row view
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
