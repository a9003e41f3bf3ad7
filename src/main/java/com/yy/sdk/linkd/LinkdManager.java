/*
 * Runs one linkd session. connect opens a PacketChannel to the first address, onConnected sends
 * the login with the uid and cookie from YYConfig, and the login answer either makes the session
 * connected or closes it. Once connected, send and ensureSend go over the channel, and every other
 * packet is first reported to the EnsureSender by its uri, then passed to all handlers registered
 * for that uri. Events from a channel that is no longer the current one are ignored, so a replaced
 * or closed channel cannot touch the new session. Drops, refusals and kick-offs close the session
 * and are reported to the Listener.
 */
package com.yy.sdk.linkd;

import android.os.Handler;
import android.os.RemoteException;
import android.util.SparseArray;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.network.PacketChannel;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.EnsureSender;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.protocol.login.PCS_LoginLinkd;
import com.yy.sdk.protocol.login.PCS_Logout;
import com.yy.sdk.protocol.login.PSC_KickOff;
import com.yy.sdk.protocol.login.PSC_LoginLinkdRes;
import com.yy.sdk.service.SDKState;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The session's connection to linkd: logs in with the LBS's cookie, then carries every request of
 * the session and dispatches what arrives by uri, to the service's UriDataHandlers and to the
 * app's IUriDataHandlers. connectState: 0 disconnected, 1 connecting or logging in, 2 connected.
 */
public class LinkdManager extends ILinkd.Stub implements DataSource, PacketChannel.Listener {
	private static final String TAG = "lorlator-linkd";

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	/**
	 * Every callback comes after the session's channel is closed, except onLinkdLogin with resCode
	 * 0.
	 */
	public interface Listener {
		/** resCode 0: logged in; else the refusal. */
		void onLinkdLogin(int resCode);

		/** The connection failed or dropped. */
		void onLinkdDropped();

		void onLinkdKicked(int reason);
	}

	private final YYConfig mConfig;
	private final SDKState mSdkState;
	private final Listener mListener;
	private final EnsureSender mEnsureSender;
	/**
	 * Bound to Daemon's request looper, so posted work runs on that one thread, in order.
	 */
	private final Handler mReqHandler = new Handler(Daemon.reqHandler().getLooper());
	/**
	 * Both handler maps are guarded by the mHandlers lock, including mRemoteHandlers; a uri may
	 * have several handlers, each listed once.
	 */
	private final SparseArray<List<UriDataHandler>> mHandlers = new SparseArray<List<UriDataHandler>>();
	private final SparseArray<List<IUriDataHandler>> mRemoteHandlers = new SparseArray<List<IUriDataHandler>>();
	/**
	 * Callbacks compare their channel with this one to ignore stale channels; volatile because
	 * callbacks read it while connect and close write it.
	 */
	private volatile PacketChannel mChannel;
	private volatile int mState = STATE_DISCONNECTED;
	/**
	 * Kept from connect until onConnected puts it in the login request.
	 */
	private volatile int mClientVer;

	public LinkdManager(YYConfig config, SDKState state, Listener listener) {
		mConfig = config;
		mSdkState = state;
		mListener = listener;
		mEnsureSender = new EnsureSender(this);
	}

	/** Connects to the first linkd address and logs in, telling linkd the client version word. */
	public void connect(List<IpInfo> linkds, int clientVer) {
		// Any previous session is closed first, so its channel stops being current and its late
		// events are ignored.
		close();
		// With no address the drop is reported at once, on the caller's thread.
		if (linkds == null || linkds.isEmpty()) {
			mListener.onLinkdDropped();
			return;
		}
		IpInfo linkd = linkds.get(0);
		int ip = linkd.getIP();
		InetAddress addr;
		try {
			// The int holds the first address byte in its low 8 bits, so 0x04030201 gives the
			// bytes 01 02 03 04 in that order.
			addr = InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
		} catch (UnknownHostException e) {
			mListener.onLinkdDropped();
			return;
		}
		// Only the first address is used; its TCP ports are copied in order for the channel to
		// try.
		short[] ports = new short[linkd.getTcpPorts().size()];
		for (int i = 0; i < ports.length; i++) {
			ports[i] = linkd.getTcpPorts().get(i);
		}
		mClientVer = clientVer;
		mState = STATE_CONNECTING;
		PacketChannel channel = new PacketChannel(this, mSdkState);
		// The channel becomes current before open is called, so its callbacks pass the channel !=
		// mChannel checks.
		mChannel = channel;
		channel.open(addr, ports);
	}

	/** Tells linkd the user leaves, then closes. */
	public void logout() {
		// The logout request is sent only on a logged-in session, since send refuses otherwise;
		// close follows either way.
		if (mState == STATE_CONNECTED) {
			PCS_Logout req = new PCS_Logout();
			req.uid = mConfig.uid();
			send(IProtoHelper.protoToByteBuffer(1025, req));
		}
		close();
	}

	public void close() {
		// The channel is taken and cleared before closing, so a callback arriving during close
		// already finds it is not current.
		PacketChannel channel = mChannel;
		mChannel = null;
		mState = STATE_DISCONNECTED;
		// The EnsureSender is reset on every close, including the one at the start of connect.
		mEnsureSender.reset();
		if (channel != null) {
			channel.close();
		}
	}

	@Override
	public void onConnected(PacketChannel channel) {
		if (channel != mChannel) {
			return;
		}
		PCS_LoginLinkd req = new PCS_LoginLinkd();
		req.uid = mConfig.uid();
		req.cookie = mConfig.cookie();
		req.clientVer = mClientVer;
		// Sent straight on the channel rather than through send, because the state is still
		// connecting and send would refuse it.
		channel.send(IProtoHelper.protoToByteBuffer(1024, req));
	}

	/**
	 * Checked on the request thread, where logout and connect replace the channel: a channel that
	 * a logout closed while its read thread saw the end is not the next session's drop.
	 */
	@Override
	public void onError(final PacketChannel channel) {
		mReqHandler.post(new Runnable() {
			@Override
			public void run() {
				if (channel != mChannel) {
					return;
				}
				close();
				mListener.onLinkdDropped();
			}
		});
	}

	@Override
	public void onPacket(PacketChannel channel, int uri, ByteBuffer packet) {
		if (channel != mChannel) {
			return;
		}
		try {
			// The login answer is handled here and reaches neither the EnsureSender nor the
			// handlers.
			if (uri == 1280) {
				PSC_LoginLinkdRes res = new PSC_LoginLinkdRes();
				IProtoHelper.unmarshall(packet, res);
				if (res.resCode == 0) {
					// Only resCode 0 opens the session to send; any other value closes it before
					// the listener hears the code.
					mState = STATE_CONNECTED;
				} else {
					close();
				}
				mListener.onLinkdLogin(res.resCode);
				return;
			}
			// A kick-off closes the session before the listener gets the reason, and is not
			// dispatched either.
			if (uri == 1536) {
				PSC_KickOff kick = new PSC_KickOff();
				IProtoHelper.unmarshall(packet, kick);
				close();
				mListener.onLinkdKicked(kick.reason);
				return;
			}
		} catch (InvalidProtocolData e) {
			// A packet that fails to unmarshal is logged and dropped; the session stays as it was.
			Log.e(TAG, "bad linkd packet, uri " + uri, e);
			return;
		}
		// Every other packet first counts as the response for an ensureSend waiting on its uri,
		// then goes to the handlers.
		mEnsureSender.onRes(uri);
		dispatch(uri, packet);
	}

	private void dispatch(int uri, ByteBuffer packet) {
		List<UriDataHandler> handlers;
		List<IUriDataHandler> remotes;
		// The lists are copied under the lock and called outside it, so a handler can register or
		// unregister during its own call without deadlock or concurrent modification.
		synchronized (mHandlers) {
			List<UriDataHandler> h = mHandlers.get(uri);
			handlers = h == null ? null : new ArrayList<UriDataHandler>(h);
			List<IUriDataHandler> r = mRemoteHandlers.get(uri);
			remotes = r == null ? null : new ArrayList<IUriDataHandler>(r);
		}
		// Only a uri that never had a list is logged; a list emptied by unregister gives an empty
		// copy, so no log and no calls.
		if (handlers == null && remotes == null) {
			Log.w(TAG, "no handler for uri " + uri);
			return;
		}
		if (handlers != null) {
			for (UriDataHandler h : handlers) {
				// Each local handler gets the same buffer rewound to its start, so one handler's
				// reads do not shorten the next one's view.
				packet.rewind();
				h.onData(uri, packet, true);
			}
		}
		if (remotes != null) {
			for (IUriDataHandler h : remotes) {
				try {
					// App handlers get the buffer's whole backing array, whatever the buffer's
					// position, which needs a heap buffer.
					h.onData(uri, packet.array(), true);
				} catch (RemoteException e) {
					// A failing app handler is logged and the remaining handlers still get the
					// packet.
					Log.e(TAG, "uri handler failed, uri " + uri, e);
				}
			}
		}
	}

	/* DataSource */
	@Override
	public boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	@Override
	public boolean send(ByteBuffer data) {
		PacketChannel channel = mChannel;
		// Refuses while connecting, so nothing but the login goes out before linkd accepts it.
		return channel != null && mState == STATE_CONNECTED && channel.send(data);
	}

	@Override
	public boolean ensureSend(ByteBuffer data, int resUri) {
		// Always returns true; sending and resending are left to the EnsureSender, which was built
		// with this object as its DataSource.
		mEnsureSender.send(data, resUri);
		return true;
	}

	@Override
	public void regUriHandler(int uri, UriDataHandler h) {
		synchronized (mHandlers) {
			List<UriDataHandler> list = mHandlers.get(uri);
			if (list == null) {
				list = new ArrayList<UriDataHandler>();
				mHandlers.put(uri, list);
			}
			// A handler registered again for the same uri is not added twice.
			if (!list.contains(h)) {
				list.add(h);
			}
		}
	}

	@Override
	public void unregUriHandler(int uri, UriDataHandler h) {
		synchronized (mHandlers) {
			List<UriDataHandler> list = mHandlers.get(uri);
			if (list != null) {
				// The list stays in the map even when it becomes empty.
				list.remove(h);
			}
		}
	}

	@Override
	public void regWrapUriHandler(int uri, WrapUriDataHandler h) {
		regUriHandler(uri, h);
	}

	@Override
	public void unregWrapUriHandler(int uri, WrapUriDataHandler h) {
		unregUriHandler(uri, h);
	}

	/* ILinkd */
	@Override
	public int connectState() {
		return mState;
	}

	@Override
	public void regUriHandler(int uri, IUriDataHandler handler) {
		// App handlers share the lock of the service's handlers, so dispatch copies both lists in
		// one step.
		synchronized (mHandlers) {
			List<IUriDataHandler> list = mRemoteHandlers.get(uri);
			if (list == null) {
				list = new ArrayList<IUriDataHandler>();
				mRemoteHandlers.put(uri, list);
			}
			if (!list.contains(handler)) {
				list.add(handler);
			}
		}
	}

	@Override
	public void unregUriHandler(int uri, IUriDataHandler handler) {
		synchronized (mHandlers) {
			List<IUriDataHandler> list = mRemoteHandlers.get(uri);
			if (list != null) {
				list.remove(handler);
			}
		}
	}

	@Override
	public void ensureSend(byte[] packet, int resUri) {
		// ByteBuffer.wrap does not copy, so the buffer shares the caller's array.
		ensureSend(ByteBuffer.wrap(packet), resUri);
	}
}
