/*
 * Reads write-ahead log segments produced by WalWriter and works out which players' frames still
 * need recovering. Each file is checked for its magic and version, then parsed into
 * length-prefixed records whose CRC must match, and reading stops at the first damaged record with
 * the file flagged as truncated. scanDirectory runs two passes: it first gathers every UUID that
 * has a type-6 marker in any file, then counts each file's remaining records for unmarked UUIDs.
 * Files with such records become RecoveryCandidates, and the rest are listed as fully replayed.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

final class WalReplayReader {
    private static final int WAL_MAGIC = 0x5257414C;
    /**
     * Byte count of a record with an empty payload: 1 type + 8 + 8 UUID + 8 timestamp + 4 CRC. The
     * length prefix counts these bytes but not itself.
     */
    private static final int MIN_RECORD_LENGTH = 29;
    /**
     * Lengths outside this range are treated as damage, not allocated, so a corrupt prefix cannot
     * request a huge array.
     */
    private static final int MAX_RECORD_LENGTH = 4 * 1024 * 1024;

    static final class WalRecord {
        final byte type;
        final UUID id;
        final byte[] payload;

        WalRecord(byte type, UUID id, byte[] payload) {
            this.type = type;
            this.id = id;
            this.payload = payload;
        }
    }

    static final class WalFile {
        final Path path;
        final List<WalRecord> records;
        final boolean truncated;

        WalFile(Path path, List<WalRecord> records, boolean truncated) {
            this.path = path;
            this.records = records;
            this.truncated = truncated;
        }
    }

    /**
     * The collections are wrapped read-only but not copied, so the lists built in scanDirectory
     * are not touched after construction.
     */
    static final class ReplayIndex {
        final Set<UUID> uuids;
        final List<RecoveryCandidate> entries;
        final List<Path> files;

        ReplayIndex(Set<UUID> uuids, List<RecoveryCandidate> entries, List<Path> files) {
            this.uuids = Collections.unmodifiableSet(uuids);
            this.entries = Collections.unmodifiableList(entries);
            this.files = Collections.unmodifiableList(files);
        }
    }

    List<RecoveryCandidate> loadEntries(Path folder) throws IOException {
        return scanDirectory(folder).entries;
    }

    /**
     * Markers are gathered across every file before any file is judged, so a marker written in a
     * later segment still covers frames recorded in an earlier one.
     */
    ReplayIndex scanDirectory(Path folder) throws IOException {
        Set<UUID> replayed = new LinkedHashSet<>();
        List<WalFileScan> scans = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            List<Path> walFiles = listWalFiles(folder);
            for (int i = 0, n = walFiles.size(); i < n; i++) {
                Path walFile = walFiles.get(i);
                WalFile wal;
                try {
                    wal = readWalFile(walFile);
                } catch (IOException e) {
                    continue;
                }
                Map<UUID, Integer> uncommitted = new LinkedHashMap<>();
                for (int j = 0, rn = wal.records.size(); j < rn; j++) {
                    WalRecord record = wal.records.get(j);
                    // records of type 6 mark a UUID as already handled
                    if (record.type == 6) {
                        replayed.add(record.id);
                    } else {
                        // Counts frames per UUID within this file. For example, three frames for
                        // U1 and two for U2 give {U1=3, U2=2}.
                        Integer count = uncommitted.get(record.id);
                        uncommitted.put(record.id, count == null ? 1 : count + 1);
                    }
                }
                scans.add(new WalFileScan(walFile, uncommitted, wal.truncated));
            }
        }

        List<RecoveryCandidate> recoveryEntries = new ArrayList<>();
        List<Path> replayedFiles = new ArrayList<>();
        for (int i = 0, n = scans.size(); i < n; i++) {
            WalFileScan scan = scans.get(i);
            Set<UUID> uncommitted = new LinkedHashSet<>();
            int totalFrames = 0;
            for (Map.Entry<UUID, Integer> entry : scan.counts.entrySet()) {
                // Continuing that example, if another file holds a type-6 record for U1, only U2
                // stays, with 2 frames.
                if (!replayed.contains(entry.getKey())) {
                    uncommitted.add(entry.getKey());
                    totalFrames += entry.getValue();
                }
            }
            // A file with no unmarked frames, including one holding only markers or no records at
            // all, counts as replayed.
            if (totalFrames > 0) {
                recoveryEntries.add(new RecoveryCandidate(scan.path, uncommitted, totalFrames, scan.truncated));
            } else {
                replayedFiles.add(scan.path);
            }
        }

        return new ReplayIndex(replayed, recoveryEntries, replayedFiles);
    }

    private static final class WalFileScan {
        final Path path;
        final Map<UUID, Integer> counts;
        final boolean truncated;

        WalFileScan(Path path, Map<UUID, Integer> counts, boolean truncated) {
            this.path = path;
            this.counts = counts;
            this.truncated = truncated;
        }
    }

    static List<Path> listWalFiles(Path folder) throws IOException {
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return files;
        }
        DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.rwal");
        try {
            for (Path path : stream) {
                files.add(path);
            }
        } finally {
            stream.close();
        }
        // Sorting by path puts WalWriter's zero-padded sequence names in the order they were
        // written.
        Collections.sort(files);
        return files;
    }

    WalFile readWalFile(Path path) throws IOException {
        List<WalRecord> records = new ArrayList<>();
        boolean truncated = false;
        DataInputStream in = new DataInputStream(Files.newInputStream(path));
        try {
            // A file shorter than the 8-byte header throws EOFException here, and the outer catch
            // marks it truncated with no records.
            int magic = in.readInt();
            if (magic != WAL_MAGIC) {
                throw new IOException("invalid WAL magic in " + path);
            }
            int version = in.readInt();
            if (version != WalWriter.WAL_VERSION) {
                throw new IOException("unsupported WAL version in " + path);
            }
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (EOFException eof) {
                    break;
                }
                // An out-of-range length stops reading but keeps every record parsed so far.
                if (len < MIN_RECORD_LENGTH || len > MAX_RECORD_LENGTH) {
                    truncated = true;
                    break;
                }
                byte[] rec = new byte[len];
                try {
                    in.readFully(rec);
                } catch (EOFException eof) {
                    truncated = true;
                    break;
                }
                // A CRC mismatch is treated the same as a partial record: earlier records are
                // kept, and reading stops.
                WalRecord record = parseRecord(rec);
                if (record == null) {
                    truncated = true;
                    break;
                }
                records.add(record);
            }
        } catch (EOFException eof) {
            truncated = true;
        } finally {
            in.close();
        }
        return new WalFile(path, records, truncated);
    }

    /**
     * Layout: type byte, UUID most and least significant longs, timestamp long, payload, CRC int.
     * rec is at least MIN_RECORD_LENGTH long, so every fixed offset is in range. For example, a
     * 39-byte record has a 10-byte payload starting at offset 25 and its CRC at offset 35.
     */
    private static WalRecord parseRecord(byte[] rec) {
        int offset = 0;
        byte type = rec[offset++];
        long uuidMost = readInt64(rec, offset);
        offset += 8;
        long uuidLeast = readInt64(rec, offset);
        offset += 8;
        // The timestamp is skipped and is not part of the checksum.
        offset += 8;
        int frameLen = rec.length - MIN_RECORD_LENGTH;
        int frameCrc = readInt32(rec, rec.length - 4);
        CRC32 expected = new CRC32();
        expected.update(type);
        updateCrcWithLong(expected, uuidMost);
        updateCrcWithLong(expected, uuidLeast);
        expected.update(rec, offset, frameLen);
        // CRC32 values fit in 32 bits, so casting to int matches the int that WalWriter wrote.
        if ((int) expected.getValue() != frameCrc) {
            return null;
        }
        byte[] frameBytes = new byte[frameLen];
        System.arraycopy(rec, offset, frameBytes, 0, frameLen);
        return new WalRecord(type, new UUID(uuidMost, uuidLeast), frameBytes);
    }

    /**
     * Big-endian, matching DataOutputStream.writeInt.
     */
    private static int readInt32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24)
                | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    private static long readInt64(byte[] b, int off) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (b[off + i] & 0xFF);
        }
        return value;
    }

    /**
     * Feeds bytes from most to least significant, the same order writeLong emits, so the checksum
     * matches WalWriter's.
     */
    private static void updateCrcWithLong(CRC32 crc, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            crc.update((int) ((value >>> shift) & 0xFF));
        }
    }
}
