/*
 * Callback that receives either a list of account entries on success or an integer code on
 * failure.
 */
package com.yy.android.udbopensdk.callback;

import com.yy.android.udbopensdk.entity.AccountData;

import java.util.List;

public interface IAccountBackListener {

    void onSuc(List<AccountData> accounts);

    void onFail(int code);
}
