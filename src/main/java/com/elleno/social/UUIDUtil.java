/*
 * Creates time-based (version 1) UUIDs from a fixed 64-bit low half and a 60-bit timestamp counted
 * in 100 ns steps since 15 October 1582 UTC. init must be called first: it builds the low half
 * once from a random 14-bit clock sequence and a 48-bit node taken from a MAC address or a device
 * ID, and it resets the time state. getCurrentTime keeps the timestamp strictly increasing across
 * threads using compare-and-set on lastTime. The two halves are returned as a UUID or as 16
 * big-endian bytes.
 */
package com.elleno.social;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**UUID生成工具类(Java实现)
 */
public class UUIDUtil {
    /**
     * Milliseconds of the Gregorian start date, used as zero by epochGap.
     */
    static private long startEpoch; //起始时间
    static private long leastBits; //节点+序号的二进制值
    /**
     * Last timestamp handed out, in 100 ns units; null until init runs, which is what isInit
     * checks.
     */
    static private AtomicLong lastTime; //上次时间

    public static byte[] createAsBytes() {
        long mBit = getMostSignificantBits();
        long lBit = getLeastSignificantBits();
        byte[] bytes = new byte[16];
        writeLong(bytes, 0, mBit);
        writeLong(bytes, 8, lBit);
        return bytes;
    }
    public static UUID createAsUUID() {
        long mBit = getMostSignificantBits();
        long lBit = getLeastSignificantBits();
        return new UUID(mBit,lBit);
    }

    public static boolean isInit() {
        return lastTime != null;
    }
    public static void init(String node){
        // A colon marks a MAC address such as "01:23:45:67:89:ab", which gives node
        // 0x0123456789AB; any other string is read as a device ID of at least 12 hex characters.
        if (node.indexOf(':') != -1) { //MAC地址
            leastBits = makeClockAndNode(makeMacNode(node));
        } else { //设备ID
            leastBits = makeClockAndNode(makeDidNode(node));
        }
        lastTime = new AtomicLong(0L);
        startEpoch = makeEpoch();
    }
    /**范围读取MAC字符窜中的0~5作为最后的6个字节
     */
    private static long makeMacNode(String mac) {
        String[] ms = mac.split(":");
        long rst = 0L;
        for (int i = 0; i < ms.length; i++) {
            // The first group goes to the highest byte: with 6 groups, group 0 is shifted by 40
            // bits and the last group by 0.
            rst += (Long.parseLong(ms[i], 16) << (ms.length-i-1)*8);
        }
        return rst;
    }
    /**根据设备ID的前12个十六进制字符生成6个字节
     */
    private static long makeDidNode(String did) {
        String[] ms = new String[6];
        int t = 0;
        for (int i = 0; i < ms.length; i++) {
            ms[i] = did.substring(t, t+2);
            t += 2;
        }
        long rst = 0L;
        for (int i = 0; i < ms.length; i++) {
            rst += (Long.parseLong(ms[i], 16) << (ms.length-i-1)*8);
        }
        //设置节点最高字节的最低位
        rst |= 0x01L<<(5*8);
        return rst;
    }

    /**14位随机时钟序号 + 节点, 并设置变体位*/
    private static long makeClockAndNode(long deviceNode) {
        long rst = 0L;

        long mac = deviceNode;
        rst += mac;

        long clockSeq = new Random().nextLong();
        // Keeping only 14 bits puts the clock sequence in bits 48–61, so bit 62 stays 0. Adding
        // bit 63 below then gives the variant bits binary 10.
        clockSeq = (clockSeq & 0x3FFFL) << 48;
        rst += clockSeq;

        long msb3 = 0x8000000000000000L;
        return msb3 + rst;
    }
    private static long makeEpoch(){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));
        calendar.set(Calendar.YEAR,            1582);
        calendar.set(Calendar.MONTH,           Calendar.OCTOBER);
        calendar.set(Calendar.DAY_OF_MONTH,    15);
        calendar.set(Calendar.HOUR_OF_DAY,     0);
        calendar.set(Calendar.MINUTE,          0);
        calendar.set(Calendar.SECOND,          0);
        calendar.set(Calendar.MILLISECOND,     0);
        return calendar.getTimeInMillis();
    }
    private static long epochGap(long epoch) {
        // Converts milliseconds to 100 ns units since the start date: 1 ms becomes 10,000.
        return (epoch-startEpoch)*10000L;
    }
    private static long millisOf(long epoch) {
        return epoch/10000L;
    }
    private static long getCurrentTime() {
        for(;;) {
            long now = epochGap(System.currentTimeMillis());
            long last = lastTime.get();
            // When the clock has moved ahead, the new time is used only if no other thread changed
            // lastTime in the meantime; otherwise the loop reads both values again.
            if (now > last) {
                if (lastTime.compareAndSet(last, now)) {
                    return now;
                }
                continue;
            }
            long nowMS = millisOf(now);
            long lastMS = millisOf(last);
            // If the clock has gone back, lastTime simply keeps counting up, so values stay unique
            // even though they no longer follow wall time.
            if (nowMS < lastMS) {
                return lastTime.incrementAndGet();
            }
            long seq = last+1;
            // Within one millisecond at most 10,000 extra values are given out, for example last
            // 12,340,000 gives 12,340,001. Once the next value would reach the following
            // millisecond, the loop spins until the clock catches up.
            if (millisOf(seq) == lastMS && lastTime.compareAndSet(last, seq)) {
                return seq;
            }
        }
    }

    /**按UUID版本1布局生成高64位: 时间低32位 + 时间中16位 + 版本号 + 时间高12位 */
    public static long getMostSignificantBits() {
        long now = getCurrentTime();

        // Only bits 0–59 of the timestamp are used. Bits 48–59 move to 0–11, bits 32–47 to 16–31,
        // and bits 0–31 to 32–63; version 1 is then set in bits 12–15.
        long timeHigh = (0x0FFF000000000000L & now) >>> 48; //时间高12位
        long timeMid  = (0x0000FFFF00000000L & now) >>> 16; //时间中16位

        long timeLow = (now & 0xFFFFFFFFL) << 32; //时间低32位

        long rst = (timeLow | timeMid) | timeHigh;
        rst |= 0x1000L;
        return rst;
    }

    public static long getLeastSignificantBits() {
        return leastBits;
    }
    /**
     * Writes big-endian, most significant byte first, which is the order readLong expects.
     */
    public static void writeLong(byte[] buffer, int offset, long v) {
        buffer[offset+0] = (byte)(v >>> 56);
        buffer[offset+1] = (byte)(v >>> 48);
        buffer[offset+2] = (byte)(v >>> 40);
        buffer[offset+3] = (byte)(v >>> 32);
        buffer[offset+4] = (byte)(v >>> 24);
        buffer[offset+5] = (byte)(v >>> 16);
        buffer[offset+6] = (byte)(v >>>  8);
        buffer[offset+7] = (byte)(v >>>  0);
    }
    public static long readLong(byte[] buffer, int offset) {
        // The first byte is not masked, because its sign-extended bits are shifted out past bit
        // 63. The other bytes are masked to 0–255 so they do not carry a sign.
        return ((long)buffer[offset]<<56) +
            ((long)(buffer[offset+1] & 255)<<48) +
            ((long)(buffer[offset+2] & 255)<<40) +
            ((long)(buffer[offset+3] & 255)<<32) +
            ((long)(buffer[offset+4] & 255)<<24) +
            ((buffer[offset+5] & 255)<<16) +
            ((buffer[offset+6] & 255)<<8) +
            ((buffer[offset+7] & 255)<<0);
    }

    public static byte[] parseHex(String hex) {
        // Each byte comes from two hex characters; if the length is odd, the last character is
        // ignored.
        byte[] data = new byte[hex.length()/2];
        int st = 0;
        for (int il = 0; il < data.length; il ++) {
            data[il] = (byte)Integer.parseInt(hex.substring(st, st+2), 16);
            st += 2;
        }
        return data;
    }
}
