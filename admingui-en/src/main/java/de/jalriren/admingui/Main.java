/*
 * A Bukkit plugin that prints a banner to the console on enable and registers an InteractListener
 * built with this plugin instance. Its command handler answers "ag": a player with the
 * "adminguimenu" permission receives a named blaze powder item in inventory slot 7, and anyone
 * else gets a prefixed denial message.
 */
package de.jalriren.admingui;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin{
	
	/**
	 * Colour-coded prefix put before chat messages sent to players.
	 */
	String prefix = "§7§l{§9§lAdminGUI§7§l} ";
	
	@Override
	public void onEnable() {
		Server server = Bukkit.getServer();
		ConsoleCommandSender console = server.getConsoleSender();
		console.sendMessage("§6***************************");
		console.sendMessage("§6*        §eAdminGUI         §6*");
		console.sendMessage("§6* §eDeveloped by exampledev §6*");
		console.sendMessage("§6***************************");
		PluginManager pm = Bukkit.getServer().getPluginManager();
		pm.registerEvents(new InteractListener(this), this);
		
	}
		public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Only players have an inventory to receive the menu item
		if (!(sender instanceof Player)) {
			// Returning true stops Bukkit from showing the usage message, so console use is
			// silently ignored.
			return true;
		}
		final Player p = (Player)sender;

		if (cmd.getName().equalsIgnoreCase("ag")) {
			if(p.hasPermission("adminguimenu")) {
			final ArrayList<String> lore = new ArrayList<>();
				ItemStack i = new ItemStack(Material.BLAZE_POWDER);
		        ItemMeta im = i.getItemMeta();
		        im.setDisplayName("§7§l{§9§lAdminGUI§7§l}");
		        lore.add("§7Opens the AdminGUI");
		        im.setLore(lore);
		        i.setItemMeta(im);
		        // Slot 7 is in the hotbar (slots 0–8), and setItem replaces whatever item is
		        // already there.
		        p.getInventory().setItem(7, i);
			}else {
			p.sendMessage(prefix +"§c§lYou dont have Permission!");
		} 
	} 
		// True is also returned after a denial, so no usage text follows the permission message.
		return true;
		
	}
}
