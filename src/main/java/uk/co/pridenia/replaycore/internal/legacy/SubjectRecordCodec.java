/*
 * Serialises an external subject record into a nested key/value payload through DataWriter, using
 * short string keys. encode writes a five-entry envelope: tick, type wire code, subject UUID,
 * timestamp and a type-specific body. writeRecord picks the body by record type and then descends
 * into the frame, transform, equipment, presentation and event writers. Every map header states
 * its entry count before its pairs, so each writer counts its optional fields first and then
 * writes exactly that many pairs under the same conditions.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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

/**
 * Recording payload codec for external subject records.
 */
public final class SubjectRecordCodec {

	private SubjectRecordCodec() {
	}

	/**
	 * Encodes the record as payload bytes.
	 *
	 * @param record subject record
	 * @return payload bytes
	 */
	public static byte[] encode(ExternalSubjectRecord record) {
		if (record == null) {
			throw new IllegalArgumentException("record must not be null");
		}
		// 512 is only the starting buffer size; the stream grows as needed.
		ByteArrayOutputStream output = new ByteArrayOutputStream(512);
		DataWriter writer = new DataWriter(output);
		// Five pairs follow (t, k, s, o and d), so adding a top-level key means raising this
		// count.
		writer.writeMapHeader(5);
		writeString(writer, "t");
		writer.write(record.getReplayTick());
		writeString(writer, "k");
		// The type is stored by its wire code, widened to long, rather than by its enum name.
		writer.write((long) record.getType().getWireCode());
		writeString(writer, "s");
		writeString(writer, record.getSubjectUuid().toString());
		writeString(writer, "o");
		writer.write(record.getTimestamp());
		writeString(writer, "d");
		writeRecord(writer, record);
		return output.toByteArray();
	}

	private static void writeRecord(DataWriter writer, ExternalSubjectRecord record) {
		ExternalSubjectRecordType type = record.getType();
		// Each branch calls get() on the optionals its type needs, so a record missing a required
		// part throws NoSuchElementException instead of writing a partial body. FRAME needs a
		// frame, KEYFRAME a frame and a presentation, EVENT an event, PRESENTATION a presentation,
		// and LIFECYCLE a lifecycle.
		if (type == ExternalSubjectRecordType.FRAME) {
			writer.writeMapHeader(2);
			writeString(writer, "sc");
			writeString(writer, record.getSubjectId());
			writeString(writer, "f");
			writeFrame(writer, record.getFrame().get());
			return;
		}
		if (type == ExternalSubjectRecordType.KEYFRAME) {
			writer.writeMapHeader(4);
			writeString(writer, "sc");
			writeString(writer, record.getSubjectId());
			writeString(writer, "sp");
			writer.write(record.isFullSnapshot());
			writeString(writer, "f");
			writeFrame(writer, record.getFrame().get());
			writeString(writer, "p");
			writePresentation(writer, record.getPresentation().get());
			return;
		}
		if (type == ExternalSubjectRecordType.EVENT) {
			writer.writeMapHeader(2);
			writeString(writer, "sc");
			writeString(writer, record.getSubjectId());
			writeString(writer, "ev");
			writeEvent(writer, record.getEvent().get());
			return;
		}
		if (type == ExternalSubjectRecordType.PRESENTATION) {
			writer.writeMapHeader(2);
			writeString(writer, "sc");
			writeString(writer, record.getSubjectId());
			writeString(writer, "p");
			writePresentation(writer, record.getPresentation().get());
			return;
		}
		if (type == ExternalSubjectRecordType.LIFECYCLE) {
			// The removal reason is the only optional part here, giving 3 entries with it and 2
			// without.
			writer.writeMapHeader(record.getRemovalReason().isPresent() ? 3 : 2);
			writeString(writer, "sc");
			writeString(writer, record.getSubjectId());
			writeString(writer, "lc");
			writeString(writer, record.getLifecycle().get().name());
			if (record.getRemovalReason().isPresent()) {
				writeString(writer, "rr");
				writeString(writer, record.getRemovalReason().get().name());
			}
			return;
		}
		// Any other type ends here, so a new record type needs its own branch above.
		throw new IllegalArgumentException("unsupported external-subject record kind: " + type);
	}

	private static void writeFrame(DataWriter writer, ExternalSubjectFrame frame) {
		// Counting starts at 1 for the transform, which is always written; metadata plus effects
		// without equipment gives 3.
		int entries = 1;
		if (frame.metadata().isPresent()) {
			entries++;
		}
		if (frame.equipment().isPresent()) {
			entries++;
		}
		if (frame.effects().isPresent()) {
			entries++;
		}
		writer.writeMapHeader(entries);
		writeString(writer, "tr");
		writeTransform(writer, frame.transform());
		if (frame.metadata().isPresent()) {
			writeString(writer, "md");
			// Metadata is written as a nested map of string pairs in the map's own iteration
			// order.
			Map<String, String> values = frame.metadata().get().values();
			writer.writeMapHeader(values.size());
			for (Map.Entry<String, String> entry : values.entrySet()) {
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
			// Effects are written as a count followed by that many effect maps, not as a keyed
			// map.
			writer.write(effects.size());
			for (ExternalSubjectEffect effect : effects) {
				writeEffect(writer, effect);
			}
		}
	}

	private static void writeTransform(DataWriter writer, SubjectTransform transform) {
		// Thirteen fixed pairs follow, from w through po, with no optional fields.
		writer.writeMapHeader(13);
		writeString(writer, "w");
		writeString(writer, transform.worldId().toString());
		writeString(writer, "x");
		writer.write(transform.x());
		writeString(writer, "y");
		writer.write(transform.y());
		writeString(writer, "z");
		writer.write(transform.z());
		writeString(writer, "ya");
		writer.write(transform.yaw());
		writeString(writer, "pi");
		writer.write(transform.pitch());
		writeString(writer, "hy");
		writer.write(transform.headYaw());
		writeString(writer, "by");
		writer.write(transform.bodyYaw());
		writeString(writer, "vx");
		writer.write(transform.velocityX());
		writeString(writer, "vy");
		writer.write(transform.velocityY());
		writeString(writer, "vz");
		writer.write(transform.velocityZ());
		writeString(writer, "g");
		writer.write(transform.onGround());
		writeString(writer, "po");
		// Enum values such as the pose are stored by name(), so renaming a constant changes the
		// encoded form.
		writeString(writer, transform.pose().name());
	}

	private static void writeEquipment(DataWriter writer, SubjectEquipment equipment) {
		Map<ExternalSubjectEquipmentSlot, ExternalSubjectItem> slots = equipment.slots();
		// Writes one pair per slot, keyed by slot name; an empty slot map writes a header of 0.
		writer.writeMapHeader(slots.size());
		for (Map.Entry<ExternalSubjectEquipmentSlot, ExternalSubjectItem> entry : slots.entrySet()) {
			writeString(writer, entry.getKey().name());
			writeItem(writer, entry.getValue());
		}
	}

	private static void writeItem(DataWriter writer, ExternalSubjectItem item) {
		// The encoded state is the only optional field, so the header is 3 with it and 2 without.
		writer.writeMapHeader(item.encodedState().isPresent() ? 3 : 2);
		writeString(writer, "id");
		writeString(writer, item.itemKey());
		writeString(writer, "n");
		writer.write((long) item.count());
		if (item.encodedState().isPresent()) {
			writeString(writer, "st");
			writeString(writer, item.encodedState().get());
		}
	}

	private static void writeEffect(DataWriter writer, ExternalSubjectEffect effect) {
		writer.writeMapHeader(6);
		writeString(writer, "id");
		writeString(writer, effect.effectKey());
		writeString(writer, "a");
		writer.write((long) effect.amplifier());
		writeString(writer, "du");
		writer.write((long) effect.durationTicks());
		writeString(writer, "am");
		writer.write(effect.ambient());
		writeString(writer, "pa");
		writer.write(effect.showParticles());
		writeString(writer, "ic");
		writer.write(effect.showIcon());
	}

	private static void writePresentation(
			DataWriter writer,
			ExternalSubjectPresentation presentation) {
		// Seven pairs are always written (et, pv, pn, dn, v, nv and sv), with pu and sk added when
		// present, so a presentation with both has 9.
		int entries = 7;
		if (presentation.profileUuid().isPresent()) {
			entries++;
		}
		if (presentation.skin().isPresent()) {
			entries++;
		}
		writer.writeMapHeader(entries);
		writeString(writer, "et");
		writer.write(presentation.effectiveTick());
		writeString(writer, "pv");
		writer.write(presentation.profileVersion());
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
		writer.write(presentation.visible());
		writeString(writer, "nv");
		writer.write(presentation.nameVisible());
		writeString(writer, "sv");
		writer.write(presentation.skinVisible());
	}

	private static void writeTexture(DataWriter writer, SignedTexture texture) {
		writer.writeMapHeader(2);
		writeString(writer, "v");
		writeString(writer, texture.value());
		writeString(writer, "sig");
		writeString(writer, texture.signature());
	}

	private static void writeEvent(DataWriter writer, ExternalSubjectEvent event) {
		writer.writeMapHeader(2);
		writeString(writer, "ty");
		writeString(writer, event.type().name());
		writeString(writer, "p");
		writePayload(writer, event.payload());
	}

	private static void writePayload(
			DataWriter writer,
			ExternalSubjectEventPayload payload) {
		// Every payload field is optional, so counting starts at 0 and a payload with nothing set
		// is written as an empty map.
		int entries = 0;
		if (payload.hand().isPresent()) {
			entries++;
		}
		if (payload.heldSlot().isPresent()) {
			entries++;
		}
		if (payload.equipment().isPresent()) {
			entries++;
		}
		if (payload.effect().isPresent()) {
			entries++;
		}
		if (payload.frame().isPresent()) {
			entries++;
		}
		if (payload.vectorPresent()) {
			entries++;
		}
		writer.writeMapHeader(entries);
		if (payload.hand().isPresent()) {
			writeString(writer, "h");
			writeString(writer, payload.hand().get().name());
		}
		if (payload.heldSlot().isPresent()) {
			writeString(writer, "sl");
			writer.write((long) payload.heldSlot().getAsInt());
		}
		if (payload.equipment().isPresent()) {
			writeString(writer, "eq");
			writeHeldEquipment(writer, payload.equipment().get());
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
			// The vector is written as a length of 3 followed by its x, y and z components.
			writer.write(3);
			writer.write(payload.vectorX());
			writer.write(payload.vectorY());
			writer.write(payload.vectorZ());
		}
	}

	private static void writeHeldEquipment(
			DataWriter writer,
			ExternalSubjectEquipment equipment) {
		// The slot is always written, and the item is added only when present.
		writer.writeMapHeader(equipment.item().isPresent() ? 2 : 1);
		writeString(writer, "sl");
		writeString(writer, equipment.slot().name());
		if (equipment.item().isPresent()) {
			writeString(writer, "it");
			writeItem(writer, equipment.item().get());
		}
	}

	/**
	 * All string writes go through this one helper, so any change to string encoding is made here.
	 */
	private static void writeString(DataWriter writer, String value) {
		writer.writeString(value);
	}
}
