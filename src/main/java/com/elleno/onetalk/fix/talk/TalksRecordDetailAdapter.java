/*
 * Lists the members of a call, each with an avatar loaded from that user's cache directory and a
 * name. A marker is shown on the member whose id equals the caller set through setCaller.
 */
package com.elleno.onetalk.fix.talk;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;

import java.util.List;

public class TalksRecordDetailAdapter extends BaseQuickAdapter<ActorsInfo, BaseViewHolder> {

    /**
     * Id of the member who started the call; rows bound after setCaller shows the marker on the
     * matching row.
     */
    private String caller;

    private CoreInfo mCoreInfo;

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public TalksRecordDetailAdapter(CoreInfo coreInfo, List<ActorsInfo> data) {
        super(R.layout.item_talk_record_members, data);

        mCoreInfo = coreInfo;
    }

    @Override
    protected void convert(BaseViewHolder helper, ActorsInfo item) {

        ImageView avatar = helper.getView(R.id.iv_avatar);
        // Loads the cached head image for the member's id; the default avatar is used while
        // loading and when the file is missing or fails to load.
        Glide.with(helper.itemView.getContext())
                .load(mCoreInfo.getUserCacheDir(item.getId(), "head/h.png"))
                .placeholder(R.drawable.default_avatar_40dp)
                .error(R.drawable.default_avatar_40dp)
                .dontAnimate()
                .into(avatar);

        // With setGone's visible flag, the caller icon shows only on the row whose id matches
        // caller; if caller is null, a member with a null id would match.
        helper.setText(R.id.tv_name, item.getName())
                .setGone(R.id.iv_caller, TextUtils.equals(caller, item.getId()));
    }

}
