/*
 * Manages per-user tokens stored in the preferences of a given uid through a CoreActivity.
 * createToken turns a server JSON reply into token fields with absolute expiry times, saveToken
 * persists them, and loadToken reads them back. checkToken, synchronized on the class, decides
 * whether the token is valid, needs a refresh-token grant, or needs a client grant to sign in
 * again automatically. On unrecoverable replies it clears the token, writes diagnostic err_* keys
 * through reset and logs the user out through Setting.
 */
package com.elleno.social;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

public class TokenUtil {

    /**
     * Expiry values in the reply are seconds from now and are turned into absolute milliseconds:
     * expiresIn 3600 received at time T gives T + 3,600,000. A non-positive value falls back to
     * the token's default expiry for that time.
     */
    public static NetA2Token createToken(JsonModal data, NetA2Token token, boolean isAll){
        if (token == null) {
            token = new NetA2Token();
        }
        long time = System.currentTimeMillis();

        token.setAccessToken(data.getString("accessToken"));
        long v = data.optLong("expiresIn");
        if (v > 0) {
            token.setAccessTokenExpires(time + v*1000L);
        } else {
            token.setDefAccessTokenExpires(time);
        }

        // When isAll is false the refresh token fields on the object are left untouched, so a
        // refresh reply without refreshToken still keeps the old one.
        if (isAll) {
            token.setRefreshToken(data.getString("refreshToken"));
            v = data.optLong("refreshTokenExpiresIn");
            if (v > 0) {
                token.setRefreshTokenExpires(time + v*1000L);
            } else {
                token.setDefRefreshTokenExpires(time);
            }
        }
        return token;
    }

    /**从可持久化存储空间加载Token
     *@token Token对象可为空
     */
    public static NetA2Token loadToken(CoreActivity main, String aid, String uid, int reg, NetA2Token token, boolean check){
        if (token == null) {
            token = new NetA2Token();
        }
        SharedPreferences pref = main.getUserPref(uid);
        token.setAccessToken(pref.getString("access_token", null));
        token.setAccessTokenExpires(pref.getLong("access_token_expires", 0));
        token.setRefreshToken(pref.getString("refresh_token", null));
        token.setRefreshTokenExpires(pref.getLong("refresh_token_expires", 0));
        if (check) {
            // The result code of the check is dropped, and the token object is returned whether or
            // not the refresh succeeded.
            checkToken(main,aid,uid,reg,token);
        }
        return token;
    }
    /**保存Token到可持久化存储空间
     *@token Token对象, 可为空
     */
    public static NetA2Token saveToken(CoreActivity main, String uid, JsonModal data, NetA2Token token, boolean isAll){
        NetA2Token rst = createToken(data, token, isAll);
        SharedPreferences.Editor db = main.getUserEdit(uid);
        db.putString("access_token", rst.getAccessToken());
        db.putLong("access_token_expires", rst.getAccessTokenExpires());
        if (isAll) {
            db.putString("refresh_token", rst.getRefreshToken());
            db.putLong("refresh_token_expires", rst.getRefreshTokenExpires());
        }
        db.commit();
        return rst;
    }
    /**清除Token数据
     *@token Token对象可为空
     */
    public static void clearToken(CoreActivity main, String uid, NetA2Token token){
        if (token != null) {
            token.clear();
        }
        SharedPreferences.Editor db = main.getUserEdit(uid);
        db.remove("access_token");
        db.remove("access_token_expires");
        db.remove("refresh_token");
        db.remove("refresh_token_expires");
        db.commit();
    }

    /**
     * Returns 0 for a usable token, 1 for anonymous or logged out, and -1 when a request failed.
     * It is not synchronized so it can call itself, and it should be reached through checkToken.
     */
    private static int checkTokenUnsafe(CoreActivity main, String aid, String uid, int reg, NetA2Token token) {
        int rst;
        long time = System.currentTimeMillis();
        if (token.getAccessToken() == null || token.isRefreshTokenExpires(time)) {
            // A registered user (reg > 0) without a usable refresh token is logged out with code 0
            // and is not signed in again automatically.
            if (reg > 0) {
                if (token.getAccessToken() != null) {
                    clearToken(main,uid,token);
                }
                Setting setting = main.getSetting();
                if (setting != null) {
                    setting.logout(0);
                }
                return 1;
            }
            JsonModal autoData = new JsonModal(false);
            // An unregistered user asks for a new token with a client grant based on aid and uid;
            // success also requires accessToken in the reply, and a new refresh token is then
            // saved because isAll is true.
            int flag = main.getMainHttp().reqData("token",
                new String[]{"grant_type", "client", "aid", aid, "user", uid},
                new NetReqParam("POST", null), autoData);
            if (flag == 0 && autoData.exist("accessToken")) { // 自动登录结果
                saveToken(main, uid, autoData, token, true);
                rst = 0;
            } else if (flag > 0) {
                rst = 1;
                if (token.getAccessToken() != null) {
                    clearToken(main, uid, token);
                }
                // A positive flag from the client grant is written into err_code, and the session
                // is then ended with logout(-1).
                reset(main, flag);
                Setting setting = main.getSetting();
                if (setting != null) {
                    setting.logout(-1);
                }
            } else { //错误
                rst = -1;
            }

        } else if (!token.isAccessTokenExpires(time)) {
            return 0;

        } else {
            JsonModal data = new JsonModal(false);
            int flag = main.getMainHttp().reqData("token",
                new String[]{"grant_type", "refresh_token", "user", token.getRefreshToken()},
                new NetReqParam("POST", null), data);
            // A refresh reply is accepted only when it has accessToken; only the access token is
            // rewritten and the stored refresh token stays.
            if (flag == 0 && data.exist("accessToken")) { // 直接替换
                rst = 0;
                saveToken(main, uid, data, token, false);
            } else if (flag > 0) { //匿名
                rst = 1;
                clearToken(main, uid, token);
                // Flag 3 ends the session and records error code 3000. Any other positive flag
                // starts the whole check again on the cleared token, so an unregistered user can
                // still receive a new token through the client grant.
                if (flag == 3) {
                    reset(main, 3000);
                    Setting setting = main.getSetting();
                    if (setting != null) {
                        setting.logout(-1);
                    }
                } else {
                    rst = checkTokenUnsafe(main,aid,uid,reg,token);
                }
            } else { //错误
                rst = -1;
            }
        }
        return rst;
    }
    /**检查并刷新Token到可持久化存储空间
     */
    public static synchronized int checkToken(CoreActivity main, String aid, String uid, int reg, NetA2Token token) {
        return checkTokenUnsafe(main,aid,uid,reg,token);
    }

    public static boolean reset(CoreActivity main, int errCode) {
        // Saves the current aid, uid and unreg_uid (defaulting to "?") under err_* keys before
        // removing aid, uid and reg_status, so the failed identity can still be inspected
        // afterwards.
        Setting setting = main.getSetting();
        String aid = setting.getAid();
        String uid = setting.getUid();
        main.log.d("err_aid: "+aid+", err_uid: "+uid+", code: "+errCode, Logger.LEVEL_ERROR);
        String ret = main.getMainPref().getString("unreg_uid", "?");
        main.log.d("err_unreg_uid: "+ret, Logger.LEVEL_ERROR);

        SharedPreferences.Editor db = main.getMainEdit();
        db.remove("aid").remove("uid").remove("reg_status");
        db.putString("err_unreg_uid", ret);
        db.putString("err_aid", aid).putString("err_uid", uid).putInt("err_code", errCode);
        return db.commit();
    }
    /**
     * Uses the same test as the first branch of checkTokenUnsafe: no access token, or a refresh
     * token that has expired.
     */
    public static boolean isInvalidToken(NetA2Token token) {
        if (token.getAccessToken() == null) {
            return true;
        }
        long time = System.currentTimeMillis();
        if (token.isRefreshTokenExpires(time)) {
            return true;
        }
        return false;
    }
}
