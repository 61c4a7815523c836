/*
 * Next steps the authorization hooks can ask the caller to take.
 */
package com.valrefen.poilib.host;

public enum HostSupportAction
{
    NONE,
    RETRY_TRANSACTION,
    REQUEST_KEYS
}
