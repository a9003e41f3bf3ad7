/*
 * Carries the media server details both over the wire and across Parcel boundaries. writeToParcel
 * stores the same little-endian bytes that marshall produces as one byte array, and CREATOR
 * rebuilds the object by unmarshalling them. The wire layout and the parcel layout therefore
 * change together.
 */
package com.yy.sdk.proto.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Where a session's media runs: the media and video proxies, the source id, timestamp and cookie
 * handed to the media SDK.
 */
public class PYYMediaServerInfo implements Marshallable, Parcelable {
	public int mSrcId;
	public int mTimestamp;
	public byte[] mCookie;
	public Vector<IpInfo> mMediaProxyInfo = new Vector<IpInfo>();
	public Vector<IpInfo> mVideoProxyInfo = new Vector<IpInfo>();
	public int mPipUid;

	public PYYMediaServerInfo() {
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mSrcId);
		out.putInt(mTimestamp);
		IProtoHelper.marshall(out, mCookie);
		IProtoHelper.marshall(out, mMediaProxyInfo);
		IProtoHelper.marshall(out, mVideoProxyInfo);
		out.putInt(mPipUid);
		return out;
	}

	@Override
	public int size() {
		// The trailing 4 is mPipUid; with no cookie and empty lists the size is 8 + 2 + 4 + 4 + 4
		// = 22.
		return 8 + IProtoHelper.calcMarshallSize(mCookie) + IProtoHelper.calcMarshallSize(mMediaProxyInfo)
				+ IProtoHelper.calcMarshallSize(mVideoProxyInfo) + 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mSrcId = in.getInt();
			mTimestamp = in.getInt();
			mCookie = IProtoHelper.unMarshallByteArray(in);
			// Fresh vectors are made before each list is read, so a reused object does not keep
			// earlier proxies.
			mMediaProxyInfo = new Vector<IpInfo>();
			IProtoHelper.unMarshall(in, mMediaProxyInfo, IpInfo.class);
			mVideoProxyInfo = new Vector<IpInfo>();
			IProtoHelper.unMarshall(in, mVideoProxyInfo, IpInfo.class);
			mPipUid = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The buffer is exactly size() long, so array() holds just the marshalled bytes.
		ByteBuffer bb = ByteBuffer.allocate(size()).order(ByteOrder.LITTLE_ENDIAN);
		dest.writeByteArray(marshall(bb).array());
	}

	public static final Parcelable.Creator<PYYMediaServerInfo> CREATOR = new Parcelable.Creator<PYYMediaServerInfo>() {
		@Override
		public PYYMediaServerInfo createFromParcel(Parcel source) {
			PYYMediaServerInfo info = new PYYMediaServerInfo();
			try {
				// The little-endian order must match writeToParcel, since wrap starts big-endian.
				info.unmarshall(ByteBuffer.wrap(source.createByteArray()).order(ByteOrder.LITTLE_ENDIAN));
			} catch (InvalidProtocolData e) {
				// Bad data is only logged; the object comes back with whatever fields were read
				// before the failure.
				e.printStackTrace();
			}
			return info;
		}

		@Override
		public PYYMediaServerInfo[] newArray(int size) {
			return new PYYMediaServerInfo[size];
		}
	};

	@Override
	public String toString() {
		return "PYYMediaServerInfo{srcId=" + mSrcId + ", ts=" + mTimestamp + ", cookie="
				+ (mCookie == null ? 0 : mCookie.length) + "B, media=" + mMediaProxyInfo + ", video="
				+ mVideoProxyInfo + ", pipUid=" + mPipUid + "}";
	}
}
