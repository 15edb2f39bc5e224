// Stand-in of the Paper server for this project's tests and runs: the host's part, kept plain.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A Paper 1.21.4 (or, booted legacy, 1.8.8) server reduced to what the plug-in needs: it boots in a
 * folder with its main world {@code world} loaded, loads a plug-in
 * from the plugin.yml its class loader finds, enables and disables it, routes commands with
 * permission checks, keeps players and their inventories, and runs scheduled tasks when
 * {@link #tick(int)} is called. Every log line (FINE and up) is kept for {@link #log()}.
 */
public final class StandInServer implements Server {

    /** What {@link #getBukkitVersion()} reports. */
    public static final String BUKKIT_VERSION = "1.21.4-R0.1-SNAPSHOT";
    /** What a legacy (pre-1.13) server's {@link #getBukkitVersion()} reports. */
    public static final String LEGACY_BUKKIT_VERSION = "1.8.8-R0.1-SNAPSHOT";
    /** The server-name a fresh server.properties holds. */
    public static final String SERVER_NAME = "Unknown Server";
    /** The motd a fresh server.properties holds. */
    public static final String MOTD = "A Minecraft Server";

    private final File folder;
    private final String bukkitVersion;
    private final Logger logger;
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final StandInRegionSchedulers regionSchedulers;
    /** The thread that booted the server; with the thread running a tick, it counts as the main thread. */
    private final Thread bootThread = Thread.currentThread();
    private final StandInServices services = new StandInServices();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permissions declared in loaded plugin.yml files: name to its mapping. */
    private final Map<String, Map<?, ?>> permissions = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /** Loaded worlds by name, in load order; the main world {@code world} is loaded at boot. */
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Keyed boss bars, in creation order. */
    private final List<KeyedBossBar> bossBars = new CopyOnWriteArrayList<>();
    private final StandInConsole console = new StandInConsole(this);
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInScoreboard scoreboards = new StandInScoreboard();
    /** The durations of the last 100 ticks run, in nanoseconds, as a ring. */
    private final long[] tickTimes = new long[100];
    private int tickCount;
    private volatile Consumer<String> output = line -> { };

    private StandInServer(final File folder, final String bukkitVersion) {
        this.folder = folder;
        this.bukkitVersion = bukkitVersion;
        this.logger = newLogger("Server", null);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                final String line = "[" + record.getLevel() + "] [" + record.getLoggerName() + "] "
                        + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")");
                logLines.add(line);
                if (record.getLevel().intValue() >= Level.INFO.intValue()) {
                    output.accept(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        this.scheduler = new StandInScheduler(logger);
        this.regionSchedulers = new StandInRegionSchedulers(scheduler);
        this.pluginManager = new StandInPluginManager(logger, scheduler, services);
    }

    /** Boots a server in {@code folder} (created with its {@code plugins} folder) and makes it the running one. */
    public static StandInServer boot(final File folder) {
        return boot(folder, false);
    }

    /** As {@link #boot(File)}; {@code legacy} makes it a 1.8.8 server whose main world keeps legacy block data. */
    public static StandInServer boot(final File folder, final boolean legacy) {
        final File plugins = new File(folder, "plugins");
        if (!plugins.isDirectory() && !plugins.mkdirs()) {
            throw new IllegalStateException("cannot create " + plugins);
        }
        final StandInServer server = new StandInServer(folder, legacy ? LEGACY_BUKKIT_VERSION : BUKKIT_VERSION);
        Bukkit.setServer(server);
        server.addWorld(new StandInWorld(server, "world", legacy));
        server.logger.info("Stand-in Paper server " + server.bukkitVersion + " started in " + folder);
        return server;
    }

    private static Logger newLogger(final String name, final Logger parent) {
        final Logger created = new Logger(name, null) { };
        if (parent != null) {
            created.setParent(parent);
        } else {
            created.setUseParentHandlers(false);
        }
        return created;
    }

    // ---- plug-ins ------------------------------------------------------------------------------

    /**
     * Loads the plug-in whose plugin.yml {@code loader} finds: constructs its main class through
     * that loader, gives it its data folder ({@code plugins/<name>}) and logger, and registers its
     * commands and permissions. It is not enabled yet.
     */
    public JavaPlugin loadPlugin(final ClassLoader loader) {
        final PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("no plugin.yml on the given class loader");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
        } catch (final IOException e) {
            throw new IllegalStateException("cannot read plugin.yml", e);
        }
        final JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (final ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot construct main class " + description.getMain(), e);
        }
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), loader,
                newLogger(description.getName(), logger));
        for (final Map.Entry<String, Object> entry : description.getPermissions().entrySet()) {
            permissions.put(entry.getKey(), entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue()
                    : Collections.emptyMap());
        }
        for (final Map.Entry<String, Object> entry : description.getCommands().entrySet()) {
            registerCommand(plugin, entry.getKey(), entry.getValue() instanceof Map
                    ? (Map<?, ?>) entry.getValue() : Collections.emptyMap());
        }
        pluginManager.add(plugin);
        logger.info("Loaded " + description.getName() + " v" + description.getVersion());
        return plugin;
    }

    private void registerCommand(final JavaPlugin plugin, final String name, final Map<?, ?> spec) {
        final PluginCommand command = new PluginCommand(name, plugin, text(spec.get("permission")),
                text(spec.get("permission-message")), text(spec.get("usage")));
        commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
        final Object aliases = spec.get("aliases");
        for (final Object alias : aliases instanceof List ? (List<?>) aliases
                : aliases == null ? Collections.emptyList() : Collections.singletonList(aliases)) {
            command.getAliases().add(String.valueOf(alias));
            commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
        }
        commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
    }

    private static String text(final Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** Enables {@code plugin}; a failure in its {@code onEnable} is logged and disables it. */
    public void enable(final JavaPlugin plugin) {
        pluginManager.enablePlugin(plugin);
    }

    /** Disables {@code plugin}, as the plug-in manager does. */
    public void disable(final JavaPlugin plugin) {
        pluginManager.disablePlugin(plugin);
    }

    /** Disables every plug-in (last loaded first) and stops being the running server. */
    public void shutdown() {
        pluginManager.disableAll();
        logger.info("Stand-in server stopped");
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    // ---- commands and permissions --------------------------------------------------------------

    /**
     * Runs {@code commandLine} (a leading slash is optional) for {@code sender}: a plug-in's
     * command, or the server's own {@code op <player>} / {@code deop <player>}.
     *
     * @return {@code false} when no such command exists
     */
    public boolean dispatch(final CommandSender sender, final String commandLine) {
        final String line = stripSlash(commandLine);
        if (line.isEmpty()) {
            return false;
        }
        final String[] parts = line.split(" ");
        final String label = parts[0].toLowerCase(Locale.ROOT);
        final String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        final PluginCommand command = commands.get(label);
        if (command != null) {
            command.execute(sender, parts[0], args);
            return true;
        }
        if ((label.equals("op") || label.equals("deop")) && args.length == 1) {
            setOp(sender, label.equals("op"), args[0]);
            return true;
        }
        sender.sendMessage("Unknown command: /" + parts[0]);
        return false;
    }

    private void setOp(final CommandSender sender, final boolean op, final String name) {
        final StandInPlayer target = player(name);
        if (sender instanceof StandInPlayer && !((StandInPlayer) sender).isOp()) {
            sender.sendMessage("You do not have permission to use /" + (op ? "op" : "deop") + ".");
        } else if (target == null) {
            sender.sendMessage("No player called " + name + " is online.");
        } else {
            target.setOp(op);
            sender.sendMessage((op ? "Made " : "Took operator status from ") + target.getName()
                    + (op ? " a server operator." : "."));
        }
    }

    /**
     * The suggestions for the last word of {@code partialLine} (a trailing space starts a new,
     * empty word), from the command's tab completer; none without the command's permission.
     */
    public List<String> tabComplete(final CommandSender sender, final String partialLine) {
        final String line = partialLine.stripLeading();
        final String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        final PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || parts.length < 2) {
            return new ArrayList<>();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private static String stripSlash(final String line) {
        final String trimmed = line == null ? "" : line.trim();
        return trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
    }

    /**
     * Whether a sender with operator status {@code op} and the explicit grants {@code explicit}
     * holds {@code permission}: an explicit grant wins, then the permission's plugin.yml default
     * ({@code true}, {@code false}, {@code op} or {@code not op}; {@code op} when unstated). A
     * permission no plugin.yml declares is held by operators only.
     */
    boolean permits(final boolean op, final Map<String, Boolean> explicit, final String permission) {
        final Boolean granted = explicit.get(permission);
        if (granted != null) {
            return granted;
        }
        final Map<?, ?> declared = permissions.get(permission);
        return declared == null ? op : grantsByDefault(declared.get("default"), op);
    }

    private static boolean grantsByDefault(final Object rawDefault, final boolean op) {
        final String value = rawDefault == null ? "op"
                : String.valueOf(rawDefault).trim().toLowerCase(Locale.ROOT).replace(" ", "");
        switch (value) {
            case "true":
                return true;
            case "false":
                return false;
            case "notop":
            case "!op":
                return !op;
            default:
                return op;
        }
    }

    // ---- players and inventories ---------------------------------------------------------------

    /** Joins a player called {@code name} with locale {@code en_us}, as {@link #addPlayer(String, String)}. */
    public StandInPlayer addPlayer(final String name) {
        return addPlayer(name, null);
    }

    /**
     * Joins a player called {@code name} (the same player again if already online) with client
     * locale {@code locale} ({@code null}: {@code en_us}): once online, standing at the main world's
     * spawn, it fires a {@link PlayerJoinEvent} and then logs the join message the listeners left.
     */
    public StandInPlayer addPlayer(final String name, final String locale) {
        final StandInPlayer online = player(name);
        if (online != null) {
            return online;
        }
        final StandInPlayer player = new StandInPlayer(this, name);
        if (locale != null) {
            player.setLocale(locale);
        }
        players.put(name.toLowerCase(Locale.ROOT), player);
        final PlayerJoinEvent event = new PlayerJoinEvent(player);
        event.joinMessage(Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) {
            logger.info(PlainTextComponentSerializer.plainText().serialize(event.joinMessage()));
        }
        return player;
    }

    /**
     * {@code player} leaves: a {@link PlayerQuitEvent} fires while still online, then the player is
     * gone and the quit message the listeners left is logged.
     */
    public void quit(final StandInPlayer player) {
        final PlayerQuitEvent event = new PlayerQuitEvent(player);
        event.quitMessage(Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        if (event.quitMessage() != null) {
            logger.info(PlainTextComponentSerializer.plainText().serialize(event.quitMessage()));
        }
    }

    /** {@code player} walks to x, y, z in its world: a {@link PlayerMoveEvent}, then, unless cancelled, the move. */
    public void move(final StandInPlayer player, final double x, final double y, final double z) {
        final Location from = player.getLocation();
        final PlayerMoveEvent event = new PlayerMoveEvent(player, from,
                new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.teleport(event.getTo());
        }
    }

    /**
     * {@code player} places {@code type} at x, y, z of their world: as on Paper the block is set
     * first, so listeners of the {@link BlockPlaceEvent} read the placed block; a cancelled place
     * puts back what was there.
     */
    public void place(final StandInPlayer player, final int x, final int y, final int z, final Material type) {
        final StandInWorld world = (StandInWorld) player.getWorld();
        final BlockData before = world.dataAt(x, y, z);
        world.getBlockAt(x, y, z).setType(type);
        final BlockPlaceEvent event = new BlockPlaceEvent(world.getBlockAt(x, y, z), player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            world.setData(x, y, z, before);
        }
    }

    /** {@code player} breaks the block at x, y, z: a {@link BlockBreakEvent}, then, unless cancelled, air there. */
    public void breakBlock(final StandInPlayer player, final int x, final int y, final int z) {
        final StandInBlock block = ((StandInWorld) player.getWorld()).getBlockAt(x, y, z);
        final BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    /**
     * {@code killer} kills {@code victim}: the victim's health drops to 0 with {@code killer} as its
     * killer, a {@link PlayerDeathEvent} fires with the vanilla death message, and the message is
     * logged. The victim stays dead where it fell (there is no respawn).
     */
    public void kill(final StandInPlayer killer, final StandInPlayer victim) {
        victim.setKiller(killer);
        victim.setHealth(0.0);
        final PlayerDeathEvent event = new PlayerDeathEvent(victim,
                victim.getName() + " was slain by " + killer.getName());
        pluginManager.callEvent(event);
        logger.info(event.getDeathMessage());
    }

    /** The online player called {@code name} (any case), or {@code null}. */
    public StandInPlayer player(final String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<StandInPlayer> players() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public StandInPlayer getPlayer(final UUID id) {
        for (final StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public StandInPlayer getPlayerExact(final String name) {
        return player(name);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players();
    }

    /** Loads {@code world} onto this server; the first one loaded is the main world. */
    public void addWorld(final World world) {
        worlds.putIfAbsent(world.getName(), world);
    }

    @Override
    public World getWorld(final String name) {
        return name == null ? null : worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public String getServerName() {
        return SERVER_NAME;
    }

    @Override
    public String getMotd() {
        return MOTD;
    }

    @Override
    public String getMinecraftVersion() {
        return bukkitVersion.substring(0, bukkitVersion.indexOf('-'));
    }

    @Override
    public int getCurrentTick() {
        return (int) scheduler.currentTick();
    }

    /** Registers a keyed boss bar, as a plug-in creating one (or /bossbar add) would. */
    public void addBossBar(final KeyedBossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public Iterator<KeyedBossBar> getBossBars() {
        return bossBars.iterator();
    }

    /**
     * {@code player} chats {@code message}: as on Paper, an {@link AsyncPlayerChatEvent} (every
     * online player a recipient) fires, then an {@link AsyncChatEvent} whose viewers are the
     * recipients left and the console, cancelled if the first was (both on the calling thread);
     * unless cancelled, the line is logged and sent to the players among the viewers.
     */
    public void chat(final StandInPlayer player, final String message) {
        final AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(player, message,
                new LinkedHashSet<>(players.values()));
        pluginManager.callEvent(legacy);
        final Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(console);
        final AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(message));
        event.setCancelled(legacy.isCancelled());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        logger.info("<" + player.getName() + "> " + message);
        for (final Audience viewer : event.viewers()) {
            if (viewer instanceof StandInPlayer) {
                ((StandInPlayer) viewer).sendMessage("<" + player.getName() + "> " + message);
            }
        }
    }

    /**
     * {@code player} clicks raw slot {@code rawSlot} of their open window: fires an
     * {@link InventoryClickEvent}; unless a listener cancels it, the clicked item moves to the
     * player's cursor (swapping with what the cursor held).
     *
     * @return the event, or {@code null} when the player has no inventory open
     */
    public InventoryClickEvent click(final StandInPlayer player, final int rawSlot) {
        final Inventory top = player.openedInventory();
        if (top == null) {
            return null;
        }
        final InventoryClickEvent event = new InventoryClickEvent(top, player, rawSlot);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && rawSlot >= 0 && rawSlot < top.getSize()) {
            final ItemStack taken = top.getItem(rawSlot);
            top.setItem(rawSlot, player.cursor());
            player.setCursor(taken);
        }
        return event;
    }

    @Override
    public Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("inventory size must be a multiple of 9 from 9 to 54, got " + size);
        }
        return new StandInInventory(holder, size, title);
    }

    // ---- the rest ------------------------------------------------------------------------------

    /** Runs {@code ticks} ticks of the scheduler. */
    public void tick(final int ticks) {
        for (int i = 0; i < ticks; i++) {
            final long start = System.nanoTime();
            scheduler.tick();
            tickTimes[tickCount++ % tickTimes.length] = System.nanoTime() - start;
        }
    }

    public StandInConsole console() {
        return console;
    }

    /** The server's logger; plug-in loggers are its children. */
    public Logger logger() {
        return logger;
    }

    /** Every log line so far (FINE and up), as {@code [LEVEL] [logger] message}. */
    public List<String> log() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /** Where log lines (INFO and up), console replies and what players are sent are written; nowhere by default. */
    public void setOutput(final Consumer<String> sink) {
        this.output = sink;
    }

    void print(final String line) {
        output.accept(line);
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return regionSchedulers;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return regionSchedulers;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return regionSchedulers;
    }

    /** The scheduler of every entity (player) here: the server has one region. */
    EntityScheduler entityScheduler() {
        return regionSchedulers;
    }

    @Override
    public boolean isPrimaryThread() {
        final Thread current = Thread.currentThread();
        return current == bootThread || scheduler.isTicking(current);
    }

    @Override
    public StandInServices getServicesManager() {
        return services;
    }

    @Override
    public PluginCommand getPluginCommand(final String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public long[] getTickTimes() {
        return tickTimes.clone();
    }

    @Override
    public double getAverageTickTime() {
        final int counted = Math.min(tickCount, tickTimes.length);
        if (counted == 0) {
            return 0.0;
        }
        long total = 0;
        for (int i = 0; i < counted; i++) {
            total += tickTimes[i];
        }
        return total / (double) counted / 1_000_000.0;
    }

    /** Ticks are run on demand, never late: the rate is 20 unless a tick itself takes longer than 50 ms. */
    @Override
    public double[] getTPS() {
        final double mspt = getAverageTickTime();
        final double tps = mspt <= 50.0 ? 20.0 : 1000.0 / mspt;
        return new double[] {tps, tps, tps};
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    /** Like a real server, there are no scoreboards before the first world has loaded. */
    @Override
    public StandInScoreboard getScoreboardManager() {
        return worlds.isEmpty() ? null : scoreboards;
    }
}
