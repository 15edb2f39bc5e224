/*
 * Runs the replays command for a player and delivers the replay list by one of two paths. One path
 * calls a ReplayBrowser directly; the other sends a CBOR request over an outgoing plugin-message
 * channel and decodes the CBOR reply arriving on an incoming one. handleCommand picks the path
 * from the parsed mode string and whether a browser was supplied. Both paths end in the current
 * ReplaysCallback, which by default prints a chat menu on the main thread through
 * MainThreadResultHandler and ReplayMessenger. setCallback can swap it, for instance for
 * LegacyReplaysGuiHandler, which implements the same interface. registerChannels must run before
 * proxy requests are sent or replies received.
 */
package uk.co.pridenia.replaycore.recorder.legacy.replays;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

import uk.co.pridenia.replaycore.internal.legacy.ReplayBrowser;
import uk.co.pridenia.replaycore.internal.legacy.ReplayBrowseResult;
import uk.co.pridenia.replaycore.internal.legacy.ReplayFormatter;
import uk.co.pridenia.replaycore.internal.legacy.ReplayListCommand;
import uk.co.pridenia.replaycore.internal.legacy.ReplayMenu;
import uk.co.pridenia.replaycore.internal.legacy.ReplaysCallback;
import uk.co.pridenia.replaycore.internal.legacy.ReplaysRequest;
import uk.co.pridenia.replaycore.internal.legacy.ReplaysResult;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;

public final class ReplayBrowseService implements PluginMessageListener {

    /** Default plugin-message channels for requests and results. */
    public static final String DEFAULT_OUTGOING_CHANNEL = "replaycore:rr";
    public static final String DEFAULT_INCOMING_CHANNEL = "replaycore:rs";

    private final JavaPlugin plugin;
    private final Executor executor;
    private final String outgoingChannel;
    private final String incomingChannel;
    /**
     * Sent inside every proxy request; null becomes empty.
     */
    private final String serverId;
    /**
     * May be null, in which case every command takes the plugin-message path.
     */
    private final ReplayBrowser replayBrowser;
    private final BrowseMode mode;
    private final String webUrlTemplate;
    private final RecorderMessages messages;
    /**
     * Read from executor threads, browse completion threads and onPluginMessageReceived, so
     * volatile makes a setCallback from another thread visible to them.
     */
    private volatile ReplaysCallback callback;

    private enum BrowseMode {
        AUTO,
        DIRECT,
        PROXY
    }

    public ReplayBrowseService(JavaPlugin plugin, Executor executor, String outgoingChannel, String incomingChannel, String serverId) {
        // With no browser, every command here goes through the proxy channels.
        this(plugin, executor, outgoingChannel, incomingChannel, serverId, null, "auto", null);
    }

    public ReplayBrowseService(JavaPlugin plugin, Executor executor, String outgoingChannel, String incomingChannel, String serverId, ReplayBrowser replayBrowser, String browseMode, String webUrlTemplate) {
        this(plugin, executor, outgoingChannel, incomingChannel, serverId, replayBrowser, browseMode, webUrlTemplate, RecorderMessages.defaults());
    }

    public ReplayBrowseService(JavaPlugin plugin, Executor executor, String outgoingChannel, String incomingChannel, String serverId, ReplayBrowser replayBrowser, String browseMode, String webUrlTemplate, RecorderMessages messages) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }
        if (executor == null) {
            throw new IllegalArgumentException("executor must not be null");
        }
        this.plugin = plugin;
        this.executor = executor;
        // Blank or whitespace-only values take the default; anything else is trimmed, e.g. "
        // replaycore:x " becomes "replaycore:x".
        this.outgoingChannel = firstNonBlank(outgoingChannel, DEFAULT_OUTGOING_CHANNEL);
        this.incomingChannel = firstNonBlank(incomingChannel, DEFAULT_INCOMING_CHANNEL);
        this.serverId = serverId == null ? "" : serverId;
        this.replayBrowser = replayBrowser;
        this.mode = parseMode(browseMode);
        this.webUrlTemplate = webUrlTemplate == null ? "" : webUrlTemplate.trim();
        this.messages = messages == null ? RecorderMessages.defaults() : messages;
        // The default callback gets the already trimmed template.
        this.callback = new MainThreadResultHandler(plugin, this.webUrlTemplate);
    }

    private static BrowseMode parseMode(String value) {
        if (value == null) {
            return BrowseMode.AUTO;
        }
        // Matching is trimmed and case-insensitive: " Direct " gives DIRECT, and any unknown value
        // such as "both" gives AUTO.
        String v = value.trim().toLowerCase(Locale.ROOT);
        if ("direct".equals(v)) return BrowseMode.DIRECT;
        if ("proxy".equals(v)) return BrowseMode.PROXY;
        return BrowseMode.AUTO;
    }

    private static String firstNonBlank(String value, String defaultValue) {
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public String getOutgoingChannel() {
        return outgoingChannel;
    }

    public String getIncomingChannel() {
        return incomingChannel;
    }

    /** Register the channels with the plugin messenger. */
    public void registerChannels() {
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, outgoingChannel);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, incomingChannel, this);
    }

    public void setCallback(ReplaysCallback callback) {
        // A null argument is ignored, so callback is never null when read.
        if (callback != null) {
            this.callback = callback;
        }
    }

    public ReplaysCallback getCallback() {
        return callback;
    }

    /**
     * True when the direct browser should be used instead of the proxy
     * plugin-message path: AUTO and DIRECT browse directly whenever a browser
     * is available; PROXY always uses plugin messages.
     */
    private boolean canBrowseDirect() {
        if (mode == BrowseMode.PROXY) {
            return false;
        }
        // DIRECT without a browser therefore takes the proxy path in handleCommand, just like
        // AUTO.
        return replayBrowser != null;
    }

    /**
     * Handle the replays command. Always returns true: the command is
     * either handled or rejected with a message.
     */
    public boolean handleCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.replaysOnlyPlayers());
            return true;
        }

        Player player = (Player) sender;
        // Only the first argument is passed to the permission check; it is null when no arguments
        // were given.
        String raw = args == null || args.length < 1 ? null : args[0];
        // Permission decisions are delegated to ReplayListCommand.canList, which can query any
        // node through this predicate over hasPermission.
        if (!ReplayListCommand.canList(new Predicate<String>() {
            @Override
            public boolean test(String node) {
                return player.hasPermission(node);
            }
        }, raw, player.getName())) {
            player.sendMessage(messages.replaysNoPermission());
            return true;
        }

        // Parsing uses the sender's name as well as the arguments; an invalid request is answered
        // with its error text in yellow.
        ReplayListCommand.ListRequest request = ReplayListCommand.parseWithSender(args, player.getName());
        if (!request.isValid()) {
            player.sendMessage(ChatColor.YELLOW + request.getError());
            return true;
        }

        // The lookup notice is sent before either path, so the player gets feedback while the
        // result is pending.
        player.sendMessage(messages.replaysLookup(request.getUsername()));

        final UUID playerId = player.getUniqueId();
        final String senderName = player.getName();

        if (canBrowseDirect()) {
            browseDirect(playerId, request.getUsername(), request.getPage());
            return true;
        }

        // The request is encoded and sent on the executor rather than on the command's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ReplaysRequest replaysRequest = new ReplaysRequest(
                        request.getUsername(),
                        request.getPage(),
                        playerId,
                        senderName,
                        serverId);
                // Sent through this player's connection; it only goes out once registerChannels
                // has registered the outgoing channel.
                player.sendPluginMessage(plugin, outgoingChannel, replaysRequest.toCbor());
            }
        });
        return true;
    }

    private void browseDirect(final UUID playerId, final String username, final int page) {
        // The callback is captured now, so a setCallback made before this browse completes does
        // not redirect its result.
        final ReplaysCallback cb = callback;
        replayBrowser.browse(username, page).whenComplete(new BiConsumer<ReplayBrowseResult, Throwable>() {
            @Override
            public void accept(ReplayBrowseResult listing, Throwable error) {
                if (error != null) {
                    // The player sees a generic message; the underlying cause goes only to the
                    // log.
                    cb.onError(playerId, username,
                            messages.replaysError("Could not load replays right now. Please try again shortly."));
                    plugin.getLogger().warning("Direct replay browse for " + username
                            + " failed: " + rootMessage(error));
                    return;
                }
                cb.onResult(playerId, username, page, listing);
            }
        });
    }

    private static String rootMessage(Throwable error) {
        Throwable root = error;
        // Follows the cause chain to its deepest throwable, stopping at a self-referencing cause.
        // For example, a CompletionException wrapping an IOException("timeout") yields "timeout".
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // When the root has no message, its simple class name is used instead, e.g.
        // "NullPointerException".
        return message == null ? root.getClass().getSimpleName() : message;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Other channels delivered to this listener are ignored.
        if (!incomingChannel.equals(channel)) {
            return;
        }

        ReplaysResult result;
        try {
            // Only runtime exceptions from decoding are caught; a malformed payload is logged and
            // dropped without telling the player.
            result = ReplaysResult.fromCbor(message);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Rejected malformed ReplayCore replays result: " + e.getMessage());
            return;
        }

        // Ignore results addressed to a different player.
        if (!result.getPlayerUuid().equals(player.getUniqueId())) {
            return;
        }

        // The callback is read once so both branches use the same instance.
        ReplaysCallback cb = this.callback;

        if (result.isSuccess()) {
            cb.onResult(result.getPlayerUuid(), result.getUsername(), result.getPage(), result.getListing());
        } else {
            // The remote reason is wrapped by replaysError before it reaches the callback.
            cb.onError(result.getPlayerUuid(), result.getUsername(), messages.replaysError(result.getReason()));
        }
    }

    /**
     * Default callback: renders results as chat messages on the main thread,
     * skipping players who are no longer online.
     */
    private static final class MainThreadResultHandler implements ReplaysCallback {
        /**
         * Used only to schedule tasks on the main thread.
         */
        private final JavaPlugin plugin;
        private final String webUrlTemplate;

        MainThreadResultHandler(JavaPlugin plugin, String webUrlTemplate) {
            this.plugin = plugin;
            this.webUrlTemplate = webUrlTemplate;
        }

        @Override
        public void onResult(final UUID playerId, final String username, final int page, final ReplayBrowseResult listing) {
            // The menu is formatted on whichever thread delivered the result; only sending is
            // moved to the main thread.
            final ReplayMenu menu = ReplayFormatter.buildMenu(username, page, listing, webUrlTemplate);
            runForPlayer(playerId, new Consumer<Player>() {
                @Override
                public void accept(Player player) {
                    ReplayMessenger.sendReplay(player, menu);
                }
            });
        }

        @Override
        public void onError(final UUID playerId, String username, final String message) {
            runForPlayer(playerId, new Consumer<Player>() {
                @Override
                public void accept(Player player) {
                    // Error text arrives already formatted by the service's messages and is shown
                    // in red.
                    player.sendMessage(ChatColor.RED + message);
                }
            });
        }

        private void runForPlayer(final UUID playerId, final Consumer<Player> action) {
            // Results may arrive off the main thread; run the action on it.
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    Player player = Bukkit.getPlayer(playerId);
                    // Players who logged off before the task ran are skipped silently.
                    if (player == null) {
                        return;
                    }
                    action.accept(player);
                }
            });
        }
    }

    // -- Component-based replay messenger --
    //
    // Headline in aqua, one line per replay with an OPEN_URL click + hover,
    // footer in yellow that runs its command when clicked.

    static final class ReplayMessenger {
        /**
         * Private constructor: the class exists only for its static methods.
         */
        private ReplayMessenger() {
        }

        static void sendReplay(Player player, ReplayMenu menu) {
            // Header line.
            player.spigot().sendMessage(coloredComponent(menu.getHeader(), net.md_5.bungee.api.ChatColor.AQUA));

            // One line per replay entry.
            for (ReplayMenu.ReplayMenuEntry entry : menu.getEntries()) {
                // Each entry is sent as its own chat message, so every line can carry its own
                // click and hover.
                TextComponent line = new TextComponent(entry.getText());
                line.setColor(net.md_5.bungee.api.ChatColor.GRAY);

                // A null URL leaves the line without a click action, but the hover text is still
                // attached.
                if (entry.getUrl() != null) {
                    line.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, entry.getUrl()));
                }

                line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(entry.getHover()).create()));

                player.spigot().sendMessage(line);
            }

            // Footer line.
            if (menu.getFooter() != null) {
                TextComponent nav = new TextComponent(menu.getFooter());
                nav.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
                if (menu.getFooterCommand() != null) {
                    // RUN_COMMAND makes the client run the footer command as the player when the
                    // line is clicked.
                    nav.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, menu.getFooterCommand()));
                }
                player.spigot().sendMessage(nav);
            }
        }

        /**
         * Colours the whole component with one bungee colour rather than a legacy code prefix.
         */
        private static TextComponent coloredComponent(String text, net.md_5.bungee.api.ChatColor color) {
            TextComponent c = new TextComponent(text);
            c.setColor(color);
            return c;
        }
    }
}
