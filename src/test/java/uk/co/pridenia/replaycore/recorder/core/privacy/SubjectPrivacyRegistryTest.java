/*
 * Checks the per-subject visibility entries: a subject with no entry reads as VISIBLE, each update
 * swaps in a whole new entry, and going VISIBLE or clearing removes the entry. Updates that lack a
 * subject or a visibility must return false and leave the stored entry untouched.
 */
package uk.co.pridenia.replaycore.recorder.core.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import uk.co.pridenia.replaycore.api.plugin.CaptureVisibility;

/** The per-subject privacy rules the player snapshots read. */
class SubjectPrivacyRegistryTest {

    @Test
    void anOverrideHoldsUntilVisibleAgainAndEachUpdateReplacesTheWholeEntry() {
        SubjectPrivacyRegistry registry = new SubjectPrivacyRegistry();
        UUID npc = UUID.randomUUID();
        assertEquals(CaptureVisibility.VISIBLE, registry.visibilityOf(npc));

        // Mutable on purpose: changing it after the update must not reach the registry, which must
        // still report red.
        Map<String, String> metadata = new HashMap<>(Map.of("team", "red"));
        assertTrue(registry.update(npc, "guard", "Guard", CaptureVisibility.REDACTED, metadata));
        metadata.put("team", "blue");
        assertEquals(CaptureVisibility.REDACTED, registry.visibilityOf(npc));
        assertEquals("Guard", registry.displayNameOf(npc));
        assertEquals(Map.of("team", "red"), registry.metadataOf(npc));

        // Replaces the REDACTED entry whole: the null canonical name is not filled from the old
        // "guard", and null metadata reads back as an empty map rather than the old team.
        registry.update(npc, null, "Hidden one", CaptureVisibility.HIDDEN, null);
        assertEquals(CaptureVisibility.HIDDEN, registry.visibilityOf(npc));
        assertNull(registry.canonicalNameOf(npc));
        assertEquals(Map.of(), registry.metadataOf(npc));

        // Returns true but keeps nothing: with VISIBLE the display name reads null and size drops
        // to 0, so a visible subject holds no entry.
        assertTrue(registry.update(npc, "guard", "Guard", CaptureVisibility.VISIBLE, Map.of("k", "v")));
        assertEquals(CaptureVisibility.VISIBLE, registry.visibilityOf(npc));
        assertNull(registry.displayNameOf(npc));
        assertEquals(0, registry.size());
    }

    @Test
    void anUpdateWithoutSubjectOrVisibilityIsRefusedAndChangesNothing() {
        SubjectPrivacyRegistry registry = new SubjectPrivacyRegistry();
        UUID npc = UUID.randomUUID();
        registry.update(npc, "guard", "Guard", CaptureVisibility.HIDDEN, null);
        // Each refused call returns false, and the HIDDEN entry survives both; a null subject
        // still reads as VISIBLE.
        assertFalse(registry.update(npc, "guard", "Guard", null, null));
        assertFalse(registry.update(null, "guard", "Guard", CaptureVisibility.REDACTED, null));
        assertEquals(CaptureVisibility.HIDDEN, registry.visibilityOf(npc));
        assertEquals(CaptureVisibility.VISIBLE, registry.visibilityOf(null));
        // Clearing drops the entry, so the subject falls back to VISIBLE.
        registry.clear(npc);
        assertEquals(CaptureVisibility.VISIBLE, registry.visibilityOf(npc));
    }
}
