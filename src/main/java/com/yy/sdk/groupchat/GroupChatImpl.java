/*
 * Runs one audio-only group chat session. start() reads the app id, uid, client ip and device id
 * from the client config, sends a join request through the shared GroupSignalHandler, and binds
 * the media SDK under an ssrc taken from this object's hash code. The join answer and the bind
 * callback can arrive in either order: the answer is reposted every 500 ms until onMSSDKBound sets
 * isBound, and then startMSSDK opens the media connection. Media status events move the state
 * through CONNECTING, ESTABLISHED, RECONNECTING and TERMINATED, and the joined, reconnecting and
 * dropped changes are posted to the listeners on the UI handler. Speaker uids from the media layer
 * are turned into names through a member cache, and the client is queried for any uid it lacks.
 */
package com.yy.sdk.groupchat;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.yy.sdk.SDKCache;
import com.yy.sdk.call.MediaSdkManager;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.GroupChat;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.service.IAppUserQueryListener;
import com.yy.sdk.util.LogUI;
import com.lorlator.mobile.mediasdk.YYMedia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class GroupChatImpl implements GroupChat, MediaSdkManager.OnMediaSDKStatusListener,
		GroupSignalHandler.ISignalEventListener, YYMedia.OnSpeakerChangeListener {

	private static final String TAG = "lorlator-group";
	private final String mGroupName;
	/**
	 * Passed to bindMSSDK; onMSSDKBound ends the session if the bound ssrc differs from this
	 * value.
	 */
	private final int mSsrcId;
	private int mAppId = 0;
	private int mMyUid = 0;
	private int mClientIp = 0;
	/**
	 * Stays 0 until a join answer with media proxies is accepted; it is sent in the leave and
	 * reget requests.
	 */
	private int mSid;
	/**
	 * Guards the one-time audio setup (config, unmute, resume) on the first connected event, so
	 * later reconnects skip it.
	 */
	private boolean mIsConnectedOnce = false;

	// group members, key is uid, value is username; thread safe.
	private Map<Integer, String> mGroupMembers = new ConcurrentHashMap<Integer, String>();
	private Context mContext;
	private Handler mUiHandler;
	/**
	 * Set from media callbacks and from runnables on the UI handler; once TERMINATED, the join
	 * answer and later drop notices are skipped.
	 */
	private AtomicReference<State> mCurState;
	private MediaSdkManager mMediaSdk;
	/**
	 * Guarded by locking on the set itself, both in add and remove and while the notify runnables
	 * iterate it.
	 */
	private HashSet<IGroupChatListener> mGroupListeners;
	private GroupSignalHandler mSignalHandler;
	/**
	 * Only one speaker listener is kept; it is set, cleared and read while holding the
	 * mNotifySpeakerChange lock.
	 */
	private IGroupSpeakerChangeListener mGroupSpeakerChangeListener = null;

	/**
	 * Starts with 20 slots and grows to the largest speaker count seen.
	 */
	private String[] mSpeakerNameList = new String[20];
	/**
	 * Holds the full uid list of the last speaker update that needed a name query, and
	 * onQuerySuccess rebuilds the names from it; guarded by its own lock.
	 */
	private ArrayList<Integer> mCacheUids = new ArrayList<Integer>();

	private String mDeviceId;

	/**
	 * One reused runnable: each update overwrites its array before posting, so if two posts are
	 * still pending, both deliver the latest array.
	 */
	private NotifySpeakerChange mNotifySpeakerChange = new NotifySpeakerChange();

	/**
	 * Thresholds kept when setVadConfig is called before binding; onMSSDKBound applies them only
	 * if both are positive.
	 */
	public int mMuteDetectInMs, mVoiceDetectInMs;

	/**
	 * Written by the bind callback and read by the join-answer runnable on the UI handler;
	 * volatile makes the write visible there.
	 */
	public volatile boolean isBound = false;

	/**
	 * Only builds objects, and nothing is sent or bound until start(); mSignalHandler stays null,
	 * so leave() before start() sends no leave request.
	 */
	public GroupChatImpl(Context context, Handler uiHandler, String groupName) {
		this.mContext = context;
		this.mUiHandler = uiHandler;
		this.mGroupName = groupName;
		this.mSsrcId = hashCode();
		this.mSid = 0;
		mCurState = new AtomicReference<State>(State.UNKNOWN);
		mMediaSdk = new MediaSdkManager(context, uiHandler, this);
		mGroupListeners = new HashSet<IGroupChatListener>();

		mSignalHandler = null;

		LogUI.verbose(TAG, this, "Contructor....");
	}

	/**
	 * Returns false if reading the config throws or the join request cannot be sent; in both cases
	 * the media SDK is not touched and the state is left unchanged.
	 */
	public boolean start() {
		LogUI.i(TAG, "start group chat with ssrc id=" + mSsrcId);

		try {
			IConfig configProxy = YYGlobals.client().config();
			mAppId = configProxy.appId();
			mMyUid = configProxy.uid();
			mClientIp = configProxy.clientIp();
			mDeviceId = configProxy.deviceId();
		} catch (RemoteException re) {
			LogUI.e(TAG, "[group]get user config failed", re);
			return false;
		}

		// The handler is a process-wide singleton that holds one listener, so this replaces any
		// listener set before.
		mSignalHandler = GroupSignalHandler.getInstance();
		mSignalHandler.setListener(this);

		boolean ret = mSignalHandler.sendJoinChannel(mGroupName, mAppId,
				mMyUid, mClientIp, mDeviceId);
		if (!ret)
			return false;

		// step 1, init media sdk, then it's ok to receive MSSDKBound
		mMediaSdk.unprepareMSSDK();
		mMediaSdk.prepareMSSDK(false, CallType.AUDIO_ONLY);
		mMediaSdk.bindMSSDK(mSsrcId, CallType.AUDIO_ONLY);

		mCurState.set(State.INITIATING);

		return true;
	}

	/**
	 * Detaches from the signal handler before sending the leave, so later join or reget answers no
	 * longer reach this object; no onSessionDropped is posted here, because notifyTerminated is
	 * not called.
	 */
	@Override
	public void leave() {
		if (mSignalHandler != null) {
			mSignalHandler.setListener(null);
			mSignalHandler.sendLeaveChannel(mMyUid, mSid);
			mSignalHandler = null;
		}

		mCurState.set(State.TERMINATED);
		mMediaSdk.unprepareMSSDK();
		// getAudioController returns null from here on, and onJoinChannelRes and onRegetMsRes
		// check for null before use.
		mMediaSdk = null;

		// reset call state
		SDKCache.getInstance().setSdkCallState(SDKCache.SDK_CALL_STATE.SDK_IDLE);
	}

	@Override
	public AudioController getAudioController() {
		return mMediaSdk;
	}

	@Override
	public State getState() {
		return mCurState.get();
	}

	@Override
	public void addListener(IGroupChatListener listener) {
		if (listener == null)
			return;

		synchronized (mGroupListeners) {
			mGroupListeners.add(listener);
		}
	}

	@Override
	public void removeListener(IGroupChatListener listener) {
		if (listener == null)
			return;

		synchronized (mGroupListeners) {
			mGroupListeners.remove(listener);
		}
	}

	/**
	 * Video events are ignored. The login timestamp event or the peer-connected status is checked
	 * first, so a connected event is never handled as a reconnect or a drop. Example: in
	 * CONNECTING, a connected event gives ESTABLISHED and onSessionJoined; MS_RECONNECTING then
	 * gives RECONNECTING; a later connected event gives ESTABLISHED and a second onSessionJoined.
	 * A connected event that comes before the join answer sets CONNECTING only runs the one-time
	 * setup.
	 */
	@Override
	public void onMSSDKStatusChange(boolean isAudio, int status, int event) {
		if (!isAudio)
			return;

		if (event == MediaSdkManager.EVENT_MEDIA_RECORD_LOGINMS_TS || status == MediaSdkManager.MS_PEER_CONNECTED) {
			if (!this.mIsConnectedOnce) {
				this.mIsConnectedOnce = true;
				mMediaSdk.configAudioParams();
				mMediaSdk.getYYMedia().muteMe(false);
				mMediaSdk.getYYMedia().resumeMedia();
			}

			if (mCurState.get() == State.CONNECTING
					|| mCurState.get() == State.RECONNECTING) {
				mCurState.set(State.ESTABLISHED);
				notifyConnected();
			}
		} else if (event == MediaSdkManager.EVENT_MEDIA_REGET_MS_LIST) {
			// The mask prints the sid as unsigned; for example, sid -1 logs as 4294967295.
			LogUI.i(TAG, "sending reget MS for sid:" + (0xffffffffL & mSid));
			// The answer comes back through onRegetMsRes.
			mSignalHandler.sendRegetMSRequest(mMyUid, mSid, mClientIp);
		} else if (status == MediaSdkManager.MS_RECONNECTING) {
			if (mCurState.get() == State.ESTABLISHED) {
				mCurState.set(State.RECONNECTING);
				notifyReconnecting();
			}
		} else if (status == MediaSdkManager.MS_DISCONNECTED) {
			// This guard, and the same one below, makes the drop notice fire once even if both
			// disconnected and not-alive events arrive.
			if (mCurState.get() != State.TERMINATED) {
				mCurState.set(State.TERMINATED);
				notifyTerminated();
			}
		} else if (status == MediaSdkManager.MS_PEER_NOT_ALIVE) {
			if (mCurState.get() != State.TERMINATED) {
				mCurState.set(State.TERMINATED);
				notifyTerminated();
			}
		}

	}

	/**
	 * A ssrc mismatch or a failed bind ends the session with a drop notice, unless leave() has
	 * already terminated it. On success it registers for speaker updates, sets isBound so the
	 * waiting join answer can go on, and applies VAD values saved earlier.
	 */
	@Override
	public void onMSSDKBound(boolean success, int ssrc) {
		LogUI.v(TAG, "[group]onMSSDKBound, ssrcid:" + ssrc + ",succ:" + success);
		if (mCurState.get() == State.TERMINATED) {
			// someone else leave channel during onMSSDKBound() called.
			LogUI.w(TAG, "[group]onMSSDKBound but already terminated.");
		} else if (ssrc != mSsrcId) {
			LogUI.e(TAG, "[group]ssrc not match!!!");

			mCurState.set(State.TERMINATED);
			notifyTerminated();
		} else {
			if (!success) {
				LogUI.e(TAG, "[group]onMSSDKBound bind failed.");
				mCurState.set(State.TERMINATED);
				notifyTerminated();
			} else {
				mMediaSdk.addSpeakerChangeListener(this);

				isBound = true;

				if (this.mMuteDetectInMs > 0 && this.mVoiceDetectInMs > 0) {
					this.setVadConfig(mMuteDetectInMs, mVoiceDetectInMs);
				}

			}
		}
	}

	/**
	 * Runs on the UI handler; setSpeakers, run and the speaker listener setters all lock
	 * mNotifySpeakerChange, so the listener cannot be replaced while a call is in progress.
	 */
	public class NotifySpeakerChange implements Runnable {

		private String[] mSpeakers;

		public void setSpeakers(String[] speakers) {
			synchronized (GroupChatImpl.this.mNotifySpeakerChange) {
				this.mSpeakers = speakers;
			}
		}

		@Override
		public void run() {
			synchronized (GroupChatImpl.this.mNotifySpeakerChange) {
				if (GroupChatImpl.this.mGroupSpeakerChangeListener != null)
					GroupChatImpl.this.mGroupSpeakerChangeListener
							.onSpeakerChange(mSpeakers);
			}
		}
	}

	/**
	 * The three notify methods call the listeners on the UI handler while holding the set's lock;
	 * since the lock is reentrant, a listener must not add or remove listeners inside its
	 * callback, or the HashSet iterator throws ConcurrentModificationException.
	 */
	private void notifyConnected() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mGroupListeners) {
					Iterator<IGroupChatListener> iter = mGroupListeners
							.iterator();
					while (iter.hasNext()) {
						IGroupChatListener listener = iter.next();
						listener.onSessionJoined();
					}
				}
			}
		});
	}

	private void notifyReconnecting() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mGroupListeners) {
					Iterator<IGroupChatListener> iter = mGroupListeners
							.iterator();
					while (iter.hasNext()) {
						IGroupChatListener listener = iter.next();
						listener.onSessionReconnecting();
					}
				}
			}
		});
	}

	private void notifyTerminated() {
		// The call state is reset at once on the calling thread; only the listener callbacks are
		// deferred.
		SDKCache.getInstance().setSdkCallState(SDKCache.SDK_CALL_STATE.SDK_IDLE);
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mGroupListeners) {
					Iterator<IGroupChatListener> iter = mGroupListeners
							.iterator();
					while (iter.hasNext()) {
						IGroupChatListener listener = iter.next();
						listener.onSessionDropped();
					}
				}
			}
		});
	}

	/**
	 * Called by the signal handler; the work runs 500 ms later on the UI handler, and the runnable
	 * reposts itself every 500 ms until isBound is true. Example: if the bind comes 1.2 s after
	 * the answer, runs at 0.5 s and 1.0 s wait and the run at 1.5 s proceeds. A null answer, or
	 * one with no media proxies, ends the session; mSid is stored only when proxies exist.
	 */
	@Override
	public void onJoinChannelRes(final int sid, final PYYMediaServerInfo msinfo) {
		// post to ui thread.
		mUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUI.i(TAG, "[group]on join channel, sid:" + (0xffffffffL & sid)
						+ ", ms:" + msinfo);
				if (mCurState.get() == State.TERMINATED
						|| GroupChatImpl.this.mMediaSdk == null) {
					LogUI.w(TAG, "[group]on join channel, but session was terminated.");
					return;
				}
				// Media starts once the media service is bound; until then the answer waits.
				if (!isBound) {
					mUiHandler.postDelayed(this, 500);
					return;
				}

				boolean startMsRet = false;
				if (msinfo != null && msinfo.mMediaProxyInfo != null
						&& !msinfo.mMediaProxyInfo.isEmpty()) {
					mSid = sid;
					startMsRet = mMediaSdk.startMSSDK(sid, msinfo,
							CallType.AUDIO_ONLY);
				}

				if (!startMsRet) {
					// error occured
					LogUI.e(TAG, "[group]join channel failed, msinfo:" + msinfo);
					mCurState.set(State.TERMINATED);
					notifyTerminated();
				} else {
					LogUI.i(TAG, "[group]join channel response ok, start connect media.");
					// CONNECTING turns into ESTABLISHED on the next connected event in
					// onMSSDKStatusChange.
					mCurState.set(State.CONNECTING);
				}
			}
		}, 500);
	}

	// the ms need to be changed.
	@Override
	public void onRegetMsRes(final int sid, final PYYMediaServerInfo msinfo) {
		// Uses the sid from the answer, not mSid, and does not check the state; it only skips when
		// leave() has already dropped the media SDK.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				LogUI.i(TAG, "[group]handle reget MS:" + msinfo);
				if (GroupChatImpl.this.mMediaSdk == null) {
					return;
				}
				mMediaSdk.handleRegetMSRes(sid, msinfo);
			}
		});
	}

	/**
	 * Replaces any earlier listener instead of adding to it.
	 */
	@Override
	public void addSpeakerChangeListener(final IGroupSpeakerChangeListener l) {
		synchronized (mNotifySpeakerChange) {
			this.mGroupSpeakerChangeListener = l;
		}
	}

	@Override
	public void removeSpeakerChangeListener() {
		synchronized (mNotifySpeakerChange) {
			this.mGroupSpeakerChangeListener = null;
		}
	}

	/**
	 * Zero speakers posts an empty array at once. With an empty member map, every uid is queried
	 * and the names are posted later by onQuerySuccess. Otherwise known names are gathered; if any
	 * uid is unknown, only those uids are queried and nothing is posted now. Example: speakers [7,
	 * 9] with only 7 known queries [9] and caches [7, 9]; when 9 resolves, the names for both are
	 * posted.
	 */
	@Override
	public void onSpeakerChange(int[] speakers, int speakersNum) {

		if (speakersNum == 0) {
			mNotifySpeakerChange.setSpeakers(new String[0]);
			mUiHandler.post(mNotifySpeakerChange);
			return;
		}

		if (mGroupMembers.size() == 0) {
			synchronized (mCacheUids) {
				mCacheUids.clear();
				for (int i = 0; i < speakersNum; ++i) {
					mCacheUids.add(speakers[i]);
				}
			}
			int[] queryUids = new int[speakersNum];
			System.arraycopy(speakers, 0, queryUids, 0, speakersNum);
			queryUserByUid(queryUids);
		} else {
			String username;
			int pos = 0;
			int len = 0;
			int[] queryUids = new int[speakersNum];
			// Used only as scratch: the first pos entries are copied into a new array before
			// posting, so the posted array never shares this buffer.
			if (mSpeakerNameList.length < speakersNum)
				mSpeakerNameList = new String[speakersNum];
			for (int i = 0; i < speakersNum; ++i) {
				username = mGroupMembers.get(speakers[i]);
				if (username != null) {
					mSpeakerNameList[pos++] = username;
				} else {
					queryUids[len++] = speakers[i];
				}
			}

			if (len != 0) {
				synchronized (mCacheUids) {
					mCacheUids.clear();
					for (int i = 0; i < speakersNum; ++i) {
						mCacheUids.add(speakers[i]);
					}
				}
				int[] copyUids = new int[len];
				System.arraycopy(queryUids, 0, copyUids, 0, len);
				queryUserByUid(copyUids);
			} else {
				String[] speakersName = new String[pos];
				System.arraycopy(mSpeakerNameList, 0, speakersName, 0, pos);
				mNotifySpeakerChange.setSpeakers(speakersName);
				mUiHandler.post(mNotifySpeakerChange);
			}
		}

	}

	/**
	 * Stores names by matching index, so names must be at least as long as uids. It then rebuilds
	 * the whole speaker list from mCacheUids; if any cached uid still has no name, nothing is
	 * posted and the update waits for another answer.
	 */
	public void onQuerySuccess(int[] uids, String[] names)
			throws RemoteException {
		for (int i = 0; i < uids.length; ++i) {
			mGroupMembers.put(uids[i], names[i]);
		}

		boolean bNotifyUI = true;
		String[] speakers = null;
		synchronized (mCacheUids) {
			speakers = new String[mCacheUids.size()];
			int nIndex = 0;
			for (int i = 0; i < mCacheUids.size(); ++i) {
				String username = mGroupMembers.get(mCacheUids.get(i));
				if (username != null) {
					speakers[nIndex++] = username;
				} else {
					bNotifyUI = false;
					break;
				}
			}
		}

		if (bNotifyUI) {
			mNotifySpeakerChange.setSpeakers(speakers);
			mUiHandler.post(mNotifySpeakerChange);
		}
	}

	/**
	 * Values that are not positive are ignored. Before binding they are kept for onMSSDKBound;
	 * after binding they go straight to the media SDK.
	 */
	@Override
	public void setVadConfig(int muteMillis, int voiceMillis) {
		if ((muteMillis > 0) && (voiceMillis > 0)) {

			if (this.isBound) {
				mMediaSdk.setVadConfig(muteMillis, voiceMillis);
			} else {
				this.mMuteDetectInMs = muteMillis;
				this.mVoiceDetectInMs = voiceMillis;
			}
		}
	}

	/**
	 * Answers reach onQuerySuccess asynchronously; on a failed query or a RemoteException, no
	 * speaker update is posted for that round.
	 */
	public void queryUserByUid(int[] uids) {
		try {
			YYGlobals.client().queryUserByUid(uids,
					new IAppUserQueryListener.Stub() {

						@Override
						public void onQuerySucceed(int[] pArrUid,
								String[] pArrUsername) throws RemoteException {
							onQuerySuccess(pArrUid, pArrUsername);
						}

						@Override
						public void onQueryFailed(int sError, int[] pArrUid,
								String[] pArrUsername) throws RemoteException {
						}
					});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
