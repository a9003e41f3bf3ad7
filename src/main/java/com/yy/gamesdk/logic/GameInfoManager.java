/*
 * Singleton holding the game's AppInfo, game JSON, login info and run source for the SDK. Creating
 * the instance reads an optional properties file from external storage, and init later lets its
 * Debug key override the AppInfo's debug flag. notifyGameZone asks the server-map endpoint to
 * translate the game's zone code into the platform server id, then stores it in AppInfo and the
 * game-server preferences and broadcasts a server-changed intent. isDebug, getScreenOrientation
 * and notifyGameZone dereference mGameInfo directly, so init must come before them.
 */
package com.yy.gamesdk.logic;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.common.Const;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏信息管理
 */
public class GameInfoManager {

    public static final String TAG = "GameInfoManager";

	private AppInfo mGameInfo;

	private static String GAMENAME = "gameName";
	private JSONObject mGameJsonInfo;

	/**
	 * Created lazily in getInstance, which is synchronized on the class, so only one instance
	 * exists.
	 */
	private static GameInfoManager sGameInfoManager = null;
	/**
	 * Starts as an empty LoginInfo, so getUserInfo returns a usable object before setUserInfo is
	 * called.
	 */
	private LoginInfo mUserInfo = new LoginInfo();

	private String mRunSource = "FROM_PH_DESKLINK";
	/**
	 * Stays null when external storage is not mounted or the config file does not exist.
	 */
	private Properties mProperties = null;

	private GameInfoManager() {
		loadExternalConfig();
	}

	public static synchronized GameInfoManager getInstance() {
		if (sGameInfoManager == null) {
			sGameInfoManager = new GameInfoManager();
		}
		return sGameInfoManager;
	}

	/**
	 * Replaces the AppInfo outright; the Debug property can only turn debug on. For example
	 * Debug=1 sets it true, while Debug=false or Debug=yes leaves the AppInfo's own value.
	 */
	public void init(AppInfo gameInfo) {
		mGameInfo = gameInfo;
        //从外部配置覆盖 appinfo 的值
        if (mProperties != null) {
            String isDebug = mProperties.getProperty("Debug");
            if (isDebug != null && (isDebug.equals("true") || isDebug.equals("1"))) {
                mGameInfo.setDebug(true);
            }
        }
	}

	/**
	 * Falls back to a default AppInfo when init was never called, and keeps it for later calls.
	 */
	public AppInfo getAppInfo() {

		if(mGameInfo == null) {
			mGameInfo = new AppInfo();
		}

		return mGameInfo;
	}

	public boolean isDebug() {
		return mGameInfo.isDebug();
	}

	public String getGameName() {
		String gameName = null;

		// Returns null both when no game JSON has been set and when it lacks the gameName key,
		// since the JSONException is caught here.
		if (mGameJsonInfo != null) {
			try {
				gameName = mGameJsonInfo.getString(GAMENAME);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return gameName;
	}

	public JSONObject getGameJsonInfo() {
		return mGameJsonInfo;
	}

	public void setGameJsonInfo(JSONObject gameJsonInfo) {
		this.mGameJsonInfo = gameJsonInfo;
	}

    // 从外部存储读取配置文件
	private void loadExternalConfig() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String configPath = Environment.getExternalStorageDirectory() + "/com.yy.yygamesdkExt/config/properties.dat";
            File file = new File(configPath);
            if (file.exists()) {
                mProperties = util.loadConfig(configPath);
            }
        }
    }

    /*
       * 从运营传上来的serverId映射出平台的serverId，保存起来
       * @param server - 运营游戏zone的code
       */
    public void notifyGameZone(final String server) {
        // Encoding the server code keeps spaces or reserved characters from breaking the query
        // string.
        String url = String.format(Const.URL.SERVER_MAP_URL, mGameInfo.getAppId(), Uri.encode(server));
        Log.i(TAG, "enterGameServer:" + server + ", now begin to map server info:" + url);
        Listener<JSONObject> lr = new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    JSONObject data = response.getJSONObject("data");
                    // Success needs status 200 and a data object; any other status is logged and
                    // reported as an "/error" event.
                    if (status == 200 && data != null) {
                        String duowanServer = data.getString("serverId");
                        mGameInfo.setGameZone(duowanServer);
                        // The key is the UTF-8 URL-encoded server code, so a reader must encode
                        // the code the same way to find the mapped id; commit writes
                        // synchronously.
                        util.getGameServerSharedPreferences().edit()
                                .putString(URLEncoder.encode(server,"UTF-8"), duowanServer)
                                .commit();
                        // Runs only after both AppInfo and the preferences hold the new id, so
                        // receivers see the updated value.
                        onServerChanged();
                    } else {
                        String errorMessage = "Get server map response ok, but parse error, status = " + status;
                        Log.e(TAG, errorMessage);
                        Report.onEvent(util.getGlobalApplicationContext(), "/error", errorMessage);
                    }
                } catch (Exception e) {
                    String errorMessage = "Get server map response error, JSONException" + e.getMessage();
                    Log.e(TAG, errorMessage);
                    Report.onEvent(util.getGlobalApplicationContext(), "/error", errorMessage);
                }
            }

            @Override
            public void onError(NetroidError error) {
                String errorMessage = "Get server map response NetroidError:" + error.getMessage();
                Log.e(TAG, errorMessage);
                Report.onEvent(util.getGlobalApplicationContext(), "/error", errorMessage);
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(url, null, lr);
        // 20-second timeout with two retries; a backoff multiplier of 1.0 keeps every retry at the
        // same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        Netroid.addRequest(request);
    }

    public int getScreenOrientation() {
        return mGameInfo.getScreenOrientation();
    }

    public void setScreenOrientation(int screenOrientation) {
        mGameInfo.setScreenOrientation(screenOrientation);
    }

	/**
	 * The broadcast carries no extras; receivers must read the new server from AppInfo or the
	 * preferences.
	 */
	private void onServerChanged() {
	    Intent intent = new Intent();
        intent.setAction("com.duowan.mobile.gamesdk.action.server.changed");
        util.getGlobalApplicationContext().sendBroadcast(intent);
	}

    /**
     * The channel parameter is added only when non-empty; for example a null channel yields a URL
     * with just the game id.
     */
    public String getGameDetailUrl() {
        String channel = ShareFileTool.getChannel(util.getGlobalApplicationContext());
        UrlBuilder urlBuilder = new UrlBuilder("http://sdkserver.vendor.example/client/gameDetail.do");
        urlBuilder.add("game", getAppInfo().getAppId());
        if (channel != null && channel.length() > 0) {
            urlBuilder.add("channel", channel);
        }
        return urlBuilder.Build();
    }

	public void setUserInfo(LoginInfo li) {
		mUserInfo = li;
	}

	public LoginInfo getUserInfo() {
		return mUserInfo;
	}

	public void setRunSource(String rso) {
		mRunSource = rso;
	}

	public String getRunSource() {
		return mRunSource;
	}
}
