/*
 * Maps cloud-drive calls onto storage.* requests through the main HTTP client of a CoreActivity.
 * Most methods turn the argument modal into query pairs and return the reply modal or an int code.
 * The create method uploads a local file by first offering its SHA-1 digest and sending the bytes
 * only when the server asks for them. The listEntry method assembles the drive's home list of
 * EntrySection rows from the personal drive, five type filters and one row per organisation, each
 * stamped with the time of its newest entry.
 */
package com.elleno.onetalk.ajwx;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CloudEntryInfo;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.cloud.EntrySection;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 网盘功能对外的接口集；
 */
public class StorageAjwx {

    /**
     * An etype of 1 uploads the file at path. It returns -1 when the file cannot be hashed, the
     * reply modal when the final request returns 0, and the error code otherwise. Any other etype
     * POSTs the arguments unchanged.
     */
    public Object create(CoreActivity local, JsonModal param, AjwxTask task) {
        JsonModal p = null;
        int err;
        int etype = param.getInt("etype");

        JsonModal res = new JsonModal(false);
        if(etype == 1) {
            File path = new File((String)param.remove("path"));
            String sha1 = AssistUtil.toSHA1(path);
            if(sha1 == null)
                return -1;

            // The digest, in upper case, and an etype of 2 are set on the clone p, which carries
            // the remaining keys without path.
            p = param.clone(true);
            p.put("digest", sha1.toUpperCase());
            p.put("etype", Integer.valueOf(2));

            NetReqParam req = new NetReqParam("POST");
            String[] params = LangUtil.toParams(p.toGeneric());
            err = local.getMainHttp().reqData("storage.create", params, req, res);

            // 按摘要创建返回 20 时，再上传文件内容
            if(err == 20) {
                p.put("etype", Integer.valueOf(1));
                // The MIME type is guessed from the file name's extension, and
                // application/octet-stream is used when there is no match.
                String mime = URLConnection.guessContentTypeFromName(path.getAbsolutePath());
                if (mime == null)
                    mime = "application/octet-stream";
                NetReqBody req2 = new NetReqBody("POST", path, mime);
                params = LangUtil.toParams(p.toGeneric());
                err = local.getMainHttp().reqData("storage.create", params, req2, res);
            }
        }
        else {
            String[] params = LangUtil.toParams(param.toGeneric());
            NetReqParam req = new NetReqParam("POST");
            err = local.getMainHttp().reqData("storage.create", params, req, res);
        }
        if(err == 0)
            return res;
        return err;
    }

    public Object list(CoreActivity local, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        return local.getMainHttp().reqModal("storage.list", params, null);
    }

    public Object search(CoreActivity local, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        return local.getMainHttp().reqModal("storage.search", params, null);
    }

    /**
     * Unless filterCorp is true, adds the personal rows, a 文件分类 header and five filter rows. Then,
     * for each organisation in the contacts, it adds a row, preceded by a 部门文件 header only in the
     * unfiltered case. Every organisation costs one more storage.list request.
     */
    public Object listEntry(CoreActivity local, JsonModal param, AjwxTask task) {
        CoreInfo info = local.getSetting();
        List<EntrySection> items = new ArrayList<EntrySection>();

        boolean filterCorp = false;
        if (param != null) {
            filterCorp = param.optBoolean("filterCorp");
        }
        if (!filterCorp) {
            // Asks for a single entry sorted by lastModified, newest first, so its modified time
            // stamps both personal rows.
            String[] p = {"driverType", "0", "sort", "lastModified", "desc", "true", "count", "1"};

            JsonModal res = local.getMainHttp().reqModal("storage.list", p, null);
            long lastModify = 0;
            // Reads the first entry inside entry and pops twice to return to the reply's root. An
            // empty or failed list leaves the stamp at 0.
            if (res != null && res.asModal("entry") != null && res.length() > 0) {
                res.ofModal(0);
                lastModify = res.optLong("modified");
                res.pop();
                res.pop();
            }
            // The last constructor argument runs 0 and 1 here, 3 to 7 for the filters and 2 for
            // every organisation row.
            items.add(new EntrySection(new CloudEntryInfo("我的文件", lastModify, 0, null, 0)));
            items.add(new EntrySection(new CloudEntryInfo("文件分享", lastModify, -1, null, 1)));
            items.add(new EntrySection(true, "文件分类"));
            items.add(new EntrySection(new CloudEntryInfo(local.getString(R.string.cloud_filter_doc), 0, 0, "doc", 3)));
            items.add(new EntrySection(new CloudEntryInfo(local.getString(R.string.cloud_filter_image), 0, 0, "image", 4)));
            items.add(new EntrySection(new CloudEntryInfo(local.getString(R.string.cloud_filter_video), 0, 0, "video", 5)));
            items.add(new EntrySection(new CloudEntryInfo(local.getString(R.string.cloud_filter_audio), 0, 0, "audio", 6)));
            items.add(new EntrySection(new CloudEntryInfo(local.getString(R.string.cloud_filter_other), 0, 0, "other", 7)));
        }

        JsonModal orgs = OrgUtil.getContacts(local, info, null, false);
        if(orgs != null && orgs.asModal("org") != null && orgs.length() > 0) {
            int len = orgs.length();
            if (!filterCorp) {
                items.add(new EntrySection(true, "部门文件"));
            }
            for(int i = 0; i < len; i++) {
                // Each ofModal call is matched by the pop at the end of the loop body, and the
                // outer pop undoes asModal.
                orgs.ofModal(i);
                String[] p = {"driverId", orgs.optString("org_id"), "driverType", "1", "sort",
                        "lastModified", "desc", "true", "count", "1"};
                JsonModal res = local.getMainHttp().reqModal("storage.list", p, null);
                long lastModify = 0;
                if(res != null && res.asModal("entry") != null && res.length() > 0) {
                    res.ofModal(0);
                    lastModify = res.optLong("modified");
                    res.pop();
                    res.pop();
                }
                items.add(new EntrySection(new CloudEntryInfo(orgs.optString("org_title"), lastModify,
                        1, orgs.optString("org_id"), 2)));
                orgs.pop();
            }
            orgs.pop();
        }
        return items;
    }

    public Object copy(CoreActivity local, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        NetReqParam req = new NetReqParam("POST");
        return local.getMainHttp().reqCode("storage.copy", params, req, NetClient.AUXI_TEXT);
    }

    public Object move(CoreActivity local, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        NetReqParam req = new NetReqParam("PUT");
        return local.getMainHttp().reqCode("storage.move", params, req, NetClient.AUXI_TEXT);
    }

    public Object delete(CoreActivity local, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        NetReqParam req = new NetReqParam("DELETE");
        return local.getMainHttp().reqCode("storage.delete", params, req, NetClient.AUXI_TEXT);
    }

    public Object update(CoreActivity local, JsonModal param, AjwxTask task) {
        String entryId = (String) param.remove("entryId");
        NetReqBody req = new NetReqBody("PUT", param);
        return local.getMainHttp().reqCode("storage.update", new String[]{entryId}, req, NetClient.AUXI_TEXT);
    }

    public Object listShares(CoreActivity local, JsonModal param, AjwxTask task) {
        return local.getMainHttp().reqModal("storage.listShares", null, null);
    }

    /**
     * Builds a path of the form entryId?query and POSTs it to storage.share.
     */
    public Object createShare(CoreActivity local, JsonModal param, AjwxTask task) {
        String entryId = (String) param.remove("entryId");
        String[] query = LangUtil.toParams(param.toGeneric());
        String func = NetA2Mapper.formatUrl(entryId + "?", query);
        NetReqParam req = new NetReqParam("POST");
        return local.getMainHttp().reqModal("storage.share", new String[]{func}, req);
    }

    public Object deleteShare(CoreActivity local, JsonModal param, AjwxTask task) {
        NetReqParam req = new NetReqParam("DELETE");
        return local.getMainHttp().reqCode(
                "storage.share", new String[]{param.getString("entryId")}, req, 2);
    }

    public Object getShare(CoreActivity local, JsonModal param, AjwxTask task) {
        return local.getMainHttp().reqModal(
                "storage.share", new String[]{param.getString("entryId")}, null);
    }

    public Object extract(CoreActivity local, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        // Unlike the other code calls in this class, it passes no request object.
        return local.getMainHttp().reqCode("storage.extract", params, null, NetClient.AUXI_TEXT);
    }

}
