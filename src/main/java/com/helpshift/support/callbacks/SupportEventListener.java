/*
 * Declares the callbacks for changes to tags and to the title, and for receiving a Bundle.
 */
package com.helpshift.support.callbacks;

import android.os.Bundle;

import java.util.ArrayList;

public interface SupportEventListener {

    void onTagsChanged(String action, ArrayList<String> tags);

    void onTitleChanged(String title);

    void onBundleReceived(Bundle bundle);
}
