package uk.co.pridenia.replaycore.internal.modern;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable description of a path and the subject UUIDs associated with it.
 * The subject set is copied in insertion order and cannot be modified.
 */
public final class ReplayIndex {

    private final Path path;
    private final Set<UUID> subjects;
    private final int limit;
    private final boolean partial;
    private final boolean sealed;

    ReplayIndex(Path path, Set<UUID> subjects, int limit, boolean partial) {
        this.path = path;
        // The subjects are copied before wrapping, so later changes to the caller's set do not
        // show here. A null set throws.
        this.subjects = Collections.unmodifiableSet(new LinkedHashSet<>(subjects));
        this.limit = limit;
        this.partial = partial;
        // Every instance built by this constructor is sealed.
        this.sealed = true;
    }

    public Path getPath() {
        return this.path;
    }

    public Set<UUID> getSubjects() {
        return this.subjects;
    }

    public int getLimit() {
        return this.limit;
    }

    public boolean isPartial() {
        return this.partial;
    }

    public boolean isSealed() {
        return this.sealed;
    }
}
