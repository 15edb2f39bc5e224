/*
 * Turns an ExternalSubjectRecord into a byte array of nested CBOR maps whose keys are short fixed
 * strings. encode writes a five-pair envelope of tick, kind code, subject id, timestamp and data,
 * and passes the data value to writeRecord. writeRecord picks the map shape by record kind and
 * descends into the frame, transform, equipment, item, effect, presentation, texture, event and
 * payload writers. Each map header comes before its pairs, so each writer first counts the
 * optional fields it will emit and then writes them under the same presence tests. All strings go
 * through writeString, and the class holds no state.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEffect;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEquipmentSlot;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEvent;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEventPayload;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectItem;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.SignedTexture;
import uk.co.pridenia.replaycore.api.plugin.SubjectEquipment;
import uk.co.pridenia.replaycore.api.plugin.SubjectTransform;

/** Encodes external-subject records as keyed maps through a {@link CborWriter}. */
public final class SubjectRecordEncoder {

    private SubjectRecordEncoder() {
    }

    /**
     * Throws IllegalArgumentException for a null record or for a kind that writeRecord does not
     * handle. In that case the partly filled buffer is discarded, because the exception leaves
     * before toByteArray. The 512 bytes are only an initial size, and the buffer grows as needed.
     */
    public static byte[] encode(ExternalSubjectRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("record must not be null");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        CborWriter writer = new CborWriter(buffer);
        // Five pairs follow: t, k, s, o and d. This count must change if a key is added below.
        writer.writeMapHeader(5);
        writeString(writer, "t");
        writer.writeLong(record.getReplayTick());
        writeString(writer, "k");
        writer.writeLong(record.getKind().getCode());
        writeString(writer, "s");
        writeString(writer, record.getSubjectId().toString());
        writeString(writer, "o");
        writer.writeLong(record.getTimestamp());
        writeString(writer, "d");
        // The shape of d depends on the kind code written under k above.
        writeRecord(writer, record);
        return buffer.toByteArray();
    }

    private static void writeRecord(CborWriter writer, ExternalSubjectRecord record) {
        // Each branch writes sc first and then that kind's own fields, and each header count
        // equals the pairs its branch writes. For example, KEYFRAME writes sc, sp, f and p, so its
        // count is four.
        RecordKind kind = record.getKind();
        if (kind == RecordKind.FRAME) {
            writer.writeMapHeader(2);
            writeString(writer, "sc");
            writeString(writer, record.getSubjectKey());
            writeString(writer, "f");
            // The kind is taken to guarantee a frame, so get() is called without a presence check.
            // The presentation, event and lifecycle state in the branches below are read the same
            // way.
            writeFrame(writer, record.getFrame().get());
        } else if (kind == RecordKind.KEYFRAME) {
            writer.writeMapHeader(4);
            writeString(writer, "sc");
            writeString(writer, record.getSubjectKey());
            writeString(writer, "sp");
            writer.writeBoolean(record.isPersistent());
            writeString(writer, "f");
            writeFrame(writer, record.getFrame().get());
            writeString(writer, "p");
            writePresentation(writer, record.getPresentation().get());
        } else if (kind == RecordKind.EVENT) {
            writer.writeMapHeader(2);
            writeString(writer, "sc");
            writeString(writer, record.getSubjectKey());
            writeString(writer, "ev");
            writeEvent(writer, record.getEvent().get());
        } else if (kind == RecordKind.PRESENTATION) {
            writer.writeMapHeader(2);
            writeString(writer, "sc");
            writeString(writer, record.getSubjectKey());
            writeString(writer, "p");
            writePresentation(writer, record.getPresentation().get());
        } else if (kind == RecordKind.LIFECYCLE) {
            // There are two pairs, sc and lc, plus rr only when a removal reason is present. The
            // header count and the later write use the same test.
            writer.writeMapHeader(record.getRemovalReason().isPresent() ? 3 : 2);
            writeString(writer, "sc");
            writeString(writer, record.getSubjectKey());
            writeString(writer, "lc");
            writeString(writer, record.getLifecycleState().get().name());
            if (record.getRemovalReason().isPresent()) {
                writeString(writer, "rr");
                writeString(writer, record.getRemovalReason().get().name());
            }
        } else {
            // Reached for any kind outside the five handled above, including a null kind.
            throw new IllegalArgumentException("unsupported external-subject record kind: " + kind);
        }
    }

    private static void writeFrame(CborWriter writer, ExternalSubjectFrame frame) {
        // The count starts at one for tr, which is always written, and each present optional adds
        // one. For example, metadata and effects present with equipment absent gives three pairs:
        // tr, md and fx.
        int keys = 1;
        if (frame.metadata().isPresent()) {
            keys++;
        }
        if (frame.equipment().isPresent()) {
            keys++;
        }
        if (frame.effects().isPresent()) {
            keys++;
        }
        writer.writeMapHeader(keys);
        writeString(writer, "tr");
        writeTransform(writer, frame.transform());
        if (frame.metadata().isPresent()) {
            writeString(writer, "md");
            Map<String, String> metadata = frame.metadata().get().values();
            // Metadata entries are written in the map's own iteration order, so the output bytes
            // follow that order.
            writer.writeMapHeader(metadata.size());
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                writeString(writer, entry.getKey());
                writeString(writer, entry.getValue());
            }
        }
        if (frame.equipment().isPresent()) {
            writeString(writer, "eq");
            writeEquipment(writer, frame.equipment().get());
        }
        if (frame.effects().isPresent()) {
            writeString(writer, "fx");
            List<ExternalSubjectEffect> effects = frame.effects().get().values();
            // An array header holding the effect count comes before the effects, and each effect
            // is encoded as a six-pair map.
            writer.writeArrayHeader(effects.size());
            for (ExternalSubjectEffect effect : effects) {
                writeEffect(writer, effect);
            }
        }
    }

    private static void writeTransform(CborWriter writer, SubjectTransform transform) {
        // Thirteen fixed pairs: the world id, position, four angles, velocity, the on-ground flag
        // and the pose name. All numeric fields are written as doubles.
        writer.writeMapHeader(13);
        writeString(writer, "w");
        writeString(writer, transform.worldId().toString());
        writeString(writer, "x");
        writer.writeDouble(transform.x());
        writeString(writer, "y");
        writer.writeDouble(transform.y());
        writeString(writer, "z");
        writer.writeDouble(transform.z());
        writeString(writer, "ya");
        writer.writeDouble(transform.yaw());
        writeString(writer, "pi");
        writer.writeDouble(transform.pitch());
        writeString(writer, "hy");
        writer.writeDouble(transform.headYaw());
        writeString(writer, "by");
        writer.writeDouble(transform.bodyYaw());
        writeString(writer, "vx");
        writer.writeDouble(transform.velocityX());
        writeString(writer, "vy");
        writer.writeDouble(transform.velocityY());
        writeString(writer, "vz");
        writer.writeDouble(transform.velocityZ());
        writeString(writer, "g");
        writer.writeBoolean(transform.onGround());
        writeString(writer, "po");
        writeString(writer, transform.pose().name());
    }

    private static void writeEquipment(CborWriter writer, SubjectEquipment equipment) {
        Map<ExternalSubjectEquipmentSlot, ExternalSubjectItem> slots = equipment.slots();
        // One pair per slot, keyed by the slot's enum name, with an item map as its value.
        writer.writeMapHeader(slots.size());
        for (Map.Entry<ExternalSubjectEquipmentSlot, ExternalSubjectItem> entry : slots.entrySet()) {
            writeString(writer, entry.getKey().name());
            writeItem(writer, entry.getValue());
        }
    }

    private static void writeItem(CborWriter writer, ExternalSubjectItem item) {
        // id and n are always written, and st only when an encoded state is present.
        writer.writeMapHeader(item.encodedState().isPresent() ? 3 : 2);
        writeString(writer, "id");
        writeString(writer, item.itemKey());
        writeString(writer, "n");
        writer.writeLong(item.count());
        if (item.encodedState().isPresent()) {
            writeString(writer, "st");
            writeString(writer, item.encodedState().get());
        }
    }

    private static void writeEffect(CborWriter writer, ExternalSubjectEffect effect) {
        // Six fixed pairs. The amplifier and duration are written as integers, and the three
        // display flags as booleans.
        writer.writeMapHeader(6);
        writeString(writer, "id");
        writeString(writer, effect.effectKey());
        writeString(writer, "a");
        writer.writeLong(effect.amplifier());
        writeString(writer, "du");
        writer.writeLong(effect.durationTicks());
        writeString(writer, "am");
        writer.writeBoolean(effect.ambient());
        writeString(writer, "pa");
        writer.writeBoolean(effect.showParticles());
        writeString(writer, "ic");
        writer.writeBoolean(effect.showIcon());
    }

    private static void writePresentation(CborWriter writer, ExternalSubjectPresentation presentation) {
        // Seven pairs are always written (et, pv, pn, dn, v, nv, sv), and pu and sk are added when
        // present, so the map has seven to nine pairs.
        int keys = 7;
        if (presentation.profileUuid().isPresent()) {
            keys++;
        }
        if (presentation.skin().isPresent()) {
            keys++;
        }
        writer.writeMapHeader(keys);
        writeString(writer, "et");
        writer.writeLong(presentation.effectiveTick());
        writeString(writer, "pv");
        writer.writeLong(presentation.profileVersion());
        if (presentation.profileUuid().isPresent()) {
            writeString(writer, "pu");
            writeString(writer, presentation.profileUuid().get().toString());
        }
        writeString(writer, "pn");
        writeString(writer, presentation.profileName());
        writeString(writer, "dn");
        writeString(writer, presentation.displayName());
        if (presentation.skin().isPresent()) {
            writeString(writer, "sk");
            writeTexture(writer, presentation.skin().get());
        }
        writeString(writer, "v");
        writer.writeBoolean(presentation.visible());
        writeString(writer, "nv");
        writer.writeBoolean(presentation.nameVisible());
        writeString(writer, "sv");
        writer.writeBoolean(presentation.skinVisible());
    }

    private static void writeTexture(CborWriter writer, SignedTexture texture) {
        // The value and signature are written as text, as given.
        writer.writeMapHeader(2);
        writeString(writer, "v");
        writeString(writer, texture.value());
        writeString(writer, "sig");
        writeString(writer, texture.signature());
    }

    private static void writeEvent(CborWriter writer, ExternalSubjectEvent event) {
        // Two pairs: the event type's enum name under ty and the payload map under p.
        writer.writeMapHeader(2);
        writeString(writer, "ty");
        writeString(writer, event.type().name());
        writeString(writer, "p");
        writePayload(writer, event.payload());
    }

    private static void writePayload(CborWriter writer, ExternalSubjectEventPayload payload) {
        // Counts each of up to six optional parts, so a payload with none of them yields an empty
        // map. These tests must match the write tests below, or the header would not agree with
        // the pairs that follow.
        int keys = 0;
        if (payload.hand().isPresent()) {
            keys++;
        }
        if (payload.heldSlot().isPresent()) {
            keys++;
        }
        if (payload.equipment().isPresent()) {
            keys++;
        }
        if (payload.effect().isPresent()) {
            keys++;
        }
        if (payload.frame().isPresent()) {
            keys++;
        }
        if (payload.vectorPresent()) {
            keys++;
        }
        writer.writeMapHeader(keys);
        if (payload.hand().isPresent()) {
            writeString(writer, "h");
            writeString(writer, payload.hand().get().name());
        }
        if (payload.heldSlot().isPresent()) {
            writeString(writer, "sl");
            // The held slot is written as an integer through writeLong.
            writer.writeLong(payload.heldSlot().getAsInt());
        }
        if (payload.equipment().isPresent()) {
            writeString(writer, "eq");
            writeSlotEquipment(writer, payload.equipment().get());
        }
        if (payload.effect().isPresent()) {
            writeString(writer, "fx");
            writeEffect(writer, payload.effect().get());
        }
        if (payload.frame().isPresent()) {
            writeString(writer, "f");
            writeFrame(writer, payload.frame().get());
        }
        if (payload.vectorPresent()) {
            writeString(writer, "ve");
            // The vector is a three-element array of doubles in the order x, y, z, written only
            // when vectorPresent reports it.
            writer.writeArrayHeader(3);
            writer.writeDouble(payload.vectorX());
            writer.writeDouble(payload.vectorY());
            writer.writeDouble(payload.vectorZ());
        }
    }

    private static void writeSlotEquipment(CborWriter writer, ExternalSubjectEquipment equipment) {
        // sl is always written, and it only when an item is present.
        writer.writeMapHeader(equipment.item().isPresent() ? 2 : 1);
        writeString(writer, "sl");
        writeString(writer, equipment.slot().name());
        if (equipment.item().isPresent()) {
            writeString(writer, "it");
            writeItem(writer, equipment.item().get());
        }
    }

    /**
     * Every key and string value passes through here and is written as CBOR text.
     */
    private static void writeString(CborWriter writer, String value) {
        writer.writeText(value);
    }
}
