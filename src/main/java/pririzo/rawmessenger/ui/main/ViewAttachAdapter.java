/*
 * Pages through a list of attachment names and creates a fresh AttachViewFragment for each
 * position. Titles are empty, and a null list gives zero pages.
 */
package pririzo.rawmessenger.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewAttachAdapter extends FragmentPagerAdapter {

    private final Context mContext;

    private List<String> list = new ArrayList<>();

    public ViewAttachAdapter(Context context, FragmentManager fm, List<String> list) {
        super(fm);
        // Keeps the caller's list reference, so the default empty list is replaced and may become
        // null, which getCount handles.
        this.list = list;
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return AttachViewFragment.newInstance(list.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getCount() {
        if (list == null) return 0;
        return list.size();
    }
}
