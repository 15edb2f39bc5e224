package uk.co.pridenia.replaycore.internal.modern;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Keeps the per-recording spool files next to each archive: a meta sidecar, a done marker and a
 * dead-letter marker, all named from the archive's base name. For "match1.replaycore" they are
 * "match1.replaycore.meta", ".done" and ".dead-letter". Upload state comes only from which of
 * these files exist.
 */
public final class UploadSpool {
    public static final String RECORDING_SUFFIX = ".replaycore";
    public static final String META_SUFFIX = RECORDING_SUFFIX + ".meta";
    public static final String DONE_SUFFIX = RECORDING_SUFFIX + ".done";
    public static final String DEAD_LETTER_SUFFIX = RECORDING_SUFFIX + ".dead-letter";

    private static final String SIDECAR_VERSION = "2";
    /**
     * Each failed attempt except the last sleeps BACKOFF_MILLIS[attempt], so the array needs at
     * least MAX_DELETE_ATTEMPTS - 1 entries. Raising the attempt count without lengthening it
     * would index past the end. As set, the worst-case added wait is 25 + 50 = 75 ms.
     */
    private static final int MAX_DELETE_ATTEMPTS = 3;
    private static final long[] BACKOFF_MILLIS = {25L, 50L};

    private final Path recordingsDir;
    private final Consumer<String> logSink;
    private final FileDeleter deleter;

    public UploadSpool(Path recordingsDir, Consumer<String> logSink) {
        // Default deleter; the package-private constructor lets the delete step be replaced.
        this(recordingsDir, logSink, path -> Files.deleteIfExists(path));
    }

    UploadSpool(Path recordingsDir, Consumer<String> logSink, FileDeleter deleter) {
        this.recordingsDir = Objects.requireNonNull(recordingsDir, "recordingsDir");
        // A null sink becomes a no-op, so logging calls never need a null check.
        this.logSink = logSink == null ? new SilentSink() : logSink;
        this.deleter = Objects.requireNonNull(deleter, "deleteAction");
    }

    /**
     * If deletion was asked for but any artifact survives, a done marker is written instead. That
     * keeps the archive out of findStrandedUploads, so it is not re-uploaded at the next start.
     */
    public void finishUpload(Path recordingArchive, boolean deleteRecording) {
        if (deleteRecording) {
            if (!deleteUploadArtifacts(recordingArchive)) {
                writeUploadMarker(recordingArchive);
            }
            return;
        }
        writeUploadMarker(recordingArchive);
    }

    /** Writes the upload-completed marker durably, logging when that cannot be confirmed. */
    private void writeUploadMarker(Path recordingArchive) {
        Path marker = doneMarkerFor(recordingArchive);
        byte[] payload = ("uploaded_at_millis=" + System.currentTimeMillis() + '\n').getBytes(StandardCharsets.UTF_8);
        // Failure is only logged; the caller is not told. Only the marker's existence is ever
        // checked here, not its content.
        if (!DurableFiles.writeDurably(marker, payload)) {
            logSink.accept("ReplayCore could not write the upload-completed marker for " + recordingArchive.getFileName()
                    + " durably; it may be retried after a power loss.");
        }
    }

    /**
     * Side files go before the archive, so stopping partway never leaves a sidecar or marker whose
     * archive is gone. Removing the sidecar first also drops the archive from stranded-upload
     * candidates at once. Stops at the first failure. True only when all four files are gone,
     * including ones that were already absent.
     */
    public boolean deleteUploadArtifacts(Path recordingArchive) {
        if (!deleteFileWithRetry(metaFileFor(recordingArchive))) {
            return false;
        }
        if (!deleteFileWithRetry(doneMarkerFor(recordingArchive))) {
            return false;
        }
        if (!deleteFileWithRetry(deadLetterMarkerFor(recordingArchive))) {
            return false;
        }
        return deleteFileWithRetry(recordingArchive);
    }

    /**
     * True when the file is gone, whether deleted now or already absent; an absent file skips the
     * directory fsync. Each failure is logged once, here.
     */
    private boolean deleteFileWithRetry(Path target) {
        IOException lastFailure = null;
        for (int attempt = 0; attempt < MAX_DELETE_ATTEMPTS; attempt++) {
            try {
                boolean deleted = deleter.deleteIfExists(target);
                // A delete is not durable until the parent directory is fsynced, so an unconfirmed delete
                // counts as a failure.
                if (deleted && !DurableFiles.fsyncParentDirectory(target)) {
                    lastFailure = new IOException("parent directory fsync failed after delete");
                    break;
                }
                return true;
            } catch (IOException ex) {
                lastFailure = ex;
                // Only the Windows "file in use" case is worth a bounded retry; any other failure gives up immediately
                if (!isFileInUseError(ex) || attempt == MAX_DELETE_ATTEMPTS - 1) {
                    break;
                }
                try {
                    // Waits 25 ms after the first failure and 50 ms after the second.
                    Thread.sleep(BACKOFF_MILLIS[attempt]);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the caller can still see it, and stops
                    // retrying.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // lastFailure is set on every path that reaches here.
        logSink.accept("ReplayCore could not delete " + target.getFileName()
                + " after upload (" + lastFailure.getMessage() + ").");
        return false;
    }

    /** True for the transient "file in use" failure (Windows sharing violation). */
    private static boolean isFileInUseError(IOException failure) {
        String details = failure instanceof FileSystemException
                ? ((FileSystemException) failure).getReason() : "";
        String message = ((details == null ? "" : details) + " " + failure.getMessage())
                .toLowerCase(Locale.ROOT);
        return message.contains("used by another process")
                || message.contains("sharing violation");
    }

    /**
     * Finds recordings whose upload never reached a terminal outcome (no {@code .done} and no
     * {@code .dead-letter} marker) and whose meta sidecar is readable. Entries come oldest-first.
     * Scan and read failures are logged and skipped; this never throws.
     */
    public List<SidecarRecord> findStrandedUploads() {
        List<SidecarRecord> stranded = new ArrayList<>();
        if (!Files.isDirectory(recordingsDir)) {
            return stranded;
        }
        List<Path> archives = new ArrayList<>();
        try (Stream<Path> entries = Files.list(recordingsDir)) {
            for (Iterator<Path> iterator = entries.iterator(); iterator.hasNext(); ) {
                Path entry = iterator.next();
                // Only regular files ending in ".replaycore" count. Their ".meta", ".done",
                // ".dead-letter" and ".tmp" siblings end differently and are left out.
                if (entry.getFileName().toString().endsWith(RECORDING_SUFFIX) && Files.isRegularFile(entry)) {
                    archives.add(entry);
                }
            }
        } catch (IOException failure) {
            logSink.accept("ReplayCore could not scan the recordings directory for stranded uploads (" + failure.getMessage()
                    + "); none will be re-enqueued this start.");
            return stranded;
        }
        // Sorts by last-modified time. Files whose time can't be read get 0 and come first.
        archives.sort(Comparator.comparingLong(UploadSpool::lastModifiedMillis));
        for (Path archive : archives) {
            if (Files.exists(doneMarkerFor(archive)) || Files.exists(deadLetterMarkerFor(archive))) {
                continue;
            }
            Path meta = metaFileFor(archive);
            if (!Files.exists(meta)) {
                continue; // no sidecar: the recording stays in the WAL, not a re-upload candidate
            }
            SidecarRecord record = readSidecar(archive, meta);
            if (record != null) {
                stranded.add(record);
            }
        }
        return stranded;
    }

    /**
     * Splits each line at its first '=', so values may contain '='. Lines without '=' and unknown
     * keys, "version" included, are ignored. A missing or unparseable number reads as 0, and a
     * missing worldHash as "0". Only an I/O failure returns null.
     */
    private SidecarRecord readSidecar(Path archive, Path meta) {
        try {
            long durationMillis = 0L;
            int playerCount = 0;
            String worldHash = "0";
            String category = null;
            String categoryId = null;
            List<CategoryDescriptor> categories = new ArrayList<>();
            List<ArchivePlayer> participants = new ArrayList<>();
            for (String line : Files.readAllLines(meta, StandardCharsets.UTF_8)) {
                int separator = line.indexOf('=');
                if (separator < 0) {
                    continue;
                }
                String key = line.substring(0, separator);
                String value = line.substring(separator + 1);
                if ("durationMillis".equals(key)) {
                    durationMillis = parseLongOr(value, 0L);
                } else if ("playerCount".equals(key)) {
                    playerCount = (int) parseLongOr(value, 0L);
                } else if ("worldHash".equals(key)) {
                    worldHash = unescapeField(value);
                } else if ("category".equals(key)) {
                    String parsed = unescapeField(value);
                    // escapeField writes null as "", so an empty value reads back as null.
                    category = parsed.isEmpty() ? null : parsed;
                } else if ("categoryId".equals(key)) {
                    String parsed = unescapeField(value);
                    categoryId = parsed.isEmpty() ? null : parsed;
                } else if ("categoryRef".equals(key)) {
                    // pipe > 0 needs a non-empty id. The id is taken raw and the name after the
                    // first '|' is unescaped. A '|' inside a name is written as "\p", so it never
                    // splits the line.
                    int pipe = value.indexOf('|');
                    if (pipe > 0) {
                        try {
                            CategoryDescriptor descriptor = new CategoryDescriptor(value.substring(0, pipe),
                                    unescapeField(value.substring(pipe + 1)));
                            // The first occurrence of an id wins; later duplicates are dropped.
                            if (!containsCategoryId(categories, descriptor.id())) {
                                categories.add(descriptor);
                            }
                        } catch (IllegalArgumentException ignored) {
                            // Malformed category references are skipped.
                        }
                    }
                } else if ("participant".equals(key)) {
                    // Format is "uuid|name|role". With no '|' the whole value is the uuid and the
                    // name is empty. Only a third field of exactly "staff" marks staff. Example:
                    // "<uuid>|Alex\pB|staff" gives name "Alex|B", staff true.
                    int pipe = value.indexOf('|');
                    String uuid = pipe < 0 ? value : value.substring(0, pipe);
                    int secondPipe = pipe < 0 ? -1 : value.indexOf('|', pipe + 1);
                    String name = pipe < 0 ? "" : value.substring(pipe + 1, secondPipe < 0 ? value.length() : secondPipe);
                    boolean staff = secondPipe >= 0 && "staff".equals(value.substring(secondPipe + 1));
                    try {
                        participants.add(new ArchivePlayer(UUID.fromString(uuid), unescapeField(name), staff));
                    } catch (IllegalArgumentException ignored) {
                        // Unparseable participant identifiers are skipped.
                    }
                }
            }
            // Fallback for a sidecar with both single-category fields but no categoryRef lines.
            if (categories.isEmpty() && categoryId != null && category != null) {
                categories.add(new CategoryDescriptor(categoryId, category));
            }
            // category is passed as the legacy name, which the record uses only when categories is
            // empty.
            return new SidecarRecord(archive, durationMillis, playerCount, worldHash, participants, categories, category);
        } catch (IOException failure) {
            logSink.accept("ReplayCore could not read the upload spool sidecar " + meta.getFileName()
                    + "; archive will not be re-enqueued (" + failure.getMessage() + ").");
            return null;
        }
    }

    /**
     * Drops null entries and keeps the first descriptor per id, in input order. The result is
     * unmodifiable. Null or empty input gives the shared empty list.
     */
    private static List<CategoryDescriptor> dedupeCategories(List<CategoryDescriptor> input) {
        if (input == null || input.isEmpty()) {
            return Collections.emptyList();
        }
        List<CategoryDescriptor> categories = new ArrayList<>();
        for (CategoryDescriptor category : input) {
            if (category != null && !containsCategoryId(categories, category.id())) {
                categories.add(category);
            }
        }
        return Collections.unmodifiableList(categories);
    }

    private static boolean containsCategoryId(List<CategoryDescriptor> categories, String id) {
        for (CategoryDescriptor category : categories) {
            if (category.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * baseNameOf strips one ".replaycore", giving "x.replaycore.meta" rather than
     * "x.replaycore.replaycore.meta". A path without the suffix gets the new suffix added to its
     * full name.
     */
    public Path metaFileFor(Path recordingArchive) {
        return recordingArchive.resolveSibling(baseNameOf(recordingArchive) + META_SUFFIX);
    }

    public Path doneMarkerFor(Path recordingArchive) {
        return recordingArchive.resolveSibling(baseNameOf(recordingArchive) + DONE_SUFFIX);
    }

    public Path deadLetterMarkerFor(Path recordingArchive) {
        return recordingArchive.resolveSibling(baseNameOf(recordingArchive) + DEAD_LETTER_SUFFIX);
    }

    /** An archive is PENDING its upload while it has a sidecar but no done/dead-letter marker. */
    public boolean isPendingUpload(Path recordingArchive) {
        return Files.exists(metaFileFor(recordingArchive))
                && !Files.exists(doneMarkerFor(recordingArchive))
                && !Files.exists(deadLetterMarkerFor(recordingArchive));
    }

    /**
     * Re-arms a DEAD-LETTER archive by clearing its dead-letter marker; the {@code .done} marker is left alone.
     * Returns true when the marker is gone. False when there is nothing to retry or the marker deletion failed.
     */
    public boolean retryDeadLetter(Path recordingArchive) {
        Path marker = deadLetterMarkerFor(recordingArchive);
        if (!Files.exists(marker)) {
            return false;
        }
        try {
            // A failed directory fsync is reported as failure: a surviving marker would quarantine the
            // archive again at the next start.
            return !Files.deleteIfExists(marker) || DurableFiles.fsyncParentDirectory(marker);
        } catch (IOException failure) {
            logSink.accept("ReplayCore could not clear the dead-letter marker for " + recordingArchive.getFileName()
                    + " to retry it (" + failure.getMessage() + ").");
            return false;
        }
    }

    /**
     * Package-private; used as the sort key for stranded uploads.
     */
    static long lastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0L; // unreadable candidates sort first
        }
    }

    private static String baseNameOf(Path recordingArchive) {
        String fileName = recordingArchive.getFileName().toString();
        if (fileName.endsWith(RECORDING_SUFFIX)) {
            return fileName.substring(0, fileName.length() - RECORDING_SUFFIX.length());
        }
        return fileName;
    }

    /**
     * Parses a numeric sidecar field, falling back on garbage instead of failing the whole sidecar read.
     */
    private static long parseLongOr(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return fallback; // hand-edited or truncated sidecar value; never fails an otherwise-recoverable upload
        }
    }

    /**
     * Escapes the characters whose role is grammar, not content: the field delimiter '|'
     * becomes "\p", a newline becomes "\n" and a carriage return becomes "\r". Backslash is the
     * escape introducer and is doubled, so a literal backslash in a display name survives exact.
     * Other characters are left untouched.
     */
    private static String escapeField(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length());
        for (int index = 0; index < raw.length(); index++) {
            char value = raw.charAt(index);
            switch (value) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '|':
                    out.append("\\p");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                default:
                    out.append(value);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Inverse of escapeField: a\pb\\c reads back as a|b\c. Input without a backslash is returned
     * unchanged. A lone trailing backslash is kept as is.
     */
    private static String unescapeField(String escaped) {
        if (escaped == null || escaped.indexOf('\\') < 0) {
            return escaped == null ? "" : escaped;
        }
        StringBuilder out = new StringBuilder(escaped.length());
        for (int index = 0; index < escaped.length(); index++) {
            char value = escaped.charAt(index);
            if (value == '\\' && index + 1 < escaped.length()) {
                char next = escaped.charAt(++index);
                switch (next) {
                    case '\\':
                        out.append('\\');
                        break;
                    case 'p':
                        out.append('|');
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    default:
                        out.append('\\').append(next); // unknown escape: keep it verbatim, never guess
                        break;
                }
            } else {
                out.append(value);
            }
        }
        return out.toString();
    }

    /**
     * Returns true only when a file was actually removed; only that case triggers the directory
     * fsync.
     */
    @FunctionalInterface
    interface FileDeleter {
        boolean deleteIfExists(Path target) throws IOException;
    }

    private static final class SilentSink implements Consumer<String> {
        @Override
        public void accept(String message) {
            // intentionally discard messages; used when no log consumer is given
        }
    }

    /** Metadata read from a recording's spool sidecar, used to re-enqueue stranded uploads. */
    public static final class SidecarRecord {
        private final Path path;
        private final long durationMillis;
        private final int playerCount;
        private final String worldHash;
        private final List<ArchivePlayer> participants;
        private final String categoryId;
        private final String category;
        private final List<CategoryDescriptor> categories;

        public SidecarRecord(Path path, long durationMillis, int playerCount, String worldHash,
                             List<ArchivePlayer> participants, String category) {
            this(path, durationMillis, playerCount, worldHash, participants, Collections.<CategoryDescriptor>emptyList(), category);
        }

        /**
         * Both values non-null gives one membership. Otherwise the list is empty and category
         * alone is kept as the legacy name; categoryId is dropped.
         */
        public SidecarRecord(Path path, long durationMillis, int playerCount, String worldHash,
                             List<ArchivePlayer> participants, String categoryId, String category) {
            this(path, durationMillis, playerCount, worldHash, participants,
                    categoryId == null || category == null ? Collections.<CategoryDescriptor>emptyList()
                            : Collections.singletonList(new CategoryDescriptor(categoryId, category)), category);
        }

        public SidecarRecord(Path path, long durationMillis, int playerCount, String worldHash,
                             List<ArchivePlayer> participants, List<CategoryDescriptor> categories) {
            this(path, durationMillis, playerCount, worldHash, participants, categories, null);
        }

        private SidecarRecord(Path path, long durationMillis, int playerCount, String worldHash,
                              List<ArchivePlayer> participants, List<CategoryDescriptor> categories, String legacyCategory) {
            this.path = path;
            this.durationMillis = durationMillis;
            this.playerCount = playerCount;
            this.worldHash = worldHash;
            // Copied, so later changes to the caller's list do not show here. Null becomes an
            // empty list.
            this.participants = participants == null
                    ? Collections.<ArchivePlayer>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(participants));
            this.categories = dedupeCategories(categories);
            if (!this.categories.isEmpty()) {
                this.category = this.categories.get(0).name();
                this.categoryId = this.categories.get(0).id();
            } else {
                String normalized = legacyCategory == null ? null : legacyCategory.trim();
                this.categoryId = null;
                this.category = normalized == null || normalized.isEmpty() ? null : normalized;
            }
        }

        /** The completed archive on disk. */
        public Path getPath() {
            return path;
        }

        /** Recording duration in milliseconds. */
        public long getDurationMillis() {
            return durationMillis;
        }

        /** Number of participant players in the session. */
        public int getPlayerCount() {
            return playerCount;
        }

        /** World hash recorded for the session ("0" when unknown). */
        public String getWorldHash() {
            return worldHash;
        }

        /** The captured participants. */
        public List<ArchivePlayer> getParticipants() {
            return participants;
        }

        /** Optional replay category id from `.replaycore.meta` v2. */
        public String getCategoryId() {
            return categoryId;
        }

        /** Optional display name paired with {@link #getCategoryId()}. */
        public String getCategory() {
            return category;
        }

        /** Ordered, deduplicated first-class category memberships. */
        public List<CategoryDescriptor> getCategories() {
            return categories;
        }
    }

    /**
     * Writes the per-recording sidecar durably (temp file, fsync, rename, then fsync of the directory).
     * Participant names are escaped so a name containing the separator cannot forge a line. Returns
     * whether everything landed, including the directory fsync.
     */
    public boolean writeSidecar(Path recordingArchive, long durationMillis, int playerCount, String worldHash,
                                List<ArchivePlayer> participants, String category) {
        return writeSidecarWithCategory(recordingArchive, durationMillis, playerCount, worldHash, participants, null, category);
    }

    /** Writes the legacy single-category sidecar view. */
    public boolean writeSidecarWithCategory(Path recordingArchive, long durationMillis, int playerCount, String worldHash,
                                            List<ArchivePlayer> participants, String categoryId, String category) {
        return writeSidecarWithCategories(recordingArchive, durationMillis, playerCount, worldHash, participants,
                categoryId == null || category == null ? Collections.<CategoryDescriptor>emptyList()
                        : Collections.singletonList(new CategoryDescriptor(categoryId, category)), category);
    }

    /** Writes the sidecar with the given category memberships. */
    public boolean writeSidecarWithCategories(Path recordingArchive, long durationMillis, int playerCount, String worldHash,
                                              List<ArchivePlayer> participants, List<CategoryDescriptor> categories) {
        return writeSidecarWithCategories(recordingArchive, durationMillis, playerCount, worldHash, participants,
                categories, null);
    }

    private boolean writeSidecarWithCategories(Path recordingArchive, long durationMillis, int playerCount, String worldHash,
                                               List<ArchivePlayer> participants, List<CategoryDescriptor> categories,
                                               String legacyCategory) {
        Path meta = metaFileFor(recordingArchive);
        // The temp file sits in the same directory, so the move is a rename within one file
        // system.
        Path tempMeta = meta.resolveSibling(meta.getFileName() + ".tmp");
        try {
            StringBuilder body = new StringBuilder();
            body.append("version=").append(SIDECAR_VERSION).append('\n');
            body.append("durationMillis=").append(durationMillis).append('\n');
            body.append("playerCount=").append(playerCount).append('\n');
            body.append("worldHash=").append(escapeField(worldHash)).append('\n');
            List<CategoryDescriptor> effectiveCategories = dedupeCategories(categories);
            CategoryDescriptor primaryCategory = effectiveCategories.isEmpty() ? null : effectiveCategories.get(0);
            // categoryId and category are always written, empty when there is no category. They
            // hold the first membership, so readers using only these fields still get it. With no
            // membership, category holds the legacy name when one is given.
            body.append("categoryId=").append(escapeField(primaryCategory == null ? null : primaryCategory.id())).append('\n');
            body.append("category=").append(escapeField(primaryCategory == null ? legacyCategory : primaryCategory.name())).append('\n');
            for (CategoryDescriptor category : effectiveCategories) {
                body.append("categoryRef=").append(category.id()).append('|').append(escapeField(category.name())).append('\n');
            }
            if (participants != null) {
                for (ArchivePlayer participant : participants) {
                    if (participant == null || participant.uuid() == null) {
                        continue; // entries without an id are skipped
                    }
                    body.append("participant=")
                            .append(participant.uuid()).append('|')
                            .append(escapeField(participant.name())).append('|')
                            .append(participant.isStaff() ? "staff" : "player").append('\n');
                }
            }
            try (FileOutputStream out = new FileOutputStream(tempMeta.toFile())) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync(); // file bytes durable before the name swap below
            }
            try {
                // ATOMIC_MOVE lets readers see either the old sidecar or the new one, never a
                // partial file.
                Files.move(tempMeta, meta, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                Files.move(tempMeta, meta, StandardCopyOption.REPLACE_EXISTING); // file system without atomic move
            }
            // The rename is not durable until the parent directory is fsynced; report a failure so the
            // recording is kept in the WAL.
            if (!DurableFiles.fsyncParentDirectory(meta)) {
                logSink.accept("ReplayCore wrote the upload spool sidecar for " + recordingArchive.getFileName()
                        + " but could not fsync its parent directory; its recording is kept in the WAL because "
                        + "power-loss durability could not be confirmed.");
                return false;
            }
            return true;
        } catch (IOException ex) {
            try {
                // Cleanup failures are swallowed so the original error is the one reported.
                if (Files.deleteIfExists(tempMeta)) {
                    DurableFiles.fsyncParentDirectory(tempMeta); // ensure even the cleanup can't resurrect the temp name
                }
            } catch (IOException ignored) {
                // Best-effort temp cleanup
            }
            logSink.accept("ReplayCore could not write the upload spool sidecar for " + recordingArchive.getFileName()
                    + "; its recording is kept in the WAL for crash recovery on the next start rather than "
                    + "re-uploaded from this archive (" + ex.getMessage() + ").");
            return false;
        }
    }

}
