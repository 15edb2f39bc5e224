/*
 * Tracks recording archives ending in .replaycore that still need uploading, using sibling marker
 * files that share each archive's base name: a .meta sidecar, a .done marker and a .dead-letter
 * marker. The writeSidecar methods turn metadata into line-based key=value text and write it
 * through a temp file, fsync, move and parent-directory fsync, returning false when durability
 * cannot be confirmed. listStrandedUploads scans the recordings directory oldest first and
 * rebuilds a SpoolEntry from each sidecar whose archive has neither a done nor a dead-letter
 * marker. completeUpload then either deletes the archive and its markers with retries or leaves a
 * done marker. I/O problems are reported as text through the reporter rather than thrown.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;

public final class UploadSpool {

    /**
     * The suffixes are appended to the archive's base name, so all files for one recording share a
     * prefix.
     */
    public static final String EXTENSION = ".replaycore";
    public static final String META_SUFFIX = ".replaycore.meta";
    public static final String DONE_SUFFIX = ".replaycore.done";
    public static final String DEAD_LETTER_SUFFIX = ".replaycore.dead-letter";

    /**
     * Immutable view of one sidecar's metadata paired with its archive path. Categories are kept
     * as a de-duplicated ref list whose first element also supplies categoryId and category. With
     * no refs, category falls back to the trimmed legacy name (null if blank) and categoryId is
     * null.
     */
    public static final class SpoolEntry {
        private final Path path;
        private final long durationMillis;
        private final int playerCount;
        private final String worldHash;
        private final List<ArchivePlayer> participants;
        private final String categoryId;
        private final String category;
        private final List<CategoryKey> categoryRefs;

        public SpoolEntry(Path path,
                          long durationMillis,
                          int playerCount,
                          String worldHash,
                          List<ArchivePlayer> participants,
                          String categoryId,
                          String category) {
            // A ref is built only when both id and name are given; otherwise the name survives
            // only as the fallback category.
            this(path, durationMillis, playerCount, worldHash, participants,
                categoryId != null && category != null ? Collections.singletonList(new CategoryKey(categoryId, category)) : Collections.<CategoryKey>emptyList(),
                category);
        }

        public SpoolEntry(Path path,
                          long durationMillis,
                          int playerCount,
                          String worldHash,
                          List<ArchivePlayer> participants,
                          String category) {
            this(path, durationMillis, playerCount, worldHash, participants, Collections.emptyList(), category);
        }

        public SpoolEntry(Path path,
                          long durationMillis,
                          int playerCount,
                          String worldHash,
                          List<ArchivePlayer> participants,
                          List<CategoryKey> categoryRefs) {
            // No fallback name, so with empty refs both category fields end up null.
            this(path, durationMillis, playerCount, worldHash, participants, categoryRefs, null);
        }

        private SpoolEntry(Path path,
                           long durationMillis,
                           int playerCount,
                           String worldHash,
                           List<ArchivePlayer> participants,
                           List<CategoryKey> categoryRefs,
                           String fallbackCategory) {
            this.path = path;
            this.durationMillis = durationMillis;
            this.playerCount = playerCount;
            this.worldHash = worldHash;
            // Copied and wrapped read-only, so later changes to the caller's list do not show
            // through; null becomes an empty list.
            this.participants = participants == null
                ? Collections.<ArchivePlayer>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(participants));
            // Keeps the first ref for each id, so [(a, Arena), (a, Other), (b, Duel)] becomes [(a,
            // Arena), (b, Duel)] with categoryId a and category Arena.
            this.categoryRefs = uniqueCategories(categoryRefs);
            if (!this.categoryRefs.isEmpty()) {
                this.categoryId = this.categoryRefs.get(0).getId();
                this.category = this.categoryRefs.get(0).getName();
            } else {
                String trimmed = fallbackCategory == null ? null : fallbackCategory.trim();
                this.categoryId = null;
                this.category = (trimmed == null || trimmed.isEmpty()) ? null : trimmed;
            }
        }

        public Path getPath() {
            return path;
        }

        public long getDurationMillis() {
            return durationMillis;
        }

        public int getPlayerCount() {
            return playerCount;
        }

        public String getWorldHash() {
            return worldHash;
        }

        public List<ArchivePlayer> getParticipants() {
            return participants;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getCategory() {
            return category;
        }

        public List<CategoryKey> getCategoryRefs() {
            return categoryRefs;
        }
    }

    /**
     * Written as the first sidecar line; readSidecar ignores the version key.
     */
    private static final String FORMAT_VERSION = "2";

    /**
     * Three attempts with sleeps of 25 ms and then 50 ms between them. The delay array has one
     * entry fewer than the attempt count because no sleep follows the last attempt.
     */
    private static final int MAX_DELETE_ATTEMPTS = 3;
    private static final long[] RETRY_DELAYS_MILLIS = {25L, 50L};

    private final Path recordingsDir;
    private final Consumer<String> reporter;
    /**
     * Deletion hook: the public constructor supplies Files::deleteIfExists, and the
     * package-private one accepts any other implementation.
     */
    private final FileDeleter deleter;

    public UploadSpool(final Path recordingsDir, final Consumer<String> reporter) {
        this(recordingsDir, reporter, Files::deleteIfExists);
    }

    UploadSpool(final Path recordingsDir, final Consumer<String> reporter,
                final FileDeleter deleter) {
        this.recordingsDir = Objects.requireNonNull(recordingsDir, "recordingsDir");
        // A null reporter is replaced by a sink that drops messages, so later code can call
        // reporter.accept without a null check.
        this.reporter = reporter == null ? new NoOpSink() : reporter;
        this.deleter = Objects.requireNonNull(deleter, "deleteAction");
    }

    private static final class NoOpSink implements Consumer<String> {
        @Override
        public void accept(final String s) {
            // discards all messages
        }
    }

    @FunctionalInterface
    interface FileDeleter {
        /**
         * deleteWithRetry treats true as "a file was removed" and fsyncs the parent directory only
         * in that case.
         */
        boolean deleteIfExists(Path target) throws IOException;
    }

    /**
     * Name-only category: no categoryRef line is written, and the name goes into the category
     * header.
     */
    public boolean writeSidecar(final Path archivePath,
                                final long durationMillis,
                                final int playerCount,
                                final String worldHash,
                                final List<ArchivePlayer> participants,
                                final String category) {
        return writeSidecarWithCategory(archivePath, durationMillis, playerCount, worldHash, participants, null, category);
    }

    public boolean writeSidecarWithCategory(final Path archivePath,
                                            final long durationMillis,
                                            final int playerCount,
                                            final String worldHash,
                                            final List<ArchivePlayer> participants,
                                            final String categoryId,
                                            final String category) {
        return writeSidecarWithCategories(archivePath, durationMillis, playerCount, worldHash, participants,
            categoryId != null && category != null ? Collections.singletonList(new CategoryKey(categoryId, category)) : Collections.<CategoryKey>emptyList(),
            category);
    }

    public boolean writeSidecarWithCategories(final Path archivePath,
                                              final long durationMillis,
                                              final int playerCount,
                                              final String worldHash,
                                              final List<ArchivePlayer> participants,
                                              final List<CategoryKey> categories) {
        return writeSidecarWithCategories(archivePath, durationMillis, playerCount, worldHash, participants, categories, null);
    }

    /**
     * Builds the whole sidecar in memory, writes it to a .tmp sibling and fsyncs it, then moves it
     * over the .meta path so readers never see a half-written sidecar. Returns true only when
     * every step, including the final directory fsync, succeeded.
     */
    private boolean writeSidecarWithCategories(final Path archivePath,
                                               final long durationMillis,
                                               final int playerCount,
                                               final String worldHash,
                                               final List<ArchivePlayer> participants,
                                               final List<CategoryKey> categories,
                                               final String legacyCategory) {
        final Path meta = sidecarPath(archivePath);
        // For rec1.replaycore this gives rec1.replaycore.meta and the temp file
        // rec1.replaycore.meta.tmp.
        final Path tmp = meta.resolveSibling(meta.getFileName() + ".tmp");
        boolean complete = false;
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("version=").append(FORMAT_VERSION).append('\n');
            sb.append("durationMillis=").append(durationMillis).append('\n');
            sb.append("playerCount=").append(playerCount).append('\n');
            sb.append("worldHash=").append(escapeValue(worldHash)).append('\n');
            // Duplicate ids are dropped, and the first ref is also written as the
            // categoryId/category header so the single-category keys carry the primary. With no
            // ref, category holds the legacy name when one is given.
            final List<CategoryKey> refs = uniqueCategories(categories);
            final CategoryKey primary = refs.isEmpty() ? null : refs.get(0);
            sb.append("categoryId=").append(escapeValue(primary == null ? null : primary.getId())).append('\n');
            sb.append("category=").append(escapeValue(primary == null ? legacyCategory : primary.getName())).append('\n');
            for (CategoryKey ref : refs) {
                // The id is written unescaped while the name is escaped, so a '|' inside the name
                // becomes \p and the reader can split on the first '|'.
                sb.append("categoryRef=").append(ref.getId()).append('|').append(escapeValue(ref.getName())).append('\n');
            }
            if (participants != null) {
                for (ArchivePlayer player : participants) {
                    if (player == null || player.getUuid() == null) {
                        continue;
                    }
                    // Entries with a null player or null UUID are skipped; each line is
                    // uuid|escaped name|staff or player.
                    sb.append("participant=").append(player.getUuid())
                        .append('|').append(escapeValue(player.getName()))
                        .append('|').append(player.isStaff() ? "staff" : "player")
                        .append('\n');
                }
            }
            try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                // Forces the bytes to disk before the rename, so the file that appears under the
                // final name is complete.
                out.getFD().sync();
            }
            // Atomic replace is tried first; when the file system rejects it, a plain replacing
            // move is used.
            try {
                Files.move(tmp, meta, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException atomicFailed) {
                Files.move(tmp, meta, StandardCopyOption.REPLACE_EXISTING);
            }
            // The renamed entry is durable only once the parent directory is fsynced. If that
            // fails the sidecar stays on disk, but false is returned and the reason is reported.
            if (DurableFiles.syncParentDirectory(meta)) {
                complete = true;
            } else {
                reporter.accept("ReplayCore wrote the upload spool sidecar for "
                    + archivePath.getFileName() + " but could not fsync its parent directory; "
                    + "its recording is kept in the WAL because power-loss durability could not be confirmed.");
            }
            return complete;
        } catch (final IOException exception) {
            // Removes the leftover temp file; any failure here is swallowed so that the original
            // write error is still the one reported.
            try {
                if (Files.deleteIfExists(tmp)) {
                    DurableFiles.syncParentDirectory(tmp);
                }
            } catch (final IOException ignored) {
                // best-effort partial cleanup
            }
            reporter.accept("ReplayCore could not write the upload spool sidecar for "
                + archivePath.getFileName() + "; its recording is kept in the WAL for crash "
                + "recovery on the next start rather than re-uploaded from this archive ("
                + exception.getMessage() + ").");
            return false;
        }
    }

    /**
     * With deletion requested, a done marker is written only when some deletion fails, so
     * listStrandedUploads will not offer a partly deleted archive again. Without deletion, the
     * done marker alone closes the archive out.
     */
    public void completeUpload(final Path archivePath, final boolean deleteLocalArtifacts) {
        if (deleteLocalArtifacts) {
            if (!removeUploadArtifacts(archivePath)) {
                writeDoneMarker(archivePath);
            }
        } else {
            writeDoneMarker(archivePath);
        }
    }

    /**
     * Records the current time in milliseconds. A failure is only reported, so the archive can
     * show as stranded again on the next scan if its sidecar still exists.
     */
    private void writeDoneMarker(final Path archivePath) {
        final byte[] bytes = ("uploaded_at_millis=" + System.currentTimeMillis() + "\n")
            .getBytes(StandardCharsets.UTF_8);
        if (!DurableFiles.writeBytesDurably(donePath(archivePath), bytes)) {
            reporter.accept("ReplayCore could not write the upload-completed marker for "
                + archivePath.getFileName() + " durably; it may be retried after a power loss.");
        }
    }

    /**
     * Deletes sidecar, done marker, dead-letter marker and archive in that order, stopping at the
     * first failure. Because the sidecar goes first, a partly removed set no longer counts as
     * pending or stranded.
     */
    public boolean removeUploadArtifacts(final Path archivePath) {
        if (!deleteWithRetry(sidecarPath(archivePath))) {
            return false;
        }
        if (!deleteWithRetry(donePath(archivePath))) {
            return false;
        }
        if (!deleteWithRetry(deadLetterPath(archivePath))) {
            return false;
        }
        return deleteWithRetry(archivePath);
    }

    /**
     * Returns true when the target was deleted or was already absent. Only errors that look like a
     * lock held by another process are retried. Any other IOException, a failed parent fsync or an
     * interrupt ends the loop, and the failure is reported before returning false.
     */
    private boolean deleteWithRetry(final Path target) {
        IOException lastFailure = null;
        for (int attempt = 0; attempt < MAX_DELETE_ATTEMPTS; attempt++) {
            try {
                // The directory is fsynced only when a file was actually removed.
                if (deleter.deleteIfExists(target) && !DurableFiles.syncParentDirectory(target)) {
                    lastFailure = new IOException("parent directory fsync failed after delete");
                    break;
                }
                return true;
            } catch (final IOException exception) {
                lastFailure = exception;
                // No sleep follows the last attempt, which keeps the delay index in range:
                // attempts 0 and 1 sleep 25 and 50 ms.
                if (!isLockedByAnotherProcess(exception) || attempt == MAX_DELETE_ATTEMPTS - 1) {
                    break;
                }
                try {
                    Thread.sleep(RETRY_DELAYS_MILLIS[attempt]);
                } catch (final InterruptedException interrupted) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        reporter.accept("ReplayCore could not delete " + target.getFileName()
            + " after upload (" + lastFailure.getMessage() + ").");
        return false;
    }

    /**
     * Searches the lower-cased FileSystemException reason together with the message text, since
     * the lock is recognised by wording rather than by exception type.
     */
    private static boolean isLockedByAnotherProcess(final IOException exception) {
        final String reason = exception instanceof FileSystemException
            ? ((FileSystemException) exception).getReason() : null;
        final String detail = ((reason == null ? "" : reason) + " " + exception.getMessage())
            .toLowerCase(Locale.ROOT);
        return detail.contains("used by another process") || detail.contains("sharing violation");
    }

    /**
     * Returns an empty list when the directory is missing or cannot be listed. Archives are
     * ordered by last-modified time, oldest first; a sidecar that cannot be read is reported and
     * skipped.
     */
    public List<SpoolEntry> listStrandedUploads() {
        final List<SpoolEntry> entries = new ArrayList<>();
        if (!Files.isDirectory(recordingsDir)) {
            return entries;
        }
        final List<Path> candidates = new ArrayList<>();
        try (Stream<Path> stream = Files.list(recordingsDir)) {
            // Iterates the stream inside try-with-resources, so the directory handle is closed
            // even when the loop fails.
            for (Path path : (Iterable<Path>) stream::iterator) {
                // The .meta, .done and .dead-letter names end differently, so only archive files
                // pass this test.
                if (path.getFileName().toString().endsWith(EXTENSION) && Files.isRegularFile(path)) {
                    candidates.add(path);
                }
            }
        } catch (final IOException exception) {
            reporter.accept("ReplayCore could not scan the recordings directory for stranded uploads ("
                + exception.getMessage() + "); none will be re-enqueued this start.");
            return entries;
        }
        candidates.sort(Comparator.comparingLong(UploadSpool::lastModifiedMillis));
        for (Path archive : candidates) {
            // Archives with a done or dead-letter marker are skipped, as are archives with no
            // sidecar to rebuild an entry from.
            if (Files.exists(donePath(archive)) || Files.exists(deadLetterPath(archive))) {
                continue;
            }
            final Path meta = sidecarPath(archive);
            if (!Files.exists(meta)) {
                continue;
            }
            final SpoolEntry entry = readSidecar(archive, meta);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Tolerant parser: lines without '=' and unknown keys are ignored, bad numbers fall back to 0,
     * and malformed participant or categoryRef lines are skipped. A later duplicate key overwrites
     * an earlier one, except categoryRef, which keeps the first line for each id. Only a read
     * failure is reported, and it yields null.
     */
    private SpoolEntry readSidecar(final Path archivePath, final Path meta) {
        try {
            final List<String> lines = Files.readAllLines(meta, StandardCharsets.UTF_8);
            long durationMillis = 0;
            int playerCount = 0;
            // Defaults used when a key is absent.
            String worldHash = "0";
            String category = null;
            String categoryId = null;
            final List<CategoryKey> categoryRefs = new ArrayList<>();
            final List<ArchivePlayer> participants = new ArrayList<>();
            for (String line : lines) {
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                final String key = line.substring(0, equals);
                final String value = line.substring(equals + 1);
                if ("durationMillis".equals(key)) {
                    durationMillis = parseLongOrDefault(value, 0L);
                } else if ("playerCount".equals(key)) {
                    // Parsed as a long and then narrowed, so a value beyond int range wraps
                    // instead of failing.
                    playerCount = (int) parseLongOrDefault(value, 0L);
                } else if ("worldHash".equals(key)) {
                    worldHash = unescapeValue(value);
                } else if ("category".equals(key)) {
                    final String unescaped = unescapeValue(value);
                    // Empty maps back to null, because escapeValue writes null as nothing.
                    category = unescaped.isEmpty() ? null : unescaped;
                } else if ("categoryId".equals(key)) {
                    final String unescaped = unescapeValue(value);
                    categoryId = unescaped.isEmpty() ? null : unescaped;
                } else if ("categoryRef".equals(key)) {
                    final int categorySeparator = value.indexOf('|');
                    // Requires a non-empty id before the first '|'; the id is not unescaped,
                    // matching how it was written.
                    if (categorySeparator > 0) {
                        try {
                            // An IllegalArgumentException while building the key drops only this
                            // line.
                            final CategoryKey ref = new CategoryKey(
                                value.substring(0, categorySeparator),
                                unescapeValue(value.substring(categorySeparator + 1)));
                            if (!containsCategoryId(categoryRefs, ref.getId())) {
                                categoryRefs.add(ref);
                            }
                        } catch (final IllegalArgumentException ignored) {
                            // Skip a malformed optional category reference.
                        }
                    }
                } else if ("participant".equals(key)) {
                    // Splits on up to two '|'. For "<uuid>|Alex|staff" the name is Alex and staff
                    // is true. With no second '|' staff is false, and with no '|' at all the whole
                    // value is the UUID and the name is empty.
                    final int firstSep = value.indexOf('|');
                    final String uuidStr = firstSep < 0 ? value : value.substring(0, firstSep);
                    final int secondSep = firstSep < 0 ? -1 : value.indexOf('|', firstSep + 1);
                    final String nameStr = firstSep < 0
                        ? ""
                        : value.substring(firstSep + 1, secondSep < 0 ? value.length() : secondSep);
                    final boolean staff = secondSep >= 0 && "staff".equals(value.substring(secondSep + 1));
                    try {
                        // UUID.fromString throws IllegalArgumentException on a malformed UUID,
                        // which skips just this participant.
                        participants.add(new ArchivePlayer(UUID.fromString(uuidStr), unescapeValue(nameStr), staff));
                    } catch (final IllegalArgumentException ignored) {
                        // Skip a malformed participant entry.
                    }
                }
            }
            // A sidecar holding only the categoryId/category header still yields one ref.
            if (categoryRefs.isEmpty() && categoryId != null && category != null) {
                categoryRefs.add(new CategoryKey(categoryId, category));
            }
            // category is passed as the fallback; it is used only when no ref exists, as when a
            // name was written without an id.
            return new SpoolEntry(archivePath, durationMillis, playerCount, worldHash,
                participants, categoryRefs, category);
        } catch (final IOException exception) {
            reporter.accept("ReplayCore could not read the upload spool sidecar "
                + meta.getFileName() + "; archive will not be re-enqueued ("
                + exception.getMessage() + ").");
            return null;
        }
    }

    /**
     * Drops null refs and any later ref that repeats an id, keeping the original order; the result
     * is read-only.
     */
    private static List<CategoryKey> uniqueCategories(final List<CategoryKey> categories) {
        if (categories == null || categories.isEmpty()) {
            return Collections.emptyList();
        }
        final List<CategoryKey> unique = new ArrayList<>();
        for (CategoryKey ref : categories) {
            if (ref == null || containsCategoryId(unique, ref.getId())) {
                continue;
            }
            unique.add(ref);
        }
        return Collections.unmodifiableList(unique);
    }

    private static boolean containsCategoryId(final List<CategoryKey> categories, final String id) {
        for (CategoryKey category : categories) {
            if (category.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built from the base name, so a.replaycore maps to a.replaycore.meta, while a path without
     * the extension, such as a.zip, gets a.zip.replaycore.meta.
     */
    public Path sidecarPath(final Path archivePath) {
        return archivePath.resolveSibling(baseName(archivePath) + META_SUFFIX);
    }

    public Path donePath(final Path archivePath) {
        return archivePath.resolveSibling(baseName(archivePath) + DONE_SUFFIX);
    }

    public Path deadLetterPath(final Path archivePath) {
        return archivePath.resolveSibling(baseName(archivePath) + DEAD_LETTER_SUFFIX);
    }

    /**
     * Pending means a sidecar exists and neither a done nor a dead-letter marker does; the archive
     * file itself is not checked.
     */
    public boolean isPendingUpload(final Path archivePath) {
        return Files.exists(sidecarPath(archivePath))
            && !Files.exists(donePath(archivePath))
            && !Files.exists(deadLetterPath(archivePath));
    }

    /**
     * Returns false when there was no marker or deletion failed. Returns true when the marker is
     * gone and, if this call removed it, the directory fsync succeeded. Once the marker is
     * cleared, listStrandedUploads offers the archive again if its sidecar exists.
     */
    public boolean clearDeadLetter(final Path archivePath) {
        final Path marker = deadLetterPath(archivePath);
        if (!Files.exists(marker)) {
            return false;
        }
        try {
            return !Files.deleteIfExists(marker) || DurableFiles.syncParentDirectory(marker);
        } catch (final IOException exception) {
            reporter.accept("ReplayCore could not clear the dead-letter marker for "
                + archivePath.getFileName() + " to retry it (" + exception.getMessage() + ").");
            return false;
        }
    }

    private static String baseName(final Path archivePath) {
        final String name = archivePath.getFileName().toString();
        return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    /**
     * Returns 0 when the time cannot be read, so such a file sorts first in listStrandedUploads.
     */
    static long lastModifiedMillis(final Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (final IOException exception) {
            return 0L;
        }
    }

    /**
     * Trims before parsing; unparsable text gives the fallback instead of throwing.
     */
    private static long parseLongOrDefault(final String value, final long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (final NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Escapes backslash, newline, carriage return and '|' so a value stays on one line and cannot
     * be mistaken for a field separator; a|b is written as a\pb, and null becomes empty.
     */
    private static String escapeValue(final String value) {
        if (value == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '|':
                    sb.append("\\p");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Reverses escapeValue. A trailing lone backslash and unknown sequences such as \x are kept as
     * written, and a value with no backslash is returned as is.
     */
    private static String unescapeValue(final String value) {
        if (value == null || value.indexOf('\\') < 0) {
            return value == null ? "" : value;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) {
                sb.append(c);
                continue;
            }
            final char next = value.charAt(++i);
            switch (next) {
                case '\\':
                    sb.append('\\');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'p':
                    sb.append('|');
                    break;
                default:
                    sb.append('\\').append(next);
                    break;
            }
        }
        return sb.toString();
    }
}
