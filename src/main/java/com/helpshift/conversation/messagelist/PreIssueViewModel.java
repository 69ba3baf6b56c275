/*
 * Drives the conversation screen before an issue is filed, turning incoming messages into a
 * displayable list and routing user replies back to the Conversation. Incoming batches pass
 * through processMessages. It splits the last admin or FAQ message that carries an option input
 * into a content message plus a separate OPTION_INPUT message, and it sets the shared flags
 * hasNewMessages and isLastMessageSkipped. updateFooterState and updateHistoryState later read
 * those flags to decide whether the loading state is shown. Text, pill and picker replies are
 * validated here and then sent on background tasks, while all view changes are posted through
 * dispatcher.dispatchUi. The isOnline flag, toggled by canSendReply and notifyConversationChanged,
 * gates pre-issue creation and resends and selects the retry state shown.
 */
package com.helpshift.conversation.messagelist;

import com.helpshift.common.CollectionUtils;
import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.DomainTask;
import com.helpshift.common.exception.NetworkException;
import com.helpshift.common.exception.RootAPIException;
import com.helpshift.common.platform.Platform;
import com.helpshift.common.util.TimeUtils;
import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.ConversationManager;
import com.helpshift.conversation.activeconversation.ConversationalView;
import com.helpshift.conversation.activeconversation.message.AdminMessage;
import com.helpshift.conversation.activeconversation.message.AdminMessageWithOptionInput;
import com.helpshift.conversation.activeconversation.message.AdminMessageWithTextInput;
import com.helpshift.conversation.activeconversation.message.ConversationFooterState;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.activeconversation.message.FAQListMessage;
import com.helpshift.conversation.activeconversation.message.FAQListMessageWithOptionInput;
import com.helpshift.conversation.activeconversation.message.MessageType;
import com.helpshift.conversation.activeconversation.message.OptionInputMessage;
import com.helpshift.conversation.activeconversation.message.UserMessage;
import com.helpshift.conversation.activeconversation.message.UserMessageState;
import com.helpshift.conversation.activeconversation.message.UserOptionReplyMessage;
import com.helpshift.conversation.activeconversation.message.UserReplyMessage;
import com.helpshift.conversation.activeconversation.message.input.OptionInput;
import com.helpshift.conversation.activeconversation.message.input.TextInput;
import com.helpshift.conversation.controller.ConversationController;
import com.helpshift.conversation.dto.IssueState;
import com.helpshift.util.HelpshiftLogger;
import com.helpshift.util.Pair;
import com.helpshift.widget.WidgetFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PreIssueViewModel extends ConversationViewModel implements ConversationController.Callback, PillInputListener, OptionPickerListener {

    private static final String TAG = "Helpshift_ConvsatnlVM";

    /**
     * Set from Conversation.updateMessages in processMessages; decides whether sends go through
     * the pending text-input path, whether the footer may show, and whether retry states apply.
     */
    boolean hasNewMessages;
    /**
     * Set when onViewResumed shows retry state 2; onViewPaused consumes it by refreshing the view
     * and clearing it.
     */
    boolean isInboxPollPending;
    /**
     * True when the last message matched the pill handler's bottom toggle or became the pending
     * input; it hides the footer and stops onViewResumed from showing a retry state.
     */
    boolean isLastMessageSkipped;
    /**
     * Latched once a batch with new messages arrives while input is awaited, so clearReply runs
     * only once; reset by any batch without new messages.
     */
    boolean isIssueCreationQueued;
    /**
     * Starts true, cleared by notifyConversationChanged and set again by canSendReply; it gates
     * markCurrentRead and resendMessage and picks retry state 0 or 1 in onPreIssueError.
     */
    boolean isOnline = true;

    /**
     * Read by resolveConversation to choose between switching to another conversation and showing
     * the empty state.
     */
    private boolean startsNewSession;
    /**
     * Picker handler created by onPillInput and cleared by onOptionSelected; filter and selection
     * events are dropped while it is null.
     */
    private OptionPickerHandler pendingAttachmentHandler;

    public PreIssueViewModel(Platform platform, Domain domain, ConversationController conversationState, ConversationManager conversationManager, ConversationalView conversationView, boolean startsNewSession, boolean restore) {
        super(platform, domain, conversationState, conversationManager, conversationView, restore);
        // Must be assigned before the check below, because resolveConversation reads it.
        this.startsNewSession = startsNewSession;

        Conversation conversation = conversationManager.getConversation();

        // A conversation whose current issue state is not held and that is flagged to start new is
        // resolved at construction time.
        if(!conversation.hasState(conversation.issueState) && conversation.shouldStartNew) {
            resolveConversation();
        }
    }

    @Override
    protected void initWidgetFactory() {
        widgetFactory = new WidgetFactory(appConfig, conversationManager.getConversation(), conversationState);
    }

    @Override
    protected ConversationFooterPresenter createAdapter(Domain domain) {
        return new PillInputHandler(domain, this);
    }

    @Override
    protected void reloadMessages() {
        super.reloadMessages();
        // Appended after the base reload, so the greeting sits after the reloaded messages.
        addGreetingMessage();
    }

    @Override
    protected void updateConversationView() {
        String draft = conversationState.getDraft();
        Conversation conversation = conversationManager.getConversation();

        // Fallback order is saved draft, then prefill text, then the configured prefill text, and
        // the fallback applies only when the conversation is not awaiting input; a null result
        // leaves the view's draft as it is.
        if(StringUtils.isEmpty(draft) && !conversation.isAwaitingInput()) {
            draft = conversationState.getPrefillText();

            if(StringUtils.isEmpty(draft)) {
                draft = appConfig.getString("conversationPrefillText");
            }
        }

        if (draft != null) {
            conversationView.setDraft(draft);
        }
    }

    private void addGreetingMessage() {
        Conversation conversation = conversationManager.getConversation();

        // A greeting is shown only when both name and email are empty and a greeting text is
        // configured.
        if(!StringUtils.isEmpty(conversation.name) || !StringUtils.isEmpty(conversation.email)) {
            return;
        }

        String content = appConfig.getString("conversationGreetingMessage");

        if(StringUtils.isEmpty(content)) {
            return;
        }

        String nowString = TimeUtils.getNowString(platform);
        // The millis are parsed back from the formatted string so dateText and createdAt agree.
        long createdAt = TimeUtils.parseToMillis(nowString);

        AdminMessage message = new AdminMessage("", content, nowString, createdAt, "Bot");

        message.init(dispatcher, platform);
        message.conversationId = conversationManager.getConversation().localId;

        // The greeting goes only into the displayed list, not into the conversation's messages.
        messageList.addMessages(Collections.<ConversationMessage>singletonList(message));
    }

    @Override
    protected List<ConversationMessage> getMessages(Conversation conversation) {
        Conversation current = conversationManager.getConversation();

        // Only the current, active conversation is run through processMessages, which splits
        // messages and updates flags; any other conversation's messages are copied unchanged.
        return current.localId.equals(conversation.localId) && current.isActive() ?
            processMessages(conversation.messages, false) : new ArrayList<ConversationMessage>(conversation.messages);
    }

    /**
     * Example: for a batch [A, B, L] where L is ADMIN_TEXT_WITH_OPTION_INPUT with a PILL input,
     * the result is [A, B, content(L), option(L)]; with a PICKER input it is [A, B, content(L)],
     * and option(L) is registered as pending in both cases.
     */
    private List<ConversationMessage> processMessages(Collection<? extends ConversationMessage> messages, boolean restore) {
        List<ConversationMessage> newMessages = new ArrayList<ConversationMessage>(messages);
        Conversation conversation = conversationManager.getConversation();

        hasNewMessages = conversation.updateMessages(newMessages, restore);
        // The pill handler mirrors whether this batch brought new messages.
        getPillHandler().setOptionPending(hasNewMessages);

        if(hasNewMessages) {
            ConversationMessage last = conversation.lastMessage();
            ConversationMessage skipped = getPillHandler().applyBottomToggle();

            // If the bottom toggle already holds the last message, the batch is returned unsplit
            // and marked as skipped.
            if(skipped != null && last != null && skipped.localId.equals(last.localId)) {
                isLastMessageSkipped = true;
                return newMessages;
            }

            if(last != null && (last.type == MessageType.ADMIN_TEXT_WITH_OPTION_INPUT || last.type == MessageType.FAQ_LIST_WITH_OPTION_INPUT)) {
                int idx = newMessages.indexOf(last);

                // indexOf relies on equals; when the last message is not in this batch, nothing is
                // split or set pending.
                if(idx != -1) {
                    // Split the message into its content and a separate option input message
                    Pair<ConversationMessage, OptionInputMessage> pair = last.type == MessageType.ADMIN_TEXT_WITH_OPTION_INPUT ?
                            buildAdminOptionPair((AdminMessageWithOptionInput) last) :
                            buildOptionInputPair((FAQListMessageWithOptionInput) last);

                    // The option part is dated one millisecond after the content part so it sorts
                    // directly behind it.
                    updateMessageDate(pair.second, pair.first);

                    newMessages.remove(idx);
                    newMessages.add(idx, pair.first);

                    if(pair.second.optionInput.type == OptionInput.Type.PILL) {
                        // Only a PILL input gets its own row in the list; a picker input is
                        // reached through the pill handler alone.
                        newMessages.add(idx + 1, pair.second);
                    }

                    getPillHandler().setPendingMessage(pair.second);
                }
            } else {
                getPillHandler().setPendingMessage(last);
            }

            // Whenever a last message exists, earlier OPTION_INPUT rows are removed from the
            // display and the last message counts as skipped.
            if(last != null) {
                keepOptionInputsOnly();
                isLastMessageSkipped = true;
            } else {
                isLastMessageSkipped = false;
            }
        } else {
            isLastMessageSkipped = false;
        }

        return newMessages;
    }

    /**
     * Removes every OPTION_INPUT message from the displayed list and then hides the loading
     * indicator; with no message list it does neither.
     */
    private void keepOptionInputsOnly() {
        if(messageList == null) {
            return;
        }

        List<ConversationMessage> existingMessages = messageList.copyMessages();
        List<ConversationMessage> optionInputMessages = new ArrayList<ConversationMessage>();

        if (!CollectionUtils.isEmpty(existingMessages)) {
            for (ConversationMessage m : existingMessages) {
                if (m.type == MessageType.OPTION_INPUT) {
                    optionInputMessages.add(m);
                }
            }
            messageList.removeMessages(optionInputMessages);
        }

        setHistoryLoading(false);
    }

    @Override
    public void refreshConversation() {
        super.refreshConversation();
        Conversation conversation = conversationManager.getConversation();
        // Without a name or email, a pre-issue is requested instead of processing the messages.
        if (StringUtils.isEmpty(conversation.name) && StringUtils.isEmpty(conversation.email)) {
            markCurrentRead();
            return;
        }
        processNewMessages(conversation.messages);
    }

    /**
     * When offline it reports through onPreIssueError, which shows retry state 1, instead of
     * calling createPreIssue; otherwise it hides the input, forces a loading recalculation, and
     * registers this object as the callback for pre-issue creation.
     */
    public void markCurrentRead() {
        if(!isOnline) {
            onPreIssueError(new Exception("No internet connection."));
            return;
        }

        clearInputState();
        updateHistoryState(true);
        conversationState.createPreIssue(conversationManager, this);
    }

    @Override
    public void onViewResumed() {
        HelpshiftLogger.d(TAG, "On conversation inbox poll failure");
        // Recomputes loading without forcing it, so the indicator stays only if a refresh is
        // needed.
        updateHistoryState(false);
        Conversation conversation = conversationManager.getConversation();

        if(!platform.hasNetwork() || isLastMessageSkipped) {
            return;
        }

        // The retry state is shown only when an issue exists and new messages or a resolution are
        // pending; the pending poll is consumed in onViewPaused.
        if((hasNewMessages || conversation.isResolutionPending()) && conversation.hasIssue()) {
            dispatcher.dispatchUi(new DomainTask() {
                public void execute() {
                    if(getActiveView() != null) {
                        getActiveView().showRetryState(2);
                    }
                }
            });

            isInboxPollPending = true;
        }
    }

    @Override
    public void onViewPaused() {
        if(isInboxPollPending) {
            dispatcher.dispatchUi(new DomainTask() {
                public void execute() {
                    if(getActiveView() != null) {
                        getActiveView().refreshView();
                    }
                }
            });

            isInboxPollPending = false;
        }
    }

    /**
     * The condition is evaluated when the UI task runs, so it reads the flags at that time:
     * canShow = (hasIssue || resolutionPending || hasNewMessages) && (isRefreshNeeded ||
     * forceload). For example, with no issue, no pending resolution and no new messages, the
     * result is false even when forceload is true.
     */
    void updateHistoryState(final boolean forceload) {
        dispatcher.dispatchUi(new DomainTask() {
            public void execute() {
                if(conversationView == null) {
                    return;
                }

                boolean canShow = (conversationManager.getConversation().hasIssue() || conversationManager.getConversation().isResolutionPending() || hasNewMessages) &&
                        (conversationManager.isRefreshNeeded() || forceload);

                applyLoadingState(canShow);
            }
        });
    }

    @Override
    protected void sendMessage(final String message) {
        updateLastSeen();
        Conversation conversation = conversationManager.getConversation();

        // Outside an awaited input, text longer than the configured maximum length is rejected
        // with input error 1.
        if(!conversation.isAwaitingInput() && StringUtils.length(message) > appConfig.getMaxMessageLength()) {
            getActiveView().showInputError(1);
            return;
        }

        // With no new messages, or when the pending toggle is not a text-input admin message, the
        // base send is used.
        if(!hasNewMessages) {
            super.sendMessage(message);
            return;
        }

        ConversationMessage skipped = getPillHandler().applyBottomToggle();

        if(skipped == null || !(skipped instanceof AdminMessageWithTextInput)) {
            super.sendMessage(message);
            return;
        }

        final AdminMessageWithTextInput pillMessage = (AdminMessageWithTextInput)skipped;
        TextInput input = pillMessage.input;

        // The reply is checked against the pending message's TextInput, and that input's own error
        // code is shown.
        if(!pillMessage.input.validate(message)) {
            getActiveView().showInputError(input.errorCode);
            return;
        }

        // The input is hidden before the background send, so the reply cannot be submitted twice.
        getActiveView().resetInput();
        clearInputState();
        clearInputView();

        dispatcher.dispatchBackground(new DomainTask() {
            public void execute() {
                try {
                    // Sent as a pill reply with the skip flag false; on failure the network check
                    // runs and the exception is rethrown, so the loading update below runs only on
                    // success.
                    conversationManager.getConversation().sendPillReply(message, pillMessage, false);
                } catch (RootAPIException rex) {
                    handleNetworkError(rex);
                    throw rex;
                }

                updateHistoryState(true);
            }
        });
    }

    private void handleNetworkError(RootAPIException rex) {
        // Acts only when the failure is a NetworkException and the device has no network; in that
        // case it shows retry state 1.
        if(!(rex.exceptionType instanceof NetworkException) || platform.hasNetwork()) {
            return;
        }

        dispatcher.dispatchUi(new DomainTask() {
            public void execute() {
                if(getActiveView() != null) {
                    getActiveView().showRetryState(1);
                }
            }
        });
    }

    @Override
    public void resendMessage(final ConversationMessage message) {
        // Offline resends are dropped silently.
        if(!isOnline) {
            return;
        }

        dispatcher.dispatch(new DomainTask() {
            public void execute() {
                dispatcher.dispatchBackground(new DomainTask() {
                    public void execute() {
                        conversationManager.getConversation().resendMessage(message);
                        // Loading is forced only if hasNewMessages is true when the background
                        // task runs.
                        updateHistoryState(hasNewMessages);
                    }
                });
            }
        });
    }

    @Override
    public void onHidden() {
        updateLastSeen();
        ConversationMessage skipped = getPillHandler().applyBottomToggle();

        // A pending text-input message is answered with its skip label, sent with the skip flag
        // true.
        if(skipped instanceof AdminMessageWithTextInput) {
            clearReply();
            clearInputState();

            final AdminMessageWithTextInput message = (AdminMessageWithTextInput)skipped;
            dispatcher.dispatchBackground(new DomainTask() {
                public void execute() {
                    try {
                        conversationManager.getConversation().sendPillReply(message.input.skipLabel, message, true);
                    } catch (RootAPIException rex) {
                        handleNetworkError(rex);
                        throw rex;
                    }

                    updateHistoryState(true);
                }
            });
        }

        // Scrolls to the end whether or not a skip reply was sent.
        getActiveView().scrollToEnd();
    }

    @Override
    public void onMessagesUpdated(Collection<? extends ConversationMessage> messages) {
        // A successful add means restore is no longer required.
        if (conversationManager.getConversation().addNewMessages(messages)) {
            conversationManager.getConversation().setRestoreRequired(false);
        }
        List<ConversationMessage> newmessages = processNewMessages(messages);

        if(hasNewMessages) {
            Conversation conversation = conversationManager.getConversation();

            // clearReply runs at most once per run of batches with new messages while input is
            // awaited.
            if(!isIssueCreationQueued) {
                if(conversation.isAwaitingInput()) {
                    clearReply();
                    isIssueCreationQueued = true;
                }
            }
        } else {
            isIssueCreationQueued = false;
        }

        // The processed list, possibly split, is what the base class receives.
        super.onMessagesUpdated(newmessages);
    }

    @Override
    public void updateMessage(ConversationMessage message) {
        // The footer is recomputed before the base update so the view sees the new state.
        updateFooterState();
        super.updateMessage(message);
    }

    ConversationalView getActiveView() {
        return (ConversationalView)conversationView;
    }

    private PillInputHandler getPillHandler() {
        return (PillInputHandler)footerView;
    }

    public void sendOptionInput(final OptionInputMessage pill, final OptionInput.Option option, final boolean waited) {
        // With no message list, the option is not sent at all.
        if(messageList == null) {
            return;
        }

        if(pill.optionInput.type == OptionInput.Type.PILL) {
            // The index is taken before removal, and the view removes the same row.
            int idx = messageList.getMessages().indexOf(pill);

            messageList.removeMessages(Collections.<ConversationMessage>singletonList(pill));
            conversationView.removeItems(idx, 1);
        }

        updateLastSeen();

        // A PILL reply hides the input, while a PICKER reply shows loading until the send
        // finishes.
        if(pill.optionInput.type == OptionInput.Type.PILL) {
            clearInputState();
        } else if (pill.optionInput.type == OptionInput.Type.PICKER) {
            setHistoryLoading(true);
        }

        dispatcher.dispatch(new DomainTask() {
            public void execute() {
                dispatcher.dispatchBackground(new DomainTask() {
                    public void execute() {
                        try {
                            Conversation conversation = conversationManager.getConversation();
                            // Failures are checked for a network cause and rethrown, which skips
                            // the loading update.
                            conversation.sendOptionInput(pill, option, waited);
                        } catch (RootAPIException rex) {
                            handleNetworkError(rex);
                            throw rex;
                        }

                        // Loading is forced only when an issue exists after the send.
                        if(conversationManager.getConversation().hasIssue()) {
                            updateHistoryState(true);
                        }
                    }
                });
            }
        });
    }

    private void setHistoryLoading(final boolean visible) {
        dispatcher.dispatchUi(new DomainTask() {
            public void execute() {
                if(getActiveView() == null) {
                    return;
                }

                getActiveView().setLoadingVisible(visible);
            }
        });
    }

    /**
     * Hides the input view if one exists, and always hides the header and the reply widget.
     */
    private void clearInputState() {
        if(conversationView != null) {
            conversationView.hideInputView();
        }

        headerView.setVisible(false);
        disableTypingIndicator();
    }

    private List<ConversationMessage> processNewMessages(Collection<? extends ConversationMessage> messages) {
        Conversation conversation = conversationManager.getConversation();
        // The previous value must be captured because processMessages overwrites hasNewMessages;
        // it is also passed as the restore argument.
        boolean hasPending = hasNewMessages;
        List<ConversationMessage> messageList = processMessages(messages, hasPending);

        if(!conversation.isResolutionPending()) {
            // When the new-message flow ends (true becomes false), restore is recomputed, option
            // rows are removed, and the reply widget, header and input return; when it starts
            // (false becomes true), restore is cleared. Both are skipped while a resolution is
            // pending.
            if(hasPending && !hasNewMessages) {
                conversation.setRestoreRequired(conversation.needsRestore());
                keepOptionInputsOnly();

                replyWidget.setVisible(true);

                dispatcher.dispatchUi(new DomainTask() {
                    public void execute() {
                        updateHeader();

                        if(conversationView != null) {
                            getActiveView().resetInput();
                        }
                    }
                });
            } else if(hasNewMessages && !hasPending){
                conversation.setRestoreRequired(false);
            }
        }

        // The footer is recomputed for every batch, including ones with no changes.
        updateFooterState();

        return messageList;
    }

    private void disableTypingIndicator() {
        replyWidget.setVisible(false);
    }

    /**
     * The result is passed to updateHistoryState as forceload. Example: with new messages, the
     * last message not skipped, and the last conversation message a UserReplyMessage that is not
     * SENT, visible becomes false.
     */
    private void updateFooterState() {
        boolean visible;
        IssueState currentState = conversationManager.getConversation().issueState;

        // A rejected issue hides the input and never forces loading; the three states after it
        // only suppress loading.
        if(currentState == IssueState.REJECTED) {
            clearInputState();
            visible = false;
        }
        else if(currentState == IssueState.RESOLUTION_REQUESTED || currentState == IssueState.RESOLUTION_ACCEPTED || currentState == IssueState.COMPLETED_ISSUE_CREATED) {
            visible = false;
        }
        else if(hasNewMessages) {
            headerView.setVisible(false);
            visible = !isLastMessageSkipped;

            if(visible) {
                clearInputState();

                if(messageList != null) {
                    Conversation conversation = conversationManager.getConversation();
                    int size = conversation.messages.size();

                    if(size > 0) {
                        ConversationMessage last = conversation.messages.get(size - 1);

                        // Loading is forced only while a user reply or option reply is not yet
                        // SENT.
                        if(last instanceof UserReplyMessage || last instanceof UserOptionReplyMessage) {
                            visible = ((UserMessage)last).getState() == UserMessageState.SENT;
                        }
                    }
                }
            }
        } else {
            // Without new messages, only a pending resolution forces loading, and the input is
            // hidden in that case.
            visible = conversationManager.getConversation().isResolutionPending();

            if(visible) {
                clearInputState();
            }
        }

        updateHistoryState(visible);
    }

    public void canSendReply() {
        isOnline = true;

        // After connectivity returns, a conversation without identity retries pre-issue creation,
        // and any other recomputes its footer; the view is refreshed in both cases.
        if (StringUtils.isEmpty(conversationManager.getConversation().name) && StringUtils.isEmpty(conversationManager.getConversation().email)) {
            markCurrentRead();
        } else {
            updateFooterState();
        }
        getActiveView().refreshView();

    }

    public void notifyConversationChanged() {
        isOnline = false;
        updateHistoryState(false);

        // Example: with a resolution pending and an empty email, retry state 1 shows even if the
        // last message was skipped.
        boolean pendingInput = conversationManager.getConversation().isResolutionPending() &&
                (StringUtils.isEmpty(conversationManager.getConversation().email) || !isLastMessageSkipped);
        boolean newInput = hasNewMessages && !isLastMessageSkipped;

        if(pendingInput || newInput) {
            getActiveView().showRetryState(1);
        }
    }

    @Override
    public void onStatusChanged(IssueState state) {
        // When no resolution is pending, the base class handles the change, the header stays
        // hidden during the new-message flow, and the method returns before the footer is
        // recomputed.
        if(!conversationManager.getConversation().isResolutionPending()) {
            super.onStatusChanged(state);

            if(hasNewMessages) {
                headerView.setVisible(false);
            }

            return;
        }

        // Only RESOLUTION_ACCEPTED and REJECTED get extra handling; other states go straight to
        // the footer update.
        switch(state) {
            case RESOLUTION_ACCEPTED:
                isLastMessageSkipped = false;
                footerView.setFooterState(ConversationFooterState.START_NEW_CONVERSATION);
                updateFooterLoading();

                break;

            case REJECTED:
                isLastMessageSkipped = false;
                keepOptionInputsOnly();
                showRejectedState();
                updateFooterLoading();

                break;
        }

        updateFooterState();
    }

    @Override
    public void onRetryTimeout(long timeoutMillis) {
        // A retry timeout triggers the same full reload as a destroyed view.
        onViewDestroyed();
    }

    @Override
    public void onViewDestroyed() {
        dispatcher.dispatchUi(new DomainTask() {
            public void execute() {
                if(conversationView == null) {
                    return;
                }

                // The reload restarts the poller and rebuilds the list, which adds the greeting
                // again; loading is forced only when there are no new messages.
                conversationState.getPoller().restart();
                reloadMessages();
                conversationView.notifyMessageListChanged();

                if(!hasNewMessages) {
                    updateHistoryState(true);
                }

                getActiveView().refreshView();
            }
        });
    }

    @Override
    public void onPreIssueError(Exception error) {
        HelpshiftLogger.e(TAG, "Error filing a pre-issue", error);
        dispatcher.dispatchUi(new DomainTask() {
            public void execute() {
                updateHistoryState(false);

                if(getActiveView() != null) {
                    // Shows retry state 0 when online and 1 when offline.
                    int errorState = isOnline ? 0 : 1;

                    getActiveView().showRetryState(errorState);
                }
            }
        });
    }

    public void updateMessageField(final ConversationMessage message, final String key, final String value) {
        // An empty value is ignored; the ids are captured before the background task runs.
        if(!StringUtils.isEmpty(value)) {
            final Long conversationId = message.conversationId;
            final String localId = message.localId;

            dispatcher.dispatchBackground(new DomainTask() {
                public void execute() {
                    Conversation conversation = null;

                    // Searches all conversations for one whose localId equals the message's
                    // conversationId; with no match nothing is updated.
                    for(Conversation candidate : conversationManager.getConversations()) {
                        if(candidate.localId.equals(conversationId)) {
                            conversation = candidate;
                            break;
                        }
                    }

                    if(conversation != null) {
                        conversation.updateMessageField(localId, key, value);
                    }
                }
            });
        }
    }

    @Override
    public void resolveConversation() {
        super.resolveConversation();

        // Either switches to the open conversation, falling back to the last one, and rebuilds the
        // whole screen, or shows the empty state.
        if(startsNewSession) {
            footerView.setConversationNone();

            Conversation conversation = conversationState.getOpenConversation();

            if(conversation == null) {
                conversation = conversationState.getLastConversation();
            }

            conversationManager.setConversation(conversation);

            refreshConversation();
            refreshFooter();
            reloadMessages();
            conversationView.notifyMessageListChanged();
        } else {
            conversationView.showEmptyState();
        }
    }

    /**
     * Both parts are built from the same source message and initialised with the dispatcher and
     * platform; a null input returns null.
     */
    Pair<ConversationMessage, OptionInputMessage> buildOptionInputPair(FAQListMessageWithOptionInput message) {
        if(message == null) {
            return null;
        }

        ConversationMessage base = new FAQListMessage(message);
        OptionInputMessage pill = new OptionInputMessage(message);

        pill.init(dispatcher, platform);
        base.init(dispatcher, platform);

        return new Pair<ConversationMessage, OptionInputMessage>(base, pill);
    }

    /**
     * Same split as buildOptionInputPair, but with an AdminMessage as the content part.
     */
    Pair<ConversationMessage, OptionInputMessage> buildAdminOptionPair(AdminMessageWithOptionInput message) {
        if(message == null) {
            return null;
        }

        ConversationMessage base = new AdminMessage(message);
        OptionInputMessage pill = new OptionInputMessage(message);

        pill.init(dispatcher, platform);
        base.init(dispatcher, platform);

        return new Pair<ConversationMessage, OptionInputMessage>(base, pill);
    }

    // Dates the message one millisecond after the other so it sorts right behind it
    private void updateMessageDate(ConversationMessage base, ConversationMessage other) {
        // Example: if the other message was created at 1000 ms, the base message gets 1001 ms;
        // createdAt is then parsed back from the formatted text so it matches the text's
        // precision.
        Date greetingDate = new Date(other.getCreatedAt() + 1);
        String dateText = TimeUtils.DateFormatter.format(greetingDate);
        long createdAt = TimeUtils.parseToMillis(dateText);

        base.setDateText(dateText);
        base.setCreatedAt(createdAt);
    }

    @Override
    public void releaseResources() {
        // Only the footer is told the conversation ended, and only when a footer exists.
        if(footerView != null) {
            footerView.updateEndedState();
        }
    }

    @Override
    public void displayMessages(List<OptionPickerItem> messageList) {
        getActiveView().showMessages(messageList);
    }

    @Override
    public void onOptionSelected(final OptionInputMessage pill, final OptionInput.Option option, boolean clicked) {
        // The handler is cleared before sending, so later text or selection events are ignored;
        // the clicked value is passed as waited.
        pendingAttachmentHandler = null;
        sendOptionInput(pill, option, clicked);
    }

    @Override
    public void markUnread() {
        getActiveView().scrollToBottom();
    }

    @Override
    public void onPillInput(final OptionInputMessage pill) {
        // The handler is created on the calling thread, and the picker is shown on the UI thread
        // using the title, required flag and skip label from the pill's option input.
        pendingAttachmentHandler = new OptionPickerHandler(dispatcher, pill, this);
        dispatcher.dispatchUi(new DomainTask() {
            public void execute() {
                getActiveView().showOptionPicker(pendingAttachmentHandler.getOptions(), pill.optionInput.title, pill.optionInput.required, pill.optionInput.skipLabel);
            }
        });
    }

    public void onTextEntered(String text) {
        // Filtering applies only while a picker handler is open.
        if(pendingAttachmentHandler != null) {
            pendingAttachmentHandler.filter(text);
        }
    }

    public void onInputChanged(OptionPickerItem item, boolean canOpen) {
        // A selection is forwarded only while a picker handler is open.
        if(pendingAttachmentHandler != null) {
            pendingAttachmentHandler.selectOption(item, canOpen);
        }
    }

    @Override
    public void showHistoryStart() {
        getActiveView().showHistoryStart();
    }

    @Override
    public void loadHistory() {
        getActiveView().showLoading();
    }
}
