/*
 * Shows a tip bar below the title of the first tag's page when the user belongs to no organisation
 * and every audit record returned by user.myAuditList has status 3. start() either loads the audit
 * list asynchronously, with onLoadAudit as the callback, or, when organisations exist, sets the
 * per-user _user_audit_okay preference. Clicking the tip text removes the bar and opens the
 * personal info edit page; the close icon only removes it.
 */
package com.elleno.onetalk.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiDepEditPage;
import com.elleno.onetalk.view.MainRootWrap;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;

public class UserAuditHelper implements View.OnClickListener
{
    public UserAuditHelper() {}

    public static void setShow(CoreActivity main) {
        CoreInfo settings = main.getSetting();
        main.getUserEdit(settings.getUid())
                .putBoolean("_user_audit_okay", true).commit();
    }
    /**
     * True only when the per-user flag is unset and no member_id preference is stored.
     */
    public static boolean _canShow(CoreActivity main) {
        CoreInfo settings = main.getSetting();
        if(main.getUserPref(settings.getUid()).getBoolean("_user_audit_okay", false)) {
            return false;
        }
        String val = main.getUserPref(settings.getUid()).getString("member_id", null);
        if(val != null) return false;
        return true;
    }

    /**
     * Returns false for every user, whatever _canShow would report.
     */
    public static boolean canShow(CoreActivity main) { return false; } // 关闭
    public static void start(CoreActivity main)
    {
        CoreInfo settings = main.getSetting();
        // Users whose organisation list is null or empty are checked against their audit records;
        // anyone else is just marked with the flag.
        if(settings.getUserOrgs() == null || settings.getUserOrgs().length() == 0) {
            UserAuditHelper helper = new UserAuditHelper();
            helper.loadAudit(main);
            return;
        }
        setShow(main);
    }

    public void loadAudit(CoreActivity main)
    {
        // 异步执行方法
        AjwxUtil.runAjwxTask(main, "onLoadAudit@user.myAuditList",
                null, this);
    }
    public void onLoadAudit(Object res)
    {
        if(res instanceof JsonModal) {
            JsonModal info = (JsonModal) res;
            // asModal moves info into the elements list, so the loop's length and ofModal(i) read
            // that list and each pop steps back out one level.
            JsonModal arr = info.asModal("elements");
            boolean okay = false;
            if(arr == null) {
                okay = true;
            } else {
                // A missing list, or one whose records all have status 3, shows the tip. Statuses
                // 3 and 3 show it, an empty list shows it, and 3 then 1 stops at the second record
                // without showing it.
                okay = true;
                int len = info.length();
                for(int i = 0; i < len; i++) {
                    info.ofModal(i);
                    int st = info.optInt("status");
                    if(st != 3) {
                        okay = false; info.pop();
                        break;
                    }
                    info.pop();
                }
                info.pop();
            }

            // 全部记录状态为 3 时显示提示
            if(okay) this.show(null);
        }
    }

    public void show(Object data)
    {
        CoreActivity main = CoreActivity.getActivity(0);
        if(main == null || main.baseLayout == null) {
            return;
        }
        CoreInfo settings = main.getSetting();
        if(settings == null || settings.getTagInfo() == null) {
            return;
        }

        TagInfo[] tags = settings.getTagInfo();
        // Needs a first tag with a wrap view to host the bar.
        if(tags.length == 0 || tags[0].getWrap() == null) return;
        MainRootWrap wrap = (MainRootWrap) tags[0].getWrap();
        FrameLayout box = wrap.findViewById(R.id.top_tip2);
        // The bar is built once and reused; a later call only refreshes its tag and makes it
        // visible again if it was INVISIBLE.
        if(box == null) {
            box = (FrameLayout) AppUtil.loadTrimLayout(main, R.layout.view_top_tip2);
            // Full width at top_tip_height, with a top margin of title_height so it sits below the
            // title.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, main.getResources()
                    .getDimensionPixelSize(R.dimen.top_tip_height));
            flp.topMargin = main.getResources().getDimensionPixelSize(
                    R.dimen.title_height);
            TextView txt = box.findViewById(R.id.tv_text);
            String msg = main.getString(R.string.audit_helper);
            SpannableString mss = new SpannableString(msg);
            int color = main.getResColor(R.color.page_cell_value_blue);
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            // Colors the last six characters of the audit_helper text, so that string needs at
            // least six characters.
            mss.setSpan(span, mss.length() - 6, mss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.setText(mss); txt.setOnClickListener(this);

            box.findViewById(R.id.iv_close).setOnClickListener(this);
            wrap.addView(box, flp);
            box.setTag(data);
        } else {
            box.setTag(data);
            if(box.getVisibility() == View.INVISIBLE) {
                box.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Both the text and the close icon sit directly inside the tip box, so removing v's parent
        // from its own parent removes the whole bar either way.
        View p = (View) v.getParent();
        ViewGroup g = (ViewGroup) p.getParent();
        g.removeView(p);
        if(v.getId() == R.id.iv_close) return;

        CoreActivity main = CoreActivity.getActivity(0);
        // The bar is already gone at this point even if no activity is available to open the page.
        if(main == null || main.baseLayout == null) return;
        JsonModal cfg = new JsonModal(false);
        cfg.put("hideSkip", true);

        FixUtil.openPage(main.baseLayout.getWebParent()
            , AuxiDepEditPage.class, TaskActivity.class, "个人信息", cfg);
    }
}
