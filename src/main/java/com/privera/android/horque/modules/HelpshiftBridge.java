/*
 * Connects the activity's native message channel to the Helpshift support SDK. Native code sends
 * commands such as showing FAQs or a conversation, or building the custom settings map, through
 * handleMessage. The settings map is built step by step and passed to every show call. In the
 * other direction, Support delegate callbacks for a session ending or a notification arriving
 * become native messages. The expected order is installHelpshift at application start, then
 * onCreate with the activity, then commands, then onDestroy.
 */
package com.privera.android.horque.modules;

import android.os.Bundle;
import android.util.Log;

import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.privera.android.horque.ActivityCallback;
import com.privera.android.horque.DefaultConfig;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HelpshiftBridge implements Support.Delegate, ActivityCallback
{
	private HorqueActivity activity = null;

	// store all the settings
	private HashMap<String, Object> settings;

	// store data for tags
	private HashMap<String, Object> customMetadata;
	private ArrayList<String> customTags;

	/**
	 * Collects the notification icon and error-logging flag, registers Support with Core, and
	 * installs using the credentials from DefaultConfig. An InstallException is only logged, so
	 * the app keeps running without a working Helpshift install.
	 */
	public static void installHelpshift(HorqueApplication application)
	{
		HashMap<String, Object> helpshiftConfig = new HashMap<>();
		helpshiftConfig.put("notificationIcon", R.drawable.notification);
		helpshiftConfig.put("disableErrorLogging", true);

		// Install Helpshift
		Core.init(Support.getInstance());

		try
		{
			Core.install(application, DefaultConfig.helpshiftApiKey, DefaultConfig.helpshiftDomain, DefaultConfig.helpshiftAppId, helpshiftConfig);
		}
		catch(InstallException ex)
		{
	        Log.e("Horque", "invalid install credentials : ", ex);
		}
	}

	/**
	 * Starts with empty collections, so set and add commands sent before
	 * HELPSHIFT_INIT_CUSTOM_DATA still work. The settings that the show calls use stay empty until
	 * that init arrives.
	 */
	public HelpshiftBridge()
	{
		settings = new HashMap<>();
		customMetadata = new HashMap<>();
		customTags = new ArrayList<>();
	}

	/**
	 * Registers this object for activity messages and as the Support delegate, so both
	 * handleMessage and the session callbacks reach it. onDestroy undoes both registrations.
	 */
	public void onCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		this.activity = activity;

		this.activity.addListener(this);

		Support.setDelegate(this);
	}

	public void onDestroy()
	{
		activity.removeListener(this);
		Support.setDelegate(null);
	}

	/**
	 * Replaces all three collections, which discards earlier metadata, tags and any
	 * enableContactUs choice. It then puts the default settings back.
	 */
	private void initCustomData()
	{
		settings = new HashMap<>();
		customMetadata = new HashMap<>();
		customTags = new ArrayList<>();

		settings.put("requireEmail", true);
		settings.put("showSearchOnNewConversation", true);

		settings.put("showConversationResolutionQuestion", false);
	}

	private void setCustomData(String key, String value)
	{
		customMetadata.put(key, value);
	}

	private void addCustomTag(String tag)
	{
		customTags.add(tag);
	}

	/**
	 * Any value other than "hide" or "show" leaves enableContactUs as it was, and a null value
	 * throws NullPointerException.
	 */
	private void setContactUsVisibility(String value)
	{
		if (value.equals("hide"))
		{
			settings.put("enableContactUs", Support.EnableContactUs.NEVER);
		}
		else if (value.equals("show"))
		{
			settings.put("enableContactUs", Support.EnableContactUs.ALWAYS);
		}
	}

	/**
	 * The tag array is a snapshot, so tags added after this call are left out until it runs again.
	 * The metadata map is stored by reference, so later setCustomData calls still change what
	 * settings holds.
	 */
	private void endCustomData()
	{
		// convert the tag list to a string array
		String[] tags = new String[this.customTags.size()];
		// toArray fills the presized array and returns it, so tags ends up with exactly
		// customTags.size() entries.
		tags = customTags.toArray(tags);

		// add to the meta data
		customMetadata.put("hs-tags", tags);

		// add to the settings
		settings.put("hs-custom-metadata", customMetadata);
	}

	/*
	Support.Delegate Methods
	*/

	@Override
	public void sessionBegan()
	{

	}

	/**
	 * Tells native code that the support session closed.
	 */
	@Override
	public void sessionEnded()
	{
		Log.e("Horque", "helpshiftSessionEnded");

		NativeBindings.SendNativeMessage("HELPSHIFT_SESSION_ENDED");
	}

	@Override
	public void conversationEnded()
	{

	}

	/**
	 * issueId is not forwarded, so native code only learns that some notification arrived.
	 */
	@Override
	public void didReceiveNotification(int issueId)
	{
		Log.e("Horque", "helpshiftDidReceiveNotification");

		NativeBindings.SendNativeMessage("HELPSHIFT_NOTIFICATION_RECEIVED");
	}

	@Override
	public void newConversationStarted(String reason)
	{

	}

	@Override
	public void userRepliedToConversation(String msg)
	{

	}

	@Override
	public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback)
	{

	}

	@Override
	public void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason)
	{

	}

	@Override
	public void displayAttachmentFile(File file)
	{

	}

	/**
	 * Arguments come in "arg0" and "arg1". The method returns true for each recognised command,
	 * and false when "what" is missing or unknown.
	 */
	@Override
    public boolean handleMessage(Bundle data)
	{
		String what = data.getString("what");

		if (what == null)
		{
			return false;
		}

		boolean result = true;

		switch (what)
		{
			// Show commands use settings as they stand. Custom data takes effect only after
			// INIT_CUSTOM_DATA, the SET_* calls and then END_CUSTOM_DATA have run in that order.
			case "HELPSHIFT_SHOW_FAQ":
			{
				Support.showFAQs(activity, settings);
				break;
			}
			case "HELPSHIFT_SHOW_FAQ_SECTION":
			{
				String publishId = data.getString("arg0");
				Support.showFAQSection(activity, publishId, settings);
				break;
			}
			case "HELPSHIFT_INIT_CUSTOM_DATA":
			{
				initCustomData();
				break;
			}
			case "HELPSHIFT_SET_CUSTOM_DATA":
			{
				String key = data.getString("arg0");
				String value = data.getString("arg1");
				setCustomData(key, value);
				break;
			}
			case "HELPSHIFT_SET_CUSTOM_TAG":
			{
				String tag = data.getString("arg0");
				addCustomTag(tag);
				break;
			}
			case "HELPSHIFT_SET_CUSTOM_CONTACTUS":
			{
				String value = data.getString("arg0");
				setContactUsVisibility(value);
				break;
			}
			case "HELPSHIFT_END_CUSTOM_DATA":
			{
				endCustomData();
				break;
			}
			case "HELPSHIFT_GET_NOTIFICATION_COUNT":
			{
				// The count goes back as a posted result, not as a message.
				NativeBindings.PostNativeResult(Support.getNotificationCount());
				break;
			}
			case "HELPSHIFT_SHOW_CONVERSATION":
			{
				Support.showConversation(activity, settings);
				break;
			}
			default:
			{
				result = false;
				break;
			}
		}

		return result;
	}
}
