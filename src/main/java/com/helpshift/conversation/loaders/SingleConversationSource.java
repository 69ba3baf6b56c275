/*
 * Reads one conversation by id and attaches its messages older than endTime, trimmed to the newest
 * maxMessageCount. It returns the conversation in a one-element list, or an empty list when the
 * conversation is missing.
 */
package com.helpshift.conversation.loaders;

import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.dao.ConversationDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleConversationSource extends ConversationSource {
    private Long conversationId;

    public SingleConversationSource(ConversationDao repository, Long conversationId) {
        super(repository);
        this.conversationId = conversationId;
    }

    @Override
    public List<Conversation> loadConversations(String upperTimeLimit, String endTime, long maxMessageCount) {
        Conversation conversation = repository.findConversation(conversationId);
        if(conversation == null) {
            return new ArrayList<Conversation>();
        }

        List<ConversationMessage> oldMessages = repository.getMessagesForConversation(conversationId);
        List<ConversationMessage> conversationMessages = trimMessages(endTime, maxMessageCount, oldMessages);
        conversation.addMessages(conversationMessages);
        conversation.sortMessages();
        // Collections.singletonList is immutable, so callers cannot add to the returned list.
        return Collections.singletonList(conversation);
    }
}
