package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * A protocol message: written into a little-endian buffer of size() bytes, read back by
 * unmarshall.
 */
public interface Marshallable {
	ByteBuffer marshall(ByteBuffer out);

	int size();

	void unmarshall(ByteBuffer in) throws InvalidProtocolData;
}
