/*
 * Records a meeting as rolling MP4 segments in a hidden task directory beside the requested
 * output, then merges them into one or more final MP4 files and moves those next to the task
 * directory, resuming unfinished tasks after a restart. A session creates the task directory and
 * hands out one segment listener per stream suffix. Each completed segment gets a .ready marker
 * and is fed to an incremental merge on the single worker thread while that merge has not failed.
 * Once seal has been called and every listener has stopped, the task is finalized and published.
 * Merge and publication are journaled in properties files so process can be rerun on the same
 * directory, and recovery scans a root for leftover task directories. Static sets and maps guarded
 * by the ACTIVE monitor coordinate live sessions, recovery passes and the callbacks that list
 * finished recordings.
 */
package com.elleno.onetalk.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.webrtc.MP4Muxer;

public final class MeetingRecordSession {

    /**
     * Receives the listed recordings on the list worker thread, after the recovery pass for the
     * directory has completed.
     */
    public interface RecordCallback {
        void onRecords(List<Record> records);
    }

    /**
     * One listed recording: the file and the duration in milliseconds read from its metadata,
     * which listRecords only accepts when greater than zero.
     */
    public static final class Record {

        public final File file;
        public final long durationMs;

        private Record(File file, long durationMs) {
            this.file = file;
            this.durationMs = durationMs;
        }
    }

    /**
     * Internal completion hook for a recovery pass; failure is one recorded merge or publish
     * failure of a task under the recovered root, or null.
     */
    private interface RecoveryCallback {
        void onComplete(IOException failure);
    }

    private static final String TAG = "MeetingRecordSession";
    private static final String PREFIX = ".meeting-record-";
    /**
     * Upper bound in bytes for one merged output; writers roll over to a new file before their
     * estimate exceeds it, and finish rejects any closed output larger than it.
     */
    private static final long VOLUME_BYTES = 3_500_000_000L;
    /**
     * Set by the thread factories below so recoverAndList can refuse to block while running on
     * either worker thread.
     */
    private static volatile Thread workerThread;
    private static volatile Thread listThread;
    /**
     * Single thread that runs every merge, recovery scan, recovery completion and incremental
     * append, so these never overlap and the session's incremental fields need no lock.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "MeetingRecord");
                    workerThread = thread;
                    return thread;
                }
            });
    /**
     * Absolute paths of task directories owned by a live session or a running process; scan skips
     * them. Its monitor also guards RECOVERING, FAILURES, CLOSING and WAITING_FOR_CLOSE.
     */
    private static final Set<String> ACTIVE = new HashSet<>();
    /**
     * Runs recovery callbacks, so callback code never runs on the merge thread.
     */
    private static final ExecutorService LIST_WORKER = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "MeetingRecordList");
                    listThread = thread;
                    return thread;
                }
            });
    /**
     * Callbacks waiting for a recovery pass, keyed by the root's absolute path or an empty string
     * for a null root; while a key is present its pass is queued, running or parked, and further
     * requests join it.
     */
    private static final Map<String, List<RecoveryCallback>> RECOVERING =
            new HashMap<>();
    /**
     * Most recent merge or publish failure per task directory, removed when that task later
     * succeeds.
     */
    private static final Map<String, IOException> FAILURES = new HashMap<>();
    /**
     * Task directories whose session has begun stopping; a recovery pass over a root containing
     * one waits until that task has been processed.
     */
    private static final Set<String> CLOSING = new HashSet<>();
    /**
     * Recovery passes parked by completeRecovery until no task under their root is closing.
     */
    private static final Map<String, File> WAITING_FOR_CLOSE = new HashMap<>();
    /**
     * The hidden task directory beside the output, holding segments, .ready markers, journals and
     * the outputs staging folder.
     */
    private final File directory;
    /**
     * Contents of task.properties; it holds only the final output file name.
     */
    private final Properties task = new Properties();
    /**
     * outputs counts listeners handed out and stopped counts those that reported onStopped; the
     * task is submitted once they match after seal.
     */
    private int outputs;
    private int stopped;
    private boolean sealed;
    /**
     * Segment sequence shared by all listeners of this session, so every segment in the task
     * directory gets a distinct number.
     */
    private int sequence;
    /**
     * Only touched on WORKER; null until the first completed segment arrives, and once
     * incrementalFailed is set no further segments are appended to it.
     */
    private IncrementalMerge incremental;
    private boolean incrementalFailed;

    public MeetingRecordSession(String outputPath) throws IOException {
        File output = new File(outputPath).getAbsoluteFile();
        File parent = output.getParentFile();
        // Parsed as (not a directory and mkdirs failed) or output exists, so an existing parent is
        // accepted without calling mkdirs.
        if (!parent.isDirectory() && !parent.mkdirs() || output.exists()) {
            throw new IOException("Recording destination unavailable: " + output);
        }
        directory = new File(parent, PREFIX + UUID.randomUUID().toString());
        // Creating the directory, writing task.properties and registering the path happen under
        // one ACTIVE lock, so a scan that sees the new directory finds it already in ACTIVE and
        // leaves it alone.
        synchronized (ACTIVE) {
            if (!directory.mkdir()) {
                throw new IOException("Cannot create recording task");
            }
            task.setProperty("name", output.getName());
            save(new File(directory, "task.properties"), task);
            ACTIVE.add(directory.getAbsolutePath());
        }
    }

    /**
     * Registers one output stream and returns the muxer's segment listener for it. The stream's
     * final name is the task name with its last four characters replaced by the suffix plus .mp4,
     * and stream<suffix>.properties records it so merge knows which suffixes to build. Each call
     * raises the number of listeners that must stop before the task is submitted; a listener
     * created after submission is never waited for.
     */
    public synchronized MP4Muxer.SegmentListener listener(
            final String suffix) throws IOException {
        String finalName = task.getProperty("name");
        Properties stream = new Properties();
        stream.setProperty("stream" + suffix, finalName.substring(
                0, finalName.length() - 4) + suffix + ".mp4");
        save(new File(directory, "stream" + suffix + ".properties"), stream);
        ++outputs;
        return new MP4Muxer.SegmentListener() {
            private boolean first = true;
            private boolean finished;

            @Override
            public String nextPath() {
                synchronized (MeetingRecordSession.this) {
                    // The first segment reuses the first 15 characters of the final name; later
                    // ones use the current local time as a 15-character
                    // year-month-day_hour-minute-second stamp. Names are base, underscore, an
                    // 8-digit sequence and the suffix, so characters 16 to 23 hold the sequence
                    // that merge sorts on.
                    String base = first
                            ? finalName.substring(0, 15)
                            : String.format(Locale.US, "%tY%<tm%<td_%<tH%<tM%<tS",
                            System.currentTimeMillis());
                    first = false;
                    return new File(directory, String.format(Locale.US,
                            "%s_%08d%s.mp4", base, sequence++, suffix))
                            .getAbsolutePath();
                }
            }

            // A segment closed before completion turns incremental merging off and leaves
            // everything to the full merge. A completed segment first gets a durable .ready marker
            // holding its requested duration, which inspect reads and which makes merge fail
            // rather than skip the segment if it cannot be read; only then is it queued for
            // incremental append on WORKER.
            @Override
            public void onClosed(
                    final File file, boolean completed, long durationUs) {
                if (!completed) {
                    disableIncremental();
                    return;
                }
                try {
                    Properties metadata = new Properties();
                    metadata.setProperty("duration.us",
                            String.valueOf(durationUs));
                    save(new File(directory, file.getName() + ".ready"), metadata);
                    WORKER.execute(new Runnable() {
                        @Override
                        public void run() {
                            // After an incremental failure, later segments are left for the full
                            // merge in process.
                            if (incrementalFailed) {
                                return;
                            }
                            try {
                                if (incremental == null) {
                                    incremental = new IncrementalMerge(directory);
                                }
                                incremental.append(inspect(file));
                            } catch (Exception e) {
                                // Abort releases open writers but leaves their files in staging;
                                // merge deletes them before rebuilding.
                                incrementalFailed = true;
                                if (incremental != null) {
                                    incremental.abort();
                                }
                                Log.e(TAG,
                                        "Incremental merge retained for final retry",
                                        e);
                            }
                        }
                    });
                } catch (IOException e) {
                    // Without the marker this segment is never appended incrementally, so the
                    // incremental output is abandoned and the full merge decides on its own.
                    disableIncremental();
                    Log.e(TAG, "Cannot mark completed segment", e);
                }
            }

            // Counts each listener once even if stopping is reported more than once, then checks
            // whether the task can be submitted.
            @Override
            public void onStopped() {
                synchronized (MeetingRecordSession.this) {
                    if (finished) {
                        return;
                    }
                    finished = true;
                    ++stopped;
                    submitIfStopped();
                }
            }
        };
    }

    /**
     * Declares that no more listeners will be added; the task is submitted now if every listener
     * has already stopped, otherwise by the last onStopped.
     */
    public synchronized void seal() {
        sealed = true;
        submitIfStopped();
    }

    /**
     * Queued on WORKER rather than set directly because incremental and incrementalFailed are only
     * accessed there, and queuing keeps it ordered after appends already submitted.
     */
    private void disableIncremental() {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                incrementalFailed = true;
                if (incremental != null) {
                    incremental.abort();
                }
            }
        });
    }

    /**
     * Marks the task as closing while it is still active, so recovery passes over the same root
     * wait for it instead of reporting before its outputs are published.
     */
    public void beginStop() {
        synchronized (ACTIVE) {
            String key = directory.getAbsolutePath();
            if (ACTIVE.contains(key)) {
                CLOSING.add(key);
            }
        }
    }

    /**
     * Called with the session monitor held. Clearing sealed makes submission happen at most once
     * per seal. The queued job finalizes a healthy incremental merge, which writes
     * publish.properties so process only publishes; otherwise process runs the full merge from the
     * segments.
     */
    private void submitIfStopped() {
        if (sealed && outputs == stopped) {
            sealed = false;
            beginStop();
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    if (incremental != null && !incrementalFailed) {
                        try {
                            incremental.finish();
                        } catch (Exception e) {
                            // finish may already have closed some writers; abort skips those and
                            // releases the rest.
                            incremental.abort();
                            Log.e(TAG, "Incremental finalize retained for full retry", e);
                        }
                    }
                    process(directory);
                }
            });
        }
    }

    public static void recover(File videoRoot) {
        recover(videoRoot, null);
    }

    /**
     * Recovers leftover tasks under videoRoot asynchronously and runs completion, if given, on
     * LIST_WORKER afterward, logging any failure instead of passing it on.
     */
    public static void recover(final File videoRoot,
            final Runnable completion) {
        recoverChecked(videoRoot, new RecoveryCallback() {
            @Override
            public void onComplete(IOException failure) {
                if (failure != null) {
                    Log.e(TAG, "Recording recovery failed", failure);
                }
                if (completion != null) {
                    completion.run();
                }
            }
        });
    }

    /**
     * Coalesces requests per root: while a pass for the same key is pending, new callbacks join
     * its list and no second scan starts. The pass scans on WORKER, and the finally block runs
     * completeRecovery even if scan throws.
     */
    private static void recoverChecked(final File videoRoot,
            final RecoveryCallback completion) {
        final String key = videoRoot == null
                ? "" : videoRoot.getAbsolutePath();
        synchronized (ACTIVE) {
            List<RecoveryCallback> callbacks = RECOVERING.get(key);
            if (callbacks != null) {
                if (completion != null) {
                    callbacks.add(completion);
                }
                return;
            }
            callbacks = new ArrayList<>();
            if (completion != null) {
                callbacks.add(completion);
            }
            RECOVERING.put(key, callbacks);
        }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoRoot != null) {
                        scan(videoRoot, 0);
                    }
                } finally {
                    completeRecovery(videoRoot, key);
                }
            }
        });
    }

    /**
     * Caller holds the ACTIVE monitor. Matches closing paths that start with the root plus a
     * separator, so a task under a sibling named root2 does not count for a root named root.
     */
    private static boolean hasClosingTask(File videoRoot) {
        if (videoRoot == null) {
            return false;
        }
        String root = videoRoot.getAbsolutePath() + File.separator;
        for (String path : CLOSING) {
            if (path.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on WORKER. If a task under the root is still closing, the pass is parked with its
     * callbacks left registered, so later requests still coalesce into it until resumeWaitingLists
     * requeues it. Otherwise it takes one recorded failure of a task under the root and runs each
     * callback on LIST_WORKER, logging runtime exceptions so one callback cannot stop the others.
     */
    private static void completeRecovery(File videoRoot, String key) {
        List<RecoveryCallback> callbacks;
        final IOException failure;
        synchronized (ACTIVE) {
            if (hasClosingTask(videoRoot)) {
                WAITING_FOR_CLOSE.put(key, videoRoot);
                return;
            }
            callbacks = RECOVERING.remove(key);
            String root = key + File.separator;
            failure = FAILURES.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(root))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
        if (callbacks == null) {
            return;
        }
        for (final RecoveryCallback callback : callbacks) {
            LIST_WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onComplete(failure);
                    } catch (RuntimeException e) {
                        Log.e(TAG,
                                "Recording recovery callback failed", e);
                    }
                }
            });
        }
    }

    /**
     * Called after each processed task. Requeues on WORKER every parked pass whose root no longer
     * has a closing task; the entry is removed first so each is requeued only once.
     */
    private static void resumeWaitingLists() {
        synchronized (ACTIVE) {
            Iterator<Map.Entry<String, File>> iterator = WAITING_FOR_CLOSE.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, File> waiting = iterator.next();
                if (hasClosingTask(waiting.getValue())) {
                    continue;
                }
                final String key = waiting.getKey();
                final File videoRoot = waiting.getValue();
                iterator.remove();
                WORKER.execute(new Runnable() {
                    @Override
                    public void run() {
                        completeRecovery(videoRoot, key);
                    }
                });
            }
        }
    }

    /**
     * Runs recovery for the directory, then lists its records on LIST_WORKER and hands them to the
     * callback whatever the recovery outcome; the failure itself is ignored.
     */
    public static void loadRecords(
            final File directory,
            final boolean includeAudio,
            final RecordCallback callback) {
        recoverChecked(directory, new RecoveryCallback() {
            @Override
            public void onComplete(IOException failure) {
                callback.onRecords(listRecords(directory, includeAudio));
            }
        });
    }

    /**
     * Blocking form of loadRecords. On WORKER the scan could never run and on LIST_WORKER the
     * latch callback could never run, so both threads are refused. An interrupt restores the flag
     * and yields an empty list.
     */
    public static List<Record> recoverAndList(
            File directory, boolean includeAudio) {
        if (Thread.currentThread() == workerThread
                || Thread.currentThread() == listThread) {
            throw new IllegalStateException(
                    "Recording workers cannot synchronously wait for recovery");
        }
        final CountDownLatch completed = new CountDownLatch(1);
        recoverChecked(directory, new RecoveryCallback() {
            @Override
            public void onComplete(IOException failure) {
                completed.countDown();
            }
        });
        try {
            completed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        }
        return listRecords(directory, includeAudio);
    }

    /**
     * Maps an eid and uid pair to a subdirectory of videoRoot named by the 32 lowercase hex digits
     * of the MD5 of eid_uid in UTF-8, or returns null if any argument is null or empty. Java
     * requires MD5 and UTF-8 support, so the checked exceptions are not expected.
     */
    public static File getRecordDirectory(
            File videoRoot, String eid, String uid) {
        if (videoRoot == null || eid == null || eid.length() == 0
                || uid == null || uid.length() == 0) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((eid + "_" + uid).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte current : digest) {
                // Each byte becomes two hex digits, high nibble first; masking after the unsigned
                // shift keeps negative bytes in 0 to 15.
                builder.append(Character.forDigit(
                        (current >>> 4) & 15, 16));
                builder.append(Character.forDigit(current & 15, 16));
            }
            return new File(videoRoot, builder.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts only non-empty files named eight digits, underscore, six digits, an optional _V, _R
     * or _T, then .mp4, the shape of published outputs; segment names carry an extra sequence
     * field and never match. Without includeAudio, _R and _T names are excluded.
     */
    public static boolean isRecordFile(
            File file, boolean includeAudio) {
        return file != null && file.isFile() && file.length() > 0
                && file.getName().matches(
                        "[0-9]{8}_[0-9]{6}(?:_[VRT])?\\.mp4")
                && (includeAudio || (
                        !file.getName().endsWith("_R.mp4")
                        && !file.getName().endsWith("_T.mp4")));
    }

    /**
     * Returns an empty list for a null or unlistable directory. Files whose duration metadata is
     * missing, unparsable or not positive, that lack video when includeAudio is false, or that the
     * retriever cannot open are skipped.
     */
    public static List<Record> listRecords(
            File directory, boolean includeAudio) {
        List<Record> records = new ArrayList<>();
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return records;
        }
        for (File file : files) {
            if (!isRecordFile(file, includeAudio)) {
                continue;
            }
            MediaMetadataRetriever retriever =
                    new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String value =
                        retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value == null) {
                    continue;
                }
                long duration = Long.parseLong(value);
                if (duration <= 0) {
                    continue;
                }
                if (!includeAudio && !"yes".equals(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                    continue;
                }
                records.add(new Record(file, duration));
            } catch (Exception e) {
                Log.w(TAG, "Skipping unreadable recording: " + file, e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Log.w(TAG, "Recording metadata release failed", e);
                }
            }
        }
        // Descending by file name, so names with larger leading digits come first.
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(Record left, Record right) {
                return right.file.getName().compareTo(left.file.getName());
            }
        });
        return records;
    }

    /**
     * Looks at the root's children and at one level of subdirectories below them, never inside
     * task directories. A task directory already in ACTIVE belongs to a live session or a running
     * process and is skipped; otherwise it is claimed and processed synchronously on the calling
     * thread.
     */
    private static void scan(File root, int depth) {
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            if (child.getName().startsWith(PREFIX)) {
                synchronized (ACTIVE) {
                    if (!ACTIVE.add(child.getAbsolutePath())) {
                        continue;
                    }
                }
                process(child);
            } else if (depth < 1) {
                scan(child, depth + 1);
            }
        }
    }

    /**
     * Merges unless publish.properties shows a completed merge, then publishes. Success removes
     * and failure records the task's FAILURES entry. The task is released from ACTIVE and CLOSING
     * in every case, so a failed task is retried by the next scan and parked recovery passes can
     * resume.
     */
    private static void process(File directory) {
        try {
            if (!new File(directory, "publish.properties").exists()) {
                merge(directory);
            }
            publish(directory);
            synchronized (ACTIVE) {
                FAILURES.remove(directory.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Recording recovery retained for retry: " + directory, e);
            synchronized (ACTIVE) {
                FAILURES.put(directory.getAbsolutePath(),
                        new IOException(
                                "Cannot merge recording: " + directory, e));
            }
        } finally {
            synchronized (ACTIVE) {
                ACTIVE.remove(directory.getAbsolutePath());
                CLOSING.remove(directory.getAbsolutePath());
            }
            resumeWaitingLists();
        }
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        FileInputStream input = new FileInputStream(file);
        try {
            properties.load(input);
        } finally {
            input.close();
        }
        return properties;
    }

    /**
     * Writes to a .new sibling, syncs it to disk and renames it over the target, so the target
     * never holds a partly written file; a leftover .new file is removed by publish's cleanup.
     */
    private static void save(File file,
            Properties properties) throws IOException {
        File temporary = new File(file.getParentFile(),
                file.getName() + ".new");
        FileOutputStream output = new FileOutputStream(temporary);
        try {
            properties.store(output, null);
            output.getFD().sync();
        } finally {
            output.close();
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Cannot commit " + file);
        }
    }

    /**
     * Returns the stream suffix, or an empty string for the plain stream: a name ending in
     * _00000007_T.mp4 gives _T, one ending in _00000007.mp4 gives an empty string.
     */
    private static String suffix(File file) {
        String name = file.getName();
        for (String current : new String[] { "_V", "_R", "_T" }) {
            if (name.endsWith(current + ".mp4")) {
                return current;
            }
        }
        return "";
    }

    /**
     * Reads every sample of a segment to check and measure it: each track must be audio or video
     * and non-empty, each video track must start on a sync sample, and timestamps must strictly
     * rise within a track. It yields the formats, the largest needed sample buffer, the earliest
     * timestamp, the sample count and the duration used to place the next segment. Runtime
     * exceptions from the extractor become IOException.
     */
    private static Piece inspect(File file) throws IOException {
        Piece piece = new Piece(file);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int tracks = extractor.getTrackCount();
            if (tracks == 0) {
                throw new IOException("No tracks: " + file);
            }
            long[] previous = new long[tracks];
            long[] durations = new long[tracks];
            boolean[] seen = new boolean[tracks];
            Arrays.fill(previous, -1L);
            for (int index = 0; index < tracks; index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) {
                    throw new IOException("Unsupported track");
                }
                // Formats are kept in track index order, which compatible and Writer rely on.
                piece.formats.add(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    // The buffer starts at 1 MiB and grows to the largest declared maximum sample
                    // size, up to 16 MiB.
                    piece.bufferSize = Math.max(piece.bufferSize, format
                            .getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                if (piece.bufferSize > 16 * 1024 * 1024) {
                    throw new IOException("Sample buffer too large");
                }
                // Estimated length of the last sample: one 1024-sample audio frame, or one video frame
                durations[index] = mime.startsWith("audio/")
                        ? 1_024_000_000L
                        / format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        : 66_667L;
                extractor.selectTrack(index);
            }
            // One direct buffer of that size is reused for every sample.
            ByteBuffer buffer = ByteBuffer.allocateDirect(piece.bufferSize);
            while (extractor.getSampleTrackIndex() >= 0) {
                int index = extractor.getSampleTrackIndex();
                long time = extractor.getSampleTime();
                ((Buffer) buffer).clear();
                if (extractor.readSampleData(buffer, 0) <= 0) {
                    throw new IOException("Unreadable sample");
                }
                // Only the first sample of each video track must be a sync sample; audio tracks
                // are not checked.
                if (!seen[index] && piece.formats.get(index)
                        .getString(MediaFormat.KEY_MIME)
                        .startsWith("video/") && (extractor.getSampleFlags()
                        & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) {
                    throw new IOException("Segment does not start with sync sample");
                }
                if (seen[index] && time <= previous[index]) {
                    throw new IOException("Non-monotonic sample timestamps");
                }
                seen[index] = true;
                previous[index] = time;
                piece.firstUs = Math.min(piece.firstUs, time);
                ++piece.samples;
                extractor.advance();
            }
            if (piece.samples == 0) {
                throw new IOException("Empty segment");
            }
            for (int index = 0; index < tracks; index++) {
                if (!seen[index]) {
                    throw new IOException("Empty track");
                }
                // Duration is the longest track span plus its last-sample estimate. A 48000 Hz
                // audio track adds 1,024,000,000 / 48000 = 21,333 µs, so a last sample at
                // 9,980,000 with firstUs 0 gives 10,001,333; video tracks add 66,667 µs.
                piece.durationUs = Math.max(piece.durationUs,
                        previous[index] + durations[index] - piece.firstUs);
            }
            // The requested duration from .ready replaces the estimate whenever it exceeds the
            // captured span, last timestamp minus firstUs without any estimate. With a span of
            // 9,980,000 µs, a requested 10,050,000 raises the duration, and a requested 9,990,000
            // also replaces the 10,001,333 estimate.
            File ready = new File(file.getParentFile(), file.getName() + ".ready");
            if (ready.exists()) {
                String value = load(ready).getProperty("duration.us");
                if (value != null) {
                    long requested = Long.parseLong(value);
                    long captured = 0;
                    for (int index = 0; index < tracks; index++) {
                        captured = Math.max(captured,
                                previous[index] - piece.firstUs);
                    }
                    if (requested > captured) {
                        piece.durationUs = requested;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid segment: " + file, e);
        } finally {
            extractor.release();
        }
        return piece;
    }

    /**
     * Formats match when mime, width, height, sample rate and channel count agree, each key
     * present in both or neither, and the codec setup buffers csd-0 to csd-2 are equal or absent
     * in both. Other keys, such as rotation, are not compared.
     */
    private static boolean sameFormat(
            MediaFormat left, MediaFormat right) {
        if (!left.getString(MediaFormat.KEY_MIME)
                .equals(right.getString(MediaFormat.KEY_MIME))) {
            return false;
        }
        for (String key : new String[] {
                MediaFormat.KEY_WIDTH,
                MediaFormat.KEY_HEIGHT,
                MediaFormat.KEY_SAMPLE_RATE,
                MediaFormat.KEY_CHANNEL_COUNT
        }) {
            if (left.containsKey(key) != right.containsKey(key)) {
                return false;
            }
            if (left.containsKey(key)
                    && left.getInteger(key) != right.getInteger(key)) {
                return false;
            }
        }
        for (String key : new String[] { "csd-0", "csd-1", "csd-2" }) {
            ByteBuffer leftValue = left.getByteBuffer(key);
            ByteBuffer rightValue = right.getByteBuffer(key);
            if (leftValue == null ? rightValue != null
                    : rightValue == null
                    || !leftValue.duplicate().equals(rightValue.duplicate())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every output from the segments: it collects declared streams from the stream
     * properties, sorts segments by sequence, empties staging, then writes each stream's pieces
     * into rolling writers, starting a new output when the size limit or a format change requires
     * it. The journal is saved only after every output is closed and verified, so any failure
     * leaves no journal and the next attempt starts over.
     */
    private static void merge(File directory) throws IOException {
        Properties metadata = load(new File(directory, "task.properties"));
        for (String suffix : new String[] { "", "_V", "_R", "_T" }) {
            File properties = new File(directory,
                    "stream" + suffix + ".properties");
            if (properties.exists()) {
                metadata.putAll(load(properties));
            }
        }
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Cannot read task");
        }
        List<File> files = new ArrayList<>();
        for (File child : children) {
            if (child.isFile() && child.getName().endsWith(".mp4")) {
                files.add(child);
            }
        }
        // Order segments by their sequence number
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                String first = left.getName();
                String second = right.getName();
                // Characters 16 to 23 are the 8-digit sequence after the 15-character base and
                // underscore, so fixed-width string order equals numeric order, for example
                // 00000009 before 00000010.
                return first.substring(16, 24)
                        .compareTo(second.substring(16, 24));
            }
        });
        File staging = new File(directory, "outputs");
        if (!staging.isDirectory() && !staging.mkdir()) {
            throw new IOException("Cannot create staging directory");
        }
        // Files here are left from an interrupted merge or an abandoned incremental merge and are
        // deleted before rebuilding.
        File[] incomplete = staging.listFiles();
        if (incomplete == null) {
            throw new IOException("Cannot read staging directory");
        }
        for (File current : incomplete) {
            if (current.isFile() && !current.delete()) {
                throw new IOException(
                        "Cannot remove incomplete output");
            }
        }
        Properties publication = new Properties();
        int published = 0;
        for (String suffix : new String[] { "", "_V", "_R", "_T" }) {
            if (metadata.getProperty("stream" + suffix) == null) {
                continue;
            }
            List<Piece> pieces = new ArrayList<>();
            for (File file : files) {
                if (!suffix(file).equals(suffix)) {
                    continue;
                }
                try {
                    pieces.add(inspect(file));
                } catch (IOException e) {
                    // A segment with a .ready marker was completed, so failing to read it fails
                    // the task; one without the marker was cut off and is dropped.
                    if (new File(directory, file.getName() + ".ready").exists()) {
                        throw e;
                    }
                    Log.w(TAG, "Skipping unfinished segment: " + file, e);
                }
            }
            // Every declared stream must contribute at least one readable segment.
            if (pieces.isEmpty()) {
                throw new IOException("No complete recording segments");
            }
            Writer writer = null;
            try {
                for (Piece piece : pieces) {
                    if (writer != null && (writer.wouldExceed(piece)
                            || !writer.compatible(piece))) {
                        published = finish(writer, publication, published);
                        writer = null;
                    }
                    if (writer == null) {
                        // Each output is named from the base of its first segment plus the stream
                        // suffix; a clash in staging or among published files fails the task
                        // rather than overwriting.
                        String name = piece.file.getName()
                                .substring(0, 15) + suffix + ".mp4";
                        File output = new File(staging, name);
                        if (output.exists()
                                || new File(
                                        directory.getParentFile(), name).exists()) {
                            throw new IOException(
                                    "Recording name already exists: " + name);
                        }
                        writer = new Writer(output, piece);
                    }
                    // Before each append, free space must be at least the segment's size plus 16
                    // MiB.
                    if (staging.getUsableSpace()
                            < piece.file.length() + 16 * 1024 * 1024) {
                        throw new IOException(
                                "Not enough space to merge recording");
                    }
                    writer.append(piece);
                }
                if (writer != null) {
                    published = finish(writer, publication, published);
                    writer = null;
                }
            } finally {
                // On failure the open writer is released without finalizing; its partial file is
                // deleted from staging by the next merge.
                if (writer != null) {
                    writer.abort();
                }
            }
        }
        if (published == 0) {
            throw new IOException("No recording output");
        }
        publication.setProperty("count", String.valueOf(published));
        save(new File(directory, "publish.properties"), publication);
    }

    /**
     * Closes the writer, re-reads the output with inspect to confirm it is within the volume limit
     * and holds exactly as many samples as were written, and records its name and byte size under
     * the given index. Returns the next index.
     */
    private static int finish(
            Writer writer, Properties publication, int index)
            throws IOException {
        writer.close();
        if (writer.file.length() > VOLUME_BYTES) {
            throw new IOException(
                    "Merged recording exceeds volume limit");
        }
        if (inspect(writer.file).samples != writer.samples) {
            throw new IOException("Merged sample count differs");
        }
        publication.setProperty("name." + index, writer.file.getName());
        publication.setProperty("size." + index,
                String.valueOf(writer.file.length()));
        return index + 1;
    }

    /**
     * Moves each journaled output from staging to the task's parent, then deletes the task
     * directory. It can be rerun after a crash: an output missing from staging counts as published
     * if the target exists with the journaled size. The journal is deleted just before the
     * directory, so a crash earlier repeats publish rather than merge.
     */
    private static void publish(File directory) throws IOException {
        Properties publication = load(new File(directory, "publish.properties"));
        int count = Integer.parseInt(publication.getProperty("count"));
        File staging = new File(directory, "outputs");
        for (int index = 0; index < count; index++) {
            String name = publication.getProperty("name." + index);
            File source = new File(staging, name);
            File target = new File(directory.getParentFile(), name);
            long size = Long.parseLong(
                    publication.getProperty("size." + index));
            // A size that differs from the journal, or a target that already exists, stops
            // publication instead of overwriting.
            if (source.exists()) {
                if (target.exists() || source.length() != size
                        || !source.renameTo(target)) {
                    throw new IOException("Cannot publish " + name);
                }
            } else if (!target.isFile() || target.length() != size) {
                throw new IOException("Published output is missing: " + name);
            }
        }
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        // Deletes every other file, including segments, .ready markers, stream properties and
        // leftover .new files, keeping both journals until the end.
        for (File child : children) {
            if (!child.equals(staging)
                    && !child.getName().equals("publish.properties")
                    && !child.getName().equals("task.properties")
                    && child.isFile() && !child.delete()) {
                throw new IOException("Cannot clean recording segment");
            }
        }
        // Deleting staging fails unless every output has been moved out of it.
        if (staging.exists() && !staging.delete()) {
            throw new IOException("Cannot clean staging directory");
        }
        new File(directory, "task.properties").delete();
        if (!new File(directory, "publish.properties").delete()) {
            throw new IOException("Cannot clean publication journal");
        }
        directory.delete();
    }

    /**
     * Measurements of one segment from inspect; firstUs starts at Long.MAX_VALUE so the first
     * sample lowers it, and bufferSize starts at 1 MiB.
     */
    private static final class Piece {

        final File file;
        final List<MediaFormat> formats = new ArrayList<>();
        long firstUs = Long.MAX_VALUE;
        long durationUs;
        int samples;
        int bufferSize = 1024 * 1024;

        Piece(File file) {
            this.file = file;
        }
    }

    /**
     * Builds outputs while recording runs, keeping one open writer per stream suffix in the same
     * staging directory and with the same roll-over rules as merge. Used only on WORKER. finish
     * commits the publication journal; abort releases open writers and leaves their files for
     * merge to delete.
     */
    private static final class IncrementalMerge {

        private final File directory;
        private final File staging;
        private final Map<String, Writer> writers = new HashMap<>();
        private final Properties publication = new Properties();
        /**
         * Next journal index, shared across all suffixes.
         */
        private int outputCount;

        IncrementalMerge(File directory) throws IOException {
            this.directory = directory;
            staging = new File(directory, "outputs");
            if (!staging.isDirectory() && !staging.mkdir()) {
                throw new IOException("Cannot create staging directory");
            }
        }

        void append(Piece piece) throws IOException {
            String suffix = suffix(piece.file);
            Writer writer = writers.get(suffix);
            if (writer != null && (writer.wouldExceed(piece)
                    || !writer.compatible(piece))) {
                outputCount = MeetingRecordSession.finish(writer, publication, outputCount);
                writers.remove(suffix);
                writer = null;
            }
            if (writer == null) {
                String name = piece.file.getName().substring(0, 15) + suffix + ".mp4";
                File output = new File(staging, name);
                if (output.exists() || new File(directory.getParentFile(), name).exists()) {
                    throw new IOException("Recording name already exists: " + name);
                }
                writer = new Writer(output, piece);
                writers.put(suffix, writer);
            }
            if (staging.getUsableSpace() < piece.file.length() + 16 * 1024 * 1024) {
                throw new IOException("Not enough space to merge recording");
            }
            writer.append(piece);
        }

        /**
         * Closes and verifies every open writer, numbering outputs in map iteration order, and
         * commits publish.properties, after which process skips merge.
         */
        void finish() throws IOException {
            for (Writer writer : writers.values()) {
                outputCount = MeetingRecordSession.finish(writer, publication, outputCount);
            }
            if (outputCount == 0) {
                throw new IOException("No recording output");
            }
            publication.setProperty("count", String.valueOf(outputCount));
            save(new File(directory, "publish.properties"), publication);
            writers.clear();
        }

        void abort() {
            for (Writer writer : writers.values()) {
                writer.abort();
            }
            writers.clear();
        }
    }

    /**
     * One merged output written by MediaMuxer. Track i of each appended piece goes to muxer track
     * i, which is why pieces must pass compatible first, and sample times are shifted so each
     * piece follows the previous one.
     */
    private static final class Writer {

        private final File file;
        private final List<MediaFormat> formats;
        private final MediaMuxer muxer;
        private final int[] tracks;
        private boolean closed;
        private long nextUs;
        private int samples;
        private long sourceBytes;

        /**
         * Takes its track formats from the first piece. A rotation on any track becomes the
         * orientation hint, with the last such track taking effect. If adding tracks or starting
         * fails, the muxer is released and the error rethrown as IOException.
         */
        Writer(File file, Piece first) throws IOException {
            this.file = file;
            formats = first.formats;
            muxer = new MediaMuxer(file.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            tracks = new int[formats.size()];
            try {
                for (int index = 0; index < tracks.length; index++) {
                    tracks[index] = muxer.addTrack(formats.get(index));
                    if (formats.get(index)
                            .containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(formats.get(index)
                                .getInteger(MediaFormat.KEY_ROTATION));
                    }
                }
                muxer.start();
            } catch (RuntimeException e) {
                muxer.release();
                throw new IOException("Cannot open merged MP4", e);
            }
        }

        /**
         * Compares tracks pairwise in index order, so the same formats in a different track order
         * count as incompatible.
         */
        boolean compatible(Piece piece) {
            if (formats.size() != piece.formats.size()) {
                return false;
            }
            for (int i = 0; i < formats.size(); i++) {
                if (!sameFormat(formats.get(i), piece.formats.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Estimates output size as source bytes so far plus this piece plus 64 KiB and 32 bytes
         * per sample of index. For example 3,400,000,000 bytes written and a 90,000,000-byte piece
         * with 105,000 samples in total gives 3,493,425,536, which still fits under VOLUME_BYTES.
         */
        boolean wouldExceed(Piece piece) {
            long indexOverhead = 64 * 1024L
                    + ((long) samples + piece.samples) * 32;
            return sourceBytes + piece.file.length()
                    + indexOverhead > VOLUME_BYTES;
        }

        /**
         * A piece too large even for a fresh writer is rejected here, because callers only roll
         * over when a writer already holds data.
         */
        void append(Piece piece) throws IOException {
            if (wouldExceed(piece)) {
                throw new IOException(
                        "Recording segment exceeds volume limit");
            }
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(piece.file.getAbsolutePath());
                for (int index = 0; index < tracks.length; index++) {
                    extractor.selectTrack(index);
                }
                ByteBuffer buffer = ByteBuffer.allocateDirect(piece.bufferSize);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (extractor.getSampleTrackIndex() >= 0) {
                    ((Buffer) buffer).clear();
                    int size = extractor.readSampleData(buffer, 0);
                    if (size <= 0) {
                        throw new IOException("Cannot read recording sample");
                    }
                    // Each sample is placed at nextUs plus its offset from the piece's firstUs: if
                    // the first piece's durationUs is 10,001,333, a second-piece sample 40,000 µs
                    // after its firstUs lands at 10,041,333.
                    info.set(0, size, nextUs + extractor.getSampleTime()
                                    - piece.firstUs,
                            (extractor.getSampleFlags()
                                    & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(
                            tracks[extractor.getSampleTrackIndex()],
                            buffer, info);
                    ++samples;
                    extractor.advance();
                }
                // Advanced only after the whole piece is written, so the next piece starts where
                // this piece's measured duration ends.
                nextUs += piece.durationUs;
                sourceBytes += piece.file.length();
            } catch (RuntimeException e) {
                throw new IOException("Cannot merge recording", e);
            } finally {
                extractor.release();
            }
        }

        /**
         * Idempotent. Stops and releases the muxer even when stop fails, then reopens the file in
         * append mode only to sync its contents to disk before it is verified and published.
         */
        void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                muxer.stop();
            } catch (RuntimeException e) {
                throw new IOException("Cannot finalize merged recording", e);
            } finally {
                muxer.release();
            }
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.getFD().sync();
            } finally {
                output.close();
            }
        }

        /**
         * Releases the muxer without stopping it, at most once and not after close; the partial
         * file stays on disk.
         */
        void abort() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                muxer.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot release merge output", e);
            }
        }
    }
}
