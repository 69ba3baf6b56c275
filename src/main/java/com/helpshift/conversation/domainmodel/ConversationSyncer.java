/*
 * Merges one batch of server conversations into the local store for a single account. Each
 * incoming conversation is matched to a stored one by local id first, then by server id. A match
 * is merged in place and its changes are recorded in a change set keyed by conversation id. An
 * unmatched conversation has its state and closed flag normalized and is queued as new. Among the
 * new ones, pre-issues with the same server id and local id are collapsed into one. saveMerged
 * then initializes every conversation, saves the matched ones with their change sets, and archives
 * the new ones.
 */
package com.helpshift.conversation.domainmodel;

import com.helpshift.account.domainmodel.Account;
import com.helpshift.common.ListUtils;
import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.platform.Platform;
import com.helpshift.conversation.ConversationUtil;
import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.ConversationChangeSet;
import com.helpshift.conversation.dto.IssueState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConversationSyncer {
    private Platform platform;
    private Domain domain;
    private Account account;

    public ConversationSyncer(Platform platform, Domain domain, Account account) {
        this.platform = platform;
        this.domain = domain;
        this.account = account;
    }

    public void mergeConversations(List<Conversation> serverConversations) {
        if (ListUtils.isEmpty(serverConversations)) return;
        Set<Conversation> saveList = new HashSet<Conversation>();
        Map<Long, ConversationChangeSet> changedItems = new HashMap<Long, ConversationChangeSet>();
        Set<Conversation> archiveList = new HashSet<Conversation>();

        // Sort conversations before processing.
        if(serverConversations.size() > 1) {
            // ConversationUtil reorders the caller's list in place, and that order decides which
            // duplicate the backward scan below keeps.
            ConversationUtil.sortConversations(serverConversations);
        }

        List<Conversation> dbConversations = platform.getConversationDao().getConversations(account.getLocalId());

        List<Conversation> conversations2BeSaved = new ArrayList<Conversation>();
        Map<String, Conversation> dbLocalConversationIdMap = new HashMap<String, Conversation>();
        Map<String, Conversation> dbServerConversationIdMap = new HashMap<String, Conversation>();

        // A stored conversation with a local id is indexed only by local id. Only a conversation
        // without one can be found by server id.
        for (Conversation dbConversation : dbConversations) {
            if(!StringUtils.isEmpty(dbConversation.localId)) {
                dbLocalConversationIdMap.put(dbConversation.localId, dbConversation);
            } else if(!StringUtils.isEmpty(dbConversation.serverId)) {
                dbServerConversationIdMap.put(dbConversation.serverId, dbConversation);
            }
        }

        for (Conversation newCon : serverConversations) {
            Conversation dbConversation = null;
            String localConversationId = newCon.localId;
            String serverConversationId = newCon.serverId;

            if(dbLocalConversationIdMap.containsKey(localConversationId)) {
                dbConversation = dbLocalConversationIdMap.get(localConversationId);
            } else if(dbServerConversationIdMap.containsKey(serverConversationId)) {
                dbConversation = dbServerConversationIdMap.get(serverConversationId);
            }

            if (dbConversation != null) {
                dbConversation.init(platform, domain, account);
                ConversationChangeSet changeInfo;
                // When several incoming conversations match the same stored row, they share one
                // change set, so their changes build up in a single entry.
                if(changedItems.containsKey(dbConversation.id)) {
                    changeInfo = changedItems.get(dbConversation.id);
                } else {
                    changeInfo = new ConversationChangeSet();
                }
                // Issue into a stored issue gets a full merge. Issue into a stored pre-issue
                // merges only the messages. An incoming pre-issue always goes through
                // mergePreIssue.
                if(newCon.isIssue()){
                    if(dbConversation.isIssue()){
                        dbConversation.mergeIssue(newCon, false, changeInfo);
                    } else {
                        dbConversation.mergeMessages(newCon.messages, changeInfo);
                    }
                } else {
                    dbConversation.mergePreIssue(newCon, false, changeInfo);
                }

                // saveList is a set, so adding the same stored object again has no effect.
                saveList.add(dbConversation);
                changedItems.put(dbConversation.id, changeInfo);
            } else {
                if (newCon.isIssue() == true) {
                    newCon.lastSyncTime = System.currentTimeMillis();
                    // A new issue that arrives awaiting resolution is stored as accepted, and the
                    // check below then marks it closed.
                    if(newCon.state == IssueState.RESOLUTION_REQUESTED) {
                        newCon.state = IssueState.RESOLUTION_ACCEPTED;
                    }
                }
                IssueState conversationState = newCon.state;
                // Example: an incoming issue in RESOLUTION_REQUESTED was turned into
                // RESOLUTION_ACCEPTED above and is closed here. A pre-issue in REJECTED or
                // ARCHIVED is closed as well.
                if (conversationState != null &&
                        (conversationState == IssueState.RESOLUTION_ACCEPTED
                                || conversationState == IssueState.RESOLUTION_REJECTED
                                || conversationState == IssueState.REJECTED
                                || conversationState == IssueState.ARCHIVED)) {
                    newCon.closed = true;
                }
                // Only non-issues can still be in RESOLUTION_REQUESTED at this point. With
                // autoAcceptResolution set, such a conversation is closed and accepted.
                if (conversationState != null && newCon.autoAcceptResolution && newCon.state == IssueState.RESOLUTION_REQUESTED) {
                    newCon.closed = true;
                    newCon.state = IssueState.RESOLUTION_ACCEPTED;
                }
                conversations2BeSaved.add(newCon);
            }
        }

        // With zero or one new conversation there cannot be duplicates, so the scan is skipped.
        if(conversations2BeSaved.size() <= 1) {
            archiveList.addAll(conversations2BeSaved);
            saveMerged(saveList, archiveList, changedItems);
            return;
        }

        // The copy keeps indices stable while matched duplicates are removed from
        // conversations2BeSaved.
        List<Conversation> dupConversations2BeSaved = new ArrayList<Conversation>(conversations2BeSaved);

        // The scan walks a copy from the end and removes duplicates from the real list by object.
        // Each pre-issue takes the messages of at most one earlier duplicate with the same server
        // and local id (two null local ids match).
        for(int i = dupConversations2BeSaved.size() - 1; i >=0; --i) {
            Conversation conversationToBeSaved1 = dupConversations2BeSaved.get(i);

            if(!conversationToBeSaved1.isIssue()) {
                for (int j = i - 1; j >=0; --j) {
                    Conversation conversationToBeSaved2 = dupConversations2BeSaved.get(j);
                    if(!StringUtils.isEmpty(conversationToBeSaved1.serverId)
                            && conversationToBeSaved1.serverId.equals(conversationToBeSaved2.serverId)
                            && Objects.equals(conversationToBeSaved1.localId, conversationToBeSaved2.localId)) { // Merging incoming duplicate conversations
                        // Messages are appended without removing repeats. Example: copy [A, B],
                        // where both are pre-issues with server id s and equal local ids. At i=1,
                        // A's messages are appended to B and A is removed, so only B is archived.
                        conversationToBeSaved1.messages.addAll(conversationToBeSaved2.messages);
                        conversations2BeSaved.remove(conversationToBeSaved2);
                        break;
                    }
                }

            }
        }

        archiveList.addAll(conversations2BeSaved);
        saveMerged(saveList, archiveList, changedItems);
    }

    /**
     * Every conversation is initialized with the platform, domain and account before the DAO
     * receives it, including stored ones that were already initialized during matching. Both sets
     * are copied into new lists for the DAO calls.
     */
    void saveMerged(Set<Conversation> saveList, Set<Conversation> archiveList, Map<Long, ConversationChangeSet> changedItems) {
        for (Conversation conversation : saveList) {
            conversation.init(platform, domain, account);
        }
        for (Conversation conversation : archiveList) {
            conversation.init(platform, domain, account);
        }
        platform.getConversationDao().saveConversations(new ArrayList<Conversation>(saveList), changedItems);
        platform.getConversationDao().archiveConversations(new ArrayList<Conversation>(archiveList));
    }
}
