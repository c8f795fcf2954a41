/*
 * Feeds a grid of image URIs to a RecyclerView and tracks which ones the user has picked. Tapping
 * a cell toggles its URI in selectedMedia, rebinds every cell so the check marks follow, and
 * passes that same list to the listener. resetSelected swaps in a fresh empty list.
 */
package pririzo.rawmessenger.gallery;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import pririzo.rawmessenger.BaseActivity;
import pririzo.rawmessenger.Global;
import pririzo.rawmessenger.R;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

	/**
	 * resetSelected replaces this list rather than clearing it, so a list obtained earlier from
	 * getSelectedMedia or onSelected keeps its items.
	 */
	private List<Uri> selectedMedia = new ArrayList<>();
	private List<Uri> list;
	private LayoutInflater mInflater;
	private BaseActivity activity;
	private GaleryListener listener;


	// data is passed into the constructor
	public GalleryAdapter(BaseActivity context, GaleryListener listener) {
		this.mInflater = LayoutInflater.from(context);
		this.activity = context;
		this.listener = listener;
	}

	public void setList(List<Uri> list) {
		this.list = list;
	}

	public void resetSelected() {
		this.selectedMedia = new ArrayList<>();
		notifyDataSetChanged();
	}

	public List<Uri> getSelectedMedia() {
		return selectedMedia;
	}

	public int getSelectedMediaSize() {
		if (selectedMedia == null)
			return 0;
		return selectedMedia.size();
	}

	public boolean isSelected() {
		return selectedMedia != null && selectedMedia.size() > 0;
	}

	// inflates the row layout from xml when needed
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.page_image_item, parent, false);
		return new ViewHolder(view);
	}

	// binds the image and its selection mark in each cell
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Uri uri = this.list.get(position);
		// override(IMAGE_SIZE_UI) caps the decoded size to keep grid thumbnails light.
		Glide.with(activity).load(uri).placeholder(activity.placeholder()).override(Global.IMAGE_SIZE_UI).into(holder.image);
		// The mark comes from list membership rather than holder state, so a recycled holder shows
		// the right state for the URI it now holds.
		holder.selected.setVisibility(selectedMedia.contains(uri) ? View.VISIBLE : View.GONE);
	}

	// total number of rows
	@Override
	public int getItemCount() {
		if (list == null)
			return 0;
		return list.size();
	}

	// stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder {
		ImageView image;
		ImageView selected;

		ViewHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.image);
			selected = itemView.findViewById(R.id.selected);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getLayoutPosition maps the tapped holder back to the URI it currently shows;
					// a second tap on the same URI removes it again.
					Uri uri = list.get(getLayoutPosition());
					if (selectedMedia.contains(uri))
						selectedMedia.remove(uri);
					else
						selectedMedia.add(uri);
					notifyDataSetChanged();
					// The listener receives the live list, so it also sees later toggles until
					// resetSelected replaces it.
					GalleryAdapter.this.listener.onSelected(selectedMedia);
				}
			});
		}

	}

}
