/*
 * Holds one IP address stored as an int together with its TCP and UDP port lists, renders them as
 * a log line or bracketed string, and compares instances by value over all three fields.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.media.utils.Utils;

import java.util.List;

public class IPInfo {
	/**
	 * Stays 0 until setIP is called; both text forms pass it to Utils.getIpString.
	 */
	private int IP = 0;
	private List<Integer> tcpPorts;
	private List<Integer> udpPorts;
	
	public void setIP(int ip){
		this.IP =ip;
	}

	public void setTcpPorts(List<Integer> tcpPorts) {
		this.tcpPorts = tcpPorts;
	}

	public void setUdpPorts(List<Integer> udpPorts) {
		this.udpPorts = udpPorts;
	}

	public int getIP() {
		return IP;
	}

	public List<Integer> getTcpPorts() {
		return tcpPorts;
	}

	public List<Integer> getUdpPorts() {
		return udpPorts;
	}
	
	/**
	 * Both port lists must be set to non-null values before this or toString is called, since each
	 * one is iterated or dereferenced.
	 */
	public String getLog(){
		String str="";
		str+=Utils.getIpString(IP);
		str+="|";
		str+="Tcp Ports ";
		// Each port is followed by a space, so TCP [80] and UDP [53] yield "...|Tcp Ports 80 Udp
		// Ports 53 ".
		for(Integer port :tcpPorts){
			str+=port;
			str+=" ";
		}
		str+="Udp Ports ";
		for(Integer port :udpPorts){
			str+=port;
			str+=" ";
		}
		return str;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + IP;
		// A null list contributes 0, matching equals, where two null lists compare equal; List
		// equality depends on order, so [80, 443] and [443, 80] differ.
		result = prime * result + ((tcpPorts == null) ? 0 : tcpPorts.hashCode());
		result = prime * result + ((udpPorts == null) ? 0 : udpPorts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IPInfo other = (IPInfo) obj;
		if (IP != other.IP)
			return false;
		if (tcpPorts == null) {
			if (other.tcpPorts != null)
				return false;
		} else if (!tcpPorts.equals(other.tcpPorts))
			return false;
		if (udpPorts == null) {
			if (other.udpPorts != null)
				return false;
		} else if (!udpPorts.equals(other.udpPorts))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[MS:").append(Utils.getIpString(IP));
		sb.append(",tcp ports:").append(tcpPorts.toString());
		sb.append(",udp ports:").append(udpPorts.toString()).append("]");
		return sb.toString();
	}

}
