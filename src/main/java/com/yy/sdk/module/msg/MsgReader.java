package com.yy.sdk.module.msg;

import android.content.Context;

import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.UriDataHandler;

/**
 * A reader of incoming messages on the service's data source.
 */
public abstract class MsgReader implements UriDataHandler {
	protected Context mContext;
	protected DataSource mDataSource;
	protected MsgManager mMsgManager;

	public abstract void reset();
}
