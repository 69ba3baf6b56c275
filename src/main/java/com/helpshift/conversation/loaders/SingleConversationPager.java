/*
 * Pages the messages of a single conversation. canLoadMore stays true while the local source is
 * enabled. After that, paging stops for good if any other stored conversation of the account was
 * last updated earlier than this one. Otherwise the updater's has-older-messages flag decides.
 */
package com.helpshift.conversation.loaders;

import com.helpshift.account.domainmodel.Account;
import com.helpshift.common.ListUtils;
import com.helpshift.common.platform.Platform;
import com.helpshift.conversation.activeconversation.Conversation;

import java.util.List;

public class SingleConversationPager extends ConversationPager {
    private Platform platform;
    private Account account;
    private Long conversationId;
    /**
     * Once set, canLoadMore returns false for the rest of this pager's life.
     */
    private boolean stopped = false;

    public SingleConversationPager(Platform platform, Account account,
                                   Long conversationId, ConversationUpdater updater, long pageSize){
        super(platform, new SingleConversationSource(platform.getConversationDao(), conversationId), updater, pageSize);
        this.platform = platform;
        this.account = account;
        this.conversationId = conversationId;
    }

    @Override
    public boolean canLoadMore() {
        if(stopped) return false;
        if(source.isEnabled()) return true;
        List<Conversation> conversations = platform.getConversationDao().getConversations(account.getLocalId());
        if(ListUtils.isEmpty(conversations) == false){
            // Stays 0 when this conversation is not in the list, so the loop below never sets
            // stopped for non-negative times.
            long matchedTime = 0;
            for(Conversation conversation: conversations){
                if (conversation.id.equals(conversationId)){
                    matchedTime = conversation.getLastUpdatedTime();
                    break;
                }
            }
            // Example: this conversation at 500 and another at 300 gives 500 > 300, so stopped is
            // set and false is returned.
            for(Conversation conversation: conversations){
                if (!conversation.id.equals(conversationId)
                        && matchedTime > conversation.getLastUpdatedTime()) {
                    stopped = true;
                    return false;
                }
            }
        }
        return updater.canUpdate();
    }
}
