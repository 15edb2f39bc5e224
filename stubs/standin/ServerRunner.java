// Stand-in of the Paper server for this project's tests and runs: the command-line host.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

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
 * {@code @<player> <action>} is what that player does: {@code join [locale]}, {@code chat <text>},
 * {@code /<command> [args]}, {@code click <raw slot>}.
 *
 * <p>With {@code --cloud} after the folder, the stand-in replay cloud is started in
 * {@code <folder>/cloud} for the run and the plug-in's config.yml is pointed at it
 * ({@code cloud.api-base-url}) before the plug-in is enabled.
 */
public final class ServerRunner {

    private ServerRunner() {
    }

    public static void main(final String[] args) throws IOException {
        final File folder = new File(args.length > 0 && !args[0].equals("--cloud") ? args[0] : "run");
        final StandInServer server = StandInServer.boot(folder);
        server.setOutput(line -> System.out.println(line.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", "")));
        final StandInCloud cloud = Arrays.asList(args).contains("--cloud")
                ? StandInCloud.start(new File(folder, "cloud").toPath()) : null;
        final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        try {
            synchronized (server) {
                final JavaPlugin plugin = server.loadPlugin(ServerRunner.class.getClassLoader());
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
            final StandInPlayer player = server.addPlayer(name);
            if (!rest.isEmpty()) {
                player.setLocale(rest);
            }
            return;
        }
        final StandInPlayer player = server.player(name);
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
        } else {
            System.out.println("[runner] unknown action; use: @" + name
                    + " join [locale] | chat <text> | /<command> | click <slot>");
        }
    }
}
