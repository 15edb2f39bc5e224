/*
 * Estimates the retained size of one external subject's metadata, equipment, effects and
 * presentation, and checks whether replacing a retained entry keeps a running total within a byte
 * budget. estimateSize charges a fixed base plus per-entry constants and four bytes per string
 * character, capping at Long.MAX_VALUE instead of overflowing. fitsWithin compares a replacement
 * estimate against the room left once the existing entry is taken out.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEffect;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectItem;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.SubjectEffects;
import uk.co.pridenia.replaycore.api.plugin.SubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.SubjectMetadata;

final class ExternalSubjectBudget {

    /**
     * 3,145,728 bytes (three MiB), used by the three-argument fitsWithin.
     */
    static final long DEFAULT_BUDGET_BYTES = 3L << 20;

    private ExternalSubjectBudget() {
    }

    /**
     * Starts at 2,048 and adds 64 per metadata entry, 128 per equipment slot and per effect, 256
     * for presentation names, 160 if a profile UUID is present and 128 for a skin, each plus its
     * strings. Example: empty metadata, equipment and effects, a 5-char profile name, a 3-char
     * display name and no UUID or skin give 2,048 + 256 + 20 + 12 = 2,336.
     */
    static long estimateSize(SubjectMetadata metadata,
                             SubjectEquipment equipment,
                             SubjectEffects effects,
                             ExternalSubjectPresentation presentation) {
        long size = 2048L;
        for (var entry : metadata.values().entrySet()) {
            size = saturatingAdd(size, 64L + estimateStringSize(entry.getKey())
                    + estimateStringSize(entry.getValue()));
        }
        for (var entry : equipment.slots().entrySet()) {
            ExternalSubjectItem item = entry.getValue();
            size = saturatingAdd(size, 128L + estimateStringSize(entry.getKey().name())
                    + estimateStringSize(item.itemKey()));
            if (item.encodedState().isPresent()) {
                size = saturatingAdd(size, estimateStringSize(item.encodedState().get()));
            }
        }
        for (ExternalSubjectEffect effect : effects.values()) {
            size = saturatingAdd(size, 128L + estimateStringSize(effect.effectKey()));
        }
        size = saturatingAdd(size, 256L + estimateStringSize(presentation.profileName())
                + estimateStringSize(presentation.displayName()));
        if (presentation.profileUuid().isPresent()) {
            size = saturatingAdd(size, 160L);
        }
        if (presentation.skin().isPresent()) {
            var skin = presentation.skin().get();
            size = saturatingAdd(size, 128L + estimateStringSize(skin.value())
                    + estimateStringSize(skin.signature()));
        }
        return size;
    }

    static boolean fitsWithin(long currentRetainedBytes,
                              long existingBytes,
                              long replacementBytes) {
        return fitsWithin(currentRetainedBytes, existingBytes, replacementBytes, DEFAULT_BUDGET_BYTES);
    }

    // Whether swapping existingBytes for replacementBytes keeps the retained total within budgetBytes.
    static boolean fitsWithin(long currentRetainedBytes,
                              long existingBytes,
                              long replacementBytes,
                              long budgetBytes) {
        // Any negative input is rejected outright rather than treated as zero.
        if (currentRetainedBytes < 0L || existingBytes < 0L || replacementBytes < 0L) {
            return false;
        }
        long nonReplacementBytes = currentRetainedBytes - existingBytes;
        // Comparing against the budget minus the rest, rather than adding replacementBytes to the
        // rest, keeps a very large replacement from overflowing the sum. Example with the default
        // budget: 3,000,000 retained, 500,000 existing and 600,000 replacement leave 2,500,000 for
        // the other entries and room for 645,728, so the replacement fits. An existing size larger
        // than the retained total fails the first test.
        return nonReplacementBytes >= 0L && replacementBytes <= budgetBytes - nonReplacementBytes;
    }

    private static long estimateStringSize(String value) {
        // Four bytes per char, and null counts as zero, so "abc" costs 12.
        return value == null ? 0L : 4L * value.length();
    }

    private static long saturatingAdd(long left, long right) {
        // Expects non-negative operands, which every caller here passes; returns Long.MAX_VALUE
        // whenever left + right would exceed it.
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
