/*
 * Routes incoming MQTT payloads by channel: push notifications on channel 0, chat messages on 1,
 * system events on 2, and anything else goes to the ChatMqtt superclass. A chat message is first
 * stored through ChatUtil. It is then handed to whichever receiver is in front: a web listener,
 * the live session, the main web view or the open chat adapter. If none of these takes it, it
 * becomes a system notification with an app badge. Static helpers build chat-list rows (preview
 * text, drafts, placeholder "prime" rows), send messages, repeat lock-screen "ghost" notifications
 * and sync the badge, and they reach the running instance through MqttUtil.MQTT_EVENT. JsonModal
 * acts as a cursor: asModal, ofModal and push enter a nested level, pop leaves it, and each method
 * pops exactly the levels it entered.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.ChatActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.MessageTb;
import com.elleno.social.ChatListUtil;
import com.elleno.social.ClauseUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.StatelessUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatMqtt;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.BadgeUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

import java.util.concurrent.atomic.AtomicBoolean;

public class ChatHandler extends ChatMqtt {

	/**
	 * User-preference key; the value "1" turns message notifications on, and a missing key also
	 * counts as on.
	 */
	public final static String KEY_NOTICE_CHAT = "notice_chat";
	/**
	 * Key in CoreActivity.MAIN_PREF_OBJ recording the kind of notification last shown, so
	 * cancelNotice(type) only cancels a matching one.
	 */
	public final static String KEY_NOTICE_TYPE = "notice_type";
	/**
	 * User-preference key holding the last badge count confirmed by the server; the constructor
	 * restores it into NoticeUtil.IM_UNREAD.
	 */
	public final static String KEY_SYNC_BADGE = "sync_badge";
	public final static String KEY_CHAT_PRIME = "chat_prime";
	public final static String PUSH_ENTRY = "onPushMessage";

	/**
	 * When false, filterChatList shows no placeholder row for chats that have no messages and no
	 * draft.
	 */
	public static boolean SHOW_CHAT_PRIME = true;

	/**
	 * JavaScript call posted to the home web view and the device page after a login or logout
	 * client action.
	 */
	public final static String EVENT_ASSIT = "onUpdateAssit()";
	/**
	 * JavaScript call posted to the main web view after a message is stored, so it can redraw its
	 * chat list.
	 */
	private final static String EVENT_CHATS = "onUpdateChats()";
	/**
	 * Per-user counters of circle updates; clear() removes both keys.
	 */
	private final static String KEY_CONTACT_CIRCLE = "contact_circle";
	private final static String KEY_MARKET_CIRCLE = "market_circle";

	/**
	 * Notification intent action and app name, both resolved once from resources; title is the
	 * fallback notification title and sender name.
	 */
	private String action, title;
	/**
	 * Set from preferences at construction and changed at runtime by setNoticeChat; when false,
	 * showMessage only updates the badge.
	 */
	private boolean notice;
	/**
	 * Extra topic set through setTmpTopic; connectionOkay subscribes to it again on every
	 * connection.
	 */
	private String tmpTopic;
    /**
     * Reference count kept by setWebListener; while it is above zero, handleMessage offers each
     * message to the front web view first.
     */
    private int webRef;

    public ChatHandler(Context context, String url, String id,
                       NetA2Token token, String uid) {
		super(context, url, id, token, uid);

		// Marks the chat list as not synced and replaces the shared in-memory chat list with an
		// empty array before this user's data arrives.
		ChatListUtil.NOT_SYNC = true;
		if (CoreActivity.MAIN_SETTING != null) {
			((CoreInfo) CoreActivity.MAIN_SETTING).setUserChats(new JsonModal(true));
		}
		action = context.getString(R.string.intent_action_notify);
		title = context.getString(R.string.app_name);

		SharedPreferences userPref = StatelessUtil.getUserPref(uid);
		notice = "1".equals(userPref.getString(KEY_NOTICE_CHAT, "1"));
		NoticeUtil.IM_UNREAD = userPref.getInt(KEY_SYNC_BADGE, 0);
	}

	/**
	 * Payloads whose modified time lies more than 60 s in the past are still recorded for the sync
	 * time, but they trigger no notification or UI update.
	 */
	private final static long MAX_INSTANCE_INTERVAL = 60 * 1000;

	@Override
	public void handleChannel(int channel, JsonModal data) {
		// On channel 0 with a main activity alive, the sync time is advanced here and only ctype
		// 240 goes on to a notification. With no main activity, every channel-0 payload goes to
		// handleNotification, which checks freshness again.
		switch (channel) {
			case 0:
				if (CoreActivity.getActivity(0) != null) {
					//XG推送消息的处理
					mergeInstance(data);
					if (data.optInt("ctype") != 240) {
						return;
					}
				}
				handleNotification(data);
				break;
			case 1:
				// The raw payload is converted with ClauseUtil.copyColumns against MessageTb
				// before message handling.
				handleMessage(ClauseUtil.copyColumns(data, null, MessageTb.class));
				break;
			case 2:
				handleSystem(data);
				break;
			default:
				// Unknown channels reach the superclass only when the payload is fresh.
				if (mergeInstance(data)) {
					super.handleChannel(channel, data);
				}
				break;
		}
	}

	/**
	 * Runs on each successful connection. The fixed event topic and any temporary topic are
	 * subscribed again, and an active live session is told that the link came back.
	 */
	@Override
	public void connectionOkay() {
		MqttUtil.subscribe("topic/event");
		if (tmpTopic != null) {
			MqttUtil.subscribe(tmpTopic);
			if (LiveUtil.isSetUp()) {
				LiveUtil.reconnected();
			}
		}
	}

	/**
	 * Stores modified + 1 as the sync time, so the next sync starts after this message, then
	 * reports freshness. Example: modified 1000 and now 61000 gives 60000 ≤ 60000, so true; at now
	 * 61001 it returns false.
	 */
	private boolean mergeInstance(final JsonModal data) {
		long modified = data.getLong("modified");
		ChatUtil.setSyncTime(uid, modified + 1);
		return System.currentTimeMillis() - modified <= MAX_INSTANCE_INTERVAL;
	}

	/**
	 * Builds a notification on the dispatcher. For ctype 2000 and 240, a payload marked _xg_ loses
	 * the marker and is shown normally. An unmarked one is passed to XGEvent.handleMessage, may
	 * start the main screen when the result has talk set, and is never shown as a notification.
	 */
	private void showNotification(final JsonModal data, final int type) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				int ctype = data.optInt("ctype");
				if (ctype == 2000 || ctype == 240) {
					if (data.optBoolean("_xg_")) {
						data.remove("_xg_");
					} else {
						JsonModal ret = XGEvent.handleMessage(data, true);
						if (ret != null && ret.optBoolean("talk")) {
							data.remove("_xg_");
							data.remove("talk");
							Logger.t("ChatHandler", "start main ...", Logger.LEVEL_INFO);
							AssistUtil.startMain(ChatHandler.this.context, ret.toString());
						}
						return;
					}
				}

				// While the AppPending lock has not expired, no notification is shown; only the
				// app badge is refreshed.
				if (!AppPending.isLockExpired()) {
					Logger.t("ChatHandler", "ignored by lock: " + data, Logger.LEVEL_INFO);
					BadgeUtil.setBadge(getContext(), NoticeUtil.getBadge());
					return;
				}

				Intent intent = new Intent(action);
				intent.putExtra("extra_push", data.toString());

				Context context = ChatHandler.this.getContext();
				String title = data.optString("title");
				String content = data.optString("content");
				int badge = NoticeUtil.getBadge();
				// A title without content becomes the content, and the app name becomes the title;
				// a missing title is also replaced by the app name. Example: {title:"A"} gives
				// title = app name, content "A".
				if (LangUtil.hasLength(title)) {
					if (LangUtil.isEmpty(content)) {
						content = title;
						title = ChatHandler.this.title;
					}
				} else {
					title = ChatHandler.this.title;
				}
				Object[] varg = new Object[]{title, content, badge};
				AppUtil.sendNotification(context, intent, content, varg);
				BadgeUtil.setBadge(context, badge);
				// Stores the type so a later cancelNotice(type) can recognise this notification.
				CoreActivity.MAIN_PREF_OBJ.edit().putInt(KEY_NOTICE_TYPE, type).commit();
			}
		});
	}

	private void handleNotification(final JsonModal data) {
		if (mergeInstance(data)) {
			// ctype 250 is recorded as notice type 1; every other ctype as 0.
			showNotification(data, data.optInt("ctype") == 250 ? 1 : 0);
		}
	}

	/**
	 * Stale system events are dropped after the sync time is advanced; ctypes not listed below go
	 * to the superclass as channel 2.
	 */
	private void handleSystem(final JsonModal data) {
		if (mergeInstance(data)) {
			switch (data.optInt("ctype")) {
				case 111:
					handleClientAction(data);
					break;
				case 230:
					clearContacts(data);
					break;
				case 120:
					handleLiveAction(data);
					break;
				case 210:
					// Increments the persisted contact-circle counter and pushes the new count as
					// a string to the behind view.
					notifyCircleUI(String.valueOf(incCircleCount(uid, KEY_CONTACT_CIRCLE)), KEY_CONTACT_CIRCLE);
					break;
				case 130:
					handleReceipt(data);
					break;
				default:
					super.handleChannel(2, data);
					break;
			}
		}
	}

	/**
	 * True only for a status-1, ctype-0 message whose extras.mention list holds this user's uid.
	 * With cached set, the message is added to the NoticeUtil cache, which filterChatList checks
	 * to set a row's at flag. The cursor is popped once per mention entry and once each for
	 * mention and extras, so it ends at the message level.
	 */
	private boolean containAt(JsonModal item, boolean cached) {
		boolean has = false;
		int status = item.getInt("status");
		if (status == 1 && item.optInt("ctype") == 0) {
			JsonModal extras = item.asModal("extras");
			if (extras != null) {
				JsonModal mention = item.asModal("mention");
				if (mention != null) {
					for (int i = 0, l = item.length(); i < l; i++) {
						item.ofModal(i);
						if (uid.equals(item.opt("uid"))) {
							has = true;
							item.pop();
							break;
						}
						item.pop();
					}
					item.pop();
				}
				item.pop();
			}
			if (has && cached) {
				NoticeUtil.addCache(uid, item);
			}
		}
		return has;
	}

	/**
	 * The in-memory chat settings decide first; otherwise the chats table is queried, and a
	 * missing row counts as not quiet.
	 */
	private boolean getChatQuiet(CoreInfo setting, String chatId) {
		if (setting != null && setting.getUserChats() != null) {
			JsonModal chat = setting.getChat(chatId);
			if (chat != null) {
				return chat.optInt("quiet") == 1;
			}
		}

		Number quiet = SQLiteHelper.queryNumber("chats", "quiet", ClauseUtil.getClause("wr_uid_chatId"), new String[]{uid, chatId});
		return quiet != null && quiet.intValue() == 1;
	}

	/**
	 * An alias wins over the nickname, taken from in-memory contacts when loaded, else from the
	 * contact table, where an empty alias falls back to the nickname. Returns null when the
	 * contact is found in neither; setting must not be null.
	 */
	public static String getUserNick(CoreInfo setting, String uid, String relUid) {
		if (setting.getUserContacts() != null) {
			JsonModal item = setting.getContact(relUid);
			if (item != null) {
				String alias = item.optString("alias");
				return LangUtil.hasLength(alias) ? alias : item.getString("nickname");
			}
		}
		String clause = ClauseUtil.getClause("wr_uid_relUid");
		Object[] one = SQLiteHelper.queryArray("contact", new String[]{"alias", "nickname"}, clause, new String[]{uid, relUid}, null);
		if (one != null) {
			return LangUtil.isEmpty(one[0]) ? one[1].toString() : one[0].toString();
		}
		return null;
	}

	/**
	 * Falls back to the app name when no settings are available or the sender is unknown.
	 */
	private String getUserNick(CoreInfo setting, String relUid) {
		if (setting == null) {
			return title;
		}
		String nick = getUserNick(setting, uid, relUid);
		return nick != null ? nick : title;
	}

	/**
	 * type chooses the badge: 0 keeps the current count, 1 shows count + 1 without storing it, 2
	 * increments through NoticeUtil.incBadge. Example: with badge 4, types 0, 1 and 2 give 4, 5
	 * and 5. When notifications are off or the chat is quiet, only the badge is set.
	 */
	private void showMessage(final CoreActivity activity, final JsonModal data, final int type) {
		final int badge;
		if (type == 0) {
			badge = NoticeUtil.getBadge();
		} else if (type == 1) {
			badge = NoticeUtil.getBadge() + 1;
		} else {
			badge = NoticeUtil.incBadge();
		}
		CoreInfo setting = null;
		if (activity != null) {
			setting = activity.getSetting();
		}
		if (!notice || getChatQuiet(setting, data.getString("chat_id"))) {
			BadgeUtil.setBadge(getContext(), badge);
			return;
		}
		final String nickname = getUserNick(setting, data.getString("from_uid"));
		int ctype = data.optInt("ctype");
		// ctype 1000 uses a fixed system-message label; every other ctype uses the getBestContent
		// preview.
		final String ticker = ctype == 1000 ? "[系统消息]" :
				ChatHandler.getBestContent(data);

		// The notification payload carries only the chat id, as {extras:{chat_id}}.
		final JsonModal extData = new JsonModal(false);
		extData.push("extras", false);
		extData.put("chat_id", data.getString("chat_id"));
		extData.pop();

		// Posted with a 500 ms delay; the lock check happens when the task runs, not when it is
		// posted.
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				if (!AppPending.isLockExpired()) {
					Logger.t("ChatHandler", "ignored by lock: " + extData, Logger.LEVEL_INFO);
					BadgeUtil.setBadge(getContext(), badge);
					return;
				}

				Intent intent = new Intent(action);
				intent.putExtra("extra_push", extData.toString());

				Context context = ChatHandler.this.getContext();
				AppUtil.sendNotification(context, intent, ticker, new Object[] { nickname, ticker, badge });
				BadgeUtil.setBadge(context, badge);
				CoreActivity.MAIN_PREF_OBJ.edit().putInt(KEY_NOTICE_TYPE, 0).commit();
			}
		}, 500);
	}

	/**
	 * Reads type inside extras and pops back on both branches; returns false without popping when
	 * extras is absent.
	 */
	private static boolean isRecallMsg(JsonModal item) {
		JsonModal jo = item.asModal("extras");
		if (jo != null) {
			if ("recall-msg".equals(item.opt("type"))) {
				item.pop();
				return true;
			}
			item.pop();
		}
		return false;
	}

	/**
	 * Same test for callers that already hold extras, and it additionally requires ctype 13.
	 */
	public static boolean isRecallMsg(int ctype, JsonModal extras) {
		return ctype == 13 && extras != null && "recall-msg".equals(extras.opt("type"));
	}

	/**
	 * Merges a streamed bot chunk (bot) with the stored row (old). thinking, thinkingType,
	 * answerType, status and updated are read inside extras; content is read at the top level. A
	 * chunk missing a field keeps the old value; type 1 appends the chunk to the old text; any
	 * other type keeps the chunk's value. Status 200 finishes the reply.
	 */
	private static boolean mergeBotMsg(JsonModal bot, JsonModal old, boolean isForeground) {
		bot.ofModal("extras");
		old.ofModal("extras");

		String oldThinking = old.optString("thinking");
		if (oldThinking != null) {
			String botThinking = bot.optString("thinking");
			if (botThinking == null) {
				bot.put("thinking", oldThinking);
			} else if (bot.optInt("thinkingType") == 1) {
				bot.put("thinking", oldThinking + botThinking);
			}
		}

		int answerType = bot.optInt("answerType");
		boolean isFinish = bot.optInt("status") == 200;

		// updated keeps the old stamp and changes only when the reply is finished here. Example:
		// old updated 10000, foreground, unfinished; at now 10500 the reply stays open, and at
		// 11200 it finishes with updated 11200.
		long updated = old.optLong("updated");
		if (isForeground && !isFinish) {
			long now = System.currentTimeMillis();
			if (now - updated > 1000) { //如果延迟1秒没有body则终止
				updated = now;
				isFinish = true;
			}
		}
		bot.put("updated", updated); //补回来

		old.pop();
		bot.pop();

		String oldAnswer = old.optString("content");
		if (oldAnswer != null) {
			String botAnswer = bot.optString("content");
			if (botAnswer == null) {
				bot.put("content", oldAnswer);
			} else if (answerType == 1) {
				bot.put("content", oldAnswer + botAnswer);
			}
		}

		return isFinish;
	}

	/**
	 * Stores the message (after the sync time) and returns true when it was stored or updated;
	 * badges and notifications are left to the callers.
	 */
	private boolean mergePerminent(String uid, JsonModal data, boolean isForeground, AtomicBoolean isRecall, AtomicBoolean isReceipt) {
		mergeInstance(data);
		return _mergePerminent(uid, data, isForeground, isRecall, isReceipt);
	}

	/**
	 * Recall messages (ctype 13 with the recall type) replace the original in place. The original
	 * goes into extras.origin, modified becomes old + 1, and a missing original returns false.
	 * Other ctype-13 messages fall through to a normal merge.
	 */
	private boolean _mergePerminent(String uid, JsonModal data, boolean isForeground, AtomicBoolean isRecall, AtomicBoolean isReceipt) {
		if (data.optInt("ctype") == 13) {
			if (isRecallMsg(data)) {
				JsonModal old = ChatUtil.find(uid, data.getString("cid"));
				if (old == null) { //数据有问题
					return false;
				}
				if (isRecall != null) {
					isRecall.set(true);
				}

				String teamId = data.optString("origin");
				if (teamId != null) {
					// A team origin prefixes the team user name and "@"; a recall by this user
					// gets fixed text instead.
					data.put("content", TeamUtil.getUserName(teamId) + "@" +
							data.optString("content"));
				} else if (uid.equals(data.opt("from"))) {
					data.put("content", "你撤回了一条消息");
				}

				data.ofModal("extras");
				data.put("origin", old);
				data.pop();

				data.putNotCast("modified", old.getLong("modified") + 1);
				return ChatUtil.update(uid, data, true) > 0;
			}
		} else if (data.optInt("ctype") == 16) {
			JsonModal old = ChatUtil.find(uid, data.getString("cid"));
			if (old != null && data.exist("extras") && old.exist("extras")) {
				boolean isFinish = mergeBotMsg(data, old, isRecall != null);
				if (isFinish && isRecall != null) {
					isRecall.set(true);
				}
				return ChatUtil.update(uid, data, old.getInt("status") == 2) > 0 && isFinish;
			}
		}
		// ack 1 asks for read receipts. For this user's own message the receipt member list is
		// fetched; for someone else's, ack_send is set and the caller is told to advance its
		// receipt queue.
		int ack = data.optInt("ack");
		if (ack == 1) {
			if (uid.equals(data.opt("from"))) {
				fetchReceiptMembers(data.getString("cid"));
			} else {
				data.put("ack_send", 1);
				if (isReceipt != null) {
					isReceipt.set(true);
				}
			}
		}
		return ChatUtil.merge(uid, data, isForeground);
	}

	/**
	 * The front view's tag must be a ChatListener that accepts the message. Returns true once it
	 * is accepted, even if storing fails; a mention then raises a type-2 notification but is not
	 * cached.
	 */
	private boolean handleWebMessage(final CoreActivity activity, final JsonModal data) {
		View front = activity.baseLayout.getFrontPort();
		if (front == null) {
			return false;
		}
		Object tag = front.getTag();
		if (tag instanceof ChatListener) {
			if (((ChatListener)tag).onMessage(data)) {
				if (mergePerminent(uid, data, true, null, null)) {
					boolean atMe = containAt(data, false);
					if (atMe) {
						showMessage(activity, data, 2);
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Messages for the active live event's chat are diverted to the live session without being
	 * stored: from moves to from_uid and uid becomes this user.
	 */
	private boolean handleLiveMessage(final JsonModal data) {
		if (LiveUtil.isSetUp() && LiveUtil.getEid().equals(data.optString("chat_id"))) {
			String from = (String) data.remove("from");
			data.put("uid", uid);
			data.put("from_uid", from);
			LiveUtil.receive(data);
			return true;
		}
		return false;
	}
	/**
	 * In the main activity, web port 0 gets a refresh after the message is stored, and a mention
	 * is cached and notified as type 1. Without that port it returns false, so handleMessage
	 * stores the message itself. Elsewhere only an open ChatAdapter for the same chat takes it.
	 */
	private boolean handleFgMessage(final CoreActivity activity, final JsonModal data) {
		if (activity instanceof MainActivity) {
			WebCoreView webView = activity.baseLayout.getWebPort(0);
			if (webView != null) {
				if (mergePerminent(uid, data, false, null, null)) {
					if (containAt(data, true)) {
						showMessage(activity, data, 1);
					}
					webView.postJavascript(EVENT_CHATS);
				}
				return true;
			}
			return false;
		}
		View front = activity.baseLayout.getFrontPort();
		if (front == null) {
			return false;
		}
		Object tag = front.getTag();
		if (tag instanceof ChatAdapter) {
			final ChatAdapter adapter = (ChatAdapter) tag;
			if (adapter.getChatId().equals(data.get("chat_id")) == false) {
				return false;
			}
			// Filled by the merge: fWithdraw is set for recalls and finished bot replies, which
			// replace an existing row; fReceipt is set when an ack must be sent.
			final AtomicBoolean fWithdraw = new AtomicBoolean();
			final AtomicBoolean fReceipt = new AtomicBoolean();
			if (mergePerminent(uid, data, true, fWithdraw, fReceipt)) {
				boolean atMe = containAt(data, false);
				if (atMe) {
					showMessage(activity, data, 0);
				}
				TaskDispatcher.post(new Runnable() {
					@Override
					public void run() {
						if (fWithdraw.get()) {
							adapter.getEvent().update(data, data.getString("cid"));
						} else {
							adapter.merge(data);
						}
						if (fReceipt.get()) {
							adapter.nextReceipt();
						}
					}
				});
			}
			return true;
		}
		return false;
	}
	/**
	 * Always returns true, so handleMessage's final fallback never follows it.
	 */
	private boolean handleBgMessage(final CoreActivity activity, final JsonModal data) {
		if (mergePerminent(uid, data, false, null, null)) {
			if (data.getInt("status") == 1) { //待发和待删除不通知
				// Sends the expected badge (current + 1) to the server. showMessage type 2 then
				// performs the local increment.
				int badge = NoticeUtil.getBadge() + 1;
				syncBadge(badge);
				containAt(data, true);
				showMessage(activity, data, 2);
			}
		}
		return true;
	}
	/**
	 * Tries receivers in order: web listener (only while webRef > 0), live session, then the
	 * background or foreground handler. A message no handler takes, such as one for a chat other
	 * than the open one, is stored and notified at the end.
	 */
	private void handleMessage(final JsonModal data) {
		CoreActivity activity = CoreActivity.getActivity(-1);
		if (webRef != 0 && activity != null) {
			if (handleWebMessage(activity, data)) {
				return;
			}
		}
		if (handleLiveMessage(data)) {
			return;
		}
		if (activity == null || activity.isBackground(false) || activity.baseLayout == null) {
			if (handleBgMessage(activity, data)) {
				return;
			}
		} else {
			if (handleFgMessage(activity, data)) {
				return;
			}
		}
		if (mergePerminent(uid, data, false, null, null)) {
			boolean atMe = containAt(data, true);
			if (atMe) {
				showMessage(activity, data, 2);
			}
		}
	}

	/**
	 * Read, increment and commit; the first call for a user returns 1.
	 */
	private static int incCircleCount(String uid, String tag) {
		SharedPreferences userPref = StatelessUtil.getUserPref(uid);
		int badge = userPref.getInt(tag, 0) + 1;
		userPref.edit().putInt(tag, badge).commit();
		return badge;
	}

	/**
	 * Requires the behind view to implement AuxiPost; the update is delivered through the
	 * dispatcher.
	 */
	private static void notifyCircleUI(final String data, final String tag) {
		CoreActivity activity = CoreActivity.getActivity(0);
		if (activity == null || activity.baseLayout == null) {
			return;
		}
		final View view = activity.baseLayout.getBehindPort();
		if (view == null) {
			return;
		}
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				((AuxiPost)view).onMessage(view, data, tag);
			}
		});
	}

	/**
	 * Acts only when the front view's tag equals the event string itself.
	 */
	private static void notifyDevicesManagePage(String data) {
		CoreActivity activity = CoreActivity.getActivity(-1);
		if (activity == null || activity.baseLayout == null) {
			return;
		}
		View view = activity.baseLayout.getFrontPort();
		if (view == null || !data.equals(view.getTag())) {
			return;
		}
		activity.baseLayout.postToFront(null, data);
	}

	private static void notifyHomePage(String data) {
		CoreActivity activity = CoreActivity.getActivity(0);
		if (activity == null || activity.baseLayout == null) {
			return;
		}
		WebCoreView webView = activity.baseLayout.getWebPort(0);
		if (webView == null) {
			return;
		}
		webView.postJavascript(data);
	}

	/**
	 * Queues a ContactReset task on the dispatcher when the main activity and its layout exist.
	 */
	private static void clearContacts(final JsonModal data) {
		CoreActivity activity = CoreActivity.getActivity(0);
		if (activity == null || activity.baseLayout == null) {
			return;
		}
		ContactReset task = new ContactReset(activity);
		TaskDispatcher.push(task);
	}
	/**
	 * The event id is compared inside extras, and the level is popped on every path that entered
	 * it.
	 */
	private static void handleLiveAction(JsonModal data) {
		CoreActivity activity = CoreActivity.getActivity(-1);
		if (activity == null || activity.baseLayout == null || !LiveUtil.isSetUp()) {
			return;
		}
		JsonModal extras = data.asModal("extras");
		if (extras == null) {
			return;
		}
		if (LiveUtil.getEid().equals(data.optString("eid"))) {
			LiveUtil.post(data);
		}
		data.pop();
	}
	/**
	 * Returns the front ChatAdapter only when the top activity is a ChatActivity showing the same
	 * chat id; otherwise null.
	 */
	private static ChatAdapter matchChatAdapter(JsonModal data) {
		CoreActivity activity = CoreActivity.getActivity(-1);
		if (activity instanceof ChatActivity && activity.baseLayout != null) {
			View front = activity.baseLayout.getFrontPort();
			if (front != null) {
				Object tag = front.getTag();
				if (tag instanceof ChatAdapter) {
					ChatAdapter adapter = (ChatAdapter) tag;
					if (adapter.getChatId().equals(data.get("chat_id"))) {
						return adapter;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Its name matches the task string that fetchReceiptMembers runs with MQTT_EVENT as target.
	 * This user's uid is removed from the member list before it is stored. Example: list [me, a,
	 * b] gives ack_all 2; if ack_num is already 2, the open chat row is redrawn.
	 */
	public void setReceiptMembers(Object data) {
		if (data == null) {
			return;
		}
		JsonModal list = (JsonModal) data;
		String messageId = list.optString("id");
		if (list.asModal("list") == null) {
            return;
        }
		JsonModal message = ChatUtil.find(uid, messageId);
		if (message == null) {
			return;
		}

		JsonModal members = new JsonModal(true);
        for (int i = 0; i < list.length(); i++) {
			if (!uid.equals(list.get(i))) { //Remove self
				members.put(list.get(i));
			}
        }

		if (!ChatUtil.setReceiptMembers(message, members)) {
			return;
		}
		message.put("ack_all", members.length());
		ChatAdapter adapter = matchChatAdapter(message);
		if (adapter != null) {
			int num = message.optInt("ack_num");
			if (num > 0 && num == members.length()) {
				adapter.getEvent().update(message, message.getString("cid"));
			}
		}
	}
	/**
	 * Needs a main activity and a live MQTT event; otherwise no request is made.
	 */
	private void fetchReceiptMembers(String messageId) {
		CoreActivity activity = CoreActivity.getActivity(0);
		if (activity == null || MqttUtil.MQTT_EVENT == null) {
			return;
		}
		JsonModal data = new JsonModal(false);
		data.put("id", messageId);
		AjwxUtil.runAjwxTask(activity, "setReceiptMembers@notice.receipts", data, MqttUtil.MQTT_EVENT);
	}
    /**
     * For this user's own message, the receipt count goes up by one and the open chat redraws the
     * row, first loading the total count when ack_all is still 0. For someone else's message, the
     * receipt is recorded with count 0 and the adapter moves on to its next receipt.
     */
    private void handleReceipt(JsonModal data) {
		String originCid = data.optString("origin_cid");
		if (originCid == null) {
            return;
        }
		JsonModal message = ChatUtil.find(uid, originCid);
		if (message == null) {
            return;
        }
		if (uid.equals(message.opt("from_uid"))) {
			int num = message.optInt("ack_num") + 1;
			if (ChatUtil.addReceipt(uid, data, num)) {
				message.put("ack_num", num);
				ChatAdapter adapter = matchChatAdapter(message);
				if (adapter != null) {
					TaskDispatcher.post(new Runnable() {
						@Override
						public void run() {
							if (message.optInt("ack_all") == 0) {
								ChatUtil.getReceiptCount(uid, originCid);
							}
							adapter.getEvent().update(message, originCid);
						}
					});
				}
			} else {
				Logger.t("ChatHandler", "receipt fail: " + data, Logger.LEVEL_WARN);
			}
		} else {
			if (ChatUtil.addReceipt(uid, data, 0)) {
				ChatAdapter adapter = matchChatAdapter(message);
				if (adapter != null) {
					adapter.nextReceipt();
				}
			} else {
				Logger.t("ChatHandler", "receipt fail: " + data, Logger.LEVEL_WARN);
			}
		}
    }

    /**
     * The action is read inside extras; only login and logout refresh the home page and the device
     * page.
     */
    private void handleClientAction(JsonModal ret) {
		JsonModal extras = ret.asModal("extras");
		if (extras != null) {
			String action = ret.optString("action");
			if ("login".equals(action) || "logout".equals(action)) {
				notifyHomePage(EVENT_ASSIT);
				notifyDevicesManagePage(EVENT_ASSIT);
			}
			ret.pop();
		}
	}

	/**
	 * Falls back from content to title to a generic new-message label.
	 */
	private static String getDefaultContent(JsonModal data) {
		String content = data.optString("content");
		if (LangUtil.isEmpty(content)) {
			content = data.optString("title");
			if (LangUtil.isEmpty(content)) {
				content = "[新消息]";
			}
		}
		return content;
	}
	/**
	 * Prefixes the label to the text when there is any. Example: ("[位置]", {title:"X"}) gives
	 * "[位置]X"; with neither content nor title it gives "[位置]" alone.
	 */
	private static String getDefaultContent(String defaultContent, JsonModal data) {
		String content = data.optString("content");
		if (LangUtil.isEmpty(content)) {
			content = data.optString("title");
			if (LangUtil.isEmpty(content)) {
				return defaultContent;
			}
		}
		return defaultContent + content;
	}

	/**
	 * With an initiator object present, the text is built against this user's uid from the main
	 * activity's settings, so a main activity must exist. Otherwise member nicknames are joined
	 * with "、" and a join or leave suffix is chosen by event 1.
	 */
	public static String getGroupInvite(JsonModal system) {
		int event = system.optInt("event");
		JsonModal initiator = system.asModal("initiator");
		if (initiator != null) {
			String ret = getGroupInvite(system, ((CoreInfo) CoreActivity.getActivity(0).getSetting()).getUid());
			system.pop();
			return ret;
		}

		JsonModal list = system.asModal("member");
		if (list != null) {
			StringBuilder append = new StringBuilder();
			for (int i = 0, l = system.length(); i < l; i++) {
				system.ofModal(i);
				append.append(system.optString("nickname", "匿名")).append("、");
				system.pop();
			}
			system.pop();

			if (append.length() > 0) {
				append.deleteCharAt(append.length() - 1);
				return append.append(event == 1 ? " 加入聊天" : " 退出聊天").toString();
			}
		}
		return event == 1 ? " 加入聊天" : " 退出聊天";
	}
	/**
	 * Entered at the initiator level; it reads the initiator, pops out and enters member. Example:
	 * initiator Ann, members [Ann, me, Bob] gives "Ann邀请您和Bob 加入聊天"; members [Ann, me] give
	 * "Ann邀请您 加入聊天"; members [Ann] alone give "Ann 加入聊天".
	 */
	private static String getGroupInvite(JsonModal system, String self) {
		String from = system.getString("uid");
		String fromNickname = system.optString("nickname", "匿名");
		int cc = 0;
		system.pop();
		boolean hasMember = system.asModal("member") != null;
		if (hasMember) {
			cc = system.length();
		}
		if (cc == 0) {
			StringBuilder ret = new StringBuilder();
			if (self.equals(from)) {
				ret.append("您");
			} else {
				ret.append(fromNickname);
			}
			// The caller pops one level on return, so one level stays entered here.
			if (!hasMember) {
				system.asModal("initiator");
			}
			return ret.append(" 加入聊天").toString();
		}

		StringBuilder ret = new StringBuilder();
		if (self.equals(from)) {
			ret.append("您邀请");
			for (int i = 0; i < cc; i++) {
				system.ofModal(i);
				String memberId = system.getString("uid");
				if (from.equals(memberId)) {
					system.pop();
					continue;
				}
				ret.append(system.optString("nickname", "匿名"));
				ret.append("、");
				system.pop();
			}
			if (ret.length() > 3) { //3 是“您邀请”的长度
				ret.deleteCharAt(ret.length() - 1);
				ret.append(" 加入聊天");
			} else {
				ret.setLength(0);
				ret.append("您");
				ret.append(" 加入聊天");
			}
		} else {
			ret.append(fromNickname);
			ret.append("邀请");
			int ind = ret.length();
			int cs = 0;
			for (int i = 0; i < cc; i++) {
				system.ofModal(i);
				String memberId = system.getString("uid");
				if (from.equals(memberId)) {
					system.pop();
					continue;
				}
				if (self.equals(memberId)) {
					cs = 1;
					system.pop();
					continue;
				}
				ret.append(system.optString("nickname", "匿名"));
				ret.append("、");
				system.pop();
			}
			if (ret.length() > ind) {
				if (cs != 0) {
					// The text "您和" is inserted in front of the other names only when this user
					// was among the invited members.
					ret.insert(ind, "您和");
				}
				ret.deleteCharAt(ret.length() - 1);
			} else {
				if (cs != 0) {
					ret.append("您");
				} else {
					ret.setLength(0);
					ret.append(fromNickname);
				}
			}
			ret.append(" 加入聊天");
		}
		return ret.toString();
	}
	/**
	 * Group chats (type 1) describe the invite from extras; type 2 and any other type get fixed
	 * greeting texts.
	 */
	private static String getSystemContent(int chatType, JsonModal data) {
		if (chatType == 1) {
			if (data.asModal("extras") != null) {
				String ret = getGroupInvite(data);
				data.pop();
				return ret;
			} else {
				return "[系统消息]";
			}
		} else {
			if (chatType == 2) {
				return " 欢迎您加入~";
			}
			return "我们已是好友，以后多交流~";
		}
	}

	/**
	 * The audio flag chooses the voice-call label over the video-call label. Content is appended
	 * only when the extras status is 0 or extras is missing.
	 */
	private static String getTalkContent(JsonModal data) {
		String type = null;
		int status = 0;
		JsonModal extras = data.asModal("extras");
		if (extras != null) {
			if (data.optBoolean("isAudio")) {
				type = "[语音通话]";
			}
			status = data.optInt("status");
			data.pop();
		}
		if (type == null) {
			type = "[视频通话]";
		}
		String content;
		if (status == 0 && LangUtil.hasLength(content = data.optString("content"))) {
			type += content;
		}
		return type;
	}

	/**
	 * Unlike getDefaultContent, the title is preferred over the content.
	 */
	private static String getCardContent(String defaultContent, JsonModal data) {
		String content = data.optString("title");
		if (LangUtil.isEmpty(content)) {
			content = data.optString("content");
			if (LangUtil.isEmpty(content)) {
				return defaultContent;
			}
		}
		return defaultContent + content;
	}
	/**
	 * Maps each ctype to its preview label; unknown ctypes get the generic new-message label.
	 */
	public static String getBestContent(JsonModal data) {
		switch (data.optInt("ctype")) {
			case 1:
				return "[图片]";
			case 4:
				return getDefaultContent("[位置]", data);
			case 5:
				return getDefaultContent("[语音]", data);
			case 2:
				return getDefaultContent("[文件]", data);
			case 14:
			case 15:
				return getCardContent("[图文]", data);
			case 3:
				return getDefaultContent("[名片]", data);
			case 6:
				return getDefaultContent("[日程]", data);
			case 8:
				return getCardContent("[任务]", data);
			case 10:
				return getDefaultContent("[短视频]", data);
			case 7:
				return getCardContent("[链接]", data);
			case 11:
				return getCardContent("[云盘分享]", data);
			case 9:
				return getTalkContent(data);
			case 12:
				return getCardContent("[转发]", data);
			case 0:
			case 13:
			case 16:
				return getDefaultContent(data);
			default:
				return  "[新消息]";
		}
	}
	/**
	 * item is the chat-list row and data its latest message. System messages use the chat type,
	 * recalls use the plain preview, team messages get the team member's full name, and group
	 * chats (type 1) get the sender name, with a fixed word for this user's own messages.
	 */
	private static String getBestContent(JsonModal item, JsonModal data) {
		if (data.optInt("ctype") == 1000) {
			return getSystemContent(item.getInt("type"), data);
		} else if (data.optInt("ctype") == 13) {
			return getBestContent(data);
		}
		String teamId = data.optString("origin");
		if (teamId != null) {
			return TeamUtil.getFullName(teamId, data.getString("from_uid")) +
					"：" + getBestContent(data);
		}
		if (item.getInt("type") == 1) {
			String from = data.getString("from_uid");
			String name;
			if (from.equals(data.get("uid"))) {
				name = "我";
			} else {
				name = ChatAdapter.getValidName(item, from);
			}
			return name + "：" + getBestContent(data);
		}
		return getBestContent(data);
	}

	/**
	 * Compares the row's "db_m_db_u" signature with compare's value under "c" plus the row id.
	 * Example: db_m 1700, db_u 3, id 42 is checked against compare.c42 == "1700_3".
	 */
	private static boolean isChatChanged(JsonModal item, JsonModal compare) {
		return !(item.getString("db_m") + "_" + item.get("db_u")).equals(compare.opt("c" + item.get("id")));
	}

	/**
	 * Builds display rows from a clone of raw, so raw keeps its cursor. Returns null only when
	 * compare is given, no row signature changed and the row count equals compare.count. A missing
	 * compare always yields the list.
	 */
	public static JsonModal filterChatList(String uid, JsonModal raw, JsonModal compare) {
		JsonModal data = new JsonModal(true);
		boolean noChanged = compare != null;
		boolean changed = compare == null;
		JsonModal item = raw.clone();
		for (int i = 0, l = item.length(); i < l; i++) {
			item.ofModal(i);
			String chatId = item.getString("chat_id");
			long timestamp = item.optLong("db_m", -1);
			JsonModal chat;
			// Rows without db_m are matched to their latest message; rows with one pass that
			// timestamp to ChatUtil.getTop as well.
			if (timestamp == -1) {
				chat = ChatUtil.getTop(uid, chatId);
			} else {
				chat = ChatUtil.getTop(uid, chatId, timestamp);
			}
			if (chat != null) {
				timestamp = chat.getLong("modified");
				item.putNotCast("db_m", timestamp);
				// Any failure while building the preview yields fallback text, so one bad message
				// cannot stop the whole list.
				try {
					item.putNotCast("db_c", ChatHandler.getBestContent(item, chat));
				} catch (Exception e) {
					item.putNotCast("db_c", "暂不支持此消息");
					Logger.t("ChatHandler", "chat content error", e);
				}
				item.putNotCast("db_u", ChatUtil.getUnread(uid, chatId));
				item.putNotCast("bs_t", ChatAdapter.getBestTitle(item));
				item.putNotCast("bs_a", ChatAdapter.getBestAvatar(item));
				// Formats as month-day hour:minute, for example "03-07 14:05".
				item.putNotCast("bs_m", String.format("%tm-%<td %<tH:%<tM", timestamp));
				item.putNotCast("bs_b", ChatAdapter.isBot(item));
				item.putNotCast("at", NoticeUtil.getCache(chatId) != null);
				checkChatDraft(item, false);
				data.putNotCast(item.toGeneric());
				if (noChanged && isChatChanged(item, compare)) {
					noChanged = false;
					changed = true;
				}
			} else {
				if (timestamp <= 0) {
					// A draft row always counts as changed, with no signature check.
					if (checkChatDraft(item, true)) {
						data.putNotCast(item.toGeneric());
						if (noChanged) {
							noChanged = false;
							changed = true;
						}
					} else if (SHOW_CHAT_PRIME && checkChatPrime(item, timestamp != 0)) {
						data.putNotCast(item.toGeneric());
						if (noChanged && isChatChanged(item, compare)) {
							noChanged = false;
							changed = true;
						}
					}
				} else {
					item.putNotCast("db_u", ChatUtil.getUnread(uid, chatId));
					item.putNotCast("at", NoticeUtil.getCache(chatId) != null);
					checkChatDraft(item, false);
					data.putNotCast(item.toGeneric());
					if (noChanged && isChatChanged(item, compare)) {
						noChanged = false;
						changed = true;
					}
				}
			}
			item.pop();
		}
		if (changed) {
			return data;
		} else if (data.length() == compare.getInt("count")) {
			return null;
		}
		return data;
	}
	/**
	 * Clears every marker on a row. removeChatPrime writes a prime marker, after which
	 * checkChatPrime no longer shows a placeholder for that chat.
	 */
	public static void updateChatList(JsonModal data) {
		data.remove("db_m");
		removeChatAt(data);
		removeChatDraft(data);
		removeChatPrime(data);
	}
	public static void removeChatItem(JsonModal data) {
		data.remove("db_m");
	}

	public static void removeChatAt(JsonModal data) {
		if (data.remove("at") != null) {
			NoticeUtil.removeCache(data.optString("uid"), data.optString("chat_id"));
		}
	}

	/**
	 * A cached draft overrides the preview with the draft text and its created time and sets df.
	 * withAll also fills unread, title and avatar for rows that had no message.
	 */
	public static boolean checkChatDraft(JsonModal data, boolean withAll) {
		Object one = NoticeUtil.getCache("draft_" + data.optString("chat_id"));
		if (one != null) {
			JsonModal dd = new JsonModal(one);
			long timestamp = dd.optLong("created");
			data.putNotCast("df", Boolean.TRUE);
			data.putNotCast("db_m", timestamp);
			data.putNotCast("db_c", dd.opt("content"));
			data.putNotCast("bs_m", String.format("%tm-%<td %<tH:%<tM", timestamp));
			if (withAll) {
				data.putNotCast("db_u", 0);
				data.putNotCast("bs_t", ChatAdapter.getBestTitle(data));
				data.putNotCast("bs_a", ChatAdapter.getBestAvatar(data));
			}
			return true;
		}
		return false;
	}

	public static String getChatDraft(String chatId) {
		Object one = NoticeUtil.getCache("draft_" + chatId);
		return one != null ? new JsonModal(one).optString("content") : null;
	}

	public static String getChatDraft(JsonModal data) {
		return getChatDraft(data.optString("chat_id"));
	}

	/**
	 * Does nothing when the cached draft already has the same content; otherwise stores an entry
	 * under "draft_" plus the chat id.
	 */
	public static void setChatDraft(JsonModal data, String content) {
		String id = "draft_" + data.optString("chat_id");
		Object one = NoticeUtil.getCache(id);
		if (one != null) {
			JsonModal dd = new JsonModal(one);
			if (content.equals(dd.opt("content"))) {
				return;
			}
		}

		String uid = data.optString("uid");
		JsonModal dd = new JsonModal(false);
		dd.putNotCast("chat_id", id);
		dd.putNotCast("content", content);
		dd.putNotCast("modified", System.currentTimeMillis());
		NoticeUtil.addCache(uid, dd);
	}

	public static void removeChatDraft(JsonModal data) {
		// Only rows flagged df drop db_m and the cached draft.
		if (data.remove("df") != null) {
			data.remove("db_m");
			NoticeUtil.removeCache(data.optString("uid"), "draft_" + data.optString("chat_id"));
		}
	}

	/**
	 * Type-0 chats never get a placeholder. The placeholder has db_m 0, blank content, a blank
	 * padded time and no unread messages. A row already flagged pr is returned unchanged unless
	 * withAll is set.
	 */
	public static boolean checkChatPrime(JsonModal data, boolean withAll) {
		if (data.getInt("type") == 0) {
			return false;
		}
		String id = "prime_" + data.optString("chat_id");
        Object one = NoticeUtil.getCache(id);
        if (one == null) {
			if (data.exist("pr") && !withAll) {
				return true;
			}
			data.putNotCast("pr", Boolean.TRUE);
			data.putNotCast("db_m", 0);
			data.putNotCast("db_c", " ");
			data.putNotCast("bs_m", "           ");
			data.putNotCast("db_u", 0);
			data.putNotCast("bs_t", ChatAdapter.getBestTitle(data));
			data.putNotCast("bs_a", ChatAdapter.getBestAvatar(data));
			return true;
		}
		return false;
	}

	/**
	 * Writes the prime marker once; an existing marker is left as it is.
	 */
	public static void removeChatPrime(JsonModal data) {
		if (data.getInt("type") == 0) {
			return;
        }
        String id = "prime_" + data.optString("chat_id");
		Object one = NoticeUtil.getCache(id);
		if (one == null) {
			String uid = data.optString("uid");
			JsonModal dd = new JsonModal(false);
			dd.putNotCast("chat_id", id);
			dd.putNotCast("modified", System.currentTimeMillis());
			NoticeUtil.addCache(uid, dd);
		}
	}


	/**
	 * Clears the markers on the in-memory row, then deletes the stored messages and returns the
	 * deleted count.
	 */
	public static int clearChat(CoreInfo setting, String chatId) {
		JsonModal chat = setting.getChat(chatId);
		if (chat != null) {
			updateChatList(chat);
		}
		return ChatUtil.deleteAll(setting.getUid(), chatId);
	}
	/**
	 * Requires the user's chat list to be loaded.
	 */
	public static int clearAllChats(CoreInfo setting) {
		JsonModal chats = setting.getUserChats();
		for (int i = 0, l = chats.length(); i < l; i++) {
			chats.ofModal(i);
			updateChatList(chats);
			chats.pop();
		}
		return ChatUtil.deleteAll(setting.getUid());
	}

	/**
	 * Writes bs_t and bs_a into the raw rows as well as into the copies it returns; type-0 rows
	 * are skipped.
	 */
	public static JsonModal filterChatGroup(JsonModal raw) {
		JsonModal data = new JsonModal(true);
		for (int i = 0, l = raw.length(); i < l; i++) {
			raw.ofModal(i);
			if (raw.getInt("type") != 0) {
				raw.putNotCast("bs_t", ChatAdapter.getBestTitle(raw));
				raw.putNotCast("bs_a", ChatAdapter.getBestAvatar(raw));
				data.putNotCast(raw.toGeneric());
			}
			raw.pop();
		}
		return data;
	}
	public static JsonModal filterChatGroup(JsonModal raw, int type) {
		JsonModal data = new JsonModal(true);
		for (int i = 0, l = raw.length(); i < l; i++) {
			raw.ofModal(i);
			if (raw.getInt("type") == type) {
				raw.putNotCast("bs_t", ChatAdapter.getBestTitle(raw));
				raw.putNotCast("bs_a", ChatAdapter.getBestAvatar(raw));
				data.putNotCast(raw.toGeneric());
			}
			raw.pop();
		}
		return data;
	}
	/**
	 * useRelUid produces contact-style entries (rel_uid, alias, avatar_m, job_title, cns);
	 * otherwise chat-list entries flagged bs_b. cns is built from raw's bs_t, and pinyin failures
	 * leave it out.
	 */
	public static JsonModal filterChatBot(JsonModal raw, boolean useRelUid) {
		JsonModal data = new JsonModal(true);
		for (int i = 0, l = raw.length(); i < l; i++) {
			raw.ofModal(i);
			if (ChatAdapter.isBot(raw)) {
				data.push(false);
				data.putNotCast(useRelUid ? "rel_uid" : "chat_id", raw.opt("chat_id"));
				data.putNotCast(useRelUid ? "alias" : "bs_t", ChatAdapter.getBestTitle(raw));
				data.putNotCast(useRelUid ? "avatar_m" : "bs_a", ChatAdapter.getBestAvatar(raw));
				if (useRelUid) {
					data.putNotCast("job_title", ChatAdapter.getDescription(raw));
					try {
						data.putNotCast("cns", ContactUtil.getShortPinyin(raw.optString("bs_t")));
					} catch (Exception ignored) {}
				} else {
					data.putNotCast("bs_b", Boolean.TRUE);
				}
				data.pop();
			}
			raw.pop();
		}
		return data;
	}


	/**
	 * Silently does nothing when no chat exists for the peer uid.
	 */
	public static void sendToUser(CoreActivity activity, String uid, JsonModal data) {
		CoreInfo setting = activity.getSetting();
		String chatId = setting.getChatIdForUid(uid);
		if (chatId != null) {
            ChatUtil.send(setting.getUid(), chatId, data);
		}
	}

	public static void sendToChat(CoreActivity activity, String original, JsonModal data) {
		CoreInfo setting = activity.getSetting();
		String chatId = setting.getChatIdForUid(original);
		if (chatId == null) {
            return;
        }
		// When the resolved chat id equals the value passed in, the message goes through the
		// "user/<self>,<chatId>" topic form; otherwise it uses the plain send.
		if (chatId.equals(original)) {
			ChatUtil.send("user/"+setting.getUid()+","+chatId,
					setting.getUid(), chatId, data, false);
		} else {
			ChatUtil.send(setting.getUid(), chatId, data);
		}
	}
	public static void sendToChat(CoreActivity activity, String aliasOrChatId, int chatType, JsonModal data) {
		CoreInfo setting = activity.getSetting();
		String chatId;
		// Type 0 resolves a peer uid to its chat id; type 2 uses the user topic form; other types
		// send to the chat id as given.
		if (chatType == 0) {
			chatId = setting.getChatIdForUid(aliasOrChatId);
			if (chatId == null) {
                return;
            }
		} else {
			chatId = aliasOrChatId;
		}
		if (chatType == 2) {
			ChatUtil.send("user/"+setting.getUid()+","+chatId,
					setting.getUid(), chatId, data, false);
		} else {
			ChatUtil.send(setting.getUid(), chatId, data);
		}
	}
	public static void sendToSelf(CoreActivity activity, String aliasOrChatId, int chatType, JsonModal data) {
		CoreInfo setting = activity.getSetting();
		String chatId;
		if (chatType == 0) {
			chatId = setting.getChatIdForUid(aliasOrChatId);
			if (chatId == null) {
                return;
            }
		} else {
			chatId = aliasOrChatId;
		}
		ChatUtil.send("user/"+setting.getUid(), setting.getUid(), chatId, data, false);
	}

	/**
	 * Changes only the running instance's flag and does not write KEY_NOTICE_CHAT.
	 */
	public static void setNoticeChat(boolean notice) {
		if (MqttUtil.MQTT_EVENT instanceof ChatHandler) {
			((ChatHandler)MqttUtil.MQTT_EVENT).notice = notice;
		}
	}
	public static boolean isActiveNotice() {
		return MqttUtil.MQTT_EVENT instanceof ChatHandler;
	}
	/**
	 * The application context is kept so the no-argument cancelGhost can cancel without a caller
	 * context.
	 */
	public static Context GHOST_CONTEXT;
	public static int GHOST_REPEAT_COUNT;
	public static Runnable GHOST_REPEAT_TASK;
	/**
	 * Boots the app loader and checks MQTT when the app is not parked. A title without content
	 * becomes the content; title and content together replace the app name. A lock-screen request
	 * uses scheme 3.
	 */
	public static void showGhost(Context context, JsonModal data, boolean lockScreen, int replace, int repeat) {
		GHOST_CONTEXT = context.getApplicationContext();
		if (!CoreActivity.isParked()) {
			CoreActivity.APP_LOADER = "com.elleno.onetalk.util.AppLoader";
			CoreActivity.runLoader(context, null);
			if (MqttUtil.isCreated()) {
				MqttUtil.check();
			}
		}

		String action = context.getString(R.string.intent_action_notify);
		String title = context.getString(R.string.app_name);
		Intent intent = new Intent(action);
		intent.putExtra("extra_push", data.toString());

		String extTitle = data.optString("title");
		String content = data.optString("content");
		int badge = NoticeUtil.getBadge();
		if (LangUtil.hasLength(extTitle)) {
			if (LangUtil.isEmpty(content)) {
				content = extTitle;
			} else {
				title = extTitle;
			}
		}
		// Extra notification arguments: a lock-screen flag, the replace id when positive, and a
		// constant TRUE; absent options are null.
		Object[] varg = new Object[]{title, content, badge, lockScreen ? Boolean.TRUE : null, replace > 0 ? replace : null, Boolean.TRUE };
		repeatGhost(context, lockScreen ? 3 : 0, intent, content, varg, repeat);
		BadgeUtil.setBadge(context, badge);
		if (lockScreen) {
			AppPending.needLockExpired();
		}
		if (CoreActivity.MAIN_PREF_OBJ != null) {
			CoreActivity.MAIN_PREF_OBJ.edit().putInt(KEY_NOTICE_TYPE, 0).commit();
		}
	}

	/**
	 * Sends once at once, then repeat more times at 20 s intervals. Example: repeat 2 sends at 0
	 * s, 20 s and 40 s, then clears the counter and the task.
	 */
	public static void repeatGhost(final Context context, final int scheme, final Intent intent, final String content, final Object varg, int repeat) {
		AppUtil.sendNotification(context, scheme, intent, content, varg);
		if (repeat > 0) {
			GHOST_REPEAT_COUNT = repeat;
			GHOST_REPEAT_TASK = new Runnable() {
				@Override
				public void run() {
					if (GHOST_REPEAT_COUNT > 0) {
						AppUtil.sendNotification(context, scheme, intent, content, varg);
						if (--GHOST_REPEAT_COUNT > 0) {
							TaskDispatcher.post(GHOST_REPEAT_TASK, 20000);
							return;
						}
					}
					GHOST_REPEAT_COUNT = 0;
					GHOST_REPEAT_TASK = null;
				}
			};
			TaskDispatcher.post(GHOST_REPEAT_TASK, 20000);
		}
	}
	/**
	 * Stops pending repeats, cancels the default notification and the scheme-3 notification, and
	 * resets the lock.
	 */
	public static void cancelGhost(Context context) {
		if (GHOST_REPEAT_COUNT > 0) {
			GHOST_REPEAT_COUNT = 0;
			TaskDispatcher.removeCallbacks(GHOST_REPEAT_TASK);
			GHOST_REPEAT_TASK = null;
		}
		AppUtil.cancelNotification(context);
		AppUtil.cancelNotification(context, 3);
		AppPending.resetLockExpired();
	}
	public static void cancelGhost() {
		Context context = GHOST_CONTEXT;
		if (context == null) {
			// With no ghost context stored, falls back to cancelling a type-0 chat notice through
			// the handler.
			cancelNotice(0);
		} else {
			cancelGhost(context);
		}
	}

	public static void showNotice(JsonModal data, int type) {
		if (MqttUtil.MQTT_EVENT instanceof ChatHandler) {
			((ChatHandler)MqttUtil.MQTT_EVENT).showNotification(data, type);
		}
	}
	public static void cancelNotice(final int type) {
		if (MqttUtil.MQTT_EVENT instanceof ChatHandler) {
			// A missing key reads as -1, which no type matches, so nothing is cancelled when no
			// notice was recorded.
			if (CoreActivity.MAIN_PREF_OBJ.getInt(KEY_NOTICE_TYPE, -1) != type) {
				return;
			}
			TaskDispatcher.post(new Runnable() {
				@Override
				public void run() {
					ChatHandler zhis = (ChatHandler) MqttUtil.MQTT_EVENT;
					CoreActivity.MAIN_PREF_OBJ.edit().remove(KEY_NOTICE_TYPE).commit();
					AppUtil.cancelNotification(zhis.getContext());
					// Type 0 also cancels the scheme-3 notification, on Android Q and later only.
					if (type == 0) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							AppUtil.cancelNotification(zhis.getContext(), 3);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns null when no ChatMqtt event is registered.
	 */
	public static String checkToken() {
        if (MqttUtil.MQTT_EVENT instanceof ChatMqtt) {
            return ((ChatMqtt)MqttUtil.MQTT_EVENT).verifyToken();
		}
		return null;
	}
	/**
	 * Task callback; non-Integer values are ignored. The count is kept in app-shared memory and in
	 * user preferences, which the constructor restores.
	 */
	public void setSyncBadge(Object badge) {
		if (badge instanceof Integer) {
			CoreActivity.setAppShared("sync_badge", badge);
			StatelessUtil.getUserPref(uid).edit().putInt(KEY_SYNC_BADGE, (Integer) badge).commit();
		}
	}
	/**
	 * True when the last badge confirmed by the server equals the current local badge.
	 */
	public static boolean hasSyncBadge() {
		Object badge = CoreActivity.getAppShared("sync_badge", false);
		if (badge instanceof Integer) {
			return badge.equals(NoticeUtil.getBadge());
		}
		return false;
	}
	public static void syncBadge(Object badge) {
		CoreActivity activity = CoreActivity.getActivity(0);
		if (activity == null || MqttUtil.MQTT_EVENT == null) {
			return;
		}
		// A null badge sends the request without arguments.
		JsonModal args = null;
        if (badge != null) {
            args = new JsonModal(false);
            args.put("badge", badge);
        }
		AjwxUtil.runAjwxTask(activity, "setSyncBadge@notice.syncBadge", args, MqttUtil.MQTT_EVENT);
	}

	/**
	 * Calls must pair; the count never drops below zero.
	 */
	public static void setWebListener(boolean add) {
		if (MqttUtil.MQTT_EVENT instanceof ChatHandler) {
            ChatHandler zhis = (ChatHandler)MqttUtil.MQTT_EVENT;
            if (add) {
                zhis.webRef++;
            } else if (zhis.webRef > 0) {
                zhis.webRef--;
            }
		}
	}

    public static void setTmpTopic(String topic) {
		if (MqttUtil.MQTT_EVENT instanceof ChatHandler) {
			ChatHandler zhis = (ChatHandler) MqttUtil.MQTT_EVENT;
			// A non-null topic is subscribed and stored; only null unsubscribes the stored topic.
			if (topic != null) {
                MqttUtil.subscribe(topic);
            } else if (zhis.tmpTopic != null) {
                MqttUtil.unsubscribe(zhis.tmpTopic);
            }
			zhis.tmpTopic = topic;
        }
    }

	/**
	 * Only removes the keys from the given editor; the caller must commit.
	 */
	public static SharedPreferences.Editor clear(SharedPreferences.Editor editor) {
		editor.remove(KEY_CONTACT_CIRCLE).remove(KEY_MARKET_CIRCLE);
		return editor;
	}
}
