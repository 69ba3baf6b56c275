/*
 * Pages conversations for display. It reads from a local ConversationSource, and when that runs
 * dry it asks a ConversationUpdater to pull older history from the server and reads again. The
 * source's enabled flag is the shared state. updateHasMoreState turns it off when a load yields no
 * messages, a successful fetch turns it back on, and subclasses base canLoadMore on it. Results
 * are reported through PagerCallback.
 */
package com.helpshift.conversation.loaders;

import com.helpshift.common.ListUtils;
import com.helpshift.common.StringUtils;
import com.helpshift.common.exception.RootAPIException;
import com.helpshift.common.platform.Platform;
import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.ConversationSearchQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class ConversationPager {
    protected final ConversationSource source;
    protected final ConversationUpdater updater;
    private final long pageSize;

    public ConversationPager(Platform platform, ConversationSource dataSource, ConversationUpdater updater, long pageSize) {
        this.source = dataSource;
        this.updater = updater;
        this.pageSize = pageSize;
    }

    /**
     * Loads the newest page with no time bounds. The source is disabled if that page has no
     * messages.
     */
    public List<Conversation> loadInitial() {
        // Each page holds at most pageSize messages.
        List<Conversation> result = source.loadConversations(null, null, pageSize);
        updateHasMoreState(result);
        return result;
    }

    public abstract boolean canLoadMore();

    public synchronized void searchConversations(ConversationSearchQuery query, PagerCallback callback) {
        if(callback == null) {
            return;
        }

        // A null query or an exhausted pager reports an empty list with hasMore false.
        if(query == null || canLoadMore() == false) {
            callback.onConversationsLoaded(new ArrayList<Conversation>(), false);
            return;
        }

        // If the start or end time is missing, the method returns without calling any callback
        // method.
        if(StringUtils.isEmpty(query.startTime) || StringUtils.isEmpty(query.endTime)) {
            return;
        }

        callback.onLoadStarted();
        if(source.isEnabled()) {
            List<Conversation> conversations = source.loadConversations(query.startTime, query.endTime, pageSize);
            updateHasMoreState(conversations);
            // An empty local result falls through to the server path instead of being reported.
            if (ListUtils.isEmpty(conversations) == false) {
                callback.onConversationsLoaded(conversations, canLoadMore());
                return;
            }
        }

        boolean conditionsForFetchMoreAreMet = updater.canUpdate();

        if (conditionsForFetchMoreAreMet == false) {
            callback.onConversationsLoaded(new ArrayList<Conversation>(), false);
            return;
        }

        try {
            // On this path listeners receive onLoadStarted twice.
            callback.onLoadStarted();
            // A false return means the updater found no older messages or no cursor, so nothing
            // new is read locally.
            boolean needToFetch = updater.updateConversations();
            if (needToFetch) {
                source.setEnabled(true);
                List<Conversation> conversations = source.loadConversations(query.startTime, query.endTime, pageSize);
                updateHasMoreState(conversations);
                callback.onConversationsLoaded(conversations, canLoadMore());
            } else {
                callback.onConversationsLoaded(new ArrayList<Conversation>(), canLoadMore());
            }
        } catch (RootAPIException e) {
            callback.onLoadError();
        }
    }

    /**
     * Disables the source when the list is empty or holds zero messages in total. It never
     * re-enables it. Example: two conversations with 0 messages each give msgCount 0 and disable
     * the source.
     */
    private void updateHasMoreState(List<Conversation> conversations) {
        if (ListUtils.isEmpty(conversations)) {
            source.setEnabled(false);
        }

        int msgCount = 0;
        for (Conversation conversation : conversations) {
            msgCount += conversation.messages.size();
        }

        if (msgCount == 0) {
            source.setEnabled(false);
        }
    }

    public interface PagerCallback {
        void onLoadStarted();

        void onConversationsLoaded(List<Conversation> conversations, boolean hasMore);

        void onLoadError();
    }
}
