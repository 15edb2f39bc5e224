package uk.co.pridenia.replaycore.setup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Evaluates which of the required configuration values are set.
 *
 * <p>It decides what is still required, while {@link SetupCommand} decides how to present it.
 */
public final class SetupState {

    /** One checklist item. */
    public static final class Item {

        private final String field;
        private final boolean configured;
        private final String detail;

        public Item(final String field, final boolean configured, final String detail) {
            this.field = field;
            this.configured = configured;
            this.detail = detail;
        }

        public String field() {
            return field;
        }

        public boolean configured() {
            return configured;
        }

        public String detail() {
            return detail;
        }
    }

    private final boolean licenceConfigured;
    private final String serverName;

    public SetupState(final String licenceKey, final String serverName) {
        // Only whether a licence key is present is kept, never the key itself, so nothing built
        // here can reveal it.
        this.licenceConfigured = notBlank(licenceKey);
        // Null becomes empty and surrounding spaces are dropped, so the checklist shows the
        // trimmed name.
        this.serverName = serverName == null ? "" : serverName.trim();
    }

    public boolean ready() {
        // This is ready only when both a licence key and a non-blank server name are set.
        return licenceConfigured && notBlank(serverName);
    }

    /**
     * Items come in a fixed order, licence first, and use the same field names that the set
     * command accepts.
     */
    public List<Item> items() {
        final List<Item> items = new ArrayList<Item>(2);

        // The licence value itself is never shown, only whether it is set.
        items.add(new Item("license-key", licenceConfigured,
                licenceConfigured ? "set (kept secret)" : "not set yet"));
        items.add(new Item("server-name", notBlank(serverName),
                notBlank(serverName) ? serverName : "not set yet"));
        return Collections.unmodifiableList(items);
    }

    private static boolean notBlank(final String value) {
        return value != null && !value.trim().isEmpty();
    }
}
