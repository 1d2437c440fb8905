/*
 * Static helpers that convert between Java objects, org.json values and flat string parameter
 * lists, plus hex digests, backslash unescaping, string and URL checks, and density-based pixel
 * conversion. Object-to-JSON goes through toJson, which hands off to toJsonArray, toJsonObject or
 * the reflective toMap and recurses into their elements. JSON-to-object goes through toObject,
 * which sets fields by name via castObject, which in turn calls toArray, toList, toMap or toObject
 * for nested values. toParams flattens objects or JSONObjects into alternating name/value strings.
 * Many methods catch exceptions, pass them to log.d and return null, an empty string or whatever
 * was built so far instead of throwing.
 */
package com.elleno.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LangUtil {
    public static final Logger log = new Logger(com.elleno.util.LangUtil.class);

    /**
     * Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the last
     * two digits are kept; values below 16 get a leading zero, e.g. 10 becomes "0a". The output is
     * always two lowercase digits.
     */
    public static String toHex(byte b) {
        String s = Integer.toHexString(b);
        int len = s.length();
        if (len < 2) return '0' + s;
        if (len > 2) return s.substring(len - 2, len);
        return s;
    }

    /**
     * Appends two lowercase digits per byte, so the result is twice the array length; an empty
     * array yields "".
     */
    public static String toHex(byte[] ba) {
        StringBuilder sb = new StringBuilder();
        for (byte b : ba) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    /**
     * Reads exactly length bytes starting at offset; a length of zero or less yields "", and a
     * range past the array end throws ArrayIndexOutOfBoundsException.
     */
    public static String toHex(byte[] ba, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        while (length > 0) {
            sb.append(toHex(ba[offset++]));
            length--;
        }
        return sb.toString();
    }

    /**
     * Returns the 16-byte MD5 digest as 32 lowercase hex characters, or null when the platform has
     * no MD5 provider.
     */
    public static String toMD5(byte[] data) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            log.d("MD5 error", e);
        }
        if (md5 == null) return null;
        data = md5.digest(data);
        StringBuilder sb =  new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(toHex(data[i]));
        }
        return sb.toString();
    }

    /**
     * Same as toMD5 but with SHA-1, giving 40 hex characters, or null when the algorithm is
     * unavailable.
     */
    public static String toSHA1(byte[] data) {
        MessageDigest sha1 = null;
        try {
            sha1 = MessageDigest.getInstance("SHA1");
        } catch (Exception e) {
            log.d("SHA1 error", e);
        }
        if (sha1 == null) return null;
        data = sha1.digest(data);
        StringBuilder sb =  new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(toHex(data[i]));
        }
        return sb.toString();
    }

    /**
     * Maps a value to something org.json can hold. The order of checks matters: numbers, booleans
     * and existing JSON values pass through, JsonClass instances are reflected into a JSONObject
     * before the List/array and Map checks, and anything unmatched falls back to toString. x must
     * be non-null; the collection helpers here test for null before calling it.
     */
    public static Object toJson(Object x) {
        if ((x instanceof Number) ||
                (x instanceof Boolean) ||
                (x instanceof JSONObject) ||
                (x instanceof JSONArray)) return x;
        if (x instanceof Date) {
            // Formats as yyyy-MM-dd HH:mm:ss in 24-hour time; %<tT reuses the same argument, and
            // Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%tF %<tT", x);
        }
        if (x instanceof JsonClass) {
            // The true flag makes toMap pass each field value through toJson, so nested objects
            // become JSON too.
            return new JSONObject(toMap(x, true));
        }
        if ((x instanceof List) || x.getClass().isArray()) {
            return toJsonArray(x);
        }
        if (x instanceof Map) {
            return toJsonObject((Map) x);
        }
        if (x instanceof JsonModal) {
            return ((JsonModal) x).toGeneric();
        }
        return x.toString();
    }
    /**
     * Lists are turned into Object arrays so one reflective loop serves both lists and arrays of
     * any component type, including primitives. A non-array argument makes Array.getLength throw;
     * the error is logged and the empty array returned.
     */
    public static JSONArray toJsonArray(Object x) {
        JSONArray json = new JSONArray();
        try {
            if (x instanceof List) {
                x = ((List) x).toArray();
            }
            for (int i = 0, len = Array.getLength(x); i < len; i++) {
                Object v = Array.get(x, i);
                // Null elements stay in place unconverted, because toJson cannot take null.
                json.put(v != null ? toJson(v) : null);
            }
        } catch (Exception e) {
            log.d("to json error", e);
        }
        return json;
    }
    /**
     * Keys are converted with toString, so distinct keys with equal strings overwrite each other.
     * A failure stops the loop and returns the entries added so far.
     */
    public static JSONObject toJsonObject(Map<?, ?> x) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<?, ?> entry : x.entrySet()) {
                String key = entry.getKey().toString();
                Object val = entry.getValue();
                json.put(key, val != null ? toJson(val) : null);
            }
        } catch (Exception e) {
            log.d("to json error", e);
        }
        return json;
    }

    /**
     * Copies the runtime class's own declared fields, not inherited ones, into a name-to-value
     * map. Only final and transient fields are skipped, so non-final static fields are included,
     * and null values are left out. With json true every value goes through toJson.
     */
    public static Map<String, Object> toMap(Object x, boolean json) {
        Map<String, Object> map = new HashMap<>();
        final Field[] fs = x.getClass().getDeclaredFields();
        try {
            for (Field f : fs) {
                int mod = f.getModifiers();
                if (Modifier.isFinal(mod) || Modifier.isTransient(mod)) continue;
                // Needed to read private fields; without it f.get throws IllegalAccessException,
                // which would end the loop and return a partial map.
                f.setAccessible(true);
                Object val = f.get(x);
                if (val == null) continue;
                String k = f.getName();
                map.put(k, json ? toJson(val) : val);
            }
        } catch (Exception e) {
            log.d("to map error", e);
        }
        return map;
    }

    /**
     * Appends alternating name and value strings to list and returns the same list. Nested
     * JsonClass or JSONObject values are flattened into the same list under their own keys with no
     * prefix, and arrays, lists and JSONArrays repeat the name once per element. Example: {a:1,
     * t:["x","y"]} adds a,1,t,x,t,y, with pair order following HashMap iteration. Any other object
     * type leaves the list unchanged.
     */
    public static List<String> toParams(List<String> list, Object obj) {
        Map<String, Object> map;
        if (obj instanceof JsonClass) {
            // false keeps raw field values so the checks below can see nested JsonClass instances
            // instead of JSONObjects.
            map = toMap(obj, false);
        }
        else if (obj instanceof JSONObject) {
            // This conversion drops JSON null entries, so those keys produce no pair.
            map = toMap((JSONObject)obj, null);
        }
        else return list;
        for (Map.Entry<String, Object> f : map.entrySet()) {
            Object val = f.getValue();
            if (val instanceof JsonClass) {
                toParams(list, val);
                continue;
            }
            if (val instanceof JSONObject) {
                toParams(list, val);
                continue;
            }
            if (val instanceof JSONArray) {
                String name = f.getKey();
                JSONArray array = (JSONArray) val;
                int i = 0, n = array.length();
                while (i < n) {
                    list.add(name);
                    list.add(array.optString(i));
                    i++;
                }
                continue;
            }
            if (val.getClass().isArray() || val instanceof List) {
                String name = f.getKey();
                if (val instanceof List) {
                    val = ((List)val).toArray();
                }
                int i = 0, n = Array.getLength(val);
                while (i < n) {
                    list.add(name);
                    // Elements are stringified with toString, unlike JSONArray elements which use
                    // optString.
                    list.add(Array.get(val, i).toString());
                    i++;
                }
                continue;
            }
            list.add(f.getKey());
            list.add(val.toString());
        }
        return list;
    }
    /**
     * Returns the flattened pairs as an array; a value that is neither JsonClass nor JSONObject
     * gives an empty array.
     */
    public static String[] toParams(Object obj) {
        List<String> list = new ArrayList<>();
        toParams(list, obj);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Copies params, treating null as empty, and appends one key/value pair per JSON key with
     * values read through optString. Example: params ["a","1"] and {b:2} give ["a","1","b","2"].
     * json must be non-null.
     */
    public static String[] toParams(String[] params, JSONObject json) {
        int i = params != null ? params.length : 0;
        String[] args = new String[i + json.length() * 2];
        if (i > 0) {
            System.arraycopy(params, 0, args, 0, i);
        }
        // i starts just after the copied params and advances by two, matching the array sized with
        // two slots per key.
        for (Iterator<?> it = json.keys(); it.hasNext(); i += 2) {
            args[i] = it.next().toString();
            args[i+1] = json.optString(args[i]);
        }
        return args;
    }

    public static String escape(String text) {
        int i = text.indexOf('\\');
        if (i == -1) return text;
        StringBuilder sb = new StringBuilder();
        // t marks the start of the text not yet copied; each escape moves it just past the
        // consumed characters.
        int t = 0;
        do {
            if (i > t)
                sb.append(text, t, i);
            // Steps over the backslash so i points at the escape letter; each case then skips the
            // letter plus any hex digits.
            i += 1;
            switch (text.charAt(i)) {
                case 't': sb.append('\t'); i += 1; break;
                case 'n': sb.append('\n'); i += 1; break;
                case 'r': sb.append('\r'); i += 1; break;
                case 'x':
                    sb.append((char)
                            Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 3; break;
                case 'u':
                    sb.append((char)
                            Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 5; break;
                default:
                    sb.append(text.charAt(i)); i += 1;
            }
            t = i;
            i = text.indexOf('\\', t);
        }
        while (i != -1);
        // Copies whatever text follows the last escape.
        if (t < text.length()) {
            sb.append(text.substring(t));
        }
        return sb.toString();
    }

    /**
     * Converts a value read from JSON to the given field type, returning null when it cannot.
     * Numbers narrow like Java casts (300 as byte gives 44), and non-numbers become null for
     * numeric types, so the string "5" does not become an int. For char, a number gives that code
     * and a string gives its first character after escape, so a backslash followed by n gives a
     * newline. Wrong types in the cast branches throw ClassCastException, which is logged and
     * yields null, as does any type not listed.
     */
    public static Object castObject(Object x, Class<?> type) {
        try {
            if (type == Integer.class || type == int.class) {
                if (x instanceof Number) {
                    x = ((Number) x).intValue();
                }
                else x = null;
                return x;
            }
            if (type == Long.class || type == long.class) {
                if (x instanceof Number) {
                    x = ((Number) x).longValue();
                }
                else x = null;
                return x;
            }
            if (type == Float.class || type == float.class) {
                if (x instanceof Number) {
                    x = ((Number) x).floatValue();
                }
                else x = null;
                return x;
            }
            if (type == Double.class || type == double.class) {
                if (x instanceof Number) {
                    x = ((Number) x).doubleValue();
                }
                else x = null;
                return x;
            }
            if (type == Byte.class || type == byte.class) {
                if (x instanceof Number) {
                    x = ((Number) x).byteValue();
                }
                else x = null;
                return x;
            }
            if (type == Short.class || type == short.class) {
                if (x instanceof Number) {
                    x = ((Number) x).shortValue();
                }
                else x = null;
                return x;
            }
            if (type == Character.class || type == char.class) {
                if (x instanceof Number) {
                    x = (char) ((Number) x).intValue();
                }
                else if (x instanceof String) {
                    x = escape((String)x).charAt(0);
                }
                else x = null;
                return x;
            }
            if (type == Boolean.class || type == boolean.class) {
                // Boolean, String and the JSON types are plain casts; strings such as "true" are
                // not parsed.
                return (Boolean) x;
            }
            if (type == String.class) {
                return (String) x;
            }
            if (JsonClass.class.isAssignableFrom(type)) {
                // Nested objects are built recursively; arrays keep their component type, while
                // List and Map targets receive uncast JSON values.
                return toObject((JSONObject) x, type);
            }
            if (type.isArray()) {
                return toArray((JSONArray) x, type.getComponentType());
            }
            if (List.class.isAssignableFrom(type)) {
                return toList((JSONArray) x, null);
            }
            if (Map.class.isAssignableFrom(type)) {
                return toMap((JSONObject) x, null);
            }
            if (type == JSONObject.class) {
                return (JSONObject) x;
            }
            if (type == JSONArray.class) {
                return (JSONArray) x;
            }
            if (type == JsonModal.class) {
                return new JsonModal(x);
            }
            if (type == Object.class) {
                return x;
            }
        } catch (Exception e) {
            log.d("cast object error", e);
        }
        return null;
    }
    /**
     * Builds a list the same length as the array, keeping JSON nulls as null at their positions.
     * With a type every other element goes through castObject, otherwise elements are kept as
     * org.json returns them. A failure stops the loop and returns the elements collected so far.
     */
    public static List<Object> toList(JSONArray json, Class<?> type) {
        List<Object> list = new ArrayList<>();
        try {
            int i = 0, n = json.length();
            if (type != null) {
                while (i < n) {
                    if (json.isNull(i)) list.add(null);
                    else list.add(castObject(json.get(i), type));
                    i += 1;
                }
            }
            else {
                while (i < n) {
                    if (json.isNull(i)) list.add(null);
                    else list.add(json.get(i));
                    i += 1;
                }
            }
        } catch (Exception e) {
        log.d("to array error", e);
        }
        return list;
    }
    /**
     * With a component type the result is a real array of that type, such as int[] for int.class,
     * filled through Array.set, which unboxes. For a primitive component a null element makes
     * Array.set throw; when reached from castObject that error is caught and the whole value
     * becomes null. Without a type an Object[] is returned.
     */
    public static Object toArray(JSONArray json, Class<?> type) {
        if (type != null) {
            final Object[] a = toList(json, type).toArray();
            Object x = Array.newInstance(type, a.length);
            for (int i = 0; i < a.length; i++) {
                Array.set(x, i, a[i]);
            }
            return x;
        }
        else return toList(json, null).toArray();
    }

    /**
     * Unlike toList, JSON nulls are dropped here, so such keys are absent from the map. Values are
     * cast when type is given, and castObject may still store null for an unconvertible value.
     */
    public static Map<String, Object> toMap(JSONObject json, Class<?> type) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                String k = it.next();
                if (json.isNull(k)) continue;
                if (type != null) {
                    Object o = castObject(json.get(k), type);
                    map.put(k, o);
                }
                else {
                    Object o = json.get(k);
                    map.put(k, o);
                }
            }
        } catch (Exception e) {
            log.d("to map error", e);
        }
        return map;
    }

    /**
     * Creates cls through its no-argument constructor and sets each field whose name matches a
     * JSON key. Only fields declared on cls itself are found, not inherited ones; unknown keys and
     * JSON nulls are skipped. When castObject returns null the field keeps its default value. If
     * construction fails, null is returned.
     */
    public static <T> T toObject(JSONObject json, Class<T> cls) {
        Object x = null;
        try {
            x = cls.newInstance();
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                String k = it.next();
                if (json.isNull(k)) continue;
                try {
                    Field field = cls.getDeclaredField(k);
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    Object v = castObject(json.get(k), type);
                    if (v != null) field.set(x, v);
                } catch (NoSuchFieldException ignored) {

                } catch (Exception e) {
                    log.d("set field error", e);
                }
            }
        } catch (Exception e) {
            log.d("to object error", e);
        }
        return (T) x;
    }

    /**
     * Parses text as a JSON object first; malformed text yields null instead of an exception.
     */
    public static <T> T toObject(String text, Class<T> cls) {
        try {
            return toObject(new JSONObject(text), cls);
        } catch (Exception e) {
            log.d("to object error", e);
        }
        return null;
    }

    public static boolean hasLength(String a) {
        return ((a != null) && (a.length() > 0));
    }
    /**
     * True when at least one character is not whitespace, so both "  " and "" give false.
     */
    public static boolean hasText(String a) {
        if (!hasLength(a)) return false;
        for (int i = 0, n = a.length(); i < n; i++) {
            if (!Character.isWhitespace(a.charAt(i))) return true;
        }
        return false;
    }
    /**
     * Only null and the String "" count as empty; other empty CharSequences are not equal to "".
     */
    public static boolean isEmpty(Object x) {
        return (x == null || "".equals(x));
    }
    /**
     * True if any character of s occurs in x, so x acts as a set of characters; contains("ab",
     * "xb") is true. A null or empty s gives false.
     */
    public static boolean contains(String s, String x) {
        if (!hasLength(s)) return false;
        for (int i = 0, n = s.length(); i < n; i++) {
            if (x.indexOf(s.charAt(i)) >= 0) return true;
        }
        return false;
    }
    /**
     * Returns the index of the first c0 unless c1 appears before it. Example: indexOf("a=b;c",
     * '=', ';') is 1, but indexOf("a;b=c", '=', ';') is -1 because ';' comes first.
     */
    public static int indexOf(String s, int c0, int c1) {
        if (!hasLength(s)) return -1;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c == c1) return -1;
            if (c == c0) return i;
        }
        return -1;
    }
    /**
     * Returns the first argument that is non-null and non-empty, or null when there is none.
     */
    public static CharSequence shortCircuit(CharSequence... seqs) {
        if (seqs == null) return null;
        for (CharSequence seq : seqs) {
            if (seq != null && seq.length() != 0) return seq;
        }
        return null;
    }

    /**
     * Only the first character is checked, without parsing, so leading whitespace makes valid JSON
     * fail while "{x" passes. Returns the text itself or null.
     */
    public static String checkJson(String text) {
        boolean json = false;
        if (text != null && text.length() > 0) {
            char c = text.charAt(0);
            if (c == '{' || c == '[') {
                json = true;
            }
        }
        return json ? text : null;
    }
    public static boolean hasJson(String text) {
        return checkJson(text) != null;
    }
    public static boolean hasJsonObject(String text) {
        text = checkJson(text);
        return text != null && text.charAt(0) == '{';
    }
    public static boolean hasJsonArray(String text) {
        text = checkJson(text);
        return text != null && text.charAt(0) == '[';
    }

    /**
     * Picks JSONObject or JSONArray by the first character; any other text, or a parse error,
     * gives null.
     */
    public static Object text2Json(String text) {
        if (text != null && text.length() > 0) {
            char char0 = text.charAt(0);
            try {
                if (char0 == '{')
                    return new JSONObject(text);
                if (char0 == '[')
                    return new JSONArray(text);
            } catch (Exception e) {
                log.d("json format error", e);
            }
        }
        return null;
    }

    /**
     * Reads args as key, value pairs; a trailing unpaired argument is ignored and pairs with a
     * null key are skipped. A non-String key throws ClassCastException, which stops the loop but
     * keeps the pairs added before it.
     */
    public static JSONObject args2Json(Object ...args) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 1; i < args.length; i+=2) {
                String k = (String) args[i - 1];
                if (k != null) json.put(k, args[i]);
            }
        } catch (Exception e) {
            log.d("json put error", e);
        }
        return json;
    }
    public static JSONArray args2Array(Object ...args) {
        JSONArray array = new JSONArray();
        try {
            for (Object arr : args) {
                array.put(arr);
            }
        } catch (Exception e) {
            log.d("json put error", e);
        }
        return array;
    }

    /**
     * For a JSONObject, merges json2's keys into json1 in place, overwriting equal keys; for a
     * JSONArray, appends json2's elements. Both return json1, and json2 may also be JSON text. Two
     * Java arrays give a new array of json1's component type holding both. Any other json1, or a
     * failed parse or copy, returns null.
     */
    public static Object join(Object json1, Object json2) {
        try {
            if (json1 instanceof JSONObject) {
                JSONObject json = (JSONObject) json1;
                JSONObject gen;
                if (json2 instanceof JSONObject) {
                    gen = (JSONObject) json2;
                }
                else {
                    gen = new JSONObject((String) json2);
                }
                Iterator<?> it = gen.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    json.put(key, gen.get(key));
                }
                return json1;
            }
            if (json1 instanceof JSONArray) {
                JSONArray json = (JSONArray) json1;
                JSONArray gen;
                if (json2 instanceof JSONArray) {
                    gen = (JSONArray) json2;
                }
                else {
                    gen = new JSONArray((String) json2);
                }
                int i = 0, n = gen.length();
                while (i <  n) {
                    json.put(gen.get(i));
                    i++;
                }
                return json1;
            }
            if (json1.getClass().isArray()) {
                int c1 = Array.getLength(json1);
                int c2 = Array.getLength(json2);
                // Sized c1 + c2, so arrays of 2 and 3 elements join into 5 with json2 starting at
                // index 2.
                Object obj = Array.newInstance(json1.getClass().getComponentType(), c1 + c2);
                System.arraycopy(json1, 0, obj, 0, Array.getLength(json1));
                System.arraycopy(json2, 0, obj, Array.getLength(json1), Array.getLength(json2));
                return obj;
            }
        } catch (Exception e) {
            log.d("join error", e);
        }
        return null;
    }

    /**
     * A length of zero or less counts back from the end: it becomes ba.length + length - offset.
     * Example: with 10 bytes and offset 2, length 0 gives the 8 bytes to the end and -1 gives 7.
     * Bytes are decoded as UTF-8.
     */
    public static String string(byte[] ba, int offset, int length) {
        if (length <= 0) {
            length = ba.length + length - offset;
        }
        try {
            return new String(ba, offset, length, "UTF-8");
        } catch (Exception ignored) {}
        return new String(ba, offset, length);
    }

    /**
     * Keeps scheme, host and an explicit port, dropping path, query and user info; getPort is -1
     * when the URL names no port, so none is appended. Malformed input gives "".
     */
    public static String getBaseUrl(String url) {
        try {
            URL parser = new URL(url);
            return String.format("%s://%s%s", parser.getProtocol(),
                    parser.getHost(),
                    parser.getPort() != -1 ? (":" + parser.getPort()) : "");
        } catch (Exception e) {
            log.d("url format error", e);
        }
        return "";
    }
    /**
     * Everything before the last '/'; "a/b/c.html" gives "a/b", while no slash or only a leading
     * one gives "".
     */
    public static String getRelativeUrl(String url) {
        int i = url.lastIndexOf('/');
        return (i > 0) ? url.substring(0, i) : "";
    }
    /**
     * Both this and getUrlHost return "" for a malformed URL rather than null.
     */
    public static String getUrlPath(String url) {
        try {
            return new URL(url).getPath();
        } catch (Exception e) {
            log.d("url format error", e);
        }
        return "";
    }
    public static String getUrlHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            log.d("url format error", e);
        }
        return "";
    }

    /**
     * Searches cls and then each superclass for a declared field of any visibility, returning the
     * nearest match, or null when none exists.
     */
    public static Field getFieldRecursive(Class<?> cls, String name) {
        while (cls != null) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Adding 0.5 before truncating rounds to nearest for positive values: density 2.75 and 10 dp
     * give 27.5 + 0.5, truncated to 28 px.
     */
    public static int dp2px(float density, float dp) {
        return (int) (dp * density + 0.5f);
    }
    public static float dp2pxF(float density, float dp) {
        return dp * density;
    }

    /**
     * Same rounding in reverse: 100 px at density 3 gives 33.33 + 0.5, truncated to 33 dp.
     */
    public static int px2dp(float density, float px) {
        return (int) (px / density + 0.5f);
    }
    public static float px2dpF(float density, float px) {
        return px / density;
    }

}
