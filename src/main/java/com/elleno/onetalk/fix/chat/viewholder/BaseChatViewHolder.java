/*
 * Supplies the common binding for chat message rows. It resolves the sender's display name and
 * avatar from the chat adapter's member cache, with a team-name prefix for messages that have an
 * origin and a bot marker when flagged. It wires avatar click and long-press callbacks and shows a
 * lazily inflated check box in selection mode. It also provides a gesture-based long-press
 * handler, and the article holders use its static form because they do not extend this class.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Bitmap;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.RoundColorSpan;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.social.chat.ChatAdapter;

public class BaseChatViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used by subclasses and by the touch, click and long-press listeners; it may be null, and
     * only the avatar listeners check for that.
     */
    protected final ChatContentAdapter.Callbacks callbacks;

    private final ImageView avatar;
    private final TextView nickname;
    /**
     * When false, the nickname is shown only for messages that have an origin.
     */
    private final boolean isShowName;

    private ImageView check;

    BaseChatViewHolder(View itemView, boolean isShowName, ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        this.callbacks = callbacks;
        avatar = itemView.findViewById(R.id.iv_avatar);
        nickname = itemView.findViewById(R.id.tv_nickname);
        this.isShowName = isShowName;
    }

    public void bind(final ChatAdapter adapter, final ChatInfo info,
                     boolean isSelecting, boolean isSelected) {
        // Without an adapter, name, avatar and avatar listeners keep whatever an earlier bind set;
        // only the check box is updated.
        if (adapter != null) {
            CharSequence txt = null;
            Bitmap bmp = null;
            if (info.getOrigin() != null) {
                // The origin's member entry is cached on the adapter: a cache miss looks up the
                // user through TeamUtil and stores the result, so later rows reuse it. Index 0
                // holds the name and index 1 the bitmap.
                Object[] dispInfo = adapter.optMember(info.getOrigin());
                if (dispInfo == null) {
                    dispInfo = adapter.addMember(info.getOrigin(), TeamUtil.getUserInfo(info.getOrigin()));
                }
                txt = TeamUtil.wrapTeamName(
                        (String) dispInfo[0], TeamUtil.getTeamName(info.getFrom_uid()));
                bmp = (Bitmap) dispInfo[1];
            }
            if (!isShowName) {
                nickname.setVisibility(
                        info.getOrigin() != null ? View.VISIBLE : View.GONE);
            }
            // Falls back to the sender's member entry whenever txt is still null, which covers
            // every message without an origin.
            if (txt == null) {
                Object[] dispInfo = adapter.getMember(info.getFrom_uid());
                txt = (CharSequence) dispInfo[0];
                bmp = (Bitmap) dispInfo[1];
                // An optional third element equal to Boolean.TRUE marks the sender as a bot and
                // wraps the name in that styling.
                if (dispInfo.length > 2 && Boolean.TRUE.equals(dispInfo[2])) {
                    txt = RoundColorSpan.wrapBot(txt);
                }
            }
            nickname.setText(txt);
            // A member without a bitmap shows the default avatar, so a recycled row does not keep
            // another sender's picture.
            if (bmp == null) {
                avatar.setImageResource(R.drawable.default_avatar_40dp);
            } else {
                avatar.setImageBitmap(bmp);
            }
            if (info.isSelf()) {
                // Cleared for own messages so a listener from a previous bind cannot fire on a
                // recycled row.
                avatar.setOnLongClickListener(null);
            } else {
                avatar.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning false outside group chats leaves the long press unconsumed for
                        // other handlers.
                        if (adapter.isGroup() && callbacks != null) {
                            String uid = info.getFrom_uid();
                            Object[] dispInfo = adapter.getMember(uid);
                            String name = (String) dispInfo[0];
                            callbacks.onAvatarLongClick(uid, name);
                            return true;
                        }
                        return false;
                    }
                });
            }
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callbacks != null) {
                        callbacks.onAvatarClick(info.getFrom_uid(), info.isSelf());
                    }
                }
            });
        }

        if (isSelecting) {
            check = itemView.findViewById(R.id.iv_check_box);
            if (check == null) {
                // The stub id stops resolving after its one inflation, so the lookup above ensures
                // it is inflated only once.
                ViewStub stub = itemView.findViewById(R.id.vs_check_box);
                stub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Queried when tapped so it reflects the current list; a negative value
                        // means the holder is detached and the tap is ignored.
                        int position = getAdapterPosition();
                        if (position >= 0) {
                            callbacks.onSelectClick(position);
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
    }

    /**
     * Instance form used by subclasses, which passes this holder's callbacks.
     */
    void registerLongClickEvent(final View anchor, final ChatInfo info, boolean isSelecting) {
        registerLongClickEvent(anchor, info, callbacks, isSelecting);
    }

    static void registerLongClickEvent(final View anchor, final ChatInfo info,
                                       final ChatContentAdapter.Callbacks callbacks,
                                       final boolean isSelecting) {
        // A new detector and touch listener are created on each call, replacing the previous ones,
        // so the closure always holds the latest message and selection flag.
        GestureDetectorCompat detectorCompat = new GestureDetectorCompat(anchor.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // The tag is set before the selection check, so ctype 0 messages are
                        // marked even in selection mode when the callback is skipped.
                        if (info.getCtype() == 0) {
                            anchor.setTag(R.id.chat_url_long_click, true);
                        }
                        if (isSelecting) {
                            return;
                        }
                        callbacks.onLongClick(anchor, (int) e.getRawX(), (int) e.getRawY(), info);
                    }
                });
        detectorCompat.setIsLongpressEnabled(true);
        anchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // SimpleOnGestureListener returns false by default, so unless the detector reports
                // handling, the touch still reaches the view's own click listener.
                return detectorCompat.onTouchEvent(event);
            }
        });
    }
}
