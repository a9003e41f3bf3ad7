/*
 * Answers a transmitted text with a fixed 8-byte body, reqId then resCode; reqId is the one sent
 * in PCS_TransmitMsg.
 */
package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The server's answer to PCS_TransmitMsg (uri 1284): resCode as YYMobileSDK.TrasmitMessageRes.
 */
public class PSC_TransmitMsgRes implements Marshallable {
	public int reqId;
	public int resCode;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(reqId);
		out.putInt(resCode);
		return out;
	}

	@Override
	public int size() {
		return 4 + 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			reqId = in.getInt();
			resCode = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PSC_TransmitMsgRes{reqId=" + reqId + ", resCode=" + resCode + "}";
	}
}
