package com.yy.sdk.util;

/**
 * Chat ids: a 1v1 chat's id is the peer uid, unsigned, with bit 32 clear; a group's id (gid)
 * carries its session id (sid) in the low 32 bits.
 */
public class ChatUtils {
	public static long genChatIdByUid(int uid) {
		return uid & 0xFFFFFFFFL;
	}

	public static int getSidFromChatId(long gid) {
		return (int) (gid & 0xFFFFFFFFL);
	}
}
