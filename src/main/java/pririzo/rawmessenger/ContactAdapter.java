/*
 * Keeps the full contact list and a filtered copy that the RecyclerView shows. setList and search
 * both rebuild the shown list from the last query, so a new list keeps the current filter. A
 * tapped row passes the contact at its position in the shown list to the listener.
 */
package pririzo.rawmessenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact rows (name and phone) with a search over both; tapping a row hands its contact to the
 * listener.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private ContactAdapterListener listener;
    private List<Contact> list = new ArrayList<>();
    private List<Contact> shown = new ArrayList<>();
    /**
     * The last search text, reapplied by setList; it is null until the first search, and null
     * shows every contact.
     */
    private String query;

    public ContactAdapter(BaseActivity activity, ContactAdapterListener listener) {
        this.mInflater = LayoutInflater.from(activity);
        this.listener = listener;
    }

    public void setList(List<Contact> list) {
        this.list = list;
        search(query);
    }

    /**
     * Keeps the contacts whose name or phone holds the text, ignoring case; null or empty shows all.
     */
    public void search(String text) {
        query = text;
        shown = new ArrayList<>();
        for (Contact contact : list) {
            // Only the name is compared without case; the phone is matched as typed. For example,
            // "alice" finds "Alice", and "555" finds "+15550000010".
            if (StringUtils.isEmpty(text) || contact.getName().toLowerCase().contains(text.toLowerCase())
                    || contact.getPhone().contains(text))
                shown.add(contact);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.contact_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Contact contact = shown.get(position);
        holder.name.setText(contact.getName());
        holder.phone.setText(contact.getPhone());
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView phone;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            phone = itemView.findViewById(R.id.phone);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition indexes the shown list, the same list onBindViewHolder reads.
            listener.onClick(shown.get(getLayoutPosition()));
        }
    }
}
