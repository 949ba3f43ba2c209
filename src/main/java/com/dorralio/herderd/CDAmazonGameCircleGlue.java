/*
 * Connects the game's native side to the Amazon GameCircle service. initGlue starts the client
 * with the chosen features, and the other public methods submit scores, update or fetch
 * achievements, fetch the player alias, or open overlays. onCreate must run first because every
 * method reaches the stored Activity. Only initGlue's ready callback sets isAGSReady, so each
 * other call returns without effect until that callback has fired. Overlay, score and progress
 * requests are posted to the UI thread, while the two fetch methods issue theirs directly, and
 * every outcome goes back through CDAndroidNativeCalls.
 */
package com.dorralio.herderd;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Bridges GameCircle to native code through CDAndroidNativeCalls. Results go out on the
 * ANDROID_DELIVER_GAMECIRCLE_ ids, and READY carries both outcomes of initialisation: true when
 * ready, false when not.
 */
public class CDAmazonGameCircleGlue
{
	/**
	 * Set by onCreate. initGlue dereferences it through runOnUiThread and getApplication, so
	 * calling initGlue before onCreate throws NullPointerException.
	 */
	private Activity activity;
	/**
	 * Becomes true only in onServiceReady and is never reset here. It is the one guard each
	 * request method checks before touching agcInstance.
	 */
	private boolean isAGSReady = false;
	private boolean isAGSUnavailable = false;
	private AmazonGamesStatus notReadyReason;
	/**
	 * Stays null until onServiceReady, so the isAGSReady check in each request method is what
	 * keeps this from being dereferenced while null.
	 */
	private AmazonGames agcInstance = null;
	
	/**
	 * These values travel as the long on the ERROR id. Any status not listed in onServiceNotReady
	 * maps to GAMECIRCLE_ERROR_UNKNOWN.
	 */
	public final int GAMECIRCLE_ERROR_UNKNOWN = 1;
	public final int GAMECIRCLE_ERROR_CANNOT_AUTHORIZE = 2;
	public final int GAMECIRCLE_ERROR_CANNOT_BIND = 3;
	public final int GAMECIRCLE_ERROR_INITIALIZING = 4;
	public final int GAMECIRCLE_ERROR_INVALID_SESSION = 5;
	public final int GAMECIRCLE_ERROR_NOT_AUTHENTICATED = 6;
	public final int GAMECIRCLE_ERROR_NOT_AUTHORIZED = 7;
	public final int GAMECIRCLE_ERROR_SERVICE_DISCONNECTED = 8;
	public final int GAMECIRCLE_ERROR_SERVICE_NOT_OPTED_IN = 9;

	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		this.activity = activity;
	}
	
	/**
	 * Each true flag adds one feature to the request. If all three are false the list is empty,
	 * and EnumSet.copyOf then throws IllegalArgumentException because it cannot find the enum type
	 * of an empty collection, so at least one feature must be asked for.
	 */
	public void initGlue(final boolean usesAchievements, final boolean usesLeaderboards, final boolean usesWhispersync)
	{
		List<AmazonGamesFeature> gameFeatures = new ArrayList<AmazonGamesFeature>();
		if(usesAchievements)
		{
			gameFeatures.add(AmazonGamesFeature.Achievements);
		}
		if(usesLeaderboards)
		{
			gameFeatures.add(AmazonGamesFeature.Leaderboards);
		}
		if(usesWhispersync)
		{
			gameFeatures.add(AmazonGamesFeature.Whispersync);
		}
		final EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.copyOf(gameFeatures);
		
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	// Initialisation runs on the UI thread, and its result arrives later through the
		    	// callbacks below rather than as a return value of initGlue.
		    	AmazonGamesClient.initialize(activity.getApplication(), new AmazonGamesCallback() {

		    			@Override
		    			public void onServiceReady()
		    			{
		    				// The instance is stored before the flag is raised, because every
		    				// request method takes a true flag to mean the client is already
		    				// there.
		    				agcInstance = AmazonGamesClient.getInstance();
		    				isAGSReady = true;
		    				CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_READY, true);
		    			}

		    			@Override
		    			public void onServiceNotReady(AmazonGamesStatus reason) {
		    				notReadyReason = reason;
		    				long errorCode;
		    				// For example, a NOT_AUTHENTICATED reason gives errorCode 6, which
		    				// goes out on ERROR and is followed by false on READY. A status with
		    				// no case here falls to default and sends 1.
		    				switch(notReadyReason)
		    				{
		    					case CANNOT_AUTHORIZE:
		    						errorCode = GAMECIRCLE_ERROR_CANNOT_AUTHORIZE;
		    						break;
		    					case CANNOT_BIND:
		    						errorCode = GAMECIRCLE_ERROR_CANNOT_BIND;
		    						break;
		    					case INITIALIZING:
		    						errorCode = GAMECIRCLE_ERROR_INITIALIZING;
		    						break;
		    					case INVALID_SESSION:
		    						errorCode = GAMECIRCLE_ERROR_INVALID_SESSION;
		    						break;
		    					case NOT_AUTHENTICATED:
		    						errorCode = GAMECIRCLE_ERROR_NOT_AUTHENTICATED;
		    						break;
		    					case NOT_AUTHORIZED:
		    						errorCode = GAMECIRCLE_ERROR_NOT_AUTHORIZED;
		    						break;
		    					case SERVICE_DISCONNECTED:
		    						errorCode = GAMECIRCLE_ERROR_SERVICE_DISCONNECTED;
		    						break;
		    					case SERVICE_NOT_OPTED_IN:
		    						errorCode = GAMECIRCLE_ERROR_SERVICE_NOT_OPTED_IN;
		    						break;
		    					default:
		    						errorCode = GAMECIRCLE_ERROR_UNKNOWN;
		    						break;
		    				}
		    				isAGSUnavailable = true;
		    				// The error code is sent before the false on READY, so it has already
		    				// arrived when the failure is seen.
		    				CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_ERROR, errorCode);
		    				CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_READY, false);
		    			}

		    		}, myGameFeatures);
		    }
		});
	}

	/**
	 * score and userData are passed to the service unchanged, and the outcome of the submit is not
	 * sent to native code.
	 */
	public void submitScore(final String leaderboardID, final long score, final String userData)
	{
		// Before GameCircle is ready, or after it failed to start, the call is dropped with
		// nothing delivered. The other request methods behave the same way.
		if(!isAGSReady)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	LeaderboardsClient lbClient = agcInstance.getLeaderboardsClient();
		    	lbClient.submitScore(leaderboardID, score, userData).setCallback( new AGResponseCallback<SubmitScoreResponse>() {
	    			@Override
					public void onComplete(SubmitScoreResponse result) {
	    				if(result.isError())
	    				{
	    					// Something went wrong
	    				}
				}
		    		});
		    }
		});
	}

	/**
	 * Like showLeaderboard and showAchievements, this sends nothing to native code. Its only
	 * effect is the overlay opened on the UI thread.
	 */
	public void showLeaderboards()
	{
		if(!isAGSReady)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	LeaderboardsClient lbClient = agcInstance.getLeaderboardsClient();
		    	lbClient.showLeaderboardsOverlay();
		    }
		});
	}

	public void showLeaderboard(final String leaderboardID, final String userData)
	{
		if(!isAGSReady)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	LeaderboardsClient lbClient = agcInstance.getLeaderboardsClient();
		    	lbClient.showLeaderboardOverlay(leaderboardID, userData);
		    }
		});
	}

	/**
	 * The outcome is reported on UPDATE_DONE: true on success, false on any error.
	 */
	public void updateAchievementProgress(final String achievementID, final float percentComplete, final String userData)
	{
		if(!isAGSReady)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	AchievementsClient acClient = agcInstance.getAchievementsClient();
		    	// The service's answer arrives in onComplete, possibly well after this Runnable
		    	// has returned.
		    	acClient.updateProgress(achievementID, percentComplete, userData).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
       			@Override
					public void onComplete(UpdateProgressResponse result) {
       				if(result.isError())
       				{
       					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE, false);
       				}
       				else
       				{
       					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE, true);
       				}
				}
				});
		    }
		});
	}

	public void showAchievements()
	{
		if(!isAGSReady)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	AchievementsClient acClient = agcInstance.getAchievementsClient();
		    	acClient.showAchievementsOverlay();
		    }
		});
	}

	/**
	 * Unlike the overlay and submit calls, this one issues its request on the calling thread. On
	 * success the points, progress, hidden and unlocked ids are sent first and the true on
	 * FETCH_DONE comes last. That final value marks the set as complete. On error only the false
	 * on FETCH_DONE is sent.
	 */
	public void fetchAchievementData(final String achievementID, final String userData)
	{
		if(!isAGSReady)
		{
			return;
		}

		AchievementsClient acClient = agcInstance.getAchievementsClient();
		acClient.getAchievement(achievementID, userData).setCallback(new AGResponseCallback<GetAchievementResponse>() {
			@Override
			public void onComplete(GetAchievementResponse result) {
				if(result.isError())
				{
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE, false);
				}
				else
				{
					Achievement achievement = result.getAchievement();
					CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_POINTS, achievement.getPointValue());
					CDAndroidNativeCalls.deliverDouble(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_PROGRESS, achievement.getProgress());
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_HIDDEN, achievement.isHidden());
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_UNLOCKED, achievement.isUnlocked());
					// Keep this delivery last. Any field added to the set must be sent before it,
					// so that a receiver that waits for FETCH_DONE already holds every value.
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE, true);
				}
			}
		});
		
	}

	/**
	 * Completion uses FETCH_DONE, the same id as fetchAchievementData. The alias on PLAYER_ALIAS
	 * comes before the true on FETCH_DONE.
	 */
	public void fetchPlayerAlias(final String userData)
	{
		// FETCH_DONE is shared with fetchAchievementData. If both fetches are outstanding at once,
		// native code cannot tell from that id alone which one has finished.
		if(!isAGSReady)
		{
			return;
		}

		ProfilesClient profileClient = agcInstance.getProfilesClient();
		profileClient.getLocalPlayerProfile(userData).setCallback(new AGResponseCallback<RequestPlayerProfileResponse>() {
			@Override
			public void onComplete(RequestPlayerProfileResponse result) {
				if(result.isError())
				{
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE, false);
				}
				else
				{
					// The alias is sent exactly as the service returned it, and it is delivered
					// before FETCH_DONE.
					String alias = result.getPlayer().getAlias(); 
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_PLAYER_ALIAS, alias);
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE, true);
				}
			}
		});
		
	}

}
