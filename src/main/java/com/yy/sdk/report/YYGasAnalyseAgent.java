/*
 * Game-analytics agent that keeps the report session in step with the game code, server zone,
 * referral data and essential info. Each setter checks its argument on the caller thread and then
 * queues a Task on mTaskEngine. That task merges mSession into mSessionBuilder, changes fields and
 * builds a fresh mSession, so each task sees the session left by the tasks queued before it. A
 * change of game code or zone renews the session first, and heartbeats will not start until a game
 * code is in the session.
 */
package com.yy.sdk.report;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.common.EssentialInfo;
import com.yy.sdk.report.engine.Task;
import com.yy.sdk.report.utils.ConstDefine;

/**
 * 欢乐游戏分析统计组件
 */
public class YYGasAnalyseAgent extends YYBaseAnalyseAgent {

	public YYGasAnalyseAgent(Context context) {
		super(context);
	}

	/**
	 * （可选）设置用户所在的游戏服务器
	 * 
	 * @param gameZone
	 */
	@Override
	public void setGameServiceZone(final String gameZone) {

		// An empty zone is ignored silently, unlike setGameCode, which throws on an empty code.
		if(TextUtils.isEmpty(gameZone)) {
			return;
		}

		mTaskEngine.add(new Task("setGameServiceZone()") {
			@Override
			public void execute() {
				mSessionBuilder.mergeFrom(mSession);
				// A new session is started only when a zone was already set and differs. The first
				// value, or a repeat of the same value, keeps the current session. Checked here, so
				// zones queued earlier are already in.
				if (!TextUtils.isEmpty(mSessionBuilder.getGse()) && !mSessionBuilder.getGse().equals(gameZone)) {
					renewSession();
				}
				mSessionBuilder.setGse(gameZone);
				mSession = mSessionBuilder.build();
			}
		});
	}

	@Override
	protected void startHeartBeat() {

		// The game code checked here is set from a non-empty info.gamecode by the task in
		// setEssentialInfo just before that task calls this method.
		if(TextUtils.isEmpty(mSession.getGam())) {
			throw new RuntimeException("please call the method of setEssentialInfo() to set basic info.");
		}

		super.startHeartBeat();
	}

	public void setGameCode(final String gameCode) {

		if(TextUtils.isEmpty(gameCode)) {
			throw new RuntimeException("the param of method setGameCode() could't be empty value.");
		}

		mTaskEngine.add(new Task("setGameCode()") {
			@Override
			public void execute() {
				mSessionBuilder.mergeFrom(mSession);
				// A different, non-empty previous code starts a new session; checked here, so codes
				// queued earlier are already in.
				if (!TextUtils.isEmpty(mSessionBuilder.getGam()) && !mSessionBuilder.getGam().equals(gameCode)) {
					renewSession();
				}
				mSessionBuilder.setGam(gameCode);
				mSession = mSessionBuilder.build();
			}
		});
	}

	/**
	 * 设置SDK集成中的基本参数信息
	 *
	 * @see EssentialInfo
	 */
	@Override
	public void setEssentialInfo(final EssentialInfo info) {

		mEssentialInfo = info;

		// A null info throws NullPointerException here, and each empty required field throws with
		// its own message; in both cases mEssentialInfo, assigned above, still holds the rejected
		// info.
		if(TextUtils.isEmpty(info.gamecode)) {
			throw new RuntimeException("the variable gamecode of parm (EssentialInfo)info couldn't be null.");
		}
		if(TextUtils.isEmpty(info.channel)) {
			throw new RuntimeException("the variable channel of parm (EssentialInfo)info couldn't be null.");
		}
		if(TextUtils.isEmpty(info.product)) {
			throw new RuntimeException("the variable product of parm (EssentialInfo)info couldn't be null.");
		}
		if(TextUtils.isEmpty(info.rso)) {
			throw new RuntimeException("the variable rso of parm (EssentialInfo)info couldn't be null.");
		}

		mTaskEngine.add(new Task( "setChannel()" ) {

			@Override
			public void execute() {
				mSessionBuilder.mergeFrom( mSession );
				if (!TextUtils.isEmpty(mSessionBuilder.getGam()) && !mSessionBuilder.getGam().equals(info.gamecode)) {
					renewSession();
				}
				mSessionBuilder.setCha(info.channel);
				mSessionBuilder.setRso(info.rso);
				mSessionBuilder.setPro(info.product);
				mSessionBuilder.setGam(info.gamecode);
				mSession = mSessionBuilder.build();
				// Started only after the session holding the game code is built, so the check in
				// startHeartBeat passes.
				startHeartBeat();
			}
		});

		// Runs on the caller thread right after queueing, so it may run before the queued task has
		// built the new session.
		initReportProcesser();
	}

	/**
	 * 设置当前用户来源的数据
	 */
	@Override
	public void setReference(final String ref) {

		if(TextUtils.isEmpty(ref)) {
			return;
		}

		mTaskEngine.add(new Task("setReference()") {
			@Override
			public void execute() {
				mSessionBuilder.mergeFrom(mSession);
				mSessionBuilder.setRef(ref);
				mSession = mSessionBuilder.build();
			}
		});
	}

	/**
	 * 设置当前用户来源的描述信息
	 * 
	 * @param refdes
	 */
	@Override
	public void setRefDescription(final String refdes) {

		if(TextUtils.isEmpty(refdes)) {
			return;
		}

		mTaskEngine.add(new Task("setRefDescription()") {
			@Override
			public void execute() {
				mSessionBuilder.mergeFrom(mSession);
				mSessionBuilder.setRefDesc(refdes);
				mSession = mSessionBuilder.build();
			}
		});
	}

	@Override
	protected void initParams(Context context) {
		super.initParams(context);

		// The data type is fixed to the game constant, the same one getDataType returns.
		mSessionBuilder.setDty(ConstDefine.DATA_TYPE_GAS);
		mSession = mSessionBuilder.build();
	}

	@Override
	public String getDataType() {
		return ConstDefine.DATA_TYPE_GAS;
	}
}
