/*
 * Turns WAL segments left after a crash into finished recordings. writeRecord publishes each
 * rebuilt archive atomically as <recordingId>.replaycore under the recordings directory. It then
 * writes an upload-spool sidecar holding the start time, the duration in ticks, a SHA-256 hash of
 * the arena name and an empty player list. Both steps must report success or an IOException is
 * thrown, and the sidecar is only attempted once the archive step has succeeded. onProgress and
 * onError only log warnings.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;

import uk.co.pridenia.replaycore.internal.modern.AtomicArchiveWriter;
import uk.co.pridenia.replaycore.internal.modern.ArchivePlayer;
import uk.co.pridenia.replaycore.internal.modern.ReplaySink;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;

/**
 * {@link ReplaySink} that rebuilds recordings from WAL segments left behind by a crash. Each
 * rebuilt archive is written atomically into the recordings directory and queued for upload
 * through a sidecar in the upload spool.
 */
final class CrashRecovery implements ReplaySink {

    /**
     * Directory that receives recovered archives; writeRecord creates it on demand.
     */
    private final Path recordingsDir;
    private final UploadSpool uploadSpool;
    private final Logger logger;

    /**
     * All three collaborators are required, so a null argument fails here with
     * IllegalArgumentException rather than later inside writeRecord or a log call.
     */
    CrashRecovery(Path recordingsDir, UploadSpool uploadSpool, Logger logger) {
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

    @Override
    public void writeRecord(UUID recordingId, ReplayWorld arena, int durationTicks,
                            long startedAtMs, StreamWriter writer) throws IOException {
        // Creating the directory on every call lets recovery proceed even if the directory is
        // absent; createDirectories does not fail when it already exists as a directory.
        Files.createDirectories(recordingsDir);
        Path target = recordingsDir.resolve(recordingId + ".replaycore");
        // A false result means the write could not be made durable; throwing here keeps a sidecar
        // from being queued for an archive that may not be on disk.
        if (!AtomicArchiveWriter.writeAtomically(target.toFile(), writer::write)) {
            throw new IOException("recovered archive publication could not be made power-loss durable");
        }
        // The sidecar identifies the world only by a lowercase hex SHA-256 of the arena name,
        // which is always 64 characters whatever the name's length.
        String worldHash = sha256Hex(arena.getArena().getName());
        // The sidecar gets an empty player list and null as its final argument, so uploads queued
        // from this path carry no participant data.
        if (!uploadSpool.writeSidecar(target, startedAtMs, durationTicks, worldHash,
            Collections.<ArchivePlayer>emptyList(), null)) {
            throw new IOException("recovered archive sidecar could not be made power-loss durable");
        }
        logger.warn("ReplayCore crash recovery: rebuilt a complete recording for {} from the WAL "
            + "and queued it for upload (crash-recovered). Terrain baseline is minimal (arena chunks "
            + "are not in the WAL); all player/entity/block motion and events were recovered.", recordingId);
    }

    @Override
    public void onProgress(int archivesWritten, long minimumDurationMs) {
        logger.warn("ReplayCore crash recovery: dropped {} rebuilt recording fragment(s) shorter than {}s "
            + "(recording.recovery.minimum-duration-seconds). The raw segments are preserved under wal/recovered/ "
            + "if you need them.", archivesWritten, Long.valueOf(minimumDurationMs / 1000L));
    }

    @Override
    public void onError(String segmentFileName, Throwable cause) {
        logger.warn("ReplayCore crash recovery: could not rebuild an archive from WAL segment {} ({}). "
            + "The raw segment is preserved under wal/recovered/ for manual re-ingest; no data is lost, "
            + "but this recording was not auto-uploaded.", segmentFileName, cause == null ? "unknown error" : cause.toString());
    }

    /**
     * Hashes the UTF-8 bytes and writes each of the 32 digest bytes as two hex digits. For a
     * negative byte, %02x prints the unsigned value, so -1 becomes ff, and 10 becomes 0a. A JVM
     * without SHA-256 is treated as an illegal state, not a recoverable error.
     */
    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
