/*
 * Runs synchronously on the caller's thread. getAccount queries each listed provider, fills a
 * TransferAccount from each row by reflection, and then passes the whole list to the callback
 * once.
 */
package com.yy.android.udbopensdk.client;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.yy.android.udbopensdk.callback.ITransferAccountBack;
import com.yy.android.udbopensdk.entity.TransferAccount;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 其他应用共享的账号：逐个查询共享登录账号的应用的 ContentProvider。每行是一个 TransferAccount，
 * 列名即字段名，值为 CommonUtils.encryptAccount 加密后的字符串。未安装的应用查询结果为空，跳过。
 */
public class ClientCenter {

    /** 共享登录账号的应用的 provider */
    private static final String[] AUTHORITIES = {"com.yy.yymeet.udbaccount"};

    private final Context context;

    public ClientCenter(Context context) {
        this.context = context;
    }

    public void getAccount(ITransferAccountBack back) {
        List<TransferAccount> accounts = new ArrayList<TransferAccount>();
        for (String authority : AUTHORITIES) {
            // Queries the provider's root URI with no projection or filter, so all of its rows and
            // columns come back.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + authority), null, null, null, null);
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    TransferAccount account = new TransferAccount();
                    // Only public fields are used. A field with no matching column keeps its
                    // default value, and because each value comes from getString, a non-String
                    // field would make set throw IllegalArgumentException.
                    for (Field field : TransferAccount.class.getFields()) {
                        int column = cursor.getColumnIndex(field.getName());
                        if (column >= 0) {
                            field.set(account, cursor.getString(column));
                        }
                    }
                    accounts.add(account);
                }
            } catch (IllegalAccessException e) {
                // An inaccessible field is rethrown as an unchecked exception, and the finally
                // block still closes the cursor.
                throw new IllegalStateException(e);
            } finally {
                cursor.close();
            }
        }
        // Without a callback the rows are read and then discarded. Otherwise onSuc receives the
        // list even when it is empty; this method never calls onFail.
        if (back != null) {
            back.onSuc(accounts);
        }
    }
}
