/*
 * Base class for local conversation readers. It holds the DAO and an enabled flag that the pager
 * toggles. trimMessages cuts a conversation's messages to those older than a time limit, then
 * keeps the newest maxCount of them.
 */
package com.helpshift.conversation.loaders;

import com.helpshift.common.ListUtils;
import com.helpshift.common.StringUtils;
import com.helpshift.common.util.DateUtil;
import com.helpshift.conversation.ConversationUtil;
import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.dao.ConversationDao;

import java.util.ArrayList;
import java.util.List;

public abstract class ConversationSource {
    protected ConversationDao repository;
    private boolean enabled = true;

    protected ConversationSource(ConversationDao repository) {
        this.repository = repository;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract List<Conversation> loadConversations(String startTime, String endTime, long maxCount);

    /**
     * Sorts oldMessages in place. With a startTime, it keeps the leading run of messages older
     * than that time. The newest maxCount are returned: for 10 messages and maxCount 4, startIndex
     * is 6 and indices 6 to 9 are kept. Without a startTime, the result is a view over the
     * caller's list.
     */
    List<ConversationMessage> trimMessages(String startTime, long maxCount, List<ConversationMessage> oldMessages) {
        if (ListUtils.isEmpty(oldMessages) || maxCount < 1) {
            return new ArrayList<ConversationMessage>();
        }
        ConversationUtil.sortMessages(oldMessages);
        List<ConversationMessage> newMessages = oldMessages;

        if (!StringUtils.isEmpty(startTime)) {
            long afterTime = DateUtil.toEpochTime(startTime);
            newMessages = new ArrayList<ConversationMessage>();
            for (ConversationMessage conversationMessage : oldMessages) {
                long messageTime = conversationMessage.getEpochTime();
                // This relies on the sort above: once one message is at or after afterTime, every
                // later message is too.
                if (compareTimes(afterTime, messageTime) <= 0) {
                    break;
                }
                newMessages.add(conversationMessage);
            }
            if (ListUtils.isEmpty(newMessages)) {
                return new ArrayList<ConversationMessage>();
            }
        }

        int oldLength = newMessages.size();
        int startIndex = (int) (oldLength - maxCount);
        if (startIndex < 0) startIndex = 0;
        return newMessages.subList(startIndex, oldLength);
    }

    int compareTimes(long a, long b) {
        if (a > b) {
            return 1;
        } else if (a == b) {
            return 0;
        } else {
            return -1;
        }
    }
}
