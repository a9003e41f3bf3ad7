/*
 * Shared constants for the report pipeline: the upload endpoint and path suffixes, the SDK version
 * string, numeric data-type codes with their names, short key strings for reported fields, and
 * reserved event ids such as the heartbeat id that HeartBeatProducer uses.
 */
package com.yy.sdk.report.utils;

public interface ConstDefine {
    String LF = "\n";
    String SELF_VERSION = "2.0.7";
    /**
     * These numeric types pair with the names DATA_TYPE_PAS and DATA_TYPE_GAS.
     */
    int TYPE_PAS = 1;
    int TYPE_GAS = 2;
    String URL = "http://stat.example/data.do?__yafm=pbgzip";
    String EVENT_DATA = "/event";
    String SESSION_DATA = "/session_data";
    String EVENTID = "eid";
    String ACTION = "act";
    String EVENT_CONTENT_ID = "contentId";
    String DUR = "dur";
    String SESSION_TYPE = "session_type";
    String DATA_TYPE_PAS = "pas";
    String DATA_TYPE_GAS = "gas";
    String OS = "os";
    String MACHINE = "machine";
    String RESOLUTION = "sre";
    String PRODUCT = "pro";
    String MID = "mid";
    String SESSIONID = "session_id";
    String COUNTRY = "country";
    String EVENT_NUM = "num";
    /**
     * CONTENT and ERROR_CONTENT hold the same string, so they name one key.
     */
    String CONTENT = "content";
    String YYUID = "yyuid";
    String ATI = "ati";
    String GSE = "gse";
    String RSO = "rso";
    String RSO_DESC = "rso_desc";
    String CHANNEL = "cha";
    String GAM = "gam";
    String IVE = "ive";
    String DATA_TYPE = "dty";
    String SDK_VER = "sdk_ver";
    String REPORT_STRATEGY = "strategy";
    String NET_TYPE = "net_type";
    String EID_DESC = "eid_desc";
    String EVENTID_HEARTBEAT = "heartbeat";
    String EVENTID_ERROR = "error/crash";
    String ERROR_CODE = "errorCode";
    String ERROR_CONTENT = "content";
    String NET_WIFI = "wifi";
    String NET_MOBILE = "mobile";
}
