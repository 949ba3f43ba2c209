/* Stand-in for Amazon GameCircle's leaderboards: it keeps each leaderboard's scores and opens its overlays. */
package com.amazon.ags.api.leaderboards;

import android.app.Application;
import android.content.Intent;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient
{
    private final Application application;
    private final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

    public LeaderboardsClient(Application application)
    {
        this.application = application;
    }

    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, String userData)
    {
        if (leaderboardId == null || leaderboardId.isEmpty())
            return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(true));
        getScores(leaderboardId).add(score);
        return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(false));
    }

    /** The scores that a leaderboard holds, oldest first. */
    public List<Long> getScores(String leaderboardId)
    {
        if (!scores.containsKey(leaderboardId))
            scores.put(leaderboardId, new ArrayList<Long>());
        return scores.get(leaderboardId);
    }

    public void showLeaderboardsOverlay()
    {
        showLeaderboardOverlay(null, null);
    }

    public void showLeaderboardOverlay(String leaderboardId, String userData)
    {
        application.startActivity(new Intent(AmazonGamesClient.OVERLAY_ACTION).putExtra("overlay", "leaderboards")
                .putExtra("leaderboardId", leaderboardId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
