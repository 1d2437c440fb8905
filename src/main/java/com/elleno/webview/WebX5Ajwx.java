/*
 * Serves script-bridge commands from a WebX5View: each public method takes the view, a JsonModal
 * of arguments and an AjwxTask, and returns either an immediate reply such as "[1]" or the task
 * itself when the reply is posted later. Transfers go to AjaxUtil, dialogs and activity launches
 * go through the hosting CoreActivity, and layout commands add, replace, hide or show tagged child
 * views inside the web view or indexed top views in the activity's BaseLayout. View work is posted
 * through TaskDispatcher, so it runs after the method has returned. Nested argument objects are
 * entered with asModal, ofModal or push, and reads then apply to that object until pop returns to
 * the parent.
 */
package com.elleno.webview;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;
import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.util.AjaxUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.BaseLayout;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogAuxi;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

import java.util.HashMap;
import java.util.Iterator;

public class WebX5Ajwx {
	public String ajax(WebX5View core, JsonModal data, AjwxTask task) {
		String url = data.optString("url");
		if (url == null) {
			// no url: abort the running request
			AjaxUtil.abortHttpReq();
			return "[1]";
		}
		if (url.startsWith("file://")) {
			String fp = url.substring(7);
			fp = AppUtil.getFilePath(core.main, fp);
			return AjaxUtil.runFileReq(fp, data);
		}
		return AjaxUtil.runHttpReq(core.main.getMainHttp(), url, data);
	}

	/**
	 * A missing title falls back to the page title, while an empty title is removed from the
	 * arguments. The dialog is bound to the task through block and the task is returned, so the
	 * reply comes from the task rather than from a string.
	 */
	public Object alert(WebX5View core, JsonModal data, AjwxTask task) {
		String title = data.optString("title", null);
		if (title == null) {
			data.put("title", core.getTitle());
		} else if (title.length() == 0) {
			data.remove("title");
		}
		DialogAuxi.show(core.main, data).block(task);
		return task;
	}

	public String open(WebX5View core, JsonModal data, AjwxTask task) {
		String url = data.optString("url");
		if (url == null) {
			url = data.optString("key");
			if (url == null)
				return null;
		} else if (url.startsWith("auxi://")) {
			url = url.substring(7);
			data.put("key", url);
		} else {
			url = core.getAbsoluteUrl(url);
		}
		if (data.asModal("download") != null) {
			AppUtil.openDownload(core.main, url, data.optString("title"),
					data.optString("desc"), data.optString("dirType"),
					data.optString("subPath"));
			data.pop();
		} else if (data.asModal("browser") != null) {
			AppUtil.openBrowser(core.main, url, data.optString("type"),
					data.optString("packageName"), data.optString("className"));
			data.pop();
		} else if (data.exist("intent")) {
			openIntent(core, url, data);
		}
		return "[1]";
	}
	/**
	 * The class name is the app's package name plus the "intent" value, so package "a.b" and
	 * intent "ui.Main" give "a.b.ui.Main". Launching uses CoreActivity.getActivity(-1), which need
	 * not be core.main. Any failure, such as a missing class, clears the pending post data and is
	 * logged.
	 */
	private void openIntent(final WebX5View core, String url, JsonModal data) {
		final CoreActivity main;
		main = CoreActivity.getActivity(-1);
		try {
			String key, pkg = main.getPackageName();
			key = pkg + '.' + data.getString("intent");
			Class<?> cls = Class.forName(key);
			Intent intent = new Intent(main, cls);
			boolean isApp = CoreActivity.class.isAssignableFrom(cls);
			if (isApp) {
				// The tint extra defaults to true from KitKat (API 19) on, and "tint_flag"
				// overrides that default.
				boolean xflag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
				xflag = data.optBoolean("tint_flag", xflag);
				intent.putExtra("extra_tint", xflag);
				main.setPost(data.optString("post_data"), data.optString("post_target"));
				// The active layer is moved only when the calling view belongs to the launching
				// activity, since the index comes from that activity's BaseLayout.
				if (data.optBoolean("active_layer") && core.main == main) {
					int idx = main.getBaseLayout().getSpecialIndex(core);
					main.setActiveLayer(idx);
				}
				if (QuickActivity.class.isAssignableFrom(cls)) {
					// The url travels in one of three slots: as "key" when a key was given, as
					// "x5" together with the proxy key when "x5" is true (the default), or as
					// "url" with the parent web view's data class name in web_data_type.
					boolean isKey = data.exist("key"), x5 = data.optBoolean("x5", true);
					if (data.asModal("extra") == null)
						data.push("extra", false);
					if (isKey) {
						data.put("key", url);
					} else if (x5) {
						data.put("x5", url);
						data.put("key", core.coreData.getProxyAuxi());
					} else {
						data.put("url", url);
						WebCoreView wv = core.main.getBaseLayout().getWebParent();
						if (wv != null) {
							key = wv.coreData.getClass().getName();
							intent.putExtra("web_data_type", key);
						}
					}
					// The whole argument object is serialised into extra_data, so any value
					// written above reaches the started activity.
					intent.putExtra("extra_data", data.toGeneric().toString());
					data.pop();
				}
				// These static flags are set before every CoreActivity start; fadeIn and fadeOut
				// default to false.
				CoreActivity.TRANSITION_START_FLAG = true;
				CoreActivity.TRANSITION_START_FADE = data.optBoolean("fadeIn");
				CoreActivity.TRANSITION_FINISH_FADE = data.optBoolean("fadeOut");
				// A flags value of 0 leaves the intent's flags untouched.
				int flags = data.optInt("flags");
				if (flags != 0)
					intent.setFlags(flags);
				// post_code 0 means a plain start; any other value requests a result with that
				// code.
				int code = data.optInt("post_code");
				if (code == 0) {
					main.startActivity(intent);
				} else {
					main.startActivityForResult(intent, code);
				}
			} else {
				// Classes outside CoreActivity are started plainly, with none of the options above
				// applied.
				main.startActivity(intent);
			}
		} catch (Exception e) {
			main.setPost(null, null);
			core.log.d("open intent error", e);
		}
	}

	public String back(final WebX5View core, JsonModal data, AjwxTask task) {
		// The view is marked closed at once, while finishing the activity is handed to
		// TaskDispatcher.postIfNot instead of being called here.
		core.setClosed(true);
		TaskDispatcher.postIfNot(new Runnable() {
			@Override
			public void run() {
				core.main.finish();
			}
		});
		return "[1]";
	}

	/**
	 * Everything runs in a posted task and "[1]" is returned at once. A null argument object loads
	 * the home url. Inline "data" wins over "url": its base defaults to homeUrl, the fail url is
	 * made absolute and the encoding defaults to UTF-8.
	 */
	public String load(final WebX5View core, final JsonModal data, AjwxTask task) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				if (data != null && data.optBoolean("clear"))
					core.clearCache(true);
				String html = data != null ? data.optString("data") : null;
				if (html != null) {
					String base = data.optString("base");
					if (base == null) {
						base = core.homeUrl;
					} else {
						base = core.getAbsoluteUrl(base);
					}
					String fail = data.optString("fail");
					if (fail != null)
						fail = core.getAbsoluteUrl(fail);
					String type = data.optString("mime");
					String code = data.optString("encoding", "UTF-8");
					core.loadDataWithBaseURL(base, html, type, code, fail);
					return;
				}
				String url = data != null ? data.optString("url") : null;
				if (url == null) {
					url = core.homeUrl;
				} else if (!url.startsWith("javascript:")) {
					url = core.getAbsoluteUrl(url);
				}
				HashMap<String, String> headers = null;
				if (data != null && data.asModal("headers") != null) {
					// Once "headers" is current, length and keys describe the header object, so
					// every key/value pair is copied; an empty header object yields no map and a
					// plain loadUrl.
					if (data.length() > 0) {
						headers = new HashMap<String, String>();
						Iterator<?> it = data.keys();
						while (it.hasNext()) {
							String key = it.next().toString();
							headers.put(key, data.optString(key));
						}
					}
					data.pop();
				}
				if (headers != null) {
					core.loadUrl(url, headers);
				} else {
					core.loadUrl(url);
				}
			}
		});
		return "[1]";
	}
	/**
	 * Handles one command or, with "list", each element in turn: ofModal(0) first, then for each
	 * later entry pop back and ofModal(ix). Type "$t" sends an entry to the activity's top layer,
	 * any other type is the tag of an inner view. "[1]" is posted through the task only after all
	 * entries ran.
	 */
	public Object layout(final WebX5View core, final JsonModal data, final AjwxTask task) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				boolean isList = data.asModal("list") != null;
				int cc = isList ? data.length() : 1;
				if (isList)
					data.ofModal(0);
				for (int ix = 0; ix < cc; ++ix) {
					if (ix > 0) {
						data.pop();
						data.ofModal(ix);
					}
					String url = data.optString("url"), ext;
					if (url == null) {
						url = data.optString("key");
					} else if (url.startsWith("auxi://")) {
						url = url.substring(7);
						// The stripped name is written as "key" because layoutInnerView creates a
						// view only when a key exists.
						data.push("key", url);
					} else {
						url = core.getAbsoluteUrl(url);
					}
					ext = data.optString("type");
					if (ext != null && ext.equals("$t")) {
						layoutTop(core.main, core, url, data);
					} else {
						layoutInner(core, ext, url, data);
					}
				}
				if (task != null)
					task.post("[1]");
			}
		});
		return task;
	}

	/**
	 * Without a url, exactly one of remove, hide, gone or show is acted on, each naming a tag.
	 * With a url the type is the tag, and "check" names a tag whose existing view blocks the
	 * replacement.
	 */
	private void layoutInner(WebX5View core, String key, String url, JsonModal data) {
		if (url == null) {
			if (data.exist("remove")) {
				key = data.getString("remove");
				replaceInnerView(core, key, null, null);
			} else if (data.exist("hide")) {
				key = data.getString("hide");
				changeInnerView(core, key, -1);
			} else if (data.exist("gone")) {
				key = data.getString("gone");
				changeInnerView(core, key, 0);
			} else if (data.exist("show")) {
				key = data.getString("show");
				changeInnerView(core, key, 1);
			}
			return;
		}
		if (key == null)
			return;
		if (data.exist("check")) {
			String check = data.getString("check");
			if (changeInnerView(core, check, 2) != 0)
				return;
		}
		replaceInnerView(core, key, url, data);
	}

	/**
	 * Sizes are scaled against the web view. A positive "overTop" lifts the view above the top
	 * edge by that amount and turns off clipping in the parent so it can draw there. With left 10
	 * and width 100 the right edge is 110.
	 */
	private View layoutInnerView(WebX5View core, String key, String url, JsonModal data) {
		final boolean isHidden =  data.optBoolean("isHidden");
		final int left = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
		int top = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
		if (data.exist("overTop")) {
			top = core.getScaledSize(data.getInt("overTop"));
			if (top > 0) {
				((ViewGroup)core.getParent()).setClipChildren(false);
				top = -top;
			}
		} else {
			top = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
		}
		final int y = top;
		int width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
		int height = core.getScaledSize(data.optInt("height"), core.getHeight(), true);
		View view = null;
		if (data.exist("key")) {
			view = core.main.getView(url, core, width, height, data);
			if (view != null) {
				// The view is added invisible with its bounds preset, then laid out again in a
				// posted task and shown unless "isHidden" is set.
				view.setVisibility(View.INVISIBLE);
				final View child = view;
				final int right = width + left, bottom = height + y;
				view.setLeft(left);
				view.setRight(right);
				view.setTop(y);
				view.setBottom(bottom);
				core.addView(view);
				TaskDispatcher.post(new Runnable() {
					@Override
					public void run() {
						child.layout(left, y, right, bottom);
						if (!isHidden)
							child.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		return view;
	}

	/**
	 * The old view with the same tag is removed and, if it is a WebView or CoreFree, destroyed. A
	 * null url removes only. The new view gets the tag so later hide, show and check calls find
	 * it.
	 */
	private void replaceInnerView(WebX5View core, String key, String url, JsonModal data) {
		View old = core.findViewWithTag(key);
		if (old != null) {
			core.removeView(old);
			if (old instanceof WebView) {
				((WebView) old).destroy();
			} else if (old instanceof CoreFree) {
				((CoreFree) old).destroy();
			}
		}
		if (url == null)
			return;
		View view = layoutInnerView(core, key, url, data);
		if (view != null)
			view.setTag(key);
	}
	private View getViewRecursive(WebX5View web, String key) {
		return web.findViewWithTag(key);
	}
	/**
	 * Index -1, 0 and 1 set invisible, gone and visible and return 0. Any other index only probes:
	 * 2 for an AuxiPost, 1 for any other view, 0 when nothing carries the tag.
	 */
	private int changeInnerView(WebX5View core, String key, int index) {
		View view = getViewRecursive(core, key);
		if (view == null)
			return 0;
		switch (index) {
		case -1:
			if (view.getVisibility() != View.INVISIBLE)
				view.setVisibility(View.INVISIBLE);
			break;
		case 0:
			if (view.getVisibility() != View.GONE)
				view.setVisibility(View.GONE);
			break;
		case 1:
			if (view.getVisibility() != View.VISIBLE)
				view.setVisibility(View.VISIBLE);
			break;
		default:
			if (view instanceof AuxiPost)
				return 2;
			return 1;
		}
		return 0;
	}

	/**
	 * Entry point for an activity without a web view: the key is read from the arguments, no
	 * handle is passed and true is returned at once.
	 */
	public Object layout(final CoreActivity main, final JsonModal data, final AjwxTask task) {
		String key;
		key = data.optString("key");
		layoutTop(main, null, key, data);
		return true;
	}
	/**
	 * With a key, an optional "check" index blocks the replacement when a top view exists there;
	 * without one, remove, hide, gone or show name a top-view index.
	 */
	private void layoutTop(CoreActivity main, Object handle, String key, JsonModal data) {
		if (key != null) {
			if (data.exist("check")) {
				int idx = data.getInt("check");
				if (changeTopView(main, idx, 2) != 0)
					return;
			}
			replaceTopView(main, handle, key, data);
		} else if (data.exist("remove")) {
			replaceTopView(main, null, null, data);
		} else if (data.exist("hide")) {
			int idx = data.getInt("hide");
			changeTopView(main, idx, -1);
		} else if (data.exist("gone")) {
			int idx = data.getInt("gone");
			changeTopView(main, idx, 0);
		} else if (data.exist("show")) {
			int idx = data.getInt("show");
			changeTopView(main, idx, 1);
		}
	}
	private void replaceTopView(CoreActivity main, Object handle, String key, JsonModal data) {
		BaseLayout bl = main.getBaseLayout();
		if (key == null) {
			int idx = data.getInt("remove");
			bl.removeTopView(idx);
			return;
		}
		int w, h, vw, vh;
		int left, top;
		left = WebCoreMock.getGlobalSize(data.optInt("left"), bl.getWidth(), false);
		top = WebCoreMock.getGlobalSize(data.optInt("top"), bl.getHeight(), false);
		// A negative size makes the view get created at the full BaseLayout size, while the layout
		// params receive the negative value as given, and -1 there is MATCH_PARENT.
		vw = WebCoreMock.getGlobalSizeIfPositive(data.optInt("width", -1));
		w = vw < 0 ? bl.getWidth() : vw;
		vh = WebCoreMock.getGlobalSizeIfPositive(data.optInt("height", -1));
		h = vh < 0 ? bl.getHeight() : vh;
		View view = main.getView(key, handle, w, h, data);
		if (view != null) {
			// index defaults to -1 and is passed with "replace" to addTopView, which decides where
			// the view is inserted.
			int idx = data.optInt("index", -1);
			boolean replace = data.optBoolean("replace");
			FrameLayout.LayoutParams lp;
			lp = new FrameLayout.LayoutParams(vw, vh);
			lp.leftMargin = left;
			lp.topMargin = top;
			bl.addTopView(view, lp, idx, replace);
		}
	}
	/**
	 * Uses the same codes as changeInnerView, but finds the view by its index in the BaseLayout.
	 */
	private int changeTopView(CoreActivity main, int index, int flag) {
		BaseLayout bl = main.getBaseLayout();
		View view = bl.getTopView(index, false);
		if (view == null)
			return 0;
		switch (flag) {
		case -1:
			if (view.getVisibility() != View.INVISIBLE) {
				view.setVisibility(View.INVISIBLE);
			}
			break;
		case 0:
			if (view.getVisibility() != View.GONE) {
				view.setVisibility(View.GONE);
			}
			break;
		case 1:
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
			break;
		default:
			if (view instanceof AuxiPost)
				return 2;
			return 1;
		}
		return 0;
	}
}
