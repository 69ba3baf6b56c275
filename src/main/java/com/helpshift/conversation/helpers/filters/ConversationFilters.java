/*
 * Supplies reusable Filter predicates over Conversation objects. One accepts conversations whose
 * isActive() is true, and the other accepts those whose isArchived() is true.
 */
package com.helpshift.conversation.helpers.filters;

import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.util.Filter;

public class ConversationFilters {
    /**
     * Each call returns a new, stateless anonymous Filter instance.
     */
    public static Filter<Conversation> activeFilter() {
        return new Filter<Conversation>() {
            @Override
            public boolean matches(Conversation conversation) {
                return conversation.isActive();
            }
        };
    }

    public static Filter<Conversation> archivedFilter() {
        return new Filter<Conversation>() {
            @Override
            public boolean matches(Conversation conversation) {
                return conversation.isArchived();
            }
        };
    }
}
