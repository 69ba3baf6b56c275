/*
 * Stand-in for the Helpshift SDK's ConversationPoller: while polling it shows the backend's user
 * setup state (HelpshiftInstance) on its listener (progress while the setup runs, the offline
 * error while it is stopped); once told the conversation started it reads the conversation's
 * replies.
 */
package com.helpshift.conversation.presenter;

import com.helpshift.conversation.activeconversation.listeners.ActiveConversationListener;
import com.helpshift.util.HelpshiftInstance;

public class ConversationPoller {

    private final ActiveConversationListener listener;
    private boolean polling;

    public ConversationPoller(ActiveConversationListener listener) {
        this.listener = listener;
    }

    public void startPolling() {
        if (polling) {
            return;
        }
        polling = true;
        HelpshiftInstance.getInstance().addPoller(this);
        showSetupState(HelpshiftInstance.getInstance().getSetupState());
    }

    public void stopPolling() {
        polling = false;
        HelpshiftInstance.getInstance().removePoller(this);
    }

    public void onConversationStart() {
        // The conversation is on screen, so its replies are read.
        HelpshiftInstance.getInstance().readReplies();
    }

    public void onConversationStop() {
        // Nothing runs for a conversation in the stand-in, so there is nothing to stop.
    }

    public void showSetupState(HelpshiftInstance.SetupState state) {
        switch (state) {
            case RUNNING:
                listener.hideOfflineError();
                listener.showProgress();
                listener.showProgressDescription();
                break;
            case OFFLINE:
                listener.hideProgress();
                listener.hideProgressDescription();
                listener.showOfflineError();
                break;
            default:
                listener.hideProgress();
                listener.hideProgressDescription();
                listener.hideOfflineError();
                break;
        }
    }
}
