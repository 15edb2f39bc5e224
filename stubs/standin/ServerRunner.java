// Stand-in of the Paper server for this project's tests and runs: the command-line host.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Boots the stand-in server in the folder {@code args[0]}, loads and enables the plug-in whose
 * plugin.yml is on this classpath, ticks 20 times a second, and reads standard input line by
 * line until it ends, then disables the plug-in. Log lines, console replies and what players
 * are sent go to standard output (colour codes removed).
 *
 * <p>Input: a plain line is a console command ({@code rcsetup status}, {@code op Steve}). A line
 * {@code @<player> <action>} is what that player does: {@code join [locale]}, {@code chat <text>},
 * {@code /<command> [args]}, {@code click <raw slot>}.
 */
public final class ServerRunner {

    private ServerRunner() {
    }

    public static void main(final String[] args) throws IOException {
        final StandInServer server = StandInServer.boot(new File(args.length > 0 ? args[0] : "run"));
        server.setOutput(line -> System.out.println(line.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", "")));
        final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        try {
            synchronized (server) {
                final JavaPlugin plugin = server.loadPlugin(ServerRunner.class.getClassLoader());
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
