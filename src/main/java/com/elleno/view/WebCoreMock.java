/*
 * Constructs views of a given class while the screen density is mocked, and scales sizes and
 * layouts by a global density. trim(Context, Class, int) decides whether to mock, then wraps the
 * context in a WebCoreMock. It patches density by SDK level: the display info through reflection
 * from Lollipop, the application's DisplayMetrics on KitKat, and an overriding getResources below
 * KitKat. It then calls the class's Context constructor, undoes the patch and hands the view its
 * density. On some KitKat releases the undo is deferred and counted in RECOVER_COUNT.
 */
package com.elleno.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@SuppressWarnings({"unused", "WeakerAccess", "deprecation", "SdCardPath", "ConstantConditions"})
public class WebCoreMock extends ContextWrapper {
    private static final Logger log = new Logger(WebCoreMock.class);
    // Set only below KitKat; when set, getResources returns it instead of the base resources.
    private Resources cxt_resources;
    private DisplayMetrics cxt_metrics;
    private float cxt_mock_density;

    /**
     * 构建WebCoreMock, 根据参数选择模拟密度
     *
     * @param pContext          父级Context
     * @param changeLogcatInUse true:使用全局密度; false:使用默认密度
     */
    public WebCoreMock(Context pContext, boolean changeLogcatInUse) {

        super(pContext);
        if (changeLogcatInUse) {
            this.cxt_mock_density = GLOBAL_DENSITY;
        } else {
            this.cxt_mock_density = DEFAULT_DENSITY;
        }
        // Below KitKat the density is changed only locally, through a copy of the real metrics
        // served by an anonymous Resources, rather than by editing shared metrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.cxt_metrics = new DisplayMetrics();
            this.cxt_metrics.setTo(this.getResources().getDisplayMetrics());
            this.cxt_metrics.density = this.cxt_mock_density;
            this.cxt_resources = new Resources(this.getAssets(), null, null) {
                public DisplayMetrics getDisplayMetrics() {
                    return WebCoreMock.this.cxt_metrics;
                }
            };
        }
    }

    /**
     * 当SDK版本大于等于4.4时, 此对象可以不使用
     *
     * @return 替换成Resources
     */
    public Resources getResources() {
        if (this.cxt_resources != null) return this.cxt_resources;
        return super.getResources();
    }

    /**
     * 强转getBaseContext()为CoreActivity对象
     *
     * @return CoreActivity对象
     */
    public CoreActivity getCoreActivity() {
        return (CoreActivity) this.getBaseContext();
    }

    /**
     * 获取当前使用的模拟密度
     *
     * @return 模拟密度
     */
    public float getMockDensity() {
        return this.cxt_mock_density;
    }


    // getDeclaredField searches only cls itself, so a field declared in a superclass throws
    // NoSuchFieldException.
    private Field getRefField(Class<?> cls, String name) throws Exception {
        Field fd = cls.getDeclaredField(name);
        fd.setAccessible(true);
        return fd;
    }

    private Object getProvider(Object webview) throws Exception {
        Field p = this.getRefField(WebView.class, "mProvider");
        return p.get(webview);
    }

    private Object getCallbackProxy(Object provider) throws Exception {
        Field ck = this.getRefField(provider.getClass(), "mCallbackProxy");
        return ck.get(provider);
    }

    private Field getContextField(Object proxy) throws Exception {
        return this.getRefField(proxy.getClass(), "mContext");
    }

    /**
     * 通过反射将WebView回调代理中的上下文恢复为原始Context
     *
     * @param webview provider
     */
    public void recoverContext(Object webview) {
        try {
            Object p = this.getProvider(webview);
            Object ck = this.getCallbackProxy(p);
            Field fx = this.getContextField(ck);
            // After this, callbacks through the WebView's callback proxy use the wrapped context
            // rather than this mock. Any reflection failure is only logged.
            fx.set(ck, this.getBaseContext());
        } catch (Exception e) {
            log.d("recover context error", e);
        }
    }

    /**
     * 临时替换ApplicationContext中的显示密度为模拟密度
     */
    public void replace() {
        // Writes into the application's shared DisplayMetrics, so anything that reads density
        // before recover() sees the mock value.
        this.getBaseContext().getApplicationContext()
                .getResources().getDisplayMetrics().density = this.cxt_mock_density;
    }

    /**
     * 将ApplicationContext中的显示密度恢复为设备密度
     */
    public void recover() {
        this.getBaseContext().getApplicationContext()
                .getResources().getDisplayMetrics().density = CoreActivity.DEVICE_DENSITY;
    }

    private boolean recover = true;

    /**
     * 获取是否恢复密度状态
     *
     * @return true:已恢复状态
     */
    public boolean isRecover() {
        return this.recover;
    }

    /**
     * 设置是否恢复密度状态
     *
     * @param recover true:已恢复状态; false:未恢复状态
     */
    public void setRecover(boolean recover) {
        // false increments the shared count, and true decrements it. Density is restored only when
        // the count reaches 0. Example: two instances set false (count 2); the first true leaves
        // 1, and the second reaches 0 and calls recover().
        if (recover) {
            if (--RECOVER_COUNT == 0) this.recover();
        } else RECOVER_COUNT++;

        this.recover = recover;
    }


    private Object getDisplayInfo(Object display) throws Exception {
        Field id = this.getRefField(Display.class, "mDisplayInfo");
        return id.get(display);
    }

    private Field getDisplayIdField(Object display) throws Exception {
        return this.getRefField(display.getClass(), "mDisplayId");
    }

    private Field getValidFlagField(Object display) throws Exception {
        return this.getRefField(display.getClass(), "mIsValid");
    }

    private Field getDensityDpiField(Object display) throws Exception {
        Field fd = display.getClass().getDeclaredField("logicalDensityDpi");
        fd.setAccessible(true);
        return fd;
    }

    /**
     * 获取ApplicationContext的DefaultDisplay, 并通过反射设置其中的"logicalDensityDpi"和"mDisplayId"
     * . "logicalDensityDpi"设置为模拟密度 * 160
     * . "mDisplayId"置为-1
     */
    public void replaceDisplay() {
        // Example: a mock density of 1.5 writes 240. A reflection failure is logged, and the steps
        // after it are skipped.
        try {
            WindowManager wm = (WindowManager) this.getBaseContext().getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Object info = this.getDisplayInfo(display);
            Field dpi = this.getDensityDpiField(info);
            dpi.setInt(info, (int) (this.cxt_mock_density * 160));
            Field id = this.getDisplayIdField(display);
            id.set(display, -1);
        } catch (Exception e) {
            log.d("replace display error", e);
        }
    }

    /**
     * 恢复DefaultDisplay的"logicalDensityDpi", "mDisplayId"和"mIsValid"
     */
    public void recoverDisplay() {
        try {
            WindowManager wm = (WindowManager) this.getBaseContext().getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Object info = this.getDisplayInfo(display);
            Field dpi = this.getDensityDpiField(info);
            // Example: a DEVICE_DENSITY of 3.0 writes 480.
            dpi.setInt(info, (int) (CoreActivity.DEVICE_DENSITY * 160));
            Field id = this.getDisplayIdField(display);
            id.set(display, 0);
            Field iv = this.getValidFlagField(display);
            iv.setBoolean(display, true);
        } catch (Exception e) {
            log.d("recover display error", e);
        }
    }


    /**
     * 这是全局的变量, 只能使用计数的方法控制
     */
    private static int RECOVER_COUNT = 0;
    // When false, trim(Context, Class, int) always uses the plain context.
    private static boolean TRIMMED_CONTEXT = false;

    public static boolean isTrim() {
        return TRIMMED_CONTEXT;
    }

    public static void setTrim(boolean trim) {
        TRIMMED_CONTEXT = trim;
    }

    /**
     * 根据两个参数的比值决定GLOBAL_DENSITY, 比值大于1.5时再除以1.5
     */
    public static void fixGlobal(int densityDpi, int widthPixel) {
        // Example: 1080 dpi over 720 px gives 1.5, which is kept. 1440 over 720 gives 2.0, which
        // exceeds 1.5, so 1440 / 1080 = 1.33.
        float scale = (float) densityDpi / widthPixel;
        GLOBAL_DENSITY = scale > 1.5 ? (densityDpi / (widthPixel * 1.5f)) : scale;
    }

    /**
     * 非全局时使用的模拟密度
     */
    private static float DEFAULT_DENSITY = 1.0f;
    /**
     * 全局模拟密度
     */
    private static float GLOBAL_DENSITY = 1.0f;

    static public float setGlobal(float densityDpi) {
        return GLOBAL_DENSITY = densityDpi;
    }

    public static float getGlobal() {
        return GLOBAL_DENSITY;
    }

    public static int getGlobalSizeIfPositive(int width) {
        // Values of zero or less are returned as given.
        return width > 0 ? (int) (GLOBAL_DENSITY * width) : width;
    }

    public static int getGlobalSize(int width) {
        return (int) (GLOBAL_DENSITY * width);
    }

    public static int getGlobalSize(int width, int min, boolean isFill) {
        // Example with density 2: width 50 gives 100. Width -10 with min 100 gives -20 + 100 = 80.
        // Width 0 becomes min only when isFill is set.
        if (width > 0) {
            width = getGlobalSize(width);
        } else if (width < 0) {
            width = getGlobalSize(width) + min;
        } else if (isFill) {
            width = min;
        }
        return width;
    }

    public static float getGlobalDimension(Context cxt, int id) {
        return AppUtil.getTrimDimension(cxt, id, GLOBAL_DENSITY);
    }

    public static View trim(Context cxt, int layoutId) {
        return AppUtil.loadTrimLayout(cxt, layoutId, GLOBAL_DENSITY);
    }

    public static View trim(Context cxt, int layoutId, ViewGroup parent) {
        return AppUtil.loadTrimLayout(cxt, layoutId, GLOBAL_DENSITY, parent);
    }

    public static <T> T trim(Context context, Class<T> cls, int extra) {
        // Bit 1 of extra forces the plain context. Bit 2 selects DEFAULT_DENSITY over
        // GLOBAL_DENSITY, so extra 2 mocks at DEFAULT_DENSITY.
        boolean trim = TRIMMED_CONTEXT;
        if (trim && ((extra & 1) != 0)) trim = false; //不脱壳
        boolean id = (extra & 2) == 0; //是否使用全局密度
        // No mock is built when the chosen density already equals the device's.
        if (trim) if (id ? GLOBAL_DENSITY == CoreActivity.DEVICE_DENSITY : DEFAULT_DENSITY == CoreActivity.DEVICE_DENSITY)
            trim = false; //模拟密度与设备密度相同时不启用mock_context
        Object ret = null;
        try {
            // cls needs a public constructor taking one Context; otherwise the exception is logged
            // and null is returned.
            Constructor<T> cct = cls.getConstructor(Context.class);
            if (trim) {
                WebCoreMock wcx = new WebCoreMock(context, id);
                // Density is patched before the constructor runs so the view reads the mock value
                // while it initializes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    wcx.replaceDisplay();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    wcx.replace();
                }
                try {
                    ret = cct.newInstance(wcx);
                } catch (Exception e) {
                    // On failure the patch is undone before rethrowing. On KitKat this happens
                    // only when no deferred instance still holds the mock.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        wcx.recoverDisplay();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && RECOVER_COUNT == 0) {
                        wcx.recover();
                    }
                    throw e;
                }
                // The patch is undone after construction. The view must then be a WebScaledView,
                // or the cast throws and null is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    wcx.recoverDisplay();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat releases matching 4.4 to 4.4.3 the density stays mocked and this
                    // instance is counted until setRecover(true) is called.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.matches("4\\.4(\\.[1-3])*")) {
                        wcx.setRecover(false);
                    } else {
                        wcx.recover();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    wcx.recoverContext(ret);
                }
                ((WebScaledView) ret).setDensity(wcx.getMockDensity());
            } else {
                ret = cct.newInstance(context);
            }
            return cls.cast(ret);
        } catch (Exception e) {
            // Any failure, including a rethrown constructor error, ends here and returns null.
            log.d("trim webview error", e);
        }
        return null;
    }
}
