/*
 * Holds the statistics of one call (step timings in milliseconds, drop counts, state flags and two
 * keyed maps) and carries them between processes, either by Java serialization or by Android
 * Parcel. The private Parcel constructor and CREATOR both route through readFromParcel, so the
 * Parcel layout is set by writeToParcel and readFromParcel alone. Those two must list the fields
 * in the same order, because a Parcel holds values by position with no names. toString renders the
 * same data as a line-per-field text report.
 */
package com.yy.sdk.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CallStat implements Serializable, Parcelable {
    /**
     * A Java-serialized instance whose stream carries a different serialVersionUID fails to
     * deserialize into this class.
     */
    private static final long serialVersionUID = 2;
    
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_AUDIO_VIDEO = 3;
    public static final int MEDIA_TYPE_GROUP_AUDIO = 6;

    public static final int APP_TYPE_MILIAO = 1;
    public static final int APP_TYPE_IMP2P = 2;
    public static final int APP_TYPE_YYCALL = 3;
    public static final int APP_TYPE_HAOJIXING = 4;

    public static final int CALLED_PRESS_NONE = 0;
    public static final int CALLED_PRESS_ACCEPT = 1;
    public static final int CALLED_PRESS_REJECT = 2;

    /**
     * Not set by the constructor, so it starts at the Java default 0; it is parceled after all the
     * other scalar fields and just before the maps.
     */
    public int mSequence;
    
    /**
     * Filled by callers; toString prints each entry and writeToParcel writes the whole map.
     */
    public HashMap<Short, Integer> extras;
    public long timestamp;// 记录时间戳
    public int uid; // 主动呼叫方uid
    public int sid; // 房间或channel id
    public int appType;

    /**
     * Kept as a short but parceled as an int and cast back on read.
     */
    public short mediaType;
    /**
     * The constructor starts this and peerNetType at 5.
     */
    public short netType; // local network type
    public short peerNetType; // remote network type

    public int appVersion; // custom application version

    /**
     * only add more type in infoMap, and don't delete exist elements
     */
    public HashMap<Short, byte[]> infoMap;

    public int callStartReqTime; // 效验请求时间,单位毫秒
    public int callReqChannTime; // 申请房间请求耗时,单位毫秒
    public int callStartCallTime; // 申请call请求耗时,单位毫秒
    public int callRecvAlertTime; // 收到对方设备周知时间,单位毫秒
    public int callStartCallResTime; // startCall的异步回调时间,单位毫秒
    public int callJoinChannTime; // join channel success or fail, 单位毫秒
    public int callLoginMSTime; // loginMS, 单位毫秒
    public int callFirstVoiceTime; // 第一次说话的时间,单位毫秒
    public int callBrokenTime; // 掉线的总时长, 单位毫秒
    public int callBrokenCount; // 掉线的次数
    public int callAllTime; //全程耗时,单位毫秒
    public int stopCallReason; //主动挂电话时的错误码
    
    public boolean isCaller; // 是否是主动呼叫方
    public int peerOnlineStatus;

    public boolean isLinkdConnected; // linkd连接是否正常
    public boolean isNetworkAvailable; // 本地网间可用性
    public boolean isDebug;// add debug flag, to avoid uploading debug info.
    public boolean isJoinFail;
    public int joinFailReqId; //joinFail对应的reqid
    public int videoDuration; //视频通话的时长(ms)
    /**
     * Uses the CALLED_PRESS_* constants; the constructor starts it at CALLED_PRESS_NONE (0).
     */
    public int callPressAcceptOrReject; //1表示按了接听键，2表示按了拒绝键

    /**
     * Both maps are created here, so toString can iterate extras on a freshly built object without
     * a null check.
     */
    public CallStat() {
        timestamp = 0;
        uid = 0;
        sid = 0;
        appType = 0;
        mediaType = MEDIA_TYPE_AUDIO;
        netType = 5;
        peerNetType = 5;
        appVersion = 0;

        extras = new HashMap<Short, Integer>();
        infoMap = new HashMap<Short, byte[]>();

        callStartReqTime = 0;
        callReqChannTime = 0;
        callStartCallTime = 0;
        callRecvAlertTime = 0;
        callStartCallResTime = 0;
        callJoinChannTime = 0;
        callLoginMSTime = 0;
        callFirstVoiceTime = 0;
        callBrokenTime = 0;
        callBrokenCount = 0;
        callAllTime = 0;
        stopCallReason = 0;

        isCaller = false;
        peerOnlineStatus = 0;

        // These three flags start true, unlike the other booleans.
        isLinkdConnected = true;
        isNetworkAvailable = true;
        isDebug = true;
        isJoinFail = false;
        // -1 until a join failure records a request id.
        joinFailReqId = -1;
        videoDuration = 0;
        callPressAcceptOrReject = 0;
    }
    
    // uid, sid and mSequence are printed as unsigned 32-bit values
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("===== call stat =====\n");
        // Example: a uid stored as -1 prints as 4294967295.
        builder.append("# uid:").append(uid & 0xffffffffL).append("\n");
        builder.append("# appType:").append(appType).
            append(", mediaType:").append(mediaType).append(", netType:").append(netType).append("\n");
        builder.append("# appVersion:").append(appVersion).append("\n");
        builder.append("# peer online:").append(peerOnlineStatus).
            append(", peer netType:").append(peerNetType).append("\n");
        builder.append("# sid:").append(sid & 0xffffffffL).append("\n");
        builder.append("# is caller:").append(isCaller).append("\n");
        builder.append("# start req time:").append(callStartReqTime).append("\n");
        builder.append("# channel req time:").append(callReqChannTime).append("\n");
        builder.append("# start call time:").append(callStartCallTime).append("\n");
        builder.append("# recv alerting time:").append(callRecvAlertTime).append("\n");
        builder.append("# recv startcall res time:").append(callStartCallResTime).append("\n");
        builder.append("# callee join channel time:").append(callJoinChannTime).append("\n");
        builder.append("# login ms time:").append(callLoginMSTime).append("\n");
        builder.append("# recv first voice time:").append(callFirstVoiceTime).append("\n");
        builder.append("# broken time:").append(callBrokenTime).append("\n");
        builder.append("# broken count:").append(callBrokenCount).append("\n");
        builder.append("# whole call time:").append(callAllTime).append("\n");
        builder.append("# stop call reason:").append(stopCallReason).append("\n");
        builder.append("@ linkd connected:").append(isLinkdConnected).
            append(", network avail:").append(isNetworkAvailable).append("\n");
        builder.append("@ is debug:").append(isDebug).append("\n");
        builder.append("@ is joinfail:").append(isJoinFail).append("\n");
        builder.append("@ joinReqId:").append(joinFailReqId).append("\n");
        builder.append("@ videoDuration:").append(videoDuration).append("\n");
        builder.append("@ callPressAcceptOrReject:").append(callPressAcceptOrReject).append("\n");
        builder.append("@ mSequence:").append(mSequence & 0xffffffffL).append("\n");
        builder.append("@ -- extra information --\n");
        // HashMap iteration order is unspecified, so the extra lines may appear in any order.
        for (Map.Entry<Short, Integer> entry : extras.entrySet()) {
        	builder.append("@ ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        return builder.toString();
    }
    
    // for parcel implementation
    private CallStat(Parcel in) {
        // Delegates entirely to readFromParcel, so creation and refilling read the same layout.
        readFromParcel(in);
    }
    
    /**
     * Android's Parcelable machinery looks up this static CREATOR to rebuild instances; newArray
     * returns an array of nulls of the asked size.
     */
    public static final Parcelable.Creator<CallStat> CREATOR =
            new Parcelable.Creator<CallStat>() {
                public CallStat createFromParcel(Parcel in) {
                    return new CallStat(in);
                }

                public CallStat[] newArray(int size) {
                    return new CallStat[size];
                }
            };

    @Override
    public int describeContents() {
        // 0 declares that the parceled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every value is written by position; a new field must be added at the same place here and
        // in readFromParcel, or all later fields are read shifted.
        dest.writeLong(timestamp);
        dest.writeInt(uid);
        dest.writeInt(sid);
        dest.writeInt(appType);
        // The three short fields are widened to int; readFromParcel casts them back.
        dest.writeInt(mediaType);
        dest.writeInt(netType);
        dest.writeInt(peerNetType);
        dest.writeInt(appVersion);
        dest.writeInt(callStartReqTime);
        dest.writeInt(callReqChannTime);
        dest.writeInt(callStartCallTime);
        dest.writeInt(callRecvAlertTime);
        dest.writeInt(callStartCallResTime);
        dest.writeInt(callJoinChannTime);
        dest.writeInt(callLoginMSTime);
        dest.writeInt(callFirstVoiceTime);
        dest.writeInt(callBrokenTime);
        dest.writeInt(callBrokenCount);
        dest.writeInt(callAllTime);
        dest.writeInt(stopCallReason);
        // Booleans are encoded as 1 or 0 ints.
        if (isCaller) dest.writeInt(1);
        else dest.writeInt(0);
        dest.writeInt(peerOnlineStatus);
        if (isLinkdConnected) dest.writeInt(1);
        else dest.writeInt(0);
        if (isNetworkAvailable) dest.writeInt(1);
        else dest.writeInt(0);
        if (isDebug) dest.writeInt(1);
        else dest.writeInt(0);
        if (isJoinFail) dest.writeInt(1);
        else dest.writeInt(0);
        dest.writeInt(joinFailReqId);
        dest.writeInt(videoDuration);
        dest.writeInt(callPressAcceptOrReject);
        dest.writeInt(mSequence);
        // Both maps are written last, after all the fixed-size values.
        dest.writeMap(extras);
        dest.writeMap(infoMap);
    }

    /**
     * Public so an existing instance can be refilled; it reads exactly the order writeToParcel
     * wrote.
     */
    public void readFromParcel(Parcel in) {
        timestamp = in.readLong();
        uid = in.readInt();
        sid = in.readInt();
        appType = in.readInt();
        mediaType = (short)in.readInt();
        netType = (short)in.readInt();
        peerNetType = (short)in.readInt();
        appVersion = in.readInt();
        callStartReqTime = in.readInt();
        callReqChannTime = in.readInt();
        callStartCallTime = in.readInt();
        callRecvAlertTime = in.readInt();
        callStartCallResTime = in.readInt();
        callJoinChannTime = in.readInt();
        callLoginMSTime = in.readInt();
        callFirstVoiceTime = in.readInt();
        callBrokenTime = in.readInt();
        callBrokenCount = in.readInt();
        callAllTime = in.readInt();
        stopCallReason = in.readInt();
        // Only 1 reads as true; any other int gives false.
        isCaller = (in.readInt() == 1);
        peerOnlineStatus = in.readInt();
        isLinkdConnected = (in.readInt() == 1);
        isNetworkAvailable = (in.readInt() == 1);
        isDebug = (in.readInt() == 1);
        isJoinFail = (in.readInt() == 1);
        joinFailReqId = in.readInt();
        videoDuration = in.readInt();
        callPressAcceptOrReject = in.readInt();
        mSequence = in.readInt();
        // The class loader only has to resolve platform types, since the maps hold Short keys and
        // Integer or byte[] values.
        extras = in.readHashMap(HashMap.class.getClassLoader());
        infoMap = in.readHashMap(HashMap.class.getClassLoader());
    }
}
