/*
 * Appends replay frames for player UUIDs to a directory of numbered write-ahead segment files.
 * Each record carries a length prefix, kind byte, UUID, timestamp, payload and a CRC over kind,
 * UUID and payload, which is the layout WalReplayReader checks. A segment is closed and a new one
 * opened when the next record would push it past 4 MiB. Output is flushed once 1 MiB is pending or
 * 100 ms have passed. The writer remembers which UUIDs each closed segment holds, so
 * removeCoveredSegments can delete segments whose UUIDs have all been replayed.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

final class WalWriter implements Closeable {
    /**
     * Segment sizes are counted in on-disk bytes, including the 8-byte header and each record's
     * length prefix.
     */
    static final int MAX_SEGMENT_BYTES = 4 * 1024 * 1024;
    static final int FLUSH_THRESHOLD_BYTES = 1 << 20;
    static final long FLUSH_INTERVAL_MILLIS = 100;
    static final int WAL_MAGIC = 0x5257414C;
    static final int WAL_VERSION = 2;

    private final Path directory;
    /**
     * Always one past the highest sequence found on disk or already used, so new segment names do
     * not reuse existing ones.
     */
    private int nextSequence;
    private long segmentBytes;
    private long unflushedBytes;
    private long lastFlushMillis;
    private DataOutputStream out;
    private Path currentPath;
    private final Set<UUID> currentUuids = new LinkedHashSet<>();
    private final LinkedHashMap<Path, Set<UUID>> closedSegments = new LinkedHashMap<>();
    /**
     * Reused for every append to avoid a fresh allocation per frame.
     */
    private final ExposedBuffer buffer = new ExposedBuffer(256);
    private final DataOutputStream bufferedOut = new DataOutputStream(buffer);

    WalWriter(Path directory) throws IOException {
        this.directory = directory;
        // The directory must exist before it is scanned for sequences and before the first segment
        // is opened in it.
        Files.createDirectories(directory);
        this.nextSequence = nextSequenceFrom(directory);

        openSegment();
    }

    void append(UUID id, ReplayFrame frame) throws IOException {
        // Clears the previous frame's bytes, so the buffer holds only this frame.
        buffer.reset();
        frame.write(bufferedOut);
        bufferedOut.flush();
        // This is the backing array, which may be longer than the frame. Only the first
        // payloadLength bytes are valid, and they stay valid only until the next append resets the
        // buffer.
        byte[] payload = buffer.getBuffer();
        int payloadLength = buffer.size();
        // length prefix + type + uuid + timestamp, payload, crc
        int recordSize = 29 + payloadLength + 4;
        // segmentBytes is at least 8 once a segment is open, so a record too big for an empty
        // segment still rotates once and is then written whole into the new segment.
        if (segmentBytes > 0 && segmentBytes + recordSize > MAX_SEGMENT_BYTES) {
            flush();
            closeSegment();
            openSegment();
        }
        CRC32 crc = new CRC32();
        crc.update(frame.kind());
        updateCrcWithLong(crc, id.getMostSignificantBits());
        updateCrcWithLong(crc, id.getLeastSignificantBits());
        crc.update(payload, 0, payloadLength);
        // The prefix excludes its own 4 bytes. For example, a 10-byte payload writes 39 here while
        // recordSize is 43.
        out.writeInt(25 + payloadLength + 4);
        out.writeByte(frame.kind());
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
        // The timestamp is stored but not covered by the CRC, which the reader also skips.
        out.writeLong(System.currentTimeMillis());
        out.write(payload, 0, payloadLength);
        out.writeInt((int) crc.getValue());
        segmentBytes += recordSize;
        unflushedBytes += recordSize;
        currentUuids.add(id);
        flushIfDue();
    }

    /**
     * Only closed segments are considered, never the open one. A closed segment that recorded no
     * UUIDs passes containsAll and is deleted. If deletion fails or the file is still present, the
     * entry is kept so a later call can try again.
     */
    void removeCoveredSegments(Set<UUID> replayed) {
        Iterator<Map.Entry<Path, Set<UUID>>> it = closedSegments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Path, Set<UUID>> entry = it.next();
            if (replayed.containsAll(entry.getValue())) {
                try {
                    Files.deleteIfExists(entry.getKey());
                } catch (IOException ignored) {
                    continue;
                }
                if (!PathChecks.isAbsent(entry.getKey())) {
                    continue;
                }
                it.remove();
            }
        }
    }

    /**
     * Returns a new set, so changing it does not affect the writer's own tracking.
     */
    Set<UUID> knownUuids() {
        Set<UUID> uuids = new HashSet<>(currentUuids);
        for (Set<UUID> segment : closedSegments.values()) {
            uuids.addAll(segment);
        }
        return uuids;
    }

    void flushIfDue() throws IOException {
        long now = System.currentTimeMillis();
        // Checked after each append. For example, a record written 100 ms or more after the last
        // flush triggers one even if only a few bytes are pending.
        if (unflushedBytes >= FLUSH_THRESHOLD_BYTES || now - lastFlushMillis >= FLUSH_INTERVAL_MILLIS) {
            flush();
        }
    }

    void flush() throws IOException {
        if (out == null) {
            return;
        }
        out.flush();
        unflushedBytes = 0;
        lastFlushMillis = System.currentTimeMillis();
    }

    @Override
    public void close() throws IOException {
        // The segment is closed and recorded in closedSegments even if the flush throws.
        try {
            flush();
        } finally {
            closeSegment();
        }
    }

    private static int nextSequenceFrom(Path directory) throws IOException {
        int next = 0;
        DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "wal-*.rwal");
        try {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                // 4 for "wal-" + 20 digits + 5 for ".rwal" is 29. For example,
                // "wal-00000000000000000007.rwal" parses 7, so the next sequence is 8.
                if (name.length() != 29 || !name.startsWith("wal-") || !name.endsWith(".rwal")) {
                    continue;
                }
                try {
                    long candidate = Long.parseLong(name.substring(4, 24));
                    // Values at or above Integer.MAX_VALUE are ignored, so the int cast and the +
                    // 1 cannot overflow.
                    if (candidate >= next && candidate < Integer.MAX_VALUE) {
                        next = (int) candidate + 1;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        } finally {
            stream.close();
        }
        return next;
    }

    private void openSegment() throws IOException {
        // Zero-padding to 20 digits keeps name order the same as sequence order when files are
        // sorted.
        Path path = directory.resolve(String.format("wal-%020d.rwal", nextSequence++));
        // FileOutputStream creates the file, or empties it if it already exists.
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path.toFile()), 256 * 1024));
        out.writeInt(WAL_MAGIC);
        out.writeInt(WAL_VERSION);
        segmentBytes = 8;
        unflushedBytes = 8;
        lastFlushMillis = System.currentTimeMillis();
        currentPath = path;
        currentUuids.clear();
    }

    private void closeSegment() throws IOException {
        if (out != null) {
            out.close();
            out = null;
            if (currentPath != null) {
                // A copy is stored because currentUuids is cleared and reused when the next
                // segment opens.
                closedSegments.put(currentPath, new LinkedHashSet<>(currentUuids));
                currentPath = null;
            }
        }
    }

    private static void updateCrcWithLong(CRC32 crc, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            crc.update((int) ((value >>> shift) & 0xFF));
        }
    }

    private static final class ExposedBuffer extends ByteArrayOutputStream {
        ExposedBuffer(int size) {
            super(size);
        }

        /**
         * Exposes the internal array without copying, so append can checksum and write the frame
         * in place.
         */
        byte[] getBuffer() {
            return buf;
        }
    }
}
