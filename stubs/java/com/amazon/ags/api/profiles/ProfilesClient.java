/* Stand-in for Amazon GameCircle's profiles: the signed-in player, whom a test names. */
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.AGResponseHandle;

public class ProfilesClient
{
    private String signedInAlias = null;

    /** Test control: the player who is signed in, or null for nobody. */
    public void signIn(String alias)
    {
        signedInAlias = alias;
    }

    public AGResponseHandle<RequestPlayerProfileResponse> getLocalPlayerProfile(String userData)
    {
        Player player = signedInAlias == null ? null : new Player(signedInAlias);
        return new AGResponseHandle<RequestPlayerProfileResponse>(new RequestPlayerProfileResponse(player));
    }
}
