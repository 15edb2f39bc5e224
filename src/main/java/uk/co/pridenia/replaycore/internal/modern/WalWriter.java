/*
 * Appends checksummed records to numbered segment files in one directory, in the format
 * WalFileReader parses. append encodes a payload into a reused buffer and rolls to a new file when
 * the record would push the current one past 4 MiB. It then writes the length, type, id,
 * timestamp, body and CRC, and notes the id as present in the open file. Closed files are
 * remembered with their id sets so that discardCommitted can delete those whose subjects are all
 * committed; it never touches the open file. maybeSync flushes the buffered stream once 1 MiB is
 * pending or 100 ms have passed.
 */
package uk.co.pridenia.replaycore.internal.modern;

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

    static final int MAX_FILE_SIZE = 4 * 1024 * 1024;
    static final int SYNC_BYTES = 1024 * 1024;
    static final long SYNC_INTERVAL_MS = 100L;
    // "RWAL" in ASCII
    static final int MAGIC = 0x52_57_41_4C;
    static final int VERSION = 2;

    private final Path dir;
    /**
     * Number for the next file to open; openNewFile post-increments it.
     */
    private int fileIndex;
    /**
     * Bytes written to the open file, including its 8-byte header.
     */
    private long currentFileSize;
    private long unsyncedBytes;
    private long lastSyncTime;
    private DataOutputStream out;
    private Path currentPath;
    private final Set<UUID> currentIds = new LinkedHashSet<UUID>();
    /**
     * Closed files in closing order, with the ids each one holds; an entry leaves only when
     * discardCommitted deletes its file and the deletion is reported durable.
     */
    private final LinkedHashMap<Path, Set<UUID>> closedFiles = new LinkedHashMap<Path, Set<UUID>>();

    /**
     * Reused by every append and reset before each encode.
     */
    private final ExposedBuffer buffer = new ExposedBuffer(256);
    private final DataOutputStream bufferedOut = new DataOutputStream(buffer);

    WalWriter(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        // Numbering continues after the highest existing index because FileOutputStream truncates
        // an existing file, so reusing a name would wipe earlier records.
        this.fileIndex = nextFileIndex(dir);
        openNewFile();
    }

    void append(java.util.UUID id, WalPayload payload) throws IOException {
        buffer.reset();
        payload.encode(bufferedOut);
        bufferedOut.flush();
        // The internal array, not a copy; only the first size() bytes are valid.
        byte[] payloadBytes = buffer.array();
        int payloadLen = buffer.size();

        // 29 fixed bytes plus the payload, and totalSize adds the 4-byte length prefix. Example: a
        // 100-byte payload gives recordLen 129 and totalSize 133, and a terminator gives 29 and
        // 33.
        int recordLen = 1 + 8 + 8 + 8 + payloadLen + 4;
        int totalSize = 4 + recordLen;

        // currentFileSize is at least 8 once a file is open, so this rolls over whenever the
        // record would go past 4 MiB; the record then goes into the new file.
        if (currentFileSize > 0 && currentFileSize + totalSize > MAX_FILE_SIZE) {
            flush();
            closeCurrentFile();
            openNewFile();
        }

        CRC32 crc = new CRC32();
        crc.update(payload.type());
        updateCrc(crc, id.getMostSignificantBits());
        updateCrc(crc, id.getLeastSignificantBits());
        crc.update(payloadBytes, 0, payloadLen);

        out.writeInt(recordLen);
        out.writeByte(payload.type());
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
        // The timestamp is written but left out of the CRC, which matches what the reader checks.
        out.writeLong(System.currentTimeMillis());
        out.write(payloadBytes, 0, payloadLen);
        out.writeInt((int) crc.getValue());

        currentFileSize += totalSize;
        unsyncedBytes += totalSize;
        // Terminator ids are recorded too, so a file holding only a commit marker still has an id
        // to match.
        currentIds.add(id);
        maybeSync();
    }

    void discardCommitted(Set<UUID> committedIds) {
        Iterator<Map.Entry<Path, Set<UUID>>> iterator = closedFiles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Path, Set<UUID>> entry = iterator.next();
            // A file with an empty id set also passes, since containsAll of an empty set is true.
            if (!committedIds.containsAll(entry.getValue())) {
                continue;
            }
            // Every subject in this file is committed, so the file may be deleted.
            try {
                Files.deleteIfExists(entry.getKey());
            } catch (IOException firstTry) {
                // A failed delete leaves the entry in place, so a later call tries it again.
                continue;
            }
            if (DurableFiles.isDeleteDurable(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    Set<UUID> allIds() {
        // A fresh set, so callers cannot change the writer's tracking through the result.
        Set<UUID> result = new HashSet<UUID>(currentIds);
        for (Set<UUID> ids : closedFiles.values()) {
            result.addAll(ids);
        }
        return result;
    }

    void maybeSync() throws IOException {
        long now = System.currentTimeMillis();
        // Checked only when append runs. Example: with 200 KB pending, the flush waits for an
        // append at least 100 ms after the last flush; with 1 MiB pending it happens at once.
        if (unsyncedBytes >= SYNC_BYTES || now - lastSyncTime >= SYNC_INTERVAL_MS) {
            flush();
        }
    }

    void flush() throws IOException {
        // out is null after close, so a second flush or close does nothing.
        if (out == null) {
            return;
        }
        out.flush();
        unsyncedBytes = 0;
        lastSyncTime = System.currentTimeMillis();
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            // Runs even if flush throws, so the file is still closed and recorded in closedFiles.
            closeCurrentFile();
        }
    }

    private static int nextFileIndex(Path dir) throws IOException {
        int nextIndex = 0;
        DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "wal-*.rwal");
        try {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                // Only names of exactly 29 characters count: "wal-", 20 digits, ".rwal". Example:
                // wal-00000000000000000007.rwal parses to 7 and gives next index 8; non-numeric
                // names and ordinals at or above Integer.MAX_VALUE are ignored.
                if (name.length() != 29 || !name.startsWith("wal-") || !name.endsWith(".rwal")) {
                    continue;
                }
                try {
                    long ordinal = Long.parseLong(name.substring(4, 24));
                    if (ordinal >= nextIndex && ordinal < Integer.MAX_VALUE) {
                        nextIndex = (int) ordinal + 1;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        } finally {
            stream.close();
        }
        return nextIndex;
    }

    private void openNewFile() throws IOException {
        Path file = dir.resolve(String.format("wal-%020d.rwal", fileIndex++));
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file.toFile()), 256 * 1024));
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        // The 8 header bytes count toward both the file size and the pending bytes, and the id set
        // starts empty for the new file.
        currentFileSize = 8;
        unsyncedBytes = 8;
        lastSyncTime = System.currentTimeMillis();
        currentPath = file;
        currentIds.clear();
    }

    private void closeCurrentFile() throws IOException {
        if (out != null) {
            out.close();
            out = null;
            if (currentPath != null) {
                // Copied because openNewFile clears and reuses currentIds.
                closedFiles.put(currentPath, new LinkedHashSet<UUID>(currentIds));
                currentPath = null;
            }
        }
    }

    private static void updateCrc(CRC32 crc, long value) {
        for (int i = 56; i >= 0; i -= 8) {
            crc.update((int) ((value >>> i) & 0xFF));
        }
    }

    private static final class ExposedBuffer extends ByteArrayOutputStream {

        ExposedBuffer(int size) {
            super(size);
        }

        byte[] array() {
            return buf;
        }
    }
}
