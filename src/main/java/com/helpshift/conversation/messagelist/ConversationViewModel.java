/*
 * Drives the conversation screen. The constructor builds the footer, header, reply, divider and
 * attachment widgets through a WidgetFactory, binds them to a ConversationFooterPresenter,
 * registers with the ConversationManager, app config and account observers, and loads the message
 * list. User actions such as send, resend, options, CSAT, resolution and review links go to the
 * active Conversation through the Domain dispatcher, as serial, parallel or UI-thread tasks.
 * Status changes and list callbacks come back through onStatusChanged, addAll and the ItemListener
 * methods into the ConversationMessageList and the ConversationScreen. After onDestroy the screen
 * and list references are null, and the callbacks that check them do nothing.
 */
package com.helpshift.conversation.messagelist;

import com.helpshift.account.observer.NotificationCategory;
import com.helpshift.analytics.AnalyticsEventType;
import com.helpshift.common.CollectionUtils;
import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.DomainTask;
import com.helpshift.common.platform.Platform;
import com.helpshift.common.util.ItemListener;
import com.helpshift.configuration.model.AppConfig;
import com.helpshift.conversation.activeconversation.Conversation;
import com.helpshift.conversation.activeconversation.ConversationInfo;
import com.helpshift.conversation.activeconversation.ConversationManager;
import com.helpshift.conversation.activeconversation.ConversationScreen;
import com.helpshift.conversation.activeconversation.message.ConversationFooterState;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.activeconversation.message.CollapsibleMessage;
import com.helpshift.conversation.activeconversation.message.HistoryLoadingState;
import com.helpshift.conversation.activeconversation.message.OptionMessage;
import com.helpshift.conversation.activeconversation.message.ReviewUrlMessage;
import com.helpshift.conversation.activeconversation.message.ScreenshotMessage;
import com.helpshift.conversation.state.ConversationState;
import com.helpshift.conversation.dto.AttachmentInfo;
import com.helpshift.conversation.dto.IssueState;
import com.helpshift.util.HelpshiftLogger;
import com.helpshift.widget.AttachmentWidget;
import com.helpshift.widget.ConversationWidget;
import com.helpshift.widget.FooterLoader;
import com.helpshift.widget.HistoryLoader;
import com.helpshift.widget.ProgressWidget;
import com.helpshift.widget.WidgetFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * View model of the conversation screen. Builds the footer widgets and the message list
 * and hands user actions on to the active conversation.
 */
public class ConversationViewModel implements NotificationCategory, ConversationView, ConversationLayout, Observer {
    /**
     * Holds the reply draft, the replied flag, the rating state and screen visibility; it is
     * shared with the WidgetFactory.
     */
    final ConversationState conversationState;
    public final ConversationManager conversationManager;
    final AppConfig appConfig;
    WidgetFactory widgetFactory;
    /**
     * Assigned only after all widgets are bound and set to null in onDestroy; tasks posted to the
     * UI thread check it for null before use.
     */
    ConversationScreen conversationView;

    /**
     * When true, canSendReply returns true even with no draft or attachment.
     */
    private boolean startsNewConversation;
    ConversationFooterPresenter footerView;
    // Widgets
    protected ConversationWidget headerView;
    ProgressWidget inputWidget;
    /**
     * Its visible and locked flags decide whether footer updates lock scrolling or post a footer
     * refresh to the screen.
     */
    private FooterLoader footerLoader;
    ConversationWidget replyWidget;
    private ConversationWidget dividerWidget;
    protected AttachmentWidget attachmentWidget;
    // Loading state of older messages.
    HistoryLoader historyLoader;

    /**
     * Set true in onStart and false in onStop and reported by isHistoryLoading; it is separate
     * from the historyLoader state.
     */
    private boolean historyLoading;

    /**
     * Runs tasks serially, in parallel or on the UI thread, and also supplies the app config,
     * analytics and account observers.
     */
    Domain dispatcher;
    Platform platform;

    /**
     * Messages shown on screen; rebuilt in {@link #reloadMessages()}.
     */
    ConversationMessageList messageList;

    public ConversationViewModel(Platform platform,
                                 Domain dispatcher,
                                 ConversationState conversationState,
                                 ConversationManager conversationManager,
                                 ConversationScreen conversationView,
                                 boolean startsNewConversation) {
        this.dispatcher = dispatcher;
        this.platform = platform;
        this.conversationState = conversationState;
        this.conversationManager = conversationManager;
        this.appConfig = dispatcher.getAppConfig();
        this.startsNewConversation = startsNewConversation;

        // Lets update() refresh the screen when the app config changes; onDestroy removes this
        // observer.
        this.appConfig.addObserver(this);
        dispatcher.getAccountObservers().register(this);
        // initWidgetFactory and createAdapter are protected hooks that run inside this
        // constructor, before any subclass field initializers, so an override can't rely on
        // subclass fields.
        initWidgetFactory();
        footerView = createAdapter(dispatcher);
        headerView = widgetFactory.createHeaderWidget();
        footerView.bindPrimaryButton(headerView);
        ConversationWidget secondaryButtonWidget = new ConversationWidget();
        inputWidget = widgetFactory.createProgressWidget();
        footerLoader = widgetFactory.createFooterLoader();
        footerView.bindBottomToggle(footerLoader);
        footerView.bindSecondaryButton(secondaryButtonWidget);
        footerView.bindProgressWidget(inputWidget);
        // Computed once so the conversation, the reply widget and the attachment widget all see
        // the same value.
        boolean canSend = canSendReply();
        Conversation currentConversation = conversationManager.getActiveConversation();
        currentConversation.setReplyEnabled(canSend);
        replyWidget = widgetFactory.createReplyWidget(currentConversation, canSend);
        footerView.bindConversationOpen(replyWidget);
        dividerWidget = widgetFactory.createDividerWidget(currentConversation);
        footerView.bindEndedMessageToggle(dividerWidget);
        attachmentWidget = widgetFactory.createAttachmentWidget(currentConversation, canSend);
        footerView.bindFooterWidget(attachmentWidget);
        historyLoader = new HistoryLoader();
        footerView.bindHistoryWidget(historyLoader);

        // The rating state is 2 when the reply box is visible and -1 otherwise;
        // refreshConversation repeats this rule.
        if (replyWidget.isVisible()) {
            conversationState.setRatingState(2);
        } else {
            conversationState.setRatingState(-1);
        }

        // When nothing can be sent and the last resolution was rejected, the conversation's
        // resolution state is reset.
        if (!canSend && IssueState.RESOLUTION_REJECTED == currentConversation.issueState) {
            currentConversation.resetResolutionState();
        }

        conversationManager.registerConversationView(this);
        // Set only here, after binding, because onWidgetChanged and reloadMessages both need the
        // screen.
        this.conversationView = conversationView;
        footerView.onWidgetChanged(conversationView);
        footerView.refreshAll();
        // Requires conversationView to be set, since reloadMessages hands the built list to the
        // screen.
        reloadMessages();
    }

    protected void initWidgetFactory() {
        this.widgetFactory = new WidgetFactory(appConfig, conversationState);
    }

    protected ConversationFooterPresenter createAdapter(Domain dispatcher) {
        return new ConversationFooterPresenter(dispatcher);
    }

    /**
     * Rebuilds the list from scratch: it detaches the old list, prepares the conversations,
     * collects the messages of every conversation, loads them with the history infos, passes them
     * to the screen and registers again as item listener. It needs conversationView to be
     * non-null.
     */
    protected void reloadMessages() {
        // Detach previous list
        if (messageList != null) {
            messageList.detachView();
        }

        Conversation conversation = conversationManager.getActiveConversation();
        // Runs before hasMoreMessages and getAllConversations so both read the prepared
        // conversations.
        conversationManager.prepareConversations();
        conversation.prepareForDisplay();
        boolean canLoadMore = conversationManager.hasMoreMessages();

        messageList = new ConversationMessageList(platform, dispatcher);

        List<ConversationInfo> historyIssues = conversationManager.getConversationInfoList();
        List<ConversationMessage> oldMessages = new ArrayList<>();
        for (Conversation conv : conversationManager.getAllConversations()) {
            oldMessages.addAll(collectMessages(conv));
        }
        messageList.load(historyIssues, oldMessages, canLoadMore, this);
        conversationView.initializeMessages(messageList.getMessages());

        // Set after the new list exists so that later addAll calls go into it.
        conversationManager.setItemListener((ItemListener) this);
        // Footer refreshes stay suppressed while the active conversation is REJECTED and are
        // allowed in any other state.
        boolean isOldConversationRestored = conversation.issueState == IssueState.REJECTED;
        footerView.setSuppressRefresh(isOldConversationRestored);
        updateConversationView();
    }

    protected void updateConversationView() {
        conversationView.setReplyText(conversationState.getReply());
    }

    /**
     * A redacted conversation adds one CollapsibleMessage in place of its messages; otherwise the
     * messages come from getMessages, which a subclass may override.
     */
    private List<ConversationMessage> collectMessages(Conversation conversation) {
        List<ConversationMessage> oldMessages = new ArrayList<>();
        if (conversation.isRedacted) {
            oldMessages.add(createMessageFor(conversation));
        } else {
            oldMessages.addAll(getMessages(conversation));
        }
        return oldMessages;
    }

    protected List<ConversationMessage> getMessages(Conversation conv) {
        // The ArrayList constructor copies, so later changes to the returned list leave
        // conv.messages unchanged.
        return new ArrayList<ConversationMessage>(conv.messages);
    }

    /**
     * The placeholder carries the conversation's creation times and localId, and onDeepLinkClicked
     * uses that localId to find the conversation again.
     */
    private CollapsibleMessage createMessageFor(Conversation conv) {
        CollapsibleMessage message = new CollapsibleMessage(conv.getCreatedAt(),
                conv.getEpochCreatedAt(), 1);
        message.setDependencies(dispatcher, platform);
        message.conversationLocalId = conv.localId;
        return message;
    }

    /**
     * Refreshes widgets and footer, marks history loading and the screen visible, adds pending new
     * messages, marks the current conversation seen in a serial task, then clears its unread state
     * in a parallel one.
     */
    public void onStart() {
        refreshConversation();
        refreshFooter();
        setHistoryLoading(true);
        updateHistoryState(true);
        markCurrentRead();
        notifyConversationChanged();

    }

    /**
     * Reverses onStart and saves the text on screen as the draft; it reads conversationView, so it
     * must run before onDestroy.
     */
    public void onStop() {
        setHistoryLoading(false);
        updateHistoryState(false);
        markAllRead();
        notifyConversationChanged();
        markUnread();
        setDraft(conversationView.getReplyText());
    }

    public boolean isScrollLocked() {
        // The lock is set by updateFooterLoading and setFooterLocked and cleared by
        // resetLoadingState or setFooterLocked(false).
        return footerLoader.isLocked();
    }

    /**
     * Recomputes canSend and updates the existing widgets in place instead of creating new ones,
     * then applies the same rating-state rule as the constructor.
     */
    public void refreshConversation() {
        boolean canSend = canSendReply();
        Conversation currentConversation = conversationManager.getActiveConversation();
        widgetFactory.updateReplyWidget(replyWidget, currentConversation, canSend);
        widgetFactory.updateDividerWidget(dividerWidget, currentConversation);
        widgetFactory.updateAttachmentWidget(attachmentWidget, currentConversation, canSend);

        if (replyWidget.isVisible()) {
            conversationState.setRatingState(2);
        } else {
            conversationState.setRatingState(-1);
        }

        // Registers again as item listener and view, as the constructor and reloadMessages do.
        conversationManager.setItemListener((ItemListener) this);
        conversationManager.registerConversationView(this);
        // Notifications are cancelled only once the conversation has a server id or a
        // pre-conversation server id.
        if (currentConversation.serverId != null || currentConversation.preConversationServerId != null) {
            conversationState.getNotificationManager().cancelNotifications();
        }
    }

    /**
     * Detaches from the manager, then nulls the list so addAll and updateMessage do nothing, then
     * nulls the screen so queued UI tasks skip it, and finally removes the observers added in the
     * constructor.
     */
    public void onDestroy() {
        conversationManager.onViewDetached();
        if (messageList != null) {
            messageList.detachView();
            messageList = null;
        }
        conversationView = null;
        footerView.onWidgetChanged(null);
        appConfig.deleteObserver(this);
        conversationState.release(conversationManager);
        dispatcher.getAccountObservers().unregister(this);
    }

    /**
     * Sets screen visibility and moves the manager's new messages into the list.
     */
    private void updateHistoryState(boolean state) {
        conversationState.setScreenVisible(state);
        addAll(conversationManager.getNewMessages());
    }

    public void setDraft(String draft) {
        conversationState.setReply(draft);
    }

    /**
     * Clears the stored draft at once and posts the clearing of the on-screen input to the UI
     * thread.
     */
    public void clearReply() {
        conversationState.setReply("");
        clearInputView();
    }

    /**
     * Empty or blank input is ignored. The text is trimmed before it is sent.
     */
    public void sendReply() {
        // For example, "  hi " is sent as "hi", while "   " returns early without setting the
        // replied flag.
        final String inputText = conversationView.getReplyText();
        if (StringUtils.isEmpty(inputText) || StringUtils.isEmpty(inputText.trim())) {
            return;
        }
        conversationState.setReplied(true);
        sendMessage(inputText.trim());
    }

    void clearInputView() {
        // Posted to the UI thread and null-checked because it can run after onDestroy.
        dispatcher.runOnUi(new DomainTask() {
            @Override
            public void execute() {
                if (conversationView != null) {
                    conversationView.setReplyText("");
                }
            }
        });
    }

    /**
     * The input is cleared before the send is queued; serial tasks keep text messages and
     * attachments in the order they were sent.
     */
    protected void sendMessage(final String messageText) {
        clearInputView();
        dispatcher.runSerial(new DomainTask() {
            @Override
            public void execute() {
                conversationManager.getActiveConversation().sendTextMessage(messageText);
            }
        });
    }

    /**
     * The retry is queued on the serial queue from a parallel task, so it takes its place in order
     * with pending sends.
     */
    public void resendMessage(final ConversationMessage message) {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                dispatcher.runSerial(new DomainTask() {
                    @Override
                    public void execute() {
                        conversationManager.getActiveConversation().retryMessage(message);
                    }
                });
            }
        });
    }

    public void handleAction(final ScreenshotMessage message) {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                conversationManager.handleScreenshotAction(message);
            }
        });
    }

    /**
     * A non-empty trimmed reviewUrl marks the app as reviewed and opens the store on the UI
     * thread; the conversation handles the review action whether or not a URL was found.
     */
    public void handleReviewUrl(final ReviewUrlMessage message) {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                final String reviewUrl = appConfig.getString("reviewUrl").trim();
                if (!StringUtils.isEmpty(reviewUrl)) {
                    appConfig.setAppReviewed(true);
                    dispatcher.runOnUi(new DomainTask() {
                        @Override
                        public void execute() {
                            if (conversationView != null) {
                                conversationView.openAppReviewStore(reviewUrl);
                            }
                        }
                    });
                }
                conversationManager.getActiveConversation().handleReviewUrlAction(message);
            }
        });
    }

    @Override
    public void showNotice(final String title, final String message) {
        dispatcher.runOnUi(new DomainTask() {
            @Override
            public void execute() {
                if (conversationView != null) {
                    conversationView.showNotice(title, message);
                }
            }
        });
    }

    @Override
    public boolean isHistoryLoading() {
        return historyLoading;
    }

    private void setHistoryLoading(boolean historyLoading) {
        this.historyLoading = historyLoading;
    }

    @Override
    public void setRequiresRating(final boolean requiresRating) {
        dispatcher.runOnUi(new DomainTask() {
            @Override
            public void execute() {
                if (conversationView != null) {
                    boolean show = conversationManager.getActiveConversation().isActive() && requiresRating;
                    applyLoadingState(show);
                }
            }
        });
    }

    /**
     * Like collectMessages, but it reads conv.messages directly instead of calling getMessages.
     */
    private List<ConversationMessage> collectPageMessages(Conversation conv) {
        List<ConversationMessage> oldMessages = new ArrayList<>();
        if (conv.isRedacted) {
            oldMessages.add(createMessageFor(conv));
        } else {
            oldMessages.addAll(conv.messages);
        }
        return oldMessages;
    }

    /**
     * Adds a page of older conversations to the list. An empty page with nothing more to load
     * only marks the top of the list with its separators. An empty page with more to load, or a
     * page after onDestroy, changes nothing.
     */
    @Override
    public void addHistoryPage(List<Conversation> conversations, boolean canLoadMore) {
        if (CollectionUtils.isEmpty(conversations)) {
            if (!canLoadMore && messageList != null) {
                messageList.setMessages(new ArrayList<ConversationMessage>(), false);
            }
            return;
        }
        // The issue list is read again from the manager for each page, not taken from the page.
        List<ConversationInfo> issues = conversationManager.getConversationInfoList();
        List<ConversationMessage> messages = new ArrayList<>();
        for (Conversation conversation : conversations) {
            messages.addAll(collectPageMessages(conversation));
        }
        if (messageList != null) {
            messageList.setIssues(issues);
            messageList.setMessages(messages, canLoadMore);
        }
    }

    @Override
    public void onHistoryLoaded() {
        // NONE is the only state in which loadHistoryIfIdle starts a load.
        footerView.setHistoryState(HistoryLoadingState.NONE);
    }

    @Override
    public void onHistoryError() {
        // ERROR is the only state in which retryHistoryLoad starts a load.
        footerView.setHistoryState(HistoryLoadingState.ERROR);
    }

    @Override
    public void onHistoryLoading() {
        // While LOADING, loadHistory returns without queuing another load.
        footerView.setHistoryState(HistoryLoadingState.LOADING);
    }

    public void sendAttachment(final AttachmentInfo attachmentInfo, final String filePath) {
        // Uses the same serial queue as text messages, so attachments and texts go out in order.
        dispatcher.runSerial(new DomainTask() {
            @Override
            public void execute() {
                conversationManager.getActiveConversation().sendAttachment(attachmentInfo, filePath);
            }
        });
    }

    public void selectOption(final OptionMessage message) {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                conversationManager.handleOptionSelected(message);
            }
        });
    }

    @Override
    public void showError(final String title, final String message) {
        dispatcher.runOnUi(new DomainTask() {
            @Override
            public void execute() {
                if (conversationView != null) {
                    conversationView.showError(title, message);
                }
            }
        });
    }

    /**
     * The state is checked inside the task, so if the status has left RESOLUTION_REQUESTED by the
     * time it runs, nothing is sent.
     */
    public void sendResolution(final boolean shouldAccept) {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                HelpshiftLogger.debug("Helpshift_ConvVM", "Sending resolution event : Accepted? " + shouldAccept);

                Conversation currentConversation = conversationManager.getActiveConversation();
                if (currentConversation.issueState == IssueState.RESOLUTION_REQUESTED) {
                    currentConversation.sendResolutionEvent(shouldAccept);
                }
            }
        });
    }

    private void markCurrentRead() {
        dispatcher.runSerial(new DomainTask() {
            @Override
            public void execute() {
                Conversation currentConversation = conversationManager.getActiveConversation();
                // Null-checked because the task runs later on the serial queue.
                if (currentConversation != null) {
                    currentConversation.markMessagesAsSeen();
                }
            }
        });
    }

    /**
     * Marks every conversation's messages seen, not only the active one's.
     */
    private void markAllRead() {
        dispatcher.runSerial(new DomainTask() {
            @Override
            public void execute() {
                for (Conversation conv : conversationManager.getAllConversations()) {
                    conv.markMessagesAsSeen();
                }
            }
        });
    }

    public void refreshFooter() {
        footerView.refreshAll();
    }

    /**
     * Maps a new status onto the footer, header, rating state and loading UI. By default the
     * footer loading is updated, the rating requirement is cleared, the rating state becomes -1
     * and footer refresh suppression is lifted. For example, RESOLUTION_REJECTED clears the
     * replied flag, reopens the footer, enables replies, sets rating state 2, calls
     * setRequiresRating(false) and lifts suppression.
     */
    @Override
    public void onStatusChanged(IssueState status) {
        HelpshiftLogger.debug("Helpshift_ConvVM", "Changing conversation status to: " + status);

        boolean updateFooterLoadingUI = true;
        boolean isRatingStateChanged = true;
        int newRatingsState = -1;
        Boolean shouldEnableBottomToggle = null;

        Conversation conversation = conversationManager.getActiveConversation();

        // In progress: header visibility is refreshed and the footer opened; the rating state
        // becomes 2 and the rating requirement is left untouched.
        if (conversation.isInProgressState(status)) {
            updateHeader();
            footerView.setConversationOpen();
            isRatingStateChanged = false;
            newRatingsState = 2;
        } else if (status == IssueState.RESOLUTION_REQUESTED) {
            // The ended footer shows only if the config asks for the resolution question; a hidden
            // footer loader leads to a footer refresh, and updateFooterLoading is skipped.
            if (appConfig.shouldShowResolutionQuestion()) {
                footerView.setConversationEnded();
            }
            if (!footerLoader.isVisible()) {
                notifyFooterChanged();
            }
            updateFooterLoadingUI = false;
        } else if (status == IssueState.REJECTED) {
            // The only branch that sets shouldEnableBottomToggle, so suppression set by
            // showRejectedState is not lifted at the end.
            showRejectedState();
            shouldEnableBottomToggle = false;
        } else if (status == IssueState.RESOLUTION_ACCEPTED) {
            // The draft is cleared, and the footer then offers CSAT rating if the conversation
            // asks for it, or a new conversation otherwise.
            conversationState.setReply("");
            if (conversation.shouldShowCsatInFooter()) {
                footerView.setFooterState(ConversationFooterState.CSAT_RATING);
            } else {
                footerView.setFooterState(ConversationFooterState.START_NEW_CONVERSATION);
            }
        } else if (status == IssueState.RESOLUTION_REJECTED) {
            conversationState.setReplied(false);
            footerView.setConversationOpen();
            conversation.setReplyEnabled(true);
            newRatingsState = 2;
        } else if (status == IssueState.ARCHIVED) {
            footerView.setFooterState(ConversationFooterState.ARCHIVAL_MESSAGE);
        } else if (status == IssueState.AUTHOR_MISMATCH) {
            footerView.setFooterState(ConversationFooterState.AUTHOR_MISMATCH);
        }

        if (updateFooterLoadingUI) {
            updateFooterLoading();
        }

        if (isRatingStateChanged) {
            setRequiresRating(false);
        }
        conversationState.setRatingState(newRatingsState);

        // null in every status except REJECTED, so the suppression is lifted for all other
        // statuses.
        if (shouldEnableBottomToggle == null) {
            footerView.setSuppressRefresh(false);
        }
    }

    void showRejectedState() {
        final Conversation currentConversation = conversationManager.getActiveConversation();
        conversationState.setReply("");
        // A redacted conversation gets REDACTED_STATE and any other gets REJECTED_MESSAGE;
        // refreshes then stay suppressed until a later non-rejected status or reload.
        ConversationFooterState state = currentConversation.isRedacted ? ConversationFooterState.REDACTED_STATE : ConversationFooterState.REJECTED_MESSAGE;
        footerView.setFooterState(state);
        footerView.setSuppressRefresh(true);
    }

    protected void updateHeader() {
        headerView.setVisible(widgetFactory.isHeaderEnabled());
    }

    public void onEnterPage() {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                conversationState.setReplied(true);
            }
        });
    }

    /**
     * @return true if there is a saved reply, an attachment, or a new conversation is being started
     */
    private boolean canSendReply() {
        // For example, an empty draft with no attachment and startsNewConversation false gives
        // false.
        return !StringUtils.isEmpty(conversationState.getReply()) || conversationState.hasAttachment() || startsNewConversation;
    }

    public void submitCsat(int rating, String note) {
        // Read once into a local so the null check and the call see the same screen.
        ConversationScreen conversationView = this.conversationView;
        if (conversationView != null) {
            conversationView.onCsatSubmitted();
        }

        final Conversation conversation = conversationManager.getActiveConversation();

        // The footer switches to starting a new conversation right away when the conversation is
        // no longer active; the rating itself is sent later in a parallel task.
        if (!conversation.isActive()) {
            footerView.setFooterState(ConversationFooterState.START_NEW_CONVERSATION);
        }
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                HelpshiftLogger.debug("Helpshift_ConvVM", "Sending CSAT rating : " + rating + ", feedback: " + note);
                conversation.sendCsat(rating, note);
            }
        });
    }

    public void setRatingState(int newRatingState) {
        conversationState.setRatingState(newRatingState);
    }

    public void resolveConversation() {
        // Polling stops before the status update.
        stopPolling();
        conversationManager.getActiveConversation().updateStatus(true, true);
    }

    private void notifyConversationChanged() {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                Conversation currentConversation = conversationManager.getActiveConversation();
                conversationState.markSeen(currentConversation);
                conversationState.clearUnread(currentConversation);
            }
        });
    }

    private void markUnread() {
        dispatcher.runParallel(new DomainTask() {
            @Override
            public void execute() {
                conversationManager.getActiveConversation().updateReadState(false, true);
            }
        });
    }

    public void trackAnalyticsEvent(AnalyticsEventType type, Map<String, Object> meta) {
        dispatcher.getAnalytics().pushEvent(type, meta);
    }

    public void onDeepLinkClicked(String deepLinkUrl, ConversationMessage message) {
        String scheme = null;
        try {
            URI uri = URI.create(deepLinkUrl);
            if (uri != null) {
                scheme = uri.getScheme();
            }
        } catch (Exception e) {
            // do nothing
        }

        Long conversationLocalId = message.conversationLocalId;
        Conversation conversation = null;
        // Linear search by localId; with no match the event carries only p and u.
        for (Conversation conv : conversationManager.getAllConversations()) {
            if (conv.localId.equals(conversationLocalId)) {
                conversation = conv;
                break;
            }
        }

        if (!StringUtils.isEmpty(scheme)) {
            Map<String, Object> meta = new HashMap<>();
            if (conversation != null) {
                if (!StringUtils.isEmpty(conversation.preConversationServerId)) {
                    meta.put("preissue_id", conversation.preConversationServerId);
                }
                if (!StringUtils.isEmpty(conversation.serverId)) {
                    meta.put("issue_id", conversation.serverId);
                }
            }
            meta.put("p", scheme);
            meta.put("u", deepLinkUrl);
            trackAnalyticsEvent(AnalyticsEventType.ADMIN_MESSAGE_DEEPLINK_CLICKED, meta);
        }
    }

    public void startPolling() {
        conversationManager.startPolling();
    }

    public void stopPolling() {
        conversationManager.stopPolling();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only AppConfig changes refresh the view, on the UI thread and only while a screen is
        // attached.
        dispatcher.runOnUi(new DomainTask() {
            @Override
            public void execute() {
                if (conversationView != null) {
                    if (observable instanceof AppConfig) {
                        onConversationUpdated();
                    }
                }
            }
        });
    }

    @Override
    public void addMessage(ConversationMessage message) {
        addAll(Collections.singletonList(message));
    }

    @Override
    public void addAll(Collection<? extends ConversationMessage> messages) {
        HelpshiftLogger.debug("Helpshift_ConvVM", "addAll called : " + messages.size());
        if (messageList != null) {
            messageList.addMessages(messages);
        }
    }

    @Override
    public void updateMessage(ConversationMessage message) {
        HelpshiftLogger.debug("Helpshift_ConvVM", "update called : " + message);
        if (messageList != null) {
            messageList.updateMessage(message);
        }
    }

    public void updateLastSeen() {
        // Wall-clock time in milliseconds.
        conversationManager.getActiveConversation().setLastSeen(System.currentTimeMillis());
    }

    public void onHidden() {
    }

    @Override
    public void onItemsInserted(int position, int count) {
        // Read once into a local so the null check and the call see the same screen.
        ConversationScreen view = this.conversationView;
        if (view != null) {
            view.notifyItemsInserted(position, count);
        }
    }

    @Override
    public void onLoadingChanged() {
        updateFooterLoading();
    }

    @Override
    public void onFooterChanged() {
        notifyFooterChanged();
    }

    private void showFooterLoader() {
        footerLoader.setLocked(true);
    }

    @Override
    public void onShown() {
    }

    /**
     * A visible loader is locked so scrolling holds still; otherwise the screen's footer refresh
     * is posted to the UI thread.
     */
    protected void updateFooterLoading() {
        if (footerLoader.isVisible()) {
            showFooterLoader();
        } else {
            notifyFooterChanged();
        }
    }

    @Override
    public void onConversationUpdated() {
        ConversationScreen view = this.conversationView;
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onItemsRemoved(int position, int count) {
        ConversationScreen view = this.conversationView;
        if (view != null) {
            view.notifyItemsRemoved(position, count);
        }
    }

    @Override
    public void onConversationChanged() {
        dispatcher.runOnUi(new DomainTask() {
            @Override
            public void execute() {
                if (conversationView != null) {
                    conversationView.onConversationChanged();
                }
            }
        });
    }

    @Override
    public void onViewResumed() {
    }

    @Override
    public void onViewPaused() {
    }

    @Override
    public void onViewDestroyed() {
    }

    public void refreshHistory() {
        notifyFooterChanged();
    }

    public void resetLoadingState() {
        // Hides and unlocks the loader, so isScrollLocked returns false and later footer-loading
        // updates refresh the footer instead.
        footerLoader.setVisible(false);
        footerLoader.setLocked(false);
    }

    public void setFooterVisible() {
        footerLoader.setVisible(true);
    }

    public void loadHistoryIfIdle() {
        // Loads only from NONE, while retryHistoryLoad loads only from ERROR.
        if (historyLoader.getState() == HistoryLoadingState.NONE) {
            loadHistory();
        }
    }

    public void retryHistoryLoad() {
        if (historyLoader.getState() == HistoryLoadingState.ERROR) {
            loadHistory();
        }
    }

    private void loadHistory() {
        if (historyLoader.getState() == HistoryLoadingState.LOADING) {
            return;
        }
        // The manager's load runs on the serial queue, in order with sends and retries.
        dispatcher.runSerial(new DomainTask() {
            @Override
            public void execute() {
                conversationManager.loadMoreMessages();
            }
        });
    }

    /**
     * For example, showing with the loader hidden shows the loading view and posts a footer
     * refresh, showing with the loader visible posts nothing, and hiding only hides the view. It
     * needs conversationView to be non-null, which setRequiresRating checks before calling.
     */
    protected void applyLoadingState(boolean showLoading) {
        boolean suppressInput = false;
        if (showLoading) {
            conversationView.showLoadingView();
            suppressInput = !footerLoader.isVisible();
        } else {
            conversationView.hideLoadingView();
        }
        if (suppressInput) {
            notifyFooterChanged();
        }
    }

    private void notifyFooterChanged() {
        // Posted to the UI thread and null-checked because it can run after onDestroy.
        dispatcher.runOnUi(new DomainTask() {
            @Override
            public void execute() {
                if (conversationView != null) {
                    conversationView.updateFooter();
                }
            }
        });
    }

    public void setFooterLocked(boolean isLocked) {
        footerLoader.setLocked(isLocked);
    }
}
