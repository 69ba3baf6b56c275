/*
 * Defines the storage operations for conversations and their messages. It covers lookups by
 * numeric id, local id or user, message counts grouped per conversation, single and bulk saves,
 * archiving, deletion, and the id mapping that the history fetch uses as a cursor.
 */
package com.helpshift.conversation.dao;

import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.ConversationChangeSet;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.activeconversation.message.MessageType;

import java.util.List;
import java.util.Map;

public interface ConversationDao {
    Conversation findConversation(Long id);
    Conversation findConversationByLocalId(String localId);
    List<ConversationMessage> getMessages(long conversationId, MessageType messageType);
    Map<Long, Integer> getMessageCounts(List<Long> conversationIds);
    Map<Long, Integer> getMessageCountsByType(List<Long> conversationIds, String[] types);
    void clearAll();
    void deleteConversation(long conversationId);
    void saveConversation(Conversation conversation);
    void saveMessage(ConversationMessage message);
    void updateLastMessageTime(Long conversationId, long lastUpdatedTime);
    /**
     * The map holds one change set per conversation id and goes with the list. ConversationSyncer
     * fills it while merging server data into stored rows.
     */
    void saveConversations(List<Conversation> conversations, Map<Long, ConversationChangeSet> mergeInfoMap);
    ConversationMessage findMessageById(String id);
    List<Conversation> getConversations(long userId);
    List<ConversationMessage> getMessagesByIds(List<Long> ids);
    void updateConversation(Conversation conversation);
    List<ConversationMessage> getMessagesForConversation(long conversationId);
    void removeConversation(Conversation conversation);
    void saveMessages(List<ConversationMessage> messages);
    void deleteConversations(long userId);
    void archiveConversation(Conversation conversation);
    void archiveConversations(List<Conversation> conversations);
    /**
     * ConversationUpdater passes the account's local id here and sends the returned string to the
     * server as the history cursor. An empty result means nothing is fetched.
     */
    String getLocalId(long userId);
    Long getServerId(long localId);
}
