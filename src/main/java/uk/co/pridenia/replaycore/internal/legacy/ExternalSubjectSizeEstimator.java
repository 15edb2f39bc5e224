/*
 * Estimates the encoded size of external-subject records and validates a batch against fixed caps.
 * estimateBatchSize walks the records once, adding a four-byte prefix plus estimateRecordSize for
 * each record. It throws as soon as it meets a null, the 4,097th record or a running total above
 * 3,500,000, and afterwards rejects an empty batch. estimateRecordSize adds a base charge to the
 * output of helpers for frames, equipment, items, effects and presentation, each costing a
 * constant plus four bytes per string character.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEffect;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEventPayload;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectItem;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.SubjectEquipment;

public final class ExternalSubjectSizeEstimator {

    public static final int MAX_WAL_PAYLOAD_BYTES = 3_500_000;

    public static final int MAX_RECORDS_PER_BATCH = 4_096;

    private ExternalSubjectSizeEstimator() {
    }

    public static int estimateBatchSize(Iterable<ExternalSubjectRecord> records) {
        // Starts at four bytes, separate from the per-record prefixes added in the loop; a batch
        // holding one 940-byte record totals 4 + 4 + 940 = 948.
        long size = Integer.BYTES;
        int count = 0;
        for (ExternalSubjectRecord record : records) {
            if (record == null) {
                throw new IllegalArgumentException("records must not contain null");
            }
            // The pre-increment makes the 4,097th record throw before its size is computed.
            if (++count > MAX_RECORDS_PER_BATCH) {
                throw new IllegalArgumentException("external-subject batch contains too many records");
            }
            size += (long) Integer.BYTES + estimateRecordSize(record);
            // Checked after every record, so an oversized batch fails without reading the rest.
            // Each addition is at most Integer.MAX_VALUE plus four, so the long total cannot
            // overflow before this check fires.
            if (size > MAX_WAL_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("external-subject batch exceeds bounded WAL payload");
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException("external-subject batch must not be empty");
        }
        // The cast cannot lose data, because reaching this line means size is at most 3,500,000.
        return (int) size;
    }

    public static int estimateRecordSize(ExternalSubjectRecord record) {
        // Every record pays 928 bytes plus four per subject-id character; a record with id "abc"
        // and no optional parts estimates 940.
        long size = 768L + estimateStringSize(record.getSubjectId()) + 160L;
        if (record.getFrame().isPresent()) {
            size += estimateFrameSize(record.getFrame().get());
        }
        if (record.getPresentation().isPresent()) {
            size += estimatePresentationSize(record.getPresentation().get());
        }
        // An event pays 256 plus its type name, plus any hand, equipment slot, effect or frame
        // carried in its payload.
        if (record.getEvent().isPresent()) {
            ExternalSubjectEventPayload payload = record.getEvent().get().payload();
            size += 256L + estimateStringSize(record.getEvent().get().type().name());
            if (payload.hand().isPresent()) {
                size += estimateStringSize(payload.hand().get().name());
            }
            if (payload.equipment().isPresent()) {
                size += estimateEquipmentSlotSize(payload.equipment().get());
            }
            if (payload.effect().isPresent()) {
                size += estimateEffectSize(payload.effect().get());
            }
            if (payload.frame().isPresent()) {
                size += estimateFrameSize(payload.frame().get());
            }
        }
        if (record.getLifecycle().isPresent()) {
            size += estimateStringSize(record.getLifecycle().get().name());
        }
        if (record.getRemovalReason().isPresent()) {
            size += estimateStringSize(record.getRemovalReason().get().name());
        }
        // Clamps to Integer.MAX_VALUE because the long sum is returned as an int.
        return size >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
    }

    private static long estimateFrameSize(ExternalSubjectFrame frame) {
        // A 512-byte base, then 64 per metadata entry plus its key and value, then equipment and
        // effects when present.
        long size = 512L;
        if (frame.metadata().isPresent()) {
            for (var entry : frame.metadata().get().values().entrySet()) {
                size += 64L + estimateStringSize(entry.getKey()) + estimateStringSize(entry.getValue());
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
        for (var entry : equipment.slots().entrySet()) {
            size += estimateItemSize(entry.getValue())
                    + estimateStringSize(entry.getKey().name());
        }
        return size;
    }

    /**
     * Single-slot variant used for event payloads; an absent item adds nothing beyond 64 and the
     * slot name.
     */
    private static long estimateEquipmentSlotSize(ExternalSubjectEquipment equipment) {
        return 64L + estimateStringSize(equipment.slot().name())
                + (equipment.item().isPresent() ? estimateItemSize(equipment.item().get()) : 0L);
    }

    private static long estimateItemSize(ExternalSubjectItem item) {
        return 128L + estimateStringSize(item.itemKey())
                + (item.encodedState().isPresent() ? estimateStringSize(item.encodedState().get()) : 0L);
    }

    private static long estimateEffectSize(ExternalSubjectEffect effect) {
        return 128L + estimateStringSize(effect.effectKey());
    }

    private static long estimatePresentationSize(ExternalSubjectPresentation presentation) {
        long size = 256L + estimateStringSize(presentation.profileName())
                + estimateStringSize(presentation.displayName());
        if (presentation.profileUuid().isPresent()) {
            size += 160L;
        }
        if (presentation.skin().isPresent()) {
            size += 128L + estimateStringSize(presentation.skin().get().value())
                    + estimateStringSize(presentation.skin().get().signature());
        }
        return size;
    }

    private static long estimateStringSize(String value) {
        return value == null ? 0L : 4L * value.length();
    }
}
