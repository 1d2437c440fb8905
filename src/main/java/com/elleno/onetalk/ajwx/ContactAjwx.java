/*
 * Handlers that a web page calls with a JsonModal of arguments and an AjwxTask. They cover
 * personal contacts, the device phone book, invitations, and organization department and member
 * management. Most handlers read the CoreInfo from the activity and then call ContactUtil or
 * OrgUtil, or the main HTTP client with a named endpoint key. The result comes back as a
 * JsonModal, a bare code, a small array string such as "[code]", or the task itself when the
 * answer arrives later. Keys that become path parts are removed from args before the rest are
 * turned into query or body parameters, so each remove must come before the toParams call.
 */
package com.elleno.onetalk.ajwx;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ContactChooser;
import com.elleno.onetalk.util.ContactPreload;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.social.AccountUtil;
import com.elleno.social.ChatListUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5View;

import java.io.File;

public class ContactAjwx {
    public ContactAjwx() {
    }

    public Object list(WebCoreView webcore, JsonModal args, AjwxTask task) {
        CoreInfo core = webcore.main.getSetting();
        // With no arguments the check flag defaults to true; otherwise it comes from the "check"
        // key.
        boolean check = args == null || args.optBoolean("check");
        JsonModal ret = ContactUtil.getContacts(webcore.main, core, check);
        // If the contact helper gives nothing, the contact list cached in CoreInfo is returned
        // instead.
        if (ret == null) ret = core.getContacts();
        return ret;
    }

    public Object find(WebCoreView webcore, JsonModal args, AjwxTask task) {
        CoreInfo core = webcore.main.getSetting();
        int idt = args.optInt("idt");
        String id = args.getString("id");
        int join = args.optInt("join");
        // join 3 skips the personal contact lookup entirely and answers from the organization
        // side.
        if (join == 3) {//org contact
            return OrgUtil.getContact(webcore.main, core, id);
        }
        boolean detail = args.optBoolean("detail");
        JsonModal ret = ContactUtil.getContact(webcore.main, core, idt, id, detail);
        // For any other positive join, the user's departments are attached under "depts" and the
        // contact is wrapped as "[contact,{}]". With join 0, or when no contact is found, the bare
        // result is returned.
        if (join > 0 && ret != null) {
            String uid = ret.getString("uid");
            JsonModal orgs = OrgUtil.getUserDepts(webcore.main, uid);
            if (orgs != null) ret.put("depts", orgs);
            return "[" + ret + ",{}]";
        }
        return ret;
    }

    public Object modify(WebCoreView webcore, JsonModal args, AjwxTask task) {
        // Removing uid first keeps it out of the query, so it becomes the path prefix "uid?" and
        // only the remaining keys are sent as parameters.
        String uid = (String)args.remove("uid");
        String[] params = LangUtil.toParams(args.toGeneric());
        String api = NetA2Mapper.formatUrl(uid+"?", params);
        int code = webcore.main.getMainHttp().reqCode("contact.find",new String[]{api}, new NetReqParam("PUT", null),NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object delete(WebCoreView webcore, JsonModal args, AjwxTask task) {
        String uid = args.getString("uid");
        // Reuses the contact.find endpoint key, with DELETE and the uid as its only path argument.
        int code = webcore.main.getMainHttp().reqCode("contact.find",new String[]{uid}, new NetReqParam("DELETE", null),NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object phone(CoreActivity main, JsonModal args, AjwxTask task) {
        // Returns null when contact permission is not granted, before any picking or reading
        // happens.
        if (!GrantPermission.checkContacts(main)) return null;
        if (args != null && args.optBoolean("pick")) {
            boolean all = args.optBoolean("all");
            // When the chooser reports it could not launch, task page 6 is opened as a fallback.
            // Both paths return the task, so the picked result reaches the page through the task
            // and not through this return value.
            boolean likely = ContactChooser.launch(main, task, all);
            if (!likely) AuxiTaskPage.open(main.baseLayout.getWebParent(), 6, args, task);
            return task;
        }
        String[][] data = ContactUtil.getContacts(main);
        JsonModal ret = new JsonModal(true);
        // Each row of the phone book is written between push(false) and pop, so that row's name
        // (column 0) and number (column 1) land in the same entry.
        for (int i = 0; i < data.length; i++) {
            ret.push(false);
            ret.put("name", data[i][0]);
            ret.put("number", data[i][1]);
            ret.pop();
        }
        return ret;
    }

    public Object phone(WebCoreView webcore, JsonModal args, AjwxTask task) {
        // The overloads for both view types delegate to the activity-based handler, so the
        // behavior is identical for either view.
        return phone(webcore.main, args, task);
    }
    public Object phone(WebX5View webcore, JsonModal args, AjwxTask task) {
        return phone(webcore.main, args, task);
    }

    public Object invite(WebCoreView webcore, JsonModal args, AjwxTask task) {
        String[] params = LangUtil.toParams(args.toGeneric());
        int code = webcore.main.getMainHttp().reqCode("contact.invite",params, new NetReqParam("POST", null),NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object inform(WebCoreView webcore, JsonModal args, AjwxTask task) {
        CoreInfo core = webcore.main.getSetting();
        // %<t reuses the same time argument for each field. The result is year, month, day, hour,
        // minute and second with no separators, which also names the report file fm_<stamp>.txt.
        String timeN = String.format("%tY%<tm%<td%<tH%<tM%<tS",System.currentTimeMillis());
        File file = new File(AssistUtil.getWorkPath(webcore.main, String.format("fm_%s.txt",timeN)));
        StringBuilder sb = new StringBuilder();
        sb.append(timeN).append("\r\n").append(core.getUid()).append("\r\n\r\n");
        if (core.getUserInfo() != null) {
            sb.append("------ user ------\r\n").append(core.getUserInfo()).append("\r\n\r\n");
        }
        String subject = null, sendResult = null;
        boolean result = false;
        if (args != null) subject = args.optString("subject");
        // When a subject is given, the target section is recorded; otherwise the phone section is,
        // so one report never holds both.
        if (subject != null) {
            String target = null;
            if (args != null) target =args.optString("target");
            if (LangUtil.hasLength(target)) {
                sb.append("------ target ------\r\n").append(target).append("\r\n\r\n");
            }
        } else {
            String phone = null;
            if (args != null) phone =args.optString("phone");
            if (LangUtil.hasLength(phone)) {
                sb.append("------ phone ------\r\n").append(phone).append("\r\n\r\n");
            }
        }
        String description = null;
        if (args != null) description = args.optString("description");
        if (LangUtil.hasLength(description)) {
            sb.append("------ description ------\r\n").append(description).append("\r\n\r\n");
        }
        // The mail is attempted only when the report was written to the file.
        result = DataUtil.copyTo(sb.toString(), file, true);
        if (result) {
            // Without a subject a fixed default is used, and the mail subject becomes app name + "
            // - " + subject.
            if (subject == null) subject = "邀请朋友";
            sendResult = AssistUtil.sendMail(webcore.main, webcore.main.getString(R.string.app_name) + " - " + subject, file);
            // A null send result marks the whole call as failed, even though the file was written.
            if (sendResult == null) {
                result = false;
            } else {
                sendResult = sendResult.trim();
            }
            webcore.log.d(file.getName() + " -> " + (result ? sendResult : false));
        }
        // sendResult is placed inside single quotes as it stands, so it reads 'null' when no mail
        // was attempted or sending returned null.
        return "[" + result + ",'" + sendResult + "']";
    }

    public Object invites(WebCoreView webcore, JsonModal args, AjwxTask task) {
        String[] params = LangUtil.toParams(args.toGeneric());
        JsonModal ret = webcore.main.getMainHttp().reqModal("contact.invites", null, params);
        // The avatar check and the pop run only when the response has an "invitation" entry;
        // otherwise ret is returned untouched, or null.
        if (ret != null && ret.asModal("invitation") != null) {
            if (ret.length() > 0) {
                AccountUtil.checkAvatar(webcore.main, ret, null, -1);
            }
            ret.pop();
        }
        return ret;
    }

    public Object confirm(WebCoreView webcore, JsonModal args, AjwxTask task) {
        String inviter = args.getString("inviter");
        String action = args.getString("action");
        int code = webcore.main.getMainHttp().reqCode("contact.confirm",
                new Object[]{inviter, action}, new NetReqParam("PUT", null),2);
        // Only a successful confirm with action "1" opens a chat with the inviter and returns
        // "[0,\"chat_id\"]". If chat creation returns null, the plain "[0]" is returned.
        if (code == 0 && "1".equals(action)) {
            CoreInfo core = webcore.main.getSetting();
            JsonModal data = ChatListUtil.createChat(webcore.main, core, 0, inviter);
            if (data != null) return "[0,\"" + data.getString("chat_id") + "\"]";
        }
        return "[" + code + "]";
    }

    public Object org(WebCoreView webcore, JsonModal args, AjwxTask task) {
        CoreInfo core = webcore.main.getSetting();
        String id = args == null ? null : args.optString("id");
        // No id means the top level. Only there is the check flag honored and joinNext applied to
        // the result.
        boolean split = id == null;
        boolean check = split && args != null && args.optBoolean("check");
        JsonModal data = OrgUtil.getContacts(webcore.main, core, id, check);
        if (split && data != null) OrgUtil.joinNext(webcore.main, core, data);
        if (data != null && args != null && args.optBoolean("mgr")) {
            // The manager lookup uses the same id, which is null at the top level.
            data.putNotCast("mgr", OrgUtil.getMgr(webcore.main, core, id));
        }
        return data;
    }

    public Object org2(WebCoreView webcore, JsonModal args, AjwxTask task) {
        CoreInfo core = webcore.main.getSetting();
        String id = args == null ? null : args.optString("id");
        boolean split = id == null;
        String[] params = null;
        // params is a flat key/value array of three pairs. A key slot is filled only when its
        // value is non-null. For example, uri "x" and count "20" without a cursor give
        // ["uri","x","count","20",null,null].
        if (!split) {
            params = new String[6]; params[0] = "uri";
            params[1] = args.optString("uri");
            params[3] = args.optString("count");
            if (params[3] != null) params[2] = "count";
            params[5] = args.optString("cursor");
            if (params[5] != null) params[4] = "cursor";
        }
        // At the top level params stays null, so only the id (null) is passed.
        JsonModal data = OrgUtil.getContacts2(webcore.main, id, params, false);
        if (data != null && args != null && args.optBoolean("mgr")) {
            // The manager is looked up for "sub" when given, else for id.
            String sub = args.optString("sub", id);
            data.putNotCast("mgr", OrgUtil.getMgr(webcore.main, core, sub));
        }
        return data;
    }

    public Object sync(WebCoreView webcore, JsonModal args, AjwxTask task) {
        CoreInfo core = webcore.main.getSetting();
        // A preload starts only when a permission list exists and no "org_modified" shared value
        // is set. The task is then returned and completed by ContactPreload; every other case
        // answers "[0]" at once.
        if (core.getPerList() != null) {
            Object modified = webcore.main.getShared("org_modified", false);
            if (modified == null) {
                TaskDispatcher.start(new ContactPreload(webcore.main, task));
                return task;
            }
        }
        return "[0]";
    }

    public Object join(WebCoreView webcore, JsonModal args, AjwxTask task) {
        CoreInfo core = webcore.main.getSetting();
        // flags is a bitmask: 1 adds personal contacts, 2 enables the org part, and 0x200 adds the
        // second org contact set. With no arguments, flags 3 selects contacts and the org part.
        int flags = args == null ? 3 : args.optInt("flags");
        boolean dir = args != null && args.optBoolean("dir");
        String contacts = "[]";
        // Output is "[contacts,orgs]". For example, flags 3 without dir leaves orgs "[]" and gives
        // "[<contacts>,[]]", because bit 2 alone adds nothing unless dir or 0x200 is set.
        if ((flags & 1) != 0) {
            contacts = String.valueOf(ContactUtil.getContacts(webcore.main, core, false));
        }
        String orgs = "[]";
        if ((flags & 2) != 0) do {
            // In dir mode orgs always becomes two comma-joined parts: the "org" entry of the
            // top-level tree, or "[]" when that tree is null, followed by the 0x200 set or "[]".
            if (dir) {
                JsonModal con = OrgUtil.getContacts(webcore.main, core, null, false);
                if (con != null) {
                    OrgUtil.joinNext(webcore.main, core, con);
                    orgs = con.opt("org").toString();
                }
                if ((flags & 0x200) != 0) {
                    con = OrgUtil.getContacts(webcore.main, core);
                    orgs = orgs + "," + String.valueOf(con);
                } else {
                    orgs = orgs + ",[]";
                }
            } else if ((flags & 0x200) != 0) {
                orgs = String.valueOf(OrgUtil.getContacts(webcore.main, core));
            }
        } while (false);
        return "[" + contacts + "," + orgs + "]";
    }

    public Object corpSearch(CoreActivity main, JsonModal args, AjwxTask task) {
        CoreInfo core = main.getSetting();
        // A null CoreInfo passes this guard; only a loaded setting with no contacts stops the
        // search with null.
        if (core != null && !core.isExistContact()) return null;
        String[] params = LangUtil.toParams(args.toGeneric());
        JsonModal data = new JsonModal(false);
        // data is filled by reqData and returned only on code 0; any other code yields null.
        int code = main.getMainHttp().reqData("corp.search", null, params, data);
        if (code == 0) return data;
        return null;
    }

    public Object corpSearch2(CoreActivity main, JsonModal args, AjwxTask task) {
        CoreInfo core = main.getSetting();
        if (core != null && !core.isExistContact()) return null;
        String[] params = LangUtil.toParams(args.toGeneric());
        JsonModal data = new JsonModal(false);
        int code = main.getMainHttp().reqData("corp.searchOrg", null, params, data);
        if (code == 0) return data;
        return null;
    }

    public Object corpSearch3(CoreActivity main, JsonModal args, AjwxTask task) {
        CoreInfo core = main.getSetting();
        if (core != null && !core.isExistContact()) return null;
        // "org" is removed first so it is not sent with the member search. After a successful
        // member search it is converted separately for the org search, and that result is attached
        // under "org".
        Object org = args.remove("org");
        String[] params = LangUtil.toParams(args.toGeneric());
        JsonModal data = new JsonModal(false);
        int code = main.getMainHttp().reqData("corp.search", null, params, data);
        if (code == 0) {
            data.putNotCast("org", main.getMainHttp().reqObject("corp.searchOrg", LangUtil.toParams(org), null));
            return data;
        }
        return null;
    }

    public Object corpCreateDep(CoreActivity main, JsonModal args, AjwxTask task) {
        String[] params = LangUtil.toParams(args.toGeneric());
        JsonModal data = new JsonModal(false);
        int code = main.getMainHttp().reqData("corp.create",
                params, new NetReqParam("POST"), data);
        // Callers must tell the two outcomes apart by type: an int code on failure, the filled
        // data on success.
        if (code != 0) return code;
        return data;
    }

    public Object corpModifyDep(CoreActivity main, JsonModal args, AjwxTask task) {
        String deptId = (String)args.remove("deptId");
        // Returns the raw code, not wrapped in an array string. deptId is the path argument and
        // the remaining args go as the PUT body.
        return main.getMainHttp().reqCode("corp.modify",
                new String[]{deptId}, new NetReqBody("PUT", args),2);
    }

    public Object corpDeleteDep(CoreActivity main, JsonModal args, AjwxTask task) {
        String deptId = (String)args.remove("deptId");
        // Uses the same corp.modify endpoint key as the modify call, only with DELETE.
        return main.getMainHttp().reqCode("corp.modify",
                new String[]{deptId}, new NetReqParam("DELETE"),2);
    }

    public Object corpDepOrder(CoreActivity main, JsonModal args, AjwxTask task) {
        Object deptId = args.remove("deptId");
        // The department id is the path prefix "<deptId>/order?", and the remaining args become
        // the ordering query.
        String api = NetA2Mapper.formatUrl(deptId+"/order?", LangUtil.toParams(args.toGeneric()));
        return main.getMainHttp().reqCode("corp.modify",new String[]{api}, new NetReqParam("PUT"),NetClient.AUXI_TEXT);
    }

    public Object corpAddMember(CoreActivity main, JsonModal args, AjwxTask task) {
        String orgOrDeptId = (String)args.remove("orgOrDeptId");
        String memberUid = (String)args.remove("memberUid");
        int code = 0;
        // memberUid is a comma-separated list sent one POST at a time. The loop stops at the first
        // non-zero code, so with "a,b,c" where b fails, c is never sent and b's code is returned.
        // An empty string still sends one request with an empty uid.
        for (String uid : memberUid.split(",")) {
            code = main.getMainHttp().reqCode("corp.member",
                    new String[]{orgOrDeptId, uid}, new NetReqParam("POST"),2);
            if (code != 0) break;
        }
        return code;
    }

    public Object corpCreateMember(CoreActivity main, JsonModal args, AjwxTask task) {
        String orgOrDeptId = (String)args.remove("orgOrDeptId");
        String mobile = (String)args.remove("mobile");
        // The mobile number forms the path prefix "mobile?" and the remaining args form its query,
        // joined under the org or department id.
        String api = NetA2Mapper.formatUrl(mobile+"?", LangUtil.toParams(args.toGeneric()));
        return main.getMainHttp().reqCode("corp.member",
                new String[]{orgOrDeptId, api}, new NetReqParam("POST"),2);
    }

    public Object corpModifyMember(CoreActivity main, JsonModal args, AjwxTask task) {
        String orgOrDeptId = (String)args.remove("orgOrDeptId");
        String uid = (String)args.remove("memberUid");
        // After the two ids are removed, the remaining args form the PUT body with the member's
        // new values.
        return main.getMainHttp().reqCode("corp.member",
                new String[]{orgOrDeptId, uid}, new NetReqBody("PUT", args),2);
    }

    public Object corpDeleteMember(CoreActivity main, JsonModal args, AjwxTask task) {
        String orgOrDeptId = (String)args.remove("orgOrDeptId");
        String uid = (String)args.remove("memberUid");
        return main.getMainHttp().reqCode("corp.member",
                new String[]{orgOrDeptId, uid}, new NetReqParam("DELETE"),2);
    }

    public Object corpMemberOrder(CoreActivity main, JsonModal args, AjwxTask task) {
        String orgOrDeptId = (String)args.remove("orgOrDeptId");
        // The member order call has no id of its own in the path, only "order?" plus the args as a
        // query under the org or department.
        String api = NetA2Mapper.formatUrl("order?", LangUtil.toParams(args.toGeneric()));
        return main.getMainHttp().reqCode("corp.member",new String[]{orgOrDeptId,api}, new NetReqParam("PUT"),NetClient.AUXI_TEXT);
    }

    public Object catalog(CoreActivity main, JsonModal args, AjwxTask task) {
        String[] params = LangUtil.toParams(args.toGeneric());
        // All args go as parameters, and the parsed modal, or null, is returned directly.
        return main.getMainHttp().reqModal("contact.org", null, params);
    }

    public Object transferMgr(WebCoreView webcore, JsonModal args, AjwxTask task) {
        // Both ids are removed so that only the remaining keys form the query appended to
        // "grantUid?", which is sent along with orgId as path arguments of the POST.
        String orgId = (String)args.remove("orgId");
        String grantUid = (String)args.remove("grantUid");
        String[] params = LangUtil.toParams(args.toGeneric());
        int code = webcore.main.getMainHttp().reqCode("contact.transferMgr",
                new Object[]{orgId, NetA2Mapper.formatUrl(grantUid+"?", params)}, new NetReqParam("POST", null),2);
        return "[" + code + "]";
    }
}
