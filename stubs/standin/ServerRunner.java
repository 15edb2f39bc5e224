// Stand-in of the Paper server for this project's tests and runs: the command-line host.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

import standin.cloud.StandInCloud;

/**
 * Boots the stand-in server in the folder {@code args[0]}, loads and enables the plug-in whose
 * plugin.yml is on this classpath, ticks 20 times a second, and reads standard input line by
 * line until it ends, then disables the plug-in. Log lines, console replies and what players
 * are sent go to standard output (colour codes removed).
 *
 * <p>Input: a plain line is a console command ({@code rcsetup status}, {@code op Steve}). A line
 * {@code @<player> <action>} is what that player does: {@code join [locale]}, {@code quit},
 * {@code chat <text>}, {@code /<command> [args]}, {@code click <raw slot>}, {@code move <x> <y> <z>},
 * {@code place <x> <y> <z> <material>}, {@code break <x> <y> <z>}, {@code kill <victim>}. Each fires
 * the events a Paper server fires for it (join, quit, chat, move, block place and break, the
 * victim's death with this player as killer) and then happens unless a listener cancelled it.
 *
 * <p>With {@code --cloud} after the folder, the stand-in replay cloud is started in
 * {@code <folder>/cloud} for the run and the plug-in's config.yml is pointed at it
 * ({@code cloud.api-base-url}) before the plug-in is enabled.
 *
 * <p>With {@code --legacy} the server is a pre-1.13 one (1.8.8, legacy block data in its main
 * world) and the plug-in's classes are loaded where the block data API and Paper's and Folia's
 * marker classes cannot be found, as on a 1.8.8 server.
 */
public final class ServerRunner {

    private ServerRunner() {
    }

    public static void main(final String[] args) throws IOException {
        final File folder = new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : "run");
        final boolean legacy = Arrays.asList(args).contains("--legacy");
        final StandInServer server = StandInServer.boot(folder, legacy);
        server.setOutput(line -> System.out.println(line.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", "")));
        final StandInCloud cloud = Arrays.asList(args).contains("--cloud")
                ? StandInCloud.start(new File(folder, "cloud").toPath()) : null;
        final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        try {
            synchronized (server) {
                final JavaPlugin plugin = server.loadPlugin(legacy ? new LegacyLoader()
                        : ServerRunner.class.getClassLoader());
                if (cloud != null) {
                    pointAtCloud(plugin, cloud);
                }
                server.enable(plugin);
            }
            ticker.scheduleAtFixedRate(() -> {
                synchronized (server) {
                    server.tick(1);
                }
            }, 50, 50, TimeUnit.MILLISECONDS);
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (server) {
                    handle(server, line.trim());
                }
            }
        } finally {
            ticker.shutdownNow();
            synchronized (server) {
                server.shutdown();
            }
            if (cloud != null) {
                cloud.close();
            }
        }
    }

    /**
     * Writes the cloud's base URL into the plug-in's config.yml (the packed defaults are copied
     * first): {@code cloud.api-base-url}, which both lanes read, and
     * {@code cloud-advanced.api-base-url} too when that key is there, since it wins where set.
     */
    @SuppressWarnings("unchecked")
    private static void pointAtCloud(final JavaPlugin plugin, final StandInCloud cloud) throws IOException {
        plugin.saveDefaultConfig();
        final Path file = new File(plugin.getDataFolder(), "config.yml").toPath();
        final Object loaded = Files.exists(file)
                ? new Yaml(new LoaderOptions()).load(Files.readString(file, StandardCharsets.UTF_8)) : null;
        final Map<String, Object> root = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
        final String url = cloud.baseUri().toString();
        final Object section = root.get("cloud");
        final Map<String, Object> cloudSection = section instanceof Map ? (Map<String, Object>) section
                : new LinkedHashMap<>();
        cloudSection.put("api-base-url", url);
        root.put("cloud", cloudSection);
        if (root.get("cloud-advanced") instanceof Map
                && ((Map<String, Object>) root.get("cloud-advanced")).containsKey("api-base-url")) {
            ((Map<String, Object>) root.get("cloud-advanced")).put("api-base-url", url);
        }
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml(options).dump(root), StandardCharsets.UTF_8);
        plugin.reloadConfig();
        System.out.println("[runner] stand-in replay cloud at " + url + " (folder " + cloud.folder() + ")");
    }

    /**
     * The plug-in's class loader on a 1.8.8 server: it loads the plug-in's own classes itself (so
     * they too resolve through it), everything else through the runner's loader, and finds none of
     * the classes such a server lacks.
     */
    private static final class LegacyLoader extends URLClassLoader {
        private static final Set<String> ABSENT = Set.of("org.bukkit.block.data.BlockData",
                "io.papermc.paper.threadedregions.RegionizedServer",
                "io.papermc.paper.configuration.GlobalConfiguration", "com.destroystokyo.paper.PaperConfig",
                "com.destroystokyo.paper.ParticleBuilder");

        LegacyLoader() {
            super(new URL[] {ServerRunner.class.getProtectionDomain().getCodeSource().getLocation()},
                    ServerRunner.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            if (ABSENT.contains(name)) {
                throw new ClassNotFoundException(name);
            }
            if (!name.startsWith("uk.co.pridenia.replaycore.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                final Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }
    }

    private static void handle(final StandInServer server, final String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (!line.startsWith("@")) {
            server.dispatch(server.console(), line);
            return;
        }
        final String[] parts = line.substring(1).split(" ", 3);
        final String name = parts[0];
        final String action = parts.length > 1 ? parts[1] : "";
        final String rest = parts.length > 2 ? parts[2] : "";
        if (action.equals("join")) {
            server.addPlayer(name, rest.isEmpty() ? null : rest);
            return;
        }
        final StandInPlayer player = server.player(name);
        final String[] at = rest.split(" ");
        if (player == null) {
            System.out.println("[runner] " + name + " has not joined (@" + name + " join)");
        } else if (action.startsWith("/")) {
            player.performCommand((action + " " + rest).trim());
        } else if (action.equals("chat")) {
            server.chat(player, rest);
        } else if (action.equals("click") && rest.matches("-?\\d+")) {
            if (server.click(player, Integer.parseInt(rest)) == null) {
                System.out.println("[runner] " + name + " has no inventory open");
            }
        } else if (action.equals("quit")) {
            server.quit(player);
        } else if (action.equals("move") && rest.matches("(-?\\d+(\\.\\d+)? ){2}-?\\d+(\\.\\d+)?")) {
            server.move(player, Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]));
        } else if (action.equals("place") && rest.matches("(-?\\d+ ){3}\\S+")
                && Material.matchMaterial(at[3]) != null) {
            server.place(player, Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]),
                    Material.matchMaterial(at[3]));
        } else if (action.equals("break") && rest.matches("-?\\d+ -?\\d+ -?\\d+")) {
            server.breakBlock(player, Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
        } else if (action.equals("kill") && server.player(rest) != null) {
            server.kill(player, server.player(rest));
        } else {
            System.out.println("[runner] unknown action; use: @" + name + " join [locale] | quit | chat <text>"
                    + " | /<command> | click <slot> | move <x> <y> <z> | place <x> <y> <z> <material>"
                    + " | break <x> <y> <z> | kill <online player>");
        }
    }
}
