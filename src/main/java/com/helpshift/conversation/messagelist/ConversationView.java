/*
 * Callbacks that a conversation screen gets: message list changes inherited from ItemListener,
 * issue status changes, errors and notices, pages of older conversations with their loading, error
 * and loaded phases, the rating requirement, and view lifecycle events.
 */
package com.helpshift.conversation.messagelist;

import com.helpshift.common.util.ItemListener;
import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.dto.IssueState;

import java.util.List;

public interface ConversationView extends ItemListener<ConversationMessage> {
    void onStatusChanged(IssueState state);

    void showError(String title, String message);

    /**
     * canLoadMore tells the implementer whether more older pages remain after this one.
     */
    void addHistoryPage(List<Conversation> issues, boolean canLoadMore);

    void setRequiresRating(boolean requiresRating);

    void showNotice(final String title, final String message);

    boolean isHistoryLoading();

    void onViewResumed();

    void onViewPaused();

    void onViewDestroyed();

    void onHistoryLoaded();

    void onHistoryError();

    void onHistoryLoading();
}
