// Stand-in of the Paper server for this project's tests and runs: the console.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

/** The server console: an operator with no explicit permissions; keeps the replies it was sent. */
public final class StandInConsole implements CommandSender {

    private final StandInServer server;
    private final List<String> messages = new ArrayList<>();

    StandInConsole(final StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(final String permission) {
        return server.permits(true, Collections.emptyMap(), permission);
    }

    @Override
    public void sendMessage(final String message) {
        messages.add(message);
        server.print("[to console] " + message);
    }

    /** Every message the console was sent, oldest first. */
    public List<String> messages() {
        return Collections.unmodifiableList(messages);
    }
}
