/*
 * Stand-in for the old Facebook Android API, a sign-in service that can't be had here. The login
 * screen is an activity started for result, which authorizeCallback ends. Requests and dialogs
 * answer from the session alone; no server is reached.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
    public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
    public static final int AUTHORIZE_REQUEST_CODE = 32665;

    public interface DialogListener
    {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener
    {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    private final String appId;
    private String accessToken = null;
    private long accessExpires = 0;
    private DialogListener authorizeListener = null;

    public Facebook(String appId)
    {
        // The SDK throws IllegalArgumentException for a null app id, but this stub stores the id
        // unchecked.
        this.appId = appId;
    }

    public String getAccessToken() { return accessToken; }

    public void setAccessToken(String token) { accessToken = token; }

    public long getAccessExpires() { return accessExpires; }

    public void setAccessExpires(long expires) { accessExpires = expires; }

    public boolean isSessionValid()
    {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, DialogListener listener)
    {
        authorizeListener = listener;
        activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("client_id", appId), AUTHORIZE_REQUEST_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
        DialogListener listener = authorizeListener;
        if (requestCode != AUTHORIZE_REQUEST_CODE || listener == null)
            return;
        authorizeListener = null;
        if (resultCode == Activity.RESULT_OK && data.hasExtra("error"))
        {
            listener.onFacebookError(new FacebookError(data.getStringExtra("error")));
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
            accessToken = data.getStringExtra("access_token");
            accessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
            listener.onComplete(data.getExtras());
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onCancel();
        }
        else
        {
            listener.onError(new DialogError("Login ended with result code " + resultCode));
        }
    }

    public void extendAccessTokenIfNeeded(Context context, ServiceListener listener)
    {
        // The SDK returns a boolean and may refresh the token through the Facebook app. This stub
        // refreshes nothing and answers the listener at once.
        if (isSessionValid())
            listener.onComplete(new Bundle());
        else
            listener.onFacebookError(new FacebookError("No valid session to extend"));
    }

    public String request(String graphPath) throws MalformedURLException, IOException
    {
        return request(graphPath, new Bundle(), "GET");
    }

    /** The body that the Graph API would send: the request itself, or an error without a session. */
    public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException
    {
        try
        {
            if (!isSessionValid())
                return new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
                        .put("message", "An active access token must be used")).toString();
            JSONObject fields = new JSONObject();
            for (String key : params.keySet())
                fields.put(key, String.valueOf(params.get(key)));
            return new JSONObject().put("path", graphPath).put("method", httpMethod).put("params", fields).toString();
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    public void dialog(Context context, String action, Bundle params, DialogListener listener)
    {
        // The SDK shows a web dialog and answers when the user closes it, but this stub answers at
        // once with a copy of params.
        if (isSessionValid())
            listener.onComplete(new Bundle(params));
        else
            listener.onFacebookError(new FacebookError("An active access token must be used"));
    }
}
