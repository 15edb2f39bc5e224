/*
 * Holds eight positive limits, record counts and byte totals, for ordinary and priority
 * external-subject data at scope and global level. The constructor rejects any non-positive value.
 * It also rejects any global limit smaller than its scope counterpart, so in a valid instance one
 * scope can reach its own cap without exceeding the global one.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class ExternalSubjectLimits {
    /**
     * Ordinary limits are 512 records and 2,097,152 bytes per scope, and 4,096 records and
     * 8,388,608 bytes globally. Priority limits are 1,024 records and 3,500,000 bytes per scope,
     * and 8,192 records and 20,971,520 bytes globally. These values pass every constructor check.
     */
    public static final ExternalSubjectLimits DEFAULT = new ExternalSubjectLimits(
            512, 2L << 20, 4096, 8L << 20,
            1024, 3_500_000L, 8192, 20L << 20);

    /**
     * Package-private and final, so code in the package reads them directly and they cannot change
     * after construction.
     */
    final int scopeOrdinaryRecords;
    final long scopeOrdinaryBytes;
    final int globalOrdinaryRecords;
    final long globalOrdinaryBytes;
    final int scopePriorityRecords;
    final long scopePriorityBytes;
    final int globalPriorityRecords;
    final long globalPriorityBytes;

    public ExternalSubjectLimits(int scopeOrdinaryRecords,
                                 long scopeOrdinaryBytes,
                                 int globalOrdinaryRecords,
                                 long globalOrdinaryBytes,
                                 int scopePriorityRecords,
                                 long scopePriorityBytes,
                                 int globalPriorityRecords,
                                 long globalPriorityBytes) {
        requirePositive(scopeOrdinaryRecords, "scopeOrdinaryRecords");
        requirePositive(scopeOrdinaryBytes, "scopeOrdinaryBytes");
        requirePositive(globalOrdinaryRecords, "globalOrdinaryRecords");
        requirePositive(globalOrdinaryBytes, "globalOrdinaryBytes");
        requirePositive(scopePriorityRecords, "scopePriorityRecords");
        requirePositive(scopePriorityBytes, "scopePriorityBytes");
        requirePositive(globalPriorityRecords, "globalPriorityRecords");
        requirePositive(globalPriorityBytes, "globalPriorityBytes");
        // Example: a scope ordinary byte limit of 4,000,000 with a global limit of 2,000,000
        // throws here, even though both values are positive.
        if (globalOrdinaryRecords < scopeOrdinaryRecords
                || globalOrdinaryBytes < scopeOrdinaryBytes
                || globalPriorityRecords < scopePriorityRecords
                || globalPriorityBytes < scopePriorityBytes) {
            throw new IllegalArgumentException("global external-subject limits must cover one scope");
        }
        this.scopeOrdinaryRecords = scopeOrdinaryRecords;
        this.scopeOrdinaryBytes = scopeOrdinaryBytes;
        this.globalOrdinaryRecords = globalOrdinaryRecords;
        this.globalOrdinaryBytes = globalOrdinaryBytes;
        this.scopePriorityRecords = scopePriorityRecords;
        this.scopePriorityBytes = scopePriorityBytes;
        this.globalPriorityRecords = globalPriorityRecords;
        this.globalPriorityBytes = globalPriorityBytes;
    }

    /**
     * Takes a long so int and long limits share one check; zero and negative values fail.
     */
    private static void requirePositive(long value, String name) {
        if (value < 1L) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }
}
