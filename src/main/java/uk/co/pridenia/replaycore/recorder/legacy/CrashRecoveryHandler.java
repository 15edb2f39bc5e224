package uk.co.pridenia.replaycore.recorder.legacy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Logger;

import uk.co.pridenia.replaycore.internal.legacy.ArchivePublisher;
import uk.co.pridenia.replaycore.internal.legacy.ReconstructionListener;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource;
import uk.co.pridenia.replaycore.internal.legacy.UploadSpool;

/**
 * The {@code ReconstructionListener} that publishes recordings rebuilt from the write-ahead log:
 * <ol>
 *   <li>writes the archive durably via {@link ArchivePublisher};</li>
 *   <li>writes an upload sidecar through the {@link UploadSpool};</li>
 *   <li>logs plainly that a recording was recovered.</li>
 * </ol>
 * Dropped short fragments and segments that could not be rebuilt are reported as warnings.
 */
final class CrashRecoveryHandler implements ReconstructionListener {

    /** Directory the rebuilt archives are written to. */
    private final Path recordingsDir;

    /** Upload spool the rebuilt recordings are queued on. */
    private final UploadSpool uploadSpool;

    /** Operator log surface. */
    private final Logger logger;

    /**
     * Constructs the recovery handler.
     *
     * @param recordingsDir the directory rebuilt archives are written to; must not be {@code null}
     * @param uploadSpool   the spool the rebuilt recordings are queued on; must not be {@code null}
     * @param logger        the operator log surface; must not be {@code null}
     */
    CrashRecoveryHandler(final Path recordingsDir, final UploadSpool uploadSpool, final Logger logger) {
        if (recordingsDir == null) {
            throw new IllegalArgumentException("recordingsDir must not be null");
        }
        if (uploadSpool == null) {
            throw new IllegalArgumentException("uploadSpool must not be null");
        }
        if (logger == null) {
            throw new IllegalArgumentException("logger must not be null");
        }
        this.recordingsDir = recordingsDir;
        this.uploadSpool = uploadSpool;
        this.logger = logger;
    }

    /**
     * Publishes one rebuilt recording: durable archive file, upload sidecar, and operator log line.
     *
     * @throws IOException if the archive cannot be written durably or the sidecar cannot be published
     */
    @Override
    public void onRecovered(final UUID replayId,
                            final ReplayHeaderSource baseline,
                            final int frameCount,
                            final long replayDurationMillis,
                            final ReconstructionListener.SessionWriter writer) throws IOException {
        // createDirectories does nothing when the directory already exists.
        Files.createDirectories(recordingsDir);
        final Path destination = recordingsDir.resolve(replayId + ".replaycore");
        // The archive is written before the sidecar, so no sidecar is written after the archive
        // write reports failure. Either failure aborts with IOException.
        if (!ArchivePublisher.writeDurably(destination.toFile(), writer::writeTo)) {
            throw new IOException("recovered archive publication could not be made power-loss durable");
        }
        // The world hash is the SHA-256 of the arena name's UTF-8 bytes, as 64 lowercase hex
        // characters.
        final String worldHash = sha256Hex(baseline.getArena().getName());
        final boolean sidecarPublished = uploadSpool.writeSidecar(destination, replayDurationMillis, frameCount,
                worldHash, Collections.emptyList(), (String) null);
        if (!sidecarPublished) {
            throw new IOException("recovered archive sidecar could not be made power-loss durable");
        }
        logger.warning("ReplayCore crash recovery: rebuilt a complete recording for " + replayId
                + " from the WAL and queued it for upload (crash-recovered). Terrain baseline is minimal"
                + " (arena chunks are not in the WAL); all player/entity/block motion and events were recovered.");
    }

    @Override
    public void onProgress(final int shortFragmentsDropped, final long minimumDurationMillis) {
        // The division truncates, so 1500 ms prints as "1s".
        logger.warning("ReplayCore crash recovery: dropped " + shortFragmentsDropped
                + " rebuilt recording fragment(s) shorter than " + (minimumDurationMillis / 1000L)
                + "s (recording.recovery.minimum-duration-seconds). The raw segments are preserved under"
                + " wal/recovered/ if you need them.");
    }

    @Override
    public void onFailure(final String segmentName, final Throwable error) {
        // A null error prints as "unknown error".
        logger.warning("ReplayCore crash recovery: could not rebuild an archive from WAL segment "
                + segmentName + " (" + (error == null ? "unknown error" : error.toString())
                + "). The raw segment is preserved under wal/recovered/ for manual re-ingest; no data is"
                + " lost, but this recording was not auto-uploaded.");
    }

    /**
     * Lowercase hex SHA-256 digest of {@code value}, used as the sidecar's world hash.
     *
     * @param value the text to hash
     * @return the lowercase hex digest
     */
    private static String sha256Hex(final String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder(bytes.length * 2);
            for (final byte b : bytes) {
                // For a Byte argument, %x prints the unsigned value, so -1 becomes "ff" and every
                // byte gives exactly two digits.
                out.append(String.format("%02x", Byte.valueOf(b)));
            }
            return out.toString();
        } catch (final NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
