package uk.co.pridenia.replaycore.lang;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The plugin-owned user-facing messages.
 *
 * <p>Every value has a path in the language file and ships default lines. A
 * value with several default lines is a list in the file; operators may edit
 * the wording, formatting, and lines without changing a Java string. Values
 * may use colour codes and {@code {placeholder}} tokens.
 */
public enum Lang {

    // ---- Common ---------------------------------------------------------

    PREFIX("prefix", false, "&8[&bReplayCore&8]&r "),

    /**
     * A true second argument makes send() put the PREFIX text before every line of the message.
     */
    NO_PERMISSION("common.no-permission", true, "&cYou do not have permission to do that."),

    PLAYERS_ONLY("common.players-only", true, "&cOnly players can run that."),

    /**
     * Operators override this under common.unknown-subcommand, so renaming the constant leaves the
     * file key unchanged.
     */
    CONSOLE_OR_PLAYER("common.unknown-subcommand", true, "&cUnknown option &f{input}&c. Try &f/rcsetup&c."),

    // ---- Setup ----------------------------------------------------------

    /** Banner shown while the server is installed but not yet connected. */
    SETUP_FIRST_RUN("setup.first-run-banner", false,
            "&8&m                                                            ",
            "&b ReplayCore is installed but not connected yet.",
            "&7 Two values connect this server, both on one panel page:",
            "&7   Panel -> Settings -> Connect a server -> Add this server.",
            "&7 Then either:",
            "&f   - run &b/rcsetup&f in-game or from console for a guided walk-through, or",
            "&f   - paste the two values into &bplugins/ReplayCore/config.yml&f and restart.",
            "&8&m                                                            "),

    SETUP_HEADER("setup.header", false, "&bReplayCore setup &8- &7{server}"),
    SETUP_STATUS_LINE("setup.status-line", false, " {state} &f{item} &8- &7{detail}"),
    /**
     * The escapes are a heavy check mark and a heavy ballot X. Being escapes, they do not depend
     * on the source file encoding.
     */
    SETUP_STATE_DONE("setup.state-done", false, "&a\u2714"),
    SETUP_STATE_MISSING("setup.state-missing", false, "&c\u2718"),

    SETUP_READY("setup.ready", true,
            "&aThis server is connected and recording. Nothing else to do."),

    /**
     * Several default lines make multiLine() true. The export then writes this message as a list
     * even after an operator cuts it to one line.
     */
    SETUP_NEXT_STEPS("setup.next-steps", false,
            "&7Set each missing value with &f/rcsetup set <field> <value>&7.",
            "&7Fields: &flicense-key&7 and &fserver-name&7. Both values are on the dashboard.",
            "&7Then &frestart the server&7 to start recording. Nothing else is required."),

    SETUP_SET_USAGE("setup.set-usage", true,
            "&cUsage: &f/rcsetup set <license-key|server-name> <value>"),

    SETUP_SET_SUCCESS("setup.set-success", true,
            "&aSaved &f{field}&a. Restart the server to apply it."),

    /** A rejected value: the field label and the reason. */
    SETUP_SET_INVALID("setup.set-invalid", true,
            "&cCould not set &f{field}&c: {reason}"),

    SETUP_REASON_EMPTY("setup.reason-empty", false, "the value cannot be empty"),
    SETUP_REASON_BAD_ID("setup.reason-bad-id", false, "use only letters, numbers, '-' and '_'"),
    SETUP_REASON_UNKNOWN_FIELD("setup.reason-unknown-field", false,
            "unknown field (use license-key or server-name)"),

    SETUP_RELOADED("setup.reloaded", true,
            "&aReloaded ReplayCore messages and menus. &7(Licence changes need a restart.)"),

    SETUP_RELOAD_FAILED("setup.reload-failed", true,
            "&cReload failed: {reason} &7(previous settings kept)."),

    // ---- Menu -----------------------------------------------------------

    MENU_USAGE("menu.usage", true, "&cUsage: &f/rcmenu <open <name> [page]|list|reload>"),

    MENU_OPENED("menu.opened", true, "&aOpened menu &f{menu}&a."),

    MENU_UNKNOWN("menu.unknown", true,
            "&cThere is no menu called &f{menu}&c. Try &f/rcmenu list&c."),

    MENU_LIST_HEADER("menu.list-header", true, "&bLoaded menus &8({count}):"),

    MENU_LIST_ENTRY("menu.list-entry", false, "&8 - &f{menu}"),

    MENU_RELOADED("menu.reloaded", true, "&aReloaded &f{count}&a menu(s)."),

    MENU_RELOAD_FAILED("menu.reload-failed", true,
            "&cMenu reload failed: {reason} &7(previously loaded menus kept)."),

    /**
     * This message is unprefixed, so send() and log() emit it exactly as it resolves.
     */
    MENU_UNKNOWN_ACTION("menu.unknown-action", false, "ignored an unknown menu action '{action}'");

    private final String path;
    private final boolean prefixed;
    private final List<String> defaultLines;

    /**
     * The varargs become the default lines in order. Passing no lines gives an empty default, and
     * render() then yields "".
     */
    Lang(String path, boolean prefixed, String... defaultLines) {
        this.path = path;
        this.prefixed = prefixed;
        // This list is read-only because pick() hands it straight to callers whenever nothing
        // overrides the message.
        this.defaultLines = Collections.unmodifiableList(Arrays.asList(defaultLines));
    }

    /** The language file path that overrides this message. */
    public String path() {
        return path;
    }

    /** Whether {@code send} prepends the plugin {@link #PREFIX} to each line. */
    public boolean prefixed() {
        return prefixed;
    }

    /** The default rendering, one entry per line. */
    public List<String> defaultLines() {
        return defaultLines;
    }

    /** Whether the message ships as several lines. */
    public boolean multiLine() {
        // This value decides how the export writes a message. A single-line message is written as
        // "text" and a multi-line one as "lines", whatever the current wording.
        return defaultLines.size() > 1;
    }
}
