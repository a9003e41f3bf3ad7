/*
 * Packs a client description into one 32-bit version number and reads parts of it back.
 * composeClientVer puts the client type in bits 0–7, the device type in bits 8–11, the network
 * type in bits 12–15 and the protocol version in bits 16–31. getNetType and getProtoVer extract
 * two of those fields. utilNetTypeToClientNetType turns a network code into the value placed in
 * bits 12–15.
 */
package com.yy.sdk.util;

import android.util.Log;

/**
 * 微精彩客户端版本标识(uint32) 0X00000000
 * 
 * 0000 0000  0000 0000  0000 0000  0000 0000
 * --------------------- -------------- ------
 *          1~2                3       4~5
 * 
 * 1~2：通信协议版本号
 *      0x0001：1字节压缩包头
 *      0x0002：语音P2P协议
 *      0X0003: 语音RS协议
 * 3：网络类型
 * 		0： 未知
 *      1: wifi
 *      2: 3G
 *      3: 2G
 * 4~5：客户端类型
 *      0x0000：PC
 *      0x0001：Mobile
 *      0x0002：WEBYY客户端
 */

public class ClientVerUtil {
	// 通信协议号
	public static final int PROTO_1BYTE_COMPACTHEADER		= 0X0001;
	public static final int PROTO_AUDIO_P2P					= 0X0002;
	public static final int PROTO_AUDIO_RS					= 0X0003;
	public static final int PROTO_VIDEO_P2P_MODIFY 			= 0X0004;
	public static final int PROTO_AUDIO_MULTIFRAME			= 0X0005;

	public static final int CLIENT_PROTOCOL_VER   			= PROTO_AUDIO_MULTIFRAME;
	
	// 网络类型
	public static final int ENUM_MOBILE_NET_UNKNOW			= 0;
	public static final int ENUM_MOBILE_NET_WIFI			= 1;
	public static final int ENUM_MOBILE_NET_3G				= 2;
	public static final int ENUM_MOBILE_NET_2G				= 3;
	
	// 客户端类型
	public static final int ENUM_CLIENT_PC					= 0X0000;
	public static final int ENUM_CLIENT_MOBILE				= 0X0001;
	public static final int ENUM_CLIENT_WEBYY				= 0X0002;
	
	// 移动设备型号
	public static final int ENUM_MOBILE_UNKNOW				= 0;
	public static final int ENUM_MOBILE_IPHONE				= 1;
	public static final int ENUM_MOBILE_ANDORID				= 2;
    public static final int ENUM_MOBILE_S60					= 3;
    public static final int ENUM_MOBILE_WINPHONE			= 4;
    
    /**
     * Input 1 maps to WIFI (1), 2 to the 2G value (3) and 3 to the 3G value (2); every other input
     * gives UNKNOW (0).
     */
    public static int utilNetTypeToClientNetType(int netType) {
    	if (netType == 1) {
    		return ENUM_MOBILE_NET_WIFI;
    	} else if (netType == 2) { 
    		return ENUM_MOBILE_NET_2G;
    	} else if (netType == 3) { 
    		return ENUM_MOBILE_NET_3G;
    	} else {
    		return ENUM_MOBILE_NET_UNKNOW;
    	}
    }
	
	/**
	 * Example with netType 1: 0x0001 | 0x0200 | 0x1000 | 0x50000 = 0x51201 (332289).
	 */
	public static int composeClientVer(int netType) {
		int version = 0;

		// 低2个字节表示客户端类型
		version |= ENUM_CLIENT_MOBILE;
		version |= ENUM_MOBILE_ANDORID << 8;
		// Only the low 4 bits of netType survive the mask; for example, 17 becomes 1.
		version |= (netType << 12) & 0xF000;
		
		// 高2个字节表示通信协议号
		version |= CLIENT_PROTOCOL_VER << 16;

		Log.i("yymobile", "[yymobile-sdk]login client ver:" + version);
		
		return version;
	}
	
	public static int getNetType(int uVersion) {
		// For 0x51201 this gives 1.
		return (uVersion >> 12) & 0X0F;
	}
	
	public static int getProtoVer(int uVersion) {
		// The mask keeps 16 bits, so when bit 31 is set the sign bits copied in by >> do not leak
		// into the result; for 0x51201 it gives 5.
		return (uVersion >> 16) & 0XFFFF;
	}

}
