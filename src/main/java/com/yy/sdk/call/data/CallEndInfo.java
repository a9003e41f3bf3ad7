/*
 * Reports that the call with mSSrcId ended, with its reason code.
 */
package com.yy.sdk.call.data;

public class CallEndInfo {
    public int mSSrcId;
    public int mReason;
}
