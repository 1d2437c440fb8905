/*
 * Gives callers one API over a handle that is either a WebCoreView or a BaseLayout: each method
 * checks for WebCoreView first and otherwise casts to BaseLayout, so any other handle type fails
 * with ClassCastException. Results go to a web page as a JavaScript call of the form
 * success(argJson), or to the base layout's native posting methods when the active layer has no
 * web port. Scaling lookups fall back to WebCoreMock's global values when the handle is not a web
 * view.
 */
package com.elleno.view;

import android.view.View;
import android.view.ViewGroup;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;

public class AuxiModal {

	private Object handle;
	public AuxiModal(Object handle) {
		this.handle = handle;
	}
	
	public WebCoreView getCore() {
		if(handle instanceof WebCoreView){
			return (WebCoreView) handle;
		}
		// Falls back to the web port at layer 0 of the base layout, which may be null.
		return ((BaseLayout) handle).getWebPort(0);
	}
	public BaseLayout getBase() {
		if(handle instanceof WebCoreView){
			return ((WebCoreView) handle).main.getBaseLayout();
		}
		return (BaseLayout) handle;
	}
	public CoreActivity getMain() {
		if(handle instanceof WebCoreView){
			return ((WebCoreView) handle).main;
		}
		return ((BaseLayout) handle).main;
	}
	/**
	 * Walks up parent activities until a web port is found: first layer 0 of this layout, then
	 * each parent's active layer; if a parent has no base layout, the active layer of
	 * CoreActivity.getActivity(0) is tried once. May return null.
	 */
	public WebCoreView getParent() {
		if(handle instanceof WebCoreView){
			return (WebCoreView) handle;
		}
		BaseLayout layout = (BaseLayout) handle;
		WebCoreView view = layout.getWebPort(0);
		while (view == null) {
			if(layout.main.parent == null){
				break;
			}
			layout = layout.main.parent.baseLayout;
			if(layout != null){
				view = layout.getWebPort(layout.main.activeLayer);
			}else{
				CoreActivity outend = CoreActivity.getActivity(0);
				if(outend != null && outend.baseLayout != null){
					view = outend.baseLayout.getWebPort(outend.activeLayer);
				}
				break;
			}
		}
		return view;
	}
	public float getDensity() {
		if(handle instanceof WebCoreView){
			return ((WebCoreView) handle).getDensity();
		}
		return WebCoreMock.getGlobal();
	}
	public int getScaledSize(int value) {
		if(handle instanceof WebCoreView){
			return ((WebCoreView) handle).getScaledSize(value);
		}
		return WebCoreMock.getGlobalSize(value);
	}
	public int getScaledSize(int value, int def, boolean ratio) {
		if(handle instanceof WebCoreView){
			return ((WebCoreView) handle).getScaledSize(value, def, ratio);
		}
		return WebCoreMock.getGlobalSize(value, def, ratio);
	}
	public float getScaledDimension(int id) {
		if(handle instanceof WebCoreView){
			WebCoreView core = (WebCoreView) handle;
			return core.getScaledDimension(id);
		}
		CoreActivity main = this.getMain();
		return WebCoreMock.getGlobalDimension(main, id);
	}
	public View getScaledLayout(int id) {
		if(handle instanceof WebCoreView){
			return ((WebCoreView) handle).getScaledLayout(id);
		}
		CoreActivity main = this.getMain();
		return WebCoreMock.trim(main, id);
	}
	public View getScaledLayout(int id, ViewGroup root) {
		if(handle instanceof WebCoreView){
			return ((WebCoreView) handle).getScaledLayout(id, root);
		}
		CoreActivity main = this.getMain();
		return WebCoreMock.trim(main, id);
	}

	/**
	 * With success cb and argJson {"a":1}, the script is cb({"a":1}).
	 */
	public void post(String argJson, String success) {
		if(handle instanceof WebCoreView){
			String script = String.format("%s(%s)", success, argJson);
			((WebCoreView) handle).evalJavascript(script);
		}else{
			((BaseLayout) handle).postToFront(argJson, success);
		}
	}
	public void postToLayer(String argJson, String success) {
		CoreActivity main = this.getMain();
		AuxiModal.postToLayer(main, argJson, success);
	}
	public static void postToLayer(CoreActivity main, String argJson, String success) {
		WebCoreView core = main.baseLayout.getWebPort(main.activeLayer);
		if(core != null){
			String script = String.format("%s(%s)", success, argJson);
			core.evalJavascript(script);
		}else {
			main.baseLayout.postToSpecial(main.activeLayer, argJson, success);
		}
	}
	/**
	 * When a web port exists, the call is prebuilt and success becomes null, so setPost receives
	 * either a full script or the raw pair for native delivery.
	 */
	public static void postOnResume(CoreActivity main, String argJson, String success) {
		WebCoreView core = main.baseLayout.getWebPort(main.activeLayer);
		if(core != null){
			argJson = String.format("%s(%s)", success, argJson);
			success = null;
		}
		main.setPost(argJson, success);
	}
	public static void postOnDestroy(CoreActivity main, String argJson, String success) {
		// Targets the parent activity's active layer, so main.parent must be non-null.
		WebCoreView core = main.parent.baseLayout.getWebPort(main.parent.activeLayer);
		if(core != null){
			argJson = String.format("%s(%s)", success, argJson);
			success = null;
		}
		main.setFreePost(true, argJson, success);
	}

	/**
	 * A null data means go back: the web page runs its back action or, without a web port, the
	 * activity finishes; non-null data with a null succ does nothing.
	 */
	public void postOrBack(Object data, String succ) {
		CoreActivity main = getMain();
		WebCoreView view = main.baseLayout.getWebPort(main.activeLayer);
		if(view != null){
			if(data != null){
				if(succ != null){
					String script = String.format("%s(%s)", succ, data);
					view.evalJavascript(script);
				}
			}else{
				view.runAjwxObj("back", (JsonModal) null, null);
			}
		} else {
			if(data != null){
				if(succ != null){
					main.baseLayout.postToSpecial(main.activeLayer, data.toString(), succ);
				}
			}else {
				main.finish();
			}
		}
	}
	public void postOrBack(String script) {
		CoreActivity main = getMain();
		WebCoreView view = main.baseLayout.getWebPort(main.activeLayer);
		if(view != null){
			if(script != null){
				// A non-null script names a function called with no arguments, so done becomes
				// done().
				view.evalJavascript(script + "()");
			}else{
				view.runAjwxObj("back", (JsonModal) null, null);
			}
		} else {
			if(script != null){
				main.baseLayout.postToSpecial(main.activeLayer, null, script);
			}else {
				main.finish();
			}
		}
	}

	public boolean fromCore() {
		if (handle instanceof WebCoreView) {
			return true;
		}
		return false;
	}

	public boolean fromBase() {
		if (handle instanceof BaseLayout) {
			return true;
		}
		return false;
	}
}
