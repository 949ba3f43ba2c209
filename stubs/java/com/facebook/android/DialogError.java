/* Stand-in for the old Facebook Android API's error of a dialog or the login screen. */
package com.facebook.android;

public class DialogError extends Throwable
{
    public DialogError(String message)
    {
        super(message);
    }
}
