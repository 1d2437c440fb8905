/*
 * Handles an incoming third-party login link and shows a full-screen popup with a close link,
 * status text and a hidden account-switch button while it works. run() parses the link's query. A
 * "source" parameter starts a single-sign-on login. Otherwise the OAuth flow either fetches a code
 * from the other app, logs in with the code, or checks and binds the platform account. Each
 * AjwxUtil task string pairs one of the public onX methods with a server method. The static helper
 * reference and the step field let the static next, keep, back and update methods act on the
 * instance that is waiting for an external page.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.PressTextView;

import java.util.concurrent.atomic.AtomicInteger;

public class OauthHelper 
        implements Runnable, View.OnClickListener, Application.ActivityLifecycleCallbacks {
    /**
     * View ids are used only with findViewById inside mRoot, so they need to be unique only within
     * this popup.
     */
    private static final int ID_EXIT=1;
    private static final int ID_PROGRESS=2;
    private static final int ID_TEXT=3;
    private static final int ID_BUTTON=4;
    private String uri;
    /**
     * 0 means nothing is pending, 1 means lifecycle callbacks are registered and waiting for the
     * user to return, 2 means keepForManual dropped the callbacks but kept the static helper.
     */
    private int step;
    private String oauthAppId;
    private String code,openid;
    private String state;
    /**
     * Set only on the "source" path; it makes backApp finish the activity instead of opening the
     * other app, and makes openByState skip registerBack.
     */
    private boolean ssoApp;
    private CoreActivity main;
    private FrameLayout mRoot;
    private PopupWindow mWin;
    public OauthHelper(String url) {uri=url;}
    /**
     * Needs main to be set first. It builds a white root with the close text at the top left and a
     * centred column of progress bar, status text and the initially hidden button.
     */
    private void initView() {
        Context context=AssistUtil.newCompactTheme(main);
        mRoot=new FrameLayout(context);
        float size=main.getResDimension(R.dimen.page_button_text_size);
        int color=main.getResColor(R.color.page_cell_title);
        int pixel=main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        TextView tv=new TextView(context);
        tv.setText("关闭");
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tv.setId(ID_EXIT);
        tv.setOnClickListener(this);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin=pixel; lp.leftMargin=pixel;
        mRoot.addView(tv,lp);
        LinearLayout bar=new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        ProgressBar pb=new ProgressBar(context);
        pb.setId(ID_PROGRESS);
        pixel=main.getResDimensionPixelSize(R.dimen.page_button_height);
        LinearLayout.LayoutParams lpb=new LinearLayout.LayoutParams(pixel,pixel);
        lpb.gravity=Gravity.CENTER_HORIZONTAL;
        bar.addView(pb,lpb);
        tv=new TextView(context);
        tv.setText("正在打开");
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tv.setId(ID_TEXT);
        lpb=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpb.gravity=Gravity.CENTER_HORIZONTAL;
        bar.addView(tv,lpb);
        Button bt=new Button(context);
        bt.setText("切换第三方账号登录");
        bt.setBackground(main.getResDrawable(R.drawable.round_button_stated_bg));
        bt.setTextColor(Color.WHITE);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        bt.setId(ID_BUTTON); bt.setVisibility(View.GONE);
        bt.setOnClickListener(this);
        lpb=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpb.gravity=Gravity.CENTER_HORIZONTAL;
        // The button's text size in pixels doubles as the gap above it.
        lpb.topMargin=(int)size;
        bar.addView(bt,lpb);
        lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER;
        mRoot.addView(bar,lp);
        mRoot.setBackgroundColor(Color.WHITE);
    }
    /**
     * Must follow initView, because it wraps mRoot; the window fills the screen, anchored at 0,0
     * of main.baseLayout.
     */
    private void showWindow() {
        mWin=new PopupWindow(mRoot,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mWin.showAtLocation(main.baseLayout,Gravity.NO_GRAVITY,0,0);
    }
    private void setText(String text) {
        ((TextView)mRoot.findViewById(ID_TEXT)).setText(text);
    }
    private void hideProgress() {
        View pb=mRoot.findViewById(ID_PROGRESS);
        pb.setVisibility(View.GONE);
    }
    private void showProgress() {
        View pb=mRoot.findViewById(ID_PROGRESS);
        pb.setVisibility(View.VISIBLE);
    }
    private void hideButton() {
        View pb=mRoot.findViewById(ID_BUTTON);
        pb.setVisibility(View.GONE);
    }
    private void showButton() {
        View pb=mRoot.findViewById(ID_BUTTON);
        pb.setVisibility(View.VISIBLE);
    }
    private void getCode() {
        try {
            String url=String.format("%s://oauth?appId=onetalk&state=%s",
                    oauthAppId, NetA2Mapper.encodeUrl(uri));
            AppUtil.openBrowser(main, url);
        } catch (Exception error) {
            main.log.d("open error",error);
            setText("打开第三方应用失败"); hideProgress();
        }
    }
    private void login() {
        JsonModal args=new JsonModal(false);
        args.put("oauthAppId",oauthAppId);
        args.put("code",code);
        AjwxUtil.runAjwxTask(main,"onLogin@user.loginByCode",args,this);
    }
    /**
     * Does nothing when state is empty. toHome false opens the decoded URL right away in the web
     * parent. toHome true only stores a JSON record under the shared key "extra_push" and opens
     * nothing here.
     */
    private void openByState(boolean toHome) {
        if(LangUtil.isEmpty(state)) return;
        // Overwrites the field with the decoded value, so a second call on the same instance would
        // decode it again.
        state=NetA2Mapper.decodeUrl(state);
        if(!AssistUtil.isExtUrl(state)) {
            setText("链接不支持"); hideProgress(); return;
        }
        if(!ssoApp) registerBack();
        if(!toHome) {
            AssistUtil.openExtUrl(main.baseLayout.getWebParent(),main,state);
        } else {
            JsonModal args=new JsonModal(false);
            args.put("ctype",Integer.valueOf(240));
            args.put("content",state);
            // "url" is put between push and pop, so it lands inside the nested "extras" entry; the
            // pop returns to the top level before toString.
            args.push("extras",Boolean.valueOf(false));
            args.put("url",state);
            args.pop(); String text=args.toString();
            main.setShared("extra_push",text);
        }
    }
    private void backApp() {
        // For SSO the other app is not reopened; the current activity is simply finished.
        if(ssoApp) {main.finish(); return;}
        try {
            String url=String.format("%s://app",oauthAppId);
            AppUtil.openBrowser(main, url);
        } catch (Exception error) {
            main.log.d("open error",error);
            setText("打开第三方应用失败"); hideProgress();
        }
    }
    /**
     * Starts from the top activity and walks the parent chain, finishing each activity until it
     * reaches the app activity, main, or null.
     */
    private void clearTop() {
        CoreActivity app=main.getAppActivity();
        for(CoreActivity activity=CoreActivity.getActivity(-1);
            activity!=app && activity!=null && activity!=main;
            activity=activity.parent) {
            activity.finish();
        }
    }
    /**
     * Only one pending flow is tracked at a time; each registerBack replaces whatever instance was
     * stored.
     */
    private static OauthHelper helper;
    private void registerBack() {
        step=1;
        helper=this;
        main.getApplication().registerActivityLifecycleCallbacks(this);
        main.log.d("register oauth back");
    }
    private void unregisterBack() {
        step=0;
        helper=null;
        main.getApplication().unregisterActivityLifecycleCallbacks(this);
        main.log.d("unregister oauth back");
    }
    /**
     * Unregisters first, so finishing the activities in clearTop cannot re-trigger
     * onActivityStarted handling.
     */
    private void removeBack() {
        unregisterBack();
        clearTop();
        mWin.dismiss();
    }
    /**
     * Unlike unregisterBack, this leaves helper set, so a later back() still reaches
     * backForManual.
     */
    private void keepForManual() {
        step=2;
        main.getApplication().unregisterActivityLifecycleCallbacks(this);
        main.log.d("unregister oauth back"); mWin.dismiss();
    }
    private void backForManual() {
        step=0; helper=null; backApp();
    }
    private void exitBack() {
        if(step==1) unregisterBack();
        backApp(); mWin.dismiss();
    }
    /**
     * Ends any pending return wait before showing the message as the final state.
     */
    private void updateText(String msg) {
        if(step==1) unregisterBack();
        setText(msg); hideProgress();
    }
    /**
     * main is the top activity. The method returns without any UI if that activity has no
     * baseLayout or the URI has no query.
     */
    @Override public void run() {
        if((main=CoreActivity.getActivity(-1)).baseLayout==null) {
            return;
        }
        main.log.d(uri);
        String query=AssistUtil.getUriQueryString(uri);
        if(query==null) {return;}
        oauthAppId=AssistUtil.getQueryParameter(query,"source");
        if(oauthAppId!=null) {
            ssoApp=true;
            // One specific source value is rewritten to "zyj", the id that showBackButton checks
            // to choose its label.
            if("com.yitu.prewarn".equals(oauthAppId)) {
                oauthAppId="zyj";
            }
            state=AssistUtil.getQueryParameter(query,"state");
            JsonModal args=new JsonModal(false);
            args.put("oauthAppId",oauthAppId);
            args.put("token",AssistUtil.getQueryParameter(query,"token"));
            AjwxUtil.runAjwxTask(main,"onLoginSso@user.loginBySso",args,this);
            initView(); showWindow(); return;
        }
        oauthAppId=AssistUtil.getQueryParameter(query,"oauthAppId");
        if(LangUtil.isEmpty(oauthAppId)) return;
        openid=AssistUtil.getQueryParameter(query,"openid");
        code=AssistUtil.getQueryParameter(query,"code");
        state=AssistUtil.getQueryParameter(query,"state");
        CoreInfo info=main.getSetting();
        // A link starting with "oauth" but carrying no code means the other app came back without
        // granting a code, so only the failure message is shown.
        boolean noOk=(uri.startsWith("oauth") && LangUtil.isEmpty(code));
        if(noOk) {
            initView(); showWindow();
            setText("获取第三方app授权失败");
            hideProgress(); return;
        }
        // When the registration status is 0, it logs in with the code, first fetching one if it is
        // missing. Any other status queries the platform bindings, with the reply going to onFind.
        if(info.getRegStatus()==0) {
            if(LangUtil.isEmpty(code)) {getCode(); return;}
            login();
        } else {
            JsonModal args=new JsonModal(false);
            args.put("oauthAppId",oauthAppId);
            AjwxUtil.runAjwxTask(main,"onFind@user.findPlatform",args,this);
        }
        initView(); showWindow();
    }
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case ID_EXIT: exitBack(); break;
            case ID_BUTTON:
                // Without a code, it leaves to fetch one from the other app; with a code, it
                // retries the login in place.
                if(LangUtil.isEmpty(code)) {getCode(); mWin.dismiss();}
                else {
                    setText("正在登录");
                    showProgress(); hideButton();
                    login();
                }
                break;
        }
    }
    public void onHome(Object res) {
    }
    /**
     * On "[0]" it queues the home task, stores the state link and updates the text. On "[-3]" it
     * queues a logout task; any other reply is shown as a failure.
     */
    public void onLogin(Object res) {
        if("[0]".equals(res)) {
            AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(),"onHome@user.home",null,this);
            openByState(true);
            setText("登录成功，正在打开");
            return;
        }
        if("[-3]".equals(res)) {
            // Storing this instance with step still 0 means a later next() call runs login()
            // again.
            helper=this;
            AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(),"onLogout@user.home",null,this);
            return;
        }
        main.log.d("login failure: "+res,Logger.LEVEL_WARN);
        setText("登录失败 "+res); hideProgress();
    }
    private static String SSO_BACK;
    private static AtomicInteger SSO_LOCK;
    /**
     * First wakes any thread blocked in lockTask, storing 2 for a "[-4]" reply and 1 for anything
     * else; lockTask returns true only for 2.
     */
    public void onLoginSso(Object res) {
        AtomicInteger lock=SSO_LOCK;
        if(lock!=null) synchronized (lock) {
            int value="[-4]".equals(res)?2:1;
            SSO_LOCK.set(value);
            SSO_LOCK.notify();
        }
        // Kept statically so showBack can re-add the return button after this instance is gone.
        SSO_BACK=oauthAppId;
        if("[-4]".equals(res)) {
            AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(),"onHome@user.home",null,this);
            openByState(true); mWin.dismiss();
        } else if("[-5]".equals(res)) {
            openByState(false); mWin.dismiss();
            showBackButton();
        } else {
            main.log.d("sso failure: "+res,Logger.LEVEL_WARN);
            mWin.dismiss(); showBackButton();
        }
    }
    /**
     * Works on activity 0 and returns early if a tv_exit view already exists, so repeated calls
     * add at most one button. Clicking the button finishes activity 0.
     */
    private static void showBackButton() {
        CoreActivity main=CoreActivity.getActivity(0);
        if(main.baseLayout==null) return;
        ViewGroup root=main.baseLayout.getTopParent();
        if(root==null) return;
        View exit=root.findViewById(R.id.tv_exit);
        if(exit!=null) return;
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                main.getResDimensionPixelSize(R.dimen.title_height));
        int pixel=main.getResDimensionPixelSize(R.dimen.title_text_size_small);
        PressTextView close=new PressTextView(main);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setGravity(Gravity.CENTER_VERTICAL);
        close.setTextSize(TypedValue.COMPLEX_UNIT_PX,pixel);
        int color=main.getResColor(R.color.title_text_select);
        close.setTextColor(color); close.setPadding(pixel,0,pixel,0);
        close.setText(SSO_BACK.equals("zyj")?"返回圳应急":"返回");
        close.setId(R.id.tv_exit);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CoreActivity main=CoreActivity.getActivity(0);
                main.finish();
            }
        });
        main.baseLayout.addTopView(close,lp);
        MainRootRender.setButtonLight(main,close);
    }
    /**
     * Finishes main and each parent up to the app activity. If main was not the app activity, the
     * popup is rebuilt on the app activity.
     */
    public void onLogout(Object res) {
        CoreActivity app=main.getAppActivity();
        CoreActivity activity=main;
        while(activity!=app) {
            activity.finish(); activity=activity.parent;
        }
        if(app!=main) {
            main=app; initView(); showWindow();
        }
    }
    /**
     * Sets noBind from the reply's "id" list. An absent or empty list gives 0. With no openid
     * known, the result is 1. Otherwise a match wins: with openid "xyz", an entry "a_xyz" gives 1,
     * and no ending match gives 2.
     */
    public void onFind(Object res) {
        if(res==null) {setText("绑定信息查询失败"); hideProgress(); return;}
        // 0: not bound, 1: bound to this account (or openid unknown), 2: bound to another account
        int noBind=0;
        JsonModal js=(JsonModal)res;
        // asModal enters the list and each ofModal is matched by a pop, so the final pop leaves
        // the list and js is back at its top level.
        if(js.asModal("id")!=null) {
            if(js.length()>0) {
                noBind=1;
                if(!LangUtil.isEmpty(openid)) {
                    noBind=2;
                    for(int i=0;i<js.length();i++) {
                        js.ofModal(i);
                        String id=js.optString("id");
                        if(id.endsWith(openid)) {
                            js.pop(); noBind=1; break;
                        }
                        js.pop();
                    }
                }
            }
            js.pop();
        }
        // The account is not bound, so bind it with the code, first fetching a code if it is
        // missing.
        if(noBind==0) {
            if(LangUtil.isEmpty(code)) {getCode(); mWin.dismiss(); return;}
            JsonModal args=new JsonModal(false);
            args.put("oauthAppId",oauthAppId);
            args.put("code",code);
            AjwxUtil.runAjwxTask(main,"onBind@user.bindPlatform",args,this);
            return;
        }
        // Opens the original link with the return wait registered, so coming back to main goes
        // back to the other app.
        if(noBind==1) {
            if(AssistUtil.isExtUrl(uri)) {
                registerBack();
                AssistUtil.openExtUrl(main.baseLayout.getWebParent(),main,uri);
            } else {setText("链接不支持"); hideProgress();}
            return;
        }
        // The account is bound to another account: without a code, the user may switch accounts;
        // with a code, it logs in directly.
        if(LangUtil.isEmpty(code)) {
            setText("一键通账号已绑定其他第三方账号");
            hideProgress(); showButton();
            return;
        }
        setText("正在登录"); login();
    }
    public void onBind(Object res) {
        // On success it opens the state link directly; "[4]" offers the switch button, and
        // anything else is shown as a failure.
        if("[0]".equals(res)) {
            openByState(false); setText("绑定成功，正在打开");
            return;
        }
        if("[4]".equals(res)) {
            setText("第三方账号已绑定其他一键通账号");
            hideProgress(); showButton();
            return;
        }
        main.log.d("bind failure: "+res,Logger.LEVEL_WARN);
        setText("绑定失败 "+res); hideProgress();
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    /**
     * Registered only while step is 1. When main starts again, the wait ends, the user is sent
     * back to the other app, and the popup closes.
     */
    @Override public void onActivityStarted(Activity activity) {
        if(activity==main) {unregisterBack(); backApp(); mWin.dismiss();}
    }
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {
    }
    @Override public void onActivityStopped(Activity activity) {
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    /**
     * The helper runs later through TaskDispatcher. Links containing "source=" get a fresh lock
     * that lockTask can wait on.
     */
    public static void open(String url) {
        OauthHelper helper=new OauthHelper(url);
        TaskDispatcher.post(helper);
        if(url.indexOf("source=")!=-1) {
            SSO_LOCK=new AtomicInteger();
        }
    }
    /**
     * Step 0 retries the login and step 1 tears down the return wait; both then clear helper. Step
     * 2 returns early and keeps helper.
     */
    public static void next() {
        OauthHelper helper=OauthHelper.helper;
        if(helper!=null) {
            switch(helper.step) {
                case 0: helper.login(); break;
                case 1: helper.removeBack(); break;
                case 2: return;
            }
            OauthHelper.helper=null;
        }
    }
    /**
     * Only a waiting flow (step 1) switches to manual return.
     */
    public static void keep() {
        OauthHelper helper=OauthHelper.helper;
        if(helper!=null && helper.step==1) {
            helper.keepForManual();
        }
    }
    /**
     * Step 1 returns to the other app through exitBack, and step 2 through backForManual; helper
     * is cleared afterwards in every case.
     */
    public static void back() {
        OauthHelper helper=OauthHelper.helper;
        if(helper!=null) {
            switch(helper.step) {
                case 1: helper.exitBack(); break;
                case 2: helper.backForManual(); break;
            }
            OauthHelper.helper=null;
        }
    }
    /**
     * Shows the message on the pending instance and forgets it.
     */
    public static void update(String msg) {
        OauthHelper helper=OauthHelper.helper;
        if(helper!=null) {
            helper.updateText(msg);
            OauthHelper.helper=null;
        }
    }
    /**
     * Does nothing until an SSO reply has recorded SSO_BACK; otherwise it re-adds the return
     * button on the dispatcher.
     */
    public static void showBack() {
        if(SSO_BACK!=null) {
            Runnable task=new Runnable() {
                @Override
                public void run() {
                    showBackButton();
                }
            };
            TaskDispatcher.post(task);
        }
    }
    // waits for the pending SSO login; true when it reported "[-4]"
    public static boolean lockTask() {
        if(SSO_LOCK!=null) synchronized (SSO_LOCK) {
            // If the reply already arrived, the wait is skipped and its stored result is returned.
            if(SSO_LOCK.intValue()==0) {
                try {
                    SSO_LOCK.wait();
                    int lock=SSO_LOCK.intValue();
                    SSO_LOCK=null;
                    return (lock==2);
                } catch (Exception ex) {}
            }
            int lock=SSO_LOCK.intValue();
            SSO_LOCK=null;
            return (lock==2);
        }
        // With no pending lock there is nothing to wait for, so the result is false.
        SSO_LOCK=null;
        return false;
    }
}
