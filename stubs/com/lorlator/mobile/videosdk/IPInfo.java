package com.lorlator.mobile.videosdk;

import java.util.List;

/**
 * Stand-in, with YYVideo, for the video engine's server address: ip and its TCP and UDP ports.
 */
public class IPInfo {
	private int mIp;
	private List<Integer> mTcpPorts;
	private List<Integer> mUdpPorts;

	public void setIP(int ip) {
		mIp = ip;
	}

	public void setTcpPorts(List<Integer> ports) {
		mTcpPorts = ports;
	}

	public void setUdpPorts(List<Integer> ports) {
		mUdpPorts = ports;
	}

	@Override
	public String toString() {
		return "[VS:" + (mIp & 0xff) + "." + ((mIp >> 8) & 0xff) + "." + ((mIp >> 16) & 0xff) + "." + ((mIp >>> 24) & 0xff)
				+ ",tcp ports:" + mTcpPorts + ",udp ports:" + mUdpPorts + "]";
	}
}
