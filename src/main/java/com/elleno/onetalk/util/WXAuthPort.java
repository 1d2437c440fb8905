/*
 * Connects a web-side task to the WeChat Open SDK for login, account binding, raw auth codes,
 * sharing and payment, and reports each outcome to the task as a short JSON-array string. The
 * constructor reads the request, validate builds the SDK handle from manifest metadata, and launch
 * registers this object on the WXEntryActivity, loads any thumbnail and sends the request on the
 * dispatcher. When WeChat replies, the activity hands the intent to response, which routes the SDK
 * callback through onResp to a handler for auth, share or pay. A login reply may call the server
 * and save the user, or store a registration token that getWxReg and register use later.
 */
package com.elleno.onetalk.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.wxapi.WXEntryActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.social.TokenUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.InputStream;

public class WXAuthPort implements IWXAPIEventHandler {

    /**
     * Read from the request's "type" field: 0, 1 and 5 all send the same auth request and differ
     * only in respCode, 2 and 3 pick the share scene, and 4 pays.
     */
    public static final int TYPE_BIND = 0;
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_SHARE_SESSION = 2;
    public static final int TYPE_SHARE_TIMELINE = 3;
    public static final int TYPE_PAY = 4;
    public static final int TYPE_CODE = 5;

    /**
     * The CODE_WX_ values are the first element of the arrays posted to the task.
     */
    public static final int CODE_ERROR = -1;
    public static final int CODE_WX_OK = 0;
    public static final int CODE_WX_CANCEL = 1;
    public static final int CODE_WX_ERROR = 2;

    private WXEntryActivity main;
    private AjwxTask task;
    private String appid;
    private IWXAPI api;
    private int type;
    private String url;
    private String text;
    private String desc;
    private String thumb;
    /**
     * Stays -1 when a share request has no "media" field; any other value makes launch read thumb
     * as a content Uri.
     */
    private int media;
    private byte[] thumbData;

    private JsonModal payData;
    /**
     * True from launch until response, as reported by isRunning.
     */
    private boolean run;

    /**
     * If the host is not a WXEntryActivity every field stays unset and validate returns false; for
     * non-share types thumb stays null, so launch loads nothing.
     */
    public WXAuthPort(CoreActivity main, JsonModal json, AjwxTask task) {
        if(main instanceof WXEntryActivity) this.main = (WXEntryActivity) main;
        else return;
        this.task = task;
        this.type = json.optInt("type");
        if(type != TYPE_SHARE_SESSION && type != TYPE_SHARE_TIMELINE) {
            if(type == TYPE_PAY) payData = json.optModal("pay");
            return;
        }
        url = json.optString("url");
        text = json.optString("text");
        desc = json.optString("desc");
        thumb = json.optString("thumb");
        media = json.optInt("media", -1);
    }

    /**
     * Returns false when the host is the wrong activity, the "wx.appid" metadata is absent, or
     * WeChat is not installed; it also creates api, which sendReq and response need, so it must
     * run before launch.
     */
    public boolean validate() {
        if(main == null) return false;
        appid = AssistUtil.getMetaData(main, "wx.appid");
        if(appid == null) return false;
        api = WXAPIFactory.createWXAPI(main, appid, false);
        return api.isWXAppInstalled();
    }

    /**
     * Registers first so the reply intent can reach this object, then loads the thumbnail
     * synchronously on the calling thread: a content Uri when media is set, otherwise an HTTP
     * fetch, both compressed toward 1024 * 32 = 32768 bytes.
     */
    public void launch() {
        run = true;
        main.setWXAuthPort(this);
        if(media != -1) {
            if(thumb != null) try {
                InputStream in = this.main.getContentResolver().openInputStream(Uri.parse(thumb));
                thumbData = AppUtil.compressBitmap(in, 1024 * 32);
            } catch(Exception ex) {
                main.log.d("wx media error", ex);
            }
        } else if(thumb != null) {
            NetBaseReq req = main.getMainHttp().request(thumb, null, null, null);
            if(req != null) {
                InputStream in = req.getBaseRes().readInputStream();
                if(in != null) thumbData = AppUtil.compressBitmap(in, 1024 * 32);
            }
        }
        // Any exception while sending becomes response(null), so the task still gets "[2]" and the
        // activity registration is cleared.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sendReq();
                } catch(Exception ex) {
                    main.log.d("send req error", ex);
                    response(null);
                }
            }
        });
    }

    /**
     * A false return from api.sendReq in any branch is reported the same way as an exception,
     * through response(null).
     */
    private void sendReq() {
        if(type == TYPE_LOGIN || type == TYPE_BIND || type == TYPE_CODE) {
            SendAuth.Req req = new SendAuth.Req();
            req.openId = appid;
            req.scope = "snsapi_userinfo";
            if(!api.sendReq(req)) response(null);
            return;
        }
        if(type == TYPE_PAY) {
            PayReq req = new PayReq();
            req.appId = appid;
            req.partnerId = payData.optString("partnerId");
            req.prepayId = payData.optString("prepayId");
            req.nonceStr = payData.optString("nonceStr");
            req.timeStamp = payData.optString("timeStamp");
            req.packageValue = payData.optString("package");
            req.sign = payData.optString("sign");
            if(!api.sendReq(req)) response(null);
            return;
        }
        WXMediaMessage msg = new WXMediaMessage();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A url takes precedence over media; a webpage share without loaded thumbnail bytes falls
        // back to the launcher icon, compressed to the same 32768-byte target.
        if(url != null) {
            WXWebpageObject obj = new WXWebpageObject();
            obj.webpageUrl = this.url;
            msg.mediaObject = obj;
            msg.title = text;
            msg.description = desc;
            if(thumbData == null) {
                Bitmap bmp = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher);
                if(bmp != null) msg.thumbData = AppUtil.compressBitmap(bmp, 1024 * 32);
            } else msg.thumbData = thumbData;
        } else if(media != -1) {
            // Only media 0 sets a media object, and it uses the thumbnail bytes both as the image
            // and as its preview.
            switch(media) {
                case 0: {
                    WXImageObject obj = new WXImageObject(thumbData);
                    msg.mediaObject = obj;
                    msg.thumbData = thumbData;
                    break;
                }
            }
        } else {
            WXTextObject obj = new WXTextObject();
            obj.text = text;
            msg.mediaObject = obj;
            msg.description = desc;
        }
        req.message = msg;
        // Any type other than TYPE_SHARE_SESSION goes to the timeline scene.
        if(type != TYPE_SHARE_SESSION) req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else req.scene = SendMessageToWX.Req.WXSceneSession;
        if(!api.sendReq(req)) response(null);
    }

    public boolean isRunning() {
        return run;
    }

    /**
     * Clears run and the activity registration before parsing so a later launch can register
     * again; handleIntent calls back onResp with the typed reply, and a false return or an
     * exception falls back to onResp(null).
     */
    public void response(final Intent i) {
        run = false;
        main.setWXAuthPort(null);
        if(i == null) {
            onResp(null);
            return;
        }
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!api.handleIntent(i, WXAuthPort.this)) {
                        onResp(null);
                    }
                } catch(Exception ex) {
                    main.log.d("handle intent error", ex);
                    onResp(null);
                }
            }
        });
    }

    /**
     * Posts "[1]", the CODE_WX_CANCEL value with no further code.
     */
    public void cancel() {
        task.post("[1]");
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * Dispatches on the runtime class; null or an unrecognised reply posts "[2]".
     */
    @Override
    public void onResp(BaseResp resp) {
        if(resp instanceof SendAuth.Resp) {
            respCode((SendAuth.Resp) resp);
            return;
        }
        if(resp instanceof SendMessageToWX.Resp) {
            respShare((SendMessageToWX.Resp) resp);
            return;
        }
        if(resp instanceof PayResp) {
            respPay((PayResp) resp);
            return;
        }
        main.log.d("unknown resp: " + resp, Logger.LEVEL_INFO);
        task.post("[2]");
    }

    /**
     * For TYPE_CODE no server call is made and the first element is always 0: errCode 0 with code
     * "abc" posts [0,0,"abc"], a cancel with errCode -2 and no code posts [0,-2,""].
     */
    private void respCode(SendAuth.Resp resp) {
        if(type == TYPE_CODE) {
            main.log.d("weixin auth: " + resp.errCode, Logger.LEVEL_INFO);
            task.post("[" + CODE_WX_OK + ","
                    + resp.errCode + ",\""
                    + (resp.code != null ? resp.code : "") + "\"]");
            return;
        }
        if(resp.errCode != 0) { //0 success -1 error -2 user cancel
            main.log.d("weixin auth cancel: " + resp.errCode, Logger.LEVEL_INFO);
            task.post("[" + CODE_WX_CANCEL + "]");
            return;
        }
        main.log.d("weixin code received", Logger.LEVEL_INFO);
        int status = CODE_WX_ERROR;
        if(type == TYPE_BIND) {
            // Sends the code with idt 4 in a PUT to user.bind; the task gets [0,0] on success or
            // [2,code].
            int code = main.getMainHttp().reqCode("user.bind", new String[] {
                            "idt", "4",
                            "platform", "wechat",
                            "authCode", resp.code
                        }, new NetReqParam("PUT", null), 1);
            if(code == 0) status = CODE_WX_OK;
            else status = CODE_WX_ERROR;
            task.post("[" + status + "," + code + "]");
            return;
        }
        CoreInfo info = main.getSetting();
        JsonModal respData = new JsonModal(false);
        // Exchanges the WeChat code for a token by POST with the stored aid; the final reply is
        // [status,code].
        int code = main.getMainHttp().reqData("token", new String[]{
                        "grant_type", "wechat",
                        "aid", info.getAid(),
                        "user", resp.code
                }, new NetReqParam("POST", null), respData);
        // A server success whose user cannot be saved becomes code -2 with status still 2, posting
        // [2,-2].
        if(code == 0) {
            if(AccountUtil.saveLoginUser(main, respData)) status = CODE_WX_OK;
            else code = -2;
        }
        else if(code == 3) {
            TokenUtil.reset(main, 3000);
            info.logout(-1);
        }
        else if(code == 8) {
            // not yet registered: keep the wechat token for a later register call
            String openid = respData.optString("openid");
            String accessToken = respData.optString("access_token");
            // Only when both openid and access_token are present is the reply stored under
            // KEY_WX_REG and [1,8] posted; otherwise it falls through to [2,8].
            if(openid != null && accessToken != null) {
                main.log.d("weixin register", Logger.LEVEL_INFO);
                main.setShared(KEY_WX_REG, respData); //{"openid": "", "access_token": ""}
                task.post("[" + 1 + "," + 8 + "]");
                return;
            }
        }
        task.post("[" + status + "," + code + "]");
    }

    private void respShare(SendMessageToWX.Resp resp) {
        if(resp.errCode != 0) { //0 success -1 error -2 user cancel
            main.log.d("weixin share cancel: " + resp.errCode, Logger.LEVEL_INFO);
            task.post("[" + CODE_WX_CANCEL + "]");
            return;
        }
        task.post("[" + CODE_WX_OK + "]");
    }

    /**
     * Unlike the share path, this always posts CODE_WX_OK; the real result is errCode inside the
     * serialized JSON third element, e.g. a cancel still posts [0,0,{...}] carrying errCode -2.
     */
    private void respPay(PayResp resp) {
        JsonModal json = new JsonModal(false);
        json.put("errCode",resp.errCode);
        json.put("errStr",resp.errStr);
        json.put("type", resp.getType());
        json.put("returnKey", resp.returnKey);
        json.put("extData", resp.extData);
        String ds = json.toString();
        main.log.d("weixin pay: " + ds, Logger.LEVEL_INFO);
        task.post("[" + CODE_WX_OK + ",0," + ds + "]");
    }

    public static final String KEY_WX_REG = "wx_reg";

    /**
     * Returns the reply stored by respCode under KEY_WX_REG.
     */
    public static JsonModal getWxReg(CoreActivity main) {
        return (JsonModal) main.getShared(KEY_WX_REG, true);
    }

    /**
     * Returns -1 without a request if openid or access_token is missing; the user.account reply is
     * read into tokenRes itself.
     */
    public static int register(CoreActivity main, JsonModal tokenRes) {
        String openid = tokenRes.optString("openid");
        String accessToken = tokenRes.optString("access_token");
        if(openid == null || accessToken == null) return -1;

        JsonModal user = new JsonModal(false);
        user.put("idt", 4);
        user.put("id", openid);
        user.put("platform", "wechat");
        user.put("authCode", accessToken);
        JsonModal respData = new JsonModal(false);
        respData.push("primaryAccount", false);
        respData.put("idt", tokenRes.opt("idt"));
        respData.put("id", tokenRes.opt("id"));
        respData.put("authCode", tokenRes.opt("authCode"));
        respData.pop();
        int sc = main.getMainHttp().reqData("user.account", LangUtil.toParams(user.toGeneric()), respData, tokenRes);
        // With no newAnonymousUid, a newToken is required to save the login (else -1); with one,
        // registerAndLogin is used; a failed save in either case gives -2, and other server codes
        // are returned unchanged.
        if(sc == 0) {
            if(tokenRes.optString("newAnonymousUid") == null) {
                if(tokenRes.asModal("newToken") != null) {
                    if(!AccountUtil.saveLoginUser(main, tokenRes)) sc = -2;
                    tokenRes.pop();
                } else sc = -1;
            }else{
                if(!AccountUtil.registerAndLogin(main, tokenRes.getString("newAnonymousUid"))) sc = -2;
            }
        }
        return sc;
    }


}
