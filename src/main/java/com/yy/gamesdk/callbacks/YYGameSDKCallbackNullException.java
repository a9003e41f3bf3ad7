/*
 * NullPointerException subtype carrying a fixed message for a missing SDK callback.
 */
package com.yy.gamesdk.callbacks;

public class YYGameSDKCallbackNullException extends NullPointerException {
    public YYGameSDKCallbackNullException() {
        super("YYGameSDKCallback is null");
    }
}
