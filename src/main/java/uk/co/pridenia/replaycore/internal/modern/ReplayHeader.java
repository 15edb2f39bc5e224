package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;

/**
 * Immutable replay header.
 *
 * <p>All fields except {@link #segment}, {@link #ended}, {@link #segmentIndex}
 * and {@link #licenceToken} are required (non-null, non-empty).</p>
 *
 * <p>The optional {@link SessionSegment segment} field identifies the position
 * of this file within a multi-file session. It is {@code null} unless set via
 * {@link #withSegment(SessionSegment)}.</p>
 *
 * <p>The optional {@link #licenceToken} field holds licence token bytes; it
 * is {@code null} when no token is bound.</p>
 */
public final class ReplayHeader {

    /**
     * Maximum number of characters accepted for any free-text header
     * field (serverName, gameMode, mapName).
     */
    public static final int MAX_TEXT_LENGTH = 128;

    /**
     * Segment position within a multi-file replay session.
     *
     * <p>Carries the {@code sessionId} shared by the segments of a session,
     * the 0-based {@code seq} of this segment, and the {@code firstTick}
     * at which this segment begins.</p>
     */
    public static final class SessionSegment {

        private final UUID sessionId;
        private final int seq;
        private final long firstTick;
        private final boolean continuation;

        /**
         * Constructs a session segment descriptor with continuation=false.
         *
         * @param sessionId the shared session identifier (required)
         * @param seq       the 0-based segment index within the session
         * @param firstTick the tick at which this segment begins
         */
        public SessionSegment(final UUID sessionId, final int seq,
                              final long firstTick) {
            // The shorter constructor always means a non-continuation segment.
            this(sessionId, seq, firstTick, false);
        }

        /**
         * Constructs a session segment descriptor.
         *
         * @param sessionId    the shared session identifier (required)
         * @param seq          the 0-based segment index within the session
         * @param firstTick    the tick at which this segment begins
         * @param continuation {@code true} when this segment continues a
         *                     previous one
         */
        public SessionSegment(final UUID sessionId, final int seq,
                              final long firstTick, final boolean continuation) {
            if (sessionId == null) {
                throw new IllegalArgumentException("sessionId must not be null");
            }
            // seq and firstTick may be zero but never negative.
            if (seq < 0) {
                throw new IllegalArgumentException(
                        "seq must not be negative: " + seq);
            }
            if (firstTick < 0L) {
                throw new IllegalArgumentException(
                        "firstTick must not be negative: " + firstTick);
            }
            this.sessionId = sessionId;
            this.seq = seq;
            this.firstTick = firstTick;
            this.continuation = continuation;
        }

        /** @return the shared session identifier */
        public UUID getSessionId() {
            return sessionId;
        }

        /** @return the 0-based segment index within the session */
        public int getSeq() {
            return seq;
        }

        /** @return the first tick covered by this segment */
        public long getFirstTick() {
            return firstTick;
        }

        /** @return whether this segment continues a previous one */
        public boolean isContinuation() {
            return continuation;
        }
    }

    private final UUID replayId;
    private final UUID tenantId;
    private final String serverName;
    private final String gameMode;
    private final String mapName;
    private final long startedAt;
    private final String replaycoreVersion;
    private final byte[] licenceToken;
    private final SessionSegment segment;
    private final boolean ended;
    private final int segmentIndex;

    /**
     * Constructs a replay header with all required fields and no licence
     * token.
     *
     * @param replayId         unique replay identifier (required)
     * @param tenantId         tenant identifier (required)
     * @param serverName       server name (required, {@value #MAX_TEXT_LENGTH} chars max)
     * @param gameMode         game mode label (required)
     * @param mapName          map name (required)
     * @param startedAt        capture-start timestamp
     * @param replaycoreVersion recorder version that wrote this file (required)
     */
    ReplayHeader(final UUID replayId, final UUID tenantId,
                 final String serverName, final String gameMode,
                 final String mapName, final long startedAt,
                 final String replaycoreVersion) {
        // Package-private shortcut for a header with no licence token.
        this(replayId, tenantId, serverName, gameMode, mapName, startedAt,
                replaycoreVersion, null);
    }

    /**
     * Constructs a replay header with all required fields plus an optional
     * licence token.
     *
     * @param replayId         unique replay identifier (required)
     * @param tenantId         tenant identifier (required)
     * @param serverName       server name (required, {@value #MAX_TEXT_LENGTH} chars max)
     * @param gameMode         game mode label (required)
     * @param mapName          map name (required)
     * @param startedAt        capture-start timestamp
     * @param replaycoreVersion recorder version that wrote this file (required)
     * @param licenceToken     licence token bytes, or {@code null}; must not
     *                         be empty when non-null
     */
    public ReplayHeader(final UUID replayId, final UUID tenantId,
                 final String serverName, final String gameMode,
                 final String mapName, final long startedAt,
                 final String replaycoreVersion, final byte[] licenceToken) {
        if (replayId == null) {
            throw new IllegalArgumentException("replayId must not be null");
        }
        if (tenantId == null) {
            throw new IllegalArgumentException("tenantId must not be null");
        }
        // replaycoreVersion gets only this non-empty check. The length and control-character
        // checks below cover the three text fields only.
        if (serverName == null || serverName.isEmpty()) {
            throw new IllegalArgumentException("serverName must not be empty");
        }
        if (gameMode == null || gameMode.isEmpty()) {
            throw new IllegalArgumentException("gameMode must not be empty");
        }
        if (mapName == null || mapName.isEmpty()) {
            throw new IllegalArgumentException("mapName must not be empty");
        }
        if (replaycoreVersion == null || replaycoreVersion.isEmpty()) {
            throw new IllegalArgumentException(
                    "replaycoreVersion must not be empty");
        }

        // Length is counted in UTF-16 chars, so a character outside the Basic Multilingual Plane
        // counts as 2 toward the limit of 128.
        if (serverName.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException(
                    "serverName exceeds " + MAX_TEXT_LENGTH
                            + " characters: " + serverName.length());
        }
        if (gameMode.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException(
                    "gameMode exceeds " + MAX_TEXT_LENGTH
                            + " characters: " + gameMode.length());
        }
        if (mapName.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException(
                    "mapName exceeds " + MAX_TEXT_LENGTH
                            + " characters: " + mapName.length());
        }

        // Control characters are rejected at header construction.
        if (containsControlChars(serverName)) {
            throw new IllegalArgumentException(
                    "serverName contains control characters");
        }
        if (containsControlChars(gameMode)) {
            throw new IllegalArgumentException(
                    "gameMode contains control characters");
        }
        if (containsControlChars(mapName)) {
            throw new IllegalArgumentException(
                    "mapName contains control characters");
        }

        // An empty token is rejected, so null is the only form meaning no token.
        if (licenceToken != null && licenceToken.length == 0) {
            throw new IllegalArgumentException(
                    "licenceToken must not be empty when non-null");
        }

        this.replayId = replayId;
        this.tenantId = tenantId;
        this.serverName = serverName;
        this.gameMode = gameMode;
        this.mapName = mapName;
        this.startedAt = startedAt;
        this.replaycoreVersion = replaycoreVersion;
        // The token is copied so the caller's array and this header never share storage.
        this.licenceToken = licenceToken != null ? licenceToken.clone() : null;
        // A newly built header always has no segment, is not ended and has segment index 0. Only
        // the with* copies change these.
        this.segment = null;
        this.ended = false;
        this.segmentIndex = 0;
    }

    /**
     * Copies {@code other} with the given segment, ended flag and segment
     * index.
     */
    private ReplayHeader(final ReplayHeader other,
                         final SessionSegment segment,
                         final boolean ended,
                         final int segmentIndex) {
        // Fields are copied without revalidation, since other already passed the public
        // constructor.
        this.replayId = other.replayId;
        this.tenantId = other.tenantId;
        this.serverName = other.serverName;
        this.gameMode = other.gameMode;
        this.mapName = other.mapName;
        this.startedAt = other.startedAt;
        this.replaycoreVersion = other.replaycoreVersion;
        // The token is cloned again so each header owns a separate array.
        this.licenceToken = other.licenceToken != null ? other.licenceToken.clone() : null;
        this.segment = segment;
        this.ended = ended;
        this.segmentIndex = segmentIndex;
    }

    /**
     * Copy-with-segment.
     *
     * @param segment the session-segment descriptor
     * @return a new header with the segment field set
     */
    public ReplayHeader withSegment(final SessionSegment segment) {
        // Null is rejected here. Use withoutSegment to clear the segment.
        if (segment == null) {
            throw new IllegalArgumentException("segment must not be null");
        }
        return new ReplayHeader(this, segment, ended, segmentIndex);
    }

    /**
     * Copy-without-segment.
     *
     * @return a new header without a segment, or this header when it has none
     */
    public ReplayHeader withoutSegment() {
        // Returns this rather than a copy when there is no segment, so callers must not rely on
        // getting a new instance.
        if (segment == null) {
            return this;
        }
        return new ReplayHeader(this, null, ended, segmentIndex);
    }

    /**
     * Copy-with-segment-index.
     *
     * @param index the 0-based segment number (negative clamped to zero)
     * @return a new header with {@code segmentIndex} set, the other fields
     *         unchanged; or this header when the index is already equal
     */
    public ReplayHeader withSegmentIndex(final int index) {
        // A negative index is stored as 0. For example, withSegmentIndex(-3) gives 0, and returns
        // this if the index is already 0.
        final int clamped = Math.max(0, index);
        if (clamped == segmentIndex) {
            return this;
        }
        return new ReplayHeader(this, segment, ended, clamped);
    }

    /**
     * Copy-with-ended.
     *
     * @param ended whether the capture ended
     * @return a new header with {@code ended} set, the other fields unchanged;
     *         or this header when the flag is already equal
     */
    public ReplayHeader withEnded(final boolean ended) {
        // Returns this when unchanged, like withSegmentIndex and withoutSegment.
        if (this.ended == ended) {
            return this;
        }
        return new ReplayHeader(this, segment, ended, segmentIndex);
    }

    /** @return the replay identifier */
    public UUID getReplayId() {
        return replayId;
    }

    /** @return the tenant identifier */
    public UUID getTenantId() {
        return tenantId;
    }

    /** @return the server name */
    public String getServerName() {
        return serverName;
    }

    /** @return the game mode */
    public String getGameMode() {
        return gameMode;
    }

    /** @return the map name */
    public String getMapName() {
        return mapName;
    }

    /** @return the capture start timestamp */
    public long getStartedAt() {
        return startedAt;
    }

    /**
     * Recorder version that wrote this replay file.
     *
     * @return the recorder version string
     */
    public String getReplaycoreVersion() {
        return replaycoreVersion;
    }

    /**
     * @return the 0-based segment index (always {@code >= 0})
     */
    public int getSegmentIndex() {
        return segmentIndex;
    }

    /**
     * Returns a defensive copy of the licence token bytes.
     *
     * @return the licence token, or {@code null} if no token was bound to
     *         this header
     */
    public byte[] getLicenceToken() {
        // Each call returns a separate copy, so callers may modify it freely.
        return licenceToken != null ? licenceToken.clone() : null;
    }

    /**
     * Returns the session-segment descriptor, or {@code null} when none is
     * set.
     *
     * @return the segment descriptor, or {@code null}
     */
    public SessionSegment getSegment() {
        return segment;
    }

    /**
     * @return whether this header is marked as ended
     */
    public boolean isEnded() {
        return ended;
    }

    /**
     * Rejects 0x00..0x1F except tab, LF and CR, and also rejects 0x7F. Chars at 0x80 and above are
     * not checked.
     */
    private static boolean containsControlChars(final String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                    || c == 0x7F) {
                return true;
            }
        }
        return false;
    }
}
