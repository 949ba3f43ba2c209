/* Stand-in for the old Facebook Android API's error from the service. */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
    public FacebookError(String message)
    {
        super(message);
    }
}
