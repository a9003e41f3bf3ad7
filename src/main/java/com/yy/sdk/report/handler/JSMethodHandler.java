package com.yy.sdk.report.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 实现Js在Android端的绑定方法
 */
@SuppressLint("SetJavaScriptEnabled")
public class JSMethodHandler {

	private IAnalyseAgent mIProtocReport;
	private Context mContext ;

	public JSMethodHandler(Context context, IAnalyseAgent report) {
		this.mIProtocReport = report;
		this.mContext = context ;
	}

	/**
	 * These strings, like null and "", count as no map being supplied.
	 */
	private static final String UNDEFINED = "undefined" ;
	private static final String EMPTY = "\"\"" ;

	/**
	 * The annotation is what makes the method callable from page script on API 17 and above.
	 */
	@JavascriptInterface
	public void onEvent( String eventId,String eve_Des ) {
		ReportLog.d( "onEvent()" );
		mIProtocReport.onEvent(mContext,eventId,eve_Des );
	}

	@JavascriptInterface
	public void onEvent( String eventId,String desc,String mapString ) {

		ExtraInfo[] exts = null ;
		// Without a usable map, exts stays null and the event is still reported.
		if (isParamLegal(mapString)) {
			List<ExtraInfo> infos = convertJsonStringToHashMap( mapString );
			try {
				exts = infos.toArray( new ExtraInfo[infos.size()] );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		mIProtocReport.onEvent(mContext,eventId,desc,exts );
	}

	@JavascriptInterface
	public void onError( String eventId, String desc, String error ) {
		mIProtocReport.onError( eventId,desc,error );
	}

	@JavascriptInterface
	public void onEventValue( String eventId,String eve_Desc, String mapString,int use_time ) {

		ExtraInfo[] exts = null ;
		// This uses the same rule as onEvent(): the event is reported even when the map is
		// unusable.
		if (isParamLegal(mapString)) {
			List<ExtraInfo> infos = convertJsonStringToHashMap( mapString );
			try {
				exts = infos.toArray( new ExtraInfo[infos.size()] );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		mIProtocReport.onEventValue(mContext,eventId,eve_Desc,use_time,exts );
	}

	private boolean isParamLegal( String param ) {
		return !TextUtils.isEmpty( param ) && !EMPTY.equals(param) && !UNDEFINED.equals( param );
	}

	/**
	 * Despite the name, this returns a list. Each top-level key becomes one ExtraInfo with its
	 * value as text, and malformed JSON gives an empty list.
	 */
	private List<ExtraInfo> convertJsonStringToHashMap( String jsonString ) {
		List<ExtraInfo> infos = new ArrayList<ExtraInfo>();
		try {
			JSONObject jsonObject = new JSONObject( jsonString );
			Iterator<String> iterator = jsonObject.keys();
			while( iterator.hasNext() ) {
				String key = iterator.next();
				String value = jsonObject.getString( key );

				ExtraInfo ext = new ExtraInfo();
				ext.setKey(key);
				ext.setValue( value );
				infos.add(ext);
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return infos;
	}
}
