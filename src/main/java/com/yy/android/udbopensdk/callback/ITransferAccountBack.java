/*
 * Callback that ClientCenter.getAccount calls with the accounts it collected. onFail takes an
 * integer code.
 */
package com.yy.android.udbopensdk.callback;

import com.yy.android.udbopensdk.entity.TransferAccount;

import java.util.List;

public interface ITransferAccountBack {

    void onSuc(List<TransferAccount> transferAccounts);

    void onFail(int code);
}
