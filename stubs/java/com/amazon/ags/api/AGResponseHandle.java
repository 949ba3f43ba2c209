/* Stand-in for Amazon GameCircle's request handle: its callback gets the response on the main looper. */
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T>
{
    private final T response;

    public AGResponseHandle(T response)
    {
        this.response = response;
    }

    public void setCallback(final AGResponseCallback<T> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(response));
    }
}
