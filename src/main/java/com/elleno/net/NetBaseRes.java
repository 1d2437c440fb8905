/*
 * Base for an HTTP response that keeps a status value (REQ_NONE, REQ_DONE, REQ_FAIL or REQ_ERROR)
 * and leaves connection, header and body-stream access to subclasses. Its read and write helpers
 * touch the body only when the status is REQ_DONE and the subclass returns a stream. Otherwise
 * they return false or null, so callers must check the result before using any data.
 */
package com.elleno.net;

import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NetBaseRes {

    //0:none, 1:done, 2:fail, -1:error
    protected int status;

    public NetBaseRes(int status) {
        this.status = status;
    }

    //----------------- 共有属性访问 -----------------

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    //----------------- 抽象接口 -----------------

    public abstract Object getLink();

    public abstract boolean hasResultHeader();

    public abstract int getResultCode();

    public abstract String getResultMessage();

    public abstract String getHeaderValue(String name);

    public abstract String[] getHeaderGroup(String name);

    public abstract int getStatusCode();

    public abstract InputStream getInputStream();

    public abstract void reset();

    public abstract void abort();

    public abstract boolean isAborted();

    public abstract void consume();

    //----------------- 已经实现 -----------------

    public boolean writeTo(OutputStream os) {
        if (status != NetClient.REQ_DONE) return false;
        InputStream in = getInputStream();
        if (in == null) return false;
        return DataUtil.copyTo(in, os);
    }

    public boolean writeTo(File file) {
        if (status != NetClient.REQ_DONE) return false;
        InputStream in = getInputStream();
        if (in == null) return false;
        // The body is copied to a sibling file with the .tmp suffix and renamed onto the target
        // only after the copy succeeds, so a failed copy never touches the target; e.g. a.zip is
        // staged as a.zip.tmp.
        File temp = new File(file.getAbsolutePath() +
                NetClient.TEMPORARY_FILE_SUFFIX);
        if (DataUtil.copyTo(in, temp)) {
            return temp.renameTo(file);
        } else {
            // A partial copy is removed so a later attempt starts from an empty temporary file.
            temp.delete();
            return false;
        }
    }

    public boolean writeTo(String file) {
        return writeTo(new File(file));
    }

    public InputStream readInputStream() {
        return status == NetClient.REQ_DONE ? getInputStream() : null;
    }

    public byte[] readByteArray() {
        if (status != NetClient.REQ_DONE) return null;
        InputStream in = getInputStream();
        if (in == null) return null;
        return DataUtil.readFrom(in);
    }

    public String readText() {
        if (status != NetClient.REQ_DONE) return null;
        InputStream in = getInputStream();
        if (in == null) return null;
        return DataUtil.readText(in);
    }

    public Object readJSON() {
        // The whole body is read as text and parsed by LangUtil.text2Json; readJSONObject,
        // readJSONArray and readModal all build on this and then filter the parsed value by type.
        if (status != NetClient.REQ_DONE) return null;
        InputStream in = getInputStream();
        if (in != null) {
            String text = DataUtil.readText(in);
            return LangUtil.text2Json(text);
        }
        return null;
    }

    public JSONObject readJSONObject() {
        Object value = readJSON();
        // A body that parses to an array, or fails to parse, gives null here rather than an
        // exception.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray readJSONArray() {
        Object value = readJSON();
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public JsonModal readModal() {
        Object value = readJSON();
        // Any non-null parsed value, object or array, is wrapped; JsonModal is not built for a
        // missing or unparsed body.
        return value != null ? new JsonModal(value) : null;
    }

}
