/*
 * Persists the time of the last successful licence verification and the key's fingerprint in a
 * file named .license-grace in the data directory, as last_ok= and fingerprint= lines. read is
 * tolerant and returns null for a missing, unreadable or malformed file. write goes through a temp
 * file and a move, only reports failures, and skips an empty fingerprint. LicenseCheck writes
 * after a 200, deletes after a 401 or 403, and reads when the cloud cannot be reached.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

public final class LicenseGraceStore {

    public static final String FILE_NAME = ".license-grace";

    /**
     * 72 hours, which is 259,200,000 ms.
     */
    public static final long GRACE_PERIOD_MILLIS = 72L * 60L * 60L * 1000L;

    private final Path file;

    public LicenseGraceStore(Path dataDirectory) {
        this.file = dataDirectory.resolve(FILE_NAME);
    }

    public GraceStamp read() {
        try {
            if (!Files.exists(file)) {
                return null;
            }
            byte[] raw = Files.readAllBytes(file);
            String text = new String(raw, StandardCharsets.UTF_8);
            Long lastOk = null;
            String fingerprint = null;
            // Lines without '=' and unknown keys are ignored, and a repeated key takes its last
            // value. Trimming also removes a trailing '\r' left by Windows line endings.
            for (String line : text.split("\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                // A line starting with '=' has an empty key and is skipped, as is a line with no
                // '='.
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if ("last_ok".equals(key)) {
                    try {
                        lastOk = Long.parseLong(value);
                    }
                    catch (NumberFormatException ex) {
                        // A non-numeric last_ok invalidates the whole stamp rather than only that
                        // line.
                        return null;
                    }
                    continue;
                }
                if ("fingerprint".equals(key)) {
                    fingerprint = value;
                }
            }
            // Both fields must be present, and last_ok must be positive.
            if (lastOk == null || lastOk <= 0 || fingerprint == null || fingerprint.isEmpty()) {
                return null;
            }
            return new GraceStamp(lastOk, fingerprint);
        }
        catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * An empty or null fingerprint makes this do nothing, so it never writes a stamp that read
     * would reject.
     */
    public void write(long nowMillis, String keyFingerprint, Consumer<String> warnings) {
        if (keyFingerprint == null || keyFingerprint.isEmpty()) {
            return;
        }
        String body = "last_ok=" + nowMillis + "\nfingerprint=" + keyFingerprint + "\n";
        Path temp = null;
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
                // The temp file sits in the target's directory, so the move below stays on one
                // filesystem and can be atomic.
                temp = Files.createTempFile(parent, FILE_NAME, ".tmp");
            }
            else {
                temp = Files.createTempFile(FILE_NAME, ".tmp");
            }
            Files.write(temp, body.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                // Replaces the file in one step so read never sees half-written content; if the
                // filesystem cannot do that, it falls back to a plain replacing move.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Clearing temp tells finally that the file was moved and there is nothing to clean
            // up.
            temp = null;
        }
        catch (IOException ex) {
            // Best-effort: a failure to persist the stamp is only reported, never rethrown.
            if (warnings != null) {
                warnings.accept("ReplayCore could not persist the licence grace stamp at " + file
                        + " (" + ex.getMessage() + "); a brief future cloud outage may stop recording sooner.");
            }
        }
        finally {
            // Removes a leftover temp file after a failed write or move; a failure to delete it is
            // ignored.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    /** Remove any persisted grace stamp. */
    public void delete() {
        try {
            Files.deleteIfExists(file);
        }
        catch (IOException ignored) {
        }
    }

    /**
     * One parsed stamp: the epoch-millisecond time of the last success and the fingerprint it was
     * recorded for.
     */
    public static final class GraceStamp {

        private final long lastOkMillis;
        private final String fingerprint;

        public GraceStamp(long lastOkMillis, String fingerprint) {
            this.lastOkMillis = lastOkMillis;
            this.fingerprint = fingerprint;
        }

        public long getLastOkMillis() {
            return lastOkMillis;
        }

        public String getFingerprint() {
            return fingerprint;
        }
    }
}
