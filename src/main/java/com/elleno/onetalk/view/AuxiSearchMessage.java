/*
 * Drives a full-screen search panel. onLoad inflates the layout, wires the edit box and picks one
 * OnSearchEvent strategy from the mode parameter: contact search, location search or message
 * search. Typing calls search(2) for a quick small page, and the keyboard action or a load-more
 * row calls search(1) for a full page. Either way the chosen strategy clears and refills the
 * shared list container using the appendText, appendTextWithAvatar and appendLine helpers. A
 * clickable row carries a tag that onClick hands back to the strategy: Integer tags are control
 * actions, and other tags are row data that opens a page or is posted back through core to entry.
 * The contact strategy can swap the single list for a three-page tabbed pager and then point list
 * at the visible page, so every helper writes into whatever list currently refers to.
 */
package com.elleno.onetalk.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.LatLonApi;
import com.elleno.map.SearchApi;
import com.elleno.map.SearchClient;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.social.ClauseUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.CascadeStyle;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.content.Context.INPUT_METHOD_SERVICE;

/**
 * Serves as the layout's agency, touch, key, editor and text listener, and as the click listener
 * for every tagged result row, so all input arrives here before being routed to the current
 * strategy.
 */
public class AuxiSearchMessage implements CoreFree, AuxiPort, OnSizeEvent, View.OnTouchListener, View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Strategy contract. onSearch gets mode 1 for a submitted search, 2 for live typing, or -1
     * when the contact strategy falls back to local data. onClick gets the tag of the tapped row.
     */
    private interface OnSearchEvent {
        void onCancel();
        void onSearch(int mode, String keyword);
        void onClick(Object item);
    }

    /**
     * Runs POI searches through SearchClient and lists each hit as a two-line row tagged with its
     * LatLonApi, so a tap can post the coordinates back to entry.
     */
    private class OnSearchLocation implements OnSearchEvent, SearchApi.SearchListener {
        private String city;

        private OnSearchLocation(String city) {
            this.city = city;
        }

        /**
         * The list is cleared before the asynchronous query, so rows from onPoiSearched are the
         * only content. A submit asks for 30 results and typing for 5; a null city is sent as an
         * empty string.
         */
        public void onSearch(int mode, String keyword) {
            AuxiSearchMessage.this.list.removeAllViews();
            SearchClient search = new SearchClient();
            search.setQuery(AuxiSearchMessage.this.main, this, keyword, "",
                    city == null ? "" : city);
            search.setPageNum(1);
            search.setPageSize(mode == 1 ? 30 : 5);
            search.searchPOIAsyn();
        }

        /**
         * A retCode other than 1000 is ignored, which leaves the list as onSearch cleared it. Each
         * ofModal(i) is paired with pop() so the next iteration starts from the result array
         * again.
         */
        public void onPoiSearched(JsonModal result, int retCode) {
            if (retCode != 1000) return;
            StringBuilder desc = new StringBuilder();
            for (int i = 0; i < result.length(); i++) {
                result.ofModal(i);
                desc.setLength(0);
                // The province is dropped when it equals the city, so a hit whose province and
                // city match shows the city followed by the district only.
                if (!result.opt("province").equals(result.opt("city")))
                    desc.append(result.opt("province"));
                desc.append(result.opt("city"));
                desc.append(result.opt("ad"));
                AuxiSearchMessage.this.appendText(result.optString("title"), desc.toString(),
                        new LatLonApi(result.optDouble("latitude"), result.optDouble("longitude")));
                result.pop();
            }
        }

        public void onCancel() {
            AuxiSearchMessage.this.list.removeAllViews();
        }

        /**
         * With no entry there is no receiver, so the tap only closes the keyboard. Otherwise the
         * coordinates are posted as "latitude,longitude", for example "39.9,116.4".
         */
        public void onClick(Object obj) {
            AuxiSearchMessage.this.hideSoftInput();
            if (entry == null) return;
            LatLonApi latLon = (LatLonApi)obj;
            double latitude = latLon.getLatitude();
            double longitude = latLon.getLongitude();
            AuxiSearchMessage.this.core.post(latitude + "," + longitude, entry);
        }
    }

    /**
     * Searches the local message table. When no chat id is given it also shows a network contact
     * block and matching chat groups through an OnSearchContact helper, and that helper's paging
     * fields are shared with this class.
     */
    private class OnSearchMessage implements OnSearchEvent {
        /**
         * selection is a format template whose single %s receives the cleaned keyword, and each %%
         * becomes a literal % for LIKE.
         */
        private String selection, chat, desc;
        /**
         * Holds the contact block, the view with id 1, across a load-more re-run, because the
         * re-run clears the whole list.
         */
        private View cachedBlock; // cached contact block
        /**
         * Set when the contact page size changed between requests, so updateBloack drops every old
         * person row instead of only the trailing tip.
         */
        private boolean isResetBlock; // page size changed, rebuild block items
        private CoreInfo info;
        private OnSearchContact searchContact;

        private OnSearchMessage(String chat) {
            this.chat = chat;
            info = AuxiSearchMessage.this.main.getSetting();
            // For uid u1 and keyword abc the formatted template reads uid='u1' and content like
            // '%abc%'.
            selection = "uid='" + info.getUid() + "' and content like '%%%s%%'";
            // A chat id narrows the search to that chat. Without one, searchContact is built with
            // chats enabled, and its non-null value is what enables the contact and chat sections
            // in onSearch.
            if (chat != null) {
                selection = "chat_id='" + chat +
                        "' and " + selection;
            } else {
                searchContact = new OnSearchContact(null, false,
                        true, false, null, false);
            }
            // The clause fetched here is handed to queryMap together with the filter and the row
            // limit.
            desc = ClauseUtil.getClause("desc_modified");
        }

        /**
         * Resolves a display name for each message. When the sender has no nickname the row is
         * treated as a group message and titled from its chat, and a row whose name stays null, or
         * whose lookup throws, is skipped.
         */
        private void appendResult(JsonModal result) {
            int len = result.length();
            for (int i = 0; i < len; i ++) {
                result.ofModal(i);
                String name, uid;
                try {
                    uid = result.getString("from_uid");
                    name = ChatHandler.getUserNick(info, info.getUid(), uid);
                    if (name == null) { //群消息
                        uid = result.optString("chat_id");
                        JsonModal user = info.getChat(uid);
                        if (user != null) name = ChatAdapter.getBestTitle(user);
                    }
                } catch (Exception e) {
                    name = null;
                }
                if (name != null) {
                    // The timestamp is printed as date then time through %tF %<tT. Only unscoped
                    // searches tag the row with its data, so inside a single chat the rows are not
                    // clickable.
                    AuxiSearchMessage.this.appendText(name + "：" +
                            ChatHandler.getBestContent(result),
                            String.format("%tF %<tT", result.getLong("modified")),
                            chat == null ? result.toGeneric()  : null);
                }
                result.pop();
            }
        }

        /**
         * Removes %, ', [ and ] so the keyword fits the LIKE template; for example a%b' becomes
         * ab. A keyword that is empty after cleaning just clears the list.
         */
        public void onSearch(int mode, String key) {
            key = key.replaceAll("[%'\\[\\]]","");
            if (key.length() == 0) {
                AuxiSearchMessage.this.list.removeAllViews();
                return;
            }
            // The keyword devlab writes a shared flag the first time it is seen, and shows a
            // different row without changing the flag afterwards. Both rows carry a url tag, which
            // onClick opens as a web page.
            if (key.equals("devlab")) {
                JsonModal devlabLnk = new JsonModal(false);
                devlabLnk.put("title", "实验室");
                devlabLnk.put("url", "setting-c.html");
                if (AuxiSearchMessage.this.main.getShared(key, true) != Boolean.TRUE) {
                    AuxiSearchMessage.this.main.setShared(key, Boolean.TRUE);
                    AuxiSearchMessage.this.appendText("DEV LAB", "It has been open!", devlabLnk.toGeneric());
                }
                else AuxiSearchMessage.this.appendText("DEV LAB", "It has been closed!", devlabLnk.toGeneric());
                return;
            }
            String where = String.format(Locale.US, selection, key);
            // Live typing reads 5 messages and a submitted search reads 30.
            String limit = mode == 2 ? "5" : "30";
            JsonModal result = SQLiteHelper.queryMap("message", null, where, null, desc, limit);
            AuxiSearchMessage.this.list.removeAllViews();

            // The first search sends a network contact request that fills block 1 asynchronously.
            // After a load-more the cached block is put back at the top instead, so contact
            // results survive the list being cleared without a new request.
            if (searchContact != null) {
                if (cachedBlock == null)  searchUsers(mode, key, false);
                else restoreBlock();
                JsonModal chats = new JsonModal(true);
                searchContact.searchChats(key, chats);
                if (chats.length() > 0) {
                    AuxiSearchMessage.this.appendText("聊天", -2, null);
                    searchContact.appendResult(chats, false);
                }
            }

            if (result.length() > 0) {
                // The message section gets its own gray header only when contact and chat sections
                // can precede it.
                if (searchContact != null) AuxiSearchMessage.this.appendText("聊天记录", -2, null);
                appendResult(result);
            }
            // Counts child views, not results; a two-line row adds one child while a header adds
            // two. Tag 0 on the row re-runs the search as a submit.
            if (mode == 2 && AuxiSearchMessage.this.list.getChildCount() >= 10) {
                AuxiSearchMessage.this.appendText("加载更多", 1, 0);
            }
        }

        public void onCancel() {
            AuxiSearchMessage.this.list.removeAllViews();
        }

        /**
         * Integer tags are actions. 4 loads the next page of network persons into the block, and 0
         * saves the block and re-runs the search with mode 1. Other tags hold a row's data: a chat
         * id opens the chat, a rel_uid opens the person, and otherwise a url opens a web page.
         */
        public void onClick(Object obj) {
            if (obj instanceof Integer) {
                switch (((Integer) obj)) {
                    case 4: // more persons
                        searchUsers(1, AuxiSearchMessage.this.getKeyword(), true);
                        break;
                    case 0: // load more
                        // Must run before onEditorAction, because the new search calls
                        // removeAllViews, and restoreBlock relies on the saved reference to put
                        // the block back.
                        if (searchContact != null) saveBlock(1);
                        AuxiSearchMessage.this.onEditorAction(AuxiSearchMessage.this.edit, 0, null);
                        break;
                }
                return;
            }
            AuxiSearchMessage.this.hideSoftInput();
            JsonModal user = new JsonModal(obj);

            String chatId = user.optString("chat_id");
            if (chatId != null) {
                int chatType = user.optInt("type");
                FixUtil.openChatting(AuxiSearchMessage.this.core.getWeb(), null, chatId, chatType);
            } else {
                String userId = user.optString("rel_uid");
                if (userId != null) {
                    FixUtil.openPerson(AuxiSearchMessage.this.core.getWeb(), userId, true, false, 2, user);
                } else {
                    String url = user.optString("url");
                    if (url != null) FixUtil.openWebPage(AuxiSearchMessage.this.core.getWeb(),
                            url, user.optString("title"), null);
                }
            }
        }

        /**
         * Caches the contact block only if it is currently in the list; a missing block keeps any
         * earlier cache.
         */
        private void saveBlock(int blockId) { // contact block at 0
            LinearLayout block = AuxiSearchMessage.this.list.findViewById(blockId);
            if (block != null) cachedBlock = block;
        }

        /**
         * Inserts the cached block at position 0 and forgets it, so the next plain search rebuilds
         * the block from the network.
         */
        private void restoreBlock() { // contact block at 0
            if (cachedBlock != null) {
                AuxiSearchMessage.this.list.addView(cachedBlock, 0);
                cachedBlock = null;
            }
        }

        /**
         * A block with content ends in three views: the tip text, its divider and a thick
         * separator. The tip at count-3 becomes a loading notice with tag 2, which matches no case
         * in onClick, so tapping it does nothing. A missing block is created empty with the given
         * id.
         */
        private void appendBlock(int blockId) {
            LinearLayout block = AuxiSearchMessage.this.list.findViewById(blockId);
            if (block != null) {
                if (block.getChildCount() > 2) {
                    TextView moreTip = (TextView) block.getChildAt(block.getChildCount() - 3);
                    moreTip.setText("正在加载...");
                    moreTip.setTag(2);
                }
            } else {
                block = new LinearLayout(AuxiSearchMessage.this.main);
                block.setOrientation(LinearLayout.VERTICAL);
                block.setId(blockId);
                AuxiSearchMessage.this.list.addView(block, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        /**
         * A null result means the request failed or found nothing. A block that already holds rows
         * swaps its trailing three views for a tip with count 0, so it offers no more, while an
         * empty block is removed from the list entirely.
         */
        private void updateBloack(int blockId, JsonModal result) {
            LinearLayout block = AuxiSearchMessage.this.list.findViewById(blockId);
            if (block == null) return;
            if (result == null) {
                if (block.getChildCount() > 0) {
                    //move tip at end
                    block.removeViews(block.getChildCount() - 3, 3);
                    searchContact.addMoreTip(block, 0);
                    AuxiSearchMessage.this.appendLine(block, -1);
                } else {
                    AuxiSearchMessage.this.list.removeView(block);
                }
                return;
            }
            // When the block is reloaded, a page-size reset keeps only the header and its divider
            // (the first two children) and drops all person rows. Otherwise it drops just the
            // trailing tip, divider and separator so new rows are appended.
            boolean isReload = block.getChildCount() > 0;
            if (isReload) {
                if (isResetBlock) block.removeViews(2, block.getChildCount() - 2);
                else block.removeViews(block.getChildCount() - 3, 3);
            } else {
                AuxiSearchMessage.this.appendText(block, "通讯录", -2, null);
            }
            int len = result.length();
            for (int i = 0; i < len; i ++) {
                result.ofModal(i);

                String name = result.getString("nickname");
                String uid = result.optString("rel_uid");
                String alias = result.optString("alias");
                if (LangUtil.hasLength(alias))
                    name += " (" + alias + ")";

                // The subtitle is org and job joined by a hyphen, or the job alone, or a fixed
                // placeholder when both are empty.
                String desc = result.optString("org_title");
                if (LangUtil.hasLength(desc)) {
                    String job = result.optString("job_title");
                    if (LangUtil.hasLength(job)) desc += "-" + job;
                } else {
                    desc = result.optString("job_title");
                    if (!LangUtil.hasLength(desc)) desc = "暂时没有职位信息";
                }

                Bitmap bitmap = null;
                // The avatar is looked up only when avatar_type is positive. A null bitmap falls
                // back to the default avatar in appendTextWithAvatar.
                if (result.optInt("avatar_type") > 0)
                    bitmap = AuxiSearchMessage.this.bitmapCache.getAvatar(uid, true);

                AuxiSearchMessage.this.appendTextWithAvatar(block,
                        name, desc, bitmap, result.toGeneric());
                result.pop();
            }
            // addMoreTip compares len with the pageCount set by the request, so a full page gets a
            // tag-4 tip that leads back to the more-persons case in onClick.
            searchContact.addMoreTip(block, len);
            AuxiSearchMessage.this.appendLine(block, -1);
        }

        /**
         * Typing uses pages of 5 and everything else pages of 30. A more request with the same
         * page size continues from the stored cursor and appends. A changed size or a fresh search
         * clears the cursor so paging restarts, and a changed size also rebuilds the block.
         */
        private void searchUsers(int mode, String key, boolean more) {
            int pageSize = mode == 2 ? 5 : 30;
            if (more) {
                if (searchContact.pageCount != pageSize) {
                    isResetBlock = true;
                    searchContact.cursor = null;
                } else {
                    isResetBlock = false;
                }
            } else {
                isResetBlock = false;
                searchContact.cursor = null;
            }
            // The block must exist, or show its loading tip, before the request is sent, because
            // the callback looks it up by id 1.
            appendBlock(1);
            searchContact.searchUsers(pageSize, key, this);
        }

        /**
         * Callback for the network contact request issued by searchUsers. It stores total and
         * cursor for the next page and renames items to person before reading that list.
         */
        public void onSearch(Object val) {
            JsonModal users = (JsonModal)val;
            if (users != null) {
                searchContact.total = users.optInt("total");
                searchContact.cursor = users.optString("cursor");
                users.putNotCast("person", users.remove("items"));
            }
            if (users == null || users.asModal("person") == null || users.length() == 0) {
                updateBloack(1, null);
                return;
            }
            int len = users.length();
            // mapPersons renames server fields to the local column names that updateBloack reads.
            JsonModal nicks = searchContact.mapPersons(users, len);
            updateBloack(1, nicks);
        }
    }

    /**
     * Contact search. It queries the contact table, optionally merged with the org_c table, and
     * matches chat groups in memory. When netPri is set it searches the network first with cursor
     * paging, and with withOrgs it also finds organisations and can show them in a tabbed pager.
     */
    private class OnSearchContact implements OnSearchEvent {
        /**
         * A non-null entry turns row taps into results posted back to the caller instead of page
         * openings. selection and selOthers are LIKE templates for the contact and org_c tables.
         */
        private String entry, selection;
        private String selOthers;
        /**
         * Chat groups prepared once in the constructor; null when chats are off or none exist.
         */
        private JsonModal selChats;
        /**
         * Markup shown when a phone-like keyword finds nothing. Its row carries tag 3, which posts
         * the keyword itself back to entry.
         */
        private CharSequence noJump;
        private boolean netPri, multiple;
        private boolean withOrgs; // !netPri not support

        /**
         * pageCount is the page size of the latest network request and decides whether a tip
         * offers more. total and cursor page persons; orgTotal and orgCursor page organisations.
         */
        private int pageCount, total;
        private int orgTotal;
        private String cursor;
        private String orgCursor;

        @Deprecated
        private CharSequence fromHtml(String source) {
            return Html.fromHtml(source);
        }

        /**
         * withOrgs is stored only together with netPri. Because the template uses %<s, one format
         * argument fills all three LIKE clauses, so key li matches nickname, alias or org_title
         * containing li.
         */
        private OnSearchContact(String entry, boolean noOthers, boolean withChats,
                                boolean netPri, String noJump, boolean withOrgs) {
            this.entry = entry;
            this.netPri = netPri;
            this.withOrgs = netPri && withOrgs;
            if (noJump != null) this.noJump = fromHtml(noJump);
            CoreInfo info = AuxiSearchMessage.this.main.getSetting();
            selection = "uid='" + info.getUid() +
                    "' and relation=1 and (nickname like '%%%s%%' or alias like '%%%<s%%' or org_title like '%%%<s%%')";
            if (withChats) {
                JsonModal chats = info.getUserChats();
                if (chats != null) {
                    chats = ChatHandler.filterChatGroup(chats);
                    // Copies each group into a flat record with its title as nickname, a
                    // lower-case copy, chat id, type and a type label. Type 1 gets one label and
                    // every other type the other label.
                    if (chats.length() > 0) {
                        selChats = new JsonModal(true);
                        int len = chats.length();
                        for (int i = 0; i < len; i++) {
                            chats.ofModal(i);
                            selChats.push(false);
                            selChats.putNotCast("nickname", chats.opt("bs_t"));
                            selChats.putNotCast("search", chats.optString("bs_t").toLowerCase());
                            int type = chats.optInt("type");
                            selChats.putNotCast("chat_id", chats.opt("chat_id"));
                            selChats.putNotCast("type", type);
                            selChats.putNotCast("org_title", type == 1 ? "(群聊)" : "(服务号)");
                            selChats.pop();
                            chats.pop();
                        }
                    }
                }
            }
            // selOthers stays null when noOthers is set or no contact data exists, and then
            // searchUsers never reads org_c. In this template mobile is a prefix match, so li
            // matches mobiles beginning with li.
            if (noOthers || !info.isExistContact()) return;
            selOthers = "uid='" + info.getUid() +
                    "' and (nickname like '%%%s%%' or mobile like '%<s%%' or org_title like '%%%<s%%')";
        }

        /**
         * Case-insensitive substring match on the group name. Matching groups are added to result
         * in their stored order.
         */
        public void searchChats(String more, JsonModal result) {
            if (selChats == null) return;
            more = more.toLowerCase();
            int len = selChats.length();
            for (int i = 0; i < len; i++) {
                selChats.ofModal(i);
                if (selChats.optString("nickname").toLowerCase().contains(more)) {
                    result.putNotCast(selChats.toGeneric());
                }
                selChats.pop();
            }
        }

        /**
         * Splits the keyword at the first run of whitespace into at most two parts. For li manager
         * the name clauses receive li and an added job_title clause receives manager, and a b c
         * gives a and b c.
         */
        private String splitWhere(String sel, String key) {
            String[] tab = key.split("\\s+", 2);
            if (tab.length == 2) {
                sel = sel + " and job_title like '%%%s%%'";
                return String.format(Locale.US, sel, tab[0], tab[1]);
            } else {
                return String.format(Locale.US, sel, key);
            }
        }

        /**
         * A keyword with a space adds the job-title condition. Submits read 30 rows per table and
         * other modes, including the -1 fallback, read 5.
         */
        public JsonModal searchUsers(int mode, String key) {
            String where;
            if (key.indexOf(' ') != -1) { // 加入职位判定
                where = splitWhere(selection, key);
            } else {
                where = String.format(Locale.US, selection, key);
            }

            String limit = mode == 1 ? "30" : "5";
            JsonModal contacts = SQLiteHelper.queryMap("contact",
                    null, where, null, null, limit);
            if (selOthers != null) {
                if (key.indexOf(' ') != -1) { // 加入职位判定
                    where = splitWhere(selOthers, key);
                } else {
                    where = String.format(Locale.US, selOthers, key);
                }
                JsonModal orgContacts = SQLiteHelper.queryMap("org_c",
                        null, where, null, null, limit);
                // org_c rows whose rel_uid is already present are skipped, and each newly added
                // uid is recorded too. The merged list can therefore hold up to twice the limit.
                if (orgContacts.length() > 0) { // 去除已存在的REL_UID
                    List<String> rids = new ArrayList<>();
                    int len = contacts.length();
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            contacts.ofModal(i);
                            rids.add(contacts.optString("rel_uid"));
                            contacts.pop();
                        }
                    }
                    len = orgContacts.length();
                    for (int i = 0; i < len; i++) {
                        orgContacts.ofModal(i);
                        String uid = orgContacts.optString("rel_uid");
                        if (!rids.contains(uid)) {
                            rids.add(uid);
                            contacts.putNotCast(orgContacts.toGeneric());
                        }
                        orgContacts.pop();
                    }
                }
            }
            return contacts;
        }

        /**
         * Network person search used by the message strategy's contact block. It records the page
         * size in pageCount and sends the stored cursor to fetch the next page; cb receives the
         * response.
         */
        public void searchUsers(int pageSize, String key, Object cb) {
            pageCount = pageSize;
            JsonModal req = new JsonModal(false);
            req.put("keywords", key);
            req.put("count", pageSize);
            req.put("format", 1);
            if (cursor != null) req.put("cursor", cursor);
            AjwxUtil.runAjwxTask(AuxiSearchMessage.this.main, "onSearch@contact.corpSearch", req, cb);
        }

        /**
         * 9999 stays 9999, 20000 becomes 2W, 25000 becomes 2.5W because it is a whole thousand,
         * and 12345 becomes 1.23W.
         */
        private String getCountStr(int count) {
            String totalCount;
            if (count >= 10000) {
                if (count % 10000 == 0) {
                    totalCount = count / 10000 + "W";
                } else if (count % 1000 == 0) {
                    totalCount = String.format("%.1f", count / 10000.0) + "W";
                } else {
                    totalCount = String.format("%.2f", count / 10000.0) + "W";
                }
            } else {
                totalCount = count + "";
            }
            return totalCount;
        }

        /**
         * With withHead, rows that have a rel_uid get an avatar. Other rows, such as chat groups,
         * use the plain two-line row. Each row is tagged with its data for onClick.
         */
        public void appendResult(JsonModal result, boolean withHead) {
            int len = result.length();
            for (int i = 0; i < len; i++) {
                result.ofModal(i);
                String name = result.getString("nickname");
                String uid = withHead ? result.optString("rel_uid") : null;

                String alias = result.optString("alias");
                if (LangUtil.hasLength(alias))
                    name += " (" + alias + ")";

                String desc = result.optString("org_title");
                if (LangUtil.hasLength(desc)) {
                    String job = result.optString("job_title");
                    if (LangUtil.hasLength(job)) desc += "-" + job;
                } else {
                    desc = result.optString("job_title");
                    if (!LangUtil.hasLength(desc)) desc = "暂时没有职位信息";
                }

                if (withHead && uid != null) {
                    Bitmap bitmap = null;
                    if (result.optInt("avatar_type") > 0)
                        bitmap = AuxiSearchMessage.this.bitmapCache.getAvatar(uid, true);
                    AuxiSearchMessage.this.appendTextWithAvatar(name, desc, bitmap, result.toGeneric());
                }
                else AuxiSearchMessage.this.appendText(name, desc, result.toGeneric());
                result.pop();
            }
        }

        /**
         * Renders entries from index first up to, but not including, total, so the org part of a
         * mixed list can be drawn on its own. A govArea longer than two characters loses its first
         * and last character, so [abc] becomes abc.
         */
        public void appendOrgResult(JsonModal result, int first, int total) {
            for (int i = first; i < total; i++) {
                result.ofModal(i);

                String desc = result.optString("govArea");
                if (desc != null && desc.length() > 2) {
                    desc = desc.substring(1, desc.length() - 1);
                }
                AuxiSearchMessage.this.appendTextWithAvatar(result.getString("title"), desc,
                        result.optInt("type") == 1 ? R.drawable.contact_unit : R.drawable.contact_ent,
                        result.toGeneric());

                result.pop();
            }
        }

        /**
         * Exactly eleven digits and nothing else.
         */
        private boolean isPhone(String str) {
            return str.length() == 11 && str.matches("^\\d+$");
        }

        /**
         * For pages after the first, the tip text is the second-to-last child, since the last is
         * its divider; it becomes a non-clickable loading notice. A new search resets all paging
         * state, removes the tab pager when one is shown and leaves a single searching row.
         */
        private void searchNetwork(int pageSize, int type) {
            /* type: -1=persons and orgs, 0=first page, 1=more, 2=orgs, 3=persons */
            int tag = 2;
            pageCount = pageSize;
            if (type > 0) {
                TextView moreTip = (TextView) AuxiSearchMessage.this.list
                        .getChildAt(AuxiSearchMessage.this.list.getChildCount() - 2);
                moreTip.setText("正在加载...");
                moreTip.setTag(tag);
            } else {
                total = 0;
                cursor = null;
                if (withOrgs) {
                    orgTotal = 0;
                    orgCursor = null;
                    if (multiple) clearTabsList();
                }
                AuxiSearchMessage.this.list.removeAllViews();
                AuxiSearchMessage.this.appendText("正在搜索...", 1, tag);
            }
            JsonModal req = new JsonModal(false);
            // Organisation requests use a different keyword field and the limited flag, and page
            // with orgCursor instead of cursor.
            req.put(type == 2 ? "keyword" : "keywords", AuxiSearchMessage.this.getKeyword());

            req.put("count", pageSize);
            req.put("format", 1);
            if (type == 2) {
                req.put("limited", true);
                if (orgCursor != null) req.put("cursor", orgCursor);
            } else {
                if (cursor != null) req.put("cursor", cursor);
            }

            // The combined request nests an org sub-request with the same keyword and page size.
            // The text before @ in each task name matches one of this class's handlers: onSearch,
            // onSearchOrgs or onSearchUsers.
            if (type == -1) { // 联系人和单位
                req.push("org", false);
                req.put("keyword", AuxiSearchMessage.this.getKeyword());
                req.put("count", pageSize);
                req.put("format", 1);
                req.put("limited", true);
                req.pop();
                AjwxUtil.runAjwxTask(AuxiSearchMessage.this.main, "onSearch@contact.corpSearch3", req, this);
            } else if (type == 2) { // 单位
                AjwxUtil.runAjwxTask(AuxiSearchMessage.this.main, "onSearchOrgs@contact.corpSearch2", req, this);
            } else if (type == 3) { // 联系人-人员
                AjwxUtil.runAjwxTask(AuxiSearchMessage.this.main, "onSearchUsers@contact.corpSearch", req, this);
            } else { // 其他
                AjwxUtil.runAjwxTask(AuxiSearchMessage.this.main, "onSearch@contact.corpSearch", req, this);
            }
        }

        /**
         * With netPri, and either no settings or existing contacts, submit and typing go straight
         * to the network, and the local path below is skipped. Mode -1, the fallback from a failed
         * network page, always searches locally.
         */
        public void onSearch(int mode, String key) {
            CoreInfo info = AuxiSearchMessage.this.main.getSetting();
            if (netPri && (info == null || info.isExistContact())) {
                if (mode == 1) {
                    searchNetwork(30, withOrgs ? -1 : 0);
                    return;
                } else if (mode == 2) {
                    searchNetwork(5, withOrgs ? -1 : 0);
                    return;
                }
            }
            key = key.replaceAll("[%'\\[\\]]","");
            if (key.length() == 0) {
                AuxiSearchMessage.this.list.removeAllViews();
                return;
            }
            JsonModal contacts = searchUsers(mode, key);
            JsonModal chats = null;
            if (selChats != null) {
                chats = new JsonModal(true);
                searchChats(key, chats);
            }

            AuxiSearchMessage.this.list.removeAllViews();
            if (contacts.length() > 0 || (chats != null && chats.length() > 0)) {
                // In fallback mode a gray notice row with tag 0 comes first, and only in that mode
                // do local contacts show avatars.
                if (mode == -1) {
                    AuxiSearchMessage.this.appendText("网络不可用，只显示本地通讯录搜索结果", 2, 0);
                }
                if (chats != null && chats.length() > 0) {
                    AuxiSearchMessage.this.appendText("聊天", -2, null);
                    appendResult(chats, false);
                    if (contacts.length() > 0) {
                        AuxiSearchMessage.this.appendLine(-1);
                    }
                }
                if (contacts.length() > 0) {
                    appendResult(contacts, mode == -1);
                }
                // Five hits in typing mode fill the local limit, so a tag-0 row offers the 30-row
                // submit.
                if (mode == 2 && contacts.length() >= 5) {
                    AuxiSearchMessage.this.appendText("加载更多", 1, 0);
                }
            } else if (selChats == null && selOthers != null) {
                if (netPri) {
                    if (noJump != null && isPhone(key)) {
                        AuxiSearchMessage.this.appendText(noJump, 1, 3);
                    } else {
                        AuxiSearchMessage.this.appendText("搜索结果为空，请更换搜索词试试", 1, 2);
                    }
                } else {
                    CharSequence desc = fromHtml("找不到联系人，试试<font color=\"#2b95eb\">“搜索其他部门”</font>");
                    AuxiSearchMessage.this.appendText(desc, 1, 1);
                }
            }
        }

        /**
         * In tab mode clearTabsList also empties page 0; otherwise the single list is cleared.
         */
        public void onCancel() {
            if (!withOrgs || !multiple) {
                AuxiSearchMessage.this.list.removeAllViews();
            } else {
                clearTabsList();
            }
        }

        /**
         * Action tags: 0 re-runs as submit, 1 starts a network search, 3 posts null plus the
         * quoted keyword, 4 loads more persons, 5 and 6 switch to the org or person tab, and 7 and
         * 8 page within those tabs.
         */
        public void onClick(Object obj) {
            if (obj instanceof Integer) {
                switch ((int) obj) {
                    case 0: // load more
                        AuxiSearchMessage.this.onEditorAction(AuxiSearchMessage.this.edit, 0, null);
                        break;
                    case 1: // nonpri search
                        searchNetwork(30, withOrgs ? -1 : 0);
                        break;
                    case 3: // jump with keyword
                        AuxiSearchMessage.this.core.post("null," +
                                jsString(AuxiSearchMessage.this.getKeyword()), entry);
                        break;
                    case 4: // more contact
                        searchNetwork(30, 1);
                        break;
                    case 5: // more org-item
                        showTabsList(2);
                        // An empty tab page gets a placeholder row before the request, because
                        // searchNetwork with a positive type rewrites the second-to-last child as
                        // its loading notice.
                        if (AuxiSearchMessage.this.list.getChildCount() == 0) {
                            orgCursor = null;
                            AuxiSearchMessage.this.appendText("", 1, 2);
                            searchNetwork(30, 2);
                        }
                        break;
                    case 6: // more person-item
                        showTabsList(1);
                        if (AuxiSearchMessage.this.list.getChildCount() == 0) {
                            cursor = null;
                            AuxiSearchMessage.this.appendText("", 1, 2);
                            searchNetwork(30, 3);
                        }
                        break;
                    case 7: // more org-item
                        searchNetwork(30, 2);
                        break;
                    case 8: // more person-item
                        searchNetwork(30, 3);
                        break;
                }
                return;
            }
            AuxiSearchMessage.this.hideSoftInput();
            JsonModal user = new JsonModal(obj);

            String userId = user.optString("rel_uid");
            // With entry set, a person tap goes to callback when one was passed in, and otherwise
            // posts the quoted uid. Without entry the person page opens, and org_c data enables
            // the extra arguments.
            if (userId != null) {
                if (entry == null) {
                    FixUtil.openPerson(AuxiSearchMessage.this.core.getWeb(), userId,
                            true, false, selOthers != null ? 2 : 0,
                            selOthers != null ? user : null);
                } else {
                    if (AuxiSearchMessage.this.callback != null)
                        AuxiSearchMessage.this.callback.fillAndInvoke(null, userId);
                    else AuxiSearchMessage.this.core.post(jsString(userId), entry);
                }
            } else if (withOrgs) {
                String orgId = user.getString("id");
                FixUtil.openContact(AuxiSearchMessage.this.core.getWeb(), orgId, user.getString("title"));
            } else {
                String chatId = user.getString("chat_id");
                if (entry == null) {
                    FixUtil.openChatting(AuxiSearchMessage.this.core.getWeb(), null, chatId, 1);
                } else {
                    AuxiSearchMessage.this.core.post(jsString(chatId), entry);
                }
            }
        }

        /**
         * Copies the first len network entries into records keyed by the local column names, for
         * example avatarType to avatar_type and uid to rel_uid, so network and local rows render
         * through the same appendResult.
         */
        private JsonModal mapPersons(JsonModal items, int len) {
            JsonModal nicks = new JsonModal(true);
            for (int i = 0; i < len; i++) {
                nicks.push(false);
                items.ofModal(i);
                nicks.putNotCast("avatar_type", items.opt("avatarType"));
                nicks.putNotCast("rel_uid", items.opt("uid"));
                nicks.putNotCast("nickname", items.opt("nickname"));
                nicks.putNotCast("org_title", items.opt("orgTitle"));
                nicks.putNotCast("job_title", items.opt("jobTitle"));
                nicks.putNotCast("mobile", items.opt("mobile"));
                nicks.putNotCast("mobiles", items.opt("mobiles"));
                items.pop();
                nicks.pop();
            }
            return nicks;
        }

        /**
         * Handler for first, next and combined network pages. A null cursor means first page,
         * because searchNetwork reset it, so the list is cleared and chat matches come first. For
         * a later page the old tip and its divider are removed, and an already emptied list drops
         * the response.
         */
        public void onSearch(Object obj) {
            int first = -1;
            if (cursor == null) {
                AuxiSearchMessage.this.list.removeAllViews();
                if (selChats != null) {
                    JsonModal chats = new JsonModal(true);
                    searchChats(AuxiSearchMessage.this.getKeyword(), chats);
                    if (chats.length() > 0) {
                        AuxiSearchMessage.this.appendText("聊天", -2, null);
                        appendResult(chats, false);
                        AuxiSearchMessage.this.appendLine(-1);
                    }
                }
            } else {
                if (AuxiSearchMessage.this.list.getChildCount() <= 0) return;
                //remove moreTip & line
                AuxiSearchMessage.this.list.removeViews(AuxiSearchMessage.this.list.getChildCount() - 2, 2);
            }
            JsonModal users = (JsonModal)obj;
            if (users != null) {
                if (withOrgs) {
                    total = users.optInt("total");
                    cursor = users.optString("cursor");
                    JsonModal sub = users.asModal("items");
                    // The person items are moved under a person key at the root. When an org
                    // section exists, its items are appended after the persons in that same list,
                    // and first records how many persons precede them; first stays -1 without
                    // orgs.
                    if (sub != null) {
                        (sub = new JsonModal(users.toFirstGeneric())).
                                putNotCast("person", users.toGeneric());
                        users.pop(); users.remove("items");
                    }
                    sub = users.asModal("org");
                    if (sub != null) {
                        orgTotal = users.optInt("total");
                        orgCursor = users.optString("cursor");
                        sub = users.asModal("items");
                        if (sub != null) {
                            sub = new JsonModal(users.toFirstGeneric());
                            if ((sub.asModal("person")) == null)
                                sub.push("person", true);
                            first = sub.length();
                            int len = users.length();
                            for (int i = 0; i < len; i++)
                                sub.putNotCast(users.get(i));
                            sub.pop();
                            users.pop();
                        }
                        users.pop(); users.remove("org");
                    }
                } else {
                    // Without orgs the single items list is simply renamed to person, after its
                    // total and cursor are kept for paging.
                    total = users.optInt("total");
                    cursor = users.optString("cursor");
                    /* items as person */
                    users.putNotCast("person", users.remove("items"));
                }
            }
            JsonModal nicks;
            if (users == null || users.asModal("person") == null || users.length() == 0) {
                // A null response means the request failed. A later page restores a tip sized
                // pageCount so more can be retried, while a failed first page falls back to the
                // local search with mode -1.
                if (netPri && users == null) {
                    if (cursor != null) addMoreTip(pageCount);
                    else onSearch(-1, AuxiSearchMessage.this.getKeyword());
                    return;
                } else {
                    // An empty result with no total shows the noJump or empty row. A positive
                    // total still shows a count tip, with count 0 so it offers no more.
                    if (total <= 0) {
                        if (noJump != null && isPhone(AuxiSearchMessage.this.getKeyword())) {
                            AuxiSearchMessage.this.appendText(noJump, 1, 3);
                        } else {
                            AuxiSearchMessage.this.appendText("搜索结果为空，请更换搜索词试试", 1, 2);
                        }
                    } else addMoreTip(0);
                }
                return;
            }
            int len = users.length();
            // first equal to len means the org section was empty, which is treated as persons
            // only. first 0 means orgs only, and the person section is skipped.
            if (first > 0 && first == len) first = -1;
            // For example, 3 persons and 2 orgs give first 3 and len 5. Persons 0 to 2 get a
            // header, a tip with tag 6 and a separator; orgs 3 to 4 follow with a tip with tag 5,
            // and the tab bar is built.
            if (first == -1 || first > 0) {
                if (first > 0) {
                    AuxiSearchMessage.this.appendText("联系人", -1, null);
                }
                nicks = mapPersons(users, first == -1 ? len : first);
                appendResult(nicks, true);
                addMoreTip(first == -1 ? len : first, total,
                        first == -1 ? null : "联系人", first == -1 ? 0 : 6);
            }
            if (first != -1 && first < len) { // org items
                if (first > 0) {
                    AuxiSearchMessage.this.appendLine(-1);
                }
                AuxiSearchMessage.this.appendText("单位", -1, null);
                appendOrgResult(users, first, len);
                addMoreTip(len - first, orgTotal, "单位", 5);
                showTabsList(0);
            }
        }

        private void addMoreTip(LinearLayout list, int count) {
            addMoreTip(list, count, total, null, 0);
        }

        private void addMoreTip(int count) {
            addMoreTip(AuxiSearchMessage.this.list, count);
        }

        /**
         * A full page, where count reaches pageCount, implies more results and adds link markup.
         * For example, with pageCount 30, count 30 and total 125 the tip shows 125, and since
         * title is null it gets tag 4; a tip without more gets the inert tag 2.
         */
        private void addMoreTip(LinearLayout list, int count, int total, String title, int click) {
            boolean more = count >= pageCount;
            String href = more ? "，<font color=\"#2b95eb\">查看更多&gt;&gt;</font>" : "";
            CharSequence desc = fromHtml("约有" + getCountStr(total) +
                    "条匹配的" + (title != null ? title : "记录") + href);
            click = more ? (title == null ? 4 : click) : 2;
            AuxiSearchMessage.this.appendText(list, desc, 1, click);
        }

        private void addMoreTip(int count, int total, String title, int click) {
            addMoreTip(AuxiSearchMessage.this.list, count, total, title, click);
        }

        /**
         * Looks the pager up by id in the activity, so null means the tab layout is not built.
         */
        private ViewPager getViewPager() {
            return (ViewPager) AuxiSearchMessage.this.main.findViewById(R.id.pager);
        }

        /**
         * Index 0 is all results, 1 persons and 2 organisations. Once built, the parent's tag
         * holds the selected index and the pager's tag holds the three page lists. Switching
         * recolours the old and new tabs and points list at the new page before moving the pager.
         */
        private void showTabsList(int mode) {
            if (multiple) {
                ViewPager pager = getViewPager();
                if (pager == null) return;
                ViewGroup parent = (ViewGroup) pager.getParent();
                int prev = (int)parent.getTag();
                if (prev == mode) return;
                parent.setTag(mode);
                // The parent's children end with tab strip, pane and pager, so the tab strip is
                // third from the end.
                LinearLayout tabs = (LinearLayout) parent.getChildAt(parent.getChildCount() - 3);
                BoxTextView object = (BoxTextView) tabs.getChildAt(prev);
                if (object != null) {
                    object.setTextColor(0xFF222222);
                    object.getCascadeStyle().setBorderBottomColor(0xFFDDDDDD);
                }
                object = (BoxTextView) tabs.getChildAt(mode);
                if (object != null) {
                    object.setTextColor(0xFF1C82D3);
                    object.getCascadeStyle().setBorderBottomColor(0xFF1C82D3);
                }
                ArrayList<LinearLayout> pages = (ArrayList<LinearLayout>)pager.getTag();
                AuxiSearchMessage.this.list = pages.get(mode);
                pager.setCurrentItem(mode);
            } else {
                // The first call builds the tab strip above the result pane and pushes the pane
                // down by the tab height. The existing list moves out of the pane to become page 0
                // beside two new empty pages, and the pager is laid over the pane.
                multiple = true;
                AuxiSearchMessage.this.showBorder();
                String[] labels = new String[]{"全部", "联系人", "单位"};
                int tabHeight = AuxiSearchMessage.this.main.getResDimensionPixelSize(R.dimen.tabs_height_small);
                LinearLayout tabs = new LinearLayout(AuxiSearchMessage.this.main);
                int tabSize = WebCoreMock.getGlobalSize(14);
                int tabLine = WebCoreMock.getGlobalSize(1);
                BoxTextView object;
                LinearLayout.LayoutParams lpm = new LinearLayout
                        .LayoutParams(-1, -1, 1f);
                View.OnClickListener listener = new EventReflex(this, "onClickTab");
                for (int i = 0; i < labels.length; i ++) {
                    object = new BoxTextView(AuxiSearchMessage.this.main);
                    CascadeStyle style = new CascadeStyle();
                    if (i == mode) {
                        style.setBorderBottom(tabLine, 0xFF1C82D3);
                        object.setTextColor(0xFF1C82D3);
                    }
                    else {
                        style.setBorderBottom(tabLine, 0xFFDDDDDD);
                        object.setTextColor(0xFF222222);
                    }
                    object.setCascadeStyle(style);
                    object.setText(labels[i]);
                    object.setGravity(Gravity.CENTER);
                    object.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabSize);
                    object.setOnClickListener(listener);
                    object.setTag(i);
                    AppUtil.setBackgroundDrawable(object, new ButtonColor(0xFFFFFFFF, 0xFFF3F3F3));
                    tabs.addView(object, lpm);
                }
                ViewGroup pane = (ViewGroup) AuxiSearchMessage.this.list.getParent();
                ViewGroup parent = (ViewGroup) pane.getParent();
                FrameLayout.LayoutParams lpo = (FrameLayout
                        .LayoutParams) pane.getLayoutParams();
                int shift = lpo.topMargin;
                lpo.topMargin += tabHeight;
                pane.setLayoutParams(lpo);
                lpo = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight);
                lpo.topMargin = shift;
                parent.addView(tabs, parent.getChildCount() - 1, lpo);
                parent.setTag(mode);
                LinearLayout l1 = new LinearLayout(AuxiSearchMessage.this.main);
                l1.setOrientation(LinearLayout.VERTICAL);
                LinearLayout l2 = new LinearLayout(AuxiSearchMessage.this.main);
                l2.setOrientation(LinearLayout.VERTICAL);
                pane.removeView(AuxiSearchMessage.this.list);

                final ArrayList<LinearLayout> pages = new ArrayList<>();
                pages.add(AuxiSearchMessage.this.list);
                pages.add(l1);
                pages.add(l2);
                ViewPager pager = new ViewPager(AuxiSearchMessage.this.main);
                pager.setAdapter(new PagerAdapter() {
                    public int getCount() {
                        return pages.size();
                    }
                    public Object instantiateItem(ViewGroup container, int position) {
                        ScrollView body = new ScrollView(AuxiSearchMessage.this.main);
                        body.addView(pages.get(position));
                        container.addView(body, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        return body;
                    }
                    public void destroyItem(ViewGroup container, int position, Object view) {
                        ScrollView body = (ScrollView)view;
                        body.removeAllViews();
                        container.removeView(body);
                    }
                    public boolean isViewFromObject(View view, Object obj) {
                        return view == obj;
                    }
                });
                // A swipe to a page other than the current list goes through onClickTab so the
                // page loads like a tapped tab. When showTabsList itself moves the pager, list
                // already equals that page and the handler returns early.
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    public void onPageScrolled(int p, float offset, int pixelOffset) {}
                    public void onPageSelected(int p) {
                        if (p >= pages.size() || pages.get(p) == AuxiSearchMessage.this.list)
                            return;
                        View view = tabs.findViewWithTag(p);
                        if (view != null) onClickTab(view);
                    }
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                pager.setTag(pages);
                pager.setId(R.id.pager);
                lpo = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lpo.topMargin = shift + tabHeight;
                parent.addView(pager, lpo);
                // A non-zero mode needs the list switch that the first build otherwise skips.
                if (mode != 0) {
                    AuxiSearchMessage.this.list = pages.get(mode);
                    pager.setCurrentItem(mode);
                }
            }
        }

        /**
         * Removing the adapter makes the pager destroy its pages, which detaches page 0 from its
         * ScrollView so it can return to the pane. Once the pager is removed, the pane is the last
         * child and the tab strip the one before it. The top margin and border are then restored.
         */
        private void clearTabsList() {
            ViewPager pager = getViewPager();
            if (pager == null) return;
            ViewGroup parent = (ViewGroup) pager.getParent();
            ArrayList<LinearLayout> pages = (ArrayList<LinearLayout>)pager.getTag();
            AuxiSearchMessage.this.list = pages.get(0);
            AuxiSearchMessage.this.list.removeAllViews();
            pages.clear();
            pager.setTag(null);
            pager.clearOnPageChangeListeners();
            pager.setAdapter(null);
            parent.removeView(pager);

            ViewGroup pane = (ViewGroup) parent.getChildAt(parent.getChildCount() - 1);
            FrameLayout.LayoutParams lpo = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pane.addView(AuxiSearchMessage.this.list, lpo);
            parent.removeViewAt(parent.getChildCount() - 2);
            parent.setTag(null);
            lpo = (FrameLayout.LayoutParams) pane.getLayoutParams();
            int tabHeight = AuxiSearchMessage.this.main.getResDimensionPixelSize(R.dimen.tabs_height_small);
            lpo.topMargin -= tabHeight;
            pane.setLayoutParams(lpo);
            AuxiSearchMessage.this.hideBorder();
            multiple = false;
        }

        /**
         * The view tag is the tab index. An empty person page loads persons, and an empty page at
         * any other index loads organisations, each after a placeholder row that becomes the
         * loading notice.
         */
        public void onClickTab(View view) {
            int p = (int)view.getTag();
            showTabsList(p);
            if (AuxiSearchMessage.this.list.getChildCount() == 0) {
                AuxiSearchMessage.this.appendText("", 1, 2);
                if (p == 1) {
                    cursor = null;
                    searchNetwork(30, 3);
                } else {
                    orgCursor = null;
                    searchNetwork(30, 2);
                }
            }
        }

        /**
         * Mirrors onSearch for the organisation tab. A null orgCursor means the first page clears
         * the page list; later pages first drop the old tip and divider.
         */
        public void onSearchOrgs(Object obj) {
            if (orgCursor == null) {
                AuxiSearchMessage.this.list.removeAllViews();
            } else {
                if (AuxiSearchMessage.this.list.getChildCount() <= 0) return;
                //remove moreTip & line
                AuxiSearchMessage.this.list.removeViews(AuxiSearchMessage.this.list.getChildCount() - 2, 2);
            }
            JsonModal org = (JsonModal)obj;
            if (org != null) {
                // Keeps total and cursor for the next page, then renames items to person so both
                // tabs read the same key.
                orgTotal = org.optInt("total");
                orgCursor = org.optString("cursor");
                /* items as person */
                org.putNotCast("person", org.remove("items"));
            }
            if (org == null || org.asModal("person") == null || org.length() == 0) {
                // After a failure the tip is sized pageCount so the more link stays available.
                addRemainTip(org == null ? pageCount : 0, orgTotal, "单位", 7);
            } else {
                appendOrgResult(org, 0, org.length());
                addRemainTip(org.length(), orgTotal, "单位", 7);
            }
        }

        public void onSearchUsers(Object obj) {
            if (cursor == null) {
                AuxiSearchMessage.this.list.removeAllViews();
            } else {
                if (AuxiSearchMessage.this.list.getChildCount() <= 0) return;
                //remove moreTip & line
                AuxiSearchMessage.this.list.removeViews(AuxiSearchMessage.this.list.getChildCount() - 2, 2);
            }
            JsonModal users = (JsonModal)obj;
            if (users != null) {
                // Same paging bookkeeping for the person tab: total and cursor are kept and items
                // renamed to person.
                total = users.optInt("total");
                cursor = users.optString("cursor");
                /* items as person */
                users.putNotCast("person", users.remove("items"));
            }
            if (users == null || users.asModal("person") == null || users.length() == 0) {
                addRemainTip(users == null ? pageCount : 0, total, "联系人", 8);
            } else {
                int len = users.length();
                JsonModal nicks;
                nicks = mapPersons(users, len);
                appendResult(nicks, true);
                addRemainTip(len, total, "联系人", 8);
            }
        }

        /**
         * The remaining count is total minus the page's current child views, clamped at 0. For
         * example, total 100 with 40 children gives 60; when nothing remains, the total is shown
         * with the other leading word.
         */
        private void addRemainTip(int count, int total, String title, int click) {
            int remain = total - AuxiSearchMessage.this.list.getChildCount();
            if (remain < 0) remain = 0;
            boolean more = count >= pageCount;
            String href = more ? "，<font color=\"#2b95eb\">查看更多&gt;&gt;</font>" : "";
            CharSequence desc = fromHtml((remain != 0 ? "还有" : "约有") +
                    getCountStr(remain != 0 ? remain : total) +
                    "条匹配的" + (title != null ? title : "记录") + href);
            click = more ? (title == null ? 4 : click) : 2;
            AuxiSearchMessage.this.appendText(desc, 1, click);
        }
    }

    /**
     * Optional reference from params; when present in entry mode it receives the chosen person id
     * instead of a post to entry.
     */
    private CallRef callback;
    private CoreModal core;
    /**
     * Chosen once in onLoad. All searches, cancels and row taps are forwarded to it.
     */
    private OnSearchEvent event;
    private CoreActivity main;
    /**
     * Current container that every append helper writes into by default; tab switching reassigns
     * it to the visible page.
     */
    private LinearLayout list;
    private BitmapCache bitmapCache;
    private EditText edit;
    /**
     * entry names the receiver of posted results. quick is a preset keyword that is typed into the
     * box once the layout is first sized.
     */
    private String entry, quick;
    /**
     * Set by every search that runs, so that clearing the box cancels once; cancel resets it.
     */
    private boolean isCancel;
    /**
     * Character limit for single-line row text, computed from the panel width on first layout.
     */
    private int maxEms;
    private int itemColor, itemHeight, itemLeft, itemTop;
    private float itemSize;
    private int descColor;
    private float descSize;
    private Drawable lineDrawable;
    private int lineHeight;

    /**
     * Mode 1 and 2 both build contact search, with 2 also passing entry so taps return selections.
     * Mode 3 builds location search, and any other mode builds message search with an optional
     * chat id. netPri defaults to true when absent.
     */
    public View onLoad(Object owner, int width, int height, JsonModal params) {
        bitmapCache = new BitmapCache();
        core = new CoreModal(owner);
        entry = params.optString("entry");
        quick = params.optString("quick");
        callback = (CallRef) params.opt("callback");
        main = core.getMain();

        AuxiLayout root = (AuxiLayout)core.getScaledLayout(R.layout.auxi_search_message);
        root.setAgency(this);
        root.setOnTouchListener(this);
        this.edit = root.findViewById(R.id.search_edit);
        this.edit.setOnEditorActionListener(this);
        this.edit.addTextChangedListener(this);
        this.edit.setOnKeyListener(this);
        this.list = root.findViewById(R.id.search_result);
        WatermarkDrawable.setView((View) this.list.getParent());

        Resources res = root.getResources();
        this.edit.setHintTextColor(AppUtil.getResColor(res, R.color.title_edit_hint));
        this.itemHeight = (int)res.getDimension(R.dimen.alert_item_height);
        this.itemLeft = (int)res.getDimension(R.dimen.title_edit_margin_r);
        this.itemTop = (int)res.getDimension(R.dimen.desc_text_padding);
        this.itemColor = AppUtil.getResColor(res, R.color.alert_text_normal);
        this.itemSize = res.getDimension(R.dimen.alert_text_size);
        this.descColor = AppUtil.getResColor(res, R.color.alert_text_negative);
        this.descSize = res.getDimension(R.dimen.desc_text_size);
        this.lineDrawable = AppUtil.getResDrawable(res, R.color.alert_line);
        this.lineHeight = (int)res.getDimension(R.dimen.alert_line_size);

        String hint = params.optString("text");
        if (hint != null) this.edit.setHint(hint);
        ((TextView)root.findViewById(R.id.search_cancel)).setOnClickListener(this);

        int mode = params.optInt("mode");
        if (mode == 1) {
            event = new OnSearchContact(null, params.optBoolean("noOthers"),
                    params.optBoolean("withChats"), params.optBoolean("netPri", true),
                    params.optString("noJump"), params.optBoolean("withOrgs"));
        } else if (mode == 2) {
            event = new OnSearchContact(entry, params.optBoolean("noOthers"),
                    params.optBoolean("withChats"), params.optBoolean("netPri", true),
                    params.optString("noJump"), params.optBoolean("withOrgs"));
        } else if (mode == 3) {
            event = new OnSearchLocation(params.optString("city"));
        } else {
            event = new OnSearchMessage(params.optString("chat_id"));
        }

        if (MainRootRender.setTitleColor(main, (FrameLayout)root.getChildAt(0)))
            MainRootRender.setEditorLight(this.edit);

        return root;
    }

    /**
     * Consumes every touch that reaches the root.
     */
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Releases cached avatars. bitmapCache is null afterwards, so later avatar lookups cannot run.
     */
    public void destroy() {
        if (bitmapCache != null) {
            bitmapCache.clear();
            bitmapCache = null;
        }
    }
    /**
     * Runs setup once, on the first layout from a 0 by 0 size. For example, width 1080 with
     * itemSize 42 gives 25 characters. A quick keyword is set into the box, which fires
     * afterTextChanged and a typing search; otherwise the box takes focus with the keyboard shown.
     */
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        if (oldWidth == 0 && oldHeight == 0) {
            maxEms = (int)Math.floor(newWidth / itemSize);
            if (quick != null) {
                hideSoftInput();
                edit.setText(quick);
            } else {
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager)main.getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * Tagged rows go to the strategy. An untagged view, such as the cancel button, closes the
     * panel by posting null to entry.
     */
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            event.onClick(tag);
        } else {
            hideSoftInput();
            core.post(null, entry);
        }
    }

    /**
     * Also called directly with a null event for load-more rows; any call submits a full search.
     */
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        hideSoftInput();
        search(1);
        return true;
    }

    public void beforeTextChanged(CharSequence str, int start, int count, int after) {
    }
    public void onTextChanged(CharSequence str, int start, int before, int count) {
    }
    public void afterTextChanged(Editable edit) {
        int len = edit.length();
        if (len == 0) {
            if (isCancel) cancel();
        } else if (len == 1) {
            if (edit.charAt(0) > '\u00ff') search(2);
        } else {
            search(2);
        }
    }
    /**
     * Back hides the keyboard first. If moving focus to the front view fails, the panel closes.
     * Back is always consumed.
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hideSoftInput())
                core.post(null, entry);
            return true;
        }
        return false;
    }

    /**
     * Returns whether the front view accepted focus, which onKey uses to decide between hiding the
     * keyboard and closing the panel.
     */
    private boolean hideSoftInput() {
        ((InputMethodManager)main.getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(edit.getWindowToken(), 0);
        return core.getFront().requestFocus();
    }

    private String getKeyword() {
        return edit.getText().toString().trim();
    }

    private static String jsString(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }


    /**
     * A keyword that is empty after trimming does nothing. Any other keyword arms isCancel before
     * delegating.
     */
    private void search(int mode) {
        String key = getKeyword();
        if (LangUtil.hasLength(key)) {
            isCancel = true;
            event.onSearch(mode, key);
        }
    }

    private void cancel() {
        isCancel = false;
        event.onCancel();
    }

    /**
     * Used when the tab layout appears; the padding is half the item text size.
     */
    public void showBorder() {
        int p = (int)itemSize / 2;
        list.setPadding(p, p, p, p);
        list.setBackgroundResource(R.drawable.search_list_border);
    }

    public void hideBorder() {
        list.setPadding(0, 0, 0, 0);
        list.setBackground(null);
    }

    /**
     * Mode -1 draws a band half the item text size tall in the line colour, used as a section
     * separator. Other modes draw a divider lineHeight tall.
     */
    public void appendLine(LinearLayout list, int mode) {
        View view = new View(main);
        if (mode == -1) {
            view.setBackgroundColor(main.getResColor(R.color.alert_line));
            list.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, (int)(itemSize / 2));
        }
        else {
            AppUtil.setBackgroundDrawable(view, lineDrawable);
            list.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
        }
    }

    public void appendLine(int mode) {appendLine(list, mode);}

    /**
     * Always adds two children, the row and its divider, which the tip-removal and loading-notice
     * code rely on. Positive align centres the text. Values 2 and -2 add a gray background, 2, -1
     * and -2 use twice the text size as height, and other values use itemHeight. Only rows with
     * obj are clickable.
     */
    public void appendText(LinearLayout list, CharSequence text, int align, Object obj) {
        TextView desc = new TextView(main);
        desc.setGravity(align > 0 ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        desc.setPadding(itemLeft, 0, itemLeft, 0);
        desc.setTextColor(itemColor);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        desc.setSingleLine(true);
        desc.setMaxEms(maxEms);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        desc.setText(text);
        if (obj != null) {
            desc.setTag(obj);
            desc.setOnClickListener(this);
        }
        if (align == 2) {
            desc.setBackgroundColor(0xFFF6F6F6);
            list.addView(desc, ViewGroup.LayoutParams.MATCH_PARENT, (int)(itemSize * 2));
        } else if (align == -1) {
            list.addView(desc, ViewGroup.LayoutParams.MATCH_PARENT, (int)(itemSize * 2));
        } else if (align == -2) {
            desc.setBackgroundColor(0xFFF6F6F6);
            list.addView(desc, ViewGroup.LayoutParams.MATCH_PARENT, (int)(itemSize * 2));
        } else {
            list.addView(desc, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        }
        View view = new View(main);
        AppUtil.setBackgroundDrawable(view, lineDrawable);
        list.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
    }

    public void appendText(CharSequence text, int align, Object obj) {
        appendText(list, text, align, obj);
    }

    /**
     * Adds one child, a vertical pair of title and subtitle that already contains its divider. obj
     * makes the whole pair clickable.
     */
    public void appendText(LinearLayout list, CharSequence text, CharSequence desc, Object obj) {
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView subText = new TextView(main);
        subText.setPadding(itemLeft, itemTop, itemLeft, 0);
        subText.setTextColor(itemColor);
        subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        subText.setSingleLine(true);
        subText.setMaxEms(maxEms);
        subText.setEllipsize(TextUtils.TruncateAt.END);
        subText.setText(text);
        layout.addView(subText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subText = new TextView(main);
        subText.setPadding(itemLeft, itemTop / 3, itemLeft, itemTop);
        subText.setTextColor(descColor);
        subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        subText.setText(desc);
        layout.addView(subText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = new View(main);
        AppUtil.setBackgroundDrawable(view, lineDrawable);
        layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
        if (obj != null) {
            layout.setTag(obj);
            layout.setOnClickListener(this);
        }
        list.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void appendText(CharSequence text, CharSequence desc, Object obj) {
        appendText(list, text, desc, obj);
    }

    /**
     * A Bitmap icon is shown as is, an Integer is taken as a drawable resource, and anything else
     * gets the default avatar. The tag and click listener sit on the outer horizontal row, so the
     * avatar is tappable too.
     */
    public void appendTextWithAvatar(LinearLayout list, CharSequence text, CharSequence desc, Object icon, Object obj) {
        LinearLayout subMid = new LinearLayout(main);
        subMid.setOrientation(LinearLayout.HORIZONTAL);

        ImageView head = new ImageView(main);
        if (icon instanceof Bitmap) head.setImageBitmap((Bitmap) icon);
        else if (icon instanceof Integer) head.setImageResource((int) icon);
        else head.setImageResource(R.drawable.default_avatar_40dp);
        head.setPadding(itemLeft, itemTop * 2, 0, 0);
        int avatar = (int) core.getScaledLayout(R.layout.auxi_search_message).
                getResources().getDimension(R.dimen.head_size);
        subMid.addView(head, new LinearLayout.LayoutParams(avatar, avatar));

        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView subText = new TextView(main);
        subText.setPadding(itemLeft, itemTop, itemLeft, 0);
        subText.setTextColor(itemColor);
        subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        subText.setSingleLine(true);
        subText.setMaxEms(maxEms);
        subText.setEllipsize(TextUtils.TruncateAt.END);
        subText.setText(text);
        layout.addView(subText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subText = new TextView(main);
        subText.setPadding(itemLeft, itemTop / 3, itemLeft, itemTop);
        subText.setTextColor(descColor);
        subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        subText.setText(desc);
        layout.addView(subText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = new View(main);
        AppUtil.setBackgroundDrawable(view, lineDrawable);
        layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
        if (obj != null) {
            subMid.setTag(obj);
            subMid.setOnClickListener(this);
        }

        subMid.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        list.addView(subMid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void appendTextWithAvatar(CharSequence text, CharSequence desc, Object icon, Object obj) {
        appendTextWithAvatar(list, text, desc, icon, obj);
    }
}
