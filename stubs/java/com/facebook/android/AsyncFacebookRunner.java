/* Stand-in for the old Facebook Android API's background runner: logout ends the session and reports from another thread. */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner
{
    public interface RequestListener
    {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook)
    {
        this.facebook = facebook;
    }

    public void logout(Context context, final RequestListener listener)
    {
        // Unlike the SDK, this stub asks no server to end the session and only resets the token
        // and its expiry.
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        new Thread(() -> listener.onComplete("true", null)).start();
    }
}
