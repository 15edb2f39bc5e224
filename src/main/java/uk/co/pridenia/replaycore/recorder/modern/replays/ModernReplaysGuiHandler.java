/*
 * Shows replay listings as a 54-slot chest menu and handles clicks on it. Results or errors arrive
 * through the ReplayCallback methods, are turned into a ReplayMenu, and are opened on the player's
 * own thread. Each open menu is tracked in openSessions by player UUID with its current page.
 * Click and drag handlers find menus by their ReplaysGuiHolder, and the close handler drops the
 * session. register must be called before any events reach this listener, and unregister both
 * detaches it and forgets every open session.
 */
package uk.co.pridenia.replaycore.recorder.modern.replays;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

import uk.co.pridenia.replaycore.internal.modern.ListingAction;
import uk.co.pridenia.replaycore.internal.modern.ReplayCallback;
import uk.co.pridenia.replaycore.internal.modern.ReplayListResult;
import uk.co.pridenia.replaycore.internal.modern.ReplayMenu;
import uk.co.pridenia.replaycore.internal.modern.SortOrder;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;

public final class ModernReplaysGuiHandler implements Listener, ReplayCallback {

    private final JavaPlugin plugin;
    private final TaskScheduler scheduler;
    /**
     * Replaced through setMessages, which substitutes the defaults for null, so this field is
     * never null.
     */
    private RecorderMessages messages = RecorderMessages.defaults();

    /**
     * Concurrent because results arrive from scheduler callbacks while inventory events arrive on
     * server threads. One entry per player: opening a new menu replaces the previous entry.
     */
    private final Map<UUID, OpenSession> openSessions = new ConcurrentHashMap<>();

    public ModernReplaysGuiHandler(JavaPlugin plugin, TaskScheduler platformScheduler) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }
        if (platformScheduler == null) {
            throw new IllegalArgumentException("platformScheduler must not be null");
        }
        this.plugin = plugin;
        this.scheduler = platformScheduler;
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        // Clearing the map keeps no stale sessions after the listener is detached, since no close
        // event will reach this handler any more.
        openSessions.clear();
    }

    @Override
    public void onResult(UUID playerUuid, String username, int page, ReplayListResult listing) {
        // A fresh menu starts with SortOrder.ALL at index 0 and uses the template as it is at the
        // moment the result arrives.
        ReplayMenu menu = new ReplayMenu(username, listing.getReplays(), SortOrder.ALL, 0, resolveWebUrlTemplate());
        openOnServerThread(playerUuid, menu);
    }

    @Override
    public void onError(UUID playerUuid, String username, String message) {
        openOnServerThread(playerUuid, ReplayMenu.of(username, message));
    }

    // Hops to the global thread, then to the player's own thread before opening the GUI.
    private void openOnServerThread(final UUID uuid, final ReplayMenu menu) {
        scheduler.runNow(plugin, new Runnable() {
            @Override
            public void run() {
                // Checked here because the player may have left before the global task ran.
                // runForEntity needs a live Player.
                final Player player = Bukkit.getPlayer(uuid);
                if (player == null) {
                    return;
                }

                scheduler.runForEntity(plugin, player, new Runnable() {
                    @Override
                    public void run() {
                        // Looked up again because the player can disconnect between the two hops.
                        Player currentPlayer = Bukkit.getPlayer(uuid);
                        if (currentPlayer == null) {
                            return;
                        }
                        openGui(currentPlayer, menu);
                    }
                });
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        // getInventory returns the top inventory of the view, so this matches the menu even when
        // the click lands in the player's own inventory below it.
        Inventory clickedInventory = event.getInventory();
        InventoryHolder holder =
                clickedInventory == null ? null : clickedInventory.getHolder();
        if (!(holder instanceof ReplaysGuiHolder)) {
            return;
        }
        // Cancelled before the slot range check, so clicks in the player's own inventory while the
        // menu is open are blocked too. Raw slots at or beyond the menu size belong to that lower
        // inventory and carry no menu action.
        event.setCancelled(true);

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        OpenSession session = openSessions.get(player.getUniqueId());
        // With no session, such as after unregister, the click stays cancelled but does nothing.
        if (session == null) {
            return;
        }

        ListingAction action = session.page.actionAt(slot);
        // Paging and sorting swap the immutable page held by the session and redraw the same
        // Inventory in place, so the menu is not reopened and its title stays the same.
        switch (action) {
            case PREV_PAGE:
                session.page = session.page.previousPage();
                renderInto(session.inventory, session.page);
                break;
            case NEXT_PAGE:
                session.page = session.page.nextPage();
                renderInto(session.inventory, session.page);
                break;
            case CYCLE_SORT:
                session.page = session.page.cycleSort();
                renderInto(session.inventory, session.page);
                break;
            case OPEN_REPLAY: {
                String replayName = session.page.replayNameAt(slot);
                String replayId = session.page.replayIdAt(slot);
                // Closing first fires the close handler, which drops the session, before the chat
                // message is sent.
                player.closeInventory();
                sendReplayLink(player, replayId, replayName);
                break;
            }
            default:
                break;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory dragInventory = event.getInventory();
        InventoryHolder holder =
                dragInventory == null ? null : dragInventory.getHolder();
        if (!(holder instanceof ReplaysGuiHolder)) {
            return;
        }
        // Any drag touching a menu inventory is cancelled, since dragging can place items without
        // a click event.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Inventory closedInventory = event.getInventory();
        InventoryHolder holder =
                closedInventory == null ? null : closedInventory.getHolder();
        if (!(holder instanceof ReplaysGuiHolder)) {
            return;
        }

        Player player = (Player) event.getPlayer();
        OpenSession session = openSessions.get(player.getUniqueId());
        // The holder identity check with a conditional remove only drops the session for this
        // exact inventory. If a newer menu has already replaced the entry, closing the old one
        // leaves the new session intact.
        if (session != null && session.inventory.getHolder() == holder) {
            openSessions.remove(player.getUniqueId(), session);
        }
    }

    /**
     * Builds the holder first because createInventory needs it, then links the inventory back so
     * getInventory works. The session is stored before openInventory, so clicks that follow the
     * open always find it.
     */
    private void openGui(Player player, ReplayMenu menu) {
        String title = guiTitle(menu);
        ReplaysGuiHolder sessionHolder = new ReplaysGuiHolder();
        Inventory inventory = Bukkit.createInventory(
                sessionHolder,
                54,
                title
        );
        sessionHolder.setInventory(inventory);

        renderInto(inventory, menu);
        OpenSession session = new OpenSession(menu, inventory);
        openSessions.put(player.getUniqueId(), session);
        player.openInventory(inventory);
    }

    private void renderInto(Inventory inventory, ReplayMenu menu) {
        // Clearing first removes items from the previous page. Slot i takes the i-th built item,
        // and null entries leave that slot empty.
        inventory.clear();
        List<ReplayMenu.MenuItem> items = menu.buildItems();
        for (int i = 0; i < items.size(); i++) {
            ReplayMenu.MenuItem menuItem = items.get(i);
            if (menuItem == null) {
                continue;
            }
            inventory.setItem(i, buildItem(menuItem));
        }
    }

    private static String guiTitle(ReplayMenu menu) {
        // The 32-character cut includes the two-character colour code. Example: a 40-character
        // menu title becomes the code plus its first 30 characters.
        String title = ChatColor.DARK_AQUA + menu.getInventoryTitle();
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }
        return title;
    }

    private ItemStack buildItem(ReplayMenu.MenuItem menuItem) {
        Material material = resolveMaterial(menuItem.getType());
        ItemStack stack = new ItemStack(material);
        ItemMeta itemMeta = stack.getItemMeta();
        // Some materials have no meta. The item is then shown plain, without a name or lore.
        if (itemMeta == null) {
            return stack;
        }

        itemMeta.setDisplayName(colourName(menuItem));
        List<String> colouredLore = colourLore(menuItem.getLore());
        // Lore is left unset when there are no lines, so the item shows no empty tooltip block.
        if (!colouredLore.isEmpty()) {
            itemMeta.setLore(colouredLore);
        }
        stack.setItemMeta(itemMeta);
        return stack;
    }

    private static Material resolveMaterial(ReplayMenu.MenuItem.ItemType type) {
        switch (type) {
            case REPLAY:
                return Material.FILLED_MAP;
            case PREV_PAGE:
            case NEXT_PAGE:
                return Material.ARROW;
            case SORT:
                return Material.HOPPER;
            case FILLER:
                return Material.GRAY_STAINED_GLASS_PANE;
            case EMPTY_PLACEHOLDER:
                return Material.PAPER;
            case ERROR_PLACEHOLDER:
                return Material.BARRIER;
            // Any type not listed falls back to paper, the same as the empty placeholder.
            default:
                return Material.PAPER;
        }
    }

    private static String colourName(ReplayMenu.MenuItem menuItem) {
        switch (menuItem.getType()) {
            case REPLAY:
                return ChatColor.WHITE + menuItem.getTitle();
            case PREV_PAGE:
            case NEXT_PAGE:
                return ChatColor.YELLOW + menuItem.getTitle();
            case SORT:
                return ChatColor.AQUA + menuItem.getTitle();
            case FILLER:
                // Filler panes get a single space as their name, so hovering them shows no visible
                // text.
                return ChatColor.DARK_GRAY + " ";
            case EMPTY_PLACEHOLDER:
                return ChatColor.GRAY + menuItem.getTitle();
            case ERROR_PLACEHOLDER:
                return ChatColor.RED + menuItem.getTitle();
            default:
                return ChatColor.GRAY + menuItem.getTitle();
        }
    }

    private static List<String> colourLore(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            // Empty lines stay uncoloured so they render as blank spacer lines.
            if (line.isEmpty()) {
                result.add("");
                continue;
            }
            result.add(ChatColor.GRAY + line);
        }
        return result;
    }

    /**
     * A non-empty webUrl takes priority and is sent as a clickable, underlined chat link with
     * hover text. Otherwise a non-empty replayId is sent as plain text. If both are empty, nothing
     * is sent.
     */
    private void sendReplayLink(Player player, String replayId, String webUrl) {
        if (webUrl != null && !webUrl.isEmpty()) {
            TextComponent prefix = new TextComponent(messages.replaysLinkPrefix());
            TextComponent link = new TextComponent(
                    ChatColor.AQUA + "" + ChatColor.UNDERLINE + webUrl
            );
            link.setClickEvent(
                    new ClickEvent(ClickEvent.Action.OPEN_URL, webUrl)
            );
            link.setHoverEvent(
                    new HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(messages.replaysLinkHover())
                                    .create()
                    )
            );
            player.spigot().sendMessage(prefix, link);
        } else if (replayId != null && !replayId.isEmpty()) {
            player.sendMessage(messages.replaysReplayId(replayId));
        }
    }

    /**
     * Trimmed, and null becomes "", by setWebUrlTemplate. It is read only when a result arrives,
     * so a change affects menus opened later.
     */
    private String webUrlTemplate = "";

    public void setWebUrlTemplate(String template) {
        this.webUrlTemplate = template == null ? "" : template.trim();
    }

    public void setMessages(RecorderMessages messages) {
        this.messages = messages == null ? RecorderMessages.defaults() : messages;
    }

    private String resolveWebUrlTemplate() {
        return webUrlTemplate;
    }

    /**
     * Its identity marks an inventory as one of these menus. Every event handler tests for this
     * type, and the close handler also compares the exact instance.
     */
    static final class ReplaysGuiHolder implements InventoryHolder {

        private Inventory inventory;

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * page changes on each paging or sort click, while inventory stays the one opened for the
     * player, so redraws reuse it.
     */
    private static final class OpenSession {

        ReplayMenu page;
        final Inventory inventory;

        OpenSession(ReplayMenu initialPage, Inventory inventory) {
            this.page = initialPage;
            this.inventory = inventory;
        }
    }
}
