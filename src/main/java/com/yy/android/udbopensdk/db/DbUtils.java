/*
 * Keeps saved accounts in one SQLite table behind a single static SQLiteOpenHelper; init must run
 * before any other method, since every method reads helper. Writes merge by name, so saving the
 * same account again updates its row instead of adding a new one. Reads map every column back into
 * AccountData except status, which only drives the sort order. Every public method is synchronized
 * on the class, so calls from different threads run one at a time.
 */
package com.yy.android.udbopensdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yy.android.udbopensdk.entity.AccountData;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地账号表，账号名唯一；status 为 1 的是当前账号
 */
public class DbUtils {
    private static final String DB_NAME = "udb_account.db";
    private static final String TABLE = "account";
    private static SQLiteOpenHelper helper;

    public static synchronized void init(Context context) {
        // Calling init again closes the old helper before replacing it.
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, pwd TEXT, last_login_type INTEGER,"
                        + " last_login_time TEXT, yyuid INTEGER, yyid INTEGER, udbuid INTEGER, logmsg TEXT,"
                        + " login_type INTEGER, account_info TEXT, mobile_phone TEXT, access_token TEXT,"
                        + " status INTEGER DEFAULT 0)");
            }

            // onCreate runs only when the file does not exist yet, so a column added there never
            // reaches an existing database; because upgrades do nothing, a version bump alone
            // would not add it either.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * 最近登录的在前；没有记录时为空列表
     */
    public static synchronized List<AccountData> getAccountDataList() {
        return query(null, null);
    }

    public static synchronized AccountData getAccountDataByName(String name) {
        List<AccountData> list = query("name = ?", new String[]{name});
        // name is the primary key, so at most one row matches; no match gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 按账号名插入或更新；为空的字段不覆盖已有的值（如快速登录时没有密码）
     */
    public static synchronized void insert(AccountData data) {
        ContentValues values = new ContentValues();
        values.put("name", data.accountName);
        putIfSet(values, "pwd", data.pwd);
        // The two login-type columns are always written, even when 0, unlike the other fields,
        // which are skipped when empty or not positive.
        values.put("last_login_type", data.last_loginType);
        putIfSet(values, "last_login_time", data.last_loginTime);
        if (data.yyUid > 0) {
            values.put("yyuid", data.yyUid);
        }
        if (data.yyid > 0) {
            values.put("yyid", data.yyid);
        }
        if (data.udbUid > 0) {
            values.put("udbuid", data.udbUid);
        }
        putIfSet(values, "logmsg", data.logmsg);
        values.put("login_type", data.loginType);
        putIfSet(values, "account_info", data.accountInfo);
        putIfSet(values, "mobile_phone", data.mobilePhone);
        putIfSet(values, "access_token", data.accessToken);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Updates first and inserts only when no row had this name. Example: an existing row with
        // a saved pwd, updated with pwd null, keeps the old pwd while last_login_time takes the
        // new value.
        if (db.update(TABLE, values, "name = ?", new String[]{data.accountName}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    /**
     * name 的 status 设为 status，其余设为 otherStatus
     */
    public static synchronized void updateAllStatusExceptOne(int status, String name, int otherStatus) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One statement sets every row. Example: (1, "a", 0) gives row "a" status 1 and all others
        // 0; a name with no row leaves every row at otherStatus.
        db.execSQL("UPDATE " + TABLE + " SET status = CASE WHEN name = ? THEN ? ELSE ? END",
                new Object[]{name, status, otherStatus});
    }

    public static synchronized void remove(String name) {
        helper.getWritableDatabase().delete(TABLE, "name = ?", new String[]{name});
    }

    public static synchronized void clearAccount() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    private static void putIfSet(ContentValues values, String key, String value) {
        // Null and empty strings both count as unset.
        if (value != null && !value.isEmpty()) {
            values.put(key, value);
        }
    }

    private static List<AccountData> query(String selection, String[] args) {
        List<AccountData> list = new ArrayList<AccountData>();
        // Passing null columns returns all of them. Rows sort by status first, so the row marked
        // current comes first, then by last_login_time descending; that column is TEXT, so the
        // order follows string comparison.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null,
                "status DESC, last_login_time DESC");
        try {
            while (c.moveToNext()) {
                AccountData data = new AccountData();
                data.accountName = c.getString(c.getColumnIndexOrThrow("name"));
                data.pwd = c.getString(c.getColumnIndexOrThrow("pwd"));
                data.last_loginType = c.getInt(c.getColumnIndexOrThrow("last_login_type"));
                data.last_loginTime = c.getString(c.getColumnIndexOrThrow("last_login_time"));
                data.yyUid = c.getLong(c.getColumnIndexOrThrow("yyuid"));
                data.yyid = c.getLong(c.getColumnIndexOrThrow("yyid"));
                data.udbUid = c.getLong(c.getColumnIndexOrThrow("udbuid"));
                data.logmsg = c.getString(c.getColumnIndexOrThrow("logmsg"));
                data.loginType = c.getInt(c.getColumnIndexOrThrow("login_type"));
                data.accountInfo = c.getString(c.getColumnIndexOrThrow("account_info"));
                data.mobilePhone = c.getString(c.getColumnIndexOrThrow("mobile_phone"));
                data.accessToken = c.getString(c.getColumnIndexOrThrow("access_token"));
                list.add(data);
            }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            c.close();
        }
        return list;
    }
}
