/*
 * Hosts a map for picking a place. The camera centre drives nearby POI searches whose results fill
 * a radio list under the map, and the list's first row stands for the centre itself, labeled by a
 * reverse-geocode lookup. Camera moves end in onCameraChangeFinish, which may reset the list and
 * start a search; onPoiSearched renders results and clears isLock, which serialises searches and
 * paging. onClick selects a row and recentres the map, or on the OK tag submits the chosen place
 * to the entry target, opens navigation, or closes. submit stores the result and either finishes
 * or takes a map snapshot first; destroy then posts the stored result.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.CamPosApi;
import com.elleno.map.LatLonApi;
import com.elleno.map.MapApi;
import com.elleno.map.MapClient;
import com.elleno.map.RegeoApi;
import com.elleno.map.RegeoClient;
import com.elleno.map.SearchApi;
import com.elleno.map.SearchClient;
import com.elleno.map.WebLocate;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.MapShotTask;
import com.elleno.onetalk.util.WebNavigation;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyScrollView;
import com.elleno.view.OnScrollEvent;

/**
 地图地点选择：
 */
public class AuxiAmapPage implements AuxiPort, AuxiPost
  , CoreFree, View.OnClickListener, OnScrollEvent
  , MapApi.MapLoadedListener, MapApi.CameraChangeListener
  , SearchApi.SearchListener, RegeoApi.RegeoListener {
  private CoreModal core;
  /**
   * First list row, standing for the camera centre; its tag is the index-0 PoiTag that reset
   * selects again.
   */
  private ViewGroup grp;
  private ImageView imv;
  private TextView mit;
  private View mil;
  private LatLonApi first;
  private MapClient mapClient;
  private SearchClient poiSearch;
  /**
   * Selected row; lnr holds one leading child, then each row followed by a divider, so row k is
   * child k*2+1.
   */
  private PoiTag checked;
  /**
   * Zoom at the last search or skipped search, compared by the re-search tolerance.
   */
  private float poiZoom;
  private String region;

  /**
   * Set when searches use gcj02 but the map reports wgs84, so camera coordinates are converted
   * before searching.
   */
  private boolean isGps;
  /**
   * Set when a tapped row recentres the map, so the next camera-finish event neither resets the
   * list nor searches.
   */
  private boolean isMove;
  /**
   * Marks the first camera event after starting from the device location.
   */
  private boolean isFirst;
  /**
   * Makes the next camera-finish skip the gcj02 conversion once, for positions given by a message.
   */
  private boolean isTransform;

  private ViewGroup lnr;
  private EasyScrollView scr;
  /**
   * True while a POI search is in flight; paging and camera-driven searches wait until
   * onPoiSearched clears it.
   */
  private boolean isLock;
  /**
   * More result pages may exist; cleared when a page returns fewer items than the page size.
   */
  private boolean isNext;

  private String entry;

  private String title;
  private boolean navi;
  private boolean shot;

  public View onLoad(Object handle, int width, int height, JsonModal p) {
    core = new CoreModal(handle);
    entry = p.optString("entry");

    AuxiLinear view = (AuxiLinear)core.getScaledLayout(R.layout.auxi_amap_page);
    view.setAgency(this);

    MapClient mapClient = new MapClient();
    this.mapClient = mapClient;

    View mapView = mapClient.create(core.getMain());
    FrameLayout mapArea = (FrameLayout)view.findViewById(R.id.amap_map_area);
    mapArea.addView(mapView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    shot = p.optBoolean("shot");
    region = p.optString("searchRegion");

    double lon, lat = p.optDouble("latitude");
    // A nonzero latitude means a given place to show; zero starts from the device location.
    if (lat != 0) {
      navi = p.optBoolean("navi");
      title = p.optString("title");
      lon = p.optDouble("longitude");
      mapClient.moveCamera(lat, lon, 19);
      // With neither entry nor navi, removes everything after the cancel button in its row and
      // every child of the grandparent after the first two.
      if (entry == null && !navi) { // 简洁模式
        ViewGroup temp = (ViewGroup)view.findViewById(R.id.amap_cancel).getParent();
        temp.removeViews(1, temp.getChildCount() - 1);
        ViewGroup group = (ViewGroup)temp.getParent();
        group.removeViews(2, group.getChildCount() - 2);
      }
      if (p.optBoolean("watermark")) {
        WatermarkDrawable.setView(view);
      }
    }
    else {
      isFirst = true;
      mapClient.setMyLocationEnabled(true);
      mapClient.moveCamera(19);
    }
    mapClient.setCameraChangeListener(this);
    mapClient.setMapLoadedListener(this);

    SearchClient poiSearch = new SearchClient();
    poiSearch.setQuery(core.getMain(), this, "",
      "050000|070000|120000|130000|110000|140000|150000|170000", "");
    // The page size of 5 holds until onMapLoaded sizes pages to the list area.
    poiSearch.setPageNum(1); this.poiSearch = poiSearch;
    poiSearch.setPageSize(5); // 默认分页

    if ("gcj02".equals(poiSearch.getCoordinate()) &&
      "wgs84".equals(mapClient.getCoordinate())) {
      isGps = true;
    }

    // The centre row starts with no info; reset fills in its coordinates.
    checked = new PoiTag(0, null);
    mit = (TextView)view.findViewById(R.id.amap_item_text);
    imv = (ImageView)view.findViewById(R.id.amap_item_icon);
    mil = view.findViewById(R.id.amap_item_line);
    grp = (ViewGroup)mit.getParent();
    grp.setTag(checked);
    grp.setOnClickListener(this);

    lnr = (ViewGroup)grp.getParent();
    scr = (EasyScrollView)lnr.getParent();
    scr.setEvent(this);
    AppUtil.setBackgroundDrawable(mit, new ButtonColor());

    TextView mc = (TextView)view.findViewById(R.id.amap_cancel);
    mc.setOnClickListener(this);
    AppUtil.setBackgroundDrawable(mc, new ButtonColor());
    mc = (TextView)view.findViewById(R.id.amap_ok);
    // The OK view is null-checked; in navi mode it is relabeled.
    if (mc != null) {
      if (navi) mc.setText("导航");
      mc.setOnClickListener(this);
      AppUtil.setBackgroundDrawable(mc, new ButtonColor());
    }
    return view;
  }

  @Override
  public void destroy() {
    mapClient.destroy();
    // Posts the stored result to entry only when submit has run and the parent activity is still
    // alive with a base layout.
    if (delayPost != null && core.getMain().parent != null) {
      if (!core.getMain().parent.isFinishing() && core.getMain().parent.baseLayout != null) {
        core.getMain().parent.baseLayout.postToFront(delayPost, entry);
      }
    }
  }
  private String delayPost; // 延时提交

  public void onClick(View view) {
    Object tag = view.getTag();
    if (tag instanceof PoiTag) {
      PoiTag unit = (PoiTag)tag;
      // Tapping the selected row again does nothing.
      if (checked == tag) return;

      ViewGroup item = (ViewGroup)view;
      ImageView newRadio = (ImageView)item.getChildAt(1);
      // Finds the old row through its index in lnr to turn its radio off.
      item = (ViewGroup)lnr.getChildAt(checked.index * 2 + 1);
      ImageView oldRadio = (ImageView)item.getChildAt(1);
      oldRadio.setImageResource(R.drawable.radio_off);
      newRadio.setImageResource(R.drawable.radio_on_f);
      checked = unit;

      // Rows with info recentre the map at the current zoom; isMove keeps that move from resetting
      // the list.
      if (unit.info != null) {
        isMove = true;
        CamPosApi cam = mapClient.getCameraPosition();
        double lat = unit.info.optDouble("latitude");
        double lon = unit.info.optDouble("longitude");
        mapClient.moveCamera(lat, lon, cam.zoom);
      }
      return;
    }
    // Tag "-2" is the OK button; any other tag closes the page.
    if (tag.equals("-2")) {
      if (entry != null) {
        // okay blocks a second submit while a geocode or snapshot is pending.
        if (okay) return;
        okay = true;
        // A row with a title is submitted at once. Otherwise a reverse geocode starts, and
        // onRegeoSearched submits because okay is set.
        if (checked.info != null && checked.info.opt("title") != null) {
          submit(new JsonModal(checked.info));
        } else {
          getCameraLocation(); // 坐标转地址
        }
      } else if (navi) {
        // The navigation target is the camera centre, written as lat and lng between push("to")
        // and pop().
        LatLonApi cam = mapClient.getCameraPosition();
        JsonModal mum = new JsonModal(false);

        mum.push("to", false);
        mum.put("lat", cam.latitude);
        mum.put("lng", cam.longitude);
        mum.pop();
        WebNavigation.openApp(core.getMain(), mum);
      }
    } else {
      core.getMain().finish();
    }
  }
  public void onMapLoaded() {
    // 固定区域, 设置一页最多条数
    View view = (View)grp.getParent().getParent();
    int cHeight = view.getHeight();
    int iHeight = grp.getHeight();
    // Rows per page to fill the list area; e.g. a 600px area with 96px rows gives ceil(6.25) = 7.
    int pSize = (int)Math.ceil((cHeight * 1.0f) / iHeight);
    poiSearch.setPageSize(pSize);
  }

  public void onScrollChanged(int l, int t, int ol, int ot) {
    if (isLock) return; // 处理锁
    // Fetches the next page only when scrolling down, more pages may exist and the scroll bottom
    // has reached the list's end.
    if (isNext && t > ot && (t + scr.getHeight() >= lnr.getHeight())) {
      isLock = true; // 请求下一批
      int curIdx = poiSearch.getPageNum();
      poiSearch.setPageNum(curIdx + 1);
      poiSearch.searchPOIAsyn();
    }
  }
  public void onMessage(View rootView, String args, String path) {
    if ("onClickHead".equals(path)) {
      CoreActivity main = core.getMain();
      String curRgn = (region != null) ? region : null;
      // Without a search region, the search is limited to the selected place's city.
      if (curRgn == null && checked.info != null) {
        curRgn = checked.info.optString("city");
      }
      FixUtil.openSearch(main, 3,
        "onSearchPoint", "搜索位置", curRgn);
      return;
    }
    if ("onSearchPoint".equals(path)) {
      FixUtil.closeTop(core.getMain());
      if (args != null) {
        if (isGps) {
          isTransform = true;
        }
        // Args are "lat,lon"; moving the camera leads to onCameraChangeFinish, which searches
        // there.
        String[] arr = args.split(",");
        double lat = Double.parseDouble(arr[0]);
        double lon = Double.parseDouble(arr[1]);
        CamPosApi cam = mapClient.getCameraPosition();
        mapClient.moveCamera(lat, lon, cam.zoom);
      }
      return;
    }
    if ("onMapUpdate".equals(path)) {
      if (args != null) {
        if (isGps) {
          isTransform = true;
        }
        String[] arr = args.split(",");
        CamPosApi cam = mapClient.getCameraPosition();
        // Args are "lat,lon,zoom"; the finish handler is called directly with these values.
        cam.latitude = Double.parseDouble(arr[0]);
        cam.longitude = Double.parseDouble(arr[1]);
        cam.zoom = Float.parseFloat(arr[2]);
        // 模拟回调流程
        onCameraChangeFinish (
          cam.latitude, cam.longitude, cam.zoom);
      }
      return;
    }
  }

  public void onCameraChangeFinish(double lat, double lon, float zoom) {
    Logger.c(String.format("map: %.6f,%.6f,%d", lon, lat, (int)zoom), Logger.LEVEL_INFO);
    // Camera changes during a search are dropped, not queued.
    if (isLock) return;
    if (isMove) {
      isMove = false; return;
    }
    if (isFirst) {
      isFirst = false;
      // 如果地址是北京, 则暂不搜索
      String text = String.format(java.util.Locale.US, "%.6f,%.6f", lon, lat);
      if("116.397863,39.924211".equals(text)) return;
    }
    if (first == null) {
      first = new CamPosApi(lat, lon, zoom);
    }
    // Conversion and a new search bound happen only for longitude above 1; otherwise the search
    // reuses the previous bound.
    if (lon > 1) {
      if (isTransform) isTransform = false;
      else if (isGps) { // 坐标转换
        double[] lnc = WebLocate.toGCJPoint(lat, lon);
        lat = lnc[0]; lon = lnc[1];
      }
      LatLonApi bnd = poiSearch.getBound();
      if (bnd != null) {
        // With unchanged zoom the tolerance is 1.0E-6 degrees, otherwise 1.0E-3. A zoom change
        // from 17 to 18 with the centre moved 0.0005 degrees skips the search, while a same-zoom
        // drag of 0.0005 searches.
        float di = (Math.abs(poiZoom - zoom) < 1.0E-6) ? 1.0E-6F : 1.0E-3F;
        if (Math.abs(bnd.getLatitude() - lat) < di &&
            Math.abs(bnd.getLongitude() - lon) < di) {
          poiZoom = zoom; return;
        }
      }
      // 半径 500m 搜索, 减少重复
      poiSearch.setBound(lat, lon, 500);
    }
    // The lock is taken before reset and the search, and released by onPoiSearched.
    poiZoom = zoom; isLock = true;
    reset(); poiSearch.searchPOIAsyn();
  }
  public void onPoiSearched(JsonModal poiList, int code) {
    // Only result code 1000 renders, but the lock is released for every code.
    if (code == 1000) {
      render(poiList, poiSearch.getCoordinate());
    }
    isLock = false;
  }

  public void onRegeoSearched(JsonModal regData, int code) {
    if (code == 1000) {
      // Submits the lookup when OK is pending; otherwise labels the centre row and replaces its
      // info with the result.
      if (okay) submit(regData);
      else {
        mit.setText(regData.optString("title"));
        PoiTag check = (PoiTag)grp.getTag();
        check.info = regData;
      }
      return;
    }
    if (okay) {
      // On lookup failure with OK pending, the device location is submitted instead.
      submit(getMyLocation());
    }
  }

  private void reset() {
    isNext = true;
    // Selects the centre row again and stores the camera position in its info for an OK before
    // geocoding ends.
    checked = (PoiTag)grp.getTag();
    if (checked.info == null) {
      checked.info = new JsonModal(false);
    }
    LatLonApi cam = mapClient.getCameraPosition();
    checked.info.put("latitude", cam.latitude);
    checked.info.put("longitude", cam.longitude);

    scr.scrollTo(0, 0);
    poiSearch.setPageNum(1);
    // A title given at load labels the centre row once; later resets show a placeholder and
    // geocode.
    if (title != null) {
      mit.setText(title);
      title = null;
    } else {
      mit.setText(core.getMain().getString(R.string.info_position));
      getCameraLocation();
    }
    imv.setImageResource(R.drawable.radio_on_f);
    // Keeps the leading child, the centre row and its divider, and removes all older results.
    if (lnr.getChildCount() > 3) {
      lnr.removeViews(3, lnr.getChildCount() - 3);
    }
  }

  private void render(JsonModal iList, String crs) {
    int count = iList.length();
    int pSize = poiSearch.getPageSize();
    // A short page means no more pages; an empty one adds nothing.
    if (count < pSize) {
      isNext = false;
      if (count == 0) return;
    }
    // Next row index from the child count; e.g. 3 children give 1, and after 7 rows (17 children)
    // it is 8.
    int index = (lnr.getChildCount() - 1) / 2;
    CoreActivity main = core.getMain();
    // Layout params and text style are copied from the centre row so added rows look the same.
    ViewGroup.LayoutParams nlp = grp.getLayoutParams();
    ViewGroup.LayoutParams ilp = imv.getLayoutParams();
    ViewGroup.LayoutParams llp = mit.getLayoutParams();
    ViewGroup.LayoutParams glp = mil.getLayoutParams();
    int ipl = imv.getPaddingRight();
    int tpl = mit.getPaddingLeft();
    int tpr = mit.getPaddingRight();
    int tgv = mit.getGravity();
    int tcr = mit.getCurrentTextColor();
    float tsr = mit.getTextSize(); // px
    Drawable ddr = mil.getBackground();
    for(int i = 0; i < count; i++) {
      JsonModal item = iList.optModal(i);
      // Tags each result with the search coordinate system.
      item.put("crs", crs); // 当前坐标系

      TextView t = new TextView(main);
      t.setText(item.optString("title"));
      t.setGravity(tgv);
      t.setTextColor(tcr);
      t.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsr);
      t.setPadding(tpl, 0, tpr, 0);
      t.setSingleLine(true);
      t.setEllipsize(TextUtils.TruncateAt.END);
      AppUtil.setBackgroundDrawable(t, new ButtonColor());

      ImageView iv = new ImageView(main);
      iv.setPadding(0, 0, ipl, 0);
      iv.setImageResource(R.drawable.radio_off);

      FrameLayout pt = new FrameLayout(main);
      // The tag index matches the row's position k*2+1 in lnr, which onClick uses to find the old
      // selection.
      pt.setTag(new PoiTag(i + index, item));
      pt.addView(t, llp);
      pt.addView(iv, ilp);
      pt.setOnClickListener(this);
      lnr.addView(pt, nlp);

      View dv = new View(main);
      AppUtil.setBackgroundDrawable(dv, ddr);
      lnr.addView(dv, glp);
    }
  }
  private JsonModal getMyLocation() {
    return mapClient.getMyLocation();
  }
  private void getCameraLocation() {
    LatLonApi cam = mapClient.getCameraPosition();
    RegeoClient regeoSearch = new RegeoClient();
    regeoSearch.setQuery(core.getMain(), this, cam.latitude, cam.longitude);
    regeoSearch.getFromLocationAsyn();
  }
  private static class PoiTag {
    PoiTag(int i, JsonModal m) {
      index = i; info = m;
    }
    int index;
    JsonModal info;
  }
  private boolean okay;

  private void submit(JsonModal loc) {
    CoreActivity view = core.getMain();
    // Setting delayPost lets destroy post the result once the page closes.
    delayPost = entry;
    view.setShared(delayPost, loc); // before snapshot
    // Locations without a coordinate system get the map's.
    if (!loc.exist("crs")) {
      loc.put("crs", mapClient.getCoordinate());
    }
    if (shot) {
      // With no camera event recorded, the submitted location becomes the snapshot's first
      // position.
      if (first == null) { // 快照第一次坐标
        first = new LatLonApi(loc.optDouble("latitude"), loc.optDouble("longitude"));
      }
      // Adds a nested "loc" object with the first camera position and the map's coordinate system.
      loc.push("loc", false);
      loc.put("lat", first.latitude);
      loc.put("lon", first.longitude);
      loc.put("crs", mapClient.getCoordinate());
      loc.pop();
      // Turns the location layer off before taking the map screenshot.
      mapClient.setMyLocationEnabled(false);
      mapClient.getMapScreenShot(new MapShotTask(view, loc));
    } else {
      view.finish();
    }
  }
}
