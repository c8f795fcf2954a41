/*
 * Base for fragments: it casts the host activity to BaseActivity and reaches the shared contacts
 * loader through the application context.
 */
package pririzo.rawmessenger;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public ContactsLoader getContactsLoader() {
        // This throws while the fragment is detached, because getActivity returns null then.
        return ContactsLoader.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Runs on the UI thread while the fragment has an activity; later calls are dropped.
     */
    public void runUI(Runnable runnable) {
        // getActivity is null after detaching, so late callbacks from the background do nothing.
        if (getActivity() != null)
            getActivity().runOnUiThread(runnable);
    }

    public void showLoading(View root) {
        root.findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    public void hideLoading(View root) {
        root.findViewById(R.id.loading).setVisibility(View.GONE);
    }
}
