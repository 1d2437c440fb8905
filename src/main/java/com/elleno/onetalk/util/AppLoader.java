/*
 * Brings up the app's network, MQTT and storage components from stored login state. main runs a
 * fixed chain of checks, each of which logs a warning and returns early: privacy consent and
 * grant, then the MQTT server address, login status, device id, user id and token refresh URL from
 * the main preferences. After that it sets up the HTTP client, user preferences, token,
 * notification icons, UUID, MQTT handler, UI handler, SQLite and state reporting. useStateless
 * repeats part of that chain and returns whether it passed. Several steps are guarded by null or
 * created checks, so repeated calls reuse what earlier calls made.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.http.Net2Client;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.task.MainGrantTask;
import com.elleno.onetalk.task.MainPrivacyTask;
import com.elleno.social.StatelessUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

/**
 * Introduce: 应用启动器。
 */
public class AppLoader {

  private static final String TAG = "AppLoader";

  public static final String KEY_MQTT_SERVER = "_mqtt_server";
  public static final String KEY_TOKEN_REFRESH = "_token_refresh";

  /**
   * fun: 启动前设置依赖。
   * @param context 上下文
   */
  public static void setDependency(Context context) {
    //MAIN组件依赖设置
    QuickActivity.MAIN_DEP_ACTION = context.getString(R.string.intent_action_main);
  }

  /**
   * fun: 初始化业务组件。
   * @param context 上下文
   * @param intent 启动意图
   */
  public static void main(Context context, Intent intent) {
    //业务组件依赖赋值
    if (CoreActivity.MAIN_PREF_NAME == null) {
      // Set only while still null, so whichever of main, hasPrivacy or useStateless runs first
      // fixes the name and later calls keep it.
      CoreActivity.MAIN_PREF_NAME = context.getString(R.string.file_main_prefs);//主首选项文件名
    }
    //初始化检查
    if (!MainPrivacyTask.hasPrivacy(context)) {
      // Each failed check logs a warning and returns before any of the components below are set
      // up.
      Logger.t(TAG, "app not agree", Logger.LEVEL_WARN);
      return;
    }
    if (!MainGrantTask.isSafe(context)) {
      Logger.t(TAG, "app not grant", Logger.LEVEL_WARN);
      return;
    }
    // The file log is opened only after both consent checks pass, and only if none is open yet.
    if (Logger.FILE_LOG == null) AssistUtil.openFileLog(context);//开启文件日志
    //初始化参数
    String deviceId, mqttServer;//设备标识和MQTT服务地址
    SharedPreferences pref = CoreActivity.getAppMainPref(context);
    mqttServer = pref.getString(KEY_MQTT_SERVER, null);
    if (mqttServer == null) {
      Logger.t(TAG, "mqtt server not found", Logger.LEVEL_WARN);
      return;
    }
    // A reg_status of 0, which includes a missing key, is treated as not logged in.
    if (pref.getInt("reg_status", 0) == 0) {
      Logger.t(TAG, "user not login", Logger.LEVEL_WARN);
      return;
    }
    deviceId = pref.getString("did", null);
    if (deviceId == null) {
      Logger.t(TAG, "did not found", Logger.LEVEL_WARN);
      return;
    }
    String uid = pref.getString("uid", null);
    if (uid == null) {
      Logger.t(TAG, "uid not found", Logger.LEVEL_WARN);
      return;
    }
    String tokenRefresh = pref.getString(KEY_TOKEN_REFRESH, null);
    if (tokenRefresh == null) {
      Logger.t(TAG, "token refresh url not found", Logger.LEVEL_WARN);
      return;
    }
    // Set on every call that gets this far, so a changed stored URL replaces the previous one.
    StatelessUtil.URL_TOKEN_REFRESH = tokenRefresh;
    //初始化组件
    if (CoreActivity.MAIN_HTTP_AUXI == null) {
      CoreActivity.getAppMainHttp();//初始化主网络组件
      // Runs only together with the first creation of the main HTTP component.
      Net2Client.resetNetwork(1, 5000, 10000);
    }
    CoreActivity.getAppUserPref(context, uid);//USER组件依赖
    NetA2Token netToken = StatelessUtil.loadToken(null, false);//加载令牌
    // An invalid token ends startup: the session is logged out and CoreActivity.release is called
    // before returning, so MQTT is never created with that token.
    if (TokenUtil.isInvalidToken(netToken)) {//无效令牌
      Logger.t(TAG, "token is expires", Logger.LEVEL_WARN);
      StatelessUtil.logout();
      CoreActivity.release();
      return;
    }
    //初始化通知图标
    AppUtil.NOTIFICATION_LARGE_ICOM = R.drawable.ic_launcher;
    AppUtil.NOTIFICATION_SMALL_ICOM = R.drawable.ic_launcher_s;
    //初始化覆写UUID
    if (!UUIDUtil.isInit()){
      String sd = AppUtil.getMacAddress(context);
      // The MAC address seeds the UUID unless AssistUtil judges it wrong, in which case the stored
      // device id is used; the seed is set only once.
      UUIDUtil.init(AssistUtil.isWrongMac(sd) ? deviceId : sd);//MAC无效时使用设备标识符
    }
    //初始化MQTT事件处理器
    if (MqttUtil.MQTT_EVENT == null) {
      // The handler keeps the server, device id, token and uid of the first run that reached here;
      // later runs reuse it even if those values have changed.
      MqttUtil.MQTT_EVENT = new ChatHandler(context, mqttServer, deviceId, netToken, uid);
    }
    if (!MqttUtil.isCreated()) {//MQTT初始化
      // A failed MQTT creation releases CoreActivity state and stops before the UI handler, SQLite
      // and state reporting.
      if (!MqttUtil.create()) {
        CoreActivity.release();
        return;
      }
    }
    //初始化UI线程句柄
    if (TaskDispatcher.getUiHandler() == null) TaskDispatcher.createUiHandler();

    // SQLite is checked only when MQTT reports itself created; state reporting starts either way.
    if (MqttUtil.isCreated()) SQLite.check(context);//初始化SQLite存储
    StateReport.start(context);//在线状态上报
    return;
  }

  /**
   * fun: 判断是否有隐私记录。
   * @param context 上下文
   */
  public static boolean hasPrivacy(Context context) {
    // The same lazy name setup as in main, so consent can be checked before main has run.
    if (CoreActivity.MAIN_PREF_NAME == null) {
      CoreActivity.MAIN_PREF_NAME = context.getString(R.string.file_main_prefs);//主首选项文件名
    }
    boolean agree = MainPrivacyTask.hasPrivacy(context);
    return agree;
  }

  /**
   * fun: 启动敏感API。
   * @param context 上下文
   */
  public static void startSensitive(Context context) {
    MainPrivacyTask.startSensitive(context);
  }


  /**
   * Runs main's checks up to the token refresh URL, without the MQTT server and device id checks,
   * and sets up HTTP and user preferences. It skips the token check and MQTT, opens SQLite
   * unconditionally, and returns false at the first failed check.
   */
  public static boolean useStateless(Context context) {
    if (CoreActivity.MAIN_PREF_NAME == null) {
      CoreActivity.MAIN_PREF_NAME = context.getString(R.string.file_main_prefs);//主首选项文件名
    }
    //初始化检查
    if (!MainPrivacyTask.hasPrivacy(context)) {
      Logger.t(TAG, "app not agree", Logger.LEVEL_WARN);
      return false;
    }
    if (!MainGrantTask.isSafe(context)) {
      Logger.t(TAG, "app not grant", Logger.LEVEL_WARN);
      return false;
    }
    if (Logger.FILE_LOG == null) AssistUtil.openFileLog(context);//开启文件日志
    //初始化参数
    SharedPreferences pref = CoreActivity.getAppMainPref(context);
    if (pref.getInt("reg_status", 0) == 0) {
      Logger.t(TAG, "user not login", Logger.LEVEL_WARN);
      return false;
    }
    String uid = pref.getString("uid", null);
    if (uid == null) {
      Logger.t(TAG, "uid not found", Logger.LEVEL_WARN);
      return false;
    }
    String tokenRefresh = pref.getString(KEY_TOKEN_REFRESH, null);
    if (tokenRefresh == null) {
      Logger.t(TAG, "token refresh url not found", Logger.LEVEL_WARN);
      return false;
    }
    StatelessUtil.URL_TOKEN_REFRESH = tokenRefresh;
    //初始化组件
    if (CoreActivity.MAIN_HTTP_AUXI == null) {
      CoreActivity.getAppMainHttp();//初始化主网络组件
      Net2Client.resetNetwork(1, 5000, 10000);
    }
    CoreActivity.getAppUserPref(context, uid);//USER组件依赖
    //初始化SQLite存储
    SQLite.check(context);
    return true;
  }

}
