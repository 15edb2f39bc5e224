package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.Optional;

/**
 * An item held or worn by an external subject.
 */
public final class ExternalSubjectItem {
    private final String itemKey;
    private final int count;
    private final String encodedState;

    /**
     * @param itemKey namespaced item key, e.g. "minecraft:diamond_sword", non-null
     * @param count stack size
     * @param encodedState opaque encoded item state (components, NBT); may be null
     */
    public ExternalSubjectItem(final String itemKey, final int count, final String encodedState) {
        this.itemKey = Objects.requireNonNull(itemKey, "itemKey must not be null");
        this.count = count;
        this.encodedState = encodedState;
    }

    public String itemKey() {
        return itemKey;
    }

    public int count() {
        return count;
    }

    public Optional<String> encodedState() {
        return Optional.ofNullable(encodedState);
    }
}
