/*
 * Builds a 54-slot admin menu when a permitted player right-clicks while holding blaze powder,
 * then turns clicks on that menu's slots into server, world and player actions. The menu is
 * recognised only by its exact title, so the title created in the interact handler and the title
 * checked in the click handler must stay identical. The click handler and the chat handler share
 * the chatDisabled flag: two menu slots set or clear it, and the chat handler cancels messages
 * while it is set. The cloud action schedules four delayed tasks under the plugin instance held in
 * main; these change a ring of blocks above the player and then put the old blocks back.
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
 * One registered instance holds the mute flag and the hide list, so all three handlers must run on
 * the same instance for the mute slots to affect chat.
 */
public class InteractListener
  implements Listener
{
  /**
   * Set to true by slot 22 and to false by slot 23 in the click handler, and read by onChat on
   * every chat message.
   */
  private boolean chatDisabled = false;
  /**
   * Put in front of most player messages and broadcasts, and also used in the kick reason and the
   * stop command text; the § sequences are chat formatting codes.
   */
  String prefix = "§7§l{§9§lAdminGUI§7§l} ";
  
  /**
   * Slot 42 appends the clicker's name and slot 43 removes it; ArrayList.remove drops only the
   * first match, so a name added twice is still listed once after one removal.
   */
  ArrayList<String> hide = new ArrayList<String>();
  /**
   * Passed to the Bukkit scheduler as the owning plugin of the cloud action's delayed tasks.
   */
  private Main main;
  // Height above the player at which the cloud platform is built
  int up = 55;
  
  public InteractListener(Main pmain)
  {
    this.main = pmain;
  }
  
  /**
   * Replaced with a new inventory on every qualifying interact by any player; the click handler
   * never reads it and identifies the menu by its title instead.
   */
  private Inventory inv = null;
  
  /**
   * Builds every menu item from scratch on each qualifying right-click and opens the finished
   * inventory for the clicking player.
   */
  @EventHandler
  public void on(PlayerInteractEvent e)
  {
    Player p = e.getPlayer();
    // Only right-clicks on a block or into the air count, only with blaze powder in hand, and only
    // for holders of the adminguimenu permission; left clicks and physical actions never open the
    // menu.
    if (((e.getAction().equals(Action.RIGHT_CLICK_BLOCK)) || (e.getAction().equals(Action.RIGHT_CLICK_AIR))) && 
      (p.getItemInHand().getType() == Material.BLAZE_POWDER) && (p.hasPermission("adminguimenu")))
    {
      // 54 slots gives six rows of nine; the leading spaces in the title are part of the string
      // compared with equalsIgnoreCase in the click handler, so both must change together.
      this.inv = Bukkit.getServer().createInventory(null, 54, "            §9§lAdminGUI");
      
      // Each button follows the same steps: fetch the meta, set the display name, write the meta
      // back. Bukkit's getItemMeta returns a copy, so without setItemMeta the name would not
      // appear.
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
      healMeta.setDisplayName("§c§l►►► Heilen ◄◄◄");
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
      sunMeta.setDisplayName("§2§l►►► Sonne ◄◄◄");
      sun.setItemMeta(sunMeta);
      
      ItemStack cloud = new ItemStack(Material.SUGAR);
      ItemMeta cloudMeta = cloud.getItemMeta();
      cloudMeta.setDisplayName("§3§l►►► Cloud ◄◄◄");
      cloud.setItemMeta(cloudMeta);
      
      ItemStack reload = new ItemStack(Material.CAKE);
      ItemMeta reloadMeta = reload.getItemMeta();
      reloadMeta.setDisplayName("§1§l►►► Server Reload ◄◄◄");
      reload.setItemMeta(reloadMeta);
      
      // The short argument is the item's data value. This filler pane has no action and is placed
      // in the border slots that are not buttons.
      ItemStack leer = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short)7);
      ItemMeta leerMeta = leer.getItemMeta();
      leerMeta.setDisplayName("§7♫♫♫");
      leer.setItemMeta(leerMeta);
      
      ItemStack close = new ItemStack(Material.TNT);
      ItemMeta closeMeta = close.getItemMeta();
      closeMeta.setDisplayName("§c§l►►► Close ◄◄◄");
      close.setItemMeta(closeMeta);
      
      ItemStack mute = new ItemStack(Material.QUARTZ);
      ItemMeta muteMeta = mute.getItemMeta();
      muteMeta.setDisplayName("§c§l►►► Alle Spieler Stumm machen ◄◄◄");
      mute.setItemMeta(muteMeta);
      
      ItemStack unmute = new ItemStack(Material.NETHER_STAR);
      ItemMeta unmuteMeta = unmute.getItemMeta();
      unmuteMeta.setDisplayName("§a§l►►► Alle Spieler Laut machen ◄◄◄");
      unmute.setItemMeta(unmuteMeta);
      
      ItemStack rain = new ItemStack(Material.SULPHUR);
      ItemMeta rainMeta = rain.getItemMeta();
      rainMeta.setDisplayName("§7§l►►► Regen ◄◄◄");
      rain.setItemMeta(rainMeta);
      
      // Four buttons share INK_SACK and are told apart only by this data value; the click handler
      // acts on the slot, not on the item or its name.
      ItemStack kill = new ItemStack(Material.INK_SACK, 1, (short)14);
      ItemMeta killMeta = kill.getItemMeta();
      killMeta.setDisplayName("§6§l►►► Selbstmord ◄◄◄");
      kill.setItemMeta(killMeta);
      
      ItemStack clear = new ItemStack(Material.EYE_OF_ENDER);
      ItemMeta clearm = clear.getItemMeta();
      
      clearm.setDisplayName("§4§l►►► Chat leeren ◄◄◄");
      clear.setItemMeta(clearm);
      
      ItemStack info = new ItemStack(Material.PAPER);
      ItemMeta infom = info.getItemMeta();
      infom.setDisplayName("§6§l►►► Information ◄◄◄");
      info.setItemMeta(infom);
      
      // The three whitelist buttons share MAP as their material and differ only in their names and
      // slots.
      ItemStack whitelistan = new ItemStack(Material.MAP);
      ItemMeta wma = whitelistan.getItemMeta();
      wma.setDisplayName("§r§l►►► Whitelist AN ◄◄◄");
      whitelistan.setItemMeta(wma);
      
      ItemStack whitelistaus = new ItemStack(Material.MAP);
      ItemMeta wla = whitelistaus.getItemMeta();
      wla.setDisplayName("§r§l►►► Whitelist AUS ◄◄◄");
      whitelistaus.setItemMeta(wla);
      
      ItemStack whitelistreload = new ItemStack(Material.MAP);
      ItemMeta wlr = whitelistreload.getItemMeta();
      wlr.setDisplayName("§r§l►►► Whitelist RELOAD ◄◄◄");
      whitelistreload.setItemMeta(wlr);
      
      ItemStack saveall = new ItemStack(Material.REDSTONE_TORCH_ON);
      ItemMeta sa = saveall.getItemMeta();
      sa.setDisplayName("§a§l►►► Save-ALL ◄◄◄");
      saveall.setItemMeta(sa);
      
      ItemStack saveon = new ItemStack(Material.REDSTONE_TORCH_ON);
      ItemMeta so = saveon.getItemMeta();
      so.setDisplayName("§a§l►►► Save-ON ◄◄◄");
      saveon.setItemMeta(so);
      
      ItemStack saveoff = new ItemStack(Material.REDSTONE_TORCH_ON);
      ItemMeta saveof = saveoff.getItemMeta();
      saveof.setDisplayName("§a§l►►► Save-OFF ◄◄◄");
      saveoff.setItemMeta(saveof);
      
      ItemStack seed = new ItemStack(Material.SEEDS);
      ItemMeta seedm = seed.getItemMeta();
      seedm.setDisplayName("§3§l►►► Seed ◄◄◄");
      seed.setItemMeta(seedm);
      
      ItemStack stop = new ItemStack(Material.INK_SACK, 1, (short)1);
      ItemMeta stopm = stop.getItemMeta();
      stopm.setDisplayName("§4§l►►► Stop ◄◄◄");
      stop.setItemMeta(stopm);
      
      ItemStack ver = new ItemStack(Material.INK_SACK, 1, (short)8);
      ItemMeta verm = ver.getItemMeta();
      verm.setDisplayName("§b§l►►► Version ◄◄◄");
      ver.setItemMeta(verm);
      
      ItemStack cleari = new ItemStack(Material.FERMENTED_SPIDER_EYE);
      ItemMeta clearim = cleari.getItemMeta();
      clearim.setDisplayName("§5§l►►► Inventar-Clear ◄◄◄");
      cleari.setItemMeta(clearim);
      
      ItemStack kick = new ItemStack(Material.INK_SACK, 1, (short)4);
      ItemMeta kickm = kick.getItemMeta();
      kickm.setDisplayName("§1§l►►► Kick-All ◄◄◄");
      kick.setItemMeta(kickm);
      
      ItemStack pl = new ItemStack(Material.IRON_INGOT);
      ItemMeta plm = pl.getItemMeta();
      plm.setDisplayName("§2§l►►► Plugins ◄◄◄");
      pl.setItemMeta(plm);
      
      // This lore list is used only by the head item in slot 0.
      ArrayList<String> lore = new ArrayList<String>();
      
      ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short)3);
      ItemMeta headMeta = head.getItemMeta();
      headMeta.setDisplayName("§6§l►►► sampleadmin ◄◄◄");
      
      lore.add("§7Hallo ...");
      headMeta.setLore(lore);
      head.setItemMeta(headMeta);
      
      ItemStack hidePlayers = new ItemStack(Material.BLAZE_ROD);
      ItemMeta hidePlayersMeta = hidePlayers.getItemMeta();
      hidePlayersMeta.setDisplayName("§c§l►►► Spieler verstecken ◄◄◄");
      hidePlayers.setItemMeta(hidePlayersMeta);
      
      ItemStack seePlayers = new ItemStack(Material.STICK);
      ItemMeta seePlayersMeta = seePlayers.getItemMeta();
      seePlayersMeta.setDisplayName("§a§l►►► Spieler einblenden ◄◄◄");
      seePlayers.setItemMeta(seePlayersMeta);
      
      // A slot index is row times nine plus column; for example 28 = 3*9+1 is row 3, column 1.
      // Rows 1 to 4, columns 1 to 7, hold the buttons, and row 0, row 5 and columns 0 and 8 form
      // the border.
      this.inv.setItem(28, whitelistan);
      this.inv.setItem(29, whitelistaus);
      this.inv.setItem(30, whitelistreload);
      this.inv.setItem(31, saveall);
      this.inv.setItem(32, saveon);
      this.inv.setItem(33, saveoff);
      this.inv.setItem(34, seed);
      
      this.inv.setItem(10, survival);
      this.inv.setItem(11, creative);
      this.inv.setItem(12, adventure);
      this.inv.setItem(13, heal);
      this.inv.setItem(14, day);
      this.inv.setItem(15, night);
      this.inv.setItem(16, sun);
      this.inv.setItem(19, rain);
      this.inv.setItem(20, cloud);
      this.inv.setItem(21, reload);
      // The close button sits in both bottom corners, 45 and 53, and the click handler gives both
      // slots the same action.
      this.inv.setItem(53, close);
      this.inv.setItem(22, mute);
      this.inv.setItem(23, unmute);
      this.inv.setItem(24, clear);
      this.inv.setItem(25, kill);
      
      // Slot 0 (head) and slot 8 (information) are the top corners. The same filler ItemStack is
      // passed to every border slot.
      this.inv.setItem(0, head);
      this.inv.setItem(1, leer);
      this.inv.setItem(2, leer);
      this.inv.setItem(3, leer);
      this.inv.setItem(4, leer);
      this.inv.setItem(5, leer);
      this.inv.setItem(6, leer);
      this.inv.setItem(7, leer);
      this.inv.setItem(8, info);
      this.inv.setItem(9, leer);
      this.inv.setItem(17, leer);
      this.inv.setItem(18, leer);
      this.inv.setItem(26, leer);
      this.inv.setItem(27, leer);
      this.inv.setItem(35, leer);
      this.inv.setItem(36, leer);
      this.inv.setItem(37, stop);
      this.inv.setItem(38, ver);
      this.inv.setItem(39, cleari);
      this.inv.setItem(40, kick);
      this.inv.setItem(41, pl);
      this.inv.setItem(42, hidePlayers);
      this.inv.setItem(43, seePlayers);
      this.inv.setItem(44, leer);
      this.inv.setItem(45, close);
      this.inv.setItem(46, leer);
      this.inv.setItem(47, leer);
      this.inv.setItem(48, leer);
      this.inv.setItem(49, leer);
      this.inv.setItem(50, leer);
      this.inv.setItem(51, leer);
      this.inv.setItem(52, leer);
      
      // p.getPlayer() returns the same player, so the menu opens for whoever clicked.
      p.getPlayer().openInventory(this.inv);
    }
  }
  
  /**
   * Handles clicks in any inventory but acts only on the admin menu. The checks are independent
   * ifs, but getSlot returns one value, so at most one action runs per click.
   */
  @EventHandler
  public void on(InventoryClickEvent e)
  {
    Player p = (Player)e.getWhoClicked();
    // Clicks in any inventory with a different title return here before the event is cancelled, so
    // other inventories keep working normally.
    if (!e.getInventory().getName().equalsIgnoreCase("            §9§lAdminGUI")) {
      return;
    }
    // Cancelling before the raw-slot check also blocks clicks in the player's own inventory while
    // the menu is open, so no item can be moved into or out of the menu.
    e.setCancelled(true);
    // only clicks in the GUI itself trigger actions, not in the player's own inventory
    if (e.getRawSlot() >= e.getInventory().getSize()) {
      return;
    }
    // Removes the clicker's name from hide and calls showPlayer for every online player, which
    // includes players hidden with slot 42.
    if (e.getSlot() == 43)
    {
      this.hide.remove(p.getName());
      for (Player online : Bukkit.getOnlinePlayers()) {
        p.showPlayer(online);
      }
      p.sendMessage(this.prefix + "Du hast alle Spieler eingeblendet!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    // Online players with the admingui.hideall permission are skipped and stay visible to the
    // clicker.
    if (e.getSlot() == 42)
    {
      this.hide.add(p.getName());
      for (Player online : Bukkit.getOnlinePlayers()) {
        if (!online.hasPermission("admingui.hideall")) {
          p.hidePlayer(online);
        }
      }
      p.sendMessage(this.prefix + "Du hast alle Spieler versteckt!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    // Prints a framed info block to the clicker only; nothing is broadcast.
    if (e.getSlot() == 8)
    {
      p.sendMessage("§7§l§m========== §7§l{§9§lAdminGUI§7§l}§7§l§m==========");
      p.sendMessage("§7§lDeveloped by §c§l§osampleadmin");
      p.sendMessage("§7§l§m==============================");
      
      p.playSound(p.getEyeLocation(), Sound.ENDERMAN_SCREAM, 1.0F, 1.0F);
      e.getView().close();
    }
    // performCommand runs the command as the clicking player, so the player's own permissions for
    // pl apply.
    if (e.getSlot() == 41)
    {
      p.performCommand("pl");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    // The online players are copied into a new list before kicking, because each kick removes a
    // player from the collection being iterated. The clicker is kicked as well, so the view is not
    // closed here.
    if (e.getSlot() == 40)
    {
      for (Player all : new ArrayList<Player>(Bukkit.getOnlinePlayers())) {
        all.kickPlayer(this.prefix + "\n\nDu wurdest gekickt!");
      }
    }
    // Clears the contents of the clicker's own inventory, not the menu.
    if (e.getSlot() == 39)
    {
      p.getInventory().clear();
      p.sendMessage(this.prefix + "Dein Inventar wurde geleert!");
      p.playSound(p.getEyeLocation(), Sound.ENDERMAN_SCREAM, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 38)
    {
      String version = Bukkit.getVersion();
      p.sendMessage(this.prefix + "Der Server läuft auf der Version: " + version);
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    // The prefix and a notice naming the clicker are appended as arguments to stop, which runs as
    // the player.
    if (e.getSlot() == 37) {
      p.performCommand("stop " + this.prefix + "\n\nDer Server wurde von " + "§c§l" + p.getName() + " §7§lgestoppt!");
    }
    // Reads the seed of the world the clicker is currently in.
    if (e.getSlot() == 34)
    {
      long seed = p.getWorld().getSeed();
      p.sendMessage(this.prefix + "Der Seed lautet: " + seed);
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    // The confirmation message is sent whether or not the command succeeded; the same holds for
    // the save and whitelist slots below.
    if (e.getSlot() == 33)
    {
      p.performCommand("save-off");
      p.sendMessage(this.prefix + "Auto-Save wurde deaktiviert!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 32)
    {
      p.performCommand("save-on");
      p.sendMessage(this.prefix + "Auto-Save wurde aktiviert!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 31)
    {
      p.performCommand("save-all");
      p.sendMessage(this.prefix + "Du hast die Welt gespeichert!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 30)
    {
      p.performCommand("whitelist reload");
      p.sendMessage(this.prefix + "Du hast die Whitelist reloaded!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 29)
    {
      p.performCommand("whitelist off");
      p.sendMessage(this.prefix + "Du hast die Whitelist ausgemacht!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 28)
    {
      p.performCommand("whitelist on");
      p.sendMessage(this.prefix + "Du hast die Whitelist angemacht!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    // Plays the sound at volume 50, pitch 2, then closes the menu without any other action.
    if (e.getSlot() == 45)
    {
      p.playSound(p.getEyeLocation(), Sound.ENDERDRAGON_HIT, 50.0F, 2.0F);
      e.getView().close();
    }
    // The loop runs for i from 0 to 120 inclusive, 121 blank broadcasts, so earlier lines scroll
    // out of view before the notice naming the clicker.
    if (e.getSlot() == 24)
    {
      p.playSound(p.getEyeLocation(), Sound.FIREWORK_TWINKLE, 2.0F, 2.0F);
      for (int i = 0; i <= 120; i++) {
        Bukkit.broadcastMessage("");
      }
      Bukkit.broadcastMessage(this.prefix + "Der Chat wurde von " + "§c§l" + p.getName() + " §7§lgeleert!");
      e.getView().close();
    }
    // Setting health to 0 kills the clicker; the view is not closed here.
    if (e.getSlot() == 25) {
      p.setHealth(0.0D);
    }
    // Only the clicker's current world gets the storm; other worlds are unchanged.
    if (e.getSlot() == 19)
    {
      p.getWorld().setStorm(true);
      p.sendMessage(this.prefix + "Du hast Regen über die Welt gebracht!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 53)
    {
      p.playSound(p.getEyeLocation(), Sound.ENDERDRAGON_HIT, 50.0F, 2.0F);
      e.getView().close();
    }
    // The three game-mode slots change only the clicker's mode.
    if (e.getSlot() == 10)
    {
      p.getPlayer().setGameMode(GameMode.SURVIVAL);
      p.sendMessage(this.prefix + "Gamemode wurde auf §a§l'Survival' §7§lgeändert!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 11)
    {
      p.getPlayer().setGameMode(GameMode.CREATIVE);
      p.sendMessage(this.prefix + "Gamemode wurde auf §b§l'Creative' §7§lgeändert!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 12)
    {
      p.getPlayer().setGameMode(GameMode.ADVENTURE);
      p.sendMessage(this.prefix + "Gamemode wurde auf §4§l'Adventure' §7§lgeändert!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 13)
    {
      // Sets the clicker's health to 20.0.
      p.getPlayer().setHealth(20.0D);
      p.sendMessage(this.prefix + "Du hast dich geheilt!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 14)
    {
      // World time is set in ticks and only for the clicker's world; slot 15 sets it to 21000.
      p.getWorld().setTime(0L);
      p.sendMessage(this.prefix + "Du hast Tag gemacht!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 15)
    {
      p.getWorld().setTime(21000L);
      p.sendMessage(this.prefix + "Du hast Nacht gemacht!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    if (e.getSlot() == 16)
    {
      p.getWorld().setStorm(false);
      p.sendMessage(this.prefix + "Du hast Sonne über die Welt gebracht!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
    // Only the flag changes here; onChat does the blocking for each later message.
    if (e.getSlot() == 22)
    {
      this.chatDisabled = true;
      Bukkit.getServer().broadcastMessage(this.prefix + "Der Chat wurde gemutet!");
      p.playSound(p.getEyeLocation(), Sound.CHEST_OPEN, 100.0F, 3.0F);
      e.getView().close();
    }
    if (e.getSlot() == 23)
    {
      this.chatDisabled = false;
      Bukkit.getServer().broadcastMessage(this.prefix + "Der Chat wurde entmutet!");
      p.playSound(p.getEyeLocation(), Sound.CHEST_CLOSE, 100.0F, 2.0F);
      e.getView().close();
    }
    if (e.getSlot() == 20)
    {
      // Launch the player upward and build a temporary, color-changing platform above them
      p.setVelocity(p.getVelocity().setY(5.0D));
      // This location is captured at click time, and the first delayed task plays its sound there,
      // not where the player is by then.
      Location loc = p.getLocation();
      
      // Block coordinates are whole block positions, so the platform lines up with the block
      // column the player stands in.
      int x = loc.getBlockX();
      int y = loc.getBlockY();
      int z = loc.getBlockZ();
      
      e.setCancelled(true);
      // The 13 blocks form a diamond one layer thick: the centre, steps of 1 and 2 along x and
      // along z, and the four diagonals at 1. For a player at (10, 64, -5), b1 is (10, 119, -5),
      // b4 is (8, 119, -5) and b12 is (10, 119, -7).
      final Block b1 = p.getWorld().getBlockAt(x, y + this.up, z);
      final Block b2 = p.getWorld().getBlockAt(x - 1, y + this.up, z);
      final Block b3 = p.getWorld().getBlockAt(x + 1, y + this.up, z);
      final Block b4 = p.getWorld().getBlockAt(x - 2, y + this.up, z);
      final Block b5 = p.getWorld().getBlockAt(x + 2, y + this.up, z);
      final Block b6 = p.getWorld().getBlockAt(x, y + this.up, z - 1);
      final Block b7 = p.getWorld().getBlockAt(x, y + this.up, z + 1);
      final Block b8 = p.getWorld().getBlockAt(x - 1, y + this.up, z + 1);
      final Block b9 = p.getWorld().getBlockAt(x + 1, y + this.up, z + 1);
      final Block b10 = p.getWorld().getBlockAt(x - 1, y + this.up, z - 1);
      final Block b11 = p.getWorld().getBlockAt(x + 1, y + this.up, z - 1);
      final Block b12 = p.getWorld().getBlockAt(x, y + this.up, z - 2);
      final Block b13 = p.getWorld().getBlockAt(x, y + this.up, z + 2);
      // The states are taken now, before any task changes the blocks, so the last task can write
      // back what was there before.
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
      
      // Delays are in server ticks: 30, 60, 90 and 120, which is 1.5, 3, 4.5 and 6 seconds at the
      // normal 20 ticks per second. Each task sets the type first and then the data value, because
      // the data applies to whatever type the block has.
      Bukkit.getScheduler().scheduleSyncDelayedTask(this.main, new Runnable()
      {
        public void run()
        {
          p.playSound(loc, Sound.STEP_SNOW, 1.0F, 1.0F);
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
          // The centre gets one data value, the four blocks next to it along x and z another, and
          // the eight outer blocks a third; later stages shift these values.
          b1.setData((byte)14);
          b2.setData((byte)4);
          b3.setData((byte)4);
          b4.setData((byte)5);
          b5.setData((byte)5);
          b6.setData((byte)4);
          b7.setData((byte)4);
          b8.setData((byte)5);
          b9.setData((byte)5);
          b10.setData((byte)5);
          b11.setData((byte)5);
          b12.setData((byte)5);
          b13.setData((byte)5);
        }
      }, 30L);
      
      // The second stage, at tick 60, repeats the type change and gives the inner blocks the
      // centre's value.
      Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.main, new Runnable()
      {
        public void run()
        {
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
          b1.setData((byte)14);
          b2.setData((byte)14);
          b3.setData((byte)14);
          b4.setData((byte)4);
          b5.setData((byte)4);
          b6.setData((byte)14);
          b7.setData((byte)14);
          b8.setData((byte)4);
          b9.setData((byte)4);
          b10.setData((byte)4);
          b11.setData((byte)4);
          b12.setData((byte)4);
          b13.setData((byte)4);
        }
      }, 60L);
      
      // The third stage, at tick 90, gives all 13 blocks the same data value.
      Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.main, new Runnable()
      {
        public void run()
        {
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
          b1.setData((byte)14);
          b2.setData((byte)14);
          b3.setData((byte)14);
          b4.setData((byte)14);
          b5.setData((byte)14);
          b6.setData((byte)14);
          b7.setData((byte)14);
          b8.setData((byte)14);
          b9.setData((byte)14);
          b10.setData((byte)14);
          b11.setData((byte)14);
          b12.setData((byte)14);
          b13.setData((byte)14);
        }
      }, 90L);
      
      // update(true) forces each saved snapshot back into the world even though the block type has
      // changed since, so the platform vanishes at tick 120 even if the player has left.
      Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.main, new Runnable()
      {
        public void run()
        {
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
      }, 120L);
      
      // The sound and closing happen at once, before any scheduled stage runs.
      p.playSound(p.getEyeLocation(), Sound.FIREWORK_LAUNCH, 2.0F, 2.0F);
      e.getView().close();
    }
    // The reload command runs as the clicking player, after which the confirmation is sent.
    if (e.getSlot() == 21)
    {
      p.performCommand("reload");
      p.sendMessage(this.prefix + "Du hast den Server reloaded!");
      p.playSound(p.getEyeLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
      e.getView().close();
    }
  }
  
  /**
   * While chatDisabled is set, cancels each chat message unless the sender has the
   * adminguit.mutebypass permission, and tells only that sender that chat is muted.
   */
  @EventHandler
  public void onChat(AsyncPlayerChatEvent e)
  {
    Player p = e.getPlayer();
    if ((this.chatDisabled) && (!p.hasPermission("adminguit.mutebypass")))
    {
      e.setCancelled(true);
      p.sendMessage(this.prefix + "Der Chat ist gemutet!");
      p.playSound(p.getEyeLocation(), Sound.ENDERMAN_SCREAM, 50.0F, 2.0F);
    }
  }
}
