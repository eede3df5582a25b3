package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's plug-in manager: loads, enables and disables plug-ins and calls their listeners (stubs/, not the real API). */
public class PluginManager {
	private record RegisteredListener(Plugin plugin, Listener listener, Method method, EventPriority priority) {
	}

	private final Server server;
	private final File pluginsFolder;
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<RegisteredListener> listeners = new ArrayList<>();

	public PluginManager(Server server, File pluginsFolder) {
		this.server = server;
		this.pluginsFolder = pluginsFolder;
	}

	/** Creates the main class of every plugin.yml that the loader finds. */
	public void loadPlugins(ClassLoader loader) throws Exception {
		// Plug-ins come from plugin.yml resources on the class loader, not from jars in the
		// plugins folder as in Bukkit, and no depend order is applied.
		for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
			PluginDescriptionFile description = new PluginDescriptionFile(url);
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
			plugin.init(server, description, new File(pluginsFolder, description.getName()));
			plugins.add(plugin);
		}
	}

	public List<? extends Plugin> getPlugins() {
		return plugins;
	}

	public Plugin getPlugin(String name) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	public void enablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(true);
	}

	/** Also unregisters the plug-in's listeners and cancels its tasks. */
	public void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
		listeners.removeIf(registered -> registered.plugin() == plugin);
		server.getScheduler().cancelTasks(plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler handler = method.getAnnotation(EventHandler.class);
			if (handler != null) {
				listeners.add(new RegisteredListener(plugin, listener, method, handler.priority()));
			}
		}
	}

	/** Calls each handler that takes this event, in priority order. */
	public void callEvent(Event event) throws ReflectiveOperationException {
		List<RegisteredListener> sorted = new ArrayList<>(listeners);
		sorted.sort(Comparator.comparing(RegisteredListener::priority));
		for (RegisteredListener registered : sorted) {
			if (registered.method().getParameterTypes()[0].isInstance(event)) {
				// A handler's exception leaves callEvent here, whereas Bukkit logs it and goes on
				// to the next handler.
				registered.method().invoke(registered.listener(), event);
			}
		}
	}
}
