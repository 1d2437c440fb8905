/*
 * Binds call records for the detail screen with the same status, color and direction rules as
 * TalkRecordAdapter, reusing its secToTime. The label rule is simpler: any type 0 record, or one
 * with an empty title, shows the actor names, whatever its sub value. There is no hidable icon.
 */
package com.elleno.onetalk.fix.talk;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.util.AppUtil;

public class TalkRecordDetailAdapter extends BaseQuickAdapter<TalkRecordInfo, BaseViewHolder> {

    /**
     * Id of the viewing user, compared with each record's sender id.
     */
    private String uid;

    public TalkRecordDetailAdapter(String uid) {
        super(R.layout.item_talk_record_detial);
        this.uid = uid;
    }

    @Override
    protected void convert(BaseViewHolder helper, TalkRecordInfo item) {

        StringBuilder builder = new StringBuilder();
        // Outgoing when the sender id equals uid; only state 4 uses this for the "呼出"/"呼入" text,
        // but the icon below uses it for every state.
        boolean isCallOut = TextUtils.equals(uid, item.getS_from_id());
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
            builder.append(TalkRecordAdapter.secToTime(item.getDuration()));
        }

        // States other than 1 to 4 leave the status empty. setGone takes a visible flag here, so
        // the call-out icon appears only for outgoing calls.
        helper.setText(R.id.tv_actors, (item.getType() == 0) || TextUtils.isEmpty(item.getTitle()) ? item.getActorsName() : item.getTitle())
                .setText(R.id.tv_time, ChatDateTime.getNiceTime(Long.valueOf(item.getCreated())))
                .setText(R.id.tv_status, builder)
                .setTextColor(R.id.tv_actors, item.getState() == 3 ? 0xffff0000 : AppUtil.getResColor(helper.itemView.getResources(), R.color.page_cell_value))
                .setTextColor(R.id.tv_status, AppUtil.getResColor(helper.itemView.getResources(), item.getState() == 1 || item.getState() == 2 ? R.color.title_wrap : R.color.page_cell_value))
                .setGone(R.id.iv_call_out, isCallOut); /**呼出的样式*/
    }

}
