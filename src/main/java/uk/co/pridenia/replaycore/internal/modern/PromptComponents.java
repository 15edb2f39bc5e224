package uk.co.pridenia.replaycore.internal.modern;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyFormat;

import uk.co.pridenia.replaycore.recorder.core.message.ChatFormat;

/**
 * Turns styled chat runs into one Adventure component for the clickable clip and death-cam
 * prompts.
 */
public final class PromptComponents {

    private PromptComponents() {
    }

    /**
     * One child per run, in order. The click event, when given, is set on the whole line, so
     * every run carries it.
     *
     * @param runs  styled runs; null or empty gives an empty line
     * @param click optional click event, or {@code null}
     * @return the prompt line
     */
    public static Component build(List<ChatFormat.Run> runs, ClickEvent click) {
        TextComponent.Builder line = Component.text();
        if (runs != null) {
            for (ChatFormat.Run run : runs) {
                line.append(Component.text(run.text(), styleOf(run)));
            }
        }
        if (click != null) {
            line.clickEvent(click);
        }
        return line.build();
    }

    private static Style styleOf(ChatFormat.Run run) {
        Style.Builder style = Style.style();
        // A colour of 0 means none; an unknown code also leaves the run uncoloured.
        LegacyFormat format = run.color() == 0 ? null : LegacyComponentSerializer.parseChar(run.color());
        if (format != null && format.color() != null) {
            style.color(format.color());
        }
        if (run.bold()) {
            style.decorate(TextDecoration.BOLD);
        }
        if (run.italic()) {
            style.decorate(TextDecoration.ITALIC);
        }
        if (run.underlined()) {
            style.decorate(TextDecoration.UNDERLINED);
        }
        if (run.strikethrough()) {
            style.decorate(TextDecoration.STRIKETHROUGH);
        }
        if (run.obfuscated()) {
            style.decorate(TextDecoration.OBFUSCATED);
        }
        return style.build();
    }
}
