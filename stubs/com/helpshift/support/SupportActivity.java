/*
 * Stand-in for the Helpshift SDK's support screen: an Activity hosting SupportHostFragment in the
 * mode and with the settings its Intent carries. Opening it begins a session and closing it ends
 * the session, both told to the Support delegate.
 */
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.helpshift.R;
import com.helpshift.support.fragments.SupportHostFragment;

public class SupportActivity extends Activity {

    public static final String EXTRA_MODE = "hs-mode";
    public static final String EXTRA_SECTION_PUBLISH_ID = "hs-section-publish-id";
    public static final String MODE_FAQS = "faqs";
    public static final String MODE_FAQ_SECTION = "faq-section";
    public static final String MODE_CONVERSATION = "conversation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.hs__support_container);
        setContentView(root);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.hs__support_container, SupportHostFragment.newInstance(getIntent().getExtras()))
                    .commit();
            Support.sessionBegan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations()) {
            Support.sessionEnded();
        }
    }
}
