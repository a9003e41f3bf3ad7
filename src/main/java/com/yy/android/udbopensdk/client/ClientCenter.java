package com.yy.android.udbopensdk.client;

import android.content.Context;

import com.yy.android.udbopensdk.callback.ITransferAccountBack;
import com.yy.android.udbopensdk.entity.TransferAccount;

import java.util.ArrayList;

/**
 * 其他应用共享的账号。本构建中没有提供共享账号的应用，因此列表为空。
 */
public class ClientCenter {

    public ClientCenter(Context context) {
    }

    public void getAccount(ITransferAccountBack back) {
        if (back != null) {
            back.onSuc(new ArrayList<TransferAccount>());
        }
    }
}
