/*
 * Whether this device placed the call or received it.
 */
package com.yy.sdk.call.data;

public enum CallDirection {
    OUTGOING, INCOMING
}
