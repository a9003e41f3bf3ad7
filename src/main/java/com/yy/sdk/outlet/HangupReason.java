package com.yy.sdk.outlet;

/**
 * Why the user's side ends a call.
 */
public enum HangupReason {
	NORMAL, CALL_ALREADY_HANDLED, REMOTE_USER_OFFLINE
}
