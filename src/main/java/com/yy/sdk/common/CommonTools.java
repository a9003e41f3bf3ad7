/*
 * Static helpers for reporting: the active network's type as a short string, the installed
 * packages with their labels and system flag, and a once-a-day mark kept in private preferences.
 * hasCollectedToday compares the stored day with the current local date as yyyyMMdd text, and
 * notifyDataChange stores that date, so a caller checks the first before collecting and calls the
 * second afterwards.
 */
package com.yy.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yy.sdk.report.entity.AppInfoEx;
import com.yy.sdk.report.utils.ConstDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 网络类型、已安装应用及其每日收集记录
 */
public class CommonTools {

	private static final String PREFS = "yy_report_tools";
	private static final String KEY_COLLECTED_DAY = "apps_collected_day";

	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both end as none.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return ConstDefine.NET_WIFI;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return ConstDefine.NET_MOBILE;
		}
		// Other connected types fall back to the platform's type name, lower-cased with a fixed
		// locale so the result does not depend on the device language.
		return info.getTypeName().toLowerCase(Locale.US);
	}

	public static boolean hasCollectedToday(Context context) {
		// With nothing stored yet the lookup gives null, which never equals today's string, so the
		// first check returns false.
		return today().equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString(KEY_COLLECTED_DAY, null));
	}

	public static void notifyDataChange(Context context) {
		// commit writes synchronously, so the mark is stored before the method returns.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_COLLECTED_DAY, today()).commit();
	}

	public static List<AppInfoEx> getInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		List<AppInfoEx> apps = new ArrayList<AppInfoEx>();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			ApplicationInfo ai = info.applicationInfo;
			// A package without application info counts as non-system and is labelled with its
			// package name.
			boolean system = ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			String name = ai == null ? info.packageName : String.valueOf(ai.loadLabel(pm));
			apps.add(new AppInfoEx(info.packageName, name, system));
		}
		return apps;
	}

	private static String today() {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
		// default time zone, so the day changes at local midnight.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}
}
