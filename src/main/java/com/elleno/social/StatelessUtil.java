/*
 * Keeps OAuth-style access and refresh tokens in the shared user preferences
 * (CoreActivity.USER_PREF_OBJ) and refreshes them through the URL held in URL_TOKEN_REFRESH,
 * without going through a CoreActivity instance. The load, save and clear methods all use the same
 * four preference keys. checkToken reads the token, clears it when the refresh token is gone or
 * expired, and otherwise posts a refresh-token grant and saves the new access token. logout clears
 * these keys, then switches the main preferences back to a stored unregistered uid if there is
 * one.
 */
package com.elleno.social;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;

public class StatelessUtil {

	/**
	 * 判断是否为无状态模式
	 */
	public static boolean isStateless() {
		// Both the user preference object and the refresh URL must be set, because the token
		// methods below read USER_PREF_OBJ and checkToken posts to URL_TOKEN_REFRESH.
		if (CoreActivity.USER_PREF_OBJ == null) {
			return false;
		}
		if (StatelessUtil.URL_TOKEN_REFRESH == null) {
			return false;
		}
		return true;
	}
    /**
     * Null until assigned from outside this class, and while it is null isStateless returns false.
     */
    public static String URL_TOKEN_REFRESH;
    /**获取当前用户首选项(如果主界面不存在, 则返回默认用户配置)
     */
	public static SharedPreferences getUserPref(String uid) {
    	CoreActivity main = CoreActivity.getActivity(0);
        // Index 0 is taken as the main screen; with no such activity the shared default user
        // preferences are returned and uid is ignored.
        if (main == null) {
        	return CoreActivity.USER_PREF_OBJ;
        }
    	return main.getUserPref(uid);
    }
    public static boolean logout(){
    	// When an unregistered uid was saved, the session falls back to it and the result of that
    	// commit is returned; otherwise only reg_status is removed and the result is always false.
    	String uid = CoreActivity.MAIN_PREF_OBJ.getString("unreg_uid", null);
    	if (uid != null) {
    		clearToken(null);
    		SharedPreferences.Editor edit = CoreActivity.MAIN_PREF_OBJ.edit();
    		edit.remove("reg_status").putString("uid", uid);
    		return edit.commit();
    	}
    	clearToken(null);
        SharedPreferences.Editor edit = CoreActivity.MAIN_PREF_OBJ.edit();
        edit.remove("reg_status").commit();
        return false;
    }

    /**从可持久化存储空间加载Token
     *@token Token对象可为空
     */
    public static NetA2Token loadToken(NetA2Token token, boolean check){
        if (token == null) {
            token = new NetA2Token();
        }
        SharedPreferences pref = CoreActivity.USER_PREF_OBJ;
        token.setAccessToken(pref.getString("access_token", null));
        token.setAccessTokenExpires(pref.getLong("access_token_expires", 0));
        token.setRefreshToken(pref.getString("refresh_token", null));
        token.setRefreshTokenExpires(pref.getLong("refresh_token_expires", 0));
        // With check set, an expired access token may be refreshed and stored again, so this call
        // can make a network request.
        if (check) {
            checkToken(token);
        }
        return token;
    }
    /**保存Token到可持久化存储空间
     *@isAll 是否全部Token数据
     *@token Token对象, 可为空
     */
    public static NetA2Token saveToken(JsonModal data, NetA2Token token, boolean isAll){
        NetA2Token rst = TokenUtil.createToken(data, token, isAll);
        SharedPreferences pref = CoreActivity.USER_PREF_OBJ;
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("access_token", rst.getAccessToken());
        edit.putLong("access_token_expires", rst.getAccessTokenExpires());
        if (isAll) {
            edit.putString("refresh_token", rst.getRefreshToken());
            edit.putLong("refresh_token_expires", rst.getRefreshTokenExpires());
        }
        edit.commit();
        return rst;
    }
    /**清除Token数据
     *@token Token对象可为空
     */
    public static void clearToken(NetA2Token token){
        if (token != null) {
            token.clear();
        }
        SharedPreferences pref = CoreActivity.USER_PREF_OBJ;
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("access_token");
        edit.remove("access_token_expires");
        edit.remove("refresh_token");
        edit.remove("refresh_token_expires");
        edit.commit();
    }

    public static int checkToken(NetA2Token token){
        long time = System.currentTimeMillis();
        // 0 means the access token is still usable, 1 means there is no token or the refresh token
        // has expired (anonymous), and -1 means the refresh request failed; the stored token is
        // cleared only when there is one to clear.
        if (token.getAccessToken() == null || token.isRefreshTokenExpires(time)) {
            if (token.getAccessToken() != null) {
                clearToken(token);
            }
            return 1; // 匿名Token
        }
        if (!token.isAccessTokenExpires(time)) {
            return 0;
        }

        int rst;
        JsonModal data = new JsonModal(false);
        String arg = NetA2Mapper.formatUrl(URL_TOKEN_REFRESH,
            new String[]{"grant_type", "refresh_token", "user", token.getRefreshToken()});
        // The flag from reqData chooses the result: 0 keeps the refreshed token, a positive flag
        // drops to anonymous and clears storage, and a negative flag leaves everything as it was.
        int flag = CoreActivity.MAIN_HTTP_AUXI.reqData(arg, null, new NetReqParam("POST", null), data);
        if (flag == 0) { // 直接替换
            rst = 0;
            // isAll is false, so only the access token and its expiry are replaced and the stored
            // refresh token is kept.
            saveToken(data, token, false);
        } else if (flag > 0) { //匿名
            rst = 1;
            clearToken(token);
        } else { //错误
            rst = -1;
        }
        return rst;
    }
}
