/*
 * Wraps the Facebook Android SDK for the game. It restores or obtains an access token, keeps it in
 * the activity's private preferences under fb_access_token and fb_access_expires, and pushes the
 * token, expiry and outcome codes to native code through CDAndroidNativeCalls. onCreate must run
 * first because it sets the activity, preferences and Facebook objects that every other method
 * uses; only onResume checks for null. authorize and joinRequestDialog run their SDK work on the
 * UI thread via runOnUiThread and report results later through listener callbacks.
 * onActivityResult must be forwarded here so the SDK can finish an authorization started by
 * authorize.
 */
package com.dorralio.herderd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class CDFacebookGlue 
{
    /**
     * The last token and expiry read from the SDK; updated on each successful authorization or
     * token extension, and also written to preferences.
     */
    private       long      accessExpires;
    private       String    accessToken;            
    
    private       Facebook            facebook = null;
	private       SharedPreferences   mPrefs;
	private       Activity            activity;
	private       AsyncFacebookRunner mAsyncRunner;
	
	//////////////////////////////////////////////////////////////////
	// onCreate
	//////////////////////////////////////////////////////////////////
	public void onCreate(Activity activity, Bundle savedInstanceState,
			String facebookAppID) 
	{
		this.activity = activity;
		// getPreferences returns the preference file private to this activity class, so the stored
		// token is found again only through the same activity.
		mPrefs        = activity.getPreferences(Activity.MODE_PRIVATE);
		facebook      = new Facebook(facebookAppID);
		if (facebook == null)
		    Log.e("DorraLio", "CDFacebookGlue.onCreate() facebook = NULL!!");
		
		// The async runner is used only by logout.
		mAsyncRunner  = new AsyncFacebookRunner(facebook);	
	}
	
	//////////////////////////////////////////////////////////////////
	// onResume
	//////////////////////////////////////////////////////////////////
	public void onResume() 
	{
		// This guard lets onResume be called before onCreate; the SDK decides whether an extension
		// is actually needed.
		if (facebook != null)
		{
        facebook.extendAccessTokenIfNeeded(activity, new Facebook.ServiceListener() 
        {
	        @Override
	        public void onComplete(Bundle values) {
	            // process successful token extension
	            SharedPreferences.Editor editor = mPrefs.edit();
                // A successful extension is handled like a login: the fresh token and expiry are
                // delivered to native code and saved, but no SUCCESS code is sent.
                accessToken = facebook.getAccessToken();
	            editor.putString("fb_access_token", accessToken);
                CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, accessToken);
                accessExpires = facebook.getAccessExpires();
                editor.putLong("fb_access_expires", accessExpires);
                CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_EXPIRES, accessExpires);
	            editor.commit();	            
	        }
	        // Extension failures are ignored, leaving the previously stored token and expiry in
	        // place.
	        @Override
	        public void onFacebookError(FacebookError error) {
	            // An error occurred during token extension
	        }
	        @Override
	        public void onError(Error e) {
	            // An error occurred during token extension
	        }
        });		
		}
	}

	public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) 
	{
		// Lets the SDK complete the login flow started in authorize; this requires onCreate to
		// have run.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	//////////////////////////////////////////////////////////////////
	// authorize
	//////////////////////////////////////////////////////////////////
	public void authorize() 
	{
		activity.runOnUiThread(new Runnable() {
		    public void run() 
			{
                // Stored values are loaded first. An expiry of 0 is the default when none is
                // saved, and it is not applied, leaving the SDK's own value.
                String access_token = mPrefs.getString("fb_access_token", null);
                long   expires = mPrefs.getLong("fb_access_expires", 0);
                if(access_token != null) 
				{
                    facebook.setAccessToken(access_token);
                }
                if(expires != 0) 
				{
                    facebook.setAccessExpires(expires);
                }
                // With a valid cached session the dialog is skipped, and the token, expiry and
                // SUCCESS are delivered at once, in that order, before the commit.
                if(facebook.isSessionValid()) 
				{
                	SharedPreferences.Editor editor = mPrefs.edit();
                    accessToken = facebook.getAccessToken();
                    editor.putString("fb_access_token", accessToken);
                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, accessToken);
                    accessExpires = facebook.getAccessExpires();
                    editor.putLong("fb_access_expires", accessExpires);
                    CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_EXPIRES, accessExpires);
                    
                    CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);

                    editor.commit();

                } 
				else 
				{
	                // Otherwise the SDK login dialog is shown, and its result arrives later
	                // through this listener.
	                facebook.authorize(activity, new Facebook.DialogListener() {
	                    @Override
	                    public void onComplete(Bundle values) {
                    	SharedPreferences.Editor editor = mPrefs.edit();
                        accessToken = facebook.getAccessToken();
                        editor.putString("fb_access_token", accessToken);
                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, accessToken);
                        accessExpires = facebook.getAccessExpires();
                        editor.putLong("fb_access_expires", accessExpires);
                        CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_EXPIRES, accessExpires);
                        
                        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);

                        editor.commit();
	                    }

	                    @Override
	                    public void onFacebookError(FacebookError error) 
	                    {
	                    	// Errors deliver only the message string and no SUCCESS code, so
	                    	// native code sees an error message, a cancel flag, or the token,
	                    	// expiry and success sequence.
	                    	Log.e("DorraLio", "facebook.authorize.DialogListener.onFacebookError()");
	                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, error.getMessage());
	                    }
	                    
	                    @Override
	                    public void onError(DialogError e) 
	                    {
	                    	Log.e("DorraLio", "facebook.authorize.DialogListener.onError()");
	                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG, e.getMessage());
	                    }

	                    @Override
	                    public void onCancel() 
	                    {
	                    	Log.i("DorraLio", "facebook.authorize.DialogListener.onCancel()");
	                        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_CANCELED, true);
	                    }
	                });
                }
		    }
		});
    }

	//////////////////////////////////////////////////////////////////
	// isSessionValid
	//////////////////////////////////////////////////////////////////
	public boolean isSessionValid() 
	{
        return facebook.isSessionValid();
    }

	//////////////////////////////////////////////////////////////////
	// request
	//////////////////////////////////////////////////////////////////
	public String request(String graphPath, Bundle params, String httpMethod)  
			throws MalformedURLException, IOException 
	{
        // A synchronous SDK graph request that blocks until the response arrives.
        return facebook.request(graphPath, params, httpMethod);
    }

	//////////////////////////////////////////////////////////////////
	// request
	//////////////////////////////////////////////////////////////////
	public String request(String graphPath) throws MalformedURLException, IOException 
	{
		return facebook.request(graphPath);
	}

	//////////////////////////////////////////////////////////////////
	// logout
	//////////////////////////////////////////////////////////////////
	public String logout() throws MalformedURLException, IOException 
	{
	    // Stored credentials are cleared and committed before the server logout starts, so the
	    // next authorize call finds no cached token even if the logout request fails.
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.remove("fb_access_token");
	    editor.remove("fb_access_expires");
	    editor.commit();
		// Every callback is empty, so the outcome of the remote logout is never reported.
		mAsyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() 
		{
            public void onFacebookError(FacebookError e, Object state) 
			{
            }

			public void onComplete(String response, Object state)
			{
			}

			public void onIOException(IOException e, Object state)
			{
			}

			public void onFileNotFoundException(FileNotFoundException e,
					Object state) 
			{
			}

			public void onMalformedURLException(MalformedURLException e,
					Object state) 
			{
			}

		});
		// Returns the fixed string "true" right after starting the asynchronous logout, without
		// waiting for it.
		return "true";
	}

	//////////////////////////////////////////////////////////////////
	// joinRequestDialog
	//////////////////////////////////////////////////////////////////
	public void joinRequestDialog(final String inMessage, final String inTo)
	{
		final Bundle paramsBuilder = new Bundle();
		paramsBuilder.putString("message", inMessage);
		paramsBuilder.putString("to", inTo);
		// The dialog receives a copy of the built bundle, held in a final variable so the runnable
		// can capture it.
		final Bundle params = new Bundle(paramsBuilder);
		activity.runOnUiThread(new Runnable() 
		{
		    public void run() 
			{
				// apprequests opens the request dialog with the message and recipient. Success and
				// cancel have their own JOIN codes, but errors reuse the same two message codes as
				// authorize, so the code alone does not tell native code which call failed.
				facebook.dialog(activity, "apprequests", params, new Facebook.DialogListener() 
					{
						public void onComplete(Bundle setParams)
						{
							CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS, true);
						}
		
						public void onFacebookError(FacebookError e)
						{
	                    	Log.e("DorraLio", "facebook.joinRequestDialog.DialogListener.onFacebookError()");
	                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, e.getMessage());
	                    }
						public void onError(DialogError e)
						{
	                    	Log.e("DorraLio", "facebook.joinRequestDialog.DialogListener.onError()");
	                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG, e.getMessage());
	                    }
						public void onCancel()
						{
	                    	Log.i("DorraLio", "facebook.joinRequestDialog.DialogListener.onCancel()");
	                        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
						}
					});
			}
		});
	}
}
