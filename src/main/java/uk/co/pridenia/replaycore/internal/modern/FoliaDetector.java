package uk.co.pridenia.replaycore.internal.modern;

/**
 * Detects whether the running server is <strong>Folia</strong>, by checking whether
 * {@link #REGIONIZED_CLASS_NAME} can be found, so the platform factory can pick the matching
 * {@link TaskScheduler}.
 */
public final class FoliaDetector {

    /** The binary name of the Folia-only class whose presence marks a Folia server. */
    static final String REGIONIZED_CLASS_NAME = "io.papermc.paper.threadedregions.RegionizedServer";

    /**
     * The same class as a classloader resource path, used as the fallback in {@link #isFoliaOn}
     * when the class cannot be loaded.
     */
    static final String REGIONIZED_CLASS_RESOURCE = "io/papermc/paper/threadedregions/RegionizedServer.class";

    private FoliaDetector() {
    }

    /**
     * Determine whether the running server is Folia, probing this class's own classloader.
     *
     * @return {@code true} on a Folia server, {@code false} otherwise
     */
    public static boolean isFolia() {
        // Probes this class's own loader, not the thread context loader.
        ClassLoader loader = FoliaDetector.class.getClassLoader();
        return isFoliaOn(loader);
    }

    /**
     * Determine whether Folia's threaded-regions class is visible from the given classloader.
     *
     * @param loader the classloader to probe; {@code null} yields {@code false}
     * @return {@code true} when the class can be loaded or its class file found from {@code loader}
     */
    static boolean isFoliaOn(ClassLoader loader) {
        // A null loader is treated as not Folia rather than meaning the bootstrap loader.
        if (loader == null) {
            return false;
        }
        try {
            // initialize=false: we need only its presence, never its static initializer.
            Class.forName(REGIONIZED_CLASS_NAME, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
            // Fall back to looking for the class file itself.
            try {
                // This finds the class file without loading it.
                return loader.getResource(REGIONIZED_CLASS_RESOURCE) != null;
            } catch (SecurityException ignoredResource) {
                // If both probes are refused, the answer is not Folia.
                return false;
            }
        }
    }
}
