/*
 * Stand-in for Amazon GameCircle's achievements. A test defines the game's achievements, as the
 * service's console would; progress keeps its highest value and unlocks at 100.
 */
package com.amazon.ags.api.achievements;

import android.app.Application;
import android.content.Intent;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient
{
    private final Application application;
    private final Map<String, Achievement> achievements = new HashMap<String, Achievement>();

    public AchievementsClient(Application application)
    {
        this.application = application;
    }

    /** Test control: an achievement of the game. */
    public void define(String achievementId, int pointValue, boolean hidden)
    {
        achievements.put(achievementId, new Achievement(pointValue, hidden));
    }

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete, String userData)
    {
        Achievement achievement = achievements.get(achievementId);
        if (achievement != null)
            achievement.raiseProgress(percentComplete);
        return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(achievement == null));
    }

    public AGResponseHandle<GetAchievementResponse> getAchievement(String achievementId, String userData)
    {
        return new AGResponseHandle<GetAchievementResponse>(new GetAchievementResponse(achievements.get(achievementId)));
    }

    public void showAchievementsOverlay()
    {
        application.startActivity(new Intent(AmazonGamesClient.OVERLAY_ACTION).putExtra("overlay", "achievements")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
