/*
 * Wraps one JSON container, either a JSONObject or a JSONArray, behind a single API with keyed
 * accessors for objects and indexed accessors for arrays. Every input, whether a JSON string,
 * Boolean, Map, List, array, JsonClass or another JsonModal, passes through setModal, which fills
 * exactly one of the two container fields. A LinkedList stack of ancestor containers lets callers
 * descend into children with push or asModal and climb back with pop, skip or reset. Because child
 * containers are held by reference inside their parents, edits made while descended show up in the
 * root, which toString prints while the stack is non-empty.
 */
package com.elleno.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonModal {

    /**
     * Set when the current container is an array; setModal leaves it null for objects, and isArray
     * is true only because jo is null.
     */
    private JSONArray ja;
    private JSONObject jo;
    /**
     * Stack of ancestor containers, oldest first. It is null until the first push or asModal and
     * may be shared with a clone made by clone(true).
     */
    private LinkedList<Object> ll;

    public JsonModal(Object modal) {
        this.setModal(modal);
    }

    /**
     * Reports the object's key count when jo is set, otherwise the array's element count.
     */
    public int length() {
        if(jo != null) return jo.length();
        return ja.length();
    }

    /**
     * Like the other keyed methods, this needs an object-backed modal; on an array jo is null and
     * the call fails with a NullPointerException.
     */
    public Iterator<?> keys() {
        return jo.keys();
    }

    public boolean isNull(String key) {
        return jo.isNull(key);
    }

    /**
     * A missing key and a key holding JSON null both give false.
     */
    public boolean exist(String key) {
        return ! jo.isNull(key);
    }

    public boolean hasLength(String key) {
        // optString returns null for a missing or null key, so LangUtil receives null in both
        // cases.
        String v = this.optString(key);
        return LangUtil.hasLength(v);
    }

    public boolean hasText(String key) {
        String v = this.optString(key);
        return LangUtil.hasText(v);
    }

    /**
     * Stores val as given, without toJson conversion, so a Map or List goes into the JSONObject
     * exactly as passed.
     */
    public JsonModal putNotCast(String key, Object val) {
        try {
            this.jo.put(key, val);
        }catch (Exception e) {
            throw new RuntimeException("modal put error", e);
        }
        return this;
    }

    public JsonModal put(String key, Object val) {
        // A null value skips conversion, because toJson reads val.getClass() and would fail on
        // null.
        if(val != null) val = this.toJson(val);
        return this.putNotCast(key, val);
    }

    private boolean isNullValue(Object value) {
        // JSONObject.NULL is org.json's marker for an explicit JSON null; it is mapped to Java
        // null so callers need only one null check.
        return value == null || (value == JSONObject.NULL);
    }

    public Object remove(String key) {
        // Returns the removed value, or null when the key was absent or held JSON null.
        Object val = this.jo.remove(key);
        return isNullValue(val) ? null : val;
    }

    public Object get(String key) {
        try {
            // JSONObject.get throws for a missing key, which becomes a RuntimeException. An
            // explicit JSON null is still returned as Java null.
            Object val = this.jo.get(key);
            return this.jo.isNull(key) ? null : val;
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public Object opt(String key) {
        return this.jo.isNull(key) ? null : this.jo.opt(key);
    }

    public JsonModal getModal(String key) {
        // Wraps a nested container in a new, independent JsonModal with no stack. A missing key or
        // a scalar value throws here, while optModal returns null.
        JsonModal modal = this.optModal(key);
        if(modal == null) throw new RuntimeException("data type unknown");
        return modal;
    }

    public JsonModal optModal(String key) {
        Object val = this.opt(key);
        // A stored JsonModal is also accepted; the constructor copies its jo and ja references, so
        // both wrappers edit the same container.
        if(val instanceof JSONObject || val instanceof JSONArray || val instanceof JsonModal) {
            return new JsonModal(val);
        }
        return null;
    }

    public JSONObject getJsonObject(String key) {
        try {
            return this.jo.getJSONObject(key);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public JSONObject optJsonObject(String key) {
        return this.jo.optJSONObject(key);
    }

    public JSONArray getJsonArray(String key) {
        try {
            return this.jo.getJSONArray(key);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public JSONArray optJsonArray(String key) {
        return this.jo.optJSONArray(key);
    }

    public boolean getBoolean(String key) {
        try {
            return this.jo.getBoolean(key);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return this.jo.optBoolean(key, defaultValue);
    }

    public int getInt(String key) {
        try {
            return this.jo.getInt(key);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        return this.jo.optInt(key, defaultValue);
    }

    public long getLong(String key) {
        try {
            return this.jo.getLong(key);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public long optLong(String key) {
        return this.optLong(key, 0L);
    }

    public long optLong(String key, long defaultValue) {
        return this.jo.optLong(key, defaultValue);
    }

    public float getFloat(String key) {
        try {
            // Narrows from double. For example, 0.1 read as a double becomes the nearest float,
            // which printed back as a double is 0.10000000149011612.
            return (float) this.jo.getDouble(key);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public float optFloat(String key) {
        return optFloat(key, 0f);
    }

    public float optFloat(String key, float defaultValue) {
        // The float default is widened to double for org.json and then narrowed again, so any
        // default value comes back unchanged.
        return (float) this.jo.optDouble(key, defaultValue);
    }

    public double getDouble(String key) {
        try {
            return this.jo.getDouble(key);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public double optDouble(String key) {
        return optDouble(key, 0d);
    }

    public double optDouble(String key, double defaultValue) {
        return this.jo.optDouble(key, defaultValue);
    }

    public String getString(String key) {
        try {
            String val = this.jo.getString(key);
            // A key holding JSON null is reported as Java null rather than as a string.
            return this.jo.isNull(key) ? null : val;
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public String optString(String key) {
        return optString(key, null);
    }

    public String optString(String key, String defaultValue) {
        // The isNull check runs first so that a missing key or JSON null always yields
        // defaultValue, not a text form of the null marker.
        return this.jo.isNull(key) ? defaultValue : this.jo.optString(key, defaultValue);
    }

    /**
     * The index overloads that follow mirror the keyed ones but need an array-backed modal; on an
     * object ja is null.
     */
    public boolean isNull(int index) {
        return this.ja.isNull(index);
    }

    public boolean exist(int index) {
        return ! this.ja.isNull(index);
    }

    public boolean hasLength(int index) {
        String v = this.optString(index);
        return LangUtil.hasLength(v);
    }

    public boolean hasText(int index) {
        String v = this.optString(index);
        return LangUtil.hasText(v);
    }

    public JsonModal putNotCast(Object val) {
        try {
            this.ja.put(val);
        }catch (Exception e) {
            throw new RuntimeException("modal put error", e);
        }
        return this;
    }

    public JsonModal put(Object val) {
        if(val != null) val = this.toJson(val);
        return this.putNotCast(val);
    }

    public JsonModal putNotCast(int index, Object val) {
        try {
            // org.json pads the array with JSON nulls when index is past the end, so put(5, x) on
            // a two-element array yields length 6.
            this.ja.put(index, val);
        }catch (Exception e) {
            throw new RuntimeException("modal put error", e);
        }
        return this;
    }

    public JsonModal put(int index, Object val) {
        if(val != null) val = this.toJson(val);
        return this.putNotCast(index, val);
    }

    public Object get(int index) {
        try {
            Object val = this.ja.get(index);
            return this.ja.isNull(index) ? null : val;
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public Object opt(int index) {
        return this.ja.isNull(index) ? null : this.ja.opt(index);
    }

    public Object get() {
        // The argument-free getters address the last element. On an empty array the index is -1:
        // get throws a wrapped exception, and opt returns null.
        return this.get(this.ja.length() - 1);
    }

    public Object opt() {
        return this.opt(this.ja.length() - 1);
    }

    public JsonModal getModal(int index) {
        JsonModal modal = this.optModal(index);
        if(modal == null) throw new RuntimeException("data type unknown");
        return modal;
    }

    public JsonModal optModal(int index) {
        Object val = this.opt(index);
        if(val instanceof JSONObject || val instanceof JSONArray || val instanceof JsonModal) {
            return new JsonModal(val);
        }
        return null;
    }

    public JsonModal getModal() {
        return this.getModal(this.ja.length() - 1);
    }

    public JsonModal optModal() {
        return this.optModal(this.ja.length() - 1);
    }

    public JSONObject getJsonObject(int index) {
        try {
            return this.ja.getJSONObject(index);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public JSONObject optJsonObject(int index) {
        return this.ja.optJSONObject(index);
    }

    public JSONArray getJsonArray(int index) {
        try {
            return this.ja.getJSONArray(index);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public JSONArray optJsonArray(int index) {
        return this.ja.optJSONArray(index);
    }

    public JSONObject getJsonObject() {
        return this.getJsonObject(this.ja.length() - 1);
    }

    public JSONObject optJsonObject() {
        return this.optJsonObject(this.ja.length() - 1);
    }

    public JSONArray getJsonArray() {
        return this.getJsonArray(this.ja.length() - 1);
    }

    public JSONArray optJsonArray() {
        return this.optJsonArray(this.ja.length() - 1);
    }

    public boolean getBoolean(int index) {
        try {
            return this.ja.getBoolean(index);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public boolean optBoolean(int index) {
        return this.optBoolean(index, false);
    }

    public boolean optBoolean(int index, boolean defaultValue) {
        return this.ja.optBoolean(index, defaultValue);
    }

    public int getInt(int index) {
        try {
            return this.ja.getInt(index);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public int optInt(int index) {
        return this.optInt(index, 0);
    }

    public int optInt(int index, int defaultValue) {
        return this.ja.optInt(index, defaultValue);
    }

    public long getLong(int index) {
        try {
            return this.ja.getLong(index);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public long optLong(int index) {
        return this.optLong(index, 0L);
    }

    public long optLong(int index, long defaultValue) {
        return this.ja.optLong(index, defaultValue);
    }

    public float getFloat(int index) {
        try {
            return (float) this.ja.getDouble(index);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public float optFloat(int index) {
        return optFloat(index, 0f);
    }

    public float optFloat(int index, float defaultValue) {
        return (float) this.ja.optDouble(index, defaultValue);
    }

    public double getDouble(int index) {
        try {
            return this.ja.getDouble(index);
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public double optDouble(int index) {
        return optDouble(index, 0d);
    }

    public double optDouble(int index, double defaultValue) {
        return this.ja.optDouble(index, defaultValue);
    }

    public String getString(int index) {
        try {
            String val = this.ja.getString(index);
            return this.ja.isNull(index) ? null : val;
        }catch (Exception e) {
            throw new RuntimeException("modal get error", e);
        }
    }

    public String optString(int index) {
        return optString(index, null);
    }

    public String optString(int index, String defaultValue) {
        return this.ja.isNull(index) ? defaultValue : this.ja.optString(index, defaultValue);
    }

    public boolean isObject() {
        return this.jo != null;
    }

    public boolean isArray() {
        // True whenever jo is null, which setModal guarantees only while one container is set;
        // nothing here checks ja separately.
        return this.jo == null;
    }

    public JSONObject toObject() {
        return this.jo;
    }

    public JSONArray toArray() {
        return this.ja;
    }

    public Object toGeneric() {
        if(this.jo != null) return jo;
        return ja;
    }

    public <T> List<T> toList(Class<T> chl) {
        // The double cast through List<?> tells the compiler the element type; nothing checks at
        // run time that elements really are T.
        return (List<T>) (List<?>) LangUtil.toList(this.ja, chl);
    }

    public Object toArray(Class<?> chl) {
        return LangUtil.toArray(this.ja, chl);
    }

    public Map<String, Object> toMap(Class<?> chl) {
        return LangUtil.toMap(this.jo, chl);
    }

    public <T> T toClass(Class<T> chl) {
        return LangUtil.toObject(this.jo, chl);
    }

    public int queue() {
        // Returns -1, not 0, when no ancestors are stacked, so callers can tell an untouched modal
        // from one that was descended into.
        if(this.ll == null || this.ll.isEmpty()) return -1;
        return this.ll.size();
    }

    public JsonModal clone(int index) {
        if(this.ll == null || this.ll.isEmpty()) return null;
        // Builds a fresh modal on the stacked ancestor at index, with no stack of its own; index 0
        // is the root.
        return new JsonModal(this.ll.get(index));
    }

    public JsonModal clone(boolean isStack) {
        // The new modal holds the same container instance as this one, so edits through either are
        // visible in both.
        JsonModal modal = new JsonModal(this.toGeneric());
        // The stack list is shared, not copied, so push or pop on either modal changes the
        // ancestors the other one sees.
        if(isStack) modal.ll = this.ll;
        return modal;
    }

    @Override
    public JsonModal clone() {
        return this.clone(false);
    }

    public JsonModal reset() {
        if(this.ll == null || this.ll.isEmpty()) return this;
        // The first stack entry is the root container. Both fields are nulled before setModal
        // because setModal fills only one of them and would otherwise leave a stale mate.
        Object modal = this.ll.getFirst();
        this.jo = null;
        this.ja = null;
        this.setModal(modal);
        this.ll.clear();
        return this;
    }

    public JsonModal skip(int index) {
        if(this.ll == null || this.ll.isEmpty()) return this;
        // Returns to the ancestor at index and drops it and everything above it. For example, with
        // stack [root, a, b], skip(1) makes a current and leaves [root], so pop would return to
        // root.
        Object modal = this.ll.get(index);
        this.jo = null;
        this.ja = null;
        this.setModal(modal);
        while(ll.size() > index) {
            this.ll.removeLast();
        }
        return this;
    }

    /**
     * Descends into a new child of the current object: the object is stacked, val becomes current,
     * and the child is then stored under key in the parent. This needs an object-backed modal.
     */
    public JsonModal push(String key, Object val) {
        if(this.ll == null) this.ll = new LinkedList<>();
        JSONObject jo = this.toObject();
        this.ll.add(jo);
        this.jo = null;
        this.ja = null;
        // setModal runs before the put so that the parent stores the converted container (a Map
        // turned into a JSONObject, for example) and shares it with this modal. Later puts on the
        // child therefore appear in the parent.
        this.setModal(val);
        // If this put fails, the modal has already switched to the child and the parent is already
        // stacked; the exception does not undo that.
        try {
            jo.put(key, this.toGeneric());
        }catch (Exception e) {
            throw new RuntimeException("modal push error", e);
        }
        return this;
    }

    public JsonModal push(int index, Object val) {
        if(this.ll == null) this.ll = new LinkedList<>();
        JSONArray ja = this.toArray();
        this.ll.add(ja);
        this.jo = null;
        this.ja = null;
        this.setModal(val);
        try {
            // Stores the child at a fixed index of the parent array, padding with JSON nulls when
            // index is past its end.
            ja.put(index, this.toGeneric());
        }catch (Exception e) {
            throw new RuntimeException("modal push error", e);
        }
        return this;
    }

    public JsonModal push(Object val) {
        if(this.ll == null) this.ll = new LinkedList<>();
        JSONArray ja = this.toArray();
        this.ll.add(ja);
        this.jo = null;
        this.ja = null;
        this.setModal(val);
        try {
            // Appends the child to the end of the parent array.
            ja.put(this.toGeneric());
        }catch (Exception e) {
            throw new RuntimeException("modal push error", e);
        }
        return this;
    }

    public JsonModal pop() {
        if(this.ll == null || this.ll.isEmpty()) return this;
        // Returns to the most recent ancestor. Any changes made to the child remain, because the
        // parent holds the same child instance.
        Object modal = this.ll.removeLast();
        this.jo = null;
        this.ja = null;
        this.setModal(modal);
        return this;
    }

    /**
     * Descends into an existing child container without copying it, returning null and leaving the
     * state unchanged when the value is absent, null or a scalar. Unlike optModal, a stored
     * JsonModal is not treated as a container here.
     */
    public JsonModal asModal(String key) {
        Object val = this.opt(key);
        if(val instanceof JSONObject || val instanceof JSONArray) {
            if(this.ll == null) this.ll = new LinkedList<>();
            Object modal = this.toGeneric();
            this.ll.add(modal);
            this.jo = null;
            this.ja = null;
            this.setModal(val);
            return this;
        }
        return null;
    }

    public JsonModal asModal(int index) {
        Object val = this.opt(index);
        if(val instanceof JSONObject || val instanceof JSONArray) {
            if(this.ll == null) this.ll = new LinkedList<>();
            Object modal = this.toGeneric();
            this.ll.add(modal);
            this.jo = null;
            this.ja = null;
            this.setModal(val);
            return this;
        }
        return null;
    }

    public JsonModal asModal() {
        // Uses the last element of the current array as the child.
        Object val = this.opt();
        if(val instanceof JSONObject || val instanceof JSONArray) {
            if(this.ll == null) this.ll = new LinkedList<>();
            Object modal = this.toGeneric();
            this.ll.add(modal);
            this.jo = null;
            this.ja = null;
            this.setModal(val);
            return this;
        }
        return null;
    }

    public JsonModal ofModal(String key) {
        // Throws when asModal declines, so chained navigation cannot go on from the wrong level.
        if(this.asModal(key) == null) {
            throw new RuntimeException("json is null");
        }
        return this;
    }

    public JsonModal ofModal(int index) {
        if(this.asModal(index) == null) {
            throw new RuntimeException("json is null");
        }
        return this;
    }

    public JsonModal ofModal() {
        if(this.asModal() == null) {
            throw new RuntimeException("json is null");
        }
        return this;
    }

    public boolean isObject(int index) {
        // Inspects a stacked ancestor, not the current container; index 0 is the root. The stack
        // must exist, otherwise ll is null here.
        return this.ll.get(index) instanceof JSONObject;
    }

    public boolean isArray(int index) {
        return this.ll.get(index) instanceof JSONArray;
    }

    public JSONObject toObject(int index) {
        // The cast throws ClassCastException when that ancestor is an array.
        return (JSONObject) this.ll.get(index);
    }

    public JSONArray toArray(int index) {
        return (JSONArray) this.ll.get(index);
    }

    public Object toGeneric(int index) {
        return this.ll.get(index);
    }

    public JSONObject toFirstObject() {
        // The first stack entry is the root, so these methods reach the top-level document while
        // descended.
        return (JSONObject) this.ll.getFirst();
    }

    public JSONArray toFirstArray() {
        return (JSONArray) this.ll.getFirst();
    }

    public Object toFirstGeneric() {
        return this.ll.getFirst();
    }

    public JSONObject toLastObject() {
        // The last stack entry is the direct parent of the current container.
        return (JSONObject) this.ll.getLast();
    }

    public JSONArray toLastArray() {
        return (JSONArray) this.ll.getLast();
    }

    public Object toLastGeneric() {
        return this.ll.getLast();
    }

    /**
     * Converts caller values into forms org.json stores as nested JSON. The order matters:
     * JsonClass is checked before List or Map, so such a class is always turned into a JSONObject.
     * Unmatched values such as strings and numbers pass through unchanged. The caller must not
     * pass null.
     */
    private Object toJson(Object val) {
        if(val instanceof JsonClass) {
            Map<String, Object> map = LangUtil.toMap(val, true);
            return new JSONObject(map);
        }
        if(val instanceof List || val.getClass().isArray()) {
            return LangUtil.toJsonArray(val);
        }
        if(val instanceof Map) {
            return LangUtil.toJsonObject((Map) val);
        }
        if(val instanceof JsonModal) {
            // Unwraps to the underlying container, so the stored value is shared with that
            // JsonModal rather than copied.
            return ((JsonModal) val).toGeneric();
        }
        return val;
    }

    private void setModal(Object modal) {
        // setModal assigns only the one field that matches the input and never clears the other;
        // every caller nulls jo and ja first, or runs it on a new instance.
        if(modal == null) throw new RuntimeException("data is null");
        if(modal instanceof String) {
            String str = ((String) modal);
            // Only a leading '{' or '[' selects parsing. Any other non-empty string stays a String
            // and is rejected below, and an empty string is rejected the same way.
            if(str.length() > 0) {
                char c = str.charAt(0);
                try {
                    if(c == '{') modal = new JSONObject(str);
                    else if(c == '[') modal = new JSONArray(str);
                }catch (Exception e) {
                    throw new RuntimeException("json format error", e);
                }
            }else modal = null;

            // Both outcomes of non-JSON text, an empty string or a string that was not parsed, end
            // in the same "data is empty" exception.
            if(modal instanceof JSONObject) this.jo = (JSONObject) modal;
            else if(modal instanceof JSONArray) this.ja = (JSONArray) modal;
            else throw new RuntimeException("data is empty");
        }else if(modal instanceof JSONObject) {
            this.jo = (JSONObject) modal;
        }else if(modal instanceof JSONArray) {
            this.ja = (JSONArray) modal;
        }else if(modal instanceof Boolean) {
            Boolean b = (Boolean) modal;
            // A Boolean chooses an empty container: true gives a new array and false gives a new
            // object.
            if(b) this.ja = new JSONArray();
            else this.jo = new JSONObject();
        }else if(modal instanceof JsonClass) {
            Map<String, Object> map = LangUtil.toMap(modal, true);
            this.jo = new JSONObject(map);
        }else if(modal instanceof Map) {
            this.jo = LangUtil.toJsonObject((Map) modal);
        }else if(modal instanceof List || modal.getClass().isArray()) {
            this.ja = LangUtil.toJsonArray(modal);
        }else if(modal instanceof JsonModal){
            JsonModal modal2 = (JsonModal) modal;
            // Copies both references, one of which is null, so this modal shares the other's
            // container but not its stack.
            this.jo = modal2.jo;
            this.ja = modal2.ja;
        }else {
            throw new RuntimeException("data type unknown");
        }
    }

    /**
     * Unlike reset(), this discards the stack entirely (ll becomes null), so later queue calls
     * return -1 and toString prints the new container.
     */
    public JsonModal reset(Object modal) {
        this.jo = null;
        this.ja = null;
        this.ll = null;
        this.setModal(modal);
        return this;
    }

    @Override
    public String toString() {
        // While descended, the root container is printed rather than the current child, so the
        // output is the whole document.
        if(this.ll != null && ! this.ll.isEmpty()) {
            return this.ll.getFirst().toString();
        }
        if(this.jo != null) return this.jo.toString();
        return this.ja.toString();
    }

    /**
     * Any construction failure, including null, unparseable text or an unsupported type, yields
     * null instead of an exception.
     */
    public static JsonModal create(Object modal) {
        try {
            return new JsonModal(modal);
        }catch (Exception e) {
            return null;
        }
    }
}
