/*
 * Static helpers for the SDK: device identity, network state, SHA-1 and hex encoding,
 * byte-to-string decoding, socket peer details, and conversion of stored account lists to and from
 * an encrypted transfer form. The IMEI, MAC and connectivity methods reach the Android context
 * through context(), which reads it from the OpenUdbSdk singleton, so that context must be set
 * before they run. encryptAccount and decryptAccount mirror each other field by field, both going
 * through EncryptUtils with the same SEED. Numeric fields are written as decimal strings and
 * parsed back by decryptToInt and transToLong.
 */
package com.yy.android.udbopensdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.TransferAccount;
import com.yy.android.udbopensdk.log.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public class CommonUtils {
  private static final String TAG = "CommonUtils";
  /**
   * Key under which the generated fallback UUID is kept in the COMMON_REF preferences file, so
   * getImei returns the same value across runs.
   */
  private static final String COMMON_KEY = "RANDOM_UUID";
  private static final String COMMON_REF = "udb_commom_ref";
  /**
   * Shared by every encrypt and decrypt helper below, so both directions use one seed.
   */
  private static final String SEED = "transfer";

  /**
   * 获取手机IMEI号
   *
   * @return
   */
  public static String getImei() {
    TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    String imei = tm.getDeviceId();

    // Falls back to the Wi-Fi MAC when the device ID is empty, made only of zeros (e.g.
    // "000000000000000"), or equal to one fixed value that is treated as invalid.
    if (TextUtils.isEmpty(imei) || imei.matches("0+") || imei.equals("004999010640000")) {
      imei = getLocalMacAddress();
    }

    // Last resort when the MAC is also null or empty: a random UUID, generated once and stored in
    // private preferences so later calls return the same identifier.
    if (TextUtils.isEmpty(imei)) {
      SharedPreferences preferences = context().getSharedPreferences(COMMON_REF, Context.MODE_PRIVATE);
      imei = preferences.getString(COMMON_KEY, "");
      if (TextUtils.isEmpty(imei)) {
        imei = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(COMMON_KEY, imei);
        // commit() writes synchronously, so the value is stored before it is returned.
        editor.commit();
      }
    }
    return imei;
  }

  /**
   * 获得mac地址，有些设备imei无法获取，则使用mac地址
   *
   * @return
   */
  public static String getLocalMacAddress() {
    WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    // Returns null rather than throwing when the Wi-Fi service or its connection info is missing,
    // which lets getImei move on to its UUID fallback.
    WifiInfo info = (null == wifi) ? null : wifi.getConnectionInfo();
    return null == info ? null : info.getMacAddress();
  }

  /**
   * 获取本地IP地址
   *
   * @return
   */
  public static String getLocalIpAddress() {
    try {
      // Returns the first non-loopback address found, walking interfaces in enumeration order. It
      // may be IPv4 or IPv6, whichever comes first.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
          .hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
            .hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (SocketException e) {
      LogUtil.e(TAG, e.toString());
    }
    // Empty string when no non-loopback address exists or listing the interfaces fails.
    return "";
  }

  /**
   * 判断是否有网络连接
   *
   * @return
   */
  public static boolean isNetworkAvailable() {
    boolean result = false;
    // Reports no network when the SDK context has not been set, instead of calling into a null
    // context.
    if (context() == null) {
      LogUtil.e(TAG, " context == null ");
      return false;
    }
    ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
    // Counts the network as up when it is connected, or when it is available and still connecting.
    // No active network yields false.
    if (ni != null
        && (ni.isConnected() || (ni.isAvailable() && ni.isConnectedOrConnecting()))) {
      return true;
    } else {
      result = false;
    }
    return result;
  }

  /**
   * 算出字符串的SHA1码
   *
   * @param str
   * @return
   */
  public static String sha1(String str) {
    StringBuffer ret = new StringBuffer();
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA1");
      // getBytes() uses the platform default charset, so non-ASCII input depends on that default.
      // The 20-byte digest becomes 40 lowercase hex characters.
      byte[] temp = sha.digest(str.getBytes());
      ret.append(bytesToHexString(temp));
    } catch (NoSuchAlgorithmException e) {
      LogUtil.e(TAG, "NoSuchAlgorithmException");
    }
    // Empty string if the SHA1 algorithm is unavailable.
    return ret.toString();
  }

  /**
   * byte[]转换为 hex字符串
   *
   * @param b
   * @return
   */
  public static String bytes2HexString(byte[] b) {
    String ret = "";
    for (int i = 0; i < b.length; i++) {
      // Masking with 0xFF maps negative bytes to 0..255, e.g. byte -1 becomes 255 and then "ff".
      // Single digits are zero-padded, so byte 10 becomes "0A". Output is uppercase, unlike
      // bytesToHexString.
      String hex = Integer.toHexString(b[i] & 0xFF);
      if (hex.length() == 1) {
        hex = '0' + hex;
      }
      ret += hex.toUpperCase();
    }
    return ret;
  }

  /**
   * Lowercase counterpart of bytes2HexString, used by sha1. Null gives an empty string, and each
   * byte yields exactly two characters (e.g. 5 -> "05", -16 -> "f0").
   */
  private static String bytesToHexString(byte[] bytes) {
    if (bytes == null)
      return "";
    StringBuffer sb = new StringBuffer();
    for (byte each : bytes) {
      int val = each & 0xff;
      if (val < 16) {
        sb.append("0");
      }
      sb.append(Integer.toHexString(val));
    }
    return sb.toString();
  }

  public static String byteToString(byte[] content, String charsetName) {
    String msg = "";
    try {
      // Null content and an unsupported charset name both yield an empty string.
      msg = (content == null) ? "" : new String(content, charsetName);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return msg;
  }
  
  public static String byteToString(byte[] content){
    // Decodes with the platform default charset. Null yields an empty string.
    String msg = (content == null) ? "" : new String(content);
    return msg;
  }

  /**
   * 对数据源进行加密
   * 
   * @param dataInLocal
   *
   * @return 加密后的数据源，如果输入的数据源为空则返回空
   */
  public static List<TransferAccount> encryptAccount(List<AccountData> dataInLocal) {

    // Each AccountData becomes one TransferAccount with every field encrypted; int and long fields
    // are first turned into decimal strings. A null list returns null, and an empty list returns
    // an empty list.
    List<TransferAccount> returnList = new ArrayList<TransferAccount>();

    if (dataInLocal != null) {
      for (AccountData acc : dataInLocal) {
        TransferAccount nacc = new TransferAccount();

        nacc.pwd = encrypt(acc.getPwd());
        nacc.name = encrypt(acc.getAccount());
        nacc.lastLoginTime = encrypt(acc.getLastLoginTime());
        nacc.lastLoginType = encrypt(acc.getLastLoginType());
        nacc.logMsg = encrypt(acc.getLogMsg());
        nacc.loginType = encrypt(acc.getLoginType());
        nacc.accountInfo = encrypt(acc.getAccountInfo());
        nacc.yyUid = encrypt(acc.getYyUid());
        nacc.yyId = encrypt(acc.getYyId());
        nacc.udbUid = encrypt(acc.getUdbUid());
        nacc.mobilePhone = encrypt(acc.getMobilePhone());
        nacc.accessToken = encrypt(acc.getAccessToken());

        returnList.add(nacc);
      }
    } else {
      returnList = null;
    }

    return returnList;
  }

  /**
   * 传入的数据源，进行解密返回
   * 
   * @param accountToDecrypt
   * @return accountDataList
   */
  public static List<AccountData> decryptAccount(List<TransferAccount> accountToDecrypt) {
    // Reverse of encryptAccount: null in gives null out. Numeric fields are decrypted and then
    // parsed, falling back to 0 when the text is not an unsigned digit string.
    List<AccountData> returnList;
    if (accountToDecrypt != null) {
      returnList = new ArrayList<AccountData>();
      for (TransferAccount acc : accountToDecrypt) {
        AccountData nacc = new AccountData();
        nacc.pwd = decrypt(acc.getPwd());
        nacc.accountName = decrypt(acc.getName());
        nacc.last_loginTime = decrypt(acc.getLastLoginTime());
        nacc.last_loginType = decryptToInt(acc.getLastLoginType());
        nacc.logmsg = decrypt(acc.getLogMsg());
        nacc.loginType = decryptToInt(acc.getLoginType());
        nacc.accountInfo = decrypt(acc.getAccountInfo());
        nacc.yyUid = decryptToLong(acc.getYyUid());
        nacc.yyid = decryptToLong(acc.getYyId());
        nacc.udbUid = decryptToLong(acc.getUdbUid());
        nacc.mobilePhone = decrypt(acc.getMobilePhone());
        nacc.accessToken = decrypt(acc.getAccessToken());
        returnList.add(nacc);
      }
    } else {
      returnList = null;
    }

    return returnList;
  }

  /**
   * 对String进行加密
   * 
   * @param ori
   * @return
   */
  private static String encrypt(String ori) {
    return EncryptUtils.encrypt(SEED, ori);
  }

  /**
   * 对int进行加密
   * 
   * @param ori
   * @return
   */
  private static String encrypt(int ori) {
    return EncryptUtils.encrypt(SEED, String.valueOf(ori));
  }

  /**
   * 对long进行加密
   * 
   * @param ori
   * @return
   */
  private static String encrypt(long ori) {
    return EncryptUtils.encrypt(SEED, String.valueOf(ori));
  }

  /**
   * 对String的数据进行解密
   * 
   * @param sec
   * @return
   */
  private static String decrypt(String sec) {
    return EncryptUtils.decrypt(SEED, sec);
  }

  /**
   * 讲解密后的出具转换为long返回
   * 
   * @param v
   * @return
   */
  private static long decryptToLong(String v) {
    // Empty or non-numeric decrypted text gives 0 rather than an exception.
    return transToLong(decrypt(v));
  }


  /**
   * 将解密的出具转为int返回
   * 
   * @param v
   * @return
   */
  private static int decryptToInt(String v) {
    String result = decrypt(v);
    // Only plain digit strings are parsed, e.g. "3" gives 3, while "-1", "" or "abc" give 0.
    if (!TextUtils.isEmpty(result) && result.matches("[0-9]+")) {
      return Integer.parseInt(result);
    }
    return 0;
  }


  private static long transToLong(String value){
    long result = 0;
    // Same digit-only rule as decryptToInt, e.g. "123456" gives 123456 and "12a" gives 0.
    if(!TextUtils.isEmpty(value) && value.matches("[0-9]+")){
      result = Long.parseLong(value);
    }
    return result;
  }
  
  /**
   * Every context-dependent helper in this class goes through here.
   */
  public static android.content.Context context() {
    return OpenUdbSdk.INSTANCE.getContext();
  }

  /**
   * 获得套接字另一端的inetAddress
   *
   * @param socket
   * @return
   */
  public static String GetPeerIP(Socket socket) {
    if (socket == null || socket.getInetAddress() == null)
      return "0.0.0.0";

    return socket.getInetAddress().getHostAddress();
  }

  /**
   * 获取套接字另外一段的端口
   *
   * @param socket
   * @return
   */
  public static int GetPeerPort(Socket socket) {
    // A null socket reports port 0, and Socket.getPort also returns 0 when the socket is not
    // connected.
    if (socket == null)
      return 0;

    return socket.getPort();
  }
}
