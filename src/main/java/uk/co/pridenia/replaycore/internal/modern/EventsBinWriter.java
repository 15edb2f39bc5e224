/*
 * Serialises a replay recording into framed CBOR: the header, tick frames, keyframes and several
 * event kinds are each built as one map of short pre-encoded text keys in a reused scratch buffer.
 * flushSection then appends the frame to a spill file that is created on first use, and keyframe
 * frames also add a (tick, offset) entry to an in-memory index. The static encodeTick and
 * serialize helpers run the same encoders into caller-supplied or fresh buffers without spilling.
 * Frame writes are tied to one owner thread. Callers copy out the spill and the index before
 * close, because close deletes the spill file.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Writes recorder frames as a length-prefixed CBOR sequence.
 *
 * <p>Each frame is a 4-byte big-endian length followed by the frame bytes.
 * Frames are spilled to a temporary file; keyframe ticks and their frame
 * offsets are kept in a small in-memory index.
 */
public final class EventsBinWriter implements Closeable {

    private static final int MODE_ZERO = 0;

    /**
     * Written under the k key of ordinary tick frames; writeTickWithOptions and encodeTick with a
     * false flag use it.
     */
    private static final int MODE_ONE = 1;

    /**
     * Written under the k key of keyframes; writeSnapshot and encodeTick with a true flag use it,
     * and such frames never carry the b block-change key.
     */
    private static final int MODE_TWO = 2;

    private static final int MODE_THREE = 3;

    /**
     * Each key array is a CBOR text-string header byte followed by the key's UTF-8 bytes, built
     * once by encodeKey when the class loads. Several keys are reused with different meanings in
     * different maps: w holds the width in map patches, the world name in player maps, the title
     * in block changes and the custom name in entities. A reader therefore has to interpret a key
     * by the map that encloses it.
     */
    private static final byte[] typeKey = encodeKey("t");
    /**
     * The value under k tells frames apart: 0 for the header, 1 for a tick, 2 for a keyframe, 3
     * for an operation event, 92 for a map patch, 94 for a sourced event, or any caller kind from
     * 0 to 239 for a raw event.
     */
    private static final byte[] kindKey = encodeKey("k");
    private static final byte[] playersKey = encodeKey("p");
    private static final byte[] entitiesKey = encodeKey("e");
    private static final byte[] blockChangesKey = encodeKey("b");
    private static final byte[] idKey = encodeKey("id");
    private static final byte[] nameKey = encodeKey("nm");
    private static final byte[] xKey = encodeKey("x");
    private static final byte[] yKey = encodeKey("y");
    private static final byte[] zKey = encodeKey("z");
    private static final byte[] yawKey = encodeKey("yw");
    private static final byte[] pitchKey = encodeKey("pt");
    private static final byte[] snKey = encodeKey("sn");
    private static final byte[] spKey = encodeKey("sp");
    private static final byte[] swingingKey = encodeKey("sw");
    private static final byte[] onGroundKey = encodeKey("gr");
    /**
     * Holds body yaw in player maps and shadow radius in entity maps.
     */
    private static final byte[] byKey = encodeKey("by");
    /**
     * Holds pose flags in player maps and attack damage in entity maps.
     */
    private static final byte[] poKey = encodeKey("po");
    private static final byte[] swingTicksKey = encodeKey("fr");
    private static final byte[] usingItemTicksKey = encodeKey("up");
    private static final byte[] usingItemDurationKey = encodeKey("ut");
    private static final byte[] usingItemKindKey = encodeKey("uk");
    private static final byte[] usingHandKey = encodeKey("uh");
    private static final byte[] fireKey = encodeKey("fi");
    private static final byte[] glowingKey = encodeKey("gl");
    private static final byte[] skinKey = encodeKey("sk");
    private static final byte[] permissionPrefixKey = encodeKey("lp");
    private static final byte[] clientBrandKey = encodeKey("cb");
    private static final byte[] clientVersionKey = encodeKey("cv");
    private static final byte[] externallyHandledKey = encodeKey("hu");
    private static final byte[] mainHandKey = encodeKey("ma");
    private static final byte[] skinPartsKey = encodeKey("sm");
    private static final byte[] paddlingKey = encodeKey("hb");
    private static final byte[] attackCooldownKey = encodeKey("as");
    private static final byte[] widthKey = encodeKey("w");
    private static final byte[] entityIdKey = encodeKey("eid");
    private static final byte[] despawnKey = encodeKey("ds");
    private static final byte[] entityTypeKey = encodeKey("tp");
    private static final byte[] lifeKey = encodeKey("li");
    private static final byte[] leadKey = encodeKey("ld");
    private static final byte[] markKey = encodeKey("mk");
    private static final byte[] msKey = encodeKey("ms");
    private static final byte[] gameModeKey = encodeKey("gm");
    private static final byte[] minKey = encodeKey("mn");
    private static final byte[] timestampKey = encodeKey("ts");
    private static final byte[] ridingKey = encodeKey("ri");
    private static final byte[] timerKey = encodeKey("ti");
    private static final byte[] lifetimeKey = encodeKey("lt");
    /**
     * Holds the payload of raw, sourced and map patch events: a byte payload for raw events and a
     * nested map for the other two.
     */
    private static final byte[] dimensionKey = encodeKey("d");
    private static final byte[] sourceKey = encodeKey("src");
    private static final byte[] checksumKey = encodeKey("chk");
    private static final byte[] valueKey = encodeKey("vl");
    private static final byte[] severityKey = encodeKey("sev");
    private static final byte[] messageIdKey = encodeKey("mid");
    private static final byte[] recordCountKey = encodeKey("rc");
    private static final byte[] linkKey = encodeKey("lk");
    private static final byte[] heightKey = encodeKey("h");
    private static final byte[] partKey = encodeKey("px");
    private static final byte[] radiusKey = encodeKey("r");
    private static final byte[] toKey = encodeKey("to");
    private static final byte[] wetKey = encodeKey("we");
    private static final byte[] windKey = encodeKey("wd");
    /**
     * The player state written under this key is a nested map produced by encodeVehicle.
     */
    private static final byte[] playerStateKey = encodeKey("xt");
    private static final byte[] healthKey = encodeKey("hp");
    private static final byte[] maxHealthKey = encodeKey("mh");
    private static final byte[] foodKey = encodeKey("fd");
    private static final byte[] saturationKey = encodeKey("sa");
    private static final byte[] expKey = encodeKey("xp");
    private static final byte[] expProgressKey = encodeKey("xpp");
    private static final byte[] pingKey = encodeKey("pg");
    private static final byte[] absorptionKey = encodeKey("ab");
    private static final byte[] slotKey = encodeKey("sl");
    private static final byte[] remainingAirKey = encodeKey("ra");
    private static final byte[] freezeKey = encodeKey("fz");
    private static final byte[] heldItemKey = encodeKey("hi");
    private static final byte[] offHandKey = encodeKey("oh");
    private static final byte[] armorKey = encodeKey("ar");
    private static final byte[] inventoryKey = encodeKey("iv");
    private static final byte[] effectsKey = encodeKey("ef");
    private static final byte[] effectTypeKey = encodeKey("et");
    private static final byte[] amplifierKey = encodeKey("am");
    private static final byte[] durationKey = encodeKey("du");
    private static final byte[] countKey = encodeKey("ct");
    private static final byte[] enchantKey = encodeKey("en");
    private static final byte[] customModelDataKey = encodeKey("cmd");
    private static final byte[] damageKey = encodeKey("dm");
    private static final byte[] colorKey = encodeKey("dc");
    private static final byte[] customIdKey = encodeKey("cid");
    private static final byte[] bookKey = encodeKey("wt");
    private static final byte[] bookTitleKey = encodeKey("bt");
    private static final byte[] bookAuthorKey = encodeKey("ba");
    private static final byte[] pagesKey = encodeKey("bp");
    private static final byte[] bannerKey = encodeKey("pp");
    private static final byte[] trKey = encodeKey("tr");
    private static final byte[] bannerBaseColorKey = encodeKey("bk");
    private static final byte[] blKey = encodeKey("bl");
    private static final byte[] imageKey = encodeKey("im");
    private static final byte[] floatsKey = encodeKey("cf");
    private static final byte[] boolsKey = encodeKey("fg");
    private static final byte[] clKey = encodeKey("cl");
    private static final byte[] modeKey = encodeKey("cg");
    private static final byte[] labelsKey = encodeKey("cp");
    private static final byte[] alphaKey = encodeKey("bf");
    private static final byte[] colorAKey = encodeKey("pc");
    private static final byte[] colorBKey = encodeKey("mc");
    private static final byte[] colorCKey = encodeKey("fw");
    private static final byte[] skinDataKey = encodeKey("ph");
    private static final byte[] sherdsKey = encodeKey("pd");
    private static final byte[] mapIdKey = encodeKey("mi");
    private static final byte[] urlKey = encodeKey("url");
    private static final byte[] modelKey = encodeKey("md");
    private static final byte[] equipmentKey = encodeKey("eq");
    private static final byte[] headKey = encodeKey("hd");
    private static final byte[] affinityKey = encodeKey("af");
    private static final byte[] hitRangeKey = encodeKey("hr");
    private static final byte[] dimensionsKey = encodeKey("di");
    private static final byte[] transformKey = encodeKey("tf");
    private static final byte[] dataVersionKey = encodeKey("dv");
    private static final byte[] boundingBoxKey = encodeKey("bb");
    private static final byte[] bagKey = encodeKey("bg");
    private static final byte[] opacityKey = encodeKey("op");
    private static final byte[] lwKey = encodeKey("lw");
    private static final byte[] alignKey = encodeKey("al");
    private static final byte[] shapeKey = encodeKey("sh");
    private static final byte[] statusKey = encodeKey("st");
    private static final byte[] dropBlockKey = encodeKey("db");
    private static final byte[] pzKey = encodeKey("pz");
    private static final byte[] bossKey = encodeKey("bs");
    private static final byte[] textureKey = encodeKey("tx");
    private static final byte[] particleKey = encodeKey("pa");
    private static final byte[] bonesKey = encodeKey("bn");
    private static final byte[] typeNameKey = encodeKey("ty");
    private static final byte[] velXKey = encodeKey("vx");
    private static final byte[] velYKey = encodeKey("vy");
    private static final byte[] velZKey = encodeKey("vz");
    private static final byte[] flyKey = encodeKey("fl");
    private static final byte[] invulnKey = encodeKey("ii");
    private static final byte[] versionKey = encodeKey("ve");
    private static final byte[] surfaceKey = encodeKey("sf");
    private static final byte[] commentKey = encodeKey("cmt");
    private static final byte[] xVelKey = encodeKey("xv");
    private static final byte[] variantKey = encodeKey("va");
    private static final byte[] viewFlagsKey = encodeKey("vf");
    private static final byte[] cKey = encodeKey("c");
    private static final byte[] scaleKey = encodeKey("sc");
    private static final byte[] sizeKey = encodeKey("sz");
    private static final byte[] chanceKey = encodeKey("ch");
    private static final byte[] logKey = encodeKey("lg");
    private static final byte[] fuelTicksKey = encodeKey("ft");
    private static final byte[] toolKey = encodeKey("tk");
    private static final byte[] seedKey = encodeKey("sd");
    private static final byte[] baseDamageKey = encodeKey("bd");
    private static final byte[] deltaKey = encodeKey("de");
    private static final byte[] brightnessKey = encodeKey("br");
    private static final byte[] temperatureKey = encodeKey("te");
    private static final byte[] opIdKey = encodeKey("oi");
    private static final byte[] aiKey = encodeKey("ai");
    private static final byte[] windowKey = encodeKey("wi");
    private static final byte[] depthKey = encodeKey("dp");
    private static final byte[] biomeKey = encodeKey("bc");
    private static final byte[] moveKey = encodeKey("mv");
    private static final byte[] tlKey = encodeKey("tl");
    private static final byte[] leftHandKey = encodeKey("lh");
    private static final byte[] luckKey = encodeKey("lu");

    /** Package-visible group of pre-encoded keys. */
    static final byte[][] trailingKeys = { moveKey, tlKey, leftHandKey, luckKey };

    /**
     * The spill is wrapped in a buffer of 256 × 1024 = 262,144 bytes, so recent frames can sit in
     * memory until the buffer fills; copySpilledTo flushes first for that reason.
     */
    private static final int SPILL_BUFFER_SIZE = 256 * 1024;

    /** length prefix: 4 bytes big-endian */
    private static final int FRAME_HEADER_SIZE = 4;

    /** Keyframe index: pairs of keyframe tick and frame offset. */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

    /** Data view used to append entries to {@link #buffer}. */
    private final DataOutputStream bufferOut;

    /** Disk spill for byte-length-prefixed output, lazily opened. */
    private OutputStream spillStream;

    /** Spill file path, parallel to {@link #spillStream}, or null before any spill. */
    private Path spillPath;

    /** Absolute offset where the next spilled record begins. */
    private long bytesWritten;

    /** Set on close to fail fast on further writes. */
    private boolean closed;

    /** Per-frame scratch; written length-prefixed to the spill, then reused. */
    private final java.io.ByteArrayOutputStream eventBuffer =
            new java.io.ByteArrayOutputStream(512);

    /** CBOR encoder bound to {@link #eventBuffer}; the map is fully built before the length prefix. */
    private final CborWriter encoder =
            new CborWriter(eventBuffer);

    /** Thread that owns this writer. */
    private Thread owner = null;

    /**
     * A null value makes openSpill use Files.createTempFile's default location, the platform temp
     * directory. Otherwise the directory is created if needed when the first frame is spilled.
     */
    private final Path spillDir;

    /** Creates a writer that spills to the platform temp directory; the file is deleted on close. */
    public EventsBinWriter() {
        // Passing null selects the platform temp directory in openSpill.
        this(null);
    }

    /** Creates a writer whose spill file lives under {@code spillDir}. */
    public EventsBinWriter(final Path spillDir) {
        this.spillDir = spillDir;
        // The index stream wraps the in-memory buffer, so writeInt and writeLong append big-endian
        // entries there. No file is created yet; the spill appears only when the first frame is
        // written.
        this.bufferOut = new DataOutputStream(buffer);
    }

    /** Writes the recording-specific header frame. */
    public void writeHeader(
            final ReplayWorld source) throws IOException {
        // Ownership is claimed here without a check, so a second writeHeader from another thread
        // moves ownership to that thread. Until writeHeader or writeFrame sets an owner, the other
        // frame writers throw IllegalStateException from checkOwnerThread.
        this.owner = Thread.currentThread();
        final ReplayHeader header = source.getMetadata();
        final byte[] licenceToken = header.getLicenceToken();
        // The scratch buffer and its encoder are shared by every frame writer, so each one resets
        // first; otherwise the previous frame's bytes would be prefixed again.
        this.eventBuffer.reset();
        // There are eight fixed entries (t, k, sn, gm, mn, ts, ri, ti), plus lt when a licence
        // token exists. With no token the count is 8. Each count given to writeHead must equal the
        // pairs written after it.
        encoder.writeHead(licenceToken != null ? 9 : 8);
        encoder.writeKey(typeKey);
        // The header carries 0 under both t and k, which keeps it apart from tick frames (kind 1
        // or 2).
        encoder.write(0L);
        encoder.writeKey(kindKey);
        encoder.write(0L);
        encoder.writeKey(snKey);
        encoder.write(header.getServerName());
        encoder.writeKey(gameModeKey);
        encoder.write(header.getGameMode());
        encoder.writeKey(minKey);
        encoder.write(header.getMapName());
        encoder.writeKey(timestampKey);
        encoder.write(header.getStartedAt());
        encoder.writeKey(ridingKey);
        // The replay and tenant identifiers are stored as their toString text.
        encoder.write(header.getReplayId().toString());
        encoder.writeKey(timerKey);
        encoder.write(header.getTenantId().toString());
        if (licenceToken != null) {
            encoder.writeKey(lifetimeKey);
            encoder.writeHead(licenceToken);
        }
        // The header is spilled but never indexed. If nothing was spilled before it, its length
        // prefix starts at offset 0.
        flushSection(0, false);
    }

    /** Writes a tick frame from {@code frame}. */
    public void writeTickFrame(
            final TickSnapshot frame) throws IOException {
        // The frame's environment becomes the options, so time, weather and label keys appear when
        // set. The full validation of writeTickWithOptions applies, so null block changes are
        // rejected here.
        writeTickWithOptions(frame.getTickIndex(), frame.getPlayers(),
                frame.getEntities(), frame.getBlockChanges(), frame.getEnvironment());
    }

    /**
     * Writes a mode-1 tick frame. {@code players}, {@code entities} and
     * {@code blockChanges} must all be non-null.
     */
    public void writeTick(final int tickIndex,
                          final List<ReplayMetadata> players,
                          final List<EntityDefinition> entities,
                          final List<BinaryRecord> blockChanges) throws IOException {
        // With null options only the t, k, p, e and b keys are written.
        writeTickWithOptions(tickIndex, players, entities, blockChanges, null);
    }

    /** As {@link #writeTick}, additionally emitting optional world-state keys (time, weather, label). */
    public void writeTickWithOptions(final int tickIndex,
                                     final List<ReplayMetadata> players,
                                     final List<EntityDefinition> entities,
                                     final List<BinaryRecord> blockChanges,
                                     final WorldState options)
            throws IOException {
        // The thread check comes before validation, so a call from a foreign thread fails with
        // IllegalStateException even when its arguments are bad.
        checkOwnerThread();
        // Validation runs before the scratch buffer is reset or anything is spilled. A rejected
        // tick therefore leaves the spill and bytesWritten unchanged.
        validateTick(tickIndex, players, entities, blockChanges);
        writeTickBuffered(MODE_ONE, tickIndex, players, entities, blockChanges, options);
        // The tick index is passed but the keyframe flag is false, so ordinary ticks are never
        // indexed and can only be found by walking the length prefixes.
        flushSection(tickIndex, false);
    }

    /** Writes a keyframe (mode-2, omits blockChanges) and records its offset in the keyframe index. */
    public void writeSnapshot(
            final Keyframe keyframe) throws IOException {
        // Keyframes skip validateTick, so the size limits do not apply. Null players or entities
        // simply drop their key inside encodeTickBody.
        checkOwnerThread();
        // Passing null block changes removes the b key, and MODE_TWO puts 2 under k.
        writeTickBuffered(MODE_TWO, keyframe.getTick(), keyframe.getPlayers(),
                keyframe.getEntities(), null, keyframe.getExtras());
        // The index gets the keyframe tick and the offset of this frame's length prefix. For
        // example, if 1,000 bytes were already spilled, the entry is (tick, 1000).
        flushSection(keyframe.getTick(), true);
    }

    /** Writes {@code event} as a raw event record. */
    public void writeCustomEvent(final int seq, final RawEvent event)
            throws IOException {
        // The null check runs before any thread check, so a null event fails the same way from any
        // thread.
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        // The length comes from the array itself, so the whole array returned by getBytes is the
        // payload.
        writeRawEvent(seq, event.getKind(), event.getSubtype(),
                event.getBytes(), event.getBytes().length);
    }

    /** Writes one event record with the given kind, subtype and UTF-8 payload. */
    public void writeRawEvent(final int seq, final int kind, final int subtype,
                              final byte[] payloadUtf8, final int payloadLength)
            throws IOException {
        // The allowed kind is 0 to 0xEF, that is 0 to 239 inclusive: 239 passes and 240 throws.
        // Both argument checks run before the owner check.
        if (kind < 0 || kind > 0xEF) {
            throw new IllegalArgumentException("kind must be in the v1 non-reserved range");
        }
        if (payloadUtf8 == null) {
            throw new IllegalArgumentException("payloadUtf8 must not be null");
        }
        checkOwnerThread();
        this.eventBuffer.reset();
        // There are four entries: t holds seq, k holds kind, e holds subtype and d holds the
        // payload.
        encoder.writeHead(4);
        encoder.writeKey(typeKey);
        encoder.write((long) seq);
        encoder.writeKey(kindKey);
        encoder.write((long) kind);
        encoder.writeKey(entitiesKey);
        encoder.writeHead((long) subtype);
        encoder.writeKey(dimensionKey);
        // Only payloadLength bytes of the array are meant as payload. Callers must keep that value
        // within the array, because this method does not compare the two as writeFrame does.
        encoder.write(payloadUtf8, payloadLength);
        // seq is passed but the frame is not indexed.
        flushSection(seq, false);
    }

    /**
     * Writes a kind-94 event whose payload map holds the source, checksum,
     * a value clamped to zero or more and a severity clamped to 0..255.
     */
    public void writeSourcedEvent(final int seq, final int subtype,
                                  final byte[] srcUtf8, final int srcLength,
                                  final byte[] chkUtf8, final int chkLength,
                                  final int value, final int severity) throws IOException {
        if (srcUtf8 == null) {
            throw new IllegalArgumentException("srcUtf8 must not be null");
        }
        if (chkUtf8 == null) {
            throw new IllegalArgumentException("chkUtf8 must not be null");
        }
        checkOwnerThread();
        // Negative values become zero: −5 gives 0, while 12 stays 12.
        final int damage = Math.max(0, value);
        // Severity is pinned to 0..255: −3 gives 0, 300 gives 255, and 42 stays 42.
        final int clampedSeverity = severity < 0 ? 0 : Math.min(255, severity);
        this.eventBuffer.reset();
        // The outer map has the same four-entry shape as writeRawEvent, with k fixed to 94.
        encoder.writeHead(4);
        encoder.writeKey(typeKey);
        encoder.write((long) seq);
        encoder.writeKey(kindKey);
        encoder.write(94L);
        encoder.writeKey(entitiesKey);
        encoder.writeHead((long) subtype);
        encoder.writeKey(dimensionKey);
        // Here d holds a four-entry map (src, chk, vl, sev) instead of a byte payload.
        encoder.writeHead(4);
        encoder.writeKey(sourceKey);
        encoder.write(srcUtf8, srcLength);
        encoder.writeKey(checksumKey);
        encoder.write(chkUtf8, chkLength);
        encoder.writeKey(valueKey);
        encoder.write((long) damage);
        encoder.writeKey(severityKey);
        encoder.write((long) clampedSeverity);
        flushSection(seq, false);
    }

    /** Writes a kind-92 map patch event with its decorations. */
    public void writeCombatEvent(final int seq,
                                 final MapPatch eventBody)
            throws IOException {
        if (eventBody == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        checkOwnerThread();
        this.eventBuffer.reset();
        // Map patches have only three outer entries (t, k, d) and no e subtype key, unlike raw and
        // sourced events.
        encoder.writeHead(3);
        encoder.writeKey(typeKey);
        encoder.write((long) seq);
        encoder.writeKey(kindKey);
        encoder.write(92L);
        encoder.writeKey(dimensionKey);
        // There are 11 inner entries: mid, rc, sc, lk, tr, x, y, w, h, px, de. Adding a key means
        // raising this count.
        encoder.writeHead(11);
        encoder.writeKey(messageIdKey);
        encoder.write((long) eventBody.getMapId());
        encoder.writeKey(recordCountKey);
        // The recipient is stored as its toString text.
        encoder.write(eventBody.getRecipient().toString());
        encoder.writeKey(scaleKey);
        encoder.write((long) eventBody.getScale());
        encoder.writeKey(linkKey);
        encoder.write(eventBody.isLocked());
        encoder.writeKey(trKey);
        encoder.write(eventBody.isTrackingPosition());
        encoder.writeKey(xKey);
        encoder.write((long) eventBody.getX());
        encoder.writeKey(yKey);
        encoder.write((long) eventBody.getY());
        encoder.writeKey(widthKey);
        encoder.write((long) eventBody.getWidth());
        encoder.writeKey(heightKey);
        encoder.write((long) eventBody.getHeight());
        encoder.writeKey(partKey);
        encoder.writeHead(eventBody.getData());
        encoder.writeKey(deltaKey);
        final java.util.List<MapPatch.MapDecoration> decorations =
                eventBody.getDecorations();
        // The decoration list must be non-null. Its size is written first and exactly that many
        // decoration maps follow, so an empty list gives a zero-length sequence under de.
        encoder.write(decorations.size());
        for (int i = 0; i < decorations.size(); ++i) {
            final MapPatch.MapDecoration decoration = decorations.get(i);
            // Each decoration has four entries (ty, x, y, r), plus nm when a name exists. An
            // unnamed decoration therefore gives 4.
            encoder.writeHead(decoration.getName() == null ? 4 : 5);
            encoder.writeKey(typeNameKey);
            encoder.write(decoration.getType());
            encoder.writeKey(xKey);
            encoder.writeHead((long) decoration.getX());
            encoder.writeKey(yKey);
            encoder.writeHead((long) decoration.getY());
            encoder.writeKey(radiusKey);
            encoder.write((long) decoration.getRotation());
            if (decoration.getName() != null) {
                encoder.writeKey(nameKey);
                encoder.write(decoration.getName());
            }
        }
        flushSection(seq, false);
    }

    /** Writes a kind-3 block diff operation event. */
    public void writeOperationEvent(
            final BlockDiffHeader operation)
            throws IOException {
        if (operation == null) {
            throw new IllegalArgumentException("op must not be null");
        }
        checkOwnerThread();
        this.eventBuffer.reset();
        // There are seven entries: t, k, oi, ai, wi, dp, bc.
        encoder.writeHead(7);
        encoder.writeKey(typeKey);
        // The t key holds the operation's version rather than a sequence number, and the same
        // version goes to flushSection.
        encoder.write((long) operation.getVersion());
        encoder.writeKey(kindKey);
        encoder.write(3L);
        encoder.writeKey(opIdKey);
        encoder.write(operation.getOperationId());
        encoder.writeKey(aiKey);
        encoder.write(operation.getActorId());
        encoder.writeKey(windowKey);
        encoder.write(operation.getWorldId());
        encoder.writeKey(depthKey);
        encoder.write(operation.getDiffBasePath());
        encoder.writeKey(biomeKey);
        encoder.write((long) operation.getBlockChangeCount());
        // The version is passed along, but operation events are not indexed.
        flushSection(operation.getVersion(), false);
    }

    /**
     * Encodes a tick body into {@code dst}, replacing its contents. When
     * {@code hasBlockChangesKey} is set the body is a mode-2 keyframe without block changes.
     */
    public static void encodeTick(final java.io.ByteArrayOutputStream dst,
                                  final boolean hasBlockChangesKey,
                                  final int tickIndex,
                                  final java.util.List<ReplayMetadata> players,
                                  final java.util.List<EntityDefinition> entities,
                                  final java.util.List<BinaryRecord> blockChanges) {
        encodeTickWithOptions(dst, hasBlockChangesKey, tickIndex, players, entities,
                blockChanges, null);
    }

    /** As {@link #encodeTick}, additionally emitting optional world-state keys (time, weather, label). */
    public static void encodeTickWithOptions(final java.io.ByteArrayOutputStream dst,
                                             final boolean hasBlockChangesKey,
                                             final int tickIndex,
                                             final java.util.List<ReplayMetadata> players,
                                             final java.util.List<EntityDefinition> entities,
                                             final java.util.List<BinaryRecord> blockChanges,
                                             final WorldState options) {
        // Only dst, players and entities are required here. Block changes may be null and are
        // dropped when they are, and the size limits of validateTick are not applied.
        if (dst == null) {
            throw new IllegalArgumentException("dst must not be null");
        }
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        // dst is reset so its contents are replaced. The result has no length prefix and is
        // neither spilled nor indexed. A fresh encoder is used so the writer's scratch buffer is
        // untouched and no owner thread is needed.
        dst.reset();
        final CborWriter encoder =
                new CborWriter(dst);
        // A true flag gives kind 2 and discards any supplied block changes. A false flag gives
        // kind 1, and the b key appears only if blockChanges is non-null.
        encodeTickBody(encoder, hasBlockChangesKey ? MODE_TWO : MODE_ONE, tickIndex,
                players, entities, hasBlockChangesKey ? null : blockChanges, options);
    }

    /** Appends an already-encoded frame as one length-prefixed frame. */
    public void writeRawFrame(final byte[] frame, final int length) throws IOException {
        // Raw frames are never indexed; the tick 0 passed along is ignored when the keyframe flag
        // is false.
        writeFrame(frame, length, false, 0);
    }

    /** Appends one length-prefixed frame, optionally recording it in the keyframe index. */
    public void writeFrame(final byte[] frame, final int length,
                           final boolean isKeyframe, final int keyframeTick)
            throws IOException {
        if (frame == null) {
            throw new IllegalArgumentException("frame must not be null");
        }
        // The length must lie within the array. A 10-byte array accepts 0 to 10, and a length of 0
        // spills just the 4-byte prefix.
        if (length < 0 || length > frame.length) {
            throw new IllegalArgumentException("length must be between 0 and " + frame.length);
        }
        // Unlike the encoding writers, this method claims ownership when none is set, so a stream
        // of raw frames can start without writeHeader.
        if (owner == null) {
            owner = Thread.currentThread();
        }
        checkOwnerThread();
        final OutputStream stream = openSpill();
        // The offset is taken before the prefix is written, so an index entry points at the
        // frame's length prefix, not its body.
        final long frameOffset = bytesWritten;
        // The length goes out big-endian: 300 = 0x0000012C becomes the bytes 00 00 01 2C.
        stream.write((length >>> 24) & 0xff);
        stream.write((length >>> 16) & 0xff);
        stream.write((length >>> 8) & 0xff);
        stream.write(length & 0xff);
        stream.write(frame, 0, length);
        // A 300-byte frame advances the offset by 304. The count includes bytes still held in the
        // buffered stream, not only what has reached disk.
        bytesWritten += (long) FRAME_HEADER_SIZE + length;
        if (isKeyframe) {
            // Each index entry is 12 bytes: a 4-byte tick followed by an 8-byte offset.
            bufferOut.writeInt(keyframeTick);
            bufferOut.writeLong(frameOffset);
        }
    }

    /** Streams bytes already written to the disk spill into {@code out}. */
    public void copySpilledTo(final OutputStream out) throws IOException {
        // close deletes the spill file, so reading back after close is refused.
        if (closed) {
            throw new IllegalStateException("EventsBinWriter is closed");
        }
        // Before the first frame there is no spill file; nothing is copied and out is left
        // untouched.
        if (spillStream == null) {
            return;
        }
        // The flush pushes the buffered bytes into the file, so the file holds every frame counted
        // in bytesWritten before it is read.
        spillStream.flush();
        // The file is read through a separate stream while the write stream stays open, so frames
        // can still be appended after a copy.
        final InputStream in = Files.newInputStream(spillPath);
        try {
            // Data moves in 64 KiB chunks, and out is neither flushed nor closed here; that is
            // left to the caller.
            final byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
        } finally {
            in.close();
        }
    }

    /** Writes the keyframe index into {@code out}. */
    public void writeBufferedTo(final OutputStream out) throws IOException {
        // The index is written in insertion order. There is no closed check, so this still works
        // after close, unlike copySpilledTo.
        buffer.writeTo(out);
    }

    /** Bytes already written to the on-disk spill file. */
    public long getBytesWritten() {
        // The total includes the prefixes: a 50-byte header and a 200-byte tick give 54 + 204 =
        // 258.
        return bytesWritten;
    }

    /** Size in bytes of the keyframe index. */
    public int getBufferedSize() {
        // Dividing by 12 gives the keyframe count; 36 bytes means 3 keyframes.
        return buffer.size();
    }

    /** Reads back the spilled bytes as a byte array. Prefer {@link #copySpilledTo} on hot paths. */
    @Deprecated
    public byte[] readSpilledBytes() {
        // The initial capacity is bytesWritten, capped at Integer.MAX_VALUE so the int cast cannot
        // wrap.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(
                (int) Math.min(bytesWritten, Integer.MAX_VALUE));
        try {
            copySpilledTo(out);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked. A closed writer's IllegalStateException from
            // copySpilledTo passes through unwrapped.
            throw new IllegalStateException("Failed to read back spilled events.bin", e);
        }
        return out.toByteArray();
    }

    /** Copies the keyframe index. Prefer {@link #writeBufferedTo} on hot paths. */
    @Deprecated
    public byte[] toBufferedByteArray() {
        // toByteArray returns a copy, so callers cannot change the live index through it.
        return buffer.toByteArray();
    }

    private void writeTickBuffered(final int kind,
                                   final int tickIndex,
                                   final List<ReplayMetadata> players,
                                   final List<EntityDefinition> entities,
                                   final List<BinaryRecord> blockChanges,
                                   final WorldState options)
            throws IOException {
        // The kind parameter receives MODE_ONE or MODE_TWO and is written under k.
        this.eventBuffer.reset();
        encodeTickBody(this.encoder, kind, tickIndex, players, entities,
                blockChanges, options);
    }

    private static void encodeTickBody(
            final CborWriter encoder,
            final int kind, final int tickIndex,
            final java.util.List<ReplayMetadata> players,
            final java.util.List<EntityDefinition> entities,
            final java.util.List<BinaryRecord> blockChanges,
            final WorldState options) {
        // Null options contribute no optional keys; each option is checked once so the count and
        // the writes below agree.
        final boolean tm = options != null && options.hasTime();
        final boolean wx = options != null && options.hasWeather();
        final boolean lb = options != null && options.hasLabel();
        // The count starts at 2 for t and k. Example: time set, no weather or label, players and
        // entities present, block changes null gives 2 + 1 + 1 + 1 = 5.
        int keys = 2;
        if (tm) {
            keys++;
        }
        if (wx) {
            keys++;
        }
        if (lb) {
            keys++;
        }
        if (players != null) {
            keys++;
        }
        if (entities != null) {
            keys++;
        }
        if (blockChanges != null) {
            keys++;
        }
        // Keys follow a fixed order: t, k, to, we, wd, p, e, b. A null list removes only its own
        // key.
        encoder.writeHead(keys);
        encoder.writeKey(typeKey);
        encoder.write((long) tickIndex);
        encoder.writeKey(kindKey);
        encoder.write((long) kind);
        if (tm) {
            encoder.writeKey(toKey);
            encoder.write((long) options.getTimeOfDay());
        }
        if (wx) {
            encoder.writeKey(wetKey);
            encoder.write((long) options.getWeather());
        }
        if (lb) {
            encoder.writeKey(windKey);
            // The label is written from its byte form.
            encoder.write(options.getLabelBytes());
        }
        if (players != null) {
            encoder.writeKey(playersKey);
            // Each list writes its size first, then one encoded map per element.
            encoder.write(players.size());
            for (int i = 0; i < players.size(); ++i) {
                encodePlayer(encoder, players.get(i));
            }
        }
        if (entities != null) {
            encoder.writeKey(entitiesKey);
            encoder.write(entities.size());
            for (int i = 0; i < entities.size(); ++i) {
                encodeEntity(encoder, entities.get(i));
            }
        }
        if (blockChanges != null) {
            encoder.writeKey(blockChangesKey);
            encoder.write(blockChanges.size());
            for (int i = 0; i < blockChanges.size(); ++i) {
                encodeBlockChange(encoder, blockChanges.get(i));
            }
        }
    }

    private static void validateTick(final int tickIndex,
                                     final List<ReplayMetadata> players,
                                     final List<EntityDefinition> entities,
                                     final List<BinaryRecord> blockChanges) {
        // All three lists are required here, unlike encodeTickBody, which treats null as absent.
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        if (blockChanges == null) {
            throw new IllegalArgumentException("blockChanges must not be null");
        }
        // The limits are inclusive: 1024 players pass and 1025 throw. Entities cap at 20000 and
        // block changes at 65536.
        if (players.size() > 1024) {
            throw new IllegalArgumentException("Too many players in tick " + tickIndex
                    + ": " + players.size() + " > " + 1024);
        }
        if (entities.size() > 20000) {
            throw new IllegalArgumentException("Too many entities in tick " + tickIndex
                    + ": " + entities.size() + " > " + 20000);
        }
        if (blockChanges.size() > 65536) {
            throw new IllegalArgumentException("Too many block changes in tick " + tickIndex
                    + ": " + blockChanges.size() + " > " + 65536);
        }
    }

    private static void encodePlayer(
            final CborWriter encoder,
            final ReplayMetadata player) {
        // Each optional field is read once into a local so the entry count and the later writes
        // cannot disagree.
        final boolean hasWorldName = player.hasWorldNameBytes();
        final boolean hasState = player.hasState();
        final boolean hasBodyYaw = player.hasBodyYaw();
        final boolean hasPoseFlags = player.hasPoseFlags();
        final boolean hasSwingTicks = player.hasSwingTicks();
        final boolean hasUsingItemTicks = player.hasUsingItemTicks();
        final boolean hasUsingItemDuration = player.hasUsingItemDuration();
        final boolean hasUsingItemKind = player.hasUsingItemKind();
        final boolean hasUsingHand = player.hasUsingHand();
        final boolean burning = player.isBurning();
        final boolean glowing = player.isGlowing();
        final boolean hasSkinTexture = player.hasSkinTextureBytes();
        final boolean hasPermissionPrefix = player.hasPermissionPrefixBytes();
        final boolean hasClientBrand = player.hasClientBrandBytes();
        final boolean hasClientVersion = player.hasClientVersionBytes();
        final boolean concealed = player.isConcealed();
        final boolean externallyHandled = player.isExternallyHandled();
        final boolean hasMainHand = player.hasMainHand();
        final boolean hasSkinMask = player.hasSkinMask();
        final boolean paddling = player.isPaddling();
        final boolean hasAttackCooldown = player.hasAttackCooldown();
        // There are 11 fixed entries (id, nm, x, y, z, yw, pt, sn, sp, sw, gr), plus one for each
        // of 21 optional fields, giving 11 to 32 entries. A player with body yaw who is burning
        // gives 13.
        encoder.writeHead(11 + (hasBodyYaw ? 1 : 0) + (hasPoseFlags ? 1 : 0) + (hasSwingTicks ? 1 : 0)
                + (hasUsingItemTicks ? 1 : 0) + (hasUsingItemDuration ? 1 : 0) + (hasUsingItemKind ? 1 : 0) + (hasUsingHand ? 1 : 0)
                + (burning ? 1 : 0) + (glowing ? 1 : 0) + (hasSkinTexture ? 1 : 0) + (hasPermissionPrefix ? 1 : 0)
                + (hasClientBrand ? 1 : 0) + (hasClientVersion ? 1 : 0) + (externallyHandled ? 1 : 0) + (concealed ? 1 : 0)
                + (hasMainHand ? 1 : 0) + (hasSkinMask ? 1 : 0) + (paddling ? 1 : 0) + (hasWorldName ? 1 : 0)
                + (hasState ? 1 : 0) + (hasAttackCooldown ? 1 : 0));
        encoder.writeKey(idKey);
        encoder.write(player.getIdBytes());
        encoder.writeKey(nameKey);
        encoder.write(player.getNameBytes());
        encoder.writeKey(xKey);
        // Positions go out as returned; yaw and pitch are widened to double.
        encoder.write(player.getPosX());
        encoder.writeKey(yKey);
        encoder.write(player.getPosY());
        encoder.writeKey(zKey);
        encoder.write(player.getPosZ());
        encoder.writeKey(yawKey);
        encoder.write((double) player.getYaw());
        encoder.writeKey(pitchKey);
        encoder.write((double) player.getPitch());
        // Readers see the wire key: sn holds isSneaking, sp isSprinting, sw isSwinging and gr isOnGround.
        encoder.writeKey(snKey);
        encoder.write(player.isSneaking());
        encoder.writeKey(spKey);
        encoder.write(player.isSprinting());
        encoder.writeKey(swingingKey);
        encoder.write(player.isSwinging());
        encoder.writeKey(onGroundKey);
        encoder.write(player.isOnGround());
        if (hasBodyYaw) {
            encoder.writeKey(byKey);
            encoder.write((double) player.getBodyYaw());
        }
        if (hasPoseFlags) {
            encoder.writeKey(poKey);
            encoder.write((long) player.getPoseFlags());
        }
        if (hasSwingTicks) {
            encoder.writeKey(swingTicksKey);
            encoder.write((long) player.getSwingTicks());
        }
        if (hasUsingItemTicks) {
            encoder.writeKey(usingItemTicksKey);
            encoder.write((long) player.getUsingItemTicks());
        }
        if (hasUsingItemDuration) {
            encoder.writeKey(usingItemDurationKey);
            encoder.write((long) player.getUsingItemDuration());
        }
        if (hasUsingItemKind) {
            encoder.writeKey(usingItemKindKey);
            encoder.write((long) player.getUsingItemKind());
        }
        if (hasUsingHand) {
            encoder.writeKey(usingHandKey);
            encoder.write((long) player.getUsingHand());
        }
        // Burning, glowing, externally handled, concealed and paddling are written only as true. A
        // missing key means false.
        if (burning) {
            encoder.writeKey(fireKey);
            encoder.write(true);
        }
        if (glowing) {
            encoder.writeKey(glowingKey);
            encoder.write(true);
        }
        if (hasSkinTexture) {
            encoder.writeKey(skinKey);
            encoder.write(player.getSkinTextureBytes());
        }
        if (hasPermissionPrefix) {
            encoder.writeKey(permissionPrefixKey);
            encoder.write(player.getPermissionPrefixBytes());
        }
        if (hasClientBrand) {
            encoder.writeKey(clientBrandKey);
            encoder.write(player.getClientBrandBytes());
        }
        if (hasClientVersion) {
            encoder.writeKey(clientVersionKey);
            encoder.write(player.getClientVersionBytes());
        }
        if (externallyHandled) {
            encoder.writeKey(externallyHandledKey);
            encoder.write(true);
        }
        // Concealment uses the hd key, which is the same key used for slot 0 and background images
        // in entity maps.
        if (concealed) {
            encoder.writeKey(headKey);
            encoder.write(true);
        }
        if (hasMainHand) {
            encoder.writeKey(mainHandKey);
            encoder.write((long) player.getMainHand());
        }
        if (hasSkinMask) {
            encoder.writeKey(skinPartsKey);
            encoder.write((long) player.getSkinMask());
        }
        if (paddling) {
            encoder.writeKey(paddlingKey);
            encoder.write(true);
        }
        if (hasAttackCooldown) {
            encoder.writeKey(attackCooldownKey);
            encoder.write((double) player.getAttackCooldown());
        }
        // The world name goes under the w key.
        if (hasWorldName) {
            encoder.writeKey(widthKey);
            encoder.write(player.getWorldNameBytes());
        }
        if (hasState) {
            encoder.writeKey(playerStateKey);
            // The player state becomes a nested map here, so its own entry counts stay independent
            // of this map's count.
            encodeVehicle(encoder, player.getState());
        }
    }

    private static void encodeItem(
            final CborWriter encoder,
            final ItemSnapshot item) {
        // A missing item is written as null rather than skipped, so array positions such as empty
        // inventory slots keep their index.
        if (item == null) {
            encoder.writeNull();
            return;
        }
        final boolean hasDisplayName = item.hasDisplayNameBytes();
        final boolean hasEnchantments = item.hasEnchantments();
        final boolean hasCustomModelData = item.hasCustomModelData();
        final boolean hasDamage = item.hasDamage();
        final boolean hasColor = item.hasColor();
        final boolean hasCustomItemId = item.hasCustomItemIdBytes();
        final boolean hasBook = item.hasBook();
        final boolean hasBanner = item.hasBanner();
        final boolean hasTrim = item.hasTrimBytes();
        final boolean hasStyle = item.hasStyle();
        final boolean hasExtras = item.hasExtras();
        // There are 2 fixed entries (id, ct) and up to 11 optional ones, for 2 to 13 in total.
        encoder.writeHead(2 + (hasDisplayName ? 1 : 0) + (hasEnchantments ? 1 : 0) + (hasCustomModelData ? 1 : 0)
                + (hasDamage ? 1 : 0) + (hasColor ? 1 : 0) + (hasCustomItemId ? 1 : 0) + (hasBook ? 1 : 0)
                + (hasBanner ? 1 : 0) + (hasTrim ? 1 : 0) + (hasStyle ? 1 : 0) + (hasExtras ? 1 : 0));
        encoder.writeKey(idKey);
        encoder.write(item.getIdBytes());
        encoder.writeKey(countKey);
        encoder.writeHead((long) item.getAmount());
        if (hasDisplayName) {
            encoder.writeKey(nameKey);
            encoder.write(item.getDisplayNameBytes());
        }
        if (hasEnchantments) {
            encoder.writeKey(enchantKey);
            // The enchantment list must be non-null when hasEnchantments is true; it is written as
            // its size followed by each string.
            final java.util.List<String> enchantments = item.getEnchantments();
            encoder.write(enchantments.size());
            for (int i = 0; i < enchantments.size(); ++i) {
                encoder.write(enchantments.get(i));
            }
        }
        if (hasCustomModelData) {
            encoder.writeKey(customModelDataKey);
            encoder.write((long) item.getCustomModelData());
        }
        if (hasDamage) {
            encoder.writeKey(damageKey);
            encoder.write((long) item.getDamage());
        }
        if (hasColor) {
            encoder.writeKey(colorKey);
            encoder.write((long) item.getColor());
        }
        if (hasCustomItemId) {
            encoder.writeKey(customIdKey);
            encoder.write(item.getCustomItemIdBytes());
        }
        if (hasBook) {
            encoder.writeKey(bookKey);
            encodeBook(encoder, item);
        }
        if (hasBanner) {
            encoder.writeKey(bannerKey);
            encodeBanner(encoder, item);
        }
        if (hasTrim) {
            encoder.writeKey(trKey);
            encoder.write(item.getTrimBytes());
        }
        if (hasStyle) {
            // The style goes under ms and the extras under sp, each as a nested map.
            encoder.writeKey(msKey);
            encodeEntityMetadata(encoder, item.getStyle());
        }
        if (hasExtras) {
            encoder.writeKey(spKey);
            encodeItemMeta(encoder, item.getExtras());
        }
    }

    private static void encodeBook(
            final CborWriter encoder,
            final ItemSnapshot item) {
        final String bookTitle = item.getBookTitle();
        final String bookAuthor = item.getBookAuthor();
        final java.util.List<String> bookPages = item.getBookPages();
        // A null title or author is simply left out, so a book map can have zero to three entries.
        final boolean hasBookTitle = bookTitle != null;
        final boolean hasBookAuthor = bookAuthor != null;
        final boolean hasBookPages = !bookPages.isEmpty();
        // The page list must be non-null. An empty list just leaves out the bp key.
        encoder.writeHead((hasBookTitle ? 1 : 0) + (hasBookAuthor ? 1 : 0) + (hasBookPages ? 1 : 0));
        if (hasBookTitle) {
            encoder.writeKey(bookTitleKey);
            encoder.write(bookTitle);
        }
        if (hasBookAuthor) {
            encoder.writeKey(bookAuthorKey);
            encoder.write(bookAuthor);
        }
        if (hasBookPages) {
            encoder.writeKey(pagesKey);
            encoder.write(bookPages.size());
            for (int i = 0; i < bookPages.size(); ++i) {
                encoder.write(bookPages.get(i));
            }
        }
    }

    private static void encodeBanner(
            final CborWriter encoder,
            final ItemSnapshot item) {
        final String baseColor = item.getBannerBaseColor();
        final java.util.List<String> patterns = item.getBannerPatterns();
        final boolean hasBaseColor = baseColor != null;
        final boolean hasPatterns = !patterns.isEmpty();
        // The pattern list must be non-null. An empty list leaves out bl, and with no base colour
        // the map has zero entries.
        encoder.writeHead((hasBaseColor ? 1 : 0) + (hasPatterns ? 1 : 0));
        if (hasBaseColor) {
            encoder.writeKey(bannerBaseColorKey);
            encoder.write(baseColor);
        }
        if (hasPatterns) {
            encoder.writeKey(blKey);
            encoder.write(patterns.size());
            for (int i = 0; i < patterns.size(); ++i) {
                encoder.write(patterns.get(i));
            }
        }
    }

    private static void encodeItemMeta(
            final CborWriter encoder,
            final PlayerSkin meta) {
        final boolean hd = meta.hasData();
        final boolean hs = meta.hasSherds();
        final boolean hm = meta.hasMapId();
        // The map has zero to three entries (ph, pd, mi) and is empty when none are present.
        encoder.writeHead((hd ? 1 : 0) + (hs ? 1 : 0) + (hm ? 1 : 0));
        if (hd) {
            // Each skin field is present exactly when its getter is non-null, giving 0 to 5
            // entries in the ph map.
            final boolean hv = meta.getTextureValue() != null;
            final boolean hu = meta.getTextureUrl() != null;
            final boolean hl = meta.getModel() != null;
            final boolean hi = meta.getUuid() != null;
            final boolean hn = meta.getName() != null;
            encoder.writeKey(skinDataKey);
            encoder.writeHead((hv ? 1 : 0) + (hu ? 1 : 0) + (hl ? 1 : 0) + (hi ? 1 : 0) + (hn ? 1 : 0));
            if (hv) {
                encoder.writeKey(textureKey);
                encoder.write(meta.getTextureValueBytes());
            }
            if (hu) {
                encoder.writeKey(urlKey);
                encoder.write(meta.getTextureUrlBytes());
            }
            if (hl) {
                encoder.writeKey(modelKey);
                encoder.write(meta.getModel());
            }
            if (hi) {
                encoder.writeKey(idKey);
                encoder.write(meta.getUuid());
            }
            if (hn) {
                encoder.writeKey(nameKey);
                encoder.write(meta.getName());
            }
        }
        if (hs) {
            encoder.writeKey(sherdsKey);
            final String[] st = meta.getSherds();
            // Exactly four sherds are always written. The array needs at least four elements, and
            // anything past index 3 is ignored.
            encoder.write(4);
            for (int j = 0; j < 4; ++j) {
                encoder.write(st[j]);
            }
        }
        if (hm) {
            encoder.writeKey(mapIdKey);
            encoder.write((long) meta.getMapId());
        }
    }

    private static void encodeEntityMetadata(
            final CborWriter encoder,
            final AttributeSet meta) {
        // The count comes from countSetFields and must equal the conditions below that hold: name
        // non-null, non-empty floats, flags, tags, colours or labels, mode not 0, enabled, alpha
        // above 0, visible, and each colour not −1, up to 13 in all.
        encoder.writeHead(meta.countSetFields());
        if (meta.getName() != null) {
            encoder.writeKey(imageKey);
            encoder.write(meta.getNameBytes());
        }
        // The arrays and lists must be non-null; an empty one drops its key.
        final float[] floats = meta.getFloatValues();
        if (floats.length > 0) {
            encoder.writeKey(floatsKey);
            encoder.write(floats.length);
            for (int i = 0; i < floats.length; ++i) {
                encoder.write((double) floats[i]);
            }
        }
        final boolean[] flags = meta.getFlags();
        if (flags.length > 0) {
            encoder.writeKey(boolsKey);
            encoder.write(flags.length);
            for (int i = 0; i < flags.length; ++i) {
                encoder.write(flags[i]);
            }
        }
        final java.util.List<String> tags = meta.getTags();
        if (!tags.isEmpty()) {
            encoder.writeKey(statusKey);
            encoder.write(tags.size());
            for (int i = 0; i < tags.size(); ++i) {
                encoder.write(tags.get(i));
            }
        }
        final int[] colors = meta.getColors();
        if (colors.length > 0) {
            encoder.writeKey(clKey);
            encoder.write(colors.length);
            for (int i = 0; i < colors.length; ++i) {
                encoder.write((long) colors[i]);
            }
        }
        if (meta.getMode() != 0) {
            encoder.writeKey(modeKey);
            encoder.write((long) meta.getMode());
        }
        if (meta.isEnabled()) {
            encoder.writeKey(brightnessKey);
            encoder.write(true);
        }
        final java.util.List<String> labels = meta.getLabels();
        if (!labels.isEmpty()) {
            encoder.writeKey(labelsKey);
            encoder.write(labels.size());
            for (int i = 0; i < labels.size(); ++i) {
                encoder.write(labels.get(i));
            }
        }
        // An alpha of zero or below is omitted.
        if (meta.getAlpha() > 0.0f) {
            encoder.writeKey(alphaKey);
            encoder.write((double) meta.getAlpha());
        }
        if (meta.isVisible()) {
            encoder.writeKey(bossKey);
            encoder.write(true);
        }
        // −1 means no colour, so 0 is still written as a real value.
        if (meta.getColorA() != -1) {
            encoder.writeKey(colorAKey);
            encoder.write((long) meta.getColorA());
        }
        if (meta.getColorB() != -1) {
            encoder.writeKey(colorBKey);
            encoder.write((long) meta.getColorB());
        }
        if (meta.getColorC() != -1) {
            encoder.writeKey(colorCKey);
            encoder.write((long) meta.getColorC());
        }
    }

    private static void encodeInventory(
            final CborWriter encoder,
            final Skeleton inventory) {
        // This helper writes its own key, unlike the others, where the caller writes it. For the
        // enclosing map's count it is one entry.
        encoder.writeKey(bonesKey);
        // The outer array has three elements: schema version, capture flag, and the bone array.
        encoder.write(3);
        encoder.write((long) inventory.getSchemaVersion());
        encoder.write(inventory.isCaptureOwned());
        encoder.write(inventory.getBoneCount());
        for (int bi = 0; bi < inventory.getBoneCount(); ++bi) {
            final Bone bone = inventory.getBone(bi);
            // Each bone is a 21-element array: model id, bone id, fragment array, 14 transform
            // values, display context, billboard, brightness and glow, that is 3 + 14 + 4 = 21. A
            // change to the transform count must change 21 too.
            encoder.write(21);
            encoder.write(bone.getModelId());
            encoder.write(bone.getBoneId());
            encoder.write(bone.getItemFragmentCount());
            for (int fi = 0; fi < bone.getItemFragmentCount(); ++fi) {
                encodeItem(encoder, bone.getItemFragment(fi));
            }
            // fixed number of transform components per bone
            for (int ti = 0; ti < 14; ++ti) {
                encoder.write(bone.getTransformValue(ti));
            }
            encoder.write((long) bone.getDisplayContextId());
            encoder.write((long) bone.getBillboardId());
            encoder.writeHead((long) bone.getBrightness());
            encoder.writeHead((long) bone.getGlowRgb());
        }
    }

    private static void encodeBlockChange(
            final CborWriter encoder,
            final BinaryRecord change) {
        final boolean hasTitle = change.hasTitleBytes();
        final boolean hasDescription = change.hasDescriptionBytes();
        final boolean hasPayload = change.hasPayload();
        // There are 7 fixed entries (x, y, z, li, ld, mk, ms) and 3 optional ones, for 7 to 10 in
        // total.
        encoder.writeHead(7 + (hasTitle ? 1 : 0) + (hasDescription ? 1 : 0) + (hasPayload ? 1 : 0));
        encoder.writeKey(xKey);
        // In block changes, x, y and z carry start tick, end tick and chunk index, not
        // coordinates.
        encoder.writeHead((long) change.getStartTick());
        encoder.writeKey(yKey);
        encoder.writeHead((long) change.getEndTick());
        encoder.writeKey(zKey);
        encoder.writeHead((long) change.getChunkIndex());
        encoder.writeKey(lifeKey);
        encoder.writeHead((long) change.getSequenceNumber());
        encoder.writeKey(leadKey);
        encoder.writeHead((long) change.getFlags());
        encoder.writeKey(markKey);
        // A missing key is written as null but its key stays, which is why mk and ms count among
        // the fixed seven.
        if (change.getModernKeyBytes() == null) {
            encoder.writeNull();
        } else {
            encoder.write(change.getModernKeyBytes());
        }
        encoder.writeKey(msKey);
        if (change.getAlternateKeyBytes() == null) {
            encoder.writeNull();
        } else {
            encoder.write(change.getAlternateKeyBytes());
        }
        if (hasTitle) {
            // The title goes under w, the description under br and the payload under te.
            encoder.writeKey(widthKey);
            encoder.write(change.getTitleBytes());
        }
        if (hasDescription) {
            encoder.writeKey(brightnessKey);
            encoder.write(change.getDescriptionBytes());
        }
        if (hasPayload) {
            encoder.writeKey(temperatureKey);
            encoder.writeHead(change.getPayload());
        }
    }

    /** Serialises {@code vehicle} to CBOR; null yields an empty array. */
    public static byte[] serializeVehicle(final ReplayPlayerState vehicle) {
        // A null state gives zero bytes, not an encoded null, so readers must treat an empty array
        // as absent.
        if (vehicle == null) {
            return new byte[0];
        }
        // A fresh stream and encoder are used, so the shared scratch buffer is untouched and no
        // owner-thread check applies.
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(256);
        encodeVehicle(new CborWriter(out),
                vehicle);
        return out.toByteArray();
    }

    /** Serialises a single entity body to CBOR. */
    public static byte[] serializeEntity(final EntityDefinition source) {
        if (source == null) {
            throw new IllegalArgumentException("entity must not be null");
        }
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(128);
        encodeEntity(new CborWriter(bytes),
                source);
        return bytes.toByteArray();
    }

    private static void encodeVehicle(
            final CborWriter encoder,
            final ReplayPlayerState vehicle) {
        final boolean hasPing = vehicle.hasPing();
        final boolean hasAbsorption = vehicle.hasAbsorption();
        final boolean hasHeldSlot = vehicle.hasHeldSlot();
        final boolean hasRemainingAir = vehicle.hasRemainingAir();
        final boolean hasFreezeTicks = vehicle.hasFreezeTicks();
        final boolean hasXpProgress = vehicle.hasXpProgress();
        // There are 10 fixed entries (hp, mh, fd, sa, xp, hi, oh, ar, iv, ef) and 6 optional ones,
        // for 10 to 16 in total.
        encoder.writeHead(10 + (hasPing ? 1 : 0) + (hasAbsorption ? 1 : 0) + (hasHeldSlot ? 1 : 0) + (hasRemainingAir ? 1 : 0) + (hasFreezeTicks ? 1 : 0) + (hasXpProgress ? 1 : 0));
        encoder.writeKey(healthKey);
        encoder.write(vehicle.getHealth());
        encoder.writeKey(maxHealthKey);
        encoder.write(vehicle.getMaxHealth());
        encoder.writeKey(foodKey);
        encoder.writeHead((long) vehicle.getHunger());
        encoder.writeKey(saturationKey);
        encoder.write(vehicle.getSaturation());
        encoder.writeKey(expKey);
        encoder.writeHead((long) vehicle.getXp());
        if (hasXpProgress) {
            encoder.writeKey(expProgressKey);
            encoder.write(vehicle.getXpProgress());
        }
        if (hasPing) {
            encoder.writeKey(pingKey);
            encoder.writeHead((long) vehicle.getPing());
        }
        if (hasAbsorption) {
            encoder.writeKey(absorptionKey);
            encoder.write(vehicle.getAbsorption());
        }
        if (hasHeldSlot) {
            encoder.writeKey(slotKey);
            encoder.writeHead((long) vehicle.getHeldSlot());
        }
        if (hasRemainingAir) {
            encoder.writeKey(remainingAirKey);
            encoder.writeHead((long) vehicle.getRemainingAir());
        }
        if (hasFreezeTicks) {
            encoder.writeKey(freezeKey);
            encoder.writeHead((long) vehicle.getFreezeTicks());
        }
        encoder.writeKey(heldItemKey);
        // Main and off hand may be null and become null items. The armour and inventory arrays and
        // the effect list must be non-null.
        encodeItem(encoder, vehicle.getMainHand());
        encoder.writeKey(offHandKey);
        encodeItem(encoder, vehicle.getOffHand());
        encoder.writeKey(armorKey);
        encodeItems(encoder, vehicle.getArmor());
        encoder.writeKey(inventoryKey);
        encodeItems(encoder, vehicle.getInventory());
        encoder.writeKey(effectsKey);
        encodeStatusEffects(encoder, vehicle.getEffects());
    }

    private static ItemSnapshot itemAt(final ItemSnapshot[] e,
                                       final int i) {
        // Indices past the end give null, so a short array just has missing slots: with length 2,
        // slots 2 to 5 are null. Elements past index 5 are never read.
        return i < e.length ? e[i] : null;
    }

    private static void encodeItems(
            final CborWriter encoder,
            final ItemSnapshot[] items) {
        // Null elements stay in place as nulls, so the written length always equals items.length.
        encoder.write(items.length);
        for (int i = 0; i < items.length; ++i) {
            encodeItem(encoder, items[i]);
        }
    }

    private static void encodeStatusEffects(
            final CborWriter encoder,
            final java.util.List<ReplayEffect> effects) {
        encoder.write(effects.size());
        for (int i = 0; i < effects.size(); ++i) {
            final ReplayEffect effect =
                    effects.get(i);
            // Each effect is a three-entry map: et, am, du.
            encoder.writeHead(3);
            encoder.writeKey(effectTypeKey);
            encoder.write(effect.getTypeBytes());
            encoder.writeKey(amplifierKey);
            encoder.writeHead((long) effect.getAmplifier());
            encoder.writeKey(durationKey);
            encoder.writeHead((long) effect.getDuration());
        }
    }

    private static void encodeEntity(
            final CborWriter encoder,
            final EntityDefinition snap) {
        // A placeholder writes only eid, ds = true and an optional w custom name, giving 2 or 3
        // entries; every other field is ignored.
        if (snap.isPlaceholder()) {
            final boolean mesh = snap.hasCustomName();
            encoder.writeHead(2 + (mesh ? 1 : 0));
            encoder.writeKey(entityIdKey);
            encoder.writeHead((long) snap.getEntityId());
            encoder.writeKey(despawnKey);
            encoder.write(true);
            if (mesh) {
                encoder.writeKey(widthKey);
                encoder.write(snap.getCustomNameBytes());
            }
            return;
        }
        final boolean hasDisplayName = snap.hasDisplayName();
        final boolean hasSpawnLimit = snap.hasSpawnLimit();
        final boolean hasShadowRadius = snap.hasShadowRadius();
        final boolean summonable = snap.isSummonable();
        final boolean hasColor = snap.hasColor();
        final boolean hasTooltip = snap.hasTooltip();
        final boolean hasAttackDamage = snap.hasAttackDamage();
        final boolean hasArmor = snap.hasArmor();
        final boolean hasHealth = snap.hasHealth();
        final TextCue room =
                snap.getModifier();
        final ItemSnapshot[] slots = snap.getEffects();
        // Slot presence depends only on the array being non-null. An empty array still writes eq
        // with a zero-entry map.
        final boolean hasSlots = slots != null;
        // images are only written when there are no slots
        final boolean hasImages =
                !hasSlots && room != null
                        && room.hasAnyImage();
        // Every cue flag is false when the modifier is null, so a null modifier contributes no
        // keys.
        final boolean hasLines = room != null && room.hasLines();
        final boolean vertical = room != null && room.isVertical();
        final boolean hasShadowImage = room != null && room.hasShadowImage();
        final boolean flipped = room != null && room.isFlipped();
        final boolean hasExtras = room != null && room.hasExtras();
        final boolean hasMatrix = room != null && room.hasMatrix();
        final boolean hasAlignment = room != null && room.hasAlignment();
        final boolean hasText = room != null && room.hasText();
        final boolean hasStyleName = room != null && room.hasStyleName();
        final boolean hasBox = room != null && room.hasBox();
        final boolean hasLifeSpan = snap.hasLifeSpan();
        final boolean hasExtraCount = snap.hasExtraCount();
        final boolean hasSpeedMultiplier = snap.hasSpeedMultiplier();
        final boolean hasGroupId = snap.hasGroupId();
        final boolean hasEffectSlots = snap.hasAmbientOrEffectInfo();
        final boolean hasDescription = snap.hasDescription();
        final boolean hasVariant = snap.hasVariant();
        final boolean hasCustomName = snap.hasCustomName();
        // There are seven fixed entries (eid, tp, x, y, z, yw, pt). Summonable adds 3 because it
        // writes vx, vy and vz, and each other flag adds 1, for at most 38. A summonable entity
        // with a display name gives 11.
        encoder.writeHead(7 + (hasDisplayName ? 1 : 0) + (hasSpawnLimit ? 1 : 0)
                + (hasShadowRadius ? 1 : 0) + (summonable ? 3 : 0) + (hasColor ? 1 : 0) + (hasTooltip ? 1 : 0)
                + (hasAttackDamage ? 1 : 0) + (hasArmor ? 1 : 0) + (hasHealth ? 1 : 0) + (hasImages ? 1 : 0)
                + (hasSlots ? 1 : 0) + (hasLines ? 1 : 0) + (vertical ? 1 : 0) + (hasShadowImage ? 1 : 0)
                + (flipped ? 1 : 0) + (hasExtras ? 1 : 0) + (hasMatrix ? 1 : 0) + (hasAlignment ? 1 : 0)
                + (hasText ? 1 : 0) + (hasStyleName ? 1 : 0) + (hasLifeSpan ? 1 : 0)
                + (hasExtraCount ? 1 : 0) + (hasSpeedMultiplier ? 1 : 0) + (hasGroupId ? 1 : 0)
                + (hasEffectSlots ? 1 : 0) + (hasDescription ? 1 : 0) + (hasVariant ? 1 : 0) + (hasBox ? 1 : 0)
                + (hasCustomName ? 1 : 0));
        encoder.writeKey(entityIdKey);
        encoder.writeHead((long) snap.getEntityId());
        encoder.writeKey(entityTypeKey);
        encoder.write(snap.getEntityTypeBytes());
        encoder.writeKey(xKey);
        encoder.write(snap.getOffsetX());
        encoder.writeKey(yKey);
        encoder.write(snap.getOffsetY());
        encoder.writeKey(zKey);
        encoder.write(snap.getOffsetZ());
        encoder.writeKey(yawKey);
        // In entity maps, yw and pt carry the getSizeX and getSizeY values rather than angles as
        // in player maps.
        encoder.write((double) snap.getSizeX());
        encoder.writeKey(pitchKey);
        encoder.write((double) snap.getSizeY());
        if (hasDisplayName) {
            encoder.writeKey(nameKey);
            encoder.write(snap.getDisplayNameBytes());
        }
        if (hasSpawnLimit) {
            encoder.writeKey(typeNameKey);
            encoder.write((long) snap.getSpawnLimit());
        }
        if (hasShadowRadius) {
            encoder.writeKey(byKey);
            encoder.write((double) snap.getShadowRadius());
        }
        if (summonable) {
            encoder.writeKey(velXKey);
            encoder.write((double) snap.getSizeZ());
            encoder.writeKey(velYKey);
            encoder.write((double) snap.getHitWidth());
            encoder.writeKey(velZKey);
            encoder.write((double) snap.getHitHeight());
        }
        if (hasColor) {
            encoder.writeKey(flyKey);
            encoder.write((long) snap.getColor());
        }
        if (hasTooltip) {
            encoder.writeKey(invulnKey);
            encoder.write(snap.getTooltipBytes());
        }
        if (hasAttackDamage) {
            encoder.writeKey(poKey);
            encoder.write((long) snap.getAttackDamage());
        }
        if (hasArmor) {
            encoder.writeKey(versionKey);
            encoder.write((long) snap.getArmor());
        }
        if (hasHealth) {
            encoder.writeKey(surfaceKey);
            encoder.write((long) snap.getHealth());
        }
        if (hasLifeSpan) {
            encoder.writeKey(variantKey);
            encoder.write((long) snap.getLifeSpan());
        }
        // The vf map always has three entries: p holds the tracking range, b the update interval,
        // and c the speed multiplier cast to long. It is independent of the double-valued sc entry
        // below.
        if (hasExtraCount) {
            encoder.writeKey(viewFlagsKey);
            encoder.writeHead(3);
            encoder.writeKey(playersKey);
            encoder.write((long) snap.getTrackingRange());
            encoder.writeKey(blockChangesKey);
            encoder.write((long) snap.getUpdateInterval());
            encoder.writeKey(cKey);
            encoder.write((long) snap.getSpeedMultiplier());
        }
        if (hasSpeedMultiplier) {
            encoder.writeKey(scaleKey);
            encoder.write((double) snap.getSpeedMultiplier());
        }
        if (hasGroupId) {
            encoder.writeKey(sizeKey);
            encoder.write((long) snap.getGroupId());
        }
        if (hasDescription) {
            encoder.writeKey(commentKey);
            encoder.write(snap.getDescriptionBytes());
        }
        if (hasVariant) {
            encoder.writeKey(xVelKey);
            encoder.write((long) snap.getVariant());
        }
        // Slot indices 0 to 5 map to hd, ch, lg, ft, mh and oh. Null slots are omitted, so the map
        // may be empty.
        if (hasSlots) {
            encoder.writeKey(equipmentKey);
            final ItemSnapshot s0 =
                    itemAt(slots, 0);
            final ItemSnapshot s1 =
                    itemAt(slots, 1);
            final ItemSnapshot s2 =
                    itemAt(slots, 2);
            final ItemSnapshot s3 =
                    itemAt(slots, 3);
            final ItemSnapshot s4 =
                    itemAt(slots, 4);
            final ItemSnapshot s5 =
                    itemAt(slots, 5);
            encoder.writeHead((s0 != null ? 1 : 0) + (s1 != null ? 1 : 0) + (s2 != null ? 1 : 0) + (s3 != null ? 1 : 0) + (s4 != null ? 1 : 0) + (s5 != null ? 1 : 0));
            if (s0 != null) {
                encoder.writeKey(headKey);
                encodeItem(encoder, s0);
            }
            if (s1 != null) {
                encoder.writeKey(chanceKey);
                encodeItem(encoder, s1);
            }
            if (s2 != null) {
                encoder.writeKey(logKey);
                encodeItem(encoder, s2);
            }
            if (s3 != null) {
                encoder.writeKey(fuelTicksKey);
                encodeItem(encoder, s3);
            }
            if (s4 != null) {
                encoder.writeKey(maxHealthKey);
                encodeItem(encoder, s4);
            }
            if (s5 != null) {
                encoder.writeKey(offHandKey);
                encodeItem(encoder, s5);
            }
        }
        // The tk map has zero to three entries; ambient is written only as true.
        if (hasEffectSlots) {
            encoder.writeKey(toolKey);
            final boolean ambient = snap.isAmbient();
            final ItemSnapshot primary = snap.getPrimaryEffect();
            final ItemSnapshot secondary = snap.getSecondaryEffect();
            encoder.writeHead((ambient ? 1 : 0) + (primary != null ? 1 : 0) + (secondary != null ? 1 : 0));
            if (ambient) {
                encoder.writeKey(seedKey);
                encoder.write(true);
            }
            if (primary != null) {
                encoder.writeKey(baseDamageKey);
                encodeItem(encoder, primary);
            }
            if (secondary != null) {
                encoder.writeKey(deltaKey);
                encodeItem(encoder, secondary);
            }
        }
        // Images reuse the eq key of slots, and hasImages requires no slots, so eq appears at most
        // once. Background, foreground and overlay go under hd, mh and oh.
        if (hasImages) {
            encoder.writeKey(equipmentKey);
            final ItemSnapshot background = room.getBackgroundImage();
            final ItemSnapshot foreground = room.getForegroundImage();
            final ItemSnapshot overlay = room.getOverlayImage();
            encoder.writeHead((background != null ? 1 : 0) + (foreground != null ? 1 : 0) + (overlay != null ? 1 : 0));
            if (background != null) {
                encoder.writeKey(headKey);
                encodeItem(encoder, background);
            }
            if (foreground != null) {
                encoder.writeKey(maxHealthKey);
                encodeItem(encoder, foreground);
            }
            if (overlay != null) {
                encoder.writeKey(offHandKey);
                encodeItem(encoder, overlay);
            }
        }
        if (hasLines) {
            encoder.writeKey(affinityKey);
            encoder.write((long) room.getLineCount());
        }
        // hr is always a three-element array: left, top and z-index.
        if (vertical) {
            encoder.writeKey(hitRangeKey);
            encoder.write(3);
            encoder.write((double) room.getLeft());
            encoder.write((double) room.getTop());
            encoder.write((double) room.getZIndex());
        }
        if (hasMatrix) {
            // The pz array is as long as the matrix; the matrix must be non-null when hasMatrix is
            // true.
            final float[] m = room.getMatrix();
            encoder.writeKey(pzKey);
            encoder.write(m.length);
            for (int i = 0; i < m.length; ++i) {
                encoder.write((double) m[i]);
            }
        }
        if (hasShadowImage) {
            encoder.writeKey(dimensionsKey);
            encodeItem(encoder, room.getShadowImage());
        }
        // tf is always 14 doubles in this fixed order, and readers depend on the position of each
        // value.
        if (flipped) {
            encoder.writeKey(transformKey);
            encoder.write(14);
            encoder.write((double) room.getScaleX());
            encoder.write((double) room.getScaleY());
            encoder.write((double) room.getRotation());
            encoder.write((double) room.getSkewX());
            encoder.write((double) room.getSkewY());
            encoder.write((double) room.getTranslateX());
            encoder.write((double) room.getTranslateY());
            encoder.write((double) room.getAlpha());
            encoder.write((double) room.getHue());
            encoder.write((double) room.getSaturation());
            encoder.write((double) room.getPivotX());
            encoder.write((double) room.getPivotY());
            encoder.write((double) room.getBrightness());
            encoder.write((double) room.getContrast());
        }
        if (hasExtras) {
            final TextCue.CueExtras data =
                    room.getExtras();
            // Italic counts twice because it writes bl and sk, so the map holds at most 12
            // entries. Text plus italic gives 3. getExtras must be non-null when hasExtras is
            // true.
            final int n = (data.getText() != null ? 1 : 0) + (data.getWidth() != 0 ? 1 : 0) + (data.getHeight() != 0 ? 1 : 0) + (data.isItalic() ? 2 : 0) + (data.getStartTimeMillis() != null ? 1 : 0) + (data.getFontSize() != null ? 1 : 0) + (data.getMaxWidth() != null ? 1 : 0) + (data.getAlignment() != null ? 1 : 0) + (data.getBold() != null ? 1 : 0) + (data.getUnderline() != null ? 1 : 0) + (data.getHidden() != null ? 1 : 0);
            encoder.writeKey(dataVersionKey);
            encoder.writeHead(n);
            if (data.getText() != null) {
                encoder.writeKey(boundingBoxKey);
                encoder.write(data.getText());
            }
            // A zero width or height is omitted, as is each null boxed field below.
            if (data.getWidth() != 0) {
                encoder.writeKey(durationKey);
                encoder.writeHead((long) data.getWidth());
            }
            if (data.getHeight() != 0) {
                encoder.writeKey(deltaKey);
                encoder.writeHead((long) data.getHeight());
            }
            if (data.isItalic()) {
                encoder.writeKey(blKey);
                encoder.write((long) data.getOffsetX());
                encoder.writeKey(skinKey);
                encoder.write((long) data.getOffsetY());
            }
            if (data.getStartTimeMillis() != null) {
                encoder.writeKey(bagKey);
                encoder.write(data.getStartTimeMillis().longValue());
            }
            if (data.getFontSize() != null) {
                encoder.writeKey(opacityKey);
                encoder.write((long) data.getFontSize().intValue());
            }
            if (data.getMaxWidth() != null) {
                encoder.writeKey(lwKey);
                encoder.writeHead((long) data.getMaxWidth().intValue());
            }
            if (data.getAlignment() != null) {
                encoder.writeKey(alignKey);
                encoder.write(data.getAlignment());
            }
            if (data.getBold() != null) {
                encoder.writeKey(shapeKey);
                encoder.write(data.getBold().booleanValue());
            }
            if (data.getUnderline() != null) {
                encoder.writeKey(statusKey);
                encoder.write(data.getUnderline().booleanValue());
            }
            if (data.getHidden() != null) {
                encoder.writeKey(dropBlockKey);
                encoder.write(data.getHidden().booleanValue());
            }
        }
        if (hasAlignment) {
            encoder.writeKey(bossKey);
            encoder.write(room.getAlignment());
        }
        if (hasText) {
            encoder.writeKey(textureKey);
            encoder.write(room.getText());
        }
        if (hasStyleName) {
            encoder.writeKey(particleKey);
            encoder.write(room.getStyleName());
        }
        // encodeInventory writes the bn key itself, so no key is written here.
        if (hasBox) {
            encodeInventory(encoder, room.getBox());
        }
        if (hasCustomName) {
            encoder.writeKey(widthKey);
            encoder.write(snap.getCustomNameBytes());
        }
    }

    private void flushSection(final int frameHeaderFlags,
                              final boolean keyframe) throws IOException {
        // openSpill creates the file on the first frame and throws once the writer is closed.
        final OutputStream out = this.openSpill();
        // The position is taken before the prefix, so an index entry points at the length prefix.
        final long framePos = this.bytesWritten;
        // The body size becomes the prefix: 200 bytes give 00 00 00 C8, and the offset advances by
        // 204.
        final int n = this.eventBuffer.size();
        out.write((n >>> 24) & 0xFF);
        out.write((n >>> 16) & 0xFF);
        out.write((n >>> 8) & 0xFF);
        out.write(n & 0xFF);
        // The scratch bytes are copied into the spill; the buffer is cleared by the next writer's
        // reset, not here.
        this.eventBuffer.writeTo(out);
        this.bytesWritten += FRAME_HEADER_SIZE + n;
        // The frameHeaderFlags value is stored only in the index; for frames that are not
        // keyframes it is used nowhere.
        if (keyframe) {
            this.bufferOut.writeInt(frameHeaderFlags);
            this.bufferOut.writeLong(framePos);
        }
    }

    private OutputStream openSpill() throws IOException {
        if (closed) {
            throw new IllegalStateException("EventsBinWriter is closed");
        }
        if (spillStream == null) {
            // createDirectories does nothing when the directory already exists, so a shared spill
            // directory is fine.
            if (spillDir != null) {
                java.nio.file.Files.createDirectories(spillDir);
                // The prefix and suffix match the replaycore-events*.bin pattern that
                // deleteStaleSpillsIn searches for.
                spillPath = java.nio.file.Files.createTempFile(spillDir, "replaycore-events", ".bin");
            } else {
                spillPath = java.nio.file.Files.createTempFile("replaycore-events", ".bin");
            }
            // deleteOnExit covers a writer that is never closed; close deletes the file directly.
            spillPath.toFile().deleteOnExit();
            // Frames pass through the 256 KiB buffer before reaching the file.
            spillStream = new BufferedOutputStream(
                    java.nio.file.Files.newOutputStream(spillPath), SPILL_BUFFER_SIZE);
        }
        return spillStream;
    }

    /** Spill files last modified longer ago than this are treated as stale. */
    private static final long SPILL_MAX_AGE = TimeUnit.HOURS.toMillis(6);

    /** Deletes stale {@code replaycore-events*.bin} spills from the platform temp dir. */
    public static int deleteStaleSpills() {
        // java.io.tmpdir is where createTempFile without a directory puts files, so this covers
        // default-constructed writers. A custom spillDir needs deleteStaleSpillsIn.
        return deleteStaleSpillsIn(Paths.get(System.getProperty("java.io.tmpdir")));
    }

    /** Deletes stale spills in {@code dir} and returns how many were removed. */
    public static int deleteStaleSpillsIn(final Path dir) {
        // Six hours is 21,600,000 ms. A file last modified 7 hours ago is deleted, while one
        // modified 5 hours ago is kept.
        final long cutoff = System.currentTimeMillis() - SPILL_MAX_AGE;
        int deleted = 0;
        try (DirectoryStream<Path> spills = java.nio.file.Files
                .newDirectoryStream(dir, "replaycore-events*.bin")) {
            for (final Path spill : spills) {
                try {
                    // Staleness is judged only by last-modified time. A file already gone
                    // (deleteIfExists returns false) is not counted.
                    if (java.nio.file.Files.getLastModifiedTime(spill).toMillis() < cutoff
                            && java.nio.file.Files.deleteIfExists(spill)) {
                        deleted++;
                    }
                } catch (final IOException ignored) {
                    // skip files that cannot be inspected or deleted
                }
            }
        } catch (final IOException ignored) {
            // an unreadable directory is ignored
        }
        // The result is 0 when the directory cannot be opened, since that error is swallowed.
        return deleted;
    }

    @Override
    public void close() throws IOException {
        // A repeated close does nothing.
        if (closed) {
            return;
        }
        // closed is set first so later writes, copies and read-backs throw IllegalStateException
        // even if closing the stream fails.
        closed = true;
        try {
            if (spillStream != null) {
                spillStream.close();
                spillStream = null;
            }
        } finally {
            // Running in finally, the spill file is deleted even when closing the stream throws.
            // Spilled frames are lost after close, but the in-memory index and getBytesWritten
            // remain.
            if (spillPath != null) {
                java.nio.file.Files.deleteIfExists(spillPath);
                spillPath = null;
            }
        }
    }

    private void checkOwnerThread() {
        // A null owner also fails, and the message then shows owner=none.
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException(
                    "EventsBinWriter accessed from a thread other than the owner: "
                    + "owner=" + (owner != null ? owner.getName() : "none")
                    + ", current=" + Thread.currentThread().getName());
        }
    }

    private static byte[] encodeKey(final String key) {
        final byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // 23 is the largest length that fits in a CBOR initial byte; longer keys would need an
        // extra length byte.
        if (bytes.length > 23) {
            // This runs during static initialisation, so a key that is too long stops the class
            // from loading.
            throw new AssertionError("key too long for short CBOR encoding: " + key);
        }
        final byte[] encoded = new byte[1 + bytes.length];
        // 0x60 is CBOR major type 3 (text string) with the length in the low five bits: "eid"
        // gives 0x63 followed by its three bytes, 4 bytes in total.
        encoded[0] = (byte) (0x60 | bytes.length);
        System.arraycopy(bytes, 0, encoded, 1, bytes.length);
        return encoded;
    }
}
