/*
 * Builds whole packets from a Marshallable and reads them back. It also gives the length-prefixed
 * encodings that messages use for byte arrays, strings, int arrays, string arrays and message
 * lists, each with a size calculator, a writer and a reader that agree byte for byte. The readers
 * turn a short read or an impossible count into InvalidProtocolData.
 */
package com.yy.sdk.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Packet framing and field helpers. A packet is little-endian: a 10-byte header (int length of
 * the whole packet, int uri, short result code 200), then the message.
 */
public class IProtoHelper {
	public static final int HEADER_LEN = 10;
	public static final short RES_SUCCESS = 200;

	public static ByteBuffer protoToByteBuffer(int uri, Marshallable proto) {
		// The length field counts the header too, so a 6-byte message gives 16. size() must equal
		// what marshall writes, or the header and the bytes disagree.
		int len = HEADER_LEN + proto.size();
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(len);
		bb.putInt(uri);
		bb.putShort(RES_SUCCESS);
		proto.marshall(bb);
		bb.flip();
		return bb;
	}

	public static void skipHeader(ByteBuffer bb) {
		bb.position(HEADER_LEN);
	}

	/** The uri of a whole packet held in bb from position 0. */
	public static int peekUri(ByteBuffer bb) {
		// Reads at absolute offset 4 without moving the position, but it leaves bb set to
		// little-endian.
		return bb.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
	}

	public static void unmarshall(ByteBuffer packet, Marshallable proto) throws InvalidProtocolData {
		// A ByteBuffer starts big-endian, so the order is set before any field is read.
		packet.order(ByteOrder.LITTLE_ENDIAN);
		skipHeader(packet);
		proto.unmarshall(packet);
	}

	public static int calcMarshallSize(byte[] b) {
		// A 2-byte length prefix plus the bytes; null costs 2, the same as empty.
		return 2 + (b == null ? 0 : b.length);
	}

	public static int calcMarshallSize(String s) {
		// Counts UTF-8 bytes, not chars: "é" takes 2 bytes, so 4 in all.
		return calcMarshallSize(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public static int calcMarshallSize(int[] a) {
		return 4 + (a == null ? 0 : a.length * 4);
	}

	public static int calcMarshallSize(String[] a) {
		int size = 4;
		if (a != null) {
			for (String s : a) {
				size += calcMarshallSize(s);
			}
		}
		return size;
	}

	public static int calcMarshallSize(Collection<? extends Marshallable> c) {
		int size = 4;
		if (c != null) {
			for (Marshallable m : c) {
				size += m.size();
			}
		}
		return size;
	}

	public static void marshall(ByteBuffer bb, byte[] b) {
		if (b == null) {
			// Null is written as length 0, so it reads back as an empty array, not null.
			bb.putShort((short) 0);
		} else {
			bb.putShort((short) b.length);
			bb.put(b);
		}
	}

	public static void marshall(ByteBuffer bb, String s) {
		marshall(bb, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public static void marshall(ByteBuffer bb, int[] a) {
		bb.putInt(a == null ? 0 : a.length);
		if (a != null) {
			for (int i : a) {
				bb.putInt(i);
			}
		}
	}

	public static void marshall(ByteBuffer bb, String[] a) {
		bb.putInt(a == null ? 0 : a.length);
		if (a != null) {
			for (String s : a) {
				marshall(bb, s);
			}
		}
	}

	public static void marshall(ByteBuffer bb, Collection<? extends Marshallable> c) {
		bb.putInt(c == null ? 0 : c.size());
		if (c != null) {
			for (Marshallable m : c) {
				m.marshall(bb);
			}
		}
	}

	public static byte[] unMarshallByteArray(ByteBuffer bb) throws InvalidProtocolData {
		try {
			// The mask reads the length as unsigned, 0 to 65535.
			int len = bb.getShort() & 0xFFFF;
			byte[] b = new byte[len];
			bb.get(b);
			return b;
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	public static String unMarshallShortString(ByteBuffer bb) throws InvalidProtocolData {
		return new String(unMarshallByteArray(bb), StandardCharsets.UTF_8);
	}

	public static int[] unMarshallIntArray(ByteBuffer bb) throws InvalidProtocolData {
		try {
			int[] a = new int[checkCount(bb.getInt(), bb, 4)];
			for (int i = 0; i < a.length; i++) {
				a[i] = bb.getInt();
			}
			return a;
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	public static String[] unMarshallStringArray(ByteBuffer bb) throws InvalidProtocolData {
		try {
			String[] a = new String[checkCount(bb.getInt(), bb, 2)];
			for (int i = 0; i < a.length; i++) {
				a[i] = unMarshallShortString(bb);
			}
			return a;
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	public static <T extends Marshallable> void unMarshall(ByteBuffer bb, Collection<T> out, Class<T> clz)
			throws InvalidProtocolData {
		try {
			int n = checkCount(bb.getInt(), bb, 1);
			for (int i = 0; i < n; i++) {
				// Needs a no-argument constructor reachable by reflection. Items are appended to
				// out, which is not cleared first.
				T m = clz.getDeclaredConstructor().newInstance();
				m.unmarshall(bb);
				out.add(m);
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		} catch (ReflectiveOperationException e) {
			throw new InvalidProtocolData(e);
		}
	}

	private static int checkCount(int n, ByteBuffer bb, int each) throws InvalidProtocolData {
		// Each element needs at least `each` bytes, so a count that cannot fit in what remains is
		// refused before any array is allocated; for example, 1000 ints need 4000 bytes. The long
		// product keeps a huge n from overflowing.
		if (n < 0 || (long) n * each > bb.remaining()) {
			throw new InvalidProtocolData("bad count " + n);
		}
		return n;
	}
}
