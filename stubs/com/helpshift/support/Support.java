/*
 * Stand-in for the Helpshift SDK's Support: the show calls start the stand-in's support screen
 * (SupportActivity) in FAQ, FAQ-section or conversation mode with the settings they were given as
 * Intent extras (nested maps become Bundles, string arrays string lists, enums their names); they
 * are refused (logged) while the SDK is not installed. getNotificationCount counts the backend's
 * unread replies. The delegate hears of the screen's session and of each new reply.
 */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.util.HelpshiftInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public final class Support {

    public enum EnableContactUs { ALWAYS, NEVER }

    public interface Delegate {
        void sessionBegan();

        void sessionEnded();

        void conversationEnded();

        void didReceiveNotification(int issueId);

        void newConversationStarted(String message);

        void userRepliedToConversation(String message);

        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);

        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);

        void displayAttachmentFile(File file);
    }

    private static final Support instance = new Support();
    private static Delegate delegate;

    private Support() {}

    public static Support getInstance() {
        return instance;
    }

    public static void setDelegate(Delegate newDelegate) {
        delegate = newDelegate;
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        show(activity, SupportActivity.MODE_FAQS, null, config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, Map<String, Object> config) {
        show(activity, SupportActivity.MODE_FAQ_SECTION, sectionPublishId, config);
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        show(activity, SupportActivity.MODE_CONVERSATION, null, config);
    }

    public static int getNotificationCount() {
        return HelpshiftInstance.getInstance().getUnreadReplyCount();
    }

    /** A new reply has arrived in the backend. */
    public static void replyReceived(int issueId) {
        if (delegate != null) {
            delegate.didReceiveNotification(issueId);
        }
    }

    static void sessionBegan() {
        if (delegate != null) {
            delegate.sessionBegan();
        }
    }

    static void sessionEnded() {
        if (delegate != null) {
            delegate.sessionEnded();
        }
    }

    private static void show(Activity activity, String mode, String sectionPublishId, Map<String, Object> config) {
        if (!HelpshiftInstance.getInstance().isInstalled()) {
            Log.e("Helpshift", "not installed, " + mode + " not shown");
            return;
        }
        Intent intent = new Intent(activity, SupportActivity.class);
        intent.putExtras(toBundle(config));
        intent.putExtra(SupportActivity.EXTRA_MODE, mode);
        if (sectionPublishId != null) {
            intent.putExtra(SupportActivity.EXTRA_SECTION_PUBLISH_ID, sectionPublishId);
        }
        activity.startActivity(intent);
    }

    private static Bundle toBundle(Map<?, ?> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<?, ?>) value));
            } else if (value instanceof String[]) {
                bundle.putStringArrayList(key, new ArrayList<>(Arrays.asList((String[]) value)));
            } else if (value instanceof Enum) {
                bundle.putString(key, ((Enum<?>) value).name());
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
