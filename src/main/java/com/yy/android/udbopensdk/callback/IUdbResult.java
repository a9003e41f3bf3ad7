package com.yy.android.udbopensdk.callback;

/**
 * 所有回包结果的标记接口
 */
public interface IUdbResult {
}
