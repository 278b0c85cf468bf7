// Stand-in for a signed-in Minecraft client's player on the server (see StandInServer): name, op flag,
// inventory with a held slot, the open view, game mode, health, velocity, location and who is hidden.
// Permissions are Bukkit's PermissibleBase, inventories CraftBukkit's CraftInventoryCustom.
package standin;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryCustom;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.util.Vector;

public class StandInPlayer {

	public final Player player = StandInServer.proxy(Player.class, (proxy, m, a) -> call(m, a));
	private final PlayerInventory inventory = StandInServer.proxy(PlayerInventory.class, (proxy, m, a) -> inventory(m, a));
	private final StandInServer server;
	private final String name;
	private final boolean op;
	private final Inventory slots;
	private final InventoryView own;
	private final PermissibleBase permissions;
	private final Location location;
	private final Set<Player> hidden = new HashSet<>();
	private InventoryView view;
	private ItemStack cursor;
	private int held;
	private GameMode gameMode = GameMode.SURVIVAL;
	private double health = 20;
	private Vector velocity = new Vector();

	StandInPlayer(StandInServer server, String name, boolean op) {
		this.server = server;
		this.name = name;
		this.op = op;
		location = new Location(server.world.world, 0.5, 64, 0.5);
		slots = new CraftInventoryCustom(player, 36, "container.inventory");
		own = view(new CraftInventoryCustom(player, InventoryType.CRAFTING));
		view = own;
		permissions = new PermissibleBase(player);
	}

	void hold(int slot) {
		held = slot;
		server.log(name + " holds " + describe(inventory.getItemInHand()));
	}

	void rightClick() {
		server.pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, inventory.getItemInHand(), null, BlockFace.SELF));
	}

	/** Clicks a raw slot of the open view; when no listener cancels the click, the item goes to the cursor. */
	void click(int rawSlot) {
		InventoryView clicked = view;
		SlotType type = rawSlot >= clicked.getTopInventory().getSize() && clicked.convertSlot(rawSlot) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
		InventoryClickEvent e = new InventoryClickEvent(clicked, type, rawSlot, ClickType.LEFT, InventoryAction.PICKUP_ALL);
		server.pluginManager.callEvent(e);
		if (e.isCancelled()) {
			server.log(name + " click " + rawSlot + " cancelled");
			return;
		}
		clicked.setCursor(clicked.getItem(rawSlot));
		clicked.setItem(rawSlot, null);
		server.log(name + " takes " + describe(cursor));
	}

	/** Chats as a client does: the event is fired off the server's main thread. */
	void chat(String message) throws InterruptedException {
		Thread chat = new Thread(() -> {
			AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, player, message, new LinkedHashSet<>(server.players()));
			server.pluginManager.callEvent(e);
			if (e.isCancelled()) {
				server.log(name + " chat cancelled");
				return;
			}
			String line = String.format(e.getFormat(), player.getDisplayName(), e.getMessage());
			for (Player recipient : e.getRecipients()) {
				recipient.sendMessage(line);
			}
			Bukkit.getConsoleSender().sendMessage(line);
		});
		chat.start();
		chat.join();
	}

	void printInventory() {
		server.log(name + " inventory:" + contents(slots));
	}

	private InventoryView view(Inventory top) {
		return new InventoryView() {
			@Override
			public Inventory getTopInventory() {
				return top;
			}

			@Override
			public Inventory getBottomInventory() {
				return inventory;
			}

			@Override
			public HumanEntity getPlayer() {
				return player;
			}

			@Override
			public InventoryType getType() {
				return top.getType();
			}
		};
	}

	private Object call(Method m, Object[] a) throws Throwable {
		switch (m.getName()) {
		case "getName":
		case "getDisplayName":
			return name;
		case "getPlayer":
			return player;
		case "isOp":
			return op;
		case "sendMessage":
			for (String line : StandInServer.lines(a[0])) {
				server.log("[" + name + "] " + line);
			}
			return null;
		case "playSound":
			server.log(name + " hears " + a[1]);
			return null;
		case "getGameMode":
			return gameMode;
		case "setGameMode":
			// Game mode changes here fire no PlayerGameModeChangeEvent and accept any value,
			// unlike CraftBukkit, which calls that event so listeners can cancel the change.
			gameMode = (GameMode) a[0];
			server.log(name + " game mode " + gameMode);
			return null;
		case "getHealth":
			return health;
		case "setHealth":
			// Any health value is stored without a range check, unlike CraftBukkit, which throws
			// IllegalArgumentException for health below zero or above the maximum.
			health = ((Number) a[0]).doubleValue();
			server.log(name + " health " + health);
			return null;
		case "getVelocity":
			return velocity.clone();
		case "setVelocity":
			velocity = ((Vector) a[0]).clone();
			server.log(name + " velocity " + velocity);
			return null;
		case "getLocation":
			return location.clone();
		case "getEyeLocation":
			return location.clone().add(0, 1.62, 0);
		case "getWorld":
			return location.getWorld();
		case "getInventory":
			return inventory;
		case "getItemInHand":
			return inventory.getItemInHand();
		case "getItemOnCursor":
			return cursor;
		case "setItemOnCursor":
			cursor = (ItemStack) a[0];
			return null;
		case "getOpenInventory":
			return view;
		case "openInventory":
			// Opening fires no InventoryOpenEvent, so no listener can cancel it, unlike
			// CraftBukkit, which calls that event before the view opens.
			view = view((Inventory) a[0]);
			server.log(name + " opens '" + view.getTitle() + "' (" + view.getTopInventory().getSize() + "):" + contents(view.getTopInventory()));
			return view;
		case "closeInventory":
			// Closing fires no InventoryCloseEvent, unlike CraftBukkit, where listeners see every
			// close of an open view.
			view = own;
			server.log(name + " closes the inventory");
			return null;
		case "hidePlayer":
		case "showPlayer":
			boolean hide = m.getName().equals("hidePlayer");
			if (a[0] != player && (hide ? hidden.add((Player) a[0]) : hidden.remove(a[0]))) {
				server.log(name + (hide ? " hides " : " shows ") + ((Player) a[0]).getName());
			}
			return null;
		case "canSee":
			return !hidden.contains(a[0]);
		case "kickPlayer":
			// A kick only drops the name from the online map and logs it; no PlayerKickEvent or
			// PlayerQuitEvent is fired, unlike CraftBukkit.
			server.online.remove(name);
			server.log(name + " kicked: " + a[0]);
			return null;
		case "performCommand":
			return Bukkit.dispatchCommand(player, (String) a[0]);
		default:
			return StandInServer.delegate(permissions, m, a);
		}
	}

	private Object inventory(Method m, Object[] a) throws Throwable {
		switch (m.getName()) {
		case "getItemInHand":
			ItemStack item = slots.getItem(held);
			return item == null ? new ItemStack(Material.AIR) : item;
		case "setItem":
			slots.setItem((Integer) a[0], (ItemStack) a[1]);
			server.log(name + " slot " + a[0] + " " + describe(slots.getItem((Integer) a[0])));
			return null;
		case "clear":
			if (a == null || a.length == 0) {
				slots.clear();
				server.log(name + " inventory cleared");
				return null;
			}
			return StandInServer.delegate(slots, m, a);
		default:
			return StandInServer.delegate(slots, m, a);
		}
	}

	private static String contents(Inventory inventory) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < inventory.getSize(); i++) {
			if (inventory.getItem(i) != null) {
				s.append(' ').append(i).append('=').append(describe(inventory.getItem(i)));
			}
		}
		return s.toString();
	}

	private static String describe(ItemStack item) {
		if (item == null || item.getType() == Material.AIR) {
			return "AIR";
		}
		ItemMeta meta = item.getItemMeta();
		return item.getType() + (item.getDurability() != 0 ? ":" + item.getDurability() : "")
				+ (meta.hasDisplayName() ? " '" + meta.getDisplayName() + "'" : "");
	}
}
