/*
 * Builds one page of an account's conversations with at most maxCount messages in total.
 * Conversations are sorted by ConversationUtil, and filterBeforeTime treats that order as
 * ascending last-updated time. Without an upper limit the newest conversations are taken. With
 * one, the conversation whose time equals the limit is finished first, using messages older than
 * the lower limit, and then earlier conversations are paged. Candidates lose hidden ones and empty
 * rejected pre-issues, are picked by stored message counts, get their messages in one DAO call,
 * and are trimmed to the budget.
 */
package com.helpshift.conversation.loaders;

import com.helpshift.account.domainmodel.Account;
import com.helpshift.common.ListUtils;
import com.helpshift.common.StringUtils;
import com.helpshift.common.util.DateUtil;
import com.helpshift.conversation.ConversationUtil;
import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.dao.ConversationDao;
import com.helpshift.conversation.dto.IssueState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserConversationSource extends ConversationSource {
    private Account account;

    public UserConversationSource(Account account, ConversationDao repository) {
        super(repository);
        this.account = account;
    }

    @Override
    public List<Conversation> loadConversations(String upperTimeLimit, String lowerTimeLimit, long maxCount) {

        List<Conversation> allConversations = repository.getConversations(account.getLocalId());
        if (allConversations.isEmpty()) return new ArrayList<Conversation>();

        ConversationUtil.sortConversations(allConversations);

        boolean hasUpperTimeLimit = !StringUtils.isEmpty(upperTimeLimit);
        List<Conversation> result = new ArrayList<Conversation>();
        List<Conversation> filtered = allConversations;
        if (hasUpperTimeLimit) {
            filtered = filterBeforeTime(upperTimeLimit, allConversations);
            if (!ListUtils.isEmpty(filtered)) {
                Conversation lastConversation = filtered.get(filtered.size() - 1);
                // Only a conversation whose time string equals the limit exactly gets a partial
                // load. Its messages count against maxCount, and it is removed from filtered
                // either way so it is not loaded twice.
                if (lastConversation.getTimeString().equals(upperTimeLimit)) {
                    List<ConversationMessage> messages = repository.getMessagesForConversation(lastConversation.id);
                    messages = trimMessages(lowerTimeLimit, maxCount, messages);
                    if (!ListUtils.isEmpty(messages)) {
                        lastConversation.addMessages(messages);
                        result.add(lastConversation);
                        maxCount = maxCount - messages.size();
                    }
                    filtered.remove(lastConversation);
                }
            }
        }

        // Example: with maxCount 20 and 20 messages taken from the boundary conversation, maxCount
        // drops to 0 and only that conversation is returned.
        if(maxCount < 1) {
            return result;
        }

        // Without an upper limit, the newest conversation skips the hidden-field filter and is
        // appended back afterwards. The pre-issue and visibility steps below can still drop it.
        filtered = hasUpperTimeLimit ? removeHiddenConversations(filtered) : removeHiddenConversations(filtered.subList(0, filtered.size() - 1));
        if(hasUpperTimeLimit == false) {
            filtered.add(allConversations.get(allConversations.size() - 1));
        }
        List<Conversation> no_pre_issues = removePreIssues(filtered);
        // Only without an upper limit, the last conversation whose isHidden() is true is kept and
        // appended after the visible ones.
        Conversation lastHidden = hasUpperTimeLimit ? null : findLastHidden(no_pre_issues); 
        List<Conversation> visibleConversations = keepVisible(no_pre_issues);
        if (lastHidden != null) visibleConversations.add(lastHidden);
        filtered = takeLatest(maxCount, visibleConversations);

        List<Long> conversationIds = new ArrayList<Long>();
        Map<Long, Conversation> idMap = new HashMap<Long, Conversation>();
        for (Conversation conversation : filtered) {
            conversationIds.add(conversation.id);
            idMap.put(conversation.id, conversation);
        }

        // One DAO call loads messages for every picked id. Messages whose conversationId is not in
        // idMap are skipped.
        List<ConversationMessage> allMessages = repository.getMessagesByIds(conversationIds);
        for (ConversationMessage msg : allMessages) {
            if(idMap.containsKey(msg.conversationId)){
                idMap.get(msg.conversationId).messages.add(msg);
            }
        }

        long countSum = 0;
        // Walks from the newest picked conversation back to the oldest, adding up message counts.
        // A conversation that would exceed the budget keeps only its newest maxCount - countSum
        // messages. Example: maxCount 10 with counts [8, 4, 3] from oldest: 3 and 4 bring countSum
        // to 7, then 8 overflows, so the oldest keeps its newest 3.
        for (int i = filtered.size() - 1; i >= 0; --i) {
            Conversation c = filtered.get(i);
            if (c.messages.size() + countSum > maxCount) {
                c.sortMessages();
                List<ConversationMessage> messages = new ArrayList<ConversationMessage>(c.messages);
                c.messages.clear();
                List<ConversationMessage> subList = messages.subList(messages.size() - (int) (maxCount - countSum), messages.size());
                c.messages.addAll(subList);
            } else {
                countSum += c.messages.size();
            }
        }
        // The earlier page goes in front of the boundary conversation from the upper-limit step,
        // and then each conversation's messages are sorted.
        result.addAll(0, filtered);
        for (Conversation conversation: result){
            conversation.sortMessages();
        }
        return result;
    }

    /**
     * Adds conversations from the end until their stored message counts reach messageCount, then
     * reverses to restore list order. Example: counts [5, 9, 4] with messageCount 10: 4 then 9
     * reach 13, so the last two are returned.
     */
    private List<Conversation> takeLatest(long messageCount, List<Conversation> conversations) {
        List<Long> ids = new ArrayList<Long>();
        for (Conversation conversation : conversations) {
            ids.add(conversation.id);
        }
        Map<Long, Integer> conversationMessageCount = repository.getMessageCounts(ids);
        long messagesTaken = 0;
        List<Conversation> result = new ArrayList<Conversation>();
        Conversation conversationInLoop;
        for(int i = conversations.size()-1; i >= 0; --i) {
            conversationInLoop = conversations.get(i);
            long messageCountForConversation = conversationMessageCount.get(conversationInLoop.id);
            result.add(conversationInLoop);
            messagesTaken += messageCountForConversation;
            if(messagesTaken >= messageCount) {
                break;
            }
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Keeps the leading run of the sorted list whose last-updated time is at or before the limit,
     * stopping at the first later one. An empty list or limit returns the input list unchanged.
     */
    private List<Conversation> filterBeforeTime(String upperTimelimit, List<Conversation> conversations) {
        if (ListUtils.isEmpty(conversations) || StringUtils.isEmpty(upperTimelimit)) {
            return conversations;
        }
        long upperTimeLimitInEpoch = DateUtil.toEpochTime(upperTimelimit);
        List<Conversation> filtered = new ArrayList<Conversation>();
        for (Conversation conversation : conversations) {
            long endTime = conversation.getLastUpdatedTime();
            if (compareTimes(endTime, upperTimeLimitInEpoch) > 0) {
                break;
            }
            filtered.add(conversation);
        }
        return filtered;
    }

    private List<Conversation> removeHiddenConversations(List<Conversation> conversations) {
        List<Conversation> finalList = new ArrayList<Conversation>();
        if(conversations.isEmpty()) {
            return finalList;
        }
        Conversation conversation;
        int size = conversations.size();
        for(int i = 0; i < size; i++) {
            conversation = conversations.get(i);
            if(conversation.hidden == false) {
                finalList.add(conversation);
            }
        }
        return finalList;
    }

    /**
     * Drops only conversations of type preissue in state REJECTED whose stored message count is 0.
     * Conversations without an entry in the count map are kept.
     */
    private List<Conversation> removePreIssues(List<Conversation> conversations) {
        List<Conversation> conversationsWithoutPreIssues = new ArrayList<Conversation>();
        if(conversations.isEmpty()) {
            return conversationsWithoutPreIssues;
        }
        List<Long> preIssueIds = new ArrayList<Long>();
        for(Conversation conversation: conversations) {
            if(conversation.state == IssueState.REJECTED && "preissue".equals(conversation.type)) {
                preIssueIds.add(conversation.id);
            }
        }
        if(preIssueIds.isEmpty()) {
            conversationsWithoutPreIssues.addAll(conversations);
            return conversationsWithoutPreIssues;
        }
        Map<Long, Integer> conversationIdMessageCountMap = ConversationUtil.getMessageCounts(repository, preIssueIds);
        Integer messageCount;
        for(Conversation conversation: conversations) {
            messageCount = conversationIdMessageCountMap.get(conversation.id);
            if(messageCount == null || messageCount != 0) {
                conversationsWithoutPreIssues.add(conversation);
            }
        }
        return conversationsWithoutPreIssues;
    }

    private List<Conversation> keepVisible(List<Conversation> conversations) {
        List<Conversation> result = new ArrayList<Conversation>();
        if(conversations.isEmpty()) {
            return result;
        }
        for (Conversation c : conversations) {
            if (!c.isHidden()) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Returns the last conversation in list order whose isHidden() is true, or null if there is
     * none.
     */
    private Conversation findLastHidden(List<Conversation> conversations) {
        Conversation last = null;
        if (ListUtils.isEmpty(conversations)) {
            return last;
        }
        for (Conversation c : conversations) {
            if (c.isHidden()) {
                last = c;
            }
        }
        return last;
    }
}
