/*
 * Binds call records to list rows. The constructor's uid is compared with each record's sender id
 * to decide whether the call was outgoing. The state code picks the status text: 1 or 2 gives
 * "正在进行", 3 gives "未接听", and 4 gives the direction followed by the duration from secToTime. The
 * state also sets the name and status colors. The static secToTime is reused by
 * TalkRecordDetailAdapter, and isHide controls one extra icon in every row.
 */
package com.elleno.onetalk.fix.talk;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.util.AppUtil;

public class TalkRecordAdapter extends BaseQuickAdapter<TalkRecordInfo, BaseViewHolder> {

    /**
     * Id of the viewing user; a record whose sender id equals it counts as an outgoing call.
     */
    private String uid;
    /**
     * When false the extra icon is shown; when true it is hidden. The new value only shows on rows
     * bound after the change.
     */
    private boolean isHide;

    public TalkRecordAdapter(String uid) {
        super(R.layout.item_talk_record);
        this.uid = uid;
    }

    /**
     * Splits seconds into hours, minutes and seconds; zero or negative input gives "". For
     * example, 3725 gives 1 hour with 125 left, then 2 minutes with 5 left, so "1小时02分05秒". 65
     * gives "1分05秒", and 7 gives "7秒" with no padding.
     */
    public static String secToTime(int time) {
        int hour = 0;
        int minute = 0;
        if (time <= 0)
            return "";
        if (time >= 3600) {
            hour = time / 3600;
            time = time % 3600;
        }
        if (time >= 60) {
            minute = time / 60;
            time = time % 60;
        }
        if (hour > 0) {
            return hour + "小时" + timeFormat(minute) + "分"
                    + timeFormat(time) + "秒";
        }
        if (minute > 0) {
            return minute + "分" + timeFormat(time) + "秒";
        }
        return time + "秒";
    }

    /**
     * Pads 0 to 9 to two digits ("5" becomes "05"); negative values and values of 10 or more are
     * returned unchanged.
     */
    public static String timeFormat(int num) {
        if (num >= 0 && num < 10) {
            return "0" + num;
        }
        return num + "";
    }


    @Override
    protected void convert(BaseViewHolder helper, TalkRecordInfo item) {

        StringBuilder builder = new StringBuilder();
        // TextUtils.equals treats two nulls as equal, so a null uid matches a record with a null
        // sender id.
        boolean isCallOut = TextUtils.equals(uid, item.getS_from_id());
        // States 1/2 and 3/4 never overlap, so at most one text is appended; any other state
        // leaves the status empty.
        if (item.getState() == 1 || item.getState() == 2) {
            builder.append("正在进行");
        }
        if (item.getState() == 3) {
            builder.append("未接听");
        } else if (item.getState() == 4) {
            if (isCallOut) {
                builder.append("呼出");
            } else {
                builder.append("呼入");
            }
            builder.append(secToTime(item.getDuration()));
        }

        // The title is shown only when it is non-empty and the record is not a type 0 record with
        // sub other than 1; otherwise the actor names are shown. Missed calls (state 3) get a red
        // name. In this library setGone takes a visible flag, so the call-out icon shows only for
        // outgoing calls.
        helper.setText(R.id.tv_actors, (item.getType() == 0 && item.getSub() != 1) || TextUtils.isEmpty(item.getTitle()) ? item.getActorsName() : item.getTitle())
                .setText(R.id.tv_time, ChatDateTime.getNiceTime(Long.valueOf(item.getCreated())))
                .setText(R.id.tv_status, builder)
                .setTextColor(R.id.tv_actors, item.getState() == 3 ? 0xffff0000 : AppUtil.getResColor(helper.itemView.getResources(), R.color.page_cell_value))
                .setTextColor(R.id.tv_status, AppUtil.getResColor(helper.itemView.getResources(), item.getState() == 1 || item.getState() == 2 ? R.color.title_wrap : R.color.page_cell_value))
                .setGone(R.id.iv_call_out, isCallOut) /**呼出的样式*/
                .setGone(com.zhihu.matisse.R.id.icon, !isHide);
    }

    /**
     * The id is just the adapter position, so it follows the row slot, not the record.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }
}
