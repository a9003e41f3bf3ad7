/*
 * Shared constants and a few mutable process-wide flags: floating-service action, menu item ids,
 * notification id, intent extra keys, preference keys and server endpoints. The URL strings carry
 * format placeholders that callers fill with String.format in argument order. The sdk-server
 * endpoints are built by concatenating paths onto one host, so changing the host moves all five.
 */
package com.yy.gamesdk.common;

public class Const {
    public static final String ACTION_FLOATING_SERVICE = "com.yy.gamesdk.service.FloatWindowsService";

    /**
     * Each menu item id is a distinct bit (1, 2, 4), so several can be OR-ed into one int without
     * colliding.
     */
    public static final int MENU_ITEM_USERCENTER = 1;
    public static final int MENU_ITEM_GIFT = 2;
    public static final int MENU_ITEM_GONGLV = 4;

    public static final int NOTIFY_ID = 10086;

    /**
     * Unlike the other members these flags are not final, so any code can change them and the
     * change is seen process-wide.
     */
    public static boolean isPush = true;//推送的意见反馈。

    public static boolean isWeihui = false;//是否关闭悬浮球礼包，工会。是否关闭通知栏内容

    public static boolean isNotUserGuestMode = false;//非用户自定义游客模式

    public interface Extra {
        String TITLE = "title";
        String MESSAGE = "message";
        String URL = "url";
        String YBPAY = "yb_pay";
        String SHOW_CONVERT_DIALOG = "showConvertDialog";
    }

    public interface URL {

        String YBPAY_URL = "https://pay.vendor.example/deposit/index.do?type=yb&code=bank";
        String REGISTER_URL = "https://register.vendor.example/reg/wap/reg4Wap.do?appid=YOUR_APP_ID&mode=wap&action=3";
        String FORGET_PASSWORD_URL = "https://security.vendor.example/p/pwd/fgt/m/index.do";
        /**
         * Two placeholders, filled in order with the game id and the partner server code.
         */
        String SERVER_MAP_URL = "http://login.vendor.example/out/getServerByPartnerServerId.do?gameId=%s&partnerServerId=%s";
        /**
         * Five placeholders, consumed sequentially by String.format in the order the parameters
         * appear.
         */
        String GM_HELP_URL = "http://gm.vendor.example/user/mobile/jumptoken.do?userId=%1s&gameName=%2s&type=0&source=0&questFrom=0&parentType=1&subType=22&gameId=%3s&serverId=%4s&roleName=%5s";
        String GM_5253_URL = "http://gift.vendor.example/yymgamesdk/init?name=%1s&sdkgameId=%2s&menu=%3s";

        /**
         * Ends with a slash, so the paths appended below must not start with one.
         */
        String SDKSERVER_HOST = "https://sdkserver.vendor.example/";

        String YY_LOGIN = SDKSERVER_HOST + "sdk/yy_login.do";
        String GUEST_RECOVER = SDKSERVER_HOST + "sdk/guest_recover.do";
        String GUEST_LOGIN = SDKSERVER_HOST + "sdk/guest_login.do";
        String GUEST_CREATE = SDKSERVER_HOST + "sdk/reg_guest.do";
        String GUEST_FORMAL = SDKSERVER_HOST + "sdk/guest_formal.do";

    }

    public interface PreferencesKey {
        String LAST_ACCOUNT = "LAST_ACCOUNT";
        String AUTO_LOGIN_FLAG = "AUTO_LOGIN_FLAG";
        String GUEST_REG_JSON = "GUEST_REG_JSON";
        String GAMESERVER = "GAMESERVER";
    }

    public interface IntentAction {
        String ACTION_EXIT = "com.yy.gamesdk.exit";
    }
}
