/*
 * Serves as the static entry point of the SDK. It hands out one shared client, reports the SDK
 * version, checks the host app's manifest, and registers or unregisters connectivity broadcast
 * receivers. The nested enums turn raw integer codes from the native layer or from broadcasts into
 * typed values, and each falls back to a default when the code is unknown. The version caches, the
 * client singleton and the receiver flags are static state shared across the process; every method
 * that changes them is synchronized on the class. Call initNetworkReceiver and
 * deinitNetworkReceiver in pairs, because each one only acts when the flag is in the opposite
 * state.
 */
package com.yy.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.yy.sdk.service.YYReceiver;
import com.yy.sdk.util.LogUI;
import com.yy.sdk.util.NetworkReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class YYMobileSDK
{
    public final static String VERSION = "v1.2.18.0";

    /**
     * Fallback for getVersionCode, used when the build-info class is missing or its versionCode
     * cannot be read as an integer.
     */
    public final static int VERSION_CODE = 16912896;

    /**
     * Lazily filled caches for the two version getters; null and 0 mean the value has not been
     * resolved yet.
     */
    private static String sVersionName = null;
    private static int sVersionCode = 0;

    private static final String TAG = YYMobileSDK.class.getSimpleName();

    /**
     * Process-wide client returned by getSDKClient, created on its first call.
     */
    private static YYMobileClient sInstance = null;

    /**
     * Extra keys that senders and receivers of SDK broadcasts must share exactly, since intents
     * carry values under these strings.
     */
    public final static String BROADCAST_KEY_CALL_ID = "call_id";
    public final static String BROADCAST_KEY_MESSAGE_ID = "message_id";
    public final static String BROADCAST_KEY_MESSAGE_RES = "message_res";
    public final static String BROADCAST_KEY_MESSAGE_VALUE = "message_value";
    public final static String BROADCAST_KEY_USER_ID = "user_id";

    public enum TrasmitMessageRes
    {
        E_RES_SUC(0),
        E_RES_SERVER_USER_OFFLINE(1),
        E_RES_SERVER_USER_NO_REGISTER(2),
        E_RES_SERVER_QUERY_TIMEOUT(3),
        E_RES_CLIENT_SEND_TIMEOUT(4);

        private int mVal;
        TrasmitMessageRes(final int val) { mVal = val; }
        public int intValue() { return mVal; }
        /**
         * Scans the constants linearly and returns E_RES_SUC for any unknown code, so fromInt(7)
         * reads as success rather than failing.
         */
        public static TrasmitMessageRes fromInt(final int val)
        {
            TrasmitMessageRes aRes = E_RES_SUC;
            for (final TrasmitMessageRes res: TrasmitMessageRes.values()) {
                if (res.intValue() == val) {
                    aRes = res;
                    break;
                }
            }
            return aRes;
        }
    }

    public enum ClientError
    {
        E_APP_VERIFY_FAIL,
        E_USER_VERIFY_FAIL,
        E_APP_BLACKLIST,
        E_USER_BLACKLIST,
        E_NETWORK_UNAVAILABLE,
        E_SERVER_CONNECT_FAIL,
        E_UNKNOWN,
        ;

        /**
         * Translates native error codes into the coarser public categories; several codes (2, 10,
         * 11, 13) collapse into E_SERVER_CONNECT_FAIL. Keys 1 and 2 are appended after larger
         * keys, and SparseArray.append then falls back to a normal sorted insert, so lookups stay
         * correct.
         */
        private static SparseArray<ClientError> yyErrorToClientErroMap = new SparseArray<ClientError>();
        static {
            yyErrorToClientErroMap.append(21, ClientError.E_APP_VERIFY_FAIL);
            yyErrorToClientErroMap.append(23, ClientError.E_USER_VERIFY_FAIL);
            yyErrorToClientErroMap.append(24, ClientError.E_APP_BLACKLIST);
            yyErrorToClientErroMap.append(25, ClientError.E_USER_BLACKLIST);
            yyErrorToClientErroMap.append(1, ClientError.E_NETWORK_UNAVAILABLE);
            yyErrorToClientErroMap.append(2, ClientError.E_SERVER_CONNECT_FAIL);
            yyErrorToClientErroMap.append(10, ClientError.E_SERVER_CONNECT_FAIL);
            yyErrorToClientErroMap.append(11, ClientError.E_SERVER_CONNECT_FAIL);
            yyErrorToClientErroMap.append(13, ClientError.E_SERVER_CONNECT_FAIL);
        }

        /**
         * Any code absent from the map makes SparseArray.get return null, which becomes E_UNKNOWN;
         * for example 11 gives E_SERVER_CONNECT_FAIL and 22 gives E_UNKNOWN.
         */
        public static ClientError fromYYError(final int err)
        {
            ClientError res = ClientError.yyErrorToClientErroMap.get(err);
            if (res == null) res = ClientError.E_UNKNOWN;
            return res;
        }
    }

    /**
     *
     * 消息方向
     *
     */
    public enum MSG_DIRECTION
    {
        /**
         * 出站
         */
        MSG_DIR_OUTBOUND(0),

        /**
         * 进站
         */
        MSG_DIR_INBOUND(1),

        /**
         * 消息方向未知
         */
        MSG_DIR_UNKNOWN(2);

        private int mVal;

        MSG_DIRECTION(final int val)
        {
            mVal = val;
        }
        public int intValue() { return mVal; }
        /**
         * Unmatched values map to MSG_DIR_UNKNOWN, which is itself value 2, so fromInt(2) and
         * fromInt(9) give the same result.
         */
        public static MSG_DIRECTION fromInt(final int val) {
            MSG_DIRECTION res = MSG_DIRECTION.MSG_DIR_UNKNOWN;
            for (MSG_DIRECTION dir: MSG_DIRECTION.values()) {
                if (dir.intValue() == val) {
                    res = dir;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Negative values are failures, and zero or positive values are completed states. Value 2 has
     * no constant, so fromLong(2) falls through to MSG_OTHER.
     */
    public enum MSG_FAILED_REASON
    {
        MSG_OTHER (-255),
        MSG_INVALID_RECEIVER (-9),
        MSG_SEND_TO_MYSELF (-8), // can not send to yourself
        MSG_SEND_EMPTY_ONE (-7), // msg content is empty
        MSG_SEND_NO_PEER_INFO (-6), // can not find peer's info, uid, appid...
        MSG_REJECT_NOT_FRIEND (-5), // reject peer not friend
        MSG_REJECT_BLACKLIST (-4), // reject peer is in blacklist
        MSG_TIMEOUT (-3),
        MSG_NETWORK_DOWN (-2), // e.g. airplane mode is on
        MSG_SERVER_DISCONNECT (-1), // disconnect with server
        MSG_DONE (0),
        MSG_DONE_OFFLINE(1),
        MSG_DONE_SERVER_RECEIVED(3),
        MSG_DONE_PEER_RECEIVED(4); // done + received

        /**
         * Held as long, so callers compare through longValue and convert through fromLong rather
         * than the int style used by the sibling enums.
         */
        private long mVal;


        MSG_FAILED_REASON(final long val)
        {
            mVal = val;
        }

        public long longValue()
        {
            return mVal;
        }

        public static MSG_FAILED_REASON fromLong(final long val) {
            MSG_FAILED_REASON res = MSG_FAILED_REASON.MSG_OTHER;
            for (MSG_FAILED_REASON reason: MSG_FAILED_REASON.values()) {
                if (reason.longValue() == val) {
                    res = reason;
                    break;
                }
            }
            return res;
        }
    }

    /**
     *
     * 用户状态
     *
     */
    public enum UserState
    {
        USER_UN_REGISTERED(0),
        USER_OFFLINE(1),
        USER_ACCESSIBLE(2);

        private int mVal;
        UserState(final int val) { mVal = val; }
        public int intValue() { return mVal; }
        /**
         * Codes other than 0 to 2 are reported as USER_UN_REGISTERED, the same as an explicit 0.
         */
        public static UserState fromInt(final int val)
        {
            UserState res = USER_UN_REGISTERED;
            for (final UserState us: UserState.values()) {
                if (us.intValue() == val) {
                    res = us;
                    break;
                }
            }

            return res;
        }
    }

    /**
     * @brief 登陆认证类型
     */
    public enum AuthType {
        /**
         * Values skip 3, and there is no reverse lookup here, so only intValue crosses the
         * boundary.
         */
        TYPE_YYUID(0),
        TYPE_OAUTH(1),
        TYPE_PASSWD(2),
        TYPE_USERNAME(4),
        ;

        private int mVal;
        AuthType(final int val) {
            mVal = val;
        }
        public int intValue() { return mVal; }
    }

    /**
     * Carries no numeric value, so any code that needs one has to use the ordinal or the name.
     */
    public enum EnvironmentType {
        TYPE_TEST,
        TYPE_PUSHLISHED,
    }

    /**
     * The three permission lists are checked only by checkManifest and only produce log lines;
     * they are split into groups so the log shows which feature area is missing a permission.
     */
    private static final String[] PERMISSIONS_AUDIO = new String[] {
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
        };

    private static final String[] PERMISSIONS_VIDEO = new String[] {
            android.Manifest.permission.CAMERA,
        };

    private static final String[] PERMISSIONS_BACKGROUND = new String[] {
        android.Manifest.permission.WAKE_LOCK,
    };

    /**
     * Fully qualified class names compared exactly against the names of the manifest's service and
     * receiver entries.
     */
    private static final String[] SERVICES_REQUIRED = new String[] {
            "com.yy.sdk.service.LorlaTorService",
            "com.lorlator.mobile.mediasdk.YYMediaService",
            "com.lorlator.mobile.videosdk.YYVideoService",
        };

    private static final String[] RECEIVERS_REQUIRED = new String[] {
            "com.yy.sdk.util.NetworkReceiver",
            "com.yy.sdk.service.YYReceiver",
        };

    /**
     * Caches VERSION before the reflective lookup, so a missing build-info class or a missing
     * field still leaves a non-null result, and later calls return immediately.
     */
    public static synchronized String getVersionName()
    {
        if (sVersionName != null) return sVersionName;

        sVersionName = VERSION;

        try {
            Class<?> clz = Class.forName("com.lorlator.mobile.util.YYMobileSDKBuildInfo");
            Field[] fields = clz.getDeclaredFields();
            for (Field f : fields) {
                // check static final public variables
                if ((f.getModifiers() & Modifier.STATIC) == Modifier.STATIC
                        && (f.getModifiers() & Modifier.FINAL) == Modifier.FINAL
                        && (f.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
                    final String name = f.getName();
                    if (name.equals("versionName")) {
                        final Object val = f.get(null);
                        // A null or empty build-info value keeps the VERSION fallback instead of
                        // caching an empty name.
                        if (val != null && !TextUtils.isEmpty(val.toString()))
                            sVersionName = val.toString();

                        LogUI.v("YYMobileSDK", "com.lorlator.mobile.util.YYMobileSDKBuildInfo."
                                + f.getName() + " = " + sVersionName);

                        // Stops at the first matching field, because the name has been resolved.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUI.e("YYMobileSDK", "com.lorlator.mobile.util.YYMobileSDKBuildInfo not exists.");
        }

        return sVersionName;
    }

    /**
     * Uses 0 as the "not yet resolved" marker. If the build-info versionCode parses to 0, the
     * cache stays unset and the reflective scan runs again on the next call.
     */
    public static synchronized int getVersionCode()
    {
        if (sVersionCode != 0) return sVersionCode;

        sVersionCode = VERSION_CODE;

        try {
            Class<?> clz = Class.forName("com.lorlator.mobile.util.YYMobileSDKBuildInfo");
            Field[] fields = clz.getDeclaredFields();
            for (Field f : fields) {
                // check static final public variables
                if ((f.getModifiers() & Modifier.STATIC) == Modifier.STATIC
                        && (f.getModifiers() & Modifier.FINAL) == Modifier.FINAL
                        && (f.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
                    final String name = f.getName();
                    if (name.equals("versionCode")) {
                        final Object val = f.get(null);
                        if (val != null && !TextUtils.isEmpty(val.toString())) {
                            // The field's string form must parse as a decimal int; for example
                            // "abc" is caught here and VERSION_CODE stays cached.
                            try {
                                sVersionCode = Integer.parseInt(val.toString());
                                LogUI.v("YYMobileSDK", "com.lorlator.mobile.util.YYMobileSDKBuildInfo."
                                        + f.getName() + " = " + sVersionCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUI.e("YYMobileSDK", "com.lorlator.mobile.util.YYMobileSDKBuildInfo not exists.");
        }

        return sVersionCode;
    }

    /**
     * Only the context passed on the first call is used to build the client; contexts passed on
     * later calls are ignored and the same instance comes back.
     */
    public synchronized static YYMobileClient getSDKClient(final Context context)
    {
        if (sInstance == null) {
            sInstance = new YYMobileClientImpl(context);
        }
        return sInstance;
    }

    /**
     * Reports problems only through error logs and never throws, so a misconfigured app keeps
     * running; read the log output to see what is missing.
     */
    public static void checkManifest(Context context)
    {
        LogUI.i(TAG, "=== checking audio permissions ===");
        for (String p: PERMISSIONS_AUDIO) {
            if (context.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                LogUI.e(TAG, "missing permission:" + p);
        }

        LogUI.i(TAG, "=== checking video permissions ===");
        for (String p: PERMISSIONS_VIDEO) {
            if (context.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                LogUI.e(TAG, "missing permission:" + p);
        }

        LogUI.i(TAG, "=== checking background permissions ===");
        for (String p: PERMISSIONS_BACKGROUND) {
            if (context.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                LogUI.e(TAG, "missing permission:" + p);
        }

        LogUI.i(TAG, "=== checking declared services ===");
        PackageManager pm = context.getPackageManager();
        try {
            // GET_SERVICES is needed for pi.services to be filled. When the app declares no
            // services the array can be null, hence the empty-array substitute below.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            for (String serviceClz: SERVICES_REQUIRED) {
                boolean found = false;
                for (ServiceInfo si: pi.services != null ? pi.services : new ServiceInfo[0]) {
                    // Keeps scanning after a match; the flag just records that at least one entry
                    // matched.
                    if (si.name.equals(serviceClz))
                        found = true;
                }
                if (!found)
                    LogUI.e(TAG, "missing service:" + serviceClz);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUI.e(TAG, "get package info for services failed", e);
        }

        LogUI.i(TAG, "=== checking declared receivers ===");
        try {
            // Receivers are fetched by a separate call with GET_RECEIVERS, so a lookup failure in
            // the services section does not skip this check.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            for (String receiverClz: RECEIVERS_REQUIRED) {
                boolean found = false;
                for (ActivityInfo ai: pi.receivers != null ? pi.receivers : new ActivityInfo[0]) {
                    if (ai.name.equals(receiverClz))
                        found = true;
                }
                if (!found)
                    LogUI.e(TAG, "missing receiver:" + receiverClz);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUI.e(TAG, "get package info for receivers failed", e);
        }
    }

    /**
     * Guards against double registration; the two receiver references are kept so
     * deinitNetworkReceiver can unregister the same objects.
     */
    private static boolean sNetReceiverInited = false;
    private static BroadcastReceiver sNetReceiverYY = null;
    private static BroadcastReceiver sNetReceiverCall = null;

    /**
     * Registers both receivers for connectivity changes on the given context; repeated calls do
     * nothing until deinitNetworkReceiver clears the flag.
     */
    public static synchronized void initNetworkReceiver(final Context context)
    {
        if (!sNetReceiverInited) {
            final IntentFilter intent = new IntentFilter();
            intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            sNetReceiverYY = new YYReceiver();
            sNetReceiverCall = new NetworkReceiver();
            context.registerReceiver(sNetReceiverYY, intent);
            context.registerReceiver(sNetReceiverCall, intent);
            LogUI.i("yymobile", "network receivers registered.");
        }
        sNetReceiverInited = true;
    }

    /**
     * Unregisters through the context passed here, which should be the one used for registration.
     * The nulled references make a second call harmless.
     */
    public static synchronized void deinitNetworkReceiver(final Context context)
    {
        if (sNetReceiverInited) {
            if (sNetReceiverYY != null) {
                context.unregisterReceiver(sNetReceiverYY);
                sNetReceiverYY = null;
            }
            if (sNetReceiverCall != null) {
                context.unregisterReceiver(sNetReceiverCall);
                sNetReceiverCall = null;
            }
            LogUI.i("yymobile", "network receivers un-registered.");
        }
        sNetReceiverInited = false;
    }
}
