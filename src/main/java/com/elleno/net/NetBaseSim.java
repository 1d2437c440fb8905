package com.elleno.net;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.io.File;
import java.io.OutputStream;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds requests from loosely typed parameters and wraps synchronous send-and-read helpers.
 * Subclasses only decide which concrete request types newRequest and newMultiple create.
 */
public abstract class NetBaseSim {

    //----------------- 生成接口 -----------------

    public abstract NetBaseReq newRequest(String method, String url);

    public abstract NetBaseReq newMultiple(String method, int type);

    //-----------------创建请求 -----------------

    /**
     * 准备请求对象，参数对象支持以下7中类型：
     * byte[] 原始数据、File 文件数据、NetReqParam 封装参数对象、
     * String[] 键值参数、NetReqBody 封装数据对象（Content-Type由对象定义）、
     * JsonModal JSON对象（根据内容确定Content-Type）、其它任意类型（作为文本数据发送）
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @return NetBaseReq 请求封装对象
     */
    public NetBaseReq prepare(String url, Object[] format, Object param, String[] headers) {
        // The URL is formatted before anything else, e.g. "/user/%s" with {"42"} becomes
        // "/user/42". A literal % in the URL must then be written as %%.
        if (format != null) url = String.format(url, format);
        NetBaseReq base;
        // null, String[] and NetReqParam become a parameter request, GET by default. Every other
        // param type becomes a body request, POST by default, with no content type.
        if (param == null || param instanceof String[] ||
                param instanceof NetReqParam)
        {
            String method;
            String[] params;
            if (param instanceof NetReqParam) {
                NetReqParam reqParam = (NetReqParam) param;
                method = reqParam.getMethod();
                params = reqParam.getParams();
            } else {
                method =NetClient.METHOD_GET;
                params = (String[]) param;
            }
            base = newRequest(method, url);
            base.setParams(params);
        }
        else {
            String method;
            String type;
            if (param instanceof NetReqBody) {
                NetReqBody data = (NetReqBody) param;
                method = data.getMethod();
                type = data.getContentType();
                // param is replaced by the wrapped body so the type checks below look at the body
                // itself.
                param = data.getBody();
            } else {
                method = NetClient.METHOD_POST;
                type = null;
            }
            if (param instanceof File) {
                // The content type may be null here when the body was not wrapped in NetReqBody.
                FileEntity file = new FileEntity((File) param, type);
                base = newRequest(method, url);
                base.setBody(file);
            }
            else if (param instanceof byte[]) {
                ByteArrayEntity bytes = new ByteArrayEntity((byte[]) param);
                bytes.setContentType(type);
                base = newRequest(method, url);
                base.setBody(bytes);
            }
            else {
                StringEntity text;
                try {
                    // A null body, for example from a NetReqBody without content, is sent as an
                    // empty string.
                    String content = param != null ? param.toString() : "";
                    // An explicit content type is used exactly as given, with no charset appended.
                    // Without one, the text is sniffed for JSON and labelled e.g.
                    // "application/json; charset=UTF-8".
                    if (type != null) {
                        text = new StringEntity(content, "UTF-8");
                        text.setContentType(type);
                    } else {
                        if (LangUtil.hasJson(content)) {
                            text = new StringEntity(content, "UTF-8");
                            text.setContentType(NetClient.TYPE_JSON +
                                    "; charset=" + "UTF-8");
                        } else {
                            text = new StringEntity(content, "UTF-8");
                            text.setContentType(NetClient.TYPE_TEXT +
                                    "; charset=" + "UTF-8");
                        }
                    }
                    base = newRequest(method, url);
                    base.setBody(text);
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        // Headers are applied last for every branch, as a flat name/value array.
        base.setHeaders(headers);
        return base;
    }

    /**
     * 发送请求，详细参数参考 prepare()
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @return NetBaseReq 请求封装对象
     */
    public NetBaseReq request(String url, Object[] format, Object param, String[] headers) {
        // Sends only when prepare produced a request, and returns null otherwise.
        NetBaseReq req = prepare(url, format, param, headers);
        if (req != null) {
            req.sendBaseReq();
        }
        return req;
    }

    /**
     * 下载结果到指定输出流
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @param os 输出流
     * @return 是否成功
     */
    public boolean writeTo(String url, Object[] format, Object param, String[] headers, OutputStream os) {
        NetBaseReq req = request(url, format, param, headers);
        if (req != null) {
            // The response is read only after the synchronous send has returned, and it is written
            // only when its status is done.
            return req.getBaseRes().writeTo(os);
        }
        return false;
    }

    /**
     * 下载结果到指定文件
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @param file 文件对象
     * @return 是否成功
     */
    public boolean writeTo(String url, Object[] format, Object param, String[] headers, File file) {
        NetBaseReq req = request(url, format, param, headers);
        if (req != null) {
            return req.getBaseRes().writeTo(file);
        }
        return false;
    }

    /**
     * 下载结果到指定文件
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @param file 文件名称
     * @return 是否成功
     */
    public boolean writeTo(String url, Object[] format, Object param, String[] headers, String file) {
        NetBaseReq req = request(url, format, param, headers);
        if (req != null) {
            return req.getBaseRes().writeTo(new File(file));
        }
        return false;
    }

    //----------------- 同步请求结果 -----------------

    /**
     * 包装返回结果为目标类型，优先检查有效字符串（非null非空）
     * @param resp 返回结果
     * @param auxi 期望内容类型(1:JSON,其它:字符串)
     * @return 包装后的对象（String / JSONObject / JSONArray）
     */
    public Object wrapContent(NetBaseRes resp, int auxi) {
        // An empty body is treated like a missing one, so JSON parsing receives null rather than
        // "". readText already yields null for any response not in done status.
        Object valid = resp.readText();
        if (valid != null && ((String)valid).length() == 0) valid = null;
        if (auxi == NetClient.AUXI_JSON) {
            return LangUtil.text2Json((String) valid);
        } else {
            return valid;
        }
    }

    /**
     * 仅仅请求结果代码
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @return 结果代码
     */
    public int reqCode(String url, Object[] format, Object param, String[] headers) {
        // The body is consumed without being read so the connection is released. REQ_ERROR (-1)
        // means the request could not even be built.
        NetBaseReq req = prepare(url, format, param, headers);
        if (req != null) {
            NetBaseRes resp = req.sendBaseReq();
            int retcode = resp.getResultCode();
            resp.consume();
            return retcode;
        }
        return NetClient.REQ_ERROR;
    }

    /**
     * 仅仅请求结果代码，详细参数参考 reqCode
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param auxi 辅助类型（决定数据包装内容）
     * @return 结果代码
     */
    public int reqCode(String url, Object[] format, Object param, int auxi) {
        String[] headers = fillHeaders(auxi);
        return reqCode(url, format, param, headers);
    }

    /**
     * 获取请求数据（失败则这部分数据不存在）
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @param ret 容器对象（StringBuilder / JSONObject / JSONArray / JsonModal）
     * @return 结果代码
     */
    public int reqData(String url, Object[] format, Object param, String[] headers, Object ret) {
        NetBaseReq req = prepare(url, format, param, headers);
        if (req != null) {
            NetBaseRes resp = req.sendBaseReq();
            Object value;
            int auxi;
            // The container decides the parse mode. A JsonModal is unwrapped to its generic JSON
            // value so the merge below fills the same underlying object.
            boolean isModal = ret instanceof JsonModal;
            if (isModal || ret instanceof JSONObject || ret instanceof JSONArray) {
                auxi = NetClient.AUXI_JSON;
                if (isModal) ret = ((JsonModal)ret).toGeneric();
            } else {
                auxi = NetClient.AUXI_TEXT;
            }
            value = wrapContent(resp, auxi);
            // For any other container type the text is still read but nothing is stored. Only the
            // result code comes back.
            if (value != null) {
                if (ret instanceof JSONObject || ret instanceof JSONArray) {
                    LangUtil.join(ret, value);
                } else if (ret instanceof StringBuilder) {
                    ((StringBuilder) ret).append(value);
                }
            }
            // The result code is returned even when nothing was merged, for example on an empty or
            // failed response.
            return resp.getResultCode();
        }
        return NetClient.REQ_ERROR;
    }

    /**
     * 获取请求数据，详细参数参考 reqData
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param auxi 辅助类型（决定数据包装内容）
     * @param ret 容器对象（StringBuilder / JSONObject / JSONArray）
     * @return 结果代码
     */
    public int reqData(String url, Object[] format, Object param, int auxi, Object ret) {
        // auxi sets both the Accept header and the parse mode, so it must match the container
        // type: JSON for JSONObject/JSONArray, text for StringBuilder.
        String[] headers = fillHeaders(auxi);
        NetBaseReq req = prepare(url, format, param, headers);
        if (req != null) {
            NetBaseRes resp = req.sendBaseReq();
            Object value = wrapContent(resp, auxi);
            if (value != null) {
                if (ret instanceof JSONObject || ret instanceof JSONArray) {
                    LangUtil.join(ret, value);
                } else if (ret instanceof StringBuilder) {
                    ((StringBuilder) ret).append(value);
                }
            }
            return resp.getResultCode();
        }
        return NetClient.REQ_ERROR;
    }

    /**
     * 获取请求数据，详细参数参考 reqData
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param ret 容器对象（StringBuilder / JSONObject / JSONArray / JsonModal）
     * @return 结果代码
     */
    public int reqData(String url, Object[] format, Object param, Object ret) {
        int auxi;
        boolean isModal = ret instanceof JsonModal;
        if (isModal || ret instanceof JSONObject || ret instanceof JSONArray) {
            auxi = NetClient.AUXI_JSON;
            ret = isModal ? ((JsonModal)ret).toGeneric() : ret;
        } else if (ret instanceof StringBuilder) {
            auxi = NetClient.AUXI_TEXT;
        } else {
            // An unsupported container returns REQ_ERROR before any request is sent.
            return NetClient.REQ_ERROR;
        }
        return reqData(url, format, param, auxi, ret);
    }

    /**
     * 获取文本数据
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @return 文本响应数据
     */
    public String reqText(String url, Object[] format, Object param, String[] headers) {
        NetBaseReq req = prepare(url, format, param, headers);
        if (req == null) return null;
        NetBaseRes resp = req.sendBaseReq();
        // Returns null for an empty body or a response not in done status.
        return (String) wrapContent(resp, NetClient.AUXI_TEXT);
    }

    /**
     * 获取文本数据，详细参数参考 reqText
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @return 文本响应数据
     */
    public String reqText(String url, Object[] format, Object param) {
        return reqText(url, format, param, fillHeaders(NetClient.AUXI_TEXT));
    }

    /**
     * 获取JSON对象数据
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @return JSON响应对象（String / JSONObject / JSONArray）
     */
    public Object reqObject(String url, Object[] format, Object param, String[] headers) {
        NetBaseReq req = prepare(url, format, param, headers);
        if (req == null) return null;
        NetBaseRes resp = req.sendBaseReq();
        return wrapContent(resp, NetClient.AUXI_JSON);
    }

    /**
     * 获取JSON对象数据，详细参数参考 reqObject
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @return JSON响应对象（String / JSONObject / JSONArray）
     */
    public Object reqObject(String url, Object[] format, Object param) {
        return reqObject(url, format, param, fillHeaders(NetClient.AUXI_JSON));
    }

    /**
     * 获取JSON对象数据，详细参数参考 reqObject
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @return JSONObject响应对象
     */
    public JSONObject reqJSONObject(String url, Object[] format, Object param) {
        Object json = reqObject(url, format, param);
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    /**
     * 获取JSON数组数据，详细参数参考 reqObject
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @return JSONArray响应对象
     */
    public JSONArray reqJSONArray(String url, Object[] format, Object param) {
        Object json = reqObject(url, format, param);
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    /**
     * 获取JSON对象数据，详细参数参考 reqObject
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @param headers 头部数据
     * @return JsonModal数据包装对象
     */
    public JsonModal reqModal(String url, Object[] format, Object param, String[] headers) {
        Object json = reqObject(url, format, param, headers);
        // Any non-null parsed value is wrapped, whatever its JSON type.
        return json != null ? new JsonModal(json) : null;
    }

    /**
     * 获取JSON对象数据，详细参数参考 reqObject
     * @param url 地址
     * @param format 地址格式化参数
     * @param param 请求参数
     * @return JsonModal数据包装对象
     */
    public JsonModal reqModal(String url, Object[] format, Object param) {
        return reqModal(url, format, param, fillHeaders(NetClient.AUXI_JSON));
    }

    //----------------- 内部函数 -----------------

    /**
     * 填充头部参数数组
     * @param auxi 辅助类型（决定数据包装内容）
     * @return 头部参数数组
     */
    public String[] fillHeaders(int auxi) {
        // Always a single Accept pair, e.g. AUXI_JSON gives {"Accept", "application/json"}. Any
        // other value gives text/plain.
        String[] headers = new String[2];
        headers[0] = NetClient.HEADER_ACCEPT;
        headers[1] = auxi == NetClient.AUXI_JSON ? NetClient.TYPE_JSON : NetClient.TYPE_TEXT;
        return headers;
    }
}
