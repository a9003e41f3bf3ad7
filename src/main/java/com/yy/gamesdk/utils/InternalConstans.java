/*
 * Holds shared string constants: Android resource type names, keys for user, ticket and login
 * fields, extra names that share a package-style prefix, and broadcast action names in the nested
 * Broadcast class.
 */
package com.yy.gamesdk.utils;

public class InternalConstans {
	/**
	 * The resource type values match the literals "layout" and "id" that UpdateHelp passes to
	 * util.getResourseIdByName.
	 */
	public final static String ERROR_CODE 	= "ErrorCode";
	public final static String STRING 		= "string";
	public final static String STYLE 		= "style";
	public final static String DRAWABLE 	= "drawable";
	public final static String COLOR 			= "color";
	public final static String LAYOUT 		= "layout";
	public final static String ID 				= "id";
	
	public final static String USERNAME 		= "UserName";
	public final static String PHONE 				= "PhoneNo";
	public final static String PASSWORD 		= "PassWord";
	
	public final static String YY_TICKET 			= "YYTicket";
	public final static String YY_TICKET_USER 			= "YYTicketUser";
	
	/**
	 * These four keys share one package-style prefix and differ only in their last segment.
	 */
	public final static String YYUNAME = "com.duowan.mobile.uname";
	public final static String YYUID = "com.duowan.mobile.yyuid";
	public final static String YYTICKET = "com.duowan.mobile.login_token";
	public final static String YYRUNSOURCE = "com.duowan.mobile.run_source";
	
	/**
	 * Login field key names; the values don't always echo the constant names, for example
	 * LOGIN_PASSPORT_STR holds "uname".
	 */
	public final static String LOGIN_UDBUID_LONG = "udbuid";
	public final static String LOGIN_YYID_LONG = "yyid";
	public final static String LOGIN_SID_STR = "sid";
	public final static String LOGIN_TIME_STR = "time";
	public final static String LOGIN_ACCOUNT_STR = "account";
	public final static String LOGIN_PASSPORT_STR = "uname";
	public final static String LOGIN_YYUID_LONG = "yyuid";

	public final static String SDK_PACKAGE_NAME = "com.yy.yygamesdkExt"; 
	public final static String GAME_SERVER = "GameServer";
	public static final String GAME_DETAIL_URL = "http://mobile.gameportal.example/client/gameDetail.do";

	/**
	 * Action strings that share one prefix; each ends in ".response" except ServerChanged.
	 */
	public static class Broadcast{
		public static final String InitResponse = "com.duowan.mobile.gamesdk.action.init.response";
		public static final String LoginResponse = "com.duowan.mobile.gamesdk.action.login.response";
		public static final String PayResponse = "com.duowan.mobile.gamesdk.action.pay.response";
		public static final String UpdateResponse = "com.duowan.mobile.gamesdk.action.update.response";
		public static final String ServerChanged = "com.duowan.mobile.gamesdk.action.server.changed";
	}
	
	public static final String LOGIN_RESPONSE = "LoginResponse";
}
