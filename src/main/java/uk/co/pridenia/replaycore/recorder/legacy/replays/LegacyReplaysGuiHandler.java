/*
 * Shows a player a 54-slot inventory menu of replays when browse results or errors arrive through
 * the ReplaysCallback interface, and handles clicks inside it. onResult and onError move to the
 * main server thread and build a ReplayGuiMenu. openGui then creates an inventory owned by a
 * SessionHolder, renders the menu's slots as items, and stores an OpenSession per player in a
 * concurrent map. Click events find that session and ask the menu which action sits at the clicked
 * slot. Page and sort actions swap in a new menu and redraw the same inventory; opening a replay
 * closes it and sends the link in chat. Close events drop the session only if it still belongs to
 * the inventory being closed.
 */
package uk.co.pridenia.replaycore.recorder.legacy.replays;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.internal.legacy.ListAction;
import uk.co.pridenia.replaycore.internal.legacy.ReplayBrowseResult;
import uk.co.pridenia.replaycore.internal.legacy.ReplayGuiMenu;
import uk.co.pridenia.replaycore.internal.legacy.ReplaySort;
import uk.co.pridenia.replaycore.internal.legacy.ReplaysCallback;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;

/**
 * Inventory GUI for browsing replays: opens a paged replay menu from browse
 * callbacks and handles clicks inside it. Clicking a replay closes the menu
 * and prints a clickable link (or the replay id) in chat.
 */

public final class LegacyReplaysGuiHandler implements Listener, ReplaysCallback {

    /**
     * Owns the scheduler tasks and the event listener registration.
     */
    private final JavaPlugin plugin;
    /**
     * Passed unchanged to every result menu built in onResult; stays empty until setWebUrlTemplate
     * is called.
     */
    private String webUrlTemplate = "";
    /**
     * Supplies the chat text used by sendReplayLink; setMessages keeps it non-null.
     */
    private RecorderMessages messages = RecorderMessages.defaults();
    // Open GUI sessions keyed by player id; updated in place on sort/page changes.
    private final Map<UUID, OpenSession> openSessions = new ConcurrentHashMap<>();

    public LegacyReplaysGuiHandler(JavaPlugin plugin) {
        // Fails fast, because every later scheduling and registration call goes through the
        // plugin.
        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }
        this.plugin = plugin;
    }

    /** Register the click listener with the plugin's event bus. */
    public void register() {
        // None of the three event handlers fire until this is called, so clicks in an opened menu
        // would not be cancelled or handled before then.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** Unregister the click listener and drop all open sessions. */
    public void unregister() {
        HandlerList.unregisterAll(this);
        // Clearing the map means a later register starts with no sessions; clicks in menus that
        // were still open then find no session and do nothing.
        openSessions.clear();
    }

    public void setWebUrlTemplate(String template) {
        // Null becomes empty and surrounding whitespace is removed, so only menus built after this
        // call see the new value.
        this.webUrlTemplate = template == null ? "" : template.trim();
    }

    public void setMessages(RecorderMessages messages) {
        // Falling back to the defaults means sendReplayLink never has to check for null.
        this.messages = messages == null ? RecorderMessages.defaults() : messages;
    }

    /**
     * The menu is built from the result's replay list with ReplaySort.ALL and 0 as its starting
     * arguments, plus the template current at the time the task runs.
     */
    @Override
    public void onResult(final UUID playerId, final String username, final int page, final ReplayBrowseResult result) {
        // Callbacks may arrive off the main thread; open the GUI on the main thread.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                Player player = Bukkit.getPlayer(playerId);
                // The player may have logged off between the request and this task; nothing is
                // opened then.
                if (player == null) {
                    return;
                }
                ReplayGuiMenu gui = new ReplayGuiMenu(
                        username, result.getReplays(), ReplaySort.ALL, 0, webUrlTemplate);
                openGui(player, gui);
            }
        });
    }

    @Override
    public void onError(final UUID playerId, final String username, final String message) {
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                Player player = Bukkit.getPlayer(playerId);
                if (player == null) {
                    return;
                }
                // Error results still open a menu, built from the message by ReplayGuiMenu.create,
                // so the player sees the error in the same window style.
                ReplayGuiMenu gui = ReplayGuiMenu.create(username, message);
                openGui(player, gui);
            }
        });
    }

    // -- Inventory event handlers --

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only intercept clicks inside an inventory whose holder is our
        // GUI session holder.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        // A null inventory counts as not ours and is ignored.
        InventoryHolder holder = event.getInventory() == null ? null : event.getInventory().getHolder();
        // Ownership is recognised by holder type, not by title, so the colour-prefixed, truncated
        // title never matters here.
        if (!(holder instanceof SessionHolder)) {
            return;
        }
        // Cancelling before the slot check also blocks clicks in the player's own inventory while
        // the menu is open. For example, raw slot 60 in a 54-slot menu is cancelled but triggers
        // no action.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        // The session can be missing after unregister cleared the map; the click is then only
        // cancelled.
        OpenSession session = openSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        // Only the four actions below do anything; any other value, such as a filler slot, falls
        // through with the click already cancelled.
        ListAction action = session.gui.actionAt(slot);
        if (action == ListAction.PREV_PAGE) {
            // The returned menu replaces the session's one and is redrawn into the same inventory,
            // so the window stays open without reopening it.
            session.gui = session.gui.previousPage();
            renderInto(session.inventory, session.gui);
            return;
        }
        if (action == ListAction.NEXT_PAGE) {
            session.gui = session.gui.nextPage();
            renderInto(session.inventory, session.gui);
            return;
        }
        if (action == ListAction.CYCLE_SORT) {
            session.gui = session.gui.nextSort();
            renderInto(session.inventory, session.gui);
            return;
        }
        if (action == ListAction.OPEN_REPLAY) {
            // Close the GUI and print the replay link (or id) in chat.
            String url = session.gui.replayUrlAt(slot);
            // Both values are read before closing, because closing fires the close handler, which
            // removes this session from the map.
            String uuid = session.gui.replayIdAt(slot);
            player.closeInventory();
            sendReplayLink(player, uuid, url);
        }
    }

    /**
     * Drags that span several slots are not InventoryClickEvents, so they need their own cancel to
     * stop items being placed into the menu.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Prevent item movement in any inventory whose holder is ours.
        InventoryHolder holder = event.getInventory() == null ? null : event.getInventory().getHolder();
        if (holder instanceof SessionHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR runs after other plugins' handlers; this one only reads the event and cleans up the
     * map.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        InventoryHolder holder = event.getInventory() == null ? null : event.getInventory().getHolder();
        if (holder instanceof SessionHolder) {
            UUID playerId = event.getPlayer().getUniqueId();
            OpenSession session = openSessions.get(playerId);
            // The identity check stops a late close event from an old menu from removing a newer
            // session that openGui has already stored for the same player. remove(key, value) also
            // skips the removal if the entry changed meanwhile.
            if (session != null && session.inventory.getHolder() == holder) {
                openSessions.remove(playerId, session);
            }
        }
    }

    // -- GUI construction + opening --

    private void openGui(Player player, ReplayGuiMenu gui) {
        // The limit counts the two-character colour code. A 40-character menu title becomes 42
        // characters and is cut to 32, keeping 30 characters of the title.
        String title = ChatColor.DARK_AQUA + gui.getTitle();
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }
        // The holder exists before the inventory so createInventory can own it; the inventory is
        // then handed back so the holder's getInventory returns it.
        SessionHolder holder = new SessionHolder();
        // 54 slots is six rows of nine.
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inventory);
        // Items are rendered before the session is stored and the window is opened, so the player
        // never sees an empty menu.
        renderInto(inventory, gui);
        OpenSession session = new OpenSession(gui, inventory);
        // put replaces any earlier session for this player; the close handler's identity check
        // relies on this.
        openSessions.put(player.getUniqueId(), session);
        player.openInventory(inventory);
    }

    private void renderInto(Inventory inventory, ReplayGuiMenu gui) {
        // Clearing first removes items from slots that are null or absent in the new layout.
        inventory.clear();
        List<ReplayGuiMenu.MenuSlot> buildSlots = gui.buildSlots();
        // List index i becomes inventory slot i; null entries leave that slot empty.
        for (int i = 0; i < buildSlots.size(); i++) {
            ReplayGuiMenu.MenuSlot slot = buildSlots.get(i);
            if (slot == null) {
                continue;
            }
            inventory.setItem(i, buildItem(slot));
        }
    }

    @SuppressWarnings("deprecation")
    private ItemStack buildItem(ReplayGuiMenu.MenuSlot slot) {
        Material material = resolveLegacyMaterial(slot.getKind());
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // Without meta the item is returned bare, with no name or lore.
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(colourName(slot));
        List<String> lore = colourLore(slot.getLines());
        // An empty lore list is not set, leaving the item's default lore.
        if (!lore.isEmpty()) {
            meta.setLore(lore);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Picks an item type per slot kind. Where two names are given, the first is tried and then the
     * second, so the menu works whichever of the names the server's Material enum has.
     */
    private static Material resolveLegacyMaterial(ReplayGuiMenu.MenuSlot.SlotKind kind) {
        switch (kind) {
            case REPLAY:
                return safeGetMaterial("MAP", "FILLED_MAP");
            case PREV_PAGE:
            case NEXT_PAGE:
                return Material.ARROW;
            case SORT:
                return safeGetMaterial("HOPPER", "HOPPER");
            case FILLER:
                return safeGetMaterial("STAINED_GLASS_PANE", "GRAY_STAINED_GLASS_PANE");
            case EMPTY_PLACEHOLDER:
                return Material.PAPER;
            case ERROR_PLACEHOLDER:
                return safeGetMaterial("BARRIER", "BARRIER");
            default:
                return Material.PAPER;
        }
    }

    @SuppressWarnings("deprecation")
    private static Material safeGetMaterial(String legacy, String modern) {
        // getMaterial looks up by enum name and yields null when no constant has that name. For
        // example, FILLER tries STAINED_GLASS_PANE, then GRAY_STAINED_GLASS_PANE, and otherwise
        // falls to PAPER.
        Material result = Material.getMaterial(legacy);
        if (result != null) {
            return result;
        }
        result = Material.getMaterial(modern);
        if (result != null) {
            return result;
        }
        return Material.PAPER;
    }

    /**
     * Colours the display name by slot kind; filler panes ignore the slot's own title.
     */
    private static String colourName(ReplayGuiMenu.MenuSlot slot) {
        switch (slot.getKind()) {
            case REPLAY:
                return ChatColor.WHITE + slot.getTitle();
            case PREV_PAGE:
            case NEXT_PAGE:
                return ChatColor.YELLOW + slot.getTitle();
            case SORT:
                return ChatColor.AQUA + slot.getTitle();
            case FILLER:
                // Glass pane shows no name when DARK_GRAY + space.
                return ChatColor.DARK_GRAY + " ";
            case EMPTY_PLACEHOLDER:
                return ChatColor.GRAY + slot.getTitle();
            case ERROR_PLACEHOLDER:
                return ChatColor.RED + slot.getTitle();
            default:
                return ChatColor.GRAY + slot.getTitle();
        }
    }

    /**
     * Empty lines are kept uncoloured as spacers; every other line gets a GRAY prefix. For
     * example, ["Duration 3m", ""] becomes [GRAY + "Duration 3m", ""].
     */
    private static List<String> colourLore(List<String> lines) {
        List<String> out = new ArrayList<String>(lines.size());
        for (String l : lines) {
            if (l.isEmpty()) {
                out.add("");
                continue;
            }
            out.add(ChatColor.GRAY + l);
        }
        return out;
    }

    // -- Click action: print clickable replay link using two components --
    //
    // Falls back to printing the replay id when no URL is available.

    private void sendReplayLink(Player player, String replayId, String replayUrl) {
        // With no URL the id is printed as plain text; if the id is also null or empty, nothing is
        // sent.
        if (replayUrl == null || replayUrl.isEmpty()) {
            if (replayId != null && !replayId.isEmpty()) {
                player.sendMessage(messages.replaysReplayId(replayId));
            }
            return;
        }
        TextComponent prefix = new TextComponent(messages.replaysLinkPrefix());
        // The empty string forces string concatenation of the two colour codes before the URL.
        TextComponent linkComponent = new TextComponent(ChatColor.AQUA + "" + ChatColor.UNDERLINE + replayUrl);
        linkComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, replayUrl));
        linkComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(messages.replaysLinkHover()).create()));
        // Sending both components in one message keeps the prefix and the link on a single chat
        // line.
        player.spigot().sendMessage(new BaseComponent[] {prefix, linkComponent});
    }

    // -- Internal state holders --

    /**
     * Marker holder identifying inventories opened by this handler.
     */
    static final class SessionHolder implements InventoryHolder {
        /**
         * Set once in openGui, right after the inventory is created.
         */
        private Inventory inventory;

        void setInventory(Inventory inv) {
            this.inventory = inv;
        }

        @Override
        public Inventory getInventory() {
            return this.inventory;
        }
    }

    /**
     * gui is swapped on every page or sort change. The inventory stays fixed, and it is the object
     * the close handler compares against.
     */
    private static final class OpenSession {
        ReplayGuiMenu gui;
        final Inventory inventory;

        OpenSession(ReplayGuiMenu gui, Inventory inventory) {
            this.gui = gui;
            this.inventory = inventory;
        }
    }
}
