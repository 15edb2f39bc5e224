/*
 * Routes the /rcmenu subcommands to MenuManager and reports each outcome through the language
 * manager. onCommand lower-cases the first argument and dispatches only when the argument count
 * fits that subcommand, so "list extra" falls through to the usage message. Opening requires a
 * player sender, and reloading requires the admin permission. Tab completion draws on the same
 * subcommand list and the manager's loaded menu IDs, filtered by a case-insensitive prefix.
 */
package uk.co.pridenia.replaycore.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.fronthouse.FrontOfHouse;
import uk.co.pridenia.replaycore.lang.Lang;
import uk.co.pridenia.replaycore.lang.LangManager;
import uk.co.pridenia.replaycore.text.Placeholders;

/**
 * The {@code /rcmenu} command: {@code open <name> [page]} opens a menu for the player running it,
 * {@code list} shows the loaded menus and {@code reload} re-reads the menu files. Anything else
 * shows the usage line.
 */
public final class MenuCommand implements CommandExecutor, TabCompleter {

    /**
     * Offered as first-argument completions in this order.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("open", "list", "reload");

    private final FrontOfHouse frontOfHouse;
    private final MenuManager menus;

    public MenuCommand(FrontOfHouse frontOfHouse, MenuManager menus) {
        this.frontOfHouse = frontOfHouse;
        this.menus = menus;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        LangManager lang = frontOfHouse.lang();
        // With no arguments the subcommand is "", which matches no branch and so shows the usage
        // line.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // open takes the menu name plus an optional page, so two or three arguments; four or more
        // show usage.
        if (sub.equals("open") && args.length >= 2 && args.length <= 3) {
            open(sender, lang, args);
        } else if (sub.equals("list") && args.length == 1) {
            list(sender, lang);
        } else if (sub.equals("reload") && args.length == 1) {
            reload(sender, lang);
        } else {
            lang.send(sender, Lang.MENU_USAGE);
        }
        // Every path has already sent its own message.
        return true;
    }

    private void open(CommandSender sender, LangManager lang, String[] args) {
        if (!(sender instanceof Player)) {
            lang.send(sender, Lang.PLAYERS_ONLY);
            return;
        }
        // The page is typed 1-based and opened 0-based; rendering clamps it into range.
        int page = 0;
        if (args.length == 3) {
            try {
                // Page "2" becomes index 1, while "0" gives -1 and is passed on unchanged; a
                // non-number, or one too large for an int, throws and shows usage instead.
                page = Integer.parseInt(args[2]) - 1;
            } catch (NumberFormatException notANumber) {
                lang.send(sender, Lang.MENU_USAGE);
                return;
            }
        }
        String id = args[1];
        // A false result is reported as an unknown menu, echoing the ID exactly as typed.
        if (menus.open((Player) sender, id, page)) {
            lang.send(sender, Lang.MENU_OPENED, Placeholders.of("menu", id));
        } else {
            lang.send(sender, Lang.MENU_UNKNOWN, Placeholders.of("menu", id));
        }
    }

    private void list(CommandSender sender, LangManager lang) {
        List<String> ids = menus.menuIds();
        // The header's count is the size of the same list printed below, so with no menus only the
        // header is sent.
        lang.send(sender, Lang.MENU_LIST_HEADER, Placeholders.of("count", ids.size()));
        for (String id : ids) {
            lang.send(sender, Lang.MENU_LIST_ENTRY, Placeholders.of("menu", id));
        }
    }

    private void reload(CommandSender sender, LangManager lang) {
        // Reloading rewrites what every player sees, so it takes the same permission as
        // /rcsetup reload.
        if (!sender.hasPermission("replaycore.admin")) {
            lang.send(sender, Lang.NO_PERMISSION);
            return;
        }
        try {
            menus.load();
            // The count is read after load returns, so it reflects the freshly loaded menus.
            lang.send(sender, Lang.MENU_RELOADED, Placeholders.of("count", menus.menuIds().size()));
        } catch (RuntimeException failure) {
            // A failure with a null or empty message is reported by its exception's simple class
            // name, for example IllegalStateException.
            String message = failure.getMessage();
            lang.send(sender, Lang.MENU_RELOAD_FAILED, Placeholders.of("reason",
                    message == null || message.isEmpty() ? failure.getClass().getSimpleName() : message));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return prefixed(SUBCOMMANDS, args[0]);
        }
        // Menu names are suggested only as the argument after "open".
        if (args.length == 2 && args[0].equalsIgnoreCase("open")) {
            return prefixed(menus.menuIds(), args[1]);
        }
        // An empty mutable list rather than null, meaning no suggestions.
        return new ArrayList<>();
    }

    private static List<String> prefixed(List<String> options, String typed) {
        // Matching ignores case but keeps each option's original case; an empty typed string
        // matches every option.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }
}
