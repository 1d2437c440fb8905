/*
 * Bean, extending JsonClass, that describes one tag entry: its name, URL, entry, title, styles,
 * icons and nested widget and order lists. The pager methods act only when the attached root
 * container is a MainRootPager; otherwise they return null or do nothing. useBestIcon picks an
 * icon by index from the bitmaps or the resources. clear drops the held references and recycles
 * any bitmaps, so those icons must not be drawn after it runs. Equality depends on the tag string
 * alone.
 */
package com.elleno.onetalk.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elleno.onetalk.view.MainRootPager;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.WebRootWrap;

import java.util.ArrayList;

public class TagInfo extends JsonClass {
	private String name;	//名称
	private String tag;		//标签
	private String url;		//地址
	private String entry;	//入口
	private String title;	//标题
	private Integer height;	//高度

	private JsonModal style;//样式
	private JsonModal titleStyle;//标题样式

	private int[] tagRes;			//资源图标, 按索引取用
	private Bitmap[] icons;			//位图图标, 按索引取用, 优先于资源图标

	private int type;				//类型
	private Boolean webPage;		//Web页面
	private WebRootWrap wrap;		//根容器
	private ArrayList<TagInfo> widgets; //组件列表

	private ArrayList<TagInfo> order;	//排序标签
	/**
	 * home and show are transient, so Java serialization skips them.
	 */
	private transient Integer home;		//主页标签
	private transient Integer show;		//显示标签

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getEntry() {
		return entry;
	}
	public void setEntry(String entry) {
		this.entry = entry;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public WebRootWrap getWrap() {
		return wrap;
	}
	public void setWrap(WebRootWrap wrap) {
		this.wrap = wrap;
	}
	/**
	 * Returns the tab data only when the container is a MainRootPager; any other container, or a
	 * null one, yields null.
	 */
	public JsonModal getPager() {
		if (wrap instanceof MainRootPager) {
			return ((MainRootPager) wrap).getTabsData();
		} else {
			return null;
		}
	}
	/**
	 * Forwards this entry's current url together with the data; nothing happens for containers
	 * that are not a MainRootPager.
	 */
	public void setPager(JsonModal data) {
		if (wrap instanceof MainRootPager) {
			((MainRootPager) wrap).setTabsData(url, data);
		}
	}
	public void setPager(int select) {
		if (wrap instanceof MainRootPager) {
			((MainRootPager) wrap).activateTab(select);
		}
	}

	public int[] getTagRes() {
		return tagRes;
	}
	public void setTagRes(int[] tagRes) {
		this.tagRes = tagRes;
	}

	public Boolean getWebPage() {
		return webPage;
	}
	public void setWebPage(Boolean webPage) {
		this.webPage = webPage;
	}

	public Bitmap[] getIcons() {
		return icons;
	}
	public void setIcons(Bitmap[] icons) {
		this.icons = icons;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public JsonModal getTitleStyle() {
		return titleStyle;
	}
	public void setTitleStyle(JsonModal titleStyle) {
		this.titleStyle = titleStyle;
	}

	public Integer getHeight() {
		return height;
	}
	public void setHeight(Integer height) {
		this.height = height;
	}

	public JsonModal getStyle() {
		return style;
	}
	public void setStyle(JsonModal style) {
		this.style = style;
	}

	public ArrayList<TagInfo> getWidgets() {
		return widgets;
	}
	public void setWidgets(ArrayList<TagInfo> widgets) {
		this.widgets = widgets;
	}

	public ArrayList<TagInfo> getOrder() {
		return order;
	}
	public void setOrder(ArrayList<TagInfo> order) {
		this.order = order;
	}

	public Integer getHome() {
		return home;
	}
	public void setHome(Integer home) {
		this.home = home;
	}
	public Integer getShow() {
		return show;
	}
	public void setShow(Integer show) {
		this.show = show;
	}

	/**
	 * Two entries match when their tag strings are equal, whatever their other fields hold; the
	 * receiver's tag must be non-null.
	 */
	@Override public boolean equals(Object obj) {
		if (obj instanceof TagInfo) {
			return tag.equals(((TagInfo) obj).getTag());
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return this.name;
	}
	public String getBestTitle() {
		return this.title == null ? this.name : this.title;
	}
	//优先使用位图图标, 否则使用资源图标
	public void useBestIcon(ImageView iv, int idx) {
		// Once icons is non-null, the resource array is never consulted: with icons {null, bmp}
		// and idx 0, nothing is set. A resource id of 0 means no icon, and idx must lie within
		// whichever array is chosen.
		if (icons != null) {
			if (icons[idx] != null) {
				iv.setImageBitmap(icons[idx]);
			}
		} else {
			if (tagRes != null && tagRes[idx] != 0) {
				iv.setImageResource(tagRes[idx]);
			}
		}
	}
	//清空引用
	public void clear() {
		wrap = null;
		tagRes = null;
		widgets = null;
		// Bitmap.recycle frees the pixel memory, after which these bitmaps can no longer be drawn,
		// even ones already set on an ImageView.
		if (icons != null) {
			for (Bitmap ib : icons) {
				if (ib != null) {
					ib.recycle();
				}
			}
			icons = null;
		}
	}
}
