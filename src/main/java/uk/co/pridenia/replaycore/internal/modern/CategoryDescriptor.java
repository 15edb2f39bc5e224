package uk.co.pridenia.replaycore.internal.modern;

import java.util.Objects;

/**
 * Public identity of a trigger category: its stable id plus its human display
 * name, both trimmed and non-blank.
 */
public final class CategoryDescriptor {

    private final String id;
    private final String name;

    /**
     * @param id   the stable id (non-blank)
     * @param name the human display name (non-blank)
     */
    public CategoryDescriptor(String id, String name) {
        String cleanId = id == null ? "" : id.trim();
        String cleanName = name == null ? "" : name.trim();
        if (cleanId.isEmpty()) {
            throw new IllegalArgumentException("category id must not be blank");
        }
        if (cleanName.isEmpty()) {
            throw new IllegalArgumentException("category name must not be blank");
        }
        this.id = cleanId;
        this.name = cleanName;
    }

    /** @return the stable id */
    public String id() {
        return id;
    }

    /** @return the human display name */
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CategoryDescriptor)) {
            return false;
        }
        CategoryDescriptor other = (CategoryDescriptor) o;
        return id.equals(other.id) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
