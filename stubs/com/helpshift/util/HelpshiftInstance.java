/*
 * Stand-in for the Helpshift SDK's HelpshiftInstance, here the whole in-memory backend of the
 * stand-in: the install (whether the SDK is installed, fresh at each install, i.e. each
 * application start; the app id, domain and config are only logged), the user setup that a
 * conversation screen runs (it takes SETUP_TIME_MS while the network is up, stops while it is
 * down, and shows its state through the conversation pollers),
 * and the user's unread replies (none until receiveReply is called; each new one goes to the
 * delegate's didReceiveNotification, and opening the conversation reads them).
 */
package com.helpshift.util;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.helpshift.conversation.activeconversation.listeners.ActiveConversationListener;
import com.helpshift.conversation.presenter.ConversationPoller;
import com.helpshift.network.HSNetworkConnectivityReceiver;
import com.helpshift.support.Support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpshiftInstance {

    /** How long the user setup takes once the network is up. */
    public static final long SETUP_TIME_MS = 1000;

    public enum SetupState { IDLE, RUNNING, OFFLINE, DONE }

    private static HelpshiftInstance instance;

    private Application application;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConversationPoller> pollers = new ArrayList<>();
    private SetupState setupState = SetupState.IDLE;
    private Runnable onSetupDone;
    private final Runnable completeSetup = new Runnable() {
        @Override
        public void run() {
            setSetupState(SetupState.DONE);
            Runnable done = onSetupDone;
            onSetupDone = null;
            if (done != null) {
                done.run();
            }
        }
    };

    private final List<Integer> unreadReplies = new ArrayList<>();

    public static synchronized HelpshiftInstance getInstance() {
        if (instance == null) {
            instance = new HelpshiftInstance();
        }
        return instance;
    }

    public void install(Application application, String apiKey, String domainName, String appId,
                        Map<String, Object> config) {
        // apiKey is ignored here; the Helpshift SDK needs it to reach its backend.
        this.application = application;
        Log.i("Helpshift", "installed for " + appId + " at " + domainName + ", config " + config);
    }

    public void uninstall() {
        stopUserSetup();
        application = null;
        unreadReplies.clear();
    }

    public boolean isInstalled() {
        return application != null;
    }

    public ConversationPoller createConversationPoller(ActiveConversationListener listener) {
        return new ConversationPoller(listener);
    }

    // User setup

    /** Starts the user setup of a conversation screen; onDone runs once it has finished. */
    public void startUserSetup(Context context, Runnable onDone) {
        stopUserSetup();
        onSetupDone = onDone;
        runUserSetup(context);
    }

    /** Runs the stopped user setup again, e.g. when the network is back. */
    public void retryUserSetup(Context context) {
        if (setupState == SetupState.OFFLINE) {
            runUserSetup(context);
        }
    }

    /** Stops the running user setup, e.g. when the network is gone. */
    public void cancelUserSetup() {
        if (setupState == SetupState.RUNNING) {
            handler.removeCallbacks(completeSetup);
            setSetupState(SetupState.OFFLINE);
        }
    }

    /** Drops the user setup when its screen goes away. */
    public void stopUserSetup() {
        handler.removeCallbacks(completeSetup);
        onSetupDone = null;
        setupState = SetupState.IDLE;
    }

    public SetupState getSetupState() {
        return setupState;
    }

    private void runUserSetup(Context context) {
        if (HSNetworkConnectivityReceiver.isConnected(context)) {
            setSetupState(SetupState.RUNNING);
            handler.postDelayed(completeSetup, SETUP_TIME_MS);
        } else {
            setSetupState(SetupState.OFFLINE);
        }
    }

    private void setSetupState(SetupState state) {
        setupState = state;
        for (ConversationPoller poller : new ArrayList<>(pollers)) {
            poller.showSetupState(state);
        }
    }

    public void addPoller(ConversationPoller poller) {
        pollers.add(poller);
    }

    public void removePoller(ConversationPoller poller) {
        pollers.remove(poller);
    }

    // Replies

    /** A support agent's reply to the user's conversation arrives in the backend. */
    public static void receiveReply(int issueId) {
        getInstance().unreadReplies.add(issueId);
        Support.replyReceived(issueId);
    }

    /** The user has opened the conversation, so its replies are read. */
    public void readReplies() {
        unreadReplies.clear();
    }

    public int getUnreadReplyCount() {
        return unreadReplies.size();
    }
}
