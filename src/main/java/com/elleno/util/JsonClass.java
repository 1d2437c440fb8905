/*
 * Subclasses print as JSON: toString wraps LangUtil.toMap(this, true) in a JSONObject; toParams
 * defers to LangUtil.
 */
package com.elleno.util;

import org.json.JSONObject;

import java.util.Map;

/** 映射为Json对象 */
public abstract class JsonClass {
    @Override
    public String toString() {
        Map<?, ?> map = LangUtil.toMap(this, true);
        return ( new JSONObject(map)).toString();
    }
    public String[] toParams() {
        return LangUtil.toParams(this);
    }
}
