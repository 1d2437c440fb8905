/*
 * Runs request-style calls described by a JsonModal and returns each result as JSON text, or null
 * on failure. runFileReq maps GET, POST, PUT and DELETE onto reading, writing, renaming and
 * deleting a local file. runAssetsReq reads a bundled asset. runHttpReq builds a body or parameter
 * request through a NetBaseSim, sends it and shapes the response by dataType. Text results either
 * pass through LangUtil.checkJson or are quoted as a JSON string, and operations that only succeed
 * or fail return [1]. The static netReq holds one locked HTTP request, so a later locked call or
 * abortHttpReq can abort it.
 */
package com.elleno.util;

import android.content.res.AssetManager;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetBaseSim;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/** 任务工具 */
@SuppressWarnings("unused")
public class AjaxUtil {
    static private final String TYPE_JSON = "json";
    static private final String TYPE_CODE = "code";
    static private final String TYPE_CODE_OK = "code-ok";
    static private final String TYPE_TEXT = "text";
    static private final String TYPE_FILE = "file";

    /**
     * Locked request still being sent; set and cleared by runHttpReq, and aborted and cleared by
     * abortHttpReq.
     */
    static private NetBaseReq netReq;

    /** 停止请求 */
    public static void abortHttpReq() {
        // Aborts through the request's response object and then forgets the request, so a second
        // call does nothing.
        if (netReq != null) {
            NetBaseRes res = netReq.getBaseRes();
            res.abort();
            netReq = null;
        }
    }

    /** 运行文件请求 */
    public static String runFileReq(String path, JsonModal modal) {
        File file = new File(path);
        // An absent type means GET; a type other than GET, POST, PUT or DELETE ends with null.
        String type = modal.optString("type", "GET");

        if (type.equals("GET")) {
            String content = DataUtil.readText(file);
            if (content != null) {
                String dataType = modal.optString("dataType", "json");
                if (dataType.equals(TYPE_JSON)) {
                    content = LangUtil.checkJson(content);
                } else {
                    // Any dataType other than json returns the text as a quoted JSON string, so
                    // the file text ab comes back as "ab" with its quotes.
                    content = JSONObject.quote(content);
                }
            }
            return content;
        }

        // Each branch below leaves ok holding success, and success is reported as the array [1]
        // rather than as any content.
        boolean ok = true;
        if (type.equals("POST")) {
            StringBuilder buffer = new StringBuilder();
            String dataStr = modal.optString("data");
            String preStr = modal.optString("data_prefix");
            String sufStr = modal.optString("data_suffix");
            // Prefix, data and suffix are joined in that order, and absent keys add nothing:
            // prefix [ with data 1,2 and no suffix writes [1,2.
            if (preStr != null) buffer.append(preStr);
            if (dataStr != null) buffer.append(dataStr);
            if (sufStr != null) buffer.append(sufStr);

            ok = false;
            boolean append = modal.optBoolean("data_append");
            // An empty buffer reports failure without touching the file; data_append chooses
            // between appending and overwriting.
            if (buffer.length() > 0) { // 有效数据才覆盖
                ok = DataUtil.copyTo(buffer.toString(), file, append);
            }
        } else if (type.equals("PUT")) {
            File dest = null;
            String destStr = modal.optString("data");
            if (destStr != null) {
                CoreActivity main = CoreActivity.getActivity(-1);
                // The data value names the target path, resolved for the app through the activity
                // from CoreActivity.getActivity(-1).
                destStr = AppUtil.getFilePath(main, destStr);
                dest = new File(destStr);
                // 目标文件存在,不支持重命名
                if (dest.exists()) dest = null;
            }

            ok = false; // 必须提供了目标,且文件存在
            if (dest != null && file.exists()) {
                // 本质上是重命名
                ok = file.renameTo(dest);
            }
        } else if (type.equals("DELETE")) {
            ok = DataUtil.deleteFile(file, true);
        } else { // 不支持的请求类型
            ok = false;
        }

        // 返回结果就是一个数组
        String content = null;
        if (ok) content = "[1]";
        return content;
    }

    /** 运行显示端资产请求 */
    public static String runAssetsReq(String path, JsonModal modal) {
        CoreActivity main = CoreActivity.getActivity(-1);
        AssetManager assets = main.getAssets();
        // A missing asset returns null before any conversion; otherwise dataType is applied as in
        // the GET branch of runFileReq.
        InputStream stream = AppUtil.getResource(assets, path);
        if (stream == null) return null;

        String content = DataUtil.readText(stream);
        if (content != null) {
            String dataType = modal.optString("dataType", "json");
            if (dataType.equals(TYPE_JSON)) { // 键名必须带双引号
                content = LangUtil.checkJson(content);
            } else { // 内容转义
                content = JSONObject.quote(content);
            }
        }
        return content;
    }

    /** 运行客户端HTTP请求 */
    public static String runHttpReq(NetBaseSim sim, String cmd, JsonModal modal) {
        String reqType = modal.optString("type");
        // Both values are null when absent; whether body is null decides between a body request
        // and a parameter request.
        Object reqBody = modal.optString("body"); // 如果不存在返回null

        // 构建请求
        Object reqData;
        if (reqBody != null) { // 文件或数据
            // A body implies POST unless type is given. With bodyType file, the body string
            // becomes an app-resolved File, and a path that is not a regular file returns null
            // before anything is sent.
            if (reqType == null) reqType = "POST";
            String bodyType = modal.optString("bodyType", "text");
            if (bodyType.equals("file")) {
                CoreActivity main = CoreActivity.getActivity(-1);
                String filePath = (String) reqBody;
                filePath = AppUtil.getFilePath(main, filePath);
                File file = new File(filePath);
                if (!file.isFile()) return null;
                reqBody = file;
            }
            reqData = new NetReqBody(reqType, reqBody);
        } else { // 参数
            // Without a body the default is GET, and the fields of the data object become
            // parameters through LangUtil.toParams; an empty or absent data object leaves them
            // null.
            if (reqType == null) reqType = "GET";
            String[] reqParams = null;
            JsonModal bodyData = modal.asModal("data");
            if (bodyData != null) {
                if (modal.length() > 0) {
                    JSONObject bodyVals = modal.toObject();
                    reqParams = LangUtil.toParams((String[]) null, bodyVals);
                }
                // Each non-null asModal is followed by pop before the next top-level key is read,
                // so the later reads of dataType, headers, format and lock see the outer object.
                modal.pop();
            }
            reqData = new NetReqParam(reqType, reqParams);
        }
        ////////////////////////////////////////////

        // 客户端请求头
        String[] headers;
        // dataType picks the header preset that sim fills in, and later how the response is turned
        // into the result; anything but json uses the text preset.
        String dataType = modal.optString("dataType", "json");
        if (dataType.equals(TYPE_JSON)) {
            headers = sim.fillHeaders(NetClient.AUXI_JSON);
        } else {
            headers = sim.fillHeaders(NetClient.AUXI_TEXT);
        }

        // 追加请求头
        JsonModal headerData = modal.asModal("headers");
        if (headerData != null) {
            if (modal.length() > 0) {
                JSONObject headerVals = modal.toObject();
                // The preset list goes to LangUtil.toParams together with the headers object, and
                // its result becomes the final header list.
                headers = LangUtil.toParams(headers, headerVals);
            }
            modal.pop();
        }

        // 客户端请求参数
        Object[] params;
        JsonModal formatData = modal.asModal("format");
        if (formatData != null) {
            params = null;
            if (modal.length() > 0) {
                // A non-empty format array is passed to sim.prepare with cmd; otherwise params
                // stays null.
                params = (Object[]) modal.toArray(null);
            }
            modal.pop();
        } else {
            params = null;
        }

        // 发送请求
        NetBaseReq request = sim.prepare(cmd, params, reqData, headers);
        if (request == null) return null;
        boolean lock = modal.optBoolean("lock");
        // With lock set, an earlier locked request is aborted and this one is registered before
        // sending, so only the newest locked request stays live.
        if (lock) {
            abortHttpReq();
            netReq = request;
        }
        NetBaseRes response = request.sendBaseReq();
        // If this request was aborted during sending, netReq was already cleared or replaced by
        // the aborting call and is left alone; otherwise the finished request is released.
        if (lock && !request.getBaseRes().isAborted()) {
            netReq = null;
        }

        // 返回结果
        String content = null;
        // code returns the result code as a one-element array, so a code of 3 becomes [3]; code-ok
        // returns [1] only for code 0 and null otherwise; both consume the response without
        // reading its text.
        if (dataType.equals(TYPE_CODE)) { // 返回请求码
            content = "[" + response.getResultCode() + "]";
            response.consume();
        } else if (dataType.equals(TYPE_CODE_OK)) { // 请求码为成功
            content = null;
            if (response.getResultCode() == 0) content = "[1]";
            response.consume();
        } else {
            content = response.readText();
            if (content != null) {
                if (dataType.equals(TYPE_JSON)) { // 键名必须带双引号
                    content = LangUtil.checkJson(content);
                } else { // 内容转义
                    content = JSONObject.quote(content);
                }
            }
        }
        return content;
    }
}
