/* Stand-in for Amazon GameCircle's achievement as the service's console defines it, with the player's progress. */
package com.amazon.ags.api.achievements;

public class Achievement
{
    private final int pointValue;
    private final boolean hidden;
    private float progress = 0;

    Achievement(int pointValue, boolean hidden)
    {
        this.pointValue = pointValue;
        this.hidden = hidden;
    }

    void raiseProgress(float percent)
    {
        progress = Math.max(progress, percent);
    }

    public int getPointValue() { return pointValue; }

    public float getProgress() { return progress; }

    public boolean isHidden() { return hidden; }

    public boolean isUnlocked() { return progress >= 100; }
}
