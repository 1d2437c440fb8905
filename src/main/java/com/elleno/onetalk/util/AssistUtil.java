/*
 * Provides static Android helpers for the app: file sizing and deletion, bitmap decoding, rotation
 * and QR rendering, permission and notification-settings checks, log-file handling, and a router
 * that turns command URLs into screens, calls and web pages. Routing flows from openExtUrl through
 * openExtUrlWithTitle, which fills user placeholders and dispatches on the prefix (rtc:, app:,
 * pkg:, chat:, live:) to openRtc, openInnerApp, openInnerPkg, openChat or openLive, and otherwise
 * to a web app. openRtc then splits into group, meeting and peer calls, and each one regex-parses
 * its query into a JsonModal for the call or meeting page. Hybrid apps share one "hybrid_app"
 * modal held by the activity: openHybridApp adds an entry, recordHybridApp attaches the web view
 * that loaded its url, and closeHybridApp removes it. Several helpers fetch
 * CoreActivity.getActivity(0), so they need that activity to exist.
 */
package com.elleno.onetalk.util;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.DialActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiCloudEntryPage;
import com.elleno.onetalk.view.AuxiDepAuditInfoPage;
import com.elleno.onetalk.view.AuxiDepAuditListPage;
import com.elleno.onetalk.view.AuxiDevAppPage;
import com.elleno.onetalk.view.AuxiMeetingSettingPage;
import com.elleno.onetalk.view.AuxiTalkRecordDetailPage;
import com.elleno.onetalk.view.AuxiTalkRecordPage;
import com.elleno.onetalk.view.AuxiWeChatBindPage;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.tv.PlusAlertDialog;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AssistUtil {
    public static final String TAG = "AssistUtil";

    /**
     * Recursively sums the byte lengths of regular files under file; a directory adds only what
     * its children add. If listFiles returns null for an unreadable directory, that directory
     * counts 0. When clear is true, every entry is deleted after it is measured, so the returned
     * total is the space that was occupied before deletion.
     */
    public static long listFile(File file, boolean clear) {
        long length = 0;
        if (file.isDirectory()) {
            File[] each = file.listFiles();
            if (each != null && each.length > 0) {
                for (File child : each) {
                    length += listFile(child, clear);
                }
            }
        } else {
            length += file.length();
        }
        // Deletion runs after the recursion, so a directory's children are removed before the
        // directory itself. File.delete fails on a non-empty directory, so this post-order is
        // required.
        if (clear) file.delete();
        return length;
    }

    /**
     * Sums only the direct children of file and recurses into each; the root itself is never
     * deleted. A missing path, or one that is not a directory (listFiles gives null), returns 0.
     * Example: a directory holding a.log (10 bytes) and cur.log (5 bytes) with cur "cur" returns
     * 10 and keeps cur.log when clear is true, but returns 15 when clear is false.
     */
    public static long listFile(File file, boolean clear, String cur) {
        if (!file.exists()) return 0;
        File[] each = file.listFiles();
        if (each == null) return 0;
        long length = 0;
        for (File child : each) {
            // Children are skipped only while clearing, so with clear false the matching child is
            // still counted.
            if (clear && cur != null && child.getName().contains(cur)) continue;
            length += listFile(child, clear);
        }
        return length;
    }

    /**
     * Placeholder that adaptScreen substitutes. SCREEN_HD is the prefix used on dense screens, and
     * SCREEN_DP is the density threshold.
     */
    private static final String SCREEN_WILDCARD = "${dp}";
    private static final String SCREEN_HD = "hd_";
    private static final float SCREEN_DP = 2.0F;

    /**
     * Replaces every "${dp}" with "hd_" when the device density is strictly above 2.0, and removes
     * it otherwise. Example: "img/${dp}logo.png" gives "img/hd_logo.png" at density 3.0 and
     * "img/logo.png" at exactly 2.0.
     */
    public static String adaptScreen(String text) {
        String r;
        if (CoreActivity.DEVICE_DENSITY > SCREEN_DP) {
            r = SCREEN_HD;
        } else {
            r = "";
        }
        return text.replace(SCREEN_WILDCARD, r);
    }

    /**
     * The action comes from a string resource. No component is set, so the system resolves the
     * target from that action.
     */
    public static Intent createIntent(Context context) {
        String item = context.getString(R.string.intent_action_notify);
        return new Intent(item);
    }

    /**
     * Enables exactly one launcher alias and disables the rest, which changes the home-screen
     * icon. The chosen name is the "logo" value of the user's app config; an empty or missing
     * value selects names[0]. A name not in the list logs a warning and leaves every alias
     * untouched. Each alias is the component package + ".MainActivity" + name.
     */
    public static void updateLauncherIcon() {
        // TOTAL bounds both loops over names, so it must equal names.length.
        final int TOTAL = 76;
        final String names[] = new String[]{"default",
                "gdsl",
                "gdzrzy",
                "gdxf",
                "gdjmsl",
                "gdsw",
                "jhszsl",
                "gdyj",
                "xjyj",
                "sdyj",
                "hnyj",
                "gddgyj",
                "gdgzbyyj",
                "gdgzyj",
                "gdjmyj",
                "gdqyydyj",
                "gdswyj",
                "gdsznsyj",
                "gdszyj",
                "gdyfyj",
                "gdzhyj",
                "zjzsyj",
                "gdtsyj",
                "gdgzyxyj",
                "gdgzlwyj",
                "gdgzhzyj",
                "gdgzthyj",
                "gdgzhpyj",
                "gdgzpyyj",
                "gdgzhdyj",
                "gdgznsyj",
                "gdgzchyj",
                "gdgzzcyj",
                "gdzhxzyj",
                "gdzhjwyj",
                "gdzhdmyj",
                "gdstyj",
                "gdfsyj",
                "gdfsccyj",
                "gdfsnhyj",
                "gdfssdyj",
                "gdfsgmyj",
                "gdfsssyj",
                "gdsgyj",
                "gdsglcyj",
                "gdsgnxyj",
                "gdzjyj",
                "gdzjljyj",
                "gdzjlzyj",
                "gdzjwcyj",
                "gdzqyj",
                "gdzqshyj",
                "gdjmpjyj",
                "gdjmjhyj",
                "gdjmxhyj",
                "gdjmkpyj",
                "gdjmhsyj",
                "gdjmepyj",
                "gdmmyj",
                "gdmmgzyj",
                "gdmmhzyj",
                "gdmmxyyj",
                "gdhzyj",
                "gdmzyj",
                "gdmzxnyj",
                "gdswlfyj",
                "gdhyyj",
                "gdyjyj",
                "gdyjycyj",
                "gdqyyj",
                "gdqylzyj",
                "gdzsyj",
                "gdczyj",
                "gdjyyj",
                "gdjypnyj",
                "gdyfldyj",
        };//76

        // Needs the activity registered at index 0, because its package manager, settings and
        // logger are used below.
        final CoreActivity main = CoreActivity.getActivity(0);
        PackageManager pm = main.getPackageManager();

        boolean found;
        String selected = null;
        CoreInfo setting = main.getSetting();
        JsonModal userCfg = setting.getUserApps();
        if (userCfg != null) {
            selected = userCfg.optString("logo");
        }

        // An empty string is treated the same as a missing value and falls back to the default
        // alias.
        if (selected == null || selected.length() == 0) {
            selected = names[0];
            found = true;
        } else {
            found = false;
            for (int i = 0; i < TOTAL; i++) {
                if (names[i].equals(selected)) {
                    found = true;
                    break;
                }
            }
        }
        // The early return happens before any component is touched. This keeps an unknown config
        // value from disabling every alias, which would leave the app without a launcher entry.
        if (!found) {
            main.log.d("launcher " + selected + " not found", Logger.LEVEL_WARN);
            return;
        }

        String packName = main.getPackageName();
        for (int i = 0; i < TOTAL; i++) {
            try {
                ComponentName cn = new ComponentName(packName,
                        packName + ".MainActivity" + names[i]);
                // Comparing with the current state avoids redundant enable or disable calls. An
                // alias still in its manifest default state never equals the desired explicit
                // state, so it always gets an explicit setting.
                int current = pm.getComponentEnabledSetting(cn);
                int desired;
                if (names[i].equals(selected)) {
                    desired = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                } else {
                    desired = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                }
                if (current != desired) {
                    main.log.d("launcher " + names[i] + ": " +
                            current + " -> " + desired, Logger.LEVEL_INFO);
                    // DONT_KILL_APP applies the change without the package manager killing the
                    // running process.
                    pm.setComponentEnabledSetting(cn, desired, PackageManager.DONT_KILL_APP);
                }
            } catch (Exception e) {
                // A failure on one alias is logged and the loop goes on, so the other aliases are
                // still updated.
                main.log.d("update launcher error", e);
            }
        }
    }

    /**
     * Encodes url as a qrSize-square QR code and draws a rounded, white-padded logo in its centre.
     * Pixels inside the central window come from a logo tile; all others are black or white from
     * the bit matrix. Example with qrSize 400: logoSize is 50, the logo is scaled to 100x100, the
     * tile is 120x120, and the window covers x and y from 141 to 259. Only WriterException is
     * caught, and it gives null.
     */
    public static Bitmap createQRCodeWithLogo(Resources res, String url, int qrSize, Bitmap logo) {
        try {
            // logoSize is half of the logo's edge, so the logo spans a quarter of the code's
            // width. With qrSize 400 the covered tile is 120x120 of 400x400, about 9% of the area,
            // which error-correction level H is meant to absorb.
            final int logoSize = qrSize / 8;

            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // A zero margin lets the modules fill the whole bitmap with no quiet zone. Callers
            // that need a border must pad the result themselves.
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);

            int[] pixels = new int[qrSize * qrSize];

            int bitmapWidth = bitMatrix.getWidth();
            int bitmapHeight = bitMatrix.getHeight();

            int centerX = bitmapWidth / 2;
            int centerY = bitmapHeight / 2;

            //将logo缩放到指定大小
            Matrix m = new Matrix();
            // Scales each axis independently to exactly 2*logoSize, so a non-square logo is
            // stretched rather than letterboxed.
            m.setScale(logoSize * 2.0F / logo.getWidth(), logoSize * 2.0F / logo.getHeight());
            logo = Bitmap.createBitmap(logo, 0, 0,
                    logo.getWidth(), logo.getHeight(),
                    m, false);

            //创建一个logo大小的背景图
            Bitmap logoBackRound = Bitmap.createBitmap(
                    (logoSize + 10) * 2,
                    (logoSize + 10) * 2,
                    Bitmap.Config.ARGB_8888);

            //利用画布，把logo填充进去
            Canvas canvas = new Canvas(logoBackRound);
            // The tile is filled black before the white rounded rectangle is drawn, so its four
            // corners outside the radius-10 arc stay black in the final code.
            canvas.drawColor(0xFF000000);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0, 0, logoBackRound.getWidth(), logoBackRound.getHeight());
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(rectF, 10, 10, paint);

            //将logo进行圆角处理
            BitmapShader shader = new BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(10, 10);
            // Translating the shader by (10,10) lines the logo texture up with the rectangle that
            // starts at (10,10), giving a 10-pixel white border around the rounded logo.
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            RectF rect = new RectF(10, 10, logo.getWidth() + 10, logo.getHeight() + 10);
            canvas.drawRoundRect(rect, 10, 10, paint);

            //把logo渲染到二维码中间
            for (int y = 0; y < qrSize; y++) {
                for (int x = 0; x < qrSize; x++) {
                    //二维码渲染logo
                    if (x > centerX - logoSize - 10
                            && x < centerX + logoSize + 10
                            && y > centerY - logoSize - 10
                            && y < centerY + logoSize + 10) {
                        // Converts QR coordinates to tile coordinates by subtracting the window
                        // origin (centerX - logoSize - 10). Example with qrSize 400: x=141 maps to
                        // 1 and x=259 maps to 119, both inside the 120-pixel tile.
                        pixels[y * bitmapWidth + x] = logoBackRound.getPixel(
                                x - centerX + logoSize + 10,
                                y - centerY + logoSize + 10);
                    } else {
                        // Outside the logo window, a set module becomes opaque black and a clear
                        // one opaque white.
                        if (bitMatrix.get(x, y)) {
                            pixels[y * qrSize + x] = 0xFF000000;
                        } else {
                            pixels[y * qrSize + x] = 0xFFFFFFFF;
                        }
                    }
                }
            }
            // The tile can be recycled here because its pixels have already been copied into the
            // array.
            logoBackRound.recycle();
            Bitmap bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, qrSize, 0, 0, qrSize, qrSize);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }

    }

    /**
     * Keeps the caches path up to and including its second '/' and appends path. The search starts
     * at index 1, so a leading '/' is skipped. Example: a caches path of "/root/cache" gives
     * prefix "/root/", so ".did" becomes "/root/.did". With no second '/', indexOf gives -1, the
     * prefix is empty and path is used alone. The result is then resolved by AppUtil.getFilePath.
     */
    public static String getWorkPath(Context context, String path) {
        String strWork = context.getString(R.string.file_caches);
        int index = strWork.indexOf('/', 1) + 1;
        String sdCard = strWork.substring(0, index) + path;
        return AppUtil.getFilePath(context, sdCard);
    }

    /**
     * Joins fileName under the caches directory from resources, then resolves it through
     * AppUtil.getFilePath.
     */
    public static String getCachePath(Context context, String fileName) {
        String dirCache = context.getString(R.string.file_caches);
        return AppUtil.getFilePath(context, dirCache + '/' + fileName);
    }

    /**
     * Opens this package's app-details settings screen in a new task. A failure such as a missing
     * settings activity is only logged.
     */
    public static void showAppSettings(CoreActivity main) {
        try {
            Intent t = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + main.getPackageName()));
            t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(t);
        } catch (Exception e) {
            main.log.d("show settings error", Logger.LEVEL_WARN);
        }
    }

    /**
     * Reports whether the app may draw overlay windows. On M and later, Settings.canDrawOverlays
     * is called through reflection. From JELLY_BEAN_MR2 to L, AppOpsManager.checkOp is called with
     * a fixed op code for this uid and package, and only MODE_ALLOWED counts. Older releases
     * return true. Any reflection or invocation failure returns false.
     */
    public static boolean checkOverlay(CoreActivity main) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Class c = Settings.class;
                Method canDrawOverlays = c.getDeclaredMethod("canDrawOverlays", Context.class);
                Boolean result = (Boolean) canDrawOverlays.invoke(null, main);
                return result;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Object ops = main.getSystemService("appops");
                if (ops == null) return false;
                Method opNoThrowMethod = ops.getClass().getMethod("checkOp", int.class, int.class, String.class);
                if (opNoThrowMethod == null) return false;
                // Outside an incoming binder call, Binder.getCallingUid returns the app's own uid,
                // so the check is made for this app.
                int result = (Integer) opNoThrowMethod.invoke(ops, 24, Binder.getCallingUid(), main.getPackageName());
                return (result == AppOpsManager.MODE_ALLOWED);
            } else {
                return true;
            }
        } catch (Exception e) {
            main.log.d("check overlay error", Logger.LEVEL_WARN);
            return false;
        }
    }

    /**
     * On M and later, opens the overlay-permission screen for this package; the action constant is
     * read reflectively. Older releases get the app-details settings screen. Both intents use
     * NEW_TASK, and failures are only logged.
     */
    public static void requestOverlay(CoreActivity main) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Class c = Settings.class;
                Field field = c.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
                Intent intent = new Intent(
                        (String) field.get(null),
                        Uri.parse("package:" + main.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.startActivity(intent);
            } else {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + main.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.startActivity(intent);
            }
        } catch (Exception e) {
            main.log.d("request overlay error", Logger.LEVEL_WARN);
        }
    }

    /**
     * Builds params for a floating window at (left, top). On O and later, apps must use
     * TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT. NOT_FOCUSABLE together with
     * NOT_TOUCH_MODAL sends key events to the window underneath and lets touches outside the
     * overlay pass through.
     */
    public static WindowManager.LayoutParams newOverlay(int width, int height, int left, int top) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width, height, left, top, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        return lp;
    }

    /**
     * Divides by 1024 until the value is below 1024, then formats it with the matching unit;
     * format must take a double followed by a string. Example: 1536 with "%.1f%s" gives "1.5K". A
     * size of 1024^4 or more moves past "G" and throws ArrayIndexOutOfBoundsException. Locale.US
     * keeps '.' as the decimal separator.
     */
    public static String toByteUnit(String format, double size) {
        int index = 0;
        final String units[] = new String[]{"B", "K", "M", "G"};
        while (size >= 1024.0) {
            index++;
            size /= 1024.0;
        }
        return String.format(Locale.US, format, size, units[index]);
    }

    public static String toByteUnit(double size) {
        return toByteUnit("%.1f%s", size);
    }

    /**
     * Chooses a power-of-two inSampleSize so the decoded width is at most reqWidth and the height
     * at most reqHeight, using integer division. The height step starts from the width's result.
     * Example: width 5000 with reqWidth 2000 gives 2 from the loop (2500/2 = 1250 < 2000), then
     * 5000/2 = 2500 > 2000 doubles it to 4, so the decoded width is 1250. A height of 3000 at
     * sample 4 is 750, so no further change.
     */
    public static void calculateSample(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        options.inSampleSize = 1;
        if (options.outWidth > reqWidth) {
            int widthRadio = options.outWidth / 2;
            // The loop halves the size first, so it stops one doubling early. The check after the
            // loop adds that doubling only when the full size still exceeds the limit. Example:
            // 4000 against 2000 stops at 2, because 4000/2 is not greater than 2000.
            while ((widthRadio / options.inSampleSize) >= reqWidth) {
                options.inSampleSize *= 2;
            }
            if ((options.outWidth / options.inSampleSize) > reqWidth) {
                options.inSampleSize *= 2;
            }
        }
        if ((options.outHeight / options.inSampleSize) > reqHeight) {
            int heightRadio = options.outHeight / 2;
            while ((heightRadio / options.inSampleSize) >= reqHeight) {
                options.inSampleSize *= 2;
            }
            if ((options.outHeight / options.inSampleSize) > reqHeight) {
                options.inSampleSize *= 2;
            }
        }
    }

    /**
     * Decodes a file and caps its size. A bounds-only pass reads the dimensions; an image already
     * within the limits is decoded at full size, and a larger one is decoded with a sampled size.
     * A file that cannot be decoded reports -1 for both dimensions, takes the full-size branch,
     * and that decode returns null.
     */
    public static Bitmap decodeBigBitmap(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  // 得到图片的原始大小
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= reqWidth && options.outHeight <= reqHeight) {
            return BitmapFactory.decodeFile(path);
        }

        // 设置为false计算缩放比inSimpleSize
        options.inJustDecodeBounds = false;
        calculateSample(options, reqWidth, reqHeight);
        // 创建一个真正的bitmap
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * Caps both sides at 2000 pixels through the sampled decode.
     */
    public static Bitmap decodeBigBitmap(String path) {
        return decodeBigBitmap(path, 2000, 2000);
    }

    /**
     * Rotates the photo by degrees with bilinear filtering and overwrites the same path as a JPEG
     * at quality 80, whatever the original format. An undecodable file returns without changes.
     * Errors are logged, and afterwards both bitmaps are recycled and the stream closed.
     */
    public static void rotateBitmap(String photoPath, int degrees) {
        Bitmap bitmap = null;
        Bitmap rotaBitmap = null;
        FileOutputStream fos = null;
        try {
            bitmap = BitmapFactory.decodeFile(photoPath);
            if (bitmap == null) return;
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            rotaBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // Opening the stream truncates the original file. Doing it only after the rotated
            // bitmap exists means a decode or rotate failure leaves the file untouched.
            fos = new FileOutputStream(photoPath);
            rotaBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (Exception e) {
            Logger.t(TAG, "rotate bitmap error", e);
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (rotaBitmap != null) {
            rotaBitmap.recycle();
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                Logger.t(TAG, "close error", e);
            }
        }
    }

    /**
     * Returns the uppercase hex SHA-1 of the file's content, or null when the file is missing or
     * the algorithm is unavailable. The bytes pass through a DigestInputStream, so reading alone
     * updates the digest.
     */
    public static String toSHA1(File file) {
        if (!file.exists()) return null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (Exception e) {
            Logger.t(TAG, "SHA1 error", e);
        }
        if (digest == null) return null;

        DigestInputStream dis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            dis = new DigestInputStream(fis, digest);
            // The read loop below has an empty body. Each read feeds its bytes into the digest, so
            // reading to end of stream is all that is needed.
            byte[] buffer = new byte[1024];
            while (dis.read(buffer) != -1) ;
        } catch (Exception e) {
            Logger.t(TAG, "read error", e);
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception e) {
                Logger.t(TAG, "close error", e);
            }
        }
        // digest() completes the hash; LangUtil.toHex converts the bytes, and the result is
        // uppercased.
        return LangUtil.toHex(digest.digest()).toUpperCase();
    }

    /**
     * AppCompat widgets and dialogs need an AppCompat theme. The wrapper supplies one without
     * changing the theme of the context it wraps.
     */
    public static Context newCompactTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_NoActionBar);
    }

    /**
     * The builder uses the given context's own theme, so callers may pass the result of
     * newCompactTheme.
     */
    public static AlertDialog.Builder newCompactBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Wraps the context in the same AppCompat theme as newCompactTheme before creating the
     * builder, so the dialog inflates with AppCompat attributes.
     */
    public static PlusAlertDialog.Builder buildDialog(Context context) {
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_NoActionBar);
        return new PlusAlertDialog.Builder(theme);
    }

    /**
     * Spreads files over nested directories built from the hex string of cid.hashCode(), two hex
     * digits per level, and then appends cid and ext. Example: "abc" hashes to 96354, hex "17862",
     * giving "17/86/2/abc", or "17/86/2/abc.jpg" with ext "jpg". A negative hash has eight hex
     * digits and so four levels. Colliding hashes share a directory, but the full cid keeps the
     * file names apart.
     */
    public static String getPathByCid(String cid, String ext) {
        String hex = Integer.toHexString(cid.hashCode());
        StringBuilder sb = new StringBuilder();
        final int LEN = hex.length();
        for (int i = 0; i < LEN; i++) {
            sb.append(hex.charAt(i));
            if (i % 2 == 1) sb.append('/');
        }
        // With an odd number of hex digits, the last level ends without '/', so one is appended
        // before cid.
        if (sb.charAt(sb.length() - 1) != '/') sb.append('/');
        sb.append(cid);
        if (ext != null) {
            sb.append('.');
            sb.append(ext);
        }
        return sb.toString();
    }

    /**
     * Activity lifecycle callbacks exist from ICE_CREAM_SANDWICH onward. Before that this returns
     * null, and callers must handle it.
     */
    public static CoreFree setLifecycle(CoreActivity main) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new AppLifecycle(main);
        } else {
            return null;
        }
    }

    /**
     * URL-encodes note into the query and uploads zip to the mail endpoint under the "service_url"
     * preference. A null reply counts as a failure and triggers one retry against "service_url2".
     * Returns the reply text, or null if both requests fail.
     */
    public static String sendMail(CoreActivity main, String note, File zip) {
        String text;
        String s = NetA2Mapper.encodeUrl(note);
        text = main.getMainHttp().reqText(
                main.getMainPref().getString("service_url", "https://www.service.example") + "/cgi-bin/mail/send.txt?%s",
                new Object[]{s}, zip);
        if (text == null) {
            text = main.getMainHttp().reqText(
                    main.getMainPref().getString("service_url2", "https://203.0.113.6:2022") + "/cgi-bin/mail/send.txt?%s",
                    new Object[]{s}, zip);
        }
        return text;
    }

    /**
     * The pop flag picks the "pop" or "map" path segment; json is placed in the query, and the
     * request carries an access-token header. The raw reply text is returned.
     */
    public static String mapBoard(final CoreActivity main, final String json, boolean pop) {
        String url = main.getMainPref().getString("service_url", "https://www.service.example") + "/cgi-bin/user/cache/%s.txt?%s";
        String text = main.getMainHttp().reqText(
                url, new Object[]{(pop ? "pop" : "map"), json}, null,
                new String[]{"x-access-token", "YOUR_ACCESS_TOKEN"});
        return text;
    }

    /**
     * Same endpoint family as mapBoard, with the "del" segment and key as the query.
     */
    public static String delBoard(CoreActivity main, String key) {
        String url = main.getMainPref().getString("service_url", "https://www.service.example") + "/cgi-bin/user/cache/del.txt?%s";
        String text = main.getMainHttp().reqText(
                url, new Object[]{key}, null, new String[]{"x-access-token", "YOUR_ACCESS_TOKEN"});
        return text;
    }

    // 启动主界面
    public static boolean startMain(Context context, String push) {
        // If a system phone call is in progress, reports busy for this push instead of showing any
        // UI. On Q and later, where background activity starts are limited, the push data is shown
        // as a floating ghost instead. Otherwise the main activity is launched by action with the
        // push as "extra_push". Only a failed launch returns false.
        if (RtcUtil.isSystemCalling(context)) {
            Logger.t("XG", "notify busy ...", Logger.LEVEL_INFO);
            RtcService.callBusy(context, push);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Logger.t("XG", "notify user ...", Logger.LEVEL_INFO);
            // A null push builds an empty modal from the false argument, the form used throughout
            // this class for a fresh object. "_xg_" and "talk" are dropped before the data is
            // shown.
            JsonModal ava = new JsonModal(push == null ? false : push);
            ava.remove("_xg_");
            ava.remove("talk");
            ChatHandler.showGhost(context, ava, true, 0xFF, 0);
        } else {
            try {
                TaskDispatcher.createUiHandler();
                String item = context.getString(R.string.intent_action_main);
                Intent intent = new Intent(item);
                // NEW_TASK is required because context need not be an Activity, for example when
                // this runs from a receiver.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (push != null) intent.putExtra("extra_push", push);
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.t(TAG, "start error", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Tries up to five ways to start installing the APK and returns true at the first launch that
     * does not throw. A missing file returns true without doing anything. The fallback order is:
     * content URI with a read grant, file URI, the installer activity under two package names, and
     * finally AppInstaller.
     */
    public static boolean installApk(final Context context, final File apk) {
        if (!apk.exists()) return true;
        String mType = "application/vnd.android.package-archive";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // A content URI from the file provider, with FLAG_GRANT_READ_URI_PERMISSION, lets the
            // installer read a private file.
            Uri uri = ExternalFileProvider.getUriForFile(context, apk);
            intent.setDataAndType(uri, mType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "install error", e);
        }
        try {
            Uri uri = Uri.fromFile(apk);
            // NEW_TASK is first added here. From a non-Activity context the first attempt throws,
            // and this one can succeed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, mType);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "install error", e);
        }
        try {
            // The same intent is reused, so the data, the read grant and NEW_TASK from the earlier
            // attempts stay; only the explicit component changes.
            intent.setComponent(new ComponentName(
                    "com.android.packageinstaller", "com.android.packageinstaller" + ".PackageInstallerActivity"));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "install error", e);
        }
        try {
            intent.setComponent(new ComponentName(
                    "com.google.android.packageinstaller", "com.android.packageinstaller" + ".PackageInstallerActivity"));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "install error", e);
        }
        // The last resort installs by path without any intent. Success is decided by
        // AppInstaller.isSuccess on the returned text.
        String result = new AppInstaller(apk.getAbsolutePath()).install();
        Logger.t("AppInstaller", "install result: " + result, Logger.LEVEL_INFO);
        return AppInstaller.isSuccess(result);
    }

    // 读取对应的key
    public static String getMetaData(Context context, String key) {
        // Returns the string value of a manifest <meta-data> key. Null comes back when there is no
        // meta-data bundle, the key is missing, the value is not a string (Bundle.getString yields
        // null for another type), or the lookup throws.
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null)
                return appInfo.metaData.getString(key);
        } catch (Exception e) {
            Logger.t("AssistUtil", "get meta data error", e);
        }
        return null;
    }

    // Webview 调试
    public static void enableWebviewDebugging() {
        // WebView.setWebContentsDebuggingEnabled exists from KITKAT onward. It is called
        // reflectively through a TaskReflex posted to TaskDispatcher, and the log line is written
        // when the task is queued.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        Class[] ptr = new Class[]{boolean.class};
        Object[] arg = new Object[]{Boolean.TRUE};
        TaskReflex task = new TaskReflex(WebView.class, "setWebContentsDebuggingEnabled", ptr, arg);
        TaskDispatcher.postIfNot(task);
        Logger.t("AssistUtil", "Webview Debugging enabled!", Logger.LEVEL_INFO);
    }

    /**
     * Returns everything after the first '?', with no fragment handling. Without '?' the result is
     * null, and with a trailing '?' it is "".
     */
    public static String getUriQueryString(String uriString) {
        int queryStart = uriString.indexOf('?');
        if (queryStart == -1) {
            return null;
        }
        return uriString.substring(queryStart + 1);
    }

    /**
     * Walks the '&'-separated pairs of qs (which must not be null) and returns the raw, undecoded
     * value of the first pair whose name equals key exactly. A name with no '=' yields "", and an
     * absent key yields null. Example with "a=1&flag&b=x=y": "b" gives "x=y" (split at the first
     * '='), "flag" gives "", and "c" gives null.
     */
    public static String getQueryParameter(String qs, String key) {
        int len = qs.length();
        int start = 0;

        while (true) {
            int next = qs.indexOf('&', start);
            int end = next != -1 ? next : len;

            int separator;
            separator = qs.indexOf('=', start);
            // An '=' beyond this pair's end belongs to a later pair, so the pair is treated as a
            // bare name.
            if (separator > end || separator == -1) {
                separator = end;
            }

            // Checks both the length and the region, so key "a" does not match the pair "ab=1".
            if (separator - start == key.length() && qs.regionMatches(start, key, 0, key.length())) {
                if (separator == end) {
                    return "";
                }

                return qs.substring(separator + 1, end);
            }

            if (next == -1) {
                return null;
            }
            start = next + 1;
        }
    }

    /**
     * Opens a file log named by the text after idx. Names of three characters or fewer are
     * ignored. A leading '#' opens the file without appending. Each '$' becomes a date/time
     * conversion on the current time: the first '$' turns into "%t" and each later one into "%<t",
     * which reuses the same argument. Example: "#app-$Y$m$d.log" becomes "app-%tY%<tm%<td.log",
     * which formats to the current year, month and day.
     */
    public static void openFileLog(String str, int idx) {
        String file = str.substring(idx + 1);
        if (file.length() > 3) {
            boolean append = true;
            if (file.charAt(0) == '#') {
                append = false;
                file = file.substring(1);
            }
            idx = file.indexOf('$');
            if (idx != -1) {
                file = file.substring(0, idx) + "%t" + file.substring(idx + 1);
                while ((idx = file.indexOf('$')) != -1) {
                    file = file.substring(0, idx) + "%<t" + file.substring(idx + 1);
                }
                long time = System.currentTimeMillis();
                // Every '$' must be followed by a valid date/time conversion letter, or
                // String.format throws.
                file = String.format(file, time);
            }
            Logger.openFileLog(file, append);
        }
    }

    /**
     * Opens the release log at the path named by a resource. The second argument is true when the
     * file is missing, is at least 1 MiB, or was last modified at least 12 hours (43,200,000 ms)
     * ago.
     */
    public static void openFileLog(Context context) {
        String path = AppUtil.getFilePath(context, context.getString(R.string.file_log_release));
        File file = new File(path);
        final int MAX_SIZE = 1024 * 1024;
        final long MIN_SPAN = 12 * 60 * 60 * 1000;
        boolean renew = !file.exists()
                || (file.length() >= MAX_SIZE)
                || (System.currentTimeMillis() - file.lastModified()) >= MIN_SPAN;
        Logger.openFileLog(path, renew);
    }

    /**
     * Renames a log larger than 10 MiB to the name before its last '.', plus "-" and a
     * yyyyMMddHHmmss timestamp, plus the extension, leaving the original path free. Example:
     * "dir/app.log" becomes "dir/app-<14 digits>.log". The path must contain '.', or substring(0,
     * -1) throws.
     */
    public static void rollLogFile(String path) {
        File file = new File(path);
        final int MAX_SIZE = 10 * 1024 * 1024;
        if (file.exists() && file.length() > MAX_SIZE) {
            int idx = path.lastIndexOf('.');
            // %tY sets the time argument and each %<t reuses it, so all six fields come from one
            // System.currentTimeMillis() value.
            String dst = String.format("%s-%tY%<tm%<td%<tH%<tM%<tS%s",
                    path.substring(0, idx), System.currentTimeMillis(), path.substring(idx));
            file.renameTo(new File(dst));
        }
    }

    /**
     * Writes an empty byte array over an existing file. A missing file is left missing rather than
     * created.
     */
    public static void clearLogFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            byte[] empty = new byte[0];
            DataUtil.copyTo(empty, file, false);
        }
    }

    /**
     * Parses "[audio:]type:uid[?query]" and starts a one-to-one call or meeting. type "appid" maps
     * to "2", "meeting" to "3", and anything else to "1". A meeting opens the settings page first
     * unless noPreset=true. Example: "audio:meeting:123?hd=1" gives audio, payload "3", uid "123",
     * hd 1 and the settings page.
     */
    public static void openPeerRtc(AjwxPort port, String param) {
        boolean isAudio;
        String uid;
        if (param.startsWith("audio:")) {
            param = param.substring(6);
            isAudio = true;
        } else {
            isAudio = false;
        }
        // After the optional prefix, param must contain ':'. Without it idx is -1 and substring(0,
        // -1) throws.
        int idx = param.indexOf(':');
        String type = param.substring(0, idx);
        String str = param.substring(idx + 1);
        if (type.equals("appid")) {
            type = "2";
        } else if (type.equals("meeting")) {
            type = "3";
        } else {
            type = "1";
        }
        String title = null;
        int lang = -1;
        int level = -1;
        int mute = -1;
        int mode = -1;
        boolean noPreset = false;
        boolean quick = false;
        if ((idx = str.indexOf('?')) != -1) {
            String qs = str.substring(idx + 1);
            uid = str.substring(0, idx);
            // Each pattern takes the value between "key=" and the next '&' or the end of qs; group
            // 2 is raw and not URL-decoded. hd, layer and mute accept one digit only, so "hd=12"
            // does not match. mode is parsed with parseInt, so a non-numeric value throws.
            Matcher m = Pattern.compile("(^|&)title=([^&]*)(&|$)").matcher(qs);
            if (m.find()) title = m.group(2);
            if ((m = Pattern.compile("(^|&)mode=([^&]*)(&|$)").matcher(qs)).find()) {
                mode = Integer.parseInt(m.group(2));
                // mode overrides the "audio:" prefix: only mode 1 means audio.
                isAudio = (mode == 1);
            }
            m = Pattern.compile("(^|&)app=([^&]*)(&|$)").matcher(qs);
            // A chat meeting diverts to the chat meeting page before hd, layer, mute, noPreset and
            // quick are read, so those parameters are ignored on this path.
            if (m.find() && "chat".equals(m.group(2)) && "3".equals(type)) {
                JsonModal out = new JsonModal(false);
                out.put("isAudio", isAudio);
                out.put("app", m.group(2));
                out.put("appsid", uid);
                AuxiMeetingSettingPage.openChatMeeting(out);
                return;
            }
            if ((m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(qs)).find()) {
                lang = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)layer=(\\d)(&|$)").matcher(qs)).find()) {
                level = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(qs)).find()) {
                mute = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)noPreset=([^&]*)(&|$)").matcher(qs)).find()) {
                noPreset = Boolean.parseBoolean(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(qs)).find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
        } else {
            uid = str;
        }
        // Default display name used when the query has no title.
        if (title == null) title = "匿名";
        JsonModal params = new JsonModal(false);
        params.put("uid", uid);
        params.put("name", title);
        params.put("isAudio", isAudio);
        params.put("payload", type);
        params.put("talkView", "?*");
        // Optional values are written only when present, because -1 and false mark "not given".
        if (lang != -1) params.put("hd", lang);
        if (level != -1) params.put("layer", level);
        if (mute != -1) params.put("mute", mute);
        if (mode != -1) params.put("mode", mode);
        if (quick) params.put("quick", quick);
        // noPreset only matters for meetings; other types always go straight to RtcUtil.open.
        if ("3".equals(type) && !noPreset) {
            JsonModal misc = new JsonModal(false);
            misc.put("params", params);
            FixUtil.openPage(port, AuxiMeetingSettingPage.class, "进入会议", misc);
        } else {
            RtcUtil.open(port, params);
        }
    }

    /**
     * Parses "[video:]ids[?query]" into a multi-party call. The call is audio unless a "video:"
     * prefix or a mode other than "1" is given. ids is a comma list that the invitees= parameter
     * replaces, and titles are matched to ids by index. Example:
     * "u0123456789ab,1001?title=T1,T2&scene=2" puts the 13-character id into users with name T1
     * and puts "1001" into invitees.
     */
    public static void openGroupRtc(AjwxPort port, String param) {
        String str = param;
        boolean isAudio = true;
        if (str.startsWith("video:")) {
            str = str.substring(6);
            isAudio = false;
        }
        int idx = str.indexOf('?');
        String link = str, title = null;
        int lang = -1;
        int mute = -1;
        boolean quick = false;
        String app = null;
        String appsid = null;
        int chatType = -1;
        int scene = 0;
        String sid = null;
        int callType = 0;
        if (idx != -1) {
            String qs = str.substring(idx + 1);
            link = str.substring(0, idx);
            Matcher m = Pattern.compile("(^|&)title=([^&]*)(&|$)").matcher(qs);
            if (m.find()) title = m.group(2);
            // Here mode is compared as text, so a non-numeric value cannot throw, unlike in
            // openPeerRtc.
            if ((m = Pattern.compile("(^|&)mode=([^&]*)(&|$)").matcher(qs)).find()) {
                String text = m.group(2);
                isAudio = "1".equals(text);
            }
            if ((m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(qs)).find()) {
                lang = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)invitees=([^&]*)(&|$)").matcher(qs)).find()) {
                link = m.group(2);
            }
            if ((m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(qs)).find()) {
                mute = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(qs)).find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)app=([^&]*)(&|$)").matcher(qs)).find()) {
                app = m.group(2);
            }
            if ((m = Pattern.compile("(^|&)appsid=([^&]*)(&|$)").matcher(qs)).find()) {
                appsid = m.group(2);
            }
            if ((m = Pattern.compile("(^|&)chatType=(\\d)(&|$)").matcher(qs)).find()) {
                chatType = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)scene=(\\d)(&|$)").matcher(qs)).find()) {
                scene = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)sid=([^&]*)(&|$)").matcher(qs)).find()) {
                sid = m.group(2);
            }
            if ((m = Pattern.compile("(^|&)callType=(\\d)(&|$)").matcher(qs)).find()) {
                String text = m.group(2);
                callType = Integer.parseInt(text);
            }
        }
        // callType 1 hands the parsed values to the record-detail group check instead of starting
        // a call; titles, mute and the other options are not used.
        if (callType == 1) {
            AuxiTalkRecordDetailPage.checkGroup(
                    CoreActivity.getActivity(-1), sid, app, appsid, isAudio, link);
            return;
        }
        if (title == null) title = "匿名";
        String[] clerks = link.split(",");
        String[] titles = title.split(",");
        // Pads the titles with the default name so every id has one and titles[i] below cannot go
        // out of bounds.
        if (titles.length < clerks.length) {
            String[] names = new String[clerks.length];
            System.arraycopy(titles, 0, names, 0, titles.length);
            for (int i = titles.length; i < clerks.length; i++) {
                names[i] = "匿名";
            }
            titles = names;
        }
        JsonModal out = new JsonModal(false);
        out.put("isAudio", isAudio);
        // Opens the "users" container (true flag) that holds one object per id; each push(false)
        // opens an entry object and its pop closes it. The pop after the loop closes "users".
        out.push("users", true);
        String invitees = null;
        for (int i = 0; i < clerks.length; i++) {
            // 短号码及会议场景下带冒号的地址作为受邀者
            if (clerks[i].length() <= 11 || (scene == 3 && clerks[i].indexOf(':') >= 0)) {
                if (invitees == null) {
                    invitees = clerks[i];
                } else {
                    invitees += "," + clerks[i];
                }
                continue;
            }
            out.push(false);
            out.put("uid", clerks[i]);
            out.put("name", titles[i]);
            out.pop();
        }
        out.pop();
        out.put("talkView", "?*");
        if (lang != -1) out.put("hd", lang);
        if (mute != -1) out.put("mute", mute);
        if (quick) out.put("quick", quick);
        if (invitees != null) out.put("invitees", invitees);
        if (app != null) out.put("app", app);
        if (appsid != null) out.put("appsid", appsid);
        final int TYPE_ONE = 0;
        // peer is set only for an explicit chatType=0 with exactly one id. The default of -1 never
        // sets it.
        if (chatType == TYPE_ONE && clerks.length == 1) {
            out.put("peer", clerks[0]);
        }
        if (scene != 0) {
            out.put("scene", scene);
        }
        // Scene 3 forces audio and passes the whole unsplit title string, overriding the video
        // prefix and mode.
        if (scene == 3) {
            out.put("title", title);
            out.put("isAudio", true);
        }
        if (sid != null) {
            out.put("sid", sid);
        }
        RtcUtil.open(port, out);
    }

    /**
     * Reads accessCode, pinCode, mode, hd, mute and quick from the query and always opens the
     * meeting settings page. The call options sit under "params" and the codes at the top level.
     * Without '?', only isAudio=true is sent.
     */
    public static void openMeetRtc(AjwxPort port, String url) {
        String accessCode = null, pinCode = null;
        boolean isAudio = true;
        int mute = -1;
        boolean quick = false;
        int lang = -1;
        int mode = -1;
        int idx = url.indexOf('?');
        if (idx != -1) {
            String qs = url.substring(idx + 1);
            Matcher m = Pattern.compile("(^|&)accessCode=([^&]*)(&|$)").matcher(qs);
            if (m.find()) accessCode = m.group(2);
            if ((m = Pattern.compile("(^|&)pinCode=([^&]*)(&|$)").matcher(qs)).find()) {
                pinCode = m.group(2);
            }
            if ((m = Pattern.compile("(^|&)mode=([^&]*)(&|$)").matcher(qs)).find()) {
                mode = Integer.parseInt(m.group(2));
                isAudio = (mode == 1);
            }
            if ((m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(qs)).find()) {
                lang = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(qs)).find()) {
                mute = Integer.parseInt(m.group(2));
            }
            if ((m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(qs)).find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
        }
        JsonModal params = new JsonModal(false);
        params.put("isAudio", isAudio);
        if (lang != -1) params.put("hd", lang);
        if (mute != -1) params.put("mute", mute);
        if (mode != -1) params.put("mode", mode);
        if (quick) params.put("quick", quick);

        JsonModal misc = new JsonModal(false);
        misc.put("params", params);
        if (accessCode != null) misc.put("accessCode", accessCode);
        if (pinCode != null) misc.put("pinCode", pinCode);
        FixUtil.openPage(port, AuxiMeetingSettingPage.class, "进入会议", misc);
    }

    // 支持的格式: group:..., call..., meeting?..., 其余按单人通话处理
    public static void openRtc(AjwxPort port, String cmd) {
        // While a call is active, no new call starts. restoreLive may resume the live session
        // named by cmd; otherwise a toast is shown, and its text depends on whether a live session
        // is set up. cmd may be null only on this branch, because the startsWith checks below
        // would throw on null.
        if (RtcUtil.isTalking()) {
            if (cmd == null || !RtcUtil.restoreLive(cmd)) {
                if (LiveUtil.isSetUp()) {
                    CommonUtil.toast("不能加入会议");
                } else {
                    CommonUtil.toast("您正在通话中");
                }
            }
            return;
        }
        AjwxPort main = FixUtil.fixPort(port);
        // Prefixes are checked in order. Example: "call?invitees=1001,1002&mode=1" passes
        // "?invitees=..." to openGroupRtc, where the empty id list is replaced by the invitees
        // list and mode 1 gives audio. "meeting?" commands keep their prefix because openMeetRtc
        // only reads the text after '?'.
        if (cmd.startsWith("group:")) {
            openGroupRtc(main, cmd.substring(6));
        } else if (cmd.startsWith("call")) {
            openGroupRtc(main, cmd.substring(4));
        } else if (cmd.startsWith("meeting?")) {
            openMeetRtc(main, cmd);
        } else {
            openPeerRtc(main, cmd);
        }
    }

    /**
     * Resolves a page path against the configured home through the settings of the activity at
     * index 0.
     */
    public static String getAbsUrlWithHome(String url) {
        CoreActivity main = CoreActivity.getActivity(0);
        CoreInfo setting = main.getSetting();
        return setting.getAbsUrlWithHome(url);
    }

    // 协议: app:url
    public static void openInnerApp(AjwxPort port, String url) {
        // Splits the command at its first '?' into a page name and an optional query, then opens
        // the matching native page, web page or task; unknown names show a toast. Query values
        // read with getQueryParameter are raw, so titles and data are decoded explicitly where
        // used.
        String query = null;
        int idx = url.indexOf('?');
        if (idx != -1) {
            query = url.substring(idx + 1);
            // The length arithmetic equals cutting at idx, so url keeps only the part before '?'.
            url = url.substring(0, url.length() - query.length() - 1);
        }
        if (url.equals("cloud")) {
            FixUtil.openPage(port, AuxiCloudEntryPage.class, null, "云盘", "search", "home_edit3", null);
        } else if (url.equals("audit")) {
            // audit needs a non-empty orgId. Without one, nothing opens and no message is shown.
            // With a uid the info page opens, otherwise the list page.
            String orgId = query != null ? getQueryParameter(query, "orgId") : null;
            if (!TextUtils.isEmpty(orgId)) {
                String uid = getQueryParameter(query, "uid");
                String title = getQueryParameter(query, "title");
                JsonModal misc = new JsonModal(false);
                misc.put("orgId", orgId);
                if (TextUtils.isEmpty(uid)) {
                    if (TextUtils.isEmpty(title)) title = "部门审核";
                    FixUtil.openPage(port, AuxiDepAuditListPage.class, title, "search", "home_edit3", misc);
                } else {
                    if (TextUtils.isEmpty(title)) title = "审核信息";
                    misc.put("uid", uid);
                    FixUtil.openPage(port, AuxiDepAuditInfoPage.class, title, misc);
                }
            }
        } else if (url.equals("dev-app-list")) {
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT2");
            misc.put("text", "内测小程序");
            misc.put("resId", "10");
            FixUtil.openPage(port, AuxiDevAppPage.class, misc, null);
        } else if (url.equals("contacts")) {
            JsonModal params = new JsonModal(false);
            // push followed at once by pop leaves an empty "wrap" object in params.
            params.push("wrap", false);
            params.pop();
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT2");
            misc.put("text", "通讯录");
            misc.put("entry", "onClickHead");
            misc.put("button", "home_edit2");
            url = getAbsUrlWithHome("tab-contacts.html?tab=0");
            FixUtil.openWebPage(port, url, misc, params);
        } else if (url.equals("my")) {
            JsonModal params = new JsonModal(false);
            params.push("wrap", false);
            params.pop();
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT2");
            misc.put("text", "我的");
            misc.put("entry", "onClickHead");
            misc.put("button", "home_edit4");
            url = getAbsUrlWithHome("tab-me.html");
            FixUtil.openWebPage(port, url, misc, params);
        } else if (url.equals("chats") || url.equals("add-home")) {
            JsonModal params = new JsonModal(false);
            params.push("wrap", false);
            params.pop();
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT2");
            misc.put("text", "消息");
            misc.put("entry", "onClickHead");
            misc.put("button", "home_edit1");
            // The command name itself ("chats" or "add-home") is passed as the btn parameter, so
            // the page can tell the two apart.
            url = getAbsUrlWithHome("index.html?tab=0&btn=" + url);
            FixUtil.openWebPage(port, url, misc, params);
        } else if (url.equals("search-chats")) {
            JsonModal params = new JsonModal(false);
            params.push("wrap", false);
            params.pop();
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT2");
            misc.put("text", "消息");
            misc.put("entry", "onClickHead");
            misc.put("button", "home_edit1");
            url = getAbsUrlWithHome("index.html?tab=0&close=1&btn=" + url);
            FixUtil.openWebPage(port, url, misc, params);
        } else if (url.equals("works")) {
            JsonModal params = new JsonModal(false);
            params.push("wrap", false);
            params.pop();
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT1");
            misc.put("text", "工作台");
            url = getAbsUrlWithHome("tab-work.html");
            FixUtil.openWebPage(port, url, misc, params);
        } else if (url.equals("news")) {
            String topic = null, topicTitle = null;
            if (query != null) {
                topic = getQueryParameter(query, "topic");
            }
            // The raw topic value becomes the page's query string itself, followed by "&v=$t".
            // Without a topic, the market page opens with the quickRender option instead.
            if (topic != null) {
                if (query != null) topicTitle = getQueryParameter(query, "topicTitle");
                if (TextUtils.isEmpty(topicTitle)) topicTitle = "动态";
                else topicTitle = NetA2Mapper.decodeUrl(topicTitle);
                url = getAbsUrlWithHome("tab-market.html?" + topic + "&v=$t");
                FixUtil.openWebPage(port, url, topicTitle, null);
            } else {
                JsonModal params = new JsonModal(false);
                params.put("quickRender", "MainRootRender");
                url = getAbsUrlWithHome("tab-market.html");
                FixUtil.openWebPage(port, url, (JsonModal) null, params);
            }
        } else if (url.equals("drawpad")) {
            FixUtil.openDrawPadWithQuery(port, query);
        } else if (url.equals("page")) {
            // page: the title is decoded, or the app name is used when it is empty. data is
            // decoded, parsed as JSON, turned into widgets by MainRootRender.newWidgets, and
            // re-encoded into widget.html?data=. Empty data yields "widget.html?data=".
            String title = null, strData = null;
            if (query != null) title = getQueryParameter(query, "title");
            if (TextUtils.isEmpty(title)) {
                CoreActivity main = FixUtil.fixMain(port);
                title = main.getString(R.string.app_name);
            } else {
                title = NetA2Mapper.decodeUrl(title);
            }
            if (query != null) strData = getQueryParameter(query, "data");
            if (TextUtils.isEmpty(strData)) strData = "";
            else {
                strData = NetA2Mapper.decodeUrl(strData);
                JsonModal data = new JsonModal(strData);
                data = new JsonModal(MainRootRender.newWidgets(data));
                strData = NetA2Mapper.encodeUrl(data.toString());
            }
            url = getAbsUrlWithHome("widget.html?data=" + strData);
            FixUtil.openWebPage(port, url, title, null);
        } else if (url.equals("webview")) {
            String urlParam = null;
            // Takes everything after "url=", including later '&' pairs, so an embedded address
            // keeps its own query. It is decoded before opening.
            if (query != null && (idx = query.indexOf("url=")) != -1) {
                urlParam = query.substring(idx + 4);
            }
            if (urlParam != null) {
                String subUrl = NetA2Mapper.decodeUrl(urlParam);
                FixUtil.openWebApp(port, subUrl, null, false);
            }
        } else if (url.startsWith("miniapp:")) {
            JsonModal params = new JsonModal(false);
            // The id is the text after the 8-character "miniapp:" prefix, and it is handed to the
            // "@notice.miniapp" task with open=true.
            params.put("id", url.substring(8));
            params.put("open", true);
            AjwxUtil.runAjwxTask(FixUtil.fixMain(port), "@notice.miniapp", params, null);
        } else if (url.equals("editMyApp")) {
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT5");
            misc.put("text", "自定义工作台");
            misc.put("entry", "onClickHead");
            misc.put("button", "保存");
            String pageName = "apps-sort.html";
            // Only the exact value "true" opens the widget-editing variant (w=1).
            if (query != null && "true".equals(getQueryParameter(query, "editWidget"))) {
                pageName = "apps-sort.html?w=1";
            }
            pageName = getAbsUrlWithHome(pageName);
            FixUtil.openWebPage(port, pageName, misc, null);
        } else if (url.equals("createGroup")) {
            JsonModal parent = new JsonModal(false);
            parent.put("entry", "group_create");
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT1");
            misc.put("text", "发起群聊");
            String pageName = getAbsUrlWithHome("new-group-a.html");
            FixUtil.openWebPage(port, pageName, misc, null);
        } else if (url.equals("callHistory")) {
            JsonModal misc = new JsonModal(false);
            misc.put("key", "AuxiTitleBarT4");
            misc.put("entry", "tabs_changed");
            // callHistory opens the record page in DialActivity with two tab labels, reporting tab
            // changes through the "tabs_changed" entry.
            misc.put("tabs", new String[]{"所有通话", "未接来电"});
            FixUtil.openPage(port, AuxiTalkRecordPage.class, DialActivity.class, misc, null);
        } else {
            // Unknown commands show a toast, and the same message is passed to OauthHelper.update.
            String msg = "暂不支持";
            CommonUtil.toast(msg);
            OauthHelper.update(msg);
        }
    }

    // 协议: pkg:packageName/activityName/?downloadUrl
    public static void openInnerPkg(CoreActivity main, String url, String appName) {
        // 协议: pkg:packageName[/activityName]/[startUrl][?downloadUrl]
        String pkg, alt = null;
        // Parses pkg[/act]/[path][?downloadUrl=alt]. If there is no '/', or a ':' comes before the
        // first '/', the whole text becomes path with empty pkg and act, by prefixing "//".
        // Example: "a.b/C/?downloadUrl=U" gives pkg "a.b", act "C", alt "U" and a null path.
        String act = null;
        String path = null;

        int idx = url.indexOf('/');
        if (idx == -1 || url.lastIndexOf(':', idx) != -1) {
            url = "//" + url;
            idx = 0;
        }
        pkg = url.substring(0, idx);
        int idx2 = idx + 1;
        idx = url.indexOf('/', idx2);
        if (idx == -1) idx = url.length();
        act = url.substring(idx2, idx);
        idx2 = idx + 1;

        // Everything after "downloadUrl=" (12 characters) is the fallback download address. The
        // character just before it is dropped from path, and a path consisting only of
        // "?downloadUrl=..." becomes null.
        if (idx2 < url.length()) {
            path = url.substring(idx2);
            idx2 = path.indexOf("downloadUrl=");
            if (idx2 != -1) {
                alt = path.substring(idx2 + 12);
                if (idx2 == 1) path = null;
                else path = path.substring(0, idx2 - 1);
            }
        }
        if (pkg.length() == 0) pkg = null;
        if (act.length() == 0) act = null;
        try {
            // With no path, or a path containing "onetalk", an intent is built directly and the
            // path becomes its data. Any other path is handed to AppUtil.openBrowser together with
            // pkg and act.
            if (path == null || path.contains("onetalk")) {
                Intent intent = new Intent();
                if (path != null) {
                    Uri data = Uri.parse(path);
                    intent.setData(data);
                }
                if (pkg != null && act != null) {
                    // An '@' in act means "category@action". A trailing '@', as in act "@",
                    // instead launches the package's launcher activity, found by querying
                    // MAIN/LAUNCHER activities; the text before such a trailing '@' is ignored.
                    // setPackage is applied only when pkg contains '.'.
                    idx = act.indexOf('@');
                    if (idx != -1) {
                        if (pkg.indexOf('.') != -1) {
                            intent.setPackage(pkg);
                        }
                        if (idx == act.length() - 1) {
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setAction(Intent.ACTION_MAIN);
                            List<ResolveInfo> apps = main.getPackageManager()
                                    .queryIntentActivities(intent, 0);
                            // If no launcher activity matches, the intent keeps only its action
                            // and category, and a failed start is handled by the catch below.
                            if (apps.size() > 0) {
                                main.log.d("open: " + pkg + "/" + apps.get(0).activityInfo.name,
                                        Logger.LEVEL_INFO);
                                intent.setClassName(pkg, apps.get(0).activityInfo.name);
                            }
                        } else {
                            intent.addCategory(act.substring(0, idx));
                            intent.setAction(act.substring(idx + 1));
                        }
                    } else {
                        // Without '@', act is taken as a full class name within pkg.
                        intent.setClassName(pkg, act);
                    }
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                main.startActivity(intent);
            } else {
                AppUtil.openBrowser(main, path, null, pkg, act);
            }
        } catch (Exception e) {
            // Any failure to open shows a toast when there is no download address. Otherwise an
            // alert offers a button that calls AppUtil.openBrowser(Context, String) reflectively
            // with alt.
            if (alt == null) {
                CommonUtil.toast("应用无法打开");
            } else {
                Context temp = CoreActivity.getActivity(-1);
                String msg = "无法打开应用，请先安装"
                        + appName + "应用程序";
                CommonUtil.alert(temp, null, msg, "前往下载", new EventReflex(
                        AppUtil.class, "openBrowser", new Class[]{Context.class, String.class},
                        new Object[]{CoreActivity.getActivity(-1), alt}).data(-1));
            }
        }

    }

    /**
     * "uid:<ids>" opens a one-to-one chat (chatType 0, force) with a null url, and any query is
     * ignored. Any other form passes url through with chatType from the query (default 2); force
     * and bot are true only for the value "1". A non-numeric chatType throws.
     */
    public static void openChat(AjwxPort port, String url) {
        String userIds = null;
        boolean force = false, isBot = false;
        int chatType = 2;
        String query = null;
        int idx = url.indexOf('?');
        if (idx != -1) {
            query = url.substring(idx + 1);
            url = url.substring(0, url.length() - query.length() - 1);
        }
        if (url.indexOf("uid:") == 0) {
            chatType = 0;
            force = true;
            userIds = url.substring(4);
            url = null;
        } else if (query != null) {
            String _chatType = getQueryParameter(query, "chatType");
            if (_chatType != null) {
                chatType = Integer.parseInt(_chatType);
            }
            force = "1".equals(getQueryParameter(query, "force"));
            isBot = "1".equals(getQueryParameter(query, "bot"));
        }
        FixUtil.openChatting(port, userIds, url, chatType, force, isBot);
    }

    public static void openLive(AjwxPort port, JsonModal params) {
        LiveUtil.open(port, params);
    }

    /**
     * Without extra options, the live view opens with "setting" set to true.
     */
    public static void openLive(AjwxPort port, CoreActivity main, String param) {
        JsonModal misc = new JsonModal(false);
        misc.put("setting", true);
        openLive(port, main, param, misc);
    }

    /**
     * Strips the query from param and copies hd, layer and mute (one digit each) and quick into
     * misc. misc is created only when a query exists. Without a query the puts below are never
     * reached, so a null misc passes through unchanged.
     */
    public static void openLive(AjwxPort port, CoreActivity main, String param, JsonModal misc) {
        int lang = -1;
        int level = -1;
        int mute = -1;
        boolean quick = false;
        int idx = param.indexOf('?');
        if (idx != -1) {
            if (misc == null) misc = new JsonModal(false);
            String qs = param.substring(idx + 1);
            param = param.substring(0, idx);
            Matcher m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(qs);
            if (m.find()) {
                lang = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)layer=(\\d)(&|$)").matcher(qs);
            if (m.find()) {
                level = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(qs);
            if (m.find()) {
                mute = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(qs);
            if (m.find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
        }
        if (lang != -1) misc.put("hd", lang);
        if (level != -1) misc.put("layer", level);
        if (mute != -1) misc.put("mute", mute);
        if (quick) misc.put("quick", true);

        LiveUtil.open(main, port, param, misc);
    }

    // 地址中的{uid}、{mobile}、{email}会替换为当前用户信息
    public static void openExtUrlWithTitle(AjwxPort port, CoreActivity main, String url, String name) {
        // Fills {uid}, {mobile} and {email} from the current user, using "" for missing contact
        // fields, then dispatches on the scheme prefix. setting.getUid() must not be null, because
        // String.replace throws on a null replacement. name is used only by pkg: (the app name in
        // the install prompt) and by the web-app fallback.
        CoreInfo setting = main.getSetting();
        JsonModal cur = setting.getUserInfo();
        if (cur == null) cur = new JsonModal(false);
        url = url.trim().replace("{uid}", setting.getUid())
                .replace("{mobile}", cur.optString("mobile", ""))
                .replace("{email}", cur.optString("email", ""));
        if (url.startsWith("rtc:")) {
            openRtc(port, url.substring("rtc:".length()));
        } else if (url.startsWith("app:")) {
            openInnerApp(port, url.substring("app:".length()));
        } else if (url.startsWith("pkg:")) {
            openInnerPkg(main, url.substring("pkg:".length()), name);
        } else if (url.startsWith("chat:")) {
            openChat(port, url.substring("chat:".length()));
        } else if (url.startsWith("live:")) {
            openLive(port, main, url.substring("live:".length()));
        } else {
            FixUtil.openWebApp(port, url, name, false);
        }
    }

    public static void openExtUrl(AjwxPort port, CoreActivity main, String url) {
        openExtUrlWithTitle(port, main, url, null);
    }

    public static void openExtUrl(AjwxPort port, CoreActivity main, String url, String title, String appid) {
        // With an appid and a "{ticket}" placeholder, the unmodified url goes to the
        // "@notice.ticket" task. Otherwise {appid} is replaced, and appid must then be non-null,
        // because String.replace throws on a null replacement.
        if (LangUtil.hasLength(appid) && url.contains("{ticket}")) {
            JsonModal params = new JsonModal(false);
            params.put("id", appid);
            params.put("url", url);
            params.put("title", title);
            params.put("open", true);
            AjwxUtil.runAjwxTask(main, "@notice.ticket", params, null);
        } else {
            url = url.replace("{appid}", appid);
            openExtUrlWithTitle(port, main, url, title);
        }
    }

    public static boolean isExtUrl(String url) {
        if (url.startsWith("rtc:")) return true;
        if (url.startsWith("app:")) return true;
        if (url.startsWith("pkg:")) return true;
        if (url.startsWith("chat:")) return true;
        if (url.startsWith("live:")) return true;
        int idx = url.indexOf("://");
        if (idx > 0 && idx < 6) {
            String str = url.substring(0, idx);
            if (str.equals("http")) return true;
            if (str.equals("https")) return true;
            if (str.equals("file")) return true;
        }
        return false;
    }

    public static void openExtApp(CoreActivity main, JsonModal app) {
        JsonModal params = new JsonModal(false);
        params.put("url", app.opt("url"));
        params.put("title", app.opt("title"));
        params.put("appid", app.opt("id"));
        if (app.asModal("vpn") != null) {
            params.put("vpn", app.opt("service"));
            app.pop();
        }
        if (app.asModal("config") != null) {
            if (app.asModal("native") != null) {
                params.put("android", app.opt("android"));
                app.pop();
            }
            app.pop();
        }
        WebCoreView body = main.baseLayout.getWebParent();
        AjwxUtil.runAjwxTask(body, "@notice.open", params, null);
    }

    /**
     * A null or unparsable JSON string does nothing.
     */
    public static void openLaunchApp(CoreActivity main, String json) {
        if (json == null) return;
        JsonModal app = JsonModal.create(json);
        if (app == null) return;
        openExtApp(main, app);
    }

    public static void openHybridApp(final AjwxPort port, final CoreActivity main, final String appid) {
        // The work is queued through TaskDispatcher.push because it makes a blocking "app.info"
        // request.
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                AppUtil.cancelNotification(main);
                Logger.c("open hybrid app: " + appid, Logger.LEVEL_INFO);
                JsonModal shared = (JsonModal) main.getShared("hybrid_app", false);
                if (shared == null) {
                    shared = new JsonModal(false);
                    main.setShared("hybrid_app", shared);
                }
                // An appid that is already present is ignored, so repeated opens of the same app
                // are dropped.
                if (shared.exist(appid)) {
                    Logger.c("hybrid app exist", Logger.LEVEL_WARN);
                    return;
                }
                // A placeholder entry is stored before the network request, so a second open
                // arriving while the request is pending is also rejected.
                shared.put(appid, new JsonModal(false));
                JsonModal result = main.getMainHttp().reqModal("app.info", new String[]{appid}, null);
                if (result != null) {
                    String url = result.optString("url");
                    // The entry may have been removed in the meantime by closeHybridApp. Then the
                    // url is not recorded, but the app still opens.
                    if (shared.asModal(appid) != null) {
                        shared.put("url", url);
                        shared.pop();
                    }
                    openExtUrl(main.baseLayout.getWebParent(), main, url, null, appid);
                } else {
                    Logger.c("get url from appid failed. ", Logger.LEVEL_WARN);
                    // On failure the placeholder is removed, so a later attempt can retry.
                    shared.remove(appid);
                    CommonUtil.toast("暂时无法打开相关内容，请进入应用查看");
                }
            }
        });
    }

    /**
     * For every hybrid entry whose recorded url equals the url just loaded, stores core under
     * "web". This is the link that closeHybridApp uses to find and remove the entry. Non-object
     * values are skipped, and several entries with the same url all get the same view.
     */
    public static void recordHybridApp(WebCoreView core, String url) {
        JsonModal shared = (JsonModal) core.main.getShared("hybrid_app", false);
        if (shared != null) {
            Iterator keys = shared.keys();
            while (keys.hasNext()) {
                String appid = keys.next().toString();
                if (shared.asModal(appid) == null) continue;
                if (TextUtils.equals(shared.optString("url"), url)) {
                    shared.put("web", core);
                }
                shared.pop();
            }
        }
    }

    /**
     * Removes the first entry whose "web" is this exact view (an identity comparison), then stops.
     * The break right after remove keeps the key iterator from being used after the modal has
     * changed.
     */
    public static void closeHybridApp(WebCoreView core) {
        if (core == null) return;
        JsonModal shared = (JsonModal) core.main.getShared("hybrid_app", false);
        if (shared == null) return;
        Iterator keys = shared.keys();
        while (keys.hasNext()) {
            String appid = keys.next().toString();
            if (shared.asModal(appid) == null) continue;
            if (shared.opt("web") != core) {
                shared.pop();
                continue;
            }
            shared.pop();
            shared.remove(appid);
            break;
        }
    }

    /**
     * Handles intents that carry both "ctype" and "extras". The "extras" string is parsed as JSON,
     * and dstAppId is read one level deeper when ctype is "2000". If an id is found, returns
     * {"extras":{"hybridAppId":id,"push":{every intent extra}}}; otherwise null. The first share
     * object is built only for the log line.
     */
    public static String checkHybridApp(Intent intent) {
        if (intent.hasExtra("ctype") && intent.hasExtra("extras")) {
            JsonModal share = new JsonModal(false);
            Bundle bundle = intent.getExtras();
            for (String key : bundle.keySet()) {
                share.put(key, bundle.get(key));
            }
            Logger.c("check hybrid app: " + share.toString(), Logger.LEVEL_WARN);
            String dstAppId = null;
            JsonModal extras = new JsonModal(intent.getStringExtra("extras"));
            if (TextUtils.equals(intent.getStringExtra("ctype"), "2000")) {
                if (extras.asModal("extras") != null) {
                    dstAppId = extras.optString("dstAppId");
                    extras.pop();
                }
            } else {
                dstAppId = extras.optString("dstAppId");
            }
            if (dstAppId != null) {
                share = new JsonModal(false);
                share.push("extras", false);
                share.put("hybridAppId", dstAppId);
                share.push("push", false);
                for (String key : bundle.keySet()) {
                    share.put(key, bundle.get(key));
                }
                share.pop();
                share.pop();
                return share.toString();
            }
        }
        return null;
    }

    public static void openRegNext(CoreActivity main) {
        CoreActivity post = main.getAppActivity();
        WebCoreView body = post.baseLayout.getWebParent();
        // When main is the app activity, the bind page is opened through the "open" task with a
        // title-bar header and post_data. Otherwise the post script is set on the app activity and
        // the page is opened directly.
        if (main == post) {
            JsonModal params = new JsonModal(false);
            params.put("post_data", "ajwx('user.home')");
            params.put("key", AuxiWeChatBindPage.class.getSimpleName());
            params.put("intent", "AuxiActivity");
            params.push("extra", false);
            params.push("head", false);
            params.put("key", "AuxiTitleBarT1");
            params.put("text", "绑定微信号");
            params.pop();
            params.pop();
            AjwxUtil.runAjwxTask(body, "open", params, null);
        } else {
            post.setPost("ajwx('user.home')", null);
            FixUtil.openPage(body, AuxiWeChatBindPage.class, "绑定微信号", null);
        }
    }

    /**
     * Loads apps and then the user data before opening url. The "user.home" post script is set on
     * the app activity last.
     */
    public static void openLoginNext(AjwxPort port, CoreActivity main, String url) {
        AccountUtil.loadApps(main);
        AccountUtil.loadUser(main, "4,5");
        openExtUrl(port, main, url);
        main.getAppActivity().setPost("ajwx('user.home')", null);
    }

    /**
     * 点亮屏幕
     */
    public static void showAnyway(final CoreActivity main) {
        // The window flags turn the screen on, keep it on, and show the activity over the lock
        // screen. From O_MR1 these flags are superseded by setShowWhenLocked and setTurnScreenOn,
        // so both are also called, and a locked keyguard gets a dismiss request whose callbacks
        // only log.
        RtcUtil.stopWait();
        Window wind = main.getWindow();
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            main.setShowWhenLocked(true);
            main.setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardLocked()) {
                km.requestDismissKeyguard(main, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        main.log.d("Keyguard Dismiss Error");
                    }

                    @Override
                    public void onDismissSucceeded() {
                        main.log.d("Keyguard Dismiss Succeeded");
                    }

                    @Override
                    public void onDismissCancelled() {
                        main.log.d("Keyguard Dismiss Cancelled");
                    }
                });
            }
        }
    }

    // 不被扫描到相册
    public static void setNoMedia(Context context, String path) {
        // An empty ".nomedia" file makes media scanners skip the directory. An existing file is
        // left as it is, and the directory itself must already exist.
        String fname = path + File.separatorChar + ".nomedia";
        File file = new File(fname);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                Logger.t(TAG, "create .nomedia error", e);
            }
        }
    }

    // 通知相册扫描
    public static void scanMediaFile(Context ctx, String path) {
        // Asks the media scanner to index a file, or a directory through a separate action string.
        // A missing path is ignored.
        File file = new File(path);
        if (!file.exists()) return;
        String action;
        Uri uri = Uri.fromFile(file);
        if (file.isFile()) {
            action = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE;
        } else {
            action = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
        }
        ctx.sendBroadcast(new Intent(action, uri));
    }

    /**
     * Plays the raw resource voip_2 in a loop on the stream type AudioHelper picks for the current
     * VOIP state. The caller owns the returned player and must stop and release it. Any failure is
     * logged and yields null.
     */
    public static MediaPlayer startCallRingtone(Context context) {
        try {
            Uri res = Uri.parse("android.resource://"
                    + context.getPackageName() + "/raw/voip_2");
            MediaPlayer mp = new MediaPlayer();
            int type = AudioHelper.getStreamType(RtcUtil.isVoipTrack());
            // MediaPlayer needs the stream type set before prepare for it to take effect.
            mp.setAudioStreamType(type);
            mp.setDataSource(context, res);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            return mp;
        } catch (Exception e) {
            Logger.t(TAG, "call ringtone error", e);
        }
        return null;
    }

    /**
     * Plays the default notification sound once. The caller still owns the returned player.
     */
    public static MediaPlayer startOnceRingtone(Context context) {
        try {
            Uri res = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(context, res);
            mp.setLooping(false);
            mp.prepare();
            mp.start();
            return mp;
        } catch (Exception e) {
            Logger.t(TAG, "call ringtone error", e);
        }
        return null;
    }

    public static Vibrator startCallVibrator(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern's first value is the initial off delay and the second the on time: 2 s
        // quiet, then 2 s of vibration. Repeat index 0 loops it until the caller cancels the
        // returned Vibrator.
        long pattern[] = new long[]{2000, 2000};
        vib.vibrate(pattern, 0);
        return vib;
    }

    public static AudioManager.OnAudioFocusChangeListener getAudioFocusListener(final Runnable callback) {
        return new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // The callback runs on any loss of focus, whether it can duck, is transient or is
                // permanent. Focus gains are ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                        focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                        focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Logger.t("AssistUtil", "audio focus changed: " + focusChange, Logger.LEVEL_WARN);
                    if (callback != null) callback.run();
                }
            }
        };
    }

    /**
     * Requests full focus (AUDIOFOCUS_GAIN) for the given stream type and returns true only if it
     * is granted.
     */
    public static boolean requestAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener, int type) {
        int result;
        result = am.requestAudioFocus(listener, type, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The listener must be the same instance passed to requestAudioFocus for the focus to be
     * released.
     */
    public static boolean abandonAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener) {
        int result = am.abandonAudioFocus(listener);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public static String getAgreeUrl(int index) {
        // Index 1 or lower uses no suffix, and a higher index gets a "0" prefix. Example: 2 gives
        // "02" and 12 gives "012".
        String suffix = (index > 1 ? "0" + index : "");
        String url = "http://app.cdn.example/cdn/apps/app/onetalk-agree%s.html";
        url = String.format(url, suffix);
        return url;
    }

    // 复制布局
    public static FrameLayout.LayoutParams copyLayoutParams(FrameLayout.LayoutParams src) {
        // Copies only the size, gravity and the four edge margins; other fields of src are not
        // carried over.
        FrameLayout.LayoutParams dst = new FrameLayout.LayoutParams(
                src.width, src.height, src.gravity);
        dst.leftMargin = src.leftMargin;
        dst.topMargin = src.topMargin;
        dst.rightMargin = src.rightMargin;
        dst.bottomMargin = src.bottomMargin;
        return dst;
    }

    // 开机自启动
    private static boolean showAutostart(CoreActivity main, String pkg) {
        // Starts pkg's launch intent. Any exception while starting is logged and yields false, so
        // the caller can try the next candidate.
        try {
            Intent intent = main.getPackageManager().getLaunchIntentForPackage(pkg);
            main.startActivity(intent);
            return true;
        } catch (Exception e) {
            main.log.d("show auto fail: " + e, Logger.LEVEL_WARN);
            return false;
        }
    }

    /**
     * Starts an explicit component in a new task; a failure yields false, as in the overload
     * above.
     */
    private static boolean showAutostart(CoreActivity main, String pkg, String name) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, name));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(intent);
            return true;
        } catch (Exception e) {
            main.log.d("show auto fail: " + e, Logger.LEVEL_WARN);
            return false;
        }
    }

    /**
     * The lowercased manufacturer string picks an ordered list of candidate settings screens. The
     * first one that starts returns true; otherwise the shared intent is started with that
     * branch's fallback component, or for one branch a fallback action. Unknown manufacturers
     * return false, and so does the branch whose only candidate fails.
     */
    public static boolean showAutostart(CoreActivity main) {
        String brand = Build.MANUFACTURER.toLowerCase();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName comp = null;
        if (brand.equals("huawei") || brand.equals("honor")) {
            if (showAutostart(main, "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")) {
                return true;
            }
            if (showAutostart(main, "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity")) {
                return true;
            }
            comp = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        } else if (brand.equals("xiaomi")) {
            comp = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (brand.equals("vivo")) {
            if (showAutostart(main, "com.iqoo.secure")) {
                return true;
            }
            comp = new ComponentName("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        } else if (brand.equals("oppo")) {
            if (showAutostart(main, "com.coloros.phonemanager")) {
                return true;
            }
            if (showAutostart(main, "com.oppo.safe")) {
                return true;
            }
            if (showAutostart(main, "com.coloros.oppoguardelf")) {
                return true;
            }
            if (showAutostart(main, "com.coloros.safecenter")) {
                return true;
            }
            comp = new ComponentName("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
        } else if (brand.equals("meizu")) {
            comp = new ComponentName("com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity");
        } else if (brand.equals("yulong") || brand.equals("360")) {
            comp = new ComponentName("com.yulong.android.coolsafe",
                    "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity");
        } else if (brand.equals("oneplus")) {
            comp = new ComponentName("com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
        } else if (brand.equals("letv")) {
            if (showAutostart(main, "com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity")) {
                return true;
            }
            // This branch sets an action instead of a component, so comp stays null and the system
            // resolves the target from the action.
            intent.setAction("com.letv.android.permissionautoboot");
        } else if (brand.equals("smartisan")) {
            if (showAutostart(main, "com.smartisanos.security")) {
                return true;
            }
            return false;
        } else if (brand.equals("samsung")) {
            if (showAutostart(main, "com.samsung.android.sm_cn")) {
                return true;
            }
            if (showAutostart(main, "com.samsung.android.sm")) {
                return true;
            }
            comp = new ComponentName("com.samsung.android.sm",
                    "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
        } else {
            return false;
        }
        if (comp != null) {
            intent.setComponent(comp);
        }
        try {
            main.startActivity(intent);
            return true;
        } catch (Exception e) {
            main.log.d("show auto fail: " + e, Logger.LEVEL_WARN);
            return false;
        }
    }

    public static String getSolutionUrl() {
        String url = "http://app.cdn.example/cdn/apps/app/solution.html?";
        // Keys and values alternate in the list, as formatUrl receives them.
        List<String> query = new ArrayList<String>();
        query.add("manufacture");
        query.add(Build.MANUFACTURER);
        query.add("brand");
        query.add(Build.BRAND);
        query.add("model");
        query.add(Build.MODEL);
        query.add("sdk");
        query.add(String.valueOf(Build.VERSION.SDK_INT));
        query.add("release");
        query.add(Build.VERSION.RELEASE);
        query.add("incremental");
        query.add(Build.VERSION.INCREMENTAL);
        query.add("display");
        query.add(Build.DISPLAY);
        url = NetA2Mapper.formatUrl(url, query.toArray(new String[query.size()]));
        // Lowercasing affects the property values and any percent escapes too, and every '+'
        // becomes %20.
        url = url.toLowerCase().replace("+", "%20");
        return url;
    }

    // 是否允许通知
    public static boolean areNotificationsEnabled(Context context) {
        // On N and later the platform answers directly. From KITKAT to M,
        // AppOpsManager.checkOpNoThrow is called reflectively with its OP_POST_NOTIFICATION
        // constant. Reflection failures and older releases assume notifications are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager mgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            return mgr.areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps;
            appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
                        Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so the object passed to get is ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Opens the notification settings that fit the release and returns whether the activity
     * started. O and later use the standard package extra. LOLLIPOP to N use "app_package" and
     * "app_uid" with the same action, since the action constant is a compile-time string inlined
     * into this code. Older releases get the app-details screen.
     */
    public static boolean showNotificationsEnabled(Context context) {
        Intent intent = new Intent();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);

        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 读取重要等级, 滴滴，响铃，浮现
    public static int getNotificationImportance(Context context, String channelId) {
        // Returns the channel's importance, or -1 before O or when the channel does not exist.
        // Platform importance values lie from 0 to 5, with a large negative value for unspecified,
        // so -1 does not collide with them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mgr.getNotificationChannel(channelId);
            if (channel != null) {
                return channel.getImportance();
            }
        }
        return -1;
    }

    /**
     * On O and later, tries the settings screen for this one channel. A failed start, or an older
     * release, falls back to the app's notification settings.
     */
    public static boolean setNotificationImportance(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // 跳转失败时改为打开应用通知设置
            }
        }
        return showNotificationsEnabled(context);
    }

    // 返回压缩的文件数量, 无法创建目录时返回-1
    public static int zipFiles(File zip, String prefix, String files[], String folder) {
        // Each name is appended to prefix, and missing files are skipped. The archive is created
        // only when the first existing file is found, so if none exist nothing is written and 0 is
        // returned. Entry names are folder + base name, so folder should end with '/'. A repeated
        // base name makes putNextEntry throw, which ends the loop through the outer catch.
        int total = 0;
        ZipOutputStream zos = null;
        try {
            for (int i = 0, LEN = files.length; i < LEN; i++) {
                String text = files[i];
                File file = new File(prefix + text);
                if (!file.exists()) continue;
                if (zos == null) {
                    File parent = zip.getParentFile();
                    // If the parent directory cannot be created, -1 is returned before any stream
                    // is opened.
                    if (!parent.exists() && !parent.mkdirs()) return -1;
                    zos = new ZipOutputStream(new FileOutputStream(zip));
                }
                total++;
                ZipEntry entry = new ZipEntry(folder + file.getName());
                zos.putNextEntry(entry);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    int count;
                    final int SIZE = 1024;
                    byte buffer[] = new byte[SIZE];
                    while ((count = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    Logger.t(TAG, "copy error", e);
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        Logger.t(TAG, "close error", e);
                    }
                }
                // The entry is closed even after a copy error, so the next file can start a new
                // entry.
                zos.closeEntry();
            }
        } catch (Exception e) {
            Logger.t(TAG, "zip error", e);
        }
        if (zos != null) {
            try {
                zos.close();
            } catch (Exception e) {
                Logger.t(TAG, "close error", e);
            }
        }
        return total;
    }

    /**
     * Makes the field focusable and clears the window flags that block the soft keyboard, then
     * shows the keyboard once the dialog appears. This method calls show itself and replaces any
     * existing OnShowListener, so call it instead of show rather than after it.
     */
    public static void focueEditText(final AlertDialog dialog, final EditText view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        window.setSoftInputMode(mode);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Context ctx = view.getContext();
                Object obj = ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                InputMethodManager imm = (InputMethodManager) obj;
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    public static void clipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies plain text with a null label as the primary clip.
        ClipData cd = ClipData.newPlainText(null, text);
        cm.setPrimaryClip(cd);
    }

    /**
     * Recent Android releases report this fixed address to apps instead of the real hardware MAC,
     * so it is treated like an empty value.
     */
    private static final String MAC_ZERO = "02:00:00:00:00:00";

    public static boolean isWrongMac(String mac) {
        if (LangUtil.isEmpty(mac)) return true;
        return mac.equals(MAC_ZERO);
    }

    // 保存生成的UUID
    public static String getUniqueId(Context context) {
        // Reads the id from ".did" under the work path and reuses it when it has UUID string
        // shape: 36 characters including '-'. Otherwise a random UUID is generated and saved. If
        // the save fails, the new id is still returned, but a different one will be generated on
        // the next call.
        File dataFile = new File(AssistUtil.getWorkPath(context, ".did"));
        String uuid = DataUtil.readText(dataFile);
        if (!LangUtil.hasText(uuid)
                || uuid.length() != 36 || uuid.indexOf('-') == -1) {
            uuid = UUID.randomUUID().toString();
            if (!DataUtil.copyTo(uuid, dataFile, false)) {
                Logger.t(TAG, "save unique id fail", Logger.LEVEL_WARN);
            }
        }
        return uuid;
    }

    /**
     * Saves data as the "-fit" check file, applies the "cdn" value, and rewrites server addresses
     * from "base". Each address's prefix up to its last "/svc/" becomes base + "/svc/"; for mqtt
     * and rtc the leading "http" becomes "ws", so an https base yields wss. The main check file is
     * then rewritten with "open" and the new addresses, saved, and its reqMap is re-read into
     * setting.
     */
    public static void updateCheckData(Context context, JsonModal data, CoreInfo setting) {
        String fileName = context.getString(R.string.file_main_check) + "-fit";
        File file = new File(AppUtil.getFilePath(context, fileName));
        DataUtil.copyTo(data.toGeneric().toString(), file, false);
        String cdn = data.optString("cdn");
        if (cdn != null) setting.setCdnUrl(cdn);
        String base = data.optString("base");
        if (base != null) {
            base = base + "/svc/";
            // \S+ is greedy, so everything up to the last "/svc/" in the address is replaced.
            setting.setAjaxUrl(setting.getAjaxUrl().replaceAll("^\\S+/svc/", base));
            setting.setSslUrl(setting.getSslUrl().replaceAll("^\\S+/svc/", base));
            setting.setMqttUrl(setting.getMqttUrl().replaceAll("^\\S+/svc/",
                    base.replaceAll("^http", "ws")));
            setting.setRtcUrl(setting.getRtcUrl().replaceAll("^\\S+/svc/",
                    base.replaceAll("^http", "ws")));
        }
        String name = context.getString(R.string.file_main_check);
        String path = AppUtil.getFilePath(context, name);
        String text = DataUtil.readText(path);
        if (text != null) {
            String mas = data.optString("open");
            if (mas != null) {
                // [^\"]+ cannot cross a quote, so each JSON string is rewritten separately, up to
                // its last "/mas".
                text = text.replaceAll("http[^\"]+/mas", mas + "/mas");
            }
            JsonModal out = JsonModal.create(text);
            if (out != null) {
                out.putNotCast("cdnUrl", setting.getCdnUrl());
                out.putNotCast("ajaxUrl", setting.getAjaxUrl());
                out.putNotCast("sslUrl", setting.getSslUrl());
                out.putNotCast("mqttUrl", setting.getMqttUrl());
                out.putNotCast("rtcUrl", setting.getRtcUrl());
                out.putNotCast("fitServers", true);
                DataUtil.copyTo(out.toString(), new File(path), false);
                JsonModal req = out.optModal("reqMap");
                setting.parseA2Map(req);
            }
        }
    }

    // 按服务器配置修正JSON数据
    public static String updateCheckData(Context context, JsonModal data, String origin) {
        // Applies the same "open", "cdn" and "base" rewriting to the JSON text origin and returns
        // the result, without touching files or settings. The addresses are rebuilt from origin's
        // own values, and origin must be non-null and parse as JSON.
        String mas = data.optString("open");
        JsonModal out;
        if (mas != null) {
            origin = origin.replaceAll("http[^\"]+/mas", mas + "/mas");
        }
        out = JsonModal.create(origin);
        String cdn = data.optString("cdn");
        if (cdn != null) {
            out.putNotCast("cdnUrl", cdn);
        }
        String base = data.optString("base");
        if (base != null) {
            base = base + "/svc/";
            out.putNotCast("ajaxUrl", out.optString("ajaxUrl").replaceAll("^\\S+/svc/", base));
            out.putNotCast("sslUrl", out.optString("sslUrl").replaceAll("^\\S+/svc/", base));
            out.putNotCast("mqttUrl", out.optString("mqttUrl").replaceAll("^\\S+/svc/",
                    base.replaceAll("^http", "ws")));
            out.putNotCast("rtcUrl", out.optString("rtcUrl").replaceAll("^\\S+/svc/",
                    base.replaceAll("^http", "ws")));
        }
        out.putNotCast("fitServers", true);
        return out.toString();
    }

    /**
     * Returns the text of the file named by the file_console_op resource. A missing or empty file,
     * or any exception, yields null.
     */
    public static String getConsoleOpScript(Context context) {
        try {
            String path = AppUtil.getFilePath(context, context.getString(R.string.file_console_op));
            String text = DataUtil.readText(path);
            if (LangUtil.isEmpty(text)) return null;
            return text;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same as getConsoleOpScript, for the file named by the file_console_ed resource.
     */
    public static String getConsoleEdScript(Context context) {
        try {
            String path = AppUtil.getFilePath(context, context.getString(R.string.file_console_ed));
            String text = DataUtil.readText(path);
            if (LangUtil.isEmpty(text)) return null;
            return text;
        } catch (Exception e) {
        }
        return null;
    }

    public static final int APP_ERROR = -2;

}
