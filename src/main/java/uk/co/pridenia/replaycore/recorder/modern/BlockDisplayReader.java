package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;

/**
 * Reads the state of {@link BlockDisplay} entities into a
 * {@link uk.co.pridenia.replaycore.internal.modern.TextCue}.
 */
final class BlockDisplayReader {

    private BlockDisplayReader() {
    }

    /**
     * Produce a {@link uk.co.pridenia.replaycore.internal.modern.TextCue} for a live
     * {@link BlockDisplay}. Snapshots the display's current block-data
     * string and full transform / billboard / brightness / interpolation
     * state via {@link DisplayStates}.
     */
    static uk.co.pridenia.replaycore.internal.modern.TextCue snapshotDisplay(final Entity entity) {
        // Throws ClassCastException unless the caller passes a BlockDisplay; nothing here checks
        // the type first.
        final BlockDisplay display = (BlockDisplay) entity;

        // Stays null when the display has no block data or reading it fails, and that null is
        // passed to the cue as is.
        String blockData = null;
        // Any failure reading block data is swallowed so the transform, billboard and brightness
        // state below is still captured.
        try {
            final BlockData data = display.getBlock();
            if (data != null) {
                blockData = data.getAsString();
            }
        } catch (final Throwable t) {
            // Leave blockData null; capture the rest of the state.
        }

        final DisplayStates.DisplayState state = DisplayStates.capture(display);
        return uk.co.pridenia.replaycore.internal.modern.TextCue.createTextCueWithExtras(
                blockData,
                state.hasTransform,
                state.translationX, state.translationY, state.translationZ,
                state.leftRotationX, state.leftRotationY, state.leftRotationZ, state.leftRotationW,
                state.rightRotationX, state.rightRotationY, state.rightRotationZ, state.rightRotationW,
                state.scaleX, state.scaleY, state.scaleZ,
                new uk.co.pridenia.replaycore.internal.modern.TextCue.CueExtras(
                        state.billboard,
                        state.interpolationDuration,
                        state.interpolationDelay,
                        state.blockLight,
                        state.skyLight,
                        state.hasBrightness));
    }
}
