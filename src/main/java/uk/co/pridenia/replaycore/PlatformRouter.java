package uk.co.pridenia.replaycore;

/**
 * Decides which capture "lane" ReplayCore should use, based on the detected
 * server capabilities.
 *
 * <h2>Two lanes, one decision point</h2>
 * ReplayCore has a modern capture runtime for flattened (1.13+) and Folia servers
 * and a separate legacy runtime for older server lines. This class is the single
 * place that chooses between them, so the rest of the plugin never has to ask
 * "what version am I on?".
 *
 * <h2>Current behaviour</h2>
 * Folia and flattened servers select
 * {@code uk.co.pridenia.replaycore.recorder.modern.ModernRecorderRuntime}; every other
 * server selects the legacy runtime. The detected {@link ModernBand} is only reported and
 * does not change the selection.
 *
 * <p>Selection is by class name only, so this class does not link either runtime class;
 * the caller loads the chosen one reflectively.
 */
public final class PlatformRouter {

    /** The modern runtime, selected for Folia and flattened servers. */
    public static final String MODERN_RUNTIME_CLASS =
            "uk.co.pridenia.replaycore.recorder.modern.ModernRecorderRuntime";

    /** Modern runtime class name of the second band; never returned by {@link #selectRuntimeClassName}. */
    public static final String MODERN_B_RUNTIME_CLASS =
            "uk.co.pridenia.replaycore.recorder.modern.mcb.ModernRecorderRuntime";

    /** Modern runtime class name of the third band; never returned by {@link #selectRuntimeClassName}. */
    public static final String MODERN_C_RUNTIME_CLASS =
            "uk.co.pridenia.replaycore.recorder.modern.mcc.ModernRecorderRuntime";

    /** Runtime selected for servers that are neither Folia nor flattened. */
    public static final String LEGACY_RUNTIME_CLASS =
            "uk.co.pridenia.replaycore.recorder.legacy.LegacyRecorderRuntime";

    /**
     * Paper-only classes probed by {@link #hasPaperApi(ClassLoader)} to decide whether Paper-only capture
     * APIs are available. A server missing all of these (e.g. Spigot/CraftBukkit) is treated as Spigot.
     */
    public static final String[] PAPER_MARKER_CLASSES = {
            "io.papermc.paper.configuration.GlobalConfiguration",
            "com.destroystokyo.paper.PaperConfig",                // Paper's original configuration class
            "com.destroystokyo.paper.ParticleBuilder"             // Paper's particle API
    };

    /**
     * Static helpers only; this class is never instantiated.
     */
    private PlatformRouter() { }

    /**
     * The immutable capability snapshot the router decides on.
     */
    public static final class Capabilities {
        private final boolean folia;
        private final boolean flattenedBlockModel;
        private final int minecraftMajor;
        private final int minecraftMinor;
        private final int minecraftPatch;

        public Capabilities(final boolean folia, final boolean flattenedBlockModel) {
            // All three version components are 0, so selectModernBand treats snapshots built this
            // way as unparsed and returns MODERN_A.
            this(folia, flattenedBlockModel, 0, 0, 0);
        }

        /**
         * Full capability snapshot including the detected Minecraft version, decomposed into
         * {@code major.minor.patch} so the modern band can be chosen numerically (a string compare
         * would mis-order {@code 1.21.10} vs {@code 1.21.9}). A {@code 0} major component means the
         * version could not be parsed; it selects the baseline modern band.
         */
        public Capabilities(final boolean folia, final boolean flattenedBlockModel,
                            final int minecraftMajor, final int minecraftMinor, final int minecraftPatch) {
            this.folia = folia;
            this.flattenedBlockModel = flattenedBlockModel;
            this.minecraftMajor = minecraftMajor;
            this.minecraftMinor = minecraftMinor;
            this.minecraftPatch = minecraftPatch;
        }

        /** {@code true} when the server is Folia (regionised multithreading). */
        public boolean isFolia() {
            return folia;
        }

        /**
         * {@code true} when the server uses the flattened (modern) block data model the
         * {@code recorder.modern} recorder relies on.
         */
        public boolean isFlattenedBlockModel() {
            return flattenedBlockModel;
        }

        /** Detected Minecraft major version (the leading number), or {@code 0} if unparsed. */
        public int getMinecraftMajor() {
            return minecraftMajor;
        }

        /** Detected Minecraft patch version (the third number), or {@code 0} if unparsed. */
        public int getMinecraftPatch() {
            return minecraftPatch;
        }

        /** Detected Minecraft minor version (the second number), or {@code 0} if unparsed. */
        public int getMinecraftMinor() {
            return minecraftMinor;
        }

        @Override
        public String toString() {
            return "Capabilities{folia=" + folia
                    + ", flattenedBlockModel=" + flattenedBlockModel
                    + ", minecraftVersion=" + minecraftMajor + "." + minecraftMinor + "." + minecraftPatch + '}';
        }
    }

    /**
     * Pure, side-effect-free lane selection, so every branch can be exercised without a live server.
     *
     * <p>Folia and flattened servers select {@link #MODERN_RUNTIME_CLASS}; all others select
     * {@link #LEGACY_RUNTIME_CLASS}.
     */
    public static String selectRuntimeClassName(final Capabilities capabilities) {
        if (capabilities == null) {
            throw new NullPointerException("capabilities");
        }
        // Folia wins before the flattened check, so a Folia snapshot is modern even with
        // flattenedBlockModel false.
        if (capabilities.isFolia()) {
            return MODERN_RUNTIME_CLASS;
        }
        // The modern capture path reads Bukkit block data directly.
        if (capabilities.isFlattenedBlockModel()) {
            return MODERN_RUNTIME_CLASS;
        }
        // Anything neither Folia nor flattened is legacy; the version numbers never affect this
        // choice.
        return LEGACY_RUNTIME_CLASS;
    }

    /**
     * Parse a Bukkit-style Minecraft version string into {@code {major, minor, patch}}.
     * Accepts shapes such as:
     * <ul>
     *   <li>{@code 1.21.11-R0.1-SNAPSHOT} (Paper/CraftBukkit {@code getBukkitVersion()})</li>
     *   <li>{@code 1.21.11} (a Bukkit API version string)</li>
     *   <li>{@code 1.21} (a release with no patch component)</li>
     * </ul>
     * The part before the first {@code -} is the numeric version. Missing or non-numeric components
     * are treated as {@code 0} rather than throwing, so an unexpected fork string degrades gracefully
     * (it then selects the baseline modern band via {@link #selectModernBand}).
     *
     * @param rawVersion the version string from the server, may be {@code null}
     * @return an int array {@code {major, minor, patch}}, zero-filled where unparsed
     */
    public static int[] parseMinecraftVersion(final String rawVersion) {
        final int[] out = {0, 0, 0};
        if (rawVersion == null) {
            return out;
        }
        final String trimmed = rawVersion.trim();
        if (trimmed.isEmpty()) {
            return out;
        }
        // Strip the -R0.1-SNAPSHOT / -pre / fork suffix: the numeric version is before the first '-'.
        final int dash = trimmed.indexOf('-');
        // Only a dash after index 0 strips a suffix; a string starting with '-' is kept whole, so
        // its first component can parse negative, which selectModernBand treats as unparsed.
        final String numeric = dash > 0 ? trimmed.substring(0, dash) : trimmed;
        // Split on literal dots; "1.21" yields two parts, so patch stays 0, and parts beyond the
        // third are ignored by the loop bound.
        final String[] parts = numeric.split("\\.");
        for (int i = 0; i < parts.length && i < out.length; i++) {
            try {
                // Example: "1.21.11-R0.1-SNAPSHOT" gives {1, 21, 11}; "1.x.3" gives {1, 0, 0}
                // because the first bad part stops parsing.
                out[i] = Integer.parseInt(parts[i].trim());
            } catch (final NumberFormatException ignored) {
                // Leave this and any later component at its default 0.
                break;
            }
        }
        return out;
    }

    /**
     * Which modern capability band a detected Minecraft version falls in. The band is only
     * reported; {@link #selectRuntimeClassName} does not depend on it.
     */
    public enum ModernBand {
        /** Unparsed versions and 1.0 through 1.21.5. */
        MODERN_A,
        /** 1.21.6 up to, but not including, major version 26. */
        MODERN_B,
        /** Major version 26 and later. */
        MODERN_C,
    }

    /**
     * Classify a detected Minecraft version into a {@link ModernBand}.
     *
     * <ul>
     *   <li>{@code 1.0} through {@code 1.21.5} → {@link ModernBand#MODERN_A}.</li>
     *   <li>{@code 1.21.6} through the pre-26 line → {@link ModernBand#MODERN_B}.</li>
     *   <li>Any 26.x or later line → {@link ModernBand#MODERN_C}.</li>
     *   <li>An unparsed/zero version → {@link ModernBand#MODERN_A}, the conservative baseline,
     *       so an unknown fork never picks a later band.</li>
     * </ul>
     *
     * <p>This is pure and unit-testable; it never touches a live server.
     *
     * @param capabilities a capability snapshot carrying the parsed major/minor/patch
     * @return the band for routing/observability
     */
    public static ModernBand selectModernBand(final Capabilities capabilities) {
        if (capabilities == null) {
            throw new NullPointerException("capabilities");
        }
        final int major = capabilities.getMinecraftMajor();
        final int minor = capabilities.getMinecraftMinor();
        final int patch = capabilities.getMinecraftPatch();
        // Unparsed (defaults) → conservative baseline.
        if (major <= 0) {
            return ModernBand.MODERN_A;
        }
        // 26.x and later form the third band.
        if (major >= 26) {
            return ModernBand.MODERN_C;
        }
        // Below 26: ≤1.21.5 is the first band; 1.21.6 onwards is the second.
        final boolean atOrBelow1215 = major <= 1 && minor <= 21 && !(minor == 21 && patch >= 6);
        return atOrBelow1215 ? ModernBand.MODERN_A : ModernBand.MODERN_B;
    }

    /**
     * Whether the supplied class loader resolves any of the Paper-only marker classes. The classes
     * are probed with {@code initialize=false}, so probing never runs a class initialiser.
     */
    public static boolean hasPaperApi(final ClassLoader classLoader) {
        if (classLoader == null) {
            throw new NullPointerException("classLoader");
        }
        // Probes stop at the first marker found, so the array order only changes how many lookups
        // run; an empty array returns false.
        for (final String marker : PAPER_MARKER_CLASSES) {
            try {
                // initialize=false loads without running static initialisers on the server's
                // classes.
                Class.forName(marker, false, classLoader);
                return true;
            } catch (final ClassNotFoundException | LinkageError ignored) {
                // Marker absent on this classpath; try the next one.
            }
        }
        return false;
    }
}
