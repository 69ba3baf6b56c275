/*
 * Stand-in for the Helpshift SDK's SupportHostFragment: the body of the support screen. In FAQ and
 * FAQ-section mode it shows a plain view standing for the FAQs; in conversation mode its
 * SupportController runs the user setup with UserSetupFragment as a child meanwhile, then a plain
 * view standing for the conversation replaces it.
 */
package com.helpshift.support.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.activeconversation.listeners.ActiveConversationListener;
import com.helpshift.support.SupportActivity;
import com.helpshift.support.controllers.SupportController;
import com.helpshift.support.conversations.setup.UserSetupFragment;

public class SupportHostFragment extends Fragment {

    private static final String USER_SETUP_TAG = "hs__user_setup";

    private SupportController supportController;
    private FrameLayout container;

    public static SupportHostFragment newInstance(Bundle args) {
        SupportHostFragment fragment = new SupportHostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportController = new SupportController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(getActivity());
        container.setId(R.id.hs__host_container);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String mode = args.getString(SupportActivity.EXTRA_MODE);
        if (SupportActivity.MODE_CONVERSATION.equals(mode)) {
            supportController.startConversation();
        } else if (SupportActivity.MODE_FAQ_SECTION.equals(mode)) {
            showPlainView(R.id.hs__faq_view, "FAQ section " + args.getString(SupportActivity.EXTRA_SECTION_PUBLISH_ID));
        } else {
            showPlainView(R.id.hs__faq_view, "FAQs");
        }
    }

    @Override
    public void onDestroy() {
        supportController.stop();
        super.onDestroy();
    }

    public SupportController getSupportController() {
        return supportController;
    }

    public void showUserSetup() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.hs__host_container, UserSetupFragment.newInstance(), USER_SETUP_TAG)
                .commit();
    }

    /** The user setup screen on show, or null. */
    public ActiveConversationListener getUserSetupListener() {
        return (ActiveConversationListener) getChildFragmentManager().findFragmentByTag(USER_SETUP_TAG);
    }

    public void showConversationView() {
        Fragment userSetup = getChildFragmentManager().findFragmentByTag(USER_SETUP_TAG);
        if (userSetup != null) {
            getChildFragmentManager().beginTransaction().remove(userSetup).commit();
        }
        showPlainView(R.id.hs__conversation_view, "Conversation");
    }

    private void showPlainView(int id, String text) {
        TextView view = new TextView(getActivity());
        view.setId(id);
        view.setText(text);
        container.addView(view);
    }
}
