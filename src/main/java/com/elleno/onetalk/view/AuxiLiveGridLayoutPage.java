package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.AvatarLoader;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.GridSlideAuxi;
import com.elleno.onetalk.util.HardwareInfoUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.PressImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.YuvImageRenderer;

/**
 * 直播间布局：宫格布局
 */
public class AuxiLiveGridLayoutPage extends AuxiLivePage {

	/**小窗收起/展开按钮*/
	private static final int ID_SPEAKER_SCALE = 771;
	/**小窗*/
	private static final int ID_SUB_VIEW = 769;
	/**结束共享按钮*/
	private static final int ID_STOP_SCREEN = 770;

	/**背景*/
	private static final int ID_VIDEO_BG = 772;
	/**窗口*/
	private static final int ID_SPEAKER_BG = 773;

	/**按钮栏*/
	private LinearLayout btnLinear;
	/**大窗切换后需要刷新渲染层级*/
	private boolean delayRefresh;
	/**小窗拖动时按下的位置*/
	private int dx;
	/**
	 * dx and dy are relative to the small window and are only compared with later event positions
	 * to decide, against a 24 pixel threshold, whether a drag has begun.
	 */
	private int dy;
	/**按下时的屏幕坐标*/
	private int rx;
	/**
	 * The drag offset is measured from these raw screen coordinates, because view-relative
	 * coordinates shift as the window moves under the finger.
	 */
	private int ry;
	/**按下时小窗的边界*/
	private int touchLeft;
	/**
	 * Together with touchLeft these are the bounds at ACTION_DOWN; every move lays the window out
	 * at these bounds plus the clamped offset, so offsets never accumulate between events.
	 */
	private int touchTop;
	private int touchRight;
	private int touchBottom;
	/**大窗的头像背景及共享提示容器*/
	private FrameLayout flSpeaker;
	/**画面锁定按钮*/
	private FrameLayout mLiveLock;
	/**拖动中的视频渲染回调*/
	private VideoRenderer.Callbacks moveCb;
	/**
	 * False until a move passes the threshold; while it stays false, ACTION_UP is treated as a tap
	 * that swaps the large and small windows.
	 */
	private boolean moving;
	
	/**缓存成员最近是否说话*/
	private HashMap<TalkInfo, Long> speakingMap;
	/**记录当前多方通话布局的位置*/
	private int mcuLayoutPosition;

	public AuxiLiveGridLayoutPage(){
		super();
		speakingMap = new HashMap<>();
		// Index 2 is the third entry of the names offered by the more_layout picker;
		// updateAvcLayout replaces it with the chosen index.
		mcuLayoutPosition = 2;
	}
	/**
	 * For "v:" peers the recorded profile is also forgotten and cleared in OneRtc, so isNeedAdjust
	 * no longer compares against it and a later createPeer records a fresh one.
	 */
	@Override
	protected void removePeer(String uid){
		super.removePeer(uid);
		String type = getPeerType(uid);
		if (TextUtils.equals(type, "v:")){
			mProfileMap.remove(uid);
			OneRtc.setProfile(rtcThird,uid,null);// 删除非自己的端
		}
		
	}
	/**
	 * The large window (isSpeaker true) gets "720p" when the play layer is 1 and "480p" otherwise;
	 * the small window always gets "240p".
	 */
	protected String selectProfile4Speaker(boolean isSpeaker){
		if (isSpeaker){
			if (OneRtc.getPlayLayer(rtcThird) == 1){
				return "720p";
			}else {
				return "480p";
			}
		}else {
			return "240p";
		}
	}
	/**
	 * Only on page 0 are the large window (child 0) and small window (child 1) checked, by
	 * matching the tagged talk's subsid; any other stream, or any stream on other pages, gets
	 * "480p" at play layer 1 and "240p" otherwise. Example: at play layer 0 a subsid in the large
	 * window gets "480p", in the small window "240p", in a grid cell "240p".
	 */
	protected String selectProfile(String subsid){
		if (gridAuxi.getPageIndex() == 0){
			FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
			if (flLayout != null) {
				TalkInfo speaker0 = getRemoteTalkByUid(String.valueOf(flLayout.getChildAt(0).getTag()));
				if (TextUtils.equals(speaker0.subsid, subsid)){
					return selectProfile4Speaker(true);
				}
				TalkInfo speaker1 = getRemoteTalkByUid(String.valueOf(flLayout.getChildAt(1).getTag()));
				if (TextUtils.equals(speaker1.subsid, subsid)){
					return selectProfile4Speaker(false);
				}
			}
		}
		
		if (OneRtc.getPlayLayer(rtcThird) == 1){
			return "480p";
		}else {
			return "240p";
		}
	}
	/**
	 * After the base class creates the peer, a "v:" peer gets a profile chosen from the window its
	 * subsid currently occupies; the same value goes into mProfileMap so isNeedAdjust can later
	 * see that the window role changed.
	 */
	@Override
	protected void createPeer(String uid){
		super.createPeer(uid);
		String type = getPeerType(uid);
		if (TextUtils.equals(type, "v:")){
			String profile = selectProfile(getSubSid(uid,true));
			OneRtc.setProfile(rtcThird,uid,profile);
			mProfileMap.put(uid,profile);
		}
	}
	/**
	 * When restoring while the camera combiner is in mode 2, the sharing tip is added back over
	 * the large window.
	 */
	@Override
	protected void restoreFromShrink(){
		super.restoreFromShrink();
		if (cameraCombiner != null && cameraCombiner.getMode() == 2){
			setShareTip(false);
		}
	}
	/**
	 * Only outside meetings, and only when the link is to be reopened, an active screen cast is
	 * stopped and its tip removed.
	 */
	@Override
	protected void stopLink(boolean reopenWhenExit){
		super.stopLink(reopenWhenExit);
		if (reopenWhenExit && !mLive.isMeeting() && isScreenCasting()) {
			cameraCombiner.stopSharing();
			setShareTip(true);
		}
	}

	/**
	 * Every screen-casting branch in this class goes through this check; it is false whenever no
	 * camera combiner exists.
	 */
	private boolean isScreenCasting(){
		return cameraCombiner!=null && cameraCombiner.getMode() == 2;
	}

	/**
	 * Child 1 of the list container is the small window; its name label doubles as the speaking
	 * line while it is collapsed.
	 */
	private void updateSpeaking(){
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		FrameLayout ll = (FrameLayout) flLayout.getChildAt(1);
		updateSpeaking(ll);
	}

	/**
	 * Builds the label from the distinct names in speakingMap joined by ";", in HashMap iteration
	 * order. Example: keys named "x", "x" and "y" give "正在讲话：x;y" or "正在讲话：y;x". In avc sessions
	 * the label is left alone, matching the collapse handler, which keeps the talk name there.
	 */
	private void updateSpeaking(FrameLayout ll) {
		if (ll==null || mLive.getSession().optBoolean("avc")) {
			return;
		}
		List<String> userNames = new ArrayList<>(speakingMap.size());
		for (TalkInfo talkInfo : speakingMap.keySet()) {
			if (!userNames.contains(talkInfo.name)) {
				userNames.add(talkInfo.name);
			}
		}
		TextView tvName = (TextView) ll.getChildAt(1);
		tvName.setText(String.format("正在讲话：%s", TextUtils.join(";", userNames)));
	}

	/**
	 * Three independent updates: the speaking list while the small window is collapsed, the level
	 * bar of whichever page-0 window shows ti, and the level bar of the local talk's grid cell.
	 */
	@Override
	protected void onUpdateAudioLevel(TalkInfo ti, int level) {
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		// 布局未创建时直接返回
		if (flLayout == null) {return;}
		FrameLayout ll = (FrameLayout) flLayout.getChildAt(1);
		boolean changed = false;
		// speakingMap is only maintained while the small window is collapsed; its values are the
		// timeCount at which speaking was first seen.
		if (isHideSmallSpeaker(ll)) {
			if (level > 0) {
				if (!speakingMap.containsKey(ti)) {
					speakingMap.put(ti, timeCount);
					changed = true;
				}
			}else{
				// Removal needs timeCount to have moved past the stored start, so a zero level
				// arriving in the same tick as the first positive one does not clear the entry at
				// once.
				if (speakingMap.containsKey(ti) && timeCount > speakingMap.get(ti)){
					speakingMap.remove(ti);
					changed = true;
				}
			}

			if (changed){
				ll = (FrameLayout) flLayout.getChildAt(1);
				updateSpeaking(ll);
			}
		}
		// Only the first two children are searched; the bar is child 1 of the ID_MUTE container,
		// animated through the ProgressAnimation kept in its tag when there is one and set
		// directly otherwise.
		if(gridAuxi.getPageIndex() == 0) {
			for (int i = 0; i < 2; i++) {
				FrameLayout fl = (FrameLayout) flLayout.getChildAt(i);
				if (fl != null && TextUtils.equals(String.valueOf(fl.getTag()), ti.uid)) {
					FrameLayout fl2 = (FrameLayout) fl.findViewById(TalkInfo.ID_MUTE);
					if (fl2 != null) {
						ProgressBar pb = (ProgressBar) fl2.getChildAt(1);
						if (pb != null) {
							if (pb.getTag() != null) {
								ProgressAnimation pa = (ProgressAnimation) pb.getTag();
								pa.setProgress(level);
								pb.startAnimation(pa);
							} else {
								pb.setProgress(level);
							}
						}
					}
					break;
				}
			}
		}

		// 本地用户在宫格页时更新麦克风旁的音量显示
		if (ti == getLocalTalk()) {
			if (ti.cb != null && ti.hd != null) {
				View localVideoView = (View) ti.cb;

				if (localVideoView.getTag() != null && localVideoView.getTag() != ti.hd) {
					FrameLayout frameLayout = (FrameLayout) localVideoView.getTag();

					if (frameLayout != null && getTalkViewPosition(frameLayout) > 2) {
						FrameLayout fl2 = (FrameLayout) frameLayout.findViewById(TalkInfo.ID_MUTE);
						if (fl2 != null) {
							ProgressBar pb = (ProgressBar) fl2.getChildAt(1);
							if (pb != null) {
								if (pb.getTag() != null) {
									ProgressAnimation pa = (ProgressAnimation) pb.getTag();
									pa.setProgress(level);
									pb.startAnimation(pa);
								} else {
									pb.setProgress(level);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True only for child 1 whose child 4, the collapse arrow, carries a tag; onClick stores the
	 * expanded width and height there when collapsing and clears it when expanding.
	 */
	private boolean isHideSmallSpeaker(FrameLayout ll) {
		return getTalkViewPosition(ll) == 1 && ll.getChildAt(4) != null && ll.getChildAt(4).getTag() != null;
	}
	/**
	 * Sets the play layer, then for every subscribed video peer that already has a remote stream
	 * removes the peer whenever selectProfile now yields a profile different from the recorded
	 * one.
	 */
	@Override
	protected void changeResolution(int type) {
		int playLayer = type;
		OneRtc.setPlayLayer(rtcThird,playLayer);

		for (String key : videoPeers.keySet()) {
			String connectId = getPeerId("v:", key, key);
			if (RtcUtil.containsPeer(connectId)){
				MediaStream mediaStream = RtcUtil.getRemoteMediaStream(connectId);
				if (mediaStream!=null){
					String profile = selectProfile(key);
					if (isNeedAdjust(key,profile)) {
						removePeer(connectId);
					}
				}
			}
		}
	}

	/**
	 * Runs with isOpeningDrawpad set: it optionally posts one liveBack per open top view,
	 * dismisses both link dialogs, turns off local video, and removes every remote video peer
	 * while showing dimmed avatars in their place.
	 */
	@Override
	protected void removeAllVideoStreams(boolean isBack) {
		isOpeningDrawpad = true;
		if (isBack){
			int sliderShowCount = main.baseLayout.getTopList().size();
			for (int i = 0; i < sliderShowCount; i++){
				main.baseLayout.post(null, "$t.liveBack");
			}
		}
		if (autoLinkDialog != null && autoLinkDialog.isShowing()) {
			autoLinkDialog.dismiss();
		}
		if (positiveLinkDialog != null && positiveLinkDialog.isShowing()) {
			positiveLinkDialog.dismiss();
		}
		// 打开画板时，移除自己的画面，继续用音频
		if (talkInfos.contains(getLocalTalk())) {
			// The local talk keeps its audio; only video is switched off and its avatar shown at
			// 0.2 alpha.
			rtcThird.setVideo(false);
			getLocalTalk().head(true, 0.2f);
			toggleHead(getLocalTalk().hd, true);
		}
		Iterator<Map.Entry<String, String>> iterable = videoPeers.entrySet().iterator();
		String subsid;
		TalkInfo talkInfo;
		while (iterable.hasNext()) {
			subsid = iterable.next().getKey();
			talkInfo = getRemoteTalk(subsid);
			if (talkInfo == null) {
				continue;
			}
			talkInfo.head(true, 0.2f);
			toggleHead(talkInfo.hd, true);
			// Removing through the iterator keeps the entrySet iteration valid; entries without a
			// TalkInfo are skipped and stay in videoPeers.
			iterable.remove();
			removePeer(getPeerId("v:", subsid, subsid));
		}
		// On page 0 the large window's avatar background (child 0) and, when present, its second
		// child are dimmed too; the close_drawpad and close_lite_app messages set them back to
		// 1.0.
		if (gridAuxi.getPageIndex() == 0){
			flSpeaker.getChildAt(0).setAlpha(0.2f);
			if (flSpeaker.getChildCount() > 1) {
				flSpeaker.getChildAt(1).setAlpha(0.2f);
			}
		}
		
	}

	private FrameLayout mSubtitleBtn;
	/**
	 * Posted through TaskDispatcher; the button is built once, inserted at index 0 of btnLinear,
	 * and afterwards only toggled between VISIBLE and INVISIBLE by whether the session's
	 * subtitleFlag is 1. Returns at once until initComponent has created btnLinear.
	 */
	private void updateSubtitleBtn() {
		if (btnLinear == null){
			return;
		}
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				int show = mLive.getSession().optInt("subtitleFlag");
				if (show == 1) {
					if (mSubtitleBtn == null) {
						mSubtitleBtn = new FrameLayout(main);
						mSubtitleBtn.setBackgroundResource(R.drawable.bg_live_input);
						mSubtitleBtn.setOnClickListener(AuxiLiveGridLayoutPage.this);

						TextView tvText = new TextView(mSubtitleBtn.getContext());
						tvText.setGravity(Gravity.CENTER);
						tvText.setTextColor(Color.WHITE);
						tvText.setText("字幕");

						mSubtitleBtn.addView(tvText);

						// A one-pixel line rotated by 50 degrees across the button; onClick shows
						// it while subtitles are hidden.
						View vError = new View(mSubtitleBtn.getContext());
						vError.setBackgroundColor(Color.parseColor("#9F938F"));
						vError.setRotation(50f);
						vError.setVisibility(View.INVISIBLE);
						FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, core.getScaledSize(1));
						flp.gravity = Gravity.CENTER;
						mSubtitleBtn.addView(vError, flp);

						int len = core.getScaledSize(40);
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(len, len);
						llp.rightMargin = core.getScaledSize(8);
						btnLinear.addView(mSubtitleBtn, 0,llp);
					}
					// On the change to visible the subtitle block is repositioned with its
					// measured height, since the button row moves up with it.
					if (mSubtitleBtn.getVisibility() != View.VISIBLE) {
						mSubtitleBtn.setVisibility(View.VISIBLE);
						if (llSubtitles != null && llSubtitles.getVisibility() == View.VISIBLE) {
							adjustSubtitleElement(llSubtitles.getMeasuredHeight());// 调整字幕位置
						}
					}
				} else {
					if (mSubtitleBtn != null && mSubtitleBtn.getVisibility() != View.INVISIBLE) {
						mSubtitleBtn.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	@Override
	protected void updateSubtitles() {
		super.updateSubtitles();
		updateSubtitleBtn();
	}

	/**
	 * btnLinear's tag holds its original bottomMargin while subtitles push it up; the margin is
	 * restored from the tag first, so repeated calls do not add up. Example: original 56, height
	 * 100 and 8 scaled units give 164; a later call with 120 gives 184, and height 0 restores 56
	 * and clears the tag.
	 */
	@Override
	protected void adjustSubtitleElement(int height) {
		super.adjustSubtitleElement(height);

		if(btnLinear != null){
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) btnLinear.getLayoutParams();
			Object oldMargin = btnLinear.getTag();
			if (oldMargin != null){
				llp.bottomMargin = ((Number) oldMargin).intValue();
			}
			if (height > 0){
				if (oldMargin == null){
					btnLinear.setTag(llp.bottomMargin);
				}
				llp.bottomMargin += height + core.getScaledSize(8);
			}else if (oldMargin != null){
				btnLinear.setTag(null);
			}
			btnLinear.setLayoutParams(llp);
		}
	}

	@Override
	protected void onToggleView(boolean isShow) {
		if(btnLinear != null) {
			btnLinear.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Pans the zoomed large-window renderer only, and only while it is scaled above 1. The base
	 * size comes from gridAuxi, recorded by onScaleSpeaker when scaleFactor is 0.
	 */
	@Override
	protected void onScrollSpeaker(float distanceX, float distanceY) {
		if(gridAuxi.getPageIndex() != 0){
			return;
		}

		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		if(flLayout == null){
			return;
		}

		FrameLayout talkLayout = (FrameLayout) flLayout.getChildAt(0);
		if(talkLayout == null){
			return;
		}
		String uid = String.valueOf(talkLayout.getTag());
		if(TextUtils.isEmpty(uid)){
			return;
		}
		TalkInfo talkInfo = getRemoteTalkByUid(uid);
		if(talkInfo == null){
			return;
		}
		View view = (View) talkInfo.cb;
		float offsetX = 0;
		float offsetY = 0;
		// Positive distances move the view left or up, since the translation is reduced by the
		// offset; each offset is clamped so an edge stops at the screen edge.
		if(view.getScaleX() > 1.0f || view.getScaleY() > 1.0f){
			//只处理放大后的
			//缩放后的宽高
			float scaleWidth = gridAuxi.getVideoWidth() * view.getScaleX();
			float scaleHeight = gridAuxi.getVideoHeight() * view.getScaleY();
			//成员窗口在屏幕上的位置
			int[] viewLocationOnScreen = new int[2];
			view.getLocationOnScreen(viewLocationOnScreen);
			//放大区域在屏幕上的位置
			int left = viewLocationOnScreen[0];
			int top = viewLocationOnScreen[1];
			int right = left + (int) scaleWidth;
			int bottom = top + (int) scaleHeight;

			// Content narrower than the screen may travel until its edge meets the screen edge.
			// Example: left 100 and distanceX 30 give offset 30; distanceX 150 is clamped to 100,
			// leaving left at 0.
			if(scaleWidth < main.getScreenWidth()){
				if(distanceX > 0){
					float areaLeft = left;
					float use = Math.abs(areaLeft);
					if(areaLeft < 0){
						distanceX -= use;
					}
					if(Math.abs(distanceX) > use){
						offsetX = use;
					}else {
						offsetX = distanceX;
					}
				}else {
					float areaLeft = main.getScreenWidth() - right;
					float use = Math.abs(areaLeft);
					if(areaLeft < 0){
						distanceX -= use;
					}
					if(Math.abs(distanceX) > use){
						offsetX = -use;
					}else {
						offsetX = distanceX;
					}
				}
			}else {
				// Content wider than the screen may travel until a gap would appear. Example:
				// right edge 50 pixels past the screen and distanceX 80 give offset 50, so the
				// right edges meet.
				if(distanceX < 0){
					float areaLeft = -left;
					float use = Math.abs(areaLeft);
					if(areaLeft < 0){
						distanceX -= use;
					}
					if(Math.abs(distanceX) > use){
						offsetX = -use;
					}else {
						offsetX = distanceX;
					}
				}else {
					float areaLeft = right - main.getScreenWidth();
					float use = Math.abs(areaLeft);
					if(areaLeft < 0){
						distanceX -= use;
					}
					if(Math.abs(distanceX) > use){
						offsetX = use;
					}else {
						offsetX = distanceX;
					}
				}
			}

			// The vertical case repeats the horizontal rules with top, bottom and screen height.
			if(scaleHeight < main.getScreenHeight()){
				if(distanceY > 0){
					float areaTop = top;
					float use = Math.abs(areaTop);
					if(areaTop < 0){
						distanceY -= use;
					}
					if(Math.abs(distanceY) > use){
						offsetY = use;
					}else {
						offsetY = distanceY;
					}
				}else {
					float areaTop = main.getScreenHeight() - bottom;
					float use = Math.abs(areaTop);
					if(areaTop < 0){
						distanceY -= use;
					}
					if(Math.abs(distanceY) > use){
						offsetY = -use;
					}else {
						offsetY = distanceY;
					}
				}
			}else {
				if(distanceY < 0){
					float areaRight = -top;
					float use = Math.abs(areaRight);
					if(areaRight < 0){
						distanceY -= use;
					}
					if(Math.abs(distanceY) > use){
						offsetY = -use;
					}else {
						offsetY = distanceY;
					}
				}else {
					float areaRight = bottom - main.getScreenHeight();
					float use = Math.abs(areaRight);
					if(areaRight < 0){
						distanceY -= use;
					}
					if(Math.abs(distanceY) > use){
						offsetY = use;
					}else {
						offsetY = distanceY;
					}
				}
			}
			// Translations are cumulative; they return to 0 together with the scale in
			// onScaleSpeaker, onDoubleClick, toggleHead, updateVideoView and the small-window tap.
			view.setTranslationX(view.getTranslationX() - offsetX);
			view.setTranslationY(view.getTranslationY() - offsetY);
		}
	}

	/**
	 * scaleFactor carries three meanings: 0 records the renderer's measured size as the zoom base
	 * once, -1 ends a gesture and normalises the result, and any other value multiplies the
	 * current scale around the given focus. Only a remote talk in the large window on page 0 is
	 * affected.
	 */
	@Override
	protected void onScaleSpeaker(float scaleFactor, float scaleX, float scaleY) {
		if(gridAuxi.getPageIndex() != 0){
			return;
		}

		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		if(flLayout == null){
			return;
		}

		FrameLayout talkLayout = (FrameLayout) flLayout.getChildAt(0);
		if(talkLayout == null){
			return;
		}
		String uid = String.valueOf(talkLayout.getTag());
		if(TextUtils.isEmpty(uid)){
			return;
		}
		TalkInfo talkInfo = getRemoteTalkByUid(uid);
		if(talkInfo == null || talkInfo.cb == null){
			return;
		}
		View view = (View) talkInfo.cb;

		// The base size stays until a reset sets it back to 0, so later gestures keep the size
		// measured before zooming began.
		if(scaleFactor == 0){
			if(gridAuxi.getVideoWidth() == 0 || gridAuxi.getVideoHeight() == 0){
				//初次双击时，记录视频宽高
				gridAuxi.setVideoSize(view.getMeasuredWidth(), view.getMeasuredHeight());
			}
			return;
		}else if(scaleFactor == -1){
			// Ending at or below 1 on either axis resets scale, translation and base size;
			// clearing the base size also clears what onDoubleClick checks.
			if(view.getScaleX() <= 1.0f || view.getScaleY() <= 1.0f){
				//未放大时还原
				view.setScaleX(1.0f);
				view.setScaleY(1.0f);
				view.setTranslationX(0.0f);
				view.setTranslationY(0.0f);
				gridAuxi.setVideoSize(0, 0);
				return;
			}
			// Scale is capped at 3 on both axes; the edge correction below is skipped in that
			// case.
			if(view.getScaleX() > 3.0f || view.getScaleY() > 3.0f){
				//最大缩放限制
				view.setScaleX(3.0f);
				view.setScaleY(3.0f);
				return;
			}

			//当前缩放后的宽高
			float scaleWidth = gridAuxi.getVideoWidth() * view.getScaleX();
			float scaleHeight = gridAuxi.getVideoHeight() * view.getScaleY();
			//成员窗口在屏幕上的位置
			int[] viewLocationOnScreen = new int[2];
			view.getLocationOnScreen(viewLocationOnScreen);
			//放大区域在屏幕上的位置
			int left = viewLocationOnScreen[0];
			int top = viewLocationOnScreen[1];
			int right = left + (int) scaleWidth;
			int bottom = top + (int) scaleHeight;

			// Each axis larger than the screen is shifted so no gap shows at either edge. Example:
			// scaled width 1600, screen 1080 and left 20 shift by -20; a right edge at 1000 would
			// shift by +80.
			if(scaleWidth > main.getScreenWidth()){
				if(left > 0){
					view.setTranslationX(view.getTranslationX()- left);
				}
				if(right < main.getScreenWidth()){
					view.setTranslationX(view.getTranslationX() + (main.getScreenWidth() - right));
				}
			}

			if(scaleHeight > main.getScreenHeight()){
				if(top > 0){
					view.setTranslationY(view.getTranslationY()- top);
				}
				if(bottom < main.getScreenHeight()){
					view.setTranslationY(view.getTranslationY() + (main.getScreenHeight() - bottom));
				}
			}
			return;
		}

		//横屏且初始窗口为竖向时，按视频宽度换算缩放原点。
		//竖屏且初始窗口为横向时，按视频高度换算缩放原点。
		if(gridAuxi.isPageLandscape()){
			// In landscape with a portrait renderer the focus x is mapped from page width to
			// renderer width and offset by half the width of gridAuxi's getViewEx view.
			if(gridAuxi.getVideoWidth() < gridAuxi.getVideoHeight() && gridAuxi.getViewEx() != null){
				scaleX = gridAuxi.getVideoWidth() * scaleX / gridAuxi.getPageWidth() - gridAuxi.getViewEx().getMeasuredWidth() / 2;
			}
		}else {
			// In portrait with a landscape renderer the focus y is mapped from page height to
			// renderer height. Example: renderer height 720, page height 2000 and focus 1000 give
			// pivot 360.
			if(gridAuxi.getVideoWidth() > gridAuxi.getVideoHeight()){
				scaleY = gridAuxi.getVideoHeight() * scaleY / gridAuxi.getPageHeight();
			}
		}
		// The pivot follows each gesture step, so zooming stays anchored under the fingers while
		// the scale compounds.
		view.setPivotX(scaleX);
		view.setPivotY(scaleY);
		view.setScaleX(view.getScaleX() * scaleFactor);
		view.setScaleY(view.getScaleY() * scaleFactor);
	}

	/**
	 * The tip is a black LinearLayout added last in flSpeaker; removal only inspects the last
	 * child, so the tip has to stay the last view there. Its stop button carries ID_STOP_SCREEN
	 * and reports to onClick, which stops sharing.
	 */
	private void setShareTip(boolean isRemove) {
		if (isRemove) {
			View childAt = flSpeaker.getChildAt(flSpeaker.getChildCount() - 1);
			if (childAt instanceof LinearLayout) {
				flSpeaker.removeView(childAt);
			}
		} else {
			LinearLayout llTip = new LinearLayout(flSpeaker.getContext());
			llTip.setOrientation(LinearLayout.VERTICAL);
			llTip.setGravity(Gravity.CENTER);

			llTip.setBackgroundColor(Color.BLACK);

			TextView tvText = new TextView(llTip.getContext());
			tvText.setGravity(Gravity.CENTER);
			tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tvText.setTextColor(Color.WHITE);
			tvText.setText("您正在共享屏幕");

			llTip.addView(tvText);

			LinearLayout llStop = new LinearLayout(llTip.getContext());
			// onTouch finds this button by id and onTap as the tip's last child, to forward taps
			// that reach the page first.
			llStop.setId(ID_STOP_SCREEN);
			llStop.setOrientation(LinearLayout.VERTICAL);
			llStop.setGravity(Gravity.CENTER);

			llStop.setOnClickListener(this);

			ImageView ivScreen = new ImageView(llStop.getContext());
			ivScreen.setImageResource(R.drawable.live_screen_share_big);
			int padding = core.getScaledSize(10);
			ivScreen.setPadding(padding, padding, padding, padding);

			int len = core.getScaledSize(96);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(len, len);

			llStop.addView(ivScreen, llp);

			TextView tvStop = new TextView(llStop.getContext());
			tvStop.setGravity(Gravity.CENTER);
			tvStop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tvStop.setTextColor(Color.WHITE);
			tvStop.setText("结束共享");

			llStop.addView(tvStop);

			llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llp.topMargin = core.getScaledSize(24);
			llTip.addView(llStop, llp);

			flSpeaker.addView(llTip);
		}
	}

	/**
	 * Updates the mic icon, its red or white tint and the level bar of whichever page-0 window
	 * shows ti; a muted talk is also dropped from the speaking list of a collapsed small window.
	 */
	@Override
	protected void setSpeakerMic(TalkInfo ti){
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		for (int i = 0; i < 2; i++){
			FrameLayout fl = (FrameLayout) flLayout.getChildAt(i);
			if (TextUtils.equals(String.valueOf(fl.getTag()), ti.uid)){
				FrameLayout fl2 = (FrameLayout) fl.findViewById(TalkInfo.ID_MUTE);
				ImageView iv = (ImageView) fl2.getChildAt(0);
				iv.setImageResource(ti.mute ? R.drawable.live_mic_mute: R.drawable.live_mic);
				iv.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
				fl2.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE: View.VISIBLE);
				break;
			}
		}
		FrameLayout ll = (FrameLayout) flLayout.getChildAt(1);
		if (isHideSmallSpeaker(ll) && ti.mute) {
				speakingMap.remove(ti);
				updateSpeaking(ll);
		}
	}

	/**添加多方通话布局按钮*/
	protected void addMoreLayoutBtn() {
		// The button is created once, found again through its "more_layout" tag and placed right
		// of iv_shrink; onClick recognises it by the same tag.
		if (!mLive.isMeeting()) {return;}

		RelativeLayout rlTop = (RelativeLayout) core.findViewById(R.id.fl_meeting);

		FrameLayout flMoreLayout = (FrameLayout) rlTop.findViewWithTag("more_layout");
		if (flMoreLayout == null) {
			flMoreLayout = new FrameLayout(rlTop.getContext());
			flMoreLayout.setTag("more_layout");
			flMoreLayout.setOnClickListener(this);
			PressImageView pivClose = new PressImageView(flMoreLayout.getContext());
			pivClose.setImageResource(R.drawable.meeting_layout);
			int len = core.getScaledSize(22);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(len, len, Gravity.CENTER);
			flMoreLayout.addView(pivClose, flp);

			int btnLen = core.getScaledSize(48);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(btnLen, btnLen);
			rllp.addRule(RelativeLayout.RIGHT_OF, R.id.iv_shrink);
			rllp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlTop.addView(flMoreLayout, rllp);
		}else {
			if (flMoreLayout.getVisibility() == View.GONE){
				flMoreLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * btnLinear is added once inside the large window's cell at its bottom right; the lock button
	 * is inserted at index 0 once there are talks, and the subtitle button later also goes to
	 * index 0, left of it. mLiveLock's tag is null while unlocked and 1 while locked.
	 */
	protected void initComponent() {
		if (btnLinear == null) {
			btnLinear = new LinearLayout(main);

			FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
			FrameLayout fl = (FrameLayout) flLayout.getChildAt(0);
			FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.BOTTOM);
			int offset = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
			llp.rightMargin = offset * 2;
			llp.bottomMargin = core.getScaledSize(56);
			fl.addView(btnLinear, llp);
		}
		// adjustSpeaker, onDoubleClick and removeTalkUser use mLiveLock directly, so they rely on
		// this having run with at least one talk.
		if (talkInfos.size() > 0 && mLiveLock == null) {
			mLiveLock = new FrameLayout(main);
			mLiveLock.setBackgroundResource(R.drawable.bg_live_input);
			mLiveLock.setVisibility(talkInfos.size() > 0 ? View.VISIBLE : View.INVISIBLE);
			mLiveLock.setOnClickListener(this);

			ImageView iv = new ImageView(mLiveLock.getContext());
			iv.setImageResource(R.drawable.live_unlock);
			int padding = core.getScaledSize(5);
			iv.setPadding(padding, padding, padding, padding);

			mLiveLock.addView(iv);

			int len = core.getScaledSize(40);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(len, len);

			btnLinear.addView(mLiveLock, 0 ,llp);
		}

		if (mLive.isMeeting()){
			updateSubtitleBtn();
			if (mLive.getSession().optBoolean("avc")) {
				// 显示多方通话布局按钮
				addMoreLayoutBtn();
			}
		}
	}


	/**
	 * Swaps the slot data (xp, yp, wp, hp) of two talks, resizes their cells to the swapped slots,
	 * re-renders grid renderers and finally swaps the cell views in their parents, so child order
	 * keeps matching talkInfos order.
	 */
	@Override
	protected void reorderLayout(TalkInfo ti1, TalkInfo ti2) {
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);

		// With only the large and small windows there are no grid cells to swap.
		if (flLayout.getChildCount() <= 2){
			return;
		}

		int xp = ti1.xp;
		int yp = ti1.yp;
		int wp = ti1.wp;
		int hp = ti1.hp;
		ti1.xp = ti2.xp;
		ti1.yp = ti2.yp;
		ti1.wp = ti2.wp;
		ti1.hp = ti2.hp;
		ti2.xp = xp;
		ti2.yp = yp;
		ti2.wp = wp;
		ti2.hp = hp;

		// 本地用户没有设置画面
		if (ti2.hd == null) {
			return;
		}

		if (ti1.hd != null && ti2.hd != null){
			// Cells are one scaled pixel smaller than their slot so the dark backing behind them
			// shows as a separator.
			FrameLayout.LayoutParams llph1 = (FrameLayout.LayoutParams) ti1.hd.getLayoutParams();
			FrameLayout.LayoutParams llpc2 = (FrameLayout.LayoutParams) ti2.hd.getLayoutParams();

			//减1个像素留出分割
			llph1.width = ti1.wp - core.getScaledSize(1);
			llph1.height = ti1.hp - core.getScaledSize(1);
			llph1.leftMargin = ti1.xp;
			llph1.topMargin = ti1.yp;

			llpc2.width = ti2.wp - core.getScaledSize(1);
			llpc2.height = ti2.hp - core.getScaledSize(1);
			llpc2.leftMargin = ti2.xp;
			llpc2.topMargin = ti2.yp;

			ti1.hd.setLayoutParams(llph1);
			ti2.hd.setLayoutParams(llpc2);
		}
		// Renderers tagged with a grid cell (position above 1) are re-laid out at the new size;
		// renderers in the two page-0 windows are left as they are.
		if (ti1.cb != null){
			FrameLayout talkView = (FrameLayout) (((View) ti1.cb).getTag());
			if (getTalkViewPosition(talkView) > 1){
				updateVideoView(ti1);
			}
		}
		if (ti2.cb != null){
			FrameLayout talkView = (FrameLayout) (((View) ti2.cb).getTag());
			if (getTalkViewPosition(talkView) > 1){
				updateVideoView(ti2);
			}
		}
		ViewGroup vp1 = (ViewGroup) ti1.hd.getParent();
		ViewGroup vp2 = (ViewGroup) ti2.hd.getParent();
		if (vp2 == null){
			return;
		}
		int idx1 = vp1.indexOfChild(ti1.hd);
		int idx2 = vp2.indexOfChild(ti2.hd);

		// Within one parent the higher index is removed first, so the lower index still points at
		// the right child, and the lower slot is refilled first. Example: idx1 5 and idx2 3 remove
		// 5, then 3, put ti1's cell at 3 and ti2's cell at 5.
		if (vp1 == vp2) {
			if (idx2 < idx1) {
				vp1.removeViewAt(idx1);
				vp2.removeViewAt(idx2);
				vp2.addView(ti1.hd, idx2);
				vp1.addView(ti2.hd, idx1);
			} else {
				vp2.removeViewAt(idx2);
				vp1.removeViewAt(idx1);
				vp1.addView(ti2.hd, idx1);
				vp2.addView(ti1.hd, idx2);
			}
		}else{
			vp1.removeViewAt(idx1);
			vp2.removeViewAt(idx2);
			vp2.addView(ti1.hd, idx2);
			vp1.addView(ti2.hd, idx1);
		}
	}

	/**
	 * Chooses which talks fill the large and small windows after a stream-order change. idx comes
	 * from adjustUserTalkLayout and reflects where the local stream sits in the order; inside, -1
	 * marks a non-meeting whose local talk has no renderer.
	 */
	private void adjustSpeaker(int idx) {
		// Runs only when there are more talks than the windows hold: above 2 in meetings,
		// otherwise above 2, or above 1 when the local talk has no renderer.
		if ((mLive.isMeeting() && talkInfos.size() > 2) || (!mLive.isMeeting() && talkInfos.size() > (getLocalTalk().cb == null ? 1 : 2))) {
			FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);

			FrameLayout flSpeaker0 = (FrameLayout) flLayout.getChildAt(0);
			FrameLayout flSpeaker1 = (FrameLayout) flLayout.getChildAt(1);

			String speaker0tag = String.valueOf(flSpeaker0.getTag());
			String speaker1tag = String.valueOf(flSpeaker1.getTag());

			// In meetings the candidate is the local talk unless idx is positive, then
			// talkInfos[1] with pos 1; outside meetings it is always talkInfos[0].
			TalkInfo info0 = getLocalTalk();

			int pos = 0;
			if (mLive.isMeeting()) {
				if (idx > 0) {
					info0 = talkInfos.get(1);
					pos = 1;
				}
			}else {
				if (info0.cb == null) {
					idx = -1;
				}
				info0 = talkInfos.get(0);
			}
			// 投屏时只有变1对1
			if(isScreenCasting()){
				// While casting only the small window changes, and the local talk is never put
				// there: the talk after pos takes its place.
				setSpeakerInfo(info0 == getLocalTalk() ? talkInfos.get(pos + 1) : info0, false);
				return;
			}
			// 共享屏幕时，自动锁定布局
			if (subStreams != null && subStreams.size() > 0) {
				// With shared screens present, a share is kept in a window and the layout gets
				// locked; the local talk is passed over as candidate unless a share already
				// occupies a window.
				boolean hasShareTag = speaker0tag.startsWith("share_") || speaker1tag.startsWith("share_");
				if (!hasShareTag && info0 == getLocalTalk()) {
					pos++;
					info0 = talkInfos.get(pos);
				}

				// A share already in the large window stays; the small window gets the candidate,
				// or the local or next talk if the candidate is that share, and the windows switch
				// when the candidate is the large one.
				if (speaker0tag != null && speaker0tag.startsWith("share_")) {
					// 共享在大窗
					if (speaker1tag == null || !speaker1tag.startsWith("share_")) {
						if (TextUtils.equals(info0.uid, speaker0tag)) {
							if (idx == 1) {
								info0 = getLocalTalk();
							} else {
								info0 = talkInfos.get(pos + 1);
							}
						}
						if (!TextUtils.equals(info0.uid, speaker1tag)) {
							if (TextUtils.equals(info0.uid, speaker0tag)) {
								switchSpeaker(flLayout);
							} else {
								setSpeakerInfo(info0, false);
							}
						}
					}
				} else if (mLiveLock.getTag() == null) {
					// Unlocked and no share on screen: the candidate goes to the large window,
					// switching windows when it sits in the small one; when it was in the small
					// window, the local or next talk is chosen instead.
					if (TextUtils.equals(info0.uid, speaker1tag)) {
						if (idx == pos){
							info0 = getLocalTalk();
						}else if(idx != -1) {
							info0 = talkInfos.get(pos+1);
						}
					}
					if (!TextUtils.equals(info0.uid, speaker0tag)) {
						if (TextUtils.equals(info0.uid, speaker1tag)) {
							switchSpeaker(flLayout);
						} else {
							setSpeakerInfo(info0, true);
						}
					}
				} else if (!hasShareTag) {
					// Locked and no share on screen: the candidate still takes the large window
					// and the small window gets the local talk or the next talk in order.
					setSpeakerInfo(info0, true);
					String speakUid = info0.uid;
					if (idx == 1) {
						info0 = getLocalTalk();
					} else {
						pos++;
						info0 = talkInfos.get(pos);
					}
					if (TextUtils.equals(info0.uid, speakUid) && idx != -1) {
						info0 = talkInfos.get(pos + 1);
					}
					if (!TextUtils.equals(info0.uid, speaker1tag)) {
						setSpeakerInfo(info0, false);
					}
				}
				// 如果不是恢复共享屏幕，则必须展示共享屏幕画面，且锁定画面
				if (!hasShareTag) {
					// Only when no share was already on screen does the view jump to page 0 and
					// lock through performClick, which also flips the lock icon.
					gridAuxi.moveToIndex(0);
					if (mLiveLock.getTag() == null) {
						mLiveLock.performClick();
					}
				}
				return;
			}

			// Unlocked: the candidate takes the large window and speaker0tag is updated so the
			// checks below see the new occupant; the small-window candidate is then the local talk
			// when idx is 1, otherwise the talk after pos. When locked the large window is
			// untouched.
			if (mLiveLock.getTag() == null) {
				if (!TextUtils.equals(info0.uid, speaker0tag)) {
					setSpeakerInfo(info0,true);
					speaker0tag = info0.uid;
				}
				if (idx == 1) {
					info0 = getLocalTalk();
				} else {
					pos++;
					info0 = talkInfos.get(pos);
				}
			}
			// The small window never gets the talk already in the large window: it falls back to
			// the local talk or to the talk after pos.
			if (TextUtils.equals(info0.uid, speaker0tag)) {
				if (pos >= idx && info0 != getLocalTalk()) {
					info0 = getLocalTalk();
				} else {
					info0 = talkInfos.get(pos + 1);
				}
			}
			// refreshRenderer restacks the two SurfaceViews when the small window changes to the
			// local talk or ends up showing the same talk as the large window.
			if (!TextUtils.equals(info0.uid, speaker1tag)) {
				setSpeakerInfo(info0, false);
				if(TextUtils.equals(info0.uid, speaker0tag) && TextUtils.equals(speaker0tag, speaker1tag) || info0 == getLocalTalk()){
					refreshRenderer();
				}
			}
		}
	}

	/**
	 * Moves each shared stream to the front in subStreams order, inserting any that raw lacks.
	 * Example: raw [L, A, S2, B] with subStreams [S1, S2] becomes [S1, L, A, S2, B], then [S1, S2,
	 * L, A, B]. Without shares the same array is returned; null gives null.
	 */
	private String[] orderRaw(String[] raw){
		if(raw == null) {return null;}
		List<String> list = null;
		// 共享流排在最前
		if(subStreams != null && subStreams.size() > 0) {
			list = new ArrayList<>(Arrays.asList(raw));
			for (int i = 0; i < subStreams.size(); i++) {
				String subStream = subStreams.get(i);
				if(i >= list.size() || !TextUtils.equals(list.get(i), subStream)){
					int idx = list.indexOf(subStream);
					if(idx < 0) {
						list.add(i + 0,subStream);
					}else {
						subStream =list.remove(idx);
						list.add(i + 0,subStream);
					}
				}
			}
		}
		return list != null? list.toArray(new String[list.size()]):raw;
	}
	// 连续的布局事件合并处理
	@Override
	protected void adjustUserTalkLayout(String[] raw){
		// Ordering first means the comparison with userRawStreamOrders below sees share-first
		// order, so an event that only differs in where shares sit still counts as unchanged.
		String[] orderedStreams = orderRaw(raw); // 按共享屏幕情况修正顺序
		if(orderedStreams != null) {
			raw = orderedStreams;
		}
		// An order identical to the last processed one is dropped before anything is posted.
		if (raw != null && userRawStreamOrders != null && Arrays.equals(raw, userRawStreamOrders)) {
			// 防止事件过多的累计
			return;
		}

		// A null raw requests a forced re-layout from userNowSubsidOrders; before any order is
		// known there is nothing to apply.
		if (raw == null && userNowSubsidOrders == null){
			return;
		}

		boolean isEvent = raw != null;

		main.log.d(String.format("adjust layout %s: %s", isEvent? "event": "force", Arrays.toString(isEvent? raw: userNowSubsidOrders)), Logger.LEVEL_INFO);
		final String[] finalRaw = raw;
		// The handler is posted through TaskDispatcher.postLatch with 5 * 1000 as its argument and
		// reads the fields when it runs, not when it is posted.
		TaskDispatcher.postLatch(new Runnable() {
			@Override
			public void run() {
				List<TalkInfo> talkInfoList = new ArrayList<>();
				int idx = 0;
				// Each raw entry is resolved to a talk: the local uid to the local talk, a remote
				// stream URL to the talk whose subsid maps to it in streams; URLs without a talk
				// are dropped, and the local stream URL only sets idx.
				if (finalRaw != null) {
					for (int i = 0; i < finalRaw.length; i++) {
						if (finalRaw[i].equals(getLocalTalk().uid)) {
							talkInfoList.add(getLocalTalk());
						} else if (finalRaw[i].equals(localStreamUrl)) {
							idx = i;
						} else {
							for (String subsid : streams.keySet()) {
								if (streams.get(subsid).equals(finalRaw[i])) {
									TalkInfo info = getRemoteTalk(subsid);
									if (info != null) {
										// 删除不在上面列表中的成员。
										talkInfoList.add(info);
										// idx becomes 1 when a remote talk is found while idx is
										// still 0; the local stream URL sets idx to its own index.
										if (idx == 0) {
											idx = 1;
										}
									}
									break;
								}
							}
						}
					}

					// Stored only for event runs; forced runs keep the previous raw order.
					userRawStreamOrders = finalRaw;
				} else {
					// The local talk has a null subsid (addNewTalkUser reuses it when subsid is
					// null), so null entries mean the local talk and are kept only while it is
					// still in talkInfos.
					for (int i = 0; i < userNowSubsidOrders.length; i++) {
						if (userNowSubsidOrders[i] == null) {
							TalkInfo localTalkInfo = getLocalTalk();
							if (talkInfos.contains(localTalkInfo)) {
								talkInfoList.add(localTalkInfo);
							}
						} else {
							TalkInfo info = getRemoteTalk(userNowSubsidOrders[i]);
							if (info != null) {
								// 删除不在上面列表中的成员。
								talkInfoList.add(info);
							}
						}
					}
				}

				// 转换为subsid数组
				String[] subsids = new String[talkInfoList.size()];
				for (int i = 0; i < talkInfoList.size() ; i++) {
					subsids[i] = talkInfoList.get(i).subsid;
				}
				// 顺序未变化, 不需要走下面的逻辑
				if (userNowSubsidOrders != null && Arrays.equals(subsids, userNowSubsidOrders)) {
					// Order unchanged: idx is recomputed as the last index of the local stream in
					// the stored raw order and only the windows are re-picked, on answered calls.
					for (int i = 0; i < userRawStreamOrders.length; i++) {
						if (TextUtils.equals(userRawStreamOrders[i], localStreamUrl)){
							idx = i;
						}
					}

					if (isAnswered){
						adjustSpeaker(idx);

						onMoveColumn(gridAuxi.getPageIndex());
					}
					return;
				}

				//根据最新的subsids重新移动
				int newPos;
				TalkInfo from, to;
				// Moves each talk to its target slot by swapping with the current occupant;
				// targets shift by one when the local talk is in talkInfos but not in the new
				// list. Example: talkInfos [L, A, B] and list [B, A]: B moves from 2 to 1 swapping
				// with A, then A is already at 2.
				for (int i = 0; i < talkInfoList.size(); i++) {
					int oldPos = talkInfos.indexOf(talkInfoList.get(i));
					if (oldPos == -1) {continue;}
					if (talkInfos.contains(getLocalTalk()) && talkInfos.size() > talkInfoList.size()) {
						newPos = i + 1;
					} else {
						newPos = i;
					}
					if (newPos == oldPos) {continue;}

					core.log.d("roster reorder: " + oldPos + " -> " + newPos, Logger.LEVEL_INFO);

					from = talkInfos.get(oldPos);
					to = talkInfos.get(newPos);

					//重新排序talkInfos并移动位置
					talkInfos.set(newPos, from);
					talkInfos.set(oldPos, to);
					reorderLayout(from, to);
				}

				main.log.d(String.format("latest layout: %s", Arrays.toString(subsids)), Logger.LEVEL_INFO);

				// Recorded before the window pick so the next run compares against this order;
				// forced runs reorder only and leave the windows as they are.
				userNowSubsidOrders = subsids;
				if (finalRaw!=null){
					if (isAnswered) {
						adjustSpeaker(idx);

						onMoveColumn(gridAuxi.getPageIndex());
					}
				}
			}
		}, 5 * 1000);

	}

	/**
	 * On page 0 a double click undoes zoom, forwards the position to the server in avc sessions,
	 * or opens grid page 1; on grid pages it promotes the tapped talk into a window and locks the
	 * layout.
	 */
	@Override
	protected void onDoubleClick(int pageIdx,int x, int y) {
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		// 前两个为大小窗
		if (pageIdx == 0) {
			// A recorded zoom base size means the large renderer has been zoomed; the double click
			// then only resets it.
			if (gridAuxi.getVideoWidth() > 0 || gridAuxi.getVideoHeight() > 0) {
				// 放大后双击将图像还原
				FrameLayout talkLayout = (FrameLayout) flLayout.getChildAt(0);
				if (talkLayout == null){return;}
				String uid = String.valueOf(talkLayout.getTag());
				if (TextUtils.isEmpty(uid)){return;}
				TalkInfo talkInfo = getRemoteTalkByUid(uid);
				if (talkInfo == null){return;}
				View view = (View) talkInfo.cb;
				if (view.getScaleX() > 1.0f || view.getScaleY() > 1.0f){
					view.setScaleX(1.0f);
					view.setScaleY(1.0f);
					view.setTranslationX(0.0f);
					view.setTranslationY(0.0f);
					gridAuxi.setVideoSize(0, 0);
				}
			} else {
				// 多方通话时把双击位置通知服务端，否则切到宫格页
				FrameLayout talkLayout = (FrameLayout) flLayout.getChildAt(0);
				// The position is forwarded only in avc sessions and only for a remote talk in the
				// large window; otherwise the view slides to the first grid page unless sliding is
				// locked.
				boolean switchSpeaker = false;
				if (talkLayout != null) {
					String uid = String.valueOf(talkLayout.getTag());
					if (!TextUtils.isEmpty(uid)) {
						TalkInfo talkInfo = getRemoteTalkByUid(uid);
						if (mLive.getSession().optBoolean("avc") && talkInfo != null && talkInfo != getLocalTalk()) {
							switchSpeaker = true;
						}
					}
				}

				if (switchSpeaker) {
					if (pageIdx == 0) {
						float[] coordinate = getSpeakerVideoCoordinate(x, y);
						if (coordinate != null){
							updateAvcLayout(coordinate[0], coordinate[1]);
						}
					}
				} else {
					if(!gridAuxi.isLockSlide()) {
						gridAuxi.moveToIndex(1);
					}
				}
			}
		} else {
			// First child of the tapped page, since grid pages start at child 2 with gridCount
			// cells each; x is shifted by the page offset into container coordinates. Example:
			// gridCount 4 and page 2 scan children 6 to 9 with x plus two page widths.
			int idx = (pageIdx - 1) * gridAuxi.getGridCount() + 2;
			x += gridAuxi.getPageWidth() * pageIdx;

			for (int i = idx; i < gridAuxi.getGridCount() + idx; i++) {
				if (i >= flLayout.getChildCount()){
					return;
				}

				FrameLayout fl = (FrameLayout) flLayout.getChildAt(i);
				if (fl != null && x > fl.getLeft() && x < fl.getRight() && y > fl.getTop() && y < fl.getBottom()){
					TalkInfo ti = null;
					// Each page's first cell shows the local talk; the others map to talkInfos[i -
					// pageIdx - 1] because every earlier page spent one cell on it. Example: page
					// 2, child 7 maps to talkInfos[4].
					if (i == idx){
						ti = getLocalTalk();
					}else{
						ti = talkInfos.get(i - pageIdx - 1);
					}
					if (ti != null){
						// 交换大小窗的顺序
						final FrameLayout flSpeaker0 = (FrameLayout) flLayout.getChildAt(0);
						final FrameLayout flSpeaker1 = (FrameLayout) flLayout.getChildAt(1);
						final String speaker0tag = String.valueOf(flSpeaker0.getTag());
						String speaker1tag = String.valueOf(flSpeaker1.getTag());

						// 投屏时只有变1对1
						if(isScreenCasting()){
							// While casting only the small window may change, and neither the
							// local talk nor a replacement for a share in the small window is
							// accepted.
							if (ti != getLocalTalk() && !speaker1tag.startsWith("share_")){
								setSpeakerInfo(ti, false);
							}
						}else {
							// 点击小窗的成员时，切换大小窗
							if (TextUtils.equals(ti.uid, speaker1tag)) {
								// Tapping the talk already in the small window promotes it; the
								// small window then gets the first talk of the last raw order that
								// differs from it, the local stream URL counting as the local
								// talk, or the first other talk when no order is known.
								TalkInfo info0 = null;
								if(userRawStreamOrders != null){
									search:for (String raw: userRawStreamOrders){
										if (!TextUtils.equals(raw, localStreamUrl)) {
											for (Map.Entry<String, String> entry : streams.entrySet()) {
												if (TextUtils.equals(raw, entry.getValue())) {
													info0 = getRemoteTalk(entry.getKey());
													break;
												}
											}
										}else {
											info0 = getLocalTalk();
										}

										if(info0 != null && info0 != ti) {
											break search;
										}
									}
								}else {
									for(TalkInfo info : talkInfos){
										if (info != ti) {
											info0 = info;
											break;
										}
									}
								}
								setSpeakerInfo(info0, false);
								setSpeakerInfo(ti, true);
							} else if (speaker0tag.startsWith("share_")) {
								// A share in the large window moves to the small one and the
								// tapped talk replaces it.
								if (!TextUtils.equals(ti.uid, speaker0tag)) {
									setSpeakerInfo(getRemoteTalkByUid(speaker0tag), false);
									setSpeakerInfo(ti, true);
								}
							} else if (!TextUtils.equals(ti.uid, speaker0tag)) {
								setSpeakerInfo(ti, true);
							}
							// A manual choice locks the layout, so later stream-order events leave
							// the large window alone.
							if (mLiveLock.getTag() == null) {
								gridAuxi.moveToIndex(0);
								mLiveLock.performClick();
							}
						}
						// 显示大小窗页
						gridAuxi.moveToIndex(0);
						// Restacking runs after the page switch so the small SurfaceView ends
						// above the large one.
						refreshRenderer();
					}
					return;
				}
			}
		}
	}

	/**
	 * Runs after the given delay on TaskDispatcher. show true displays the avatar layer and hides
	 * the renderer; the target is the cell holding hd, reached from an avatar ImageView through
	 * its grandparent.
	 */
	@Override
	protected void toggleHead(final View hd, final boolean show, long times){
		if (hd == null){
			return;
		}
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout fl;
				if(hd instanceof ImageView) {
					ViewGroup parentOfHead = (ViewGroup) hd.getParent();
					if(parentOfHead != null) {
						fl = (FrameLayout) parentOfHead.getParent();
					}else {
						fl = null;
					}
				}else {
					fl = (FrameLayout) hd;
				}

				if (fl ==null) {return;}
				FrameLayout root = (FrameLayout) fl.getParent();
				if (root ==null) {return;}

				// A collapsed small window is left untouched, as are detached cells.
				int pos = root.indexOfChild(fl);
				if (isHideSmallSpeaker(fl)) {
					return;
				}
				// For a grid cell on page 0 whose talk is also tagged on a window, the avatar
				// alpha is copied there and that window becomes the target; a match at index 0
				// sends the work to the large window branch.
				if (pos != 0 && gridAuxi.getPageIndex() == 0){
					for (int i = 0; i < 2; i++){
						FrameLayout fl1 = (FrameLayout) root.getChildAt(i);
						if (fl == fl1){
							break;
						}
						TalkInfo ti = getRemoteTalkByUid(String.valueOf(fl1.getTag()));
						if (ti != null && ti.hd == hd){
							View imgBg = fl.findViewById(TalkInfo.ID_HEAD);
							float alpha = imgBg.getAlpha();
							if (i == 0){
								View imgBg1 = flSpeaker.findViewById(TalkInfo.ID_HEAD);
								imgBg1.setAlpha(alpha);
								pos = 0;
							}else{
								View imgBg1 = fl1.findViewById(TalkInfo.ID_HEAD);
								imgBg1.setAlpha(alpha);
							}
							ti.head(true, 0.2f);
							fl = fl1;
							break;
						}
					}
				}
				// The large window's avatar lives in flSpeaker, a separate tree below the list, so
				// it is shown or hidden as a whole while the renderer takes the opposite
				// visibility.
				if (pos == 0){
					TalkInfo ti = getRemoteTalkByUid(String.valueOf(fl.getTag()));
					if (gridAuxi.getPageIndex() == 0 && ti != null && ti.cb != null){
						View view = (View) ti.cb;
						// Showing video again also resets any zoom on the renderer.
						view.setVisibility(show ? View.GONE : View.VISIBLE);

						if (ti.hd != null && ti.hd instanceof FrameLayout) {
							FrameLayout flHead = (FrameLayout) ((FrameLayout) ti.hd).getChildAt(0);
							if (flHead != null && flHead.getVisibility() != View.VISIBLE){
								flHead.setVisibility(View.VISIBLE);
							}
						}
						if (!show && (view.getScaleX() > 1.0f || view.getScaleY() > 1.0f)){
							// 恢复大画面的画面大小
							view.setScaleX(1.0f);
							view.setScaleY(1.0f);
							view.setTranslationX(0.0f);
							view.setTranslationY(0.0f);
							gridAuxi.setVideoSize(0, 0);
						}
					}
					flSpeaker.setVisibility(show ? View.VISIBLE : View.GONE);
					if (!(flSpeaker.getChildCount() <= 1) && show){
						View imgBg = flSpeaker.getChildAt(1);
						if(imgBg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							float alpha = flSpeaker.findViewById(TalkInfo.ID_HEAD).getAlpha();
							imgBg.setAlpha(alpha);
						}
					}
				}else{
					// Other cells show a black background plus the avatar layer; a collapsed small
					// window never shows them.
					boolean scaleBg = show && !isHideSmallSpeaker(fl);
					fl.setBackgroundColor(scaleBg ? Color.BLACK : Color.TRANSPARENT);
					FrameLayout flBg = (FrameLayout) fl.getChildAt(0);
					flBg.setVisibility(scaleBg ? View.VISIBLE : View.GONE);
					if (!(flBg.getChildCount() <= 1) && scaleBg){
						View imgBg = flBg.getChildAt(1);
						if(imgBg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							float alpha = fl.findViewById(TalkInfo.ID_HEAD).getAlpha();
							imgBg.setAlpha(alpha);
						}
					}
				}
			}
		}, times);
	}

	/**
	 * flBefore is the cell a renderer leaves: its black background and visible avatar layer cover
	 * the area the video had. flCurrent shows the avatar layer only when hasAudioTrack is true and
	 * it is not a collapsed small window.
	 */
	private void updateHead(FrameLayout flBefore, FrameLayout flCurrent, boolean hasAudioTrack){
		if (flBefore != null){
			// 用黑色背景覆盖头像背景以遮住视频
			flBefore.setBackgroundColor(Color.BLACK);
			FrameLayout flBg = (FrameLayout) flBefore.getChildAt(0);
			flBg.setVisibility(View.VISIBLE);
			if (!(flBg.getChildCount() <= 1)){
				View imgBg = flBg.getChildAt(1);
				if(imgBg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					float alpha = flBefore.findViewById(TalkInfo.ID_HEAD).getAlpha();
					imgBg.setAlpha(alpha);
				}
			}
		}
		if (flCurrent != null){
			boolean scaleBg = hasAudioTrack && !isHideSmallSpeaker(flCurrent);
			flCurrent.setBackgroundColor(scaleBg ? Color.BLACK : Color.TRANSPARENT);
			FrameLayout flBg = (FrameLayout) flCurrent.getChildAt(0);
			flBg.setVisibility(scaleBg ? View.VISIBLE : View.GONE);
			if (!(flBg.getChildCount() <= 1) && scaleBg){
				View imgBg = flBg.getChildAt(1);
				if(imgBg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					float alpha = flCurrent.findViewById(TalkInfo.ID_HEAD).getAlpha();
					imgBg.setAlpha(alpha);
				}
			}
		}
	}

	private void updateVideoView(FrameLayout mTalkView){
		if (mTalkView == null || mTalkView.getTag() == null){
			return;
		}
		updateVideoView(mTalkView,getRemoteTalkByUid(String.valueOf(mTalkView.getTag())));
	}

	private void updateVideoView(TalkInfo talkInfo) {
		if (talkInfo != null && talkInfo.hd != null && talkInfo.cb != null) {
			updateVideoView((FrameLayout) talkInfo.hd, talkInfo);
		}
	}

	/**
	 * Re-lays out talkInfo's renderer for its cell, always resetting zoom first. Nothing is placed
	 * when the renderer's tag names a different cell, so only the owning cell moves the renderer.
	 */
	private void updateVideoView(final FrameLayout mTalkView,TalkInfo talkInfo) {
		if (mTalkView == null || talkInfo == null || talkInfo.cb == null) {
			return;
		}
		View view = (View) talkInfo.cb;
		
		if (view.getScaleX() > 1.0f || view.getScaleY() > 1.0f){
			// 恢复大画面的画面大小
			view.setScaleX(1.0f);
			view.setScaleY(1.0f);
			view.setTranslationX(0.0f);
			view.setTranslationY(0.0f);
			gridAuxi.setVideoSize(0, 0);
		}

		if (view.getTag() != mTalkView){
			return;
		}
		FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) mTalkView.getLayoutParams();
		RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
		
		int videoWidth = 0;
		int videoHeight = 0;
		// Frame sizes come from recordScale, filled by onFrameResolutionChanged; before the first
		// frame both stay 0.
		int[] wh = recordScale.get(talkInfo.uid);
		if (wh != null){
			videoWidth = wh[0];
			videoHeight = wh[1];
		}

		int position = getTalkViewPosition(mTalkView);
		// Position 1 is the small window: its box is flipped to match the video orientation, and
		// while collapsed the saved expanded size is used instead of the current box.
		if (position == 1) {
			// 处理小窗被临时收起时的情况，按记录的尺寸计算，并且修正显示是否颠倒。
			int[] wh1 = null;
			if (isHideSmallSpeaker(mTalkView)) {
				FrameLayout flHead = (FrameLayout) mTalkView.getChildAt(4);
				wh1 = (int[]) flHead.getTag();
				llp.width = wh1[0];
				llp.height = wh1[1];
			}
			// fitWH is true when the window's orientation disagrees with the video's for the
			// current page orientation. Example: portrait page, window 360x480, video 1280x720:
			// width is not greater than height, so fitWH is videoWidth > videoHeight, which is
			// true.
			boolean fitWH = gridAuxi.isPageLandscape() ? (llp.width > llp.height ? videoWidth < videoHeight: videoWidth >= videoHeight) : (llp.width > llp.height ? videoWidth <= videoHeight: videoWidth > videoHeight);
			if (fitWH) {
				// XOR swap of width and height. Example: 360 and 480 become 480 and 360.
				llp.width ^= llp.height;
				llp.height ^= llp.width;
				llp.width ^= llp.height;
				// 调整窗口位置，防止越界
				if (wh1 == null) {
					// Shifting left by the growth keeps the right edge in place; the margins are
					// then clamped to the page. Example: width 360 growing to 480 moves leftMargin
					// by -120.
					llp.leftMargin += llp.height - llp.width;
					if (llp.leftMargin < 0) {
						llp.leftMargin = 0;
					}
					if ((llp.topMargin + llp.height) > gridAuxi.getPageHeight()) {
						llp.topMargin = gridAuxi.getPageHeight() - llp.height;
					}
				}
			}

			// A collapsed window keeps the flipped size in the arrow's tag for the next expand and
			// shows the 160x28 strip; view is nulled so the renderer is dropped below instead of
			// drawn.
			if (wh1 != null) {
				wh1[0] = llp.width;
				wh1[1] = llp.height;
				llp.width = core.getScaledSize(160);
				llp.height = core.getScaledSize(28);
				mTalkView.setLayoutParams(llp);
				view = null;
			}

			FrameLayout.LayoutParams tvLP = llp;
			// setLayoutParams is posted through TaskDispatcher; llp is the cell's own params
			// object, already changed above.
			TaskDispatcher.post(new Runnable() {
				@Override
				public void run() {
					mTalkView.setLayoutParams(tvLP);
				}
			});
		} else {
			// Other positions render through a copy so the cell's own params stay unchanged.
			FrameLayout.LayoutParams llpA = new FrameLayout.LayoutParams(llp.width, llp.height);
			llpA.leftMargin = llp.leftMargin;
			llpA.topMargin = llp.topMargin;
			//宫格模式下的竖屏小画面或横屏大画面采用居中适应调整
			if (talkInfo != getLocalTalk()) {
				// Remote renderers whose orientation disagrees with the page, and every non-share
				// remote in avc sessions, are centred on one axis and fitted instead of cropped;
				// the local talk always fills.
				boolean isCenter = mLive.getSession().optBoolean("avc") && talkInfo.uid != null && !talkInfo.uid.startsWith("share_");
				if ((gridAuxi.isPageLandscape()? videoWidth < videoHeight: videoWidth > videoHeight) || isCenter){
					if (gridAuxi.isPageLandscape()){
						// With centring gravity, the offset from
						// calHorizontalOffset is taken back off the margin.
						llpA.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						llpA.leftMargin -= calHorizontalOffset(position);
						llpA.gravity = Gravity.CENTER_HORIZONTAL;
					}else{
						// Portrait pages centre vertically instead, taking back calVerticalOffset.
						llpA.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						llpA.topMargin -= calVerticalOffset(position);
						llpA.gravity = Gravity.CENTER_VERTICAL;
					}
					// Fit scaling shows the whole frame with bars instead of cropping it.
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
				}
			}
			llp = llpA;
		}
		// With no renderer to show, a remote talk loses its video peer while the local renderer is
		// updated and hidden.
		if (view == null){
			if(talkInfo.subsid != null) {
				removePeer(getPeerId("v:", talkInfo.subsid, talkInfo.subsid));
			}else {
				View cb = (View) talkInfo.cb;
				VideoRendererGui.update((VideoRenderer.Callbacks) cb, llp, scalingType, isMirror(talkInfo));
				cb.setVisibility(View.GONE);
			}
		}else {
			VideoRendererGui.update((VideoRenderer.Callbacks) view, llp, scalingType, isMirror(talkInfo));
		}
	}

	/**
	 * Binds ti's renderer to flTalkView through the renderer's tag. The first binding only tags
	 * and lays out; later moves between pages also hand over which cell shows the avatar.
	 */
	private void updateTalkView(final FrameLayout flTalkView,final TalkInfo ti) {
		if (flTalkView != null && ti != null && ti.cb != null) {
			View view = (View) ti.cb;
			if (view.getTag() == null){
				view.setTag(flTalkView);
				updateVideoView(flTalkView, ti);
				return;
			}

			ViewGroup vp = (ViewGroup) flTalkView.getParent();
			FrameLayout flTalkViewTag = (FrameLayout) view.getTag();
			// 确定位置没有变化，不进行以下处理
			if (flTalkViewTag != flTalkView){
				// Row is the grid page of a child: -1 for the two windows, otherwise (index - 2) /
				// gridCount. Example: gridCount 4 gives 1 for child 7 and 0 for child 3.
				int idx1 = vp.indexOfChild(flTalkView);
				int idx2 = vp.indexOfChild(flTalkViewTag);
				// 判定是否在同一页
				int idx1Row = idx1 > 1 ? (idx1 - 2) / gridAuxi.getGridCount() : -1;
				int idx2Row = idx2 > 1 ? (idx2 - 2) / gridAuxi.getGridCount() : -1;

				// Only a move to another page changes avatars: the old cell dims to 0.2 and the
				// new one shows 1.0 when ti.audio, else 0.2; the large window uses flSpeaker's
				// child 0 instead of a cell avatar.
				if (idx1Row != idx2Row){
					ImageView mView;
					if (idx2 == 0) {
						mView = (ImageView) flSpeaker.getChildAt(0);
					} else {
						FrameLayout flBg = (FrameLayout) flTalkViewTag.getChildAt(0); // 拿头像背景
						mView = (ImageView) flBg.findViewById(TalkInfo.ID_HEAD);
					}
					if (mView != null) {
						mView.setAlpha(0.2f);
					}

					if (idx1 == 0) {
						mView = (ImageView) flSpeaker.getChildAt(0);
					} else {
						FrameLayout flBg = (FrameLayout) flTalkView.getChildAt(0);
						mView = (ImageView) flBg.findViewById(TalkInfo.ID_HEAD);
					}
					if (mView != null) {
						mView.setAlpha(ti.audio ? 1.0f : 0.2f);
					}

					FrameLayout mBefore = flTalkViewTag;
					FrameLayout mCurrent = null;

					// Leaving the large window shows its avatar and lets the new cell decide;
					// leaving a collapsed small window only updates the new cell; arriving in the
					// large window toggles its avatar and renderer by ti.audio.
					if (idx2 == 0) {
						toggleHead(flTalkViewTag, true);
						mBefore = null;
						mCurrent = flTalkView;
					} else if (idx2 == 1 && isHideSmallSpeaker(flTalkViewTag)) {
						mBefore = null;
						mCurrent = flTalkView;
					} else {
						if (idx1 == 0) {
							toggleHead(flTalkView, ti.audio);
							view.setVisibility(ti.audio? View.GONE: View.VISIBLE);
						} else {
							mCurrent = flTalkView;
						}
					}
					// Moving from a window to a grid cell makes the renderer visible again, since
					// window code may have hidden it.
					if (idx2Row == -1 && idx1Row != -1) {
						view.setVisibility(View.VISIBLE);
					}
					updateHead(mBefore, mCurrent, ti.audio);
				}
				view.setTag(flTalkView);
				updateVideoView(flTalkView, ti);
			}else if (ti == getLocalTalk()){
				toggleHead(flTalkView,getLocalTalk().audio);
			}
		}
	}

	/**
	 * When the two windows show different renderers, both SurfaceViews are detached and re-added
	 * with the small one marked as media overlay, which puts it above the large one.
	 */
	private void refreshRenderer(){
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);

		TalkInfo ti1 = getRemoteTalkByUid(String.valueOf(flLayout.getChildAt(0).getTag()));
		ti1 = ti1 != null && ti1.cb != null ? ti1:null;
		TalkInfo ti2 = getRemoteTalkByUid(String.valueOf(flLayout.getChildAt(1).getTag()));
		ti2 = ti2 != null && ti2.cb != null ? ti2:null;
		SurfaceView cb1 = ti1 == null ? null:(SurfaceView) ti1.cb;
		SurfaceView cb2 = ti2 == null ? null:(SurfaceView) ti2.cb;
		if (cb1 != null && cb2 != null && cb1 != cb2){
			ViewGroup vp1 = (ViewGroup) cb1.getParent();
			ViewGroup vp2 = (ViewGroup) cb2.getParent();
			// 重新添加到布局上，使小窗在大窗之上
			vp1.removeView(cb1);
			vp2.removeView(cb2);
			// setZOrderMediaOverlay only takes effect before a surface is attached to a window,
			// which is why both are removed first.
			cb1.setZOrderMediaOverlay(false);
			cb2.setZOrderMediaOverlay(true);
			vp1.addView(cb1);
			vp2.addView(cb2);
		}
	}
	/**
	 * The callbacks store each frame size in recordScale by uid and re-lay out the renderer's
	 * current cell, so orientation choices in updateVideoView follow resolution changes.
	 */
	@Override
	protected RendererCommon.RendererEvents setRendererEvents(final TalkInfo talkInfo){
		return new RendererCommon.RendererEvents() {
			@Override
			public void onFirstFrameRendered() {
				
			}

			@Override
			public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
				recordScale.put(talkInfo.uid, new int[]{videoWidth, videoHeight});
				if (talkInfo.cb == null) return;
				FrameLayout mTalkView = (FrameLayout) ((View) talkInfo.cb).getTag();
				if (mTalkView == null) {
					return;
				}
				updateVideoView(mTalkView, talkInfo);
			}
		};
	}

	/**
	 * On page 0 a new stream is attached only when its talk is in the large or small window, with
	 * a fresh renderer sized to that window; other pages go through the base class and then tag
	 * the renderer with the talk's grid cell.
	 */
	@Override
	protected void showNormalView(final MediaStream stream, final TalkInfo info) {
		if (gridAuxi.getPageIndex() == 0) {
			FrameLayout fl = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
			FrameLayout flTalk = null;
			for (int i = 0; i < 2; i++) {
				FrameLayout fl1 = (FrameLayout) fl.getChildAt(i);
				if (TextUtils.equals(String.valueOf(fl1.getTag()), info.uid)) {
					// A collapsed small window shows no video, so the new peer is removed at once.
					if (isHideSmallSpeaker(fl1)) {
						removePeer(getPeerId("v:", info.subsid, info.subsid));
						return;
					}
					flTalk = fl1;
					break;
				}
			}
			if (flTalk == null) {return;}

			// The previous renderer's callbacks are removed before info.reset replaces it, so
			// frames stop going there.
			if (info.cb != null) {
				RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) info.cb);
			}
			YuvImageRenderer mView = VideoRendererGui.create((FrameLayout.LayoutParams) flTalk.getLayoutParams(), RendererCommon.ScalingType.SCALE_ASPECT_FILL, false, setRendererEvents(info));

			info.reset(mView, RtcClient.createVideoRenderer(stream, mView));

			((View) mView).setTag(flTalk);
			toggleHead(info.hd, info.audio);
			toggleHead(flTalk, info.audio);
			// The pointer is shown only when there are more than two grid positions.
			gridAuxi.setPointerVisible(gridAuxi.getGridTotal() > 2);			// 设置指针显示
			setAudioMode(false);

			// Only the large window, or the local talk, requires restacking the SurfaceViews.
			if (getTalkViewPosition(fl, flTalk) != 0 && info != getLocalTalk()){
				return;
			}
			if (isScreenCasting()){
				return; // 投屏时不需要调整
			}
			refreshRenderer();
			return;
		}
		super.showNormalView(stream, info);
		if (info.hd != null && info.cb != null) {
			FrameLayout flTalkView = (FrameLayout) info.hd;

			// Grid renderers must be tagged with their cell, since updateTalkView and
			// updateVideoView find their owner through that tag.
			if(getTalkViewPosition(flTalkView) > 1) {
				((View) info.cb).setTag(flTalkView);
			}
		}
	}

	// 列和行数必须是全部计算完毕后才能调用
	private int calHorizontalOffset(int index){
		// Horizontal offset taken back when a renderer is centred: half the width of all grid
		// pages, plus half a cell for grid cells. Example: gridTotal 6, gridCount 4, page width
		// 1080, index 2: two pages give 1080, a full page of 4 adds 270, result 1350.
		int pos = index - 2;
		int leftMargin;
		if (pos >= 0){
			int total = gridAuxi.getGridTotal();
			int gridCount = gridAuxi.getGridCount();
			int column = (int) Math.sqrt(gridCount);
			int page = (total - 1) / gridCount + 1; // 页数
			leftMargin = page * gridAuxi.getPageWidth() / 2;
			int addMargin;
			// On the last page, fewer than 4 remaining cells use 2 columns and the half-width
			// form.
			if ((pos / gridCount + 1) == page) {
				int lastC = (total - 1) % gridCount; // 最后一页的个数
				int c = lastC < 4 ? (int) Math.sqrt(4) : column;
				addMargin = lastC < 4 ? gridAuxi.getPageWidth() / 2 / c : gridAuxi.getPageWidth() / c;
			} else {
				if (gridCount == 4) {
					addMargin = gridAuxi.getPageWidth() / 2 / column;
				} else {
					addMargin = gridAuxi.getPageWidth() / column;
				}
			}
			leftMargin += addMargin;
		}else{
			// Indexes below 2 are the windows; they get half the total grid width, or 0 when
			// nothing is laid out.
			int total = gridAuxi.getGridTotal();
			if (total <= 0){
				leftMargin = 0;
			}else {
				int gridCount = gridAuxi.getGridCount();
				int page = (total - 1) / gridCount + 1;

				leftMargin = page * gridAuxi.getPageWidth() / 2;
			}
		}

		return leftMargin;
	}
	private int calVerticalOffset(int index){
		// Vertical offset taken back when a renderer is centred: 0 for the windows, half a cell
		// otherwise. Example: gridTotal 6, gridCount 4, page height 1920, index 2 on the first
		// grid page: 1920 / 2 / 2 = 480.
		int pos = index - 2;
		int topMargin;
		if (pos >= 0){
			int total = gridAuxi.getGridTotal();
			int gridCount = gridAuxi.getGridCount();
			int column = (int) Math.sqrt(gridCount);
			// row is the zero-based index of the last grid page, compared with the page of pos.
			int row = (total - 1) / gridCount; // 最后一页的页码
			int addMargin;
			if ((pos / gridCount) == row) {
				int lastC = (total - 1) % gridCount; // 最后一页的个数
				int c = lastC < 4? (int) Math.sqrt(4): column;
				addMargin = lastC < 4? gridAuxi.getPageHeight()/2/c: gridAuxi.getPageHeight()/c;
			}else {
				if (gridCount == 4) {
					addMargin = gridAuxi.getPageHeight() / 2 / column;
				}else {
					addMargin = gridAuxi.getPageHeight()/column;
				}
			}
			topMargin = addMargin;
		}else{
			topMargin = 0;
		}
		return topMargin;
	}

	private int getTalkViewPosition(FrameLayout fl) {
		return getTalkViewPosition((FrameLayout) core.findViewById(TalkInfo.ID_LIST), fl);
	}
	/**
	 * Index of the cell in the list container: 0 large window, 1 small window, 2 onward grid
	 * cells; -1 when either view is missing or not a child.
	 */
	private int getTalkViewPosition(FrameLayout flLayout, FrameLayout fl) {
		if (flLayout == null || fl == null) {
			return -1;
		}
		return flLayout.indexOfChild(fl);
	}
	/**
	 * True only when a profile was recorded for the subsid's "v:" peer and differs; without a
	 * record it is false, so a first subscription is never torn down.
	 */
	private boolean isNeedAdjust(String subsid,String profile){
		if (subsid == null){
			return false;
		}
		String uid = getPeerId("v:", subsid, subsid);
		return mProfileMap.containsKey(uid) && !TextUtils.equals(mProfileMap.get(uid),profile);
	}
	/**
	 * For a page-0 window: a remote talk not in a collapsed window is kept subscribed through
	 * subsids, and its peer is dropped when its recorded profile no longer fits the window role;
	 * then the renderer is bound to the window.
	 */
	private void updateSpeaker(FrameLayout mTalkView,String talkUid,List<String> subsids,boolean isReceiving){
		if (mTalkView == null || talkUid==null){
			return;
		}
		TalkInfo talkInfo = getRemoteTalkByUid(talkUid);
		if (talkInfo == null){
			return;
		}
		// 画质自适应，当大小窗口变化时，需要刷新流的画质
		if (talkInfo != getLocalTalk()){
			String subsid = talkInfo.subsid;
			String connectId = getPeerId("v:", subsid, subsid);
			if (!isHideSmallSpeaker(mTalkView)){
				if (videoPeers.containsKey(subsid) && RtcUtil.containsPeer(connectId)){
					MediaStream stream = RtcUtil.getRemoteMediaStream(connectId);
					if (stream!=null){
						String profile = selectProfile4Speaker(isReceiving);
						if (isNeedAdjust(subsid,profile)) {
							// 画质不同的话，删除连接
							removePeer(connectId);
						}
					}
				}
				// A talk in a collapsed window is not added, so onShowVideo unsubscribes it.
				subsids.add(subsid);
			}
		}
		updateTalkView(mTalkView,talkInfo);
		mTalkView.requestLayout();
	}

	/**
	 * Builds the list of subsids visible on the shown page, subscribes those not yet in videoPeers
	 * and unsubscribes all others, showing avatars where a window loses its video.
	 */
	@Override
	protected void onShowVideo(final int pageIndex) {
		List<String> currUser = null; // 当前屏幕显示的成员都为有效成员
		FrameLayout fl = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		TalkInfo talkInfo;
		
		currUser = new ArrayList<String>();
		FrameLayout flSpeaker0 = (FrameLayout) fl.getChildAt(0);
		String speaker0UID = String.valueOf(flSpeaker0.getTag());
		FrameLayout flSpeaker1 = (FrameLayout) fl.getChildAt(1);
		String speaker1UID = String.valueOf(flSpeaker1.getTag());
		
		if (pageIndex == 0){
			updateSpeaker(flSpeaker0, speaker0UID, currUser, true);
			updateSpeaker(flSpeaker1, speaker1UID, currUser, false);
			// Set by setSpeakerInfo when the large window's talk changes; the restack waits until
			// page 0 is shown.
			if (delayRefresh){
				delayRefresh = false;
				refreshRenderer();
			}
		}else{
			// First talkInfos index of the grid page, since each page spends its first cell on the
			// local talk. Example: gridCount 4: page 1 starts at 0 and page 2 at 3, and after
			// skipping the local cell they cover 1 to 3 and 4 to 6.
			int index = (pageIndex - 1) * gridAuxi.getGridCount() - (pageIndex - 1);
			// 刷新本地视频显示，本地视频不考虑订阅
			if (mLive.isMeeting() || localStreamUrl != null) {
				// The local cell is the page's first child; its renderer is made visible and bound
				// every time.
				FrameLayout flLocalTalk = (FrameLayout) fl.getChildAt((pageIndex - 1) * gridAuxi.getGridCount() + 2);
				TalkInfo localTalk = getLocalTalk();
				((View) localTalk.cb).setVisibility(View.VISIBLE);
				updateTalkView(flLocalTalk, localTalk);
			}
			
			int gridEnd = index + gridAuxi.getGridCount();
			// 每页第一格为本地画面
			if (mLive.isMeeting() || localStreamUrl != null) {
				index++;
			}
			while (index < gridEnd && index < talkInfos.size()) {
				talkInfo = talkInfos.get(index);
				if (talkInfo == null) {
					index++;
					continue;
				}

				String subsid = talkInfo.subsid;
				// An empty subsid is the local talk; outside meetings it is shown in its own cell
				// and its empty subsid still goes into the list.
				if (TextUtils.isEmpty(subsid)){
					if (mLive.isMeeting()){
						index++;
						continue;
					}
					((View) talkInfo.cb).setVisibility(View.VISIBLE);
					updateTalkView((FrameLayout) talkInfo.hd, talkInfo);
				}
				currUser.add(subsid);
				String connectId = getPeerId("v:", subsid, subsid);
				if (videoPeers.containsKey(subsid) && RtcUtil.containsPeer(connectId)){
					MediaStream stream = RtcUtil.getRemoteMediaStream(connectId);
					if (stream!=null){
						// A subscribed stream shown in a window with a stale profile is dropped;
						// any other is bound to its cell.
						boolean isE = (TextUtils.equals(talkInfo.uid, speaker0UID) && isNeedAdjust(subsid,selectProfile(subsid))) ||
								(TextUtils.equals(talkInfo.uid, speaker1UID) && isNeedAdjust(subsid,selectProfile(subsid)));
						if (isE) {
							// 画质不同的话，删除连接
							removePeer(connectId);
						}else {
							updateTalkView((FrameLayout) talkInfo.hd, talkInfo);
						}
					}
				}
				index++;
			}
		}
		List<String> arrList = new ArrayList<String>(videoPeers.keySet());
		
		Iterator<String> iterable = currUser.iterator();
		String subsid;
		while (iterable.hasNext()) {
			subsid = iterable.next();
			
			// New subsids are added to videoPeers; an existing remote stream goes to
			// onAddRemoteStream, otherwise a peer is created.
			if (!videoPeers.containsKey(subsid) && streams.containsKey(subsid)){
				videoPeers.put(subsid, streams.get(subsid));
				String connectId = getPeerId("v:", subsid, subsid);
				MediaStream stream = RtcUtil.getRemoteMediaStream(connectId);
				if (stream != null) {
					onAddRemoteStream(stream, connectId);
				} else {
					createPeer(connectId);
				}
			}
			arrList.remove(subsid);
		}
		
		// What remains are subsids no longer visible: they leave videoPeers and their peers are
		// closed.
		iterable = arrList.iterator();
		while (iterable.hasNext()) {
			subsid = iterable.next();
			//视频流减少
			videoPeers.remove(subsid);
			removePeer(getPeerId("v:", subsid, subsid));
			talkInfo = getRemoteTalk(subsid);
			if (talkInfo == null || talkInfo.cb==null){
				continue;
			}
			FrameLayout flTalkView = (FrameLayout) ((View)talkInfo.cb).getTag();
			if (flTalkView == null){
				continue;
			}
			int position = getTalkViewPosition(fl, flTalkView);
			// Only a window still tagged with that remote talk gets its avatar set by audio and
			// shown in place of the video.
			if (position >= 2){
				continue;
			}
			String uid = String.valueOf(flTalkView.getTag());
			
			if (!TextUtils.equals(talkInfo.uid, uid) || TextUtils.equals(uid, getLocalTalk().uid)){
				continue;
			}

			ImageView iv;
			if (position == 0){
				iv = (ImageView) flSpeaker.getChildAt(0);
			}else{
				FrameLayout flBg = (FrameLayout) flTalkView.getChildAt(0); // 拿取头像的背景
				iv = (ImageView) flBg.findViewById(TalkInfo.ID_HEAD);
			}
			if (iv != null){
				iv.setAlpha(talkInfo.audio ? 1.0f : 0.2f);
			}
			
			toggleHead(flTalkView, true);
		}
	}
	/**
	 * Removes a talk with its grid cell and rebalances windows and pages; it returns early while
	 * the talk's subsid still has a stream.
	 */
	@Override
	protected void removeTalkUser(TalkInfo talkInfo) {
		if (main.isFinishing()) {return;}
		if (talkInfo.subsid != null && streams.containsKey(getSubSid(talkInfo.subsid))) {
			return;
		}
		if (talkAudios != null) {
			talkAudios.remove(talkInfo.subsid);
		}

		int index = talkInfos.lastIndexOf(talkInfo);
		if (index == -1)
			return;
		int len = talkInfos.size();
		/* info的位置和最后一个的位置交换到最后一个 */
		if (index < len - 1) {
			// Swapping with the last talk first means only the last slot is removed, and
			// reorderLayout moves the removed talk's cell to the end.
			TalkInfo cause = talkInfos.get(len - 1);
			talkInfos.set(len - 1, talkInfo);
			talkInfos.set(index, cause);

			reorderLayout(talkInfo, cause);
		}
		talkInfos.remove(len - 1);

		int mLen = talkInfos.size();
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		// gridCount here is the number of grid positions left after the removal.
		int gridCount = gridAuxi.getGridTotal() - 1;
		
		FrameLayout flSpeaker1 = (FrameLayout) flLayout.getChildAt(1);
		
		if (speakingMap != null && speakingMap.containsKey(talkInfo)) {
			speakingMap.remove(talkInfo);
			if (flSpeaker1.getTag() != null){
				updateSpeaking();
			}
		}
		
		// A single remaining talk takes the large window and the small window is hidden with its
		// tag cleared; a removed large-window talk also unlocks the layout.
		if (mLen == 1) {
			FrameLayout flSpeaker0 = (FrameLayout) flLayout.getChildAt(0);
			String speaker0UID = String.valueOf(flSpeaker0.getTag());

			if (TextUtils.equals(speaker0UID, talkInfo.uid)) {
				if(mLiveLock.getTag() != null) {
					//解除画面锁定
					mLiveLock.performClick();
				}
			}

			/* 只剩一个成员，移除小窗 */
			TalkInfo info = talkInfos.get(0);
			// Clearing hd makes setSpeakerInfo adopt the large window as this talk's cell.
			info.hd = null;

			setSpeakerInfo(info, true);
			View view = flLayout.getChildAt(1);
			view.setTag(null);
			view.setVisibility(View.GONE);
		} else {

			String speaker0UID = String.valueOf(((FrameLayout)flLayout.getChildAt(0)).getTag());
			String speaker1UID = String.valueOf(((FrameLayout)flLayout.getChildAt(1)).getTag());

			if (TextUtils.equals(speaker0UID, talkInfo.uid)){
				// The replacement is the first talk not already in the other window, starting from
				// index 1 when more than two remain so the talk at index 0 is skipped.
				for (int i = mLen > 2 ? 1 : 0; i < mLen; i++) {
					TalkInfo info = talkInfos.get(i);
					if (TextUtils.equals(info.uid, speaker1UID)) {
						continue;
					}
					setSpeakerInfo(info, true);
					break;
				}
				if(mLiveLock.getTag() != null) {
					//解除画面锁定
					mLiveLock.performClick();
				}
			}else if (TextUtils.equals(speaker1UID, talkInfo.uid)){
				for (int i = mLen > 2 ? 1 : 0; i < mLen; i++) {
					TalkInfo info = talkInfos.get(i);
					if (TextUtils.equals(info.uid, speaker0UID)) {
						continue;
					}
					setSpeakerInfo(info, false);
					break;
				}
			}
			
			if (mLive.isMeeting() && gridCount % gridAuxi.getGridCount() == 1){
				// 删除后最后一页只剩本地占位时
				gridCount--;
				// In meetings a last page holding only the local talk's cell is removed and the
				// page index steps back if it pointed there. Example: gridCount 4 and gridTotal 6
				// before removal: 5 % 4 is 1, so 4 remain, child 6 is removed and page 2 becomes
				// page 1.
				if (gridCount > 0){
					flLayout.removeViewAt(gridCount + 2);
				}
				int page = gridAuxi.getPageIndex();
				if (page >= gridCount / gridAuxi.getGridCount() + 1){
					gridAuxi.setPageIndex(page - 1);
				}
			}else if (gridCount % gridAuxi.getGridCount() == 0){
				// An exactly full last page only needs the page index to step back when it points
				// past the end.
				int page = gridAuxi.getPageIndex();
				if (page >= gridCount / gridAuxi.getGridCount() + 1){
					gridAuxi.setPageIndex(page - 1);
				}
			}else {
				// Otherwise the last page is laid out again: 2x2 when at most 4 cells remain on
				// it, the full grid otherwise.
				int temp = gridCount % gridAuxi.getGridCount() > 4? gridAuxi.getGridCount(): 4;
				final int col = (int) Math.sqrt(temp);

				// 重新调整列表
				adjustGridLayout(flLayout, gridCount, gridAuxi.getPageWidth() / col, gridAuxi.getPageHeight() / col, col, null);
			}
		}
		
		if (talkInfo.hd == null)
			return;
		ViewGroup vp = (ViewGroup) talkInfo.hd.getParent();
		// Grid cells (index above 1) are removed with their dark backing in ID_VIDEO_BG, found
		// through its tag pointing at the cell.
		if (vp.indexOfChild(talkInfo.hd) > 1){
			FrameLayout flBg = (FrameLayout) core.findViewById(ID_VIDEO_BG);
			FrameLayout view = (FrameLayout) flBg.findViewWithTag(talkInfo.hd);
			if (view!=null){
				flBg.removeView(view);
			}
			vp.removeView(talkInfo.hd);
		}



		if(gridCount <= 2){
			gridAuxi.setPageIndex(0);
			gridAuxi.updatePointerSelect();
		}
		// The total must be set before updateLayout; with two or fewer positions page 0 is
		// selected and sliding locked.
		gridAuxi.setGridTotal(gridCount); // 布局之前设置
		gridAuxi.setPointerVisible(gridCount > 2);
		gridAuxi.setLockSlide(gridCount <= 2);
		gridAuxi.updateLayout();

		if (!talkInfos.isEmpty()){
			gridAuxi.updatePointerCount();// 指针
		}

		onMoveColumn(gridAuxi.getPageIndex());
		reorderRoster(null);//重新布局

		adjustVideoIfWidthChange();

		// 用户变化调整智能订阅变化
		adjustVideoIfUserChange();
	}

	/*** 横屏时网格总数变化导致宽度变化，需要修改视频的显示效果*/
	private void adjustVideoIfWidthChange() {
		// Only landscape pages are affected; the container width changes with the page count, so
		// WRAP_CONTENT renderers on the shown page are laid out again.
		if (!gridAuxi.isPageLandscape()){return;}
		int gridCount = gridAuxi.getGridTotal();

		// && binds before ||, so the condition holds for a total leaving 2 on the last page
		// (except a total of 2) or filling it exactly.
		if (gridCount != 2 && (gridCount % gridAuxi.getGridCount()) == 2 ||
				(gridCount % gridAuxi.getGridCount()) == 0){
			int pageIdx = gridAuxi.getPageIndex();
			if (pageIdx == 0) {
				FrameLayout fl = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
				FrameLayout mTalkView = (FrameLayout) fl.getChildAt(0);
				TalkInfo talkInfo = getRemoteTalkByUid(String.valueOf(mTalkView.getTag()));
				if (talkInfo != null && talkInfo.cb != null &&
						((FrameLayout.LayoutParams)((View)talkInfo.cb).getLayoutParams()).width == -2){
					updateVideoView(mTalkView, talkInfo);
				}
			} else if (--pageIdx < (gridCount / gridAuxi.getGridCount())) {
				// Talk indexes follow the same local-cell mapping as onShowVideo, starting after
				// the page's first cell.
				int index;
				index = pageIdx * gridAuxi.getGridCount();
				for (int i = 1; i < Math.min(gridAuxi.getGridCount(), gridAuxi.getGridTotal()); i++) {
					TalkInfo talkInfo = talkInfos.get(index - pageIdx + i);
					if (talkInfo != null && talkInfo.cb != null &&(((FrameLayout.LayoutParams)((View)talkInfo.cb).getLayoutParams()).width == -2)){
						updateVideoView(talkInfo);
					}
				}
			}
		}
	}
	/*** 当前在最后一页时，成员变化后需要修改视频的显示效果*/
	private void adjustVideoIfUserChange() {
		// Only the last page is affected, since joins and leaves change its cell count and so its
		// cell sizes.
		int pageIdx = gridAuxi.getPageIndex();
		if (pageIdx == 0){return;}
		int gridCount = gridAuxi.getGridCount();
		int gridTotal = gridAuxi.getGridTotal();
		// Ceiling division. Example: gridTotal 6 and gridCount 4 give 2 pages.
		int pageTotal = (gridCount + gridTotal - 1) / gridCount;

		if (pageIdx == pageTotal) {
			FrameLayout fl = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
			int index = (pageIdx - 1) * gridCount;

			// The page's first cell holds the local talk; the rest follow the usual talkInfos
			// mapping until talkInfos runs out.
			updateVideoView((FrameLayout) fl.getChildAt(index + 2), getLocalTalk());

			for (int i = 1; i < Math.min(gridCount, gridTotal); i++) {
				int idx = index - (pageIdx - 1) + i;
				if (idx >= talkInfos.size()){
					return;
				}
				updateVideoView(talkInfos.get(idx));
			}
		}
	}

	/**
	 * Appends a talk and its cell; a null subsid reuses the local talk instead of creating one.
	 */
	@Override
	protected TalkInfo addNewTalkUser(String name, String uid, String subsid) {
		TalkInfo talkInfo = subsid == null ? getLocalTalk() : null;
		if (talkInfo == null){
			talkInfo = new TalkInfo();
			talkInfo.name = name;
			talkInfo.uid = uid;
			talkInfo.subsid = subsid;
		}
		talkInfos.add(talkInfo);
		// pos is the next free grid position; position p lives at child p + 2 of the list
		// container.
		int pos = gridAuxi.getGridTotal() ;
		final int column = (int) Math.sqrt(gridAuxi.getGridCount());
		
		int w = gridAuxi.getPageWidth() / column;
		int h = gridAuxi.getPageHeight() / column;

		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);

		int lastPageCount = pos % gridAuxi.getGridCount();

		// A last page with fewer than 4 positions uses 2x2 cells, and in meetings a new page first
		// gets the local talk's cell. Example: gridCount 4 with 4 positions: the local cell takes
		// 4 and the new talk 5.
		if(lastPageCount < 4) {
			final int column1 = (int) Math.sqrt(4);
			w = gridAuxi.getPageWidth() / column1;
			h= gridAuxi.getPageHeight() / column1;
			// 新的一页先添加自己
			if (mLive.isMeeting() && lastPageCount==0 && pos>=gridAuxi.getGridCount()){
				addTalkUser(flLayout, getLocalTalk(),pos ,w, h, column1);
				pos++;
			}
			addTalkUser(flLayout, talkInfo,pos ,w, h, column1);
		}else{
			addTalkUser(flLayout, talkInfo,pos ,w, h, column);
		}
		int total = pos + 1;
		// For a new shared screen the stream order is rebuilt with the share included and passed
		// to reorderRoster: from the last raw order filtered to known streams, or from the shares,
		// the local stream and every other talk's stream.
		if (talkInfo.uid.startsWith("share_")){
			String stream = streams.get(talkInfo.subsid);
			if (!TextUtils.isEmpty(stream)){
				List<String> streamUrls = new ArrayList<>();
				if (userRawStreamOrders != null){
					for (String streamUrl: userRawStreamOrders){
						if (streams.containsValue(streamUrl)||TextUtils.equals(streamUrl, localStreamUrl)) {
							streamUrls.add(streamUrl);
						}
					}
				}else{
					streamUrls.addAll(subStreams);
					if (localStreamUrl!=null){
						streamUrls.add(localStreamUrl);
					}
					for (int i = 1; i < talkInfos.size(); i++) {
						TalkInfo info = talkInfos.get(i);
						String streamUrl = streams.get(info.subsid);
						if (!streamUrls.contains(streamUrl)) {
							streamUrls.add(streamUrl);
						}
					}
				}
				// A missing share is inserted at its own index in subStreams.
				if (!streamUrls.contains(stream)){
					int index = subStreams.indexOf(stream);
					streamUrls.add(index, stream);
				}
				reorderRoster(streamUrls.toArray(new String[streamUrls.size()]));
			}
		}

		// total counts positions including the new one; at most 2 means no paging.
		gridAuxi.setPointerVisible(total > 2);			// 设置指针显示
		// 小于等于2时锁定滑动
		gridAuxi.setLockSlide(total > 2 ? false : true);
		gridAuxi.updateLayout();
		gridAuxi.updatePointerCount();// 指针
		adjustVideoIfWidthChange();

		// 用户变化调整智能订阅变化
		adjustVideoIfUserChange();
		return talkInfo;
	}

	/**
	 * Reads total memory, core count and maximum CPU frequency, computing each only on the first
	 * call and caching it in the shared store; memory is divided twice by 1024 and frequency once
	 * before comparing, and all three thresholds must be met.
	 */
	private boolean isSupport(){
		boolean isSupport;
		long totalMemory;
		if (main.getShared().containsKey("total_memory")){
			totalMemory = ((Number) main.getShared("total_memory",false)).longValue();
		}else {
			totalMemory = HardwareInfoUtil.getTotalMemory(main) / 1024L / 1024L;
			main.setShared("total_memory",totalMemory);
		}
		int nums;
		if (main.getShared().containsKey("cpu_num")){
			nums = ((Number) main.getShared("cpu_num", false)).intValue();
		}else {
			nums = HardwareInfoUtil.getNumCores();
			main.setShared("cpu_num",nums);
		}
		int maxCpuFreq;
		if (main.getShared().containsKey("max_cpu_freq")){
			maxCpuFreq = ((Number) main.getShared("max_cpu_freq", false)).intValue();
		}else {
			maxCpuFreq = HardwareInfoUtil.getMaxCpuFreq() / 1024;
			main.setShared("max_cpu_freq",maxCpuFreq);
		}
		if (totalMemory >= 3891.2 && nums >= 8 && maxCpuFreq >= 1638.4){
			isSupport = true;
		}else {
			isSupport = false;
		}
		return isSupport;
	}
	/**
	 * Builds the list container, the pager, the pointer, both windows and every talk's cell, then
	 * wraps them in the "ll_wrap" layer; does nothing without talks.
	 */
	@Override
	protected void initTalkUsers() {
		if (talkInfos == null || talkInfos.size() <= 0){return;}
		bitmapCache = new BitmapCache();
		int cnt = talkInfos.size();

		FrameLayout talkView = new FrameLayout(main);
		talkView.setId(TalkInfo.ID_LIST);

		// Devices passing isSupport get 9 cells per page, others 4.
		gridCount = isSupport()? 9 : 4; // 高配设备每页9格，否则4格
		gridAuxi = new GridSlideAuxi(talkView, this, gridCount);
		gridAuxi.setPageWidth(gridAuxi.isPageLandscape() ? core.getHeight():core.getWidth());
		gridAuxi.setPageHeight(gridAuxi.isPageLandscape() ? core.getWidth() : core.getHeight());
		gridAuxi.setPageLandscape(core.getWidth() > core.getHeight() );

		// 指示器
		JsonModal modal = new JsonModal(false);
		// Pointer dots: one per grid page plus 2.
		modal.put("count", (gridAuxi.getGridTotal() + gridAuxi.getGridCount()-1) / gridAuxi.getGridCount() + 2);
		modal.put("normalColor",Color.WHITE);
		modal.put("alpha",1.0f);

		int pointerSize = core.getScaledSize(5);
		View pointerView = new AuxiSlideView().onLoad(core, gridAuxi.getPageWidth(), pointerSize, modal);

		int column = (int) Math.sqrt(gridAuxi.getGridCount());
		int w = gridAuxi.getPageWidth() / column;
		int h = gridAuxi.getPageHeight() / column;

		
		gridAuxi.setPointer(pointerView);
		createSpeakerView(talkView);
		int pos;
		int offset = 0;
		// On a 9-cell grid, a new page that would hold at most limit talks switches to 2x2 cells.
		// Each page after the first starts with the local cell, shifting later talks by one.
		// Example: gridCount 4 and 5 talks: talk 4 lands at position 5 after the local cell at 4.
		for (int i = 0; i < cnt; i++) {
			pos = i + offset;
			int mod = pos % gridAuxi.getGridCount();
			// 最后一页人数较少时按2x2排列
			int limit = gridAuxi.getGridTotal() < gridAuxi.getGridCount() ? 4 : 3;
			if (mod == 0 && cnt - pos <= limit && gridAuxi.getGridCount() == 9) {
				column = (int) Math.sqrt(4);
				w = gridAuxi.getPageWidth() / column;
				h = gridAuxi.getPageHeight() / column;
			}

			// 自己只能放在当前页的第一位
			if(i != 0 && mod == 0) {
				addTalkUser(talkView, getLocalTalk(), pos, w, h, column);
				offset++;
				pos++;
			}
			addTalkUser(talkView, talkInfos.get(i), pos, w, h, column);
		}

		FrameLayout.LayoutParams llpContent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams llpPointer = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pointerSize, Gravity.BOTTOM);
		llpPointer.bottomMargin = pointerSize * 3;
		// An earlier wrapper is removed so repeated calls do not stack layers.
		FrameLayout fl = (FrameLayout) core.findViewWithTag("ll_wrap");
		if (fl != null) {
			fl.removeAllViews();
			core.removeView(fl);
		}
		fl = new FrameLayout(main);
		fl.setTag("ll_wrap");
		fl.setClickable(true);
		// gridAuxi receives the wrapper's touches for paging and gestures.
		fl.setOnTouchListener(gridAuxi);
		fl.addView(talkView, llpContent);
		fl.addView(pointerView, llpPointer);

		gridAuxi.setPointerVisible(cnt > 2);			// 设置指针显示
		gridAuxi.setLockSlide(cnt > 2 ? false : true);	// 小于等于2时锁定滑动
		gridAuxi.updateLayout();

		// Added at index 3 of core, above the background tree that createSpeakerView put at index
		// 0.
		core.addView(fl, 3, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initComponent();
	}

	/**
	 * Adds the large window as child 0 and the draggable small window as child 1; the background
	 * tree ID_SPEAKER_BG, ID_VIDEO_BG, flSpeaker is created once and reused later.
	 */
	private void createSpeakerView(FrameLayout talkView) {
		FrameLayout.LayoutParams llp;

		// 大窗占位
		FrameLayout flTalkView = createTalkView();
		// The large window spans a whole page and stays hidden until a talk is assigned.
		flTalkView.setVisibility(View.GONE);
		llp = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(), gridAuxi.getPageHeight());
		talkView.addView(flTalkView, llp);

		FrameLayout positionRoot = (FrameLayout) core.findViewById(ID_SPEAKER_BG);
		FrameLayout videoRoot;
		if (positionRoot == null) {
			positionRoot = new FrameLayout(core.getContext());
			positionRoot.setId(ID_SPEAKER_BG);

			videoRoot = new FrameLayout(positionRoot.getContext());
			videoRoot.setId(ID_VIDEO_BG);
			positionRoot.addView(videoRoot);

			//flSpeaker添加头像的背景，添加视频窗口
			flSpeaker = new FrameLayout(videoRoot.getContext());
			FrameLayout.LayoutParams llpSpeaker = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(), gridAuxi.getPageHeight());
			videoRoot.addView(flSpeaker, llpSpeaker);

			FrameLayout.LayoutParams llp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			llp2.bottomMargin = llp.bottomMargin;
			// Index 0 puts the background tree under core's other children; the large window's
			// avatar and sharing tip live there.
			core.addView(positionRoot, 0, llp2);
		} else {
            videoRoot = (FrameLayout) positionRoot.getChildAt(0);
        }
		gridAuxi.setViewBg(videoRoot);
		gridAuxi.updateLayout();

		// 添加小窗口
		FrameLayout flSubView = createTalkView();
		// onTouch recognises the small window by this id; its name label spans the width with room
		// on the right for the arrow.
		flSubView.setId(ID_SUB_VIEW);
		flSubView.setVisibility(View.GONE);
		flSubView.setOnTouchListener(this);
		TextView tvText = (TextView) flSubView.getChildAt(1);
		tvText.setPadding(tvText.getPaddingLeft(), 0, core.getScaledSize(20), 0);
		FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) tvText.getLayoutParams();
		tlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		tvText.setLayoutParams(tlp);

		FrameLayout flArrow = new FrameLayout(flSubView.getContext());
		flArrow.setId(ID_SPEAKER_SCALE);
		ImageView ivArrow = new ImageView(flArrow.getContext());
		ivArrow.setImageResource(R.drawable.arrow_down);
		int padding = core.getScaledSize(10);
		llp = new FrameLayout.LayoutParams(padding, padding, Gravity.CENTER);
		flArrow.addView(ivArrow, llp);

		flArrow.setOnClickListener(this);

		// The arrow is child 4 of the small window; isHideSmallSpeaker reads its tag.
		llp = new FrameLayout.LayoutParams(core.getScaledSize(28), core.getScaledSize(28), Gravity.BOTTOM|Gravity.RIGHT);
		flSubView.addView(flArrow, llp);

		// 小窗放在右上角，距右边25dp
		int w = gridAuxi.getPageWidth() / (gridAuxi.isPageLandscape() ? 4: 3);
		int w1 = gridAuxi.getPageHeight() / (gridAuxi.isPageLandscape() ? 3 : 4);
		int padding_h = core.getScaledSize(25);
		// A third of the page width by a quarter of its height in portrait, the reverse in
		// landscape. Example: a 1080x1920 portrait page gives 360x480, placed 25 scaled units from
		// the right and 48 from the top.
		llp = new FrameLayout.LayoutParams(w, w1);
		llp.leftMargin = gridAuxi.getPageWidth() - w - padding_h;
		llp.topMargin = core.getScaledSize(48);
		talkView.addView(flSubView, llp);
	}

	// 设置成员头像及模糊背景
	private void setSpeakerAvatar(final TalkInfo talkInfo,final FrameLayout mTalkView, final ImageView mView, int smallSize){
		// Fills an avatar layer with the talk's avatar and a blurred copy as background; except on
		// Android N a centred avatar image is added once as the layer's second child.
		int width;
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N && mTalkView.getChildCount() <= 1){
			ImageView mView1 = new ImageView(main);
			FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(smallSize, smallSize);
			width = mTalkView.getLayoutParams().width;
			// With a known width the image is centred by a computed left margin, otherwise by
			// gravity.
			if (width > 0) {
				llp.leftMargin = (width - smallSize) / 2;
				llp.gravity = Gravity.CENTER_VERTICAL;
			} else {
				llp.gravity = Gravity.CENTER;
			}
			mTalkView.addView(mView1, llp);
		}
		
		Bitmap avatarViewBmp = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);

		final ImageView ivAvatar = (ImageView) mTalkView.getChildAt(1);
		// The default avatar shows until the loaded one arrives; callbacks are ignored once the
		// activity is finishing or when no image is returned.
		AvatarLoader.load(talkInfo.uid, avatarViewBmp, new AvatarLoader.Callback<Bitmap>() {
			@Override
			public Bitmap onLoadImage(String prefixAndUid) {
				if(bitmapCache == null){
					bitmapCache = new BitmapCache();
				}
				return bitmapCache.getAvatar(prefixAndUid, true, 1);
			}

			@Override
			public void onAvailableImage(Bitmap image) {
				if(main.isFinishing()) {
					return;
				}
				if(image == null) {
					return;
				}
				// On Android N the avatar goes into mView directly, without the blurred
				// background.
				if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
					ivAvatar.setImageBitmap(image);
					//通话头像高斯模糊
					mView.setBackground(new BitmapDrawable(rsBlur(main, image, 10)));
				} else {
					mView.setImageBitmap(image);
				}
			}
		});
		
		if (talkInfo.audio){
			mView.setAlpha(1.0f);
			if (mTalkView.getChildCount() > 1){
				mTalkView.getChildAt(1).setAlpha(1.0f);
			}
		}
		// On page 0 the layer's visibility follows talkInfo.audio directly; elsewhere toggleHead
		// applies it.
		if(gridAuxi.getPageIndex() == 0){
			mTalkView.setVisibility(talkInfo.audio ? View.VISIBLE : View.GONE);
		}else {
			toggleHead(mTalkView, talkInfo.audio);
		}
	}
	/**
	 * Assigns a talk to the large (child 0) or small (child 1) window of the list container.
	 */
	private void setSpeakerInfo(TalkInfo talkInfo, boolean isLarge) {
		FrameLayout mRoot = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		if (mRoot == null) {return;}
		FrameLayout mTalkView = (FrameLayout) mRoot.getChildAt(isLarge ? 0 : 1);
		if (mTalkView == null) {return;}
		setSpeakerInfo(mTalkView, talkInfo, isLarge);
	}

	/**
	 * Shows talkInfo in mTalkView: avatar, renderer visibility, name and mic state, then tags the
	 * window with the uid and binds the renderer on page 0. Avatar work runs only when the
	 * window's talk changes.
	 */
	private void setSpeakerInfo(FrameLayout mTalkView,TalkInfo talkInfo, boolean isLarge) {
		if (talkInfo == null || mTalkView == null) {return;}
		FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) mTalkView.getLayoutParams();
		// 刚进入没有位置信息
		if (talkInfo.hd == null || getTalkViewPosition((FrameLayout) talkInfo.hd)<2) {
			// A talk without a grid cell (hd null or one of the windows) adopts this window as its
			// cell and copies its box.
			talkInfo.hd = mTalkView;
			talkInfo.wp = llp.width;
			talkInfo.hp = llp.height;
			talkInfo.xp = llp.leftMargin;
			talkInfo.yp = llp.topMargin;
		}

		boolean isShare = talkInfo.uid != null && talkInfo.uid.startsWith("share_");
		if (isLarge) {
			if (!TextUtils.equals(String.valueOf(mTalkView.getTag()), talkInfo.uid)) {
				// A new large-window talk needs restacking, which onShowVideo runs on the next
				// page-0 visit.
				delayRefresh = true;
				// 头像背景
				ImageView bg = (ImageView) flSpeaker.findViewById(TalkInfo.ID_HEAD);
				if (bg == null) {
					bg = new ImageView(flSpeaker.getContext());
					bg.setId(TalkInfo.ID_HEAD);
					flSpeaker.addView(bg);
				}
				// The avatar image is half the shorter page side.
				int smallSize = Math.min(gridAuxi.getPageWidth(), gridAuxi.getPageHeight()) / 2;
				setSpeakerAvatar(talkInfo, flSpeaker, bg, smallSize);

				View view = (View) talkInfo.cb;
				if (view != null) {
					// While casting the local renderer stays hidden in the large window; otherwise
					// a talk with audio shows its avatar instead of video.
					if (isScreenCasting()) {
						view.setVisibility(talkInfo == getLocalTalk() ? View.GONE : View.VISIBLE);
					} else if (talkInfo.cb != null) {
						view.setVisibility(talkInfo.audio ? View.GONE : View.VISIBLE);
					}
				}
				// In avc sessions mic and name are shown only for shares and the local talk.
				if (mLive.getSession().optBoolean("avc")) {
					boolean showMic = isShare || talkInfo == getLocalTalk();
					View lin3 = mTalkView.findViewById(TalkInfo.ID_MUTE);
					if (lin3 != null) {
						lin3.setVisibility(showMic? View.VISIBLE : View.INVISIBLE);
					}
					View tv3 = mTalkView.findViewById(TalkInfo.ID_NAME);
					if (tv3 != null) {
						tv3.setVisibility(showMic? View.VISIBLE : View.INVISIBLE);
					}
				}
			}
		} else {
			int smallSize;
			ImageView bg = (ImageView) mTalkView.findViewById(TalkInfo.ID_HEAD);
			if (!TextUtils.equals(String.valueOf(mTalkView.getTag()), talkInfo.uid)) {
				FrameLayout flBg = (FrameLayout) mTalkView.getChildAt(0);
				// The small window's avatar is half its shorter side.
				smallSize = Math.min(llp.width, llp.height) / 2;
				setSpeakerAvatar(talkInfo, flBg, bg, smallSize);
				if (isHideSmallSpeaker(mTalkView)) {
					flBg.setVisibility(View.GONE);
				}
				boolean scaleBg = talkInfo.audio && !isHideSmallSpeaker(mTalkView);
				mTalkView.setBackgroundColor(scaleBg ? Color.BLACK : Color.TRANSPARENT);
				View cb = (View) talkInfo.cb;
				// Only when the renderer is tagged with this window: a collapsed window drops the
				// remote video peer, and while casting a hidden renderer is shown again.
				if(cb != null && cb.getTag() == mTalkView){
					if (isHideSmallSpeaker(mTalkView)) {
						if (talkInfo.subsid != null){
							removePeer(getPeerId("v:",talkInfo.subsid, talkInfo.subsid));
						}
					}else if (isScreenCasting() && cb.getVisibility() == View.GONE){ // 小窗接着恢复时
						cb.setVisibility(View.VISIBLE);
					}
					if (isScreenCasting() && cb != null && cb.getVisibility() == View.GONE){
						cb.setVisibility(View.VISIBLE);
					}
				}
				if (mLive.getSession().optBoolean("avc")) {
					boolean showMic = isShare || talkInfo == getLocalTalk();
					View lin1 = mTalkView.findViewById(TalkInfo.ID_MUTE);
					if (lin1 != null) {
						lin1.setVisibility(showMic? View.VISIBLE : View.GONE);
					}
				}
			}
		}

		// The name is skipped for a collapsed window outside avc sessions, where the label shows
		// the speaking list.
		if (!isHideSmallSpeaker(mTalkView) || mLive.getSession().optBoolean("avc")){
			boolean isCenter = mLive.getSession().optBoolean("avc") && talkInfo != getLocalTalk();
			TextView tvName = (TextView) mTalkView.findViewById(TalkInfo.ID_NAME);
			// Left padding 8 for shares and avc remotes, 22 otherwise to leave room for the mic
			// icon.
			int leftPading = core.getScaledSize(isShare||isCenter? 8: 22);
			tvName.setPadding(leftPading, 0, tvName.getPaddingRight(), 0);
			tvName.setText(talkInfo.name);
		}

		// Child 2 is the mic container from createTalkView, holding the icon as child 0 and the
		// level bar as child 1; shares hide both.
		FrameLayout fl = (FrameLayout) mTalkView.getChildAt(2);
		ImageView iv = (ImageView) fl.getChildAt(0);
		ProgressBar pb = (ProgressBar) fl.getChildAt(1);
		if (talkInfo.uid.startsWith("share_")){
			if(iv.getVisibility() == View.VISIBLE){
				iv.setVisibility(View.GONE);
			}
			pb.setVisibility(View.INVISIBLE);			
		}else{
			if (iv.getVisibility() == View.GONE) {
				iv.setVisibility(View.VISIBLE);
			}
			iv.setImageResource(talkInfo.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
			iv.setColorFilter(talkInfo.mute? Color.RED : Color.WHITE);
			pb.setVisibility(talkInfo.mute ? View.INVISIBLE : View.VISIBLE);
		}
		fl.invalidate();
		
		// When this window showed the local talk on page 0 and the other window does not, the
		// local renderer goes back to its own cell before the window is retagged.
		if(gridAuxi.getPageIndex() == 0 && TextUtils.equals(String.valueOf(mTalkView.getTag()), getLocalTalk().uid) && talkInfo != getLocalTalk()){// 刷新本地视频
			FrameLayout fl2 = (FrameLayout) mTalkView.getParent();
			FrameLayout fl3 = (FrameLayout) fl2.getChildAt(isLarge? 1 : 0);
			if (!TextUtils.equals(String.valueOf(fl3.getTag()), getLocalTalk().uid)){
				if (getLocalTalk().cb!=null && getLocalTalk().hd!=null) {
					((View)getLocalTalk().cb).setTag(getLocalTalk().hd);
				}
				updateVideoView(getLocalTalk());
			}
		}

		mTalkView.setTag(talkInfo.uid);
		mTalkView.setVisibility(View.VISIBLE);

		// Binding happens only on page 0; onShowVideo binds the windows when page 0 is shown.
		if (gridAuxi.getPageIndex() == 0){
			updateTalkView(mTalkView, talkInfo);
		}
	}
	
	/**
	 * Swaps the talks in the two windows. For each subscribed talk the peer is dropped when a
	 * stream already exists, or created when no peer exists.
	 */
	private void switchSpeaker(FrameLayout mRoot) {//大小窗口切换
		if (mRoot.getChildCount() < 2 || talkInfos.size() < 2){return;}
		FrameLayout fl0 = (FrameLayout) mRoot.getChildAt(0);
		FrameLayout fl1 = (FrameLayout) mRoot.getChildAt(1);
		String tag0 = String.valueOf(fl0.getTag());
		String tag1 = String.valueOf(fl1.getTag());
		if (tag0 == null || tag1== null){return;}
		TalkInfo ti0 = getRemoteTalkByUid(tag0);
		TalkInfo ti1 = getRemoteTalkByUid(tag1);
		String subsid0 = ti0.subsid;
		if (videoPeers.containsKey(subsid0)){
			String connectId = getPeerId("v:", subsid0, subsid0);
			if (RtcUtil.getRemoteMediaStream(connectId) != null){
				removePeer(connectId);
			}else if (!RtcUtil.containsPeer(connectId)){
				createPeer(connectId);
			}
		}
		String subsid1 = ti1.subsid;
		if (videoPeers.containsKey(subsid1)){
			String connectId = getPeerId("v:", subsid1,subsid1);
			if (RtcUtil.getRemoteMediaStream(connectId) != null){
				removePeer(connectId);
			}else if (!RtcUtil.containsPeer(connectId)){
				createPeer(connectId);
			}
		}
		
		// The large window's avatar is shown unless the small window holds the local talk while
		// the large one does not; the mirrored rule applies to the small window below.
		if (ti0 == getLocalTalk() || ti1 != getLocalTalk()){
			ImageView iv;
			iv = (ImageView) flSpeaker.getChildAt(0);
			if (iv!=null) {
				iv.setAlpha(ti0.audio? 1.0f : 0.2f);
			}
			toggleHead(fl0, true);
		}
		if (ti1 == getLocalTalk() || ti0 != getLocalTalk()){
			FrameLayout flBg = (FrameLayout) fl1.getChildAt(0);
			// img是头像的模糊背景
			ImageView img = (ImageView) flBg.findViewById(TalkInfo.ID_HEAD);
			if (img != null) {
				img.setAlpha(ti1.audio ? 1.0f:0.2f);
			}
			toggleHead(fl1, true);
		}
		
		//交换 
		setSpeakerInfo(ti1, true);
		// ti1 goes to the large window before ti0 goes to the small one.
		setSpeakerInfo(ti0, false);
	}

	private FrameLayout createTalkView() {
		return createTalkView(null,0);
	}
	/**
	 * Builds a cell in the layout other code reads by index: child 0 avatar layer (its ID_HEAD
	 * background first, optional avatar second), child 1 name label, child 2 mic container, child
	 * 3 status image. The small window adds its arrow as child 4.
	 */
	private FrameLayout createTalkView(TalkInfo talkInfo,int smallSize) {
		boolean isShare = talkInfo != null && talkInfo.uid != null && talkInfo.uid.startsWith("share_");
		boolean isCenter = mLive.getSession().optBoolean("avc")&&talkInfo != null && talkInfo != getLocalTalk();
		FrameLayout flTalkView = new FrameLayout(main);
		// Cells built without a talk are transparent with the avatar layer hidden; talk cells
		// start black.
		flTalkView.setBackgroundColor(talkInfo == null ? Color.TRANSPARENT : Color.BLACK);

		FrameLayout flBg = new FrameLayout(flTalkView.getContext());
		ImageView bg = new ImageView(flBg.getContext());
		bg.setId(TalkInfo.ID_HEAD);
		// Avatars start dimmed at 0.2; callers raise them to 1.0 when the talk has audio.
		bg.setAlpha(0.2f);
		flBg.addView(bg);

		flTalkView.addView(flBg);

		if (talkInfo != null) {
			ImageView iv = new ImageView(main);
			// The separate avatar image is skipped on Android N, where the loaded bitmap goes into
			// the background view instead.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
				iv.setAlpha(0.2f);
				FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(smallSize, smallSize, Gravity.CENTER);
				flBg.addView(iv, llp);
			}
			Bitmap avatarViewBmp = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
			AvatarLoader.load(talkInfo.uid, avatarViewBmp, new AvatarLoader.Callback<Bitmap>() {
				@Override
				public Bitmap onLoadImage(String prefixAndUid) {
					if(bitmapCache == null){
						bitmapCache = new BitmapCache();
					}
					return bitmapCache.getAvatar(prefixAndUid,true,1);
				}

				@Override
				public void onAvailableImage(Bitmap image) {
					if(main.isFinishing()) {
						return;
					}
					if(image == null) {
						return;
					}
					if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
						iv.setImageBitmap(image);
						//通话头像高斯模糊
						bg.setBackground(new BitmapDrawable(rsBlur(main, image, 10)));
					}else{
						bg.setImageBitmap(image);
					}
				}
			});
		} else {
			flBg.setVisibility(View.GONE);
		}

		TextView tvText = new TextView(flTalkView.getContext());
		tvText.setId(TalkInfo.ID_NAME);
		tvText.setBackgroundColor(0x80000000);
		tvText.setGravity(Gravity.CENTER_VERTICAL);
		tvText.setPadding(core.getScaledSize(isShare ? 8 : 22), 0, core.getScaledSize(12), 0);
		tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, core.getScaledSize(12));
		tvText.setTextColor(Color.WHITE);
		tvText.setSingleLine(true);
		tvText.setEllipsize(TextUtils.TruncateAt.END);
		
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, core.getScaledSize(28), Gravity.BOTTOM);

		flTalkView.addView(tvText, llp);

		// Shares get an empty mic container; other cells get the mic icon and a 0 to 100 level bar
		// animated through the ProgressAnimation kept in the bar's tag.
		FrameLayout fl = new FrameLayout(flTalkView.getContext());
		fl.setId(TalkInfo.ID_MUTE);
		if (!isShare) {
			ImageView view = new ImageView(fl.getContext());
			if (talkInfo != null && talkInfo.mute) {
				view.setImageResource(R.drawable.live_mic_mute);
				view.setColorFilter(Color.RED);
			} else {
				view.setImageResource(R.drawable.live_mic);
				view.setColorFilter(Color.WHITE);
			}
			int size = core.getScaledSize(16);
			llp = new FrameLayout.LayoutParams(size, size);
			llp.leftMargin = core.getScaledSize(4);
			llp.rightMargin = core.getScaledSize(8);
			llp.bottomMargin = core.getScaledSize(6);
			fl.addView(view, llp);
			ProgressBar pb = new ProgressBar(fl.getContext(), null, android.R.attr.progressBarStyleHorizontal);
			ProgressAnimation progressAnimation = new ProgressAnimation(pb);
			progressAnimation.setDuration(300L);
			pb.setTag(progressAnimation);
			pb.setMax(100);
			pb.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
			pb.setVisibility(talkInfo != null && talkInfo.mute ? View.INVISIBLE : View.VISIBLE);
			llp = new FrameLayout.LayoutParams(size, size);
			llp.leftMargin = core.getScaledSize(4);
			fl.addView(pb, llp);
		}
		llp = new FrameLayout.LayoutParams(core.getScaledSize(22), core.getScaledSize(22), Gravity.BOTTOM);
		flTalkView.addView(fl, llp);
		// Remote non-share cells in avc sessions start with name and mic hidden.
		if (isCenter && !isShare){
			tvText.setVisibility(View.INVISIBLE);
			fl.setVisibility(View.INVISIBLE);

		}

		ImageView mView = new ImageView(flTalkView.getContext());
		mView.setId(TalkInfo.ID_STATUS);
		
		flTalkView.addView(mView);

		if (talkInfo != null) {
			tvText.setText(talkInfo.name);
		}

		return flTalkView;
	}

	/**
	 * Places grid cells of the last page: with mTalkInfo a new cell is added at position
	 * gridCount, without it the existing last cell is re-placed after a removal. Earlier cells of
	 * that page are re-centred, the incomplete last row horizontally and the rows vertically.
	 */
	private void adjustGridLayout(FrameLayout fl,int gridCount,int ww,int hh,int column,TalkInfo mTalkInfo){
		TalkInfo info = mTalkInfo;
		// Without a new talk gridCount was a count; decrementing turns it into the position of the
		// last cell.
		if (mTalkInfo == null) gridCount--;
		int mod = gridCount % gridAuxi.getGridCount();
		int cMod = mod % column;
		int rMod = mod / column;
		// 算出当前页
		int page = gridCount / gridAuxi.getGridCount();
		// x of the page's left edge; grid page 0 starts one page width in, after the window page.
		int pageWidth = gridAuxi.getPageWidth() * (page + 1);
		/*根据个数重新调整布局*/
		int px,py,column_t,row_t;
		FrameLayout fl2;
		if (mod != 0){
			int o = gridCount - mod; // 开始的偏移量
			for (int i = o; i < gridCount; i++){
				fl2 = (FrameLayout) fl.getChildAt(i + 2);
				FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) fl2.getLayoutParams();
				column_t = i % gridAuxi.getGridCount() % column;
				row_t = i % gridAuxi.getGridCount() / column;
				
				llp.width = ww - core.getScaledSize(1);
				llp.height = hh - core.getScaledSize(1);
				// Example: gridCount 4, two columns of 540x960, adding position 2: mod 2, cMod 0,
				// rMod 1. Cells 0 and 1 sit in row 0 below rMod, so they get no horizontal shift
				// and keep top 0.
				llp.leftMargin = column_t * ww + pageWidth + (row_t < rMod ? 0:(column - cMod -1) * ww /2);
				llp.topMargin = row_t * hh + (column - rMod -1) * hh / 2;

				fl2.setLayoutParams(llp);

				// The first cell of a page is the local talk; others subtract one per earlier
				// page. Example: gridCount 4, position 5 maps to talkInfos[4].
				TalkInfo ti = talkInfos.get(i == o? 0:i - o / gridAuxi.getGridCount());
				if (ti!=null && ti.cb!=null && ti.hd!=null){
					if (((View)ti.cb).getTag() == ti.hd){
						updateVideoView(ti);
					}
				}
				// Slot data is written only for the cell the talk owns, and the local talk's cells
				// on later pages do not overwrite its first one.
				if ((ti != getLocalTalk() || o == 0) && ti.hd == fl2){
					ti.wp= ww;
					ti.hp= hh;
					ti.xp = llp.leftMargin;
					ti.yp = llp.topMargin;
				}
				// 调整头像大小
				FrameLayout flBg = (FrameLayout) fl2.getChildAt(0);
				if (flBg.getChildCount() > 1) {
					ImageView bg2 = (ImageView) flBg.getChildAt(1);
					FrameLayout.LayoutParams llp2 = (FrameLayout.LayoutParams) bg2.getLayoutParams();
					llp2.width = ww / 2;
					llp2.height = hh / 2;
					bg2.setLayoutParams(llp2);
				}
			}
		}
		// Position of the next cell, centred the same way. Example: two columns of 540x960 on page
		// 0: position 1 gives x 1080 + 540 = 1620 and y (2 - 0 - 1) * 960 / 2 = 480; position 2
		// gives x 1350 and y 960.
		px = pageWidth + cMod * ww + (column - cMod -1) * ww /2;	// 加上宽高的一半
		py = rMod * hh + (column - rMod -1) * hh / 2;
		if (mTalkInfo != null){
			fl2 = createTalkView(mTalkInfo, Math.min(ww, hh) / 2);
			// 减1为背景，使留有背景分割
			FrameLayout.LayoutParams fl2llp = new FrameLayout.LayoutParams(ww- core.getScaledSize(1), hh- core.getScaledSize(1));
			fl2llp.leftMargin = px;
			fl2llp.topMargin = py;
			fl.addView(fl2, fl2llp);
			
			// Each new cell gets a dark backing view in ID_VIDEO_BG with the same box, tagged with
			// the cell so removeTalkUser can find it.
			FrameLayout videoRoot = (FrameLayout) core.findViewById(ID_VIDEO_BG);
			FrameLayout realRoot = new FrameLayout(videoRoot.getContext());
			realRoot.setTag(fl2);// 记录当前的成员UI底层
			realRoot.setBackgroundColor(0xFF383838);
			videoRoot.addView(realRoot, fl2llp);
		}else{
			fl2 = (FrameLayout) fl.getChildAt(gridCount +2);
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) fl2.getLayoutParams();
			llp.width = ww;
			llp.height = hh;
			llp.leftMargin = px;
			llp.topMargin = py;

			fl2.setLayoutParams(llp);

			info = talkInfos.get(talkInfos.size() -1);

			FrameLayout flBg = (FrameLayout) fl2.getChildAt(0);
			if (flBg.getChildCount() > 1) {
				ImageView bg = (ImageView) flBg.getChildAt(1);
				FrameLayout.LayoutParams llp2 = (FrameLayout.LayoutParams) bg.getLayoutParams();
				llp2.width = ww/2;
				llp2.height = hh/2;
				bg.setLayoutParams(llp2);
			}
		}
		// Slot data goes to info unless it is the local talk placed on a later page in a meeting.
		if (info != null && !(mLive.isMeeting() && info == getLocalTalk() && gridCount != 0)) {
			info.hd = fl2;
			info.wp = ww;
			info.hp = hh;
			info.xp = px;
			info.yp = py;
		}
	}
	
	/**
	 * Position 0 goes to the large window, position 1 to the small window and positions from 2 to
	 * grid cells; gridAuxi's total is then set to position + 1.
	 */
	private void addTalkUser(FrameLayout fl, TalkInfo talkInfo,int gridCount,int ww,int hh,int column) {
		//前两个为大小窗
		if (gridCount < 2) {
			boolean isSpeaker;
			FrameLayout flSpeaker = null;
			if (gridCount == 0){
				isSpeaker = true;
				flSpeaker = (FrameLayout) fl.getChildAt(0);
			}else{
				isSpeaker = false;
				FrameLayout fl0 = (FrameLayout) fl.getChildAt(0);
				FrameLayout fl1 = (FrameLayout) fl.getChildAt(1);
				// If the large window shows the local talk, outside screen casting, the local talk
				// moves to the small window, which is collapsed, and the new talk takes the large
				// window.
				if (fl0.getTag() == null || isScreenCasting() || !TextUtils.equals(String.valueOf(fl0.getTag()), getLocalTalk().uid)){
					flSpeaker = fl1;
				}else{
					isSpeaker = true;
					TalkInfo ti = getLocalTalk();
					// Clearing hd lets setSpeakerInfo adopt the small window as the local talk's
					// box.
					ti.hd = null;
					// 把自己从大窗移到小窗
					View view = (View) ti.cb;
					if (view!=null && view.getVisibility()==View.GONE){
						view.setVisibility(View.VISIBLE);
					}
					setSpeakerInfo(fl1, getLocalTalk(), false);
					FrameLayout flHead = (FrameLayout) fl1.getChildAt(4);
					if (flHead!= null && !isHideSmallSpeaker(fl1)) {
						// performClick on the arrow runs the collapse branch of onClick.
						flHead.performClick(); // 收起小窗
					}
					flSpeaker = fl0;
				}
			}
			setSpeakerInfo(flSpeaker, talkInfo, isSpeaker);
			// A talk placed in the small window starts collapsed.
			if (!isSpeaker ){
				FrameLayout flHead = (FrameLayout) flSpeaker.getChildAt(4);
				if (flHead!= null && !isHideSmallSpeaker(flSpeaker)) {
					flHead.performClick(); // 收起小窗
				}
			}
		} else {
			if (gridCount == 2){
				int len = fl.getChildCount();
				// The first two talks only get grid cells when a third position arrives: this loop
				// adds cells for talkInfos[0] and talkInfos[1] until the container holds 4
				// children.
				while (len < gridCount * 2){
					// 在调整前，添加好本页的占位控件
					int count = Math.max(fl.getChildCount() - 2, 0);
					adjustGridLayout(fl, count, ww, hh, column, talkInfos.get(count));
					len = fl.getChildCount();
				}
			}
			adjustGridLayout(fl, gridCount, ww, hh, column, talkInfo);
		}
		gridAuxi.setGridTotal(gridCount+1); // 布局之前设置
	}

	/**
	 * The small window handles its own drag and tap; for other views, taps on page 0 inside the
	 * stop-screen button are forwarded to it before the base class handles the event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == ID_SUB_VIEW){
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					dx = (int) event.getX();
					dy = (int) event.getY();

					rx = (int) event.getRawX();
					ry = (int) event.getRawY();

					touchLeft = view.getLeft();
					touchTop = view.getTop();
					touchRight = view.getRight();
					touchBottom = view.getBottom();

					moving = false;
					// The renderer being dragged is captured at down time; each move repositions
					// it with aspect fit.
					TalkInfo ti = getRemoteTalkByUid(String.valueOf(view.getTag()));
					moveCb = (VideoRenderer.Callbacks) ti.cb;
					break;
				case MotionEvent.ACTION_MOVE:
					if (moving) {
						int x = (int) (event.getRawX() - rx);
						int y = (int) (event.getRawY() - ry);

						// The offset is clamped so the window stays inside the page. Example:
						// touchRight 1055, page width 1080 and offset 50 become 25.
						if (touchLeft + x < 0){
							x = -touchLeft;
						}else if (touchRight + x > gridAuxi.getPageWidth()){
							x = gridAuxi.getPageWidth() - touchRight;
						}
						if (touchTop + y < 0){
							y = -touchTop;
						}else if (touchBottom + y > gridAuxi.getPageHeight()){
							y = gridAuxi.getPageHeight() - touchBottom;
						}
						
						view.layout(touchLeft + x, touchTop + y, touchRight + x, touchBottom + y);

						// Margins are updated too, so the next layout pass keeps the dragged
						// position.
						FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) view.getLayoutParams();
						llp.leftMargin = view.getLeft();
						llp.topMargin = view.getTop();

						TalkInfo talkInfo = getRemoteTalkByUid(String.valueOf(view.getTag()));
						VideoRendererGui.update(moveCb, llp, RendererCommon.ScalingType.SCALE_ASPECT_FIT, isMirror(talkInfo));
						return true;
					}

					// 24 pixels in either direction starts a drag; the event crossing the
					// threshold is consumed without moving.
					if (Math.abs(event.getX() - dx) > 24 || Math.abs(event.getY() - dy) > 24) {
						moving = true;
						return true;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (!moving) {
						FrameLayout fl = (FrameLayout) view.getParent();
						FrameLayout flSpeakerBg1 = (FrameLayout) fl.getChildAt(1);
						// A tap on a collapsed small window does nothing; otherwise any zoom on
						// the large renderer is reset and the windows swap.
						if (isHideSmallSpeaker(flSpeakerBg1)) {
							break;
						}
						TalkInfo ti0 = getRemoteTalkByUid(String.valueOf(((FrameLayout) fl.getChildAt(0)).getTag()));
						if (ti0 != null && ti0.cb != null) {
							View view1 = (View) ti0.cb;
							if (view1.getScaleX() > 1.0f || view1.getScaleY() > 1.0f) {
								view1.setScaleX(1.0f);
								view1.setScaleY(1.0f);
								view1.setTranslationX(0.0f);
								view1.setTranslationY(0.0f);
								gridAuxi.setVideoSize(0, 0);
							}
						}
						switchSpeaker(fl);
					}
					break;
			}
			// Always consumed, so the small window's events never reach the pager.
			return true;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			if (gridAuxi != null && gridAuxi.getPageIndex() == 0){
				View view2 = flSpeaker.findViewById(ID_STOP_SCREEN);
				if (containView(view2, event.getX(), event.getY())){
					view2.dispatchTouchEvent(event);
				}
			}
		}

		return super.onTouch(view, event);
	}

	@Override
	public void onClick(View view) {
		// Every click resets the time the controls were last shown.
		onViewShowTime = timeCount;
		if (view == mLiveLock) {
			ViewGroup mAction = (ViewGroup) view;
			ImageView iv = (ImageView) mAction.getChildAt(0);
			// The lock state is the tag, null unlocked and 1 locked; toasts appear only on page 0.
			if (view.getTag() == null) {
				iv.setImageResource(R.drawable.live_lock);
				if (gridAuxi != null && gridAuxi.getPageIndex() == 0){
					CommonUtil.toast("画面已锁定");
				}
				view.setTag(1);
			} else {
				iv.setImageResource(R.drawable.live_unlock);
				if (gridAuxi != null && gridAuxi.getPageIndex() == 0){
					CommonUtil.toast("画面已解锁");
				}
				view.setTag(null);
			}
		} else if (view == mSubtitleBtn) {
			if (llSubtitles == null){
				return;
			}
			TextView tvText = (TextView) mSubtitleBtn.getChildAt(0);
			View vError = mSubtitleBtn.getChildAt(1);
			// Hiding sets the tag, greys the text, shows the strike line and returns the button
			// row to its base margin; showing stamps llSubtitles with timeCount and repositions
			// after the next layout, once its height is measured.
			if (view.getTag() == null) {
				tvText.setTextColor(Color.parseColor("#9F938F"));
				vError.setVisibility(View.VISIBLE);
				llSubtitles.setVisibility(View.INVISIBLE);

				adjustSubtitleElement(0);

				hideSubtitles = true;
				view.setTag(1);
			} else {
				tvText.setTextColor(Color.WHITE);
				vError.setVisibility(View.INVISIBLE);
				llSubtitles.setVisibility(View.VISIBLE);
				llSubtitles.setTag(timeCount);

				llSubtitles.post(new Runnable() {
					@Override
					public void run() {
						adjustSubtitleElement(llSubtitles.getMeasuredHeight());// 调整字幕位置
					}
				});
				hideSubtitles = false;
				view.setTag(null);
			}
		}else if (view.getId() == ID_STOP_SCREEN){
			if (isScreenCasting()) {
				cameraCombiner.stopSharing();
			}
		}else if (view.getId() == ID_SPEAKER_SCALE){
			FrameLayout fl = (FrameLayout) view.getParent();
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) fl.getLayoutParams();
			TalkInfo talkInfo = getRemoteTalkByUid(String.valueOf(fl.getTag()));
			if (talkInfo == null){
				return;
			}
			ImageView img = (ImageView) ((ViewGroup) view).getChildAt(0);
			// Collapsing saves the expanded width and height in the arrow's tag and keeps the
			// window's bottom-right corner. Example: a 360x480 window at leftMargin 695 becomes a
			// 160-wide strip at leftMargin 895.
			if (view.getTag() == null){
				// 收起小窗
				view.setTag(new int[]{llp.width,llp.height});
				int toWidth = core.getScaledSize(160);
				int toHeight = core.getScaledSize(28);
				// Before the arrow has been measured the strip is placed at twice its height from
				// the top.
				if (view.getMeasuredHeight() == 0) {
					llp.topMargin = toHeight * 2;
				}else {
					llp.topMargin += llp.height - toHeight;
				}
				llp.leftMargin += llp.width - toWidth;
				if (llp.leftMargin < 0){
					llp.leftMargin = 0;
				}
				llp.width = toWidth;
				llp.height = toHeight;
				img.setImageResource(R.drawable.arrow_up);

				if (talkInfo.audio) {
					fl.getChildAt(0).setVisibility(View.GONE);
					fl.setBackgroundColor(Color.TRANSPARENT);
				}
				if (talkInfo.cb != null) {
					((View) talkInfo.cb).setVisibility(View.GONE);
				}
				// Outside avc sessions the label becomes the speaking list and the mic is hidden.
				boolean isAvc = mLive.getSession().optBoolean("avc");
				if (!isAvc){
					TextView tv = (TextView) fl.getChildAt(1);

					tv.setPadding(core.getScaledSize(8), 0, tv.getPaddingRight(), 0);
					tv.setText("正在讲话：");

					fl.getChildAt(2).setVisibility(View.GONE);
				}

				// The collapsed window's video peer is dropped; expanding creates it again.
				if (talkInfo.subsid!=null){
					String subsid = talkInfo.subsid;
					String connectId = getPeerId("v:", subsid,subsid);
					if (videoPeers.containsKey(subsid) || RtcUtil.containsPeer(connectId)) {
						videoPeers.remove(subsid);
						removePeer(getPeerId("v:",talkInfo.subsid, talkInfo.subsid));
						fl.getChildAt(0).setVisibility(View.GONE);
						fl.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}else{
				// 展开小窗
				int[] wh = ((int[])view.getTag());
				// Expanding reverses the collapse offsets, clamped at 0, and restores the saved
				// size.
				llp.width = wh[0];
				llp.height = wh[1]; // 还原宽高要保证长宽的比例
				llp.leftMargin -= llp.width - core.getScaledSize(160);
				if (llp.leftMargin < 0){
					llp.leftMargin = 0;
				}
				llp.topMargin -= llp.height - core.getScaledSize(28);
				if (llp.topMargin < 0){
					llp.topMargin = 0;
				}
				view.setTag(null);
				img.setImageResource(R.drawable.arrow_down);
				
				if (talkInfo.audio || talkInfo.cb == null){
					fl.getChildAt(0).setVisibility(View.VISIBLE);
					fl.setBackgroundColor(Color.BLACK);
				}
				if (talkInfo.cb != null) {
					((View) talkInfo.cb).setVisibility(View.VISIBLE);
				}

				boolean isShare = talkInfo.uid != null && talkInfo.uid.startsWith("share_");
				boolean isCenter = mLive.getSession().optBoolean("avc")&&talkInfo != getLocalTalk();
				TextView tv = (TextView) fl.getChildAt(1);
				tv.setPadding(core.getScaledSize(isShare||isCenter ? 8: 22), 0, tv.getPaddingRight(), 0);
				tv.setText(talkInfo.name);
				fl.getChildAt(2).setVisibility(isShare||isCenter ? View.INVISIBLE:View.VISIBLE);
				
				// Subscribes again only when the talk still has a stream.
				if (talkInfo.subsid!=null && streams.containsKey(talkInfo.subsid)){
					createPeer(getPeerId("v:", talkInfo.subsid, talkInfo.subsid));
					videoPeers.put(talkInfo.subsid,streams.get(talkInfo.subsid));
				}
			}
			fl.setLayoutParams(llp);
		}else if (TextUtils.equals(String.valueOf(view.getTag()),"more_layout")){
			// The picker gets these names, the current position and the "avc_layout" entry; its
			// choice returns through onMessage with that command.
			String[] layoutNames = {"单方全屏", "宫格2x2", "宫格3x3", "宫格5x5", "顶部成员列表", "右边成员列表",
			"上L型布局", "下L型布局"};
			JsonModal argv = new JsonModal(false);
			argv.put("view", view);
			argv.put("type", "$t");
			argv.put("key", AuxiLiveMoreLayoutView.class.getSimpleName());
			argv.put("entry","avc_layout");
			argv.put("items", TextUtils.join(",", layoutNames));
			argv.put("pos",mcuLayoutPosition);
			AjwxUtil.runAjwxTask(core, "fix.layout", argv, null);
			core.pushBack(core, null, "liveBack");
		}else
			super.onClick(view);
	}

	/*横竖屏切换后调整全部布局*/
	private void adjustAllLayout(){
		{
			// Called after rotation: the large window, small window and every grid cell are
			// resized to the swapped page size.
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) flSpeaker.getLayoutParams();
			llp.width = gridAuxi.getPageWidth();
			llp.height = gridAuxi.getPageHeight();
			flSpeaker.setLayoutParams(llp);

			ImageView ivBg = (ImageView) flSpeaker.getChildAt(0);
			FrameLayout.LayoutParams llp2 = (FrameLayout.LayoutParams) ivBg.getLayoutParams();
			llp2.width = gridAuxi.getPageWidth();
			ivBg.setLayoutParams(llp2);
			if (flSpeaker.getChildCount() > 1) {
				ivBg = (ImageView) flSpeaker.getChildAt(1);
				llp2 = (FrameLayout.LayoutParams) ivBg.getLayoutParams();
				llp2.leftMargin = (gridAuxi.getPageWidth() - llp2.width) / 2;
				ivBg.setLayoutParams(llp2);
			}

			View bg = flSpeaker.getChildAt(flSpeaker.getChildCount()-1);
			if (bg instanceof LinearLayout){
				FrameLayout.LayoutParams bgLlp = (FrameLayout.LayoutParams)bg.getLayoutParams();
				bgLlp.width = gridAuxi.getPageWidth();
				bg.setLayoutParams(bgLlp);
			}
		}

		FrameLayout fl = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		{
			FrameLayout fl1 = (FrameLayout) fl.getChildAt(0);
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) fl1.getLayoutParams();
			llp.width = gridAuxi.getPageWidth();
			llp.height = gridAuxi.getPageHeight();
			fl1.setLayoutParams(llp);
			updateVideoView(fl1);
		}

		FrameLayout flBg2 = (FrameLayout) fl.getChildAt(1);
		{
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) flBg2.getLayoutParams();
			llp.width = gridAuxi.getPageWidth() / (gridAuxi.isPageLandscape() ? 4 : 3);
			llp.height = gridAuxi.getPageHeight()/ (gridAuxi.isPageLandscape() ? 3 : 4);
			int padding_h = core.getScaledSize(25);
			llp.leftMargin = gridAuxi.getPageWidth() - llp.width - padding_h;
			llp.topMargin = padding_h;

			// A collapsed small window stores the new expanded size in the arrow's tag and stays a
			// 160x28 strip near the top right.
			FrameLayout flRestore = (FrameLayout) flBg2.getChildAt(4);
			if (flRestore.getTag() != null){
				// 小窗处于收起状态
				int[] wh = ((int[])flRestore.getTag());

				wh[0] = llp.width;
				wh[1] = llp.height; // 还原宽高要保证长宽的比例
				llp.width = core.getScaledSize(160);
				llp.height = core.getScaledSize(28);
				llp.leftMargin = gridAuxi.getPageWidth() - llp.width - core.getScaledSize(25);
				llp.topMargin = core.getScaledSize(48);

				flBg2.setLayoutParams(llp);
			}else {
				flBg2.setLayoutParams(llp);
				updateVideoView(flBg2);
			}
		}

		// 调整位置的过程中，列或行的数量变化
		int total = fl.getChildCount() - 2;
		// Grid cells are re-placed by the same rules as adjustGridLayout: the last page uses 2x2
		// when it holds at most 4 cells, its last row is centred horizontally and its rows
		// vertically.
		if (total >= 0){
			int page0 = (gridAuxi.getGridCount() + total - 1) / gridAuxi.getGridCount(); // 共多少页
			int page1, colCount,x,y,w,h,px,py;
			for (int i = 0; i < total; i++){
				FrameLayout fl2 = (FrameLayout) fl.getChildAt(i + 2);
				page1 = i / gridAuxi.getGridCount() + 1;
				page0 = page1 == page0? page0: ((gridAuxi.getGridCount() + total - 1) / gridAuxi.getGridCount());
				colCount = gridAuxi.getGridCount();
				if (page1 == page0){
					int lastPageColCount = (gridAuxi.getGridTotal()- 1) % colCount + 1; // 最小为1
					if (lastPageColCount <= 4){
						colCount = 4; // 放不满时，要缩放
					}
				}
				int col = (int) Math.sqrt(colCount);

				x = i % gridAuxi.getGridCount() % col;
				y = i % gridAuxi.getGridCount() / col;
				w = gridAuxi.getPageWidth() / col;
				h = gridAuxi.getPageHeight() / col;
				// Example before last-page centring: gridCount 4, page width 1080, i 1 lies on
				// page1 1 in column 1 of 2, so x is 1080 + 540 = 1620.
				px = page1*gridAuxi.getPageWidth() + x * w;
				py = y * h;

				if (page1 == page0){
					int lastPageRowCount = ((gridAuxi.getGridTotal() - 1) % gridAuxi.getGridCount()) / col;
					if (y == lastPageRowCount){
						px += (col - (gridAuxi.getGridTotal() - 1) % gridAuxi.getGridCount() % col - 1) * w / 2;
					}

					py += (col - lastPageRowCount - 1) * h / 2;
				}

				FrameLayout.LayoutParams llp2 = (FrameLayout.LayoutParams) fl2.getLayoutParams();
				llp2.width = w - core.getScaledSize(1);
				llp2.height = h - core.getScaledSize(1);
				llp2.leftMargin = px;
				llp2.topMargin = py;

				fl2.setLayoutParams(llp2);

				int pos = i % gridAuxi.getGridCount();
				// Same talk mapping as elsewhere: the first cell of each page is the local talk,
				// the rest subtract one per earlier page.
				TalkInfo ti = talkInfos.get(pos==0 ? 0: i - i / gridAuxi.getGridCount());
				updateVideoView(fl2, ti);
				// Remote talks take their slot from their cell; the local talk's slot is written
				// from every page's first cell, the last write remaining.
				if (ti != getLocalTalk() || pos == 0){
					ti.wp = w;
					ti.hp = h;
					ti.xp = px;
					ti.yp = py;
				}
			}
		}
	}

	/**
	 * Maps picker index 0 to 7 to a template name and sends it as an "update-layout" event; other
	 * numbers, and text that is not a number, change nothing.
	 */
	private void updateAvcLayout(String data) {
		try {
			int index = Integer.parseInt(data);
			String layoutName = null;
			switch (index) {
				case 0:
					layoutName = "single";
					break;
				case 1:
					layoutName = "grid-2*2";
					break;
				case 2:
					layoutName = "grid-3*3";
					break;
				case 3:
					layoutName = "grid-5*5";
					break;
				case 4:
					layoutName = "top-member-list";
					break;
				case 5:
					layoutName = "right-member-list";
					break;
				case 6:
					layoutName = "upper-l-line";
					break;
				case 7:
					layoutName = "lower-l-line";
					break;
			}
			// The position is stored only for a valid choice, so the picker reopens on it.
			if (layoutName != null) {
				mcuLayoutPosition = index;
				JsonModal argv = new JsonModal(false);
				argv.put("template", layoutName);
				RtcUtil.event(getSid(), "update-layout", argv);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends a "none" template with a "dclick" action and the click position rounded to whole
	 * percent, as produced by getSpeakerVideoCoordinate.
	 */
	private void updateAvcLayout(float x, float y) {
		JsonModal argv = new JsonModal(false);
		argv.put("template", "none");
		argv.push("params",false);
		argv.put("event_action","dclick");
		argv.put("click_x",Math.round(x));
		argv.put("click_y",Math.round(y));
		argv.pop();
		RtcUtil.event(getSid(), "update-layout", argv);
	}
	/**
	 * Converts a tap in wrapper coordinates to percentages of the large renderer's on-screen box;
	 * null off page 0, outside the box, or when the large window shows the local talk, an audio
	 * talk or no renderer. Example: wrapper at 0,0, tap 540,960 and renderer at 0,420 sized
	 * 1080x1080 give 50, 50.
	 */
	private float[] getSpeakerVideoCoordinate(int x,int y) {
		if (gridAuxi == null || gridAuxi.getPageIndex() != 0) {
			return null;
		}
		FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
		if (flLayout == null) return null;

		FrameLayout fl = (FrameLayout) flLayout.getChildAt(0);
		if (fl == null) return null;

		String uid = String.valueOf(fl.getTag());
		if (TextUtils.isEmpty(uid)) return null;

		TalkInfo ti = getRemoteTalkByUid(uid);
		if (ti == null || ti.cb == null || ti == getLocalTalk() || ti.audio) return null;

		View videoView = (View) ti.cb;
		int[] llArr = new int[2];
		// Without the wrapper its offset stays 0,0.
		View llContent = core.findViewWithTag("ll_wrap");
		if (llContent != null) {
			llContent.getLocationOnScreen(llArr);
		}
		float tapX = llArr[0] + x;
		float tapY = llArr[1] + y;
		int[] videoArr = new int[2];
		videoView.getLocationOnScreen(videoArr);
		float videoViewWidth = videoView.getWidth();
		float videoViewHeight = videoView.getHeight();
		if (videoViewWidth <= 0 || videoViewHeight <= 0) return null;
		float tapViewX = tapX - videoArr[0];
		float tapViewY = tapY - videoArr[1];
		float percentX = tapViewX / videoViewWidth * 100;
		float percentY = tapViewY / videoViewHeight * 100;
		if (percentX < 0 || percentY < 0 || percentX > 100 || percentY > 100) return null;
		return new float[]{percentX, percentY};
	}

    /**
     * content_stream, direction and avc_layout are handled here alone; every other command may get
     * extra handling and then always reaches the base class.
     */
    @Override
    public void onMessage(View cxtView, String data, String cmd) {
        if ("content_stream".equals(cmd)) {
			// The peer id is "p:" plus "content:" plus the eid from LiveUtil; share_screen "0"
			// removes the same id.
			String uid = String.format("%s%s%s", "p:", "content:", LiveUtil.getEid());
			createPeer(uid);
    	}else if (TextUtils.equals(cmd,"direction")){// 处理横竖屏幕调整
    		if (gridAuxi == null) {return;}
    		// Only a real change counts: "0" switches to portrait and is ignored when already
    		// portrait, any other value switches to landscape.
    		if (gridAuxi.isPageLandscape()){ // 横屏下切换到竖屏有效
    			 if (!"0".equals(data)) {return;}
    		}else if("0".equals(data)) {return;}

			main.baseLayout.post(null, "$t.liveBack");
			mInputView.hideExtOrKeyboard();
    		gridAuxi.setPageLandscape("0".equals(data)? false: true);
			// 宽高互换时考虑导航栏高度
			int width, height;
			// Page width and height swap, with the navigation bar height moved between them.
			// Example: portrait page 1080x1794 with a 126 bar gives width 954 and height 1920, so
			// the landscape page is 1920x954.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				WindowInsets rootWindowInsets = main.getWindow().getDecorView().getRootWindowInsets();
				int navigationBarHeight = 0;
				if (rootWindowInsets!=null) {
					navigationBarHeight = rootWindowInsets.getStableInsetBottom();
				}
				width = gridAuxi.getPageWidth() - navigationBarHeight;
				height = gridAuxi.getPageHeight() + navigationBarHeight;
			}else{
				int resourceId = main.getResources().getIdentifier("navigation_bar_height","dimen", "android");
				int navigationBarHeight = 0;
				if (resourceId != 0) {
					navigationBarHeight = main.getResources().getDimensionPixelSize(resourceId);
				}
				width = gridAuxi.getPageWidth() - navigationBarHeight;
				height = gridAuxi.getPageHeight() + navigationBarHeight;
			}
			gridAuxi.setPageWidth(height);
			gridAuxi.setPageHeight(width);

			gridAuxi.updateLayout();
			// 调整所有布局的显示
			adjustAllLayout();
			// While casting the camera combiner is told about the rotation.
			if(isScreenCasting()){
				cameraCombiner.changeCapture();
			}
		} else if (TextUtils.equals(cmd, "avc_layout")) {// 多方通话时的mcu布局

			// The picker is closed through the liveBack path before the choice is applied; a null
			// choice only closes it.
			onMessage(cxtView, null, "liveBack");// 关闭弹窗

			if (data == null) return;

			updateAvcLayout(data);
		} else {
			if (TextUtils.equals(cmd, "share_screen")) {
				if (main.isFinishing())return;
				// Ignored while the page is shrunk or the activity is finishing.
				if (isShrink) return;
				// "0" stops sharing: the content peer is removed, the tip taken down and the local
				// renderer shown again.
				if (TextUtils.equals(data,"0")){
					String uid = String.format("%s%s%s", "p:", "content:", LiveUtil.getEid());
					removePeer(uid);
					setShareTip(true);

					View view = (View) getLocalTalk().cb;
					if (view!=null)view.setVisibility(View.VISIBLE);
				}else{
					// 共享时自己放到大窗
					FrameLayout fl = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
					// Any other value starts sharing: the local talk takes the large window, its
					// previous occupant the small one, and the tip covers the large window.
					FrameLayout flSpeaker0 = (FrameLayout) fl.getChildAt(0);
					String uid = String.valueOf(flSpeaker0.getTag());
					if (!TextUtils.equals(uid, getLocalTalk().uid)){
						setSpeakerInfo(getLocalTalk(), true);
						setSpeakerInfo(getRemoteTalkByUid(uid), false);
						refreshRenderer();
					}
					gridAuxi.moveToIndex(0);
					setShareTip(false);
				}
			} else if (TextUtils.equals(cmd, "init-link")) {
				// Moderators and admins get the input view opened when the data carries an
				// audience object.
				if ((mLive.isModerator() || mLive.isAdmin()) && new JsonModal(data).asModal("audience") != null) {
					if (!mInputView.isShown()) {
						mInputView.toggleView();
						toggleView(true);
					}
				}
			} else if (TextUtils.equals(cmd, "close_lite_app") || TextUtils.equals(cmd, "close_drawpad")) {
				// 关闭时恢复头像透明度
				flSpeaker.getChildAt(0).setAlpha(1.0f);
				// Undoes the dimming applied in removeAllVideoStreams.
				if (flSpeaker.getChildCount() > 1) {
					flSpeaker.getChildAt(1).setAlpha(1.0f);
				}
			}
			super.onMessage(cxtView, data, cmd);
		}
    }
    
    /**
     * The overrides from here to the end only delegate to AuxiLivePage, except onLocalStream,
     * onAddRemoteStream and onTap.
     */
    @Override
    public void onShow(View pageView){
    	super.onShow(pageView);
    }
    
    @Override
    public void onSwitchVideo(int method){
    	super.onSwitchVideo(method);
    }
    
    @Override
    public String onSession(){
    	return super.onSession();
    }
    
    @Override
    public boolean onVerify(String who){
    	return super.onVerify(who);
    }
    
    @Override
    public void onUpdate(String sid,int type,boolean add) {
		super.onUpdate(sid,type,add);
    }
    
    @Override
    public boolean onCallSyn(String cmd,String who,int calls){
    	return super.onCallSyn(cmd,who,calls);
    }

	@Override
	public boolean onCallAck(String cmd, String who, String mode) {
		return super.onCallAck(cmd, who, mode);
	}

	@Override
    public void onCallOut(String cmd,String who){
    	super.onCallOut(cmd,who);
    }

    @Override
    public void onCallStatus(int stateCode,String cmd) {
    	super.onCallStatus(stateCode,cmd);
    }
    
    @Override
    public void onLocalStream(MediaStream stream){
    	super.onLocalStream(stream);
		if (core != null) {
			FrameLayout flLayout = (FrameLayout) core.findViewById(TalkInfo.ID_LIST);
			if (flLayout != null) {
				FrameLayout flSmallSpeaker = (FrameLayout) flLayout.getChildAt(1);
				if (flSmallSpeaker != null) {
					// The local renderer stays hidden while the local talk sits in a collapsed
					// small window.
					if (getLocalTalk().hd == flSmallSpeaker) {
						if (isHideSmallSpeaker(flSmallSpeaker) && getLocalTalk().cb != null && getLocalTalk().cb instanceof View) {
							((View) getLocalTalk().cb).setVisibility(View.GONE);
						}
					}
				}
			}
		}
    }
    
    @Override
    public void onAddRemoteStream(MediaStream stream,String cmd){
		TalkInfo tk = getRemoteTalk(getSubSid(cmd,true));
		if(tk != null && tk.subsid != null){
			// A stream whose recorded profile no longer fits the talk's current window is dropped
			// instead of shown.
			if (isNeedAdjust(tk.subsid,selectProfile(tk.subsid))){
				removePeer(cmd);
				return;
			}
		}
		super.onAddRemoteStream(stream, cmd);
    }
    
    @Override
    public void onRemoveRemoteStream(MediaStream stream,String cmd){
    	super.onRemoveRemoteStream(stream,cmd);
    }
    
    @Override
    public void send(String message,JsonModal options){
    	super.send(message,options);
    }
    
	@Override
	public void onTalk(){
		super.onTalk();
	}
	
	@Override
	public void onTalkSetting(){
		super.onTalkSetting();
	}

	@Override
	public void onAudiences(){
		super.onAudiences();
	}
	
	@Override
	public void onMore(){
		super.onMore();
	}

	@Override
	public void onKeyboard(boolean show,int height){
		super.onKeyboard(show,height);
	}
    
    @Override
    public void receiveData(String str,String method) {
    	super.receiveData(str,method);
    }
    @Override
    public void receiveMsg(JsonModal room){
    	super.receiveMsg(room);
    }

	@Override
	public void onClickGrid(int pageIndex,int clickX,int clickY){
		super.onClickGrid(pageIndex,clickX,clickY);
	}

	@Override
	public void onTap(MotionEvent event) {
		// While casting on page 0, a tap inside the stop button, the last child of the sharing
		// tip, clicks it before the base class sees the tap.
		if (isScreenCasting() && gridAuxi != null && gridAuxi.getPageIndex() == 0 && flSpeaker != null) {
			int flSpeakerChildCount = flSpeaker.getChildCount();
			if (flSpeakerChildCount > 0) {
				View bg = flSpeaker.getChildAt(flSpeakerChildCount - 1);
				if (bg instanceof LinearLayout) {
					LinearLayout llBg = (LinearLayout) bg;
					int llBgChildCount = llBg.getChildCount();
					if (llBgChildCount > 0) {
						View tv = llBg.getChildAt(llBgChildCount - 1);
						if (tv instanceof LinearLayout) {
							float clickX = event.getX();
							float clickY = event.getY();
							if (clickX > tv.getLeft() && clickX < tv.getRight() &&
									clickY > tv.getTop() && clickY < tv.getBottom()) {
								tv.performClick();
							}
						}
					}
				}
			}
		}
		super.onTap(event);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		super.onScale(scaleFactor, focusX, focusY);
	}

	@Override
	public void onScroll(float distanceX, float distanceY) {
		super.onScroll(distanceX, distanceY);
	}

	@Override
	public void onReconnectPeer(Runnable task,String subsid){
		super.onReconnectPeer(task, subsid);
	}
	
	@Override
    public void reconnected(){
    	super.reconnected();
    }
	
	@Override
    public Object onLiveStart(String mode){
    	return super.onLiveStart(mode);
    }
    
	@Override
    public void onLiveEnd(int code,String mode){
    	super.onLiveEnd(code,mode);
    }
	
	@Override
	public Object onStopLinkStart(){
		return super.onStopLinkStart();
	}
	
	@Override
	public void onStopLinkEnd(int code) {
		super.onStopLinkEnd(code);
    }
	
	@Override
	public Object onAdviceStart(String cmd){
		return super.onAdviceStart(cmd);
	}

	@Override
	public void onAdviceEnd(int code){
    	super.onAdviceEnd(code);
    }
	
	@Override
	public Object onCreateLinkStart(String eid,boolean next){
		return super.onCreateLinkStart(eid,next);
    }
	
	@Override
    public void onCreateLinkEnd(int code,JsonModal result,boolean next){
    	super.onCreateLinkEnd(code,result,next);
    }

	@Override
	public Object onCutLinkStart(String sid) {
		return super.onCutLinkStart(sid);
	}

	@Override
	public void onCutLinkEnd(int code) {
		super.onCutLinkEnd(code);
	}

	@Override
	public void onModifyEvent(Object avc) {
		super.onModifyEvent(avc);
	}

	@Override
	public void onMeeting(Object sessionId){
		super.onMeeting(sessionId);
	}
    
    @Override
    public void switchCamera(){
    	super.switchCamera();
    }

}
