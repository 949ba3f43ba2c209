/*
 * Stand-in for Amazon GameCircle, a game's server that can't be had here. initialize answers on the
 * main looper: ready with a new service, whose clients keep their own state, or not ready with the
 * status that a test has set. Overlays are activities started from the application, named by
 * OVERLAY_ACTION and an "overlay" extra.
 */
package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.profiles.ProfilesClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames
{
    public static final String OVERLAY_ACTION = "com.amazon.ags.SHOW_OVERLAY";

    private static AmazonGamesClient instance;
    private static AmazonGamesStatus notReadyStatus;

    private final LeaderboardsClient leaderboards;
    private final AchievementsClient achievements;
    private final ProfilesClient profiles = new ProfilesClient();

    private AmazonGamesClient(Application application)
    {
        leaderboards = new LeaderboardsClient(application);
        achievements = new AchievementsClient(application);
    }

    /** Test control: the status that the next initialize answers, or null for ready. */
    public static void setNotReadyStatus(AmazonGamesStatus status)
    {
        notReadyStatus = status;
    }

    public static void initialize(final Application application, final AmazonGamesCallback callback,
                                  EnumSet<AmazonGamesFeature> features)
    {
        final AmazonGamesStatus status = notReadyStatus;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status != null)
            {
                callback.onServiceNotReady(status);
                return;
            }
            instance = new AmazonGamesClient(application);
            callback.onServiceReady();
        });
    }

    public static AmazonGamesClient getInstance()
    {
        return instance;
    }

    public LeaderboardsClient getLeaderboardsClient() { return leaderboards; }

    public AchievementsClient getAchievementsClient() { return achievements; }

    public ProfilesClient getProfilesClient() { return profiles; }
}
