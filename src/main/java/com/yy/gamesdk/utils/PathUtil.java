/*
 * Picks a writable root directory for the SDK's files and builds file paths under it. External
 * storage is used when it is mounted; otherwise an app-private directory is used.
 */
package com.yy.gamesdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtil {
	/** 默认根目录 */
	private static final String ROOT_DIR_NAME = "YYGame";
	
	/** 文件分隔符(/)转义字符 */
	public static String SEP = "/";
	
	/**
	 * 获得可用根目录
	 * @return
	 */
	public static String getAvailableStoragePath() {
		String path = null;
		
		if (isSDCardAvailable()) {
			path = getSDCardStoragePath();
		} else {
			path = getDataStoragePath();
		}
		
		File f = new File(path);
		// mkdir creates only the last directory level; the internal path already exists, because
		// getDir creates it.
		if (!f.exists()) {
			f.mkdir();
		}
		
		return path;
	}
	
	/**
	 * SDCard是否可用
	 * @return
	 */
	public static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * SDCard存储路径
	 * @return
	 */
	public static String getSDCardStoragePath() {                                                                     
		// This path ends with the separator, like the internal one, so callers can append file
		// names directly.
		return Environment.getExternalStorageDirectory()
				.getAbsolutePath() + SEP + ROOT_DIR_NAME +  SEP;
	
	}

	/**
	 * 应用程序内部存储路径
	 * @return
	 */
	public static String getDataStoragePath() {
		Context ctx = util.getGlobalApplicationContext();
		File f = ctx.getDir(ROOT_DIR_NAME, Context.MODE_PRIVATE);
		return f.getAbsolutePath() + SEP;
		
	}
	/**
	 * 获取用户信息文件保存路径<br/>
	 * @return
	 */
	
	public static String getUserInfoPath(){
		// Example: with external storage mounted, this gives the external root followed by
		// "/YYGame/userinfo".
		return getAvailableStoragePath()+"userinfo";		
		
	}
}
