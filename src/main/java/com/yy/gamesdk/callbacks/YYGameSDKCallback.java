package com.yy.gamesdk.callbacks;

/**
 * sdk回调
 *
 * @param <T>
 */
public interface YYGameSDKCallback<T> {
    /**
     * sdk回调
     * @param resultCode 回调码
     * @param value 回调值，不同的回调码，回调值可以为空
     */
    public void callback(int resultCode, T value);
}
