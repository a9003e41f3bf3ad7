/*
 * Methods exposed to WebView JavaScript that forward events, valued events and errors to an
 * IAnalyseAgent, passing the stored Context where the agent takes one. Optional map arguments
 * arrive as JSON object text and are turned into an ExtraInfo array. Map text that isParamLegal
 * rejects leaves that array null.
 */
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

	private IAnalyseAgent mAgent;
	private Context mContext ;

	public JSMethodHandler(Context context, IAnalyseAgent agent) {
		this.mAgent = agent;
		this.mContext = context ;
	}

	private static final String UNDEFINED = "undefined" ;
	private static final String EMPTY = "\"\"" ;

	@JavascriptInterface
	public void onEvent( String eventId,String desc ) {
		ReportLog.d( "onEvent()" );
		mAgent.onEvent(mContext,eventId,desc );
	}

	@JavascriptInterface
	public void onEvent( String eventId,String desc,String mapString ) {

		ExtraInfo[] exts = null ;
		// A null exts means no extras, while malformed JSON instead gives an empty, non-null
		// array.
		if (isParamLegal(mapString)) {
			List<ExtraInfo> infos = convertJsonStringToExtras( mapString );
			try {
				exts = infos.toArray( new ExtraInfo[infos.size()] );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		// Unlike the two-argument form above, this overload also forwards the parsed extras.
		mAgent.onEvent(mContext,eventId,desc,exts );
	}

	@JavascriptInterface
	public void onError( String eventId, String desc, String error ) {
		mAgent.onError( eventId,desc,error );
	}

	@JavascriptInterface
	public void onEventValue( String eventId,String desc, String mapString,int num ) {

		ExtraInfo[] exts = null ;
		if (isParamLegal(mapString)) {
			List<ExtraInfo> infos = convertJsonStringToExtras( mapString );
			try {
				exts = infos.toArray( new ExtraInfo[infos.size()] );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		// num is passed through unchanged as the event value, together with the same extras
		// handling as onEvent.
		mAgent.onEventValue(mContext,eventId,desc,num,exts );
	}

	private boolean isParamLegal( String param ) {
		// Rejects null or empty text, the two-character text "" and the text undefined; any other
		// string passes on to parsing, even invalid JSON.
		return !TextUtils.isEmpty( param ) && !EMPTY.equals(param) && !UNDEFINED.equals( param );
	}

	/**
	 * Each top-level key becomes one ExtraInfo with its value as text, and malformed JSON gives an
	 * empty list.
	 */
	private List<ExtraInfo> convertJsonStringToExtras( String jsonString ) {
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
