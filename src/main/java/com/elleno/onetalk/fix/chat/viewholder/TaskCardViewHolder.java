/*
 * Renders a task card message in the chat list: a title, body text that may be simplified HTML
 * with remote images, an optional set of action buttons, a share button and an optional icon. The
 * buttons live in a nested RecyclerView. Its adapter is created once per holder and refilled on
 * each bind, and it uses a recycled view pool passed in by the caller. bind reads the "btns" node
 * of the extras and pops back out before reading layout, share and icon. Click listeners and the
 * divider are replaced on every bind because holders are reused.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.TaskCardButtonInfo;
import com.elleno.onetalk.fix.chat.TaskCardButtonsAdapter;
import com.elleno.util.JsonModal;

import java.util.Arrays;

public class TaskCardViewHolder extends RecyclerView.ViewHolder {

    private final TextView mTvTitle;
    private final FrameLayout mFlContent;
    private final RecyclerView mRvButtons;
    private final TextView mTvContent;
    private final ImageView mIvShare;
    private final ImageView mIvIcon;
    /**
     * Stays null until selection mode first inflates the check box from its ViewStub; it is kept
     * afterwards so later binds can hide it.
     */
    private ImageView check;

    private final ChatContentAdapter.Callbacks mCallbacks;
    private TaskCardButtonsAdapter mButtonsAdapter;
    /**
     * The divider currently attached to mRvButtons, kept so the next bind can remove it before
     * adding a new one.
     */
    private RecyclerView.ItemDecoration mDivider;

    public static TaskCardViewHolder newInstance(ViewGroup viewGroup,
            RecyclerView.RecycledViewPool viewPool,
            ChatContentAdapter.Callbacks callbacks) {
        View view = FixCoreView.getScaledLayout(viewGroup.getContext(),
                R.layout.item_chat_task_card, viewGroup);
        return new TaskCardViewHolder(view, viewPool, callbacks);
    }

    private TaskCardViewHolder(View itemView,
            RecyclerView.RecycledViewPool viewPool,
            ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        mCallbacks = callbacks;
        mTvTitle = itemView.findViewById(R.id.tv_title);
        mFlContent = itemView.findViewById(R.id.fl_content);
        mRvButtons = itemView.findViewById(R.id.rv_task_buttons);
        mTvContent = itemView.findViewById(R.id.tv_content);
        mIvShare = itemView.findViewById(R.id.iv_share);
        mIvIcon = itemView.findViewById(R.id.iv_icon);

        // The button list sits inside a list item, so nested scrolling is turned off to keep it
        // from taking scroll gestures from the outer chat list.
        mRvButtons.setHasFixedSize(true);
        mRvButtons.setNestedScrollingEnabled(false);

        mButtonsAdapter = new TaskCardButtonsAdapter(callbacks);
        mRvButtons.setAdapter(mButtonsAdapter);
        // Sharing the pool lets button views be reused across task cards instead of each card
        // inflating its own.
        mRvButtons.setRecycledViewPool(viewPool);
    }

    public void bind(CoreActivity main, final ChatInfo chatInfo, boolean isSelecting, boolean isSelected) {
        if (isSelecting) {
            // The stub is inflated only on the first bind in selection mode. After inflate the
            // stub is gone, so later binds find the inflated check box by id.
            if ((check = itemView.findViewById(R.id.iv_check_box)) == null) {
                ViewStub stub = itemView.findViewById(R.id.vs_check_box);
                stub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative while the item is detached or its
                        // position is pending, and the click is dropped in that case.
                        int pos = getAdapterPosition();
                        if (pos >= 0) {
                            mCallbacks.onSelectClick(pos);
                        }
                    }
                });
            }
            check.setVisibility(View.VISIBLE);
            check.setImageResource(isSelected ? R.drawable.check_on : R.drawable.check_off);
        } else {
            if (check != null) {
                check.setVisibility(View.GONE);
            }
        }

        final JsonModal extra = chatInfo.getExtras();

        mTvTitle.setText(chatInfo.getTitle());

        // For "h5" content, heading tags are flattened before Html.fromHtml. Opening h1–h6 tags
        // are removed, closing ones become line breaks, and a trailing break is trimmed. For
        // example, "<h2>Title</h2>Body" becomes "Title<br>Body" and "<h1>A</h1>" becomes "A".
        if (TextUtils.equals("h5", chatInfo.getFormat()) && chatInfo.getContent() != null) {

            String tmp = chatInfo.getContent().replaceAll("<[Hh][1-6]>", "");
            tmp = tmp.replaceAll("</[Hh][1-6]>", "<br>");
            if (tmp.endsWith("<br>")) tmp = tmp.substring(0, tmp.length() - 4);
            Spanned span = Html.fromHtml(tmp, mImageGetter, null);
            mTvContent.setText(span);
        } else {
            mTvContent.setText(chatInfo.getContent());
        }

        if (extra != null) {
            // asModal("btns") pairs with the pop() calls below, which run before the outer keys
            // layout, share and icon are read.
            if (null != extra.asModal("btns")) {
                // When btns holds a single object rather than a list, its value is taken out and
                // pushed back under a new btns entry. toArray below then reads one button the same
                // way as many.
                if (extra.isObject()) {
                    Object obj = extra.toGeneric();
                    extra.pop();
                    extra.push("btns", true);
                    extra.putNotCast(obj);
                }
                if (extra.length() > 0) {
                    TaskCardButtonInfo[] btns = (TaskCardButtonInfo[]) extra.toArray(TaskCardButtonInfo.class);

                    mButtonsAdapter.setCid(chatInfo.getCid());
                    mButtonsAdapter.setData(Arrays.asList(btns));
                    mRvButtons.setVisibility(View.VISIBLE);
                    extra.pop();
                    int layoutType = extra.optInt("layout");
                    // The holder is reused, so the previous divider is removed first; otherwise
                    // decorations would pile up across binds.
                    if (mDivider != null) mRvButtons.removeItemDecoration(mDivider);
                    // layout 1 stacks buttons in a vertical list. Any other value puts them in one
                    // row, because the grid's span count equals the button count; for example,
                    // three buttons give three columns.
                    if (layoutType == 1) {
                        mRvButtons.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
                        mRvButtons.addItemDecoration(mDivider =
                                new ItemDividerDecoration(itemView.getContext(), LinearLayoutManager.VERTICAL));
                    } else {
                        mRvButtons.setLayoutManager(new GridLayoutManager(itemView.getContext(), mButtonsAdapter.getItemCount()));
                        mRvButtons.addItemDecoration(mDivider =
                                new ItemDividerDecoration(itemView.getContext(), LinearLayoutManager.HORIZONTAL));
                    }
                } else {
                    extra.pop();
                    mRvButtons.setVisibility(View.GONE);
                }
            } else {
                mRvButtons.setVisibility(View.GONE);
            }

            // share defaults to true, so the share button is hidden only when the extras say
            // false.
            if (extra.optBoolean("share", true)) {
                mIvShare.setVisibility(View.VISIBLE);
            } else {
                mIvShare.setVisibility(View.GONE);
            }

            String icon = extra.optString("icon");
            if (!TextUtils.isEmpty(icon)) {
                mIvIcon.setVisibility(View.VISIBLE);
                // Icons not starting with http are treated as paths under the CDN url from the
                // activity settings. For example, "img/a.png" becomes that url plus "/img/a.png".
                if (!icon.startsWith("http")) {
                    CoreInfo coreInfo = main.getSetting();
                    icon = coreInfo.getCdnUrl() + "/" + icon;
                }
                Glide.with(itemView.getContext())
                        .load(icon)
                        .dontAnimate()
                        .into(mIvIcon);
            } else {
                mIvIcon.setVisibility(View.GONE);
            }

        } else {
            // Without extras the card shows no buttons or icon but still offers sharing.
            mRvButtons.setVisibility(View.GONE);
            mIvShare.setVisibility(View.VISIBLE);
            mIvIcon.setVisibility(View.GONE);
        }

        mFlContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Content taps without extras are ignored; otherwise the url extra is sent along
                // with the message cid.
                if (extra != null) {
                    mCallbacks.onUrlClick(chatInfo.getCid(), extra.optString("url"));
                }
            }
        });

        mIvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.onShareTaskCard(chatInfo);
            }
        });

        // The static helper is used here because this holder extends RecyclerView.ViewHolder
        // directly, not the base chat holder.
        BaseChatViewHolder.registerLongClickEvent(mFlContent, chatInfo, mCallbacks, isSelecting);
    }

    /**
     * Supplies placeholders for img tags. getDrawable returns an empty LevelListDrawable at once,
     * and Glide fills it in when the bitmap arrives.
     */
    private Html.ImageGetter mImageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            final LevelListDrawable d = new LevelListDrawable();
            Glide.with(mTvContent.getContext())
                    .load(source)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // scale the image to the available text width, keeping its aspect ratio
                            double drawableWidth = CoreActivity.SCREEN_WIDTH
                                    - mTvContent.getPaddingLeft()
                                    - mTvContent.getPaddingRight()
                                    - 40 * CoreActivity.DEVICE_DENSITY;
                            Drawable drawable = new BitmapDrawable(mTvContent.getResources(), resource);
                            // Level 1 holds the loaded bitmap, which is not drawn until
                            // setLevel(1) below selects it.
                            d.addLevel(1, 1, drawable);
                            double height = resource.getHeight();
                            double width = resource.getWidth();
                            // Height keeps the bitmap's aspect ratio. With SCREEN_WIDTH 1080,
                            // paddings of 20 each and density 3, the width is 1080 - 40 - 120 =
                            // 920, so a 400x200 bitmap gets height 460.
                            double drawableHeight = drawableWidth * (height / width);
                            d.setBounds(0, 0, (int) drawableWidth, (int) drawableHeight);
                            d.setLevel(1);
                            // Setting the same text again makes the TextView measure the span
                            // again with the new drawable bounds.
                            mTvContent.setText(mTvContent.getText());
                        }
                    });

            return d;
        }
    };
}
