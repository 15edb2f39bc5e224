/*
 * Computes conservative WAL payload sizes for external-subject records. It rejects batches that
 * are empty, contain null, exceed 4,096 records, or exceed 3,500,000 estimated bytes.
 * estimateBatchSize walks the records once, adding a four-byte prefix per record to the result of
 * estimateRecordSize. estimateRecordSize sums a fixed base with allowances for whichever optional
 * parts the record holds. Each part estimator adds a fixed allowance plus four bytes per char of
 * its strings, the same rule SubjectSizeBudget uses.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Map;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEffect;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEquipmentSlot;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEvent;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEventPayload;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectHand;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectItem;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.RemovalReason;
import uk.co.pridenia.replaycore.api.plugin.SignedTexture;
import uk.co.pridenia.replaycore.api.plugin.SubjectEffects;
import uk.co.pridenia.replaycore.api.plugin.SubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.SubjectMetadata;

/**
 * Conservatively estimates the WAL payload size of external-subject records
 * from their string lengths and fixed per-part allowances.
 */
public final class WalPayloadSizer {

    /**
     * Ceiling for a whole batch, including its 4-byte start and per-record prefixes; it fits in an
     * int, which lets estimateBatchSize cast its result.
     */
    public static final int MAX_WAL_PAYLOAD_BYTES = 3_500_000;

    public static final int MAX_RECORDS_PER_BATCH = 4096;

    private WalPayloadSizer() {
    }

    /**
     * Starts at 4 and checks count and size after every record, so it fails on the first record
     * that crosses a limit without visiting the rest; emptiness is only known at the end. Example:
     * one record with subject key "abc" and no parts costs 768 + 12 + 160 = 940, giving a batch of
     * 4 + 4 + 940 = 948. The count check comes before the size check, so a 4,097th record fails on
     * count even if it is small.
     */
    public static int estimateBatchSize(Iterable<ExternalSubjectRecord> records) {
        long size = 4;
        int count = 0;
        for (ExternalSubjectRecord record : records) {
            if (record == null) {
                throw new IllegalArgumentException("records must not contain null");
            }
            count++;
            if (count > MAX_RECORDS_PER_BATCH) {
                throw new IllegalArgumentException("external-subject batch contains too many records");
            }
            size += 4L + estimateRecordSize(record);
            if (size > MAX_WAL_PAYLOAD_BYTES) {
                throw new IllegalArgumentException(
                    "external-subject batch exceeds bounded WAL payload");
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException(
                "external-subject batch must not be empty");
        }
        return (int) size;
    }

    /**
     * Adds every part that is present instead of switching on the kind. A keyframe therefore pays
     * for both frame and presentation, and an event whose payload holds a frame pays for that
     * frame too. The result is capped at Integer.MAX_VALUE instead of wrapping.
     */
    public static int estimateRecordSize(ExternalSubjectRecord record) {
        long size = 768L + estimateStringSize(record.getSubjectKey()) + 160L;
        if (record.getFrame().isPresent()) {
            size += estimateFrameSize(record.getFrame().get());
        }
        if (record.getPresentation().isPresent()) {
            size += estimatePresentationSize(record.getPresentation().get());
        }
        if (record.getEvent().isPresent()) {
            ExternalSubjectEventPayload payload = record.getEvent().get().payload();
            // 256 bytes covers the event itself, plus four bytes per char of its type name.
            size += 256L + estimateStringSize(record.getEvent().get().type().name());
            if (payload.hand().isPresent()) {
                size += estimateStringSize(payload.hand().get().name());
            }
            if (payload.equipment().isPresent()) {
                size += estimateEquipmentEntrySize(payload.equipment().get());
            }
            if (payload.effect().isPresent()) {
                size += estimateEffectSize(payload.effect().get());
            }
            if (payload.frame().isPresent()) {
                size += estimateFrameSize(payload.frame().get());
            }
        }
        if (record.getLifecycleState().isPresent()) {
            size += estimateStringSize(record.getLifecycleState().get().name());
        }
        if (record.getRemovalReason().isPresent()) {
            size += estimateStringSize(record.getRemovalReason().get().name());
        }
        return size >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
    }

    /**
     * 512-byte base, plus 64 and both strings per metadata entry, the slot total from
     * estimateEquipmentSize, and 128 plus the key per effect.
     */
    private static long estimateFrameSize(ExternalSubjectFrame frame) {
        long size = 512L;
        if (frame.metadata().isPresent()) {
            for (Map.Entry<String, String> entry : frame.metadata().get().values().entrySet()) {
                size += 64 + estimateStringSize(entry.getKey())
                    + estimateStringSize(entry.getValue());
            }
        }
        if (frame.equipment().isPresent()) {
            size += estimateEquipmentSize(frame.equipment().get());
        }
        if (frame.effects().isPresent()) {
            for (ExternalSubjectEffect effect : frame.effects().get().values()) {
                size += estimateEffectSize(effect);
            }
        }
        return size;
    }

    private static long estimateEquipmentSize(SubjectEquipment equipment) {
        long size = 64L;
        for (Map.Entry<ExternalSubjectEquipmentSlot, ExternalSubjectItem> entry
                : equipment.slots().entrySet()) {
            size += estimateItemSize(entry.getValue()) + estimateStringSize(entry.getKey().name());
        }
        return size;
    }

    /**
     * Single-slot variant used for event payloads; an absent item adds nothing beyond 64 and the
     * slot name.
     */
    private static long estimateEquipmentEntrySize(ExternalSubjectEquipment equipment) {
        return 64L
            + estimateStringSize(equipment.slot().name())
            + (equipment.item().isPresent() ? estimateItemSize(equipment.item().get()) : 0L);
    }

    private static long estimateItemSize(ExternalSubjectItem item) {
        return 128L
            + estimateStringSize(item.itemKey())
            + (item.encodedState().isPresent() ? estimateStringSize(item.encodedState().get()) : 0L);
    }

    private static long estimateEffectSize(ExternalSubjectEffect effect) {
        return 128L + estimateStringSize(effect.effectKey());
    }

    /**
     * Same allowances as SubjectSizeBudget's presentation term: 256 plus both names, 160 for a
     * profile UUID, and 128 plus value and signature for a skin.
     */
    private static long estimatePresentationSize(ExternalSubjectPresentation presentation) {
        long size = 256L
            + estimateStringSize(presentation.profileName())
            + estimateStringSize(presentation.displayName());
        if (presentation.profileUuid().isPresent()) {
            size += 160L;
        }
        if (presentation.skin().isPresent()) {
            size += 128L
                + estimateStringSize(presentation.skin().get().value())
                + estimateStringSize(presentation.skin().get().signature());
        }
        return size;
    }

    /**
     * Four bytes per char is at least the string's UTF-8 byte length, so the text is never
     * undercounted; null counts as zero.
     */
    private static long estimateStringSize(String text) {
        return text == null ? 0L : 4L * text.length();
    }
}
