/*
 * Gives an upper-bound byte estimate for one subject's metadata, equipment, effects and
 * presentation. It also tests whether replacing a subject's old estimate with a new one keeps a
 * running total within a budget, 3 MiB by default. Strings count four bytes per char, fixed
 * allowances cover each entry, and sums saturate at Long.MAX_VALUE, so a huge subject reads as
 * over budget instead of wrapping negative.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Map;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEffect;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEquipmentSlot;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectItem;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.SignedTexture;
import uk.co.pridenia.replaycore.api.plugin.SubjectEffects;
import uk.co.pridenia.replaycore.api.plugin.SubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.SubjectMetadata;

/**
 * Conservatively estimates one subject's owned metadata and checks it
 * against a byte budget.
 */
final class SubjectSizeBudget {

    static final long DEFAULT_BUDGET_BYTES = 3L * 1024L * 1024L;

    private SubjectSizeBudget() {
    }

    /**
     * Starts from 2,048 bytes. Each metadata entry adds 64 plus its key and value, and each
     * equipment slot adds 128 plus slot name, item key and any encoded state. Each effect adds 128
     * plus its key. The presentation adds 256 plus both names, 160 more with a profile UUID, and
     * 128 plus the texture strings with a skin. Example: one metadata entry "a"="bc" and nothing
     * else, with empty names, gives 2048 + 64 + 4 + 8 + 256 = 2380. All four arguments are
     * dereferenced, so none may be null.
     */
    static long estimateSubjectBytes(SubjectMetadata metadata, SubjectEquipment equipment,
            SubjectEffects effects, ExternalSubjectPresentation presentation) {
        long bytes = 2048L;
        for (Map.Entry<String, String> entry : metadata.values().entrySet()) {
            bytes = saturatingAdd(bytes, 64L
                + estimateStringBytes(entry.getKey())
                + estimateStringBytes(entry.getValue()));
        }
        for (Map.Entry<ExternalSubjectEquipmentSlot, ExternalSubjectItem> entry
                : equipment.slots().entrySet()) {
            ExternalSubjectItem value = entry.getValue();
            bytes = saturatingAdd(bytes, 128L
                + estimateStringBytes(entry.getKey().name())
                + estimateStringBytes(value.itemKey()));
            if (value.encodedState().isPresent()) {
                bytes = saturatingAdd(bytes, estimateStringBytes(value.encodedState().get()));
            }
        }
        for (ExternalSubjectEffect effect : effects.values()) {
            bytes = saturatingAdd(bytes, 128L + estimateStringBytes(effect.effectKey()));
        }
        long total = saturatingAdd(bytes, 256L
            + estimateStringBytes(presentation.profileName())
            + estimateStringBytes(presentation.displayName()));
        if (presentation.profileUuid().isPresent()) {
            total = saturatingAdd(total, 160L);
        }
        if (presentation.skin().isPresent()) {
            SignedTexture texture = presentation.skin().get();
            total = saturatingAdd(total, 128L
                + estimateStringBytes(texture.value())
                + estimateStringBytes(texture.signature()));
        }
        return total;
    }

    static boolean fitsBudget(long current, long previous, long next) {
        return fitsBudget(current, previous, next, DEFAULT_BUDGET_BYTES);
    }

    /**
     * Subtracts this subject's previous estimate from the current total to get what the others
     * use, then requires next to fit in what is left. Example with the 3,145,728-byte default:
     * current 3,000,000, previous 100,000 and next 200,000 leave 2,900,000 used and 245,728 free,
     * so it fits. Any negative input, or previous greater than current, returns false.
     */
    static boolean fitsBudget(long current, long previous, long next, long budget) {
        if (current < 0 || previous < 0 || next < 0) {
            return false;
        }
        long remaining = current - previous;
        return remaining >= 0 && next <= budget - remaining;
    }

    private static long estimateStringBytes(String text) {
        return text == null ? 0L : 4L * text.length();
    }

    private static long saturatingAdd(long left, long right) {
        if (right > Long.MAX_VALUE - left) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }
}
