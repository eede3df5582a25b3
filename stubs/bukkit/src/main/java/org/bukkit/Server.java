package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server (stubs/, not the real one): one world, offline players read from
 * the server folder, the plug-ins, the scheduler and a console that reads typed lines.
 */
public class Server {
	private final File folder;
	private final PrintStream out;
	private final World world;
	private final PluginManager pluginManager;
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, PlayerImpl> online = new HashMap<>();
	private final CommandSender console = this::print;

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		this.world = new World("world", new File(folder, "world"));
		this.pluginManager = new PluginManager(this, new File(folder, "plugins"));
		Bukkit.server = this;
	}

	/** Starts the console in the server folder given, or the current one, with the jars in its plugins/. */
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : ".");
		List<URL> jars = new ArrayList<>();
		File[] files = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : files == null ? new File[0] : files) {
			jars.add(jar.toURI().toURL());
		}
		Server server = new Server(folder, System.out);
		server.start(new URLClassLoader(jars.toArray(new URL[0]), Server.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				server.console(line);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		server.stop();
	}

	/** Loads the plug-ins whose plugin.yml the loader finds, then enables them. */
	public void start(ClassLoader loader) throws Exception {
		pluginManager.loadPlugins(loader);
		for (Plugin plugin : pluginManager.getPlugins()) {
			pluginManager.enablePlugin(plugin);
		}
	}

	public void stop() {
		for (Plugin plugin : pluginManager.getPlugins()) {
			pluginManager.disablePlugin(plugin);
		}
	}

	/** One console line: join NAME, quit NAME, tick N, or a command. */
	public void console(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
			case "join" -> join(words[1]);
			case "quit" -> {
				PlayerImpl player = online.remove(words[1].toLowerCase());
				if (player != null) {
					player.online = false;
				}
			}
			case "tick" -> {
				for (int i = Integer.parseInt(words[1]); i > 0; i--) {
					scheduler.tick();
				}
			}
			default -> dispatch(words);
		}
	}

	private void dispatch(String[] words) {
		for (Plugin plugin : pluginManager.getPlugins()) {
			Map<String, Object> command = plugin.getDescription().getCommands().get(words[0]);
			if (command != null && plugin.isEnabled()) {
				if (!plugin.onCommand(console, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
					console.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
				}
				return;
			}
		}
		console.sendMessage("Unknown command: " + words[0]);
	}

	/** With the UUID from usercache.json, else the offline-mode UUID of the name. */
	private void join(String name) throws ReflectiveOperationException {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		for (Map.Entry<UUID, String> cached : userCache().entrySet()) {
			if (cached.getValue().equalsIgnoreCase(name)) {
				uuid = cached.getKey();
			}
		}
		PlayerImpl player = new PlayerImpl(this, uuid, name);
		player.online = true;
		online.put(name.toLowerCase(), player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	/** Names by UUID, from the server's usercache.json. */
	private Map<UUID, String> userCache() {
		Map<UUID, String> names = new HashMap<>();
		File file = new File(folder, "usercache.json");
		try {
			if (file.exists()) {
				List<Map<String, String>> entries = new Yaml().load(Files.readString(file.toPath()));
				for (Map<String, String> entry : entries) {
					names.put(UUID.fromString(entry.get("uuid")), entry.get("name"));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return names;
	}

	/** Prints a line of the log, or a message to the console or a player. */
	public void print(String line) {
		out.println(line);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public List<World> getWorlds() {
		return List.of(world);
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	/** Online players only, case ignored. */
	public Player getPlayer(String name) {
		return online.get(name.toLowerCase());
	}

	public OfflinePlayer getOfflinePlayer(UUID uuid) {
		return new PlayerImpl(this, uuid, userCache().get(uuid));
	}

	/** Those with a playerdata file in the world. */
	public OfflinePlayer[] getOfflinePlayers() {
		Map<UUID, String> names = userCache();
		File[] files = new File(world.getWorldFolder(), "playerdata").listFiles((dir, name) -> name.endsWith(".dat"));
		return Arrays.stream(files == null ? new File[0] : files).map(file -> {
			UUID uuid = UUID.fromString(file.getName().replace(".dat", ""));
			return new PlayerImpl(this, uuid, names.get(uuid));
		}).toArray(OfflinePlayer[]::new);
	}
}
