/*
 * Extends the footer presenter so a pending message's own input can take the place of the reply
 * box. setPendingMessage and setOptionPending store the message and a flag; updateEndedState then
 * shows a text input for ADMIN_TEXT_WITH_TEXT_INPUT, shows pill-type option inputs on the screen,
 * and passes other option inputs to the PillInputListener. Without a pending input, or while
 * refresh is suppressed, it shows or hides the reply box from the conversationOpen widget.
 */
package com.helpshift.conversation.messagelist;

import com.helpshift.common.domain.Domain;
import com.helpshift.conversation.activeconversation.InputConversationView;
import com.helpshift.conversation.activeconversation.message.ConversationMessage;
import com.helpshift.conversation.activeconversation.message.OptionInputMessage;
import com.helpshift.conversation.activeconversation.message.TextInputMessage;
import com.helpshift.conversation.activeconversation.message.input.OptionInput;

/**
 * Footer presenter that can show a pending text or option input in place of the reply box.
 */
class PillInputHandler extends ConversationFooterPresenter {

    private boolean optionPending;
    private ConversationMessage pendingMessage;
    private final PillInputListener pillListener;

    PillInputHandler(Domain dispatcher, PillInputListener pillListener) {
        super(dispatcher);
        this.pillListener = pillListener;
    }

    /**
     * The screen must be an InputConversationView, or the cast throws ClassCastException.
     */
    private InputConversationView applyHistoryState() {
        return (InputConversationView) conversationView;
    }

    public void setOptionPending(boolean optionPending) {
        this.optionPending = optionPending;
    }

    public void setPendingMessage(ConversationMessage message) {
        this.pendingMessage = message;
    }

    /**
     * @return the pending input message, or null if there is none
     */
    public ConversationMessage applyBottomToggle() {
        return pendingMessage;
    }

    private void handlePillInput(OptionInputMessage uiMessage) {
        if (uiMessage.input.type == OptionInput.Type.PILL) {
            applyHistoryState().showOptionInput(uiMessage.input);
            return;
        }
        // Non-pill option inputs go to the listener, and the reply box is left as it is.
        pillListener.onPillInput(uiMessage);
    }

    @Override
    protected void updateEndedState() {
        if (conversationView == null) {
            return;
        }

        // A pending input shows only when a message is set, the flag is on and refresh is not
        // suppressed; other message types fall through to the reply-box logic.
        if (pendingMessage != null && optionPending && !suppressRefresh) {
            switch (pendingMessage.messageType) {
                case ADMIN_TEXT_WITH_TEXT_INPUT:
                    TextInputMessage textInputMessage = (TextInputMessage) pendingMessage;
                    applyHistoryState().showTextInput(textInputMessage.input);
                    return;
                case OPTION_INPUT:
                    handlePillInput((OptionInputMessage) pendingMessage);
                    return;
            }
        }

        if (conversationOpen.isVisible()) {
            conversationView.showReplyInput();
        } else {
            conversationView.hideReplyInput();
        }
    }
}
