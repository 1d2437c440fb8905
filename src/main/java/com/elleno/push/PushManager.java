/*
 * Static hub that routes byte messages to PushService instances registered by key, and parks
 * undeliverable messages in a per-key cache. One map holds, for each key, either a single service
 * or a PushGroup once several register under that key; add, remove and replace keep this shape
 * under the map's lock. Outgoing text is wrapped by appending a one-character flag and encoding it
 * as UTF-8. send tries the registered service and, when there is none or it refuses, caches the
 * bytes; checkCache retries them, and exportCache/importCache persist the cache in a
 * length-prefixed binary form. Text commands of the form text@key1,key2, or JSON, are parsed into
 * this same path.
 */
package com.elleno.push;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PushManager {
    
    public static final Logger log = new Logger(PushManager.class);
    
    public static final String KEY_ANONYMOUS = "anonymous";
    public static final String KEY_CERTIFICATE = "certificate";

    public static final String FIELD_KEY = "key";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_FLAG = "flag";
    public static final String FIELD_LOCAL = "local";
    public static final String FIELD_REMOTE = "remote";
    public static final String FIELD_PARENT = "parent";
    
    /**
     * A flag travels as the last character of a wrapped message; send(String) selects one with '^'
     * followed by the character '0'+flag, so FIN is "^1" and OPTION (10) is "^:".
     */
    public static final int FLAG_FIN = 1;
    public static final int FLAG_LIVE = 2;
    public static final int FLAG_TELNET = 3;
    public static final int FLAG_CHUNK = 4;
    public static final int FLAG_SEND = 5;
    public static final int FLAG_POST = 6;
    public static final int FLAG_FLIP = 7;
    public static final int FLAG_CLEAR = 8;
    public static final int FLAG_HEAD = 9;
    public static final int FLAG_OPTION = 10;
    public static final int FLAG_USER = 11;
    public static final int FLAG_DATA = 12;
    public static final String CHUNK_END = "CHUNK";
    
    /**
     * Lists every FLAG_ constant by reflection as NAME: value[char], where char is value+48, the
     * same character send(String) reads after '^'; e.g. FIN: 1[1], OPTION: 10[:]. Order follows
     * getDeclaredFields, which the JDK does not guarantee.
     */
    public static String getFlags() {
        StringBuilder bud = new StringBuilder();
        Field[] fields = PushManager.class.getDeclaredFields();
        for (Field field : fields) {
            String name = field.getName();
            if (name.startsWith("FLAG_")) {
                bud.append(name.substring(5)).append(": ");
                try {
                    bud.append(field.get(null));
                    bud.append('[');
                    bud.append((char) (field.getInt(null) + 48));
                    bud.append(']');
                } catch (Exception e) {
                    bud.append(0);
                    log.d("get field error", e);
                }
                bud.append(", ");
            }
        }
        // Drops the trailing ", "; when no FLAG_ field exists, the builder is empty and is left
        // alone.
        if (bud.length() > 1)
            bud.delete(bud.length() - 2, bud.length());
        return bud.toString();
    }

    /**
     * Maps each key to its service, or to one PushGroup when several services registered under it;
     * every access synchronizes on this map.
     */
    private static HashMap<String, PushService> services = new HashMap<String, PushService>();
    
    /**
     * Iterates a snapshot so a service's close() may call remove() on this map; the lock is
     * reentrant, so such a call from the same thread does not block.
     */
    public static void close() {
        synchronized (services) {
            Collection<PushService> col = services.values();
            PushService[] svrs = col.toArray(new PushService[col.size()]);
            for (PushService svr : svrs) {
                svr.close();
            }
        }
    }
    
    public static PushService[] getAll() {
        synchronized (services) {
            Collection<PushService> col = services.values();
            return col.toArray(new PushService[col.size()]);
        }
    }
    
    /**
     * Matches members inside each PushGroup individually, because a group's own parent key is
     * always null; parentKey must be non-null.
     */
    public static PushService[] getAll(String parentKey) {
        synchronized (services) {
            ArrayList<PushService> list = new ArrayList<PushService>();
            for (PushService svr : services.values()) {
            	if (svr instanceof PushGroup) {
            		PushGroup g = (PushGroup) svr;
            		for (PushService mem : g) {
            			if (parentKey.equals(mem.getParentKey()))
                			list.add(mem);
            		}
            	} else if (parentKey.equals(svr.getParentKey())) {
        			list.add(svr);
            	}
            }
            return list.toArray(new PushService[list.size()]);
        }
    }
    
    public static PushService get(String key) {
        synchronized (services) {
            return services.get(key);
        }
    }
    
    /**
     * Caller must hold the services lock. Example: add("a", s1) stores s1; add("a", s2) wraps s1
     * and s2 in a new PushGroup; add("a", s3) appends s3 to that group.
     */
    private static void addUnsafe(String key, PushService svr) {
        PushService exists = services.get(key);
        if (exists instanceof PushGroup)
            ((PushGroup) exists).add(svr);
        else if (exists != null) {
            PushGroup group = new PushGroup();
            group.add(exists);
            group.add(svr);
            services.put(key, group);
        } else {
            services.put(key, svr);
        }
    }
    
    public static void add(String key, PushService svr) {
        synchronized (services) {
            PushManager.addUnsafe(key, svr);
        }
    }
    
    /**
     * Caller must hold the services lock. A group loses svr (matched by equals), is put back
     * unwrapped when one member remains, is put back as is when more remain, and vanishes when
     * empty; a single non-group entry is removed without comparing it to svr.
     */
    private static void removeUnsafe(String key, PushService svr) {
        PushService exists = services.remove(key);
        if (exists instanceof PushGroup) {
            PushGroup group = (PushGroup) exists;
            group.remove(svr);
            int size = group.size();
            if (size == 1)
                services.put(key, group.get(0));
            else if (size > 1)
                services.put(key, group);
        }
    }
    
    public static void remove(String key, PushService svr) {
        synchronized (services) {
            PushManager.removeUnsafe(key, svr);
        }
    }

    /**
     * Doing both steps under one lock means no other thread can see svr missing from both keys or
     * present under both.
     */
    public static void replace(String oldKey, PushService svr, String newKey) {
        synchronized (services) {
            PushManager.removeUnsafe(oldKey, svr);
            PushManager.addUnsafe(newKey, svr);
        }
    }
    
    /****************************************************/
    private static HashMap<String, byte[]> cache = new HashMap<String, byte[]>();
    
    public static String[] getAllCacheKeys() {
        synchronized (cache) {
            Set<String> keys = cache.keySet();
            return keys.toArray(new String[keys.size()]);
        }
    }
    /**
     * Returns the live cache map itself, without locking; every other cache method synchronizes on
     * this same object.
     */
    public static HashMap<String, byte[]> getAllCaches() {
        return cache;
    }
    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }
    public static void resetCache(Map<String, byte[]> bins) {
        synchronized (cache) {
            cache.clear();
            if (bins != null)
                cache.putAll(bins);
        }
    }
    /**
     * Peeks at the cached message and leaves it in place, whereas readCache() removes it.
     */
    public static byte[] flipCache(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }
    public static byte[] readCache(String key) {
        synchronized (cache) {
            return cache.remove(key);
        }
    }
    /**
     * Each key holds at most one cached message; a new write replaces the older bytes.
     */
    public static void writeCache(String key, byte[] data) {
        synchronized (cache) {
            cache.put(key, data);
        }
    }
    /**
     * Nothing is stored when wrap() returns null.
     */
    public static void writeCache(String key, String text, int flag) {
    	byte[] data = wrap(text, flag);
    	if (data != null)
    		writeCache(key, data);
    }
    public static void writeCache(String key, String text) {
        writeCache(key, text, FLAG_DATA);
    }
    public static void writeCache(Map<String, byte[]> bins) {
        synchronized (cache) {
            cache.putAll(bins);
        }
    }
    public static void exportCache(Map<String, byte[]> bins) {
        synchronized (cache) {
            bins.putAll(cache);
        }
    }
    /**
     * Layout: big-endian int entry count, then for each entry an int length with the UTF-8 key
     * bytes, followed by an int length with the value bytes; importCache(InputStream) reads the
     * same layout. Closing dos also closes os. Returns false if a write fails, possibly after
     * partial output.
     */
    public static boolean exportCache(OutputStream os) {
        boolean rt = false;
        synchronized (cache) {
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(os);
                dos.writeInt(cache.size());
                for (Map.Entry<String, byte[]> ent : cache.entrySet()) {
                    byte[] bs = ent.getKey().getBytes("UTF-8");
                    dos.writeInt(bs.length);
                    dos.write(bs);
                    bs = ent.getValue();
                    dos.writeInt(bs.length);
                    dos.write(bs);
                }
                rt = true;
            } catch (Exception e) {
                log.d("export cache error", e);
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
        }
        return rt;
    }
    /**
     * Creates missing parent directories first; a bare file name has no parent and needs none. If
     * the directories cannot be created, nothing is written and the result is false.
     */
    public static boolean exportCache(File file) {
        File pf = file.getParentFile();
        boolean rt = false;
        if (pf == null || pf.exists() || pf.mkdirs()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                rt = exportCache(fos);
            } catch (Exception e) {
                log.d("export cache error", e);
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
        }
        return rt;
    }
    public static boolean importCache(InputStream is) {
        boolean rt = false;
        synchronized (cache) {
            // The cache is emptied before reading, so a failed import leaves only the entries read
            // before the error and returns false.
            cache.clear();
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(is);
                int ic = dis.readInt();
                // readFully throws at a premature end of stream rather than filling the array
                // partially, which sends control to the catch.
                while (ic > 0) {
                    ic--;
                    int il = dis.readInt();
                    byte[] bs = new byte[il];
                    dis.readFully(bs);
                    String key = new String(bs, "UTF-8");
                    il = dis.readInt();
                    bs = new byte[il];
                    dis.readFully(bs);
                    cache.put(key, bs);
                }
                rt = true;
            } catch (Exception e) {
                log.d("export cache error", e);
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
        }
        return rt;
    }
    public static boolean importCache(File file) {
        boolean rt = false;
        // A missing path or a directory returns false and leaves the cache untouched.
        if (file.exists() && file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                rt = importCache(fis);
            } catch (Exception e) {
                log.d("import cache error", e);
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    log.d("close error", e);
                }
            }
        }
        return rt;
    }
    /**
     * Takes the entry out under the lock and sends it outside the lock; send() caches the bytes
     * again if the key still has no accepting service.
     */
    public static void checkCache(String key) {
        byte[] data = null;
        synchronized (cache) {
            data = cache.remove(key);
        }
        if (data != null)
            send(key, data);
    }
    /****************************************************/
    public static byte[] wrap(String text, int flag) {
        try {
            if (text != null) {
            	text += (char) flag;
            	return text.getBytes("UTF-8");
            } else {
            	byte[] data = new byte[1];
            	data[0] = (byte) flag;
            	return data;
            }
        } catch (Exception e) {
            log.d("wrap error", e);
        }
        return null;
    }
    public static byte[] wrap(String text) {
        return wrap(text, FLAG_DATA);
    }
    /****************************************************/
    public static void send(String key, byte[] data) {
        PushService svr = get(key);
        if (svr == null || svr.send(data) == false) {
        	synchronized (cache) {
        		cache.put(key, data);
        	}
        }
    }
    public static void send(String key, String text, int flag) {
        byte[] data = wrap(text, flag);
        if (data != null)
            send(key, data);
    }
    public static void send(String key, String text) {
        send(key, text, FLAG_DATA);
    }
    public static void send(String key, int flag) {
        send(key, null, flag);
    }
    /**
     * Decodes the bytes with LangUtil.string and handles the result as a text command.
     */
    public static void send(byte[] data) {
        String most = LangUtil.string(data, 0, 0);
        send(most);
    }
    /**
     * Accepts either JSON, passed to send(JsonModal), or text@key1,key2 split at the last '@'.
     * Input with no '@', nothing after it, or empty text before it is dropped silently. Example:
     * "hello@a,b" sends "hello" with flag 0, which send(JsonModal) turns into FLAG_DATA, to keys a
     * and b.
     */
    public static void send(String most) {
        Object obj = LangUtil.text2Json(most);
        if (obj != null) {
            send(new JsonModal(obj));
            return;
        }
        int i = most.lastIndexOf('@');
        if (i == -1 || i >= most.length() - 1)
            return;
        
        String text = most.substring(0, i);
        if (LangUtil.isEmpty(text))
            return;
        String all = most.substring(i + 1);
        String[] keys = all.split(",");
        int flag = 0;
        
        // '^' plus exactly one character selects a flag and sends no text: "^1@a" gives flag 1
        // (FIN), delivered as the single byte 1. A longer '^' prefix whose remainder parses as
        // JSON sends that JSON value as the text; otherwise the whole text, '^' included, goes out
        // with flag 0.
        if (text.charAt(0) == '^') { /*Set flag*/
            if (text.length() == 2) {
                flag = text.charAt(1) - 48;
                text = null;
            } else if (text.length() > 2) {
                /* "^" followed by JSON text */
                obj = LangUtil.text2Json(text.substring(1));
                if (obj != null) {
                    JsonModal json = new JsonModal(false);
                    json.put(FIELD_KEY, keys);
                    json.putNotCast(FIELD_TEXT, obj);
                    send(json);
                    return;
                }
            }
        }
        JsonModal json = new JsonModal(false);
        json.put(FIELD_KEY, keys);
        json.put(FIELD_TEXT, text);
        json.put(FIELD_FLAG, Integer.valueOf(flag));
        send(json);
    }
    
    /**
     * Handles either an object {key, text, flag} or an array of such objects, sending each element
     * recursively between ofModal(i) and pop(). A flag that optInt reads as zero or negative
     * becomes FLAG_DATA; keys may be a list or a single string, and empty keys are skipped.
     */
    public static void send(JsonModal json) {
        if (json.isObject() == true) {
            Object obj;
            String key;
            /** json = {key: <list|String>, text: String, flag: int} **/
            String text = json.optString(FIELD_TEXT);
            int flag = json.optInt(FIELD_FLAG);
            if (flag <= 0)
                flag = FLAG_DATA;
            obj = json.asModal(FIELD_KEY);
            // In the list branch, keys are read by position from json after asModal, each
            // non-empty one gets the same text and flag, and pop() follows the loop as it does in
            // the array branch.
            if (obj != null) {
                int size = json.length();
                for (int pos = 0; pos < size; pos ++) {
                    key = json.optString(pos);
                    if (LangUtil.hasLength(key) == true)
                        send(key, text, flag);
                }
                json.pop();
            } else {
                key = json.optString(FIELD_KEY);
                if (LangUtil.hasLength(key) == true)
                    send(key, text, flag);
            }
        } else {
            /** array[ json, json, json ] **/
            int size = json.length();
            for (int i = 0; i < size; i++) {
                json.ofModal(i);
                send(json);
                json.pop();
            }
        }
    }
    
}
