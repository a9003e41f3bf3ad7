/*
 * Encodes each request as a standin.UdbWire message addressed to dstModule, with named fields.
 * Replies are decoded into UdbProtoParser types: nativeProtocolParse picks the nested class named
 * by the message, and fill copies values into its public fields by name. The jump token is
 * computed locally with UdbWire.mac, so making one sends nothing to the gateway.
 */
package com.yy.android.udbopensdk;

import com.yy.android.udbopensdk.parser.UdbProtoParser;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.UdbWire;

/**
 * Stand-in for the native sign-in protocol codec (the JNI library behind
 * UdbProtoNative): it builds the request bodies, parses the gateway's replies
 * into UdbProtoParser's holder types and computes the local jump token. The
 * bytes are standin.UdbWire's format, which the gateway stand-in
 * (standin.UdbGatewayStandIn) speaks.
 */
public class UdbProtoNative {

    public static byte[] getPicCodeReq(String appId, String imei, String dstModule, String strSeq, int picCodeType,
                                       long yyuid, String extraData) {
        return UdbWire.encode(dstModule, "appId", appId, "imei", imei, "strSeq", strSeq, "picCodeType", picCodeType,
                "yyuid", yyuid, "extraData", extraData);
    }

    public static byte[] getExchangeOtpcode(String dstModule, String imei, String context, long yyuid, String appid,
                                            String accessToken, String[] jumpAppids, String[] jumpSessions) {
        return UdbWire.encode(dstModule, "appId", appid, "imei", imei, "context", context, "yyuid", yyuid,
                "accessToken", accessToken, "jumpAppIds", jumpAppids, "jumpSessionIds", jumpSessions);
    }

    public static byte[] getLoginReq(String appId, String imei, String dstModule, String user, long yyuid,
                                     int userTokenType, byte[] userToken, String picId, String picCode,
                                     int dynamicTokenType, String dynamicToken, String[] jumpAppIds,
                                     String[] jumpSessionIds, String callbackData) {
        return UdbWire.encode(dstModule, "appId", appId, "imei", imei, "user", user, "yyuid", yyuid,
                "userTokenType", userTokenType, "userToken", userToken, "picId", picId, "picCode", picCode,
                "dynamicTokenType", dynamicTokenType, "dynamicToken", dynamicToken, "jumpAppIds", jumpAppIds,
                "jumpSessionIds", jumpSessionIds, "callbackData", callbackData);
    }

    public static byte[] getSendSmsReq(String appId, String imei, String dstModule, String user, long yyuid,
                                       int userTokenType, byte[] userToken, String callbackData) {
        return UdbWire.encode(dstModule, "appId", appId, "imei", imei, "user", user, "yyuid", yyuid,
                "userTokenType", userTokenType, "userToken", userToken, "callbackData", callbackData);
    }

    public static byte[] getSmsCode4RegReq(String appId, String imei, String dstModule, String phone) {
        return UdbWire.encode(dstModule, "appId", appId, "imei", imei, "phone", phone);
    }

    public static byte[] getRegister4PhoneReq(String appId, String imei, String dstModule, String phone, String pwd,
                                              String smsCode, String callbackData) {
        return UdbWire.encode(dstModule, "appId", appId, "imei", imei, "phone", phone, "pwd", pwd,
                "smsCode", smsCode, "callbackData", callbackData);
    }

    /** A ticket is sent as its bytes. */
    public static byte[] toEncodeTicket(byte[] ticket) {
        return ticket == null ? null : ticket.clone();
    }

    /** The reply body as a TransMsgAck. */
    public static Object nativeParse(byte[] body) {
        return fill(new UdbProtoParser.TransMsgAck(), UdbWire.decode(body));
    }

    /** trans_msg as the UdbProtoParser type it names, or null for a type this codec lacks. */
    public static Object nativeProtocolParse(byte[] transMsg) {
        UdbWire.Msg msg = UdbWire.decode(transMsg);
        try {
            Class<?> type = Class.forName(UdbProtoParser.class.getName() + "$" + msg.name);
            return fill(type.getDeclaredConstructor().newInstance(), msg);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Jump token for targetAppId made on this device from the stored access token: appId, then
     * "." and HMAC-SHA256(accessToken, "yyuid|appId|targetAppId|cNonce") in hex. The gateway checks
     * it with the access token and server time it issued.
     */
    public static byte[] getJumpTokenFromM0byte(long yyuid, byte[] accessToken, String appId, String targetAppId,
                                                String cNonce) {
        String mac = UdbWire.mac(accessToken, yyuid + "|" + appId + "|" + targetAppId + "|" + cNonce);
        return (appId + "." + mac).getBytes(StandardCharsets.ISO_8859_1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fill(Object target, UdbWire.Msg msg) {
        try {
            for (Field field : target.getClass().getFields()) {
                String name = field.getName();
                Class<?> type = field.getType();
                if (type == byte[].class) {
                    field.set(target, msg.bytes(name));
                } else if (type == int.class) {
                    field.setInt(target, (int) msg.num(name));
                } else if (type == long.class) {
                    field.setLong(target, msg.num(name));
                } else if (type.isEnum() && msg.str(name) != null) {
                    field.set(target, Enum.valueOf((Class<Enum>) type, msg.str(name)));
                } else if (type == List.class) {
                    List<Object> items = new ArrayList<Object>();
                    for (byte[] item : msg.all(name)) {
                        items.add(fill(new UdbProtoParser.JumpToken(), UdbWire.decode(item)));
                    }
                    field.set(target, items);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return target;
    }
}
