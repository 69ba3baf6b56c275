/*
 * Relays changes of a primary and a secondary toggle widget to the currently attached
 * ActiveConversationListener. The constructor registers the presenter on both toggles. Toggle
 * changes and the resume, reset and state-change notifications run as DomainTasks on the
 * dispatcher, and their callbacks are skipped while no conversation is attached. The conversation
 * is attached and detached under the presenter's lock.
 */
package com.helpshift.conversation.presenter;

import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.DomainTask;
import com.helpshift.conversation.activeconversation.listener.ActiveConversationListener;
import com.helpshift.widget.PrimaryToggleWidget;
import com.helpshift.widget.SecondaryToggleWidget;
import com.helpshift.widget.Widget;
import com.helpshift.widget.WidgetChangeListener;

public class ActiveConversationPresenter implements WidgetChangeListener {

    private Domain dispatcher;
    private PrimaryToggleWidget primaryToggle;
    private SecondaryToggleWidget secondaryToggle;
    private ActiveConversationListener conversation;

    ActiveConversationPresenter(Domain domain, PrimaryToggleWidget primaryToggle, SecondaryToggleWidget secondaryToggle) {
        this.dispatcher = domain;
        this.primaryToggle = primaryToggle;
        this.secondaryToggle = secondaryToggle;

        this.primaryToggle.addListener(this);
        this.secondaryToggle.addListener(this);
    }

    synchronized void setConversation(ActiveConversationListener conversation) {
        this.conversation = conversation;
    }

    synchronized void clearConversation() {
        this.conversation = null;
    }

    @Override
    public void onWidgetChanged(final Widget widget) {
        dispatcher.dispatch(new DomainTask() {
            @Override
            public void execute() {
                if(widget == primaryToggle) {
                    updatePrimaryToggle();
                } else if(widget == secondaryToggle) {
                    updateSecondaryToggle();
                }
            }
        });
    }

    private void updatePrimaryToggle() {
        // Reads the field into a local once, so the null check and the callbacks below use the
        // same reference even if clearConversation runs in the meantime.
        ActiveConversationListener conversation = this.conversation;
        if(conversation == null) return;

        // An enabled primary toggle gets two callbacks in order, enabled then refresh; a disabled
        // one gets only onPrimaryDisabled.
        if(primaryToggle.isEnabled()) {
            conversation.onPrimaryEnabled();
            conversation.onPrimaryRefresh();
        } else {
            conversation.onPrimaryDisabled();
        }
    }

    private void updateSecondaryToggle() {
        ActiveConversationListener conversation = this.conversation;
        if(conversation == null) return;

        // Enabling the secondary toggle also forces the primary toggle on before notifying the
        // conversation; disabling it leaves the primary toggle as it is.
        if(secondaryToggle.isEnabled()) {
            primaryToggle.setEnabled(true);
            conversation.onSecondaryEnabled();
        } else {
            conversation.onSecondaryDisabled();
        }
    }

    /**
     * Runs both updates directly in the caller rather than through the dispatcher, primary first.
     */
    void refreshAll() {
        updatePrimaryToggle();
        updateSecondaryToggle();
    }

    void notifyResume() {
        dispatcher.dispatch(new DomainTask() {
            @Override
            public void execute() {
                ActiveConversationListener conversation = ActiveConversationPresenter.this.conversation;
                if(conversation != null) {
                    conversation.onResumed();
                }
            }
        });
    }

    void resetToggles() {
        // Both toggles are disabled before onTogglesReset, so the listener sees them already off.
        // The reset happens even with no conversation attached; only the callback is skipped.
        dispatcher.dispatch(new DomainTask() {
            @Override
            public void execute() {
                primaryToggle.setEnabled(false);
                secondaryToggle.setEnabled(false);
                ActiveConversationListener conversation = ActiveConversationPresenter.this.conversation;
                if(conversation != null) {
                    conversation.onTogglesReset();
                }
            }
        });
    }

    /**
     * Only forwards onStateChanged; the toggles are not consulted.
     */
    void notifyStateChange() {
        dispatcher.dispatch(new DomainTask() {
            @Override
            public void execute() {
                ActiveConversationListener conversation = ActiveConversationPresenter.this.conversation;
                if(conversation != null) {
                    conversation.onStateChanged();
                }
            }
        });
    }
}
