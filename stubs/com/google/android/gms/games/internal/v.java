/*
 * Stand-in for Play Games' connected games client (obfuscated name v) and the games service behind
 * it. There is one local player for this device: the id is derived from the device's ANDROID_ID
 * (or, where the device has none, from a random id made once and kept), the display name from
 * the id. The service keeps, per player, the achievements unlocked and the best score of each
 * leaderboard that the calls give it (in the app's SharedPreferences "playgames_service", so they
 * outlive the connection). The Play Games screens come back as intents for the Play Games app
 * whose action says which screen and whose extras carry the player and the kept state. Video
 * capture is supported from API 21 unless the system property playgames.videoCapture is false.
 * After disconnect, the service calls fail as a dead service does.
 */
package com.google.android.gms.games.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.games.Player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public final class v implements Api.AnyClient {
    public static final String PLAY_GAMES_PACKAGE = "com.google.android.play.games";
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String ACTION_VIDEO_CAPTURE = "com.google.android.gms.games.VIDEO_CAPTURE";
    public static final String EXTRA_PLAYER_ID = "com.google.android.gms.games.PLAYER_ID";
    public static final String EXTRA_UNLOCKED_ACHIEVEMENTS = "com.google.android.gms.games.UNLOCKED_ACHIEVEMENTS";
    public static final String EXTRA_BEST_SCORES = "com.google.android.gms.games.BEST_SCORES";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    public static final String EXTRA_LEADERBOARD_TIME_SPAN = "com.google.android.gms.games.LEADERBOARD_TIME_SPAN";
    public static final String EXTRA_LEADERBOARD_COLLECTION = "com.google.android.gms.games.LEADERBOARD_COLLECTION";
    public static final String EXTRA_BEST_SCORE = "com.google.android.gms.games.BEST_SCORE";

    private final SharedPreferences service;
    private final String playerId;
    private boolean connected = true;

    public v(Context context) {
        this.service = context.getApplicationContext().getSharedPreferences("playgames_service", Context.MODE_PRIVATE);
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (device == null || device.isEmpty()) {
            device = service.getString("device", null);
            if (device == null) {
                device = UUID.randomUUID().toString();
                service.edit().putString("device", device).apply();
            }
        }
        UUID derived = UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8));
        this.playerId = "g" + String.format("%020d", derived.getMostSignificantBits() & Long.MAX_VALUE);
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    /** The current player's id; when disconnected, throws if required, else gives null. */
    public String b(boolean required) {
        if (!connected) {
            if (required) {
                throw new IllegalStateException("Games client is disconnected.");
            }
            return null;
        }
        return playerId;
    }

    /** The current player. */
    public Player b() {
        final String name = "Player " + playerId.substring(playerId.length() - 4);
        return new Player() {
            @Override
            public String getDisplayName() {
                return name;
            }
        };
    }

    /** The achievements screen, with the achievements this player unlocked. */
    public Intent e() {
        ArrayList<String> unlocked = new ArrayList<>();
        String prefix = playerId + "/achievement/";
        for (String key : service.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                unlocked.add(key.substring(prefix.length()));
            }
        }
        Collections.sort(unlocked);
        return screen(ACTION_VIEW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED_ACHIEVEMENTS, unlocked);
    }

    /** The screen of all leaderboards, with this player's best score on each. */
    public Intent d() {
        Bundle best = new Bundle();
        String prefix = playerId + "/score/";
        for (Map.Entry<String, ?> entry : service.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                best.putLong(entry.getKey().substring(prefix.length()), (Long) entry.getValue());
            }
        }
        return screen(ACTION_VIEW_LEADERBOARDS).putExtra(EXTRA_BEST_SCORES, best);
    }

    /** The screen of one leaderboard (-1 leaves time span / collection unspecified), with this player's best score on it if any. */
    public Intent a(String leaderboardId, int timeSpan, int collection) {
        Intent intent = screen(ACTION_VIEW_LEADERBOARD_SCORES)
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                .putExtra(EXTRA_LEADERBOARD_TIME_SPAN, timeSpan)
                .putExtra(EXTRA_LEADERBOARD_COLLECTION, collection);
        String key = playerId + "/score/" + leaderboardId;
        if (service.contains(key)) {
            intent.putExtra(EXTRA_BEST_SCORE, service.getLong(key, 0));
        }
        return intent;
    }

    /** Unlocks the achievement for this player. */
    public void a(BaseImplementation.ResultHolder holder, String achievementId) throws RemoteException {
        if (!connected) {
            throw new DeadObjectException();
        }
        service.edit().putBoolean(playerId + "/achievement/" + achievementId, true).apply();
    }

    /** Submits a score; the leaderboard keeps this player's best (highest) one. The tag is not kept. */
    public void a(BaseImplementation.ResultHolder holder, String leaderboardId, long score, String scoreTag) throws RemoteException {
        if (!connected) {
            throw new DeadObjectException();
        }
        String key = playerId + "/score/" + leaderboardId;
        if (!service.contains(key) || service.getLong(key, 0) < score) {
            service.edit().putLong(key, score).apply();
        }
    }

    /** The video capture screen. */
    public Intent g() {
        return screen(ACTION_VIDEO_CAPTURE);
    }

    /** Whether video capture is supported on this device. */
    public boolean i() {
        return Build.VERSION.SDK_INT >= 21 && !"false".equals(System.getProperty("playgames.videoCapture"));
    }

    private Intent screen(String action) {
        return new Intent(action).setPackage(PLAY_GAMES_PACKAGE).putExtra(EXTRA_PLAYER_ID, playerId);
    }
}
