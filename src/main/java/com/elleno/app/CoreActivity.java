package com.elleno.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elleno.http.Net2Auxi;
import com.elleno.http.Net2Client;
import com.elleno.net.NetBaseSim;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.CallRef;
import com.elleno.util.GifUtil;
import com.elleno.util.GrantPort;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SyncInteger;
import com.elleno.util.SystemBarTintManager.SystemBarConfig;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("all") //默认不校验
public class CoreActivity extends Activity implements AjwxPort {
    public static final int FLAG_CREATED = 1;
    public static final int FLAG_PARKED_OK = -1;
    public static final int FLAG_PARKED_FAILURE = -2;
    public static final int FLAG_PARKED_ERROR = -3;
    public static boolean TRANSITION_START_FADE; //淡入淡出标记
    public static boolean TRANSITION_FINISH_FADE;
    public static boolean TRANSITION_START_FLAG;
    public static int[] TRANSITION_ANIMATION;
    public static ArrayList<CoreActivity> CORE_LIST; //页面栈
    public static float DEVICE_DENSITY;
    public static int SCREEN_WIDTH;
    public static boolean APP_SECURE; //安全显示，不能截屏或后台预览
    public static int APP_FLAG;

    public Logger log;
    //当前栈上级， 上级已经销毁而被触发时使用
    public CoreActivity parent;
    //在未恢复前收集的Post数据
    public String post_data;
    public String post_target;
    public int activeLayer;
    public boolean post_free;

    public BaseLayout baseLayout;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(log == null) log = new Logger(getClass());
        if(CORE_LIST == null) CORE_LIST = new ArrayList<>(); //系统启动后未初始化
        // Density is never 0 once read, so this block runs once per process. release leaves it as
        // it is.
        if(DEVICE_DENSITY == 0) { //第一次执行
            DisplayMetrics dm = getResources().getDisplayMetrics();
            DEVICE_DENSITY = dm.density;
            SCREEN_WIDTH = dm.widthPixels;
            WebCoreMock.setGlobal(DEVICE_DENSITY);
        }
        if (TaskDispatcher.getUiHandler() == null) {
            TaskDispatcher.createUiHandler();
        }
        // The parent is the top page before this one is pushed.
        parent = CORE_LIST.isEmpty() ? null : CORE_LIST.get(CORE_LIST.size()-1);
        CORE_LIST.add(this);
        mainStatus = new SyncInteger();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(!SystemBarConfig.isInitValue()) { //KITKAT
                SystemBarConfig.initialize(CoreActivity.this);
            }
        }
        // Applies only to pages created after APP_SECURE is set.
        if(APP_SECURE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    protected void onResume() {
        super.onResume();

        // Data collected while paused goes to the layer chosen by setActiveLayer. The layer falls
        // back to 0 after every resume.
        if(baseLayout != null && (post_data != null || post_target != null)) {
            WebCoreView view = baseLayout.getWebPort(activeLayer);
            if(view != null) {
                view.onMessage(view, post_data, post_target);
            } else {
                baseLayout.postToSpecial(activeLayer, post_data, post_target);
            }
            post_data = null;
            post_target = null;
        }
        activeLayer = 0;
        goForeground();
    }
    protected void onPause() {
        mainStatus.set(1);
        // TRANSITION_START_FLAG applies to one start only. TRANSITION_ANIMATION holds start enter
        // and exit at 0 and 1, finish enter and exit at 2 and 3, and fade variants at 4 (start
        // enter) and 5 (finish exit).
        if(TRANSITION_START_FLAG) {
            TRANSITION_START_FLAG = false;
            if(TRANSITION_ANIMATION != null && TRANSITION_ANIMATION.length > 1) {
                int cs = 0;
                if(TRANSITION_START_FADE) {
                    TRANSITION_START_FADE = false;
                    if(TRANSITION_ANIMATION.length > 4) cs = 4;
                }
                overridePendingTransition(TRANSITION_ANIMATION[cs], TRANSITION_ANIMATION[1]);
            }
        }
        super.onPause();
    }

    protected void onDestroy() {
        removeFromQueue();
        // With a free post, the data goes to the parent page at the layer copied in setFreePost,
        // because this page is being destroyed and cannot deliver it on resume.
        if(post_free) {
            post_free = false;
            if(parent != null && parent.baseLayout != null
                    && (post_data != null || post_target != null)) {
                WebCoreView view = parent.baseLayout.getWebPort(activeLayer);
                if(view != null) {
                    view.onMessage(view, post_data, post_target);
                } else {
                    parent.baseLayout.postToSpecial(activeLayer, post_data, post_target);
                }
            }
            post_data = null;
            post_target = null;
            activeLayer = 0;
        }
        super.onDestroy();
    }

    /**退出当前页面返回上层*/
    public void finish() {
        removeFromQueue();
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant port is popped, so each registration receives one permission result.
        GrantPort port = (GrantPort) getShared(GRANT_PORT, true);
        if(port != null) port.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public int getResColor(int id) {return getResources().getColor(id);}
    public Drawable getResDrawable(int id) {return getResources().getDrawable(id);}
    public float getResDimension(int id) {return getResources().getDimension(id);}
    public int getResDimensionPixelSize(int id) {return getResources().getDimensionPixelSize(id);}

    public SyncInteger mainStatus;
    /**非前台状态*/
    public boolean isBackground(boolean wait) {
        // 0 means foreground and onPause sets 1. Each waiting caller adds one, so a value above 1
        // tells goForeground there are threads to wake. With wait true the caller blocks until
        // goForeground runs from onResume on the UI thread, so it must not be called from the UI
        // thread.
        if(mainStatus.get() != 0) {
            if(wait) {
                synchronized (mainStatus) {
                    try {
                        if(mainStatus.get() != 0) {
                            mainStatus.increase();
                            mainStatus.wait();
                        }
                    } catch (Exception e) {
                        log.d("background thread error");
                    }
                }
            }
            return true;
        }
        return false;
    }
    public void goForeground() {
        synchronized (mainStatus) {
            if(mainStatus.get() != 0) {
                if(mainStatus.get() > 1) {
                    mainStatus.notifyAll();
                }
                mainStatus.set(0);
            }
        }
    }
    //动画跳转时不能进行其它动画
    public boolean isAppSleeping() {return !TRANSITION_START_FLAG;}

    public static Object MAIN_SETTING;
    @SuppressWarnings("unchecked")
    public <T> T getSetting() {return (T) MAIN_SETTING;}

    public BaseLayout getBaseLayout() {return baseLayout;}
    public void clearBaseLayout() {
        if(baseLayout == null) return;
        baseLayout.clear();
        baseLayout = null;
    }

    public static PackageInfo PACKAGE_INFO;
    public PackageInfo getPackageInfo() {
        return PACKAGE_INFO == null ? getAppPackageInfo(getAppActivity().getApplicationContext()) : PACKAGE_INFO;
    }
    public static PackageInfo getAppPackageInfo(Context ctx) {
        // A failed lookup leaves PACKAGE_INFO null, and the lookup is tried again on the next
        // call.
        if(PACKAGE_INFO == null) {
            try {
                PACKAGE_INFO = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            } catch (Exception ignore) {}
        }
        return PACKAGE_INFO;
    }

    public static SharedPreferences MAIN_PREF_OBJ, USER_PREF_OBJ;
    public static String MAIN_PREF_NAME, USER_PREF_NAME;
    public SharedPreferences getMainPref() {
        return MAIN_PREF_OBJ == null ? getAppMainPref(getAppActivity().getApplicationContext()) : MAIN_PREF_OBJ;
    }
    public SharedPreferences.Editor getMainEdit() {return getMainPref().edit();}
    /**
     * Stays null until MAIN_PREF_NAME is set.
     */
    public static SharedPreferences getAppMainPref(Context ctx) {
        if(MAIN_PREF_OBJ == null && MAIN_PREF_NAME != null) {
            MAIN_PREF_OBJ = ctx.getSharedPreferences(MAIN_PREF_NAME, Context.MODE_PRIVATE);
        }
        return MAIN_PREF_OBJ;
    }
    public static SharedPreferences.Editor getAppMainEdit(Context ctx) {return getAppMainPref(ctx).edit();}
    public SharedPreferences getUserPref(String user_id) {
        if(USER_PREF_NAME != null && USER_PREF_NAME.equals(USER_PREFIX+user_id)) {
            return USER_PREF_OBJ;
        }
        return getAppUserPref(getAppActivity().getApplicationContext(), user_id);
    }
    public SharedPreferences.Editor getUserEdit(String user_id) {return getUserPref(user_id).edit();}
    /**
     * Only one user's preferences are cached, and asking for another user replaces USER_PREF_NAME
     * and USER_PREF_OBJ. A null id yields the name u-null.
     */
    public static SharedPreferences getAppUserPref(Context ctx, String user_id) {
        if(USER_PREF_NAME != null && USER_PREF_NAME.equals(USER_PREFIX+user_id)) {
            return USER_PREF_OBJ;
        }
        USER_PREF_NAME = USER_PREFIX+user_id;
        USER_PREF_OBJ = ctx.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return USER_PREF_OBJ;
    }
    public static SharedPreferences.Editor getAppUserEdit(Context ctx, String user_id) {
        return getAppUserPref(ctx, user_id).edit();
    }
    /**
     * Returns the total bytes of files whose names start with USER_PREFIX. With clear, every such
     * file whose name does not contain user_id is counted and deleted; with a null user_id that is
     * all of them. The match is by substring, so id 1 also keeps u-12.xml.
     */
    public static long listUserPref(Context ctx, boolean clear, String user_id) {
        File dir = new File(getAppSharedPrefs(ctx, null,null));
        if(!dir.exists()) return 0;
        File[] files = dir.listFiles();
        if(files == null) return 0;
        long len = 0;
        for(File file : files) {
            String name = file.getName();
            if(name.startsWith(USER_PREFIX)) {
                if(clear) {
                    if(user_id == null || !name.contains(user_id)) {
                        len += file.length();
                        file.delete();
                    }
                } else {
                    len += file.length();
                }
            }
        }
        return len;
    }

    public static final String USER_PREFIX = "u-";
    public static String VIEW_PREFIX = "com.elleno.view";
    public static NetBaseSim MAIN_HTTP_AUXI;
    public static HashMap<String, Object> MAIN_SHARED_MAP;
    public HashMap<String, Object> getShared() {
        return getAppShared();
    }
    public Object getShared(String key, boolean pop) {
        return getAppShared(key, pop);
    }
    public void setShared(String key, Object obj) {
        setAppShared(key, obj);
    }
    public void clearShared() {
        clearAppShared();
    }
    public static final String GRANT_PORT = "grant_port";
    public static HashMap<String, Object> getAppShared() {
        if(MAIN_SHARED_MAP == null) {
            MAIN_SHARED_MAP = new HashMap<String, Object>();
        }
        return MAIN_SHARED_MAP;
    }
    public static Object getAppShared(String key, boolean pop) {
        if(MAIN_SHARED_MAP == null) return null;
        // pop removes the entry while returning it.
        return pop ? MAIN_SHARED_MAP.remove(key) : MAIN_SHARED_MAP.get(key);
    }
    public static void setAppShared(String key, Object obj) {
        if(MAIN_SHARED_MAP == null) {
            MAIN_SHARED_MAP = new HashMap<String, Object>();
        }
        // Values LangUtil.isEmpty reports as empty remove the key instead of being stored.
        if(LangUtil.isEmpty(obj)) {
            MAIN_SHARED_MAP.remove(key);
        } else {
            MAIN_SHARED_MAP.put(key, obj);
        }
    }
    public static void clearAppShared() {
        if(MAIN_SHARED_MAP != null) MAIN_SHARED_MAP.clear();
    }

    public NetBaseSim getMainHttp() {return MAIN_HTTP_AUXI;}
    public static NetBaseSim getAppMainHttp() {
        if(MAIN_HTTP_AUXI == null) {
            MAIN_HTTP_AUXI = new Net2Auxi();
        }
        return MAIN_HTTP_AUXI;
    }
    public void setPost(String data, String target) {post_data = data; post_target = target;}
    public void setFreePost(boolean free, String data, String target) {
        post_free = free;
        post_data = data; post_target = target;
        // The layer is taken from the parent so onDestroy delivers to the parent's active layer.
        if(free && parent != null) {activeLayer = parent.activeLayer;}
    }
    public void setActiveLayer(int layer) {this.activeLayer = layer;}

    public View getView(String key, Object parent, int left, int top, JsonModal modal) {
        try {
            // The class name is VIEW_PREFIX plus "." plus key. The class is built with its
            // no-argument constructor and must implement AuxiPort. A null parent means baseLayout,
            // and any failure returns null.
            Class sub = Class.forName(VIEW_PREFIX + "." + key);
            Object po = sub.newInstance();
            if(!(po instanceof AuxiPort)) {
                throw new RuntimeException("not auxi view");
            }
            if(parent == null) parent = baseLayout;
            return ((AuxiPort)po).onLoad(parent, left, top, modal);
        } catch (ClassNotFoundException e) {
            log.d("auxi view not found");
        } catch (Exception e) {
            log.d("auxi view error", e);
        }
        return null;
    }

    public Object runAjwxObj(String name, JsonModal modal, AjwxTask task) {
        try {
            return AjwxUtil.runAjwxObj(CoreActivity.class, this, name, modal, task);
        } catch (NoSuchMethodException me) {
            log.d(String.format("ajwx: [%s] not found", name), Logger.LEVEL_WARN);
        } catch (Exception e) {
            log.d("ajwx error", e);
        }
        return null;
    }

    public static final String EXTRA_TINT_KEY = "extra_tint";
    public static final String EXTRA_PUSH_KEY = "extra_push";
    //self, insert的状态变更
    public boolean containTint() {
        // The extra defaults to true when absent.
        return getIntent().getBooleanExtra(EXTRA_TINT_KEY, true) && !SystemBarConfig.isInMultiWindowMode(this) && SystemBarConfig.isTranslucentStatus(this);
    }
    //不进行头部处理的情形
    public boolean containFits() {
        // This is not the negation of containTint: a true extra makes both true.
        return getIntent().getBooleanExtra(EXTRA_TINT_KEY, true) || SystemBarConfig.isInMultiWindowMode(this) || !SystemBarConfig.isTranslucentStatus(this);
    }
    public int getTintHeight() {return SystemBarConfig.getStatusBarHeight();}
    public int getScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
    public int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
    public int getFitsWidth() {return getScreenWidth();}
    public int getFitsHeight() {
        // Subtracts the status bar when the tint area is drawn. For example, a 1920 pixel screen
        // with a 72 pixel bar gives 1848.
        return containTint() ? (getScreenHeight() - getTintHeight()) : getScreenHeight();
    }
    public FrameLayout.LayoutParams getFitsLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if(containTint()) {
            params.topMargin = getTintHeight();
        }
        return params;
    }

    /**
     * The app directory is the parent of the cache directory, so sub a.xml gives <app
     * dir>/shared_prefs/a.xml. A non-null app replaces that directory.
     */
    public static String getAppSharedPrefs(Context sys, String app, String sub) {
        String dir = app == null ? sys.getCacheDir().getParent() : app;
        return dir + "/shared_prefs" + (sub == null ? "" : "/" + sub);
    }
    /**
      访问自己或者其它应用
    */
    public String getSharedPrefs(String app, String sub) {
        return getAppSharedPrefs(this, app, sub);
    }
    public String getSharedPrefs(String sub) {
        return getAppSharedPrefs(this, null, sub);
    }
    public String getSharedPrefs() {
        return getAppSharedPrefs(this, null, null);
    }
    public File getSharedPrefsDir() {
        return new File(getAppSharedPrefs(this, null, null));
    }


    public String getDataPath(String sub) {
        // Goes two levels above the cache directory, one above the app's own data directory.
        return getCacheDir().getParentFile().getParent() + (sub == null ? "" : "/" + sub);
    }
    public File getDataDir(String sub) {
        return new File(getDataPath(sub));
    }
    public String getExternalPath(String sub) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + (sub == null ? "" : "/" + sub);
    }
    public File getExternalDir(String sub) {
        return new File(getExternalPath(sub));
    }

    /**
     * Returns the bottom page of CORE_LIST, or this page when the list is empty.
     */
    public CoreActivity getAppActivity() {
        CoreActivity act = getActivity(0);
        return act == null ? this:act;
    }

    /**
     * Swaps this page with the top entry of CORE_LIST and returns the page it displaced. Returns
     * null when this page is already on top or not in the list.
     */
    public CoreActivity occupyFront() {
        if(CORE_LIST != null) {
            int front = CORE_LIST.size() - 1;
            int self = CORE_LIST.lastIndexOf(this);
            if(self != front && self != -1) {
                CoreActivity occupy = CORE_LIST.get(front);
                CORE_LIST.set(front, this);
                CORE_LIST.set(self, occupy);
                return occupy;
            }
        }
        return null;
    }

    /**
     * finish and onDestroy both call this. The second call finds no entry and leaves the list
     * unchanged.
     */
    public void removeFromQueue() {
        if(CORE_LIST != null && CORE_LIST.size() > 0) {
            int self = CORE_LIST.lastIndexOf(this);
            if(self != -1) {
                CoreActivity occupy = CORE_LIST.remove(self);
                if(occupy != this) {
                    CORE_LIST.remove(this);
                    CORE_LIST.add(occupy);
                }
            }
        }
    }

    public static String APP_LOADER = "com.elleno.util.AppLoader";
    /**
     * Calls the static main(Context, Intent) of APP_LOADER. Only a Boolean false counts as
     * failure. Null or any other return counts as success, and every exception, a missing class
     * included, sets FLAG_PARKED_ERROR.
     */
    public static boolean runLoader(Context ctx, Intent intent) {
        try {
            Class sub = Class.forName(APP_LOADER);
            Method methor = sub.getMethod("main", Context.class, Intent.class);
            Object back = methor.invoke(null, ctx, intent);
            if(back instanceof Boolean) {
                if(!(Boolean)back) {
                    APP_FLAG = FLAG_PARKED_FAILURE;
                    return false;
                }
            }
            APP_FLAG = FLAG_PARKED_OK;
            return true;
        } catch (Exception e) {
            APP_FLAG = FLAG_PARKED_ERROR;
            Logger.t("CoreActivity", "app loader not found");
            return false;
        }
    }

    /**
     * A negative depth counts from the top. With three pages, -1 gives index 2 and 0 gives the
     * bottom page. Any depth out of range gives null.
     */
    public static CoreActivity getActivity(int deep) {
        if(CORE_LIST != null) {
            if(deep < 0) {
                deep += CORE_LIST.size();
            }
            if(deep >= 0 && deep < CORE_LIST.size()) {
                return CORE_LIST.get(deep);
            }
        }
        return null;
    }
    public static WebCoreView getWebRoot() {
        CoreActivity act = getActivity(0);
        // Falls back to a field named rootView read through CallRef, then to a new WebCoreView
        // with its own WebCoreData.
        WebCoreView rootView = act.baseLayout == null ? null : act.baseLayout.getWebPort(0);
        if(rootView == null) {
            CallRef callRef = new CallRef(act);
            rootView = (WebCoreView) callRef.field("rootView").access().invoke();
            if(rootView == null) {
                rootView = new WebCoreView(act);
                rootView.coreData = new WebCoreData(rootView);
            }
        }
        return rootView;
    }

    /**
     * Only the first caller with create true sees false and sets the flag. Later calls return
     * true.
     */
    public static boolean isCreated(boolean create) {
        if(APP_FLAG == FLAG_CREATED) {
            return true;
        } else if(create) {
            APP_FLAG = FLAG_CREATED;
        }
        return false;
    }
    /**
     * Any non-zero flag counts, FLAG_CREATED included.
     */
    public static boolean isParked() {return APP_FLAG != 0;}
    public static void setAppFlag(boolean zero) {APP_FLAG = zero ? 0 : FLAG_CREATED;};

    /**
     * Clears the page stack and the shared state. DEVICE_DENSITY, SCREEN_WIDTH, APP_FLAG and
     * MAIN_HTTP_AUXI are kept.
     */
    public static void release() {
        CORE_LIST = null;
        TRANSITION_ANIMATION = null;
        PACKAGE_INFO = null;
        MAIN_PREF_OBJ = USER_PREF_OBJ = null;
        MAIN_PREF_NAME = USER_PREF_NAME = null;
        MAIN_SHARED_MAP = null;
        MAIN_SETTING = null;
        SQLiteHelper.release();
        AjwxUtil.release();
        GifUtil.removeAllGif();
        TaskDispatcher.shutdownThreadPool();
        Net2Client.releaseNetwork();
    }
}
