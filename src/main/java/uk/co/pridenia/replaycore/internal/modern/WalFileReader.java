/*
 * Parses write-ahead segment files and works out which subjects still need replaying. scan lists
 * the .rwal files in name order and reads each one with readFile. It tallies non-terminator
 * records per subject id and collects every terminator id into one committed set that spans all
 * files. A second pass then drops the committed subjects, which runs only after every file is
 * read, so a terminator in a later file also clears records in earlier ones. Files left with
 * uncommitted records become ReplayIndex entries, and the rest are reported as having nothing to
 * replay.
 */
package uk.co.pridenia.replaycore.internal.modern;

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

/**
 * Reads WAL files written by WalWriter.
 */
final class WalFileReader {

    // "RWAL" in ASCII
    private static final int MAGIC = 0x52_57_41_4C;
    private static final int VERSION = 2;
    /**
     * Smallest legal record is 29 bytes, which is exactly a terminator record with an empty
     * payload; a shorter length cannot hold the fixed fields and is treated as a broken tail.
     */
    private static final int MIN_RECORD_SIZE = 1 + 8 + 8 + 8 + 4; // type + uuid + timestamp + crc
    /**
     * A length above 4 MiB is taken as corruption and is never allocated, so reading of the file
     * stops at that point.
     */
    private static final int MAX_RECORD_SIZE = 4 * 1024 * 1024;

    /**
     * One record that passed its CRC check; payload holds the bytes between the timestamp and the
     * CRC, copied out of the record buffer.
     */
    static final class WalRecord {
        final byte type;
        final java.util.UUID id;
        final byte[] payload;

        WalRecord(byte type, java.util.UUID id, byte[] payload) {
            this.type = type;
            this.id = id;
            this.payload = payload;
        }
    }

    /**
     * truncated is true when reading stopped at a bad or incomplete record rather than at a clean
     * end of file; records then holds only what came before that point.
     */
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
     * Read-only views over the collections scan built; files lists the paths that hold no
     * uncommitted data records.
     */
    static final class ScanResult {
        final Set<UUID> committedIds;
        final List<ReplayIndex> entries;
        final List<Path> files;

        ScanResult(Set<UUID> committedIds, List<ReplayIndex> entries, List<Path> files) {
            this.committedIds = Collections.unmodifiableSet(committedIds);
            this.entries = Collections.unmodifiableList(entries);
            this.files = Collections.unmodifiableList(files);
        }
    }

    /**
     * Runs a full scan and keeps only the entries that need replay.
     */
    List<ReplayIndex> readEntries(Path dir) throws IOException {
        return scan(dir).entries;
    }

    /**
     * Collects the committed subject ids, an index entry for each file holding uncommitted
     * records, and the files that hold none.
     */
    ScanResult scan(Path dir) throws IOException {
        Set<UUID> committed = new LinkedHashSet<UUID>();
        List<FileSummary> files = new ArrayList<FileSummary>();
        if (Files.isDirectory(dir)) {
            for (Path wal : listWalFiles(dir)) {
                WalFile file;
                try {
                    // A file with a bad magic or version, or with any other read failure, is
                    // skipped and appears in neither result list.
                    file = readFile(wal);
                } catch (IOException e) {
                    continue;
                }
                Map<UUID, Integer> counts = new LinkedHashMap<UUID, Integer>();
                for (int i = 0; i < file.records.size(); i++) {
                    WalRecord record = file.records.get(i);
                    // Terminators are not counted as events; they only mark their id as committed
                    // for every file.
                    if (record.type == WalPayload.TYPE_TERMINATOR) {
                        committed.add(record.id);
                    } else {
                        Integer count = counts.get(record.id);
                        counts.put(record.id, count == null ? 1 : count.intValue() + 1);
                    }
                }
                files.add(new FileSummary(wal, counts, file.truncated));
            }
        }

        // Second pass. Example: file A holds three batch records for id X and file B holds X's
        // terminator; A's event count is 0, so A goes to the empty list.
        List<ReplayIndex> entries = new ArrayList<ReplayIndex>();
        List<Path> empty = new ArrayList<Path>();
        for (int i = 0; i < files.size(); i++) {
            FileSummary file = files.get(i);
            Set<UUID> subjects = new LinkedHashSet<UUID>();
            int events = 0;
            for (Map.Entry<UUID, Integer> count : file.counts.entrySet()) {
                if (committed.contains(count.getKey())) {
                    continue;
                }
                subjects.add(count.getKey());
                events += count.getValue().intValue();
            }
            // A file holding only terminators, or only committed subjects, ends up here.
            if (events > 0) {
                entries.add(new ReplayIndex(file.path, subjects, events, file.truncated));
            } else {
                empty.add(file.path);
            }
        }
        return new ScanResult(committed, entries, empty);
    }

    /**
     * Per-file tally of data records by subject id, in first-seen order, kept between the two
     * passes of scan.
     */
    private static final class FileSummary {
        final Path path;
        final Map<UUID, Integer> counts;
        final boolean truncated;

        FileSummary(Path path, Map<UUID, Integer> counts, boolean truncated) {
            this.path = path;
            this.counts = counts;
            this.truncated = truncated;
        }
    }

    static List<Path> listWalFiles(Path dir) throws IOException {
        List<Path> files = new ArrayList<Path>();
        if (!Files.isDirectory(dir)) {
            return files;
        }
        // Any file ending in .rwal is picked up, not only those that follow the writer's wal-N
        // naming.
        DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.rwal");
        try {
            for (Path p : stream) {
                files.add(p);
            }
        } finally {
            stream.close();
        }
        // The writer zero-pads its index to 20 digits, so sorting by path puts the files in
        // creation order.
        Collections.sort(files);
        return files;
    }

    WalFile readFile(Path path) throws IOException {
        List<WalRecord> records = new ArrayList<WalRecord>();
        boolean truncated = false;
        DataInputStream in = new DataInputStream(Files.newInputStream(path));
        try {
            // A file shorter than the 8-byte header throws EOFException here; the catch below
            // turns that into a truncated result with no records instead of an error.
            int magic = in.readInt();
            if (magic != MAGIC) {
                throw new IOException("invalid WAL magic in " + path);
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("unsupported WAL version in " + path);
            }
            while (true) {
                int recordLen;
                try {
                    // End of file exactly at a record boundary is the normal finish and leaves
                    // truncated false.
                    recordLen = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (recordLen < MIN_RECORD_SIZE || recordLen > MAX_RECORD_SIZE) {
                    truncated = true;
                    break;
                }
                byte[] record = new byte[recordLen];
                try {
                    in.readFully(record);
                } catch (EOFException e) {
                    truncated = true;
                    break;
                }
                // A CRC mismatch returns null and ends reading, because later length prefixes can
                // no longer be trusted.
                WalRecord parsed = parseRecord(record);
                if (parsed == null) {
                    truncated = true;
                    break;
                }
                records.add(parsed);
            }
        } catch (EOFException e) {
            truncated = true;
        } finally {
            in.close();
        }
        return new WalFile(path, records, truncated);
    }

    /**
     * Layout: type byte, UUID high and low longs, timestamp long, payload, then a 4-byte CRC over
     * type, UUID and payload. Example: a 129-byte record has its payload at offsets 25 to 124 (100
     * bytes) and its CRC at 125. The caller guarantees at least 29 bytes, so payloadLen is never
     * negative.
     */
    private static WalRecord parseRecord(byte[] record) {
        int pos = 0;
        byte type = record[pos++];
        long msb = readLongAt(record, pos);
        pos += 8;
        long lsb = readLongAt(record, pos);
        pos += 8;
        // Skip the timestamp; it is not covered by the CRC.
        pos += 8;

        int payloadLen = record.length - MIN_RECORD_SIZE;
        int expectedCrc = readIntAt(record, record.length - 4);

        CRC32 crc = new CRC32();
        crc.update(type);
        updateCrc(crc, msb);
        updateCrc(crc, lsb);
        crc.update(record, pos, payloadLen);
        // The cast keeps the low 32 bits of the CRC, which is the int the writer stored.
        if (((int) crc.getValue()) != expectedCrc) {
            return null;
        }

        byte[] payload = new byte[payloadLen];
        System.arraycopy(record, pos, payload, 0, payloadLen);
        return new WalRecord(type, new java.util.UUID(msb, lsb), payload);
    }

    /**
     * Big-endian, the same byte order that DataOutputStream.writeInt produces.
     */
    private static int readIntAt(byte[] b, int p) {
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) |
                ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    private static long readLongAt(byte[] b, int p) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[p + i] & 0xFF);
        }
        return v;
    }

    /**
     * Feeds the bytes most significant first, in the same order writeLong puts them on disk, so
     * the writer and the reader hash the same sequence.
     */
    private static void updateCrc(CRC32 crc, long value) {
        for (int i = 56; i >= 0; i -= 8) {
            crc.update((int) ((value >>> i) & 0xFF));
        }
    }
}
