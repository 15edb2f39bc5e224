/*
 * Appends at most cap items from a collection to a caller's list and returns how many were left
 * out, with replay metadata ranked by UUID and entity definitions by entity id. Both public
 * methods share selectTopBy and differ only in the comparator.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class CandidateCapper {
    private static final Comparator<ReplayMetadata> candidateOrder = Comparator.comparing(ReplayMetadata::getUuid);
    private static final Comparator<EntityDefinition> slotOrder = Comparator.comparingInt(EntityDefinition::getEntityId);

    private CandidateCapper() {
    }

    public static int selectTopCandidates(Collection<ReplayMetadata> candidates,
                                          List<ReplayMetadata> destination,
                                          int cap) {
        return selectTopBy(candidates, destination, cap, candidateOrder);
    }

    public static int selectTopSlots(Collection<EntityDefinition> candidates,
                                     List<EntityDefinition> destination,
                                     int cap) {
        return selectTopBy(candidates, destination, cap, slotOrder);
    }

    private static <T> int selectTopBy(Collection<T> candidates,
                                       List<T> destination,
                                       int cap,
                                       Comparator<T> comparator) {
        if (candidates == null) {
            throw new IllegalArgumentException("candidates must not be null");
        }
        if (destination == null) {
            throw new IllegalArgumentException("destination must not be null");
        }
        if (cap < 0) {
            throw new IllegalArgumentException("cap must be >= 0");
        }
        // Within the cap, items are appended in the collection's own iteration order, unsorted,
        // and 0 is returned. Otherwise the lowest cap items after an ascending sort are kept: 5
        // items with cap 3 append the 3 smallest and return 2. The destination is appended to,
        // never cleared.
        int total = candidates.size();
        if (total <= cap) {
            destination.addAll(candidates);
            return 0;
        }
        ArrayList<T> ordered = new ArrayList<>(candidates);
        ordered.sort(comparator);
        for (int i = 0; i < cap; i++) {
            destination.add(ordered.get(i));
        }
        return total - cap;
    }
}
