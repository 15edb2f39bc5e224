package uk.co.pridenia.replaycore.recorder.modern.integrations;

/**
 * The seam a {@link AnticheatAction#CLIP} rule uses to ask the recorder for a bounded clip.
 *
 * <p>{@link #DISABLED} is the no-op default used when no real implementation is injected.
 */
public interface AnticheatClipTrigger {

    /** No-op trigger: clip requests are ignored. */
    AnticheatClipTrigger DISABLED = (flag, lookbackSeconds) -> {
    };

    /**
     * Request a bounded clip covering roughly the last {@code lookbackSeconds}.
     *
     * @param flag            the flag that triggered the request
     * @param lookbackSeconds clamped lookback window supplied by the matching rule
     */
    void requestClip(AnticheatFlag flag, int lookbackSeconds);
}
