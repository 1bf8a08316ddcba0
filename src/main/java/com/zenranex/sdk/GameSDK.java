/*
 * Bridges a game's static calls to a connector object and reports results back through native
 * callbacks. Public entry points such as login, pay and the role statistics log the call, pack any
 * arguments into a string map wrapped in MapData, and post a message code to a handler, whose
 * callback then calls the matching connector method on the handler's looper thread. The connector
 * is created only by onCreate, which must run before any message is handled or any lifecycle
 * method is forwarded. SdkCallback receives connector results, stores the channel id, login
 * parameters and last paid order in static fields read by getChannel and getUserData, and passes a
 * 0/1 state code to the native callbacks.
 */
package com.zenranex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenranex.connector.ZenranexConnector;
import com.zenranex.connector.base.ConnectorListener;
import com.zenranex.connector.base.UtilsKt;
import com.zenranex.map.GameMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The Game sdk,including init, login, pay, login out etc.
 */
public class GameSDK {
    /**
     * Shared by every handler case and lifecycle forwarder; stays null until onCreate runs, and
     * each later onCreate call replaces it.
     */
    private static ZenranexConnector zenranexSDK;

    /**
     * State codes passed as the first argument of every native callback.
     */
    private static final int FAILED = 0;
    private static final int SUCCESS = 1;

    /**
     * Message codes for handler.what; each public entry point posts exactly one of them.
     */
    private static final int LOGIN = 2;
    private static final int WX_LOGIN = 3;
    private static final int LOGOUT = 4;
    private static final int PAY = 5;
    private static final int EXIT = 6;
    private static final int CREATE_ROLE = 7;
    private static final int ENTER_GAME = 8;
    private static final int RECORD_ROLE = 9;
    private static final int SHOW_AGREEMENT = 10;
    private static final int ENTER_PLATFORM = 11;
    private static final int INIT = 12;

    /**
     * Selectors accepted by getUserData; they share values with FAILED/SUCCESS but belong to a
     * different domain.
     */
    private static final int OpenID = 0;
    private static final int OpenKey = 1;
    private static final int Order = 2;
    private static final int Pf = 3;
    private static final int PfKey = 4;
    private static final int ZoneID = 5;

    /**
     * Time of the most recent exit call in milliseconds, starting at 0, so the first exit is
     * always posted.
     */
    private static long lastTime;
    /**
     * Login parameters from the last successful login; stays null until then, which makes
     * getUserData return "" for every type.
     */
    private static Map<String, String> yybParams;
    /**
     * Order id from the last successful payment only; failed payments leave it unchanged.
     */
    private static String mOrder = "";
    /**
     * Set by onInitSuccess; package-private, and getChannel returns "" before init succeeds.
     */
    static String mChannelId = "";

    /**
     * Looper.myLooper() is read when the class is initialised, so the class must first be loaded
     * on a thread that has a looper, and all connector calls then run on that thread. Returning
     * false from the callback lets Handler.handleMessage run afterwards as well.
     */
    private static final Handler handler = new Handler(Looper.myLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // These cases dereference zenranexSDK, so onCreate must have run before any message is
            // handled. Unknown codes are ignored.
            switch (msg.what) {
                case LOGIN:
                    zenranexSDK.login();
                    break;
                case LOGOUT:
                    zenranexSDK.logout();
                    break;
                case WX_LOGIN:
                    zenranexSDK.wxLogin();
                    break;
                case PAY:
                    // The casts rely on handlerWithData having wrapped the map in MapData for
                    // these codes.
                    zenranexSDK.pay(((MapData) msg.obj).getMap());
                    break;
                case CREATE_ROLE:
                    zenranexSDK.createRole(((MapData) msg.obj).getMap());
                    break;
                case ENTER_GAME:
                    zenranexSDK.enterGame(((MapData) msg.obj).getMap());
                    break;
                case RECORD_ROLE:
                    zenranexSDK.recordRoleInf(((MapData) msg.obj).getMap());
                    break;
                case SHOW_AGREEMENT:
                    zenranexSDK.showUserAgreement();
                    break;
                case EXIT:
                    zenranexSDK.exit();
                    break;
                case INIT:
                    zenranexSDK.init();
                    break;
                case ENTER_PLATFORM:
                    zenranexSDK.enterPlatform();
                    break;
            }
            return false;
        }
    });

    /**
     * Init.
     */
    public static void init() {
        gameSdkLog("init");
        handler.sendEmptyMessage(INIT);
    }

    /**
     * Show tool bar; only logs the call.
     */
    public static void showToolBar(int position) {
        gameSdkLog("showToolBar");
    }

    /**
     * Hide tool bar.
     */
    public static void hideToolBar() {
        gameSdkLog("hideToolBar");
    }

    /**
     * Switch account; only logs the call.
     */
    public static void switchAccount() {
        gameSdkLog("switchAccount");
    }

    /**
     * Login.
     */
    public static void login() {
        gameSdkLog("login");
        handler.sendEmptyMessage(LOGIN);
    }

    /**
     * Wx login.
     */
    public static void wxLogin() {
        gameSdkLog("wxLogin");
        handler.sendEmptyMessage(WX_LOGIN);
    }

    /**
     * Log out.
     */
    public static void logout() {
        gameSdkLog("logout");
        handler.sendEmptyMessage(LOGOUT);
    }

    /**
     * Get channel id.
     */
    public static String getChannel() {
        gameSdkLog("getChannel");
        return mChannelId;
    }

    /**
     * Show user agreement.
     */
    public static void showUserAgreement() {
        gameSdkLog("showUserAgreement");
        handler.sendEmptyMessage(SHOW_AGREEMENT);
    }

    /**
     * Get user data.
     */
    public static String getUserData(int type) {
        gameSdkLog("getUserData");
        // Checked first, so even the Order selector returns "" until a login has succeeded.
        if (yybParams == null) {
            return "";
        }
        switch (type) {
            case OpenID:
                // Map.get returns null rather than "" when the connector did not supply that key.
                return yybParams.get("openId");
            case OpenKey:
                return yybParams.get("openKey");
            case Order:
                return mOrder;
            case Pf:
                return yybParams.get("pf");
            case PfKey:
                return yybParams.get("pfKey");
            case ZoneID:
                return yybParams.get("zoneId");
        }
        // Reached for any selector outside 0..5.
        return "";
    }

    /**
     * Enter platform.
     */
    public static void enterPlatform() {
        gameSdkLog("enterPlatform");
        handler.sendEmptyMessage(ENTER_PLATFORM);
    }

    /**
     * Pay.
     */
    public static void pay(int count,
                           int price,
                           String productId,
                           String productName,
                           String roleId,
                           String roleName,
                           String serverId,
                           String ext) {
        gameSdkLog("pay pid=" + productId + " pname=" + productName + " pprice=" + price + " pcount=" + count + " uid=" + roleId
                + " uname=" + roleName + " serverId=" + serverId + " ext=" + ext);
        // Numbers are stored as decimal strings, e.g. price 600 and count 2 become "600" and "2";
        // description, rate, grade, balance and server name are fixed literals rather than
        // arguments.
        Map<String, String> map = new HashMap<>();
        map.put(GameMap.PRODUCT_ID, productId);
        map.put(GameMap.PRODUCT_NAME, productName);
        map.put(GameMap.PRODUCT_DESC, "productdesc");
        map.put(GameMap.PRODUCT_PRICE, "" + price);
        map.put(GameMap.PRODUCT_COUNT, "" + count);
        map.put(GameMap.PRODUCT_RATE, "1");

        map.put(GameMap.ROLE_ID, roleId);
        map.put(GameMap.ROLE_NAME, roleName);
        map.put(GameMap.ROLE_GRADE, "1");
        map.put(GameMap.ROLE_BALANCE, "0");

        map.put(GameMap.SERVER_ID, serverId);
        map.put(GameMap.SERVER_NAME, "lmzy");
        map.put(GameMap.EXT, ext);

        // Posted asynchronously, so pay returns before the connector sees the order; the result
        // arrives later through onPaySuccess or onPayFailed.
        handlerWithData(PAY, map);
    }

    /**
     * Create role record.
     */
    public static void createRoleStat(String roleId, String roleName, String roleLevel,
                                      String serverId, String serverName, String roleTime) {
        gameSdkLog("createRoleStat roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel
                + " serverId=" + serverId + " serverName=" + serverName + " roleTime=" + roleTime);
        // createRoleStat, enterGameStat and recordRoleInf build the same six-key map and differ
        // only in the message code they post.
        Map<String, String> map = new HashMap<>();
        map.put(GameMap.ROLE_ID, roleId);
        map.put(GameMap.ROLE_NAME, roleName);
        map.put(GameMap.ROLE_LEVEL, roleLevel);
        map.put(GameMap.SERVER_ID, serverId);
        map.put(GameMap.SERVER_NAME, serverName);
        map.put(GameMap.ROLE_TIME, roleTime);
        handlerWithData(CREATE_ROLE, map);
    }

    /**
     * Enter game record.
     */
    public static void enterGameStat(String roleId, String roleName, String roleLevel,
                                     String serverId, String serverName, String roleTime) {
        gameSdkLog("enterGameStat roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel
                + " serverId=" + serverId + " serverName=" + serverName + " roleTime=" + roleTime);
        Map<String, String> map = new HashMap<>();
        map.put(GameMap.ROLE_ID, roleId);
        map.put(GameMap.ROLE_NAME, roleName);
        map.put(GameMap.ROLE_LEVEL, roleLevel);
        map.put(GameMap.SERVER_ID, serverId);
        map.put(GameMap.SERVER_NAME, serverName);
        map.put(GameMap.ROLE_TIME, roleTime);
        handlerWithData(ENTER_GAME, map);
    }

    /**
     * Role record.
     */
    public static void recordRoleInf(String roleId, String roleName, String roleLevel,
                                     String serverId, String serverName,
                                     String roleTime) {
        gameSdkLog("recordRoleInf roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel
                + " serverId=" + serverId + " serverName=" + serverName + " roleTime=" + roleTime);
        Map<String, String> map = new HashMap<>();
        map.put(GameMap.ROLE_ID, roleId);
        map.put(GameMap.ROLE_NAME, roleName);
        map.put(GameMap.ROLE_LEVEL, roleLevel);
        map.put(GameMap.SERVER_ID, serverId);
        map.put(GameMap.SERVER_NAME, serverName);
        map.put(GameMap.ROLE_TIME, roleTime);
        handlerWithData(RECORD_ROLE, map);
    }

    /**
     * Exit; calls within 100 ms of the previous one are ignored.
     */
    public static void exit() {
        long now = System.currentTimeMillis();
        // lastTime is updated even when a call is skipped, so rapid calls keep suppressing each
        // other: calls at 1000, 1050 and 1120 ms post only the first, because 1050 − 1000 = 50 and
        // 1120 − 1050 = 70 are both within 100.
        if (now - lastTime > 100) {
            handler.sendEmptyMessage(EXIT);
        }
        lastTime = now;
    }

    private static void handlerWithData(int msgId, Map<String, String> map) {
        // Message.obtain takes a message from the platform's pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = msgId;
        // The map is wrapped rather than copied, so the handler reads the same instance built by
        // the caller.
        msg.obj = new MapData(map);
        handler.sendMessage(msg);
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Must run before any handler message or lifecycle forwarder, since all of them
        // dereference zenranexSDK.
        zenranexSDK = new ZenranexConnector(activity, new SdkCallback());
        zenranexSDK.onCreate(savedInstanceState);
    }

    /**
     * Each forwarder below passes its arguments straight to the connector and throws
     * NullPointerException if onCreate has not run.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        zenranexSDK.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        zenranexSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onNewIntent(Intent intent) {
        zenranexSDK.onNewIntent(intent);
    }

    public static void onResume() {
        zenranexSDK.onResume();
    }

    public static void onPause() {
        zenranexSDK.onPause();
    }

    public static void onStart() {
        zenranexSDK.onStart();
    }

    public static void onRestart() {
        zenranexSDK.onRestart();
    }

    public static void onStop() {
        zenranexSDK.onStop();
    }

    public static void onDestroy() {
        zenranexSDK.onDestroy();
    }

    public static void gameSdkLog(String text) {
        // Every entry point logs through here, prefixing the text with "GameSDK ".
        UtilsKt.connectorLog("GameSDK " + text);
    }

    /**
     * Holder that carries a map through Message.obj for the PAY, CREATE_ROLE, ENTER_GAME and
     * RECORD_ROLE codes.
     */
    static class MapData {
        private final Map<String, String> map;

        public MapData(Map<String, String> map) {
            this.map = map;
        }

        public Map<String, String> getMap() {
            return map;
        }
    }

    /**
     * Listener handed to the connector in onCreate; each method logs, updates shared static state
     * where needed, then calls the matching native callback.
     */
    static class SdkCallback implements ConnectorListener {
        @Override
        public void onInitSuccess(String channel) {
            gameSdkLog("onInitSuccess " + channel);
            mChannelId = channel;
            initCb(SUCCESS, mChannelId);
        }

        @Override
        public void onLoginSuccess(String channel, String userId, String session, Map<String, String> params) {
            gameSdkLog("onLoginSuccess " + channel + " userId " + userId);
            // Kept for getUserData; a failed login leaves the previous value in place.
            yybParams = params;
            loginCb(SUCCESS, channel, userId, session);
        }

        @Override
        public void onLoginFailed(String errMsg, Map<String, String> params) {
            gameSdkLog("onLoginFailed " + errMsg);
            // On failure the error message goes in the channelId slot of loginCb, and userId and
            // session are empty strings.
            loginCb(FAILED, errMsg, "", "");
        }

        @Override
        public void onSwitchAccountSuccess(String channel, String userId, String session, Map<String, String> params) {
            gameSdkLog("onSwitchAccountSuccess " + channel + " userId " + userId);
            // Unlike onLoginSuccess, this does not replace yybParams, so getUserData keeps
            // returning the parameters from the last login.
            switchAccountCb(SUCCESS, channel, userId, session);
        }

        @Override
        public void onLogoutSuccess() {
            gameSdkLog("onLogoutSuccess");
            logoutCb(SUCCESS);
        }

        @Override
        public void onPaySuccess(String order) {
            gameSdkLog("onPaySuccess " + order);
            mOrder = order;
            payCb(SUCCESS, order);
        }

        @Override
        public void onPayFailed(String order) {
            gameSdkLog("onPayFailed " + order);
            payCb(FAILED, order);
        }
    }

    /**
     * Native methods, implemented outside Java through JNI; the library that provides them must be
     * loaded before any SdkCallback method runs.
     */
    public static native void initCb(int stateCode, String channelId);

    public static native void loginCb(int stateCode, String channelId, String userId, String session);

    public static native void switchAccountCb(int stateCode, String channelId, String userId, String session);

    public static native void payCb(int stateCode, String order);

    public static native void logoutCb(int stateCode);
}
