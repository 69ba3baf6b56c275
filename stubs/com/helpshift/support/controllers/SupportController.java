/*
 * Stand-in for the Helpshift SDK's SupportController: runs the user setup of a conversation screen
 * in the stand-in's backend (HelpshiftInstance), retries or cancels it as the network comes and
 * goes, and once it is done tells the setup screen the conversation started and has its host show
 * the conversation.
 */
package com.helpshift.support.controllers;

import com.helpshift.conversation.activeconversation.listeners.ActiveConversationListener;
import com.helpshift.support.fragments.SupportHostFragment;
import com.helpshift.util.HelpshiftInstance;

public class SupportController {

    private final SupportHostFragment host;

    public SupportController(SupportHostFragment host) {
        this.host = host;
    }

    public void startConversation() {
        host.showUserSetup();
        HelpshiftInstance.getInstance().startUserSetup(host.getActivity(), new Runnable() {
            @Override
            public void run() {
                onUserSetupDone();
            }
        });
    }

    public void retryUserSetup() {
        HelpshiftInstance.getInstance().retryUserSetup(host.getActivity());
    }

    public void cancelUserSetup() {
        HelpshiftInstance.getInstance().cancelUserSetup();
    }

    public void stop() {
        HelpshiftInstance.getInstance().stopUserSetup();
    }

    private void onUserSetupDone() {
        ActiveConversationListener userSetup = host.getUserSetupListener();
        if (userSetup != null) {
            userSetup.onConversationStart();
        }
        host.showConversationView();
    }
}
