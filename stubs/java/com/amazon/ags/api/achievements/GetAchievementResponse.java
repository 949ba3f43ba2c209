/* Stand-in for Amazon GameCircle's answer to an achievement request. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public class GetAchievementResponse extends RequestResponse
{
    private final Achievement achievement;

    GetAchievementResponse(Achievement achievement)
    {
        super(achievement == null);
        this.achievement = achievement;
    }

    public Achievement getAchievement() { return achievement; }
}
