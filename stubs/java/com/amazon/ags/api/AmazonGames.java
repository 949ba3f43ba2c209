/* Stand-in for Amazon GameCircle's service with its three clients. */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.profiles.ProfilesClient;

public interface AmazonGames
{
    LeaderboardsClient getLeaderboardsClient();

    AchievementsClient getAchievementsClient();

    ProfilesClient getProfilesClient();
}
