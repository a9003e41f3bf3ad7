package com.yy.sdk.call.data;

/**
 * How a call ended: the cause, and the reason code with its description.
 */
public class CallDetails {
    public enum CallEndCause {
        UNKNOWN, FAILURE, BUSY, NO_ANSWER, DENIED, HUNG_UP, CANCELED
    }

    public static class CallFail {
        public int mFailCode;
        public String mFailDesc;
    }

    public CallEndCause mCallEndCause = CallEndCause.UNKNOWN;
    public CallFail mCallFail = new CallFail();

    @Override
    public String toString() {
        return "CallDetails[cause=" + mCallEndCause + ", failCode=" + mCallFail.mFailCode + ", failDesc="
                + mCallFail.mFailDesc + "]";
    }
}
