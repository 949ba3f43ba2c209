/*
 * Drives CDAmazonGameCircleGlue under Robolectric on a CDAndroidBoot activity and checks three
 * things after each call: what EngineCalls recorded as delivered, what the AmazonGamesClient
 * holds, and which overlay activity was started. Each test builds a glue with onCreate then
 * initGlue, either through startGlue or by hand when the init result itself is checked. It clears
 * EngineCalls before the calls under test, so only their deliveries are compared. Deliveries are
 * compared as whole lists of pairs, each a numeric code followed by its value, so both order and
 * count matter.
 */
package com.dorralio.herderd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CDAmazonGameCircleGlueTest
{
    /**
     * Resetting the not-ready status keeps a status set by an earlier test from carrying over, so
     * initGlue starts from the case the first half of the first test shows, code 15 with true.
     */
    @Before
    public void setUp()
    {
        AmazonGamesClient.setNotReadyStatus(null);
    }

    /** The glue as the engine makes it, once the service has answered. */
    private CDAmazonGameCircleGlue startGlue()
    {
        CDAmazonGameCircleGlue glue = new CDAmazonGameCircleGlue();
        glue.onCreate(Robolectric.buildActivity(CDAndroidBoot.class).create().get(), null);
        glue.initGlue(true, true, false);
        // Runs whatever initGlue posted to the main looper before the test makes its own calls.
        ShadowLooper.idleMainLooper();
        // Clearing after init leaves only the deliveries caused by the test's own calls.
        EngineCalls.clear();
        return glue;
    }

    private Intent overlay()
    {
        // getNextStartedActivity removes the intent it returns, or gives null if none was started,
        // so each call sees only the activity opened since the previous check.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void initReportsReadyOrTheNotReadyCodeAndDropsCallsUntilReady()
    {
        CDAmazonGameCircleGlue glue = new CDAmazonGameCircleGlue();
        glue.onCreate(Robolectric.buildActivity(CDAndroidBoot.class).create().get(), null);
        EngineCalls.clear();
        // With no not-ready status, the assertion below expects exactly one delivery, code 15 with
        // true, and nothing extra from fetchPlayerAlias.
        glue.initGlue(false, true, false);
        glue.fetchPlayerAlias("");
        assertEquals(Arrays.asList(Arrays.asList(15, true)), EngineCalls.delivered());

        // With NOT_AUTHENTICATED set, the next init delivers code 23 with 6L ahead of code 15, now
        // false, in that order.
        AmazonGamesClient.setNotReadyStatus(AmazonGamesStatus.NOT_AUTHENTICATED);
        glue = new CDAmazonGameCircleGlue();
        glue.onCreate(Robolectric.buildActivity(CDAndroidBoot.class).create().get(), null);
        EngineCalls.clear();
        glue.initGlue(true, false, true);
        assertEquals(Arrays.asList(Arrays.asList(23, 6L), Arrays.asList(15, false)), EngineCalls.delivered());

        // While the glue is not ready, each of these calls is dropped: no delivery is recorded and
        // no overlay activity is started.
        EngineCalls.clear();
        glue.submitScore("high", 1, "");
        glue.showLeaderboards();
        glue.showLeaderboard("high", "");
        glue.updateAchievementProgress("first", 50, "");
        glue.showAchievements();
        glue.fetchAchievementData("first", "");
        glue.fetchPlayerAlias("");
        assertEquals(Arrays.asList(), EngineCalls.delivered());
        assertNull(overlay());
    }

    @Test
    public void scoresReachTheServiceAndLeaderboardOverlaysOpen()
    {
        CDAmazonGameCircleGlue glue = startGlue();
        // Both scores are submitted before the looper runs; after idling, the client holds them in
        // submission order, 10 then 20.
        glue.submitScore("high", 10, "");
        glue.submitScore("high", 20, "");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(10L, 20L), AmazonGamesClient.getInstance().getLeaderboardsClient().getScores("high"));

        // Each show call starts one activity and overlay() pops it, so the second check sees only
        // the leaderboard intent carrying the id "high".
        glue.showLeaderboards();
        assertEquals("leaderboards", overlay().getStringExtra("overlay"));
        glue.showLeaderboard("high", "");
        assertEquals("high", overlay().getStringExtra("leaderboardId"));
    }

    @Test
    public void achievementProgressAndDataReachTheEngine()
    {
        CDAmazonGameCircleGlue glue = startGlue();
        AchievementsClient achievements = AmazonGamesClient.getInstance().getAchievementsClient();
        // The 10 and false given to "first" come back in the fetchAchievementData deliveries below
        // as 10L and false.
        achievements.define("first", 10, false);
        achievements.define("secret", 5, true);

        // Each update delivers code 25: true twice for the defined "first", false for "unknown",
        // which was never defined.
        glue.updateAchievementProgress("first", 50, "");
        glue.updateAchievementProgress("first", 100, "");
        glue.updateAchievementProgress("unknown", 100, "");
        assertEquals(Arrays.asList(Arrays.asList(25, true), Arrays.asList(25, true), Arrays.asList(25, false)), EngineCalls.delivered());

        EngineCalls.clear();
        // After updates of 50 then 100, the fetch delivers five codes, 18 to 22, and 100.0
        // reflects the last progress value sent.
        glue.fetchAchievementData("first", "");
        assertEquals(Arrays.asList(Arrays.asList(18, 10L), Arrays.asList(19, 100.0), Arrays.asList(20, false),
                Arrays.asList(21, true), Arrays.asList(22, true)), EngineCalls.delivered());

        EngineCalls.clear();
        // An undefined id yields only code 22 with false and none of the codes 18 to 21.
        glue.fetchAchievementData("unknown", "");
        assertEquals(Arrays.asList(Arrays.asList(22, false)), EngineCalls.delivered());

        glue.showAchievements();
        assertEquals("achievements", overlay().getStringExtra("overlay"));
    }

    @Test
    public void playerAliasIsDeliveredOnlyWhileSomeoneIsSignedIn()
    {
        CDAmazonGameCircleGlue glue = startGlue();
        // signIn sets the alias the profiles client reports; the glue delivers it under code 24,
        // followed by code 22 with true.
        AmazonGamesClient.getInstance().getProfilesClient().signIn("Herder");
        glue.fetchPlayerAlias("");
        assertEquals(Arrays.asList(Arrays.asList(24, "Herder"), Arrays.asList(22, true)), EngineCalls.delivered());

        EngineCalls.clear();
        // signIn(null) leaves nobody signed in, so no alias is delivered, only code 22 with false.
        AmazonGamesClient.getInstance().getProfilesClient().signIn(null);
        glue.fetchPlayerAlias("");
        assertEquals(Arrays.asList(Arrays.asList(22, false)), EngineCalls.delivered());
    }
}
