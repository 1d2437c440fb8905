/*
 * Keeps the web UI app info current. A single shared instance polls the app.info request on a
 * worker thread every thirty minutes, stores changed info in settings and in the user's uiapp.json
 * cache, and, unless the app home is preset, derives new home and login URLs. When the version
 * string changes, run() is posted through TaskDispatcher; when it runs on the main looper it shows
 * an upgrade dialog. Either button restarts polling. close() interrupts the thread and clears the
 * instance, which also ends the loop.
 */
package com.elleno.onetalk.util;

import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class UiAppUpdate implements Runnable
    , DialogInterface.OnClickListener
{
    /**
     * Worker thread running the poll loop; non-null means one is active, which update(true) checks
     * to avoid starting a second one.
     */
    private Thread task;
    /**
     * Poll interval of 1800 * 1000 ms, thirty minutes.
     */
    private static final long INTERVEL = 1800 * 1000;
    private static UiAppUpdate INSTANCE;

    public UiAppUpdate()
    {
    }

    /**
     * Sets the home URL and derives the login page beside it by stripping the fragment and query
     * and replacing the last path segment, so /app/index.html?x=1#/home becomes /app/login.html.
     */
    private void updateUrl(CoreInfo settings, JsonModal info)
    {
        String url = info.optString("url");
        if(LangUtil.isEmpty(url)) return;
        settings.setUiAppHome(url);
        String login = url.replaceAll("#\\S+", "")
                .replaceAll("\\?\\S+", "")
                .replaceAll("\\/[^\\/]*$", "/login.html");
        settings.setUiAppLogin(login);
    }

    private boolean updateConfig()
    {
        CoreActivity main = CoreActivity.getActivity(0);
        if(main == null) return false;
        CoreInfo settings = main.getSetting();
        if(settings == null) return false;

        boolean preset = settings.isUiAppPreset();
        JsonModal info = settings.getUiAppInfo();
        // On first use the cached uiapp.json seeds the info; text that is not a JSON object is
        // ignored.
        if(info == null) {
            String text = DataUtil.readText(settings.getUserCacheDir(
                    settings.getUid(), "uiapp.json"));
            if(!LangUtil.hasJsonObject(text)) text = null;
            info = new JsonModal(text != null ? text : false);
            if(text != null && !preset) updateUrl(settings, info);
            settings.setUiAppInfo(info);
        }

        // 运行时更新数据
        JsonModal data = main.getMainHttp()
                .reqModal("app.info", new String[]{"OneTalkWeb"}, null);
        if(data == null || LangUtil.isEmpty(data.optString("url"))) {
            return false;
        }
        String text = data.toString();
        // Unchanged info is neither saved nor reported.
        if(text.equals(info.toString())) return false;
        settings.setUiAppInfo(data);
        DataUtil.copyTo(text, settings.getUserCacheDir(
                settings.getUid(), "uiapp.json"), false);
        if(!preset) updateUrl(settings, data);

        String local = info.optString("version");
        String remote = data.optString("version");
        // Info with the same or a missing version is saved silently; only a differing version
        // returns true and triggers the prompt.
        if(local == null || remote == null || local.equals(remote)) return false;
        return true;
    }

    @Override
    public void run()
    {
        if(TaskDispatcher.isMainLooper()) {
            String msg = "新版本已就绪";
            AssistUtil.buildDialog(CoreActivity.getActivity(0))
                    .setTitle("界面升级")
                    .setMessage(msg)
                    .setPositiveButton(R.string.alert_update_positive, this)
                    .setNegativeButton(R.string.alert_update_negative, this)
                    .setCancelable(false)
                    .show();
            return;
        }

        Logger.c("ui update start", Logger.LEVEL_INFO);
        // The sleep comes first, so the first poll runs thirty minutes after start. The loop ends
        // when an update is found, when close() clears INSTANCE, or when the interrupt breaks the
        // sleep.
        try { while(INSTANCE != null) {
            Thread.sleep(INTERVEL);
            if(updateConfig()) {
                TaskDispatcher.post(this);
                break;
            }
        } Logger.c("ui update close", Logger.LEVEL_INFO);
        } catch (Exception e) {
            Logger.c("ui update close", e instanceof InterruptedException
                ? Logger.LEVEL_INFO : e);
        }
        // Clearing task lets update(true) or the dialog start a fresh thread.
        this.task = null;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            CoreActivity main = CoreActivity.getActivity(0);
            CoreInfo settings = main.getSetting();
            updateUrl(settings, settings.getUiAppInfo());

            MainRootRender.showHome();
        }
        // Both buttons restart polling, because the loop ended when the update was found.
        this.task = TaskDispatcher.start(INSTANCE, "Ui-Update");
    }

    public static void update(boolean loop) {
        if(INSTANCE == null) INSTANCE = new UiAppUpdate();
        // Checks once on the calling thread, before any loop starts.
        INSTANCE.updateConfig();
        if(!loop) return;
        if(INSTANCE.task != null) return;
        INSTANCE.task = TaskDispatcher.start(INSTANCE, "Ui-Update");
    }

    public static void close() {
        if(INSTANCE == null) return;
        if(INSTANCE.task != null) {
            INSTANCE.task.interrupt();
        }
        INSTANCE = null;
    }
}
