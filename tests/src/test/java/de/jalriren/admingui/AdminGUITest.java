package de.jalriren.admingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import standin.StandInServer;

/** Every job of the menu, played in both editions through the stand-in server. */
@RunWith(Parameterized.class)
public class AdminGUITest {

	/**
	 * menuOpen compares the top inventory's name against this exactly, leading spaces and colour
	 * codes included.
	 */
	private static final String TITLE = "            §9§lAdminGUI";

	/**
	 * The name "{0}" labels each run by its edition, so a failure shows which jar it came from.
	 */
	@Parameters(name = "{0}")
	public static List<String> editions() {
		// Each name is a sibling module folder, and start loads ../NAME/target/AdminGUI.jar, so
		// both jars must be built before the tests run.
		return Arrays.asList("admingui-de", "admingui-en");
	}

	@Parameter
	public String edition;

	/**
	 * JUnit 4 makes a new instance for each test, so each test reads only its own output.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	/** Starts the edition's jar with Alice (op) holding the menu item and Bob (no op) online. */
	private void start(String... lines) throws Exception {
		// The fixed seed is what seedVersionAndPlugins later finds in Alice's messages.
		server = new StandInServer(new File("../" + edition + "/target/AdminGUI.jar"), 987654321L, new PrintStream(out, true, "UTF-8"));
		// /ag puts the menu item into Alice's slot 7, as agGivesMenuItemOnlyWithAdminguimenu
		// checks, and hold 7 selects it, so a later rightclick opens the menu.
		play("join Alice op", "join Bob", "Alice /ag", "Alice hold 7");
		play(lines);
	}

	private void play(String... lines) throws Exception {
		for (String line : lines) {
			server.line(line);
		}
	}

	/** Alice opens the menu and clicks one of its slots. */
	private void click(int slot) throws Exception {
		// The rightclick comes first because most actions close the menu, as gameModes checks
		// after each click.
		play("Alice rightclick", "Alice click " + slot);
	}

	private String output() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private Stream<String> lines() {
		return Arrays.stream(output().split("\n"));
	}

	/** Whether a message containing the text reached the player. */
	private boolean told(String name, String text) {
		// contains rather than equals, since the message may carry more text around the one
		// sought.
		return lines().anyMatch(line -> line.startsWith("[" + name + "] ") && line.contains(text));
	}

	private Player alice() {
		return server.player("Alice");
	}

	private World world() {
		return server.world.world;
	}

	private boolean menuOpen() {
		return alice().getOpenInventory().getTopInventory().getName().equals(TITLE);
	}

	@Test
	public void enablePrintsBannerAndRegistersListener() throws Exception {
		start("Alice rightclick");
		assertTrue(output().contains("*        AdminGUI         *"));
		assertTrue(Bukkit.getPluginManager().getPlugin("AdminGUI").isEnabled());
		assertTrue(menuOpen());
	}

	@Test
	public void agGivesMenuItemOnlyWithAdminguimenu() throws Exception {
		// A bare "ag" names no online player, so line() dispatches it as the console.
		start("Bob /ag", "ag");
		ItemStack item = alice().getInventory().getItem(7);
		assertEquals(Material.BLAZE_POWDER, item.getType());
		assertEquals("§7§l{§9§lAdminGUI§7§l}", item.getItemMeta().getDisplayName());
		assertEquals(1, item.getItemMeta().getLore().size());
		// Bob has no op, so /ag leaves his slot 7 empty.
		assertNull(server.player("Bob").getInventory().getItem(7));
		assertTrue(told("Bob", "{AdminGUI}"));
	}

	@Test
	public void rightClickWithMenuItemOpensMenu() throws Exception {
		start("Alice hold 0", "Alice rightclick");
		// Holding another slot, the right-click opens nothing.
		assertFalse(menuOpen());
		Player bob = server.player("Bob"); // without adminguimenu
		bob.getInventory().setItem(0, new ItemStack(Material.BLAZE_POWDER));
		play("Bob rightclick");
		// CRAFTING is the player's own inventory view, so blaze powder alone, without the
		// permission, opens no menu.
		assertEquals(InventoryType.CRAFTING, bob.getOpenInventory().getType());
		play("Alice hold 7", "Alice rightclick");
		Inventory menu = alice().getOpenInventory().getTopInventory();
		assertEquals(TITLE, menu.getName());
		assertEquals(54, menu.getSize());
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < 54; i++) {
			ItemStack item = menu.getItem(i);
			// Glass panes are filler. Every other slot is listed as slot=TYPE, with :durability
			// only when it is not zero, e.g. "0=SKULL_ITEM:3".
			if (item.getType() != Material.STAINED_GLASS_PANE) {
				items.append(i).append('=').append(item.getType()).append(item.getDurability() != 0 ? ":" + item.getDurability() : "").append(' ');
			}
		}
		assertEquals("0=SKULL_ITEM:3 8=PAPER 10=EMERALD 11=DIAMOND 12=REDSTONE 13=REDSTONE_BLOCK 14=WATCH 15=COMPASS "
				+ "16=GLOWSTONE_DUST 19=SULPHUR 20=SUGAR 21=CAKE 22=QUARTZ 23=NETHER_STAR 24=EYE_OF_ENDER 25=INK_SACK:14 "
				+ "28=MAP 29=MAP 30=MAP 31=REDSTONE_TORCH_ON 32=REDSTONE_TORCH_ON 33=REDSTONE_TORCH_ON 34=SEEDS "
				+ "37=INK_SACK:1 38=INK_SACK:8 39=FERMENTED_SPIDER_EYE 40=INK_SACK:4 41=IRON_INGOT 42=BLAZE_ROD 43=STICK "
				+ "45=TNT 53=TNT ", items.toString());
	}

	@Test
	public void clicksInMenuAreCancelledAndOnlyItsOwnSlotsAct() throws Exception {
		// In the player's own view, raw slots 36 to 44 are the hotbar, so raw 43 is hotbar slot 7.
		// Finding the menu item on the cursor shows the click was not cancelled.
		start("Alice click 43"); // no menu open: her own inventory, left alone
		assertEquals(Material.BLAZE_POWDER, alice().getItemOnCursor().getType());
		// A second /ag is needed because the first item is now on the cursor.
		play("Alice /ag", "Alice rightclick", "Alice click 1", "Alice click 56");
		assertTrue(menuOpen());
		assertEquals(Material.STAINED_GLASS_PANE, alice().getOpenInventory().getTopInventory().getItem(1).getType());
		// Below a 54-slot menu, raw slot 54 maps to inventory slot 9, so 56 maps to slot 11. Menu
		// slot 11 sets creative, as gameModes shows, so staying in survival proves the click did
		// not act.
		assertEquals(GameMode.SURVIVAL, alice().getGameMode()); // raw slot 56 is her slot 11 below the menu
		assertTrue(output().contains("Alice click 56 cancelled"));
	}

	@Test
	public void gameModes() throws Exception {
		start();
		click(11);
		assertEquals(GameMode.CREATIVE, alice().getGameMode());
		assertFalse(menuOpen());
		click(12);
		assertEquals(GameMode.ADVENTURE, alice().getGameMode());
		click(10);
		assertEquals(GameMode.SURVIVAL, alice().getGameMode());
	}

	@Test
	public void suicideAndHeal() throws Exception {
		start();
		click(25);
		// A delta of 0 demands exact values.
		assertEquals(0, alice().getHealth(), 0);
		click(13);
		assertEquals(20, alice().getHealth(), 0);
	}

	@Test
	public void nightDayRainSun() throws Exception {
		start();
		click(15);
		assertEquals(21000, world().getTime());
		click(14);
		assertEquals(0, world().getTime());
		click(19);
		assertTrue(world().hasStorm());
		click(16);
		assertFalse(world().hasStorm());
	}

	@Test
	public void cloudLaunchesAndBuildsChangingPlatform() throws Exception {
		start();
		// This stone sits inside the platform's area. It must return after the platform goes,
		// which shows the platform restores the saved state of each block it replaced.
		world().getBlockAt(2, 64 + 55, 0).setType(Material.STONE);
		click(20);
		assertEquals(5, alice().getVelocity().getY(), 0);
		// The platform appears at 30 ticks, changes at 60 and 90, and is gone at 120, with each
		// step checked at its exact tick.
		play("tick 29");
		assertEquals("AIR", platform());
		play("tick 1");
		assertEquals("14 4 4 5 5 4 4 5 5 5 5 5 5 ", platform());
		play("tick 30");
		assertEquals("14 14 14 4 4 14 14 4 4 4 4 4 4 ", platform());
		play("tick 30");
		assertEquals("14 14 14 14 14 14 14 14 14 14 14 14 14 ", platform());
		play("tick 30");
		assertEquals("AIR", platform());
		assertEquals(Material.STONE, world().getBlockAt(2, 64 + 55, 0).getType());
	}

	/** The colours of the 13 clay blocks 55 above Alice, or AIR when none is there. */
	private String platform() {
		// The expected colour strings follow this order: centre, then the x row, then the z rows.
		int[][] at = { { 0, 0 }, { -1, 0 }, { 1, 0 }, { -2, 0 }, { 2, 0 }, { 0, -1 }, { 0, 1 }, { -1, 1 }, { 1, 1 }, { -1, -1 }, { 1, -1 }, { 0, -2 }, { 0, 2 } };
		StringBuilder colours = new StringBuilder();
		for (int[] xz : at) {
			Block block = world().getBlockAt(xz[0], 64 + 55, xz[1]);
			if (block.getType() == Material.STAINED_CLAY) {
				colours.append(block.getData()).append(' ');
			}
		}
		return colours.length() == 0 ? "AIR" : colours.toString();
	}

	@Test
	public void reloadEnablesPluginAnew() throws Exception {
		start();
		Plugin before = Bukkit.getPluginManager().getPlugin("AdminGUI");
		// Slot 21 reloads. A different plugin instance that is enabled, and a menu that still acts
		// afterwards, show the listener was registered again.
		click(21);
		Plugin after = Bukkit.getPluginManager().getPlugin("AdminGUI");
		assertNotSame(before, after);
		assertTrue(after.isEnabled());
		click(11);
		assertEquals(GameMode.CREATIVE, alice().getGameMode());
	}

	@Test
	public void muteCancelsChatOfPlayersWithoutBypass() throws Exception {
		start();
		click(22);
		// Alice's chat gets through while mute is on, because she is op.
		play("Bob chat muted-bob", "Alice chat admin-alice");
		click(23);
		play("Bob chat free-bob");
		assertFalse(output().contains("<Bob> muted-bob"));
		assertTrue(told("Bob", "<Alice> admin-alice"));
		assertTrue(told("Alice", "<Bob> free-bob"));
	}

	@Test
	public void clearChatSendsEmptyLinesThenName() throws Exception {
		start();
		click(24);
		// The clear sends Bob 121 messages that are empty after his name prefix.
		assertEquals(121, lines().filter("[Bob] "::equals).count());
		assertTrue(told("Bob", "Alice"));
	}

	@Test
	public void whitelistAndSaving() throws Exception {
		start();
		// Slots 28 to 33 run whitelist on, off and reload, save-all, save-on and save-off. 33 is
		// checked before 32 so each of them flips autoSave.
		click(28);
		assertTrue(server.whitelist);
		click(29);
		assertFalse(server.whitelist);
		click(30);
		assertTrue(output().contains("server whitelist reloaded"));
		click(31);
		assertTrue(output().contains("server saved the world"));
		click(33);
		assertFalse(server.autoSave);
		click(32);
		assertTrue(server.autoSave);
	}

	@Test
	public void seedVersionAndPlugins() throws Exception {
		start();
		// Each of these three slots tells Alice one of the values asserted below.
		click(34);
		click(38);
		click(41);
		assertTrue(told("Alice", "987654321"));
		assertTrue(told("Alice", Bukkit.getVersion()));
		assertTrue(told("Alice", "Plugins (1): AdminGUI"));
	}

	@Test
	public void stopStopsServer() throws Exception {
		start();
		click(37);
		assertTrue(server.stopped);
		assertFalse(Bukkit.getPluginManager().getPlugin("AdminGUI").isEnabled());
	}

	@Test
	public void clearInventoryAndKickAll() throws Exception {
		start();
		click(39);
		// Counts slots that are not null, so an empty inventory gives 0.
		assertEquals(0, Arrays.stream(alice().getInventory().getContents()).filter(i -> i != null).count());
		// Carol makes sure more than one other player is kicked. Alice needs /ag again because
		// slot 39 cleared her menu item.
		play("join Carol", "Alice /ag");
		click(40);
		// Kick-all also removes Alice herself, since the list ends up empty.
		assertTrue(Bukkit.getOnlinePlayers().isEmpty());
	}

	@Test
	public void hideSparesHideallThenShowAll() throws Exception {
		// Carol is op, so hiding spares her while Bob is hidden.
		start("join Carol op");
		Player bob = server.player("Bob");
		Player carol = server.player("Carol");
		click(42);
		assertFalse(alice().canSee(bob));
		assertTrue(alice().canSee(carol));
		click(43);
		assertTrue(alice().canSee(bob));
	}

	@Test
	public void infoAndCloseButtons() throws Exception {
		start();
		click(8);
		// The count runs over all output, so this also shows that start told Alice nothing and
		// slot 8 sends exactly three lines.
		assertEquals(3, lines().filter(line -> line.startsWith("[Alice] ")).count());
		assertFalse(menuOpen());
		click(45);
		assertFalse(menuOpen());
		click(53);
		assertFalse(menuOpen());
		assertEquals(InventoryType.CRAFTING, alice().getOpenInventory().getType());
	}
}
