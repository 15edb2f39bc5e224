/*
 * Serializes replay records into a stream of length-prefixed frames that spills to a temporary
 * file, and keeps an in-memory index of where keyframes sit in that file. The record writers reset
 * a shared body buffer, encode one map of pre-encoded short keys through DataWriter, and pass it
 * to flushBody, which appends a four-byte big-endian length and the body to the spill stream.
 * writeFrame takes bodies the caller has already encoded, for example with the static encodeTick,
 * and frames them the same way. Keyframe frames also add their tick and spill offset to the index.
 * The checked writers run only on an owning thread, which writeWorldHeader sets and writeFrame
 * sets when none is set, so one of those two must be called first.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
 * Closing deletes the spill file, so its contents must be copied out with copySpillTo before
 * close. The keyframe index lives in memory and can still be read with writeBufferTo afterwards.
 */
public final class ArenaSerializer implements Closeable {

    /**
     * Values written under the "k" key: the header frame uses KIND_HEADER, writeTick uses
     * KIND_TICK and writeKeyframe uses KIND_KEYFRAME, while the event, map patch and diff writers
     * pass their own literal kinds.
     */
    private static final int KIND_HEADER = 0;
    private static final int KIND_TICK = 1;
    private static final int KIND_KEYFRAME = 2;
    private static final int KIND_MARKER = 3;

    /**
     * Each key is encoded once at class load by encodeKey, so writeKey only copies ready bytes,
     * and a key longer than 23 UTF-8 bytes would fail class initialization with an AssertionError.
     * Some keys mean different things in different records: "yw" carries getYaw in particle
     * records and getWidth in entity records.
     */
    private static final byte[] KEY_T = encodeKey("t");
    private static final byte[] KEY_K = encodeKey("k");
    private static final byte[] KEY_P = encodeKey("p");
    private static final byte[] KEY_E = encodeKey("e");
    private static final byte[] KEY_B = encodeKey("b");
    private static final byte[] KEY_ID = encodeKey("id");
    private static final byte[] KEY_NM = encodeKey("nm");
    private static final byte[] KEY_X = encodeKey("x");
    private static final byte[] KEY_Y = encodeKey("y");
    private static final byte[] KEY_Z = encodeKey("z");
    private static final byte[] KEY_YW = encodeKey("yw");
    private static final byte[] KEY_PT = encodeKey("pt");
    private static final byte[] KEY_SN = encodeKey("sn");
    private static final byte[] KEY_SP = encodeKey("sp");
    private static final byte[] KEY_SW = encodeKey("sw");
    private static final byte[] KEY_GR = encodeKey("gr");
    private static final byte[] KEY_BY = encodeKey("by");
    private static final byte[] KEY_PO = encodeKey("po");
    private static final byte[] KEY_FR = encodeKey("fr");
    private static final byte[] KEY_UP = encodeKey("up");
    private static final byte[] KEY_UT = encodeKey("ut");
    private static final byte[] KEY_UK = encodeKey("uk");
    private static final byte[] KEY_UH = encodeKey("uh");
    private static final byte[] KEY_FI = encodeKey("fi");
    private static final byte[] KEY_GL = encodeKey("gl");
    private static final byte[] KEY_SK = encodeKey("sk");
    private static final byte[] KEY_LP = encodeKey("lp");
    private static final byte[] KEY_CB = encodeKey("cb");
    private static final byte[] KEY_CV = encodeKey("cv");
    private static final byte[] KEY_HU = encodeKey("hu");
    private static final byte[] KEY_MA = encodeKey("ma");
    private static final byte[] KEY_SM = encodeKey("sm");
    private static final byte[] KEY_HB = encodeKey("hb");
    private static final byte[] KEY_AS = encodeKey("as");
    private static final byte[] KEY_W = encodeKey("w");

    private static final byte[] KEY_EID = encodeKey("eid");
    private static final byte[] KEY_DS = encodeKey("ds");

    private static final byte[] KEY_TP = encodeKey("tp");
    private static final byte[] KEY_LI = encodeKey("li");
    private static final byte[] KEY_LD = encodeKey("ld");
    private static final byte[] KEY_MK = encodeKey("mk");
    private static final byte[] KEY_MS = encodeKey("ms");
    private static final byte[] KEY_GM = encodeKey("gm");
    private static final byte[] KEY_MN = encodeKey("mn");
    private static final byte[] KEY_TS = encodeKey("ts");
    private static final byte[] KEY_RI = encodeKey("ri");
    private static final byte[] KEY_TI = encodeKey("ti");
    private static final byte[] KEY_LT = encodeKey("lt");

    private static final byte[] KEY_D = encodeKey("d");
    private static final byte[] KEY_SRC = encodeKey("src");
    private static final byte[] KEY_CHK = encodeKey("chk");
    private static final byte[] KEY_VL = encodeKey("vl");
    private static final byte[] KEY_SEV = encodeKey("sev");

    private static final byte[] KEY_MID = encodeKey("mid");
    private static final byte[] KEY_RC = encodeKey("rc");
    private static final byte[] KEY_LK = encodeKey("lk");
    private static final byte[] KEY_H = encodeKey("h");
    private static final byte[] KEY_PX = encodeKey("px");
    private static final byte[] KEY_R = encodeKey("r");
    private static final byte[] KEY_TO = encodeKey("to");
    private static final byte[] KEY_WE = encodeKey("we");
    private static final byte[] KEY_WD = encodeKey("wd");

    private static final byte[] KEY_XT = encodeKey("xt");
    private static final byte[] KEY_HP = encodeKey("hp");
    private static final byte[] KEY_MH = encodeKey("mh");
    private static final byte[] KEY_FD = encodeKey("fd");
    private static final byte[] KEY_SA = encodeKey("sa");
    private static final byte[] KEY_XP = encodeKey("xp");
    private static final byte[] KEY_XPP = encodeKey("xpp");
    private static final byte[] KEY_PG = encodeKey("pg");
    private static final byte[] KEY_AB = encodeKey("ab");
    private static final byte[] KEY_SL = encodeKey("sl");
    private static final byte[] KEY_RA = encodeKey("ra");
    private static final byte[] KEY_FZ = encodeKey("fz");
    private static final byte[] KEY_HI = encodeKey("hi");
    private static final byte[] KEY_OH = encodeKey("oh");
    private static final byte[] KEY_AR = encodeKey("ar");
    private static final byte[] KEY_IV = encodeKey("iv");
    private static final byte[] KEY_EF = encodeKey("ef");

    private static final byte[] KEY_ET = encodeKey("et");
    private static final byte[] KEY_AM = encodeKey("am");
    private static final byte[] KEY_DU = encodeKey("du");
    private static final byte[] KEY_CT = encodeKey("ct");
    private static final byte[] KEY_EN = encodeKey("en");
    private static final byte[] KEY_CMD = encodeKey("cmd");
    private static final byte[] KEY_DM = encodeKey("dm");
    private static final byte[] KEY_DC = encodeKey("dc");
    private static final byte[] KEY_CID = encodeKey("cid");
    private static final byte[] KEY_WT = encodeKey("wt");
    private static final byte[] KEY_BT = encodeKey("bt");
    private static final byte[] KEY_BA = encodeKey("ba");
    private static final byte[] KEY_BP = encodeKey("bp");
    private static final byte[] KEY_PP = encodeKey("pp");
    private static final byte[] KEY_TR = encodeKey("tr");
    private static final byte[] KEY_BK = encodeKey("bk");
    private static final byte[] KEY_BL = encodeKey("bl");
    private static final byte[] KEY_IM = encodeKey("im");
    private static final byte[] KEY_CF = encodeKey("cf");
    private static final byte[] KEY_FG = encodeKey("fg");
    private static final byte[] KEY_CL = encodeKey("cl");
    private static final byte[] KEY_CG = encodeKey("cg");
    private static final byte[] KEY_CP = encodeKey("cp");
    private static final byte[] KEY_BF = encodeKey("bf");
    private static final byte[] KEY_PC = encodeKey("pc");
    private static final byte[] KEY_MC = encodeKey("mc");
    private static final byte[] KEY_FW = encodeKey("fw");
    private static final byte[] KEY_PH = encodeKey("ph");
    private static final byte[] KEY_PD = encodeKey("pd");
    private static final byte[] KEY_MI = encodeKey("mi");
    private static final byte[] KEY_URL = encodeKey("url");
    private static final byte[] KEY_MD = encodeKey("md");

    private static final byte[] KEY_EQ = encodeKey("eq");
    private static final byte[] KEY_HD = encodeKey("hd");
    private static final byte[] KEY_AF = encodeKey("af");
    private static final byte[] KEY_HR = encodeKey("hr");
    private static final byte[] KEY_DI = encodeKey("di");
    private static final byte[] KEY_TF = encodeKey("tf");
    private static final byte[] KEY_DV = encodeKey("dv");
    private static final byte[] KEY_BB = encodeKey("bb");
    private static final byte[] KEY_BG = encodeKey("bg");
    private static final byte[] KEY_OP = encodeKey("op");
    private static final byte[] KEY_LW = encodeKey("lw");
    private static final byte[] KEY_AL = encodeKey("al");
    private static final byte[] KEY_SH = encodeKey("sh");
    private static final byte[] KEY_ST = encodeKey("st");
    private static final byte[] KEY_DB = encodeKey("db");
    private static final byte[] KEY_PZ = encodeKey("pz");
    private static final byte[] KEY_BS = encodeKey("bs");

    private static final byte[] KEY_TX = encodeKey("tx");
    private static final byte[] KEY_PA = encodeKey("pa");

    private static final byte[] KEY_BN = encodeKey("bn");

    private static final byte[] KEY_TY = encodeKey("ty");
    private static final byte[] KEY_VX = encodeKey("vx");
    private static final byte[] KEY_VY = encodeKey("vy");
    private static final byte[] KEY_VZ = encodeKey("vz");
    private static final byte[] KEY_FL = encodeKey("fl");
    private static final byte[] KEY_II = encodeKey("ii");
    private static final byte[] KEY_VE = encodeKey("ve");
    private static final byte[] KEY_SF = encodeKey("sf");
    private static final byte[] KEY_CMT = encodeKey("cmt");
    private static final byte[] KEY_XV = encodeKey("xv");
    private static final byte[] KEY_VA = encodeKey("va");
    private static final byte[] KEY_VF = encodeKey("vf");

    private static final byte[] KEY_C = encodeKey("c");
    private static final byte[] KEY_SC = encodeKey("sc");
    private static final byte[] KEY_SZ = encodeKey("sz");
    private static final byte[] KEY_CH = encodeKey("ch");
    private static final byte[] KEY_LG = encodeKey("lg");
    private static final byte[] KEY_FT = encodeKey("ft");
    private static final byte[] KEY_TK = encodeKey("tk");
    private static final byte[] KEY_SD = encodeKey("sd");

    private static final byte[] KEY_BD = encodeKey("bd");
    private static final byte[] KEY_DE = encodeKey("de");
    private static final byte[] KEY_BR = encodeKey("br");
    private static final byte[] KEY_TE = encodeKey("te");
    private static final byte[] KEY_OI = encodeKey("oi");
    private static final byte[] KEY_AI = encodeKey("ai");
    private static final byte[] KEY_WI = encodeKey("wi");
    private static final byte[] KEY_DP = encodeKey("dp");
    private static final byte[] KEY_BC = encodeKey("bc");
    private static final byte[] KEY_MV = encodeKey("mv");
    private static final byte[] KEY_TL = encodeKey("tl");
    private static final byte[] KEY_LH = encodeKey("lh");
    private static final byte[] KEY_LU = encodeKey("lu");

    /**
     * Visible to the whole package; holds the encodings of mv, tl, lh and lu in that order.
     */
    static final byte[][] KEY_TABLE = new byte[][] {KEY_MV, KEY_TL, KEY_LH, KEY_LU};

    /**
     * Buffer of 262144 bytes in front of the spill file, so the four single-byte writes of each
     * length prefix are not each passed straight to the file.
     */
    private static final int SPILL_BUFFER_BYTES = 256 * 1024;
    /**
     * Length of the big-endian prefix in front of every frame body. It is added to bytesWritten
     * together with the body length, so a 300-byte body moves the next offset forward by 304.
     */
    private static final int FRAME_HEADER_BYTES = 4;

    /**
     * Keyframe index holding one 12-byte entry per keyframe: a 4-byte tick followed by an 8-byte
     * spill offset, both big-endian through memoryData. It is never reset, so bufferedSize divided
     * by 12 gives the number of keyframes written.
     */
    private final ByteArrayOutputStream memory = new ByteArrayOutputStream(4096);
    private final DataOutputStream memoryData = new DataOutputStream(memory);
    /**
     * Parent directory for the spill file; null lets Files.createTempFile use the default
     * temporary directory.
     */
    private final Path spillDirectory;
    /**
     * Created lazily by openSpill on the first frame and set back to null by close after the file
     * is deleted; null before that means nothing has been spilled.
     */
    private Path spillPath;
    private OutputStream spillStream;
    /**
     * Counts the bytes handed to the buffered spill stream, prefixes included, and its value just
     * before a frame is written becomes that frame's index offset. The file on disk can lag behind
     * this count until the stream is flushed.
     */
    private long bytesWritten;
    /**
     * Set once by close; after that openSpill and copySpillTo throw IllegalStateException.
     */
    private boolean closed;
    /**
     * Holds one record at a time. Each writer that uses it resets it before encoding and flushBody
     * copies it out, so two record writes must not overlap.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream(512);
    private final DataWriter bodyWriter = new DataWriter(body);

    /**
     * Thread allowed to write records. It stays null until writeWorldHeader or writeFrame sets it,
     * and while it is null checkOwner rejects every call.
     */
    private Thread owner = null;

    /**
     * Spills into the default temporary directory.
     */
    public ArenaSerializer() {
        this(null);
    }

    /**
     * Creates no file; openSpill creates the directory and the file when the first frame is
     * written.
     */
    public ArenaSerializer(Path spillDirectory) {
        this.spillDirectory = spillDirectory;
    }

    /**
     * Writes the header frame at tick 0 as a map of 8 entries (t, k, sn, gm, mn, ts, ri, ti), or 9
     * when a licence token adds "lt" as a byte string. getReplayId and getTenantId must not return
     * null, because toString is called on both.
     */
    public void writeWorldHeader(ReplayHeaderSource worldSnapshot) throws IOException {
        // Takes ownership for the calling thread without checking any earlier owner; writeTick and
        // the other checked writers then throw when called from any other thread.
        owner = Thread.currentThread();
        ReplayHeader header = worldSnapshot.getMetadata();
        byte[] licenceToken = header.getLicenceToken();
        body.reset();
        // The entry count must match the keys written below or a reader would misparse the map,
        // and the token test is the only thing that decides between 8 and 9.
        bodyWriter.writeMapHeader(licenceToken == null ? 8 : 9);
        bodyWriter.writeKey(KEY_T);
        bodyWriter.writeInteger(0L);
        bodyWriter.writeKey(KEY_K);
        bodyWriter.writeInteger(KIND_HEADER);
        bodyWriter.writeKey(KEY_SN);
        bodyWriter.writeText(header.getServerName());
        bodyWriter.writeKey(KEY_GM);
        bodyWriter.writeText(header.getGameMode());
        bodyWriter.writeKey(KEY_MN);
        bodyWriter.writeText(header.getMapName());
        bodyWriter.writeKey(KEY_TS);
        bodyWriter.writeInteger(header.getRecordedAt());
        bodyWriter.writeKey(KEY_RI);
        bodyWriter.writeText(header.getReplayId().toString());
        bodyWriter.writeKey(KEY_TI);
        bodyWriter.writeText(header.getTenantId().toString());
        if (licenceToken != null) {
            bodyWriter.writeKey(KEY_LT);
            bodyWriter.writeByteString(licenceToken);
        }
        // Framed like any other record but with keyframe false, so the header gets no index entry
        // and its tick 0 is not stored.
        flushBody(0, false);
    }

    /**
     * Unpacks the frame; its world state may be null, which leaves out the to, we and wd keys.
     */
    public void writeTick(TickFrame tickFrame) throws IOException {
        writeTick(tickFrame.getTick(), tickFrame.getPlayers(), tickFrame.getEntities(), tickFrame.getBlockChanges(), tickFrame.getWorldState());
    }

    /**
     * Writes a tick without world state, so the map carries only t, k, p, e and b.
     */
    public void writeTick(int tick, List<ParticleRecord> players, List<EntityRecord> entities, List<BlockChange> blockChanges) throws IOException {
        writeTick(tick, players, entities, blockChanges, null);
    }

    /**
     * The owner check and validateTick both run before the body buffer is touched, so a rejected
     * tick leaves the body and the spill stream unchanged.
     */
    public void writeTick(int tick, List<ParticleRecord> players, List<EntityRecord> entities, List<BlockChange> blockChanges, WorldState worldState) throws IOException {
        checkOwner();
        validateTick(tick, players, entities, blockChanges);
        writeTickPayload(KIND_TICK, tick, players, entities, blockChanges, worldState);
        flushBody(tick, false);
    }

    /**
     * Encodes with kind 2 and passes null block changes, so the map has no "b" key, and keyframe
     * true makes flushBody add the tick and offset to the index. validateTick is not called on
     * this path.
     */
    public void writeKeyframe(Keyframe keyframe) throws IOException {
        checkOwner();
        writeTickPayload(KIND_KEYFRAME, keyframe.getTick(), keyframe.getPlayers(), keyframe.getEntities(), null, keyframe.getWorldState());
        flushBody(keyframe.getTick(), true);
    }

    /**
     * Rejects a null event before reading from it, then forwards its kind, getFlags in the
     * entityId position, and the full UTF-8 array length as the payload length. getUtf8Bytes must
     * return a non-null array.
     */
    public void writeLegacyEvent(int tick, LegacyEventRecord event) throws IOException {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        writeEvent(tick, event.getKind(), event.getFlags(), event.getUtf8Bytes(), event.getUtf8Bytes().length);
    }

    /**
     * Writes a four-entry map t, k, e, d. kind must lie in 0..239, so 240 or -1 throw; the
     * argument checks run before checkOwner, so bad arguments fail the same way on any thread.
     */
    public void writeEvent(int tick, int kind, int entityId, byte[] payloadUtf8, int payloadLength) throws IOException {
        if (kind < 0 || kind > 239) {
            throw new IllegalArgumentException("kind must be in the v1 non-reserved range");
        }
        if (payloadUtf8 == null) {
            throw new IllegalArgumentException("payloadUtf8 must not be null");
        }
        checkOwner();
        body.reset();
        bodyWriter.writeMapHeader(4);
        bodyWriter.writeKey(KEY_T);
        bodyWriter.writeInteger(tick);
        bodyWriter.writeKey(KEY_K);
        bodyWriter.writeInteger(kind);
        bodyWriter.writeKey(KEY_E);
        bodyWriter.writeUnsigned(entityId);
        bodyWriter.writeKey(KEY_D);
        // Only the first payloadLength bytes of the array are passed to the writer as the text
        // payload.
        bodyWriter.writeTextBytes(payloadUtf8, payloadLength);
        flushBody(tick, false);
    }

    /**
     * Writes kind 94 with eventKind under "e" and a nested four-entry "d" map holding src, chk, vl
     * and sev. Both byte arrays must be non-null, and only their first sourceLength and
     * checksumLength bytes are used.
     */
    public void writeSourcedEvent(int tick, int eventKind, byte[] sourceUtf8, int sourceLength, byte[] checksumUtf8, int checksumLength, int value, int severity) throws IOException {
        if (sourceUtf8 == null) {
            throw new IllegalArgumentException("srcUtf8 must not be null");
        }
        if (checksumUtf8 == null) {
            throw new IllegalArgumentException("chkUtf8 must not be null");
        }
        checkOwner();
        int safeValue = Math.max(0, value);
        // Clamps severity to 0..255 and value to at least 0: severity -3 becomes 0, 300 becomes
        // 255 and 42 stays 42, while value -5 is written as 0.
        int safeSeverity = severity < 0 ? 0 : Math.min(255, severity);
        body.reset();
        bodyWriter.writeMapHeader(4);
        bodyWriter.writeKey(KEY_T);
        bodyWriter.writeInteger(tick);
        bodyWriter.writeKey(KEY_K);
        bodyWriter.writeInteger(94L);
        bodyWriter.writeKey(KEY_E);
        bodyWriter.writeUnsigned(eventKind);
        bodyWriter.writeKey(KEY_D);
        bodyWriter.writeMapHeader(4);
        bodyWriter.writeKey(KEY_SRC);
        bodyWriter.writeTextBytes(sourceUtf8, sourceLength);
        bodyWriter.writeKey(KEY_CHK);
        bodyWriter.writeTextBytes(checksumUtf8, checksumLength);
        bodyWriter.writeKey(KEY_VL);
        bodyWriter.writeInteger(safeValue);
        bodyWriter.writeKey(KEY_SEV);
        bodyWriter.writeInteger(safeSeverity);
        flushBody(tick, false);
    }

    /**
     * Writes kind 92 as a three-entry outer map whose "d" entry is an 11-entry map: mid, rc, sc,
     * lk, tr, x, y, w, h, px and de. getRecipient must not return null because toString is called
     * on it.
     */
    public void writeMapPatch(int tick, MapPatch event) throws IOException {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        checkOwner();
        body.reset();
        bodyWriter.writeMapHeader(3);
        bodyWriter.writeKey(KEY_T);
        bodyWriter.writeInteger(tick);
        bodyWriter.writeKey(KEY_K);
        bodyWriter.writeInteger(92L);
        bodyWriter.writeKey(KEY_D);
        bodyWriter.writeMapHeader(11);
        bodyWriter.writeKey(KEY_MID);
        bodyWriter.writeInteger(event.getMapId());
        bodyWriter.writeKey(KEY_RC);
        bodyWriter.writeText(event.getRecipient().toString());
        bodyWriter.writeKey(KEY_SC);
        bodyWriter.writeInteger(event.getScale());
        bodyWriter.writeKey(KEY_LK);
        bodyWriter.writeBool(event.isLocked());
        bodyWriter.writeKey(KEY_TR);
        bodyWriter.writeBool(event.isTrackingPosition());
        bodyWriter.writeKey(KEY_X);
        bodyWriter.writeInteger(event.getStartX());
        bodyWriter.writeKey(KEY_Y);
        bodyWriter.writeInteger(event.getStartY());
        bodyWriter.writeKey(KEY_W);
        bodyWriter.writeInteger(event.getWidth());
        bodyWriter.writeKey(KEY_H);
        bodyWriter.writeInteger(event.getHeight());
        bodyWriter.writeKey(KEY_PX);
        bodyWriter.writeByteString(event.getCompressedData());
        bodyWriter.writeKey(KEY_DE);
        List<MapPatch.MapDecoration> decorations = event.getDecorations();
        // The decoration array is written even when the list is empty, as a zero-length array, so
        // "de" always counts toward the 11 entries.
        bodyWriter.writeArrayHeader(decorations.size());
        for (int i = 0; i < decorations.size(); i++) {
            MapPatch.MapDecoration decoration = decorations.get(i);
            // A decoration has 4 entries (ty, x, y, r) plus "nm" when its name is non-null; the
            // header and the later test both call getName, so they agree only while getName
            // returns the same value both times.
            bodyWriter.writeMapHeader(decoration.getName() == null ? 4 : 5);
            bodyWriter.writeKey(KEY_TY);
            bodyWriter.writeText(decoration.getType());
            bodyWriter.writeKey(KEY_X);
            bodyWriter.writeUnsigned(decoration.getX());
            bodyWriter.writeKey(KEY_Y);
            bodyWriter.writeUnsigned(decoration.getY());
            bodyWriter.writeKey(KEY_R);
            bodyWriter.writeInteger(decoration.getRotation());
            if (decoration.getName() != null) {
                bodyWriter.writeKey(KEY_NM);
                bodyWriter.writeText(decoration.getName());
            }
        }
        flushBody(tick, false);
    }

    /**
     * Writes seven entries: t, k, oi, ai, wi, dp and bc, with the header's version in the "t" slot
     * and the literal kind 3.
     */
    public void writeDiffHeader(DiffHeader header) throws IOException {
        if (header == null) {
            throw new IllegalArgumentException("op must not be null");
        }
        checkOwner();
        body.reset();
        bodyWriter.writeMapHeader(7);
        bodyWriter.writeKey(KEY_T);
        bodyWriter.writeInteger(header.getVersion());
        bodyWriter.writeKey(KEY_K);
        bodyWriter.writeInteger(3L);
        bodyWriter.writeKey(KEY_OI);
        bodyWriter.writeText(header.getOperationId());
        bodyWriter.writeKey(KEY_AI);
        bodyWriter.writeText(header.getActorId());
        bodyWriter.writeKey(KEY_WI);
        bodyWriter.writeText(header.getWorldId());
        bodyWriter.writeKey(KEY_DP);
        bodyWriter.writeText(header.getDiffBasePath());
        bodyWriter.writeKey(KEY_BC);
        bodyWriter.writeInteger(header.getBlockChangeCount());
        // The version is passed as the frame tick, but flushBody uses the tick only for keyframes,
        // so with false it never reaches the index.
        flushBody(header.getVersion(), false);
    }

    /**
     * Static variant without world state; needs no instance and no owning thread.
     */
    public static void encodeTick(ByteArrayOutputStream sink, boolean keyframe, int tick, List<ParticleRecord> players, List<EntityRecord> entities, List<BlockChange> blockChanges) {
        encodeTick(sink, keyframe, tick, players, entities, blockChanges, null);
    }

    /**
     * Encodes one tick body into sink after resetting it, with no length prefix and no effect on
     * any spill file or index, so the result can be passed to writeFrame. Players and entities
     * must be non-null, but blockChanges may be null, which drops "b"; keyframe true also drops it
     * and switches the kind from 1 to 2. No size limits are applied here.
     */
    public static void encodeTick(ByteArrayOutputStream sink, boolean keyframe, int tick, List<ParticleRecord> players, List<EntityRecord> entities, List<BlockChange> blockChanges, WorldState worldState) {
        if (sink == null) {
            throw new IllegalArgumentException("dst must not be null");
        }
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        sink.reset();
        encodeTickBody(new DataWriter(sink), keyframe ? KIND_KEYFRAME : KIND_TICK, tick, players, entities, keyframe ? null : blockChanges, worldState);
    }

    /**
     * Appends a caller-encoded body using the same framing as flushBody. length must be in
     * 0..body.length, so a 10-byte array accepts 0 through 10 and rejects 11. It claims ownership
     * when none is set, so a writer that only forwards pre-encoded frames works without
     * writeWorldHeader.
     */
    public void writeFrame(byte[] body, int length, boolean keyframe, int keyframeTick) throws IOException {
        if (body == null) {
            throw new IllegalArgumentException("frame must not be null");
        }
        if (length < 0 || length > body.length) {
            throw new IllegalArgumentException("length must be between 0 and " + body.length);
        }
        if (owner == null) {
            owner = Thread.currentThread();
        }
        checkOwner();
        OutputStream stream = openSpill();
        // Offset of this frame's length prefix, read before anything is written, which is the
        // value the index stores.
        long offset = bytesWritten;
        // Big-endian prefix: length 300 (0x12C) is written as the bytes 0, 0, 1, 44.
        stream.write(length >>> 24 & 255);
        stream.write(length >>> 16 & 255);
        stream.write(length >>> 8 & 255);
        stream.write(length & 255);
        stream.write(body, 0, length);
        bytesWritten += FRAME_HEADER_BYTES + length;
        // keyframeTick reaches the index only when keyframe is true; otherwise it is ignored.
        if (keyframe) {
            memoryData.writeInt(keyframeTick);
            memoryData.writeLong(offset);
        }
    }

    /**
     * Writes a frame with no index entry; the tick argument 0 is never stored.
     */
    public void writeFrame(byte[] body, int length) throws IOException {
        writeFrame(body, length, false, 0);
    }

    /**
     * Flushes the buffered stream so the file holds every frame so far, then copies the file into
     * output in 64 KiB reads. The writer stays open, and frames written later are not included. A
     * writer that never spilled writes nothing, and the call must come before close, which deletes
     * the file.
     */
    public void copySpillTo(OutputStream output) throws IOException {
        if (closed) {
            throw new IllegalStateException("EventsBinWriter is closed");
        }
        if (spillStream == null) {
            return;
        }
        spillStream.flush();
        try (InputStream input = Files.newInputStream(spillPath)) {
            byte[] scratch = new byte[64 * 1024];
            int read;
            while ((read = input.read(scratch)) != -1) {
                output.write(scratch, 0, read);
            }
        }
    }

    /**
     * Copies the keyframe index, 12 bytes per keyframe. There is no closed check here, so the
     * index can still be read after the spill file is gone.
     */
    public void writeBufferTo(OutputStream output) throws IOException {
        memory.writeTo(output);
    }

    /**
     * Includes the four-byte prefixes and counts bytes as soon as they reach the buffered stream,
     * whether or not they have been flushed to the file.
     */
    public long getBytesWritten() {
        return bytesWritten;
    }

    /**
     * Size of the keyframe index in bytes, always a multiple of 12.
     */
    public int bufferedSize() {
        return memory.size();
    }

    /**
     * Reads the whole spill file into a new array whose starting capacity is bytesWritten, capped
     * at Integer.MAX_VALUE. An IOException is rethrown as IllegalStateException, and a closed
     * writer throws from copySpillTo.
     */
    @Deprecated
    public byte[] readSpilled() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) Math.min(bytesWritten, Integer.MAX_VALUE));
        try {
            copySpillTo(buffer);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read back spilled events.bin", exception);
        }
        return buffer.toByteArray();
    }

    /**
     * Returns a copy of the keyframe index bytes.
     */
    @Deprecated
    public byte[] bufferedBytes() {
        return memory.toByteArray();
    }

    /**
     * Used by writeTick and writeKeyframe; clears the instance body buffer so encodeTickBody
     * writes from position 0.
     */
    private void writeTickPayload(int kind, int tick, List<ParticleRecord> players, List<EntityRecord> entities, List<BlockChange> blockChanges, WorldState worldState) throws IOException {
        body.reset();
        encodeTickBody(bodyWriter, kind, tick, players, entities, blockChanges, worldState);
    }

    /**
     * Writes t and k first, then to, we and wd from the world state, then p, e and b for each
     * non-null list, and builds the entry count from the same tests. Example: all three lists plus
     * a world state that has only weather give 2 + 1 + 3 = 6 entries.
     */
    private static void encodeTickBody(DataWriter writer, int kind, int tick, List<ParticleRecord> players, List<EntityRecord> entities, List<BlockChange> blockChanges, WorldState worldState) {
        // Each flag is read once, so the count and the writes below see the same answers.
        boolean time = worldState != null && worldState.hasTimeOfDay();
        boolean weather = worldState != null && worldState.hasWeather();
        boolean text = worldState != null && worldState.hasText();
        int fields = 2 + (time ? 1 : 0) + (weather ? 1 : 0) + (text ? 1 : 0) + (players != null ? 1 : 0)
                + (entities != null ? 1 : 0) + (blockChanges != null ? 1 : 0);
        writer.writeMapHeader(fields);
        writer.writeKey(KEY_T);
        writer.writeInteger(tick);
        writer.writeKey(KEY_K);
        writer.writeInteger(kind);
        if (time) {
            writer.writeKey(KEY_TO);
            writer.writeInteger(worldState.getTimeOfDay());
        }
        if (weather) {
            writer.writeKey(KEY_WE);
            writer.writeInteger(worldState.getWeather());
        }
        if (text) {
            writer.writeKey(KEY_WD);
            writer.writeTextBytes(worldState.getTextBytes());
        }
        if (players != null) {
            writer.writeKey(KEY_P);
            writer.writeArrayHeader(players.size());
            for (int i = 0; i < players.size(); i++) {
                writeParticleRecord(writer, players.get(i));
            }
        }
        if (entities != null) {
            writer.writeKey(KEY_E);
            writer.writeArrayHeader(entities.size());
            for (int i = 0; i < entities.size(); i++) {
                writeEntityRecord(writer, entities.get(i));
            }
        }
        if (blockChanges != null) {
            writer.writeKey(KEY_B);
            writer.writeArrayHeader(blockChanges.size());
            for (int i = 0; i < blockChanges.size(); i++) {
                writeBlockChange(writer, blockChanges.get(i));
            }
        }
    }

    /**
     * Only writeTick calls this. The limits are inclusive: 1024 players pass and 1025 throw, and
     * likewise 20000 entities and 65536 block changes. The tick number appears only in the
     * message.
     */
    private static void validateTick(int tick, List<ParticleRecord> players, List<EntityRecord> entities, List<BlockChange> blockChanges) {
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        if (blockChanges == null) {
            throw new IllegalArgumentException("blockChanges must not be null");
        }
        if (players.size() > 1024) {
            throw new IllegalArgumentException("Too many players in tick " + tick + ": "
                    + players.size() + " > " + 1024);
        }
        if (entities.size() > 20000) {
            throw new IllegalArgumentException("Too many entities in tick " + tick + ": "
                    + entities.size() + " > " + 20000);
        }
        if (blockChanges.size() > 65536) {
            throw new IllegalArgumentException("Too many block changes in tick " + tick + ": "
                    + blockChanges.size() + " > " + 65536);
        }
    }

    /**
     * Eleven keys are always written: id, nm, x, y, z, yw, pt, sn, sp, sw and gr. Each of the 21
     * optional flags adds exactly one key, so a record has 11 to 32 entries. The flag-style keys
     * fi, gl, hu, hd and hb are written only as true, and a false value leaves the key out.
     */
    private static void writeParticleRecord(DataWriter writer, ParticleRecord record) {
        boolean hasWorld = record.hasWorld();
        boolean hasAttachment = record.hasAttachment();
        boolean hasOpacity = record.hasOpacity();
        boolean hasPoseFlags = record.hasPoseFlags();
        boolean hasSwingCooldownTicks = record.hasSwingCooldownTicks();
        boolean hasUseTicks = record.hasUseTicks();
        boolean hasUseTotalTicks = record.hasUseTotalTicks();
        boolean hasAnimation = record.hasAnimation();
        boolean facingPositive = record.isFacingPositive();
        boolean onFire = record.isOnFire();
        boolean glowing = record.isGlowing();
        boolean hasSkinTextures = record.hasSkinTextures();
        boolean hasPrefix = record.hasPrefix();
        boolean hasClientBrand = record.hasClientBrand();
        boolean hasClientVersion = record.hasClientVersion();
        boolean invisible = record.isInvisible();
        boolean hurt = record.isHurt();
        boolean hasLeftHanded = record.hasLeftHanded();
        boolean hasViewDistance = record.hasViewDistance();
        boolean reversed = record.isReversed();
        boolean hasAttackCooldown = record.hasAttackCooldown();
        // The sum must equal the number of keys written below; adding an optional key needs both a
        // term here and a matching if-block, or the map header will disagree with its contents.
        int fields = 11 + (hasOpacity ? 1 : 0) + (hasPoseFlags ? 1 : 0) + (hasSwingCooldownTicks ? 1 : 0) + (hasUseTicks ? 1 : 0)
                + (hasUseTotalTicks ? 1 : 0) + (hasAnimation ? 1 : 0) + (facingPositive ? 1 : 0) + (onFire ? 1 : 0)
                + (glowing ? 1 : 0) + (hasSkinTextures ? 1 : 0) + (hasPrefix ? 1 : 0) + (hasClientBrand ? 1 : 0)
                + (hasClientVersion ? 1 : 0) + (hurt ? 1 : 0) + (invisible ? 1 : 0) + (hasLeftHanded ? 1 : 0)
                + (hasViewDistance ? 1 : 0) + (reversed ? 1 : 0) + (hasWorld ? 1 : 0)
                + (hasAttachment ? 1 : 0) + (hasAttackCooldown ? 1 : 0);
        writer.writeMapHeader(fields);
        writer.writeKey(KEY_ID);
        writer.writeTextBytes(record.getUuidBytes());
        writer.writeKey(KEY_NM);
        writer.writeTextBytes(record.getNameBytes());
        writer.writeKey(KEY_X);
        writer.writeDouble(record.getX());
        writer.writeKey(KEY_Y);
        writer.writeDouble(record.getY());
        writer.writeKey(KEY_Z);
        writer.writeDouble(record.getZ());
        writer.writeKey(KEY_YW);
        writer.writeDouble(record.getYaw());
        writer.writeKey(KEY_PT);
        writer.writeDouble(record.getPitch());
        writer.writeKey(KEY_SN);
        writer.writeBool(record.isSneaking());
        writer.writeKey(KEY_SP);
        writer.writeBool(record.isSprinting());
        writer.writeKey(KEY_SW);
        writer.writeBool(record.isOnSwingCooldown());
        writer.writeKey(KEY_GR);
        writer.writeBool(record.isOnGround());
        if (hasOpacity) {
            writer.writeKey(KEY_BY);
            writer.writeDouble(record.getOpacity());
        }
        if (hasPoseFlags) {
            writer.writeKey(KEY_PO);
            writer.writeInteger(record.getPoseFlags());
        }
        if (hasSwingCooldownTicks) {
            writer.writeKey(KEY_FR);
            writer.writeInteger(record.getSwingCooldownTicks());
        }
        if (hasUseTicks) {
            writer.writeKey(KEY_UP);
            writer.writeInteger(record.getUseTicks());
        }
        if (hasUseTotalTicks) {
            writer.writeKey(KEY_UT);
            writer.writeInteger(record.getUseTotalTicks());
        }
        if (hasAnimation) {
            writer.writeKey(KEY_UK);
            writer.writeInteger(record.getAnimation());
        }
        if (facingPositive) {
            writer.writeKey(KEY_UH);
            writer.writeInteger(record.getFacing());
        }
        if (onFire) {
            writer.writeKey(KEY_FI);
            writer.writeBool(true);
        }
        if (glowing) {
            writer.writeKey(KEY_GL);
            writer.writeBool(true);
        }
        if (hasSkinTextures) {
            writer.writeKey(KEY_SK);
            writer.writeTextBytes(record.getSkinTexturesBytes());
        }
        if (hasPrefix) {
            writer.writeKey(KEY_LP);
            writer.writeTextBytes(record.getPrefixBytes());
        }
        if (hasClientBrand) {
            writer.writeKey(KEY_CB);
            writer.writeTextBytes(record.getClientBrandBytes());
        }
        if (hasClientVersion) {
            writer.writeKey(KEY_CV);
            writer.writeTextBytes(record.getClientVersionBytes());
        }
        if (hurt) {
            writer.writeKey(KEY_HU);
            writer.writeBool(true);
        }
        if (invisible) {
            writer.writeKey(KEY_HD);
            writer.writeBool(true);
        }
        if (hasLeftHanded) {
            writer.writeKey(KEY_MA);
            writer.writeInteger(record.getLeftHanded());
        }
        if (hasViewDistance) {
            writer.writeKey(KEY_SM);
            writer.writeInteger(record.getViewDistance());
        }
        if (reversed) {
            writer.writeKey(KEY_HB);
            writer.writeBool(true);
        }
        if (hasAttackCooldown) {
            writer.writeKey(KEY_AS);
            writer.writeDouble(record.getAttackCooldown());
        }
        if (hasWorld) {
            writer.writeKey(KEY_W);
            writer.writeTextBytes(record.getWorldBytes());
        }
        if (hasAttachment) {
            writer.writeKey(KEY_XT);
            // The attachment is a nested map in the same layout encodeKeyframeSnapshot returns.
            writeKeyframeSnapshot(writer, record.getAttachment());
        }
    }

    /**
     * Encodes a snapshot outside any frame. A null snapshot yields a zero-length array, not an
     * encoded null value.
     */
    public static byte[] encodeKeyframeSnapshot(KeyframeSnapshot snapshot) {
        if (snapshot == null) {
            return new byte[0];
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream(256);
        DataWriter writer = new DataWriter(stream);
        writeKeyframeSnapshot(writer, snapshot);
        return stream.toByteArray();
    }

    /**
     * Encodes one entity map on its own, in the same layout used inside a tick's "e" array; a null
     * entity throws.
     */
    public static byte[] encodeEntity(EntityRecord entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity must not be null");
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream(128);
        DataWriter writer = new DataWriter(stream);
        writeEntityRecord(writer, entity);
        return stream.toByteArray();
    }

    private static void writeKeyframeSnapshot(DataWriter writer, KeyframeSnapshot snapshot) {
        boolean hasKeyframeId = snapshot.hasKeyframeId();
        boolean hasTolerance = snapshot.hasTolerance();
        boolean hasLevel = snapshot.hasLevel();
        boolean hasSlot = snapshot.hasSlot();
        boolean hasDuration = snapshot.hasDuration();
        boolean hasFraction = snapshot.hasFraction();
        // Ten fixed keys: hp, mh, fd, sa, xp, the held and off-hand items hi and oh (null when
        // empty), and the collections ar, iv and ef, which are written even when empty. The
        // optional keys are written in a different order than they are counted; only the total
        // must match.
        int fields = 10 + (hasKeyframeId ? 1 : 0) + (hasTolerance ? 1 : 0) + (hasLevel ? 1 : 0)
                + (hasSlot ? 1 : 0) + (hasDuration ? 1 : 0) + (hasFraction ? 1 : 0);
        writer.writeMapHeader(fields);
        writer.writeKey(KEY_HP);
        writer.writeDouble(snapshot.getWeight());
        writer.writeKey(KEY_MH);
        writer.writeDouble(snapshot.getIntervalSeconds());
        writer.writeKey(KEY_FD);
        writer.writeUnsigned(snapshot.getCount());
        writer.writeKey(KEY_SA);
        writer.writeDouble(snapshot.getRatio());
        writer.writeKey(KEY_XP);
        writer.writeUnsigned(snapshot.getLimit());
        if (hasFraction) {
            writer.writeKey(KEY_XPP);
            writer.writeDouble(snapshot.getFraction());
        }
        if (hasKeyframeId) {
            writer.writeKey(KEY_PG);
            writer.writeUnsigned(snapshot.getKeyframeId());
        }
        if (hasTolerance) {
            writer.writeKey(KEY_AB);
            writer.writeDouble(snapshot.getTolerance());
        }
        if (hasLevel) {
            writer.writeKey(KEY_SL);
            writer.writeUnsigned(snapshot.getLevel());
        }
        if (hasSlot) {
            writer.writeKey(KEY_RA);
            writer.writeUnsigned(snapshot.getSlot());
        }
        if (hasDuration) {
            writer.writeKey(KEY_FZ);
            writer.writeUnsigned(snapshot.getDuration());
        }
        writer.writeKey(KEY_HI);
        writeReplayEntry(writer, snapshot.getPrimaryBlock());
        writer.writeKey(KEY_OH);
        writeReplayEntry(writer, snapshot.getSecondaryBlock());
        writer.writeKey(KEY_AR);
        // getPrimaryBlocks and getSecondaryBlocks must return non-null arrays. Null elements
        // inside them are kept as encoded nulls.
        writeReplayEntries(writer, snapshot.getPrimaryBlocks());
        writer.writeKey(KEY_IV);
        writeReplayEntries(writer, snapshot.getSecondaryBlocks());
        writer.writeKey(KEY_EF);
        writeTypeDescriptors(writer, snapshot.getEntries());
    }

    /**
     * Returns null for an index past the end, so a slots array shorter than six leaves the missing
     * positions out of the "eq" map instead of throwing.
     */
    private static ReplayEntry entryAt(ReplayEntry[] slots, int index) {
        return index < slots.length ? slots[index] : null;
    }

    /**
     * Null elements are written as nulls, so every array position is kept.
     */
    private static void writeReplayEntries(DataWriter writer, ReplayEntry[] values) {
        writer.writeArrayHeader(values.length);
        for (int i = 0; i < values.length; i++) {
            writeReplayEntry(writer, values[i]);
        }
    }

    /**
     * A null entry becomes a single null value, which lets callers fill positions that must exist
     * even when empty. Otherwise id and ct are always written and each of the 11 optional flags
     * adds one key, so a fully populated entry has 13 entries.
     */
    private static void writeReplayEntry(DataWriter writer, ReplayEntry entry) {
        if (entry == null) {
            writer.writeNull();
            return;
        }
        boolean hasDisplayName = entry.hasDisplayNameBytes();
        boolean hasEnchantments = entry.hasEnchantments();
        boolean hasCustomModelData = entry.hasCustomModelData();
        boolean hasDamage = entry.hasDamage();
        boolean hasColor = entry.hasColor();
        boolean hasCustomItemId = entry.hasCustomItemIdBytes();
        boolean hasBook = entry.hasBook();
        boolean hasBanner = entry.hasBanner();
        boolean hasTrim = entry.hasTrimBytes();
        boolean hasStyle = entry.hasStyle();
        boolean hasExtras = entry.hasExtras();
        int fields = 2 + (hasDisplayName ? 1 : 0) + (hasEnchantments ? 1 : 0) + (hasCustomModelData ? 1 : 0)
                + (hasDamage ? 1 : 0) + (hasColor ? 1 : 0) + (hasCustomItemId ? 1 : 0) + (hasBook ? 1 : 0)
                + (hasBanner ? 1 : 0) + (hasTrim ? 1 : 0) + (hasStyle ? 1 : 0) + (hasExtras ? 1 : 0);
        writer.writeMapHeader(fields);
        writer.writeKey(KEY_ID);
        writer.writeTextBytes(entry.getIdBytes());
        writer.writeKey(KEY_CT);
        writer.writeUnsigned(entry.getAmount());
        if (hasDisplayName) {
            writer.writeKey(KEY_NM);
            writer.writeTextBytes(entry.getDisplayNameBytes());
        }
        if (hasEnchantments) {
            // getEnchantments must return a non-null list when the flag is set, because its size
            // is read; an empty list writes an empty array.
            writer.writeKey(KEY_EN);
            List<String> enchantments = entry.getEnchantments();
            writer.writeArrayHeader(enchantments.size());
            for (int i = 0; i < enchantments.size(); i++) {
                writer.writeText(enchantments.get(i));
            }
        }
        if (hasCustomModelData) {
            writer.writeKey(KEY_CMD);
            writer.writeInteger(entry.getCustomModelData());
        }
        if (hasDamage) {
            writer.writeKey(KEY_DM);
            writer.writeInteger(entry.getDamage());
        }
        if (hasColor) {
            writer.writeKey(KEY_DC);
            writer.writeInteger(entry.getColor());
        }
        if (hasCustomItemId) {
            writer.writeKey(KEY_CID);
            writer.writeTextBytes(entry.getCustomItemIdBytes());
        }
        if (hasBook) {
            writer.writeKey(KEY_WT);
            writeBook(writer, entry);
        }
        if (hasBanner) {
            writer.writeKey(KEY_PP);
            writeBanner(writer, entry);
        }
        if (hasTrim) {
            writer.writeKey(KEY_TR);
            writer.writeTextBytes(entry.getTrimBytes());
        }
        if (hasStyle) {
            writer.writeKey(KEY_MS);
            writeTextStyle(writer, entry.getStyle());
        }
        if (hasExtras) {
            // Here "sp" holds a nested profile map, while the same key carries isSprinting in
            // particle records.
            writer.writeKey(KEY_SP);
            writeSkinProfile(writer, entry.getExtras());
        }
    }

    /**
     * Writes up to three entries, ph, pd and mi; with none of the flags set it writes an empty
     * map.
     */
    private static void writeSkinProfile(DataWriter writer, SkinProfile value) {
        boolean hasAppearance = value.hasAppearance();
        boolean hasSherds = value.hasSherds();
        boolean hasMapId = value.hasMapId();
        int fields = (hasAppearance ? 1 : 0) + (hasSherds ? 1 : 0) + (hasMapId ? 1 : 0);
        writer.writeMapHeader(fields);
        if (hasAppearance) {
            // Each appearance key is included only when its getter returns non-null. The texture
            // value and URL are tested through their String getters but written from their byte
            // getters, so each pair must agree on whether it is null.
            boolean hasTextureValue = value.getTextureValue() != null;
            boolean hasTextureUrl = value.getTextureUrl() != null;
            boolean hasModel = value.getModel() != null;
            boolean hasUuid = value.getUuid() != null;
            boolean hasUsername = value.getUsername() != null;
            writer.writeKey(KEY_PH);
            writer.writeMapHeader((hasTextureValue ? 1 : 0) + (hasTextureUrl ? 1 : 0) + (hasModel ? 1 : 0)
                    + (hasUuid ? 1 : 0) + (hasUsername ? 1 : 0));
            if (hasTextureValue) {
                writer.writeKey(KEY_TX);
                writer.writeTextBytes(value.getTextureValueBytes());
            }
            if (hasTextureUrl) {
                writer.writeKey(KEY_URL);
                writer.writeTextBytes(value.getTextureUrlBytes());
            }
            if (hasModel) {
                writer.writeKey(KEY_MD);
                writer.writeText(value.getModel());
            }
            if (hasUuid) {
                writer.writeKey(KEY_ID);
                writer.writeText(value.getUuid());
            }
            if (hasUsername) {
                writer.writeKey(KEY_NM);
                writer.writeText(value.getUsername());
            }
        }
        if (hasSherds) {
            writer.writeKey(KEY_PD);
            String[] sherds = value.getSherds();
            // Always writes exactly four sherds, so getSherds must return at least four elements;
            // any after the fourth are ignored.
            writer.writeArrayHeader(4);
            for (int i = 0; i < 4; i++) {
                writer.writeText(sherds[i]);
            }
        }
        if (hasMapId) {
            writer.writeKey(KEY_MI);
            writer.writeInteger(value.getMapId());
        }
    }

    /**
     * The header comes from countSetFields, which must count exactly the 13 tests below: non-null
     * text, non-empty weights, flags, labels, colors and aliases, a mode other than 0, enabled,
     * alpha above 0, visible, and each of the three colors other than -1. Any difference leaves
     * the map header disagreeing with its entries.
     */
    private static void writeTextStyle(DataWriter writer, TextStyle value) {
        writer.writeMapHeader(value.countSetFields());
        if (value.getText() != null) {
            writer.writeKey(KEY_IM);
            writer.writeTextBytes(value.getTextBytes());
        }
        float[] weights = value.getWeights();
        if (weights.length > 0) {
            writer.writeKey(KEY_CF);
            writer.writeArrayHeader(weights.length);
            for (int i = 0; i < weights.length; i++) {
                // Each float weight is widened to double for writeDouble.
                writer.writeDouble(weights[i]);
            }
        }
        boolean[] flags = value.getFlags();
        if (flags.length > 0) {
            writer.writeKey(KEY_FG);
            writer.writeArrayHeader(flags.length);
            for (int i = 0; i < flags.length; i++) {
                writer.writeBool(flags[i]);
            }
        }
        List<String> names = value.getLabels();
        if (!names.isEmpty()) {
            writer.writeKey(KEY_ST);
            writer.writeArrayHeader(names.size());
            for (int i = 0; i < names.size(); i++) {
                writer.writeText(names.get(i));
            }
        }
        int[] colors = value.getColors();
        if (colors.length > 0) {
            writer.writeKey(KEY_CL);
            writer.writeArrayHeader(colors.length);
            for (int i = 0; i < colors.length; i++) {
                writer.writeInteger(colors[i]);
            }
        }
        if (value.getMode() != 0) {
            writer.writeKey(KEY_CG);
            writer.writeInteger(value.getMode());
        }
        if (value.isEnabled()) {
            writer.writeKey(KEY_BR);
            writer.writeBool(true);
        }
        List<String> allSources = value.getAliases();
        if (!allSources.isEmpty()) {
            writer.writeKey(KEY_CP);
            writer.writeArrayHeader(allSources.size());
            for (int i = 0; i < allSources.size(); i++) {
                writer.writeText(allSources.get(i));
            }
        }
        // An alpha of 0 or below leaves out "bf"; 0.5 is written.
        if (value.getAlpha() > 0.0f) {
            writer.writeKey(KEY_BF);
            writer.writeDouble(value.getAlpha());
        }
        if (value.isVisible()) {
            writer.writeKey(KEY_BS);
            writer.writeBool(true);
        }
        // -1 marks an unset color, so 0 is still written.
        if (value.getPrimaryColor() != -1) {
            writer.writeKey(KEY_PC);
            writer.writeInteger(value.getPrimaryColor());
        }
        if (value.getSecondaryColor() != -1) {
            writer.writeKey(KEY_MC);
            writer.writeInteger(value.getSecondaryColor());
        }
        if (value.getTertiaryColor() != -1) {
            writer.writeKey(KEY_FW);
            writer.writeInteger(value.getTertiaryColor());
        }
    }

    private static void writeBook(DataWriter writer, ReplayEntry entry) {
        String bookTitle = entry.getBookTitle();
        String bookAuthor = entry.getBookAuthor();
        List<String> bookPages = entry.getBookPages();
        boolean hasBookTitle = bookTitle != null;
        boolean hasBookAuthor = bookAuthor != null;
        // getBookPages must return a non-null list. An empty list leaves out "bp", and an entry with
        // no book title, author or pages writes an empty map.
        boolean hasBookPages = !bookPages.isEmpty();
        int fields = (hasBookTitle ? 1 : 0) + (hasBookAuthor ? 1 : 0) + (hasBookPages ? 1 : 0);
        writer.writeMapHeader(fields);
        if (hasBookTitle) {
            writer.writeKey(KEY_BT);
            writer.writeText(bookTitle);
        }
        if (hasBookAuthor) {
            writer.writeKey(KEY_BA);
            writer.writeText(bookAuthor);
        }
        if (hasBookPages) {
            writer.writeKey(KEY_BP);
            writer.writeArrayHeader(bookPages.size());
            for (int i = 0; i < bookPages.size(); i++) {
                writer.writeText(bookPages.get(i));
            }
        }
    }

    private static void writeBanner(DataWriter writer, ReplayEntry entry) {
        String baseColor = entry.getBannerBaseColor();
        List<String> patterns = entry.getBannerPatterns();
        boolean hasBaseColor = baseColor != null;
        // getBannerPatterns must return a non-null list. An empty list leaves out "bl".
        boolean hasPatterns = !patterns.isEmpty();
        int fields = (hasBaseColor ? 1 : 0) + (hasPatterns ? 1 : 0);
        writer.writeMapHeader(fields);
        if (hasBaseColor) {
            writer.writeKey(KEY_BK);
            writer.writeText(baseColor);
        }
        if (hasPatterns) {
            writer.writeKey(KEY_BL);
            writer.writeArrayHeader(patterns.size());
            for (int i = 0; i < patterns.size(); i++) {
                writer.writeText(patterns.get(i));
            }
        }
    }

    /**
     * Each descriptor is a fixed three-entry map et, am, du. The list must be non-null, and an
     * empty list gives an empty array.
     */
    private static void writeTypeDescriptors(DataWriter writer, List<TypeDescriptor> values) {
        writer.writeArrayHeader(values.size());
        for (int i = 0; i < values.size(); i++) {
            TypeDescriptor value = values.get(i);
            writer.writeMapHeader(3);
            writer.writeKey(KEY_ET);
            writer.writeTextBytes(value.getNameBytes());
            writer.writeKey(KEY_AM);
            writer.writeUnsigned(value.getCountA());
            writer.writeKey(KEY_DU);
            writer.writeUnsigned(value.getCountB());
        }
    }

    /**
     * Writes one entity map. A non-hidden entity always gets seven keys, eid, tp, x, y, z, yw and
     * pt, with yw and pt holding getWidth and getHeight; optional keys follow in a fixed order.
     */
    private static void writeEntityRecord(DataWriter writer, EntityRecord entity) {
        // Hidden entities are written as a short tombstone record.
        if (entity.isHidden()) {
            boolean hasSecondaryName = entity.hasSecondaryName();
            // The tombstone holds eid and ds set to true, plus "w" when a secondary name is
            // present, and the method returns before any other field is read.
            writer.writeMapHeader(hasSecondaryName ? 3 : 2);
            writer.writeKey(KEY_EID);
            writer.writeUnsigned(entity.getEntityId());
            writer.writeKey(KEY_DS);
            writer.writeBool(true);
            if (hasSecondaryName) {
                writer.writeKey(KEY_W);
                writer.writeText(entity.getSecondaryName());
            }
            return;
        }
        boolean hasCustomText = entity.hasCustomText();
        boolean hasVariant = entity.hasVariant();
        boolean hasHealth = entity.hasHealth();
        boolean hasVelocity = entity.hasVelocity();
        boolean hasTint = entity.hasTint();
        boolean hasLabel = entity.hasLabel();
        boolean hasSubtype = entity.hasSubtype();
        boolean hasExtra = entity.hasExtra();
        boolean hasExtraB = entity.hasExtraB();
        // Item pose data; when it is null every pose-derived flag below is false and no pose keys
        // are written.
        ItemPose extra = entity.getAttachment();
        ReplayEntry[] slots = entity.getSlots();
        boolean writeSlotEq = slots != null;
        // Slot equipment takes priority: when getSlots returns an array, pose items are skipped,
        // so "eq" appears at most once in the map.
        boolean writePoseEq = !writeSlotEq && extra != null && extra.hasItems();
        boolean hasFlags = extra != null && extra.hasFlags();
        boolean offsetSet = extra != null && extra.isOffsetSet();
        boolean hasOverlay = extra != null && extra.hasOverlay();
        boolean transformSet = extra != null && extra.isTransformSet();
        boolean hasPoseLabel = extra != null && extra.hasLabel();
        boolean hasExtraTransform = extra != null && extra.hasExtraTransform();
        boolean hasTextPrimary = extra != null && extra.hasTextPrimary();
        boolean hasTextSecondary = extra != null && extra.hasTextSecondary();
        boolean hasTextTertiary = extra != null && extra.hasTextTertiary();
        boolean hasCustomModel = extra != null && extra.hasCustomModel();
        boolean hasAge = entity.hasAge();
        boolean hasTimer = entity.hasTimer();
        boolean hasScale = entity.hasScale();
        boolean hasLink = entity.hasLink();
        boolean hasStateFlags = entity.hasStateFlags();
        boolean hasNameTag = entity.hasNameTag();
        boolean hasIndex = entity.hasIndex();
        boolean hasSecondaryName = entity.hasSecondaryName();
        // Velocity counts 3 because it writes vx, vy and vz. Example: an entity with only velocity
        // and a name tag has 7 + 3 + 1 = 11 entries.
        int fields = 7 + (hasCustomText ? 1 : 0) + (hasVariant ? 1 : 0) + (hasHealth ? 1 : 0) + (hasVelocity ? 3 : 0)
                + (hasTint ? 1 : 0) + (hasLabel ? 1 : 0) + (hasSubtype ? 1 : 0)
                + (hasExtra ? 1 : 0) + (hasExtraB ? 1 : 0) + (writePoseEq ? 1 : 0) + (writeSlotEq ? 1 : 0)
                + (hasFlags ? 1 : 0) + (offsetSet ? 1 : 0) + (hasOverlay ? 1 : 0) + (transformSet ? 1 : 0)
                + (hasPoseLabel ? 1 : 0) + (hasExtraTransform ? 1 : 0) + (hasTextPrimary ? 1 : 0) + (hasTextSecondary ? 1 : 0)
                + (hasTextTertiary ? 1 : 0) + (hasAge ? 1 : 0) + (hasTimer ? 1 : 0) + (hasScale ? 1 : 0)
                + (hasLink ? 1 : 0) + (hasStateFlags ? 1 : 0) + (hasNameTag ? 1 : 0)
                + (hasIndex ? 1 : 0) + (hasCustomModel ? 1 : 0) + (hasSecondaryName ? 1 : 0);
        writer.writeMapHeader(fields);
        writer.writeKey(KEY_EID);
        writer.writeUnsigned(entity.getEntityId());
        writer.writeKey(KEY_TP);
        writer.writeTextBytes(entity.getEntityTypeBytes());
        writer.writeKey(KEY_X);
        writer.writeDouble(entity.getX());
        writer.writeKey(KEY_Y);
        writer.writeDouble(entity.getY());
        writer.writeKey(KEY_Z);
        writer.writeDouble(entity.getZ());
        writer.writeKey(KEY_YW);
        writer.writeDouble(entity.getWidth());
        writer.writeKey(KEY_PT);
        writer.writeDouble(entity.getHeight());
        if (hasCustomText) {
            writer.writeKey(KEY_NM);
            writer.writeTextBytes(entity.getCustomTextBytes());
        }
        if (hasVariant) {
            writer.writeKey(KEY_TY);
            writer.writeInteger(entity.getVariant());
        }
        if (hasHealth) {
            writer.writeKey(KEY_BY);
            writer.writeDouble(entity.getHealth());
        }
        if (hasVelocity) {
            writer.writeKey(KEY_VX);
            writer.writeDouble(entity.getVelocityX());
            writer.writeKey(KEY_VY);
            writer.writeDouble(entity.getVelocityY());
            writer.writeKey(KEY_VZ);
            writer.writeDouble(entity.getVelocityZ());
        }
        if (hasTint) {
            writer.writeKey(KEY_FL);
            writer.writeInteger(entity.getTint());
        }
        if (hasLabel) {
            writer.writeKey(KEY_II);
            writer.writeText(entity.getLabel());
        }
        if (hasSubtype) {
            writer.writeKey(KEY_PO);
            writer.writeInteger(entity.getSubtype());
        }
        if (hasExtra) {
            writer.writeKey(KEY_VE);
            writer.writeInteger(entity.getExtra());
        }
        if (hasExtraB) {
            writer.writeKey(KEY_SF);
            writer.writeInteger(entity.getExtraB());
        }
        if (hasAge) {
            writer.writeKey(KEY_VA);
            writer.writeInteger(entity.getAge());
        }
        if (hasTimer) {
            writer.writeKey(KEY_VF);
            writer.writeMapHeader(3);
            writer.writeKey(KEY_P);
            writer.writeInteger(entity.getTimer());
            writer.writeKey(KEY_B);
            writer.writeInteger(entity.getPhase());
            writer.writeKey(KEY_C);
            writer.writeInteger(entity.getStage());
        }
        if (hasScale) {
            writer.writeKey(KEY_SC);
            writer.writeDouble(entity.getScale());
        }
        if (hasLink) {
            writer.writeKey(KEY_SZ);
            writer.writeInteger(entity.getLink());
        }
        if (hasNameTag) {
            writer.writeKey(KEY_CMT);
            writer.writeTextBytes(entity.getNameTagBytes());
        }
        if (hasIndex) {
            writer.writeKey(KEY_XV);
            writer.writeInteger(entity.getIndex());
        }
        // The eq map has one entry per non-null slot among the first six, keyed hd, ch, lg, ft, mh
        // and oh; a slots array holding only nulls gives an empty map.
        if (writeSlotEq) {
            writer.writeKey(KEY_EQ);
            ReplayEntry head = entryAt(slots, 0);
            ReplayEntry chest = entryAt(slots, 1);
            ReplayEntry legs = entryAt(slots, 2);
            ReplayEntry feet = entryAt(slots, 3);
            ReplayEntry mainHand = entryAt(slots, 4);
            ReplayEntry offHand = entryAt(slots, 5);
            writer.writeMapHeader((head != null ? 1 : 0) + (chest != null ? 1 : 0)
                    + (legs != null ? 1 : 0) + (feet != null ? 1 : 0) + (mainHand != null ? 1 : 0)
                    + (offHand != null ? 1 : 0));
            if (head != null) {
                writer.writeKey(KEY_HD);
                writeReplayEntry(writer, head);
            }
            if (chest != null) {
                writer.writeKey(KEY_CH);
                writeReplayEntry(writer, chest);
            }
            if (legs != null) {
                writer.writeKey(KEY_LG);
                writeReplayEntry(writer, legs);
            }
            if (feet != null) {
                writer.writeKey(KEY_FT);
                writeReplayEntry(writer, feet);
            }
            if (mainHand != null) {
                writer.writeKey(KEY_MH);
                writeReplayEntry(writer, mainHand);
            }
            if (offHand != null) {
                writer.writeKey(KEY_OH);
                writeReplayEntry(writer, offHand);
            }
        }
        // tk counts as one outer entry even when none of its three parts is present, in which case
        // it holds an empty map.
        if (hasStateFlags) {
            writer.writeKey(KEY_TK);
            boolean locked = entity.isLocked();
            ReplayEntry heldItem = entity.getHeldItem();
            ReplayEntry offhandItem = entity.getOffhandItem();
            writer.writeMapHeader((locked ? 1 : 0) + (heldItem != null ? 1 : 0)
                    + (offhandItem != null ? 1 : 0));
            if (locked) {
                writer.writeKey(KEY_SD);
                writer.writeBool(true);
            }
            if (heldItem != null) {
                writer.writeKey(KEY_BD);
                writeReplayEntry(writer, heldItem);
            }
            if (offhandItem != null) {
                writer.writeKey(KEY_DE);
                writeReplayEntry(writer, offhandItem);
            }
        }
        // Pose equipment reuses the keys hd, mh and oh for its three items.
        if (writePoseEq) {
            writer.writeKey(KEY_EQ);
            ReplayEntry primaryItem = extra.getPrimaryItem();
            ReplayEntry secondaryItem = extra.getSecondaryItem();
            ReplayEntry tertiaryItem = extra.getTertiaryItem();
            writer.writeMapHeader((primaryItem != null ? 1 : 0) + (secondaryItem != null ? 1 : 0)
                    + (tertiaryItem != null ? 1 : 0));
            if (primaryItem != null) {
                writer.writeKey(KEY_HD);
                writeReplayEntry(writer, primaryItem);
            }
            if (secondaryItem != null) {
                writer.writeKey(KEY_MH);
                writeReplayEntry(writer, secondaryItem);
            }
            if (tertiaryItem != null) {
                writer.writeKey(KEY_OH);
                writeReplayEntry(writer, tertiaryItem);
            }
        }
        if (hasFlags) {
            writer.writeKey(KEY_AF);
            writer.writeInteger(extra.getFlags());
        }
        // The offset is a three-element array x, y, z.
        if (offsetSet) {
            writer.writeKey(KEY_HR);
            writer.writeArrayHeader(3);
            writer.writeDouble(extra.getOffsetX());
            writer.writeDouble(extra.getOffsetY());
            writer.writeDouble(extra.getOffsetZ());
        }
        // getExtraTransform must return a non-null array when the flag is set, and its length is
        // written as given.
        if (hasExtraTransform) {
            float[] values = extra.getExtraTransform();
            writer.writeKey(KEY_PZ);
            writer.writeArrayHeader(values.length);
            for (int i = 0; i < values.length; i++) {
                writer.writeDouble(values[i]);
            }
        }
        if (hasOverlay) {
            writer.writeKey(KEY_DI);
            writeReplayEntry(writer, extra.getOverlayItem());
        }
        // Exactly 14 doubles: translation x, y, z, rotation x, y, z, w, scale x, y, z, and pivot
        // x, y, z, w.
        if (transformSet) {
            writer.writeKey(KEY_TF);
            writer.writeArrayHeader(14);
            writer.writeDouble(extra.getTranslationX());
            writer.writeDouble(extra.getTranslationY());
            writer.writeDouble(extra.getTranslationZ());
            writer.writeDouble(extra.getRotationX());
            writer.writeDouble(extra.getRotationY());
            writer.writeDouble(extra.getRotationZ());
            writer.writeDouble(extra.getRotationW());
            writer.writeDouble(extra.getScaleX());
            writer.writeDouble(extra.getScaleY());
            writer.writeDouble(extra.getScaleZ());
            writer.writeDouble(extra.getPivotX());
            writer.writeDouble(extra.getPivotY());
            writer.writeDouble(extra.getPivotZ());
            writer.writeDouble(extra.getPivotW());
        }
        if (hasPoseLabel) {
            ItemPose.Label textLabel = extra.getLabel();
            // Shadow counts 2 because it writes both bl and sk, and the other ten tests add one
            // each and must mirror the writes below. Example: text, shadow and bold give 1 + 2 + 1
            // = 4.
            int count = (textLabel.getText() != null ? 1 : 0) + (textLabel.getPaddingLeft() != 0 ? 1 : 0)
                    + (textLabel.getPaddingTop() != 0 ? 1 : 0) + (textLabel.isShadow() ? 2 : 0)
                    + (textLabel.getTimestamp() != null ? 1 : 0) + (textLabel.getOpacity() != null ? 1 : 0)
                    + (textLabel.getLifetimeTicks() != null ? 1 : 0) + (textLabel.getAlignment() != null ? 1 : 0)
                    + (textLabel.isBold() != null ? 1 : 0) + (textLabel.isItalic() != null ? 1 : 0)
                    + (textLabel.isUnderlined() != null ? 1 : 0);
            writer.writeKey(KEY_DV);
            writer.writeMapHeader(count);
            if (textLabel.getText() != null) {
                writer.writeKey(KEY_BB);
                writer.writeText(textLabel.getText());
            }
            if (textLabel.getPaddingLeft() != 0) {
                writer.writeKey(KEY_DU);
                writer.writeUnsigned(textLabel.getPaddingLeft());
            }
            if (textLabel.getPaddingTop() != 0) {
                writer.writeKey(KEY_DE);
                writer.writeUnsigned(textLabel.getPaddingTop());
            }
            if (textLabel.isShadow()) {
                writer.writeKey(KEY_BL);
                writer.writeInteger(textLabel.getPaddingRight());
                writer.writeKey(KEY_SK);
                writer.writeInteger(textLabel.getPaddingBottom());
            }
            if (textLabel.getTimestamp() != null) {
                writer.writeKey(KEY_BG);
                // The boxed getters are tested for null before use, so unboxing never meets a
                // null.
                writer.writeInteger(textLabel.getTimestamp());
            }
            if (textLabel.getOpacity() != null) {
                writer.writeKey(KEY_OP);
                writer.writeInteger(textLabel.getOpacity());
            }
            if (textLabel.getLifetimeTicks() != null) {
                writer.writeKey(KEY_LW);
                writer.writeUnsigned(textLabel.getLifetimeTicks());
            }
            if (textLabel.getAlignment() != null) {
                writer.writeKey(KEY_AL);
                writer.writeText(textLabel.getAlignment());
            }
            if (textLabel.isBold() != null) {
                writer.writeKey(KEY_SH);
                writer.writeBool(textLabel.isBold());
            }
            if (textLabel.isItalic() != null) {
                writer.writeKey(KEY_ST);
                writer.writeBool(textLabel.isItalic());
            }
            if (textLabel.isUnderlined() != null) {
                writer.writeKey(KEY_DB);
                writer.writeBool(textLabel.isUnderlined());
            }
        }
        if (hasTextPrimary) {
            writer.writeKey(KEY_BS);
            writer.writeText(extra.getTextPrimary());
        }
        if (hasTextSecondary) {
            writer.writeKey(KEY_TX);
            writer.writeText(extra.getTextSecondary());
        }
        if (hasTextTertiary) {
            writer.writeKey(KEY_PA);
            writer.writeText(extra.getTextTertiary());
        }
        // writeCustomModel writes its own "bn" key, unlike the other helpers, whose key the caller
        // writes.
        if (hasCustomModel) {
            writeCustomModel(writer, extra.getCustomModel());
        }
        // The secondary name ends the map under "w", the same key the hidden branch uses.
        if (hasSecondaryName) {
            writer.writeKey(KEY_W);
            writer.writeText(entity.getSecondaryName());
        }
    }

    /**
     * Writes "bn" as a three-element array: schema version, trusted flag, and an array of bones.
     * Each bone is a 21-element array: model id, bone id, a fragment array, 14 transform doubles
     * and four integers, so 2 + 1 + 14 + 4 = 21.
     */
    private static void writeCustomModel(DataWriter writer, CustomModel value) {
        writer.writeKey(KEY_BN);
        writer.writeArrayHeader(3);
        writer.writeInteger(value.getSchemaVersion());
        writer.writeBool(value.isTrusted());
        // getBoneCount is read for the header and again on each loop check, so it must return the
        // same value throughout.
        writer.writeArrayHeader(value.getBoneCount());
        for (int i = 0; i < value.getBoneCount(); i++) {
            BoneAttachment bone = value.getBone(i);
            writer.writeArrayHeader(21);
            writer.writeText(bone.getModelId());
            writer.writeText(bone.getBoneId());
            writer.writeArrayHeader(bone.getFragmentCount());
            for (int j = 0; j < bone.getFragmentCount(); j++) {
                writeReplayEntry(writer, bone.getItemFragment(j));
            }
            // getTransformValue must accept indexes 0 through 13.
            for (int j = 0; j < 14; j++) {
                writer.writeDouble(bone.getTransformValue(j));
            }
            writer.writeInteger(bone.getDisplayContextCode());
            writer.writeInteger(bone.getBillboardCode());
            writer.writeUnsigned(bone.getBrightness());
            writer.writeUnsigned(bone.getGlowRgb());
        }
    }

    /**
     * Seven keys are always written: x, y, z, li, ld, mk and ms. mk and ms hold null rather than
     * being left out, so they stay in the fixed count, and w, br and te are optional, giving 7 to
     * 10 entries.
     */
    private static void writeBlockChange(DataWriter writer, BlockChange blockChange) {
        boolean hasText = blockChange.hasText();
        boolean hasDescription = blockChange.hasDescription();
        boolean hasData = blockChange.hasData();
        int fields = 7 + (hasText ? 1 : 0) + (hasDescription ? 1 : 0) + (hasData ? 1 : 0);
        writer.writeMapHeader(fields);
        writer.writeKey(KEY_X);
        writer.writeUnsigned(blockChange.x());
        writer.writeKey(KEY_Y);
        writer.writeUnsigned(blockChange.y());
        writer.writeKey(KEY_Z);
        writer.writeUnsigned(blockChange.z());
        writer.writeKey(KEY_LI);
        writer.writeUnsigned(blockChange.legacyId());
        writer.writeKey(KEY_LD);
        writer.writeUnsigned(blockChange.legacyData());
        writer.writeKey(KEY_MK);
        if (blockChange.modernKey() == null) {
            writer.writeNull();
        } else {
            writer.writeText(blockChange.modernKey());
        }
        writer.writeKey(KEY_MS);
        if (blockChange.legacyKey() == null) {
            writer.writeNull();
        } else {
            writer.writeText(blockChange.legacyKey());
        }
        if (hasText) {
            writer.writeKey(KEY_W);
            writer.writeTextBytes(blockChange.textBytes());
        }
        if (hasDescription) {
            writer.writeKey(KEY_BR);
            writer.writeTextBytes(blockChange.descriptionBytes());
        }
        if (hasData) {
            writer.writeKey(KEY_TE);
            writer.writeByteString(blockChange.data());
        }
    }

    // Writes the pending body as a frame with a big-endian length prefix; keyframes also get an index entry (tick, offset).
    private void flushBody(int frameTick, boolean keyframe) throws IOException {
        // Opening the spill here means the first framed record creates the file, and a closed
        // writer throws before any byte is written.
        OutputStream stream = openSpill();
        // Captured before the prefix is written, so an index entry points at the length bytes
        // rather than the body.
        long offset = bytesWritten;
        int bodyLength = body.size();
        stream.write(bodyLength >>> 24 & 255);
        stream.write(bodyLength >>> 16 & 255);
        stream.write(bodyLength >>> 8 & 255);
        stream.write(bodyLength & 255);
        body.writeTo(stream);
        bytesWritten += FRAME_HEADER_BYTES + bodyLength;
        // Example: a keyframe at tick 200 written after 1000 spilled bytes adds the index entry
        // (200, 1000).
        if (keyframe) {
            memoryData.writeInt(frameTick);
            memoryData.writeLong(offset);
        }
    }

    /**
     * Creates the spill file once, with the prefix replaycore-events and the suffix .bin, which
     * the glob in sweepDirectory and clearDirectory matches. deleteOnExit also asks the JVM to
     * remove the file at exit if close never runs.
     */
    private OutputStream openSpill() throws IOException {
        if (closed) {
            throw new IllegalStateException("EventsBinWriter is closed");
        }
        if (spillStream == null) {
            if (spillDirectory != null) {
                // Missing parent directories are created before the file.
                Files.createDirectories(spillDirectory);
                spillPath = Files.createTempFile(spillDirectory, "replaycore-events", ".bin");
            } else {
                spillPath = Files.createTempFile("replaycore-events", ".bin");
            }
            spillPath.toFile().deleteOnExit();
            spillStream = new BufferedOutputStream(Files.newOutputStream(spillPath), SPILL_BUFFER_BYTES);
        }
        return spillStream;
    }

    /**
     * Six hours, or 21600000 ms; spill files last modified earlier than that are removed by
     * sweepDirectory.
     */
    private static final long SPILL_MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(6);

    /**
     * Sweeps the JVM temporary directory, where writers built without a spill directory put their
     * files.
     */
    public static int sweepTempDirectory() {
        return sweepDirectory(Paths.get(System.getProperty("java.io.tmpdir")));
    }

    // Deletes leftover spill files older than the maximum age; returns how many were removed.
    public static int sweepDirectory(Path directory) {
        // Example: with the clock at 30000000 ms the threshold is 8400000, so a file modified at
        // 8399999 is deleted and one modified at 8400001 is kept.
        long threshold = System.currentTimeMillis() - SPILL_MAX_AGE_MILLIS;
        int removed = 0;
        // A missing directory or a failure while listing is swallowed, and the count reached so
        // far is returned.
        try (DirectoryStream<Path> candidates = Files.newDirectoryStream(directory, "replaycore-events*.bin")) {
            for (Path candidate : candidates) {
                try {
                    // An error on one file skips only that file, and a file that is already gone
                    // is not counted.
                    if (Files.getLastModifiedTime(candidate).toMillis() < threshold
                            && Files.deleteIfExists(candidate)) {
                        removed++;
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return removed;
    }

    /**
     * Deletes every spill file in {@code directory} whatever its age; returns how many were
     * removed. Used at startup, before any writer of this run spills, so every file found there
     * belongs to an earlier run. A missing directory gives 0.
     */
    public static int clearDirectory(Path directory) {
        if (directory == null || !Files.isDirectory(directory)) {
            return 0;
        }
        int removed = 0;
        try (DirectoryStream<Path> candidates = Files.newDirectoryStream(directory, "replaycore-events*.bin")) {
            for (Path candidate : candidates) {
                // A file that cannot be deleted is skipped; the age-based sweep retries it later.
                try {
                    if (Files.deleteIfExists(candidate)) {
                        removed++;
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return removed;
    }

    /**
     * Returns at once on a second call. The finally block deletes the spill file even when closing
     * the stream throws, and that exception still propagates; the keyframe index stays in memory.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (spillStream != null) {
                spillStream.close();
                // Cleared so that no later call finds the old stream.
                spillStream = null;
            }
        } finally {
            if (spillPath != null) {
                Files.deleteIfExists(spillPath);
                spillPath = null;
            }
        }
    }

    /**
     * Compares thread identity; when no owner has been set every call fails and the message
     * reports owner=none.
     */
    private void checkOwner() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("EventsBinWriter accessed from a thread other than the owner: " +
                    "owner=" + (owner != null ? owner.getName() : "none") + ", " +
                    "current=" + Thread.currentThread().getName());
        }
    }

    // Pre-encodes a map key as a CBOR text string with the length packed into the initial byte.
    private static byte[] encodeKey(String key) {
        byte[] utf8 = key.getBytes(StandardCharsets.UTF_8);
        // 0x60 marks a CBOR text string, and lengths 0 to 23 fit in the low five bits of that
        // byte; longer keys would need an extra length byte, so they are refused.
        if (utf8.length > 23) {
            throw new AssertionError("key too long for short CBOR encoding: " + key);
        }
        byte[] out = new byte[1 + utf8.length];
        // Example: "eid" becomes 0x63 followed by its three UTF-8 bytes.
        out[0] = (byte) (0x60 | utf8.length);
        System.arraycopy(utf8, 0, out, 1, utf8.length);
        return out;
    }
}
