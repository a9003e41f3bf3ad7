/*
 * Callback that receives an UpdateInfo and a flag saying whether to update.
 */
package com.yy.gamesdk.update;

public interface UpdateInfoDelegate {
	public void onUpdateInfoResonse(boolean isUpdate,UpdateInfo netInfo);

}
