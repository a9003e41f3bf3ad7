/*
 * Builds a jump token for another app. It finds the stored account with the given YY uid, joins
 * that uid's saved server time and client nonce into c_nonce, and hands the access token bytes,
 * this app's id, the target app id and the nonce to the native call.
 */
package com.yy.android.udbopensdk.utils;

import com.yy.android.sdkServices.SharedPreferencesHelper;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.db.DbUtils;
import com.yy.android.udbopensdk.entity.AccountData;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class LoginHelper {
  public static byte[] instanceJumpTokenByte(long yyuid, String tagetAppid) throws UdbException {
    AccountData curr = null;
    List<AccountData> sList = DbUtils.getAccountDataList();
    // There is no break, so if several stored accounts share the uid, the last one wins.
    for (AccountData ad : sList) {
      if (yyuid == ad.getYyUid()) {
        curr = ad;
      }
    }

    if (curr == null) {
      throw new UdbException("用户未登陆..");
    }

    String c_nonce = "";

    String time = SharedPreferencesHelper.getS_time(OpenUdbSdk.INSTANCE.getContext(), "" + yyuid);
    String noce = SharedPreferencesHelper.getC_nonce(OpenUdbSdk.INSTANCE.getContext(), "" + yyuid);
    c_nonce = time + noce;

    byte[] otps = new byte[0];

    try {
      // ISO-8859-1 maps each char to one byte. If the charset were unsupported, the empty array
      // set above is returned.
      otps = UdbProtoNative.getJumpTokenFromM0byte(yyuid,
          curr.accessToken.getBytes("iso8859-1"),
          UdbConfig.INSTANCE.getAppId(), tagetAppid, c_nonce);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return otps;
  }
}
