package com.elleno.onetalk.view;

import static com.elleno.onetalk.Messaging.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.ajwx.UserAjwx;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Joining an organisation: a new user applies, an admin agrees on the audit pages ("app:audit"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class DepAuditPageTest {

    /** The app's join page (AuxiDepEditPage), opened as the WeChat binding page opens it. */
    private static TaskActivity joinPage(MainActivity main) throws Exception {
        FixUtil.openPage(main.baseLayout.getWebParent(), AuxiDepEditPage.class, TaskActivity.class, "个人信息", null);
        TaskActivity edit = Messaging.startNext(TaskActivity.class).get();
        assertTrue(MainRun.runUntil(() -> edit.findViewById(R.id.et_name) != null, 10000));
        return edit;
    }

    /** A photo as the camera page hands it back: a file that is not empty. */
    private static String photo() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "photo".getBytes());
        return file.getPath();
    }

    @Test
    public void anApplicationAgreedOnTheAuditPagesMakesTheApplicantAMember() throws Exception {
        MainActivity main = Messaging.start();
        // a new user registers with a phone number as AuxiRegisterPage does, and applies as AuxiDepEditPage does
        String phone = String.format("139%08d", System.nanoTime() % 100000000L);
        assertEquals("[0]", Messaging.call(Messaging.loginPage(main), "user.authcode",
                json("svcCode", "bind", "authType", 1, "address", phone)));
        assertEquals(0, Messaging.call(main, "user.register",
                json("idt", 2, "id", phone, "authCode", Messaging.texted(phone), "pswd", "Zl@123456")));
        String applicant = ((CoreInfo) main.getSetting()).getUid();
        assertEquals(0, Messaging.call(main, "user.applyForJoining", json("orgId", "o1", "name", "赵六", "jobTitle", "设计师")));
        // a second one from the app's join page, the organisation picked and a card photographed as their pages hand them back
        TaskActivity edit = joinPage(main);
        main.setShared("org", new AuxiDepEditPage.DepInfo("o1", "总公司"));
        edit.baseLayout.postToFront(null, "searchOrg");
        edit.baseLayout.postToFront(photo(), "camera");
        ((EditText) edit.findViewById(R.id.et_name)).setText("赵六");
        ((EditText) edit.findViewById(R.id.et_job)).setText("经理");
        edit.findViewById(R.id.btn_submit).performClick();
        assertTrue(MainRun.runUntil(() -> "已经提交过申请，请等待审批".equals(ShadowToast.getTextOfLatestToast()), 30000));

        // the admin finds it waiting on the audit pages and agrees
        Messaging.login(main, "13800000001", "Zs@123456");
        AssistUtil.openInnerApp(main.baseLayout.getWebParent(), "audit?orgId=o1");
        AuxiActivity list = Messaging.startNext(AuxiActivity.class).get();
        RecyclerView waiting = list.findViewById(R.id.rv_list);
        BaseQuickAdapter rows = (BaseQuickAdapter) waiting.getAdapter();
        assertTrue(MainRun.runUntil(() -> rows.getData().size() > 0, 30000));
        int row = 0;
        while (!"赵六".equals(((AuxiDepAuditTabView.AuditInfo) rows.getData().get(row)).getName())) row++;
        waiting.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        waiting.layout(0, 0, 1080, 1920);
        waiting.findViewHolderForAdapterPosition(row).itemView.performClick();
        AuxiActivity info = Messaging.startNext(AuxiActivity.class).get();
        View page = info.getWindow().getDecorView();
        assertTrue(MainRun.runUntil(() -> MainRun.texts(page).contains("待审核"), 10000));
        info.findViewById(R.id.btn_agree).performClick();
        assertTrue(MainRun.runUntil(() -> MainRun.texts(page).contains("已通过"), 30000));

        // the stand-in made the applicant a member of the organisation
        assertTrue(OrgUtil.getUserDepts(main, applicant).toString().contains("\"o1\""));
    }

    @Test
    public void aNewOrganisationIsAppliedForFromTheJoinPage() throws Exception {
        MainActivity main = Messaging.start();
        String phone = String.format("136%08d", System.nanoTime() % 100000000L);
        Messaging.register(main, phone, "Sb@123456");
        TaskActivity edit = joinPage(main);
        // 创建单位: a company's name (its type follows on the keyboard's done), a region as its picker hands it back,
        // the licence and the card photographed
        edit.findViewById(R.id.tv_add).performClick();
        ((EditText) edit.findViewById(R.id.et_org_name)).setText("新建科技有限公司");
        ((EditText) edit.findViewById(R.id.et_org_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        main.setShared("ad", new AuxiDepEditPage.DepInfo("/北京市/海淀区", null));
        edit.baseLayout.postToFront(null, "searchAd");
        for (int photo : new int[] {R.id.iv_img, R.id.iv_add}) {
            edit.findViewById(photo).performClick();
            MainRun.dialog().dismiss();
            edit.baseLayout.postToFront(photo(), "camera");
        }
        ((EditText) edit.findViewById(R.id.et_name)).setText("孙八");
        ((EditText) edit.findViewById(R.id.et_job)).setText("法人");
        edit.findViewById(R.id.btn_submit).performClick();
        assertTrue(MainRun.runUntil(() -> edit.findViewById(R.id.btn_enter) != null, 30000));
        assertTrue(String.valueOf(Messaging.call(main, "user.myAuditList", null)).contains("新建科技有限公司"));
    }

    /** The applications' bridge object, noting the region the audit page sends with an agree. */
    public static class Auditor extends UserAjwx {
        static String govArea;

        @Override
        public Object audit(CoreActivity core, JsonModal data, AjwxTask task) {
            govArea = data.optString("govArea");
            return super.audit(core, data, task);
        }
    }

    /** An application agreed with its region as shown ("北京市/海淀区") sends the region back as it was stored. */
    @Test
    public void anApplicationAgreedAsShownSendsItsRegionInTheStoredForm() throws Exception {
        MainActivity main = Messaging.start();
        String phone = String.format("137%08d", System.nanoTime() % 100000000L);
        Messaging.register(main, phone, "Zj@123456");
        String applicant = ((CoreInfo) main.getSetting()).getUid();
        assertEquals(0, Messaging.call(main, "user.applyForJoining", json("orgId", "o1", "name", "周九", "govArea", "/北京市/海淀区/")));
        Messaging.login(main, "13800000001", "Zs@123456");
        AjwxUtil.regAjwxObj("user", new Auditor());
        try {
            AssistUtil.openInnerApp(main.baseLayout.getWebParent(), "audit?orgId=o1&uid=" + applicant);
            AuxiActivity info = Messaging.startNext(AuxiActivity.class).get();
            View page = info.getWindow().getDecorView();
            assertTrue(MainRun.runUntil(() -> MainRun.texts(page).contains("北京市/海淀区"), 10000));
            info.findViewById(R.id.btn_agree).performClick();
            assertTrue(MainRun.runUntil(() -> MainRun.texts(page).contains("已通过"), 30000));
            assertEquals("/北京市/海淀区/", Auditor.govArea);
        } finally {
            AjwxUtil.regAjwxObj("user", new UserAjwx());
        }
    }

    /** Signs the user on the app out, back to the login page. */
    private static void logout(MainActivity main) throws Exception {
        WebCoreView web = main.baseLayout.getWebParent();
        assertEquals("[0]", Messaging.call(web, "user.logout", null));
        Messaging.call(web, "user.showHome", null);
        assertTrue(MainRun.runUntil(() -> main.baseLayout.getChildAt(0) instanceof MainRootWrap, 30000));
    }

    @Test
    public void aMemberAgreedInWithNoCurrentOrganisationSwitchesToTheOnePicked() throws Exception {
        MainActivity main = Messaging.start();
        String phone = String.format("135%08d", System.nanoTime() % 100000000L);
        Messaging.register(main, phone, "Qq@123456");
        String applicant = ((CoreInfo) main.getSetting()).getUid();
        assertEquals(0, Messaging.call(main, "user.applyForJoining", json("orgId", "o1", "name", "钱七", "jobTitle", "顾问")));
        // the admin agrees, and names the company as it is written
        Messaging.login(main, "13800000001", "Zs@123456");
        assertEquals(0, Messaging.call(main, "user.audit", json("orgId", "o1", "memberUid", applicant, "status", 2)));
        assertEquals(0, Messaging.call(main, "contact.corpModifyDep", json("deptId", "o1", "deptName", "Tom's 示例科技")));
        try {
            logout(main);
            Messaging.login(main, phone, "Qq@123456");
            // the organisation page lists the company, none ticked: the member has no current organisation yet
            WebCoreView home = main.baseLayout.getWebParent();
            FixUtil.openPage(home, AuxiDepReadPage.class, "我的单位", null);
            ActivityController<AuxiActivity> page = Messaging.startNext(AuxiActivity.class);
            RecyclerView orgs = page.get().findViewById(R.id.rv_list);
            BaseQuickAdapter rows = (BaseQuickAdapter) orgs.getAdapter();
            assertTrue(MainRun.runUntil(() -> rows.getData().size() == 1, 30000));
            orgs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            orgs.layout(0, 0, 1080, 1920);
            View row = orgs.findViewHolderForAdapterPosition(0).itemView;
            assertTrue(row.findViewById(R.id.iv_selected).getVisibility() != View.VISIBLE);
            // picked and confirmed, it becomes the current one and the home page is told its id and title
            row.performClick();
            MainRun.tap(android.R.id.button1);
            assertTrue(MainRun.runUntil(() -> page.get().isFinishing(), 30000));
            assertEquals("o1", ((CoreInfo) main.getSetting()).getUserInfo().optString("orgId"));
            page.pause().stop().destroy();
            String script = MainRun.script(home, "if(window.changeOrg){changeOrg(", "", 10000);
            JSONArray args = new JSONArray("[" + script.substring(script.indexOf('(', 3) + 1, script.lastIndexOf(')')) + "]");
            assertEquals("o1", args.getString(1));
            assertEquals("Tom's 示例科技", args.getString(2));
        } finally {
            logout(main);
            Messaging.login(main, "13800000001", "Zs@123456");
            assertEquals(0, Messaging.call(main, "contact.corpModifyDep", json("deptId", "o1", "deptName", "示例科技")));
        }
    }
}
