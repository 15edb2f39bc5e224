/*
 * Immutable set of eight external-subject queue ceilings: a record count and a byte count for
 * ordinary records and for priority records, each given per scope and globally. The public
 * constructor rejects any non-positive value and any global ceiling smaller than its matching
 * per-scope one. Every built instance therefore has positive limits, with each global limit at
 * least its scope limit. The fields are package-private and have no getters.
 */
package uk.co.pridenia.replaycore.internal.modern;

/**
 * External-subject queue ceilings, per scope and global.
 */
public final class ExternalSubjectLimits {

    /**
     * Shared defaults in constructor order: per-scope ordinary 512 records and 2 MiB; global
     * ordinary 4,096 records and 8 MiB; per-scope priority 1,024 records and 3,500,000 bytes;
     * global priority 8,192 records and 20 MiB. Each global value covers its scope value, so
     * construction succeeds.
     */
    public static final ExternalSubjectLimits DEFAULT = new ExternalSubjectLimits(
        512, 2L * 1024L * 1024L,
        4096, 8L * 1024L * 1024L,
        1024, 3_500_000L, 8192, 20L * 1024L * 1024L);

    final int scopeOrdinaryRecords;

    final long scopeOrdinaryBytes;

    final int globalOrdinaryRecords;

    final long globalOrdinaryBytes;

    final int scopePriorityRecords;

    final long scopePriorityBytes;

    final int globalPriorityRecords;

    final long globalPriorityBytes;

    public ExternalSubjectLimits(int scopeOrdinaryRecords, long scopeOrdinaryBytes,
            int globalOrdinaryRecords, long globalOrdinaryBytes, int scopePriorityRecords,
            long scopePriorityBytes, int globalPriorityRecords, long globalPriorityBytes) {
        requirePositive(scopeOrdinaryRecords, "scopeOrdinaryRecords");
        requirePositive(scopeOrdinaryBytes, "scopeOrdinaryBytes");
        requirePositive(globalOrdinaryRecords, "globalOrdinaryRecords");
        requirePositive(globalOrdinaryBytes, "globalOrdinaryBytes");
        requirePositive(scopePriorityRecords, "scopePriorityRecords");
        requirePositive(scopePriorityBytes, "scopePriorityBytes");
        requirePositive(globalPriorityRecords, "globalPriorityRecords");
        requirePositive(globalPriorityBytes, "globalPriorityBytes");
        // Equality passes, so one scope may be allowed the whole global ceiling. For example,
        // global 4,096 records with scope 512 is accepted, while global 256 with scope 512 is
        // rejected.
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
     * Takes a long so int counts widen into it; zero and negatives fail with a message that names
     * the parameter.
     */
    private static void requirePositive(long value, String name) {
        if (value < 1) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }
}
