/*
 * Encodes a map from sender uid to that sender's offline messages as a count, then a key int and
 * an OfflineMsgRecList for each entry. size, marshall and unmarshall all follow that layout, and
 * unmarshall checks the count before reading any entries.
 */
package com.yy.sdk.protocol.offline;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The messages kept for this user while offline (uri 1716), by sender uid.
 */
public class PSC_OfflineMsgRequestNormalRes implements Marshallable {
	public Map<Integer, OfflineMsgRecList> m_MsgListMap = new HashMap<Integer, OfflineMsgRecList>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(m_MsgListMap.size());
		// Entries go out in HashMap iteration order, not insertion order, so the wire order of
		// senders is not fixed.
		for (Map.Entry<Integer, OfflineMsgRecList> e : m_MsgListMap.entrySet()) {
			out.putInt(e.getKey());
			e.getValue().marshall(out);
		}
		return out;
	}

	@Override
	public int size() {
		// Example: two senders whose lists are 30 bytes each give 4 + 2 × (4 + 30) = 72.
		int size = 4;
		for (OfflineMsgRecList list : m_MsgListMap.values()) {
			size += 4 + list.size();
		}
		return size;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			int n = in.getInt();
			// Each entry needs at least its 4-byte key, so a count larger than the bytes left
			// cannot be real. For example, a count of 1000 with 20 bytes remaining is rejected
			// before any allocation or loop.
			if (n < 0 || n > in.remaining()) {
				throw new InvalidProtocolData("bad count " + n);
			}
			m_MsgListMap = new HashMap<Integer, OfflineMsgRecList>();
			for (int i = 0; i < n; i++) {
				int key = in.getInt();
				OfflineMsgRecList list = new OfflineMsgRecList();
				list.unmarshall(in);
				// If the same sender uid appears twice, put keeps only the later list.
				m_MsgListMap.put(key, list);
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
