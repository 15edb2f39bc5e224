package uk.co.pridenia.replaycore.api.plugin;

/**
 * Kind of replay asset.
 */
public enum AssetKind {
    /** Whole-match replay asset. */
    FULL_MATCH,

    /** Built-in generic event clip. */
    EVENT_CLIP,

    /** Host-defined custom clip. */
    CUSTOM_CLIP,

    /** Capture-level highlight artifact. */
    HIGHLIGHT
}
