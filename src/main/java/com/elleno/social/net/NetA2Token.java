/*
 * Mutable holder of an access token and a refresh token, each with an absolute expiry in
 * milliseconds. Callers pass the current time in, so the checks compare against that value and
 * never read a clock here. The default setters derive each expiry from that same now.
 */
package com.elleno.social.net;

/**
 * Access and refresh token pair with their expiry times (ms since the epoch). When the server
 * sends no lifetime, the default ones below are used.
 */
public class NetA2Token {
    //默认访问令牌有效期: 2小时
    public static final long DEF_ACCESS_TOKEN_LIFE = 2 * 60 * 60 * 1000L;
    //默认刷新令牌有效期: 30天
    public static final long DEF_REFRESH_TOKEN_LIFE = 30 * 24 * 60 * 60 * 1000L;

    private String accessToken;
    private long accessTokenExpires;
    private String refreshToken;
    private long refreshTokenExpires;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessTokenExpires() {
        return accessTokenExpires;
    }

    public void setAccessTokenExpires(long accessTokenExpires) {
        this.accessTokenExpires = accessTokenExpires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getRefreshTokenExpires() {
        return refreshTokenExpires;
    }

    public void setRefreshTokenExpires(long refreshTokenExpires) {
        this.refreshTokenExpires = refreshTokenExpires;
    }

    //以当前时间设置默认过期时间
    public void setDefAccessTokenExpires(long now) {
        // Example: now = 1,000 gives 1,000 + 7,200,000 = 7,201,000 as the access expiry.
        this.accessTokenExpires = now + DEF_ACCESS_TOKEN_LIFE;
    }

    public void setDefRefreshTokenExpires(long now) {
        this.refreshTokenExpires = now + DEF_REFRESH_TOKEN_LIFE;
    }

    //是否已过期
    public boolean isAccessTokenExpires(long now) {
        // The check is inclusive, so a token whose expiry equals now already counts as expired;
        // after clear sets the expiry to 0, every non-negative now is expired.
        return now >= accessTokenExpires;
    }

    public boolean isRefreshTokenExpires(long now) {
        return now >= refreshTokenExpires;
    }

    //清除令牌
    public void clear() {
        accessToken = null;
        accessTokenExpires = 0;
        refreshToken = null;
        refreshTokenExpires = 0;
    }
}
