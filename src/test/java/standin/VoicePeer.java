package standin;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.protocol.login.PCS_LoginLbs;
import com.yy.sdk.protocol.login.PCS_LoginLinkd;
import com.yy.sdk.protocol.login.PSC_LoginLbsRes;
import com.yy.sdk.protocol.login.PSC_LoginLinkdRes;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A second user for tests: another device that logs in at the voice stand-in (LBS, then linkd)
 * with plain sockets and the project's protocol classes, sends requests and keeps what linkd
 * sends it.
 */
public final class VoicePeer implements Closeable {
	public final String name;
	public int uid;
	private Socket mSocket;
	private final List<ByteBuffer> mReceived = new ArrayList<ByteBuffer>();

	private VoicePeer(String name) {
		this.name = name;
	}

	/** Logs the user in through the LBS at 127.0.0.1:lbsPort and the linkd it names. */
	public static VoicePeer login(int lbsPort, String user) throws Exception {
		VoicePeer peer = new VoicePeer(user);
		PSC_LoginLbsRes lbs = new PSC_LoginLbsRes();
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), lbsPort)) {
			PCS_LoginLbs req = new PCS_LoginLbs();
			req.appId = "YOUR_APP_ID";
			req.appSecret = "YOUR_APP_SECRET";
			req.authType = 4;
			req.userId = user;
			write(s.getOutputStream(), 512, req);
			IProtoHelper.unmarshall(read(new DataInputStream(s.getInputStream())), lbs);
		}
		if (lbs.resCode != 0) {
			throw new IOException("lbs refused " + user + ": " + lbs.resCode);
		}
		peer.uid = lbs.uid;
		IpInfo linkd = lbs.linkds.get(0);
		int ip = linkd.getIP();
		// The int holds the address low byte first, so the low byte becomes the first octet:
		// 0x0100007F gives 127.0.0.1.
		InetAddress addr = InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16),
				(byte) (ip >> 24) });
		// The port may come back signed; masking with 0xFFFF gives its unsigned value, so -1
		// becomes 65535.
		peer.mSocket = new Socket(addr, linkd.getTcpPorts().get(0) & 0xFFFF);
		PCS_LoginLinkd req = new PCS_LoginLinkd();
		req.uid = lbs.uid;
		req.cookie = lbs.cookie;
		peer.send(1024, req);
		// The reader has to run before await, because await only looks at packets the reader
		// thread has queued, including the linkd login reply.
		peer.startReading();
		PSC_LoginLinkdRes res = peer.await(1280, new PSC_LoginLinkdRes());
		if (res.resCode != 0) {
			throw new IOException("linkd refused " + user + ": " + res.resCode);
		}
		return peer;
	}

	private static void write(OutputStream out, int uri, Marshallable m) throws IOException {
		ByteBuffer bb = IProtoHelper.protoToByteBuffer(uri, m);
		out.write(bb.array(), 0, bb.limit());
		out.flush();
	}

	/**
	 * The first four bytes give the packet's total length, little-endian, and that length counts
	 * those four bytes. A length of 12 means 8 more bytes are read. The returned buffer still
	 * holds the length bytes, so IProtoHelper sees the whole header.
	 */
	private static ByteBuffer read(DataInputStream in) throws IOException {
		byte[] lenBytes = new byte[4];
		in.readFully(lenBytes);
		int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
		byte[] packet = new byte[len];
		System.arraycopy(lenBytes, 0, packet, 0, 4);
		in.readFully(packet, 4, len - 4);
		return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void startReading() throws IOException {
		final InputStream raw = mSocket.getInputStream();
		Thread t = new Thread("voice-peer-" + name) {
			@Override
			public void run() {
				DataInputStream in = new DataInputStream(raw);
				try {
					while (true) {
						ByteBuffer packet = read(in);
						// notifyAll wakes any await blocked on mReceived, and that await then
						// scans the list again.
						synchronized (mReceived) {
							mReceived.add(packet);
							mReceived.notifyAll();
						}
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		// As a daemon, a reader left running does not keep the JVM alive. Closing the socket makes
		// read throw, which ends the loop.
		t.setDaemon(true);
		t.start();
	}

	public void send(int uri, Marshallable m) throws IOException {
		write(mSocket.getOutputStream(), uri, m);
	}

	/** Reads into msg the first packet of uri not read yet, waiting up to 20 s for it. */
	public <T extends Marshallable> T await(int uri, T msg) throws IOException {
		long end = System.currentTimeMillis() + 20000;
		synchronized (mReceived) {
			while (true) {
				// Packets are scanned in arrival order and only the first one with a matching uri
				// is removed. Packets with other uris stay queued for later awaits.
				for (Iterator<ByteBuffer> it = mReceived.iterator(); it.hasNext();) {
					ByteBuffer p = it.next();
					if (IProtoHelper.peekUri(p) == uri) {
						it.remove();
						try {
							IProtoHelper.unmarshall(p, msg);
						} catch (InvalidProtocolData e) {
							throw new IOException(e);
						}
						return msg;
					}
				}
				// The deadline stays 20 s after the call. wait can wake for packets of other uris,
				// so the time left is worked out again on each pass.
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new IOException(name + ": nothing on uri " + uri);
				}
				try {
					mReceived.wait(left);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also ends the reader thread.
		if (mSocket != null) {
			mSocket.close();
		}
	}
}
