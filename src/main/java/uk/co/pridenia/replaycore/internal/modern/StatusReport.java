package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read-only view backing {@code /replaycore status}: a snapshot of what the
 * plugin is doing, taken at one instant, never a live handle.
 *
 * <p>Blank or unset text fields read {@code "unknown"}; negative counts are
 * clamped to zero.</p>
 */
public final class StatusReport {

    private final boolean active;
    private final boolean cloud;
    private final String licence;
    private final String tenant;
    private final String serverId;
    private final int queueDepth;
    private final long archiveBytes;

    private StatusReport(Builder builder) {
        this.active = builder.active;
        this.cloud = builder.cloud;
        this.licence = orDefault(builder.licence, "unknown");
        this.tenant = orDefault(builder.tenant, "unknown");
        this.serverId = orDefault(builder.serverId, "unknown");
        this.queueDepth = Math.max(0, builder.queueDepth);
        this.archiveBytes = Math.max(0L, builder.archiveBytes);
    }

    /** @return whether recording is currently active */
    public boolean isActive() {
        return active;
    }

    /** @return whether cloud uploads are enabled */
    public boolean isCloud() {
        return cloud;
    }

    /** @return the free-form licence marker, or {@code "unknown"} */
    public String getLicence() {
        return licence;
    }

    /** @return the free-form tenant id, or {@code "unknown"} */
    public String getTenant() {
        return tenant;
    }

    /** @return the configured server id, or {@code "unknown"} */
    public String getServerId() {
        return serverId;
    }

    /** @return the number of replays waiting to upload */
    public int getQueueDepth() {
        return queueDepth;
    }

    /** @return the combined size of the local {@code .replaycore} archive, in bytes */
    public long getArchiveBytes() {
        return archiveBytes;
    }

    /**
     * Renders the status block as plain lines in a fixed order.
     *
     * @return the status lines, in display order
     */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("Recording: " + (active ? "active" : "stopped"));
        out.add("Mode: " + (cloud ? "cloud (uploads enabled)" : "local-only"));
        out.add("Licence: " + licence);
        out.add("Tenant: " + tenant);
        out.add("Server id: " + serverId);
        out.add("Upload queue: " + queueDepth + " pending");
        out.add("Archive size: " + formatBytes(archiveBytes));
        return Collections.unmodifiableList(out);
    }

    /**
     * Sums the sizes of the regular {@code .replaycore} files in {@code directory}.
     *
     * @param directory the local archive folder, or {@code null}
     * @return the combined size in bytes; {@code 0} when the folder is absent or unreadable
     */
    public static long archiveSize(Path directory) {
        if (directory == null || !Files.isDirectory(directory)) {
            return 0L;
        }
        long total = 0L;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.replaycore")) {
            for (Path child : stream) {
                try {
                    if (Files.isRegularFile(child)) {
                        total += Files.size(child);
                    }
                } catch (IOException ignored) {
                    // An unreadable archive is skipped rather than failing the report.
                }
            }
        } catch (IOException e) {
            return 0L;
        }
        return total;
    }

    /**
     * Renders a byte count as a short human figure, binary scaled and one
     * decimal place for anything past the plain-byte range.
     *
     * @param bytes a non-negative byte count
     * @return the formatted size
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KiB", "MiB", "GiB", "TiB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024.0;
            unit++;
        } while (value >= 1024.0 && unit < units.length - 1);
        return String.format("%.1f %s", value, units[unit]);
    }

    /**
     * Starts building a report.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /** Builder for {@link StatusReport}; every field defaults to the inert value. */
    public static final class Builder {
        private boolean active;
        private boolean cloud;
        private String licence;
        private String tenant;
        private String serverId;
        private int queueDepth;
        private long archiveBytes;

        /** @param value whether recording is active */
        public Builder setActive(boolean value) {
            this.active = value;
            return this;
        }

        /** @param value whether cloud uploads are enabled */
        public Builder setCloud(boolean value) {
            this.cloud = value;
            return this;
        }

        /** @param value the licence marker, or {@code null} for {@code "unknown"} */
        public Builder setLicence(String value) {
            this.licence = value;
            return this;
        }

        /** @param value the tenant id, or {@code null} for {@code "unknown"} */
        public Builder setTenant(String value) {
            this.tenant = value;
            return this;
        }

        /** @param value the server id, or {@code null} for {@code "unknown"} */
        public Builder setServerId(String value) {
            this.serverId = value;
            return this;
        }

        /** @param value the number of replays waiting to upload */
        public Builder setQueueDepth(int value) {
            this.queueDepth = value;
            return this;
        }

        /** @param value the local archive size, in bytes */
        public Builder setArchiveBytes(long value) {
            this.archiveBytes = value;
            return this;
        }

        /**
         * Builds the report; unset strings fall back to {@code "unknown"}.
         *
         * @return a new report
         */
        public StatusReport build() {
            return new StatusReport(this);
        }
    }
}
