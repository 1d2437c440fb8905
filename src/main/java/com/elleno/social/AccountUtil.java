/*
 * Account, avatar, app-list and team-member helpers for the signed-in user, all static and all
 * working through the Setting and SharedPreferences that CoreActivity exposes. login and
 * loginBySms post to the "token" endpoint and fill a JsonModal, which saveLoginUser or
 * saveLoginToken then turn into the current session through TokenUtil. register, logout and
 * saveLoginUser switch between a registered uid and an unregistered uid kept under "unreg_uid".
 * Token clearing runs before clearUserData in each of these. loadUser fetches "user.account" and
 * hands its parts to joinApps, joinOrgs and checkAvatar. Those cache JSON and CDN images under
 * per-user cache directories, and loadUser falls back to info.json when the request yields
 * nothing.
 */
package com.elleno.social;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskCallRef;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebScaledView;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountUtil {

	/**
	 * Keys in the per-user preferences that hold the last "modified" and "avatarModified" stamps
	 * loadUser acted on; the -1 default means nothing is stored yet.
	 */
	public static final String KEY_LAST_MODIFIED = "last_modified";
	public static final String KEY_AVATAR_MODIFIED = "avatar_modified";

	/**
	 * Flags loadUser puts into a user JsonModal: KEY_CACHE when it was rebuilt from info.json,
	 * KEY_INVALID when the server reports regStatus 0.
	 */
	public static final String KEY_CACHE = "cache";
	public static final String KEY_INVALID = "invalid";
	/**
	 * Returns the MD5 of the default-charset bytes as unwrapped Base64, so 16 digest bytes become
	 * 24 characters; any exception, including a null txt, yields null.
	 */
	public static String toMd5(String txt) {
		try {
			byte[] bs = txt.getBytes();
			bs = MessageDigest.getInstance("MD5").digest(bs);
			return Base64.encodeToString(bs, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.t("AccountUtil", "MD5 error", e);
			return null;
		}
	}
	/**
	 * Eight bytes, the DESede block size that IvParameterSpec must match for CBC mode; every call
	 * uses this same IV.
	 */
	private static final byte[] IV = {17, 15, 0, 9, 5, 8, 8, 8};
	/**
	 * The 16-byte MD5 of pwd fills the first 16 bytes of the 24-byte DESede key, and the last 8
	 * stay zero. mode true encrypts and false decrypts. With PKCS5 padding, output grows to the
	 * next multiple of 8, so a 20-byte input gives 24 bytes and a 16-byte input also gives 24.
	 */
	public static byte[] doCipher(String pwd, byte[] src, boolean mode) throws Exception {
		byte[] bs = MessageDigest.getInstance("MD5").digest(pwd.getBytes());
		byte[] key = new byte[24];
		System.arraycopy(bs, 0, key, 0, bs.length);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(key, "DESede"), new IvParameterSpec(IV));
		return cipher.doFinal(src);
	}
	/**
	 * Encrypts user with a key derived from pwd and returns Base64 without line breaks, or null on
	 * failure; login passes the time-wrapped account as user and the password as pwd.
	 */
	public static String toDigest(String user, String pwd) {
		try {
			byte[] bs = doCipher(pwd, user.getBytes(), true);
			return Base64.encodeToString(bs, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.t("AccountUtil", "digest error", e);
			return null;
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// 头像

	/** 下载文件到本地 */
	public static boolean writeFile(CoreActivity main, String fmt, Object[] args, File file) {
		return main.getMainHttp().writeTo(fmt, args, null, null, file);
	}

	/** 在主线程中安全调用 */
	public static boolean writeSafe(CoreActivity main, String fmt, Object[] args, File file) {
		Looper mLooper = Looper.myLooper();
		if (mLooper == Looper.getMainLooper()) {
			Class[] pts = {CoreActivity.class, String.class, Object[].class, File.class};
			Object[] pvs = {main, fmt, args, file};
			TaskCallRef ref = new TaskCallRef(AccountUtil.class, "writeFile", pts, pvs);
			TaskDispatcher.startLatch(ref, 15000L);
			return Boolean.TRUE.equals(ref.value());
		}
		return writeFile(main, fmt, args, file);
	}
	/**
	 * 读取用户头像
	 *
	 * @param main 应用对象
	 * @param user 用户
	 * @param mode 模式: 2-强制刷新; 1-加载大; -1-替补大; 0-仅小替补
	 * */
	public static String[] checkAvatar(CoreActivity main, String uid, JsonModal user, int mode) {
		Setting setting = main.getSetting();
		File file1 = setting.getUserCacheDir(uid, "head/h.png");
		File file2 = setting.getUserCacheDir(uid, "head/m.png");
		if (mode > 0 || (mode < 0 && !file1.exists())) {
			String fmt = setting.getCdnUrl() + "/imgs/avatar/h/%s.png";
			// Mode 2 smuggles a timestamp into the format argument: uid "u1" gives
			// ".../imgs/avatar/h/u1.png?_=<millis>.png", keeping the path u1.png while changing
			// the query.
			Object[] args = {mode == 2 ? uid + ".png?_=" + System.currentTimeMillis() : uid};
			writeSafe(main, fmt, args, file1);
		}
		if (mode > 0 || (mode < 0 && !file2.exists())) {
			String fmt = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
			Object[] args = {mode == 2 ? uid + ".png?_=" + System.currentTimeMillis() : uid};
			writeSafe(main, fmt, args, file2);
		}
		String[] url = new String[2];
		// When one size is missing but the other exists, that file is copied into its place, so a
		// lone m.png also serves as h.png; both are null only when neither file exists.
		if (file1.isFile() || (file2.exists() && DataUtil.copyFile(file2, file1))) {
			url[0] = WebScaledView.SECURITY_PROTOCOL + file1.getAbsolutePath();
			user.put("avatar_h", url[0]);
		}
		if (file2.isFile() || (file1.exists() && DataUtil.copyFile(file1, file2))) {
			url[1] = WebScaledView.SECURITY_PROTOCOL + file2.getAbsolutePath();
			user.put("avatar_m", url[1]);
		}
		return url;
	}
	/** 读取用户头像 <pre>
	 * @param main 应用对象
	 * @param list 用户列表
	 * @param key 列表中uid键名
	 * @param mode 模式: 1-加载大; -1-替补大; 0-仅小替补
	 * */
	public static void checkAvatar(CoreActivity main, JsonModal list, String key, int mode) {
		if (key == null)
			key = "uid";
		Setting setting = main.getSetting();
		int cnt = list.length();
		for (int i = 0; i < cnt; ++i) {
			list.ofModal(i);
			String uid = list.getString(key);

			File file1 = setting.getUserCacheDir(uid, "head/h.png");
			File file2 = setting.getUserCacheDir(uid, "head/m.png");
			if (mode > 0 || (mode < 0 && !file1.exists())) {
				String fmt = setting.getCdnUrl() + "/imgs/avatar/h/%s.png";
				Object[] args = {uid};
				writeFile(main, fmt, args, file1);
			}
			if (mode > 0 || (mode < 0 && !file2.exists())) {
				String fmt = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
				Object[] args = {uid};
				writeFile(main, fmt, args, file2);
			}
			if (file1.isFile() || (file2.exists() && DataUtil.copyFile(file2, file1)))
				list.put("avatar_h", WebScaledView.SECURITY_PROTOCOL + file1.getAbsolutePath());
			if (file2.isFile() || (file1.exists() && DataUtil.copyFile(file1, file2)))
				list.put("avatar_m", WebScaledView.SECURITY_PROTOCOL + file2.getAbsolutePath());
			list.pop();
		}
	}

	/* 加载用户头像
	 * @param main 应用对象
	 * @param uid uid
	 * @param mode 模式: 1-加载大; 0-加载小
	 * @param refresh 本地不存在时从服务器下载 */
	public static Bitmap loadAvatar(CoreActivity main, String uid, int mode, boolean refresh) {
		Setting setting = main.getSetting();
		File file;
		if (mode > 0) {
			file = setting.getUserCacheDir(uid, "head/h.png");
			if (refresh && !file.exists()) {
				String fmt = setting.getCdnUrl() + "/imgs/avatar/h/%s.png";
				Object[] args = {uid};
				writeFile(main, fmt, args, file);
			}
		} else {
			file = setting.getUserCacheDir(uid, "head/m.png");
			if (refresh && !file.exists()) {
				String fmt = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
				Object[] args = {uid};
				writeFile(main, fmt, args, file);
			}
		}
		if (file.isFile())
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		return null;
	}
	/** 加载用户头像
	 * @param user 用户本地文件
	 * @param mode 模式: 1-加载大; 0-加载小 */
	public static Bitmap loadAvatar(JsonModal user, int mode) {
		String file;
		if (mode > 0)
			file = user.optString("avatar_h");
		else
			file = user.optString("avatar_m");
		if (file != null)
			return BitmapFactory.decodeFile(file.substring(WebScaledView.SECURITY_PROTOCOL.length()));
		return null;
	}
	/** 将 srcTo 的 avatar 数据拷贝进 dst 中
	 * @param dst 目标
	 * @param srcTo 源 */
	public static void joinAvatar(JsonModal dst, JsonModal srcTo) {
		dst.putNotCast("avatar_h", srcTo.opt("avatar_h"));
		dst.putNotCast("avatar_m", srcTo.opt("avatar_m"));
	}
	///////////////////////////////////////////////////////////////////////////////
	// 认证
	/** 在注册成功后调用 */
	public static boolean register(CoreActivity main, String uid) {
		main.log.d("new uid: " + uid, Logger.LEVEL_INFO);

		Setting setting = main.getSetting();
		TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
		setting.clearUserData();
		setting.setUid(uid);
		setting.setRegStatus(0);
		setting.setA2Token(TokenUtil.loadToken(main, setting.getAid(),
				uid, setting.getRegStatus(), setting.getA2Token(), false));
		SharedPreferences.Editor editor = main.getMainEdit();

		editor.putString("uid", uid);
		return editor.commit();
	}
	public static int login(CoreActivity main, String account, String password,
			String cid, String cval, String aid, JsonModal dst) {
		// Formats the current time as 14 digits, date then time; %<t reuses the same argument. For
		// account "abc", the digested string is the 8 date digits + "abc" + the 6 time digits.
		String time = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis());
		String digest = toDigest(time.substring(0, 8) + account + time.substring(8), password);
		// When cid or cval is null, both the key and the value of that pair are null.
		String[] param = {
				"grant_type", "password",
				"aid", aid,
				"user", account,
				"time", time,
				"digest", digest,
				cid != null ? "captchaId": null, cid,
				cval != null ? "captchaCode": null, cval};
		// Returns reqData's status; the response body goes into dst.
		return main.getMainHttp().reqData("token", param, new NetReqParam("POST", null), dst);
	}

	public static int login(CoreActivity main, String account, String password, String aid, JsonModal dst) {
		return login(main, account, password, null, null, aid, dst);
	}
	/**
	 * The SMS code is sent as the digest field unchanged, without toDigest.
	 */
	public static int loginBySms(CoreActivity main, String uid, String smsCode, String aid, JsonModal dst) {
		String[] param = {"grant_type", "sms", "aid", aid, "user", uid, "digest", smsCode};
		return main.getMainHttp().reqData("token", param, new NetReqParam("POST", null), dst);
	}
	/**
	 * First stores the current unregistered uid as "unreg_uid" so logout can return to it. If that
	 * commit fails it returns false before touching the session. It ends by persisting reg_status
	 * 1 and the new uid.
	 */
	public static boolean saveLoginUser(CoreActivity main, JsonModal loginDst) {
		Setting setting = main.getSetting();
		if (!main.getMainEdit().putString("unreg_uid", setting.getUid()).commit())
			return false;
		String uid = loginDst.getString("uid");
		// The session is switched under the lock of TokenUtil.checkToken, so a request made
		// meanwhile never sees the unregistered session without its token.
		synchronized (TokenUtil.class) {
			TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
			main.log.d("login uid: " + uid, Logger.LEVEL_INFO);

			setting.clearUserData();
			setting.setUid(uid);
			setting.setRegStatus(1);
			setting.setA2Token(TokenUtil.saveToken(main, uid, loginDst, setting.getA2Token(), true));
		}
		return main.getMainEdit().putInt("reg_status", setting.getRegStatus()).putString("uid", uid).commit();
	}
	/**
	 * Replaces the current uid's token with the one in loginDst while keeping the uid and user
	 * data.
	 */
	public static void saveLoginToken(CoreActivity main, JsonModal loginDst) {
		Setting setting = main.getSetting();
		TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
		setting.setA2Token(TokenUtil.saveToken(main, setting.getUid(), loginDst, setting.getA2Token(), true));
	}
	/** 在注册+登录成功后调用 */
	public static boolean registerAndLogin(CoreActivity main, String uid) {
		main.log.d("new uid: " + uid, Logger.LEVEL_INFO);

		Setting setting = main.getSetting();
		setting.clearUserData();
		setting.setRegStatus(1);
		return main.getMainEdit()
				.putString("unreg_uid", uid)
				.putInt("reg_status", setting.getRegStatus()).commit();
	}

	/** 在退出成功后或激活未注册会话后调用
	 * @return true-修改正常; false-无未注册记录
	 * */
	public static boolean logout(CoreActivity main) {
		Setting setting = main.getSetting();
		if (setting.getRegStatus() == 0)
			return true;
		String uid = main.getMainPref().getString("unreg_uid", null);
		if (uid != null) {
			main.log.d("logout uid: " + uid, Logger.LEVEL_INFO);
			TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
			setting.clearUserData();
			setting.setUid(uid);
			setting.setRegStatus(0);
			setting.setA2Token(TokenUtil.loadToken(main, setting.getAid(),
					uid, setting.getRegStatus(), setting.getA2Token(), false));
			return main.getMainEdit()
					.remove("reg_status")
					.putString("uid", uid)
					.commit();
		}

		TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
		setting.clearUserData();
		setting.setRegStatus(0);
		main.getMainEdit().remove("reg_status").commit();
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////
	// 应用

	/** 加载应用缓存到 Setting 中 */
	public static JsonModal loadApps(CoreActivity main) {
		Setting setting = main.getSetting();
		String json = DataUtil.readText(setting.getUserCacheDir(setting.getUid(), "apps.json"));
		if (json != null)
			setting.setUserApps(new JsonModal(json));
		return setting.getUserApps();
	}
	/** 得到应用缓存的修改时间 */
	public static long getAppsModified(CoreActivity main) {
		Setting setting = main.getSetting();
		File file = setting.getUserCacheDir(setting.getUid(), "apps.json");
		if (file.exists())
			return file.lastModified();
		else
			return 0L;
	}

	/**
	 * A switch between object and array counts as a change. Otherwise the "digest" values decide:
	 * same reference or both absent means unchanged, exactly one absent means changed, else
	 * equals() decides.
	 */
	private static boolean isAppsChanged(JsonModal cache, JsonModal loaded) {
		if (cache.isObject() != loaded.isObject())
			return true;
		Object odg = cache.opt("digest");
		Object sdg = loaded.opt("digest");
		if (odg == sdg)
			return false;
		if (odg == null || sdg == null)
			return true;
		return !odg.equals(sdg);
	}
	/**
	 * Enters "pages" and looks at no more than its first 5 entries; the final pop leaves "pages"
	 * again. For avatarType > 0 it re-downloads head/<id>.png when missing or when its mtime
	 * differs from avatarModified. It then sets the mtime to avatarModified so the next comparison
	 * matches. For avatarType > 1 it also fetches a second icon, e.g. id "x", type 3 →
	 * head/x-3.png.
	 */
	private static void checkApps(CoreActivity main, JsonModal apps) {
		if (apps.asModal("pages") == null)
			return;
		int cnt = Math.min(apps.length(), 5); // 备注: 只需读取前5个
		if (cnt == 0) {
			apps.pop();
			return;
		}
		Setting setting = main.getSetting();
		String uid = setting.getUid();
		for (int i = 0; i < cnt; ++i) {
			apps.ofModal(i);
			int avt = apps.optInt("avatarType");
			if (avt > 0) {
				String appId = apps.getString("id");
				File file1 = setting.getUserCacheDir(uid, "head/" + appId + ".png");
				if (!file1.exists() || file1.lastModified() != apps.optLong("avatarModified")) {
					String fmt = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
					Object[] args = {appId};
					if (writeFile(main, fmt, args, file1)) {
						file1.setLastModified(apps.optLong("avatarModified"));

						if (avt > 1) {
							File file2 = setting.getUserCacheDir(uid, "head/" + appId + "-" + avt + ".png");
							fmt = setting.getCdnUrl() + "/imgs/avatar/m/%s-%s.png";
							args = new Object[]{appId, String.valueOf(avt)};
							if (writeFile(main, fmt, args, file2))
								file2.setLastModified(apps.optLong("avatarModified"));
						}
					}
				}
			}
			apps.pop();
		}
		apps.pop();
	}

	/** 合并应用到 Setting 中，并刷新本地缓存与应用头像 */
	public static JsonModal joinApps(CoreActivity main, JsonModal loaded) {
		Setting setting = main.getSetting();
		JsonModal cache = setting.getUserApps();
		if (cache == null || isAppsChanged(cache, loaded)) {
			setting.setUserApps(loaded.clone());
			DataUtil.copyTo(loaded.toGeneric().toString(),
					setting.getUserCacheDir(setting.getUid(), "apps.json"), /*append*/false);
			checkApps(main, loaded); // 仅在 loaded修改已修改时刷新头像
		}
		return loaded;
	}

	/** 从用户信息中读取单位 */
	public static JsonModal joinOrgs(JsonModal info) {
		int cnt = info.length();
		if (cnt == 0)
			return null;
		JsonModal orgs = new JsonModal(true);
		for (int i = 0; i < cnt; ++i) {
			info.ofModal(i);
			orgs.push(false);
			orgs.putNotCast("orgId", info.opt("id"));
			orgs.putNotCast("orgTitle", info.opt("title"));
			orgs.pop();
			info.pop();
		}
		return orgs;
	}

	/** 加载应应图标
	 * @param appId 应用id
	 * @param avt avatarType > 1时需要两张图标，否则只需要加载第一张 */
	public static Bitmap[] loadAppIcons(CoreActivity main, String appId, int avt) {
		Setting setting = main.getSetting();
		String uid = setting.getUid();
		File file1 = setting.getUserCacheDir(uid, "head/" + appId + ".png");
		if (!file1.exists())
			return null;
		Bitmap[] bitmaps = new Bitmap[2];
		bitmaps[0] = BitmapFactory.decodeFile(file1.getAbsolutePath());
		if (avt > 1) {
			File file2 = setting.getUserCacheDir(uid, "head/" + appId + "-" + avt + ".png");
			if (file2.exists())
				bitmaps[1] = BitmapFactory.decodeFile(file2.getAbsolutePath());
		}
		return bitmaps;
	}
	///////////////////////////////////////////////////////////////////////////////
	// 个人信息: 个人/团队/应用/角色

	/** 加载用户信息到 Setting 中
	 * @param appType 应用类型，非空时同时读取应用与单位 */
	public static JsonModal loadUser(CoreActivity main, String appType) {
		Setting setting = main.getSetting();
		String[] param = appType != null ? setting.getUserParams() : null;
		JsonModal loaded = main.getMainHttp().reqModal("user.account", param, null);
		if (loaded != null) {
			if (loaded.optInt("regStatus") == 0) {
				loaded = new JsonModal(false);
				loaded.put(KEY_INVALID, true);
			} else {
				boolean noApps = true, noOrgs = true;
				if (appType != null) {
					// asModal and pop must stay balanced. appConfig is removed from attrs after
					// joinApps, so info.json never contains it.
					if (loaded.asModal("attrs") != null) {
						if (loaded.asModal("appConfig") != null) {
							noApps = false;
							joinApps(main, loaded);
							loaded.pop();
							loaded.remove("appConfig");
						}
						if (loaded.asModal("myOrgs") != null) {
							noOrgs = false;
							setting.setUserOrgs(joinOrgs(loaded));
							loaded.pop();
						}
						loaded.pop();
					}
					// A response without apps or orgs clears the cached ones, and apps.json is
					// deleted.
					if (noApps && setting.getUserApps() != null) {
						setting.setUserApps(null);
						setting.getUserCacheDir(setting.getUid(), "apps.json").delete();
					}
					if (noOrgs && setting.getUserOrgs() != null)
						setting.setUserOrgs(null);
				}

				SharedPreferences pref = main.getUserPref(setting.getUid());
				// The -1 default forces the first write even when "modified" is 0. The stamp is
				// saved only after info.json is written, so a failed write is retried next time.
				long last = pref.getLong(KEY_LAST_MODIFIED, -1L);
				long now = loaded.optLong("modified");
				if (last != now && DataUtil.copyTo(loaded.toString(),
						setting.getUserCacheDir(setting.getUid(), "info.json"), /*append*/false)) {
					main.getUserEdit(setting.getUid()).putLong(KEY_LAST_MODIFIED, now).commit();
				}
				int avt = loaded.optInt("avatarType");
				if (avt > 0) {
					pref = main.getUserPref(setting.getUid());
					last = pref.getLong(KEY_AVATAR_MODIFIED, -1L);
					now = loaded.optLong("avatarModified");
					if (last != now) {
						// A changed avatarModified forces both downloads past caches. The stamp is
						// saved only if both URLs resolved, so a partial result is refetched on
						// the next load.
						String[] urls = checkAvatar(main, setting.getUid(), loaded, 2);
						if (urls[0] != null && urls[1] != null) {
							main.getUserEdit(setting.getUid()).putLong(KEY_AVATAR_MODIFIED, now).commit();
						}
					} else
						checkAvatar(main, setting.getUid(), loaded, -1);
				}
				setting.setUserInfo(loaded);
			}
		} else {
			if (setting.getUserInfo() == null) {
				String json = DataUtil.readText(setting.getUserCache(setting.getUid(), "info.json"));
				if (json != null) {
					loaded = new JsonModal(json);
					loaded.put(KEY_CACHE, true);
					if (appType != null && loaded.asModal("attrs") != null) {
						if (loaded.asModal("myOrgs") != null) {
							setting.setUserOrgs(joinOrgs(loaded));
							loaded.pop();
						}
						loaded.pop();
					}
					// Offline path: mode 0 never downloads and only fills a missing size from the
					// other.
					checkAvatar(main, setting.getUid(), loaded, 0);
					setting.setUserInfo(loaded);
				}
			} else
				loaded = setting.getUserInfo();
		}
		return loaded;
	}
	public static JsonModal loadUser(CoreActivity main) {
		return loadUser(main, null);
	}
	/**
	 * With both stamps gone they read as -1, so the next loadUser rewrites info.json and refreshes
	 * the avatar unless the server sends -1.
	 */
	public static SharedPreferences.Editor clearUser(SharedPreferences.Editor pref) {
		return pref.remove(KEY_LAST_MODIFIED).remove(KEY_AVATAR_MODIFIED);
	}
	//////////////////////////////////////////////////////////////
	// 团队成员
	public static void saveTeamMember(CoreActivity main, String memberId) {
		Setting setting = main.getSetting();
		SharedPreferences.Editor pref = main.getUserEdit(setting.getUid());
		pref.putString("member_id", memberId).commit();

		String json = DataUtil.readText(setting.getUserCacheDir(memberId, "info.json"));
		if (json != null) {
			pref = main.getUserEdit(setting.getUid());
			pref.putString("team_origin", json).commit();
		} else
			main.getUserEdit(setting.getUid()).remove("team_origin").commit();
	}
	/**
	 * Returns null when no member was saved. Otherwise the stored snapshot is preferred, then the
	 * member's info.json, then a bare {uid}, and the result becomes Setting's team origin.
	 */
	public static JsonModal loadTeamMember(CoreActivity main) {
		Setting setting = main.getSetting();
		SharedPreferences pref = main.getUserPref(setting.getUid());
		String memberId = pref.getString("member_id", null);
		if (memberId == null)
			return null;

		setting.setTeamMemberId(memberId);
		String json = main.getUserPref(setting.getUid()).getString("team_origin", null);
		if (json == null)
			json = DataUtil.readText(setting.getUserCacheDir(memberId, "info.json"));
		JsonModal serve;
		if (json != null)
			serve = new JsonModal(json);
		else {
			serve = new JsonModal(false);
			serve.put("uid", memberId);
		}
		setting.setTeamOrigin(serve);
		return serve;
	}
}
