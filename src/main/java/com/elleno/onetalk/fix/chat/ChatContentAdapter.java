/*
 * Feeds a RecyclerView from one mixed list of ChatInfo messages and HintInfo separators.
 * getItemViewType maps each message's ctype and isSelf flag, or each hint's type, to a view-type
 * constant; onCreateViewHolder builds the matching holder, and onBindViewHolder casts it back to
 * bind the item. The selection list and the isSelecting flag are passed into binds, and
 * triggerSelect, selectBelow and the setSelecting overloads change them and request redraws.
 * Lookups by cid drive updateItem and removeSingleChatInfo, and removeSingleChatInfo also tidies
 * the time separators around a removed message. createSelectedRecord is a static helper that turns
 * chosen messages into a chat-record payload of ctype 12; setChatAdapter and setLayoutManager
 * should be called before binding and scrolling.
 */
package com.elleno.onetalk.fix.chat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.viewholder.ArticleViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.ArticlesViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.AudioReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.AudioSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.BotReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CVReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CVSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CalendarReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CalendarSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CloudShareReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CloudShareSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.FileReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.FileSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.HintTextViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.HintTimeViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.ImageReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.ImageSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.LocationReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.LocationSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.MsgReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.MsgSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RecordReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RecordSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RefReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RefSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.TalkReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.TalkSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.TaskCardViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.UrlReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.UrlSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.VideoReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.VideoSendViewHolder;
import com.elleno.onetalk.util.AppPack;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type ids; they must stay distinct from each other, because onCreateViewHolder and
     * onBindViewHolder both switch on them.
     */
    private static final int TYPE_MSG_RECEIVE = 1;//消息 收到
    private static final int TYPE_MSG_SEND = 2;//消息 发送
    private static final int TYPE_HINT_TIME = 3;//提示 时间
    private static final int TYPE_HINT_TEXT = 4;//提示 文本
    private static final int TYPE_IMG_RECEIVE = 9;//图片 收到
    private static final int TYPE_IMG_SEND = 10;//图片 发送
    private static final int TYPE_FILE_RECEIVE = 11;//文件 收到
    private static final int TYPE_FILE_SEND = 12;//文件 发送
    private static final int TYPE_LOCATION_RECEIVE = 13;//位置 收到
    private static final int TYPE_LOCATION_SEND = 14;//位置 发送
    private static final int TYPE_CV_RECEIVE = 15;//名片 收到
    private static final int TYPE_CV_SEND = 16;//名片 发送
    private static final int TYPE_AUDIO_RECEIVE = 17;//音频 收到
    private static final int TYPE_AUDIO_SEND = 18;//音频 发送
    private static final int TYPE_CALENDAR_SEND = 19;//日程 发送
    private static final int TYPE_CALENDAR_RECEIVE = 20;//日程 收到
    private static final int TYPE_CLOUD_SHARE_SEND = 23;//云盘分享 发送
    private static final int TYPE_CLOUD_SHARE_RECEIVE = 24;//云盘分享 收到
    private static final int TYPE_TASK_CARD = 25;//工作卡片
    private static final int TYPE_TALK_RECEIVE = 26;//通话 收到
    private static final int TYPE_TALK_SEND = 27;//通话 发送
    private static final int TYPE_VIDEO_RECEIVE = 28;//视频 收到
    private static final int TYPE_VIDEO_SEND = 29;//视频 发送
    private static final int TYPE_URL_RECEIVE = 30;    //链接 收到
    private static final int TYPE_URL_SEND = 31;    //链接 发送
    private static final int TYPE_RECORD_RECEIVE = 32;    //聊天记录 收到
    private static final int TYPE_RECORD_SEND = 33;    //聊天记录 发送
    private static final int TYPE_CHAT_HINT = 34;    //提示文本
    private static final int TYPE_ARTICLE = 35; //文章
    private static final int TYPE_ARTICLES = 36;    //文章列表
    private static final int TYPE_REF_RECEIVE = 37; //引用 收到
    private static final int TYPE_REF_SEND = 38; //引用 发送
    private static final int TYPE_BOT_RECEIVE = 39; //机器人 收到

    /**
     * Display order, top to bottom: ChatInfo messages mixed with HintInfo separators. Indexes in
     * this list are the adapter positions.
     */
    private List<Object> mLists;
    /**
     * Selected messages, held by reference; contains and remove rely on ChatInfo equality, and
     * entries stay here when their rows are removed from mLists.
     */
    private List<ChatInfo> mSelected;
    private Callbacks mCallbacks;
    private ChatAdapter mChatAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * One pool instance, handed to both the task-card holders and the article-list holders.
     */
    private RecyclerView.RecycledViewPool mRecycledViewPool;

    /**
     * Read only when a holder is created, so a change affects holders built afterwards and not
     * those already built or waiting for reuse.
     */
    private boolean isShowNickname;    //是否显示昵称
    private boolean isSelecting;    //是否处于选择模式
    private CoreActivity main;
    /**
     * Built by AppPack.createMd when the first bot holder is needed, then handed to every later
     * bot holder.
     */
    private Object mMdInstance;

    public ChatContentAdapter(CoreActivity main, Callbacks callbacks) {
        mCallbacks = callbacks;
        mLists = new ArrayList<>();
        // Stable ids come from getItemId, which returns the position itself.
        setHasStableIds(true);
        this.main = main;
        mRecycledViewPool = new RecyclerView.RecycledViewPool();
        mSelected = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = mLists.get(position);
        // The base value is kept for any item that is neither a ChatInfo nor a HintInfo of type 0
        // to 3.
        int type = super.getItemViewType(position);
        if (obj instanceof ChatInfo) {
            ChatInfo data = (ChatInfo) obj;
            switch (data.getCtype()) {
                case 0: //消息
                    // A ctype 0 message that quotes another becomes a reference row. Example: the
                    // user's own quoted text maps to TYPE_REF_SEND, and the same message from
                    // someone else maps to TYPE_REF_RECEIVE.
                    if (data.getRef() != null) {
                        type = data.isSelf() ? TYPE_REF_SEND : TYPE_REF_RECEIVE;
                    } else {
                        type = data.isSelf() ? TYPE_MSG_SEND : TYPE_MSG_RECEIVE;
                    }
                    break;
                case 1: //图片
                    type = data.isSelf() ? TYPE_IMG_SEND : TYPE_IMG_RECEIVE;
                    break;
                case 2: //文件
                    type = data.isSelf() ? TYPE_FILE_SEND : TYPE_FILE_RECEIVE;
                    break;
                case 3: //名片
                    type = data.isSelf() ? TYPE_CV_SEND : TYPE_CV_RECEIVE;
                    break;
                case 4: //位置
                    type = data.isSelf() ? TYPE_LOCATION_SEND : TYPE_LOCATION_RECEIVE;
                    break;
                case 5: //音频
                    type = data.isSelf() ? TYPE_AUDIO_SEND : TYPE_AUDIO_RECEIVE;
                    break;
                case 6: //日程
                    type = data.isSelf() ? TYPE_CALENDAR_SEND : TYPE_CALENDAR_RECEIVE;
                    break;
                case 7: //链接
                    type = data.isSelf() ? TYPE_URL_SEND : TYPE_URL_RECEIVE;
                    break;
                case 8: //工作卡片
                    // Task cards, chat hints and articles use one type whatever the sender.
                    type = TYPE_TASK_CARD;
                    break;
                case 9: //通话
                    type = data.isSelf() ? TYPE_TALK_SEND : TYPE_TALK_RECEIVE;
                    break;
                case 10: //视频
                    type = data.isSelf() ? TYPE_VIDEO_SEND : TYPE_VIDEO_RECEIVE;
                    break;
                case 11: //云盘分享
                    type = data.isSelf() ? TYPE_CLOUD_SHARE_SEND : TYPE_CLOUD_SHARE_RECEIVE;
                    break;
                case 12: //聊天记录
                    type = data.isSelf() ? TYPE_RECORD_SEND : TYPE_RECORD_RECEIVE;
                    break;
                case 13: //提示文本
                    type = TYPE_CHAT_HINT;
                    break;
                case 14: //文章
                    type = TYPE_ARTICLE;
                    break;
                case 15: //文章列表
                    type = TYPE_ARTICLES;
                    break;
                case 16: //机器人
                    // The user's own bot messages render as plain sent text. A received one uses
                    // the bot holder when extras are null or lack a "cmd" key; with "cmd" it falls
                    // back to TYPE_MSG_RECEIVE.
                    type = data.isSelf() ? TYPE_MSG_SEND : (data.getExtras() == null || !data.getExtras().exist("cmd")) ? TYPE_BOT_RECEIVE : TYPE_MSG_RECEIVE;
                    break;
                default:
                    // Any unlisted ctype renders as a plain message bubble on the matching side.
                    type = data.isSelf() ? TYPE_MSG_SEND : TYPE_MSG_RECEIVE;
                    break;
            }
        } else if (obj instanceof HintInfo) {
            HintInfo info = (HintInfo) obj;
            int hType = info.getType();
            // Hint types 0, 2 and 3 share the text holder, and type 1 is the time separator.
            if (hType == 0) {
                type = TYPE_HINT_TEXT;
            } else if (hType == 1) {
                type = TYPE_HINT_TIME;
            } else if (hType == 2 || hType == 3) {
                type = TYPE_HINT_TEXT;
            }

        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Most holders get the nickname flag and the callbacks. The two hint holders take only the
        // parent, and the task-card and article-list holders take the shared pool. A viewType with
        // no case leaves holder null.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_MSG_RECEIVE://消息 收到
                holder = MsgReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_MSG_SEND://消息 发送
                holder = MsgSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_HINT_TIME://提示 时间
                holder = HintTimeViewHolder.newInstance(parent);
                break;
            case TYPE_HINT_TEXT://提示 文本
                holder = HintTextViewHolder.newInstance(parent);
                break;
            case TYPE_IMG_RECEIVE://图片 收到
                holder = ImageReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_IMG_SEND://图片 发送
                holder = ImageSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_FILE_RECEIVE://文件 收到
                holder = FileReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_FILE_SEND://文件 发送
                holder = FileSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_LOCATION_RECEIVE://位置 收到
                holder = LocationReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_LOCATION_SEND://位置 发送
                holder = LocationSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_AUDIO_RECEIVE://音频 收到
                holder = AudioReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_AUDIO_SEND://音频 发送
                holder = AudioSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_CV_RECEIVE://名片 收到
                holder = CVReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_CV_SEND://名片 发送
                holder = CVSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_CALENDAR_SEND://日程 发送
                holder = CalendarSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_CALENDAR_RECEIVE://日程 收到
                holder = CalendarReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_CLOUD_SHARE_SEND://云盘分享 发送
                holder = CloudShareSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_CLOUD_SHARE_RECEIVE://云盘分享 收到
                holder = CloudShareReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_TASK_CARD://工作卡片
                holder = TaskCardViewHolder.newInstance(parent, mRecycledViewPool, mCallbacks);
                break;
            case TYPE_TALK_RECEIVE://通话 收到
                holder = TalkReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_TALK_SEND://通话 发送
                holder = TalkSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_VIDEO_RECEIVE://视频 收到
                holder = VideoReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_VIDEO_SEND://视频 发送
                holder = VideoSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_URL_RECEIVE://链接 收到
                holder = UrlReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_URL_SEND://链接 发送
                holder = UrlSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_RECORD_RECEIVE://聊天记录 收到
                holder = RecordReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_RECORD_SEND://聊天记录 发送
                holder = RecordSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_CHAT_HINT://提示文本
                // TYPE_CHAT_HINT reuses HintTextViewHolder, but onBindViewHolder binds it from a
                // ChatInfo through a different bind overload.
                holder = HintTextViewHolder.newInstance(parent);
                break;
            case TYPE_ARTICLE://文章
                holder = ArticleViewHolder.newInstance(parent, mCallbacks);
                break;
            case TYPE_ARTICLES://文章列表
                holder = ArticlesViewHolder.newInstance(parent, mRecycledViewPool, mCallbacks);
                break;
            case TYPE_REF_RECEIVE:
                holder = RefReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_REF_SEND:
                holder = RefSendViewHolder.newInstance(parent, isShowNickname, mCallbacks);
                break;
            case TYPE_BOT_RECEIVE:
                // Built once on first need and shared by every bot holder after that.
                if (mMdInstance == null) {
                    mMdInstance = AppPack.createMd(main);
                }
                holder = BotReceiveViewHolder.newInstance(parent, isShowNickname, mCallbacks, mMdInstance);
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object data = mLists.get(position);
        ChatInfo info = null;
        boolean selected = false; //是否被选中
        // Only the two HintInfo types skip the ChatInfo cast. Every other type, TYPE_CHAT_HINT
        // included, expects a ChatInfo at this position and looks up its selected state in
        // mSelected.
        int type = getItemViewType(position);
        if (type != TYPE_HINT_TEXT && type != TYPE_HINT_TIME) {
            info = (ChatInfo) data;
            selected = mSelected.contains(info);
        }
        // With a history color set, positions 0 to mHistoryCount-1 get it, or every row while
        // expanding. Other rows have their background cleared so a reused view doesn't carry the
        // shade onto a newer message. Example: a count of 20 shades positions 0 to 19, and 20
        // onward stay plain.
        if (mHistoryColor != 0) { // 如果有历史标记颜色
            if (isExpanding || position < mHistoryCount) {
                holder.itemView.setBackgroundColor(mHistoryColor);
            } else {
                holder.itemView.setBackground(null);
            }
        }
        switch (type) {
            case TYPE_MSG_RECEIVE://消息 收到
                ((MsgReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_MSG_SEND://消息 发送
                ((MsgSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_HINT_TIME://提示 时间
                ((HintTimeViewHolder) holder).bind((HintInfo) data);
                break;
            case TYPE_HINT_TEXT://提示 文本
                ((HintTextViewHolder) holder).bind((HintInfo) data);
                break;
            case TYPE_IMG_RECEIVE://图片 收到
                ((ImageReceiveViewHolder) holder).bind(mChatAdapter, info, main, isSelecting, selected);
                break;
            case TYPE_IMG_SEND://图片 发送
                ((ImageSendViewHolder) holder).bind(mChatAdapter, info, main, isSelecting, selected);
                break;
            case TYPE_FILE_RECEIVE://文件 收到
                ((FileReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_FILE_SEND://文件 发送
                ((FileSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_LOCATION_RECEIVE://位置 收到
                ((LocationReceiveViewHolder) holder).bind(mChatAdapter, info, main, isSelecting, selected);
                break;
            case TYPE_LOCATION_SEND://位置 发送
                ((LocationSendViewHolder) holder).bind(mChatAdapter, info, main, isSelecting, selected);
                break;
            case TYPE_AUDIO_RECEIVE://音频 收到
                ((AudioReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_AUDIO_SEND://音频 发送
                ((AudioSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_CV_RECEIVE://名片 收到
                ((CVReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_CV_SEND://名片 发送
                ((CVSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_CALENDAR_SEND://日程 发送
                ((CalendarSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_CALENDAR_RECEIVE://日程 收到
                ((CalendarReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_CLOUD_SHARE_SEND://云盘分享 发送
                ((CloudShareSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_CLOUD_SHARE_RECEIVE://云盘分享 收到
                ((CloudShareReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_TASK_CARD://工作卡片
                ((TaskCardViewHolder) holder).bind(main, info, isSelecting, selected);
                break;
            case TYPE_TALK_RECEIVE://通话 收到
                ((TalkReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_TALK_SEND://通话 发送
                ((TalkSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_VIDEO_RECEIVE://视频 收到
                ((VideoReceiveViewHolder) holder).bind(mChatAdapter, info, main, isSelecting, selected);
                break;
            case TYPE_VIDEO_SEND://视频 发送
                ((VideoSendViewHolder) holder).bind(mChatAdapter, info, main, isSelecting, selected);
                break;
            case TYPE_URL_RECEIVE://链接 收到
                ((UrlReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_URL_SEND://链接 发送
                ((UrlSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_RECORD_RECEIVE://聊天记录 收到
                ((RecordReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_RECORD_SEND://聊天记录 发送
                ((RecordSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_CHAT_HINT://提示文本
                ((HintTextViewHolder) holder).bind(info, main);
                break;
            case TYPE_ARTICLE://文章
                ((ArticleViewHolder) holder).bind(info, main, isSelecting, selected);
                break;
            case TYPE_ARTICLES://文章列表
                ((ArticlesViewHolder) holder).bind(info, main, isSelecting, selected);
                break;
            case TYPE_REF_RECEIVE:
                ((RefReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_REF_SEND:
                ((RefSendViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
            case TYPE_BOT_RECEIVE:
                ((BotReceiveViewHolder) holder).bind(mChatAdapter, info, isSelecting, selected);
                break;
        }
    }

    @Override
    public int getItemCount () {
        return mLists.size();
    }

    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Holders that implement ViewRecycled get to release their own state when RecyclerView
        // takes them back for reuse.
        super.onViewRecycled(holder);
        if(holder instanceof ViewRecycled) {
            ((ViewRecycled)holder).onViewRecycled();
        }
    }

    public void setChatAdapter(ChatAdapter adapter) {
        mChatAdapter = adapter;
    }

    /**
     * Scans from the end, so recent messages are found first, and if a cid appears twice the later
     * position wins; returns -1 when absent. TextUtils.equals counts two nulls as equal, so a null
     * cid matches a message whose cid is null.
     */
    public int findPositionByCid(String cid) {
        for (int i = mLists.size() - 1; i >= 0; --i) {
            if (mLists.get(i) instanceof ChatInfo && TextUtils.equals(cid, ((ChatInfo)mLists.get(i)).getCid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the start instead and returns the first match. When a match is found and isRecall
     * is given, isRecall is set from ChatHandler.isRecallMsg for that message; on -1 it is left
     * untouched.
     */
    public int findPositionByCid(String cid, AtomicBoolean isRecall) {
        int size = mLists.size();
        for (int i = 0; i < size; i++) {
            if (mLists.get(i) instanceof ChatInfo) {
                ChatInfo info = (ChatInfo) mLists.get(i);
                if (TextUtils.equals(cid, info.getCid())) {
                    if (null != isRecall) {
                        isRecall.set(ChatHandler.isRecallMsg(info.getCtype(), info.getExtras()));
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Neither add method sends a notify, so the caller has to issue the matching notify after
     * adding.
     */
    public void addSingleToStart(Object object) {
        mLists.add(0, object);
    }

    public void addSingleToEnd(Object object) {
        mLists.add(object);
    }

    public void updateItem(String cid, ChatInfo info) {
        // Swaps in the new object at the latest position with that cid and rebinds just that row;
        // nothing happens when the cid is not found.
        int position = findPositionByCid(cid);
        if (position != -1 && mLists.get(position) instanceof ChatInfo) {
            mLists.set(position, info);
            notifyItemChanged(position);
        }
    }

    /**
     * Removes a message and cleans up the time separator before it. Returns true only when a time
     * separator left at the end was removed too; every other path, including a missing cid,
     * returns false. Trace: [T1, A, T2, B] minus A gives [T1, T2, B], T1 is followed by another
     * time hint, so T1 is dropped, leaving [T2, B].
     */
    public boolean removeSingleChatInfo(String cid) {
        int position = findPositionByCid(cid);
        if (position == -1) { //没找到
            return false;
        }
        mLists.remove(position);
        notifyItemRemoved(position);
        // Position 0 means nothing precedes the removed message, so there is no separator to
        // check.
        if (position == 0) { //说明前面是啥都没有了
            return false;
        }
        Object prev = mLists.get(position - 1);
        if (prev instanceof HintInfo) {
            HintInfo hint = (HintInfo) prev;

            if (hint.getType() == 1) { //前面是一个时间信息
                // Since the list has already shrunk, position equal to the count means the removed
                // message was the last row, leaving the time separator with nothing below it.
                if (position == getItemCount()) { //最后删除了一个
                    mLists.remove(position - 1);
                    notifyItemRemoved(position - 1);
                    return true;
                } else if (position < getItemCount()) {
                    Object next = mLists.get(position);
                    if (next instanceof HintInfo) {
                        // Two time separators are now adjacent, so the earlier one goes.
                        if (((HintInfo) next).getType() == 1) {
                            mLists.remove(position - 1);
                            notifyItemRemoved(position - 1);
                        }
                    } else if (next instanceof ChatInfo) {
                        //发现下面还是ChatInfo 而上面是一个时间就不用变
                        //但是时间需要微调 ==== 这里有个坑 例如前面是一分钟以前 后面是两分钟以前 除去后 应该是三分钟以前 但这里忽略
                        hint.setText(null);
                        // The separator keeps its place, its text is cleared, and it takes the
                        // modified time of the message that now follows it.
                        hint.setTime(((ChatInfo)next).getModified());
                        mLists.set(position - 1, hint);
                        notifyItemChanged(position - 1);
                    }
                }
            }
        }
        return false;
    }

    public boolean removeSingleChatInfo(ChatInfo info) {
        return removeSingleChatInfo(info.getCid());
    }

    public void scrollToEnd() {
        // Jumps without animation to the last row, and does nothing until setLayoutManager has
        // been called.
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(mLists.size() - 1);
        }
    }

    public void scrollToPos(int position) {
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(position);
        }
    }

    public View findViewByPos(int position) {
        if (mLayoutManager != null) {
            // Returns null when there is no layout manager, and the layout manager also returns
            // null for a position that is not currently laid out.
            return mLayoutManager.findViewByPosition(position);
        }
        return null;
    }

    public void clear() {
        // Empties the list and redraws; the selection list is left as it is.
        mLists.clear();
        notifyDataSetChanged();
    }


    /* 显示昵称 */
    public void setShowNickname(boolean show) {
        isShowNickname = show;
    }

    public void setLayoutManager (LinearLayoutManager manager) {
        mLayoutManager = manager;
    }

    /* 是否处于选择模式 */
    public void setSelecting(boolean isSelecting) {
        // Turning selection mode on or off always starts from an empty selection, then redraws
        // every row so the selection state shows or goes away.
        this.isSelecting = isSelecting;
        mSelected.clear();
        notifyDataSetChanged();
    }


    public void setSelecting(List<String> selected) {
        // Enters selection mode and adds each cid that is found to the current selection, skipping
        // cids that are not in the list. A null or empty list clears the selection, and returns
        // without a redraw only if it was already empty. Existing entries stay, and a cid already
        // selected is added again.
        isSelecting = true;
        if (selected == null || selected.isEmpty()) {
            if (mSelected.isEmpty()) {
                return;
            } else {
                mSelected.clear();
            }
        } else {
            for (int i = 0;i < selected.size(); ++i) {
                int index = findPositionByCid(selected.get(i));
                if (index != -1) {
                    mSelected.add((ChatInfo)mLists.get(index));
                }
            }

        }
        notifyDataSetChanged();
    }

    /* 获取当前选择的内容 */
    public List<ChatInfo> getSelected() {
        // Returns the live list, so changes the caller makes show up in later binds.
        return mSelected;
    }
    /* 获取选择状态 */
    public boolean isSelecting() {
        return isSelecting;
    }

    /* 选择位置 */
    public void triggerSelect(int position) {
        // The row must hold a ChatInfo. The tap toggles its membership, and only that row is
        // rebound.
        ChatInfo info = (ChatInfo) mLists.get(position);
        if (mSelected.contains(info)) {
            mSelected.remove(info);
        } else {
            mSelected.add(info);
        }
        notifyItemChanged(position);
    }

    public void selectBelow(int position) {
        // Replaces the selection with every record-type message from position to the end, and
        // redraws only when that changes something. added becomes true once any such message was
        // not already selected, and the size check catches selected messages outside the range.
        // Example: a selection of [A] with A and B in the range makes B new, so the selection
        // becomes [A, B]; a selection of [A, B] with the same range changes nothing.
        List<ChatInfo> selected = new ArrayList<>();
        boolean added = false;
        for (int i = position; i < mLists.size() ; i++) {
            Object obj = mLists.get(i);
            if (obj instanceof ChatInfo) {
                ChatInfo curr = (ChatInfo) obj;
                // Only ctypes that ChatConfig.isRecordType accepts count here; hints and other
                // messages are passed over.
                if (ChatConfig.isRecordType(curr.getCtype())) {
                    selected.add(curr);
                    if (added || !mSelected.contains(obj)) {
                        //如果本来不在选择之中 就记录
                        //added 说明前面有 已经已记录
                        added = true;
                    }
                }
            }
        }
        if (added || mSelected.size() != selected.size()) { //如果记录的数量都不一样 肯定不同
            mSelected.clear();
            if (selected.size() > 0) {
                mSelected.addAll(selected);
            }
            notifyDataSetChanged();
        }
    }

    /* 创建选择内容 */
    public static JsonModal createSelectedRecord (ChatAdapter adapter, List<ChatInfo> infoList, boolean isMerge) {
        //根据时间排序
        Collections.sort(infoList, new Comparator<ChatInfo>() {
            @Override public int compare(ChatInfo lhs, ChatInfo rhs) {
                return Long.compare(lhs.getModified(), rhs.getModified());
            }
        });
        StringBuilder title = new StringBuilder();
        // Group chats get a fixed group label and service chats use the adapter's title.
        // One-to-one chats join the name of the own uid's member and the name of the first member.
        if (adapter.isGroup()) {
            title.append("群聊");
        } else if (adapter.isService()) {
            title.append(adapter.getTitle());
        } else {
            title.append(adapter.getMember(adapter.getUid())[0]);
            title.append("和");
            title.append(((Object[]) adapter.getMembers()[0][1])[0]);
        }
        title.append("的聊天记录");
        StringBuilder content = new StringBuilder();
        // Dates use year-month-day in the default locale. When the first and last messages fall on
        // the same day only one date is written; otherwise the two are joined by " ~ ".
        String begin = String.format(Locale.getDefault(),"%tY-%<tm-%<td", infoList.get(0).getModified());
        content.append(begin);
        if (infoList.size() > 0) {
            String end = String.format(Locale.getDefault(), "%tY-%<tm-%<td", infoList.get(infoList.size() - 1).getModified());
            if (!TextUtils.equals(begin, end)) {
                content.append(" ~ ");
                content.append(end);
            }
        }

        // Each push below is closed by a pop, so puts in between land inside the "extras" level
        // and its "list" level. ctype, title and content are put after the last pop, at the top
        // level.
        JsonModal mod = new JsonModal(false);
        mod.push("extras", false);
        // list_type 1 is written only when the record is not a merged forward.
        if (!isMerge) {
            mod.put("list_type", 1);
        }
        mod.put("range", content.toString());
        mod.put("chat_id", adapter.getChatId());
        mod.push("list", true);
        StringBuilder summary = new StringBuilder();
        // The summary keeps at most four lines, but every message still goes into the list.
        // Example: six messages give six list entries and a summary of the first four, one
        // "name:content" per line.
        int count = infoList.size();
        if (count > 4) { //摘要最多四条
            count = 4;
        } else {
            count = infoList.size();
        }
        for (int i = 0; i < infoList.size(); i++) {
            // Newlines go only between summary lines, never before the first line or after the
            // last.
            if (i > 0 && i < count) {
                summary.append("\n");
            }
            ChatInfo info = infoList.get(i);
            String uid;
            // Messages with an origin get their sender name from TeamUtil; the rest take it from
            // the adapter's member table.
            if (info.getOrigin() != null) {
                uid = TeamUtil.getFullName(info.getOrigin(), info.getFrom_uid());
            } else {
                uid = (String) adapter.getMember(info.getFrom_uid())[0];
            }
            mod.push(info);
            // Inside each list entry, chat_id is overwritten with the sender's display name.
            mod.put("chat_id", uid);
            // For a merged forward, a message that quotes another has its content rewritten by
            // MessageRef.merge, using the quoted sender's name, before the summary reads it.
            if (isMerge && info.getRef() != null && info.getContent() != null) {
                //合并转发的处理 向下合并
                String name = (String) adapter.getMember(info.getRef().optString("from"))[0];
                mod.put("content", MessageRef.merge(info.getRef(), name, info.getContent()));
            }
            if (i < count) {
                summary.append(uid);
                summary.append(":");
                // getBestContent reads the current entry, so it sees the merged content when that
                // was written just above.
                summary.append(ChatHandler.getBestContent(mod));
            }
            mod.pop();
        }
        mod.pop();
        mod.pop();
        mod.put("ctype", 12);
        mod.put("title", title.toString());
        mod.put("content", summary.toString());

        return mod;
    }

    /**
     * Implemented by the hosting screen. The one instance given to the constructor is passed to
     * every holder except the time and text hint holders, and those holders call back through it
     * for taps, long presses, resends and opening content.
     */
    public interface Callbacks {
        /* 打开图片 */
        void onImageClick(String imgUrl, String fileName, long cid);

        /* 图片加载完毕 */
        void onImageLoaded(long time);

        /* 打开语聊 */
        void onAudioClick(String msgId, String url);

        /* 点击文件类型 或者其他用系统默认程序打开的 */
        void onFileClick(String filePath);

        /* 重发 */
        void onResend(ChatInfo info);

        /* 打开音视频 */
        void onTalkClick(boolean single);

        /* 选择 */
        void onSelectClick(int position);

        //更多查看阅读中
        void onReadClick(ChatInfo info);

        //点击头像
        void onAvatarClick(String uid, boolean isRobot);

        //长按头像
        void onAvatarLongClick(String uid, String chatId);

        void onLongClick(View v, int x, int y, ChatInfo curr);

        //地理消息
        void onLocationClick(ChatInfo chatInfo);

        void onVideoClick(String videoUrl);

        //分享云盘
        void onCloudShareClick(StorageEntryShareInfo info);

        //打开通讯录里的名片
        void onCVClick(String uid);

        //打开日程界面
        void onCalendarClick(String cid);

        //点击新闻信息
        void onNewsClick(String title, String url);

        //聊天记录
        void onRecordClick(ChatInfo info);

        //工作卡片的分享
        void onShareTaskCard(ChatInfo info);

        //引用消息的点击
        void onRefClick(String ref);

        //链接
        void onUrlClick(String url, String title);

        //文本
        void onMsgClick(ChatInfo info);
    }

    /**
     * History shading state: the first mHistoryCount rows get mHistoryColor, and every row does
     * while isExpanding is true. A color of 0 turns the shading off in onBindViewHolder.
     */
    private int mHistoryCount;
    private int mHistoryColor;
    private boolean isExpanding;

    /**
     * Enabling sets the shading color. Disabling does not reset it, so later binds still shade the
     * first count rows using the new count; disabling with a count of 0 shades nothing but still
     * clears backgrounds.
     */
    public void setExpanding(boolean enable, int count) {
        isExpanding = enable;
        mHistoryCount = count;
        if (enable) {
            mHistoryColor = 0xFFE5E5E5;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id shifts whenever rows are inserted or removed above
        // it.
        return position;
    }
}
