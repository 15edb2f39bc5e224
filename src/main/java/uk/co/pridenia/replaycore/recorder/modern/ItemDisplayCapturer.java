package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;

import uk.co.pridenia.replaycore.internal.modern.ItemSnapshot;
import uk.co.pridenia.replaycore.internal.modern.TextCue;

/**
 * Captures {@code ItemDisplay} entities. Reads the displayed item and the display's render state
 * and builds a {@link TextCue} image cue from them.
 */
final class ItemDisplayCapturer {

    private ItemDisplayCapturer() {
    }

    static TextCue captureDisplay(Entity entity) {
        // The cast is unguarded, so callers must pass an ItemDisplay; any other entity throws
        // ClassCastException here.
        ItemDisplay display = (ItemDisplay) entity;
        ItemSnapshot item = null;
        // A failing item read still yields a cue with a null item, so the render state is recorded
        // anyway.
        try {
            item = ItemSnapshots.itemSnapshot(display.getItemStack());
        } catch (Throwable ignored) {
            // An unreadable stack leaves the cue without an item.
        }
        // Unlike the item read, a failure in the state capture is not caught and reaches the
        // caller.
        DisplayStates.DisplayState state = DisplayStates.capture(display);
        TextCue.CueExtras extras = new TextCue.CueExtras(
                state.billboard, state.interpolationDuration, state.interpolationDelay,
                state.blockLight, state.skyLight, state.hasBrightness);
        return TextCue.createImageCueWithExtras(item,
                state.hasTransform,
                state.translationX, state.translationY, state.translationZ,
                state.leftRotationX, state.leftRotationY, state.leftRotationZ, state.leftRotationW,
                state.rightRotationX, state.rightRotationY, state.rightRotationZ, state.rightRotationW,
                state.scaleX, state.scaleY, state.scaleZ,
                extras);
    }
}
