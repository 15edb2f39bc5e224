/*
 * Handles the replay-list command and delivers its results. onCommand checks permission and
 * arguments and then picks a route. It queries ReplayQueryService directly when the mode is not
 * PROXY and a service exists. Otherwise it sends a CBOR ReplayRequest on the request channel, and
 * the reply arrives as a ReplaysResult on the result channel. Both routes hand results to
 * resultListener, which by default formats a chat list and hops to the player's thread before
 * sending. registerChannels must run before the plugin-message route can send or receive.
 */
package uk.co.pridenia.replaycore.recorder.modern.replays;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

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

import uk.co.pridenia.replaycore.internal.modern.ListCommand;
import uk.co.pridenia.replaycore.internal.modern.ReplayCallback;
import uk.co.pridenia.replaycore.internal.modern.ReplayFormatter;
import uk.co.pridenia.replaycore.internal.modern.ReplayListMessage;
import uk.co.pridenia.replaycore.internal.modern.ReplayListResult;
import uk.co.pridenia.replaycore.internal.modern.ReplayQueryService;
import uk.co.pridenia.replaycore.internal.modern.ReplayRequest;
import uk.co.pridenia.replaycore.internal.modern.ReplaysResult;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskSchedulerFactory;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;

public final class ReplaysCommandHandler implements PluginMessageListener {

    public static final String REPLAYS_REQUEST_CHANNEL = "replaycore:replays_request";
    public static final String REPLAYS_RESULT_CHANNEL = "replaycore:replays_result";

    private final JavaPlugin plugin;
    private final String requestChannel;
    private final String resultChannel;
    private final String serverName;
    private final ReplayQueryService queryService;
    private final ReplaysMode mode;
    private final String webUrlTemplate;
    private final RecorderMessages messages;

    /**
     * Volatile because resolveScheduler may fill it in lazily from whatever thread delivers a
     * result.
     */
    private volatile TaskScheduler scheduler;
    /**
     * Set in the constructor, and setResultListener refuses null, so this is never null.
     */
    private volatile ReplayCallback resultListener;
    public ReplaysCommandHandler(
            JavaPlugin plugin,
            String requestChannel,
            String resultChannel,
            String serverName
    ) {
        // Without a query service, every command takes the plugin-message route.
        this(plugin, requestChannel, resultChannel, serverName, null, "auto", null);
    }

    public ReplaysCommandHandler(
            JavaPlugin plugin,
            String requestChannel,
            String resultChannel,
            String serverName,
            ReplayQueryService queryService,
            String mode,
            String webUrlTemplate
    ) {
        this(plugin, requestChannel, resultChannel, serverName, queryService,
                mode, webUrlTemplate, null);
    }

    public ReplaysCommandHandler(
            JavaPlugin plugin,
            String requestChannel,
            String resultChannel,
            String serverName,
            ReplayQueryService queryService,
            String mode,
            String webUrlTemplate,
            TaskScheduler scheduler
    ) {
        this(plugin, requestChannel, resultChannel, serverName, queryService,
                mode, webUrlTemplate, scheduler, RecorderMessages.defaults());
    }

    public ReplaysCommandHandler(
            JavaPlugin plugin,
            String requestChannel,
            String resultChannel,
            String serverName,
            ReplayQueryService queryService,
            String mode,
            String webUrlTemplate,
            TaskScheduler scheduler,
            RecorderMessages messages
    ) {
        this.plugin = plugin;
        // Blank or null channel names fall back to the shared default channel ids.
        this.requestChannel =
                requestChannel == null || requestChannel.trim().isEmpty()
                        ? REPLAYS_REQUEST_CHANNEL
                        : requestChannel;
        this.resultChannel =
                resultChannel == null || resultChannel.trim().isEmpty()
                        ? REPLAYS_RESULT_CHANNEL
                        : resultChannel;
        this.serverName = serverName == null ? "" : serverName;
        this.queryService = queryService;
        this.mode = parseMode(mode);
        this.webUrlTemplate = webUrlTemplate == null ? "" : webUrlTemplate.trim();
        this.scheduler = scheduler;
        this.messages = messages == null ? RecorderMessages.defaults() : messages;
        // The default listener gets a method reference instead of the scheduler itself, so a
        // scheduler can be created lazily after construction.
        this.resultListener = new ServerThreadReplyHandler(
                plugin,
                this.webUrlTemplate,
                this::resolveScheduler
        );
    }

    // Lazily creates a scheduler when none was supplied.
    private TaskScheduler resolveScheduler() {
        TaskScheduler currentScheduler = scheduler;
        if (currentScheduler == null) {
            // The first call builds a platform scheduler from the server and caches it for later
            // calls.
            currentScheduler = TaskSchedulerFactory.create(plugin.getServer());
            scheduler = currentScheduler;
        }
        return currentScheduler;
    }

    private static ReplaysMode parseMode(String mode) {
        if (mode == null) {
            return ReplaysMode.AUTO;
        }
        // Case and surrounding spaces are ignored, so " Proxy " selects PROXY. Unknown values fall
        // back to AUTO.
        String normalizedMode = mode.trim().toLowerCase(Locale.ROOT);
        switch (normalizedMode) {
            case "direct":
                return ReplaysMode.DIRECT;
            case "proxy":
                return ReplaysMode.PROXY;
            case "auto":
            default:
                return ReplaysMode.AUTO;
        }
    }

    public void registerChannels() {
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(
                plugin,
                requestChannel
        );
        plugin.getServer().getMessenger().registerIncomingPluginChannel(
                plugin,
                resultChannel,
                this
        );
    }

    public void setResultListener(ReplayCallback listener) {
        if (listener != null) {
            this.resultListener = listener;
        }
    }

    public ReplayCallback getResultListener() {
        return resultListener;
    }

    /**
     * AUTO and DIRECT behave the same: both use the query service whenever it exists. Example:
     * "direct" with a null service still sends a plugin message, while "proxy" never queries
     * directly, even with a service.
     */
    private boolean usesDirectMode() {
        if (mode == ReplaysMode.PROXY) {
            return false;
        }
        return queryService != null;
    }

    /**
     * Always returns true, so the server never prints the command's usage text. Every failure is
     * reported to the sender instead.
     */
    public boolean onCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.replaysOnlyPlayers());
            return true;
        }

        Player player = (Player) sender;
        String argument = args != null && args.length >= 1 ? args[0] : null;
        // The permission check sees the raw first argument before parsing, presumably so that
        // looking up another name can require a different permission than looking up oneself.
        if (!ListCommand.hasListPermission(player::hasPermission, argument, player.getName())) {
            player.sendMessage(messages.replaysNoPermission());
            return true;
        }
        ListCommand.ListArgs parsedArgs =
                ListCommand.parseArgsWithDefault(args, player.getName());
        if (!parsedArgs.isValid()) {
            player.sendMessage(ChatColor.YELLOW + parsedArgs.getError());
            return true;
        }

        // The lookup notice is sent before the request, because the reply comes back
        // asynchronously.
        player.sendMessage(messages.replaysLookup(parsedArgs.getUsername()));
        if (usesDirectMode()) {
            requestReplays(
                    player.getUniqueId(),
                    parsedArgs.getUsername(),
                    parsedArgs.getPage()
            );
        } else {
            ReplayRequest request = new ReplayRequest(
                    parsedArgs.getUsername(),
                    parsedArgs.getPage(),
                    player.getUniqueId(),
                    player.getName(),
                    serverName
            );
            player.sendPluginMessage(
                    plugin,
                    requestChannel,
                    request.toCbor()
            );
        }
        return true;
    }

    private void requestReplays(
            final UUID playerUuid,
            final String lookupUsername,
            final int requestedPage
    ) {
        // Captured now, so a later setResultListener does not redirect a request that is already
        // in flight.
        final ReplayCallback listener = resultListener;
        queryService.fetchReplays(lookupUsername, requestedPage)
                .whenComplete((listing, error) -> {
                    if (error != null) {
                        // The player gets a generic message while the log gets the root cause.
                        listener.onError(
                                playerUuid,
                                lookupUsername,
                                messages.replaysError(
                                        "Could not load replays right now. Please try again shortly."
                                )
                        );
                        plugin.getSLF4JLogger().warn(
                                "Direct replay browse for {} failed: {}",
                                lookupUsername,
                                rootMessage(error)
                        );
                    } else {
                        listener.onResult(
                                playerUuid,
                                lookupUsername,
                                requestedPage,
                                listing
                        );
                    }
                });
    }

    /**
     * Walks the cause chain to its innermost cause and stops at a cause that points to itself.
     * Example: a CompletionException wrapping an IOException with message "timeout" yields
     * "timeout". A cause with a null message yields its class's simple name.
     */
    private static String rootMessage(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return message == null ? root.getClass().getSimpleName() : message;
    }

    @Override
    public void onPluginMessageReceived(
            String channel,
            Player receivingPlayer,
            byte[] data
    ) {
        if (!resultChannel.equals(channel)) {
            return;
        }

        ReplaysResult result;
        try {
            // Decoding failures are logged and the message is dropped, so bad data never reaches
            // the listener.
            result = ReplaysResult.fromCbor(data);
        } catch (RuntimeException e) {
            plugin.getSLF4JLogger().warn(
                    "Rejected malformed ReplayCore replays result: {}",
                    e.getMessage()
            );
            return;
        }
        // A result is delivered only when it names the same player whose connection carried it.
        if (!result.getPlayerUuid().equals(receivingPlayer.getUniqueId())) {
            return;
        }

        final ReplayCallback listener = resultListener;
        if (result.isSuccess()) {
            listener.onResult(
                    result.getPlayerUuid(),
                    result.getUsername(),
                    result.getPage(),
                    result.getListing()
            );
        } else {
            listener.onError(
                    result.getPlayerUuid(),
                    result.getUsername(),
                    messages.replaysError(result.getReason())
            );
        }
    }

    /**
     * The default listener turns results into chat output. It builds the message on the calling
     * thread, then sends it on the player's thread.
     */
    private static final class ServerThreadReplyHandler implements ReplayCallback {

        private final JavaPlugin plugin;
        private final String webUrlTemplate;
        private final Supplier<TaskScheduler> schedulerSupplier;

        ServerThreadReplyHandler(
                JavaPlugin plugin,
                String webUrlTemplate,
                Supplier<TaskScheduler> schedulerSupplier
        ) {
            this.plugin = plugin;
            this.webUrlTemplate = webUrlTemplate;
            this.schedulerSupplier = schedulerSupplier;
        }

        @Override
        public void onResult(
                UUID playerUuid,
                String username,
                int page,
                ReplayListResult listing
        ) {
            // Formatting happens before the thread hop, so only the sending runs on the server
            // thread.
            final ReplayListMessage message = ReplayFormatter.buildListMessage(
                    username,
                    page,
                    listing,
                    webUrlTemplate
            );
            runOnServerThread(playerUuid, player ->
                    ReplayMessageSender.sendReplayList(player, message)
            );
        }

        @Override
        public void onError(
                UUID playerUuid,
                String username,
                String errorMessage
        ) {
            runOnServerThread(playerUuid, player ->
                    player.sendMessage(ChatColor.RED + errorMessage)
            );
        }

        // Hops to the global thread, then to the player's own thread before running the action.
        private void runOnServerThread(
                final UUID playerUuid,
                final Consumer<Player> action
        ) {
            // Resolved once per call, so both hops use the same scheduler.
            final TaskScheduler taskScheduler = schedulerSupplier.get();
            taskScheduler.runNow(plugin, () -> {
                // Each hop looks the player up again by UUID, because they may leave at any point
                // in between. A missing player silently drops the output.
                final Player player = Bukkit.getPlayer(playerUuid);
                if (player == null) {
                    return;
                }

                taskScheduler.runForEntity(plugin, player, () -> {
                    Player currentPlayer = Bukkit.getPlayer(playerUuid);
                    if (currentPlayer == null) {
                        return;
                    }
                    action.accept(currentPlayer);
                });
            });
        }
    }

    static final class ReplayMessageSender {

        private ReplayMessageSender() {
        }

        /**
         * Sends the aqua header, then one grey line per entry, then an optional yellow pagination
         * bar. Entry clicks open a URL only when one exists, but a hover text is always attached.
         * The bar runs its command only when a command is given.
         */
        static void sendReplayList(Player player, ReplayListMessage message) {
            player.spigot().sendMessage(
                    coloredComponent(message.getHeader(), net.md_5.bungee.api.ChatColor.AQUA)
            );

            for (ReplayListMessage.ReplayEntry e : message.getEntries()) {
                TextComponent component = new TextComponent(e.getText());
                component.setColor(net.md_5.bungee.api.ChatColor.GRAY);
                if (e.getUrl() != null) {
                    component.setClickEvent(
                            new ClickEvent(ClickEvent.Action.OPEN_URL, e.getUrl())
                    );
                }
                component.setHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(e.getHoverText()).create()
                ));
                player.spigot().sendMessage(component);
            }

            if (message.getPaginationText() != null) {
                TextComponent paginationBar =
                        new TextComponent(message.getPaginationText());
                paginationBar.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
                if (message.getPaginationCommand() != null) {
                    paginationBar.setClickEvent(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND,
                            message.getPaginationCommand()
                    ));
                }
                player.spigot().sendMessage(paginationBar);
            }
        }

        private static TextComponent coloredComponent(
                String text,
                net.md_5.bungee.api.ChatColor color
        ) {
            TextComponent component = new TextComponent(text);
            component.setColor(color);
            return component;
        }
    }

    /**
     * Parsed from the mode string. Only PROXY changes routing, since AUTO and DIRECT are treated
     * the same.
     */
    private enum ReplaysMode {

        AUTO,

        DIRECT,

        PROXY
    }
}
