/*
 * Stand-in for the Helpshift SDK's BaseSupportFragment: a framework Fragment of the support screen
 * whose title, when it shows the header, becomes the screen's title.
 */
package com.helpshift.support.fragments;

import android.app.Fragment;

public abstract class BaseSupportFragment extends Fragment {

    public abstract boolean shouldShowHeader();

    protected void setToolbarTitle(String title) {
        if (shouldShowHeader()) {
            getActivity().setTitle(title);
        }
    }
}
