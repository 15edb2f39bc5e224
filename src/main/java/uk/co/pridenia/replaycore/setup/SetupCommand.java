/*
 * Runs the admin setup command and its tab completion. Every command first checks the
 * replaycore.admin permission, then dispatches on its first argument, falling back to status when
 * no argument is given. Status renders the FrontOfHouse SetupState checklist with a done or
 * missing marker on each item. Reload asks FrontOfHouse to reload and reports any runtime failure.
 * Set writes one whitelisted scalar into the config file through ConfigEditor. All text shown to
 * the player goes through LangManager, with values filled in by Placeholders tokens.
 */
package uk.co.pridenia.replaycore.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import uk.co.pridenia.replaycore.config.ConfigEditor;
import uk.co.pridenia.replaycore.fronthouse.FrontOfHouse;
import uk.co.pridenia.replaycore.lang.Lang;
import uk.co.pridenia.replaycore.lang.LangManager;
import uk.co.pridenia.replaycore.text.Placeholders;

/**
 * The in-game setup commands. These show the configuration checklist, reload the files, and change
 * only the handful of supported first-run values.
 */
public final class SetupCommand implements CommandExecutor, TabCompleter {

    /**
     * This list whitelists the keys that set accepts and that completion offers. The entries are
     * lowercase because the input is lowercased before the contains check.
     */
    private static final List<String> FIELDS = Arrays.asList("license-key", "server-name");
    private static final List<String> SUBCOMMANDS = Arrays.asList("status", "set", "reload");

    private final FrontOfHouse frontOfHouse;

    public SetupCommand(final FrontOfHouse frontOfHouse) {
        this.frontOfHouse = frontOfHouse;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        final LangManager lang = frontOfHouse.lang();
        if (!sender.hasPermission("replaycore.admin")) {
            lang.send(sender, Lang.NO_PERMISSION);
            return true;
        }
        // Lowercasing lets "STATUS" and "status" select the same branch.
        final String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        if (sub.equals("status")) {
            showStatus(sender, lang);
        } else if (sub.equals("reload")) {
            reload(sender, lang);
        } else if (sub.equals("set")) {
            set(sender, lang, args);
        } else {
            lang.send(sender, Lang.CONSOLE_OR_PLAYER, Placeholders.of("input", args[0]));
        }
        // Returning true on every path stops Bukkit from also printing the command's usage text.
        return true;
    }

    private void showStatus(final CommandSender sender, final LangManager lang) {
        final SetupState state = frontOfHouse.state();
        lang.send(sender, Lang.SETUP_HEADER, Placeholders.of("server", frontOfHouse.serverName()));
        for (final SetupState.Item item : state.items()) {
            // The marker is rendered to a plain string first so it can be inserted into the status
            // line as the {state} token.
            final String stateIcon =
                    lang.render(item.configured() ? Lang.SETUP_STATE_DONE : Lang.SETUP_STATE_MISSING,
                            sender, Placeholders.none());
            lang.send(sender, Lang.SETUP_STATUS_LINE,
                    Placeholders.of("state", stateIcon)
                            .and("item", item.field())
                            .and("detail", item.detail()));
        }
        lang.send(sender, state.ready() ? Lang.SETUP_READY : Lang.SETUP_NEXT_STEPS);
    }

    private void reload(final CommandSender sender, final LangManager lang) {
        try {
            frontOfHouse.reload();
            lang.send(sender, Lang.SETUP_RELOADED);
        } catch (final RuntimeException failure) {
            lang.send(sender, Lang.SETUP_RELOAD_FAILED,
                    Placeholders.of("reason", describe(failure)));
        }
    }

    private void set(final CommandSender sender, final LangManager lang, final String[] args) {
        // A field and a value are both required, so "set server-name" with no value only shows the
        // usage text.
        if (args.length < 3) {
            lang.send(sender, Lang.SETUP_SET_USAGE);
            return;
        }
        final String field = args[1].toLowerCase();
        if (!FIELDS.contains(field)) {
            invalid(sender, lang, args[1], Lang.SETUP_REASON_UNKNOWN_FIELD);
            return;
        }

        // A server name may contain spaces: "set server-name My Lobby" joins everything from index
        // 2 into "My Lobby". The license-key takes only args[2], so any later words are dropped.
        final String value = field.equals("server-name") ? join(args, 2) : args[2];
        // A value made only of whitespace is rejected before the file is touched.
        if (value.trim().isEmpty()) {
            invalid(sender, lang, field, Lang.SETUP_REASON_EMPTY);
            return;
        }

        try {
            ConfigEditor.setScalar(frontOfHouse.configFile().toPath(), field, value);
            lang.send(sender, Lang.SETUP_SET_SUCCESS, Placeholders.of("field", field));
        } catch (final IOException | IllegalArgumentException failure) {
            lang.send(sender, Lang.SETUP_SET_INVALID,
                    Placeholders.of("field", field).and("reason", describe(failure)));
        }
    }

    private void invalid(final CommandSender sender, final LangManager lang, final String field,
                         final Lang reasonKey) {
        final String reason = lang.render(reasonKey, sender, Placeholders.none());
        lang.send(sender, Lang.SETUP_SET_INVALID,
                Placeholders.of("field", field).and("reason", reason));
    }

    /**
     * When the exception has a null or empty message, its simple class name is used instead, for
     * example "NullPointerException".
     */
    private static String describe(final Throwable failure) {
        final String message = failure.getMessage();
        return message == null || message.isEmpty() ? failure.getClass().getSimpleName() : message;
    }

    /**
     * The arguments are joined with single spaces and no trailing space. For example,
     * {"set","server-name","My","Lobby"} joined from 2 gives "My Lobby".
     */
    private static String join(final String[] args, final int from) {
        final StringBuilder out = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (i > from) {
                out.append(' ');
            }
            out.append(args[i]);
        }
        return out.toString();
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias,
                                      final String[] args) {
        // A sender without the permission gets no suggestions at all.
        if (!sender.hasPermission("replaycore.admin")) {
            return new ArrayList<String>();
        }
        if (args.length == 1) {
            return prefixed(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            return prefixed(FIELDS, args[1]);
        }
        return new ArrayList<String>();
    }

    /**
     * Matching is a case-insensitive prefix test, and each option comes back in its original case.
     * Typing "s" on the subcommands gives status and set, and empty input matches every option.
     */
    private static List<String> prefixed(final List<String> options, final String typed) {
        final String lower = typed.toLowerCase();
        final List<String> out = new ArrayList<String>();
        for (final String option : options) {
            if (option.toLowerCase().startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }
}
