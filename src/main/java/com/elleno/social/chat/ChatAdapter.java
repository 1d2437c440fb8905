/*
 * Holds one conversation for a client: the chat record (a JsonModal with type, member, config and
 * flag fields), caches of member names and avatars, and the time window of stored messages already
 * shown. fetchFirst reads the newest page from ChatUtil.list and sets afterTime and beforeTime;
 * fetchAfter, fetchBefore and merge then widen that window, and every row goes to the ChatEvent,
 * which by default only logs. Outgoing messages pass through save, which runs the interceptors,
 * stores the message and keeps the event's item in sendingMap by cid, so that a later copy from
 * this uid is passed to update instead of append. A separate receipt thread sends one receipt per
 * wake-up from nextReceipt until stopReceipt interrupts it. Member helpers step into chat with
 * ofModal or asModal and step back with pop, so each one leaves the cursor where it found it.
 */
package com.elleno.social.chat;

import android.graphics.Bitmap;

import com.elleno.mqtt.MqttUtil;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.ContactUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 会话适配器：
 *  管理整个会话消息的内存，客户端只需要操作完整的会话消息列表，再由该适配器配置一些事件回调操作即可；
 */
public class ChatAdapter {

    /**
     * Runs on the outgoing message before ChatUtil.save stores it; creating runs on the same
     * message after the save.
     */
    private ChatIntercept intercept;
    private ChatIntercept creating;
    private int pageSize;           //缺省一页的大小

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Leaves chat, topic and needReceipt unset, so the chat-based accessors need the JsonModal
     * constructor or setChat first; a null event is replaced by the logging ChatLogEvent.
     */
    public ChatAdapter(String uid, String chatId, ChatEvent event, int pageSize){
        this.uid = uid;
        this.chatId = chatId;
        this.event = event;
        this.pageSize = pageSize;
        if(this.event == null) {
            this.event = new ChatLogEvent();
        }
    }

    /**
     * Type 2 (service) chats ask MQTT_EVENT for a topic keyed by chatId and skip receipts; other
     * types pass null and need receipts. With no MQTT_EVENT the topic stays null and sends use
     * ChatUtil's topic-less overload.
     */
    public ChatAdapter(String uid, JsonModal chat, ChatEvent event, int pageSize){
        this(uid, chat.getString("chat_id"), event, pageSize);
        this.chat = chat.clone();
        if(MqttUtil.MQTT_EVENT != null) {
            topic = MqttUtil.MQTT_EVENT.getTopic(isService() ? chatId : null);
        }
        needReceipt = !isService();
    }

    private String uid;
    private String chatId;
    private String topic;
    private JsonModal chat;
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public JsonModal getChat() {
        return chat;
    }

    public void setChat(JsonModal chat) {
        this.chat = chat;
    }

    /* *************************************************************************************
     * 取用户的有效名称：依次为alias、ct_a、ct_n，都没有时为匿名;
     */
    public static String getValidName(JsonModal user){
        // The first non-empty field wins, so an alias hides both the card name and the nickname.
        String alias = user.optString("alias");
        if(LangUtil.hasLength(alias)) {
            return alias;
        }
        String cardName = user.optString("ct_a");
        if(LangUtil.hasLength(cardName)) {
            return cardName;
        }
        String nickname = user.optString("ct_n");
        if(LangUtil.hasLength(nickname)) {
            return nickname;
        }
        return "匿名";
    }

    /**
     * Builds a member object from the contact data for uid and appends it to the member array in.
     * ContactUtil.mapContact fills the contact fields, and ct_t is also copied into
     * extras.userType so getMembers and getMember can later read the bot flag there. out.length()
     * > 1 means mapContact added something besides uid; otherwise the name falls back to
     * anonymous. With flag set, the result is a {name, avatar, bot} array, or a two-element {name,
     * null} when nothing was found.
     */
    private static Object createMember(JsonModal in, String uid, boolean flag){
        JsonModal out = new JsonModal(false);
        out.put("uid", uid);
        ContactUtil.mapContact(out, uid);
        Boolean bot = Boolean.FALSE;
        if(out.exist("ct_t")) {
            Object userType = out.opt("ct_t");
            out.push("extras", false);
            out.put("userType", userType);
            out.pop();
            bot = out.optInt("ct_t") == 100? Boolean.TRUE : Boolean.FALSE;
        }
        // The new member is added to the array even when nothing was found for it, so a later
        // search for the same uid finds this entry instead of creating another one.
        in.putNotCast(out.toGeneric());
        if(out.length() > 1) {
            if(flag) {
                return new Object[]{getValidName(out), AccountUtil.loadAvatar(out, 0), bot};
            } else {
                return getValidName(out);
            }
        } else {
            if(flag) {
                return new Object[]{"匿名", null};
            } else {
                return "匿名";
            }
        }
    }

    /**
     * Searches the member array for chatUid and returns that entry's name; an unknown uid is built
     * by createMember and appended to the array. When member is a single object, its name is
     * returned whatever chatUid is.
     */
    public static String getValidName(JsonModal wrap, String chatUid){
        String result = null;
        wrap.ofModal("member");
        if(!wrap.isObject()){
            for(int i=0, s=wrap.length(); i<s; i++){
                wrap.ofModal(i);
                if(chatUid.equals(wrap.getString("uid"))){
                    result = getValidName(wrap);
                    // The pop inside the match branch balances ofModal(i) before the break skips
                    // the pop below.
                    wrap.pop();
                    break;
                }
                wrap.pop();
            }
            if(result == null){
                result = (String) createMember(wrap, chatUid, false);
            }
        } else {
            result = getValidName(wrap);
        }
        wrap.pop();
        return result;
    }

    /**
     * Joins the member names with the separator and always adds the user's own part at the end
     * before CommonUtil.ellipsize limits the text to 15. For example, members named A and B give
     * "A、B、我". An empty array gives a fixed text saying there are no group members yet.
     */
    private static String joinNames(JsonModal wrap){
        String names;
        int length = wrap.length();
        if(length > 0){
            StringBuilder builder = new StringBuilder();
            for(int i=0; i<length; i++){
                wrap.ofModal(i);
                if(i > 0) {
                    builder.append("、");
                }
                builder.append(getValidName(wrap));
                wrap.pop();
            }
            names = CommonUtil.ellipsize(builder.append("、我").toString(), 15);
        } else {
            names = "我(暂无群成员)";
        }
        return names;
    }

    /**
     * An explicit title is used when present; otherwise a single member object gives that member's
     * name and a member array gives the joined names.
     */
    public static String getBestTitle(JsonModal chat) {
        String title = chat.optString("title");
        if(LangUtil.hasLength(title)) {
            return title;
        }
        chat.ofModal("member");
        String alias;
        if(chat.isObject()) {
            alias = getValidName(chat);
        } else {
            alias = joinNames(chat);
        }
        chat.pop();
        return alias;
    }

    public static String getBestAlias(JsonModal chat, JsonModal user) {
        String alias = chat.optString("alias");
        return LangUtil.isEmpty(alias) ? user.getString("nickname") : alias;
    }

    /**
     * Type 1 (group) chats keep avatar_m on the chat itself; other types read it from the member
     * entry.
     */
    public static String getBestAvatar(JsonModal chat) {
        String url;
        if(chat.getInt("type") == 1)
            url = chat.optString("avatar_m");
        else {
            chat.ofModal("member");
            url = chat.optString("avatar_m");
            chat.pop();
        }
        return url;
    }

    /**
     * Only type 2 chats carry the flag, at member.config.bot; any missing level gives false. Each
     * pop runs only when its asModal succeeded, because only then was a level entered.
     */
    public static boolean isBot(JsonModal chat) {
        boolean bot = false;
        if(chat.getInt("type") == 2) {
            if (chat.asModal("member") != null) {
                if(chat.asModal("config") != null) {
                    bot = chat.optBoolean("bot");
                    chat.pop();
                }
                chat.pop();
            }
        }
        return bot;
    }

    /**
     * Only type 2 chats have a description, read from the member entry; every other case returns
     * null.
     */
    public static String getDescription(JsonModal chat) {
        String descr = null;
        if(chat.getInt("type") == 2) {
            if (chat.asModal("member") != null) {
                descr = chat.optString("description");
                chat.pop();
            }
        }
        return descr;
    }

    public int getType(){
        return chat.getInt("type");
    }

    /**
     * Type values as used in this class: 0 private, 1 group, 2 service.
     */
    public boolean isPrivate(){
        return chat.getInt("type") == 0;
    }

    public boolean isGroup(){
        return chat.getInt("type") == 1;
    }

    public boolean isService(){
        return chat.getInt("type") == 2;
    }

    public int getStatus() {
        return chat.getInt("status");
    }

    public String getTitle(){
        return chat.optString("title");
    }

    public void setTitle(String title){
        chat.put("title", title);
    }

    public String getAlias(){
        return chat.optString("alias");
    }

    public void setAlias(String alias){
        chat.put("alias", alias);
    }

    // 免打扰标记
    public boolean isQuiet(){
        return chat.optInt("quiet") == 1;
    }

    public void setQuiet(boolean quiet){
        chat.put("quiet", quiet ? 1 : 0);
    }

    // 置顶标记
    public boolean isTop(){
        return chat.optInt("top") == 1;
    }

    public void setTop(boolean top){ chat.put("top", top ? 1 : 0); }

    // 是否群管理员标记
    public boolean isAdmin(){
        return chat.optInt("admin") == 1;
    }

    // 扩展标记
    public int getExtFlag(){
        return chat.optInt("ext_flag");
    }

    public boolean isExtOrg() { return getExtFlag() == 1; }

    public boolean isExtBeta() { return getExtFlag() == 2; }

    // 通知
    public String getNotice(){
        return chat.optString("notice");
    }

    public void setNotice(String notice) { chat.put("notice", notice); }

    // 置顶信息
    public String getTopMsg() {
        String msg = chat.optString("top_msg");
        // Values shorter than 10 characters count as no top message: "abc" gives null, while a
        // null value is returned as null.
        return msg != null && msg.length() < 10 ? null : msg;
    }

    public void setTopMsg(String topMsg) {
        chat.put("top_msg", topMsg);
    }

    public JsonModal getChatMembers() {
        return chat.optModal("member");
    }

    /**
     * Keeps every member whose uid is not listed in uids and replaces the member field only when
     * something was actually removed. If member is not an array, nothing changes.
     */
    public void removeChatMembers(String[] uids){
        chat.ofModal("member");
        if(chat.isArray()){
            JsonModal members = new JsonModal(true);
            for(int i=0, length=chat.length(); i<length; i++){
                chat.ofModal(i);
                String uid = chat.getString("uid");
                boolean flag = true;
                for(String dl : uids){
                    if(dl.equals(uid)){
                        flag = false; break;
                    }
                }
                if(flag){
                    members.putNotCast(chat.toGeneric());
                }
                chat.pop();
            }
            if(members.length() != chat.length()){
                // The first pop returns to the chat level so the filtered array is pushed as
                // member there; the shared pop at the end then balances that push.
                chat.pop();
                chat.push("member", members);
            }
        }
        chat.pop();
    }

    /* *************************************************************************************
     * 缓存该会话相关成员的姓名和头像，按uid存放;
     */
    private HashMap<String, Object[]> membersMap;
    /**
     * Returns one {uid, item} row per member. Items are cached by uid, so names and avatars load
     * only once per uid until clear. A single member object gives a two-element item without a bot
     * flag; array entries give {name, avatar, bot}, where bot is true when extras.userType is 100.
     */
    public Object[][] getMembers() {
        if(membersMap == null) {
            membersMap = new HashMap<>();
        }
        chat.ofModal("member");
        Object[][] vlist;
        if(chat.isObject()) {
            String uid = chat.getString("uid");
            Object[] item =  membersMap.get(uid);
            if(item == null) {
                String alias = getValidName(chat);
                Bitmap logo = AccountUtil.loadAvatar(chat, 0);
                item = new Object[]{alias, logo};
                membersMap.put(uid, item);
            }
            vlist = new Object[][]{{uid, item}};
        } else {
            int s = chat.length();
            vlist = new Object[s][];
            for(int i=0; i<s; i++) {
                chat.ofModal(i);
                String uid = chat.getString("uid");
                Object[] item =  membersMap.get(uid);
                if(item == null) {
                    Boolean bot = Boolean.FALSE;
                    if (chat.asModal("extras") != null) {
                        bot = chat.optInt("userType") == 100 ? Boolean.TRUE : Boolean.FALSE;
                        chat.pop();
                    }
                    String alias = getValidName(chat);
                    Bitmap logo = AccountUtil.loadAvatar(chat, 0);
                    item = new Object[]{alias,logo,bot};
                    membersMap.put(uid, item);
                }
                vlist[i] = new Object[]{uid, item};
                chat.pop();
            }
        }
        chat.pop();
        return vlist;
    }

    /**
     * A cached item is returned at once; otherwise the member array is searched by uid. An unknown
     * uid is built by createMember, which also appends it to the chat's member array. Bots found
     * this way are added to botMembers. A single member object answers for any uid, and the result
     * is cached under the requested uid.
     */
    public Object[] getMember(String uid) {
        Object[] item;
        if(membersMap == null) {
            membersMap = new HashMap<>();
            item = null;
        } else {
            item = membersMap.get(uid);
            if(item != null) {
                return item;
            }
        }
        chat.ofModal("member");
        if(!chat.isObject()) {
            int s = chat.length();
            for (int i = 0; i < s; i++) {
                chat.ofModal(i);
                if (!uid.equals(chat.getString("uid"))) {
                    chat.pop();
                    continue;
                }
                Boolean bot = Boolean.FALSE;
                if (chat.asModal("extras") != null) {
                    bot = chat.optInt("userType") == 100 ? Boolean.TRUE : Boolean.FALSE;
                    chat.pop();
                }
                String alias = getValidName(chat);
                Bitmap logo = AccountUtil.loadAvatar(chat, 0);
                item = new Object[]{alias, logo, bot};
                chat.pop();
                break;
            }
            if(item == null) {
                item = (Object[]) createMember(chat, uid, true);
                if(item.length>2 && Boolean.TRUE.equals(item[2])) {
                    if(botMembers == null) {
                        botMembers = new ArrayList<>();
                    }
                    botMembers.add(uid);
                }
            }
        } else {  //只有一个成员
            String alias = getValidName(chat);
            Bitmap logo = AccountUtil.loadAvatar(chat, 0);
            item = new Object[]{alias, logo};
        }
        chat.pop();
        membersMap.put(uid, item);
        return item;
    }

    /**
     * Reads the cache only; unlike getMember it never loads or builds an entry, so an unknown uid
     * gives null.
     */
    public Object[] optMember(String uid) {
        return membersMap != null ? membersMap.get(uid) : null;
    }

    /**
     * Stores the entry under this adapter's own uid, not under a uid taken from member, and names
     * it with the chat alias or else the member's nickname.
     */
    public void setMember(JsonModal member) {
        if(membersMap == null) {
            membersMap = new HashMap<>();
        }
        Bitmap logo = AccountUtil.loadAvatar(member, 0);
        String alias = getBestAlias(chat, member);
        membersMap.put(uid, new Object[]{alias, logo});
    }

    /**
     * Replaces any cached entry for uid; both overloads store a two-element item without a bot
     * flag.
     */
    public Object[] addMember(String uid, JsonModal member) {
        if(membersMap == null) {
            membersMap = new HashMap<>();
        }
        Bitmap logo = AccountUtil.loadAvatar(member, 0);
        Object[] item = {getValidName(member), logo};
        membersMap.put(uid, item);
        return item;
    }

    public Object[] addMember(String uid, String alias, Bitmap logo) {
        if(membersMap == null) {
            membersMap = new HashMap<>();
        }
        Object[] item = {alias, logo};
        membersMap.put(uid, item);
        return item;
    }

    /**
     * Only a single member object yields a peer uid; a member array gives null.
     */
    public String getPeerUid() {
        chat.ofModal("member");
        String peerUid = null;
        if(chat.isObject()) {
            peerUid = chat.getString("uid");
        }
        chat.pop();
        return peerUid;
    }

    /**
     * A copy of the single member object is preferred; otherwise a copy of manifest is returned,
     * and null when neither exists.
     */
    public JsonModal getOwnerData() {
        chat.ofModal("member");
        JsonModal owner = null;
        if(chat.isObject()) {
            owner = chat.clone();
        }
        chat.pop();
        if(owner == null) {
            if(chat.asModal("manifest") != null) {
                owner = chat.clone();
                chat.pop();
            }
        }
        return owner;
    }

    /**
     * Caches the avatar in membersMap under the key "owner", beside the uid entries, so clear
     * recycles it too. It is loaded with mode 1 instead of 0, and only for a single member object;
     * a member array caches a null logo.
     */
    public Bitmap getOwnerLogo() {
        Object[] item;
        if(membersMap == null) {
            membersMap = new HashMap<>();
        } else {
            item = membersMap.get("owner");
            if(item != null) {
                return (Bitmap) item[1];
            }
        }
        chat.ofModal("member");
        if(chat.isObject()) {
            Bitmap logo = AccountUtil.loadAvatar(chat, 1);
            item = new Object[]{"owner", logo};
        } else {
            item = new Object[]{"owner", null};
        }
        chat.pop();
        membersMap.put("owner", item);
        return (Bitmap) item[1];
    }

    public boolean isBot() {
        return isBot(chat);
    }

    /**
     * Only type 2 chats with a member entry are changed; config is created when missing, and bot
     * is written inside it.
     */
    public void setBot(boolean bot) {
        if(chat.getInt("type") == 2) {
            if (chat.asModal("member") != null) {
                // When asModal fails no level was entered, so push creates config and enters it;
                // in both branches the two pops leave config and member.
                if(chat.asModal("config") == null) {
                    chat.push("config", false);
                }
                chat.put("bot", bot);
                chat.pop();
                chat.pop();
            }
        }
    }

    /* *************************************************************************************
     * 收集群成员中的机器人;
     */
    private ArrayList<String> botMembers;
    /**
     * Adds the uid of every member array entry whose extras.userType is 100. The list is never
     * reset here, so each call appends those uids again, and getMember can also add to it.
     */
    public void checkBotMembers() {
        chat.ofModal("member");
        if(chat.isArray()){
            for(int i=0, s=chat.length(); i<s; i++){
                chat.ofModal(i);
                boolean bot;
                if (chat.asModal("extras") != null) {
                    bot = chat.optInt("userType") == 100;
                    chat.pop();
                } else {
                    bot = false;
                }
                if(bot) {
                    if(botMembers == null) {
                        botMembers = new ArrayList<>();
                    }
                    botMembers.add(chat.getString("uid"));
                }
                chat.pop();
            }
        }
        chat.pop();
    }

    public ArrayList<String> getBotMembersList() {
        return botMembers;
    }

    public int getBotMembersCount() {
        return botMembers != null ? botMembers.size() : 0;
    }

    /* *************************************************************************************
     * 缓存一些额外的数据;
     */
    private HashMap<String, Object> cacheMap;
    public HashMap<String, Object> getAllCache() {
        return cacheMap;
    }

    public Object getCache(String key){
        return cacheMap != null ? cacheMap.get(key) : null;
    }

    public Object setCache(String key, Object value){
        if(cacheMap == null){
            cacheMap = new HashMap<>();
        }
        return cacheMap.put(key, value);
    }

    /**
     * Repeated adds for a key build up an array. For example, add "x" stores "x", add "y" stores
     * {"x","y"}, and add "z" stores {"x","y","z"}. A first value that is itself an Object[] is
     * extended in the same way.
     */
    public void addCache(String key, Object value) {
        if(cacheMap == null){
            cacheMap = new HashMap<>();
        }
        Object temp = cacheMap.remove(key);
        if(temp != null){
            int length;
            Object[] rs;
            if(temp instanceof Object[]){
                Object[] ts = (Object[]) temp; length = ts.length + 1;
                rs = new Object[length];
                System.arraycopy(temp, 0, rs, 0, ts.length);
            } else {
                length = 2; rs = new Object[length];
                rs[0] = temp;
            }
            rs[length - 1] = value;
            cacheMap.put(key, rs);
        } else {
            cacheMap.put(key, value);
        }
    }

    public Object removeCache(String key){
        return cacheMap != null ? cacheMap.remove(key) : null;
    }

    /**
     * Recycles every cached bitmap and nulls it inside its item array, so callers still holding an
     * item see a null logo instead of a recycled bitmap. The map is dropped and rebuilt on the
     * next lookup; cacheMap and botMembers are left as they are.
     */
    public void clear(){
        if(membersMap != null) {
            //清除所有缓存的Logo图
            for (Object[] item : membersMap.values()) {
                if (item[1] != null) {
                    Bitmap logo = (Bitmap) item[1];
                    logo.recycle();
                    item[1] = null;
                }
            }
            membersMap = null;
        }
    }

    /* *************************************************************************************
     * !客户实现该事件；
     */
    private ChatEvent event;
    public ChatEvent getEvent() {
        return event;
    }

    public void setEvent(ChatEvent event) {
        this.event = event;
    }

    public ChatIntercept getIntercept() {
        return intercept;
    }

    public void setIntercept(ChatIntercept intercept) {
        this.intercept = intercept;
    }

    public void setCreating(ChatIntercept creating) {
        this.creating = creating;
    }

    /**
     * The default event used when none is supplied: each callback only logs, and append and
     * prepend return true, which is then the item kept for messages still sending.
     */
    private static class ChatLogEvent implements ChatEvent{

        @Override
        public Object append(JsonModal msg) {
            Logger.t("ChatEvent", "append: "+msg.toGeneric(), Logger.LEVEL_INFO);
            return true;
        }

        @Override
        public Object prepend(JsonModal msg) {
            Logger.t("ChatEvent", "prepend: "+msg.toGeneric(), Logger.LEVEL_INFO);
            return true;
        }

        @Override
        public void update(JsonModal msg, Object prev){
            Logger.t("ChatEvent", "update: "+msg.toGeneric(), Logger.LEVEL_INFO);
        }

        @Override
        public void appendEnd(int appendTotal) {
            Logger.t("ChatEvent", "append end: "+appendTotal, Logger.LEVEL_INFO);
        }

        @Override
        public void prependEnd(int prependTotal) {
            Logger.t("ChatEvent", "prepend end: "+prependTotal, Logger.LEVEL_INFO);
        }

    }

    /* *************************************************************************************
     * !向数据仓库查询
     * afterTime-已加载的最新消息的修改时间
     * beforeTime-已加载的最早消息的修改时间
     */
    private long afterTime;
    /**
     * Both bounds are read from the modified field of stored rows and passed to ChatUtil.list as
     * the start of the next query in each direction.
     */
    private long beforeTime;

    /**
     * Maps a message cid to the item that event.append or event.prepend returned for it while it
     * was still unconfirmed; merge and fetchAfter take the item back to call update.
     */
    private HashMap<String, Object> sendingMap;
    private Object getSending(String orderId) {
        return sendingMap != null && !sendingMap.isEmpty() ? sendingMap.get(orderId) : null;
    }

    private void putSending(String orderId, Object obj) {
        if(sendingMap == null){
            sendingMap = new HashMap<>();
        }
        sendingMap.put(orderId, obj);
    }

    private void removeSending(String orderId) {
        sendingMap.remove(orderId);
    }

    //查询仓库最新的消息记录
    public void fetchFirst() {
        JsonModal chatList = ChatUtil.list(uid, chatId, 0L, true, pageSize);
        int atotal = chatList.length(); //返回总行数，按修改时间降序排列
        if(atotal > 0) {
            chatList.ofModal(0);
            afterTime = chatList.getLong("modified");
            chatList.pop();
            chatList.ofModal();
            // beforeTime is read from the row the argument-less ofModal selects, and fetchBefore
            // continues from there.
            beforeTime = chatList.getLong("modified");
            chatList.pop();
            for (int i = atotal - 1; i >= 0; i--) {
                chatList.ofModal(i);
                Object item = event.append(chatList);
                if(chatList.getInt("status") == 0){
                    putSending(chatList.getString("cid"), item);
                }
                chatList.pop();
            }
            event.appendEnd(atotal);
        } else {
            event.appendEnd(0);
        }
    }

    //查询仓库中afterTime之后的消息记录
    public void fetchAfter() {
        JsonModal chatList = ChatUtil.list(uid, chatId, afterTime, true, -1);
        int atotal = chatList.length(); //返回总行数，按修改时间降序排列
        if(atotal > 0) {
            chatList.ofModal(0);
            afterTime = chatList.getLong("modified");
            chatList.pop();
            for (int i = atotal-1; i >= 0; i--) {
                chatList.ofModal(i);
                int status = chatList.optInt("status");
                switch (status) {
                    case 0:
                        atotal --;
                        break;
                    case 1:
                        event.append(chatList);
                        break;
                    // A status 2 row from this uid whose cid is still sending replaces its pending
                    // item through update and leaves sendingMap; any other status 2 row is
                    // appended.
                    case 2:
                        if(uid.equals(chatList.get("from_uid"))){
                            String cid = chatList.getString("cid");
                            Object cmsg = getSending(cid);
                            if(cmsg != null) {
                                removeSending(cid);
                                event.update(chatList, cmsg);
                                break;
                            }
                        }
                        event.append(chatList);
                        break;
                }
                chatList.pop();
            }
            event.appendEnd(atotal);
        } else {
            event.appendEnd(0);
        }
    }

    //加载更早前的记录
    public void fetchBefore() {
        JsonModal chatList = ChatUtil.list(uid, chatId, beforeTime, false, pageSize);
        int atotal = chatList.length();
        if(atotal > 0) {
            chatList.ofModal();
            beforeTime = chatList.getLong("modified");
            chatList.pop();
            for (int i = 0; i < atotal; i++) {
                chatList.ofModal(i);
                Object item = event.prepend(chatList);
                if(chatList.getInt("status") == 0){
                    putSending(chatList.getString("cid"), item);
                }
                chatList.pop();
            }
            event.prependEnd(atotal);
        } else {
            event.prependEnd(0);
        }
    }

    //一次性的批量加载记录, 并返回是否包含该记录
    public boolean fetchBefore(String beforeCid) {
        if(ChatUtil.find(uid, beforeCid) == null) {
            return false;
        }
        int atotal;
        boolean flag = false;
        do {
            JsonModal chatList = ChatUtil.list(uid, chatId, beforeTime, false, pageSize);
            atotal = chatList.length();
            if (atotal > 0) {
                chatList.ofModal();
                beforeTime = chatList.getLong("modified");
                chatList.pop();
                for (int i = 0; i < atotal; i++) {
                    chatList.ofModal(i);
                    String cid = chatList.getString("cid");
                    if(beforeCid.equals(cid)) {
                        flag = true;
                    }
                    Object item = event.prepend(chatList);
                    if(chatList.getInt("status") == 0){
                        putSending(cid, item);
                    }
                    chatList.pop();
                }
            } else {
                event.prependEnd(0);
            }
        } while(!flag && atotal > 0);
        if(flag) {
            event.prependEnd(atotal);
        }
        return flag;
    }

    /* *************************************************************************************
     * 保存并发送消息
     */
    public byte[] save(JsonModal chat){
        if(intercept != null) {
            intercept.onIntercept(chat);    //发送前拦截
        }
        byte[] payload = ChatUtil.save(uid, chatId, chat, needReceipt);
        if(creating != null) {
            creating.onIntercept(chat);     //发送前拦截
        }
        String cid = chat.getString("cid");
        chat.put("status", -1);
        Object item = event.append(chat);
        putSending(cid, item);
        return payload;
    }

    /**
     * A null topic uses ChatUtil's single-argument send.
     */
    public void send(String topic, JsonModal chat){
        byte[] payload = save(chat);
        if(topic != null) {
            ChatUtil.send(topic, payload);
        } else {
            ChatUtil.send(payload);
        }
    }

    public void send(JsonModal chat){
        send(topic, chat);
    }

    /**
     * An array is handed to sendList. The message is saved and appended on the calling thread;
     * only the network send waits for the delay. onBackground returns whether a notify callback
     * was given, and onForeground runs it.
     */
    public void send(final JsonModal chat, long delay, final Runnable notify) {
        if(chat.isArray()) {
            sendList(chat, delay, notify);
            return;
        }
        final byte[] payload = save(chat);
        TaskDispatcher.push(new TaskSafeUi(delay) {
            @Override
            public boolean onBackground() {
                if(topic != null) {
                    ChatUtil.send(topic, payload);
                } else {
                    ChatUtil.send(payload);
                }
                return notify != null;
            }

            @Override
            public boolean onForeground() {
                notify.run();
                return false;
            }
        });
    }

    /**
     * Each element is cloned before save, so the status and interceptor changes go to the clone
     * while the caller's list stays as it was. All payloads are built first and then sent in order
     * by one background task; an empty list does nothing.
     */
    public void sendList(final JsonModal chats, long delay, final Runnable notify) {
        final int atotal = chats.length();
        if(atotal == 0) {
            return;
        }
        final byte[][] payload = new byte[atotal][];
        for(int i=0; i<atotal; i++) {
            chats.ofModal(i);
            payload[i] = save(chats.clone());
            chats.pop();
        }
        TaskDispatcher.push(new TaskSafeUi(delay) {
            @Override
            public boolean onBackground() {
                for(int i=0; i<payload.length; i++) {
                    if(topic != null) {
                        ChatUtil.send(topic, payload[i]);
                    } else {
                        ChatUtil.send(payload[i]);
                    }
                }
                return notify != null;
            }

            @Override
            public boolean onForeground() {
                notify.run();
                return false;
            }
        });
    }

    public void resend(JsonModal chat){
        if(topic != null) {
            ChatUtil.resend(topic, chat);
        } else {
            ChatUtil.resend(chat);
        }
    }

    /**
     * Resends in a background task after delay, choosing the adapter topic the same way as the
     * immediate resend.
     */
    public void resend(final JsonModal chat, long delay, final Runnable notify) {
        TaskDispatcher.push(new TaskSafeUi(delay) {
            @Override
            public boolean onBackground() {
                resend(chat);
                return notify != null;
            }

            @Override
            public boolean onForeground() {
                notify.run();
                return false;
            }
        });
    }

    //聊天记录可以删除
    public int delete(String cid){
        // Deletes by this user's uid and the cid and returns ChatUtil's result unchanged;
        // deleteAll works on the whole chatId.
        return ChatUtil.delete(uid, cid);
    }

    public int deleteAll(){
        return ChatUtil.deleteAll(uid, chatId);
    }

    /* *************************************************************************************
     * 合并收到的消息: 自己发送中的消息更新，其余追加;
     */
    public void merge(JsonModal chat) {
        afterTime = chat.getLong("modified");
        if (uid.equals(chat.get("from_uid"))) {
            String cid = chat.getString("cid");
            Object cmsg = getSending(cid);
            if(cmsg != null) {
                removeSending(cid);
                event.update(chat, cmsg);
                return;
            }
        }
        event.append(chat);
    }

    /**
     * Skips anything not newer than the window, for example with afterTime 1000 a message at 1000
     * is dropped and one at 1001 is merged.
     */
    public void mergeAfter(JsonModal chat) {
        long modified = chat.getLong("modified");
        if(modified > afterTime) {
            merge(chat);
        }
    }

    // 是否需要回执
    private boolean needReceipt;
    public boolean isNeedReceipt() {
        return needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

    /**
     * The receipt thread, used both as the running flag and as the monitor that nextReceipt
     * notifies.
     */
    private Thread receiptTask;
    private ConcurrentLinkedQueue<JsonModal> receiptQueue;

    /**
     * Runs at most one receipt thread; a second call does nothing while one exists. With useStore
     * the thread asks ChatUtil.wantReceipt; without it, receipts come from the queue filled by
     * offerReceipt. Each pass sends at most one receipt to the topic of its from_uid and then
     * waits until nextReceipt, so every later receipt needs a nextReceipt call.
     */
    public void startReceipt(boolean useStore) {
        if(receiptTask != null) {
            return;
        }
        receiptQueue = useStore ? null : new ConcurrentLinkedQueue<JsonModal>();
        receiptTask = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                while(!Thread.interrupted()) {
                    // The loop ends as soon as MQTT_EVENT is null, because the reply topic comes
                    // from it.
                    if (MqttUtil.MQTT_EVENT == null) {
                        break;
                    }
                    JsonModal receipt;
                    if(receiptQueue != null) {
                        receipt = receiptQueue.poll();
                    } else {
                        receipt = ChatUtil.wantReceipt(uid, chatId);
                    }
                    if(receipt != null) {
                        String from_uid = receipt.optString("from_uid");
                        byte[] payload = ChatUtil.newReceipt(receipt);
                        ChatUtil.send(MqttUtil.MQTT_EVENT.getTopic(from_uid), payload);
                    }
                    if(receiptTask != null) {
                        synchronized(receiptTask) {
                            try {
                                // An interrupt from stopReceipt makes wait throw, which ends the
                                // loop.
                                receiptTask.wait();
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                }
                // Resetting receiptTask on exit lets startReceipt start a new thread later; queued
                // receipts that were never sent are dropped.
                receiptTask = null;
                if(receiptQueue != null) {
                    receiptQueue.clear();
                }
            }
        }, "receipt");
    }

    public void nextReceipt() {
        if(receiptTask == null) {
            return;
        }
        synchronized(receiptTask) {
            receiptTask.notify();
        }
    }

    /**
     * Receipts are accepted only while the thread exists; otherwise they are silently ignored.
     */
    public void offerReceipt(JsonModal receipt) {
        if(receiptTask != null) {
            receiptQueue.offer(receipt);
        }
    }

    public void stopReceipt() {
        if(receiptTask != null) {
            receiptTask.interrupt();
        }
    }

    public JsonModal listReceipts(String cid) {
        return ChatUtil.listReceipts(uid, cid);
    }

}
