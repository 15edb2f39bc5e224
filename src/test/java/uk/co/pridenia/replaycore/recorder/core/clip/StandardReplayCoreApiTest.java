/*
 * Checks StandardReplayCoreApi as built through its builder, with each collaborator replaced by a
 * field the tests control. live supplies the current session, emitted collects timeline bookmarks,
 * isolated collects listener failures, privacy receives subject visibility and retained is what
 * the kill replay lookup returns. Tests change these fields between calls to show the API reads
 * them on every call rather than at build time. The last test attaches a clip service backed by a
 * ClipRig and checks that ClipCommandCore outcomes map onto the public clip result enums.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import uk.co.pridenia.replaycore.api.plugin.CaptureVisibility;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.api.plugin.KillReplay;
import uk.co.pridenia.replaycore.api.plugin.KillReplayApi;
import uk.co.pridenia.replaycore.api.plugin.RecordingListener;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreClipApi;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

/** The developer API as the recorder runtimes build it and other plug-ins call it. */
class StandardReplayCoreApiTest {

    /**
     * Null means no recording. The API reads this through the currentSession supplier.
     */
    private final AtomicReference<RecordingSession> live = new AtomicReference<>();

    private final List<IntegrationBookmark> emitted = new ArrayList<>();

    /**
     * Receives exceptions thrown by listeners, so firing can carry on to the remaining listeners.
     */
    private final List<Throwable> isolated = new ArrayList<>();

    private final SubjectPrivacyRegistry privacy = new SubjectPrivacyRegistry();

    /**
     * Left mutable so that one published KillReplayApi can be checked against several retained
     * values.
     */
    private KillReplay retained;

    /** Built with the same builder calls as the runtimes' integration start-up. */
    private StandardReplayCoreApi api() {
        // The timeline refuses null and otherwise reports the add as accepted. The tick is always
        // 4242, and the kill replay lookup ignores the player id.
        return StandardReplayCoreApi.builder()
                .timeline(bookmark -> bookmark != null && emitted.add(bookmark))
                .currentSession(live::get)
                .currentTick(() -> 4242L)
                .killReplay(playerId -> Optional.ofNullable(retained))
                .listenerErrorSink(isolated::add)
                .subjectPrivacy(privacy)
                .build();
    }

    /**
     * A minimal session whose only varying value is the id the assertions check.
     */
    private static RecordingSession session(String id) {
        return new RecordingSession() {
            @Override public String sessionId() { return id; }
            @Override public String serverId() { return "srv"; }
            @Override public Optional<String> integration() { return Optional.empty(); }
            @Override public Instant startedAt() { return Instant.EPOCH; }
        };
    }

    @Test
    void recordingControlFollowsTheLiveSessionAndTimelineAndSubjectCallsReachTheRecorder() {
        ReplayCoreApi api = api();
        // With no live session the API reports not recording and an empty tick, even though the
        // tick supplier always returns 4242.
        assertFalse(api.recordingControl().isRecording());
        assertEquals(OptionalLong.empty(), api.recordingControl().currentTick());

        live.set(session("s-1"));
        assertTrue(api.recordingControl().isRecording());
        assertEquals(OptionalLong.of(4242L), api.recordingControl().currentTick());
        assertEquals("s-1", api.recordingControl().currentSession().get().sessionId());

        IntegrationBookmark bookmark = new IntegrationBookmark("arena", "goal",
                IntegrationBookmark.Severity.INFO, null, null, null, "Goal!", null);
        assertTrue(api.timeline().tagTimelineEvent(bookmark));
        // The timeline refuses a null bookmark, so only the first bookmark is emitted.
        assertFalse(api.timeline().tagTimelineEvent(null));
        assertEquals(List.of(bookmark), emitted);

        UUID npc = UUID.randomUUID();
        // updateSubject must write to the shared SubjectPrivacyRegistry, which is then read back
        // directly.
        assertTrue(api.recordingControl().updateSubject(npc, "guard", "Guard", CaptureVisibility.HIDDEN, Map.of()));
        assertEquals(CaptureVisibility.HIDDEN, privacy.visibilityOf(npc));
    }

    @Test
    void killReplaysArePublishedOnlyWithACommandToOpenThem() {
        // Fetched once before retained is set, so the assertions below show the lookup runs on
        // each call.
        KillReplayApi published = api().killReplay().get();
        UUID player = UUID.randomUUID();
        // A blank command with a web URL is hidden from latestKillReplay but returned by the
        // web-URL variant.
        retained = new KillReplay("r-1", " ", 99L, "https://viewer.example/w/1");
        assertEquals(Optional.empty(), published.latestKillReplay(player));
        assertEquals("r-1", published.latestKillReplayWithWebUrl(player).get().replayId());
        // A real command without a URL is enough for latestKillReplay.
        retained = new KillReplay("r-2", "/replaycore watch r-2", 99L, null);
        assertEquals("r-2", published.latestKillReplay(player).get().replayId());
    }

    @Test
    void listenersHearEachEventOnceAndAThrowingOneIsIsolated() {
        StandardReplayCoreApi api = api();
        RuntimeException boom = new RuntimeException("boom");
        List<String> heard = new ArrayList<>();
        RecordingListener throwing = new RecordingListener() {
            @Override public void onRecordingStarted(RecordingSession s) { throw boom; }
        };
        RecordingListener listening = new RecordingListener() {
            @Override public void onRecordingStarted(RecordingSession s) { heard.add("started " + s.sessionId()); }
            @Override public void onRecordingStopped(RecordingSession s) { heard.add("stopped " + s.sessionId()); }
        };
        // The throwing listener is registered first, so hearing the second listener shows one
        // failure does not stop delivery to the others.
        api.registerListener(throwing);
        api.registerListener(listening);
        // Registering the same listener twice still gives a single "started" entry.
        api.registerListener(listening);
        api.fireRecordingStarted(session("s-1"));
        // Once unregistered, the listener hears no stop event, even though it was registered
        // twice.
        api.unregisterListener(listening);
        api.fireRecordingStopped(session("s-1"));
        assertEquals(List.of("started s-1"), heard);
        // The exact thrown instance reaches the error sink, and only once, for the start event.
        assertEquals(List.of(boom), isolated);
    }

    @Test
    void clipsAttachedAfterStartUpAnswerThroughTheClipCore() {
        StandardReplayCoreApi api = api();
        // The clip API is empty until attachClips is called.
        assertEquals(Optional.empty(), api.clips());
        // The rig's default 300 s of recorded history lets the first save succeed. Closing the rig
        // shuts its queue down.
        try (ClipRig rig = new ClipRig()) {
            ClipCommandCore.ClipTarget alex = ClipRig.player("Alex", -1L);
            // The runtimes' clip service: a target that is not online resolves to null.
            ReplayCoreClipApi clipApi = new ReplayCoreClipApi() {
                private ClipCommandCore.ClipTarget target(UUID id) {
                    return alex.uuid().equals(id) ? alex : null;
                }

                @Override
                public SaveResult saveClip(UUID requester, UUID target, Duration duration) {
                    // A null or negative duration becomes 0 ms before it reaches saveDirect.
                    long ms = duration == null ? 0L : Math.max(0L, duration.toMillis());
                    // toApi maps the core's save outcome onto the public SaveResult enum.
                    return ClipCommandCore.toApi(rig.core.saveDirect(requester, "ReplayCore API", target(target), ms));
                }

                @Override
                public StartResult startClip(UUID requester, UUID target) {
                    return ClipCommandCore.toApi(rig.core.clipStartDirect(requester, target(target)));
                }

                @Override
                public StopResult stopClip(UUID requester, UUID target) {
                    return ClipCommandCore.toApi(rig.core.clipStopDirect(requester, "ReplayCore API", target(target)));
                }
            };
            api.attachClips(clipApi);
            ReplayCoreClipApi clips = api.clips().get();
            UUID plugin = UUID.randomUUID();

            // Accepted, which starts a cooldown for this plugin id, because the rig scopes
            // cooldowns by requester with 15 s for saves.
            assertEquals(ReplayCoreClipApi.SaveResult.SAVING, clips.saveClip(plugin, alex.uuid(), Duration.ofSeconds(30)));
            // The same requester saving again at the same clock instant is refused by that 15 s
            // cooldown.
            assertEquals(ReplayCoreClipApi.SaveResult.ON_COOLDOWN, clips.saveClip(plugin, alex.uuid(), Duration.ofSeconds(30)));
            // An id other than alex's resolves to null in target(), which is reported as
            // UNAVAILABLE.
            assertEquals(ReplayCoreClipApi.SaveResult.UNAVAILABLE,
                    clips.saveClip(UUID.randomUUID(), UUID.randomUUID(), Duration.ofSeconds(30)));
            // Nothing has been started for this pair yet, so stop finds no marker.
            assertEquals(ReplayCoreClipApi.StopResult.NO_MARKER, clips.stopClip(plugin, alex.uuid()));
            assertEquals(ReplayCoreClipApi.StartResult.STARTED, clips.startClip(plugin, alex.uuid()));
            // Stopped at the same clock instant it started, which is under the rig's 3 s minimum
            // length.
            assertEquals(ReplayCoreClipApi.StopResult.TOO_SHORT, clips.stopClip(plugin, alex.uuid()));
            // A null session id makes the core see no recording running.
            rig.sessionId = null;
            assertEquals(ReplayCoreClipApi.StartResult.NO_RECORDING, clips.startClip(plugin, alex.uuid()));
        }
    }
}
