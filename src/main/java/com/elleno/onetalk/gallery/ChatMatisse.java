/*
 * Opens the Matisse media picker from a TaskActivity, either as a picker or as a preview of one
 * cached image, and reports the outcome through the activity's layout as a "chat_matisse" message.
 * open() installs a new ChatMatisse as the activity's task port before building the picker, so the
 * activity can route the later result to response() or abort through cancel(). Both exits reset
 * Matisse and then post to the front. response() posts the chosen paths joined by tabs, or null
 * when nothing was chosen, and cancel() always posts null.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.social.CommonUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.util.List;
import java.util.Locale;

// 发起Matisse对话框任务, 远程图像根据URL右部加后缀'?size=329984&url=原始地址&src=本地缓存'
public class ChatMatisse implements TaskPort {

	public static final int REQUEST_CHAT_MATISSE = 245;

	private TaskActivity main;
	private ChatMatisse(TaskActivity main) { this.main = main; }
	public static final int MAX = 20;
	public static final String MSG_CHAT_MATISSE = "chat_matisse";
	/**
	 * Returns null when the activity is not a TaskActivity, and both callers then do nothing. The
	 * port is installed first so that the failure paths in matisse() and preview() can fetch it
	 * and cancel it.
	 */
	private static SelectionCreator open(CoreActivity main, int max, String chatId, boolean justPreview) {
		SelectionCreator creator = null;
		if(main instanceof TaskActivity) {
			TaskActivity aTask = (TaskActivity)main;
			aTask.setTaskPort(new ChatMatisse(aTask));
			creator = Matisse.from(main)
					.choose(MimeType.ofAll(), false)
					.theme(com.zhihu.matisse.R.style.Matisse_Dracula)
					.countable(true)
					.maxSelectable(max)
					.gridExpectedSize(main.getResources().getDimensionPixelSize(com.zhihu.matisse.R.dimen.grid_expected_size))
					.restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					.thumbnailScale(0.85f)
					.albumFactory(new ChatAlbumFactory(chatId))
					.justPreview(justPreview);
		}
		return creator;
	}
	public static void matisse(CoreActivity main, int max, String chatId) {
		SelectionCreator creator = open(main, max, chatId, true);
		if(creator == null) return;
		// If launching throws, the port installed by open() is cancelled, which posts a null
		// result, and is then cleared so that no stale port receives later results.
		try { creator.forResult(REQUEST_CHAT_MATISSE); }
		catch (Exception err) {
			CommonUtil.toast(com.elleno.onetalk.app.R.string.error_opening);
			TaskActivity aTask = (TaskActivity) main;
			TaskPort portT = aTask.getTaskPort();
			portT.cancel(); aTask.setTaskPort(null);
			aTask.log.d("open matisse error", err);
		}
	}
	public static void preview(CoreActivity main, int max, String chatId, String path, String local, long size) {
		// With no local file, the cached copy of path is previewed directly. Otherwise the cached
		// local file gets a query carrying the size, the remote path and that path's cache
		// location, e.g. "<cache of local>?size=1024&url=<path>&src=<cache of path>".
		String file = local;
		if(local == null) file = new File(CdnUploadTask.getCachePath(main, path)).getAbsolutePath();
		else {
			file = new File(CdnUploadTask.getCachePath(main, local)).getAbsolutePath();
			file = String.format(Locale.US, "%s?size=%d&url=%s&src=%s", file, size, path, CdnUploadTask.getCachePath(main, path));
		}
		SelectionCreator creator = open(main, max, chatId, true);
		if(creator == null) return;

		// forPreview needs an album and a starting item. The single item is wrapped in an "all"
		// album and is always typed as JPEG with zero size and duration.
		Album album = new Album(Album.ALBUM_ID_ALL, "All", "", 0);
		Item item = new Item("file://" + file, MimeType.JPEG.toString(), 0, 0);
		try { creator.forPreview(REQUEST_CHAT_MATISSE, album, item); }
		catch (Exception err) {
			CommonUtil.toast(com.elleno.onetalk.app.R.string.error_opening);
			TaskActivity aTask = (TaskActivity) main;
			TaskPort portT = aTask.getTaskPort();
			portT.cancel(); aTask.setTaskPort(null);
			aTask.log.d("open matisse error", err);
		}
	}

	@Override
	public void cancel() {
		Matisse.reset();
		main.baseLayout.postToFront(null, MSG_CHAT_MATISSE);
	}
	@Override
	public void response(int requestCode, int resultCode, Intent data) {
		// The port is cleared first so that this instance receives no further results.
		main.setTaskPort(null);
		String result = null;
		if(resultCode == Activity.RESULT_OK) {
			List<String> paths = Matisse.obtainPathResult(data);
			if (paths != null && paths.size() > 0) {
				// Two chosen paths a and b become "a\tb". A non-OK result, or an empty list,
				// leaves result null.
				StringBuilder sbTxt = new StringBuilder();
				for (int i = 0; i < paths.size(); i++) {
					if (i > 0) sbTxt.append("\t");
					sbTxt.append(paths.get(i));
				}
				result = sbTxt.toString();
			}
		}
		Matisse.reset();
		main.baseLayout.postToFront(result, MSG_CHAT_MATISSE);
	}
}
