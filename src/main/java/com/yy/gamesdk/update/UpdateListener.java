/*
 * Callback through which UpdateHelp reports each update outcome and its message.
 */
package com.yy.gamesdk.update;

public interface UpdateListener {
	public void onUpdateComplete(UpdateErrorCode errorCode,String msg);

}
