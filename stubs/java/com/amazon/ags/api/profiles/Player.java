/* Stand-in for Amazon GameCircle's player profile. */
package com.amazon.ags.api.profiles;

public class Player
{
    private final String alias;

    Player(String alias)
    {
        this.alias = alias;
    }

    public String getAlias() { return alias; }
}
