/*
 * Keeps the ordered list of entries that a conversation screen shows, and keeps that list's
 * separators and grouping state correct as messages arrive, change or leave. Raw messages are
 * filtered to visible ones, sorted by their issue's sortOrder and then by timestamp, and runs of
 * collapsible messages are merged into one entry. Date, status and action separator entries are
 * then inserted between them, and computeChangedRange sets each entry's MessageState from whether
 * it starts or ends a visual group. Incremental changes run as DomainTasks submitted to the
 * domain; they mutate the shared messages list and report inserted or changed index ranges to the
 * attached ConversationLayout, or ask it for a full refresh. Issue metadata in issuesById drives
 * sorting and separator choice, so issues must be set before messages are built. load must run
 * first, because it is the only place that assigns the messages list the other methods read.
 */
package com.helpshift.conversation.messagelist;

import com.helpshift.common.CollectionUtils;
import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.DomainTask;
import com.helpshift.common.platform.Platform;
import com.helpshift.common.util.TimeUtils;
import com.helpshift.conversation.activeconversation.message.ActionMessage;
import com.helpshift.conversation.activeconversation.message.CollapsibleMessage;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.activeconversation.message.DateMessage;
import com.helpshift.conversation.activeconversation.message.MessageState;
import com.helpshift.conversation.activeconversation.message.MessageType;
import com.helpshift.conversation.activeconversation.message.ScreenshotMessage;
import com.helpshift.conversation.activeconversation.message.StatusMessage;
import com.helpshift.conversation.activeconversation.message.SystemMessage;
import com.helpshift.conversation.activeconversation.message.UserMessage;
import com.helpshift.conversation.activeconversation.message.UserMessageState;
import com.helpshift.conversation.activeconversation.ConversationInfo;
import com.helpshift.conversation.dto.IssueState;
import com.helpshift.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every index reported to the layout refers to positions in the messages field, separators
 * included.
 */
public class ConversationMessageList {

    /**
     * Used to read the device UTC offset and to init every separator entry built here.
     */
    protected final Platform platform;
    /**
     * Supplies the showConversationInfoScreen setting and runs every submitted DomainTask.
     */
    protected final Domain domain;

    /**
     * Holds both real messages and the separator entries built here, in display order. It stays
     * null until load assigns it.
     */
    List<ConversationMessage> messages;
    /**
     * Can be null before load or after detachView, so each notification checks it first.
     */
    ConversationLayout listView;
    /**
     * Issue lookups from the comparator and separator code go through getIssue.
     */
    private Map<Long, ConversationInfo> issuesById = new ConcurrentHashMap<>();
    /**
     * Added to UTC milliseconds before they are divided into day and minute buckets, so those
     * boundaries follow device local time. It is read once, in the constructor.
     */
    private long utcOffset = 0;

    public ConversationMessageList(Platform platform, Domain domain) {
        this.platform = platform;
        this.domain = domain;
        this.utcOffset = platform.getDeviceInfo().getUtcOffset();
    }

    /**
     * Replaces the issue map and the whole display list. showPreIssuePlaceholderMessage is passed
     * on as isPlaceholderMessageAdded, so when it is true no entry is built as the conversation's
     * first message.
     */
    public void load(List<ConversationInfo> issues,
                     List<ConversationMessage> rawMessages,
                     boolean showPreIssuePlaceholderMessage,
                     ConversationLayout view)
    {
        // Issues go in first because both the sort comparator and separator building look them up.
        setIssues(issues);
        messages = insertDividers(collapseGroups(filterAndSort(rawMessages)), null, showPreIssuePlaceholderMessage);

        // Sets the group state of every entry. The returned range is discarded because no view is
        // attached yet. With an empty list the range is 0..-1 and nothing happens.
        computeChangedRange(messages, 0, messages.size() - 1);
        // The view is attached only after the states are set, so load itself sends no
        // notifications.
        listView = view;
    }

    /**
     * Each maximal run of consecutive CollapsibleMessage entries is replaced by the run's last
     * member, whose count is set to the run length. For example, [C1, C2, T, C3] becomes [C2 with
     * count 2, T, C3 with count 1]. Null or empty input gives an empty list.
     */
    private List<ConversationMessage> collapseGroups(List<ConversationMessage> rawMessages) {
        synchronized (this) {
            List<ConversationMessage> displayMessages = new ArrayList<>();
            if (CollectionUtils.isEmpty(rawMessages)) {
                return displayMessages;
            }

            int collapsingSize = 0;
            CollapsibleMessage collapsingGroup = null;
            for (ConversationMessage message : rawMessages) {
                if (message instanceof CollapsibleMessage) {
                    // Each later member overwrites the group, so the last member of the run is the
                    // one kept.
                    collapsingGroup = (CollapsibleMessage) message;
                    collapsingSize += 1;
                } else {
                    if (collapsingGroup != null) {
                        collapsingGroup.count = collapsingSize;
                        displayMessages.add(collapsingGroup);
                        collapsingSize = 0;
                        collapsingGroup = null;
                    }
                    displayMessages.add(message);
                }
            }
            // Flushes a run that reaches the end of the input, since no non-collapsible message
            // follows it to trigger the flush.
            if (collapsingGroup != null) {
                collapsingGroup.count = collapsingSize;
                displayMessages.add(collapsingGroup);
            }
            return displayMessages;
        }
    }

    /**
     * Null input gives an empty list. Otherwise the visible messages are kept in their input
     * order.
     */
    private List<ConversationMessage> filterVisible(Collection<? extends ConversationMessage> messages) {
        synchronized (this) {
            List<ConversationMessage> filtered = new ArrayList<>();
            if (messages == null) {
                return filtered;
            }
            for (ConversationMessage message : messages) {
                if (message.isVisible()) {
                    filtered.add(message);
                }
            }

            return filtered;
        }
    }

    /**
     * A null on either side counts as the same issue, so the list start never looks like an issue
     * change. The ids are compared by value with equals.
     */
    private boolean isDifferentIssue(ConversationMessage m1, ConversationMessage m2) {
        if (m1 == null || m2 == null) {
            return false;
        }

        return !m1.issueId.equals(m2.issueId);
    }

    /**
     * Returns UNKNOWN when there is no message or its issue is not loaded.
     */
    private IssueState getIssueStateOf(ConversationMessage m) {
        if (m == null) {
            return IssueState.UNKNOWN;
        }

        ConversationInfo i = getIssue(m.issueId);
        if (i == null) {
            return IssueState.UNKNOWN;
        }

        return i.state;
    }

    /**
     * Walks the batch while carrying prevMessage, so each message gets the separators that belong
     * between it and the entry before it. prevMessage is the entry already shown before the batch,
     * or null at the list start.
     */
    private List<ConversationMessage> insertDividers(
            List<ConversationMessage> messages,
            ConversationMessage prevMessage,
            boolean isPlaceholderMessageAdded)
    {
        synchronized (this) {
            List<ConversationMessage> withDividers = new ArrayList<>();
            boolean isInfoPillEnabled = domain.getSettings().getBoolean("showConversationInfoScreen");
            // Only the first message of a batch that starts the list, with no placeholder flag
            // set, is treated as the conversation's first message. Every later message gets false.
            boolean isFirstMessage = isPlaceholderMessageAdded
                    ? false : prevMessage == null;

            for (ConversationMessage message : messages) {
                withDividers.addAll(
                        buildSeparators(
                                prevMessage,
                                message,
                                isFirstMessage,
                                isInfoPillEnabled
                        )
                );
                withDividers.add(message);
                prevMessage = message;
                isFirstMessage = false;
            }

            return withDividers;
        }
    }

    /**
     * Builds a status entry only where the issue changes between two messages. The entry is dated
     * to the next message's day and tagged with the next message's issue.
     */
    private StatusMessage createRejectedStatus(ConversationMessage prev, ConversationMessage next) {
        if (prev == null || next == null) {
            return null;
        }

        if (!isDifferentIssue(prev, next)) {
            return null;
        }

        ConversationInfo issue = getIssue(prev.issueId);
        // isRejected ends up true only when the previous issue is loaded, has not ended and is
        // REJECTED. An unloaded issue yields UNKNOWN, so the second test fails. At any other issue
        // boundary a status entry is still emitted, with isRejected false.
        boolean isRejected = issue == null || !issue.ended;
        isRejected &= getIssueStateOf(prev) == IssueState.REJECTED;
        StatusMessage status = createStatusMessage(toDate(next), isRejected);
        status.issueId = next.issueId;

        return status;
    }

    /**
     * Builds the separators that go before currMessage, in this order: the status entry at an
     * issue boundary, then either an action pill and date entry for a new issue or first message,
     * or a date entry on a day change. A null currMessage gives an empty list.
     */
    private List<SystemMessage> buildSeparators(
            ConversationMessage prevMessage,
            ConversationMessage currMessage,
            boolean isFirstMessage,
            boolean isInfoPillEnabled)
    {
        if (currMessage == null) {
            return new ArrayList<>();
        }

        List<SystemMessage> separators = new ArrayList<>();

        StatusMessage statusMessage = createRejectedStatus(prevMessage, currMessage);
        if (statusMessage != null) {
            separators.add(statusMessage);
        }

        boolean isIssueChanged = isDifferentIssue(prevMessage, currMessage);
        Date date = toDate(currMessage);

        ConversationInfo issue = getIssue(currMessage.issueId);
        // When the current message's issue has ended, only the status entry can be returned. No
        // action pill or date entry is added.
        boolean isEndMessagePresent = issue != null && issue.ended;

        if (isEndMessagePresent) {
            return separators;
        }

        if (isIssueChanged || isFirstMessage) {
            if (issue != null) {
                // The pill needs the info-screen setting on, the issue not collapsed and non-empty
                // issue text.
                boolean isNonEmptyEnabledNotCollapsedActionMessage =
                        isInfoPillEnabled && !issue.collapsed && !StringUtils.isEmpty(issue.text);
                if (isNonEmptyEnabledNotCollapsedActionMessage) {
                    ActionMessage action = createActionMessage(issue.text, date, isFirstMessage, currMessage.issueId);
                    action.issueId = currMessage.issueId;
                    separators.add(action);
                    // If the action message is added, then the first message date separator will not be shown at the top. Hence updating isFirstMessage to false.
                    isFirstMessage = false;
                }
            }

            // The date entry is added even when a pill came first. In that case it is built with
            // isFirstMessage false.
            DateMessage sep = createDateMessage(date, isFirstMessage, currMessage.issueId);
            sep.issueId = currMessage.issueId;
            separators.add(sep);

        } else if (isDayChanged(prevMessage, currMessage) && !isDateMessage(currMessage)) {
            // if is not date separator then add date separators
            DateMessage sep = createDateMessage(date, isFirstMessage, currMessage.issueId);
            // This branch adds a date entry only on a local day change inside the same issue, and
            // never before an entry that is itself a date entry.
            sep.issueId = currMessage.issueId;
            separators.add(sep);
        }
        return separators;
    }

    /**
     * Clears the hour, minute and second in the default time zone, formats the result with
     * TimeUtils.DATE_FORMAT as the entry's text, and parses that text back with TimeUtils.toMillis
     * as the entry's timestamp. The timestamp is therefore only as precise as that format.
     */
    private DateMessage createDateMessage(Date date, boolean isFirstMessage, Long issueId) {
        Date onlyDate = new Date(date.getTime());
        onlyDate.setHours(0);
        onlyDate.setMinutes(0);
        onlyDate.setSeconds(0);
        String formattedDate = TimeUtils.DATE_FORMAT.format(onlyDate);
        long timestamp = TimeUtils.toMillis(formattedDate);
        DateMessage message = new DateMessage(formattedDate, timestamp, isFirstMessage);
        message.init(domain, platform);
        message.issueId = issueId;

        return message;
    }

    /**
     * Truncates the day the same way as createDateMessage, but leaves issueId unset; the caller
     * assigns it.
     */
    private StatusMessage createStatusMessage(Date date, boolean isRejected) {
        Date onlyDate = new Date(date.getTime());
        onlyDate.setHours(0);
        onlyDate.setMinutes(0);
        onlyDate.setSeconds(0);
        String formattedDate = TimeUtils.DATE_FORMAT.format(onlyDate);
        long timestamp = TimeUtils.toMillis(formattedDate);
        StatusMessage message = new StatusMessage(formattedDate, timestamp, isRejected);
        message.init(domain, platform);

        return message;
    }

    /**
     * Truncates the day the same way as the other builders. The pill's timestamp is the parsed
     * day, not the message time.
     */
    private ActionMessage createActionMessage(String text, Date date, boolean isFirstMessage, Long issueId) {
        Date onlyDate = new Date(date.getTime());
        onlyDate.setHours(0);
        onlyDate.setMinutes(0);
        onlyDate.setSeconds(0);
        String formattedDate = TimeUtils.DATE_FORMAT.format(onlyDate);
        long timestamp = TimeUtils.toMillis(formattedDate);
        ActionMessage actionMessage = new ActionMessage(text, formattedDate, timestamp, isFirstMessage);
        actionMessage.init(domain, platform);
        actionMessage.issueId = issueId;

        return actionMessage;
    }

    private Date toDate(ConversationMessage m) {
        return new Date(m.getTimestamp());
    }

    private boolean isSystemMessage(ConversationMessage message) {
        return message instanceof SystemMessage;
    }

    private boolean isDateMessage(ConversationMessage message) {
        return message instanceof DateMessage;
    }

    private boolean isDayChanged(ConversationMessage m1, ConversationMessage m2) {
        if (m1 == null || m2 == null) {
            return false;
        }

        return isDayChangedAt(m1.getTimestamp(), m2.getTimestamp());
    }

    /**
     * For example, with utcOffset 19800000, the times 66400000 and 66700000 shift to 86200000 and
     * 86500000. Dividing by 86400000 gives buckets 0 and 1, so the day has changed even though the
     * times are only five minutes apart.
     */
    private boolean isDayChangedAt(long time1, long time2) {
        return (time1 + utcOffset) / 86400000L != (time2 + utcOffset) / 86400000L;
    }

    /**
     * Buckets are whole local minutes, so entries at 12:00:59 and 12:01:00 differ although they
     * are one second apart. Entries at 12:01:00 and 12:01:59 match.
     */
    private boolean isMinuteChanged(long time1, long time2) {
        return (time1 + utcOffset) / 60000L != (time2 + utcOffset) / 60000L;
    }

    /**
     * Orders by the issue's sortOrder, then by timestamp. Messages of an issue that is not loaded
     * come after all others, by timestamp among themselves.
     */
    private Comparator<ConversationMessage> getMessageComparator() {
        return new Comparator<ConversationMessage>() {
            @Override
            public int compare(ConversationMessage lhs, ConversationMessage rhs) {
                ConversationInfo lhsIssue = getIssue(lhs.issueId);
                ConversationInfo rhsIssue = getIssue(rhs.issueId);

                // A missing issue maps to Integer.MAX_VALUE. The < and > comparisons unbox the
                // values, so Integer identity plays no part.
                Integer lhsIssueSort = lhsIssue == null ? Integer.MAX_VALUE : lhsIssue.sortOrder;
                Integer rhsIssueSort = rhsIssue == null ? Integer.MAX_VALUE : rhsIssue.sortOrder;

                if (lhsIssueSort < rhsIssueSort) {
                    return -1;
                } else if (lhsIssueSort > rhsIssueSort) {
                    return 1;
                }

                long time1 = lhs.getTimestamp();
                long time2 = rhs.getTimestamp();
                if (time1 > time2) {
                    return 1;
                } else if (time1 < time2) {
                    return -1;
                }

                // Equal issue order and equal timestamp return 0. Collections.sort is stable, so
                // such messages keep their input order.
                return 0;
            }
        };
    }

    /**
     * Returns a new list, so the caller's collection is never reordered.
     */
    protected List<ConversationMessage> filterAndSort(Collection<? extends ConversationMessage> messages) {
        List<ConversationMessage> sorted = filterVisible(messages);
        Collections.sort(sorted, getMessageComparator());
        return sorted;
    }

    /**
     * Filtering and sorting happen on the calling thread, and the list is mutated inside the
     * domain task. An empty or all-invisible batch submits nothing.
     */
    public void addMessages(final Collection<? extends ConversationMessage> messages) {
        final List<ConversationMessage> newMessages =  filterAndSort(messages);
        if (newMessages.size() <= 0) {
            return;
        }

        domain.submit(new DomainTask() {
            @Override
            public void run() {
                ConversationMessage last = getMessageAt(ConversationMessageList.this.messages.size() - 1);
                // If the list is empty, or the batch's earliest time is at or after the last
                // entry's time, the batch is appended. For example, with the last entry at 1000, a
                // batch starting at 1000 appends, while one starting at 999 goes through
                // per-message insertion.
                if (last == null || last.getTimestamp() <= newMessages.get(0).getTimestamp()) {
                    appendMessages(newMessages);

                } else {
                    prependMessages(newMessages);

                }
                // The empty state is shown when any new message is flagged and hidden otherwise,
                // whatever was shown before.
                updateEmptyState(newMessages);
                notifyListUpdated();
            }
        });
    }

    private void updateEmptyState(final List<ConversationMessage> newMessages) {
        boolean shouldShowEmptyState = hasFlaggedMessage(newMessages);
        if (listView != null) {
            if (shouldShowEmptyState) {
                listView.showEmptyState();
            } else {
                listView.hideEmptyState();
            }
        }
    }

    /**
     * Separators are built against the current last entry with isPlaceholderMessageAdded true, so
     * no appended message is treated as the conversation's first.
     */
    private void appendMessages(List<ConversationMessage> newMessages) {
        int messageCountBeforeAppending = messages.size();
        int lastMessageIndex = messageCountBeforeAppending - 1;
        ConversationMessage prevMessage = getMessageAt(lastMessageIndex);
        List<ConversationMessage> messagesToAppend = insertDividers(newMessages, prevMessage, true);

        messages.addAll(messagesToAppend);
        // The range starts at the old last entry, because its group-end state can change once a
        // new message joins its group. On an empty list, -1 is clamped to 0.
        Pair<Integer, Integer> updatedIndices =
                computeChangedRange(messages, lastMessageIndex, messages.size() - 1);

        if (listView != null) {
            listView.notifyItemRangeInserted(messageCountBeforeAppending, messagesToAppend.size());

            // Only the part of the changed range that lies before the appended entries is
            // reported, because the inserted range already covers the new ones. For example, with
            // 5 entries before and a changed range starting at 4, this sends
            // notifyItemRangeChanged(4, 1).
            if (updatedIndices != null) {
                int positionStart = updatedIndices.first;
                if (positionStart < messageCountBeforeAppending) {
                    listView.notifyItemRangeChanged(positionStart, messageCountBeforeAppending - positionStart);
                }
            }
        }
    }

    /**
     * Each message is placed by binary search on timestamp only, ignoring issue sortOrder. Because
     * separators can shift indices, the view gets one full refresh instead of range notifications.
     */
    private void prependMessages(List<ConversationMessage> newMessages) {
        for (ConversationMessage message : newMessages) {
            insertMessage(message);
        }
        refreshView();
    }

    /**
     * Sends no notifications; callers refresh. fixSeparatorsAt may insert a date entry at
     * insertionIndex, which pushes the message to insertionIndex + 1, and the recomputed range
     * still covers that position.
     */
    void insertMessage(ConversationMessage message) {
        int insertionIndex = findInsertIndex(message);

        messages.add(insertionIndex, message);

        fixSeparatorsAt(insertionIndex);
        computeChangedRange(messages, insertionIndex - 1, insertionIndex + 1);
    }

    private boolean hasFlaggedMessage(List<ConversationMessage> newMessages) {
        // true if any of the new messages is flagged
        for (ConversationMessage m : newMessages) {
            if (isFlagged(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A message already in the list, by equals, is treated as an update. removeMessage only takes
     * it out and reinserts it when its timestamp no longer fits its neighbours; otherwise it
     * re-evaluates separators and group state in place.
     */
    public void addMessage(final ConversationMessage message) {
        if (message == null || !message.isVisible()) {
            return;
        }

        final ConversationMessageList self = this;
        domain.submit(new DomainTask() {
            @Override
            public void run() {
                if (self.messages.contains(message)) {
                    removeMessage(message);
                } else {
                    insertMessage(message);
                    updateEmptyState(new ArrayList<ConversationMessage>(Collections.singletonList(message)));
                    refreshView();
                }
                notifyListUpdated();
            }
        });
    }

    /**
     * Does nothing when the message is absent. On the out-of-order path the message is removed,
     * separators are fixed at index - 1 where a date entry may have lost its follower, grouping is
     * recomputed, and the message is reinserted by timestamp with a full refresh.
     */
    void removeMessage(ConversationMessage message) {
        int index = messages.indexOf(message);
        if (index == -1) {
            return;
        }

        if (!isInOrder(index)) {
            messages.remove(index);
            fixSeparatorsAt(index - 1);
            computeChangedRange(messages, index - 1, index + 1);
            insertMessage(message);
            refreshView();
            return;
        }

        // When the message is in order, it stays where it is. A separator change means indices
        // shifted, so the whole view is refreshed instead.
        boolean detailsChanged = fixSeparatorsAt(index);
        Pair<Integer, Integer> indices = computeChangedRange(messages, index - 1, index + 1);

        if (detailsChanged) {
            refreshView();
            return;
        }

        // The reported range joins the message's own index with the state-change range. For
        // example, index 7 with a changed range of (6, 8) gives notifyItemRangeChanged(6, 3).
        int start = index;
        int end = index;
        if (indices != null) {
            start = Math.min(start, indices.first);
            end = Math.max(end, indices.second);
        }

        if (listView != null && start <= end && end < messages.size()) {
            listView.notifyItemRangeChanged(start, end - start + 1);
        }
    }

    /**
     * Used wherever entries were inserted or removed at positions not reported individually.
     */
    void refreshView() {
        if (listView != null) {
            listView.notifyDataChanged();
        }
    }

    /**
     * Turns an inclusive (first, last) pair into a start and a length. A range is forwarded only
     * when it starts above index 0 and its end lies inside the list.
     */
    void applyChangedRange(Pair<Integer, Integer> indices) {
        if (indices == null) {
            return;
        }

        int start = indices.first;
        int length = indices.second - start + 1;

        if (listView != null && start > 0 && length > 0 && indices.second < messages.size()) {
            listView.notifyItemRangeChanged(start, length);
        }
    }

    /**
     * Equal timestamps count as ordered, and an index outside the list counts as in order. Only
     * neighbours are checked, not the whole list.
     */
    boolean isInOrder(int index) {
        ConversationMessage message = getMessageAt(index);
        if (message == null) {
            return true;
        }

        ConversationMessage prev = getMessageAt(index - 1);
        if (prev != null && message.getTimestamp() < prev.getTimestamp()) {
            return false;
        }

        ConversationMessage next = getMessageAt(index + 1);
        return next == null || message.getTimestamp() <= next.getTimestamp();
    }

    /**
     * Returns null instead of throwing, which lets callers probe index - 1 and index + 1 at either
     * end of the list.
     */
    private ConversationMessage getMessageAt(int i) {
        if (i < 0 || i >= messages.size()) {
            return null;
        }
        return messages.get(i);
    }

    private int findInsertIndex(ConversationMessage message) {
        int lastIndex = messages.size();
        if (lastIndex == 0) {
            return 0;
        }

        // The search assumes timestamps do not decrease along the list. The clamps keep the result
        // inside 0..size.
        int index = findIndexByTime(message.getTimestamp(), 0, lastIndex - 1);
        if (index < 0) {
            index = 0;
        } else if (index > lastIndex) {
            index = lastIndex;
        }

        return index;
    }

    /**
     * @return the index at which a message with this time is inserted, [0..length]
     */
    private int findIndexByTime(long time, int startIndex, int endIndex) {
        // This is an upper-bound search, placing a new message after every entry with an equal
        // time. With times [10, 20, 20, 30] and time 20, the range narrows from (0,3) to (1,3) to
        // (2,3). Start then equals mid, and 20 is neither below 20 nor at or above 30, so it
        // returns 3. Time 5 returns 0 and time 35 returns 4.
        int mid = startIndex + (endIndex - startIndex) / 2;

        if (startIndex == mid) {
            long startIndexTime = messages.get(startIndex).getTimestamp();
            long endIndexTime = messages.get(endIndex).getTimestamp();

            if (time < startIndexTime) {
                return startIndex;
            } else if (time >= endIndexTime) {
                return endIndex + 1;
            } else {
                return endIndex;
            }
        } else if (messages.get(mid).getTimestamp() <= time) {
            return findIndexByTime(time, mid, endIndex);
        } else {
            return findIndexByTime(time, startIndex, mid);
        }
    }

    /**
     * Plain messages are neither flagged nor system messages.
     */
    private boolean isPlainMessage(ConversationMessage m) {
        return !isFlagged(m) && !isSystemMessage(m);
    }

    /* Flagged messages only group with other flagged messages */
    private boolean isFlagged(ConversationMessage m) {
        return m.flagged;
    }

    /**
     * Only user text, text-input and option-input replies, and screenshots can count, and only in
     * the SENT state. Every other type returns false.
     */
    private boolean isSentUserMessage(ConversationMessage message) {
        if (message == null) {
            return false;
        }
        if (message.type == MessageType.USER_TEXT
                || message.type == MessageType.USER_RESP_FOR_TEXT_INPUT
                || message.type == MessageType.USER_RESP_FOR_OPTION_INPUT) {
            return ((UserMessage) message).getUserMessageState() == UserMessageState.SENT;
        } else if (message.type == MessageType.SCREENSHOT) {
            return ((ScreenshotMessage) message).state == UserMessageState.SENT;
        }
        return false;
    }

    /**
     * m2 must have a non-empty groupId, both entries must be plain or both flagged, and both must
     * fall in the same local minute. Plain pairs must both be sent user messages, while flagged
     * pairs must have equal group keys, with two null keys counting as equal. The check is not
     * symmetric, because m1's groupId is not tested.
     */
    private boolean isSameGroup(ConversationMessage m1, ConversationMessage m2) {
        if (m1 == null || m2 == null) {
            return false;
        }

        if (StringUtils.isEmpty(m2.groupId)) {
            return false;
        }

        if (!(isPlainMessage(m1) && isPlainMessage(m2)) && !(isFlagged(m1) && isFlagged(m2))) {
            return false;
        }

        if (isMinuteChanged(m1.getTimestamp(), m2.getTimestamp())) {

            return false;
        }

        if (isPlainMessage(m1)) {
            boolean isStateSame = isSentUserMessage(m1) && isSentUserMessage(m2);
            return isStateSame;
        }

        String groupKey = m1.getGroupKey();
        String otherGroupKey = m2.getGroupKey();
        if (groupKey == null) {
            return otherGroupKey == null;
        }

        return otherGroupKey != null && groupKey.equals(otherGroupKey);
    }

    /**
     * Mutates the entry's existing MessageState in place and returns true only when it changed;
     * that return value builds the notification ranges. In all four cases the first constructor
     * argument equals groupEnd.
     */
    private boolean updateMessageState(ConversationMessage m, boolean groupStart, boolean groupEnd) {
        MessageState previous = m.getState();
        MessageState current;
        if (groupStart) {
            if (groupEnd) {
                current = new MessageState(true, false);
            }
            else {
                current = new MessageState(false, isPlainMessage(m));
            }
        } else {
            if (groupEnd) {
                current = new MessageState(true, isFlagged(m));
            }
            else {
                current = new MessageState(false, true);
            }
        }

        if (previous.equals(current)) {
            return false;
        }

        previous.update(current);
        return true;
    }

    /**
     * Index 0 always starts a group, and a negative index never does. The check reads the messages
     * field, not a list passed to computeChangedRange.
     */
    boolean isGroupStart(int index) {
        if (index < 0) {
            return false;
        }

        if (index == 0) {
            return true;
        }

        ConversationMessage message = messages.get(index);
        ConversationMessage prev = messages.get(index - 1);
        return !isSameGroup(prev, message);
    }

    /**
     * Returns the inclusive first and last indices whose state changed, or null. The walk runs
     * left to right: an entry ends its group when it is not in the same group as the next entry,
     * and that next entry starts a group exactly then. For example, the range (3, 5) also
     * re-evaluates index 2. If only indices 2 and 4 change, the result is (2, 4).
     */
    Pair<Integer, Integer> computeChangedRange(final List<ConversationMessage> messages, int minAffected, int maxAffected) {
        synchronized (this) {
            final int size = messages.size();
            // The bounds are clamped to the list. A range left empty after clamping, as with an
            // empty list, returns null.
            minAffected = Math.max(minAffected, 0);
            maxAffected = Math.min(maxAffected, size - 1);

            if (maxAffected < minAffected) {
                return null;
            }

            int earliestChanged = -1;
            int latestChanged = -1;

            boolean groupStart = true;
            if (minAffected > 0) {
                // The message just before the range may change its group state as well.
                int index = minAffected - 1;

                ConversationMessage message = messages.get(index);

                boolean prevGroupStart = isGroupStart(index);
                boolean groupEnd = isSameGroup(message, messages.get(minAffected));

                boolean updated = updateMessageState(message, prevGroupStart, !groupEnd);
                if (updated) {
                    earliestChanged = index;
                    latestChanged = index;
                }
                // Carries into the loop whether the first entry in the range starts a new group.
                groupStart = !groupEnd;
            }

            for (int index = minAffected; index <= maxAffected; index++) {
                ConversationMessage message = messages.get(index);
                boolean updated;

                // The last entry in the whole list always ends its group.
                if (index == size - 1) {
                    updated = updateMessageState(message, groupStart, true);
                } else {
                    ConversationMessage next = messages.get(index + 1);
                    boolean groupEnd = isSameGroup(message, next);
                    updated = updateMessageState(message, groupStart, !groupEnd);
                    groupStart = !groupEnd;
                }

                if (updated) {
                    if (earliestChanged == -1) {
                        earliestChanged = index;
                    }
                    latestChanged = index;
                }
            }

            if (earliestChanged != -1) {
                return new Pair<>(earliestChanged, latestChanged);
            }
        }
        return null;
    }

    /**
     * Step one drops a date entry at index when nothing follows it or another date entry does,
     * then steps back one index. Step two inserts a date entry before the entry now at index when
     * that entry is not a date entry and its local day differs from the previous entry's. Returns
     * true when either step changed the list, which tells callers that indices shifted.
     */
    boolean fixSeparatorsAt(int index) {
        boolean changed = false;

        ConversationMessage current = getMessageAt(index);
        ConversationMessage next = getMessageAt(index + 1);
        boolean isMessageDate = isDateMessage(current);

        boolean shouldRemoveDateMessage = isMessageDate && (next == null || isDateMessage(next));
        if (shouldRemoveDateMessage) {
            messages.remove(index);
            index--;
            changed = true;
        }

        current = getMessageAt(index);
        ConversationMessage prev = getMessageAt(index - 1);
        isMessageDate = isDateMessage(current);
        if (prev != null && current != null && !isMessageDate) {
            if (isDayChanged(prev, current)) {
                Date currentDate = new Date(current.getTimestamp());
                // isFirstMessage is passed as true only when the entry's timestamp is -1.
                DateMessage msgDateSeparator = createDateMessage(currentDate, current.getTimestamp() == -1, current.issueId);
                messages.add(index, msgDateSeparator);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * The list keeps being maintained after this; only notifications stop.
     */
    public void detachView() {
        listView = null;
    }

    /**
     * Returns the live field, so callers see later changes and can change it; it is null before
     * load.
     */
    public List<ConversationMessage> getMessages() {
        return messages;
    }

    /**
     * Builds a batch of older history with the same pipeline as load but keeps the current issues,
     * then prepends it asynchronously. With empty input and the flag false, it only tries to add
     * leading separators for the current first entry.
     */
    public void setMessages(
            List<ConversationMessage> messages,
            boolean showPreIssuePlaceholderMessage)
    {
        if (CollectionUtils.isEmpty(messages)) {
            if (!showPreIssuePlaceholderMessage) {
                insertOlderMessagesPlaceholder();
            }
            return;
        }

        List<ConversationMessage> visible = filterVisible(messages);
        Collections.sort(visible, getMessageComparator());
        List<ConversationMessage> displayMessages = collapseGroups(visible);
        displayMessages = insertDividers(displayMessages, null, showPreIssuePlaceholderMessage);

        // States are set on the batch before it joins the list. The entries that join the existing
        // list are recomputed again in insertOlderMessages.
        computeChangedRange(displayMessages, 0, displayMessages.size() - 1);

        insertOlderMessages(displayMessages);
    }

    /**
     * Inside the task it stops when the list is empty or already starts with a system entry.
     * Otherwise it builds separators as if the current first entry began the conversation and
     * inserts them at index 0.
     */
    void insertOlderMessagesPlaceholder() {
        domain.submit(
                new DomainTask() {
                    @Override
                    public void run() {
                        if (ConversationMessageList.this.messages.size() == 0) {
                            return;
                        }

                        ConversationMessage message = ConversationMessageList.this.messages.get(0);
                        if (isSystemMessage(message)) {
                            return;
                        }

                        boolean isInfoPillEnabled = domain.getSettings().getBoolean("showConversationInfoScreen");
                        List<SystemMessage> messages = ConversationMessageList.this.buildSeparators(
                                null, message, true, isInfoPillEnabled);

                        if (CollectionUtils.isEmpty(messages)) {
                            return;
                        }

                        ConversationMessageList.this.messages.addAll(0, messages);
                        if (ConversationMessageList.this.listView != null) {
                            ConversationMessageList.this.listView.notifyItemRangeInserted(0, messages.size());
                        }
                    }
                }
        );
    }

    /**
     * Inside the task, messages is the parameter batch, which shadows the field; the field is
     * reached through ConversationMessageList.this. The separators linking the batch's last entry
     * to the current first entry are appended to the batch, so the caller's list is modified too.
     */
    void insertOlderMessages(final List<ConversationMessage> messages) {
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }

        domain.submit(new DomainTask() {
            @Override
            public void run() {
                ConversationMessage prevMessage = messages.get(messages.size() - 1);
                ConversationMessage currMessage = CollectionUtils.isEmpty(ConversationMessageList.this.messages) ? null :
                        ConversationMessageList.this.messages.get(0);
                boolean isInfoPillEnabled = domain.getSettings().getBoolean("showConversationInfoScreen");
                List<SystemMessage> systemMessages = ConversationMessageList.this.buildSeparators(prevMessage, currMessage, false, isInfoPillEnabled);

                messages.addAll(systemMessages);

                int count = messages.size();
                // For example, a batch of 4 messages plus 1 separator gives count 5. Indices 0 to
                // 4 are reported as inserted, and index 4 becomes the join point.
                ConversationMessageList.this.messages.addAll(0, messages);
                if(ConversationMessageList.this.listView != null) {
                    ConversationMessageList.this.listView.notifyItemRangeInserted(0, count);
                }

                int lastInsertedPosition = count - 1;
                // Fixes separators at the join point, where for instance a trailing date entry
                // followed by another date entry is dropped. Grouping is then recomputed across
                // the join point.
                boolean changed =
                        ConversationMessageList.this.fixSeparatorsAt(lastInsertedPosition);
                Pair<Integer, Integer> indices = ConversationMessageList.this.computeChangedRange(
                        ConversationMessageList.this.messages,
                        lastInsertedPosition,
                        count + 1
                );
                if (changed) {
                    ConversationMessageList.this.refreshView();
                }
                else if (indices != null) {
                    ConversationMessageList.this.applyChangedRange(indices);
                }
            }
        });
    }

    /**
     * Synchronized on the same monitor as setIssues, so a lookup never sees the map halfway
     * through a replacement.
     */
    public synchronized ConversationInfo getIssue(long id) {
        return issuesById.get(Long.valueOf(id));
    }

    public void setIssues(List<ConversationInfo> issues) {
        synchronized (this) {
            // A null or empty list leaves the current issues untouched instead of clearing them.
            if (CollectionUtils.isEmpty(issues)) {
                return;
            }

            issuesById.clear();
            for (ConversationInfo issue : issues) {
                // If two issues share an id, the later one wins.
                issuesById.put(Long.valueOf(issue.id), issue);
            }
        }
    }

    /**
     * A shallow snapshot that later list changes do not affect. Before load it is an empty list.
     */
    public List<ConversationMessage> copyMessages() {
        return messages != null ? new ArrayList<>(messages) : new ArrayList<ConversationMessage>();
    }

    /**
     * Invisible messages are dropped on the calling thread, since invisible ones are never in the
     * list. Inside the task, absent messages are skipped, and each found one is removed at its
     * first equal match.
     */
    public void removeMessages(final List<ConversationMessage> messages) {
        final List<ConversationMessage> removeMessages = filterVisible(messages);

        if (CollectionUtils.isEmpty(removeMessages)) {
            return;
        }

        domain.submit(
            new DomainTask() {
                @Override
                public void run() {
                    boolean messagesRemoved = false;
                    for (ConversationMessage message : removeMessages) {
                        int index = ConversationMessageList.this.messages.indexOf(message);
                        if (index == -1) {
                            continue;
                        }
                        ConversationMessageList.this.messages.remove(index);
                        // The date entry just before the removed message may now be followed by
                        // nothing or by another date entry, so it is checked at index - 1.
                        ConversationMessageList.this.fixSeparatorsAt(index - 1);
                        ConversationMessageList.this.computeChangedRange(ConversationMessageList.this.messages, index - 1, index + 1);
                        messagesRemoved = true;
                    }
                    // One full refresh and one update callback cover all removals, and both are
                    // skipped when nothing was found.
                    if (messagesRemoved) {
                        ConversationMessageList.this.refreshView();
                        notifyListUpdated();
                    }
                }
            }
        );
    }

    /**
     * Called after each completed add or remove task. It does nothing while no view is attached.
     */
    void notifyListUpdated() {
        if (listView != null) {
            listView.onListUpdated();
        }
    }
}
