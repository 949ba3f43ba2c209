/* Stand-in for Amazon GameCircle's answer to a submitted score. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse
{
    SubmitScoreResponse(boolean error)
    {
        super(error);
    }
}
