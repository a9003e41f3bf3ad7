/*
 * Keeps one call's id, session, peer, type, direction and state together with its audio and video
 * controllers. Each user action on the call becomes a call to the InternalCallListener given at
 * construction, passing the call itself, so the call changes nothing on its own and the controller
 * decides what follows. Direction, listener and controllers are fixed for the call's life, while
 * id, session, type, peer uid and state are written through setters and reset. The listener list
 * is guarded by its own lock.
 */
package com.yy.sdk.call;

import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.outlet.VideoController;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Call the app holds. User actions go to the InternalCallListener (CallController); the
 * controller keeps the state, the end details and the listeners here.
 */
public class InternalCall implements Call {
    /**
     * Each method receives the call the action was made on as its first argument.
     */
    public interface InternalCallListener {
        void answer(Call call, CallType type);

        void hangup(Call call, HangupReason reason);

        void reqRemoteOpenVideo(Call call);

        void reqRemoteCloseVideo(Call call);

        void exchangeInfo(Call call, String key, String value);
    }

    /**
     * Starts as the ssrc given to the constructor; reset sets it to -1.
     */
    private int mCallId;
    private int mRemoteUid;
    private String mRemoteName;
    private CallType mCallType;
    private final CallDirection mDirection;
    private final InternalCallListener mListener;
    private final AudioController mAudioController;
    private final VideoController mVideoController;
    /**
     * Stays UNKNOWN until the controller first calls setState; volatile, so a state written by
     * setState is seen by getState on any thread without locking.
     */
    private volatile CallState mState = CallState.UNKNOWN;
    /**
     * Session id: 0 until setSid is called, and 0 again after reset.
     */
    private int mSid;
    private CallStartAVInfo mStartAVInfo;
    private PYYMediaServerInfo mMediaServerInfo;

    /**
     * getDetails returns this same object, so changes made through the field and through the
     * getter are the same changes.
     */
    public CallDetails mCallDetails = new CallDetails();
    /**
     * addCallListener and removeCallListener lock on this list, so any other code that reads or
     * iterates it has to take the same lock to stay consistent with them.
     */
    public final List<CallListener> mCallListeners = new ArrayList<CallListener>();

    /**
     * No state is set here, so a new call reports UNKNOWN until setState is called.
     */
    public InternalCall(int ssrc, int remoteUid, String remoteName, CallType type, CallType initType,
            CallDirection direction, InternalCallListener listener, AudioController audio, VideoController video) {
        mCallId = ssrc;
        mRemoteUid = remoteUid;
        mRemoteName = remoteName;
        mCallType = type;
        mDirection = direction;
        mListener = listener;
        mAudioController = audio;
        mVideoController = video;
    }

    @Override
    public int getCallId() {
        return mCallId;
    }

    @Override
    public CallState getState() {
        return mState;
    }

    public void setState(CallState state) {
        mState = state;
    }

    @Override
    public CallType getCallType() {
        return mCallType;
    }

    public void setCallType(CallType type) {
        mCallType = type;
    }

    @Override
    public CallDirection getDirection() {
        return mDirection;
    }

    @Override
    public String getRemoteName() {
        return mRemoteName;
    }

    public int getRemoteUid() {
        return mRemoteUid;
    }

    public void setRemoteUid(int uid) {
        mRemoteUid = uid;
    }

    public int getSid() {
        return mSid;
    }

    public void setSid(int sid) {
        mSid = sid;
    }

    /** The peer's source id; the call keeps nothing of it. */
    public void setRemoteDSrcId(int dsrcId) {
    }

    /** Media server info that arrived before the media SDK was bound; null clears it. */
    public void setMediaSdkInfo(CallStartAVInfo avInfo, PYYMediaServerInfo info) {
        mStartAVInfo = avInfo;
        mMediaServerInfo = info;
    }

    public PYYMediaServerInfo getPYYMediaServerInfo() {
        return mMediaServerInfo;
    }

    public CallStartAVInfo getCallStartAVInfo() {
        return mStartAVInfo;
    }

    /**
     * After the call stopped: no id, no session; state, details and listeners stay for the last
     * events.
     */
    public void reset() {
        // Besides the id and session, the media info goes too, so getPYYMediaServerInfo and
        // getCallStartAVInfo return null afterwards.
        mCallId = -1;
        mSid = 0;
        mStartAVInfo = null;
        mMediaServerInfo = null;
    }

    @Override
    public CallDetails getDetails() {
        return mCallDetails;
    }

    @Override
    public void addCallListener(CallListener listener) {
        synchronized (mCallListeners) {
            // A listener already present is not added again, so the list never holds duplicates.
            if (!mCallListeners.contains(listener)) {
                mCallListeners.add(listener);
            }
        }
    }

    @Override
    public void removeCallListener(CallListener listener) {
        synchronized (mCallListeners) {
            // Removing a listener that was never added leaves the list unchanged.
            mCallListeners.remove(listener);
        }
    }

    @Override
    public void answer(CallType type) {
        // Only forwards to the listener; the call's state and type stay as they are until the
        // controller sets them.
        mListener.answer(this, type);
    }

    @Override
    public void hangup(HangupReason reason) {
        mListener.hangup(this, reason);
    }

    @Override
    public void reqRemoteOpenVideo() {
        mListener.reqRemoteOpenVideo(this);
    }

    @Override
    public void reqRemoteCloseVideo() {
        mListener.reqRemoteCloseVideo(this);
    }

    @Override
    public void exchangeInfo(String key, String value) {
        mListener.exchangeInfo(this, key, value);
    }

    @Override
    public AudioController getAudioController() {
        return mAudioController;
    }

    @Override
    public VideoController getVideoController() {
        return mVideoController;
    }

    @Override
    public String toString() {
        return "InternalCall[id=" + mCallId + ", remote=" + mRemoteName + "(" + mRemoteUid + "), " + mDirection
                + ", " + mCallType + ", " + mState + ", sid=" + mSid + "]";
    }
}
