/*
 * Stand-in for the Helpshift SDK's HSNetworkConnectivityReceiver: a receiver for
 * CONNECTIVITY_ACTION that compares the network state (ConnectivityManager) with the state it saw
 * last and tells its listeners onNetworkRetry when the network comes back and onNetworkCancel when
 * it goes.
 */
package com.helpshift.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class HSNetworkConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onNetworkRetry();

        void onNetworkCancel();
    }

    private final List<ConnectivityListener> listeners = new ArrayList<>();
    private boolean connected;

    public HSNetworkConnectivityReceiver(Context context) {
        connected = isConnected(context);
    }

    public void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean now = isConnected(context);
        if (now == connected) {
            return;
        }
        connected = now;
        for (ConnectivityListener listener : new ArrayList<>(listeners)) {
            if (now) {
                listener.onNetworkRetry();
            } else {
                listener.onNetworkCancel();
            }
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
