/*
 * The two media kinds of a call; the service's integer call types encode them as 0 and 2.
 */
package com.yy.sdk.call.data;

public enum CallType {
    AUDIO_ONLY, AUDIO_VIDEO
}
