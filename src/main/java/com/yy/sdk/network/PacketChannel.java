/*
 * Keeps one TCP link for framed packets. open starts a daemon thread that tries the ports in
 * order, either directly or through the SOCKS5 proxy from SDKState, then calls onConnected and
 * reads packets until the link fails or close is called. Each frame starts with a 4-byte
 * little-endian length that counts the whole frame, and the listener gets the whole frame with its
 * uri peeked from the header. close sets mClosed before closing the socket, so the reading
 * thread's resulting exception is not reported, while send, from any thread, writes under a lock
 * on this object.
 */
package com.yy.sdk.network;

import com.yy.sdk.network.socks5.Socks5Handshake;
import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.service.SDKState;
import com.yy.sdk.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A TCP connection carrying framed packets (IProtoHelper's header), through the SOCKS5 proxy set
 * in SDKState if there is one. open tries the ports in turn; each whole packet read goes to the
 * listener with its header, on the channel's own thread.
 */
public class PacketChannel {
	private static final String TAG = "lorlator-net";
	/**
	 * 1 MiB, 1048576 bytes; a longer frame length ends the link.
	 */
	private static final int MAX_PACKET = 1024 * 1024;

	public interface Listener {
		void onConnected(PacketChannel channel);

		void onPacket(PacketChannel channel, int uri, ByteBuffer packet);

		/** The connection failed or dropped; not called after close(). */
		void onError(PacketChannel channel);
	}

	private final Listener mListener;
	private final SDKState mSdkState;
	/**
	 * Written by the link thread and read by send and close on other threads; null until a port
	 * connects.
	 */
	private volatile Socket mSocket;
	/**
	 * Once set, the link thread makes no more onConnected or onError calls.
	 */
	private volatile boolean mClosed;
	private InetAddress mIp;

	public PacketChannel(Listener listener, SDKState state) {
		mListener = listener;
		mSdkState = state;
	}

	public InetAddress getIp() {
		return mIp;
	}

	public void open(final InetAddress addr, final short[] ports) {
		mIp = addr;
		Thread t = new Thread("yysdk-link-" + addr.getHostAddress()) {
			@Override
			public void run() {
				Socket s = null;
				// Each attempt blocks for up to TCP_CONN_TIMEOUT; close is checked between
				// attempts.
				for (short port : ports) {
					if (mClosed) {
						return;
					}
					// Ports above 32767 are held as negative shorts; masking restores them, e.g.
					// -32768 becomes 32768.
					s = connect(addr, port & 0xFFFF);
					if (s != null) {
						break;
					}
				}
				// Every port failed, or the array was empty: onError once, unless closed.
				if (s == null) {
					if (!mClosed) {
						mListener.onError(PacketChannel.this);
					}
					return;
				}
				// Published before the mClosed check: a close that ran earlier found no socket, so
				// this thread closes it; a later close finds it here.
				mSocket = s;
				if (mClosed) {
					closeQuietly(s);
					return;
				}
				mListener.onConnected(PacketChannel.this);
				readLoop(s);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private Socket connect(InetAddress addr, int port) {
		Socket s = new Socket();
		try {
			if (mSdkState != null && mSdkState.hasProxy()) {
				// The read timeout bounds the handshake with a silent proxy; 0 then makes packet
				// reads wait without limit.
				s.connect(new InetSocketAddress(mSdkState.proxyIp(), mSdkState.proxyPort()), SDKTimeouts.TCP_CONN_TIMEOUT);
				s.setSoTimeout(SDKTimeouts.IP_READ_TIMEOUT);
				Socks5Handshake.connect(s, addr, port, mSdkState.proxyAuth(), mSdkState.proxyName(), mSdkState.proxyPwd());
				s.setSoTimeout(0);
			} else {
				s.connect(new InetSocketAddress(addr, port), SDKTimeouts.TCP_CONN_TIMEOUT);
			}
			// Small packets go out at once instead of being held for coalescing.
			s.setTcpNoDelay(true);
			return s;
		} catch (IOException e) {
			Log.w(TAG, "connect " + addr.getHostAddress() + ":" + port + " failed: " + e);
			// null tells open to try the next port.
			closeQuietly(s);
			return null;
		}
	}

	private void readLoop(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] lenBytes = new byte[4];
			while (!mClosed) {
				in.readFully(lenBytes);
				// The length counts its own 4 bytes, which are copied back into the frame; e.g.
				// length 20 means 16 more bytes are read.
				int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
				// A frame shorter than a header or over the cap is treated as a dropped link.
				if (len < IProtoHelper.HEADER_LEN || len > MAX_PACKET) {
					throw new IOException("bad packet length " + len);
				}
				byte[] packet = new byte[len];
				System.arraycopy(lenBytes, 0, packet, 0, 4);
				in.readFully(packet, 4, len - 4);
				// A new array per frame, so the loop never overwrites a buffer already given to
				// the listener.
				ByteBuffer bb = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
				mListener.onPacket(this, IProtoHelper.peekUri(bb), bb);
			}
		} catch (IOException e) {
			// After close the exception comes from closing the socket and is expected, so nothing
			// is reported.
			if (!mClosed) {
				Log.w(TAG, "link " + mIp.getHostAddress() + " dropped: " + e);
				closeQuietly(s);
				mListener.onError(this);
			}
		}
	}

	/** Writes the packet from its start up to its limit. */
	public boolean send(ByteBuffer data) {
		Socket s = mSocket;
		if (s == null || mClosed) {
			return false;
		}
		try {
			OutputStream out = s.getOutputStream();
			// Serializes writers so packets from two threads never interleave on the socket.
			synchronized (this) {
				// Writes from the array's start to the limit, ignoring position; array() throws
				// for a buffer without a backing array.
				out.write(data.array(), data.arrayOffset(), data.limit());
				out.flush();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "send failed: " + e);
			// Closing makes the blocked read fail, so the link thread reports onError unless the
			// channel was closed.
			closeQuietly(s);
			return false;
		}
	}

	public void close() {
		// Set before the socket is closed so the reader sees the exception as a deliberate close.
		mClosed = true;
		Socket s = mSocket;
		if (s != null) {
			closeQuietly(s);
		}
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
