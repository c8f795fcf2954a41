/*
 * Shows a list of LastMessage entries in a RecyclerView, one row per entry with the contact name,
 * the message text and a relative time. The list comes in through setAll and is read by
 * getItemCount, onBindViewHolder and the row click handler, so all three work on the same list.
 * Tapping a row opens ChatActivity for that row's contact.
 */
package pririzo.rawmessenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class LastAdapter extends RecyclerView.Adapter<LastAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private List<LastMessage> all;
    private BaseActivity activity;

    // data is passed into the constructor
    public LastAdapter(BaseActivity activity) {
        this.mInflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * The list is stored as given, not copied. No notify call is made here, so callers must notify
     * the adapter after replacing the list.
     */
    public void setAll(List<LastMessage> all)
    {
        this.all = all;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.last, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final LastMessage lastMessage = all.get(position);
        String text = lastMessage.getMessage().getText();
        // An empty text stands for a message without text, so the row shows the photo string
        // instead.
        if (StringUtils.isEmpty(text))
            text = activity.getString(R.string.photo);
        holder.text.setText(text);
        // PrettyTime formats the stored millisecond time relative to the current moment instead of
        // as a clock time.
        PrettyTime time = new PrettyTime();
        holder.time.setText(time.format(new Date(lastMessage.getMessage().getTime())));
        holder.name.setText(lastMessage.getContact().getName());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Before setAll is called the list is null, and that counts as zero rows.
        if (all == null)
            return 0;
        else
            return all.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;
        TextView time;
        TextView name;
        View root;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            text = itemView.findViewById(R.id.text);
            time = itemView.findViewById(R.id.time);
            root = itemView.findViewById(R.id.root);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition picks the entry shown at this row at click time, read from the
            // adapter's current list.
            ChatActivity.go(activity, all.get(getLayoutPosition()).getContact());
        }
    }

}
