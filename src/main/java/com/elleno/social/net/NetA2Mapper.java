/*
 * Turns logical request names into HTTP requests and handles the server's access-control failures.
 * prepare gets from getA2Matcher either a plain URL or a NetA2Matcher carrying the access-token
 * header, expands a trailing '?', and attaches a NetA2Listener at failCount 0. When that listener
 * sees result 2 it calls retryIfFailed, which handles 412 and 429 responses by renewing the token
 * or fetching a captcha answer and rewriting the headers. Both retry paths require failCount below
 * 1 and raise it, so a result gets at most one retry. Mapping, token and session state all come
 * from CoreActivity.MAIN_SETTING.
 */
package com.elleno.social.net;

import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetAuxi;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;
import com.elleno.social.CommonUtil;
import com.elleno.social.Setting;
import com.elleno.social.TokenUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Header arrays are flat name,value pairs, and the retry logic looks for HEADER_A2_TOKEN or
 * HEADER_CAPTCHA_ID at index 0.
 */
public class NetA2Mapper extends NetAuxi {
    //服务端维护
    public static final String ERROR_MAINTAIN = "登录已失效，请重新登录";
    //访问失效
    public static final String ERROR_INVALID = "登录已失效，请重新登录";
    //没有权限
    public static final String ERROR_NO_PERM = "权限不足，请联系管理员";
    //访问太频繁
    public static final String ERROR_FREQUENCY = "访问太频繁，请稍后再试";
    //验证码ID
    public static final String HEADER_CAPTCHA_ID = "x-captcha-id";
    //验证码数据
    public static final String HEADER_CAPTCHA_CODE = "x-captcha";
    //访问令牌
    public static final String HEADER_A2_TOKEN = "x-access-token";
    //错误代码
    public static final String HEADER_A2_CODE = "x-a2-code";
    //错误原因
    public static final String HEADER_A2_REASON = "x-a2-reason";

    //创建HTTP派发器
    @Override
    public NetBaseReq prepare(String url, Object[] params, Object data, String[] headers) {
        // A null matcher (unmapped name, no Setting, or a missing, pending or invalid token)
        // leaves req null, so callers must handle a null return.
        Object matcher = getA2Matcher(url, headers);
        NetBaseReq req = null;
        if (matcher instanceof NetA2Matcher) {
            NetA2Matcher match = (NetA2Matcher) matcher;
            String m_url = match.url;
            // A URL ending in '?' takes its query from params when they are a String[] of
            // alternating names and values; params is then nulled so the pairs are not passed on
            // to the base prepare. Example: "user/info?" with {"id","7"} becomes "user/info?id=7".
            // Otherwise the bare '?' is stripped.
            if (m_url.charAt(m_url.length() - 1) == '?') {
                if (params instanceof String[]) {
                    m_url = formatUrl(m_url, (String[]) params);
                    params = null;
                } else {
                    m_url = m_url.substring(0, m_url.length() - 1);
                }
            }
            req = super.prepare(m_url, params, data, match.headers);
            req.setListener(new NetA2Listener(req, 0));
        } else if (matcher instanceof String) {
            String m_url = (String)matcher;
            if (m_url.charAt(m_url.length() - 1) == '?') {
                if (params instanceof String[]) {
                    m_url = formatUrl(m_url, (String[]) params);
                    params = null;
                } else {
                    m_url = m_url.substring(0, m_url.length() - 1);
                }
            }
            req = super.prepare(m_url, params, data, headers);
            req.setListener(new NetA2Listener(req, 0));
        }
        return req;
    }
    //格式化请求串
    public static String formatUrl(String url, String[] params) {
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        // Reads params in name,value pairs from index 1, so a trailing unpaired name is ignored
        // and pairs with a null name are skipped. Example: {"page","2","size","10"} appends
        // "page=2&size=10".
        for (int idx = 1; idx < params.length; idx += 2) {
            if (params[idx-1] != null) query.add(
                    new BasicNameValuePair(params[idx-1], params[idx]));
        }
        return url + URLEncodedUtils.format(query, "UTF-8");
    }
    //UTF-8编码
    public static String encodeUrl(String s) {
        return Uri.encode(s);
    }
    //UTF-8解码
    public static String decodeUrl(String s) {
        return Uri.decode(s);
    }

    //得到Matcher对象
    public static Object getA2Matcher(String url, String[] header) {
        if (url.matches(".+://.+")) {
            return url;
        }
        Setting setting = (Setting) CoreActivity.MAIN_SETTING;
        if (setting == null) return null;
        NetA2Req req = setting.getA2Req(url);
        if (req == null) {
            NetClient.log.d("request not mapped: " + url, Logger.LEVEL_ERROR);
            return null;
        }
        url = req.getUrl();
        NetA2Token token = null;
        // Only mappings that declare a scope need the access token; unscoped ones return the
        // mapped url string.
        if (req.getScope() != null) {
            token = setting.getA2Token();
            if (token == null) {
                //尚未登录
                CommonUtil.toast(ERROR_INVALID);
                NetClient.log.d("access token lost", Logger.LEVEL_ERROR);
                return null;
            }
            // A result of 0 lets the request proceed, -1 drops it without a toast, and any other
            // value shows ERROR_INVALID and drops it.
            int valid = TokenUtil.checkToken(CoreActivity.getActivity(-1),
                    setting.getAid(), setting.getUid(), setting.getRegStatus(), token);
            if (valid == 0) {
                // The token pair goes first so retryIfFailed finds HEADER_A2_TOKEN at index 0 and
                // the token at index 1. Example: caller headers {"a","b"} become {x-access-token,
                // token value, "a", "b"}.
                String[] newHeader = new String[] {
                        HEADER_A2_TOKEN, token.getAccessToken()
                };
                if (header != null) {
                    String[] allHeader = new String[
                            newHeader.length + header.length];
                    System.arraycopy(newHeader, 0, allHeader,
                            0, newHeader.length);
                    System.arraycopy(header, 0, allHeader,
                            newHeader.length, header.length);
                    newHeader = allHeader;
                }
                return new NetA2Matcher(url, newHeader);
            }
            if (valid == -1) {
                //正在请求中...
                return null;
            }
            //无效
            CommonUtil.toast(ERROR_INVALID);
            NetClient.log.d("access token invalid", Logger.LEVEL_ERROR);
            return null;
        }
        return url;
    }
    //访问验证是否失败，已进行处理，直接返回
    public static boolean retryIfFailed(NetA2Result result) {
        // Only status 412 or 429 carrying an x-a2-code header is handled; every other case returns
        // false.
        NetBaseRes res = result.http.getBaseRes();
        int code = res.getStatusCode();
        if (code == 412) {
            //无效的登录令牌
            String error = res.getHeaderValue(HEADER_A2_CODE);
            if (error == null) return false;
            // The trimmed body is kept for the logout below; an absent or blank body becomes null.
            InputStream in = res.getInputStream();
            String text = null;
            if (in != null) {
                text = DataUtil.readText(in);
                if (text != null) {
                    text = text.trim();
                    if (text.length() == 0) {
                        text = null;
                    }
                }
            }
            Setting setting = (Setting) CoreActivity.MAIN_SETTING;
            // A non-numeric code header makes parseInt throw NumberFormatException out of this
            // method.
            int code2 = Integer.parseInt(error);
            if (code2 == 3) {
                //无权限访问
                CommonUtil.toast(ERROR_NO_PERM);
                NetClient.log.d(String.format("%s -> [%s] token no permission",
                        res.getLink(), code2), Logger.LEVEL_WARN);
                return true;
            }
            // Code 2 always ends the session: reason "1" calls logout(1), and any other reason
            // calls logout(0, text), where text is dropped to null if it contains "token".
            if (code2 == 2) {
                error = res.getHeaderValue(HEADER_A2_REASON);
                if ("1".equals(error)) {
                    //账号id已失效，应用端需将该账号设置为未登录状态
                    CommonUtil.toast(ERROR_INVALID);
                    NetClient.log.d(String.format("%s -> [%s] token cannot used",
                            res.getLink(), code2), Logger.LEVEL_WARN);
                    setting.logout(1);
                    return true;
                }
                //服务端维护，应用端提示`当前登录已失效，请重新登录`
                CommonUtil.toast(ERROR_MAINTAIN);
                NetClient.log.d(String.format("%s -> [%s] server maintaining (%s)",
                        res.getLink(), code2, text), Logger.LEVEL_WARN);
                if (text != null && text.contains("token")) {
                    text = null;
                }
                setting.logout(0, text);
                return true;
            }
            //其余错误：token无效
            NetClient.log.d(String.format("%s -> [%s] token invalid",
                    res.getLink(), code2), Logger.LEVEL_WARN);
            // Any other code allows one renewal, and only when a token is stored, the request
            // headers start with HEADER_A2_TOKEN, and no earlier retry happened on this result.
            NetA2Token token = setting.getA2Token();
            String[] headers = result.http.getHeaders();
            if (token != null && headers != null && headers[0].equals(HEADER_A2_TOKEN) && result.failCount < 1) {
                // Code 1 expires only the access token; any other code expires the refresh token
                // before checkToken runs.
                if (code2 == 1) {
                    //设置access-token为过期
                    token.setAccessTokenExpires(0);
                } else {
                    //设置refresh-token为过期
                    token.setRefreshTokenExpires(0);
                }
                int valid = TokenUtil.checkToken(CoreActivity.getActivity(-1),
                        setting.getAid(), setting.getUid(), setting.getRegStatus(), token);
                // On 0 the new token is written into slot 1, the response is reset, the counter is
                // set to 1 and failCount is raised, which blocks a second renewal; on -1 nothing
                // is reported.
                if (valid == 0) {
                    //已更换
                    headers[1] = token.getAccessToken();
                    res.reset();
                    result.http.setCounter(1);
                    result.failCount ++;
                } else if (valid != -1) {
                    CommonUtil.toast(ERROR_INVALID);
                    NetClient.log.d("access token invalid", Logger.LEVEL_ERROR);
                }
            } else {
                //令牌丢失
                CommonUtil.toast(ERROR_INVALID);
                NetClient.log.d("access token lost", Logger.LEVEL_ERROR);
            }
            // Every 412 with a code header returns true, whether or not a retry was set up.
            return true;
        }
        if (code == 429) {
            //同一个账号访问服务端接口太频繁
            String error = res.getHeaderValue(HEADER_A2_CODE);
            if (error == null) return false;
            String text = null;
            byte[] bytes = null;
            InputStream in = res.getInputStream();
            if (in != null) {
                byte[] data = DataUtil.readFrom(in);
                text = res.getHeaderValue(HEADER_CAPTCHA_ID);
                // Because && binds tighter than ||, bytes becomes non-null only when the body is
                // non-empty and an x-captcha-id header is present; otherwise it stays null.
                if (data == null || data.length != 0 && text != null) {
                    //读取成功，设置验证码数据
                    bytes = data;
                }
            }
            int code2 = Integer.parseInt(error);
            // Code 14 asks for a captcha; any other code is logged as forbidden and then shown
            // ERROR_FREQUENCY.
            if (code2 == 14) {
                //暂停访问，等待客户端处理验证码
                NetClient.log.d(String.format("%s -> [%s] frequency",
                        res.getLink(), code2), Logger.LEVEL_WARN);
                // Only the first failure on this result asks forbid for an answer, passing the
                // image bytes or null; a null answer falls through to the toast.
                if (result.failCount < 1) {
                    Setting setting = (Setting) CoreActivity.MAIN_SETTING;
                    String offers = setting.forbid(bytes);
                    NetClient.log.d(String.format("%s -> captcha: %s",
                            res.getLink(), offers), Logger.LEVEL_WARN);
                    if (offers != null) {
                        res.reset();
                        result.http.setCounter(1);
                        String id = text;
                        String captcha = offers;
                        // An answer with exactly two lines gives id and code, as "k9\n4821" gives
                        // id k9 and captcha 4821. Any other answer is used whole as the captcha,
                        // with the id taken from the x-captcha-id header, or else from the request
                        // link.
                        String[] vals = offers.split("\n");
                        if (vals.length == 2) {
                            id = vals[0];
                            captcha = vals[1];
                        } else if (id == null) {
                            id = String.valueOf(res.getLink());
                        }
                        String[] header = new String[] {
                                HEADER_CAPTCHA_ID, id,
                                HEADER_CAPTCHA_CODE, captcha,
                        };
                        String[] headers = result.http.getHeaders();
                        if (headers != null) {
                            // If the headers already start with a captcha pair from an earlier
                            // try, their first four slots are overwritten; otherwise the captcha
                            // pair is put before them, and with no headers only the pair is sent.
                            if (headers[0].equals(HEADER_CAPTCHA_ID)) {
                                System.arraycopy(header, 0,
                                        headers, 0, header.length);
                                header = headers;
                            } else {
                                String[] allHeader = new String[
                                        header.length + headers.length];
                                System.arraycopy(header, 0,
                                        allHeader, 0, header.length);
                                System.arraycopy(headers, 0,
                                        allHeader, header.length, headers.length);
                                header = allHeader;
                            }
                        }
                        // Raising failCount here means a second 429 on this result skips the
                        // captcha step and goes to the toast.
                        result.http.setHeaders(header);
                        result.failCount ++;
                        return true;
                    }
                }
            } else {
                //禁止访问
                NetClient.log.d(String.format("%s -> [%s] forbidden",
                        res.getLink(), code2), Logger.LEVEL_WARN);
            }
            // Reached when the code is not 14, failCount is already 1, or forbid returned null;
            // the result still counts as handled.
            CommonUtil.toast(ERROR_FREQUENCY);
            return true;
        }
        return false;
    }
}
