package uk.co.pridenia.replaycore.internal.legacy;

import java.util.UUID;

/**
 * Immutable header describing a replay.
 *
 * A {@code ReplayHeader} carries the metadata that identifies the
 * server instance, the game mode, the map, and the replay identifier.
 * The header may also carry a licence token.
 *
 * <p>
 * Instances are read-only value objects. Callers that require a copy of
 * the licence token may use {@link #getLicenceToken()}; the bytes are
 * cloned on each call so that internal state cannot be mutated from the
 * outside.
 * </p>
 */
public final class ReplayHeader {

	/** The hard upper bound on the server, game-mode and map name fields. */
	public static final int MAX_NAME_LENGTH = 128;

	/** The replay identifier; never {@code null}. */
	private final UUID replayId;

	/** The tenant that owns the recording. */
	private final UUID tenantId;

	/** The operator-assigned server name. */
	private final String serverName;

	/** The active game-mode label. */
	private final String gameMode;

	/** The active map name. */
	private final String mapName;

	/** The timestamp of replay creation, epoch milliseconds. */
	private final long recordedAt;

	/**
	 * The ReplayCore version that produced the replay.
	 * Stored verbatim as a non-empty string.
	 */
	private final String replaycoreVersion;

	/**
	 * The raw licence token bytes, or {@code null} when no token is
	 * in play. Defensive copies are made on construction and on each
	 * {@link #getLicenceToken()} call.
	 */
	private final byte[] licenceToken;

	/** Segmentation metadata; {@code null} for an unsegmented artifact. */
	private final ReplaySegment segment;

	/** Whether the artifact is marked as finished. */
	private final boolean closed;

	/** Non-negative index of this artifact; {@code 0} by default. */
	private final int index;

	/** Artifact-local replay segmentation identity. */
	public static final class ReplaySegment {
		private final java.util.UUID sessionId;
		private final int seq;
		private final long firstTick;
		private final boolean continued;

		/**
		 * continued defaults to false.
		 */
		public ReplaySegment(final java.util.UUID sessionId, final int seq, final long firstTick) {
			this(sessionId, seq, firstTick, false);
		}

		public ReplaySegment(final java.util.UUID sessionId, final int seq, final long firstTick,
				final boolean continued) {
			// sessionId is required, and seq and firstTick must be zero or more. Any continued
			// flag is accepted with any seq, including 0.
			if (sessionId == null) {
				throw new IllegalArgumentException("sessionId must not be null");
			}
			if (seq < 0) {
				throw new IllegalArgumentException("seq must not be negative: " + seq);
			}
			if (firstTick < 0L) {
				throw new IllegalArgumentException("firstTick must not be negative: " + firstTick);
			}
			this.sessionId = sessionId;
			this.seq = seq;
			this.firstTick = firstTick;
			this.continued = continued;
		}

		public java.util.UUID getSessionId() { return sessionId; }
		public int getSeq() { return seq; }
		public long getFirstTick() { return firstTick; }
		public boolean isContinued() { return continued; }
	}

	/** Package-private constructor for headers without a licence token. */
	ReplayHeader(final UUID replayId, final UUID tenantId,
			final String serverName, final String gameMode,
			final String mapName, final long recordedAt,
			final String replaycoreVersion) {
		// Delegates with a null token, so every field check still applies.
		this(replayId, tenantId, serverName, gameMode, mapName, recordedAt, replaycoreVersion, null);
	}

	/**
	 * Builds a fully validated header. {@code serverName}, {@code gameMode}, {@code mapName}, and
	 * {@code replaycoreVersion} must be non-empty; the first three must be at most
	 * {@value #MAX_NAME_LENGTH} characters and free of control characters. A non-null licence token
	 * is defensively copied and must not be empty.
	 */
	public ReplayHeader(final UUID replayId, final UUID tenantId,
			final String serverName, final String gameMode,
			final String mapName, final long recordedAt,
			final String replaycoreVersion, final byte[] licenceToken) {
		// Checks run in order: nulls and empties, then lengths, then control characters, then the
		// token. Lengths count UTF-16 chars, not bytes. recordedAt accepts any long, and
		// replaycoreVersion only has to be non-empty.
		if (replayId == null) {
			throw new IllegalArgumentException("replayId must not be null");
		}
		if (tenantId == null) {
			throw new IllegalArgumentException("tenantId must not be null");
		}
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
			throw new IllegalArgumentException("replaycoreVersion must not be empty");
		}
		if (serverName.length() > MAX_NAME_LENGTH) {
			throw new IllegalArgumentException(
					"serverName exceeds " + MAX_NAME_LENGTH + " characters: "
							+ serverName.length());
		}
		if (gameMode.length() > MAX_NAME_LENGTH) {
			throw new IllegalArgumentException(
					"gameMode exceeds " + MAX_NAME_LENGTH + " characters: "
							+ gameMode.length());
		}
		if (mapName.length() > MAX_NAME_LENGTH) {
			throw new IllegalArgumentException(
					"mapName exceeds " + MAX_NAME_LENGTH + " characters: "
							+ mapName.length());
		}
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
		// An empty token is refused, so null is the only "no token" form.
		if (licenceToken != null && licenceToken.length == 0) {
			throw new IllegalArgumentException(
					"licenceToken must not be empty when non-null");
		}
		this.replayId = replayId;
		this.tenantId = tenantId;
		this.serverName = serverName;
		this.gameMode = gameMode;
		this.mapName = mapName;
		this.recordedAt = recordedAt;
		this.replaycoreVersion = replaycoreVersion;
		// Cloned, so later changes to the caller's array do not reach the header.
		this.licenceToken = licenceToken == null
				? null
				: licenceToken.clone();
		// A newly built header is always unsegmented, open and at index 0. Only the with* methods
		// change these.
		this.segment = null;
		this.closed = false;
		this.index = 0;
	}

	/** Returns the replay identifier. */
	public UUID getReplayId() {
		return replayId;
	}

	/**
	 * Skips validation because the source already passed it. index is taken as given, so callers
	 * must pass a non-negative value. The token is cloned again, so the two headers share no
	 * array.
	 */
	private ReplayHeader(final ReplayHeader source, final ReplaySegment segment,
			final boolean closed, final int index) {
		this.replayId = source.replayId;
		this.tenantId = source.tenantId;
		this.serverName = source.serverName;
		this.gameMode = source.gameMode;
		this.mapName = source.mapName;
		this.recordedAt = source.recordedAt;
		this.replaycoreVersion = source.replaycoreVersion;
		this.licenceToken = source.licenceToken == null
				? null
				: source.licenceToken.clone();
		this.segment = segment;
		this.closed = closed;
		this.index = index;
	}

	/** Returns a header copy with the artifact-local segment identity attached. */
	public ReplayHeader withSegment(final ReplaySegment segment) {
		// A null segment is refused; clearSegment is the way to drop one.
		if (segment == null) {
			throw new IllegalArgumentException("segment must not be null");
		}
		return new ReplayHeader(this, segment, closed, index);
	}

	/** Removes any artifact-local segment identity. */
	public ReplayHeader clearSegment() {
		// Returns this instance when there is no segment to clear.
		return segment == null ? this : new ReplayHeader(this, null, closed, index);
	}

	/** Returns a header copy with the index set; negative values become {@code 0}. */
	public ReplayHeader withIndex(final int index) {
		// withIndex(-5) yields index 0. An unchanged index returns the same instance, so reference
		// identity cannot tell a copy from the original.
		final int clamped = Math.max(0, index);
		return clamped == this.index ? this
				: new ReplayHeader(this, segment, closed, clamped);
	}

	/** Returns a header copy with an explicit finality state. */
	public ReplayHeader withClosed(final boolean closed) {
		// Returns this instance when the state already matches.
		return this.closed == closed ? this : new ReplayHeader(this, segment, closed, index);
	}

	/** Returns the artifact-local segment identity, if this header names one. */
	public ReplaySegment getSegment() {
		return segment;
	}

	/** Whether the artifact is marked as finished. */
	public boolean isClosed() {
		return closed;
	}

	/** The tenant that owns the replay. */
	public UUID getTenantId() {
		return tenantId;
	}

	/** The operator-assigned server name. */
	public String getServerName() {
		return serverName;
	}

	/** The active game-mode label. */
	public String getGameMode() {
		return gameMode;
	}

	/** The active map name. */
	public String getMapName() {
		return mapName;
	}

	/** The timestamp of replay creation, epoch milliseconds. */
	public long getRecordedAt() {
		return recordedAt;
	}

	/** The ReplayCore version that produced the replay. */
	public String getReplaycoreVersion() {
		return replaycoreVersion;
	}

	/** The non-negative index of this artifact. */
	public int getIndex() {
		return index;
	}

	/**
	 * Returns a defensive copy of the licence token bytes, or
	 * {@code null} when no token is associated with the header.
	 */
	public byte[] getLicenceToken() {
		return licenceToken == null ? null : licenceToken.clone();
	}

	private static boolean containsControlChars(final String value) {
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if ((c < 0x20 && c != '\t'
					&& c != '\n' && c != '\r') || c == 0x7F) {
				return true;
			}
		}
		return false;
	}
}
