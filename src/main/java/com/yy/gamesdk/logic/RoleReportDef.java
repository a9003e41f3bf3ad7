/*
 * Constant table for the role report: the endpoint, the app id sent as ya_appid, the triple-DES
 * key and the short query keys that Report's role methods put into the parameter map before
 * encrypting it. PRODUCT_NAME and RUN_SOURCE_FROM double as the product and default launch source
 * in Report.init.
 */
package com.yy.gamesdk.logic;

public class RoleReportDef {
    public static final String PRODUCT_NAME = "phgame_no";
    public static final String RUN_SOURCE_FROM = "FROM_PH_DESKLINK";
    
    /**
     * Endpoint that doRoleReport posts the encrypted parameters to.
     */
    public static final String REPORT_URL = "http://stats.example/data.do";
    public static final String FROM_OTHER = "from_other";
    public static final String DESC_APPID = "udblogin";
    /**
     * Its bytes are used as the triple-DES key in doRoleReport.
     */
    public static final String DESC_KEY = "REPLACE_WITH_3DES_KEY_24B";
    
    /**
     * Parameter names inside the encrypted query string.
     */
    public static final String ACTION = "act";
    public static final String ATIME = "ati";
    public static final String FLAG = "fla";
    public static final String MID = "mid";
    public static final String PRODUCT = "pro";
    public static final String PASSPORT = "pas";
    public static final String GAMEID = "gam";
    public static final String SERVERID = "gse";
    public static final String REF = "ref";
    public static final String YYUID = "yyuid";
    public static final String UDBID = "udbid";
    public static final String JSON_DATA = "json_data";
    public static final String RUN_SOURCE = "rso";
    public static final String DURATION = "dur";
    
    public static final String HEART_BEAT = "heartbeat_list";
    /**
     * Action code sent by both the role-created and the level-changed reports.
     */
    public static final String ACTION_ROLE_CREATED = "/game_profile";
    
    /**
     * Names of the two fields of the outer POST form.
     */
    public static final String YA_APPID = "ya_appid";
    public static final String PARAMETER = "param";
}
