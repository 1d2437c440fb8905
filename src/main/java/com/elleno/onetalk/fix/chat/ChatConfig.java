/*
 * Holds constants for the chat screens: time limits in milliseconds, user-facing text and format
 * strings, parallel arrays for menus, extension entries and alert choices, and a table mapping
 * message record types to row layouts. isRecordType is the only logic and tests whether a type is
 * in that table.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.onetalk.app.R;

public class ChatConfig {

    /**
     * 300000 ms is five minutes.
     */
    public final static long DEFAULT_CHAT_TIME_INTERVAL = 300000L;

    // Media load duration
    public final static int MIN_AUDIO_DURATION = 1000;
    /**
     * Audio length bounds in milliseconds, 1 to 60 seconds.
     */
    public final static int MAX_AUDIO_DURATION = 60000;
    public final static int MIN_VIDEO_DURATION = 1500;
    /**
     * 60 × 60 × 1000 = 3600000 ms, which is one hour.
     */
    public final static int MAX_WITHDRAW_DURATION = 60 * 60 * 1000;

    // Calendar.
    public final static String CALENDAR_DATE_FORMAT = "%s年%s月%s日";
    /**
     * The date format takes three %s arguments and the time format two, filled in that order.
     */
    public final static String CALENDAR_TIME_FORMAT = "%s:%s";

    public final static String CALENDAR_TIP_NOT_EXIST = "该日程已被删除";
    public final static String CALENDAR_TIP_HAD_CANCLED = "您已退出该日程";

    /**
     * Labels and values pair by index, and both hold six entries, so they must stay the same
     * length when edited.
     */
    public final static String[] CALENDAR_ALERT_ADVANCE = {"日程发生时", "提前5分钟", "提前10分钟", "提前15分钟", "提前30分钟", "不用提醒"};
    public final static int[] CALENDAR_ALERT_ADVANCE_VALUE = {0, 5, 10, 15, 30, -1};


    // Message.
    public final static String CHAT_AUDIO_TOO_LONG = "语音消息长度最多%d秒";
    public final static String CHAT_HAD_QUIT = "您已退出群聊";
    public final static String CHAT_CREATE_FAILED = "聊天无法使用";
    public final static String CHAT_INVITED_HINT = "我们已是好友，以后多交流~";
    /**
     * 关注后默认发送消息
     */
    public final static String CHAT_SERVICE_SUBSCRIBED_HINT = " 欢迎您加入~";
    public final static String CHAT_POPUP_REPLY_MENU = "回复";
    public final static String CHAT_POPUP_WITHDRAW_MENU = "撤回";
    public final static String CHAT_POPUP_STICK_SET_MENU = "置顶";
    public final static String CHAT_POPUP_STICK_UNSET_MENU = "移除置顶";
    public final static String CHAT_FILE_DOWNLOADING = "文件正在下载";
    public final static String CHAT_FILE_DOWNLOAD_FAILED = "文件下载失败";


    /**
     * Names and icons pair by index with ten entries each, so reordering one array without the
     * other mismatches label and icon.
     */
    public final static String[] EXT_NAMES = {"图片", "拍摄", "视频通话", "文件", "白板", "位置", "日程", "云盘", "语音输入", "名片"};
    public final static int[] EXT_IMGS = {R.drawable.chat_ext_picture, R.drawable.chat_ext_capture, R.drawable.chat_ext_talk, R.drawable.chat_ext_file, R.drawable.chat_ext_draw, R.drawable.chat_ext_location, R.drawable.chat_ext_calendar, R.drawable.chat_ext_cloud, R.drawable.chat_ext_voice, R.drawable.chat_ext_cv};
    public final static int[] EMOJIS = {128512, 128513, 128514, 129315, 128515, 128516, 128517, 128518, 128521, 128522, 128523, 128526, 128525, 128536, 128535, 128537, 128538, 9786, 128578, 129303, 129300, 128528, 128529, 128566, 128580, 128527, 128547, 128549, 128558, 129296, 128559, 128554, 128555, 128564, 128524, 128539, 128540, 128541, 129316};


    /**
     * Takes one floating-point value shown with one decimal, so 2.0 formats as "2.0" followed by
     * the suffix.
     */
    public final static String MSG_AUDIO_FORMAT = "%.1f秒";
    public final static String MSG_DEFAULT_LOCATION = "用户共享位置";
    public final static String MSG_UNKNOWN = "暂不支持此消息";
    public final static String MSG_JOIN_CHAT = " 加入聊天";
    public final static String MSG_QUIT_CHAT = " 退出聊天";


    // Toast tip.
    public final static String TOAST_TALKING = "您正在通话中";
    public final static String TOAST_CALENDAR_TITLE_ERROR = "标题不能为空";
    public final static String TOAST_START_TIME_ERROR = "开始时间不能早于当前时间";
    public final static String TOAST_ALERT_TIME_ERROR = "提醒时间不能早于当前时间";
    public final static String TOAST_CALENDAR_NOT_CHANGED = "日程没有改变";
    public final static String TOAST_CALENDAR_CHANGED = "日程已修改";
    public final static String TOAST_CALENDAR_DELETE = "日程已删除";
    public final static String TOAST_AUDIO_START_ERROR = "无法开启录音";
    public final static String TOAST_AUDIO_TOO_SHORT = "录音时间过短";
    public final static String TOAST_VIDEO_TOO_SHORT = "视频时间过短";
    public final static String TOAST_REF_NOT_FOUND = "无法定位到原消息";
    public final static String TOAST_UPLOAD_FAILED = "上传失败";
    public final static String TOAST_UPLOADING = "正在上传";
    public final static String TOAST_UPLOADED = "上传成功";
    public final static String TOAST_SEND_FAILED = "发送失败";
    public final static String TOAST_CANT_OPEN_FILE = "找不到打开此文件的应用";


    public static final String SEND_PROJECT_CHOSEN_NULL = "无";

    /**
     * The text menu has four entries and the media menu three; the two speaker menus hold two
     * entries each and differ only in the first.
     */
    public static final String[] CHAT_POPUP_TEXT_MENU = {"复制文字", "转发", "删除","多选"};
    public static final String[] CHAT_POPUP_MEDIA_MENU = {"转发", "删除", "多选"};
    public static final String[] CHAT_POPUP_SPEAKER_ON_MENU = {"切换至外放模式", "转换为文字"};
    public static final String[] CHAT_POPUP_SPEAKER_OFF_MENU = {"切换至听筒模式", "转换为文字"};


    // 消息布局
    public final static int[] RECORD_TYPES = {0, 5, 10, 6, 3, 2, 4, 7, 9, 11, 12, 1, 8, 14, 15};
    /**
     * RECORD_TYPES and RECORD_LAYOUTS both hold 15 entries, so an index found in the first can
     * select the layout at that index. For example, type 5 sits at index 1, which maps to the cv
     * layout. Several types share one layout, and each type appears once.
     */
    public final static int[] RECORD_LAYOUTS = {
            R.layout.content_chat_record_text,
            R.layout.content_chat_record_cv,
            R.layout.content_chat_record_video,
            R.layout.content_chat_record_cv,
            R.layout.content_chat_record_cv,
            R.layout.content_chat_record_cv,
            R.layout.content_chat_record_cv,
            R.layout.content_chat_record_url,
            R.layout.content_chat_record_text,
            R.layout.content_chat_record_text,
            R.layout.content_chat_record_url,
            R.layout.content_chat_record_image,
            R.layout.content_chat_record_article,
            R.layout.content_chat_record_article,
            R.layout.content_chat_record_article
    };

    /**
     * Linear scan over RECORD_TYPES, so 14 returns true while 13 is absent and returns false.
     */
    public static boolean isRecordType(int type) {
        for (int i = 0; i < RECORD_TYPES.length; i++) {
            if (RECORD_TYPES[i] == type) {
                return true;
            }
        }
        return false;
    }

}
