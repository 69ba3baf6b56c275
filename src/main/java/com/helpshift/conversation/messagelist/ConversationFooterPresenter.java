/*
 * Keeps the conversation screen's footer in step with a set of bound widgets. Each bind method
 * registers this presenter as the widget's listener and stores the widget. Any later change
 * arrives in onWidgetChanged, which hands the work to the dispatcher and then pushes only the
 * affected state into the ConversationView. refreshAll pushes every state at once, and the
 * setConversation methods switch the open and ended toggles and the footer state together. All
 * widgets must be bound before refreshAll or any state setter runs, because those methods read the
 * widget fields without null checks. While no view is set, the view updates are simply skipped.
 */
package com.helpshift.conversation.messagelist;

import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.DomainTask;
import com.helpshift.conversation.activeconversation.message.ConversationFooterState;
import com.helpshift.conversation.activeconversation.message.HistoryLoadingState;
import com.helpshift.widget.BottomToggleWidget;
import com.helpshift.widget.ButtonWidget;
import com.helpshift.widget.FooterWidget;
import com.helpshift.widget.HistoryLoadingWidget;
import com.helpshift.widget.TextInputWidget;
import com.helpshift.widget.Widget;
import com.helpshift.widget.WidgetChangeListener;

class ConversationFooterPresenter implements WidgetChangeListener {

    /**
     * When true, updateComposeState hides the compose area regardless of the widgets; it is set
     * through setSuppressRefresh.
     */
    protected boolean suppressRefresh;
    com.helpshift.conversation.messagelist.ConversationView conversationView;
    ButtonWidget primaryButton;
    ButtonWidget secondaryButton;
    TextInputWidget progressWidget;
    ButtonWidget conversationOpen;
    ButtonWidget endedMessageToggle;
    FooterWidget footerWidget;
    HistoryLoadingWidget historyWidget;
    BottomToggleWidget bottomToggle;
    /**
     * Runs the widget change handling and the suppress-refresh update as DomainTasks instead of in
     * the caller.
     */
    private Domain dispatcher;

    ConversationFooterPresenter(Domain dispatcher) {
        this.dispatcher = dispatcher;
    }

    void setConversationView(com.helpshift.conversation.messagelist.ConversationView conversationView) {
        this.conversationView = conversationView;
    }

    @Override
    public void onWidgetChanged(final Widget widget) {
        // Widgets are matched by reference, so a change from a widget that was never bound to one
        // of these fields is ignored. A conversationOpen change updates both the ended view and
        // the compose view, because compose visibility depends on conversationOpen.
        dispatcher.dispatch(new DomainTask() {
            @Override
            public void execute() {
                if(widget == primaryButton) {
                    updateComposeState();
                } else if(widget == secondaryButton) {
                    updateSecondaryState();
                } else if(widget == progressWidget) {
                    updateSecondaryState();
                } else if(widget == conversationOpen) {
                    updateEndedState();
                    updateComposeState();
                } else if(widget == bottomToggle) {
                    applyBottomToggle();
                } else if(widget == endedMessageToggle) {
                    updateAttachmentState();
                } else if (widget == footerWidget) {
                    applyFooterState();
                } else if (widget == historyWidget) {
                    applyHistoryState();
                }
            }
        });
    }

    private void applyBottomToggle() {
        if(conversationView != null) {
            if(bottomToggle.isVisible()) {
                boolean isTriggeredByUser = bottomToggle.isTriggeredByUser();
                conversationView.showBottomToggle(isTriggeredByUser);
            } else {
                conversationView.hideBottomToggle();
            }
        }
    }

    private void applyHistoryState() {
        if (conversationView != null) {
            conversationView.updateHistoryLoadingState(historyWidget.getState());
        }
    }

    /**
     * Pushes every footer state to the view in one pass, running in the caller rather than through
     * the dispatcher.
     */
    void refreshAll() {
        updateComposeState();
        updateSecondaryState();
        updateEndedState();
        applyBottomToggle();
        updateAttachmentState();
        applyFooterState();
        applyHistoryState();
    }

    void bindPrimaryButton(ButtonWidget primaryToggle) {
        primaryToggle.addListener(this);
        this.primaryButton = primaryToggle;
    }

    void bindFooterWidget(FooterWidget footerWidget) {
        footerWidget.addListener(this);
        this.footerWidget = footerWidget;
    }

    void bindSecondaryButton(ButtonWidget secondaryToggle) {
        secondaryToggle.addListener(this);
        this.secondaryButton = secondaryToggle;
    }

    void bindConversationOpen(ButtonWidget openToggle) {
        openToggle.addListener(this);
        this.conversationOpen = openToggle;
    }

    void bindProgressWidget(TextInputWidget progressWidget) {
        progressWidget.addListener(this);
        this.progressWidget = progressWidget;
    }

    void bindBottomToggle(BottomToggleWidget bottomToggle) {
        bottomToggle.addListener(this);
        this.bottomToggle = bottomToggle;
    }

    void bindEndedMessageToggle(ButtonWidget endedMessageToggle) {
        endedMessageToggle.addListener(this);
        this.endedMessageToggle = endedMessageToggle;
    }

    void bindHistoryWidget(HistoryLoadingWidget historyWidget) {
        historyWidget.addListener(this);
        this.historyWidget = historyWidget;
    }

    /**
     * The flag is stored immediately, while the compose view update that reads it is dispatched.
     */
    void setSuppressRefresh(boolean suppressRefresh) {
        this.suppressRefresh = suppressRefresh;

        dispatcher.dispatch(new DomainTask() {
            @Override
            public void execute() {
                updateComposeState();
            }
        });
    }

    void setHistoryState(HistoryLoadingState state) {
        historyWidget.setState(state);
    }

    /**
     * Hides both the open and ended toggles before applying the given footer state, so that
     * afterwards only the footer widget describes the footer.
     */
    void setFooterState(ConversationFooterState state) {
        conversationOpen.setVisible(false);
        endedMessageToggle.setVisible(false);

        footerWidget.setState(state);
    }

    /**
     * Compose is shown only when all three conditions hold: the primary button is visible,
     * conversationOpen is visible, and refresh is not suppressed. For example, after
     * setConversationEnded, conversationOpen is hidden, so compose stays hidden even with the
     * primary button visible.
     */
    void updateComposeState() {
        if(conversationView != null) {
            if(primaryButton.isVisible() && conversationOpen.isVisible() && !suppressRefresh) {
                conversationView.showCompose();
            } else {
                conversationView.hideCompose();
            }
        }
    }

    void updateSecondaryState() {
        if(conversationView == null) {
            return;
        }

        // The secondary button's enabled flag is derived from the reply text: empty text such as
        // "" disables it, and any other text enables it. setEnabled is called only when the flag
        // actually changes.
        if(StringUtils.isEmpty(conversationView.getReplyText())) {
            if(secondaryButton.isEnabled()) {
                secondaryButton.setEnabled(false);
            }
        } else {
            if(!secondaryButton.isEnabled()) {
                secondaryButton.setEnabled(true);
            }
        }

        // The view mirrors the enabled flag just settled above.
        if(conversationView != null) {
            if(secondaryButton.isEnabled()) {
                conversationView.enableSecondaryButton();
            } else {
                conversationView.disableSecondaryButton();
            }
        }
    }

    protected void updateEndedState() {
        if(conversationView != null) {
            if(conversationOpen.isVisible()) {
                conversationView.showConversationOpen();
            } else {
                conversationView.hideConversationOpen();
            }
        }
    }

    void updateAttachmentState() {
        if(conversationView != null) {
            if(endedMessageToggle.isVisible()) {
                conversationView.showEndedMessage();
            } else {
                conversationView.hideEndedMessage();
            }
        }
    }

    void applyFooterState() {
        if(conversationView != null) {
            conversationView.updateFooterState(footerWidget.getState());
        }
    }

    /**
     * The three conversation modes keep at most one of conversationOpen and endedMessageToggle
     * visible, each paired with a matching footer state. Open shows the open toggle with NONE,
     * ended shows the ended message with CONVERSATION_ENDED_MESSAGE, and none hides both with
     * NONE.
     */
    void setConversationOpen() {
        conversationOpen.setVisible(true);
        endedMessageToggle.setVisible(false);
        footerWidget.setState(ConversationFooterState.NONE);
    }

    void setConversationEnded() {
        conversationOpen.setVisible(false);
        endedMessageToggle.setVisible(true);
        footerWidget.setState(ConversationFooterState.CONVERSATION_ENDED_MESSAGE);
    }

    void setConversationNone() {
        conversationOpen.setVisible(false);
        endedMessageToggle.setVisible(false);
        footerWidget.setState(ConversationFooterState.NONE);
    }
}
