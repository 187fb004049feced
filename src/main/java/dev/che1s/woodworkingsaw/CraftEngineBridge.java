/*
 * Connects the saw to CraftEngine through reflection. create resolves each required CraftEngine
 * method once from this plugin's class loader, and any missing class or method throws out of
 * create. registerInteractionListener subscribes to the custom block interact event without a
 * compile-time type. handleInteraction then acts only on left or right clicks on the saw block: a
 * left click with an empty main hand opens a stonecutter view, and a right click hands the held
 * item to TransformService. isDefinitionLoaded and buildCustomItem query CraftEngine's block
 * registry and build the saw item.
 */
package dev.che1s.woodworkingsaw;

import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;

final class CraftEngineBridge implements Listener {
    private static final String CUSTOM_EVENT = "net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent";
    private static final String BLOCKS_API = "net.momirealms.craftengine.bukkit.api.CraftEngineBlocks";
    private static final String ITEMS_API = "net.momirealms.craftengine.bukkit.api.CraftEngineItems";

    private final WoodworkingSawPlugin plugin;
    /**
     * Method handles resolved once in create and reused for every event and query.
     */
    private final Method blockActionMethod;
    private final Method customBlockMethod;
    private final Method blockIdMethod;
    private final Method eventHandMethod;
    private final Method eventItemMethod;
    private final Method eventBukkitBlockMethod;
    private final Method eventCancelMethod;
    private final Method loadedBlocksMethod;
    private final Method itemByIdMethod;
    private final Method buildItemMethod;

    private CraftEngineBridge(
            WoodworkingSawPlugin plugin,
            Method blockActionMethod,
            Method customBlockMethod,
            Method blockIdMethod,
            Method eventHandMethod,
            Method eventItemMethod,
            Method eventBukkitBlockMethod,
            Method eventCancelMethod,
            Method loadedBlocksMethod,
            Method itemByIdMethod,
            Method buildItemMethod
    ) {
        this.plugin = plugin;
        this.blockActionMethod = blockActionMethod;
        this.customBlockMethod = customBlockMethod;
        this.blockIdMethod = blockIdMethod;
        this.eventHandMethod = eventHandMethod;
        this.eventItemMethod = eventItemMethod;
        this.eventBukkitBlockMethod = eventBukkitBlockMethod;
        this.eventCancelMethod = eventCancelMethod;
        this.loadedBlocksMethod = loadedBlocksMethod;
        this.itemByIdMethod = itemByIdMethod;
        this.buildItemMethod = buildItemMethod;
    }

    static CraftEngineBridge create(WoodworkingSawPlugin plugin) throws ReflectiveOperationException {
        // Event and API classes are loaded with initialisation, while the two definition classes
        // are loaded without it because they are needed only for method lookup.
        Class<?> eventClass = Class.forName(CUSTOM_EVENT, true, plugin.getClass().getClassLoader());
        Class<?> blocksClass = Class.forName(BLOCKS_API, true, plugin.getClass().getClassLoader());
        Class<?> itemsClass = Class.forName(ITEMS_API, true, plugin.getClass().getClassLoader());
        Class<?> blockDefinitionClass = Class.forName("net.momirealms.craftengine.core.block.BlockDefinition", false, plugin.getClass().getClassLoader());
        Class<?> itemDefinitionClass = Class.forName("net.momirealms.craftengine.bukkit.item.BukkitItemDefinition", false, plugin.getClass().getClassLoader());
        return new CraftEngineBridge(
                plugin,
                eventClass.getMethod("action"),
                eventClass.getMethod("customBlock"),
                blockDefinitionClass.getMethod("id"),
                eventClass.getMethod("hand"),
                eventClass.getMethod("item"),
                eventClass.getMethod("bukkitBlock"),
                eventClass.getMethod("setCancelled", boolean.class),
                blocksClass.getMethod("loadedBlocks"),
                itemsClass.getMethod("byId", String.class),
                itemDefinitionClass.getMethod("buildBukkitItem")
        );
    }

    void registerInteractionListener(TransformService transformService) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        Class<? extends Event> eventClass = (Class<? extends Event>) Class.forName(CUSTOM_EVENT, true, plugin.getClass().getClassLoader());
        EventExecutor executor = (listener, event) -> handleInteraction(event, transformService);
        // Registered at HIGHEST priority with ignoreCancelled set to true, so interactions already
        // cancelled by other listeners never reach handleInteraction.
        Bukkit.getPluginManager().registerEvent(eventClass, this, EventPriority.HIGHEST, executor, plugin, true);
        plugin.getLogger().info(plugin.language().text("logs.craftengine-connected"));
    }

    private void handleInteraction(Event event, TransformService transformService) {
        try {
            Object action = blockActionMethod.invoke(event);
            if (action == null) {
                return;
            }
            // The action is compared by its string form, so no compile-time reference to
            // CraftEngine's action type is needed.
            String actionName = action.toString();
            boolean leftClick = "LEFT_CLICK".equals(actionName);
            boolean rightClick = "RIGHT_CLICK".equals(actionName);
            if (!leftClick && !rightClick) {
                return;
            }
            Object definition = customBlockMethod.invoke(event);
            Object id = blockIdMethod.invoke(definition);
            // Clicks on any other custom block, or on one without an id, are left untouched.
            if (id == null || !WoodworkingSawPlugin.CUSTOM_BLOCK_ID.equals(id.toString())) {
                return;
            }
            Player player = ((PlayerEvent) event).getPlayer();
            if (leftClick) {
                // Left-click with an empty main hand opens the cutting GUI.
                ItemStack mainHand = player.getInventory().getItemInMainHand();
                // A left click while holding something returns without cancelling, so the normal
                // left-click behaviour still happens.
                if (mainHand != null && !mainHand.getType().isAir()) {
                    return;
                }
                openCuttingGui(player, event);
                eventCancelMethod.invoke(event, true);
                return;
            }
            Object hand = eventHandMethod.invoke(event);
            // A null hand, or any value other than OFF_HAND, is treated as the main hand.
            boolean offHand = hand != null && "OFF_HAND".equals(hand.toString());
            Object rawItem = eventItemMethod.invoke(event);
            ItemStack held = offHand
                    ? player.getInventory().getItemInOffHand()
                    : player.getInventory().getItemInMainHand();
            // If the inventory slot is empty, the item carried by the event is used instead.
            if ((held == null || held.getType().isAir()) && rawItem instanceof ItemStack stack) {
                held = stack;
            }
            // The event is cancelled only when TransformService reports that it handled the click.
            if (transformService.handle(player, held)) {
                eventCancelMethod.invoke(event, true);
            }
        } catch (ReflectiveOperationException exception) {
            // Reflection failures are logged and not rethrown, so one bad call does not propagate
            // into Bukkit's event dispatch.
            plugin.getLogger().warning(plugin.language().text("logs.interaction-failed", "error", String.valueOf(exception.getMessage())));
        }
    }

    private void openCuttingGui(Player player, Event event) throws ReflectiveOperationException {
        Object bukkitBlock = eventBukkitBlockMethod.invoke(event);
        if (bukkitBlock instanceof Block block) {
            // The stonecutter view is tied to the block's location, with the force flag set so no
            // vanilla stonecutter is needed there; if the event gives no Block, nothing opens but
            // the event is still cancelled.
            player.openStonecutter(block.getLocation(), true);
        }
    }

    boolean isDefinitionLoaded() {
        try {
            // loadedBlocks is static, so it is invoked with a null target; a non-Map result counts
            // as not loaded, and keys are compared by their string form.
            Object value = loadedBlocksMethod.invoke(null);
            if (!(value instanceof Map<?, ?> blocks)) {
                return false;
            }
            return blocks.keySet().stream().anyMatch(key -> WoodworkingSawPlugin.CUSTOM_BLOCK_ID.equals(key.toString()));
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    ItemStack buildCustomItem() {
        try {
            // A missing definition, a result that is not an ItemStack, or a reflection failure
            // (which is also logged) all yield null.
            Object definition = itemByIdMethod.invoke(null, WoodworkingSawPlugin.CUSTOM_ITEM_ID);
            if (definition == null) {
                return null;
            }
            Object stack = buildItemMethod.invoke(definition);
            return stack instanceof ItemStack item ? item : null;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning(plugin.language().text("logs.item-build-failed", "error", String.valueOf(exception.getMessage())));
            return null;
        }
    }
}
