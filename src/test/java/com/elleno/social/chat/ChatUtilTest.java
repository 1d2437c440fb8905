/*
 * Round-trips payloads through ChatUtil.toPayload and parsePayload and checks the byte layout. A
 * payload is a kind byte (1 for a chat frame, 2 for a reminder), 16 CID bytes, an 8-byte time, a
 * 36-byte chat id in chat frames only, then the JSON as UTF-8. Parsing yields one JsonModal with
 * cid as lower-case hex, the time as modified, chat_id when present, and the JSON's own fields.
 */
package com.elleno.social.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.elleno.util.JsonModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The binary framing of MQTT payloads: kind byte, CID, time, chat id (chat frames) and JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatUtilTest {

    /**
     * The bytes run from 0xf0 to 0xff, so the CID hex text is distinct at every position and a
     * reordered copy would show.
     */
    private static final byte[] CID = new byte[16];
    static {
        for (int i = 0; i < 16; i++) CID[i] = (byte) (0xf0 + i);
    }
    private static final String CID_HEX = "f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff";

    @Test
    public void chatFrameRoundTrips() {
        JsonModal data = new JsonModal("{\"from\":\"u1\",\"ctype\":0,\"content\":\"hi 你好\"}");
        byte[] payload = ChatUtil.toPayload(CID, 1700000000123L, "c-1", data);
        byte[] json = data.toString().getBytes(StandardCharsets.UTF_8);
        assertEquals(1, payload[0]);
        // 1 + 16 + 8 gives a 25-byte header, then 36 bytes of chat id, then the JSON. The JSON is
        // counted in UTF-8 bytes, which exceeds its char count because of 你好.
        assertEquals(1 + 16 + 8 + 36 + json.length, payload.length);
        // The chat id field starts at index 25. "c-1" fills positions 25 to 27, so index 28 is the
        // first padding byte.
        assertEquals(0, payload[25 + 3]); // the chat id is zero-padded to 36 bytes

        JsonModal msg = ChatUtil.parsePayload(payload);
        assertEquals(CID_HEX, msg.getString("cid"));
        assertEquals(1700000000123L, msg.getLong("modified"));
        assertEquals("c-1", msg.getString("chat_id"));
        assertEquals("hi 你好", msg.getString("content"));
        assertEquals("u1", msg.getString("from"));

        // Exactly 36 characters fill the chat id field with no padding and still parse back whole.
        String longId = "0123456789abcdef0123456789abcdef0123";
        msg = ChatUtil.parsePayload(ChatUtil.toPayload(CID, 5L, longId, new JsonModal("{\"a\":1}")));
        assertEquals(longId, msg.getString("chat_id"));
        assertEquals(1, msg.getInt("a"));
    }

    @Test
    public void reminderFrameHasNoChatId() {
        JsonModal data = new JsonModal("{\"ctype\":130,\"origin_cid\":\"x\"}");
        // The overload without a chat id writes kind 2 and leaves the chat id field out.
        byte[] payload = ChatUtil.toPayload(CID, -2L, data);
        assertEquals(2, payload[0]);
        // The JSON here is ASCII, so its char length equals its byte length.
        assertEquals(25 + data.toString().length(), payload.length);
        JsonModal msg = ChatUtil.parsePayload(payload);
        assertEquals(-2L, msg.getLong("modified"));
        assertEquals(130, msg.getInt("ctype"));
        assertFalse(msg.exist("chat_id"));
    }

    @Test
    public void shortFramesCarryNothingOrOnlyTheHeader() {
        // Fewer than 25 bytes, or null, yields an empty modal rather than an exception.
        assertEquals(0, ChatUtil.parsePayload(new byte[24]).length());
        assertEquals(0, ChatUtil.parsePayload(null).length());
        byte[] header = new byte[25];
        header[0] = 1;
        System.arraycopy(CID, 0, header, 1, 16);
        // Index 24 is the last byte of the time. A value of 7 there parses as modified 7, so the
        // time is stored big-endian.
        header[24] = 7;
        JsonModal msg = ChatUtil.parsePayload(header);
        // A bare header of kind 1 gives only cid and modified, with no chat_id.
        assertEquals(2, msg.length());
        assertEquals(CID_HEX, msg.getString("cid"));
        assertEquals(7L, msg.getLong("modified"));
    }
}
