/*
 * Pins the pure rules used at start and by /rcsetup set. PlatformRouter picks a runtime class from
 * server capabilities, parses version strings into three ints and splits them into modern bands.
 * ConfigEditor.setScalar rewrites one top-level scalar in config.yml in place. The config tests
 * compare the whole file text, so any change to comments, nesting, order or the final newline
 * shows up.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.pridenia.replaycore.PlatformRouter.Capabilities;
import uk.co.pridenia.replaycore.PlatformRouter.ModernBand;
import uk.co.pridenia.replaycore.config.ConfigEditor;

/** The rules the start and {@code /rcsetup set} rest on: lane routing, version bands, config editing. */
class RulesTest {

    @TempDir
    Path dir;

    @Test
    void foliaOrFlattenedServersGetTheModernLaneOthersTheLegacyOne() {
        // Either boolean set selects the modern class. With both false the legacy class is chosen,
        // here for version 1.12.2.
        assertEquals(PlatformRouter.MODERN_RUNTIME_CLASS,
                PlatformRouter.selectRuntimeClassName(new Capabilities(true, false)));
        assertEquals(PlatformRouter.MODERN_RUNTIME_CLASS,
                PlatformRouter.selectRuntimeClassName(new Capabilities(false, true)));
        assertEquals(PlatformRouter.LEGACY_RUNTIME_CLASS,
                PlatformRouter.selectRuntimeClassName(new Capabilities(false, false, 1, 12, 2)));
    }

    @Test
    void versionParsingDropsTheSuffixAndZeroFillsWhatItCannotRead() {
        // Everything from the first '-' is ignored and a missing patch becomes 0. A part that is
        // not a number turns into 0 together with the parts after it, so 1.x.3 gives 1, 0, 0; null
        // gives all zeros.
        assertArrayEquals(new int[] {1, 21, 4}, PlatformRouter.parseMinecraftVersion("1.21.4-R0.1-SNAPSHOT"));
        assertArrayEquals(new int[] {1, 21, 0}, PlatformRouter.parseMinecraftVersion("1.21"));
        assertArrayEquals(new int[] {1, 0, 0}, PlatformRouter.parseMinecraftVersion("1.x.3"));
        assertArrayEquals(new int[] {0, 0, 0}, PlatformRouter.parseMinecraftVersion(null));
    }

    @Test
    void bandsSplitAt1216AndAtMajor26() {
        // 0.0.0, which is what unreadable versions parse to, falls in MODERN_A. MODERN_B starts at
        // 1.21.6 (1.21.5 is still A) and runs through major 25; major 26 begins MODERN_C.
        assertEquals(ModernBand.MODERN_A, band(0, 0, 0));
        assertEquals(ModernBand.MODERN_A, band(1, 20, 6));
        assertEquals(ModernBand.MODERN_A, band(1, 21, 5));
        assertEquals(ModernBand.MODERN_B, band(1, 21, 6));
        assertEquals(ModernBand.MODERN_B, band(25, 0, 0));
        assertEquals(ModernBand.MODERN_C, band(26, 0, 0));
    }

    private static ModernBand band(final int major, final int minor, final int patch) {
        // The two flags are fixed at false and true so that only the version varies between cases.
        return PlatformRouter.selectModernBand(new Capabilities(false, true, major, minor, patch));
    }

    @Test
    void setScalarChangesOneLineAndKeepsEverythingElse() throws Exception {
        // The starting file has a leading comment, a quoted empty value, an inline comment after a
        // plain value, a nested key of the same name and no final newline.
        final Path config = Files.writeString(dir.resolve("config.yml"), "# Connects this server.\n"
                + "license-key: ''\n"
                + "server-name: old # shown in /rcsetup\n"
                + "nested:\n"
                + "  server-name: inner\n"
                + "update-notify: true");
        // The value is written single-quoted with its apostrophe doubled, so the '#1' inside it is
        // not read as a comment. The inline comment after it is kept and the nested server-name is
        // left alone.
        ConfigEditor.setScalar(config, "server-name", "It's #1");
        // A key that is absent is appended at the end, after a newline is added to the last line,
        // which had none.
        ConfigEditor.setScalar(config, "server-id", "hub");
        assertEquals("# Connects this server.\n"
                + "license-key: ''\n"
                + "server-name: 'It''s #1' # shown in /rcsetup\n"
                + "nested:\n"
                + "  server-name: inner\n"
                + "update-notify: true\n"
                + "server-id: 'hub'\n", Files.readString(config));

        final Path created = dir.resolve("fresh/config.yml");
        // A missing file is created along with its parent folder, and it holds just the one line.
        ConfigEditor.setScalar(created, "server-name", "Lobby");
        assertEquals("server-name: 'Lobby'\n", Files.readString(created));
    }

    @Test
    void setScalarKeepsTheCommentAfterAnApostropheInAPlainValue() throws Exception {
        // The apostrophe in a plain value does not open a quoted string, so the ' # shown' comment
        // is found and kept across both rewrites.
        final Path config = Files.writeString(dir.resolve("config.yml"), "server-name: It's old # shown\n");
        ConfigEditor.setScalar(config, "server-name", "It's #1");
        ConfigEditor.setScalar(config, "server-name", "It's #2");
        assertEquals("server-name: 'It''s #2' # shown\n", Files.readString(config));
    }

    @Test
    void setScalarRefusesWhatItCannotWriteAsOneValue() throws Exception {
        // The keys hold a block map, a block list and a flow list; with a dotted key and a value
        // containing a line break, these make five cases that must each throw
        // IllegalArgumentException.
        final String text = "nested:\n  child: 1\nlist:\n- a\nflow: [1, 2]\n";
        final Path config = Files.writeString(dir.resolve("config.yml"), text);
        for (final String[] refused : new String[][] {
                {"nested", "x"}, {"list", "x"}, {"flow", "x"}, {"a.b", "x"}, {"server-name", "two\nlines"}}) {
            assertThrows(IllegalArgumentException.class,
                    () -> ConfigEditor.setScalar(config, refused[0], refused[1]), refused[0]);
        }
        // The text is unchanged after all five refusals, so a refused call writes nothing.
        assertEquals(text, Files.readString(config));
    }
}
