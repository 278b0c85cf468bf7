/*
 * Builds a 54-slot admin menu when a permitted player right-clicks while holding blaze powder,
 * then turns clicks in that menu into server actions. The click handler finds the menu only by its
 * title string, cancels every click there, and picks an action from the clicked slot number. That
 * number must match the slot the item was placed in when the menu was built. The mute flag is
 * shared state: the click handler sets it, and the chat handler reads it to drop messages. The
 * cloud action schedules four delayed tasks that change, and then restore, a patch of blocks high
 * above the player.
 */
package de.jalriren.admingui;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Bukkit calls one instance for every player, so the mute flag, the hide list and the last built
 * menu are shared by all players rather than kept per player.
 */
public class InteractListener implements Listener {

/**
 * Set by menu slot 22 and cleared by slot 23. onChat reads it to decide whether to cancel a
 * message.
 */
private boolean chatDisabled = false;

/**
 * Formatting-coded tag put in front of most messages this listener sends or broadcasts, and in
 * kick messages.
 */
String prefix = "§7§l{§9§lAdminGUI§7§l} ";

/**
 * Holds names of players who used the hide action. A name is added on every hide click without a
 * duplicate check, and each see click removes one occurrence.
 */
ArrayList<String> hide = new ArrayList<String>();
// height of the cloud platform above the player
int up = 55;
	
	/**
	 * Plugin instance passed to the scheduler as the owner of the cloud platform's delayed tasks.
	 */
	private Main main;

	
	public InteractListener(Main pmain) {
		main = pmain;
	}

	/**
	 * Replaced with a new inventory each time any permitted player opens the menu. The click
	 * handler doesn't use it and finds the menu by its title instead.
	 */
	private Inventory inv = null;

	/**
	 * Reacts only to right clicks, on a block or in the air. Left clicks and physical actions fall
	 * through and nothing happens.
	 */
	@EventHandler
	public void on(PlayerInteractEvent e) {
		Player p = e.getPlayer();
		if ((e.getAction().equals(Action.RIGHT_CLICK_BLOCK))
				|| (e.getAction().equals(Action.RIGHT_CLICK_AIR))) {
			// Both the held item and the permission must match. Anyone else right-clicking with
			// blaze powder gets no menu.
			if (p.getItemInHand().getType() == Material.BLAZE_POWDER && p.hasPermission("adminguimenu")) {
				// The title, including its leading spaces, is the only key the click handler uses
				// to find this menu, so it must stay identical to the string checked there.
				inv = Bukkit
						.getServer()
						.createInventory(null, 54,"            §9§lAdminGUI");
				ItemStack survival = new ItemStack(Material.EMERALD);
				ItemMeta survivalMeta = survival.getItemMeta();
				survivalMeta.setDisplayName("§a§l►►► Survival-Mode ◄◄◄");
				survival.setItemMeta(survivalMeta);
				ItemStack creative = new ItemStack(Material.DIAMOND);
				ItemMeta creativeMeta = creative.getItemMeta();
				creativeMeta.setDisplayName("§b§l►►► Creative-Mode ◄◄◄");
				creative.setItemMeta(creativeMeta);
				ItemStack adventure = new ItemStack(Material.REDSTONE);
				ItemMeta adventureMeta = adventure.getItemMeta();
				adventureMeta.setDisplayName("§4§l►►► Adventure-Mode ◄◄◄");
				adventure.setItemMeta(adventureMeta);
				ItemStack heal = new ItemStack(Material.REDSTONE_BLOCK);
				ItemMeta healMeta = heal.getItemMeta();
				healMeta.setDisplayName("§c§l►►► Heal ◄◄◄");
				heal.setItemMeta(healMeta);
				ItemStack day = new ItemStack(Material.WATCH);
				ItemMeta dayMeta = day.getItemMeta();
				dayMeta.setDisplayName("§6§l►►► Day ◄◄◄");
				day.setItemMeta(dayMeta);
				ItemStack night = new ItemStack(Material.COMPASS);
				ItemMeta nightMeta = night.getItemMeta();
				nightMeta.setDisplayName("§e§l►►► Night ◄◄◄");
				night.setItemMeta(nightMeta);
				ItemStack sun = new ItemStack(Material.GLOWSTONE_DUST);
				ItemMeta sunMeta = sun.getItemMeta();
				sunMeta.setDisplayName("§2§l►►► Sun ◄◄◄");
				sun.setItemMeta(sunMeta);
				ItemStack cloud = new ItemStack(Material.SUGAR);
				ItemMeta cloudMeta = cloud.getItemMeta();
				cloudMeta.setDisplayName("§3§l►►► Cloud ◄◄◄");
				cloud.setItemMeta(cloudMeta);
				ItemStack serverReload = new ItemStack(Material.CAKE);
				ItemMeta serverReloadMeta = serverReload.getItemMeta();
				serverReloadMeta.setDisplayName("§1§l►►► Server Reload ◄◄◄");
				serverReload.setItemMeta(serverReloadMeta);
				// One filler stack is placed in many slots. Those slots have no branch in the
				// click handler, so clicking one is simply cancelled.
				ItemStack filler = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 7);
				ItemMeta fillerMeta = filler.getItemMeta();
				fillerMeta.setDisplayName("§7♫♫♫");
				filler.setItemMeta(fillerMeta);
				ItemStack close = new ItemStack(Material.TNT);
				ItemMeta closeMeta = close.getItemMeta();
				closeMeta.setDisplayName("§c§l►►► Close ◄◄◄");
				close.setItemMeta(closeMeta);
				ItemStack mute = new ItemStack(Material.QUARTZ);
				ItemMeta muteMeta = mute.getItemMeta();
				muteMeta.setDisplayName("§c§l►►► Mute-All ◄◄◄");
				mute.setItemMeta(muteMeta);
				ItemStack unmute = new ItemStack(Material.NETHER_STAR);
				ItemMeta unmuteMeta = unmute.getItemMeta();
				unmuteMeta.setDisplayName("§a§l►►► Unmute-All ◄◄◄");
				unmute.setItemMeta(unmuteMeta);
				ItemStack rain = new ItemStack(Material.SULPHUR);
				ItemMeta rainMeta = rain.getItemMeta();
				rainMeta.setDisplayName("§7§l►►► Rain ◄◄◄");
				rain.setItemMeta(rainMeta);
				ItemStack kill = new ItemStack(Material.INK_SACK, 1, (short) 14);
				ItemMeta killMeta = kill.getItemMeta();
				killMeta.setDisplayName("§6§l►►► Suicide ◄◄◄");
				kill.setItemMeta(killMeta);
				ItemStack clear = new ItemStack(Material.EYE_OF_ENDER);
				ItemMeta clearMeta = clear.getItemMeta();
				clearMeta.setDisplayName("§4§l►►► Chat Clear ◄◄◄");
				clear.setItemMeta(clearMeta);
				ItemStack info = new ItemStack(Material.PAPER);
				ItemMeta infoMeta = info.getItemMeta();
				infoMeta.setDisplayName("§6§l►►► Information ◄◄◄");
				info.setItemMeta(infoMeta);
				ItemStack whitelistOn = new ItemStack(Material.MAP);
				ItemMeta whitelistOnMeta = whitelistOn.getItemMeta();
				whitelistOnMeta.setDisplayName("§r§l►►► Whitelist ON ◄◄◄");
				whitelistOn.setItemMeta(whitelistOnMeta);
				ItemStack whitelistOff = new ItemStack(Material.MAP);
				ItemMeta whitelistOffMeta = whitelistOff.getItemMeta();
				whitelistOffMeta.setDisplayName("§r§l►►► Whitelist OFF ◄◄◄");
				whitelistOff.setItemMeta(whitelistOffMeta);
				ItemStack whitelistReload = new ItemStack(Material.MAP);
				ItemMeta whitelistReloadMeta = whitelistReload.getItemMeta();
				whitelistReloadMeta.setDisplayName("§r§l►►► Whitelist RELOAD ◄◄◄");
				whitelistReload.setItemMeta(whitelistReloadMeta);
				ItemStack saveAll = new ItemStack(Material.REDSTONE_TORCH_ON);
				ItemMeta saveAllMeta = saveAll.getItemMeta();
				saveAllMeta.setDisplayName("§a§l►►► Save-ALL ◄◄◄");
				saveAll.setItemMeta(saveAllMeta);
				ItemStack saveOn = new ItemStack(Material.REDSTONE_TORCH_ON);
				ItemMeta saveOnMeta = saveOn.getItemMeta();
				saveOnMeta.setDisplayName("§a§l►►► Save-ON ◄◄◄");
				saveOn.setItemMeta(saveOnMeta);
				ItemStack saveOff = new ItemStack(Material.REDSTONE_TORCH_ON);
				ItemMeta saveOffMeta = saveOff.getItemMeta();
				saveOffMeta.setDisplayName("§a§l►►► Save-OFF ◄◄◄");
				saveOff.setItemMeta(saveOffMeta);
				ItemStack seedItem = new ItemStack(Material.SEEDS);
				ItemMeta seedMeta = seedItem.getItemMeta();
				seedMeta.setDisplayName("§3§l►►► Seed ◄◄◄");
				seedItem.setItemMeta(seedMeta);
				ItemStack stop = new ItemStack(Material.INK_SACK, 1, (short) 1);
				ItemMeta stopMeta = stop.getItemMeta();
				stopMeta.setDisplayName("§4§l►►► Stop ◄◄◄");
				stop.setItemMeta(stopMeta);
				ItemStack version = new ItemStack(Material.INK_SACK, 1, (short) 8);
				ItemMeta versionMeta = version.getItemMeta();
				versionMeta.setDisplayName("§b§l►►► Version ◄◄◄");
				version.setItemMeta(versionMeta);
				ItemStack inventoryClear = new ItemStack(Material.FERMENTED_SPIDER_EYE);
				ItemMeta inventoryClearMeta = inventoryClear.getItemMeta();
				inventoryClearMeta.setDisplayName("§5§l►►► Inventory-Clear ◄◄◄");
				inventoryClear.setItemMeta(inventoryClearMeta);
				ItemStack kickAll = new ItemStack(Material.INK_SACK, 1, (short) 4);
				ItemMeta kickAllMeta = kickAll.getItemMeta();
				kickAllMeta.setDisplayName("§1§l►►► Kick-All ◄◄◄");
				kickAll.setItemMeta(kickAllMeta);
				ItemStack plugins = new ItemStack(Material.IRON_INGOT);
				ItemMeta pluginsMeta = plugins.getItemMeta();
				pluginsMeta.setDisplayName("§2§l►►► Plugins ◄◄◄");
				plugins.setItemMeta(pluginsMeta);
				// Lore list used only for the header item in slot 0.
				ArrayList<String> lore = new ArrayList<String>();
				ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
				ItemMeta headMeta = head.getItemMeta();
				headMeta.setDisplayName("§6§l►►► exampledev ◄◄◄");
				lore.add("§7Hello ...");
				headMeta.setLore(lore);
				head.setItemMeta(headMeta);
				ItemStack hidePlayers = new ItemStack(Material.BLAZE_ROD);
				ItemMeta hidePlayersMeta = hidePlayers.getItemMeta();
				hidePlayersMeta.setDisplayName("§c§l►►► Hide Players ◄◄◄");
				hidePlayers.setItemMeta(hidePlayersMeta);
				ItemStack seePlayers = new ItemStack(Material.STICK);
				ItemMeta seePlayersMeta = seePlayers.getItemMeta();
				seePlayersMeta.setDisplayName("§a§l►►► See Players ◄◄◄");
				seePlayers.setItemMeta(seePlayersMeta);
				// Slot index is row times 9 plus column. For example, 28 is row 3, column 1, so
				// the four action rows fill columns 1 to 7 of rows 1 to 4, framed by filler and
				// the close items.
				inv.setItem(28, whitelistOn);
				inv.setItem(29, whitelistOff);
				inv.setItem(30, whitelistReload);
				inv.setItem(31, saveAll);
				inv.setItem(32, saveOn);
				inv.setItem(33, saveOff);
				inv.setItem(34, seedItem);
				inv.setItem(10, survival);
				inv.setItem(11, creative);
				inv.setItem(12, adventure);
				inv.setItem(13, heal);
				inv.setItem(14, day);
				inv.setItem(15, night);
				inv.setItem(16, sun);
				inv.setItem(19, rain);
				inv.setItem(20, cloud);
				inv.setItem(21, serverReload);
				inv.setItem(53, close);
				inv.setItem(22, mute);
				inv.setItem(23, unmute);
				inv.setItem(24, clear);
				inv.setItem(25, kill);
				inv.setItem(0, head);
				inv.setItem(1, filler);
				inv.setItem(2, filler);
				inv.setItem(3, filler);
				inv.setItem(4, filler);
				inv.setItem(5, filler);
				inv.setItem(6, filler);
				inv.setItem(7, filler);
				inv.setItem(8, info);
				inv.setItem(9, filler);
				inv.setItem(17, filler);
				inv.setItem(18, filler);
				inv.setItem(26, filler);
				inv.setItem(27, filler);
				inv.setItem(35, filler);
				inv.setItem(36, filler);
				inv.setItem(37, stop);
				inv.setItem(38, version);
				inv.setItem(39, inventoryClear);
				inv.setItem(40, kickAll);
				inv.setItem(41, plugins);
				inv.setItem(42, hidePlayers);
				inv.setItem(43, seePlayers);
				inv.setItem(44, filler);
				inv.setItem(45, close);
				inv.setItem(46, filler);
				inv.setItem(47, filler);
				inv.setItem(48, filler);
				inv.setItem(49, filler);
				inv.setItem(50, filler);
				inv.setItem(51, filler);
				inv.setItem(52, filler);
				
				// Opens the new inventory for the clicking player. The stacks built above go into
				// a fresh menu each time.
				p.getPlayer().openInventory(inv);

			}
		}
	}

	/**
	 * Reached for every inventory click on the server, so the title check below is what limits the
	 * work to this menu.
	 */
	@EventHandler
	public void on(InventoryClickEvent e) {
		Player p = (Player) e.getWhoClicked();
		// The comparison ignores case but not spaces. If the title is changed here but not where
		// the menu is built, clicks in the menu would no longer be cancelled or handled.
		if(e.getInventory().getName().equalsIgnoreCase("            §9§lAdminGUI")) {
			// Cancelled before the raw-slot check, so items can't be taken from the menu. Clicks
			// in the player's own inventory are also blocked while the menu is open.
			e.setCancelled(true);
			// only clicks in the GUI itself trigger actions, not in the player's own inventory
			if(e.getRawSlot() >= e.getInventory().getSize()) {
				return;
			}
			// After the raw-slot guard, getSlot() is the menu slot. Without the guard, clicking
			// the player's own slot 10 would also report slot 10 and switch to survival.
			if(e.getSlot() == 43) {
				hide.remove(p.getName());
				// Shows every online player to the clicker, including players who were never
				// hidden.
				for(Player online : Bukkit.getOnlinePlayers()) {
				p.showPlayer(online);
				}
				p.sendMessage(prefix + "You can See now all Players!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 42) {
				hide.add(p.getName());
				for(Player online : Bukkit.getOnlinePlayers()) {
					// Players with this permission stay visible. Everyone else is hidden from the
					// clicker only, not from other players.
					if(online.hasPermission("admingui.hideall")) {
						continue;
					} else {
					p.hidePlayer(online);
					}
				}
				p.sendMessage(prefix + "You Hide all Players!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			// Prints the information banner. Like the other actions, it closes the view
			// afterwards.
			if(e.getSlot() == 8) {
				p.sendMessage("§7§l§m========== §7§l{§9§lAdminGUI§7§l}§7§l§m==========");
				p.sendMessage("§7§lDeveloped by §c§l§oexampledev");
				p.sendMessage("§7§l§m==============================");
				p.playSound(p.getEyeLocation(), Sound.ENDERMAN_SCREAM, 1, 1);
				e.getView().close();
			}
			// Runs the command as the clicker, so the clicker's own command permissions apply.
			if(e.getSlot() == 41) {
				p.performCommand("pl");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 40) {
				// Loops over a copy, because kicking removes players from the online collection
				// while the loop is running. The clicker is in the copy too and is kicked as well.
				for(Player all : new ArrayList<Player>(Bukkit.getOnlinePlayers())) {
					all.kickPlayer(prefix + "\n\n" + "You were Kicked!");
				}
			}
			// Clears only the clicker's own inventory.
			if(e.getSlot() == 39) {
				p.getInventory().clear();
				p.sendMessage(prefix + "Your Inventory is clear!");
				p.playSound(p.getEyeLocation(), Sound.ENDERMAN_SCREAM, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 38) {
				String version = Bukkit.getVersion();
				p.sendMessage(prefix + "The Server is running on Version: " + version);
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			// Everything after the word stop is passed as arguments of that command and run as the
			// clicker. The view is not closed here.
			if(e.getSlot() == 37) {
				p.performCommand("stop " + prefix + "\n\n" + "The Server was closed by " + "§c§l" + p.getName());
			}
			if(e.getSlot() == 34) {
				// Reads the seed of the world the clicker is in, not of any other world.
				long seed = p.getWorld().getSeed();
				p.sendMessage(prefix + "The Seed is: " + seed);
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			// Slots 33 to 28 each run one built-in server command as the clicker, followed by a
			// message and a sound.
			if(e.getSlot() == 33) {
				p.performCommand("save-off");
				p.sendMessage(prefix + "Auto-Save is disabled!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 32) {
				p.performCommand("save-on");
				p.sendMessage(prefix + "Auto-Save is enabled!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 31) {
				p.performCommand("save-all");
				p.sendMessage(prefix + "The World was saved!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 30) {
				p.performCommand("whitelist reload");
				p.sendMessage(prefix + "Whitelist reloaded!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 29) {
				p.performCommand("whitelist off");
				p.sendMessage(prefix + "Whitelist turned off!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 28) {
				p.performCommand("whitelist on");
				p.sendMessage(prefix + "Whitelist turned on!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			// Slots 45 and 53 both hold the close item and do the same thing: play a sound and
			// close the view.
			if(e.getSlot() == 45) {
				p.playSound(p.getEyeLocation(), Sound.ENDERDRAGON_HIT, 50, 2);
				e.getView().close();
			}
			if(e.getSlot() == 24) {
				p.playSound(p.getEyeLocation(), Sound.FIREWORK_TWINKLE, 2, 2);
				// The bound is inclusive, so 121 empty lines are broadcast to push older messages
				// out of view before the notice naming the clicker.
				for (int i = 0; i <= 120; i++) {
				Bukkit.broadcastMessage("");
				}
				Bukkit.broadcastMessage(prefix + "The Chat was cleared by " + "§c§l" + p.getName());
				e.getView().close();
			}
			// Setting health to zero kills the clicker. No sound or close follows, unlike most
			// other slots.
			if(e.getSlot() == 25) {
				p.setHealth(0.0);
			}
			if(e.getSlot() == 19) {
				p.getWorld().setStorm(true);
				p.sendMessage(prefix + "You turned rain on!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 53) {
				p.playSound(p.getEyeLocation(), Sound.ENDERDRAGON_HIT, 50, 2);
				e.getView().close();
			}
			// Slots 10 to 12 change only the clicker's game mode.
			if(e.getSlot() == 10) {
				p.getPlayer().setGameMode(GameMode.SURVIVAL);
				p.sendMessage(prefix + "Gamemode changed to §a§l'Survival'");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 11) {
				p.getPlayer().setGameMode(GameMode.CREATIVE);
				p.sendMessage(prefix + "Gamemode changed to §b§l'Creative'");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 12) {
				p.getPlayer().setGameMode(GameMode.ADVENTURE);
				p.sendMessage(prefix + "Gamemode changed to §4§l'Adventure'");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
				}
			if(e.getSlot() == 13) {
				// Sets health to 20, the default maximum.
				p.getPlayer().setHealth(20);
				p.sendMessage(prefix + "You Heal yourself!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			// Slots 14 and 15 set the time of the clicker's world with fixed values, which affects
			// everyone in that world.
			if(e.getSlot() == 14) {
				p.getWorld().setTime(0L);
				p.sendMessage(prefix + "Time set to Day!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			if(e.getSlot() == 15) {
				p.getWorld().setTime(21000L);
				p.sendMessage(prefix + "Time set to Night!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
			// Despite the sun label, this only ends the storm in the clicker's world. Slot 19
			// starts it.
			if (e.getSlot() == 16) {
				p.getWorld().setStorm(false);
				p.sendMessage(prefix + "You turned rain off!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();

			}
			// Mutes chat for everyone who lacks the bypass permission checked in onChat, and
			// announces it to all players.
			if (e.getSlot() == 22) {
				chatDisabled = true;
				Bukkit.getServer().broadcastMessage(
						prefix + "The Chat is muted!");
				p.playSound(p.getEyeLocation(), Sound.CHEST_OPEN, 100, 3);
				e.getView().close();
			}
			// Clears the shared flag, so onChat lets messages through again.
			if (e.getSlot() == 23) {
				chatDisabled = false;
				Bukkit.getServer().broadcastMessage(
						prefix + "The Chat is unmuted!");
				p.playSound(p.getEyeLocation(), Sound.CHEST_CLOSE, 100, 2);
				e.getView().close();
			}
			if (e.getSlot() == 20) {
				// launch the player upwards and build a short-lived clay platform above them
				p.setVelocity(p.getVelocity().setY(5D));
				// The location is taken right after the velocity change, before any movement, so
				// the platform centre and the sound point stay at the click position.
				final Location loc = p.getLocation();
				int x = loc.getBlockX();
				int y = loc.getBlockY();
				int z = loc.getBlockZ();
				e.setCancelled(true);
				// The thirteen blocks form a diamond at height y+up: the centre, two steps along x
				// and z each way, and the four diagonal neighbours. For a player at (100, 64,
				// -20), with up = 55, it spans x 98 to 102 and z -22 to -18 at y 119.
				final Block b1 = p.getWorld().getBlockAt(x, y + up, z);
				final Block b2 = p.getWorld().getBlockAt(x - 1, y + up, z);
				final Block b3 = p.getWorld().getBlockAt(x + 1, y + up, z);
				final Block b4 = p.getWorld().getBlockAt(x - 2, y + up, z);
				final Block b5 = p.getWorld().getBlockAt(x + 2, y + up, z);
				final Block b6 = p.getWorld().getBlockAt(x, y + up, z - 1);
				final Block b7 = p.getWorld().getBlockAt(x, y + up, z + 1);
				final Block b8 = p.getWorld().getBlockAt(x - 1, y + up, z + 1);
				final Block b9 = p.getWorld().getBlockAt(x + 1, y + up, z + 1);
				final Block b10 = p.getWorld().getBlockAt(x - 1, y + up, z - 1);
				final Block b11 = p.getWorld().getBlockAt(x + 1, y + up, z - 1);
				final Block b12 = p.getWorld().getBlockAt(x, y + up, z - 2);
				final Block b13 = p.getWorld().getBlockAt(x, y + up, z + 2);
				// Snapshots are taken before any change, so the last task can put back what was
				// there.
				final BlockState s1 = b1.getState();
				final BlockState s2 = b2.getState();
				final BlockState s3 = b3.getState();
				final BlockState s4 = b4.getState();
				final BlockState s5 = b5.getState();
				final BlockState s6 = b6.getState();
				final BlockState s7 = b7.getState();
				final BlockState s8 = b8.getState();
				final BlockState s9 = b9.getState();
				final BlockState s10 = b10.getState();
				final BlockState s11 = b11.getState();
				final BlockState s12 = b12.getState();
				final BlockState s13 = b13.getState();
				// Sync tasks run on the main thread, where block changes are made. The delays are
				// 30, 60, 90 and 120 ticks, which is 1.5 s, 3 s, 4.5 s and 6 s at 20 ticks per
				// second.
				Bukkit.getScheduler().scheduleSyncDelayedTask(this.main,new Runnable() {
							@Override
							public void run() {
								p.playSound(loc, Sound.STEP_SNOW, 1, 1);
								b1.setType(Material.STAINED_CLAY);
								b2.setType(Material.STAINED_CLAY);
								b3.setType(Material.STAINED_CLAY);
								b4.setType(Material.STAINED_CLAY);
								b5.setType(Material.STAINED_CLAY);
								b6.setType(Material.STAINED_CLAY);
								b7.setType(Material.STAINED_CLAY);
								b8.setType(Material.STAINED_CLAY);
								b9.setType(Material.STAINED_CLAY);
								b10.setType(Material.STAINED_CLAY);
								b11.setType(Material.STAINED_CLAY);
								b12.setType(Material.STAINED_CLAY);
								b13.setType(Material.STAINED_CLAY);
								// First stage: the centre gets 14, its four direct neighbours get
								// 4, and the outer eight get 5.
								b1.setData((byte) 14);
								b2.setData((byte) 4);
								b3.setData((byte) 4);
								b4.setData((byte) 5);
								b5.setData((byte) 5);
								b6.setData((byte) 4);
								b7.setData((byte) 4);
								b8.setData((byte) 5);
								b9.setData((byte) 5);
								b10.setData((byte) 5);
								b11.setData((byte) 5);
								b12.setData((byte) 5);
								b13.setData((byte) 5);
							}
						}, 30);
				// Second stage: the type is set again before the data, in case a block was changed
				// in between. The value 14 spreads to the four direct neighbours, and the outer
				// eight move to 4.
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.main, new Runnable() {
							@Override
							public void run() {
								b1.setType(Material.STAINED_CLAY);
								b2.setType(Material.STAINED_CLAY);
								b3.setType(Material.STAINED_CLAY);
								b4.setType(Material.STAINED_CLAY);
								b5.setType(Material.STAINED_CLAY);
								b6.setType(Material.STAINED_CLAY);
								b7.setType(Material.STAINED_CLAY);
								b8.setType(Material.STAINED_CLAY);
								b9.setType(Material.STAINED_CLAY);
								b10.setType(Material.STAINED_CLAY);
								b11.setType(Material.STAINED_CLAY);
								b12.setType(Material.STAINED_CLAY);
								b13.setType(Material.STAINED_CLAY);
								b1.setData((byte) 14);
								b2.setData((byte) 14);
								b3.setData((byte) 14);
								b4.setData((byte) 4);
								b5.setData((byte) 4);
								b6.setData((byte) 14);
								b7.setData((byte) 14);
								b8.setData((byte) 4);
								b9.setData((byte) 4);
								b10.setData((byte) 4);
								b11.setData((byte) 4);
								b12.setData((byte) 4);
								b13.setData((byte) 4);
							}
						}, 60);
				// Third stage: all thirteen blocks carry 14, finishing the outward spread of that
				// value.
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.main, new Runnable() {
							@Override
							public void run() {
								b1.setType(Material.STAINED_CLAY);
								b2.setType(Material.STAINED_CLAY);
								b3.setType(Material.STAINED_CLAY);
								b4.setType(Material.STAINED_CLAY);
								b5.setType(Material.STAINED_CLAY);
								b6.setType(Material.STAINED_CLAY);
								b7.setType(Material.STAINED_CLAY);
								b8.setType(Material.STAINED_CLAY);
								b9.setType(Material.STAINED_CLAY);
								b10.setType(Material.STAINED_CLAY);
								b11.setType(Material.STAINED_CLAY);
								b12.setType(Material.STAINED_CLAY);
								b13.setType(Material.STAINED_CLAY);
								b1.setData((byte) 14);
								b2.setData((byte) 14);
								b3.setData((byte) 14);
								b4.setData((byte) 14);
								b5.setData((byte) 14);
								b6.setData((byte) 14);
								b7.setData((byte) 14);
								b8.setData((byte) 14);
								b9.setData((byte) 14);
								b10.setData((byte) 14);
								b11.setData((byte) 14);
								b12.setData((byte) 14);
								b13.setData((byte) 14);
							}
						}, 90);
				// Last stage: update(true) forces each block back to its snapshot type and data,
				// even though the type was changed, which removes the platform.
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.main, new Runnable() {
							@Override
							public void run() {
								s1.update(true);
								s2.update(true);
								s3.update(true);
								s4.update(true);
								s5.update(true);
								s6.update(true);
								s7.update(true);
								s8.update(true);
								s9.update(true);
								s10.update(true);
								s11.update(true);
								s12.update(true);
								s13.update(true);
							}
						}, 120);
				// Played at the clicker's current eye position right away, before any of the
				// delayed tasks run.
				p.playSound(p.getEyeLocation(), Sound.FIREWORK_LAUNCH, 2, 2);
				e.getView().close();
			}
			// Runs the reload command as the clicker, and then sends the confirmation and sound.
			if (e.getSlot() == 21) {
				p.performCommand("reload");
				p.sendMessage(prefix + "You reloaded the Server!");
				p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1, 1);
				e.getView().close();
			}
		}
	}
	
	/**
	 * Only affects chat while the mute flag is set. Otherwise the message passes unchanged.
	 */
	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		// A player holding the bypass node named here can still chat while muted. Everyone else
		// has the message cancelled and gets the notice and a sound.
		if ((chatDisabled == true) && (!p.hasPermission("adminguit.mutebypass"))) {
			e.setCancelled(true);
			p.sendMessage(prefix + "The Chat is muted!");
			p.playSound(p.getEyeLocation(),Sound.ENDERMAN_SCREAM, 50, 2);
		}
	}

	
}
