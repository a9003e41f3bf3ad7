/*
 * Keeps one process-wide Netroid request queue and file downloader behind static methods. init
 * builds them once and starts the queue. The queue uses a HurlStack with a fixed user agent, a
 * UTF-8 BasicNetwork, four worker threads and a disk cache in the app's cache directory. The
 * downloader runs one download at a time over that same queue. addRequest and addFileDownload only
 * hand work to these shared objects, so init must run before either.
 */
package com.yy.gamesdk.net;

import android.content.Context;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.stack.HttpStack;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.yy.gamesdk.utils.util;

import java.io.File;

/**
 * http访问工具类，封装了基本的http请求及文件下载的处理
 * <p>
 * http get：
 * <code>
 * request = new StringRequest(new Listener<String>());
 * Netroid.addRequest(request);
 * </code>
 * <p>
 * http post：
 * 
 * <code>
 * request = new StringRequest(Method.POST, new Listener<String>())
 * 	            .add("key", "value");
 * Netroid.addRequest(request);
 * </code>
 * 
 */
public class Netroid {

	public class Const {
		public static final String USER_AGENT = "netroid.cn";

		/**
		 * Sizes are in bytes; 50 * 1024 * 1024 = 52,428,800.
		 */
		public static final int HTTP_DISK_CACHE_SIZE = 50 * 1024 * 1024;// 50M

		public static final int HTTP_MEMORY_CACHE_SIZE = 2 * 1024 * 1024;// 2M

		public static final String HTTP_DISK_CACHE_DIR_NAME = "netroid";
	}

	/**
	 * Null until init runs, and shared by all callers.
	 */
	private static RequestQueue mRequestQueue;

	private static FileDownloader mFileDownloader;

	/**
	 * All access is static, so instances are not allowed.
	 */
	private Netroid() {
	}

	/**
	 * 初始化请求器， 加载完配置后即可使用。
	 * 
	 */
	public static void init() {
		// Later calls find the queue already built and do nothing.
		if (mRequestQueue == null) {
			Context context = util.getGlobalApplicationContext();
			HttpStack stack = new HurlStack(Const.USER_AGENT, null);
			Network network = new BasicNetwork(stack, "UTF-8");
			// Uses four network threads, with the disk cache in the "netroid" folder under
			// getCacheDir().
			mRequestQueue = new RequestQueue(network, 4, new DiskCache(new File(context.getCacheDir(), Const.HTTP_DISK_CACHE_DIR_NAME), Const.HTTP_DISK_CACHE_SIZE));
			// Allows one parallel download, sharing the queue above.
			mFileDownloader = new FileDownloader(mRequestQueue, 1);

			// Workers start here, so requests added before this point would not be processed.
			mRequestQueue.start();
		}
	}

	/**
	 * 新增一个下载任务到请求队列
	 * 
	 * @param storeFilePath
	 *            文件存放的地方（eg：Enviroment.getExternalStorageDirectory() +
	 *            "xx.apk"）
	 * @param url
	 *            下载文件的url
	 * @return 任务控制器，外部可以使用该任务控制器进行开始暂停动作
	 */
	public static FileDownloader.DownloadController addFileDownload(String storeFilePath, String url, Listener<Void> downloadListener) {
		// The returned controller lets the caller pause or resume this download.
		return mFileDownloader.add(storeFilePath, url, downloadListener);
	}

	/**
	 * 新增一个访问请求到请求队列
	 * 
	 * @param request
	 *            请求
	 */
	public static void addRequest(Request<?> request) {
		mRequestQueue.add(request);
	}
}
