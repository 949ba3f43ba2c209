/* Stand-in for Amazon GameCircle's features that a game asks for. */
package com.amazon.ags.api;

public enum AmazonGamesFeature { Achievements, Leaderboards, Whispersync }
