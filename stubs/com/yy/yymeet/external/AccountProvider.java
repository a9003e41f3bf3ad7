package com.yy.yymeet.external;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.TransferAccount;
import com.yy.android.udbopensdk.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Stand-in for the other app's (com.yy.yymeet) shared sign-in accounts, the provider that the sign-in
 * SDK's ClientCenter queries (authority com.yy.yymeet.udbaccount): one row, the account that app is
 * signed in with (RequestService.account and its password), as a TransferAccount encrypted by
 * CommonUtils.encryptAccount, each field a column. Under Robolectric the start and the tests register
 * it for that authority.
 */
public class AccountProvider extends ContentProvider {
    /** The password of RequestService.account; the start and the tests set it. */
    public static volatile String password;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Field[] fields = TransferAccount.class.getFields();
        String[] columns = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = fields[i].getName();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        if (RequestService.account != null) {
            AccountData signedIn = new AccountData();
            signedIn.accountName = RequestService.account;
            signedIn.pwd = password;
            TransferAccount shared = CommonUtils.encryptAccount(Collections.singletonList(signedIn)).get(0);
            Object[] row = new Object[fields.length];
            try {
                for (int i = 0; i < fields.length; i++) {
                    row[i] = fields[i].get(shared);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
