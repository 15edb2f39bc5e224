package uk.co.pridenia.replaycore.recorder.core.privacy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.pridenia.replaycore.api.plugin.CaptureVisibility;

/**
 * Mutable table of per-subject privacy overrides.
 *
 * <p>Default behaviour is permissive: a subject that has never been registered resolves
 * {@link CaptureVisibility#VISIBLE}. Only entries registered with a non-VISIBLE
 * {@link CaptureVisibility} are stored, so an {@code update} with VISIBLE simply removes the
 * entry.
 *
 * <p>Thread-safe: backed by a {@link ConcurrentHashMap}; entries are immutable snapshots so
 * callers never observe a partially-updated row.
 */
public final class SubjectPrivacyRegistry {
    /**
     * Holds only non-VISIBLE entries, so its size equals the number of active overrides.
     */
    private final ConcurrentHashMap<UUID, Entry> overrides = new ConcurrentHashMap<>();

    /**
     * Apply or clear an override for {@code uuid}.
     *
     * <p>Passing {@link CaptureVisibility#VISIBLE} deletes any existing entry — the default
     * permissive state is the absence of a row.
     *
     * @return {@code false} when {@code uuid} or {@code visibility} is {@code null}, otherwise
     *         {@code true}
     */
    public boolean update(UUID uuid, String canonicalName, String displayName, CaptureVisibility visibility,
                          Map<String, String> metadata) {
        if (uuid == null || visibility == null) {
            return false;
        }
        if (visibility == CaptureVisibility.VISIBLE) {
            // Returning to VISIBLE also drops the names and metadata. Afterwards displayNameOf and
            // canonicalNameOf return null, and metadataOf returns an empty map.
            overrides.remove(uuid);
            return true;
        }
        // The metadata is copied when stored, so later changes to the caller's map do not reach
        // the entry. Readers receive an unmodifiable view.
        Map<String, String> safeMetadata = metadata == null || metadata.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(metadata));
        // Each update replaces the whole entry. Earlier metadata or names are not merged, so pass
        // the complete set every time.
        overrides.put(uuid, new Entry(canonicalName, displayName, visibility, safeMetadata));
        return true;
    }

    /** Forget any policy held for {@code uuid}; the subject resolves VISIBLE again. */
    public void clear(UUID uuid) {
        if (uuid != null) {
            overrides.remove(uuid);
        }
    }

    /** Visibility for {@code uuid}; VISIBLE when no override is registered or uuid is null. */
    public CaptureVisibility visibilityOf(UUID uuid) {
        if (uuid == null) {
            return CaptureVisibility.VISIBLE;
        }
        // A single get reads one immutable entry, so its fields always come from the same update.
        Entry entry = overrides.get(uuid);
        return entry == null ? CaptureVisibility.VISIBLE : entry.visibility;
    }

    /** Configured display name for {@code uuid}, or {@code null} when nothing is registered. */
    public String displayNameOf(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Entry entry = overrides.get(uuid);
        return entry == null ? null : entry.displayName;
    }

    /** Configured stable key for {@code uuid}, or {@code null} when nothing is registered. */
    public String canonicalNameOf(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Entry entry = overrides.get(uuid);
        return entry == null ? null : entry.canonicalName;
    }

    /** Free-form metadata registered for {@code uuid}; empty map when nothing is registered. */
    public Map<String, String> metadataOf(UUID uuid) {
        if (uuid == null) {
            return Collections.emptyMap();
        }
        Entry entry = overrides.get(uuid);
        return entry == null ? Collections.emptyMap() : entry.metadata;
    }

    /** Live override count. */
    public int size() {
        // While updates run on other threads, this count may already be out of date when it is
        // read.
        return overrides.size();
    }

    /**
     * All fields are final and set only in the constructor, so an entry never changes once it is
     * in the map.
     */
    private static final class Entry {
        private final String canonicalName;
        private final String displayName;
        private final CaptureVisibility visibility;
        private final Map<String, String> metadata;

        /**
         * The names are stored as given and may be null. The lookups return them unchanged.
         */
        private Entry(String canonicalName, String displayName, CaptureVisibility visibility, Map<String, String> metadata) {
            this.canonicalName = canonicalName;
            this.displayName = displayName;
            this.visibility = visibility;
            this.metadata = metadata;
        }
    }
}
