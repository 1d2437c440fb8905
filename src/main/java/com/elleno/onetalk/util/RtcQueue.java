/*
 * Serializes peer-connection setup: ack and offer requests are kept in a list keyed by peer id,
 * and one background loop calls create() only on the head entry. The loop paces this in one of two
 * ways. Either it waits for a minimum interval since the last attempt, or it waits for next() to
 * reset the timer. Between passes it waits on the thread's monitor for up to interval ms, and
 * next() can end that wait early. A request's create() posts it to RtcUtil, and its run() removes
 * it from the list, which exposes the next entry to the loop.
 */
package com.elleno.onetalk.util;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

public class RtcQueue implements Runnable {

    interface CreateReq {
        public abstract long getTime();
        public abstract boolean isCreated();
        public abstract void create();
        public abstract String getId();
        public abstract boolean addCandidate(Object candidate);
    }

    /**
     * Answers the peer `to`. status moves from 0 (queued) to 1 (posted) to 2 (finished), and
     * create() posts the request only while status is 0.
     */
    static class AckCreateReq implements CreateReq, Runnable {
        private RtcQueue queue;
        private String to;
        private long time;
        private int status;

        public AckCreateReq(RtcQueue queue, String to) {
            this.queue = queue;
            this.to = to;
            this.time = System.currentTimeMillis();
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public boolean isCreated() {
            return status == 2;
        }

        @Override
        public void create() {
            // The loop calls create() on the head every pass until run() removes it, so repeat
            // calls only log instead of posting the request twice.
            if (status != 0) {
                Logger.t("RTC", String.format("ack create doing [%d]: %s",
                        RtcUtil.getPeerCount(), to), Logger.LEVEL_WARN);
                return;
            }
            status = 1;
            RtcUtil.post(this);
        }

        @Override
        public String getId() {
            return to;
        }

        @Override
        public void run() {
            // isWorking checks the binding for this queue's own id. Once that binding is lost, the
            // whole queue is shut down rather than creating the peer.
            if (queue.isWorking()) {
                if (RtcUtil.containsPeer(to)) {
                    Logger.t("RTC", String.format("ack create fail [%d]: %s",
                            RtcUtil.getPeerCount(), to), Logger.LEVEL_WARN);
                }
                else {
                    RtcUtil.callAck2(to);
                    Logger.t("RTC", String.format("ack create done [%d]: %s",
                            RtcUtil.getPeerCount(), to), Logger.LEVEL_WARN);
                }
            }
            else {
                queue.close();
            }
            // The request removes itself on every path, which is what lets the loop reach the next
            // entry. Because status is set after removal, isCreated is true only once the entry is
            // gone.
            queue.removeReq(this);
            status = 2;
        }

        @Override
        public boolean addCandidate(Object candidate) {
            return false;
        }
    }

    /**
     * Creates a peer for sid, then applies the stored offer data and every candidate that arrived
     * while the request waited in the queue.
     */
    static class OfferCreateReq implements CreateReq, Runnable {
        private RtcQueue queue;
        private String sid;
        private Object data;
        private long time;
        private int status;
        private ArrayList<Object> candidates;
        private boolean done;

        public OfferCreateReq(RtcQueue queue, String sid, Object data) {
            this.queue = queue;
            this.sid = sid;
            this.data = data;
            this.time = System.currentTimeMillis();
            this.candidates = new ArrayList<>();
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public boolean isCreated() {
            return status == 2;
        }

        @Override
        public void create() {
            if (status != 0) {
                Logger.t("RTC", String.format("offer create doing [%d]: %s",
                        RtcUtil.getPeerCount(), sid), Logger.LEVEL_WARN);
                return;
            }
            status = 1;
            RtcUtil.post(this);
        }

        @Override
        public String getId() {
            return sid;
        }

        @Override
        public boolean addCandidate(Object candidate) {
            // Once done is set, the buffer has already been replayed, so a late candidate is
            // refused with false rather than stored where it would never be applied.
            synchronized (candidates) {
                if (done) {
                    return false;
                }
                candidates.add(candidate);
                return true;
            }
        }

        @Override
        public void run() {
            if (queue.isWorking()) {
                if (RtcUtil.createPeer(sid)) {
                    RtcUtil.runPeerMessage(data);
                    synchronized (candidates) {
                        for (Object item : candidates) {
                            RtcUtil.runPeerMessage(item);
                        }
                        // done is set while holding the same lock that addCandidate takes, so each
                        // candidate is either replayed here or refused there. If createPeer fails,
                        // done stays false, but the entry is removed below, so the queue no longer
                        // finds it.
                        done = true;
                    }
                    Logger.t("RTC", String.format("offer create done [%d]: %s",
                            RtcUtil.getPeerCount(), sid), Logger.LEVEL_WARN);
                }
                else {
                    Logger.t("RTC", String.format("offer create fail [%d]: %s",
                            RtcUtil.getPeerCount(), sid), Logger.LEVEL_WARN);
                }
            }
            else {
                queue.close();
            }
            queue.removeReq(this);
            status = 2;
        }
    }

    private ArrayList<CreateReq> list;
    private String from;

    /**
     * Pacing mode. 0 selects the interval loop; any other value selects the loop that waits for
     * next(state) with a matching state.
     */
    private int next;
    private long interval;
    /**
     * Milliseconds of the last create() on the head. 0 lets the next pass create at once.
     */
    private long last;

    private Thread thread;
    public RtcQueue(String from) {
        this.list = new ArrayList<>();
        this.interval = 3000L;
        this.next = 0;
        this.from = from;
    }

    public void start() {
        if (thread != null) {
            return;
        }
        // A non-null thread means the loop is running. run() clears the field on exit, so start()
        // can launch the loop again.
        thread = TaskDispatcher.start(this, "RTC-Queue");
    }

    public void close() {
        Thread thread = this.thread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void next(int state) {
        synchronized (list) {
            // A state that does not match the current mode is ignored, and the timer is left
            // untouched.
            if (state != next) {
                Logger.t("RTC", "queue size: " + list.size(), Logger.LEVEL_WARN);
                return;
            }
            // Resetting last makes the head eligible in both modes. With interval 3000 and last 0,
            // now - 0 is far above 3000; the connected mode creates whenever last is 0.
            last = 0;
            Thread thread = this.thread;
            if (thread != null) {
                synchronized (thread) {
                    // If the loop is not waiting when this notify arrives, the notify has no
                    // effect, and the head is reached after at most interval ms.
                    thread.notify();
                }
            }
            Logger.t("RTC", "queue next", Logger.LEVEL_WARN);
        }
    }

    private void doNextWithInterval() {
        synchronized (list) {
            if (list.size() > 0) {
                if (RtcUtil.isConnected()) {
                    long now = System.currentTimeMillis();
                    CreateReq req = list.get(0);
                    // Example: with interval 3000 and last 10000, now 12000 gives 2000, so nothing
                    // happens. At 13000, create() runs and last becomes 13000.
                    if (now - last >= interval) {
                        last = now;
                        req.create();
                    }
                } else {
                    RtcUtil.check();
                }
            }
        }
    }

    private void doNextWithConnected() {
        synchronized (list) {
            if (list.size() > 0) {
                if (RtcUtil.isConnected()) {
                    CreateReq req = list.get(0);
                    // In this mode, last stays set after create(), so each further creation needs
                    // next(state) to reset it to 0.
                    if (last == 0) {
                        last = System.currentTimeMillis();
                        req.create();
                    }
                } else {
                    RtcUtil.check();
                }
            }
        }
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public void run() {
        Logger.t("RTC", "queue start", Logger.LEVEL_WARN);
        if (thread == null) {
            thread = Thread.currentThread();
        }
        while (!thread.isInterrupted() && isBinding()) {
            if (next == 0) {
                doNextWithInterval();
            }
            else {
                doNextWithConnected();
            }
            synchronized (thread) {
                try {
                    thread.wait(interval);
                } catch (Exception err) {
                    Logger.t("RTC", "queue doing", err instanceof InterruptedException ? Logger.LEVEL_WARN : err);
                    // wait() clears the interrupt flag when it throws, so the flag is set again
                    // here to make the loop condition end the loop.
                    if (err instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        thread = null;
        Logger.t("RTC", "queue close", Logger.LEVEL_WARN);
    }

    private boolean isBinding() {
        return RtcUtil.isBinding();
    }

    public boolean isWorking() {
        return RtcUtil.isBinding(from);
    }

    public void addAckReq(String to) {
        // This local shadows the field. The call below passes this.next, the current mode, so it
        // always matches and wakes the loop.
        boolean next = false;
        synchronized (list) {
            int index = -1;
            for (int i=0; i<list.size(); i++) {
                CreateReq item = list.get(i);
                if (to.equals(item.getId())) {
                    index = i;
                    break;
                }
            }
            AckCreateReq req = new AckCreateReq(this, to);
            // A new id is appended. An existing id is replaced, and the new request goes to the
            // front. Example: for list [A, B, C], a new request for C gives [C', A, B].
            if (index == -1) {
                list.add(req);
            }
            else {
                Logger.t("RTC", String.format("ack replace [%d]: %s",
                        RtcUtil.getPeerCount(), to), Logger.LEVEL_WARN);
                list.remove(index);
                list.add(0, req);
            }
            // Size 1 means the list was empty before, so the loop is woken and its timer reset.
            if (list.size() == 1) {
                next = true;
            }
        }
        if (next) {
            next(this.next);
        }
    }

    public void addOfferReq(String sid, Object data) {
        boolean next = false;
        synchronized (list) {
            int index = -1;
            for (int i=0; i<list.size(); i++) {
                CreateReq item = list.get(i);
                if (sid.equals(item.getId())) {
                    index = i;
                    break;
                }
            }
            OfferCreateReq req = new OfferCreateReq(this, sid, data);
            if (index == -1) {
                list.add(req);
            }
            else {
                Logger.t("RTC", String.format("offer replace [%d]: %s",
                        RtcUtil.getPeerCount(), sid), Logger.LEVEL_WARN);
                list.remove(index);
                list.add(0, req);
            }
            if (list.size() == 1) {
                next = true;
            }
        }
        if (next) {
            next(this.next);
        }
    }

    public boolean addCandidate(String sid, Object candidate) {
        synchronized (list) {
            CreateReq cr = null;
            for (CreateReq item : list) {
                if (sid.equals(item.getId())) {
                    cr = item;
                    break;
                }
            }
            // Only a queued offer that has not replayed its buffer accepts the candidate. An
            // unknown sid, an ack, or a finished offer all yield false.
            if (cr != null && cr.addCandidate(candidate)) {
                return true;
            }
            return false;
        }
    }


    /**
     * A request whose entry was already replaced by a newer one finds nothing to remove, because
     * the classes do not override equals and the match is by identity.
     */
    public void removeReq(CreateReq cr) {
        synchronized (list) {
            list.remove(cr);
        }
    }
}
