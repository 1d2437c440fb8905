/*
 * Before each test, constructs a SQLiteHelper on "test.db" at version 14 without keeping it, then
 * uses only static SQLiteHelper calls; tearDown calls SQLiteHelper.release. The first test maps a
 * server chat JSON onto ChatsTb columns through ClauseUtil, then saves, queries, updates and
 * deletes the row with named clauses. The second test stores messages through ChatUtil and follows
 * their status and unread count as copies are merged.
 */
package com.elleno.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elleno.social.ClauseUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.data.ChatsDiff;
import com.elleno.social.data.ChatsTb;
import com.elleno.util.JsonModal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The database made from the app's DDL scripts, the annotated clauses and columns, and messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLiteHelperTest {

    @Before
    public void setUp() {
        new SQLiteHelper(RuntimeEnvironment.getApplication(), "test.db", 14);
    }

    @After
    public void tearDown() {
        SQLiteHelper.release();
    }

    @Test
    public void annotatedRowsAreSavedQueriedAndUpdated() {
        // A named clause expands to SQL with ? placeholders, so the argument arrays below list uid
        // first, then chat id.
        assertEquals("uid=? and chat_id=?", ClauseUtil.getClause("wr_uid_chatId"));
        assertNull(ClauseUtil.getClause("no_such_clause"));
        assertTrue(Arrays.asList(ClauseUtil.getColumns(ChatsTb.class)).contains("members_modified"));

        // A chat from the server: camel-case fields map to columns, other fields are dropped.
        JsonModal chat = new JsonModal("{\"id\":\"c1\",\"type\":1,\"title\":\"t\",\"membersModified\":9,\"extra\":1}");
        // The ChatsDiff renaming turns membersModified into members_modified. The later copy keeps
        // only ChatsTb columns, dropping "extra". The server's id c1 is found by the chat_id
        // lookup below, while the column id holds the row id that save returns.
        ClauseUtil.mapDiff(chat, ClauseUtil.getDiff(ChatsDiff.class));
        chat.put("uid", "u1");
        // save returns the new row's id, which is positive after a successful insert.
        long id = SQLiteHelper.save("chats", ClauseUtil.copy(chat, null, ClauseUtil.getColumns(ChatsTb.class)));
        assertTrue(id > 0);

        String clause = ClauseUtil.getClause("wr_uid_chatId");
        JsonModal row = SQLiteHelper.queryMap("chats", null, clause, new String[]{"u1", "c1"}, null);
        assertEquals(id, row.getLong("id"));
        assertEquals(9, row.getInt("members_modified"));
        assertEquals("t", row.getString("title"));

        JsonModal update = new JsonModal(false);
        update.put("title", "t2");
        // update and delete each return the number of rows they changed, 1 here.
        assertEquals(1, SQLiteHelper.update("chats", update, ClauseUtil.getClause("wr_id"), new String[]{String.valueOf(id)}));
        assertEquals("t2", SQLiteHelper.queryMap("chats", null, clause, new String[]{"u1", "c1"}, null).getString("title"));
        assertEquals(1, SQLiteHelper.delete("chats", clause, new String[]{"u1", "c1"}));
        // A lookup that finds no row gives null, not an empty modal.
        assertNull(SQLiteHelper.queryMap("chats", null, clause, new String[]{"u1", "c1"}, null));
    }

    @Test
    public void messagesKeepTheirReadState() {
        // ChatUtil.save runs after this call, and it adds a cid to the sent modal, which is read
        // back below to find the stored message.
        UUIDUtil.init("00:11:22:33:44:55");
        // Sent by the user: stored with status 0, then the server's echo marks it read.
        JsonModal sent = new JsonModal("{\"ctype\":0,\"content\":\"hello\"}");
        // With true, save returns the payload of the sent message; parsing it shows from u1 and
        // ack 1.
        byte[] payload = ChatUtil.save("u1", "c1", sent, true);
        JsonModal echo = ChatUtil.parsePayload(payload);
        assertEquals("u1", echo.getString("from"));
        assertEquals(1, echo.getInt("ack"));
        // merge returns true for the echo, and the stored status then reads 2.
        assertTrue(ChatUtil.merge("u1", echo, false));
        assertEquals(2, ChatUtil.find("u1", sent.getString("cid")).getInt("status"));

        // From someone else: unread until read, and a repeated copy keeps the stored status.
        JsonModal in = new JsonModal("{\"cid\":\"00ff\",\"chat_id\":\"c1\",\"from\":\"u2\",\"ctype\":0,\"modified\":5,\"extras\":{\"k\":1}}");
        // A new message from u2 in c1 counts as one unread.
        assertTrue(ChatUtil.merge("u1", in, false));
        assertEquals(1, ChatUtil.getUnread("u1", "c1"));
        ChatUtil.setRead("u1", "c1");
        JsonModal again = new JsonModal("{\"cid\":\"00ff\",\"chat_id\":\"c1\",\"from\":\"u2\",\"ctype\":0,\"modified\":5}");
        // The result of this repeat merge is not checked. The asserts show unread stays 0 and the
        // stored extras k=1 survive, though this copy has no extras.
        ChatUtil.merge("u1", again, false);
        assertEquals(0, ChatUtil.getUnread("u1", "c1"));
        assertEquals(1, ChatUtil.find("u1", "00ff").getModal("extras").getInt("k"));
        // Both messages in c1 are listed: the one sent and 00ff.
        assertEquals(2, ChatUtil.list("u1", "c1", 0, true, 0).length());
    }
}
