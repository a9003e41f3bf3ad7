/*
 * Reply holder with access token, context, result code and jump tokens of the richer
 * LoginAck.JumpTokenAck type; toString prints the token count, not the tokens.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

import java.util.List;

public class ExchangeOtpcodeAck implements IUdbResult {
    public String accessToken;
    public String context;
    public int result;
    public List<LoginAck.JumpTokenAck> jump_tokens;

    @Override
    public String toString() {
        return "ExchangeOtpcodeAck{result=" + result + ", context=" + context + ", jump_tokens="
                + (jump_tokens == null ? 0 : jump_tokens.size()) + "}";
    }
}
