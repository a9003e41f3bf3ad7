package com.yy.sdk.lbs;

import com.yy.sdk.network.PacketChannel;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.service.SDKState;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * One connection attempt to an LBS address, trying its ports in turn. Tells the LbsLinkManager
 * when it connects or fails, and hands the packets read to its UriDataHandler.
 */
public class LbsLink implements PacketChannel.Listener {
	private final LbsLinkManager mManager;
	private final PacketChannel mChannel;
	private volatile UriDataHandler mHandler;

	public LbsLink(LbsLinkManager manager, SDKState state) {
		mManager = manager;
		mChannel = new PacketChannel(this, state);
	}

	/** ispType (LbsLinkManager.CTL or CNC) is the line the addresses belong to. */
	public void openLink(InetAddress addr, short[] ports, short ispType) {
		mChannel.open(addr, ports);
	}

	public void closeLink() {
		mChannel.close();
	}

	public boolean sendData(ByteBuffer data) {
		return mChannel.send(data);
	}

	public void setUriDataHandler(UriDataHandler h) {
		mHandler = h;
	}

	public String getIp() {
		InetAddress ip = mChannel.getIp();
		return ip == null ? null : ip.getHostAddress();
	}

	@Override
	public void onConnected(PacketChannel channel) {
		mManager.onConnected(this);
	}

	@Override
	public void onPacket(PacketChannel channel, int uri, ByteBuffer packet) {
		UriDataHandler h = mHandler;
		if (h != null) {
			h.onData(uri, packet, true);
		}
	}

	@Override
	public void onError(PacketChannel channel) {
		mManager.onError(this);
	}

	@Override
	public String toString() {
		return "LbsLink{" + getIp() + "}";
	}
}
