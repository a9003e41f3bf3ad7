/*
 * update appends events to sPending, and doReport moves the whole list to sSending for the post,
 * putting it back in front of newer events if the post fails. build must run first: it sets the
 * store file and loads what an earlier process left, and until then persist writes nothing. sLock
 * guards both lists and every file write; sSendLock keeps one post in flight.
 */
package com.yy.sdk.report.handler;

import android.content.Context;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.ReportProtoc;
import com.yy.sdk.report.utils.ConstDefine;
import com.yy.sdk.report.utils.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * 事件的生成、保存与上报。事件按会话保存在内存和文件里（崩溃记录在进程退出后仍在），
 * doReport() 把所有待上报数据以 gzip 压缩的 protobuf 同步 POST 到 ConstDefine.URL。
 */
public class ReportHandler {

	private static final String STORE_FILE = "yy_report_pending.pb";

	private static final int TIME_OUT = 20 * 1000;

	private static final Object sLock = new Object();

	/** 同一时间只有一次上报 */
	private static final Object sSendLock = new Object();

	private static File sStore;

	/** 正在上报的数据，上报失败时放回待上报队列 */
	private static List<ReportProtoc.SessionEvents> sSending = new ArrayList<ReportProtoc.SessionEvents>();

	private static List<ReportProtoc.SessionEvents> sPending = new ArrayList<ReportProtoc.SessionEvents>();

	/**
	 * Stamped into every event built afterwards; it is never null, since protobuf setters reject
	 * null.
	 */
	private static String sLatitude = "";

	private static String sLongitude = "";

	public static void build(Context context) {
		synchronized (sLock) {
			if (sStore != null) {
				return;
			}
			File store = new File(context.getApplicationContext().getFilesDir(), STORE_FILE);
			sStore = store;
			if (store.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(store);
					// The file holds the unsent batch followed by the pending list, so a post cut
					// off by process death is retried after a restart.
					sPending.addAll(ReportProtoc.ReportData.parseFrom(in).getDataList());
				} catch (IOException e) {
					ReportLog.e("read pending reports failed: %s", e);
				} finally {
					close(in);
				}
			}
		}
	}

	public static ReportProtoc.Event buildEvent(ReportProtoc.SessionData session, Context context,
			String eid, String eidDesc, long dur, int num, ExtraInfo... extras) {
		// ati is seconds since the epoch at build time, and lat/lon are whatever setLatitude and
		// setLongitude last stored.
		ReportProtoc.Event.Builder builder = ReportProtoc.Event.newBuilder()
				.setAct(ConstDefine.EVENT_DATA)
				.setEid(eid)
				.setDur(dur)
				.setNum(num)
				.setAti(System.currentTimeMillis() / 1000)
				.setLat(sLatitude)
				.setLon(sLongitude);
		if (eidDesc != null) {
			builder.setEidDesc(eidDesc);
		}
		if (extras != null) {
			for (ExtraInfo extra : extras) {
				// Extras with no key are dropped; a key with a null value is kept with its value
				// unset.
				if (extra == null || extra.getKey() == null) {
					continue;
				}
				ReportProtoc.Extra.Builder item = ReportProtoc.Extra.newBuilder().setKey(extra.getKey());
				if (extra.getValue() != null) {
					item.setValue(extra.getValue());
				}
				builder.addExtra(item);
			}
		}
		return builder.build();
	}

	/**
	 * 把事件保存到所属会话下，并立即写入文件
	 */
	public static void update(ReportProtoc.SessionData session, ReportProtoc.Event... events) {
		if (events == null || events.length == 0) {
			return;
		}
		synchronized (sLock) {
			int last = sPending.size() - 1;
			// Only the last entry is extended, and only for an equal session: update calls for
			// sessions A, A, B, A yield three entries, A with two events, then B, then A.
			if (last >= 0 && sPending.get(last).getSession().equals(session)) {
				sPending.set(last, sPending.get(last).toBuilder().addAllEvent(asList(events)).build());
			} else {
				sPending.add(ReportProtoc.SessionEvents.newBuilder().setSession(session)
						.addAllEvent(asList(events)).build());
			}
			persist();
		}
	}

	/**
	 * 同步上报所有待上报数据；没有数据或上报失败时返回 false
	 */
	public static boolean doReport() {
		synchronized (sSendLock) {
			ReportProtoc.ReportData data;
			synchronized (sLock) {
				if (sPending.isEmpty()) {
					return false;
				}
				// The batch moves to sSending and sPending starts empty, so update can keep adding
				// events while the post runs without sLock held.
				sSending.addAll(sPending);
				sPending = new ArrayList<ReportProtoc.SessionEvents>();
				data = ReportProtoc.ReportData.newBuilder().addAllData(sSending).build();
			}
			// Posted outside sLock, so a network wait of up to 20 s blocks only other doReport
			// calls, not update.
			boolean sent = post(data);
			synchronized (sLock) {
				if (!sent) {
					// Inserted at index 0 so the failed batch stays ahead of events added during
					// the post.
					sPending.addAll(0, sSending);
				}
				sSending.clear();
				persist();
			}
			if (sent) {
				Debug.debug(data.toString());
			}
			return sent;
		}
	}

	public static void setDebugMode() {
		Debug.debugMode = ReportLog.DEBUG;
	}

	public static void setLatitude(String latitude) {
		sLatitude = latitude == null ? "" : latitude;
	}

	public static void setLongitude(String longitude) {
		sLongitude = longitude == null ? "" : longitude;
	}

	private static boolean post(ReportProtoc.ReportData data) {
		HttpURLConnection conn = null;
		try {
			// The body is gzipped into memory first so its exact length is known for
			// setFixedLengthStreamingMode.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			data.writeTo(gzip);
			gzip.close();
			conn = (HttpURLConnection) new URL(ConstDefine.URL).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(bytes.size());
			OutputStream out = conn.getOutputStream();
			bytes.writeTo(out);
			out.close();
			int code = conn.getResponseCode();
			ReportLog.d("report %d sessions, code %d", data.getDataCount(), code);
			// Only HTTP 200 counts as delivered; any other code, such as 204, returns false and
			// the batch is kept.
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			ReportLog.e("report failed: %s", e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 调用时已持有 sLock；文件里是正在上报和待上报的全部数据
	private static void persist() {
		if (sStore == null) {
			return;
		}
		// Written to a side file and then renamed over the store, so the store is only replaced
		// once the new contents are complete; if the rename fails, the older file stays.
		File tmp = new File(sStore.getPath() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			// sSending goes first so a reload, which appends everything to sPending, keeps the
			// unsent batch ahead of newer events.
			ReportProtoc.ReportData.newBuilder().addAllData(sSending).addAllData(sPending)
					.build().writeTo(out);
			out.close();
			out = null;
			if (!tmp.renameTo(sStore)) {
				ReportLog.e("save pending reports failed: rename %s", tmp);
			}
		} catch (IOException e) {
			ReportLog.e("save pending reports failed: %s", e);
		} finally {
			close(out);
		}
	}

	/**
	 * Null events are skipped; if every event is null, a new session still gets an entry with no
	 * events.
	 */
	private static List<ReportProtoc.Event> asList(ReportProtoc.Event[] events) {
		List<ReportProtoc.Event> list = new ArrayList<ReportProtoc.Event>(events.length);
		for (ReportProtoc.Event event : events) {
			if (event != null) {
				list.add(event);
			}
		}
		return list;
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
