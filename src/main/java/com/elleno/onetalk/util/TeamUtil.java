/*
 * Resolves user info per uid and caches it in a static map, giving team info first place. The
 * MEMBER uid gets a clone of the team origin, the signed-in uid gets a clone of its own user info,
 * and any other uid gets a new modal filled from contacts. The name helpers build display strings
 * from the cached entries. reset clears both MEMBER and the cache, so entries built for one member
 * do not carry over to the next.
 */
package com.elleno.onetalk.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

import java.util.HashMap;

/**
 * Team Util - looked as default user when no this user
 */
public class TeamUtil {

    public static String MEMBER; //team member uid; when set, its team info is used for that uid
    private static HashMap<String, JsonModal> users;

    public static void init(String member) {
        MEMBER = member;
    }
    public static void reset() {
        MEMBER = null;
        users = null;
    }

    /**
     * The cache is created on first use. A cached entry returns before the activity is looked up.
     * Each uid is built once until reset.
     */
    public static JsonModal getUserInfo(String uid) { //以团队为优先
        JsonModal userInfo = null;
        if (users == null) {
            users = new HashMap<>();
        } else {
            userInfo = users.get(uid);
        }
        if (userInfo != null) return userInfo;
        CoreActivity activity = CoreActivity.getActivity(0);
        CoreInfo coreInfo = activity.getSetting();
        if (MEMBER != null && uid.equals(MEMBER)) { //save as team user info
            userInfo = coreInfo.getTeamOrigin().clone();
            // A team origin with "nickname" copies it into "ct_n" and checks the avatar when
            // avatarType > 0. Without a nickname, the modal is filled from contacts.
            if (userInfo.exist("nickname")) {
                userInfo.putNotCast("ct_n", userInfo.opt("nickname"));
                if (userInfo.optInt("avatarType") > 0)
                    AccountUtil.checkAvatar(activity, uid, userInfo, -1);
            } else {
                ContactUtil.mapContact(userInfo, uid);
            }
        } else if (uid.equals(coreInfo.getUid())) {
            userInfo = coreInfo.getUserInfo().clone();
            userInfo.putNotCast("ct_n", userInfo.opt("nickname"));
        } else {
            userInfo = new JsonModal(false);
            userInfo.put("uid", uid);
            ContactUtil.mapContact(userInfo, uid);
        }
        users.put(uid, userInfo);
        return userInfo;
    }

    public static String getUserName(String uid) {
        return ChatAdapter.getValidName(getUserInfo(uid));
    }
    public static String getTeamName(String member) {
        // If the member's "ct_n" is "Dev", this returns "@Dev". getFullName appends that to the
        // user's valid name.
        return "@" + getUserInfo(member).optString("ct_n");
    }
    public static String getFullName(String uid, String member) {
        return getUserName(uid) + getTeamName(member);
    }

    public static CharSequence wrapTeamName(String name, String team) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(name);
        int start = builder.length();
        builder.append(team);
        int end = builder.length();
        // The color span covers only the team text. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
        // at either edge uncolored.
        builder.setSpan(new ForegroundColorSpan(0xFF00741F), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
