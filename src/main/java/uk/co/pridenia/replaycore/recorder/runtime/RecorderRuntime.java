package uk.co.pridenia.replaycore.recorder.runtime;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A recorder runtime that {@code replaycore} starts and stops.
 */
public interface RecorderRuntime {

    /** Starts capturing; returns whether the runtime is active and operational. */
    boolean start();

    /** Stops capturing and releases its resources. */
    void stop();

    /**
     * Registers the listener that applies managed-configuration updates.
     * The default is a no-op.
     */
    default void setManagedConfigurationListener(final Consumer<Map<String, Object>> listener) {
    }

    /**
     * Supplies the managed-configuration {@code messages} block. The default is a no-op.
     */
    default void setManagedConfigurationImportMessages(final Map<String, Object> messages) {
    }

    /**
     * Supplies the managed-configuration {@code menus} block and the flat paths of any fields
     * omitted at import. The default is a no-op.
     */
    default void setManagedConfigurationImportMenus(final Map<String, Object> menus, final Collection<String> omittedPaths) {
    }
}
