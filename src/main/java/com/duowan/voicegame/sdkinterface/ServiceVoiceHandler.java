/*
 * Drives a voice SDK client for a game: it logs in, creates a main room plus two role rooms, joins
 * or leaves their text groups and voice calls, and reports each outcome through static
 * ServiceVoiceHandlerCallback methods. Every request stores its arguments in shared static fields
 * and sets mActionRoomType before calling the SDK, because the single client, group and call
 * listeners pick their handling from that field and not from the group passed back. A create runs
 * as a chain: main group created, then KillerRoom created and left, then PoliceRoom created and
 * left, then optionally the main voice call joined. A join runs as group join, then call request,
 * then call established. Requests made while a login or another action is busy are retried every
 * 500 ms on one shared Timer. A separate 30-second watchdog tears everything down unless a success
 * or failure cancels it first.
 */
package com.duowan.voicegame.sdkinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.duowan.voicegame.callback.ServiceVoiceHandlerCallback;
import com.yy.sdk.IClientListener;
import com.yy.sdk.ILogCallback;
import com.yy.sdk.YYMobileClient;
import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.IGroupCallListener;
import com.yy.sdk.outlet.IGroupListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;

/**
 * 语音服务SDK大部分方法集合处理的类
 */
public class ServiceVoiceHandler implements IClientListener {
	private static String TAG = "ServiceVoiceHandler";

	/**
	 * Used both as the first delay and as the repeat period, so a queued retry reruns every 500 ms
	 * until cancleTask stops it.
	 */
	private static int TASK_TIME = 500;// 开启定时任务的延迟时间
	/**
	 * Deadline in milliseconds for the watchdog started by beginLogoutSDKTimer; if no result
	 * cancels it within 30 s, calls, groups and the client are dropped.
	 */
	private static int LOGOUT_SDK_TIME = 30000;// 销毁SDK的时间
	/**
	 * Replaced by each loginVoice and set to null by logoutVoice; reLoginVoice checks it for null
	 * or not started before a request goes through.
	 */
	private static YYMobileClient sdk = null;// 语音服务的SDK对象
	/**
	 * loginVoice registers this field as the client listener, so getVoiceHanlder must have run
	 * before any login.
	 */
	static ServiceVoiceHandler mVoiceHandler = null;
	/**
	 * Dispatch key for onCreateGroupResult, onJoinGroupResult, onLeaveGroupResult and
	 * onGroupCallEstablished; null means no action is pending and those callbacks do nothing
	 * (except the call-established and leave-failure switches, which read it directly).
	 */
	static ActionRoomType mActionRoomType;// 当前执行的操作的语音房间类型
	/**
	 * At most one queued retry exists at a time: each add*Task method does nothing while this is
	 * non-null.
	 */
	static Timer timer;// 延时任务的计时器
	/**
	 * Holds the watchdog; kept separate from timer so that cancelling a retry does not stop the
	 * deadline.
	 */
	static Timer logoutSDKTimer;// 断开语音服务的计时器

	/**
	 * This and the following create settings are stored so a retry or a replay after reconnect can
	 * call creatGameRoom again, and so onCreatRoomSuccess can report them back.
	 */
	static int mIsRandomseat = 0;// 是否支持随机分配号码 0:不支持，1:支持
	static int mIsShowDeadRole = 0;// 是否显示爆死角色 0:不支持，1:支持
	static String mRoomName = null; // 文本和语音房间的名称
	static String mRoleRoomName = null;// 杀手房间名称/警察房间名称
	static String mUserId = null;// 用户id
	static String mWeihuiRoomId = null;// 微会房间ID
	static String mLocalRoomId = null;// 本地服房间id
	static int mMemberCount = 0;// 房间支持群成员的人数
	/**
	 * 1 means voice is joined in the main room after both role rooms have been created. Any other
	 * value reports the room created once the role rooms are built, without voice.
	 */
	static int mIsEnterGroupCall = 1;// 创建房间后是否立即开启语音
	static String mPassword = "";// 房间密码
	/**
	 * True from loginVoice until onClientStarted, onClientFailed or onClientReconnecting; while it
	 * is true, creates and joins are queued on the timer instead of run.
	 */
	static boolean isLogining = false;// 是否在登录中
	/**
	 * Chosen by the With/WithDis wrappers and by setAudioControllerStatus; it is applied to a call
	 * when the call is reused or when onGroupCallEstablished fires.
	 */
	static boolean isOpenMicrophone = false;
	/**
	 * Set by onClientReconnecting and reLoginVoice. The next onClientStarted then replays the pending
	 * action.
	 */
	static boolean isDisConnected = false;
	/**
	 * While true, a join, create-triggered join or leave of a different action type is deferred to
	 * the timer rather than run.
	 */
	static boolean isJoiningRoom = false;// 是否正在加入房间
	/**
	 * Blocks joins while a leave is running; cleared by the leave result, by a failed leave, or at
	 * once when the role room is left.
	 */
	static boolean isLeavingRoom = false;// 是否正在离开房间
	/**
	 * Set by onClientStarted and cleared by loginVoice and onClientReconnecting, so only a
	 * reconnect after a completed start marks isGroupCallReconnected.
	 */
	static boolean isFirstClientConnectStart = false;// 第一次连接client成功
	/**
	 * One-retry guard shared by every flow: the first failure sets it and retries the same step, a
	 * second failure in a row reports the error, and any success clears it.
	 */
	static boolean isReconnected = false;
	/**
	 * When true, the joins do not reuse the cached group and call but fetch the group again, and
	 * leaveGameRoom does not mark a leave as running.
	 */
	static boolean isGroupCallReconnected = false;
	static int mVoiceLevel = 0;

	// 房屋操作所需变量
	static String[] mGameRoleRoomNames = { "KillerRoom", "PoliceRoom" };// 杀手房间名称/警察房间名称
	/**
	 * Filled in creation order, so index 0 is the KillerRoom id and index 1 the PoliceRoom id;
	 * reaching the size of mGameRoleRoomNames ends role-room creation. Cleared at each fresh
	 * creatGameRoom.
	 */
	static ArrayList<String> mGameRoleRoomIds = new ArrayList<String>();// 杀手房间名称/警察房间名称ID

	// 语音房间所需变量
	static String mGameRoleRoomId = null; // 角色成员房间ID
	static String mTempWeihuiRoomId = null;// 临时微会房间ID（角色成员房间）
	/**
	 * Main room group; mGroupCall is its voice call. mTempGroup and mTempGroupCall hold the role
	 * room the same way, and the joins leave one call before entering the other.
	 */
	static Group mGroup = null;
	static GroupCall mGroupCall = null;
	static Group mTempGroup = null;
	static GroupCall mTempGroupCall = null;
	// 服务器操作所需变量
	private ILogCallback mLogCallback = new LogCallback();
	/**
	 * One listener instance is attached to the main and role groups alike, which is why callbacks
	 * route by mActionRoomType.
	 */
	private IGroupListener mGroupListenter = new GroupListener();
	/**
	 * Shared by the main and role calls in the same way as mGroupListenter.
	 */
	private IGroupCallListener mGroupCallListener = new GroupCallListener();

	/**
	 * 根据是否插入耳机设置语音输出模式（插入耳机：非喇叭模式；否则：喇叭模式）
	 * 
	 * @param mAudioController 语音输入输出控制类
	 */
	private static void SetAudioSpeak(AudioController mAudioController) {
		AudioManager audioManager = (AudioManager) AppActivity.getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// A plugged wired headset keeps audio off the loudspeaker; otherwise the loudspeaker is
		// used. HeadsetPlugListener applies the same rule when the plug state changes.
		if (audioManager.isWiredHeadsetOn()) {
			mAudioController.disableAudioSpeaker();
		} else {
			mAudioController.enableAudioSpeaker();
		}
	}

	/**
	 * 语音房间的类型
	 *
	 */
	public enum ActionRoomType {
		/**
		 * Create values are set along the create chain, Join values by the joins and by a finished
		 * create, and Leave values by leaveGameRoom; onClientStarted replays only the create and
		 * join values.
		 */
		Creat_Game_Room, // 创建游戏语音房间
		Creat_Game_Role_Room, // 创建游戏角色成员房间
		Join_Game_Room, // 加入游戏语音房间
		Join_Game_Role_Room, // 加入游戏角色成员房间
		Leave_Game_Room, // 离开游戏语音房间
		Leave_Game_Role_Room// 离开游戏角色成员房间
	}

	// *************************************魔法分割线********************************************

	/**
	 * 初始化语音服务sdk对象
	 */
	public static Object getVoiceHanlder() {
		// The handler and the headset receiver are created only on the first call, so later calls
		// return the same object without registering another receiver.
		if (mVoiceHandler == null) {
			mVoiceHandler = new ServiceVoiceHandler();
			BroadcastReceiver headsetPlugListener = new HeadsetPlugListener();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			AppActivity.getContext().registerReceiver(headsetPlugListener,
					intentFilter);
		}
		return mVoiceHandler;
	}

	/**
	 * 登录语音（开始的初始化）
	 *
	 * @param uId 用户id
	 */
	public void loginVoice(String uId) {
		Log.d(TAG, "loginVoiceSdk");
		Log.d(TAG, "mActionRoomType = " + mActionRoomType);
		// Stops any earlier client and removes this listener from it first, so a second login does
		// not leave the old client running with callbacks into this handler.
		logoutVoice();
		isLogining = true;
		mUserId = uId;
		// Reset so that a reconnect reported before this login starts is not counted as a
		// group-call reconnect.
		isFirstClientConnectStart = false;
		sdk = YYMobileSDK.getSDKClient(AppActivity.getContext());
		// sdk.stop() has dropped the client's groups; the rooms held are taken from it again.
		if (mGroup != null) {
			mGroup = sdk.getGroupByGroupId(mGroup.getGroupId());
		}
		if (mTempGroup != null) {
			mTempGroup = sdk.getGroupByGroupId(mTempGroup.getGroupId());
		}
		// Log output goes to LogCallback, whose overrides discard it.
		sdk.setLogCallback(mLogCallback);
		sdk.setEnvironment(YYMobileSDK.EnvironmentType.TYPE_PUSHLISHED);
		sdk.addClientListener(mVoiceHandler);
		sdk.enableDebug(false);
		Log.d(TAG, "userId = " + uId);
		// Asynchronous; the outcome arrives as onClientStarted or onClientFailed, and requests
		// made meanwhile are queued because isLogining is true.
		sdk.login(
				"YOUR_APP_ID",
				"YOUR_APP_SECRET",
				YYMobileSDK.AuthType.TYPE_USERNAME,
				uId, null);
	}

	/**
	 * 注销语音服务与语音操作的重置为null
	 */
	private void logoutVoice() {
		Log.d(TAG, "logoutVoice");
		if (sdk != null) {
			// The listener is removed before stop so that callbacks raised while stopping do not
			// reach this handler.
			sdk.removeClientListener(mVoiceHandler);
			sdk.stop();
			sdk = null;
		}
		// Cleared even when no client existed, so a later reLoginVoice is not blocked by a stale
		// flag.
		isLogining = false;
	}

	/**
	 * 重新登录语音服务
	 *
	 * @param mRoomType 房间类型（本次实现的功能）
	 * @return 是否需要重新登录
	 */
	private boolean reLoginVoice(ActionRoomType mRoomType) {
		boolean mIsReLogin = false;
		// Login is retried only when the client is missing or not started, no login is in flight,
		// and a user id is known. In that case the caller skips its own request, and onClientStarted
		// replays it.
		if ((sdk == null || !sdk.isStarted()) && !isLogining
				&& mUserId != null) {
			Log.d(TAG, "\u539f\u5148\u767b\u5f55\u4e0d\u6210\u529f\uff0c\u9700\u8981\u91cd\u65b0\u767b\u5f55");
			mIsReLogin = true;
			// The requested action is stored and isDisConnected set so that onClientStarted
			// replays it; both calls are left first because the old client is stopped in
			// loginVoice.
			mActionRoomType = mRoomType;
			isDisConnected = true;
			resetGroupCallNull();
			resetTempGroupCallNull();
			loginVoice(mUserId);
		}
		return mIsReLogin;
	}

	/**
	 * 创建房间
	 *
	 * @param localRoomId 本地服返回的房间ID
	 * @param roomName 语音房间名称
	 * @param maxNunber 房间支持群成员的人数
	 * @param isStartVoice 是否创建房间后开启语音（1：开启，0：不开启）
	 * @param isRandomseat 是否支持随机座位号（1：支持，0：不支持）
	 * @param ownerPwd 房间密码
	 * @param isShowDeadRole 是否显示爆死角色 , 0:不支持，1:支持
	 */
	public void creatGameRoom(String localRoomId, String roomName,
			int maxNunber, int isStartVoice, int isRandomseat, String ownerPwd,
			int isShowDeadRole) {
		Log.d(TAG, "creatRoom");
		// Starts the 30 s watchdog; when it is already running the deadline stays where it was.
		this.beginLogoutSDKTimer();
		mActionRoomType = ActionRoomType.Creat_Game_Room;
		// These fields are static, so the values are shared by every caller and read later by
		// retries and by onCreatRoomSuccess.
		this.mRoomName = roomName;
		this.mLocalRoomId = localRoomId;
		this.mMemberCount = maxNunber;
		this.mIsEnterGroupCall = isStartVoice;
		this.mIsRandomseat = isRandomseat;
		this.mPassword = ownerPwd;
		this.mIsShowDeadRole = isShowDeadRole;
		boolean mIsReLogin = this.reLoginVoice(ActionRoomType.Creat_Game_Room);
		if (!mIsReLogin) {
			// A login is still in flight: the same create is queued to rerun every 500 ms until a
			// run finds the login finished and cancels the timer.
			if (isLogining) {
				Log.d(TAG, "======\u5ef6\u8fdf\u534a\u79d2\u6267\u884ccreatGameRoom");
				this.addCreatWeihuiRoomTask(localRoomId, roomName, maxNunber,
						isStartVoice, isRandomseat, ownerPwd, isShowDeadRole);
			} else {
				// Stops the repeating retry, including when this call is itself that retry running
				// on the timer thread.
				this.cancleTask();
				// Old ids are dropped because onLeaveGroupResult compares the list size to the
				// number of role rooms; stale ids would end the chain early.
				if (mGameRoleRoomIds.size() > 0) {
					mGameRoleRoomIds.clear();
				}
				Log.d(TAG, "roomName = " + roomName);
				// The result comes back through onCreateGroupResult, which sends it to
				// onCreatGameRoomResult because mActionRoomType is Creat_Game_Room.
				sdk.createGroup(roomName, null);
			}
		}
	}

	/**
	 * 创建角色成员房间
	 *
	 * @param room 角色成员房间名称
	 */
	private void creatGameRoleRoom(String room) {
		Log.d(TAG, "creatGameRoleRoom");
		// Set before createGroup so that the result goes to onCreatGameRoleRoomResult rather than
		// onCreatGameRoomResult.
		mActionRoomType = ActionRoomType.Creat_Game_Role_Room;
		sdk.createGroup(room, null);
	}

	/**
	 * 加入微会语音房间[加入后关闭语音开关]
	 *
	 * @param weihuiRoomId 微会房间id
	 * @param isStartVoice 是否创建房间后开启语音(1：开启，0：不开启)
	 */
	public void joinWeihuiRoomWithDisOpenMicrophone(String weihuiRoomId,
			int isStartVoice) {
		Log.d(TAG, "joinWeihuiRoomWithDisOpenMicrophone");
		if (mGroupCall != null) {
			// Passing 1 unmutes playback on the current main call before the join runs.
			this.setMuteAudioStatus(1);
			Log.d(TAG, "mGroupCall.getGroupCallState() = "
					+ mGroupCall.getGroupCallState());
		}
		isOpenMicrophone = false;
		// The isStartVoice argument is not forwarded; 1 is passed, so mIsEnterGroupCall becomes 1
		// on this path.
		this.joinWeihuiRoom(weihuiRoomId, 1);
	}

	/**
	 * 加入微会语音房间[加入后开启语音开关]
	 *
	 * @param weihuiRoomId
	 *            微会房间id
	 * @param isStartVoice
	 *            是否创建房间后开启语音(1：开启，0：不开启)
	 */
	public void joinWeihuiRoomWithOpenMicrophone(String weihuiRoomId,
			int isStartVoice) {
		Log.d(TAG, "joinWeihuiRoomWithOpenMicrophone");
		if (mGroupCall != null) {
			this.setMuteAudioStatus(1);
			Log.d(TAG, "mGroupCall.getGroupCallState() = "
					+ mGroupCall.getGroupCallState());
		}
		isOpenMicrophone = true;
		// As in the muted variant, 1 is passed regardless of isStartVoice.
		this.joinWeihuiRoom(weihuiRoomId, 1);
	}

	/**
	 * 加入微会语音房间
	 *
	 * @param weihuiRoomId 微会房间id
	 * @param isStartVoice 是否创建房间后开启语音(1：开启，0：不开启)
	 */
	private void joinWeihuiRoom(String weihuiRoomId, int isStartVoice) {
		Log.d(TAG, "joinWeihuiRoom");
		this.beginLogoutSDKTimer();
		this.mWeihuiRoomId = weihuiRoomId;
		this.mIsEnterGroupCall = isStartVoice;
		Log.d(TAG, "weihuiRoomId = " + weihuiRoomId);
		boolean mIsReLogin = this.reLoginVoice(ActionRoomType.Join_Game_Room);
		if (!mIsReLogin) {
			// Goes ahead only when no leave is running and either no join is in flight, no action
			// is set, or the action in flight is also a main-room join; any other state defers via
			// the timer below.
			if (!isLeavingRoom
					&& (!isJoiningRoom
							|| mActionRoomType == null
							|| mActionRoomType == ActionRoomType.Join_Game_Room)) {
				mActionRoomType = ActionRoomType.Join_Game_Room;
				// Leaves the role-room call first so that only one voice call is active once the
				// main room is joined.
				this.resetTempGroupCallNull();
				if (isLogining) {
					Log.d(TAG, "======\u5ef6\u8fdf\u534a\u79d2\u6267\u884cjoinWeihuiRoom");
					this.addJoinWeihuiRoomTask(weihuiRoomId, isStartVoice);
				} else {
					this.cancleTask();
					isJoiningRoom = true;
					// Long.parseLong throws NumberFormatException for a null or non-numeric id,
					// which stops the join before any state changes beyond isJoiningRoom.
					long id = Long.parseLong(weihuiRoomId);
					// Fast path: the requested room is already the cached group and no call
					// reconnect has been seen, so the group join is skipped.
					if (mGroup != null && mGroup.getGroupId() == id
							&& !isGroupCallReconnected) {
						Log.d(TAG, "\u5fae\u4f1aid\u548c\u5f53\u524dgroup\u7684id\u4e00\u81f4");
						mGroup.addGroupListener(mGroupListenter);
						if (mGroupCall == null
								|| mGroupCall.getGroupCallState() == GroupCall.GroupCallState.GROUP_CALL_ST_END) {
							Log.d(TAG, "groupCall\u4e0d\u5b58\u5728\u6216\u8005\u7ed3\u675f\uff0c\u91cd\u65b0\u5f00\u542f\u8bed\u97f3");
							// Success is reported right after the call is requested, without
							// waiting for onGroupCallEstablished, and the watchdog is cancelled.
							mGroupCall = mGroup.requestJoinGroupCall();
							if (mGroupCall != null) {
								mGroupCall
										.addGroupCallListener(mGroupCallListener);
								ServiceVoiceHandlerCallback
										.onJoinRoomSuccess(1);
								this.cancleLogoutSDKTimer();
								isJoiningRoom = false;
								isReconnected = false;
								return;
							} else {
								Log.d(TAG, "\u9700\u8981\u5f00\u542f\u7684groupCall\u4e0d\u5b58\u5728");
							}
						} else {
							Log.d(TAG, "groupCall\u5b58\u5728");
							// The call is still live, so only the microphone state and speaker
							// routing are reapplied to it.
							this.setAudioControllerStatus(isOpenMicrophone ? 1 : 0, 0);
							ServiceVoiceHandlerCallback.onJoinRoomSuccess(1);
							this.cancleLogoutSDKTimer();
							isJoiningRoom = false;
							isReconnected = false;
							return;
						}
					}
					// Reached when the id differs, a call reconnect happened, or
					// requestJoinGroupCall returned null: the old call is left and the group
					// looked up again.
					this.resetGroupCallNull();
					isGroupCallReconnected = false;
					mGroup = sdk.getGroupByGroupId(id);
					if (mGroup != null) {
						Log.d(TAG, "\u5fae\u4f1a\u7fa4(" + weihuiRoomId + ")\u5b58\u5728");
						mGroup.addGroupListener(mGroupListenter);
						// The result arrives in GroupListener.onJoinGroupResult, which requests
						// the voice call.
						mGroup.requestJoin();
					} else {
						Log.d(TAG, "\u5fae\u4f1a\u7fa4(" + weihuiRoomId + ")\u4e0d\u5b58\u5728");
						isJoiningRoom = false;
						// One retry by recursion: the first miss sets isReconnected and calls
						// again; if the group is still unknown, the second pass reports
						// onJoinTextRoomFailed.
						if (!isReconnected) {
							isReconnected = true;
							this.joinWeihuiRoom(mWeihuiRoomId,
									mIsEnterGroupCall);
						} else {
							ServiceVoiceHandlerCallback
									.onJoinTextRoomFailed();
							this.cancleLogoutSDKTimer();
						}
					}
				}
			} else {
				Log.d(TAG, "~~~~~~\u5ef6\u8fdf\u534a\u79d2\u6267\u884cjoinWeihuiRoom");
				// The timer keeps rerunning this join every 500 ms until the gate above lets it
				// through.
				this.addJoinWeihuiRoomTask(weihuiRoomId, isStartVoice);
			}
		}
	}

	/**
	 * 加入角色房间语音房间（加入后关闭语音开关）
	 *
	 * @param weihuiRoomId 微会房间id
	 * @param roleRoomId 角色成员房间id
	 */
	public void joinGameRoleRoomWithDisopenMicrophone(String weihuiRoomId,
			String roleRoomId) {
		Log.d(TAG, "joinGameRoleRoomWithDisopenMicrophone");
		isOpenMicrophone = false;
		this.joinGameRoleRoom(weihuiRoomId, roleRoomId);
	}

	/**
	 * 加入角色房间语音房间（加入后开启语音开关）
	 *
	 * @param weihuiRoomId 微会房间id
	 * @param roleRoomId 角色成员房间id
	 */
	public void joinGameRoleRoomWithOpenMicrophone(String weihuiRoomId,
			String roleRoomId) {
		Log.d(TAG, "joinGameRoleRoomWithOpenMicrophone");
		isOpenMicrophone = true;
		this.joinGameRoleRoom(weihuiRoomId, roleRoomId);
	}

	/**
	 * 加入角色房间语音房间
	 *
	 * @param weihuiRoomId 微会房间id
	 * @param roleRoomId 角色成员房间id
	 */
	private void joinGameRoleRoom(String weihuiRoomId, String roleRoomId) {
		Log.d(TAG, "weihuiRoomId = " + weihuiRoomId);
		Log.d(TAG, "gameRoleRoomId = " + roleRoomId);
		this.beginLogoutSDKTimer();
		this.mWeihuiRoomId = weihuiRoomId;
		this.mGameRoleRoomId = roleRoomId;
		this.mTempWeihuiRoomId = roleRoomId;
		boolean mIsReLogin = this.reLoginVoice(ActionRoomType.Join_Game_Role_Room);
		if (!mIsReLogin) {
			if (!isLeavingRoom
					&& (!isJoiningRoom
							|| mActionRoomType == null
							|| mActionRoomType == ActionRoomType.Join_Game_Role_Room)) {
				mActionRoomType = ActionRoomType.Join_Game_Role_Room;
				// Leaves the main-room call so that only the role-room call is active; this also
				// nulls mGroupCall when the leave succeeds.
				this.resetGroupCallNull();
				if (isLogining) {
					Log.d(TAG, "=====\u5ef6\u8fdf\u4e00\u79d2\u6267\u884cjoinGameRoleRoom");
					this.addJoinGameRoleRoomTask(weihuiRoomId, roleRoomId);
				} else {
					this.cancleTask();
					isJoiningRoom = true;
					// As in joinWeihuiRoom, a null or non-numeric role id throws
					// NumberFormatException here.
					long id = Long.parseLong(roleRoomId);
					if (mTempGroup != null && mTempGroup.getGroupId() == id
							&& !isGroupCallReconnected) {
						Log.d(TAG, "\u5fae\u4f1aid\u548c\u5f53\u524dtempGroup\u7684id\u4e00\u81f4");
						mTempGroup.addGroupListener(mGroupListenter);
						isJoiningRoom = false;
						if (mTempGroupCall != null) {
							Log.d(TAG, "tempGroupCall\u5b58\u5728");
							isReconnected = false;
							this.setAudioControllerStatus(isOpenMicrophone ? 1 : 0, 1);
							// setMuteAudioStatus acts on mGroupCall when it is non-null and on
							// mTempGroupCall otherwise, so after the main call was left above it
							// unmutes playback on the role call.
							this.setMuteAudioStatus(1);
							ServiceVoiceHandlerCallback
									.onJoinTempRoomSuccess(1);
							this.cancleLogoutSDKTimer();
							return;
						} else {
							Log.d(TAG, "tempGroupCall\u4e0d\u5b58\u5728\uff0c\u91cd\u65b0\u5f00\u542f\u8bed\u97f3");
							mTempGroupCall = mTempGroup
									.requestJoinGroupCall();
							if (mTempGroupCall != null) {
								isReconnected = false;
								this.setMuteAudioStatus(1);
								mTempGroupCall
										.addGroupCallListener(mGroupCallListener);
								ServiceVoiceHandlerCallback
										.onJoinTempRoomSuccess(1);
								this.cancleLogoutSDKTimer();
								return;
							} else {
								Log.d(TAG, "\u9700\u8981\u5f00\u542f\u7684groupCall\u4e0d\u5b58\u5728");
							}
						}
					}
					// The role group is fetched again when the ids differ, a call reconnect
					// happened, or the call request returned null.
					this.resetTempGroupCallNull();
					isGroupCallReconnected = false;
					mTempGroup = sdk.getGroupByGroupId(id);
					if (mTempGroup != null) {
						Log.d(TAG, "\u89d2\u8272\u623f\u95f4(" + roleRoomId + ")\u5b58\u5728");
						mTempGroup.addGroupListener(this.mGroupListenter);
						mTempGroup.requestJoin();
					} else {
						isJoiningRoom = false;
						// Same one-retry rule as the main-room join: a second miss in a row
						// reports onJoinTempTextRoomFailed.
						if (!isReconnected) {
							isReconnected = true;
							this.joinGameRoleRoom(weihuiRoomId, roleRoomId);
						} else {
							ServiceVoiceHandlerCallback
									.onJoinTempTextRoomFailed();
							this.cancleLogoutSDKTimer();
						}
					}
				}
			} else {
				Log.d(TAG, "~~~~~\u5ef6\u8fdf\u534a\u79d2\u6267\u884cjoinGameRoleRoom");
				this.addJoinGameRoleRoomTask(weihuiRoomId, roleRoomId);
			}
		}
	}

	/**
	 * 离开角色成员房间
	 */
	public void leaveGameRoleRoom() {
		Log.d(TAG, "leaveGameRoleRoom");
		// Leaving a role room is done by rejoining the main room, whose join leaves the role-room
		// call; the role group itself is not left here.
		this.joinWeihuiRoom(mWeihuiRoomId, this.mIsEnterGroupCall);
	}

	/**
	 * 离开游戏语音房间
	 */
	public void leaveGameRoom() {
		Log.d(TAG, "leaveGameRoom");
		// Runs at once when no leave is running and either no join is in flight, no action is set,
		// or the action is already a leave; otherwise it is retried by the timer.
		if (!isLeavingRoom
				&& (!isJoiningRoom
						|| mActionRoomType == null
						|| mActionRoomType == ActionRoomType.Leave_Game_Role_Room
						|| mActionRoomType == ActionRoomType.Leave_Game_Room)) {
			this.cancleTask();
			// After a call reconnect the leave is not marked as running, so joins are not blocked
			// while it finishes.
			if (isGroupCallReconnected) {
				isLeavingRoom = false;
			} else {
				isLeavingRoom = true;
			}
			isReconnected = false;
			// The main group is left first; onLeaveGroupResult then leaves any role group still
			// held, so both end up left in that order.
			if (mGroup != null) {
				this.leaveGameRoomWithPrivate();
			} else if (mTempGroup != null) {
				this.leaveGameRoleRoomWithPrivate();
			} else {
				// Nothing is held, so the handler returns straight to idle.
				isLeavingRoom = false;
				mActionRoomType = null;
			}
		} else {
			Log.d(TAG, "~~~~~\u5ef6\u8fdf\u534a\u79d2\u6267\u884cleaveGameRoom");
			this.addLeaveGameRoomTask();
		}
	}

	/**
	 * 离开游戏语音房间[主要的具体实现]
	 */
	private void leaveGameRoomWithPrivate() {
		Log.d(TAG, "leaveGameRoomWithPrivate");
		// Set before the leave so that onLeaveGroupResult takes the Leave_Game_Room branch.
		mActionRoomType = ActionRoomType.Leave_Game_Room;
		if (mGroupCall != null) {
			mGroupCall.removeGroupCallListener(mGroupCallListener);
			mGroupCall.leaveCall();
			mGroupCall = null;
			Log.d(TAG, "\u79bb\u5f00\u6e38\u620f\u623f\u95f4\u8bed\u97f3\u73af\u5883");
		}
		// Removing then adding the listener makes sure it is attached for the leave result, even
		// if resetGroupCallNull removed it earlier.
		mGroup.removeGroupListener(mGroupListenter);
		mGroup.addGroupListener(mGroupListenter);
		mGroup.leave();
		Log.d(TAG, "mGroup.getGroupState() = " + mGroup.getGroupState());
	}

	/**
	 * 离开角色成员房间[主要的具体实现]
	 */
	private void leaveGameRoleRoomWithPrivate() {
		Log.d(TAG, "leaveGameRoleRoomWithPrivate");
		mActionRoomType = ActionRoomType.Leave_Game_Role_Room;
		if (mTempGroupCall != null) {
			mTempGroupCall.removeGroupCallListener(mGroupCallListener);
			mTempGroupCall.leaveCall();
			mTempGroupCall = null;
			Log.d(TAG, "\u79bb\u5f00\u6e38\u620f\u89d2\u8272\u623f\u95f4\u8bed\u97f3\u73af\u5883");
		}
		mTempGroup.removeGroupListener(mGroupListenter);
		mTempGroup.addGroupListener(mGroupListenter);
		mTempGroup.leave();
		// Cleared without waiting for the leave result, so joins are allowed again at once.
		isLeavingRoom = false;
		Log.d(TAG, "mTempGroup.getGroupState() = "
				+ mTempGroup.getGroupState());
	}

	/**
	 * 设置语音输入输出管理器的状态
	 *
	 * @param isOpen 是否开启（1：开启，0：不开启）
	 * @param isTempGroupCall 是否是临时会话调用（1：临时，0：非临时）
	 */
	public void setAudioControllerStatus(int isOpen, int isTempGroupCall) {
		// Locks the handler so that microphone changes and setMuteAudioStatus calls from different
		// threads do not interleave.
		synchronized (this) {
			Log.d(TAG, "setAudioControllerStatus");
			Log.d(TAG, "isOpen = " + isOpen);
			Log.d(TAG, "isTempGroupCall" + isTempGroupCall);
			// Recorded even when no call exists, so the next established call picks up this
			// choice.
			isOpenMicrophone = (isOpen == 1);
			// Any value other than 1 targets the main-room call.
			if (isTempGroupCall != 1) {
				if (mGroupCall != null) {
					AudioController audioController = mGroupCall
							.getAudioController();
					if (audioController != null) {
						if (isOpen == 1) {
							audioController.unmuteAudio();
						} else {
							audioController.muteAudio();
						}
						// Speaker routing is reapplied with every microphone change, using the
						// current headset state.
						SetAudioSpeak(audioController);
					}
				}
			} else {
				if (mTempGroupCall != null) {
					AudioController audioController = mTempGroupCall
							.getAudioController();
					if (audioController != null) {
						if (isOpen == 1) {
							audioController.unmuteAudio();
						} else {
							audioController.muteAudio();
						}
						SetAudioSpeak(audioController);
					}
				}
			}
		}

	}

	/**
	 * 主要方法说明 向微会房间发送消息
	 *
	 * @param message 消息string
	 */
	public void sendMessages(String message) {
		// With no main room the message is dropped without notice.
		if (mGroup == null) {
			return;
		}
		if (message != null) {
			Log.d(TAG, "message = " + message);
			// Encoded with the platform default charset; onMessageEvent decodes with new
			// String(content), which uses the same default.
			mGroup.sendMessage(message.getBytes());
		}
	}

	/**
	 * 打开/关闭 音频播放
	 *
	 * @param isOpen 是否播放(1：播放，其他：不播放)
	 */
	public void setMuteAudioStatus(int isOpen) {
		// Only one call is affected: the main call when it exists, otherwise the role call.
		Log.e(TAG, "setMuteAudioStatus");
		synchronized (this) {
			if (mGroupCall != null) {
				Log.e(TAG, "setMuteAudioStatus--------1");
				AudioController audioController = mGroupCall
						.getAudioController();
				if (audioController != null) {
					Log.e(TAG, "setMuteAudioStatus--------2");
					if (isOpen == 1) {
						Log.e(TAG, "setMuteAudioStatus--------3");
						audioController.unmutePlayer();
					} else {
						Log.e(TAG, "setMuteAudioStatus--------4");
						audioController.mutePlayer();
					}
				}
			} else {
				if (mTempGroupCall != null) {
					AudioController audioController = mTempGroupCall
							.getAudioController();
					if (audioController != null) {
						if (isOpen == 1) {
							audioController.unmutePlayer();
						} else {
							audioController.mutePlayer();
						}
					}
				}
			}
		}

	}

	/**
	 * 把引用语音房间成员组语音管理器、语音会话对象和语音会话对象的引用null化
	 */
	private void resetGroupCallNull() {
		Log.d(TAG, "resetGroupCallNull");
		if (mGroupCall != null) {
			// The reference and listener are dropped only when leaveCall reports success; on false
			// the field keeps the call, but the group listener is removed either way.
			boolean mIsLeaveCall = mGroupCall.leaveCall();
			if (mIsLeaveCall) {
				mGroupCall.removeGroupCallListener(mGroupCallListener);
				mGroupCall = null;
			}
			if (mGroup != null) {
				mGroup.removeGroupListener(mGroupListenter);
			}
		}
	}

	/**
	 * 把引用语音角色成员房间组语音管理器、语音会话对象和语音会话对象的引用null化
	 */
	private void resetTempGroupCallNull() {
		Log.d(TAG, "resetTempGroupCallNull");
		if (mTempGroupCall != null) {
			// Same rule as resetGroupCallNull, applied to the role-room call and group.
			boolean mIsLeaveCall = mTempGroupCall.leaveCall();
			if (mIsLeaveCall) {
				mTempGroupCall.removeGroupCallListener(mGroupCallListener);
				mTempGroupCall = null;
			}
			if (mTempGroup != null) {
				mTempGroup.removeGroupListener(mGroupListenter);
			}
		}
	}
	
	/**
	 * 延时重新创建语音房间
	 *
	 * @param localRoomId 本地服房间id
	 * @param roomName 语音房间名称
	 * @param maxNunber 房间支持群成员的人数
	 * @param isStartVoice 是否创建房间后开启语音（1：开启，0：不开启）
	 * @param isRandomseat 是否支持随机座位号（1：支持，0：不支持）
	 * @param ownerPwd 房间密码
	 * @param isShowDeadRole 是否显示爆死角色 , 0:不支持，1:支持
	 */
	private void addCreatWeihuiRoomTask(final String localRoomId,
			final String roomName, final int maxNunber,
			final int isStartVoice, final int isRandomseat,
			final String ownerPwd, final int isShowDeadRole) {
		Log.d(TAG, "addCreatWeihuiRoomTask");
		// When a retry is already queued, this call's arguments are not queued; the earlier task
		// keeps its own captured values.
		if (ServiceVoiceHandler.timer == null) {
			ServiceVoiceHandler.timer = new Timer();
			TimerTask task = new TimerTask() {
				// Runs on the Timer's background thread and reenters creatGameRoom, which either
				// proceeds and cancels the timer or finds the timer set and adds nothing.
				public void run() {
					creatGameRoom(localRoomId, roomName, maxNunber,
							isStartVoice, isRandomseat, ownerPwd,
							isShowDeadRole);
				}
			};
			Date time = new Date(System.currentTimeMillis() + TASK_TIME);
			// Example: queued at t, it runs at t+500, t+1000 and so on until a run reaches
			// cancleTask.
			ServiceVoiceHandler.timer.schedule(task, time, TASK_TIME);
		}
	}

	/**
	 * 延时重新加入微会语音房间
	 *
	 * @param weihuiRoomId 微会房间id
	 * @param isStartVoice 是否创建房间后开启语音(1：开启，0：不开启)
	 */
	private void addJoinWeihuiRoomTask(final String weihuiRoomId,
			final int isStartVoice) {
		Log.d(TAG, "addJoinWeihuiRoomTask");
		// Same single-slot rule as addCreatWeihuiRoomTask.
		if (ServiceVoiceHandler.timer == null) {
			ServiceVoiceHandler.timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					// Each run reenters the private join, which cancels the timer once the join
					// can go ahead.
					joinWeihuiRoom(weihuiRoomId, isStartVoice);
				}
			};
			Date time = new Date(System.currentTimeMillis() + TASK_TIME);
			ServiceVoiceHandler.timer.schedule(task, time, TASK_TIME);
		}
	}

	/**
	 * 延时重新加入角色成员语音房间
	 *
	 * @param weihuiRoomId
	 *            微会房间id
	 * @param gameRoleRoomId
	 *            角色成员房间id
	 */
	private void addJoinGameRoleRoomTask(final String weihuiRoomId,
			final String gameRoleRoomId) {
		Log.d(TAG, "addJoinGameRoleRoomTask");
		// Same single-slot rule; the captured ids are the ones from the first deferred call.
		if (ServiceVoiceHandler.timer == null) {
			ServiceVoiceHandler.timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					joinGameRoleRoom(weihuiRoomId, gameRoleRoomId);
				}
			};
			Date time = new Date(System.currentTimeMillis() + TASK_TIME);
			ServiceVoiceHandler.timer.schedule(task, time, TASK_TIME);
		}
	}

	/**
	 * 延时退出游戏语音房间
	 */
	private void addLeaveGameRoomTask() {
		Log.d(TAG, "addLeaveGameRoomTask");
		// Same single-slot rule; each run repeats leaveGameRoom until its gate lets it through.
		if (ServiceVoiceHandler.timer == null) {
			ServiceVoiceHandler.timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					leaveGameRoom();
				}
			};
			Date time = new Date(System.currentTimeMillis() + TASK_TIME);
			ServiceVoiceHandler.timer.schedule(task, time, TASK_TIME);
		}
	}

	/**
	 * 取消计划执行的任务
	 */
	private void cancleTask() {
		Log.d(TAG, "cancleTask");
		// The timer is nulled after cancel so that the add*Task methods can queue again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 开启计时器，超时后清除sdk
	 */
	private void beginLogoutSDKTimer() {
		Log.d(TAG, "beginLogoutSDKTimer");
		// Only the first call starts a deadline; example: started by a create at t=0, a join at
		// t=20 s does not extend it, and it fires at t=30 s.
		if (logoutSDKTimer == null) {
			logoutSDKTimer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					// Both calls and groups are dropped before the client is stopped, so a later
					// join starts from a fresh lookup.
					resetGroupCallNull();
					mGroup = null;
					resetTempGroupCallNull();
					mTempGroupCall = null;
					logoutVoice();
					// Cancelling inside the task stops the repeating schedule after this single
					// run.
					cancleLogoutSDKTimer();
					ServiceVoiceHandlerCallback.onConnectTimeOutVoiceService();
				}
			};
			Date time = new Date(System.currentTimeMillis() + LOGOUT_SDK_TIME);
			logoutSDKTimer.schedule(task, time, LOGOUT_SDK_TIME);
		}
	}

	/**
	 * 取消清除sdk的计时器
	 */
	private void cancleLogoutSDKTimer() {
		Log.d(TAG, "cancleLogoutSDKTimer");
		if (logoutSDKTimer != null) {
			logoutSDKTimer.cancel();
			logoutSDKTimer = null;
		}
	};

	/**
	 * 创建游戏房间的结果的回调
	 *
	 * @param group 群成员组对象
	 * @param success 是否成功创建房间
	 */
	private void onCreatGameRoomResult(Group group, boolean success) {
		// A null group is treated as a failure even when success is true.
		if (success && group != null) {
			Log.d(TAG, "\u521b\u5efa\u6e38\u620f\u6587\u672c\u623f\u95f4\u6210\u529f");
			isReconnected = false;
			mGroup = group;
			// The main group stops receiving callbacks while role rooms are built;
			// onLeaveGroupResult attaches the listener again when the chain ends.
			mGroup.removeGroupListener(mGroupListenter);
			Log.d(TAG, "\u521b\u5efa\u6e38\u620f\u6587\u672c\u623f\u95f4 mGroup =" + mGroup);
			// The main room id is taken from the created group, so later joins and
			// onCreatRoomSuccess use the SDK id.
			mWeihuiRoomId = String.valueOf(mGroup.getGroupId());
			// KillerRoom is created first, which puts its id at index 0 of mGameRoleRoomIds.
			mRoleRoomName = mGameRoleRoomNames[0];
			this.creatGameRoleRoom(mRoleRoomName);
		} else {
			Log.d(TAG, "\u521b\u5efa\u6e38\u620f\u6587\u672c\u623f\u95f4\u5931\u8d25");
			// One retry of the whole create using the stored settings; a second failure reports
			// onCreatTextRoomFailed.
			if (!isReconnected) {
				Log.d(TAG, "\u91cd\u65b0\u521b\u5efa\u6e38\u620f\u6587\u672c\u623f\u95f4");
				isReconnected = true;
				this.creatGameRoom(mLocalRoomId, mRoomName, mMemberCount,
						mIsEnterGroupCall, mIsRandomseat, mPassword,
						mIsShowDeadRole);
			} else {
				ServiceVoiceHandlerCallback.onCreatTextRoomFailed();
				this.cancleLogoutSDKTimer();
			}
		}
	}

	/**
	 * 创建角色成员房间结果的回调
	 *
	 * @param group 群成员组对象
	 * @param success 是否成功创建房间
	 */
	private void onCreatGameRoleRoomResult(Group group, boolean success) {
		if (success && group != null) {
			isReconnected = false;
			mTempGroup = group;
			mTempGroup.addGroupListener(mGroupListenter);
			// The id is recorded before leaving; the leave result in onLeaveGroupResult decides
			// whether to create the next role room or finish.
			mGameRoleRoomIds.add(String.valueOf(mTempGroup.getGroupId()));
			// The creator leaves the role room straight away, and this leave drives the next step
			// of the chain.
			mTempGroup.leave();
		} else {
			Log.d(TAG, "\u521b\u5efa\u89d2\u8272\u6210\u5458\u623f\u95f4\u5931\u8d25");
			// One retry creating the same role room name; a second failure reports
			// onCreatTempTextRoomFail.
			if (!isReconnected) {
				Log.d(TAG, "\u91cd\u65b0\u521b\u5efa\u89d2\u8272\u6210\u5458\u623f\u95f4");
				isReconnected = true;
				this.creatGameRoleRoom(mRoleRoomName);
			} else {
				ServiceVoiceHandlerCallback.onCreatTempTextRoomFail();
			}
		}
	}

	// -------------------------ClientListener--begin-----------------------------------------------------
	/**
	 * 主要方法说明 客户端单聊消息回调
	 */
	@Override
	public void on1v1MessageRes(long arg0, String arg1, byte[] arg2,
			long arg3, YYMobileSDK.MSG_DIRECTION arg4,
			YYMobileSDK.MSG_FAILED_REASON arg5) {
		Log.d(TAG, "on1v1MessageRes");
	}

	/**
	 * client发生错误时的回调函数
	 */
	@Override
	public void onClientFailed(YYMobileSDK.ClientError error) {
		Log.d(TAG, "onClientFailed");
		// Every client error ends the login, the watchdog and any create or join queued on the
		// retry timer, and is reported the same way after logging.
		isLogining = false;
		this.cancleLogoutSDKTimer();
		this.cancleTask();
		// The error kind is only logged; every kind gives the same callback below.
		switch (error) {
		case E_APP_VERIFY_FAIL:
			Log.d(TAG, "appId/appSecret\u9a8c\u8bc1\u5931\u8d25");
			break;
		case E_USER_VERIFY_FAIL:
			Log.d(TAG, "User token\u9a8c\u8bc1\u5931\u8d25");
			break;
		case E_SERVER_CONNECT_FAIL:
			Log.d(TAG, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
			break;
		case E_UNKNOWN:
			Log.d(TAG, "\u5176\u4ed6\u9519\u8bef");
			break;
		case E_NETWORK_UNAVAILABLE:
			Log.d(TAG, "\u7f51\u7edc\u51fa\u9519");
			break;
		default:
			Log.d(TAG, "\u5176\u4ed6\u9519\u8bef11");
			break;
		}
		ServiceVoiceHandlerCallback.onLoginVoiceServiceFailed();
	}

	/**
	 * 主要方法说明 客户端被其他终端踢出的回调函数
	 */
	@Override
	public void onClientKicked() {
		Log.d(TAG, "onClientKicked");
		// A kick ends any join in flight; the first kick triggers one new login, and a second kick
		// in a row reports onConnectClientError.
		isJoiningRoom = false;
		if (!isReconnected) {
			isReconnected = true;
			// Create actions are cleared so that their leftover results do not drive the create
			// chain after the new login.
			if (mActionRoomType != null
					&& (mActionRoomType == ActionRoomType.Creat_Game_Role_Room || mActionRoomType == ActionRoomType.Creat_Game_Room)) {
				mActionRoomType = null;
			}
			this.loginVoice(mUserId);
		} else {
			ServiceVoiceHandlerCallback.onConnectClientError();
		}
	}

	/**
	 * 主要方法说明 客户端重连的回调函数
	 */
	@Override
	public void onClientReconnecting() {
		Log.d(TAG, "onClientReconnecting");
		// A reconnect ends the login and any join, and sets isDisConnected so the next
		// onClientStarted replays the pending action.
		isLogining = false;
		isDisConnected = true;
		isJoiningRoom = false;
		Log.d(TAG, "isGroupCallReconnected = " + isGroupCallReconnected);
		// Only a reconnect after a completed start marks the group call as reconnected, which
		// makes the next join fetch its group again.
		if (isFirstClientConnectStart) {
			isGroupCallReconnected = true;
		}
		isFirstClientConnectStart = false;
	}

	/**
	 * 主要方法说明 客户端接收到待转发应答的回调函数
	 */
	@Override
	public void onClientRecvTransmitMessage(String arg0, String arg1) {
		Log.d(TAG, "onClientRecvTransmitMessage");
	}

	/**
	 * 主要方法说明 client连接成功、并且鉴权成功后返回的回调
	 */
	@Override
	public void onClientStarted() {
		Log.d(TAG, "onClientStarted");
		Log.d(TAG, "mActionRoomType = " + mActionRoomType);
		isLogining = false;
		// A start that follows onClientReconnecting or a re-login replays the pending create or
		// join.
		if (!isFirstClientConnectStart) {
			isFirstClientConnectStart = true;
		}
		if (isDisConnected) {
			isDisConnected = false;
			// Leave and role-creation actions are not replayed; only the main create and the two
			// joins are.
			if (mActionRoomType != null) {
				switch (mActionRoomType) {
				case Join_Game_Room:
					this.joinWeihuiRoom(mWeihuiRoomId, mIsEnterGroupCall);
					break;
				case Creat_Game_Room:
					this.creatGameRoom(mLocalRoomId, mRoomName, mMemberCount,
							mIsEnterGroupCall, mIsRandomseat, mPassword,
							mIsShowDeadRole);
					break;
				case Join_Game_Role_Room:
					this.joinGameRoleRoom(mWeihuiRoomId, mGameRoleRoomId);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 主要方法说明 客户端透传数据应答回调函数
	 */
	@Override
	public void onClientTransmitMessageRes(int arg0,
			YYMobileSDK.TrasmitMessageRes arg1) {
		Log.d(TAG, "onClientTransmitMessageRes");
	}

	/**
	 * 创建房间的回调
	 */
	@Override
	public void onCreateGroupResult(Group group, boolean success) {
		Log.d(TAG, "onCreateGroupResult");
		Log.d(TAG, "mActionRoomType = " + mActionRoomType);
		// Only the two create steps use this result; any other action ignores it.
		if (mActionRoomType != null) {
			switch (mActionRoomType) {
			case Creat_Game_Room:
				onCreatGameRoomResult(group, success);
				break;
			case Creat_Game_Role_Room:
				onCreatGameRoleRoomResult(group, success);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onFetchAllGroupInfoRes(List<Group> arg0, boolean arg1) {
		Log.d(TAG, "onFetchAllGroupInfoRes");
	}

	@Override
	public void onIncomingCall(Call arg0) {
		Log.d(TAG, "onIncomingCall");
	}

	@Override
	public void onIncomingGroupCall(GroupCall arg0) {
		Log.d(TAG, "onIncomingGroupCall");
	}

	@Override
	public void onMissIncomingCall(String arg0) {
		Log.d(TAG, "onMissIncomingCall");
	}

	@Override
	public void onUserQueryResult(String arg0, YYMobileSDK.UserState arg1) {
		Log.d(TAG, "onUserQueryResult");
	}

	// ------------------------------日志回调相关----------------------------------
	private class LogCallback implements ILogCallback {
		/**
		 * Both log overrides are empty, so SDK log output set in loginVoice is discarded.
		 */
		@Override
		public void onLog(int level, String tag, String msg) {

		}

		@Override
		public void onLogThrow(int level, String tag,
				String msg, Throwable throwable) {
		}
	}

	// -------------------------------群成员组语音会话唯一实现接口----------------------------------
	private class GroupCallListener implements IGroupCallListener {
		/**
		 * Connecting and end events are only logged; the state they report is read later through
		 * getGroupCallState in joinWeihuiRoom.
		 */
		@Override
		public void onGroupCallConnecting(GroupCall arg0) {
			Log.d(TAG, "onGroupCallConnecting");
		}

		@Override
		public void onGroupCallEnd(GroupCall arg0) {
			Log.d(TAG, "onGroupCallEnd");
		}

		/**
		 * 主要方法说明 群成员组语音会话连接成功后的回调函数
		 */
		@Override
		public void onGroupCallEstablished(GroupCall groupCall) {
			Log.d(TAG, "onGroupCallEstablished");
			switch (mActionRoomType) {
			case Join_Game_Room:
				Log.d(TAG, "\u52a0\u5165\u6e38\u620f\u8bed\u97f3\u623f\u95f4\u6210\u529f");
				cancleLogoutSDKTimer();
				// The listener is moved from the stored call to the call the SDK passed in, which
				// then becomes mGroupCall.
				mGroupCall.removeGroupCallListener(mGroupCallListener);
				mGroupCall = groupCall;
				mGroupCall.addGroupCallListener(mGroupCallListener);
				AudioController audioController = mGroupCall
						.getAudioController();
				if (audioController != null) {
					if (isOpenMicrophone) {
						Log.d(TAG, "\u5f00\u542f\u9ea6\u514b\u98ce");
						audioController.unmuteAudio();
					} else {
						Log.d(TAG, "\u4e0d\u5f00\u542f\u9ea6\u514b\u98ce");
						audioController.muteAudio();
					}
					SetAudioSpeak(audioController);
				}
				isJoiningRoom = false;
				isReconnected = false;
				ServiceVoiceHandlerCallback.onJoinRoomSuccess(1);
				break;
			case Creat_Game_Room:
				cancleLogoutSDKTimer();
				// More than one stored id means both role rooms exist; otherwise the whole create
				// is retried once and then reported as onCreatVoiceRoomFailed.
				if (mGameRoleRoomIds.size() > 1) {
					mGroupCall = groupCall;
					isReconnected = false;
					Log.d(TAG, "\u89d2\u8272\u623f\u95f4ID\u8d85\u8fc72\u4e2a\uff0c\u5f80\u672c\u5730\u670d\u52a1\u5668\u53d1\u9001\u521b\u5efa\u8bed\u97f3\u623f\u95f4\u6210\u529f\u8bf7\u6c42");
					AudioController au = mGroupCall.getAudioController();
					if (au != null) {
						SetAudioSpeak(au);
					}
					// From here the room counts as joined, so later group and call callbacks are
					// handled as main-room events.
					mActionRoomType = ActionRoomType.Join_Game_Room;
					String killerRoomId = mGameRoleRoomIds.get(0);
					String policeRoomId = mGameRoleRoomIds.get(1);
					ServiceVoiceHandlerCallback.onCreatRoomSuccess(
							mWeihuiRoomId, killerRoomId, policeRoomId,
							mLocalRoomId, mRoomName, mIsEnterGroupCall,
							mMemberCount, mIsRandomseat, mPassword,
							mIsShowDeadRole);
				} else {
					if (!isReconnected) {
						isReconnected = true;
						creatGameRoom(mLocalRoomId, mRoomName, mMemberCount,
								mIsEnterGroupCall, mIsRandomseat, mPassword,
								mIsShowDeadRole);
					} else {
						ServiceVoiceHandlerCallback.onCreatVoiceRoomFailed();
						cancleLogoutSDKTimer();
					}
				}
				break;
			case Join_Game_Role_Room:
				Log.d(TAG, "\u52a0\u5165\u89d2\u8272\u6210\u5458\u8bed\u97f3\u623f\u95f4\u6210\u529f");
				cancleLogoutSDKTimer();
				// As for the main room, the listener moves to the call passed in, which replaces
				// mTempGroupCall.
				mTempGroupCall.removeGroupCallListener(mGroupCallListener);
				mTempGroupCall = groupCall;
				mTempGroupCall.addGroupCallListener(mGroupCallListener);
				AudioController au = mTempGroupCall.getAudioController();
				if (au != null) {
					if (isOpenMicrophone) {
						Log.d(TAG, "\u5f00\u542f\u9ea6\u514b\u98ce");
						au.unmuteAudio();
					} else {
						Log.d(TAG, "\u4e0d\u5f00\u542f\u9ea6\u514b\u98ce");
						au.muteAudio();
					}
					SetAudioSpeak(au);
				}
				isJoiningRoom = false;
				isReconnected = false;
				ServiceVoiceHandlerCallback.onJoinTempRoomSuccess(1);
				break;
			default:
				break;
			}

		}

		@Override
		public void onGroupCallMemberStateChange(GroupCall arg0) {
			Log.d(TAG, "onGroupCallMemberStateChange");
		}

		@Override
		public void onGroupCallPeerNotAliveChange(GroupCall arg0) {
			Log.d(TAG, "onGroupCallPeerNotAliveChange");
		}

		@Override
		public void onGroupCallReConnecting(GroupCall arg0) {
			Log.d(TAG, "onGroupCallReConnecting");
			// Marks the call as reconnected so that the next join rebuilds the group and call
			// rather than reusing them.
			isGroupCallReconnected = true;
		}

		@Override
		public void onGroupCallSpeakerVolumeChange(GroupCall groupCall, boolean speaking) {
			synchronized (this) {
				// Reports whether the local user is speaking to the game side on every volume
				// change.
				ServiceVoiceHandlerCallback.onGetMySpeakState(speaking);
			}
		}

		@Override
		public void onGroupCallSpeakersChange(GroupCall groupCall) {
			synchronized (this) {
				// Builds the list of user names currently speaking and passes it on in that order.
				List<Group.GroupMember> members = groupCall
						.getGroupSpeakerMembers();
				List<String> userNames = new ArrayList<String>();
				for (Group.GroupMember member : members) {
					Log.d(TAG, "member.mUserName = " + member.mUserName);
					userNames.add(member.mUserName);
				}
				ServiceVoiceHandlerCallback.onGetGroupCallSpeakersChange(userNames);
			}
		}

	}

	// --------------------------群接口监听----------------------------------
	private class GroupListener implements IGroupListener {

		@Override
		public void onCreateGroupResult(Group arg0, boolean arg1, int arg2,
				int arg3) {
			Log.d(TAG, "onUserQueryResult");
		}

		@Override
		public void onGetGroupExtensionRes(Group arg0, boolean arg1, int arg2,
				String arg3) {
			Log.d(TAG, "onGetGroupExtensionRes");
		}

		@Override
		public void onGetMyRoleResult(Group arg0,
				Group.GroupMember.GroupRole arg1) {
			Log.d(TAG, "onGetMyRoleResult");
		}

		@Override
		public void onGroupStateChange(Group arg0) {
			Log.d(TAG, "onGroupStateChange");
		}

		@Override
		public void onInviteGroupResult(Group arg0, boolean arg1, int arg2,
				List<String> arg3, int arg4) {
			Log.d(TAG, "onInviteGroupResult");
		}

		/**
		 * 主要方法说明 加入房间的回调（加入房间后请求加入语音）
		 */
		@Override
		public void onJoinGroupResult(Group group, boolean success) {
			Log.d(TAG, "onJoinGroupResult");
			// Routes the join result by pending action; create and leave actions ignore it.
			if (mActionRoomType != null) {
				switch (mActionRoomType) {
				case Join_Game_Room:
					onJoinGameRoomResult(group, success);
					break;
				case Join_Game_Role_Room:
					onJoinGameRoleRoomResult(group, success);
					break;
				default:
					break;
				}
			}
		}

		private void onJoinGameRoomResult(Group group, boolean success) {
			Log.d(TAG, "onJoinGameRoomResult");
			if (success && group != null) {
				Log.d(TAG, "\u52a0\u5165\u6e38\u620f\u623f\u95f4\u6210\u529f");
				mGroup = group;
				// Voice is requested right after the group join; success is reported later by
				// onGroupCallEstablished.
				mGroupCall = mGroup.requestJoinGroupCall();
				if (mGroupCall != null) {
					isReconnected = false;
					mGroupCall.addGroupCallListener(mGroupCallListener);
				} else {
					Log.d(TAG, "\u52a0\u5165\u8bed\u97f3\u6e38\u620f\u623f\u95f4\u5931\u8d25");
					if (!isReconnected) {
						Log.d(TAG, "\u91cd\u65b0\u52a0\u5165\u8bed\u97f3\u6e38\u620f\u623f\u95f4");
						isReconnected = true;
						// The retry passes the join gate because mActionRoomType is still
						// Join_Game_Room.
						joinWeihuiRoom(mWeihuiRoomId, mIsEnterGroupCall);
					} else {
						isJoiningRoom = false;
						ServiceVoiceHandlerCallback.onJoinVoiceRoomFailed();
						cancleLogoutSDKTimer();
					}
				}
			} else {
				Log.d(TAG, "\u52a0\u5165\u6e38\u620f\u6587\u672c\u623f\u95f4\u5931\u8d25");
				if (!isReconnected) {
					Log.d(TAG, "\u91cd\u65b0\u52a0\u5165\u6e38\u620f\u6587\u672c\u623f\u95f4");
					isReconnected = true;
					joinWeihuiRoom(mWeihuiRoomId, mIsEnterGroupCall);
				} else {
					isJoiningRoom = false;
					ServiceVoiceHandlerCallback.onJoinTextRoomFailed();
					cancleLogoutSDKTimer();
				}
			}
		}

		private void onJoinGameRoleRoomResult(Group group, boolean success) {
			Log.d(TAG, "onJoinGameRoleRoomResult");
			if (success && group != null) {
				Log.d(TAG, "\u52a0\u5165\u89d2\u8272\u6210\u5458\u623f\u95f4\u6210\u529f");
				mTempGroup = group;
				// Same as the main room: request the role call, with success reported when it is
				// established.
				mTempGroupCall = mTempGroup.requestJoinGroupCall();
				if (mTempGroupCall != null) {
					isReconnected = false;
					mTempGroupCall.addGroupCallListener(mGroupCallListener);
				} else {
					Log.d(TAG, "\u52a0\u5165\u8bed\u97f3\u89d2\u8272\u6210\u5458\u623f\u95f4\u5931\u8d25");
					if (!isReconnected) {
						isReconnected = true;
						Log.d(TAG, "\u91cd\u65b0\u52a0\u5165\u89d2\u8272\u6210\u5458\u623f\u95f4");
						// A null call gets one retry of the whole role join; a second null reports
						// onJoinTempVoiceRoomFailed.
						joinGameRoleRoom(mWeihuiRoomId, mGameRoleRoomId);
					} else {
						isJoiningRoom = false;
						ServiceVoiceHandlerCallback.onJoinTempVoiceRoomFailed();
						cancleLogoutSDKTimer();
					}
				}
			} else {
				Log.d(TAG, "\u52a0\u5165\u89d2\u8272\u6210\u5458\u623f\u95f4\u5931\u8d25");
				if (!isReconnected) {
					Log.d(TAG, "\u91cd\u65b0\u52a0\u5165\u89d2\u8272\u6210\u5458\u623f\u95f4");
					isReconnected = true;
					joinGameRoleRoom(mWeihuiRoomId, mGameRoleRoomId);
				} else {
					isJoiningRoom = false;
					ServiceVoiceHandlerCallback.onJoinTempTextRoomFailed();
					cancleLogoutSDKTimer();
				}
			}
		}

		@Override
		public void onKickGroupResult(Group arg0, boolean arg1, int arg2) {
			Log.d(TAG, "onKickGroupResult");
		}

		/**
		 * 主要方法说明 离开房间的回调（创建杀手或警察成员房间、离开游戏房间）
		 */
		@Override
		public void onLeaveGroupResult(Group group, boolean success, int resCode) {
			Log.d(TAG, "onLeaveGroupResult");
			if (success) {
				if (mActionRoomType != null) {
					switch (mActionRoomType) {
					case Join_Game_Room:// 离开杀手或警察成员房间
						// A leave finishing while a main-room join is the current action only
						// clears the leaving flag.
						isLeavingRoom = false;
						break;
					case Creat_Game_Role_Room:// 离开局部语音环境
						// Part of the create chain: the role room just left has had its call
						// dropped.
						resetTempGroupCallNull();
						// Example: after KillerRoom the list holds 1 id, which is not 2, so
						// PoliceRoom is created next; after PoliceRoom it holds 2, so the chain
						// finishes here.
						if (mGameRoleRoomIds.size() == mGameRoleRoomNames.length) {
							// With voice requested, the main call is joined and
							// onGroupCallEstablished reports the created room; otherwise success
							// is reported right away.
							if (mIsEnterGroupCall == 1) {
								Log.d(TAG, "\u6e38\u620f\u623f\u95f4\u5f00\u59cb\u52a0\u5165\u8bed\u97f3");
								resetGroupCallNull();
								mTempGroup.removeGroupListener(mGroupListenter);
								mTempGroup = null;
								mGroup.addGroupListener(mGroupListenter);
								mGroupCall = mGroup.requestJoinGroupCall();
								if (mGroupCall != null) {
									// Switched back to Creat_Game_Room so that
									// onGroupCallEstablished takes the create branch and reports
									// the room.
									mActionRoomType = ActionRoomType.Creat_Game_Room;
									mGroupCall
											.addGroupCallListener(mGroupCallListener);
								} else {
									Log.d(TAG, "\u6e38\u620f\u623f\u95f4\u52a0\u5165\u8bed\u97f3\u5931\u8d25");
									ServiceVoiceHandlerCallback
											.onCreatVoiceRoomFailed();
									cancleLogoutSDKTimer();
								}
							} else {
								// No voice call will follow, so the watchdog is cancelled here.
								cancleLogoutSDKTimer();
								mTempGroup.removeGroupListener(mGroupListenter);
								mTempGroup = null;
								mGroup.addGroupListener(mGroupListenter);
								mActionRoomType = ActionRoomType.Join_Game_Room;
								Log.d(TAG, "\u6e38\u620f\u623f\u95f4\u4e0d\u52a0\u5165\u8bed\u97f3\uff0c\u5f80\u672c\u5730\u670d\u52a1\u5668\u53d1\u9001\u521b\u5efa\u623f\u95f4\u6210\u529f\u8bf7\u6c42");
								String killerRoomId = mGameRoleRoomIds.get(0);
								String policeRoomId = mGameRoleRoomIds.get(1);
								ServiceVoiceHandlerCallback.onCreatRoomSuccess(
										mWeihuiRoomId, killerRoomId, policeRoomId,
										mLocalRoomId, mRoomName, mIsEnterGroupCall,
										mMemberCount, mIsRandomseat, mPassword,
										mIsShowDeadRole);
							}
						} else {
							mTempGroup.removeGroupListener(mGroupListenter);
							mTempGroup = null;
							// Index 1 becomes the second role room; its result returns through
							// onCreatGameRoleRoomResult.
							mRoleRoomName = mGameRoleRoomNames[1];
							creatGameRoleRoom(mRoleRoomName);
						}
						break;
					case Leave_Game_Role_Room:
						// The role room has been left, so the handler returns to idle.
						if (mTempGroup != null) {
							mTempGroup.removeGroupListener(mGroupListenter);
							mTempGroup = null;
						}
						isLeavingRoom = false;
						mActionRoomType = null;
						break;
					case Leave_Game_Room:
						Log.d(TAG, "\u79bb\u5f00\u6e38\u620f\u623f\u95f4\u6210\u529f");
						// The main room is gone; if a role room is still held it is left next
						// through leaveGameRoleRoomWithPrivate.
						if (mGroup != null) {
							mGroup.removeGroupListener(mGroupListenter);
							mGroup = null;
						}
						if (mTempGroup != null) {
							// Attaches the listener again so the role-room leave result also
							// arrives here.
							mTempGroup.addGroupListener(mGroupListenter);
							leaveGameRoleRoomWithPrivate();
						} else {
							isLeavingRoom = false;
							mActionRoomType = null;
						}
						break;
					default:
						break;
					}
				}
			} else {
				// Any failed leave clears both flags so that later joins and leaves are not
				// blocked.
				isJoiningRoom = false;
				isLeavingRoom = false;
				switch (mActionRoomType) {
				case Leave_Game_Room:
					Log.d(TAG, "\u79bb\u5f00\u6e38\u620f\u623f\u95f4\u5931\u8d25");
					break;
				case Creat_Game_Role_Room:
					Log.d(TAG, "\u79bb\u5f00\u89d2\u8272\u6210\u5458\u623f\u95f4\u5931\u8d25");
					break;
				default:
					break;
				}
			}

		}

		@Override
		public void onMembersChange(Group arg0) {
			Log.d(TAG, "onMembersChange");
		}

		/**
		 * 主要方法说明 消息回调
		 */
		@Override
		public void onMessageEvent(Group group, String sender, byte[] content,
				long time, YYMobileSDK.MSG_DIRECTION direction,
				YYMobileSDK.MSG_FAILED_REASON reason) {
			Log.d(TAG, "onMessageEvent");
			Log.d(TAG, "sender = " + sender);
			Log.d(TAG, "reason = " + reason);
			// Only delivered or server-received messages are passed on; events with any other
			// reason are only logged.
			if (reason == YYMobileSDK.MSG_FAILED_REASON.MSG_DONE_SERVER_RECEIVED
					|| reason == YYMobileSDK.MSG_FAILED_REASON.MSG_DONE) {

				String message = new String(content);
				Log.d(TAG, "onMessageEvent\u4e0bmessage = " + message);
				ServiceVoiceHandlerCallback.onGetMessage(sender, message);

			}
		}

		@Override
		public void onNotifyGroupExtensionChange(Group arg0, String arg1,
				String arg2) {
			Log.d(TAG, "onNotifyGroupExtensionChange");
		}

		@Override
		public void onNotifyGroupFlagChange(Group arg0) {
			Log.d(TAG, "onNotifyGroupFlagChange");
		}

		@Override
		public void onNotifyGroupJoin(Group arg0, List<String> arg1) {
			Log.d(TAG, "onNotifyGroupJoin");
		}

		@Override
		public void onNotifyKickedUser(Group arg0, String arg1) {
			Log.d(TAG, "onNotifyKickedUser");
		}

		@Override
		public void onNotifyUserLeave(Group arg0, String arg1) {
			Log.d(TAG, "onNotifyUserLeave");
		}

		@Override
		public void onPulledMembersRes(Group arg0, boolean arg1, int arg2) {
			Log.d(TAG, "onPulledMembersRes");
		}

		@Override
		public void onUpdateGroupAliasRes(Group arg0, boolean arg1, int arg2,
				String arg3) {
			Log.d(TAG, "onUpdateGroupAliasRes");
		}

		@Override
		public void onUpdateGroupExtensionRes(Group arg0, boolean arg1,
				int arg2, String arg3) {
			Log.d(TAG, "onUpdateGroupExtensionRes");
		}

		@Override
		public void onUpdateGroupFlagRes(Group arg0, boolean arg1, int arg2,
				int arg3, int arg4, List<String> arg5) {
			Log.d(TAG, "onUpdateGroupFlagRes");
		}

		@Override
		public void onUpdateNameNotify(Group arg0) {
			Log.d(TAG, "onUpdateNameNotify");
		}

		@Override
		public void onUpdateNameRes(Group arg0, boolean arg1, int arg2) {
			Log.d(TAG, "onUpdateNameRes");
		}

	}

	// --------------------------监听耳机的广播监听者--------------------------
	public static class HeadsetPlugListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the main-room call is rerouted; a role-room call keeps the routing set when it
			// was joined.
			if (mGroupCall != null) {
				if (intent.hasExtra("state")) {
					// State 0 means unplugged, so sound goes to the loudspeaker; state 1 means
					// plugged, so the loudspeaker is turned off. The default 2 matches neither
					// case.
					if (intent.getIntExtra("state", 2) == 0) {
						AudioController audioController = mGroupCall
								.getAudioController();
						audioController.enableAudioSpeaker();
					} else if (intent.getIntExtra("state", 2) == 1) {
						AudioController audioController = mGroupCall
								.getAudioController();
						audioController.disableAudioSpeaker();
					}
				}
			}
		}
	};
}
