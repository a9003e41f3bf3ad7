/*
 * Calls the script method of the same name for each voice-service event. Every public method
 * passes its arguments to call, which joins them with commas. appendValue renders each argument as
 * a JavaScript literal and recurses into lists, so strings, numbers, booleans, null and string
 * lists all reach the script as values.
 */
package com.duowan.voicegame.callback;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 语音服务结果回调：每个方法把结果作为一行脚本交给 JavaScript 引擎
 * （游戏一侧收到的是 ServiceVoiceHandlerCallback.<方法名>(参数...)）
 */
public class ServiceVoiceHandlerCallback {
	private static final String JS_OBJECT = "ServiceVoiceHandlerCallback";

	private static void call(String method, Object... args) {
		StringBuilder sb = new StringBuilder(JS_OBJECT).append('.').append(method).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			appendValue(sb, args[i]);
		}
		Cocos2dxJavascriptJavaBridge.evalString(sb.append(");").toString());
	}

	private static void appendValue(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof List) {
			sb.append('[');
			List<?> list = (List<?>) v;
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				appendValue(sb, list.get(i));
			}
			sb.append(']');
		} else {
			// Anything else, strings included, becomes a double-quoted literal built from
			// toString.
			String s = v.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Quotes and backslashes are escaped so a value cannot end the literal early.
				// Control characters become four-digit hex escapes, so a newline (0x0a) becomes
				// backslash-u000a. U+2028 and U+2029 are escaped as well, because older JavaScript
				// treats them as line breaks inside strings.
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	public static void onLoginVoiceServiceFailed() {
		call("onLoginVoiceServiceFailed");
	}

	public static void onConnectClientError() {
		call("onConnectClientError");
	}

	public static void onConnectTimeOutVoiceService() {
		call("onConnectTimeOutVoiceService");
	}

	public static void onCreatRoomSuccess(String weihuiRoomId, String killerRoomId, String policeRoomId,
			String localRoomId, String roomName, int isEnterGroupCall, int memberCount, int isRandomseat,
			String password, int isShowDeadRole) {
		// The script side receives these ten arguments by position, in this order.
		call("onCreatRoomSuccess", weihuiRoomId, killerRoomId, policeRoomId, localRoomId, roomName,
				isEnterGroupCall, memberCount, isRandomseat, password, isShowDeadRole);
	}

	public static void onCreatTextRoomFailed() {
		call("onCreatTextRoomFailed");
	}

	public static void onCreatTempTextRoomFail() {
		call("onCreatTempTextRoomFail");
	}

	public static void onCreatVoiceRoomFailed() {
		call("onCreatVoiceRoomFailed");
	}

	public static void onJoinRoomSuccess(int result) {
		call("onJoinRoomSuccess", result);
	}

	public static void onJoinTextRoomFailed() {
		call("onJoinTextRoomFailed");
	}

	public static void onJoinVoiceRoomFailed() {
		call("onJoinVoiceRoomFailed");
	}

	public static void onJoinTempRoomSuccess(int result) {
		call("onJoinTempRoomSuccess", result);
	}

	public static void onJoinTempTextRoomFailed() {
		call("onJoinTempTextRoomFailed");
	}

	public static void onJoinTempVoiceRoomFailed() {
		call("onJoinTempVoiceRoomFailed");
	}

	public static void onGetMySpeakState(boolean speaking) {
		call("onGetMySpeakState", speaking);
	}

	public static void onGetGroupCallSpeakersChange(List<String> userNames) {
		call("onGetGroupCallSpeakersChange", userNames);
	}

	public static void onGetMessage(String sender, String message) {
		call("onGetMessage", sender, message);
	}
}
