/*
 * Describes one WAL segment found by the startup directory scan, which WriteAheadLog hands to the
 * recovery listener: its path, the session ids it holds, a count and whether it was truncated.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class RecoveryCandidate {
    private final Path path;
    private final Set<UUID> uuids;
    private final int count;
    private final boolean truncated;
    private final boolean sealed;

    RecoveryCandidate(Path path, Set<UUID> uuids, int count, boolean truncated) {
        this.path = path;
        // Copies the ids into an unmodifiable set that keeps their order, so later changes to the
        // caller's set do not show here.
        this.uuids = Collections.unmodifiableSet(new LinkedHashSet<>(uuids));
        this.count = count;
        this.truncated = truncated;
        // Every instance is sealed.
        this.sealed = true;
    }

    public Path getPath() {
        return path;
    }

    public Set<UUID> getUuids() {
        return uuids;
    }

    public int getCount() {
        return count;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public boolean isSealed() {
        return sealed;
    }
}
