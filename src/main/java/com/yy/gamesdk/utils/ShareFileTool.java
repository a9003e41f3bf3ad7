package com.yy.gamesdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ShareFileTool {
	private final static String CHANNEL_TAG = "channelid";
	private final static String CHANNELDESC_TAG = "channeldesc";

	public static final String SHARED_FILE 		   = "yygamesdksharedata.mp3";
	public static final String PROVIDER_EXT 			= ".yygamesdkprovider";
	
	/**
	 * Static cache shared by both getters; a failed open leaves it null, so each later call tries
	 * the provider again.
	 */
	private static SdkSharedDataParser sd = null;
	
	private static SdkSharedDataParser getSharedData(Context context) {
		SdkSharedDataParser tmp_sd = null; 
		if(context != null) {
			String s = "content://"+context.getPackageName()+PROVIDER_EXT+"/"+SHARED_FILE;
			Uri u = Uri.parse(s);
			AssetFileDescriptor fileDescriptor = null;
			ContentResolver contentResolver = context.getContentResolver();
			try {
				// A missing provider or file throws here, and the exception is swallowed, giving
				// null.
				fileDescriptor = contentResolver.openAssetFileDescriptor(u, "r");
				if(fileDescriptor != null) {
					InputStream is = fileDescriptor.createInputStream();
					tmp_sd = new SdkSharedDataParser(is);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return tmp_sd;
	}
	
	public static String getChannel(Context context) {
		String channel = null;
		
		if( sd == null ) {
			sd = getSharedData(context); 
		}
		
		if (null != sd ) {
			channel = sd.getString(CHANNEL_TAG);
		}
		
		SharedPreferences sp = util.getSharedPreferences();
		if (sp != null) {
			// Example: a file value of "1001" is returned and saved; an empty or missing value
			// returns the saved value, or "" if none is saved; if preferences are unavailable, the
			// value read from the file, possibly null, is returned unchanged.
			if (channel == null || channel.length() == 0){
				channel = sp.getString(CHANNEL_TAG, "");
			}
			else {
				sp.edit().putString(CHANNEL_TAG, channel).commit();
			}
		}		

		return channel;
	}

	public static String getChannelDesc(Context context) {
		String channeDesc = null;
		
		if( sd == null ) {
			sd = getSharedData(context); 
		}
		
		if (null != sd) {
			channeDesc = sd.getString(CHANNELDESC_TAG);
		}
		
		SharedPreferences sp = util.getSharedPreferences();
		if (sp != null) {
			if (channeDesc == null || channeDesc.length() == 0){
				channeDesc = sp.getString(CHANNELDESC_TAG, "");
			} else {
				sp.edit().putString(CHANNELDESC_TAG, channeDesc).commit();
			}
		}

		return channeDesc;
	}
}
