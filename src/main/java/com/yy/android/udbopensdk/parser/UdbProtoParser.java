/*
 * Plain data holders for replies. TransMsgAck pairs a routing result with a module's raw reply
 * bytes, and each UdbProto subclass holds one decoded module reply: picture code, one-time-code
 * exchange, login, SMS sending or phone registration. Text fields are kept as byte arrays, so
 * decoding them to strings is left to whoever reads them.
 */
package com.yy.android.udbopensdk.parser;

import java.util.List;

/**
 * 协议数据结构，由 UdbProtoNative 的 nativeParse / nativeProtocolParse 填充
 */
public class UdbProtoParser {

    /**
     * 各模块回包的公共父类
     */
    public static class UdbProto {
    }

    /**
     * 网关外层回包：处理结果与模块回包 trans_msg
     */
    public static class TransMsgAck {
        public enum Result {
            SUCCESS,
            UNKNOWN_MODULE
        }

        public Result result;
        public byte[] trans_msg;
    }

    /**
     * One entry of a reply's _jump_tokens list; its fields are raw bytes plus an int result code.
     */
    public static class JumpToken {
        public byte[] _appid;
        public byte[] _reason;
        public byte[] _token;
        public int _result;
    }

    public static class GetPicCodeRep extends UdbProto {
        public byte[] strInternalId;
        public byte[] strSeq;
        public byte[] strImg;
        public int uRes;
    }

    public static class ExchangeOtpcodeRes extends UdbProto {
        public byte[] accessToken;
        public byte[] context;
        public int result;
        /**
         * A public list field, so it stays null unless the parser assigns it.
         */
        public List<JumpToken> _jump_tokens;
    }

    public static class UdbLoginRes extends UdbProto {
        public int result;
        public byte[] callbackData;
        public long yyuid;
        public long yyid;
        public byte[] passport;
        public byte[] accessToken;
        public List<JumpToken> _jump_tokens;
    }

    public static class SendSmsRes extends UdbProto {
        public int result;
    }

    public static class SendSmsCode4RegRes extends UdbProto {
        public int result;
        public byte[] strCallBack;
    }

    public static class Register4PhoneRes extends UdbProto {
        public int result;
        public long yyuid;
        public byte[] strSeq;
    }
}
