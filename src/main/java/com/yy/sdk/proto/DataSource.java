package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * A connection packets are sent on and dispatched from, by uri.
 */
public interface DataSource {
	boolean isConnected();

	boolean send(ByteBuffer data);

	/** Resends until a packet with resUri arrives. */
	boolean ensureSend(ByteBuffer data, int resUri);

	void regUriHandler(int uri, UriDataHandler h);

	void unregUriHandler(int uri, UriDataHandler h);

	void regWrapUriHandler(int uri, WrapUriDataHandler h);

	void unregWrapUriHandler(int uri, WrapUriDataHandler h);
}
