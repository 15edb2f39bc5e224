package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the {@code block_entities} field: a named list tag whose elements are
 * compound bodies taken from the encoder's wrapped blobs.
 *
 * <p>Entries larger than the per-entry cap, or that do not parse, are counted
 * as rejected; entries that would exceed the cumulative cap are counted as
 * overflowed. The field is omitted when nothing is admitted.
 */
public final class BlockEntityWriter {

    /** Per-entry size cap in bytes. */
    public static final int MAX_ENTRY_BYTES = 64 * 1024;
    /** Cumulative size cap in bytes across all entries of one field. */
    public static final int MAX_TOTAL_BYTES = 1024 * 1024;

    private BlockEntityWriter() {
    }

    /** Admission outcome for one field: admitted count plus dropped counts. */
    public static final class WriteResult {
        public final int written;
        public final int rejected;
        public final int overflowed;

        WriteResult(int written, int rejected, int overflowed) {
            this.written = written;
            this.rejected = rejected;
            this.overflowed = overflowed;
        }

        public boolean hasRejections() {
            return rejected > 0 || overflowed > 0;
        }
    }

    /**
     * Writes the {@code block_entities} field if any entries are admitted.
     *
     * @param out the stream the field bytes are written to
     * @param encodedEntries the encoder's wrapped blobs; {@code null}/empty emits nothing
     * @return the admission counts (never {@code null}); field omitted when nothing admitted
     */
    public static WriteResult writeBlockEntities(DataOutputStream out, List<byte[]> encodedEntries) throws IOException {
        if (encodedEntries == null || encodedEntries.isEmpty()) {
            return new WriteResult(0, 0, 0);
        }
        // Strip each wrapped blob to its compound body, applying the per-entry
        // cap and the cumulative cap before admission. Admitted bodies are
        // buffered so the list header (count) can be written first.
        List<byte[]> kept = new ArrayList<byte[]>(encodedEntries.size());
        int rejected = 0;
        int overflowed = 0;
        long total = 0;
        for (int i = 0; i < encodedEntries.size(); i++) {
            byte[] wrapped = encodedEntries.get(i);
            // Null or empty blobs are skipped without being counted as rejected or overflowed.
            if (wrapped == null || wrapped.length == 0) {
                continue;
            }
            if (wrapped.length > MAX_ENTRY_BYTES) {
                rejected++;
                continue;
            }
            // The cap is tested against the wrapped size while the running total adds the stripped
            // body size. Entries that don't fit are counted as overflowed, but later smaller
            // entries can still be admitted.
            if (total + wrapped.length > MAX_TOTAL_BYTES) {
                overflowed++;
                continue;
            }
            byte[] compound = stripHeader(wrapped);
            if (compound == null) {
                // Malformed wrapper: drop it and count it as rejected.
                rejected++;
                continue;
            }
            kept.add(compound);
            total += compound.length;
        }
        // When nothing is admitted no bytes are written at all, so the field is absent rather than
        // an empty list.
        if (kept.isEmpty()) {
            return new WriteResult(0, rejected, overflowed);
        }
        out.writeByte(9); // TAG_List
        out.writeUTF("block_entities");
        out.writeByte(10); // element type TAG_Compound
        out.writeInt(kept.size()); // list length, from the admitted set
        // Bodies are written in their input order, minus dropped entries.
        for (int i = 0; i < kept.size(); i++) {
            byte[] compound = kept.get(i);
            out.write(compound, 0, compound.length);
        }
        return new WriteResult(kept.size(), rejected, overflowed);
    }

    /**
     * Strips a wrapped blob's root compound tag byte and name and returns a copy
     * of the remaining body bytes, or {@code null} if the wrapper is not a
     * compound, does not parse or has no body.
     */
    private static byte[] stripHeader(byte[] wrapped) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(wrapped));
            if (in.readUnsignedByte() != 10) return null; // wrapper must be a compound
            // Tag byte, two-byte name length and the name itself.
            int skip = 3 + in.readUnsignedShort();
            // A header that reaches or passes the end leaves no body bytes, so it is treated as
            // malformed.
            if (skip >= wrapped.length) return null;
            int bodyLen = wrapped.length - skip;
            byte[] body = new byte[bodyLen];
            System.arraycopy(wrapped, skip, body, 0, bodyLen);
            return body;
        } catch (EOFException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
