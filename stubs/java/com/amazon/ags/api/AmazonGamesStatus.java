/* Stand-in for Amazon GameCircle's reasons for not being ready. */
package com.amazon.ags.api;

public enum AmazonGamesStatus
{
    CANNOT_AUTHORIZE, CANNOT_BIND, INITIALIZING, INVALID_SESSION, NOT_AUTHENTICATED, NOT_AUTHORIZED,
    SERVICE_DISCONNECTED, SERVICE_NOT_OPTED_IN
}
