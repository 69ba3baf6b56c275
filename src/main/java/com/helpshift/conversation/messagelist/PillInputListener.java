package com.helpshift.conversation.messagelist;

import com.helpshift.conversation.activeconversation.message.OptionInputMessage;

/**
 * Receives option inputs from {@link PillInputHandler} that are not shown as pills.
 */
public interface PillInputListener {
    /**
     * Called for option inputs whose type is not PILL.
     */
    void onPillInput(OptionInputMessage optionInputMessage);
}
