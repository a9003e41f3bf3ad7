/*
 * Callbacks through which Update reports an APK download; progress arrives as (downloaded, total),
 * and onDownLoadSucceed's return value decides whether the installer starts.
 */
package com.yy.gamesdk.update;

public interface UpdateDelegate
{
    public abstract void onDownLoadProgess(long current, long total);
    public abstract boolean onDownLoadSucceed(final String filePath);
    public abstract void onDownLoadFail(final String filePath);
    public abstract void onDownLoadCancel(final String filePath);
}
