/*
 * Carries one message's fields between the service and the app as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel handle the same thirteen fields in the same order and with the same
 * types, which is what lets a parcel be read back correctly. getInstance builds a message from
 * text with only content and time set; the other fields are left at their defaults for the caller
 * or the sender to fill.
 */
package com.yy.sdk.module.msg.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message, 1v1 or group, as it crosses between the service and the app. direction 0 out,
 * 1 in; reason a YYMobileSDK.MSG_FAILED_REASON value.
 */
public class YYMessage implements Parcelable {
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_TEXT = 0;

	public int uid;
	public long chatId;
	public int seq;
	public long id;
	public int direction;
	public int status;
	public byte[] content;
	public int version;
	public int seq_1v1;
	public int baseseq_1v1;
	public String sender;
	public long time;
	public long reason;

	/**
	 * Only null counts as unknown; any non-null text, even an empty one, is TYPE_TEXT.
	 */
	public static int typeOfMessage(String text) {
		return text == null ? TYPE_UNKNOWN : TYPE_TEXT;
	}

	public static YYMessage getInstance(String text) {
		YYMessage msg = new YYMessage();
		// String.getBytes uses the platform default charset, which is UTF-8 on Android.
		msg.content = text == null ? null : text.getBytes();
		msg.time = System.currentTimeMillis();
		return msg;
	}

	/** Null when the text is no message of a known type. */
	public static YYMessage getInstanceAndValidate(String text) {
		return typeOfMessage(text) == TYPE_UNKNOWN ? null : getInstance(text);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeLong(chatId);
		dest.writeInt(seq);
		dest.writeLong(id);
		dest.writeInt(direction);
		dest.writeInt(status);
		// writeByteArray records a null array, and createByteArray reads it back as null.
		dest.writeByteArray(content);
		dest.writeInt(version);
		dest.writeInt(seq_1v1);
		dest.writeInt(baseseq_1v1);
		dest.writeString(sender);
		dest.writeLong(time);
		dest.writeLong(reason);
	}

	public static final Parcelable.Creator<YYMessage> CREATOR = new Parcelable.Creator<YYMessage>() {
		@Override
		public YYMessage createFromParcel(Parcel in) {
			YYMessage m = new YYMessage();
			m.uid = in.readInt();
			m.chatId = in.readLong();
			m.seq = in.readInt();
			m.id = in.readLong();
			m.direction = in.readInt();
			m.status = in.readInt();
			m.content = in.createByteArray();
			m.version = in.readInt();
			m.seq_1v1 = in.readInt();
			m.baseseq_1v1 = in.readInt();
			m.sender = in.readString();
			m.time = in.readLong();
			m.reason = in.readLong();
			return m;
		}

		@Override
		public YYMessage[] newArray(int size) {
			return new YYMessage[size];
		}
	};

	@Override
	public String toString() {
		// uid is printed unsigned, so -1 shows as 4294967295; content is left out.
		return "YYMessage{uid=" + (uid & 0xFFFFFFFFL) + ", chatId=" + chatId + ", seq=" + seq + ", id=" + id
				+ ", dir=" + direction + ", status=" + status + ", seq_1v1=" + seq_1v1 + ", sender=" + sender
				+ ", reason=" + reason + "}";
	}
}
