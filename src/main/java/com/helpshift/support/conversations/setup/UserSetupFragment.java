/*
 * Shows a waiting screen with a progress bar, a progress description and an offline error view,
 * each turned on or off by callbacks from other code. Once the view exists, the views are found
 * and a conversation poller is built by the shared Helpshift instance with this fragment as its
 * listener. On each resume a new connectivity receiver is registered and polling starts; the
 * receiver is unregistered in pause and polling stops when the view is destroyed. Retry and cancel
 * requests go to the support controller of the parent fragment.
 */
package com.helpshift.support.conversations.setup;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.helpshift.R;
import com.helpshift.conversation.activeconversation.listeners.ActiveConversationListener;
import com.helpshift.conversation.presenter.ConversationPoller;
import com.helpshift.network.HSNetworkConnectivityReceiver;
import com.helpshift.support.controllers.SupportController;
import com.helpshift.support.fragments.BaseSupportFragment;
import com.helpshift.support.fragments.SupportHostFragment;
import com.helpshift.support.util.DrawableUtils;
import com.helpshift.util.HelpshiftInstance;
import com.helpshift.util.ThemeUtils;

public class UserSetupFragment extends BaseSupportFragment
    implements ActiveConversationListener, HSNetworkConnectivityReceiver.ConnectivityListener {

    /**
     * These view fields are set in initViews and stay null until onViewCreated has run.
     */
    private ProgressBar progressBar;
    private View progressDescriptionView;
    private View offlineErrorView;
    /**
     * A new receiver is built on each resume, so onPause unregisters the one from the latest
     * onResume.
     */
    private HSNetworkConnectivityReceiver connectivityReceiver;
    /**
     * The poller is built in initViews with this fragment as its listener, started in onResume and
     * stopped in onDestroyView.
     */
    private ConversationPoller conversationPoller;

    public static UserSetupFragment newInstance() {
        return new UserSetupFragment();
    }

    public UserSetupFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__user_setup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews runs before the base class's onViewCreated, so the fields are set by the time
        // that call runs.
        initViews(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean shouldShowHeader() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.hs__conversation_header));
        connectivityReceiver = new HSNetworkConnectivityReceiver(getContext());
        connectivityReceiver.addListener(this);
        // This registration is paired with the unregisterReceiver call in onPause.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The fragment lifecycle runs onViewCreated before onResume, so the poller exists by this
        // point.
        conversationPoller.startPolling();
    }

    @Override
    public void onDestroyView() {
        conversationPoller.stopPolling();
        super.onDestroyView();
    }

    private void initViews(View view) {
        progressBar = view.findViewById(R.id.progressbar);
        // The spinner's indeterminate drawable is tinted, and the info icon below takes the
        // theme's primary text colour.
        DrawableUtils.tintDrawable(getContext(), progressBar.getIndeterminateDrawable());
        progressDescriptionView = view.findViewById(R.id.progress_description_text_view);
        offlineErrorView = view.findViewById(R.id.offline_error_view);
        ImageView infoImageView = view.findViewById(R.id.info_icon);
        ThemeUtils.applyThemeColor(getContext(), infoImageView.getDrawable(), android.R.attr.textColorPrimary);
        conversationPoller = HelpshiftInstance.getInstance().createConversationPoller(this);
    }

    @Override
    public void onPause() {
        // The listener is removed before the receiver is unregistered.
        connectivityReceiver.removeListener(this);
        getActivity().unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    public void showOfflineError() {
        // GONE in the hide methods takes the view out of the layout, not just out of sight.
        offlineErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideOfflineError() {
        offlineErrorView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showProgressDescription() {
        progressDescriptionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressDescription() {
        progressDescriptionView.setVisibility(View.GONE);
    }

    @Override
    public void onNetworkRetry() {
        getController().retryUserSetup();
    }

    @Override
    public void onNetworkCancel() {
        getController().cancelUserSetup();
    }

    /**
     * The parent fragment must be a SupportHostFragment; any other parent type makes the cast
     * throw a ClassCastException.
     */
    private SupportController getController() {
        return ((SupportHostFragment)this.getParentFragment()).getSupportController();
    }

    @Override
    public void onConversationStart() {
        // Conversation start and stop are passed straight on to the poller.
        conversationPoller.onConversationStart();
    }

    @Override
    public void onConversationStop() {
        conversationPoller.onConversationStop();
    }
}
