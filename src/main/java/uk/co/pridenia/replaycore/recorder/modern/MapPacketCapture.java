/*
 * Rebuilds the 128 × 128 image for each map id and viewer pair from outgoing map packets, and
 * records only what changed. acceptMapPacket validates each packet, snapshots it and puts it on a
 * bounded queue. tick drains that queue and passes each packet to processPacket. processPacket
 * merges the patch into a MapVariant, drops exact repeats and unchanged content, and hands the
 * region to sendRegion. sendRegion charges a per-segment uncompressed byte budget, deflates the
 * bytes and wraps them in a MapPatch for the sink. When the sink's tick goes backwards,
 * rotateVariants re-emits every known image through emitVariant; an inactive recording discards
 * all state.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.zip.Deflater;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.internal.modern.MapPatch;
import uk.co.pridenia.replaycore.internal.modern.MapPatch.MapDecoration;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Captures map content packets.
 *
 * <p>The packet entry point only copies and enqueues. Every stateful read,
 * dirty merge, compression, and sink call happens when {@link #tick()} drains the queue.
 */
final class MapPacketCapture {

    static final int DEFAULT_QUEUE_CAPACITY = 1024;
    static final int DEFAULT_MAX_VARIANTS = 4096;
    /**
     * 8 MiB is 8 × 1024 × 1024 = 8,388,608 bytes of estimated uncompressed pixel and decoration
     * data per segment, which is about 512 full 16,384-byte images without decorations.
     */
    static final long SESSION_BUDGET_BYTES = 8L * 1024L * 1024L;

    /**
     * 128 × 128 pixels; pixel (x, z) lives at index z * 128 + x everywhere in this class.
     */
    private static final int MAP_PIXEL_COUNT = 16384;
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Injectable deflate step; any Throwable it throws marks the variant failed and is reported
     * instead of escaping tick.
     */
    interface Compressor {
        byte[] compress(byte[] input);
    }

    private final RecordSink sink;
    private final boolean checkPlayers;
    private final PlayerExemptions exemptions;
    private final ArrayBlockingQueue<PendingPacket> queue;
    /**
     * Holds one reconstructed image per map id and viewer pair, bounded by maxVariants.
     */
    private final Map<ViewerKey, MapVariant> variants = new HashMap<ViewerKey, MapVariant>();
    private final int maxVariants;
    private final long sessionBudget;
    private final Compressor compressor;

    /**
     * Sink tick seen at the previous drain; -1 means none yet, so the first active tick after
     * construction or reset cannot trigger a rotation.
     */
    private int lastTick = -1;
    /**
     * Estimated bytes accepted in the current segment; rotation and reset set it back to zero.
     */
    private long uncompressedBytes;
    /**
     * Once set, processPacket ignores every packet until a rotation or reset clears it.
     */
    private boolean budgetExhausted;

    MapPacketCapture(RecordSink sink, boolean checkPlayers, PlayerExemptions exemptions) {
        this(sink, checkPlayers, exemptions, DEFAULT_QUEUE_CAPACITY, DEFAULT_MAX_VARIANTS,
                SESSION_BUDGET_BYTES, COMPRESSOR);
    }

    MapPacketCapture(RecordSink sink, boolean checkPlayers, PlayerExemptions exemptions,
                     int queueCapacity, int maxVariants, long sessionBudget, Compressor compressor) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (queueCapacity <= 0) throw new IllegalArgumentException("queueCapacity must be positive");
        if (maxVariants <= 0) throw new IllegalArgumentException("maxVariants must be positive");
        if (sessionBudget <= 0) throw new IllegalArgumentException("sessionUncompressedBudget must be positive");
        if (compressor == null) throw new IllegalArgumentException("compressor must not be null");
        this.sink = sink;
        this.checkPlayers = checkPlayers;
        // A null exemptions argument is replaced by a newly constructed PlayerExemptions, so
        // isExempt never needs a null check.
        this.exemptions = exemptions == null ? new PlayerExemptions() : exemptions;
        this.queue = new ArrayBlockingQueue<PendingPacket>(queueCapacity);
        this.maxVariants = maxVariants;
        this.sessionBudget = sessionBudget;
        this.compressor = compressor;
    }

    /** Packet-listener entry point. Validates, copies arrays and enqueues only. */
    void acceptMapPacket(int mapId, UUID viewerId, int scale, boolean locked,
                         boolean trackingPosition, int x, int z, int columns, int rows,
                         byte[] pixels, List<MapDecoration> decorations) {
        // Scale must be within 0..4; every rejection here is reported to the sink and the packet
        // is dropped.
        if (mapId < 0 || viewerId == null || scale < 0 || scale > 4) {
            reportError("ModernMapPacketCapture#invalidPacket", "invalid map packet identity or scale");
            return;
        }
        if (!MapPatch.isValidBounds(x, z, columns, rows)) {
            reportError("ModernMapPacketCapture#invalidPacket", "invalid map packet patch bounds");
            return;
        }
        // processPacket reads columns * rows bytes row-major from this array, so the length must
        // match exactly; for example, a 3 × 2 patch needs 6 bytes.
        if (pixels == null || pixels.length != columns * rows) {
            reportError("ModernMapPacketCapture#invalidPacket", "invalid map packet pixel length");
            return;
        }
        if (decorations != null && decorations.size() > 256) {
            reportError("ModernMapPacketCapture#invalidPacket", "map packet decoration bound exceeded");
            return;
        }
        List<MapDecoration> copied;
        if (decorations == null || decorations.isEmpty()) {
            copied = Collections.emptyList();
        } else {
            copied = new ArrayList<MapDecoration>(Math.min(decorations.size(),
                    256));
            for (MapDecoration decoration : decorations) {
                // A single null decoration drops the whole packet, not just that entry.
                if (decoration == null) {
                    reportError("ModernMapPacketCapture#invalidPacket", "map packet decoration was null");
                    return;
                }
                copied.add(decoration);
            }
        }
        // The pixel array is cloned so that later reuse of the caller's buffer cannot change a
        // queued packet; PendingPacket copies the decoration list again into an unmodifiable list.
        PendingPacket packet = new PendingPacket(mapId, viewerId, scale, locked,
                trackingPosition, x, z, columns, rows, pixels.clone(), copied);
        // offer never blocks; when all queueCapacity slots are full, this packet is lost and only
        // an overflow error is reported.
        if (!queue.offer(packet)) {
            reportError("ModernMapPacketCapture#overflow", "map packet queue full");
        }
    }

    /** Drains queued packets; drops all state while recording is inactive. */
    void tick() {
        if (!sink.isRecordingActive()) {
            // Queued packets are discarded as well, so content queued while inactive is not merged
            // into the next recording.
            queue.clear();
            reset();
            return;
        }
        int tick = sink.currentTick();
        // A tick going backwards starts a new segment: every known variant is re-emitted.
        if (lastTick >= 0 && tick < lastTick) rotateVariants();
        lastTick = tick;
        PendingPacket packet;
        while ((packet = queue.poll()) != null) processPacket(packet);
    }

    private void processPacket(PendingPacket packet) {
        // Exemption is checked at drain time, so it reflects the viewer's current state rather
        // than their state when the packet was sent; an exhausted budget suppresses all capture
        // until a rotation or reset.
        if (isExempt(packet.viewerId) || budgetExhausted) return;
        ViewerKey key = new ViewerKey(packet.mapId, packet.viewerId);
        MapVariant variant = variants.get(key);
        if (variant == null) {
            // New pairs beyond maxVariants are refused, while existing variants keep updating.
            if (variants.size() >= maxVariants) {
                reportError("ModernMapPacketCapture#variantBound",
                        "map recipient variant bound reached");
                return;
            }
            variant = new MapVariant();
            variants.put(key, variant);
        }

        int packetHash = packet.hashCode();
        // Skips an exact repeat of the last accepted packet, with the cheap hash comparison
        // running before the field-by-field sameAs. Failed variants bypass this check so that a
        // retry still happens.
        if (!variant.failed
                && variant.sent
                && packetHash == variant.lastHash
                && packet.sameAs(variant.lastPacket)) {
            return;
        }
        // Scans the patch area for any pixel that is not yet known (dirty bit clear) or whose
        // value differs; the first hit ends both loops.
        boolean pixelChanged = false;
        for (int row = 0; row < packet.rows; row++) {
            int src = row * packet.columns;
            // Maps a patch row onto the 128-wide image; for example, row 2 of a patch at (5, 10)
            // starts at index (10 + 2) * 128 + 5 = 1541.
            int dst = (packet.z + row) * 128 + packet.x;
            for (int col = 0; col < packet.columns; col++) {
                int index = dst + col;
                if (!variant.dirtyPixels.get(index)
                        || variant.pixels[index] != packet.data[src + col]) {
                    pixelChanged = true;
                    break;
                }
            }
            if (pixelChanged) break;
        }
        boolean metadataChanged = !variant.sent
                || variant.scale != packet.scale
                || variant.locked != packet.locked
                || variant.trackingPosition != packet.trackingPosition
                || !variant.decorations.equals(packet.decorations);
        // There is nothing new to record, but the packet still becomes the dedupe reference, so an
        // identical resend is caught by the cheap check above.
        if (!pixelChanged && !metadataChanged && !variant.failed) {
            variant.lastHash = packetHash;
            variant.lastPacket = packet;
            return;
        }

        // Merges the whole patch and counts each pixel the first time it becomes known, so
        // dirtyCount always equals the number of set dirty bits.
        for (int row = 0; row < packet.rows; row++) {
            int src = row * packet.columns;
            int dst = (packet.z + row) * 128 + packet.x;
            for (int col = 0; col < packet.columns; col++) {
                int index = dst + col;
                if (!variant.dirtyPixels.get(index)) {
                    variant.dirtyPixels.set(index);
                    variant.dirtyCount++;
                }
                variant.pixels[index] = packet.data[src + col];
            }
        }
        variant.scale = packet.scale;
        variant.locked = packet.locked;
        variant.trackingPosition = packet.trackingPosition;
        variant.decorations = packet.decorations;
        boolean sent;
        // A failed variant resends its complete known state, because earlier patches may never
        // have reached the sink.
        if (variant.failed) {
            sent = emitVariant(key, variant, "ModernMapPacketCapture#emit");
        } else {
            // The first send that completes the image goes out as one full 128 × 128 region. For
            // example, a first packet covering the whole map sets dirtyCount to 16384 and sends
            // everything, while a first 10 × 10 patch at (5, 5) sends only its 100 bytes.
            boolean firstFull = !variant.sent && variant.dirtyCount == MAP_PIXEL_COUNT;
            // A change to metadata only (scale, lock, tracking or decorations) is sent as a
            // zero-sized region with no bytes.
            byte[] data = pixelChanged
                    ? (firstFull ? variant.pixels.clone() : packet.data)
                    : EMPTY_BYTES;
            // The coordinates follow the same three-way choice as the data: 0, 0, 128, 128 for the
            // full image, the packet's own rectangle, or 0, 0, 0, 0 for metadata only.
            sent = sendRegion(key, variant,
                    pixelChanged ? (firstFull ? 0 : packet.x) : 0,
                    pixelChanged ? (firstFull ? 0 : packet.z) : 0,
                    pixelChanged ? (firstFull ? 128 : packet.columns) : 0,
                    pixelChanged ? (firstFull ? 128 : packet.rows) : 0,
                    data, "ModernMapPacketCapture#emit");
        }
        // On failure, sendRegion has already set variant.failed and lastPacket is left as it was,
        // so the next packet for this pair takes the full re-emit path.
        if (sent) {
            variant.failed = false;
            variant.lastHash = packetHash;
            variant.lastPacket = packet;
        }
    }

    /**
     * The explicit exemption list is checked first; vanish status is consulted only when
     * checkPlayers is set and the viewer is online.
     */
    private boolean isExempt(UUID uuid) {
        if (exemptions.isExempt(uuid)) return true;
        if (!checkPlayers) return false;
        Player player = Bukkit.getPlayer(uuid);
        return player != null && RecordingFilters.isVanished(player);
    }

    /**
     * Wraps the message in one IllegalStateException so that the log and sink.onError receive the
     * same failure object.
     */
    private void reportError(String location, String message) {
        IllegalStateException failure = new IllegalStateException(message);
        CaptureErrorLog.logError(location, failure);
        sink.onError(location, failure);
    }

    /**
     * Gives a rough charge per decoration of 16 bytes plus the type and name lengths in chars; for
     * example, a "minecraft:player" marker without a name costs 16 + 16 = 32.
     */
    private static long estimateDecorationBytes(List<MapDecoration> decorations) {
        long total = 0L;
        for (MapDecoration decoration : decorations) {
            total += 16L
                    + decoration.getType().length()
                    + (decoration.getName() == null ? 0 : decoration.getName().length());
        }
        return total;
    }

    private boolean sendRegion(ViewerKey key, MapVariant variant, int x, int z,
                               int columns, int rows, byte[] data, String location) {
        // The budget is charged on uncompressed size, and the variant's current decorations are
        // counted again for every region sent.
        long target = data.length + estimateDecorationBytes(variant.decorations);
        // Compares against the remaining budget rather than adding to uncompressedBytes first;
        // with 100 bytes left, a 101-byte target exhausts the budget and nothing is charged.
        if (target > sessionBudget - uncompressedBytes) {
            budgetExhausted = true;
            variant.failed = true;
            reportError("ModernMapPacketCapture#sessionBudget",
                    "8 MiB uncompressed map budget exhausted");
            return false;
        }
        byte[] compressed;
        try {
            // Empty metadata-only regions skip compression and pass the empty array straight
            // through.
            compressed = data.length == 0 ? data : compressor.compress(data);
        } catch (Throwable failure) {
            variant.failed = true;
            CaptureErrorLog.logError("ModernMapPacketCapture#compression", failure);
            sink.onError("ModernMapPacketCapture#compression", failure);
            return false;
        }
        try {
            // The map id held in key.entityId becomes the patch's first argument, and the
            // variant's merged metadata is used rather than the packet's.
            MapPatch patch = new MapPatch(key.entityId, key.uuid, variant.scale,
                    variant.locked, variant.trackingPosition, x, z, columns, rows,
                    compressed, variant.decorations);
            // A true result from sink.shouldSkipCapture is the accepted case: only then is the
            // budget charged and the variant marked sent, while false is reported as a rejection.
            if (sink.shouldSkipCapture(patch)) {
                uncompressedBytes += target;
                variant.sent = true;
                return true;
            }
            variant.failed = true;
            reportError(location, "map content sink rejected event");
            return false;
        } catch (Throwable failure) {
            variant.failed = true;
            CaptureErrorLog.logError(location, failure);
            sink.onError(location, failure);
            return false;
        }
    }

    /**
     * Resends everything known for a variant in the cheapest form: a metadata-only region when no
     * pixels are known, one full image when all 16384 are, and otherwise rectangles covering the
     * known pixels.
     */
    private boolean emitVariant(ViewerKey key, MapVariant variant, String location) {
        if (variant.dirtyCount == 0) {
            return sendRegion(key, variant, 0, 0, 0, 0, EMPTY_BYTES, location);
        }
        if (variant.dirtyCount == MAP_PIXEL_COUNT) {
            return sendRegion(key, variant, 0, 0, 128,
                    128, variant.pixels.clone(), location);
        }
        // Cover the known pixels with rectangles and send each one.
        BitSet processed = new BitSet(MAP_PIXEL_COUNT);
        int covered = 0;
        // Covers the known pixels greedily in row-major order: take the first uncovered known
        // pixel, extend right, then extend down while whole rows stay known and uncovered. With
        // known pixels at x 0..3 of row 0 and at x 0 of rows 1 and 2, this sends a 4 × 1 rectangle
        // and then a 1 × 2 one, covering 6 = dirtyCount. A failed rectangle stops the loop, and
        // the earlier ones stay sent and charged.
        while (covered < variant.dirtyCount) {
            int start = nextDirtyIndex(variant, processed);
            if (start < 0) return true;
            int x = start % 128;
            int z = start / 128;
            int runWidth = runWidth(variant, processed, x, z);
            int runHeight = runHeight(variant, processed, x, z, runWidth);
            byte[] data = copyRegion(variant, x, z, runWidth, runHeight);
            if (!sendRegion(key, variant, x, z, runWidth, runHeight, data, location)) {
                return false;
            }
            markRegion(processed, x, z, runWidth, runHeight);
            covered += runWidth * runHeight;
        }
        return true;
    }

    /**
     * Restarts from index 0 on each call and skips covered bits, so it returns the lowest known
     * pixel not yet in a rectangle, or -1.
     */
    private static int nextDirtyIndex(MapVariant variant, BitSet processed) {
        int start = variant.dirtyPixels.nextSetBit(0);
        while (start >= 0 && processed.get(start)) {
            start = variant.dirtyPixels.nextSetBit(start + 1);
        }
        return start;
    }

    /**
     * Returns at least 1 when called from emitVariant, because the start pixel is known and
     * uncovered, and stops at the right edge.
     */
    private static int runWidth(MapVariant variant, BitSet processed, int x, int z) {
        int width = 0;
        int base = z * 128;
        while (x + width < 128) {
            int index = base + x + width;
            if (!variant.dirtyPixels.get(index) || processed.get(index)) break;
            width++;
        }
        return width;
    }

    /**
     * Starts with the start row and adds rows below only while all width pixels of the next row
     * are known and uncovered.
     */
    private static int runHeight(MapVariant variant, BitSet processed, int x, int z, int width) {
        int height = 1;
        while (z + height < 128) {
            int base = (z + height) * 128 + x;
            boolean complete = true;
            for (int col = 0; col < width; col++) {
                int index = base + col;
                if (!variant.dirtyPixels.get(index) || processed.get(index)) {
                    complete = false;
                    break;
                }
            }
            if (!complete) break;
            height++;
        }
        return height;
    }

    /**
     * Produces the same row-major layout as packet data, with byte (col, row) at row * width +
     * col.
     */
    private static byte[] copyRegion(MapVariant variant, int x, int z, int width, int height) {
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(variant.pixels, (z + row) * 128 + x,
                    out, row * width, width);
        }
        return out;
    }

    /**
     * BitSet.set excludes its end index, so each call marks exactly width pixels of one row.
     */
    private static void markRegion(BitSet processed, int x, int z, int width, int height) {
        for (int row = 0; row < height; row++) {
            int start = (z + row) * 128 + x;
            processed.set(start, start + width);
        }
    }

    /**
     * Starts a new segment by clearing the budget counters, then re-emits each sent or failed
     * variant in order of map id and then viewer UUID string, so the output order does not depend
     * on HashMap iteration.
     */
    private void rotateVariants() {
        uncompressedBytes = 0L;
        budgetExhausted = false;
        List<Map.Entry<ViewerKey, MapVariant>> ordered =
                new ArrayList<Map.Entry<ViewerKey, MapVariant>>(variants.entrySet());
        Collections.sort(ordered, new Comparator<Map.Entry<ViewerKey, MapVariant>>() {
            @Override
            public int compare(Map.Entry<ViewerKey, MapVariant> a,
                               Map.Entry<ViewerKey, MapVariant> b) {
                int entity = Integer.compare(a.getKey().entityId, b.getKey().entityId);
                return entity != 0 ? entity
                        : a.getKey().uuid.toString().compareTo(b.getKey().uuid.toString());
            }
        });
        for (Map.Entry<ViewerKey, MapVariant> entry : ordered) {
            MapVariant variant = entry.getValue();
            if (!variant.sent && !variant.failed) continue;
            variant.sent = false;
            // Marking the variant failed before emitting means a partial or refused re-emit leaves
            // it on the full re-emit path for its next packet.
            variant.failed = true;
            if (emitVariant(entry.getKey(), variant, "ModernMapPacketCapture#rotate")) {
                variant.failed = false;
            }
            // Once the fresh budget runs out, the remaining variants are not re-emitted in this
            // pass.
            if (budgetExhausted) break;
        }
    }

    private void reset() {
        variants.clear();
        uncompressedBytes = 0L;
        budgetExhausted = false;
        // Cleared so that the first active tick afterwards is not compared with a tick from an
        // earlier recording.
        lastTick = -1;
    }

    long getUncompressedBytes() {
        return uncompressedBytes;
    }

    int getVariantCount() {
        return variants.size();
    }

    /**
     * Produces zlib-format deflate output (nowrap false) through a 4096-byte buffer; an output
     * above 65536 bytes or a deflate step that yields no bytes throws, and sendRegion turns that
     * into a failed variant.
     */
    private static final Compressor COMPRESSOR = new Compressor() {
        @Override
        public byte[] compress(byte[] input) {
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
            try {
                deflater.setInput(input);
                deflater.finish();
                ByteArrayOutputStream out =
                        new ByteArrayOutputStream(Math.min(input.length, 4096));
                byte[] buffer = new byte[4096];
                while (!deflater.finished()) {
                    int n = deflater.deflate(buffer);
                    if (n <= 0) {
                        throw new IllegalStateException("zlib deflater made no progress");
                    }
                    out.write(buffer, 0, n);
                    if (out.size() > 65536) {
                        throw new IllegalStateException("compressed map patch exceeds bound");
                    }
                }
                return out.toByteArray();
            } finally {
                // end releases the Deflater's native resources even when an exception is thrown.
                deflater.end();
            }
        }
    };

    /**
     * Holds an immutable snapshot of one validated packet; data is already a private clone.
     */
    private static final class PendingPacket {
        final int mapId;
        final UUID viewerId;
        final int scale;
        final boolean locked;
        final boolean trackingPosition;
        final int x;
        final int z;
        final int columns;
        final int rows;
        final byte[] data;
        final List<MapDecoration> decorations;

        PendingPacket(int mapId, UUID viewerId, int scale, boolean locked,
                      boolean trackingPosition, int x, int z, int columns, int rows,
                      byte[] data, List<MapDecoration> decorations) {
            this.mapId = mapId;
            this.viewerId = viewerId;
            this.scale = scale;
            this.locked = locked;
            this.trackingPosition = trackingPosition;
            this.x = x;
            this.z = z;
            this.columns = columns;
            this.rows = rows;
            this.data = data;
            this.decorations = Collections.unmodifiableList(
                    new ArrayList<MapDecoration>(decorations));
        }

        /**
         * Full equality check that confirms a hash match; Arrays.equals compares the pixel
         * contents.
         */
        boolean sameAs(PendingPacket other) {
            return other != null
                    && mapId == other.mapId
                    && viewerId.equals(other.viewerId)
                    && scale == other.scale
                    && locked == other.locked
                    && trackingPosition == other.trackingPosition
                    && x == other.x
                    && z == other.z
                    && columns == other.columns
                    && rows == other.rows
                    && Arrays.equals(data, other.data)
                    && decorations.equals(other.decorations);
        }

        @Override
        public int hashCode() {
            // Combines, with the factor 31, the same fields that sameAs compares, so differing
            // hashes prove the packets differ.
            int result = mapId;
            result = 31 * result + viewerId.hashCode();
            result = 31 * result + scale;
            result = 31 * result + (locked ? 1 : 0);
            result = 31 * result + (trackingPosition ? 1 : 0);
            result = 31 * result + x;
            result = 31 * result + z;
            result = 31 * result + columns;
            result = 31 * result + rows;
            result = 31 * result + Arrays.hashCode(data);
            return 31 * result + decorations.hashCode();
        }
    }

    /**
     * Map key made of the map id (stored in entityId) and the viewer UUID; equals and hashCode
     * both use both fields.
     */
    private static final class ViewerKey {
        final int entityId;
        final UUID uuid;

        ViewerKey(int entityId, UUID uuid) {
            this.entityId = entityId;
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ViewerKey)) return false;
            ViewerKey that = (ViewerKey) o;
            return entityId == that.entityId && uuid.equals(that.uuid);
        }

        @Override
        public int hashCode() {
            return 31 * entityId + uuid.hashCode();
        }
    }

    /**
     * Reconstructed image for one map and viewer pair, where a set dirty bit marks a pixel whose
     * value has been received. sent records that the sink accepted a patch in the current segment,
     * and failed forces the next packet to re-emit all known state. lastHash and lastPacket hold
     * the last accepted packet for dedupe.
     */
    private static final class MapVariant {
        final byte[] pixels = new byte[MAP_PIXEL_COUNT];
        final BitSet dirtyPixels = new BitSet(MAP_PIXEL_COUNT);
        int dirtyCount;
        int scale;
        boolean locked;
        boolean trackingPosition;
        boolean sent;
        boolean failed;
        List<MapDecoration> decorations = Collections.emptyList();
        int lastHash;
        PendingPacket lastPacket;
    }
}
