/*
 * Turns a text display entity into a TextCue. The text comes from the Adventure component
 * flattened to plain text, or from the legacy string as a fallback, and is paired with render
 * settings that captureStyle reads one accessor at a time. Each read has its own try, so one
 * missing getter leaves only that field at its default.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

import uk.co.pridenia.replaycore.internal.modern.TextCue;

/**
 * Reads a text display's plain text and render settings into a text cue.
 * Every failure degrades to null, never throws.
 */
final class TextDisplayCapture {

    private TextDisplayCapture() {
    }

    static TextCue capture(Entity display) {
        // The argument must be a TextDisplay, because it is cast before any guarded read.
        TextDisplay text = (TextDisplay) display;
        String plain = null;
        try {
            Component component = text.text();
            if (component != null) {
                plain = PlainTextComponentSerializer.plainText().serialize(component);
            }
        } catch (Throwable adventureUnavailable) {
            // Fall through to the legacy section-coded string.
        }
        // The legacy getText is tried only when the component gave nothing. If both fail, the cue
        // is built with null text.
        if (plain == null) {
            try {
                plain = text.getText();
            } catch (Throwable legacyUnavailable) {
                plain = null;
            }
        }
        return TextCue.createTextWithExtras(plain, captureStyle(text));
    }

    /**
     * Read of the Display render config, or null when none of it could be
     * read. Missing accessors degrade that one field to its default instead
     * of failing the capture.
     */
    private static TextCue.CueExtras captureStyle(TextDisplay text) {
        // Null and 0 mean "not read". hasBrightness tells a real brightness of 0 apart from a
        // brightness that was never read.
        String billboard = null;
        int interpolationDuration = 0;
        int interpolationDelay = 0;
        int brightnessBlock = 0;
        int brightnessSky = 0;
        boolean hasBrightness = false;
        Long backgroundArgb = null;
        Integer textOpacity = null;
        Integer lineWidth = null;
        String alignment = null;
        Boolean shadow = null;
        Boolean seeThrough = null;
        Boolean defaultBackground = null;
        try {
            Display.Billboard value = text.getBillboard();
            billboard = value == null ? null : value.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable minecraftUnavailable) {
            // Leave default.
        }
        try {
            // A negative duration is clamped to 0; the delay is kept as read, negative values
            // included.
            interpolationDuration = Math.max(0, text.getInterpolationDuration());
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            interpolationDelay = text.getInterpolationDelay();
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            Display.Brightness brightness = text.getBrightness();
            if (brightness != null) {
                // The light levels are read by method name, so a missing getter gives 0 while
                // hasBrightness still becomes true.
                brightnessBlock = invokeIntGetter(brightness, "getBlockLight", 0);
                brightnessSky = invokeIntGetter(brightness, "getSkyLight", 0);
                hasBrightness = true;
            }
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            Color color = text.getBackgroundColor();
            if (color != null) {
                // Widening as unsigned keeps opaque colors positive; for example, 0xFF000000
                // becomes 4278190080 instead of a negative number.
                backgroundArgb = Integer.toUnsignedLong(color.asARGB());
            }
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            byte opacity = text.getTextOpacity();
            if (opacity != -1) {
                // A byte of -1 stays unset. Other bytes are read unsigned, so -128 becomes 128.
                textOpacity = opacity & 0xff;
            }
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            int width = text.getLineWidth();
            if (width >= 0) {
                lineWidth = width;
            }
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            TextDisplay.TextAlignment value = text.getAlignment();
            alignment = value == null ? null : value.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            shadow = text.isShadowed();
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            seeThrough = text.isSeeThrough();
        } catch (Throwable minecraftUnavailable) {
        }
        try {
            defaultBackground = text.isDefaultBackground();
        } catch (Throwable minecraftUnavailable) {
        }
        // Null comes back only when every field is still at its default. Since a successful
        // Boolean read is never null, this needs the three Boolean getters to have failed too.
        if (billboard == null && interpolationDuration == 0 && interpolationDelay == 0 && !hasBrightness
                && backgroundArgb == null && textOpacity == null && lineWidth == null && alignment == null
                && shadow == null && seeThrough == null && defaultBackground == null) {
            return null;
        }
        return new TextCue.CueExtras(
                billboard,
                interpolationDuration,
                interpolationDelay,
                brightnessBlock,
                brightnessSky,
                hasBrightness,
                backgroundArgb,
                textOpacity,
                lineWidth,
                alignment,
                shadow,
                seeThrough,
                defaultBackground);
    }

    /**
     * Dynamic zero-arg accessor read: returns the fallback when the getter is
     * missing or fails.
     */
    private static int invokeIntGetter(Object value, String method, int fallback) {
        try {
            // getMethod finds only public methods, inherited ones included. A result that is not a
            // Number also gives the fallback.
            Object result = value.getClass().getMethod(method).invoke(value);
            return result instanceof Number ? ((Number) result).intValue() : fallback;
        } catch (Throwable unavailable) {
            return fallback;
        }
    }
}
