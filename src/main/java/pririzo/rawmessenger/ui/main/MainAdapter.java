/*
 * Supplies the two tabs of a ViewPager; their count and titles come from TITLES.
 */
package pririzo.rawmessenger.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pririzo.rawmessenger.R;
import pririzo.rawmessenger.chats.ChatsFragment;
import pririzo.rawmessenger.gallery.GalleryFragment;

/**
 * The main tabs: the gallery first, then the chats.
 */
public class MainAdapter extends FragmentPagerAdapter {

    /**
     * getCount follows the length of this array, and getItem maps index 0 to the gallery and any
     * other index to the chats.
     */
    private static final int[] TITLES = new int[]{R.string.tab_gallery, R.string.tab_chats};
    private final Context mContext;

    public MainAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new GalleryFragment();
        return new ChatsFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TITLES[position]);
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }
}
