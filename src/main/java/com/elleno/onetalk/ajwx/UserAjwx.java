package com.elleno.onetalk.ajwx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateClient;
import com.elleno.mqtt.MqttUtil;
import com.elleno.net.NetBaseSim;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.task.GrantDozeTask;
import com.elleno.onetalk.task.GrantSomeTask;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.BgLocService;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ContactPreload;
import com.elleno.onetalk.util.CropTaskPort;
import com.elleno.onetalk.util.H264Checker;
import com.elleno.onetalk.util.LocationReport;
import com.elleno.onetalk.util.LockScreen;
import com.elleno.onetalk.util.LogoutTask;
import com.elleno.onetalk.util.NetReqLimitIntercept;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.PhoneReceiver;
import com.elleno.onetalk.util.RtcService;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SQLite;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.SystemAnnouncement;
import com.elleno.onetalk.util.UserAuditHelper;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.onetalk.view.AuxiRegisterPage;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.onetalk.view.x5.AuxiOfficePage;
import com.elleno.social.AccountUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.social.chat.ChatMqtt;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.social.net.NetA2Req;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.BadgeUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5View;

import java.io.File;
import java.net.URLConnection;

/**
 * Has no fields; methods share state only through static fields of helper classes, the CoreInfo
 * returned by getSetting() and SharedPreferences, so calling order across methods matters more
 * than the instance.
 */
public class UserAjwx {
	
	/**
	 * Post-login bootstrap with three outcomes the caller can tell apart: data returned untouched
	 * when an OAuth lock is held, null when no usable user can be loaded, and data enriched with
	 * "assit" (and possibly "userCache") when setup ran to the end.
	 */
	public Object verify(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		// While OauthHelper holds its lock the whole setup is skipped, including
		// OauthHelper.showBack at the end.
		if (OauthHelper.lockTask()) {
			core.log.d("verify canceled by oauth", Logger.LEVEL_WARN);
			return data;
		}
		CoreInfo setting = core.main.getSetting();
		SharedPreferences userPref = core.main.getUserPref(setting.getUid());
		JsonModal userInfo = setting.getUserInfo();
		// A user already held in CoreInfo skips the load; a loaded user flagged "cache" is
		// accepted and marked userCache for the page, while one flagged "invalid" aborts. Because
		// "cache" is tested first, a record carrying both flags is still accepted.
		if (userInfo == null) {
			userInfo = AccountUtil.loadUser(core.main);
			if (userInfo == null) {
				return null;
			} else if (userInfo.optBoolean("cache")) {
				data.put("userCache", true);
			} else if (userInfo.optBoolean("invalid")) {
				return null;
			}
		}
		if (AccountUtil.loadTeamMember(core.main) != null) {
			MainRootRender.setTeamTitle();
		}

		AssistUtil.updateLauncherIcon();
		LocateClient.TYPE = 1;
		AjwxUtil.runAjwxTask(core.main, "initPager@user.initTopics", null, setting);  //preload

		// The per-user database upgrade and the notice cache are keyed by uid, so they have to run
		// after the user check above has succeeded.
		SQLite.upgrade(core.main, setting.getUid());
		NoticeUtil.openCache(setting.getUid(), 300);
		TaskDispatcher.start(new ContactPreload(core.main, null));

		// The device id is set up once per process: the MAC address is used unless
		// AssistUtil.isWrongMac rejects it, in which case the stored device id from getDid is used
		// instead.
		if (!UUIDUtil.isInit()) {
			String mac = AppUtil.getMacAddress(core.main);
			UUIDUtil.init(AssistUtil.isWrongMac(mac) ? setting.getDid() : mac);
		}
		// A missing preference defaults to "1", so chat prime display stays on unless the user
		// stored a different value.
		ChatHandler.SHOW_CHAT_PRIME = "1".equals(userPref.getString("chat_prime", "1"));

		// With an MQTT URL the chat client is created only when MqttUtil.MQTT_EVENT is still null
		// and then kept there; later verify calls reuse it and only swap in the current A2 token.
		// Without a URL, any saved server and refresh URL are removed from the main preferences.
		String mqttUrl = setting.getMqttUrl();
		if (mqttUrl != null) {
			ChatMqtt voiceEvent;
			if (MqttUtil.MQTT_EVENT == null) {
				voiceEvent = new ChatHandler(core.main.getAppActivity().getApplicationContext(),
					mqttUrl, setting.getDid(), setting.getA2Token(), setting.getUid());
				NetA2Req a2req = setting.getA2Req("token");
				// commit writes synchronously, so the server and token-refresh URL are on disk
				// before MqttUtil.startAsyn is called below.
				core.main.getMainEdit().
					putString("_mqtt_server", mqttUrl).
					putString("_token_refresh", a2req.getUrl()).commit();
				MqttUtil.MQTT_EVENT = voiceEvent;
			} else {
				// The cast expects MQTT_EVENT to hold a ChatMqtt, as the branch above stores a
				// ChatHandler through a ChatMqtt variable.
				voiceEvent = (ChatMqtt) MqttUtil.MQTT_EVENT;
				voiceEvent.setToken(setting.getA2Token());
			}
			voiceEvent.setGlobal(data.optString("mqttGlobal"));
			MqttUtil.startAsyn();
		} else if (core.main.getMainPref().contains("_mqtt_server")) {
			core.main.getMainEdit().remove("_mqtt_server").
					remove("_token_refresh").commit();
		}

		// RTC options are stored as strings and parsed here; a non-numeric stored value makes
		// Integer.parseInt throw NumberFormatException and ends verify at this point. Defaults:
		// alert 3, extra 1, video 3, third 0, gain level 1, front camera and rotation on.
		RtcUtil.RTC_ALERT = Integer.parseInt(userPref.getString("_rtc_alert", "3"));
		RtcUtil.RTC_EXTRA = Integer.parseInt(userPref.getString("_rtc_extra", "1"));
		RtcUtil.RTC_FRONT = "1".equals(userPref.getString("_rtc_front", "1"));
		RtcUtil.RTC_ROTATE = "1".equals(userPref.getString("_rtc_rotate", "1"));
		RtcUtil.RTC_VIDEO = Integer.parseInt(userPref.getString("_rtc_video2", "3"));
		RtcUtil.RTC_THIRD = Integer.parseInt(userPref.getString("_rtc_third", "0"));
		RtcUtil.RTC_GAIN_LEVEL = Integer.parseInt(userPref.getString("_rtc_gain_level", "1"));

		String rtcUrl = setting.getRtcUrl();
		// Everything in this block needs an RTC URL; without one only RtcUtil.checkThird and
		// RtcUtil.check below run.
		if (rtcUrl != null) {
			RtcService.check(false);
			// RTC_URL is filled only the first time, so a later verify that brings a different URL
			// does not restart the RTC client.
			if (RtcUtil.RTC_URL == null) {
				RtcUtil.RTC_URL = rtcUrl; RtcUtil.start();
			}
			JsonModal userApps = setting.getUserApps();
			// ICE servers are taken from the user's apps only when a "servers" entry exists;
			// otherwise setIceServer receives null.
			if (userApps != null && userApps.asModal("servers") != null) {
				RtcUtil.setIceServer(userApps);  //init servers
				userApps.pop();
			} else {
				RtcUtil.setIceServer(null);
			}
			// An explicit rtc_sfu flag in the main preferences wins. Without one, SFU is on unless
			// userApps exists and sets disableSfu; e.g. userApps null gives true, userApps with
			// disableSfu true gives false.
			RtcUtil.RTC_SFU = core.main.getMainPref().getBoolean("rtc_sfu",
				userApps == null || !userApps.optBoolean("disableSfu"));
			Logger.t("XG", "brand name: " + XGEvent.getBrandName(), Logger.LEVEL_INFO);
			// The checkXG result picks the push channel: 0 registers "mqtt" with an empty token, 2
			// splits the push token at its first '@' into channel and token (e.g. "x@y" gives
			// updateToken("x", "y")), and any other value leaves the token as it is.
			int proto = XGEvent.checkXG(core.main);
			if (proto == 0) {
				XGEvent.updateToken("mqtt", "");
			} else if (proto == 2) {
				String token = XGEvent.getPushToken();
				int position = XGEvent.getPushToken().indexOf('@');
				XGEvent.updateToken(token.substring(0, position), token.substring(position + 1));
			}
			XGEvent.ALERT_DUPLICATE = null;

			// The RTC URL is saved before the service is started; a failure to start RtcService is
			// only logged, so the rest of verify still runs.
			core.main.getMainEdit().putString("_rtc_server", rtcUrl).commit();
			try {
				Intent intent = new Intent(core.main, RtcService.class);
				core.main.startService(intent);
			} catch (Exception e) {
				core.log.d("start rtc service error", e);
			}

			// The H.264 probe is queued on the dispatcher only while hasAbility reports false.
			if (!H264Checker.hasAbility(core.main)) {
				TaskDispatcher.start(new H264Checker(core.main));
			}
		}
		RtcUtil.checkThird(core.main);
		RtcUtil.check();

		LocationReport.checkBg();
		SystemAnnouncement.start();
		LockScreen.start(true);
		StateReport.start(core.main);
		StateReport.countLogin();

		// The x5 engine is used when the stored value is "2"; with nothing stored the default
		// becomes "2" if X5WebView suggests x5, else "0". Office pages default to "0", i.e. off.
		X5WebView.useX5 = "2".equals(userPref.getString("_use_x5", X5WebView.isSuggestedX5() ? "2" : "0"));
		AuxiOfficePage.useX5 = "2".equals(userPref.getString("_use_x5_office", "0"));  //office
		PhoneReceiver.check(core.main);

		// While the lock screen is showing, the launch app is handed to it for later; otherwise it
		// is opened right away.
		if (LockScreen.isShowing()) {
			LockScreen.setLaunchApp(userPref.getString("launch_app", null));
		} else {
			AssistUtil.openLaunchApp(core.main, userPref.getString("launch_app", null));
		}
		data.put("assit", setting.getChatsAssit());

		// From Android 6.0 (M) on, a permission request is posted when GrantSomeTask.isSafe is
		// false and Doze is checked otherwise; older versions check MDM instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!GrantSomeTask.isSafe(core.main)) {
				TaskDispatcher.post(new GrantSomeTask(core.main, true));
			} else {
				GrantDozeTask.checkDoze(core.main);
			}
		} else {
			GrantDozeTask.checkMdm(core.main);
		}

		// Without an active network the top tip is shown and the audit update is skipped; online,
		// the audit starts only when canShow allows it.
		if (!AppUtil.hasActiveNetwork(core.main)) {
			MainRootRender.setTopTip(true);
		} else if (UserAuditHelper.canShow(core.main)) {
			UserAuditHelper.start(core.main);  //audit update
		}
		OauthHelper.showBack();
		return data;
	}
	
	/**
	 * Releases what verify set up (MQTT, RTC and third-party RTC, notices, background location,
	 * state report) and clears shared app data, then re-checks the token and limit rules, zeroes
	 * the badge and reapplies the theme. setTeam calls it after saving a new login, before home.
	 */
	public Object clear(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		MqttUtil.release();
		CoreActivity.clearAppShared();
		RtcUtil.release();
		RtcUtil.releaseThird(core.main);  //释放
		
		NoticeUtil.release();
		LocationReport.closeBg(false);
		BgLocService.remove(core.main, null, 0L);

		StateReport.close(core.main);
		CoreInfo setting = core.main.getSetting();
		
		// The status returned by checkToken is not used here.
		NetA2Token a2Token = setting.getA2Token();
		TokenUtil.checkToken(core.main, setting.getAid(), setting.getUid(), setting.getRegStatus(), a2Token);
		NetReqLimitIntercept.checkLimitMethod(core.main, setting.getAjaxUrl());
		BadgeUtil.setBadge(core.main, 0);
		
		// A title background of 0 is treated as unset, so the theme is kept only for a nonzero
		// colour.
		if (setting.getTitleBackground() != 0) {
			MainRootRender.keepTheme(core.main, 
				setting.getTitleBackground(), setting.getTitleForeground());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			GrantDozeTask.checkDoze(core.main);
		} else {
			GrantDozeTask.checkMdm(core.main);
		}
		OauthHelper.next();
		LockScreen.close(2);
		SystemAnnouncement.start();	
        return null;
    }
	
	/**
	 * A registered user (regStatus > 0) with no cached user info gets apps and user reloaded with
	 * the "4,5" argument before home is shown.
	 */
	public Object home(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.main.getSetting();
		if (setting.getRegStatus() > 0 && setting.getUserInfo() == null) {
			AccountUtil.loadApps(core.main);
			AccountUtil.loadUser(core.main, "4,5");
		}
		// With clear set, activities are finished from this one along the parent chain until the
		// app activity is reached; that top activity itself stays open. If core.main already is
		// the top, nothing is finished. Example: chain top <- A <- B with core.main = B finishes
		// B, then A, and stops at top.
		if (data != null && data.optBoolean("clear")) {
			CoreActivity top = core.main.getAppActivity();
			CoreActivity from = core.main;
			if (from != top) do {
				from.finish();  //关闭上层页面
				from = from.parent;
			} while (from != top);
		}
		MainRootRender.showHome();  //show home
        return null;
    }
	
	/**
	 * Same as home, but without reloading apps or user.
	 */
	public Object showHome(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		if (data != null && data.optBoolean("clear")) {
			CoreActivity top = core.main.getAppActivity();
			CoreActivity from = core.main;
			if (from != top) do {
				from.finish();  //关闭上层页面
				from = from.parent;
			} while (from != top);
		}
		MainRootRender.showHome();
		return null;
	}
	
	/**
	 * With an orgId the organisation is switched first by a PUT; any nonzero status returns "[0]"
	 * at once without reloading. Otherwise the user is reloaded and the result is "[true]" when
	 * the apps modified stamp changed and "[false]" when it did not.
	 */
	public Object checkApps(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		if (data != null && data.exist("orgId")) {
            int status = core.main.getMainHttp().reqCode("user.account",
            	null, new NetReqBody("PUT", data), 2);
            if (status == 0) {  //修改成功
				CoreInfo setting = core.main.getSetting();
				// The cached user info is changed only after the server accepted the switch,
				// keeping it in step with the server.
				setting.getUserInfo().putNotCast("orgId", data.get("orgId"));
			} else {  //修改失败
            	return "[0]";  //切换失败
			}
		}
		// The apps stamp is read before and after loadUser; e.g. 100 before and 120 after gives
		// "[true]".
		long modified = AccountUtil.getAppsModified(core.main);
		AccountUtil.loadUser(core.main, "4,5");
		long newModified = AccountUtil.getAppsModified(core.main);
		return "[" + (modified != newModified) + "]";
	}
	
	/**
	 * Returns "[apps,info]": apps is true when loading the user changed the apps stamp, and info
	 * is the loaded user as text, or the literal null when the caller's modified value equals the
	 * loaded one. Example: data.modified 50, loaded modified 50, apps unchanged gives
	 * "[false,null]". When loadUser returns null, info is the text null in either branch, since
	 * String.valueOf(null) also yields "null".
	 */
	public Object checkInfo(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		long modified = AccountUtil.getAppsModified(core.main);
		Object resp = AccountUtil.loadUser(core.main, "4,5");
		JsonModal result = (JsonModal) resp;
		long newModified = AccountUtil.getAppsModified(core.main);
		CoreInfo setting = core.main.getSetting();
		// org_contact_hide becomes "1" when CoreInfo reports no contacts and is cleared with null
		// otherwise.
		core.main.setShared("org_contact_hide", setting.isExistContact() ? null : "1");
		
		long oldEpoch = data == null ? 0 : data.optLong("modified");
		long newEpoch = resp == null ? 0 : result.optLong("modified");
		String apps = modified != newModified ? "true" : "false";
		String info = oldEpoch == newEpoch ? "null" : String.valueOf(resp);
        return "[" + apps + "," + info + "]";
	}
	
	/**
	 * The app id from resources is added to data before all fields are sent as POST parameters;
	 * data must not be null.
	 */
	public Object authcode(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		data.put("app", core.main.getString(R.string.app_id));
		NetReqParam param = new NetReqParam("POST", null);
	    int status = core.main.getMainHttp().reqCode("user.authcode", 
	        LangUtil.toParams(data.toGeneric()), param, 2);
	    return "[" + status + "]";
	}
	
	public Object captcha(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		return core.main.getMainHttp().reqObject("captcha", null, null);
	}
	
	/**
	 * The password is MD5-hashed, and "extras" is taken out of data and passed as the request
	 * parameter. On status 0, a newAnonymousUid means a new account that is registered locally;
	 * without it the account already existed and the reply must carry newToken, which replaces the
	 * old token and is saved as the login, otherwise -1. -2 marks a local save or register
	 * failure; a server -1 clears the stored token.
	 */
	public Object register(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		data.put("pswd", AccountUtil.toMd5(data.getString("pswd")));
		Object resp = data.remove("extras");
		JsonModal user = new JsonModal(false);
	    int status = core.main.getMainHttp().reqData("user.account", 
	        LangUtil.toParams(data.toGeneric()), resp, user);
	    if (status == 0) {
	    	String uid = user.optString("newAnonymousUid");
	    	if (uid == null) {  //已注册，使用新Token
	    		if (user.asModal("newToken") != null) {
					CoreInfo setting = core.main.getSetting();
					TokenUtil.clearToken(core.main, setting.getUid(), setting.getA2Token());
					if (!AccountUtil.saveLoginUser(core.main, user)) status = -2;
					user.pop();  //构造发生变化
				} else status = -1;
	    	} else if (!AccountUtil.register(core.main, uid)) {
	    		status = -2;  //注册失败
	    	}
		} else if (status == -1) {
			CoreInfo setting = core.main.getSetting();
			TokenUtil.clearToken(core.main, setting.getUid(), setting.getA2Token());
		}
        return "[" + status + "]";
	}

	/**
	 * Activity-side variant of register: no extras, a plain POST, registerAndLogin instead of
	 * register, the old token is not cleared before saving, and the status comes back as an
	 * Integer rather than bracketed text.
	 */
	public Object register(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		data.put("pswd", AccountUtil.toMd5(data.getString("pswd")));
		JsonModal user = new JsonModal(false);
		NetReqParam param = new NetReqParam("POST");
		int status = core.getMainHttp().reqData("user.account",
				LangUtil.toParams(data.toGeneric()), param, user);
		if (status == 0) {
			String uid = user.optString("newAnonymousUid");
			if (uid == null) {  //已注册，使用新Token
				if (user.asModal("newToken") != null) {
					if (!AccountUtil.saveLoginUser(core, user)) status = -2;
					user.pop();  //构造发生变化
				} else status = -1;
			} else if (!AccountUtil.registerAndLogin(core, uid)) {
				status = -2;  //注册失败
			}
		} else if (status == -1) {
			CoreInfo setting = core.getSetting();
			TokenUtil.clearToken(core, setting.getUid(), setting.getA2Token());
		}
		return status;
	}
	
	/**
	 * Status mapping after AccountUtil.login: 0 with a weak password (checked only when
	 * Logger.IGNORE_DEBUG_LOG is set) becomes -5, keeps the plain password in shared memory as
	 * old_pwd for setSafePwd and updates only the token without saving the user. Any other 0 saves
	 * the user (-2 on failure) and becomes -3 when the server asks for a dialog. 3 resets the
	 * token and logs out locally; 10 reports the block time.
	 */
	public Object login(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		String account = data.getString("account");
		String pwd = data.getString("pwd");
		String captchaId = data.optString("captchaId");
		String captchaCode = data.optString("captchaCode");
		JsonModal resp = new JsonModal(false);
		CoreInfo setting = core.main.getSetting();
		int status = AccountUtil.login(core.main, account,
				pwd, captchaId, captchaCode, setting.getAid(), resp);
		if (status == 0) {  //登录成功
			if (Logger.IGNORE_DEBUG_LOG && AuxiRegisterPage.isPwdUnsafe(pwd)) {
				status = -5;  //弱密码，需先修改密码
				core.main.setShared("old_pwd", pwd);
				setting.setA2Token(TokenUtil.createToken(resp, setting.getA2Token(), false));
			} else if (!AccountUtil.saveLoginUser(core.main, resp)) status = -2;
			else if (resp.exist("showDialog")) {
				status = -3;
				AssistUtil.openLoginNext(core, core.main, resp.optString("showDialog"));
			}
		} else if (status == 3) {  //重置并重新登录
            TokenUtil.reset(core.main, 3000);
            setting.logout(-1);
        } else if (status == 10) {
			// unblockTime is an absolute time in milliseconds and is turned into milliseconds
			// left, clamped at 0; e.g. unblock 1000000 and now 400000 gives "[10,600000]". A value
			// of 0 or below is returned unchanged.
			long unblock = resp.optLong("unblockTime");
			if (unblock > 0) {
				unblock = unblock - System.currentTimeMillis();
				if (unblock < 0) unblock = 0;
			}
			return "[10," + unblock + "]";
		}
        return "[" + status + "]";
	}
	
	/**
	 * user.check with idt 2 tells whether the mobile is known: 0 registers it with the SMS code, 1
	 * logs in with the code, and any other status is returned as it is.
	 */
	public Object loginBySms(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		String mobile = data.getString("mobile");
		int status = core.main.getMainHttp().reqCode("user.check",
			null, new String[] {"idt", "2", "id", mobile}, 2);
		if (status == 0) {  //未注册，需要注册
			String smsCode = data.getString("code");
			JsonModal user = new JsonModal(false);
			JsonModal req = new JsonModal(false);
			req.put("idt", 2);
			req.put("id", mobile);
			req.put("authCode", smsCode);
			NetReqParam param = new NetReqParam("POST");
			status = core.main.getMainHttp().reqData("user.account",
				LangUtil.toParams(req.toGeneric()), param, user);
			// Register-path outcomes: -3 once the registration follow-up page was opened, -2 when
			// saving failed, -1 when an existing account came back without newToken; every
			// positive server status collapses to -4.
			if (status == 0) {
				String uid = user.optString("newAnonymousUid");
				if (uid == null) {  //已注册，使用新Token
					if (user.asModal("newToken") != null) {
						if (AccountUtil.saveLoginUser(core.main, user)) { 
							AssistUtil.openRegNext(core.main);
							status = -3;
						} else status = -2;
						user.pop();  //构造发生变化
					} else status = -1;
				} else if (AccountUtil.registerAndLogin(core.main, uid)) {
					AssistUtil.openRegNext(core.main);
					status = -3;
				} else status = -2;
			} else if (status > 0) {
				status = -4;  //验证码错误
            } else if (status == -1) {
				CoreInfo setting = core.main.getSetting();
				TokenUtil.clearToken(core.main, setting.getUid(), setting.getA2Token());
			}
		} else if (status == 1) {  //使用验证码登录
			String smsCode = data.getString("code");
			JsonModal resp = new JsonModal(false);
			CoreInfo setting = core.main.getSetting();
			status = AccountUtil.loginBySms(core.main, 
				mobile, smsCode, setting.getAid(), resp);
			// Same handling as login's success path, but without the weak-password check, since no
			// password is involved.
			if (status == 0) {  //登录成功
				if (!AccountUtil.saveLoginUser(core.main, resp)) status = -2;
				else if (resp.exist("showDialog")) { status = -3;
					AssistUtil.openLoginNext(core, core.main, resp.optString("showDialog"));
				}
			} else if (status == 3) {  //重置并重新登录
	            TokenUtil.reset(core.main, 3000);
	            setting.logout(-1);
	        }
		}
        return "[" + status + "]";
	}
	
	/**
	 * Hashes locally and sends nothing; the reply is "[0,\"<hash>\"]" with the MD5 of pwd.
	 */
	public Object createPwd(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		String newPwd = AccountUtil.toMd5(data.getString("pwd"));
		return "[0,\"" + newPwd + "\"]";
	}
	
	/**
	 * Re-authenticates with the mobile number from the cached user info as account; success only
	 * saves the fresh token, not the user.
	 */
	public Object verifyPwd(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.main.getSetting();
		String account = setting.getUserInfo().getString("mobile");
		String pwd = data.getString("pwd");
		String captchaId = data.optString("captchaId");
		String captchaCode = data.optString("captchaCode");
		JsonModal resp = new JsonModal(false);
		int status = AccountUtil.login(core.main, account,
				pwd, captchaId, captchaCode, setting.getAid(), resp);
		if (status == 0) {  //刷新Token
            AccountUtil.saveLoginToken(core.main, resp);
		}
        return "[" + status + "]";
	}
	
	/**
	 * With report set, background time is counted and the state report submitted before logout
	 * runs. Returns "[0]" when logout succeeded, "[-2]" otherwise.
	 */
	public Object logout(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		if (data != null && data.optBoolean("report")) {
			StateReport.countBackground();
			StateReport.submit();
		}
		boolean ok = AccountUtil.logout(core.main);
		int status = (ok ? 0 : -2);
		return "[" + status + "]";
	}
	
	/**
	 * mode falls back to 0 and reason to null when data is null; the reply is "[0]" whatever
	 * LogoutTask does.
	 */
	public Object logoutTask(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		LogoutTask.logout(data != null ? data.optInt("mode") : 0, 
			data != null ? data.optString("reason") : null);
		return "[0]";
	}

	public Object check(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
	    int status = core.main.getMainHttp().reqCode("user.check", null,
	    		LangUtil.toParams(data.toGeneric()), 2);
        return "[" + status + "]";
	}
	
	/**
	 * Only newPswd is hashed; the other fields are sent as given.
	 */
	public Object forget(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		data.put("newPswd", AccountUtil.toMd5(data.getString("newPswd")));
	    NetReqParam param = new NetReqParam("POST", null);
	    int status = core.main.getMainHttp().reqCode("user.forget", 
	        LangUtil.toParams(data.toGeneric()), param, 2);
        return "[" + status + "]";
	}
	
	/**
	 * Returns the cached user unless it is flagged "cache" or a reload was requested. A reload
	 * happens only for registered users (regStatus > 0); an unregistered caller whose cache was
	 * discarded gets null.
	 */
	public Object info(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.main.getSetting();
		JsonModal user = setting.getUserInfo();
		if (user != null && (user.optBoolean("cache") ||
				data != null && data.optBoolean("reload"))) {
			user = null;
		}
		if (user == null && setting.getRegStatus() > 0) {
			return AccountUtil.loadUser(core.main);
		} else return user;
	}
	
	/**
	 * One PUT serves both fields: if desc was sent the cached description is updated, otherwise
	 * the cached nickname is set from data.
	 */
	public Object setInfo(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		Object desc = data.opt("desc");  //存在说明是描述
		int status = core.main.getMainHttp().reqCode("user.account",
            null, new NetReqBody("PUT", data), 2);
        if (status == 0) {  //修改成功
			CoreInfo setting = core.main.getSetting();
			if (desc != null) {  //针对描述进行修改
				setting.getUserInfo().put("description", desc);
			} else setting.getUserInfo().putNotCast("nickname", data.get("nickname"));
		}
        return "[" + status + "]";
	}
	
	/**
	 * After success every sent field is merged into the cached user info with LangUtil.join.
	 */
	public Object setOrg(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		int status = core.main.getMainHttp().reqCode("user.account",
            null, new NetReqBody("PUT", data), 2);
        if (status == 0) {  //修改成功
			CoreInfo setting = core.main.getSetting();
			LangUtil.join(setting.getUserInfo().toGeneric(), data.toGeneric());
		}
        return "[" + status + "]";
	}

	/**
	 * realName also becomes the cached nickname before all sent fields are merged into the user
	 * info.
	 */
	public Object setReal(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		int status = core.main.getMainHttp().reqCode("user.account",
				null, new NetReqBody("PUT", data), 2);
		if (status == 0) {  //修改成功
			String realName = data.getString("realName");  //必须存在
			CoreInfo setting = core.main.getSetting();
			JsonModal userInfo = setting.getUserInfo();
			userInfo.putNotCast("nickname", realName);
			LangUtil.join(userInfo.toGeneric(), data.toGeneric());
		}
		return "[" + status + "]";
	}
	
	/**
	 * With authType 0 the authCode is the old password and gets hashed; other types send authCode
	 * unchanged. newPswd is hashed in every case.
	 */
	public Object setPwd(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		int authType = data.getInt("authType");  //认证方式
		if (authType == 0) {  //原密码认证
			data.put("authCode", AccountUtil.toMd5(data.getString("authCode")));
		}
		data.put("newPswd", AccountUtil.toMd5(data.getString("newPswd")));
		NetReqParam param = new NetReqParam("PUT", null);
	    int status = core.main.getMainHttp().reqCode("user.password", 
	        LangUtil.toParams(data.toGeneric()), param, 2);
        return "[" + status + "]";
	}
	
	public Object hasPwd(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
	    int status = core.main.getMainHttp().reqCode("user.pwd.status", 
	        null, null, 2);
        return "[" + status + "]";
	}
	
	/**
	 * Valid input starts the crop flow and returns the AjwxTask itself instead of a result;
	 * invalid input answers "[-1]" at once.
	 */
	public Object setHead(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CropTaskPort port = new CropTaskPort(core, data, ajwxTask);
		if (port.validate()) {
			port.launch(); return ajwxTask;
		} else {
			return "[-1]";  //数据非法
		}
	}
	
	/**
	 * An idt below 4 also updates the cached user: 2 sets mobile and every other such value sets
	 * email. Example: idt 2 with id "x" sets userInfo mobile to "x".
	 */
	public Object bind(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		NetReqParam param = new NetReqParam("PUT", null);
	    int status = core.main.getMainHttp().reqCode("user.bind", 
	        LangUtil.toParams(data.toGeneric()), param, 2);
	    if (status == 0 && data.getInt("idt") < 4) {
	    	//重要的绑定内容，绑定成功后需要修改个人信息
			CoreInfo setting = core.main.getSetting();
			JsonModal userInfo = setting.getUserInfo();
			userInfo.putNotCast(data.getInt("idt") == 2 ? "mobile" : "email", data.get("id"));
		}
        return "[" + status + "]";
	}
	
	/**
	 * Mirrors bind: on success with idt below 4, mobile (idt 2) or email is removed from the
	 * cached user info.
	 */
	public Object unbind(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		NetReqParam param = new NetReqParam("DELETE", null);
	    int status = core.main.getMainHttp().reqCode("user.bind", 
	        LangUtil.toParams(data.toGeneric()), param, 2);
	    if (status == 0 && data.getInt("idt") < 4) {
	    	//重要的绑定内容，解绑成功后需要修改个人信息
			CoreInfo setting = core.main.getSetting();
			JsonModal userInfo = setting.getUserInfo();
			userInfo.remove(data.getInt("idt") == 2 ? "mobile" : "email");
		}
        return "[" + status + "]";
	}
	
	public Object party(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
	    return core.main.getMainHttp().reqObject("user.party", null, null);
	}
	
	/**
	 * An empty or missing topic list falls back to the default pager from CoreInfo; data is not
	 * read.
	 */
	public Object initTopics(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.getSetting();
		JsonModal result = core.getMainHttp().reqModal("user.topic", null, null);
		return result == null || result.length() == 0 ? setting.getDefaultPager() : result;
	}
	
	public Object topics(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		return core.main.getMainHttp().reqModal("user.topic", null, null);
	}
	
	public Object getTopic(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    return core.getMainHttp().reqModal("user.topic", null, null);
	}
	
	/**
	 * Returns the raw int status, not bracketed text.
	 */
	public Object setTopic(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		NetReqParam param = new NetReqParam("PUT");
	    return core.getMainHttp().reqCode("user.topic", 
	        LangUtil.toParams(data.toGeneric()), param, 2);
	}
	
	public Object getAuth(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
	    Object[] params = {data.opt("authId")};
	    return core.main.getMainHttp().reqObject("auth", params, null);
	}
	
	/**
	 * Only when checkToken returns 0 is a token grant posted, with the current access token and
	 * authId as digest; the response is read into data itself. code is -1 when the token check
	 * failed.
	 */
	public Object setAuth(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.main.getSetting();
		NetA2Token a2Token = setting.getA2Token();
		int status = TokenUtil.checkToken(core.main, setting.getAid(),
			setting.getUid(), setting.getRegStatus(), a2Token);
		int code = status == 0 ? core.main.getMainHttp().reqData("token", 
			new String[] {"grant_type", "token", "user", a2Token.getAccessToken(),
				"digest", data.optString("authId")}, new NetReqParam("POST", null), data) : -1;
		data.put("code", code);  //批准结果
		return data;
	}
	
	public Object setAuth2(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		int code = core.main.getMainHttp().reqCode("auth2", 
			new Object[] {data.opt("authId")}, new NetReqParam("PUT"), 2);
		data.put("code", code);  //批准结果
		return data;
	}
	
	/**
	 * Returns "['<token>']" with the token in single quotes, or "[null]" when the check fails or
	 * no access token is present. The WebCoreView and WebX5View overloads delegate here with their
	 * main activity.
	 */
	public Object getAccessToken(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.getSetting();
		NetA2Token a2Token = setting.getA2Token();
		String accessToken = null;
		int status = TokenUtil.checkToken(core, setting.getAid(),
			setting.getUid(), setting.getRegStatus(), a2Token);
		if (status == 0) {
			accessToken = a2Token.getAccessToken();
		}
		return accessToken != null ? "['" + accessToken + "']" : "[null]";
	}
	
	public Object getAccessToken(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		return getAccessToken(core.main, data, ajwxTask);
	}
	
	public Object getAccessToken(WebX5View core, JsonModal data, AjwxTask ajwxTask) {
		return getAccessToken(core.main, data, ajwxTask);
	}
	
	public Object searchOrg(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    return core.getMainHttp().reqModal("corp.searchOrg", 
	        LangUtil.toParams(data.toGeneric()), null);
	}
	
	public Object searchDep(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    return core.getMainHttp().reqModal("corp.searchDep", 
	    	LangUtil.toParams(data.toGeneric()), null);
	}
	
	/**
	 * Unlike searchOrg, a nonzero status yields null instead of whatever the request returned.
	 */
	public Object searchAd(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    JsonModal result = new JsonModal(true);  //保持原字段
	    NetBaseSim http = core.getMainHttp();
	    int status = http.reqData("corp.searchAd", LangUtil.toParams(data.toGeneric()), 
	    	null, result);
	    return status == 0 ? result : null;
	}
	
	/**
	 * Uploads licFile and certFile from local paths first, replacing each with the server
	 * reference and copying the local file into the upload cache under that reference; a failed
	 * upload returns 101 before the form is sent. orgId is taken out and the remaining fields
	 * become the query of "appform?". Returns the raw int status.
	 */
	public Object applyForJoining(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		String licFile = (String) data.remove("licFile");  //上传附件
		if (licFile != null) {
			String contentType;
			File file = new File(licFile);
			String serverDoc;
			// The content type is guessed from the file name alone; URLConnection returns null for
			// an unknown extension.
			contentType = URLConnection.guessContentTypeFromName(file.getName());
			serverDoc = (String) CdnUploadTask.upload(core, file, contentType, 0);
			if (serverDoc == null) return 101;  //上传失败
			data.put("licFile", serverDoc);  //Url转为服务端文本型URL
			licFile = CdnUploadTask.getCachePath(core, serverDoc);
			DataUtil.copyFile(file, new File(licFile));
		}
		String certFile = (String) data.remove("certFile");  //上传附件
		if (certFile != null) {
			String contentType;
			File file = new File(certFile);
			String serverDoc;
			contentType = URLConnection.guessContentTypeFromName(file.getName());
			serverDoc = (String) CdnUploadTask.upload(core, file, contentType, 0);
			if (serverDoc == null) return 101;  //上传失败
			data.put("certFile", serverDoc);  //Url转为服务端文本型URL
			certFile = CdnUploadTask.getCachePath(core, serverDoc);
			DataUtil.copyFile(file, new File(certFile));
		}
		// orgId and the form path go as path parameters; the query holds whatever is left in data
		// after the removals above.
		String orgId = (String) data.remove("orgId");
		String contentUrl = NetA2Mapper.formatUrl("appform?", LangUtil.toParams(data.toGeneric()));
		return core.getMainHttp().reqCode("corp.appform",
			new String[] {orgId, contentUrl},
		    new NetReqParam("POST"), 2);
	}
	
	public Object myorgs(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    return core.getMainHttp().reqModal("corp.myorgs", null, null);
	}
	
	public Object auditList(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		String orgId = (String) data.remove("orgId");
		// Same path shape as applyForJoining, but with "appforms?" and a read instead of a POST.
		String contentUrl = NetA2Mapper.formatUrl("appforms?", LangUtil.toParams(data.toGeneric()));
	    return core.getMainHttp().reqModal("corp.appform",
	            new String[] {orgId, contentUrl}, null);
	}
	
	public Object myAuditList(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    return core.getMainHttp().reqModal("corp.myAppforms", null, null);
	}
	
	public Object audit(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		String orgId = (String) data.remove("orgId");
		String memberUid = (String) data.remove("memberUid");
		// memberUid picks the form: the path becomes "appform/<memberUid>?" plus the remaining
		// fields, sent with PUT.
		String contentUrl = NetA2Mapper.formatUrl("appform/" +
			memberUid + "?", LangUtil.toParams(data.toGeneric()));
		
		return core.getMainHttp().reqCode("corp.appform",
			new String[] {orgId, contentUrl}, 
		    new NetReqParam("PUT"), 2);
	}
	
	public Object auditInfo(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		String orgId = (String) data.remove("orgId");
		String memberUid = (String) data.remove("memberUid");
	    // The member's form is read without a query string.
	    return core.getMainHttp().reqModal("corp.appform", new String[] {
	    	orgId, "appform/" + memberUid}, null);
	}
	
	/**
	 * Builds a list of four entries locally, without any request; all four hold the same current
	 * uid and nickname.
	 */
	public Object recommend(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.main.getSetting();
		JsonModal result = new JsonModal(true);  //保持原字段
		for (int index = 0; index < 4; index++) {
			result.push(false);  //添加一个对象
			result.put("uid", setting.getUid());
			JsonModal userInfo = setting.getUserInfo();
			result.put("nickname", userInfo.opt("nickname"));
			result.pop();  //pop to list
		}
		return result;
	}
	
	public Object reportLoc(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    return core.getMainHttp().reqCode("report.loc", 
	        new String[] {"lon", data.optString("lon"),
	        	"lat", data.optString("lat")}, 
	        new NetReqParam("PUT", null), 
	        2);
	}
	
	/**
	 * MQTT and RTC are stopped before the DELETE. Local logout runs whatever the server status is;
	 * the newToken from the reply is saved only when logout succeeded, the status is 0 and the
	 * token exists. Activities above the top are then finished and the top is asked to run
	 * ajwx('user.home'); if this already is the top, home is shown directly. The reply is "[1]" in
	 * every case.
	 */
	public Object closeAccount(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		MqttUtil.stop();  //立即关闭服务
		RtcUtil.disconnect();
		JsonModal result = new JsonModal(false);
		int status = core.main.getMainHttp().reqData("user.account", null, 
				new NetReqParam("DELETE", null), result);
		core.log.d("account remove: " + status, Logger.LEVEL_INFO);
		boolean ok = AccountUtil.logout(core.main);
		if (ok && status == 0 && result.asModal("newToken") != null) {  //删除成功，更新Token
			CoreInfo setting = core.main.getSetting();
			setting.setA2Token(TokenUtil.saveToken(core.main,
					setting.getUid(), result, setting.getA2Token(), true));
			result.pop();  //构造发生变化
		}
		CoreActivity top = core.main.getAppActivity();
		CoreActivity from = core.main;
		if (from != top) {
			do {
				from.finish();  //关闭上层页面
				from = from.parent;
			} while (from != top);
			top.setPost("ajwx('user.home')", null);
		} else MainRootRender.showHome();  //show home
		return "[1]";
	}
	
	public Object party(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
	    return core.getMainHttp().reqModal("user.party", null, 
	        LangUtil.toParams(data.toGeneric()));
	}
	
	public Object type(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		// idt, id and flag are sent as path parameters of a PUT; the raw int status is returned.
		Object[] params = {data.get("idt"), data.get("id"), data.get("flag")};
		return core.getMainHttp().reqCode("user.type", params, 
				new NetReqParam("PUT"), 2);
	}
	
	/**
	 * If a user is already registered, the session services are released and the user logged out,
	 * returning "[-3]" without using the code. Otherwise the code is exchanged for a token with
	 * grant_type set to the OAuth app id; a failed save turns 0 into -2.
	 */
	public Object loginByCode(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.getSetting();
		if (setting.getRegStatus() > 0) {
			MqttUtil.release();
			RtcUtil.release();
			RtcUtil.releaseThird(core);
			AccountUtil.logout(core);
			return "[-3]";
		}
		String authId = data.optString("oauthAppId");
		String code = data.optString("code");
		JsonModal resp = new JsonModal(false);
		int status = core.getMainHttp().reqData("token", 
			new String[] {"grant_type", authId, 
				"aid", setting.getAid(), "user", code},
			new NetReqParam("POST", null), resp);
		if (status == 0 && !AccountUtil.saveLoginUser(core, resp)) status = -2;
		return "[" + status + "]";
	}
	
	/**
	 * idt 4 selects platform bindings, filtered by the OAuth app id.
	 */
	public Object findPlatform(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		String authId = data.optString("oauthAppId");
		return core.getMainHttp().reqModal("user.party", null, 
				new String[] {"idt", "4", "platform", authId});
	}
	
	public Object bindPlatform(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		String authId = data.optString("oauthAppId");
		String code = data.optString("code");
		// Same idt 4 scheme as findPlatform, with the OAuth code sent as authCode.
		int status = core.getMainHttp().reqCode("user.bind", 
			new String[] {"idt", "4", "platform", authId,
				"authCode", code}, new NetReqParam("PUT", null), 
				2);
		return "[" + status + "]";
	}
	
	/**
	 * After a successful token exchange: the same uid only saves the token and returns -5; a
	 * different uid logs out a registered current user first, then saves the new one, giving -4 on
	 * success and -2 on failure. Status 3 resets the token and logs out locally.
	 */
	public Object loginBySso(CoreActivity core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.getSetting();
		String authId = data.optString("oauthAppId");
		String access = data.optString("token");
		JsonModal resp = new JsonModal(false);
		int status = core.getMainHttp().reqData("token", 
			new String[] {"grant_type", authId, 
				"aid", setting.getAid(), "user", access},
			new NetReqParam("POST", null), resp);
		if (status == 0) {  //请求完成
			String uid = resp.optString("uid");
			if (setting.getUid().equals(uid)) {  //同一账号
				AccountUtil.saveLoginToken(core, resp);
				status = -5;  //仅更新Token
			} else {
				if (setting.getRegStatus() > 0) {
					AccountUtil.logout(core);  //退出
				}
				if (!AccountUtil.saveLoginUser(core, resp)) {
					status = -2;  //保存用户失败
				} else status = -4;
			}
        } else if (status == 3) {  //重置并重新登录
            TokenUtil.reset(core, 3000);
            setting.logout(-1);
        }
		return "[" + status + "]";
	}
	
	/**
	 * Pairs with login's -5 path: old_pwd in shared memory holds the plain password, hashed here
	 * as authCode next to the hashed newPswd.
	 */
	public Object setSafePwd(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		data.put("authCode", AccountUtil.toMd5((String)
				core.main.getShared("old_pwd", false)));
		data.put("newPswd", AccountUtil.toMd5(data.getString("newPswd")));
		NetReqParam param = new NetReqParam("PUT", null);
		int status = core.main.getMainHttp().reqCode("user.password", 
	        LangUtil.toParams(data.toGeneric()), param, 2);
		return "[" + status + "]";
	}
	
	/**
	 * Clears the in-memory token and runs checkToken on it; the reply is "[1]" even when no token
	 * existed.
	 */
	public Object resetToken(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.main.getSetting();
		NetA2Token a2Token = setting.getA2Token();
		if (a2Token != null) {
			a2Token.clear();
			TokenUtil.checkToken(core.main, setting.getAid(), 
				setting.getUid(), setting.getRegStatus(), a2Token);
		}
		return "[1]";
	}

	public Object teams(WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		return core.main.getMainHttp().reqModal("user.teams", null, null);
	}

	/**
	 * MQTT and RTC are released before the exchange, and a failure falls back to home with the
	 * failed status while those services stay released. teamId may be null, in which case the
	 * exchange is posted without parameters.
	 */
	public Object setTeam(final WebCoreView core, JsonModal data, AjwxTask ajwxTask) {
		CoreInfo setting = core.main.getSetting();
		String teamId = data.optString("teamId");  //参数可能为空
		if (teamId != null) core.log.d("team id: " + teamId, Logger.LEVEL_INFO);
		MqttUtil.release();
		RtcUtil.release();
		RtcUtil.releaseThird(core.main);
		JsonModal result = new JsonModal(false);
		NetReqParam param = new NetReqParam("POST", null);
		int status = core.main.getMainHttp().reqData("exchange",
            teamId != null ? new String[] {"teamId", teamId} : null, param, result);
		if (status != 0) {
			home(core, data, ajwxTask);
			return "[" + status + "]";
		}
		// The current user is logged out only after the exchange succeeded, so a failed exchange
		// keeps the existing login.
		if (setting.getRegStatus() > 0) {
			AccountUtil.logout(core.main);  //退出
		}
		if (!AccountUtil.saveLoginUser(core.main, result)) {
			home(core, data, ajwxTask);
			return "[-2]";
		}
		// memberId is stored only when the exchange reply carries one.
		String memberId = result.optString("memberId");
		if (memberId != null) {
			core.log.d("member id: " + memberId, Logger.LEVEL_INFO);
			AccountUtil.saveTeamMember(core.main, memberId);
		}
		// clear releases the remaining services and re-checks the new token; home then reloads
		// user and apps if needed and, with clear set in data, closes the upper activities.
		clear(core, data, ajwxTask);
		home(core, data, ajwxTask);
		return "[0]";
	}
}
