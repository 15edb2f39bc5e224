package uk.co.pridenia.replaycore.internal.legacy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes block-entity snapshots as an NBT list while enforcing
 * per-entry and cumulative byte budgets.
 */
public final class BlockEntityWriter {

	/**
	 * Maximum envelope bytes per block-entity entry.
	 */
	public static final int MAX_ENTRY_BYTES = 64 * 1024;

	/**
	 * Cumulative cap across all block-entity entries in one write.
	 */
	public static final int MAX_TOTAL_BYTES = 1024 * 1024;

	private BlockEntityWriter() {
	}

	/**
	 * Result of a block-entity write, reporting the number written and
	 * the number skipped due to oversized entries or envelope failures.
	 */
	public static final class WriteResult {

		/**
		 * Entries successfully written.
		 */
		public final int written;

		/**
		 * Entries dropped because they were oversized or malformed.
		 */
		public final int dropped;

		/**
		 * Entries skipped because the budget was exceeded.
		 */
		public final int overflowed;

		WriteResult(int written, int dropped, int overflowed) {
			this.written = written;
			this.dropped = dropped;
			this.overflowed = overflowed;
		}

		/**
		 * @return true if any entries were skipped
		 */
		public boolean hasSkipped() {
			return dropped > 0 || overflowed > 0;
		}
	}

	/**
	 * Validates and writes a list of serialized block-entity envelopes as a
	 * named NBT list of compounds.
	 *
	 * <p>Each envelope is stripped to raw compound bytes before writing.
	 * Entries exceeding {@link #MAX_ENTRY_BYTES} or that parse incorrectly
	 * are dropped with accounting. Entries that would exceed the cumulative
	 * budget are skipped.</p>
	 *
	 * @param output   the NBT writer target
	 * @param entries  serialized block-entity envelopes
	 * @return write result with success and drop counts
	 * @throws IOException on stream failure
	 */
	public static WriteResult write(DataOutputStream output,
									List<byte[]> entries) throws IOException {
		if (entries == null || entries.isEmpty()) {
			return new WriteResult(0, 0, 0);
		}

		List<byte[]> kept = new ArrayList<>(entries.size());
		int dropped = 0;
		int overflowed = 0;
		long cumulative = 0;

		for (int index = 0; index < entries.size(); index++) {
			byte[] envelope = entries.get(index);
			// Null or empty envelopes are skipped without being counted as dropped or overflowed.
			if (envelope == null || envelope.length == 0) {
				continue;
			}

			if (envelope.length > MAX_ENTRY_BYTES) {
				dropped++;
				continue;
			}

			// The budget is checked against the full envelope length but charged with the smaller
			// stripped length, so the check errs on the low side.
			if (cumulative + envelope.length > MAX_TOTAL_BYTES) {
				overflowed++;
				continue;
			}

			byte[] stripped = stripHeader(envelope);
			if (stripped == null) {
				dropped++;
				continue;
			}

			kept.add(stripped);
			cumulative += stripped.length;
		}

		// When nothing is kept, no tag is written at all, not even an empty list.
		if (kept.isEmpty()) {
			return new WriteResult(0, dropped, overflowed);
		}

		// Named list tag (9) whose elements are compounds (10). Each element is written as a
		// compound payload without its own type byte or name.
		output.writeByte(9);
		output.writeUTF("block_entities");
		output.writeByte(10);
		output.writeInt(kept.size());
		for (int index = 0; index < kept.size(); index++) {
			byte[] data = kept.get(index);
			output.write(data, 0, data.length);
		}

		return new WriteResult(kept.size(), dropped, overflowed);
	}

	// Removes the tag type byte and name of a named compound tag, or returns null if malformed.
	private static byte[] stripHeader(byte[] envelope) {
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(envelope));
			int tagId = input.readUnsignedByte();
			if (tagId != 10) {
				return null;
			}
			int nameLength = input.readUnsignedShort();
			// The header is 1 type byte, a 2-byte name length and the name. An empty name gives a
			// header size of 3.
			int headerSize = 3 + nameLength;
			// An envelope with no bytes after the header is rejected rather than producing an
			// empty compound.
			if (headerSize >= envelope.length) {
				return null;
			}
			int compoundSize = envelope.length - headerSize;
			byte[] compound = new byte[compoundSize];
			System.arraycopy(envelope, headerSize, compound, 0, compoundSize);
			return compound;
		} catch (EOFException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		}
	}
}
