// Stand-in for the Minecraft server (CraftBukkit 1.8.8), not the real host: it loads a plugin jar through
// Bukkit's own plugin loader and lets typed console lines play the players (see README). It hands on to
// Bukkit's and CraftBukkit's own classes where they do the work.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.google.common.collect.Collections2;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.scaffold.MethodGraph;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.minecraft.server.v1_8_R3.DispenserRegistry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryCustom;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.StandardMessenger;

public class StandInServer {

	private static final Map<Class<?>, Class<?>> PROXY_TYPES = new HashMap<>();
	private static StandInServer current;
	/** Bukkit's server for the whole JVM (Bukkit takes one only): it answers for the stand-in started last. */
	private static final Server SERVER = proxy(Server.class, (proxy, m, a) -> current.server(m, a));

	public final StandInWorld world;
	public boolean whitelist, autoSave = true, stopped;
	final Map<String, StandInPlayer> online = new LinkedHashMap<>();
	private final SimpleCommandMap commandMap = new SimpleCommandMap(SERVER);
	final SimplePluginManager pluginManager = new SimplePluginManager(SERVER, commandMap);
	private final PrintStream out;
	private final File jar;
	private final Thread primary = Thread.currentThread();
	private final CraftScheduler scheduler = new CraftScheduler();
	private final SimpleServicesManager services = new SimpleServicesManager();
	private final StandardMessenger messenger = new StandardMessenger();
	private final Logger logger = Logger.getAnonymousLogger();
	private final ConsoleCommandSender console = proxy(ConsoleCommandSender.class, (proxy, m, a) -> console(m, a));
	private final PermissibleBase consolePermissions;
	private int tick;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: java -jar standin-server.jar PLUGIN_JAR [SEED]");
			System.exit(2);
		}
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		StandInServer server = new StandInServer(new File(args[0]),
				args.length > 1 ? Long.parseLong(args[1]) : new Random().nextLong(), out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; !server.stopped && (line = in.readLine()) != null;) {
			try {
				server.line(line);
			} catch (Exception e) {
				e.printStackTrace(out);
			}
		}
	}

	/** Becomes Bukkit's server, then loads and enables the plugin jar. */
	public StandInServer(File jar, long seed, PrintStream out) throws Exception {
		this.jar = jar;
		this.out = out;
		current = this;
		world = new StandInWorld(this, seed);
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log("[" + record.getLevel() + "] " + record.getMessage());
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(out);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		if (Bukkit.getServer() == null) {
			DispenserRegistry.c(); // Minecraft's blocks and items, without which inventories lose their items
			Bukkit.setServer(SERVER);
		}
		HandlerList.unregisterAll(); // listeners of a stand-in started before in this JVM
		consolePermissions = new PermissibleBase(console);
		load();
		scheduler.mainThreadHeartbeat(tick); // the first tick: a task's delay counts from here
	}

	/** Loads the jar and enables its plugin, as a server does at its start and on reload. */
	private void load() throws Exception {
		pluginManager.registerInterface(JavaPluginLoader.class);
		for (String name : new String[] { "whitelist", "save-all", "save-on", "save-off", "stop" }) {
			commandMap.register("minecraft", new VanillaCommand(name));
		}
		pluginManager.enablePlugin(pluginManager.loadPlugin(jar));
	}

	/** Plays one console line: join NAME [op] | tick N | NAME /COMMAND | NAME hold|rightclick|click|chat|inv ... | a console command. */
	public void line(String line) throws Exception {
		String[] w = line.trim().split(" ", 3);
		String arg = w.length > 2 ? w[2] : "";
		StandInPlayer p = online.get(w[0]);
		if (w[0].isEmpty()) {
			return;
		} else if (w[0].equals("join")) {
			online.put(w[1], new StandInPlayer(this, w[1], arg.equals("op")));
			log(w[1] + " joined the game");
		} else if (w[0].equals("tick")) {
			for (int i = Integer.parseInt(w[1]); i > 0; i--) {
				scheduler.mainThreadHeartbeat(++tick);
			}
		} else if (p == null || w.length < 2) {
			dispatch(console, line.trim());
		} else if (w[1].startsWith("/")) {
			p.player.performCommand((w[1].substring(1) + " " + arg).trim());
		} else if (w[1].equals("hold")) {
			p.hold(Integer.parseInt(arg));
		} else if (w[1].equals("rightclick")) {
			p.rightClick();
		} else if (w[1].equals("click")) {
			p.click(Integer.parseInt(arg));
		} else if (w[1].equals("chat")) {
			p.chat(arg);
		} else if (w[1].equals("inv")) {
			p.printInventory();
		} else {
			dispatch(console, line.trim());
		}
	}

	public Player player(String name) {
		return online.get(name).player;
	}

	/** A live view of who is online, as CraftBukkit's. */
	Collection<Player> players() {
		return Collections.unmodifiableCollection(Collections2.transform(online.values(), p -> p.player));
	}

	void log(String line) {
		out.println(ChatColor.stripColor(line));
	}

	/** As a server dispatches: an unknown command is answered, not thrown. */
	private boolean dispatch(CommandSender sender, String commandLine) {
		if (commandMap.dispatch(sender, commandLine)) {
			return true;
		}
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
		return false;
	}

	private Object server(Method m, Object[] a) throws Exception {
		switch (m.getName()) {
		case "getName":
			// Fixed names and versions, where CraftBukkit reports its own name and build.
			return "StandIn";
		case "getVersion":
			return "stand-in (MC: 1.8.8)";
		case "getBukkitVersion":
			return "1.8.8-R0.1-SNAPSHOT";
		case "getLogger":
			return logger;
		case "isPrimaryThread":
			return Thread.currentThread() == primary;
		case "getConsoleSender":
			return console;
		case "getPluginManager":
			return pluginManager;
		case "getScheduler":
			return scheduler;
		case "getServicesManager":
			return services;
		case "getMessenger":
			return messenger;
		case "getItemFactory":
			return CraftItemFactory.instance();
		case "createInventory":
			// Only the holder, size and title form works here; CraftBukkit also takes a size
			// without a title, or an InventoryType.
			return new CraftInventoryCustom((InventoryHolder) a[0], (Integer) a[1], (String) a[2]);
		case "getOnlinePlayers":
			return players();
		case "broadcastMessage":
			for (Player p : players()) {
				p.sendMessage((String) a[0]);
			}
			console.sendMessage((String) a[0]);
			return online.size();
		case "dispatchCommand":
			return dispatch((CommandSender) a[0], (String) a[1]);
		case "reload":
			pluginManager.clearPlugins();
			commandMap.clearCommands();
			load();
			return null;
		default:
			// Any Server method not listed throws UnsupportedOperationException here, where
			// CraftBukkit answers every one.
			throw new UnsupportedOperationException("stand-in server: " + m);
		}
	}

	private Object console(Method m, Object[] a) throws Throwable {
		switch (m.getName()) {
		case "getName":
			return "CONSOLE";
		case "isOp":
			return true;
		case "sendMessage":
			for (String line : lines(a[0])) {
				log(line);
			}
			return null;
		default:
			return delegate(consolePermissions, m, a);
		}
	}

	/**
	 * An instance of the Bukkit interface whose methods all go to the handler. Each is defined as the JVM sees
	 * it, since Bukkit's Server and Player hold two of one name and parameters (getOnlinePlayers, getHealth):
	 * the handler is told either, and answers as the one that code compiled against Bukkit 1.8.8 calls.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		try {
			Class<?> c;
			synchronized (PROXY_TYPES) {
				c = PROXY_TYPES.computeIfAbsent(type, t -> {
					DynamicType.Builder<Object> builder = new ByteBuddy().with(MethodGraph.Compiler.ForDeclaredMethods.INSTANCE)
							.subclass(Object.class).implement(t).defineField("handler", InvocationHandler.class, Visibility.PUBLIC);
					Set<String> defined = new HashSet<>();
					for (Method m : t.getMethods()) {
						if (defined.add(m.getName() + Arrays.toString(m.getParameterTypes()) + m.getReturnType())) {
							builder = builder.defineMethod(m.getName(), m.getReturnType(), Visibility.PUBLIC)
									.withParameters(m.getParameterTypes()).intercept(InvocationHandlerAdapter.toField("handler"));
						}
					}
					return builder.make().load(StandInServer.class.getClassLoader()).getLoaded();
				});
			}
			Object instance = c.getConstructor().newInstance();
			c.getField("handler").set(instance, handler);
			return type.cast(instance);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the method of the same name and parameters on the target, which does that work. */
	static Object delegate(Object target, Method m, Object[] a) throws Throwable {
		try {
			return target.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(target, a);
		} catch (NoSuchMethodException e) {
			throw new UnsupportedOperationException("stand-in: " + m);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The lines of sendMessage(String) or sendMessage(String[]). */
	static String[] lines(Object message) {
		return message instanceof String[] ? (String[]) message : new String[] { (String) message };
	}

	/** The vanilla commands that the menu runs, acting on this stand-in's own flags. */
	private class VanillaCommand extends Command {

		VanillaCommand(String name) {
			super(name);
			setPermission("minecraft.command." + name);
		}

		@Override
		public boolean execute(CommandSender sender, String label, String[] args) {
			if (!testPermission(sender)) {
				return true;
			}
			String what = getName() + (getName().equals("whitelist") && args.length > 0 ? " " + args[0] : "");
			switch (what) {
			case "whitelist on":
			case "whitelist off":
				whitelist = what.endsWith("on");
				log("server whitelist " + whitelist);
				break;
			case "whitelist reload":
				log("server whitelist reloaded");
				break;
			case "save-all":
				log("server saved the world");
				break;
			case "save-on":
			case "save-off":
				autoSave = what.endsWith("on");
				log("server auto-save " + autoSave);
				break;
			case "stop":
				log("server stopping");
				// Stop only disables plugins and sets the flag that ends main's read loop; a real
				// server shuts itself down.
				stopped = true;
				pluginManager.disablePlugins();
				break;
			default:
				sender.sendMessage("Usage: /whitelist <on|off|reload>");
			}
			return true;
		}
	}
}
