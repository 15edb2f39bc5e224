/*
 * Assembles the plugin-facing API from a Builder. The timeline is exposed as given, recording
 * state is read live through suppliers, and kill replays are wrapped in a filter. The clip, match
 * and external-subject surfaces can be attached after construction; they are volatile, so other
 * threads see an attachment, and each reads as an empty Optional until set. Listeners sit in a
 * copy-on-write list so fire methods iterate a stable snapshot while others register or
 * unregister, and each callback is isolated so one failure does not stop the rest.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.api.plugin.CaptureVisibility;
import uk.co.pridenia.replaycore.api.plugin.KillReplay;
import uk.co.pridenia.replaycore.api.plugin.KillReplayApi;
import uk.co.pridenia.replaycore.api.plugin.RecordingControlApi;
import uk.co.pridenia.replaycore.api.plugin.RecordingListener;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreClipApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreExternalSubjectApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreTimelineApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayOperationResult;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

public final class StandardReplayCoreApi implements ReplayCoreApi {
  public static final String API_VERSION = "1.2";
  private final ReplayCoreTimelineApi timeline;
  private final RecordingControlApi recordingControl;
  private final KillReplayApi killReplay;
  /**
   * Each register or unregister copies the backing array, and a fire loop sees the list as it was
   * when the loop began.
   */
  private final CopyOnWriteArrayList<RecordingListener> listeners = new CopyOnWriteArrayList<>();
  private final Consumer<Throwable> listenerErrorSink;
  private volatile ReplayCoreClipApi clips;
  private volatile ReplayCoreMatchApi matches;
  private volatile ReplayCoreExternalSubjectApi externalSubjects;

  private StandardReplayCoreApi(Builder builder) {
    this.timeline = builder.rawTimeline;
    SubjectPrivacyRegistry subjectPrivacy =
        builder.subjectPrivacy == null ? new SubjectPrivacyRegistry() : builder.subjectPrivacy;
    this.recordingControl = new SupplierBackedControl(
        builder.currentSession, builder.currentTick, subjectPrivacy);
    // Without a kill-replay source the final field stays null, so killReplay() is empty for this
    // instance's whole lifetime.
    this.killReplay = builder.killReplay == null
        ? null
        : new PublishedKillReplayApi(builder.killReplay);
    // A clip surface from the builder can still be replaced later by attachClips.
    this.clips = builder.clips;
    this.listenerErrorSink = builder.listenerErrorSink;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String apiVersion() {
    return API_VERSION;
  }

  @Override
  public RecordingControlApi recordingControl() {
    return recordingControl;
  }

  @Override
  public ReplayCoreTimelineApi timeline() {
    return timeline;
  }

  @Override
  public Optional<ReplayCoreClipApi> clips() {
    return Optional.ofNullable(clips);
  }

  @Override
  public Optional<KillReplayApi> killReplay() {
    return Optional.ofNullable(killReplay);
  }

  @Override
  public Optional<ReplayCoreMatchApi> matches() {
    return Optional.ofNullable(matches);
  }

  @Override
  public Optional<ReplayCoreExternalSubjectApi> externalSubjects() {
    return Optional.ofNullable(externalSubjects);
  }

  @Override
  public void registerListener(RecordingListener listener) {
    if (listener == null) throw new IllegalArgumentException("listener must not be null");
    // addIfAbsent compares with equals, so registering the same listener twice keeps one entry and
    // each event reaches it once.
    listeners.addIfAbsent(listener);
  }

  @Override
  public void unregisterListener(RecordingListener listener) {
    if (listener == null) throw new IllegalArgumentException("listener must not be null");
    listeners.remove(listener);
  }

  /**
   * Replaces any earlier clip surface without a conflict check; the last write wins.
   */
  public void attachClips(ReplayCoreClipApi clipApi) {
    if (clipApi == null) throw new IllegalArgumentException("clipApi must not be null");
    clips = clipApi;
  }

  public void attachMatches(ReplayCoreMatchApi matchApi) {
    if (matchApi == null) throw new IllegalArgumentException("matchApi must not be null");
    matches = matchApi;
  }

  /**
   * Synchronized so the check and the assignment happen together. Attaching the same instance
   * again is a no-op, while a different one throws IllegalStateException.
   */
  public synchronized void attachExternalSubjects(ReplayCoreExternalSubjectApi externalSubjectApi) {
    if (externalSubjectApi == null) {
      throw new IllegalArgumentException("externalSubjectApi must not be null");
    }
    if (externalSubjects != null && externalSubjects != externalSubjectApi) {
      throw new IllegalStateException("external-subject surface is already attached");
    }
    externalSubjects = externalSubjectApi;
  }

  /**
   * Listeners are called on the caller's thread, in registration order.
   */
  public void fireRecordingStarted(RecordingSession session) {
    for (RecordingListener listener : listeners) {
      dispatch(listener, l -> l.onRecordingStarted(session));
    }
  }

  public void fireRecordingStopped(RecordingSession session) {
    for (RecordingListener listener : listeners) {
      dispatch(listener, l -> l.onRecordingStopped(session));
    }
  }

  public void fireAssetReady(ReplayOperationResult result) {
    for (RecordingListener listener : listeners) {
      dispatch(listener, l -> l.onAssetReady(result));
    }
  }

  public void fireAssetFailed(ReplayOperationResult result) {
    for (RecordingListener listener : listeners) {
      dispatch(listener, l -> l.onAssetFailed(result));
    }
  }

  /**
   * Catches Throwable, Errors included, so listeners after a failing one still get the event; with
   * no sink set, the error is dropped.
   */
  private void dispatch(RecordingListener listener, Consumer<RecordingListener> callback) {
    try {
      callback.accept(listener);
    } catch (Throwable error) {
      if (listenerErrorSink != null) {
        listenerErrorSink.accept(error);
      }
    }
  }

  /**
   * Exposes only kill replays that carry a non-blank command; the web-URL lookup passes through
   * unfiltered.
   */
  private static final class PublishedKillReplayApi implements KillReplayApi {
    private final KillReplayApi delegate;

    PublishedKillReplayApi(KillReplayApi delegate) {
      this.delegate = delegate;
    }

    @Override
    public Optional<KillReplay> latestKillReplay(java.util.UUID playerId) {
      return delegate.latestKillReplay(playerId)
          .filter(replay -> replay.command() != null && !replay.command().trim().isEmpty());
    }

    @Override
    public Optional<KillReplay> latestKillReplayWithWebUrl(java.util.UUID playerId) {
      return delegate.latestKillReplayWithWebUrl(playerId);
    }
  }

  private static final class SupplierBackedControl implements RecordingControlApi {
    private final Supplier<RecordingSession> currentSession;
    private final LongSupplier currentTick;
    private final SubjectPrivacyRegistry subjectPrivacy;

    SupplierBackedControl(
        Supplier<RecordingSession> currentSession,
        LongSupplier currentTick,
        SubjectPrivacyRegistry subjectPrivacy) {
      this.currentSession = currentSession;
      this.currentTick = currentTick;
      this.subjectPrivacy = subjectPrivacy;
    }

    @Override
    public boolean isRecording() {
      // Recording state is whether the session supplier returns non-null, evaluated anew on every
      // call.
      return currentSession.get() != null;
    }

    @Override
    public OptionalLong currentTick() {
      // The tick supplier is consulted only while a session is present; otherwise the result is
      // empty.
      return currentSession.get() == null
          ? OptionalLong.empty()
          : OptionalLong.of(currentTick.getAsLong());
    }

    @Override
    public Optional<RecordingSession> currentSession() {
      return Optional.ofNullable(currentSession.get());
    }

    @Override
    public boolean updateSubject(
        java.util.UUID uuid,
        String canonicalName,
        String displayName,
        CaptureVisibility visibility,
        Map<String, String> metadata) {
      // The registry decides the boolean result; this class adds no checks of its own.
      return subjectPrivacy.update(uuid, canonicalName, displayName, visibility, metadata);
    }
  }

  public static final class Builder {
    private ReplayCoreTimelineApi rawTimeline;
    private Supplier<RecordingSession> currentSession;
    private LongSupplier currentTick;
    private ReplayCoreClipApi clips;
    private KillReplayApi killReplay;
    private Consumer<Throwable> listenerErrorSink;
    private SubjectPrivacyRegistry subjectPrivacy;

    private Builder() {}

    public Builder timeline(ReplayCoreTimelineApi value) {
      this.rawTimeline = value;
      return this;
    }

    public Builder currentSession(Supplier<RecordingSession> value) {
      this.currentSession = value;
      return this;
    }

    public Builder currentTick(LongSupplier value) {
      this.currentTick = value;
      return this;
    }

    public Builder clips(ReplayCoreClipApi value) {
      this.clips = value;
      return this;
    }

    public Builder killReplay(KillReplayApi value) {
      this.killReplay = value;
      return this;
    }

    public Builder listenerErrorSink(Consumer<Throwable> value) {
      this.listenerErrorSink = value;
      return this;
    }

    public Builder subjectPrivacy(SubjectPrivacyRegistry value) {
      this.subjectPrivacy = value;
      return this;
    }

    /**
     * Timeline, session supplier and tick supplier are required; clips, kill replays, error sink
     * and privacy registry are optional. Each build reads the builder's current fields into a new
     * instance.
     */
    public StandardReplayCoreApi build() {
      if (rawTimeline == null) throw new IllegalArgumentException("timeline must not be null");
      if (currentSession == null) {
        throw new IllegalArgumentException("currentSession must not be null");
      }
      if (currentTick == null) throw new IllegalArgumentException("currentTick must not be null");
      return new StandardReplayCoreApi(this);
    }
  }
}
