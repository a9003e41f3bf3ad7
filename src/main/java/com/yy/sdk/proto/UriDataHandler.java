package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * Receives the packets of the uris it is registered for. With hasHead the buffer still starts
 * with the packet header (IProtoHelper.skipHeader).
 */
public interface UriDataHandler {
	void onData(int uri, ByteBuffer data, boolean hasHead);
}
