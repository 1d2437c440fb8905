/*
 * Runs one chat conversation screen: it loads or creates the chat, shows its messages in a
 * RecyclerView and sends text, media, files, locations, calendar items, draw-pad invites and
 * forwarded records. The loader calls onLoad, then onShow; the chat is resolved in checkChat,
 * createChat and initChatAdapter, and only after that is mChatAdapter set and input allowed.
 * Incoming history and new messages come back through append, prepend, update, appendEnd and
 * prependEnd, which add time hints and system hints around them. Events from other pages, pickers
 * and uploads arrive as string ids in onMessage, often with a payload left in main's shared map.
 * The flags isValid, isAllow, isLock and isLockRefresh, together with mCache, queue or block sends
 * and refreshes until earlier work finishes.
 */
package com.elleno.onetalk.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.branonex.biscuit.Biscuit;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixPullDown;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.fix.ListPopupWindow;
import com.elleno.onetalk.fix.MediaPlayerHelper;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.HintInfo;
import com.elleno.onetalk.fix.chat.MessageBot;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.onetalk.fix.chat.ServiceMenuAdapter;
import com.elleno.onetalk.fix.chat.ServiceMenuInfo;
import com.elleno.onetalk.fix.chat.viewholder.AudioReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.AudioSendViewHolder;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.gallery.ChatMatisse;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFilter;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ChatReport;
import com.elleno.onetalk.util.ChatUploadFile;
import com.elleno.onetalk.util.ChatUploadList;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.social.ChatListUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatEvent;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One object fills many callback roles: page lifecycle (AuxiPort, CoreFree, OnShowEvent), message
 * list callbacks, input bar callbacks, chat data events, media playback, service menu clicks and
 * view clicks. Its run() method drives the one-second meeting timer.
 */
public class AuxiChattingPage implements AuxiPort, AuxiPost,
        CoreFree, OnShowEvent,
        ChatContentAdapter.Callbacks, AuxiInputView.OnInputListener, ChatEvent,
        View.OnTouchListener, MediaPlayerHelper.Callbacks, ServiceMenuAdapter.Callbacks, View.OnClickListener, Runnable{
    /**
     * Host activity; destroy sets it to null, and several posted runnables check for null so they
     * do nothing after the page is gone.
     */
    private CoreActivity main;
    /**
     * Root container returned from onLoad; it holds the inflated layout plus the notice, stick and
     * meeting banners added later.
     */
    private FixCoreView core;
    private FixPullDown mPullDown;
    private RecyclerView mRvChat;
    private TextView mTvMsgAppendHint;
    private ChatAdapter mChatAdapter;
    private ChatContentAdapter mChatContentAdapter;
    private AuxiInputView mInputView;
    /**
     * Shared queue of outgoing JsonModal messages with three uses: messages typed before the chat
     * exists (flushed in initChatAdapter), messages picked for forwarding (sent in the
     * send_to_user branch), and the first entry's "task" slot set by addUploadTask.
     */
    private List<JsonModal> mCache;
    private ListPopupWindow mListPopupWindow;
    private MediaPlayerHelper mPlayerHelper;
    private ChatFilter mChatFilter;
    /**
     * Path of the last gallery photo offered as a quick send; kept in preferences so the same
     * photo is not offered again after the page reopens.
     */
    private String mRecentPhotoPath;
    private View mUrlPreview;
    private View mRecentPhotoView;
    /**
     * False once the chat is known to be unusable; onSendText then shows an unsupported-message
     * hint instead of sending.
     */
    private boolean isValid = true;
    /**
     * True only after initChatAdapter accepts the chat; while false, text sends are cached in
     * mCache and the first one triggers createChat.
     */
    private boolean isAllow;
    /**
     * Set while a URL preview request is in flight so onSendUrl ignores further URLs until
     * onPreviewUrlEnd clears it.
     */
    private boolean isPreviewLock;
    /**
     * Display mode opens a read-only view of one top message with input disabled and long-press
     * menus off.
     */
    private boolean isDisplayMode;
    /**
     * Select mode is opened to choose messages for a record; the back key and onSelectOk then
     * finish the activity instead of leaving multi-select.
     */
    private boolean isSelectMode;
    /**
     * Requested bot flag from the extras; initChatAdapter passes it to a service chat that is not
     * already marked as a bot.
     */
    private boolean isBot;
    private CoreInfo mCoreInfo;
    /**
     * Turned on only after a normal chat is set up, so ctype 16 commands found in loaded messages
     * run through MessageBot only from then on.
     */
    private boolean mAllowBotCmd;
    private View mSelectBelow;
    private boolean isLockRefresh = true; //default is true, wait init

    private int mGroupExitHint; //0: none, 1: waiting, 2: complete

    /**
     * Running estimate of one row's height in pixels, updated by computeItemHeight and used by
     * computeScroll to guess the distance to the end of the list.
     */
    private int mAverageItemHeight;
    /**
     * Hidden history-record message (ctype 12, list_type 1) held until the next appendEnd or
     * prependEnd expands it into separate rows.
     */
    private JsonModal mHistoryRecord;
    private boolean mHistoryExpand;
    /**
     * Modified time of the last appended message, used to decide whether the next one needs a time
     * hint; zero makes the next message always get one.
     */
    private long lastModify;
    /**
     * Modified time of the oldest prepended message so far, used the same way for messages added
     * at the top.
     */
    private long firstModify;
    /**
     * Whether a time hint was already placed above the current oldest message; prependEnd and
     * expandHistoryRecord add one at firstModify when it is false.
     */
    private boolean hasHint;

    // rtc meeting
    private long mMeetingCreated;
    /**
     * Inviter name shown in the meeting banner text together with the elapsed time since
     * mMeetingCreated.
     */
    private String mMeetingInviterTitle;
    private View mTopMeetingHintView;

    // notice
    private String mNotifyUpdateCid;

    // group notice&top
    private View mGroupNoticeView;
    private View mGroupStickView;
    /**
     * JSON of the message being pinned, or an empty string while an unpin request is in flight;
     * onConfigGroupStick reads it to tell the two cases apart.
     */
    private String mGroupStickItem;

    /**
     * Builds the page: wraps the scaled layout in a FixCoreView, reads the chat identity and mode
     * flags from extras, restores the recent photo path, creates the audio player and list, and
     * registers "back" so the back key reaches onMessage. The chat itself is resolved later from
     * onShow.
     */
    @Override
    public View onLoad(Object via, int width, int height, JsonModal extras) {
        AuxiModal modal = new AuxiModal(via);
        main = modal.getMain();
        View layout = modal.getScaledLayout(R.layout.auxi_chatting_page);
        WatermarkDrawable.setView(layout); //set watermark
        core = new FixCoreView(main);
        core.setAgency(this);
        core.addView(layout);
        core.setQuickGestureMode(1);
        core.parent = modal.getParent();
        //
        mCache = new ArrayList<>();
        // Either uid (a one-to-one partner) or chat_id identifies the chat; chat_type of -1 means
        // none was given, which stops checkChat and createChat from creating a missing chat by id.
        relUid = extras.optString("uid");
        chatId = extras.optString("chat_id");
        chatType = extras.optInt("chat_type", -1);
        isBot = extras.optBoolean("bot");
        // select takes priority over display: when both are true only select mode is set.
        if(extras.optBoolean("select"))
            isSelectMode = true;
        else if(extras.optBoolean("display")) {
            isDisplayMode = true;
        }
        mRecentPhotoPath = main.getMainPref().getString("_recent_photo_path", null);
        mCoreInfo = main.getSetting();
        //
        mPlayerHelper = new MediaPlayerHelper(main, this);
        // Paired with ImageCacheManager.recycleCounter in destroy; every loaded page must be
        // destroyed to keep the shared image cache count balanced.
        ImageCacheManager.increaseCounter();
        //
        initView();
        // Routes the back key to onMessage with id "back", where popups, the keyboard and
        // multi-select are closed before the activity finishes.
        core.pushBack(this, null, "back");
        return core;
    }

    /**
     * Sets up the message RecyclerView, its item animator and the scroll listener; the
     * ChatContentAdapter exists from here on even though the chat data is attached later.
     */
    private void initView() {
        mRvChat = (RecyclerView) core.findViewById(R.id.rv_chat);
        mTvMsgAppendHint = (TextView) core.findViewById(R.id.tv_msg_append_hint);
        mTvMsgAppendHint.setOnClickListener(this);
        //
        mChatContentAdapter = new ChatContentAdapter(main, this);
        mChatContentAdapter.setShowNickname(false);
        mRvChat.setHasFixedSize(false);
        // Layout errors from the layout manager are caught and logged so a bad adapter state
        // during quick inserts does not crash the page.
        mRvChat.setLayoutManager(new LinearLayoutManager(main) {

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    main.log.d("RecyclerView layout error", e);
                }
            }
        });
        mRvChat.setItemAnimator(new DefaultItemAnimator());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Turning off motion event splitting keeps a second finger from starting a separate
            // touch on another row, for example two long presses at once.
            mRvChat.setMotionEventSplittingEnabled(false);
        }
        mRvChat.setAdapter(mChatContentAdapter);
        mRvChat.setOnTouchListener(this);

        //
        ((SimpleItemAnimator) mRvChat.getItemAnimator()).setSupportsChangeAnimations(false);
        // Change animations are turned off and change duration is zero, so notifyItemChanged from
        // image loads and audio state does not flash the row.
        mRvChat.getItemAnimator().setAddDuration(100);
        mRvChat.getItemAnimator().setChangeDuration(0);
        mRvChat.getItemAnimator().setMoveDuration(100);
        mRvChat.getItemAnimator().setRemoveDuration(100);

        // Any scroll state change refreshes the row height estimate, closes the keyboard or extra
        // panel, and hides the "new message" hint, since the user is now moving the list
        // themselves.
        mRvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                computeItemHeight();
                if (mInputView != null && ((newState != RecyclerView.SCROLL_STATE_IDLE || mInputView.isExtOrKeyboardShow())))
                    mInputView.hideExtOrKeyboard();
                mTvMsgAppendHint.setVisibility(View.GONE);
            }
        });
        mChatContentAdapter.setLayoutManager((LinearLayoutManager) mRvChat.getLayoutManager());
    }

    /**
     * Adds a time hint row at the bottom; HintInfo's type argument is 1 for time hints in this
     * class and 0 for text hints.
     */
    private void appendHint(long time, int ctype) {
        HintInfo hint = new HintInfo(ctype);
        hint.setTime(time);
        mChatContentAdapter.addSingleToEnd(hint);
        mChatContentAdapter.notifyItemInserted(mChatContentAdapter.getItemCount() - 1);
    }

    /**
     * Adds a time hint row at the top without scrolling, so the view stays on the rows the user is
     * reading while older history loads.
     */
    private void prependHint(long time, int ctype) {
        HintInfo hint = new HintInfo(ctype);
        hint.setTime(time);
        mChatContentAdapter.addSingleToStart(hint);
        mChatContentAdapter.notifyItemInserted(0);
    }

    /**
     * Adds a text hint at the bottom and scrolls to it, unlike the time variant, so system notices
     * and the unsupported-message hint are seen.
     */
    private void appendHint(String text, int ctype) {
        HintInfo hint = new HintInfo(ctype);
        hint.setText(text);
        mChatContentAdapter.addSingleToEnd(hint);
        mChatContentAdapter.notifyItemInserted(mChatContentAdapter.getItemCount() - 1);
        mChatContentAdapter.scrollToEnd();
    }

    /**
     * Adds a text hint at the top without scrolling; used for system notices found in older
     * history and for the history record header.
     */
    private void prependHint(String text, int ctype) {
        HintInfo hint = new HintInfo(ctype);
        hint.setText(text);
        mChatContentAdapter.addSingleToStart(hint);
        mChatContentAdapter.notifyItemInserted(0);
    }

    /**
     * Runs once the page is shown: creates the pull-down loader and the input bar, then resolves
     * the chat, loading the user's chat list first through the preload task when it is not cached
     * yet.
     */
    @Override
    public void onShow(View prev) {
        // The pull-down is created here and not in onLoad, so pull_wait events can only arrive
        // after this point.
        mPullDown = new FixPullDown(1);
        mPullDown.onLoad(core);
        core.setPullDownEvent(mPullDown);
        //
        mInputView = new AuxiInputView();
        mInputView.onLoad(core);
        // The input bar must exist before checkChat, because initChatAdapter and disableInput call
        // mInputView directly.
        mInputView.setOnInputListener(this);
        //
        if(mCoreInfo.getUserChats() == null)
            AjwxUtil.runAjwxTask(main, "onPreload@chat.preload", null, this);
        else
            checkChat();
    }

    /**
     * Central dispatcher for string events from other pages, pickers, downloads and the back key;
     * the id picks the branch and text carries its argument, while larger payloads are taken from
     * main's shared map under a known key.
     */
    @Override
    public void onMessage(View prev, String text, String id) {
        // Pull to load older messages. With no older messages left the pull-down just stops; while
        // a fetch is still running or the chat is not ready (isLockRefresh) it stays in the
        // loading state; otherwise the lock is taken and fetchBefore is started, and prependEnd
        // releases it.
        if (TextUtils.equals(id, "pull_wait")) {
            if(hasBefore) {
                if (isLockRefresh) {
                    mPullDown.setStatus(2, 0); //keep loading
                } else {
                    isLockRefresh = true;
                    mChatAdapter.fetchBefore();
                }
            } else {
                mPullDown.setStatus(1, 0);
            }

        } else if (TextUtils.equals(id, "updateDraft")) {
            updateDraft();

        } else if (TextUtils.equals(id, "onClickMembers")) {
            if (mChatAdapter != null) {
                // A text of "2" starts a call to the whole chat through an rtc link; any other
                // value opens the chat detail page with the adapter handed over through the shared
                // map.
                if ("2".equals(text)) {
                    AssistUtil.openExtUrl(core.parent, main, "rtc:call?invitees=" + mChatAdapter.getChatId() + "&mode=1&scene=1");
                } else {
                    //open chat detail page
                    main.setShared("chat_adapter", mChatAdapter);
                    FixUtil.openPage(core, AuxiChattingDetailPage.class, "聊天信息", new JsonModal(false));
                }
            }

        } else if (TextUtils.equals(id, "delete_all")) {
            // Clears stored messages, refreshes the chat list entry, then empties the visible
            // list; the order keeps the list entry in line with the emptied chat.
            mChatAdapter.deleteAll();
            ChatHandler.updateChatList(mChatAdapter.getChat());
            mChatContentAdapter.clear();

        } else if(TextUtils.equals(id, "delete_chat")) {
            deleteChat();

        } else if (TextUtils.equals(id, "camera")) {
            // Camera result: checkMedia fills the modal and may return null for a video under 1.5
            // seconds, in which case nothing is sent; otherwise a size tip row is shown and the
            // upload task runs.
            if (!TextUtils.isEmpty(text)) {
                JsonModal modal = new JsonModal(false);
                String path = checkMedia(text, modal);
                if (path == null)
                    return;
                addSendingTip(modal, new File(path));
                TaskDispatcher.push(new ChatUploadFile(main, mChatAdapter, modal, path, 2));
            }

        } else if (TextUtils.equals(id, "gallery")) {
            if (!TextUtils.isEmpty(text)) {
                // Gallery results come tab-separated; ChatUploadList handles the paths one after
                // another, with nextUploadTask starting the next after each upload finishes.
                TaskDispatcher.post(new ChatUploadList(this, "camera", text.split("\t")));
            }

        } else if (TextUtils.equals(id, "file_chooser")) {
            // Any chosen file is sent as ctype 2 with its name as content; the absolute path goes
            // into "file" so the cdn branch can copy it into the cache after upload.
            if (!TextUtils.isEmpty(text)) {
                File file = new File(text);
                JsonModal modal = new JsonModal(false);
                modal.put("ctype", 2);
                modal.put("content", file.getName());
                modal.put("file", file.getAbsolutePath());
                addSendingTip(modal, file);
                TaskDispatcher.push(new ChatUploadFile(main, mChatAdapter, modal, text));
            }

        } else if (TextUtils.equals(id, "cdn")) {
            // Upload finished: text is the key of the pending modal held by the chat adapter. The
            // sending tip row with that modal's cid is removed, the server url is written into
            // extras, the local file is copied under the url's cache path so it opens without a
            // download, and the message is sent.
            if (!TextUtils.isEmpty(text)) {
                JsonModal modal = (JsonModal) mChatAdapter.removeCache(text);
                if (modal == null)
                    return;
                // cid and file are taken out of the modal here, so neither is included in the
                // message sent below.
                String cid = (String) modal.remove("cid");
                if (cid != null) {
                    mChatContentAdapter.removeSingleChatInfo(cid);
                }
                String path = (String) modal.remove("file");
                int ctype = modal.optInt("ctype");
                String url;
                // For ctype 1 and 10 the text is JSON with url and optional s_url; for any other
                // ctype the text itself is the url.
                switch (ctype) {
                    case 1: {
                        JsonModal list = new JsonModal(text);
                        url = list.getString("url");
                        String url_s = list.optString("s_url");
                        // For ctype 1 push creates a fresh extras object, while ctype 10 uses
                        // ofModal to enter the extras that checkMedia already filled with duration
                        // and rotate, so those values are kept.
                        modal.push("extras", false);
                        modal.put("url", url);
                        if (url_s != null) {
                            modal.put("s_url", url_s);
                            modal.put("size", new File(path).length());
                        }
                        modal.pop();
                        //
                        nextUploadTask(modal);
                        break;
                    }
                    case 10: {
                        JsonModal list = new JsonModal(text);
                        url = list.getString("url");
                        String url_s = list.optString("s_url");
                        modal.ofModal("extras");
                        modal.put("url", url);
                        if (url_s != null)
                            modal.put("s_url", url_s);
                        modal.pop();
                        //
                        nextUploadTask(modal);
                        break;
                    }
                    // No nextUploadTask call here, so only ctype 1 and 10 uploads continue a
                    // queued ChatUploadList.
                    default:
                        modal.push("extras", false);
                        modal.put("url", text);
                        modal.pop();
                        url = text;
                }
                // copy file to cache
                DataUtil.copyFile(path, CdnUploadTask.getCachePath(main, url));
                mChatAdapter.send(modal, 0, null);
            }

        } else if (TextUtils.equals(id, "cdn_download")) {
            if (TextUtils.isEmpty(text)) {
                core.showTextToast("文件下载失败");
                return;
            }
            // Download finished. The text is parsed as the url, a tab, then a type and extra
            // fields; types 1, 5 and 10 preview an image, play audio or open a video, and anything
            // else opens as a file. The positions match the args built in onImageClick,
            // onAudioClick and onVideoClick.
            String url = text;
            int idx = text.indexOf("\t");
            if (idx != -1) {
                String[] args = text.substring(idx + 1).split("\t");
                url = text.substring(0, idx);
                int type = Integer.parseInt(args[0]);
                if (type == 1) { // image
                    // For image type 1 with extras, args[1] is the full-size url and args[2] its
                    // size; the downloaded url is then the thumbnail and is passed as s_url.
                    if (args.length > 1) {
                        ChatMatisse.preview(main, 10, mChatAdapter.getChatId(), args[1], url, Long.parseLong(args[2]));
                    } else {
                        ChatMatisse.preview(main, 10, mChatAdapter.getChatId(), url, null, 0);
                    }
                    return;
                } else if (type == 5) { // audio
                    openAudio(args[1], url);
                    return;
                } else if (type == 10) { // video
                    openVideo(url);
                    return;
                }
            }
            openFile(url);

        } else if (TextUtils.equals(id, "select_user")) {
            // Picked users arrive as alternating uid and name separated by tabs; for
            // "u1\tAna\tu2\tBo" the loop runs for i = 1 and 3 and builds two ctype 3 cards with
            // content Ana and Bo and extras.uid u1 and u2.
            JsonModal data = new JsonModal(true);
            String[] lines = text.split("\t");
            // build json format
            for (int i = 1; i < lines.length; i += 2) {
                data.push(false);
                data.put("ctype", 3);
                data.put("content", lines[i]);
                //
                data.push("extras", false);
                data.put("uid", lines[i - 1]);
                data.pop();
                //
                data.pop();
            }
            sendOnNext(data);

        } else if (TextUtils.equals(id, "send_to_user")) {

            // Sends every cached forward message to every recipient in the JSON array text. With
            // more than one recipient the message is written to a string once and rebuilt after
            // each send, so each recipient after the first gets a modal parsed from the original
            // text and not the instance already given to sendToChat.
            if (mCache.size() > 0) {
                for (JsonModal modal : mCache) {
                    JsonModal data = new JsonModal(text);
                    int total = data.length();
                    String line = null;
                    if (total > 1)
                        line = modal.toString();
                    for (int i = 0; i < total; i++) {
                        data.ofModal(i);
                        ChatHandler.sendToChat(main, data.optString("uid"), data.optInt("type"), modal);
                        if (line != null)
                            modal = new JsonModal(line);
                        data.pop();
                    }
                }

                core.showTextToast("分享成功");
            }
            // The cache is cleared even when it was empty, so a cancelled picker leaves no forward
            // messages for the next send.
            mCache.clear();

        } else if (TextUtils.equals(id, "location")) {
            // The location payload is taken from the shared map under the key given in text; a
            // missing title becomes a default caption and the payload becomes the ctype 4 extras.
            JsonModal data = (JsonModal) main.getShared(text, true);
            //
            String title = data.optString("title");
            if (TextUtils.isEmpty(title)) {
                title = "用户共享位置";
            }
            //
            JsonModal modal = new JsonModal(false);
            modal.put("ctype", 4);
            modal.put("content", title);
            modal.put("extras", data);
            sendOnNext(modal);

        } else if (TextUtils.equals(id, "create_calendar")) {
            // The calendar payload is stored under the id itself; its title is taken out and
            // becomes the content, and the remaining fields go to extras as ctype 6.
            JsonModal data = (JsonModal) main.getShared(id, true);
            //
            JsonModal modal = new JsonModal(false);
            modal.put("ctype", 6);
            modal.put("content", data.remove("title"));
            modal.put("extras", data);
            sendOnNext(modal);

        } else if (TextUtils.equals(id, "talk_chooser")) {
            // Closes the call-type chooser, then starts the call; text "1" means audio.
            FixUtil.closeTop(core);
            core.popBack(); //close chooser
            if (text != null) {
                openRtc(TextUtils.equals(text, "1"));
            }

        } else if(TextUtils.equals(id, "select_cloud")) {
            // Each picked cloud item is sent as its own message: item type 3 as ctype 1 with url,
            // thumbnail and size, item type 4 as ctype 10 with its size as content and optional
            // rotate, and anything else as ctype 2 with only the url.
            Set<StorageInfo> collection = (Set<StorageInfo>) main.getShared("select_cloud", true);
            if(collection != null && collection.size() > 0) {
                for(StorageInfo info: collection) {
                    JsonModal modal = new JsonModal(false);
                    modal.put("content", info.getTitle());
                    if(info.getItemType() == 3) {
                        modal.put("ctype", 1);
                        modal.push("extras", false);
                        modal.put("s_url", info.getSurl());
                        modal.put("url", info.getUrl());
                        modal.put("size", info.getSize());
                        modal.pop();
                    } else if(info.getItemType() == 4) {
                        modal.put("content", CloudExplorerAdapter.convertStorage(info.getSize()));
                        modal.put("ctype", 10);
                        modal.push("extras", false);
                        modal.put("s_url", info.getSurl());
                        modal.put("size", info.getSize());
                        modal.put("url", info.getUrl());
                        if(info.getExtras() != null)
                            modal.put("rotate", info.getExtras().opt("rotate"));
                        modal.pop();
                    } else {
                        modal.put("ctype", 2);
                        modal.push("extras", false);
                        modal.put("url", info.getUrl());
                        modal.pop();
                    }
                    sendOnNext(modal);
                }
            }
        } else if (TextUtils.equals(id, "select_chat_member")) {
            if(text != null) {
                JsonModal modal = new JsonModal(text);
                mInputView.setMentionMember(modal.optString("uid"), modal.optString("name"));
                mInputView.forceShowKeyboard();
            }
        } else if (TextUtils.equals(id, "select_talk_audio") ||
                TextUtils.equals(id, "select_talk_video")) {
            // An empty member list from the picker means a meeting for the whole group: join the
            // running meeting when mMeetingCreated is set, otherwise ask the server to start one.
            // isLock and an active call block both, and onMeetingCall releases the lock.
            if(text != null) {
                JsonModal list = new JsonModal(text);
                if(list.length() == 0) {
                    if(isLock || RtcUtil.isTalking())
                        return;
                    if(mMeetingCreated > 0) {
                        checkMeetingToJoin();
                    } else {
                        isLock = true;
                        JsonModal param = new JsonModal(false);
                        param.put("chatId", mChatAdapter.getChatId());
                        // substring(1) drops the first character of the rtc module name before
                        // sending it as the preferred module.
                        param.put("preferModule", RtcUtil.getRtcModule().substring(1));
                        param.put("mode", id.endsWith("audio") ? 1 : 0);
                        AjwxUtil.runAjwxTask(main, "onMeetingCall@chat.meeting", param, this);
                        return;
                    }
                    return;
                }
                // With members picked, a direct call is opened with those users; talkView is only
                // added when no talk view is waiting in the shared map.
                JsonModal param = new JsonModal(false);
                param.push("users", list);
                param.pop();
                param.put("isAudio", id.endsWith("audio"));
                param.put("appsid", mChatAdapter.getChatId());
                if (main.getShared("talk_view", true) == null) {
                    param.put("talkView", "?*"); //set activity talk window model
                }
                RtcUtil.open(core.parent, param);
            }
        } else if(TextUtils.equals(id, "send_on_next")) {
            JsonModal data = (JsonModal) main.getShared("send_on_next", true);
            sendOnNext(data);

        } else if(TextUtils.equals(id, "send_to_self")) {
            // After a message is sent to the chat as oneself, the meeting status is checked again,
            // so the banner reflects a meeting that message may have started.
            JsonModal data = (JsonModal) main.getShared("send_to_self", true);
            sendToSelf(data);
            checkMeetingStatus();
        } else if(TextUtils.equals(id, "open_matisse")) {
            ChatMatisse.matisse(main, 20, mChatAdapter.getChatId());

        } else if(TextUtils.equals(id, "chat_matisse")) {
            // Reopening the picker is posted instead of run at once, so it starts after the
            // current event has been handled.
            Object shared = main.getShared("chat_matisse", true);
            if(shared != null) {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMatisse.matisse(main, 20, mChatAdapter.getChatId());
                    }
                });
            }
        } else if(TextUtils.equals(id, "back")) {
            // Back key order: dismiss the popup, then hide the keyboard or panel, then leave
            // multi-select (or finish in select mode), and only then finish the activity.
            if(mListPopupWindow != null && mListPopupWindow.isShowing()) {
                mListPopupWindow.dismiss();
            } else if(mInputView != null && mInputView.isExtOrKeyboardShow()) {
                mInputView.hideExtOrKeyboard();
            } else if(mChatContentAdapter.isSelecting()) {
                if(isSelectMode) {
                    main.finish();
                } else {
                    mInputView.exitMultiSelectMode();
                }
            }else
                main.finish();
        } else if (TextUtils.equals(id, "audio_recognize")) {
            if (!TextUtils.isEmpty(text)) {
                JsonModal data4send = new JsonModal(false);
                data4send.put("ctype", 0);
                data4send.put("content", text);
                sendOnNext(data4send);
            }

        } else if (TextUtils.equals(id, "set_input")) {
            mInputView.setInput(text);

        } else if (TextUtils.equals(id, "notify_update")) {
            // The cid stored here is watched in update; when that message updates, the page below
            // is told to refresh its item.
            mNotifyUpdateCid = text;

        } else if (TextUtils.equals(id, "group_notice")) {
            checkGroupNoticeView();
        } else if (TextUtils.equals(id, "process_someone")) {
            // Closes the top page and pops it off the back stack once another page reports it
            // handled a member.
            FixUtil.closeTop(core);
            core.popBack();
        }
    }

    public void onPreload(Object _void) {
        checkChat();
    }

    ///////////////////BEGIN Chat Interface/////////////////////////////
    private String chatId;
    private int chatType = -1;
    private String relUid;  //chat with user
    /**
     * Finds the chat by chat_id, or failing that by partner uid, and hands it to initChatAdapter.
     * A missing chat is created only when chat_type was given or, for a uid, after a full reload
     * of the chat list; otherwise input is disabled.
     */
    private void checkChat() {
        // Without a loaded chat list, user info and an open notice cache both ids are dropped,
        // which sends control to the final branch and disables the chat.
        if (mCoreInfo.getUserChats() == null || mCoreInfo.getUserInfo() == null
                || !NoticeUtil.isOpenCache()) {
            chatId = null;
            relUid = null;
        }
        //
        if (!TextUtils.isEmpty(chatId)) {
            // The lookup runs through TaskDispatcher.push; initChatAdapter posts its own view
            // work, so it can be called from here.
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    JsonModal data = ChatListUtil.getChat(main, mCoreInfo, chatId, false);
                    if (data != null) {
                        initChatAdapter(data);
                    } else if(chatType != -1) {
                        createChat(); //create and initChatAdapter
                    } else {
                        isAllow = false;
                        isValid = false;
                        disableInput("聊天无法使用");
                    }
                }
            });
        } else if (TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(relUid)) {
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    JsonModal data = ChatListUtil.getChatForUid(main, mCoreInfo, relUid);
                    if (data != null) {
                        initChatAdapter(data);
                    } else {
                        // A uid with no matching chat forces a reload of the chat list before a
                        // second lookup, since the local list may be out of date.
                        ChatListUtil.getChats(main, mCoreInfo, true);
                        JsonModal data2 = ChatListUtil.getChatForUid(main, mCoreInfo, relUid);
                        if (data2 != null)
                            initChatAdapter(data2);
                        else {
                            if(chatType != -1) {
                                createChat();
                            } else {
                                isAllow = false;
                                isValid = true;
                            }
                        }
                    }
                }
            });
        } else {
            // Reached with neither id, or after the availability check cleared them: the page is
            // marked invalid and the input bar shows why.
            isValid = false;
            isAllow = false;
            disableInput("聊天无法使用");
        }
    }

    /**
     * Creates the chat on the server side through ChatListUtil: by chat_id and chatType when no
     * partner uid is known, otherwise as a one-to-one chat with relUid. Failure disables input and
     * turns each cached send into an unsupported-message hint.
     */
    private void createChat() {
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                JsonModal data;
                if(TextUtils.isEmpty(relUid))
                    data = ChatListUtil.createChatFromId(main, mCoreInfo, chatType, chatId);
                else
                    data = ChatListUtil.createChat(main, mCoreInfo, 0, relUid);
                if (data != null) {
                    initChatAdapter(data);
                } else {
                    isAllow = false;
                    isValid = false;
                    disableInput("聊天无法使用");
                    sendInvalidMessage();
                }
            }
        });
    }

    /**
     * Makes the loaded chat live: restores the draft, sets the flags that allow sending and
     * refreshing, builds the ChatAdapter with a page size fitted to the screen, and then either
     * shows a single top message (display mode) or starts receipts, the first fetch, the title,
     * panels, cached sends and the banners.
     */
    private void initChatAdapter(final JsonModal chat) {
        // main is checked both before and inside the posted runnable, because the page may be
        // destroyed between the two.
        if(main == null)return;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (main == null) return;
                // The chat's pending mention entry is cleared now that the user has opened it.
                ChatHandler.removeChatAt(chat);
                // set draft
                String draft = ChatHandler.getChatDraft(chat);
                if (draft != null) {
                    mInputView.setDraft(draft);
                }
                mInputView.setAllow(true);
                isAllow = true;
                isValid = true;
                isLockRefresh = false;
                // Page size is about half the number of avatar-sized rows that fit in the page.
                // With a page height of 1000 px and an avatar side of 96 px: 1000 / 96 = 10.42, /
                // 2 = 5.21, rounded up to 6 messages per fetch.
                mPageSize = (int) Math.ceil((float) core.getHeight() / (float) main.getResources().getDimensionPixelOffset(R.dimen.chat_avatar_side) / 2);
                mChatAdapter = new ChatAdapter(mCoreInfo.getUid(), chat, AuxiChattingPage.this, mPageSize);
                mChatAdapter.setMember(mCoreInfo.getUserInfo()); // self member data
                mChatContentAdapter.setChatAdapter(mChatAdapter);
                //
                if (isDisplayMode) {
                    // Display mode shows the message passed in the shared map, or else the chat's
                    // pinned message, stamped with the own uid before it is appended.
                    String topMsg = (String) main.getShared("display_chat_info", true);
                    if (topMsg == null) {
                        topMsg = mChatAdapter.getTopMsg();
                    }
                    if (topMsg != null) {
                        JsonModal display = new JsonModal(topMsg);
                        display.put("uid", mCoreInfo.getUid());
                        append(display); //append a top msg
                    }
                    mChatContentAdapter.setShowNickname(true);
                    mInputView.disableInput();
                    return;
                }
                // Display mode returns above, so only full chats start read receipts and load
                // their first page.
                mChatAdapter.startReceipt(false);
                mChatAdapter.setCreating(new ChatReport());
                mChatAdapter.fetchFirst();
                //
                mAllowBotCmd = true;
                // Select mode does not publish the adapter as the core view's tag.
                if(!isSelectMode) {
                    core.setTag(mChatAdapter); // for access
                }
                main.baseLayout.postToBehind(ChatAdapter.getBestTitle(chat), null); //set nav title
                // Group chats show nicknames, load bot members and allow @ mentions; service chats
                // get panel 7 when they are bots and panel 2 otherwise.
                if (mChatAdapter.isGroup()) {
                    mChatContentAdapter.setShowNickname(true);
                    mChatAdapter.checkBotMembers(); //load bot members
                    mInputView.enableMention();
                    mInputView.setPanel(2);
                } else if (mChatAdapter.isService()) {
                    mInputView.setPanel(mChatAdapter.isBot() ? 7 : 2);
                }
                // In select mode the already chosen record is restored and the multi-select bar
                // starts with its count.
                if(isSelectMode) {
                    showSelectBelow();
                    loadAllSelected();
                    mInputView.enterMultiSelectMode2(mChatContentAdapter.getSelected().size());
                } else {
                    JsonModal owner_data = mChatAdapter.getOwnerData();
                    if(mChatAdapter.isService()){
                        if(isBot && !mChatAdapter.isBot())
                            mChatAdapter.setBot(true);
                        initService(owner_data);
                        StateReport.countClick("s_event", "im-click", "s_chat", mChatAdapter.getChatId());
                    } else {
                        checkManifest(owner_data);
                        if(mChatAdapter.isGroup())
                            mGroupExitHint = 1; //waiting message
                    }

                    // Status 2 is shown to the user as having left the group: input is disabled
                    // and cached sends are dropped before anything is sent.
                    if (mChatAdapter.getStatus() == 2) {
                        disableInput("您已退出群聊");
                        isAllow = false;
                        isValid = false;
                        mCache.clear();
                        return;
                    }
                    // send messages cached before the chat was ready
                    if (mCache.size() > 0)
                        mChatAdapter.sendList(new JsonModal((List) mCache), 0, null);
                    // The cache is cleared after sendList; sendList gets a JsonModal built over
                    // the same list.
                    mCache.clear();
                    //
                    checkMeetingStatus();
                    checkGroupStickView();
                    checkGroupNoticeView();
                }
            }
        });
    }

    /**
     * Asks the server whether the chat's meeting is still running; onMeetingToJoin either joins it
     * or clears the banner. Sets isLock, and the callback releases it.
     */
    private void checkMeetingToJoin() {
        isLock = true;
        JsonModal param = new JsonModal(false);
        param.put("chatId", mChatAdapter.getChatId());
        AjwxUtil.runAjwxTask(main, "onMeetingToJoin@chat.meetingStatus", param, this);
    }

    /**
     * Asks for the chat's current meeting; onMeetingStatus shows the running-meeting banner or
     * clears mMeetingCreated. Sets isLock, and the callback releases it.
     */
    private void checkMeetingStatus() {
        isLock = true;
        JsonModal param = new JsonModal(false);
        param.put("chatId", mChatAdapter.getChatId());
        AjwxUtil.runAjwxTask(main, "onMeetingStatus@chat.meetingStatus", param, this);
    }

    /**
     * Creates the chat filter, lets it intercept the adapter's messages, and starts forwarding
     * input actions to onActionChanged.
     */
    private void initChatFilter() {
        mChatFilter = new ChatFilter(main);
        mChatAdapter.setIntercept(mChatFilter);
        mInputView.listenAction();
    }

    /**
     * Turns on the chat filter when the owner data has a config object with urgent set; without
     * config nothing happens.
     */
    private void checkManifest(JsonModal chat) {
        if(chat == null || chat.asModal("config") == null) return;
        if(chat.optBoolean("urgent")) {
            initChatFilter();
        }
        // asModal entered the config object above, so pop returns to the owner data.
        chat.pop(); //config
    }

    /**
     * Applies a service chat's config: builds bottom menu items from config.menu, turns on the
     * filter for urgent, disables input when asked, and shows a call button in the title bar for
     * bots.
     */
    private void initService(JsonModal chat) {
        boolean isDisableInput = false;
        List<ServiceMenuInfo> items = new ArrayList<>();
        JsonModal config = chat.asModal("config");
        if(config != null) {
            // Each entry of the menu array becomes a ServiceMenuInfo; the loop runs over the menu
            // array's length because the cursor is inside it.
            if(chat.asModal("menu") != null) {
                for(int i = 0; i < chat.length(); i++) {
                    chat.ofModal(i);
                    items.add(chat.toClass(ServiceMenuInfo.class));
                    chat.pop();
                }
                chat.pop();
            }
            if(chat.optBoolean("urgent")) {
                initChatFilter();
            }
            if(chat.optBoolean("disableInput"))
                isDisableInput = true;

            if(chat.optBoolean("bot")) {
                main.baseLayout.postToBehind("res://navi_call\t2", "right");
            }
            chat.pop(); //config
        }

        // An empty menu leaves the input bar's normal panel in place.
        if(items.size() > 0) {
            mInputView.initService(items, this);
        }
        if(isDisableInput)
            mInputView.disableInput();
    }

    /**
     * Deletes the chat and its list entry, then closes the page. A group exit wait is cancelled
     * first, so a later removal notice does not also try to close the page.
     */
    private void deleteChat() {
        if(mGroupExitHint == 1)
            mGroupExitHint = 0;
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                ChatListUtil.deleteChat(main, mCoreInfo, mChatAdapter.getChatId());
                // update cache
                ChatHandler.updateChatList(mChatAdapter.getChat());
                // close page
                close();
            }
        });
    }

    /**
     * Finishing is posted and checks main, so a close requested after destroy does nothing.
     */
    private void close() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (main != null) {
                    main.finish();
                }
            }
        });
    }

    /**
     * Posts a send of one prepared message; callers use it for picker results, which can arrive
     * before view work has finished.
     */
    private void sendOnNext(final JsonModal data) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                mChatAdapter.send(data, 0, null);
            }
        });
    }

    /**
     * Sends data into this chat as the user's own message; when the page is already destroyed the
     * activity found by CoreActivity.getActivity(-1) is used as context.
     */
    private void sendToSelf(final JsonModal data) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                CoreActivity ctx = main == null ? CoreActivity.getActivity(-1) : main;
                ChatHandler.sendToSelf(ctx, mChatAdapter.getChatId(), 1, data);
            }
        });
    }

    /**
     * Appends one unsupported-message hint per cached entry, then empties the cache; onSendText
     * adds a null entry first so at least one hint appears.
     */
    private void sendInvalidMessage() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0, l = mCache.size(); i < l; i++) {
                    appendHint("暂不支持此消息", 0);
                }
                mCache.clear();
            }
        });
    }

    /**
     * Posts the change so it can be called from the chat lookup runnables; the reason is shown in
     * place of the send button.
     */
    private void disableInput(final String reason) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                mInputView.setAllow(false);
                mInputView.setButtonHint(reason);
            }
        });
    }
    ///////////////////END Chat Interface///////////////////////////////

    @Override
    public void destroy() {
        // Releases everything the page holds: the image cache counter, pull-down, receipts, chat
        // data, filter, audio player and input bar. main and mChatContentAdapter are set to null
        // first so callbacks that check them stop early.
        ImageCacheManager.recycleCounter();
        main = null;
        mChatContentAdapter = null;
        if (mPullDown != null) {
            mPullDown.destroy();
        }
        if (mChatAdapter != null) {
            mChatAdapter.stopReceipt();
            mChatAdapter.clear();
            if(mChatFilter != null) {
                mChatFilter.close();
                mChatFilter = null;
            }
        }
        if(mPlayerHelper != null) {
            mPlayerHelper.release();
        }
        //
        if(mInputView != null)
            mInputView.destroy();
    }

    ///////////////////BEGIN Input Interface//////////////////////////
    public void updateDraft() {
        // Saves the input text as the chat draft, or removes the draft when the input returns
        // null; nothing happens before the chat is loaded.
        if (mInputView != null && mChatAdapter != null && mChatAdapter.getChat() != null) {
            String draft = mInputView.getDraft();
            if (draft != null) {
                ChatHandler.setChatDraft(mChatAdapter.getChat(), draft);
            } else {
                ChatHandler.removeChatDraft(mChatAdapter.getChat());
            }
        }
    }
    ///////////////////END Input Interface///////////////////////////

    ////////////////////////////BEGIN CHAT CONTENT/////////////////////

    private void forwardMessage(ChatInfo info) {
        // Copies only ctype, title, content, format and extras of a message into a new outgoing
        // modal and queues it in mCache for send_to_user; cid, sender and time are not copied.
        JsonModal data4send = new JsonModal(false);
        data4send.putNotCast("ctype", info.getCtype());
        data4send.putNotCast("title", info.getTitle());
        data4send.putNotCast("content", info.getContent());
        data4send.putNotCast("format", info.getFormat());
        if (info.getExtras() != null)
            data4send.putNotCast("extras", info.getExtras().toGeneric());
        mCache.add(data4send);
    }

    /**
     * Opens the web user picker with entry "send_to_user", so the picked recipients come back to
     * onMessage under that id.
     */
    private void selectUser() {
        JsonModal data = new JsonModal(false);
        data.put("entry", "send_to_user");
        //
        main.setShared("select_user", data);
        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }

    /**
     * Fills data for a camera result and returns the real file path, or null when a video is too
     * short. Videos end with ".mp4" and become ctype 10 with duration and rotate in extras;
     * anything else becomes ctype 1 named after the file.
     */
    private String checkMedia(String text, JsonModal data) {
        String path = text;
        if (text.endsWith(".mp4")) {
            int duration;
            int rotate;
            // A path starting with '/' is a plain file whose duration and rotation are read from
            // the video; otherwise the text carries them in front of the path.
            if (text.charAt(0) == '/') {
                int[] meta = ChatCamera.getVideoMeta(text);
                duration = meta[0];
                // Videos shorter than 1500 ms are rejected with a toast and null is returned, so
                // onMessage sends nothing.
                if (duration < 1500) {
                    core.showTextToast("视频时间过短");
                    return null;
                }
                rotate = meta[1];
                data.push("extras", false);
                data.putNotCast("duration", duration);
                data.putNotCast("rotate", rotate);
                data.pop();
            } else {
                // format: "duration,rotate/path"
                int idx = text.indexOf('/');
                // Text "3200,90/storage/a.mp4": the first '/' is at index 7, so "3200,90" splits
                // into a duration of 3200 ms and a rotation of 90, and path becomes
                // "/storage/a.mp4".
                String[] splits = text.substring(0, idx).split(",");
                duration = Integer.parseInt(splits[0]);
                if (duration < 1500) {
                    core.showTextToast("视频时间过短");
                    return null;
                }
                rotate = Integer.parseInt(splits[1]);
                data.push("extras", false);
                data.putNotCast("duration", duration);
                data.putNotCast("rotate", rotate);
                data.pop();
                path = text.substring(idx); // real path
            }
            // default content shown at chat
            data.put("ctype", 10);
            // Duration in seconds with one decimal and a fixed US locale: 3200 ms gives "3.2"
            // followed by the seconds suffix.
            data.put("content", String.format(Locale.US, "%.1f秒", (float)duration / 1000));
        } else {
            int idx = text.lastIndexOf('/');
            data.put("ctype", 1);
            data.put("content", text.substring(idx + 1));
        }
        data.put("file", path);
        return path;
    }

    /**
     * Shows the long-press menu for one message. Items are chosen by ctype, sender, status and
     * group role, and the click handler maps each item string back to speaker switching, speech to
     * text, copy, forward, delete, multi-select, recall, reply or pinning.
     */
    @Override
    public void onLongClick(View view, int x, int y, final ChatInfo info) {
        // Sends ACTION_CANCEL to the list so the pressed row and any scroll gesture from this
        // touch end before the popup takes focus.
        long now = SystemClock.uptimeMillis();
        // cancel the ongoing touch gesture
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        cancel.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        mRvChat.dispatchTouchEvent(cancel);
        cancel.recycle();

        // Display mode still cancels the touch above but shows no menu.
        if(isDisplayMode) // nothing gesture
            return;
        // The popup is created once and its anchor is kept from the first long press; each press
        // sets new items and a new listener.
        if (mListPopupWindow == null) {
            Context popupWindowContext = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
            mListPopupWindow = new ListPopupWindow(popupWindowContext);
            mListPopupWindow.setAnchorView(view);
            mListPopupWindow.setModal(true);
            mListPopupWindow.setPopAnimStyle(android.R.style.Animation_Dialog);
        }

        final List<String> data = new ArrayList<>();
        // ctype 5 gets a speaker toggle and speech to text at the top of the media menu; ctype 1
        // and 10 get only the media menu; anything else gets the text menu.
        switch (info.getCtype()) {
            case 5:
                data.addAll(Arrays.asList(mPlayerHelper.isSpeakerPhoneEnable() ?
                        ChatConfig.CHAT_POPUP_SPEAKER_OFF_MENU : ChatConfig.CHAT_POPUP_SPEAKER_ON_MENU));
                data.addAll(Arrays.asList(ChatConfig.CHAT_POPUP_MEDIA_MENU));
                break;
            case 10:
            case 1:
                data.addAll(Arrays.asList(ChatConfig.CHAT_POPUP_MEDIA_MENU));
                break;
            default:
                data.addAll(Arrays.asList(ChatConfig.CHAT_POPUP_TEXT_MENU));
                break;
        }
        // Recall is offered only for the user's own sent messages (status 2) less than 3,600,000
        // ms (one hour) old, and when a team member is set, only for messages from that origin.
        if (info.isSelf() && info.getStatus() == 2
                && System.currentTimeMillis() - info.getModified() < 3600000L
                && (TeamUtil.MEMBER == null || TeamUtil.MEMBER.equals(info.getOrigin()))) {
            data.add("撤回");
        }

        // Reply is left out for ctype 8, 9, 14 and 15, and in service chats that are not bots.
        switch (info.getCtype()) {
            case 8:
            case 9:
            case 14:
            case 15:
                break;
            default:
                if(!mChatAdapter.isService() || mChatAdapter.isBot()) {
                    // not reply service-chat
                    data.add("回复");
                }
        }

        if (mChatAdapter.isGroup()) {
            if (mChatAdapter.isAdmin()) {
                //pin a message to top
                String topMsg = mChatAdapter.getTopMsg();
                // A message counts as pinned when the pinned message JSON contains its cid as
                // text, which decides between the pin and unpin items.
                if (!TextUtils.isEmpty(topMsg) && topMsg.contains(info.getCid())) {
                    data.add("移除置顶");
                } else {
                    data.add("置顶");
                }
            }
        }

        mListPopupWindow.setItemData(data);
        // Menu items are matched by their text against ChatConfig arrays and fixed strings, so the
        // order of entries in those arrays decides what each item does.
        mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String cmd = data.get(position);
                if (TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_SPEAKER_ON_MENU[0])) {
                    mPlayerHelper.setSpeakerPhoneEnable(true);
                } else if (TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_SPEAKER_OFF_MENU[0])) {
                    mPlayerHelper.setSpeakerPhoneEnable(false);
                } else if (TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_SPEAKER_OFF_MENU[1]) ||
                        TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_SPEAKER_ON_MENU[1])) { // predict
                    // Speech to text shares isLock with sending; onSpeechPredictEnd releases it
                    // whatever the result.
                    if(!isLock) {
                        isLock = true;
                        // send to api
                        TaskDispatcher.push(new TaskSafeRef(AuxiChattingPage.this, "onSpeechPredictStart",
                                new Class[]{ChatInfo.class}, new Object[]{info}, "onSpeechPredictEnd",
                                new Class[]{JsonModal.class, ChatInfo.class}));
                    }
                } else if (TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_TEXT_MENU[0])) {
                    // Copy uses the content; with no content it falls back to the title for ctype
                    // 6, 100 and 101, or to the local cache path of extras.url, and does nothing
                    // when that value is empty.
                    String value;
                    if(TextUtils.isEmpty(info.getContent())) {
                        JsonModal json = info.getExtras();
                        if(json == null)
                            return;
                        int ctype = info.getCtype();
                        if(ctype == 6 || ctype == 100 || ctype == 101) {
                            value = json.optString("title");
                            if(TextUtils.isEmpty(value))
                                return;
                        } else {
                            String key = json.optString("url");
                            if(TextUtils.isEmpty(key))
                                return;
                            value = CdnUploadTask.getCachePath(main, key);
                        }
                    } else
                        value = info.getContent();
                    //
                    ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(null, value);
                        clipboard.setPrimaryClip(clip);
                    }
                } else if (TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_TEXT_MENU[1])) {
                    // Forwarding queues the message in mCache before opening the picker, so the
                    // send_to_user branch finds it there.
                    forwardMessage(info);
                    selectUser();
                } else if (TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_TEXT_MENU[2])) {
                    // When the adapter reports the row removed, lastModify is reset so the next
                    // appended message gets a fresh time hint.
                    if (mChatContentAdapter.removeSingleChatInfo(info)) {
                        lastModify = 0;
                    }
                    mChatAdapter.delete(info.getCid());
                    ChatHandler.removeChatItem(mChatAdapter.getChat());
                } else if (TextUtils.equals(cmd, ChatConfig.CHAT_POPUP_TEXT_MENU[3])) {
                    // The select-below bar is inflated before multi-select starts because
                    // setMultiSelecting shows and hides it.
                    showSelectBelow();
                    mChatContentAdapter.setSelecting(true);
                    mInputView.enterMultiSelectMode();
                } else if (TextUtils.equals(cmd, "撤回")) {
                    // Recall resends a ctype 13 notice with the original chat_id, cid, sender and
                    // origin, and a modified time one millisecond later, so it is taken as a newer
                    // version of the recalled message.
                    String name = mCoreInfo.getUserInfo().optString("nickname");
                    JsonModal data4send = new JsonModal(false);
                    data4send.put("ctype", 13);
                    data4send.put("content", name + "已撤回一条消息");
                    data4send.push("extras", false);
                    data4send.put("type", "recall-msg");
                    data4send.pop();
                    data4send.put("chat_id", info.getChat_id());
                    data4send.put("cid", info.getCid());
                    data4send.put("modified", info.getModified() + 1);
                    data4send.put("from_uid", info.getFrom_uid());
                    if(info.getOrigin() != null)
                        data4send.put("origin", info.getOrigin());
                    mChatAdapter.resend(data4send, 0, null);
                } else if(TextUtils.equals(cmd, "回复")) {
                    // The member's first entry is used as the quoted sender's label; the last
                    // argument is true only in groups when quoting someone else.
                    String sig = mChatAdapter.getMember(info.getFrom_uid())[0].toString();
                    mInputView.setRef(MessageRef.getRef(info), sig, mChatAdapter.isGroup() && !mCoreInfo.getUid().equals(info.getFrom_uid()));
                } else if(TextUtils.equals(cmd, "置顶")) {
                    configGroupStick(info);
                } else if(TextUtils.equals(cmd, "移除置顶")) {
                    configGroupStick(null);
                }
                mListPopupWindow.dismiss();
            }
        });
        // Clearing focus closes the keyboard, so the popup is not covered or moved by it.
        mInputView.clearFocus(); //clear focus and close keyboard
        mListPopupWindow.showNotFocusable(main, x, y, 0);
    }

    /**
     * Closing the keyboard also dismisses an open long-press popup.
     */
    @Override
    public void onHideKeyboard() {
        if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
            mListPopupWindow.dismiss();
        }
    }

    /**
     * Task card sharing uses the same forward path as the long-press menu: queue in mCache, then
     * pick recipients.
     */
    @Override
    public void onShareTaskCard(ChatInfo info) {
        forwardMessage(info);
        selectUser();
    }

    /**
     * Opens the person page; the flags depend on whether the avatar is the user's own and whether
     * the chat is one-to-one.
     */
    @Override
    public void onAvatarClick(String uid, boolean addressMe) {
        FixUtil.openPerson(core, uid, !addressMe, !mChatAdapter.isGroup());
    }

    @Override
    public void onAvatarLongClick(String uid, String content) {
        mInputView.setMentionMember(uid, content);
        mInputView.forceShowKeyboard();
    }

    /**
     * Opens the cached copy of the file when it exists; otherwise starts a download with no args,
     * so the cdn_download branch later opens it as a plain file.
     */
    @Override
    public void onFileClick(String url) {
        if (!openFile(CdnUploadTask.getCachePath(main, url))) {
            TaskDispatcher.push(new CdnDownloadTask(main, url));
            core.showTextToast("文件正在下载");
        }
    }

    /**
     * Accepts either latitude/longitude or lat/lon in extras; a zero value is treated as missing,
     * so a point at exactly 0 latitude or longitude is not opened.
     */
    @Override
    public void onLocationClick(ChatInfo chatInfo) {
        JsonModal extras = chatInfo.getExtras();
        if (extras == null) {
            return;
        }
        double lat = extras.optDouble("latitude");
        double lon;
        if (lat == 0) {
            lat = extras.optDouble("lat");
            if (lat == 0) {
                return;
            } else {
                lon = extras.optDouble("lon");
            }
        } else {
            lon = extras.optDouble("longitude");
        }
        // The check covers a zero longitude when latitude came from the "latitude" key.
        if (lat == 0 || lon == 0) {
            return;
        }
        JsonModal data = new JsonModal(false);
        data.put("latitude", lat);
        data.put("longitude", lon);
        data.put("title", chatInfo.getContent());
        data.put("navi", true);
        data.put("watermark", true);
        FixUtil.openAmap(core, "查看位置", data);
    }

    @Override
    public void onCVClick(String uid) {
        FixUtil.openPerson(core, uid, true, false);
    }

    /**
     * Prefers the full image in the cache, then the cached thumbnail; otherwise downloads the
     * thumbnail (or the full url when there is none) with args that tell the cdn_download branch
     * to preview it as an image.
     */
    @Override
    public void onImageClick(String url, String s_url, long size) {
        File file = new File(CdnUploadTask.getCachePath(main, url));
        if (file.exists()) {
            ChatMatisse.preview(main, 10, mChatAdapter.getChatId(), url, null, 0);
        } else if (s_url != null && new File(CdnUploadTask.getCachePath(main, s_url)).exists()) {
            ChatMatisse.preview(main, 10, mChatAdapter.getChatId(), url, s_url, size);
        } else {
            String args;
            if(s_url == null) {
                s_url = url;
                args = String.valueOf(1);
            } else {
                // With a thumbnail the args are "1", tab, full url, tab, size; the cdn_download
                // branch reads them as type, args[1] and args[2].
                args = String.format(Locale.US, "%d%s%s%s%d", 1, "\t", url, "\t", size);
            }
            TaskDispatcher.push(new CdnDownloadTask(main, s_url, args));
            core.showTextToast("文件正在下载");
        }
    }

    /**
     * Plays the cached audio at once; otherwise downloads it with args "5", tab, cid, so the
     * cdn_download branch can play it and tie it to that message.
     */
    @Override
    public void onAudioClick(String cid, String url) {
        if (!openAudio(cid, CdnUploadTask.getCachePath(main, url))) {
            String args = String.format(Locale.US, "%d%s%s", 5, "\t", cid);
            TaskDispatcher.push(new CdnDownloadTask(main, url,  args));
        }
    }

    /**
     * Opens the cached video, or downloads it with type 10 so it opens when the download finishes.
     */
    @Override
    public void onVideoClick(String url) {
        if (!openVideo(CdnUploadTask.getCachePath(main, url))) {
            String args = String.valueOf(10);
            TaskDispatcher.push(new CdnDownloadTask(main, url, args));
            core.showTextToast("文件正在下载");
        }
    }

    /**
     * Hands the cloud share to the extract page through the shared map; a null share does nothing.
     */
    @Override
    public void onCloudShareClick(StorageEntryShareInfo info) {
        if(info == null)
            return;
        main.setShared("share", info);
        FixUtil.openPage(core, AuxiCloudExtractPage.class, "提取文件", null);
    }

    /**
     * Only status 0 messages are resent, one at a time: isLock blocks a second resend or a new
     * send until the adapter calls the completion runnable.
     */
    @Override
    public void onResend(ChatInfo info) {
        if (info.getStatus() == 0) {
            if(isLock) {
                CommonUtil.toast("正在发送...");
                return;
            }
            isLock = true;
            mChatAdapter.resend(new JsonModal(info), 0, new Runnable() {
                @Override
                public void run() {
                    isLock = false;
                }
            });
        }
    }

    /**
     * Opens the receipt page for a sent message whose read count is zero or below, or not equal to
     * the total; one-to-one chats never open it.
     */
    @Override
    public void onReadClick(ChatInfo info) {
        if (info.getStatus() == 2 && (info.getAck_num() <= 0 || info.getAck_num() != info.getAck_all())) {
            if(mChatAdapter.isPrivate())
                return; // don't display chat info page
            main.setShared("chat_info", info);
            main.setShared("chat_adapter", mChatAdapter);
            FixUtil.openPage(core, AuxiChatReceiptPage.class, "消息详情", null);
        }
    }

    /**
     * Jumps to a quoted message: scrolls to it and makes it blink when it is loaded, otherwise
     * loads older history that includes it when more exists. A toast is shown when the message
     * cannot be reached or findPositionByCid sets isActive.
     */
    @Override
    public void onRefClick(String cid) {
        AtomicBoolean isActive = new AtomicBoolean();
        int pos = mChatContentAdapter.findPositionByCid(cid, isActive);
        if(pos != -1) {
            if(isActive.get()) {
                core.showTextToast("无法定位到原消息");
            } else {
                // Scrolling up by one avatar height before jumping leaves room above the target
                // row.
                int avatar_size = core.getResources().getDimensionPixelOffset(R.dimen.chat_avatar_side);
                // real show height of reference point
                mRvChat.smoothScrollBy(0, -1 * avatar_size);
                mChatContentAdapter.scrollToPos(pos);
                MessageRef.blink(mChatContentAdapter, pos);
            }
        } else if(hasBefore) {
            if (isLockRefresh) {
                mPullDown.setStatus(2, 0); //keep loading
            } else {
                isLockRefresh = true;
                // fetchBefore with a cid returns whether it found the message; on false the
                // refresh lock is released here, since prependEnd may not run.
                boolean flag = mChatAdapter.fetchBefore(cid);
                if(flag) {
                    int pos2 = mChatContentAdapter.findPositionByCid(cid, isActive);
                    if (pos2 != -1) {
                        if(isActive.get()) {
                            core.showTextToast("无法定位到原消息");
                        } else {
                            mChatContentAdapter.scrollToPos(pos2);
                            MessageRef.blink(mChatContentAdapter, pos2);
                        }
                    }
                } else {
                    core.showTextToast("无法定位到原消息");
                    isLockRefresh = false;
                }
            }
        } else {
            core.showTextToast("无法定位到原消息");
        }
    }

    /**
     * The input bar's call buttons go to the same path as the call chooser.
     */
    @Override
    public void onTalkClick(boolean isAudio) {
        openRtc(isAudio);
    }

    /**
     * Toggles selection of one row; in select mode the count shown on the bar is updated too.
     */
    @Override
    public void onSelectClick(int position) {
        mChatContentAdapter.triggerSelect(position);
        if(isSelectMode) {
            mInputView.updateMultiSelectCount(mChatContentAdapter.getSelected().size());
        }
    }

    /**
     * Opens a forwarded record page with the record's list and chat id from the message.
     */
    @Override
    public void onRecordClick(ChatInfo chatInfo) {
        // open record page
        JsonModal data = new JsonModal(false);
        data.put("list", chatInfo.getExtras().opt("list"));
        data.put("chat_id", chatInfo.getChat_id());
        FixUtil.openPage(core, AuxiChatRecordPage.class, chatInfo.getTitle(), data);
    }

    /**
     * Opens the calendar event page; sendChat is set to true for events opened from a chat.
     */
    @Override
    public void onCalendarClick(String eid) {
        JsonModal data = new JsonModal(false);
        data.put("eid", eid);
        data.put("sendChat", true);
        FixUtil.openPage(core, AuxiCalendarPage.class, "日程详情", data);
    }

    /**
     * Opens a link from a message or service menu after replacing every "{chat}" in it with this
     * chat's id; clicks on messages are counted with the message id, menu clicks (null cid) are
     * not.
     */
    @Override
    public void onUrlClick(String cid, String url) {
        if(TextUtils.isEmpty(url))
            return;
        final String format = "{chat}";
        url = url.replace(format, mChatAdapter.getChatId());
        //
        if(cid != null) {
            StateReport.countClick("s_event", "im-msg-click", "s_chat", mChatAdapter.getChatId(),
                    "s_msg_id", StateReport.fitUUID(cid), "s_url", url);
        }
        AssistUtil.openExtUrl(core, main, url);
    }

    @Override
    public void onNewsClick(String entry, String args) {
        FixUtil.openNewsPage(core, entry, args);
    }

    /**
     * Redraws the row whose image finished loading, then on a posted step scrolls the list up by
     * whatever part of that row is below the bottom edge.
     */
    @Override
    public void onImageLoaded(long id) { //notify one item change
        if(main == null)return;
        // The row is looked up by stable item id, so a row that is no longer on screen returns
        // null and is skipped.
        final RecyclerView.ViewHolder holder = mRvChat.findViewHolderForItemId(id);
        if(holder == null)
            return;
        int pos = holder.getAdapterPosition();
        mChatContentAdapter.notifyItemChanged(pos);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                View view = holder.itemView;
                // Example: a row with top 900 px and height 300 px in a 1000 px list gives 900 +
                // 300 - 1000 = 200, so the list scrolls 200 px.
                int i = view.getTop() + view.getHeight() - mRvChat.getHeight();
                if(i > 0) {
                    mRvChat.scrollBy(0, i);
                }
            }
        });
    }

    /**
     * mChatContentAdapter is null after destroy, so late scroll requests do nothing.
     */
    @Override
    public void requestScrollToEnd() {
        if (mChatContentAdapter != null) {
            mChatContentAdapter.scrollToEnd();
        }
    }
    ///////////////////////END CHAT CONTENT///////////////////////////

    ///////////////////////BEGIN INPUT VIEW///////////////////////////
    private boolean isLock;

    /**
     * Sends typed text. isLock makes sends one at a time, an invalid chat turns the text into an
     * unsupported-message hint, and a chat not ready yet caches the message and starts creating
     * the chat.
     */
    @Override
    public void onSendText(String text, JsonModal ext, JsonModal quote) {
        if(isLock) {
            CommonUtil.toast("正在发送...");
            return;
        }
        // The null entry makes sendInvalidMessage print one hint for this send, along with any
        // messages already cached.
        if(!isValid) {
            mCache.add(null);
            sendInvalidMessage();
            return;
        }
        //
        JsonModal data4send = new JsonModal(false);
        data4send.put("ctype", 0);
        data4send.put("content", text);
        if (ext != null) {
            data4send.put("extras", ext);
        }
        if (quote != null) {
            data4send.put("ref", quote);
        }
        //
        if (!isAllow) {
            // Only the first cached message calls createChat; later ones wait in mCache and are
            // sent together by initChatAdapter.
            mCache.add(data4send);
            if (mCache.size() == 1) // the first one to create chat
                createChat();
            return;
        }
        // The lock is released by the adapter's completion runnable, not here, so a new send waits
        // for the current one.
        isLock = true;
        mChatAdapter.send(data4send, 0, new Runnable() {
            @Override
            public void run() {
                isLock = false;
            }
        });
    }

    /**
     * Voice notes go through upload only when the chat is valid and ready; unlike text they are
     * not cached while the chat is being created.
     */
    @Override
    public void onSendAudio(long duration, String file) {
        if(!isValid || !isAllow) {
            return;
        }
        //
        JsonModal data4send = new JsonModal(false);
        data4send.put("ctype", 5);
        data4send.put("content", String.format(Locale.US, "%.1f秒", (float) duration / 1000));
        data4send.put("file", file);
        TaskDispatcher.push(new ChatUploadFile(main, mChatAdapter, data4send, file));
    }

    /**
     * Returns the other party's uid for the input bar, or null before the chat has loaded.
     */
    @Override
    public String requestPartnerUID() {
        if(mChatAdapter != null) {
            return mChatAdapter.getPeerUid();
        }
        return null;
    }

    /**
     * Called for input actions after initChatFilter has started listening; mChatFilter exists only
     * when the chat config is urgent.
     */
    @Override
    public void onActionChanged() {
        mChatFilter.check();
    }

    /**
     * Opens the member picker for an @ mention; its result returns through the select_chat_member
     * branch of onMessage.
     */
    @Override
    public void onMentionCharInput() {
        JsonModal data = new JsonModal(false);
        data.put("entry", "select_chat_member");
        //
        main.setShared("select_chat_member", mChatAdapter.getMembers());
        FixUtil.openPage(core, AuxiChatMemberSelectPage.class, "选择要@的人", data);
    }

    /**
     * Asks the server for a preview of a typed URL in the background; onPreviewUrlStart's result
     * is passed to onPreviewUrlEnd together with the url.
     */
    @Override
    public void onSendUrl(String url) {
        if (isPreviewLock)  //for async lock
            return;
        isPreviewLock = true;
        //
        TaskDispatcher.push(new TaskSafeRef(this, "onPreviewUrlStart",
                new Class[]{String.class}, new Object[]{url},
                "onPreviewUrlEnd", new Class[]{JsonModal.class, String.class}));
    }

    /**
     * Shows or hides the select-below bar together with selection mode; the bar is inflated by
     * showSelectBelow before multi-select can be entered.
     */
    @Override
    public void setMultiSelecting(boolean value) {
        mSelectBelow.setVisibility(value ? View.VISIBLE : View.GONE);
        mChatContentAdapter.setSelecting(value);
    }

    /**
     * Asks for confirmation, then deletes every selected message; the selection is copied first so
     * it stays fixed while rows are removed.
     */
    @Override
    public void deleteSelected() {
        final List<ChatInfo> selected = new ArrayList<>(mChatContentAdapter.getSelected());
        if(selected.isEmpty()) return;
        //
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("确定要删除所选聊天消息吗？");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for(ChatInfo info: selected) {
                    if (mChatContentAdapter.removeSingleChatInfo(info)) {
                        lastModify = 0;
                    }
                    mChatAdapter.delete(info.getCid());
                }
                ChatHandler.removeChatItem(mChatAdapter.getChat());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Forwards the selected messages either as one combined record message or as separate
     * messages; in both cases mCache holds only them before the user picker opens.
     */
    @Override
    public void selectToForward(boolean isRecord) {
        if(mChatContentAdapter.getSelected().isEmpty())
            return;
        if(isRecord) {
            List<ChatInfo> selected = mChatContentAdapter.getSelected();
            JsonModal modal = ChatContentAdapter.createSelectedRecord(mChatAdapter, selected, true);
            mCache.clear();
            mCache.add(modal);
            //
            selectUser();
        } else {
            mCache.clear();

            for(ChatInfo info: mChatContentAdapter.getSelected()) {
                forwardMessage(info);
            }
            selectUser();
        }
    }

    /**
     * Clears the selection and sets the select-mode count to zero.
     */
    @Override
    public void onSelectClear() {
        mChatContentAdapter.setSelecting(null);
        mInputView.updateMultiSelectCount(0);
    }

    /**
     * Finishes select mode: stores a record of the chosen messages (or null when none are chosen)
     * for the caller and posts onSelectRecord with the count to the parent, then closes the
     * activity.
     */
    @Override
    public void onSelectOk() { // send to forward page
        int size = mChatContentAdapter.getSelected().size();
        main.setShared("selected_record", size == 0 ? null :
                ChatContentAdapter.createSelectedRecord(mChatAdapter,
                        mChatContentAdapter.getSelected(), false));
        main.parent.setPost("onSelectRecord(" + size + ")", null);
        main.finish(); // close self
    }

    /**
     * Hides the URL preview card and the recent photo offer as soon as the user touches the list
     * or uses the input.
     */
    @Override
    public void onOperatingInput() {
        if(mUrlPreview != null && mUrlPreview.getVisibility() == View.VISIBLE) {
            mUrlPreview.setVisibility(View.GONE);
        }
        if(mRecentPhotoView != null && mRecentPhotoView.getVisibility() == View.VISIBLE) {
            mRecentPhotoView.setVisibility(View.GONE);
        }
    }

    /**
     * Recording a voice note releases the player so playback stops during recording.
     */
    @Override
    public void onRecordingAudio() {
        if(mPlayerHelper != null) {
            mPlayerHelper.release();
        }
    }

    /**
     * When the extra panel opens, looks for a photo added in the last three minutes and offers it
     * once; the path is saved so the same photo is not offered again.
     */
    @Override
    public void onExpandingExtPanel() {
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                String path = AuxiChattingPage.this.getNewestPhoto(main);
                if(path != null && !TextUtils.equals(path, mRecentPhotoPath)) {
                    mRecentPhotoPath = path;
                    main.getMainEdit().putString("_recent_photo_path", path).apply();
                    showRecentPhoto();
                }
            }
        });
    }

    /**
     * Inflates the recent photo view the first time and shows the thumbnail; tapping it hides the
     * view, compresses the image and sends it through the gallery upload path.
     */
    private void showRecentPhoto() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if(mRecentPhotoView == null) {
                    ViewStub viewStub = (ViewStub) core.findViewById(R.id.vs_recent_photo);
                    viewStub.inflate();
                    mRecentPhotoView = core.findViewById(R.id.recent_photo);
                } else
                    mRecentPhotoView.setVisibility(View.VISIBLE);
                ImageView iv_preview = (ImageView) mRecentPhotoView.findViewById(R.id.iv_preview);
                Glide.with(main).load(mRecentPhotoPath)
                        .dontAnimate()
                        .into(iv_preview);
                mRecentPhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRecentPhotoView.setVisibility(View.GONE);
                        String[] paths = new String[1];
                        // syncCompress fills paths[0] with the compressed file path before the
                        // upload list uses it.
                        Biscuit.with(main).path(mRecentPhotoPath).originalName(true).build().syncCompress(paths);
                        TaskDispatcher.post(new ChatUploadList(AuxiChattingPage.this, "camera", paths));
                    }
                });
            }
        });
    }

    /**
     * Returns the file path of the newest image added to external storage in the last 180 seconds,
     * or null when none exists or the query fails; the cursor is always closed.
     */
    private String getNewestPhoto(Context context) {
        Cursor cursor = null;
        try {
            // MediaStore DATE_ADDED is in seconds, so the current time in milliseconds is divided
            // by 1000 before subtracting 180.
            long startInS = System.currentTimeMillis() / 1000 - 180;
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                            MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA },
                    MediaStore.Images.ImageColumns.DATE_ADDED + " >= ?", new String[] { startInS + "" },
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(dataIndex);

        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    ///////////////////////END INPUT VIEW//////////////////////////////

    ///////////////////////BEGIN URL PREVIEW///////////////////////////
    public Object[] onPreviewUrlStart(String url) {
        // Runs the preview request with the url and the "summary" field, and returns the response
        // together with the url, matching onPreviewUrlEnd's parameters.
        return new Object[] {
                main.getMainHttp().reqModal("notice.preview", new String[]{"url", url, "fl", "summary"}, null),
                url
        };
    }

    /**
     * Shows a preview card for the url when the server returned data; tapping the card sends it as
     * a ctype 7 link message and clears the input. The preview lock is released in every case.
     */
    public void onPreviewUrlEnd(JsonModal data, final String url) {
        if(main == null) return;
        if(data != null) {
            final String title;
            final String summary;
            final String id;
            if (mUrlPreview == null) {
                ViewStub viewStub = (ViewStub) core.findViewById(R.id.vs_url_preview);
                viewStub.inflate();
                mUrlPreview = core.findViewById(R.id.ll_url_card);
            } else
                mUrlPreview.setVisibility(View.VISIBLE);
            title = data.optString("title");
            id = data.optString("id");
            // The summary is read from the props object when present; otherwise the card shows no
            // summary.
            if(data.asModal("props") != null) {
                summary = data.optString("summary");
                data.pop();
            } else
                summary = null;
            //
            TextView tv_title = (TextView) mUrlPreview.findViewById(R.id.tv_title);
            tv_title.setText(title);
            TextView tv_summary = (TextView) mUrlPreview.findViewById(R.id.tv_summary);
            tv_summary.setText(summary);
            mUrlPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonModal data4send = new JsonModal(false);
                    data4send.put("ctype", 7);
                    data4send.put("title", title);
                    data4send.put("content", summary);
                    data4send.push("extras", false);
                    data4send.put("url", url);
                    data4send.put("id", id);
                    data4send.pop();
                    sendOnNext(data4send);
                    mUrlPreview.setVisibility(View.GONE);
                    mInputView.clearInput();
                }
            });
        }
        isPreviewLock = false;
    }
    ///////////////////////END URL PREVIEW/////////////////////////////

    ///////////////////////BEGIN SPEECH PREDICT////////////////////////
    public Object[] onSpeechPredictStart(final ChatInfo data) {
        // Marks the voice message as predicting and redraws it, then requests speech to text for
        // the audio url. A message without extras returns null.
        JsonModal extras = data.getExtras();
        if (extras == null) {
            return null;
        }
        // The flag is written into the message's own extras so the row can show progress until
        // onSpeechPredictEnd clears it.
        extras.put("isPredicting", true);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                mChatContentAdapter.updateItem(data.getCid(), data);
            }
        });

        return new Object[] {
                main.getMainHttp().reqModal("speech.predict",
                        new String[]{"path", extras.optString("url")},
                        new NetReqParam("POST")),
                data
        };
    }

    /**
     * Stores the recognised words in extras.predict, or shows a failure toast for an empty or
     * missing result, then clears the predicting flag, redraws the row and releases isLock.
     */
    public void onSpeechPredictEnd(JsonModal result, ChatInfo data) {
        JsonModal extras = data.getExtras();
        if (result != null) {
            String predict = result.optString("word");
            if (!TextUtils.isEmpty(predict)) {
                extras.put("predict", predict);
            } else {
                CommonUtil.toast("语音转文字失败");
            }
        } else {
            CommonUtil.toast("语音转文字失败");
        }
        extras.put("isPredicting", false);
        mChatContentAdapter.updateItem(data.getCid(), data);
        isLock = false;
    }
    ///////////////////////END SPEECH PREDICT//////////////////////////

    ///////////////////////BEGIN TALK//////////////////////////////////
    private void openRtc(boolean isAudio) {
        // Starts a call from this chat when it is usable and no call is active: groups open a
        // member picker whose result returns as select_talk_audio or select_talk_video, and
        // one-to-one chats call the partner directly.
        if(!isValid || !isAllow) {
            return;
        }
        if(RtcUtil.isTalking()) { //check rtc session
            core.showTextToast("您正在通话中");
            return;
        }
        if(mChatAdapter.isGroup()) { //open a member selector page
            JsonModal data = new JsonModal(false);
            String name = isAudio ? "select_talk_audio" : "select_talk_video";
            data.put("entry", name);
            data.put("multi", true);
            data.put("isTalk", true);
            //
            main.setShared(name, mChatAdapter.getMembers());
            FixUtil.openPage(core, AuxiChatMemberSelectPage.class, "选择通话成员", data);
        } else {
            // No partner uid (for example a chat without a peer) means no call.
            String tobeUid = mChatAdapter.getPeerUid();
            if(tobeUid == null)return;
            String display = ChatAdapter.getValidName(mChatAdapter.getChat(), tobeUid);
            // The payload is "2" for service chats and "1" otherwise.
            String opts = mChatAdapter.isService() ? "2" : "1";
            JsonModal param = new JsonModal(false);
            param.put("uid", tobeUid);
            param.put("name", display);
            param.put("isAudio", isAudio);
            param.put("payload", opts);

            // common method
            if (main.getShared("talk_view", true) == null) {
                param.put("talkView", "?*");
            }
            RtcUtil.open(core.parent, param);
        }
    }
    ///////////////////////END TALK////////////////////////////////////

    //////////////////////BEGIN SENDING////////////////////////////////
    private void addSendingTip(JsonModal data, File file) {
        // Adds a progress row only for files larger than 100 bytes, and stores its cid in the
        // modal so the cdn branch can remove the row when the upload ends.
        long size = file.length(); //size
        if(size > 100) {
            final String hint = "正在上传：%.1f%s";
            data.put("cid", addSendingTip(AssistUtil.toByteUnit(hint, size)));
        }
    }

    /**
     * Inserts a local placeholder row owned by the user with status -1 and scrolls to it; its cid
     * is the current time in milliseconds as a string, so two tips added in the same millisecond
     * share a cid.
     */
    private String addSendingTip(String value) {
        ChatInfo data = new ChatInfo();
        data.setModified(System.currentTimeMillis());
        data.setCid(String.valueOf(data.getModified()));
        data.setChat_id(mChatAdapter.getChatId());
        data.setCtype(0);
        data.setUid(mCoreInfo.getUid());
        data.setFrom_uid(mCoreInfo.getUid());
        data.setContent(value);
        data.setStatus(-1);
        mChatContentAdapter.addSingleToEnd(data);
        mChatContentAdapter.notifyItemInserted(
                mChatContentAdapter.getItemCount() - 1);
        requestScrollToEnd();
        return data.getCid();
    }
    //////////////////////END SENDING//////////////////////////////////

    //////////////////////BEGIN PROGRESS///////////////////////////////
    @Override
    public Object append(JsonModal data) {
        // Messages that ask for a read receipt are queued with the adapter before any filtering,
        // including the ones hidden below.
        if(data.optInt("ack_send") == 1) {
            mChatAdapter.offerReceipt(data.clone());
        }

        // A ctype 12 message with list_type 1 inside extras is kept as the pending history record
        // and not shown; appendEnd expands it after the current batch.
        if(data.optInt("ctype") == 12 && data.asModal("extras") != null) {
            if(data.optInt("list_type") == 1) {
                mHistoryRecord = data.clone();
                mHistoryExpand = true;
                data.pop();
                return null; //hide the mHistoryRecord message
            }
            data.pop();
        }

        // Bot commands run only after mAllowBotCmd is set, and only when extras carries a cmd
        // object; the command is copied before the cursor leaves extras.
        if(mAllowBotCmd && data.optInt("ctype") == 16 &&data.asModal("extras") != null) {
            JsonModal cmd = null;
            if(data.asModal("cmd") != null) {
                cmd = data.clone();
                data.pop();
            }
            data.pop();
            //
            if(cmd != null) {
                MessageBot.processCmd(data, cmd);
            }
        }

        // ctype 1000 and above are server notices; they get a time hint and a text hint, and a
        // group removal notice naming the user closes the page.
        ChatInfo info = data.toClass(ChatInfo.class);
        if (info.getCtype() >= 1000) { //for server push notice
            modifyAppendHint(info);
            String content = getSystemInfo(info.getExtras());
            if (TextUtils.isEmpty(content)) {
                appendHint("暂不支持此消息", 0);
            } else {
                appendHint(content, 0);
            }
            // Removal is acted on only while the page waits for it (state 1) and the notice has
            // event 2; state 2 makes closeWhenGroupExited or appendEnd finish the activity.
            if(mGroupExitHint == 1 && info.getExtras().optInt("event") == 2 && isMyGroupExited(info.getExtras())) {
                mGroupExitHint = 2;
                core.showTextToast("您已被移出该群聊");
                closeWhenGroupExited();
            }
            return null;
        }

        // The time hint goes in before the message so it sits above it.
        modifyAppendHint(info);
        final String cid = info.getCid();
        mChatContentAdapter.addSingleToEnd(info);
        mChatContentAdapter.notifyItemInserted(
                mChatContentAdapter.getItemCount() - 1);
        // When the estimated distance from the last visible row to the end is more than the page
        // height, the "new message" hint is shown instead of jumping, so a user reading older
        // messages keeps their place.
        if(core.getHeight() > 0 && computeScroll() > core.getHeight()) {
            mTvMsgAppendHint.setVisibility(View.VISIBLE);
        } else {
            requestScrollToEnd();
        }

        // The returned cid is passed back later as update's extra, which is how updateItem finds
        // this row.
        return cid; // for update
    }

    /**
     * Estimates pixels below the last visible row: (item count - last visible - 1) * average
     * height. With 50 items, row 39 last visible and 120 px rows, 10 * 120 = 1200.
     */
    private int computeScroll() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRvChat.getLayoutManager();
        int position = linearLayoutManager.findLastVisibleItemPosition();
        if(position == RecyclerView.NO_POSITION)
            return 0;
        return (linearLayoutManager.getItemCount() - position - 1) * mAverageItemHeight;
    }

    /**
     * Updates the row height estimate from the last attached child by averaging with the old
     * value: 100 px and a 140 px row give 120 px.
     */
    private void computeItemHeight() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRvChat.getLayoutManager();
        View child = linearLayoutManager.getChildAt(linearLayoutManager.getChildCount() - 1);
        if (child != null) {
            if (mAverageItemHeight == 0) {
                mAverageItemHeight = child.getHeight();
            } else {
                mAverageItemHeight = (mAverageItemHeight + child.getHeight()) / 2;
            }
        }
    }

    /**
     * Builds the text for a server notice: group chats describe it from the payload, service chats
     * greet the user by chat title, and other chats get a fixed friends message.
     */
    private String getSystemInfo(JsonModal payload) {
        if (mChatAdapter.isGroup()) {
            return ChatHandler.getGroupInvite(payload);
        }
        if (mChatAdapter.isService()) {
            return mChatAdapter.getTitle() + " 欢迎您加入~";
        }
        return "我们已是好友，以后多交流~";
    }

    /**
     * Adds a time hint when more than 300,000 ms (five minutes) passed since the previous appended
     * message; with lastModify at zero any real timestamp passes.
     */
    private void modifyAppendHint(ChatInfo info) {
        if (info.getModified() - lastModify > 300000) {
            appendHint(info.getModified(), 1);
        }
        lastModify = info.getModified();
    }

    /**
     * Adds one older message at the top, with the same receipt and history handling as append but
     * no bot commands; a time hint is placed after the row, so it ends up above the newer
     * neighbour.
     */
    @Override
    public Object prepend(JsonModal data) {
        if(data.optInt("ack_send") == 1) {
            mChatAdapter.offerReceipt(data.clone());
        }

        if (data.optInt("ctype") == 12 && data.asModal("extras") != null) {
            if (data.optInt("list_type") == 1) {
                mHistoryRecord = data.clone();
                mHistoryExpand = true;
                data.pop();
                return null;
            }
            data.pop();
        }

        ChatInfo info = data.toClass(ChatInfo.class);
        if (info.getCtype() >= 1000) {
            String content = getSystemInfo(info.getExtras());
            if (TextUtils.isEmpty(content)) {
                prependHint("暂不支持此消息", 0);
            } else {
                prependHint(content, 0);
            }
            modifyPrependHint(info);
            return null;
        }
        final String cid = info.getCid();
        mChatContentAdapter.addSingleToStart(info);
        mChatContentAdapter.notifyItemInserted(0);
        //
        modifyPrependHint(info);
        return cid; // for update
    }

    /**
     * Walking upward, a gap of more than five minutes between firstModify and this older message
     * puts a time hint above the previous oldest row. On the first prepend firstModify is zero, so
     * the gap is negative and no hint is added; prependEnd then adds one at firstModify.
     */
    private void modifyPrependHint(ChatInfo info) {
        if (firstModify - info.getModified() > 300000) {
            prependHint(info.getModified(), 1);
            hasHint = true;
        } else {
            hasHint = false;
        }
        firstModify = info.getModified();
    }

    /**
     * Expands the hidden history record into rows at the top: a header with the count, then the
     * entries from last to first so they end up in order, each stamped with the own uid and this
     * chat id. setExpanding brackets the inserts so the adapter can merge them.
     */
    private void expandHistoryRecord() {
        mChatContentAdapter.setExpanding(true, 0); //merge update
        int previous = mChatContentAdapter.getItemCount();
        mHistoryRecord.ofModal("list");
        prependHint("- 共" + mHistoryRecord.length() + "条聊天记录 -", 0);
        // Inserting from the end of the list at position 0 keeps the oldest entry on top.
        for (int i = mHistoryRecord.length() - 1; i >= 0; i--) {
            mHistoryRecord.ofModal(i);
            mHistoryRecord.put("uid", mCoreInfo.getUid());
            mHistoryRecord.put("chat_id", mChatAdapter.getChatId());
            ChatInfo info = mHistoryRecord.toClass(ChatInfo.class);
            mChatContentAdapter.addSingleToStart(info);
            mChatContentAdapter.notifyItemInserted(0);
            modifyPrependHint(info);
            mHistoryRecord.pop();
        }
        // The oldest expanded entry gets a time hint when none was placed for it.
        if (!hasHint) {
            prependHint(firstModify, 1);
            hasHint = true;
        }
        mHistoryRecord.pop();
        mHistoryRecord = null;
        // The second argument is the number of rows added, the item count now minus the count
        // before expanding.
        mChatContentAdapter.setExpanding(false,
                mChatContentAdapter.getItemCount() - previous);
    }

    /**
     * Hides the meeting banner and removes this page's pending run() callback, which stops the
     * elapsed time updates.
     */
    private void hideTopMeetingHintView() {
        if(mTopMeetingHintView != null) {
            mTopMeetingHintView.setVisibility(View.GONE);
        }
        TaskDispatcher.removeCallbacks(this);
    }

    /**
     * Reuses the banner when it is already in the view tree, otherwise inflates it and wires its
     * join button to onClick; then starts the timer.
     */
    private void showTopMeetingHintView() {
        mTopMeetingHintView = core.findViewById(R.id.top_meeting_hint);
        if (mTopMeetingHintView == null) {
            mTopMeetingHintView = core.getScaledLayout(R.layout.content_meeting_status, core);
            core.addView(mTopMeetingHintView);
            mTopMeetingHintView.findViewById(R.id.btn_join).setOnClickListener(this);
        } else {
            mTopMeetingHintView.setVisibility(View.VISIBLE);
        }
        updateTopMeetingHint();
    }

    /**
     * Writes inviter and elapsed time into the banner and posts run() one second later; run()
     * calls back here, so the text updates once per second until hide removes the callback or main
     * becomes null.
     */
    private void updateTopMeetingHint() {
        long elapsed = System.currentTimeMillis() - mMeetingCreated;
        String hint = String.format("%s发起了会议,进行中(%s)",
                mMeetingInviterTitle, stringForTime((int) elapsed));
        ((TextView)mTopMeetingHintView.findViewById(R.id.tv_hint)).setText(hint);

        if(main != null) {
            TaskDispatcher.post(this, 1000);
        }
    }

    /**
     * Formats milliseconds as m:ss with two digits each, or h:mm:ss from one hour: 65,000 ms gives
     * "01:05" and 3,725,000 ms gives "1:02:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours,
                minutes, seconds) : String.format(Locale.getDefault(), "%02d:%02d",
                minutes, seconds);
    }

    public void onMeetingJoin(Object data) {
        if(data != null) {
            RtcSession.open(main, (JsonModal) data, true);
            hideTopMeetingHintView();
        } else {
            core.showTextToast(R.string.error_network);
        }
        isLock = false;
    }

    /**
     * Callback for starting a meeting: posts a ctype 13 notice naming the caller into the chat,
     * opens the session as its creator and hides the banner.
     */
    public void onMeetingCall(Object data) {
        if(data != null) {
            JsonModal sendMessage = new JsonModal(false);
            sendMessage.put("ctype", 13);
            sendMessage.put("content", mChatAdapter.getMember(mCoreInfo.getUid())[0] + "发起了会议");
            mChatAdapter.send(sendMessage, 0, null);
            //
            RtcSession.open(main, (JsonModal) data, false);
            hideTopMeetingHintView();
        } else {
            core.showTextToast(R.string.error_network);
        }
        isLock = false;
    }

    /**
     * Callback for the status request: a non-null result stores the creation time and inviter and
     * shows the running-meeting banner; null marks no meeting.
     */
    public void onMeetingStatus(Object data) {
        if(data != null) {
            JsonModal info = (JsonModal) data;
            mMeetingCreated = info.optLong("created");
            mMeetingInviterTitle = info.optString("inviterTitle");
            showTopMeetingHintView();
        } else {
            mMeetingCreated = 0;
        }
        isLock = false;
    }

    /**
     * Callback for the check before joining: a running meeting is joined with the chat id and
     * preferred module as session id; otherwise the banner is cleared and a closed-meeting toast
     * is shown.
     */
    public void onMeetingToJoin(Object data) {
        if(data != null) {
            JsonModal param = new JsonModal(false);
            // The preferred module uses the same substring(1) form as the meeting start request.
            param.put("sid", mChatAdapter.getChatId() + "?preferModule=" + RtcUtil.getRtcModule().substring(1));
            param.put("app", "chat");
            param.put("appsid", mChatAdapter.getChatId());
            AjwxUtil.runAjwxTask(main, "onMeetingJoin@notice.meeting", param, this);
        } else {
            mMeetingCreated = 0;
            hideTopMeetingHintView();
            core.showTextToast(R.string.error_meeting_close);
        }
        isLock = false;
    }

    /**
     * Replaces the row whose cid append or prepend returned (passed as extra); when this is the
     * message an earlier page asked about, that page is told to refresh its item, or the watch is
     * dropped when that page is gone.
     */
    @Override
    public void update(JsonModal data, Object extra) {
        ChatInfo update = data.toClass(ChatInfo.class);
        mChatContentAdapter.updateItem((String) extra, update);
        if(mNotifyUpdateCid != null && mNotifyUpdateCid.equals(update.getCid())) {
            CoreActivity activity = CoreActivity.getActivity(-2);
            if(activity == null || activity.baseLayout == null) {
                mNotifyUpdateCid = null;
            } else {
                activity.baseLayout.postToFront(null, "update_item");
            }
        }
    }

    /**
     * Runs after a batch of new messages: expands a pending history record, asks for the next
     * receipts, and finishes the page when a removal notice arrived in the batch.
     */
    @Override
    public void appendEnd(int size) {
        if(size > 0) {
            if(mHistoryExpand) {
                mHistoryExpand = false;
                expandHistoryRecord();
                requestScrollToEnd();
            }
            mChatAdapter.nextReceipt(); //get new offer receipt
            if(mGroupExitHint == 2) {
                mGroupExitHint = 0;
                main.finish();
            }
        }
    }

    /**
     * Messages per page fetch, set in initChatAdapter; prependEnd compares batch sizes against it.
     */
    private int mPageSize;
    /**
     * Starts true so the first pull tries to load; prependEnd sets it to false after a short
     * batch.
     */
    private boolean hasBefore = true;
    /**
     * Runs after an older page is loaded: expands a pending history record, scrolls back by one
     * avatar height, adds the missing top time hint, and releases the refresh lock.
     */
    @Override
    public void prependEnd(int size) {
        if(size > 0) {
            if (mHistoryExpand) {
                mHistoryExpand = false;
                expandHistoryRecord();
            }
            mChatAdapter.nextReceipt(); //get new offer receipt
            int avatar_size = core.getResources().getDimensionPixelOffset(R.dimen.chat_avatar_side);
            // real show height of reference point
            mRvChat.smoothScrollBy(0, -1 * avatar_size);
            if (!hasHint) {
                prependHint(firstModify, 1);
                hasHint = true;
            }
        }

        mPullDown.setStatus(1, size);
        // A short batch means the start of history was reached: with a page size of 6, a batch of
        // 4 sets hasBefore to false and later pulls only stop the spinner.
        hasBefore = size >= mPageSize; // finish if < mPageSize
        isLockRefresh = false;
    }
    ///////////////////////END PROGRESS////////////////////////////////

    ///////////////////////BEGIN TOUCH THROUGH EVENT///////////////////
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first touch on the list closes previews and, when the keyboard or panel is open,
        // closes it and takes the event, so that tap does not also trigger the row below.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            onOperatingInput();
            if(mInputView != null && mInputView.isExtOrKeyboardShow()) {
                mInputView.hideExtOrKeyboard();
                return true;
            }
        }
        return false;
    }
    ///////////////////////END TOUCH THROUGH EVENT/////////////////////

    ///////////////////////BEGIN FILE//////////////////////////////////
    private boolean openFile(String path) {
        // Opens a local file with an app chosen by MIME type guessed from its name; returns false
        // only when the file is missing, so callers start a download only then.
        File file = new File(path);
        if(!file.exists()) {
            return false;
        }
        try {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // JSON files and unknown types are opened as plain text.
            if(path.endsWith(".json") || type == null || type.contains("json"))
                type = "text/plain";
            AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), type);
        } catch (Exception e) {
            core.showTextToast("找不到打开此文件的应用");
        }
        // Returns true even when no app could open the file, so the caller does not download it
        // again.
        return true;
    }
    //////////////////////END FILE///////////////////////////////////

    ///////////////////////BEGIN AUDIO///////////////////////////////
    private boolean openAudio(String cid, String path) {
        // Plays a local audio file for the given message id; returns false when the file is
        // missing so the caller downloads it.
        File file = new File(path);
        if(!file.exists()) {
            return false;
        }
        mPlayerHelper.play(cid, path);
        return true;
    }

    /**
     * Player callback: starts the play state on the visible sent or received audio row; rows not
     * on screen are skipped.
     */
    @Override
    public void onAudioPlay(String cid) {
        if (mChatContentAdapter == null)
            return;
        int pos = mChatContentAdapter.findPositionByCid(cid);
        if(pos != RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder holder = mRvChat.findViewHolderForAdapterPosition(pos);
            if (holder instanceof AudioSendViewHolder) {
                ((AudioSendViewHolder) holder).play();
            } else if (holder instanceof AudioReceiveViewHolder) {
                ((AudioReceiveViewHolder) holder).play();
            }
        }
    }

    /**
     * Player callback: redraws the audio row so it leaves the playing state.
     */
    @Override
    public void onAudioStop(String cid) {
        if(mChatContentAdapter == null)
            return;
        int pos = mChatContentAdapter.findPositionByCid(cid);
        if (pos != RecyclerView.NO_POSITION) {
            mChatContentAdapter.notifyItemChanged(pos);
        }
    }
    ///////////////////////END AUDIO/////////////////////////////////

    ///////////////////////BEGIN SERVICE MENU/////////////////////////
    @Override
    public void onMenuClick(View v, ServiceMenuInfo menu) {
        // Service menu links use the same link handling as message links but are not counted as
        // message clicks.
        onUrlClick(null, menu.getUrl());
    }
    ///////////////////////END SERVICE MENU//////////////////////////

    ///////////////////////BEGIN VIDEO///////////////////////////////
    private boolean openVideo(String path) {
        // Opens a local video, returning false when it is missing; "open_matisse" is passed on to
        // the video page.
        File file = new File(path);
        if(!file.exists()) {
            return false;
        }
        FixUtil.openVideo(core, path, "open_matisse");
        return true;
    }
    //////////////////////END VIDEO////////////////////////////////

    public void addUploadTask(ChatUploadList task) {
        // Attaches an upload task to the first cached message; nextUploadTask later takes it out
        // of the modal that finished uploading.
        if(mCache.isEmpty())return;
        mCache.get(0).putNotCast("task", task);
    }

    /**
     * Takes the "task" entry out of a finished upload's modal and, when it is a ChatUploadList
     * with more files, posts it to upload the next one.
     */
    public void nextUploadTask(JsonModal data) {
        Object flag = data.remove("task");
        if(flag instanceof ChatUploadList) {
            ChatUploadList task = (ChatUploadList) flag;
            if(task.hasNext()) {
                TaskDispatcher.post(task);
            }
        }
    }

    /**
     * Asks for a draw-pad title (an empty entry falls back to the default text), sends a ctype 8
     * message whose extras.btns holds one join button with the pad url, then opens the pad.
     */
    @Override
    public void onDrawPad() {
        final String nickname = mCoreInfo.getUserInfo().optString("nickname");
        final Context context = AssistUtil.newCompactTheme(core.main);
        int padding = main.getResDimensionPixelSize(R.dimen.page_button_margin_horizontal);
        final EditText et = new EditText(context);
        et.setText(nickname + "发起了协作白板");
        AssistUtil.focueEditText(AssistUtil.newCompactBuilder(context).setTitle("白板标题")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = et.getText().toString();
                if(TextUtils.isEmpty(value))
                    value = nickname +"发起了协作白板";
                // A random UUID names the pad, so the sent button and the pad opened here share
                // the same id.
                String paintId = UUID.randomUUID().toString();
                JsonModal modal = new JsonModal(false);
                modal.put("ctype", 8);
                modal.put("title", "协作");
                modal.put("content", value);
                modal.push("extras", false);
                // The pushes build extras.btns as an array holding one object; the three pops
                // return to the top level before sending.
                modal.push("btns", true);
                modal.push(false);
                modal.put("title", "加入协作");
                modal.put("url", FixUtil.getDrawPad(paintId));
                modal.pop(); //btns item
                modal.pop(); //btns
                modal.pop(); //extras
                mChatAdapter.send(modal, 0, null);
                //
                FixUtil.openDrawPad(core, paintId);
            }
        }).setNegativeButton(android.R.string.cancel, null)
                .setView(et, padding, 0, padding, 0)
                .create(), et);
    }

    /**
     * Handles three views: the new-message hint scrolls to the end, the banner's join button joins
     * the meeting when nothing else holds isLock and no call is active, and the select-below
     * button selects from the row under its middle.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_msg_append_hint:
                requestScrollToEnd();
                mTvMsgAppendHint.setVisibility(View.GONE);
                break;
            case R.id.btn_join:
                if(!isLock && !RtcUtil.isTalking())
                    checkMeetingToJoin();
                break;
            case R.id.tv_select:
                // The button's vertical centre is used as a y position inside the list to find the
                // row to select from.
                selectBelow(v.getTop() + v.getHeight() / 2);
                break;
        }
    }

    /**
     * Timer tick for the meeting banner; stops once the page is destroyed.
     */
    @Override
    public void run() { //for countdown time
        if(main == null)return;
        updateTopMeetingHint();
    }

    /**
     * Inflates the select-below bar the first time and wires its button to onClick; later calls
     * only show it again.
     */
    private void showSelectBelow() {
        if(mSelectBelow == null) {
            ViewStub viewstub = (ViewStub) core.findViewById(R.id.vs_select_below);
            viewstub.inflate();
            mSelectBelow = core.findViewById(R.id.select_below);
            mSelectBelow.findViewById(R.id.tv_select).setOnClickListener(this);
        } else {
            mSelectBelow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects from the row at height y, using x = 0; in select mode the count on the bar is
     * updated.
     */
    private void selectBelow(int y) {
        View child = mRvChat.findChildViewUnder(0, y);
        if (child != null) {
            int index = mRvChat.getChildAdapterPosition(child);
            mChatContentAdapter.selectBelow(index);
            if(isSelectMode) {
                mInputView.updateMultiSelectCount(mChatContentAdapter.getSelected().size());
            }
        }
    }

    /**
     * Restores a previous selection from the shared selected_record: collects every cid in
     * extras.list, scrolls to the first one and loads older history if it is not loaded yet. A
     * missing record leaves selection on with an empty list.
     */
    private void loadAllSelected() {
        List<String> cidList = new ArrayList<>();
        int pos = RecyclerView.NO_POSITION;
        JsonModal json = (JsonModal) main.getShared("selected_record", false);
        if(json != null && json.asModal("extras") != null) {
            json.ofModal("list");
            json.ofModal(0);
            String cid = json.optString("cid");
            pos = mChatContentAdapter.findPositionByCid(cid);
            // has before
            if(pos == RecyclerView.NO_POSITION) {
                // fetchBefore with this cid loads history up to that message, so the second lookup
                // can find it.
                mChatAdapter.fetchBefore(cid);
                pos = mChatContentAdapter.findPositionByCid(cid);
            }
            // pop leaves list[0]; the loop then reads each entry of the list.
            json.pop(); // extras.list[0]
            for(int i = 0; i < json.length(); i++) {
                json.ofModal(i);
                cidList.add(json.optString("cid"));
                json.pop();
            }
            json.pop(); // extras.list
            json.pop(); // extras
        }
        if(pos != RecyclerView.NO_POSITION) {
            mChatContentAdapter.scrollToPos(pos);
        }

        mChatContentAdapter.setSelecting(cidList);
    }

    /**
     * Shows the group notice banner once for each new notice text: the text's hashCode is saved in
     * the chat preferences when shown, so the same notice is not shown again after reopening. An
     * empty notice hides the banner.
     */
    private void checkGroupNoticeView() {
        String notice = mChatAdapter.getNotice();
        if(TextUtils.isEmpty(notice)) {
            if(mGroupNoticeView != null)
                mGroupNoticeView.setVisibility(View.GONE);
            return;
        }
        JsonModal pref = ChatListUtil.getChatPrefer(main, mChatAdapter.getChatId());
        // Only the hash is stored, so a new notice with the same hashCode as the last one shown is
        // treated as already seen.
        int hash = notice.hashCode();
        if(hash == pref.optInt("notice_hash")) {
            if(mGroupNoticeView != null)
                mGroupNoticeView.setVisibility(View.GONE);
            return;
        }
        mGroupNoticeView = core.findViewById(R.id.ll_group_notice);
        if(mGroupNoticeView == null) {
            mGroupNoticeView = core.getScaledLayout(R.layout.content_chat_group_notice, core);
            core.addView(mGroupNoticeView);
            //
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.iv_close) {
                        mGroupNoticeView.setVisibility(View.GONE);
                    } else {

                        main.setShared("chat_adapter", mChatAdapter);
                        FixUtil.openPage(core, AuxiChatGroupNoticePage.class, "群公告", null);
                    }
                }
            };
            mGroupNoticeView.findViewById(R.id.tv_hint).setOnClickListener(listener);
            mGroupNoticeView.findViewById(R.id.iv_close).setOnClickListener(listener);
        } else {
            mGroupNoticeView.setVisibility(View.VISIBLE);
        }
        ((TextView)mGroupNoticeView.findViewById(R.id.tv_hint)).setText(notice);
        pref.put("notice_hash", hash);
        ChatListUtil.setChatPrefer(main, mChatAdapter.getChatId(), pref);
    }

    /**
     * Shows the pinned message banner when the chat has one; only admins see its close button,
     * which unpins. Tapping the text opens the message by its ctype.
     */
    private void checkGroupStickView() {
        String stick = mChatAdapter.getTopMsg();
        if(TextUtils.isEmpty(stick)) {
            if(mGroupStickView != null)
                mGroupStickView.setVisibility(View.GONE);
            return;
        }
        mGroupStickView = core.findViewById(R.id.ll_group_stick);
        if(mGroupStickView == null) {
            mGroupStickView = core.getScaledLayout(R.layout.content_chat_group_stick, core);
            // The banner is added at the notice banner's index, placing it ahead of the notice in
            // the container's child order.
            if(mGroupNoticeView != null) {
                int index = core.indexOfChild(mGroupNoticeView);
                core.addView(mGroupStickView, index);
            } else {
                core.addView(mGroupStickView);
            }
            //
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.iv_close) {
                        configGroupStick(null);
                    } else {
                        String value = mChatAdapter.getTopMsg();
                        if(TextUtils.isEmpty(value))
                            return;
                        JsonModal top = new JsonModal(value);
                        // Files, images and videos (ctype 1, 2, 10) open through the file path,
                        // locations and records through their own handlers; anything else opens
                        // this page in display mode for the pinned message.
                        switch (top.optInt("ctype")) {
                            case 1:
                            case 2:
                            case 10:
                                if(top.asModal("extras") != null) {
                                    value = top.optString("url");
                                    top.pop();
                                    onFileClick(value);
                                }
                                break;
                            case 4:
                                onLocationClick(top.toClass(ChatInfo.class));
                                break;
                            case 12:
                                onRecordClick(top.toClass(ChatInfo.class));
                                break;
                            default:
                                JsonModal modal = new JsonModal(false);
                                modal.put("chat_id", mChatAdapter.getChatId());
                                modal.put("display", true);
                                FixUtil.openPage(core, AuxiChattingPage.class, "置顶消息", modal);
                        }
                    }
                }
            };
            mGroupStickView.findViewById(R.id.tv_hint).setOnClickListener(listener);
            mGroupStickView.findViewById(R.id.iv_close).setOnClickListener(listener);
        } else {
            mGroupStickView.setVisibility(View.VISIBLE);
        }
        ((TextView)mGroupStickView.findViewById(R.id.tv_hint)).setText(ChatHandler.getBestContent(new JsonModal(stick)));
        mGroupStickView.findViewById(R.id.iv_close).setVisibility(mChatAdapter.isAdmin() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends a pin or unpin request for this chat; a message becomes the topMsg object, while null
     * sends an empty topMsg. mGroupStickItem records which one it was for onConfigGroupStick.
     */
    private void configGroupStick(ChatInfo data) {
        JsonModal topMsg = new JsonModal(false);
        topMsg.put("chat_id", mChatAdapter.getChatId());
        if (data != null) {
            topMsg.push("topMsg", data);
            mGroupStickItem = topMsg.toGeneric().toString();
            topMsg.pop();
        } else {
            topMsg.push("topMsg", false);
            topMsg.pop();
            mGroupStickItem = "";
        }
        AjwxUtil.runAjwxTask(core.parent, "onConfigGroupStick@chat.config", topMsg, this);
    }

    public void onConfigGroupStick(Object data) {
        // A response of "[0]" is treated as success; the toast and the banner change follow
        // whether the request was a pin or an unpin.
        boolean flag = "[0]".equals(data);
        if(TextUtils.isEmpty(mGroupStickItem)) { //cancel stick
            core.showTextToast(flag ? "移除置顶成功" : "移除置顶失败");
            if(flag) {
                mChatAdapter.setTopMsg(mGroupStickItem);
                if(mGroupStickView != null) {
                    mGroupStickView.setVisibility(View.GONE);
                }
            }
        } else {
            core.showTextToast(flag ? "置顶成功" : "置顶失败");
            if(flag) {
                mChatAdapter.setTopMsg(mGroupStickItem);
                checkGroupStickView();
            }
        }
    }

    /**
     * Returns whether the notice's member array lists the user's own uid; a notice without a
     * member array returns false.
     */
    private boolean isMyGroupExited(JsonModal data) { //member: [{uid: uid}]
        String uid = mCoreInfo.getUid();
        JsonModal array = data.asModal("member");
        if(array != null) {
            boolean flag = false;
            for (int i = 0; i < data.length(); i++) {
                data.ofModal(i);
                if (uid.equals(data.opt("uid"))) {
                    flag = true;
                    data.pop();
                    break;
                }
                data.pop();
            }
            data.pop();
            return flag;
        }
        return false;
    }

    /**
     * Finishes the page 500 ms after a removal notice, so the toast is shown first; the state
     * check skips it when appendEnd or deleteChat already handled it.
     */
    private void closeWhenGroupExited() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (main != null && mGroupExitHint == 2) {
                    mGroupExitHint = 0;
                    main.finish();
                }
            }
        }, 500);
    }

    /**
     * Message clicks need no action on this page.
     */
    @Override
    public void onMsgClick(ChatInfo chatInfo) {}
}
