/*
 * Each callback receives the GroupCall affected: connecting, reconnecting, established and ended,
 * plus changes in its members, peer liveness and who is speaking.
 */
package com.yy.sdk.outlet;

/**
 * Events of one group call.
 */
public interface IGroupCallListener {

	void onGroupCallConnecting(GroupCall call);

	void onGroupCallEnd(GroupCall call);

	void onGroupCallEstablished(GroupCall call);

	void onGroupCallMemberStateChange(GroupCall call);

	void onGroupCallPeerNotAliveChange(GroupCall call);

	void onGroupCallReConnecting(GroupCall call);

	void onGroupCallSpeakersChange(GroupCall call);

	void onGroupCallSpeakerVolumeChange(GroupCall call, boolean speaking);
}
