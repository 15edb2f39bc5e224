/*
 * Holds an immutable category id and display name, both trimmed and required to be non-blank, and
 * compares keys by value so they work as map keys and set members; TriggerTracker builds them to
 * report which categories have open triggers.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Objects;

public final class CategoryKey {

    private final String id;
    private final String name;

    public CategoryKey(String id, String name) {
        // Null becomes empty before trimming, so null, empty and whitespace-only arguments all
        // fail the same blank check below.
        String normalizedId = id == null ? "" : id.trim();
        String normalizedName = name == null ? "" : name.trim();
        if (normalizedId.isEmpty()) {
            throw new IllegalArgumentException("category id must not be blank");
        }
        if (normalizedName.isEmpty()) {
            throw new IllegalArgumentException("category name must not be blank");
        }
        this.id = normalizedId;
        this.name = normalizedName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CategoryKey)) {
            return false;
        }
        CategoryKey other = (CategoryKey) o;
        return id.equals(other.id) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
