/*
 * Stand-in for the Helpshift SDK's ActiveConversationListener: the view side of the user setup
 * (progress, progress description, offline error) and the conversation's start and stop.
 */
package com.helpshift.conversation.activeconversation.listeners;

public interface ActiveConversationListener {

    void showOfflineError();

    void hideOfflineError();

    void showProgress();

    void hideProgress();

    void showProgressDescription();

    void hideProgressDescription();

    void onConversationStart();

    void onConversationStop();
}
