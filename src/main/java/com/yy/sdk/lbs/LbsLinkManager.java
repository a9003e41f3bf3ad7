/*
 * Picks one working LBS connection and then serves as the data source over it. It resolves up to
 * three LBS domains in parallel and opens links to a few of the addresses found for each.
 * Whichever link connects first is kept. selectFastestLink starts a round: compareSpeed bumps
 * mCompareSeq, getLBSAddrs posts each domain's cached or freshly resolved addresses to
 * mCallHandler, and doConnect opens LbsLink objects tracked in mConnectingLinks. LbsLink calls
 * back onConnected or onError, and reportConnectResult notifies the listener, closes the losing
 * links, or, in environment 2, retries once against hardcoded IPs. Once a link is selected, send
 * writes to it and onData fans incoming packets out to handlers registered per URI.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.EnsureSender;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.service.SDKState;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.YYDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

// Lbs连接管理器
// 负责管理Lbs链接
public class LbsLinkManager implements DataSource, UriDataHandler {
	/**
	 * Preference key holding the environment index; the constructor reads it back, so a choice
	 * made through selectLbs survives restarts.
	 */
	private static final String LBS_IDX_KEY = "lbsIndex";
	private static final String PREF_NAME = "lbsIndex";
	private static final String TAG = LbsLinkManager.class.getSimpleName();

	/**
	 * Passed as the last argument of openLink for every link this class opens.
	 */
	public static final short CTL = 0;
	public static final short CNC = 1;

	// 正式
	private String LBS_ADDR = "lbs-main.example";
	private static final short[] LBS_PORTS = { 4001, 5001, 6001 };
	private static final String LBS_SERVER_ADDR = "lbs-main.example";
	/**
	 * LBS_NAME, WT_LBS_NAME and HK_LBS_NAME are file names under getFilesDir where each domain's
	 * resolved addresses are cached; the same names are used in every environment.
	 */
	private static final String LBS_NAME = "LBS";

	private String WT_LBS_ADDR = "lbs-wt.example";
	private static final String WT_LBS_SERVER_ADDR = "lbs-wt.example";
	private static final String WT_LBS_NAME = "WT_LBS";

	// 香港
	private String HK_LBS_ADDR = "lbs-hk.example";
	private static final String HK_LBS_SERVER_ADDR = "lbs-hk.example";
	private static final String HK_LBS_NAME = "HK_LBS";

	// 硬编码的备用地址
	private static final String[] HARDCODE_SERVER_ADDR = { "203.0.113.1", "203.0.113.2" };
	private static final String[] HARDCODE_HK_BLS_SERVER_ADDR = { "203.0.113.3" };
	private static final String[] HARDCODE_WT_BLS_SERVER_ADDR = { "203.0.113.4" };

	// 内网
	private static final String IT_LBS_SERVER_ADDR = "172.19.32.153";
	private static final short[] IT_LBS_PORTS = { 4001, 5001, 6001 };

	private static final String IT_WT_LBS_SERVER_ADDR = "172.19.32.153";
	/**
	 * A null address makes getLBSAddrs skip that lookup, because TextUtils.isEmpty(null) is true.
	 */
	private static final String IT_HK_LBS_SERVER_ADDR = null;

	// 第二套测试环境
	private static final String ET_LBS_SERVER_ADDR = "lbs-test.example";
	private static final short[] ET_LBS_PORTS = { 14001, 15001, 16001 };
	private static final String ET_WT_LBS_SERVER_ADDR = null;
	private static final String ET_HK_LBS_SERVER_ADDR = null;

	/**
	 * Upper bound on links opened per resolved domain in compareSpeed, applied through
	 * getRandomAddress.
	 */
	private static int LBS_CONN_MAX_LIMIT = 3;
	/**
	 * PORTS and DNS_FAIL_THRES are replaced by setLbsAddr whenever the environment changes.
	 */
	private short[] PORTS = LBS_PORTS;
	private int DNS_FAIL_THRES = 3;

	/**
	 * Fifteen days in milliseconds: 15*24*3600*1000 = 1,296,000,000, which still fits in an int.
	 */
	private static final int DNS_CACHE_FILE_EXPIRE = 15 * 24 * 3600 * 1000;
	/**
	 * 0 selects the internal servers, 1 the second test environment, and any other value
	 * production; only value 2 enables the hardcoded retry in reportConnectResult.
	 */
	private int mEnvIndex;

	private Context mContext;
	// 发起者的回调
	private OnLbsLinkConnectListener mConnectListener;
	private Handler mCallHandler;
	// 所有正在链接Lbs的链接, 解析之后得到的ip可能是多个,每个都尝试去链接,写这个list来专门管理它们
	private ArrayList<LbsLink> mConnectingLinks = new ArrayList<LbsLink>();
	// 当前选定的最快的链接
	private LbsLink mSelectedLink = null;
	// 用来保护mSelectedLink
	private Object mSelectedLinkSync = new Object();
	/**
	 * Maps a URI to its handlers, kept without duplicates by regUriHandler and read by onData.
	 */
	private HashMap<Integer, ArrayList<UriDataHandler>> mHandlers;

	private EnsureSender mEnsureSender;

	/**
	 * Set by selectFastestLink and cleared on the final result or by clearState; it stays true
	 * while the hardcoded retry runs.
	 */
	private boolean mIsConnecting;
	private SDKState mSdkState;

	/**
	 * Receives true when a link is selected (or one already exists) and false when the whole
	 * attempt, retry included, fails or times out.
	 */
	public interface OnLbsLinkConnectListener {
		public void onLbsLinkConnect(boolean succ);
	}

	/**
	 * Each domain lookup delivers exactly one of these calls on mCallHandler, tagged with the
	 * round number it was started with.
	 */
	interface GetLbsAddrsListener {
		public void onGetSuccess(int seq, String domain,
				ArrayList<InetAddress> addrs);

		public void onGetFailed(int seq);
	}

	public LbsLinkManager(Context context, OnLbsLinkConnectListener listener,
			SDKState state) {
		mHandlers = new HashMap<Integer, ArrayList<UriDataHandler>>();
		mContext = context;
		mConnectListener = listener;
		mEnsureSender = new EnsureSender(this);
		// Listener callbacks, the timeout task and the connectIP runnable all run on the Daemon
		// request looper, so they are serialized with each other.
		mCallHandler = new Handler(Daemon.reqHandler().getLooper());
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

		// Without a saved index the manager starts in production.
		int defaultEnvIndex = 2;
		mEnvIndex = prefs.getInt(LBS_IDX_KEY, defaultEnvIndex);
		setLbsAddr(mEnvIndex);

		mSdkState = state;
	}

	public int getEnvIndex() {
		return mEnvIndex;
	}

	/**
	 * An index other than 0 or 1 falls through to production. DNS_FAIL_THRES is set to the number
	 * of lookups the environment runs. bUseHardcode is reset so that the new environment gets its
	 * own fallback chance.
	 */
	private void setLbsAddr(int idx) {
		if (idx == 0) { // 内网
			LBS_ADDR = IT_LBS_SERVER_ADDR;
			WT_LBS_ADDR = IT_WT_LBS_SERVER_ADDR;
			HK_LBS_ADDR = IT_HK_LBS_SERVER_ADDR;
			PORTS = IT_LBS_PORTS;
			DNS_FAIL_THRES = 2;
		} else if (idx == 1) { // 第二套测试环境
			LBS_ADDR = ET_LBS_SERVER_ADDR;
			WT_LBS_ADDR = ET_WT_LBS_SERVER_ADDR;
			HK_LBS_ADDR = ET_HK_LBS_SERVER_ADDR;
			PORTS = ET_LBS_PORTS;
			DNS_FAIL_THRES = 1;
		} else { // 正式
			LBS_ADDR = LBS_SERVER_ADDR;
			WT_LBS_ADDR = WT_LBS_SERVER_ADDR;
			HK_LBS_ADDR = HK_LBS_SERVER_ADDR;
			PORTS = LBS_PORTS;
			DNS_FAIL_THRES = 3;
		}

		bUseHardcode = false;
	}

	/**
	 * The choice is saved synchronously with commit(). Cached address files are then deleted
	 * because their names do not depend on the environment, so otherwise the next round would
	 * reuse the old environment's IPs.
	 */
	public void selectLbs(int idx) {
		Log.i("lorlator-lbs", "LbsLinkdManager.selectLbs: " + idx);
		setLbsAddr(idx);

		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		prefs.edit().putInt(LBS_IDX_KEY, idx).commit();

		mEnvIndex = idx;

		clearLinks();
		clearDns();
	}

	public boolean checkLinkExist() {
		synchronized (mSelectedLinkSync) {
			return mSelectedLink != null;
		}
	}

	/**
	 * Closes the selected link and every pending link, then resets mEnsureSender so that requests
	 * queued for the old link are cleared.
	 */
	public void clearLinks() {
		Log.verbose(TAG, this, "clearLinks");
		synchronized (mSelectedLinkSync) {
			if (mSelectedLink != null) {
				mSelectedLink.closeLink();
			}
			mSelectedLink = null;
		}

		synchronized (mConnectingLinks) {
			if (mConnectingLinks != null) {
				for (LbsLink link : mConnectingLinks) {
					if (link != null) {
						link.closeLink();
					}
				}
				mConnectingLinks.clear();
			}
		}

		// 清空发送队列
		mEnsureSender.reset();
	}

	/**
	 * Becomes true once the hardcoded retry has started, which stops reportConnectResult from
	 * retrying a second time.
	 */
	private boolean bUseHardcode = false;

	/**
	 * Cancels the pending timeout and bumps mCompareSeq on the request thread, so lookups still in
	 * flight fail the seq check and are ignored; open links are left untouched.
	 */
	public void clearState() {
		Log.verbose(TAG, this, "clear state");
		mIsConnecting = false;
		bUseHardcode = false;
		mCallHandler.removeCallbacks(mTimeoutTask);
		Daemon.reqHandler().post(new Runnable() {
			@Override
			public void run() {
				++mCompareSeq;
			}
		});
	}

	private void clearDns() {
		Log.verbose(TAG, this, "clear dns cache file");
		clearAddrs(LBS_NAME);
		clearAddrs(WT_LBS_NAME);
		clearAddrs(HK_LBS_NAME);
	}

	/** 从文件load IP */
	private ArrayList<InetAddress> loadAddrs(String name) {
		// Returns null when the file is missing, expired or unreadable, which makes the caller
		// fall back to DNS; the content is a Java-serialized ArrayList<InetAddress>.
		try {
			File file = new File(mContext.getFilesDir(), name);
			if (!file.exists()) {
				Log.e("lorlator-lbs",
						"LbsLinkdManager.loadAddr failed due to file not exists: "
								+ name);
				return null;
			}
			Date date = new Date();
			// Example: a file written 16 days ago gives a difference of about 1,382,400,000 ms,
			// above 1,296,000,000, so it is treated as expired.
			if (date.getTime() - file.lastModified() > DNS_CACHE_FILE_EXPIRE) {
				Log.e("lorlator-lbs",
						"LbsLinkdManager.loadAddr failed due to file expire: "
								+ name);
				return null;
			}

			FileInputStream ins = mContext.openFileInput(name);
			byte[] data = new byte[(int) file.length()];
			ins.read(data);
			ins.close();

			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInputStream objIn = new ObjectInputStream(in);
			@SuppressWarnings("unchecked")
			ArrayList<InetAddress> list = (ArrayList<InetAddress>) objIn
					.readObject();
			objIn.close();
			in.close();
			Log.d("lorlator-lbs", "LbsLinkdManager.loadAddr success: " + name);
			return list;
		} catch (IOException e) {
			Log.d("lorlator-lbs", "LbsLinkdManager.loadAddrs not found when loading");
		} catch (ClassNotFoundException e) {
			Log.d("lorlator-lbs", "LbsLinkdManager.loadAddrs class error when loading");
		}
		return null;
	}

	/** 保存IP到文件 */
	private boolean saveAddrs(String name, ArrayList<InetAddress> addrs) {
		// A null or empty list deletes the cache file and still returns true; only an IOException
		// while writing returns false.
		boolean saved = true;
		if (addrs == null || addrs.isEmpty()) {
			// 空的清除文件
			this.clearAddrs(name);
		} else {
			try {
				// 将addrs写到文件
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(addrs);
				byte[] data = out.toByteArray();
				objOut.close();
				out.close();

				// openFileOutput writes into getFilesDir, the same directory that loadAddrs and
				// clearAddrs use through new File.
				FileOutputStream outs = mContext.openFileOutput(name,
						Context.MODE_PRIVATE);
				outs.write(data);
				outs.close();

				Log.d("lorlator-lbs", "LbsLinkdManager.saveAddrs success: " + name
						+ ", count=" + addrs.size());
			} catch (IOException e) {
				saved = false;
				Log.d("lorlator-lbs", "LbsLinkdManager.saveAddrs not found when saving");
			}
		}
		return saved;
	}

	/** 删除IP文件 */
	private void clearAddrs(String name) {
		// The result of delete is not checked, and a missing file is simply skipped.
		File f = new File(mContext.getFilesDir(), name);
		if (f.exists()) {
			f.delete();
		}
		Log.d("lorlator-lbs", "LbsLinkdManager.clearAddrs: " + name);
	}

	/** 解析域名 */
	private void getLBSAddrs(final int seq,
			final GetLbsAddrsListener listener) {
		Thread t = new Thread() {
			public void run() {
				Log.d("lorlator-lbs", "LbsLinkdManager.start getLBSAddrs: seq="
						+ seq);
				ArrayList<InetAddress> addrs = loadAddrs(LBS_NAME);
				if (addrs == null) {

					InetAddress[] lbsAddrs = null;
					try {
						Log.d("lorlator-lbs", "LbsLinkdManager.start resolve:"
								+ LBS_ADDR.substring(0, 5));
						// Any resolution exception is swallowed and leaves lbsAddrs null, which
						// turns into onGetFailed.
						lbsAddrs = InetAddress.getAllByName(LBS_ADDR);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (lbsAddrs != null) {
						addrs = new ArrayList<InetAddress>();
						// Keeps at most the first three addresses; getByName on a numeric address
						// string builds an InetAddress without another lookup.
						for (int i = 0; i < lbsAddrs.length && i < 3; i++) {
							try {
								addrs.add(InetAddress.getByName(lbsAddrs[i]
										.getHostAddress()));
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
						}
						// Only non-empty results are cached, so a failed resolution is tried again
						// on the next round.
						if (!addrs.isEmpty()) {
							saveAddrs(LBS_NAME, addrs);
						}
					}
				}
				if (addrs == null || addrs.isEmpty()) {
					Log.d("lorlator-lbs", "LbsLinkdManager.getLBSAddrs failed: seq="
							+ seq);
					mCallHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onGetFailed(seq);
						}
					});
				} else {
					Log.d("lorlator-lbs", "LbsLinkdManager.getLBSAddrs success: seq="
							+ seq);
					final ArrayList<InetAddress> theAddrs = addrs;
					mCallHandler.post(new Runnable() {
						@Override
						public void run() {
							// The domain string is used only for the log line in onGetSuccess.
							listener.onGetSuccess(seq, LBS_ADDR, theAddrs);
						}
					});
				}

			};
		};
		t.start();

		// The same cache, then DNS, then post steps for the WT domain, using its own cache file.
		if (!TextUtils.isEmpty(WT_LBS_ADDR)) {
			t = new Thread() {
				public void run() {
					Log.d("lorlator-lbs", "LbsLinkdManager.start getLBSAddrs WT: seq="
							+ seq);
					ArrayList<InetAddress> addrs = loadAddrs(WT_LBS_NAME);
					if (addrs == null) {
						InetAddress[] lbsAddrs = null;
						try {
							Log.d("lorlator-lbs", "LbsLinkdManager.start resolve:"
									+ WT_LBS_ADDR.substring(0, 5));
							lbsAddrs = InetAddress.getAllByName(WT_LBS_ADDR);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (lbsAddrs != null) {
							addrs = new ArrayList<InetAddress>();
							for (int i = 0; i < lbsAddrs.length && i < 3; i++) {
								try {
									addrs.add(InetAddress
											.getByName(lbsAddrs[i]
													.getHostAddress()));
								} catch (UnknownHostException e) {
									e.printStackTrace();
								}
							}
							if (!addrs.isEmpty()) {
								saveAddrs(WT_LBS_NAME, addrs);
							}
						}
					}
					if (addrs == null || addrs.isEmpty()) {
						Log.d("lorlator-lbs",
								"LbsLinkdManager.getLBSAddrs WT failed: seq="
										+ seq);
						mCallHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onGetFailed(seq);
							}
						});
					} else {
						Log.d("lorlator-lbs",
								"LbsLinkdManager.getLBSAddrs WT success: seq="
										+ seq);
						final ArrayList<InetAddress> theAddrs = addrs;
						mCallHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onGetSuccess(seq, WT_LBS_ADDR, theAddrs);
							}
						});
					}

				};
			};
			t.start();
		}

		// The same steps again for the HK domain, skipped in environments where its address is
		// null.
		if (!TextUtils.isEmpty(HK_LBS_ADDR)) { // 香港
			t = new Thread() {
				public void run() {
					Log.d("lorlator-lbs", "LbsLinkdManager.start getLBSAddrs HK: seq="
							+ seq);
					ArrayList<InetAddress> addrs = loadAddrs(HK_LBS_NAME);
					if (addrs == null) {
						InetAddress[] lbsAddrs = null;
						try {
							Log.d("lorlator-lbs", "LbsLinkdManager.start resolve:"
									+ HK_LBS_ADDR.substring(0, 5));
							lbsAddrs = InetAddress.getAllByName(HK_LBS_ADDR);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (lbsAddrs != null) {
							addrs = new ArrayList<InetAddress>();
							for (int i = 0; i < lbsAddrs.length && i < 3; i++) {
								try {
									addrs.add(InetAddress
											.getByName(lbsAddrs[i]
													.getHostAddress()));
								} catch (UnknownHostException e) {
									e.printStackTrace();
								}
							}
							if (!addrs.isEmpty()) {
								saveAddrs(HK_LBS_NAME, addrs);
							}
						}
					}
					if (addrs == null || addrs.isEmpty()) {
						Log.d("lorlator-lbs",
								"LbsLinkdManager.getLBSAddrs HK failed: seq="
										+ seq);
						mCallHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onGetFailed(seq);
							}
						});
					} else {
						Log.d("lorlator-lbs",
								"LbsLinkdManager.getLBSAddrs HK success: seq="
										+ seq);
						final ArrayList<InetAddress> theAddrs = addrs;
						mCallHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onGetSuccess(seq, HK_LBS_ADDR, theAddrs);
							}
						});
					}
				};
			};
			t.start();
		}
	}

	/** 得到一定数量的随机地址 */
	private ArrayList<InetAddress> getRandomAddress(
			ArrayList<InetAddress> addrs, int count) {
		ArrayList<InetAddress> retAddrs = new ArrayList<InetAddress>();
		if (addrs == null || addrs.isEmpty() || count <= 0) {

		} else {

			if (addrs.size() <= count) {
				retAddrs.addAll(addrs);
				addrs.clear();
			} else {
				Random random = new Random(System.currentTimeMillis());
				for (int i = 0; i < count; i++) {
					InetAddress addr = addrs.remove(random.nextInt(addrs.size()));
					retAddrs.add(addr);
				}
			}

		}
		return retAddrs;
	}

	/** 链接到指定的IP, 返回是否至少有1个链接发出去 */
	private boolean doConnect(ArrayList<InetAddress> addrs) {
		int count = 0;
		if (addrs != null) {
			for (InetAddress addr : addrs) {
				LbsLink link = new LbsLink(this, mSdkState);
				synchronized (mConnectingLinks) {
					mConnectingLinks.add(link);
					++count;
				}
				link.openLink(addr, PORTS, LbsLinkManager.CTL);
			}
		}
		Log.d("lorlator-lbs", "LbsLinkdManager.doConnect, count=" + count);

		return count > 0;
	}

	/** 清除无用连接 */
	private void closeUnusedLinks() {
		synchronized (mConnectingLinks) {
			if (mConnectingLinks != null) {
				for (LbsLink link : mConnectingLinks) {
					if (link != null) {
						link.closeLink();
					}
				}
				mConnectingLinks.clear();
			}
		}
	}

	/**
	 * Every outcome first cancels the timeout and closes the pending links. Failure in environment
	 * 2 without a previous retry clears the cache and starts connectIP; mIsConnecting stays true
	 * and the listener is not called, so the retry's outcome arrives through onConnected or
	 * onError. Any other failure clears the cache and all links before reporting false.
	 */
	private void reportConnectResult(boolean succ) {
		Log.verbose(TAG, this, "reportConnectResult, succeed<" + succ + ">");
		mCallHandler.removeCallbacks(mTimeoutTask);
		closeUnusedLinks();
		if (succ) {
			mIsConnecting = false;
			mConnectListener.onLbsLinkConnect(true);
		} else if (!succ && mEnvIndex == 2 && !bUseHardcode) {
			clearDns();
			bUseHardcode = true;
			connectIP();
		} else {
			mIsConnecting = false;
			clearDns();
			clearLinks();
			mConnectListener.onLbsLinkConnect(false);
		}
	}

	/**
	 * Round counter: lookups carry the value they started with, and callbacks compare it with the
	 * current one. compareSpeed, connectIP and clearState each bump it, which turns earlier
	 * rounds' results stale.
	 */
	private int mCompareSeq;

	/** 硬编码连接 */
	private void connectIP() {
		Log.verbose(TAG, this, "connectIP");
		Daemon.reqHandler().post(new Runnable() {
			@Override
			public void run() {
				++mCompareSeq;
				ArrayList<InetAddress> addrs = new ArrayList<InetAddress>();
				try {
					if (HARDCODE_SERVER_ADDR != null) {
						for (int i = 0; i < HARDCODE_SERVER_ADDR.length; i++) {
							addrs.add(InetAddress
									.getByName(HARDCODE_SERVER_ADDR[i]));
						}
					}
					if (HARDCODE_HK_BLS_SERVER_ADDR != null) {
						for (int i = 0; i < HARDCODE_HK_BLS_SERVER_ADDR.length; i++) {
							addrs.add(InetAddress
									.getByName(HARDCODE_HK_BLS_SERVER_ADDR[i]));
						}
					}
					if (HARDCODE_WT_BLS_SERVER_ADDR != null) {
						for (int i = 0; i < HARDCODE_WT_BLS_SERVER_ADDR.length; i++) {
							addrs.add(InetAddress
									.getByName(HARDCODE_WT_BLS_SERVER_ADDR[i]));
						}
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				for (InetAddress addr : addrs) {
					LbsLink link = new LbsLink(LbsLinkManager.this, mSdkState);
					synchronized (mConnectingLinks) {
						mConnectingLinks.add(link);
					}
					link.openLink(addr, PORTS, LbsLinkManager.CTL);
				}
			}
		});
	}

	/** 真正开始比较连接速度 */
	private void compareSpeed() {
		++mCompareSeq;
		Log.d("lorlator-lbs", "LbsLinkdManager.compareSpeed mCompareSeq=" + mCompareSeq);
		getLBSAddrs(mCompareSeq, new GetLbsAddrsListener() {

			// A fresh listener is created each round, so the failure count always starts at zero.
			private int mFailCount;

			// A lookup counts as failed when it resolves nothing or starts no link. Each
			// environment's threshold is the number of lookups it runs (3 in production, 2 in the
			// internal one, 1 in the second test one), so failure is reported only when all fail.
			private void checkFailed() {
				++mFailCount;
				if (mFailCount >= DNS_FAIL_THRES) {
					reportConnectResult(false);
				}
			}

			@Override
			public void onGetSuccess(int seq, String domain,
					ArrayList<InetAddress> addrs) {
				// Stale rounds are ignored, and once any link is selected, later domains open no
				// further links.
				if (seq == mCompareSeq) {
					synchronized (mSelectedLinkSync) {
						if (mSelectedLink != null) {
							return;
						}
					}
					if (addrs != null && addrs.size() > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append("LbsLinkdManager.onGetSuccess:<"
								+ domain.substring(0, 6) + ">");
						for (int i = 0; i < addrs.size(); ++i) {
							sb.append(" (" + String.valueOf(addrs.get(i)) + ") ");
						}
						Log.d("lorlator-lbs", sb.toString());
					}
					ArrayList<InetAddress> connectAddrs = getRandomAddress(
							addrs, LBS_CONN_MAX_LIMIT);
					if (connectAddrs != null && connectAddrs.size() > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append("LbsLinkdManager.getRandomAddress:");
						for (int i = 0; i < connectAddrs.size(); ++i) {
							sb.append(" (" + String.valueOf(connectAddrs.get(i))
									+ ") ");
						}
						Log.d("lorlator-lbs", sb.toString());
					}
					// A lookup that yields no address to dial counts as a failure, the same as a
					// failed resolution.
					boolean hasLinkStarted = doConnect(connectAddrs);
					if (!hasLinkStarted) {
						checkFailed();
					}
				}
			}

			@Override
			public void onGetFailed(int seq) {
				if (seq == mCompareSeq) {
					checkFailed();
				}
			}
		});

		mCallHandler.postDelayed(mTimeoutTask, SDKTimeouts.TCP_CONN_TIMEOUT * 2
				+ SDKTimeouts.IP_READ_TIMEOUT);
	}

	/** 外部接口, LbsLink链接成功回调 */
	public void onConnected(LbsLink pLink) {
		if (pLink != null) {
			YYDebug.logfile("lorlator-lbs",
					"Lbs link connected:" + pLink.getIp());

			synchronized (mSelectedLinkSync) {
				if (mSelectedLink == null) {
					Log.v("lorlator-lbs", "LbsLinkdManager onConnected:"
							+ pLink);
					mSelectedLink = pLink;
					mSelectedLink.setUriDataHandler(this);
				} else {
					Log.v("lorlator-lbs", "LbsLinkdManager ignore:" + pLink);
					pLink.closeLink();
				}
			}
			synchronized (mConnectingLinks) {
				mConnectingLinks.remove(pLink);
			}

			reportConnectResult(true);
		}
	}

	/** 外部接口, LbsLink出错的时候的回调 */
	public void onError(LbsLink pLink) {
		if (pLink != null) {
			synchronized (mSelectedLinkSync) {
				if (mSelectedLink == pLink) {
					mSelectedLink = null;
				}
			}
			pLink.closeLink();
			synchronized (mConnectingLinks) {
				mConnectingLinks.remove(pLink);
			}

			Log.v("lorlator-lbs", "LbsLinkdManager onError:" + pLink);

			if (mConnectingLinks.isEmpty() && !isConnected()) {
				Log.d("lorlator-lbs", "LbsLinkdManager mConnectingLinks empty");
				reportConnectResult(false);
			}
		}
	}

	/** 外部接口, 请求最快的连接建立 */
	public void selectFastestLink() {
		synchronized (mSelectedLinkSync) {
			if (mSelectedLink != null) {
				mConnectListener.onLbsLinkConnect(true);
				return;
			}
		}
		mIsConnecting = true;
		clearLinks();
		compareSpeed();
	}

	/**
	 * Removed through the same mCallHandler by reportConnectResult and clearState, so a finished
	 * round cannot fire a late failure.
	 */
	private Runnable mTimeoutTask = new Runnable() {
		@Override
		public void run() {
			reportConnectResult(false);
		}
	};

	public boolean isConnecting() {
		return mIsConnecting;
	}

	@Override
	public boolean isConnected() {
		synchronized (mSelectedLinkSync) {
			return mSelectedLink != null;
		}
	}

	@Override
	public boolean send(ByteBuffer data) {
		synchronized (mSelectedLinkSync) {
			if (mSelectedLink == null) { // fatal error
				Log.e("lorlator-lbs", "LbsLinkdManager send but no link");
				return false;
			}
			return mSelectedLink.sendData(data);
		}
	}

	@Override
	public boolean ensureSend(ByteBuffer bb, int resUri) {
		mEnsureSender.send(bb, resUri);
		return true;
	}

	@Override
	public void regUriHandler(int uri, UriDataHandler h) {
		ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
		if (handlerList == null) {
			handlerList = new ArrayList<UriDataHandler>();
			mHandlers.put(uri, handlerList);
		}
		if (!handlerList.contains(h)) { // 不允许重
			handlerList.add(h);
		}
	}

	@Override
	public void unregUriHandler(int uri, UriDataHandler h) {
		ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
		if (handlerList != null) {
			if (handlerList.contains(h)) {
				handlerList.remove(h);
			}
		}
	}

	@Override
	public void regWrapUriHandler(int uri, WrapUriDataHandler h) {
		// Wrapped handlers are not supported by this data source and always throw.
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public void unregWrapUriHandler(int uri, WrapUriDataHandler h) {
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
		// 由lbslink发过来的数据
		if (YYDebug.DEBUG) {
			Log.v("lorlator-lbs", "LbsLink.onData,uri:" + uri + ",len:"
					+ data.limit());
		}

		mEnsureSender.onRes(uri);

		ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
		if (handlerList != null) {
			// 复制一份再迭代
			ArrayList<UriDataHandler> hl = new ArrayList<UriDataHandler>();
			hl.addAll(handlerList);
			for (UriDataHandler h : hl) { // 迭代
				if (handlerList.contains(h)) { // 包含
					data.rewind();
					h.onData(uri, data, hasHead);
				}
			}
		} else {
			Log.e("lorlator-lbs", "LbsLinkdManager no handler for uri:" + uri);
		}
	}
}
