/*
 * Keeps per-user strings in one private SharedPreferences file. Each key is a fixed prefix
 * followed by the yyuid, so each user's values are kept separate.
 */
package com.yy.android.sdkServices;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按 yyuid 保存服务器时间 s_time 与客户端随机数 c_nonce，用于本地生成中转票据
 */
public class SharedPreferencesHelper {
    private static final String PREFS = "udb_sdk_services";
    private static final String S_TIME = "s_time_";
    private static final String C_NONCE = "c_nonce_";

    public static void saveS_time(Context context, String value, String yyuid) {
        // commit writes synchronously on the calling thread before returning.
        prefs(context).edit().putString(S_TIME + yyuid, value).commit();
    }

    public static String getS_time(Context context, String yyuid) {
        // Returns the empty string when nothing was saved for that yyuid.
        return prefs(context).getString(S_TIME + yyuid, "");
    }

    public static String getC_nonce(Context context, String yyuid) {
        return prefs(context).getString(C_NONCE + yyuid, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
