/*
 * Picks one vendor push SDK from the device brand and manufacturer, starts it, and later reads its
 * registration ID back into a shared token string. getBrandCode resolves and caches a code once,
 * and both startXG and checkXG switch on that code, so the SDK started is also the one queried.
 * startXG must run first, because checkXG returns -1 until the static started flag is set. Tokens
 * are stored with a vendor prefix such as "xiaomi@", and the instance passed to startXG receives
 * the asynchronous Honor result through toRegisterResult.
 */
package com.elleno.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.android.HwBuildEx;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;

public class XGPush {
  public static final String TAG = "XG";

  /**
   * Each entry's index is the brand code used by every switch below, and getBrandName indexes this
   * array directly, so reordering entries changes all codes; index 0 is the no-match fallback.
   */
  private static final String[] BRAND_NAME = {
      "unknown",
      "ZTE",
      "HUAWEI",
      "Xiaomi",
      "Meizu",
      "vivo",
      "OPPO",
      "RONOH",
  };

  /**
   * -1 means not yet resolved; getBrandCode replaces it on first call with a value from 0 to 7 and
   * reuses it after that.
   */
  private static int brandCode = -1;
  /**
   * Set only by the first startXG call and never cleared here, so later startXG calls just replace
   * the callback instance.
   */
  private static boolean started = false;
  /**
   * Stays null until a check method sees a non-empty ID; it is overwritten on every later success.
   */
  private static String pushToken = null;

  /**
   * BRAND and MANUFACTURER are compared case-insensitively with the table first, then with extra
   * brands that share another vendor's SDK. Example: BRAND "xiaomi" matches index 3 in the loop,
   * while "OnePlus" misses the loop and lands in the OPPO branch as 6.
   */
  public static int getBrandCode() {
    if (brandCode < 0 ) {
      // Starting at 1 keeps the "unknown" entry from ever matching; the first matching entry wins.
      for (int i = 1; i < BRAND_NAME.length; i++ ) {
        if (Build.BRAND.equalsIgnoreCase(BRAND_NAME[i])
            || Build.MANUFACTURER.equalsIgnoreCase(BRAND_NAME[i])) {
          brandCode = i;
          break;
        }
      }
      // Only brands missing from the table get here; anything still unmatched becomes 0, for which
      // startXG starts nothing and checkXG returns 0.
      if (brandCode < 0 ) {
        if (Build.BRAND.equalsIgnoreCase("honor")
            || Build.MANUFACTURER.equalsIgnoreCase("honor")) {
          // Honor devices on API level 33 (TIRAMISU) or higher get code 7, and slot 7 is
          // overwritten so getBrandName returns "HONOR" from then on.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            brandCode = 7;
            BRAND_NAME[7] = "HONOR";
          } else { //较老的荣耀机型走华为推送
            brandCode = 2;
          }
        } else if (Build.BRAND.equalsIgnoreCase("hinova")
                   || Build.MANUFACTURER.equalsIgnoreCase("hinova")
                   || Build.BRAND.equalsIgnoreCase("wiko")
                   || Build.MANUFACTURER.equalsIgnoreCase("wiko")) {
          // These brands take code 2 and therefore the HMS path.
          brandCode = 2;
        } else if (Build.BRAND.equalsIgnoreCase("realme")
                   || Build.MANUFACTURER.equalsIgnoreCase("realme")
                   || Build.BRAND.equalsIgnoreCase("oneplus")
                   || Build.MANUFACTURER.equalsIgnoreCase("oneplus")) {
          brandCode = 6;
        } else {
          brandCode = 0;
        }
      }
    }
    return brandCode;
  }

  public static String getBrandName() {
    return BRAND_NAME[getBrandCode()];
  }

  private static void startHMS(Context context) {
  }

  /**
   * 小米推送：从meta-data读取appId和appKey后注册
   */
  private static void startMiPush(Context context) {
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      // Missing meta-data or either missing key skips registration without a log entry; any thrown
      // exception is only logged.
      if (appInfo.metaData != null) {
        String appIdStr = appInfo.metaData.getString("com.xiaomi.mipush.appid");
        String appKeyStr = appInfo.metaData.getString("com.xiaomi.mipush.appkey");
        if (appIdStr != null && appKeyStr != null) {
          // Keeps the text after the first '='; with no '=' indexOf gives -1 and the whole value
          // is kept. Example: "abc=xyz" yields "xyz", "xyz" stays "xyz".
          String appId = appIdStr.substring(appIdStr.indexOf('=') + 1);
          String appKey = appKeyStr.substring(appKeyStr.indexOf('=') + 1);
          // An Activity is replaced by its application context, so the Activity itself is never
          // handed to the SDK.
          if (context instanceof Activity) {
            context = context.getApplicationContext();
          }
          com.xiaomi.mipush.sdk.MiPushClient.registerPush(context, appId, appKey);
        }
      }
    }
    catch (Exception e) {
      Log.i(TAG, "start MiPush error", e);
    }
  }

  /**
   * 魅族推送：从meta-data读取appId和appKey后注册
   */
  private static void startFlyme(Context context) {
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      if (appInfo.metaData != null) {
        String appIdStr = appInfo.metaData.getString("com.meizu.pushsdk.appid");
        String appKeyStr = appInfo.metaData.getString("com.meizu.pushsdk.appkey");
        if (appIdStr != null && appKeyStr != null) {
          String appId = appIdStr.substring(appIdStr.indexOf('=') + 1);
          String appKey = appKeyStr.substring(appKeyStr.indexOf('=') + 1);
          if (context instanceof Activity) {
            context = context.getApplicationContext();
          }
          com.meizu.cloud.pushsdk.PushManager.register(context, appId, appKey);
        }
      }
    }
    catch (Exception e) {
      Log.i(TAG, "start Flyme error", e);
    }
  }

  /**
   * Vivo推送：初始化并打开推送
   */
  private static void startVivo(Context context) {
    try {
      // The client is initialized before push is turned on; the listener only logs the state, and
      // the registration ID is read later by checkVivo.
      PushClient.getInstance(context).initialize();
      PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
        @Override
        public void onStateChanged(int state) {
          Log.i(TAG, "start Vivo state: " + state);
        }
      });
    }
    catch (Exception e) {
      Log.i(TAG, "start Vivo error", e);
    }
  }

  /**
   * Oppo推送：从meta-data读取appKey、appSecret及可选的回调代理类后注册
   */
  private static void startOppo(Context context) {
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      if (appInfo.metaData != null) {
        String appSecretStr = appInfo.metaData.getString("com.oppo.pushsdk.appsecret");
        String appKeyStr = appInfo.metaData.getString("com.oppo.pushsdk.appkey");
        String delegate = appInfo.metaData.getString("com.oppo.pushsdk.delegate");
        if (appSecretStr != null && appKeyStr != null) {
          String appSecret = appSecretStr.substring(appSecretStr.indexOf('=') + 1);
          String appKey = appKeyStr.substring(appKeyStr.indexOf('=') + 1);
          // The SDK is initialized before isSupportPush is asked; on unsupported devices
          // registration is skipped silently.
          HeytapPushManager.init(context, false);
          if (HeytapPushManager.isSupportPush()) {
            Object instance = null;
            // The optional delegate names a class built by reflection through its no-argument
            // constructor; a load failure, or an object that is not an ICallBackResultService,
            // leaves XGToOppo as the callback.
            if (delegate != null) {
              try {
                Class<?> clazz = Class.forName(delegate);
                instance = clazz.newInstance();
              }
              catch (Exception e) {
                Log.i(TAG, "Oppo delegate error", e);
              }
            }
            //代理类不可用时使用默认回调
            HeytapPushManager.register(context, appKey, appSecret,
                instance instanceof ICallBackResultService
                    ? (ICallBackResultService)instance : new XGToOppo());
          }
        }
      }
    }
    catch (Exception e) {
      Log.i(TAG, "start Oppo error", e);
    }
  }

  /**
   * 荣耀推送：支持时初始化
   */
  private static void startHonor(Context context) {
    // The token itself is not requested here; checkHonor fetches it later.
    boolean support = HonorPushClient.getInstance().checkSupportHonorPush(context);
    Log.i(TAG, "start Honor push: " + support);
    if (support) {
      HonorPushClient.getInstance().init(context, false);
    }
  }

  /**
   * Replaced on every startXG call, even repeated ones, and may be null if startXG was given null;
   * only checkHonor's callbacks use it.
   */
  private static XGPush INSTANCE;

  /**
   * The instance is stored before the started guard, so a second call swaps the callback but never
   * starts an SDK twice.
   */
  public static void startXG(Context context, XGPush push) {
    INSTANCE = push;
    if (started) {
      return;
    }
    started = true;
    int code = getBrandCode();
    switch ( code ) {
      case 2: //华为手机
        startHMS(context);
        break;
      case 3: //小米手机
        startMiPush(context);
        break;
      case 4: //魅族手机
        startFlyme(context);
        break;
      case 5: //Vivo手机
        startVivo(context);
        break;
      case 6: //Oppo手机
        startOppo(context);
        break;
      case 7:
        startHonor(context);
        break;
      default:
        break;
    }
  }

  public static void closeXG(Context context) {
  }

  /**
   *  获取华为Push Token
   *  @param ctx 上下文
   */
  private static int checkHMS(Activity ctx) {
    try {
      String appId = AGConnectServicesConfig.fromContext(ctx).getString("client/app_id");
      // Reads the app ID from the AGConnect config and asks for an "HCM" token; an exception or
      // empty token is logged and reported as 1.
      String token = HmsInstanceId.getInstance(ctx).getToken(appId, "HCM");
      if (token != null && token.length() > 0) {
        pushToken = "huawei@" + token;
        Log.i(TAG, "HMS has started: " + pushToken);
        return 2;
      }
    } catch ( Exception e) {
      Log.i(TAG, "check HMS error", e);
    }
    return 1;
  }

  /**
   * This and the next three checks share one pattern: a non-empty registration ID is stored as
   * pushToken with a vendor prefix and yields 2, otherwise pushToken is left unchanged and 1 is
   * returned.
   */
  private static int checkMiPush(Activity ctx) {
    String regId = MiPushClient.getRegId(ctx.getApplicationContext());
    if (regId != null && regId.length() > 0) {
      pushToken = "xiaomi@" + regId;
      Log.i(TAG, "MiPush has started: " + pushToken);
      return 2;
    }
    return 1;
  }

  private static int checkFlyme(Activity ctx) {
    String regId = com.meizu.cloud.pushsdk.PushManager.getPushId(ctx);
    if (regId != null && regId.length() > 0) {
      pushToken = "flyme@" + regId;
      Log.i(TAG, "Flyme has started: " + pushToken);
      return 2;
    }
    return 1;
  }

  private static int checkVivo(Activity ctx) {
    PushClient client = PushClient.getInstance(ctx);
    String regId = client.getRegId();
    if (regId != null && regId.length() > 0) {
      pushToken = "vivo@" + regId;
      Log.i(TAG, "Vivo has started: " + pushToken);
      return 2;
    }
    return 1;
  }

  private static int checkOppo(Activity ctx) {
    String regId = HeytapPushManager.getRegisterID();
    if (regId != null && regId.length() > 0) {
      pushToken = "oppo@" + regId;
      Log.i(TAG, "Oppo has started: " + pushToken);
      return 2;
    }
    return 1;
  }

  /**
   * The token arrives asynchronously, so this always returns 1; success with a non-empty token
   * sends code 1 and the prefixed token to INSTANCE, failure sends code 0 and the error text, both
   * with a null context.
   */
  private static int checkHonor(Activity ctx) {
    HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
      @Override
      public void onSuccess(String token) {
        if (token != null && token.length() > 0) {
          pushToken = "honor@" + token;
          Log.i(TAG, "honor has started: " + pushToken);
          if (INSTANCE != null) {
            INSTANCE.toRegisterResult(null, 1, pushToken);
          }
        }
      }

      @Override
      public void onFailure(int errorCode, String errorString) {
        Log.i(TAG, "check Honor failure: " + errorCode + ", " + errorString);
        if (INSTANCE != null) {
          INSTANCE.toRegisterResult(null, 0, errorString);
        }
      }
    });
    return 1;
  }

  /**
   * @return 2已获取token，1未知，0不支持，-1未启动
   */
  public static int checkXG(Activity context) {
    if (!started) {
      return -1;
    }
    int code = getBrandCode();
    switch ( code ) {
      case 2:
        return checkHMS(context);
      case 3:
        return checkMiPush(context);
      case 4:
        return checkFlyme(context);
      case 5:
        return checkVivo(context);
      case 6:
        return checkOppo(context);
      case 7:
        return checkHonor(context);
      default:
        break;
    }
    return 0;
  }

  /**
   * Only code 3 is handled: a MiPushMessage under "key_message" is unwrapped to its content, and
   * anything else yields null. With onece true the first call marks the Intent with "xg_once" and
   * returns the content, and a second call on the same Intent returns null.
   */
  public static Object parseIntent(Intent localIntent, boolean onece) {
    int appCode = getBrandCode();
    if (appCode == 3) { //对小米的推送做特殊处理
      Serializable serial = localIntent.getSerializableExtra("key_message");
      if (serial instanceof MiPushMessage) {
        if (onece) {
          if (localIntent.getBooleanExtra("xg_once", false)) {
            return null;
          } else {
            localIntent.putExtra("xg_once", true);
          }
        }
        MiPushMessage msg = (MiPushMessage)serial;
        return msg.getContent();
      }
    }
    return null;
  }

  /**
   * These instance callbacks only log; subclasses passed to startXG can override them, and
   * toRegisterResult is the one invoked here, by checkHonor.
   */
  public void toBindTagResult(Context context, int code, String data) {
    Log.i(TAG, "onBindTagResult : code is " + code + " tag " + data);
  }

  public void toUnbindTagResult(Context context, int code, String data) {
    Log.i(TAG, "onUnbindTagResult : code is " + code + " tag " + data);
  }

  public void toMessageArrived(Context context, Object message, Object channel) {
    Log.i(TAG, "OnTextMessage : message is " + message + " pushChannel " + channel);
  }

  public void toNotificationDeleted(Context context, Object notification, Object channel) {
    Log.i(TAG, "onNotificationDeleted : notification is " + notification + " pushChannel " + channel);
  }

  public void toNotificationClicked(Context context, Object notification, Object channel) {
    Log.i(TAG, "onNotificationClicked : notification is " + notification + " pushChannel " + channel);
  }

  public void toNotificationArrived(Context context, Object notification, Object channel) {
    Log.i(TAG, "onNotificationArrived : notification is " + notification + " pushChannel " + channel);
  }

  public void toRegisterResult(Context context, int code, Object data) {
    Log.i(TAG, "OnRegisterResult : code is " + code + ", token is " + data);
  }

  public void toUnregisterResult(Context context, int code) {
    Log.i(TAG, "onUnregisterResult : code is " + code);
  }

  public static boolean isStarted() {
    return started;
  }

  public static String getPushToken() {
    return pushToken;
  }

  /**
   * Code 2 depends on the EMUI SDK level, codes 4 to 7 return true, and codes 0 and 3 return
   * false.
   */
  public static boolean isSupportArrived() {
    int appCode = getBrandCode();
    switch (appCode ) {
      case 2: //华为手机，EMUI_SDK_INT 21以上支持
        return HwBuildEx.VERSION.EMUI_SDK_INT >= 21;
      case 4:
      case 5:
      case 6:
      case 7: //honor
        return true;
      default:
        return false;
    }
  }

}
