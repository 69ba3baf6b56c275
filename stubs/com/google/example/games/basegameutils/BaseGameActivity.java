/*
 * Stand-in for the Play Games sample library's BaseGameActivity: the sign-in base of the game's
 * activity. It signs in by connecting the GoogleApiClient that the subclass builds in onCreate
 * (kept in apiClient), remembers in SharedPreferences that this player signed in so that the
 * silent sign-in (autoSignIn) happens only for a player who signed in before, and tells the
 * subclass through its hooks: onSignInSucceeded, onSignedOut, and onSignInFailed for a silent sign-in
 * that could not happen. getPlayerId and getPlayerName are the signed-in player's id and display name. refreshAuthCode gives a new
 * one-time server auth code for the signed-in player on each call ("" when signed out).
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.security.SecureRandom;

public abstract class BaseGameActivity extends Activity {
    private static final String SIGNED_IN_BEFORE = "signed_in_before";

    protected GoogleApiClient apiClient;

    private final SecureRandom random = new SecureRandom();

    /** A silent sign-in was asked for, but this player never signed in. */
    public abstract void onSignInFailed();

    /** The player is signed in. */
    public abstract void onSignInSucceeded();

    /** The player is signed out. */
    public abstract void onSignedOut();

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    public void signIn() {
        apiClient.connect();
        preferences().edit().putBoolean(SIGNED_IN_BEFORE, true).apply();
        // Reported as soon as connect() returns; the sample library reports sign-in only from the
        // client's connection callback.
        onSignInSucceeded();
    }

    public void autoSignIn() {
        if (preferences().getBoolean(SIGNED_IN_BEFORE, false)) {
            signIn();
        } else {
            onSignInFailed();
        }
    }

    public void signOut() {
        preferences().edit().putBoolean(SIGNED_IN_BEFORE, false).apply();
        if (isSignedIn()) {
            apiClient.disconnect();
        }
        onSignedOut();
    }

    public void disconnect() {
        if (isSignedIn()) {
            apiClient.disconnect();
            onSignedOut();
        }
    }

    public String refreshAuthCode() {
        if (!isSignedIn()) {
            return "";
        }
        byte[] code = new byte[24];
        random.nextBytes(code);
        return "4/" + Base64.encodeToString(code, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** The signed-in player's id. */
    public String getPlayerId() {
        return Games.Players.getCurrentPlayerId(apiClient);
    }

    /** The signed-in player's display name. */
    public String getPlayerName() {
        return Games.Players.getCurrentPlayer(apiClient).getDisplayName();
    }

    private SharedPreferences preferences() {
        return getSharedPreferences("basegameutils", Context.MODE_PRIVATE);
    }
}
