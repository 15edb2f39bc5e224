/*
 * Tests the chat text layer: CommandMessages and RecorderMessages built from shipped defaults or
 * from a config Source, and ChatFormat splitting templates into styled runs. The source helper
 * answers from plain maps, so each test supplies only the keys it overrides. The assertions show
 * "&" codes turning into section-sign codes, "{name}" placeholders filled from a map and empty
 * configured values falling back to the defaults.
 */
package uk.co.pridenia.replaycore.recorder.core.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Chat texts with their placeholders, from the shipped defaults and from a config overlay. */
class MessagesTest {

    /** A config overlay answering from a map, as the runtimes wrap their config. */
    private static RecorderMessages.Source source(Map<String, String> values, Map<String, List<String>> lists) {
        // Answers straight from the two maps, so any key not in them comes back null.
        return new RecorderMessages.Source() {
            @Override
            public String getString(String path) {
                return values.get(path);
            }

            @Override
            public boolean getBoolean(String path, boolean fallback) {
                // An absent key gives the fallback, and a present one goes through
                // Boolean.parseBoolean, so any text other than "true" in any case reads as false.
                return values.containsKey(path) ? Boolean.parseBoolean(values.get(path)) : fallback;
            }

            @Override
            public List<String> getStringList(String path) {
                return lists.get(path);
            }
        };
    }

    @Test
    void commandLinesFillTheirPlaceholdersAndFallBackKeyByKey() {
        CommandMessages defaults = CommandMessages.defaults();
        // Default lines fill their placeholders by key from the map that is passed in.
        assertEquals("Please wait 7s before using that clip command again.",
                defaults.line(CommandMessages.CLIP_COOLDOWN, Map.of("seconds", "7")));
        assertEquals("Clips are capped at 2m - saving the last 90s. Your link is on its way.",
                defaults.line(CommandMessages.CLIP_SAVING_CAPPED, Map.of("max", "2m", "span", "90s")));

        // The overlay sets CLIP_STARTED with a colour code, an empty CLIP_TOO_SHORT and an empty
        // ADMIN_USAGE list.
        CommandMessages configured = CommandMessages.fromSource(source(
                Map.of(CommandMessages.CLIP_STARTED, "&aClip started for {target}",
                        CommandMessages.CLIP_TOO_SHORT, ""),
                Map.of(CommandMessages.ADMIN_USAGE, List.of())));
        // "&a" becomes the section sign followed by "a", and {target} is filled in.
        assertEquals("\u00a7aClip started for Alex",
                configured.line(CommandMessages.CLIP_STARTED, Map.of("target", "Alex")));
        // An empty configured string falls back to the default for that key only, while
        // CLIP_STARTED stays overridden.
        assertEquals(CommandMessages.defaultLine(CommandMessages.CLIP_TOO_SHORT),
                configured.line(CommandMessages.CLIP_TOO_SHORT));
        // An empty configured list falls back to the default list in the same way.
        assertEquals(CommandMessages.defaultList(CommandMessages.ADMIN_USAGE),
                configured.lines(CommandMessages.ADMIN_USAGE));
        // A key outside the known set is rejected rather than giving a blank line.
        assertThrows(IllegalArgumentException.class, () -> configured.line("messages.commands.clip.nope"));
    }

    @Test
    void recorderLinesCarryThePrefixAndTheirPlaceholders() {
        RecorderMessages defaults = RecorderMessages.defaults();
        // clipSaved returns styled runs, so ChatFormat.legacy flattens them into one string for
        // comparison.
        assertEquals("\u00a76Clip of Alex saved - click to watch", ChatFormat.legacy(defaults.clipSaved("Alex")));
        assertEquals("\u00a77Looking up replays for Steve...", defaults.replaysLookup("Steve"));

        RecorderMessages configured = RecorderMessages.fromSource(source(Map.of(
                "messages.prefix", "&8[RC] ",
                "messages.deathcam.killer", "&c{killer} got {victim} ({seconds}s)",
                "messages.deathcam.victim-click-label", "",
                "messages.replays.error", ""), Map.of()));
        // The configured prefix comes before the killer line, and the negative seconds value -5 is
        // shown as 0.
        assertEquals("\u00a78[RC] \u00a7cStoneKiller got Steve (0s)",
                ChatFormat.legacy(configured.deathKiller("Steve", "StoneKiller", -5L)));
        // The empty click label falls back to the default text, which still follows the configured
        // prefix.
        assertEquals("\u00a78[RC] \u00a76Watch your last 30 seconds",
                ChatFormat.legacy(configured.deathVictim("Steve", null, 30L)));
        // The empty error template falls back, leaving the prefix followed by the raw error text.
        assertEquals("\u00a78[RC] Lookup timed out", configured.replaysError("Lookup timed out"));
        // The fallback link line is the one sent without the prefix.
        assertEquals("\u00a76Died \u00a7ehttps://viewer.example/w/1",
                configured.deathFallbackLink("Died", "https://viewer.example/w/1"));
    }

    @Test
    void templatesSplitIntoStyledRunsAndPlaceholderValuesStayLiteral() {
        // {name} is filled with "&aBob", {missing} has no value and "&z" is not a style code.
        List<ChatFormat.Run> runs = ChatFormat.parse("&cHi &l{name}&r, &zok {missing}",
                Map.of("name", "&aBob"));
        // Three runs: red "Hi ", then red bold for the filled value, then everything after &r as
        // one reset run.
        assertEquals(3, runs.size());
        assertEquals("Hi ", runs.get(0).text());
        assertEquals('c', runs.get(0).color());
        // The substituted value's "&a" stays literal text and is not read as a colour.
        assertEquals("&aBob", runs.get(1).text());
        assertTrue(runs.get(1).bold());
        assertEquals(", &zok {missing}", runs.get(2).text());
        // legacy writes the colour again before bold for the second run. plain drops every style
        // code but keeps the literal "&" text.
        assertEquals("\u00a7cHi \u00a7c\u00a7l&aBob\u00a7r, &zok {missing}", ChatFormat.legacy(runs));
        assertEquals("Hi &aBob, &zok {missing}", ChatFormat.plain(runs));
    }
}
