package uk.co.pridenia.replaycore.internal.modern;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A mutable event that pooled code reinitialises in place. Every init and assign clears the source
 * id, target id and payload of the previous use.
 */
public final class PipelineEvent {

    /** Match start/end and bookmark events. */
    public static final int CRITICAL_IMPORTANCE = 1000;
    /** Player-health events. */
    public static final int HIGH_IMPORTANCE = 500;
    /** Chat and command events. */
    public static final int MEDIUM_IMPORTANCE = 200;
    /** Block changes. */
    public static final int BLOCK_IMPORTANCE = 100;
    /** Projectile fire + in-flight. */
    public static final int PROJECTILE_IMPORTANCE = 50;
    /** Arm swing. */
    public static final int ARM_SWING_IMPORTANCE = 10;
    /** Player position and entity state events. */
    public static final int MOVEMENT_IMPORTANCE = 1;
    public static final int MAX_IMPORTANCE = 64;
    /**
     * Payloads longer than this many bytes are refused by copyPayload.
     */
    public static final int PAYLOAD_CAPACITY = 61;
    /**
     * Starts at 1, so a pooled id's low half is never 0. It is shared by all events and threads.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(1L);

    /**
     * FilterStage indexes its multipliers by ordinal.
     */
    public enum EventKind {
        PLAYER_POSITION, PLAYER_HEALTH, BLOCK_CHANGE, CHAT, COMMAND,
        INTEGRATION_BOOKMARK,
        PROJECTILE_FIRED, PROJECTILE_FLIGHT, ARM_SWING, MATCH_START, MATCH_END,
        ENTITY_STATE
    }

    /** Event id halves. Pooled events use a zero high half and a sequence
     * counter as the low half. */
    private long idMostBits;
    private long idLeastBits;
    private boolean hasId;

    private int tick;
    private long timestampMs;

    private long actorMostBits;
    private long actorLeastBits;
    private boolean hasActor;

    private EventKind kind;

    /** Importance given when the event was last assigned. */
    private int baseImportance;

    /** Current importance; stages may raise or reset it. */
    private int importance;

    /** Relationship source id. 0 means "not set". */
    private long sourceId;
    private boolean hasSourceId;

    /** Relationship target id. 0 means "not set". */
    private long targetId;
    private boolean hasTargetId;


    /** Fixed-capacity payload buffer. */
    private final byte[] payload = new byte[PAYLOAD_CAPACITY];
    private int payloadLength;
    private final boolean pooled;

    public PipelineEvent(UUID eventId, int tick, long timestampMs,
                         UUID actorId, EventKind kind, int importance) {
        this(false);
        assign(eventId, tick, timestampMs, actorId, kind, importance);
    }

    private PipelineEvent(boolean pooled) {
        this.pooled = pooled;
    }

    /** Creates an empty pooled event. */
    static PipelineEvent newPooled() {
        return new PipelineEvent(true);
    }

    /** Reinitialises this event with a fresh sequence id. */
    PipelineEvent initPooled(int tick, long timestampMs, UUID actorId,
                          EventKind kind, int importance) {
        // getAndIncrement is atomic, so concurrent inits get distinct ids.
        long seq = SEQUENCE.getAndIncrement();
        idMostBits = 0L;
        idLeastBits = seq;
        hasId = true;
        this.tick = tick;
        this.timestampMs = timestampMs;
        if (actorId != null) {
            actorMostBits = actorId.getMostSignificantBits();
            actorLeastBits = actorId.getLeastSignificantBits();
            hasActor = true;
        } else {
            actorMostBits = 0L;
            actorLeastBits = 0L;
            hasActor = false;
        }
        this.kind = requireKind(kind);
        initImportance(importance);
        clearOptional();
        // Required because copyPayload refuses while a payload is set.
        payloadLength = 0;
        return this;
    }

    /** Reinitialises this event with a fresh sequence id from raw actor id
     * halves. */
    PipelineEvent initWithIds(int tick, long timestampMs, long actorMostBits,
                           long actorLeastBits, boolean hasActor,
                           EventKind kind, int importance) {
        long seq = SEQUENCE.getAndIncrement();
        idMostBits = 0L;
        idLeastBits = seq;
        hasId = true;
        this.tick = tick;
        this.timestampMs = timestampMs;
        this.actorMostBits = hasActor ? actorMostBits : 0L;
        this.actorLeastBits = hasActor ? actorLeastBits : 0L;
        this.hasActor = hasActor;
        this.kind = requireKind(kind);
        initImportance(importance);
        clearOptional();
        payloadLength = 0;
        return this;
    }

    /** Reassigns every field from the given values. */
    public void assign(UUID eventId, int tick, long timestampMs,
                       UUID actorId, EventKind kind, int importance) {
        // Unlike the pooled inits, assign takes the id from the caller and requires one.
        if (eventId == null) {
            throw new IllegalArgumentException("eventId must not be null");
        }
        idMostBits = eventId.getMostSignificantBits();
        idLeastBits = eventId.getLeastSignificantBits();
        hasId = true;
        this.tick = tick;
        this.timestampMs = timestampMs;
        if (actorId != null) {
            actorMostBits = actorId.getMostSignificantBits();
            actorLeastBits = actorId.getLeastSignificantBits();
            hasActor = true;
        } else {
            actorMostBits = 0L;
            actorLeastBits = 0L;
            hasActor = false;
        }
        this.kind = requireKind(kind);
        initImportance(importance);
        clearOptional();
        payloadLength = 0;
    }

    /**
     * Creates a new player-position event with a random {@link UUID}.
     */
    public static PipelineEvent playerPosition(int tick, UUID actorId) {
        return new PipelineEvent(UUID.randomUUID(), tick,
                System.currentTimeMillis(), actorId,
                EventKind.PLAYER_POSITION, MOVEMENT_IMPORTANCE);
    }

    /**
     * Creates a new player-health event with high importance.
     */
    public static PipelineEvent playerHealth(int tick, UUID actorId) {
        return new PipelineEvent(UUID.randomUUID(), tick,
                System.currentTimeMillis(), actorId,
                EventKind.PLAYER_HEALTH, HIGH_IMPORTANCE);
    }

    public static PipelineEvent matchStart(int tick) {
        return new PipelineEvent(UUID.randomUUID(), tick,
                System.currentTimeMillis(), null, EventKind.MATCH_START,
                CRITICAL_IMPORTANCE);
    }

    public static PipelineEvent matchEnd(int tick) {
        return new PipelineEvent(UUID.randomUUID(), tick,
                System.currentTimeMillis(), null, EventKind.MATCH_END,
                CRITICAL_IMPORTANCE);
    }

    public UUID getId() {
        // Builds a new UUID on each call. A recycled event returns null.
        return hasId ? new UUID(idMostBits, idLeastBits) : null;
    }

    boolean hasId() {
        return hasId;
    }
    long idMostBits() { return idMostBits; }
    long idLeastBits() { return idLeastBits; }
    public int getTick() { return tick; }
    public long getTimestampMs() { return timestampMs; }

    public UUID getActor() {
        return hasActor ? new UUID(actorMostBits, actorLeastBits) : null;
    }

    boolean hasActor() {
        return hasActor;
    }
    long actorMostBits() { return actorMostBits; }
    long actorLeastBits() { return actorLeastBits; }
    public EventKind getKind() { return kind; }
    /** Importance given when the event was last assigned. */
    public int getBaseImportance() { return baseImportance; }
    public int getImportance() { return importance; }
    public long getSourceId() { return sourceId; }
    public boolean hasSourceId() { return hasSourceId; }
    public long getTargetId() { return targetId; }
    public boolean hasTargetId() { return hasTargetId; }

    /** Sets the relationship source id, or clears it when 0. */
    public PipelineEvent setSourceId(long sourceId) {
        this.sourceId = sourceId;
        // 0 is the "not set" value, so 0 cannot be used as a real source id.
        this.hasSourceId = sourceId != 0L;
        return this;
    }

    /** Sets the relationship target id, or clears it when 0. */
    public PipelineEvent setTargetId(long targetId) {
        this.targetId = targetId;
        this.hasTargetId = targetId != 0L;
        return this;
    }

    /**
     * baseImportance is untouched, so FilterStage can still compare the current value with the
     * assigned one.
     */
    public void setImportance(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("importance must be >= 0");
        }
        this.importance = value;
        // Keep the importance bytes [33..36] of a set payload in step.
        if (payloadLength >= 33 + Integer.BYTES) {
            payload[33] = (byte) (value >>> 24);
            payload[34] = (byte) (value >>> 16);
            payload[35] = (byte) (value >>> 8);
            payload[36] = (byte) value;
        }
    }

    private void initImportance(int importance) {
        if (importance < 0) {
            throw new IllegalArgumentException("importance must be >= 0");
        }
        this.baseImportance = importance;
        this.importance = importance;
    }

    // ── Payload ─────────────────────────────────────────────────────────

    /** Returns a defensive copy of the payload, or null when unset. The pooled
     * payload buffer is mutable and reused once the event is recycled, so
     * the accessor must never leak the live backing array to callers. */
    public byte[] getPayload() {
        // A zero-length payload reads the same as no payload.
        return payloadLength == 0 ? null : Arrays.copyOf(payload, payloadLength);
    }

    /**
     * The live buffer. Bytes past getPayloadLength may hold data from an earlier use.
     */
    byte[] payloadView() {
        return payload;
    }

    int getPayloadLength() {
        return payloadLength;
    }

    public void setPayload(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("payload must not be null");
        }
        copyPayload(value, value.length);
    }

    /** Copies payload bytes into the owned mutable buffer. Single-shot: fails
     * when a payload is already set. */
    void copyPayload(byte[] source, int length) {
        // Length 0 counts as unset, so a zero-length copy does not block a later one.
        if (payloadLength != 0) {
            throw new IllegalStateException("payload already set on " + this);
        }
        if (length < 0 || length > payload.length) {
            throw new IllegalArgumentException(
                    "payload length must be between 0 and " + payload.length);
        }
        // Throws ArrayIndexOutOfBoundsException when length exceeds source.length.
        System.arraycopy(source, 0, payload, 0, length);
        payloadLength = length;
    }

    boolean isPooled() {
        return pooled;
    }

    /**
     * Only flags and scalars are cleared. Id and actor halves and payload bytes stay, hidden
     * behind the cleared flags and length.
     */
    void recycle() {
        hasId = false;
        hasActor = false;
        kind = null;
        baseImportance = 0;
        importance = 0;
        tick = 0;
        timestampMs = 0L;
        clearOptional();
        payloadLength = 0;
    }

    private void clearOptional() {
        sourceId = 0L;
        hasSourceId = false;
        targetId = 0L;
        hasTargetId = false;
    }

    /** Standard starting importance for a fresh event of {@code kind}. */
    public static int defaultImportance(EventKind kind) {
        // requireKind rejects null first. The default branch throws for any constant not listed
        // here.
        switch (requireKind(kind)) {
            case PLAYER_POSITION:
            case ENTITY_STATE: return MOVEMENT_IMPORTANCE;
            case PLAYER_HEALTH: return HIGH_IMPORTANCE;
            case BLOCK_CHANGE: return BLOCK_IMPORTANCE;
            case CHAT:
            case COMMAND: return MEDIUM_IMPORTANCE;
            case MATCH_START:
            case MATCH_END:
            case INTEGRATION_BOOKMARK: return CRITICAL_IMPORTANCE;
            case PROJECTILE_FIRED:
            case PROJECTILE_FLIGHT: return PROJECTILE_IMPORTANCE;
            case ARM_SWING: return ARM_SWING_IMPORTANCE;
            default:
                throw new IllegalArgumentException("unknown event kind " + kind);
        }
    }

    private static EventKind requireKind(EventKind value) {
        if (value == null) {
            throw new IllegalArgumentException("kind must not be null");
        }
        return value;
    }

    @Override
    public String toString() {
        // Prints the id as raw halves, so a pooled event shows 0:sequence.
        return "PipelineEvent{"
                + "id=" + ((hasId) ? (idMostBits + ":" + idLeastBits) : "null") + ", "
                + "tick=" + tick + ", "
                + "kind=" + kind + ", "
                + "importance=" + importance + ", "
                + "payloadBytes=" + (payloadLength != 0 ? payloadLength : "null")
                + "}";
    }

}
