/*
 * Runs the native side of a web bridge, where each public method takes a web view or activity, a
 * JsonModal of arguments and an AjwxTask, and returns "[1]", null, a request result or the task
 * itself. ajax serves file, assets and http requests. open routes to a download, the browser, an
 * activity intent or a new layer. back and load act on the calling view. layout adds, removes,
 * shows, hides or reloads child views in three places: the inner slots of a web view, the children
 * of the root wrap and the activity's top views. Most view work is posted through TaskDispatcher,
 * and the code uses asModal, ofModal and pop on a JsonModal to step into nested entries and back
 * out, so their order matters.
 */
package com.elleno.view;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.util.AjaxUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ajwx core accessor;
 * */
public class WebCoreAjwx {
	public static final String AUXILIARY_PROTOCOL = "auxi://";
	
	/**
	 * Picks the request kind from the url scheme and returns whatever the matching AjaxUtil runner
	 * returns.
	 */
	public String ajax(WebCoreView core, JsonModal ajax, AjwxTask task) {
		String url = ajax.optString("url");
		
		// With no url the call goes to AjaxUtil.abortHttpReq and still reports "[1]".
		if(url == null) {
			AjaxUtil.abortHttpReq();
			return "[1]";
			
		} else if(url.startsWith("file://")) {
			String file = url.substring(7);
			String path = AppUtil.getFilePath(core.main, file);
			
			return AjaxUtil.runFileReq(path, ajax);
			
		} else if(url.startsWith("assets://")) {
			String file = url.substring(9);
			
			return AjaxUtil.runAssetsReq(file, ajax);
		}
		
		// Every other url, relative ones included, goes to runHttpReq with the client from
		// core.main.getMainHttp().
		return AjaxUtil.runHttpReq(core.main.getMainHttp(), url, ajax);
	}

	/**
	 * Shows a dialog and returns the task rather than a string, because the dialog is handed the
	 * task through block and the answer comes later.
	 */
	public Object alert(final WebCoreView core, JsonModal alert, AjwxTask task) {
		String title = alert.optString("title", null);
		
		// A missing title falls back to the page title, while an empty title removes the key so
		// the dialog shows none.
		if(title == null) {
			alert.put("title", core.getTitle());
		} else if(title.length() == 0) {
			alert.remove("title");
		}
		
		DialogAuxi.show(core.main, alert).block(task);
		return task;
	}
	
	/**
	 * open layer or download, intent;
	 * */
	public String open(final WebCoreView core, final JsonModal data, AjwxTask task) {
		// The target is resolved from url first, then from key; when both are absent nothing is
		// opened and null is returned.
		String key, url = data.optString("url");
		if(url == null) {
			key = data.optString("key");
			if(key == null) {
				return null;
			}
			
		} else if(url.startsWith(AUXILIARY_PROTOCOL)) {
			key = url.substring(AUXILIARY_PROTOCOL.length());
			data.put("key", key);
			
		} else { // make absolute url;
			key = core.getAbsoluteUrl(url);
		}
		
		// Final copy so the anonymous Runnable below can capture the resolved target.
		final String layerUrl = key;
		// The reads of title, desc, dirType and subPath that follow asModal are taken as coming
		// from the download entry, and pop must follow so later reads see the outer data again.
		JsonModal download = data.asModal("download");
		if(download != null) {
			AppUtil.openDownload(core.main, layerUrl, 
				data.optString("title"),
				data.optString("desc"), 
				data.optString("dirType"),
				data.optString("subPath"));
			data.pop(); // remove download;
			
		} else if(data.asModal("browser") != null) {
			try {
				AppUtil.openBrowser(core.main, layerUrl, data.optString("type"), 
					data.optString("packageName"), data.optString("className"));
			} catch(Exception e) {
				String tag = "com.elleno.view.WebCoreAjwx#open";
				AppUtil.callErrorTracer(tag, e);
			}
			data.pop();
			
		} else if(data.exist("intent")) {
			if(AppUtil.openDelegate == null
				|| AppUtil.openDelegate.clone().datas(new Object[]{core, data, task}).invoke() == null) {
				openIntent(core, layerUrl, data);
			}
		} else {
			// With none of download, browser or intent given, a new layer is opened, posted
			// through TaskDispatcher rather than built inline.
			TaskDispatcher.post(new Runnable() {
				public void run() {
					openLayer(core, layerUrl, data);
				}
			});
		}
		return "[1]";
	}
	
	/**
	 * Activity-level entry point that opens relative to the activity's root web view.
	 */
	public String open(CoreActivity main, JsonModal data, AjwxTask task) {
		return open(main.getWebRoot(), data, task);
	}
	
	/**
	 * Starts an activity named in data.intent, passing post data, extras and transition flags, or
	 * posts a notification for it.
	 */
	private void openIntent(WebCoreView core, String url, JsonModal data) {
		WebCoreView root = core;
		// main starts as CoreActivity.getActivity(-1) and may be swapped for core.main below;
		// whichever it ends up as holds the post data and starts the intent.
		CoreActivity main = CoreActivity.getActivity(-1);
		
		try {
			String name = main.getPackageName() +".";
			String intent = data.getString("intent");
			// The class name is the package plus the intent value, e.g. package "com.example.app"
			// and intent "ui.Detail" give "com.example.app.ui.Detail"; an unknown class throws
			// into the catch.
			Class<?> activity = Class.forName(name + intent);
			Intent inst = new Intent(main, activity);
			if(CoreActivity.class.isAssignableFrom(activity)) {
				boolean tint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
				// tint_flag defaults to true from KitKat (API 19) up and to false below it.
				inst.putExtra("extra_tint", data.optBoolean("tint_flag", tint));
				
				String postData = data.optString("post_data");
				String postTarget = data.optString("post_target");
				// Post data is stored on main before the start so the new activity can pick it up.
				main.setPost(postData, postTarget);
				
				// active_layer only applies when the caller belongs to main; an inner view is
				// looked up by its parent's layer index.
				if(data.optBoolean("active_layer") && core.main == main) {
					WebCoreView fr = core instanceof WebInnerView ? core.parent : root;
					int front = main.getBaseLayout().getWebIndex(fr);
					main.setActiveLayer(front);
					
				} else if(core.main.getTaskId() != main.getTaskId()) {
					if(data.optInt("flags") == 0) {
						if(postData != null || postTarget != null) {
							main.setPost(null, null);
							core.main.setPost(postData, postTarget);
						}
						main = core.main;
					}
				}
				
				// QuickActivity targets get the request itself as extra_data; an existing extra
				// entry is reused, otherwise one is pushed.
				if(QuickActivity.class.isAssignableFrom(activity)) {
					boolean quick = data.exist("key");
					if(data.asModal("extra") == null) {
						data.push("extra", false);
					}
					// With a key the key is overwritten by the resolved target; without one the
					// target goes in url and web_data_type carries the class name of
					// core.coreData.
					if(quick) {
						data.put("key", url); //替换为绝对路径或及完整URL;
					} else {
						data.put("url", url);
						inst.putExtra("web_data_type", core.coreData.getClass().getName());
					}
					// The code treats both branches above as leaving data inside the extra entry,
					// so that entry is what is serialized here and pop then returns to the outer
					// data.
					inst.putExtra("extra_data", data.toGeneric().toString());
					data.pop();
				}
				
				// With a pending entry the intent is delivered through a notification and the
				// method returns early, so transition flags, flags and post_code are not applied.
				JsonModal pending = data.asModal("pending");
				if(pending != null) {
					Object[] param = new Object[]{data.opt("title"), 
						data.opt("content"), data.opt("badge"), data.opt("full"), 
						data.opt("channel") };
					AppUtil.sendNotification(main, data.optInt("id", 0), inst, 
						data.optString("content"), param);
					data.pop(); // remove pending;
					return;
				}
				// Static transition flags on CoreActivity are set just before the start so they go
				// with this launch.
				CoreActivity.TRANSITION_START_FLAG = true;
				CoreActivity.TRANSITION_START_FADE = data.optBoolean("fadeIn");
				CoreActivity.TRANSITION_FINISH_FADE = data.optBoolean("fadeOut");
				
				int flags = data.optInt("flags");
				// Zero leaves the Intent's default flags.
				if(flags != 0) inst.setFlags(flags);
				
				int postCode = data.optInt("post_code");
				// A non-zero post_code starts for a result, which Android delivers back to main's
				// onActivityResult with that code.
				if(postCode == 0) {
					main.startActivity(inst);
				} else {
					main.startActivityForResult(inst, postCode);
				}
			} else {
				// Classes outside CoreActivity get a bare intent with no extras, post data or
				// transition flags.
				main.startActivity(inst);
			}
		} catch(Exception e) {
			// Clears the post on whichever activity main refers to at the time of the failure, so
			// stale post data is not left behind.
			main.setPost(null, null); // reset post on error;
			core.log.d("open intent error", e);
		}
	}
	
	/**
	 * Builds a WebLayerView over the base layout from the options in data.
	 */
	private void openLayer(WebCoreView core, String url, JsonModal data) {
		// hasScroll, hasQuick and isWait default to true, isHidden to false, smooth to 5 and
		// switchRatio to 0.
		boolean hasScroll = data.optBoolean("hasScroll", true);
		boolean hasQuick = data.optBoolean("hasQuick", true);
		boolean isWait = data.optBoolean("isWait", true);
		boolean isHidden = data.optBoolean("isHidden"); // default false;
		
		int smooth = data.optInt("smooth", 5); // default is 5;
		float switchRatio = (float)data.optDouble("switchRatio", 0.0);
		
		int align = data.optInt("align");
		int direction = data.optInt("direction");
		
		long duration = data.optLong("duration");
		int interpolator = data.optInt("interpolator");
		
		int minitrim = data.optInt("minitrim");
		String postData = data.optString("post_data", null);
		String postTarget = data.optString("post_target", null);
		
		ViewGroup base = core.main.getBaseLayout();
		int width = base.getWidth();
		int height = base.getHeight();
		
		// Position and size are scaled against the base layout's width and height; the third
		// argument is false for left and top and true for width and height.
		int left = core.getScaledSize(data.optInt("left"), width, false);
		int top = core.getScaledSize(data.optInt("top"), height, false);
		int cusW = core.getScaledSize(data.optInt("width"), width, true);
		int cusH = core.getScaledSize(data.optInt("height"), height, true);
		
		// The layer view comes from WebCoreMock.trim, and its port and data objects are created by
		// the caller's coreData for that new view.
		WebLayerView view = WebCoreMock.trim(core.main, WebLayerView.class, 0);
		view.onLoad(url, false, hasScroll, hasQuick, core, core.coreData.createWebCorePort(view),
			core.coreData.createWebCoreData(view), data, isWait, isHidden, postData, postTarget,
			smooth, switchRatio, align, direction, duration, interpolator, minitrim, cusW, cusH, left, top);
	}
	
	/**
	 * back layer;
	 * */
	public String back(final WebCoreView core, JsonModal data, AjwxTask task) {
		// The closed flag is set at once, while the teardown itself is deferred through postIfNot.
		core.setClosed(true);
		TaskDispatcher.postIfNot(new Runnable() {
			public void run() {
				// A root view finishes its activity, a layer runs its back animation and an inner
				// view is detached from its parent.
				if(core instanceof WebRootView) {
					core.main.finish(); // finish root;
				} else if(core instanceof WebLayerView) {
					((WebLayerView)core).getLayerAnimation().backView();
				} else if(core instanceof WebInnerView) {
					WebInnerView web = (WebInnerView)core;
					// The parent's reference is cleared first so it no longer points at a view
					// that is about to be destroyed.
					web.parent.clearInnerRef(web);
					ViewGroup wrap = web.getWrap();
					// With no wrap the inner view sits directly in its parent and is removed and
					// destroyed itself; otherwise its wrap is removed instead.
					if(wrap == null) {
						((ViewGroup)core.getParent()).removeView(core);
						core.destroy(); // destroy webView;
						
					} else {
						((ViewGroup)wrap.getParent()).removeView(wrap);
						if(wrap instanceof CoreFree) {
							((CoreFree)wrap).destroy(); // clear web view;
						}
					}
				}
			}
		});
		
		return "[1]";
	}
	
	/**
	 * Loads inline content or a url into the calling view on a posted task; data may be null,
	 * which reloads homeUrl.
	 */
	public String load(final WebCoreView core, final JsonModal data, AjwxTask task) {
		TaskDispatcher.post(new Runnable() {
			public void run() {
				boolean clear = data != null ? data.optBoolean("clear") : false;
				if(clear) core.clearCache(true);
				
				String tmp, content = data != null ? data.optString("data") : null;
				// Inline content is loaded with base defaulting to homeUrl and fail made absolute
				// when given.
				if(content != null) {
					tmp = data.optString("base");
					String base = tmp == null ? core.homeUrl : core.getAbsoluteUrl(tmp);
					tmp = data.optString("fail");
					String fail = tmp == null ? null : core.getAbsoluteUrl(tmp);
					
					String mime = data.optString("mime");
					// Encoding defaults to UTF-8 and mime stays null when absent.
					String encoding = data.optString("encoding", "UTF-8");
					core.loadDataWithBaseURL(base, content, mime, encoding, fail);
				} else {
					tmp = data != null ? data.optString("url") : null;
					// A missing url loads homeUrl; a javascript: url is passed as is, and any
					// other url goes through getAbsoluteUrl.
					String url = tmp == null ? core.homeUrl : (
						tmp.startsWith("javascript:") ? tmp : core.getAbsoluteUrl(tmp)
					);
					
					HashMap<String, String> headers = null;
					// Each key in the headers entry becomes a request header; an empty entry
					// leaves headers null, but pop still runs to leave the entry.
					if(data != null && data.asModal("headers") != null) {
						if(data.length() > 0) {
							headers = new HashMap<String, String>();
							for(Iterator<?> it = data.keys(); it.hasNext();) {
								tmp = it.next().toString();
								String val = data.optString(tmp);
								headers.put(tmp, val);
							}
						}
						data.pop(); // remove module headers;
					}
					
					if(headers != null) {
						core.loadUrl(url, headers);
					} else {
						core.loadUrl(url);
					}
				}
			}
		});
		return "[1]";
	}
	
	/**
	 * layout inner, top or pack views; data may hold a list of items;
	 * */
	public Object layout(final WebCoreView core, final JsonModal data, final AjwxTask task) {
		TaskDispatcher.post(new Runnable() {
			public void run() {
				String key, type;
				
				int len;
				// Without a list, data itself is the only item; with one, len is the item count
				// and ofModal(0) enters the first item.
				if(data.asModal("list") == null) {
					len = 1;
				} else {
					len = data.length();
					data.ofModal(0);
				}
				
				for(int i = 0; i < len; ++i) {
					// Each later item first pops out of the previous one and then enters item i.
					if(i > 0) {
						data.pop();
						data.ofModal(i);
					}
					
					// Unlike open, a missing url and key leaves key null, which makes the item a
					// command rather than an add.
					String url = data.optString("url");
					if(url == null) {
						key = data.optString("key");
						
					} else if(url.startsWith(AUXILIARY_PROTOCOL)) {
						key = url.substring(AUXILIARY_PROTOCOL.length());
						data.push("key", key);
						
					} else { // make absolute url;
						key = core.getAbsoluteUrl(url);
					}
					
					type = data.optString("type");
					if(type != null) {
						// "$t" goes to the activity's top views with this view as owner; "$p" goes
						// to the root wrap and is ignored when the parent is not a WebRootWrap.
						if(type.equals("$t")) {
							layoutTop(core.main, core, key, data);
							continue;
						} else if(type.equals("$p")) {
							ViewGroup wrap = (ViewGroup)core.getParent();
							if(wrap instanceof WebRootWrap) {
								layoutPack(core, key, data, wrap);
							}
							continue;
						}
					}
					
					layoutInner(core, type, key, data);
				}
				// Posts "[1]" to the task, when one is given, after the last item.
				if(task != null) {
					task.post("[1]");
				}
			}
		});
		return task;
	}
	
	/**
	 * With a url it adds or replaces the view named by type; without one it runs the first command
	 * key present, in the order below.
	 */
	private void layoutInner(WebCoreView core, String type, String url, JsonModal data) {
		if(url != null) { // add view;
			// Adding needs a type, so a url without one does nothing.
			if(type == null) {
				return;
			}
			// check names an existing view; if it is found the add is skipped, so repeated calls
			// do not stack views.
			if(data.exist("check")) {
				String name = data.getString("check");
				if(changeInnerView(core, name, 2) != 0) {
					return;
				}
			}
			replaceInnerView(core, type, url, data);
			
		} else if(data.exist("remove")) {
			String name = data.getString("remove");
			replaceInnerView(core, name, null, null);
			
		} else if(data.exist("hide")) {
			String name = data.getString("hide");
			changeInnerView(core, name, -1);
		
		} else if(data.exist("gone")) {
			String name = data.getString("gone");
			changeInnerView(core, name, 0);
		
		} else if(data.exist("show")) {
			String name = data.getString("show");
			changeInnerView(core, name, 1);
		
		} else if(data.exist("load")) {
			String name = data.getString("load");
			loadInnerView(core, name, 0);
		
		} else if(data.exist("reload")) {
			String name = data.getString("reload");
			loadInnerView(core, name, 1);
		
		} else if(data.exist("release")) {
			String name = data.getString("release");
			loadInnerView(core, name, 2);
		
		} else if(data.exist("scrollTo") && core.innerPager != null && core.innerPager instanceof WebPagerWrap) {
			int page = data.getInt("scrollTo");
			((WebPagerWrap)core.innerPager).scrollToPager(page);
		}
	}
	
	/**
	 * Creates web views for the urls; with no wrap only the first is created and returned, while
	 * with a wrap each url becomes a child of it and null is returned.
	 */
	private View layoutInnerView(WebCoreView core, String[] urls, boolean base, boolean hasScroll,
		boolean hasQuick, JsonModal data, int width, int height, int left, int top,
		boolean isWait, boolean isHidden, boolean isWrap, ViewGroup wrap, String innerClass) {
		
		// innerClass "Chat" loads the class named CoreActivity.VIEW_PREFIX + ".Chat" through
		// createInnerClass; without it plain WebInnerView is used.
		String key = innerClass != null ? CoreActivity.VIEW_PREFIX + "." + innerClass : null;
		Class<WebInnerView> type = key != null ? //load inner by class type;
			WebInnerView.createInnerClass(key) : WebInnerView.class;
		for(String url : urls) { // without a group, only the first view is created and returned;
			if(isWrap) {
				// isWrap puts the view in a WebInnerWrap carrying background color and an optional
				// background view from coreData.
				int bgColor = data.optInt("backgroundColor");
				boolean hasBackground = data.optBoolean("hasBackground");
				boolean hasGif = data.optBoolean("hasGif");
				
				WebInnerWrap ww = new WebInnerWrap(core.main);
				ww.setInnerClass(type);
				
				View bg = hasBackground ? core.coreData.getBackground(hasGif) : null;
				ww.onLoad(url, base, hasScroll, hasQuick, core, data, wrap, width, height, 
					left, top, isWait, isHidden, bgColor, bg);
				if(wrap == null) return ww;
				
			} else {
				WebInnerView iv = WebCoreMock.trim(core.main, type, 0);
				iv.onLoad(url, base, hasScroll, hasQuick, core, core.coreData.createWebCorePort(iv),
					core.coreData.createWebCoreData(iv), data, null, wrap, width, height, left, top,
					isWait, isHidden);
				if(wrap == null) return iv;
			}
		}
		return null;
	}
	
	/**
	 * Computes geometry from data, sets up or tears down the pager group, then builds either a
	 * native view (when key is set) or web views.
	 */
	private View layoutInnerView(WebCoreView core, String type, String url, JsonModal data) {
		boolean isHidden = data.optBoolean("isHidden");
		
		int left = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
		core.getScaledSize(data.optInt("top"), core.getHeight(), false);
		int top;
		// overTop places the view above the top edge: a scaled value of 30 gives top -30, and
		// clipping is turned off on the caller's parent so it stays visible.
		if(data.exist("overTop")) {
			top = core.getScaledSize(data.getInt("overTop"));
			if(top > 0) {
				((ViewGroup)core.getParent()).setClipChildren(false); //can over parent view;
				top = -top;
			}
		} else {
			top = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
		}
		int width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
		int height = core.getScaledSize(data.optInt("height"), core.getHeight(), true);
		
		// Types starting with "pager" group pages in a WebPagerWrap unless isGroup is false.
		boolean isPager = type.startsWith("pager");
		boolean isGroup = false;
		String[] list = null;
		if(isPager) {
			isGroup = data.optBoolean("isGroup", true);
			if(isGroup) {
				// An innerPager that is not a WebPagerWrap is removed and destroyed so a group can
				// take its place.
				if(core.innerPager != null && !(core.innerPager instanceof WebPagerWrap)) {
					core.removeView(core.innerPager);
					
					if(core.innerPager instanceof WebView) {
						((WebView)core.innerPager).destroy();
					} else if(core.innerPager instanceof CoreFree) {
						((CoreFree)core.innerPager).destroy();
					}
					core.innerPager = null;
				}
				// The group is created only once; later pager calls reuse it, so switchRatio,
				// pagerChanged and the group geometry come from the first call.
				if(core.innerPager == null) {
					WebPagerWrap group = new WebPagerWrap(core.main);
					float switchRatio = (float)data.optDouble("switchRatio", 0.0);
					String pagerChanged = data.optString("pagerChanged", null);
					
					group.onLoad(switchRatio, isHidden, data.optBoolean("hasGroupScroll", true),
						width, height, left, top, core, pagerChanged);
					core.innerPager = group;
				}
				JsonModal alist = data.asModal("pagerList");
				// Each pagerList entry is appended to url, e.g. url "page/" with entries "a.html"
				// and "b.html" gives "page/a.html" and "page/b.html".
				if(alist != null) {
					int len = data.length();
					list = new String[len];
					for(int i = 0; i < len; ++i) {
						list[i] = url + data.optString(i);
					}
					data.pop();
				}
				
			} else if(core.innerPager != null) {
				core.removeView(core.innerPager);
				
				if(core.innerPager instanceof WebView) {
					((WebView)core.innerPager).destroy();
				} else if(core.innerPager instanceof CoreFree) {
					((CoreFree)core.innerPager).destroy();
				}
				core.innerPager = null;
			}
		}
		
		View iv;
		// With key, main.getView supplies a native view, added to the group's linear layout or
		// straight onto the caller at left and top.
		if(data.exist("key")) {
			iv = core.main.getView(url, core, width, height, data);
			if(iv != null) {
				if(isHidden) iv.setVisibility(View.INVISIBLE);
				
				if(isGroup) {
					WebPagerWrap wrap = (WebPagerWrap)core.innerPager;
					wrap.getLinear().addView(iv, width, height);
				} else {
					AppUtil.addView(core, iv, left, top, width, height);
				}
			}
		} else {
			boolean hasScroll = data.optBoolean("hasScroll", true);
			boolean hasQuick = data.optBoolean("hasQuick", true);
			boolean isWait = data.optBoolean("isWait", true);
			boolean isWrap = data.optBoolean("isWrap");
			String innerClass = data.optString("innerClass");
			
			if(list == null) {
				list = new String[]{ url };
			}
			// In a group, isHidden applies to the group rather than the pages, and the group's
			// linear layout is the wrap so every page is created.
			iv = layoutInnerView(core, list, false, hasScroll, hasQuick, data,
				width, height, left, top, isWait, isGroup ? false : isHidden,
				isWrap, isGroup ? ((WebPagerWrap)core.innerPager).getLinear() : null, innerClass);
		}
		// For a group the group itself is returned and stored, not a page.
		return isGroup ? core.innerPager : iv;
	}
	
	/**
	 * Replaces the view in a named slot; a null url only removes, and a removed view is destroyed
	 * when it is a WebView or CoreFree.
	 */
	private void replaceInnerView(WebCoreView core, String type, String url, JsonModal data) {
		// body, foot and alert each have their own field; the old view is removed and destroyed
		// before the new one is laid out.
		if(type.equalsIgnoreCase("body")) {
			if(core.innerBody != null) {
				core.removeView(core.innerBody);
				if(core.innerBody instanceof WebView) {
					((WebView)core.innerBody).destroy();
				} else if(core.innerBody instanceof CoreFree) {
					((CoreFree)core.innerBody).destroy();
				}
				core.innerBody = null;
			}
			if(url != null) {
				core.innerBody = layoutInnerView(core, type, url, data);
			}
		} else if(type.equalsIgnoreCase("foot")) {
			if(core.innerFoot != null) {
				core.removeView(core.innerFoot);
				if(core.innerFoot instanceof WebView) {
					((WebView)core.innerFoot).destroy();
				} else if(core.innerFoot instanceof CoreFree) {
					((CoreFree)core.innerFoot).destroy();
				}
				core.innerFoot = null;
			}
			if(url != null) {
				core.innerFoot = layoutInnerView(core, type, url, data);
			}
		} else if(type.equalsIgnoreCase("alert")) {
			if(core.innerAlert != null) {
				core.removeView(core.innerAlert);
				if(core.innerAlert instanceof WebView) {
					((WebView)core.innerAlert).destroy();
				} else if(core.innerAlert instanceof CoreFree) {
					((CoreFree)core.innerAlert).destroy();
				}
				core.innerAlert = null;
			}
			if(url != null) {
				core.innerAlert = layoutInnerView(core, type, url, data);
			}
		} else if(type.startsWith("pager")){
			if(url != null) {
				View view = layoutInnerView(core, type, url, data);
				if(view != core.innerPager) {
					core.innerPager = view;
				}
			} else if(core.innerPager != null) {
				if(core.innerPager instanceof WebPagerWrap) {
					WebPagerWrap wrap = (WebPagerWrap)core.innerPager;
					// "pager:2" removes page 2 and "pager:active" the active page; negative
					// indexes count from the end, so "pager:-1" with 3 pages removes index 2.
					int idx = type.indexOf(':');
					if(idx > 0) {
						ViewGroup ll = wrap.getLinear();
						idx = type.endsWith(":active") ? wrap.getActiveIndex() 
							: Integer.parseInt(type.substring(idx + 1));
						if(idx < 0) idx += ll.getChildCount();
						if(idx >= 0 && idx < ll.getChildCount()) {
							View pv = ll.getChildAt(idx);
							ll.removeViewAt(idx);
							if(pv instanceof WebView) {
								((WebView)pv).destroy();
							} else if(pv instanceof CoreFree) {
								((CoreFree)pv).destroy();
							}
							// Removing the last page removes and destroys the group and clears
							// innerPager.
							if(ll.getChildCount() == 0) {
								core.removeView(wrap);
								wrap.destroy();
								core.innerPager = null;
							}
						}
					} else {
						// A plain "pager" type removes the whole group.
						core.removeView(wrap);
						wrap.destroy();
						core.innerPager = null;
					}
				} else {
					core.removeView(core.innerPager);
					if(core.innerPager instanceof WebView) {
						((WebView)core.innerPager).destroy();
					} else if(core.innerPager instanceof CoreFree) {
						((CoreFree)core.innerPager).destroy();
					}
					core.innerPager = null;
				}
			}
		} else {
			// Any other type is a slot keyed by view tag: the tagged view is replaced and the new
			// one gets the type as its tag.
			View view = core.findViewWithTag(type);
			if(view != null) {
				core.removeView(view);
				if(view instanceof WebView) {
					((WebView)view).destroy();
				} else if(view instanceof CoreFree) {
					((CoreFree)view).destroy();
				}
			}
			if(url != null) {
				view = layoutInnerView(core, type, url, data);
				if(view != null) view.setTag(type);
			}
		}
	}
	
	/**
	 * get view by name;
	 * if multi views has same key, this can find first;
	 * 
	 * @return null,view,WebInnerWrap
	 * */
	private View getViewRecursive(WebCoreView web, String key) {
		// Matches are case-insensitive for self, body, foot and alert, while the pager, parent and
		// layer prefixes are case-sensitive.
		if(key.equalsIgnoreCase("self")) {
			return web;
		} else if(key.equalsIgnoreCase("body")) {
			return web.innerBody;
		} else if(key.equalsIgnoreCase("foot")) {
			return web.innerFoot;
		} else if(key.equalsIgnoreCase("alert")) {
			return web.innerAlert;
		} else if(key.startsWith("pager")) {
			if(web.innerPager == null) {
				return null;
			} else if(web.innerPager instanceof WebPagerWrap) {
				WebPagerWrap wrap = (WebPagerWrap)web.innerPager;
				int idx = key.indexOf(':'); // idx wrap;
				if(idx > 0) {
					if(key.endsWith(":active")) { // active idx;
						return wrap.getActivePager();
					}
					ViewGroup ll = wrap.getLinear();
					idx = Integer.parseInt(key.substring(idx + 1));
					if(idx < 0) idx += ll.getChildCount();
					if(idx >= 0 && idx < ll.getChildCount()) {
						return ll.getChildAt(idx);
					} else {
						return null;
					}
				} else {
					return web.innerPager;
				}
			} else {
				return web.innerPager;
			}
		} else if(key.startsWith("parent")) {
			int idx = key.indexOf('.');
			if(idx > 0) {
				return getViewRecursive(web.parent, key.substring(idx + 1));
			} else {
				return web.parent;
			}
		} else if(key.startsWith("layer")) {
			// "layer:-1.body" takes the last layer in the base layout's web list and resolves
			// "body" on it; "layer" alone returns the base layout.
			int idx = key.indexOf(':'); //layer:int.key
			if(idx > 0) {
				ArrayList<WebCoreView> list = web.main.getBaseLayout().getWebList();
				int ex = key.indexOf('.', idx);
				idx = Integer.parseInt(key.substring(idx + 1, ex == -1 ? key.length() : ex));
				if(idx < 0) idx += list.size();
				if(idx >= 0 && idx < list.size()) {
					WebCoreView layer = list.get(idx);
					if(ex != -1) return getViewRecursive(layer, key.substring(ex + 1));
					return layer;
				}
				return null;
			} else{
				return web.main.getBaseLayout();
			}
		}
		// Anything else is looked up as a view tag under the given view.
		return web.findViewWithTag(key);
	}
	
	/** change visibility by idle; check mode returns 1 if found, 2 if it is an AuxiPost, else 0;*/
	private int changeInnerView(WebCoreView core, String key, int idle) {
		View view = getViewRecursive(core, key);
		
		if(view != null) {
			switch(idle) {
			case -1: 
				if(view.getVisibility() != View.INVISIBLE) view.setVisibility(View.INVISIBLE);
				
			break; case 0: 
				if(view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
				
			break; case 1:
				if(view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
					
			break; default: 
				if(view instanceof AuxiPost) {
					return 2;
				}
				return 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Passes cmode (0 load, 1 reload, 2 release, from layoutInner) to the named view when it is a
	 * WebInnerWrap; other views are ignored.
	 */
	private void loadInnerView(WebCoreView core, String key, int cmode) {
		if(key.equalsIgnoreCase("body")) {
			if(core.innerBody instanceof WebInnerWrap) {
				((WebInnerWrap)core.innerBody).loadInnerView(cmode);
			}
		} else if(key.equalsIgnoreCase("foot")) {
			if(core.innerFoot instanceof WebInnerWrap) {
				((WebInnerWrap)core.innerFoot).loadInnerView(cmode);
			}
		} else if(key.equalsIgnoreCase("alert")) {
			if(core.innerAlert instanceof WebInnerWrap) {
				((WebInnerWrap)core.innerAlert).loadInnerView(cmode);
			}
		} else if(key.startsWith("pager")) {
			if(core.innerPager != null) {
				if(core.innerPager instanceof WebPagerWrap) {
					WebPagerWrap wrap = (WebPagerWrap)core.innerPager;
					int idx = key.indexOf(':');
					if(idx > 0) {
						ViewGroup ll = wrap.getLinear();
						idx = Integer.parseInt(key.substring(idx + 1));
						if(idx < 0) idx += ll.getChildCount();
						if(idx >= 0 && idx < ll.getChildCount()) {
							View iv = ll.getChildAt(idx);
							if(iv instanceof WebInnerWrap) {
								((WebInnerWrap)iv).loadInnerView(cmode);
							}
						}
					} else {
						View iv = wrap.getActivePager();
						if(iv instanceof WebInnerWrap) {
							((WebInnerWrap)iv).loadInnerView(cmode);
						}
					}
				} else if(core.innerPager instanceof WebInnerWrap) {
					((WebInnerWrap)core.innerPager).loadInnerView(cmode);
				}
			}
		} else {
			View view = core.findViewWithTag(key);
			if(view instanceof WebInnerWrap) {
				((WebInnerWrap)view).loadInnerView(cmode);
			}
		}
	}
	
	/** 
	 * layout children of the root wrap;
	 * */
	private void layoutPack(WebCoreView core, String url, JsonModal data, ViewGroup wrap) {
		if(url != null) { // add view;
			if(data.exist("check")) {
				int idx = data.getInt("check");
				if(changePackView(core, idx, 2, wrap) != 0) {
					return;
				}
			}
			replacePackView(core, url, data, wrap);
			
		} else if(data.exist("remove")) {
			replacePackView(core, null, data, wrap);
			
		} else if(data.exist("hide")) {
			int idx = data.getInt("hide");
			changePackView(core, idx, -1, wrap);
		
		} else if(data.exist("gone")) {
			int idx = data.getInt("gone");
			changePackView(core, idx, 0, wrap);
		
		} else if(data.exist("show")) {
			int idx = data.getInt("show");
			changePackView(core, idx, 1, wrap);
		}
	}
	
	/**
	 * Removes the child at data.remove, or adds a native view from main.getView at the position
	 * given in data.
	 */
	private void replacePackView(WebCoreView core, String url, JsonModal data, ViewGroup wrap) {
		if(url == null) {
			int index = data.getInt("remove");
			// Negative indexes count from the end, e.g. -1 with 4 children gives 3; out-of-range
			// indexes do nothing.
			if(index < 0) index += wrap.getChildCount();
			if(index >= 0 && index < wrap.getChildCount()) {
				View view = wrap.getChildAt(index);
				wrap.removeViewAt(index);
				if(view instanceof WebView) {
					((WebView)view).destroy();
				} else if(view instanceof CoreFree) {
					((CoreFree)view).destroy();
				}
			}
		} else {
			int left = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
			int top = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
			int width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
			int height = core.getScaledSize(data.optInt("height"), core.getHeight(), true);
			
			View iv = core.main.getView(url, core, width, height, data);
			if(iv != null) {
				int index = data.optInt("index", -1);
				boolean replace = false;
				// replace is only read for an in-range index; the default index -1 appends at the
				// end.
				if(index >= 0 && index < wrap.getChildCount()) {
					replace = data.optBoolean("replace");
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				params.leftMargin = left;
				params.topMargin = top;
				
				if(index >= 0 && index < wrap.getChildCount()) {
					if(replace) {
						View view = wrap.getChildAt(index);
						wrap.removeViewAt(index);
						if(view instanceof WebView) {
							((WebView)view).destroy();
						} else if(view instanceof CoreFree) {
							((CoreFree)view).destroy();
						}
					}
					wrap.addView(iv, index, params);
					
				} else {
					wrap.addView(iv, params);
				}
			}
		}
	}
	
	/** change visibility by cmode; check mode returns 1 if found, 2 if it is an AuxiPost, else 0;*/
	private int changePackView(WebCoreView core, int idx, int cmode, ViewGroup wrap) {
		// A negative idx counts from the end; an out-of-range idx returns 0 in any mode.
		if(idx < 0) idx += wrap.getChildCount();
		if(idx >= 0 && idx < wrap.getChildCount()) {
			View one = wrap.getChildAt(idx);
			
			switch(cmode) {
			case -1: 
				if(one.getVisibility() != View.INVISIBLE) one.setVisibility(View.INVISIBLE);
			
			break; case 0: 
				if(one.getVisibility() != View.GONE) one.setVisibility(View.GONE);
			
			break; case 1:
				if(one.getVisibility() != View.VISIBLE) one.setVisibility(View.VISIBLE);
				
			break; default: 
				if(one instanceof AuxiPost) { // innerPost;
					return 2;
				}
				return 1;
			}
		}
		// not found;
		return 0;
	}
	
	/**
	 * layout top views of the activity;
	 * data: key, check, remove, hide, gone, show;
	 * */
	public Object layout(final CoreActivity main, final JsonModal data, final AjwxTask task) {
		TaskDispatcher.postIfNot(new Runnable() {
			public void run() {
				String key = data.optString("key");
				layoutTop(main, null, key, data);
				
				if(task != null) {
					task.post("[1]");
				}
			}
		});
		return task;
	}
	
	/**
	 * Uses the same command order as layoutPack, with indexes into the activity's top views.
	 */
	private void layoutTop(CoreActivity main, Object web, String key, JsonModal data) {
		if(key != null) { // add view;
			if(data.exist("check")) {
				int idx = data.getInt("check");
				if(changeTopView(main, idx, 2) != 0) {
					return;
				}
			}
			replaceTopView(main, web, key, data);
			
		} else if(data.exist("remove")) {
			replaceTopView(main, null, null, data);
			
		} else if(data.exist("hide")) {
			int idx = data.getInt("hide");
			changeTopView(main, idx, -1);
		
		} else if(data.exist("gone")) {
			int idx = data.getInt("gone");
			changeTopView(main, idx, 0);
		
		} else if(data.exist("show")) {
			int idx = data.getInt("show");
			changeTopView(main, idx, 1);
		}
	}
	
	private void replaceTopView(CoreActivity main, Object web, String key, JsonModal data) {
		BaseLayout body = main.getBaseLayout();
		// Nothing happens before the activity has a base layout.
		if(body == null) return;
		if(key == null) {
			int index = data.getInt("remove");
			body.removeTopView(index);
		} else {
			int left = WebCoreMock.getGlobalSize(data.optInt("left"), body.getWidth(), false);
			int top = WebCoreMock.getGlobalSize(data.optInt("top"), body.getHeight(), false);
			
			// width and height default to -1; a negative result gives getView the body's full
			// size, while the params keep the raw value, which Android reads as MATCH_PARENT for
			// -1 and WRAP_CONTENT for -2.
			int width = WebCoreMock.getGlobalSizeIfPositive(data.optInt("width", -1));
			int height = WebCoreMock.getGlobalSizeIfPositive(data.optInt("height", -1));
			
			View iv = main.getView(key, web, width < 0 ? body.getWidth() : width, 
				height < 0 ? body.getHeight() : height, data);
			
			if(iv != null) {
				int index = data.optInt("index", -1);
				boolean replace = data.optBoolean("replace");
				
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				params.leftMargin = left;
				params.topMargin = top;
				
				// Placement at index and whether the view at that index is replaced are left to
				// BaseLayout.addTopView.
				body.addTopView(iv, params, index, replace);
			}
		}
	}
	
	/** change visibility by cmode; check mode returns 1 if found, 2 if it is an AuxiPost, else 0;*/
	private int changeTopView(CoreActivity main, int idx, int cmode) {
		// A null top view returns 0 in every mode, so check mode then allows the add.
		BaseLayout body = main.getBaseLayout();
		View one = body.getTopView(idx, false);
		
		if(one != null) {
			switch(cmode) {
			case -1: 
				if(one.getVisibility() != View.INVISIBLE) one.setVisibility(View.INVISIBLE);
				
			break; case 0: 
				if(one.getVisibility() != View.GONE) one.setVisibility(View.GONE);
				
			break; case 1:
				if(one.getVisibility() != View.VISIBLE) one.setVisibility(View.VISIBLE);
				
			break; default: 
				if(one instanceof AuxiPost) {
					return 2;
				}
				return 1;
			}
		}
		
		return 0;
	}
	
}
