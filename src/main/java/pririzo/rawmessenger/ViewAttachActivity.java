/*
 * Opens a pager over one message's attachments. The message, the contact and the start index
 * arrive as intent extras set by go.
 */
package pririzo.rawmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import pririzo.rawmessenger.data.Msg;
import pririzo.rawmessenger.ui.main.ViewAttachAdapter;

/**
 * Pages over the attachments of one message, starting at the tapped one.
 */
public class ViewAttachActivity extends BaseActivity {

    public static void go(Activity activity, Contact contact, Msg msg, int index) {
        Intent intent = new Intent(activity, ViewAttachActivity.class);
        intent.putExtra("contact", contact);
        intent.putExtra("msg", msg);
        intent.putExtra("index", index);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_attach);
        setCustomBackButton();
        setTitle(getContact().getName());

        Msg msg = (Msg) getIntent().getSerializableExtra("msg");
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new ViewAttachAdapter(this, getSupportFragmentManager(), msg.getAttachments()));
        // Without an "index" extra, the first attachment is shown.
        viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
