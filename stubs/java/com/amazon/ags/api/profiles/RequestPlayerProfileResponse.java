/* Stand-in for Amazon GameCircle's answer to a player profile request. */
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.RequestResponse;

public class RequestPlayerProfileResponse extends RequestResponse
{
    private final Player player;

    RequestPlayerProfileResponse(Player player)
    {
        super(player == null);
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
