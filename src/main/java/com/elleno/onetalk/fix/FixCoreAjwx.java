/*
 * Applies a batch of layout commands from a JsonModal to a FixCoreView, running the work in a
 * Runnable posted to TaskDispatcher. Each command is routed by its "type": "$t" targets top views
 * held by the activity's BaseLayout, "$p" targets direct children of the core frame by child
 * index, and any other value targets tagged views inside the core's scrolling linear column.
 * Within each route, a non-null "key" builds a new view through core.main.getView, optionally
 * gated by "check". Without a key, the first of "remove", "hide", "gone" or "show" present decides
 * the action. After every command has been handled, the task, if given, receives "[1]".
 */
package com.elleno.onetalk.fix;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.BaseLayout;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreMock;

public class FixCoreAjwx {

    /**
     * Returns the task at once, before anything is laid out, so callers must wait for the "[1]"
     * post rather than assume the views exist when this returns.
     */
    public Object layout(final FixCoreView core, final JsonModal data, final AjwxTask task) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                int max;
                // When a "list" entry is present, the pass count comes from data.length(), and
                // fields are read from data itself after ofModal selects an entry; otherwise data
                // is treated as one command and the loop runs once.
                JsonModal list = data.asModal("list");
                if (list != null) {
                    max = data.length();
                    data.ofModal(0);
                } else {
                    max = 1;
                }
                for (int i = 0; i < max; i++) {
                    // Entry 0 is selected before the loop, so pop() and ofModal(i) only run from
                    // the second pass on.
                    if (i > 0) {
                        data.pop();
                        data.ofModal(i);
                    }
                    String key = data.optString("key");
                    String type = data.optString("type");
                    // A null type skips both special routes and goes to layoutInner, which needs a
                    // type only when adding; remove, hide, gone and show commands read their tag
                    // from the command's own fields.
                    if (type != null) {
                        //全局开关
                        if (type.equals("$t")) {
                            layoutTop(core, key, data);
                            continue;
                        }
                        //内部包开关
                        if (type.equals("$p")) {
                            layoutPack(core, key, data);
                            continue;
                        }
                    }
                    // Example: {"type":"banner","key":"k1"} adds or replaces the column view
                    // tagged "banner", built from key "k1".
                    layoutInner(core, type, key, data);
                }
                // Posted once per call, whatever each command did.
                if (task != null) {
                    task.post("[1]");
                }
            }
        });
        return task;
    }

    ///////////////////////////////////////////////////////////////////

    private void layoutInner(FixCoreView core, String type, String key, JsonModal data) {
        // With a key, the command adds a view tagged with type; without one, it acts on an
        // existing tag, and only the first matching field in the order remove, hide, gone, show is
        // applied.
        if (key != null) {
            if (type == null) return;
            //根据标签约束显示
            if (data.exist("check")) {
                // Option 2 only probes and never changes visibility. It returns 0 when no view
                // carries that tag, so the add goes ahead only while the checked tag is absent.
                // For example, check "ad" with a view tagged "ad" already present returns 1 or 2,
                // and the add is skipped.
                int status = changeInnerView(core, data.getString("check"), 2);
                if (status != 0) return;
            }
            //增加Finder, 但标签不能重复
            replaceInnerView(core, type, key, data);
            return;
        }
        //计划要删除的标签
        if (data.exist("remove")) {
            replaceInnerView(core, data.getString("remove"), null, null);
            return;
        }
        //计划要隐藏的标签
        if (data.exist("hide")) {
            changeInnerView(core, data.getString("hide"), -1);
            return;
        }
        //计划要屏蔽的标签
        if (data.exist("gone")) {
            changeInnerView(core, data.getString("gone"), 0);
            return;
        }
        //计划要显示的标签
        if (data.exist("show")) {
            changeInnerView(core, data.getString("show"), 1);
        }
    }

    private View layoutInnerView(final FixCoreView core, String type, String key, JsonModal data) {
        // isHidden maps to INVISIBLE, so the view still takes up its space in the column.
        boolean isHidden = data.optBoolean("isHidden");
        LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(core.getWidth(), core.getHeight());
        // left and width are scaled against the core width, and a width of 0 means the full core
        // width. top and height are only density-scaled, so a height of 0 stays 0 and negatives
        // are not offset. Example: density 2, width -20, core width 720 gives -40 + 720 = 680.
        ps.leftMargin = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
        ps.topMargin = core.getScaledSize(data.optInt("top"));
        ps.width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
        ps.height = core.getScaledSize(data.optInt("height"));
        ps.weight = data.optFloat("weight");

        // The factory receives the already scaled size.
        View v = core.main.getView(key, core, ps.width, ps.height, data);
        if (v != null) {
            if (isHidden) {
                v.setVisibility(View.INVISIBLE);
            }
            // New views are appended to the end of the column; getLinear creates the ScrollView
            // and column if they are missing.
            core.getLinear().addView(v);
            v.setLayoutParams(ps);
        }
        return v;
    }

    private void replaceInnerView(FixCoreView core, String type, String key, JsonModal data) {
        // The tag is looked up only inside the column. A view found there is detached from its
        // actual parent, and destroyed if it is a CoreFree. A null key means this was a remove
        // command, so the method stops there.
        View v = core.getLinear().findViewWithTag(type);
        if (v != null) {
            ((ViewGroup) v.getParent()).removeView(v);
            if (v instanceof CoreFree) {
                ((CoreFree) v).destroy();
            }
        }
        if (key == null) return;

        v = layoutInnerView(core, type, key, data);
        if (v != null) {
            // This tag is what later check, hide, gone, show and remove commands look up.
            v.setTag(type);     //用标签、钩子标注
        }
    }

    private int changeInnerView(FixCoreView core, String type, int option) {
        // Unlike replaceInnerView, this searches the whole core tree. Options are -1 INVISIBLE, 0
        // GONE, 1 VISIBLE, and any other value probes, returning 2 for an AuxiPost view and 1
        // otherwise. It returns 0 when the tag is missing or after a visibility change.
        View v = core.findViewWithTag(type);  //用标签、钩子标注
        if (v != null) {
            switch (option) {
                case -1:
                    if (v.getVisibility() != View.INVISIBLE) {
                        v.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 0:
                    if (v.getVisibility() != View.GONE) {
                        v.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (v.getVisibility() != View.VISIBLE) {
                        v.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (v instanceof AuxiPost) {
                        return 2;
                    } else {
                        return 1;
                    }
            }
        }
        return 0;
    }

    ///////////////////////////////////////////////////////////////////

    private void layoutPack(FixCoreView core, String key, JsonModal data) {
        // Same dispatch as layoutInner, but check, remove, hide, gone and show hold integer child
        // indexes of the core frame, not tags.
        if (key != null) {
            //根据标签约束显示
            if (data.exist("check")) {
                // Any child at the checked index blocks the add.
                int status = changePackView(core, data.getInt("check"), 2);
                if (status != 0) return;
            }
            //增加Finder
            replacePackView(core, key, data);
            return;
        }
        //计划要删除的层
        if (data.exist("remove")) {
            replacePackView(core, null, data);
            return;
        }
        //计划要隐藏的层
        if (data.exist("hide")) {
            changePackView(core, data.getInt("hide"), -1);
            return;
        }
        //计划要屏幕的层
        if (data.exist("gone")) {
            changePackView(core, data.getInt("gone"), 0);
            return;
        }
        //计划要显示的层
        if (data.exist("show")) {
            changePackView(core, data.getInt("show"), 1);
        }
    }

    private void replacePackView(FixCoreView core, String key, JsonModal data) {
        if (key == null) {
            int index = data.getInt("remove");
            // Negative indexes count from the end: with 3 children, -1 becomes 2. An index still
            // out of range is ignored. The removed child is destroyed if it is a WebView or a
            // CoreFree.
            if (index < 0) {
                index += core.getChildCount();
            }
            if (0 <= index && index < core.getChildCount()) {
                View v = core.getChildAt(index);
                core.removeViewAt(index);
                if (v instanceof WebView) {
                    ((WebView) v).destroy();
                } else if (v instanceof CoreFree) {
                    ((CoreFree) v).destroy();
                }
            }
            return;
        }

        // left and width scale against the core width, top and height against its height. Width
        // and height are strict, so 0 means the full core size.
        int left = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
        int top = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
        int width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);

        int height = core.getScaledSize(data.optInt("height"), core.getHeight(), true);
        View v = core.main.getView(key, core, width, height, data);
        if (v != null) {
            int index = data.optInt("index", -1);               //指定层级, 从0开始
            boolean need_fix = data.optBoolean("replace");      //是否要替代原层
            ViewGroup.LayoutParams ps = new FrameLayout.LayoutParams(width, height);
            ((FrameLayout.LayoutParams) ps).leftMargin = left;
            ((FrameLayout.LayoutParams) ps).topMargin = top;
            // Only an in-range, non-negative index inserts at that position. With replace set, the
            // old child there is removed and destroyed first, so the new view takes its slot. Any
            // other index, including the default -1, appends the view last, which FrameLayout
            // draws on top. Negative indexes are not wrapped here as they are for remove.
            if (index >= 0 && index < core.getChildCount()) {
                if (need_fix) {
                    View r_v = core.getChildAt(index);
                    core.removeViewAt(index);
                    if (r_v instanceof WebView) {
                        ((WebView) r_v).destroy();
                    } else if (r_v instanceof CoreFree) {
                        ((CoreFree) r_v).destroy();
                    }
                }
                core.addView(v, index, ps);
            } else {
                core.addView(v, ps);
            }
        }
    }

    private int changePackView(FixCoreView core, int index, int option) {
        // Wraps negative indexes as replacePackView does, then applies the same option codes and
        // return values as changeInnerView.
        if (index < 0) {
            index += core.getChildCount();
        }
        if (0 <= index && index < core.getChildCount()) {
            View v = core.getChildAt(index);
            switch (option) {
                case -1:
                    if (v.getVisibility() != View.INVISIBLE) {
                        v.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 0:
                    if (v.getVisibility() != View.GONE) {
                        v.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (v.getVisibility() != View.VISIBLE) {
                        v.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (v instanceof AuxiPost) {
                        return 2;
                    } else {
                        return 1;
                    }
            }
        }
        return 0;
    }

    ///////////////////////////////////////////////////////////////////

    private void layoutTop(FixCoreView core, String key, JsonModal data) {
        // Same dispatch again, but indexes refer to the BaseLayout's top views and are passed on
        // unwrapped.
        if (key != null) {
            //根据标签约束显示
            if (data.exist("check")) {
                int status = changeTopView(core, data.getInt("check"), 2);
                if (status != 0) return;
            }
            //增加Finder
            replaceTopView(core, key, data);
            return;
        }
        //计划要删除的层
        if (data.exist("remove")) {
            replaceTopView(core, null, data);
            return;
        }
        //计划要隐藏的层
        if (data.exist("hide")) {
            changeTopView(core, data.getInt("hide"), -1);
            return;
        }
        //计划要屏幕的层
        if (data.exist("gone")) {
            changeTopView(core, data.getInt("gone"), 0);
            return;
        }
        //计划要显示的层
        if (data.exist("show")) {
            changeTopView(core, data.getInt("show"), 1);
        }
    }

    private void replaceTopView(FixCoreView core, String key, JsonModal data) {
        BaseLayout baseLayout = core.main.getBaseLayout();
        if (key == null) {
            int index = data.getInt("remove");   //使用全局索引
            // Removal and index handling are left to BaseLayout.removeTopView.
            baseLayout.removeTopView(index);
            return;
        }

        int left = WebCoreMock.getGlobalSize(data.optInt("left"), baseLayout.getWidth(), false);
        int top = WebCoreMock.getGlobalSize(data.optInt("top"), baseLayout.getHeight(), false);
        // Width and height default to -1. A negative result makes getView receive the full
        // BaseLayout size, while the LayoutParams keep the negative value, where -1 is
        // MATCH_PARENT and -2 WRAP_CONTENT.
        int width = WebCoreMock.getGlobalSizeIfPositive(data.optInt("width", -1));
        int height = WebCoreMock.getGlobalSizeIfPositive(data.optInt("height", -1));
        View v = core.main.getView(key, core,
                (width < 0 ? baseLayout.getWidth() : width),
                (height < 0 ? baseLayout.getHeight() : height), data);
        if (v != null) {
            int index = data.optInt("index", -1);               //指定层级, 从0开始
            boolean need_fix = data.optBoolean("replace");      //是否要替代原层
            FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(width, height);
            ps.leftMargin = left;
            ps.topMargin = top;
            // Placement, the insert index and replacement are handled by BaseLayout.addTopView.
            baseLayout.addTopView(v, ps, index, need_fix);
        }
    }

    private int changeTopView(FixCoreView core, int index, int option) {
        BaseLayout baseLayout = core.main.getBaseLayout();
        // A null view gives 0, so a check on a missing top view lets the add proceed. Option codes
        // match changeInnerView.
        View v = baseLayout.getTopView(index, false);  //使用全局索引
        if (v != null) {
            switch (option) {
                case -1:
                    if (v.getVisibility() != View.INVISIBLE) {
                        v.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 0:
                    if (v.getVisibility() != View.GONE) {
                        v.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (v.getVisibility() != View.VISIBLE) {
                        v.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (v instanceof AuxiPost) {
                        return 2;
                    } else {
                        return 1;
                    }
            }
        }
        return 0;
    }
}
