/*
 * Carries one stored chat message whose fields keep the table's key names, underscores included,
 * because filling goes by key. A message's identity rests on cid alone, and equals and hashCode
 * keep that consistent.
 */
package com.elleno.onetalk.fix.chat;

import android.text.TextUtils;

import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;

/**
 * A chat message as the message table holds it (JsonModal.toClass fills the fields by their keys).
 * The message is mine when its sender is its owner. Two messages are the same when their cids are.
 */
public class ChatInfo extends JsonClass {
    private String cid;
    private String chat_id;
    private String uid;
    private String from_uid;
    private int ctype;
    private String title;
    private String content;
    private String format;
    /**
     * extras and ref stay as JSON and are read through JsonModal rather than through fixed fields.
     */
    private JsonModal extras;
    private long modified;
    private int status;
    private int ack;
    private int ack_num;
    private int ack_all;
    private String origin;
    private JsonModal ref;

    public boolean isSelf() {
        // The null check matters: TextUtils.equals treats two nulls as equal, so a message with
        // neither uid nor from_uid would otherwise count as the user's own.
        return uid != null && TextUtils.equals(uid, from_uid);
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFrom_uid() {
        return from_uid;
    }

    public void setFrom_uid(String from_uid) {
        this.from_uid = from_uid;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFormat() {
        return format;
    }

    public JsonModal getExtras() {
        return extras;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAck() {
        return ack;
    }

    public int getAck_num() {
        return ack_num;
    }

    public int getAck_all() {
        return ack_all;
    }

    public String getOrigin() {
        return origin;
    }

    public JsonModal getRef() {
        return ref;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // A message without a cid equals only itself, so two unsaved messages never merge in a
        // set.
        if (!(obj instanceof ChatInfo) || cid == null) return false;
        return cid.equals(((ChatInfo) obj).cid);
    }

    @Override
    public int hashCode() {
        // A cid-less message uses its identity hash, which matches the identity-only equality
        // above. Setting or changing cid after the object is a HashSet member or HashMap key
        // changes its hash, so it is no longer found there.
        return cid != null ? cid.hashCode() : System.identityHashCode(this);
    }
}
