/*
 * Reports that the call with mSSrcId was rejected, with the reason code.
 */
package com.yy.sdk.call.data;

public class CallRejectInfo {
    public int mSSrcId;
    public int mReason;
}
