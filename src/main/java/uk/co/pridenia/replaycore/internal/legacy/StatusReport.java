package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable server state summary for {@code /replaycore status}.
 *
 * <p>This class only assembles and formats; it performs no network or
 * gameplay-API access, so it is safe to produce on any thread the caller
 * chooses.
 */
public final class StatusReport {

    private final boolean recording;
    private final boolean cloudMode;
    private final String licence;
    private final String tenant;
    private final String serverId;
    private final int uploadQueue;
    private final long archiveSize;

    private StatusReport(final Builder builder) {
        this.recording = builder.recording;
        this.cloudMode = builder.cloudMode;
        // Text fields are trimmed, and null or blank values become "unknown".
        this.licence = orDefault(builder.licence, "unknown");
        this.tenant = orDefault(builder.tenant, "unknown");
        this.serverId = orDefault(builder.serverId, "unknown");
        // Negative counts and sizes are clamped to 0 rather than rejected.
        this.uploadQueue = Math.max(0, builder.uploadQueue);
        this.archiveSize = Math.max(0L, builder.archiveSize);
    }

    /** @return true while session recording is active. */
    public boolean isRecording() {
        return recording;
    }

    /** @return true when the plugin runs in cloud mode (uploads allowed). */
    public boolean isCloudMode() {
        return cloudMode;
    }

    /** @return licence id, or {@code "unknown"}. */
    public String getLicence() {
        return licence;
    }

    /** @return tenant binding, or {@code "unknown"}. */
    public String getTenant() {
        return tenant;
    }

    /** @return server id, or {@code "unknown"}. */
    public String getServerId() {
        return serverId;
    }

    /** @return number of archives queued for upload. */
    public int getUploadQueue() {
        return uploadQueue;
    }

    /** @return total archive size on disk in bytes. */
    public long getArchiveSize() {
        return archiveSize;
    }

    /**
     * Formats the report as chat lines.
     */
    public List<String> describe() {
        final List<String> lines = new ArrayList<>();
        lines.add("Recording: " + (recording ? "active" : "stopped"));
        lines.add("Mode: " + (cloudMode ? "cloud (uploads enabled)" : "local-only"));
        lines.add("Licence: " + licence);
        lines.add("Tenant: " + tenant);
        lines.add("Server id: " + serverId);
        lines.add("Upload queue: " + uploadQueue + " pending");
        lines.add("Archive size: " + formatBytes(archiveSize));
        return Collections.unmodifiableList(lines);
    }

    /**
     * Sums the size of the {@code *.replaycore} archive files directly under
     * {@code storageDirectory}. A missing directory or a listing error yields 0;
     * I/O errors on individual files are skipped (best-effort summary).
     */
    public static long directorySize(final Path storageDirectory) {
        if (storageDirectory == null || !Files.isDirectory(storageDirectory)) {
            return 0L;
        }
        long total = 0L;
        // The glob matches only files directly under the directory. Subdirectories are not
        // searched.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(storageDirectory, "*.replaycore")) {
            for (final Path file : files) {
                try {
                    // This skips entries that match the pattern but are not regular files, such as
                    // a directory named "x.replaycore".
                    if (Files.isRegularFile(file)) {
                        total += Files.size(file);
                    }
                } catch (final IOException ignored) {
                    // Best-effort figure: unreadable entries are skipped.
                }
            }
        } catch (final IOException ignored) {
            // A failure to open the listing discards any partial total and reports 0.
            return 0L;
        }
        return total;
    }

    /** Formats a byte count as KiB/MiB/GiB/TiB with one decimal. */
    public static String formatBytes(final long bytes) {
        // Values under 1024 are printed as whole bytes with no decimal.
        if (bytes < 1024L) {
            return bytes + " B";
        }
        final String[] units = {"KiB", "MiB", "GiB", "TiB"};
        double value = bytes;
        int unit = -1;
        // The value is divided at least once. For example, 1536 gives "1.5 KiB" and 1048576 gives
        // "1.0 MiB". Values beyond the TiB range stay in TiB, so 2^50 gives "1024.0 TiB".
        do {
            value /= 1024.0;
            unit++;
        } while (value >= 1024.0 && unit < units.length - 1);
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %s", value, units[unit]);
    }

    public static Builder builder() {
        return new Builder();
    }

    private static String orDefault(final String value, final String defaultValue) {
        // The stored value is the trimmed form, not the original string.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static final class Builder {

        private boolean recording;
        private boolean cloudMode;
        private String licence;
        private String tenant;
        private String serverId;
        private int uploadQueue;
        private long archiveSize;

        public Builder setRecording(final boolean recording) {
            this.recording = recording;
            return this;
        }

        public Builder setCloudMode(final boolean cloudMode) {
            this.cloudMode = cloudMode;
            return this;
        }

        public Builder setLicence(final String licence) {
            this.licence = licence;
            return this;
        }

        public Builder setTenant(final String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder setServerId(final String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder setUploadQueue(final int uploadQueue) {
            this.uploadQueue = uploadQueue;
            return this;
        }

        public Builder setArchiveSize(final long archiveSize) {
            this.archiveSize = archiveSize;
            return this;
        }

        /** Builds the report; null/blank text fields fall back to "unknown". */
        public StatusReport build() {
            return new StatusReport(this);
        }
    }
}
