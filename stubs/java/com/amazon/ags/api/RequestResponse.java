/* Stand-in for Amazon GameCircle's response base: whether the service refused the request. */
package com.amazon.ags.api;

public class RequestResponse
{
    private final boolean error;

    public RequestResponse(boolean error)
    {
        this.error = error;
    }

    public boolean isError()
    {
        return error;
    }
}
