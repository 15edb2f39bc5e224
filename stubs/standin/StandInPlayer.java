// Stand-in of the Paper server for this project's tests and runs: an online player.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A player with a name, an offline-mode UUID, a client locale ({@code en_us} unless set), operator
 * status, explicit permissions, the messages it was sent, and the inventory it has open.
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private String locale = "en_us";
    private boolean op;
    private Inventory open;
    private ItemStack cursor;

    StandInPlayer(final StandInServer server, final String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.entityScheduler();
    }

    @Override
    public String getLocale() {
        return locale;
    }

    /** Sets the locale the client reports, e.g. {@code fr_fr}. */
    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(final boolean op) {
        this.op = op;
    }

    /** Grants ({@code true}) or denies ({@code false}) {@code permission} explicitly; {@code null} drops the grant. */
    public void setPermission(final String permission, final Boolean value) {
        if (value == null) {
            permissions.remove(permission);
        } else {
            permissions.put(permission, value);
        }
    }

    @Override
    public boolean hasPermission(final String permission) {
        return server.permits(op, permissions, permission);
    }

    @Override
    public void sendMessage(final String message) {
        messages.add(message);
        server.print("[to " + name + "] " + message);
    }

    /** Every message this player was sent, oldest first. */
    public List<String> messages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public void openInventory(final Inventory inventory) {
        open = inventory;
        server.print("[to " + name + "] opened " + inventory);
    }

    @Override
    public void closeInventory() {
        if (open != null) {
            open = null;
            server.print("[to " + name + "] closed the inventory");
        }
    }

    /** The top inventory of the window this player has open, or {@code null}. */
    public Inventory openedInventory() {
        return open;
    }

    /** The item held on the cursor after an uncancelled click, or {@code null}. */
    public ItemStack cursor() {
        return cursor;
    }

    void setCursor(final ItemStack item) {
        cursor = item;
    }

    @Override
    public boolean performCommand(final String command) {
        return server.dispatch(this, command);
    }
}
