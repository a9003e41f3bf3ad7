/*
 * Central singleton for the account SDK. It builds login, SMS-code, registration and picture-code
 * requests, sends them through SocketConnect, and keeps the signed-in account both in memory and
 * in the DbUtils store. init must run first, since it creates accountData and clientCenter, which
 * the account and login methods read. Most request methods check the network, fill a request
 * object, and start a new thread whose RequestRunner hands it to SocketConnect with one of the
 * inner callbacks. Those callbacks update the shared fields callbackData, curryyuid,
 * preSendSmsMills and accountData before they forward to the caller's OnResultListener, so later
 * requests reuse the last server callback data and the remembered account.
 */
package com.yy.android.udbopensdk;

import android.content.Context;
import android.text.TextUtils;

import com.yy.android.sdkServices.SharedPreferencesHelper;
import com.yy.android.udbopensdk.callback.IAccountBackListener;
import com.yy.android.udbopensdk.callback.ISocketCallBack;
import com.yy.android.udbopensdk.callback.ITransferAccountBack;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.client.ClientCenter;
import com.yy.android.udbopensdk.connect.ISocketParams;
import com.yy.android.udbopensdk.connect.SocketConnect;
import com.yy.android.udbopensdk.connect.request.UdbGetPicReq;
import com.yy.android.udbopensdk.connect.request.UdbLoginReq2;
import com.yy.android.udbopensdk.connect.request.UdbRegister4PhoneReq;
import com.yy.android.udbopensdk.connect.request.UdbSendSmsReq2;
import com.yy.android.udbopensdk.connect.request.UdbSendSmsReq4Reg;
import com.yy.android.udbopensdk.db.DbUtils;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.DynamicToken;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.OtpCode;
import com.yy.android.udbopensdk.entity.Register4PhoneAck;
import com.yy.android.udbopensdk.entity.SendSmsCode4RegAck;
import com.yy.android.udbopensdk.entity.TransferAccount;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.utils.CommonUtils;
import com.yy.android.udbopensdk.utils.LoginHelper;
import com.yy.android.udbopensdk.utils.StringsUtils;
import com.yy.android.udbopensdk.utils.UdbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single-constant enum, so INSTANCE is the one shared object and its fields are shared by every
 * caller and every callback in this class.
 */
public enum OpenUdbSdk {
    INSTANCE;

    private static final String TAG = "OpenUdbSdk";
    /**
     * Set by init and used by the callbacks when they save callback data through
     * SharedPreferencesHelper.
     */
    private Context context;
    /**
     * The in-memory current account. init starts it empty, and rememberLoginAccount and
     * rememberRegisterAccount replace it with the AccountData a callback receives as state.
     * getAccount, isLogin, LoginWithDynamicToken, refreshIdentifyCode and the no-user form of
     * GetSMSCodeByPwd all read it.
     */
    private AccountData accountData;
    private ClientCenter clientCenter;
    /**
     * Accounts fetched from other apps by getOtherLoginList, kept with their passwords.
     * LoginWithPassword and GetSMSCodeByPwd search it to fill an empty password before they look
     * in the local DB.
     */
    private List<AccountData> otherAppAccountList = new ArrayList<AccountData>();
    /**
     * Maps account name to yyUid. It is filled whenever a remembered account carries a positive
     * yyUid, and it restores the uid when a later state for the same name carries zero or less.
     */
    private Map<String, Long> uidMap = new HashMap<String, Long>();
    /**
     * Time in ms of the last SMS send or answer. Only GetSMSCodeByPwd checks it against its
     * 60-second window. It starts at zero, so the first request passes.
     */
    private long preSendSmsMills;
    /**
     * The last callback data the server returned. Every request builder here uses it when the
     * caller gives none. It starts as an empty string until a login, SMS-register or register
     * answer sets it.
     */
    private String callbackData = "";
    /**
     * The yyuid of the last login or registration answer, held as a string. SendRegSMSCallBack
     * saves callback data only once this is set.
     */
    private String curryyuid;

    /**
     * Calling init again replaces accountData with an empty one and creates a new ClientCenter.
     * This forgets the remembered account, while uidMap and otherAppAccountList keep their
     * contents.
     */
    public void init(Context context) {
        this.context = context;
        DbUtils.init(context);
        accountData = new AccountData();

        init();

        HiidoHelper.INSTANCE.init(context);
    }

    /**
     * Creates the ClientCenter that getAccountList uses to ask other apps for their accounts.
     * context must already be set, which the public init does first.
     */
    private void init() {
        clientCenter = new ClientCenter(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * 刷新图形验证码
     *
     * @param listener {@link GetPicCodeAck}
     */
    public void refreshIdentifyCode(final OnResultListener listener) {

        // Without a network the listener gets onFail at once and no request is made.
        if (checkNetWorkFail(listener)) {
            return;
        }

        final UdbGetPicReq udbGetPicReq = new UdbGetPicReq();
        // A sequence tag built from the current time. The reply is matched against it in onResult
        // below.
        udbGetPicReq.strSeq = "test_udb" + System.currentTimeMillis();
        udbGetPicReq.uPicCodeType = 1;
        // The uid is taken from the remembered account, so it reflects whatever the last login or
        // registration callback stored.
        udbGetPicReq.uYyuid = accountData.getYyUid();
        udbGetPicReq.strExtraData = "用户自定义数据，可以不填";

        // Start time for the elapsed-ms figure that HiidoHelper receives on both success and
        // failure.
        final long start = System.currentTimeMillis();

        // Unlike the login and SMS methods, this calls SocketConnect on the calling thread rather
        // than through RequestRunner on a new thread.
        SocketConnect.INSTANCE.connect(udbGetPicReq, new ISocketCallBack() {
            @Override
            public void onResult(IUdbResult result, Object state) {
                HiidoHelper.INSTANCE.refreshIdentifySuccess(result, System.currentTimeMillis() - start);
                LogUtil.e(TAG, " UdbGetPicReq onResult ");
                // A null result, or one of another type, reaches neither onResult nor onFail of
                // the listener, so the caller hears nothing in that case.
                if (null != result && result instanceof GetPicCodeAck) {
                    String strSeq_req = ((GetPicCodeAck) result).strSeq;
                    // The ack must echo this request's strSeq, and a mismatch (or none, as in an
                    // error reply) is reported through onFail. Two requests made in the same
                    // millisecond get the same strSeq.
                    if (udbGetPicReq.strSeq.equals(strSeq_req)) {
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFail("strSeq not the same ");
                        }
                    }
                }
            }

            @Override
            public void onFail(String failMsg) {
                HiidoHelper.INSTANCE.refreshIdentifyFailure(null, System.currentTimeMillis() - start, "EXCEPTION", failMsg);
                if (listener != null) {
                    listener.onFail(failMsg);
                }
            }
        });
    }

    /**
     * 获取自己的登录列表信息(不含密码）
     */
    public List<AccountData> getSelfLoginList() {
        // Reads every stored account and returns copies holding only name, last login type and
        // last login time. It returns null when DbUtils returns null.
        return hideLoginSecret(DbUtils.getAccountDataList());
    }

    /**
     * 清除自己的数据库所有记录
     */
    public void clearDbAccount() {
        DbUtils.clearAccount();
    }

    /**
     * 清除自己数据库中的记录
     */
    public void clearDbAccount(String uname) {
        // Removes only the stored record whose account name is uname. The in-memory accountData is
        // left as it is.
        DbUtils.remove(uname);
    }

    /**
     * 获取其他应用的账号信息
     *
     * @param listener
     */
    public void getOtherLoginList(final IAccountBackListener listener) {
        // The fetched list replaces otherAppAccountList only when a listener is given. The
        // listener gets secret-free copies, while the full entries stay in the field for the
        // password lookups in LoginWithPassword and GetSMSCodeByPwd.
        getAccountList(new ITransferAccountBack() {
            @Override
            public void onSuc(List<TransferAccount> transferAccounts) {
                if (listener != null) {
                    otherAppAccountList = CommonUtils.decryptAccount(transferAccounts);
                    listener.onSuc(hideLoginSecret(otherAppAccountList));
                }
            }

            @Override
            public void onFail(int code) {
                if (listener != null) {
                    listener.onFail(code);
                }
            }
        });
    }


    /**
     * 获取最近登录的账号信息
     */
    public AccountData getAccount() {
        // Returns a new object holding account name, last login type and time, and yyUid, so
        // changing it leaves accountData alone. It returns null when isLoginDataOK fails, and it
        // never copies the password or access token.
        AccountData data;
        if (!accountData.isLoginDataOK()) {
            data = null;
        } else {
            data = new AccountData();
            data.accountName = accountData.getAccount();
            data.last_loginType = accountData.getLastLoginType();
            data.last_loginTime = accountData.getLastLoginTime();
            data.yyUid = accountData.getYyUid();
        }
        return data;
    }

    /**
     * 是否已经登录
     *
     * @return
     */
    public boolean isLogin() {
        // True only when the remembered data passes isLoginDataOK and also carries a non-empty
        // access token. getAccount can therefore return data while isLogin is false.
        if (accountData.isLoginDataOK()
                && !TextUtils.isEmpty(accountData.getAccessToken())) {

            return true;
        }
        return false;
    }

    /**
     * 从其他应用获取账号列表
     */
    private void getAccountList(ITransferAccountBack iTransferAccountBack) {
        // The result arrives through the ITransferAccountBack callback, not as a return value.
        clientCenter.getAccount(iTransferAccountBack);
    }


    /**
     * 隐藏密码
     *
     * @param list
     * @return
     */
    private List<AccountData> hideLoginSecret(List<AccountData> list) {
        // Each entry becomes a new AccountData with only accountName, last_loginType and
        // last_loginTime, so yyUid and the password are left out. A null list gives null, and an
        // empty list gives an empty list.
        List<AccountData> list_noSecret = null;

        if (list != null) {
            list_noSecret = new ArrayList<AccountData>();
            AccountData no_secretOne;

            for (AccountData accountDataTmp : list) {
                no_secretOne = new AccountData();
                no_secretOne.accountName = accountDataTmp.getAccount();
                no_secretOne.last_loginType = accountDataTmp.getLastLoginType();
                no_secretOne.last_loginTime = accountDataTmp.getLastLoginTime();
                list_noSecret.add(no_secretOne);
            }
        }
        return list_noSecret;
    }

    /**
     * 检查网络异常
     */
    private boolean checkNetWorkFail(OnResultListener listener) {
        //网络不可用
        if (!CommonUtils.isNetworkAvailable()) {
            LogUtil.e(TAG, "  NetWork unAvailable  ");
            if (listener != null) {
                listener.onFail(" NetWork unAvailable ");
            }
            // Returns true after notifying the listener, so callers only need to return. A null
            // listener still gets true, and the failure is then only logged.
            return true;
        }
        return false;
    }

    // -------------------------业务逻辑入口-----------------------------

    /**
     * 通过本地方法转换ticket。
     *
     * @param ticket
     * @return 转换后的byte数组
     */
    public byte[] GetTicketBytes(String ticket) {
        // ticket.getBytes() encodes with the platform default charset before toEncodeTicket runs.
        // A null ticket throws NullPointerException here.
        return toEncodeTicket(ticket.getBytes());
    }

    private byte[] toEncodeTicket(byte[] ticket) {
        // The conversion itself is done by UdbProtoNative; this method only forwards the bytes and
        // returns its array.
        return UdbProtoNative.toEncodeTicket(ticket);
    }

    /**
     * 用户名密码登录
     *
     * @param _user              用户名
     * @param _password          密码
     * @param _picId             图形验证码ID,不需要时可以传空
     * @param _picCode           图形验证码,不需要时可以传空
     * @param _jumpAppids        需要中转ticket的应用ID组
     * @param _jumpSessionids
     * @param _callbackData
     * @param listener {@link LoginAck2}
     */
    public void LoginWithPassword(String _user, String _password,
                                  String _picId, String _picCode,
                                  String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                  OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        // The request object is created before validation, but any failed check below drops it
        // unsent and reports through onFail.
        UdbLoginReq2 req = new UdbLoginReq2();
        //参数检测。如果_user和_password均为空（或空串），则从默认信息中抽取
        if (_user == null || _user.isEmpty()) {
            // An empty user falls back to the remembered account. For example, after a login as
            // "u1", a call with user "" logs in as "u1"; if nothing is remembered, the call fails
            // with "user required".
            _user = accountData.getAccount();
        }
        if (_user == null || _user.isEmpty()) {
            LogUtil.e(TAG, "User required!");
            if (listener != null) {
                listener.onFail("user required");
            }
            return;
        }

        String pwdString = null;

        // Password lookup order is the caller's value, then the first matching entry in
        // otherAppAccountList, then the DB record by name. A hit in the other-app list wins even
        // if the DB holds a different password.
        if (_password == null || _password.isEmpty()) {
            //无密码，从其他应用的数据中查询
            boolean isFind = false;
            if (otherAppAccountList != null) {
                for (AccountData accountData : otherAppAccountList) {
                    // Matching is exact on account name. A match whose password is empty still
                    // ends the search, skips the DB lookup, and then fails the password check
                    // below.
                    if (accountData != null
                            && accountData.getAccount().equals(_user)) {

                        pwdString = accountData.getPwd();
                        isFind = true;
                        break;
                    }
                }
            }

            if (!isFind) {
                AccountData accountData = DbUtils.getAccountDataByName(_user);

                if (accountData != null) {
                    pwdString = accountData.getPwd();
                }
            }

        } else {
            pwdString = _password;
        }

        if (pwdString == null || pwdString.isEmpty()) {
            LogUtil.e(TAG, "Password required!");

            if (listener != null) {
                listener.onFail("password required");
            }
            return;
        }
        req.setUser(_user);
        // Token type 1 marks the user token as a password. The ticket, account-info, OTP and
        // access-token logins in this class use 2, 3, 4 and 5.
        req.setUserTokenType(1);
        req.setUserToken(pwdString);

        //图形验证码
        if (_picId != null && !_picId.isEmpty() && _picCode != null && !_picCode.isEmpty()) {
            // The picture code is sent only when both the id and the code are non-empty. One given
            // without the other is left out without any error.
            req.setPicId(_picId);
            req.setPicCode(_picCode);
        }

        // 0 means no dynamic token, per the LoginWithDynamicToken doc.
        req.setDynamicTokenType(0);

        //JumpAppIds
        if (_jumpAppids != null && _jumpAppids.length > 0) {
            // Empty arrays are treated like null and leave the jump lists unset on the request.
            req.setJumpAppIds(_jumpAppids);
        }

        if (_jumpSessionids != null && _jumpSessionids.length > 0) {
            req.setJumpSessionIds(_jumpSessionids);
        }
        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            // A null or empty _callbackData falls back to the last callback data from the server,
            // which is "" until an answer has set it.
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }


        // The send runs on a new thread, so this method returns before any answer. LoginCallBack
        // then records the callback data and account and forwards the ack.
        RequestRunner runner = new RequestRunner(req, new LoginCallBack(listener));
        new Thread(runner).start();

    }

    /**
     * 用户名密碼登录
     *
     * @param _user
     * @param _password
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData
     * @param listener {@link LoginAck2}
     */
    public void LoginWithPassword(String _user, String _password,
                                  String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                  OnResultListener listener) {
        // Empty picture id and code make the full form skip the picture-code fields.
        LoginWithPassword(_user, _password,
                "",
                "",
                _jumpAppids,
                _jumpSessionids,
                _callbackData,
                listener);
    }


    /**
     * 用戶名密码登录
     *
     * @param _user
     * @param _password
     * @param _callbackData
     * @param listener
     */
    public void LoginWithPassword(String _user, String _password,
                                  String _callbackData,
                                  OnResultListener listener) {
        // No picture code and no jump lists; only callback data is passed on.
        LoginWithPassword(_user, _password,
                "",
                "",
                null,
                null,
                _callbackData,
                listener);

    }


    /**
     * 用戶名，密碼，图形验证码登录
     *
     * @param _user
     * @param _password
     * @param _picId
     * @param _picCode
     * @param _callbackData 可用可不用
     * @param listener
     */
    public void LoginWithPassword(String _user, String _password,
                                  String _picId,
                                  String _picCode,
                                  String _callbackData,
                                  OnResultListener listener) {
        // Picture-code login without jump lists.
        LoginWithPassword(_user, _password,
                _picId,
                _picCode,
                null,
                null,
                _callbackData,
                listener);
    }


    /**
     * 票据登录
     *
     * @param _yyuid
     * @param _ticket
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData   可用可不用
     * @param listener {@link LoginAck2}
     */
    public void LoginWithTicket(long _yyuid, byte[] _ticket,
                                String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        // The account is named by yyuid rather than by user name. _ticket is not checked, so a
        // null ticket reaches the request unchanged.
        UdbLoginReq2 req = new UdbLoginReq2();
        req.setYYuid(_yyuid);
        req.setUserTokenType(2);
        req.setTicket(_ticket);
        req.setDynamicTokenType(0);

        //jumpappid
        if (_jumpAppids != null && _jumpAppids.length > 0) {
            req.setJumpAppIds(_jumpAppids);
        }

        if (_jumpSessionids != null && _jumpSessionids.length > 0) {
            req.setJumpSessionIds(_jumpSessionids);
        }

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }

        // Uses the same LoginCallBack as the password path, so a ticket login is remembered and
        // persisted the same way.
        RequestRunner runner = new RequestRunner(req, new LoginCallBack(listener));
        new Thread(runner).start();


    }

    /**
     * 票据登录
     *
     * @param _yyuid
     * @param _ticket
     * @param _callbackData   可用可不用
     * @param listener
     */
    public void LoginWithTicket(long _yyuid, byte[] _ticket,
                                String _callbackData,
                                OnResultListener listener) {
        LoginWithTicket(_yyuid, _ticket,
                null,
                null,
                _callbackData,
                listener);
    }


    /**
     * 登录，使用动态口令
     *
     * @param _dtt 动态口令类型
     *             0 无动态口令
     *             2 手机令牌
     *             4 硬件令牌
     *             8 短信验证码
     *             16 登录密保问题
     * @param _dToken         动态口令
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData   可用可不用
     * @param listener {@link LoginAck2}
     */
    public void LoginWithDynamicToken(int _dtt, Object _dToken,
                                      String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                      OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }
        // This login reuses the account name and password held in accountData, which
        // rememberLoginAccount stores from an earlier login's state. Without them it fails before
        // the request is filled.
        if (!accountData.isPwdLoginDataOK()) {
            LogUtil.e(TAG, "No login account!");

            if (listener != null) {
                listener.onFail("no login account");
            }
            return;
        }

        LogUtil.e(TAG, " accountData.isPwdLoginDataOK() = %s", accountData.isPwdLoginDataOK());
        UdbLoginReq2 req = new UdbLoginReq2();
        req.setUser(accountData.getAccount());
        req.setUserTokenType(1);
        req.setUserToken(accountData.getPwd());
        // _dtt is passed through unchecked. The wrappers below use 2, 4, 8 and 16 as listed in the
        // doc.
        req.setDynamicTokenType(_dtt);
        // The token's runtime type picks the setter: a String for the code-based types, or a
        // LoginSecq for security questions. null or any other type fails. For example,
        // LoginWithSecQuestion passes a LoginSecq and reaches the second branch.
        if (_dToken == null) {
            LogUtil.e(TAG, "Dynamic token required!");

            if (listener != null) {
                listener.onFail("dynamic token required");
            }
            return;
        } else if (_dToken instanceof String) {
            req.setDynamicToken(_dToken.toString());
        } else if (_dToken instanceof DynamicToken.LoginSecq) {
            req.setDynamicToken((DynamicToken.LoginSecq) _dToken);
        } else {
            LogUtil.e(TAG, "Dynamic token type incorrect!");

            if (listener != null) {
                listener.onFail("dynamic token type incorrect");
            }
            return;
        }


        //jumpappid
        if (_jumpAppids != null && _jumpAppids.length > 0) {
            req.setJumpAppIds(_jumpAppids);
        }

        if (_jumpSessionids != null && _jumpSessionids.length > 0) {
            req.setJumpSessionIds(_jumpSessionids);
        }

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }


        RequestRunner runner = new RequestRunner(req, new LoginCallBack(listener));
        new Thread(runner).start();
    }

    /**
     * 手机令牌登录
     *
     * @param _token
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData
     * @param listener
     */
    public void LoginWithMobileToken(String _token,
                                     String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                     OnResultListener listener) {
        // A mobile token is dynamic token type 2, sent with the stored account and password.
        LoginWithDynamicToken(2, _token,
                _jumpAppids,
                _jumpSessionids,
                _callbackData,
                listener);
    }

    /**
     * 手机令牌登录
     *
     * @param _token
     * @param _callbackData
     * @param listener
     */
    public void LoginWithMobileToken(String _token,
                                     String _callbackData,
                                     OnResultListener listener) {
        LoginWithDynamicToken(2, _token,
                null,
                null,
                _callbackData,
                listener);
    }


    /**
     * 硬件令牌登录
     *
     * @param _token
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData
     * @param listener
     */
    public void LoginWithHWToken(String _token,
                                 String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                 OnResultListener listener) {
        // A hardware token is dynamic token type 4.
        LoginWithDynamicToken(4, _token,
                _jumpAppids,
                _jumpSessionids,
                _callbackData,
                listener);
    }


    /**
     * 硬件登录
     *
     * @param _token
     * @param _callbackData
     * @param listener
     */
    public void LoginWithHWToken(String _token,
                                 String _callbackData,
                                 OnResultListener listener) {
        LoginWithDynamicToken(4, _token,
                null,
                null,
                _callbackData,
                listener);
    }

    /**
     * 短信验证码登录
     *
     * @param _token
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData
     * @param listener
     */
    public void LoginWithSMSCode(String _token,
                                 String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                 OnResultListener listener) {
        // An SMS code is dynamic token type 8.
        LoginWithDynamicToken(8, _token,
                _jumpAppids,
                _jumpSessionids,
                _callbackData,
                listener);
    }

    /**
     * 短信验证码登录
     *
     * @param _token
     * @param _callbackData
     * @param listener
     */
    public void LoginWithSMSCode(String _token,
                                 String _callbackData,
                                 OnResultListener listener) {
        LoginWithDynamicToken(8, _token,
                null,
                null,
                _callbackData,
                listener);
    }

    /**
     * 密保问题登录
     *
     * @param _token
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData
     * @param listener
     */
    public void LoginWithSecQuestion(DynamicToken.LoginSecq _token,
                                     String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                     OnResultListener listener) {
        // A security question is dynamic token type 16, sent as a LoginSecq object.
        LoginWithDynamicToken(16, _token,
                _jumpAppids,
                _jumpSessionids,
                _callbackData,
                listener);
    }

    /**
     * 密保登录
     *
     * @param _token
     * @param _callbackData
     * @param listener
     */
    public void LoginWithSecQuestion(DynamicToken.LoginSecq _token,
                                     String _callbackData,
                                     OnResultListener listener) {
        LoginWithDynamicToken(16, _token,
                null,
                null,
                _callbackData,
                listener);
    }

    /**
     * 帐号验证串登录
     */
    public void LoginWithAccountInfo
    (String _user, String _accountInfo,
     String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
     OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        UdbLoginReq2 req = new UdbLoginReq2();
        // Only the user is checked. A null or empty _accountInfo goes into the request as the user
        // token unchanged.
        if (_user == null || _user.isEmpty()) {
            LogUtil.e(TAG, "User required!");

            if (listener != null) {
                listener.onFail("user required");
            }
            return;
        }
        req.setUser(_user);
        // Token type 3 carries the account verification string in place of a password.
        req.setUserTokenType(3);
        req.setUserToken(_accountInfo);
        req.setDynamicTokenType(0);

        //JumpAppids
        if (_jumpAppids != null && _jumpAppids.length > 0) {
            req.setJumpAppIds(_jumpAppids);
        }

        if (_jumpSessionids != null && _jumpSessionids.length > 0) {
            req.setJumpSessionIds(_jumpSessionids);
        }
        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }

        RequestRunner runner = new RequestRunner(req, new LoginCallBack(listener));
        new Thread(runner).start();

    }

    /**
     * 帐号验证串登录
     *
     * @param _user
     * @param _accountInfo
     * @param _callbackData
     * @param listener
     */
    public void LoginWithAccountInfo(String _user, String _accountInfo,
                                     String _callbackData,
                                     OnResultListener listener) {
        LoginWithAccountInfo(_user, _accountInfo,
                null,
                null,
                _callbackData,
                listener);

    }

    /**
     * OTP登录
     */
    public void LoginWithOTP
    (long _yyuid, OtpCode _otp,
     String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
     OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        UdbLoginReq2 req = new UdbLoginReq2();
        req.setYYuid(_yyuid);
        // Token type 4 carries the OtpCode object itself as the user token, and _otp is not
        // checked for null.
        req.setUserTokenType(4);
        req.setUserToken(_otp);
        req.setDynamicTokenType(0);

        //JumpAppids
        if (_jumpAppids != null && _jumpAppids.length > 0) {
            req.setJumpAppIds(_jumpAppids);
        }

        if (_jumpSessionids != null && _jumpSessionids.length > 0) {
            req.setJumpSessionIds(_jumpSessionids);
        }

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }

        RequestRunner runner = new RequestRunner(req, new LoginCallBack(listener));
        new Thread(runner).start();


    }


    /**
     * OTP登录
     *
     * @param _yyuid
     * @param _otp
     * @param _callbackData
     * @param listener
     */
    public void LoginWithOTP(long _yyuid, OtpCode _otp,
                             String _callbackData,
                             OnResultListener listener) {
        LoginWithOTP(_yyuid, _otp,
                null,
                null,
                _callbackData,
                listener);
    }

    /**
     * 用户名密码获取短信验证码，一分钟内只能发送一次
     */
    public void GetSMSCodeByPwd
    (String _user, String _password, final String _callbackData,
     final OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        long currentMills = System.currentTimeMillis();
        // Refuses a send within 60,000 ms of the last one, inclusive. With the last send at 10,000
        // and now at 70,000 the call is refused; at 70,001 it is allowed. The ticket,
        // account-info, OTP and registration SMS callbacks also set preSendSmsMills, though only
        // this method checks it.
        if (currentMills - preSendSmsMills <= 60 * 1000) {
            if (listener != null) {
                listener.onFail("一分钟内只能发送一次");
            }
            return;
        }

        String userString = null;

        // When no user is given, the remembered account must hold password-login data, and its
        // name is used.
        if (_user == null || _user.isEmpty()) {
            //登录了才能调用get
            if (!accountData.isPwdLoginDataOK()) {
                LogUtil.e(TAG, "No login account!");

                if (listener != null) {
                    listener.onFail("no login account");
                }
                return;
            }
            userString = accountData.getAccount();

        } else {
            userString = _user;
        }


        String pwdString = null;


        // Uses the same lookup order as LoginWithPassword: the given password, then the other-app
        // list, then the DB.
        if (_password == null || _password.isEmpty()) {
            //无密码，从其他应用的数据中查询
            boolean isFind = false;
            if (otherAppAccountList != null) {
                for (AccountData accountData : otherAppAccountList) {
                    if (accountData != null
                            && accountData.getAccount().equals(userString)) {

                        pwdString = accountData.getPwd();
                        isFind = true;
                        break;
                    }
                }
            }

            if (!isFind) {
                AccountData accountData = DbUtils.getAccountDataByName(userString);

                if (accountData != null) {

                    pwdString = accountData.getPwd();
                }
            }

        } else {
            pwdString = _password;
        }

        if (pwdString == null || pwdString.isEmpty()) {
            LogUtil.e(TAG, "Password required!");

            if (listener != null) {
                listener.onFail("password required");
            }
            return;
        }

        UdbSendSmsReq2 req = new UdbSendSmsReq2();
        req.setUser(userString);
        // Token type 1, as in password login.
        req.setUserTokenType(1);
        req.setUserToken(pwdString);

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }


        // Taken at once, so a second call before the answer is refused too.
        preSendSmsMills = currentMills;
        RequestRunner runner = new RequestRunner(req, new SendSMSCallBack(listener));
        new Thread(runner).start();


    }


    /**
     * 用户名获取验证码
     *
     * @param _user
     * @param _callbackData
     * @param listener
     */
    public void GetSMSCodeByPwd(String _user,
                                String _callbackData,
                                OnResultListener listener) {
        // An empty password triggers the stored-password lookup for _user.
        GetSMSCodeByPwd(_user, "",
                _callbackData,
                listener);
    }

    /**
     * 获取验证码，无参数
     *
     * @param _callbackData
     * @param listener
     */
    public void GetSMSCodeByPwd(String _callbackData,
                                OnResultListener listener) {
        // Both values are empty, so the call uses the remembered account and its stored password.
        GetSMSCodeByPwd("", "",
                _callbackData,
                listener);
    }

    /**
     * 票据获取短信验证码
     */
    public void GetSMSCodeByTicket
    (long _yyuid, byte[] _ticket, String _callbackData,
     OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        // There is no 60-second check here, but SendSMSCallBack still updates preSendSmsMills,
        // which throttles a following GetSMSCodeByPwd.
        UdbSendSmsReq2 req = new UdbSendSmsReq2();
        req.setYYuid(_yyuid);
        req.setUserTokenType(2);
        req.setTicket(_ticket);

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }

        RequestRunner runner = new RequestRunner(req, new SendSMSCallBack(listener));
        new Thread(runner).start();

    }

    /**
     * 帐号验证串获取短信验证码
     */
    public void GetSMSCodeByAccountInfo
    (String _user, String _accountInfo, String _callbackData,
     OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        // _user and _accountInfo are sent unchecked, whereas LoginWithAccountInfo rejects an empty
        // user.
        UdbSendSmsReq2 req = new UdbSendSmsReq2();
        req.setUser(_user);
        req.setUserTokenType(3);
        req.setUserToken(_accountInfo);

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }

        RequestRunner runner = new RequestRunner(req, new SendSMSCallBack(listener));
        new Thread(runner).start();

    }

    /**
     * OTP获取短信验证码
     */
    public void GetSMSCodeByOTP
    (long _yyuid, OtpCode _otp, String _callbackData,
     OnResultListener listener) {

        if (checkNetWorkFail(listener)) {
            return;
        }

        // The OTP path uses type 4 with the OtpCode object, as in LoginWithOTP.
        UdbSendSmsReq2 req = new UdbSendSmsReq2();
        req.setYYuid(_yyuid);
        req.setUserTokenType(4);
        req.setUserToken(_otp);

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }
        RequestRunner runner = new RequestRunner(req, new SendSMSCallBack(listener));
        new Thread(runner).start();

    }

    /**
     * 本地内存保存
     */
    private void rememberRegisterAccount(IUdbResult result, Object state) {
        // Acts only when the callback state is an AccountData with a non-empty account name.
        // Otherwise accountData, uidMap and the DB are left alone.
        if (state != null && state instanceof AccountData) {

            String accountName = ((AccountData) state).getAccount();

            if (!TextUtils.isEmpty(accountName)) {
                // The in-memory account is replaced whatever the result code is. Only the DB write
                // below depends on success.
                accountData = ((AccountData) state);

                LogUtil.e(TAG, " accountMemory_reg setAccount = %s", accountData);

                // uidMap keeps the last positive uid for each name. A state for "u1" with yyUid
                // 123 records it, and a later state for "u1" with yyUid 0 gets 123 back.
                if (accountData.getYyUid() > 0) {
                    uidMap.put(accountName, accountData.getYyUid());
                } else {
                    Long yyuid = uidMap.get(accountName);
                    if (yyuid != null) {
                        accountData.yyUid = yyuid;
                    }
                }

                LogUtil.e(TAG, " accountMemory_reg yyuid = %s", accountData.yyUid);
                // Only a Register4PhoneAck with resCode 0 writes to the DB. Other result types and
                // non-zero codes leave the stored records unchanged.
                if (result instanceof Register4PhoneAck) {
                    Register4PhoneAck rk = (Register4PhoneAck) result;
                    //注册成功时，加入到账号中
                    if (rk.resCode == 0) {
                        LogUtil.e(TAG, " accountMemory_reg into db yyuid = %s", accountData.yyUid);
                        DbUtils.insert(accountData);

                        DbUtils.updateAllStatusExceptOne(1, accountName, 0);
                    }
                }
            }

        }

    }

    /**
     * 本地内存保存
     */
    private void rememberLoginAccount(IUdbResult result, Object state) {

        LogUtil.e(TAG, " accountMemory3 setAccount = %s", accountData);

        // Follows the same pattern as rememberRegisterAccount, but for LoginAck2. accountData and
        // uidMap change whenever the state names an account, and the DB is written only for
        // resCode 0, 1 or 2.
        if (state != null && state instanceof AccountData) {

            String accountName = ((AccountData) state).getAccount();

            if (!TextUtils.isEmpty(accountName)) {
                accountData = ((AccountData) state);

                LogUtil.e(TAG, " accountMemory3 setAccount = %s", accountData);

                if (accountData.getYyUid() > 0) {
                    uidMap.put(accountName, accountData.getYyUid());
                } else {
                    Long yyuid = uidMap.get(accountName);
                    if (yyuid != null) {
                        accountData.yyUid = yyuid;
                    }
                }

                LogUtil.e(TAG, " accountMemory3 yyuid = %s", accountData.yyUid);

                if (result != null && result instanceof LoginAck2) {
                    LoginAck2 ack = (LoginAck2) result;
                    //结果码为0、1、2时，加入到账号中
                    if (ack.resCode == 0
                            || ack.resCode == 1
                            || ack.resCode == 2
                            ) {

                        LogUtil.e(TAG, " accountMemory3 存 yyuid = %s", accountData.yyUid);

                        // An account whose state had yyUid 0 is stored with the uid recovered from
                        // uidMap, if one was recorded.
                        DbUtils.insert(accountData);

                        DbUtils.updateAllStatusExceptOne(1, accountName, 0);

                    } else {
                        LogUtil.e(TAG, " accountMemory3 没有存--错误码 yyuid = %s", accountData.yyUid);

                    }

                } else {

                    LogUtil.e(TAG, " accountMemory3 没有存 yyuid = %s", accountData.yyUid);

                }


            }

        }

    }

    ////////////////快速登录模块


    /**
     * 根据yyuid对AccessToken进行中转生成
     */
    public void ExchangeTicket(long yyuid, String jumpAppid, OnResultListener listener) {

        // Searches the stored accounts by yyuid, uses the first match and stops. If no account
        // matches, the listener is never called.
        List<AccountData> sList = DbUtils.getAccountDataList();
        byte[] otp = null;
        for (AccountData ad : sList) {
            // Each account visited is printed to standard output.
            System.out.println("---快速登陆，顺便更新一下用户信息---" + ad.toString());
            if (yyuid == ad.getYyUid()) {
                System.out.println("---交换票据---" + ad.getAccount());
                String msg = "获取失败";
                try {
                    // The jump token is built through LoginHelper rather than SocketConnect, and
                    // no network check is made first.
                    otp = LoginHelper.instanceJumpTokenByte(yyuid, jumpAppid);
                } catch (UdbException e) {
                    msg = e.getMessage();
                    e.printStackTrace();
                }
                if (listener != null) {
                    // A null token, whether the call threw or returned null, becomes onFail. The
                    // message is the exception's own message or the default text.
                    if (otp != null) {
                        JumpCode jc = new JumpCode();
                        jc.setOtps(otp);
                        jc.setTagappid(jumpAppid);
                        listener.onResult(jc);
                    } else {
                        listener.onFail(msg);
                    }
                }
                break;
            }
        }
    }

    /**
     * 获得中转的票据
     *
     * @param yyuid
     * @param jumpAppid
     * @return
     */
    public JumpCode ExchangeTicketByte(long yyuid, String jumpAppid) {

        // The synchronous form returns null when no stored account has this yyuid. When building
        // the token throws, it returns a JumpCode that carries only the exception message.
        List<AccountData> sList = DbUtils.getAccountDataList();
        JumpCode code = null;
        for (AccountData ad : sList) {
            if (yyuid == ad.getYyUid()) {
                code = new JumpCode();
                try {
                    byte[] otp = LoginHelper.instanceJumpTokenByte(yyuid, jumpAppid);
                    code.setOtps(otp);
                    code.setTagappid(jumpAppid);
                } catch (UdbException e) {
                    e.printStackTrace();
                    code.setMsg(e.getMessage());
                }
                break;
            }
        }

        return code;
    }


    public void ShortcutLogin(long yyUid, OnResultListener listener) {
        // Reuses the access token stored with the matching account. The null callback data makes
        // LoginWithAccessToken fall back to the last server callback data. An unknown uid fails at
        // once without a request.
        List<AccountData> sList = DbUtils.getAccountDataList();
        for (AccountData ad : sList) {
            if (yyUid == ad.getYyUid()) {
                LoginWithAccessToken(yyUid, ad.accessToken, null, null, null, listener);
                return;
            }
        }
        if (listener != null) {
            listener.onFail("can not fond yyuid");
        }
    }

    /**
     * 快速切换跳转，YYUID存在accessToken
     *
     * @param yyUid
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param listener
     */
    public void ShortcutLogin(long yyUid, String[] _jumpAppids, String[] _jumpSessionids, OnResultListener listener) {
        // Uses the same lookup as the other ShortcutLogin, and also passes the jump lists on.
        List<AccountData> sList = DbUtils.getAccountDataList();
        for (AccountData ad : sList) {
            if (yyUid == ad.getYyUid()) {
                LoginWithAccessToken(yyUid, ad.accessToken, _jumpAppids, _jumpSessionids, null, listener);
                return;
            }
        }
        if (listener != null) {
            listener.onFail("can not fond yyuid");
        }
    }

    /**
     * 快速登录,使用accessToken
     *
     * @param _yyuid
     * @param accessToken
     * @param _jumpAppids
     * @param _jumpSessionids
     * @param _callbackData
     * @param listener
     */
    public void LoginWithAccessToken(long _yyuid, String accessToken,
                                     String[] _jumpAppids, String[] _jumpSessionids, String _callbackData,
                                     OnResultListener listener) {
        if (checkNetWorkFail(listener)) {
            return;
        }

        UdbLoginReq2 req = new UdbLoginReq2();
        req.setYYuid(_yyuid);
        // Token type 5 sends the access token in place of a password. accessToken is not checked
        // for null or empty.
        req.setUserTokenType(5);
        req.setUserToken(accessToken);
        req.setDynamicTokenType(0);

        //jumpappid
        if (_jumpAppids != null && _jumpAppids.length > 0) {
            req.setJumpAppIds(_jumpAppids);
        }

        if (_jumpSessionids != null && _jumpSessionids.length > 0) {
            req.setJumpSessionIds(_jumpSessionids);
        }

        //如果callbackData不为空，使用
        if (_callbackData != null && !_callbackData.isEmpty()) {
            req.setCallbackData(_callbackData);
        } else {
            req.setCallbackData(callbackData);
        }

        RequestRunner runner = new RequestRunner(req, new LoginCallBack(listener));
        new Thread(runner).start();
    }

    /**
     * 注册 -获取短信 第一步
     */
    public void registerGetSMSCode(String phone, OnResultListener listener) {
        if (checkNetWorkFail(listener)) {
            return;
        }

        // The phone number is not checked here. The answer goes to SendRegSMSCallBack, which also
        // starts the 60-second window that GetSMSCodeByPwd reads.
        UdbSendSmsReq4Reg sms = new UdbSendSmsReq4Reg();

        sms.setPhone(phone);

        RequestRunner runner = new RequestRunner(sms, new SendRegSMSCallBack(listener));
        new Thread(runner).start();

    }


    /**
     * 手机号注册
     */

    public void registerByPhone(String phone, String password, String smscode, String _callbackData, OnResultListener listener) {
        // Each required field is checked in turn, and the first empty one fails with its own
        // message. This method makes no network check, unlike the other request methods.
        if (StringsUtils.isEmpty(phone)) {
            if (listener != null) {
                listener.onFail("手机号码必须填写");
            }
            return;
        }
        if (StringsUtils.isEmpty(password)) {
            if (listener != null) {
                listener.onFail("密码必须填写");
            }
            return;
        }
        if (StringsUtils.isEmpty(smscode)) {
            if (listener != null) {
                listener.onFail("验证码必须填写");
            }
            return;
        }
        UdbRegister4PhoneReq phonereq = new UdbRegister4PhoneReq();

        phonereq.setPhone(phone);
        phonereq.setStrPwd(password);
        phonereq.setStrSmsCode(smscode);
        // Only null falls back to the stored callback data. An empty string is sent as given,
        // whereas the login methods also replace empty values.
        if (_callbackData != null) {
            phonereq.setCallbackData(_callbackData);
        } else {
            phonereq.setCallbackData(callbackData);
        }

        // RegisterCallBack records the answer's uid and sequence, then remembers the account,
        // storing it on success.
        RequestRunner runner = new RequestRunner(phonereq, new RegisterCallBack(listener));
        new Thread(runner).start();

    }


    /**
     * Carries one request and its callback to a worker thread, where run hands both to
     * SocketConnect.
     */
    private final class RequestRunner implements Runnable {
        private ISocketParams req;
        private ISocketCallBack callback;

        public RequestRunner(ISocketParams _req, ISocketCallBack _callback) {

            req = _req;
            callback = _callback;

        }

        public void run() {
            SocketConnect.INSTANCE.connect(req, callback);
        }
    }


    /**
     * Wraps the caller's listener for every login form. On an answer it records the server
     * callback data and uid, remembers the account, then notifies the listener.
     */
    private final class LoginCallBack implements ISocketCallBack {

        private OnResultListener listener;

        public LoginCallBack(OnResultListener _listener) {
            listener = _listener;
        }

        @Override
        public void onResult(IUdbResult result, Object state) {

            if (result instanceof LoginAck2) {
                LoginAck2 lack = (LoginAck2) result;
                String callbackString = lack.callbackData;
                // curryyuid is set from every LoginAck2, whatever its result code.
                // SendRegSMSCallBack later depends on it being set.
                curryyuid = lack.yyuid + "";
                System.out.println("callbackData22--->:" + callbackString);
                // Only a non-empty callbackData replaces the stored one and is saved with the uid.
                // An ack without it leaves the previous value in use for later requests.
                if (callbackString != null && !callbackString.isEmpty()) {
                    callbackData = callbackString;
                    System.out.println("callbackData--->:" + callbackData);
                    if (callbackData != null) {
                        SharedPreferencesHelper.saveS_time(context, callbackData, curryyuid);
                    }
                }
            }

            // rememberLoginAccount runs before the listener so that getAccount and isLogin already
            // reflect this login when the caller is notified.
            rememberLoginAccount(result, state);
            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        public void onFail(String code) {
            // Failures pass straight through, and no account, uid or callback data is touched.
            if (listener != null) {
                listener.onFail(code);
            }
        }
    }

    /**
     * Used by all four GetSMSCode forms, it keeps preSendSmsMills in step with answers and
     * failures.
     */
    private final class SendSMSCallBack implements ISocketCallBack {

        private OnResultListener listener;

        public SendSMSCallBack(OnResultListener _listener) {
            listener = _listener;
        }

        @Override
        public void onResult(IUdbResult result, Object state) {
            // The window runs from the answer, whatever its result code. onFail clears the
            // timestamp, so a failed transmission does not block the next try.
            preSendSmsMills = System.currentTimeMillis();
            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        public void onFail(String code) {
            preSendSmsMills = 0;
            if (listener != null) {
                listener.onFail(code);
            }
        }
    }

    /**
     * Answer handler for registerGetSMSCode.
     */
    private final class SendRegSMSCallBack implements ISocketCallBack {
        private OnResultListener listener;

        public SendRegSMSCallBack(OnResultListener _listener) {
            listener = _listener;
        }

        @Override
        public void onResult(IUdbResult result, Object state) {
            // Starts the window that GetSMSCodeByPwd checks. onFail below leaves the timestamp
            // unchanged.
            preSendSmsMills = System.currentTimeMillis();

            // Only a SendSmsCode4RegAck is forwarded. A null or other result reaches no listener
            // method.
            if (result != null && result instanceof SendSmsCode4RegAck) {
                SendSmsCode4RegAck sscr = (SendSmsCode4RegAck) result;
                String callbackString = sscr.strCallBack;
                if (callbackString != null && !callbackString.isEmpty()) {
                    callbackData = callbackString;
                    // Saved only when an earlier login or registration has set curryyuid. The new
                    // callback data is kept in memory either way.
                    if (callbackData != null && curryyuid != null) {
                        SharedPreferencesHelper.saveS_time(context, callbackData, curryyuid);
                    }
                }
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }

        @Override
        public void onFail(String code) {
            if (listener != null) {
                listener.onFail(code);
            }
        }

    }

    /**
     * Answer handler for registerByPhone.
     */
    private final class RegisterCallBack implements ISocketCallBack {

        private OnResultListener listener;

        public RegisterCallBack(OnResultListener _listener) {
            listener = _listener;
        }

        @Override
        public void onResult(IUdbResult result, Object state) {
            if (result instanceof Register4PhoneAck) {
                Register4PhoneAck r4p = (Register4PhoneAck) result;
                // The register answer's strSeq, rather than a callback field, becomes the new
                // callbackData when it is non-empty.
                curryyuid = r4p.yyuid + "";
                String callbackString = r4p.strSeq;
                if (callbackString != null && !callbackString.isEmpty()) {
                    callbackData = callbackString;
                    System.out.println("callbackData--->:" + callbackData);
                    if (callbackData != null) {
                        SharedPreferencesHelper.saveS_time(context, callbackData, curryyuid);
                    }
                }
            }
            // Stores the account in the DB when resCode is 0, before the caller hears back.
            rememberRegisterAccount(result, state);
            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        public void onFail(String code) {
            if (listener != null) {
                listener.onFail(code);
            }
        }
    }

}
