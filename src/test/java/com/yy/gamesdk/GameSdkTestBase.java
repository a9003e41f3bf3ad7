package com.yy.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.yy.gamesdk.common.RefreshEventManager;
import com.yy.gamesdk.common.RefreshEventManager.RefreshType;
import com.yy.gamesdk.utils.Singleton;
import com.yy.yymeet.external.RequestService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.GameSdkServerStandIn;
import standin.UdbGatewayStandIn;

/**
 * The game as the SDK sees it: AppActivity started (it inits the SDK) with the stand-ins running,
 * and the events the SDK sends to the game collected.
 */
public abstract class GameSdkTestBase {
    protected static final String GAME_ID = "voicegame-appkey";

    protected final List<RefreshType> events = new CopyOnWriteArrayList<RefreshType>();
    protected final List<Object> eventData = new CopyOnWriteArrayList<Object>();
    private final RefreshEventManager.YYRefreshEventListener mListener = new RefreshEventManager.YYRefreshEventListener() {
        @Override
        public void onYYRefreshed(RefreshType type, Object data) {
            events.add(type);
            eventData.add(data == null ? "" : data);
        }
    };
    protected Application app;
    protected GameSdkServerStandIn server;
    protected ActivityController<AppActivity> game;

    @Before
    public void startStandIns() throws Exception {
        // The SDK keeps its singletons and the application context in statics; each test gets
        // fresh ones, as a new process would.
        for (String[] f : new String[][] {{"com.yy.gamesdk.utils.util", "gApplicaiontContex"},
                {"com.yy.gamesdk.utils.util", "gMainThread"}, {"com.yy.gamesdk.YYGame", "sYYGameExtInstance"},
                {"com.yy.gamesdk.logic.GameInfoManager", "sGameInfoManager"}, {"com.yy.gamesdk.net.Netroid", "mRequestQueue"},
                {"com.yy.gamesdk.view.FloatView", "mView"}, {"com.yy.yymeet.external.RequestTokenHelper", "sInstance"}}) {
            ReflectionHelpers.setStaticField(Class.forName(f[0]), f[1], null);
        }
        for (String[] f : new String[][] {{"com.yy.gamesdk.logic.UserManagerImp", "SINGLETOR"},
                {"com.yy.gamesdk.logic.UdbManager", "gDefault"}}) {
            Object holder = ReflectionHelpers.getStaticField(Class.forName(f[0]), f[1]);
            ReflectionHelpers.setField(Singleton.class, holder, "mInstance", null);
        }
        app = RuntimeEnvironment.getApplication();
        server = GameSdkServerStandIn.start();
        UdbGatewayStandIn.start(0);
        server.publishGame(GAME_ID, "VoiceGame", "1.0", 1, new byte[] {1}, false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.yy.yymeet", "com.yy.yymeet.external.RequestService"),
                Robolectric.setupService(RequestService.class).onBind(null));
        RefreshEventManager.addRefreshListener(mListener);
    }

    @After
    public void stopListening() {
        RefreshEventManager.removeRefreshListener(mListener);
    }

    /** Starts the game's activity, which inits the SDK, and waits for the init's answer. */
    protected AppActivity startGame() {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        StandInRun.until(() -> events.contains(RefreshType.YY_INIT_SUCCESS) || events.contains(RefreshType.YY_INIT_FAILED));
        return game.get();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app starts, of the given class (others on the way are skipped). */
    protected Intent nextStarted(Class<? extends Activity> cls) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                sleep();
            } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + cls.getName());
    }

    /** Clicks the view of that id name in the window of the last dialog shown. */
    protected static void clickInDialog(String id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(com.yy.gamesdk.utils.util.getViewID(id)).performClick();
    }

    protected static android.view.View view(Activity activity, String id) {
        return activity.findViewById(com.yy.gamesdk.utils.util.getViewID(id));
    }

    /** Logs in as a new guest through the login screen's quick start. */
    protected com.yy.gamesdk.act.YYGLoginMain loginAsGuest() {
        YYGame.getInstance().login(game.get());
        com.yy.gamesdk.act.YYGLoginMain login = open(com.yy.gamesdk.act.YYGLoginMain.class,
                nextStarted(com.yy.gamesdk.act.YYGLoginMain.class));
        view(login, "quick_start_btn").performClick();
        clickInDialog("negativeButton");
        StandInRun.until(() -> events.contains(RefreshType.YY_LOGIN_SUCCESS));
        return login;
    }

    /** Logs in with a sign-in account through the login screen's fields. */
    protected com.yy.gamesdk.act.YYGLoginMain loginWithAccount(String name, String password) {
        YYGame.getInstance().login(game.get());
        com.yy.gamesdk.act.YYGLoginMain login = open(com.yy.gamesdk.act.YYGLoginMain.class,
                nextStarted(com.yy.gamesdk.act.YYGLoginMain.class));
        ((android.widget.EditText) view(login, "tv_user_name")).setText(name);
        ((android.widget.EditText) view(login, "password_edit")).setText(password);
        view(login, "account_login_btn").performClick();
        return login;
    }

    /** Opens a sign-in account and logs in with it through the login screen. */
    protected void loginAsNewAccount(String name) {
        UdbGatewayStandIn.addAccount(name, "secret1", false);
        loginWithAccount(name, "secret1");
        StandInRun.until(() -> events.contains(RefreshType.YY_LOGIN_SUCCESS));
    }

    /** Starts the activity an intent names, as Android would. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
